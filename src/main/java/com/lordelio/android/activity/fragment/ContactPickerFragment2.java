/*
 * Shows a scrollable list of contacts and passes each tapped contact to a registered listener,
 * loading the contacts off the main thread. On first creation, and on each "contact sync"
 * broadcast, a single worker thread builds the list and an adapter, then sends the adapter to a
 * main-thread Handler that installs it and restores the scroll position. The list and scroll
 * position go into the saved state and are reused on re-creation instead of loading again. A "font
 * size changed" broadcast applies the stored font size to the current adapter. setListener must be
 * called before any row is tapped, and onDestroy unregisters the receiver and stops the pool.
 */
package com.lordelio.android.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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
import com.lordelio.android.adapter.ContactPickerAdapter2;
import com.lordelio.android.model.Contact;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactPickerFragment2 extends SherlockFragment {

	protected static final String TAG = "ContactPickerFragment";

	private List<Contact> contactsList;
	private ListView contactsLV;

	private SherlockFragmentActivity mActivity;
	private ContactPickerAdapter2 mAdapter;

	/**
	 * Index of the first visible row and its top pixel offset, read from the saved state and
	 * applied when a loaded adapter is installed; 0 and 0 mean the top of the list.
	 */
	private int mListViewPosition = 0;
	private int mListViewTopOffset = 0;
	/**
	 * With one thread, loads run one after another in submission order, so a later sync's list
	 * replaces an earlier one.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(1);
	private ContactPickerActionListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact_picker,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (SherlockFragmentActivity) getActivity();
		contactsLV = (ListView) mActivity
				.findViewById(R.id.contactPickerList);
		contactsLV.setOnItemClickListener(itemClickListener);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("contact sync");
		intentFilter.addAction("font size changed");
		// Registered here and unregistered in onDestroy, so broadcasts reach this fragment for its
		// whole life.
		mActivity.registerReceiver(receiver, intentFilter);

		// A state saved before the first load finished holds no list, so the contacts load again.
		if (savedInstanceState != null && savedInstanceState.getSerializable("contact_array_list") != null) {
			mListViewPosition = savedInstanceState.getInt("list position");
			mListViewTopOffset = savedInstanceState.getInt("list top");
			contactsList = (List<Contact>) savedInstanceState
					.getSerializable("contact_array_list");
			if (mAdapter == null) {
				Log.d(TAG, "set adapter for mAllContactsAdapter ");
				// The restored list uses the row layout with a number, whereas the background load
				// uses contact_list_item.
				mAdapter = new ContactPickerAdapter2(mActivity,
						R.layout.contact_list_item_with_number, contactsList);
				contactsLV.setAdapter(mAdapter);

			} else
				Log.d(TAG, "assumes that there is already an adapter");
		} else {
			getAllContacts();
		}
	}

	private void getAllContacts() {
		// Created on the calling thread, the main thread for both lifecycle calls and broadcasts,
		// so handleMessage runs there and may touch the views.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					// Fast scroll is turned off while the adapter is swapped and back on
					// afterwards; the observer below repeats this on every data change, such as a
					// font size update.
					contactsLV.setFastScrollEnabled(false);
					jiggleWidth();
					contactsLV.setAdapter((ContactPickerAdapter2) msg.obj);
					contactsLV.setFastScrollEnabled(true);
					contactsLV.getAdapter().registerDataSetObserver(
							new DataSetObserver() {
								@Override
								public void onChanged() {
									super.onChanged();
									contactsLV.setFastScrollEnabled(false);
									contactsLV.setFastScrollEnabled(true);
								}
							});
					View view = getView();
					if (view != null)
						contactsLV.setEmptyView(view
								.findViewById(R.id.empty_list));
					// Only the saved state sets these values, so a sync reload goes back to that
					// saved position or to the top, not to the current scroll.
					contactsLV.setSelectionFromTop(mListViewPosition,
							mListViewTopOffset);
				} else {
					Log.d(TAG, "Failed to load adapter");
				}
			}
		};
		// A broadcast can still arrive after onDestroy has shut the pool down.
		if (pool.isShutdown()) {
			return;
		}
		pool.submit(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "getFilteredContacts()");
				// Runs on the worker thread and writes contactsList and mAdapter, which the main
				// thread also reads.
				contactsList = Contact.getOISTContacts(mActivity
						.getApplicationContext());

				Log.d(TAG, "size is: " + contactsList.size());
				mAdapter = new ContactPickerAdapter2(mActivity,
						R.layout.contact_list_item, contactsList);
				// A null obj sends the handler down its failure branch.
				Message message = Message.obtain();
				message.obj = mAdapter;
				handler.sendMessage(message);
			}
		});
	}

	private boolean FLAG_THUMB_PLUS = false;

	/**
	 * Changes the list width by one pixel, alternating between growing and
	 * shrinking, to force the list to lay itself out again.
	 */
	private void jiggleWidth() {
		int newWidth;
		// For example, a 480-pixel list becomes 481 on one load and, once laid out, 480 again on
		// the next, so repeated loads do not drift.
		if (FLAG_THUMB_PLUS)
			newWidth = contactsLV.getWidth() - 1;
		else
			newWidth = contactsLV.getWidth() + 1;
		android.view.ViewGroup.LayoutParams lp = contactsLV.getLayoutParams();
		lp.width = newWidth;
		contactsLV.setLayoutParams(lp);
		Log.d(TAG, "list width:" + contactsLV.getWidth());
		FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
			// The contact comes from the row view's tag rather than from pos, so each row must
			// carry it under contact_key.
			Contact contact = (Contact) v.getTag(R.id.contact_key);
			mListener.getSelectedContact(contact);
		}
	};

	public void setListener(ContactPickerActionListener listener) {
		mListener = listener;
		Log.d(TAG, "set listener: ContactPickerActionListener");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stays null until the first load finishes, which onActivityCreated treats as having no
		// saved list.
		outState.putSerializable("contact_array_list",
				(Serializable) contactsList);
		View v = contactsLV.getChildAt(0);
		outState.putInt("list position", contactsLV.getFirstVisiblePosition());
		// The first child's top is negative when it is partly scrolled off; an empty list saves 0.
		outState.putInt("list top", (v == null) ? 0 : v.getTop());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is caught so that the pool is still shut down.
		try {
			mActivity.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Shutdown lets a running load finish but rejects new tasks, hence the isShutdown check
		// before submitting.
		pool.shutdown();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("contact sync")) {
				Log.d(TAG, "broadcast received");
				getAllContacts();
			} else if (action.equals("font size changed")) {
				// Falls back to "medium" when the user never set a font size.
				String fontSize = PreferenceManager
						.getDefaultSharedPreferences(mActivity).getString(
								"key_settings_font_size", "medium");
				mAdapter.setFontSize(fontSize);
				// Redraws the rows with the new size.
				mAdapter.notifyDataSetChanged();
			}
		}
	};

}
