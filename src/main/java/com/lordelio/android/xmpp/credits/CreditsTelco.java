/*
 * A mutable bean with setters for building from parsed data and toXML for writing back. value is 0
 * and id and name are null until they are set.
 */
package com.lordelio.android.xmpp.credits;

/**
 * One telco entry of a credits list: <telco id="" name="">value</telco>.
 */
public class CreditsTelco {

    private String id;
    private String name;
    private int value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String toXML() {
        // For id g, name G and value 10 this gives <telco id="g" name="G">10</telco>.
        return "<telco id=\"" + id + "\" name=\"" + name + "\">" + value + "</telco>";
    }
}
