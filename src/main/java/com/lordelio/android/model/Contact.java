/*
 * Copies phone-book numbers into a local fts3 SQLite table, keeps that copy in step with the phone
 * book, and reads it back for display, search and blocking checks. Each stored row holds one
 * number of one contact, so a contact id can own several rows. savePhoneBookContactsToDB does a
 * full copy. getAddressbookChanges compares the phone book with the stored native rows through
 * Bloom filters built from getFunnel, records each delete and insert with ContactChange in one
 * transaction, then broadcasts "contact sync". The static ORDER_BY, changed through setOrderBy,
 * shapes the display-name SQL, generateDisplayName and compareTo. The static blockList is checked
 * against PhoneUtils.formatNumber output.
 */
package com.lordelio.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;
import com.lordelio.android.db.DatabaseManager;
import com.lordelio.android.util.PhoneUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance mirrors one stored row, and type tells phone-book rows (TYPE_NATIVE) from rows
 * added through addOistContact (TYPE_OIST).
 */
public class Contact implements Comparable<Contact>, Serializable {
	private static final long serialVersionUID = 5185971249761763679L;
	private static String TAG = "Contacts_ORM";
	/**
	 * Shared by every caller and replaced whole by setBlocklist; null and empty both mean nothing
	 * is blocked.
	 */
	private static List<String> blockList;

	public static String DB_TABLE = "Contacts";
	public static String COLUMN_CID = "contact_id";
	public static String COLUMN_TEL_RAW = "tel_no_raw";
	public static String COLUMN_TEL_FORMATTED = "tel_no_formatted";
	public static String COLUMN_FNAME = "first_name";
	public static String COLUMN_LNAME = "last_name";
	public static String COLUMN_TYPE = "type";
	public static String COLUMN_DNAME = "display_name";
	/**
	 * fts3 ignores the key clause, so the _id column is never filled; the queries read SQLite's
	 * rowid as _id instead.
	 */
	public static String CREATE_TABLE = "CREATE VIRTUAL TABLE " + Contact.DB_TABLE
			+ " USING fts3(_id integer primary key autoincrement," + Contact.COLUMN_CID + " text,"
			+ Contact.COLUMN_FNAME + " text," + Contact.COLUMN_LNAME + " text," + Contact.COLUMN_TEL_FORMATTED
			+ " text," + Contact.COLUMN_TEL_RAW + " text," + Contact.COLUMN_TYPE + " text,);";
	/**
	 * Static and mutable, so a change through setOrderBy affects every later query,
	 * generateDisplayName and compareTo in the process; any value other than first_name (ignoring
	 * case) selects last-name-first.
	 */
	public static String ORDER_BY = "first_name";

	public String contact_id;
	public String first_name;
	public String last_name;
	public String tel_no_raw;
	public String tel_no_formatted;
	public String date;

	public String getRawNumber() {
		return tel_no_raw;
	}

	public String type;
	public static final String TYPE_OIST = "oist";
	public static final String TYPE_NATIVE = "native";

	public static Funnel<Contact> getFunnel() {
		return new Funnel<Contact>() {
			@Override
			public void funnel(Contact contact, PrimitiveSink into) {
				// The key joins contact_id, first_name, last_name and tel_no_raw with " | ";
				// concatenation turns null fields into "null". Type and the formatted number are
				// left out, so a change in them never counts as a difference.
				into.putUnencodedChars("" + contact.contact_id + " | " + contact.first_name
						+ " | " + contact.last_name + " | " + contact.tel_no_raw);
			}
		};
	}


	/**
	 * It retrieves contacts from the phonebook and inserts it into the local
	 * sqlite DB.
	 * 
	 * @param context
	 */
	public static void savePhoneBookContactsToDB(Context context) {
		// get all names
		HashMap<String, Name> names = new HashMap<String, Name>();
		// Builds a map from contact id to Name out of the StructuredName rows; if a contact has
		// several name rows, the last one read wins, and a contact with no name row gets null name
		// columns below.
		ContentResolver cr = context.getContentResolver();
		Cursor nCursor =
				cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
						ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME }, ContactsContract.Data.MIMETYPE + " = ?",
						new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID);
		while (nCursor.moveToNext()) {
			String id =
					nCursor.getString(nCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID));
			String fname =
					nCursor.getString(nCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
			String lname =
					nCursor.getString(nCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			names.put(id, new Name(fname, lname));
		}
		nCursor.close();

		// Every valid number is inserted without checking what is already stored, so calling this
		// on a filled table adds duplicate rows; getAddressbookChanges is the method that
		// compares.
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cursor =
				cr.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						null,
						null,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		// All inserts and ContactChange records share one transaction; if anything throws, it is
		// printed, setTransactionSuccessful is skipped and endTransaction rolls everything back,
		// yet the broadcast below is still sent.
		db.beginTransaction();
		try {
			while (cursor.moveToNext()) {
				String contact_id =
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				String no =
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Numbers failing PhoneUtils.isValidNumberForSyncing are neither stored nor
				// tracked.
				if (PhoneUtils.isValidNumberForSyncing(no)) {
					Name name = names.get(contact_id);
					ContentValues values = new ContentValues();
					values.put(COLUMN_CID, contact_id);
					values.put(COLUMN_TEL_RAW, no);
					values.put(COLUMN_TEL_FORMATTED, PhoneUtils.formatNumber(no));

					if (name != null) {
						values.put(COLUMN_FNAME, name.getFirstName());
						values.put(COLUMN_LNAME, name.getLastName());
					}

					values.put(COLUMN_TYPE, TYPE_NATIVE);
					db.insert(Contact.DB_TABLE, null, values);

					// The tracking write happens inside the same transaction as the insert, so a
					// rollback drops both together.
					ContactChange.Insert.trackContactId(db, contact_id);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		cursor.close();
		context.sendBroadcast(new Intent("contact sync"));
	}

	/**
	 * It retrieves contacts from the phonebook and finds their diff with local
	 * DB, and updates DB accordingly. Use getAllContacts() in a separate thread
	 * to get all contacts (after calling save/update DB)
	 * 
	 * @param context
	 */
	public static void getAddressbookChanges(Context context) {
		// get all names
		HashMap<String, Name> names = new HashMap<String, Name>();
		ContentResolver cr = context.getContentResolver();
		Cursor nCursor =
				cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
						ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME }, ContactsContract.Data.MIMETYPE + " = ?",
						new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID);
		while (nCursor.moveToNext()) {
			String id =
					nCursor.getString(nCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID));
			String fname =
					nCursor.getString(nCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
			String lname =
					nCursor.getString(nCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			// Same name map as in savePhoneBookContactsToDB; the names take part in the Bloom key,
			// so a renamed contact shows up as a change.
			names.put(id, new Name(fname, lname));
		}
		nCursor.close();

		ArrayList<Contact> newList = new ArrayList<Contact>();
		Cursor cursor =
				cr.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						null,
						null,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

		// Sized to the phone-book row count with a 1% false-positive rate. mightContain is false
		// only for entries never put, so now and then a contact missing from the other list is
		// taken as present and left alone.
		BloomFilter<Contact> newListBF = BloomFilter.create(getFunnel(), cursor.getCount(), 0.01);
		while (cursor.moveToNext()) {
			String contact_id =
					cursor.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			String no =
					cursor.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			if (PhoneUtils.isValidNumberForSyncing(no)) {
				Name name = names.get(contact_id);
				Contact newContact = new Contact();
				newContact.contact_id = contact_id;
				newContact.tel_no_raw = no;
				if (name != null) {
					newContact.first_name = name.getFirstName();
					newContact.last_name = name.getLastName();
				}
				newList.add(newContact);
				newListBF.put(newContact);
			}
		}
		cursor.close();

		ArrayList<Contact> oldList = new ArrayList<Contact>();
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// Only native rows are read back, so OIST rows are never deleted or re-inserted by this
		// comparison.
		Cursor contacts = getAllNativeContacts(db);
		// convert contacts into Contact objects
		BloomFilter<Contact> oldListBF = BloomFilter.create(getFunnel(), contacts.getCount(), 0.01);
		while (contacts.moveToNext()) {
			Contact oldContact = new Contact();
			oldContact.contact_id = contacts.getString(contacts.getColumnIndex(COLUMN_CID));
			oldContact.first_name = contacts.getString(contacts.getColumnIndex(COLUMN_FNAME));
			oldContact.last_name = contacts.getString(contacts.getColumnIndex(COLUMN_LNAME));
			oldContact.tel_no_raw = contacts.getString(contacts.getColumnIndex(COLUMN_TEL_RAW));
			oldList.add(oldContact);
			oldListBF.put(oldContact);
		}
		contacts.close();

		// An edit is applied as a delete plus an insert: if contact 12 changes number from A to B,
		// (12, A) is missing from the new filter and is deleted by id and raw number, and (12, B)
		// is missing from the old filter and is inserted.
		db.beginTransaction();
		try {
			// If a contact is in the old list, but not in the new list, delete
			// it.
			for (Contact item : oldList) {
				// Deletes must run before inserts: the delete matches only id and raw number, so
				// for a renamed contact (12, Ann, A) becoming (12, Anna, A), running it after the
				// insert would also remove the fresh row.
				if (!newListBF.mightContain(item)) {
					ContactChange.Delete.trackContactId(db, item.contact_id);

					// Matching on id plus raw number removes every duplicate of that pair at once.
					db.delete(DB_TABLE, COLUMN_CID + " = ? AND " + COLUMN_TEL_RAW + " = ?",
							new String[] { item.contact_id, item.tel_no_raw });
				}
			}
			// If a contact is in the new list but not in the old list, insert
			// it.
			for (Contact item : newList) {
				if (!oldListBF.mightContain(item)) {
					ContactChange.Insert.trackContactId(db, item.contact_id);

					ContentValues values = new ContentValues();
					values.put(COLUMN_CID, item.contact_id);
					values.put(COLUMN_TEL_RAW, item.tel_no_raw);
					values.put(COLUMN_TEL_FORMATTED, PhoneUtils.formatNumber(item.tel_no_raw));
					values.put(COLUMN_FNAME, item.first_name);
					values.put(COLUMN_LNAME, item.last_name);
					values.put(COLUMN_TYPE, TYPE_NATIVE);
					db.insert(DB_TABLE, null, values);
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Unlike savePhoneBookContactsToDB, exceptions here are not caught, so the broadcast is
		// sent only when the transaction block finished without throwing.
		context.sendBroadcast(new Intent("contact sync"));
	}


	/**
	 * Returns native contacts from DB ordered by contact ID.
	 * 
	 * @return Cursor
	 */
	public static Cursor getAllNativeContacts(SQLiteDatabase db) {
		// contact_id is a text column, so ordering is by text: "10" sorts before "9".
		return db.query(
						DB_TABLE,
						null,
						COLUMN_TYPE + " = ?",
						new String[] { TYPE_NATIVE },
						null,
						null,
						COLUMN_CID + " ASC");
	}


	/**
	 * It returns the cursor of sorted result from {@link Contact#DB_TABLE} with
	 * column {@link #COLUMN_DNAME}
	 * 
	 * @param db
	 * @return
	 */
	public static Cursor getGroupedContacts(SQLiteDatabase db) {
		// Returns null instead of a cursor when db is null or closed, so callers must check.
		if (db != null && db.isOpen()) {
			// The display_name column joins the names with no separator and maps null to '', e.g.
			// Ann and Lee give "AnnLee" under first_name order and "LeeAnn" otherwise. GROUP BY
			// contact_id leaves one row per contact, and SQLite picks which of its rows supplies
			// the other columns.
			String query =
					"SELECT rowid AS _id, "
							+ COLUMN_CID
							+ ", "
							+ COLUMN_FNAME
							+ ", "
							+ COLUMN_LNAME
							+ ", "
							+ COLUMN_TYPE
							+ ", "
							+ (ORDER_BY.equalsIgnoreCase(COLUMN_FNAME) ? "(CASE WHEN " + COLUMN_FNAME
									+ " IS NULL THEN '' ELSE " + COLUMN_FNAME + " END) || "
									+ "(CASE WHEN " + COLUMN_LNAME + " IS NULL THEN '' ELSE "
									+ COLUMN_LNAME + " END)" : "(CASE WHEN " + COLUMN_LNAME
									+ " IS NULL THEN '' ELSE " + COLUMN_LNAME + " END) || ("
									+ "CASE WHEN " + COLUMN_FNAME + " IS NULL THEN '' ELSE "
									+ COLUMN_FNAME + " END)")
							+ " AS " + COLUMN_DNAME + " FROM " + DB_TABLE + " GROUP BY "
							+ COLUMN_CID + " ORDER BY " + COLUMN_DNAME + " ASC";
			return db.rawQuery(query, null);
		}
		return null;
	}

	public static Cursor getAllContacts(SQLiteDatabase db) {
		// Same display-name expression as getGroupedContacts but without grouping or a type
		// filter, so a contact with three numbers yields three rows.
		String query =
				"SELECT rowid AS _id, " + COLUMN_CID + ", " + COLUMN_FNAME + ", " + COLUMN_LNAME + ", "
						+ COLUMN_TYPE + ", " + COLUMN_TEL_FORMATTED + ", " + COLUMN_TEL_RAW + ", "
						+ (ORDER_BY.equalsIgnoreCase(COLUMN_FNAME) ? "(CASE WHEN " + COLUMN_FNAME
								+ " IS NULL THEN '' ELSE " + COLUMN_FNAME + " END) || "
								+ "(CASE WHEN " + COLUMN_LNAME + " IS NULL THEN '' ELSE "
								+ COLUMN_LNAME + " END)" : "(CASE WHEN " + COLUMN_LNAME
								+ " IS NULL THEN '' ELSE " + COLUMN_LNAME + " END) || ("
								+ "CASE WHEN " + COLUMN_FNAME + " IS NULL THEN '' ELSE "
								+ COLUMN_FNAME + " END)") + " AS " + COLUMN_DNAME + " FROM "
						+ DB_TABLE + " ORDER BY " + COLUMN_DNAME + " ASC";
		return db.rawQuery(query, null);
	}


	public static Cursor getFilteredContacts(SQLiteDatabase db, String filter) {
		Cursor c = null;

		if (filter != null) {
			// Splits on single spaces; each token must prefix-match first name, last name or raw
			// number, and the tokens are ANDed. For "jo 55", two OR groups joined by AND receive
			// jo%, jo%, jo%, 55%, 55%, 55%. Two spaces in a row give an empty token whose pattern
			// "%" matches any non-null value.
			String[] tokens = filter.split(" ");
			int small_tokens_count = tokens.length;
			// filter values are bound as arguments, never spliced into the SQL
			ArrayList<String> args = new ArrayList<String>();

			if (small_tokens_count > 1) {
				String[] where_tokens = new String[small_tokens_count];
				for (int i = 0; i < small_tokens_count; i++) {
					where_tokens[i] =
							"(" + COLUMN_FNAME + " LIKE ? OR " + COLUMN_LNAME
									+ " LIKE ? OR " + COLUMN_TEL_RAW
									+ " LIKE ?)";
					args.add(tokens[i] + "%");
					args.add(tokens[i] + "%");
					args.add(tokens[i] + "%");
				}
				filter = TextUtils.join(" AND ", where_tokens);
				where_tokens = null;
			} else {
				// Used for a single token, and also for "", which split returns as one element; ""
				// becomes "%" and matches every row with a non-null name or number.
				args.add(filter + "%");
				args.add(filter + "%");
				args.add(filter + "%");
				filter =
						COLUMN_FNAME
								+ " LIKE ? OR "
								+ COLUMN_LNAME
								+ " LIKE ? OR "
								+ COLUMN_TEL_RAW + " LIKE ?";
			}
			// No grouping, so there is one row per stored number, sorted by the bare first or last
			// name column as ORDER_BY chooses.
			c =
					db.query(DB_TABLE,
							new String[] { "rowid AS _id", COLUMN_CID, COLUMN_FNAME, COLUMN_LNAME,
									COLUMN_TEL_FORMATTED, COLUMN_TEL_RAW }, filter,
							args.toArray(new String[args.size()]), null,
							null,
							(ORDER_BY.equalsIgnoreCase(COLUMN_FNAME) ? COLUMN_FNAME : COLUMN_LNAME)
									+ " ASC");
			tokens = null;
		}

		// Null when filter was null.
		return c;
	}

	/**
	 * Returns a list of OIST contacts from DB grouped by contact ID.
	 * 
	 * @param db
	 * @return
	 */
	public static Cursor getGroupedOistContacts(SQLiteDatabase db) {
		// Same shape as getGroupedContacts but limited to OIST rows; the type constant is written
		// into the SQL text instead of being bound.
		String query =
				"SELECT rowid AS _id, " + COLUMN_CID + ", " + COLUMN_FNAME + ", " + COLUMN_LNAME + ", "
						+ (ORDER_BY.equalsIgnoreCase(COLUMN_FNAME) ? "(CASE WHEN " + COLUMN_FNAME
								+ " IS NULL THEN '' ELSE " + COLUMN_FNAME + " END) || "
								+ "(CASE WHEN " + COLUMN_LNAME + " IS NULL THEN '' ELSE "
								+ COLUMN_LNAME + " END)" : "(CASE WHEN " + COLUMN_LNAME
								+ " IS NULL THEN '' ELSE " + COLUMN_LNAME + " END) || ("
								+ "CASE WHEN " + COLUMN_FNAME + " IS NULL THEN '' ELSE "
								+ COLUMN_FNAME + " END)") + " AS " + COLUMN_DNAME + " FROM "
						+ DB_TABLE + " WHERE " + COLUMN_TYPE + " = '" + TYPE_OIST
						+ "' GROUP BY " + COLUMN_CID + " ORDER BY " + COLUMN_DNAME + " ASC";
		return db.rawQuery(query, null);
	}

	/**
	 * Inserts a contact into the local DB.
	 * 
	 * @param db
	 * @param contact
	 */
	public static void addOistContact(SQLiteDatabase db, Contact contact) {
		// tel_no_formatted is stored as given, while the phone-book paths compute it with
		// PhoneUtils.formatNumber.
		ContentValues values = new ContentValues();
		values.put(COLUMN_CID, contact.contact_id);
		values.put(COLUMN_TEL_RAW, contact.tel_no_raw);
		values.put(COLUMN_TEL_FORMATTED, contact.tel_no_formatted);
		values.put(COLUMN_FNAME, contact.first_name);
		values.put(COLUMN_LNAME, contact.last_name);
		values.put(COLUMN_TYPE, TYPE_OIST);
		// Inserting Row
		db.insert(DB_TABLE, null, values);
	}

	/**
	 * Deletes a OIST contact from local DB matching given contact_id
	 * 
	 * @param contact_id
	 */
	public static void deleteOistContact(SQLiteDatabase db, String contact_id) {
		// Matches on contact_id only, so every row with that id goes, whatever its type.
		db.delete(DB_TABLE, COLUMN_CID + " = ?", new String[] { contact_id });
	}

	public static void updateNativeContactsFormatterNumber(SQLiteDatabase db, Contact contact) {
		ContentValues values = new ContentValues();
		// Only the formatted column changes; rows are matched on id plus raw number.
		values.put(COLUMN_TEL_FORMATTED, contact.tel_no_formatted);
		db.update(DB_TABLE, values, COLUMN_CID + " = ? AND " + COLUMN_TEL_RAW + " = ?",
				new String[] { contact.contact_id, contact.tel_no_raw });
	}

	/**
	 * Order By setter. It should be set to either {@link #COLUMN_FNAME} or
	 * {@link #COLUMN_LNAME}.
	 * 
	 * @param orderBy
	 */
	public static void setOrderBy(String orderBy) {
		// The value is stored without any check; see ORDER_BY for how other values behave.
		ORDER_BY = orderBy;
	}


	public String generateDisplayName() {
		// A name counts as missing when it is null or "". With first Ann and last Lee this gives
		// "Ann Lee" under first_name order and "Lee, Ann" otherwise; with one name set, that name
		// alone; with neither, the raw number.
		String display_name = this.tel_no_raw;
		if ((this.first_name != null && this.first_name.compareTo("") != 0)
				|| (this.last_name != null && this.last_name.compareTo("") != 0)) {
			if ((this.first_name != null && this.first_name.compareTo("") != 0)
					&& (this.last_name != null && this.last_name.compareTo("") != 0)) {
				try {
					display_name =
							(ORDER_BY.compareToIgnoreCase(COLUMN_FNAME) == 0 ? this.first_name
									+ " " + this.last_name : this.last_name + ", "
									+ this.first_name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				display_name =
						(this.first_name == null || this.first_name.compareTo("") == 0 ? this.last_name
								: this.first_name);
		} else
			display_name = this.tel_no_raw;

		return display_name;
	}

	/**
	 * Gets the contact matching given phone number
	 * 
	 * @param context
	 * @param tel_no_formatted
	 * @return
	 */
	public static Contact getContactByNumber(Context context, String tel_no_formatted) {
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		Contact contact = null;

		// Exact match on the formatted number; of several matches, limit 1 keeps the highest
		// contact_id in text order. Returns null when nothing matches.
		c =
				db.query(
						DB_TABLE,
						null,
						COLUMN_TEL_FORMATTED + " = ?",
						new String[] { tel_no_formatted },
						null,
						null,
						COLUMN_CID + " DESC", "1");

		if (c != null && c.getCount() > 0) {
			contact = new Contact();
			c.moveToFirst();
			contact.contact_id = c.getString(c.getColumnIndex(COLUMN_CID));
			contact.first_name = c.getString(c.getColumnIndex(COLUMN_FNAME));
			contact.last_name = c.getString(c.getColumnIndex(COLUMN_LNAME));
			contact.tel_no_formatted = c.getString(c.getColumnIndex(COLUMN_TEL_FORMATTED));
			contact.tel_no_raw = c.getString(c.getColumnIndex(COLUMN_TEL_RAW));
			contact.type = c.getString(c.getColumnIndex(COLUMN_TYPE));
		}
		c.close();
		return contact;
	}

	/**
	 * Returns Contact (first result) matching given contact ID.
	 * 
	 * @param context
	 * @param contact_id
	 * @return
	 */
	public static Contact getContact(Context context, String contact_id) {
		Contact contact = null;

		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// Of several rows for this contact, only the one stored last (highest rowid) is read.
		Cursor c =
				db.query(DB_TABLE, null, COLUMN_CID + " = ?",
						new String[] { contact_id }, null, null, "rowid DESC", "1");

		// Returns null when the id has no rows.
		if (c.getCount() > 0) {
			contact = new Contact();
			c.moveToFirst();
			contact.contact_id = c.getString(c.getColumnIndex(COLUMN_CID));
			contact.first_name = c.getString(c.getColumnIndex(COLUMN_FNAME));
			contact.last_name = c.getString(c.getColumnIndex(COLUMN_LNAME));
			contact.tel_no_formatted = c.getString(c.getColumnIndex(COLUMN_TEL_FORMATTED));
			contact.tel_no_raw = c.getString(c.getColumnIndex(COLUMN_TEL_RAW));
			contact.type = c.getString(c.getColumnIndex(COLUMN_TYPE));
		}

		c.close();

		return contact;
	}

	/**
	 * Returns list of OIST contacts from DB
	 * 
	 * @param context
	 * @return
	 */
	public static List<Contact> getOISTContacts(Context context) {
		List<Contact> result = new ArrayList<Contact>();

		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// The grouped OIST query gives one Contact per id, with only the id and names filled.
		Cursor c = Contact.getGroupedOistContacts(db);

		while (c.moveToNext()) {
			Contact contact = new Contact();
			contact.contact_id = c.getString(c.getColumnIndex(COLUMN_CID));
			contact.first_name = c.getString(c.getColumnIndex(COLUMN_FNAME));
			contact.last_name = c.getString(c.getColumnIndex(COLUMN_LNAME));
			result.add(contact);
		}
		c.close();
		return result;
	}

	/**
	 * Returns the raw numbers stored in DB for the given contact ID, in the order they were stored.
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<String> getContactNumbers(Context context, String contact_id) {
		ArrayList<String> numbers = new ArrayList<String>();
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor cContacts =
				db.query(DB_TABLE, new String[] { COLUMN_TEL_RAW }, COLUMN_CID
						+ " = ?", new String[] { contact_id }, null, null, "rowid");
		while (cContacts.moveToNext()) {
			numbers.add(cContacts.getString(cContacts.getColumnIndex(COLUMN_TEL_RAW)));
		}
		cContacts.close();
		return numbers;
	}

	@Override
	public boolean equals(Object o) {
		// result starts true, and only the mismatch branches set it false. Two contacts are equal
		// when first name, last name, raw number and contact_id all match, null matching null;
		// type and the formatted number are not compared.
		boolean result = true;
		if (this == o)
			result = true;
		else if (o == null)
			result = false;
		else if (getClass() != o.getClass())
			result = false;
		else {
			Contact con = (Contact) o;
			if (this.first_name == null && con.first_name != null)
				result = false;
			else if (this.first_name != null && con.first_name == null)
				result = false;
			else if (this.last_name == null && con.last_name != null)
				result = false;
			else if (this.last_name != null && con.last_name == null)
				result = false;
			else if (this.tel_no_raw == null && con.tel_no_raw != null)
				result = false;
			else if (this.tel_no_raw != null && con.tel_no_raw == null)
				result = false;
			else
				try {
					if (TextUtils.equals(this.first_name, con.first_name) == false)
						result = false;
					else if (TextUtils.equals(this.last_name, con.last_name) == false)
						result = false;
					else if (TextUtils.equals(this.tel_no_raw, con.tel_no_raw) == false)
						result = false;
					else if (TextUtils.equals(this.contact_id, con.contact_id) == false)
						result = false;
				} catch (Exception e) {}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Combines first name, last name, raw number, type and contact_id with seed 7 and
		// multiplier 31, each null counting as 0; overflow simply wraps.
		final int prime = 31;
		int result = 7;
		result =
				prime * result + ((this.first_name == null) ? 0 : this.first_name.hashCode());
		result = prime * result + ((this.last_name == null) ? 0 : this.last_name.hashCode());
		result =
				prime * result + ((this.tel_no_raw == null) ? 0 : this.tel_no_raw.hashCode());
		result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
		result = prime * result + ((this.contact_id == null) ? 0 : this.contact_id.hashCode());
		return result;
	}

	/*
	 * This is being used to sort phonebook
	 */
	@Override
	public int compareTo(Contact c) {
		// Compares display names ignoring case, so the order follows ORDER_BY at the time of the
		// call; "ann lee" against "Ann Lee" gives 0.
		String name1 = this.generateDisplayName();
		String name2 = c.generateDisplayName();

		return name1.compareToIgnoreCase(name2);
	}

	@Override
	public String toString() {
		return contact_id + ": " + first_name + " " + last_name + ": " + tel_no_raw + " / "
				+ tel_no_formatted;
	}

	/**
	 * Sets the in-memory blocklist used by the blocking checks, so they don't
	 * need to query the database.
	 * 
	 * @param blockList
	 */
	public static void setBlocklist(ArrayList<String> blockList) {
		// Keeps the given list object itself, so later changes to it by the caller show up in the
		// checks.
		Contact.blockList = blockList;
	}

	public static List<String> getBlocklist() {
		return Contact.blockList;
	}

	/**
	 * Performs a check against the blocklist
	 * 
	 * @param phone
	 * @return
	 */
	public static boolean isNumberBlocked(String phone) {
		boolean isBlocked = false;
		// Splits on commas, formats each recipient and counts how many appear in the list; the
		// result is true only if all of them do. With "111,222" and only 111 listed, the count is
		// 1 of 2, so the result is false. The list must hold formatted numbers.
		if (!isBlockListEmpty()) {
			ArrayList<String> arrRecipients =
					new ArrayList<String>(Arrays.asList(phone.split(",")));
			int count = 0;
			for (String recipient : arrRecipients) {
				if (blockList.contains(PhoneUtils.formatNumber(recipient))) {
					count++;
				}
			}
			if (arrRecipients.size() == count) {
				isBlocked = true;
			}
		}
		return isBlocked;
	}


	private static boolean isBlockListEmpty() {
		return (blockList == null || blockList.size() == 0);
	}

	public static String getNamesOfContacts(Context context, String phone) {
		// Each comma-separated recipient is formatted and looked up by exact formatted number. The
		// text Name.getNameBasedOnOrder gives for ORDER_BY is used, or the formatted number when
		// there is no row or that text is null or empty. For "111,222" with only 111 stored, the
		// result is that name, then ", ", then 222 formatted.
		String[] arrRecipients = phone.split(",");
		String[] arrNameNumber = new String[arrRecipients.length];
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		Cursor c = null;
		int i = 0;
		for (String recipient : arrRecipients) {
			String tel = PhoneUtils.formatNumber(recipient);

			c =
					db.query(DB_TABLE, new String[] { COLUMN_FNAME,
							COLUMN_LNAME }, COLUMN_TEL_FORMATTED + " = ?", new String[] { tel },
							null, null, COLUMN_CID + " DESC", "1");

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				Name name =
						new Name(c.getString(c.getColumnIndex(COLUMN_FNAME)),
								c.getString(c.getColumnIndex(COLUMN_LNAME)));

				String displayName = name.getNameBasedOnOrder(ORDER_BY);

				if (displayName == null || TextUtils.isEmpty(displayName)) {
					arrNameNumber[i] = tel;
				} else {
					arrNameNumber[i] = displayName;
				}
			} else {
				arrNameNumber[i] = tel;
			}
			c.close();
			i++;
		}
		return TextUtils.join(", ", arrNameNumber);
	}

	/**
	 * Performs a check against the blocklist
	 * 
	 * @param arrRecipients
	 * @return
	 */
	public static boolean isContactBlocked(ArrayList<String> arrRecipients) {
		boolean isBlocked = false;
		// Same rule as isNumberBlocked over a list: every recipient must be listed. An empty list
		// gives a count of 0, equal to its size, so it counts as blocked whenever the blocklist is
		// non-empty.
		if (!isBlockListEmpty()) {
			int count = 0;
			for (String recipient : arrRecipients) {
				if (blockList != null
						&& blockList.contains(PhoneUtils.formatNumber(recipient))) {
					count++;
				}
			}
			if (arrRecipients.size() == count) {
				isBlocked = true;
			}
		}
		return isBlocked;
	}

	public void setTelNoRaw(String tel_raw) {

		// Deletes every character outside the class, so digits, plus, minus, parentheses,
		// whitespace, '#', '.', '*' and '|' survive; "+1 (555) 12-34 ext" becomes "+1 (555) 12-34
		// " with the trailing space kept.
		tel_no_raw = tel_raw.replaceAll("[^\\d|\\+|\\-|(|)|\\s|#|\\.|*]", "");

	}

}
