/*
 * Builds the home screen's tab row and swaps product pages in home_container. onCreate inflates
 * one header item per pagerItems entry, tags it with its index and clicks the first, so a page
 * shows from the start. HeaderItemClickListener turns a tag into a new page fragment, empties the
 * back stack and replaces the container, keeping prevTxt so only the current tab is highlighted.
 * Every touch on the activity is first handed to each registered MyOnTouchListener and then
 * dispatched as usual.
 */
package com.lansano.mbills;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

/**
 * The home screen: a row of product tabs, each showing its page in home_container, and a button
 * to the settings menu. Pages may register to receive the activity's touch events.
 */
public class HomeActivity extends FragmentActivity {

	FrameLayout home_container;
	LinearLayout home_header;
	ImageView btnsetting;
	TextView prevTxt;
	ArrayList<String> pagerItems;
	private AdView adView;
	/**
	 * Listeners are only ever added, so a page stays registered for the activity's lifetime, and
	 * one added twice is called twice per event.
	 */
	private ArrayList<MyOnTouchListener> onTouchListeners = new ArrayList<MyOnTouchListener>();

	public interface MyOnTouchListener {
		public void onTouch(MotionEvent ev);
	}

	public void registerMyOnTouchListener(MyOnTouchListener listener) {
		onTouchListeners.add(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Listeners see each event before any view does, even one a view later consumes; onTouch
		// returns nothing, so they cannot stop the normal dispatch below.
		for (MyOnTouchListener listener : onTouchListeners) {
			listener.onTouch(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_activity);
		adView = (AdView) findViewById(R.id.adView);
		AdRequest re = new AdRequest();
		re.setGender(AdRequest.Gender.FEMALE);
		adView.loadAd(re);
		home_container = (FrameLayout) findViewById(R.id.home_container);
		home_header = (LinearLayout) findViewById(R.id.home_header);
		btnsetting = (ImageView) findViewById(R.id.btnsetting);
		pagerItems = new ArrayList<String>();

		// The order matters: an item's index becomes its tag, which the click listener maps to
		// a page.
		pagerItems.add("Mobile Top-ups");
		pagerItems.add("Data");
		pagerItems.add("PayTv");
		pagerItems.add("Events Ticket");
		pagerItems.add("Examination Pin");
		pagerItems.add("Electricity Bills");

		for (int i = 0; i < pagerItems.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.header_text_single_item, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(pagerItems.get(i));
			text.setTag(i);
			view.setOnClickListener(new HeaderItemClickListener(text));
			home_header.addView(view);
		}

		// imitate click first header item
		home_header.getChildAt(0).performClick();

		btnsetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, Setting.class));
			}
		});
	}

	/**
	 * Highlights the clicked tab, dims the previous one and swaps in that tab's page.
	 */
	class HeaderItemClickListener implements OnClickListener {
		TextView txt;

		public HeaderItemClickListener(TextView txt) {
			this.txt = txt;
		}

		@Override
		public void onClick(View v) {
			if (prevTxt != null) {
				prevTxt.setTextColor(Color.parseColor("#6C6D57"));
			}
			txt.setTextColor(Color.parseColor("#A02422"));
			Fragment fragment;
			// The tag is the Integer set in onCreate: tag 3 gives Event_CategoryPage, and tag 5,
			// like any index beyond 4, falls to ElectricityPage.
			switch ((Integer) txt.getTag()) {
			case 0:
				fragment = new MobilePage();
				break;
			case 1:
				fragment = new DataPage();
				break;
			case 2:
				fragment = new DTHPage();
				break;
			case 3:
				fragment = new Event_CategoryPage();
				break;
			case 4:
				fragment = new ExaminationPage();
				break;
			default:
				fragment = new ElectricityPage();
				break;
			}
			FragmentManager fm = getSupportFragmentManager();
			// The count is read again before each pop, and each pop is queued rather than run, so
			// one pop is queued per entry. A flow such as EventPricePage to EventConfirmPage
			// cannot then be reached with Back from another tab.
			for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
				fm.popBackStack();
			}
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.home_container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			// This replace is not added to the back stack, so Back from a tab's first page leaves
			// the activity.
			ft.commit();
			// Set only after recolouring, so the first click finds prevTxt null and the next click
			// dims this tab.
			prevTxt = txt;
		}
	}
}
