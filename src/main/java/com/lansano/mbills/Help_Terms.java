/*
 * Hosts the help screen: a row of header tabs built from pagerItems, each showing its page in
 * home_container. At start the first tab is clicked in code, so TermsPage appears at once. Later
 * clicks recolor the tabs and swap the page. The home and back buttons leave for HomeActivity or
 * Setting with FLAG_ACTIVITY_CLEAR_TOP and finish this activity.
 */
package com.lansano.mbills;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

public class Help_Terms extends FragmentActivity{

	
	/**
	 * The tab highlighted last in this instance.
	 */
	TextView prevTxt;
	ImageView home, back;
	FrameLayout home_container;
	LinearLayout home_header;
	ArrayList<String> pagerItems;
	
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, which would otherwise
		// throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_terms);
		
		adView = (AdView) findViewById(R.id.adView);
		AdRequest re = new AdRequest();
		re.setGender(AdRequest.Gender.FEMALE);
		adView.loadAd(re);
		
		home = (ImageView) findViewById(R.id.home);
		home_container = (FrameLayout) findViewById(R.id.home_container);
		home_header = (LinearLayout) findViewById(R.id.home_header);

		back = (ImageView) findViewById(R.id.btnback);

		pagerItems = new ArrayList<String>();
		
		pagerItems.add("Terms of use");
		

		for (int i = 0; i < pagerItems.size(); i++) {

			View view = getLayoutInflater().inflate(
					R.layout.header_text_single_item, null);
			TextView txt = (TextView) view.findViewById(R.id.text);
			txt.setText(pagerItems.get(i));
			// The tab's index is its tag and HeaderItemClickListener switches on it, so the order
			// of pagerItems fixes which page each tab opens.
			txt.setTag(i);

			view.setOnClickListener(new HeaderItemClickListener(txt));

			home_header.addView(view);

		}
		// Relies on at least one tab having been added; with an empty pagerItems, getChildAt(0)
		// returns null.
		home_header.getChildAt(0).performClick();
		
		home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent in = new Intent(Help_Terms.this, HomeActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				  
				finish();
			}
		});

		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent in = new Intent(Help_Terms.this, Setting.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				
				finish();
			}
		});
		
	}

	class HeaderItemClickListener implements View.OnClickListener {

		TextView txt;
		FragmentManager fm;

		public HeaderItemClickListener(TextView view) {
			super();
			this.txt = view;
		}

		@Override
		public void onClick(View v) {

			// Only the previous tab is reset to grey, so exactly one tab stays red.
			if (prevTxt != null) {
				prevTxt.setTextColor(Color.parseColor("#6C6D57"));
			}
			
			txt.setTextColor(Color.parseColor("#A02422"));
			
			switch (((Integer) txt.getTag())) {
			case 0:

				fm = getSupportFragmentManager();
				// popBackStack is asynchronous, so the count does not drop while looping, and one
				// pop is queued per entry.
				for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {

					fm.popBackStack();
				}
				Fragment fragment = new TermsPage();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();

				ft.replace(R.id.home_container, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				// Not added to the back stack, so switching tabs does not pile up pages for Back
				// to walk through.
				ft.commit();
				break;

			
			default:
				break;
			}

			prevTxt = txt;

		}
	}
	
}
