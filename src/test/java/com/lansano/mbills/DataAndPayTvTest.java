/*
 * Drives the Data and PayTv tabs of a signed-in HomeActivity end to end against BackendServer,
 * paying first through the Classic web payment and then from a wallet account. Each test checks
 * the recharge, the purchase record, the SMS and the account balance that the payment leaves
 * behind. Each test registers a fresh email, creates any wallet account before signing in, and
 * opens its tab through openPage, which waits for the provider spinner to fill before anything is
 * selected. Classic payments go through payClassic and wallet ones through proceed then
 * submitPassword. SMS checks count the messages first, so waitForSms reads only the new one.
 */
package com.lansano.mbills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/** Data bundles ("Data" tab) and pay-TV ("PayTv" tab): Classic web payment and account payments, with their checks. */
public class DataAndPayTvTest extends AppTest {

	/**
	 * Account sign-in password; wallet payments are confirmed with WALLET_PASSWORD instead, the
	 * password each wallet account is created with.
	 */
	private static final String PASSWORD = "secret1";
	private static final String WALLET_PASSWORD = "Wallet12";

	@Test
	public void dataBundlePaidClassicAndFromCredit() {
		String email = newEmail();
		register(email, PASSWORD);
		// The credit account starts at 5000, so the later balance check is a plain subtraction:
		// 5000 - 550 = 4450.
		BackendServer.createCreditAccount(email, "5000", WALLET_PASSWORD, false);
		HomeActivity home = signIn(email, PASSWORD);

		DataPage page = openPage(home, "Data", DataPage.class);
		// Three providers are listed; index 1 is Glo Data, and index 0, used further down, is MTN
		// Data.
		assertEquals(3, page.spineer_Provider.getCount());
		assertFormRefused(page, "Please fill all details!");   // no provider chosen
		select(page.spineer_Provider, 1);
		assertEquals("Glo Data", page.spineer_Provider.getSelectedItem());
		// Choosing a provider fills in its convenience fee, 50 here, which is added to the amount
		// in the web payment.
		assertEquals("50", page.editConvince.getText().toString());
		assertEquals(2, page.spinner_Amount.getCount());
		assertFormRefused(page, "Please fill all details!");   // no amount chosen
		select(page.spinner_Amount, 1);
		assertEquals("1000", page.spinner_Amount.getSelectedItem());

		// Classic: the web payment for 1000 + 50 fee is approved, then the bundle D202 is recharged.
		int sms = BackendServer.smsMessages().size();
		// Expected web charge in kobo: (1000 + 50 fee) × 100 = 105000.
		String ref = payClassic(home, page, true, "105000", "Recharge Successful!");
		Map<String, String> recharge = last(BackendServer.recharges());
		assertEquals("FixRecharge", recharge.get("Operation"));
		assertEquals("D202", recharge.get("BatchId"));
		assertEquals("Glo Data", recharge.get("Product"));
		assertEquals("08031234567", recharge.get("ReferalNumber"));
		assertEquals("Successfull", recharge.get("ResponseDescription"));
		// The purchase is looked up by the txn_ref that payClassic returned, tying the record to
		// this payment.
		Map<String, String> bought = waitForPurchase("data", ref);
		assertEquals("classic", bought.get("purchase_type"));
		assertEquals("Glo Data", bought.get("Provider Name"));
		assertEquals("1000", bought.get("Amount"));
		// sms was counted before paying, so this is the first message sent after this purchase.
		Map<String, String> text = waitForSms(sms);
		assertEquals("08031234567", text.get("sendto"));
		assertTrue(text.get("message"), text.get("message").contains("Provider Name:Glo Data Amount:1000 "));

		// Credit: password, recharge of MTN Data 500 (D101), 550 taken from the account.
		page = openPage(home, "Data", DataPage.class);
		select(page.spineer_Provider, 0);
		select(page.spinner_Amount, 0);
		// The credit radio leads to the wallet password prompt instead of the web page.
		proceed(page, R.id.radioCredit);
		submitPassword(WALLET_PASSWORD, "Recharge Successful!");
		assertEquals("D101", last(BackendServer.recharges()).get("BatchId"));
		bought = last(BackendServer.purchases("data"));
		assertEquals("credit", bought.get("purchase_type"));
		assertEquals("MTN Data", bought.get("Provider Name"));
		// 5000 - (500 + 50 fee) = 4450.00, and the same figure must appear in the app's stored
		// credit, so the app refreshed its copy.
		assertEquals("4450.00", BackendServer.balance(email, "credit"));
		assertEquals("4450.00", prefs(home, "MyCreditPrefs").getString("usercreditKey", ""));
	}

	@Test
	public void dataAgentPasswordAndMobileArriveAsTyped() {
		String email = newEmail();
		register(email, PASSWORD);
		// The agent password contains an ampersand and the mobile a leading plus; the asserts
		// below check that both reach the backend unchanged.
		BackendServer.createAgentAccount(email, "2000", "Agent&12", false);
		HomeActivity home = signIn(email, PASSWORD);

		DataPage page = openPage(home, "Data", DataPage.class);
		select(page.spineer_Provider, 0);
		select(page.spinner_Amount, 0);
		page.editMobile.setText("+2348031234567");
		int sms = BackendServer.smsMessages().size();
		proceed(page, R.id.radioAgent);
		submitPassword("Agent&12", "Recharge Successful!");
		// 2000 - (500 + 50 fee) = 1450.00 taken from the agent account.
		assertEquals("1450.00", BackendServer.balance(email, "agent"));
		assertEquals("+2348031234567", last(BackendServer.purchases("data")).get("Mobile Number"));
		assertEquals("+2348031234567", waitForSms(sms).get("sendto"));
	}

	@Test
	public void payTvPaidClassicAndFromPremium() {
		String email = newEmail();
		register(email, PASSWORD);
		BackendServer.createPremiumAccount(email, "3000", WALLET_PASSWORD, false);
		HomeActivity home = signIn(email, PASSWORD);

		DTHPage page = openPage(home, "PayTv", DTHPage.class);
		assertEquals(3, page.spineer_Provider.getCount());
		select(page.spineer_Provider, 1);
		assertEquals("GOtv", page.spineer_Provider.getSelectedItem());
		// GOtv's convenience fee is 100, and the email field is prefilled with the signed-in
		// user's address.
		assertEquals("100", page.editConvenice.getText().toString());
		assertEquals(email, page.editEmail.getText().toString());
		page.editSmartCard.setText("7012345678");
		page.editAmount.setText("1500");

		// Classic: 1500 + 100 fee approved, then FlexiRecharge of 1500 naira to the smart card.
		int sms = BackendServer.smsMessages().size();
		// (1500 + 100 fee) × 100 = 160000 kobo for the web payment, while the recharge carries
		// only the 1500, as 150000.
		String ref = payClassic(home, page, true, "160000", "Recharge Successful!");
		Map<String, String> recharge = last(BackendServer.recharges());
		assertEquals("FlexiRecharge", recharge.get("Operation"));
		assertEquals("GOtv", recharge.get("Product"));
		assertEquals("7012345678", recharge.get("ReferalNumber"));
		assertEquals("150000", recharge.get("Amount"));
		Map<String, String> bought = waitForPurchase("dth", ref);
		assertEquals("classic", bought.get("purchase_type"));
		assertEquals("7012345678", bought.get("Smart Card"));
		assertEquals("1500", bought.get("Amount"));
		Map<String, String> text = waitForSms(sms);
		assertEquals("08031234567", text.get("sendto"));
		assertTrue(text.get("message"), text.get("message").contains("Provider Name:GOtv Amount:1500 Smartcard No :7012345678"));

		// Premium: StarTimes 1000 + 100 fee less 2% of 1000, sent to gateway.example.
		page = openPage(home, "PayTv", DTHPage.class);
		select(page.spineer_Provider, 2);
		page.editSmartCard.setText("7099999999");
		page.editAmount.setText("1000");
		proceed(page, R.id.radioPremium);
		submitPassword(WALLET_PASSWORD, "Recharge Successful!");
		recharge = last(BackendServer.recharges());
		assertEquals("gateway.example", recharge.get("Host"));
		assertEquals("StarTimes", recharge.get("Product"));
		bought = last(BackendServer.purchases("dth"));
		assertEquals("Premium", bought.get("purchase_type"));
		assertEquals("7099999999", bought.get("Smart Card"));
		// 3000 - (1000 + 100 fee - 2% of 1000, i.e. 20) = 3000 - 1080 = 1920.00.
		assertEquals("1920.00", BackendServer.balance(email, "premium"));
		assertEquals("1920.00", prefs(home, "MyPrimumPrefs").getString("userprimumKey", ""));
	}

	@Test
	public void payTvFormChecks() {
		String email = newEmail();
		register(email, PASSWORD);
		HomeActivity home = signIn(email, PASSWORD);
		DTHPage page = openPage(home, "PayTv", DTHPage.class);
		page.editSmartCard.setText("7012345678");
		page.editAmount.setText("500");
		assertFormRefused(page, "Please fill all details!");   // no provider chosen
		select(page.spineer_Provider, 0);
		page.editAmount.setText("");
		assertFormRefused(page, "Please fill all details!");   // no amount

		page.editAmount.setText("500");
		page.editSmartCard.setText("");
		assertFormRefused(page, "Please fill all details!");   // no smart card
		page.editSmartCard.setText("7012345678");
		page.editMobile.setText("");
		assertFormRefused(page, "Please fill all details!");   // no mobile
		page.editMobile.setText("08031234567");
		// 99 and 10001 sit just outside the accepted range; 10000, at the top edge, passes and
		// opens Payment_Webview.
		page.editAmount.setText("99");
		assertFormRefused(page, "Please enter amount more than 100 and maximum 10000!");
		page.editAmount.setText("10001");
		assertFormRefused(page, "Please enter amount minimum 100 and maximum 10000!");

		page.editAmount.setText("10000");
		page.btnProceed.performClick();
		waitForPage(home, Payment_Webview.class);
	}

	@Test
	public void declinedPaymentAndWrongPasswordBuyNothing() {
		String email = newEmail();
		register(email, PASSWORD);
		BackendServer.createAgentAccount(email, "2000", WALLET_PASSWORD, false);
		HomeActivity home = signIn(email, PASSWORD);
		// The recharge count is taken up front so that the end of the test can show neither
		// failure added one.
		int recharges = BackendServer.recharges().size();

		// The web payment is never approved: the stand-in answers Z6.
		DataPage data = openPage(home, "Data", DataPage.class);
		select(data.spineer_Provider, 0);
		select(data.spinner_Amount, 0);
		// The 55000 kobo charge (500 + 50 fee) is declined, and the app answers with the
		// cancellation toast.
		String ref = payClassic(home, data, false, "55000", "Customer cancellation!");
		waitForPage(home, DataPage.class);
		// The payment row stays pending and the app returns to the Data form.
		assertEquals("pending", find(BackendServer.payments(), "txn_ref", ref).get("status"));

		// A wrong Agent password stops the pay-TV purchase before the gateway.
		DTHPage tv = openPage(home, "PayTv", DTHPage.class);
		select(tv.spineer_Provider, 0);
		tv.editSmartCard.setText("7012345678");
		tv.editAmount.setText("500");
		proceed(tv, R.id.radioAgent);
		// The wrong password ends the flow at the prompt, so the agent balance below is still
		// 2000.00.
		submitPassword("Wrong123", "Authentication Failed.");

		assertEquals(recharges, BackendServer.recharges().size());
		assertEquals("2000.00", BackendServer.balance(email, "agent"));
		assertNull(find(BackendServer.purchases("data"), "email", email));
		assertNull(find(BackendServer.purchases("dth"), "email", email));
	}

	// ------------------------------------------------------------------ helpers

	/** Opens a tab and waits until its providers are in the spinner. */
	private static <F extends Fragment> F openPage(HomeActivity home, String tab, Class<F> type) {
		clickTab(home, tab);
		final F page = waitForPage(home, type);
		final Spinner providers = (Spinner) page.getView().findViewById(R.id.spinner_provider);
		// Both an adapter and a selected item are awaited, because the provider list arrives after
		// the page is shown and selecting earlier would find nothing.
		waitFor(tab + " providers", () -> providers.getAdapter() != null && providers.getSelectedItem() != null);
		return page;
	}

	private static void proceed(Fragment page, int radio) {
		// The payment radio is clicked before Proceed; idling the main looper afterwards runs
		// whatever the clicks posted, such as a dialog or a page change, before the caller goes
		// on.
		page.getView().findViewById(radio).performClick();
		page.getView().findViewById(R.id.btnproceed).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks Proceed (Classic) and does the browser's part; returns the payment's txn_ref. */
	private static String payClassic(HomeActivity home, Fragment page, boolean approve, String kobo, String toast) {
		// Order matters: the Classic radio and Proceed open the web page, payOnWeb approves or
		// declines the kobo charge and yields its txn_ref, and returnFromGateway expects the toast
		// shown on coming back.
		proceed(page, R.id.radioClassic);
		String ref = payOnWeb(home, approve, kobo);
		returnFromGateway(home, toast);
		return ref;
	}

	private static void assertFormRefused(Fragment page, String message) {
		// The toast must appear on Proceed and the page must still be visible afterwards, so a
		// refused form never moves on.
		expectToast(message, page.getView().findViewById(R.id.btnproceed)::performClick);
		assertTrue(page.isVisible());
	}

	/** The first SMS sent after the first `before` ones. */
	private static Map<String, String> waitForSms(final int before) {
		// Returns null, which keeps waitFor polling, until more than before messages exist; index
		// before is then the first new one, e.g. with 4 old messages it reads index 4.
		return waitFor("SMS", () -> BackendServer.smsMessages().size() > before ? BackendServer.smsMessages().get(before) : null);
	}
}
