package com.lansano.mbills;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user pick a seat class, a quantity and a payment type for the event and day chosen on
 * EventDateSelectionPage, then opens EventConfirmPage.
 */
public class EventPricePage extends Fragment{

	TextView txtEventName,txtEventDate,txtEventAddress;
	Spinner spinnerSeatType,spinnerQuantity;
	RadioGroup rgType;
	Button btnProceed;
	SharedPreferences sharedpreferences;
	/**
	 * Both must be filled before this fragment is shown. selectedMap is the event's record from
	 * EventPage; selectedDate is one entry of EventDateSelectionPage's date list.
	 */
	public static String selectedDate;
	public static HashMap<String, String> selectedMap = new HashMap<String, String>();
	// Index-aligned: one entry per seat class that has seats left.
	ArrayList<String> seatTypes = new ArrayList<String>();
	ArrayList<String> seatPrices = new ArrayList<String>();
	ArrayList<Integer> seatCounts = new ArrayList<Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View event_view = inflater.inflate(R.layout.event_price, null);

		sharedpreferences = getActivity().getSharedPreferences(ExaminationFillDataPage.MyPREFERENCES,
				Context.MODE_PRIVATE);

		txtEventName = (TextView) event_view.findViewById(R.id.txtevent_name);
		txtEventDate = (TextView) event_view.findViewById(R.id.txtevent_date);
		txtEventAddress = (TextView) event_view.findViewById(R.id.txtevent_address);
		spinnerSeatType = (Spinner) event_view.findViewById(R.id.spinner_seat_type);
		spinnerQuantity = (Spinner) event_view.findViewById(R.id.spinner_quantity);
		rgType = (RadioGroup) event_view.findViewById(R.id.radioGroup1);
		btnProceed = (Button) event_view.findViewById(R.id.btnproceed);

		txtEventName.setText(selectedMap.get("Event Name"));
		txtEventDate.setText(selectedDate);
		txtEventAddress.setText(selectedMap.get("Event Address"));

		// The lists are rebuilt with the view, so a return from the back stack doesn't repeat a
		// class.
		seatTypes = new ArrayList<String>();
		seatPrices = new ArrayList<String>();
		seatCounts = new ArrayList<Integer>();
		addSeatType("Regular");
		addSeatType("VIP");
		addSeatType("VVIP");

		ArrayList<String> labels = new ArrayList<String>();
		for(int i=0;i<seatTypes.size();i++){
			labels.add(seatTypes.get(i)+" - Price: "+seatPrices.get(i)+" - Seats: "+seatCounts.get(i));
		}
		ArrayAdapter<String> seatAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, labels);
		seatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSeatType.setAdapter(seatAdapter);

		spinnerSeatType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The quantity runs from 1 to the seats left in the chosen class.
				ArrayList<String> quantities = new ArrayList<String>();
				for(int i=1;i<=seatCounts.get(position);i++){
					quantities.add(String.valueOf(i));
				}
				ArrayAdapter<String> quantityAdapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, quantities);
				quantityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerQuantity.setAdapter(quantityAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		btnProceed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With every class sold out the spinners are empty and there is nothing to buy.
				if(seatTypes.size() == 0)
				{
					new BigerToast(getActivity(), "No seats available!");
				}
				else if(!sharedpreferences.contains("idKey"))
				{
					// Same as ExaminationFillDataPage when signed out.
					new BigerToast(getActivity(), "Please login first!");
					getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.home_container)).commit();
					Intent in = new Intent(getActivity(), LogInActivity.class);
					startActivity(in);
				}
				else
				{
					int position = spinnerSeatType.getSelectedItemPosition();
					int quantity = Integer.parseInt(spinnerQuantity.getSelectedItem().toString());
					// EventConfirmPage reads the total with Integer.parseInt, so it is sent as a
					// whole number.
					long total = Math.round(Double.parseDouble(seatPrices.get(position))*quantity);

					RadioButton radioButton = (RadioButton) event_view.findViewById(rgType.getCheckedRadioButtonId());
					String selectedtext = radioButton.getText().toString();
					String purchasetype;
					if(selectedtext.equals("Classic"))
					{
						purchasetype = "classic";
					}
					else if(selectedtext.equals("Credit"))
					{
						purchasetype = "credit";
					}
					else if(selectedtext.equals("Premium"))
					{
						purchasetype = "Premium";
					}
					else
					{
						purchasetype = "agent";
					}

					Fragment fragment = new EventConfirmPage();
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

					// Keys are spelled as EventConfirmPage reads them, "Event Set Type" and
					// "Event Convenince" included.
					Bundle bundle = new Bundle();
					bundle.putString("cat", "Event");
					bundle.putString("EventId", selectedMap.get("Event Id"));
					bundle.putString("Event Name", selectedMap.get("Event Name"));
					bundle.putString("Event Location", selectedMap.get("Event Address"));
					bundle.putString("Event Date", selectedDate);
					bundle.putString("Event Set Type", seatTypes.get(position));
					bundle.putString("Event Seat Price", seatPrices.get(position));
					bundle.putString("Event Quantity", String.valueOf(quantity));
					bundle.putString("Event Price", String.valueOf(total));
					bundle.putString("Event Convenince", selectedMap.get("Convenience"));
					bundle.putString("Purchase type", purchasetype);

					fragment.setArguments(bundle);
					ft.replace(R.id.home_container, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		});

		return event_view;
	}

	/**
	 * Adds the class named type ("Regular", "VIP" or "VVIP") from the keys "type Price" and
	 * "type Seat". A class with no seats left, or a seat count that isn't a number, is left out.
	 */
	private void addSeatType(String type){
		int seats = 0;
		try{
			seats = Integer.parseInt(selectedMap.get(type+" Seat").trim());
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if(seats > 0){
			seatTypes.add(type);
			seatPrices.add(selectedMap.get(type+" Price"));
			seatCounts.add(seats);
		}
	}
}
