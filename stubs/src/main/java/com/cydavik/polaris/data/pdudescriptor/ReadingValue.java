// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

public class ReadingValue {

    private double m_value;

    public double getValue() { return m_value; }
    public void setValue(double value) { m_value = value; }
}
