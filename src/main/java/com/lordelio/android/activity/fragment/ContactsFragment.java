/*
 * Shows contacts from the app database in two lists: a full list fed by one loader, and a filtered
 * list fed by a second loader whose query reads the static mCurFilter. Typing in the search field
 * (an EditText in two-pane layouts, otherwise a SearchView) stores the text in mCurFilter, swaps
 * which list is visible and restarts the filtered loader. Clearing the field shows the full list
 * again. Broadcasts for added contacts, font size, name order and sync restart the full-list
 * loader. Clicks, context-menu choices and load results go to the host activity through
 * ContactsFragmentListener.
 */
package com.lordelio.android.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.lordelio.android.R;
import com.lordelio.android.adapter.ContactsListCursorAdapter;
import com.lordelio.android.adapter.FilteredContactsListCursorAdapter;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.loader.SimpleCursorLoader;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.Recording;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ContactsFragment extends OistListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Set in onAttach by casting the host activity, so an activity that does not implement
	 * ContactsFragmentListener fails there with a ClassCastException.
	 */
	ContactsFragmentListener listener;
	private EditText mSearchEditText;
	private Recording mRecording;
	/**
	 * Set by changeFont so that the next onResume applies the font size once more and then clears
	 * the flag.
	 */
	boolean bFontChanged = false;
	
	// This is the Adapter being used to display the list's data
    private ContactsListCursorAdapter mAdapter = null;
    private FilteredContactsListCursorAdapter mFilteredContactsAdapter;

    // If non-null, this is the current filter the user has provided.
    private static String mCurFilter = null;
    
	/**
	 * Loader ids that onCreateLoader, onLoadFinished and onLoaderReset switch on to pick the
	 * loader class and the adapter that gets the cursor.
	 */
	private final int LOADER_ALL_CONTACTS = 0;
	private final int LOADER_FILTERED_CONTACTS = 1;
	    
	private ListView lv;
	private ListView filteredContactsLV;
	private boolean isDualPane;
	private boolean isSearchMode = false;

    /**
     * Every action it listens for reloads only the full list, including a font size change; the
     * filtered list is not restarted here.
     */
    private BroadcastReceiver mBr = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            if
            (
                action.equals("contact added") ||
                action.equals("font size changed") ||
                action.equals("display name order changed") ||
                action.equals("contact sync")
            )
            {
                refreshAllContacts();
            }
        }
    };
    
    public ContactsFragment(){
        super();
    }

    public ContactsFragment(String selectedItemId){
        super(selectedItemId);
    }

    @Override
    public void onResume(){
        super.onResume();
        // A font change requested through changeFont is applied again on resume, then the flag is
        // cleared so later resumes skip it.
        if (bFontChanged){
            changeFont();
            bFontChanged = false;
        }
        // A recording that is still playing is stopped whenever the contacts list comes back to
        // the front.
        if(mRecording != null){
        	if(mRecording.isPlaying){
        		mRecording.stopPlaying();
        	}
        }
        
    }

    @Override
    public void onDestroy(){
    	// Pairs with the registerReceiver call at the end of onActivityCreated; both use the host
    	// activity.
    	if(getActivity() != null) getActivity().unregisterReceiver(mBr);
   		super.onDestroy();
    }

    @Override
    public void setData(List<?> data){
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        listener = (ContactsFragmentListener)activity;
        hasStartedFiltering = false;
    }
   
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        filteredContactsLV = (ListView)v.findViewById(R.id.filteredContactsList);
        // The search field is found by tag rather than by id; when the layout has none,
        // onActivityCreated hides the filtered list and no search listener is set.
        mSearchEditText = (EditText)v.findViewWithTag("searchEditText");

        return v;
   }

    int sdkNum = 0;
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        
        mRecording = Recording.getInstance(getActivity());
        // Two-pane layouts get single-choice lists, and setUpSearchView takes its EditText path
        // there.
        isDualPane = getResources().getBoolean(R.bool.has_two_panes);
        lv = getListView();

        sdkNum = Build.VERSION.SDK_INT;

        lv.setOnCreateContextMenuListener(contextMenuListener);
        lv.setEmptyView(getView().findViewById(R.id.empty_list));

        lv.setFastScrollEnabled(true);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id){

                // The row is read from the full-list adapter's cursor at the clicked position, and
                // only its contact id column is sent to the listener.
                Cursor c = mAdapter.getCursor();
	    					c.moveToPosition(position);
	    					
	    					String contactid = c.getString(c.getColumnIndex(Contact.COLUMN_CID));

                listener.onContactClicked(contactid);
            } 
        });
        
        // Starts with no cursor; onLoadFinished swaps in the loaded one.
        mAdapter = new ContactsListCursorAdapter(getActivity(), null);
    	TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        // Resolves the divider attribute against the activity theme, so the divider drawable
        // follows whichever theme is active.
        theme.resolveAttribute(R.attr.oistListViewDivider, typedValue, true);
        lv.setDivider(getActivity().getResources().getDrawable(typedValue.resourceId));
        lv.setAdapter(mAdapter);
        if (isDualPane){
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            filteredContactsLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        
        mFilteredContactsAdapter = new FilteredContactsListCursorAdapter(getActivity(), null);
        filteredContactsLV.setEmptyView(getView().findViewById(R.id.empty_list_filtered));
        filteredContactsLV.setAdapter(mFilteredContactsAdapter);
        
        filteredContactsLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id){

                // Filtered rows are read from the Contact stored on the row view under contact_key
                // rather than from the cursor.
                Contact contact = (Contact)view.getTag(R.id.contact_key);
                listener.onContactClicked(contact.contact_id);
                setSelectedId(contact.contact_id);
                setSelectedRawPhoneNumber(contact.getRawNumber());
                // Checks the tapped row so it shows as the single selection when the list is in
                // single-choice mode.
                filteredContactsLV.setItemChecked(position, true);
            } 
        });
        
        setHasOptionsMenu(true);
        
        if(mSearchEditText != null) setUpSearchView(mSearchEditText);
        else filteredContactsLV.setVisibility(View.GONE);
        
        // Both loaders start now; the filtered one queries with the current mCurFilter, which is
        // null until a search sets it.
        getLoaderManager().initLoader(LOADER_ALL_CONTACTS, null, this);
        getLoaderManager().initLoader(LOADER_FILTERED_CONTACTS, null, this);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("contact added");
        filter.addAction("font size changed");
        filter.addAction("display name order changed");
        filter.addAction("contact sync");
        // Registered on the host activity for the four action strings; onDestroy unregisters it.
        getActivity().registerReceiver(mBr, filter);
    }
    
    /**
     * Wires the search field to the filter. In two-pane mode the view is cast to EditText and
     * watched on each change; otherwise it is cast to SearchView, and any exception from that cast
     * or its setup is caught and ignored, leaving search without a listener.
     */
    public void setUpSearchView(View view){
    		
    		if (isDualPane) {
    	    	// Implement the filtering if we're a dual-pane app
    	            ((EditText) view).addTextChangedListener(new TextWatcher() {

    						@Override
    						public void onTextChanged(CharSequence s, int start, int before, int count) {
    							String newFilter;
    							
    							// Empty text counts as no filter. The full list comes back and
    							// mCurFilter is cleared, without reloading.
    							if (!TextUtils.isEmpty(s)) 
    								newFilter = s.toString();
    							else
    								newFilter = null;
    							
                    if (newFilter == null) {
                    	mCurFilter = null;
                    	filteredContactsLV.setVisibility(View.GONE);
                    	lv.setVisibility(View.VISIBLE);
                    } 
                    else{
                    	
                  	// Only changed text restarts the loader: going from "an" to "ann" reloads,
                  	// while a change event that leaves the text at "ann" does nothing.
                  	if (mCurFilter == null || !mCurFilter.equals(newFilter)) {
                      	mCurFilter = newFilter;
                  			filteredContactsLV.setVisibility(View.VISIBLE);
                  			lv.setVisibility(View.GONE);
                      	
                      	refreshFilter();
                      }
                    }
    						}
						
    						@Override
    						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    						}
						
    						@Override
    						public void afterTextChanged(Editable s) {
    						}
                    
    	            });
    	        } else {
    	            // Otherwise the view is expected to be a SearchView

    	            try{
    	            	((SearchView)view).setOnQueryTextListener(
        	            		new SearchView.OnQueryTextListener(){

        							@Override
        							public boolean onQueryTextSubmit(String query){
        								// Submitting adds nothing, since filtering already happens
        								// on every change; returning true marks the event as
        								// handled.
        								return true;
        							}

        							@Override
        							public boolean onQueryTextChange(String newText){
        								
        								// Skips filtering if text arrives before onActivityCreated
        								// has set up both lists.
        								if(lv != null && filteredContactsLV != null){
        								
	        									String newFilter;
	    							
	    								if (!TextUtils.isEmpty(newText)) 
	    									newFilter = newText;
	    								else newFilter = null;
                        if (newFilter == null) {
                        	mCurFilter = null;
                        	filteredContactsLV.setVisibility(View.GONE);
                        	lv.setVisibility(View.VISIBLE);
                        }else{

                      	// Same rule as the EditText path: identical text keeps the current result,
                      	// new text switches to the filtered list and reloads it.
                      	if (mCurFilter == null || !mCurFilter.equals(newFilter)) {
                          	mCurFilter = newFilter;
                      			filteredContactsLV.setVisibility(View.VISIBLE);
                      			lv.setVisibility(View.GONE);
                          	
                          	refreshFilter();
                          }
                        }
        								}
                          

        								return true;
        							}
                        	
                        });
                
    	            }
    	            catch(Exception e){}
        }
    }

    boolean hasStartedFiltering;
    
    /**
     * Both refresh helpers check getActivity first, so a broadcast or text change that arrives
     * after detach restarts no loader.
     */
    private void refreshAllContacts(){
    		if(getActivity() != null) getLoaderManager().restartLoader(LOADER_ALL_CONTACTS, null, this);
    }
    
    /**
     * restartLoader drops the old filtered result and runs a new query that reads mCurFilter at
     * load time.
     */
    private void refreshFilter(){
    		if(getActivity() != null) getLoaderManager().restartLoader(LOADER_FILTERED_CONTACTS, null, this);
    }

    @Override
    public void setSelectedId(String selectedId){

        super.setSelectedId(selectedId);
        // The highlight is passed to the full-list adapter only while the full list is the visible
        // one.
        if
        (
            mAdapter != null &&
            lv.getVisibility() == View.VISIBLE
        ){
            mAdapter.setSelectedId(selectedId);
        }
        else if (mFilteredContactsAdapter != null && filteredContactsLV.getVisibility() == View.VISIBLE){
        }
    }

    public void setSelectedRawPhoneNumber(String rawPhoneNumber){
    	if (mFilteredContactsAdapter != null && filteredContactsLV.getVisibility() == View.VISIBLE){
        }
    }

    
    public List<Contact> getFilteredData(){
    	return null;
    }

    /**
     * Builds the long-press menu from the Contact stored on the pressed row: type "oist" gets one
     * menu resource, every other type the native one. The block item's title is set to unblock or
     * block by checking whether any of the contact's numbers is blocked.
     */
    private final View.OnCreateContextMenuListener contextMenuListener
        = new View.OnCreateContextMenuListener(){
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo){

        		Contact contact = null;
            final AdapterView.AdapterContextMenuInfo info
                = (AdapterView.AdapterContextMenuInfo)menuInfo;

            contact = (Contact)info.targetView.getTag
                            (R.id.contact_key);

            MenuInflater inflater = getActivity().getMenuInflater();
            
            if(contact.type.compareTo("oist") == 0) inflater.inflate(R.menu.fragment_contacts_oist, menu);
            else inflater.inflate(R.menu.fragment_contacts_native, menu);
            
            // Both menu resources must contain menu_block, since the item's title is set with no
            // null check.
            MenuItem item = menu.findItem(R.id.menu_block);

            ArrayList<String> numbers;
            numbers = Contact.getContactNumbers(getActivity().getApplicationContext(), contact.contact_id);
            if(Contact.isContactBlocked(numbers)) item.setTitle(ContactsFragment.this.getString(R.string.unblock_contact));
            else item.setTitle(ContactsFragment.this.getString(R.string.block_contact));
            menu.setHeaderTitle(contact.generateDisplayName());
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem menuItem){
        AdapterView.AdapterContextMenuInfo info
            = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();

        try{
        		final Contact contact
                = (Contact)info.targetView.getTag
                    (R.id.contact_key);

            switch(menuItem.getItemId()){
	            case R.id.menu_block:
	                // The same item serves block and unblock; the listener gets every number found
	                // for the contact id, and only the menu label differs.
	                listener.blockContact(
	                        Contact.getContactNumbers(
	                            getActivity().getApplicationContext(), 
	                            contact.contact_id
	                        )
	                    );
	                break;
	            case R.id.menu_settings:
		            
            			listener.showSettings();

               	break;
	            // Both edit items lead to the same listener call with the pressed contact.
	            case R.id.menu_edit_text:
	            case R.id.menu_edit:
	                listener.editSelectedContact(contact);
	                break;
	            case R.id.menu_delete:
	                // The dialog cannot be cancelled by back or outside touch, and only the
	                // positive button deletes the contact.
	                AlertDialog.Builder alertBuilder
	                    = new AlertDialog.Builder(getActivity())
		                    .setTitle(contact.generateDisplayName())
		                    .setMessage(getString(R.string.contact_confirm_delete))
		                    .setCancelable(false)
		                    .setPositiveButton(getString(R.string.delete),
	                        new DialogInterface.OnClickListener(){
	                            public void onClick(DialogInterface dialog,
	                                        int whichButton){
	
	                                listener.deleteSelectedContact(contact);
	                            }
	                        }
	                    )
	                    .setNegativeButton(getString(R.string.cancel), null);
	                // Ask for confirmation before deleting the contact.
	                alertBuilder.show();
	                break;  
            }
        }
        catch(Exception e){}

        return super.onContextItemSelected(menuItem);
    }

    public void changeFont(){
        // The flag is set first, so a change requested while the fragment has no activity is still
        // applied on the next onResume; with an activity the preference is read, defaulting to
        // "medium", and the rows redraw.
        bFontChanged = true;
		if(getActivity() != null){
			final String fontSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).
	                	getString("key_settings_font_size", "medium");
			mAdapter.setFontSize(fontSize);
			mAdapter.notifyDataSetChanged();
		}
    }

    private boolean FLAG_THUMB_PLUS2 = false;
    
    /**
     * Alternates the filtered list's width by one pixel each call, with FLAG_THUMB_PLUS2 holding
     * the direction: a width of 300 becomes 301, and the next call sets it back to 300.
     */
    private void jiggleWidth(){

        int newWidth = 0;
        if(FLAG_THUMB_PLUS2) newWidth = filteredContactsLV.getWidth() - 1;
        else newWidth = filteredContactsLV.getWidth() + 1;

        ViewGroup.LayoutParams params =
            filteredContactsLV.getLayoutParams();

        params.width = newWidth;
        filteredContactsLV.setLayoutParams(params);

        FLAG_THUMB_PLUS2 = !FLAG_THUMB_PLUS2;

    }

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Any id other than the two loader ids yields null. Both loaders get the application
        // context, so they hold no reference to the activity.
        Loader<Cursor> loader = null;

        switch(id){
            case LOADER_ALL_CONTACTS:
        			loader = new ContactsCursorLoader(getActivity().getApplicationContext());
        		break;
            case LOADER_FILTERED_CONTACTS:
        			loader = new FilteredContactsCursorLoader(getActivity().getApplicationContext());
        		break;
        }
        
        return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
        // The full-list branch also tells the listener that contacts loaded and, when the cursor
        // has no rows, asks it to show its empty view; the filtered branch only swaps the cursor.
        switch(loader.getId()){
            case LOADER_ALL_CONTACTS:
        			mAdapter.swapCursor(data);        			
        			if(listener != null){
	                listener.onContactsLoaded();
		            if(mAdapter.getCount() == 0) listener.showEmptyContactsView();
	            }
        		break;
            case LOADER_FILTERED_CONTACTS:
        			mFilteredContactsAdapter.swapCursor(data);       
        		break;
        }

		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
      // Clears the matching adapter's cursor so the list stops reading the cursor the loader is
      // releasing.
      switch(loader.getId()){
          case LOADER_ALL_CONTACTS:
      			mAdapter.swapCursor(null);
      		break;
          case LOADER_FILTERED_CONTACTS:
      			mFilteredContactsAdapter.swapCursor(null);
      		break;
      }
      
	}
	
	/**
	 * Implemented by the host activity; this fragment calls only the one-argument
	 * onContactClicked.
	 */
	public interface ContactsFragmentListener{
        public void onContactClicked(String contact);
        public void onContactClicked(String contact, String selectedRawPhoneNumber);
        public void editSelectedContact(Contact contact);
        public void deleteSelectedContact(Contact contact);
        public void blockContact(ArrayList<String> numbers);
        public void showEmptyContactsView();
        public void onContactsLoaded();
        public void showSettings();
    }
	
	/**
	 * Returns the contact id of the first row in the full list, or the stored selectedId when the
	 * adapter is missing or has no rows.
	 */
	public String getFirstContactId(){
		
		if(mAdapter != null && mAdapter.getCount() > 0){
        
			Cursor c = (Cursor)mAdapter.getItem(0);
			return c.getString(c.getColumnIndex(Contact.COLUMN_CID));
		}
		else return selectedId;

	}
	
	/**
	 * Loads the grouped contacts from the shared database on the loader's background thread.
	 */
	public static final class ContactsCursorLoader extends SimpleCursorLoader {
		
	    private Context mContext;
	    
		public ContactsCursorLoader(Context context) {
			
			super(context);
			mContext = context;
		}


	    @Override
	    public Cursor loadInBackground() {
	        SQLiteDatabase db = DatabaseManager.getInstance(mContext).getDatabase();

	        return Contact.getGroupedContacts(db);
	    }
	    
	}
	
	public static final class FilteredContactsCursorLoader extends SimpleCursorLoader {
		
	    private Context mContext;
	    
		public FilteredContactsCursorLoader(Context context) {
			
			
			super(context);
			mContext = context;
		}


	    @Override
	    public Cursor loadInBackground() {
	        SQLiteDatabase db = DatabaseManager.getInstance(mContext).getDatabase();

	        // mCurFilter is static and read when the load runs, not when the loader is built, so
	        // each restart queries with the latest text; null is passed on as it is.
	        return Contact.getFilteredContacts(db, mCurFilter);
	    }
	    
	}
}
