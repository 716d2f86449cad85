/*
 * Keeps a local copy of the server block list and reports it to the listener as plain user names.
 * The constructor registers a packet listener for the three blocking IQ types. A full list
 * replaces the cache, block and unblock pushes edit it, and each change ends in blockListUpdated.
 * Requests and edits are sent only while enabled, and cleanup unregisters the listener and stops
 * sending.
 */
package com.lordelio.android.xmpp.blocking;

import com.lordelio.android.xmpp.IXMPPListener;
import com.lordelio.android.xmpp.blocking.packet.BlockList;
import com.lordelio.android.xmpp.blocking.packet.BlockedItems;
import com.lordelio.android.xmpp.blocking.packet.UnblockedItems;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/** Helper class to manage the server block list.
 */

public class BlockingManager {
	private boolean enabled = false;
	private IXMPPListener listener;
	private XMPPConnection connection;
	private BlockingPacketListener blockingPacketListener;
	private BlockList blockList;

	public BlockingManager(boolean blockingEnabled , IXMPPListener listener, XMPPConnection connection){
		this.enabled = blockingEnabled;
		this.listener = listener;
		this.connection = connection;
		this.blockingPacketListener = new BlockingPacketListener(this);
		// The nested OrFilter accepts a packet matching any of the three packet classes.
		connection.addPacketListener(blockingPacketListener, 
				new OrFilter(
						new OrFilter(
								new PacketTypeFilter(BlockList.class), 
								new PacketTypeFilter(BlockedItems.class)),
								new PacketTypeFilter(UnblockedItems.class)));
	}

	public void requestBlockList(){
		if (enabled){
			// The first request asks the server; later ones replay the cached list to the listener
			// without network traffic.
			if (blockList == null){
				BlockList block = new BlockList();
				block.setType(IQ.Type.GET);
				connection.sendPacket(block);
			} else
				blockListUpdated();
		}
	}

	public void block(BlockedItems block){
		if (enabled) 
			connection.sendPacket(block);
	}

	public void unblock(UnblockedItems unBlock){
		if (enabled) 
			connection.sendPacket(unBlock);
	}

	public void blockListReceived(BlockList list){
		this.blockList = list;
		blockListUpdated();
	}

	/**
	 * Applies a server push to the cached list, starting an empty one when no list was received
	 * yet.
	 */
	public void unblockedItem(UnblockedItems unblocked){
		if (blockList == null)
			blockList = new BlockList();
		for (String item : unblocked.getItems())
			blockList.getItems().remove(item);
		blockListUpdated();
	}

	public void blockedItem(BlockedItems blocked){
		if (blockList == null)
			blockList = new BlockList();
		for (String item : blocked.getItems())
			if (!blockList.getItems().contains(item))
				blockList.getItems().add(item);
		blockListUpdated();
	}

	public void blockListUpdated(){
		ArrayList<String> items = new ArrayList<String>();
		for (String item : blockList.getItems())
			items.add(StringUtils.parseName(item));
		listener.onBlockListUpdated(items);
	}

	public void cleanup(){
		connection.removePacketListener(blockingPacketListener);
		// Pushes stop arriving after removal, but the cached list is kept.
		enabled = false;
	}

}
