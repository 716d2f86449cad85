/*
 * Hosts the message-compose fragment, binds to OistService and sends what the fragment submits
 * through that service. When sending needs SMS consent it shows a request dialog; otherwise it
 * opens the conversation screen and closes itself. The fragment pushes its draft through
 * saveDraft, and the activity keeps that draft for state saving and for the result it returns when
 * a tablet is in landscape. A "theme changed" broadcast only raises a flag, and onResume acts on
 * it by restarting the activity so the new theme applies.
 */
package com.lordelio.android.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.BubbleAutoCompleteTextView;
import com.lordelio.android.activity.fragment.NewMessageFragment;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.MessagingResult;
import com.lordelio.android.service.OistService;
import com.lordelio.android.util.ActivityUtil;
import com.lordelio.android.util.PreferencesUtil;

import java.util.ArrayList;

/**
 * Activity in which you can compose and send new messages.
 */
public class NewMessageActivity extends SherlockFragmentActivity implements NewMessageFragment.NewMessageListener {
    private static String TAG = "NewMessageActivity";
    private ActionBar mActionBar;

    private boolean mIsBound = false;
    /**
     * Set by mBr and cleared in onResume, so a theme change while this screen is in the background
     * is applied once, when it returns.
     */
    private boolean mRefreshView = false;
    private boolean canceled = false;

    /**
     * The last values passed to saveDraft; they go into the saved state and into the result
     * returned on a tablet in landscape.
     */
    private String draftBody;
    private ArrayList<Contact> draftContacts;

    private PreferencesUtil mPrefs;
    private BubbleAutoCompleteTextView phoneNum;

    // Listens for theme change. If it receives that event then it refreshes the view.
    private BroadcastReceiver mBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string must match the one added to the filter in onCreate, or the
            // receiver never fires.
            if (intent.getAction().equals("theme changed")) {
                mRefreshView = true;
            }
        }
    };

    /**
     * mService is null until binding completes and again after a disconnect; sendMessage calls it
     * directly, so it relies on the connection being up.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((OistService.LocalBinder) service).getService();
            Log.d(TAG, "serviceConnected");
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    private OistService mService;

    /**
     * Called when first time activity is launched
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mPrefs = PreferencesUtil.getInstance(getApplicationContext());

        super.onCreate(savedInstanceState);
        // Runs before the fragment adds any views, because a theme only affects views created
        // after it is set.
        setApplicationTheme();

        // if screen rotates in tablet then go back to messages
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (getResources().getBoolean(R.bool.isTablet))) {
            // Restores the draft that onSaveInstanceState stored under the same "body" and
            // "recipient" keys; on a fresh launch both stay null and the result carries nulls.
            if (savedInstanceState != null) {
                draftBody = savedInstanceState.getString("body");
                draftContacts = (ArrayList<Contact>) savedInstanceState.getSerializable("recipient");
            }

            Intent i = new Intent();
            i.putExtra("body", draftBody);
            i.putExtra("recipient", draftContacts);
            setResult(RESULT_OK, i);
            // finish() does not end onCreate; the setup below still runs, and onDestroy later
            // undoes the binding and the receiver registration.
            finish();
        }

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setIcon(R.drawable.ic_logo);
        mActionBar.setDisplayShowTitleEnabled(false);

        NewMessageFragment fragment;
        // On a fresh start the fragment is created with the launch extras; after recreation the
        // fragment manager has already restored it, so it is found by its container id instead.
        if (savedInstanceState == null) {
            fragment = new NewMessageFragment();
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            fragment = (NewMessageFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        // The listener must be set on every creation because each recreation gives a new activity
        // instance.
        fragment.setListener(this);

        doBindService();

        IntentFilter filter = new IntentFilter();
        filter.addAction("theme changed");

        // register receiver to listen to theme change event
        registerReceiver(mBr, filter);

    }


    /**
     * Restarts the activity if the theme has changed while it was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mRefreshView) {
            // The flag is cleared first; the restarted activity reads the theme again in
            // setApplicationTheme.
            mRefreshView = false;
            finish();
            startActivity(getIntent());
        }

    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getSupportMenuInflater().inflate(R.menu.activity_new_message, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.contacts:
                Intent intent = new Intent(this, ContactPickerActivity.class);
                // The picked contact comes back through onActivityResult under
                // REQUEST_CONTACT_PICKER.
                startActivityForResult(intent, Constants.REQUEST_CONTACT_PICKER);
                break;
        }

        // Returns true for every item, including ones no case handles.
        return true;
    }

    @Override
    public void sendMessage(String recipient, String body) {
        MessagingResult result = mService.sendMessage(recipient, body);
        // RequestSMS hands the service's pending messages to a dialog that targets
        // MessagesActivity for this recipient; any other status goes straight to the conversation.
        if (result.getStatus() == MessagingResult.Status.RequestSMS) {
            ActivityUtil.launchRequestSMSDialog(this, mService, result.getMessages(), MessagesActivity.class, recipient);
        } else {
            // Go to messages conversation screen and finish this activity
            Intent i = new Intent(this, MessagesActivity.class);
            i.putExtra("contact", recipient);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "on destroy");
        super.onDestroy();
        doUnbindService();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mBr);
    }

    private void setApplicationTheme() {
        // Defaults to the dark theme; any stored value other than THEME_GO_LIGHT also gives
        // Theme_oist.
        String theme = PreferencesUtil.getInstance(this).getString("key_settings_themes", Constants.THEME_GO_DARK);

        if (theme.equals(Constants.THEME_GO_LIGHT)) {
            this.setTheme(R.style.Theme_oistlight);
        } else {
            this.setTheme(R.style.Theme_oist);
        }
    }

    private void doBindService() {
        // The service is started as well as bound, so by Android's rules it keeps running after
        // this activity unbinds.
        startService(new Intent(this, OistService.class));
        // bindService reports whether binding was started; doUnbindService relies on this flag.
        mIsBound = bindService(new Intent(this, OistService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        // Guards against unbinding when binding failed or has already been undone.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Handles the results of the recording screen and the contact picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recording finished: open the conversation with the contact, otherwise tell the fragment it was canceled.
        if (requestCode == Constants.REQUEST_RECORDING) {
            NewMessageFragment fragment = (NewMessageFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

            // The returned data is read only on RESULT_OK, where it carries the contact whose
            // conversation is opened.
            if (resultCode == RESULT_OK) {
                String contact = data.getStringExtra("contact");
                Intent i = new Intent(this, MessagesActivity.class);
                i.putExtra("contact", contact);
                startActivity(i);

                finish();
            } else {
                fragment.onRecordingCanceled();
            }
        } else if (requestCode == Constants.REQUEST_CONTACT_PICKER) {
            NewMessageFragment fragment = (NewMessageFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (resultCode == RESULT_OK) {
                Contact contact = (Contact) data.getSerializableExtra("contact");
                // Once the fragment holds MAX_NO_OF_CONTACTS_COMPOSE_MSG contacts, a newly picked
                // contact is dropped without notice.
                if (fragment.getContacts().size() < Constants.MAX_NO_OF_CONTACTS_COMPOSE_MSG) {
                    fragment.appendContact(contact);
                }
            }
        }
    }

    /**
     * save the entered data in case of rotation or if app gets killed
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        NewMessageFragment newMessageFragment = (NewMessageFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

        super.onSaveInstanceState(outState);

        // Saves the draft held by this activity from earlier saveDraft calls, not text read from
        // the fragment now.
        if (newMessageFragment != null) {
            outState.putString("body", draftBody);
            outState.putSerializable("recipient", draftContacts);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Runs for every menu item before super passes it on; only Home also sets a canceled
        // result carrying the launching intent.
        canceled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED, getIntent());
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        canceled = true;
        // Returns the launching intent with RESULT_CANCELED so the caller can tell the user left
        // without sending.
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    @Override
    public void saveDraft(ArrayList<Contact> recipients, String body) {
        // Called by the fragment so that the activity always holds the latest draft for saving and
        // for the tablet result.
        draftContacts = recipients;
        draftBody = body;
    }

}
