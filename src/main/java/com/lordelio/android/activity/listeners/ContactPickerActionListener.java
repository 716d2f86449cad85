/*
 * Declares the callback that receives the contact chosen in a contact picker.
 */
package com.lordelio.android.activity.listeners;

import com.lordelio.android.model.Contact;

public interface ContactPickerActionListener {
    public void getSelectedContact(Contact contact);
}
