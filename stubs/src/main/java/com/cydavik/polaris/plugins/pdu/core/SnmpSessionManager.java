// Stand-in for Polaris's own SNMP session manager, which cannot be had: it hands out the plugin's session.
package com.cydavik.polaris.plugins.pdu.core;

import org.snmp4j.Snmp;

public class SnmpSessionManager {

    private final Snmp m_snmpSession;

    public SnmpSessionManager(Snmp snmpSession) {
        m_snmpSession = snmpSession;
    }

    public Snmp getSnmpSession() {
        return m_snmpSession;
    }
}
