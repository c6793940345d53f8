// Stand-in for the ad service's banner view (not the real ad library): a plain, empty view that
// can sit in layouts; loadAd fetches and shows nothing, so the banner takes no height and leaves
// the screen to the app's content.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
	}

	public void loadAd(AdRequest request) {
	}
}
