/*
 * Runs the DTH smart-card recharge screen: a background task loads providers into a spinner, and
 * the Proceed button checks the form and routes on the chosen payment type. Classic hands the
 * details to a Payment_Webview fragment. Credit, Premium and Agent first check the balance cached
 * in SharedPreferences, then ask for a password, which a server call verifies or changes before
 * DTHRechargeTask sends a checksummed SOAP recharge request. A successful recharge starts an SMS,
 * records the purchase, then refreshes the cached balance for the account type and closes the
 * shared progress dialog. Fields such as batchid, position, purchasetype, isReset, store_txnref
 * and topupDialog are written by one step and read by a later one, so the order of these tasks
 * matters.
 */
package com.lansano.mbills;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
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
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each payment type starts a chain of AsyncTasks, and each task's onPostExecute starts the next
 * one. Most state passes between the steps through the fields below rather than through task
 * parameters.
 */
public class DTHPage extends Fragment {

	
	/**
	 * The "MyPrefs" file holds the login data: idKey must exist before any payment, emailKey and
	 * mobileKey prefill the form, and emailKey also feeds the checksum and the forgot-password
	 * calls.
	 */
	SharedPreferences sharedpreferences;
	/**
	 * The "MyCreditPrefs" file holds customer type, credit limit, block flag, change-password flag
	 * and credit id. GetCredit rewrites it after a credit purchase, and the Credit branch of
	 * Proceed reads it.
	 */
	SharedPreferences creditpreferences;
	/**
	 * The "MyPrimumPrefs" file holds the premium active flag ("1" means active), the balance and
	 * the change-password flag. GetPrimum rewrites it.
	 */
	SharedPreferences primumpreferences;
	/**
	 * The "MyAgentmPrefs" file holds the agent status ("unblock" means usable), the balance and
	 * the change-password flag. GetAgent rewrites it.
	 */
	SharedPreferences agentpreferences;
	
	/**
	 * DTHRechargeTask fills this from emailKey, so the checksum and the SOAP request use the
	 * stored login email, not the text in editEmail.
	 */
	String emailid;
	Spinner spineer_Provider;
	EditText editSmartCard, editEmail, editMobile, editAmount,editConvenice;
	TextView btnProceed;
	RadioGroup rgType;
	/**
	 * DTHRechargeTask sets these request values just before it builds the checksum. amount holds
	 * the entered value times 100, and batchid is set by the spinner selection listener.
	 */
	String loginid,requestId,systemserviceId,number,smartcard,amount,anfnumber,provider="",publickey,checksum,responseresult,batchid;
	String message;
	/**
	 * A reset-dialog submit sets this to true and a first-time-change submit sets it to false. The
	 * Change*Password tasks read it to decide between showing a toast and going on to the
	 * recharge, and they clear it after a successful reset.
	 */
	public boolean isReset=false;
	
	/**
	 * Holds "credit", "Premium" or "agent", set by the password tasks just before DTHRechargeTask
	 * starts. ProceedCreditDTH compares it with these exact spellings to pick the discount and the
	 * balance refresh.
	 */
	String purchasetype;
	
	/**
	 * Provider names in the order the server returns them. The spinner index is also the index
	 * into the discount and convenience-fee lists below, so all of them must be filled in the same
	 * order.
	 */
	public ArrayList<String> provider_title = new ArrayList<String>();
	/**
	 * Maps a provider name to its list of amounts, parsed from the provider's "value" JSON string.
	 * The selection listener uses its size to bound the batch loop.
	 */
	private LinkedHashMap<String, ArrayList<String>> aamount = new LinkedHashMap<String, ArrayList<String>>();
	private ArrayList<String> amountlist = new ArrayList<String>();
	
	/**
	 * Maps a provider name to its batch ids, parsed from the provider's "batch_id" JSON string.
	 * LinkedHashMap keeps the server order.
	 */
	private LinkedHashMap<String, ArrayList<String>> batchidlist = new LinkedHashMap<String, ArrayList<String>>();
	private ArrayList<String> array_batch = new ArrayList<String>();
	
	ArrayList<String> arr_amount = new ArrayList<String>();
	/**
	 * Rebuilt on every spinner selection to hold the selected provider's batch ids.
	 */
	ArrayList<String> arr_batch = new ArrayList<String>();
	/**
	 * DTHProvider appends one entry per provider to each of these lists, in step with
	 * provider_title. Only conventionfee and preimum_discount are read, both by spinner position.
	 */
	public ArrayList<String> preimum_discount = new ArrayList<String>();
	public ArrayList<String> credit_discount = new ArrayList<String>();
	public ArrayList<String> agent_discount = new ArrayList<String>();
	public ArrayList<String> conventionfee = new ArrayList<String>();
	
	
	/**
	 * Scratch arrays for the provider being parsed. A JSONException while parsing is swallowed, so
	 * the array keeps its earlier value.
	 */
	JSONArray jArrayValue = null,jArrayBatch=null;
	String valuejson = "",batchjson="";

	/**
	 * selected stays false until the spinner is first touched. Until then the adapter shows a
	 * placeholder and Proceed reports missing details.
	 */
	public boolean selected = false,amtselected=false;
	/**
	 * Index of the selected spinner item. It picks the convenience fee and the premium discount.
	 */
	int position = 0;

	/**
	 * Shared by the whole recharge chain: DTHRechargeTask shows it, and the last task to run
	 * dismisses it, whether that is a failure branch or a Get* refresh.
	 */
	ProgressDialog topupDialog;
	/**
	 * Both hold "01" followed by the current time in milliseconds, set when a password is
	 * accepted. store_txnref is sent as txn_ref when the purchase is recorded.
	 */
	String txn_refno,store_txnref;
	/**
	 * Price sent to purchase_dth.php: the entered amount plus the convenience fee, for example 500
	 * + 50 = 550.0.
	 */
	float premiumamount;
	
	/**
	 * Inflates the form, opens the four preference files, prefills mobile and email, starts the
	 * provider download and wires Proceed. The spinner gets its adapter later, in
	 * DTHProvider.onPostExecute.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View event_view = inflater.inflate(R.layout.dthpage, null);
		sharedpreferences = getActivity().getSharedPreferences("MyPrefs",
				Context.MODE_PRIVATE);
		creditpreferences = getActivity().getSharedPreferences("MyCreditPrefs",
				Context.MODE_PRIVATE);
		primumpreferences = getActivity().getSharedPreferences("MyPrimumPrefs",
				Context.MODE_PRIVATE);
		agentpreferences = getActivity().getSharedPreferences("MyAgentmPrefs",
				Context.MODE_PRIVATE);

		spineer_Provider = (Spinner) event_view
				.findViewById(R.id.spinner_provider);
		editSmartCard = (EditText) event_view.findViewById(R.id.editsmartcard);
		editEmail = (EditText) event_view.findViewById(R.id.editemail);
		editMobile = (EditText) event_view.findViewById(R.id.editmobile);
		editAmount = (EditText) event_view.findViewById(R.id.editamount);
		editConvenice = (EditText) event_view.findViewById(R.id.editconvenices);
		btnProceed = (TextView) event_view.findViewById(R.id.btnproceed);
		rgType = (RadioGroup) event_view.findViewById(R.id.radioGroup1);
		// The convenience fee cannot be typed; the spinner selection fills it from conventionfee.
		editConvenice.setEnabled(false);
		
		// Prefills only when the key exists, so an empty field after first install is expected.
		if (sharedpreferences.contains("mobileKey")) {
			editMobile.setText(sharedpreferences.getString("mobileKey", "")
					.toString());
		}
		if (sharedpreferences.contains("emailKey")) {
			editEmail.setText(sharedpreferences.getString("emailKey", "")
					.toString());
		}
		
		
		// load the providers and attach the spinner adapter
		new DTHProvider().execute();

		// Proceed runs its checks in order: connectivity, filled fields, login, amount range, then
		// the branch for the payment type. Each failed check stops there with a message, except
		// the connectivity check, which does nothing.
		btnProceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Returns false when no network is CONNECTED. In that case the click is ignored
				// without any message.
				if (isConnectingToInternet()) {
					// All four text fields must be non-empty, and selected must be true, which
					// needs a touch on the spinner. Email is checked here even though the request
					// later uses the stored login email.
					if (!selected || editSmartCard.getText().toString().equals("") || editEmail.getText().toString().equals("") || editMobile.getText().toString().equals("") || editAmount.getText().toString().equals("")) {
						new BigerToast(getActivity(), "Please fill all details!");
				  	} else {
						// Without idKey the user is sent to LogInActivity. CLEAR_TOP removes any
						// activities above an existing login screen, and the mobile field is
						// cleared.
						if (!sharedpreferences.contains("idKey")) {
							new BigerToast(getActivity(), "Please login first!");
					        Intent in = new Intent(getActivity(), LogInActivity.class);
							in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(in);
	                         editMobile.setText("");
					} else {
						// Integer.parseInt throws on non-numeric text. The allowed range is 100 to
						// 10000 inclusive: 99 and 10001 are rejected, 100 and 10000 go on.
						int topupamount=Integer.parseInt(editAmount.getText().toString());
                                if(topupamount<100)
                                {
                                	new BigerToast(getActivity(), "Please enter amount more than 100 and maximum 10000!");
                                }
                                else if(topupamount>10000)
                                {
                                	new BigerToast(getActivity(), "Please enter amount minimum 100 and maximum 10000!");
                                }
                                else
                        	{
						// The payment type comes from the checked radio button's label. "Classic",
						// "Credit" and "Premium" are matched exactly, and any other label takes
						// the agent branch.
						int id = rgType.getCheckedRadioButtonId();
						RadioButton rr = (RadioButton) event_view
								.findViewById(id);
						String type = rr.getText().toString();
						// Classic skips the password and balance steps and passes everything to
						// Payment_Webview in a Bundle. The key names, including their spaces and
						// case, are what the receiving fragment reads.
						if (type.equals("Classic")) {
							Fragment fragment = new Payment_Webview();
							FragmentTransaction ft = getActivity()
									.getSupportFragmentManager()
									.beginTransaction();
							Bundle bundle = new Bundle();
							bundle.putString("cat", "DTH");
							bundle.putString("LoginId", "LOGIN_ID");
							// The request id is "01" followed by epoch milliseconds, so two clicks
							// in the same millisecond get the same id.
							bundle.putString("requestid", "01"
									+ System.currentTimeMillis());
							bundle.putString("systemId", "8");
							bundle.putString("Smart Card Number",
									editSmartCard.getText().toString());
							bundle.putString("Phone Number", editMobile.getText().toString());
							int amt=Integer.parseInt(editAmount.getText().toString());
							// Sent in hundredths: an entered 250 becomes "25000", while
							// AmountPrice keeps the raw "250".
							amount=String.valueOf(amt*100);
							bundle.putString("Price", amount);
							bundle.putString("AmountPrice", editAmount.getText().toString());
							bundle.putString("ANF NUmber", "0000000000");
							// Uses the batch id left by the last spinner selection, which is the
							// last batch id of that provider.
							bundle.putString("BatchId",batchid);
							bundle.putString("Provider",
									spineer_Provider.getSelectedItem()
											.toString());
							bundle.putString("public Key", "PUBLIC_KEY");
							bundle.putString("Convenience", editConvenice.getText().toString());
							fragment.setArguments(bundle);
							// Replaces home_container and adds the change to the back stack, so
							// Back returns to this form.
							ft.replace(R.id.home_container, fragment);
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
							ft.addToBackStack(null);
							ft.commit();
						} else if (type.equals("Credit")) {
							if (creditpreferences
									.getString("usercustomertypeKey", "")
									.toString().equals("Credit")) {
								if (creditpreferences
										.getString("usercreditblockkey", "")
										.toString().equals("Yes")) {
									new BigerToast(
											getActivity(),
											"sorry your credit period is over, please contact, admin@shop.example or call 08000000000!");
								} else {
									// Relies on GetCredit having stored usercreditKey, which it
									// does only for Credit customers. The stored text must parse
									// as a float.
									float amount = Float.parseFloat(creditpreferences
											.getString("usercreditKey", "")
											.toString());
									// The amount is refused only when the credit is lower. With
									// credit 500.0, an amount of 600 is refused and 500 is
									// allowed.
									if (amount < Integer
											.parseInt(editAmount.getText()
													.toString())) {
										new BigerToast(
												getActivity(),
												"you have not enough credit!\nyour credit is "
														+ amount);
									} else {
										// A "Yes" flag means the user must set a new credit
										// password first. The dialog then shows the old and new
										// fields with the other layout hidden. Otherwise the next
										// branch asks only for the current password.
										if (creditpreferences
												.getString("userchangepwdKey",
														"").toString()
												.equals("Yes")) {
											final Dialog dialog = new Dialog(
													getActivity());
											dialog.setContentView(R.layout.mobile_custom_alert);
											dialog.setTitle("Enter Credit Password");

											LinearLayout passwordlayout = (LinearLayout) dialog
													.findViewById(R.id.passwordlayout);
											passwordlayout
													.setVisibility(View.GONE);
											final EditText editold = (EditText) dialog
													.findViewById(R.id.editoldpassword);
											final EditText editnew = (EditText) dialog
													.findViewById(R.id.editnewpassword);
											ImageView btnSubmit = (ImageView) dialog
													.findViewById(R.id.btnsubmit);
											ImageView btnCancel = (ImageView) dialog
													.findViewById(R.id.btncancel);

											LinearLayout btnClose = (LinearLayout) dialog
													.findViewById(R.id.btnclose);
											btnSubmit
													.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															// Sets isReset to false so that a successful change
															// goes on to the recharge. The dialog closes before
															// validation, so bad input means reopening it
															// through Proceed.
															isReset=false;
															dialog.dismiss();
															String oldpassword = editold
																	.getText()
																	.toString()
																	.trim();
															String newpassword = editnew
																	.getText()
																	.toString()
																	.trim();

															// The credit flow identifies the account by
															// usercreditidKey, while the premium and agent flows
															// use the login idKey.
															String id = creditpreferences
																	.getString(
																			"usercreditidKey",
																			"")
																	.toString();
															// The new password must be exactly 8 characters and
															// alphanumeric. "abc12345" passes, "abc_1234" fails
															// the character check and "abc123" fails the length
															// check.
															if (newpassword
																	.length() == 8) {
																if(isAlphaNumeric(newpassword))
																 new ChangeCreditPassword()
																		.execute(
																				id,
																				oldpassword,
																				newpassword);
																else
																	new BigerToast(
																			getActivity(),
																			"Please Enter alphanumeric charcter");
															} else {
																new BigerToast(
																		getActivity(),
																		"Please Enetr 8 character for password!");
															}
														}
													});
											btnCancel.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											btnClose.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											dialog.show();
										} else {
											// Check-only dialog: newlayout is hidden, so only the
											// current password is asked for, and it also offers
											// Forgot and Reset links.
											final Dialog dialog = new Dialog(
													getActivity());
											dialog.setContentView(R.layout.mobile_custom_alert);
											dialog.setTitle("Enter Credit Password");

											LinearLayout newlayout = (LinearLayout) dialog
													.findViewById(R.id.newlayout);
											newlayout.setVisibility(View.GONE);

											TextView txtold = (TextView) dialog
													.findViewById(R.id.txtoldpassword);
											txtold.setText("Enter Password:");
											final EditText editold = (EditText) dialog
													.findViewById(R.id.editoldpassword);
											
											ImageView btnSubmit = (ImageView) dialog
													.findViewById(R.id.btnsubmit);

											ImageView btnCancel = (ImageView) dialog
													.findViewById(R.id.btncancel);
											LinearLayout btnClose = (LinearLayout) dialog
													.findViewById(R.id.btnclose);

											TextView txtForgot = (TextView) dialog
													.findViewById(R.id.txtforgot);

											TextView txtReset = (TextView) dialog
													.findViewById(R.id.txtreset);
											
											// Underlines the whole label by spanning UnderlineSpan
											// from 0 to its length.
											String mystring = new String("Reset Password");
											SpannableString content = new SpannableString(mystring);
											content.setSpan(new UnderlineSpan(), 0,
													mystring.length(), 0);
											txtReset.setText(content);
											
											String forgotstring = new String("Forgot Password");
											SpannableString forgotcontent = new SpannableString(
													forgotstring);
											forgotcontent.setSpan(new UnderlineSpan(), 0,
													forgotstring.length(), 0);
											txtForgot.setText(forgotcontent);
											
											btnSubmit
													.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															String value = editold
																	.getText()
																	.toString()
																	.trim();
															String id = creditpreferences
																	.getString(
																			"usercreditidKey",
																			"")
																	.toString();
															// CheckCreditPassword checks the password with the
															// server. If it matches, that task sets the
															// transaction reference and purchasetype and starts
															// DTHRechargeTask.
															new CheckCreditPassword()
																	.execute(id,
																			value);
															dialog.dismiss();
														}
													});
											btnCancel.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											btnClose.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											txtForgot
													.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															dialog.dismiss();
															// Closes the check dialog first, then asks the
															// server to email a credit password reset to the
															// stored login email.
															new CreditFgtPassword()
																	.execute();
														}
													});
											txtReset.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															// The reset dialog reuses the change-password
															// layout. The only difference in flow is
															// isReset=true, which makes a successful change end
															// with a toast instead of a recharge.
															final Dialog resetdialog = new Dialog(
																	getActivity());
															resetdialog
																	.setContentView(R.layout.mobile_custom_alert);
															resetdialog
																	.setTitle("Reset Credit Password");

															LinearLayout passwordlayout = (LinearLayout) resetdialog
																	.findViewById(R.id.passwordlayout);
															passwordlayout
																	.setVisibility(View.GONE);
															final EditText editold = (EditText) resetdialog
																	.findViewById(R.id.editoldpassword);
															final EditText editnew = (EditText) resetdialog
																	.findViewById(R.id.editnewpassword);
															ImageView btnRSubmit = (ImageView) resetdialog
																	.findViewById(R.id.btnsubmit);
															ImageView btnRCancel = (ImageView) resetdialog
																	.findViewById(R.id.btncancel);

															LinearLayout btnRClose = (LinearLayout) resetdialog
																	.findViewById(R.id.btnclose);
															btnRSubmit
																	.setOnClickListener(new OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			// Set before the task starts, because
																			// ChangeCreditPassword reads it in onPostExecute.
																			isReset=true;
																			resetdialog
																					.dismiss();
																			String oldpassword = editold
																					.getText()
																					.toString()
																					.trim();
																			String newpassword = editnew
																					.getText()
																					.toString()
																					.trim();

																			String id = creditpreferences
																					.getString(
																							"usercreditidKey",
																							"")
																					.toString();
																			if (newpassword
																					.length() == 8) {
																				if(isAlphaNumeric(newpassword))
																				 new ChangeCreditPassword()
																						.execute(
																								id,
																								oldpassword,
																								newpassword);
                                                                                    else
																					new BigerToast(
																							getActivity(),
																							"Please Enter alphanumeric charcter");
																			} else {
																				new BigerToast(
																						getActivity(),
																						"Please Enetr 8 character for password!");
																			}
																		}
																	});
															btnRCancel
																	.setOnClickListener(new OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			resetdialog
																					.dismiss();
																		}
																	});
															btnRClose
																	.setOnClickListener(new OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			resetdialog
																					.dismiss();
																		}
																	});
															resetdialog.show();
														}
													});
											dialog.show();
										}
									}
								}
							} else {
								// Reached when the cached customer type is anything but "Credit",
								// including when GetCredit has never stored it.
								new BigerToast(
										getActivity(),
										"Sorry the service is not available for you but can request this service by sending an email to care@shop.example or admin@shop.example or call +000000000000");
							}
						} else if (type.equals("Premium")) {
							// The premium account must be active ("1"). GetPrimum stores "0" when
							// the server returns no rows.
							if (primumpreferences
									.getString("userprimumtypeKey", "")
									.toString().equals("1")) {
								// An exact "0.00" balance gets its own message. Other zero
								// spellings such as "0" fall through to the numeric check, where
								// 0.0 is below any allowed amount.
								if (primumpreferences
										.getString("userprimumKey", "")
										.toString().equals("0.00")) {
									new BigerToast(
											getActivity(),
											"you have exhausted your credit,"
													+"your balance is 0, please contact support@shop.example or call 08000000000 or 08000000001");
								} else {
									float amount = Float.parseFloat(primumpreferences
											.getString("userprimumKey", "")
											.toString());
									if (amount < Integer
											.parseInt(editAmount.getText()
													.toString())) {
										new BigerToast(
												getActivity(),
												"you have not enough credit!\nyour credit is "
														+ amount);
									} else {
										// Same split as the credit branch: "Yes" forces a password
										// change, and anything else asks for the current password.
										if (primumpreferences
												.getString(
														"userprimumchangepwdKey",
														"").toString()
												.equals("Yes")) {
											final Dialog dialog = new Dialog(
													getActivity());
											dialog.setContentView(R.layout.mobile_custom_alert);
											dialog.setTitle("Enter Premium Password");

											LinearLayout passwordlayout = (LinearLayout) dialog
													.findViewById(R.id.passwordlayout);
											passwordlayout
													.setVisibility(View.GONE);
											final EditText editold = (EditText) dialog
													.findViewById(R.id.editoldpassword);
											final EditText editnew = (EditText) dialog
													.findViewById(R.id.editnewpassword);
											ImageView btnSubmit = (ImageView) dialog
													.findViewById(R.id.btnsubmit);
											ImageView btnCancel = (ImageView) dialog
													.findViewById(R.id.btncancel);
											LinearLayout btnClose = (LinearLayout) dialog
													.findViewById(R.id.btnclose);
											btnSubmit
													.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															// Unlike the credit variant, this dialog closes only
															// after validation (at the end of onClick), and the
															// id comes from the login idKey.
															isReset=false;
															String oldpassword = editold
																	.getText()
																	.toString()
																	.trim();
															String newpassword = editnew
																	.getText()
																	.toString()
																	.trim();

															String id = sharedpreferences
																	.getString(
																			"idKey",
																			"")
																	.toString();
															if (newpassword
																	.length() == 8) {
																if(isAlphaNumeric(newpassword))
																 new ChangePrimumPassword()
																		.execute(
																				id,
																				oldpassword,
																				newpassword);
																else
																	new BigerToast(
																			getActivity(),
																			"Please Enter alphanumeric charcter");
															} else {
																new BigerToast(
																		getActivity(),
																		"Please Enetr 8 character for password!");
															}
															dialog.dismiss();
														}
													});
											btnCancel.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											btnClose.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											dialog.show();
										} else {
											final Dialog dialog = new Dialog(
													getActivity());
											dialog.setContentView(R.layout.mobile_custom_alert);
											dialog.setTitle("Enter Premium Password");

											LinearLayout newlayout = (LinearLayout) dialog
													.findViewById(R.id.newlayout);
											newlayout.setVisibility(View.GONE);

											TextView txtold = (TextView) dialog
													.findViewById(R.id.txtoldpassword);
											txtold.setText("Enter Password:");

											final EditText editold = (EditText) dialog
													.findViewById(R.id.editoldpassword);

											ImageView btnSubmit = (ImageView) dialog
													.findViewById(R.id.btnsubmit);

											ImageView btnCancel = (ImageView) dialog
													.findViewById(R.id.btncancel);
											LinearLayout btnClose = (LinearLayout) dialog
													.findViewById(R.id.btnclose);

											TextView txtForgot = (TextView) dialog
													.findViewById(R.id.txtforgot);

											TextView txtReset = (TextView) dialog
													.findViewById(R.id.txtreset);
											
											String mystring = new String("Reset Password");
											SpannableString content = new SpannableString(mystring);
											content.setSpan(new UnderlineSpan(), 0,
													mystring.length(), 0);
											txtReset.setText(content);
		
											String forgotstring = new String("Forgot Password");
											SpannableString forgotcontent = new SpannableString(
													forgotstring);
											forgotcontent.setSpan(new UnderlineSpan(), 0,
													forgotstring.length(), 0);
											txtForgot.setText(forgotcontent);

											btnSubmit
													.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															String value = editold
																	.getText()
																	.toString()
																	.trim();
															String id = sharedpreferences
																	.getString(
																			"idKey",
																			"")
																	.toString();
															// If CheckPrimumPassword gets "Password matched
															// successfully.", it sets purchasetype to "Premium"
															// and starts the recharge.
															new CheckPrimumPassword()
																	.execute(id,
																			value);
															dialog.dismiss();
														}
													});
											btnCancel.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											txtForgot
													.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															dialog.dismiss();
															// Sends the premium forgot-password request for the
															// stored login email.
															new FgtPassword()
																	.execute();
														}
													});
											txtReset.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															
															final Dialog resetdialog = new Dialog(
																	getActivity());
															resetdialog
																	.setContentView(R.layout.mobile_custom_alert);
															resetdialog
																	.setTitle("Reset Premium Password");

															LinearLayout passwordlayout = (LinearLayout) resetdialog
																	.findViewById(R.id.passwordlayout);
															passwordlayout
																	.setVisibility(View.GONE);
															final EditText editold = (EditText) resetdialog
																	.findViewById(R.id.editoldpassword);
															final EditText editnew = (EditText) resetdialog
																	.findViewById(R.id.editnewpassword);
															ImageView btnRSubmit = (ImageView) resetdialog
																	.findViewById(R.id.btnsubmit);
															ImageView btnRCancel = (ImageView) resetdialog
																	.findViewById(R.id.btncancel);

															LinearLayout btnRClose = (LinearLayout) resetdialog
																	.findViewById(R.id.btnclose);
															btnRSubmit
																	.setOnClickListener(new OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			// Marks this change as a reset, so
																			// ChangePrimumPassword only reports success and
																			// starts no recharge.
																			isReset=true;
                                                                            resetdialog.dismiss();
																			String oldpassword = editold
																					.getText()
																					.toString()
																					.trim();
																			String newpassword = editnew
																					.getText()
																					.toString()
																					.trim();

																			String id = sharedpreferences
																					.getString(
																							"idKey",
																							"")
																					.toString();
																			if (newpassword
																					.length() == 8) {
																				if(isAlphaNumeric(newpassword))
																				 new ChangePrimumPassword()
																						.execute(
																								id,
																								oldpassword,
																								newpassword);
																				else
																					new BigerToast(
																							getActivity(),
																							"Please Enter alphanumeric charcter");
																			} else {
																				new BigerToast(
																						getActivity(),
																						"Please Enetr 8 character for password!");
																			}

																		}
																	});
															btnRCancel
																	.setOnClickListener(new OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			resetdialog
																					.dismiss();
																		}
																	});
															btnRClose
																	.setOnClickListener(new OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			resetdialog
																					.dismiss();
																		}
																	});

															resetdialog
																	.show();
														}
													});
											btnClose.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});

											dialog.show();
										}
									}
								}
							} else {
								new BigerToast(
										getActivity(),
										"Sorry the service is not available for you but can request this service by sending an email to care@shop.example or admin@shop.example or call +000000000000");
							}
						} else {
							// Agents may pay only with status "unblock". GetAgent copies this
							// status from the server's "isactive" field.
							if (agentpreferences.getString("useragenttypeKey","").toString().equals("unblock")) {
								// Only the exact text "0" matches here. GetAgent stores "0.00" for
								// non-unblock agents, but those are already stopped above. An
								// unblocked agent's "0.00" balance goes to the numeric check and
								// is refused as 0.0.
								if (agentpreferences.getString("useragentKey",
										"").toString().equals("0")) {
									new BigerToast(
											getActivity(),
											"Dear Esteemed Agent sorry you have N0 balance. Please fund account to continue using our services, please contact support@shop.example or call 08000000000 or 08000000001");
								} else {
									// Parses the cached agent balance. An entered 1000 against a
									// balance of 750.5 is refused with the balance shown.
									float amount = Float.parseFloat(agentpreferences
											.getString("useragentKey", "")
											.toString());
									if (amount < Integer
											.parseInt(editAmount.getText()
													.toString())) {
										new BigerToast(
												getActivity(),
												"Dear Esteemed Agent sorry you have not enough balance!\nyour balance is "
														+ amount);
									} else {
										// "Yes" forces a new agent password before paying;
										// otherwise the current password is checked.
										if (agentpreferences
												.getString(
														"useragentchangepwdKey",
														"").toString()
												.equals("Yes")) {
											final Dialog dialog = new Dialog(
													getActivity());
											dialog.setContentView(R.layout.mobile_custom_alert);
											dialog.setTitle("Enter Agent Password");

											LinearLayout passwordlayout = (LinearLayout) dialog
													.findViewById(R.id.passwordlayout);
											passwordlayout
													.setVisibility(View.GONE);
											final EditText editold = (EditText) dialog
													.findViewById(R.id.editoldpassword);
											final EditText editnew = (EditText) dialog
													.findViewById(R.id.editnewpassword);
											ImageView btnSubmit = (ImageView) dialog
													.findViewById(R.id.btnsubmit);
											ImageView btnCancel = (ImageView) dialog
													.findViewById(R.id.btncancel);
											LinearLayout btnClose = (LinearLayout) dialog
													.findViewById(R.id.btnclose);
											btnSubmit
													.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															// A first-time change continues to the recharge when
															// it succeeds.
															isReset=false;

															String oldpassword = editold
																	.getText()
																	.toString()
																	.trim();
															String newpassword = editnew
																	.getText()
																	.toString()
																	.trim();

															String id = sharedpreferences
																	.getString(
																			"idKey",
																			"")
																	.toString();

															if (newpassword
																	.length() == 8) {
																if(isAlphaNumeric(newpassword))
																 new ChangeAgentPassword()
																		.execute(
																				id,
																				oldpassword,
																				newpassword);
																else
																	new BigerToast(
																			getActivity(),
																			"Please Enter alphanumeric charcter");
															} else {
																new BigerToast(
																		getActivity(),
																		"Please Enetr 8 character for password!");
															}
															// Closed after validation, so an invalid new
															// password also closes the dialog and the toast is
															// the only feedback.
															dialog.dismiss();
														}
													});
											btnCancel.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											btnClose.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											dialog.show();
										} else {
											final Dialog dialog = new Dialog(
													getActivity());
											dialog.setContentView(R.layout.mobile_custom_alert);
											dialog.setTitle("Enter Agent Password");

											// Hides the new-password row, which turns the shared
											// layout into a single-field password check.
											LinearLayout newlayout = (LinearLayout) dialog
													.findViewById(R.id.newlayout);
											newlayout.setVisibility(View.GONE);

											TextView txtold = (TextView) dialog
													.findViewById(R.id.txtoldpassword);
											txtold.setText("Enter Password:");
											final EditText editold = (EditText) dialog
													.findViewById(R.id.editoldpassword);
											
											ImageView btnSubmit = (ImageView) dialog
													.findViewById(R.id.btnsubmit);

											ImageView btnCancel = (ImageView) dialog
													.findViewById(R.id.btncancel);
											LinearLayout btnClose = (LinearLayout) dialog
													.findViewById(R.id.btnclose);

											TextView txtForgot = (TextView) dialog
													.findViewById(R.id.txtforgot);

											TextView txtReset = (TextView) dialog
													.findViewById(R.id.txtreset);
											
											String mystring = new String("Reset Password");
											SpannableString content = new SpannableString(mystring);
											content.setSpan(new UnderlineSpan(), 0,
													mystring.length(), 0);
											txtReset.setText(content);
											
											String forgotstring = new String("Forgot Password");
											SpannableString forgotcontent = new SpannableString(
													forgotstring);
											forgotcontent.setSpan(new UnderlineSpan(), 0,
													forgotstring.length(), 0);
											txtForgot.setText(forgotcontent);
											
											btnSubmit
													.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															String value = editold
																	.getText()
																	.toString()
																	.trim();
															String id = sharedpreferences
																	.getString(
																			"idKey",
																			"")
																	.toString();
															// CheckAgentPassword starts the recharge with
															// purchasetype "agent" when the server reports a
															// match.
															new CheckAgentPassword()
																	.execute(id,
																			value);
															dialog.dismiss();
														}
													});
											btnCancel.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											txtForgot
													.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															dialog.dismiss();
															// Sends the agent forgot-password request for the
															// stored login email.
															new FgtAgentPassword()
																	.execute();

														}
													});
											txtReset.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(
																View arg0) {
															final Dialog resetdialog = new Dialog(
																	getActivity());
															resetdialog
																	.setContentView(R.layout.mobile_custom_alert);
															resetdialog
																	.setTitle("Reset Agent Password");

															LinearLayout passwordlayout = (LinearLayout) resetdialog
																	.findViewById(R.id.passwordlayout);
															passwordlayout
																	.setVisibility(View.GONE);
															final EditText editold = (EditText) resetdialog
																	.findViewById(R.id.editoldpassword);
															final EditText editnew = (EditText) resetdialog
																	.findViewById(R.id.editnewpassword);
															ImageView btnRSubmit = (ImageView) resetdialog
																	.findViewById(R.id.btnsubmit);
															ImageView btnRCancel = (ImageView) resetdialog
																	.findViewById(R.id.btncancel);

															LinearLayout btnRClose = (LinearLayout) resetdialog
																	.findViewById(R.id.btnclose);
															btnRSubmit
																	.setOnClickListener(new OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			// A successful reset only shows a toast and does not
																			// spend the balance.
																			isReset=true;
                                                                            resetdialog.dismiss();
																			String oldpassword = editold
																					.getText()
																					.toString()
																					.trim();
																			String newpassword = editnew
																					.getText()
																					.toString()
																					.trim();

																			String id = sharedpreferences
																					.getString(
																							"idKey",
																							"")
																					.toString();
																			if (newpassword
																					.length() == 8) {
																				if(isAlphaNumeric(newpassword))
																				 new ChangeAgentPassword()
																						.execute(
																								id,
																								oldpassword,
																								newpassword);
																				else
																					new BigerToast(
																							getActivity(),
																							"Please Enter alphanumeric charcter");
																			} else {
																				new BigerToast(
																						getActivity(),
																						"Please Enetr 8 character for password!");
																			}
																		}
																	});
															btnRCancel
																	.setOnClickListener(new OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			resetdialog
																					.dismiss();
																		}
																	});
															btnRClose
																	.setOnClickListener(new OnClickListener() {

																		@Override
																		public void onClick(
																				View arg0) {
																			resetdialog
																					.dismiss();
																		}
																	});
															resetdialog.show();
														}
													});
											btnClose.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View arg0) {
													dialog.dismiss();
												}
											});
											dialog.show();
										}
									}
								}
							} else {
								// Shown when the cached agent status is anything but "unblock".
								new BigerToast(
										getActivity(),
										"Sorry the service is not available for you but can request this service by sending an email to care@shop.example or admin@shop.example or call +000000000000");
							}
						}
					 }
					}
				}
			}
			}
		});
		// The listener keeps event_view so it can look up the checked radio button by id on each
		// click.
		return event_view;
	}

	/**
	 * Returns the SHA-1 of text as 40 lowercase hex characters. The checksum for the SOAP request
	 * is built on it.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 encodes every character as one byte, so text.length() equals the byte count,
		// and characters outside that set become '?'.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
	}

	/**
	 * Writes two lowercase hex digits per byte and keeps leading zeros, so 0x0A becomes "0a" and
	 * the output is always twice the input length.
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// The byte widens to an int with sign extension before >>>, and the 0x0F mask drops
			// the extra bits. For byte -1 (0xFF) this gives 15, printed as 'f'.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			// The body runs twice, because two_halfs++ < 1 is true only for 0: first the high
			// nibble, then the low nibble taken from b & 0x0F.
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
						: (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Returns the MD5 of encTarget as exactly 32 lowercase hex characters. DTHRechargeTask applies
	 * it to the SHA-1 hex string to get the checksum.
	 */
	public static String getMD5EncryptedString(String encTarget) {
		MessageDigest mdEnc = null;
		try {
			mdEnc = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Exception while encrypting to md5");
			e.printStackTrace();
		}
		// getBytes uses the platform default charset, and update hashes the first
		// encTarget.length() bytes. For the ASCII hex input used here, that is every byte.
		mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
		// The signum of 1 makes the digest a positive number. toString(16) drops leading zero
		// digits, so a digest starting with 0x00 gives only 30 characters.
		String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
		// Pads with leading zeros back to 32 characters, so the 30-character case above gets "00"
		// in front.
		while (md5.length() < 32) {
			md5 = "0" + md5;
		}
		return md5;
	}

	/**
	 * Hex SHA-1 of the default-charset bytes of key. It does not pad, so a digest with a leading
	 * zero byte gives fewer than 40 digits. If SHA1 is unavailable, key comes back unchanged.
	 */
	public String getEncodedSha1Sum(String key) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(key.getBytes());
			key = new BigInteger(1, md.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
		}
		return key;
	}

	// escapes a value for use as XML text content
	private static String escapeXml(String value) {
		// A null value stays null, and string concatenation then writes it as "null" in the
		// envelope.
		if (value == null) {
			return null;
		}
		// '&' is replaced first so the entities added afterwards are not escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c". Quotes are left alone because the value goes into element text,
		// not an attribute.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// encodes a value for use as a URL query parameter
	private static String encodeParam(String value) {
		// A null value stays null, and it then appears as the text "null" in the URL.
		if (value == null) {
			return null;
		}
		try {
			// Form encoding turns spaces into '+' and reserved characters into %XX: "a b&c"
			// becomes "a+b%26c". The later replace(" ", "%20") therefore touches only the parts
			// that were not encoded.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Renders provider_title in the spinner. The closed spinner shows a placeholder until selected
	 * turns true, and the drop-down always shows the real names.
	 */
	private SpinnerAdapter typeSpinnerAdapter = new BaseAdapter() {

		private TextView text;
		private LayoutInflater mInflator;

		// mInflator is set only here, so getDropDownView relies on getView having run at least
		// once before the drop-down opens.
		public View getView(int position, View convertView, ViewGroup parent) {
			mInflator = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = convertView;
			if (rowView == null) {
				rowView = mInflator.inflate(R.layout.row_spinner, null);
			}
			text = (TextView) rowView.findViewById(R.id.spinnerTarget);
			// The placeholder replaces every item's text until the first touch. After
			// notifyDataSetChanged, the same call shows the title at position.
			if (!selected) {
				text.setText("Please select provider");
			} else {
				text.setText(provider_title.get(position).toString());
			}
			text.setTextColor(Color.BLACK);
			return rowView;
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int i) {
			return provider_title.get(i);
		}

		public int getCount() {
			return provider_title.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				// Uses the platform drop-down row layout and its text1 view, without the black
				// text colour set in getView.
				rowView = mInflator.inflate(
						android.R.layout.simple_spinner_dropdown_item, null);
			}
			text = (TextView) rowView.findViewById(android.R.id.text1);

			text.setText(provider_title.get(position).toString());
			return rowView;
		}
	};
	/**
	 * On each selection, records position, fills the convenience fee and rebuilds arr_batch for
	 * that provider.
	 */
	private OnItemSelectedListener typeSelectedListener = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> adapterView, View v,
				int pos, long id) {
			position=pos;
			arr_batch=new ArrayList<String>();
			// conventionfee and provider_title share indexes, so position picks the fee of the
			// selected provider.
			editConvenice.setText(conventionfee.get(position).toString());
			String key = adapterView.getItemAtPosition(position).toString();
			// The loop is bounded by the provider's amount list but reads the batch list with the
			// same index. batchid ends as the last batch visited: for batches ["B1","B2"] it
			// becomes "B2".
			for(int i=0; i < aamount.get(key).size(); i++)  {
				arr_batch.add(batchidlist.get(key).get(i).toString());
				batchid=batchidlist.get(key).get(i).toString();
			 }				
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Sets selected on the first touch and redraws the adapter so the placeholder is replaced.
	 */
	private OnTouchListener typeSpinnerTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			selected = true;
			((BaseAdapter) typeSpinnerAdapter).notifyDataSetChanged();
			// Returns false so the Spinner still receives the touch and opens its drop-down.
			return false;
		}
	};

	/**
	 * Downloads every provider and fills the title list, the amount and batch maps, and the
	 * discount and fee lists. The spinner is attached only if the parse loop finishes without an
	 * exception.
	 */
	private class DTHProvider extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		String result;
		public boolean success = false;

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = "http://shop.example/mbills/webservices/all_dth_provider.php"
					.replace(" ", "%20");

			// Title and maps get new instances on every run, while the discount and fee lists are
			// appended to.
			provider_title = new ArrayList<String>();
			aamount = new LinkedHashMap<String, ArrayList<String>>();
			batchidlist=new LinkedHashMap<String, ArrayList<String>>();
			
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray(
						"results");

				final int size = jArray.length();
				if (size == 0) {
					success= false;
				} 
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jobj = jArray.getJSONObject(i);
					provider_title.add(jobj.getString("provider"));
					// "value" and "batch_id" are strings that themselves hold JSON arrays, so each
					// is parsed a second time with new JSONArray.
					String value = jobj.getString("value");
					String batch=jobj.getString("batch_id");
					
					valuejson = value;
					try {
						jArrayValue = new JSONArray(value);
					} catch (JSONException e) {
					}

					amountlist = new ArrayList<String>();

					for (int j = 0; j < jArrayValue.length(); j++) {
						amountlist
								.add(jArrayValue.getString(j)
										.toString());
					}

					batchjson = batch;
					try {
						jArrayBatch = new JSONArray(batch);
					} catch (JSONException e) {
					}

					array_batch = new ArrayList<String>();

					for (int j = 0; j < jArrayBatch.length(); j++) {
						array_batch.add(jArrayBatch.getString(j).toString());
					}
					
					// Keyed by provider name: a name repeated in the response replaces the earlier
					// map entries but still adds a second title.
					aamount.put(jobj.getString("provider").toString(),
							amountlist);
					batchidlist.put(jobj.getString("provider").toString(),
							array_batch);
					// The key names, spaces included, must match the server's field names exactly;
					// a missing key throws JSONException and stops the whole load.
					preimum_discount.add(jobj.getString("premium discount").toString());
					agent_discount.add(jobj.getString("agent discount").toString());
					credit_discount.add(jobj.getString("credit discount").toString());
					conventionfee.add(jobj.getString("Con Fee").toString());
					
					
				}
				// Reached only when every provider parsed. Any exception above skips this line and
				// leaves success false.
				success=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// onPostExecute reads the success field rather than this return value, which is always
			// null.
			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Please Wait");
			dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// isShowing guards against dismissing a dialog that has already been closed.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// On failure the spinner has no adapter and no touch listener, so selected can never
			// become true and Proceed keeps reporting missing details.
			if (success) {
			spineer_Provider.setAdapter(typeSpinnerAdapter);
			spineer_Provider.setOnItemSelectedListener(typeSelectedListener);
			spineer_Provider.setOnTouchListener(typeSpinnerTouchListener);
		 }
	   }
  }

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the service or the
	 * network list is null.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Checks every network type, so a connected network of any type is enough.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Posts a FlexiRecharge SOAP request and returns the text of the first ResponseDescription
	 * element. Any network or parse exception is swallowed and the result is null.
	 */
	public String getDTHSoapResponse(String login,String requestid,String batchid,String systemid,String smartcard,String amount,String ani,String email,String chcksm)
		{
			String result=null;
			
		   // Only the smart card number and email are XML-escaped. The other fields are inserted
		   // as they are, so they must not contain '<' or '&'.
		   String xml="<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:res=\"http://gateway.example/WebService/reseller_iTopUp/reseller_iTopUp.wsdl.php\">"
					+"<soapenv:Header/><soapenv:Body>"
					+"<res:FlexiRecharge soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
					+"<FlexiRecharge_Request xsi:type=\"xsd1:FlexiRecharge_Request\" xmlns:xsd1=\"http://soapinterop.org/xsd\">"
					+"<LoginId xsi:type=\"xsd:string\">"+login+"</LoginId>"
					+"<RequestId xsi:type=\"xsd:string\">"+requestid+"</RequestId>"
					+"<BatchId xsi:type=\"xsd:string\">"+batchid+"</BatchId>"
					+"<SystemServiceID xsi:type=\"xsd:string\">"+systemid+"</SystemServiceID>"
					+"<ReferalNumber xsi:type=\"xsd:string\">"+escapeXml(smartcard)+"</ReferalNumber>"
					+"<Amount xsi:type=\"xsd:string\">"+amount+"</Amount>"
					+"<FromANI xsi:type=\"xsd:string\">"+ani+"</FromANI>"
					+"<Email xsi:type=\"xsd:string\">"+escapeXml(email)+"</Email>"
					+"<Checksum xsi:type=\"xsd:string\">"+chcksm+"</Checksum>"
					+"</FlexiRecharge_Request></res:FlexiRecharge></soapenv:Body></soapenv:Envelope>";

		   // The request goes to the ?wsdl URL as a UTF-8 text/xml POST, and the Content-Type
		   // header declares the same charset as the StringEntity.
		   HttpPost httpPost = new HttpPost("http://gateway.example/WebService/iTopUp/reseller_itopup.server.php?wsdl");
		   StringEntity entity;
		try {
			entity = new StringEntity(xml,"UTF-8");
			httpPost.setHeader("Content-Type","text/xml;charset=UTF-8");
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			String response_string = EntityUtils.toString(response.getEntity());
			Log.d("request",response_string);
			// Only ResponseDescription is read. DTHRechargeTask compares it with "Successfull".
			result=parseXMLForTag(response_string,"ResponseDescription");
			Log.d("result",result);
		 } catch (Exception e) {
		  }
			
		return result;
	   }
	
	  /**
	   * Streams the XML and returns everything inside the first element named tag. Nested child
	   * tags are rebuilt without their attributes. Returns null when the tag is missing or the XML
	   * is malformed.
	   */
	  public static String parseXMLForTag(String xml, String tag) {
		String contents = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			boolean foundTag = false;
			StringBuilder tagContents = new StringBuilder();

			// foundTag switches on at the first matching start tag, and the matching end tag
			// returns at once. For "<a><ResponseDescription>Successfull</ResponseDescription></a>"
			// with tag "ResponseDescription", the result is "Successfull".
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// Record text between the opening and closing tags
				case XmlPullParser.TEXT:
					if (foundTag) {
						tagContents.append(xpp.getText());
					}
					break;

				// Look for an opening tag matching what we're looking for
				case XmlPullParser.START_TAG:
					// getName is compared whole, so the tag name must match exactly, including
					// case.
					if (xpp.getName().equals(tag)) {
						foundTag = true;
					} else if (foundTag) {
						// Allow for embedded XML. This will place the start and
						// end tags for
						// each tag between the parent opening and closing tags
						tagContents.append("<" + xpp.getName() + ">");
					}
					break;

				// Return once the closing tag is reached
				case XmlPullParser.END_TAG:
					// An inner element with the same name would end the capture early, because the
					// first matching end tag returns.
					if (xpp.getName().equals(tag)) {
						// We have the contents of the first tag matching the
						// name, return it
						return tagContents.toString();
					} else if (foundTag) {
						tagContents.append("</" + xpp.getName() + ">");
					}
					break;

				default:
					break;
				}

				// Advance the parser to the next element
				eventType = xpp.next();
			}
		} catch (Exception e) {
		}
		// Reached only when END_DOCUMENT comes first or the parser throws, so contents is still
		// null.
		return contents;
	}

	/**
	 * Builds the request, computes the checksum, calls the SOAP service off the UI thread, then
	 * either continues the chain or ends it with a failure toast.
	 */
	private class DTHRechargeTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Uses the shared topupDialog field, not the dialog field declared above, so later
			// tasks in the chain can dismiss it.
			topupDialog = new ProgressDialog(getActivity());
			topupDialog.setMessage("Loading.....");
			topupDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// These fixed values and the form values must be the same ones used in the checksum
			// key and in the SOAP fields, or the two will not agree.
			loginid="LOGIN_ID";
			requestId="01"+System.currentTimeMillis();
			systemserviceId="8";
			number=editMobile.getText().toString();
			smartcard=editSmartCard.getText().toString();
			
			int amt=Integer.parseInt(editAmount.getText().toString());
			// Same hundredths conversion as the Classic bundle: 1500 becomes "150000".
			amount=String.valueOf(amt*100);
			
			anfnumber="0000000000";
			provider=spineer_Provider.getSelectedItem().toString();
			publickey="PUBLIC_KEY";
			emailid=sharedpreferences.getString("emailKey","").toString();
			// The nine fields are joined with "|" in a fixed order, and the public key is the last
			// one. Any change to a field or to the order changes the checksum.
			String key=loginid+"|"+requestId+"|"+batchid+"|"+systemserviceId+"|"+smartcard+"|"+amount+"|"+anfnumber+"|"+emailid+"|"+publickey;
			
			String sha = null;
			try {
				sha = SHA1(key);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The checksum is MD5 applied to the lowercase SHA-1 hex of the key. If SHA1 threw,
			// sha stays null and getBytes fails inside this call.
			checksum = getMD5EncryptedString(sha);
			
			// The result is stored in a field because onPostExecute reads it and not the Boolean,
			// which is always true.
			responseresult=getDTHSoapResponse(loginid,requestId,batchid,systemserviceId,smartcard,amount,anfnumber,emailid,checksum);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Only the exact text "Successfull" counts as success, and a null result takes the
			// failure branch. On success topupDialog stays open until the Get* refresh closes it.
			if("Successfull".equals(responseresult))
			{
				new SendSMS().execute();
				new ProceedCreditDTH().execute();
			}
			else
			{
				// This failure ends the chain, so the shared dialog is closed here.
				topupDialog.dismiss();
				new BigerToast(getActivity(), "Recharge UnSuccessful!");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Sends the customer a confirmation SMS through an HTTP gateway. Its result does not change
	 * the recharge flow.
	 */
	private class SendSMS extends AsyncTask<String, Void, Void> {
		private String result;

		@Override
		protected Void doInBackground(String... params) {
			// The text is built from the current spinner and form values, so it reflects the form
			// as it is when this task runs.
			message="Thank you for transacting on the ShopNet. Your DTH details are :  Provider Name:"+spineer_Provider.getSelectedItem().toString()+" Amount:"+editAmount.getText().toString()+" Smartcard No :"+editSmartCard.getText().toString();
			// Only the message and the recipient are URL-encoded. number comes from editMobile and
			// was set by DTHRechargeTask.
			String url = "http://www.smslive247.com/http/index.aspx?cmd=sendquickmsg&owneremail=owner@mail.example&subacct=SUBACCOUNT&subacctpwd=SUBACCOUNT_PASSWORD&message="
					+ encodeParam(message)
					+ "&sender="+"ShopNet"+"&sendto="
					+ encodeParam(number)+"&msgtype=0";
			
			url=url.replace(" ", "%20");
			try {
				  JSONParser parser = new JSONParser();
                  result=parser.getJSONFromUrlSMS(url);
					if (result.contains("OK:")) {
					}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}
	/**
	 * Records the completed purchase on the server with the price and discount, then starts the
	 * balance refresh for purchasetype. On failure it closes topupDialog.
	 */
	private class ProceedCreditDTH extends AsyncTask<String, Void, Void> {
		private String result;
		private boolean isSuccessfull=false;

		@Override
		protected Void doInBackground(String... params) {
			// The discount stays 0 for credit and agent purchases. Only the Premium branch
			// computes one.
			float discount=0;
			
			// Compares with "Premium" case-sensitively, which matches the value set by the premium
			// password tasks.
			if(purchasetype.equals("Premium"))
			{
				
				String primumdicount=preimum_discount.get(position).toString();
				
				if(primumdicount.equals(0))
				{
					premiumamount=Integer.parseInt(editAmount.getText().toString())+Integer.parseInt(editConvenice.getText().toString());
				}
				else
				{
					// Percentage discount on the entered amount only: 1000 at a discount of 5
					// gives 50.0. The 100f divisor keeps the fraction, so 3% of 150 is 4.5.
					discount=(Integer.parseInt(editAmount.getText().toString())*Integer.parseInt(primumdicount))/100f;
					premiumamount=Integer.parseInt(editAmount.getText().toString())+Integer.parseInt(editConvenice.getText().toString());
				}
				
			}
			else
			{
				// Every branch sends the same price, amount plus fee, so the discount is reported
				// separately rather than subtracted.
				premiumamount=Integer.parseInt(editAmount.getText().toString())+Integer.parseInt(editConvenice.getText().toString());
			}
			
			// Company and purchase_type are not encoded; spaces in them become %20 through the
			// replace below. A float price prints with a decimal, as in "1050.0".
			String url = getString(R.string.BASE_URL)+"purchase_dth.php?email="+encodeParam(sharedpreferences.getString("emailKey","").toString())+"&mobile="+encodeParam(editMobile.getText().toString())+"&"+"smart_card="+encodeParam(editSmartCard.getText().toString())+"&userid="+sharedpreferences.getString("idKey","").toString()+"&purchase_type="+purchasetype+"&company="+spineer_Provider.getSelectedItem().toString()+"&price="+premiumamount+"&txn_ref="+store_txnref+"&convenience="+editConvenice.getText().toString()+"&discount="+discount+"";
			url=url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				// Success means the first result contains "successfully transaction". A parse
				// error leaves isSuccessfull false.
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray("results");
				result=jArray.getJSONObject(0).getString("result");
				if (result.contains("successfully transaction")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// "credit" refreshes the credit cache and "agent" the agent cache. Any other value,
			// which here means "Premium", refreshes the premium cache, so the next balance check
			// uses server values.
			if(isSuccessfull)
			{
				if(purchasetype.equals("credit"))
				{
					new GetCredit().execute();
				}
				else if(purchasetype.equals("agent"))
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
				// A failure at this stage ends the chain, so this branch must close the dialog
				// that DTHRechargeTask opened.
				topupDialog.dismiss();
				new BigerToast(getActivity(), "transaction failed.");
			}
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Reloads the premium account after a purchase, then ends the chain with the success toast.
	 */
	private class GetPrimum extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = getString(R.string.BASE_URL)+"user_premium.php?userid="+sharedpreferences.getString("idKey","").toString()+"";
			url=url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray("results");

				final int size = jArray.length();
				// With no rows the account is marked inactive ("0"), which the Premium branch
				// rejects.
				if (size == 0) {
					 Editor editor = primumpreferences.edit();
	       	         editor.putString("userprimumtypeKey", "0");
	                 editor.commit();
				} else {
				// Each row overwrites the same keys, so with several rows the last one wins.
				for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObj = jArray.getJSONObject(i);
                        String custmertype=jObj.getString("Isactive").toString();
						Editor editor = primumpreferences.edit();
	       	            editor.putString("userprimumtypeKey", jObj.getString("Isactive").toString());
	                    editor.putString("userprimumidKey", jObj.getString("Id").toString());
	                    editor.putString("userprimumchangepwdKey", jObj.getString("Password Change").toString());
						// The balance is stored only for active accounts. An inactive account
						// keeps its old cached balance, but the type check stops it first.
						if(custmertype.equals("1"))
	                    {
	                    	editor.putString("userprimumKey", jObj.getString("Credit Amount").toString());
	                    }
	                    editor.commit();
					}
				  }
			   } 
		    catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The recharge has already succeeded, so the toast is shown even if this refresh
			// failed.
			topupDialog.dismiss();
			new BigerToast(getActivity(), "Recharge Successful!");
		  }
	    }
	
	/**
	 * Reloads the agent account after a purchase, then ends the chain with the success toast.
	 */
	private class GetAgent extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = getString(R.string.BASE_URL)+"user_agent.php?userid="+sharedpreferences.getString("idKey","").toString()+"";
			url=url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray("results");

				final int size = jArray.length();
				// No rows stores status "0", which fails the "unblock" check on the next attempt.
				if (size == 0) {
					 Editor editor = agentpreferences.edit();
	       	         editor.putString("useragenttypeKey", "0");
	                 editor.commit();
				} else {
					
				for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObj = jArray.getJSONObject(i);
                        String custmertype=jObj.getString("isactive").toString();
						Editor editor = agentpreferences.edit();
	       	            editor.putString("useragenttypeKey", jObj.getString("isactive").toString());
	                    editor.putString("useragentidKey", jObj.getString("id").toString());
	                    editor.putString("useragentchangepwdKey", jObj.getString("Password Change").toString());
	                    editor.putString("useragentridKey", jObj.getString("R_id").toString());
	                    editor.putString("useragentreferalemailKey", jObj.getString("Referal Email").toString());
	                    editor.putString("useragentrtypeKey", jObj.getString("Agent Type").toString());
	                    // Non-unblocked agents get "0.00", so a stale balance cannot be reused if
	                    // the status changes back.
	                    if(custmertype.equals("unblock"))
	                    {
	                    	editor.putString("useragentKey", jObj.getString("Credit Amount").toString());
	                    }
	                    else
	                    {
	                    	editor.putString("useragentKey", "0.00");
	                    }
	                    editor.commit();
					
					  }
				   }
			     } 
			    catch (Exception e) {
		         e.printStackTrace();
				}
			return null;

		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			topupDialog.dismiss();
			new BigerToast(getActivity(), "Recharge Successful!");
		  }
	    }
	
	
	/**
	 * Reloads the credit account after a purchase. Unlike the other refreshes, an empty result
	 * changes nothing.
	 */
	private class GetCredit extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = getString(R.string.BASE_URL)+"credit_amount.php?userid="+sharedpreferences.getString("idKey","").toString()+"";
			url=url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray("results");

				// With several rows, each one overwrites the same keys and the last one wins.
				for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObj = jArray.getJSONObject(i);
                        String custmertype=jObj.getString("Customer Type").toString();
						Editor editor = creditpreferences.edit();
	       	            editor.putString("usercustomertypeKey", jObj.getString("Customer Type").toString());
	                    editor.putString("usercreditidKey", jObj.getString("Id").toString());
	                    editor.putString("userchangepwdKey", jObj.getString("Change Password Option").toString());
	                    
	                    // The limit and block flag are written only for "Credit" customers, and
	                    // those are the only ones the Credit branch lets through to read them.
	                    if(custmertype.equals("Credit"))
	                    {
	                    	editor.putString("usercreditKey", jObj.getString("Credit Limit").toString());
	                    	editor.putString("usercreditblockkey", jObj.getString("Block").toString());
	                    }
	                    editor.commit();
					
					}
			     } 
			    catch (Exception e) {
		         e.printStackTrace();
				}
			return null;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The recharge has already succeeded, so the toast is shown even if this refresh
			// failed.
			topupDialog.dismiss();
			new BigerToast(getActivity(), "Recharge Successful!");
		  }
	    }

	/**
	 * Asks the server to send the credit password to the stored login email. It reports success
	 * when the result contains "Your password successfully send to your email", and a failure
	 * shows nothing.
	 */
	private class CreditFgtPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private String profileName, id, emailId;
		private boolean isSuccessfull = false;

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
		protected Void doInBackground(String... params) {
			// The email is URL-encoded because it may contain '+' or '@'.
			String url = getString(R.string.BASE_URL)
					+ "credit_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "").toString())
					+ "";
			url = url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray(
						"results");
				result = jArray.getJSONObject(0).getString("result");
				if (result.contains("Your password successfully send to your email")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// A false result, including one from a network error, only closes the progress dialog.
			if (isSuccessfull) {
				new BigerToast(getActivity(), "Link has been sent to your email id!");
			}
		}
	}
	
	

	/**
	 * Sets a new credit password (params: credit id, old password, new password). On success it
	 * either ends the reset flow or goes on to the recharge.
	 */
	private class ChangeCreditPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false;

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
		protected Void doInBackground(String... params) {
			// This credit endpoint gets change=No, while the premium and agent ones get
			// change=Yes.
			String url = getString(R.string.BASE_URL)
					+ "credit_pass_change.php?id=" + encodeParam(params[0])
					+ "&oldpassword=" + encodeParam(params[1]) + "&password=" + encodeParam(params[2])
					+ "&change=No";
			url = url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray(
						"results");
				result = jArray.getJSONObject(0).getString("result");
				if (result.contains("Password change successfully")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) {
				// A reset clears the flag and stops here. Otherwise the new password also
				// authorizes this payment, so the purchase starts without a separate password
				// check.
				if(isReset)
				{
					isReset=false;
					new BigerToast(getActivity(), "Password change successfully!");
				}
				else
				{
					// The transaction reference and purchasetype are set before DTHRechargeTask
					// runs, because ProceedCreditDTH reads them later in the chain.
					txn_refno="01"+System.currentTimeMillis();
					store_txnref=txn_refno;
					purchasetype="credit";
					new DTHRechargeTask().execute();
				}
			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
			}
		}
	}

	/**
	 * Verifies the current credit password by calling the change endpoint without a new password.
	 * The result must contain "Password matched successfully".
	 */
	private class CheckCreditPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false;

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
		protected Void doInBackground(String... params) {
			// Params are the credit id and the entered password, both URL-encoded.
			String url = getString(R.string.BASE_URL)
					+ "credit_pass_change.php?id=" + encodeParam(params[0])
					+ "&oldpassword=" + encodeParam(params[1]);
			url = url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray(
						"results");
				result = jArray.getJSONObject(0).getString("result");
				if (result.contains("Password matched successfully")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// A match authorizes the payment, so the credit purchase chain starts with a new
			// reference.
			if (isSuccessfull) {
				txn_refno="01"+System.currentTimeMillis();
				store_txnref=txn_refno;
				purchasetype="credit";
				new DTHRechargeTask().execute();
			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
			}
		}
	}

	// -----------------------------------
	// Premim User
	// ---------------------------------

	private class FgtPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private String profileName, id, emailId;
		private boolean isSuccessfull = false;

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
		protected Void doInBackground(String... params) {
			// Premium forgot-password request. Success means the result contains the server's
			// exact sentence, so any change to that text on the server makes it fail quietly.
			String url = getString(R.string.BASE_URL)
					+ "premium_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "").toString())
					+ "";
			url = url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray(
						"results");
				result = jArray.getJSONObject(0).getString("result");
				if (result
						.contains("Link has been sent to your email o reset password.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			if (isSuccessfull) {
				new BigerToast(getActivity(), "Link has been sent to your email id!");
			}
		}
	}

	/**
	 * Sets a new premium password (params: login id, old password, new password). A reset stops
	 * after the toast; a first-time change goes on to the Premium recharge.
	 */
	private class ChangePrimumPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false;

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
		protected Void doInBackground(String... params) {
			// Uses the premium endpoint with change=Yes. The success text must include the
			// trailing period.
			String url = getString(R.string.BASE_URL)
					+ "primium_pass_change.php?id=" + encodeParam(params[0])
					+ "&oldpassword=" + encodeParam(params[1]) + "&password=" + encodeParam(params[2])
					+ "&change=Yes";
			url = url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray(
						"results");
				result = jArray.getJSONObject(0).getString("result");
				if (result.contains("Password change successfully.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) {
				// Checking isReset tells a standalone reset apart from a change made on the way to
				// payment.
				if(isReset)
				{
					isReset=false;
					new BigerToast(getActivity(), "Password change successfully!");
				}
				else
				{
					txn_refno="01"+System.currentTimeMillis();
					store_txnref=txn_refno;
					purchasetype="Premium";
					new DTHRechargeTask().execute();
				}
			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
			}
		}
	}

	/**
	 * Verifies the premium password and, on a match, starts the recharge with purchasetype
	 * "Premium".
	 */
	private class CheckPrimumPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false;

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
		protected Void doInBackground(String... params) {
			// No password parameter is sent, so the endpoint only compares oldpassword and replies
			// "Password matched successfully." on a match.
			String url = getString(R.string.BASE_URL)
					+ "primium_pass_change.php?id=" + encodeParam(params[0])
					+ "&oldpassword=" + encodeParam(params[1]);
			url = url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray(
						"results");
				result = jArray.getJSONObject(0).getString("result");
				if (result.contains("Password matched successfully.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) {
				txn_refno="01"+System.currentTimeMillis();
				store_txnref=txn_refno;
				purchasetype="Premium";
				new DTHRechargeTask().execute();
			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
			}
		}
	}

	// --------------------------------
	// Agent Code
	// --------------------------------

	private class FgtAgentPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private String profileName, id, emailId;
		private boolean isSuccessfull = false;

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
		protected Void doInBackground(String... params) {
			// Agent forgot-password request for the stored login email. It matches the same
			// success sentence as the premium one.
			String url = getString(R.string.BASE_URL)
					+ "agent_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "").toString())
					+ "";
			url = url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray(
						"results");
				result = jArray.getJSONObject(0).getString("result");
				if (result
						.contains("Link has been sent to your email o reset password.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			if (isSuccessfull) {
				new BigerToast(getActivity(), "Link has been sent to your email id!");
			}
		}
	}

	/**
	 * Sets a new agent password (params: login id, old password, new password). A reset stops
	 * after the toast; a first-time change goes on to the agent recharge.
	 */
	private class ChangeAgentPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false;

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
		protected Void doInBackground(String... params) {
			// Agent endpoint with change=Yes. All three parameters are URL-encoded so passwords
			// can hold reserved characters.
			String url = getString(R.string.BASE_URL)
					+ "agent_pass_change.php?id=" + encodeParam(params[0])
					+ "&oldpassword=" + encodeParam(params[1]) + "&password=" + encodeParam(params[2])
					+ "&change=Yes";
			url = url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray(
						"results");
				result = jArray.getJSONObject(0).getString("result");
				if (result.contains("Password change successfully.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) {
				if(isReset)
				{
					isReset=false;
					new BigerToast(getActivity(), "Password change successfully!");
				}
				else
				{
					txn_refno="01"+System.currentTimeMillis();
					store_txnref=txn_refno;
					purchasetype="agent";
					new DTHRechargeTask().execute();
				}
			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
			}
		}
	}

	/**
	 * Verifies the agent password and, on a match, starts the recharge with purchasetype "agent".
	 */
	private class CheckAgentPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false;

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
		protected Void doInBackground(String... params) {
			// Sends only id and oldpassword, which the endpoint treats as a match check.
			String url = getString(R.string.BASE_URL)
					+ "agent_pass_change.php?id=" + encodeParam(params[0])
					+ "&oldpassword=" + encodeParam(params[1]);
			url = url.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONArray jArray = parser.getJSONFromUrl(url).getJSONArray(
						"results");
				result = jArray.getJSONObject(0).getString("result");
				if (result.contains("Password matched successfully.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) {
				txn_refno="01"+System.currentTimeMillis();
				store_txnref=txn_refno;
				purchasetype="agent";
				new DTHRechargeTask().execute();
			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
			}
		}
	}

	/**
	 * Returns true when every character is an ASCII letter or digit. "abcdéf12" is rejected.
	 */
	public boolean isAlphaNumeric(String s) {
		// The '*' lets the empty string match; callers check the length of 8 separately before
		// calling this.
		String pattern = "^[a-zA-Z0-9]*$";
		return s.matches(pattern);
	}
}
