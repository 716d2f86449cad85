/*
 * Binds contact rows from a cursor and provides alphabetical fast-scroll sections from the
 * display-name column through an AlphabetIndexer. The indexer is created in the constructor when a
 * cursor is given, and otherwise by the first swapCursor call with a non-null cursor. The three
 * SectionIndexer methods delegate to it, so they need that cursor to have been supplied first.
 * Title size follows the key_settings_font_size preference.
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
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Contact;

public class ContactPickerCursorAdapter2 extends CursorAdapter implements
        SectionIndexer {

    private LayoutInflater inflater;
    private SharedPreferences preferences;
    AlphabetIndexer mAlphabetIndexer;

    /**
     * Static, so it is shared by all instances, and a setFontSize call affects every adapter of
     * this class.
     */
    private static float size_title;
    private static final float FONT_TITLE_SMALL = 14f;
    private static final float FONT_TITLE_MEDIUM = 18f;
    private static final float FONT_TITLE_LARGE = 22f;

    public ContactPickerCursorAdapter2(Context context, Cursor c) {
        super(context, c);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String fontSize = preferences.getString("key_settings_font_size", "medium");
        setFontSize(fontSize);

        if (c != null) {
            // The alphabet is a space followed by A–Z, giving 27 sections with the space section
            // first.
            mAlphabetIndexer = new AlphabetIndexer(c, c
                    .getColumnIndex(Contact.COLUMN_DNAME),
                    " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            mAlphabetIndexer.setCursor(c);

        }

    }

    /**
     * Each bind builds a new Contact from the cursor's current row, applies the shared title size,
     * and tags the view with that Contact under contact_key.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Contact item = new Contact();

        item.contact_id = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_CID));
        item.first_name = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_FNAME));
        item.last_name = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_LNAME));
        item.tel_no_formatted = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_TEL_FORMATTED));
        item.tel_no_raw = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_TEL_RAW));
        TextView title = (TextView)view.findViewById(R.id.title);
        TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
        title.setText(item.generateDisplayName());
        title.setTextSize(size_title);
        subtitle.setText(item.tel_no_raw);

        view.setTag(R.id.contact_key, item);

    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Creates the indexer if none exists yet, then points it at the new cursor. A null cursor
        // leaves the indexer on its old cursor.
        if (mAlphabetIndexer == null && newCursor != null) {
            mAlphabetIndexer = new AlphabetIndexer(newCursor, newCursor
                    .getColumnIndex(Contact.COLUMN_DNAME),
                    " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if (newCursor != null) {
            mAlphabetIndexer.setCursor(newCursor);
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.contact_list_item_with_number, null);
    }

    /**
     * Throws if no non-null cursor has ever been given, because mAlphabetIndexer is still null.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return mAlphabetIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mAlphabetIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }

    /**
     * An unrecognised value keeps the current size_title. A static float starts at 0, so an
     * unrecognised value on first use leaves the size at 0.
     */
    public void setFontSize(String fontSize) {
        if (fontSize.compareTo("small") == 0) {
            size_title = FONT_TITLE_SMALL;
        } else if (fontSize.compareTo("medium") == 0) {
            size_title = FONT_TITLE_MEDIUM;
        } else if (fontSize.compareTo("large") == 0) {
            size_title = FONT_TITLE_LARGE;
        }
    }

}
