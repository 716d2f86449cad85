/*
 * Receives incoming OistRoster packets and passes their lists to the manager. Only RESULT and SET
 * packets are handled. Each allowed list becomes a roster push, and each non-empty not-allowed
 * list is reported as a NotAllowed error.
 */
package com.lordelio.android.xmpp.roster;

import com.lordelio.android.xmpp.IXMPPListener;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class OistRosterPacketListener implements PacketListener
{
  OistRosterManager manager;

  public OistRosterPacketListener(OistRosterManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void processPacket(Packet packet)
  {
    if (packet instanceof OistRoster)
    {
      OistRoster oistRoster = (OistRoster) packet;
      // GET and ERROR packets are dropped here without any callback.
      if (oistRoster.getType() == IQ.Type.RESULT || oistRoster.getType() == IQ.Type.SET)
      {
        if (oistRoster.getLists() != null && oistRoster.getLists().size() > 0)
        {
          for (OistRosterList list : oistRoster.getLists())
          {
            // Lists are handed over one at a time, in packet order.
            manager.onRosterPushReceived(list);
          }
        }
        
        if (oistRoster.getNotAllowedLists() != null && oistRoster.getNotAllowedLists().size() > 0)
        {
          for (OistRosterList list : oistRoster.getNotAllowedLists())
          {
            // A not-allowed list with no items produces no error callback.
            if (list != null && list.getListItems().size() > 0)
              manager.onRosterErrorReceived(IXMPPListener.RosterError.NotAllowed, list);
          }
        }
      }
    }
  }
}
