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
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.MessagesFragment;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.http.OistRestClient;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.Message;
import com.lordelio.android.model.MessagingResult;
import com.lordelio.android.model.Recording;
import com.lordelio.android.service.OistService;
import com.lordelio.android.util.ActivityUtil;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.util.PreferencesUtil;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity is responsible for displaying a given conversations
 * Responsibilities: - Display individual messages within a conversation -
 * Reply to a conversation - Delete messages from a conversation - Assign a
 * contact to an address with no contact association, or vice-a-versa
 */
public class MessagesActivity extends SherlockFragmentActivity
		implements MessagesFragment.MessagesFragmentActionListener {

	/** The Constant TAG for logging. */
	private static String TAG = MessagesActivity.class.getSimpleName();

	/** Private instance of the preferences */
	private SharedPreferences prefs;
	private PreferencesUtil mPrefUtil;

	/** The alert. */
	private AlertDialog alert;

	/** The contact. */
	private String mContact;

	/** The message fragment */
	private MessagesFragment mMessagesFragment;

	/** The mActionBar. */
	private ActionBar mActionBar;

	/** The OistService. */
	private OistService mService;

	/** A reference to itself for use within inner classes */
	private MessagesActivity mActivity = this;

	/** Whether the service is bound */
	private boolean mIsBound = false;

	/** Whether the activity must be restarted on resume */
	private boolean mRefreshView = false;

	/** The body. */
	private String body;

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefUtil = PreferencesUtil.getInstance(this);

		// The theme is applied before the fragment and any views are created; setTheme has no
		// effect on views that already exist.
		setApplicationTheme();

		// On a tablet in landscape this screen does not stay open. The contact and draft body from
		// saved state go back to the caller with RESULT_OK.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& getResources().getBoolean(R.bool.isTablet)) {
			if (savedInstanceState != null) {
				mContact = savedInstanceState.getString("contact");
				body = savedInstanceState.getString("body");
			}
			// on tablets in landscape, hand the conversation back to the caller
			Intent i = new Intent();
			i.putExtra("contact", mContact);
			i.putExtra("body", body);
			setResult(RESULT_OK, i);
			finish();
		}

		final Intent i = getIntent();
		// A SENDTO intent carries the recipient in its data URI rather than in the extras.
		if (Intent.ACTION_SENDTO.equals(i.getAction())) {
			mContact = i.getDataString();
			if (mContact != null) {
				/*
				 * mContact values can be: smsto:1234567890 sms:1234567890 an
				 * url-encoded telephone number: string is ^smsto\:[0-9]+[-]?[0-9]+$ sms:[0-9]+[-]?[0-9]+$
				 * take the decoded number after the scheme and remove hyphens
				 */
				// The scheme-specific part is decoded as a URI, which keeps a '+' (form decoding
				// would turn it into a space). An encoded prefix is matched too. Example:
				// "smsto%3A555-1234" decodes to "smsto:555-1234" and ends as "5551234".
				mContact = i.getData().getSchemeSpecificPart();
				mContact = mContact.replace("-", "").replace("smsto:", "")
						.replace("sms:", "");
			}
		} else {
			// contact comes from the launching intent's extras
			mContact = getIntent().getExtras().getString("contact");
			body = getIntent().getExtras().getString("body");
		}

		prefs = PreferenceManager.getDefaultSharedPreferences( this );

		if (mContact == null || mContact == "" || mContact.equalsIgnoreCase("")) {
			Log.d(TAG, "passed null contact");
			// A missing contact is handled as an empty one, which the menu and title lookup accept.
			mContact = "";
		} else {
			Log.d(TAG, "contact is: " + mContact);
		}

		mActionBar = getSupportActionBar();
		// The title shows the raw number at first. ContactNameQueryTask replaces it with resolved
		// names when it finishes.
		mActionBar.setTitle(mContact);
		new ContactNameQueryTask(getApplicationContext(), mContact, mActivity)
				.execute();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);

		mMessagesFragment = null;
		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {

			mMessagesFragment = new MessagesFragment();
			Bundle bundle = new Bundle();

			bundle.putString("contact", mContact);
			bundle.putString("body", body);
			Log.d(TAG, "Message.BODY: " + body);
			mMessagesFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, mMessagesFragment).commit();
		} else {
			mMessagesFragment = (MessagesFragment) getSupportFragmentManager()
					.findFragmentById(android.R.id.content);
		}

		// This runs on both paths, so a restored fragment also receives the current contact.
		mMessagesFragment.setData(mContact);

		doBindService();

		// broadcast receiver for communicating between activities
		IntentFilter filter = new IntentFilter();
		filter.addAction("theme changed");
		filter.addAction("contact added");
		filter.addAction("contact sync");
		// This registration is paired with unregisterReceiver in onDestroy.
		registerReceiver(mBr, filter);

	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// pass the result back to the caller
			setResult(RESULT_CANCELED, getIntent());
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		/* pass the result back to the caller */
		setResult(RESULT_CANCELED, getIntent());
		super.onBackPressed();
	}

	/*
	 * Unregister the BroadcastReceiver.
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
		unregisterReceiver(mBr);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	public void onResume() {

		Log.d(TAG, "resuming???");
		super.onResume();

		// A theme change only sets this flag. The restart waits until the screen is visible again
		// and relaunches it with the same intent.
		if (mRefreshView) {
			mRefreshView = false;
			finish();
			startActivity(getIntent());
		}

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		// A comma-separated contact means several recipients. The unknown-contact menu is used
		// only for a single number that matches no stored contact.
		if (mContact.split(",").length == 1 // only allow adding to contact for
											// one recipient
				&& Contact.getContactByNumber(getApplicationContext(),
				PhoneUtils.formatNumber(mContact)) == null) {
			inflater.inflate(R.menu.activity_messages_unknown, menu);
		} else {
			inflater.inflate(R.menu.activity_messages, menu);
		}

		/* Retrieve preferences from default shared preferences */
		String value = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("key_settings_themes", Constants.THEME_GO_DARK);
		// The theme item offers the opposite of the current theme. With no stored value, dark is
		// assumed, so the item reads "go light".
		if (value.equals(Constants.THEME_GO_LIGHT)){
			menu.findItem(R.id.menu_theme).setTitle(R.string.go_dark);
		} else
			menu.findItem(R.id.menu_theme).setTitle(R.string.go_light);
		return true;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Missing credentials are sent as empty strings. On success the "data" array is stored
			// through Message.parseArchiveData. Failures are only printed.
			OistRestClient.getMessageArchiveForContact(
					mPrefUtil.getString("key_auth_user", ""),
					mPrefUtil.getString("key_auth_token", ""), mContact, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						System.out.println("SUCCESS: " + response.toString(4));
						JSONArray data = response.getJSONArray("data");
						Message.parseArchiveData(getApplicationContext(), mContact, data);
					} catch (final JSONException e) {
						// A malformed success body goes to the String overload of onFailure below.
						onFailure(e, "JSON error");
					}
				}
				@Override
				public void onFailure(Throwable error, JSONObject errorResponse) {
					try {
						System.out.println("FAIL: " + error.getMessage() + " : " + errorResponse.toString(4));
					} catch (final JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable error, JSONArray errorResponse) {
					try {
						System.out.println("FAIL: " + error.getMessage() + " : " + errorResponse.toString(4));
					} catch (final JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					System.out.println("FAIL: " + error.getMessage() + " : " + content);
				}
			});
			break;
		case R.id.menu_add_to_contacts:
			addToContact();
			break;
		case R.id.menu_delete_messages:
			deleteMessages();
			break;
		case R.id.menu_settings:
			showSettings();
			break;
		case R.id.menu_block:
			blockNumber(mContact);
			break;
		case R.id.menu_theme:

			/* set pref */
			if (item.getTitle().equals(getString(R.string.go_dark)))
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.edit()
						.putString("key_settings_themes",
								Constants.THEME_GO_DARK)
						.commit();
			else
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.edit()
						.putString("key_settings_themes",
								Constants.THEME_GO_LIGHT)
						.commit();

			Intent intent =  new Intent();
			intent.setAction("theme changed");
			// The broadcast marks other open screens for a restart. This screen restarts itself
			// right away with its own intent.
			sendBroadcast(intent);

			finish();
			intent = this.getIntent();
			startActivity(intent);
			break;
		case android.R.id.home:
			// Voice playback is stopped so it does not continue after this screen closes.
			if (mActivity != null) {
				Recording recording = Recording.getInstance(mActivity);
				if (recording != null
						&& recording.isPlaying) {
					recording.stopPlaying();
				}
			}
			finish();
			break;
		}
		return true;
	}


	private void setApplicationTheme () {

		/* Retrieve preferences from default shared preferences */
		final String theme = PreferencesUtil.getInstance( this )
				.getString( "key_settings_themes", Constants.THEME_GO_DARK );
		if (theme.equals(Constants.THEME_GO_LIGHT))
			setTheme(R.style.Theme_oistlight);
		else 
			setTheme(R.style.Theme_oist); 
	}

	public void deleteMessages() {
		final Intent i = new Intent(this, DeleteMessagesActivity.class);
		i.putExtra("contact", mContact);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	public void showSettings() {
		final Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
	}

	public void addToContact() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		String items[] = { "Create New Contact", "Add to Existing Contact" };

		adb.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Intent i;
				// which is the index into items: 0 creates a new contact, and any other value
				// picks an existing one.
				if (which == 0)
					i = new Intent(MessagesActivity.this,
							AddEditContactActivity.class);
				else
					i = new Intent(MessagesActivity.this,
							ContactPickerActivity2.class);

				i.putExtra("key_add_to_contact", mContact);
				startActivity(i);
				alert.cancel();
			}
		});

		adb.setNegativeButton("Cancel", null);
		adb.setTitle("Which one?");
		alert = adb.create();
		alert.show();

	}

	/**
	 * Send message.
	 * 
	 * @param recipient
	 *            the recipient
	 * @param body
	 *            the body
	 */
	@Override
	public void sendMessage(final String recipient, final String body) {

		// A RequestSMS status hands the returned messages to the SMS request dialog for this
		// recipient. Until the service is bound, or after it went away, nothing is sent.
		if (mService == null) { return; }
		final MessagingResult result = mService.sendMessage(recipient, body);
		if (result.getStatus() == MessagingResult.Status.RequestSMS) {
			ActivityUtil.launchRequestSMSDialog(this, mService,
					result.getMessages(), null, recipient);
		}
	}

	/**
	 * Do bind service.
	 */
	private void doBindService() {
		// The service is started as well as bound, so unbinding in onDestroy does not stop it.
		startService(new Intent(this, OistService.class));
		mIsBound = bindService(new Intent(this, OistService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Do unbind service.
	 */
	private void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/** The m connection. */
	private ServiceConnection mConnection = new ServiceConnection() {

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
		 *      android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mService = ((OistService.LocalBinder) service).getService();
			Log.d(TAG, "serviceConnected");
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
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
	 * Async task for resolving contact names to display within the action bar
	 */
	private class ContactNameQueryTask extends AsyncTask<Void, Void, String> {

		/** The m context. */
		private Context mContext;

		/** The m contact. */
		private String mContact;

		/** The m reference. */
		private WeakReference<MessagesActivity> mReference;

		/**
		 * Instantiates a new contact name query task.
		 * 
		 * @param context
		 *            the context
		 * @param contact
		 *            the contact
		 */
		public ContactNameQueryTask(final Context context, final String contact,
				final MessagesActivity activity) {
			// The caller passes the application context, which is safe to use after the activity
			// is gone.
			mContext = context;
			mContact = contact;
			mReference = new WeakReference<MessagesActivity>(activity);
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected String doInBackground(Void... params) {
			return Contact.getNamesOfContacts(mContext, mContact);

		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			if (mReference != null) {
				MessagesActivity activity = mReference.get();
				if (activity != null) {
					activity.getSupportActionBar().setTitle(result);
				}
			}
		}
	}

	/**
	 * Broadcast receiver reacting to theme changes and contact updates
	 */
	private BroadcastReceiver mBr = new BroadcastReceiver() {

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
		 *      android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// A contact being added or synced may change the resolved name, so the title lookup
			// runs again.
			if (action.equals("theme changed"))
				mRefreshView = true;
			else if (action.equals("contact added")
					|| action.equals("contact sync"))
				new ContactNameQueryTask(getApplicationContext(), mContact,
						mActivity).execute();

		}
	};

	@Override
	public void resendMessage(Message message) {

		// The message stays failed until the service is bound; it can be resent again then.
		if (mService == null) { return; }
		final MessagingResult result = mService.resendMessage(message);
		if (result.getStatus() == MessagingResult.Status.RequestSMS) {
			ActivityUtil.launchRequestSMSDialog(this, mService,
					result.getMessages(), null, message.contact);
		}
	}

	@Override
	public void resendVM(Message message) {
		if (mService != null) { mService.resendVM(message); }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These "contact" and "body" keys must match those read back in onCreate. The body comes
		// from the live fragment so an unsent draft survives recreation.
		super.onSaveInstanceState(outState);

		MessagesFragment messageFragment = (MessagesFragment) getSupportFragmentManager()
				.findFragmentById(android.R.id.content);

		if (messageFragment != null) {
			outState.putString("body", messageFragment.getBody());
		}
		outState.putString("contact", mContact);
	}

	public void blockNumber(final String contact) {
		// The blocked-number check and the toggle run off the UI thread. A blocked number becomes
		// unblocked, and any other number becomes blocked.
		final AsyncTask<Void, Void, Void> dbTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The number is formatted the same way as in the contact lookup in
				// onCreateOptionsMenu.
				final String formattedContact = PhoneUtils.formatNumber(contact);
				// Without a bound service nothing is changed.
				if (mService == null) {
					return null;
				}
				if (Contact.isNumberBlocked(formattedContact)) {
					mService.unblockNumber(formattedContact);
				} else {
					mService.blockNumber(formattedContact);
				}
				return null;
			}
		};
		dbTask.execute();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem refresh = menu.findItem(R.id.menu_refresh);
		// Refresh is hidden when there are several comma-separated recipients. The null check
		// covers a menu that has no refresh item.
		if (mContact != null && mContact.contains(",") && refresh != null) {
			refresh.setVisible(false);
		}
		return true;
	}

	@Override
	public void saveMessageDraft(String text, String to) {
		/* drafts are not saved here */
	}

	@Override
	public void forwardMessage(String body) {
		final Intent i = new Intent(this, NewMessageActivity.class);
		i.putExtra("body", body);
		startActivity(i);
	}

	@Override
	public void onMessagesEmptied() {
		// pass the result back to the caller
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	@Override
	public void openVM(final String contact) {
		final Intent i = new Intent(this, RecordingActivity.class);
		// The receiving screen is told the call came from the messages fragment, not this
		// activity.
		i.putExtra("calling_activity", MessagesFragment.class.getName());
		i.putExtra("contact", contact);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivity(i);
	}

	@Override
	public void markConversationAsRead(final String contact) {
		// If the service is not connected yet, or has disconnected, the request is dropped.
		if (mService != null) { mService.markConversationAsRead(contact); }
	}

}
