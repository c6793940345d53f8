/*
 * Exercises LogInActivity and ForgotPassword under Robolectric against BackendServer. It covers
 * the email check that switches between sign-in and sign-up, the country picker, sign-up and
 * sign-in checks, Facebook login, password mail, the show-password toggle and the vendor web view.
 * The helpers at the top drive the form as a user would, by typing, moving focus and letting
 * animations finish, and they read the app's SharedPreferences and the server's user table.
 * homeOnce follows each successful login: it waits for HomeActivity and for the last preference
 * the login stores, then checks that no further activity starts and that the login screen
 * finishes.
 */
package com.lansano.mbills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.lansano.country.CountryPicker;

import java.time.Duration;
import java.util.Currency;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/** The login screens' jobs (issue 3), each run against the server replacement. */
public class LoginTest extends AppTest {

	/** Types the email and leaves the field, as the user moving to the password does. */
	private static void leaveEmail(LogInActivity login, String email) {
		EditText field = view(login, R.id.login_email);
		field.requestFocus();
		field.setText(email);
		// Focus moves away after the text is set, since leaving the field is what starts the email
		// check.
		view(login, R.id.login_password).requestFocus();
		// Runs the main-looper work queued by the focus change.
		ShadowLooper.idleMainLooper();
	}

	/** Leaves the email field with a new email and waits for the sign-up fields. */
	private static LogInActivity signUpForm(String email) {
		final LogInActivity login = login();
		leaveEmail(login, email);
		// The button label turns to Sign Up once the email check treats the address as new.
		waitFor("sign-up fields", new Callable<Boolean>() {
			public Boolean call() {
				return "Sign Up".equals(text(login, R.id.sign_txt));
			}
		});
		return login;
	}

	/** Lets the 500 ms slide animation run to its end. */
	private static void slide() {
		// One second of looper time is twice the slide's length, so the slide has ended when this
		// returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static SharedPreferences prefs(String name) {
		// Reads preferences from the application itself, so no activity needs to be alive.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Matches the email case-sensitively against the server's users, and returns null when none
	 * matches.
	 */
	private static Map<String, String> serverUser(String email) {
		for (Map<String, String> u : BackendServer.users()) {
			if (u.get("email").equals(email)) {
				return u;
			}
		}
		return null;
	}

	/** Waits for HomeActivity, then for the pref chain's last step, and checks nothing more starts. */
	private static HomeActivity homeOnce(LogInActivity login) throws InterruptedException {
		HomeActivity home = waitForNext(login, HomeActivity.class);
		// Waiting on this key, not only on HomeActivity, lets the login's background preference
		// calls finish before the checks below.
		waitFor("GetAgent", new Callable<Boolean>() {
			public Boolean call() {
				return prefs(LogInActivity.MyAGENTPREFERENCES).contains(LogInActivity.UserAgentType);
			}
		});
		// Ten rounds of idling with short real sleeps give background threads time to post
		// anything more, so that a duplicate start would show up in the next check.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// No second activity may be queued, and the login screen must have finished itself.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.isFinishing());
		return home;
	}

	/**
	 * An unknown email leads to Sign Up with the phone row shown, a registered one to Sign In with
	 * it hidden, and a malformed one to a toast.
	 */
	@Test
	public void emailCheckSwitchesBetweenSignInAndSignUp() {
		String known = newEmail();
		register(known, "secret1");
		final LogInActivity login = signUpForm(newEmail());
		assertEquals(View.VISIBLE, view(login, R.id.login_phone_layout).getVisibility());

		leaveEmail(login, known);
		waitFor("Sign In", new Callable<Boolean>() {
			public Boolean call() {
				return "Sign In".equals(text(login, R.id.sign_txt));
			}
		});
		assertEquals(View.GONE, view(login, R.id.login_phone_layout).getVisibility());

		expectToast("Enter  valid emailid!", () -> leaveEmail(login, "not-an-email"));
	}

	/**
	 * Focusing the country field slides a CountryPicker into R.id.home in place of the login
	 * layout. Picking Ghana fills the field, sets the static country code, currency and symbol in
	 * Constants, and slides back.
	 */
	@Test
	public void countryPickerFillsFieldAndCurrency() {
		LogInActivity login = signUpForm(newEmail());
		view(login, R.id.login_country).requestFocus();
		slide();
		Fragment picker = login.getSupportFragmentManager().findFragmentById(R.id.home);
		assertTrue(picker instanceof CountryPicker);
		assertEquals(View.VISIBLE, view(login, R.id.home).getVisibility());
		assertEquals(View.GONE, view(login, R.id.login_layout).getVisibility());

		ListView list = (ListView) ((ViewGroup) picker.getView()).getChildAt(0);
		// position stays −1 unless Ghana is listed, and the loop keeps the last match.
		int position = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if ("Ghana".equals(list.getItemAtPosition(i))) {
				position = i;
			}
		}
		list.performItemClick(null, position, position);
		slide();

		assertEquals("Ghana", text(login, R.id.login_country));
		assertEquals("GH", Constants.CountryCode);
		assertEquals(Currency.getInstance("GHS"), Constants.CourencyCode);
		assertEquals(Currency.getInstance("GHS").getSymbol(), Constants.CurrencySymbol);
		assertEquals(View.VISIBLE, view(login, R.id.login_layout).getVisibility());
		assertEquals(View.GONE, view(login, R.id.home).getVisibility());
	}

	/**
	 * Checks the sign-up messages in order and the refusal of an existing user. It then completes
	 * a sign-up and verifies the server row, the app preferences and the defaults for a new user.
	 */
	@Test
	public void signUpStoresUserAndOpensHomeOnce() throws Exception {
		String taken = newEmail();
		LogInActivity login = signUpForm(taken);
		type(login, R.id.login_password, "secret1");
		type(login, R.id.login_country, "Nigeria");
		type(login, R.id.countrycode, "+234");
		// The phone is still empty here, which is reported before its length is checked.
		expectToast("Please fill all details!", view(login, R.id.signin)::performClick);
		type(login, R.id.login_phone, "803123456");
		// Nine digits are refused; the next value has ten.
		expectToast("Enter 10 digit mobile number!", view(login, R.id.signin)::performClick);
		// The email is registered outside the open form, so the next Sign Up meets an existing
		// user.
		register(taken, "other");
		type(login, R.id.login_phone, "8031234567");
		expectToast("User exists! Try login with facebook account!", view(login, R.id.signin)::performClick);
		// The refusal starts no activity.
		assertNull(shadowOf(login).getNextStartedActivity());

		// A "+" in the email and an "&" in the password arrive as typed, at sign-up and at sign-in.
		String email = "new+" + newEmail();
		login = signUpForm(email);
		type(login, R.id.login_password, "se&cret+1");
		type(login, R.id.login_phone, "8031234567");
		type(login, R.id.login_country, "Nigeria");
		type(login, R.id.countrycode, "+234");
		view(login, R.id.signin).performClick();
		homeOnce(login);

		Map<String, String> stored = serverUser(email);
		assertEquals("8031234567", stored.get("mobile"));
		assertEquals("+234", stored.get("country_code"));
		assertEquals("Nigeria", stored.get("country"));
		SharedPreferences my = prefs(LogInActivity.MyPREFERENCES);
		assertEquals(stored.get("id"), my.getString(LogInActivity.UserId, null));
		assertEquals(email, my.getString(LogInActivity.Email, null));
		assertEquals("+234", my.getString(LogInActivity.Code, null));
		assertEquals("8031234567", my.getString(LogInActivity.MobileNo, null));
		assertEquals("Nigeria", my.getString(LogInActivity.Country, null));
		// After a Nigerian sign-up the stored currency amount is 1.00.
		assertEquals("1.00", Constants.courrencyAmount);
		// A new user has no Premium or Agent account.
		assertEquals("0", prefs(LogInActivity.MyPRIMUMPREFERENCES).getString(LogInActivity.UserPrimumType, null));
		assertEquals("block", prefs(LogInActivity.MyAGENTPREFERENCES).getString(LogInActivity.UserAgentType, null));
		// Signing in with the same special characters shows the password was stored as typed.
		assertNotNull(signIn(email, "se&cret+1"));
	}

	/**
	 * A user holding all three wallets signs in after one wrong password. Every preference file is
	 * then checked against the server's values, which are stored with two decimals.
	 */
	@Test
	public void signInFillsAllPrefsFromServer() throws Exception {
		String email = newEmail();
		register(email, "secret1");
		// Credit 1500 with no forced change, Premium 2500 with one, and Agent 3500 with none.
		BackendServer.createCreditAccount(email, "1500", "cpass", false);
		BackendServer.createPremiumAccount(email, "2500", "ppass", true);
		BackendServer.createAgentAccount(email, "3500", "apass", false);

		LogInActivity login = login();
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, "wrong");
		expectToast("Invalid Email or Password!", view(login, R.id.signin)::performClick);

		type(login, R.id.login_password, "secret1");
		view(login, R.id.signin).performClick();
		homeOnce(login);

		SharedPreferences my = prefs(LogInActivity.MyPREFERENCES);
		assertEquals(serverUser(email).get("id"), my.getString(LogInActivity.UserId, null));
		assertEquals("+234", my.getString(LogInActivity.Code, null));
		assertEquals("08031234567", my.getString(LogInActivity.MobileNo, null));
		// With a credit account, the main preferences record the customer type as Credit and copy
		// its limit.
		assertEquals("Credit", my.getString(LogInActivity.CustomerType, null));
		assertEquals("1500.00", my.getString(LogInActivity.CreditLimit, null));
		assertEquals(email, Constants.userEmailId);
		SharedPreferences credit = prefs(LogInActivity.MyCREDITPREFERENCES);
		assertEquals("Credit", credit.getString(LogInActivity.UserCustomerType, null));
		assertEquals("1500.00", credit.getString(LogInActivity.UserCreditLimit, null));
		assertEquals("No", credit.getString(LogInActivity.UserCreditBlock, null));
		SharedPreferences premium = prefs(LogInActivity.MyPRIMUMPREFERENCES);
		assertEquals("1", premium.getString(LogInActivity.UserPrimumType, null));
		assertEquals("2500.00", premium.getString(LogInActivity.UserprimumLimit, null));
		// Yes mirrors the Premium account's change flag; the Credit one, created with false, reads
		// No.
		assertEquals("Yes", premium.getString(LogInActivity.UserPrimumChangePwd, null));
		SharedPreferences agent = prefs(LogInActivity.MyAGENTPREFERENCES);
		// An unblocked Agent account is stored as unblock, unlike the block a new user gets.
		assertEquals("unblock", agent.getString(LogInActivity.UserAgentType, null));
		assertEquals("3500.00", agent.getString(LogInActivity.UserAgentLimit, null));
	}

	/**
	 * A Facebook profile whose email is registered goes straight home. An unknown one must first
	 * give a phone number, which creates a FACEBOOK user with that profile id. A saved session
	 * whose profile cannot be loaded fails with a toast.
	 */
	@Test
	public void facebookLoginKnownGoesHomeAndNewAsksPhone() throws Exception {
		String known = newEmail();
		register(known, "secret1");
		Facebook.setTestProfile("fb-1", "Known User", known);
		LogInActivity login = login();
		view(login, R.id.fb_login).performClick();
		homeOnce(login);
		assertEquals(serverUser(known).get("id"), prefs(LogInActivity.MyPREFERENCES).getString(LogInActivity.UserId, null));

		String fresh = newEmail();
		Facebook.setTestProfile("fb-2", "New User", fresh);
		// Clearing the agent preferences makes homeOnce wait for this login's own preference
		// chain, not the previous one's.
		prefs(LogInActivity.MyAGENTPREFERENCES).edit().clear().commit();
		login = login();
		view(login, R.id.fb_login).performClick();
		// ProgressDialog is itself an AlertDialog, so it is excluded in order to find the phone
		// prompt rather than a progress dialog.
		AlertDialog ask = waitFor("Enter Phonenumber dialog", new Callable<AlertDialog>() {
			public AlertDialog call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
			}
		});
		assertEquals("Enter Phonenumber", shadowOf(ask).getTitle().toString());
		((EditText) shadowOf(ask).getView()).setText("8039876543");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		homeOnce(login);

		Map<String, String> stored = serverUser(fresh);
		assertEquals("FACEBOOK", stored.get("login_type"));
		assertEquals("fb-2", stored.get("f_t_id"));
		assertEquals("8039876543", stored.get("mobile"));
		assertEquals(stored.get("id"), prefs(LogInActivity.MyPREFERENCES).getString(LogInActivity.UserId, null));
		// Clears the test profile so the next login finds none.
		Facebook.setTestProfile(null, null, null);

		// A saved session whose profile request fails: the login fails, no phone dialog.
		prefs("facebook-session").edit().putString("access_token", "expired").commit();
		LogInActivity failed = login();
		expectToast("Login failed!", view(failed, R.id.fb_login)::performClick);
		// The latest dialog is not showing, so no phone prompt appeared.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * An empty field and an unregistered email are refused. A registered email is mailed its
	 * current password, and the screen then returns to LogInActivity.
	 */
	@Test
	public void forgotPasswordMailsKnownEmailOnly() {
		String email = newEmail();
		register(email, "secret1");
		LogInActivity login = login();
		view(login, R.id.btnforgot).performClick();
		ForgotPassword forgot = waitForNext(login, ForgotPassword.class);

		expectToast("Please enter email address!", view(forgot, R.id.btnproceed)::performClick);

		type(forgot, R.id.login_email, newEmail());
		expectToast("Invalid Email Address!", view(forgot, R.id.btnproceed)::performClick);

		type(forgot, R.id.login_email, email);
		expectToast("Your password successfully send to your email!", view(forgot, R.id.btnproceed)::performClick);
		waitForNext(forgot, LogInActivity.class);
		Map<String, String> mail = last(BackendServer.mails());
		assertEquals(email, mail.get("to"));
		assertTrue(mail.get("body").contains("secret1"));
	}

	@Test
	public void remindLaterPasswordToggleAndVendorPage() {
		LogInActivity login = login();
		EditText password = view(login, R.id.login_password);
		view(login, R.id.show_password_check).performClick();
		// Checked shows plain text; unchecked restores the password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
		view(login, R.id.show_password_check).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		view(login, R.id.hitlogo).performClick();
		WebView web = view(login, R.id.webview);
		assertEquals(View.VISIBLE, view(login, R.id.webviewlayout).getVisibility());
		assertEquals(View.GONE, view(login, R.id.login_layout).getVisibility());
		assertEquals("http://www.vendor-site.example", shadowOf(web).getLastLoadedUrl());
		// Back first closes the web view instead of finishing the activity.
		login.onBackPressed();
		assertEquals(View.GONE, view(login, R.id.webviewlayout).getVisibility());
		assertEquals(View.VISIBLE, view(login, R.id.login_layout).getVisibility());
		assertFalse(login.isFinishing());

		view(login, R.id.remindlater).performClick();
		assertNotNull(waitForNext(login, HomeActivity.class));
		// Skipping login stores no user id.
		assertNull(prefs(LogInActivity.MyPREFERENCES).getString(LogInActivity.UserId, null));
	}
}
