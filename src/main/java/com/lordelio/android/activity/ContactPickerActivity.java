package com.lordelio.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.ContactPickerFragment;
import com.lordelio.android.activity.listeners.ContactPickerActionListener;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.model.Contact;
import com.lordelio.android.util.PreferencesUtil;

/**
 * Lets the user pick a contact and returns it to the caller as the "contact" extra with RESULT_OK.
 */
public class ContactPickerActivity extends SherlockFragmentActivity implements ContactPickerActionListener {
	private boolean mRefreshView = false;
	private static final String TAG = "ContactPickerActivity";
	private BroadcastReceiver mBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("theme changed")) {
				mRefreshView = true;
			}
		}
	};
	private ActionBar mActionBar;
	private PreferencesUtil mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate, and setApplicationTheme needs mPrefs to
		// be set first.
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());
		setApplicationTheme();
		super.onCreate(savedInstanceState);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.drawable.ic_logo);
		mActionBar.setDisplayShowTitleEnabled(false);

		ContactPickerFragment fragment;

		// If we're being restored from a previous state, reuse the existing
		// fragment instead of adding another one, or else we could end up
		// with overlapping fragments.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity using a
			// fragment transaction.

			fragment = new ContactPickerFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();

		} else {

			// After restoration the fragment is looked up by its container id rather than created
			// again.
			fragment = (ContactPickerFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}

		// A restored fragment is a new instance, so the listener is set on both paths.
		fragment.setListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("theme changed");

		registerReceiver(mBr, filter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// if the theme changed, finish and restart this activity
		if (mRefreshView) {
			mRefreshView = false;
			// Restarts with the same intent so the new theme is applied.
			finish();
			startActivity(getIntent());
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "on destroy");
		super.onDestroy();
		unregisterReceiver(mBr);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// No result is set here, so the caller receives RESULT_CANCELED.
			finish();

			break;

		}

		return true;
	}

	@Override
	public void getSelectedContact(Contact contact) {
		// pass back the selected Contact to the activity
		// that wanted to get the number
		Log.d(TAG, "this should be finished");

		Intent i = new Intent();
		i.putExtra("contact", contact);
		// The picked contact goes back under the "contact" key, and this screen closes.
		setResult(RESULT_OK, i);
		finish();
	}

	private void setApplicationTheme() {
		String theme = mPrefs.getString("key_settings_themes", Constants.THEME_GO_DARK);
		if (theme.equals(Constants.THEME_GO_LIGHT)) {
			setTheme(R.style.Theme_oistlight);
		} else {
			setTheme(R.style.Theme_oist);
		}
	}
}
