/*
 * IQ whose only child is an empty enable element in the carbons namespace, asking the server to
 * turn carbons on.
 */
package com.lordelio.android.xmpp.carbons;

import org.jivesoftware.smack.packet.IQ;

public class EnableCarbonPacket extends IQ {

	public static String XMLNS = "urn:xmpp:carbons:2";

	@Override
	public String getChildElementXML() {
		String xml = "";
		xml += "<enable xmlns=\"" + XMLNS + "\"/>";
		return xml;
	}

}
