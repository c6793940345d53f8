/*
 * Shows a confirmation screen for an electricity, examination or event purchase and then carries
 * out the payment. Bundle arguments choose the category, fill the text views and hide rows that do
 * not apply. On pay, "classic" purchases are passed to Payment_Webview with a computed total. Any
 * other purchase type runs a chain of AsyncTasks. Electricity first does a SOAP recharge signed
 * with an MD5-of-SHA-1 checksum and then records the purchase on the app server; exam and event
 * purchases go straight to the server. On success an SMS may be sent, the balance for the purchase
 * type is reloaded into SharedPreferences, the shared progress dialog is dismissed and the back
 * stack is cleared.
 */
package com.lansano.mbills;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fragment whose fields carry state between onCreateView, the pay handler and the inner
 * AsyncTasks. Every inner task reads and writes these fields directly, so a task started later
 * sees the values set by an earlier one.
 */
public class EventConfirmPage extends Fragment {
	
	LinearLayout layoutName,layoutMeter,layoutLocation,layoutDate,layoutEmail,layoutProvider,layoutPhone;
	ImageView btnpay,btnback;
	TextView txtamount,txtconvenion,txtmeter,txtemail,txtname,txtdate,txtlocation,txtprovider,txtphone;
    /**
     * examprice holds the displayed amount in all three categories and is the base for both the
     * classic total and the server purchase price. electricity_price is set only for electricity
     * and is the amount sent in the SOAP recharge and its checksum.
     */
    String category,number,accountnumber,electricity_number,providerid,provider,batchid,convenice,examprice,electricity_price;
    String eventname,eventid,eventlocation,event_date,seat_type,seat_price,quantity;
    String email,studentname,examid;
    /**
     * One dialog is shared by a whole chain of tasks. The task that starts the chain creates and
     * shows it, and the last step dismisses it: either a failure branch or GetCredit, GetAgent or
     * GetPrimum.
     */
    public ProgressDialog topupDialog;
    String loginid,requestId,systemserviceId,electricity_company,publickey,anfnumber,emailid;
    /**
     * responseresult receives the SOAP ResponseDescription from ElectricityRechargeTask and is
     * checked in that task's onPostExecute.
     */
    String responseresult,checksum,responsedesc,responsecode;
    /**
     * SubmittExamCode builds message for exam purchases and SendSMS builds it for the other
     * categories; it is then sent as the SMS body. store_txnref copies txn_refno and is sent as
     * txn_ref with each server purchase.
     */
    String txn_refno,store_txnref,amount,message,exam_price,univercityname,exam_name,serial_code,exam_code,productid,productname;
    /**
     * sharedpreferences (MyPrefs) supplies emailKey and idKey for the request URLs. The other
     * three files receive balance details fetched after a successful purchase.
     */
    SharedPreferences sharedpreferences,creditpreferences,agentpreferences,primumpreferences;
    /**
     * Set by the electricity and exam purchase tasks just before they build their URL, and sent as
     * the price parameter.
     */
    float premiumamount;
    String purchase_type;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		 // Inflated without a parent view, so layout parameters from the container are not applied
		 // to the root.
		 View event_view= inflater.inflate(R.layout.event_confirm_screen, null);
		 
		 // The four preference files are opened here so the background tasks can read and write
		 // them later without touching the Activity.
		 sharedpreferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		 creditpreferences = getActivity().getSharedPreferences("MyCreditPrefs", Context.MODE_PRIVATE);
		 primumpreferences = getActivity().getSharedPreferences("MyPrimumPrefs", Context.MODE_PRIVATE);
		 agentpreferences = getActivity().getSharedPreferences("MyAgentmPrefs", Context.MODE_PRIVATE);
		 
		 txtname  = (TextView) event_view.findViewById(R.id.txtname);
		 txtdate  = (TextView) event_view.findViewById(R.id.txtdate);
		 txtlocation  = (TextView) event_view.findViewById(R.id.txtlocation);
		 txtamount  = (TextView) event_view.findViewById(R.id.txtamount);
	     txtconvenion  = (TextView) event_view.findViewById(R.id.txtconven);
	     txtmeter = (TextView) event_view.findViewById(R.id.txtmeter);
	     txtemail = (TextView) event_view.findViewById(R.id.txtemail);
	     txtprovider = (TextView) event_view.findViewById(R.id.txtprovider);
	     txtphone = (TextView) event_view.findViewById(R.id.txtphone);
	     
	     layoutName = (LinearLayout) event_view.findViewById(R.id.name_layout);
	     layoutMeter = (LinearLayout) event_view.findViewById(R.id.meter_layout);
	     layoutLocation = (LinearLayout) event_view.findViewById(R.id.location_layout);
	     layoutDate = (LinearLayout) event_view.findViewById(R.id.date_layout);
	     layoutEmail = (LinearLayout) event_view.findViewById(R.id.email_layout);
	     layoutProvider = (LinearLayout) event_view.findViewById(R.id.provider_layout);
	     layoutPhone = (LinearLayout) event_view.findViewById(R.id.phone_layout);
	     
	     btnpay = (ImageView) event_view.findViewById(R.id.btnpay);
	     btnback = (ImageView) event_view.findViewById(R.id.btnback);
	     
	     
	    // When "cat" is missing none of the branches run, so category and purchase_type stay null.
	    if(getArguments().getString("cat") !=null)
	    {
        // Each branch reads its own set of argument keys, hides the rows that do not apply and
        // fills the visible ones. The key strings must match exactly what the previous screen put
        // in the Bundle.
        if ("Electricity".equals(getArguments().getString("cat")))
        {
        	category = "Electricity";
        	number = getArguments().getString("Phone Number");
        	accountnumber =  getArguments().getString("Account Number");
        	electricity_number = getArguments().getString("Meter Number");
        	// "Price" is the recharge amount sent to the SOAP service. "AmountPrice" is what the
        	// screen shows and what the server purchase uses as its base price.
        	electricity_price = getArguments().getString("Price");
        	examprice = getArguments().getString("AmountPrice");
        	convenice = getArguments().getString("Convenincefee");
        	provider = getArguments().getString("Provider");
        	providerid = getArguments().getString("ProviderId");
        	batchid = getArguments().getString("batchid");
        	purchase_type = getArguments().getString("Purchase type");
        	layoutName.setVisibility(View.GONE);
        	layoutLocation.setVisibility(View.GONE);
        	layoutDate.setVisibility(View.GONE);
        	layoutEmail.setVisibility(View.GONE);
        	
        	txtmeter.setText(electricity_number);
        	txtamount.setText(examprice);
        	txtprovider.setText(provider);
        	txtphone.setText(number);
        	txtconvenion.setText(convenice);
        	
        }
     
        else if ("Examination".equals(getArguments().getString("cat")))
        {
        	// The convenience fee arrives under "Convenience" here, under "Convenincefee" for
        	// electricity and under "Event Convenince" for events.
        	category = "Examination";
        	examid = getArguments().getString("Examid");
        	examprice = getArguments().getString("Price");
        	email = getArguments().getString("Emailid");
        	number = getArguments().getString("Phone Number");
        	studentname = getArguments().getString("Name");
        	convenice = getArguments().getString("Convenience");
        	purchase_type = getArguments().getString("Purchase type");
	     
        	layoutMeter.setVisibility(View.GONE);
 	        layoutLocation.setVisibility(View.GONE);
 	        layoutDate.setVisibility(View.GONE);
 	        layoutProvider.setVisibility(View.GONE);
	     
             txtname.setText(studentname);
	         txtemail.setText(email);
	         txtphone.setText(number);
	         txtamount.setText(examprice);
	         txtconvenion.setText(convenice);
     	}
	     
        else if ("Event".equals(getArguments().getString("cat")))
        {
	         // For events the meter, provider, email and phone rows are hidden. Seat type, seat
	         // price, quantity and event id are not displayed and are only kept for the purchase
	         // request.
	         category = "Event";
	         examprice = getArguments().getString("Event Price");
	         eventid = getArguments().getString("EventId");
	         eventname = getArguments().getString("Event Name");
	         eventlocation = getArguments().getString("Event Location");
	         event_date = getArguments().getString("Event Date");
	         seat_type = getArguments().getString("Event Set Type");
	         seat_price = getArguments().getString("Event Seat Price");
	         quantity = getArguments().getString("Event Quantity");
	         convenice = getArguments().getString("Event Convenince");
	         purchase_type = getArguments().getString("Purchase type");
	         
	         layoutMeter.setVisibility(View.GONE);
	         layoutProvider.setVisibility(View.GONE);
	         layoutEmail.setVisibility(View.GONE);
	         layoutPhone.setVisibility(View.GONE);
	         
	         txtname.setText(eventname);
	         txtlocation.setText(eventlocation);
	         txtdate.setText(event_date);
	         txtamount.setText(examprice);
	         txtconvenion.setText(convenice);
        }
	    }
     // Dispatches first on category, then on purchase_type. "classic" hands off to Payment_Webview
     // with a Bundle; any other value runs the server purchase tasks directly.
     btnpay.setOnClickListener(new OnClickListener() {
    		
    	@Override
     	public void onClick(View v) {
    		
    		if(category.equals("Event"))
    		{
    				// The transaction reference is "01" followed by the current epoch
    				// milliseconds, so two taps within the same millisecond produce the same
    				// reference.
    				txn_refno="01"+System.currentTimeMillis();
           			store_txnref = txn_refno;
           			if(purchase_type.equals("classic"))
           			{
      	              Fragment lastFragment = new Payment_Webview();
       	              FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
       	      	      Bundle b = new Bundle();
       	      	      b.putString("cat","Event");
       	      	      b.putString("EventId",eventid);
       	      		  b.putString("Event Date",event_date);
       	      		  // The total is the integer price plus the fee parsed as a float, so "500"
       	      		  // and "50" give "550.0". examprice must be a whole number here or parseInt
       	      		  // throws.
       	      		  b.putString("Event Price",String.valueOf(Integer.parseInt(examprice)+Float.parseFloat(convenice)));
       	      		  b.putString("Event Set Type",seat_type);
       	      		  b.putString("Event Seat Price",seat_price);
       	      		  b.putString("Event Quantity",quantity);
       	      		  b.putString("Convenience",convenice);
    				  lastFragment.setArguments(b);
    	    	      // Replacing the container and adding to the back stack lets the back button
    	    	      // return to this confirmation screen.
    	    	      ft.replace(R.id.home_container, lastFragment);
    		          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
    		          ft.addToBackStack(null);
    		          ft.commit();
           			}
           			else
           			{
           				 new SubmitEventCode().execute();
           			}
    		}
    		else if(category.equals("Examination"))
    		{
    				txn_refno="01"+System.currentTimeMillis();
           			store_txnref = txn_refno;
           			if(purchase_type.equals("classic"))
           			{
      	              Fragment lastFragment = new Payment_Webview();
       	              FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
       	      	      Bundle b = new Bundle();
       	      	      b.putString("cat","Examination");
       	      	      b.putString("Examid",examid);
       	      		  b.putString("Emailid",email);
       	      	      b.putString("Phone Number",number);
       	      		  b.putString("Name",studentname);
       	      		  // Same integer-plus-float total as the event path. The raw fee is also
       	      		  // passed separately under "Convenience".
       	      		  b.putString("Price",String.valueOf(Integer.parseInt(examprice)+Float.parseFloat(convenice)));
       	      		  b.putString("Convenience",convenice);
    				  lastFragment.setArguments(b);
    	    	      ft.replace(R.id.home_container, lastFragment);
    		          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
    		          ft.addToBackStack(null);
    		          ft.commit();
           			}
           			else
           			{
           				
       	          		new SubmittExamCode().execute();
           			}
       		    }
    		else if(category.equals("Electricity"))
    		{
    			txn_refno="01"+System.currentTimeMillis();
       			store_txnref = txn_refno;
       			if(purchase_type.equals("classic"))
       			{
  	              Fragment lastFragment = new Payment_Webview();
   	              FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
   	      	      Bundle b = new Bundle();
   	      	      b.putString("cat","Electricity");
   	      	      b.putString("Account Number",accountnumber);
   	      	      b.putString("Meter Number",electricity_number);
   	      		  // The provider id is passed under both "CompanyId" and "ProviderId".
   	      		  b.putString("CompanyId",providerid);
   	      		  b.putString("ProviderId",providerid);
   	      		  b.putString("Provider",provider);
   	      		  b.putString("Phone Number",number);
   	      		  // Both values are parsed as floats, so decimal amounts are accepted: "99.5" with
   	      		  // a fee of "10" gives "109.5".
   	      		  b.putString("Price",String.valueOf(Float.parseFloat(examprice)+Float.parseFloat(convenice)));
   	      		  b.putString("Amount",examprice);
   	      		  b.putString("BatchId",batchid);
   	      		  b.putString("Convenience",convenice);
				  lastFragment.setArguments(b);
	    	      ft.replace(R.id.home_container, lastFragment);
		          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		          ft.addToBackStack(null);
		          ft.commit();
       			}
       			else
       			{
           			// A non-classic electricity purchase goes through the SOAP recharge first. The
           			// server purchase runs only if that recharge reports success.
           			new ElectricityRechargeTask().execute();
       			}
    		}
     	}
     });
     
     btnback.setOnClickListener(new OnClickListener() {
 		
 		@Override
      	public void onClick(View v) {
 			// Removes only the top back-stack entry, whereas the task callbacks clear the whole
 			// stack.
 			getFragmentManager().popBackStack();
 		}
 	});

	return event_view;
	}
	
	/**
	 * Hashes the text as ISO-8859-1 bytes, one byte per character, so the byte count matches the
	 * text.length() passed to update. Returns 40 lowercase hex characters.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException 
	{

        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

	 /**
	  * Writes two lowercase hex digits per byte, high nibble first. For byte 0xA3 the first pass
	  * emits 10 -> 'a' and the second emits 3 -> '3'.
	  */
	 private static String convertToHex(byte[] data) { 
	        StringBuilder buf = new StringBuilder();
	        for (byte abuf : data)
	        {
	            // The byte is sign-extended when promoted to int, so the mask after the shift is
	            // what keeps only the high nibble: -93 (0xA3) yields 0xA.
	            int halfbyte = (abuf >>> 4) & 0x0F;
	            int two_halfs = 0;
	            // The loop body runs exactly twice, because two_halfs is 0 at the first check and
	            // 1 at the second.
	            do {
	                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
	                halfbyte = abuf & 0x0F;
	            } 
	            while (two_halfs++ < 1);
	        }
	        return buf.toString();
	    }
	
	    /**
	     * Returns the MD5 digest of the string's bytes as lowercase hex; this is the final
	     * checksum sent with the electricity recharge.
	     */
	    public static String getMD5EncryptedString(String encTarget){
	        MessageDigest mdEnc = null;
	        try {
	            mdEnc = MessageDigest.getInstance("MD5");
	        } catch (NoSuchAlgorithmException e) {
	            System.out.println("Exception while encrypting to md5");
	            e.printStackTrace();
	        } 
	        mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
	        // Signum 1 makes BigInteger treat the digest as positive. toString drops leading
	        // zeros, so the loop pads the result back to the full 32 characters.
	        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
	        while ( md5.length() < 32 ) {
	            md5 = "0"+md5;
	        }
	        return md5;
	    }
	    
	    /**
	     * Returns the SHA-1 digest as hex without leading-zero padding, so the result can be
	     * shorter than 40 characters. If the algorithm is unavailable, the input key is returned
	     * unchanged.
	     */
	    public String getEncodedSha1Sum(String key) 
	    {	        
	        try {
	            MessageDigest md;
	            md = MessageDigest.getInstance("SHA1");
	            md.update(key.getBytes());
	            key = new BigInteger(1, md.digest()).toString(16);
	        } catch (NoSuchAlgorithmException ex) {    
	        }	        
	        return key;
	    }

	    /**
	     * URL-encodes one query value as UTF-8 and returns the raw string if encoding fails.
	     * Spaces become '+', so the later replace of spaces with %20 only affects values not
	     * passed through here.
	     */
	    private String encodeParam(String s)
	    {
	        try {
	            return URLEncoder.encode(s, "UTF-8");
	        } catch (UnsupportedEncodingException e) {
	            return s;
	        }
	    }
	    
	    /**
	     * Posts a FlexiRecharge SOAP request and returns the text of its ResponseDescription
	     * element. Returns null if the request, the read or the parse fails, or if the tag is
	     * absent.
	     */
	    public String getElectricitySoapResponse(String LoginID, String RequestId, String BatchId, String SystemServiceID,
	    		String ReferalNumber, String Amount, String FromANI, String Email, String Checksum) 
	    {
			String xml = "";

			// Parameter values are concatenated into the envelope exactly as given, in the order
			// the FlexiRecharge_Request body lists them.
			xml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
					"xmlns:res=\"http://topup-admin.example/WebService/reseller_iTopUp/reseller_iTopUp.wsdl.php\">" +
					"<soapenv:Header/><soapenv:Body><res:FlexiRecharge soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
					"<FlexiRecharge_Request xsi:type=\"xsd1:FlexiRecharge_Request\" xmlns:xsd1=\"http://soapinterop.org/xsd\">" +
					"<LoginId xsi:type=\"xsd:string\">" + LoginID + "</LoginId>" +
					"<RequestId xsi:type=\"xsd:string\">" + RequestId + "</RequestId>" + 
					"<BatchId xsi:type=\"xsd:string\">" + BatchId + "</BatchId>" + 
					"<SystemServiceID xsi:type=\"xsd:string\">" + SystemServiceID + "</SystemServiceID>" + 
					"<ReferalNumber xsi:type=\"xsd:string\">" + ReferalNumber + "</ReferalNumber>" + 
					"<Amount xsi:type=\"xsd:string\">" + Amount + "</Amount>" +
					"<FromANI xsi:type=\"xsd:string\">" + FromANI + "</FromANI>" +
					"<Email xsi:type=\"xsd:string\">" + Email + "</Email>" +
					"<Checksum xsi:type=\"xsd:string\">" + Checksum + "</Checksum>" +
					"</FlexiRecharge_Request>" +
					"</res:FlexiRecharge>" +
					"</soapenv:Body>" +
					"</soapenv:Envelope>";

			String TR_URL = "http://topup-admin.example/WebService/iTopUp/reseller_itopup.server.php?wsdl";
			HttpPost httpPost = new HttpPost(TR_URL);
			StringEntity entity;
			String result = null;
			try {
				entity = new StringEntity(xml, HTTP.UTF_8);
				// The text/xml content type with UTF-8 matches the charset given to the
				// StringEntity.
				httpPost.setHeader("Content-Type", "text/xml;charset=UTF-8");
				httpPost.setEntity(entity);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(httpPost);

				String response_string = EntityUtils.toString(response
						.getEntity());
				// A new client is built on every call, so its connection manager is shut down once
				// the body has been read.
				client.getConnectionManager().shutdown();
				Log.d("request", response_string);

				result = parseXMLForTag(response_string, "ResponseDescription");
				Log.d("result", result);
				

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;

		}

		/**
		 * Returns the contents of the first element named tag, re-emitting nested child elements
		 * as bare <name> and </name> markup without attributes. Returns null if the tag is not
		 * found or not closed, or if the XML cannot be parsed. For example, <A>x<B>y</B></A> with
		 * tag "A" gives "x<B>y</B>".
		 */
		public static String parseXMLForTag(String xml, String tag) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(xml));

				int eventType = parser.getEventType();
				boolean foundTag = false;
				StringBuilder tagContents = new StringBuilder();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:						
						// Once the opening tag has been seen, every later start tag and text node
						// is copied until the matching end tag returns.
						if (parser.getName().equals(tag)) {
							foundTag = true;
							
						} else if (foundTag) {
							tagContents.append("<" + parser.getName() + ">");
						}
						break;
						
					case XmlPullParser.TEXT:
						if (foundTag) {
							tagContents.append(parser.getText());
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals(tag)) {
							return tagContents.toString();
						} else if (foundTag) {
							tagContents
									.append("</" + parser.getName() + ">");
						}
						break;
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * First step of the electricity chain: performs the SOAP recharge off the UI thread and
		 * leaves its outcome in responseresult for onPostExecute.
		 */
		private class ElectricityRechargeTask extends AsyncTask<Void, Void, Boolean> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Created on the UI thread and left open on success so that a later task in the
				// chain can dismiss it.
				topupDialog = new ProgressDialog(
						getActivity());
				topupDialog.setMessage("Loading.....");
				topupDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				loginid = "YOUR_LOGIN_ID";
				// Each recharge request gets its own "01"+millis id, separate from store_txnref.
				requestId = "01"+System.currentTimeMillis();
				systemserviceId = "4";
				anfnumber = "5550100100";
				publickey = "YOUR_PUBLIC_KEY";
				// Reads the email from MyPrefs, or an empty string if none is stored.
				emailid = sharedpreferences.getString("emailKey", "").toString();
				
				// The fields are joined with '|' in the same order as the SOAP parameters, with
				// the public key appended. The key goes into the checksum but is never sent
				// itself.
				String s = loginid + "|" + requestId + "|" + batchid
						+ "|" + systemserviceId + "|" + accountnumber + "|"
						+ electricity_price + "|" + anfnumber + "|"
						+ emailid + "|" + publickey;
				
				// The checksum is the MD5 of the hex SHA-1 of the pipe-joined request fields
				String sha1 = null;
				try {
					sha1 = SHA1(s);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				checksum = getMD5EncryptedString(sha1);
				responseresult = getElectricitySoapResponse(loginid,
						requestId, batchid, systemserviceId, 
						accountnumber, electricity_price,
						anfnumber, emailid, checksum);
				
				// Always reports true; success is judged from responseresult instead.
				return true;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				// Only the exact text "Successfull" counts as success. In that case the SMS and
				// the server purchase are both started while the dialog stays open.
				if("Successfull".equals(responseresult))
	      		{
					new SendSMS().execute();
					new ProceedPurchaseElectricity().execute();
					
	      		}
				else
				{
					topupDialog.dismiss();
					BigerToast toast = new BigerToast(getActivity(), "Recharge UnSuccessful!");
	      		    // Popping with null and POP_BACK_STACK_INCLUSIVE removes every entry on the
	      		    // back stack.
	      		    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		}
		
		/**
		 * Second electricity step: records the purchase on the app server and, if that succeeds,
		 * reloads the balance that matches purchase_type.
		 */
		private class ProceedPurchaseElectricity extends AsyncTask<String, Void, Void>
	  	{
	  		private String result;
	  		private boolean isSuccessfull = false;
	  		float discount = 0;

	  		@Override
	  		protected Void doInBackground(String... params) 
	  		{
	  			// Every branch sets premiumamount to examprice plus the fee. Only the premium
	  			// branches can also set discount, which is sent as its own parameter.
	  			if(purchase_type.equals("Premium"))
	  	  			{
	  	  				// Reads the discount percentage stored in ElectricityPage's static list at
	  	  				// its static position.
	  	  				String primumdicount = ElectricityPage.preimum_discount.get(ElectricityPage.position).toString();
	  	  				if(primumdicount.equals(0))
	  	  				{
	  	  					premiumamount =Float.parseFloat(examprice)+Float.parseFloat(convenice);
	  	  				}
	  	  				else
	  	  				{
	  	  					// The discount is a percentage of examprice: 1000 at 5 gives
	  	  					// 1000*5/100.0 = 50.0. The percentage string must parse as an integer.
	  	  					discount =(Float.parseFloat(examprice)*Integer.parseInt(primumdicount)/100.0F);
	  	  					premiumamount =Float.parseFloat(examprice)+Float.parseFloat(convenice);
	  	  				}
	  	  			}
	  	  			else
	  	  			{
	  	  				premiumamount =Float.parseFloat(examprice)+Float.parseFloat(convenice);
	  	  			}
	  			
	  		        // Only email, mobile and meter number are URL-encoded; spaces in the other
	  		        // values become %20. price and discount are floats, so they appear as, for
	  		        // example, 1100.0 and 0.0.
	  		        String url = (getString(R.string.BASE_URL)+"purchase_electric_codeone.php?email="+encodeParam(sharedpreferences.getString("emailKey", "").toString())+"&mobile="+encodeParam(number)
	  		        		+"&meterno="+encodeParam(electricity_number)+"&userid="+sharedpreferences.getString("idKey", "").toString()+"&purchase_type="+purchase_type
	  		        		+"&companyid="+providerid+"&price="+premiumamount+"&txn_ref="+store_txnref+"&convenience="+convenice+"&discount="+discount).replace(" ", "%20");
	  		         
	  		        
	  		        try {
	  		        	JSONParser parser = new JSONParser();
	  		        	
	  		        	JSONObject jsonObject = parser.getJSONFromUrl(url);
	  		        
	  		        	JSONArray jArray = jsonObject.getJSONArray("results");
	  		       
	  		        	// Only the first row of the results array is read.
	  		        	JSONObject jobj = jArray.getJSONObject(0);
	  		        	result = jobj.getString("result").toString();
	  		        	
	  		        	// Success is a substring match on the result text. Any exception,
	  		        	// including an empty array, leaves isSuccessfull false.
	  		        	if(result.contains("successfully transaction"))
	  		      		{
	  		        		isSuccessfull = true;
	  		      		}
	  		      		else
	  		      		{
	  		      			isSuccessfull = false;
	  		      		}
	  		      	} 
	  		      	catch (Exception e)
	  		      	{
	  		      		e.printStackTrace();
	  		      	}
	  			return null;
	  		}
	  		
	  		@Override
	  		protected void onPostExecute(Void unused) 
	  		{
	  			super.onPostExecute(unused);
	  			if (isSuccessfull) 
	  			{
	  				// "credit" and "agent" reload their own balances; every other type, including
	  				// "Premium", reloads the premium balance.
	  				if(purchase_type.equals("credit"))
	  				{
	  					new GetCredit().execute();
	  				}
	  				else if(purchase_type.equals("agent"))
	  				{
	  					new GetAgent().execute();
	  				}
	  				else
	  				{
	  					new GetPrimum().execute();
	  				}
	  			}
				else
	   		     {
					// On failure this task only dismisses the dialog and shows a toast, leaving
					// the back stack unchanged.
					topupDialog.dismiss();
					new BigerToast(getActivity(), "transaction failed.");
	   		     }
	  			
	  			
	  		}

	  		@Override
	  		protected void onPreExecute() 
	  		{
	  			super.onPreExecute();
	  			
	  		}
	  	}
	 
	 /**
	  * Exam purchase for non-classic payments: sends the order to the app server, builds the SMS
	  * text from the returned exam details and, on success, continues to the SMS and the balance
	  * reload.
	  */
	 private class SubmittExamCode extends AsyncTask<String, Void, Void>
	 {
		private String result;
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;
		float discount = 0;
		
		@Override
		protected Void doInBackground(String... params) 
		{
			
			if(purchase_type.equals("Premium"))
  			{
  				// The discount percentage comes from a static field of ExaminationFillDataPage.
  				String primumdicount = ExaminationFillDataPage.priemumdiscount;
  				if(primumdicount.equals(0))
  				{
  					premiumamount =Integer.parseInt(String.valueOf(Integer.parseInt(examprice)+Float.parseFloat(convenice)));
  				}
  				else
  				{
  					// The discount is price times percentage over 100: 500 at 10 gives "5000",
  					// which parses to 5000.0 and divides to 50.0.
  					discount = Float.parseFloat(String.valueOf((Integer.parseInt(examprice)*Integer.parseInt(primumdicount))))/100;
  					premiumamount =Integer.parseInt(examprice)+Float.parseFloat(convenice);
  				}
  			}
  			else
  			{
  				// Non-premium exam purchases send the price without the convenience fee, which
  				// travels in its own parameter.
  				premiumamount =Integer.parseInt(examprice);
  			}
			
	         String url = (getString(R.string.BASE_URL)+"purchase_examination_code.php?email="+encodeParam(email)+"&mobile="+encodeParam(number)
	         			+"&examid="+examid+"&name="+encodeParam(studentname)+"&userid="+sharedpreferences.getString("idKey", "").toString()
	         			+"&txn_ref="+store_txnref+"&convenience="+convenice+"&purchase_type="+purchase_type+"&price="+premiumamount+"&discount="+discount).replace(" ", "%20");
	         
	        
	         try {
	         	JSONParser parser = new JSONParser();
	         	JSONObject jsonObject = parser.getJSONFromUrl(url);
	         	JSONArray jArray = jsonObject.getJSONArray("results");

	         	// Each row overwrites the same fields, so the last row's values are used. An empty
	         	// array leaves result null, so the later contains call throws and isSuccessfull
	         	// stays false.
	         	for (int i = 0; i < jArray.length(); i++) 
	         	{
	         		JSONObject jobj = jArray.getJSONObject(i);
	         		univercityname = jobj.getString("Univarsity Name").toString();
	         		exam_name = jobj.getString("Exam Name").toString();
	         		exam_price = jobj.getString("Exam Code Price").toString();
	         		exam_code = jobj.getString("Exam Code").toString();
	         		serial_code = jobj.getString("Serial Code").toString();
	         		result = jobj.getString("result").toString();
	         		
	         	}
	         	
	         	 // Stored in the shared message field so that SendSMS sends this text instead of
	         	 // building the electricity one.
	         	 message = "Thank you for transacting on the Samplestore. Your Exam details are : Univarsity Name:"+univercityname+" Exam Name:"+exam_name
	         			+" Serial Code:"+serial_code+" Exam Code:"+exam_code+" Exam Code Price:"+exam_price;
	         	
	         	if(result.contains("successfully transaction"))
	     		{
	     			isSuccessfull = true;
	     		}
	     		else
	     		{
	     			isSuccessfull = false;
	     		}
             	
	      } 
	      catch (Exception e)
	      {
	          e.printStackTrace();
	      }
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) 
		{
			
			if (isSuccessfull) 
			{
				// The SMS task is started before the balance reload; the two run as separate
				// tasks.
				new SendSMS().execute();
				
				if(purchase_type.equals("credit"))
  				{
  					new GetCredit().execute();
  				}
  				else if(purchase_type.equals("agent"))
  				{
  					new GetAgent().execute();
  				}
  				else
  				{
  					new GetPrimum().execute();
  				}
			}
			else
   		     {
				topupDialog.dismiss();
   		        BigerToast toast = new BigerToast(getActivity(), "transaction failed.");
   		        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
   		     }
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Opened here and dismissed later by the balance-reload task or by the failure branch.
			topupDialog = new ProgressDialog(
					getActivity());
			topupDialog.setTitle("Loading..");
			topupDialog.setMessage("Please wait....");
			topupDialog.show();
			
		}
	}

	 /**
	  * Sends the purchase confirmation to the customer's phone number through an HTTP SMS gateway.
	  * It touches no UI, so the flow does not depend on its outcome.
	  */
	 private class SendSMS extends AsyncTask<String, Void, Void>
		{
			private String result;
			@Override
			protected Void doInBackground(String... params) 
			{
				// Examination purchases already prepared their message
				if(!category.equals("Examination"))
				{
					// For every category other than Examination the text names the provider and
					// examprice, which suits the electricity path that starts this task.
					message = "Thank you for transacting on the Samplestore. Your Electricity details are : Provider Name:"+provider+" Amount:"+examprice;
				}
	          // The message and destination number are URL-encoded before being appended to the
	          // fixed gateway query.
	          String url = ("http://www.smslive247.com/http/index.aspx?cmd=sendquickmsg&owneremail=owner@sms-account.example&subacct=YOUR_SUBACCOUNT&subacctpwd=YOUR_SUBACCOUNT_PASSWORD"
	          		+ "&message="+encodeParam(message)+"&sender=Samplestore&sendto="+encodeParam(number)+"&msgtype=0").replace(" ", "%20");
	           
	          
	          try {
	          	JSONParser parser = new JSONParser();
	          	
	          	result = parser.getJSONFromUrlSMS(url);
	          		
	          	result.contains("OK:");
	          		 
		        } catch (Exception e)
		        {
					e.printStackTrace();
				}
			return null;
		}

	} 
	 
	 /**
	  * Event purchase for non-classic payments: sends the event order to the app server and, on
	  * success, reloads the balance. No SMS is sent for events.
	  */
	 private class SubmitEventCode extends AsyncTask<String, Void, Void>
	 {
		private String result;
		private boolean isSuccessfull = false;

			@Override
			protected Void doInBackground(String... params) {
		         // Only the email is URL-encoded. Spaces in the other values become %20 and all
		         // other characters are passed as given.
		         String url = (getString(R.string.BASE_URL)+"purchase_event.php?event_id="+eventid
		        			+"&seat_type="+seat_type+"&seat_price="+seat_price+"&userid="+sharedpreferences.getString("idKey", "").toString()
		        			+"&quantity="+quantity+"&date="+event_date+"&email="+encodeParam(sharedpreferences.getString("emailKey", "").toString())+"&txn_ref="+store_txnref
		        			+"&convenience="+convenice+"&purchase_type="+purchase_type).replace(" ", "%20");
		         
		         // Logs the full request URL at error level.
		         Log.e("purches : ", url);
		        
		         try {
		         	JSONParser parser = new JSONParser();
		         	JSONObject jsonObject = parser.getJSONFromUrl(url);
		         	JSONArray jArray = jsonObject.getJSONArray("results");

		         	// As with electricity, only the first row's result decides success.
		         	JSONObject jobj = jArray.getJSONObject(0);
		         	result = jobj.getString("result").toString();
		         	
		         	if(result.contains("successfully transaction"))
		     		{
		     			isSuccessfull = true;
		     		}
		     		else
		     		{
		     			isSuccessfull = false;
		     		}
		      } 
		      catch (Exception e)
		      {
		          e.printStackTrace();
		      }
			return null;
			}

			@Override
			protected void onPostExecute(Void unused) 
			{
				// Uses the same purchase_type dispatch as the other purchase tasks.
				if (isSuccessfull) 
				{
					if(purchase_type.equals("credit"))
	  				{
	  					new GetCredit().execute();
	  				}
	  				else if(purchase_type.equals("agent"))
	  				{
	  					new GetAgent().execute();
	  				}
	  				else
	  				{
	  					new GetPrimum().execute();
	  				}
				}
				else
	   		    {
					topupDialog.dismiss();
					BigerToast toast = new BigerToast(getActivity(), "transaction failed.");
	   		        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	   		     }
			}

			@Override
			protected void onPreExecute() 
			{
				super.onPreExecute();
				topupDialog = new ProgressDialog(
						getActivity());
				topupDialog.setTitle("Loading..");
				topupDialog.setMessage("Please wait....");
				topupDialog.show();
				
			}
		}
	    
	    /**
	     * Final step for credit purchases: reloads the user's credit details into MyCreditPrefs,
	     * then closes the dialog, shows a category-specific message and clears the back stack.
	     */
	    private class GetCredit extends AsyncTask<Void, Void, Boolean>
		 {

	    	 @Override
	         protected Boolean doInBackground(Void... params)
	         {
	          
	           String urlStr = (getString(R.string.BASE_URL)+"credit_amount.php?userid="
	        		   +sharedpreferences.getString("idKey", "").toString()).replace(" ", "%20");
	           try {
	               JSONParser parser = new JSONParser();	  
	               
	               JSONObject jsonObject = parser.getJSONFromUrl(urlStr);
	               JSONArray jArray = jsonObject.getJSONArray("results");
	   	     	
	               // Each row is committed separately, so with several rows the last row's values
	               // remain.
	               for (int i = 0; i < jArray.length(); i++) {
	   	     		JSONObject jobj = jArray.getJSONObject(i);
	   	     		
	   	     		final String custmertype = jobj.getString("Customer Type").toString();	   	     		
	   	     		SharedPreferences.Editor Credit = creditpreferences.edit();
	   	     		Credit.putString("usercustomertypeKey", jobj.getString("Customer Type").toString());
	   	     		Credit.putString("usercreditidKey", jobj.getString("Id").toString());
	   	     		Credit.putString("userchangepwdKey", jobj.getString("Change Password Option").toString());	   	     			
   	     			
	   	     		// Credit limit and block flag are written only for "Credit" customers; for
	   	     		// other types the previously stored values are kept.
	   	     		if (custmertype.equals("Credit"))
	   	     		{
	   	     			Credit.putString("usercreditKey", jobj.getString("Credit Limit").toString());
	   	     			Credit.putString("usercreditblockkey", jobj.getString("Block").toString());
	   	     		}	   
	   	     		Credit.commit();
	   	     	}    	
	           } catch (Exception e) {

	        	   e.printStackTrace(); 
	           }
				// The Boolean result is always null and onPostExecute does not use it.
				return null;
	         }

	        
	        @Override
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
	        	// Dismisses the dialog opened by whichever task started the chain.
	        	topupDialog.dismiss();
	        	// Any category other than Electricity or Event gets the examination message.
	        	if(category.equals("Electricity"))
	             {	
	             	BigerToast toast = new BigerToast(getActivity(), "Recharge Successful!");
	             }
	         	else if(category.equals("Event"))
	         	{
	         		BigerToast toast = new BigerToast(getActivity(), "BArcode sent to your email.");
	         	}
	         	else
	         	{
	         		BigerToast toast = new BigerToast(getActivity(), "You will get your examination code via email and via sms.");
	         	}
	        	getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	        	
		    }
		 }
	    
	    /**
	     * Final step for agent purchases: reloads the agent details into MyAgentmPrefs, then
	     * finishes the flow the same way as GetCredit.
	     */
	    private class GetAgent extends AsyncTask<Void, Void, Boolean>
		 {

	    	 @Override
	         protected Boolean doInBackground(Void... params)
	         {
	          
	          
	           String urlStr = (getString(R.string.BASE_URL)+"user_agent.php?userid="
		        		+sharedpreferences.getString("idKey", "").toString()).replace(" ", "%20");
	           try {
	               JSONParser parser = new JSONParser();	  
	               
	               JSONObject jsonObject = parser.getJSONFromUrl(urlStr);
	               JSONArray jArray = jsonObject.getJSONArray("results");
	   	     	
	               int agentsize = jArray.length();
	       		 // An empty result marks the user as not an agent by storing "0" as the type.
	       		 if(agentsize == 0)
	       		 {
	       			SharedPreferences.Editor Agent = agentpreferences.edit();
	       			Agent.putString("useragenttypeKey", "0");
	       			Agent.commit();
	       		 }
	       		 else
	       		 {
	       			 for (int i = 0; i < jArray.length(); i++) {
	   	     		JSONObject jobj = jArray.getJSONObject(i);
	   	     		
	   	     		final String custmertype = jobj.getString("isactive").toString();	   	     		
	   	     		SharedPreferences.Editor Agent = agentpreferences.edit();
	   	     		Agent.putString("useragenttypeKey",jobj.getString("isactive").toString());
	   	     		Agent.putString("useragentidKey", jobj.getString("id").toString());
	   	     		Agent.putString("useragentchangepwdKey", jobj.getString("Password Change").toString());	   	     			
	   	     		Agent.putString("useragentridKey", jobj.getString("R_id").toString());
	   	     		Agent.putString("useragentreferalemailKey", jobj.getString("Referal Email").toString());
	   	     		Agent.putString("useragentrtypeKey", jobj.getString("Agent Type").toString());
	   	     		
   	     			
	   	     		// The stored balance is the credit amount only when isactive is "unblock";
	   	     		// otherwise it is reset to "0.00".
	   	     		if (custmertype.equals("unblock"))
	   	     	{
	   	     			Agent.putString("useragentKey", jobj.getString("Credit Amount").toString());
	   	     }
	   	     		else
	   	     		{
	   	     			Agent.putString("useragentKey","0.00");
	   	     }
	   	     		Agent.commit();
	   	     	
	       		 }
	       	     }
	           } catch (Exception e) {
	        	   e.printStackTrace(); 
	           }
				return null;
	         }
	        @Override
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
	        	topupDialog.dismiss();
	        	if(category.equals("Electricity"))
	             {	
	             	BigerToast toast = new BigerToast(getActivity(), "Recharge Successful!");
	             }
	         	else if(category.equals("Event"))
	         	{
	         		BigerToast toast = new BigerToast(getActivity(), "BArcode sent to your email.");
	         	}
	         	else
	         	{
	         		BigerToast toast = new BigerToast(getActivity(), "You will get your examination code via email and via sms.");
	         	}
	        	getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		    }
		 }
	    
	    /**
	     * Final step for every other purchase type: reloads the premium details into MyPrimumPrefs
	     * and finishes the flow.
	     */
	    private class GetPrimum extends AsyncTask<Void, Void, Boolean>
		 {

	    	 @Override
	         protected Boolean doInBackground(Void... params)
	         {
	          
	          
	           String urlStr = (getString(R.string.BASE_URL)+"user_premium.php?userid="
		        		+sharedpreferences.getString("idKey", "").toString()).replace(" ", "%20");
	           try {
	               JSONParser parser = new JSONParser();	  
	               
	               JSONObject jsonObject = parser.getJSONFromUrl(urlStr);
	               JSONArray jArray = jsonObject.getJSONArray("results");
	   	     	
	               int primumsize = jArray.length();
	       		 // An empty result stores "0" as the premium type.
	       		 if(primumsize == 0)
	       		 {
	       			SharedPreferences.Editor Preimum = primumpreferences.edit();
	       			Preimum.putString("userprimumtypeKey", "0");
	       			Preimum.commit();
	       		 }
	       		 else
	       		 {
	       			 for (int i = 0; i < jArray.length(); i++) {
	   	     		JSONObject jobj = jArray.getJSONObject(i);
	   	     		
	   	     		final String custmertype = jobj.getString("Isactive").toString();	   	     		
	   	     		SharedPreferences.Editor Preimum = primumpreferences.edit();
	   	     		Preimum.putString("userprimumtypeKey", jobj.getString("Isactive").toString());
	   	     		Preimum.putString("userprimumidKey", jobj.getString("Id").toString());
	   	     		Preimum.putString("userprimumchangepwdKey", jobj.getString("Password Change").toString());	   	     			
   	     			
	   	     		// The premium balance is updated only when Isactive is "1"; otherwise the
	   	     		// previously stored userprimumKey remains.
	   	     		if (custmertype.equals("1"))
	   	     	{
	   	     			Preimum.putString("userprimumKey", jobj.getString("Credit Amount").toString());
	   	     }	   
	   	     		Preimum.commit();
	   	     	}
	       		 }
	           } catch (Exception e) {

	        	   e.printStackTrace(); 
	           }
				return null;
	         }
	        @Override
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
	        	topupDialog.dismiss();
	        	if(category.equals("Electricity"))
	             {	
	             	BigerToast toast = new BigerToast(getActivity(), "Recharge Successful!");
	             }
	         	else if(category.equals("Event"))
	         	{
	         		BigerToast toast = new BigerToast(getActivity(), "BArcode sent to your email.");
	         	}
	         	else
	         	{
	         		BigerToast toast = new BigerToast(getActivity(), "You will get your examination code via email and via sms.");
	         	}
	        	// Clears every back-stack entry, which ends the purchase flow after the message
	        	// has been shown.
	        	getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		    }
		 }

}
