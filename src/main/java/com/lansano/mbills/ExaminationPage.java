/*
 * Shows the distinct university names returned by the exam_code.php service and, on a tap, hands
 * every exam row for that name to ExamPriceList. onCreateView either starts GetExamTask or, when
 * examData already holds rows, binds ListAdapter straight away. The task fills examData and
 * companies off the main thread and binds the adapter when it ends. ListAdapter reads companies
 * for its rows and examData for the tap filter, so both lists must come from the same load. The
 * selection travels through the static ExamPriceList.selectedData, which is filled before the new
 * fragment is committed.
 */
package com.lansano.mbills;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

public class ExaminationPage extends Fragment{

	
	ListView exam_company_list;
	TextView header;
	
	/**
	 * One map per exam record, keyed by the labels set in GetExamTask. It is kept on the instance,
	 * so a rebuilt view of the same fragment can reuse it without another request.
	 */
	ArrayList<LinkedHashMap<String, String>> examData = new ArrayList<LinkedHashMap<String,String>>();
	LinkedHashMap<String, String> singleMap = new LinkedHashMap<String, String>();
	/**
	 * Distinct university names in order of first appearance; each entry becomes one list row.
	 */
	ArrayList<String> companies = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View event_view = inflater.inflate(R.layout.examination_home, null);
		exam_company_list = (ListView) event_view.findViewById(R.id.exam_company_list);
		header = (TextView) event_view.findViewById(R.id.header);
		
		header.setText("Select Examination Name");

		// With no network but rows already loaded, the cached list is still shown. Only an empty
		// cache with no network ends in the toast and an empty list.
		if(isConnectingToInternet()){
			if(examData.size()<=0){
				new GetExamTask().execute();
			}else{
				exam_company_list.setAdapter(new ListAdapter(getActivity()));
			}
			
		}else if(examData.size()>0){
			exam_company_list.setAdapter(new ListAdapter(getActivity()));
		}else{
			new BigerToast(getActivity(), "Internet connection not available!");
		}

		return event_view;

	}

	/**
	 * Returns true as soon as any network the system lists is in the CONNECTED state. Returns
	 * false when the service or its list is null.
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

	private void showAlert(String string) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(string);
		// The empty listener is enough, since an AlertDialog button closes the dialog after its
		// listener runs.
		builder.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {	
						
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private class GetExamTask extends AsyncTask<Void, Void, Boolean>{
		
		ProgressDialog dialog;
		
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
		protected Boolean doInBackground(Void... params) {
			
			JSONParser jsonParser = new JSONParser();
			JSONObject jObj = jsonParser
					.getJSONFromUrl((getString(R.string.BASE_URL)+ "exam_code" + ".php").replaceAll(" ", "%20"));
			
			JSONArray jArray = null;
			try {
				jArray = jObj.getJSONArray("results");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Both lists are replaced rather than cleared before parsing, so an empty reply or one
			// without a results array leaves them empty and the list shows no rows.
			companies = new ArrayList<String>();
			examData = new ArrayList<LinkedHashMap<String,String>>();
			
			if(jArray!=null){
			try {
				// A missing key in any record throws and ends the loop, keeping only the records
				// parsed before it; the task still returns true.
				for (int i = 0; i < jArray.length(); i++) {
					singleMap = new LinkedHashMap<>();
					singleMap.put("Exam Id", jArray.getJSONObject(i)
							.getString("Exam Id"));
					// The server's University Name is stored under Company Name, which is the key
					// the row click filters on.
					singleMap.put("Company Name", jArray.getJSONObject(i)
							.getString("University Name"));
					singleMap.put("Exam Serial no", jArray.getJSONObject(i)
							.getString("Exam Serial no"));
					singleMap.put("Exam Code", jArray.getJSONObject(i)
							.getString("Exam Code"));
					singleMap.put("Exam Price", jArray.getJSONObject(i)
							.getString("Exam Price"));
					singleMap.put("Exam Name", jArray.getJSONObject(i)
							.getString("Exam Name"));
					singleMap.put("Convenience", jArray.getJSONObject(i)
							.getString("Convenience"));
					
					singleMap.put("Premium Discount", jArray.getJSONObject(i)
							.getString("premium discount"));
					singleMap.put("Agent Discount", jArray.getJSONObject(i)
							.getString("agent discount"));
					singleMap.put("Credit Discount", jArray.getJSONObject(i)
							.getString("credit discount"));
					
					// Example: records for X, Y, X give companies [X, Y] and three maps in
					// examData.
					if(!companies.contains(jArray.getJSONObject(i).getString("University Name"))){
						companies.add(jArray.getJSONObject(i)
								.getString("University Name"));
					}

					examData.add(singleMap);
				}
			} catch (Exception e) {
				e.printStackTrace();	
			}
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Once the fragment is detached, getActivity() returns null and the adapter could not
			// be built, so the method returns early.
			if(!isAdded()) return;
			
			dialog.dismiss();
			exam_company_list.setAdapter(new ListAdapter(getActivity()));
			
		}
	}
	
	
	
	public class ListAdapter extends BaseAdapter {

		Context context;
		Holder holder = null;

		public ListAdapter(Context c) {
			context = c;

		}

		@Override
		public int getCount() {

			// The row count follows companies, not examData.
			return companies.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			// A recycled row carries its Holder in its tag, so the TextView lookup runs only when
			// a row is first inflated.
			if (row == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(R.layout.event_date_selection_item,
						parent, false);
				holder = new Holder();

				holder.event_date_selection_txt = (TextView) row
						.findViewById(R.id.event_date_selection_txt);

				row.setTag(holder);
			} else {
				holder = (Holder) row.getTag();
			}

			holder.event_date_selection_txt.setText(companies.get(position));
			
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// The filter key is read back from the clicked row's text, which getView set
					// from companies. With the X, Y, X example, tapping X collects the first and
					// third maps.
					TextView txt = (TextView) arg0.findViewById(R.id.event_date_selection_txt);
					String exam_name = txt.getText().toString();
					
					// A fresh list is assigned before filling, so rows from an earlier selection
					// never carry over.
					ExamPriceList.selectedData = new ArrayList<LinkedHashMap<String,String>>();
					for(int i=0;i<examData.size();i++){
						if(examData.get(i).get("Company Name").equals(exam_name)){
							ExamPriceList.selectedData.add(examData.get(i));
						}
					}
					
					Fragment fragment = new ExamPriceList();
					FragmentTransaction ft = getActivity().getSupportFragmentManager()
							.beginTransaction();

					ft.replace(R.id.home_container,
							fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
					// The back stack entry lets Back return to this fragment, whose kept examData
					// then skips the reload.
					ft.addToBackStack(null);
					ft.commit();
					
				}
			});
			
			
			holder.event_date_selection_txt.setTag(position);
			
			return row;
		}

		class Holder {
			TextView event_date_selection_txt;

		}

	}

	
}
