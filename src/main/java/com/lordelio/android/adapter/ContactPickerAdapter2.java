/*
 * Shows contacts sorted by their natural order, with an alphabetical fast-scroll index built from
 * the first letter of each display name. getSections builds the index that maps each letter to the
 * first position starting with it. getPositionForSection depends on that index, so getSections or
 * listSections must run before it. The title font size comes from the shared preference
 * key_settings_font_size.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class ContactPickerAdapter2 extends ArrayAdapter<Contact> implements
        SectionIndexer {

    private LayoutInflater inflater;
    private SharedPreferences preferences;
    private List<Contact> contactItemsList;

    HashMap<String, Integer> alphaIndexer;
    String[] sections;

    private static final String TAG = "ContactsListAdapter";

    /**
     * Static, so it is shared by every instance. setFontSize on one adapter changes title size in
     * all of them.
     */
    private static float size_title;
    private static final float FONT_TITLE_SMALL = 14f;
    private static final float FONT_TITLE_MEDIUM = 18f;
    private static final float FONT_TITLE_LARGE = 22f;


    public ContactPickerAdapter2(Context context, int textViewResourceId,
                                 List<Contact> contactsList) {
        super(context, textViewResourceId, contactsList);

        Log.d(TAG, "instantiate");
        this.contactItemsList = contactsList;
        // Sorts in place. The same list object backs the base adapter, so the caller's list is
        // reordered as well.
        Collections.sort(this.contactItemsList);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String fontSize = preferences.getString("key_settings_font_size", "medium");
        setFontSize(fontSize);
    }

    @Override
    public Contact getItem(int position) {
        return contactItemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact item = getItem(position);
        String display_name = item.generateDisplayName();
        String raw_phone_number = item.tel_no_raw;
        Wrapper wrapper;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.contact_list_item_with_number,null);
            wrapper = new Wrapper(convertView);
            convertView.setTag(wrapper);
        }
        else {
            wrapper = (Wrapper) convertView.getTag();
        }

        TextView title = wrapper.getTitle();
        TextView subtitle = wrapper.getSubtitle();
        title.setText(display_name);
        title.setTextSize(size_title);
        subtitle.setText(raw_phone_number);
        convertView.setTag(R.id.contact_key, item);

        return convertView;
    }


    public int getPositionForSection(int section) {
        // Throws if getSections has not yet built alphaIndexer, or if the index is out of range
        // for sections.
        return alphaIndexer.get(sections[section]);
    }


    public int getSectionForPosition(int position) {
        Contact contact = getItem(position);
        String display = contact.generateDisplayName();
        // Display names must be non-empty for substring(0, 1). A letter that is not in sections
        // gives -1 from indexOfSubList.
        String currentLetter = display.substring(0, 1).toUpperCase();

        return Collections.indexOfSubList(Arrays.asList(sections), Arrays.asList(currentLetter));
    }

    public void listSections() {
        getSections();
    }

    @Override
    public Object[] getSections() {
        Log.d(TAG, "start to get sections");
        // Rebuilt on every call. Only the first position seen for each letter is kept. For
        // example, "Alice", "Bob", "bill" at 0, 1, 2 give A→0 and B→1.
        alphaIndexer = new HashMap<String, Integer>();
        HashSet<String> letters = new HashSet<String>();

        for (int x = 0; x < getCount(); x++) {
            String currentLetter = getItem(x).generateDisplayName().substring(0,1).toUpperCase();
            if (!alphaIndexer.containsKey(currentLetter)) {
                alphaIndexer.put(currentLetter, x);
            }
        }
        Set<String> sectionLetters = alphaIndexer.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // The letters are put in String order, so each index into sections lines up with the
        // lookup in getPositionForSection.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];

        sectionList.toArray(sections);
        Log.d(TAG, "sections: " + Arrays.toString(sections));
        return sections;
    }

    /**
     * Any value other than small, medium or large leaves size_title unchanged.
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

    /**
     * Caches a row's views so that recycled rows skip the findViewById lookups.
     */
    public static class Wrapper {
        private View root;
        private RelativeLayout itemLayout;
        public TextView title;
        public TextView subtitle;

        private Wrapper(View v) {
            root = v;
            itemLayout = (RelativeLayout)root.findViewById(R.id.contact_list_item_layout);
            title = (TextView)root.findViewById(R.id.title);
            subtitle = (TextView)root.findViewById(R.id.subtitle);
        }

        public RelativeLayout getItemLayout() {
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
