/*
 * Form for adding or editing a contact: first and last name plus any number of phone-number rows.
 * Saving collects the rows, registers mBr for result broadcasts and passes the data to the
 * ModifyContactActionListener given through setListener, which therefore has to be set before Save
 * is pressed. mBr then marks rows whose numbers were refused, keeps the form open while some
 * submitted numbers were refused, or closes the activity once the contact is stored. Existing
 * numbers come from the fragment arguments or are loaded on a one-thread pool and posted back to
 * the UI thread through a Handler. Names, row texts, the contact and the refused numbers are saved
 * in the state bundle and rebuilt in onActivityCreated, which relies on the views found in
 * onCreateView.
 */
package com.lordelio.android.activity.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordelio.android.R;
import com.lordelio.android.activity.widgets.ContactEditText;
import com.lordelio.android.model.Contact;
import com.lordelio.android.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddEditContactFragment extends SherlockFragment {
	private String TAG = "AddEditContactFragment";
	private Contact mContact;
	private ArrayList<String> mNumbers;
	private EditText firstName;
	/**
	 * The first row added does not take focus; every later row requests focus when it is added.
	 */
	private boolean isFirstRow = true;
	private EditText lastName;
	private ImageButton btnAddRow;
	private Button btnCancel;
	private Button btnSave;
	private LinearLayout linearLayout;
	private SherlockFragmentActivity mActivity;
	private ModifyContactActionListener mListener;
	/**
	 * Row views in the order they were added, kept in step with the children of linearLayout; used
	 * to read numbers when saving, to mark errors and to save state.
	 */
	private List<View> viewList = new ArrayList<View>();
	/**
	 * Numbers named in the last "contact add error" broadcast; saved with the state and re-marked
	 * on the rows after a restore.
	 */
	private ArrayList<String> invalidItems = null;
	/**
	 * True when refused numbers overlap the numbers just submitted; reset at the start of each
	 * save and decides whether "oist contact added" closes the screen.
	 */
	private boolean hasInvalidNumbers = false;
	private View.OnClickListener removeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The remove button's parent is the row root, which this cast takes to be a
			// RelativeLayout; it is removed from both the layout and viewList so the two stay in
			// step.
			RelativeLayout parentView = (RelativeLayout) v.getParent();
			linearLayout.removeView(parentView);
			viewList.remove(parentView);

			viewList.size();
		}
	};
	/**
	 * Numbers sent by the latest save; null until the first save, so an error broadcast before any
	 * save only marks rows and never sets hasInvalidNumbers.
	 */
	List<String> numbers;

	private BroadcastReceiver mBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every row matching a refused number is marked, then the refused list is intersected
			// with the submitted numbers. Example: submitted [A, B], refused [B, C] gives [B],
			// size 1, so the toast shows, the dialog closes and the receiver stays registered.
			if (action.equals("contact add error")) {
				ArrayList<String> invalid_items = intent.getExtras()
						.getStringArrayList("invalid items");
				invalidItems = invalid_items;

				for (String item : invalid_items) {
					setContactNumberRowError(item);
				}
				
				ArrayList<String> invalids = new ArrayList<String>(invalid_items);
				if(numbers != null) {
					invalids.retainAll(numbers);
					if(invalids.size() > 0) {
						hasInvalidNumbers = true;
				
						Toast.makeText(mActivity.getApplicationContext(),
								getString(R.string.contact_invalid),
								Toast.LENGTH_LONG).show();				
						dismissProgressDialog();
					}
				}
				
			}

			if (action.equals("oist contact added")) {
				Contact contact = (Contact) intent
						.getSerializableExtra("contact");
				
				// A broadcast about a different contact is ignored when both contacts are known.
				if ((contact != null) && (mContact != null) && (!contact.contact_id.equals(mContact.contact_id)))
				{
					return;
				}

                // With refused numbers the form stays open; a new contact returned here switches
                // the form to edit mode, so the next save calls editContact with its id instead of
                // adding it again.
                if(hasInvalidNumbers) {
                    if(!isEditMode && mContact == null && contact != null) {
                        isEditMode = true;
                        mContact = contact;
                    }
                }
                else {
                    // The receiver is unregistered before finishing, as no more results are
                    // expected.
                    mActivity.unregisterReceiver(mBr);
                    dismissProgressDialog();
                    Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.contact_saved),
                            Toast.LENGTH_SHORT).show();
                    mActivity.finish();

                }
			}

			// Either connection failure ends the wait: the receiver is dropped and the dialog
			// dismissed, but the form stays open for another attempt.
			if ((action.equals("xmpp disconnected"))
					|| (action.equals("messaging network error"))) {
				try {
					if (mBr != null) {
						mActivity.unregisterReceiver(mBr);
					}
				} catch (Exception e) {

				}
				dismissProgressDialog();
			}

		}
	};
	private boolean isEditMode = false;
	private ProgressDialog mProgress;
	/**
	 * One thread, so number loads run one at a time; shut down in onDestroy.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(1);

	/**
	 * Loads the contact's numbers on the pool thread, reading mContact.contact_id there, and hands
	 * the result to a Handler created on the calling thread so rows are added on the UI thread.
	 */
	private void getNumbers(final Bundle args) {

		// handler to display the results when database
		// query is taken care of
		final Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message message) {
				// message.obj is the list returned by getContactNumbers; each number becomes a
				// row. args must be non-null here since it is read directly, while the extra row's
				// value is read from getArguments().
				if (message.obj != null) {

					ArrayList<String> holder = (ArrayList<String>) message.obj;

					for (String item : holder) {
						addContactNumberRow(args, item);
					}

					if (args.getString("key_add_to_contact") != null) {
						addContactNumberRow(
								null,
								getArguments().getString(
										"key_add_to_contact"));
					}

				} else {
					Log.d(TAG, "Failed to load adapter");
				}
			}
		};

		// Submit a Runnable, which loads the contact numbers and then
		// sends a message to the handler once it is done.
		pool.submit(new Runnable() {
			@Override
			public void run() {
				mNumbers = Contact.getContactNumbers(mActivity.getApplicationContext(),
						mContact.contact_id);
				Message msg = Message.obtain();
				msg.obj = mNumbers;
				handler.sendMessage(msg);
			}
		});

	}

	/**
	 * Three start paths: restore from a saved bundle, open with arguments (edit an existing
	 * contact, or add a number to a new one), or a blank form with one empty row.
	 */
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "activity is created");

		mActivity = (SherlockFragmentActivity) getActivity();

		btnAddRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addContactNumberRow(savedInstanceState, null);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveContact();
			}
		});

		// Rejects the whole inserted text if any character is not a letter, digit, hyphen, period
		// or space: returning "" drops the insertion and null keeps it. Example: pasting "Ann!"
		// inserts nothing, while "Ann-Marie" is kept.
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i))
							&& !(source.charAt(i) == '-')
							&& !(source.charAt(i) == '.')
							&& !(source.charAt(i) == ' ')) {
						return "";
					}
				}
				return null;
			}
		};

		// The same filter array is shared by both name fields; the 25-character length cap runs
		// before the character filter.
		InputFilter[] FilterArray = new InputFilter[2];
		FilterArray[0] = new InputFilter.LengthFilter(25);
		FilterArray[1] = filter;
		lastName.setFilters(FilterArray);
		firstName.setFilters(FilterArray);

		if (savedInstanceState != null) {

			// A contact in the arguments takes priority over one in the bundle; the Save button's
			// text and clickability are only changed in the bundle-only branch.
			if (getArguments() != null) {
				mContact = (Contact) getArguments().getSerializable("contact");
				if (mContact != null) {
					isEditMode = true;
				} else {
					isEditMode = false;
				}

			} else {
				mContact = (Contact) savedInstanceState.getSerializable("contact");
				if (mContact != null) {
					isEditMode = true;
				} else {
					isEditMode = false;
					btnSave.setClickable(false);
				}
				btnSave.setText(getString(R.string.save));
			}

			ArrayList<String> lists = savedInstanceState
					.getStringArrayList("contact_array_list");

			String fName = savedInstanceState.getString("first_name");
			String lName = savedInstanceState.getString("last_name");
			firstName.setText(fName);
			lastName.setText(lName);
			// onSaveInstanceState always stores this list, so it is present whenever the bundle
			// was saved by this fragment.
			for (String item : lists) {
				addContactNumberRow(savedInstanceState, item);
			}

			// Refused numbers are re-marked only after the rows have been rebuilt, because
			// setContactNumberRowError matches against the rows' current text.
			invalidItems = savedInstanceState.getStringArrayList("invalid items");
			if (invalidItems != null) {
				for (String item : invalidItems) {
					setContactNumberRowError(item);
				}
			}

		} else {
			if ((getArguments() != null)) {
				mContact = (Contact) getArguments().getSerializable("contact");
				@SuppressWarnings("unchecked")
				ArrayList<String> contactNumbers = (ArrayList<String>) getArguments()
						.getSerializable("contact_numbers");

				if (mContact != null) {
					isEditMode = true;
					firstName.setText(mContact.first_name);
					lastName.setText(mContact.last_name);

					// Numbers passed in the arguments are copied into mNumbers, the baseline
					// hasFieldsBeenModified compares against, and shown as rows; without them the
					// numbers are loaded in the background.
					if (contactNumbers != null && !contactNumbers.isEmpty()) {

						if (mNumbers == null) {
							mNumbers = new ArrayList<String>();
						} else {
							mNumbers.clear();
						}
						
						mNumbers.addAll(contactNumbers);

						for (String number : mNumbers) {
							addContactNumberRow(null, number);
						}

					} else {
						this.getNumbers(getArguments());
					}

				} else {
					isEditMode = false;
					addContactNumberRow(null, getArguments()
							.getString("key_add_to_contact"));
					this.getNumbers(savedInstanceState);
				}

			} else {

				// Blank form: one empty row, and Save stays unclickable until some row gets text.
				addContactNumberRow(savedInstanceState, null);
				isEditMode = false;
				btnSave.setClickable(false);
			}
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_add_edit_contact,
				container, false);
		setHasOptionsMenu(true);
		firstName = (EditText) view.findViewById(R.id.firstName);
		lastName = (EditText) view.findViewById(R.id.lastName);
		btnAddRow = (ImageButton) view.findViewById(R.id.addContact);
		btnCancel = (Button) view.findViewById(R.id.cancel);
		btnSave = (Button) view.findViewById(R.id.save);
		linearLayout = (LinearLayout) view.findViewById(R.id.contactListLinearLayout);
		return view;
	}

	/**
	 * Inflates one number row, adds it to both linearLayout and viewList, and wires its remove
	 * button and text watcher. The text is set after the watcher is attached, so a non-empty
	 * number makes Save clickable.
	 */
	private void addContactNumberRow(Bundle savedInstanceState, String number) {
		View view = getLayoutInflater(savedInstanceState).inflate(R.layout.add_edit_contact_item,
				null);
		linearLayout.addView(view);
		viewList.add(view);
		ImageButton removeButton = (ImageButton) view
				.findViewById(R.id.btnRemoveContact);
		removeButton.setOnClickListener(removeButtonListener);

		final ContactEditText contactNumber = (ContactEditText) view
				.findViewWithTag("contactNumber");
		contactNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Non-empty text while Save is still unclickable enables Save; in every other
				// case, empty text or Save already enabled, the row's invalid mark is cleared, so
				// editing a marked row removes its error.
				if ((s.toString() != null)
						&& (s.toString().compareTo("") != 0)
						&& !btnSave.isClickable()) {
					btnSave.setClickable(true);
				} else {
					contactNumber.setInvalid(false);
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		if (number != null) {
			contactNumber.setText(number);
		}

		if (!isFirstRow) {
			contactNumber.requestFocus();
		}

		isFirstRow = false;
	}

	/**
	 * Marks every row whose current text equals the number exactly and returns whether any row
	 * matched; text that differs only in formatting does not match.
	 */
	public boolean setContactNumberRowError(String number) {

		boolean hasViewError = false;

		for (View viewHolder : viewList) {
			ContactEditText contactNumber = (ContactEditText) viewHolder
					.findViewWithTag("contactNumber");
			String formattedNumber = contactNumber.getText().toString();

			if (formattedNumber.equals(number)) {
				contactNumber.setInvalid(true);
				hasViewError = true;
			}
		}

		return hasViewError;
	}

	public void setListener(final ModifyContactActionListener listener) {
		mListener = listener;
	}

	// save activity state if killed
	public void onSaveInstanceState(Bundle outState) {

		// Row texts are saved in viewList order, empty rows included; the contact only when one is
		// set, and invalidItems even when null.
		super.onSaveInstanceState(outState);
		ArrayList<String> contactList = new ArrayList<String>();

		String fName = firstName.getText().toString();
		String lName = lastName.getText().toString();

		for (View viewHolder : viewList) {
			EditText contactNumber = (EditText) viewHolder
					.findViewWithTag("contactNumber");
			String number = contactNumber.getText().toString();
			contactList.add(number);
			Log.d(TAG, "number in onSaveInstanceState: "+number);
		}

		outState.putStringArrayList("contact_array_list", contactList);
		outState.putString("first_name", fName);
		outState.putString("last_name", lName);
		if (mContact != null) {
			outState.putSerializable("contact", mContact);
		}

		outState.putStringArrayList("invalid items", invalidItems);

	}

	/**
	 * Without changes the activity just closes. Otherwise names and non-empty numbers are
	 * collected, the progress dialog shown, mBr registered, and the listener called to delete,
	 * edit or add.
	 */
	public void saveContact() {
		Log.d(TAG,"saveContact");
		String contact_id = null;
		boolean isModified = hasFieldsBeenModified();
		String first_name = null, last_name = null;
		
		if (isModified)
		{
			// Cleared so a refusal from an earlier attempt does not keep the form open after this
			// one.
			hasInvalidNumbers = false;
			
			if (isEditMode) {
				contact_id = mContact.contact_id;
			}

			if (firstName.getText().toString().length() > 0
					|| firstName.getText().toString() != null) {
				first_name = firstName.getText().toString();
			}
			if (lastName.getText().toString().length() > 0
					|| lastName.getText().toString() != null) {
				last_name = lastName.getText().toString();
			}

			// Empty rows are skipped, so only rows with text are sent.
			numbers = new ArrayList<String>();

			for (View viewHolder : viewList) {
				EditText contactNumber = (EditText) viewHolder
						.findViewWithTag("contactNumber");
				String number = contactNumber.getText().toString();

				if (number.length() > 0 && number != null) {
					numbers.add(number);
				}
			}
			// Also locks the screen orientation until the dialog is dismissed.
			showProgressDialog(getString(R.string.contact_saving));
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("theme changed");
			intentFilter.addAction("oist contact added");
			intentFilter.addAction("contact add error");
			intentFilter.addAction("xmpp disconnected");
			intentFilter.addAction("messaging network error");
			// Registered before the listener call so that the result broadcasts are received. A
			// receiver still registered after a partly refused add is registered once only.
			try {
				mActivity.unregisterReceiver(mBr);
			} catch (Exception e) {
			}
			mActivity.registerReceiver(mBr, intentFilter);

			if (isEditMode)
			{
				// In edit mode, saving with no non-empty rows deletes the contact. Example: all
				// rows removed or emptied gives an empty list, so deleteContact(contact_id) is
				// called.
				if (numbers == null || numbers.size() <= 0)
				{
					mListener.deleteContact(contact_id);
				}
				else
				{
					mListener.editContact(contact_id, first_name, last_name,
							numbers);
				}

			} else {
				mListener.addContact(first_name, last_name, numbers);
			}
		}
		else
		{
	
			mActivity.finish();
		}

	}

	/**
	 * Implemented by the host and given through setListener; results reach this fragment as
	 * broadcasts, not as return values.
	 */
	public interface ModifyContactActionListener {
		public void editContact(String contact_id, String firstName,
				String lastName, List<String> numbers);

		public void addContact(String firstName, String lastname,
				List<String> numbers);

		public void deleteContact(String contact_id);
	}

	@Override
	public void onDestroy() {

		// mBr is only registered during a save and may already be unregistered, so the exception
		// from unregisterReceiver is ignored.
		try {
			if (mBr != null) {
				mActivity.unregisterReceiver(mBr);
			}
		} catch (Exception e) {
		}
		pool.shutdown();
		super.onDestroy();
	}

	/**
	 * In edit mode, a null stored name counts as equal to an empty field, and the row texts are
	 * compared with mNumbers by List.equals, so order and empty rows count. Example: stored [A, B]
	 * and rows [B, A] gives true. In add mode only a non-empty row counts; names alone give false.
	 */
	private boolean hasFieldsBeenModified() {
		if (isEditMode) {
			if (mContact.first_name != null) {
				if (mContact.first_name.compareTo(firstName.getText()
						.toString()) != 0) {
					Log.d(TAG,"changed fname");
					return true;
				}
			} else {
				if (firstName.getText().toString().compareTo("") != 0) {
					Log.d(TAG,"changed fname");
					return true;
				}
			}

			if (mContact.last_name != null) {
				if (mContact.last_name.compareTo(lastName.getText().toString()) != 0) {
					Log.d(TAG,"changed lname");
					return true;
				}
			} else {
				if (lastName.getText().toString().compareTo("") != 0) {
					Log.d(TAG,"changed lname");
					return true;
				}
			}

			List<String> contactNum = new ArrayList<String>();
			for (View viewHolder : viewList) {
				EditText contactNumber = (EditText) viewHolder
						.findViewWithTag("contactNumber");
				contactNum.add(contactNumber.getText().toString());
			}
			if (!contactNum.equals(mNumbers)) {
				Log.d(TAG,"changed numbers");
				return true;
			}
		} else {
			for (View viewHolder : viewList) {
				EditText contactNumber = (EditText) viewHolder
						.findViewWithTag("contactNumber");
				if (contactNumber.getText().toString().length() > 0
						&& contactNumber.getText().toString() != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void showProgressDialog(String message)
	{
		// Fixes the current orientation so a rotation does not recreate the screen while waiting
		// for the result; dismissProgressDialog returns it to sensor control.
		mActivity.setRequestedOrientation(ActivityUtil.getScreenOrientation(mActivity));
		mProgress = ProgressDialog.show(mActivity, getString(R.string.app_name), message);
	}
	
	private void dismissProgressDialog()
	{
		if (mProgress != null)
		{
			mProgress.dismiss();
		}
		mProgress = null;
		
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

}
