/*
 * Routes each blocking IQ delivered by the connection to the matching BlockingManager handler,
 * chosen by its runtime class.
 */
package com.lordelio.android.xmpp.blocking;

import com.lordelio.android.xmpp.blocking.packet.BlockList;
import com.lordelio.android.xmpp.blocking.packet.BlockedItems;
import com.lordelio.android.xmpp.blocking.packet.UnblockedItems;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/** Packet Listener to manage procedures during blocking events. 
 */
public class BlockingPacketListener implements PacketListener {

	BlockingManager manager;

	public BlockingPacketListener(BlockingManager manager) {
		this.manager = manager;
	}

	@Override
	public void processPacket(Packet packet) {
		// These are separate ifs, not else-if, but the three classes are sibling subclasses of
		// BlockingPacket, so at most one branch runs per packet.
		if (packet instanceof BlockList)
			manager.blockListReceived((BlockList) packet);
		if (packet instanceof UnblockedItems)
			manager.unblockedItem((UnblockedItems) packet);
		if (packet instanceof BlockedItems)
			manager.blockedItem((BlockedItems) packet);
	}

}
