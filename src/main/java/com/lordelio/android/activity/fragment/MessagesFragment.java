/*
 * Shows one conversation's message list with a compose box. Messages load on a single background
 * thread and return to the UI thread through a Handler; the first result creates the list adapter,
 * and later results refill the same list in place. The conversation string held in data, set
 * through setData, drives loading, contact-name lookup, draft saving and menu visibility. mBr is
 * registered in onAttach and removed in onDestroy; it reloads or restyles the view on app
 * broadcasts. notifBr is registered in onResume and removed in onPause; it swallows notifications
 * for this conversation while the fragment is in the foreground.
 */
package com.lordelio.android.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordelio.android.R;
import com.lordelio.android.adapter.MessageListAdapter;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.Message;
import com.lordelio.android.model.Recording;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.util.PreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessagesFragment extends OistDetailsFragment {

	/**
	 * The host activity, cast in onAttach. If the host does not implement the interface, the cast
	 * error is only printed and this stays null; onPause tests for that before saving the draft.
	 */
	MessagesFragmentActionListener mListener;

	private ListView lv;
	private TextView mContactName, mContactNumber;
	private Button sendBtn;
	private LinearLayout mMessageLayout;
	private EditText messageEditText;
	private TextView charCountTextView;
	private List<Message> mMessages;
	private MessageListAdapter mAdapter;
	private ImageButton vmBtn;
	private Recording mRecording;

	/**
	 * Together with topOffset, holds the first visible row and its top pixel offset, captured just
	 * before a refill so the scroll position can be put back.
	 */
	private int currentLVScrollPosition;
	private int topOffset;
	private Contact contactObj;
	/**
	 * One thread means conversation loads run one at a time, in the order getMessages submits
	 * them.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(1);

	/**
	 * Set when a wallpaper broadcast arrives. It is cleared only once changeWallpaper gets past
	 * its activity check, so onResume reapplies the wallpaper if the broadcast came while
	 * detached.
	 */
	private boolean bChangeWall = false;
	/**
	 * True from onPause until onResume; while true, a finished load never marks the conversation
	 * read.
	 */
	private boolean isPaused = false;

	/*
	 * Flag that indicates if messages have been refreshed
	 */
	private boolean mMessagesRefreshed = false;

	/**
	 * Callbacks the host activity implements. The fragment passes the conversation string from
	 * data, the typed text or the chosen Message, and the host does the work.
	 */
	public interface MessagesFragmentActionListener {
		public void sendMessage(String contact, String body);

		public void markConversationAsRead(String number_sender);

		public void saveMessageDraft(String body, String contact);

		public void openVM(String contact);

		public void forwardMessage(String message);

		public void resendVM(Message msg);

		public void resendMessage(Message m);

		public void onMessagesEmptied();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (MessagesFragmentActionListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		// These actions stay registered until onDestroy, so reloads and restyling continue while
		// the fragment is paused.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("new message");
		intentFilter.addAction("font size changed");
		intentFilter.addAction("contact added");
		intentFilter.addAction("wallpaper changed");
		intentFilter.addAction("contact sync");

		getActivity().registerReceiver(mBr, intentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks up a wallpaper change that the broadcast handler could not apply because no
		// activity was attached.
		if (bChangeWall){
			changeWallpaper();
		}
		isPaused = false;

		/* Register as broadcast receiver with high priority */
		IntentFilter intentFilter = new IntentFilter();
		// SYSTEM_HIGH_PRIORITY makes this receiver run ahead of lower-priority receivers of an
		// ordered broadcast, so abortBroadcast in notifBr can stop them. Registering here and
		// unregistering in onPause limits the suppression to the resumed state.
		intentFilter.addAction("generate notification");
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		getActivity().registerReceiver(notifBr, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mBr);
		pool.shutdown();
	}

	/**
	 * The no-argument Handler binds to the calling thread's looper. getMessages is called from
	 * onActivityCreated and from mBr, so handleMessage runs on the main thread and may touch the
	 * views.
	 */
	private void getMessages() {

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message mo) {
				if (mo.obj != null) {
					// The first result becomes mMessages and feeds a new adapter. Later results
					// are copied into that same list object, and the adapter is notified instead
					// of being replaced.
					if (mAdapter == null) {
						mMessages = (List<Message>) mo.obj;

						// If the fragment has detached, mMessages is kept but no adapter is built,
						// so the next result comes through this branch again.
						if (getActivity() == null) {
							return;
						}

						mAdapter = new MessageListAdapter(getActivity(),
								R.layout.message_list_item, mMessages,
								mListener);
						lv.setAdapter(mAdapter);
					} else {
						// The saved position is restored 100 ms after the refill, and only while
						// mRecording is playing. Otherwise the list keeps whatever position
						// notifyDataSetChanged leaves.
						currentLVScrollPosition = lv.getFirstVisiblePosition();
						View v = lv.getChildAt(0);
						topOffset = (v == null) ? 0 : v.getTop();

						mMessages.clear();
						mMessages.addAll((List<Message>) mo.obj);

						mAdapter.notifyDataSetChanged();

						if (lv != null){
							if (mRecording != null && mRecording.isPlaying){
								lv.postDelayed(new Runnable() {
									public void run() {
										if(lv != null){
											lv.setSelectionFromTop(currentLVScrollPosition, topOffset);
										}
									}
								}, 100);
							}
						}
					}

					// Marks the conversation read only when the newest (last) message is unread
					// and the fragment is not paused, so a load that finishes while paused leaves
					// it unread.
					if (data != null) {
						if (mMessages != null) {
							if (getActivity() == null) {
								return;
							}
							if (mMessages.size() > 0) {
								Message last = mMessages.get(mMessages.size() - 1);
								if (last.unread && !isPaused){
									mListener.markConversationAsRead((String) data);
								}
							}
						}
					}
				}
			}
		};

		// A broadcast can still arrive after onDestroy has shut the pool down.
		if (pool.isShutdown()) {
			// getActivity() is read on the pool thread inside the task.
			return;
		}
		pool.submit(new Runnable() {
			public void run() {
				List<Message> messages = Message.getConversationWith(getActivity().getApplicationContext(), (String) data);
				android.os.Message mo = android.os.Message.obtain();
				mo.obj = messages;

				handler.sendMessage(mo);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_messages, container,
				false);

		lv = (ListView) view.findViewById(android.R.id.list);
		mContactName = (TextView) view.findViewById(R.id.contact_name);
		mContactNumber = (TextView) view.findViewById(R.id.contact_number);

		sendBtn = (Button) view.findViewById(R.id.send);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands the typed text and conversation to the host, then clears the box. Through
				// the watcher, clearing disables send and resets the counter to "0/450". A
				// recording that is playing is stopped and the adapter's row button is toggled
				// back.
				mListener.sendMessage((String) data, messageEditText
						.getEditableText().toString());
				messageEditText.setText("");

				if (mAdapter != null && lv != null && mRecording != null) {
					if (mRecording.isPlaying) {
						// Stop playback
						mRecording.stopPlaying();
						mAdapter.toggleButton(lv);
					}
				}
			}
		});

		vmBtn = (ImageButton) view.findViewById(R.id.vm);
		vmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops any playing recording the same way as the send button, after the host
				// handles openVM.
				mListener.openVM((String) data);

				if (mAdapter != null && lv != null && mRecording != null) {
					if (mRecording.isPlaying) {
						// Stop playback
						mRecording.stopPlaying();
						mAdapter.toggleButton(lv);
					}
				}
			}
		});

		charCountTextView = (TextView) view.findViewById(R.id.char_count);
		messageEditText = (EditText) view.findViewById(R.id.message);
		messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				int length = text.length();

				// Send is enabled only while at least one character is present. The counter shows
				// the length against 450; for example "hello" displays "5/450".
				if (length > 0)
					sendBtn.setEnabled(true);
				else
					sendBtn.setEnabled(false);

				charCountTextView.setText(length + "/450");
			}
		});

		// The "body" argument fills the box first. Saved state under "message" then overrides it,
		// so a restored fragment keeps the edited text rather than the original body.
		Bundle bundle = getArguments();
		if (bundle != null) {
			messageEditText.setText(bundle.getString("body"));
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("message")) {
				messageEditText.setText(savedInstanceState.getString("message"));
			}
		}
		mMessageLayout = (LinearLayout) view.findViewById(R.id.messageLayout);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		isPaused=true;
		
		// The draft is saved with the current text on every pause.
		if(mListener != null){
			mListener.saveMessageDraft(messageEditText.getText().toString(),
					(String) data);
		}

		// unregisterReceiver throws if notifBr is not registered; that exception is caught and
		// printed here.
		try {
			getActivity().unregisterReceiver(notifBr);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Fetched before getMessages and before any click, since the handler and both buttons read
		// mRecording.
		mRecording = Recording.getInstance(getActivity());

		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				// Each row view carries its Message under the message_key tag. Voice type and
				// retry status choose one of four menus.
				Message message = (Message) info.targetView
						.getTag(R.id.message_key);

				MenuInflater inflater = getActivity().getMenuInflater();
				// Type 0 is a voicemail, status 2 a failed message
				if (message.type == Message.TYPE_VOICE) {
					if (message.status == Message.STATUS_RETRY) {
						inflater.inflate(R.menu.fragment_messages_vm_retry,
								menu);
					} else
						inflater.inflate(R.menu.fragment_messages_vm, menu);
				} else {
					if (message.status == Message.STATUS_RETRY) {
						inflater.inflate(R.menu.fragment_messages_retry, menu);
					} else
						inflater.inflate(R.menu.fragment_messages, menu);
				}
			}
		});

		getMessages();
		setHasOptionsMenu(true);

		// Looks up the contact name here only in two-pane layouts. Elsewhere the lookup happens in
		// setData, and only once mContactName exists. A null result, when the activity is gone,
		// leaves the name blank.
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			if (data != null) {
				if (mContactName != null) {
					AsyncTask<Void, Void, String> dbTask = new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void... params) {
							String retVal = null;
							if(getActivity() == null) {
								retVal = null;
							} else {
								retVal = Contact.getNamesOfContacts(
										getActivity().getApplicationContext(),
										(String) data);
							}
							return retVal;
						}

						@Override
						protected void onPostExecute(String result) {
							mContactName.setText(result);
						}
					};

					dbTask.execute();
				}
			}
		}

		// Applies the wallpaper on every creation, whatever bChangeWall holds.
		changeWallpaper();
	}
	
	/* BroadcastReceiver with the purpose of cancelling incoming notifications
	 * for this conversation.
	 */
	private BroadcastReceiver notifBr = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Formatted numbers are compared, so different spellings of the same number match. A
			// broadcast without a contact extra is also aborted.
			if (intent.getAction().equals(
					"generate notification")) {

				String msg_contact = intent.getStringExtra("contact");

				// Cancel notification if intended for this conversation
				if (msg_contact == null || PhoneUtils.formatNumber(msg_contact)
						.equals(PhoneUtils.formatNumber((String) data))) {
					abortBroadcast();
				}
			}
		}
	};

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The block item shows only for a non-empty conversation, titled by
		// Contact.isNumberBlocked. Add-to-contacts also needs contactObj to be null and no comma
		// in data; for example "123,456" splits into two parts and hides it. contactObj is set
		// only by setData's background task, so it is null until that task finishes.
		MenuItem item = menu.findItem(R.id.menu_block);
		MenuItem addItem = menu.findItem(R.id.menu_add_to_contacts);

		if (item != null) {
			if (data != null) {
				if (!TextUtils.isEmpty((String) data)) {
					item.setVisible(true);
					if (addItem != null) {
						if (contactObj == null
								&& ((String) data).split(",").length == 1) {
							addItem.setVisible(true);
						} else {
							addItem.setVisible(false);
						}
					}
					if (Contact.isNumberBlocked((String) data)) {
						item.setTitle(getString(R.string.unblock_contact));
					} else {
						item.setTitle(getString(R.string.block_contact));
					}
				} else {
					item.setVisible(false);
					if (addItem != null)
						addItem.setVisible(false);
				}
			} else {
				item.setVisible(false);
				if (addItem != null)
					addItem.setVisible(false);
			}
		}
	}

	@Override
	public void setData(final Object data) {
		// Only stores the conversation and refreshes contactObj and the shown name; it does not
		// reload messages.
		this.data = data;

		if (data != null) {
			if (mContactName != null) {

				AsyncTask<Void, Void, String> dbTask = new AsyncTask<Void, Void, String>() {

					@Override
					protected String doInBackground(Void... params) {
						String retVal = null;
						if(getActivity() == null) {
							retVal = null;
						} else {
							contactObj = Contact.getContactByNumber(
									getActivity().getApplicationContext(),
									PhoneUtils.formatNumber((String) data));
							retVal = Contact.getNamesOfContacts(getActivity()
									.getApplicationContext(), (String) data);
						}

						return retVal;
					}

					@Override
					protected void onPostExecute(String result) {
						mContactName.setText(result);
					}
				};

				dbTask.execute();
			}
		}
	}

	@Override
	public Object getData() {
		return this.data;
	}

	private BroadcastReceiver mBr = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("new message".equals(intent.getAction())) {
				// A serialized Message under "obj" takes precedence over the "contact" extra. With
				// neither present, msg_contact is null and the list reloads regardless of
				// conversation.
				Message message = (Message) intent.getSerializableExtra("obj");
				String msg_contact = intent.getStringExtra("contact");

				if (message != null) {
					msg_contact = message.formatted_contact;
				}

				// Update conversation if messages received are with
				// contact
				if (msg_contact == null || PhoneUtils.formatNumber(msg_contact)
						.equals(PhoneUtils.formatNumber((String) data))) {
					getMessages();
				}
			} else if (intent.getAction().equals("font size changed")) {
				// Reads the font size preference, defaulting to "medium", hands it to the adapter
				// and redraws the rows.
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				String fontSize = sharedPreferences.getString(
						"key_settings_font_size",
						"medium");
				if (mAdapter != null) {
					mAdapter.setFontSize(fontSize);
					mAdapter.notifyDataSetChanged();
				}
			} else if(intent.getAction().equals("wallpaper changed")) {
				bChangeWall=true;
				changeWallpaper();
			} else if (intent.getAction().equals("contact added")
					|| intent.getAction().equals("contact sync")) {

				// Refreshes only the displayed name; contactObj is not looked up again here.
				if (mContactName != null && data != null) {
					AsyncTask<Void, Void, String> dbTask = new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(Void... params) {
							String retVal = null;

							if(getActivity() == null) {
								retVal = null;
							} else {
								retVal = Contact.getNamesOfContacts(
										getActivity().getApplicationContext(),
										(String) data);
							}
							return retVal;
						}

						@Override
						protected void onPostExecute(String result) {
							mContactName.setText(result);
						}
					};

					dbTask.execute();
				}
			}
		}
	};
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Message message = (Message) info.targetView.getTag(R.id.message_key);

		switch (item.getItemId()) {
		case R.id.menu_delete:
			// For voice messages the body is used as a file path, and that file is deleted before
			// the database rows.
			if (message.type == Message.TYPE_VOICE) {
				new File(message.body).delete();
			}
			ArrayList<Message> toDelete = new ArrayList<Message>();
			toDelete.add(message);
			Message.deleteMessagesWithLimit(getActivity()
					.getApplicationContext(), message.formatted_contact);
			Message.deleteMessages(
					getActivity().getApplicationContext(), toDelete);

			if(mMessages.size() == 1) { // not yet reloaded: still holds the deleted one
				mListener.onMessagesEmptied();
			}
			break;
		case R.id.menu_forward:
			mListener.forwardMessage(message.body);
			break;
		case R.id.menu_resend:
			if (message.type == Message.TYPE_VOICE) {
				mListener.resendVM(message);
			} else {
				mListener.resendMessage(message);
			}
			break;
		}

		// The base class's result decides whether the selection counts as handled.
		return super.onContextItemSelected(item);
	}
	
	public void changeWallpaper() {
		if(getActivity() == null) {
			return;
		}

		bChangeWall=false;

		/* Get wallpaper URL */
		PreferencesUtil pUtil = PreferencesUtil.getInstance(getActivity());
		String wallpaper_url = pUtil.getString(
				"wallpaper_url", "");

		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		String wallpaper_string = sharedPreferences.getString("key_settings_wallpaper", "");

		// A custom image applies only when the preference equals "custom", ignoring case, and a
		// non-empty path is stored. The image goes on mMessageLayout, while the other path sets
		// the window background from the theme's windowBackground attribute.
		if(wallpaper_string.equalsIgnoreCase("custom") &&
		   		wallpaper_url != null &&
		   		!wallpaper_url.equals("")) {

			File imgFile=new File(wallpaper_url);
			final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			final Drawable d = new BitmapDrawable(getResources(), myBitmap);
			mMessageLayout.setBackgroundDrawable(d);
		} else {
			TypedValue typedValue = new TypedValue();
			getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
			getActivity().getWindow().setBackgroundDrawableResource(typedValue.resourceId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under "message", which onCreateView reads back in preference to the "body"
		// argument.
		outState.putString("message", messageEditText.getText().toString());
		super.onSaveInstanceState(outState);
	}

	public String getBody(){
		// Reads the compose box, so it needs onCreateView to have run.
		return messageEditText.getText().toString();
	}
}
