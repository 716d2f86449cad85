/*
 * Shows contacts as rows with a display name and a raw phone number, drawn from its own
 * filteredContactsList field rather than ArrayAdapter's storage. That field is replaced only in
 * publishResults, and only when the published constraint equals currentSearchTerm, so results from
 * an older search are dropped. In two-pane layouts getView highlights the row matching both
 * setSelectedId and setSelectedRawPhoneNumber, or the first row while no id is selected, and
 * publishResults reports the first result to the listener. Title size comes from the font-size
 * preference read in the constructor.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.activity.fragment.ContactsFragment;
import com.lordelio.android.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilteredContactsListAdapter extends ArrayAdapter<Contact> implements Filterable {
	private static final String TAG = "FilteredContactsListAdapter";
	private LayoutInflater inflater;
	private List<Contact> filteredContactsList;
	/**
	 * The empty string means nothing is selected yet, and getView then highlights the first row.
	 */
	private String selectedId;
	/**
	 * Compared together with selectedId, so a contact listed once per phone number highlights only
	 * the row whose number matches.
	 */
	private String selectedRawPhoneNumber;
	private Context context;
	private SharedPreferences preferences;
	
	//Listener used for alerting the Fragment/Activity when a contact item has been clicked.
	private ContactsFragment.ContactsFragmentListener mListener;

	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	/**
	 * Static, so setFontSize on any instance changes the title size for every instance of this
	 * class.
	 */
	private static float size_title;
	
	private final static float FONT_TITLE_SMALL = 14;
    private final static float FONT_TITLE_MEDIUM = 18;
    private final static float FONT_TITLE_LARGE = 22;

	/**
	 * Package-visible and set from outside; publishResults accepts results only for a constraint
	 * equal to this value.
	 */
	String currentSearchTerm = null;

	public FilteredContactsListAdapter(Context context,
			int textViewResourceId, ContactsFragment.ContactsFragmentListener contactsFragmentlistener) {
		super(context, textViewResourceId);
		mListener = contactsFragmentlistener;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedId = "";
		
		//SharedPreference Manager for font size
		preferences  = PreferenceManager.getDefaultSharedPreferences(context);
		// The default "medium" gives a title size of 18.
		String fontSize = preferences.getString("key_settings_font_size", 
                "medium");  
		setFontSize(fontSize);
	}

@Override
public int getCount() {
	// Before any results are published the list is null and the adapter reports zero rows.
	return filteredContactsList != null ? filteredContactsList.size() : 0;
}

@Override
public Contact getItem(int position) {
	return filteredContactsList.get(position);
}

@Override
public long getItemId(int position) {
	// Positions double as ids, so an id can point to a different contact after a new list is
	// published.
	return position;
}

	@Override
	public View getView(int position, View singleListItem, ViewGroup parent) {
		// get the current item
		Contact item = getItem(position);
		// get the content (The string that will be displayed in the textView)
		String contentText = item.generateDisplayName();
		String contentTextSub = item.tel_no_raw;

		Wrapper wrapper;
		// Recycled rows are expected to carry the Wrapper tag set when they were first inflated.
		if (singleListItem == null) {

			singleListItem = inflater.inflate(R.layout.contact_list_item_with_number,
					null);
			wrapper = new Wrapper(singleListItem);
			singleListItem.setTag(wrapper);

		} else {
			wrapper = (Wrapper) singleListItem.getTag();

		}
		
		// Highlighting happens only when the layout resource says two panes and the parent
		// contains the list with this id.
		if (context.getResources().getBoolean(R.bool.has_two_panes)) { // 2 PANE
			//Find the parent view
			ListView lv = (ListView) parent.findViewById(R.id.filteredContactsList);
			
			// only with 2 panes there is a ListView to navigate between the elements -->
			// replace the default divider of the listView with the themed one
			if (lv != null) {
				TypedValue typedValue = new TypedValue();
				context.getTheme().resolveAttribute(R.attr.oistListViewDivider, typedValue, true);
				lv.setDivider(context.getResources().getDrawable(typedValue.resourceId));
				
				
				// Example: with selectedId "" the row holding the very same object as element 0
				// gets the pressed colour and every other row gets the themed style.
				if(selectedId.equals("")){
					// nothing selected yet: the first item is shown as pressed, all others get the normal listItem style
					if (!filteredContactsList.isEmpty() && filteredContactsList.get(0) == item) {
						singleListItem.setBackgroundResource(R.color.pressed_oist);
					} else {
						// Non-selected rows must get the normal background again because a
						// recycled row may still show the pressed colour.
						TypedValue typedValue2 = new TypedValue();
						context.getApplicationContext().getTheme().resolveAttribute(R.attr.oistListViewStyle, typedValue2, true);
						singleListItem.setBackgroundResource(typedValue2.resourceId);
					}
				} else { 
					// an item has already been selected. Make that item pressed. all others get the style normal listItem style.
					if (!item.contact_id.equals(selectedId) || !item.tel_no_raw.equals(selectedRawPhoneNumber)) {
						TypedValue typedValue2 = new TypedValue();
						context.getApplicationContext().getTheme().resolveAttribute(R.attr.oistListViewStyle, typedValue2, true);
						singleListItem.setBackgroundResource(typedValue2.resourceId);
					} else {
						singleListItem.setBackgroundResource(R.color.pressed_oist);
					}
				}
			}
		}

		// get all different views of the layout
		TextView title = wrapper.getTitle();
		TextView subtitle = wrapper.getSubtitle();

		// set the content to the textView
		title.setText(contentText);
		// Applied on every bind so rows pick up the current static size.
		title.setTextSize(size_title);
		subtitle.setText(contentTextSub);

		singleListItem.setTag(R.id.contact_key, item);

		return singleListItem;
	}
	

	/**
	 * Returns the live list reference, which is null until the first results are published.
	 */
	public List<Contact> getLastFilteredList(){
		return this.filteredContactsList;
	}

	@Override
	public Filter getFilter() {
		Filter contactFilter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				return null;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// only publish results that belong to the current search term
				try {
					// Null values and a constraint that no longer matches currentSearchTerm both
					// leave the shown list unchanged.
					if (results.values != null) {
						if (currentSearchTerm.equals(constraint.toString())) {
							Log.d("FilteredContactsListAdapter", "currentSearchTerm: " + currentSearchTerm + "    published Searchterm: " + constraint);
							filteredContactsList = (ArrayList<Contact>) results.values;
							
							// In two panes the first result is reported as clicked so the detail
							// pane follows the new list, and an empty result shows the empty view
							// instead.
							if (context.getResources().getBoolean(R.bool.has_two_panes)) { // 2 PANE
								// in 2 panes set the first item as selected if list is not empty
								if(!filteredContactsList.isEmpty()){
									String selectedItemId = filteredContactsList.get(0).contact_id;
									mListener.onContactClicked(selectedItemId,filteredContactsList.get(0).tel_no_raw);
								} else{
									mListener.showEmptyContactsView();
								}
							}
							
							// Notifies after the list swap so the ListView reads the new count and
							// rows.
							notifyDataSetChanged();
						}
					}
					
				} catch (Exception e) {
					// Any exception is only printed, and the previously published list stays in
					// place.
					e.printStackTrace();
				}
			}
		
		
		
		};

		return contactFilter;
	}
	
	
	/**
	 * Only exact matches change the size; any other value leaves size_title as it was, which is 0
	 * until a match has been set.
	 */
	public void setFontSize(String fontSize){
		if(fontSize.compareTo("small") == 0)
			 size_title = FONT_TITLE_SMALL;
		else if(fontSize.compareTo("medium") == 0)
			 size_title = FONT_TITLE_MEDIUM;
		else if(fontSize.compareTo("large") == 0)
			 size_title = FONT_TITLE_LARGE;
	}
	
	/**
	 * This setter redraws the rows but setSelectedRawPhoneNumber does not, so setting the number
	 * first lets the redraw compare against both new values.
	 */
	public void setSelectedId(String selectedId){
		this.selectedId = selectedId;
		notifyDataSetChanged();
		
	}

	public void setSelectedRawPhoneNumber(String rawPhoneNumber) {
		this.selectedRawPhoneNumber = rawPhoneNumber;
		
	}

	/**
	 * Caches the row's child views once per inflated row; title and subtitle are also public
	 * fields.
	 */
	public static class Wrapper {
		private View root;
		private RelativeLayout itemLayout;
		public TextView title, subtitle;

		private Wrapper(View v) {
			this.root = v;
			this.itemLayout = (RelativeLayout) root.findViewById(R.id.contact_list_item_layout);
			this.title = (TextView) root.findViewById(R.id.title);
			this.subtitle = (TextView) root.findViewById(R.id.subtitle);
		}
		
		public RelativeLayout getItemLayout(){
			return itemLayout;
		}

		public TextView getTitle() {
			return title;
		}

		public TextView getSubtitle() {
			return subtitle;
		}

	}
}
