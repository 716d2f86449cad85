/*
 * Parses a block, unblock or blocklist IQ child into the matching packet, collecting the jid
 * attribute of each item element inside it.
 */
package com.lordelio.android.xmpp.blocking;

import com.lordelio.android.xmpp.blocking.packet.BlockList;
import com.lordelio.android.xmpp.blocking.packet.BlockedItems;
import com.lordelio.android.xmpp.blocking.packet.BlockingPacket;
import com.lordelio.android.xmpp.blocking.packet.UnblockedItems;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class BlockingProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		BlockingPacket packet = null;
		// Picks the packet type from the element the parser is positioned on; any other name
		// leaves packet null, so items are skipped and null is returned.
		if (parser.getEventType() == XmlPullParser.START_TAG){
			if ("block".equals(parser.getName())){
				packet = new BlockedItems();
			} else if ("unblock".equals(parser.getName())){
				packet = new UnblockedItems();
			} else if ("blocklist".equals(parser.getName())){
				packet = new BlockList();
			}
		}

		boolean done = false;
		// Reads events until the closing block, unblock or blocklist tag, leaving the parser on
		// that end tag.
		while (!done) {
			int eventType = parser.next();
			if (parser.getEventType() == XmlPullParser.START_TAG){
				if ("item".equals(parser.getName()) && packet != null){
					// The empty namespace string looks up an unprefixed attribute.
					packet.addItem(parser.getAttributeValue("", "jid"));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("block".equals(parser.getName()) ||"unblock".equals(parser.getName()) ||"blocklist".equals(parser.getName())) {
					done = true;
				}
			}
		}

		return packet;
	}

}
