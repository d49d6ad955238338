// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class Outlets {

    private final List<Outlet> m_outlet = new ArrayList<Outlet>();

    public void addOutlet(Outlet outlet) { m_outlet.add(outlet); }
    public List<Outlet> getOutlet() { return m_outlet; }
    public Outlet getOutlet(int index) { return m_outlet.get(index); }
    public int getOutletCount() { return m_outlet.size(); }
}
