package com.lordelio.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lordelio.android.R;
import com.lordelio.android.http.OistRestClient;
import com.lordelio.android.util.ActivityUtil;
import com.lordelio.android.util.InternetConnectionUtil;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.util.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity page for users to verify their PIN when registering to Oist app.
 * User should be able to enter the right PIN or go back to Registration Activity page in order to enter a different
 * phone number.
 */
public class PinCodeActivity extends SherlockFragmentActivity {

    /**
     * The launching intent must carry both extras. onCreate reads them through getExtras() with no
     * fallback.
     */
    public static final String NUMBER = "NUMBER";
    public static final String VERIFICATION_URL = "VERIFICATION_URL";
    private ActionBar mActionBar;

    // The screen shown now. It is static so that a pending request's callbacks reach the new
    // instance when the activity was recreated while the request ran.
    private static PinCodeActivity mActivity;
    private EditText mPin;
    private TextView mNumber;
    private Button mSignUpButton;
    private Button mTermsButton;
    private ProgressDialog mProgress;
    private PreferencesUtil mPrefs;
    private String TAG = "PinCodeActivity";
    //user's number
    private String mRegNumber;
    private String mVerificationUri;
    private String mProgressMessage = null;
    private String PROGRESS_DIALOG_MESSAGE = "progress_dialog_message";

    /**
     * Assigns the content view as activity_pincode
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pincode);
        mActivity = this;
        mActionBar = getSupportActionBar();
        mActionBar.setIcon(R.drawable.ic_logo);
        mActionBar.setDisplayShowTitleEnabled(false);

        mPrefs = PreferencesUtil.getInstance(this.getApplicationContext());

        // A non-null saved message means a request was in progress when the activity was
        // recreated, so its dialog is shown again.
        if (savedInstanceState != null) {
            mProgressMessage = savedInstanceState.getString(PROGRESS_DIALOG_MESSAGE);

            if (mProgressMessage != null) {
                showProgressDialog(mProgressMessage);
            }
        }

        //get user number and verification url from the intent
        Intent i = getIntent();
        mRegNumber = i.getExtras().getString(NUMBER);
        mVerificationUri = i.getExtras().getString(VERIFICATION_URL);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setTitle("PIN Code");
        mPin = (EditText) findViewById(R.id.pin);

        //sign up button will send user's PIN to the server for verification
        mSignUpButton = (Button) findViewById(R.id.signup_btn);

        mSignUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showProgressDialog("Sending");
                RequestParams params = new RequestParams();

                // The number is formatted the same way as the key_auth_user value stored on
                // success, so the verified number and the saved credential match.
                params.put("user", PhoneUtils.formatNumber(mRegNumber));
                params.put("pin", mPin.getText().toString().trim());
                params.put("client", "android");

                if (InternetConnectionUtil.isOnline(mActivity)) {
                    OistRestClient.post(mVerificationUri, params, new JsonHttpResponseHandler() {

                        // on success start activity that handles syncing contacts and messages
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {

                            // The dialog is dismissed first so the screen is unlocked even if
                            // reading the token fails.
                            mActivity.dismissProgressDialog();

                            //store the credentials and move to Sync Activity
                            try {
                                mPrefs.putString("key_auth_user", PhoneUtils.formatNumber(mRegNumber));
                                // If "token" is missing, key_auth_user has already been written
                                // above but no token is stored, and the activity stays open.
                                mPrefs.putString("key_auth_token", response.getString("token"));

                                Intent i = new Intent(PinCodeActivity.this, SyncActivity.class);
                                // CLEAR_TOP together with finish() leaves this screen off the back
                                // stack.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mActivity.startActivity(i);
                                mActivity.finish();

                            } catch (JSONException e) {
                                // This goes to the String overload with empty content, which only
                                // dismisses again, so no error dialog appears.
                                onFailure(e, "");
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, JSONObject errorResponse) {
                            // Only a "Bad Request" message is shown as an incorrect PIN. Other
                            // errors just close the progress dialog.
                            if ("Bad Request".equalsIgnoreCase(error.getMessage())) {
                                mActivity.displayErrorMsgDialog(getString(R.string.incorrect_pin));
                            }
                            mActivity.dismissProgressDialog();
                        }


                        @Override
                        public void onFailure(Throwable error, JSONArray errorResponse) {
                            mActivity.dismissProgressDialog();
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            mActivity.dismissProgressDialog();

                            // Only this exact content, ignoring case, produces a message. Other
                            // string failures close the dialog silently.
                            if ("Connection timed out".equalsIgnoreCase(content)) {
                                //run on UI thread because this code is executed in background. So you cannot show dialog
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.displayErrorMsgDialog(getString(R.string.no_internet_connection));
                                    }

                                });
                            }
                        }
                    }, null);

                } else {
                    // if no internet connection, display error msg.
                    Log.d(TAG, "no connection");
                    dismissProgressDialog();
                    displayErrorMsgDialog(getString(R.string.no_internet_connection));

                }
            }
        });

        mTermsButton = (Button) findViewById(R.id.terms);
        mTermsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.web_terms_url)));
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            //go back to registration so that a different number can be entered
            case android.R.id.home:
                // The activity finishes before starting registration, so registration replaces
                // this screen.
                Intent i = new Intent(this, RegistrationActivity.class);
                finish();
                startActivity(i);
                break;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The message is null whenever no dialog is showing, so onCreate skips restoring one.
        outState.putString(PROGRESS_DIALOG_MESSAGE, mProgressMessage);
    }

    private void showProgressDialog(String message) {
        // set orientation before showing the progress bar otherwise the orientation
        // may be NONE and so the progress bar may disappear if orientation is changed
        setRequestedOrientation(ActivityUtil.getScreenOrientation(this));
        // The message is kept so onSaveInstanceState can recreate the dialog after the activity is
        // rebuilt.
        mProgressMessage = message;
        mProgress = ProgressDialog.show(this, getString(R.string.app_name), message);
    }

    private void dismissProgressDialog() {
        if (mProgress != null) {
            // Exceptions from dismiss are printed and swallowed, so the fields and orientation
            // below are always reset.
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fields are cleared even when mProgress was already null, so repeat calls are
        // harmless.
        mProgress = null;
        mProgressMessage = null;
        // let the orientation follow the sensor again after the progress bar has been dismissed
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void displayErrorMsgDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
