package com.lansano.mbills;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.BackendServer;

/**
 * The start command (see README): starts the server replacement and LogInActivity under
 * Robolectric, then prints each visible control of the first screen with its id and text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		BackendServer.start();
		LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			String text = text(view);
			if (view instanceof TextView && text.isEmpty()) {
				text = "(empty; hint: " + ((TextView) view).getHint() + ")";
			}
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + " ["
					+ view.getClass().getSimpleName() + "] " + text);
		}
	}

	/** A view's own text, or for a clickable layout the texts it shows. */
	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		String text = "";
		if (view instanceof ViewGroup && view.isClickable()) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				text += text(group.getChildAt(i));
			}
		}
		return text;
	}
}
