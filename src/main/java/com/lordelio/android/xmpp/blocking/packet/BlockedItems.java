/*
 * IQ carrying jids being blocked, serialized as a block element.
 */
package com.lordelio.android.xmpp.blocking.packet;

/**
 * Block Packet
 */

public class BlockedItems extends BlockingPacket {

	@Override
	protected String getElementName() {
		return "block";
	}

}
