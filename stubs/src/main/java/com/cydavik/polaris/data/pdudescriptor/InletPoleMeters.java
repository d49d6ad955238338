// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

public class InletPoleMeters {

    private CurrentMeter m_currentMeter;

    public CurrentMeter getCurrentMeter() { return m_currentMeter; }
    public void setCurrentMeter(CurrentMeter currentMeter) { m_currentMeter = currentMeter; }
}
