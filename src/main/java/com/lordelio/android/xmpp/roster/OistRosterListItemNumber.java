/*
 * Holds a raw number and, when built from server data, its id; toXML writes only the number, so
 * the id is never written back.
 */
package com.lordelio.android.xmpp.roster;

/**
 * One number of a roster item. The id is the formatted number the server sends in the number's
 * id attribute.
 */
public class OistRosterListItemNumber {

    String id;
    String number;

    public OistRosterListItemNumber(String number) {
        this.number = number;
    }

    public OistRosterListItemNumber(String id, String number) {
        this.id = id;
        this.number = number;
    }

    /**
     * Package-private, so only code in the roster package writes numbers out.
     */
    String toXML() {
        return "<number>" + number + "</number>";
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
