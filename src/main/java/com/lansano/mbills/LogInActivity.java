/*
 * Runs the login screen, which has three parts: an email form, a Facebook login and a country
 * picker. When the user leaves the email field, the server is asked whether that email is
 * registered, and the form switches between sign-in and sign-up. Each server call runs in an
 * AsyncTask that builds a GET URL from BASE_URL and reads a "results" array through JSONParser.
 * Every successful login or registration starts one fixed chain (Country, GetCredit, GetPrimum,
 * GetAgent), where each task starts the next from onPostExecute and the last opens HomeActivity.
 * Results go into four SharedPreferences files and into static fields of Constants, and the later
 * links of the chain build their URLs from the user id saved in MyPrefs.
 */
package com.lansano.mbills;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.lansano.country.CountryPicker;
import com.lansano.country.CountryPickerListener;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the views, flags and preference handles shared by every nested task; the tasks are inner
 * classes, so they read the form fields and preference objects of this activity directly.
 */
public class LogInActivity extends FragmentActivity {
	private AdView adView;
	LinearLayout signin,remindlater, login_layout,webview_layout,btnforgot,home,fb_login;
	EditText login_email, login_password, login_phone,login_code, login_country;
	/**
	 * Facebook session object; SessionStore.restore in onCreate can load an earlier token into it,
	 * which decides whether the Facebook button shows the authorize dialog.
	 */
	private Facebook facebook;
	WebView webview;
	ImageView btnHitlogo,show_password_check;
	private String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Permission scopes passed to facebook.authorize when the Facebook button finds no valid
	 * session.
	 */
	String[] permissions = { "offline_access", "publish_stream",
			"user_photos", "publish_checkins", "photo_upload", "email" };
	 /**
	  * Main preferences file; the login tasks write UserId, Email, Code, MobileNo, Country,
	  * CustomerType and CreditLimit into it.
	  */
	 public static final String MyPREFERENCES = "MyPrefs" ;
     public static final String CreditLimit = "creditKey";
     /**
      * Although it sits next to CreditLimit, GetCredit writes this key to MyCreditPrefs, not to
      * MyPrefs.
      */
     public static final String UserCreditBlock = "usercreditblockkey";
     /**
      * File filled by GetCredit: customer type, id and password-change option for each row, plus
      * limit and block flag only for "Credit" customers.
      */
     public static final String MyCREDITPREFERENCES = "MyCreditPrefs" ;
     /**
      * File filled by GetAgent from user_agent.php, or holding only the type "block" when the
      * server returns no rows.
      */
     public static final String MyAGENTPREFERENCES = "MyAgentmPrefs" ;
     public static final String UserAgentType = "useragenttypeKey";
     public static final String UserAgentLimit = "useragentKey";
     public static final String UserAgentId = "useragentidKey";
     public static final String UserAgentChangePwd = "useragentchangepwdKey";
     public static final String UserAgentRId = "useragentridKey";
     public static final String UserAgentReferEmail = "useragentreferalemailKey";
     public static final String UserAgentRType = "useragentrtypeKey";
    public static final String UserCreditLimit = "usercreditKey";
    public static final String UserCreditId = "usercreditidKey";
    public static final String UserCustomerType = "usercustomertypeKey";
    public static final String UserChangePwd = "userchangepwdKey";
    
    /**
     * File filled by GetPrimum; an empty server result stores only UserPrimumType as "0".
     */
    public static final String MyPRIMUMPREFERENCES = "MyPrimumPrefs" ;
    public static final String UserprimumLimit = "userprimumKey";
    public static final String UserPrimumId = "userprimumidKey";
    public static final String UserPrimumType = "userprimumtypeKey";
    public static final String UserPrimumChangePwd = "userprimumchangepwdKey";
    
	 /**
	  * Keys in MyPrefs; GetCredit, GetPrimum and GetAgent read UserId to build their URLs, and
	  * Country reads Country, so both must be saved before the chain starts.
	  */
	 public static final String UserId = "idKey";
	    public static final String Email = "emailKey";
	    public static final String Code = "codeKey";
	    public static final String MobileNo = "mobileKey";
	    public static final String Country = "countryKey";
	    public static final String CustomerType = "customertypeKey";

	    /**
	     * One handle per preferences file, all opened in onCreate before any listener can start a
	     * task that writes through them.
	     */
	    SharedPreferences sharedpreferences,creditpreferences,primumpreferences,agentpreferences;
	    /**
	     * isChecked tracks the show-password toggle; isOther is set by SignUp and FacebookLogin
	     * when the server reports an existing user; isLogo is true while the web page covers the
	     * form, so Back returns to the form.
	     */
	    boolean isChecked = false,isOther = false,isLogo =false;
	    JSONArray jArrayMobDisc = null;
	    JSONArray jArrayDthDisc = null;
	    JSONArray jArrayDataDisc = null;
	    JSONArray jArrayelectricDisc = null;
	    String MobDisjson = "";
	    String DthDisjson = "";
	    String DataDisjson = "";
	    String ElectricDisjson = "";
	    /**
	     * Entries shown by SearchListAdapter; tapping a row copies its entry into the country-code
	     * field.
	     */
	    public ArrayList<String> codelist = new ArrayList<String>();
	    int textlength = 0;
	    LinearLayout login_phone_layout;
	    TextView sign_txt;
	    
		/**
		 * Binds views, opens the preference files and installs every listener; no network call
		 * starts here, and each one waits for user input.
		 */
		@Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Must come before setContentView, because the platform rejects window feature
                // requests once content has been set.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.activity_login);

							// Look up the AdView as a resource and load a request.
							adView = (AdView) this.findViewById(R.id.adView);
							// Builds an ad request with a gender targeting hint and loads it once
							// each time the screen is created.
							AdRequest adRequest = new AdRequest();
							adRequest.setGender(AdRequest.Gender.FEMALE);
							adView.loadAd(adRequest);
                signin = (LinearLayout) findViewById(R.id.signin);
                remindlater = (LinearLayout) findViewById(R.id.remindlater);
                login_layout = (LinearLayout) findViewById(R.id.login_layout);
                login_code = (EditText) findViewById(R.id.countrycode);
                webview_layout = (LinearLayout) findViewById(R.id.webviewlayout);
                btnforgot = (LinearLayout) findViewById(R.id.btnforgot);
                webview = (WebView) findViewById(R.id.webview);
                btnHitlogo = (ImageView) findViewById(R.id.hitlogo);
                home = (LinearLayout) findViewById(R.id.home);
                facebook = new Facebook(APP_ID);
                fb_login = (LinearLayout) findViewById(R.id.fb_login);
                sign_txt = (TextView)findViewById(R.id.sign_txt);
                show_password_check = (ImageView)findViewById(R.id.show_password_check);
                // Reloads any saved Facebook token, so isSessionValid can already be true on the
                // first tap of the Facebook button.
                SessionStore.restore(facebook, this);
                
                // All four files are private to the app and are opened before the listeners
                // because every task writes through these handles.
                sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                creditpreferences = getSharedPreferences(MyCREDITPREFERENCES, Context.MODE_PRIVATE);
                primumpreferences = getSharedPreferences(MyPRIMUMPREFERENCES, Context.MODE_PRIVATE);
                agentpreferences = getSharedPreferences(MyAGENTPREFERENCES, Context.MODE_PRIVATE);

                
                // One button does both jobs: the phone row's visibility, set by CheckID, decides
                // between sign-up (visible) and sign-in (hidden).
                signin.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        	 // Checked first, so no task starts without a connected network;
                        	 // otherwise only a toast is shown.
                        	 if(isConnectingToInternet()){
                      
                                 // login_phone_layout is assigned later in onCreate; that is
                                 // enough because clicks only arrive after onCreate has returned.
                                 if(login_phone_layout.getVisibility()==View.VISIBLE){
                                		 // Sign-up needs all five fields non-blank after trim,
                                		 // then a pattern-valid email, then at least ten phone
                                		 // characters; only the first failing rule is reported.
                                		 if (login_email.getText().toString().trim().equals("") || login_password.getText().toString().trim().equals("")
								 || login_phone.getText().toString().trim().equals("") || login_country.getText().toString().trim().equals("") || login_code.getText().toString().trim().equals("")){
                                			    new BigerToast(LogInActivity.this, "Please fill all details!");
                                			   } else if (!isValidEmail(login_email.getText().toString())) {
                                			    new BigerToast(LogInActivity.this, "Enter  valid emailid!");
                                			   }else if (!isMobileNumberValid(login_phone.getText().toString())) {
                                			    new BigerToast(LogInActivity.this, "Enter 10 digit mobile number!");
                                			   }
                                			   else {
                                			    new SignUp().execute();
                                			   }
                                 }
                                 else{
                                	 // Sign-in only checks that email and password are not blank;
                                	 // the server decides whether they match.
                                	 if (login_email.getText().toString().trim().equals("") || login_password.getText().toString().trim().equals("")) {
      								    new BigerToast(LogInActivity.this, "Please fill all details!");
      								   } else {
      								    new SignIn().execute();
      								   }
                                 }
                        	 }
                        	 else{
                        		 new BigerToast(LogInActivity.this, "Internet connection not available!");
                        	 }
                        } 
                });
                
                // Skips login and finishes this screen, so Back from HomeActivity does not return
                // to it.
                remindlater.setOnClickListener(new OnClickListener() {
                    
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(LogInActivity.this, HomeActivity.class);
						startActivity(intent);
						finish();
					}
				});
                

                // Also finishes this activity after starting the forgot-password screen, removing
                // login from the back stack.
                btnforgot.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                        	Intent intent =  new Intent(LogInActivity.this, ForgotPassword.class);
                        	startActivity(intent);
                        	finish();
                        }
                });
                
                // Swaps input types to show or mask the password: TYPE_CLASS_TEXT alone shows the
                // characters, and adding the password variation masks them again.
                show_password_check.setOnClickListener(new OnClickListener() {
                    
					@Override
					public void onClick(View arg0) {
						if(isChecked){
							show_password_check.setBackgroundResource(R.drawable.unchecked);
							isChecked = false;
							login_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}else{
							show_password_check.setBackgroundResource(R.drawable.checked);
							isChecked = true;
							login_password.setInputType(InputType.TYPE_CLASS_TEXT);
						}
					}
				});
                
				login_phone_layout = (LinearLayout) findViewById(R.id.login_phone_layout);
				login_email = (EditText) findViewById(R.id.login_email);

				login_password = (EditText) findViewById(R.id.login_password);
				login_phone = (EditText) findViewById(R.id.login_phone);

				login_country = (EditText) findViewById(R.id.login_country);

				// When the email field loses focus holding a valid address, CheckID asks the
				// server whether it exists and switches the form; an empty field triggers nothing.
				login_email.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (login_email.getText().toString().length() > 0 && !hasFocus) {
							if (!isValidEmail(login_email.getText().toString())) {
								new BigerToast(LogInActivity.this, "Enter  valid emailid!");
							}
							else{
								new CheckID().execute();
							}
						}
					}
				});
            
            // Covers the form with a web page and sets isLogo, so that onBackPressed can undo the
            // switch.
            btnHitlogo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isLogo = true;
					webview_layout.setVisibility(View.VISIBLE);
					login_layout.setVisibility(View.GONE);
					webview.setWebViewClient(new WebViewClient() 
				    {
				            // One dialog per client; any open one is dismissed before a new one is
				            // shown, because onPageStarted can fire again, for example on a
				            // redirect, before the previous load finishes.
				            private ProgressDialog prDialog;
							@Override
				            public void onPageStarted(WebView view, String url, Bitmap favicon) {
				                if (prDialog != null) prDialog.dismiss();
				                prDialog = ProgressDialog.show(LogInActivity.this, null, "loading, please wait...");
				                prDialog.setCancelable(true);
				                super.onPageStarted(view, url, favicon);
				            }

				            @Override
				            public void onPageFinished(WebView view, String url) {
				                prDialog.dismiss();
				                super.onPageFinished(view, url);
				            }

				    });
					webview.loadUrl("http://www.vendor-site.example");
				}
			});
            
            // Giving focus to the country field opens CountryPicker in the home container: it
            // slides in from the right while the form is hidden, and picking a country slides it
            // back out.
            login_country.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						
						final FragmentManager manager = getSupportFragmentManager();
				        final FragmentTransaction transaction = manager
				                .beginTransaction();
				        CountryPicker picker = new CountryPicker();
				        picker.setListener(new CountryPickerListener() {
				            @Override
				            public void onSelectCountry(String name, String code) {
				            	// Slides home from its own place (x offset 0) to one full width to
				            	// the right (1), the reverse of the opening slide, over 500 ms.
				            	TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
				                slide.setDuration(500);
				                // The picked country code decides the currency code and the symbol
				                // kept in Constants; the symbol comes from java.util.Currency for
				                // an English locale of that country.
				                Constants.CountryCode = code;
				                Constants.CourencyCode = CountryPicker.getCurrencyCode(Constants.CountryCode);
				                Locale loc = new Locale("en", Constants.CountryCode);
				                Currency currency = Currency.getInstance(loc);
				                String symbol = currency.getSymbol();
				                Constants.CurrencySymbol = symbol;
				                // The field shows the country name, which SignUp later sends as
				                // the country parameter.
				                login_country.setText(name);
				                home.startAnimation(slide);
				                // On start the form is shown again and focus moves to the
				                // password; on end the picker container is hidden.
				                slide.setAnimationListener(new AnimationListener() {
                                     
				                	@Override
									public void onAnimationStart(Animation arg0) {
				                		 login_layout.setVisibility(View.VISIBLE);
					                     login_password.requestFocus();  
				                	}
				                	
									@Override
									public void onAnimationRepeat(Animation animation) {
										
									}
									
									@Override
									public void onAnimationEnd(Animation animation) {
										home.setVisibility(View.GONE);
									}
								});
				            }
				        });

				        // Opening slide, from one width to the right (1) to its place (0); the
				        // form is only hidden in onAnimationEnd, once the picker covers its spot.
				        TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
				        slide.setDuration(500);
				        home.setVisibility(View.VISIBLE);
				        home.startAnimation(slide);
				        // replace puts a new picker into home each time the field gains focus, so
				        // any earlier picker fragment there is removed.
				        transaction.replace(R.id.home, picker);
				        transaction.commit();
				        slide.setAnimationListener(new AnimationListener() {
                            
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								login_layout.setVisibility(View.GONE);
							}
						});
					}
				}
			});
            
            // Facebook button: with no valid session it opens the authorize dialog, whose
            // LoginDialogListener starts PostFacebook; with a valid session it goes straight to
            // PostFacebook.
            fb_login.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	if(isConnectingToInternet()){
                		 try {
                         	// FORCE_DIALOG_AUTH makes the SDK use its own web dialog for
                         	// authorization.
                         	if (!facebook.isSessionValid()) {
         						facebook.authorize(LogInActivity.this, permissions,
         								Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
         					} else {
         						new PostFacebook().execute();
         					}
         				} catch (Exception e) {
         					e.printStackTrace();
         				}
                	}
                	else{
                	new BigerToast(LogInActivity.this, "Internet connection not available!");
                	}
                }
            });
            
        }
        
        /**
         * Null gives false; otherwise the whole text must match the platform's EMAIL_ADDRESS
         * pattern, not just contain an address.
         */
        public boolean isValidEmail(CharSequence target) {
            if (target == null) {
                return false;
            } else {
                return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
                    .matches();
            }
        }
        
        /**
         * Only length is tested: a 9-character string fails and any string of 10 or more
         * characters passes, whatever the characters are.
         */
        public boolean isMobileNumberValid(CharSequence target) {
            if (target.toString().length()>9) {
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * Form-encodes one query value as UTF-8, so a space becomes '+' and '&' becomes %26; UTF-8
         * is always supported, so the catch only turns the checked exception into an unchecked
         * one.
         */
        private static String encodeParam(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        
        /**
         * Writes two lowercase hex digits per byte, high nibble first, so a 20-byte digest gives
         * 40 characters.
         */
        private static String convertToHex(byte[] data) { 
            StringBuilder buf = new StringBuilder();
            
            for (byte b : data) { 
                // The unsigned shift and the mask give the high nibble even for negative bytes: -1
                // becomes 0xFFFFFFFF as an int, and >>> 4 then & 0x0F gives 15, written as 'f'.
                int halfbyte = (b >>> 4) & 0x0F;
                int two_halfs = 0;
                
                // Runs exactly twice per byte: the test compares two_halfs before incrementing (0
                // < 1, then 1 < 1), so the second pass prints the low nibble set at the end of the
                // first.
                do { 
                    buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                    halfbyte = b & 0x0F;
                } while (two_halfs++ < 1);
            } 
            
            return buf.toString();
        }
    
        /**
         * Hashes the text's ISO-8859-1 bytes with SHA-1 and returns the 40-character lowercase hex
         * form through convertToHex.
         */
        public static String SHA1(String text) throws NoSuchAlgorithmException,  UnsupportedEncodingException  { 
                MessageDigest md; 
                md = MessageDigest.getInstance("SHA-1");
                md.update(text.getBytes("iso-8859-1"), 0, text.length()); 
                byte[] sha1hash = md.digest();
                return convertToHex(sha1hash);
        }

        /**
         * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
         * charset.
         */
        public static String getMD5EncryptedString(String encTarget){
            MessageDigest mdEnc = null; 
            try {
                    mdEnc = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                    System.out.println("Exception while encrypting to md5");
                    e.printStackTrace();
            } 
            mdEnc.update(encTarget.getBytes());
            // BigInteger with signum 1 reads the digest as positive, and toString(16) drops
            // leading zeros; a digest starting with byte 0x0a gives 31 digits, so the loop pads it
            // back to 32.
            String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
            while ( md5.length() < 32 ) {
                    md5 = "0"+md5;
            }
            return md5;
         }
        
        /**
         * Returns true as soon as any network reports CONNECTED, and false when the service or the
         * list is null or none is connected; only the link state is checked, not whether the
         * server answers.
         */
        public boolean isConnectingToInternet() {
    		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    		if (connectivityManager != null) {
    			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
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
        
        /**
         * Callbacks of the Facebook authorize dialog: only onComplete continues the login, and the
         * other three just log.
         */
        private final class LoginDialogListener implements
		DialogListener {
			public void onComplete(Bundle values) {
				// Reached only after the dialog reports success, when the facebook object holds
				// the token that PostFacebook's profile request needs.
				new PostFacebook().execute();
			}

			public void onFacebookError(FacebookError error) {
				Log.i("error", error.getMessage());
			}

			public void onError(DialogError e) {
				Log.i("error", e.getMessage());				
			}

			public void onCancel() {
				Log.i("error", "error");				
			}
		}
        
        /**
         * Facebook path after authorization: reads the profile, asks the server whether its email
         * is known, then either logs in or asks for a phone number so FacebookLogin can register.
         */
        private class PostFacebook extends AsyncTask<Void, Void, Void> {

    		@SuppressWarnings("unused")
    		private String id, profileName, emailId,result;
    		ProgressDialog dialog;
    		boolean isSuccessfull;
    		String user_id,userName,userEmail,userImgUrl;

    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			dialog = new ProgressDialog(LogInActivity.this);
    			dialog.setTitle("Loading");
    			dialog.setMessage("Please wait...");
    			dialog.setCancelable(true);
    			dialog.show();
    		}

    		@Override
    		protected Void doInBackground(Void... parameters) {

    			try {
    				Bundle params = new Bundle();
    				// Graph request for the signed-in user's profile; it blocks on the network,
    				// which is why it sits in doInBackground.
    				String response = facebook.request("me", params);
    				System.out.println("user id ....." + response);
    				JSONObject json = Util.parseJson(response);
    				user_id = json.getString("id");
    				userName = json.getString("name");

    				// A profile without an email sends an empty address to both server calls.
    				if (json.has("email")) {
    					userEmail = json.getString("email");
    				} else {
    					userEmail = "";
    				}
    				// First call: check_email with login_type FACEBOOK; a result containing "Not
    				// Exist" leaves isSuccessfull false, which later opens the phone dialog.
    				String url = getString(R.string.BASE_URL)+"check_email.php?login_type=FACEBOOK&email="+encodeParam(userEmail);

                   try {
		    				  JSONParser parser = new JSONParser();
		    				  JSONObject object = parser.getJSONFromUrl(url);
		    				  JSONArray jArray = object.getJSONArray("results");
		    				  
		    				  JSONObject jobj = jArray.getJSONObject(0);
                              result = jobj.getString("result");
                              if(result.contains("Not Exist")){
                                  isSuccessfull = false;
                              }
                              else{
                            	  isSuccessfull = true;
                                 // Known user: logs in by email alone with type FACEBOOK; no
                                 // password is sent on this path.
                                 String  loginurl = getString(R.string.BASE_URL)+ "login_json.php?email="+ encodeParam(userEmail) + "&type=FACEBOOK";
                                 // URLEncoder has already turned spaces in the values into '+', so
                                 // this replace only affects literal spaces elsewhere in the
                                 // string.
                                 loginurl = loginurl.replace(" ", "%20");
                 				try {
                 				  JSONParser parser1 = new JSONParser();
                 				  JSONObject object1 = parser1.getJSONFromUrl(loginurl);
                 				  JSONArray jArray1 = object1.getJSONArray("results");
                 				  
                 				  JSONObject jobj1 = jArray1.getJSONObject(0);
                                   result = jobj1.getString("result");
                 				  
                 				// A result containing "Invalid login" marks failure; otherwise
                 				// every row's profile fields go into MyPrefs and Constants, and
                 				// the last row wins.
                 				if (result.contains("Invalid login")) {
                 					isSuccessfull = false;
                					  }  else {
                				            isSuccessfull = true;
                				            for (int i = 0; i < jArray1.length(); i++) {
                				             JSONObject jobj2 = jArray1.getJSONObject(i);
                				             
                				             Editor editor = sharedpreferences.edit();
                				                editor.putString(UserId, jobj2.getString("id").toString());
                				                editor.putString(Email, jobj2.getString("Email").toString());
                				                editor.putString(Country, jobj2.getString("Country").toString());
                				                editor.putString(CustomerType, jobj2.getString("Customer Type").toString());
                				                editor.putString(CreditLimit, jobj2.getString("Credit Limit").toString());
                				                // commit writes to disk synchronously, which is
                				                // acceptable because this runs on the background
                				                // thread.
                				                editor.commit();
                				                Constants.userCountry = jobj2.getString("Country").toString();
  				              			   	Constants.userId = jobj2.getString("id").toString();
  				              			   	Constants.userEmailId = jobj2.getString("Email").toString();
                				            }
                				           }
                				} catch (Exception e) {
                					e.printStackTrace();
                				}
                              }
                            
                			  } catch (Exception e) {
                				  e.printStackTrace();
                			  }

    			} catch (Exception e) {
    				// profile request failed: no id, so no phone dialog
    				user_id = null;
    			}
    			return null;
    		}

    		/**
    		 * A null user_id means the profile request threw; a non-null id with isSuccessfull
    		 * false means the email check or the login did not succeed, so the user is asked for a
    		 * phone number to register.
    		 */
    		@Override
    		protected void onPostExecute(Void result) {
    			dialog.dismiss();
    			if(user_id == null){
    				new BigerToast(LogInActivity.this, "Login failed!");
    			}
    			else if(!isSuccessfull){
    				AlertDialog.Builder alert = new AlertDialog.Builder(LogInActivity.this);
    				final EditText input = new EditText(LogInActivity.this);
    				alert.setView(input);
    				alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					String value = input.getText().toString().trim();
    					// Argument order matters: FacebookLogin reads params[0] as the Facebook
    					// id, params[2] as the email and params[4] as the phone; the name and
    					// image URL are passed along but not used in its URL.
    					new FacebookLogin().execute(user_id,userName,userEmail,userImgUrl,value);
    				  }
    				});

    				alert.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
    				  public void onClick(DialogInterface dialog, int whichButton) {
    				    dialog.cancel();
    				  }
    				});
    				alert.setTitle("Enter Phonenumber");
    				alert.show();
    			}
    			else{
    			// The profile is already stored in MyPrefs, so the post-login chain can start.
    			new Country().execute();
    			}

    		}
    	}
        
        /**
         * While the web page is showing, Back restores the form instead of leaving the screen.
         */
        @Override
		public void onBackPressed() {
        	if(isLogo){
        		isLogo = false;
        		webview_layout.setVisibility(View.GONE);
				login_layout.setVisibility(View.VISIBLE);
        	}
        	else{
		    super.onBackPressed();
		    }
		}
        
        /**
         * Registers a Facebook user with the phone from the dialog, then logs in as PostFacebook
         * does and starts the post-login chain.
         */
        private class FacebookLogin extends AsyncTask<String, Void, Void> {

    		@SuppressWarnings("unused")
    		private String id, profileName, emailId,result;
    		ProgressDialog dialog;
    		boolean isSuccessfull = false;

    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			dialog = new ProgressDialog(LogInActivity.this);
    			dialog.setTitle("Loading");
    			dialog.setMessage("Please wait...");
    			dialog.setCancelable(true);
    			dialog.show();
    		}

    		@Override
    		protected Void doInBackground(String... params) {
    			// register_json with login_type FACEBOOK and f_t_id set to the Facebook id; this
    			// path sends no password, country code or country.
    			String url = getString(R.string.BASE_URL)+ "register_json.php?email="
    					+ encodeParam(params[2]) + "&mobile=" + encodeParam(params[4])
    					
    					+ "&login_type=FACEBOOK&f_t_id=" + encodeParam(params[0]);
    			url = url.replace(" ", "%20");
    			try {
    				JSONParser parser = new JSONParser();
    				JSONObject object = parser.getJSONFromUrl(url);
    				JSONArray jArray = object.getJSONArray("results");

    				JSONObject jobj = jArray.getJSONObject(0);
    				result = jobj.getString("result");
    				// Reset before the check because isOther is an activity field shared with
    				// SignUp, and a true value left from an earlier run would show the wrong
    				// toast.
    				isOther = false;
    				// Results are matched by substring: "User registered successfully" leads to
    				// the follow-up login, "User already exists" to the existing-account toast,
    				// and anything else to failure.
    				if (result.contains("User registered successfully")) {
    					isSuccessfull = true;
    					 
    				String  loginurl = getString(R.string.BASE_URL)+ "login_json.php?email="+ encodeParam(params[2]) + "&type=FACEBOOK";
                    loginurl = loginurl.replace(" ", "%20");
    				try {
    				  JSONParser parser1 = new JSONParser();
    				  JSONObject object1 = parser1.getJSONFromUrl(loginurl);
    				  JSONArray jArray1 = object1.getJSONArray("results");
    				  
    				  JSONObject jobj1 = jArray1.getJSONObject(0);
                      result = jobj1.getString("result");
    				  
    				if (result.contains("Invalid login")) {
    					isSuccessfull = false;
					  }  else {
				            isSuccessfull = true;
				            for (int i = 0; i < jArray1.length(); i++) {
				             JSONObject jobj2 = jArray1.getJSONObject(i);
				             
				             Editor editor = sharedpreferences.edit();
				                editor.putString(UserId, jobj2.getString("id").toString());
				                editor.putString(Email, jobj2.getString("Email").toString());
				                editor.putString(Country, jobj2.getString("Country").toString());
				                editor.putString(CustomerType, jobj2.getString("Customer Type").toString());
				                editor.putString(CreditLimit, jobj2.getString("Credit Limit").toString());
				                editor.commit();
				                Constants.userCountry = jobj2.getString("Country").toString();
				              			   	Constants.userId = jobj2.getString("id").toString();
				              			   	Constants.userEmailId = jobj2.getString("Email").toString();
				            }
				           }
				} catch (Exception e) {
					e.printStackTrace();
				}
				} else  if (result.contains("User already exists")) {
    					isOther = true;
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
    			// isOther is checked before isSuccessfull, so an existing account always gets the
    			// toast pointing to the email login.
    			if(isOther){
    				new BigerToast(LogInActivity.this, "User exists! Try login with MBills account!");
    			}
    			else if (isSuccessfull) {
    				new Country().execute();
    			} else {
    				new BigerToast(LogInActivity.this, "Login failed!");
    			}
    		}
    	}
        
        /**
         * Asks the server whether the typed email is registered. A known email hides the phone row
         * and labels the button Sign In; an unknown email, or a failed check, shows the row and
         * labels it Sign Up.
         */
        private class CheckID extends AsyncTask<String, Void, Void> {

    		@SuppressWarnings("unused")
    		private String id, profileName, emailId,result;
    		ProgressDialog dialog;
    		boolean isSuccessfull = false;
            
    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			dialog = new ProgressDialog(LogInActivity.this);
    			dialog.setTitle("Loading");
    			dialog.setMessage("Please wait...");
    			dialog.setCancelable(true);
    			dialog.show();
    		}

    		@Override
    		protected Void doInBackground(String... params) {
    			// Uses login_type EMAIL; the email is read from the field when the task runs, not
    			// when focus was lost.
    			String url = getString(R.string.BASE_URL)+ "check_email.php?login_type=EMAIL&email="+encodeParam(login_email.getText().toString());
                	 
                           try {
      				  JSONParser parser = new JSONParser();
      				  JSONObject object = parser.getJSONFromUrl(url);
      				  JSONArray jArray = object.getJSONArray("results");
      				  
      				  JSONObject jobj = jArray.getJSONObject(0);
                        result = jobj.getString("result");
                        // isSuccessfull starts false, so an exception anywhere in the request
                        // leaves the form in sign-up mode.
                        if(result.contains("Not Exist")){
                            isSuccessfull = false;

                        }
                        else{
                        	isSuccessfull = true;
                        }
                        
      			} catch (Exception e) {
      				e.printStackTrace();
      			}
    			return null;
    		}

    		@Override
    		protected void onPostExecute(Void result) {
    			dialog.dismiss();
    			if(isSuccessfull){
    			login_phone_layout.setVisibility(View.GONE);
    			sign_txt.setText("Sign In");
    			}
    			else{
    				login_phone_layout.setVisibility(View.VISIBLE);
        			sign_txt.setText("Sign Up");
    			}
    		}
    	}
        
		/**
		 * Email registration from the five form fields; on success it stores the returned profile
		 * in MyPrefs and starts the post-login chain.
		 */
		private class SignUp extends AsyncTask<String, Void, Void> {
			@SuppressWarnings("unused")
			private String id, profileName, emailId,result;
			ProgressDialog dialog;
			boolean isSuccessfull = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(LogInActivity.this);
				dialog.setTitle("Loading");
				dialog.setMessage("Please wait...");
				dialog.setCancelable(true);
				dialog.show();
			}

			@Override
			protected Void doInBackground(String... params) {
				// Sends email, mobile, country_code, login_type EMAIL, password, and the country
				// name set by the picker.
				String url = getString(R.string.BASE_URL)+ "register_json.php?email="+ encodeParam(login_email.getText().toString()) + "&mobile="
						+ encodeParam(login_phone.getText().toString())+ "&country_code="
						+ encodeParam(login_code.getText().toString())
						+ "&login_type=EMAIL&password="
						+ encodeParam(login_password.getText().toString()) + "&country="
						+ encodeParam(login_country.getText().toString());
				url = url.replace(" ", "%20");
				try {
					JSONParser parser = new JSONParser();
					JSONObject object = parser.getJSONFromUrl(url);
					JSONArray jArray = object.getJSONArray("results");

					JSONObject jobj = jArray.getJSONObject(0);
					result = jobj.getString("result");
					isOther = false;
					if (result.contains("User registered successfully")) {
						isSuccessfull = true;
						// Stores id, email, country code, mobile and country, but not customer
						// type or credit limit; GetCredit later fills the credit file.
						for (int i = 0; i < jArray.length(); i++) {
						JSONObject jobj2 = jArray.getJSONObject(i);
						
						Editor editor = sharedpreferences.edit();

		                editor.putString(UserId, jobj2.getString("id").toString());
		                editor.putString(Email, jobj2.getString("Email").toString());
		                editor.putString(Code, jobj2.getString("Country Code").toString());
		                editor.putString(MobileNo, jobj2.getString("Mobile").toString());
		                editor.putString(Country, jobj2.getString("Country").toString());
		                editor.commit();
						}
					} else  if (result.contains("User already exists")) {
    					isOther = true;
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
				if(isOther){
    				new BigerToast(LogInActivity.this, "User exists! Try login with facebook account!");
    			}
    			else if (isSuccessfull) {
    				// Here Constants.userCountry comes from the form's country name, while the
    				// sign-in paths take it from the server response.
    				Constants.userCountry = login_country.getText().toString();
    				new Country().execute();
    			} else {
    				new BigerToast(LogInActivity.this, "Sign Up failed!");
    			}
			}
		}

		/**
		 * Email sign-in; it uses the activity-level logindialog instead of a local one, so the
		 * dialog stays up through the whole post-login chain until GetAgent dismisses it.
		 */
		private class SignIn extends AsyncTask<String, Void, Void> {
			@SuppressWarnings("unused")
			private String id, profileName, emailId,result;
			boolean isSuccessfull = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				logindialog = new ProgressDialog(LogInActivity.this);
				logindialog.setTitle("Loading");
				logindialog.setMessage("Please wait...");
				logindialog.setCancelable(true);
				logindialog.show();
			}

			@Override
			protected Void doInBackground(String... params) {
				String url = getString(R.string.BASE_URL)+ "login_json.php?email="+ encodeParam(login_email.getText().toString()) + "&type=EMAIL&password="
						+ encodeParam(login_password.getText().toString());
				url = url.replace(" ", "%20");
				try {
					JSONParser parser = new JSONParser();
					JSONObject object = parser.getJSONFromUrl(url);
					JSONArray jArray = object.getJSONArray("results");
					JSONObject jobj = jArray.getJSONObject(0);
                    result = jobj.getString("result");
					// A result containing "Invalid login" fails; otherwise every returned row is
					// saved, and the last row wins in MyPrefs and Constants.
					if (result.contains("Invalid login")) {
						isSuccessfull = false;
					} else {
						isSuccessfull = true;
						for (int i = 0; i < jArray.length(); i++) {
						JSONObject jobj1 = jArray.getJSONObject(i);
						
						Editor editor = sharedpreferences.edit();

						editor.putString(UserId, jobj1.getString("id").toString());
						editor.putString(Email, jobj1.getString("Email").toString());
						editor.putString(Code, jobj1.getString("Country Code").toString());
						editor.putString(MobileNo, jobj1.getString("Mobile").toString());
		                editor.putString(Country, jobj1.getString("Country").toString());
		                editor.putString(CustomerType, jobj1.getString("Customer Type").toString());
		                editor.putString(CreditLimit, jobj1.getString("Credit Limit").toString());
		                editor.commit();
		                
		                Constants.userCountry = jobj1.getString("Country").toString();
		                Constants.userId = jobj1.getString("id").toString();
		                Constants.userEmailId = jobj1.getString("Email").toString();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			/**
			 * On success the dialog is not dismissed here, because GetAgent does it at the end of
			 * the chain; on failure it is dismissed before the toast.
			 */
			@Override
			protected void onPostExecute(Void result) {
				if (isSuccessfull) {
				   new Country().execute();
				} else {
					logindialog.dismiss();
					new BigerToast(LogInActivity.this, "Invalid Email or Password!");
				}
			}
		}
		
		/**
		 * First link of the post-login chain: loads currency.php and keeps the "Currency Amount"
		 * of the row whose "Country Name" equals the country saved in MyPrefs.
		 */
		private class Country extends AsyncTask<Void, Void, Boolean> {
	        @Override
	        protected Boolean doInBackground(Void...params) {
	               String url = getString(R.string.BASE_URL)+"currency.php";
	               url = url.replace(" ", "%20");
	               
	                String countryname = "";
	                String currency = "";
	                try {
	                      JSONParser parser = new JSONParser();
	                      JSONObject object = parser.getJSONFromUrl(url);
	                      JSONArray jArray = object.getJSONArray("results");
	                      for (int i = 0; i < jArray.length(); i++) {
	                           JSONObject jObj = jArray.getJSONObject(i);
	                           countryname = jObj.getString("Country Name");
	                           currency = jObj.getString("Currency Amount");
	                           // Exact, case-sensitive match; with no match courrencyAmount keeps
	                           // its previous value, and if several rows match, the last one wins.
	                           if(countryname.equals(sharedpreferences.getString(Country, "").toString())){
	                        	   Constants.courrencyAmount = currency;
	                           }
	                      } 
	                      
	                } catch (Exception e) {

						e.printStackTrace();

	                }
	               return null;
	        }
	        
	
	        
	        /**
	         * Starts GetCredit whether or not this request worked, because errors are only
	         * printed.
	         */
	        @Override
	        protected void onPostExecute(Boolean result) {
	               super.onPostExecute(result);
	               new GetCredit().execute();
	        }
	 }
	    
	    /**
	     * Second link: stores the user's credit record, keyed by the saved user id, in
	     * MyCreditPrefs.
	     */
	    private class GetCredit extends AsyncTask<Void, Void, Boolean> {
	        @Override
	        protected Boolean doInBackground(Void...params) {
	               String url = getString(R.string.BASE_URL)+"credit_amount.php?userid="+sharedpreferences.getString(UserId, "").toString();
	               url = url.replace(" ", "%20");
	               
	                String customerType = "";
	                try {
	                      JSONParser parser = new JSONParser();
	                      JSONObject object = parser.getJSONFromUrl(url);
	                      JSONArray jArray = object.getJSONArray("results");
	                      for (int i = 0; i < jArray.length(); i++) {
	                           JSONObject jObj = jArray.getJSONObject(i);
	                           customerType = jObj.getString("Customer Type");
	                           Editor editor = creditpreferences.edit();
	                           editor.putString(UserCustomerType, jObj.getString("Customer Type").toString());
	                           editor.putString(UserCreditId, jObj.getString("Id").toString());
	                           editor.putString(UserChangePwd, jObj.getString("Change Password Option").toString());
	                           // Limit and block flag are written only for customer type "Credit";
	                           // for other types those keys keep whatever an earlier login stored.
	                           if(customerType.equals("Credit")){
	                           editor.putString(UserCreditLimit, jObj.getString("Credit Limit").toString());
	                           editor.putString(UserCreditBlock, jObj.getString("Block").toString());
	                           }
	                           editor.commit();
	                      }
	                } catch (Exception e) {
	                      e.printStackTrace();
	                }
	               return null;
	        }
	        
	
	        
	        /**
	         * Like every link, it moves on even after a failed request, so HomeActivity is always
	         * reached.
	         */
	        @Override
	        protected void onPostExecute(Boolean result) {
	               super.onPostExecute(result);
	               new GetPrimum().execute();
	        }
	 }
	    
	    /**
	     * Third link: stores premium status from user_premium.php in MyPrimumPrefs.
	     */
	    private class GetPrimum extends AsyncTask<Void, Void, Boolean> {
	        @Override
	        protected Boolean doInBackground(Void...params) {
	               String url = getString(R.string.BASE_URL)+"user_premium.php?userid="+sharedpreferences.getString(UserId, "").toString();
	               url = url.replace(" ", "%20");
	               
	                String customerType = "";
	                try {
	                      JSONParser parser = new JSONParser();
	                      JSONObject object = parser.getJSONFromUrl(url);
	                      JSONArray jArray = object.getJSONArray("results");
	                      int cou = jArray.length();
	                      // No rows means no premium record: type "0" is saved and the other keys
	                      // are left as they were.
	                      if(cou==0){
	                    	  Editor editor = primumpreferences.edit();
                              editor.putString(UserPrimumType, "0");
                              editor.commit();
	                      }else{
	                      for (int i = 0; i < jArray.length(); i++) {
	                           JSONObject jObj = jArray.getJSONObject(i);
	                           customerType = jObj.getString("Isactive");
	                           Editor editor = primumpreferences.edit();
	                           editor.putString(UserPrimumType, customerType);
	                           editor.putString(UserPrimumId, jObj.getString("Id").toString());
	                           editor.putString(UserPrimumChangePwd, jObj.getString("Password Change").toString());
	                           // Only an Isactive value of "1" stores the credit amount; other
	                           // values keep any earlier limit.
	                           if(customerType.equals("1")){
	                           editor.putString(UserprimumLimit, jObj.getString("Credit Amount").toString());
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
	               new GetAgent().execute();
	        }
	 }
	    
	    /**
	     * Last link: stores the agent record from user_agent.php in MyAgentmPrefs, then opens
	     * HomeActivity.
	     */
	    private class GetAgent extends AsyncTask<Void, Void, Boolean> {
	        @Override
	        protected Boolean doInBackground(Void...params) {
	               String url = getString(R.string.BASE_URL)+"user_agent.php?userid="+sharedpreferences.getString(UserId, "").toString();
	               url = url.replace(" ", "%20");
	               
	                String customerType = "";
	                try {
	                      JSONParser parser = new JSONParser();
	                      JSONObject object = parser.getJSONFromUrl(url);
	                      JSONArray jArray = object.getJSONArray("results");
	                      int cou = jArray.length();
	                      // No rows saves only the type "block".
	                      if(cou==0){
	                    	  Editor editor = agentpreferences.edit();
                              editor.putString(UserAgentType, "block");
                              editor.commit();
	                      }else{
	                      for (int i = 0; i < jArray.length(); i++) {
	                           JSONObject jObj = jArray.getJSONObject(i);
	                           customerType = jObj.getString("isactive");
	                           Editor editor = agentpreferences.edit();
	                           editor.putString(UserAgentType, jObj.getString("isactive").toString());
	                           editor.putString(UserAgentId, jObj.getString("id").toString());
	                           editor.putString(UserAgentChangePwd, jObj.getString("Password Change").toString());
	                           editor.putString(UserAgentRId, jObj.getString("R_id").toString());
	                           editor.putString(UserAgentReferEmail, jObj.getString("Referal Email").toString());
	                           editor.putString(UserAgentRType, jObj.getString("Agent Type").toString());
	                           // An "unblock" agent gets the server's credit amount, and any other
	                           // state gets a limit of "0.00", so this key is always rewritten
	                           // when rows exist.
	                           if(customerType.equals("unblock")){
	                           editor.putString(UserAgentLimit, jObj.getString("Credit Amount").toString());
	                           }
	                           else{
	                        	   editor.putString(UserAgentLimit, "0.00");  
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
	               // only the email sign-in path creates this dialog
	               if (logindialog != null) {
	               logindialog.dismiss();
	               }
	               // finish() removes the login screen, so Back from HomeActivity does not return
	               // to it.
	               Intent intent = new Intent(LogInActivity.this, HomeActivity.class);
	  				startActivity(intent);
	  				finish();
	        }
	 }
	    
	    /**
	     * Shown by SignIn and dismissed either by SignIn's failure branch or by GetAgent; it stays
	     * null on the sign-up and Facebook paths.
	     */
	    private ProgressDialog logindialog;
	    
	    /**
	     * List adapter over codelist: each row shows one entry and fills login_code when tapped.
	     */
	    public class SearchListAdapter extends BaseAdapter {
		    Context context;

		    public SearchListAdapter(Context activity) {
		        context = activity;
		    }

		    class Holder {
		        TextView name;
		    }

		    /**
		     * Holder is a field, not a local; each getView call sets it before use, so its value
		     * only matters within one call.
		     */
		    Holder holder = null;

		    @Override
		    public View getView(final int position, View convertView, ViewGroup parent) {
		    	View row = convertView;
				 // A recycled row reuses the Holder stored in its tag instead of looking up the
				 // TextView again.
				 if (convertView == null) {
		                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		                row = inflater.inflate(R.layout.list_item, parent, false);
		                holder = new Holder();
		                holder.name = (TextView) row.findViewById(R.id.txt);
		                row.setTag(holder);
		            } else {
		                holder = (Holder) row.getTag();
		            }
		        
		        holder.name.setText(codelist.get(position).toString());
		    	// A new listener is set on every bind, so a recycled row copies the entry for its
		    	// current position, not the one it first showed.
		    	row.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						login_code.setText(codelist.get(position).toString());
				   }
				});
		        return row;
		    }

		    @Override
		    public int getCount() {
		        return codelist.size();
		    }

		    @Override
		    public Object getItem(int arg0) {

		        return null;
		    }

		    @Override
		    public long getItemId(int arg0) {

		        return 0;
		    }

		}

}
