/*
 * Packet extension that carries one voice-message url, written as a voice element in its own
 * namespace with a single url child.
 */
package com.lordelio.android.xmpp.vm;

import org.jivesoftware.smack.packet.PacketExtension;

public class VoiceMessageNotification implements PacketExtension
{
  public final static String XMLNS = "oist:voice:1";

  String url;

  @Override
  public String getElementName()
  {
    return "voice";
  }

  @Override
  public String getNamespace()
  {
    return XMLNS;
  }

  @Override
  public String toXML()
  {
    String xml = "";
    xml += "<voice xmlns=\"" + XMLNS + "\">";
    xml += "<url>";
    // A url that was never set is written as the text null, because string concatenation turns
    // null into that word.
    xml += getUrl();
    xml += "</url>";

    xml += "</voice>";

    return xml;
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
