/*
 * Checks that a signed-in device sends its phone book to the server, through SyncActivity, the
 * daily alarm, Settings and MainActivity resuming, and that a contact deleted on the server side
 * leaves the device roster. Each test installs a fresh PhoneBook, signs in with Host.login and
 * drives the app. It then polls with Host.waitFor until the server roster, read with
 * Host.server.roster(me, DEVICE), and the sync_inserts and Contacts tables reach the expected
 * state.
 */
package com.lordelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lordelio.android.activity.MainActivity;
import com.lordelio.android.activity.SettingsActivity;
import com.lordelio.android.activity.SyncActivity;
import com.lordelio.android.activity.SyncActivity2;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.xmpp.XMPPModel;
import com.lordelio.android.xmpp.roster.OistRosterListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
	/**
	 * Same value that Host.start stores as Settings.Secure.ANDROID_ID, so roster(me, DEVICE) reads
	 * the list this device sent.
	 */
	static final String DEVICE = "a1b2c3d4e5f60718";

	/**
	 * Flattens a query result: columns are joined by a space and each row ends with ";", so a
	 * count of zero reads "0;" and no rows reads "". A null column appends "null", because
	 * Cursor.getString returns null for it. ContactsTest imports this helper too.
	 */
	static String rows(String sql) {
		SQLiteDatabase db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
		StringBuilder b = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? " " : ";");
		}
		return b.toString();
	}

	@Test
	public void syncSendsThePhoneBookInBatchesAndOpensMain() throws Exception {
		PhoneBook.install();
		// Ids 10 to 31 give 22 contacts numbered 09175001010 to 09175001031; for example i = 10
		// gives "0917500" + 1010.
		for (int i = 10; i < 32; i++) PhoneBook.add("" + i, "P" + i, "Book", "0917500" + (1000 + i));
		// Contacts 40 to 42 test the filtering. Contact 40 has a spaced mobile number and a short
		// one, 41 has only a short number and 42 only a service code, so only 40 should reach the
		// server.
		PhoneBook.add("40", "Two", "Numbers", "0917 500 1040", "12345");
		PhoneBook.add("41", "Not", "Mobile", "54321");
		PhoneBook.add("42", "Short", "Code", "*123#");
		String me = "09175000001";
		Host.login(me);
		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		sync.findViewById(R.id.sync).performClick();
		// the wait screen opens only after the sync and its "contact sync" broadcasts are over
		assertTrue(Host.waitFor(() -> Host.server.roster(me, DEVICE).size() == 23 && rows("SELECT count(*) FROM sync_inserts").equals("0;")
				&& !rows("SELECT * FROM Contacts WHERE tel_no_raw = '54321'").contains("54321"), 10000));
		// SyncActivity2 is started after the sync and must already be finishing, which leaves
		// MainActivity as the next screen.
		assertTrue(Host.next(SyncActivity2.class).isFinishing());
		Host.next(MainActivity.class);
		Map<String, String> list = Host.server.roster(me, DEVICE);
		assertEquals("P10 Book +639175001010", list.get("10"));
		assertEquals("Two Numbers +639175001040", list.get("40"));
		// The raw number keeps its spaces, while the formatted one stored beside it is the same
		// form the server roster shows.
		assertEquals("+639175001040", rows("SELECT tel_no_formatted FROM Contacts WHERE contact_id = '40' AND tel_no_raw = '0917 500 1040'").replace(";", ""));
		assertEquals("", rows("SELECT * FROM Contacts WHERE tel_no_raw IN ('12345', '54321')"));

		// the daily alarm picks up a contact deleted from the phone book
		PhoneBook.remove("11");
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Fires the pending intent of the next scheduled alarm directly, as if it had gone off.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		assertTrue(Host.waitFor(() -> !Host.server.roster(me, DEVICE).containsKey("11"), 10000));
		// The earlier 23 minus the removed contact 11.
		assertEquals(22, Host.server.roster(me, DEVICE).size());

		// Settings' sync sends a contact added since
		PhoneBook.add("50", "New", "Friend", "09175001050");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		android.preference.Preference p = settings.findPreference("key_settings_sync");
		// Invokes the sync preference's click handler directly; this is expected to start
		// SyncActivity2.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Host.next(SyncActivity2.class);
		assertTrue(Host.waitFor(() -> "New Friend +639175001050".equals(Host.server.roster(me, DEVICE).get("50")), 10000));
		assertFalse(rows("SELECT * FROM Contacts WHERE contact_id = '50'").isEmpty());

		// with auto sync on, a phone-book change is tracked when the main screen comes back
		PhoneBook.add("51", "Late", "Comer", "09175001051");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Pausing and resuming the main screen is what makes the app pick up the new contact 51.
		main.pause().resume();
		assertTrue(Host.waitFor(() -> Host.server.roster(me, DEVICE).containsKey("51"), 10000));
	}

	@Test
	public void deviceContactDeletedOnTheServer() throws Exception {
		PhoneBook.install();
		PhoneBook.add("60", "Gone", "Soon", "09175001060");
		String me = "09175000060";
		Host.login(me);
		Host.service.syncContacts();
		assertTrue(Host.waitFor(() -> Host.server.roster(me, DEVICE).containsKey("60"), 10000));
		// Reads the service's private XMPPModel by reflection so the delete goes through the app's
		// own model; the device roster must then become empty.
		XMPPModel model = ReflectionHelpers.getField(Host.service, "mXMPPModel");
		model.deleteDeviceContact(new OistRosterListItem("60"));
		assertTrue(Host.waitFor(() -> Host.server.roster(me, DEVICE).isEmpty(), 10000));
	}

	@Test
	public void aNumberAddedLaterIsSentWithTheContactsOtherNumbers() throws Exception {
		PhoneBook.install();
		PhoneBook.add("2", "Zed", "Ray", "09175002101");
		PhoneBook.add("1", "Amy", "Lo", "09175002102");
		String me = "09175002100";
		Host.login(me);
		Host.service.syncContacts();
		assertTrue(Host.waitFor(() -> Host.server.roster(me, DEVICE).size() == 2 && rows("SELECT count(*) FROM sync_inserts").equals("0;"), 10000));
		// Amy's new row is stored between Zed's old and new one
		PhoneBook.remove("1");
		PhoneBook.remove("2");
		PhoneBook.add("1", "Amy", "Low", "09175002102");
		PhoneBook.add("2", "Zed", "Ray", "09175002101", "09175002103");
		// Runs change tracking directly instead of waiting for something to trigger it.
		Host.service.trackAddressbookChanges();
		assertTrue(Host.waitFor(() -> "Amy Low +639175002102".equals(Host.server.roster(me, DEVICE).get("1"))
				&& rows("SELECT count(*) FROM sync_inserts").equals("0;"), 10000));
		// Zed's roster entry must list both numbers, comma-joined, with the old one first.
		assertEquals("Zed Ray +639175002101,+639175002103", Host.server.roster(me, DEVICE).get("2"));
	}
}
