// Stand-in for the Facebook sign-in service (not the real SDK). It signs in only the profile that
// a test's own call set with setTestProfile; with none set, authorize reports an error.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	public static final int FORCE_DIALOG_AUTH = -1;

	private static JSONObject testProfile;

	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String appId) {
	}

	/** A test's own call: the profile the next sign-in returns (null signs nobody in). */
	public static void setTestProfile(String id, String name, String email) throws JSONException {
		testProfile = id == null ? null : new JSONObject().put("id", id).put("name", name).put("email", email);
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		if (testProfile == null) {
			listener.onError(new DialogError("No account signed in to the sign-in service", -1, null));
			return;
		}
		accessToken = "token-" + testProfile.optString("id");
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String request(String graphPath, Bundle parameters) {
		if (!isSessionValid() || testProfile == null) {
			return "{\"error\":{\"message\":\"not signed in\"}}";
		}
		return testProfile.toString();
	}
}
