/*
 * Asks the user whether contacts should sync. The sync button turns auto sync on, broadcasts
 * "native sync" and opens SyncActivity2; the skip button turns auto sync off and opens
 * MainActivity. Both paths write the choice to the default shared preferences under
 * key_contact_auto_sync and then finish this screen. While the screen is open it starts and binds
 * the local OistService, which logs in to XMPP once connected if the user is logged in; onDestroy
 * releases the binding.
 */
package com.lordelio.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordelio.android.R;
import com.lordelio.android.service.OistService;
import com.lordelio.android.util.PreferencesUtil;

public class SyncActivity extends SherlockFragmentActivity {
	private ActionBar mActionBar;
	private Button mSyncButton;
	private Button mSkipButton;
	private PreferencesUtil mPrefUtil;
	private OistService mService;
	private boolean mIsBound=false;
	private static final String TAG="SyncActivity";
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);
		mActionBar=getSupportActionBar();
		mActionBar.setIcon(R.drawable.ic_logo);
		mActionBar.setDisplayShowTitleEnabled(false);
		
		mPrefUtil=PreferencesUtil.getInstance(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSyncButton=(Button)findViewById(R.id.sync);
		mSyncButton.setOnClickListener(new View.OnClickListener() {		 
			@Override
			public void onClick(View v) {
				Log.d(TAG,"sync button");
				loadNextActivity(true);
			}
		});
		
		mSkipButton=(Button)findViewById(R.id.skip);
		mSkipButton.setOnClickListener(new View.OnClickListener() {		 
			@Override
			public void onClick(View v) {
				Log.d(TAG,"skip button");
				loadNextActivity(false);
			}
		});
		doBindService();
	}
	
	private void loadNextActivity(boolean autoSync){
		if(autoSync){
			// This flag is kept in the app's own preference helper, separate from the default
			// shared preferences written below.
			mPrefUtil.putBoolean("contacts changed", true);
			Intent intent=new Intent();
			intent.setAction("native sync");
			sendBroadcast(intent);
		}
		// commit writes synchronously, so the stored choice is in place before the next screen
		// starts and reads it.
		prefs.edit().putBoolean("key_contact_auto_sync", autoSync).commit();
		Intent i = new Intent(this, autoSync?SyncActivity2.class:MainActivity.class);
        startActivity(i);    		
        finish();
	}
	@Override
	protected void onDestroy(){
		Log.d(TAG,"on destroy");
		super.onDestroy();
		doUnbindService();
	}
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // Keep the local service instance and log in to XMPP if the user is logged in.
	        mService = ((OistService.LocalBinder)service).getService();
	        Log.d(TAG,"serviceConnected");
	        if(PreferencesUtil.getInstance(mService.getApplicationContext()).isLoggedIn())
	        	mService.loginXMPP();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // Drop the reference once the service is disconnected.
	        mService = null;
	    }
	};

	private void doBindService() {
		// Because the service is started as well as bound, it keeps running after this screen
		// unbinds.
		startService(new Intent(this, OistService.class));
	    // Bind to the service using its explicit class name.
	    mIsBound=bindService(new Intent(this, OistService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
	    // mIsBound holds what bindService returned, so unbinding is skipped if the bind failed or
	    // has already been undone.
	    if (mIsBound) {
	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
  }
