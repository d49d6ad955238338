// Stand-in for Polaris's own AbstractSnmpActivator, which cannot be had: the bundle activator base of the
// SNMP plugins, holding the one SNMP session that the plugin's classes share.
package com.cydavik.polaris.plugins.pdu.core;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.snmp4j.Snmp;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public abstract class AbstractSnmpActivator implements BundleActivator {

    private static AbstractSnmpActivator s_instance;

    private SnmpSessionManager m_snmpSessionManager;

    public static AbstractSnmpActivator getInstance() {
        return s_instance;
    }

    public SnmpSessionManager getSnmpSessionManager() {
        return m_snmpSessionManager;
    }

    /** Opens the SNMP session over UDP, listening for the answers to its requests. */
    protected void activateSnmp() throws IOException {
        Snmp snmpSession = new Snmp(new DefaultUdpTransportMapping());
        snmpSession.listen();
        m_snmpSessionManager = new SnmpSessionManager(snmpSession);
        s_instance = this;
    }

    protected void deactivateSnmp() throws IOException {
        m_snmpSessionManager.getSnmpSession().close();
    }
}
