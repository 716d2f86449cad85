/*
 * Parses the credits IQ child element from an XML pull parser into a CreditsPacket. It reads
 * events until the closing query tag and keeps the current list and telco in local variables. A
 * list start tag opens a CreditsList; a telco start tag reads the id, the name and the text value.
 * The matching end tags attach the telco to the current list and the list to the packet.
 */
package com.lordelio.android.xmpp.credits;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CreditsProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        CreditsPacket packet = new CreditsPacket();

        boolean done = false;
        CreditsList creditsList = null;
        CreditsTelco creditsTelco = null;

        while (!done)
        {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG)
            {
                if ("list".equals(parser.getName()))
                {
                    creditsList = new CreditsList();
                    creditsList.setType(CreditsList.getType(parser.getAttributeValue("", "type")));
                }
                else if ("telco".equals(parser.getName()))
                {
                    creditsTelco = new CreditsTelco();
                    creditsTelco.setId(parser.getAttributeValue("", "id"));
                    creditsTelco.setName(parser.getAttributeValue("", "name"));
                    // Moves to the text inside the telco, so `<telco id="1" name="A">25</telco>`
                    // gives the value 25. Text that is not a number makes Integer.parseInt throw,
                    // and that exception leaves parseIQ.
                    parser.next();
                    creditsTelco.setValue(Integer.parseInt(parser.getText()));
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                if ("list".equals(parser.getName()))
                    packet.addCreditsList(creditsList);
                else if ("telco".equals(parser.getName()))
                    creditsList.addCreditsTelco(creditsTelco);
                else if ("query".equals(parser.getName()))
                    done = true;
            }
        }
        return packet;
    }
}
