/*
 * Runs the first step of registration, where the user signs up either with a phone number verified
 * by an SMS PIN or through a Facebook login. On the phone path, the Next button builds the number
 * and asks for confirmation. An account lookup then returns the PIN request and verification URLs,
 * and a successful PIN request opens PinCodeActivity. On the Facebook path, a read session with
 * email permission leads to a Graph "me" request, an account lookup and a post of the user id and
 * token to the returned registration URI. The fields number, fb_user_id, fb_access_token and
 * pinVerificationUrl carry values between these asynchronous callbacks, and each request is
 * wrapped by showProgressDialog and dismissProgressDialog.
 */
package com.lordelio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lordelio.android.R;
import com.lordelio.android.adapter.CountryAdapter;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.http.OistRestClient;
import com.lordelio.android.util.ActivityUtil;
import com.lordelio.android.util.InternetConnectionUtil;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.util.PreferencesUtil;
import com.lordelio.android.util.TelephonyUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays the first screen of registration process
 */

public class RegistrationActivity extends SherlockFragmentActivity {

	private ActionBar mActionBar;
	
	/**
	 * Set to this in onCreate, so that anonymous listeners and response handlers can pass the
	 * activity as a Context.
	 */
	private RegistrationActivity mActivity;
	
	private ProgressDialog mProgress;

	private Spinner mPrefixes;

	private EditText mNumber;

	private Button mLogin;
	
	private Button mFaceBook;
	
	/**
	 * Text of the progress dialog now shown, or null when none is shown; onSaveInstanceState
	 * writes it into the saved Bundle.
	 */
	private String mProgressMessage = null;

	/**
	 * Filled from the account lookup reply; the PIN request is posted to this URL.
	 */
	private String pinRequestUrl;

	/**
	 * Filled together with pinRequestUrl and handed to PinCodeActivity as VERIFICATION_URL.
	 */
	private String pinVerificationUrl;

	/**
	 * Entries of R.array.prefixes; they back the spinner and are matched against the SIM number in
	 * getSupportedPrefixPosition.
	 */
	private String[] mCountryCodes;
	
	private String TAG = "RegistrationActivity";
	
	private String PROGRESS_DIALOG_MESSAGE = "progress_dialog_message";
	
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	 
	/**
	 * Read permissions asked for when the Facebook session opens.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("email");
	
	/**
	 * Set by the session callback once the session is open; read later when posting to the
	 * Facebook registration URI.
	 */
	private String fb_access_token;
	
	/**
	 * Set from the Graph "me" reply just before the account lookup, so it is filled before
	 * jsonGetInfoOnOistAccountHandler needs it.
	 */
	private String fb_user_id;
	
	private TextView mTitle;
	
	/**
	 * Full number, prefix followed by typed digits, set on each Next click and read by the confirm
	 * listener and both PIN handlers.
	 */
	private String number;
	
	private PreferencesUtil mPrefs;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		mActivity = this;
		
		mActionBar = getSupportActionBar();
		mActionBar.setIcon(R.drawable.ic_logo);
		mActionBar.setDisplayShowTitleEnabled(false);

		// The adapter and getSupportedPrefixPosition both use this array, so spinner positions and
		// array indexes match.
		mCountryCodes = getResources().getStringArray(R.array.prefixes);
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());
		mPrefixes = (Spinner) findViewById(R.id.prefix_spinners);
		mPrefixes.setAdapter(new CountryAdapter(mActivity, android.R.layout.simple_spinner_item, mCountryCodes));

		mNumber = (EditText) findViewById(R.id.reg_num);
				
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText(Html.fromHtml(getString(R.string.registration_title)));

		mLogin = (Button) findViewById(R.id.login_btn);
		mLogin.setOnClickListener(nextButtonClickListener);

		mFaceBook = (Button) findViewById(R.id.fb_login_btn);
		mFaceBook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (InternetConnectionUtil.isOnline(mActivity)) {
					Session session = Session.getActiveSession();
					// The dialog opens before the session; it is closed in the status callback
					// when the session is not open, or by the server response handlers.
					showProgressDialog(getString(R.string.pd_lbl_connecting_to_fb));
					
					if (session == null) {
						session = new Session(mActivity);				
					}
					
					// Because allowLoginUI is true, openActiveSession always makes a new session
					// active and opens it for read, so the login screen may appear.
					openActiveSession(mActivity, true, statusCallback, PERMISSIONS);
				} else {
					Log.d(TAG, "no connection");
					displayErrorMsgDialog(getString(R.string.no_internet_connection));
				}
			}
		});
				
        // Prefills the form from the SIM line number when telephony is available; this local
        // number hides the field of the same name, which stays unset until Next is pressed.
        TelephonyUtil tu = TelephonyUtil.getInstance(this);
        if (tu.isTelephonyAvailable()) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String number = PhoneUtils.formatNumber(tm.getLine1Number());
            if (number != null) {
            	// A leading "+" is added so the number can match prefix entries by startsWith.
            	if (!number.startsWith("+")) {
            		number = "+"+number;
            	}
            	// For example, with the number "+441234567" and an entry "+44", the spinner
            	// selects that entry and the field gets "1234567"; with no match the form stays
            	// empty.
            	int prefixPosition = getSupportedPrefixPosition(number);
            	if (prefixPosition != -1) {
            		mPrefixes.setSelection(prefixPosition);
            		mNumber.setText(number.substring(mCountryCodes[prefixPosition].length()));
            	}
            }
        }
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login result to the active session so it can finish opening and call
        // SessionStatusCallback.
        Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
    }
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The Facebook session is saved along with the progress text so that both survive
	    // recreation of the activity.
	    outState.putString(PROGRESS_DIALOG_MESSAGE, mProgressMessage);	    
	    Session session = Session.getActiveSession();
	    Session.saveSession(session, outState);

	}
	
	private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (InternetConnectionUtil.isOnline(mActivity)) {
				// Joins the spinner item's string with the typed digits, e.g. "+44" and "1234567"
				// give "+441234567"; no request is sent until the dialog's Ok is pressed.
				number = mPrefixes.getSelectedItem() + "" + mNumber.getText().toString();
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						RegistrationActivity.this);
				alertBuilder
						.setTitle(getString(R.string.mobile_num_reg_popup_title))
						.setMessage(getString(R.string.registration_alert).replace("[NUMBER]", number))
						.setPositiveButton("Ok", confirmSendToMobListener)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = alertBuilder.create();
				alert.show();
			} else {
				Log.d(TAG, "no connection");
				displayErrorMsgDialog(getString(R.string.no_internet_connection));
			}
		}
	};
	
	/**
	 * Callback method for Facebook
	 */
	JsonHttpResponseHandler jsonGetInfoOnOistAccountHandler = new JsonHttpResponseHandler() {
		// Reads facebook_registration.facebook_registration_uri and posts fb_id and fb_token
		// there, with jsonFacebookRegistrationHandler handling the reply; a missing key throws
		// JSONException, which goes to the String overload with empty content and shows the
		// generic error.
		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			try {				
				String facebook_registration_uri = response.getJSONObject("facebook_registration").getString("facebook_registration_uri");
				Log.d(TAG, "facebook_registration_uri = "+facebook_registration_uri);
				Log.d(TAG, "user.getId() = "+fb_user_id);
				
				RequestParams params = new RequestParams();
				params.put("fb_id", fb_user_id);
				params.put("fb_token", fb_access_token);	
				OistRestClient.post(facebook_registration_uri, params, jsonFacebookRegistrationHandler, null);									
			} catch (JSONException e) {
				onFailure(e, "");
			}
		}
		
		@Override
		public void onFailure(Throwable error, JSONObject errorResponse) {
			// The toast appears only when the error body has an "err" string; the progress dialog
			// is dismissed in every case.
			String facebook_error = null;
			try {
				facebook_error = errorResponse.getString("err");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			if (facebook_error != null) {
				if (facebook_error.equals("CTM004") || facebook_error.equals("CTM013") || facebook_error.equals("CTM500")) {
					
				}
				
				Toast.makeText(mActivity, R.string.error_system_or_generic, Toast.LENGTH_LONG).show();
			}
			
			dismissProgressDialog();
		}
		
		@Override
		public void onFailure(Throwable error, JSONArray errorResponse) {
			displayToast(getString(R.string.error_system_or_generic));
			dismissProgressDialog();
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			dismissProgressDialog();
			// A "Connection timed out" message gives the no-connection dialog, posted through
			// runOnUiThread; any other content gives a generic toast.
			if (content.equalsIgnoreCase("Connection timed out")) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						displayErrorMsgDialog(getString(R.string.no_internet_connection));
					}
				});
			} else {
				displayToast(getString(R.string.error_system_or_generic));
			}
		}
	};
	
	/**
     * Callback method for Facebook
     */
    JsonHttpResponseHandler jsonFacebookRegistrationHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            try {
                if (response.getString("oist_id") != null) {
                    mPrefs.putString("key_auth_user", response.getString("oist_id"));
                    mPrefs.putString("key_auth_token", response.getString("token"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("Thank you for joining. Your Oist! number is " +
                                       response.getString("oist_id") + ".");
                    builder.setPositiveButton("Continue",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(RegistrationActivity.this, SyncActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    onFailure(null, "failed");
                }
            } catch (JSONException e) {
                onFailure(e, "");
            }
            // Also runs after the failure paths above, which have already dismissed;
            // dismissProgressDialog checks mProgress for null, so a second call does nothing.
            dismissProgressDialog();
        }
        
        @Override
        public void onFailure(Throwable error, JSONObject errorResponse) {
            // Same handling as the lookup handler: a toast only when an "err" string is present,
            // then the dialog is dismissed.
            String facebook_error = null;
            try {
                facebook_error = errorResponse.getString("err");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if (facebook_error != null) {
                if (facebook_error.equals("CTM004") || facebook_error.equals("CTM013") || facebook_error.equals("CTM500")) {

                }

                Toast.makeText(mActivity, R.string.error_system_or_generic, Toast.LENGTH_LONG).show();
            }

            dismissProgressDialog();
        }

        @Override
        public void onFailure(Throwable error, JSONArray errorResponse) {
            displayToast(getString(R.string.error_system_or_generic));
            dismissProgressDialog();
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // This overload dismisses after choosing the message, the opposite order from the
            // lookup handler, with the same visible result.
            if (content.equalsIgnoreCase("Connection timed out")) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        displayErrorMsgDialog(getString(R.string.no_internet_connection));
                    }
                });
            } else {
                displayToast(getString(R.string.error_system_or_generic));
            }
            dismissProgressDialog();
        }
    };
	
	/**
	 * Callback method which is executed after requesting the PIN
	 */
	private JsonHttpResponseHandler jsonRequestForPinResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			dismissProgressDialog();
			try {
				if (response.getString("result") != null) {
					Intent i = new Intent(RegistrationActivity.this,
							PinCodeActivity.class);
					// NUMBER is the number as built from the spinner and text field, while the
					// server request used PhoneUtils.formatNumber of it.
					i.putExtra("NUMBER", number);
					i.putExtra("VERIFICATION_URL", pinVerificationUrl);
					startActivity(i);
					finish();
				} else {
					onFailure(null, "failed");
				}
			} catch (JSONException e) {
				onFailure(e, "");
			}
		}

		@Override
		public void onFailure(Throwable error, JSONObject errorResponse) {
			dismissProgressDialog();
			if (error.getMessage().equalsIgnoreCase("Conflict")) {
				displayErrorMsgDialog(getString(R.string.blocked_blacklisted_user));
			} else {
				displayErrorMsgDialog(getString(R.string.invalid_number));
			}
		}

		@Override
		public void onFailure(Throwable error, JSONArray errorResponse) {
			displayToast(getString(R.string.error_system_or_generic));
			dismissProgressDialog();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			dismissProgressDialog();
			if (content.equalsIgnoreCase("Connection timed out")) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						displayErrorMsgDialog(getString(R.string.no_internet_connection));
					}
				});
			} else {
				displayToast(getString(R.string.error_system_or_generic));
			}
		}
	};

	/**
	 * Callback method which executed after getting URLs for request PIN and Verify PIN
	 */
	private JsonHttpResponseHandler jsonRequestURLforPinResponseHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			try {
				PreferencesUtil prefs = PreferencesUtil.getInstance(getApplicationContext());
				JSONObject smsPinVerification = (response.getJSONObject("token_mechs")).getJSONObject("sms_pin_verification");
				// With no "carrier" key, the stored preferences are left as they were. A carrier
				// is stored only if it is non-empty, is in Constants.Carrier.PHCarriers and comes
				// with sms_short_code; any other carrier is stored as "OTHER".
				if (response.has("carrier")) {
					String carrier = response.getString("carrier");
					if (carrier != null && !TextUtils.isEmpty(carrier) && Constants.Carrier.PHCarriers.contains(carrier) && response.has("sms_short_code")) {
						prefs.putString("key_carrier", carrier);
						String smsShortCode = response.getString("sms_short_code");
						prefs.putString("key_sms_short_codes", smsShortCode);
					}
					else {
						prefs.putString("key_carrier", "OTHER");
					}
				}					
				pinRequestUrl = smsPinVerification.getString("pin_request_uri");
				pinVerificationUrl = smsPinVerification.getString("pin_verif_uri");
				RequestParams params = new RequestParams();
				params.put("user", PhoneUtils.formatNumber(number));
				params.put("client", "android");
				OistRestClient.requestForPin(pinRequestUrl, params, jsonRequestForPinResponseHandler, null);
			} catch (JSONException e) {
				onFailure(e, "");
			}
		}

		// A JSON error body goes on to the String overload below with empty content, which
		// closes the dialog and shows the generic error.
		@Override
		public void onFailure(Throwable error, JSONObject errorResponse) {
			onFailure(error, "");
		}

		@Override
		public void onFailure(Throwable error, JSONArray errorResponse) {
			onFailure(error, "");
		}

		@Override
		public void onFailure(Throwable error, String content) {
			dismissProgressDialog();
			// Only a timeout shows the no-connection dialog.
			if (content.equalsIgnoreCase("Connection timed out")) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						displayErrorMsgDialog(getString(R.string.no_internet_connection));
					}
				});
			} else {
				displayToast(getString(R.string.error_system_or_generic));
			}
		}
	};

	private DialogInterface.OnClickListener confirmSendToMobListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			showProgressDialog(getString(R.string.pd_lbl_sending));
			OistRestClient.getInfoOnOistAccount(PhoneUtils.formatNumber(number),
					OistRestClient.AccountType.MOBILE, null,
					jsonRequestURLforPinResponseHandler);
		}
	};
	
	/**
	 * Returns the index of the first prefix that starts the number, or -1. Array order matters
	 * when one entry starts another, e.g. "+1" listed before "+12" would match "+1234".
	 */
	private int getSupportedPrefixPosition(String number) {
		final int size = mCountryCodes.length;
		for (int i = 0; i < size; i++) {
			if (number.startsWith(mCountryCodes[i])) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Locks the current screen orientation so rotation cannot recreate the activity while a
	 * request is pending. Only the first call creates a dialog; later calls update
	 * mProgressMessage but not the text on the dialog already showing.
	 */
	private void showProgressDialog(String message) {
		setRequestedOrientation(ActivityUtil.getScreenOrientation(this));
		mProgressMessage = message;
		if (mProgress == null) {
			mProgress = ProgressDialog.show(this, getString(R.string.app_name), message);	
		}
	}
	
	/**
	 * Safe to call repeatedly or with no dialog shown; it clears the stored message and gives
	 * rotation back to the sensor.
	 */
	private void dismissProgressDialog() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		mProgress = null;
		mProgressMessage = null;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	/**
	 * Dismisses a dialog still showing when the activity is destroyed, so its window does not
	 * outlive the activity.
	 */
	public void onDestroy(){		
		super.onDestroy();
		if (mProgress!=null) {
			mProgress.dismiss();
		}
	}
	
	/**
	 * Shows a dialog with the app name as title and a single OK button that only closes it.
	 */
	private void displayErrorMsgDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Displays a Toast
	 * 
	 * @param message
	 *            the text to show in the Toast
	 */
	private void displayToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Reacts to each Facebook session change. When the session is open it shows the signing-up
	 * dialog, keeps the access token and starts a "me" request; a returned user leads to a
	 * FACEBOOK account lookup. A cancel, or an error message containing "denied", shows the
	 * permission toast, and other errors show the generic toast.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d(TAG, "SessionStatusCallback");
			if (exception == null) {
				if (session.isOpened()) {
					showProgressDialog(getString(R.string.pd_lbl_signing_up_via_fb));
					fb_access_token = session.getAccessToken();
					
					Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								fb_user_id = user.getId();
								Log.d(TAG, "name is: " + user.getName());
								OistRestClient.getInfoOnOistAccount(fb_user_id, OistRestClient.AccountType.FACEBOOK, null,jsonGetInfoOnOistAccountHandler);
							}
						}
					});
					
					Request.executeBatchAsync(request);
					
				} else {
                    // A state that is not open and has no error ends the attempt by closing the
                    // dialog.
                    dismissProgressDialog();
                    Log.d(TAG, "not logged in via FB");
                }
			} else {				
                if (exception instanceof FacebookOperationCanceledException) {
					Toast.makeText(mActivity, R.string.error_fb_permission_denied, Toast.LENGTH_LONG).show();
				} else {
					exception.printStackTrace();
					String message = exception.getMessage();
					if (message != null && message.contains("denied")) {
						Toast.makeText(mActivity, R.string.error_fb_permission_denied, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mActivity, R.string.error_system_or_generic, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Always builds a new Session instead of reusing the active one. It is made active and opened
	 * only if it loaded a cached token or allowLoginUI is true; otherwise null is returned and
	 * nothing is opened.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions) {
	    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
	    Session session = new Session.Builder(activity).build();
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
	        Session.setActiveSession(session);
	        session.openForRead(openRequest);
	        return session;
	    }
	    return null;
	}
}
