/*
 * Binds contact rows straight from a database cursor for a picker list. newView inflates the row
 * layout, and bindView reads the current cursor row into a new Contact, fills the name and number,
 * and tags the view with that Contact.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Contact;

public class ContactPickerCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public ContactPickerCursorAdapter(Context context, Cursor c) {
        super(context, c);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A fresh Contact is built on every bind, so the tagged object always matches the row
        // shown. getColumnIndex gives -1 if a column is absent from the cursor.
        Contact item = new Contact();

        item.contact_id = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_CID));
        item.first_name = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_FNAME));
        item.last_name = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_LNAME));
        item.tel_no_formatted = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_TEL_FORMATTED));
        item.tel_no_raw = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_TEL_RAW));

        TextView title = (TextView)view.findViewById(R.id.title);
        TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
        title.setText(item.generateDisplayName());
        subtitle.setText(item.tel_no_raw);

        // Stored under contact_key so that a click handler can get the Contact back from the row
        // view.
        view.setTag(R.id.contact_key, item);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.contact_list_item_with_number2, null);
    }
}
