/*
 * Lets the user tick contacts in a list and delete them through the bound OistService once a
 * dialog confirms it. The list rows come from a cursor that a single-thread pool queries. A
 * main-thread Handler then swaps that cursor into the adapter. A separate List<Contact> loaded in
 * onCreate is used only by select-all. Ticked contact_id strings are kept in one ArrayList that is
 * handed to the adapter and saved with the contacts across recreation. The Delete button is
 * enabled only while that list is non-empty.
 */
package com.lordelio.android.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lordelio.android.R;
import com.lordelio.android.adapter.DeleteContactsListCursorAdapter;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.model.Contact;
import com.lordelio.android.service.OistService;
import com.lordelio.android.util.PreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeleteContactsActivity extends SherlockActivity {
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null both before
	 * the bind completes and after the service drops.
	 */
	private OistService mService;
	private Button mCancel;
	private Button mDelete;
	private DeleteContactsListCursorAdapter mAdapter;
	private ActionBar mActionBar;
	private ListView mLv;
	private List<Contact> mContacts;
	private PreferencesUtil mPrefs;
	/**
	 * One worker thread runs the contact query in fetchOistContacts, keeping the database read off
	 * the main thread.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(1);
	/**
	 * The anonymous listeners use this field where a bare this would mean the listener object.
	 */
	private DeleteContactsActivity mActivity = this;
	/**
	 * Holds the result of bindService so that doUnbindService unbinds only after a bind that
	 * succeeded.
	 */
	boolean mIsBound;
	
	/**
	 * This same instance is passed to the adapter's constructor, so it is changed in place (add,
	 * remove, clear) rather than replaced after that point.
	 */
	private ArrayList<String> selected;
	private String SELECTED_LIST = "selectedlist";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is applied before setContentView inflates the layout, so the views pick it up;
		// setApplicationTheme needs mPrefs first.
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());
		setApplicationTheme();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_messages);
		
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("Delete OIST! Contacts");
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		mCancel = (Button) findViewById(R.id.cancel_delete);
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mDelete = (Button) findViewById(R.id.delete_messages);
		mDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	            builder.setTitle(R.string.app_name);
	            builder.setMessage(R.string.contact_confirm_multi_delete);
	            builder.setCancelable(false);
	            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	
	                }
	            });
	            
	            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	// Until the service is bound the screen stays open, so Delete can be
	                	// confirmed again.
	                	if (mService == null) {
	                		return;
	                	}
	                	// Copies the ids into an array for the service call. For example,
	                	// ["12","40"] becomes a two-element String[].
	                	int length = selected.size();
	                	String[] arr = new String[length];
	        			for (int i=0; i<length; i++) {
	        				arr[i] = selected.get(i);
	        			}
	                	mService.deleteOistContacts(arr);
	                	// The screen closes as soon as the ids are handed to the service; it does
	                	// not wait for the deletion to finish.
	                	finish();
	                }
	            });
	            
	            builder.show();
			}
		});
		
		// After recreation, both the contacts and the selection come back from the keys written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			mContacts = (List<Contact>) savedInstanceState.getSerializable("data");
			selected = savedInstanceState.getStringArrayList(SELECTED_LIST);
		}
		
		// On a fresh start the contacts are loaded here, on the main thread; selectAll reads its
		// ids from this list, not from the cursor.
		if (mContacts == null) {
			mContacts = Contact.getOISTContacts(getApplicationContext());
		}
		
		if (selected == null) {
			selected = new ArrayList<String>();
		}
		
		// A restored selection keeps Delete usable. For example, two saved ids leave the button
		// enabled.
		mDelete.setEnabled(selected.size() > 0);
		
		// Starts with no cursor; fetchOistContacts supplies one later through swapCursor.
		mAdapter = new DeleteContactsListCursorAdapter(this, null, selected);
		mLv = (ListView) findViewById(R.id.list_messages);
		
		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				
				// The Contact for the tapped row is read from the row view's tag under
				// R.id.contact_key.
				Contact c =  (Contact) view.getTag(R.id.contact_key);
				String id = c.contact_id;
				// Toggles membership. If "7" is already ticked, a tap removes it and unchecks the
				// box; otherwise it is added and the box is checked.
				boolean inList = selected.contains(id);
				
				if (inList) {
					selected.remove(id);
					
				} else {
					selected.add(id);
				}
				
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkBox);
				// Sets the tapped row's checkbox directly, so the visible row matches the
				// selection without a full list refresh.
				checkbox.setChecked(!inList);
				
				mDelete.setEnabled(selected.size() > 0 ? true : false);
			}
		});
		
		// Binding starts before the load, but Delete can take effect only after onServiceConnected
		// sets mService.
		doBindService();
		fetchOistContacts();
	}
	
	private void fetchOistContacts() {
		
		// The Handler is built on the main thread in onCreate, so handleMessage runs there and can
		// touch the adapter.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				Cursor c = (Cursor) msg.obj;
				if (c != null) {
					// A null cursor is ignored and the list simply stays empty.
					mAdapter.swapCursor(c);
				}
			}
		};
		
		pool.submit(new Runnable() {
				
			@Override
			public void run() {
				// Runs on the pool thread; the resulting cursor reaches the UI only through the
				// handler.
				SQLiteDatabase db =  DatabaseManager.getInstance(getApplicationContext()).getDatabase();
				Cursor c = Contact.getGroupedOistContacts(db);
				
				android.os.Message msg = android.os.Message.obtain();
				msg.obj = c;
				handler.sendMessage(msg);
			}
		});
	}
	
	@Override
    public void onDestroy() {
        // Unbinds before the activity is torn down, to release the connection made in onCreate,
        // and closes the list's cursor.
        doUnbindService();
        mAdapter.changeCursor(null);
        super.onDestroy();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putStringArrayList(SELECTED_LIST, selected);
        outState.putSerializable("data", (Serializable) mContacts);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_delete, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_select_all:
			selectAll();
			break;
		case R.id.menu_unselect_all:
			unSelectAll();
			break;
		default:
			break;
		}
		
		// Every item reports true as handled, including ids that fall through to default.
		return true;
	}
    
    private void unSelectAll() {
    	// Clearing in place keeps the instance that the adapter holds, and the refresh redraws
    	// every row unchecked.
    	selected.clear();
    	mAdapter.notifyDataSetChanged();
    	mDelete.setEnabled(false);
    }
    
    private void selectAll() {
    	// Adds each contact's id once; the contains check prevents duplicates. With ["3"] ticked
    	// and contacts 3 and 4, the result is ["3","4"].
    	int size = mContacts.size();
    	for (int i=0; i<size; i++) {
    		String id = mContacts.get(i).contact_id;
    		if (!selected.contains(id)) {
    			selected.add(id);
    		}
    	}
    	mAdapter.notifyDataSetChanged();
    	// Enabled without checking the resulting size.
    	mDelete.setEnabled(true);
    }
    
	private void setApplicationTheme() {
		// Defaults to the dark theme; any stored value other than THEME_GO_LIGHT also gives the
		// dark theme.
		String theme = mPrefs.getString("key_settings_themes", Constants.THEME_GO_DARK);
		
		if (theme.equals(Constants.THEME_GO_LIGHT)) {
			setTheme(R.style.Theme_oistlight);
		} else {
			setTheme(R.style.Theme_oist);
		}
	}
	
	//----------- Service connection ----------///
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for the in-process LocalBinder that OistService returns.
            mService = ((OistService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
	
	private void doBindService() {
		Intent i = new Intent(this, OistService.class);
		// Starting the service as well as binding means it is not bound-only, so it can keep
		// running after doUnbindService.
		startService(i);
		
		mIsBound = this.bindService(new Intent(this, OistService.class), 
                mConnection, Context.BIND_AUTO_CREATE);
		
	}
	
	private void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

}
