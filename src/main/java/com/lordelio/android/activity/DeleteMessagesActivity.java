/*
 * Shows the conversation with the contact named in the "contact" intent extra as checkable rows,
 * and deletes the ticked messages after a Yes/No dialog. The messages and their
 * MessageListAdapter2 are built on a single-thread pool and then attached to the ListView by a
 * main-thread Handler. Until then mAdapter is null, and every action that reads the selection
 * checks for that. The selection lives in the adapter's checkBoxState array, one flag per row
 * position. Across recreation it is saved as the checked messages' refIds, together with the
 * scroll position, and applied again once the new adapter arrives.
 */
package com.lordelio.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lordelio.android.R;
import com.lordelio.android.adapter.MessageListAdapter2;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.model.Message;
import com.lordelio.android.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeleteMessagesActivity extends SherlockActivity {
												
	private String TAG = "DeleteMessagesActivity";
	private ExecutorService pool = Executors.newFixedThreadPool(1);
	private ListView lv;
	private ActionBar mActionBar;
	private Button mCancel;
	private Button mDelete;
	private DeleteMessagesActivity mActivity = this;
	private MessageListAdapter2 mAdapter;
	private List<Message> mMessages;
	/**
	 * Holds the refIds of checked messages; it is restored from the bundle, applied when the
	 * adapter loads, and rebuilt on each save.
	 */
	private ArrayList<String> checkedRefIds;
	/**
	 * Index of the first visible row and its top pixel offset, passed back to setSelectionFromTop
	 * after a reload.
	 */
	private int mListViewPosition = 0;
	private int mListViewTopOffset = 0;
	private String mContact;
	private PreferencesUtil mPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());
		setApplicationTheme();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_messages);
		
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("Delete Messages");
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		// getStringExtra returns null when the extra is absent; the value is passed on to
		// getConversationWith unchanged.
		mContact = getIntent().getStringExtra("contact");
		
		lv = (ListView) findViewById(R.id.list_messages);
		if (mAdapter == null) {
			// The load is submitted before the saved state below is read. The handler that uses
			// that state cannot run until onCreate returns, because it posts to the same main
			// thread.
			getMessages();
		}
		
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
                builder.setMessage(R.string.messages_confirm_multi_delete);
                builder.setCancelable(false);
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    }
                });
                
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	deleteMessages();
                    }
                });
                builder.show();
			}
		});
		
		if (savedInstanceState != null) {
			checkedRefIds = savedInstanceState.getStringArrayList("checkedList");
			mListViewPosition = savedInstanceState.getInt("list position");
			mListViewTopOffset = savedInstanceState.getInt("list top");
		}
	}
	
	private void deleteMessages() {
		Log.d(TAG, "delete");
		// Before the list has loaded the screen stays open, so Delete can be confirmed again.
		if (mAdapter == null) {
			return;
		}
		ArrayList<Message> messagesToDelete = new ArrayList<Message>();
		
		// Position i in checkBoxState matches getItem(i), so each true flag selects the message in
		// that row.
		for (int i = 0; i < mAdapter.checkBoxState.length; i++) {
			if (mAdapter.checkBoxState[i]) {
				messagesToDelete.add(mAdapter.getItem(i));
			}
		}
		
		// The deletion runs here on the main thread, and the screen closes only after it returns.
		Message.deleteMessages(mActivity, messagesToDelete);
		finish();
	}
	
	private void getMessages() {
		Log.d(TAG, "get Messages Threads");
		
		// The adapter is built on the pool thread, but mAdapter, setAdapter and the scroll restore
		// are set here on the main thread, so mAdapter is null until the list is shown.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (msg.obj != null) {
					mAdapter = (MessageListAdapter2) msg.obj;
					lv.setAdapter(mAdapter);
					if (checkedRefIds != null) {
						// The restored selection is matched by message, not by position, so it
						// still holds when the conversation gained or lost messages meanwhile.
						for (int i = 0; i < mAdapter.getCount(); i++) {
							// checkedRefIds contains a message's refId.
							mAdapter.checkBoxState[i] = checkedRefIds.contains(mAdapter.getItem(i).refId);
						}
					}
					// Scrolling is restored only after the adapter is set, because before that
					// there are no rows to position.
					lv.setSelectionFromTop(mListViewPosition, mListViewTopOffset);
					
				} else {
					Log.d(TAG, "Failed to load adapter");
				}
			}
		};
		
		pool.submit(new Runnable() {
				
			@Override
			public void run() {
				// The conversation query runs on the pool thread; mMessages is written there.
				mMessages = Message.getConversationWith(getApplicationContext(), mContact);
				Log.d(TAG, "mMessages size:" + mMessages.size());
				android.os.Message msg = android.os.Message.obtain();
				// Only the adapter object is built off the main thread; attaching it to the
				// ListView waits for the handler.
				msg.obj = new MessageListAdapter2(mActivity, R.layout.message_list_item_with_checkbox, mMessages);
				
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
	
	private void unSelectAll() {
		Log.d(TAG, "UNSELECT ALL");
		if (mAdapter == null) {
			return;
		}
		// Clearing every flag and refreshing redraws all rows unchecked.
		for (int i = 0; i < mAdapter.checkBoxState.length; i++) {
			mAdapter.checkBoxState[i] = false;
			mAdapter.notifyDataSetChanged();
		}
	}

	private void selectAll() {
		Log.d(TAG, "SELECT ALL");
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.checkBoxState.length; i++) {
			// Sets every row's flag so the next deleteMessages call collects every message.
			mAdapter.checkBoxState[i] = true;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The selection is saved as the checked messages' refIds. Before the list has loaded, a
		// selection restored earlier is kept as it is.
		if (mAdapter != null) {
			checkedRefIds = new ArrayList<String>();
			for (int i = 0; i < mAdapter.checkBoxState.length; i++) {
				if (mAdapter.checkBoxState[i]) {
					checkedRefIds.add(mAdapter.getItem(i).refId);
				}
			}
		}
		// If nothing was ever restored and the list has not loaded, null is stored;
		// getStringArrayList then returns null on restore and the handler skips the matching loop.
		outState.putStringArrayList("checkedList", checkedRefIds);
		
		// Child 0 is the first visible row; its getTop is negative when that row is partly
		// scrolled off. For example, first row 12 at top -30 is restored with
		// setSelectionFromTop(12, -30).
		View v = lv.getChildAt(0);
		
		outState.putInt("list position", lv.getFirstVisiblePosition());
		outState.putInt("list top", (v == null) ? 0 : v.getTop());
	}
	
	private void setApplicationTheme() {
		// Defaults to the dark theme; only THEME_GO_LIGHT selects the light style.
		String theme = mPrefs.getString("key_settings_themes", Constants.THEME_GO_DARK);
		
		if (theme.equals(Constants.THEME_GO_LIGHT)) {
			setTheme(R.style.Theme_oistlight);
		} else {
			setTheme(R.style.Theme_oist);
		}
	}
	
}
