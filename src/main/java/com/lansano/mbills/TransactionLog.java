/*
 * Activity that shows a transaction log filtered by a header of three tappable labels: All,
 * Successful and Unsuccessful. Each label is inflated from a layout, tagged with its index and
 * given its own HeaderItemClickListener. A click recolors the labels and replaces the content of
 * home_container with a new AllTransaction fragment whose "cat" argument is the label text. The
 * field prevTxt, shared by all listeners, holds the last selected label so its color can be reset.
 * The home and back icons open other activities and finish this one.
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

public class TransactionLog extends FragmentActivity {

	ImageView home,back;
	FrameLayout home_container;
	
	LinearLayout home_header;
	ArrayList<String> pagerItems;
	/**
	 * Last highlighted header label, shared by every HeaderItemClickListener; null until the first
	 * click.
	 */
	TextView prevTxt;
	
	private AdView adView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or requesting the window feature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_log);
		
		adView = (AdView) findViewById (R.id.adView);
		AdRequest re = new AdRequest ();
		re.setGender(AdRequest.Gender.FEMALE);
		adView.loadAd (re);
		
		
		home=(ImageView)findViewById(R.id.home);
		home_container=(FrameLayout)findViewById(R.id.home_container);
		home_header=(LinearLayout)findViewById(R.id.home_header);
		back=(ImageView)findViewById(R.id.btnback);
		
		pagerItems = new ArrayList<String>();
		pagerItems.add("All");
		pagerItems.add("Successful");
		pagerItems.add("Unsuccessful");
		
		
		for(int i=0; i < pagerItems.size(); i++){
            View view = getLayoutInflater().inflate(
                            R.layout.header_text_single_item, null);
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(pagerItems.get(i));
            // The index tag is what HeaderItemClickListener switches on, so tag 0, 1 and 2 map to
            // the All, Successful and Unsuccessful cases in that order.
            text.setTag(i);
            view.setOnClickListener(new HeaderItemClickListener(text));
            home_header.addView(view);
            
            
    }

		
		// Simulates a tap on the first label so "All" is highlighted and its fragment is loaded at
		// launch. This needs the loop above to have added at least one child.
		home_header.getChildAt(0).performClick();
		
		
		
		home.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in =new Intent(TransactionLog.this, HomeActivity.class);
				// CLEAR_TOP reuses an existing HomeActivity in the task and drops the activities
				// above it. finish() then removes this screen as well.
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				finish();
				
			}
		});
		
		
		
back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in =new Intent(TransactionLog.this, Setting.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				finish();
				
			}
		});
		

	}
	
	/**
	 * Listener for a single header label. It holds that label's TextView, not the clicked row
	 * view, so it can read the label's tag and change the label's color.
	 */
	class HeaderItemClickListener implements OnClickListener {

		TextView txt;
		FragmentManager fm;
		
		public HeaderItemClickListener(TextView txt)
		{
		    this.txt=txt;
		}

		@Override
		public void onClick(View v) {
		    
			// prevTxt is null before the first selection.
			if(prevTxt!=null)
				prevTxt.setTextColor(Color.parseColor("#6C6D57"));
			
			txt.setTextColor(Color.parseColor("#A02422"));
			
			// Unboxes the Integer tag set in onCreate; any tag outside 0 to 2 matches no case and
			// loads no fragment.
			switch((Integer) txt.getTag())
			{
			
			case 0:
				
				fm = getSupportFragmentManager();
			    // Requests one pop for each back-stack entry counted, so the new fragment is not
			    // placed over previously stacked ones.
			    for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
			        fm.popBackStack();
			    }
				Fragment fragment = new AllTransaction();
				FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
				Bundle bundle=new Bundle();
				bundle.putString("cat", "All");
				
				
				
				fragment.setArguments(bundle);
				ft.replace(R.id.home_container, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft.commit();
				break;
				
				
			case 1:
				
				fm = getSupportFragmentManager();
			    for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
			        fm.popBackStack();
			    }
				 fragment = new AllTransaction();
				 ft=getSupportFragmentManager().beginTransaction();
				 bundle=new Bundle();
				bundle.putString("cat", "Successful");
				
				
				
				fragment.setArguments(bundle);
				ft.replace(R.id.home_container, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft.commit();
				break;
				
				
			case 2:
				
				fm = getSupportFragmentManager();
			    for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
			        fm.popBackStack();
			    }
				 fragment = new AllTransaction();
				 ft=getSupportFragmentManager().beginTransaction();
				 bundle=new Bundle();
				bundle.putString("cat", "Unsuccessful");
				
				
				
				fragment.setArguments(bundle);
				ft.replace(R.id.home_container, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft.commit();
				break;
			
		
}
			
			// Stored after the switch so the next click can reset this label to the unselected
			// color.
			prevTxt = txt;
		
}
		}
	



}
