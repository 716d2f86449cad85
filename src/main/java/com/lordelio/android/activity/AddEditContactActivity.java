/*
 * Hosts the screen for adding or editing a contact. A Contact passed in the "contact" intent extra
 * selects edit mode and the title, and the intent extras are handed to an AddEditContactFragment
 * placed as the whole content. The fragment reports add, edit and delete requests back through
 * ModifyContactActionListener, and this activity forwards each one to the bound OistService. The
 * service is started and bound in onCreate and unbound in onDestroy, where the theme-change
 * receiver is also unregistered. Both the Up button and Back ask the fragment to save rather than
 * leaving directly.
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
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.AddEditContactFragment;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.model.Contact;
import com.lordelio.android.service.OistService;
import com.lordelio.android.util.PreferencesUtil;

import java.util.List;

public class AddEditContactActivity extends SherlockFragmentActivity implements AddEditContactFragment.ModifyContactActionListener {
	private String TAG = "AddEditContactActivity";
	private String title;
	private OistService mService;
	private AddEditContactFragment fragment;

	private PreferencesUtil mPrefs;
	boolean mIsBound;
	private Contact mContact;
	private String PROGRESS_DIALOG_MESSAGE = "progress_dialog_message";
	private String mProgressMessage = null;
	private ActionBar mActionBar;
	private BroadcastReceiver mBr;
	private boolean mRefreshView = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());
		
		// Binding starts before the fragment exists. The connection arrives later through
		// mConnection, which fills in mService.
		doBindService();
		
		// Applied before super.onCreate so the stored theme takes effect when the window is built.
		setApplicationTheme();

		super.onCreate(savedInstanceState);
		
		// A null extra means a new contact is being added; otherwise that contact is edited.
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		
		if (mContact == null) {
			title = getString(R.string.add_contact);
		} else {
			title = getString(R.string.edit_contact);
		}

		mActionBar = getSupportActionBar();
		mActionBar.setTitle(title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);

		// Only a fresh start creates the fragment. After recreation the FragmentManager has
		// restored it, so it is looked up in the content container instead.
		if (savedInstanceState == null) {
			fragment = new AddEditContactFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		} else {
			fragment = (AddEditContactFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		
		// Set on both paths so a restored fragment also reports back to this activity.
		fragment.setListener(this);
		
		mBr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("theme changed")) {
					mRefreshView  = true;
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("theme changed");
		registerReceiver(mBr, filter);
	}
	
	/**
	 * Releases the service binding and the receiver set up in onCreate.
	 */
	public void onDestroy() {
		super.onDestroy();
		
		doUnbindService();
		
		unregisterReceiver(mBr);
	};

	@Override
	public void onResume() {
		super.onResume();
		
		// A theme change seen while in the background restarts the activity with the same intent
		// so the new theme is applied.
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
			// Up does not finish the activity here; the fragment's saveContact handles what
			// follows.
			fragment.saveContact();
			break;
		default:
			break;
		}
		
		return true;
	}
	
	private void setApplicationTheme() {
		String theme = mPrefs.getString("key_settings_themes", Constants.THEME_GO_DARK);
		
		if (theme.equals(Constants.THEME_GO_LIGHT)) {
			setTheme(R.style.Theme_oistlight);
		} else {
			setTheme(R.style.Theme_oist);
		}
	}
	
	private void doBindService() {
		startService(new Intent(this, OistService.class));
		mIsBound = bindService(new Intent(this, OistService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        mService = ((OistService.LocalBinder)service).getService();
	        Log.d(TAG, "serviceConnected");
	    }
	    public void onServiceDisconnected(ComponentName className) {
	        mService = null;
	    }
	};
	
	/**
	 * Called by the fragment through the listener; the service performs the actual contact change.
	 */
	@Override
	public void addContact(String firstName, String lastName,
			List<String> numbers) {
		mService.addOistContact(firstName, lastName, numbers);
	}
	
	@Override
	public void editContact(String contact_id, String first_name, String last_name, List<String> numbers) {
		mService.editOistContact(contact_id, first_name, last_name, numbers);
	}
	
	@Override
	public void deleteContact(String contact_id) {
		mService.deleteOistContact(contact_id);
	}
	
	@Override
	public void onBackPressed() {
		// Back is routed through saveContact instead of the default behaviour, so the base class
		// does not finish the activity here.
		fragment.saveContact();
	};
}
