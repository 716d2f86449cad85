/*
 * Shows a checkbox list of contacts fed from a database Cursor instead of a List. newView only
 * inflates the empty row layout. bindView then builds a new Contact from the id, first-name and
 * last-name columns of the cursor's current row, shows its display name, and ticks the checkbox
 * when that id is in the caller's list of selected ids. Each row is tagged with its Contact under
 * R.id.contact_key for click handling.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Contact;

import java.util.ArrayList;

public class DeleteContactsListCursorAdapter extends CursorAdapter {
	private LayoutInflater inflater;
	/**
	 * Kept by reference, so selection changes made by the caller show up on the next bind.
	 */
	private ArrayList<String> selected;

	public DeleteContactsListCursorAdapter(final Context context, Cursor cursor,
			ArrayList<String> selectedIds) {
		super(context, cursor);
		this.selected = selectedIds;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View singleListItem, Context context,
			Cursor cursor) {
		// create a new Contact item from the database Cursor
		Contact item = new Contact();
		// Columns are looked up by name on every bind, so the query behind the cursor must include
		// the id, first-name and last-name columns.
		item.contact_id = cursor.getString(cursor
				.getColumnIndex(Contact.COLUMN_CID));

		item.first_name = cursor.getString(cursor
				.getColumnIndex(Contact.COLUMN_FNAME));
		item.last_name = cursor.getString(cursor
				.getColumnIndex(Contact.COLUMN_LNAME));

		// get all different views of the layout
		final TextView title = (TextView) singleListItem
				.findViewById(R.id.title);
		// No holder is cached, so both child views are found again on each bind.
		final CheckBox checkbox = (CheckBox) singleListItem
				.findViewById(R.id.checkBox);

		// restore the checkbox state
		checkbox.setChecked(selected.contains(item.contact_id));
		// set the content to the textView
		title.setText(item.generateDisplayName());
		
		// The tagged Contact is a fresh copy of the row's values, so it stays valid after the
		// cursor moves on.
		singleListItem.setTag(R.id.contact_key, item);

	}

	@Override
	public View newView(Context context, Cursor cursor,
			ViewGroup parent) {

		return inflater.inflate(R.layout.contact_list_item_with_checkbox, null);
	}

}
