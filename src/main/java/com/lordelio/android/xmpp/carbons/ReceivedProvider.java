/*
 * Parses a carbons received element by advancing to its forwarded child and handing it to
 * ForwardedProvider, which also parses the enclosed message.
 */
package com.lordelio.android.xmpp.carbons;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ReceivedProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {

		Received received = new Received();

		boolean done = false;
		while (!done){
			// Events before the forwarded start tag are skipped, and the loop ends once that child
			// has been parsed.
			if (parser.next() == XmlPullParser.START_TAG &&
					parser.getName().equals("forwarded")) {
				ForwardedProvider fp = new ForwardedProvider();
				Forwarded f = (Forwarded)fp.parseExtension(parser);
				received.setForwarded(f);
				done = true;
			}
		}

		return received;
	}

}
