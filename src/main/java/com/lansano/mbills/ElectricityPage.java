/*
 * Sells electricity on a prepaid or a postpaid form. A background task loads the provider
 * catalogue and fills the provider spinners; each provider choice fills the amount spinner.
 * Proceed checks connectivity, the form and the login, then branches on the checked payment type.
 * Classic goes straight to a code check (prepaid) or to the confirmation fragment (postpaid).
 * Credit, Premium and Agent first go through checkAccount, whose password dialog starts an
 * AsyncTask that continues the purchase. The tasks and listeners share the fragment fields
 * isPrepaid, position, amtposition, providerid, batchid, convenince and isReset, so their values
 * at commit time decide what the confirmation bundle carries.
 */
package com.lansano.mbills;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding two input forms, prepaid and postpaid, in one layout. Spinner listeners and
 * AsyncTask callbacks write their results into plain fields instead of passing them along.
 * Whichever step runs last before a confirmation bundle is built decides which provider, batch and
 * fee go into it.
 */
public class ElectricityPage extends Fragment
{
	
	/**
	 * Only one of these two containers is visible at a time; the rgPtype listener swaps them, and
	 * the prepaid one is the starting state to match isPrepaid = true.
	 */
	LinearLayout prepaidlayout,postpaidlayout;
	/**
	 * Prepaid/postpaid selector; its checked id is the only thing that sets isPrepaid.
	 */
	RadioGroup rgPtype;
	TextView proceed, btnPostProceed;
	TextView txtaccount;
	EditText editAccount, editPhone;
	Spinner editAmount, editProvider;
	EditText editMeterNumber;
	/**
	 * Payment-type groups, one per form; the text of the checked button ("Classic", "Credit",
	 * "Premium", anything else meaning Agent) picks the purchase path.
	 */
	RadioGroup rgType,rgpostType;
	/**
	 * isPrepaid is read by the credit and premium password tasks to choose between the prepaid
	 * code check and the postpaid confirmation bundle.
	 */
	public boolean isPrepaid = true,isPostPaid = false;
	
	EditText editPostAmount,editPostAccount,editPostMeterNumber,editpostPhone;
	Spinner editPostProvider;
	
	ArrayList<String> amount = new ArrayList<String>();
	/**
	 * Both flags start false and only turn true when the user touches a spinner; until then the
	 * adapters show placeholder text and Proceed refuses the form. Because both provider spinners
	 * share one touch listener, touching either one sets selected.
	 */
	public boolean selected = false;public boolean amtselected = false;
	/**
	 * position is the index of the chosen provider in provider_title, provider_id and
	 * conventionfee; it is written by the shared provider listener and read by
	 * CheckElectricityCode. amtposition indexes arr_amount and arr_batch.
	 */
	public static int position = 0;int amtposition;
	/**
	 * Set to true only by a Reset dialog's submit; the change-password tasks then show a toast and
	 * stop instead of continuing to the purchase, and clear the flag again.
	 */
	public boolean isReset = false;
	
	/**
	 * MyPrefs holds the login (idKey, codeKey, mobileKey, emailKey). The other three files hold,
	 * per payment type, the account type or block state, the balance and the must-change-password
	 * flag read by checkAccount.
	 */
	SharedPreferences sharedpreferences,primumpreferences,creditpreferences,agentpreferences;
	String finalprice;
	
	/**
	 * Parallel lists filled in catalogue order: index i in both belongs to the same provider,
	 * which is what lets the spinner index be used on either.
	 */
	public ArrayList<String> provider_title = new ArrayList<String>();
	public ArrayList<String> provider_id = new ArrayList<String>();
	 /**
	  * Static lists appended one entry per provider in catalogue order; conventionfee is read by
	  * spinner index in the provider listener.
	  */
	 public static ArrayList<String> preimum_discount = new ArrayList<String>();
	 public static ArrayList<String> credit_discount = new ArrayList<String>();
	 public static ArrayList<String> agent_discount = new ArrayList<String>();
	 public static ArrayList<String> conventionfee = new ArrayList<String>();
	    
	/**
	 * Values collected from listeners and tasks and copied into the confirmation bundle;
	 * purchasetype and stamt are set inside CheckElectricityCode before its onPostExecute reads
	 * them.
	 */
	String convenince,purchasetype,txn_refno,batchid,providerid,store_txnref,stamt;
	
	/**
	 * Maps a provider title to its amount labels; batchidlist below maps the same title to batch
	 * ids in the same order, so entry i of both lists describes one amount option.
	 */
	private LinkedHashMap<String, ArrayList<String>> aamount = new LinkedHashMap<String, ArrayList<String>>();
	private ArrayList<String> amountlist = new ArrayList<String>();
	private LinkedHashMap<String, ArrayList<String>> batchidlist = new LinkedHashMap<String, ArrayList<String>>();
	private ArrayList<String> array_batch = new ArrayList<String>();
	/**
	 * Amount labels and batch ids of the currently chosen provider; they back the amount spinner
	 * and are rebuilt on every provider selection.
	 */
	ArrayList<String> arr_amount = new ArrayList<String>();
	ArrayList<String> arr_batch = new ArrayList<String>();
	/**
	 * Scratch arrays and strings reused while parsing each provider's value and batch_id fields.
	 */
	JSONArray jArrayValue = null;String valuejson = "";
	JSONArray jArrayBatch = null;String batchjson = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Inflated without a parent; the fragment framework attaches the returned view itself.
		final View event_view = inflater.inflate(R.layout.electricitypage, null);
		
		prepaidlayout = (LinearLayout)event_view.findViewById(R.id.prepaid_layout);
		postpaidlayout = (LinearLayout)event_view.findViewById(R.id.postpaid_layout);
		rgPtype = (RadioGroup) event_view.findViewById(R.id.radioGroupptype);
		proceed = (TextView) event_view.findViewById(R.id.btnproceed);
		btnPostProceed = (TextView) event_view.findViewById(R.id.btnpostproceed);
		txtaccount = (TextView) event_view.findViewById(R.id.txtaccount);
		editAccount = (EditText) event_view.findViewById(R.id.edtaccount);
		editAmount = (Spinner) event_view.findViewById(R.id.edtamount);
		editMeterNumber = (EditText) event_view.findViewById(R.id.edtmeter);
		editProvider = (Spinner) event_view.findViewById(R.id.edtprovider);
		editPostAmount = (EditText) event_view.findViewById(R.id.edtpostamount);
		editPostAccount = (EditText) event_view.findViewById(R.id.edtpostaccount);
		editPostMeterNumber = (EditText) event_view.findViewById(R.id.edtpostmeter);
		editPostProvider = (Spinner) event_view.findViewById(R.id.edtpostprovider);
		editpostPhone = (EditText) event_view.findViewById(R.id.edtpostnumber);
		editPhone = (EditText) event_view.findViewById(R.id.edtnumber);
		rgType = (RadioGroup) event_view.findViewById(R.id.radioGroup1);
		rgpostType = (RadioGroup) event_view.findViewById(R.id.radiopostGroup1);
		// All four preference files are opened private to the app and kept for the life of the
		// view; checkAccount and the tasks read them on every purchase.
		sharedpreferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		primumpreferences = getActivity().getSharedPreferences("MyPrimumPrefs", Context.MODE_PRIVATE);
        creditpreferences = getActivity().getSharedPreferences("MyCreditPrefs", Context.MODE_PRIVATE);
        agentpreferences = getActivity().getSharedPreferences("MyAgentmPrefs", Context.MODE_PRIVATE);
        
		// Only when a mobile number is stored are both phone fields prefilled, with the country
		// code and number joined with no separator.
		if (sharedpreferences.contains("mobileKey")) 
		{
			editPhone.setText(sharedpreferences.getString("codeKey", "").toString() 
					+ sharedpreferences.getString("mobileKey", "").toString());
			editpostPhone.setText(sharedpreferences.getString("codeKey", "").toString() 
					+ sharedpreferences.getString("mobileKey", "").toString());
		}
	
		// Starts the catalogue download at once; the provider spinners get their adapter only in
		// its onPostExecute, so until it succeeds they are empty.
		new ElectricityProvider().execute();
		
		rgPtype.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				// Any checked id other than the prepaid button counts as postpaid.
				isPrepaid = checkedId == R.id.radioprepaid;
				if(isPrepaid)
				{
					postpaidlayout.setVisibility(View.GONE);
					prepaidlayout.setVisibility(View.VISIBLE);
				}
				else
				{
					prepaidlayout.setVisibility(View.GONE);
					postpaidlayout.setVisibility(View.VISIBLE);
					// The postpaid spinner is bound to the same adapter and listeners as the
					// prepaid one, so both share selected, position, providerid and the amount
					// lists.
					editPostProvider.setAdapter(typeSpinnerAdapter);
					editPostProvider.setOnItemSelectedListener(typeSelectedListener);
					editPostProvider.setOnTouchListener(typeSpinnerTouchListener);
				}
			}
		});
		
		// Prepaid Proceed: validates, requires a login, then either checks code availability
		// directly (Classic) or runs the account checks with the chosen amount.
		proceed.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Connectivity is tested first, so an offline user sees the connection message
				// before any form error.
				if(isConnectingToInternet())
		        {
					// The prepaid form needs phone and meter text and a touch on both spinners;
					// the account number field is not checked here.
					if(!editPhone.getText().toString().equals("") && 
							selected && amtselected && 
							!editMeterNumber.getText().toString().equals(""))
					{	
						// No stored idKey means not logged in: the flag on ExaminationFillDataPage
						// is raised and the login activity is opened with CLEAR_TOP, and the
						// purchase stops.
						if(!sharedpreferences.contains("idKey"))
					 	{
					 	Toast.makeText(getActivity().getApplicationContext(), "Please login first!", Toast.LENGTH_SHORT).show();
					 	ExaminationFillDataPage.isLogin = true;
						Intent in = new Intent(getActivity(), LogInActivity.class);
		    			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(in);	
					 	}
						else
						{
							// The checked button is looked up in this page's view, so the lookup
							// only finds buttons of this layout.
							RadioButton selectRadio = (RadioButton)event_view.findViewById(rgType.getCheckedRadioButtonId());
									String type = selectRadio.getText().toString();
									// Classic needs no account or password check and goes straight
									// to the code check with purchase type "classic".
									if(type.equals("Classic"))
									{
										new CheckElectricityCode().execute("classic");
									}
									else
									{
										// The amount label is reduced to its number before
										// comparing with the stored balance; a label whose text
										// after the currency sign is 1500 gives the int 1500.
										checkAccount(type, Integer.parseInt(prepaidAmount()));
									}
									
						}
					}
					else
					{
						Toast.makeText(getActivity().getApplicationContext(), "Please fill all details!", Toast.LENGTH_LONG).show();
					}
		        }
		        else{
		        	new BigerToast(getActivity(), "Internet connection not available!");
		        }
			}
		});
		
		// Postpaid Proceed: the amount is typed rather than chosen, so only the provider spinner
		// needs to have been touched.
		btnPostProceed.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(isConnectingToInternet())
		        {
					// All four postpaid text fields must be non-empty; amtselected is not required
					// because the amount spinner is not part of this form.
					if(!editpostPhone.getText().toString().equals("") && 
							selected && 
							!editPostMeterNumber.getText().toString().equals("") && 
							!editPostAccount.getText().toString().equals("") && 
							!editPostAmount.getText().toString().equals(""))
					{	
						if(!sharedpreferences.contains("idKey"))
					 	{
					 	Toast.makeText(getActivity().getApplicationContext(), "Please login first!", Toast.LENGTH_SHORT).show();
					 	ExaminationFillDataPage.isLogin = true;
						Intent in = new Intent(getActivity(), LogInActivity.class);
		    			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(in);	
					 	}
						else
						{	
							// The typed amount must lie in 1000..10000 inclusive: 999 and 10001
							// are rejected with their own messages, while 1000 and 10000 pass.
							int topupamount = Integer.parseInt(editPostAmount.getText().toString());
							if(topupamount < 1000)
							{
								new BigerToast(getActivity(), "Please enter amount more than 1000 and maximum 10000!");
							}
							else{
								if(topupamount > 10000)
								{
									new BigerToast(getActivity(), "Please enter amount minimum 1000 and maximum 10000!");
								}
								else
								{
									RadioButton selectRadio = (RadioButton)event_view.findViewById(rgpostType.getCheckedRadioButtonId());
									String type = selectRadio.getText().toString();
									if(type.equals("Classic"))
									{
										// Classic postpaid skips both the account checks and the
										// code check and goes straight to the confirmation
										// fragment.
										Fragment fragment = new EventConfirmPage();
				        				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				        				Bundle bundle = new Bundle();
				        				bundle.putString("cat", "Electricity");
				        				bundle.putString("Meter Number", editPostMeterNumber.getText().toString());
				        				bundle.putString("Account Number", editPostAccount.getText().toString());
				        				bundle.putString("Provider", editPostProvider.getSelectedItem().toString());
				        				// providerid, convenince and batchid are whatever the
				        				// provider and amount listeners last wrote; for postpaid
				        				// no amount is chosen, so batchid is the value left by the
				        				// provider listener.
				        				bundle.putString("ProviderId", providerid);
				        				bundle.putString("Convenincefee", convenince);
				        				bundle.putString("batchid", batchid);
				        				bundle.putString("Purchase type", "classic");
				        				bundle.putString("Phone Number", editpostPhone.getText().toString());
				        				// Price is the typed amount times 100, so 2500 becomes
				        				// "250000"; AmountPrice keeps the typed text unchanged.
				        				String amount = String.valueOf(Integer.parseInt(editPostAmount.getText().toString())*100);
				        				bundle.putString("Price", amount);
				        				bundle.putString("AmountPrice", editPostAmount.getText().toString());
				        				fragment.setArguments(bundle);
				        				// The confirmation fragment replaces this page in
				        				// home_container and the transaction is put on the back
				        				// stack, so Back returns to this form.
				        				ft.replace(R.id.home_container, fragment);
				                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				                        ft.addToBackStack(null);
				                        ft.commit();
									}
									else
									{
										// Credit, Premium and Agent postpaid purchases are checked
										// against the typed amount.
										checkAccount(type, topupamount);
									}
								}
							}
						}
					}
					else
					{
						Toast.makeText(getActivity().getApplicationContext(), "Please fill all details!", Toast.LENGTH_LONG).show();
					}
		        }
		        else{
		        	new BigerToast(getActivity(), "Internet connection not available!");
		        }
			}
		});
		return event_view;
	}
	/**
	 * Checks the Credit, Premium or Agent account against the price and asks for its password. An
	 * accepted password continues to the prepaid or the postpaid step, as the radio group says.
	 */
	private void checkAccount(String type, int price)
	{
		// Credit is offered only to users whose stored customer type is "Credit", and a
		// usercreditblockkey of "Yes" stops the purchase before the balance is looked at.
		if(type.equals("Credit"))
									{
										if(creditpreferences.getString("usercustomertypeKey", "").toString().equals("Credit"))
										{	if(creditpreferences.getString("usercreditblockkey", "").toString().equals("Yes"))
										{
											new BigerToast(getActivity(), "sorry your credit period is over, please contact, admin@shop.example or call 08000000001!");
										}
										else
										{
										// The stored balance is a string parsed as a float; only a
										// balance below the price is refused. A balance of 1500
										// with a price of 1500 passes, and 1499.5 with 1500 is
										// refused.
										float amount = Float.parseFloat(creditpreferences.getString("usercreditKey", "").toString());
										if(amount < price)
										{
											new BigerToast(getActivity(), "you have not enough credit!\nyour credit is "+amount);
										}
										else
										{   if(creditpreferences.getString("userchangepwdKey", "").toString().equals("Yes"))
										   {	
											// When the account must change its password first, the
											// dialog hides passwordlayout and offers the old and
											// new password fields; a successful change then
											// continues the purchase.
											final Dialog dialog = new Dialog(getActivity());
				        	    			dialog.setContentView(R.layout.mobile_custom_alert);
				        	    			dialog.setTitle("Enter Credit Password");
				        	    			final LinearLayout passwordlayout = (LinearLayout)dialog.findViewById(R.id.passwordlayout);
				        	    			passwordlayout.setVisibility(View.GONE);
				        	    			final EditText editold = (EditText)dialog.findViewById(R.id.editoldpassword);
				        	    			final EditText editnew = (EditText)dialog.findViewById(R.id.editnewpassword);
				        	    			ImageView btnSubmit = (ImageView)dialog.findViewById(R.id.btnsubmit);
				        	    			ImageView btnCancel = (ImageView)dialog.findViewById(R.id.btncancel);
				        	    			LinearLayout btnClose = (LinearLayout)dialog.findViewById(R.id.btnclose);
				        	    			btnSubmit.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													// Cleared so a successful change goes on to the
													// purchase rather than stopping after the
													// confirmation toast.
													isReset = false;
													dialog.dismiss();
													String oldpassword =editold.getText().toString().trim();
													String newpassword =editnew.getText().toString().trim();
													// Credit tasks identify the user by usercreditidKey
													// from the credit preferences, while Premium and
													// Agent use the login idKey.
													String id = creditpreferences.getString("usercreditidKey", "").toString();
													// The new password must be exactly 8 characters of
													// ASCII letters and digits: "abcd1234" is sent,
													// "abcd123" fails the length test, "abcd-123" fails
													// the character test.
													if(newpassword.length() == 8)
													{if(isAlphaNumeric(newpassword))
												    {
													new ChangeCreditPassword().execute(id,oldpassword,newpassword);
												    }
													else
													{
														new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
													}
													}
													else
													{
														new BigerToast(getActivity(), "Please Enetr 8 character for password!");
													}
												}
											});
				        	    			btnCancel.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});
				        	    			btnClose.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});
				                        dialog.show();
										   }
										else
										{final Dialog dialog = new Dialog(getActivity());
				        	    			// Otherwise only the current password is asked for:
				        	    			// newlayout is hidden, the old-password label is
				        	    			// relabelled, and Forgot and Reset links are offered.
				        	    			dialog.setContentView(R.layout.mobile_custom_alert);
				        	    			dialog.setTitle("Enter Credit Password");
				        	    			final LinearLayout newlayout = (LinearLayout)dialog.findViewById(R.id.newlayout);
				        	    			newlayout.setVisibility(View.GONE);
				        	    			TextView txtold = (TextView)dialog.findViewById(R.id.txtoldpassword);
				        	    			txtold.setText("Enter Password:");
				        	    			final EditText editold = (EditText)dialog.findViewById(R.id.editoldpassword);
				        	    			ImageView btnSubmit = (ImageView)dialog.findViewById(R.id.btnsubmit);
				        	    			ImageView btnCancel = (ImageView)dialog.findViewById(R.id.btncancel);
				        	    			LinearLayout btnClose = (LinearLayout)dialog.findViewById(R.id.btnclose);
				        	    			TextView txtForgot = (TextView)dialog.findViewById(R.id.txtforgot);
				        	                TextView txtReset = (TextView)dialog.findViewById(R.id.txtreset);
				        	                // Each link text is underlined with an UnderlineSpan
				        	                // over its full length so the plain TextViews look
				        	                // like links.
				        	                String mystring=new String("Reset Password");
				        	                SpannableString content = new SpannableString(mystring);
				        	                content.setSpan(new UnderlineSpan(), 0, mystring.length(), 0);
				        	                txtReset.setText(content);
				        	                String forgotstring=new String("Forgot Password");
				        	                SpannableString forgotcontent = new SpannableString(forgotstring);
				        	                forgotcontent.setSpan(new UnderlineSpan(), 0, forgotstring.length(), 0);
				        	                txtForgot.setText(forgotcontent);
				        	    			btnSubmit.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													// The dialog is dismissed right after the check task
													// starts; the task's own progress dialog and result
													// take over from there.
													String value = editold.getText().toString().trim();
													String id = creditpreferences.getString("usercreditidKey", "").toString();
													new CheckCreditPassword().execute(id,value);
													 dialog.dismiss();
												}
											});
				        	    			btnCancel.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});
				        	    			btnClose.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});
				        	    			txtForgot.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													// Forgot closes the dialog and asks the server to
													// mail the credit password; the purchase is not
													// continued.
													dialog.dismiss();
													new CreditFgtPassword().execute();
												}
											});
				        	    			txtReset.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													// Reset opens a second dialog with old and new
													// password fields; the first dialog stays open
													// behind it.
													final Dialog resetdialog = new Dialog(getActivity());
							        	    		resetdialog.setContentView(R.layout.mobile_custom_alert);
							        	    		resetdialog.setTitle("Reset Credit Password");
							        	    		LinearLayout passwordlayout = (LinearLayout)resetdialog.findViewById(R.id.passwordlayout);
							        	    		passwordlayout.setVisibility(View.GONE);
							        	    		final EditText editold = (EditText)resetdialog.findViewById(R.id.editoldpassword);
							        	    		final EditText editnew = (EditText)resetdialog.findViewById(R.id.editnewpassword);
							        	    		ImageView btnRSubmit = (ImageView)resetdialog.findViewById(R.id.btnsubmit);
							        	    		ImageView btnRCancel = (ImageView)resetdialog.findViewById(R.id.btncancel);
							        	    		LinearLayout btnRClose = (LinearLayout)resetdialog.findViewById(R.id.btnclose);
							        	    		btnRSubmit.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															// Set before the change task starts, so that task
															// reports the change and stops instead of buying.
															isReset = true;
															resetdialog.dismiss();
															String oldpassword =editold.getText().toString().trim();
															String newpassword =editnew.getText().toString().trim();
															String id = creditpreferences.getString("usercreditidKey", "").toString();
															if(newpassword.length() == 8)
															{if(isAlphaNumeric(newpassword))
														    {
															new ChangeCreditPassword().execute(id,oldpassword,newpassword);
														    }
															else
															{
																new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
															}
															}
															else
															{
																new BigerToast(getActivity(), "Please Enetr 8 character for password!");
															}
														}
													});
							        	    		btnRCancel.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															resetdialog.dismiss();
														}
													});
							        	    		btnRClose.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															resetdialog.dismiss();
														}
													});
							        	    		resetdialog.show();
												}
											});
				                        dialog.show();
										}
										}
										}	}
										else
										{
											// Users whose stored type is not "Credit" cannot pay
											// by credit at all.
											new BigerToast(getActivity(), "Sorry the service is not available for you but can request this service by sending an email to care@shop.example or admin@shop.example or call +10000000003");
										}
									}
									else if(type.equals("Premium"))
									{
										// Premium requires userprimumtypeKey "1". A balance stored
										// exactly as "0" is refused with its own message before
										// any parsing; "0.00" passes that test and is then refused
										// by the float comparison.
										if(primumpreferences.getString("userprimumtypeKey", "").toString().equals("1"))
										{
											if(primumpreferences.getString("userprimumKey", "").toString().equals("0"))
											{
												new BigerToast(getActivity(), "you have exhausted your credit,your balance is 0, please contact support@shop.example or call 08000000001 or 08000000002");
											}
										else
										{
										// Same rule as Credit: the parsed balance must be at least
										// the price, e.g. 2000 covers a price of 2000 but 1999
										// does not.
										float amount = Float.parseFloat(primumpreferences.getString("userprimumKey", "").toString());
										if(amount < price)
										{
											new BigerToast(getActivity(), "you have not enough credit!\nyour credit is "+amount);
										}
										else
										{
											// A "Yes" in userprimumchangepwdKey forces the
											// set-new-password dialog before the purchase can go
											// on.
											if(primumpreferences.getString("userprimumchangepwdKey", "").toString().equals("Yes"))
											{
												final Dialog dialog = new Dialog(getActivity());
			        	    			dialog.setContentView(R.layout.mobile_custom_alert);
			        	    			dialog.setTitle("Enter Premium Password");
			        	    			final LinearLayout passwordlayout = (LinearLayout)dialog.findViewById(R.id.passwordlayout);
			        	    			passwordlayout.setVisibility(View.GONE);
			        	    			final EditText editold = (EditText)dialog.findViewById(R.id.editoldpassword);
			        	    			final EditText editnew = (EditText)dialog.findViewById(R.id.editnewpassword);
			        	    			ImageView btnSubmit = (ImageView)dialog.findViewById(R.id.btnsubmit);
			        	    			ImageView btnCancel = (ImageView)dialog.findViewById(R.id.btncancel);
			        	    			LinearLayout btnClose = (LinearLayout)dialog.findViewById(R.id.btnclose);
			        	    			btnSubmit.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												// isReset false means a successful change continues
												// to the prepaid code check or the postpaid
												// confirmation.
												isReset = false;
												
												String oldpassword =editold.getText().toString().trim();
												String newpassword =editnew.getText().toString().trim();
												String id = sharedpreferences.getString("idKey", "").toString();
												if(newpassword.length() == 8)
												{if(isAlphaNumeric(newpassword))
											    {
												new ChangePrimumPassword().execute(id,oldpassword,newpassword);
											    }
												else
												{
													new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
												}
												}
												else
												{
													new BigerToast(getActivity(), "Please Enetr 8 character for password!");
												}
			        	    				// Here the dialog closes after the input checks, so it
			        	    				// closes whether the new password was accepted or not.
			        	    				dialog.dismiss();
											}
										});
			        	    			btnCancel.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
			        	    				dialog.dismiss();						
											}
										});
			        	    			btnClose.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
			        	    				dialog.dismiss();								
			        	    			}
										});
			                        dialog.show();
											}
										else
										{
				        	    			// Password-only dialog for Premium, laid out like the
				        	    			// Credit one; the checked password leads to
				        	    			// CheckPrimumPassword.
				        	    			final Dialog dialog = new Dialog(getActivity());
				        	    			dialog.setContentView(R.layout.mobile_custom_alert);
				        	    			dialog.setTitle("Enter Premium Password");
				        	    			final LinearLayout newlayout = (LinearLayout)dialog.findViewById(R.id.newlayout);
				        	    			newlayout.setVisibility(View.GONE);
				        	    			TextView txtold = (TextView)dialog.findViewById(R.id.txtoldpassword);
				        	    			txtold.setText("Enter Password:");
				        	    			final EditText editold = (EditText)dialog.findViewById(R.id.editoldpassword);
				        	    			ImageView btnSubmit = (ImageView)dialog.findViewById(R.id.btnsubmit);
				        	    			ImageView btnCancel = (ImageView)dialog.findViewById(R.id.btncancel);
				        	    			LinearLayout btnClose = (LinearLayout)dialog.findViewById(R.id.btnclose);
				        	    			TextView txtForgot = (TextView)dialog.findViewById(R.id.txtforgot);
				        	                TextView txtReset = (TextView)dialog.findViewById(R.id.txtreset);
				        	                String mystring=new String("Reset Password");
				        	                SpannableString content = new SpannableString(mystring);
				        	                content.setSpan(new UnderlineSpan(), 0, mystring.length(), 0);
				        	                txtReset.setText(content);
				        	                String forgotstring=new String("Forgot Password");
				        	                SpannableString forgotcontent = new SpannableString(forgotstring);
				        	                forgotcontent.setSpan(new UnderlineSpan(), 0, forgotstring.length(), 0);
				        	                txtForgot.setText(forgotcontent);
				        	    			btnSubmit.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													String value = editold.getText().toString().trim();
													// Premium tasks identify the user by the login
													// idKey, not by a Premium-specific id.
													String id = sharedpreferences.getString("idKey", "").toString();
													new CheckPrimumPassword().execute(id, value);
													dialog.dismiss();
												}
											});
				        	    			btnCancel.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
				        	    				dialog.dismiss();						
												}
											});
				        	    			txtForgot.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
				        	    				dialog.dismiss();
				        	    				// Starts the premium forgot-password request; the
				        	    				// dialog is already closed, so the user must press
				        	    				// Proceed again afterwards.
				        	    				new FgtPassword().execute();
				        	    			}
											});
				        	    			txtReset.setOnClickListener(new OnClickListener() {
				        	    			
												@Override
												public void onClick(View v) {
													final Dialog resetdialog = new Dialog(getActivity());
							        	    		resetdialog.setContentView(R.layout.mobile_custom_alert);
							        	    		resetdialog.setTitle("Reset Premium Password");
							        	    		LinearLayout passwordlayout = (LinearLayout)resetdialog.findViewById(R.id.passwordlayout);
							        	    		passwordlayout.setVisibility(View.GONE);
							        	    		final EditText editold = (EditText)resetdialog.findViewById(R.id.editoldpassword);
							        	    		final EditText editnew = (EditText)resetdialog.findViewById(R.id.editnewpassword);
							        	    		ImageView btnRSubmit = (ImageView)resetdialog.findViewById(R.id.btnsubmit);
							        	    		ImageView btnRCancel = (ImageView)resetdialog.findViewById(R.id.btncancel);
							        	    		LinearLayout btnRClose = (LinearLayout)resetdialog.findViewById(R.id.btnclose);
							        	    		btnRSubmit.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															// Reset path: the change task will only confirm the
															// new password and not continue the purchase.
															isReset = true;
															resetdialog.dismiss();
															String oldpassword =editold.getText().toString().trim();
															String newpassword =editnew.getText().toString().trim();
															String id = sharedpreferences.getString("idKey", "").toString();
															if(newpassword.length() == 8)
															{if(isAlphaNumeric(newpassword))
														    {
															new ChangePrimumPassword().execute(id,oldpassword,newpassword);
														    }
															else
															{
																new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
															}
															}
															else
															{
																new BigerToast(getActivity(), "Please Enetr 8 character for password!");
															}
														}
													});
							        	    		btnRCancel.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															resetdialog.dismiss();
														}
													});
							        	    		btnRClose.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															resetdialog.dismiss();
														}
													});
							        	    		resetdialog.show();
				        	    			
												}
											});
				                        // The close control of the Premium password dialog is
				                        // wired after the links, with the same effect as Cancel.
				                        btnClose.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
													dialog.dismiss();
											}
										});
				                        dialog.show();
										}
										}
										}
										}
										else
										{
											new BigerToast(getActivity(), "Sorry the service is not available for you but can request this service by sending an email to care@shop.example or admin@shop.example or call +10000000003");
										}
										
									}
									else
									{
										// Every type other than Credit and Premium takes the Agent
										// branch, which requires useragenttypeKey to be "unblock".
										if(agentpreferences.getString("useragenttypeKey", "").toString().equals("unblock"))
										{
											// A balance string of exactly "0" gets the no-balance
											// message; any other value goes on to the numeric
											// comparison.
											if(agentpreferences.getString("useragentKey", "").toString().equals("0"))
											{
												new BigerToast(getActivity(), "Dear Esteemed Agent sorry you have N0 balance. Please fund account to continue using our services, please contact support@shop.example or call 08000000001 or 08000000002");
											}
											else
											{
										 // The agent balance is parsed as a float and refused only
										 // when it is strictly below the price.
										 float amount = Float.parseFloat(agentpreferences.getString("useragentKey", "").toString());
										if(amount < price)
										{
											new BigerToast(getActivity(), "Dear Esteemed Agent sorry you have not enough balance!\nyour balance is "+amount);
										}
										else
										{
											// A "Yes" in useragentchangepwdKey forces the
											// set-new-password dialog first.
											if(agentpreferences.getString("useragentchangepwdKey", "").toString().equals("Yes"))
											{
												final Dialog dialog = new Dialog(getActivity());
			        	    			dialog.setContentView(R.layout.mobile_custom_alert);
			        	    			dialog.setTitle("Enter Agent Password");
			        	    			final LinearLayout passwordlayout = (LinearLayout)dialog.findViewById(R.id.passwordlayout);
			        	    			passwordlayout.setVisibility(View.GONE);
			        	    			final EditText editold = (EditText)dialog.findViewById(R.id.editoldpassword);
			        	    			final EditText editnew = (EditText)dialog.findViewById(R.id.editnewpassword);
			        	    			ImageView btnSubmit = (ImageView)dialog.findViewById(R.id.btnsubmit);
			        	    			ImageView btnCancel = (ImageView)dialog.findViewById(R.id.btncancel);
			        	    			LinearLayout btnClose = (LinearLayout)dialog.findViewById(R.id.btnclose);
			        	    			btnSubmit.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												isReset = false;
												
												String oldpassword =editold.getText().toString().trim();
												String newpassword =editnew.getText().toString().trim();
												// Agent tasks also use the login idKey as the
												// account id.
												String id = sharedpreferences.getString("idKey", "").toString();
												if(newpassword.length() == 8)
												{if(isAlphaNumeric(newpassword))
											    {
												// With isReset false, a successful agent change goes
												// on to build the confirmation bundle.
												new ChangeAgentPassword().execute(id,oldpassword,newpassword);
											    }
												else
												{
													new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
												}
												}
												else
												{
													new BigerToast(getActivity(), "Please Enetr 8 character for password!");
												}
			        	    				dialog.dismiss();
											}
										});
			        	    			btnCancel.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
			        	    				dialog.dismiss();						
											}
										});
			        	    			btnClose.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
			        	    				dialog.dismiss();								
			        	    			}
										});
			                        dialog.show();
											}
										else
										{
				        	    			// Password-only dialog for Agent; a correct password
				        	    			// leads to CheckAgentPassword.
				        	    			final Dialog dialog = new Dialog(getActivity());
				        	    			dialog.setContentView(R.layout.mobile_custom_alert);
				        	    			dialog.setTitle("Enter Agent Password");
				        	    			final LinearLayout newlayout = (LinearLayout)dialog.findViewById(R.id.newlayout);
				        	    			newlayout.setVisibility(View.GONE);
				        	    			TextView txtold = (TextView)dialog.findViewById(R.id.txtoldpassword);
				        	    			txtold.setText("Enter Password:");
				        	    			final EditText editold = (EditText)dialog.findViewById(R.id.editoldpassword);
				        	    			ImageView btnSubmit = (ImageView)dialog.findViewById(R.id.btnsubmit);
				        	    			ImageView btnCancel = (ImageView)dialog.findViewById(R.id.btncancel);
				        	    			LinearLayout btnClose = (LinearLayout)dialog.findViewById(R.id.btnclose);
				        	    			TextView txtForgot = (TextView)dialog.findViewById(R.id.txtforgot);
				        	                TextView txtReset = (TextView)dialog.findViewById(R.id.txtreset);
				        	                String mystring=new String("Reset Password");
				        	                SpannableString content = new SpannableString(mystring);
				        	                content.setSpan(new UnderlineSpan(), 0, mystring.length(), 0);
				        	                txtReset.setText(content);
				        	                String forgotstring=new String("Forgot Password");
				        	                SpannableString forgotcontent = new SpannableString(forgotstring);
				        	                forgotcontent.setSpan(new UnderlineSpan(), 0, forgotstring.length(), 0);
				        	                txtForgot.setText(forgotcontent);
				        	    			btnSubmit.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													String value = editold.getText().toString().trim();
													String id = sharedpreferences.getString("idKey", "").toString();
													// The check task is started before the dialog is
													// dismissed; the task's own progress dialog covers
													// the wait.
													new CheckAgentPassword().execute(id, value);
													dialog.dismiss();
												}
											});
				        	    			btnCancel.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
				        	    				dialog.dismiss();						
												}
											});
				        	    			txtForgot.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
				        	    				dialog.dismiss();
				        	    				// Mails an agent password reset link to the stored
				        	    				// email; the purchase is not continued.
				        	    				new FgtAgentPassword().execute();
				        	    			}
											});
				        	    			txtReset.setOnClickListener(new OnClickListener() {
				        	    			
												@Override
												public void onClick(View v) {
													final Dialog resetdialog = new Dialog(getActivity());
							        	    		resetdialog.setContentView(R.layout.mobile_custom_alert);
							        	    		resetdialog.setTitle("Reset Agent Password");
							        	    		LinearLayout passwordlayout = (LinearLayout)resetdialog.findViewById(R.id.passwordlayout);
							        	    		passwordlayout.setVisibility(View.GONE);
							        	    		final EditText editold = (EditText)resetdialog.findViewById(R.id.editoldpassword);
							        	    		final EditText editnew = (EditText)resetdialog.findViewById(R.id.editnewpassword);
							        	    		ImageView btnRSubmit = (ImageView)resetdialog.findViewById(R.id.btnsubmit);
							        	    		ImageView btnRCancel = (ImageView)resetdialog.findViewById(R.id.btncancel);
							        	    		LinearLayout btnRClose = (LinearLayout)resetdialog.findViewById(R.id.btnclose);
							        	    		btnRSubmit.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															// Marks the agent reset so that ChangeAgentPassword
															// only toasts on success.
															isReset = true;
															resetdialog.dismiss();
															String oldpassword =editold.getText().toString().trim();
															String newpassword =editnew.getText().toString().trim();
															String id = sharedpreferences.getString("idKey", "").toString();
															if(newpassword.length() == 8)
															{if(isAlphaNumeric(newpassword))
														    {
															new ChangeAgentPassword().execute(id,oldpassword,newpassword);
														    }
															else
															{
																new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
															}
															}
															else
															{
																new BigerToast(getActivity(), "Please Enetr 8 character for password!");
															}
														}
													});
							        	    		btnRCancel.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															resetdialog.dismiss();
														}
													});
							        	    		btnRClose.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															resetdialog.dismiss();
														}
													});
							        	    		resetdialog.show();
				        	    			
												}
											});
				                        // The close control of the Agent dialog is wired last,
				                        // with the same effect as Cancel.
				                        btnClose.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
													dialog.dismiss();
											}
										});
				                        dialog.show();
										}
										}
										}
										}
										else
										{
											// Users whose agent type is not "unblock" get the
											// not-available message.
											new BigerToast(getActivity(), "Sorry the service is not available for you but can request this service by sending an email to care@shop.example or admin@shop.example or call +10000000003");
										}
									}
	}
	/**
	 * Scans every network the system reports and returns true at the first one in the CONNECTED
	 * state. It returns false when there is no ConnectivityManager, no network list, or no
	 * connected entry.
	 */
	public boolean isConnectingToInternet() 
	{
        ConnectivityManager connectivity = (ConnectivityManager) getActivity()
        		.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) 
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) 
                    {
                        return true;
                    }
        }
        return false;
    }
	/**
	 * Downloads the provider catalogue. doInBackground fills the lists and maps on the worker
	 * thread, and onPostExecute binds both provider spinners only when the whole parse finished.
	 */
	private class ElectricityProvider extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog dialog;
		String result;
		/**
		 * success, not the Boolean result, is what onPostExecute reads, since doInBackground
		 * always returns null.
		 */
		public boolean success = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The lists are replaced here, on the main thread: a spinner that the postpaid radio has
			// bound (also when the page comes back and restores its selection) never sees them emptied.
			provider_id = new ArrayList<String>();
			provider_title = new ArrayList<String>();aamount = new LinkedHashMap<String, ArrayList<String>>();
			batchidlist = new LinkedHashMap<String, ArrayList<String>>();
			// A blocking progress dialog covers the download; onPostExecute dismisses it whether
			// or not the parse succeeded.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Please Wait");
			dialog.show();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The catalogue URL is fixed rather than built from BASE_URL; spaces are replaced as
			// in the other requests.
			String url = ("http://shop.example/mbills/webservices/all_electricity_provider.php").replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				// The response must be an object with a "results" array; anything else throws and
				// is caught below, leaving success false.
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray("results");
				int size = jArray.length();
				if (size == 0) {
					success = false;

				}
				int i;
				// Each record supplies a title, an ID, two JSON-encoded arrays (value and
				// batch_id) and four fee or discount strings. For example, a value of ["A","B"]
				// and a batch_id of ["7","9"] give amount labels [A, B] and batch ids [7, 9] for
				// that title.
				for (i = 0; i < jArray.length(); i++) 
				{
					JSONObject jobj = jArray.getJSONObject(i);
					provider_title.add(jobj.getString("provider"));
					provider_id.add(jobj.getString("ID"));
					
					String value = jobj.getString("value");
					String batch = jobj.getString("batch_id");
					valuejson = value;int j;
					try { jArrayValue = new JSONArray(valuejson); } catch (JSONException e) { }
					 // A new list per provider, so the map entry for one provider is not changed
					 // by the next iteration.
					 amountlist = new ArrayList<String>();
					 for (j = 0; j < jArrayValue.length(); j++) {   
						 amountlist.add(	jArrayValue.getString(j).toString());  	}
					 batchjson = batch;
						try { jArrayBatch = new JSONArray(batchjson); } catch (JSONException e) { }
						 array_batch = new ArrayList<String>();
						 for (j = 0; j < jArrayBatch.length(); j++) {   
							 array_batch.add(	jArrayBatch.getString(j).toString());  	}
					 // Entries are keyed by title, so two providers with the same title share one
					 // map entry (the later one wins) while provider_title still lists both.
					 aamount.put(jobj.getString("provider").toString(), amountlist);
					 batchidlist.put(jobj.getString("provider").toString(), array_batch);
					 // The four fee and discount lists are appended in catalogue order, so their
					 // index follows provider_title.
					 preimum_discount.add(jobj.getString("premium discount").toString());
					 agent_discount.add(jobj.getString("agent discount").toString());
					 credit_discount.add(jobj.getString("credit discount").toString());
					 conventionfee.add(jobj.getString("Con Fee").toString());
				}
				// Reached only after every record parsed; any exception in the loop skips this
				// line and leaves the spinners unbound.
				success = true;
				return null;
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(final Boolean result) { 
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Both provider spinners get the same adapter and listeners, so either one drives the
			// shared provider state.
			if (success) 
			{
				editPostProvider.setAdapter(typeSpinnerAdapter);
				editPostProvider.setOnItemSelectedListener(typeSelectedListener);
				editPostProvider.setOnTouchListener(typeSpinnerTouchListener); 
				editProvider.setAdapter(typeSpinnerAdapter);
				editProvider.setOnItemSelectedListener(typeSelectedListener);
				editProvider.setOnTouchListener(typeSpinnerTouchListener);
			}
		}
	}
	/**
	 * Provider adapter shared by both spinners and backed by provider_title. The closed spinner
	 * shows a placeholder until the first touch sets selected; the drop-down always lists the real
	 * titles.
	 */
	private SpinnerAdapter typeSpinnerAdapter = new BaseAdapter() 
	{
        private TextView   text;
        private LayoutInflater mInflator;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // The inflater fetched here is reused by getDropDownView.
            mInflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused and only its text is replaced.
            if (convertView == null) 
            {
                convertView = mInflator.inflate(R.layout.row_spinner, null);
            }
            text = (TextView) convertView.findViewById(R.id.spinnerTarget);
            // Until the user has touched a provider spinner, the closed spinner shows the prompt
            // instead of the title at the current index.
            if (!selected) 
            {
                text.setText("Please select company provider");
            } 
            else
            {
               text.setText(provider_title.get(position).toString());
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public Object getItem(int position) 
        {
            return provider_title.get(position);
        }

        @Override
        public int getCount() 
        {
            // The count follows provider_title, so an empty or failed catalogue gives an empty
            // spinner.
            return provider_title.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) 
        {
            if (convertView == null) 
            {
                // Drop-down rows use the platform's standard spinner item layout, whose text view
                // is android.R.id.text1.
                convertView = mInflator.inflate(android.R.layout.simple_spinner_dropdown_item, null);
            }
            text = (TextView) convertView.findViewById(android.R.id.text1);
            text.setText(provider_title.get(position).toString());             
            return convertView;           
        }
	};
	/**
	 * Runs for either provider spinner. It records the index and the provider's id and fee, copies
	 * that provider's amount labels and batch ids into arr_amount and arr_batch, and binds the
	 * amount spinner to them.
	 */
	private OnItemSelectedListener typeSelectedListener = new OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view,
	                int index, long id) 
	        {
	        	 // Static position is overwritten by whichever provider spinner reported last.
	        	 position = index;
	        	 arr_amount = new ArrayList<String>();
	        	 arr_batch = new ArrayList<String>();
	        	 // The fee list is read by spinner index, which matches catalogue order.
	        	 convenince = conventionfee.get(position).toString();
	            // The title is the key into aamount and batchidlist.
	            String title = parent.getItemAtPosition(position).toString();
	        	providerid = provider_id.get(position).toString();
            	
            	// The loop runs over the amount list and reads the batch list at the same index,
            	// so each provider's batch list must be at least as long as its amount list.
            	for(int i = 0; i < aamount.get(title).size(); i++)
            	{   	 
            		 arr_amount.add(aamount.get(title).get(i).toString());
            		 arr_batch.add(batchidlist.get(title).get(i).toString());
            		 // batchid ends as the provider's last batch id; for example, batches [7, 9]
            		 // leave batchid at 9 until an amount is selected. This is the value postpaid
            		 // purchases carry, since that form has no amount spinner.
            		 batchid = batchidlist.get(title).get(i).toString();
            	}
            	
            	// Rebinding to the same adapter object after the lists are replaced makes the
            	// amount spinner show the new provider's options.
            	editAmount.setAdapter(amounttypeSpinnerAdapter);
        		editAmount.setOnItemSelectedListener(amounttypeSelectedListener);
        		editAmount.setOnTouchListener(amounttypeSpinnerTouchListener);
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) 
	        {

	        }
	};
	/**
	 * Shared touch listener for both provider spinners.
	 */
	private OnTouchListener typeSpinnerTouchListener = new OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) 
	        {
	            // The first touch marks a provider as chosen, and the refresh swaps the
	            // placeholder for the current title.
	            selected = true;
	        	((BaseAdapter) typeSpinnerAdapter).notifyDataSetChanged();
	            // Returning false leaves the touch to the spinner so its drop-down still opens.
	            return false;
	        }
	};
//======================================================================AMOUNT========================================================================	
	private SpinnerAdapter amounttypeSpinnerAdapter = new BaseAdapter() 
	{
        private TextView   text;
        private LayoutInflater mInflator;

        // The amount adapter follows the same pattern as the provider one, backed by arr_amount
        // and gated by amtselected.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            mInflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) 
            {
                convertView = mInflator.inflate(R.layout.row_spinner, null);
            }
            text = (TextView) convertView.findViewById(R.id.spinnerTarget);
            // The closed amount spinner shows the prompt until the user has touched it.
            if (!amtselected) 
            {
                text.setText("Please select amount");
            } 
            else
            {
               text.setText(arr_amount.get(position).toString());
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public Object getItem(int position) 
        {
            return arr_amount.get(position);
        }

        @Override
        public int getCount() 
        {
            // The count follows arr_amount, so it changes whenever a new provider is chosen.
            return arr_amount.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) 
        {
            if (convertView == null) 
            {
                convertView = mInflator.inflate(android.R.layout.simple_spinner_dropdown_item, null);
            }
            text = (TextView) convertView.findViewById(android.R.id.text1);
            text.setText(arr_amount.get(position).toString());             
            return convertView;           
        }
	};
	/**
	 * Keeps amtposition and batchid on the same index, so the chosen amount label and its batch id
	 * stay paired.
	 */
	private OnItemSelectedListener amounttypeSelectedListener = new OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view,
	                int index, long id) 
	        {
	        	amtposition = index;
	        	// Overrides the last-batch value left by the provider listener with the batch that
	        	// belongs to this amount.
	        	batchid =arr_batch.get(amtposition).toString();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) 
	        {

	        }
	};
	/**
	 * The first touch marks an amount as chosen and refreshes so the label replaces the prompt;
	 * returning false lets the spinner open.
	 */
	private OnTouchListener amounttypeSpinnerTouchListener = new OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) 
	        {
	        	amtselected = true;
	        	((BaseAdapter) amounttypeSpinnerAdapter).notifyDataSetChanged();
	            return false;
	        }
	};
	/** The chosen prepaid amount, without its naira sign. */
	private String prepaidAmount()
	{
		// The label is split at the currency sign and the part after it is kept: a label of the
		// sign followed by 2000 splits into "" and "2000", giving "2000".
		return arr_amount.get(amtposition).toString().split("\u20a6")[1];
	}
	/**
	 * Asks the server whether a code exists for the chosen provider and prepaid amount. When one
	 * does, it builds the prepaid confirmation bundle with the purchase type it was started with.
	 */
	private class CheckElectricityCode extends AsyncTask<String, Void, Void> 
	{
			ProgressDialog dialog;
			/**
			 * Stays false unless a response was parsed and its last result contains "Code
			 * available"; errors leave it false.
			 */
			private boolean isSuccessfull = false;
			String result;
			
			@Override
			protected void onPreExecute() 
			{
				super.onPreExecute();
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage("Checking for Code.....");
				dialog.show();
			}
			
			@Override
			protected Void doInBackground(String... params) {
				
				// Both values are stored on the fragment because onPostExecute, on the main
				// thread, reads them when building the bundle.
				purchasetype = params[0];
				stamt = prepaidAmount();
				   // The company id comes from provider_id at the static position and the price is
				   // the bare amount, e.g. companyid=<id>&price=2000.
				   String url = (getString(R.string.BASE_URL) + "check_electric_code.php?companyid=" 
						   +provider_id.get(position).toString() +"&price="+stamt).replace(" ","%20");
					try {
						JSONParser parser = new JSONParser();
						JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray("results");
						if(jArray != null)
						{
								try {
					                // When several result objects come back, the last one's result
					                // and Convenience win; the server's fee replaces the one taken
					                // from the catalogue.
					                for(int i=0;i<jArray.length();i++)
					                {            
					                    JSONObject jobj =  jArray.getJSONObject(i);
					                    result = jobj.getString("result");
					                    convenince = jobj.getString("Convenience");
					                }
					               
					                // The test is a substring match on the result text, not an
					                // exact comparison.
					                if(result.contains("Code available"))
					                {
					                	isSuccessfull = true;
					                }
					                else{
					                	isSuccessfull = false;
					                }
					            } catch (Exception e) {
					                e.printStackTrace();
					            }
						}
						else{
							isSuccessfull = false;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) 
			{
				super.onPostExecute(result);
				// The progress dialog is dismissed before branching, so it closes on both
				// outcomes.
				dialog.dismiss();
				if (isSuccessfull) 
				{
					
				        	Fragment fragment = new EventConfirmPage();
	        				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	        				Bundle bundle = new Bundle();
	        				bundle.putString("cat", "Electricity");
	        				bundle.putString("Meter Number", editMeterNumber.getText().toString());
	        				bundle.putString("Account Number", editAccount.getText().toString());
	        				// The prepaid bundle is built from the prepaid form fields and the
	        				// shared provider id, fee and batch id.
	        				bundle.putString("Provider", editProvider.getSelectedItem().toString());
	        				bundle.putString("ProviderId", providerid);
	        				bundle.putString("Convenincefee", convenince);
	        				bundle.putString("batchid", batchid);
	        				bundle.putString("Purchase type", purchasetype);
	        				bundle.putString("Phone Number", editPhone.getText().toString());
	        				// Price is sent in hundredths of the amount: "2000" becomes "200000",
	        				// while AmountPrice keeps "2000".
	        				String amount = String.valueOf(Integer.parseInt(stamt)*100);
	        				bundle.putString("Price", amount);
	        				bundle.putString("AmountPrice", stamt);
	        				fragment.setArguments(bundle);
	        				ft.replace(R.id.home_container, fragment);
	                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
	                        ft.addToBackStack(null);
	                        ft.commit();
				}
				else{
					// Any failure (no code, an empty reply or a network error) ends with this same
					// message.
					Toast.makeText(getActivity().getApplicationContext(), "Code not avialable for this price!", Toast.LENGTH_SHORT).show();
					}
			}

		}
	/**
	 * Verifies the credit password by sending only the id and the old password. On a match it
	 * continues the purchase for whichever form is showing.
	 */
	private class CheckCreditPassword extends AsyncTask<String, Void, Void> 
	{
		ProgressDialog dialog;
		private boolean isSuccessfull = false;
		String result;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			// Both values are URL-encoded before being put into the query string.
			String value = getString(R.string.BASE_URL) + "credit_pass_change.php?id="+encodeParam(params[0])+"&oldpassword="
					+encodeParam(params[1])+"";
				 String url = (value).replace(" ","%20");
				try {
					JSONParser parser = new JSONParser();
					// Only the first result object is read; a missing key or a failed request
					// throws, is caught, and leaves isSuccessfull false, which shows
					// "Authentication Failed.".
					result = parser.getJSONFromUrl(url).getJSONArray("results").getJSONObject(0).getString("result");
	                if(result.contains("Password matched successfully"))
	                {
	                	isSuccessfull = true;
	                }
	                else{
	                	isSuccessfull = false;
	                }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) 
			{
				// The prepaid form needs a code check first, so it hands over to
				// CheckElectricityCode with purchase type "credit" and stops here.
				if(isPrepaid)
				{
					new CheckElectricityCode().execute("credit");
					return;
				}
				// The postpaid form goes straight to confirmation, built from the postpaid fields
				// with purchase type "credit".
				Fragment fragment = new EventConfirmPage();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putString("cat", "Electricity");
				bundle.putString("Meter Number", editPostMeterNumber.getText().toString());
				bundle.putString("Account Number", editPostAccount.getText().toString());
				bundle.putString("Provider", editPostProvider.getSelectedItem().toString());
				bundle.putString("ProviderId", providerid);
				bundle.putString("Convenincefee", convenince);
				bundle.putString("batchid", batchid);
				bundle.putString("Purchase type", "credit");
				bundle.putString("Phone Number", editpostPhone.getText().toString());
				int amt = Integer.parseInt(editPostAmount.getText().toString());
				// The typed amount times 100, e.g. 1200 becomes "120000".
				String amount = String.valueOf(amt*100);
				bundle.putString("Price", amount);
				bundle.putString("AmountPrice", editPostAmount.getText().toString());
				fragment.setArguments(bundle);
				ft.replace(R.id.home_container, fragment);
			    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			    ft.addToBackStack(null);
			    ft.commit();
        	}
			else{
					new BigerToast(getActivity(), "Authentication Failed.");
				}
		}

	}
	/**
	 * Sets a new credit password (old, new, change=No). After a reset it only confirms; otherwise
	 * it continues the purchase like a matched password.
	 */
	private class ChangeCreditPassword extends AsyncTask<String, Void, Void> 
	{
		ProgressDialog dialog;
		private boolean isSuccessfull = false;
		String result;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			// The same endpoint as the credit check, with a new password and change=No added; the
			// premium and agent change tasks send change=Yes.
			String value = getString(R.string.BASE_URL) + "credit_pass_change.php?id="+encodeParam(params[0])+"&oldpassword="
					+encodeParam(params[1])+"&password="+encodeParam(params[2])+"&change=No";
				 String url = (value).replace(" ","%20");
				try {
					JSONParser parser = new JSONParser();
					result = parser.getJSONFromUrl(url).getJSONArray("results").getJSONObject(0).getString("result");
					// The raw server result is written to the error log on every call.
					Log.e("credit_pass_change.php RESULT******* : ", "" + result);
	                if(result.contains("Password change successfully"))
	                {
	                	isSuccessfull = true;
	                }
	                else{
	                	isSuccessfull = false;
	                }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) 
			{
				// After a reset the flag is cleared and the user only sees a confirmation; the
				// purchase must be started again.
				if(isReset)
				{
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
				}
				else
				{
					
		        	// Continues the interrupted purchase: prepaid goes through the code check,
		        	// postpaid straight to confirmation.
		        	if(isPrepaid)
		        	{
		        		new CheckElectricityCode().execute("credit");
		        		return;
		        	}
		        	Fragment fragment = new EventConfirmPage();
    				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    				Bundle bundle = new Bundle();
    				bundle.putString("cat", "Electricity");
    				bundle.putString("Meter Number", editPostMeterNumber.getText().toString());
    				bundle.putString("Account Number", editPostAccount.getText().toString());
    				bundle.putString("Provider", editPostProvider.getSelectedItem().toString());
    				bundle.putString("ProviderId", providerid);
    				bundle.putString("Convenincefee", convenince);
    				bundle.putString("batchid", batchid);
    				bundle.putString("Purchase type", "credit");
    				bundle.putString("Phone Number", editpostPhone.getText().toString());
    				int amt = Integer.parseInt(editPostAmount.getText().toString());
    				String amount = String.valueOf(amt*100);
    				bundle.putString("Price", amount);
    				bundle.putString("AmountPrice", editPostAmount.getText().toString());
    				fragment.setArguments(bundle);
    				ft.replace(R.id.home_container, fragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                    ft.addToBackStack(null);
                    ft.commit();
            	}
			}
			else{
					new BigerToast(getActivity(), "Authentication Failed.");
				}
		}

	}
	/**
	 * Asks the credit forgot-password endpoint to mail the user, using the login email. Only a
	 * reply containing the expected text gives feedback; any other outcome just closes the
	 * progress dialog.
	 */
	private class CreditFgtPassword extends AsyncTask<String, Void, Void> 
	{
		ProgressDialog dialog;
		private String id,profileName,emailId;
		private boolean isSuccessfull = false;
		String result;
	
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			// The email comes from the login preferences, not from the credit preferences.
			String value = getString(R.string.BASE_URL) + "credit_forgot_password.php?email="+encodeParam(sharedpreferences.getString("emailKey", "").toString());
				 String url = (value).replace(" ","%20");
				try {
					JSONParser parser = new JSONParser();
					result = parser.getJSONFromUrl(url).getJSONArray("results").getJSONObject(0).getString("result");
	                // Success is recognised only by this exact phrase appearing in the result
	                // text.
	                if(result.contains("Your password successfully send to your email"))
	                {
	                	isSuccessfull = true;
	                }
	                else{
	                	isSuccessfull = false;
	                }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			dialog.dismiss();
			// On failure nothing is shown besides the dismissed progress dialog.
			if (isSuccessfull) 
			{
				new BigerToast(getActivity(), "Link has been sent to your email id!");
			}
		}

	}
	/**
	 * Premium forgot-password request using the login email; it shows a toast only when the reply
	 * contains the expected text.
	 */
	private class FgtPassword extends AsyncTask<String, Void, Void> 
	{
		ProgressDialog dialog;
		private String id,profileName,emailId;
		private boolean isSuccessfull = false;
		String result;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			String value = getString(R.string.BASE_URL) + "premium_forgot_password.php?email="+encodeParam(sharedpreferences.getString("emailKey", "").toString());
				 String url = (value).replace(" ","%20");
				try {
					JSONParser parser = new JSONParser();
					result = parser.getJSONFromUrl(url).getJSONArray("results").getJSONObject(0).getString("result");
	                // Success depends on the reply containing this exact sentence, spelling
	                // included.
	                if(result.contains("Link has been sent to your email o reset password."))
	                {
	                	isSuccessfull = true;
	                }
	                else{
	                	isSuccessfull = false;
	                }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			dialog.dismiss();
			if (isSuccessfull) 
			{
				new BigerToast(getActivity(), "Link has been sent to your email id!");
			}
		}

	}
	/**
	 * Sets a new premium password (old, new, change=Yes). After a reset it only confirms;
	 * otherwise it continues the purchase with purchase type "Premium".
	 */
	private class ChangePrimumPassword extends AsyncTask<String, Void, Void> 
	{
		ProgressDialog dialog;
		private boolean isSuccessfull = false;
		String result;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			String value = getString(R.string.BASE_URL) + "primium_pass_change.php?id="+encodeParam(params[0])+"&oldpassword="
					+encodeParam(params[1])+"&password="+encodeParam(params[2])+"&change=Yes";
				 String url = (value).replace(" ","%20");
				try {
					JSONParser parser = new JSONParser();
					result = parser.getJSONFromUrl(url).getJSONArray("results").getJSONObject(0).getString("result");
	                // The success text here ends with a full stop, unlike the credit change text.
	                if(result.contains("Password change successfully."))
	                {
	                	isSuccessfull = true;
	                }
	                else{
	                	isSuccessfull = false;
	                }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) 
			{
				// The reset path stops after the confirmation toast and clears the flag for the
				// next attempt.
				if(isReset)
				{
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
				}
				else
				{
					
		        		// Prepaid continues through the code check with purchase type "Premium",
		        		// capitalised unlike "credit" and "agent".
		        		if(isPrepaid)
		        		{
		        			new CheckElectricityCode().execute("Premium");
		        			return;
		        		}
		        		// Postpaid confirmation uses the postpaid fields and the batch id left by
		        		// the provider listener.
		        		Fragment fragment = new EventConfirmPage();
        				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        				Bundle bundle = new Bundle();
        				bundle.putString("cat", "Electricity");
        				bundle.putString("Meter Number", editPostMeterNumber.getText().toString());
        				bundle.putString("Account Number", editPostAccount.getText().toString());
        				bundle.putString("Provider", editPostProvider.getSelectedItem().toString());
        				bundle.putString("ProviderId", providerid);
        				bundle.putString("Convenincefee", convenince);
        				bundle.putString("batchid", batchid);
        				bundle.putString("Purchase type", "Premium");
        				bundle.putString("Phone Number", editpostPhone.getText().toString());
        				int amt = Integer.parseInt(editPostAmount.getText().toString());
        				String amount = String.valueOf(amt*100);
        				bundle.putString("Price", amount);
        				bundle.putString("AmountPrice", editPostAmount.getText().toString());
        				fragment.setArguments(bundle);
        				ft.replace(R.id.home_container, fragment);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        ft.addToBackStack(null);
                        ft.commit();
            	}
			}
			else{
					new BigerToast(getActivity(), "Authentication Failed.");
				}
		}

	}
	/**
	 * Verifies the premium password by id and old password; on a match it continues to the prepaid
	 * code check or the postpaid confirmation.
	 */
	private class CheckPrimumPassword extends AsyncTask<String, Void, Void> 
	{
		ProgressDialog dialog;
		private boolean isSuccessfull = false;
		String result;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			String value = getString(R.string.BASE_URL) + "primium_pass_change.php?id="+encodeParam(params[0])+"&oldpassword="
					+encodeParam(params[1])+"";
				 String url = (value).replace(" ","%20");
				try {
					JSONParser parser = new JSONParser();
					result = parser.getJSONFromUrl(url).getJSONArray("results").getJSONObject(0).getString("result");
	                // A match is recognised by a substring that includes the trailing full stop.
	                if(result.contains("Password matched successfully."))
	                {
	                	isSuccessfull = true;
	                }
	                else{
	                	isSuccessfull = false;
	                }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) 
			{
				// Prepaid purchases still need a code check, so the flow hands over and returns.
				if(isPrepaid)
				{
					new CheckElectricityCode().execute("Premium");
					return;
				}
				Fragment fragment = new EventConfirmPage();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putString("cat", "Electricity");
				bundle.putString("Meter Number", editPostMeterNumber.getText().toString());
				bundle.putString("Account Number", editPostAccount.getText().toString());
				bundle.putString("Provider", editPostProvider.getSelectedItem().toString());
				bundle.putString("ProviderId", providerid);
				bundle.putString("Convenincefee", convenince);
				bundle.putString("batchid", batchid);
				bundle.putString("Purchase type", "Premium");
				bundle.putString("Phone Number", editpostPhone.getText().toString());
				int amt = Integer.parseInt(editPostAmount.getText().toString());
				// Price in hundredths: 3000 typed gives "300000".
				String amount = String.valueOf(amt*100);
				bundle.putString("Price", amount);
				bundle.putString("AmountPrice", editPostAmount.getText().toString());
				fragment.setArguments(bundle);
				ft.replace(R.id.home_container, fragment);
			    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			    ft.addToBackStack(null);
			    ft.commit();
        	}
			else{
					new BigerToast(getActivity(), "Authentication Failed.");
				}
		}

	}
	/**
	 * Sets a new agent password (old, new, change=Yes). After a reset it only confirms; otherwise
	 * it builds the confirmation bundle from the postpaid fields with purchase type "agent".
	 */
	private class ChangeAgentPassword extends AsyncTask<String, Void, Void> 
	{
		ProgressDialog dialog;
		private boolean isSuccessfull = false;
		String result;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			String value = getString(R.string.BASE_URL) + "agent_pass_change.php?id="+encodeParam(params[0])+"&oldpassword="
					+encodeParam(params[1])+"&password="+encodeParam(params[2])+"&change=Yes";
				 String url = (value).replace(" ","%20");
				try {
					JSONParser parser = new JSONParser();
					result = parser.getJSONFromUrl(url).getJSONArray("results").getJSONObject(0).getString("result");
	                // Success is a substring match on the reply text, including the full stop.
	                if(result.contains("Password change successfully."))
	                {
	                	isSuccessfull = true;
	                }
	                else{
	                	isSuccessfull = false;
	                }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) 
			{
				// After a reset only the toast is shown and the flag is cleared.
				if(isReset)
				{
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
				}
				else
				{
				 	// The bundle is filled from the postpaid form fields and the shared provider
				 	// id, fee and batch id.
				 	Fragment fragment = new EventConfirmPage();
  				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
  				Bundle bundle = new Bundle();
  				bundle.putString("cat", "Electricity");
  				bundle.putString("Meter Number", editPostMeterNumber.getText().toString());
  				bundle.putString("Account Number", editPostAccount.getText().toString());
  				bundle.putString("Provider", editPostProvider.getSelectedItem().toString());
  				bundle.putString("ProviderId", providerid);
  				bundle.putString("Convenincefee", convenince);
  				bundle.putString("batchid", batchid);
  				bundle.putString("Purchase type", "agent");
  				bundle.putString("Phone Number", editpostPhone.getText().toString());
  				int amt = Integer.parseInt(editPostAmount.getText().toString());
  				String amount = String.valueOf(amt*100);
  				bundle.putString("Price", amount);
  				bundle.putString("AmountPrice", editPostAmount.getText().toString());
  				fragment.setArguments(bundle);
  				ft.replace(R.id.home_container, fragment);
                      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                      ft.addToBackStack(null);
                      ft.commit();
            	}
			}
			else{
					new BigerToast(getActivity(), "Authentication Failed.");
				}
		}

	}
	/**
	 * Verifies the agent password by id and old password; on a match it builds the confirmation
	 * bundle from the postpaid fields with purchase type "agent".
	 */
	private class CheckAgentPassword extends AsyncTask<String, Void, Void> 
	{
		ProgressDialog dialog;
		private boolean isSuccessfull = false;
		String result;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			String value = getString(R.string.BASE_URL) + "agent_pass_change.php?id="+encodeParam(params[0])+"&oldpassword="
					+encodeParam(params[1])+"";
				 String url = (value).replace(" ","%20");
				try {
					JSONParser parser = new JSONParser();
					result = parser.getJSONFromUrl(url).getJSONArray("results").getJSONObject(0).getString("result");
	                // The reply must contain this exact sentence for the password to count as
	                // matched.
	                if(result.contains("Password matched successfully."))
	                {
	                	isSuccessfull = true;
	                }
	                else{
	                	isSuccessfull = false;
	                }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) 
			{
				// The confirmation fragment replaces this page and is put on the back stack.
				Fragment fragment = new EventConfirmPage();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putString("cat", "Electricity");
				bundle.putString("Meter Number", editPostMeterNumber.getText().toString());
				bundle.putString("Account Number", editPostAccount.getText().toString());
				bundle.putString("Provider", editPostProvider.getSelectedItem().toString());
				bundle.putString("ProviderId", providerid);
				bundle.putString("Convenincefee", convenince);
				bundle.putString("batchid", batchid);
				bundle.putString("Purchase type", "agent");
				bundle.putString("Phone Number", editpostPhone.getText().toString());
				int amt = Integer.parseInt(editPostAmount.getText().toString());
				String amount = String.valueOf(amt*100);
				bundle.putString("Price", amount);
				bundle.putString("AmountPrice", editPostAmount.getText().toString());
				fragment.setArguments(bundle);
				ft.replace(R.id.home_container, fragment);
			    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			    ft.addToBackStack(null);
			    ft.commit();
        	}
			else{
					new BigerToast(getActivity(), "Authentication Failed.");
				}
		}

	}
	/**
	 * Agent forgot-password request using the login email; it gives feedback only when the reply
	 * contains the expected text.
	 */
	private class FgtAgentPassword extends AsyncTask<String, Void, Void> 
	{
		ProgressDialog dialog;
		private String id,profileName,emailId;
		private boolean isSuccessfull = false;
		String result;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			// The email comes from the login preferences and is URL-encoded into the query.
			String value = getString(R.string.BASE_URL) + "agent_forgot_password.php?email="+encodeParam(sharedpreferences.getString("emailKey", "").toString());
				 String url = (value).replace(" ","%20");
				try {
					JSONParser parser = new JSONParser();
					result = parser.getJSONFromUrl(url).getJSONArray("results").getJSONObject(0).getString("result");
	                if(result.contains("Link has been sent to your email o reset password."))
	                {
	                	isSuccessfull = true;
	                }
	                else{
	                	isSuccessfull = false;
	                }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			dialog.dismiss();
			// Any other reply, or a failed request, is silent once the progress dialog is closed.
			if (isSuccessfull) 
			{
				new BigerToast(getActivity(), "Link has been sent to your email id!");
			}
		}

	}
	/**
	 * URL-encodes a query value as UTF-8 form encoding, e.g. "a b&c" becomes "a+b%26c". The later
	 * space replacement on the full URL therefore finds no spaces inside encoded values. UTF-8 is
	 * always supported, so the raw-string fallback is not expected to run.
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
	 * Accepts only ASCII letters and digits: "Ab12cd34" matches, while "ab_12" and any non-ASCII
	 * letter do not. Because of the * quantifier the empty string also matches, so callers check
	 * the length separately.
	 */
	public boolean isAlphaNumeric(String s) 
	{
	      String pattern= "^[a-zA-Z0-9]*$";
	        if(s.matches(pattern))
	        {
	            return true;
	        }
	        return false;   
	}
}
