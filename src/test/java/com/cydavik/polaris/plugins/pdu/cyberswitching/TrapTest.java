/*
 * Feeds hand-built SNMPv1 enterprise-specific traps to Trap.trapToEvent and checks the Event it
 * returns. The checks cover the trap OID built from enterprise and specific number, the event
 * configuration id, the PDU id taken from the identity, and the parameters taken from the
 * bindings. Traps with an unmapped specific number, and non-v1 PDUs, give null. No agent is
 * needed, so this class does not extend the base.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cydavik.polaris.data.db.event.Event;
import com.cydavik.polaris.data.db.event.EventConstants.Name;
import com.cydavik.polaris.data.db.event.EventParam;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

class TrapTest {

    private static final OID ENTERPRISE = new OID("1.3.6.1.4.1.14300.1.2");
    private static final Identity PDU_IDENTITY = new Identity(7);

    /**
     * Takes OIDs and values in alternating pairs, each value wrapped as an OctetString; an odd
     * count throws on the missing last value.
     */
    private static PDUv1 trap(int specificTrap, String... oidsAndValues) {
        PDUv1 trap = new PDUv1();
        trap.setType(PDU.V1TRAP);
        trap.setEnterprise(ENTERPRISE);
        trap.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        trap.setSpecificTrap(specificTrap);
        for (int i = 0; i < oidsAndValues.length; i += 2) {
            trap.add(new VariableBinding(new OID(oidsAndValues[i]), new OctetString(oidsAndValues[i + 1])));
        }
        return trap;
    }

    private static void assertEvent(Name name, int specificTrap, String params, PDU trap) throws Exception {
        Event event = new Trap().trapToEvent(PDU_IDENTITY, trap);
        assertEquals(ENTERPRISE + "." + specificTrap, event.getTrapOid());
        assertEquals(name.getConfigId(), event.getEventConfigId());
        assertEquals(7, event.getPduId());
        // A TreeMap sorts the keys, so the expected strings list current before outletLabel.
        Map<String, String> actual = new TreeMap<String, String>();
        for (EventParam param : event.getEventParams()) {
            actual.put(param.getParamKey(), param.getParamValue());
        }
        assertEquals(params, actual.toString());
    }

    @Test
    void eachTrapNumberGivesItsEventWithTheBindingsAsParameters() throws Exception {
        // Parameters are keyed by meaning rather than by OID: both the total current and an
        // outlet's current become current.
        String totalCurrent = "1.3.6.1.4.1.14300.1.2.1.5.0", outletLabel = "1.3.6.1.4.1.14300.1.2.3.2.0";
        String outletCurrent = "1.3.6.1.4.1.14300.1.2.1.2.1.4.2";
        assertEvent(Name.inletOverCurrentCritical, 10, "{current=16.2A}", trap(10, totalCurrent, "16.2A"));
        assertEvent(Name.inletOverCurrentWarning, 11, "{current=12.0A}", trap(11, totalCurrent, "12.0A"));
        assertEvent(Name.outletUnderCurrentWarning, 14, "{current=0.010A, outletLabel=Database}",
                trap(14, outletCurrent, "0.010A", outletLabel, "Database"));
        assertEvent(Name.outletOverCurrentWarning, 15, "{current=9.500A, outletLabel=Database}",
                trap(15, outletCurrent, "9.500A", outletLabel, "Database"));
        assertEvent(Name.cbTripped, 16, "{outletLabel=Spare}", trap(16, outletLabel, "Spare"));
    }

    @Test
    void unknownTrapsAndOtherPdusAreDiscarded() throws Exception {
        // Specific trap 12 maps to no event and is dropped; a plain v2c TRAP PDU is dropped as
        // well.
        assertNull(new Trap().trapToEvent(PDU_IDENTITY, trap(12)));
        PDU v2Trap = new PDU();
        v2Trap.setType(PDU.TRAP);
        assertNull(new Trap().trapToEvent(PDU_IDENTITY, v2Trap));
    }
}
