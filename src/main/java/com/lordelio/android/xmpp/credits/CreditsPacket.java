/*
 * IQ packet in the credits namespace that carries zero or more CreditsList entries. It serves both
 * as the outgoing GET request and as the parsed reply. getChildElementXML wraps the XML of every
 * list inside one query element.
 */
package com.lordelio.android.xmpp.credits;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class CreditsPacket extends IQ{
    List<CreditsList> creditsLists = new ArrayList<CreditsList>();

    public static String XMLNS = "oist:iq:credits";

    @Override
    public String getChildElementXML() {
        String packetXml = "<query xmlns=\"" + XMLNS + "\">";

        // A null or empty set of lists yields only `<query xmlns="oist:iq:credits"></query>`,
        // which is the body that requestCredits sends.
        if (creditsLists != null && creditsLists.size() > 0) {
            for (CreditsList creditsList : creditsLists)
                packetXml += creditsList.toXML();

        }
        packetXml += "</query>";
        return packetXml;
    }

    public List<CreditsList> getCreditsLists() {
        return creditsLists;
    }

    public void setCreditsLists(List<CreditsList> creditsLists) {
        this.creditsLists = creditsLists;
    }

    public void addCreditsList(CreditsList creditsList)
    {
        if (creditsLists == null)
            creditsLists = new ArrayList<CreditsList>();
        creditsLists.add(creditsList);
    }
}
