/*
 * Shared base for the blocking IQs: holds a mutable list of jids and renders them as item children
 * under the subclass's element name in the blocking namespace.
 */
package com.lordelio.android.xmpp.blocking.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public abstract class BlockingPacket extends IQ {

	public static String XMLNS = "urn:oist:blocking";

	private List<String> items = new ArrayList<String>();

	protected abstract String getElementName();

	public List<String> getItems() {
		return items;
	}

	/**
	 * Stores the given list by reference, so later addItem calls change the caller's list.
	 */
	public void setItems(List<String> items) {
		this.items = items;
	}

	public void addItem(String name) {
		this.items.add(name);
	}

	@Override
	public String getChildElementXML() {
		String xml = "";
		xml += "<" + getElementName() + " xmlns=\"" + XMLNS + "\">";
		for (String item : items){
			// escapeForXML stops quotes or ampersands in a jid from breaking the attribute.
			xml += "<item jid=\"" + StringUtils.escapeForXML(item) + "\"/>";
		}
		xml += "</" + getElementName() + ">";
		return xml;
	}

}
