/*
 * Drives HomeActivity through the event-ticket and exam-pin flows under Robolectric, and checks
 * both what the screens show and what BackendServer records afterwards. Each test registers or
 * signs in through the inherited helpers and walks the fragment pages in order. For tickets that
 * is category, event, date, price and confirm; for exams it is company, price list, fill-data and
 * confirm. Payment is made through the web gateway or from a stored account. The private helpers
 * at the end find laid-out list rows, read the date picker's items and query the server's purchase
 * and user tables by email; purchaseOf waits for a row, while purchasesOf counts at once.
 */
package com.lansano.mbills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/**
 * Event tickets and exam pins, from HomeActivity's "Events Ticket" and "Examination Pin" tabs.
 */
public class EventsAndExamsTest extends AppTest {

	/**
	 * Sign-in password for every user these tests register; wallet passwords are given per account
	 * instead.
	 */
	private static final String PW = "secret12";

	/**
	 * Full Classic purchase: browse Concerts, filter the search list, pick the second of three
	 * dates, choose two VIP seats, pay through the web gateway, then read the stored ticket back
	 * from the server.
	 */
	@Test
	public void eventTicketsBoughtWithClassicPayment() {
		String email = newEmail();
		register(email, PW);
		HomeActivity home = signIn(email, PW);
		clickTab(home, "Events Ticket");
		waitForPage(home, Event_CategoryPage.class);
		clickRow(home, R.id.cinema_list, R.id.event_date_selection_txt, "Concerts");

		EventPage events = waitForPage(home, EventPage.class);
		// Both concert rows must be laid out before searching; the jazz row is kept so that its
		// image can be awaited.
		final View jazz = row(home, R.id.cinema_list, R.id.event_name, "Lagos Jazz Night");
		row(home, R.id.cinema_list, R.id.event_name, "Afrobeats Live");
		// Passes once the row's image view has a drawable, so the event picture has been loaded
		// into it.
		waitFor("event image", () -> ((ImageView) jazz.findViewById(R.id.event_image)).getDrawable());
		EditText search = view(home, R.id.edt_search);
		search.setText("afro");
		ListView found = events.getView().findViewById(R.id.search_list);
		// The search list's adapter may still be null before the first filter runs, so that is
		// checked before counting; "afro" must leave exactly one event.
		waitFor("one match", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		search.setText("Lagos");
		waitFor("one match", () -> found.getAdapter().getCount() == 1);
		clickRow(home, R.id.search_list, R.id.event_name, "Lagos Jazz Night");

		waitForPage(home, EventDateSelectionPage.class);
		TextView day = view(home, R.id.event_date_selection_txt);
		// The event's first day is preselected before the picker opens.
		assertEquals("5 March 2030", day.getText().toString());
		day.performClick();
		assertEquals(Arrays.asList("5 March 2030", "6 March 2030", "7 March 2030"), pickerItems());
		// Item 1 of the three days is 6 March 2030, which the stored ticket's Event Date confirms
		// below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		view(home, R.id.event_date_time).performClick();

		waitForPage(home, EventPricePage.class);
		select(view(home, R.id.spinner_seat_type), 1);   // VIP
		select(view(home, R.id.spinner_quantity), 1);    // 2 tickets
		view(home, R.id.btnproceed).performClick();

		waitForPage(home, EventConfirmPage.class);
		// Two VIP seats come to 30000 on the confirm page, the amount the gateway is then charged
		// in scaled form.
		assertEquals("30000", text(home, R.id.txtamount));
		view(home, R.id.btnpay).performClick();
		payOnWeb(home, true, "3010000");   // 30000 + 100 fee, in kobo
		returnFromGateway(home, "BArcode sent to your email.");

		// The purchase row may be stored after the gateway return, so purchaseOf waits for it
		// instead of reading once.
		Map<String, String> ticket = purchaseOf("event", email);
		assertEquals("VIP", ticket.get("Seat Type"));
		assertEquals("2", ticket.get("Quantity"));
		assertEquals("6 March 2030", ticket.get("Event Date"));
		assertEquals("classic", ticket.get("purchase_type"));
	}

	/**
	 * Buys an exam pin from a Premium wallet. The form prefills the signed-in user's email and
	 * phone, and the pin must then reach that phone by SMS.
	 */
	@Test
	public void examPinBoughtFromPremiumAccount() {
		String email = newEmail();
		register(email, PW);
		// Premium account holding 5000 with password wallet01; false means no forced password
		// change.
		BackendServer.createPremiumAccount(email, "5000.00", "wallet01", false);
		HomeActivity home = signIn(email, PW);
		openExam(home, "WAEC", "WASSCE Result Checker");
		assertEquals(email, text(home, R.id.student_emailid));
		// The prefilled number joins the registered country code and mobile number.
		assertEquals("+23408031234567", text(home, R.id.student_number));
		type(home, R.id.student_name, "Ada Obi");
		view(home, R.id.radioPremium).performClick();
		view(home, R.id.btnproceed).performClick();
		// Without a forced change, the Premium account asks only for its password before the
		// confirm page.
		submitPassword("wallet01");

		waitForPage(home, EventConfirmPage.class);
		assertEquals("Ada Obi", text(home, R.id.txtname));
		expectToast("You will get your examination code via email and via sms.", view(home, R.id.btnpay)::performClick);

		// Read first so its serial and exam codes can be matched in the SMS. The premium balance
		// then falls from 5000 by 1100 − 20 = 1080, to 3920.00.
		Map<String, String> pin = purchaseOf("exam", email);
		assertEquals("WASSCE Result Checker", pin.get("Exam Name"));
		// 1000 + 100 fee, less the 2% Premium discount on the price.
		assertEquals("3920.00", BackendServer.balance(email, "premium"));
		// Scans every sent SMS for one carrying this pin's serial and exam codes; returning null
		// means not found yet.
		Map<String, String> sms = waitFor("SMS with the pin", () -> {
			for (Map<String, String> m : BackendServer.smsMessages()) {
				if (m.get("message").contains("Serial Code:" + pin.get("Serial Code") + " Exam Code:" + pin.get("Exam Code"))) {
					return m;
				}
			}
			return null;
		});
		// The SMS goes to the number shown on the form.
		assertEquals("+23408031234567", sms.get("sendto"));
	}

	/**
	 * Uses a Credit account created with a forced password change. A wrong old password buys
	 * nothing, a right one buys a ticket and lowers the credit, and a second ticket is then
	 * refused for lack of credit.
	 */
	@Test
	public void eventTicketFromCreditAsksThePasswordAndChecksTheBalance() {
		String email = newEmail();
		register(email, PW);
		// Credit of 3000; the final true flags the account for a password change.
		BackendServer.createCreditAccount(email, "3000.00", "wallet01", true);
		HomeActivity home = signIn(email, PW);
		// The credit must change its password: a wrong old one buys nothing.
		proceedWithComedyTicket(home, R.id.radioCredit);
		changePassword("wrong001", "wallet02", "Authentication Failed.");
		// The failed change must leave no event purchase behind.
		assertEquals(0, purchasesOf("event", email));

		// The right one buys one Regular ticket (2000 + 50), which the credit covers.
		proceedWithComedyTicket(home, R.id.radioCredit);
		changePassword("wallet01", "wallet02");
		waitForPage(home, EventConfirmPage.class);
		expectToast("BArcode sent to your email.", view(home, R.id.btnpay)::performClick);
		assertEquals("credit", purchaseOf("event", email).get("purchase_type"));
		// 3000 − (2000 + 50) = 950.00 left on the server.
		assertEquals("950.00", BackendServer.balance(email, "credit"));
		// The app's stored credit is refreshed asynchronously, so it is polled rather than read
		// once.
		waitFor("credit refreshed", () -> "950.00".equals(prefs(home, "MyCreditPrefs").getString("usercreditKey", null)));

		// A second one no longer fits: the page refuses it before the confirm page.
		expectToast("you have not enough credit!\nyour credit is 950.0", () -> proceedWithComedyTicket(home, R.id.radioCredit));
		// The refusal leaves the price page in the home container instead of moving on to the
		// confirm page.
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof EventPricePage);
		// Still only the ticket bought before.
		assertEquals(1, purchasesOf("event", email));
	}

	/**
	 * Both wallets are blocked before sign-in, so the app already sees the blocks. Each radio
	 * button gives its own refusal, and nothing is bought.
	 */
	@Test
	public void eventTicketsRefusedFromBlockedAccounts() {
		String email = newEmail();
		register(email, PW);
		BackendServer.createCreditAccount(email, "5000.00", "wallet01", false);
		BackendServer.createPremiumAccount(email, "5000.00", "wallet01", false);
		BackendServer.setBlocked(email, "credit", true);
		BackendServer.setBlocked(email, "premium", true);
		HomeActivity home = signIn(email, PW);
		expectToast("sorry your credit period is over, please contact, admin@shop.example or call 08000000001!",
				() -> proceedWithComedyTicket(home, R.id.radioCredit));
		expectToast(EventPricePage.NOT_AVAILABLE, () -> proceedWithComedyTicket(home, R.id.radioPremium));
		assertEquals(0, purchasesOf("event", email));
	}

	/**
	 * Drives EventDateSelectionPage directly with a hand-built event. It checks the day list
	 * across year ends and a leap year, and that returning from the price page keeps both the
	 * chosen day and the list length. It also checks that a one-day event opens no picker.
	 */
	@Test
	public void eventDatesRunDayByDayAcrossYearsAndSurviveReturn() {
		HomeActivity home = homeSignedOut();
		// The page reads this static map, so it is set before each new page is shown.
		EventDateSelectionPage.selectedMap = event("30-12-2027", "02-01-2029");
		show(home, new EventDateSelectionPage());
		view(home, R.id.event_date_selection_txt).performClick();
		List<String> days = pickerItems();
		// Two new years and a leap day: 2 + 366 + 2 days.
		assertEquals(370, days.size());
		// Index 2 is the first day after 30 and 31 December. Index 2 + 365 = 367 is the last day
		// of 2028, and 369 is the final day of the event.
		assertEquals("30 December 2027", days.get(0));
		assertEquals("1 January 2028", days.get(2));
		assertTrue(days.contains("29 February 2028"));
		assertEquals("31 December 2028", days.get(367));
		assertEquals("2 January 2029", days.get(369));

		// Back from the price page, the same days are offered once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Item 3 is 2 January 2028; the time button hands it to EventPricePage.selectedDate before
		// the price page appears.
		view(home, R.id.event_date_time).performClick();
		assertEquals("2 January 2028", EventPricePage.selectedDate);
		waitForPage(home, EventPricePage.class);
		// Popping the back stack brings the date page back, and it must rebuild its view; the text
		// view is awaited because getView is null until then.
		home.getSupportFragmentManager().popBackStack();
		final EventDateSelectionPage back = waitForPage(home, EventDateSelectionPage.class);
		TextView day = waitFor("date view", () -> back.getView() == null ? null : back.getView().findViewById(R.id.event_date_selection_txt));
		assertEquals("2 January 2028", day.getText().toString());
		day.performClick();
		// Reopening still offers 370 days, not a doubled list.
		assertEquals(370, pickerItems().size());

		// Within one year across months; a one-day event opens no picker.
		EventDateSelectionPage.selectedMap = event("30-01-2032", "02-03-2032");
		show(home, new EventDateSelectionPage()).getView().findViewById(R.id.event_date_selection_txt).performClick();
		// 2032 is a leap year: 30 and 31 January, 29 days of February, and 1 and 2 March make 33.
		assertEquals(2 + 29 + 2, pickerItems().size());
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		EventDateSelectionPage.selectedMap = event("20-06-2030", "20-06-2030");
		show(home, new EventDateSelectionPage()).getView().findViewById(R.id.event_date_selection_txt).performClick();
		assertEquals("20 June 2030", text(home, R.id.event_date_selection_txt));
		// The latest dialog is still the 2032 picker, so the single-day event showed its date
		// without opening a new one.
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Checks the exam form's validation while signed out, which leads to the login screen. It then
	 * makes an Agent purchase that the server fails without charging anything.
	 */
	@Test
	public void examFormChecksAndFailedAllocation() {
		HomeActivity out = homeSignedOut();
		openExam(out, "WAEC", "WASSCE Result Checker");
		// Signed out, the email field is not prefilled.
		assertEquals("", text(out, R.id.student_emailid));
		type(out, R.id.student_name, "Ada Obi");
		expectToast("Please fill all details!", view(out, R.id.btnproceed)::performClick);
		type(out, R.id.student_emailid, "ada@mail.example");
		type(out, R.id.student_number, "08031234567");
		view(out, R.id.btnproceed).performClick();
		// With name, email and number filled but nobody signed in, Proceed opens LogInActivity.
		waitForNext(out, LogInActivity.class);

		// Signed in as an agent, an exam with no pins left fails and charges nothing.
		String email = newEmail();
		register(email, PW);
		BackendServer.createAgentAccount(email, "5000.00", "wallet01", false);
		HomeActivity home = signIn(email, PW);
		openExam(home, "NABTEB", "Result Checker");
		type(home, R.id.student_name, "Ada Obi");
		view(home, R.id.radioAgent).performClick();
		view(home, R.id.btnproceed).performClick();
		submitPassword("wallet01");
		waitForPage(home, EventConfirmPage.class);
		expectToast("transaction failed.", view(home, R.id.btnpay)::performClick);
		// The Agent balance stays at 5000.00 and no exam row is stored.
		assertEquals("5000.00", BackendServer.balance(email, "agent"));
		assertEquals(0, purchasesOf("exam", email));
	}

	// ---------------------------------------------------------------- helpers

	/** Picks one Regular ticket for Laugh Out Lagos and proceeds with the payment behind that radio button. */
	private static void proceedWithComedyTicket(HomeActivity home, int payment) {
		clickTab(home, "Events Ticket");
		waitForPage(home, Event_CategoryPage.class);
		clickRow(home, R.id.cinema_list, R.id.event_date_selection_txt, "Comedy");
		waitForPage(home, EventPage.class);
		clickRow(home, R.id.cinema_list, R.id.event_name, "Laugh Out Lagos");
		waitForPage(home, EventDateSelectionPage.class);
		// The date page's preselected day is kept.
		view(home, R.id.event_date_time).performClick();
		waitForPage(home, EventPricePage.class);
		// VVIP is sold out, so only Regular and VIP are offered.
		select(view(home, R.id.spinner_seat_type), 0);
		assertEquals(2, ((Spinner) view(home, R.id.spinner_seat_type)).getAdapter().getCount());
		view(home, payment).performClick();
		view(home, R.id.btnproceed).performClick();
		// Idles the main looper so any toast or dialog raised by Proceed exists before the caller
		// checks for it.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Opens the Examination Pin tab, then picks the company and the exam by their labels, and
	 * returns on the fill-data page. Each step waits for the next fragment so that later view
	 * lookups find its views.
	 */
	private static void openExam(HomeActivity home, String university, String exam) {
		clickTab(home, "Examination Pin");
		waitForPage(home, ExaminationPage.class);
		clickRow(home, R.id.exam_company_list, R.id.event_date_selection_txt, university);
		waitForPage(home, ExamPriceList.class);
		clickRow(home, R.id.exam_price_list, R.id.exam_name, exam);
		waitForPage(home, ExaminationFillDataPage.class);
	}

	/** An event record as EventPage hands it on (dates day-month-year). */
	private static LinkedHashMap<String, String> event(String start, String end) {
		LinkedHashMap<String, String> e = new LinkedHashMap<String, String>();
		e.put("Event Id", "1");
		e.put("Event Name", "Long Festival");
		e.put("Event Startdate", start);
		e.put("Event Enddate", end);
		e.put("Event Starttime", "18:00");
		// Every seat type gets the price 1000 and 5 seats.
		for (String type : new String[] {"Regular", "VIP", "VVIP"}) {
			e.put(type + " Price", "1000");
			e.put(type + " Seat", "5");
		}
		return e;
	}

	/**
	 * Replaces the home container with the page and adds it to the back stack, so popBackStack can
	 * return to it. The looper is idled to run the commit. The cast of getClass to Class<F> is
	 * what the suppression covers.
	 */
	@SuppressWarnings("unchecked")
	private static <F extends Fragment> F show(HomeActivity home, F page) {
		home.getSupportFragmentManager().beginTransaction().replace(R.id.home_container, page).addToBackStack(null).commit();
		ShadowLooper.idleMainLooper();
		return waitForPage(home, (Class<F>) page.getClass());
	}

	/** The row that the list shows laid out, whose TextView id shows text. */
	private static View row(HomeActivity home, int listId, int id, String text) {
		// Retries until a laid-out row's TextView with the given id has exactly this text, and
		// returns the first such row; only rows from shownRows are searched.
		return waitFor("row " + text, () -> {
			for (View row : shownRows(home, listId)) {
				if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
					return row;
				}
			}
			return null;
		});
	}

	private static void clickRow(HomeActivity home, int listId, int id, String text) {
		row(home, listId, id, text).performClick();
		// Idles the main looper so the click's page change has started before the caller waits for
		// the next page.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the latest AlertDialog's items as strings, and fails at once if no dialog has been
	 * created.
	 */
	private static List<String> pickerItems() {
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(picker);
		String[] items = new String[shadowOf(picker).getItems().length];
		for (int i = 0; i < items.length; i++) {
			items[i] = shadowOf(picker).getItems()[i].toString();
		}
		return Arrays.asList(items);
	}

	/**
	 * Polls the category's purchases and returns the last row whose userid is this email's user,
	 * so with several purchases the one listed last wins. Waiting continues while no row exists.
	 */
	private static Map<String, String> purchaseOf(final String category, final String email) {
		return waitFor(category + " purchase of " + email, () -> {
			Map<String, String> found = null;
			for (Map<String, String> p : BackendServer.purchases(category)) {
				if (userId(email).equals(p.get("userid"))) {
					found = p;
				}
			}
			return found;
		});
	}

	/**
	 * Matches the email case-insensitively. An unknown email yields the empty string, which
	 * matches only purchase rows whose userid is empty.
	 */
	private static String userId(String email) {
		for (Map<String, String> u : BackendServer.users()) {
			if (email.equalsIgnoreCase(u.get("email"))) {
				return u.get("id");
			}
		}
		return "";
	}

	/**
	 * Counts once without waiting, so it suits checking that nothing was bought; userId is looked
	 * up again for each row.
	 */
	private static int purchasesOf(String category, String email) {
		int n = 0;
		for (Map<String, String> p : BackendServer.purchases(category)) {
			if (userId(email).equals(p.get("userid"))) {
				n++;
			}
		}
		return n;
	}
}
