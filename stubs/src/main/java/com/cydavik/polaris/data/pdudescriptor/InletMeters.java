// Stand-in for a class of Polaris's own PDU descriptor data model, which cannot be had.
package com.cydavik.polaris.data.pdudescriptor;

public class InletMeters {

    private ActivePowerMeter m_activePowerMeter;
    private ApparentPowerMeter m_apparentPowerMeter;
    private PowerFactorMeter m_powerFactorMeter;

    public ActivePowerMeter getActivePowerMeter() { return m_activePowerMeter; }
    public void setActivePowerMeter(ActivePowerMeter meter) { m_activePowerMeter = meter; }
    public ApparentPowerMeter getApparentPowerMeter() { return m_apparentPowerMeter; }
    public void setApparentPowerMeter(ApparentPowerMeter meter) { m_apparentPowerMeter = meter; }
    public PowerFactorMeter getPowerFactorMeter() { return m_powerFactorMeter; }
    public void setPowerFactorMeter(PowerFactorMeter meter) { m_powerFactorMeter = meter; }
}
