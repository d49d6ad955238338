// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

public class Property {

    private String m_name;
    private String m_value;

    public void setName(String name) { m_name = name; }
    public void setValue(String value) { m_value = value; }
}
