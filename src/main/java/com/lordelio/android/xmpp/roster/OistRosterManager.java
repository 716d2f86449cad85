/*
 * Builds roster IQ packets, sends them over the XMPP connection, and turns incoming roster pushes
 * and not-allowed replies into callbacks on the IXMPPListener. The constructor registers an
 * OistRosterPacketListener for incoming OistRoster packets and an interceptor for outgoing
 * OistRoster SET packets. cleanup removes the same two instances. Request methods send GET packets
 * that name a list and a version. The delete, add and edit methods send SET packets for one list.
 * Only two list names matter on the way in, the listener's device hash and its roster list name.
 */
package com.lordelio.android.xmpp.roster;

import com.lordelio.android.xmpp.IXMPPListener;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class OistRosterManager
{
  /**
   * Supplies the list names and stored versions, and receives every roster callback this class
   * makes.
   */
  IXMPPListener listener;
  XMPPConnection connection;

  /**
   * Kept as fields so cleanup can unregister the exact instances the constructor registered.
   */
  OistRosterPacketListener packetListener;
  RosterSetPacketInterceptor rosterSetPacketInterceptor;

  PacketCollector collector;

  @SuppressWarnings("ucd")
  public OistRosterManager(IXMPPListener listener, XMPPConnection connection)
  {
    this.listener = listener;
    this.connection = connection;

    // Configure packet listening..
    packetListener = new OistRosterPacketListener(this);
    rosterSetPacketInterceptor = new RosterSetPacketInterceptor();

    // Register packet handlers and filters with connection.
    connection.addPacketListener(packetListener, new PacketTypeFilter(OistRoster.class));
    // The interceptor sees only outgoing OistRoster packets of type SET, so GET requests sent by
    // the request methods never reach it.
    connection.addPacketSendingListener(rosterSetPacketInterceptor, new AndFilter(new PacketTypeFilter(OistRoster.class), new IQTypeFilter(IQ.Type.SET)));
  }

  @SuppressWarnings("ucd")
  public void requestRoster()
  {
    List<OistRosterList> lists = new ArrayList<OistRosterList>();
    // Asks for the one roster list at the version the listener last stored, and goes through
    // requestRosterLists so the request also carries the Named return type.
    lists.add(new OistRosterList(listener.getOistRosterVersion(), listener.getRosterListName()));
    requestRosterLists(lists);
  }
  
  @SuppressWarnings("ucd")
  public void requestDeviceRosterList(int version)
  {
    requestRosterList(version, listener.getDeviceHash());
  }

  @SuppressWarnings("ucd")
  public void requestOistRosterList(int version)
  {
    requestRosterList(version, listener.getRosterListName());
  }

  /**
   * Unlike requestRosterLists, this sets no return type on the request.
   */
  private void requestRosterList(int version, String name)
  {
    OistRoster rosterRequest = new OistRoster();
    rosterRequest.setType(IQ.Type.GET);
    rosterRequest.addList(new OistRosterList(version, name));
    connection.sendPacket(rosterRequest);
  }

  public void requestRosterLists(List<OistRosterList> lists)
  {
    OistRoster rosterRequest = new OistRoster();
    rosterRequest.setType(IQ.Type.GET);
    rosterRequest.setReturnType(OistRoster.ReturnType.Named);
    rosterRequest.setLists(lists);
    connection.sendPacket(rosterRequest);
  }

  @SuppressWarnings("ucd")
  public void deleteRosterItem(String listName, OistRosterListItem rosterListItem)
  {
    OistRoster rosterRequest = new OistRoster();
    OistRosterList rosterList = new OistRosterList();
    rosterList.setName(listName);
    // This mutates the caller's item: its subscription type stays Remove after the call.
    rosterListItem.setSubscriptionType(OistRosterListItem.SubscriptionType.Remove);
    rosterList.addListItem(rosterListItem);
    rosterRequest.setType(IQ.Type.SET);
    rosterRequest.addList(rosterList);
    connection.sendPacket(rosterRequest);
  }

  @SuppressWarnings("ucd")
  public void deleteRosterItems(String listName, OistRosterList forDeletion)
  {
    OistRoster rosterRequest = new OistRoster();
    rosterRequest.setType(IQ.Type.SET);
    // The caller's list object is renamed and every item is marked Remove in place, and that same
    // object is sent.
    forDeletion.setName(listName);

    for (OistRosterListItem item : forDeletion.getListItems())
      item.setSubscriptionType(OistRosterListItem.SubscriptionType.Remove);

    rosterRequest.addList(forDeletion);
    connection.sendPacket(rosterRequest);
  }

  @SuppressWarnings("ucd")
  public void syncUp(OistRosterList contacts)
  {
    // The list goes out unchanged, so its name and each item's subscription type must already be
    // set by the caller.
    OistRoster rosterRequest = new OistRoster();
    rosterRequest.setType(IQ.Type.SET);
    rosterRequest.addList(contacts);
    connection.sendPacket(rosterRequest);
  }

  @SuppressWarnings("ucd")
  public void addRosterItems(String listName, OistRosterList forAdding)
  {
    OistRoster rosterRequest = new OistRoster();
    rosterRequest.setType(IQ.Type.SET);
    // Same pattern as deleteRosterItems, but each item is marked Add and the caller's list is
    // modified in place.
    forAdding.setName(listName);

    for (OistRosterListItem item : forAdding.getListItems())
      item.setSubscriptionType(OistRosterListItem.SubscriptionType.Add);

    rosterRequest.addList(forAdding);
    connection.sendPacket(rosterRequest);
  }

  /**
   * Lists named neither the device hash nor the roster list name are ignored. Each item is stamped
   * with its list name and sorted by subscription type: Remove goes to forDeletion, and any other
   * value, including an unset one, goes to forAdding. The update callback always comes before the
   * version callback.
   */
  public void onRosterPushReceived(OistRosterList list)
  {
    List<OistRosterListItem> forDeletion = new ArrayList<OistRosterListItem>();
    List<OistRosterListItem> forAdding = new ArrayList<OistRosterListItem>();

    if (listener.getDeviceHash().equals(list.getName()) || listener.getRosterListName().equals(list.getName()))
    {
      for (OistRosterListItem item : list.getListItems())
      {
        item.setListName(list.getName());
        if (OistRosterListItem.SubscriptionType.Remove == item.getSubscriptionType())
          forDeletion.add(item);
        else
          forAdding.add(item);
      }

      listener.onRosterUpdate(list.getName(), forDeletion, forAdding);

      // If the device hash and the roster list name were equal, only the roster version callback
      // would fire, because this branch is checked first.
      if (listener.getRosterListName().equals(list.getName()))
      {
        listener.onOistRosterVersionUpdated(list.getVersionNumber());
      }
      else if (listener.getDeviceHash().equals(list.getName()))
      {
        listener.onDeviceRosterVersionUpdated(list.getVersionNumber());
      }
    }
  }

  @SuppressWarnings("ucd")
  public void onRosterPushReceived(List<OistRosterList> allowedLists, List<OistRosterList> notAllowedLists)
  {
  }

  @SuppressWarnings("ucd")
  public void editRosterItems(String listName, OistRosterList forEdit)
  {
    OistRoster rosterRequest = new OistRoster();
    rosterRequest.setType(IQ.Type.SET);
    // Unlike the add and delete methods, subscription types are left as the caller set them.
    forEdit.setName(listName);

    rosterRequest.addList(forEdit);
    connection.sendPacket(rosterRequest);
  }

  /**
   * Flattens a rejected list for the listener: one id per item, and every number of every item in
   * order, in a single list that is not grouped by item. For example, item A with numbers 1 and 2
   * and item B with number 3 give ids [A, B] and numbers [1, 2, 3].
   */
  public void onRosterErrorReceived(IXMPPListener.RosterError error, OistRosterList list)
  {
    ArrayList<String> idsWithInvalidNumbers = new ArrayList<String>();
    ArrayList<String> invalidNumbers = new ArrayList<String>();

    for (OistRosterListItem item : list.getListItems())
    {
      idsWithInvalidNumbers.add(item.getId());
      for (OistRosterListItemNumber number : item.getNumbers())
      {
        invalidNumbers.add(number.getNumber());
      }
    }

    listener.onRosterErrorReceived(error, list.getName(), idsWithInvalidNumbers, invalidNumbers);
  }

  public void cleanup()
  {
    connection.removePacketListener(packetListener);
    connection.removePacketSendingListener(rosterSetPacketInterceptor);
  }

  /**
   * Calls onRosterSetPacketSent once for each list in the outgoing packet that is named after the
   * device hash, so a packet with two such lists fires it twice.
   */
  private class RosterSetPacketInterceptor implements PacketListener
  {
    @Override
    public void processPacket(Packet packet)
    {
      if (packet instanceof OistRoster)
      {
        OistRoster rosterPacket = (OistRoster) packet;
        for (OistRosterList list : rosterPacket.getLists())
        {
          // equals is called on the list name, so every list in an outgoing SET packet needs a
          // non-null name.
          if (list.getName().equals(listener.getDeviceHash()))
            listener.onRosterSetPacketSent();
        }
      }
    }
  }
}
