/*
 * Requests the account's credits over an XMPP connection and turns the reply into plain maps for
 * the app listener. The constructor registers a CreditsPacketListener filtered to CreditsPacket,
 * so parsed replies arrive in onCreditsReceived. requestCredits only sends a GET and returns
 * without waiting for the answer. Each reply is split into SMS rows and voice rows and handed to
 * IXMPPListener.onCreditsReceived.
 */
package com.lordelio.android.xmpp.credits;

import com.lordelio.android.xmpp.IXMPPListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;

public class CreditsManager {

    private XMPPConnection connection;
    private IXMPPListener listener;
    private CreditsPacketListener packetListener;
    /**
     * Holds the most recently received packet and is replaced on every call to onCreditsReceived.
     */
    private CreditsPacket credits;

    public CreditsManager(XMPPConnection connection, IXMPPListener listener)
    {
        this.connection = connection;
        this.listener = listener;

        packetListener = new CreditsPacketListener(this);
        connection.addPacketListener(packetListener, new PacketTypeFilter(CreditsPacket.class));
    }

    public void requestCredits()
    {
        CreditsPacket packet = new CreditsPacket();
        // A GET with no lists serializes to an empty query element in the credits namespace.
        packet.setType(IQ.Type.GET);
        connection.sendPacket(packet);
    }

    public void onCreditsReceived(CreditsPacket packet)
    {
        credits = packet;

        List<HashMap<String, Object>>smsCreditsData = new ArrayList<HashMap<String, Object>>();
        List<HashMap<String, Object>>voiceCreditsData = new ArrayList<HashMap<String, Object>>();

        // Lists of the same type are merged into one row list in packet order; lists of any other
        // type contribute nothing.
        for (CreditsList creditsList : packet.getCreditsLists())
        {
            List<HashMap<String, Object>> listCreditsData = new ArrayList<HashMap<String, Object>>();

            for (CreditsTelco creditsTelco : creditsList.getCreditsTelcoList())
            {
                // Each telco becomes one map with the keys key_credits_id, key_credits_name and
                // key_credits_value.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("key_credits_id", creditsTelco.getId());
                map.put("key_credits_name", creditsTelco.getName());
                map.put("key_credits_value", creditsTelco.getValue());
                listCreditsData.add(map);
            }

            if (creditsList.getType() == IXMPPListener.CreditListType.SMS)
                smsCreditsData.addAll(listCreditsData);
            else if (creditsList.getType() == IXMPPListener.CreditListType.Voice)
                voiceCreditsData.addAll(listCreditsData);
        }

        // Both lists are always passed; a list is empty when the reply had no lists of that type.
        listener.onCreditsReceived(smsCreditsData, voiceCreditsData);
    }
}
