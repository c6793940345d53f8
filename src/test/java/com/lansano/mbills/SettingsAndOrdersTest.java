/*
 * Robolectric tests for the Setting screen and the screens it opens: where each link leads, order
 * history per category, the approved and declined split of the transaction log, leaving a screen
 * while it loads, the help text, and sign-out. Most tests first create a user and server-side
 * records. They do this through BackendServer and direct JSONParser calls to the same webservice
 * URLs the app uses, so the screens read those records back. Helpers at the end open a screen
 * through Setting, run purchases and web payments, and flatten list rows into "|"-joined strings
 * for comparison.
 */
package com.lansano.mbills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.BackendServer;

/**
 * Settings and what it leads to: My Orders, Transaction Log, Help and Sign Out.
 */
public class SettingsAndOrdersTest extends AppTest {

	private static final String BASE = "http://shop.example/mbills/webservices/";
	/**
	 * Built in the same dd-MM-yyyy form as the date column the lists show, so expected rows can
	 * end with today's date.
	 */
	private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));

	@Test
	public void settingsLinksOpenTheirScreensAndBackReturnsHome() {
		Setting setting = openSetting(homeSignedOut());
		view(setting, R.id.txtorder).performClick();
		waitForNext(setting, MyOrder.class);

		// A new Setting is built for each link, so each click is checked from its own screen
		// rather than from one that has already started an activity.
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		view(setting, R.id.txttransaction).performClick();
		waitForNext(setting, TransactionLog.class);

		setting = Robolectric.buildActivity(Setting.class).setup().get();
		view(setting, R.id.txthelp).performClick();
		waitForNext(setting, Help_Terms.class);

		setting = Robolectric.buildActivity(Setting.class).setup().get();
		view(setting, R.id.btnback).performClick();
		waitForNext(setting, HomeActivity.class);
	}

	@Test
	public void myOrdersListEachCategoryNewestFirst() {
		String email = newEmail();
		register(email, "secret1");
		// The credit wallet must exist and hold enough money before any purchase_type=credit call,
		// or the server refuses the charge.
		BackendServer.createCreditAccount(email, "100000", "wallet1", false);
		HomeActivity home = signIn(email, "secret1");
		String id = userId(home);
		// Shared query tail for every purchase. Each call completes txn_ref with its own prefix
		// plus the user id (with id 7, "O1" gives "O17"), so the references stay unique across
		// purchases and across tests.
		String common = "&email=" + email + "&userid=" + id + "&purchase_type=credit&convenience=50&discount=5.5&txn_ref=";
		// One purchase in each category, so each tab below has something to list; pay-TV is left
		// out until after its empty case is checked.
		buy("purchase_top.php?company=MTN&mobile=08030000001&price=550.0" + common + "O1" + id);
		buy("purchase_top.php?company=Glo&mobile=08030000002&price=250.0" + common + "O2" + id);
		buy("purchase_data.php?company=MTN%20Data&mobile=08030000003&amount=550.0" + common + "O3" + id);
		buy("purchase_event.php?event_id=1&seat_type=Regular&seat_price=5000&quantity=2&date=5%20March%202030" + common + "O4" + id);
		buy("purchase_examination_code.php?examid=1&name=Ada&mobile=08030000004&price=1000" + common + "O5" + id);
		buy("purchase_electric_codeone.php?companyid=1&meterno=45012345678&mobile=08030000005&price=1100.0" + common + "O6" + id);

		MyOrder orders = openFromSetting(home, R.id.txtorder, MyOrder.class);
		// MTN was bought before Glo, yet Glo comes first: the top-up tab lists the newest purchase
		// first.
		assertEquals(List.of("Glo|credit|250.0|08030000002|" + TODAY, "MTN|credit|550.0|08030000001|" + TODAY),
				rows(orders, R.id.purchase_list, R.id.mobile_operator, R.id.purchase_type, R.id.topup_price, R.id.mobile_no, R.id.topup_date));
		clickTab(orders, "Data");
		assertEquals(List.of("MTN Data|credit|550.0|08030000003|" + TODAY),
				rows(orders, R.id.purchase_list, R.id.mobile_operator, R.id.purchase_type, R.id.topup_price, R.id.mobile_no, R.id.topup_date));
		clickTab(orders, "Events Ticket");
		// Event name and seat price come from the server's event 1 and the request. The date is
		// the one the purchase sent, and the last column is the day of purchase.
		assertEquals(List.of("Lagos Jazz Night|5 March 2030|Regular|5000|2|" + TODAY),
				rows(orders, R.id.purchase_list, R.id.event_name, R.id.event_date, R.id.seat_type, R.id.seat_price, R.id.quantity, R.id.date));
		clickTab(orders, "Examination Pin");
		// The serial is drawn from the pin stock when the purchase is made, so it is read back
		// from the recorded purchase instead of being written into the expectation.
		String serial = BackendServer.purchases("exam").stream().filter(p -> p.get("userid").equals(id)).findFirst().get().get("Serial Code");
		assertEquals(List.of("WAEC|WASSCE Result Checker|" + serial + "|1000|" + TODAY),
				rows(orders, R.id.purchase_list, R.id.univercity_name, R.id.exam_name, R.id.exam_serialcode, R.id.exam_price, R.id.exam_date));
		clickTab(orders, "Electricity Bills");
		// The serial code column shows the purchase's txn_ref (O6 plus the id).
		assertEquals(List.of("Ikeja Electric|45012345678|O6" + id + "|1100.0|" + TODAY),
				rows(orders, R.id.purchase_list, R.id.comapany_name, R.id.meter_no, R.id.serial_code, R.id.electic_price, R.id.electric_date));
		expectToast("You have not booked any hotel.", () -> clickTab(orders, "Hotel"));

		// No pay-TV yet: the tab says so; after one, it lists the smart card instead of a mobile number.
		expectToast("You have not purchased any DTH topups.", () -> clickTab(orders, "PayTv"));
		// Bought while MyOrder is still open, so clicking the tab again must fetch the list anew
		// to show it.
		buy("purchase_dth.php?company=GOtv&smart_card=7012345678&mobile=08030000006&price=1100.0" + common + "O7" + id);
		clickTab(orders, "PayTv");
		assertEquals(List.of("GOtv|credit|1100.0|7012345678|" + TODAY),
				rows(orders, R.id.purchase_list, R.id.mobile_operator, R.id.purchase_type, R.id.topup_price, R.id.smartcard_no, R.id.topup_date));
		View row = shownRows(orders, R.id.purchase_list).get(0);
		// A pay-TV row hides the mobile-number block and shows the smart-card block in its place.
		assertEquals(View.GONE, row.findViewById(R.id.layoutmobil).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.layoutsmartcard).getVisibility());
	}

	@Test
	public void transactionLogSplitsApprovedAndDeclinedPayments() {
		String email = newEmail();
		register(email, "secret1");
		HomeActivity home = signIn(email, "secret1");
		String id = userId(home);
		// Amounts are in kobo: 55000 is shown as 550.00 in the log. true approves the payment,
		// false leaves it declined, and null leaves before asking for the status.
		pay(id, "W1" + id, "55000", "Topup", true);
		pay(id, "W2" + id, "105000", "Data", false);
		pay(id, "W3" + id, "20000", "DTH", null);

		TransactionLog log = openFromSetting(home, R.id.txttransaction, TransactionLog.class);
		String ok = "Topup|W1" + id + "|550.00|" + TODAY + "|Approved Successful";
		String declined = "Data|W2" + id + "|1050.00|" + TODAY + "|Customer cancellation";
		// The payer left the third before the gateway answered: it has no answer of its own.
		String left = "DTH|W3" + id + "|200.00|" + TODAY + "|N/A";
		int[] ids = { R.id.txtproduct, R.id.txttr_refe, R.id.txtamount, R.id.txttr_date, R.id.txtresponse };
		// With no tab chosen, all three payments are listed in the order they were made.
		assertEquals(List.of(ok, declined, left), rows(log, R.id.transaction_list, ids));
		clickTab(log, "Successful");
		assertEquals(List.of(ok), rows(log, R.id.transaction_list, ids));
		clickTab(log, "Unsuccessful");
		// A payment with no answer counts as unsuccessful, together with the declined one.
		assertEquals(List.of(declined, left), rows(log, R.id.transaction_list, ids));
	}

	@Test
	public void ordersAndLogLeftWhileLoadingStayQuiet() {
		String email = newEmail();
		register(email, "secret1");
		HomeActivity home = signIn(email, "secret1");
		// Each list loads when the test lets it, and its result comes after the user has left the screen.
		List<Runnable> held = new ArrayList<Runnable>();
		// Async tasks are queued in held instead of run, so each list's load only runs when
		// leaveWhileLoading takes it from the queue.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		leaveWhileLoading(home, R.id.txtorder, MyOrder.class, held);
		// The test asserts nothing itself; it passes only if neither screen throws when its result
		// arrives after it has been closed.
		leaveWhileLoading(home, R.id.txttransaction, TransactionLog.class, held);
	}

	@Test
	public void helpShowsTermsOfUse() {
		Help_Terms help = openFromSetting(homeSignedOut(), R.id.txthelp, Help_Terms.class);
		TermsPage terms = waitForPage(help, TermsPage.class);
		View v = terms.getView();
		// Descends through first children until it reaches the text view holding the terms.
		while (!(v instanceof TextView)) {
			v = ((ViewGroup) v).getChildAt(0);
		}
		assertEquals(help.getString(R.string.terms_of_use), ((TextView) v).getText().toString());
	}

	@Test
	public void signOutClearsTheLoginAndPagesAskAgain() {
		String email = newEmail();
		register(email, "secret1");
		BackendServer.createCreditAccount(email, "2000", "wallet1", false);
		HomeActivity home = signIn(email, "secret1");
		// Signing in with a credit wallet stores the customer type, so the check below that
		// MyCreditPrefs is emptied is meaningful.
		assertEquals("Credit", prefs(home, "MyCreditPrefs").getString("usercustomertypeKey", ""));

		Setting setting = openSetting(home);
		TextView login = view(setting, R.id.txtlogin);
		assertEquals("Sign Out", login.getText().toString());
		login.performClick();
		waitForNext(setting, LogInActivity.class);
		// Sign-out must empty both preference files, not just the login one.
		assertTrue(prefs(home, "MyPrefs").getAll().isEmpty());
		assertTrue(prefs(home, "MyCreditPrefs").getAll().isEmpty());

		Setting signedOut = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals("Sign In", text(signedOut, R.id.txtlogin));
		view(signedOut, R.id.txtorder).performClick();
		// MyOrder is opened even when signed out. It then shows the toast and goes on to
		// LogInActivity, so both waits are nested inside expectToast.
		expectToast("Please login first", () -> waitForNext(waitForNext(signedOut, MyOrder.class), LogInActivity.class));

		Setting again = Robolectric.buildActivity(Setting.class).setup().get();
		view(again, R.id.txttransaction).performClick();
		// One-element array so the lambda can hand the opened activity back out.
		TransactionLog[] log = new TransactionLog[1];
		expectToast("Please login first!", () -> log[0] = waitForNext(again, TransactionLog.class));
		waitForNext(log[0], LogInActivity.class);
		// The transaction list fragment must not have been attached when no one is signed in.
		assertFalse(log[0].getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof AllTransaction);
	}

	// ------------------------------------------------------------------ helpers

	private static Setting openSetting(HomeActivity home) {
		view(home, R.id.btnsetting).performClick();
		return waitForNext(home, Setting.class);
	}

	/**
	 * Opens Setting from the given home screen, clicks the link and returns the started activity
	 * of the expected type.
	 */
	private static <A extends Activity> A openFromSetting(HomeActivity home, int link, Class<A> type) {
		Setting setting = openSetting(home);
		view(setting, link).performClick();
		return waitForNext(setting, type);
	}

	private static String userId(Activity a) {
		// Empty string when no id is stored.
		return prefs(a, "MyPrefs").getString("idKey", "");
	}

	/** A purchase as a product page sends it; the backend must record it. */
	private static void buy(String pathAndQuery) {
		JSONObject reply = new JSONParser().getJSONFromUrl(BASE + pathAndQuery);
		// The whole reply is the failure message, so a rejected purchase shows the server's
		// reason.
		assertTrue(reply.toString(), reply.toString().contains("successfully transaction"));
	}

	/** A web payment as Payment_Webview makes it: the payment page, the payer's answer (none: left), then the status call. */
	private static void pay(String id, String txn, String kobo, String product, Boolean approve) {
		new JSONParser().getJSONFromUrlSMS(BASE + "webpay/pay.php?amount=" + kobo + "&txn_ref=" + txn + "&userid=" + id
				+ "&product_id=0&product_name=" + product);
		// null stands for a payer who left the payment page, so no status is asked for and no
		// answer is stored for that payment.
		if (approve == null) {
			return;
		}
		// Approval must come before the status call, because the status answer reflects whether
		// the payment is approved at that moment.
		if (approve) {
			BackendServer.approvePayment(txn);
		}
		JSONObject status = new JSONParser().getJSONFromUrl(BASE + "webpay/getresponse.php?userid=" + id + "&amount=" + kobo
				+ "&txn_ref=" + txn);
		// 00 for an approved payment, Z6 for one that is not approved.
		assertEquals(approve ? "00" : "Z6", status.optString("ResponseCode"));
	}

	/** Opens the screen from Setting; its held load runs, then Back cancels the dialog and Back again closes the screen before the result shows. */
	private static void leaveWhileLoading(HomeActivity home, int link, Class<? extends FragmentActivity> type, List<Runnable> held) {
		Setting setting = openSetting(home);
		view(setting, link).performClick();
		// Waits for the intent instead of the activity, so this method builds the screen with its
		// own controller and can drive its lifecycle.
		Intent next = waitFor("next screen", () -> shadowOf(setting).getNextStartedActivity());
		ActivityController<? extends FragmentActivity> screen = Robolectric.buildActivity(type, next).setup();
		// Runs the oldest queued task, the load the screen started during setup; held must contain
		// one task at this point.
		held.remove(0).run();
		// Cancels the loading dialog as Back would, before the second Back closes the screen.
		ShadowDialog.getLatestDialog().cancel();
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		// Delivers whatever the finished load posted to the main thread, after the screen is
		// already destroyed.
		ShadowLooper.idleMainLooper();
	}

	/** The rows the list shows once loaded, each as its views' texts joined by "|". */
	private static List<String> rows(Activity a, int listId, int... ids) {
		List<String> out = new ArrayList<String>();
		for (View row : shownRows(a, listId)) {
			StringBuilder s = new StringBuilder();
			for (int id : ids) {
				// Every text after the first is preceded by "|".
				s.append(s.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
			}
			out.add(s.toString());
		}
		return out;
	}
}
