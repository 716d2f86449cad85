/*
 * getInstance opens one writable database through DatabaseHelper and keeps it for later calls, and
 * getDatabase hands that same object to every caller.
 */
package com.lordelio.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the one open database of the process, shared by all threads.
 */
public class DatabaseManager {
	private static DatabaseManager INSTANCE = null;
	private Context mContext;
	private SQLiteDatabase mDatabase;

	private DatabaseManager(Context context) {
		mContext = context;
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
	}

	public static synchronized DatabaseManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Keying on the application context means no Activity is held; a different application
		// context replaces the instance and opens a new database.
		if (INSTANCE == null || INSTANCE.mContext != app) {
			INSTANCE = new DatabaseManager(app);
		}
		return INSTANCE;
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}
}
