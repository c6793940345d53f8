package com.lansano.mbills;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user pick a seat class, a quantity and a payment type for the event and day chosen on
 * EventDateSelectionPage, then opens EventConfirmPage; a Credit, Premium or Agent account is checked
 * and asked for its password first.
 */
public class EventPricePage extends Fragment{

	TextView txtEventName,txtEventDate,txtEventAddress;
	Spinner spinnerSeatType,spinnerQuantity;
	RadioGroup rgType;
	Button btnProceed;
	SharedPreferences sharedpreferences, creditpreferences, primumpreferences, agentpreferences;
	static final String NOT_AVAILABLE = "Sorry the service is not available for you but can request this service by"
			+ " sending an email to customarecare@shop.example or admin@shop.example or call +200000000003";
	/**
	 * Per wallet, as ExaminationFillDataPage calls the backend: purchase type, password page and its
	 * change flag, forgot-password page and the answer that means it mailed the password.
	 */
	static final String[] CREDIT = {"credit", "credit_pass_change.php", "No", "credit_forgot_password.php",
			"Your password successfully send to your email"};
	static final String[] PREMIUM = {"Premium", "primium_pass_change.php", "Yes", "premium_forgot_password.php",
			"Link has been sent to your email o reset password."};
	static final String[] AGENT = {"agent", "agent_pass_change.php", "Yes", "agent_forgot_password.php",
			"Link has been sent to your email o reset password."};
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
		creditpreferences = getActivity().getSharedPreferences("MyCreditPrefs", Context.MODE_PRIVATE);
		primumpreferences = getActivity().getSharedPreferences("MyPrimumPrefs", Context.MODE_PRIVATE);
		agentpreferences = getActivity().getSharedPreferences("MyAgentmPrefs", Context.MODE_PRIVATE);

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
					long total = total();
					RadioButton radioButton = (RadioButton) event_view.findViewById(rgType.getCheckedRadioButtonId());
					String selectedtext = radioButton.getText().toString();
					if(selectedtext.equals("Classic"))
					{
						confirm("classic");
					}
					else if(selectedtext.equals("Credit"))
					{
						float amount = Float.parseFloat(creditpreferences.getString("usercreditKey", "0"));
						if(!creditpreferences.getString("usercustomertypeKey", "").equals("Credit"))
						{
							new BigerToast(getActivity(), NOT_AVAILABLE);
						}
						else if(creditpreferences.getString("usercreditblockkey", "").equals("Yes"))
						{
							new BigerToast(getActivity(), "sorry your credit period is over, please contact, admin@shop.example or call 08000000001!");
						}
						else if(amount < total)
						{
							new BigerToast(getActivity(), "you have not enough credit!\nyour credit is "+amount);
						}
						else
						{
							askPassword("Credit", CREDIT, creditpreferences.getString("usercreditidKey", ""),
									creditpreferences.getString("userchangepwdKey", "").equals("Yes"));
						}
					}
					else if(selectedtext.equals("Premium"))
					{
						String preimumvalue = primumpreferences.getString("userprimumKey", "0");
						if(!primumpreferences.getString("userprimumtypeKey", "").equals("1"))
						{
							new BigerToast(getActivity(), NOT_AVAILABLE);
						}
						else if(preimumvalue.equals("0.00"))
						{
							new BigerToast(getActivity(), "you have exhausted your credit,your balance is 0,"
									+ " please contact customarcare@shop.example or call 08000000001 or 08000000002");
						}
						else if(Float.parseFloat(preimumvalue) < total)
						{
							new BigerToast(getActivity(), "you have not enough credit!\nyour credit is "+Float.parseFloat(preimumvalue));
						}
						else
						{
							askPassword("Premium", PREMIUM, sharedpreferences.getString("idKey", ""),
									primumpreferences.getString("userprimumchangepwdKey", "").equals("Yes"));
						}
					}
					else
					{
						String agentkey = agentpreferences.getString("useragentKey", "0");
						if(!agentpreferences.getString("useragenttypeKey", "").equals("unblock"))
						{
							new BigerToast(getActivity(), NOT_AVAILABLE);
						}
						else if(agentkey.equals("0"))
						{
							new BigerToast(getActivity(), "Dear Esteemed Agent sorry you have N0 balance. Please fund account to continue using our services, please contact customarcare@shop.example or call 08000000001 or 08000000002");
						}
						else if(Float.parseFloat(agentkey) < total)
						{
							new BigerToast(getActivity(), "Dear Esteemed Agent sorry you have not enough balance!\nyour balance is "+Float.parseFloat(agentkey));
						}
						else
						{
							askPassword("Agent", AGENT, sharedpreferences.getString("idKey", ""),
									agentpreferences.getString("useragentchangepwdKey", "").equals("Yes"));
						}
					}
				}
			}
		});

		return event_view;
	}

	/** The tickets' total. EventConfirmPage reads it with Integer.parseInt, so it is a whole number. */
	private long total(){
		int quantity = Integer.parseInt(spinnerQuantity.getSelectedItem().toString());
		return Math.round(Double.parseDouble(seatPrices.get(spinnerSeatType.getSelectedItemPosition()))*quantity);
	}

	/** Opens EventConfirmPage for the chosen class, quantity and date, paid as purchasetype. */
	private void confirm(String purchasetype){
		int position = spinnerSeatType.getSelectedItemPosition();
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
		bundle.putString("Event Quantity", spinnerQuantity.getSelectedItem().toString());
		bundle.putString("Event Price", String.valueOf(total()));
		bundle.putString("Event Convenince", selectedMap.get("Convenience"));
		bundle.putString("Purchase type", purchasetype);

		fragment.setArguments(bundle);
		ft.replace(R.id.home_container, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Asks for the wallet's password, as ExaminationFillDataPage does: the old and a new one when the
	 * wallet must change it, else the password with Forgot Password and Reset Password. An accepted
	 * password opens EventConfirmPage.
	 */
	private void askPassword(final String label, final String[] wallet, final String id, final boolean mustChange){
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.mobile_custom_alert);
		dialog.setTitle("Enter "+label+" Password");
		final EditText editold = (EditText) dialog.findViewById(R.id.editoldpassword);
		final EditText editnew = (EditText) dialog.findViewById(R.id.editnewpassword);
		if(mustChange)
		{
			dialog.findViewById(R.id.passwordlayout).setVisibility(View.GONE);
		}
		else
		{
			dialog.findViewById(R.id.newlayout).setVisibility(View.GONE);
			((TextView) dialog.findViewById(R.id.txtoldpassword)).setText("Enter Password:");
			TextView txtForgot = (TextView) dialog.findViewById(R.id.txtforgot);
			TextView txtReset = (TextView) dialog.findViewById(R.id.txtreset);
			txtForgot.setText(underlined("Forgot Password"));
			txtReset.setText(underlined("Reset Password"));
			txtForgot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					new WalletRequest(null, "Link has been sent to your email id!").execute(wallet[3]+"?email="
							+encodeParam(sharedpreferences.getString("emailKey", "")), wallet[4]);
				}
			});
			txtReset.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final Dialog resetdialog = new Dialog(getActivity());
					resetdialog.setContentView(R.layout.mobile_custom_alert);
					resetdialog.setTitle("Reset "+label+" Password");
					resetdialog.findViewById(R.id.passwordlayout).setVisibility(View.GONE);
					final EditText editold = (EditText) resetdialog.findViewById(R.id.editoldpassword);
					final EditText editnew = (EditText) resetdialog.findViewById(R.id.editnewpassword);
					resetdialog.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							resetdialog.dismiss();
							changePassword(wallet, id, editold, editnew, "Password change successfully!");
						}
					});
					dismissOnClick(resetdialog, R.id.btncancel);
					dismissOnClick(resetdialog, R.id.btnclose);
					resetdialog.show();
				}
			});
		}
		dialog.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(mustChange)
				{
					changePassword(wallet, id, editold, editnew, null);
				}
				else
				{
					new WalletRequest(wallet[0], null).execute(wallet[1]+"?id="+encodeParam(id)+"&oldpassword="
							+encodeParam(editold.getText().toString().trim()), "Password matched successfully");
				}
			}
		});
		dismissOnClick(dialog, R.id.btncancel);
		dismissOnClick(dialog, R.id.btnclose);
		dialog.show();
	}

	/** Changes the wallet password to the new one, 8 letters or digits; done is the toast of a reset. */
	private void changePassword(String[] wallet, String id, EditText editold, EditText editnew, String done){
		String newpassword = editnew.getText().toString().trim();
		if(newpassword.length() != 8)
		{
			new BigerToast(getActivity(), "Please Enetr 8 character for password!");
		}
		else if(!newpassword.matches("^[a-zA-Z0-9]*$"))
		{
			new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
		}
		else
		{
			new WalletRequest(wallet[0], done).execute(wallet[1]+"?id="+encodeParam(id)+"&oldpassword="
					+encodeParam(editold.getText().toString().trim())+"&password="+encodeParam(newpassword)
					+"&change="+wallet[2], "Password change successfully");
		}
	}

	private static void dismissOnClick(final Dialog dialog, int id){
		dialog.findViewById(id).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private static SpannableString underlined(String text){
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		return content;
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends one wallet page request (BASE_URL page and query, and the answer that means success), as
	 * ExaminationFillDataPage's tasks do: on success a reset or a forgotten password says done, a
	 * checked or changed password opens EventConfirmPage paid as purchasetype; a failed check or
	 * change says "Authentication Failed.".
	 */
	private class WalletRequest extends AsyncTask<String, Void, Boolean>{
		ProgressDialog dialog;
		String purchasetype, done;

		WalletRequest(String purchasetype, String done){
			this.purchasetype = purchasetype;
			this.done = done;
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

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String url = (getString(R.string.BASE_URL)+params[0]).replace(" ", "%20");
				return new JSONParser().getJSONFromUrl(url).getJSONArray("results").getJSONObject(0)
						.getString("result").contains(params[1]);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if(!isAdded()) return;
			dialog.dismiss();
			if(success && done != null)
			{
				new BigerToast(getActivity(), done);
			}
			else if(success)
			{
				confirm(purchasetype);
			}
			else if(purchasetype != null)
			{
				new BigerToast(getActivity(), "Authentication Failed.");
			}
		}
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
