// Stands in for DeliveryReceiptProvider of the Android fork of Smack 3 (not served): parses
// <received xmlns='urn:xmpp:receipts' id='…'/> into a DeliveryReceipt.
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptProvider implements PacketExtensionProvider {
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		DeliveryReceipt receipt = new DeliveryReceipt(parser.getAttributeValue("", "id"));
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth);
		return receipt;
	}
}
