/*
 * Extension for a carbons received element, holding the Forwarded wrapper that contains the copied
 * message; ReceivedProvider builds it from incoming XML.
 */
package com.lordelio.android.xmpp.carbons;

import org.jivesoftware.smack.packet.PacketExtension;

public class Received implements PacketExtension {

	public static String XMLNS = "urn:xmpp:carbons:2";
	private Forwarded forwarded;

	@Override
	public String getElementName() {
		return "received";
	}

	@Override
	public String getNamespace() {
		return XMLNS;
	}

	@Override
	public String toXML() {
		String xml = "";
		xml += "<received xmlns=\"" + XMLNS + "\">";
		// setForwarded must be called before toXML, because the forwarded content is serialized
		// inside this element.
		xml += forwarded.toXML();
		xml += "</received>";
		return xml;
	}

	public Forwarded getForwarded() {
		return forwarded;
	}

	public void setForwarded(Forwarded forwarded) {
		this.forwarded = forwarded;
	}

}
