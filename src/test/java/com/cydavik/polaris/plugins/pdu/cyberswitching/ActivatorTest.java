/*
 * Checks that the plugin's Activator hands out an SNMP session whose transports listen while the
 * host runs and stop listening once the host is stopped.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydavik.polaris.plugins.pdu.api.data.Credentials;

import org.junit.jupiter.api.Test;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;

class ActivatorTest extends StandInPduTestBase {

    /**
     * Uses allMatch, so a session with no transport mappings also counts as listening.
     */
    private static boolean listening(Snmp session) {
        return session.getMessageDispatcher().getTransportMappings().stream().allMatch(TransportMapping::isListening);
    }

    @Test
    void startGivesTheCollectorAListeningSessionAndStopClosesIt() throws Exception {
        Snmp session = Activator.getInstance().getSnmpSessionManager().getSnmpSession();
        assertTrue(listening(session));
        // A discovery query through that session shows it actually reaches the local agent.
        assertEquals("1.3.6.1.4.1.14300.1.2.1", new CyberswitchingDataCollector()
                .getDiscoveryInfo(ADDRESS, new Credentials(COMMUNITY)).get("sysobjectID"));

        host.stop();
        assertFalse(listening(session));
        host.start(); // for the tear-down
    }
}
