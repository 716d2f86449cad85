/*
 * An immutable number and blocked flag; toString gives the bare number, so an ArrayAdapter shows
 * just the number.
 */
package com.lordelio.android.model;

/**
 * One number of a contact and whether it is blocked.
 */
public class ContactNumber {

	private String number;
	private boolean blocked;

	public ContactNumber(String number, boolean blocked) {
		this.number = number;
		this.blocked = blocked;
	}

	public String getNumber() {
		return number;
	}

	public boolean isBlocked() {
		return blocked;
	}

	@Override
	public String toString() {
		return number;
	}
}
