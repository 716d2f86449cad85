/*
 * IQ carrying the full block list, serialized as a blocklist element.
 */
package com.lordelio.android.xmpp.blocking.packet;

public class BlockList extends BlockingPacket {

	@Override
	protected String getElementName() {
		return "blocklist";
	}

}
