/*
 * Gives each test a fresh local agent and plugin host, started before and stopped after every
 * test. It also offers read and write helpers that reach the agent through the plugin's own SNMP
 * session. The agent binds port 0, and the port it gets is passed through a system property so
 * that the plugin's SNMP utilities send to it.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import com.cyberswitching.pdu.CyberSwitchingPduStandIn;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.pdu.core.PduPluginManager;

import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/** Starts the PDU stand-in with stubs/cyberswitching-pdu.txt on a free port, and the example host on it. */
abstract class StandInPduTestBase {

    static final String ADDRESS = "127.0.0.1";
    static final String COMMUNITY = "public";
    static final OID SYS_DESCR = new OID("1.3.6.1.2.1.1.1.0");
    static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");
    static final OID OUTLET_NAME = new OID("1.3.6.1.4.1.14300.1.2.1.2.1.2");
    static final OID OUTLET_STATE = new OID("1.3.6.1.4.1.14300.1.2.1.2.1.3");

    CyberSwitchingPduStandIn pdu;
    PduPluginManager host;

    @BeforeEach
    void startPduAndHost() throws Exception {
        pdu = new CyberSwitchingPduStandIn(ADDRESS, 0, COMMUNITY, Paths.get("stubs/cyberswitching-pdu.txt"));
        // Must be set before the host starts, and only after the agent is listening, since that is
        // when its port is known.
        System.setProperty(SnmpUtils.SNMP_PORT_PROPERTY, String.valueOf(pdu.getPort()));
        host = new PduPluginManager(ADDRESS, COMMUNITY);
        host.start();
    }

    @AfterEach
    void stopHostAndPdu() throws Exception {
        host.stop();
        pdu.stop();
    }

    private SnmpUtils snmp() {
        return new SnmpUtils(Activator.getInstance().getSnmpSessionManager().getSnmpSession());
    }

    /** Reads a value of the stand-in's MIB. */
    Variable read(OID oid) throws Exception {
        return snmp().getOidValue(ADDRESS, new Credentials(COMMUNITY), oid, oid.size());
    }

    /** Changes a value of the stand-in's MIB, as its data file would. */
    void write(OID oid, Variable value) throws Exception {
        // Writes are SNMP SETs, so they succeed only for OIDs the data file holds and only with
        // the type those OIDs already have.
        snmp().setOidValue(ADDRESS, new Credentials(COMMUNITY), oid, value);
    }
}
