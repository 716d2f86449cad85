/*
 * Models one contact of a roster list and writes it as an item element. A contact has an optional
 * id, a first and last name, phone numbers and a subscription flag. The constructors cover common
 * combinations of these fields, and each number is an OistRosterListItemNumber that writes its own
 * XML. Only the Remove subscription reaches the XML; Add and None both leave the attribute out.
 * listName is stored and returned, but toXML never writes it.
 */
package com.lordelio.android.xmpp.roster;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One contact in an XMPP list of a roster IQ.
 */
public class OistRosterListItem {

    public enum SubscriptionType {
        Add, Remove, None;
    }

    String firstName, lastName;
    String listName;
    SubscriptionType subscriptionType = SubscriptionType.None;
    /**
     * Starts as an empty list. A constructor or setNumbers call given null replaces it with null,
     * which is why both addNumber methods create a new list when needed.
     */
    List<OistRosterListItemNumber> numbers = new ArrayList<OistRosterListItemNumber>();
    String id;

    public OistRosterListItem() {

    }

    public OistRosterListItem(String contact_id) {
        this.id = contact_id;
    }

    public OistRosterListItem(String contact_id, SubscriptionType subscription) {
        this.id = contact_id;
        this.subscriptionType = subscription;
    }

    public OistRosterListItem(String contactId, String firstName, String lastName, List<OistRosterListItemNumber> numbers) {
        this.id = contactId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.numbers = numbers;
    }

    public OistRosterListItem(String contactId, String firstName, String lastName, List<OistRosterListItemNumber> numbers, SubscriptionType subscription) {
        this.id = contactId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.numbers = numbers;
        this.subscriptionType = subscription;
    }

    /**
     * Leaves id null, so toXML writes the item tag without an id attribute.
     */
    public OistRosterListItem(String firstName, String lastName, List<OistRosterListItemNumber> numbers)
    {
        this.firstName = firstName;
        this.lastName = lastName;
        this.numbers = numbers;
    }

    public void setListName(String name) {
        listName = name;
    }

    protected String toXML() {
        // For id "42" with subscription Remove the tag is `<item id="42" subscription="remove">`.
        // With no id and no subscription it is `<item >`, including the space.
        String xml = "<item "
                + ((this.getId() == null)? "" : ("id=\"" + getId() +"\""))
                + ((this.getSubscriptionTypeString() == null)? "" : (" subscription=\"" + getSubscriptionTypeString() + "\"")) + ">";
        // Names are URL-encoded, so "Ann Lee" is written as Ann+Lee. An empty name still produces
        // an empty first_name or last_name element; only a null name leaves the element out.
        if (this.getFirstName() != null && this.getFirstName().length() >= 0)
            xml += "<first_name>" + URLEncoder.encode(this.getFirstName()) + "</first_name>";
        if (this.getLastName() != null && this.getLastName().length() >= 0)
            xml += "<last_name>" + URLEncoder.encode(this.getLastName()) + "</last_name>";
        // The numbers wrapper appears only when there is at least one number; a null list and an
        // empty list both leave it out.
        if (this.numbers != null && this.numbers.size() > 0) {
            xml += "<numbers>";
            for (OistRosterListItemNumber number : this.numbers) {
                xml += number.toXML();
            }

            xml += "</numbers>";
        }

        xml += "</item>";

        return xml;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public List<OistRosterListItemNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<OistRosterListItemNumber> phoneNumbers) {
        this.numbers = phoneNumbers;
    }

    /**
     * Appends to the current numbers instead of replacing them, and each string goes through
     * addNumber(String).
     */
    public void setStringNumbers(List<String> phoneNumbers) {
        for (String number : phoneNumbers)
            addNumber(number);
    }

    /**
     * Creates the list again if setNumbers cleared it.
     */
    public void addNumber(String id, String number) {
        if (numbers == null)
            numbers = new ArrayList<OistRosterListItemNumber>();
        numbers.add(new OistRosterListItemNumber(id, number));
    }

    /**
     * Works like addNumber(id, number), but builds the number from the string alone.
     */
    public void addNumber(String number) {
        if (numbers == null)
            numbers = new ArrayList<OistRosterListItemNumber>();
        numbers.add(new OistRosterListItemNumber(number));
    }

    public SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    /**
     * toXML uses this string form. Add and None both return null, so the attribute is left out for
     * them.
     */
    public String getSubscriptionTypeString() {
        switch (subscriptionType) {
            case Remove:
                return "remove";
            default:
                return null;
        }
    }

    public String getListName() {
        return listName;
    }

    public void setSubscriptionType(SubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    /**
     * Matching is case-sensitive, and null or unrecognized strings become None.
     */
    public void setSubscriptionType(String subscriptionType) {
        if ("remove".equals(subscriptionType))
            setSubscriptionType(SubscriptionType.Remove);
        else if ("add".equals(subscriptionType))
            setSubscriptionType(SubscriptionType.Add);
        else
            setSubscriptionType(SubscriptionType.None);
    }
}
