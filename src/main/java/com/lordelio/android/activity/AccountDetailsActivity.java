/*
 * Hosts the account details screen. On first creation it adds an AccountDetailsFragment as the
 * whole content, and it starts and binds OistService so that credits are requested once the
 * service connects. The theme stored in preferences is applied before the base onCreate. A "theme
 * changed" broadcast marks the view stale, so the next onResume restarts the activity under the
 * new theme. The receiver and service binding made in onCreate are released in onDestroy, and the
 * Up button simply finishes.
 */
package com.lordelio.android.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.AccountDetailsFragment;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.service.OistService;
import com.lordelio.android.util.PreferencesUtil;

public class AccountDetailsActivity extends SherlockFragmentActivity {
	private BroadcastReceiver mBr;
	private ActionBar mActionBar;
	private OistService mService;
	private boolean mRefreshView = false;
	private PreferencesUtil mPrefs;
	/**
	 * Set when the activity is recreated from saved state, so a reconnecting service does not
	 * request credits a second time. It is false on a fresh start.
	 */
	private boolean areCreditsAlreadyLoaded;

	boolean mIsBound;
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        mService = ((OistService.LocalBinder)service).getService();
	        if (!areCreditsAlreadyLoaded)
	        	mService.getCredits();
	    }
	    public void onServiceDisconnected(ComponentName className) {
	        mService = null;
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());
		// Must run before super.onCreate so the chosen style applies when the window and action
		// bar are built.
		setApplicationTheme();
		
		super.onCreate(savedInstanceState);
		
		AccountDetailsFragment accountDetailsFragment;
		if (savedInstanceState != null) {
			areCreditsAlreadyLoaded = true;
		} else {
			areCreditsAlreadyLoaded = false;
			accountDetailsFragment = new AccountDetailsFragment();
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().add(android.R.id.content, accountDetailsFragment).commit();
			accountDetailsFragment = (AccountDetailsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		mActionBar = getSupportActionBar();
		mActionBar.setTitle(getString(R.string.account));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		mBr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("theme changed")) {
					mRefreshView  = true;
				} else if (action.equals("credits updated")) {
					// No action needed.
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("credits updated");
		filter.addAction("theme changed");
		
		doBindService();
		registerReceiver(mBr, filter);
	}
	
	 private void doBindService() {
		 	// Starting the service as well as binding keeps it running after this activity unbinds
		 	// in onDestroy. mIsBound records whether the bind succeeded, so unbinding is only
		 	// attempted in that case.
		 	startService(new Intent(this, OistService.class));
	        mIsBound = bindService(new Intent(this, OistService.class), mConnection, Context.BIND_AUTO_CREATE);
	    }
	    private void doUnbindService() {
	        if (mIsBound) {
	            unbindService(mConnection);
	            mIsBound = false;
	        }
	    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Restarting with the same intent recreates the activity, so setApplicationTheme runs
		// again with the new preference. The flag is cleared first.
		if (mRefreshView) {
			mRefreshView = false;
			finish();
			startActivity(getIntent());
      	}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Reports every item as handled, including ones not matched above.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// a failure here is only printed.
		try {
			unregisterReceiver(mBr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		doUnbindService();
	}
	
	private void setApplicationTheme() {
		// Any stored value other than THEME_GO_LIGHT, including no stored value, falls back to the
		// dark theme.
		String theme = mPrefs.getString("key_settings_themes", Constants.THEME_GO_DARK);
		
		if (theme.equals(Constants.THEME_GO_LIGHT)) {
			setTheme(R.style.Theme_oistlight);
		} else {
			setTheme(R.style.Theme_oist);
		}
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
