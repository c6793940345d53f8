package com.lansano.country;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Lists the countries of the platform's ISO list that have a currency, by English name, and tells
 * the listener which one was picked.
 */
public class CountryPicker extends Fragment {

	private CountryPickerListener listener;

	public void setListener(CountryPickerListener listener) {
		this.listener = listener;
	}

	/**
	 * The currency of an ISO 3166 country code, or null when the country has none.
	 */
	public static Currency getCurrencyCode(String isoCode) {
		try {
			return Currency.getInstance(new Locale("en", isoCode));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final TreeMap<String, String> countries = new TreeMap<String, String>();
		for (String code : Locale.getISOCountries()) {
			if (getCurrencyCode(code) != null) {
				countries.put(new Locale("", code).getDisplayCountry(Locale.ENGLISH), code);
			}
		}
		final ArrayList<String> names = new ArrayList<String>(countries.keySet());
		ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					String name = names.get(position);
					listener.onSelectCountry(name, countries.get(name));
				}
			}
		});
		return list;
	}
}
