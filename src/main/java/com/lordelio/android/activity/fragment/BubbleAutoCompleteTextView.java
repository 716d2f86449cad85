/*
 * Text field for choosing contacts that reports Delete on an empty field and Enter to a
 * BubbleEventListener, and turns a chosen suggestion row into display text.
 */
package com.lordelio.android.activity.fragment;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import com.lordelio.android.model.Contact;

public class BubbleAutoCompleteTextView extends AutoCompleteTextView {
	private BubbleEventListener mListener;

	public BubbleAutoCompleteTextView(Context context) {
		super(context);
	}

	public void setListener(BubbleEventListener listener) {
		mListener = listener;
	}

	public BubbleAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean eventConsumed = true;
		// Delete is reported only when the field is empty, Enter whenever a listener is set; both
		// are consumed and never reach the base class. Without a listener every key goes to the
		// base class.
		if ((keyCode == KeyEvent.KEYCODE_DEL) && (getText().length() == 0) && (mListener != null)) {
			mListener.onBubbleAutoCompleteDeleteEmpty();
		} else if ((keyCode == KeyEvent.KEYCODE_ENTER) && (mListener != null)) {
			mListener.onBubbleAutoCompleteEnterPressed();
		} else {
			eventConsumed = super.onKeyDown(keyCode, event);

		}
		return eventConsumed;
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		// The suggestion is taken to be a Cursor on a row with first name, last name and raw
		// number columns. The text is the display name, then the raw number in angle brackets,
		// e.g. name X and number 123 give "X <123>".
		Cursor c = (Cursor) selectedItem;

		Contact contact = new Contact();
		final int firstNameColumnIndex = c.getColumnIndex(Contact.COLUMN_FNAME);
		contact.first_name = c.getString(firstNameColumnIndex);
		final int lastNameColumnIndex = c.getColumnIndex(Contact.COLUMN_LNAME);
		contact.last_name = c.getString(lastNameColumnIndex);
		final int numberColumnIndex = c.getColumnIndex(Contact.COLUMN_TEL_RAW);
		contact.tel_no_raw = c.getString(numberColumnIndex);

		StringBuilder displayNameSB = new StringBuilder();
		displayNameSB.append(String.valueOf(contact.generateDisplayName())).append(" <")
				.append(contact.tel_no_raw).append(">");
		return displayNameSB.toString();
	}

	@Override
	public void onFilterComplete(int count) {
		// Exceptions thrown by the base class while finishing filtering are printed and swallowed.
		try {
			super.onFilterComplete(count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Package-private callback for the two keys handled in onKeyDown.
	 */
	interface BubbleEventListener {
		public void onBubbleAutoCompleteDeleteEmpty();

		public void onBubbleAutoCompleteEnterPressed();
	}
}
