/*
 * Shows contacts as rows with a display name and a checkbox that is ticked when the contact's id
 * appears in a list of selected ids owned by the caller. The constructor sorts the given list in
 * place before any row is drawn, so rows follow Contact's natural ordering. getView reuses
 * recycled rows through a Wrapper kept as the view's plain tag, sets the checkbox again from the
 * selection list on every call, and stores the row's Contact under R.id.contact_key so click
 * handling can read it back.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeleteContactsListAdapter extends ArrayAdapter<Contact> {
	private LayoutInflater inflater;
	private List<Contact> contactItemsList;
	/**
	 * Held by reference, so ids the caller adds or removes take effect at the next getView without
	 * rebuilding the adapter.
	 */
	private ArrayList<String> selected;


	public DeleteContactsListAdapter(final Context context, int resource,
			List<Contact> contactsList, ArrayList<String> selectedIds) {
		super(context, resource, contactsList);
		contactItemsList = contactsList;
		// The list is sorted after super() but is the same object the adapter was given, so the
		// displayed order is the sorted one and the caller's list is reordered as well.
		Collections.sort(contactItemsList);
		this.selected = selectedIds;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View singleListItem,
			ViewGroup parent) {
		// get the current item
		Contact item = getItem(position);
		// get the content (The string that will be displayed in the textView)
		String contentText = item.generateDisplayName();

		// Only freshly inflated rows get a new Wrapper; a recycled row is expected to carry the
		// Wrapper tag set here earlier.
		Wrapper wrapper;
		if (singleListItem == null) {

			singleListItem = inflater.inflate(
					R.layout.contact_list_item_with_checkbox, null);
			wrapper = new Wrapper(singleListItem);
			singleListItem.setTag(wrapper);

		} else {
			wrapper = (Wrapper) singleListItem.getTag();

		}

		// get all different views of the layout
		final TextView title = wrapper.getTitle();
		// The checked state must be written on every call because a recycled row still shows the
		// previous contact's tick.
		final CheckBox checkbox = wrapper.getCheckBox();

		// restore the checkbox state
		checkbox.setChecked(selected.contains(item.contact_id));
		// set the content to the textView
		title.setText(contentText);

		// The keyed tag is stored separately from the plain Wrapper tag, so both stay on the row.
		singleListItem.setTag(R.id.contact_key, item);

		return singleListItem;
	}

	/**
	 * Looks up the title and checkbox once per inflated row so later binds skip findViewById.
	 */
	public static class Wrapper {
		private View root;
		private TextView title;
		private CheckBox checkbox;

		private Wrapper(View v) {
			this.root = v;
			this.title = (TextView) root.findViewById(R.id.title);
			this.checkbox = (CheckBox) root.findViewById(R.id.checkBox);
		}

		public TextView getTitle() {
			return title;
		}

		public CheckBox getCheckBox() {
			return checkbox;
		}

	}

}
