/*
 * Lists every contact from the local database through a cursor loader and passes a tapped contact
 * to a ContactPickerActionListener. onActivityCreated finds the list in the activity layout,
 * registers a receiver, restores the saved scroll position and starts loader 5. A "contact sync"
 * broadcast restarts that loader, and "font size changed" reapplies the font size preference to
 * the adapter. onSaveInstanceState stores the first visible position and its top offset, and
 * onLoadFinished restores them when the first cursor arrives.
 */
package com.lordelio.android.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordelio.android.R;
import com.lordelio.android.activity.listeners.ContactPickerActionListener;
import com.lordelio.android.adapter.ContactPickerCursorAdapter2;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.loader.SimpleCursorLoader;
import com.lordelio.android.model.Contact;

public class ContactPickerFragment extends SherlockFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    protected static final String TAG = "ContactPickerFragment";

    /**
     * Looked up through the activity's findViewById, so the fragment's layout must already be in
     * the activity's hierarchy.
     */
    private ListView contactsLV;

    /**
     * Both stay 0 without saved state, so the first load shows the top of the list.
     */
    private int mListViewPosition = 0, mListViewTopOffset = 0;
    /**
     * The direction jiggleWidth nudges next; it flips on each call.
     */
    private boolean FLAG_THUMB_PLUS = false;
    private SherlockFragmentActivity mActivity;
    private ContactPickerCursorAdapter2 mAdapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // contacts were synced, reload the list
            if (action.equals("contact sync")) {
                Log.d(TAG, "broadcast received");
                refreshContacts();

            } else if (action.equals("font size changed")) {

                // Falls back to "medium" when the preference is unset.
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(mActivity);
                String fontSize = sharedPreferences.getString(
                        "key_settings_font_size",
                        "medium");
                mAdapter.setFontSize(fontSize);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private ContactPickerActionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_contact_picker, container, false);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mActivity = (SherlockFragmentActivity) getActivity();

        contactsLV = (ListView) mActivity.findViewById(R.id.contactPickerList);
        contactsLV.setOnItemClickListener(itemClickListener);

        // listen for contact syncs and font size changes
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("contact sync");
        intentFilter.addAction("font size changed");
        mActivity.registerReceiver(receiver, intentFilter);

        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState.
            mListViewPosition = savedInstanceState.getInt("list position");
            mListViewTopOffset = savedInstanceState.getInt("list top");

        }

        // Starts with no cursor; the loader supplies one in onLoadFinished.
        mAdapter = new ContactPickerCursorAdapter2(mActivity, null);

        contactsLV.setAdapter(mAdapter);
        // The id 5 is shared with restartLoader; initLoader reuses an existing loader with that
        // id, for example across a configuration change.
        getLoaderManager().initLoader(5, null, this);

    }


    /**
     * Reloads the contact list
     */
    private void refreshContacts() {
        // Discards the current load and queries again, and the result arrives in onLoadFinished.
        getLoaderManager().restartLoader(5, null, this);
    }


    /**
     * Nudges the list width by one pixel, alternating direction, to force a relayout
     */
    private void jiggleWidth() {
        // For a 480-pixel list the first call sets 481; once laid out at 481, the next call sets
        // 480.
        int newWidth;
        if (FLAG_THUMB_PLUS) {
            newWidth = contactsLV.getWidth() - 1;
        } else {
            newWidth = contactsLV.getWidth() + 1;
        }
        ViewGroup.LayoutParams params = contactsLV.getLayoutParams();
        params.width = newWidth;
        contactsLV.setLayoutParams(params);
        Log.d(TAG, "list width:" + contactsLV.getWidth());
        FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;
    }


    /**
     * Listens for selection events on contact list
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            // the contact is stored in the clicked row's tag
            Contact contact = (Contact) v.getTag(R.id.contact_key);
            // The contact is read from the tag stored under R.id.contact_key on the tapped row.
            mListener.getSelectedContact(contact);
        }
    };

    public void setListener(ContactPickerActionListener listener) {
        this.mListener = listener;
        Log.d(TAG, "set listener: ContactPickerActionListener");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The top offset of the first visible row is 0 when the list has no children; a partly
        // scrolled row gives a negative value that setSelectionFromTop restores.
        View v = contactsLV.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // save the scroll position of the list
        outState.putInt("list position", contactsLV.getFirstVisiblePosition());
        outState.putInt("list top", top);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Throws if the receiver was never registered, so the failure is only logged.
            mActivity.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {

        // Uses the application context, so the loader holds no reference to the activity.
        return new AllContactsCursorLoader(mActivity.getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first rows shown go back to the saved scroll position.
        if (mAdapter.swapCursor(data) == null) {
            // swapCursor returns the previous cursor, which is null on the first load and after
            // onLoaderReset, so later reloads keep the current scroll.
            contactsLV.setSelectionFromTop(mListViewPosition, mListViewTopOffset);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader's data is no longer valid.
        mAdapter.swapCursor(null);
    }


    /**
     * Loader that fetches all contacts from the local database
     */

    public static final class AllContactsCursorLoader extends SimpleCursorLoader {

        private Context mContext;

        public AllContactsCursorLoader(Context context) {
            super(context);
            this.mContext = context;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread and queries through the shared
            // DatabaseManager database.
            SQLiteDatabase db = DatabaseManager.getInstance(mContext).getDatabase();

            return Contact.getAllContacts(db);
        }


    }

}
