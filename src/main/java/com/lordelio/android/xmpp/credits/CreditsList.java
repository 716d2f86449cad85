/*
 * Models one `<list>` of telco credit entries in the credits IQ, tagged with an SMS, voice or
 * unknown type, and writes it back as XML. CreditsProvider builds instances while parsing, and
 * CreditsPacket joins their toXML output. Two static helpers convert the "type" attribute string
 * to the enum and back.
 */
package com.lordelio.android.xmpp.credits;

import com.lordelio.android.xmpp.IXMPPListener;

import java.util.ArrayList;
import java.util.List;

public class CreditsList { // <list type="sms"/>

    private static final String TYPE_SMS = "sms";
    private static final String TYPE_VOICE = "voice";

    // telco fields
    private List<CreditsTelco> creditsTelcoList = new ArrayList<CreditsTelco>();

    /**
     * Set from the "type" attribute through getType(String); the value Unknown makes toXML leave
     * the attribute out.
     */
    private IXMPPListener.CreditListType type;


    public List<CreditsTelco> getCreditsTelcoList() {
        return creditsTelcoList;
    }

    public void setCreditsTelcoList(List<CreditsTelco> creditsTelcoList) {
        this.creditsTelcoList = creditsTelcoList;
    }

    public IXMPPListener.CreditListType getType() {
        return type;
    }

    public void setType(IXMPPListener.CreditListType type) {
        this.type = type;
    }

    /**
     * Creates the list again if setCreditsTelcoList cleared it.
     */
    public void addCreditsTelco(CreditsTelco creditsTelco)
    {
        if (creditsTelcoList == null)
            creditsTelcoList = new ArrayList<CreditsTelco>();
        creditsTelcoList.add(creditsTelco);
    }

    /**
     * Matching is case-sensitive: "sms" gives SMS and "voice" gives Voice. Anything else,
     * including null or "SMS", gives Unknown.
     */
    public static IXMPPListener.CreditListType getType(String type)
    {
        if (TYPE_SMS.equals(type))
            return IXMPPListener.CreditListType.SMS;
        else if (TYPE_VOICE.equals(type))
            return IXMPPListener.CreditListType.Voice;
        else
            return IXMPPListener.CreditListType.Unknown;
    }

    /**
     * Reverses getType(String) for the two known types; any other value yields null.
     */
    public static String getTypeString(IXMPPListener.CreditListType type)
    {
        switch (type)
        {
            case SMS:
                return TYPE_SMS;
            case Voice:
                return TYPE_VOICE;
            default:
                return null;
        }
    }

    public String toXML() {

        // For type SMS with one telco this builds `<list type="sms">`, then the telco's XML, then
        // `</list>`. An Unknown list produces a bare `<list>` start tag.
        String xml = "<list" + ((getType() == IXMPPListener.CreditListType.Unknown) ? "" : " type=\"" + getTypeString(getType()) + "\"") + ">";

        for (CreditsTelco creditsTelco : creditsTelcoList)
            xml += creditsTelco.toXML();

        xml += "</list>";

        return xml;
    }
}
