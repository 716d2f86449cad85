/*
 * Binds contact rows straight from a database cursor and feeds the fast scroller through an
 * AlphabetIndexer built on the display-name column. The constructor and swapCursor each create the
 * indexer when the first non-null cursor arrives and point it at the current cursor, and the three
 * SectionIndexer methods only forward to it. newView inflates an empty row and bindView fills it:
 * it builds a Contact from the cursor's columns, sizes the title from the font-size preference and
 * highlights the row whose id matches selectedId.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Contact;

public class ContactsListCursorAdapter extends CursorAdapter implements SectionIndexer{

	private String selectedId;
	private LayoutInflater inflater;
	private SharedPreferences preferences;
    /**
     * Null until a non-null cursor is given; the section methods below need it to be set.
     */
    AlphabetIndexer mAlphabetIndexer;
	
    private final static float FONT_TITLE_SMALL = 14;
    private final static float FONT_TITLE_MEDIUM = 18;
    private final static float FONT_TITLE_LARGE = 22;
    
	/**
	 * Static and shared by all instances; set from the preference, with medium as the default.
	 */
	private static float size_title;

	public ContactsListCursorAdapter(Context context, Cursor c) {
		super(context, c);

		/** Initialize inflater **/
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		String fontSize = preferences.getString("key_settings_font_size", "medium");
		setFontSize(fontSize);	
		
        /** Initialize the mAlphabetIndexer on the display name column **/
        if (c!= null){
            // Map cursor to the fast scroller
	    	mAlphabetIndexer = new
	                AlphabetIndexer(c,c.getColumnIndex(Contact.COLUMN_DNAME),
	                        " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	       mAlphabetIndexer.setCursor(c);
        }
	}
	
	/*
	 * Keeps the AlphabetIndexer in sync with the new cursor.
	 */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        /*
         * If mAlphaIndexer is null then you want to set it here.
         */
        if (mAlphabetIndexer == null && cursor != null) {
            // A leading space forms the first section, ahead of A to Z, and letters are matched
            // against the display-name column.
            mAlphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(Contact.COLUMN_DNAME),
                        " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        /*
         * Point the indexer at the new cursor.
         */
        if (cursor != null) {
            // Needed when the indexer already exists, so its sections follow the rows of the new
            // cursor. A null cursor leaves the indexer on the old one.
            mAlphabetIndexer.setCursor(cursor);
        }

        // The superclass hands back the previous cursor without closing it.
        return super.swapCursor(cursor);
    }

    //SectionIndexer methods delegate to the AlphabetIndexer
    public int getPositionForSection(int sectionIndex) {
        // Section numbers follow the indexer's alphabet, so section 0 is the space section.
        return mAlphabetIndexer.getPositionForSection(sectionIndex);
    }

    public int getSectionForPosition(int position) {
        return mAlphabetIndexer.getSectionForPosition(position);
    }

    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }
    
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// A fresh Contact is built for each bind from the cursor's current row, and only these
		// four columns are copied into it.
		Contact item = new Contact();
		
		item.contact_id = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_CID));
		item.first_name = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_FNAME));
		item.last_name = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_LNAME));
		item.type = cursor.getString(cursor.getColumnIndex(Contact.COLUMN_TYPE));
		
		//Display contact name (title)
		TextView title = (TextView) view.findViewById(R.id.title);
		String display_name = item.generateDisplayName();
		title.setText(display_name);
		title.setTextSize(size_title);
		
		/** Styling modification **/
		TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.oistListViewDivider, typedValue, true);
		
        // selectedId starts as null, so equals is false and no row is highlighted until
        // setSelectedId is called. Rows that don't match get the theme style back, because views
        // are recycled.
        if (item.contact_id.equals(selectedId)){
        	selectedId = item.contact_id;
            view.setBackgroundResource(R.color.pressed_oist);            

        }else{
        	TypedValue typedValue1 = new TypedValue();
        	context.getApplicationContext().getTheme().resolveAttribute(R.attr.oistListViewStyle, typedValue1, true);
        	view.setBackgroundResource(typedValue1.resourceId);            

        }

		// Stores the Contact so click handlers can tell which contact a row shows.
		view.setTag(R.id.contact_key, item);
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// The row is inflated without a parent, and bindView fills it afterwards.
		return inflater.inflate(R.layout.contact_list_item, null);
	}
	
	/**
	 * Sets the font size for the list item
	 * 
	 * @param fontSize "small", "medium" or "large"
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

	public void setSelectedId(String selectedId){
		this.selectedId = selectedId;
		notifyDataSetChanged();
	}

}
