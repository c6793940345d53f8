/*
 * Shows the logged-in user's purchase history for one of seven categories in a single ListView.
 * onCreateView turns the "cat" argument into a category number, checks that "idKey" is stored in
 * the preferences, and starts the matching AsyncTask. That task reads the "results" array from a
 * category endpoint under BASE_URL and rebuilds the shared data list of string maps, last array
 * element first. Back on the UI thread, the task either installs the matching adapter, which reads
 * rows from data by position, or shows a message and pops the back stack. The DTH, data and top-up
 * tasks set isDTH, which tells the shared top-up adapter whether to show a smart card or a mobile
 * number.
 */
package com.lansano.mbills;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fragment serves every purchase category; only the task started in onCreateView and the
 * adapter that task installs differ between categories.
 */
public class Purchase_OrederPage extends Fragment {
	ListView purchaselist;
	SharedPreferences sharedpreferences;
	/**
	 * Stays 1, the mobile top-up category, when "cat" is absent or matches none of the names
	 * checked in onCreateView.
	 */
	int category = 1;
	public static final String MyPREFERENCES= "MyPrefs";
	/**
	 * Scratch reference for the row being built; each loop pass assigns a fresh map before filling
	 * it, so rows already added to data never share a map.
	 */
	LinkedHashMap<String, String> singleMap = new LinkedHashMap<String, String>();
	/**
	 * Shared between the background tasks and the adapters: each doInBackground replaces this list
	 * and then fills it, and the adapters read the field on every call, so they always see the
	 * most recent list.
	 */
	ArrayList<LinkedHashMap<String, String>> data = new ArrayList<LinkedHashMap<String, String>>();
	/**
	 * Read by TopUpListAdapter.getView to choose between the smart card row and the mobile number
	 * row; PurchaseDTH sets it to true and PurchaseData and PurchaseTopup set it to false.
	 */
	public boolean isDTH = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent because the fragment returns the view itself and the container
		// attaches it.
		View purchase_view = inflater
				.inflate(R.layout.purchase_order, null);
		purchaselist = (ListView)purchase_view.findViewById(R.id.purchase_list);
		// The private "MyPrefs" file holds the login; the presence of "idKey" decides below
		// whether any history is loaded, and its value becomes the userid in every request URL.
		sharedpreferences=getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		// getArguments() is dereferenced directly, so the fragment must be created with an
		// arguments Bundle. Each comparison puts the constant first, so a missing "cat" simply
		// skips the mapping. For example, "PayTV" gives 7 and later starts PurchaseDTH, and "Exam"
		// gives 3.
		if(getArguments().getString("cat") !=null)
		{
			if("Event".equals(getArguments().getString("cat")))
			{
				category = 2;
			}
			else if("Exam".equals(getArguments().getString("cat")))
			{
				category = 3;
			}
			else if("Electricity".equals(getArguments().getString("cat")))
			{
				category = 4;
			}
			else if("Hotel".equals(getArguments().getString("cat")))
			{
				category = 5;
			}
			else if("Data".equals(getArguments().getString("cat")))
			{
				category = 6;
			}
			else if("PayTV".equals(getArguments().getString("cat")))
			{
				category = 7;
			}
			else{
				category = 1;
			}
		}
		// Without a stored id the page cannot build a request, so the user is told to log in
		// instead of seeing a list.
		if (!sharedpreferences.contains("idKey")) {
			Toast.makeText(getActivity(), "Please login first", Toast.LENGTH_SHORT)
			.show();
			// Removes whatever fragment currently sits in home_container, then opens
			// LogInActivity; the inflated view is still returned below, with an empty list.
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.home_container)).commit();
			Intent in=new Intent(getActivity(), LogInActivity.class);
			startActivity(in);
		}
		else {
			// Each case checks connectivity before starting its task. When offline, no task runs,
			// no progress dialog appears, and the list stays empty after the toast.
			switch (category) {
			case 1:
				if (isConnectingToInternet()) {

					new PurchaseTopup().execute();
				} else
					new BigerToast(getActivity(), "Internet connection not available!");
				break;
			case 2:
				if (isConnectingToInternet()) {

					new PurchaseEvent().execute();
				} else
					new BigerToast(getActivity(), "Internet connection not available!");
				break;
			case 3:
				if (isConnectingToInternet()) {

					new PurchaseExam().execute();
				} else
					new BigerToast(getActivity(), "Internet connection not available!");
				break;
			case 4:
				if (isConnectingToInternet()) {

					new PurchaseElectricity().execute();
				} else
					new BigerToast(getActivity(), "Internet connection not available!");
				break;
			case 5:
				if (isConnectingToInternet()) {

					new PurchaseHotel().execute();
				} else
					new BigerToast(getActivity(), "Internet connection not available!");
				break;
			case 6:
				if (isConnectingToInternet()) {

					new PurchaseData().execute();
				} else
					new BigerToast(getActivity(), "Internet connection not available!");
				break;
			case 7:
				if (isConnectingToInternet()) {

					new PurchaseDTH().execute();
				} else
					new BigerToast(getActivity(), "Internet connection not available!");
				break;
			}
		}
		

		return purchase_view;
	}
	
	/**
	 * Loads pay-TV (DTH) purchases, category 7, and shows them through TopUpListAdapter in smart
	 * card mode.
	 */
	private class PurchaseDTH extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {
			// Set before the fetch, so the flag is already true when onPostExecute creates
			// TopUpListAdapter and its getView reads it.
			isDTH = true;
			JSONParser jsonParser = new JSONParser();
			// The user id is appended to the endpoint, and then every space in the whole URL is
			// replaced with %20. For example, id "12" gives BASE_URL +
			// "purchase_user_dth.php?userid=12".
			JSONObject jObj = jsonParser.getJSONFromUrl((getString(
					R.string.BASE_URL)
					+ "purchase_user_dth.php?userid="
					+ sharedpreferences.getString("idKey", "").toString()).replaceAll(" ", "%20"));
			JSONArray jArray = null;
			try {
				// A response without a "results" array throws here. The exception is only printed,
				// jArray stays null, and the task takes the failure path.
				jArray = jObj.getJSONArray("results");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The list is replaced before parsing, so even on failure data no longer holds the
			// previous category's rows.
			data = new ArrayList<LinkedHashMap<String, String>>();
			if (jArray != null) {
				try {
					if (jArray.length() != 0) {
						// Walks the array backwards, so the server's last element becomes row 0.
						// For a length of 3, indices 2, 1 and 0 are read in that order.
						for (int i = jArray.length() - 1; i >= 0; i--) {

							
							singleMap = new LinkedHashMap<String, String>();
							// Server fields are copied under the key names that TopUpListAdapter
							// reads, so "Provider Name" is stored as "Mobile Operator" and
							// "Amount" as "Price".
							singleMap.put(
									"Mobile Operator",
									jArray.getJSONObject(i).getString(
											"Provider Name"));
							singleMap.put("Purchase Type", jArray
									.getJSONObject(i).getString("Purchase Type"));
							singleMap.put(
									"Smart Card",
									jArray.getJSONObject(i).getString("Smart Card"));
							singleMap.put(
									"Price",
									jArray.getJSONObject(i).getString("Amount"));
							// "Addedon" is stored as "Date", the key the adapter formats.
							// TopUpListAdapter shows "N/A" and "" unchanged.
							singleMap.put("Date", jArray
									.getJSONObject(i).getString("Addedon"));
                            data.add(singleMap);
							
						}
						// Reached only after every element parsed. If any getString throws part
						// way, the catch below leaves the flag false even though data holds the
						// rows parsed so far.
						isSuccessfull = true;
						
					} else {
						// An empty array counts as failure, so a user with no purchases gets the
						// message and leaves the page.
						isSuccessfull = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				isSuccessfull = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// onPostExecute runs on the UI thread, also after the user has left the page, which
			// then has nothing left to update. Else the dialog is dismissed first, on both outcomes.
			if(!isAdded()) return;
			dialog.dismiss();
			// On success the new adapter reads data when the list draws; its count is data.size()
			// at that moment.
			if(isSuccessfull==true)
			{
			purchaselist.setAdapter(new TopUpListAdapter(getActivity()));
			
			}
			else
			{
				new BigerToast(getActivity(), "You have not purchased any DTH topups.");
				// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack
				// entry, not just this page.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is built on the UI thread before doInBackground starts, so onPostExecute
			// always has a dialog to dismiss.
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			// Cancelling hides only the dialog. The task still finishes, and onPostExecute still
			// sets the adapter or pops the back stack while the page is shown.
			dialog.setCancelable(true);
			dialog.show();

		}

	}
	/**
	 * Returns true as soon as any network reported by getAllNetworkInfo is in the CONNECTED state.
	 * It returns false when the service or the array is null, or when no network is connected. It
	 * says nothing about whether BASE_URL can be reached.
	 */
	public boolean isConnectingToInternet() {

		ConnectivityManager connectivity = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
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

	/**
	 * Builds and shows an alert with the given message and one OK button whose listener does
	 * nothing, so tapping it only closes the dialog.
	 */
	private void showAlert(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);

		builder.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Shared by the top-up, data and DTH tasks. Those tasks store their rows under the same keys,
	 * "Mobile Operator", "Purchase Type", "Price", "Date", and either "Mobile No" or "Smart Card",
	 * so one row layout fits all three.
	 */
	public class TopUpListAdapter extends BaseAdapter {

		/**
		 * Overwritten on every getView call; the Holder that belongs to each row lives in that
		 * row's tag, not in this field.
		 */
		Holder holder = null;
		Context context;
		ImageLoader loader;

		public TopUpListAdapter(Context ctx) {
			this.context = ctx;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A null convertView means the ListView has no row to recycle, so a row is inflated
			// and its views are looked up once and cached in a new Holder.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(R.layout.purchase_topup_list_item, parent,
						false);
				holder = new Holder();
				loader = new ImageLoader(getActivity());
				holder.mobile_operator = (TextView) row.findViewById(R.id.mobile_operator);
				holder.purchase_type = (TextView) row.findViewById(R.id.purchase_type);
				holder.price = (TextView) row.findViewById(R.id.topup_price);
				holder.mobile_no = (TextView) row.findViewById(R.id.mobile_no);
				holder.date = (TextView) row.findViewById(R.id.topup_date);
				holder.smartcard = (TextView) row.findViewById(R.id.smartcard_no);
				holder.smartlayout = (LinearLayout)row.findViewById(R.id.layoutsmartcard);
				holder.mobilelayout = (LinearLayout)row.findViewById(R.id.layoutmobil);
				// Storing the Holder in the tag lets a recycled row skip the findViewById lookups
				// in the else branch.
				row.setTag(holder);
			}
			else {
				holder = (Holder) row.getTag();
			}
			{
				holder.mobile_operator.setText(data.get(position).get("Mobile Operator"));
				holder.purchase_type.setText(data.get(position).get("Purchase Type"));
				holder.price.setText(data.get(position).get("Price"));
				// Both layouts have their visibility set on every call, because a recycled row may
				// still show the other mode.
				if(isDTH){
					holder.mobilelayout.setVisibility(View.GONE);
					holder.smartlayout.setVisibility(View.VISIBLE);
					holder.smartcard.setText(data.get(position).get("Smart Card"));
				}
				else
				{
					holder.smartlayout.setVisibility(View.GONE);
					holder.mobilelayout.setVisibility(View.VISIBLE);
					holder.mobile_no.setText(data.get(position).get("Mobile No"));
				}
				
				
				
				// "N/A" and the empty string are shown unchanged; any other value is treated as
				// year-month-day with an optional time after a space.
				if(data.get(position).get("Date").equals("N/A"))
				{
					holder.date.setText(data.get(position).get("Date"));
				} else if(data.get(position).get("Date").equals(""))
				{
					holder.date.setText(data.get(position).get("Date"));
				}
				else
				{
					// Rearranges the date parts and drops the time. For example, "YYYY-MM-DD
					// hh:mm:ss" splits into "YYYY", "MM" and "DD hh:mm:ss", the day part is cut at
					// the space, and the row shows "DD-MM-YYYY".
					String[] datespilt = data.get(position).get("Date").split("-");
					String year=datespilt[0];
					String month=datespilt[1];
					String day=datespilt[2];
					String[] finalday_2=day.split(" ");
					String finalday=finalday_2[0];
					String finaldate=finalday+"-"+month+"-"+year;
					holder.date.setText(finaldate);
				}

			}

			return row;
		}

		@Override
		public int getCount() {
			// The row count follows whatever list data currently holds, because the field is read
			// on each call.
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are taken straight from data by position inside getView, so no item object is
			// returned here.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Caches the row's text views and its two alternative layouts, the smart card one and the
		 * mobile one.
		 */
		class Holder {
			TextView mobile_operator,purchase_type,price,mobile_no,date,smartcard;
			LinearLayout smartlayout,mobilelayout;
			
		}

	}
	
	/**
	 * Shows the rows loaded by PurchaseExam, using the keys "University Name", "Exam Name",
	 * "Serial Code", "Price" and "Date".
	 */
	public class ExamListAdapter extends BaseAdapter {

		Holder holder = null;
		Context context;
		ImageLoader loader;

		public ExamListAdapter(Context ctx) {
			this.context = ctx;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(R.layout.purchase_exam_list_item,
						parent, false);
				holder = new Holder();
				loader = new ImageLoader(getActivity());
				holder.univercity_name = (TextView) row
						.findViewById(R.id.univercity_name);
				holder.exam_name = (TextView) row.findViewById(R.id.exam_name);
				holder.serial_code = (TextView) row.findViewById(R.id.exam_serialcode);
				holder.price = (TextView) row.findViewById(R.id.exam_price);
				holder.date = (TextView) row.findViewById(R.id.exam_date);
				row.setTag(holder);
			}
			else {
				holder = (Holder) row.getTag();
			}
			{
				holder.univercity_name.setText(data.get(position).get("University Name"));
				holder.exam_name.setText(data.get(position).get("Exam Name"));
				holder.serial_code.setText(data.get(position).get("Serial Code"));
				holder.price.setText(data.get(position).get("Price"));
				
				
				
				// Only "N/A" is passed through unchanged here. Any other value goes to the split
				// below, which expects at least two '-' separators.
				if(data.get(position).get("Date").equals("N/A"))
				{
					holder.date.setText(data.get(position).get("Date"));
				}
				else
				{
					// Same rearrangement as the top-up adapter: "YYYY-MM-DD hh:mm" is shown as
					// "DD-MM-YYYY".
					String[] datespilt = data.get(position).get("Date").split("-");
					String year=datespilt[0];
					String month=datespilt[1];
					String day=datespilt[2];
					String[] finalday_2=day.split(" ");
					String finalday=finalday_2[0];
					String finaldate=finalday+"-"+month+"-"+year;
					holder.date.setText(finaldate);
				}

			}

			return row;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		class Holder {
			TextView univercity_name,exam_name,serial_code,price,date;
			
		}

	}
	
	/**
	 * Shows the rows loaded by PurchaseElectricity, using the keys "Company Name", "Meter No",
	 * "Serial Code", "Price" and "Date".
	 */
	public class ElectricityListAdapter extends BaseAdapter {
		
		Holder holder = null;
		Context context;
		ImageLoader loader;

		public ElectricityListAdapter(Context ctx) {
			this.context = ctx;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(R.layout.purchase_electric_list_item,
						parent, false);
				holder = new Holder();
				loader = new ImageLoader(getActivity());
				holder.company_name = (TextView) row
						.findViewById(R.id.comapany_name);
				holder.meterno = (TextView) row.findViewById(R.id.meter_no);
				holder.serial_code = (TextView) row.findViewById(R.id.serial_code);
				holder.price = (TextView) row.findViewById(R.id.electic_price);
				holder.date = (TextView) row.findViewById(R.id.electric_date);
				row.setTag(holder);
			}
			else {
				holder = (Holder) row.getTag();
			}
			{
				holder.company_name.setText(data.get(position).get("Company Name"));
				holder.meterno.setText(data.get(position).get("Meter No"));
				holder.serial_code.setText(data.get(position).get("Serial Code"));
				holder.price.setText(data.get(position).get("Price"));
				
				
				
				// "N/A" is shown as is; other values are reordered to day-month-year with the time
				// removed.
				if(data.get(position).get("Date").equals("N/A"))
				{
					holder.date.setText(data.get(position).get("Date"));
				}
				else
				{
					String[] datespilt = data.get(position).get("Date").split("-");
					String year=datespilt[0];
					String month=datespilt[1];
					String day=datespilt[2];
					String[] finalday_2=day.split(" ");
					String finalday=finalday_2[0];
					String finaldate=finalday+"-"+month+"-"+year;
					holder.date.setText(finaldate);
				}

			}

			return row;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		class Holder {
			TextView company_name,meterno,serial_code,price,date;
			
		}

	}
	
	/**
	 * Shows the rows loaded by PurchaseEvent; "Event Date" is displayed as received, and only the
	 * purchase "Date" is reformatted.
	 */
	public class EventListAdapter extends BaseAdapter {
		
		Holder holder = null;
		Context context;
		ImageLoader loader;

		public EventListAdapter(Context ctx) {
			this.context = ctx;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(R.layout.purchase_event_listitem,
						parent, false);
				holder = new Holder();
				loader = new ImageLoader(getActivity());
				holder.event_name = (TextView) row
						.findViewById(R.id.event_name);
				holder.event_date = (TextView) row.findViewById(R.id.event_date);
				holder.seat_type = (TextView) row.findViewById(R.id.seat_type);
				holder.seat_price = (TextView) row.findViewById(R.id.seat_price);
				holder.quantity = (TextView)row.findViewById(R.id.quantity);
				holder.date = (TextView) row.findViewById(R.id.date);
				row.setTag(holder);
			}
			else {
				holder = (Holder) row.getTag();
			}
			{
				holder.event_name.setText(data.get(position).get("Event Name"));
				holder.event_date.setText(data.get(position).get("Event Date"));
				holder.seat_type.setText(data.get(position).get("Seat Type"));
				holder.seat_price.setText(data.get(position).get("Seat Price"));
				holder.quantity.setText(data.get(position).get("Quantity"));
				
				
				
				// "N/A" is shown as is; other values are reordered to day-month-year with the time
				// removed.
				if(data.get(position).get("Date").equals("N/A"))
				{
					holder.date.setText(data.get(position).get("Date"));
				}
				else
				{
					String[] datespilt = data.get(position).get("Date").split("-");
					String year=datespilt[0];
					String month=datespilt[1];
					String day=datespilt[2];
					String[] finalday_2=day.split(" ");
					String finalday=finalday_2[0];
					String finaldate=finalday+"-"+month+"-"+year;
					holder.date.setText(finaldate);
				}

			}

			return row;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		class Holder {
			TextView event_name,event_date,seat_type,seat_price,quantity,date;
			
		}

	}
	/**
	 * Shows the rows loaded by PurchaseHotel. Unlike the other adapters, it reads the booking date
	 * from "Added On", the key that task stores.
	 */
	public class HotelListAdapter extends BaseAdapter {

		Holder holder = null;
		Context context;
		ImageLoader loader;

		public HotelListAdapter(Context ctx) {
			this.context = ctx;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(R.layout.purchase_hotel_listitem, parent,
						false);
				holder = new Holder();
				loader = new ImageLoader(getActivity());
				holder.hotel_name = (TextView) row.findViewById(R.id.txthotelname);
				holder.hotel_address = (TextView) row.findViewById(R.id.hoteladdress);
				holder.room = (TextView) row.findViewById(R.id.room);
				holder.arrival = (TextView) row.findViewById(R.id.arrival);
				holder.departure = (TextView) row.findViewById(R.id.departure);
				holder.price = (TextView) row.findViewById(R.id.price);
				holder.date = (TextView) row.findViewById(R.id.date);
				row.setTag(holder);
			}
			else {
				holder = (Holder) row.getTag();
			}
			{
				holder.hotel_name.setText(data.get(position).get("Hotel Name"));
				holder.hotel_address.setText(data.get(position).get("Hotel Address"));
				holder.room.setText(data.get(position).get("Room Description"));
				// Arrival and departure dates are shown as received; only "Added On" is
				// reformatted below.
				holder.arrival.setText(data.get(position).get("Arrival Date"));
				holder.departure.setText(data.get(position).get("Departure Date"));
				holder.price.setText(data.get(position).get("Price"));
				
				
				
				// "N/A" is shown as is; other values are reordered to day-month-year with the time
				// removed.
				if(data.get(position).get("Added On").equals("N/A"))
				{
					holder.date.setText(data.get(position).get("Added On"));
				}
				else
				{
					String[] datespilt = data.get(position).get("Added On").split("-");
					String year=datespilt[0];
					String month=datespilt[1];
					String day=datespilt[2];
					String[] finalday_2=day.split(" ");
					String finalday=finalday_2[0];
					String finaldate=finalday+"-"+month+"-"+year;
					holder.date.setText(finaldate);
				}

			}

			return row;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		class Holder {
			TextView hotel_name,hotel_address,room,arrival,departure,price,date;
			
		}

	}

	/**
	 * Loads event ticket purchases, category 2. It does not change isDTH, because EventListAdapter
	 * never reads it.
	 */
	private class PurchaseEvent extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {
			JSONParser jsonParser = new JSONParser();
			JSONObject jObj = jsonParser.getJSONFromUrl((getString(
					R.string.BASE_URL)
					+ "purchase_user_event.php?userid="
					+ sharedpreferences.getString("idKey", "").toString()).replaceAll(" ", "%20"));
			JSONArray jArray = null;
			try {
				jArray = jObj.getJSONArray("results");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			data = new ArrayList<LinkedHashMap<String, String>>();
			if (jArray != null) {
				try {
					if (jArray.length() != 0) {
						// Reversed like the other tasks, so the server's last entry is shown
						// first.
						for (int i = jArray.length() - 1; i >= 0; i--) {

							
							singleMap = new LinkedHashMap<String, String>();
							singleMap.put(
									"Event Name",
									jArray.getJSONObject(i).getString(
											"Event Name"));
							singleMap.put("Event Date", jArray
									.getJSONObject(i).getString("Event Date"));
							singleMap.put(
									"Seat Type",
									jArray.getJSONObject(i).getString("Seat Type"));
							singleMap.put(
									"Seat Price",
									jArray.getJSONObject(i).getString("Seat Price"));
							singleMap.put("Quantity", jArray
									.getJSONObject(i).getString("Quantity"));
							// The server's "Added On" field is stored under "Date", the key
							// EventListAdapter formats.
							singleMap.put("Date", jArray
									.getJSONObject(i).getString("Added On"));
                            data.add(singleMap);
							
						}
						// Set only after all elements parsed; a failure part way leaves it false
						// and the user is sent back with the message.
						isSuccessfull = true;
						
					} else {
						isSuccessfull = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				isSuccessfull = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull==true)
			{
			purchaselist.setAdapter(new EventListAdapter(getActivity()));
			
			}
			else
			{
				new BigerToast(getActivity(), "You have not purchased any event tickets.");
				// Pops every back stack entry, as in the other tasks.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();

		}

	}
	
	/**
	 * Loads electricity bill purchases, category 4, for ElectricityListAdapter.
	 */
	private class PurchaseElectricity extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {
			JSONParser jsonParser = new JSONParser();
			JSONObject jObj = jsonParser.getJSONFromUrl((getString(
					R.string.BASE_URL)
					+ "purchase_user_electric.php?userid="
					+ sharedpreferences.getString("idKey", "").toString()).replaceAll(" ", "%20"));
			JSONArray jArray = null;
			try {
				jArray = jObj.getJSONArray("results");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			data = new ArrayList<LinkedHashMap<String, String>>();
			if (jArray != null) {
				try {
					if (jArray.length() != 0) {
						for (int i = jArray.length() - 1; i >= 0; i--) {

							
							singleMap = new LinkedHashMap<String, String>();
							singleMap.put(
									"Company Name",
									jArray.getJSONObject(i).getString(
											"Company Name"));
							singleMap.put("Meter No", jArray
									.getJSONObject(i).getString("Meter No"));
							singleMap.put(
									"Serial Code",
									jArray.getJSONObject(i).getString("Serial Code"));
							singleMap.put(
									"Price",
									jArray.getJSONObject(i).getString("Price"));
							// "Added On" is stored as "Date" for the adapter's date formatting.
							singleMap.put("Date", jArray
									.getJSONObject(i).getString("Added On"));
                            data.add(singleMap);
							
						}
						// As in the other tasks, true only when the array is non-empty and every
						// element parsed.
						isSuccessfull = true;
						
					} else {
						isSuccessfull = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				isSuccessfull = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull==true)
			{
			purchaselist.setAdapter(new ElectricityListAdapter(getActivity()));
			
			}
			else
			{
				new BigerToast(getActivity(), "You have not purchased any electricity bills.");
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();

		}

	}
	/**
	 * Loads examination pin purchases, category 3, for ExamListAdapter.
	 */
	private class PurchaseExam extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {
			JSONParser jsonParser = new JSONParser();
			JSONObject jObj = jsonParser.getJSONFromUrl((getString(
					R.string.BASE_URL)
					+ "purchase_user_exam.php?userid="
					+ sharedpreferences.getString("idKey", "").toString()).replaceAll(" ", "%20"));
			JSONArray jArray = null;
			try {
				jArray = jObj.getJSONArray("results");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			data = new ArrayList<LinkedHashMap<String, String>>();
			if (jArray != null) {
				try {
					if (jArray.length() != 0) {
						for (int i = jArray.length() - 1; i >= 0; i--) {

							
							singleMap = new LinkedHashMap<String, String>();
							singleMap.put(
									"University Name",
									jArray.getJSONObject(i).getString(
											"University Name"));
							singleMap.put("Exam Name", jArray
									.getJSONObject(i).getString("Exam Name"));
							singleMap.put(
									"Serial Code",
									jArray.getJSONObject(i).getString("Serial Code"));
							singleMap.put(
									"Price",
									jArray.getJSONObject(i).getString("Price"));
							// "Added On" is stored as "Date", which ExamListAdapter reformats
							// unless it is "N/A".
							singleMap.put("Date", jArray
									.getJSONObject(i).getString("Added On"));
                            data.add(singleMap);
							
						}
						// True only when the array is non-empty and every element parsed;
						// otherwise onPostExecute shows the message and pops the back stack.
						isSuccessfull = true;
						
					} else {
						isSuccessfull = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				isSuccessfull = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull==true)
			{
			purchaselist.setAdapter(new ExamListAdapter(getActivity()));
			
			}
			else
			{
				new BigerToast(getActivity(), "You have not purchased any examinations pin.");
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();

		}

	}
	/**
	 * Loads hotel bookings, category 5. It keeps the server key "Added On" as is, which is why
	 * HotelListAdapter reads that key instead of "Date".
	 */
	private class PurchaseHotel extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {
			JSONParser jsonParser = new JSONParser();
			JSONObject jObj = jsonParser.getJSONFromUrl((getString(
					R.string.BASE_URL)
					+ "purchase_user_room.php?userid="
					+ sharedpreferences.getString("idKey", "").toString()).replaceAll(" ", "%20"));
			JSONArray jArray = null;
			try {
				jArray = jObj.getJSONArray("results");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			data = new ArrayList<LinkedHashMap<String, String>>();
			if (jArray != null) {
				try {
					if (jArray.length() != 0) {
						for (int i = jArray.length() - 1; i >= 0; i--) {

							
							singleMap = new LinkedHashMap<String, String>();
							singleMap.put(
									"Hotel Name",
									jArray.getJSONObject(i).getString("Hotel Name"));
							singleMap.put("Hotel Address", jArray
									.getJSONObject(i).getString("Hotel Address"));
							singleMap.put(
									"Room Description",
									jArray.getJSONObject(i).getString("Room Description"));
							singleMap.put(
									"Arrival Date",
									jArray.getJSONObject(i).getString("Arrival Date"));
							singleMap.put(
									"Departure Date",
									jArray.getJSONObject(i).getString("Departure Date"));
							singleMap.put(
									"Price",
									jArray.getJSONObject(i).getString("Price"));
							// Stored under "Added On", not "Date"; HotelListAdapter depends on
							// this name.
							singleMap.put("Added On", jArray
									.getJSONObject(i).getString("Added On"));
                            data.add(singleMap);
							
						}
						// True only when the array is non-empty and every element parsed.
						isSuccessfull = true;
						
					} else {
						isSuccessfull = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				isSuccessfull = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull==true)
			{
			purchaselist.setAdapter(new HotelListAdapter(getActivity()));
			
			}
			else
			{
				new BigerToast(getActivity(), "You have not booked any hotel.");
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();

		}

	}
	/**
	 * Loads data top-ups, category 6, into TopUpListAdapter in mobile number mode.
	 */
	private class PurchaseData extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {
			// Cleared so that TopUpListAdapter shows the mobile number layout; a previous DTH load
			// would otherwise leave it true on this fragment.
			isDTH = false;
			JSONParser jsonParser = new JSONParser();
			JSONObject jObj = jsonParser.getJSONFromUrl((getString(
					R.string.BASE_URL)
					+ "purchase_user_data.php?userid="
					+ sharedpreferences.getString("idKey", "").toString()).replaceAll(" ", "%20"));
			JSONArray jArray = null;
			try {
				jArray = jObj.getJSONArray("results");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			data = new ArrayList<LinkedHashMap<String, String>>();
			if (jArray != null) {
				try {
					if (jArray.length() != 0) {
						for (int i = jArray.length() - 1; i >= 0; i--) {

							
							singleMap = new LinkedHashMap<String, String>();
							// Same server field names as the DTH task except "Mobile Number",
							// which is stored as "Mobile No" instead of a smart card.
							singleMap.put(
									"Mobile Operator",
									jArray.getJSONObject(i).getString(
											"Provider Name"));
							singleMap.put("Purchase Type", jArray
									.getJSONObject(i).getString("Purchase Type"));
							singleMap.put(
									"Mobile No",
									jArray.getJSONObject(i).getString("Mobile Number"));
							singleMap.put(
									"Price",
									jArray.getJSONObject(i).getString("Amount"));
							singleMap.put("Date", jArray
									.getJSONObject(i).getString("Addedon"));
                            data.add(singleMap);
							
						}
						// True only when the array is non-empty and every element parsed.
						isSuccessfull = true;
						
					} else {
						isSuccessfull = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				isSuccessfull = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull==true)
			{
			purchaselist.setAdapter(new TopUpListAdapter(getActivity()));
			
			}
			else
			{
				new BigerToast(getActivity(), "You have not purchased any data topups.");
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();

		}

	}
	/**
	 * Loads mobile top-ups, category 1 and the default, into TopUpListAdapter in mobile number
	 * mode.
	 */
	private class PurchaseTopup extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {
			// Cleared before the adapter is created, so rows show the mobile number layout.
			isDTH = false;
			JSONParser jsonParser = new JSONParser();
			JSONObject jObj = jsonParser.getJSONFromUrl((getString(
					R.string.BASE_URL)
					+ "purchase_user_topup.php?userid="
					+ sharedpreferences.getString("idKey", "").toString()).replaceAll(" ", "%20"));
			JSONArray jArray = null;
			try {
				jArray = jObj.getJSONArray("results");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			data = new ArrayList<LinkedHashMap<String, String>>();
			if (jArray != null) {
				try {
					if (jArray.length() != 0) {
						for (int i = jArray.length() - 1; i >= 0; i--) {

							
							singleMap = new LinkedHashMap<String, String>();
							// This endpoint uses different field names: "Company", "Price",
							// "Mobile" and "Added On" are mapped onto the keys TopUpListAdapter
							// reads.
							singleMap.put(
									"Mobile Operator",
									jArray.getJSONObject(i).getString("Company"));
							singleMap.put("Purchase Type", jArray
									.getJSONObject(i).getString("Purchase Type"));
							singleMap.put(
									"Price",
									jArray.getJSONObject(i).getString("Price"));
							singleMap.put(
									"Mobile No",
									jArray.getJSONObject(i).getString("Mobile"));
							singleMap.put("Date", jArray
									.getJSONObject(i).getString("Added On"));
                            data.add(singleMap);
							
						}
						// True only when the array is non-empty and every element parsed; an empty
						// history pops the back stack with the top-up message.
						isSuccessfull = true;
						
					} else {
						isSuccessfull = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				isSuccessfull = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull==true)
			{
			purchaselist.setAdapter(new TopUpListAdapter(getActivity()));
			
			}
			else
			{
				new BigerToast(getActivity(), "You have not purchased any mobile top-up.");
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();

		}

	}

}
