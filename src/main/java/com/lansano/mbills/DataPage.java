/*
 * Lets a signed-in user buy a data bundle. The user picks a provider and an amount, enters a
 * mobile number and chooses a payment type, and the screen then either opens a payment web view or
 * checks a credit, premium or agent password before recharging. When the view is created,
 * DataProvider loads the providers into a spinner, and the two spinner listeners fill the amount
 * list and record the batch id for the chosen amount. For non-Classic payments, a password task
 * (check, change or reset) sets purchasetype and store_txnref and then starts DataRechargeTask,
 * which sends a checksummed SOAP request. On a success reply, SendSMS and ProceedCreditData run;
 * the latter records the purchase, and then GetCredit, GetAgent or GetPrimum refreshes the stored
 * balance and closes the shared topupDialog.
 */
package com.lansano.mbills;

import static com.lansano.mbills.MobilePage.encodeParam;
import static com.lansano.mbills.MobilePage.escapeXml;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Apart from the ids and passwords handed to the password tasks as arguments, values move between
 * the click handlers and the AsyncTask chain only through the fields below and the four
 * SharedPreferences files. Several tasks also read the spinners and edit texts at the moment they
 * run, not at the moment of the click.
 */
public class DataPage extends Fragment {

	EditText editMobile, editConvince;
	TextView btnProceed;
	LinearLayout layoutDetail;
	/**
	 * Provider spinner, filled by DataProvider only when its fetch succeeds, and amount spinner,
	 * which gets its adapter again each time a provider is selected.
	 */
	Spinner spineer_Provider, spinner_Amount;
	/**
	 * Overwritten by DataRechargeTask with the selected provider's text before the recharge
	 * request is built.
	 */
	String provider = "";
	/**
	 * Index of the chosen amount in arr_amount; the same index picks the matching entry of
	 * arr_batch.
	 */
	int amtposition;
	/**
	 * One dialog shared by the whole recharge chain. DataRechargeTask shows it, and it is
	 * dismissed by whichever later step ends the chain: the failed recharge branch, a failed
	 * ProceedCreditData, or one of the three balance refresh tasks.
	 */
	ProgressDialog topupDialog;
	/**
	 * Login store: mobileKey prefills the number, idKey marks a logged-in user and is the user id
	 * for most requests, and emailKey goes into the checksum and the forgot-password and purchase
	 * URLs.
	 */
	SharedPreferences sharedpreferences;
	/**
	 * Credit account state written by GetCredit under the key constants below and read by the
	 * Credit branch of the proceed handler.
	 */
	SharedPreferences creditpreferences;
	/**
	 * Premium account state (type, balance, change-password flag) written by GetPrimum and read by
	 * the Premium branch.
	 */
	SharedPreferences primumpreferences ;
	/**
	 * Agent account state (active flag, balance, change-password flag) written by GetAgent and
	 * read by the agent branch.
	 */
	SharedPreferences agentpreferences ;
	/**
	 * File name of the login preference store.
	 */
	public static final String MyPREFERENCES = "MyPrefs";
	/**
	 * File name of the credit preference store; the five constants that follow are key names
	 * inside it.
	 */
	public static final String MyCREDITPREFERENCES = "MyCreditPrefs";
	public static final String UserCreditLimit = "usercreditKey";
	public static final String UserChangePwd = "userchangepwdKey";
	public static final String UserCreditBlock = "usercreditblockkey";
	public static final String UserCreditId = "usercreditidKey";
	public static final String UserCustomerType = "usercustomertypeKey";
	/**
	 * Chooses what a successful password change leads to. Reset dialogs set it to true, so the
	 * change task only shows a message and clears it. First-use change dialogs set it to false, so
	 * the change task goes on to recharge.
	 */
	public boolean isReset = false;
	
	/**
	 * Request fields filled by DataRechargeTask just before hashing. batchid is set by the amount
	 * spinner listener, while store_txnref and purchasetype are set by the password tasks and
	 * later read by ProceedCreditData.
	 */
	String emailid, publickey, responseresult, checksum,
			loginid, requestId, number, amount, systemserviceId, anfnumber,
			batchid, store_txnref,purchasetype;
	/**
	 * SMS body built by SendSMS from the selections current when it runs.
	 */
	String message;
	/**
	 * Amount sent to the purchase endpoint, computed as spinner amount plus convenience fee; for
	 * example 200 and 20 give 220.0.
	 */
	float premiumamount;
	/**
	 * Provider names in server order. DataProvider appends a name here and one entry to each
	 * discount and fee list in the same loop pass, so the same index addresses a provider in all
	 * of them.
	 */
	public ArrayList<String> provider_title = new ArrayList<String>();
	/**
	 * Maps provider name to its amount strings. batchidlist maps the same name to batch ids in the
	 * same order, so the i-th amount pairs with the i-th batch id.
	 */
	private LinkedHashMap<String, ArrayList<String>> aamount = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * Scratch lists reassigned for every provider row in DataProvider, so each map value is its
	 * own list and not a shared one.
	 */
	private ArrayList<String> amountlist = new ArrayList<String>();
	private LinkedHashMap<String, ArrayList<String>> batchidlist = new LinkedHashMap<String, ArrayList<String>>();
	private ArrayList<String> array_batch = new ArrayList<String>();
	/**
	 * Per-provider values stored as strings and indexed by the provider spinner position; only the
	 * premium discount and convenience fee are read in this class.
	 */
	public ArrayList<String> preimum_discount = new ArrayList<String>();
	public ArrayList<String> credit_discount = new ArrayList<String>();
	public ArrayList<String> agent_discount = new ArrayList<String>();
	public ArrayList<String> conventionfee = new ArrayList<String>();
	/**
	 * Amounts and batch ids of the currently selected provider, kept parallel by index and rebuilt
	 * on every provider selection; arr_amount backs the amount spinner.
	 */
	ArrayList<String> arr_amount = new ArrayList<String>();
	ArrayList<String> arr_batch = new ArrayList<String>();
	/**
	 * Hold the last parsed amount and batch arrays. When parsing a row fails, the error is
	 * swallowed and the loop reads whatever array is still here from the previous row, or null on
	 * the first row, which ends the whole load through the outer catch.
	 */
	JSONArray jArrayValue = null;
	String valuejson = "";
	JSONArray jArrayBatch = null;
	String batchjson = "";
	/**
	 * Each flag turns true on the first touch of its spinner. Until then the adapter shows a
	 * prompt instead of the real item, and the proceed handler refuses to continue.
	 */
	public boolean selected = false;
	public boolean amtselected = false;
	/**
	 * Index of the selected provider, used for the convenience fee lookup and the premium discount
	 * lookup.
	 */
	int position = 0;
	int discountposition = 0;
	/**
	 * The checked button's visible text, not its id, picks the payment path.
	 */
	RadioGroup rgType;
	String smartcard, txn_refno;
	/**
	 * Inflates the layout, opens the four preference files, prefills the mobile number, starts the
	 * provider download and wires the proceed button. The button runs the validation and then
	 * branches on payment type.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root; the fragment manager attaches the returned view.
		final View event_view = inflater.inflate(R.layout.datapage, null);
		sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		creditpreferences = getActivity().getSharedPreferences(MyCREDITPREFERENCES, Context.MODE_PRIVATE);
		primumpreferences = getActivity().getSharedPreferences("MyPrimumPrefs", Context.MODE_PRIVATE);
		agentpreferences = getActivity().getSharedPreferences("MyAgentmPrefs", Context.MODE_PRIVATE);
		
		editMobile = (EditText) event_view.findViewById(R.id.editmobile);
		editConvince = (EditText) event_view.findViewById(R.id.editconvenices);
		spineer_Provider = (Spinner) event_view
				.findViewById(R.id.spinner_provider);
		spinner_Amount = (Spinner) event_view.findViewById(R.id.spinner_amount);
		layoutDetail = (LinearLayout) event_view
				.findViewById(R.id.detaillayout);
		btnProceed = (TextView) event_view.findViewById(R.id.btnproceed);
		rgType = (RadioGroup)event_view.findViewById(R.id.radioGroup1);
		// Prefills the number saved at login so the user only changes it for someone else's line.
		if (sharedpreferences.contains("mobileKey")){
			String id = sharedpreferences.getString("mobileKey", "").toString();
			editMobile.setText(id);
		}
		// The provider list is fetched each time the view is created. The spinners stay without
		// adapters until this task reports success.
		DataProvider providertask = new DataProvider();
		providertask.execute();
		btnProceed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Without a connected network the click does nothing and shows no message.
				if(isConnectingToInternet()){
					// All three conditions must hold: both spinners touched at least once and a
					// non-empty mobile number. Otherwise a single prompt message is shown.
					if((!selected) || (!amtselected) || (editMobile.getText().toString().equals(""))){
						new BigerToast(getActivity(),
								"Please fill all details!");
						
					}else{
						// An idKey entry is taken as proof of login. Without it the user is sent
						// to LogInActivity, and the mobile field and provider spinner are reset so
						// the form starts empty on return.
						if (!sharedpreferences.contains("idKey")) {
							new BigerToast(getActivity(), "Please login first!");
							Intent in = new Intent(getActivity(), LogInActivity.class);
							in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(in);
							editMobile.setText("");
							spineer_Provider.setSelection(0);
							
						} else {
							
							// The amount is the spinner item's text parsed as an int. Values below
							// 50 are rejected, so 40 stops here while 50 passes.
							int topupamount = Integer.parseInt(spinner_Amount.getSelectedItem().toString());
							if(topupamount<50){
								new BigerToast(getActivity(), "Enter amount more than 50!");
							}
							else{
								// Valid payment texts are Classic, Credit and Premium; any other
								// checked text falls through to the agent branch at the end.
								int selectedId = rgType.getCheckedRadioButtonId();
								RadioButton radioPaymentButton = (RadioButton) event_view.findViewById(selectedId);
								String type = radioPaymentButton.getText().toString();
								
								// Classic payment skips password checks and passes the request
								// fields to Payment_Webview in a Bundle. The transaction replaces
								// home_container and is added to the back stack, so Back returns
								// to this form.
								if(type.equals("Classic")){
									Fragment fragment = new Payment_Webview();
									FragmentTransaction ft = getActivity()
											.getSupportFragmentManager()
											.beginTransaction();
									Bundle bundle = new Bundle();
									bundle.putString("cat", "Data");
									bundle.putString("LoginId", "YOUR_LOGIN_ID");
									// Request id is "01" followed by the current time in
									// milliseconds, so a time of 1000 gives "011000".
									bundle.putString("requestid","01" + System.currentTimeMillis());
									bundle.putString("systemId", "16");
									bundle.putString("Phone Number",editMobile.getText().toString());
									int amt = Integer.parseInt(spinner_Amount
											.getSelectedItem().toString());
									// Price carries the amount times 100 while AmountPrice keeps
									// the spinner text; selecting 200 gives "20000" and "200".
									amount = String.valueOf(amt * 100);
									bundle.putString("Price", amount);
									bundle.putString("AmountPrice", spinner_Amount
											.getSelectedItem().toString());
									bundle.putString("ANF NUmber", "YOUR_ANI_NUMBER");
									// batchid is whatever the amount listener last stored for the
									// selected amount index.
									bundle.putString("BatchId", batchid);
									bundle.putString("Provider", spineer_Provider
											.getSelectedItem().toString());
									bundle.putString("public Key", "YOUR_PUBLIC_KEY");
									bundle.putString("Convenience", editConvince.getText().toString());
									fragment.setArguments(bundle);
									ft.replace(R.id.home_container, fragment);
									ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
									ft.addToBackStack(null);
									ft.commit();
									
								}else if(type.equals("Credit")){
									
									// Credit payment needs customer type "Credit", as written by
									// GetCredit. A block flag of "Yes" stops here, and otherwise
									// the stored limit is compared with the amount.
									if(creditpreferences.getString(UserCustomerType, "").toString().equals("Credit")){
										if(creditpreferences.getString(UserCreditBlock, "").toString().equals("Yes")){
											new BigerToast(getActivity(), "sorry your credit period is over, please contact, admin@store.example or call 08000000001!");
										}else{

										// Only a limit strictly below the amount is refused. A
										// limit of 150.0 against 200 shows the shortfall message,
										// while 200.0 against 200 goes on.
										float amount = Float.parseFloat(creditpreferences.getString(UserCreditLimit, "").toString());
											if(amount<Integer.parseInt(spinner_Amount.getSelectedItem().toString())){
												new BigerToast(getActivity(), "you have not enough credit!\n"
														+ "your credit is "+amount);
											}else{
												// With the change-password option "Yes", the dialog
												// hides passwordlayout and asks for the old and a
												// new password. Submitting changes the password and,
												// since isReset is false, continues straight into
												// the recharge.
												if(creditpreferences.getString(UserChangePwd, "").toString().equals("Yes")){
													
													final Dialog dialog = new Dialog(getActivity());
													dialog.setContentView(R.layout.mobile_custom_alert);
													dialog.setTitle("Enter Credit Password");
													LinearLayout passwordlayout = (LinearLayout)dialog.findViewById(R.id.passwordlayout);
													passwordlayout.setVisibility(View.GONE);
													final EditText editold = (EditText) dialog.findViewById(R.id.editoldpassword);
													final EditText editnew = (EditText) dialog.findViewById(R.id.editnewpassword);
													ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
													ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel);
													LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
													btnSubmit.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															// Cleared before starting the change task so that
															// its success path proceeds to DataRechargeTask and
															// does not stop at a message.
															isReset = false;
															dialog.dismiss();
															String oldpassword = editold.getText().toString().trim();
															String newpassword = editnew.getText().toString().trim();
															String id = creditpreferences.getString(UserCreditId, "").toString();
															// The length is checked before the character class,
															// and both checks apply after trim. "abc12345"
															// passes, "abc1234" fails on length, and "abc-1234"
															// fails as not alphanumeric.
															if(newpassword.length()==8){
																if(isAlphaNumeric(newpassword)){
																	ChangeCreditPassword task = new ChangeCreditPassword();
																	task.execute(id,oldpassword,newpassword);
																}else{
																	new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
																}
															}else{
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
												}else{
													
													// Otherwise the dialog hides newlayout and shows one
													// password field. Submit verifies the password with
													// CheckCreditPassword, the forgot link runs
													// CreditFgtPassword, and the reset link opens a
													// second dialog for changing the password without
													// recharging.
													final Dialog dialog = new Dialog(getActivity());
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
													// Both link texts get an UnderlineSpan over their
													// full length so they read as links.
													String mystring = new String(
															"Reset Password");
													final SpannableString content = new SpannableString(
															mystring);
													content.setSpan(new UnderlineSpan(), 0,
															mystring.length(), 0);
													txtReset.setText(content);
													String forgotstring = new String(
															"Forgot Password");
													SpannableString forgotcontent = new SpannableString(
															forgotstring);
													forgotcontent.setSpan(new UnderlineSpan(), 0,
															forgotstring.length(), 0);
													txtForgot.setText(forgotcontent);
													btnSubmit
															.setOnClickListener(new OnClickListener() {

																@Override
																public void onClick(
																		View v) {
																	String value = editold
																			.getText().toString()
																			.trim();
																	String id = creditpreferences
																			.getString(
																					UserCreditId, "")
																			.toString();
																	// The dialog is dismissed after the task starts; the
																	// task's own progress dialog covers the wait.
																	CheckCreditPassword checktask = new CheckCreditPassword();
																	checktask.execute(id, value);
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
															dialog.dismiss();
															// The forgot request uses the login email from
															// sharedpreferences, not a value typed here.
															CreditFgtPassword fgttask = new CreditFgtPassword();
															fgttask.execute();
														}
													});

													txtReset.setOnClickListener(new OnClickListener() {

														@Override
														public void onClick(View v) {
													
															// Same layout as the first-use change dialog, but
															// submitting sets isReset so a successful change
															// ends with a message instead of a purchase.
															final Dialog resetdialog = new Dialog(getActivity());
															resetdialog.setContentView(R.layout.mobile_custom_alert);
															resetdialog.setTitle("Reset Credit Password");
															LinearLayout passwordlayout = (LinearLayout)resetdialog.findViewById(R.id.passwordlayout);
															passwordlayout.setVisibility(View.GONE);
															final EditText editold = (EditText) resetdialog.findViewById(R.id.editoldpassword);
															final EditText editnew = (EditText) resetdialog.findViewById(R.id.editnewpassword);
															ImageView btnSubmit = (ImageView) resetdialog.findViewById(R.id.btnsubmit);
															ImageView btnCancel = (ImageView) resetdialog.findViewById(R.id.btncancel);
															LinearLayout btnClose = (LinearLayout) resetdialog.findViewById(R.id.btnclose);
															btnSubmit.setOnClickListener(new OnClickListener() {
																
																@Override
																public void onClick(View v) {
																	// Set before the task starts; ChangeCreditPassword
																	// reads it in onPostExecute and clears it again.
																	isReset = true;
																	resetdialog.dismiss();
																	String oldpassword = editold.getText().toString().trim();
																	String newpassword = editnew.getText().toString().trim();
																	// Credit password tasks identify the account by the
																	// credit id from creditpreferences, whereas the
																	// premium and agent tasks use the login idKey.
																	String id = creditpreferences.getString(UserCreditId, "").toString();
																	if(newpassword.length()==8){
																		if(isAlphaNumeric(newpassword)){
																			ChangeCreditPassword task = new ChangeCreditPassword();
																			task.execute(id,oldpassword,newpassword);
																		}else{
																			new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
																		}
																	}else{
																		new BigerToast(getActivity(), "Please Enetr 8 character for password!");
																	}
																}
															});
															btnCancel.setOnClickListener(new OnClickListener() {
																
																@Override
																public void onClick(View v) {
																	resetdialog.dismiss();
																}
															});
															
															btnClose.setOnClickListener(new OnClickListener() {
																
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
										}
										
									}else{
										new BigerToast(getActivity(), "Sorry the service is not available for you but can "
												+ "request this service by sending an email to "
												+ "care@store.example or admin@store.example "
												+ "or call +10000000002");
									}
								
								
								}else if(type.equals("Premium")){
									
									// Premium payment needs premium type "1" from GetPrimum. Only
									// the exact balance string "0" is caught by the next check;
									// any other zero spelling falls through to the numeric
									// comparison.
									if(primumpreferences.getString("userprimumtypeKey", "").toString().equals("1")){
										if(primumpreferences.getString("userprimumKey", "").toString().equals("0")){
											
											new BigerToast(getActivity(),"you have exhausted your credit,your balance is 0, "
													+ "please contact support@store.example or call 08000000001 or 08000000003");
											
										}else{
											// As in the credit branch, only a balance strictly
											// below the amount is refused.
											float amount = Float.parseFloat(primumpreferences.getString("userprimumKey", "").toString());
											if(amount<Integer.parseInt(spinner_Amount.getSelectedItem().toString())){
												new BigerToast(getActivity(), "you have not enough credit!\n"
														+ "your credit is "+amount);
											}else{
												
												// First-use change flow for premium. Unlike the
												// credit dialog, this one is dismissed after the
												// validation whether or not the password was
												// accepted.
												if(primumpreferences.getString("userprimumchangepwdKey", "").toString().equals("Yes")){
													
													final Dialog dialog = new Dialog(getActivity());
													dialog.setContentView(R.layout.mobile_custom_alert);
													dialog.setTitle("Enter Premium Password");
													LinearLayout passwordlayout = (LinearLayout)dialog.findViewById(R.id.passwordlayout);
													passwordlayout.setVisibility(View.GONE);
													final EditText editold = (EditText) dialog.findViewById(R.id.editoldpassword);
													final EditText editnew = (EditText) dialog.findViewById(R.id.editnewpassword);
													ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
													ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel);
													LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
													btnSubmit.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															isReset = false;
															String oldpassword = editold.getText().toString().trim();
															String newpassword = editnew.getText().toString().trim();
															String id = sharedpreferences.getString("idKey", "").toString();
															if(newpassword.length()==8){
																if(isAlphaNumeric(newpassword)){
																	ChangePrimumPassword task = new ChangePrimumPassword();
																	task.execute(id,oldpassword,newpassword);
																}else{
																	new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
																}
															}else{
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
													
													
												}else{
													// Verify, forgot and reset flow for premium. It is
													// wired like the credit one but uses
													// CheckPrimumPassword, FgtPassword and
													// ChangePrimumPassword.
													final Dialog dialog = new Dialog(getActivity());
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
													String mystring = new String(
															"Reset Password");
													final SpannableString content = new SpannableString(
															mystring);
													content.setSpan(new UnderlineSpan(), 0,
															mystring.length(), 0);
													txtReset.setText(content);
													String forgotstring = new String(
															"Forgot Password");
													SpannableString forgotcontent = new SpannableString(
															forgotstring);
													forgotcontent.setSpan(new UnderlineSpan(), 0,
															forgotstring.length(), 0);
													txtForgot.setText(forgotcontent);
													btnSubmit
															.setOnClickListener(new OnClickListener() {

																@Override
																public void onClick(
																		View v) {
																	String value = editold
																			.getText().toString()
																			.trim();
																	String id = sharedpreferences
																			.getString(
																					"idKey", "")
																			.toString();
																	CheckPrimumPassword checktask = new CheckPrimumPassword();
																	checktask.execute(id, value);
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
															FgtPassword fgttask = new FgtPassword();
															fgttask.execute();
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
															final EditText editold = (EditText) resetdialog.findViewById(R.id.editoldpassword);
															final EditText editnew = (EditText) resetdialog.findViewById(R.id.editnewpassword);
															ImageView btnSubmit = (ImageView) resetdialog.findViewById(R.id.btnsubmit);
															ImageView btnCancel = (ImageView) resetdialog.findViewById(R.id.btncancel);
															LinearLayout btnClose = (LinearLayout) resetdialog.findViewById(R.id.btnclose);
															btnSubmit.setOnClickListener(new OnClickListener() {
																
																@Override
																public void onClick(View v) {
																	// Marks the premium change as a reset so success
																	// does not start a recharge.
																	isReset = true;
																	resetdialog.dismiss();
																	String oldpassword = editold.getText().toString().trim();
																	String newpassword = editnew.getText().toString().trim();
																	String id = sharedpreferences.getString("idKey", "").toString();
																	if(newpassword.length()==8){
																		if(isAlphaNumeric(newpassword)){
																			ChangePrimumPassword task = new ChangePrimumPassword();
																			task.execute(id,oldpassword,newpassword);
																		}else{
																			new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
																		}
																	}else{
																		new BigerToast(getActivity(), "Please Enetr 8 character for password!");
																	}
																}
															});
															btnCancel.setOnClickListener(new OnClickListener() {
																
																@Override
																public void onClick(View v) {
																	resetdialog.dismiss();
																}
															});
															
															btnClose.setOnClickListener(new OnClickListener() {
																
																@Override
																public void onClick(View v) {
																	resetdialog.dismiss();
																}
															});
															resetdialog.show();
														}
													});

													// The close button is wired after the reset link; it
													// only dismisses the outer dialog.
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
									}else{
										new BigerToast(getActivity(),"Sorry the service is not available for you but can "
												+ "request this service by sending an email to care@store.example "
												+ "or admin@store.example or call +10000000002");
									}
								
									
								}else{
									
									// Agent payment needs the active flag "unblock". GetAgent
									// stores "0" when there is no agent record and "0.00" as the
									// balance of any agent that is not unblocked.
									if(agentpreferences.getString("useragenttypeKey", "").toString().equals("unblock")){
										// The exact string "0" gets the no-balance message. Other
										// values are parsed as a float and compared with the
										// amount.
										if(agentpreferences.getString("useragentKey", "").toString().equals("0")){
											
											new BigerToast(getActivity(), "Dear Esteemed Agent sorry you have N0 balance. Please fund account "
													+ "to continue using our services,"
													+ " please contact support@store.example or call 08000000001 or 08000000003");
											
										}else{
											float amount = Float.parseFloat(agentpreferences.getString("useragentKey", "").toString());
											if(amount<Integer.parseInt(spinner_Amount.getSelectedItem().toString())){
												new BigerToast(getActivity(), "Dear Esteemed Agent sorry you have not enough balance!\n"
														+ "your balance is "+amount);
											}else{
												
												// First-use change flow for agents, ending in
												// ChangeAgentPassword with isReset false.
												if(agentpreferences.getString("useragentchangepwdKey", "").toString().equals("Yes")){
													final Dialog dialog = new Dialog(getActivity());
													dialog.setContentView(R.layout.mobile_custom_alert);
													dialog.setTitle("Enter Agent Password");
													LinearLayout passwordlayout = (LinearLayout)dialog.findViewById(R.id.passwordlayout);
													passwordlayout.setVisibility(View.GONE);
													final EditText editold = (EditText) dialog.findViewById(R.id.editoldpassword);
													final EditText editnew = (EditText) dialog.findViewById(R.id.editnewpassword);
													ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
													ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel);
													LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
													btnSubmit.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															isReset = false;
															String oldpassword = editold.getText().toString().trim();
															String newpassword = editnew.getText().toString().trim();
															String id = sharedpreferences.getString("idKey", "").toString();
															if(newpassword.length()==8){
																if(isAlphaNumeric(newpassword)){
																	ChangeAgentPassword task = new ChangeAgentPassword();
																	task.execute(id,oldpassword,newpassword);
																}else{
																	new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
																}
															}else{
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
													
												}else{
													
													// Verify, forgot and reset flow for agents, using
													// CheckAgentPassword, FgtAgentPassword and
													// ChangeAgentPassword.
													final Dialog dialog = new Dialog(getActivity());
													dialog.setContentView(R.layout.mobile_custom_alert);
													dialog.setTitle("Enter Agent Password");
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
													String mystring = new String(
															"Reset Password");
													final SpannableString content = new SpannableString(
															mystring);
													content.setSpan(new UnderlineSpan(), 0,
															mystring.length(), 0);
													txtReset.setText(content);
													String forgotstring = new String(
															"Forgot Password");
													SpannableString forgotcontent = new SpannableString(
															forgotstring);
													forgotcontent.setSpan(new UnderlineSpan(), 0,
															forgotstring.length(), 0);
													txtForgot.setText(forgotcontent);
													btnSubmit
															.setOnClickListener(new OnClickListener() {

																@Override
																public void onClick(
																		View v) {
																	String value = editold
																			.getText().toString()
																			.trim();
																	String id = sharedpreferences
																			.getString(
																					"idKey", "")
																			.toString();
																	CheckAgentPassword checktask = new CheckAgentPassword();
																	checktask.execute(id, value);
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
															FgtAgentPassword fgttask = new FgtAgentPassword();
															fgttask.execute();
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
															final EditText editold = (EditText) resetdialog.findViewById(R.id.editoldpassword);
															final EditText editnew = (EditText) resetdialog.findViewById(R.id.editnewpassword);
															ImageView btnSubmit = (ImageView) resetdialog.findViewById(R.id.btnsubmit);
															ImageView btnCancel = (ImageView) resetdialog.findViewById(R.id.btncancel);
															LinearLayout btnClose = (LinearLayout) resetdialog.findViewById(R.id.btnclose);
															btnSubmit.setOnClickListener(new OnClickListener() {
																
																@Override
																public void onClick(View v) {
																	// Marks the agent change as a reset so the task ends
																	// with a message.
																	isReset = true;
																	resetdialog.dismiss();
																	String oldpassword = editold.getText().toString().trim();
																	String newpassword = editnew.getText().toString().trim();
																	String id = sharedpreferences.getString("idKey", "").toString();
																	if(newpassword.length()==8){
																		if(isAlphaNumeric(newpassword)){
																			ChangeAgentPassword task = new ChangeAgentPassword();
																			task.execute(id,oldpassword,newpassword);
																		}else{
																			new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
																		}
																	}else{
																		new BigerToast(getActivity(), "Please Enetr 8 character for password!");
																	}
																}
															});
															btnCancel.setOnClickListener(new OnClickListener() {
																
																@Override
																public void onClick(View v) {
																	resetdialog.dismiss();
																}
															});
															
															btnClose.setOnClickListener(new OnClickListener() {
																
																@Override
																public void onClick(View v) {
																	resetdialog.dismiss();
																}
															});
															resetdialog.show();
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
											}
										}
									}else{
										new BigerToast(getActivity(),"Sorry the service is not available for you but can "
												+ "request this service by sending an email to care@store.example "
												+ "or admin@store.example or call +10000000002");
									}
								
								}
							
							}
						}
					
						
					}
				}

			}
		});
		return event_view;
	}
	
	/**
	 * The pattern uses *, so an empty string also matches. Callers first require exactly 8
	 * characters, which rules that case out.
	 */
	public boolean isAlphaNumeric(String s) {
		String pattern = "^[a-zA-Z0-9]*$";
		return s.matches(pattern);
	}

	/**
	 * Sends the recharge request. onPreExecute shows the shared topupDialog, doInBackground
	 * gathers the fields, builds the checksum and posts the SOAP request, and onPostExecute
	 * decides between the follow-up tasks and a failure message.
	 */
	private class DataRechargeTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			topupDialog = new ProgressDialog(getActivity());
			topupDialog.setMessage("Loading.....");
			topupDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Login id, ANI and public key are fixed strings; the request id is "01" plus the
			// current milliseconds, the same way the Classic bundle builds it.
			loginid = "YOUR_LOGIN_ID";
			requestId = "01" + System.currentTimeMillis();
			systemserviceId = "16";
			// number and smartcard both take the mobile field's text; number is later the SMS
			// recipient in SendSMS.
			number = editMobile.getText().toString();
			smartcard = editMobile.getText().toString();
			int amt = Integer.parseInt(spinner_Amount.getSelectedItem()
					.toString());
			amount = String.valueOf(amt * 100);
			anfnumber = "YOUR_ANI_NUMBER";
			provider = spineer_Provider.getSelectedItem().toString();
			publickey = "YOUR_PUBLIC_KEY";
			// The login email becomes part of the checksum key and of the SOAP envelope.
			emailid = sharedpreferences.getString("emailKey", "").toString();
			// checksum is the MD5 of the SHA-1 hex of the pipe-joined request fields
			String key = loginid + "|" + requestId + "|" + batchid + "|"
					+ systemserviceId + "|" + number + "|" + anfnumber + "|"
					+ emailid + "|" + publickey;
			// When hashing throws, the exceptions are only printed and sha stays null before the
			// MD5 step.
			String sha = null;
			try {
				sha = SHA1(key);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			checksum = getMD5EncryptedString(sha);

			// The reply is reduced to the text of ResponseDescription, or null when the call or
			// parse fails.
			responseresult = getDataSoapResponse(loginid, requestId, batchid,
					systemserviceId, number, amount, anfnumber, emailid,
					checksum);
			
			// Always returns true; the outcome is carried in responseresult, not in the task
			// result.
			return true;
			
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);


			// The constant is on the left, so a null reply from a failed call goes to the failure
			// branch. Only the exact text "Successfull" counts as success.
			if ("Successfull".equals(responseresult)) {
				// The SMS and the purchase record start together. The SMS result never changes the
				// flow, and topupDialog stays open until ProceedCreditData's chain closes it.
				SendSMS task = new SendSMS();
				task.execute();
				ProceedCreditData data = new ProceedCreditData();
				data.execute();

			} else {
				// On failure the chain ends here, so the shared dialog is closed before the
				// message.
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
	 * Changes the agent password through agent_pass_change with change=Yes. Arguments are id, old
	 * password and new password, in that order.
	 */
	private class ChangeAgentPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false ;
		@Override
		protected Void doInBackground(String... params) {

			String base_uri_string = getString(R.string.BASE_URL);

			// Each value goes through encodeParam, and then any literal space left in the whole
			// URL, for example in the base URL, becomes %20.
			String url = (base_uri_string
					+ "agent_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword="
					+ encodeParam(params[1]) + "&password="
					+ encodeParam(params[2]) + "&change=Yes").replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				JSONObject jobj = jArray.getJSONObject(0);
				result = jobj.getString("result");
				// Success means the first result string contains the phrase with its trailing
				// period. A missing key, an empty array or a network error is caught and leaves
				// isSuccessfull false.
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
			// The task's own progress dialog is closed before either outcome is reported.
			dialog.dismiss();

			if (isSuccessfull) {
				
				// After a reset, success only confirms the change and clears the flag. After a
				// first-use change, it starts a purchase with a fresh transaction reference.
				if(isReset){
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
				}else{
					
					// A new reference of "01" plus the current milliseconds is copied to
					// store_txnref, which ProceedCreditData sends as txn_ref.
					txn_refno = "01" + System.currentTimeMillis();
					store_txnref = txn_refno;
					// The lowercase "agent" is matched by ProceedCreditData to pick GetAgent.
					purchasetype = "agent";
					DataRechargeTask task = new DataRechargeTask();
					task.execute();
					
				}
				

			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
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
	 * Credit counterpart of ChangeAgentPassword. It calls credit_pass_change with change=No and
	 * matches the success phrase without a trailing period.
	 */
	private class ChangeCreditPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false ;
		@Override
		protected Void doInBackground(String... params) {

			String base_uri_string = getString(R.string.BASE_URL);

			String url = (base_uri_string
					+ "credit_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword="
					+ encodeParam(params[1]) + "&password="
					+ encodeParam(params[2]) + "&change=No").replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				JSONObject jobj = jArray.getJSONObject(0);
				result = jobj.getString("result");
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
				
				if(isReset){
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
				}else{
					
					txn_refno = "01" + System.currentTimeMillis();
					store_txnref = txn_refno;
					// Lowercase "credit" routes ProceedCreditData to GetCredit.
					purchasetype = "credit";
					DataRechargeTask task = new DataRechargeTask();
					task.execute();
					
				}
				

			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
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
	 * Premium counterpart, calling primium_pass_change with change=Yes.
	 */
	private class ChangePrimumPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false ;
		@Override
		protected Void doInBackground(String... params) {

			String base_uri_string = getString(R.string.BASE_URL);

			String url = (base_uri_string
					+ "primium_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword="
					+ encodeParam(params[1]) + "&password="
					+ encodeParam(params[2]) + "&change=Yes").replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				JSONObject jobj = jArray.getJSONObject(0);
				result = jobj.getString("result");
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
				
				if(isReset){
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
				}else{
					
					txn_refno = "01" + System.currentTimeMillis();
					store_txnref = txn_refno;
					// "Premium" with a capital P is what ProceedCreditData tests for the discount
					// branch; it also falls to GetPrimum there.
					purchasetype = "Premium";
					DataRechargeTask task = new DataRechargeTask();
					task.execute();
					
				}
				

			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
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
	 * Verifies the agent password by calling the same endpoint as the change task with only id and
	 * oldpassword. A match starts a purchase directly, with no reset case.
	 */
	private class CheckAgentPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false ;
		@Override
		protected Void doInBackground(String... params) {

			String base_uri_string = getString(R.string.BASE_URL);

			String url = (base_uri_string
					+ "agent_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword="
					+ encodeParam(params[1])).replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				JSONObject jobj = jArray.getJSONObject(0);
				result = jobj.getString("result");
				// The match phrase differs from the change phrase, so a change response would not
				// count here.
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
				txn_refno = "01" + System.currentTimeMillis();
				store_txnref = txn_refno;
				purchasetype = "agent";
				DataRechargeTask task = new DataRechargeTask();
				task.execute();

			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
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
	 * Verifies the credit password; its match phrase has no trailing period, unlike the agent and
	 * premium checks.
	 */
	private class CheckCreditPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false ;
		@Override
		protected Void doInBackground(String... params) {

			String base_uri_string = getString(R.string.BASE_URL);

			String url = (base_uri_string
					+ "credit_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword="
					+ encodeParam(params[1])).replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				JSONObject jobj = jArray.getJSONObject(0);
				result = jobj.getString("result");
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

			if (isSuccessfull) {
				txn_refno = "01" + System.currentTimeMillis();
				store_txnref = txn_refno;
				purchasetype = "credit";
				DataRechargeTask task = new DataRechargeTask();
				task.execute();

			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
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
	 * Verifies the premium password and starts a premium purchase on a match.
	 */
	private class CheckPrimumPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private String result;
		private boolean isSuccessfull = false ;
		@Override
		protected Void doInBackground(String... params) {

			String base_uri_string = getString(R.string.BASE_URL);

			String url = (base_uri_string
					+ "primium_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword="
					+ encodeParam(params[1])).replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				JSONObject jobj = jArray.getJSONObject(0);
				result = jobj.getString("result");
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
				txn_refno = "01" + System.currentTimeMillis();
				store_txnref = txn_refno;
				purchasetype = "Premium";
				DataRechargeTask task = new DataRechargeTask();
				task.execute();

			} else {
				new BigerToast(getActivity(), "Authentication Failed.");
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
	 * Asks the agent forgot-password endpoint to mail a reset link to the login email. Only
	 * success shows a message; a failure or unexpected reply closes the dialog silently.
	 */
	private class FgtAgentPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;
		private String profileName;
		private String id;
		private String result;
		private String emailId;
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
			String base_url = getString(R.string.BASE_URL);

			String url = (base_url + "agent_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "").toString())).replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				JSONObject jobj = jArray.getJSONObject(0);
				result = jobj.getString("result");
				// The phrase must match the server text exactly as written here, including its
				// spelling.
				if(result.contains("Link has been sent to your email o reset password.")){
					isSuccessfull = true;
	            }
				else{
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
	 * Premium forgot-password request; it checks the same phrase as the agent version against a
	 * different endpoint.
	 */
	private class FgtPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;
		private String profileName;
		private String id;
		private String result;
		private String emailId;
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
			String base_url = getString(R.string.BASE_URL);

			String url = (base_url + "premium_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "").toString())).replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				JSONObject jobj = jArray.getJSONObject(0);
				result = jobj.getString("result");
				if(result.contains("Link has been sent to your email o reset password.")){
					isSuccessfull = true;
	            }
				else{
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
	 * Credit forgot-password request. It accepts a different server phrase but shows the same
	 * link-sent message.
	 */
	private class CreditFgtPassword extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog;
		private boolean isSuccessfull = false;
		private String profileName;
		private String id;
		private String result;
		private String emailId;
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
			String base_url = getString(R.string.BASE_URL);

			String url = (base_url + "credit_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "").toString())).replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				JSONObject jobj = jArray.getJSONObject(0);
				result = jobj.getString("result");
				if(result.contains("Your password successfully send to your email")){
					isSuccessfull = true;
	            }
				else{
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
	 * Hashes the default-charset bytes with SHA1 and prints the digest through BigInteger. Leading
	 * zero hex digits are dropped, so a digest starting with byte 0x0a prints as "a…" and can be
	 * shorter than 40 characters. If the algorithm is missing, the input key is returned
	 * unchanged.
	 */
	public String getEncodedSha1Sum(String key) {
		String sha1Sum = key;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(key.getBytes());
			BigInteger digest = new BigInteger(1, md.digest());
			sha1Sum = digest.toString(16);
		} catch (NoSuchAlgorithmException ex) {
		}
		return sha1Sum;
	}

	/**
	 * Posts a FixRecharge SOAP envelope as UTF-8 text/xml and returns the text of the reply's
	 * ResponseDescription element. Any exception during the request or logging leaves the result
	 * null.
	 */
	public String getDataSoapResponse(String login, String requestid,
			String batchid, String systemid, String number, String amount,
			String ani, String email, String chcksm) {

		String baseurl = "http://topup.example/WebService/iTopUp/reseller_itopup.server.php?wsdl";
		String result = null;
		// Each value passes through escapeXml before it is concatenated into the element bodies;
		// the element order here is the order of the method parameters except amount.
		String xml = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:res=\"http://topup.example/WebService/reseller_iTopUp/reseller_iTopUp.wsdl.php\"><soapenv:Header/><soapenv:Body><res:FixRecharge soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><FixRecharge_Request xsi:type=\"xsd1:FixRecharge_Request\" xmlns:xsd1=\"http://soapinterop.org/xsd\"><LoginId xsi:type=\"xsd:string\">"+ escapeXml(login)+ "</LoginId><RequestId xsi:type=\"xsd:string\">"+ escapeXml(requestid)+ "</RequestId><BatchId xsi:type=\"xsd:string\">"+ escapeXml(batchid)+ "</BatchId><SystemServiceID xsi:type=\"xsd:string\">"+ escapeXml(systemid)+ "</SystemServiceID><ReferalNumber xsi:type=\"xsd:string\">"+ escapeXml(number)+ "</ReferalNumber><FromANI xsi:type=\"xsd:string\">"+ escapeXml(ani)+ "</FromANI><Email xsi:type=\"xsd:string\">"+ escapeXml(email)+ "</Email><Checksum xsi:type=\"xsd:string\">"+ escapeXml(chcksm)+ "</Checksum></FixRecharge_Request></res:FixRecharge></soapenv:Body></soapenv:Envelope>";
		HttpPost httpPost = new HttpPost(baseurl);
		try {
			StringEntity entity = new StringEntity(xml, HTTP.UTF_8);
			httpPost.setHeader("Content-Type",
					"text/xml;charset=" + HTTP.UTF_8);
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);
			String response_string = EntityUtils.toString(response.getEntity());
			// The raw reply is logged before parsing, which helps tell a transport failure from an
			// unexpected description.
			Log.d("request", response_string);
			result = parseXMLForTag(response_string, "ResponseDescription");
			Log.d("result", result);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Downloads the provider catalogue and rebuilds the name list and the two per-provider maps.
	 * Each row's "value" and "batch_id" are JSON arrays encoded inside strings and parsed a second
	 * time.
	 */
	private class DataProvider extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog dialog;
		String result;
		public boolean success = false;

		@Override
		protected Boolean doInBackground(Void... params) {

			String base_url = "http://store.example/mbills/webservices/all_data_provider.php";

			String url = base_url.replace(" ", "%20");

			// New objects replace the old ones instead of clearing them, so the adapter and
			// listener see the new data through these fields on their next read.
			provider_title = new ArrayList<String>();
			aamount = new LinkedHashMap<String, ArrayList<String>>();
			batchidlist = new LinkedHashMap<String, ArrayList<String>>();

			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				int size = jArray.length();
				// An empty results array skips the loop, and success is still set true after it,
				// so the spinner is attached with no items.
				if (size == 0) {
					success = false;
				}
				for (int i = 0; i < jArray.length(); i++) {

					JSONObject jobj = jArray.getJSONObject(i);
					provider_title.add(jobj.getString("provider"));

					String value = jobj.getString("value");
					String batch = jobj.getString("batch_id");
					valuejson = value;
					try {
						jArrayValue = new JSONArray(value);
					} catch (JSONException e1) {
					}
					amountlist = new ArrayList<String>();
					// Each amount and batch id is kept as a string; the proceed handler parses the
					// amount back to an int when it is used.
					for (int j = 0; j < jArrayValue.length(); j++) {
						amountlist.add(jArrayValue.getString(j).toString());
					}
					batchjson = batch;
					try {
						jArrayBatch = new JSONArray(batch);
					} catch (JSONException e1) {
					}
					array_batch = new ArrayList<String>();
					for (int j = 0; j < jArrayBatch.length(); j++) {
						array_batch.add(jArrayBatch.getString(j).toString());
					}

					// Keyed by provider name. A repeated name replaces the earlier map entry while
					// provider_title keeps both, so both spinner rows resolve to the last row's
					// amounts.
					aamount.put(jobj.getString("provider").toString(),
							amountlist);
					batchidlist.put(jobj.getString("provider").toString(),
							array_batch);

					// The server keys contain spaces and must match exactly; a missing key throws
					// and ends the loop through the outer catch.
					preimum_discount.add(jobj.getString("premium discount")
							.toString());
					agent_discount.add(jobj.getString("agent discount")
							.toString());
					credit_discount.add(jobj.getString("credit discount")
							.toString());
					conventionfee.add(jobj.getString("Con Fee").toString());

				}
				// Reached only when every row parsed, since any JSONException from getString or
				// getJSONObject jumps to the catch first.
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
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

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// The adapter and listeners are attached only after a successful load; on failure the
			// provider spinner stays empty.
			if (success) {

				spineer_Provider.setAdapter(typeSpinnerAdapter);
				spineer_Provider
						.setOnItemSelectedListener(typeSelectedListener);
				spineer_Provider.setOnTouchListener(typeSpinnerTouchListener);

			}
		}
	}

	/**
	 * Shows provider names from provider_title. The closed view shows a prompt until the spinner
	 * has been touched.
	 */
	private SpinnerAdapter typeSpinnerAdapter = new BaseAdapter() {

		private LayoutInflater mInflator;
		private TextView text;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// getView stores the inflater in mInflator, and getDropDownView reuses it. A drop-down
			// row therefore needs getView to have run once, which happens when the spinner first
			// draws.
			mInflator = (LayoutInflater) getActivity().getSystemService(
					getActivity().getApplicationContext().LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.row_spinner, null);
			}

			text = (TextView) convertView.findViewById(R.id.spinnerTarget);

			// Position is ignored while selected is false, so every closed view reads "Please
			// select provider".
			if (!selected) {
				text.setText("Please select provider");
			} else {
				text.setText(provider_title.get(position).toString());
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return provider_title.get(position);
		}

		@Override
		public int getCount() {
			return provider_title.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflator
						.inflate(
								android.R.layout.simple_spinner_dropdown_item,
								null);
			}
			text = (TextView) convertView.findViewById(android.R.id.text1);
			text.setText(provider_title.get(position).toString());
			return convertView;
		}
	};

	/**
	 * On provider selection, stores the index, puts that provider's convenience fee in the fee
	 * field and copies its amounts and batch ids into arr_amount and arr_batch by index. A spinner
	 * normally reports its initial item once an adapter is set, so the first provider's data fills
	 * in before any touch.
	 */
	private OnItemSelectedListener typeSelectedListener = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			position = pos;
			arr_amount = new ArrayList<String>();
			arr_batch = new ArrayList<String>();
			editConvince.setText(conventionfee.get(position).toString());

			String title = parent.getItemAtPosition(position).toString();
			// Batch ids are read with the amount index, which keeps the two lists aligned one to
			// one. This needs the batch list to be at least as long as the amount list.
			for (int i = 0; i < aamount.get(title).size(); i++) {
				arr_amount.add(aamount.get(title).get(i).toString());
				arr_batch.add(batchidlist.get(title).get(i).toString());
			}

			// The amount adapter is set again so the spinner rereads the new arr_amount and
			// reports its first item, which updates batchid.
			spinner_Amount.setAdapter(amounttypeSpinnerAdapter);
			spinner_Amount.setOnItemSelectedListener(amounttypeSelectedListener);
			spinner_Amount.setOnTouchListener(amounttypeSpinnerTouchListener);

		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	/**
	 * Flips selected on the first touch and refreshes the adapter so the closed view switches from
	 * the prompt to the name. Returning false lets the spinner still open its drop-down.
	 */
	private OnTouchListener typeSpinnerTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			selected = true;
			((BaseAdapter) typeSpinnerAdapter).notifyDataSetChanged();
			return false;
		}

	};

	/**
	 * Amount spinner adapter over arr_amount, with the same prompt-until-touched behaviour and the
	 * same dependence of the drop-down on getView setting mInflator.
	 */
	private SpinnerAdapter amounttypeSpinnerAdapter = new BaseAdapter() {

		private LayoutInflater mInflator;
		private TextView text;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			mInflator = (LayoutInflater) getActivity().getSystemService(
					getActivity().getApplicationContext().LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.row_spinner, null);
			}

			text = (TextView) convertView.findViewById(R.id.spinnerTarget);

			if (!amtselected) {
				text.setText("Please select amount");
			} else {
				text.setText(arr_amount.get(position).toString());
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return arr_amount.get(position);
		}

		@Override
		public int getCount() {
			return arr_amount.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflator
						.inflate(
								android.R.layout.simple_spinner_dropdown_item,
								null);
			}
			text = (TextView) convertView.findViewById(android.R.id.text1);
			text.setText(arr_amount.get(position).toString());
			return convertView;
		}
	};

	/**
	 * Records the amount index and the batch id at the same index, which is the batchid later
	 * hashed and sent in the recharge request.
	 */
	private OnItemSelectedListener amounttypeSelectedListener = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			amtposition = pos;
			batchid = arr_batch.get(amtposition).toString();

		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	/**
	 * Marks the amount spinner as touched and refreshes it so real amounts replace the prompt.
	 */
	private OnTouchListener amounttypeSpinnerTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			amtselected = true;
			((BaseAdapter) amounttypeSpinnerAdapter).notifyDataSetChanged();
			return false;
		}

	};

	/**
	 * Encodes the text as ISO-8859-1 and digests text.length() bytes. That charset maps each char
	 * to one byte, with unmappable chars becoming '?', so the byte count equals the length. The
	 * result is always 40 lowercase hex characters.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {

		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);

	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first, because the do-while runs twice
	 * as two_halfs goes from 0 to 1. Byte 0x3F gives "3f". Byte -1 sign-extends to 0xFFFFFFFF, and
	 * >>> 4 then & 0x0F yields 15, so it gives "ff".
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
						: (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Pull-parses the XML and returns the content of the first element named tag. Nested child
	 * elements are rebuilt as bare <name>…</name> without attributes, so
	 * <R><ResponseDescription>Successfull</ResponseDescription></R> with tag ResponseDescription
	 * yields "Successfull".
	 */
	public static String parseXMLForTag(String xml, String tag) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(new StringReader(xml));

			boolean foundTag = false;
			StringBuilder tagContents = new StringBuilder();

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals(tag)) {
						foundTag = true;
					} else if (foundTag) {
						// Once inside the target element, child start tags are kept so a
						// structured value is returned as text rather than losing its markup.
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
						// Returns at the first closing tag with the target name. If the document
						// ends first or any parse error occurs, the method returns null.
						return tagContents.toString();
					} else if (foundTag) {
						tagContents.append("</" + parser.getName() + ">");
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
	 * Digests the default-charset bytes of the input with MD5 and prints them as hex. BigInteger
	 * drops leading zeros, and the loop pads back to 32 characters, so a digest whose first byte
	 * is 0x0f prints "0f…" and not "f…".
	 */
	public static String getMD5EncryptedString(String encTarget) {
		MessageDigest mdEnc = null;
		try {
			mdEnc = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Exception while encrypting to md5");
			e.printStackTrace();
		}
		mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
		String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
		while (md5.length() < 32) {
			md5 = "0" + md5;
		}
		return md5;
	}

	/**
	 * Sends the purchase summary by SMS to number, which DataRechargeTask set from the mobile
	 * field. The gateway reply is read as plain text through getJSONFromUrlSMS and does not affect
	 * any later step.
	 */
	private class SendSMS extends AsyncTask<String, Void, Void> {
		private String result;
		
		@Override
		protected Void doInBackground(String... params) {
		
			// Provider, amount and mobile are read from the widgets when the task runs, so they
			// reflect the form as it is at that moment.
			message = "Thank you for transacting on the ExampleStore. "
					+ "Your Data details are :  "
					+ "Provider Name:"
					+ spineer_Provider.getSelectedItem().toString()
					+ " Amount:"
					+ spinner_Amount.getSelectedItem().toString()
					+ " Mobile No :"
					+ editMobile.getText().toString();

			String base_uri_string = "http://www.smslive247.com/http/index.aspx?";

			// The message and recipient are encoded with encodeParam; remaining spaces become %20
			// as in the other URLs.
			String url = (base_uri_string
					+ "cmd=sendquickmsg&owneremail=owner@mail.example&subacct=YOUR_SUBACCOUNT&subacctpwd=YOUR_SUBACCOUNT_PASSWORD"
					+ "&message=" + encodeParam(message) + "&sender=ExampleStore&sendto="
					+ encodeParam(number) + "&msgtype=0").replace(" ", "%20");

			try {
				JSONParser parser = new JSONParser();
				result = parser.getJSONFromUrlSMS(url);
				if(result.contains("OK:")){
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}
	
	/**
	 * Records the completed purchase on the server and then starts the balance refresh that
	 * matches purchasetype. It runs alongside SendSMS after a successful recharge.
	 */
	private class ProceedCreditData extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		private String result ;
		private boolean isSuccessfull = false;
		@Override
		protected Void doInBackground(String... params) {
			float discount = 0;
			// Only the "Premium" purchase type computes a discount: the spinner amount times the
			// provider's discount percent over 100, so 200 at 5 percent gives 10.0. Every branch
			// sets premiumamount to amount plus convenience fee.
			if(purchasetype.equals("Premium")){
				String primumdicount = preimum_discount.get(position).toString();
				if(primumdicount.equals(0)){
					premiumamount =  Integer.parseInt(spinner_Amount.getSelectedItem().toString())+Integer.parseInt(editConvince.getText().toString());
				}else{
					
					int aamount = Integer.parseInt(spinner_Amount.getSelectedItem().toString());
					int discountpercent = Integer.parseInt(primumdicount);
					discount = (aamount*discountpercent)/100f;
					premiumamount =  Integer.parseInt(spinner_Amount.getSelectedItem().toString())+Integer.parseInt(editConvince.getText().toString());
				}
			}else{
				
				premiumamount =  Integer.parseInt(spinner_Amount.getSelectedItem().toString())+Integer.parseInt(editConvince.getText().toString());
			}
			
			
			// userid, purchase_type, company and convenience are concatenated unencoded; only
			// email and mobile go through encodeParam, and spaces anywhere are then turned into
			// %20. Amount and discount are floats, so they appear as for example 220.0 and 10.0.
			String base_url = getString(R.string.BASE_URL);
			String url =  (base_url+"purchase_data.php?email="+
					encodeParam(sharedpreferences.getString("emailKey", "").toString())+"&mobile="
			+encodeParam(editMobile.getText().toString())+"&userid="+sharedpreferences.getString("idKey", "").toString()+"&purchase_type="+purchasetype+"&company="
					+spineer_Provider.getSelectedItem().toString()+"&amount="+premiumamount+"&txn_ref="+store_txnref+"&convenience="+editConvince.getText().toString()
					+"&discount="+discount).replace(" ", "%20");
			
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				JSONObject jobj = jArray.getJSONObject(0);
				result = jobj.getString("result");
				// Any reply without the "successfully transaction" phrase, or any exception,
				// leaves isSuccessfull false and ends the chain below.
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
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(isSuccessfull){
				
				// Purchase types are matched case-sensitively: "credit" and "agent" pick their
				// refresh task, and anything else, including "Premium", picks GetPrimum.
				if(purchasetype.equals("credit")){
					new GetCredit().execute();
				}else if(purchasetype.equals("agent")){
					new GetAgent().execute();
				}else{
					new GetPrimum().execute();
				}
				
			}else{
				// A failed purchase record ends the chain, so the shared dialog is closed here.
				topupDialog.dismiss();
				new BigerToast(getActivity(), "transaction failed.");
			}
			
		}
	}
	
	/**
	 * Reloads the credit account after a purchase and writes its fields to creditpreferences. Each
	 * row commits in turn, so the last row's values win. Limit and block are written only for type
	 * "Credit", so any other type leaves earlier values in place.
	 */
	private class GetCredit extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			String base_uri_string = getString(R.string.BASE_URL);
			String url =  (base_uri_string+"credit_amount.php?userid="+
			sharedpreferences.getString("idKey", "").toString()).replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jobj = jArray.getJSONObject(i);
					String custmertype = jobj.getString("Customer Type").toString();
					Editor editor = creditpreferences.edit();
					editor.putString(UserCustomerType, jobj.getString("Customer Type").toString());
					editor.putString(UserCreditId, jobj.getString("Id").toString());	
					editor.putString(UserChangePwd, jobj.getString("Change Password Option").toString());
	        	    if(custmertype.equals("Credit")){
	        	    	editor.putString(UserCreditLimit, jobj.getString("Credit Limit").toString());
	        	    	editor.putString(UserCreditBlock, jobj.getString("Block").toString());
	        	    }
	        	    editor.commit();
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Runs whatever the refresh returned, so the success message appears even when the
			// balance fetch failed.
			topupDialog.dismiss();
			new BigerToast(getActivity(), "Recharge Successful!");
		}
	}
	
	/**
	 * Reloads the agent record. An empty result stores active flag "0", which later fails the
	 * "unblock" check. A record that is not unblocked gets the balance "0.00".
	 */
	private class GetAgent extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			String base_uri_string = getString(R.string.BASE_URL);
			String url =  (base_uri_string+"user_agent.php?userid="+
			sharedpreferences.getString("idKey", "").toString()).replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				
				int size = jArray.length();
				if(size==0){
					Editor editor = agentpreferences.edit();
					editor.putString("useragenttypeKey", "0");
					editor.commit();
					
				}else{
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jobj = jArray.getJSONObject(i);
						String custmertype = jobj.getString("isactive").toString();
						Editor editor = agentpreferences.edit();
						editor.putString("useragenttypeKey", jobj.getString("isactive").toString());
						editor.putString("useragentidKey", jobj.getString("id").toString());	
						editor.putString("useragentchangepwdKey", jobj.getString("Password Change").toString());
						editor.putString("useragentridKey", jobj.getString("R_id").toString());
						editor.putString("useragentreferalemailKey", jobj.getString("Referal Email").toString());
						editor.putString("useragentrtypeKey", jobj.getString("Agent Type").toString());
			    	    if(custmertype.equals("unblock")){
			    	    	editor.putString("useragentKey", jobj.getString("Credit Amount").toString());
			    	    }else{
			    	    	editor.putString("useragentKey", "0.00");
			    	    }
			    	    editor.commit();
						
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
			new BigerToast(getActivity(), "Recharge Successful!");
		}
	}
	
	/**
	 * Reloads the premium record. An empty result stores type "0", and the balance is written only
	 * when the type is "1", so other types keep the previously stored balance.
	 */
	private class GetPrimum extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			String base_uri_string = getString(R.string.BASE_URL);
			String url =  (base_uri_string+"user_premium.php?userid="+
			sharedpreferences.getString("idKey", "").toString()).replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jArray = jObj.getJSONArray("results");
				int size = jArray.length();
				if(size==0){
					Editor editor = primumpreferences.edit();
					editor.putString("userprimumtypeKey", "0");
					editor.commit();
				}else{
					
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jobj = jArray.getJSONObject(i);
						String custmertype = jobj.getString("Isactive").toString();
						Editor editor = primumpreferences.edit();
						editor.putString("userprimumtypeKey", jobj.getString("Isactive").toString());
						editor.putString("userprimumidKey", jobj.getString("Id").toString());	
						editor.putString("userprimumchangepwdKey", jobj.getString("Password Change").toString());
			    	    if(custmertype.equals("1")){
			    	    	editor.putString("userprimumKey", jobj.getString("Credit Amount").toString());
			    	    }
			    	    editor.commit();
						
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
			new BigerToast(getActivity(), "Recharge Successful!");
		}
	}
	
	/**
	 * Returns true as soon as any network known to the ConnectivityManager reports CONNECTED, and
	 * false when the service or its list is null or nothing is connected.
	 */
	public boolean isConnectingToInternet(){
        ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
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

}
