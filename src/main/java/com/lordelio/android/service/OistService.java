/*
 * Runs as a sticky, bound Android service that keeps an XMPP session logged in and carries
 * messages, voice messages, contact roster sync, block lists and credits between the app's
 * screens, the local database and the XMPPModel. Screens bind through LocalBinder and call the
 * public methods. XMPPModel and VoiceMessageManager report back through the IXMPPListener and
 * IVoiceMessageListener callbacks. Database work runs on single-thread executors, so the tasks on
 * each queue run in the order they were submitted. String-action broadcasts drive events both
 * ways: the receiver registered in onCreate reacts to sync, connectivity, notification and
 * SMS-sent events, and the service broadcasts results such as "contact added" or "credits
 * updated". Contact sync is a chain of a deletion batch, then an insertion batch, then cleanup of
 * unsupported numbers; each step is re-entered when the server confirms the previous roster push.
 */
package com.lordelio.android.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lordelio.android.R;
import com.lordelio.android.activity.MainActivity;
import com.lordelio.android.activity.MessagesActivity;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.ContactChange;
import com.lordelio.android.model.Credits;
import com.lordelio.android.model.Message;
import com.lordelio.android.model.MessagingResult;
import com.lordelio.android.service.vm.IVoiceMessageListener;
import com.lordelio.android.service.vm.VoiceMessageManager;
import com.lordelio.android.util.InternetConnectionUtil;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.util.PreferencesUtil;
import com.lordelio.android.util.TelephonyUtil;
import com.lordelio.android.xmpp.IXMPPListener;
import com.lordelio.android.xmpp.XMPPModel;
import com.lordelio.android.xmpp.roster.OistRosterList;
import com.lordelio.android.xmpp.roster.OistRosterListItem;
import com.lordelio.android.xmpp.roster.OistRosterListItemNumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements both listener interfaces so that the XMPPModel and VoiceMessageManager created in
 * loginXMPP can call back into this same instance, which owns the executors, preferences and
 * database access they need.
 */
public class OistService extends Service implements IXMPPListener, IVoiceMessageListener {
	
	/**
	 * Watches the platform contacts provider but does no syncing itself; it only raises the
	 * "contacts changed" preference flag, and only while auto sync is enabled.
	 */
	public class ContactsContentObserver extends ContentObserver {

		/**
		 * A null Handler means no Handler is used to post onChange calls.
		 */
		public ContactsContentObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Catches everything, so a preference failure is logged and never escapes the observer
			// callback.
			try {
				boolean isSyncEnabled = mPrefUtil.getBoolean("key_contact_auto_sync", false);
				if (isSyncEnabled) {
					// trackAddressbookChanges clears this flag again when the incremental sync
					// actually runs.
					mPrefUtil.putBoolean("contacts changed", true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same string as the platform connectivity-change broadcast; registering it lets the receiver
	 * below tear down and re-establish the XMPP session when the network changes.
	 */
	static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	private static final String ROSTER_LIST_NAME = "oist";
	private String TAG = "OistService";
	private final IBinder mBinder = new LocalBinder();
	private XMPPModel mXMPPModel;
	/**
	 * Single worker, so message inserts and status updates are applied in submission order; for
	 * example, a "sending" update queued before a "sent" update can never overwrite it.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(1);
	/**
	 * Serializes work coming from server roster pushes and roster errors, so two updates to the
	 * contacts tables never run at once.
	 */
	private ExecutorService rosterPushPool = Executors.newSingleThreadExecutor();
	/**
	 * Runs the address-book sync chain. Each step submits the next one onto this same queue, so
	 * the next step starts only after the current one returns.
	 */
	private ExecutorService waitingPool = Executors.newSingleThreadExecutor();
	private Notification notification = null;
	private PreferencesUtil mPrefUtil;
	private VoiceMessageManager mVmManager = null;
	/**
	 * Login attempts are scheduled here; mXMPPConnectionFuture keeps the pending attempt so that a
	 * newer loginXMPP call can cancel it, and onLoginSuccess clears it.
	 */
	private ScheduledExecutorService mXMPPConnectionExecutor = Executors.newSingleThreadScheduledExecutor();
	Future<?> mXMPPConnectionFuture = null;
	/**
	 * Created when the service object is constructed on the main thread, so runnables posted to it
	 * run on the main looper; showToastOnMainThread relies on this.
	 */
	private final Handler mHandler = new Handler();
	private String orderBy;
	private SharedPreferences prefs;
	private boolean isLoggedIn;
	/**
	 * Gives the anonymous runnables a plain reference to the service to use as the Toast context.
	 */
	private final Service service = this;
	/**
	 * Holds the formatted number behind the current unread-message notification;
	 * markConversationAsRead compares against it to decide whether to cancel that notification.
	 */
	private String contactOfLatestUnreadMessage = null;
	private ContactsContentObserver mContactsContentObserver;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * START_STICKY asks the system to recreate the service after it has been killed; all setup
	 * happens in onCreate, so this only logs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "service started");
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		mPrefUtil = PreferencesUtil.getInstance(getApplicationContext());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Log.d(TAG, "service created");
		// Registered with notifyForDescendants set to true, so an edit to any row under the
		// contacts URI reaches the observer.
		mContactsContentObserver = new ContactsContentObserver();
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsContentObserver);

		// Most of these actions are plain strings broadcast by this service or by other app
		// components; they are matched one by one in the receiver's onReceive.
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("contact sync");
		intentFilter.addAction("contact added");
		intentFilter.addAction("native sync");
		intentFilter.addAction(CONNECTIVITY_ACTION);
		intentFilter.addAction("generate notification");
		intentFilter.addAction(TelephonyUtil.EVENT_SMS_SENT);
		intentFilter.addAction("sync schedule");
		intentFilter.addAction("db update");
		// Priority 0 is the default; because "generate notification" is sent as an ordered
		// broadcast, receivers elsewhere with a higher priority get it before this one.
		intentFilter.setPriority(0);

		registerReceiver(receiver, intentFilter);

		// A sort order saved through PreferencesUtil takes precedence; otherwise the contacts
		// display setting is used, and "first_name" when neither is set. Contact keeps the value
		// statically, so later contact queries use it.
		orderBy = mPrefUtil.getString("sort order", prefs
				.getString("key_settings_contacts_display", "first_name"));
		Contact.setOrderBy(orderBy);

		// Trims every conversation in the background each time the service is created.
		purgeMessages();

		// The flag is flipped before the copy is queued, so the bundled ringtones are copied on
		// the first creation only.
		if (mPrefUtil.getBoolean("fresh install", true)) {
			mPrefUtil.putBoolean("fresh install", false);
			saveRingtones();
		}

		// Both the user and the token must be stored before any login is attempted here.
		if (prefs.getString("key_auth_user", null) != null && prefs.getString("key_auth_token", null) != null) {
			loginXMPP();
		}

		updateContactNameCache();
		
		boolean initSyncDone = mPrefUtil.getBoolean("initial sync performed", false);
		boolean isSyncEnabled = mPrefUtil.getBoolean("key_contact_auto_sync", false);
		
		// The daily sync alarm is armed here only after a full initial import and with auto sync
		// on; before that, syncContacts arms it itself.
		if(initSyncDone && isSyncEnabled) {
			setAlarm(getApplicationContext());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "on service destroyed");
		// Uses an Intent that matches the one built in setAlarm, so the repeating sync alarm is
		// removed along with the service.
		cancelAlarm(getApplicationContext());
		getContentResolver().unregisterContentObserver(mContactsContentObserver);
		if (mVmManager != null) {
			// Hands any voice messages the manager still tracks as unacknowledged to
			// flushUnacknowledgedVms before the service goes away.
			mVmManager.flushUnacknowledgedVms();
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the call is wrapped to keep onDestroy from failing.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Incremental sync: on waitingPool, Contact.getAddressbookChanges runs first and the server
	 * push chain then starts with the deletion batch. Both run in one task, so the push sees
	 * whatever the change collection wrote.
	 */
	public void trackAddressbookChanges() {
		mPrefUtil.getBoolean("contacts changed", false);
		mPrefUtil.putBoolean("contacts changed", false);
		waitingPool.submit(new Runnable() {
			public void run() {
				Contact.getAddressbookChanges(getApplicationContext());

				syncDeletedContactsToServer();
			}
		});
	}

	/**
	 * Full import for the first sync. The "initial sync performed" flag is set only after the
	 * import returns, so a "native sync" arriving before then still chooses syncContacts.
	 */
	public void syncContacts() {
		waitingPool.submit(new Runnable() {
			public void run() {
				Contact.savePhoneBookContactsToDB(getApplicationContext());
				mPrefUtil.putBoolean("initial sync performed", true);
				syncDeletedContactsToServer();
			}
		});

		// Armed on the calling thread right away. The first alarm fires a second later, and its
		// "sync schedule" broadcast queues trackAddressbookChanges behind the import, because both
		// use the single-thread waitingPool.
		setAlarm(getApplicationContext());
	}

	/**
	 * Sends one removal item per pending deletion under the device-hash list. Example: batch rows
	 * with ids 5 and 9 produce "<item id='5' subscription='remove' /><item id='9'
	 * subscription='remove' />". When the server confirms, onRosterDelete clears the batch and
	 * calls this method again; an empty batch moves on to syncNewContactsToServer. While
	 * disconnected the batch is left in place and the chain stops until the next trigger.
	 */
	public void syncDeletedContactsToServer() {
		waitingPool.submit(new Runnable() {
			public void run() {
				SQLiteDatabase db = DatabaseManager.getInstance(getApplicationContext()).getDatabase();

				StringBuilder xml_string = new StringBuilder();

				Cursor c = ContactChange.Delete.getContactBatchForSyncing(db);

				if (c.getCount() > 0) {
					while (c.moveToNext()) {
						String contact_id = c.getString(c.getColumnIndex(ContactChange.Delete.COLUMN_CID));
						xml_string.append("<item id='" + contact_id + "' subscription='remove' />");
					}

					if (mXMPPModel != null && mXMPPModel.getConnectionState() == ConnectionState.Connected) {
						OistRosterList rosterList = new OistRosterList();
						rosterList.setName(getDeviceHash());
						rosterList.setListItems(xml_string.toString());
						mXMPPModel.updateDeviceContacts(rosterList);
					}

				} else {
					syncNewContactsToServer();
				}

				c.close();
			}
		});

	}

	/**
	 * Turns the pending insertion batch into roster items, one item per contact with all of its
	 * numbers. Example: rows (7, Ann, Lee, 111), (7, Ann, Lee, 222), (8, Bo, null, 333) produce an
	 * item for 7 holding both numbers and an item for 8 with only a first name and 333.
	 * onRosterAdd clears the batch when the server confirms and calls this again; an empty batch
	 * moves on to processUnsupportedNumbers.
	 */
	public void syncNewContactsToServer() {
		waitingPool.submit(new Runnable() {
			public void run() {
				SQLiteDatabase db = DatabaseManager.getInstance(getApplicationContext()).getDatabase();

				String current_item = null;
				StringBuilder xml_string = new StringBuilder();
				Cursor c = ContactChange.Insert.getContactBatchForSyncing(db);

				if (c.getCount() > 0) {

					while (c.moveToNext()) {

						String contact_id = c.getString(c.getColumnIndex(Contact.COLUMN_CID));
						String fname = c.getString(c.getColumnIndex(Contact.COLUMN_FNAME));
						String lname = c.getString(c.getColumnIndex(Contact.COLUMN_LNAME));
						String number = c.getString(c.getColumnIndex(Contact.COLUMN_TEL_RAW));

						/*
						 * Multiple numbers per contact in subsequent rows Need
						 * to create an item per contact id
						 */
						if (contact_id.equals(current_item)) {
							if (number != null) {
								xml_string.append("<number>" + number + "</number>");
							}
							continue;
						} else {
							if (current_item != null) {
								xml_string.append("</numbers></item>");
							}
							xml_string.append("<item id='" + contact_id + "'>");
							if (fname != null) {
								// Names are URL-encoded before they are placed between tags (a
								// space becomes "+"), while numbers are inserted as they are.
								xml_string.append("<first_name>" + URLEncoder.encode(fname) + "</first_name>");
							}
							if (lname != null) {
								xml_string.append("<last_name>" + URLEncoder.encode(lname) + "</last_name>");
							}
							xml_string.append("<numbers>");
							if (number != null) {
								xml_string.append("<number>" + number + "</number>");
							}

							current_item = contact_id;
						}

					}

					// Finish the last item.
					xml_string.append("</numbers></item>");

					if (mXMPPModel != null && mXMPPModel.getConnectionState() == ConnectionState.Connected) {
						OistRosterList rosterList = new OistRosterList();
						rosterList.setName(getDeviceHash());
						rosterList.setListItems(xml_string.toString());
						mXMPPModel.updateDeviceContacts(rosterList);
					}
				} else {
					processUnsupportedNumbers();
				}

				c.close();
			}
		});
	}

	/**
	 * Final step of the sync chain: numbers the server rejected (recorded by
	 * onRosterErrorReceived) are removed from contacts and the list is cleared.
	 */
	private void processUnsupportedNumbers() {
		waitingPool.submit(new Runnable() {
			public void run() {
				SQLiteDatabase db = DatabaseManager.getInstance(getApplicationContext()).getDatabase();
				try {
					ContactChange.Unsupported.deleteNumbersFromContacts(db);
					ContactChange.Unsupported.clear(db);
				} catch (Exception e) {

				} finally {
					// Sent from finally, so the "contact added" refresh happens even when the
					// cleanup throws.
					Intent intent = new Intent();
					intent.setAction("contact added");
					sendBroadcast(intent);
				}
			}
		});
	}

	/**
	 * Reuses the stored refId, so sendMessage updates the existing row instead of inserting a new
	 * one; individualRecipient, when set, narrows the resend to that single recipient instead of
	 * the whole comma-separated list.
	 */
	public MessagingResult resendMessage(final Message message) {
		String recipients = message.formatted_contact;
		if (message.individualRecipient != null)
			recipients = message.individualRecipient;
		return sendMessage(message.refId, recipients, message.body);
	}

	/**
	 * New message: a null refId makes sendMessage create one id and one database row per
	 * recipient.
	 */
	public MessagingResult sendMessage(String recipients, String message) {
		return sendMessage(null, recipients, message);
	}

	/**
	 * Splits recipients on commas and maps each message id to its recipient. Example: new message
	 * to "a,b" gives two fresh UUIDs, two rows and the map {id1: a, id2: b}. While connected each
	 * one goes out over XMPP and the result is Sending; delivery states arrive later through
	 * onMessageStatusChanged. Otherwise the whole map goes to the SMS fallback.
	 */
	private MessagingResult sendMessage(final String refId, final String recipients, final String messageBody) {
		List<String> recipientsList = new ArrayList<String>(Arrays.asList(recipients.split(",")));
		MessagingResult result = new MessagingResult();
		String messageId;
		HashMap<String, String> messages = new HashMap<String, String>();

		for (final String individualRecipient : recipientsList) {
			if (refId != null) {
				messageId = refId;
			} else {
				messageId = getNextPacketId();
			}
			if (refId == null) {
				// The full recipients string is stored with the row, together with the single
				// recipient that this id belongs to.
				Message.addNewSentSMSMessage(getApplicationContext(), recipients, messageBody, new Date(), messageId,
						individualRecipient);
			} else {
				pool.submit(new Runnable() {
					@Override
					public void run() {
						Message.updateStatusOfMessage(getApplicationContext(), refId, Message.STATUS_SENDING);
					}
				});
			}

			messages.put(messageId, individualRecipient);

			// Connection state is checked per recipient; unsent ones are picked up by the offline
			// branch after the loop.
			if (isXMPPConnected()) {
				mXMPPModel.sendMessage(messageId, PhoneUtils.formatNumber(individualRecipient), messageBody);
			}
		}

		if (!isXMPPConnected()) {
			// allow=false means the user has not yet agreed to SMS for this send; sendAsSms
			// decides between sending, prompting and failing.
			MessagingResult.Status status = sendAsSms(messages, false);

			result.setStatus(status);

			if (status.equals(MessagingResult.Status.NetworkError)) {
				pool.submit(new Runnable() {
					@Override
					public void run() {
						Message.updateStatusOfMessage(getApplicationContext(), refId, Message.STATUS_RETRY);
					}
				});
			}

			// After falling back, a reconnect is started when the device reports that it is
			// online, so later messages can use XMPP again.
			if (InternetConnectionUtil.isOnline(getApplicationContext())) {
				loginXMPP();
			}
		} else {
			result.setStatus(MessagingResult.Status.Sending);
		}

		result.setMessages(messages);
		return result;
	}

	/**
	 * Resends to every recipient in the stored comma-separated list, each normalised by
	 * PhoneUtils.formatNumber, and re-registers the message with VoiceMessageManager using the
	 * same map keys as sendVoiceMessage. Without a manager the message is marked for retry
	 * straight away.
	 */
	public void resendVM(final Message message) {
		Log.d(TAG, "voice recipient " + message.contact);
		List<String> rawRecipientList = new ArrayList<String>(Arrays.asList(message.formatted_contact.split(",")));
		ArrayList<String> recipientList = new ArrayList<String>();
		for (String rawRecipient : rawRecipientList) {
			recipientList.add(PhoneUtils.formatNumber(rawRecipient));
		}
		if (mXMPPModel != null) {
			mXMPPModel.sendVoiceMessage(message.refId, recipientList, message.body);
		}

		pool.submit(new Runnable() {
			public void run() {
				Message.updateStatusOfMessage(getApplicationContext(), message.refId, Message.STATUS_SENDING);
			}
		});
		HashMap<String, Object> vmData = new HashMap<String, Object>();
		vmData.put("key_id", message.refId);
		vmData.put("key_body", message.body);
		vmData.put("key_from", getUsername());
		vmData.put("key_to", message.formatted_contact);
		if (mVmManager != null) {
			mVmManager.trackVoiceMessage(message.refId, vmData);
		} else {
			onVoiceMessageErrorSendingFailed(message.refId);
		}
	}

	/**
	 * Creates a new ref id and, on pool, inserts the row and only then sends, so the row exists
	 * before any status callback for that id. Tracking is registered on the calling thread at
	 * once, with the file path as the body.
	 */
	public void sendVoiceMessage(final String recipient, final String filePath) {
		final String refId = getNextPacketId();
		List<String> rawRecipientList = new ArrayList<String>(Arrays.asList(recipient.split(",")));
		ArrayList<String> recipientList = new ArrayList<String>();
		for (String rawRecipient : rawRecipientList) {
			recipientList.add(PhoneUtils.formatNumber(rawRecipient));
		}
		pool.submit(new Runnable() {
			@Override
			public void run() {
				Message.addNewSentVoiceMessage(getApplicationContext(), recipient, filePath, new Date(), refId);
				if (mXMPPModel != null) {
					mXMPPModel.sendVoiceMessage(refId, recipientList, filePath);
				}
			}
		});

		HashMap<String, Object> vmData = new HashMap<String, Object>();
		vmData.put("key_id", refId);
		vmData.put("key_body", filePath);
		vmData.put("key_from", getUsername());
		vmData.put("key_to", recipient);
		if (mVmManager != null) {
			mVmManager.trackVoiceMessage(refId, vmData);
		} else {
			onVoiceMessageErrorSendingFailed(refId);
		}
	}

	public void loginXMPP() {
		loginXMPP(false);
	}

	/**
	 * Cancels any pending attempt (cancel(true) also interrupts one that is running) and schedules
	 * a new one, either at once or one second later. The XMPPModel is created once and reused.
	 * login is called only from the Disconnected state, so repeated calls while connecting or
	 * connected skip it. An IllegalStateException ends the attempt before the voice manager is
	 * replaced.
	 */
	private void loginXMPP(boolean induceDelay) {
		if (mXMPPConnectionFuture != null) {
			mXMPPConnectionFuture.cancel(true);
		}

		mXMPPConnectionFuture = mXMPPConnectionExecutor.schedule(new Runnable() {

			@Override
			public void run() {
				if (mXMPPModel == null) {
					mXMPPModel = new XMPPModel(OistService.this, getApplicationContext(), getDomain(), getHost());
				}

				if (mXMPPModel.getConnectionState() == ConnectionState.Disconnected) {
					try {
						// The resource string is "an-" followed by the stored device hash, so it
						// stays the same for this device across logins.
						mXMPPModel.login(getUsername(), getAuthToken(), "an-" + getDeviceHash());
					} catch (IllegalStateException e) {
						e.printStackTrace();
						return;
					}
				}

				// Every successful pass replaces VoiceMessageManager, flushing the old one first
				// so the messages it tracked are handed off before it is dropped.
				if (mVmManager != null) {
					mVmManager.flushUnacknowledgedVms();
					mVmManager = null;
				}
				mVmManager = new VoiceMessageManager(OistService.this);
			}
		}, induceDelay ? 1 : 0, TimeUnit.SECONDS);
	}

	/**
	 * A random UUID serves as both the XMPP packet id and the message ref id, so status callbacks
	 * can find the database row directly.
	 */
	private String getNextPacketId() {
		return UUID.randomUUID().toString();
	}

	@Override
	public void onLoginSuccess(String jid, String password) {
		if (mVmManager != null) {
			mVmManager.begin();
		}

		mXMPPConnectionFuture = null;
		
		boolean initSyncDone = mPrefUtil.getBoolean("initial sync performed", false);
		boolean isSyncEnabled = mPrefUtil.getBoolean("key_contact_auto_sync", false);
		
		if(initSyncDone && isSyncEnabled) {
			syncDeletedContactsToServer();
		}
	}

	@Override
	public void onLoginFailed(LoginResult loginError) {
		// Any other failure is retried at once. NoInternet and InvalidPassword are left for a
		// later trigger such as a connectivity change or an explicit login.
		if (loginError != LoginResult.NoInternet && loginError != LoginResult.InvalidPassword) {
			loginXMPP();
		}
	}

	@Override
	public void onDisconnected(ConnectionError connectionError) {
		// Closed connections, lost internet and kickouts are retried after a one-second delay
		// through loginXMPP(true); every other error is retried at once. The "xmpp disconnected"
		// broadcast goes out in both cases.
		if (connectionError == ConnectionError.ConnectionClosed || connectionError == ConnectionError.NoInternet
				|| connectionError == ConnectionError.Kickout) {
			loginXMPP(true);
		} else {
			loginXMPP();
		}

		Intent i = new Intent();
		i.setAction("xmpp disconnected");
		sendBroadcast(i);
	}

	@Override
	public void onMessageReceived(HashMap<String, Object> messageData) {
		final String contact = (String) messageData.get("key_from");
		final String refId = (String) messageData.get("key_id");
		final String body = (String) messageData.get("key_body");
		final Date date = (Date) messageData.get("key_timestamp");

		pool.submit(new Runnable() {

			@Override
			public void run() {
				Message.addNewReceivedSMSMessage(getApplicationContext(), contact, body, date, refId);
				Intent i = new Intent();
				i.setAction("generate notification");
				i.putExtra("contact", contact);
				sendOrderedBroadcast(i, null);
			}
		});

	}

	/**
	 * Uses the same id under which notifyOfUnreadMessages posts, so only this app's message
	 * notification is removed.
	 */
	private void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Constants.NOTIFICATION_ID);
	}
	
	/**
	 * Builds a single notification from the unread list; an empty list cancels it. One unread text
	 * shows "name: " plus at most 20 characters of the body, so "Hello there, see you tomorrow"
	 * becomes "Hello there, see you". Several unread messages take the last list element as the
	 * latest and count only those from its contact: unread from A, B, A gives "2 new messages from
	 * A". A missing contact falls back to the raw number.
	 */
	public void notifyOfUnreadMessages(boolean withAudio) {
		String notificationMessage = "";
		List<Message> unreadMessages = Message.getUnreadMessages(getApplicationContext());
		Message lastUnread = null;
		if (unreadMessages.isEmpty()) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(Constants.NOTIFICATION_ID);
		} else {
			String notificationContact;
			String notificationBody;
			if (unreadMessages.size() == 1) {
				lastUnread = unreadMessages.get(0);
				contactOfLatestUnreadMessage = lastUnread.formatted_contact;
				Contact lastUnreadContact = Contact.getContactByNumber(getApplicationContext(), lastUnread.formatted_contact);
				if (lastUnreadContact != null) {
					notificationContact = lastUnreadContact.generateDisplayName();
				} else {
					notificationContact = lastUnread.formatted_contact;
				}

				if (unreadMessages.get(0).body.length() > 20) {
					notificationBody = unreadMessages.get(0).body.substring(0, 20);
				} else {
					notificationBody = unreadMessages.get(0).body;
				}

				if (lastUnread.type == Message.TYPE_SMS) {
					notificationMessage = notificationContact + ": " + notificationBody;
				} else {
					// Any type other than TYPE_SMS is described as a voice message, and the body
					// is not shown.
					notificationMessage = "1 new voice message from " + notificationContact;
				}
			} else if (unreadMessages.size() > 1) {
				lastUnread = unreadMessages.get(unreadMessages.size() - 1);
				contactOfLatestUnreadMessage = lastUnread.formatted_contact;
				Contact lastUnreadContact = Contact.getContactByNumber(getApplicationContext(), lastUnread.formatted_contact);
				if (lastUnreadContact != null) {
					notificationContact = lastUnreadContact.generateDisplayName();
				} else {
					notificationContact = lastUnread.formatted_contact;
				}
				int count = 0;
				for (Message unreadMessage : unreadMessages) {
					if (unreadMessage.formatted_contact.equals(lastUnread.formatted_contact)) {
						count++;
					}
				}
				notificationBody = count + " new message" + (count > 1 ? "s" : "");
				notificationMessage = notificationBody + " from " + notificationContact;
			}
			// The formatted number of the latest unread message becomes the target conversation
			// that opens when the notification is tapped.
			generateNotification(getApplicationContext(), notificationMessage, Constants.NOTIFICATION_ID,
					lastUnread.formatted_contact, withAudio);
		}
	}

	@Override
	public void onMessageError(MessagingError messagingError, String id) {
		switch (messagingError) {
		case InsufficientCredit:
			showToastOnMainThread(getString(R.string.insufficient_credits));
			break;
		case ItemNotFound:
			showToastOnMainThread(getString(R.string.item_not_found));
			break;
		case NoInternet:
			break;
		case GenericError:
		default:
			if (messagingError == MessagingError.GenericError) {
				Log.d(TAG, "show something for generic errors");
			} else {
				Log.d(TAG, "Some toast for general errors");
			}
			break;
		}
	}

	@Override
	public void onReconnecting(int attemptCount) {

	}

	@Override
	public void onConnecting() {

	}

	@Override
	public void onMessageStatusChanged(MessageStatus status, HashMap<String, Object> messageData) {
		// Extracts the ref id from the callback map and reuses the id-based overload.
		final String refId = (String) messageData.get("key_id");
		onMessageStatusChanged(status, refId);
	}

	@Override
	public void onMessageStatusChanged(final MessageStatus status, final String refId) {
		pool.submit(new Runnable() {

			@Override
			public void run() {
				int intStatus = Message.STATUS_SENDING;
				if (status == MessageStatus.Sent) {
					intStatus = Message.STATUS_SENDING;
				} else if (status == MessageStatus.ReceivedByServer) {
					intStatus = Message.STATUS_SENT;
				} else if (status == MessageStatus.Error) {
					intStatus = Message.STATUS_RETRY;
				}
				Message.updateStatusOfMessage(getApplicationContext(), refId, intStatus);
			}
		});
	}

	private String getHost() {
		return getString(R.string.xmpp_host);
	}

	private String getDomain() {
		return getString(R.string.xmpp_domain);
	}

	@SuppressWarnings("unused")
	private String getResource() {
		return getString(R.string.xmpp_resource);
	}

	/**
	 * Credentials are read through PreferencesUtil on every call, so a changed token is picked up
	 * by the next login attempt.
	 */
	private String getUsername() {
		return PreferencesUtil.getInstance(getApplicationContext()).getString("key_auth_user", null);
	}

	private String getAuthToken() {
		return PreferencesUtil.getInstance(getApplicationContext()).getString("key_auth_token", null);
	}

	private boolean hasCredentials() {
		return getUsername() != null && getAuthToken() != null;
	}

	/**
	 * Sound and vibration apply only when withAudio is true, so a silent refresh still updates the
	 * text. Two-pane layouts open MainActivity with the number as given, other layouts open
	 * MessagesActivity with a cleaned-up number.
	 */
	public void generateNotification(Context context, String message, int notifId, String contact, boolean withAudio) {

		long when = System.currentTimeMillis();

		boolean vibrate = false;
		if (withAudio) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			vibrate = preferences.getBoolean("key_settings_vibrate", false);
		}

		Uri ringtoneUri = null;
		if (withAudio) {
			ringtoneUri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString(
					"key_settings_notification_tone", ""));
		}

		Intent i;
		PendingIntent pendingIntent;

		if (getResources().getBoolean(R.bool.has_two_panes)) {
			i = new Intent(this, MainActivity.class);
			i.putExtra("notification", true);
			i.putExtra("contact", contact);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			i = new Intent(this, MessagesActivity.class);
			i.putExtra("contact", PhoneUtils.cleanUpNumber(contact));
			i.putExtra("notification", true);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
		// replaced each time, so a tap always opens the contact from the latest notification.
		pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notification = new NotificationCompat.Builder(context)
		        .setContentTitle(context.getString(R.string.app_name))
		        .setContentText(message)
		        .setTicker(message)
		        .setSmallIcon(R.drawable.ic_stat_oist)
		        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
		        .setAutoCancel(true)
		        .setDefaults(vibrate ? Notification.DEFAULT_VIBRATE : 0)
		        .setSound(ringtoneUri)
		        .setContentIntent(pendingIntent)
		        .getNotification();

		// Posting under the same notifId replaces the previous notification instead of stacking a
		// new one; setAutoCancel removes it once tapped.
		notificationManager.notify(notifId, notification);
	}

	@Override
	public void onVoiceMessageReplyReceived(String refId, String url, List<String> allowedItems,
			List<String> notAllowedItems) {
		if (notAllowedItems != null && notAllowedItems.size() > 0) {
			showToastOnMainThread(getString(R.string.recipient_invalid1));
		}
		mVmManager.uploadVoiceMessage(getApplicationContext(), refId, url, getUsername(), getAuthToken(), allowedItems,
				notAllowedItems);
	}

	@Override
	public void onVoiceMessageReceived(HashMap<String, Object> messageData, String url) {
		mVmManager.retrieveAudioFileUrl(messageData, url, getAuthToken());
	}

	@Override
	public void onDownloadUrlRetrieved(final String refId, HashMap<String, Object> messageData, final String url) {

		final String contact = (String) messageData.get("key_from");
		final Date date = (Date) messageData.get("key_timestamp");

		pool.submit(new Runnable() {

			@Override
			public void run() {
				Message.addNewReceivedVoiceMessage(getApplicationContext(), contact, url, date, refId);
				Intent i = new Intent();
				i.setAction("generate notification");
				i.putExtra("contact", contact);
				sendOrderedBroadcast(i, null);
			}
		});
	}

	@Override
	public void onVoiceMessageUploaded(final String refId) {
		pool.submit(new Runnable() {
			public void run() {
				Message.updateStatusOfMessage(getApplicationContext(), refId, Message.STATUS_DOWNLOADED);
			}
		});
	}

	@Override
	public void onVoiceMessageErrorSendingFailed(final String refId) {
		pool.submit(new Runnable() {
			public void run() {
				Message.updateStatusOfMessage(getApplicationContext(), refId, Message.STATUS_RETRY);
			}
		});
	}
	
	@Override
	public void onVoiceMessageDownloaded(final String refId, final String filename, final String contact, Date date) {
		pool.submit(new Runnable() {
			public void run() {
				Message.setVmAsDownloaded(getApplicationContext(), refId, filename);
			}
		});
	}

	@Override
	public String getDeviceHash() {
		String deviceHash = PreferencesUtil.getInstance(getApplicationContext()).getString("oist_devicehash", null);
		if (deviceHash == null || deviceHash.length() == 0) {
			deviceHash = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			PreferencesUtil.getInstance(getApplicationContext()).putString("oist_devicehash", deviceHash);
		}

		return deviceHash;
	}

	@Override
	public int getDeviceRosterVersion() {
		return PreferencesUtil.getInstance(getApplicationContext()).getInt("oist_device_roster_version", 0);
	}

	@Override
	public int getOistRosterVersion() {
		// Also returns 0 after the "db update" broadcast, because the receiver resets this key to
		// 0.
		return PreferencesUtil.getInstance(getApplicationContext()).getInt("oist_oist_roster_version", 0);
	}

	@Override
	public void onDeviceRosterVersionUpdated(int version) {
		PreferencesUtil.getInstance(getApplicationContext()).putInt("oist_device_roster_version", version);
	}

	@Override
	public void onOistRosterVersionUpdated(int version) {
		PreferencesUtil.getInstance(getApplicationContext()).putInt("oist_oist_roster_version", version);
	}

	@Override
	public void onRosterReceived(List<HashMap<String, Object>> roster) {
	}

	@Override
	public void onRosterUpdate(final String listName, final List<OistRosterListItem> forDeletion,
			final List<OistRosterListItem> forAdding) {
		rosterPushPool.submit(new Runnable() {
			@Override
			public void run() {
				if (forDeletion.size() > 0)
					onRosterDelete(listName, forDeletion);
				if (forAdding.size() > 0)
					onRosterAdd(listName, forAdding);
			}
		});
	}

	/**
	 * Items from the "oist" list replace the local contact: the old rows are deleted, then one row
	 * is written per number, with one "oist contact added" broadcast each. For example, item 12
	 * with numbers X and Y gives two rows that share the names. Items from other lists only update
	 * the formatted numbers of native contacts. Everything runs in one transaction.
	 */
	public void onRosterAdd(String listName, List<OistRosterListItem> roster) {
		SQLiteDatabase db = DatabaseManager.getInstance(getApplicationContext()).getDatabase();
		db.beginTransaction();

		try {
			Intent intent = null;
			for (OistRosterListItem item : roster) {
				if (getRosterListName().equals(item.getListName())) {
					Contact.deleteOistContact(db, item.getId());
				}

				// An "oist" item with no numbers has already been deleted above and gets no new
				// rows, so it disappears locally.
				List<OistRosterListItemNumber> numbers = item.getNumbers();
				if (numbers != null && numbers.size() > 0) {
					for (OistRosterListItemNumber number : numbers) {
						Contact contact = new Contact();
						contact.first_name = item.getFirstName();
						contact.last_name = item.getLastName();
						contact.contact_id = item.getId();
						contact.setTelNoRaw(number.getNumber());
						// The number entry's id is stored as the formatted number; the raw number
						// comes from getNumber.
						contact.tel_no_formatted = number.getId();

						if (getRosterListName().equals(item.getListName())) {
							Contact.addOistContact(db, contact);
							intent = new Intent();
							intent.setAction("oist contact added");
							intent.putExtra("contact", contact);
							// Restricted to this app's package, because the broadcast carries the
							// contact itself.
							intent.setPackage(getPackageName());
							sendBroadcast(intent);
						} else {
							Contact.updateNativeContactsFormatterNumber(db, contact);
						}
					}
				}
			}

			db.setTransactionSuccessful();

			// A confirmed push of the device-hash list means the insertion batch the server
			// accepted can be dropped.
			if (listName.equalsIgnoreCase(getDeviceHash())) {
				ContactChange.Insert.deletePreviousBatch(db);
			}

		} finally {

			db.endTransaction();
		}

		/*
		 * Send the next update of device numbers.
		 */
		if (listName.equalsIgnoreCase(getDeviceHash())) {
			syncNewContactsToServer();
		} else {
			Intent intent = new Intent();
			intent.setAction("contact added");
			sendBroadcast(intent);
		}
	}

	/**
	 * Removes app-managed contacts only when the push belongs to the "oist" list
	 * (case-insensitive). A confirmation for the device-hash list instead clears the sent deletion
	 * batch and queues the next one. After the commit, the "oist" case also broadcasts "contact
	 * added" to refresh lists.
	 */
	public void onRosterDelete(String listName, List<OistRosterListItem> roster) {
		SQLiteDatabase db = DatabaseManager.getInstance(getApplicationContext()).getDatabase();
		db.beginTransaction();
		try {
			for (OistRosterListItem item : roster) {
				if (getRosterListName().equalsIgnoreCase(listName))
					Contact.deleteOistContact(db, item.getId());
			}

			if (getRosterListName().equalsIgnoreCase(listName)) {
				Intent intent = new Intent();
				intent.setAction("oist contact added");
				sendBroadcast(intent);
			} else if (listName.equalsIgnoreCase(getDeviceHash())) {
				ContactChange.Delete.deletePreviousBatch(db);
				/*
				 * Send the next update of device numbers.
				 */
				syncDeletedContactsToServer();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		if (getRosterListName().equalsIgnoreCase(listName)) {
			Intent intent = new Intent();
			intent.setAction("contact added");
			sendBroadcast(intent);
		}
	}

	/**
	 * For each conversation, Message.deleteMessagesWithLimit trims the stored messages.
	 */
	public void purgeMessages() {
		pool.submit(new Runnable() {

			@Override
			public void run() {
				List<Message> messageThreadList = Message.getConversations(getApplicationContext());
				for (Message message : messageThreadList) {
					Message.deleteMessagesWithLimit(getApplicationContext(), message.formatted_contact);
				}
			}
		});
	}

	/**
	 * Looks up the MediaStore id of the copied file by its path and stores
	 * "EXTERNAL_CONTENT_URI/<id>" as the notification tone. If the media scanner has not indexed
	 * the file yet, the query is empty and no tone is stored.
	 */
	private void setDefaultRingtone(String filename) {
		String fileWithPath = Constants.URI_RINGTONE_LOCATION + filename + ".mp3";
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + " = ?",
				new String[] { fileWithPath }, null);

		if (cursor != null && cursor.moveToFirst()) {
			int idx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			mPrefUtil.putString("key_settings_notification_tone",
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"
							+ cursor.getString(idx));
		}
	}

	/**
	 * Runs on waitingPool; the seven copies finish before the default is chosen, so the lookup can
	 * find the "OIST!" file that was just written.
	 */
	private void saveRingtones() {
		waitingPool.submit(new Runnable() {

			@Override
			public void run() {
				saveRingtone(R.raw.aliens, "Aliens");
				saveRingtone(R.raw.oist, "OIST!");
				saveRingtone(R.raw.peligro, "Peligro");
				saveRingtone(R.raw.playground, "Playground");
				saveRingtone(R.raw.rain, "Rain");
				saveRingtone(R.raw.shanghai, "Shanghai");
				saveRingtone(R.raw.sugarcane, "Sugarcane");

				setDefaultRingtone("OIST!");
			}

		});
	}

	/**
	 * Copies one raw resource to the ringtone folder as "<filename>.mp3" in 1 KB chunks. An
	 * existing file is never overwritten, so later calls do nothing. A new file is announced to
	 * the media scanner and inserted into MediaStore, flagged as a notification sound only.
	 */
	private void saveRingtone(int resId, String filename) {
		InputStream rawIn = getResources().openRawResource(resId);
		String ringtoneLocation = Constants.URI_RINGTONE_LOCATION;
		String fileWithPath = ringtoneLocation + filename + ".mp3";
		if (!new File(ringtoneLocation).exists()) {
			new File(ringtoneLocation).mkdirs();
		}
		if (!new File(fileWithPath).exists()) {

			byte[] buff = new byte[1024];
			int read = 0;

			try {
				FileOutputStream save = new FileOutputStream(fileWithPath);
				// read returns -1 at the end of the stream, which ends the loop; the data read is
				// written only up to the count read.
				while ((read = rawIn.read(buff)) > 0) {
					save.write(buff, 0, read);
				}
				rawIn.close();
				save.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// trigger mediascannerconnection
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + fileWithPath)));
			File ringtoneFile = new File(ringtoneLocation, filename + ".mp3");

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, filename);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile
					.getAbsolutePath());
			OistService.this.getContentResolver().insert(uri,
					values);
		}
	}

	@Override
	public void onRosterErrorReceived(RosterError error, String listName, ArrayList<String> ids, ArrayList<String> items) {
		if (error == RosterError.NotAllowed) {
			if (listName.equals(getDeviceHash())) {
				rosterPushPool.submit(new Runnable() {
					@Override
					public void run() {
						SQLiteDatabase db = DatabaseManager.getInstance(getApplicationContext()).getDatabase();
						try {
							db.beginTransaction();
							for (String number : items) {
								ContactChange.Unsupported.trackNumberAsUnsupported(db, number);
							}

							for (String id : ids) {
								ContactChange.Insert.deleteContactId(db, id);
							}

							db.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.endTransaction();
							syncNewContactsToServer();
						}
					}
				});
			} else if (listName.equals(getRosterListName())) {
				Intent intent = new Intent();
				intent.setAction("contact add error");
				intent.putStringArrayListExtra("invalid items", items);
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Offline, this only shows a toast; unlike the single-contact methods, no "messaging network
	 * error" broadcast is sent.
	 */
	public void addOistContacts(OistRosterList forAdding) {
		if (isXMPPConnected()) {
			mXMPPModel.addOistContacts(forAdding);
		} else {
			showToastOnMainThread(getString(R.string.no_internet_connection));
		}
	}

	/**
	 * The numbers are wrapped as roster number entries, and the item is built without a contact
	 * id.
	 */
	public void addOistContact(String firstName, String lastName, List<String> pureNumbers) {
		if (isXMPPConnected()) {
			List<OistRosterListItemNumber> numbers = new ArrayList<OistRosterListItemNumber>();
			for (String number : pureNumbers) {
				numbers.add(new OistRosterListItemNumber(number));
			}
			OistRosterList forAdding = new OistRosterList();
			forAdding.addListItem(new OistRosterListItem(firstName, lastName, numbers));

			addOistContacts(forAdding);
		} else {
			Intent intent = new Intent();
			intent.setAction("messaging network error");
			sendBroadcast(intent);
			showToastOnMainThread(getString(R.string.no_internet_connection));
		}
	}

	/**
	 * Callbacks arrive on executor and network threads, but a Toast has to be shown from a looper
	 * thread, so it is posted to the main-thread handler.
	 */
	private void showToastOnMainThread(final String message) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(service, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Wraps the single id in an array and reuses the batch method.
	 */
	public void deleteOistContact(String contact_id) {
		String[] items = { contact_id };
		deleteOistContacts(items);
	}

	/**
	 * Each id becomes an item that carries only its id, and all of them go to the server in one
	 * list; offline, the screen is told through the broadcast and a toast.
	 */
	public void deleteOistContacts(String[] contact_ids) {
		if (isXMPPConnected()) {
			OistRosterList forDeletion = new OistRosterList();

			for (int i = 0, size = contact_ids.length; i < size; i++) {
				forDeletion.addListItem(new OistRosterListItem(contact_ids[i]));
			}

			mXMPPModel.deleteOistContacts(forDeletion);
		} else {
			Intent intent = new Intent();
			intent.setAction("messaging network error");
			sendBroadcast(intent);
			showToastOnMainThread(getString(R.string.no_internet_connection));
		}
	}

	/**
	 * Same as addOistContact except that the item carries the existing contact id, which
	 * identifies the contact being edited.
	 */
	public void editOistContact(String contactId, String firstName, String lastName, List<String> pureNumbers) {
		if (isXMPPConnected()) {
			List<OistRosterListItemNumber> numbers = new ArrayList<OistRosterListItemNumber>();
			for (String number : pureNumbers) {
				numbers.add(new OistRosterListItemNumber(number));
			}
			OistRosterList forEdit = new OistRosterList();
			forEdit.addListItem(new OistRosterListItem(contactId, firstName, lastName, numbers));
			mXMPPModel.editOistContact(forEdit);
		} else {
			Intent intent = new Intent();
			intent.setAction("messaging network error");
			sendBroadcast(intent);
			showToastOnMainThread(getString(R.string.no_internet_connection));
		}
	}

	/**
	 * Splits a comma-separated string and passes the numbers on unchanged; blockContact instead
	 * runs each number through formatNumber. A false return from the model shows a generic error
	 * toast.
	 */
	public void blockNumber(String recipient) {
		if (isXMPPConnected()) {
			List<String> recipients = new ArrayList<String>(Arrays.asList(recipient.split(",")));
			if (!mXMPPModel.block(recipients)) {
				showToastOnMainThread(getString(R.string.error_system_or_generic));
			}
		} else {
			Intent intent = new Intent();
			intent.setAction("messaging network error");
			sendBroadcast(intent);
			showToastOnMainThread(getString(R.string.no_internet_connection));
		}
	}

	public void unblockNumber(String recipient) {
		if (isXMPPConnected()) {
			List<String> recipients = new ArrayList<String>(Arrays.asList(recipient.split(",")));
			if (!mXMPPModel.unblock(recipients)) {
				showToastOnMainThread(getString(R.string.error_system_or_generic));
			}
		} else {
			Intent intent = new Intent();
			intent.setAction("messaging network error");
			sendBroadcast(intent);
			showToastOnMainThread(getString(R.string.no_internet_connection));
		}
	}

	/**
	 * Formats each number before blocking; the offline path matches blockNumber.
	 */
	public void blockContact(ArrayList<String> contacts) {
		ArrayList<String> pureNumbers = new ArrayList<String>();
		for (String number : contacts)
			pureNumbers.add(PhoneUtils.formatNumber(number));
		if (isXMPPConnected()) {
			if (!mXMPPModel.block(pureNumbers)) {
				showToastOnMainThread(getString(R.string.error_system_or_generic));
			}
		} else {
			Intent intent = new Intent();
			intent.setAction("messaging network error");
			sendBroadcast(intent);
			showToastOnMainThread(getString(R.string.no_internet_connection));
		}
	}

	public void unblockContact(ArrayList<String> contacts) {
		ArrayList<String> pureNumbers = new ArrayList<String>();
		for (String number : contacts)
			pureNumbers.add(PhoneUtils.formatNumber(number));
		if (isXMPPConnected()) {
			if (!mXMPPModel.unblock(pureNumbers)) {
				showToastOnMainThread(getString(R.string.error_system_or_generic));
			}
		} else {
			Intent intent = new Intent();
			intent.setAction("messaging network error");
			sendBroadcast(intent);
			showToastOnMainThread(getString(R.string.no_internet_connection));
		}
	}

	/**
	 * The answer arrives through onBlockListUpdated; nothing happens while offline.
	 */
	public void requestBlockList() {
		if (isXMPPConnected()) {
			mXMPPModel.requestBlockList();
		}
	}

	/**
	 * Checked before every direct XMPPModel call, so a null model or a session that is not
	 * Connected always takes the offline branch.
	 */
	private boolean isXMPPConnected() {
		return mXMPPModel != null && mXMPPModel.getConnectionState() == ConnectionState.Connected;
	}

	/**
	 * Hands bound clients the service instance itself.
	 */
	public class LocalBinder extends Binder {
		public OistService getService() {
			return OistService.this;
		}
	}

	@Override
	public String getRosterListName() {
		return "oist";
	}

	/**
	 * The answer arrives asynchronously through onCreditsReceived.
	 */
	public void getCredits() {
		if (isXMPPConnected()) {
			if (!mXMPPModel.getCredits()) {
				showToastOnMainThread(getString(R.string.error_system_or_generic));
			}
		} else {
			showToastOnMainThread(getString(R.string.no_internet_connection));
		}
	}

	@Override
	public void onBlockListUpdated(ArrayList<String> blocklist) {
		Contact.setBlocklist(blocklist);
		Intent intent = new Intent();
		intent.setAction("blocklist updated");
		sendBroadcast(intent);
	}

	@Override
	public void onCreditsReceived(List<HashMap<String, Object>> smsCreditsData,
			List<HashMap<String, Object>> voiceCreditsData) {
		List<Credits.CreditsPerTelco> smsCredits = Credits.getSMSCredits();
		List<Credits.CreditsPerTelco> voiceCredits = Credits.getVoiceCredits();

		if (smsCredits == null) smsCredits = new ArrayList<Credits.CreditsPerTelco>();
		else smsCredits.clear();
		if (voiceCredits == null) voiceCredits = new ArrayList<Credits.CreditsPerTelco>();
		else voiceCredits.clear();

		for (HashMap<String, Object> smsCreditsPerTelco : smsCreditsData) {
			String id = (String) smsCreditsPerTelco.get("key_credits_id");
			String name = (String) smsCreditsPerTelco.get("key_credits_name");
			int value = (Integer) smsCreditsPerTelco.get("key_credits_value");

			Credits.CreditsPerTelco creditsPerTelco = new Credits.CreditsPerTelco(name, id, value,
					Credits.CreditsPerTelco.TYPE_SMS);
			smsCredits.add(creditsPerTelco);
		}

		for (HashMap<String, Object> voiceCreditsPerTelco : voiceCreditsData) {
			String id = (String) voiceCreditsPerTelco.get("key_credits_id");
			String name = (String) voiceCreditsPerTelco.get("key_credits_name");
			int value = (Integer) voiceCreditsPerTelco.get("key_credits_value");

			Credits.CreditsPerTelco creditsPerTelco = new Credits.CreditsPerTelco(name, id, value,
					Credits.CreditsPerTelco.TYPE_VOICE);
			voiceCredits.add(creditsPerTelco);
		}

		Credits.setSmsCredits(smsCredits);
		Credits.setVoiceCredits(voiceCredits);

		Intent i = new Intent();
		i.setAction("credits updated");
		sendBroadcast(i);
	}

	/**
	 * Has three outcomes. If SMS is unavailable, every message is set to RETRY on the calling
	 * thread and NetworkError is returned. If the caller allows it or automatic SMS is on, the
	 * messages are sent on pool and Sending is returned. Otherwise they are set to RETRY and
	 * RequestSMS is returned the first time, NetworkError after that.
	 */
	public MessagingResult.Status sendAsSms(final HashMap<String, String> messages, final boolean allow) {
		final TelephonyUtil tu = TelephonyUtil.getInstance(getApplicationContext());
		final String smsShortCode = PreferencesUtil.getInstance(getApplicationContext()).getString(
				"key_sms_short_codes", "");
		if (PreferencesUtil.getInstance(getApplicationContext()).getString("key_carrier", "OTHER").equals(
				"OTHER")
				|| TextUtils.isEmpty(smsShortCode) || !tu.isTelephonyAvailable()) {
			/*
			 * SMS fallback is unavailable: unknown carrier, no short code or
			 * no telephony on the device.
			 */

			Iterator<Map.Entry<String, String>> it = messages.entrySet().iterator();
			while (it.hasNext()) {

				final Map.Entry<String, String> pairs = it.next();
				final String messageId = pairs.getKey();

				Message.updateStatusOfMessage(getApplicationContext(), messageId, Message.STATUS_RETRY);
			}

			return MessagingResult.Status.NetworkError;
		}

		boolean isSMSSendingAutomated = PreferencesUtil.getInstance(getApplicationContext()).getBoolean(
				"key_settings_send_as_sms", false);

		boolean hasSMSPromptBeenDisplayed = PreferencesUtil.getInstance(getApplicationContext()).getBoolean(
				"key_sms_prompt_displayed", false);

		if (allow || isSMSSendingAutomated) {
			pool.submit(new Runnable() {

				@Override
				public void run() {
					Iterator<Map.Entry<String, String>> it = messages.entrySet().iterator();
					while (it.hasNext()) {

						final Map.Entry<String, String> pairs = it.next();
						final String messageId = pairs.getKey();

						// The short code is prefixed to the formatted number with its "+" removed;
						// short code "2000" and number "+15550001" give "2000" followed by
						// "15550001".
						final String recipient = smsShortCode + PhoneUtils.formatNumber(pairs.getValue()).replace("+", "");
						Message message = Message.getMessage(getApplicationContext(), messageId);
						Message.updateStatusOfMessage(getApplicationContext(), messageId, Message.STATUS_SENDING);

						// The send outcome comes back through the EVENT_SMS_SENT broadcast, which
						// carries this message id.
						tu.sendSMS(messageId, recipient, message.body);
					}
				}
			});
			// Once SMS has been allowed, it becomes automatic, so later fallbacks send without
			// asking again.
			PreferencesUtil.getInstance(getApplicationContext()).putBoolean("key_settings_send_as_sms", true);
			return MessagingResult.Status.Sending;
		} else {
			// The prompt flag was read before it is set here, so the first refused fallback
			// returns RequestSMS and later ones return NetworkError.
			PreferencesUtil.getInstance(getApplicationContext()).putBoolean("key_sms_prompt_displayed", true);
			pool.submit(new Runnable() {

				@Override
				public void run() {
					Iterator<Map.Entry<String, String>> it = messages.entrySet().iterator();
					while (it.hasNext()) {

						final Map.Entry<String, String> pairs = it.next();
						final String messageId = pairs.getKey();

						Message.updateStatusOfMessage(getApplicationContext(), messageId, Message.STATUS_RETRY);
					}
				}
			});

			return hasSMSPromptBeenDisplayed ? MessagingResult.Status.NetworkError : MessagingResult.Status.RequestSMS;
		}
	}

	public void updateContactNameCache() {
		rosterPushPool.submit(new Runnable() {
			public void run() {
			}
		});
	}

	@Override
	public void onRosterSetPacketSent() {
		Intent intent = new Intent();
		intent.setAction("contact sync");
		sendBroadcast(intent);
	}

	/**
	 * On pool, the conversation is marked read, and the notification is cancelled only when the
	 * formatted number matches the one it currently shows; reading any other conversation leaves
	 * it in place.
	 */
	public void markConversationAsRead(final String contact) {
		pool.submit(new Runnable() {
			
			@Override
			public void run() {
				Message.setConversationToRead(getApplicationContext(), contact);
				if (PhoneUtils.formatNumber(contact).equals(contactOfLatestUnreadMessage)) {
					clearNotification();
				}
			}
		});
	}
	
	/**
	 * Runs on the main thread; database work is handed to the executors through the methods it
	 * calls.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("native sync")) {
				// Logged in means both the user and the token are stored; without them, native
				// sync requests are ignored.
				isLoggedIn = (prefs.getString("key_auth_user", null) == null ||
						prefs.getString("key_auth_token", null) == null) ? false : true;
				if(isLoggedIn) {
					// Before the first full import, syncContacts runs; after it, only the
					// incremental change tracking runs.
					if (mPrefUtil.getBoolean("initial sync performed", false)) {
						trackAddressbookChanges();
					} else {
						syncContacts();
					}
				}
			} else if (action.equals("contact added") || action.equals("contact sync")) {
				updateContactNameCache();
			} else if (action.equals("sync schedule")) {
				trackAddressbookChanges();
			} else if (action.equals(CONNECTIVITY_ACTION)) {
				if(mXMPPModel != null) {
					mXMPPModel.destroy();
					if (mVmManager != null) {
						mVmManager.flushUnacknowledgedVms();
					}
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null
							&& connectivityManager.getActiveNetworkInfo().isConnected() && hasCredentials()) {
						loginXMPP(true);
					}
				}
			} else if (action.equals("generate notification")) {
				notifyOfUnreadMessages(true);
			} else if (action.equals("db update")) {
				// Resetting the stored roster version to 0 makes getOistRosterVersion report 0
				// again; key_db_change is raised for code that reads it.
				PreferencesUtil.getInstance(getApplicationContext()).putInt("oist_oist_roster_version", 0);
				mPrefUtil.putBoolean("key_db_change", true);
			} else if (TelephonyUtil.EVENT_SMS_SENT.equals(action)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					final String id = bundle.getString(TelephonyUtil.KEY_SMS_ID);
					// The result code comes from the SMS-sent PendingIntent: RESULT_OK marks the
					// message SENT, the four listed errors mark it RETRY, and any other code
					// leaves the status as it is.
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						/*
						 * Send successful
						 */
						if (id != null) {
							pool.submit(new Runnable() {
								public void run() {
									Message.updateStatusOfMessage(getApplicationContext(), id, Message.STATUS_SENT);
								}
							});
						}
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
					case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						/*
						 * Send failed
						 */
						if (id != null) {
							pool.submit(new Runnable() {
								public void run() {
									Message.updateStatusOfMessage(getApplicationContext(), id, Message.STATUS_RETRY);
								}
							});
						}
					}
				}
			}
		}
	};

	/**
	 * Fires "sync schedule" one second from now and then once a day, waking the device. Request
	 * code 0 and flags 0 always give the same PendingIntent, so a repeated call replaces the
	 * earlier alarm instead of adding one. Example: called at 09:00:00, it fires at 09:00:01 and
	 * then at about 09:00:01 each day.
	 */
	public void setAlarm(Context context) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.SECOND, 1);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent();
		i.setAction("sync schedule");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), AlarmManager.INTERVAL_DAY, pi);
	}

	public void cancelAlarm(Context context) {
		// Must match the intent used in setAlarm for the PendingIntent to be found
		Intent intent = new Intent();
		intent.setAction("sync schedule");
		// getBroadcast with flags 0 returns the PendingIntent that setAlarm used, so cancel
		// removes that alarm; with no alarm set, the cancel changes nothing.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
