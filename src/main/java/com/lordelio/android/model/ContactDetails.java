/*
 * Holds a contact's number, display name and image URI, all set once in the constructor; the
 * number has no getter.
 */
package com.lordelio.android.model;

public class ContactDetails {

	private String mNumber;
	private String mDisplayName;
	private String mImageUri;

	public ContactDetails(String number, String displayName, String imageUri){
		mNumber = number;
		mDisplayName = displayName;
		mImageUri = imageUri;
	}
	
	public String getDisplayName(){
		return mDisplayName;
	}
	
	public String getContactImageUri(){
		return mImageUri;
	}

}
