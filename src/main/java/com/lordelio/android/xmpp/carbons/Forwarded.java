/*
 * Packet extension wrapping one Message; toXML nests the message's own XML inside a forwarded
 * element, and ForwardedProvider fills it while parsing.
 */
package com.lordelio.android.xmpp.carbons;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

public class Forwarded implements PacketExtension {

	public static String XMLNS = "urn:xmpp:forward:0";
	private Message message;

	@Override
	public String getElementName() {
		return "forwarded";
	}

	@Override
	public String getNamespace() {
		return XMLNS;
	}

	@Override
	public String toXML() {
		String xml = "";
		xml += "<forwarded xmlns=\"" + XMLNS + "\">";
		// setMessage must be called before serializing.
		xml += message.toXML();
		xml += "</forwarded>";
		return xml;
	}

	public void setMessage(Message m){
		message = m;
	}

	public Message getMessage(){
		return message;
	}

}
