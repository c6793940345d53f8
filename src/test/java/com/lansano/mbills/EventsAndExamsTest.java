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
import android.widget.RadioButton;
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

	private static final String PW = "secret12";

	@Test
	public void eventTicketsBoughtWithClassicPayment() {
		String email = newEmail();
		register(email, PW);
		HomeActivity home = signIn(email, PW);
		clickTab(home, "Events Ticket");
		clickRow(list(waitForPage(home, Event_CategoryPage.class), R.id.cinema_list), R.id.event_date_selection_txt, "Concerts");

		EventPage events = waitForPage(home, EventPage.class);
		final View jazz = row(list(events, R.id.cinema_list), R.id.event_name, "Lagos Jazz Night");
		row(list(events, R.id.cinema_list), R.id.event_name, "Afrobeats Live");
		waitFor("event image", () -> ((ImageView) jazz.findViewById(R.id.event_image)).getDrawable());
		EditText search = events.getView().findViewById(R.id.edt_search);
		search.setText("afro");
		ListView found = list(events, R.id.search_list);
		waitFor("one match", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		search.setText("Lagos");
		waitFor("one match", () -> found.getAdapter().getCount() == 1);
		clickRow(found, R.id.event_name, "Lagos Jazz Night");

		EventDateSelectionPage dates = waitForPage(home, EventDateSelectionPage.class);
		TextView day = dates.getView().findViewById(R.id.event_date_selection_txt);
		assertEquals("5 March 2030", day.getText().toString());
		day.performClick();
		assertEquals(Arrays.asList("5 March 2030", "6 March 2030", "7 March 2030"), pickerItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		dates.getView().findViewById(R.id.event_date_time).performClick();

		EventPricePage price = waitForPage(home, EventPricePage.class);
		select(price.getView().findViewById(R.id.spinner_seat_type), 1);   // VIP
		select(price.getView().findViewById(R.id.spinner_quantity), 1);    // 2 tickets
		price.getView().findViewById(R.id.btnproceed).performClick();

		EventConfirmPage confirm = waitForPage(home, EventConfirmPage.class);
		assertEquals("30000", ((TextView) confirm.getView().findViewById(R.id.txtamount)).getText().toString());
		confirm.getView().findViewById(R.id.btnpay).performClick();
		payOnWeb(home, true, "3010000");   // 30000 + 100 fee, in kobo
		returnFromGateway(home, "BArcode sent to your email.");

		Map<String, String> ticket = purchaseOf("event", email);
		assertEquals("VIP", ticket.get("Seat Type"));
		assertEquals("2", ticket.get("Quantity"));
		assertEquals("6 March 2030", ticket.get("Event Date"));
		assertEquals("classic", ticket.get("purchase_type"));
	}

	@Test
	public void examPinBoughtFromPremiumAccount() {
		String email = newEmail();
		register(email, PW);
		BackendServer.createPremiumAccount(email, "5000.00", "wallet01", false);
		HomeActivity home = signIn(email, PW);
		clickTab(home, "Examination Pin");
		clickRow(list(waitForPage(home, ExaminationPage.class), R.id.exam_company_list), R.id.event_date_selection_txt, "WAEC");
		clickRow(list(waitForPage(home, ExamPriceList.class), R.id.exam_price_list), R.id.exam_name, "WASSCE Result Checker");

		ExaminationFillDataPage form = waitForPage(home, ExaminationFillDataPage.class);
		assertEquals(email, text(form, R.id.student_emailid));
		assertEquals("+23408031234567", text(form, R.id.student_number));
		((EditText) form.getView().findViewById(R.id.student_name)).setText("Ada Obi");
		((RadioButton) form.getView().findViewById(R.id.radioPremium)).setChecked(true);
		form.getView().findViewById(R.id.btnproceed).performClick();
		submitPassword("wallet01");

		EventConfirmPage confirm = waitForPage(home, EventConfirmPage.class);
		assertEquals("Ada Obi", ((TextView) confirm.getView().findViewById(R.id.txtname)).getText().toString());
		confirm.getView().findViewById(R.id.btnpay).performClick();
		waitForToast("You will get your examination code via email and via sms.");

		Map<String, String> pin = purchaseOf("exam", email);
		assertEquals("WASSCE Result Checker", pin.get("Exam Name"));
		// 1000 + 100 fee, less the 2% Premium discount on the price.
		assertEquals("3920.00", BackendServer.balance(email, "premium"));
		Map<String, String> sms = waitFor("SMS with the pin", () -> {
			for (Map<String, String> m : BackendServer.smsMessages()) {
				if (m.get("message").contains("Serial Code:" + pin.get("Serial Code") + " Exam Code:" + pin.get("Exam Code"))) {
					return m;
				}
			}
			return null;
		});
		// The app sends the number unencoded, so its "+" arrives as a space.
		assertEquals("23408031234567", sms.get("sendto").trim());
	}

	@Test
	public void eventWalletPurchaseRecordedThenRefusedWhenShort() {
		String email = newEmail();
		register(email, PW);
		BackendServer.createCreditAccount(email, "3000.00", "wallet01", false);
		HomeActivity home = signIn(email, PW);
		// One Regular ticket (2000 + 50) fits the credit; the second no longer does.
		buyComedyTicketWithCredit(home);
		waitForToast("BArcode sent to your email.");
		assertEquals("credit", purchaseOf("event", email).get("purchase_type"));
		assertEquals("950.00", BackendServer.balance(email, "credit"));

		buyComedyTicketWithCredit(home);
		waitForToast("transaction failed.");
		assertEquals("950.00", BackendServer.balance(email, "credit"));
		assertEquals(1, purchasesOf("event", email));
	}

	@Test
	public void eventDatesRunDayByDayAcrossYearsAndSurviveReturn() {
		HomeActivity home = homeSignedOut();
		EventDateSelectionPage.selectedMap = event("30-12-2027", "02-01-2029");
		EventDateSelectionPage dates = show(home, new EventDateSelectionPage());
		dates.getView().findViewById(R.id.event_date_selection_txt).performClick();
		List<String> days = pickerItems();
		// Two new years and a leap day: 2 + 366 + 2 days.
		assertEquals(370, days.size());
		assertEquals("30 December 2027", days.get(0));
		assertEquals("1 January 2028", days.get(2));
		assertTrue(days.contains("29 February 2028"));
		assertEquals("31 December 2028", days.get(367));
		assertEquals("2 January 2029", days.get(369));

		// Back from the price page, the same days are offered once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		dates.getView().findViewById(R.id.event_date_time).performClick();
		assertEquals("2 January 2028", EventPricePage.selectedDate);
		waitForPage(home, EventPricePage.class);
		home.getSupportFragmentManager().popBackStack();
		final EventDateSelectionPage back = waitForPage(home, EventDateSelectionPage.class);
		TextView day = waitFor("date view", () -> back.getView() == null ? null : back.getView().findViewById(R.id.event_date_selection_txt));
		assertEquals("2 January 2028", day.getText().toString());
		day.performClick();
		assertEquals(370, pickerItems().size());

		// Within one year across months; a one-day event opens no picker.
		EventDateSelectionPage.selectedMap = event("30-01-2032", "02-03-2032");
		show(home, new EventDateSelectionPage()).getView().findViewById(R.id.event_date_selection_txt).performClick();
		assertEquals(2 + 29 + 2, pickerItems().size());
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		EventDateSelectionPage.selectedMap = event("20-06-2030", "20-06-2030");
		EventDateSelectionPage single = show(home, new EventDateSelectionPage());
		single.getView().findViewById(R.id.event_date_selection_txt).performClick();
		assertEquals("20 June 2030", text(single, R.id.event_date_selection_txt));
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void examFormChecksAndFailedAllocation() {
		HomeActivity out = homeSignedOut();
		ExaminationFillDataPage form = openExam(out, "WAEC", "WASSCE Result Checker");
		assertEquals("", text(form, R.id.student_emailid));
		((EditText) form.getView().findViewById(R.id.student_name)).setText("Ada Obi");
		form.getView().findViewById(R.id.btnproceed).performClick();
		waitForToast("Please fill all details!");
		((EditText) form.getView().findViewById(R.id.student_emailid)).setText("ada@mail.example");
		((EditText) form.getView().findViewById(R.id.student_number)).setText("08031234567");
		form.getView().findViewById(R.id.btnproceed).performClick();
		waitForNext(out, LogInActivity.class);

		// Signed in as an agent, an exam with no pins left fails and charges nothing.
		String email = newEmail();
		register(email, PW);
		BackendServer.createAgentAccount(email, "5000.00", "wallet01", false);
		HomeActivity home = signIn(email, PW);
		form = openExam(home, "NABTEB", "Result Checker");
		((EditText) form.getView().findViewById(R.id.student_name)).setText("Ada Obi");
		((RadioButton) form.getView().findViewById(R.id.radioAgent)).setChecked(true);
		form.getView().findViewById(R.id.btnproceed).performClick();
		submitPassword("wallet01");
		waitForPage(home, EventConfirmPage.class).getView().findViewById(R.id.btnpay).performClick();
		waitForToast("transaction failed.");
		assertEquals("5000.00", BackendServer.balance(email, "agent"));
		assertEquals(0, purchasesOf("exam", email));
	}

	// ---------------------------------------------------------------- helpers

	private static void buyComedyTicketWithCredit(HomeActivity home) {
		clickTab(home, "Events Ticket");
		clickRow(list(waitForPage(home, Event_CategoryPage.class), R.id.cinema_list), R.id.event_date_selection_txt, "Comedy");
		clickRow(list(waitForPage(home, EventPage.class), R.id.cinema_list), R.id.event_name, "Laugh Out Lagos");
		waitForPage(home, EventDateSelectionPage.class).getView().findViewById(R.id.event_date_time).performClick();
		EventPricePage price = waitForPage(home, EventPricePage.class);
		// VVIP is sold out, so only Regular and VIP are offered.
		select(price.getView().findViewById(R.id.spinner_seat_type), 0);
		assertEquals(2, ((Spinner) price.getView().findViewById(R.id.spinner_seat_type)).getAdapter().getCount());
		((RadioButton) price.getView().findViewById(R.id.radioCredit)).setChecked(true);
		price.getView().findViewById(R.id.btnproceed).performClick();
		waitForPage(home, EventConfirmPage.class).getView().findViewById(R.id.btnpay).performClick();
	}

	private static ExaminationFillDataPage openExam(HomeActivity home, String university, String exam) {
		clickTab(home, "Examination Pin");
		clickRow(list(waitForPage(home, ExaminationPage.class), R.id.exam_company_list), R.id.event_date_selection_txt, university);
		clickRow(list(waitForPage(home, ExamPriceList.class), R.id.exam_price_list), R.id.exam_name, exam);
		return waitForPage(home, ExaminationFillDataPage.class);
	}

	/** An event record as EventPage hands it on (dates day-month-year). */
	private static LinkedHashMap<String, String> event(String start, String end) {
		LinkedHashMap<String, String> e = new LinkedHashMap<String, String>();
		e.put("Event Id", "1");
		e.put("Event Name", "Long Festival");
		e.put("Event Startdate", start);
		e.put("Event Enddate", end);
		e.put("Event Starttime", "18:00");
		for (String type : new String[] {"Regular", "VIP", "VVIP"}) {
			e.put(type + " Price", "1000");
			e.put(type + " Seat", "5");
		}
		return e;
	}

	@SuppressWarnings("unchecked")
	private static <F extends Fragment> F show(HomeActivity home, F page) {
		home.getSupportFragmentManager().beginTransaction().replace(R.id.home_container, page).addToBackStack(null).commit();
		ShadowLooper.idleMainLooper();
		return waitForPage(home, (Class<F>) page.getClass());
	}

	private static ListView list(Fragment page, int id) {
		ListView list = page.getView().findViewById(id);
		assertNotNull(list);
		return list;
	}

	/** The row the list's adapter makes, whose TextView id shows text. */
	private static View row(final ListView list, final int id, final String text) {
		return waitFor("row " + text, () -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
					return row;
				}
			}
			return null;
		});
	}

	private static void clickRow(ListView list, int id, String text) {
		row(list, id, text).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(Fragment page, int id) {
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	private static List<String> pickerItems() {
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(picker);
		String[] items = new String[shadowOf(picker).getItems().length];
		for (int i = 0; i < items.length; i++) {
			items[i] = shadowOf(picker).getItems()[i].toString();
		}
		return Arrays.asList(items);
	}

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

	private static String userId(String email) {
		for (Map<String, String> u : BackendServer.users()) {
			if (email.equalsIgnoreCase(u.get("email"))) {
				return u.get("id");
			}
		}
		return "";
	}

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
