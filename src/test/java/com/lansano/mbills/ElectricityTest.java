/*
 * Exercises the Electricity Bills tab of HomeActivity against BackendServer: the provider and
 * amount spinners, the switch between prepaid and postpaid forms, and purchases paid on the web
 * (Classic) or from credit, agent and premium accounts. Each purchase test reopens the tab through
 * openElectricity, which waits for the provider list, then fills a form with postpaidForm or
 * prepaidForm. Wallet payments ask for a password and then pass through EventConfirmPage, whose
 * Pay button produces the result toast. Assertions read the recharges, purchases, SMS messages and
 * balances that BackendServer recorded, and the balance the app keeps in its shared preferences.
 */
package com.lansano.mbills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.BackendServer;

/**
 * Electricity bills from HomeActivity's "Electricity Bills" tab: providers, postpaid Classic and
 * wallet purchases, prepaid purchases, and the messages that stop a purchase.
 */
public class ElectricityTest extends AppTest {

	/**
	 * Sign-in password; the wallet accounts are created with their own passwords, cpass, ppass and
	 * apass.
	 */
	private static final String PW = "secret12";

	@Test
	public void providersFillBothSpinnersAndTypeSwitchShowsItsForm() {
		// The provider lists load even without signing in.
		HomeActivity home = homeSignedOut();
		openElectricity(home);
		// The prepaid and postpaid spinners both get the same three providers.
		assertEquals(List.of("Ikeja Electric", "Eko Electric", "Abuja Electric"), items(view(home, R.id.edtprovider)));
		assertEquals(List.of("Ikeja Electric", "Eko Electric", "Abuja Electric"), items(view(home, R.id.edtpostprovider)));
		select(view(home, R.id.edtprovider), 1);
		// Prepaid amounts are fixed choices for each provider, shown with the naira sign; index 1
		// is Eko Electric.
		assertEquals(List.of("\u20a61000", "\u20a62000", "\u20a65000"), items(view(home, R.id.edtamount)));

		// Prepaid starts checked, so its layout shows and the postpaid one is gone; each radio
		// click swaps them once the looper has run the click's work.
		assertTrue(((android.widget.RadioButton) view(home, R.id.radioprepaid)).isChecked());
		assertEquals(View.VISIBLE, view(home, R.id.prepaid_layout).getVisibility());
		assertEquals(View.GONE, view(home, R.id.postpaid_layout).getVisibility());
		view(home, R.id.radiopostpaid).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, view(home, R.id.prepaid_layout).getVisibility());
		assertEquals(View.VISIBLE, view(home, R.id.postpaid_layout).getVisibility());
		view(home, R.id.radioprepaid).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, view(home, R.id.prepaid_layout).getVisibility());
	}

	@Test
	public void postpaidClassicPaysOnTheWebAndRecharges() {
		String email = newEmail();
		register(email, PW);
		HomeActivity home = signIn(email, PW);
		// Eko Electric, 1500, Classic; postpaidForm fills in meter 4401, account 9900 and the
		// phone.
		postpaidForm(home, 1, "1500", R.id.radioPostClassic);
		view(home, R.id.btnpostproceed).performClick();

		// Classic postpaid passes through EventConfirmPage before the web payment, which echoes
		// the form and the 100 fee.
		waitForPage(home, EventConfirmPage.class);
		assertEquals("4401", text(home, R.id.txtmeter));
		assertEquals("1500", text(home, R.id.txtamount));
		assertEquals("Eko Electric", text(home, R.id.txtprovider));
		assertEquals("08031234567", text(home, R.id.txtphone));
		assertEquals("100", text(home, R.id.txtconven));
		view(home, R.id.btnpay).performClick();

		waitForPage(home, Payment_Webview.class);
		// The dialog shows 1500 + 100 = 1600.0 naira, and payOnWeb expects the same total as
		// 160000 kobo.
		assertEquals("1600.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textamount)).getText().toString());
		String ref = payOnWeb(home, true, "160000");
		WebView webView = view(home, R.id.payment_webview);
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("&product_id=2&product_name=Electricity"));
		returnFromGateway(home, "Recharge Successful!");
		Map<String, String> purchase = waitForPurchase("electricity", ref);
		assertEquals("Eko Electric", purchase.get("Company Name"));
		assertEquals("4401", purchase.get("Meter No"));
		assertEquals("classic", purchase.get("purchase_type"));
		// The recharge carries only the bill, 1500 × 100 = 150000 kobo, with the meter number as
		// ReferalNumber.
		Map<String, String> recharge = last(BackendServer.recharges());
		assertEquals("topup.example", recharge.get("Host"));
		assertEquals("Successfull", recharge.get("ResponseDescription"));
		assertEquals("4401", recharge.get("ReferalNumber"));
		assertEquals("150000", recharge.get("Amount"));
		assertEquals("Eko Electric", recharge.get("Product"));
		// Searches every SMS for the amount rather than counting beforehand; returning null keeps
		// waitFor polling.
		Map<String, String> sms = waitFor("SMS", new Callable<Map<String, String>>() {
			public Map<String, String> call() {
				for (Map<String, String> m : BackendServer.smsMessages()) {
					if (m.get("message").contains("Amount:1500")) {
						return m;
					}
				}
				return null;
			}
		});
		assertEquals("08031234567", sms.get("sendto"));
		assertTrue(sms.get("message").endsWith("Provider Name:Eko Electric Amount:1500"));
	}

	@Test
	public void postpaidCreditAndPremiumChargeTheAccountAndRefreshIt() {
		String email = newEmail();
		register(email, PW);
		// Both accounts start at 5000, so each balance below is 5000 less one purchase.
		BackendServer.createCreditAccount(email, "5000", "cpass", false);
		BackendServer.createPremiumAccount(email, "5000", "ppass", false);
		HomeActivity home = signIn(email, PW);

		walletPurchase(home, 0, R.id.radioPostCredit, "cpass");
		// 5000 - (1000 + 100 fee) = 3900.00, both in the backend and in the app's stored credit.
		assertEquals("3900.00", BackendServer.balance(email, "credit"));
		assertEquals("3900.00", prefs(home, "MyCreditPrefs").getString("usercreditKey", null));
		Map<String, String> credit = last(BackendServer.purchases("electricity"));
		assertEquals("Ikeja Electric", credit.get("Company Name"));
		assertEquals("credit", credit.get("purchase_type"));
		Map<String, String> recharge = last(BackendServer.recharges());
		assertEquals("topup-admin.example", recharge.get("Host"));
		assertEquals("Successfull", recharge.get("ResponseDescription"));
		// This wallet postpaid recharge uses the account number, 9900, as ReferalNumber, where the
		// Classic one above used the meter.
		assertEquals("9900", recharge.get("ReferalNumber"));
		assertEquals("100000", recharge.get("Amount"));

		// Premium takes its 2% discount off the amount (1000 + 100 fee - 20).
		walletPurchase(home, 0, R.id.radioPostPremium, "ppass");
		// 5000 - (1000 + 100 - 20) = 5000 - 1080 = 3920.00.
		assertEquals("3920.00", BackendServer.balance(email, "premium"));
		assertEquals("3920.00", prefs(home, "MyPrimumPrefs").getString("userprimumKey", null));
		assertEquals("Premium", last(BackendServer.purchases("electricity")).get("purchase_type"));
	}

	@Test
	public void prepaidChecksTheCodeThenBuysThroughTheConfirmPage() {
		String email = newEmail();
		register(email, PW);
		BackendServer.createPremiumAccount(email, "5000", "ppass", false);
		HomeActivity home = signIn(email, PW);
		// Eko Electric at amount index 1, which is 2000, paid from premium; meter 7701 and account
		// 3301 are filled in.
		prepaidForm(home, 1, 1, R.id.radioPremium);
		view(home, R.id.btnproceed).performClick();
		// For prepaid, the password comes before the confirm page.
		submitPassword("ppass");

		waitForPage(home, EventConfirmPage.class);
		assertEquals("2000", text(home, R.id.txtamount));
		assertEquals("Eko Electric", text(home, R.id.txtprovider));
		assertEquals("100", text(home, R.id.txtconven));
		expectToast("Recharge Successful!", view(home, R.id.btnpay)::performClick);
		// 2000 + 100 fee - 2% Premium discount
		assertEquals("2940.00", BackendServer.balance(email, "premium"));
		// 5000 - (2000 + 100 - 40) = 2940.00; the app's stored copy is updated later, so it is
		// polled rather than read once.
		waitFor("premium refreshed", () -> "2940.00".equals(prefs(home, "MyPrimumPrefs").getString("userprimumKey", null)));
		Map<String, String> purchase = last(BackendServer.purchases("electricity"));
		assertEquals("Eko Electric", purchase.get("Company Name"));
		assertEquals("7701", purchase.get("Meter No"));
		assertEquals("Premium", purchase.get("purchase_type"));
		Map<String, String> recharge = last(BackendServer.recharges());
		// The prepaid recharge carries a BatchId, uses the account number 3301 as ReferalNumber,
		// and the 2000 becomes 200000 kobo.
		assertEquals("E202", recharge.get("BatchId"));
		assertEquals("3301", recharge.get("ReferalNumber"));
		assertEquals("200000", recharge.get("Amount"));
	}

	@Test
	public void prepaidCreditChecksTheBalanceThenThePassword() {
		String email = newEmail();
		register(email, PW);
		// The last argument is true here, and the steps below show this credit account must change
		// its password before paying.
		BackendServer.createCreditAccount(email, "1900", "cpass", true);
		HomeActivity home = signIn(email, PW);
		int recharges = BackendServer.recharges().size();

		// Ikeja Electric 5000 is more than the credit: refused before anything is recharged or charged.
		prepaidForm(home, 0, 2, R.id.radioCredit);
		expectToast("you have not enough credit!\nyour credit is 1900.0", view(home, R.id.btnproceed)::performClick);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof ElectricityPage);

		// 1000: the credit must change its password; a wrong old one buys nothing, the right one buys.
		prepaidForm(home, 0, 0, R.id.radioCredit);
		view(home, R.id.btnproceed).performClick();
		// A wrong old password buys nothing: no recharge, and the balance stays untouched.
		changePassword("wrong", "credit99", "Authentication Failed.");
		assertEquals(recharges, BackendServer.recharges().size());
		assertEquals("1900.00", BackendServer.balance(email, "credit"));
		prepaidForm(home, 0, 0, R.id.radioCredit);
		view(home, R.id.btnproceed).performClick();
		changePassword("cpass", "credit99");
		waitForPage(home, EventConfirmPage.class);
		assertEquals("1000", text(home, R.id.txtamount));
		expectToast("Recharge Successful!", view(home, R.id.btnpay)::performClick);
		// 1900 - (1000 + 100) = 800.00, and the whole test added exactly one recharge.
		assertEquals("800.00", BackendServer.balance(email, "credit"));
		waitFor("credit refreshed", () -> "800.00".equals(prefs(home, "MyCreditPrefs").getString("usercreditKey", null)));
		assertEquals("credit", last(BackendServer.purchases("electricity")).get("purchase_type"));
		assertEquals(recharges + 1, BackendServer.recharges().size());
	}

	@Test
	public void refusedPurchasesSayWhy() {
		String email = newEmail();
		register(email, PW);
		BackendServer.createCreditAccount(email, "5000", "cpass", false);
		BackendServer.createAgentAccount(email, "500", "apass", false);
		HomeActivity home = signIn(email, PW);
		int purchases = BackendServer.purchases("electricity").size();

		postpaidForm(home, 0, "900", R.id.radioPostClassic);
		// 900 is below the postpaid minimum of 1000.
		expectToast("Please enter amount more than 1000 and maximum 10000!", view(home, R.id.btnpostproceed)::performClick);

		postpaidForm(home, 0, "1000", R.id.radioPostCredit);
		view(home, R.id.btnpostproceed).performClick();
		submitPassword("wrong", "Authentication Failed.");

		postpaidForm(home, 0, "1000", R.id.radioPostAgent);
		// The agent holds 500, less than 1000 + 100 fee, so Proceed refuses before any password is
		// asked.
		expectToast("Dear Esteemed Agent sorry you have not enough balance!\nyour balance is 500.0", view(home, R.id.btnpostproceed)::performClick);

		// No premium account was created, so the premium radio is refused with the service
		// message.
		postpaidForm(home, 0, "1000", R.id.radioPostPremium);
		expectToast("Sorry the service is not available for you but can request this service by sending an email to"
				+ " care@shop.example or admin@shop.example or call +10000000003", view(home, R.id.btnpostproceed)::performClick);

		// Eko Electric has no prepaid code left for 5000.
		view(home, R.id.radioprepaid).performClick();
		prepaidForm(home, 1, 2, R.id.radioClassic);
		expectToast("Code not avialable for this price!", view(home, R.id.btnproceed)::performClick);
		// None of the refusals above left a purchase or touched the credit.
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof ElectricityPage);
		assertEquals(purchases, BackendServer.purchases("electricity").size());
		assertEquals("5000.00", BackendServer.balance(email, "credit"));

		// Blocked after sign-in: the recharge goes through, the backend refuses the purchase.
		BackendServer.setBlocked(email, "credit", true);
		postpaidForm(home, 0, "1000", R.id.radioPostCredit);
		view(home, R.id.btnpostproceed).performClick();
		submitPassword("cpass");
		waitForPage(home, EventConfirmPage.class);
		// The recharge succeeds but the purchase is refused at Pay, so the balance stays 5000.00.
		expectToast("transaction failed.", view(home, R.id.btnpay)::performClick);
		assertEquals("Successfull", last(BackendServer.recharges()).get("ResponseDescription"));
		assertEquals("5000.00", BackendServer.balance(email, "credit"));
	}

	@Test
	public void feeWithKoboIsChargedWholeAndTheNumberArrivesAsTyped() {
		String email = newEmail();
		register(email, PW);
		BackendServer.createCreditAccount(email, "5000", "cpass", false);
		HomeActivity home = signIn(email, PW);

		// Abuja Electric's fee is 52.50: the web payment takes 1052.50, the gateway recharges 1000.
		postpaidForm(home, 2, "1000", R.id.radioPostClassic);
		// A leading plus in the typed number must reach the SMS unchanged.
		type(home, R.id.edtpostnumber, "+2348031234567");
		view(home, R.id.btnpostproceed).performClick();
		waitForPage(home, EventConfirmPage.class);
		assertEquals("52.50", text(home, R.id.txtconven));
		view(home, R.id.btnpay).performClick();
		// 1000 + 52.50 = 1052.50 naira, i.e. 105250 kobo, while the recharge below is only 1000 ×
		// 100.
		payOnWeb(home, true, "105250");
		returnFromGateway(home, "Recharge Successful!");
		assertEquals("100000", last(BackendServer.recharges()).get("Amount"));
		waitFor("SMS to +2348031234567", () -> find(BackendServer.smsMessages(), "sendto", "+2348031234567"));

		walletPurchase(home, 2, R.id.radioPostCredit, "cpass");
		// 5000 - (1000 + 52.50) = 3947.50: the credit is charged the fee with its kobo.
		assertEquals("3947.50", BackendServer.balance(email, "credit"));
	}

	@Test
	public void proceedWithoutProvidersAsksForTheDetails() {
		HomeActivity home = homeSignedOut();
		// An executor that runs nothing keeps the provider list from loading; it is reset with
		// null once the page shows, so later loads run.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });   // the provider list never arrives
		clickTab(home, "Electricity Bills");
		waitForPage(home, ElectricityPage.class);
		ShadowPausedAsyncTask.overrideExecutor(null);
		type(home, R.id.edtmeter, "7701");
		type(home, R.id.edtnumber, "08031234567");
		// With empty spinners the form is refused, even with the meter and number typed.
		expectToast("Please fill all details!", view(home, R.id.btnproceed)::performClick);

		view(home, R.id.radiopostpaid).performClick();
		type(home, R.id.edtpostmeter, "4401");
		type(home, R.id.edtpostaccount, "9900");
		type(home, R.id.edtpostamount, "1000");
		type(home, R.id.edtpostnumber, "08031234567");
		expectToast("Please fill all details!", view(home, R.id.btnpostproceed)::performClick);

		// The list arrives, but the spinners still ask for a provider, then for an amount.
		openElectricity(home);
		type(home, R.id.edtmeter, "7701");
		type(home, R.id.edtnumber, "08031234567");
		expectToast("Please fill all details!", view(home, R.id.btnproceed)::performClick);
		select(view(home, R.id.edtprovider), 0);
		expectToast("Please fill all details!", view(home, R.id.btnproceed)::performClick);
		select(view(home, R.id.edtamount), 0);
		// With every field set, the next check is sign-in, since this test never signs in.
		expectToast("Please login first!", view(home, R.id.btnproceed)::performClick);
	}

	// ------------------------------------------------------------------ helpers

	private static void openElectricity(final HomeActivity home) {
		clickTab(home, "Electricity Bills");
		waitForPage(home, ElectricityPage.class);
		// Waits until the provider spinner holds at least one item, since the list arrives after
		// the page is shown.
		waitFor("providers", new Callable<Boolean>() {
			public Boolean call() {
				Spinner s = view(home, R.id.edtprovider);
				return s.getAdapter() != null && s.getAdapter().getCount() > 0;
			}
		});
	}

	/** Opens the tab afresh, switches to postpaid and fills the form with provider index and amount. */
	private static void postpaidForm(HomeActivity home, int provider, String amount, int payment) {
		// Reopening the tab gives a fresh form each time; the looper is idled so the postpaid
		// layout is showing before its fields are filled.
		openElectricity(home);
		view(home, R.id.radiopostpaid).performClick();
		ShadowLooper.idleMainLooper();
		select(view(home, R.id.edtpostprovider), provider);
		((EditText) view(home, R.id.edtpostmeter)).setText("4401");
		((EditText) view(home, R.id.edtpostaccount)).setText("9900");
		((EditText) view(home, R.id.edtpostamount)).setText(amount);
		((EditText) view(home, R.id.edtpostnumber)).setText("08031234567");
		// The payment radio is clicked last, after all fields are filled.
		view(home, payment).performClick();
	}

	/**
	 * Provider and amount are spinner indexes; meter 7701, account 3301 and phone are the same on
	 * every call.
	 */
	private static void prepaidForm(HomeActivity home, int provider, int amount, int payment) {
		openElectricity(home);
		select(view(home, R.id.edtprovider), provider);
		select(view(home, R.id.edtamount), amount);
		((EditText) view(home, R.id.edtmeter)).setText("7701");
		((EditText) view(home, R.id.edtaccount)).setText("3301");
		((EditText) view(home, R.id.edtnumber)).setText("08031234567");
		view(home, payment).performClick();
	}

	/** A 1000 postpaid purchase for that provider from the account behind that radio button. */
	private static void walletPurchase(HomeActivity home, int provider, int payment, String password) {
		// Ends back on ElectricityPage, so the next call can start again from the tab.
		postpaidForm(home, provider, "1000", payment);
		view(home, R.id.btnpostproceed).performClick();
		submitPassword(password);
		waitForPage(home, EventConfirmPage.class);
		expectToast("Recharge Successful!", view(home, R.id.btnpay)::performClick);
		waitForPage(home, ElectricityPage.class);
	}

	/**
	 * Copies the adapter's items as strings so a spinner can be compared with a List; it expects
	 * an adapter to be set.
	 */
	private static List<String> items(Spinner spinner) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			out.add(String.valueOf(spinner.getAdapter().getItem(i)));
		}
		return out;
	}
}
