/*
 * Shows a settings menu whose four text entries and back icon each start another screen and finish
 * this one. Login state is read from the "MyPrefs" store: if it holds "idKey" the login entry
 * reads "Sign Out", and that label then decides what a click does. Signing out starts
 * LogInActivity and clears both the "MyPrefs" and "MyCreditPrefs" stores, while signing in only
 * starts LogInActivity.
 */
package com.lansano.mbills;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class Setting extends Activity {
	TextView txtLogin,txtTransaction,txtOrder,txtHelp;
	/**
	 * Names of the two private preference files opened below; both are wiped on sign-out.
	 */
	public static final String MyPREFERENCES = "MyPrefs" ;
	public static final String MyCREDITPREFERENCES = "MyCreditPrefs" ;
	SharedPreferences sharedpreferences;
	SharedPreferences creditpreferences;
	ImageView back;
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, because Android rejects window features asked for after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		adView = (AdView) findViewById(R.id.adView);
		AdRequest re=new AdRequest();
		re.setGender(AdRequest.Gender.FEMALE);
		adView.loadAd(re);
		
		txtLogin=(TextView) findViewById(R.id.txtlogin);
		txtOrder=(TextView) findViewById(R.id.txtorder);
		txtTransaction=(TextView) findViewById(R.id.txttransaction);
		txtHelp=(TextView) findViewById(R.id.txthelp);
		back = (ImageView) findViewById(R.id.btnback);
		
		sharedpreferences =getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		creditpreferences =getSharedPreferences(MyCREDITPREFERENCES, Context.MODE_PRIVATE);
		
		// Without "idKey" the label keeps its layout text, and any text other than "Sign Out"
		// takes the sign-in path when clicked.
		if (sharedpreferences.contains("idKey")) {
			txtLogin.setText("Sign Out");
		}

		txtLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The branch follows the displayed label rather than reading the preferences
				// again.
				if(txtLogin.getText().toString().equals("Sign Out")){
					txtLogin.setText("Sign In");
					Intent in=new Intent(Setting.this,LogInActivity.class);
					in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(in);
					finish();

					// commit writes synchronously, so both stores are empty when onClick returns;
					// finish above only schedules the close, so these lines still run.
					sharedpreferences.edit().clear().commit();
					creditpreferences.edit().clear().commit();
				}
				else
				{
					Intent in=new Intent(Setting.this,LogInActivity.class);
					in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(in);
					finish();
				
				}

			}
		});


		// Unlike back and login, this entry and the two below start their screens without
		// CLEAR_TOP.
		txtOrder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in=new Intent(Setting.this,MyOrder.class);
				startActivity(in);
				finish();

			}
		});





		txtHelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent in=new Intent(Setting.this,Help_Terms.class);
				startActivity(in);
				finish();
			}
		});


		txtTransaction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent in=new Intent(Setting.this,TransactionLog.class);
				startActivity(in);
				finish();

			}
		});

		
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// CLEAR_TOP brings an existing HomeActivity forward and closes the activities
				// above it.
				Intent in=new Intent(Setting.this,HomeActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				finish();
			}
		});
	}
}
