/*
 * Checks the rules under the sync and messaging jobs directly on the data layer. These are number
 * formatting and classification, rebuilding a conversation from a server archive, batching of
 * tracked deletions, detecting address-book changes against the stored contacts, and how often the
 * HTTP retry handler reports a timeout. Database state is read back through ContactSyncTest.rows,
 * which the expected strings show as values joined by spaces and rows ended by semicolons.
 */
package com.lordelio.android;

import static com.lordelio.android.ContactSyncTest.rows;
import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.http.OistRetryHandler;
import com.lordelio.android.model.Contact;
import com.lordelio.android.model.ContactChange;
import com.lordelio.android.model.Message;
import com.lordelio.android.util.PhoneUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Rules the jobs rest on, in the cases the job tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * The Robolectric application, used as the Context for every data-layer call.
	 */
	final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void numberFormattingAndChecks() {
		// International, 00-prefixed and local forms with punctuation all end as "+639171234567".
		assertEquals("+639171234567", PhoneUtils.formatNumber("639171234567"));
		assertEquals("+639171234567", PhoneUtils.formatNumber("00639171234567"));
		assertEquals("+639171234567", PhoneUtils.formatNumber("(0917) 123-4567"));
		// each entry of a list on its own; short ones kept as given
		assertEquals("+639171234567,0917-12,+15551234567", PhoneUtils.formatNumber("0917 123 4567,0917-12,+15551234567"));
		assertNull(PhoneUtils.formatNumber(null));

		assertTrue(PhoneUtils.isPHMobile("0917-123-4567"));
		assertTrue(PhoneUtils.isPHMobile("0063 917 123 4567"));
		// A non-Philippine number and a landline-looking "+6328123456" are both expected to be
		// refused as PH mobile.
		assertFalse(PhoneUtils.isPHMobile("+15551234567"));
		assertFalse(PhoneUtils.isPHMobile("+6328123456"));

		assertTrue(PhoneUtils.isValidNumberForSyncing("+63 (2) 812-3456"));
		// Dots as separators and an empty string are expected to fail the sync check, while
		// spaces, brackets and dashes pass.
		assertFalse(PhoneUtils.isValidNumberForSyncing("0917.123.4567"));
		assertFalse(PhoneUtils.isValidNumberForSyncing(""));
	}

	@Test
	public void archiveRebuildsOnlyItsThread() throws Exception {
		// Two earlier received messages are stored: one in the archived thread under its formatted
		// number, and one in another thread.
		Message.addNewReceivedSMSMessage(app, "+639176000001", "old", null, "r0");
		Message.addNewReceivedSMSMessage(app, "09176000002", "other thread", null, "r1");
		// The archive uses the local form of the number, yet it is expected to replace the
		// "+639176000001" thread. The entry without msg_id is dropped, leaving the voice message
		// and c1.
		Message.parseArchiveData(app, "09176000001", new JSONArray("["
				+ "{'type':'voice','direction':'incoming','timestamp':'1400000000.750','msg_id':'v1','url':'http://x/v1.mp4'},"
				+ "{'type':'chat','direction':'outgoing','timestamp':'1400000100.000','msg':'no id'},"
				+ "{'type':'chat','direction':'outgoing','timestamp':'1400000200.000','msg_id':'c1','msg':'hi'}]"));
		List<Message> t = Message.getConversationWith(app, "09176000001");
		assertEquals(2, t.size());
		Message v = t.get(0);
		assertEquals(List.of(Message.TYPE_VOICE, Message.FROM_CONTACT, Message.STATUS_RECV), List.of(v.type, v.from, v.status));
		assertEquals("http://x/v1.mp4", v.body);
		// The timestamp "1400000000.750" in seconds is expected as 1400000000000 ms, so the
		// fractional part is dropped rather than added as 750 ms.
		assertEquals(1400000000000L, v.date.getTime());
		assertEquals(List.of(Message.TYPE_SMS, "hi", "c1"), List.of(t.get(1).type, t.get(1).body, t.get(1).refId));
		// The replaced thread must have no unread messages left; the other thread at 281 keeps its
		// message.
		assertEquals("0;", rows("SELECT count(*) FROM Messages WHERE Unread AND Formatted_Contact = '+639176000001'"));
		assertEquals("other thread", Message.getConversationWith(app, "+639176000002").get(0).body);
	}

	@Test
	public void archiveWithWholeSecondsListsTheThreadByDate() throws Exception {
		// Entries arrive newest first and with mixed whole and fractional timestamps; the thread
		// must still list older before newer.
		Message.parseArchiveData(app, "09176000003", new JSONArray("["
				+ "{'type':'chat','direction':'incoming','timestamp':'1400000200','msg_id':'w2','msg':'newest'},"
				+ "{'type':'chat','direction':'outgoing','timestamp':'1400000100.500','msg_id':'w1','msg':'older'}]"));
		// Parsing must not leave a database transaction open.
		assertFalse(DatabaseManager.getInstance(app).getDatabase().inTransaction());
		List<Message> t = Message.getConversationWith(app, "09176000003");
		assertEquals(List.of("older", "newest"), List.of(t.get(0).body, t.get(1).body));
		// The whole-second timestamp "1400000200" becomes 1400000200000 ms.
		assertEquals(1400000200000L, t.get(1).date.getTime());
	}

	@Test
	public void deleteBatchSentIsTheBatchRemoved() {
		SQLiteDatabase db = DatabaseManager.getInstance(app).getDatabase();
		// Tracks the 21 ids from "30" down to "10", in that order.
		for (int i = 30; i >= 10; i--) ContactChange.Delete.trackContactId(db, "" + i);
		List<String> sent = new ArrayList<>();
		try (Cursor c = ContactChange.Delete.getContactBatchForSyncing(db)) {
			while (c.moveToNext()) sent.add(c.getString(0));
		}
		// One batch of 20 is read and then removed. Only "30" is left, and it was not in the
		// batch, so the rows removed are exactly the ones that were sent.
		ContactChange.Delete.deletePreviousBatch(db);
		assertEquals(20, sent.size());
		assertEquals("30;", rows("SELECT contact_id FROM sync_deletes"));
		assertFalse(sent.contains("30"));
	}

	@Test
	public void addressBookChangesTrackRenamesAndSingleNumbers() {
		PhoneBook.install();
		PhoneBook.add("1", "Ann", "Lee", "09176000011", "09176000012");
		PhoneBook.add("2", "Ben", "Go", "09176000013");
		PhoneBook.add("3", "Cy", "Ro", "09176000014");
		// The first sync stores all three contacts. An own contact with no last name is then
		// added, and sync_inserts is emptied so only later changes are recorded.
		Contact.savePhoneBookContactsToDB(app);
		SQLiteDatabase db = DatabaseManager.getInstance(app).getDatabase();
		Contact own = new Contact();
		own.contact_id = "oist-1";
		own.setTelNoRaw("09176000015");
		own.tel_no_formatted = PhoneUtils.formatNumber(own.tel_no_raw);
		Contact.addOistContact(db, own);
		db.delete("sync_inserts", null, null);

		// Contact 1 loses one number, contact 2 is renamed, contact 3 stays the same, and contact
		// 4 has only "*143#".
		PhoneBook.remove("1");
		PhoneBook.remove("2");
		PhoneBook.add("1", "Ann", "Lee", "09176000012");
		PhoneBook.add("2", "Ben", "Gomez", "09176000013");
		PhoneBook.add("4", "Dee", "Ha", "*143#");
		Contact.getAddressbookChanges(app);
		// The changed contacts 1 and 2 are both tracked as deletions. Contact 2 is also
		// re-inserted, while unchanged 3 and the contact with the non-number are not inserted.
		assertEquals("1;2;", rows("SELECT contact_id FROM sync_deletes ORDER BY contact_id"));
		assertTrue(rows("SELECT contact_id FROM sync_inserts").contains("2;"));
		assertEquals("", rows("SELECT contact_id FROM sync_inserts WHERE contact_id IN ('3', '4')"));
		// Stored contacts must match the new phone book; contact 4 never appears, and the own
		// contact "oist-1" survives with its null last name.
		assertEquals("1 09176000012 Lee;2 09176000013 Gomez;3 09176000014 Ro;oist-1 09176000015 null;",
				rows("SELECT contact_id, tel_no_raw, last_name FROM Contacts ORDER BY contact_id"));
	}

	@Test
	public void retryHandlerGivesUpOnceWithTimeout() {
		List<String> failures = new ArrayList<>();
		AsyncHttpResponseHandler h = new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				failures.add(content);
			}
		};
		// With a maximum of 2, executions 1 and 2 retry and execution 3 stops.
		OistRetryHandler retry = new OistRetryHandler(2);
		retry.setResponseHandler(h);
		IOException e = new IOException("no response");
		assertTrue(retry.retryRequest(e, 1, null));
		assertTrue(retry.retryRequest(e, 2, null));
		assertTrue(failures.isEmpty());
		// The first refusal reports "Connection timed out" to onFailure; the second, at 353, must
		// not report again.
		assertFalse(retry.retryRequest(e, 3, null));
		assertFalse(retry.retryRequest(e, 4, null));
		assertEquals(List.of("Connection timed out"), failures);
		// After the limit and the handler are both set again, a single refusal reports once more,
		// taking failures to 2.
		retry.setMaxRetries(0);
		retry.setResponseHandler(h);
		assertFalse(retry.retryRequest(e, 1, null));
		assertEquals(2, failures.size());
	}
}
