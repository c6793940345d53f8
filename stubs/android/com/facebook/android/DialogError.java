// Stand-in for the Facebook sign-in service's dialog error (not the real SDK).
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
