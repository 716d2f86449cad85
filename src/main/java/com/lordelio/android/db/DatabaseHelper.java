/*
 * Opens the app's SQLite database at schema version 2, creating the contact, sync-tracking,
 * unsupported-number and message tables the first time. When the stored schema is version 1,
 * onUpgrade drops only the contacts table, reruns onCreate to rebuild it, and broadcasts an intent
 * so other components know the data was rebuilt.
 */
package com.lordelio.android.db;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lordelio.android.model.Contact;
import com.lordelio.android.model.ContactChange;
import com.lordelio.android.model.Message;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "oist_android.db";

	private static final int DATABASE_VERSION = 2;

 	private Context mContext;

 	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(Contact.CREATE_TABLE);
        db.execSQL(ContactChange.Delete.CREATE_TABLE);
        db.execSQL(ContactChange.Insert.CREATE_TABLE);
        db.execSQL(ContactChange.Unsupported.CREATE_TABLE);
        db.execSQL(Message.CREATE_TABLE);
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // upgrading from version 1 recreates the contacts table from scratch
        if (oldVersion == 1) {

            // Only the contacts table is dropped; onCreate then recreates it, and the three
            // ContactChange tables keep their rows because their statements use IF NOT EXISTS.
            db.execSQL("DROP TABLE IF EXISTS " + Contact.DB_TABLE);
            onCreate(db);

            // notify receivers that the database has been recreated
            mContext.sendBroadcast(new Intent("db update"));

        }

    }


}
