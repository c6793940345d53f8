/*
 * Tests the mobile top-up page opened from HomeActivity's tab. Each test opens the page and waits
 * for its operator list, then fills the form through fill: it picks MTN if no operator is set,
 * types a number and an amount, and checks one payment radio button. proceedClassic and walletPay
 * press Proceed and leave the resulting page or dialog to the shared helpers. Results are read
 * back from BackendServer's recharges, purchases, balances and mails, and from the app's
 * preference files.
 */
package com.lansano.mbills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/**
 * Mobile top-up from HomeActivity's "Mobile Top-ups" tab: operator list, Classic web payment,
 * Credit/Premium/Agent accounts with their password dialogs, and the checks before paying.
 */
public class MobileTopUpTest extends AppTest {

	/**
	 * Refusal shown when Premium is chosen by a user who has no Premium account, as in the last
	 * test.
	 */
	private static final String SORRY = "Sorry the service is not available for you but can request this service by sending an email"
			+ " to care@store.example or admin@store.example or call +10000000000";

	/**
	 * The list holds four operators and stays hidden until the operator field is clicked; picking
	 * Glo copies the name and sets its fee of 50.
	 */
	@Test
	public void operatorListSlidesInAndPickingFillsOperatorAndFee() {
		HomeActivity home = homeSignedOut();
		open(home);
		ListView list = view(home, R.id.airlines_list);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(View.GONE, list.getVisibility());

		view(home, R.id.select_operator).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		row(list, "Glo").performClick();
		assertEquals("Glo", text(home, R.id.select_operator));
		assertEquals("50", text(home, R.id.convenice_amount));
	}

	/**
	 * An approved gateway payment records both a recharge and a purchase; a cancelled one records
	 * neither.
	 */
	@Test
	public void classicPaymentRechargesOnlyWhenTheGatewayApprovedIt() {
		String email = newEmail();
		register(email, "secret1");
		HomeActivity home = signIn(email, "secret1");

		// Approved: the dialog shows amount plus fee, Pay loads pay.php, the return runs the top-up.
		proceedClassic(home, "08030000001", "500");
		// The 500 typed plus the 50 fee shows as 550.0 in the gateway dialog, and 55000 is
		// charged.
		assertEquals("550.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textamount)).getText().toString());
		String ref = payOnWeb(home, true, "55000");
		returnFromGateway(home, "Recharge Successful!");
		Map<String, String> bought = waitForPurchase("topup", ref);
		assertEquals("classic", bought.get("purchase_type"));
		assertEquals("500", bought.get("Price"));
		Map<String, String> recharge = find(BackendServer.recharges(), "ReferalNumber", "08030000001");
		assertEquals("Successfull", recharge.get("ResponseDescription"));
		// The recharge amount is the 500 typed times 100.
		assertEquals("50000", recharge.get("Amount"));
		assertEquals("MTN", recharge.get("Product"));

		// Unpaid: the decline message, no recharge, no purchase.
		int recharges = BackendServer.recharges().size();
		// 200 + 50 = 250, charged as 25000 but declined.
		proceedClassic(home, "08030000002", "200");
		String unpaid = payOnWeb(home, false, "25000");
		returnFromGateway(home, "Customer cancellation!");
		// Waits until the top-up page and its list are back before counting.
		page(home);
		// The count is unchanged: the declined payment ran no recharge.
		assertEquals(recharges, BackendServer.recharges().size());
		assertNull(find(BackendServer.purchases("topup"), "txn_ref", unpaid));
	}

	/**
	 * Each wallet pays a 500 top-up: Premium by password, Credit after its forced change, and
	 * Agent after its forgot and reset links.
	 */
	@Test
	public void accountsRechargeWithTheirPasswordsAndLowerTheBalance() {
		String email = newEmail();
		register(email, "secret1");
		BackendServer.createPremiumAccount(email, "1500", "prem1234", false);
		BackendServer.createCreditAccount(email, "1500", "cred1234", true);
		BackendServer.createAgentAccount(email, "1500", "agen1234", false);
		HomeActivity home = signIn(email, "secret1");
		open(home);

		// Premium: a wrong password fails, the right one pays amount + fee less 2 %.
		walletPay(home, R.id.radioPremium, "500");
		submitPassword("wrong123", "Authentication Failed.");
		walletPay(home, R.id.radioPremium, "500");
		submitPassword("prem1234", "Recharge Successful!");
		// 1500 − (550 − 10) = 960, since the 2 % is taken from the 500 price only.
		assertEquals("960.00", BackendServer.balance(email, "premium"));
		assertEquals("960.00", prefs(home, "MyPrimumPrefs").getString("userprimumKey", ""));
		assertEquals("Premium", find(BackendServer.purchases("topup"), "email", email).get("purchase_type"));

		// Credit marked for a change: the change dialog takes old and new password, then recharges.
		walletPay(home, R.id.radioCredit, "500");
		// A Credit account flagged for a change hides the plain password layout in its dialog.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.passwordlayout).getVisibility());
		changePassword("cred1234", "credit99", "Recharge Successful!");
		// 1500 − 550 = 950, with no discount on Credit.
		assertEquals("950.00", BackendServer.balance(email, "credit"));
		assertEquals("950.00", prefs(home, "MyCreditPrefs").getString("usercreditKey", ""));
		// The change flag is cleared in the preferences after the change.
		assertEquals("No", prefs(home, "MyCreditPrefs").getString("userchangepwdKey", ""));

		// Agent: Forgot Password mails it, Reset Password changes it, the new one recharges.
		walletPay(home, R.id.radioAgent, "500");
		expectToast("Link has been sent to your email id!", ShadowDialog.getLatestDialog().findViewById(R.id.txtforgot)::performClick);
		assertEquals("Your Agent account password", find(BackendServer.mails(), "to", email).get("subject"));
		walletPay(home, R.id.radioAgent, "500");
		ShadowDialog.getLatestDialog().findViewById(R.id.txtreset).performClick();
		changePassword("agen1234", "agent567", "Password change successfully!");
		walletPay(home, R.id.radioAgent, "500");
		submitPassword("agent567", "Recharge Successful!");
		assertEquals("950.00", BackendServer.balance(email, "agent"));
		assertEquals("950.00", prefs(home, "MyAgentmPrefs").getString("useragentKey", ""));
		// Three purchases: the failed Premium attempt and the forgot and reset steps add none.
		assertEquals(3, count(BackendServer.purchases("topup"), "email", email));
	}

	/**
	 * Premium is blocked after sign-in. The recharge itself is reported as successful, but the
	 * purchase is refused and the balance stays 1500.00.
	 */
	@Test
	public void purchaseRefusedAfterTheRechargeIsReported() {
		String email = newEmail();
		register(email, "secret1");
		BackendServer.createPremiumAccount(email, "1500", "prem1234", false);
		HomeActivity home = signIn(email, "secret1");
		open(home);
		BackendServer.setBlocked(email, "premium", true);   // after sign-in: the app still sees it open

		walletPay(home, R.id.radioPremium, "500");
		submitPassword("prem1234", "transaction failed.");
		assertEquals("Successfull", last(BackendServer.recharges()).get("ResponseDescription"));
		assertEquals("1500.00", BackendServer.balance(email, "premium"));
	}

	/**
	 * Signed out, a missing amount and then the missing login are reported. Signed in with 100 on
	 * Credit and on Agent and no Premium account, each payment type fails its own check and no
	 * recharge is made.
	 */
	@Test
	public void checksStopThePaymentWithTheirMessages() {
		HomeActivity out = homeSignedOut();
		open(out);
		pick(out, "MTN");
		type(out, R.id.select_number, "08030000003");
		expectToast("Please fill all details!", view(out, R.id.btnproceed_recharge)::performClick);
		type(out, R.id.mobile_amount, "100");
		expectToast("Please login first!", view(out, R.id.btnproceed_recharge)::performClick);
		waitForNext(out, LogInActivity.class);

		String email = newEmail();
		register(email, "secret1");
		BackendServer.createCreditAccount(email, "100", "cred1234", false);
		BackendServer.createAgentAccount(email, "100", "agen1234", false);
		HomeActivity home = signIn(email, "secret1");
		open(home);
		int recharges = BackendServer.recharges().size();
		// 40 is below the minimum of 50.
		expectToast("Enter amount more than 50!", fill(home, R.id.radioClassic, "40")::performClick);
		expectToast(SORRY, fill(home, R.id.radioPremium, "200")::performClick);
		expectToast("Dear Esteemed Agent sorry you have not enough balance!\nyour balance is 100.0", fill(home, R.id.radioAgent, "200")::performClick);
		// A Credit shortfall shows an AlertDialog instead of a toast.
		fill(home, R.id.radioCredit, "200").performClick();
		assertEquals("you have not enough credit!\nyour credit is 100.0",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(recharges, BackendServer.recharges().size());
	}

	// ------------------------------------------------------------------ helpers

	private static MobilePage open(HomeActivity home) {
		// Opens the tab and waits until the operator list has loaded.
		clickTab(home, "Mobile Top-ups");
		return page(home);
	}

	/** The top-up page once its operator list has loaded. */
	private static MobilePage page(HomeActivity home) {
		MobilePage page = waitForPage(home, MobilePage.class);
		final ListView list = (ListView) page.getView().findViewById(R.id.airlines_list);
		// The adapter is null or empty until the operators load, so both cases are checked.
		waitFor("operator list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return page;
	}

	/** The operator's row in the slid-in list. */
	private static View row(ListView list, String operator) {
		// A ListView creates child rows only when laid out, so it is measured and laid out at a
		// fixed 600 × 1600 before its children are searched; an unknown operator throws.
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 1600);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (operator.equals(((TextView) row.findViewById(R.id.airline_list_item_txt)).getText().toString())) return row;
		}
		throw new AssertionError("no operator " + operator);
	}

	private static void pick(HomeActivity home, String operator) {
		view(home, R.id.select_operator).performClick();
		row((ListView) view(home, R.id.airlines_list), operator).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Fills the form for MTN and checks the payment type; returns the Proceed button. */
	private static View fill(HomeActivity home, int type, String amount) {
		// MTN is picked only when no operator is shown yet, so an operator already chosen is kept.
		if (text(home, R.id.select_operator).isEmpty()) pick(home, "MTN");
		type(home, R.id.select_number, "08030000009");
		type(home, R.id.mobile_amount, amount);
		((RadioButton) view(home, type)).setChecked(true);
		return view(home, R.id.btnproceed_recharge);
	}

	/** Proceeds with Classic to the payment page, whose Payment Gateway dialog is then the latest dialog. */
	private static void proceedClassic(HomeActivity home, String number, String amount) {
		page(home);
		View proceed = fill(home, R.id.radioClassic, amount);
		// Replaces the number typed by fill with the caller's.
		type(home, R.id.select_number, number);
		proceed.performClick();
		// Returns once Payment_Webview is the current page.
		waitForPage(home, Payment_Webview.class);
	}

	/** Proceeds with a wallet; its password dialog is then the latest dialog. */
	private static void walletPay(HomeActivity home, int type, String amount) {
		fill(home, type, amount).performClick();
		// Idles so the dialog opened by Proceed exists before the caller looks for it.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Rows without the key never match, since value.equals(null) is false.
	 */
	private static int count(List<Map<String, String>> rows, String key, String value) {
		int n = 0;
		for (Map<String, String> r : rows) if (value.equals(r.get(key))) n++;
		return n;
	}
}
