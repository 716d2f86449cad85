package com.lordelio.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.ContactDetailsFragment;
import com.lordelio.android.adapter.ContactDetailsAdapter;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.model.Contact;
import com.lordelio.android.service.OistService;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one contact in the single-pane layout. It hosts ContactDetailsFragment and passes the
 * fragment's block, edit, delete and messaging actions on to OistService or to other screens.
 */
public class ContactDetailsActivity extends SherlockFragmentActivity implements ContactDetailsAdapter.ContactNumberActionListener, ContactDetailsFragment.ContactDetailsFragmentEventListener {
	private Contact mContact;
	private ArrayList<String> contactNumbers;
	private ActionBar mActionBar;
	private OistService mService;
	boolean mIsBound;
	private boolean mRefreshView = false;
	/**
	 * Only raises a flag here; the restart itself waits for onResume, so a screen in the back
	 * stack rebuilds when it next comes to the front.
	 */
	private BroadcastReceiver mBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("theme changed")) {
				mRefreshView = true;
			}
		}
	};
	private PreferencesUtil mPrefs;

	public void onCreate(Bundle savedInstanceState) {
		// mPrefs must be assigned before setApplicationTheme reads it, and the theme must be set
		// before super.onCreate creates any views.
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());
		setApplicationTheme();
		super.onCreate(savedInstanceState);

		// On two-pane layouts this screen closes at once. The receiver and service binding below
		// still run on both paths, so onDestroy always has a registration to undo.
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			finish();
		} else {
			Intent i = getIntent();
			// The launching intent must carry extras containing "selected_contact_id"; getExtras()
			// returns null when the intent has no extras at all.
			final String contactId = i.getExtras().getString("selected_contact_id");
			ContactDetailsFragment fragment = new ContactDetailsFragment();
			fragment.setData(contactId);
			fragment.setListener(this);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Using replace instead of add means a fragment restored on recreation is swapped out
			// rather than having a second one stacked over it.
			ft.replace(android.R.id.content, fragment, "contact_details");
			ft.commit();
			mActionBar = getSupportActionBar();
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("theme changed");

		registerReceiver(mBr, filter);

		doBindService();
	}

	public boolean onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.activity_contact_details_oist, menu);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// An unset preference counts as dark, and so does any value other than the light one. The
		// item title offers the theme that is not active.
		String theme = sharedPref.getString("key_settings_themes", Constants.THEME_GO_DARK);
		if (theme.equals(Constants.THEME_GO_LIGHT)) {
			menu.findItem(R.id.menu_theme).setTitle(R.string.go_dark);
		} else {
			menu.findItem(R.id.menu_theme).setTitle(R.string.go_light);
		}

		return true;
	}

	/**
	 * The block, delete and edit items stay hidden until the fragment has delivered a contact; the
	 * fragment then shows them as the contact allows. The block title is only changed once a
	 * non-empty number list has arrived; until then it keeps the inflated title.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
		// get menu items
		MenuItem item = menu.findItem(R.id.menu_block);

		// don't display block, delete or edit menu items if Contact is null
		if (mContact == null) {
			item.setVisible(false);
			menu.findItem(R.id.menu_delete).setVisible(false);
			menu.findItem(R.id.menu_edit).setVisible(false);
		} else {
			// update menu item telling whether to block or unblock a Contact
			if (contactNumbers != null && !contactNumbers.isEmpty()) {
				if (Contact.isContactBlocked(contactNumbers)) {
					item.setTitle(getString(R.string.unblock_contact));
				} else {
					item.setTitle(getString(R.string.block_contact));
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED and hands the original intent back as the result data.
		setResult(RESULT_CANCELED, getIntent());
		super.onBackPressed();
	}

	@Override
	public void messageActionSelected(String phone_number) {
		// open the messages for the Contact
		Intent intent = new Intent(this, MessagesActivity.class);
		intent.putExtra("contact", phone_number);
		startActivity(intent);
	}

	@Override
	public void unblockActionSelected(String number) {
		// The number is normalised with PhoneUtils.formatNumber before it reaches the service.
		// mService is null until onServiceConnected runs and again after a disconnect.
		mService.unblockNumber(PhoneUtils.formatNumber(number));
	}

	@Override
	public void vmActionSelected(String phone_number) {

		Intent i = new Intent(this, RecordingActivity.class);
		i.putExtra("contact", phone_number);
		i.putExtra("calling_activity", ContactDetailsFragment.class.getName());
		// If RecordingActivity is already in the task, the activities above it are cleared and
		// that instance is reused.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public void blockActionSelected(String number) {
		mService.blockNumber(PhoneUtils.formatNumber(number));
	}

	@Override
	public void refreshDisplayName(Contact contact) {
		// If loading or titling the contact fails, this screen closes. The String overload below
		// only logs the failure.
		try {
			mContact = Contact.getContact(getApplicationContext(), contact.contact_id);

			mActionBar.setTitle(mContact.generateDisplayName());
		} catch (Exception e) {
			finish();
			e.printStackTrace();
		}
	}

	@Override
	public void refreshDisplayName(String contact_id) {
		try {
			mContact = Contact.getContact(getApplicationContext(), contact_id);

			mActionBar.setTitle(mContact.generateDisplayName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void editSelectedContact(Contact selected_contact) {
		// goto edit screen for currently selected contact

		Intent i = new Intent(this, AddEditContactActivity.class);
		i.putExtra("contact", selected_contact);
		// This is the list from onContactNumbersFetched, so it is null if that callback has not
		// run yet.
		i.putExtra("contact_numbers", contactNumbers);
		startActivity(i);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mService = ((OistService.LocalBinder) iservice).getService();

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

	/**
	 * Starting the service before binding keeps it running after onDestroy unbinds, because a
	 * started service stays alive until it is stopped.
	 */
	private void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process (and thus won't be
		// supporting component replacement by other applications).
		startService(new Intent(this, OistService.class));

		// The bind result is kept so that doUnbindService only unbinds a connection that was
		// actually made.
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
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
		unregisterReceiver(mBr);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up behaves like back: it returns a cancelled result and closes the screen.
			setResult(RESULT_CANCELED, getIntent());
			finish();

			break;
		case R.id.menu_settings:
			Intent i = new Intent(ContactDetailsActivity.this, SettingsActivity.class);
			startActivity(i);
			break;
		case R.id.menu_edit:
		case R.id.menu_edit_text:	
			// goto edit screen for currently selected contact

			Intent j = new Intent(this, AddEditContactActivity.class);
			j.putExtra("contact", mContact);
			j.putExtra("contact_numbers", contactNumbers);
			startActivity(j);
			break;
		case R.id.menu_delete:
			// show confirm delete dialog
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ContactDetailsActivity.this).setTitle(mContact.generateDisplayName())
					.setMessage(getString(R.string.contact_confirm_delete)).setCancelable(false)
					.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// delete Contact
							deleteContact();
						}
					}).setNegativeButton(getString(R.string.cancel), null);

			alertBuilder.show();
			break;
		case R.id.menu_theme:
			// The item title shows the target theme, so "go dark" means light is active now.
			// commit() writes the preference synchronously, so the restart below reads the new
			// value.
			if (item.getTitle().equals(getString(R.string.go_dark))) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putString("key_settings_themes", Constants.THEME_GO_DARK).commit();
			} else {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putString("key_settings_themes", Constants.THEME_GO_LIGHT).commit();
			}

			Intent intent = new Intent();
			intent.setAction("theme changed");
			// The broadcast marks other open screens to restart on their next resume; this screen
			// restarts at once with its same intent.
			sendBroadcast(intent);

			finish();
			getIntent();
			startActivity(getIntent());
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

	/**
	 * Utility function to delete the selected Contact
	 */
	private void deleteContact() {
		// delete this Contact with the OistService
		mService.deleteOistContact(mContact.contact_id);
	}

	/**
	 * mActionBar stays null on the two-pane path, and the contact may be null, hence both checks.
	 */
	@Override
	public void onContactFetched(Contact contact) {
		mContact = contact;

		// refresh ActionBar title with selected Contact's name
		if (mActionBar != null && mContact != null) {
			mActionBar.setTitle(mContact.generateDisplayName());
		}
	}

	@Override
	public void onContactNumbersFetched(ArrayList<String> numbers) {
		contactNumbers = numbers;
	}

	@Override
	public void blockContact(ArrayList<String> numbers) {
		if (numbers != null) {
			// This toggles the whole list: if the numbers count as blocked they are all unblocked,
			// otherwise they are all blocked. A null list is ignored.
			if (Contact.isContactBlocked(numbers)) {
				mService.unblockContact(numbers);
			} else {
				mService.blockContact(numbers);
			}
		}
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
	public void updateContactNumbers(String contact_id, String first_name, String last_name, List<String> numbers) {
		// check whether numbers are blank
		if (numbers.size() > 0) {
			// edit Contact
			mService.editOistContact(contact_id, first_name, last_name, numbers);
		} else {
			// last remaining phone number deleted, so delete this Contact
			mService.deleteOistContact(contact_id);
		}
	}
	
	
}
