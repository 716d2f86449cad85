/*
 * The screen keeps one receiver for its whole life, from onCreate to onDestroy, and uses it in two
 * ways: a "contact sync" broadcast reaches it, and onCreate also calls it directly when the stored
 * flag is set, so both paths share one way out to MainActivity.
 */
package com.lordelio.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.lordelio.android.R;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.util.PreferencesUtil;

/**
 * Wait screen while the phone book syncs after a "native sync" broadcast. The "contact sync"
 * broadcast sent when the sync ends moves on to MainActivity; when the phone book was already
 * imported before this screen opened ("initial sync performed"), it moves on at once.
 */
public class SyncActivity2 extends SherlockActivity {

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The isFinishing guard makes the hop happen once, so a broadcast that arrives after
			// the direct call in onCreate, or a second broadcast, starts no second MainActivity.
			if (isFinishing()) return;
			startActivity(new Intent(SyncActivity2.this, MainActivity.class));
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync2);
		registerReceiver(mReceiver, new IntentFilter("contact sync"));
		if (PreferencesUtil.getInstance(this).getBoolean(Constants.KEY_INIT_SYNC_PERFORMED, false)) {
			// The receiver can be called with a null intent because onReceive never reads its
			// arguments.
			mReceiver.onReceive(this, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
