// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

import com.cydavik.polaris.data.pdudescriptor.types.SensorStateType;

public class SwitchStateSensor {

    private boolean m_available;
    private SensorStateType m_state;
    private PossibleStates m_possibleStates;

    public void setAvailable(boolean available) { m_available = available; }
    public SensorStateType getState() { return m_state; }
    public void setState(SensorStateType state) { m_state = state; }
    public void setPossibleStates(PossibleStates possibleStates) { m_possibleStates = possibleStates; }
}
