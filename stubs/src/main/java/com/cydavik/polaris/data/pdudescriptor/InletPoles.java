// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class InletPoles {

    private final List<InletPole> m_pole = new ArrayList<InletPole>();

    public void addPole(InletPole pole) { m_pole.add(pole); }
    public List<InletPole> getPole() { return m_pole; }
}
