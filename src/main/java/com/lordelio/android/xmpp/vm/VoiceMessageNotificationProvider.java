/*
 * Reads the url from a voice extension element. The loop skips every tag until the first url start
 * tag and stops once that element's text has been taken.
 */
package com.lordelio.android.xmpp.vm;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class VoiceMessageNotificationProvider implements PacketExtensionProvider
{

  @Override
  public PacketExtension parseExtension(XmlPullParser parser) throws Exception
  {
    VoiceMessageNotification vmNotification = new VoiceMessageNotification();

    boolean done = false;

    while (!done)
    {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG)
      {
        if (parser.getName().equals("url"))
        {
          // next() moves onto the url's text, and the loop ends right after reading it.
          parser.next();
          vmNotification.setUrl(parser.getText());
          done = true;
        }
      }
    }

    return vmNotification;
  }
}
