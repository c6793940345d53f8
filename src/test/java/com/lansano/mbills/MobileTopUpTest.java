package com.lansano.mbills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Mobile top-up from HomeActivity's "Mobile Top-ups" tab: operator list, Classic web payment,
 * Credit/Premium/Agent accounts with their password dialogs, and the checks before paying.
 */
public class MobileTopUpTest extends AppTest {

	private static final String SORRY = "Sorry the service is not available for you but can request this service by sending an email"
			+ " to care@store.example or admin@store.example or call +10000000000";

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

	@Test
	public void classicPaymentRechargesOnlyWhenTheGatewayApprovedIt() {
		String email = newEmail();
		register(email, "secret1");
		HomeActivity home = signIn(email, "secret1");

		// Approved: the dialog shows amount plus fee, Pay loads pay.php, the return runs the top-up.
		Dialog gateway = payClassic(home, "08030000001", "500");
		String ref = text(gateway, R.id.txtreference);
		assertEquals("550.0", text(gateway, R.id.textamount));
		WebView web = view(home, R.id.payment_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl()
				.startsWith("http://shop.example/mbills/webservices/webpay/pay.php?amount=55000&txn_ref=" + ref));
		BackendServer.approvePayment(ref);
		returnFromGateway(home, "Recharge Successful!");
		Map<String, String> bought = waitFor("top-up purchase", () -> find(BackendServer.purchases("topup"), "txn_ref", ref));
		assertEquals("classic", bought.get("purchase_type"));
		assertEquals("500", bought.get("Price"));
		Map<String, String> recharge = find(BackendServer.recharges(), "ReferalNumber", "08030000001");
		assertEquals("Successfull", recharge.get("ResponseDescription"));
		assertEquals("50000", recharge.get("Amount"));
		assertEquals("MTN", recharge.get("Product"));

		// Unpaid: the decline message, no recharge, no purchase.
		int recharges = BackendServer.recharges().size();
		String unpaid = text(payClassic(home, "08030000002", "200"), R.id.txtreference);
		returnFromGateway(home, "Customer cancellation!");
		page(home);
		assertEquals(recharges, BackendServer.recharges().size());
		assertNull(find(BackendServer.purchases("topup"), "txn_ref", unpaid));
	}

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
		submitPassword("wrong123", null, "Authentication Failed.");
		walletPay(home, R.id.radioPremium, "500");
		submitPassword("prem1234", null, "Recharge Successful!");
		assertEquals("960.00", BackendServer.balance(email, "premium"));
		assertEquals("960.00", prefs(home, "MyPrimumPrefs").getString("userprimumKey", ""));
		assertEquals("Premium", find(BackendServer.purchases("topup"), "email", email).get("purchase_type"));

		// Credit marked for a change: the change dialog takes old and new password, then recharges.
		walletPay(home, R.id.radioCredit, "500");
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.passwordlayout).getVisibility());
		submitPassword("cred1234", "credit99", "Recharge Successful!");
		assertEquals("950.00", BackendServer.balance(email, "credit"));
		assertEquals("950.00", prefs(home, "MyCreditPrefs").getString("usercreditKey", ""));
		assertEquals("No", prefs(home, "MyCreditPrefs").getString("userchangepwdKey", ""));

		// Agent: Forgot Password mails it, Reset Password changes it, the new one recharges.
		walletPay(home, R.id.radioAgent, "500");
		expectToast("Link has been sent to your email id!", ShadowDialog.getLatestDialog().findViewById(R.id.txtforgot));
		assertEquals("Your Agent account password", find(BackendServer.mails(), "to", email).get("subject"));
		walletPay(home, R.id.radioAgent, "500");
		ShadowDialog.getLatestDialog().findViewById(R.id.txtreset).performClick();
		submitPassword("agen1234", "agent567", "Password change successfully!");
		walletPay(home, R.id.radioAgent, "500");
		submitPassword("agent567", null, "Recharge Successful!");
		assertEquals("950.00", BackendServer.balance(email, "agent"));
		assertEquals("950.00", prefs(home, "MyAgentmPrefs").getString("useragentKey", ""));
		assertEquals(3, count(BackendServer.purchases("topup"), "email", email));
	}

	@Test
	public void checksStopThePaymentWithTheirMessages() {
		HomeActivity out = homeSignedOut();
		open(out);
		pick(out, "MTN");
		setText(out, R.id.select_number, "08030000003");
		expectToast("Please fill all details!", view(out, R.id.btnproceed_recharge));
		setText(out, R.id.mobile_amount, "100");
		expectToast("Please login first!", view(out, R.id.btnproceed_recharge));
		waitForNext(out, LogInActivity.class);

		String email = newEmail();
		register(email, "secret1");
		BackendServer.createCreditAccount(email, "100", "cred1234", false);
		BackendServer.createAgentAccount(email, "100", "agen1234", false);
		HomeActivity home = signIn(email, "secret1");
		open(home);
		int recharges = BackendServer.recharges().size();
		expectToast("Enter amount more than 50!", fill(home, R.id.radioClassic, "40"));
		expectToast(SORRY, fill(home, R.id.radioPremium, "200"));
		expectToast("Dear Esteemed Agent sorry you have not enough balance!\nyour balance is 100.0", fill(home, R.id.radioAgent, "200"));
		fill(home, R.id.radioCredit, "200").performClick();
		assertEquals("you have not enough credit!\nyour credit is 100.0",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(recharges, BackendServer.recharges().size());
	}

	// ------------------------------------------------------------------ helpers

	private static MobilePage open(HomeActivity home) {
		clickTab(home, "Mobile Top-ups");
		return page(home);
	}

	/** The top-up page once its operator list has loaded. */
	private static MobilePage page(HomeActivity home) {
		MobilePage page = waitForPage(home, MobilePage.class);
		final ListView list = (ListView) page.getView().findViewById(R.id.airlines_list);
		waitFor("operator list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return page;
	}

	/** The operator's row in the slid-in list. */
	private static View row(ListView list, String operator) {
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

	private static void setText(HomeActivity home, int id, String text) {
		((TextView) view(home, id)).setText(text);
	}

	private static String text(HomeActivity home, int id) {
		return ((TextView) view(home, id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Fills the form for MTN and checks the payment type; returns the Proceed button. */
	private static View fill(HomeActivity home, int type, String amount) {
		if (text(home, R.id.select_operator).isEmpty()) pick(home, "MTN");
		setText(home, R.id.select_number, "08030000009");
		setText(home, R.id.mobile_amount, amount);
		((RadioButton) view(home, type)).setChecked(true);
		return view(home, R.id.btnproceed_recharge);
	}

	/** Proceeds with Classic and clicks Pay in the Payment Gateway dialog, which it returns. */
	private static Dialog payClassic(HomeActivity home, String number, String amount) {
		page(home);
		View proceed = fill(home, R.id.radioClassic, amount);
		setText(home, R.id.select_number, number);
		proceed.performClick();
		waitForPage(home, Payment_Webview.class);
		Dialog gateway = ShadowDialog.getLatestDialog();
		gateway.findViewById(R.id.btnpay).performClick();
		final WebView web = view(home, R.id.payment_webview);
		waitFor("pay.php", () -> shadowOf(web).getLastLoadedUrl());
		return gateway;
	}

	/** Does the browser's part: the gateway returns to getresponse.php. */
	private static void returnFromGateway(HomeActivity home, String toast) {
		WebView web = view(home, R.id.payment_webview);
		int shown = ShadowToast.shownToastCount();
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://shop.example/mbills/webservices/webpay/getresponse.php");
		waitForToastAfter(shown, toast);
	}

	/** Proceeds with a wallet; its password dialog is then the latest dialog. */
	private static void walletPay(HomeActivity home, int type, String amount) {
		fill(home, type, amount).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types into the latest password dialog (new password only for a change) and submits. */
	private static void submitPassword(String password, String newPassword, String toast) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.editoldpassword)).setText(password);
		if (newPassword != null) ((TextView) dialog.findViewById(R.id.editnewpassword)).setText(newPassword);
		expectToast(toast, dialog.findViewById(R.id.btnsubmit));
	}

	private static void expectToast(String text, View click) {
		int shown = ShadowToast.shownToastCount();
		click.performClick();
		waitForToastAfter(shown, text);
	}

	private static void waitForToastAfter(final int shown, final String text) {
		waitFor("toast \"" + text + "\"", () -> ShadowToast.shownToastCount() > shown && text.equals(toast()));
	}

	private static SharedPreferences prefs(HomeActivity home, String name) {
		return home.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
		for (Map<String, String> r : rows) if (value.equals(r.get(key))) return r;
		return null;
	}

	private static int count(List<Map<String, String>> rows, String key, String value) {
		int n = 0;
		for (Map<String, String> r : rows) if (value.equals(r.get(key))) n++;
		return n;
	}
}
