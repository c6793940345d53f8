/*
 * Collects a student's name, email and phone for an examination purchase and, depending on the
 * checked payment option, either goes straight to a confirmation fragment or first checks a
 * password against the server. onCreateView wires one Proceed listener that validates the form,
 * treats the user as logged in when MyPrefs holds "idKey", then branches into Classic, Credit,
 * Premium or agent flows. Those flows read their flags and balances from separate
 * SharedPreferences files. The password dialogs start inner AsyncTasks that build GET URLs, read
 * the first element of a "results" array and match its "result" text; on success they replace
 * home_container with EventConfirmPage carrying the same bundle keys. The isReset field links a
 * reset dialog to the change-password task, so that a reset only shows a toast instead of
 * continuing the purchase.
 */
package com.lansano.mbills;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Holds the form views, the exam values from the arguments and the preference handles. All of them
 * are assigned in onCreateView, so every listener and async task below depends on that method
 * having run first.
 */
public class ExaminationFillDataPage extends Fragment{
	
	/**
	 * Form inputs. Their trimmed text must be non-empty before any payment branch runs, while
	 * their untrimmed text is what gets copied into the confirmation bundle.
	 */
	EditText student_name, student_email, student_number;
	Button btnProceed;
	/**
	 * Copied from the fragment arguments in onCreateView. examprice must be an integer string
	 * because every balance check runs Integer.parseInt on it; convenince is only passed through
	 * to the confirmation page.
	 */
	String examid, examprice, convenince;
	/**
	 * The label text of the checked button, not its id, decides which payment flow runs.
	 */
	RadioGroup rgType;
	public static final String MyPREFERENCES = "MyPrefs";
	/**
	 * MyPrefs holds the logged-in user's email, phone parts and id; the other three files hold the
	 * credit, premium and agent account flags, balances and ids.
	 */
	SharedPreferences sharedpreferences, creditpreferences, primumpreferences, agentpreferences;
	/**
	 * Static, so one value is shared by every instance of this fragment; it is set to true just
	 * before the login redirect.
	 */
	public static boolean isLogin = false;
	/**
	 * Static copy of the "Preimum Discount" argument, overwritten each time a view is created.
	 */
	public static String priemumdiscount;
	/**
	 * The reset dialogs set this to true and the two-field change dialogs set it to false before a
	 * change task starts. The change tasks read it in onPostExecute to choose between a toast and
	 * the confirmation page, and clear it after a reset.
	 */
	public boolean isReset = false;

	/**
	 * Inflates the form, loads the preferences and arguments, pre-fills the contact fields and
	 * installs the Proceed handler that carries the whole purchase flow.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View event_view = inflater.inflate(R.layout.examination_fill_data,
	            null);
		
		// These preference handles are read at click time, not here, so values written while the
		// form is open are still seen by the checks below.
		creditpreferences = getActivity().getSharedPreferences("MyCreditPrefs", Context.MODE_PRIVATE);
		primumpreferences = getActivity().getSharedPreferences("MyPrimumPrefs", Context.MODE_PRIVATE);
		agentpreferences = getActivity().getSharedPreferences("MyAgentmPrefs", Context.MODE_PRIVATE);
		
		
		student_name = (EditText) event_view.findViewById(R.id.student_name);
		student_email = (EditText) event_view.findViewById(R.id.student_emailid);
		student_number = (EditText) event_view.findViewById(R.id.student_number);
		btnProceed = (Button) event_view.findViewById(R.id.btnproceed);
		rgType = (RadioGroup) event_view.findViewById(R.id.radioGroup1);
		
	
		// getArguments() must be non-null here, so the caller has to supply a bundle. A key the
		// caller leaves out just yields a null string.
		examid = getArguments().getString("ExamId");
		examprice = getArguments().getString("Exam Price");
		convenince = getArguments().getString("Convenience");
		priemumdiscount = getArguments().getString("Preimum Discount");
		
		
		sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES,
				Context.MODE_PRIVATE);
		// Email is pre-filled only when a value was stored; otherwise the field keeps what the
		// layout provides.
		if (sharedpreferences.contains("emailKey")) {
			student_email.setText(sharedpreferences.getString("emailKey", "")
					.toString());

		}
		
		// Presence is tested on "mobileKey", but the text shown is "codeKey" followed by
		// "mobileKey". For example, code "44" and mobile "7000" give "447000"; a missing code adds
		// "".
		if (sharedpreferences.contains("mobileKey")) {
			student_number.setText(sharedpreferences.getString("codeKey", "")
					.toString() + sharedpreferences.getString("mobileKey", "").toString());

		}
		btnProceed.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each field is trimmed before the test, so input made only of spaces counts as
				// empty and stops the flow with a toast.
				if(student_name.getText().toString().trim().equals("") || student_email.getText().toString().trim().equals("") || student_number.getText().toString().trim().equals(""))
				{
					new BigerToast(getActivity(), "Please fill all details!");
				}
				else 
				{
					// Login is judged only by whether "idKey" exists in MyPrefs; its value is not
					// checked.
					if(!sharedpreferences.contains("idKey"))
					{
						new BigerToast(getActivity(), "Please login first!");
						isLogin = true;
					
						
						// Removes whatever fragment sits in home_container without adding to the
						// back stack, then opens the login activity; the form's input is not
						// carried over.
						getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.home_container)).commit();
						Intent in = new Intent(getActivity(), LogInActivity.class);
						startActivity(in);
						
					}
					else
					{
						// The flow needs a checked button. Its label is compared with the exact
						// strings "Classic", "Credit" and "Premium" below, and any other label
						// goes to the agent branch.
						int selectedId = rgType.getCheckedRadioButtonId(); 
			            RadioButton radioButton = (RadioButton) event_view.findViewById(selectedId);
			            String selectedtext = radioButton.getText().toString();
						// Classic skips all balance and password checks and goes straight to the
						// confirmation page.
						if(selectedtext.equals("Classic"))
						{
							// The bundle uses the same eight keys that every success path in the
							// async tasks sends. Only the "Purchase type" value differs:
							// "classic", "credit", "Premium" or "agent", with that exact casing.
							Fragment fragment = new EventConfirmPage();
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

									Bundle bundle = new Bundle();
						
									bundle.putString("cat", "Examination");
									bundle.putString("Examid", examid);
									bundle.putString("Emailid", student_email.getText().toString());
									bundle.putString("Phone Number", student_number.getText().toString());
									bundle.putString("Name", student_name.getText().toString());
									bundle.putString("Price", examprice);
						            bundle.putString("Convenience", convenince);
						            bundle.putString("Purchase type",  "classic");
						
									fragment.setArguments(bundle);
									ft.replace(R.id.home_container, fragment);
									ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
									// With the back stack entry, Back returns the user to this
									// filled-in form.
									ft.addToBackStack(null);
									ft.commit();
						}
						else if(selectedtext.equals("Credit"))
						{
							// Credit is offered only when the stored customer type is exactly
							// "Credit". A missing key reads as "" and leads to the not-available
							// message at the end of this branch.
							String customertype=creditpreferences.getString("usercustomertypeKey", "").toString();
							
							if(customertype.equals("Credit"))
							{
								String creditblock=creditpreferences.getString("usercreditblockkey", "").toString();
								// A block flag of exactly "Yes" stops the flow with a contact
								// message before the balance is even parsed.
								if(creditblock.equals("Yes"))
								{
									new BigerToast(getActivity(), "sorry your credit period is over, please contact, admin@shop.example or call 08000000001!");
								}else{
							
							String creditvalue=creditpreferences.getString("usercreditKey", "").toString();
							// The stored credit must parse as a float; parseFloat accepts forms
							// such as "150" or "150.50".
							float amount = Float.parseFloat(creditvalue);
							
							// The float balance is compared with the integer price widened to
							// float. A balance of 150.5 with price "200" shows the shortage toast;
							// 200.0 with "200" passes, because the test is strictly less-than.
							if(amount < Integer.parseInt(examprice))
							{
								new BigerToast(getActivity(), "you have not enough credit!\nyour credit is "+amount);
							}
							else
							{
								// When this flag is "Yes", the dialog hides passwordlayout and
								// reads both the old and new password fields, leading to
								// ChangeCreditPassword. Any other value opens the single-field
								// dialog with forgot and reset links, leading to
								// CheckCreditPassword.
								String creditpasswordchange=creditpreferences.getString("userchangepwdKey", "").toString();
								if(creditpasswordchange.equals("Yes"))
								{
									// Every password dialog here inflates the same
									// mobile_custom_alert layout; each variant hides one section
									// and relabels fields as needed.
									final Dialog dialog = new Dialog(getActivity());
									dialog.setContentView(R.layout.mobile_custom_alert);
									dialog.setTitle("Enter Credit Password");
									LinearLayout passwordlayout = (LinearLayout) dialog.findViewById(R.id.passwordlayout);
									passwordlayout.setVisibility(LinearLayout.GONE);
									final EditText editold = (EditText) dialog
											.findViewById(R.id.editoldpassword);
									final EditText editnew = (EditText) dialog
											.findViewById(R.id.editnewpassword);
									ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
									ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel);
									LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
									btnSubmit.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// Cleared so that ChangeCreditPassword continues to
											// the confirmation page on success rather than only
											// toasting.
											isReset = false;
											dialog.dismiss();
											String oldpassword = editold.getText().toString().trim();
											String newpassword = editnew.getText().toString().trim();
											
											// The credit flows send the id stored under
											// "usercreditidKey" in the credit file, while the
											// premium and agent flows send the login "idKey".
											String id = creditpreferences.getString("usercreditidKey", "").toString();
											// The new password must be exactly 8 characters and
											// alphanumeric. "abcd1234" is sent, "abc123" fails the
											// length test and "abcd-123" fails isAlphaNumeric.
											// Only the new password is validated; the old one is
											// sent as typed, after trimming.
											if(newpassword.length() == 8)
											{
												if(isAlphaNumeric(newpassword))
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
									// Cancel and the close area only dismiss the dialog; no
									// request is made and isReset is left as it was.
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
									final Dialog dialog = new Dialog(getActivity());
									dialog.setContentView(R.layout.mobile_custom_alert);
									dialog.setTitle("Enter Credit Password");
									LinearLayout newlayout = (LinearLayout) dialog
											.findViewById(R.id.newlayout);
									newlayout.setVisibility(LinearLayout.GONE);
									TextView txtold = (TextView) dialog.findViewById(R.id.txtoldpassword);
									// Relabels the old-password caption because this variant asks
									// only for the current password.
									txtold.setText("Enter Password:");
									final EditText editold = (EditText) dialog
											.findViewById(R.id.editoldpassword);
									
									
									ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
									ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel);
									LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
									TextView txtForgot = (TextView) dialog.findViewById(R.id.txtforgot);
									TextView txtReset = (TextView) dialog.findViewById(R.id.txtreset);
									
									
									// Wraps the label in a SpannableString with an UnderlineSpan
									// covering index 0 to its full length, so it displays like a
									// link.
									String mystring = new String("Reset Password");
					        		SpannableString content = new SpannableString(mystring);
					        		content.setSpan(new UnderlineSpan(), 0, mystring.length(), 0);
					        		txtReset.setText(content);
					        		
					        		String forgotstring = new String("Forgot Password");
					        		SpannableString forgotcontent = new SpannableString(forgotstring);
					        		forgotcontent.setSpan(new UnderlineSpan(), 0, forgotstring.length(), 0);
					        		txtForgot.setText(forgotcontent);
									
									btnSubmit.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// The trimmed entry is sent with the credit id. The
											// dialog closes right after the task starts, and the
											// task's own progress dialog takes over.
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
											dialog.dismiss();
											// The forgot request takes no parameters; the task
											// reads the email from MyPrefs itself.
											new CreditFgtPassword().execute();
											
										}
									});
									
									txtReset.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// Builds a second dialog on top of the entry dialog;
											// the entry dialog stays open underneath until one of
											// its own controls closes it.
											final Dialog resetdialog = new Dialog(getActivity());
											resetdialog.setContentView(R.layout.mobile_custom_alert);
											resetdialog.setTitle("Reset Credit Password");
											LinearLayout passwordlayout = (LinearLayout) resetdialog.findViewById(R.id.passwordlayout);
											passwordlayout.setVisibility(LinearLayout.GONE);
											final EditText editold = (EditText) resetdialog
													.findViewById(R.id.editoldpassword);
											final EditText editnew = (EditText) resetdialog
													.findViewById(R.id.editnewpassword);
											ImageView btnRSubmit = (ImageView) resetdialog.findViewById(R.id.btnsubmit);
											ImageView btnRCancel = (ImageView) resetdialog.findViewById(R.id.btncancel);
											LinearLayout btnRClose = (LinearLayout) resetdialog.findViewById(R.id.btnclose);
											btnRSubmit.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													// Marks the change as a reset so that, on success,
													// ChangeCreditPassword only shows a toast and the
													// user stays on this form.
													isReset = true;
													resetdialog.dismiss();
													String oldpassword = editold.getText().toString().trim();
													String newpassword = editnew.getText().toString().trim();
													
													String id = creditpreferences.getString("usercreditidKey", "").toString();
													if(newpassword.length() == 8)
													{
														if(isAlphaNumeric(newpassword))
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
						   }
							}
							
							else
							{
								// Reached when the stored customer type is anything other than
								// "Credit", including an empty value.
								new BigerToast(getActivity(), "Sorry the service is not available for you but can request this service by"
										+ " sending an email to customarecare@shop.example or admin@shop.example or call " +
										"+200000000003");
							}
								
					}
						else if(selectedtext.equals("Premium"))
						{
							// Premium requires the stored type flag to be exactly "1"; anything
							// else gets the not-available message.
							String preimumBlock = primumpreferences.getString("userprimumtypeKey", "").toString();
							
							if(preimumBlock.equals("1"))
							{
								String preimumvalue=primumpreferences.getString("userprimumKey", "").toString();
								
								// Exact string test: only "0.00" counts as an exhausted balance
								// here. A stored "0" parses to 0.0 and is then judged by the price
								// comparison.
								if(!preimumvalue.equals("0.00"))
								{
								float amount = Float.parseFloat(preimumvalue);
								
								// Same strict less-than test as the credit branch, using the
								// premium balance; a price of "120" with a balance of 119.99 is
								// refused.
								if(amount < Integer.parseInt(examprice))
								{
									new BigerToast(getActivity(), "you have not enough credit!\nyour credit is "+amount);
								}
								else
								{
									String primumpass = primumpreferences.getString("userprimumchangepwdKey", "").toString();
									
									// Same split as the credit branch, on the premium change flag:
									// "Yes" leads to ChangePrimumPassword, and anything else leads
									// to CheckPrimumPassword.
									if(primumpass.equals("Yes"))
									{
										final Dialog dialog = new Dialog(getActivity());
										dialog.setContentView(R.layout.mobile_custom_alert);
										dialog.setTitle("Enter Premium Password");
										LinearLayout passwordlayout = (LinearLayout) dialog.findViewById(R.id.passwordlayout);
										passwordlayout.setVisibility(LinearLayout.GONE);
										final EditText editold = (EditText) dialog
												.findViewById(R.id.editoldpassword);
										final EditText editnew = (EditText) dialog
												.findViewById(R.id.editnewpassword);
										ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
										ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel);
										LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
										btnSubmit.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												// This handler validates first and dismisses
												// afterwards, so the dialog closes whether or not
												// the new password passed the checks.
												isReset = false;
												String oldpassword = editold.getText().toString().trim();
												String newpassword = editnew.getText().toString().trim();
												
												// Premium password requests identify the user by the
												// login id from MyPrefs rather than an id from the
												// premium file.
												String id = sharedpreferences.getString("idKey", "").toString();
												if(newpassword.length() == 8)
												{
													if(isAlphaNumeric(newpassword))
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
										final Dialog dialog = new Dialog(getActivity());
										dialog.setContentView(R.layout.mobile_custom_alert);
										dialog.setTitle("Enter Premium Password");
										LinearLayout newlayout = (LinearLayout) dialog
												.findViewById(R.id.newlayout);
										newlayout.setVisibility(LinearLayout.GONE);
										TextView txtold = (TextView) dialog.findViewById(R.id.txtoldpassword);
										txtold.setText("Enter Password:");
										final EditText editold = (EditText) dialog
												.findViewById(R.id.editoldpassword);
										
										
										ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
										ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel);
										LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
										TextView txtForgot = (TextView) dialog.findViewById(R.id.txtforgot);
										TextView txtReset = (TextView) dialog.findViewById(R.id.txtreset);
										
										
										String mystring = new String("Reset Password");
						        		SpannableString content = new SpannableString(mystring);
						        		content.setSpan(new UnderlineSpan(), 0, mystring.length(), 0);
						        		txtReset.setText(content);
						        		
						        		String forgotstring = new String("Forgot Password");
						        		SpannableString forgotcontent = new SpannableString(forgotstring);
						        		forgotcontent.setSpan(new UnderlineSpan(), 0, forgotstring.length(), 0);
						        		txtForgot.setText(forgotcontent);
										
										btnSubmit.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												// The trimmed current password goes to
												// CheckPrimumPassword; on a match, that task opens
												// the confirmation page with purchase type
												// "Premium".
												String value = editold.getText().toString().trim();
												
												String id = sharedpreferences.getString("idKey", "").toString();
												
												new CheckPrimumPassword().execute(id,value);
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
												// FgtPassword calls the premium forgot-password
												// endpoint, not the credit one used in the credit
												// branch.
												new FgtPassword().execute();
												
											}
										});
										
										txtReset.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												final Dialog resetdialog = new Dialog(getActivity());
												resetdialog.setContentView(R.layout.mobile_custom_alert);
												resetdialog.setTitle("Reset Premium Password");
												LinearLayout passwordlayout = (LinearLayout) resetdialog.findViewById(R.id.passwordlayout);
												passwordlayout.setVisibility(LinearLayout.GONE);
												final EditText editold = (EditText) resetdialog
														.findViewById(R.id.editoldpassword);
												final EditText editnew = (EditText) resetdialog
														.findViewById(R.id.editnewpassword);
												ImageView btnRSubmit = (ImageView) resetdialog.findViewById(R.id.btnsubmit);
												ImageView btnRCancel = (ImageView) resetdialog.findViewById(R.id.btncancel);
												LinearLayout btnRClose = (LinearLayout) resetdialog.findViewById(R.id.btnclose);
												btnRSubmit.setOnClickListener(new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														// Set before the task starts, so
														// ChangePrimumPassword sees it on completion and
														// shows only a toast.
														isReset = true;
														resetdialog.dismiss();
														String oldpassword = editold.getText().toString().trim();
														String newpassword = editnew.getText().toString().trim();
														
														String id = sharedpreferences.getString("idKey", "").toString();
														if(newpassword.length() == 8)
														{
															if(isAlphaNumeric(newpassword))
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
								else
								{
									new BigerToast(getActivity(), "you have exhausted your credit,your balance is 0,"
											+ " please contact customarcare@shop.example or call 08000000001 or 08000000002");
								}
								
							}
							else
							{
								new BigerToast(getActivity(), "Sorry the service is not available for you but can request this service by"
										+ " sending an email to customarecare@shop.example or admin@shop.example or call " +
										"+200000000003");
							}
						}
						else
						{
							// Any label other than Classic, Credit or Premium lands here. This
							// branch needs the agent type flag to be exactly "unblock".
							String unblock=agentpreferences.getString("useragenttypeKey", "").toString();
							if(unblock.equals("unblock"))
							{								
								String agentkey=agentpreferences.getString("useragentKey", "").toString();
								
								// Only the exact string "0" shows the no-balance message; "0.00"
								// would be parsed and judged by the price comparison.
								if(agentkey.equals("0"))
								{
									new BigerToast(getActivity(), "Dear Esteemed Agent sorry you have N0 balance. Please fund account to continue using our services, please contact customarcare@shop.example or call 08000000001 or 08000000002");
								
								}else{
								// Reads the same key again and parses it, so the stored value must
								// be numeric.
								float amount = Float.parseFloat(agentpreferences.getString("useragentKey", "").toString());
								
								if(amount < Integer.parseInt(examprice))
								{
									// Strict comparison again: a balance of 500.0 buys an exam
									// priced "500", but 499.5 does not.
									new BigerToast(getActivity(), "Dear Esteemed Agent sorry you have not enough balance!\nyour balance is "+amount);
								}
								else
								{
									
									// A change flag of "Yes" shows the two-field dialog leading to
									// ChangeAgentPassword; anything else shows the entry dialog
									// leading to CheckAgentPassword, with forgot and reset links.
									String agentchange=agentpreferences.getString("useragentchangepwdKey", "").toString();
									if(agentchange.equals("Yes"))
									{
										final Dialog dialog = new Dialog(getActivity());
										dialog.setContentView(R.layout.mobile_custom_alert);
										dialog.setTitle("Enter Agent Password");
										LinearLayout passwordlayout = (LinearLayout) dialog.findViewById(R.id.passwordlayout);
										passwordlayout.setVisibility(LinearLayout.GONE);
										final EditText editold = (EditText) dialog
												.findViewById(R.id.editoldpassword);
										final EditText editnew = (EditText) dialog
												.findViewById(R.id.editnewpassword);
										ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
										ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel);
										LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
										btnSubmit.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												isReset = false;
												String oldpassword = editold.getText().toString().trim();
												String newpassword = editnew.getText().toString().trim();
												
												// Agent requests also use the login id from MyPrefs.
												String id = sharedpreferences.getString("idKey", "").toString();
												if(newpassword.length() == 8)
												{
													if(isAlphaNumeric(newpassword))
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
										final Dialog dialog = new Dialog(getActivity());
										dialog.setContentView(R.layout.mobile_custom_alert);
										dialog.setTitle("Enter Agent Password");
										LinearLayout newlayout = (LinearLayout) dialog
												.findViewById(R.id.newlayout);
										newlayout.setVisibility(LinearLayout.GONE);
										TextView txtold = (TextView) dialog.findViewById(R.id.txtoldpassword);
										txtold.setText("Enter Password:");
										final EditText editold = (EditText) dialog
												.findViewById(R.id.editoldpassword);
										
										
										ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
										ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel);
										LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
										TextView txtForgot = (TextView) dialog.findViewById(R.id.txtforgot);
										TextView txtReset = (TextView) dialog.findViewById(R.id.txtreset);
										
										
										String mystring = new String("Reset Password");
						        		SpannableString content = new SpannableString(mystring);
						        		content.setSpan(new UnderlineSpan(), 0, mystring.length(), 0);
						        		txtReset.setText(content);
						        		
						        		String forgotstring = new String("Forgot Password");
						        		SpannableString forgotcontent = new SpannableString(forgotstring);
						        		forgotcontent.setSpan(new UnderlineSpan(), 0, forgotstring.length(), 0);
						        		txtForgot.setText(forgotcontent);
										
										btnSubmit.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												String value = editold.getText().toString().trim();
												
												String id = sharedpreferences.getString("idKey", "").toString();
												
												// Starts the agent check with the trimmed entry; on
												// a match, the task opens the confirmation page with
												// purchase type "agent".
												new CheckAgentPassword().execute(id,value);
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
												// Starts FgtAgentPassword, which posts the stored
												// email to the agent forgot-password endpoint.
												new FgtAgentPassword().execute();
												
											}
										});
										
										txtReset.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												final Dialog resetdialog = new Dialog(getActivity());
												resetdialog.setContentView(R.layout.mobile_custom_alert);
												resetdialog.setTitle("Reset Agent Password");
												LinearLayout passwordlayout = (LinearLayout) resetdialog.findViewById(R.id.passwordlayout);
												passwordlayout.setVisibility(LinearLayout.GONE);
												final EditText editold = (EditText) resetdialog
														.findViewById(R.id.editoldpassword);
												final EditText editnew = (EditText) resetdialog
														.findViewById(R.id.editnewpassword);
												ImageView btnRSubmit = (ImageView) resetdialog.findViewById(R.id.btnsubmit);
												ImageView btnRCancel = (ImageView) resetdialog.findViewById(R.id.btncancel);
												LinearLayout btnRClose = (LinearLayout) resetdialog.findViewById(R.id.btnclose);
												btnRSubmit.setOnClickListener(new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														// Marks this as a reset so that a successful
														// ChangeAgentPassword shows only a toast.
														isReset = true;
														resetdialog.dismiss();
														String oldpassword = editold.getText().toString().trim();
														String newpassword = editnew.getText().toString().trim();
														
														String id = sharedpreferences.getString("idKey", "").toString();
														if(newpassword.length() == 8)
														{
															if(isAlphaNumeric(newpassword))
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
							new BigerToast(getActivity(), "Sorry the service is not available for you but can request this service by"
									+ " sending an email to customarecare@shop.example or admin@shop.example or call " +
									"+200000000003");
						}
					}
				
				}
			}
			}
		});
		
		
		
		// The listeners capture event_view and the form fields, so they keep working only for this
		// inflated view.
		return  event_view;
	}
	/**
	 * Returns true when every character is an ASCII letter or digit, so "é" or "_" fail. The *
	 * quantifier would also accept "", but every caller in this class tests for length 8 first.
	 */
	public boolean isAlphaNumeric(String s) {
	    String pattern= "^[a-zA-Z0-9]*$";
	        return s.matches(pattern);
	    }

	/**
	 * Percent-encodes a query value with UTF-8 form encoding, so spaces become "+" and "&" becomes
	 * "%26", and user text cannot split the query. UTF-8 support is required on every Java
	 * platform, so the checked exception is wrapped as unchecked rather than declared.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends the current and new premium password with change=Yes and succeeds when the reply
	 * contains "Password change successfully.". params must hold id, old password and new
	 * password, in that order.
	 */
	private class ChangePrimumPassword extends AsyncTask<String, Void, Void>
	{
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs on the
		 * UI thread after doInBackground completes. It stays false on any exception, so network or
		 * JSON failures end in "Authentication Failed.".
		 */
		private boolean isSuccessfull = false;
		private String result;
		private ProgressDialog dialog;
		@Override
		protected Void doInBackground(String... params) {
			// Each value is encoded before it is joined; the parameter names and "change=Yes" are
			// literal.
			String url = getString(R.string.BASE_URL)+"primium_pass_change.php?id="+encodeParam(params[0])
					+"&oldpassword="+encodeParam(params[1])+"&password="+encodeParam(params[2])+"&change=Yes";
			
			// URLEncoder output contains no spaces, so this replacement only affects spaces
			// already present in the BASE_URL resource string.
			url = url.replace(" ", "%20");
			
			try {
				JSONObject object = null;
				JSONParser parser = new JSONParser();
				// The reply must be an object with a "results" array whose first element has a
				// "result" string. Any missing piece throws inside the try and leaves
				// isSuccessfull false.
				object = parser.getJSONFromUrl(url);
				
				JSONArray array = object.getJSONArray("results");
				JSONObject jsonobject = array.getJSONObject(0);
				
				 result = jsonobject.getString("result");
				// Substring match, so extra text around the message still counts as success.
				if(result.contains("Password change successfully."))
				{
					isSuccessfull = true;
				}
				else
				{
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
			// When the fragment is no longer attached, getActivity() returns null, so the method
			// stops before touching the dialog or starting a transaction.
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull)
			{
				// isReset true means the request came from a reset dialog: show a toast, clear the
				// flag and stay on the form.
				if(isReset)
				{
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
             	} 
            		else
            		{
            			// Otherwise the change came from the two-field dialog shown during a
            			// purchase, so it continues to the confirmation page with purchase type
            			// "Premium".
            			Fragment fragment = new EventConfirmPage();
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

								Bundle bundle = new Bundle();
					
								bundle.putString("cat", "Examination");
								bundle.putString("Examid", examid);
								bundle.putString("Emailid", student_email.getText().toString());
								bundle.putString("Phone Number", student_number.getText().toString());
								bundle.putString("Name", student_name.getText().toString());
								bundle.putString("Price", examprice);
					            bundle.putString("Convenience", convenince);
					            bundle.putString("Purchase type",  "Premium");
					
								fragment.setArguments(bundle);
								ft.replace(R.id.home_container, fragment);
								ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
								ft.addToBackStack(null);
								ft.commit();
            			}
            	
			}
			else
			{
				new BigerToast(getActivity(), "Authentication Failed.");
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created on the UI thread before the request starts. It is cancelable, but cancelling
			// it only hides it and does not stop the task.
			this.dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	/**
	 * Checks the premium password alone. It uses the same endpoint as ChangePrimumPassword but
	 * sends only id and oldpassword, and succeeds when the reply contains "Password matched
	 * successfully.". On success it opens the confirmation page directly; isReset is not
	 * consulted.
	 */
	private class CheckPrimumPassword extends AsyncTask<String, Void, Void>
	{
		private boolean isSuccessfull = false;
		private String result;
		private ProgressDialog dialog;
		@Override
		protected Void doInBackground(String... params) {
			String url = getString(R.string.BASE_URL)+"primium_pass_change.php?id="+encodeParam(params[0])
					+"&oldpassword="+encodeParam(params[1]);
			
			url = url.replace(" ", "%20");
			
			try {
				JSONObject object = null;
				JSONParser parser = new JSONParser();
				object = parser.getJSONFromUrl(url);
				
				JSONArray array = object.getJSONArray("results");
				JSONObject jsonobject = array.getJSONObject(0);
				
				 result = jsonobject.getString("result");
				if(result.contains("Password matched successfully."))
				{
					isSuccessfull = true;
				}
				else
				{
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
			// Skips all UI work when the fragment has left its activity, because the navigation
			// below needs getActivity().
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull)
			{
				// The bundle is built from the form fields as they are now, so edits made while
				// the check ran are what reach the confirmation page.
				Fragment fragment = new EventConfirmPage();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

						Bundle bundle = new Bundle();
			
						bundle.putString("cat", "Examination");
						bundle.putString("Examid", examid);
						bundle.putString("Emailid", student_email.getText().toString());
						bundle.putString("Phone Number", student_number.getText().toString());
						bundle.putString("Name", student_name.getText().toString());
						bundle.putString("Price", examprice);
			            bundle.putString("Convenience", convenince);
			            bundle.putString("Purchase type",  "Premium");
			
						fragment.setArguments(bundle);
						ft.replace(R.id.home_container, fragment);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
						ft.addToBackStack(null);
						ft.commit();
             	} 
             	else
             	{
    				new BigerToast(getActivity(), "Authentication Failed.");
    			}
			
		
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	/**
	 * Credit version of CheckPrimumPassword, against credit_pass_change.php. Its match text has no
	 * trailing period, so a reply with or without the final period counts. On success the purchase
	 * type sent is "credit".
	 */
	private class CheckCreditPassword extends AsyncTask<String, Void, Void>
	{
		private boolean isSuccessfull = false;
		private String result;
		private ProgressDialog dialog;
		@Override
		protected Void doInBackground(String... params) {
			String url = getString(R.string.BASE_URL)+"credit_pass_change.php?id="+encodeParam(params[0])
					+"&oldpassword="+encodeParam(params[1]);
			
			url = url.replace(" ", "%20");
			
			try {
				JSONObject object = null;
				JSONParser parser = new JSONParser();
				object = parser.getJSONFromUrl(url);
				
				JSONArray array = object.getJSONArray("results");
				JSONObject jsonobject = array.getJSONObject(0);
				
				 result = jsonobject.getString("result");
				if(result.contains("Password matched successfully"))
				{
					isSuccessfull = true;
				}
				else
				{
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
			// Same attachment guard as the other tasks; the transaction below would need a live
			// activity.
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull)
			{
				Fragment fragment = new EventConfirmPage();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

						Bundle bundle = new Bundle();
			
						bundle.putString("cat", "Examination");
						bundle.putString("Examid", examid);
						bundle.putString("Emailid", student_email.getText().toString());
						bundle.putString("Phone Number", student_number.getText().toString());
						bundle.putString("Name", student_name.getText().toString());
						bundle.putString("Price", examprice);
			            bundle.putString("Convenience", convenince);
			            bundle.putString("Purchase type",  "credit");
			
						fragment.setArguments(bundle);
						ft.replace(R.id.home_container, fragment);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
						ft.addToBackStack(null);
						ft.commit();
             	} 
             	else
             	{
    				new BigerToast(getActivity(), "Authentication Failed.");
    			}
			
	
	}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
}

	/**
	 * Changes the credit password with change=No and succeeds when the reply contains "Password
	 * change successfully", with no trailing period. Like the other change tasks, it uses isReset
	 * to choose between a toast and the confirmation page.
	 */
	private class ChangeCreditPassword extends AsyncTask<String, Void, Void>
	{
		private boolean isSuccessfull = false;
		private String result;
		private ProgressDialog dialog;
		@Override
		protected Void doInBackground(String... params) {
			String url = getString(R.string.BASE_URL)+"credit_pass_change.php?id="+encodeParam(params[0])
					+"&oldpassword="+encodeParam(params[1])+"&password="+encodeParam(params[2])+"&change=No";
			
			url = url.replace(" ", "%20");
			
			try {
				JSONObject object = null;
				JSONParser parser = new JSONParser();
				object = parser.getJSONFromUrl(url);
				
				JSONArray array = object.getJSONArray("results");
				JSONObject jsonobject = array.getJSONObject(0);
				
				 result = jsonobject.getString("result");
				if(result.contains("Password change successfully"))
				{
					isSuccessfull = true;
				}
				else
				{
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
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull)
			{
				// After a reset only a toast appears; after the two-field dialog shown during a
				// purchase, the flow moves on to confirmation with purchase type "credit".
				if(isReset)
				{
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
             	} 
            		else
            		{
            			Fragment fragment = new EventConfirmPage();
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

								Bundle bundle = new Bundle();
					
								bundle.putString("cat", "Examination");
								bundle.putString("Examid", examid);
								bundle.putString("Emailid", student_email.getText().toString());
								bundle.putString("Phone Number", student_number.getText().toString());
								bundle.putString("Name", student_name.getText().toString());
								bundle.putString("Price", examprice);
					            bundle.putString("Convenience", convenince);
					            bundle.putString("Purchase type",  "credit");
					
								fragment.setArguments(bundle);
								ft.replace(R.id.home_container, fragment);
								ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
								ft.addToBackStack(null);
								ft.commit();
            			}
            	
			}
			else
			{
				new BigerToast(getActivity(), "Authentication Failed.");
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
}
	
	/**
	 * Asks credit_forgot_password.php to email the credit password, using the email stored in
	 * MyPrefs. Only success is reported; a reply without the expected text, or an exception, just
	 * closes the progress dialog.
	 */
	private class CreditFgtPassword extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog dialog;
		private String emailId, id, profileName;
		private boolean isSuccessfull = false;
		private String result;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		
		@Override
		protected Void doInBackground(String... params) {
			// A missing "emailKey" becomes an empty email parameter.
			String url = getString(R.string.BASE_URL)+"credit_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "").toString());
			
			url = url.replace(" ", "%20");
			try {
					JSONObject object = null;
					JSONParser parser = new JSONParser();
					
					object = parser.getJSONFromUrl(url);
				
					JSONArray array = object.getJSONArray("results");
					JSONObject jsonobject = array.getJSONObject(0);
					
					 result = jsonobject.getString("result");
					if(result.contains("Your password successfully send to your email"))
					{
						isSuccessfull = true;
					}
					else
					{
						isSuccessfull = false;
					}
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
				
		@Override
		protected void onPostExecute(Void result) {
			// No toast appears on failure, so the user sees only the progress dialog close.
			if(!isAdded()) return;
			dialog.dismiss();	
			if(isSuccessfull)
			{
				new BigerToast(getActivity(), "Link has been sent to your email id!");
			}
		}
	}
	/**
	 * Premium forgot-password request. It matches a different success text from the credit version
	 * but shows the same toast.
	 */
	private class FgtPassword extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog dialog;
		private String emailId, id, profileName;
		private boolean isSuccessfull = false;
		private String result;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		
		@Override
		protected Void doInBackground(String... params) {
			String url = getString(R.string.BASE_URL)+"premium_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "").toString());
			
			url = url.replace(" ", "%20");
			try {
					JSONObject object = null;
					JSONParser parser = new JSONParser();
					
					object = parser.getJSONFromUrl(url);
				
					JSONArray array = object.getJSONArray("results");
					JSONObject jsonobject = array.getJSONObject(0);
					
					 result = jsonobject.getString("result");
					if(result.contains("Link has been sent to your email o reset password."))
					{
						isSuccessfull = true;
					}
					else
					{
						isSuccessfull = false;
					}
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
				
		@Override
		protected void onPostExecute(Void result) {
			if(!isAdded()) return;
			dialog.dismiss();	
			if(isSuccessfull)
			{
				new BigerToast(getActivity(), "Link has been sent to your email id!");
			}
		}
	}
	/**
	 * Agent forgot-password request against agent_forgot_password.php. It follows the same steps
	 * as FgtPassword, with the agent endpoint.
	 */
	private class FgtAgentPassword extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog dialog;
		private String emailId, id, profileName;
		private boolean isSuccessfull = false;
		private String result;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
		
		
		@Override
		protected Void doInBackground(String... params) {
			String url = getString(R.string.BASE_URL)+"agent_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "").toString());
			
			url = url.replace(" ", "%20");
			try {
					JSONObject object = null;
					JSONParser parser = new JSONParser();
					
					object = parser.getJSONFromUrl(url);
				
					JSONArray array = object.getJSONArray("results");
					JSONObject jsonobject = array.getJSONObject(0);
					
					 result = jsonobject.getString("result");
					if(result.contains("Link has been sent to your email o reset password."))
					{
						isSuccessfull = true;
					}
					else
					{
						isSuccessfull = false;
					}
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
				
		@Override
		protected void onPostExecute(Void result) {
			if(!isAdded()) return;
			dialog.dismiss();	
			if(isSuccessfull)
			{
				new BigerToast(getActivity(), "Link has been sent to your email id!");
			}
		}
	}
	/**
	 * Agent change task. It uses the same request shape and reply test as ChangePrimumPassword, on
	 * agent_pass_change.php, and sends purchase type "agent" on success.
	 */
	private class ChangeAgentPassword extends AsyncTask<String, Void, Void>
	{
		private boolean isSuccessfull = false;
		private String result;
		private ProgressDialog dialog;
		@Override
		protected Void doInBackground(String... params) {
			String url = getString(R.string.BASE_URL)+"agent_pass_change.php?id="+encodeParam(params[0])
					+"&oldpassword="+encodeParam(params[1])+"&password="+encodeParam(params[2])+"&change=Yes";
			
			url = url.replace(" ", "%20");
			
			try {
				JSONObject object = null;
				JSONParser parser = new JSONParser();
				object = parser.getJSONFromUrl(url);
				
				JSONArray array = object.getJSONArray("results");
				JSONObject jsonobject = array.getJSONObject(0);
				
				 result = jsonobject.getString("result");
				if(result.contains("Password change successfully."))
				{
					isSuccessfull = true;
				}
				else
				{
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
			if(!isAdded()) return;
			dialog.dismiss();
			if(isSuccessfull)
			{
				// The reset path clears isReset here, so a later purchase through the two-field
				// dialog is not mistaken for a reset.
				if(isReset)
				{
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
             	} 
            		else
            		{
            			Fragment fragment = new EventConfirmPage();
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

								Bundle bundle = new Bundle();
					
								bundle.putString("cat", "Examination");
								bundle.putString("Examid", examid);
								bundle.putString("Emailid", student_email.getText().toString());
								bundle.putString("Phone Number", student_number.getText().toString());
								bundle.putString("Name", student_name.getText().toString());
								bundle.putString("Price", examprice);
								bundle.putString("Convenience", convenince);
					            bundle.putString("Purchase type",  "agent");
					
								fragment.setArguments(bundle);
								ft.replace(R.id.home_container, fragment);
								ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
								ft.addToBackStack(null);
								ft.commit();
            			}
            	
			}
			else
			{
				new BigerToast(getActivity(), "Authentication Failed.");
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	/**
	 * Agent check task: sends id and oldpassword to agent_pass_change.php and opens the
	 * confirmation page with purchase type "agent" when the reply contains "Password matched
	 * successfully.".
	 */
	private class CheckAgentPassword extends AsyncTask<String, Void, Void>
	{
		private boolean isSuccessfull = false;
		private String result;
		private ProgressDialog dialog;
		@Override
		protected Void doInBackground(String... params) {
			String url = getString(R.string.BASE_URL)+"agent_pass_change.php?id="+encodeParam(params[0])
					+"&oldpassword="+encodeParam(params[1]);
			
			url = url.replace(" ", "%20");
			
			try {
				JSONObject object = null;
				JSONParser parser = new JSONParser();
				object = parser.getJSONFromUrl(url);
				
				JSONArray array = object.getJSONArray("results");
				JSONObject jsonobject = array.getJSONObject(0);
				
				 result = jsonobject.getString("result");
				if(result.contains("Password matched successfully."))
				{
					isSuccessfull = true;
				}
				else
				{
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
			if(!isAdded()) return;
			// The progress dialog is dismissed before either outcome is shown, so the toast or the
			// new fragment is not covered by it.
			dialog.dismiss();
			if(isSuccessfull)
			{
				Fragment fragment = new EventConfirmPage();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

						Bundle bundle = new Bundle();
			
						bundle.putString("cat", "Examination");
						bundle.putString("Examid", examid);
						bundle.putString("Emailid", student_email.getText().toString());
						bundle.putString("Phone Number", student_number.getText().toString());
						bundle.putString("Name", student_name.getText().toString());
						bundle.putString("Price", examprice);
			            bundle.putString("Convenience", convenince);
			            bundle.putString("Purchase type",  "agent");
			
						fragment.setArguments(bundle);
						ft.replace(R.id.home_container, fragment);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
						ft.addToBackStack(null);
						ft.commit();
             	} 
             	else
             	{
    				new BigerToast(getActivity(), "Authentication Failed.");
    			}
			
	
	}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait...");
			dialog.setCancelable(true);
			dialog.show();
		}
}


	
}
