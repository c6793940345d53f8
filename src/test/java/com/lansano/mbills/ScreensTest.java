package com.lansano.mbills;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Every screen opens through the app's own navigation.
 */
public class ScreensTest extends AppTest {

	@Test
	public void loginAndForgotPasswordOpen() {
		LogInActivity login = login();
		assertEquals("Sign In", text(login, R.id.sign_txt));
		login.findViewById(R.id.btnforgot).performClick();
		waitForNext(login, ForgotPassword.class);
	}

	@Test
	public void homeTabsAndSettingsScreensOpen() {
		HomeActivity home = homeSignedOut();
		waitForPage(home, MobilePage.class);
		clickTab(home, "Data");
		waitForPage(home, DataPage.class);
		clickTab(home, "PayTv");
		waitForPage(home, DTHPage.class);
		clickTab(home, "Events Ticket");
		waitForPage(home, Event_CategoryPage.class);
		clickTab(home, "Examination Pin");
		waitForPage(home, ExaminationPage.class);
		clickTab(home, "Electricity Bills");
		waitForPage(home, ElectricityPage.class);

		home.findViewById(R.id.btnsetting).performClick();
		Setting setting = waitForNext(home, Setting.class);
		setting.findViewById(R.id.txtorder).performClick();
		// Signed out, the orders page asks for a login.
		waitForNext(waitForNext(setting, MyOrder.class), LogInActivity.class);

		setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.txttransaction).performClick();
		waitForNext(setting, TransactionLog.class);

		setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.txthelp).performClick();
		waitForPage(waitForNext(setting, Help_Terms.class), TermsPage.class);
	}
}
