/*
 * Parses an incoming OistRoster IQ from a pull parser into lists, items, names, numbers,
 * not-allowed lists and an error. It keeps running state: start tags create the current list or
 * item, and end tags attach them to their parent. A flag records whether parsing is inside a
 * not-allowed element, so each finished list goes to the matching collection. The loop ends at the
 * closing query tag.
 */
package com.lordelio.android.xmpp.roster;

import java.net.URLDecoder;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class OistRosterProvider implements IQProvider
{
  @Override
  public IQ parseIQ(XmlPullParser parser) throws Exception
  {
    OistRoster roster = new OistRoster();

    boolean done = false;
    // True only between the not-allowed start and end tags, and it decides where each closed list
    // is filed.
    boolean notAllowed = false;
    OistRosterList rosterList = null;
    OistRosterListItem rosterListItem = null;

    // The parser starts on the opening query tag, which the first next() below moves past.
    roster.setReturnType(parser.getAttributeValue("", "return"));

    while (!done)
    {
      int eventType = parser.next();

      if (eventType == XmlPullParser.START_TAG)
      {
        // A query.
        if (parser.getName().equals("query"))
        {
          // A nested query element reads its return attribute in the OistRoster namespace, while
          // the opening tag above reads it with no namespace.
          roster.setReturnType(parser.getAttributeValue(OistRoster.XMLNS, "return"));
        }
        else if (parser.getName().equals("not-allowed"))
        {
          notAllowed = true;
        }
        else if (parser.getName().equals("list"))
        {
          rosterList = new OistRosterList();
          rosterList.setListType(parser.getAttributeValue("", "type"));
          rosterList.setName(parser.getAttributeValue("", "name"));
          // The version is optional, but a value that is present and not numeric makes
          // Integer.parseInt throw, which aborts the whole parse.
          if (parser.getAttributeValue("", "ver") != null)
            rosterList.setVersionNumber(Integer.parseInt(parser.getAttributeValue("", "ver")));
        }
        // An individual list item
        else if (parser.getName().equals("item"))
        {
          rosterListItem = new OistRosterListItem();

          String id = parser.getAttributeValue("", "id");
          String subscription = parser.getAttributeValue("", "subscription");

          // Missing attributes leave the item's defaults in place.
          if (id != null)
            rosterListItem.setId(id);
          if (subscription != null)
            rosterListItem.setSubscriptionType(subscription);
        }
        else if (parser.getName().equals("first_name"))
        {
          // next() moves onto the element's text. The null and length checks leave the name unset
          // when there is no text, and URLDecoder turns plus signs into spaces and decodes percent
          // escapes.
          parser.next();
          String firstName = parser.getText();
          if (firstName != null && firstName.length() > 0)
            rosterListItem.setFirstName(URLDecoder.decode(firstName));
        }
        else if (parser.getName().equals("last_name"))
        {
          parser.next();
          String lastName = parser.getText();
          if (lastName != null && lastName.length() > 0)
            rosterListItem.setLastName(URLDecoder.decode(lastName));
        }
        // Then an individual item's phone number.
        else if (parser.getName().equals("number"))
        {
          String id = parser.getAttributeValue("", "id");
          parser.next();
          String number = parser.getText();
          // The number's id attribute may be null, and the number text is stored without URL
          // decoding.
          rosterListItem.addNumber(id, number);
        }
        // An error response.
        else if (parser.getName().equals("error"))
        {
          // The packet becomes an ERROR IQ, and the code attribute must be present and numeric or
          // parseInt throws.
          roster.setType(IQ.Type.ERROR);

          int code = Integer.parseInt(parser.getAttributeValue("", "code"));
          String errorType = parser.getAttributeValue("", "type");

          parser.next();
          // The tag reached right after the error start tag is taken as the condition name.
          String conditionStr = parser.getName();

          XMPPError.Condition condition = new XMPPError.Condition(conditionStr);

          XMPPError error = new XMPPError(condition, conditionStr);
          roster.setError(error);
        }
      }
      else if (eventType == XmlPullParser.END_TAG)
      {
        // A list is filed only when it closes, after its items have been attached by their own end
        // tags.
        if (parser.getName().equals("list"))
        {
          if (notAllowed)
            roster.addNotAllowedList(rosterList);
          else
            roster.addList(rosterList);
        }

        if (parser.getName().equals("not-allowed"))
        {
          notAllowed = false;
        }

        if (parser.getName().equals("item"))
        {
          // Each finished item goes into whichever list was opened last.
          rosterList.addListItem(rosterListItem);
        }

        if (parser.getName().equals("query"))
        {
          done = true;
        }
      }
    }

    return roster;
  }
}
