/*
 * IQ in the "oist:iq:roster:2" namespace that serializes a set of roster lists inside one query
 * element, plus an optional group of not-allowed lists. A return mode (named, all or none) is kept
 * as an enum and written as the return attribute only when it is not None. setReturnType(String)
 * maps the wire strings to that enum. Lists are added one at a time through addList and
 * addNotAllowedList, and each creates its backing list on first use.
 */
package com.lordelio.android.xmpp.roster;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * IQ containing multiple XMPP lists
 */
public class OistRoster extends IQ
{
    public static String XMLNS = "oist:iq:roster:2";

    /**
     * Defaults to None, so a new roster writes no return attribute.
     */
    private ReturnType returnType = ReturnType.None;
    private List<OistRosterList> lists;
    private List<OistRosterList> notAllowedLists;

    @Override
    public String getChildElementXML() {
        // With return type All and one list, this produces `<query xmlns="oist:iq:roster:2"
        // return="all" >`, then the list XML, then `</query>`.
        String packetXML = "<query xmlns=\"" + XMLNS + "\"" + ((getReturnTypeString() == null)? "" : " return=\"" + getReturnTypeString() + "\"") + " >";
        if (lists != null) {
            for(OistRosterList list : lists)
            {
                packetXML += list.toXML();
            }
        }
        // The not-allowed wrapper is written only when at least one such list exists, and it
        // always comes after all the regular lists.
        if (notAllowedLists != null && notAllowedLists.size() > 0) {
            packetXML += "<not-allowed>";
            for (OistRosterList list : notAllowedLists)
                packetXML += list.toXML();
            packetXML += "</not-allowed>";
        }
        packetXML += "</query>";
        return packetXML;
    }

    private String getReturnTypeString() {
        switch (returnType) {
            case Named:
                return "named";
            case All:
                return "all";
            default:
                return null;
        }
    }

    public ReturnType getReturnType() {
        return returnType;
    }

    public void setReturnType(ReturnType returnType) {
        this.returnType = returnType;
    }

    public List<OistRosterList> getLists() {
        return lists;
    }

    public void setLists(List<OistRosterList> lists) {
        this.lists = lists;
    }

    public void addList(OistRosterList oistRosterList)
    {
        if (lists == null)
            lists = new ArrayList<OistRosterList>();
        lists.add(oistRosterList);
    }

    /**
     * Matching is case-sensitive. Null, unknown or differently cased strings set the mode to None.
     */
    public void setReturnType(String returnType) {
        if ("named".equals(returnType))
            setReturnType(ReturnType.Named);
        else if ("all".equals(returnType))
            setReturnType(ReturnType.All);
        else
            setReturnType(ReturnType.None);
    }

    public void addNotAllowedList(OistRosterList rosterList) {
        if (notAllowedLists == null)
            notAllowedLists = new ArrayList<OistRosterList>();
        notAllowedLists.add(rosterList);
    }

    public List<OistRosterList> getNotAllowedLists() {
        return notAllowedLists;
    }

    enum ReturnType
    {
        Named, All, None
    }
}
