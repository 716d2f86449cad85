// Stands in for StreamHandlingProvider of the Android fork of Smack 3 (not served): parses a
// stream management (XEP-0198) element into a DefaultPacketExtension holding its attributes.
package org.jivesoftware.smackx.sm;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class StreamHandlingProvider implements PacketExtensionProvider {
	private final String name;
	private final String namespace;

	public StreamHandlingProvider(String name, String namespace) {
		this.name = name;
		this.namespace = namespace;
	}

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		DefaultPacketExtension ext = new DefaultPacketExtension(name, namespace);
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			ext.setValue(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth);
		return ext;
	}
}
