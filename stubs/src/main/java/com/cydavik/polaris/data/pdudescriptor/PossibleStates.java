// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class PossibleStates {

    private final List<String> m_possibleState = new ArrayList<String>();

    public void addPossibleState(String possibleState) { m_possibleState.add(possibleState); }
}
