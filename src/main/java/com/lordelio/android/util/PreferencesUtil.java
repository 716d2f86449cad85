/*
 * Typed get and put wrappers over one SharedPreferences instance. Every put commits before it
 * returns, so a read right after it sees the value. isLoggedIn combines two stored strings.
 */
package com.lordelio.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Singleton over the default SharedPreferences, so values stored here are the ones the settings
 * screen and PreferenceManager read.
 */
public class PreferencesUtil {
	private static PreferencesUtil INSTANCE = null;
	private Context mContext;
	private SharedPreferences mPrefs;

	private PreferencesUtil(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized PreferencesUtil getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Keyed on the application context, as in DatabaseManager: the same application context
		// reuses the instance and a different one builds a fresh one.
		if (INSTANCE == null || INSTANCE.mContext != app) {
			INSTANCE = new PreferencesUtil(app);
		}
		return INSTANCE;
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return mPrefs.getInt(key, defValue);
	}

	public void putString(String key, String value) {
		// commit writes to storage before returning, so the calling thread waits for the write.
		mPrefs.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	public boolean isLoggedIn() {
		// Both the user and the token must be stored; if either is missing, e.g. a user with no
		// token, the result is logged out.
		return getString("key_auth_user", null) != null && getString("key_auth_token", null) != null;
	}
}
