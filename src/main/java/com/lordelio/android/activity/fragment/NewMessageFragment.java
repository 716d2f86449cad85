/*
 * Composes a new text message: recipients appear as bubble views in recipientRow, backed in the
 * same order by mContacts, above a body field with a character counter. Recipients come from
 * autocomplete suggestions filtered through the local contacts database, from the contact picker
 * activity, from typed numbers committed by comma, semicolon, Enter or focus loss, and from
 * arguments or saved state. Send and voice-message buttons turn the bubbles into a comma-joined
 * raw number string via generateRecipientString. The host activity receives sends and drafts only
 * if it implements NewMessageListener; onPause saves a draft and onSaveInstanceState stores
 * "contacts" and "message".
 */
package com.lordelio.android.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.asolutions.widget.RowLayout;
import com.lordelio.android.R;
import com.lordelio.android.activity.ContactPickerActivity;
import com.lordelio.android.activity.RecordingActivity;
import com.lordelio.android.activity.listeners.ContactPickerActionListener;
import com.lordelio.android.adapter.ContactPickerCursorAdapter;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.model.Contact;
import com.lordelio.android.util.PhoneUtils;
import com.lordelio.android.util.PreferencesUtil;
import com.lordelio.android.util.SoftKeyboardUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NewMessageFragment extends OistDetailsFragment implements ContactPickerActionListener,
		BubbleAutoCompleteTextView.BubbleEventListener {

	private String TAG = "NewMessageFragment";
	private String mOrder_by;
	private boolean isDualPane;
	/**
	 * Set from the "key_messages_count" argument in onCreateView, which runs before
	 * onActivityCreated, where it decides whether the empty view is shown in dual-pane layouts.
	 */
	private boolean isEmpty;
	private LinearLayout emptyView;
	private Button sendBtn;
	private ImageButton vmBtn;
	private EditText messageEditText;
	private TextView charCountTextView;
	private SharedPreferences prefs;
	private RowLayout recipientRow;
	private BubbleAutoCompleteTextView contactAutoComplete;
	private ImageButton mAddRecipient;
	/**
	 * Bubble order matches list order; each bubble is inserted at a child index equal to the new
	 * list size, so the first goes at index 1.
	 */
	private ArrayList<BubbleHolder> mContacts;
	private PreferencesUtil mPrefUtil;
	private ContactPickerCursorAdapter contactPickerAdapter;
	private NewMessageListener mListener; // context's listener
	private EditText editText;
	
	static final int RECORDING_REQUEST = 1;
	private ExecutorService pool = Executors.newFixedThreadPool(1);
	private Future future;
    AlertDialog alert;
    Toast toast;
	

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the host does not implement the listener the cast fails and mListener stays null, so
		// send and draft saving silently do nothing.
		try {
			setListener((NewMessageListener) activity);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPrefUtil = PreferencesUtil.getInstance(getActivity()
				.getApplicationContext());
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());

		// A stored "sort order" value wins; otherwise the contacts display setting is used,
		// defaulting to "first_name".
		mOrder_by = mPrefUtil
				.getString(
						"sort order",
						prefs.getString("key_settings_contacts_display", "first_name"));

		isDualPane = getResources().getBoolean(R.bool.has_two_panes);

		if (isDualPane) {
			if (isEmpty) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}

		setHasOptionsMenu(true);

		// The adapter starts without a cursor; every cursor it shows comes from the filter
		// provider below, queried per typed constraint.
		contactPickerAdapter = new ContactPickerCursorAdapter(getActivity(),
				null);
		contactAutoComplete.setAdapter(contactPickerAdapter);
		contactPickerAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {

				SQLiteDatabase db = DatabaseManager.getInstance(getActivity())
						.getDatabase();
				return Contact.getFilteredContacts(db,
						constraint.toString());
			}

		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem blockItem = menu.findItem(R.id.menu_block);
		MenuItem addItem = menu.findItem(R.id.menu_add_to_contacts);

		if (blockItem != null) {
			blockItem.setVisible(false);
		}
		if (addItem != null) {
			addItem.setVisible(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_new_message, container,
				false);
		setHasOptionsMenu(true);

		sendBtn = (Button) view.findViewById(R.id.send);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any number still in the text box is committed as a bubble first; the second call
				// in the log finds the box cleared and returns the same string.
				String recipient = generateRecipientString();
				Log.d(TAG, "generateRecipientString()" + generateRecipientString());
				// Typed text that is not a number was dropped above; with no recipient nothing is sent.
				if (recipient.length() == 0) {
					return;
				}
				if (mListener != null) {
					mListener.sendMessage(recipient,
							messageEditText.getText().toString());
				}
				// Only the body is cleared after the hand-off; recipient bubbles stay for the next
				// message.
				messageEditText.setText("");
			}
		});

		vmBtn = (ImageButton) view.findViewById(R.id.vm);
		vmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String recipient = generateRecipientString();
				Intent i = new Intent(getActivity(), RecordingActivity.class);
			    i.putExtra("contact", recipient);
				i.putExtra("calling_activity", getActivity().getClass().getName());
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Started from the host activity, so the result goes to the activity's
				// onActivityResult, not this fragment's.
				getActivity().startActivityForResult(i, RECORDING_REQUEST);
			}
		});
		// Must follow setOnClickListener, which makes the view clickable again; the recipient
		// watcher re-enables it once text or bubbles exist.
		vmBtn.setClickable(false);

		messageEditText = (EditText) view.findViewById(R.id.message);
		messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				int textLength = text.length();
				// Unlike the recipient watcher, typed but uncommitted recipient text does not
				// count here; a body plus at least one bubble is required.
				if (textLength > 0 && mContacts.size() > 0) {
					sendBtn.setEnabled(true);
				} else {
					sendBtn.setEnabled(false);
				}
				// Shows the length against a fixed 450, e.g. 12 characters gives "12/450"; the
				// length is not limited here.
				charCountTextView.setText(new StringBuilder(String.valueOf(
						textLength)).append("/450").toString());
			}
		});
		messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (emptyView != null) {
					emptyView.setVisibility(View.GONE);
				}
			}
		});
		// Assigned before any text is set, since the body watcher above writes to it from the
		// setText in the arguments block.
		charCountTextView = (TextView) view.findViewById(R.id.char_count);

		recipientRow = (RowLayout) view.findViewById(R.id.row_layout);
		contactAutoComplete = (BubbleAutoCompleteTextView) view
				.findViewWithTag("autoCompleteTextView1");
		contactAutoComplete.clearFocus();
		contactAutoComplete.setListener(this);
		contactAutoComplete.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		contactAutoComplete.setImeActionLabel(getString(R.string.keyboard_next),
				contactAutoComplete.getImeOptions());
		contactAutoComplete.setSingleLine(true);
		recipientRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				contactAutoComplete.requestFocus();
				SoftKeyboardUtil.showSoftKeyboardForced(getActivity(),
						contactAutoComplete);
			}
		});

		// Must exist before the arguments block calls setText on the body, because the body
		// watcher reads mContacts.size().
		mContacts = new ArrayList<BubbleHolder>();
		contactAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				// Losing focus with leftover text either commits it as a number bubble or discards
				// it.
				if (!hasFocus && contactAutoComplete.getText().length() > 0) {
					checkTextView();
				}

				if (hasFocus) {
					SoftKeyboardUtil.showSoftKeyboardForced(getActivity(), v);
				}

				if (emptyView != null) {
					emptyView.setVisibility(View.GONE);
				}
			}
		});
		contactAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The adapter row carries its Contact as a view tag under R.id.contact_key.
				Contact contact = (Contact) v.getTag(R.id.contact_key);
				appendContact(contact);
			}
		});

		contactAutoComplete.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				// At the recipient cap any typed text raises the limit alert, and the same text is
				// cleared at the end of this callback; that clear re-enters the watcher with
				// length 0, so it does not loop.
				if (mContacts.size() == Constants.MAX_NO_OF_CONTACTS_COMPOSE_MSG && s.length() > 0) {
					createAlert();
				}

				String text = s.toString();
				int textLength = text.length();

				// E.g. "5551234," gives delimiter ",", telNo "5551234", a bubble, then an empty
				// box. replace drops every copy of the delimiter, so "555,12," becomes "55512".
				if (text.endsWith(",") || text.endsWith(";")) {
					String delim = text.substring(text.length() - 1, text
							.length());
					String telNo = text.replace(delim, "");
					if (!TextUtils.isEmpty(telNo)) {
						Contact tempContact = new Contact();
						// Accepts only non-empty text with no ASCII letters and at least one
						// digit: "+1 (555)" passes, "abc1" and "()" do not and are dropped.
						if (telNo.matches("(?=[^A-Za-z]+$).*[0-9].*")) { 
							tempContact.setTelNoRaw(telNo);
							appendContact(tempContact);
						}
					}
					contactAutoComplete.setText("");
				}
				// Typed text counts as a recipient because send commits it through checkTextView
				// first; text that is not a number is dropped there and nothing is sent.
				if ((textLength > 0 || mContacts.size() > 0)
						&& messageEditText.getText().length() > 0) {
					sendBtn.setEnabled(true);
				} else {
					sendBtn.setEnabled(false);
				}
				// The voice-message button counts typed text as a recipient, since
				// generateRecipientString commits it before the recording activity starts.
				if (textLength > 0 || mContacts.size() > 0) {
					vmBtn.setClickable(true);
				} else {
					vmBtn.setClickable(false);
				}
				
				if (mContacts.size() == Constants.MAX_NO_OF_CONTACTS_COMPOSE_MSG && s.length() > 0) {
					s.clear();
				}
			}
		});

		emptyView = (LinearLayout) view.findViewById(R.id.empty_view);

		// The picker button may be absent from a layout, hence the null check.
		mAddRecipient = (ImageButton) view
				.findViewById(R.id.contact_picker_button);
		if (mAddRecipient != null) {
			mAddRecipient.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cap is checked here before the picker opens; appendContact itself does
					// not enforce it.
					if (mContacts.size() < Constants.MAX_NO_OF_CONTACTS_COMPOSE_MSG) {
						Intent i = new Intent(getActivity(),
								ContactPickerActivity.class);
						getActivity().startActivityForResult(i, Constants.REQUEST_CONTACT_PICKER);
					} else {
						createAlert();
					}
				}
			});
		}

		// Arguments restore a draft body and recipients; a missing message count reads as 0 and
		// marks the thread empty.
		Bundle extras = getArguments();
		if (extras != null) {
			// restore message body
			messageEditText.setText(extras.getString("body"));

			ArrayList<Contact> previousContacts = (ArrayList<Contact>) extras
					.getSerializable("recipient");

			if (mContacts != null) {
				mContacts.clear();
			}

			if (previousContacts != null) {
				for (Contact contact : previousContacts) {
					appendContact(contact);
				}
			}
			int messageCount = extras.getInt("key_messages_count", 0);
			isEmpty = messageCount == 0;
		}

		// Saved state overrides argument recipients; existing bubbles are removed from the row
		// first, otherwise they would be shown twice.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("contacts")) {
			if (mContacts != null) {
				for (BubbleHolder holder : mContacts) {
					recipientRow.removeView(holder.view);
				}
				mContacts.clear();
			}

			ArrayList<Contact> previousContacts = (ArrayList<Contact>) savedInstanceState
					.getSerializable("contacts");

			if (previousContacts != null) {
				for (Contact contact : previousContacts) {
					appendContact(contact);
				}
			}
		}

		if (savedInstanceState != null
				&& savedInstanceState.containsKey("message")) {
			messageEditText
					.setText(savedInstanceState.getString("message"));
		}

		// Buttons are only ever enabled here, from the restored state; they start disabled or
		// unclickable otherwise.
		if (messageEditText.getText().toString().length() > 0
				&& !mContacts.isEmpty()) {
			sendBtn.setEnabled(true);
		}

		if (!mContacts.isEmpty()) {
			vmBtn.setClickable(true);
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only bubbles are saved; text still typed in the recipient box is not committed here,
		// unlike in onSaveInstanceState.
		if (mListener != null) {
			ArrayList<Contact> selectedContacts = new ArrayList<Contact>();

			for (BubbleHolder holder : mContacts) {
				selectedContacts.add(holder.contact);
			}

			// saved even when contacts and body are blank
			mListener.saveDraft(selectedContacts, messageEditText.getText()
					.toString());
		}
	}

	/**
	 * E.g. raw numbers "555" and "777" build "555,777," and the trailing comma is cut to give
	 * "555,777"; with no bubbles the empty string is returned.
	 */
	public String generateRecipientString() { // tel_no_raw
		checkTextView();
		String recipient = "";
		for (BubbleHolder holder : mContacts) {
			recipient += holder.contact.tel_no_raw;
			recipient += ",";
		}
		if (recipient != "")
			recipient = recipient.substring(0, recipient.lastIndexOf(","));
		return recipient;

	}

	/**
	 * Commits typed text as a bubble when it passes the number pattern and clears the box in every
	 * case, so non-number text is discarded.
	 */
	private void checkTextView() {
		if (contactAutoComplete.getText().length() > 0) {
			Contact c = new Contact(); 
			if(contactAutoComplete.getText().toString().matches("(?=[^A-Za-z]+$).*[0-9].*")){
				c.setTelNoRaw(contactAutoComplete.getText().toString());
				// The formatted number is filled here so appendContact does not need to format it.
				c.tel_no_formatted = PhoneUtils.formatNumber(c.tel_no_raw);
				appendContact(c);
			}
			contactAutoComplete.setText("");
		}
	}

	/**
	 * Splits on "░", trims each piece and keeps the text between the last "<" and last ">" when
	 * both occur, e.g. "Ann <555> ░ 777" gives "555,777".
	 */
	public String cleanContacts(String contactString) {
		String recipientFullString = "";

		String recipientArray[] = contactString.split("░");

		for (String recipient : recipientArray) {
			recipient = recipient.trim();
			int start = recipient.lastIndexOf("<") + 1;
			int end = recipient.lastIndexOf(">");
			if (start > 0 && end > 0) {
				recipient = recipient.substring(start, end);
			}

			recipientFullString += recipient;
			recipientFullString += ",";
		}
		return recipientFullString.substring(0, recipientFullString
				.lastIndexOf(","));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Commits a typed number first so it survives recreation as a bubble.
		checkTextView();

		ArrayList<Contact> selectedContacts = new ArrayList<Contact>();

		for (BubbleHolder holder : mContacts) {
			selectedContacts.add(holder.contact);
		}

		outState.putSerializable("contacts", selectedContacts); // cache selected
																// contacts
		outState.putString("message", messageEditText.getText().toString());

		super.onSaveInstanceState(outState);
	}

	public void setListener(NewMessageListener listener) {
		mListener = listener;
	}

	public void onRecordingCanceled() {
	}

	@Override
	public void getSelectedContact(Contact contact) {
		String contactName = contact.generateDisplayName();
		Log.d(TAG, "selected: " + contactName);
	}

	/**
	 * Adds a bubble only when the display name is non-empty, filling a missing formatted number
	 * from the raw one; duplicates are not checked.
	 */
	public void appendContact(Contact contact) {

		String contactName = contact.generateDisplayName();
		Log.d(TAG, "selected contact is:" + contactName + ".");

		if(!contactName.equals("")) {
			LayoutInflater layoutInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView bubble = (TextView) layoutInflater.inflate(
					R.layout.textview, recipientRow, false);
			bubble.setText(contactName);
			if (contact.tel_no_formatted == null || contact.tel_no_formatted.length() <= 0) {
				contact.tel_no_formatted = PhoneUtils.formatNumber(contact.tel_no_raw);
			}
			mContacts.add(new BubbleHolder(bubble, contact));
			recipientRow.addView(bubble, mContacts.size());
		}

		// Runs even when no bubble was added; the resulting text change fires the recipient
		// watcher, which refreshes the button states.
		contactAutoComplete.setText("");
	}

	@Override
	public void onBubbleAutoCompleteDeleteEmpty() {
		if (!mContacts.isEmpty()) {
			BubbleHolder bubbleHolder = mContacts.remove(mContacts.size() - 1);
			recipientRow.removeView(bubbleHolder.view);
		}

		if (mContacts.isEmpty()) {
			sendBtn.setEnabled(false);
		}

		if (mContacts.isEmpty()) {
			vmBtn.setClickable(false);
		}
	}


	@Override
	public void setData(Object data) {

	}

	@Override
	public Object getData() {
		return null;
	}

	/**
	 * Shows the empty-state view; focusing either text field hides it again.
	 */
	public void setSubtitleVisible() {
		if (emptyView != null) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pairs each bubble view with its contact so a removal drops both together.
	 */
	protected class BubbleHolder {
		TextView view;
		Contact contact;

		protected BubbleHolder(TextView view, Contact contact) {
			this.view = view;
			this.contact = contact;
		}
	}

	public String getBody() {
		return messageEditText.getText().toString();
	}

	/**
	 * Returns a new list in bubble order; typed but uncommitted recipient text is excluded.
	 */
	public ArrayList<Contact> getContacts() {
		ArrayList<Contact> contactList = new ArrayList<Contact>();

		for (BubbleHolder holder : mContacts) {
			contactList.add(holder.contact);
		}

		return contactList;
	}

	public interface NewMessageListener {

		/**
		 * Called when the user sends a message. Caller is a host
		 * activity.
		 */
		public void sendMessage(String recipient, String body);

		/**
		 * Called when the fragment needs to save a draft. Caller is a host
		 * activity.
		 * 
		 * @param contacts
		 * @param body
		 */
		public void saveDraft(ArrayList<Contact> contacts, String body);

	}

	@Override
	public void onBubbleAutoCompleteEnterPressed() {
		String text = contactAutoComplete.getText().toString();
		if (text != null && !TextUtils.isEmpty(text)) {
			Contact tempContact = new Contact();
			
			if (text.matches("(?=[^A-Za-z]+$).*[0-9].*")) { 
			tempContact.setTelNoRaw(text);
			appendContact(tempContact);
			}
			if ((text.length() > 0 || mContacts.size() > 0)
					&& messageEditText.getText().length() > 0) {
				sendBtn.setEnabled(true);
			} else {
				sendBtn.setEnabled(false);
			}
			if (text.length() > 0 || mContacts.size() > 0) {
				vmBtn.setClickable(true);
			} else {
				vmBtn.setClickable(false);
			}
		}
	}

	/**
	 * Does nothing until onCreateView has created the list and row; otherwise replaces all bubbles
	 * and the body.
	 */
	public void setDraft(ArrayList<Contact> draftContacts, String draftMessage) {
		if (mContacts == null || recipientRow == null)
			return;

		for (BubbleHolder holder : mContacts) {
			recipientRow.removeView(holder.view);
		}

		mContacts.clear();

		if (draftContacts != null) {
			for (Contact contact : draftContacts) {
				appendContact(contact);
			}
		}

		if (messageEditText != null) {
			messageEditText.setText(draftMessage);
		}

	}

	 /**
	  * Cancels any previous dialog first so only one limit alert shows; its button dismisses
	  * through the alert field.
	  */
	 private void createAlert(){
		 	if (alert != null) {
		 		alert.cancel();
		 	}
	        AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
	        adb.setTitle("Oist!")
	        .setMessage(getString(R.string.max_no_of_recipients))
	            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int which) {
	                	alert.dismiss();
	                }
	            });
	        alert = adb.create();
	        alert.show();
	    }

}
