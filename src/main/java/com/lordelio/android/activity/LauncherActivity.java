/*
 * Picks the first screen at app start. It starts and binds the service, and once the binding
 * connects it reads the stored credentials and a change flag to open registration, sync or the
 * main screen, then closes itself. No routing happens until the service connects, and onDestroy
 * unbinds only if bindService reported success.
 */
package com.lordelio.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.lordelio.android.R;
import com.lordelio.android.service.OistService;
import com.lordelio.android.util.PreferencesUtil;

public class LauncherActivity extends SherlockActivity {

	private static String TAG = "LauncherActivity";

	private ActionBar mActionBar;
	private OistService mService;
	/**
	 * Holds bindService's return value, so doUnbindService only unbinds a connection that was
	 * actually made.
	 */
	private boolean mIsBound = false;
	private PreferencesUtil mPrefs;

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must be set before doBindService runs, because onServiceConnected reads these
		// preferences.
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());

		mActionBar = getSupportActionBar();
		mActionBar.setIcon(R.drawable.ic_logo);
		mActionBar.setDisplayShowTitleEnabled(false);

		doBindService();

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "on destroy");
		super.onDestroy();
		doUnbindService();
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
		 *      android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			mService = ((OistService.LocalBinder) service).getService();
			Log.d(TAG, "serviceConnected");

			Intent i;

			boolean isLoggedIn = true;
			// The user counts as logged in only when both the user and the token are stored; if
			// either is missing, registration opens.
			if (mPrefs.getString("key_auth_user", null) == null
					|| mPrefs.getString("key_auth_token", null) == null) {
				isLoggedIn = false;
			}

			boolean didDBUpdate = mPrefs.getBoolean(
					"key_db_change", false);

			if (isLoggedIn) {
				if (didDBUpdate) {
					// The flag is cleared before leaving, so the sync screen opens once for each
					// flagged change.
					mPrefs.putBoolean("key_db_change", false);

					// ask the service to start the native contact sync before showing the sync screen
					Intent syncIntent = new Intent();
					syncIntent.setAction("native sync");
					sendBroadcast(syncIntent);

					// The bound service serves as the Context for these intents, which is why
					// routing waits for the connection.
					i = new Intent(mService, SyncActivity2.class);
				} else {
					i = new Intent(mService, MainActivity.class);
				}
			} else {
				i = new Intent(mService, RegistrationActivity.class);
			}
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			// Finishing removes this screen from the back stack, so Back does not return to it.
			finish();
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			mService = null;
		}
	};

	private void doBindService() {
		// Starting the service as well as binding keeps it running after onDestroy unbinds.
		startService(new Intent(this, OistService.class));
		mIsBound = bindService(new Intent(this, OistService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

}
