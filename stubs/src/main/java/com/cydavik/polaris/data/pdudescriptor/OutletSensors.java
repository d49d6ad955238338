// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

public class OutletSensors {

    private SwitchStateSensor m_switchStateSensor;

    public SwitchStateSensor getSwitchStateSensor() { return m_switchStateSensor; }
    public void setSwitchStateSensor(SwitchStateSensor sensor) { m_switchStateSensor = sensor; }
}
