/*
 * Drives Discovery and Capabilities against the local agent. It covers a full discovery through
 * the host, the sysObjectID check, and failures for missing credentials, a wrong community and a
 * device of another maker. Each failure case either builds its own PduPluginManager or rewrites
 * the agent's MIB, then calls Discovery directly with the host's identity.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.plugins.pdu.api.data.Constants.DiscoverStatusEnum;
import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.core.PduPluginManager;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

class DiscoveryTest extends StandInPduTestBase {

    private static final String CYBERSWITCHING_OID = "1.3.6.1.4.1.14300.1.2.1";

    /**
     * A result counts as discovered exactly when a model is expected, so passing null also asserts
     * that isDiscovered is false.
     */
    private static void assertResults(DiscoverResults results, DiscoverStatusEnum status, String model,
            OperationalStatusTypes operationalStatus) {
        assertEquals(status, results.getStatus());
        assertEquals(model != null, results.isDiscovered());
        assertEquals(model, results.getModelName());
        assertEquals(operationalStatus, results.getOperationalStatus());
    }

    @Test
    void discoversTheStandInPduWithItsModel() throws Exception {
        assertResults(host.discover(), DiscoverStatusEnum.Success, "DUALCOM 4-outlet switched PDU, firmware 2.1",
                OperationalStatusTypes.OK);
    }

    @Test
    void supportsOnlyCyberSwitchingSystemObjectIds() {
        assertTrue(new Discovery().supportsSystemObjectId(CYBERSWITCHING_OID));
        assertFalse(new Discovery().supportsSystemObjectId("1.3.6.1.4.1.318.1.3.4.5"));
    }

    @Test
    void failsWithoutCredentials() {
        // The manager is discarded, so only what constructing it changes matters here; with a null
        // community, discovery reports no credentials.
        new PduPluginManager(ADDRESS, null);
        assertResults(new Discovery().discover(host.getIdentity(), CYBERSWITCHING_OID),
                DiscoverStatusEnum.Failed_NoCredentials, null, OperationalStatusTypes.NOAUTH);
    }

    @Test
    void failsWhereThePduDoesNotAnswer() {
        // A community the agent does not hold goes unanswered, so this shows up as no contact
        // rather than as an authorisation failure.
        new PduPluginManager(ADDRESS, "another community");
        assertResults(new Discovery().discover(host.getIdentity(), CYBERSWITCHING_OID), DiscoverStatusEnum.Failed,
                null, OperationalStatusTypes.NOCONTACT);
    }

    @Test
    void failsForADeviceThatIsNotACyberSwitchingOne() throws Exception {
        // The agent keeps the value it was set, so the device still answers (status OK) but with a
        // sysObjectID that Discovery does not support.
        write(SYS_OBJECT_ID, new OID("1.3.6.1.4.1.318.1.3.4.5"));
        assertResults(new Discovery().discover(host.getIdentity(), CYBERSWITCHING_OID), DiscoverStatusEnum.Failed,
                null, OperationalStatusTypes.OK);
    }

    @Test
    void outletPowerControlIsForDualcomModelsAndUnknownOnes() throws Exception {
        // With no model recorded yet, power control still counts as supported; after rediscovery
        // with another sysDescr it is refused.
        assertTrue(new Capabilities().supportsOutletPowerControl(host.getIdentity()));
        host.discover();
        assertTrue(new Capabilities().supportsOutletPowerControl(host.getIdentity()));
        write(SYS_DESCR, new OctetString("CS-8 metered PDU"));
        host.discover();
        assertFalse(new Capabilities().supportsOutletPowerControl(host.getIdentity()));
    }
}
