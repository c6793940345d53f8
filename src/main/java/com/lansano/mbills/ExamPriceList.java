/*
 * Lists exam types from the static selectedData and opens ExaminationFillDataPage for the tapped
 * one. Nothing is fetched here: the list must be filled before this fragment is shown, and
 * ListAdapter reads it on every call. A tap copies the entry's id, price, convenience fee and
 * premium discount into the next page's arguments.
 */
package com.lansano.mbills;

import android.app.Activity;
import android.content.Context;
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

public class ExamPriceList extends Fragment{

	ListView exam_company_list;
	TextView header;
	/**
	 * Static, so it is shared by every instance and outlives this fragment; while empty the list
	 * shows no rows.
	 */
	public static ArrayList<LinkedHashMap<String,String>> selectedData=new ArrayList<LinkedHashMap<String,String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View event_view=inflater.inflate(R.layout.exam_price_home, null);
		exam_company_list=(ListView) event_view.findViewById(R.id.exam_price_list);
		header=(TextView) event_view.findViewById(R.id.header);
		header.setText("Select Exam Type");
		
		// The adapter is bound at once, since the data is already in memory.
		exam_company_list.setAdapter(new ListAdapter(getActivity()));
		return event_view;
	}

	public class ListAdapter extends BaseAdapter{
		Context context;
		Holder holder=null;
		
		public ListAdapter(Context context)
		{
			this.context=context;
		}
		
		@Override
		public int getCount() {
			return selectedData.size();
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
				row=((Activity)context).getLayoutInflater().inflate(R.layout.exam_list_item, parent,false);
				
				holder=new Holder();
				holder.exam_name=(TextView) row.findViewById(R.id.exam_name);
				
				row.setTag(holder);
			}
			else{
				holder=(Holder) row.getTag();
			}
			
			// Rows are reused through their tag, so the name is set on every bind.
			holder.exam_name.setText(selectedData.get(position).get("Exam Name"));
			
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Fragment fragment=new ExaminationFillDataPage();
					FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					// The next page reads these exact keys; the discount is taken from "Premium
					// Discount" in the map but stored as "Preimum Discount".
					bundle.putString("ExamId",selectedData.get(position).get("Exam Id"));
					bundle.putString("Exam Price",selectedData.get(position).get("Exam Price"));
					bundle.putString("Convenience",selectedData.get(position).get("Convenience"));
					bundle.putString("Preimum Discount",selectedData.get(position).get("Premium Discount"));
					fragment.setArguments(bundle);
					ft.replace(R.id.home_container, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
					ft.addToBackStack(null);
					ft.commit();
				}
			});
			
			return row;
		}
	
	/**
	 * Views of one row, kept in the row's tag so recycled rows skip findViewById.
	 */
	class Holder
	{
		TextView exam_serial,exam_name,exam_price;

	}
}

}
