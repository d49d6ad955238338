// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.Date;

public class PduDescriptor {

    private final Unit m_unit = new Unit();
    private Inlets m_inlets;
    private Outlets m_outlets;
    private Date m_pollTime;

    public Unit getUnit() { return m_unit; }
    public Inlets getInlets() { return m_inlets; }
    public void setInlets(Inlets inlets) { m_inlets = inlets; }
    public Outlets getOutlets() { return m_outlets; }
    public void setOutlets(Outlets outlets) { m_outlets = outlets; }
    public void setPollTime(Date pollTime) { m_pollTime = pollTime; }
}
