package com.lordelio.android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.ContactPickerFragment2;
import com.lordelio.android.activity.listeners.ContactPickerActionListener;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.model.Contact;
import com.lordelio.android.service.OistService;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.util.PreferencesUtil;

/**
 * Picks an existing contact to receive the number passed in "key_add_to_contact", then opens
 * AddEditContactActivity with both. It also listens for the outcome of adding a contact.
 */
public class ContactPickerActivity2 extends SherlockFragmentActivity implements ContactPickerActionListener {
	private boolean mRefreshView = false;
	private static final String TAG = "ContactPickerActivity";
	private ContactPickerActivity2 mActivity;
	private OistService mService;
	private boolean mIsBound;
	private ProgressDialog mProgress;
	private String addToContact;
	/**
	 * "contact added" dismisses the progress dialog and closes this screen. "contact add error"
	 * dismisses it and shows a toast but keeps the screen open.
	 */
	private BroadcastReceiver mBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("theme changed")) {
				mRefreshView = true;
			}

			if (action.equals("contact added")) {
				dismissProgressDialog();
				mActivity.finish();
			}

			if (action.equals("contact add error")) {
				dismissProgressDialog();
				Toast.makeText(mActivity.getApplicationContext(), getString(R.string.contact_invalid), Toast.LENGTH_LONG).show();
			}
		}
	};
	private ActionBar mActionBar;
	private PreferencesUtil mPrefs;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mService = ((OistService.LocalBinder) iservice).getService();
			Log.d(TAG, "serviceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mService = null;

		}
	};

	private void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process (and thus won't be
		// supporting component replacement by other applications).
		startService(new Intent(this, OistService.class));

		mIsBound = bindService(new Intent(this, OistService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());
		setApplicationTheme();
		// Binding is asynchronous, so mService remains null for the rest of onCreate until
		// onServiceConnected runs on the main thread.
		doBindService();
		super.onCreate(savedInstanceState);
		// This is null when the extra is absent; it is only read in getSelectedContact.
		addToContact = getIntent().getStringExtra("key_add_to_contact");
		mActivity = this;

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setIcon(R.drawable.ic_logo);
		mActionBar.setDisplayShowTitleEnabled(false);

		ContactPickerFragment2 fragment;

		// If we're being restored from a previous state, reuse the existing
		// fragment instead of adding another one, or else we could end up
		// with overlapping fragments.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity using a
			// fragment transaction.

			fragment = new ContactPickerFragment2();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();

		} else {

			fragment = (ContactPickerFragment2) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}

		// A restored fragment is a new instance, so the listener is set on both paths.
		fragment.setListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("theme changed");
		filter.addAction("contact added");
		// All three actions must be registered for the receiver above to hear them.
		filter.addAction("contact add error");

		registerReceiver(mBr, filter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// if the theme changed, finish and restart this activity
		if (mRefreshView) {
			mRefreshView = false;
			finish();
			startActivity(getIntent());
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "on destroy");
		super.onDestroy();
		unregisterReceiver(mBr);
		// Unbinding only happens if the bind in onCreate succeeded.
		doUnbindService();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();

			break;

		}

		return true;
	}

	@Override
	public void getSelectedContact(Contact contact_selected) {

		Log.d(TAG, "this should be finished");
		Intent i = new Intent(this, AddEditContactActivity.class);
		// The number is formatted and then cleaned up before it is passed to the edit screen.
		i.putExtra("key_add_to_contact", PhoneUtils.cleanUpNumber(PhoneUtils.formatNumber(addToContact)));
		i.putExtra("contact", contact_selected);
		startActivity(i);
		// This screen is closed so that leaving the edit screen does not return to the picker.
		finish();

	}

	private void showProgressDialog(String message) {

		// ProgressDialog.show creates and displays the dialog; the handle is kept so it can be
		// dismissed later.
		mProgress = ProgressDialog.show(ContactPickerActivity2.this, getString(R.string.app_name), message);

	}

	private void dismissProgressDialog() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		// The field is cleared even when it was already null, so dismissing more than once is
		// harmless.
		mProgress = null;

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
