/*
 * Parses a voice IQ. Three flags send each item's text into the plain, allowed or not-allowed
 * list, depending on which section the item is in. Lists are attached to the message on end tags,
 * so a list whose element never appears stays null on the message. A url element is read as well.
 */
package com.lordelio.android.xmpp.vm;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class VoiceMessageProvider implements IQProvider
{
  @Override
  public IQ parseIQ(XmlPullParser parser) throws Exception
  {
    VoiceMessage voiceMessage = new VoiceMessage();

    List<String> items = new ArrayList<String>();
    List<String> allowedItems = new ArrayList<String>();
    List<String> notAllowedItems = new ArrayList<String>();

    boolean done = false;
    boolean allowed = false;
    boolean notAllowed = false;
    // Either section clears this flag and nothing sets it back, so a bare item that follows a
    // section is dropped.
    boolean parsingItems = true;

    while (!done)
    {
      int eventType = parser.next();

      if (eventType == XmlPullParser.START_TAG)
      {
        if (parser.getName().equals("item"))
        {
          // next() moves onto the item's text, which is stored unchanged as the id.
          parser.next();
          String id = parser.getText();
          if (allowed)
            allowedItems.add(id);
          else if (notAllowed)
            notAllowedItems.add(id);
          else if (parsingItems)
            items.add(id);
        }
        else if (parser.getName().equals("not-allowed"))
        {
          notAllowed = true;
          allowed = false;
          parsingItems = false;
        }
        else if (parser.getName().equals("allowed"))
        {
          notAllowed = false;
          allowed = true;
          parsingItems = false;
        }
        else if (parser.getName().equals("url"))
        {
          parser.next();
          voiceMessage.setUrl(parser.getText());
        }
      }
      else if (eventType == XmlPullParser.END_TAG)
      {
        if (parser.getName().equals("item"))
        {
          // Every item end tag sets items, including items inside sections, so items becomes
          // non-null, and possibly empty, once any item closes.
          voiceMessage.setItems(items);
        }

        if (parser.getName().equals("not-allowed"))
        {
          notAllowed = false;
          // The not-allowed list is attached only when its section closes, and the flag reset
          // sends later items elsewhere.
          voiceMessage.setNotAllowedItems(notAllowedItems);
        }

        if (parser.getName().equals("allowed"))
        {
          allowed = false;
          voiceMessage.setAllowedItems(allowedItems);
        }

        // Parsing stops at the closing query tag, and anything after it is not read.
        if (parser.getName().equals("query"))
        {
          done = true;
        }
      }
    }

    return voiceMessage;
  }
}
