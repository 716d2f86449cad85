/*
 * Lists every conversation as a checkable row and, after a Yes/No dialog, deletes all
 * conversations with the ticked contacts in the background before closing. Conversations and their
 * ConversationListAdapter2 are built on a single-thread pool and attached to the ListView by a
 * main-thread Handler. The selection is a list of contact strings shared with the adapter through
 * its constructor. Row taps and the select/unselect menu change that list in place and enable
 * Delete only while it is non-empty. Across recreation the list, the adapter's checkBoxState flags
 * and the scroll position are saved, and restored when the adapter reloads.
 */
package com.lordelio.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.lordelio.android.adapter.ConversationListAdapter2;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.model.Message;
import com.lordelio.android.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeleteThreadsActivity extends SherlockActivity {
	
	private static final String TAG="DeleteThreadsActivity";
	private ListView lv;
	private ActionBar mActionBar;
	private ConversationListAdapter2 mAdapter = null;
	private Button mCancel;
	/**
	 * Typed as View because only setOnClickListener and setEnabled are called on it.
	 */
	private View mDelete;
	private DeleteThreadsActivity mActivity = this;
	private ExecutorService pool = Executors.newFixedThreadPool(1);
	/**
	 * Written on the pool thread in getThreads; row taps index into it by list position.
	 */
	private List<Message> mConversations;
	private int mListViewPosition = 0;
	private int mListViewTopOffset = 0;
	/**
	 * Holds flags restored from the bundle, which are handed to the adapter when it loads; it
	 * stays null on a fresh start.
	 */
	private boolean[] checkBoxState;
	private PreferencesUtil mPrefs;
	/**
	 * Holds the contact strings of ticked conversations; the same instance goes to the adapter's
	 * constructor, so it is only changed in place.
	 */
	private ArrayList<String> selected;
	private String SELECTED_LIST = "selectedlist";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());
		setApplicationTheme();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_threads);
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("Delete Threads");
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		lv = (ListView) findViewById(R.id.threads_list);
		
		mCancel = (Button) findViewById(R.id.cancel_delete);
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mDelete = (Button) findViewById(R.id.delete_threads);
		mDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.messages_confirm_multi_delete);
                builder.setCancelable(false);
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    }
                });
                
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	deleteThreads();
                    }
                });
                
                builder.show();
			}
		});
		
		if (savedInstanceState != null) {
			checkBoxState = savedInstanceState.getBooleanArray("checkedList");
			mListViewPosition = savedInstanceState.getInt("list position");
			mListViewTopOffset = savedInstanceState.getInt("list top");
			selected = savedInstanceState.getStringArrayList(SELECTED_LIST);
		}
		
		if (selected == null) {
			selected = new ArrayList<String>();
		}
		
		// A restored selection keeps Delete enabled. For example, one saved contact leaves it on.
		mDelete.setEnabled(selected.size() > 0);
		
		if (mAdapter == null) {
			// The handler that attaches the adapter cannot run before onCreate returns, so the
			// restored fields above are already set when it does.
			getThreads();
		}
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				// position indexes mConversations, which is the same list the adapter was built from.
				// Selection is kept per conversation contact, not per row.
				Message conversation = mConversations.get(position);
				// Two conversations with the same contact string share one entry, so ticking
				// either row selects both for deletion.
				String id = conversation.contact;
				boolean inList = selected.contains(id);
				
				if (inList) {
					selected.remove(id);
					
				} else {
					selected.add(id);
				}
				
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox_delete);
				checkbox.setChecked(!inList);
				mDelete.setEnabled(selected.size() > 0 ? true : false);
			}
		});
	}
	
	private void deleteThreads() {
		Log.d(TAG, "delete");
		// Copies the selection so the background task works on its own list, unaffected by later
		// changes to selected.
		final ArrayList<String> threadsToDelete = new ArrayList<String>();
		for (int i = 0; i < selected.size(); i++) {
			threadsToDelete.add(selected.get(i));
		}
		
		// The deletion runs off the main thread. The activity does not wait for it; the task keeps
		// its own reference through mActivity.
		AsyncTask<Void, Void, Void> dbTask = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				Message.deleteConversationsWithContacts(mActivity, threadsToDelete);
				
				return null;
			}
		};
		
		dbTask.execute();
		// The screen closes right away while the task may still be running.
		finish();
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
		
		
		return true;
	}
	
	private void getThreads() {
		Log.d(TAG, "getThreads");
		
		final Handler handler = new Handler() {
			// The adapter is built on the pool thread and handed to this main-thread handler,
			// which sets mAdapter and attaches it to the ListView; until then mAdapter is null.
			@Override
			public void handleMessage(android.os.Message msg) {
				if (msg.obj != null) {
					mAdapter = (ConversationListAdapter2) msg.obj;
					lv.setAdapter(mAdapter);
					if (checkBoxState != null) {
						// Replaces the adapter's flag array with the restored one.
						mAdapter.checkBoxState = checkBoxState;
					}
					// Scrolling is restored only once the rows exist, right after the adapter is
					// set.
					lv.setSelectionFromTop(mListViewPosition, mListViewTopOffset);
					
				} else {
					Log.d(TAG, "Failed to load adapter");
				}
			}
		};
		
		pool.submit(new Runnable() {
				
			@Override
			public void run() {
				// mConversations is assigned before the adapter is built from the same list, so a
				// tap position maps to the same conversation the row shows.
				mConversations = Message.getConversations(getApplicationContext());
				
				android.os.Message msg = android.os.Message.obtain();
				// The adapter receives the live selected list, not a copy.
				msg.obj = new ConversationListAdapter2(mActivity, R.layout.conversation_list_item_with_checkbox, mConversations, selected);
				handler.sendMessage(msg);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_delete, menu);
		return true;
	}
	
	private void unSelectAll() {
    	Log.d(TAG, "UNSELECT ALL");
    	// Clearing in place keeps the instance the adapter holds; the refresh runs only if the
    	// list has loaded.
    	selected.clear();
    	if (mAdapter != null) {
    		mAdapter.notifyDataSetChanged();
    	}
    	mDelete.setEnabled(false);
    }
	
	private void selectAll() {
    	Log.d(TAG, "SELECT ALL");
    	// Select-all reads its contacts from the adapter's rows, so it does nothing before the
    	// list has loaded.
    	if (mAdapter == null) {
    		return;
    	}
    	
    	int size = mAdapter.getCount();
    	
    	for (int i=0; i<size; i++) {
    		// Adds each row's contact once. With ["Ann"] ticked and rows Ann, Bob, Ann, the result
    		// is ["Ann","Bob"].
    		String id = mAdapter.getItem(i).contact;
    		if (!selected.contains(id)) {
    			selected.add(id);
    		}
    	}
    	
    	mAdapter.notifyDataSetChanged();
    	// Enabled without checking whether the list had any rows.
    	mDelete.setEnabled(true);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		
		// Both the adapter's flags and `selected` are saved. The flags are put back into the
		// adapter when it reloads; before the list has loaded there are none to save.
		if (mAdapter != null) {
			outstate.putBooleanArray("checkedList", mAdapter.checkBoxState);
		}
		
		// Child 0 is the first visible row; a missing child, as in an empty list, saves offset 0.
		View v = lv.getChildAt(0);
		outstate.putInt("list position", lv.getFirstVisiblePosition());
		outstate.putInt("list top", (v == null) ? 0 : v.getTop());
		
		// The selection is saved whether or not the list has loaded, so ticks made by tapping
		// survive recreation.
		outstate.putStringArrayList(SELECTED_LIST, selected);
	}
	
	private void setApplicationTheme() {
		// Defaults to the dark theme; any value other than THEME_GO_LIGHT gives the dark style.
		String theme = mPrefs.getString("key_settings_themes", Constants.THEME_GO_DARK);
		
		if (theme.equals(Constants.THEME_GO_LIGHT)) {
			setTheme(R.style.Theme_oistlight);
		} else {
			setTheme(R.style.Theme_oist);
		}
	}
}
