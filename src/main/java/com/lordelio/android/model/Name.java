/*
 * Holds two parts of a name and builds a display string whose order follows the column the list is
 * sorted by.
 */
package com.lordelio.android.model;

import android.text.TextUtils;

/**
 * A first and last name from the phone book.
 */
public class Name {

	private String firstName;
	private String lastName;

	public Name(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
	 * "First Last" when ordered by first name, else "Last, First"; the one name present when only
	 * one is; null or empty when there is none.
	 */
	public String getNameBasedOnOrder(String orderBy) {
		if (TextUtils.isEmpty(firstName)) return lastName;
		if (TextUtils.isEmpty(lastName)) return firstName;
		// Any orderBy other than Contact.COLUMN_FNAME, compared ignoring case, gives the last-name
		// form, e.g. Ann and Bee become "Bee, Ann". orderBy must be non-null when both names are
		// present.
		return orderBy.equalsIgnoreCase(Contact.COLUMN_FNAME) ? firstName + " " + lastName : lastName + ", " + firstName;
	}
}
