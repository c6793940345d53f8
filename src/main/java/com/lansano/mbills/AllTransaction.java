/*
 * Shows the logged-in user's transaction log in a list, filtered to all, successful or
 * unsuccessful entries by the "cat" argument. onCreateView picks the category and checks for a
 * stored login id, then starts GetTransactionLog when a network is connected. The task fetches the
 * log in the background and flattens each entry into a string map in the shared data field.
 * onPostExecute then filters that list by category and hands it to TransactionListAdapter, which
 * binds the same map keys to row views. An empty or failed fetch shows a toast and pops the whole
 * back stack.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllTransaction extends Fragment {
	ListView transactionlist;
	/**
	 * Set once in onCreateView and read again in onPostExecute to choose which list the adapter
	 * gets.
	 */
	int category = 1;// 1->All;2->Success;3->Failed
	/**
	 * Working map for one row, reassigned for every entry in both the background loop and the
	 * filter loops, so no two rows share a map.
	 */
	LinkedHashMap<String, String> singleMap = new LinkedHashMap<String, String>();
	ArrayList<LinkedHashMap<String, String>> data = new ArrayList<LinkedHashMap<String, String>>();
	ArrayList<LinkedHashMap<String, String>> successfulldata = new ArrayList<LinkedHashMap<String, String>>();
	ArrayList<LinkedHashMap<String, String>> unsuccessdata = new ArrayList<LinkedHashMap<String, String>>();
	ArrayList<String> logid = new ArrayList<String>();
	public static final String MyPREFERENCES = "MyPrefs";
	SharedPreferences sharedpreferences;
	/**
	 * Parsed array of response entries for the entry being read, replaced on every entry whose
	 * Transaction text is parsed.
	 */
	JSONArray jArrayTr = null;
	String json = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mobile_view = inflater.inflate(R.layout.transaction_all, null);
		transactionlist = (ListView) mobile_view
				.findViewById(R.id.transaction_list);
		sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES,
				Context.MODE_PRIVATE);
		// getArguments() must be non-null here; an unrecognised "cat" value leaves the default
		// category of 1.
		if (getArguments().getString("cat") != null) {
			if ("All".equals(getArguments().getString("cat"))) {
				category = 1;
			} else if ("Successful".equals(getArguments().getString("cat"))) {
				category = 2;
			} else if ("Unsuccessful".equals(getArguments().getString("cat"))) {
				category = 3;
			}
		}
		// A missing "idKey" preference means no logged-in user, so the fragment in home_container
		// is removed and the login screen is opened instead of loading.
		if (!sharedpreferences.contains("idKey")) {
			new BigerToast(getActivity(), "Please login first!");
			getFragmentManager()
					.beginTransaction()
					.remove(getFragmentManager().findFragmentById(
							R.id.home_container)).commit();
			Intent in = new Intent(getActivity(), LogInActivity.class);
			startActivity(in);

		} else {
			// All three categories start the same fetch; the category only matters later, when
			// onPostExecute filters the results.
			switch (category) {
			case 1:
				if (isConnectingToInternet()) {
					new GetTransactionLog().execute();
				} else {
					new BigerToast(getActivity(),
							"Internet connection not available!");
				}
				break;
			case 2:
				if (isConnectingToInternet()) {
					new GetTransactionLog().execute();
				} else {
					new BigerToast(getActivity(),
							"Internet connection not available!");
				}
				break;
			case 3:
				if (isConnectingToInternet()) {
					new GetTransactionLog().execute();
				} else {
					new BigerToast(getActivity(),
							"Internet connection not available!");
				}
				break;
			default:

				break;
			}

		}

		return mobile_view;
	}

	/**
	 * Returns true as soon as any network the system reports is in the CONNECTED state, and false
	 * when the service or its info array is null.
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

	private void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Runs the fetch off the UI thread and sets isSuccessfull only when every entry parsed;
	 * onPreExecute shows the progress dialog that onPostExecute dismisses.
	 */
	private class GetTransactionLog extends AsyncTask<String, Void, Void> {

		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... arg0) {
			JSONParser jsonParser = new JSONParser();
			// The URL is BASE_URL plus user_log.php?userid= and the stored id, with spaces
			// replaced by %20 so an id containing spaces still forms a valid query string.
			JSONObject jObj = jsonParser
					.getJSONFromUrl((getString(R.string.BASE_URL)
							+ "user_log.php?userid="
							+ sharedpreferences.getString("idKey", "")
									.toString()).replaceAll(" ", "%20"));
			JSONArray jArray = null;
			try {
				jArray = jObj.getJSONArray("results");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Fresh lists on every run, so entries from an earlier fetch do not pile up in the
			// list.
			data = new ArrayList<LinkedHashMap<String, String>>();
			logid = new ArrayList<>();
			if (jArray != null && jArray.length() != 0) {
				try {
					for (int i = 0; i < jArray.length(); i++) {
						singleMap = new LinkedHashMap<String, String>();
						String myjsonString = jArray.getJSONObject(i)
								.getString("Transaction");
						logid.add(jArray.getJSONObject(i).getString(
								"Log Id"));
						singleMap.put("Log Id",
								jArray.getJSONObject(i).getString("Log Id"));
						singleMap.put(
								"Txn Ref",
								jArray.getJSONObject(i).getString("Txn Ref"));
						singleMap
								.put("Amount",
										jArray.getJSONObject(i).getString(
												"Amount"));
						singleMap
								.put("Product",
										jArray.getJSONObject(i).getString(
												"Product"));
						// Default that stays when the Transaction text contains "false" or holds
						// no response entries.
						singleMap.put("ResponseDescription", "N/A");
						// An all-zero timestamp is treated as having no date.
						if (jArray.getJSONObject(i).getString("Addedon")
								.equals("0000-00-00 00:00:00")) {
							singleMap.put("TransactionDate", "N/A");
						} else {
							// keep only the date part of "yyyy-MM-dd HH:mm:ss"
							singleMap.put(
									"TransactionDate",
									jArray.getJSONObject(i)
											.getString("Addedon")
											.substring(
													0,
													jArray.getJSONObject(i)
															.getString(
																	"Addedon")
															.indexOf(" ")));
						}
						// Any Transaction text containing "false" anywhere is skipped, so that
						// entry keeps the N/A description and no ResponseCode.
						if (!myjsonString.contains("false")) {
							json = myjsonString;
							try {
								jArrayTr = new JSONArray(json);
							} catch (JSONException e) {
								// Not an array: no response entries, so this entry keeps N/A.
								jArrayTr = new JSONArray();
							}
							// Each response entry overwrites the same keys, so the last entry in
							// the array decides the row's description and code.
							for (int j = 0; j < jArrayTr.length(); j++) {
								if (jArrayTr.getJSONObject(j)
										.getString("ResponseDescription")
										.equals("null")) {
									singleMap.put("ResponseDescription",
											"N/A");
								} else {
									singleMap.put(
											"ResponseDescription",
											jArrayTr.getJSONObject(j)
													.getString(
															"ResponseDescription"));
								}
								singleMap.put(
										"ResponseCode",
										jArrayTr.getJSONObject(j)
												.getString("ResponseCode"));

							}
						}
						data.add(singleMap);
					}
					// Only reached when the whole loop finishes; an exception on any entry leaves
					// isSuccessfull false even though data may hold rows already added.
					isSuccessfull = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				isSuccessfull = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A page the user has left has nothing to update; else the dialog is dismissed
			// before branching so it closes on both outcomes.
			if (!isAdded()) return;
			dialog.dismiss();
			if (isSuccessfull) {
				// Category 2 keeps only rows whose description is exactly "Approved Successful",
				// copied into new maps.
				if (category == 2) {
					successfulldata = new ArrayList<LinkedHashMap<String, String>>();
					for (int i = 0; i < data.size(); i++) {
						singleMap = new LinkedHashMap<String, String>();
						if (data.get(i).get("ResponseDescription") != null
								&& data.get(i).get("ResponseDescription")
										.equals("Approved Successful")) {
							singleMap.put("Log Id", data.get(i).get("Log Id"));
							singleMap.put("Txn Ref",
									data.get(i).get("Txn Ref"));
							singleMap.put("Amount", data.get(i).get("Amount"));
							singleMap.put("Product",
									data.get(i).get("Product"));
							singleMap.put("TransactionDate",
									data.get(i).get("TransactionDate"));
							singleMap.put("ResponseDescription",
									data.get(i).get("ResponseDescription"));
							singleMap.put("ResponseCode",
									data.get(i).get("ResponseCode"));

							successfulldata.add(singleMap);
						}
					}
					transactionlist.setAdapter(new TransactionListAdapter(
							getActivity(), successfulldata));

				} else if (category == 3) {
					// Category 3 keeps every other row, including ones whose description is the
					// N/A default.
					unsuccessdata = new ArrayList<LinkedHashMap<String, String>>();
					for (int i = 0; i < data.size(); i++) {
						singleMap = new LinkedHashMap<String, String>();
						if (data.get(i).get("ResponseDescription") != null
								&& !data.get(i).get("ResponseDescription")
										.equals("Approved Successful")) {
							singleMap.put("Log Id", data.get(i).get("Log Id"));
							singleMap.put("Txn Ref",
									data.get(i).get("Txn Ref"));
							singleMap.put("Amount", data.get(i).get("Amount"));
							singleMap.put("Product",
									data.get(i).get("Product"));
							singleMap.put("TransactionDate",
									data.get(i).get("TransactionDate"));
							singleMap.put("ResponseDescription",
									data.get(i).get("ResponseDescription"));
							singleMap.put("ResponseCode",
									data.get(i).get("ResponseCode"));

							unsuccessdata.add(singleMap);
						}
					}
					transactionlist.setAdapter(new TransactionListAdapter(
							getActivity(), unsuccessdata));

				} else {
					transactionlist.setAdapter(new TransactionListAdapter(
							getActivity(), data));
				}
			} else {
				// Reached for an empty result and for a parse failure alike;
				// POP_BACK_STACK_INCLUSIVE with a null name pops every entry on the back stack.
				new BigerToast(getActivity(), "There are no transaction yet.");
				getFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			// Cancelling the dialog only closes it; the task keeps running and onPostExecute still
			// calls dismiss.
			dialog.setCancelable(true);
			dialog.show();
		}

	}

	/**
	 * Rows read the map keys built by GetTransactionLog; getItem returns null and getItemId 0 for every
	 * row.
	 */
	public class TransactionListAdapter extends BaseAdapter {
		ImageLoader loader;
		/**
		 * A single holder field reused across getView calls; each call points it at the current
		 * row's holder before setting text.
		 */
		Holder holder = null;
		Context context;
		ArrayList<LinkedHashMap<String, String>> listdata;

		public TransactionListAdapter(Context context,
				ArrayList<LinkedHashMap<String, String>> data) {
			super();
			this.context = context;
			this.listdata = data;
		}

		// holds the views of one row
		class Holder {
			TextView product;
			TextView reference;
			TextView amount;
			TextView date;
			TextView response;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A null convertView means a new row, so its views are looked up once and stored as
			// the tag; recycled rows reuse that tag.
			if (convertView == null) {
				row = ((Activity) context).getLayoutInflater().inflate(
						R.layout.transaction_list_item, parent, false);

				holder = new Holder();
				loader = new ImageLoader(getActivity());

				holder.product = (TextView) row
						.findViewById(R.id.txtproduct);
				holder.reference = (TextView) row
						.findViewById(R.id.txttr_refe);
				holder.amount = (TextView) row.findViewById(R.id.txtamount);
				holder.date = (TextView) row.findViewById(R.id.txttr_date);
				holder.response = (TextView) row
						.findViewById(R.id.txtresponse);
				row.setTag(holder);
			} else {
				holder = (Holder) row.getTag();
			}

			holder.product.setText(listdata.get(position).get(
					"Product"));
			holder.reference.setText(listdata.get(position).get(
					"Txn Ref"));
			holder.amount.setText(listdata.get(position).get(
					"Amount"));
			// TransactionDate is either "N/A", shown as is, or a yyyy-MM-dd string that is split
			// on "-" and reordered to dd-MM-yyyy; the else branch needs all three parts.
			if (listdata.get(position).get("TransactionDate")
					.equals("N/A")) {
				holder.date.setText(listdata.get(position)
						.get("TransactionDate"));
			} else {
				String[] datespilt = listdata.get(position)
						.get("TransactionDate").split("-");
				String year = datespilt[0];
				String month = datespilt[1];
				String day = datespilt[2];
				String finaldate = day + "-" + month + "-" + year;
				holder.date.setText(finaldate);
			}
			holder.response.setText(listdata.get(position)
					.get("ResponseDescription"));
			return row;
		}

		@Override
		public int getCount() {
			// The row count follows the list given to the constructor, so the filtered list
			// decides how many rows appear.
			return listdata.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	}
}
