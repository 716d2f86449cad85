/*
 * Binds a list of Contact objects to rows that show each contact's display name, and lets a
 * fast-scrolling list jump by first letter. getSections scans every item to build a map from
 * letter to first position and a sorted letter array, which the other two SectionIndexer methods
 * then read, so getSections must run before them. On layouts flagged as two-pane, getView also
 * highlights the selected contact, or the first row when no id is set, and resets every other
 * row's background. The title text size comes from the font-size preference and is kept in a
 * static field.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.model.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsListAdapter extends ArrayAdapter<Contact> implements SectionIndexer{

	/**
	 * Filled by getSections: the uppercase first letter of a display name, mapped to the position
	 * of the first item starting with it. It is null until getSections runs.
	 */
	HashMap<String, Integer> alphaIndexer;
	/**
	 * The keys of alphaIndexer in sorted order; a section index from the fast scroller is an index
	 * into this array.
	 */
	String[] sections;
	
	private final static String TAG = "ContactsListAdapter";
	private Context context;
	private List<Contact> contactItemsList;
	private LayoutInflater inflater;
	private SharedPreferences preferences;
	private String selectedId;
	
    private final static float FONT_TITLE_SMALL = 14;
    private final static float FONT_TITLE_MEDIUM = 18;
    private final static float FONT_TITLE_LARGE = 22;
    
	/**
	 * Static, so every instance of this adapter shares one title size, and the latest constructor
	 * or setFontSize call wins.
	 */
	private static float size_title;
	
	public static class Wrapper {		
		private View root;	
		private RelativeLayout itemLayout;	
		public TextView title;
		
		private Wrapper(View v) {
			this.root = v;
			this.itemLayout = (RelativeLayout) root.findViewById(R.id.contact_list_item_layout);
			this.title = (TextView) root.findViewById(R.id.title);
		}
		
		public RelativeLayout getItemLayout() {
			return itemLayout;
		}	
		
		public TextView getTitle() {
			return title;
		}		
	}

	public ContactsListAdapter(Context context, int textViewResourceId, List<Contact> contactsList, String selectedId) {	
		
		super(context, textViewResourceId, contactsList);
		this.context = context;
		this.selectedId = selectedId;
		this.contactItemsList = contactsList;
		/** Initialize inflater **/
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String fontSize = preferences.getString("key_settings_font_size", "medium");
		setFontSize(fontSize);
	}

	public View getView(int position, View convertView, ViewGroup parent) {		
		
		Contact item = getItem(position);		
		String display_name = item.generateDisplayName();
	
		Wrapper wrapper = null;
		// Rows are recycled: a view is inflated and its Wrapper stored as the tag only once, and
		// reused views get their Wrapper back from the tag.
		if (convertView == null){
			/** Inflate contact_list_item for each row **/
			convertView = inflater.inflate(R.layout.contact_list_item, null);
			wrapper = new Wrapper(convertView);
			convertView.setTag(wrapper);
		}
		else
			wrapper = (Wrapper) convertView.getTag();

		//In case it runs on Tablet
		if (context.getResources().getBoolean(R.bool.has_two_panes)){
			// findViewById also matches the view it is called on, so this finds parent itself when
			// the list has the standard list id. When nothing matches, no styling or highlight is
			// applied.
			final ListView lv = (ListView) parent.findViewById(android.R.id.list);
			
			if (lv != null){
				
				/** Styling modification **/
				TypedValue typedValue = new TypedValue();
		        context.getTheme().resolveAttribute(R.attr.oistListViewDivider, typedValue, true);
		        lv.setDivider(context.getResources().getDrawable(typedValue.resourceId));
				
		        /** Set the highlight selection for the first item if no selected Contact item has been sent **/
		        if (selectedId.equals("")){
		        	// Compared by reference, so only the very object at index 0 is highlighted.
		        	// Every other row gets the theme's list style back, because a recycled view
		        	// may still carry the highlight of an earlier row.
		        	if (!contactItemsList.isEmpty() && contactItemsList.get(0) == item)
		    	        convertView.setBackgroundResource(R.color.pressed_oist);						
		        	else{
		        		TypedValue typedValue1 = new TypedValue();
		        		context.getApplicationContext().getTheme().resolveAttribute(R.attr.oistListViewStyle, typedValue1, true);
		        		convertView.setBackgroundResource(typedValue1.resourceId);
		        	}
		        }
				
				else{
					// With a selection set, only the row whose contact_id equals selectedId is
					// highlighted, and all others are reset for the same recycling reason.
					if (item.contact_id.equals(selectedId))
						convertView.setBackgroundResource(R.color.pressed_oist);
	
					else{
						TypedValue typedValue1 = new TypedValue();
		        		context.getApplicationContext().getTheme().resolveAttribute(R.attr.oistListViewStyle, typedValue1, true);
		        		convertView.setBackgroundResource(typedValue1.resourceId);
	
					}
				}	
			}
	
		}

		//Display contact name (title)
		TextView title = wrapper.getTitle();		
		title.setText(display_name);
		title.setTextSize(size_title);
		
		// Stores the Contact under its own key so click handlers can read which contact a row
		// shows.
		convertView.setTag(R.id.contact_key, item);
		return convertView;
	}

    public int getPositionForSection(int section) {
         // Looks up the letter at the given section index and returns its first position. The
         // section index must fall inside the sections array built by getSections.
         return alphaIndexer.get(sections[section]);
     }

     public int getSectionForPosition(int position) {
    	 
     	Contact contact = getItem(position);
   		String display = contact.generateDisplayName();
   		// Expects a non-empty display name. Example: with sections {A, B, D} and the name "david",
   		// the letter is D and the result is 2. A letter not in sections gives -1.
   		String currentLetter = display.substring(0, 1).toUpperCase();

         return Collections.indexOfSubList(  Arrays.asList(sections),Arrays.asList(new String[] { currentLetter }));
     }

     public Object[] getSections() {
         alphaIndexer = new HashMap<String, Integer>();
         Set<String> sectionLetters = new HashSet<String>();

         // Only the first occurrence of each letter is stored. With items "Bob", "alice" and "Ann"
         // at positions 0 to 2, the map holds B to 0 and A to 1.
         for(int x=0; x<this.getCount(); x++){
         	Contact contact = getItem(x);
       		String display = contact.generateDisplayName();
       		
       		//Get first letter of the display names
    		String currentLetter = display.substring(0, 1).toUpperCase();
    		
    		//If first letter doesn't exist, make this letter a key and it's value is the corresponding position
    		if(!alphaIndexer.containsKey(currentLetter))
    			alphaIndexer.put(currentLetter, x);
         }
         
         Set<String> keys = alphaIndexer.keySet(); 
         ArrayList<String> titles = new ArrayList<String>(keys); 
         // Sorted by natural String order, so the example above gives sections {A, B} whatever the
         // list order is.
         Collections.sort(titles); 
         sections = new String[titles.size()];
         titles.toArray(sections);  
         return sections;
     }	
	
	/**
	 * Sets the font size for the list item
	 * 
	 * @param fontSize "small", "medium" or "large"
	 */
	public void setFontSize(String fontSize) {
		// Any value other than the three names leaves size_title as it was.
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
		// Triggers a redraw so getView re-applies the highlight to the visible rows.
		notifyDataSetChanged();
	}

}
