/*
 * PhoneBook is a ContentProvider that stands in the test's place for the ContactsContract
 * authority and answers every query from one static list of contact rows. Tests call install()
 * first to empty the list and register the provider, then add() and remove() rows. Each change
 * notifies observers of the Contacts URI. query() turns the same rows into either one name row per
 * contact or one row per phone number, depending on the URI asked for.
 */
package com.lordelio.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The device's phone book under Robolectric: contacts a test made, answered for the name and phone queries. */
public class PhoneBook extends ContentProvider {

	/** Rows of {contact id, given name, family name, number...}. */
	static final List<String[]> contacts = new ArrayList<>();

	/** Registers an empty phone book. */
	static void install() {
		// Clears before registering, so contacts added by an earlier test never show up in this
		// one.
		contacts.clear();
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Each argument array becomes one row as given: id, given name, family name, then any number
	 * of phone numbers.
	 */
	static void add(String... contact) {
		contacts.add(contact);
		// Notifies on the Contacts URI so that code observing the address book sees the change.
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	static void remove(String id) {
		// Removes every row with that id, so duplicate rows under one id all go; an unknown id
		// changes nothing but still notifies.
		contacts.removeIf(c -> c[0].equals(id));
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Projection, selection, args and order are all ignored; any URI other than
		// Phone.CONTENT_URI is answered with the name columns.
		boolean phones = uri.equals(Phone.CONTENT_URI);
		MatrixCursor c = new MatrixCursor(phones ? new String[] {Phone.CONTACT_ID, Phone.NUMBER}
				: new String[] {StructuredName.CONTACT_ID, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME});
		for (String[] k : contacts) {
			// For the row {"1","Ann","Lee","09176000011","09176000012"}, a name query gives one
			// row ("1","Ann","Lee") and a phone query gives two rows, ("1","09176000011") and
			// ("1","09176000012"). A row without numbers gives no phone rows.
			if (!phones) c.addRow(new Object[] {k[0], k[1], k[2]});
			else for (int i = 3; i < k.length; i++) c.addRow(new Object[] {k[0], k[i]});
		}
		return c;
	}

	/**
	 * Returns true so the provider counts as started; the write methods below change nothing.
	 */
	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
