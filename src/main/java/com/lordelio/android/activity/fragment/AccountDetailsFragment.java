/*
 * Shows the signed-in user's number and a combined list of SMS and voice credits in two list
 * views. getCredits builds the credits list on a background thread only while the field is null,
 * then back on the UI thread either creates the credits adapter or notifies it. getCredits runs
 * only when a saved state bundle is present or when a "credits updated" broadcast arrives. The
 * broadcast first clears both the list and the adapter, so the next run rebuilds both. The account
 * details list holds one label/value entry whose value is read from preferences.
 */
package com.lordelio.android.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lordelio.android.R;
import com.lordelio.android.adapter.AccountDetailsAdapter;
import com.lordelio.android.adapter.CreditsAdapter;
import com.lordelio.android.model.Credits;
import com.lordelio.android.util.PreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountDetailsFragment extends SherlockFragment {
	
	/**
	 * Account entries shown in accountDetailsLv; built once with a single entry, or taken from a
	 * saved bundle.
	 */
	private ArrayList<AccountDetail> details;
	private ListView accountDetailsLv, creditsLv;
	private AccountDetailsAdapter accountDetailsAdapter; 
	
	/**
	 * Null means "not loaded": doInBackground fills it only when null, and the receiver sets it
	 * back to null to force a reload. It is written on the background thread and read by the
	 * adapter on the UI thread.
	 */
	private ArrayList<Credits.CreditsPerTelco> credits;
	private CreditsAdapter creditsAdapter;
	
	private void getCredits()
	{
		AsyncTask<Void, Void, Void> getCreditsTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				// A list restored from the bundle is non-null here, so it is shown as is without
				// querying Credits again.
				if (credits == null)
				{
					credits = new ArrayList<Credits.CreditsPerTelco>();
					
					// SMS entries are added before voice entries, so the list always shows SMS
					// credits first; a null result from either call just adds nothing.
					List<Credits.CreditsPerTelco> smsCredits = Credits.getSMSCredits();
					List<Credits.CreditsPerTelco> voiceCredits = Credits.getVoiceCredits();
					
					if (smsCredits != null)
					{
						credits.addAll(smsCredits);
					}
					
					if (voiceCredits != null)
					{
						credits.addAll(voiceCredits);
					}				
					
				}
				return null;
			}
			

			@Override
			protected void onPostExecute(Void result) {
				// The adapter is bound to the credits list instance itself, so
				// notifyDataSetChanged shows changes only while that same list object is kept.
				if (creditsAdapter == null)
				{
					creditsAdapter = new CreditsAdapter(getActivity(), R.layout.account_detail_item, credits);
					creditsLv.setAdapter(creditsAdapter);
				}
				else
				{
					creditsAdapter.notifyDataSetChanged();				
				}
			}
			
			
			
		};
		
		getCreditsTask.execute();
	}
	
	private void getAccountDetails()
	{
		
		// The value comes from preferences under "key_auth_user", defaulting to an empty string;
		// the entry is built on every call but added only when details is still null.
		AccountDetail number = new AccountDetail(getString(R.string.oist_number),PreferencesUtil.getInstance(getActivity().getApplicationContext())
                .getString("key_auth_user", ""));		
		
			if (details == null)
			{
				details = new ArrayList<AccountDetail>();
				details.add(number);
			}
			
		
		// A new adapter is created on every call, replacing any earlier one on the list view.
		accountDetailsAdapter = new AccountDetailsAdapter(getActivity(), R.layout.account_detail_item, details);
		accountDetailsLv.setAdapter(accountDetailsAdapter);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_details, container, false);
		creditsLv = (ListView) view.findViewById(R.id.list_free_messages);
		accountDetailsLv = (ListView) view.findViewById(R.id.list_account_details);
	
		return view;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			details = (ArrayList<AccountDetail>) savedInstanceState.getSerializable("account_details");
			credits = (ArrayList<Credits.CreditsPerTelco>) savedInstanceState.getSerializable("credits");
			getCredits();
		}
		
		getAccountDetails();
		
		// Registered with the activity, so it must be unregistered there as well, which onDestroy
		// does.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("credits updated");
		getActivity().registerReceiver(receiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try
		{
			// unregisterReceiver throws if the receiver is not registered, so the exception is
			// caught and printed.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Label/value pair for one account row; Serializable so a list of them can be stored in a
	 * Bundle.
	 */
	public class AccountDetail implements  Serializable
	{
		private static final long serialVersionUID = 1L;
		private String field;
		private String value;
		
		public AccountDetail(String field, String value)
		{
			this.field = field;
			this.value = value;
		}

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
		
		
		
	}
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals("credits updated"))
            {
            	// getCredits creates a new list, and the old adapter would still point at the
            	// discarded one; clearing the adapter too makes onPostExecute build a fresh
            	// adapter on the new list and set it on creditsLv.
            	credits = null; creditsAdapter = null;
            	getCredits();
            }
        }
		
	};

}
