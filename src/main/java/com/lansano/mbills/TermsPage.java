/*
 * Shows the terms_of_use string as padded text inside a ScrollView, so long terms scroll; the
 * ScrollView holds this single TextView, and its padding is given in pixels.
 */
package com.lansano.mbills;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The "Terms of use" tab of Help_Terms: the terms as plain text.
 */
public class TermsPage extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		TextView terms = new TextView(getActivity());
		terms.setPadding(20, 20, 20, 20);
		terms.setText(R.string.terms_of_use);
		scroll.addView(terms);
		return scroll;
	}
}
