/*
 * Shows a searchable list of contacts, each with its name and raw number, and is used by a contact
 * picker. The adapter keeps two lists: contactList, which is what is shown, and cloneContactList,
 * a copy of the full list used as the source for filtering. getFilter builds a Filter whose
 * results replace contactList. setContactList swaps in new data and resets the copy.
 */
package com.lordelio.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lordelio.android.R;
import com.lordelio.android.activity.listeners.ContactPickerActionListener;
import com.lordelio.android.model.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactPickerAdapter extends ArrayAdapter<Contact> implements Filterable {

    private ArrayList<Contact> contactList;
    private ArrayList<Contact> cloneContactList;
    private ArrayList<Contact> getContacts;
	private LayoutInflater layoutInflater;
    private ContactPickerActionListener mListener;
    private ExecutorService pool = Executors.newFixedThreadPool(1);
    String currentSearchTerm = null;

    public static class Holder {
        public TextView name;
        public TextView phone;
    }

    public ContactPickerAdapter(Context context, int textViewResourceId,
                                ArrayList<Contact> contactList, String order_by, ContactPickerActionListener listener) {
        // The base adapter is given no objects, so getCount and getItem are overridden to read
        // contactList.
        super(context, textViewResourceId);

        this.contactList = contactList;
        // This is a shallow copy. Filtering replaces contactList but never changes this full list.
        this.cloneContactList = (ArrayList<Contact>) this.contactList.clone();

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Contact getItem(int pos) {
        return contactList.get(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = null;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.contact_list_item_with_number2, null);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.title);
            holder.phone = (TextView) convertView.findViewById(R.id.subtitle);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Contact contact = getItem(position);
        holder.name.setText(contact.generateDisplayName());
        holder.phone.setText(contact.getRawNumber());
        convertView.setTag(R.id.contact_key, contact);

        return convertView;
    }


    @Override
    public Filter getFilter() {
        Filter contactFilter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Results apply only if the filter produced values and the constraint still equals
                // the latest search term, so stale results from an earlier keystroke are
                // discarded.
                if (results.values != null && currentSearchTerm.equals(constraint.toString())) {
                    contactList = (ArrayList<Contact>) results.values;
                    notifyDataSetChanged();
                }
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                currentSearchTerm = constraint == null ? "" : constraint.toString();
                // The term is lowercased to match names regardless of case. For example, "an"
                // matches "Dan". Numbers are compared with the same lowercased term.
                String search_term =  constraint == null ? "" : constraint.toString().toLowerCase();
                Filter.FilterResults filterResults = new Filter.FilterResults();

                // A blank term leaves values null, so publishResults keeps whatever list is
                // currently shown.
                if (!TextUtils.isEmpty(search_term.trim())) {
                    // Contacts of the full list whose name or number contains the term, in order.
                    List<Contact> matchingContactList = new ArrayList<Contact>();
                    for (Contact c : cloneContactList) {
                        if (c.generateDisplayName().toLowerCase().contains(search_term)
                                || (c.getRawNumber() != null && c.getRawNumber().contains(search_term))) {
                            matchingContactList.add(c);
                        }
                    }
                    filterResults.values = matchingContactList;
                    filterResults.count = matchingContactList.size();
                }

                return filterResults;
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return "";
            }
        };

        return contactFilter;
    }

    /**
     * Replaces the shown list and rebuilds the full copy from it, so later searches run over the
     * new data.
     */
    public void setContactList(ArrayList<Contact> list) {
        this.contactList = list;
        this.cloneContactList = (ArrayList<Contact>) this.contactList.clone();
        notifyDataSetChanged();
    }
}
