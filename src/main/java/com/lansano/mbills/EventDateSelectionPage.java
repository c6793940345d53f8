/*
 * Shows one event's name, a chosen date and its start time, and lets the user pick among every
 * calendar day the event spans before moving on to the price page. onCreateView reads the event
 * from the static selectedMap, which must be filled before the fragment is created. It converts
 * the start and end dates to yyyy-MM-dd and passes them to dateCount, which fills dateItems with
 * one label per day. position indexes dateItems: the date dialog changes it, and tapping the time
 * hands the chosen label and the map to EventPricePage's static fields before swapping that page
 * in.
 */
package com.lansano.mbills;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class EventDateSelectionPage extends Fragment{
	TextView txtEvent,txtEventDate,txtEventTime;
	/**
	 * Set by the caller before this fragment is shown; it must hold "Event Name", "Event
	 * Startdate", "Event Enddate" and "Event Starttime", with both dates written day-month-year
	 * and separated by dashes.
	 */
	public static LinkedHashMap<String, String> selectedMap = new LinkedHashMap<String, String>();
	/**
	 * One label per day of the event, such as "5 March 2015", in calendar order; rebuilt by each
	 * dateCount call.
	 */
	ArrayList<String> dateItems = new ArrayList<String>();
	CharSequence[] items ;
	Date stdate,eddate;
	/**
	 * Index into dateItems of the date on screen; it starts at 0, so the first day of the event is
	 * shown until the user picks another.
	 */
	int position=0,difference;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View event_view=inflater.inflate(R.layout.event_date, null);

		txtEvent=(TextView)event_view.findViewById(R.id.txtevent_name);
		txtEventDate=(TextView)event_view.findViewById(R.id.event_date_selection_txt);
		txtEventTime=(TextView)event_view.findViewById(R.id.event_date_time);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try{
			// The stored date is day-month-year, so its parts are reordered to year-month-day to
			// match the parser, e.g. "05-03-2015" becomes "2015-03-05".
			String stardate = selectedMap.get("Event Startdate");
			String[] stdatearr = stardate.split("-");
			String month = stdatearr[1];
			String year = stdatearr[2];
			String date = stdatearr[0];
			String finalstartdat = year+"-"+month+"-"+date;
			stdate = format.parse(finalstartdat);
		}catch (ParseException e) {   
			e.printStackTrace();
		}

		try{
			String enddate = selectedMap.get("Event Enddate");
			String[] enddatearr = enddate.split("-");
			String enmonth = enddatearr[1];
			String enyear = enddatearr[2];
			String endate = enddatearr[0];
			String finalenddat = enyear+"-"+enmonth+"-"+endate;
			eddate = format.parse(finalenddat);
		}catch (ParseException e) {   
			e.printStackTrace();
		}

		// Both dates are formatted back to strings because dateCount takes yyyy-MM-dd text rather
		// than Date objects.
		dateCount(format.format(stdate),format.format(eddate));
		txtEvent.setText(selectedMap.get("Event Name"));

		txtEventDate.setText(dateItems.get(position));
		txtEventTime.setText(selectedMap.get("Event Starttime"));

		txtEventDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A one-day event has nothing to choose, so the dialog opens only when there are
				// two or more dates.
				if(dateItems.size() != 1){
					setEventDate();
				}
			}
		});
		txtEventTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The target page reads these static fields when it builds itself, so they must be
				// set before the transaction is committed.
				EventPricePage.selectedDate = dateItems.get(position);
				EventPricePage.selectedMap  = selectedMap;
				Fragment fragment = new EventPricePage();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.home_container,fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		return event_view;
	}

	public void setEventDate(){

		// The dialog builder needs a CharSequence array, so the labels are copied in the same
		// order as dateItems, keeping the tapped index equal to a dateItems index.
		items = new CharSequence[dateItems.size()];
		for(int i=0;i<dateItems.size();i++){

			items[i] = dateItems.get(i).toString();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Event Dates");
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				// Saving the index, not the label, lets the time listener later read the chosen
				// date from dateItems.
				position = item;
				txtEventDate.setText(dateItems.get(position).toString());
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Maps Calendar's zero-based month index to its English name, so 0 gives "January" and 11
	 * gives "December"; any other value returns an empty string.
	 */
	public String getMonthName(int month){

		String monthname = "";
		switch (month) {
		case 0: monthname = "January";
		break;
		case 1: monthname = "February";
		break;
		case 2: monthname = "March";
		break;
		case 3: monthname = "April";
		break;
		case 4: monthname = "May";
		break;
		case 5: monthname = "June";
		break;
		case 6: monthname = "July";
		break;
		case 7: monthname = "August";
		break;
		case 8: monthname = "September";
		break;
		case 9: monthname = "October";
		break;
		case 10: monthname = "November";
		break;
		case 11: monthname = "December";
		break;

		default:
			break;
		}
		return monthname;
	}

	// Fills dateItems with every day from startDate to endDate.
	public void dateCount(String startDate,String endDate){
		// Cleared first so a repeat call does not append a second copy of the range.
		dateItems.clear();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
		Date stDate = null,enDate = null;

		//Date parsing from the string.
		try {
			stDate = dateFormat.parse(startDate);
			enDate = dateFormat.parse(endDate);

		} catch(ParseException e) {
			e.printStackTrace();
		}


		Calendar stcal = Calendar.getInstance();
		stcal.setTime(stDate);
		Calendar edcal = Calendar.getInstance();
		edcal.setTime(enDate);

		String yearString,monthString,dateString = "";



		int stmonth = stcal.get(Calendar.MONTH);
		int edmonth = edcal.get(Calendar.MONTH);
		int styear = stcal.get(Calendar.YEAR);
		int edyear = edcal.get(Calendar.YEAR);



		// Expects startDate no later than endDate; three cases follow: same month, same year
		// across months, and across years.
		if(styear == edyear){

			if(stmonth == edmonth){

				monthString = String.valueOf(stmonth);
				yearString = String.valueOf(styear);
				// Same month: e.g. 3 to 5 June adds 3, 4 and 5 June.
				for(int i = stcal.get(Calendar.DAY_OF_MONTH);i <= edcal.get(Calendar.DAY_OF_MONTH);i++){

					dateString += i+",";
					dateItems.add(String.valueOf(i)+" "+getMonthName(Integer.parseInt(monthString))+" "+yearString);
				}
			}else{
				yearString = String.valueOf(styear);
				int i = stcal.get(Calendar.DAY_OF_MONTH);
				// Walks each month before the end month, starting at the start day in the first
				// month and at 1 after that; the month length comes from a calendar set to the
				// first of that month, so 2016 February runs to 29.
				while(stmonth != edmonth){
					Calendar dummycal = Calendar.getInstance();
					dummycal.set(styear, stmonth , 1);
					for(int j =i;j<=dummycal.getActualMaximum(Calendar.DAY_OF_MONTH);j++){

						dateString +=j+",";
						dateItems.add(String.valueOf(j)+" "+getMonthName(stmonth)+" "+yearString);
					}
					i=1;
					dateString += getMonthName(stmonth)+",";
					stmonth++;
				}

				// The end month always runs from 1 to the end day; e.g. 30 January to 2 March 2015
				// gives 30 and 31 January, 1 to 28 February, then 1 and 2 March.
				for(int k=1;k<=edcal.get(Calendar.DAY_OF_MONTH);k++){

					dateString += k+",";
					dateItems.add(String.valueOf(k)+" "+getMonthName(stmonth)+" "+yearString);
				}
				dateString += getMonthName(stmonth) ;
				dateString+=" "+yearString;
			}
		}else{

			// Fills every year before the end year from its start month through December.
			int i = styear;
			while(i != edyear){
				int startMonth = stcal.get(Calendar.MONTH);
				int j=startMonth;
				// Only the first year begins at the start day; resetting stcal to 1 January at the
				// bottom of the loop makes each later year start on its first day.
				int k = stcal.get(Calendar.DAY_OF_MONTH);
				while(j <= 11){
					Calendar dummycal = Calendar.getInstance();
					dummycal.set(i, j , 1);
					for(int l=k;l<=dummycal.getActualMaximum(Calendar.DAY_OF_MONTH);l++){

						dateString +=l+",";
						dateItems.add(String.valueOf(l)+" "+getMonthName(j)+" "+i);
					}
					k=1;
					dateString += getMonthName(j)+",";
					j++;
				}
				dateString += i+",";
				// Years after the first run from 1 January.
				stcal.set(i + 1, Calendar.JANUARY, 1);
				i++;
			}

			// The end year always begins in January; e.g. 30 December 2014 to 2 February 2015
			// gives 30 and 31 December 2014, all of January 2015, then 1 and 2 February.
			int month = 0;
			if(month == edmonth){

				// An end date in January needs only days 1 to the end day.
				for(int m=1;m<=edcal.get(Calendar.DAY_OF_MONTH);m++){

					dateString += m+",";
					dateItems.add(String.valueOf(m)+" "+getMonthName(month)+" "+edyear);
				}
				dateString += " "+getMonthName(month);
				dateString+=" "+edyear;
			}else{
				int p=1;
				// Full months from January up to the month before the end month; p stays 1 because
				// no partial first month occurs here.
				while(month != edmonth){
					Calendar dummycal = Calendar.getInstance();
					dummycal.set(edyear, month , 1);
					for(int j=p;j<=dummycal.getActualMaximum(Calendar.DAY_OF_MONTH);j++){

						dateString +=j+",";
						dateItems.add(String.valueOf(j)+" "+getMonthName(month)+" "+edyear);
					}
					p=1;
					dateString += getMonthName(month)+",";
					month++;
				}
				// Then the end month from 1 to the end day.
				for(int k=1;k<=edcal.get(Calendar.DAY_OF_MONTH);k++){

					dateString += k+",";
					dateItems.add(String.valueOf(k)+" "+getMonthName(month)+" "+edyear);
				}
				dateString += getMonthName(month) ;
				dateString+=" "+edyear;
			}
		}
	}
}
