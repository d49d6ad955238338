// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class Inlets {

    private final List<Inlet> m_inlet = new ArrayList<Inlet>();

    public void addInlet(Inlet inlet) { m_inlet.add(inlet); }
    public List<Inlet> getInlet() { return m_inlet; }
}
