/*
 * Shows the events of one category fetched from the server and filters them as the user types.
 * onCreateView reads the category title from the arguments, then either starts GetEventsTask or
 * binds events already held by this fragment instance to cinema_list. GetEventsTask fills data,
 * result and event_ids off the main thread and binds ListAdapter when done. The search watcher
 * rebuilds sort_list_data by walking event_ids and looking each id up in result, then shows it
 * through SearchListAdapter in search_list while hiding cinema_list. Tapping a row in either list
 * puts its map in EventDateSelectionPage.selectedMap and replaces the container with that page.
 */
package com.lansano.mbills;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPage extends Fragment{

	
	/**
	 * Scratch map, replaced with a new map for each parsed event, so every entry in data and
	 * result is its own map.
	 */
	LinkedHashMap<String, String> singleMap=new LinkedHashMap<String, String>();
	/**
	 * Events in server order, read by ListAdapter on every call; being non-empty when the view is
	 * re-created is what skips a second fetch.
	 */
	ArrayList<LinkedHashMap<String,String>> data=new ArrayList<LinkedHashMap<String,String>>();
	ListView cinema_list,search_list;
	
	/**
	 * Matches of the latest non-blank search text; replaced on each text change and read by
	 * SearchListAdapter.
	 */
	public ArrayList<LinkedHashMap<String,String>> sort_list_data = new ArrayList<LinkedHashMap<String,String>>();
	
	/**
	 * Events keyed by "Event Id"; a repeated id overwrites the earlier map here while both stay in
	 * data.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, String>> result  = new LinkedHashMap<String, LinkedHashMap<String, String>>();
	/**
	 * Ids in arrival order; the search walks this list, so a repeated id makes the same map be
	 * checked, and possibly added, twice.
	 */
	public ArrayList<String> event_ids = new ArrayList<String>();
	
	EditText edtsearch;
	
	int textlength=0;
	
	public boolean isName =true,isLocation=false,isDate=false;
	
	/**
	 * Stays null if the "catname" argument is missing.
	 */
	String eventcat_title;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View event_view=inflater.inflate(R.layout.event_layout, null);
		cinema_list=(ListView) event_view.findViewById(R.id.cinema_list);
		search_list=(ListView) event_view.findViewById(R.id.search_list);
		
		edtsearch = (EditText) event_view.findViewById(R.id.edt_search);
		
		// getArguments() must not be null. The category page always supplies "catname". The title
		// goes into the request query URL-encoded.
		if (getArguments().getString("catname")!=null ){
			eventcat_title = getArguments().getString("catname").toString();
        }
		
		// Four cases: online with nothing loaded fetches; online or offline with data rebinds the
		// held data; offline with nothing loaded only shows the message.
		if(isConnectingToInternet())
		{
			// The lists live on the fragment instance, so a view re-created for the same instance
			// reuses them instead of requesting again.
			if(data.size()<=0)
			{
				new GetEventsTask().execute();
			}
			else
			{
				cinema_list.setAdapter(new ListAdapter(getActivity()));
			}
		}
		else if(data.size()>0)
		{
			cinema_list.setAdapter(new ListAdapter(getActivity()));
		}
		else
		{
			// When offline with nothing loaded, nothing is fetched and the list stays blank.
			new BigerToast(getActivity(), "Internet connection not available!");
		}
		
		edtsearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only text counts as empty and brings back the full list, but matching
				// uses the untrimmed text, so a leading space must also match the field.
				if(!edtsearch.getText().toString().trim().equals(""))
				{
				
					sort_list_data = new ArrayList<LinkedHashMap<String,String>>();
					search_list.setVisibility(View.VISIBLE);
					cinema_list.setVisibility(View.GONE);
					textlength = edtsearch.getText().length();
					// Prefix match of the search text against name, address or start date
					for (int i=0;i<event_ids.size();i++){
						// An event is checked only if the text fits inside at least one field,
						// because subSequence throws when asked for more characters than the field
						// has.
						if(textlength<=result.get(event_ids.get(i)).get("Event Name").length() 
								|| textlength<=result.get(event_ids.get(i)).get("Event Address").length()
								|| textlength<=result.get(event_ids.get(i)).get("Event Startdate").length()){

							// Fields shorter than the text are skipped and the next one tried, in
							// the order name, address, start date; the else-if chains add each
							// event at most once per pass.
							if(textlength>result.get(event_ids.get(i)).get("Event Name").length()){
								// Here both name and address are shorter than the text, so only
								// the start date remains, and the check at the top guarantees it
								// is long enough.
								if(textlength>result.get(event_ids.get(i)).get("Event Address").length()){
									  if(edtsearch.getText().toString().equalsIgnoreCase((String)result.get(event_ids.get(i)).get("Event Startdate").subSequence(0, textlength)))
									 {
										  sort_list_data.add(result.get(event_ids.get(i)));
									 }
								}else{
									  if(edtsearch.getText().toString().equalsIgnoreCase((String)result.get(event_ids.get(i)).get("Event Address").subSequence(0, textlength)))
									 {
										  sort_list_data.add(result.get(event_ids.get(i)));
									 }
									  else  if(textlength<=result.get(event_ids.get(i)).get("Event Startdate").length()
											  && edtsearch.getText().toString().equalsIgnoreCase((String)result.get(event_ids.get(i)).get("Event Startdate").subSequence(0, textlength)))
									 {
										  sort_list_data.add(result.get(event_ids.get(i)));
									 }
								}
							}else{
								  // Example: typing "ro" matches name "Rock Night" because its
								  // first two characters "Ro" equal "ro" ignoring case. As dates
								  // are stored day first, "05" matches events starting on the
								  // fifth day of any month.
								  if(edtsearch.getText().toString().equalsIgnoreCase((String)result.get(event_ids.get(i)).get("Event Name").subSequence(0, textlength)))
								 {
									  sort_list_data.add(result.get(event_ids.get(i)));
								 }
								  else if(textlength<=result.get(event_ids.get(i)).get("Event Address").length()
										  && edtsearch.getText().toString().equalsIgnoreCase((String)result.get(event_ids.get(i)).get("Event Address").subSequence(0, textlength)))
								 {
									  sort_list_data.add(result.get(event_ids.get(i)));
								 }
								  else if(textlength<=result.get(event_ids.get(i)).get("Event Startdate").length()
										  && edtsearch.getText().toString().equalsIgnoreCase((String)result.get(event_ids.get(i)).get("Event Startdate").subSequence(0, textlength)))
								 {
									  sort_list_data.add(result.get(event_ids.get(i)));
								 }
							}
						}			
					}
					// A fresh adapter each time makes the list show the newly built
					// sort_list_data.
					search_list.setAdapter(new SearchListAdapter(getActivity()));
				}else{
					// sort_list_data is left as it was; only the visibility swaps back.
					search_list.setVisibility(View.GONE);
					cinema_list.setVisibility(View.VISIBLE);
					
				}
				
			}
		});
		
		return event_view;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * True as soon as any network reported by getAllNetworkInfo is CONNECTED; false when the
	 * service or the array is null.
	 */
	public boolean isConnectingToInternet() {
		  ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		    if (connectivity != null) {
		        NetworkInfo[] info = connectivity.getAllNetworkInfo();
		        if (info != null) {
		            for (int i = 0; i < info.length; i++) {
		                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
		                    return true;
		                }
		            }
		        }   
		    }
		    return false;
		}

	/**
	 * UTF-8 is a charset every Java platform must support, so the checked exception is rethrown
	 * unchecked. URLEncoder turns spaces into "+", so the later replaceAll(" ", "%20") only
	 * changes spaces in BASE_URL.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * onPreExecute shows the dialog on the main thread, doInBackground requests and parses, and
	 * onPostExecute binds the list back on the main thread.
	 */
	private class GetEventsTask extends AsyncTask<Void, Void, Boolean>{

		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			JSONParser jsonParser= new JSONParser();
			// Example: a title "Rock & Pop" is sent as event_cat=Rock+%26+Pop.
			String url= getString(R.string.BASE_URL)+"event_by_cat.php?event_cat="+encodeParam(eventcat_title);
			JSONObject jObj=jsonParser.getJSONFromUrl(url.replaceAll(" ", "%20"));
			JSONArray jArray=null;
			try {
				// A response without a "results" array leaves jArray null, so the lists below end
				// up empty.
				jArray=jObj.getJSONArray("results");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Fresh lists are assigned, not cleared; ListAdapter reads the outer data field on
			// every call, so an already bound adapter sees the new list.
			data=new ArrayList<LinkedHashMap<String,String>>();
			result  = new LinkedHashMap<String, LinkedHashMap<String, String>>();
			event_ids = new ArrayList<String>();
			if(jArray!=null){
				try{
					for(int i=0;i<jArray.length();i++)
					{
						singleMap=new LinkedHashMap<String, String>();
						singleMap.put("Event Id", jArray.getJSONObject(i).getString("Event Id"));
						singleMap.put("Event Name", jArray.getJSONObject(i).getString("Event Name"));
						singleMap.put("Event Address", jArray.getJSONObject(i).getString("Event Address"));
						
						// Dates arrive as year-month-day and are stored as day-month-year
						String stardate=jArray.getJSONObject(i).getString("Event Startdate");
						// The server sends year-month-day, so parts 0, 1 and 2 are year, month and
						// day; a value with fewer than three parts throws and is caught below.
						String stdatearr[]=stardate.split("-");
						String month=stdatearr[1];
						String year=stdatearr[0];
						String date=stdatearr[2];
						
						String finalstartdat=date+"-"+month+"-"+year;
						
						singleMap.put("Event Startdate", finalstartdat);
						
						String enddate=jArray.getJSONObject(i).getString("Event Enddate");
						
						// End dates get the same day-month-year reordering as start dates.
						String enddatearr[]=enddate.split("-");
						String enmonth=enddatearr[1];
						String enyear=enddatearr[0];
						String endate=enddatearr[2];
						
						String finalenddat=endate+"-"+enmonth+"-"+enyear;
						singleMap.put("Event Enddate", finalenddat);					
						
						singleMap.put("Event Starttime", jArray.getJSONObject(i).getString("Event Starttime"));
						singleMap.put("Event Endtime", jArray.getJSONObject(i).getString("Event Endtime"));
						singleMap.put("Regular Price", jArray.getJSONObject(i).getString("Regular Price"));
						singleMap.put("Regular Seat", jArray.getJSONObject(i).getString("Regular Seat"));
						singleMap.put("VIP Price", jArray.getJSONObject(i).getString("VIP Price"));
						singleMap.put("VIP Seat", jArray.getJSONObject(i).getString("VIP Seat"));
						singleMap.put("VVIP Price", jArray.getJSONObject(i).getString("VVIP Price"));
						singleMap.put("VVIP Seat", jArray.getJSONObject(i).getString("VVIP Seat"));
						// Stored as sent; spaces are replaced with %20 only when the image is
						// displayed.
						singleMap.put("Image", jArray.getJSONObject(i).getString("Image"));
						singleMap.put("Convenience", jArray.getJSONObject(i).getString("Convenience"));
						
						result.put(jArray.getJSONObject(i).getString("Event Id"),singleMap);
						// Listed only now, so a search typed meanwhile finds each listed id in result.
						event_ids.add(jArray.getJSONObject(i).getString("Event Id"));
						data.add(singleMap);
					}
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			// The result is always true and onPostExecute does not read it.
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Stops here when the fragment is no longer attached, since getActivity would give no
			// context for the adapter.
			if(!isAdded()) return;
			dialog.dismiss();
			cinema_list.setAdapter(new ListAdapter(getActivity()));
		}
		
	}
	
	
	/**
	 * Rows for data, built with the view holder pattern: a row is inflated and its views looked up
	 * once, then reused through its tag.
	 */
	public class ListAdapter extends BaseAdapter{
		Context context;
		/**
		 * Reassigned on every getView call, so it only ever holds the holder of the row being
		 * bound.
		 */
		Holder holder=null;
		/**
		 * A new loader is made each time a row is inflated, and the most recent one serves every
		 * row bound after that, recycled rows included.
		 */
		ImageLoader loader;
		
		public ListAdapter(Context context)
		{
			this.context=context;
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

		@Override
		public View getView(final int position , View convertView, final ViewGroup parent) {
			View row=convertView;
			
			if(convertView==null)
			{
				row=((Activity)context).getLayoutInflater().inflate(R.layout.event_list_item, parent,false);
				
				holder=new Holder();
				loader = new ImageLoader(getActivity());
				
				holder.event_name=(TextView) row.findViewById(R.id.event_name);
				holder.event_address=(TextView) row.findViewById(R.id.event_address);
				holder.event_stdate=(TextView) row.findViewById(R.id.event_stdate);
				holder.event_eddate=(TextView) row.findViewById(R.id.event_eddate);
				holder.event_image=(ImageView) row.findViewById(R.id.event_image);
				
				row.setTag(holder);
			}
			else{
				holder=(Holder) row.getTag();
			}
			
			holder.event_name.setText(data.get(position).get("Event Name"));
			holder.event_address.setText(data.get(position).get("Event Address"));
			holder.event_stdate.setText(data.get(position).get("Event Startdate"));
			holder.event_eddate.setText(data.get(position).get("Event Enddate"));
			
			// Spaces in the image path are turned into %20 before loading.
			String image=data.get(position).get("Image").replaceAll(" ", "%20");
			loader.DisplayImage(image,holder.event_image);
			
			// A new listener on each bind captures the current position, so a recycled row opens
			// the event it now shows.
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The selected event reaches the next page through this static field, set
					// before that page is created.
					EventDateSelectionPage.selectedMap=data.get(position);
					Fragment fragment=new EventDateSelectionPage();
					FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.home_container, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
					// Back returns to this fragment instance, whose data is still filled, so
					// onCreateView rebinds without a new request.
					ft.addToBackStack(null);
					ft.commit();
				}
			});
			
			return row;
		}
	
	class Holder
	{
		TextView event_name,event_address,event_stdate,event_eddate;
		ImageView event_image;

	}
}
	 /**
	  * Same rows and tap handling as ListAdapter, but reads sort_list_data, which a text change
	  * replaces before a new adapter is set.
	  */
	 public class SearchListAdapter extends BaseAdapter
     {
          Context context;
          Holder holder=null;
          ImageLoader loader;
          
          public SearchListAdapter(Context context)
          {
               this.context=context;
          }
          
          @Override
          public int getCount() {
               return sort_list_data.size();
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
          public View getView(final int position , View convertView, final ViewGroup parent) {
               View row=convertView;
               
               if(convertView==null)
               {
                    row=((Activity)context).getLayoutInflater().inflate(R.layout.event_list_item, parent,false);
                    
                    holder=new Holder();
                    loader = new ImageLoader(getActivity());
                    
                    holder.event_name=(TextView) row.findViewById(R.id.event_name);
                    holder.event_address=(TextView) row.findViewById(R.id.event_address);
                    holder.event_stdate=(TextView) row.findViewById(R.id.event_stdate);
                    holder.event_eddate=(TextView) row.findViewById(R.id.event_eddate);
                    holder.event_image=(ImageView) row.findViewById(R.id.event_image);
                    
                    row.setTag(holder);
               }
               else{
                    holder=(Holder) row.getTag();
               }
               
               holder.event_name.setText(sort_list_data.get(position).get("Event Name"));
               holder.event_address.setText(sort_list_data.get(position).get("Event Address"));
               holder.event_stdate.setText(sort_list_data.get(position).get("Event Startdate"));
               holder.event_eddate.setText(sort_list_data.get(position).get("Event Enddate"));
               
               String image=sort_list_data.get(position).get("Image").replaceAll(" ", "%20");
               loader.DisplayImage(image,holder.event_image);
               
               row.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                         EventDateSelectionPage.selectedMap=sort_list_data.get(position);
                         Fragment fragment=new EventDateSelectionPage();
                         FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
                         ft.replace(R.id.home_container, fragment);
                         ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                         ft.addToBackStack(null);
                         ft.commit();
                    }
               });
               
               return row;
          }
          
          class Holder
          {
               TextView event_name,event_address,event_stdate,event_eddate;
               ImageView event_image;

          }
     }
}
