/*
 * IQ carrying jids being unblocked, serialized as an unblock element.
 */
package com.lordelio.android.xmpp.blocking.packet;

/**
 * Unblock packet
 */
public class UnblockedItems extends BlockingPacket {

	@Override
	protected String getElementName() {
		return "unblock";
	}

}
