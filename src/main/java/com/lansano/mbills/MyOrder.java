/*
 * Shows an order screen with a row of seven category tabs above a container holding a
 * Purchase_OrederPage fragment for the chosen category. onCreate builds the tab views from
 * pagerItems, tags each with its list index and gives each a HeaderItemClickListener, then clicks
 * the first tab so the container is filled before any user input. A tab click moves the highlight
 * through the shared prevTxt field, empties the fragment back stack and swaps in a new page whose
 * "cat" argument names the category. The home and back icons open HomeActivity and Setting,
 * finishing this activity.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

public class MyOrder extends FragmentActivity{



	ImageView home;
	FrameLayout home_container;
	LinearLayout home_header;
	/**
	 * The last highlighted tab, so the next click can reset its colour. It is null until the first
	 * click.
	 */
	TextView prevTxt;
	/**
	 * Tab labels; a label's position becomes the tag on its TextView and so picks the switch case
	 * in HeaderItemClickListener, which means reordering this list changes which "cat" each label
	 * opens.
	 */
	ArrayList<String> pagerItems;
	private AdView adView;
	ImageView back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order);
		// Loads a banner into the layout's AdView with a request that carries a gender targeting
		// hint.
		adView = (AdView) findViewById(R.id.adView);
		AdRequest re=new AdRequest();
		re.setGender(AdRequest.Gender.FEMALE);
		adView.loadAd(re);
		home = (ImageView) findViewById(R.id.home);
		home_container = (FrameLayout) findViewById(R.id.home_container);
		home_header = (LinearLayout) findViewById(R.id.home_header);
		back = (ImageView) findViewById(R.id.btnback);
		pagerItems = new ArrayList<String>();


		pagerItems.add("Mobile Top-ups");
		pagerItems.add("Data");
		pagerItems.add("PayTv");
		pagerItems.add("Events Ticket");
		pagerItems.add("Examination Pin");
		pagerItems.add("Electricity Bills");
		pagerItems.add("Hotel");


		// Items are added to home_header in list order, so child index equals list index; the
		// click on child 0 below relies on pagerItems being non-empty.
		for (int i = 0; i < pagerItems.size(); i++) {
			View view =getLayoutInflater().inflate(R.layout.header_text_single_item, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(pagerItems.get(i));
			// Stored as a boxed Integer, which onClick casts back with (Integer) to choose the
			// category.
			text.setTag(i);

			// The listener is set on the whole inflated item, not just the text, but it recolours
			// the TextView passed to it.
			view.setOnClickListener(new HeaderItemClickListener(text));

			home_header.addView(view);
		}

		// imitate click first header item
		home_header.getChildAt(0).performClick();


		home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent in=new Intent(MyOrder.this,HomeActivity.class);
				// CLEAR_TOP closes activities above an existing HomeActivity in the task so it is
				// brought forward instead of stacked again, and finish removes this screen.
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				finish();

			}
		});

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back leads to Setting, not to whichever screen opened this one.
				Intent in=new Intent(MyOrder.this,Setting.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				finish();
			}
		});
	}



	/**
	 * Inner class, so every tab's listener reads and updates the activity's single prevTxt and
	 * only one tab stays highlighted.
	 */
	class HeaderItemClickListener implements OnClickListener {
		TextView txt;
		FragmentManager fm;

		public HeaderItemClickListener(TextView txt) {
			this.txt = txt;
		}

		@Override
		public void onClick(View v) {
			// Null only on the first click, the one made from onCreate; clicking the current tab
			// again resets and then re-highlights the same view.
			if(prevTxt!=null)
			{
				prevTxt.setTextColor(Color.parseColor("#6C6D57"));
			}
			txt.setTextColor(Color.parseColor("#A02422"));
			// Every case repeats the same steps and differs only in the "cat" string: 0 gives
			// "TopUp", 1 "Data", 2 "PayTV", 3 "Event", 4 "Exam", 5 "Electricity", 6 "Hotel". The
			// fragment receives these strings, not the tab labels, so the "PayTv" tab sends
			// "PayTV". A tag with no case leaves the container unchanged but still moves the
			// highlight.
			switch ((Integer) txt.getTag()) {
			case 0:
				fm=getSupportFragmentManager();
				// Requests one pop for each entry on the back stack, so pages pushed inside the
				// previous category are discarded before the switch.
				for(int i=0;i<fm.getBackStackEntryCount();i++)
				  {
				   fm.popBackStack();
				  }
				
				Fragment fragment = new Purchase_OrederPage();
				android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
				Bundle bundle=new Bundle();
				bundle.putString("cat", "TopUp");
				fragment.setArguments(bundle);
				// replace removes whatever fragment is in home_container; the transaction is not
				// added to the back stack, so Back does not return to the previous category.
				ft.replace(R.id.home_container, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft.commit();
				break;

			case 1:
				fm=getSupportFragmentManager();
				for(int i=0;i<fm.getBackStackEntryCount();i++)
				  {
				   fm.popBackStack();
				  }
				Fragment fragment1 = new Purchase_OrederPage();
				android.support.v4.app.FragmentTransaction ft1 = getSupportFragmentManager()
				.beginTransaction();
				Bundle bundledata=new Bundle();
				bundledata.putString("cat", "Data");
				fragment1.setArguments(bundledata);
				ft1.replace(R.id.home_container, fragment1);
				ft1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft1.commit();
				break;

			case 2:
				fm=getSupportFragmentManager();
			for(int i=0;i<fm.getBackStackEntryCount();i++)
			  {
			   fm.popBackStack();
			  }
			Fragment fragment2 = new Purchase_OrederPage();
			android.support.v4.app.FragmentTransaction ft2 = getSupportFragmentManager()
			.beginTransaction();
			Bundle bundlepaytv=new Bundle();
			bundlepaytv.putString("cat", "PayTV");
			fragment2.setArguments(bundlepaytv);
			ft2.replace(R.id.home_container, fragment2);
			ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft2.commit();
				break;

			case 3:
				fm=getSupportFragmentManager();
			for(int i=0;i<fm.getBackStackEntryCount();i++)
			  {
			   fm.popBackStack();
			  }
			Fragment fragment3 = new Purchase_OrederPage();
			android.support.v4.app.FragmentTransaction ft3 = getSupportFragmentManager()
			.beginTransaction();
			Bundle bundleevent= new Bundle();
			bundleevent.putString("cat", "Event");
			fragment3.setArguments(bundleevent);
			ft3.replace(R.id.home_container, fragment3);
			ft3.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft3.commit();
			break;

			case 4:
				fm=getSupportFragmentManager();
			for(int i=0;i<fm.getBackStackEntryCount();i++)
			  {
			   fm.popBackStack();
			  }
			Fragment fragment4 = new Purchase_OrederPage();
			android.support.v4.app.FragmentTransaction ft4 = getSupportFragmentManager()
			.beginTransaction();
			Bundle bundlexam=new Bundle();
			bundlexam.putString("cat", "Exam");
			fragment4.setArguments(bundlexam);
			ft4.replace(R.id.home_container, fragment4);
			ft4.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft4.commit();
			break;

			case 5:
				fm=getSupportFragmentManager();
			for(int i=0;i<fm.getBackStackEntryCount();i++)
			  {
			   fm.popBackStack();
			  }
			Fragment fragment5 = new Purchase_OrederPage();
			android.support.v4.app.FragmentTransaction ft5 = getSupportFragmentManager()
			.beginTransaction();
			Bundle bundlelectricity=new Bundle();
			bundlelectricity.putString("cat", "Electricity");
			fragment5.setArguments(bundlelectricity);
			ft5.replace(R.id.home_container, fragment5);
			ft5.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft5.commit();
			break;

			case 6:
				fm=getSupportFragmentManager();
			for(int i=0;i<fm.getBackStackEntryCount();i++)
			  {
			   fm.popBackStack();
			  }
			Fragment fragment6 = new Purchase_OrederPage();
			android.support.v4.app.FragmentTransaction ft6 = getSupportFragmentManager()
			.beginTransaction();
			Bundle bundlhotel=new Bundle();
			bundlhotel.putString("cat", "Hotel");
			fragment6.setArguments(bundlhotel);
			ft6.replace(R.id.home_container, fragment6);
			ft6.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			ft6.commit();
			break;
				
			}

			// Saved after the switch so the next click can reset this tab's colour.
			prevTxt = txt;

		}

	}
}
