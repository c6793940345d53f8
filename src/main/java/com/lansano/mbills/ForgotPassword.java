/*
 * Lets a user ask the server to mail a forgotten password, then returns to LogInActivity. The
 * proceed button checks for a network and a non-blank email, then starts FgtPassword. FgtPassword
 * sends the email to forgot_password.php and judges success from the reply text. On the main
 * thread it shows a toast and either opens the login screen or stays for another try. The back
 * button and the system back key both return to LogInActivity with FLAG_ACTIVITY_CLEAR_TOP and
 * finish this activity.
 */
package com.lansano.mbills;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPassword extends FragmentActivity{
	LinearLayout btnBack;
	ImageView btnProceed;
	EditText loginemail;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgot_password);

		adView = (AdView) findViewById(R.id.adView);
		AdRequest re = new AdRequest();
		re.setGender(AdRequest.Gender.FEMALE);
		adView.loadAd(re);
		
		loginemail = (EditText) findViewById(R.id.login_email);
		btnProceed = (ImageView) findViewById(R.id.btnproceed);
		btnBack = (LinearLayout) findViewById(R.id.btnback);
		
		btnProceed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(isConnectingToInternet()){
					// Only the trimmed text is tested for emptiness; the request below sends the
					// text untrimmed.
					if(loginemail.getText().toString().trim().equals("")){
						new BigerToast(ForgotPassword.this, "Please enter email address!");
					}else{
						new FgtPassword().execute();
					}
				}else{
					new BigerToast(ForgotPassword.this, "Internet connection not available!");
				}
				
				
			}
		});

		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent in = new Intent(ForgotPassword.this, LogInActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				
				finish();
			}
		});
	}

	public boolean isConnectingToInternet() {

		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
		}
		return false;
	}
	
	

	@Override
	public void onBackPressed() {
		// super.onBackPressed() already finishes the activity. The intent then brings
		// LogInActivity forward, clearing any activities above an existing instance of it.
		super.onBackPressed();
		
		Intent in = new Intent(this, LogInActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(in);
		
		finish();
	}


	private class FgtPassword extends AsyncTask<String, Void, Void> {

		private ProgressDialog dialog;
		private boolean isSuccessfull = false;
		/**
		 * Stays null unless the reply held a results array with a result string, which
		 * onPostExecute uses to tell a failed fetch from a rejected email.
		 */
		private String result;
		private String id,profileName,emailId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(ForgotPassword.this);
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();

		}

		@Override
		protected Void doInBackground(String... arg0) {

			String email = loginemail.getText().toString();
			try {
				email = URLEncoder.encode(email, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String address = (getString(R.string.BASE_URL)
					+ "forgot_password.php?email=" + email + "&type=EMAIL")
					.replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject json = parser.getJSONFromUrl(address);
				JSONArray jsonArray = json.getJSONArray("results");

				result = jsonArray.getJSONObject(0).getString("result");
				
				// Success depends on this exact phrase appearing in the reply. Any other text,
				// including a differently worded success message, is treated as a rejected email.
				if (result.contains("Your password successfully send to your email")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			dialog.dismiss();

			// The parameter named result shadows the field, which is why the server's text is read
			// below as this.result.
			if (isSuccessfull) {
				new BigerToast(ForgotPassword.this, "Your password successfully send to your email!");
				
				Intent i = new Intent(ForgotPassword.this, LogInActivity.class);
				startActivity(i);
				
				finish();
			} else if (this.result == null) {
				// no server reply could be read
				new BigerToast(ForgotPassword.this, "Internet connection not available!");
			} else {
				new BigerToast(ForgotPassword.this,"Invalid Email Address!");
			}

		}
	}

}
