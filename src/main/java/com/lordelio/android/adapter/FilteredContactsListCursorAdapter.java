/*
 * Shows contacts with name and raw phone number from a database Cursor. newView only inflates the
 * row layout. bindView copies the id, both names and both phone-number columns of the cursor's
 * current row into a new Contact, shows its display name at the title size chosen from the
 * font-size preference and its raw number below, then tags the row with the Contact under
 * R.id.contact_key. The preference is read once in the constructor, so a later change applies only
 * after setFontSize is called again.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Contact;

public class FilteredContactsListCursorAdapter extends CursorAdapter {
	
	private SharedPreferences preferences;
	private LayoutInflater inflater;
	/**
	 * Static, so every instance of this class shares one title size, set by whichever instance
	 * called setFontSize last.
	 */
	private static float size_title;
	
	private final static float FONT_TITLE_SMALL = 14;
    private final static float FONT_TITLE_MEDIUM = 18;
    private final static float FONT_TITLE_LARGE = 22;

	public FilteredContactsListCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//SharedPreference Manager for font size
		preferences  = PreferenceManager.getDefaultSharedPreferences(context);
		String fontSize = preferences.getString("key_settings_font_size", "medium");  
		setFontSize(fontSize);
	}

	@Override
	public void bindView(View singleListItem, Context context, Cursor cursor) {
		// create a new Contact item from the database Cursor
		Contact item = new Contact();
		// The query behind the cursor must include these five columns, looked up by name on each
		// bind.
		item.contact_id = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_CID));

		item.first_name = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_FNAME));
		item.last_name = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_LNAME));

		// The formatted number is not displayed but travels with the tagged Contact for whoever
		// reads the tag.
		item.tel_no_formatted = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_TEL_FORMATTED));
		item.tel_no_raw = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_TEL_RAW));

		// get all different views of the layout
		TextView title = (TextView) singleListItem.findViewById(R.id.title);
		TextView subtitle = (TextView) singleListItem.findViewById(R.id.subtitle);

		// set the content to the textView
		title.setText(item.generateDisplayName());
		// Set on each bind, so a new size reaches a row only when it is bound again.
		title.setTextSize(size_title);
		subtitle.setText(item.tel_no_raw);

		singleListItem.setTag(R.id.contact_key, item);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return inflater.inflate(R.layout.contact_list_item_with_number, null);
	}
	
	/**
	 * "small", "medium" and "large" give 14, 18 and 22; any other value keeps the previous size,
	 * which is 0 until a match has been set.
	 */
	public void setFontSize(String fontSize){
		if(fontSize.compareTo("small") == 0)
			 size_title = FONT_TITLE_SMALL;
		else if(fontSize.compareTo("medium") == 0)
			 size_title = FONT_TITLE_MEDIUM;
		else if(fontSize.compareTo("large") == 0)
			 size_title = FONT_TITLE_LARGE;
	}
}
