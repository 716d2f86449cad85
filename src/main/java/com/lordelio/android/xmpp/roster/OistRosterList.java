/*
 * Models one named roster list with a version number, an optional set/result type and its contact
 * items, and writes it as a list element for OistRoster. Items come either from OistRosterListItem
 * objects or from a raw XML string passed to setListItems(String). When that string is set, it
 * replaces the objects in the output. A negative version number leaves out the ver attribute, and
 * reset chooses between that state and version 0.
 */
package com.lordelio.android.xmpp.roster;

import java.util.ArrayList;
import java.util.List;

/**
 * One XMPP list in a roster IQ.
 */
public class OistRosterList
{
    String itemXML;
    List<OistRosterListItem> listItems;
    String name;
    /**
     * The no-argument constructor sets this to -1, which means no ver attribute is written.
     */
    int versionNumber;

    ListType listType;

    public OistRosterList() {
        versionNumber = -1;
        name = "";
        listType = ListType.None;
        listItems = new ArrayList<OistRosterListItem>();
        itemXML = null;
    }

    /**
     * Leaves itemXML null, so the items are written from listItems.
     */
    public OistRosterList(int version_number, String name) {
        versionNumber = version_number;
        this.name = name;
        listType = ListType.None;
        listItems = new ArrayList<OistRosterListItem>();
    }

    protected String toXML() {
        // For version 3, name "friends" and type Set, the start tag contains `ver="3"
        // name="friends" type="set"`. The name attribute is always written, even when it is empty.
        String listPacketXML = "<list "
                + ((getVersionNumber() < 0)? "": (" ver=\"" + versionNumber + "\""))
                + " name=\"" + getName() + "\""
                + ((getListTypeString() == null)? "": (" type=\"" + getListTypeString() + "\""))
                + ">";


        // pre-built item XML, when set, is used instead of the item objects
        if (itemXML != null) {
            listPacketXML += itemXML;
        }
        else {
            if (listItems != null) {
                for (OistRosterListItem listItem : listItems) {
                    listPacketXML += listItem.toXML();
                }
            }
        }

        listPacketXML += "</list>";
        return listPacketXML;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<OistRosterListItem> getListItems()
    {
        return listItems;
    }

    public void setListItems(List<OistRosterListItem> listItems)
    {
        this.listItems = listItems;
    }

    /**
     * Stores raw XML that toXML inserts unchanged between the list tags, in place of listItems.
     * Passing null switches the output back to the item objects.
     */
    public void setListItems(String xml)
    {
        itemXML = xml;
    }

    public int getVersionNumber()
    {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber)
    {
        this.versionNumber = versionNumber;
    }

    public void addListItem(OistRosterListItem item) {
        if (listItems == null)
            listItems = new ArrayList<OistRosterListItem>();
        listItems.add(item);
    }

    enum ListType {
        Set, Result, None;
    }

    public ListType getListType() {
        return listType;
    }

    public void setListType(ListType listType) {
        this.listType = listType;
    }

    /**
     * Matching is case-sensitive. Anything other than "set" or "result" gives None, which leaves
     * out the type attribute.
     */
    public void setListType(String listType) {
        if ("set".equals(listType))
            setListType(ListType.Set);
        else if ("result".equals(listType))
            setListType(ListType.Result);
        else
            setListType(ListType.None);
    }

    private String getListTypeString() {
        switch (this.listType) {
            case Set: return "set";
            case Result: return "result";
            default: return null;
        }
    }

    /**
     * With removeList true the version becomes 0, so toXML writes `ver="0"`. Otherwise it becomes
     * -1 and the ver attribute is dropped. Name, type and items stay unchanged.
     */
    public void reset(boolean removeList) {
        if (removeList)
            versionNumber = 0;
        else
            versionNumber = -1;
    }

}
