/*
 * Connects Smack packet delivery to CreditsManager by forwarding each incoming CreditsPacket to
 * onCreditsReceived.
 */
package com.lordelio.android.xmpp.credits;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class CreditsPacketListener implements PacketListener {

    CreditsManager manager;

    public CreditsPacketListener(CreditsManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void processPacket(Packet packet) {

        // The type is checked again here, so any other packet is ignored whatever filter was used.
        if (packet instanceof CreditsPacket)
            manager.onCreditsReceived((CreditsPacket) packet);
    }
}
