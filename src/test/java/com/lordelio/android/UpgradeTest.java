/*
 * Builds a version 1 database with an older Contacts table before sign-in and checks what happens
 * on upgrade. The upgrade must empty Contacts and set key_db_change. The first launcher run then
 * re-syncs the phone book locally and to the server, passes through SyncActivity2 and clears the
 * flag. A second launch goes straight to MainActivity.
 */
package com.lordelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.lordelio.android.activity.LauncherActivity;
import com.lordelio.android.activity.MainActivity;
import com.lordelio.android.activity.SyncActivity2;
import com.lordelio.android.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	@Test
	public void upgradeFromVersion1RecreatesContactsAndSyncsThePhoneBookAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Creates the databases directory, since opening a file there fails if the folder is
		// missing.
		app.getDatabasePath("oist_android.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("oist_android.db"), null);
		old.execSQL("CREATE TABLE Contacts (contact_id TEXT, name TEXT)");
		old.execSQL("INSERT INTO Contacts VALUES ('1', 'Old Entry')");
		// Version 1 marks this as the old schema for the app's database code to upgrade when it
		// next opens the file.
		old.setVersion(1);
		old.close();
		PhoneBook.install();
		PhoneBook.add("7", "New", "Entry", "09176000051");
		Host.login("09176000050");
		// The upgrade is expected to set key_db_change; the test reads it with default false, so
		// true means it was written.
		assertTrue(Host.waitFor(() -> PreferencesUtil.getInstance(app).getBoolean("key_db_change", false), 5000));
		// The old "Old Entry" row must be gone; the table is empty until the re-sync runs.
		assertEquals("", ContactSyncTest.rows("SELECT * FROM Contacts"));

		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertTrue(Host.waitFor(launcher::isFinishing, 5000));
		// the wait screen opens only after the re-sync has reached the stand-in
		assertTrue(Host.waitFor(() -> "7 New Entry;".equals(ContactSyncTest.rows("SELECT contact_id, first_name, last_name FROM Contacts"))
				&& Host.server.roster("09176000050", ContactSyncTest.DEVICE).containsKey("7"), 10000));
		// SyncActivity2 must finish itself and hand over to MainActivity.
		assertTrue(Host.next(SyncActivity2.class).isFinishing());
		Host.next(MainActivity.class);
		// Read with default true, so false proves the flag was cleared after the re-sync.
		assertFalse(PreferencesUtil.getInstance(app).getBoolean("key_db_change", true));

		LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// With the flag cleared, the launcher must open MainActivity directly, with no sync
		// screen.
		assertTrue(Host.waitFor(again::isFinishing, 5000));
		Host.next(MainActivity.class);
	}
}
