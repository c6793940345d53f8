package com.lansano.mbills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

/**
 * Base of the app's tests: starts the server replacement once per JVM and offers bounded waits
 * for the app's background tasks, toasts and screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static final String WEBPAY = "http://shop.example/mbills/webservices/webpay/";
	private static final AtomicInteger counter = new AtomicInteger();

	@BeforeClass
	public static void startServer() {
		BackendServer.start();
	}

	/** An email no other test uses. */
	protected static String newEmail() {
		return "user" + System.nanoTime() + "x" + counter.incrementAndGet() + "@mail.example";
	}

	/** Idles the main looper until probe answers non-null and not false (20 s at most). */
	protected static <T> T waitFor(String what, Callable<T> probe) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				T value = probe.call();
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
				Thread.sleep(20);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
		return null;
	}

	/**
	 * Runs the action and waits until a toast that it brought up shows exactly this text. Toasts shown
	 * before the action don't count, nor do they when BigerToast shows them again.
	 */
	protected static void expectToast(final String text, Runnable action) {
		final Set<Toast> earlier = Collections.newSetFromMap(new IdentityHashMap<Toast, Boolean>());
		earlier.addAll(shownToasts());
		action.run();
		waitFor("toast \"" + text + "\"", () -> {
			for (Toast toast : shownToasts()) {
				if (!earlier.contains(toast) && text.equals(text(toast))) {
					return true;
				}
			}
			return false;
		});
	}

	private static List<Toast> shownToasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
	}

	/** A BigerToast's text, or a plain toast's. */
	private static String text(Toast toast) {
		if (toast.getView() != null) {
			return ((TextView) toast.getView().findViewById(R.id.txt)).getText().toString();
		}
		return ReflectionHelpers.getField(Shadow.extract(toast), "text");
	}

	/** Waits until the activity starts another, asserts its class and brings it up. */
	protected static <A extends Activity> A waitForNext(final Activity from, Class<A> type) {
		Intent next = waitFor(type.getSimpleName() + " to start", new Callable<Intent>() {
			public Intent call() {
				return shadowOf(from).getNextStartedActivity();
			}
		});
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Waits until home_container shows a fragment of that type. */
	protected static <F extends Fragment> F waitForPage(final FragmentActivity activity, final Class<F> type) {
		return type.cast(waitFor(type.getSimpleName(), new Callable<Fragment>() {
			public Fragment call() {
				Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.home_container);
				return type.isInstance(f) ? f : null;
			}
		}));
	}

	/** Clicks the tab with that label in a header row. */
	protected static void clickTab(Activity activity, String label) {
		ViewGroup header = (ViewGroup) activity.findViewById(R.id.home_header);
		for (int i = 0; i < header.getChildCount(); i++) {
			View tab = header.getChildAt(i);
			if (label.equals(((TextView) tab.findViewById(R.id.text)).getText().toString())) {
				laidOut(activity.getWindow(), tab).performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no tab " + label);
	}

	/** LogInActivity, built and shown. */
	protected static LogInActivity login() {
		return Robolectric.buildActivity(LogInActivity.class).setup().get();
	}

	/** HomeActivity, signed out, as Remind later opens it. */
	protected static HomeActivity homeSignedOut() {
		LogInActivity login = login();
		view(login, R.id.remindlater).performClick();
		return waitForNext(login, HomeActivity.class);
	}

	/**
	 * The view with that id, from the activity's window laid out at a phone's size; where the view
	 * shows, each view around it must have a height there.
	 */
	protected static <V extends View> V view(Activity activity, int id) {
		V v = activity.findViewById(id);
		assertNotNull(v);
		return laidOut(activity.getWindow(), v);
	}

	/** Lays the window out at 480x800 and fails when the view shows but a view around it has no height there. */
	protected static <V extends View> V laidOut(Window window, V v) {
		View decor = window.getDecorView();
		decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		for (View p = (View) v.getParent(); v.isShown() && p != decor; p = (View) p.getParent()) {
			assertTrue(p + " around " + v + " has no height", p.getHeight() > 0);
		}
		return v;
	}

	/** The rows the list shows with the window laid out at 480x800, once it shows any. */
	protected static List<View> shownRows(final Activity activity, final int listId) {
		return waitFor("rows of " + activity.getResources().getResourceEntryName(listId), () -> {
			ListView list = view(activity, listId);
			List<View> rows = new ArrayList<View>();
			for (int i = 0; i < list.getChildCount(); i++) {
				rows.add(list.getChildAt(i));
			}
			return rows.isEmpty() ? null : rows;
		});
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	protected static SharedPreferences prefs(Activity activity, String name) {
		return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Selects a spinner entry once the spinner has it, touching the spinner as a finger opening it does. */
	protected static void select(final Spinner spinner, final int position) {
		waitFor("spinner entries", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > position);
		spinner.setSelection(position);
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Types the password into the latest wallet password dialog and clicks Submit. */
	protected static void submitPassword(String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		((TextView) dialog.findViewById(R.id.editoldpassword)).setText(password);
		laidOut(dialog.getWindow(), dialog.findViewById(R.id.btnsubmit)).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types the new password into the latest (change) password dialog, then submits the old one. */
	protected static void changePassword(String password, String newPassword) {
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editnewpassword)).setText(newPassword);
		submitPassword(password);
	}

	/** Changes the password as changePassword does and waits for the toast that follows. */
	protected static void changePassword(final String password, final String newPassword, String toast) {
		expectToast(toast, () -> changePassword(password, newPassword));
	}

	/** Submits the wallet password and waits for the toast the purchase then shows. */
	protected static void submitPassword(final String password, String toast) {
		expectToast(toast, () -> submitPassword(password));
	}

	/**
	 * Does the browser's first part of a Classic payment: takes the txn ref from the Payment Gateway dialog,
	 * approves it or not, clicks Pay and checks pay.php loads for that amount in kobo; returns the ref.
	 */
	protected static String payOnWeb(FragmentActivity activity, boolean approve, String kobo) {
		final WebView web = waitForPage(activity, Payment_Webview.class).getView().findViewById(R.id.payment_webview);
		Dialog gateway = waitFor("Payment Gateway dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.findViewById(R.id.txtreference) != null ? d : null;
		});
		String ref = ((TextView) gateway.findViewById(R.id.txtreference)).getText().toString();
		if (approve) {
			BackendServer.approvePayment(ref);
		}
		gateway.findViewById(R.id.btnpay).performClick();
		String url = waitFor("pay.php", () -> shadowOf(web).getLastLoadedUrl());
		assertTrue(url, url.startsWith(WEBPAY + "pay.php?amount=" + kobo + "&txn_ref=" + ref));
		return ref;
	}

	/** Does the browser's last part: the gateway returns to getresponse.php; waits for the toast that follows. */
	protected static void returnFromGateway(FragmentActivity activity, String toast) {
		final WebView web = waitForPage(activity, Payment_Webview.class).getView().findViewById(R.id.payment_webview);
		expectToast(toast, () -> shadowOf(web).getWebViewClient().onPageFinished(web, WEBPAY + "getresponse.php"));
	}

	/** The first row whose key has that value, or null. */
	protected static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
		for (Map<String, String> r : rows) if (value.equals(r.get(key))) return r;
		return null;
	}

	protected static Map<String, String> last(List<Map<String, String>> list) {
		return list.get(list.size() - 1);
	}

	/** Waits until the backend has a purchase of that kind with this txn_ref. */
	protected static Map<String, String> waitForPurchase(final String kind, final String ref) {
		return waitFor(kind + " purchase " + ref, () -> find(BackendServer.purchases(kind), "txn_ref", ref));
	}

	/** Registers a user on the backend, as the sign-up form does. */
	protected static void register(String email, String password) {
		String url = "http://shop.example/mbills/webservices/register_json.php?email=" + email
				+ "&mobile=08031234567&country_code=%2B234&login_type=EMAIL&password=" + password + "&country=Nigeria";
		assertNotNull(new JSONParser().getJSONFromUrl(url));
	}

	/** Signs in through LogInActivity's form and returns the HomeActivity it opens. */
	protected static HomeActivity signIn(String email, String password) {
		LogInActivity login = login();
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, password);
		view(login, R.id.signin).performClick();
		return waitForNext(login, HomeActivity.class);
	}
}
