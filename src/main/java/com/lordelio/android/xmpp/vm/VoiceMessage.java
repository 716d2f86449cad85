/*
 * Voice-message IQ whose child XML depends on the IQ type. A GET lists the requested item ids, and
 * a RESULT lists not-allowed ids and then allowed ids. Any other type gives an empty query
 * element. The url is stored on the packet but never serialized.
 */
package com.lordelio.android.xmpp.vm;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class VoiceMessage extends IQ
{
  public final static String XMLNS = "oist:iq:voice:1";

  /**
   * items is used only when serializing a GET, and the allowed and not-allowed lists only for a
   * RESULT.
   */
  List<String> items;
  List<String> allowedItems;
  List<String> notAllowedItems;

  String url;

  @Override
  public String getChildElementXML()
  {
    String packetXML = "";

    packetXML += "<query xmlns=\"" + XMLNS + "\">";

    if (getType() == Type.GET)
    {
      for (String itemId : items)
      {
        packetXML += "<item>";
        packetXML += itemId;
        packetXML += "</item>";
      }
    }

    if (getType() == Type.RESULT)
    {
      // Null or empty sections are left out, so a RESULT with neither list gives an empty query.
      if (notAllowedItems != null && notAllowedItems.size() > 0)
      {
        packetXML += "<not-allowed>";
        for (String itemId : notAllowedItems)
        {
          packetXML += "<item>";
          packetXML += itemId;
          packetXML += "</item>";
        }
        packetXML += "</not-allowed>";
      }
      // For example, not-allowed [a] and allowed [b] produce a not-allowed element holding item a,
      // followed by an allowed element holding item b.
      if (allowedItems != null && allowedItems.size() > 0)
      {
        packetXML += "<allowed>";
        for (String itemId : allowedItems)
        {
          packetXML += "<item>";
          packetXML += itemId;
          packetXML += "</item>";
        }
        packetXML += "</allowed>";
      }
    }

    packetXML += "</query>";

    return packetXML;
  }

  public void setItems(List<String> items)
  {
    this.items = items;
  }

  public List<String> getItems()
  {
    return items;
  }

  public void setAllowedItems(List<String> allowedItems)
  {
    this.allowedItems = allowedItems;
  }

  public List<String> getAllowedItems()
  {
    return allowedItems;
  }

  public List<String> getNotAllowedItems()
  {
    return notAllowedItems;
  }

  public void setNotAllowedItems(List<String> notAllowedItems)
  {
    this.notAllowedItems = notAllowedItems;
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }
}
