/*
 * Runs one purchase through a web payment page and then completes it with the back end for its
 * product type. onCreateView copies the fragment arguments into fields, picks a category (0
 * top-up, 1 examination, 2 electricity, 3 event, 4 DTH, 5 data) and shows a confirmation dialog;
 * tapping Pay runs LoadURL, which loads the payment page with the total in kobo. When the WebView
 * finishes the gateway's response page, CheckWebPayResponse fetches the result code and, on
 * approval, starts the category's task, which posts a SOAP recharge or calls a purchase URL and
 * may send an SMS. All steps share the fragment's fields (prices, transaction reference, message,
 * response strings), so each value must be set before the step that reads it.
 */
package com.lansano.mbills;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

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
 * Every step keeps its inputs and outputs in the fields below rather than passing them along, so
 * each task reads what onCreateView, LoadURL or an earlier task left there; every task is started
 * with an empty execute().
 */
public class Payment_Webview extends Fragment {

	WebView webview;
	ProgressBar web_progress;

	SharedPreferences sharedpreferences;
	/**
	 * Name of the private SharedPreferences file; the code reads the keys idKey (sent as userid)
	 * and emailKey from it, falling back to an empty string when a key is missing.
	 */
	public static final String MyPREFERENCES = "MyPrefs";

	/**
	 * Product category chosen from the cat argument: 0 top-up (also the fallback), 1 examination,
	 * 2 electricity, 3 event, 4 DTH, 5 data. It decides whether convenience is added to the
	 * charged total and which task CheckWebPayResponse starts after approval.
	 */
	int category = 0;
	String loginid;
	String requestId;
	String systemserviceId;
	String number;
	/**
	 * examprice is the base price the charged total is built from and that purchase URLs send;
	 * amount is the Price argument that goes into the recharge checksum key and the SOAP Amount,
	 * and ElectricityRechargeTask overwrites it with a kobo value.
	 */
	String amount, examprice;
	String anfnumber;
	String emailid;
	String batchid;
	String provider;
	String publickey;
	String checksum;
	/**
	 * ResponseDescription text of the last SOAP recharge, or null when the call or the parse
	 * failed; the recharge tasks count only the exact string "Successfull" as success.
	 */
	String responseresult;
	/**
	 * SMS body built by the electricity, DTH, data and exam flows and read later by SendSMS; the
	 * top-up and event flows leave it unset.
	 */
	String message;
	public static ArrayList<String> attachmentUrls = null;

	String studentname;
	String email;
	String exam_price;
	String exam_code;
	String exam_name;
	String serial_code;
	String univercityname;
	String convenience;
	String examid;
	String txn_refno;
	/**
	 * Charged total in kobo as a string, set by LoadURL and sent again by CheckWebPayResponse so
	 * the status query names the same amount as the payment page.
	 */
	String kobovalue;
	String store_txnref;
	public static String strTotalAmount;
	String productid, productname;

	//event
	String eventid;
	String seat_type;
	String seat_price;
	String quantity;
	String event_date;
	public static Activity activity;
	/**
	 * Progress dialog shared by LoadURL, which creates it, and webClient.onPageFinished, which
	 * dismisses it; it stays null until the first LoadURL runs.
	 */
	ProgressDialog dialog;

	String electricity_company;
	String electricity_number;
	String electricity_price;
	String smartcard;
	String strelect_price;
	/**
	 * Electricity provider id, sent as companyid by ProceedPurchaseElectricity, whereas
	 * ElectricityCode sends electricity_company (the CompanyId argument).
	 */
	String providerid;
	
	//web pay
	String responsecode, responsedesc;

	/**
	 * Copies the arguments for the chosen cat into fields, creates the transaction reference and
	 * shows a confirmation dialog with the total; nothing loads until Pay is tapped. The fragment
	 * must have an arguments Bundle, because getArguments() is dereferenced directly.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.payment_webview, null);
		webview = (WebView)rootView.findViewById(R.id.payment_webview);
		web_progress = (ProgressBar)rootView.findViewById(R.id.web_progress);

		// Each branch matches cat exactly; any other non-null value lands in the last branch as
		// category 0 (Topup).
		if(getArguments().getString("cat")!=null){
			if("Examination".equals(getArguments().getString("cat"))){
				category = 1;
				examid = getArguments().getString("Examid");
				examprice = getArguments().getString("Price");
				email = getArguments().getString("Emailid");
				number = getArguments().getString("Phone Number");
				studentname = getArguments().getString("Name");
				convenience = getArguments().getString("Convenience");

				// productid and productname are passed to the payment page by LoadURL; the
				// recharge categories send productid "0".
				productid=examid;
				productname="Examination";
			}else if("Electricity".equals(getArguments().getString("cat"))){
				category = 2;
				examprice=getArguments().getString("Price");
				number=getArguments().getString("Phone Number");
				electricity_company=getArguments().getString("CompanyId");
				providerid=getArguments().getString("ProviderId");
				provider=getArguments().getString("Provider");
				electricity_number=getArguments().getString("Meter Number");
				electricity_price=getArguments().getString("Price");
				convenience = getArguments().getString("Convenience");
				strelect_price = getArguments().getString("Amount");
				batchid=getArguments().getString("BatchId");

				productid=electricity_company;
				productname="Electricity";
			}else if("Event".equals(getArguments().getString("cat"))){
				category = 3;
				examprice=getArguments().getString("Event Price");
				eventid=getArguments().getString("EventId");

				productid=eventid;
				productname="Event";

				event_date = getArguments().getString("Event Date");
				seat_type = getArguments().getString("Event Set Type");
				seat_price = getArguments().getString("Event Seat Price");
				quantity  = getArguments().getString("Event Quantity");
				convenience = getArguments().getString("Convenience");
			}else if("DTH".equals(getArguments().getString("cat"))){
				category = 4;
				loginid=getArguments().getString("LoginId");
				requestId=getArguments().getString("requestid");
				systemserviceId=getArguments().getString("systemId");
				smartcard=getArguments().getString("Smart Card Number");
				number=getArguments().getString("Phone Number");
				examprice=getArguments().getString("AmountPrice");
				amount=getArguments().getString("Price");
				anfnumber=getArguments().getString("ANF NUmber");
				batchid=getArguments().getString("BatchId");
				provider=getArguments().getString("Provider");
				publickey=getArguments().getString("public Key");
				convenience = getArguments().getString("Convenience");

				productid="0";
				productname="DTH";
			}else if("Data".equals(getArguments().getString("cat"))){
				category = 5;
				loginid=getArguments().getString("LoginId");
				requestId=getArguments().getString("requestid");
				systemserviceId=getArguments().getString("systemId");
				number=getArguments().getString("Phone Number");
				examprice=getArguments().getString("AmountPrice");
				amount=getArguments().getString("Price");
				anfnumber=getArguments().getString("ANF NUmber");
				batchid=getArguments().getString("BatchId");
				provider=getArguments().getString("Provider");
				publickey=getArguments().getString("public Key");
				convenience = getArguments().getString("Convenience");

				productid="0";
				productname="Data";
			}else{
				category = 0;
				loginid=getArguments().getString("LoginId");
				requestId=getArguments().getString("requestid");
				systemserviceId=getArguments().getString("systemId");
				number=getArguments().getString("Phone Number");
				examprice=getArguments().getString("AmountPrice");
				amount=getArguments().getString("Price");
				anfnumber=getArguments().getString("ANF NUmber");
				batchid=getArguments().getString("BatchId");
				provider=getArguments().getString("Provider");
				publickey=getArguments().getString("public Key");
				convenience = getArguments().getString("Convenience");

				productid="0";
				productname="Topup";
			}
		}

		sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

		// Prefix "01" plus the epoch milliseconds, e.g. 1234567890123 ms gives "011234567890123";
		// store_txnref keeps it for the payment page, the status query and every purchase URL.
		txn_refno="01"+System.currentTimeMillis();
		store_txnref=txn_refno;

		// This local Dialog shadows the ProgressDialog field of the same name; both button
		// listeners close over the local one, so their dismiss calls never touch the field.
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.webpay_dialog);
		dialog.setTitle("Payment Gateway");

		TextView txtAmount = (TextView)dialog.findViewById(R.id.textamount);
		TextView txtReference = (TextView)dialog.findViewById(R.id.txtreference);
		Button btnBack = (Button)dialog.findViewById(R.id.btnback);
		Button btnPay = (Button)dialog.findViewById(R.id.btnpay);

		// Displayed total, held in a local Float that shadows the String field amount: categories
		// 0, 4 and 5 add convenience to examprice, while 1, 2 and 3 show examprice alone; e.g.
		// examprice "100" and convenience "5" give 105.0 for a top-up but 100.0 for an event.
		// LoadURL repeats these rules for the kobo amount, so the two must change together.
		Float amount;
		if(category==5){
			amount=Float.parseFloat(examprice)+Float.parseFloat(convenience);
		}else if(category==4){
			amount=Float.parseFloat(examprice)+Float.parseFloat(convenience);
		}else if(category==2){
			amount=Float.parseFloat(examprice);
		}else if(category==3){
			amount=Float.parseFloat(examprice);
		}else if(category==0){
			amount=Float.parseFloat(examprice)+Float.parseFloat(convenience);
		}else{
			amount=Float.parseFloat(examprice);
		}
		// String.valueOf on the Float prints its float form, e.g. "105.0", not a currency format.
		txtAmount.setText(String.valueOf(amount));
		txtReference.setText(store_txnref);

		// Back closes the dialog and pops the top back stack entry, leaving the payment page
		// unloaded.
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				getFragmentManager().popBackStack();
			}
		});

		// Pay configures the WebView before any load; webClient has to be attached first so that
		// onPageFinished can spot the gateway's response page and start CheckWebPayResponse.
		btnPay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				web_progress.setVisibility(View.VISIBLE);
				webview.requestFocus(View.FOCUS_DOWN);
				webview.getSettings().setJavaScriptEnabled(true);
				activity = getActivity();
				webview.setWebViewClient(webClient);
				webview.getSettings().setPluginState(WebSettings.PluginState.ON);
				webview.getSettings().setAllowFileAccess(true);
				webview.setWebChromeClient(new WebChromeClient());

				// Without a connected network only a toast appears; the WebView stays blank and
				// the fragment stays open.
				if(isConnectingToInternet()){
					new LoadURL().execute();		
				}else{
					new BigerToast(getActivity(), "Internet connection not available!");
				}
			}
		});

		dialog.show();

		return rootView;
	}

	WebViewClient webClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView follow every link and redirect itself, so the
			// return to the response page happens inside it and reaches onPageFinished.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			System.out.println("url" + url);
			// The shared dialog is null until LoadURL has run, and several pages can finish during
			// one payment, hence the null and isShowing checks.
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			web_progress.setVisibility(View.GONE);
			// The response page is recognised by exact string match after trim, so the same page
			// with a query string or a trailing slash would not start the status check.
			if(url.toString().trim().equals("http://shop.example/mbills/webservices/webpay/getresponse.php")){
				if(isConnectingToInternet()){
					new CheckWebPayResponse().execute();
				}else{
					new BigerToast(getActivity(), "Internet connection not available!");
				}
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling the handler stops loading any page with a certificate error; no prompt is
			// shown to the user.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shown on every page start and hidden again in onPageFinished, so each redirect
			// toggles it.
			web_progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			System.out.println("urllll " + url);
		}
	};

	/**
	 * doInBackground does no work; the task only shows the shared progress dialog in onPreExecute
	 * and builds and loads the payment URL on the UI thread in onPostExecute.
	 */
	private class LoadURL extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=new ProgressDialog(getActivity());
			dialog.setMessage("Loading..");
			dialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {

			// The gateway expects the whole amount in kobo (amount * 100)
			int myamt=0;
			float amt=0;
			float webamount;
			// Math.round is needed because float products are inexact: 10.15f * 100 comes out just
			// under 1015, which an int cast would truncate to 1014, while round gives 1015.
			if(category==0){
				amt=Float.parseFloat(examprice)+Float.parseFloat(convenience);
				myamt = Math.round(amt*100);
				kobovalue = String.valueOf(myamt);
			}else{
				if(category==5){
					webamount=Float.parseFloat(examprice)+Float.parseFloat(convenience);
				}else if(category==4){
					webamount=Float.parseFloat(examprice)+Float.parseFloat(convenience);
				}else if(category==2){
					webamount=Float.parseFloat(examprice);
				}else if(category==3){
					webamount=Float.parseFloat(examprice);
				}else{
					webamount=Float.parseFloat(examprice);
				}
				amt =webamount;
				myamt = Math.round(amt*100);
				kobovalue = String.valueOf(myamt);
			}
			
			// Parameters go in unencoded; userid is the idKey preference, empty when missing, and
			// amount, txn_ref and userid are sent again by CheckWebPayResponse.
			webview.loadUrl(getString(R.string.BASE_URL)+"webpay/pay.php?amount="+kobovalue+"&txn_ref="+store_txnref+"&userid="+sharedpreferences.getString("idKey", "").toString()
					+"&product_id="+productid+"&product_name="+productname+"");

		}
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; a null ConnectivityManager or a null
	 * network list gives false.
	 */
	public boolean isConnectingToInternet(){
		ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null){
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED){
						return true;
					}
		}
		return false;
	}

	/**
	 * Form-encodes a query value as UTF-8, so spaces become "+" and the later replace(" ", "%20")
	 * only touches unencoded parts; if UTF-8 were unsupported the value is returned unchanged. A
	 * null argument makes URLEncoder throw NullPointerException.
	 */
	private String encodeParam(String s){
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Sends an electricity recharge through the same SOAP FlexiRecharge call that DTH uses, then
	 * records the purchase and texts the customer on success; either way it ends by clearing the
	 * whole back stack.
	 */
	private class ElectricityRechargeTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading.....");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(final Void... args) {

			// These fixed values replace the ones read from the arguments for this flow, and
			// requestId is regenerated as "01" plus the current milliseconds.
			loginid="YOUR_LOGIN_ID";
			requestId="01"+System.currentTimeMillis();
			systemserviceId="4";
			anfnumber="YOUR_ANI_NUMBER";
			publickey="YOUR_PUBLIC_KEY";
			// strelect_price must be a whole number: "1500" gives amount "150000", while "1500.00"
			// makes Integer.parseInt throw NumberFormatException.
			int amt=Integer.parseInt(strelect_price);
			amount=String.valueOf(amt*100);
			emailid=sharedpreferences.getString("emailKey", "").toString();

			// Field order matters because the checksum is derived from this string, e.g.
			// "L|R|B|4|M|150000|A|E|P"; the meter number takes the slot the top-up uses for the
			// phone number.
			String key = loginid + "|" + requestId + "|" + batchid +  "|" + systemserviceId +  "|" + electricity_number +  "|" + amount +  "|" + anfnumber +  "|" + emailid +  "|" + publickey;
			message="Thank you for transacting on the Examplestore. Your Electricity details are : Provider Name:"+provider+" Amount:"+strelect_price+"";


			// If SHA1 throws, sha1hash stays null and getMD5EncryptedString then fails on
			// encTarget.getBytes() with a NullPointerException.
			String sha1hash = null;
			try {
				sha1hash = SHA1(key);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			checksum = getMD5EncryptedString(sha1hash);

			// getDTHSoapResponse builds the same FlexiRecharge envelope, so passing the meter
			// number as its smartcard argument only fills ReferalNumber.
			responseresult =  getDTHSoapResponse(loginid, requestId, batchid,  systemserviceId, electricity_number, amount, anfnumber, emailid, checksum);	

			// Always true; the outcome travels in responseresult, which onPostExecute compares.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			dialog.dismiss();
			// Only the exact text "Successfull" counts; null from a failed call goes to the
			// failure branch.
			if("Successfull".equals(responseresult)){

				 new BigerToast(getActivity(),"Recharge Successful!");

				 // SendSMS and ProceedPurchaseElectricity start before the pop below, so they may
				 // run after this fragment has left the screen and read its fields from background
				 // threads.
				 new SendSMS().execute();

				 new ProceedPurchaseElectricity().execute();
				
				 // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE removes every entry
				 // on the back stack.
				 getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}else{
				new BigerToast(getActivity(),"Recharge UnSuccessful!");
				getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}
	}

	/**
	 * Top-up recharge: uses loginid, requestId, batch, system id, public key and amount straight
	 * from the arguments, posts FlexiRecharge through getSoapResponse and, on success, records the
	 * purchase with ProceedCreditTopUp; no SMS is sent for this category.
	 */
	private class TopUpRechargeTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading.....");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(final Void... args) {

			// emailid is read from preferences at run time, not from the arguments, and appears in
			// both the checksum key and the envelope.
			emailid=sharedpreferences.getString("emailKey", "").toString();

			// Checksum is the MD5 of the SHA-1 hex digest of the pipe-joined request fields
			String key = loginid + "|" + requestId + "|" + batchid +  "|" + systemserviceId +  "|" + number +  "|" + amount +  "|" + anfnumber +  "|" + emailid +  "|" + publickey;
			String sha1hash = null;
			try {
				sha1hash = SHA1(key);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			checksum = getMD5EncryptedString(sha1hash);

			// number is the phone being recharged and fills ReferalNumber.
			responseresult = getSoapResponse(loginid, requestId, batchid,  systemserviceId, number, amount, anfnumber, emailid, checksum);	

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			dialog.dismiss();
			if("Successfull".equals(responseresult)){

				 new BigerToast(getActivity(),"Recharge Successful!");

				 new ProceedCreditTopUp().execute();
				
				 getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}else{
				new BigerToast(getActivity(),"Recharge UnSuccessful!");
				getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}
	}

	/**
	 * DTH recharge: same checksum scheme and envelope as a top-up but with smartcard in the
	 * referral slot; success starts SendSMS and ProceedDTH.
	 */
	private class DTHRechargeTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading.....");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(final Void... args) {

			emailid=sharedpreferences.getString("emailKey", "").toString();

			String key = loginid + "|" + requestId + "|" + batchid +  "|" + systemserviceId +  "|" + smartcard +  "|" + amount +  "|" + anfnumber +  "|" + emailid +  "|" + publickey;
			// The SMS quotes examprice, the price before convenience.
			message="Thank you for transacting on the Examplestore. Your DTH details are :  Provider Name:"+provider+" Amount:"+examprice+" Smartcard No :"+smartcard+"";

			String sha1hash = null;
			try {
				sha1hash = SHA1(key);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			checksum = getMD5EncryptedString(sha1hash);

			responseresult = getDTHSoapResponse(loginid, requestId, batchid,  systemserviceId, smartcard, amount, anfnumber, emailid, checksum);	
		

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			dialog.dismiss();
			if("Successfull".equals(responseresult)){

				 new BigerToast(getActivity(),"Recharge Successful!");

				 new SendSMS().execute();

				 new ProceedDTH().execute();
				
				 getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}else{
				new BigerToast(getActivity(),"Recharge UnSuccessful!");
				getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}
	}

	/**
	 * Data recharge: the key leaves out amount (eight fields instead of nine) to match
	 * getDataSoapResponse, whose FixRecharge envelope has no Amount element.
	 */
	private class DataRechargeTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading.....");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(final Void... args) {

			emailid=sharedpreferences.getString("emailKey", "").toString();

			String key = loginid + "|" + requestId + "|" + batchid +  "|" + systemserviceId +  "|" + number +  "|" + anfnumber +  "|" + emailid +  "|" + publickey;
			message="Thank you for transacting on the Examplestore. Your Data details are :  Provider Name:"+provider+" Amount:"+examprice+" Mobile No :"+number+"";

			String sha1hash = null;
			try {
				sha1hash = SHA1(key);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			checksum = getMD5EncryptedString(sha1hash);

			responseresult = getDataSoapResponse(loginid, requestId, batchid,  systemserviceId, number, anfnumber, emailid, checksum);

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			dialog.dismiss();
			
			if("Successfull".equals(responseresult)){

				 new BigerToast(getActivity(),"Recharge Successful!");

				 new SendSMS().execute();

				 new ProceedData().execute();
				
				 getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}else{
				new BigerToast(getActivity(),"Recharge UnSuccessful!");
				getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}
	}

	/**
	 * Records an event ticket purchase after approval by sending event, seat, quantity, date,
	 * email and transaction reference to purchase_event.php; success means the first result
	 * contains "successfully transaction".
	 */
	private class SubmitEventCode extends AsyncTask<String, Void, Void>{
		private String result;
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {

			// discount is a float, so it appears in the URL as "0.0".
			float discount =0;
			
			String url = getString(R.string.BASE_URL)+"purchase_event.php?event_id="+eventid+"&seat_type="+seat_type+"&seat_price="+seat_price+"&userid="+sharedpreferences.getString("idKey", "").toString()+"&quantity="+quantity+"&date="+event_date+"&email="+encodeParam(sharedpreferences.getString("emailKey", "").toString())+"&purchase_type=classic&txn_ref="+store_txnref+"&convenience="+convenience+"&discount="+discount+"";
			// Spaces left in unencoded values such as the date or seat type become %20; encoded
			// values contain none by now.
			url = url.replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject json = parser.getJSONFromUrl(url);
				JSONArray jArray = json.getJSONArray("results");
				// Any failure here (no results array, a missing key, null JSON) is caught and
				// leaves isSuccessfull false.
				result = jArray.getJSONObject(0).getString("result");
				if(result.contains("successfully transaction")){
					isSuccessfull = true;
				}else{
					isSuccessfull = false;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			
			dialog.dismiss();
			// Both branches end by clearing the whole back stack; only the toast differs, and no
			// SMS is sent for events.
			if(isSuccessfull==true){
				 new BigerToast(getActivity(),"BArcode sent to your email.");
				
					getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}else{
				new BigerToast(getActivity(),"transaction failed.");
				
				getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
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

	private class SubmittExamCode extends AsyncTask<String, Void, Void>{
		private String result;
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {

			// Drops a trailing ".0" so a Float-style price like "105.0" is sent as "105"; "105.50"
			// is left as is.
			if(examprice.endsWith(".0")){
				examprice = examprice.substring(0, examprice.length() - 2);
			}
			
			float discount =0;
			
			String url = getString(R.string.BASE_URL)+"purchase_examination_code.php?email="+encodeParam(email)+"&mobile="+ encodeParam(number)+"&examid="+examid+"&name="+encodeParam(studentname)+"&userid="+sharedpreferences.getString("idKey", "").toString()+"&purchase_type=classic&price="+examprice+"&txn_ref="+store_txnref+"&convenience="+convenience+"&discount="+discount+"";
			url = url.replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject json = parser.getJSONFromUrl(url);
				JSONArray jArray = json.getJSONArray("results");
				// With several results the loop keeps the last element's values; an empty array
				// leaves result null, the contains call below then throws into the catch, and the
				// purchase is reported as failed.
				for(int i=0;i < jArray.length();i++)
				{
					JSONObject jobj = jArray.getJSONObject(i);
					univercityname = jobj.getString("Univarsity Name").toString();
					exam_name = jobj.getString("Exam Name").toString();
					exam_price = jobj.getString("Exam Code Price").toString();
					exam_code = jobj.getString("Exam Code").toString();
					serial_code = jobj.getString("Serial Code").toString();
					result = jobj.getString("result").toString();

				}
				// The SMS text is built from the parsed values before the success check, so it is
				// set even for a failed result.
				message="Thank you for transacting on the Examplestore. Your Exam details are : Univarsity Name:"+univercityname+" Exam Name:"+exam_name+" Serial Code:"+serial_code+" Exam Code:"+exam_code+" Exam Code Price:"+exam_price+"";

				if(result.contains("successfully transaction")){
					isSuccessfull = true;
				}else{
					isSuccessfull = false;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {

			dialog.dismiss();
			if(isSuccessfull==true){
				
				new BigerToast(getActivity(), "You will get your examination code via email and via sms.");

				// SendSMS reads message, set in doInBackground, and number, set in onCreateView.
				new SendSMS().execute();
				
				getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}else{
				new BigerToast(getActivity(), "transaction failed.");

				getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);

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
	 * Buys an electricity code through purchase_electric_code.php and, on success, texts its
	 * details to the customer.
	 */
	private class ElectricityCode extends AsyncTask<String, Void, Void>{
		private String result;
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {

			// Prices without a decimal point get ".00" appended, e.g. "1500" becomes "1500.00";
			// "1500.5" is left as is.
			if(!electricity_price.contains(".")){
				electricity_price = electricity_price+".00";
			}
			String url = getString(R.string.BASE_URL)+"purchase_electric_code.php?email="+encodeParam(sharedpreferences.getString("emailKey", "").toString())+"&mobile="+encodeParam(number)+"&companyid="+electricity_company+"&userid="+sharedpreferences.getString("idKey", "").toString()+"&price="+electricity_price+"&meterno="+encodeParam(electricity_number)+"&txn_ref="+store_txnref+"&convenience="+convenience+"";
			url = url.replace(" ", "%20");
			// Logs the full request URL, email and meter number included, at error level.
			Log.e("purchase_electric_code.php?",url);

			try {
				JSONParser parser = new JSONParser();
				JSONObject json = parser.getJSONFromUrl(url);
				JSONArray jArray = json.getJSONArray("results");
				for(int i=0;i < jArray.length();i++)
				{
					JSONObject jobj = jArray.getJSONObject(i);
					// The exam fields are reused here to hold the company name, code price, code
					// and serial.
					univercityname = jobj.getString("Company Name").toString();
					exam_price = jobj.getString("Electric Code Price").toString();
					exam_code = jobj.getString("Electric Code").toString();
					serial_code = jobj.getString("Serial Code").toString();
					result = jobj.getString("result").toString();

				}

				message="Thank you for transacting on the Examplestore. Your Electric code details are : Company Name:"+univercityname+" Serial Code:"+serial_code+" Electric Code:"+exam_code+" Electric Code Price:"+exam_price+"";

				if(result.contains("successfully transaction")){
					isSuccessfull = true;
				}else{
					isSuccessfull = false;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {

			dialog.dismiss();
			if(isSuccessfull==true){

				new SendSMS().execute();

				new BigerToast(getActivity(), "You will get your electricity scratch pin via email and via sms.");
				
				getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}else{
				new BigerToast(getActivity(), "transaction failed.");

				getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);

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
	 * Hex SHA-1 of the text's ISO-8859-1 bytes; that charset maps each char to one byte
	 * (unmappable chars become '?'), so text.length() is also the byte count, and the result is 40
	 * lower-case hex digits.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
	}
	
	// Lower-case hex encoding, high nibble first
	private static String convertToHex(byte[] data) { 
		StringBuilder buf = new StringBuilder();
		for (byte b : data) { 
			// The mask matters because b is promoted to a signed int: for byte 0xFF (-1), b >>> 4
			// is 0x0FFFFFFF and & 0x0F leaves 15, written as 'f'.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			// The do-while runs exactly twice per byte, high nibble then low: two_halfs++ < 1 is
			// true after the first pass and false after the second, so byte 0xA5 yields "a5".
			do { 
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
				halfbyte = b & 0x0F; 
			} while(two_halfs++ < 1); 
		} 

		return buf.toString();
	}

	/**
	 * Returns the MD5 of encTarget as 32 lower-case hex digits; the callers here pass the SHA-1
	 * hex string, whose chars are all ASCII, so encTarget.length() equals the byte count of
	 * getBytes().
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
		// Signum 1 keeps the value positive, but toString(16) drops leading zeros: a digest
		// starting with byte 0x0a prints 31 digits, and the loop below puts the missing "0" back.
		String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
		while ( md5.length() < 32 ) {
			md5 = "0"+md5;
		}
		return md5;
	}

	/**
	 * Posts a FlexiRecharge SOAP envelope to the recharge server and returns the
	 * ResponseDescription text of the reply, or null when the request, the read or the parse
	 * fails. Values are concatenated into the XML as they are, so they must not contain XML markup
	 * characters.
	 */
	public String getSoapResponse(String login,String requestid,String batchid,String systemid,String number,String amount,String ani,String email,String chcksm){
		String response_string = null;
		String result = null;
		String xml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:res=\"http://topup.example/WebService/reseller_iTopUp/reseller_iTopUp.wsdl.php\"><soapenv:Header/><soapenv:Body><res:FlexiRecharge soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><FlexiRecharge_Request xsi:type=\"xsd1:FlexiRecharge_Request\" xmlns:xsd1=\"http://soapinterop.org/xsd\"><LoginId xsi:type=\"xsd:string\">"+login+"</LoginId><RequestId xsi:type=\"xsd:string\">"+requestid+"</RequestId><BatchId xsi:type=\"xsd:string\">"+batchid+"</BatchId><SystemServiceID xsi:type=\"xsd:string\">"+systemid+"</SystemServiceID><ReferalNumber xsi:type=\"xsd:string\">"+number+"</ReferalNumber><Amount xsi:type=\"xsd:string\">"+amount+"</Amount><FromANI xsi:type=\"xsd:string\">"+ani+"</FromANI><Email xsi:type=\"xsd:string\">"+email+"</Email><Checksum xsi:type=\"xsd:string\">"+chcksm+"</Checksum></FlexiRecharge_Request></res:FlexiRecharge></soapenv:Body></soapenv:Envelope>";
		HttpPost httpPost = new HttpPost("http://topup.example/WebService/iTopUp/reseller_itopup.server.php?wsdl");
		try {
			StringEntity entity = new StringEntity(xml, HTTP.UTF_8);
			httpPost.setHeader("Content-Type","text/xml;charset=UTF-8");
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			response_string = EntityUtils.toString(response.getEntity());
			// A new DefaultHttpClient is built for every call, so its connection manager is shut
			// down once the body has been read.
			client.getConnectionManager().shutdown();
			Log.d("request", response_string);  

			result= parseXMLForTag(response_string, "ResponseDescription");
			Log.d("result", result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the content of the first element named tag, with nested elements rebuilt as bare
	 * tags without attributes, e.g. <ResponseDescription>ok<b>1</b></ResponseDescription> yields
	 * "ok<b>1</b>". It gives "" for an empty element and null when the tag never closes or parsing
	 * fails. The factory's parser has namespace processing off by default, so names are compared
	 * with any prefix included.
	 */
	public static String parseXMLForTag(String xml, String tag) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			StringBuilder tagContents = new StringBuilder();
			boolean foundTag = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals(tag)) {
						foundTag = true;
					} else if (foundTag) {
						tagContents.append("<" + parser.getName() + ">");
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals(tag)) {
						return tagContents.toString();
					} else if (foundTag) {
						tagContents.append("</" + parser.getName() + ">");
					}
					break;
				case XmlPullParser.TEXT:
					if (foundTag) {
						tagContents.append(parser.getText());
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Identical to getSoapResponse apart from the name of the referral parameter; the DTH and
	 * electricity recharges both call it.
	 */
	public String getDTHSoapResponse(String login,String requestid,String batchid,String systemid,String smartcard,String amount,String ani,String email,String chcksm){
		String response_string = null;
		String result = null;
		String xml  = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:res=\"http://topup.example/WebService/reseller_iTopUp/reseller_iTopUp.wsdl.php\"><soapenv:Header/><soapenv:Body><res:FlexiRecharge soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><FlexiRecharge_Request xsi:type=\"xsd1:FlexiRecharge_Request\" xmlns:xsd1=\"http://soapinterop.org/xsd\"><LoginId xsi:type=\"xsd:string\">"+login+"</LoginId><RequestId xsi:type=\"xsd:string\">"+requestid+"</RequestId><BatchId xsi:type=\"xsd:string\">"+batchid+"</BatchId><SystemServiceID xsi:type=\"xsd:string\">"+systemid+"</SystemServiceID><ReferalNumber xsi:type=\"xsd:string\">"+smartcard+"</ReferalNumber><Amount xsi:type=\"xsd:string\">"+amount+"</Amount><FromANI xsi:type=\"xsd:string\">"+ani+"</FromANI><Email xsi:type=\"xsd:string\">"+email+"</Email><Checksum xsi:type=\"xsd:string\">"+chcksm+"</Checksum></FlexiRecharge_Request></res:FlexiRecharge></soapenv:Body></soapenv:Envelope>";
		HttpPost httpPost = new HttpPost("http://topup.example/WebService/iTopUp/reseller_itopup.server.php?wsdl");
		try {
			StringEntity entity = new StringEntity(xml, HTTP.UTF_8);
			httpPost.setHeader("Content-Type","text/xml;charset=UTF-8");
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			response_string = EntityUtils.toString(response.getEntity());
			client.getConnectionManager().shutdown();
			Log.d("request", response_string);  

			result= parseXMLForTag(response_string, "ResponseDescription");
			Log.d("result", result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Sends FixRecharge instead of FlexiRecharge and has no Amount element; the DataRechargeTask
	 * checksum leaves amount out to match.
	 */
	public String getDataSoapResponse(String login,String requestid,String batchid,String systemid,String number,String ani,String email,String chcksm){
		String response_string = null;
		String result = null;
		String xml  = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:res=\"http://topup.example/WebService/reseller_iTopUp/reseller_iTopUp.wsdl.php\"><soapenv:Header/><soapenv:Body><res:FixRecharge soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><FixRecharge_Request xsi:type=\"xsd1:FixRecharge_Request\" xmlns:xsd1=\"http://soapinterop.org/xsd\"><LoginId xsi:type=\"xsd:string\">"+login+"</LoginId><RequestId xsi:type=\"xsd:string\">"+requestid+"</RequestId><BatchId xsi:type=\"xsd:string\">"+batchid+"</BatchId><SystemServiceID xsi:type=\"xsd:string\">"+systemid+"</SystemServiceID><ReferalNumber xsi:type=\"xsd:string\">"+number+"</ReferalNumber><FromANI xsi:type=\"xsd:string\">"+ani+"</FromANI><Email xsi:type=\"xsd:string\">"+email+"</Email><Checksum xsi:type=\"xsd:string\">"+chcksm+"</Checksum></FixRecharge_Request></res:FixRecharge></soapenv:Body></soapenv:Envelope>";
		HttpPost httpPost = new HttpPost("http://topup.example/WebService/iTopUp/reseller_itopup.server.php?wsdl");
		try {
			StringEntity entity = new StringEntity(xml, HTTP.UTF_8);
			httpPost.setHeader("Content-Type","text/xml;charset=UTF-8");
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			response_string = EntityUtils.toString(response.getEntity());
			client.getConnectionManager().shutdown();
			Log.d("request", response_string);  

			result= parseXMLForTag(response_string, "ResponseDescription");
			Log.d("result", result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same FlexiRecharge envelope as getSoapResponse, with the meter number as ReferalNumber and
	 * electricity_price as Amount.
	 */
	public String getElectricitySoapResponse(String login,String requestid,String batchid,String systemid,String electricitynumber,String electricity_price,String ani,String email,String chcksm){
		String response_string = null;
		String result = null;
		String xml  = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:res=\"http://topup.example/WebService/reseller_iTopUp/reseller_iTopUp.wsdl.php\"><soapenv:Header/><soapenv:Body><res:FlexiRecharge soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><FlexiRecharge_Request xsi:type=\"xsd1:FlexiRecharge_Request\" xmlns:xsd1=\"http://soapinterop.org/xsd\"><LoginId xsi:type=\"xsd:string\">"+login+"</LoginId><RequestId xsi:type=\"xsd:string\">"+requestid+"</RequestId><BatchId xsi:type=\"xsd:string\">"+batchid+"</BatchId><SystemServiceID xsi:type=\"xsd:string\">"+systemid+"</SystemServiceID><ReferalNumber xsi:type=\"xsd:string\">"+electricitynumber+"</ReferalNumber><Amount xsi:type=\"xsd:string\">"+electricity_price+"</Amount><FromANI xsi:type=\"xsd:string\">"+ani+"</FromANI><Email xsi:type=\"xsd:string\">"+email+"</Email><Checksum xsi:type=\"xsd:string\">"+chcksm+"</Checksum></FlexiRecharge_Request></res:FlexiRecharge></soapenv:Body></soapenv:Envelope>";
		HttpPost httpPost = new HttpPost("http://topup.example/WebService/iTopUp/reseller_itopup.server.php?wsdl");
		try {
			StringEntity entity = new StringEntity(xml, HTTP.UTF_8);
			httpPost.setHeader("Content-Type","text/xml;charset=UTF-8");
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			response_string = EntityUtils.toString(response.getEntity());
			client.getConnectionManager().shutdown();
			Log.d("request", response_string);  

			result= parseXMLForTag(response_string, "ResponseDescription");
			Log.d("result", result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Records a completed top-up on the shop server through purchase_top.php; it runs after the
	 * back stack has been cleared, shows nothing, and its onPostExecute ignores isSuccessfull.
	 */
	private class ProceedCreditTopUp extends AsyncTask<String, Void, Void>{
		private String result;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {
			
			float discount = 0;
			// price is examprice without convenience, which travels in its own parameter.
			String url = getString(R.string.BASE_URL)+"purchase_top.php?email="+encodeParam(sharedpreferences.getString("emailKey", "").toString())+"&mobile="+encodeParam(number)+"&userid="+sharedpreferences.getString("idKey", "").toString()+"&purchase_type=classic&company="+encodeParam(provider)+"&price="+(examprice)+"&txn_ref="+store_txnref+"&convenience="+convenience+"&discount="+discount+"";
			url = url.replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject json = parser.getJSONFromUrl(url);
				JSONArray jArray = json.getJSONArray("results");
				result = jArray.getJSONObject(0).getString("result");

				if(result.contains("successfully transaction")){
					isSuccessfull = true;
				}else{
					isSuccessfull = false;

				}

			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(null);


		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	/**
	 * Records a completed DTH recharge through purchase_dth.php, adding the smart card number to
	 * the usual fields; like the top-up record it shows nothing.
	 */
	private class ProceedDTH extends AsyncTask<String, Void, Void>{
		private String result;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {

			
			float discount = 0;
			String url = getString(R.string.BASE_URL)+"purchase_dth.php?email="+encodeParam(sharedpreferences.getString("emailKey", "").toString())+"&mobile="+encodeParam(number)+"&smart_card="+encodeParam(smartcard)+"&userid="+sharedpreferences.getString("idKey", "").toString()+"&purchase_type=classic&company="+encodeParam(provider)+"&price="+(examprice)+"&txn_ref="+store_txnref+"&convenience="+convenience+"&discount="+discount+"";
			url = url.replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject json = parser.getJSONFromUrl(url);
				JSONArray jArray = json.getJSONArray("results");
				result = jArray.getJSONObject(0).getString("result");

				if(result.contains("successfully transaction")){
					isSuccessfull = true;
				}else{
					isSuccessfull = false;

				}

			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(null);

		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	/**
	 * Records a completed data recharge; unlike the other records it names the price parameter
	 * amount.
	 */
	private class ProceedData extends AsyncTask<String, Void, Void>{
		private String result;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {

		
			float discount = 0;
			String url = getString(R.string.BASE_URL)+"purchase_data.php?email="+encodeParam(sharedpreferences.getString("emailKey", "").toString())+"&mobile="+encodeParam(number)+"&userid="+sharedpreferences.getString("idKey", "").toString()+"&purchase_type=classic&company="+encodeParam(provider)+"&amount="+(examprice)+"&txn_ref="+store_txnref+"&convenience="+convenience+"&discount="+discount+"";
			url = url.replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject json = parser.getJSONFromUrl(url);
				JSONArray jArray = json.getJSONArray("results");
				result = jArray.getJSONObject(0).getString("result");

				if(result.contains("successfully transaction")){
					isSuccessfull = true;
				}else{
					isSuccessfull = false;

				}

			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(null);

		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	/**
	 * Records an electricity purchase through purchase_electric_codeone.php after a successful
	 * SOAP recharge, and clears the back stack again if the record fails.
	 */
	private class ProceedPurchaseElectricity extends AsyncTask<String, Void, Void>{
		private String result;
		private boolean isSuccessfull = false;

		@Override
		protected Void doInBackground(String... params) {

			float discount = 0;
			// examprice is shortened by two characters here, e.g. "1500.00" becomes "1500.", while
			// the URL below sends strelect_price; a value shorter than two characters would throw
			// StringIndexOutOfBoundsException outside the try.
			examprice = examprice.substring(0, examprice.length() - 2);
			
			
			String url = getString(R.string.BASE_URL)+"purchase_electric_codeone.php?email="+encodeParam(sharedpreferences.getString("emailKey", "").toString())+"&mobile="+encodeParam(number)+"&meterno="+encodeParam(electricity_number)+"&userid="+sharedpreferences.getString("idKey", "").toString()+"&purchase_type=classic&companyid="+providerid+"&price="+strelect_price+"&txn_ref="+store_txnref+"&convenience="+convenience+"&discount="+discount+"";
			url = url.replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject json = parser.getJSONFromUrl(url);
				JSONArray jArray = json.getJSONArray("results");
				result = jArray.getJSONObject(0).getString("result");

				if(result.contains("successfully transaction")){
					isSuccessfull = true;
				}else{
					isSuccessfull = false;

				}

			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(null);
			
			// This task starts just before ElectricityRechargeTask clears the back stack, so the
			// fragment may already be detached, and getFragmentManager() could then be null.
			if(!isAdded()){
				return;
			}
			// Only a failed record pops the back stack; success needs no further action.
			if(isSuccessfull==false){
				getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	/**
	 * Sends message to number through an HTTP SMS gateway; both values are form-encoded, and the
	 * reply from getJSONFromUrlSMS is stored but never examined.
	 */
	private class SendSMS extends AsyncTask<String, Void, Void>{
		private String result;

		@Override
		protected Void doInBackground(String... params) {
			String url = "http://www.smslive247.com/http/index.aspx?" +
					"cmd=sendquickmsg" +
					"&owneremail=owner@mail.example" +
					"&subacct=YOUR_SUBACCOUNT" +
					"&subacctpwd=YOUR_SUBACCOUNT_PASSWORD" +
					"&message="+encodeParam(message)+"" +
					"&sender=Examplestore" +
					"&sendto="+encodeParam(number)+"" +
					"&msgtype=0";
			url = url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				result = parser.getJSONFromUrlSMS(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	//Check Web Pay Response
		private class CheckWebPayResponse extends AsyncTask<String, Void, Boolean>{

			/**
			 * This task's own progress dialog, separate from the fragment's shared one, shown
			 * while the payment result is fetched.
			 */
			private ProgressDialog dialog;			

			@Override
			protected Boolean doInBackground(String... params) {

				// Asks the server for this payment's result by user id, kobo amount and
				// transaction reference, the same three values LoadURL sent, so none may change in
				// between. A null reply or any exception leaves responsecode and responsedesc as
				// they were, and onPostExecute then reports a failed transaction.
				String url="http://shop.example/mbills/webservices/webpay/getresponse.php?userid="+sharedpreferences.getString("idKey", "").toString()+"&amount="+kobovalue+"&txn_ref="+store_txnref+"";
				try {
					JSONParser parser = new JSONParser();
					JSONObject jObj = parser.getJSONFromUrl(url);
					if(jObj!=null)
					{
						responsecode = jObj.getString("ResponseCode").toString();
						responsedesc = jObj.getString("ResponseDescription").toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}



				// The null Boolean is not used; onPostExecute reads the response fields instead.
				return null;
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
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				dialog.dismiss();
				
				// Approval needs both code "00" and the exact description; the category's task
				// then finishes the purchase and clears the back stack itself, so this branch does
				// not pop.
				if("00".equals(responsecode) && "Approved Successful".equals(responsedesc)){

					new BigerToast(getActivity(),"Approved Successful and email send to your id.");

					// No default is needed: onCreateView only ever sets category to a value from 0
					// to 5.
					switch(category){
					case 0:
						new TopUpRechargeTask().execute();
						break;
					case 1:
						new SubmittExamCode().execute();
						break;
					case 2:
						new ElectricityRechargeTask().execute();
						break;
					case 3:
						new SubmitEventCode().execute();
						break;
					case 4:
						new DTHRechargeTask().execute();
						break;
					case 5:
						new DataRechargeTask().execute();
						break;
					}
				}else if("54".equals(responsecode) && "Expired Card".equals(responsedesc)){
					new BigerToast(getActivity(),"Your credit card expired.!");

					getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}else if("51".equals(responsecode) && "Insufficient Funds".equals(responsedesc)){ 
					new BigerToast(getActivity(),"Insufficient Funds.!");

					getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}else if("Z6".equals(responsecode) && "Customer cancellation".equals(responsedesc)){
					new BigerToast(getActivity(),"Customer cancellation!");

					getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}else if("55".equals(responsecode) && "Incorrect PIN".equals(responsedesc)){
					new BigerToast(getActivity(),"Incorrect PIN!");

					getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}else if("X04".equals(responsecode) && "Amount too low".equals(responsedesc)){
					new BigerToast(getActivity(),"Amount too low.!");

					getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}else{
					new BigerToast(getActivity(),"transaction failed.");

					getFragmentManager().popBackStack(null , FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}

		}
		
}
