/*
 * Lists the event categories fetched from the server and opens EventPage for the tapped one.
 * onCreateView starts GetEventsTask when online with nothing loaded, otherwise rebinds titles
 * already held by this fragment instance or shows a message. The task fills event_catid and
 * event_cattitle side by side and binds ListAdapter when done. A tap passes the category title,
 * not its id, to EventPage under "catname".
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event_CategoryPage extends Fragment {

	/**
	 * Ids at the same index as their titles in event_cattitle.
	 */
	ArrayList<String> event_catid=new ArrayList<String>();
	ArrayList<String> event_cattitle=new ArrayList<String>();

	ListView cinema_list;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View event_view=inflater.inflate(R.layout.event_cat_layout, null);
		cinema_list=(ListView) event_view.findViewById(R.id.cinema_list);
		// Same four cases as the event list: fetch, rebind while online, rebind while offline, or
		// message only.
		if(this.isConnectingToInternet())
		{
			if(event_cattitle.size()<=0)
			{
				new GetEventsTask().execute();
			}
			else
			{
				cinema_list.setAdapter(new ListAdapter(getActivity()));
			}
		}
		else if(event_cattitle.size()>0)
		{
			cinema_list.setAdapter(new ListAdapter(getActivity()));
		}
		else
		{
			new BigerToast(getActivity(), "Internet connection not available!");
		}
		return event_view;
	}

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
			// All categories are requested, with no query parameters.
			String url= getString(R.string.BASE_URL)+"event_all_cat.php";
			JSONObject jObj=jsonParser.getJSONFromUrl(url.replaceAll(" ", "%20"));
			JSONArray jArray=null;
			try {
				// Without a "results" array jArray stays null and both lists end up empty.
				jArray=jObj.getJSONArray("results");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			event_catid=new ArrayList<String>();
			event_cattitle=new ArrayList<String>();
			if(jArray!=null){
				try{
					for(int i=0;i<jArray.length();i++)
					{
						// Id and title are added one after the other, so an element missing "Cat
						// Name" leaves event_catid one entry longer; the loop stops at that
						// element.
						event_catid.add(jArray.getJSONObject(i).getString("Id"));
						event_cattitle.add(jArray.getJSONObject(i).getString("Cat Name"));
					}
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Nothing is bound once the fragment has been detached.
			if(!isAdded()) return;
			dialog.dismiss();
			cinema_list.setAdapter(new ListAdapter(getActivity()));
		}
		
	}
	
	
	public class ListAdapter extends BaseAdapter{
		Context context;
		Holder holder=null;
		ImageLoader loader;
		
		public ListAdapter(Context context)
		{
			this.context=context;
		}
		
		@Override
		public int getCount() {
			// The count comes from titles alone, the only list getView reads.
			return event_cattitle.size();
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
				row=((Activity)context).getLayoutInflater().inflate(R.layout.event_cat_list_item, parent,false);
				holder=new Holder();
				loader = new ImageLoader(getActivity());
				
				holder.event_name=(TextView) row.findViewById(R.id.event_date_selection_txt);
				
				row.setTag(holder);
			}
			else{
				holder=(Holder) row.getTag();
			}
			
			// Rows are reused through their tag, so the title is set on every bind.
			holder.event_name.setText(event_cattitle.get(position).toString());
			
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Fragment fragment=new EventPage();
					FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					// EventPage reads this title in onCreateView and sends it URL-encoded as its
					// event_cat parameter.
					bundle.putString("catname",event_cattitle.get(position).toString());
					fragment.setArguments(bundle);
					ft.replace(R.id.home_container, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
					// Back returns here with the categories still held, so they are rebound
					// without a new request.
					ft.addToBackStack(null);
					ft.commit();
				}
			});
			
			return row;
		}
	
	class Holder
	{
		TextView event_name;

	}
}
}
