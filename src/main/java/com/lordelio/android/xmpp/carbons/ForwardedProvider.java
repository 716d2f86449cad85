package com.lordelio.android.xmpp.carbons;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class ForwardedProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {

		Forwarded forwarded = new Forwarded();

		boolean done = false;
		// Skips every event up to the first message start tag, then lets Smack's parser consume
		// the whole message. Without a message, it stops at the forwarded end tag.
		while (!done){
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG &&
					parser.getName().equals("message")) {
				Message m = (Message)PacketParserUtils.parseMessage(parser);
				forwarded.setMessage(m);
				done = true;
			} else if (eventType == XmlPullParser.END_TAG &&
					parser.getName().equals("forwarded")) {
				done = true;
			}
		}

		return forwarded;
	}

}
