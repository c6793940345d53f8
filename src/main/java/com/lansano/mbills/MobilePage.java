/*
 * Lets a signed-in user buy mobile airtime. It loads the operator list into a sliding ListView and
 * checks amount, number and operator. A Classic order then goes to a Payment_Webview fragment;
 * Premium, Credit and agent orders run a chain of AsyncTasks: password check or change, then
 * TopUpRechargeTask's checksummed SOAP recharge, then ProceedCreditTopUp recording the purchase,
 * then GetCredit, GetPrimum or GetAgent rewriting the cached balance. The tasks hand state to each
 * other through fragment fields (batchid, purchasetype, store_txnref, isReset, topupDialog), so
 * each field must be set before the next task reads it. Four SharedPreferences files hold login
 * data, balances and flags.
 */
package com.lansano.mbills;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
 * Views are looked up once in onCreateView and kept in fields, which every listener and AsyncTask
 * then uses. Tasks touch these views from onPostExecute, which runs on the UI thread.
 */
public class MobilePage extends Fragment{
	
	/**
	 * Progress dialog shared by the recharge chain. TopUpRechargeTask.onPreExecute creates it.
	 * Whichever task ends the chain dismisses it: TopUpRechargeTask on a failed SOAP answer,
	 * ProceedCreditTopUp on a failed record, or GetCredit, GetPrimum or GetAgent after success.
	 */
	public ProgressDialog topupDialog;
	
	/**
	 * select_operator holds the chosen provider name. A row click in ListAdapter fills it, and it
	 * is sent as the provider and company in later requests.
	 */
	EditText mobile_amount,select_operator,mobile_number;
	Button btnProceed;
	/**
	 * Shows the convenience fee of the clicked provider row. Its text is parsed as an integer in
	 * ProceedCreditTopUp, so it must hold a whole number when a non-Classic purchase runs.
	 */
	TextView convenice_amount;
	RadioGroup type;
	RadioButton typeButton;
	/**
	 * The password tasks set purchasetype to "agent", "credit" or "Premium", and
	 * ProceedCreditTopUp uses it to pick the refresh task. batchid stays null until a provider row
	 * is clicked; it then feeds the Classic bundle, the checksum key and the SOAP body.
	 */
	String purchasetype,batchid;
	String provider = "";
	/**
	 * Key in primumpreferences for the premium status that GetPrimum writes from the Isactive
	 * field. The proceed button treats only "1" as enabled.
	 */
	public static final String UserPrimumType = "userprimumtypeKey";
	ArrayList<String> airlinesData=new ArrayList<String>();
	LinearLayout airline_main_layout;
	/**
	 * Static, so it refers to the list view of the most recently created instance of this
	 * fragment. The adapter rows and the slide listeners all reach the list through this field.
	 */
	public static ListView airlines_list;
	JSONArray jArrayBatch = null;
	/**
	 * Discount percentages as strings, copied from the clicked provider row. Of the three, only
	 * primumdicount is read again, by ProceedCreditTopUp.
	 */
	String creditdiscount,primumdicount,agentdiscount;
	/**
	 * Price sent to purchase_top.php: the top-up amount plus the convenience fee, computed in
	 * ProceedCreditTopUp.doInBackground.
	 */
	float premiumamount;
	String emailid;
	/**
	 * Request fields for the SOAP recharge, filled in TopUpRechargeTask.doInBackground. The
	 * Classic branch also writes amount, as the price in hundredths.
	 */
	String loginid,requestId,systemserviceId,number,amount,checksum,txn_refno;
	String batchjson="";
	/**
	 * responseresult holds the ResponseDescription text returned by getSoapResponse, or null.
	 * store_txnref copies txn_refno and is sent as txn_ref when the purchase is recorded.
	 */
	String anfnumber,publickey,responseresult,store_txnref;
	public boolean isChangePwd = false;
	/**
	 * The Reset Password dialogs set this to true and the change-before-paying dialogs set it to
	 * false. The Change*Password tasks read it after a successful change: when true they only
	 * report the change and clear the flag; when false they go on into the recharge.
	 */
	public boolean isReset = false;
	/**
	 * sharedpreferences holds login data (idKey, emailKey, mobileKey). The other three cache
	 * premium, agent and credit status, ids, balances and password-change flags.
	 */
	SharedPreferences sharedpreferences,agentpreferences,primumpreferences,creditpreferences;
	/**
	 * MobileProvider replaces both while parsing. data ends with one map per provider, keyed
	 * Provider, batch_id, the three discount names and Convince Fee, and becomes the adapter's
	 * list.
	 */
	LinkedHashMap<String, String> singleMap = new LinkedHashMap<String, String>();
	ArrayList<LinkedHashMap<String, String>> data = new ArrayList<LinkedHashMap<String, String>>();
	/**
	 * Inflates the layout, looks up the views and preference files, clears the inputs, then
	 * prefills the phone number. It starts MobileProvider to fill the operator list and wires the
	 * list slide animations and the proceed button.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View mobile_view = inflater.inflate(R.layout.mobile_home, null);
		mobile_amount=(EditText)mobile_view.findViewById(R.id.mobile_amount);
		mobile_number=(EditText)mobile_view.findViewById(R.id.select_number);
		convenice_amount=(TextView)mobile_view.findViewById(R.id.convenice_amount);
		type=(RadioGroup)mobile_view.findViewById(R.id.radioGroup1);
		btnProceed=(Button)mobile_view.findViewById(R.id.btnproceed_recharge);
		airlines_list=(ListView)mobile_view.findViewById(R.id.airlines_list);
		sharedpreferences = getActivity().getSharedPreferences ("MyPrefs",Context.MODE_PRIVATE);
		creditpreferences = getActivity().getSharedPreferences ("MyCreditPrefs",Context.MODE_PRIVATE);
		primumpreferences = getActivity().getSharedPreferences ("MyPrimumPrefs",Context.MODE_PRIVATE);
		agentpreferences = getActivity().getSharedPreferences ("MyAgentmPrefs",Context.MODE_PRIVATE);
		select_operator=(EditText)mobile_view.findViewById(R.id.select_operator);
		airline_main_layout=(LinearLayout)mobile_view.findViewById(R.id.airline_main_layout);
		
		// Inputs are cleared on every view creation, so returning from the back stack starts with
		// empty fields. The number is then refilled from mobileKey when that key exists.
		mobile_amount.setText("");
        mobile_number.setText("");
        select_operator.setText("");
		
		if (sharedpreferences.contains("mobileKey")) {
			String mobile = sharedpreferences.getString("mobileKey", "").toString();
			mobile_number.setText(mobile);
		}
		// Runs on each view creation, so the operator list is fetched again, behind a progress
		// dialog, every time the view is rebuilt.
		new MobileProvider().execute();
		
		airline_main_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A tap on the surrounding layout slides a visible list right by its own width (X
				// from 0 to 1.0 of itself) over 500 ms. A hidden list is left alone.
				if (airlines_list.getVisibility() == View.VISIBLE) {
					TranslateAnimation animation = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(500);
					airlines_list.startAnimation(animation);
					animation.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation arg0) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation arg0) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation arg0) {
							// GONE is set only when the slide ends, so the list stays visible
							// while it moves out.
							airlines_list.setVisibility(View.GONE);
						}
					});
				}
			}
		});
		
		// Focus and click both open the list. In touch mode the first tap on an unfocused EditText
		// only gives it focus; later taps on the already focused field arrive as clicks.
		select_operator.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				// arg1 is true when the field gains focus. Losing focus does nothing, so the list
				// stays open until a row or the layout is tapped.
				if (arg1) {
					if (airlines_list.getVisibility() != View.VISIBLE) {
						TranslateAnimation animation = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
						animation.setDuration(500);
						// Made VISIBLE before the animation starts, so the list is drawn while it
						// slides in from one width to the right back to its place.
						airlines_list.setVisibility(View.VISIBLE);
						airlines_list.startAnimation(animation);
					}
				}
			}
		});
		
		select_operator.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (airlines_list.getVisibility() != View.VISIBLE) {
					TranslateAnimation animation = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(500);
					airlines_list.setVisibility(View.VISIBLE);
					airlines_list.startAnimation(animation);
				}
			}
		});
		
		((HomeActivity) getActivity())
				.registerMyOnTouchListener(new HomeActivity.MyOnTouchListener() {

					@Override
					public void onTouch(MotionEvent ev) {

					}
				});
		
		btnProceed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in this order: network, empty fields, login, minimum amount, then
				// purchase type. The first failure reports a message and stops.
				if (isConnectingToInternet()) {
					// All three inputs must be non-empty; for example, an amount with no operator
					// chosen stops here.
					if((mobile_amount.getText().toString().equals("")) || (mobile_number.getText().toString().equals("")) || (select_operator.getText().toString().equals(""))) {
    					new BigerToast(getActivity(), "Please fill all details!");
					} else if(!sharedpreferences.contains("idKey")) {
						new BigerToast(getActivity(), "Please login first!");
						ExaminationFillDataPage.isLogin = true;
						Intent in = new Intent(getActivity(), LogInActivity.class);
						in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(in);
						mobile_amount.setText("");
						mobile_number.setText("");
						select_operator.setText("");
					} else {
						 // The amount is parsed as a whole number; text like "50.5" makes
						 // Integer.parseInt throw NumberFormatException. An amount of 49 is
						 // rejected, and 50 or more goes on.
						 final int topupamount = Integer.parseInt(mobile_amount.getText().toString());
						 if(topupamount < 50) {
							 new BigerToast(getActivity(), "Enter amount more than 50!");
						 } else {
							// The checked button's label chooses the path. Any label other than
							// Classic, Premium or Credit falls to the agent branch at the end.
							int selectedId = type.getCheckedRadioButtonId();
							RadioButton selectedButton = (RadioButton)mobile_view.findViewById(selectedId);
							final String typestring = selectedButton.getText().toString();
							// Classic skips the balance and password checks and passes the order
							// to Payment_Webview in a Bundle. BatchId and Convenience come from
							// the last clicked provider row.
							if(typestring.equals("Classic")) {
								Fragment fragment = new Payment_Webview();
		    					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
								Bundle bundle = new Bundle();
								bundle.putString("cat", "Mobile Topup");
								bundle.putString("LoginId", "YOUR_LOGIN_ID");
								// Request id is the prefix "01" followed by the current epoch
								// milliseconds, the same scheme TopUpRechargeTask uses for
								// requestId.
								bundle.putString("requestid", "01"+System.currentTimeMillis());
								bundle.putString("systemId", "2");
								bundle.putString("Phone Number", mobile_number.getText().toString());
								int amt = Integer.parseInt(mobile_amount.getText().toString());
								// Price is sent in hundredths: an amount of 150 becomes "15000",
								// while AmountPrice keeps "150".
								amount = String.valueOf(amt * 100); 
								bundle.putString("Price",amount);
								bundle.putString("AmountPrice", mobile_amount.getText().toString());
								bundle.putString("ANF NUmber", "YOUR_ANI_NUMBER");
								bundle.putString("BatchId", batchid);
								bundle.putString("Provider", select_operator.getText().toString());
								bundle.putString("public Key", "YOUR_PUBLIC_KEY");
								bundle.putString("Convenience", convenice_amount.getText().toString());
								fragment.setArguments(bundle);
								// replace plus addToBackStack lets Back return to this fragment,
								// which then rebuilds its view through onCreateView.
								ft.replace(R.id.home_container, fragment);
				                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				                ft.addToBackStack(null);
				                ft.commit();
							} else if(typestring.equals("Premium")) {
								// Premium needs status "1", a balance other than the literal "0",
								// and a balance at least the amount. The comparison is float
								// against int: a balance of "120.5" against 150 is refused.
								if(primumpreferences.getString(UserPrimumType, "").toString().equals("1")) {
									if(primumpreferences.getString("userprimumKey", "").toString().equals("0")) {
									    new BigerToast(getActivity(), "you have exhausted your primum,your balance is 0, please contact support@store.example or call 08000000001 or 08000000002");
								    } else {
									   float amount = Float.parseFloat(primumpreferences.getString("userprimumKey", "").toString());
									   if(amount < Integer.parseInt(mobile_amount.getText().toString())) {
										 new BigerToast(getActivity(), "you have not enough credit!\nyour credit is " + amount);
									   } else {
										   // When userprimumchangepwdKey is "Yes", the password
										   // must be changed before paying: this dialog hides
										   // passwordlayout and asks for old and new passwords.
										   // Otherwise the entry-only dialog in the else branch is
										   // shown.
										   if(primumpreferences.getString("userprimumchangepwdKey", "").toString().equals("Yes")) {
											   final Dialog dialog = new Dialog(getActivity());
									            dialog.setContentView(R.layout.mobile_custom_alert);
									            dialog.setTitle("Enter Premium Password");
									            LinearLayout passwordlayout = (LinearLayout) dialog.findViewById(R.id.passwordlayout);
									            passwordlayout.setVisibility(View.GONE);
									            final EditText editold = (EditText) dialog.findViewById(R.id.editoldpassword);
									            final EditText editnew = (EditText) dialog.findViewById(R.id.editnewpassword);
									            ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
									            ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel); 
									            LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
									            btnSubmit.setOnClickListener(new OnClickListener() {
												
												@Override
												public void onClick(View v) {
													// With isReset false, ChangePrimumPassword goes
													// straight into the recharge after a successful
													// change.
													isReset = false;
													String oldpassword = editold.getText().toString().trim();
													String newpassword = editnew.getText().toString().trim();
													String id = sharedpreferences.getString("idKey", "").toString();
													// The new password must be exactly 8 characters,
													// each an ASCII letter or digit. "abc12345" passes,
													// "abc1234" fails the length check, and "abc-1234"
													// fails the pattern. The old password is sent
													// without checks.
													if (newpassword.length() == 8) {
                                                            if(isAlphaNumeric(newpassword)) {
                                                            	new ChangePrimumPassword().execute(id,oldpassword,newpassword);
                                                            } else {
                                                            	new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
                                                            }
									                } else {
									                	new BigerToast(getActivity(), "Please Enetr 8 character for password!");
									                }
													// The dialog closes on every submit, even after a
													// validation message, so the user must press Proceed
													// again to retry.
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
										   } else {
									            // Entry-only dialog: it hides newlayout, relabels
									            // the old-password field and adds underlined Forgot
									            // and Reset links.
									            final Dialog dialog = new Dialog(getActivity());
									            dialog.setContentView(R.layout.mobile_custom_alert);
									            dialog.setTitle("Enter Premium Password");
									            LinearLayout newlayout = (LinearLayout) dialog.findViewById(R.id.newlayout);
									            newlayout.setVisibility(View.GONE);
									            TextView txtold = (TextView) dialog.findViewById(R.id.txtoldpassword);
									            txtold.setText("Enter Password:");
									            final EditText editold = (EditText) dialog.findViewById(R.id.editoldpassword);
									            ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
									            ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel); 
									            LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
									            TextView txtForgot = (TextView) dialog.findViewById(R.id.txtforgot);
									            TextView txtReset = (TextView) dialog.findViewById(R.id.txtreset);
									            
									            // UnderlineSpan covers the whole string, from 0 to
									            // its length, so each link text is fully underlined.
									            String mystring=new String("Reset Password");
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
														// Sends the login idKey and the typed password. The
														// recharge continues only if the server's result
														// text contains the match message.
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
													public void onClick(View arg0) {
														dialog.dismiss();
                                                        // Dismisses first, then asks the premium
                                                        // forgot-password endpoint to mail the login email.
                                                        // No recharge follows.
                                                        new FgtPassword().execute();
													}
												    });
												
												// Opens a second dialog over the entry dialog, which
												// stays open behind it. The reset dialog reuses the
												// same layout with passwordlayout hidden.
												txtReset.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View arg0) {
														final Dialog resetdialog = new Dialog(getActivity());
										                resetdialog.setContentView(R.layout.mobile_custom_alert);
										                resetdialog.setTitle("Reset Premium Password");
										                LinearLayout passwordlayout = (LinearLayout) resetdialog.findViewById(R.id.passwordlayout);
										                passwordlayout.setVisibility(View.GONE);
										                
										                final EditText editold = (EditText) resetdialog.findViewById(R.id.editoldpassword);
										                final EditText editnew = (EditText) resetdialog.findViewById(R.id.editnewpassword);
										                ImageView btnRSubmit = (ImageView) resetdialog.findViewById(R.id.btnsubmit);
										                ImageView btnRCancel = (ImageView) resetdialog.findViewById(R.id.btncancel);
										                LinearLayout btnRClose = (LinearLayout) resetdialog.findViewById(R.id.btnclose);
										                
										                btnRSubmit.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															// isReset is set before the task starts, so
															// ChangePrimumPassword stops after reporting the
															// change instead of recharging.
															isReset = true;
															resetdialog.dismiss();
															String oldpassword = editold.getText().toString().trim();
															String newpassword = editnew.getText().toString().trim();
															String id = sharedpreferences.getString("idKey", "").toString();
															if (newpassword.length() == 8) {
				                                                    if(isAlphaNumeric(newpassword)) {
	                                                                	new ChangePrimumPassword().execute(id,oldpassword,newpassword);
		                                                            } else {
		                                                            	new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
		                                                            }
											                } else {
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
								} else {
									new BigerToast(getActivity(), "Sorry the service is not available for you but can request this service by sending an email to care@store.example or admin@store.example or call +10000000000");
								}
							} else if(typestring.equals("Credit")) {
								// Credit needs customer type "Credit", usercreditblockkey not
								// "Yes", and usercreditKey at least the amount. A shortfall is
								// shown through showAlert, an AlertDialog, rather than BigerToast.
								if(creditpreferences.getString("usercustomertypeKey", "").toString().equals("Credit")) {
									if(creditpreferences.getString("usercreditblockkey", "").toString().equals("Yes")) {
										new BigerToast(getActivity(), "sorry your credit period is over, please contact, admin@store.example or call 08000000001!");
									} else {
										 float amount = Float.parseFloat(creditpreferences.getString("usercreditKey", "").toString());
									        if(amount < Integer.parseInt(mobile_amount.getText().toString())) {
									    	   showAlert("you have not enough credit!\nyour credit is " + amount);
									        } else {
									        	// userchangepwdKey "Yes" forces the
									        	// change-before-paying dialog, as in the premium
									        	// branch.
									        	if(creditpreferences.getString("userchangepwdKey", "").toString().equals("Yes")) {
									        		 final Dialog dialog = new Dialog(getActivity());
											            dialog.setContentView(R.layout.mobile_custom_alert);
											            dialog.setTitle("Enter Credit Password");
											            LinearLayout passwordlayout = (LinearLayout) dialog.findViewById(R.id.passwordlayout);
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
														  dialog.dismiss();
														  String oldpassword = editold.getText().toString().trim();
														  String newpassword = editnew.getText().toString().trim();
														  // Credit tasks send usercreditidKey from
														  // creditpreferences as the id. The premium and agent
														  // tasks send the login idKey instead.
														  String id = creditpreferences.getString("usercreditidKey", "").toString();
														  if (newpassword.length() == 8) {
				                                                 if(isAlphaNumeric(newpassword)) {
                                                                    	new ChangeCreditPassword().execute(id,oldpassword,newpassword);
                                                                } else {
                                                                	new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
                                                                }
											                } else {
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
									        	} else {
									        		final Dialog dialog = new Dialog(getActivity());
											            dialog.setContentView(R.layout.mobile_custom_alert);
											            dialog.setTitle("Enter Credit Password");
											            LinearLayout newlayout = (LinearLayout) dialog.findViewById(R.id.newlayout);
											            newlayout.setVisibility(View.GONE);
											            TextView txtold = (TextView) dialog.findViewById(R.id.txtoldpassword);
											            txtold.setText("Enter Password:");
											            final EditText editold = (EditText) dialog.findViewById(R.id.editoldpassword);
											            ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
											            ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel); 
											            LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
											            TextView txtForgot = (TextView) dialog.findViewById(R.id.txtforgot);
											            TextView txtReset = (TextView) dialog.findViewById(R.id.txtreset);
											            
											            String mystring=new String("Reset Password");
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
																// Same id source as the credit change dialog: the
																// cached credit id, not the login id.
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
															public void onClick(View arg0) {
																dialog.dismiss();
		                                                        // Asks the credit forgot-password endpoint to mail
		                                                        // the login email. No recharge follows.
		                                                        new CreditFgtPassword().execute();
															}
														    });
														
														txtReset.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(View arg0) {
																final Dialog resetdialog = new Dialog(getActivity());
												                resetdialog.setContentView(R.layout.mobile_custom_alert);
												                resetdialog.setTitle("Reset Credit Password");
												                LinearLayout passwordlayout = (LinearLayout) resetdialog.findViewById(R.id.passwordlayout);
												                passwordlayout.setVisibility(View.GONE);
												                
												                final EditText editold = (EditText) resetdialog.findViewById(R.id.editoldpassword);
												                final EditText editnew = (EditText) resetdialog.findViewById(R.id.editnewpassword);
												                ImageView btnRSubmit = (ImageView) resetdialog.findViewById(R.id.btnsubmit);
												                ImageView btnRCancel = (ImageView) resetdialog.findViewById(R.id.btncancel);
												                LinearLayout btnRClose = (LinearLayout) resetdialog.findViewById(R.id.btnclose);
												                
												                btnRSubmit.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(View v) {
																	// Marks this change as a reset, so
																	// ChangeCreditPassword only reports success and does
																	// not recharge.
																	isReset = true;
																	resetdialog.dismiss();
																	String oldpassword = editold.getText().toString().trim();
																	String newpassword = editnew.getText().toString().trim();
																	String id = creditpreferences.getString("usercreditidKey", "").toString();
																	if (newpassword.length() == 8) {
						                                                 if(isAlphaNumeric(newpassword)) {
		                                                                   	new ChangeCreditPassword().execute(id,oldpassword,newpassword);
			                                                            } else {
			                                                            	new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
			                                                            }
													                } else {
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
								} else {
									new BigerToast(getActivity(), "Sorry the service is not available for you but can request this service by sending an email to care@store.example or admin@store.example or call +10000000000");
								}
							} else {
								 // Agent purchases need useragenttypeKey "unblock" and a
								 // useragentKey balance other than the literal "0". A balance of
								 // "0.00" passes that test and is then refused by the amount
								 // comparison.
								 if(agentpreferences.getString("useragenttypeKey", "").toString().equals("unblock")) {
									 if(agentpreferences.getString("useragentKey", "").toString().equals("0")) {
									    	new BigerToast(getActivity(), "Dear Esteemed Agent sorry you have N0 balance. Please fund account to continue using our services, please contact support@store.example or call 08000000001 or 08000000002");
									    } else {
									        float amount = Float.parseFloat(agentpreferences.getString("useragentKey", "").toString());
									        if(amount < Integer.parseInt(mobile_amount.getText().toString())) {
									    	   new BigerToast(getActivity(), "Dear Esteemed Agent sorry you have not enough balance!\nyour balance is " + amount);
									        } else {
									        	 // useragentchangepwdKey "Yes" forces the
									        	 // change-before-paying dialog for agents.
									        	 if(agentpreferences.getString("useragentchangepwdKey", "").toString().equals("Yes")) {
									        		 final Dialog dialog = new Dialog(getActivity());
											            dialog.setContentView(R.layout.mobile_custom_alert);
											            dialog.setTitle("Enter Agent Password");
											            LinearLayout passwordlayout = (LinearLayout) dialog.findViewById(R.id.passwordlayout);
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
														   // Agent password tasks send the login idKey, while
														   // GetAgent caches a separate useragentidKey.
														   String id = sharedpreferences.getString("idKey", "").toString();
														   
														   if (newpassword.length() == 8) {
				                                                   if(isAlphaNumeric(newpassword)) {
                                                                	   new ChangeAgentPassword().execute(id,oldpassword,newpassword);
                                                                   } else {
                                                                   	new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
                                                                   }
												                } else {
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
									        	 } else {
									        		 final Dialog dialog = new Dialog(getActivity());
											            dialog.setContentView(R.layout.mobile_custom_alert);
											            dialog.setTitle("Enter Agent Password");
											            LinearLayout newlayout = (LinearLayout) dialog.findViewById(R.id.newlayout);
											            newlayout.setVisibility(View.GONE);
											            TextView txtold = (TextView) dialog.findViewById(R.id.txtoldpassword);
											            txtold.setText("Enter Password:");
											            final EditText editold = (EditText) dialog.findViewById(R.id.editoldpassword);
											            ImageView btnSubmit = (ImageView) dialog.findViewById(R.id.btnsubmit);
											            ImageView btnCancel = (ImageView) dialog.findViewById(R.id.btncancel); 
											            LinearLayout btnClose = (LinearLayout) dialog.findViewById(R.id.btnclose);
											            TextView txtForgot = (TextView) dialog.findViewById(R.id.txtforgot);
											            TextView txtReset = (TextView) dialog.findViewById(R.id.txtreset);
											            
											            String mystring=new String("Reset Password");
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
																// On a match, CheckAgentPassword sets purchasetype
																// "agent" and starts the recharge.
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
															public void onClick(View arg0) {
																dialog.dismiss();
		                                                        // Asks the agent forgot-password endpoint to mail
		                                                        // the login email. No recharge follows.
		                                                        new FgtAgentPassword().execute();
															}
														    });
														
														txtReset.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(View arg0) {
																final Dialog resetdialog = new Dialog(getActivity());
												                resetdialog.setContentView(R.layout.mobile_custom_alert);
												                resetdialog.setTitle("Reset Agent Password");
												                LinearLayout passwordlayout = (LinearLayout) resetdialog.findViewById(R.id.passwordlayout);
												                passwordlayout.setVisibility(View.GONE);
												                
												                final EditText editold = (EditText) resetdialog.findViewById(R.id.editoldpassword);
												                final EditText editnew = (EditText) resetdialog.findViewById(R.id.editnewpassword);
												                ImageView btnRSubmit = (ImageView) resetdialog.findViewById(R.id.btnsubmit);
												                ImageView btnRCancel = (ImageView) resetdialog.findViewById(R.id.btncancel);
												                LinearLayout btnRClose = (LinearLayout) resetdialog.findViewById(R.id.btnclose);
												                
												                btnRSubmit.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(View v) {
																	// Reset path for agents: ChangeAgentPassword reports
																	// the change and clears isReset instead of
																	// recharging.
																	isReset = true;
																	resetdialog.dismiss();
																	String oldpassword = editold.getText().toString().trim();
																	String newpassword = editnew.getText().toString().trim();
																	String id = sharedpreferences.getString("idKey", "").toString();
																	if (newpassword.length() == 8) {
						                                                 if (isAlphaNumeric(newpassword)) {
		                                                                    	new ChangeAgentPassword().execute(id,oldpassword,newpassword);
			                                                            } else {
			                                                            	new BigerToast(getActivity(), "Please Enter alphanumeric charcter");
			                                                            }
													                } else {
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
									 } else {
										new BigerToast(getActivity(), "Sorry the service is not available for you but can request this service by sending an email to care@store.example or admin@store.example or call +10000000000");
									}
							}
						}
					}
				} else {
					new BigerToast(getActivity(), "Internet connection not available!");
				}
			}
		});
		return mobile_view;
	}
	
	
	/**
	 * True when every character is an ASCII letter or digit. The * quantifier lets the empty
	 * string match, so callers check the length of 8 first.
	 */
	public boolean isAlphaNumeric(String s){
	    String pattern= "^[a-zA-Z0-9]*$";
	       return s.matches(pattern);
	}

	// Encodes a value for use as a URL query parameter.
	static String encodeParam(String value) {
		// null becomes the literal text "null", the same text string concatenation would give.
		if (value == null) {
			return "null";
		}
		try {
			// Form encoding turns spaces into "+" and reserved characters into %XX: "a b&c"
			// becomes "a+b%26c". The callers' later replace(" ", "%20") therefore only changes
			// parts that were not passed through here.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this fallback to the raw value
			// is reached only if the charset lookup fails.
			return value;
		}
	}

	// Escapes a value for use as XML element text.
	static String escapeXml(String value) {
		// null becomes the literal text "null" inside the XML element, matching encodeParam.
		if (value == null) {
			return "null";
		}
		// & is replaced first so the ampersands of the later entities are not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Changes the agent password with change=Yes and, unless isReset is set, starts the agent
	 * recharge. The request runs in doInBackground; the dialog and the follow-up run in
	 * onPreExecute and onPostExecute on the UI thread.
	 */
	private class ChangeAgentPassword extends AsyncTask<String, Void, Void> {
		
		private String result;

		private boolean isSuccessfull = false;
		private ProgressDialog dialog;
		
		@Override
		protected Void doInBackground(String... params) {
			// Parameters are id, old password and new password, in that order, as the dialogs pass
			// them to execute.
			String url = (getString(R.string.BASE_URL) + "agent_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword=" + encodeParam(params[1]) + "&password="
					+ encodeParam(params[2]) + "&change=Yes").replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jsonArray = jObj.getJSONArray("results");
				// Success means the first entry of the results array has a result text containing
				// the success message. Any exception, including a missing key or an empty array,
				// leaves isSuccessfull false.
				result = jsonArray.getJSONObject(0).getString("result");
				if (result.contains("Password change successfully.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// dialog was created in onPreExecute, which always runs before this method, so it is
			// set here.
			dialog.dismiss();
			if (isSuccessfull) {
				if(isReset) {
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
				} else {
					// The transaction reference is "01" plus epoch milliseconds. It is copied into
					// store_txnref, which ProceedCreditTopUp sends as txn_ref after the SOAP step.
					txn_refno = "01"+System.currentTimeMillis();
					store_txnref = txn_refno;
					purchasetype = "agent";
                    // Starts the recharge chain, which reads purchasetype only after the SOAP call
                    // succeeds.
                    new TopUpRechargeTask().execute();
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
	 * Credit version of the change task. It sends change=No, and its success test has no trailing
	 * period ("Password change successfully").
	 */
	private class ChangeCreditPassword extends AsyncTask<String, Void, Void> {
		
		private String result;

		private boolean isSuccessfull = false;
		private ProgressDialog dialog;
		
		@Override
		protected Void doInBackground(String... params) {
			String url = (getString(R.string.BASE_URL) + "credit_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword=" + encodeParam(params[1]) + "&password="
					+ encodeParam(params[2]) + "&change=No").replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jsonArray = jObj.getJSONArray("results");
				result = jsonArray.getJSONObject(0).getString("result");
				if (result.contains("Password change successfully")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) {
				if(isReset) {
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
				} else {
					txn_refno = "01"+System.currentTimeMillis();
					store_txnref = txn_refno;
					// purchasetype "credit" later makes ProceedCreditTopUp refresh through
					// GetCredit.
					purchasetype = "credit";
                    new TopUpRechargeTask().execute();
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
	 * Premium version of the change task. It uses the same pattern with change=Yes, and on success
	 * without isReset it sets purchasetype "Premium".
	 */
	private class ChangePrimumPassword extends AsyncTask<String, Void, Void> {
		
		private String result;

		private boolean isSuccessfull = false;
		private ProgressDialog dialog;
		
		@Override
		protected Void doInBackground(String... params) {
			String url = (getString(R.string.BASE_URL) + "primium_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword=" + encodeParam(params[1]) + "&password="
					+ encodeParam(params[2]) + "&change=Yes").replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jsonArray = jObj.getJSONArray("results");
				result = jsonArray.getJSONObject(0).getString("result");
				if (result.contains("Password change successfully.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) {
				if(isReset) {
					isReset = false;
					new BigerToast(getActivity(), "Password change successfully!");
				} else {
					txn_refno = "01"+System.currentTimeMillis();
					store_txnref = txn_refno;
					// "Premium" is capitalised, unlike "agent" and "credit"; ProceedCreditTopUp
					// compares it with equals, so the case matters.
					purchasetype = "Premium";
                    new TopUpRechargeTask().execute();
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
	 * Checks the agent password without changing it, by calling agent_pass_change.php with only id
	 * and oldpassword. A result containing "Password matched successfully." starts the agent
	 * recharge.
	 */
	private class CheckAgentPassword extends AsyncTask<String, Void, Void> {
		
		private String result;

		private boolean isSuccessfull = false;
		private ProgressDialog dialog;
		
		@Override
		protected Void doInBackground(String... params) {
			String url = (getString(R.string.BASE_URL) + "agent_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword=" + encodeParam(params[1])).replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jsonArray = jObj.getJSONArray("results");
				result = jsonArray.getJSONObject(0).getString("result");
				// The test is a substring match, so any longer server text that contains this
				// message also counts as a match.
				if (result.contains("Password matched successfully.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) {
				txn_refno = "01"+System.currentTimeMillis();
				store_txnref = txn_refno;
				purchasetype = "agent";
                new TopUpRechargeTask().execute();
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
	 * Credit password check: same pattern against credit_pass_change.php, then a recharge with
	 * purchasetype "credit".
	 */
	private class CheckCreditPassword extends AsyncTask<String, Void, Void> {
		
		private String result;

		private boolean isSuccessfull = false;
		private ProgressDialog dialog;
		
		@Override
		protected Void doInBackground(String... params) {
			String url = (getString(R.string.BASE_URL) + "credit_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword=" + encodeParam(params[1])).replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jsonArray = jObj.getJSONArray("results");
				result = jsonArray.getJSONObject(0).getString("result");
				if (result.contains("Password matched successfully.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) {
				txn_refno = "01"+System.currentTimeMillis();
				store_txnref = txn_refno;
				purchasetype = "credit";
                new TopUpRechargeTask().execute();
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
	 * Premium password check: same pattern against primium_pass_change.php, then a recharge with
	 * purchasetype "Premium".
	 */
	private class CheckPrimumPassword extends AsyncTask<String, Void, Void> {
		
		private String result;

		private boolean isSuccessfull = false;
		private ProgressDialog dialog;
		
		@Override
		protected Void doInBackground(String... params) {
			String url = (getString(R.string.BASE_URL) + "primium_pass_change.php?id="
					+ encodeParam(params[0]) + "&oldpassword=" + encodeParam(params[1])).replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jsonArray = jObj.getJSONArray("results");
				result = jsonArray.getJSONObject(0).getString("result");
				if (result.contains("Password matched successfully.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (isSuccessfull) {
				txn_refno = "01"+System.currentTimeMillis();
				store_txnref = txn_refno;
				purchasetype = "Premium";
                new TopUpRechargeTask().execute();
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
	 * Asks agent_forgot_password.php to mail a reset link to the login emailKey. A result without
	 * the expected text, or an exception, closes the progress dialog with no message.
	 */
	private class FgtAgentPassword extends AsyncTask<String, Void, Void> {

		private boolean isSuccessfull = false;
		private ProgressDialog dialog;

		private String profileName, emailId, result, id;
		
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
			// Takes no execute parameters; the email is read from sharedpreferences at run time.
			String url = (getString(R.string.BASE_URL) + "agent_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "") .toString()))
					.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jsonArray = jObj.getJSONArray("results");
				result = jsonArray.getJSONObject(0).getString("result");
				if (result.contains("Link has been sent to your email o reset password.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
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
	 * Credit forgot-password request. Its success text differs from the agent and premium ones,
	 * yet the user sees the same message.
	 */
	private class CreditFgtPassword extends AsyncTask<String, Void, Void> {

		private boolean isSuccessfull = false;
		private ProgressDialog dialog;

		private String profileName, emailId, result, id;
		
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
			String url = (getString(R.string.BASE_URL) + "credit_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "") .toString()))
					.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jsonArray = jObj.getJSONArray("results");
				result = jsonArray.getJSONObject(0).getString("result");
				// The credit endpoint's answer is matched on its own wording; changing it on the
				// server side silently turns success into no message.
				if (result.contains("Your password successfully send to your email")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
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
	 * Premium forgot-password request, same flow as FgtAgentPassword against
	 * premium_forgot_password.php.
	 */
	private class FgtPassword extends AsyncTask<String, Void, Void> {

		private boolean isSuccessfull = false;
		private ProgressDialog dialog;

		private String profileName, emailId, result, id;
		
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
			String url = (getString(R.string.BASE_URL) + "premium_forgot_password.php?email="
					+ encodeParam(sharedpreferences.getString("emailKey", "") .toString()))
					.replace(" ", "%20");
			try {
				JSONParser parser = new JSONParser();
				JSONObject jObj = parser.getJSONFromUrl(url);
				JSONArray jsonArray = jObj.getJSONArray("results");
				result = jsonArray.getJSONObject(0).getString("result");
				if (result.contains("Link has been sent to your email o reset password.")) {
					isSuccessfull = true;
				} else {
					isSuccessfull = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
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
 * Loads the operator list. doInBackground builds data from the JSON results, and onPostExecute
 * attaches a ListAdapter over it. The Boolean result is always null; the outcome travels in the
 * success field.
 */
private class MobileProvider extends AsyncTask<Void, Void, Boolean> {
		
		private ProgressDialog dialog;
		public boolean success = false;

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = ("http://store.example/mbills/webservices/all_mobile_provider.php").replace(" ", "%20");
			// data is replaced before parsing, so a failed load leaves an empty or partial list,
			// and no new adapter is set.
			data = new ArrayList<LinkedHashMap<String, String>>();
			try {
				JSONParser parser = new JSONParser();
				JSONObject jso = parser.getJSONFromUrl(url);

				JSONArray jArray = jso.getJSONArray("results");
				int size = jArray.length();
				// An empty results array still reaches success = true after the loop, giving an
				// adapter with no rows. Only an exception leaves success false.
				if (size == 0) {
					success = false;
				}
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jobj = jArray.getJSONObject(i);

					// A new map per provider, so each row keeps its own values even though
					// singleMap is a field.
					singleMap = new LinkedHashMap<String, String>();
					
					singleMap.put("Provider", jobj.getString("provider").toString());
					// batch_id arrives as a string holding a JSON array. Text that does not parse
					// gives an empty array, so no batch_id key is stored and a click on that row
					// sets batchid to null.
					try {
					jArrayBatch = new JSONArray(
							jobj.getString("batch_id").toString());
					} catch(JSONException e) {
						jArrayBatch = new JSONArray();
					}
                    // Each put overwrites the same key, so only the last element is kept:
                    // ["7","9"] stores "9".
                    for (int j = 0; j < jArrayBatch.length(); j++) {
                    singleMap.put("batch_id", jArrayBatch.getString(j).toString());
					}
                    singleMap.put("premium discount", jobj.getString("premium discount").toString());
                    singleMap.put("agent discount", jobj.getString("agent discount").toString());
                    singleMap.put("credit discount", jobj.getString("credit discount").toString());
                    // The server field "Con Fee" is stored under "Convince Fee", the key
                    // ListAdapter reads.
                    singleMap.put("Convince Fee", jobj.getString("Con Fee").toString());
					data.add(singleMap);
				}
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
			// Checks that the dialog is still showing before dismissing it; the dialog is
			// cancelable.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (success) {
				// The adapter uses the same data list that doInBackground filled; the list is not
				// copied.
				airlines_list.setAdapter(new ListAdapter(getActivity(), data));
			}
		}

	}

/**
 * Shows provider names in airlines_list. A row click copies that provider's fields into the
 * fragment and slides the list away. getItem returns null and getItemId 0, so the data is reached
 * only through listdata.
 */
public class ListAdapter extends BaseAdapter{
		
		Context context;
		/**
		 * One shared holder field, reassigned on every getView call before use, so it always
		 * points at the current row's holder.
		 */
		Holder holder=null;
		public ArrayList<LinkedHashMap<String, String>> listdata;


		public ListAdapter(Context context, ArrayList<LinkedHashMap<String, String>> listdata) {
			this.context=context;
			this.listdata=listdata;
		}

		@Override
		public int getCount() {
			return listdata.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Rows are inflated only when there is no recycled view. A recycled row brings its
			// Holder in the tag, which skips the findViewById lookup.
			if(convertView == null) {
				
				LayoutInflater inflater=((Activity) context).getLayoutInflater();
				row=inflater.inflate(R.layout.airlines_list_item, parent,
						false);

				holder = new Holder();
				holder.airline_list_item_txt=(TextView)row.findViewById(R.id.airline_list_item_txt);
				row.setTag(holder);
			}
			else {

				holder = (Holder) row.getTag();

			}
			
				// Every row needs a Provider value; a map without it would throw here.
				holder.airline_list_item_txt.setText(listdata.get(position).get("Provider").toString());
			
			
			// The listener is set again on every bind and captures the current position, so a
			// recycled row acts on the provider it now shows.
			row.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TranslateAnimation animation = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(500);

					airlines_list.startAnimation(animation);
					animation.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation arg0) {

						}

						@Override
						public void onAnimationRepeat(Animation arg0) {

						}

						@Override
						public void onAnimationEnd(Animation arg0) {
							// Button.GONE is the inherited View.GONE constant.
							airlines_list.setVisibility(Button.GONE);
						}
					});

					// Selection writes the operator text, batchid, fee and the three discount
					// strings that the proceed button, the Classic bundle and ProceedCreditTopUp
					// later read.
					select_operator.setText(listdata.get(position).get("Provider").toString());
					batchid = listdata.get(position).get("batch_id");
					convenice_amount.setText(listdata.get(position).get("Convince Fee").toString());
					creditdiscount = listdata.get(position).get("credit discount").toString();
					primumdicount = listdata.get(position).get("premium discount").toString();
					agentdiscount = listdata.get(position).get("agent discount").toString();
				}
			});
			
			return row;
		}
		
		/**
		 * View holder caching the row's single TextView.
		 */
		class Holder
		{
			TextView airline_list_item_txt;
		}
	}

	/**
	 * Refreshes the cached premium status after a recorded purchase. An empty results array writes
	 * status "0", which blocks Premium until it changes. With several entries, each one overwrites
	 * the same keys, so the last wins.
	 */
	private class GetPrimum extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            String url = (getString(R.string.BASE_URL) + "user_premium.php?userid=" + sharedpreferences.getString("idKey", "") .toString()).replace(" ", "%20");
            try
            {
                JSONParser parser = new JSONParser();
                JSONObject jobj = parser.getJSONFromUrl(url);
                JSONArray jArray = jobj.getJSONArray("results");
                int size = jArray.length();
                if(size == 0) {
                	SharedPreferences.Editor editor = primumpreferences.edit();
                	editor.putString(UserPrimumType, "0");
					editor.commit();
                } else {
                	  for(int i = 0; i < jArray.length(); i++)
                      {
                          JSONObject jObj = jArray.getJSONObject(i);
                          String custmertype = jObj.getString("Isactive").toString();
                          SharedPreferences.Editor editor = primumpreferences.edit();
                          editor.putString(UserPrimumType,
                                  jObj.getString("Isactive").toString());
                          editor.putString("userprimumidKey",
                                  jObj.getString("Id").toString());
                          editor.putString("userprimumchangepwdKey",
     							 jObj.getString("Password Change").toString());
                          // The balance is rewritten only for status "1"; other statuses keep the
                          // previous userprimumKey, which the proceed button never reads because
                          // the status check fails first.
                          if(custmertype.equals("1")) {
                        	  editor.putString("userprimumKey",
                                      jObj.getString("Credit Amount").toString()); 
                          }
                          editor.commit();
                      }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Ends the chain: closes the shared dialog and clears amount and operator but keeps
            // the number. Success is reported whatever the refresh did, since the recharge and the
            // record both succeeded earlier.
            topupDialog.dismiss();
            mobile_amount.setText("");
            select_operator.setText("");
            new BigerToast(getActivity(), "Recharge Successful!");
        }
    }
	
	 /**
	  * Refreshes the cached agent data after a recorded purchase. An empty result writes type "0",
	  * which blocks agent purchases.
	  */
	 private class GetAgent extends AsyncTask<Void, Void, Boolean>
     {
         @Override
         protected Boolean doInBackground(Void... params)
         {
             String url = (getString(R.string.BASE_URL) + "user_agent.php?userid=" +sharedpreferences.getString("idKey", "") .toString()).replace(" ", "%20");
             try
             {
                 JSONParser parser = new JSONParser();
                 JSONObject jobj = parser.getJSONFromUrl(url);
                 JSONArray jArray = jobj.getJSONArray("results");
                 int size = jArray.length();
                 if(size == 0) {
                	SharedPreferences.Editor editor = agentpreferences.edit();
					editor.putString("useragenttypeKey", "0");
					editor.commit(); 
                 } else {
                	 for(int i = 0; i < jArray.length(); i++)
                     {
                         JSONObject jObj = jArray.getJSONObject(i);
                         String custmertype = jObj.getString("isactive").toString();
                         SharedPreferences.Editor editor = agentpreferences.edit();
                         editor.putString("useragenttypeKey",
                                 jObj.getString("isactive").toString());
                         editor.putString("useragentidKey",
                                 jObj.getString("id").toString());
                         editor.putString("useragentchangepwdKey",
    							 jObj.getString("Password Change").toString());
                         editor.putString("useragentreferalemailKey",
     							 jObj.getString("Referal Email").toString());
                         editor.putString("useragentrtypeKey",
     							 jObj.getString("Agent Type").toString());
                         
                         // Only "unblock" agents get the server credit amount. Any other state
                         // stores "0.00", which the amount check then refuses.
                         if(custmertype.equals("unblock")) {
                             editor.putString("useragentKey",
                                     jObj.getString("Credit Amount").toString()); 
                         } else {
                             editor.putString("useragentKey",
                             "0.00");
                         }
                         editor.commit();
                     }
                 }
             } catch(Exception e) {
                 e.printStackTrace();
             }
             return null;
         }

         @Override
         protected void onPostExecute(Boolean result)
         {
             super.onPostExecute(result);
             topupDialog.dismiss();
             mobile_amount.setText("");
             select_operator.setText("");
             new BigerToast(getActivity(), "Recharge Successful!");
         }
     }
	 
	 /**
	  * Refreshes cached credit data after a recorded purchase. There is no empty-result branch, so
	  * an empty array leaves every cached credit value as it was.
	  */
	 private class GetCredit extends AsyncTask<Void, Void, Boolean>
	 {
	     @Override
	     protected Boolean doInBackground(Void... params)
	     {
	         String url = (getString(R.string.BASE_URL) + "credit_amount.php?userid=" + sharedpreferences.getString("idKey", "") .toString()).replace(" ", "%20");
	         try
	         {
	             JSONParser parser = new JSONParser();
	             JSONObject jobj = parser.getJSONFromUrl(url);
	             JSONArray jArray = jobj.getJSONArray("results");
	             for(int i = 0; i < jArray.length(); i++)
	             {
	                 JSONObject jObj = jArray.getJSONObject(i);
	                 String custmertype = jObj.getString("Customer Type").toString();
	                 SharedPreferences.Editor editor = creditpreferences.edit();
	                 editor.putString("usercustomertypeKey",
	                         jObj.getString("Customer Type").toString());
	                 editor.putString("usercreditidKey",
	                         jObj.getString("Id").toString());
	                 editor.putString("userchangepwdKey",
							 jObj.getString("Change Password Option").toString());
	                 
	                 // Limit and block flag are rewritten only for customer type "Credit", the
	                 // only type the proceed button lets through.
	                 if(custmertype.equals("Credit")) {
	                     editor.putString("usercreditKey",
	                             jObj.getString("Credit Limit").toString());
	                     editor.putString("usercreditblockkey",
	                             jObj.getString("Block").toString());
	                 }
	                 editor.commit();
	             }
	         } catch(Exception e) {
	             e.printStackTrace();
	         }
	         return null;
	     }

	     @Override
	     protected void onPostExecute(Boolean result)
	     {
	         super.onPostExecute(result);
	         topupDialog.dismiss();
	         mobile_amount.setText("");
	         select_operator.setText("");
	         new BigerToast(getActivity(), "Recharge Successful!");
	     }
	 }

	 /**
	  * Sends the FlexiRecharge SOAP request. onPreExecute opens the shared topupDialog,
	  * doInBackground builds the fields and checksum, and onPostExecute either continues to
	  * ProceedCreditTopUp or closes the dialog.
	  */
	 private class TopUpRechargeTask extends AsyncTask<Void, Void, Boolean>
	    {
	        @Override
	        protected void onPreExecute()
	        {
	            super.onPreExecute();
	            topupDialog = new ProgressDialog(getActivity());
	            topupDialog.setMessage("Loading.....");
	            topupDialog.show();
	        }

	        @Override
	        protected Boolean doInBackground(Void... params)
	        {
	            loginid = "YOUR_LOGIN_ID";
	            // requestId is taken fresh here, so it differs from the txn_refno the password
	            // task stored moments earlier.
	            requestId = "01"+System.currentTimeMillis();
	            systemserviceId = "2";
	            number = mobile_number.getText().toString();
	            int amt = Integer.parseInt(mobile_amount.getText().toString());
				// Amount in hundredths: 150 becomes "15000". The same string goes into the
				// checksum and the SOAP body, so both stay in agreement.
				amount = String.valueOf(amt * 100); 
	            anfnumber = "YOUR_ANI_NUMBER";
	            provider = select_operator.getText().toString();
	            publickey = "YOUR_PUBLIC_KEY";
	            // The email goes into both the checksum key and the SOAP body.
	            emailid = sharedpreferences.getString("emailKey", "").toString();

	            // Checksum is the MD5 of the SHA-1 hex of the pipe-joined request fields
	            String key =  loginid+"|"+requestId+"|"+batchid+"|"+systemserviceId+"|"+
	            number+"|"+amount+"|"+anfnumber+"|"+emailid+"|"+publickey;

	            String sha = null;
	            try {
	                // SHA1 returns 40 lowercase hex digits. Its hex text, not the raw digest, is
	                // then run through MD5, giving 32 hex digits.
	                sha = SHA1(key);
	            } catch(NoSuchAlgorithmException e) {
	                e.printStackTrace();
	            } catch(UnsupportedEncodingException e) {
	                e.printStackTrace();
	            }
	            checksum = getMD5EncryptedString(sha);

	            // publickey is part of the checksum key but is not sent as a field. The remaining
	            // fields go into the body in the same order as the key.
	            responseresult = getSoapResponse(loginid, requestId, batchid, systemserviceId, number, amount, anfnumber, emailid, checksum);
	            // Always true; the real outcome is carried in responseresult.
	            return true;
	        }

	        @Override
	        protected void onPostExecute(Boolean result)
	        {
	            super.onPostExecute(result);
	            // Exact, case-sensitive match on "Successfull". A null answer from a failed call
	            // or missing tag takes the failure branch. On success topupDialog stays open
	            // across the next task.
	            if("Successfull".equals(responseresult)) {
	            	new ProceedCreditTopUp().execute();
	            } else {
	            	topupDialog.dismiss();
	            	new BigerToast(getActivity(), "Recharge UnSuccessful!");
	            }
	        }

	        @Override
	        protected void onCancelled()
	        {
	            super.onCancelled();
	        }
	    }
	 
	 /**
	  * Records the completed recharge on the backend through purchase_top.php, then starts the
	  * balance refresh chosen by purchasetype. Its own onPreExecute shows nothing because
	  * topupDialog is still open.
	  */
	 private class ProceedCreditTopUp extends AsyncTask<String, Void, Void>
	    {
	        private String result;
	        private boolean isSuccessfull = false;


	        @Override
	        protected void onPreExecute()
	        {
	            super.onPreExecute();

	        }

	        @Override
	        protected Void doInBackground(String... params)
	        {
	        	// discount stays 0.0 for credit and agent purchases.
	        	float discount = 0.0f;
	             if(purchasetype.equals("Premium")) {
	            	  if(primumdicount.equals(0)) {
		            		premiumamount = Integer.parseInt(mobile_amount.getText().toString()) + Integer.parseInt(convenice_amount.getText().toString());
		            	} else {
		            		// Discount is the premium percentage of the amount: 200 at "5" gives
		            		// 200*5 = 1000 in int arithmetic, then 1000/100.0f = 10.0.
		            		discount = Integer.parseInt(mobile_amount.getText().toString()) * Integer.parseInt(primumdicount) / 100.0f;
		            		premiumamount = Integer.parseInt(mobile_amount.getText().toString()) + Integer.parseInt(convenice_amount.getText().toString());
		            	}
	            } else {
	            	// The price is always amount plus fee: 200 plus a fee of 10 gives 210.0, sent
	            	// as "210.0".
	            	premiumamount = Integer.parseInt(mobile_amount.getText().toString()) + Integer.parseInt(convenice_amount.getText().toString());
	            }
	            // Email, mobile and company are URL-encoded. purchasetype, the id, store_txnref
	            // and the fee are concatenated as they are.
	            String url = (getString(R.string.BASE_URL)+ "purchase_top.php?email=" + encodeParam(sharedpreferences.getString("emailKey", "") .toString()) + "&mobile=" +
	                    encodeParam(mobile_number.getText().toString()) + "&userid=" + sharedpreferences.getString("idKey", "") .toString() + "&purchase_type=" +
	                    purchasetype + "&company=" + encodeParam(select_operator.getText().toString()) + "&price=" + premiumamount + "&txn_ref=" + store_txnref + "&convenience=" + convenice_amount.getText().toString() + "&discount=" + discount).replace(" ", "%20");
	            try {
	                JSONParser parser = new JSONParser();
	                JSONObject jobj = parser.getJSONFromUrl(url);
	                JSONArray jArray = jobj.getJSONArray("results");
	                result = jArray.getJSONObject(0).getString("result");
	                // A substring match on the server result decides success; an exception leaves
	                // isSuccessfull false and takes the failure branch.
	                if(result.contains("successfully transaction")) {
	                    isSuccessfull = true;
	                } else {
	                    isSuccessfull = false;
	                }
	            } catch(Exception e) {

	                e.printStackTrace();
	            }
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Void result)
	        {
	            super.onPostExecute(result);
	            if(isSuccessfull) {
	                // "credit" refreshes through GetCredit and "Premium" through GetPrimum; any
	                // other value, in practice "agent", refreshes through GetAgent. The chosen
	                // task dismisses topupDialog.
	                if(purchasetype.equals("credit")) {
	                    new GetCredit().execute();
	                } else if(purchasetype.equals("Premium")) {
	                    new GetPrimum().execute();
	                } else {
	                    new GetAgent().execute();
	                }
	            } else {
	            	topupDialog.dismiss();
	            	new BigerToast(getActivity(), "transaction failed.");
	            }
	        }
	    }
	 
	 /**
	  * Writes each byte as two lowercase hex digits, high nibble first, so the output is always
	  * twice the input length: 20 SHA-1 bytes become 40 characters.
	  */
	 private static String convertToHex(byte[] data) { 

	        StringBuilder buf = new StringBuilder();

	        for(byte b : data) { 

	            // >>> on the sign-extended int, then & 0x0F, keeps only the high nibble: byte -1
	            // gives 15, written 'f'.
	            int halfbyte = (b >>> 4) & 0x0F; 

	            int two_halfs = 0; 

	            // The do-while runs exactly twice, with two_halfs at 0 and then 1: first the high
	            // nibble, then the low nibble set at the end of the first pass. Byte 10 gives
	            // "0a".
	            do { 

	                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char)('0' + halfbyte) : (char)('a' + (halfbyte - 10))); 

	                halfbyte = b & 0x0F; 

	            } while(two_halfs++ < 1); 

	        } 

	        return buf.toString(); 

	    } 

	    /**
	     * SHA-1 of the text's ISO-8859-1 bytes, returned as 40 hex digits through convertToHex.
	     */
	    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException { 

	        MessageDigest md; 

	        md = MessageDigest.getInstance("SHA-1"); 

	        byte[] sha1hash = null; 

	        // ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count and
	        // the whole string is hashed.
	        md.update(text.getBytes("iso-8859-1"), 0, text.length()); 

	        sha1hash = md.digest(); 

	        return convertToHex(sha1hash); 

	    } 

	    /**
	     * MD5 of encTarget's bytes in the platform default charset, as a 32-digit lowercase hex
	     * string. Its input here is SHA-1 hex text, one byte per character, so length() covers all
	     * bytes.
	     */
	    public static String getMD5EncryptedString(String encTarget) {
	    	MessageDigest mdEnc = null;
	        try {
	            mdEnc = MessageDigest.getInstance("MD5");
	        } catch(NoSuchAlgorithmException e) {
	            System.out.println("Exception while encrypting to md5");
	            e.printStackTrace();
	        }
	        mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
	        // BigInteger's hex form drops leading zeros: a digest starting with byte 0x0a gives 31
	        // digits, which the loop pads back to 32.
	        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
	        while(md5.length() < 32) {
	            md5 = "0" + md5;
	        }
	        return md5;
	    }

	    /**
	     * SHA-1 hex through BigInteger, without zero padding, so a digest with a leading zero byte
	     * yields fewer than 40 digits. If the algorithm is missing, the input key comes back
	     * unchanged.
	     */
	    public String getEncodedSha1Sum(String key)
	    {
	        try
	        {
	            MessageDigest msgDgst = MessageDigest.getInstance("SHA1");
	            msgDgst.update(key.getBytes());
	            key = new BigInteger(1, msgDgst.digest()).toString(16);
	        } catch(NoSuchAlgorithmException e) {
	            // should never happen
	        }
	        return key;
	    }

	    /**
	     * Returns the content between the first start tag named tag and its end tag, or null when
	     * the tag never closes or parsing fails. Nested elements are written back as bare tags
	     * without attributes: <a><ResponseDescription>Successfull</ResponseDescription></a> gives
	     * "Successfull".
	     */
	    public static String parseXMLForTag(String xml, String tag)
	    {
	        String ret = null;
	        try
	        {
	            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            XmlPullParser xpp = factory.newPullParser();

	            xpp.setInput(new StringReader(xml));

	            boolean foundTag = false;
	            StringBuilder tagContents = new StringBuilder();

	            int eventType = xpp.getEventType();
	            while(eventType != XmlPullParser.END_DOCUMENT) {
	                switch(eventType) {
	                    case XmlPullParser.START_DOCUMENT:
	                        break;
	                    case XmlPullParser.START_TAG:
	                    	// Names compare exactly, with no namespace handling, so a prefixed
	                    	// element such as res:ResponseDescription would not match.
	                    	if (xpp.getName().equals(tag)) {
	                            foundTag = true;
	                        } else if (foundTag) {
	                            tagContents.append("<" + xpp.getName() + ">");
	                        }
	                        break;
	                    case XmlPullParser.END_TAG:
	                        if(xpp.getName().equals(tag)) {
	                            // Returns at the first end tag with the name, so a same-named
	                            // element nested inside would end the capture early.
	                            return tagContents.toString();
	                        } else if(foundTag) {
	                            tagContents.append("</" + xpp.getName() + ">");
	                        }
	                        break;
	                    case XmlPullParser.TEXT:
	                        // TEXT events are collected only inside the tag. The case then falls
	                        // into default, which just breaks.
	                        if(foundTag) {
	                            tagContents.append(xpp.getText());
	                        }
	                    default:
	                        break;
	                }
	                eventType = xpp.next();
	            }
	        } catch(Exception e) {
	            ret = null;
	        }
	        return ret;
	    }

	    /**
	     * Shows message in a plain AlertDialog. The OK button does nothing itself, since
	     * AlertDialog buttons dismiss the dialog automatically.
	     */
	    private void showAlert(String message) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(message);
	        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	     
	            public void onClick(DialogInterface arg0, int arg1) {

	 
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
	       
	    }

	    /**
	     * Touch listener that calls onDrawableTouch when a press lands on the view's right
	     * compound drawable. Other touches return false, so the view still handles them.
	     */
	    public abstract class RightDrawableOnTouchListener implements OnTouchListener {
	        /**
	         * Pixel slack added around the drawable's area in every direction.
	         */
	        private int fuzz = 10;
	        Drawable drawable;

	        public RightDrawableOnTouchListener(TextView view) {
	            super();
	            // getCompoundDrawables returns left, top, right, bottom in that order, so index 2
	            // is the right drawable; it may be null.
	            Drawable[] drawables = view.getCompoundDrawables();
	            if(drawables != null && drawables.length == 4)
	                this.drawable = drawables[2];
	        }

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            final int x = (int) event.getX();
	            final int y = (int) event.getY();
	            Rect bounds = null;
	            // Only ACTION_DOWN with a right drawable present is tested; moves and releases
	            // fall through to false.
	            if(event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {

	                bounds = drawable.getBounds();

	                // touch falls on the right-hand drawable
	                if(x >= (v.getRight() - bounds.width() - fuzz)
	                        && x <= (v.getRight() - v.getPaddingRight() + fuzz)
	                        && y >= (v.getPaddingTop() - fuzz)
	                        && y <= ((v.getHeight() - v.getPaddingBottom()) + fuzz)) {
	                    // The subclass's answer becomes the listener's answer; true consumes the
	                    // press.
	                    return onDrawableTouch(event);
	                }
	            }
	            return false;
	        }

	        public abstract boolean onDrawableTouch(final MotionEvent event);

	    }
	    
	    /**
	     * Builds a SOAP FlexiRecharge envelope with each field XML-escaped, POSTs it as UTF-8
	     * text/xml, and returns the text of the ResponseDescription element. Any exception during
	     * the call, reading or logging gives null, which TopUpRechargeTask treats as a failed
	     * recharge.
	     */
	    public String getSoapResponse(String login,String requestid, String batchid, String systemid, String number, String amount, String ani, String email, String chcksm) {
	    	String result = null;
	        String xml =
	                "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:res=\"http://topup.example/WebService/reseller_iTopUp/reseller_iTopUp.wsdl.php\">"
	                        + "<soapenv:Header/>"
	                        + "<soapenv:Body>"
	                        + "<res:FlexiRecharge soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
	                        + "<FlexiRecharge_Request xsi:type=\"xsd1:FlexiRecharge_Request\" xmlns:xsd1=\"http://soapinterop.org/xsd\">"
	                        + "<LoginId xsi:type=\"xsd:string\">" + escapeXml(login) + "</LoginId>"
	                        + "<RequestId xsi:type=\"xsd:string\">" + escapeXml(requestid) + "</RequestId>"
	                        + "<BatchId xsi:type=\"xsd:string\">" + escapeXml(batchid) + "</BatchId>"
	                        + "<SystemServiceID xsi:type=\"xsd:string\">" + escapeXml(systemid) + "</SystemServiceID>"
	                        + "<ReferalNumber xsi:type=\"xsd:string\">" + escapeXml(number) + "</ReferalNumber>"
	                        + "<Amount xsi:type=\"xsd:string\">" + escapeXml(amount) + "</Amount>"
	                        + "<FromANI xsi:type=\"xsd:string\">" + escapeXml(ani) + "</FromANI>"
	                        + "<Email xsi:type=\"xsd:string\">" + escapeXml(email) + "</Email>"
	                        + "<Checksum xsi:type=\"xsd:string\">" + escapeXml(chcksm) + "</Checksum>"
	                        + "</FlexiRecharge_Request>"
	                        + "</res:FlexiRecharge>"
	                        + "</soapenv:Body>"
	                        + "</soapenv:Envelope>";
	        HttpPost httpPost = new HttpPost("http://topup.example/WebService/iTopUp/reseller_itopup.server.php?wsdl");
	        try {
	            StringEntity entity = new StringEntity(xml, "UTF-8");
	            httpPost.setHeader("Content-Type", "text/xml;charset=UTF-8");
	            httpPost.setEntity(entity);
	            HttpClient client = new DefaultHttpClient();
	            HttpResponse response = client.execute(httpPost);
	            // The whole response body is read as a string before parsing.
	            String response_string = EntityUtils.toString(response.getEntity());
	            Log.d("request", response_string);
	            result = parseXMLForTag(response_string, "ResponseDescription");
	            Log.d("result", result);
	        } catch(Exception e) {
	        }
	        return result;

	    }
	    
	    /**
	     * True when any network reported by getAllNetworkInfo is in state CONNECTED. A missing
	     * service, a null array or no connected network gives false.
	     */
	    public boolean isConnectingToInternet() {
			ConnectivityManager connectivity = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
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
}
