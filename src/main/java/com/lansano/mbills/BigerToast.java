/*
 * Shows a long, centred toast built from the custom_toast layout with 16-point text.
 */
package com.lansano.mbills;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class BigerToast {
	Toast toast;

	public BigerToast(Activity activity, String message) {
		LayoutInflater li = activity.getLayoutInflater();
		View view = li.inflate(R.layout.custom_toast, null);
		TextView text = (TextView) view.findViewById(R.id.txt);
		text.setText(message);
		text.setTextSize(16);

		toast = new Toast(activity.getApplicationContext());

		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);

		toast.show();

		// keep re-showing the toast so it stays visible for 8 seconds
		new CountDownTimer(8000, 1000) {

			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			public void onFinish() {
				toast.cancel();
			}
		}.start();
	}
}
