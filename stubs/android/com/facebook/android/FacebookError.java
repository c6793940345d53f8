// Stand-in for the Facebook sign-in service's error (not the real SDK).
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
