/*
 * Polls the local agent through Poller after a discovery and checks the PduDescriptor it builds.
 * The checks cover the unit's identity and status, one single-phase inlet with a line and a
 * neutral pole, and four outlets with name, switch state and current. Further cases cover an
 * outlet whose name is blanked, a poll before discovery or without credentials, and a PDU that
 * stops answering.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.Unit;
import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseType;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Constants.PollStatusEnum;
import com.cydavik.polaris.plugins.pdu.api.data.PollResults;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

class PollerTest extends StandInPduTestBase {

    /** Each outlet as "ordinal name state current". */
    static List<String> outlets(PduDescriptor descriptor) {
        List<String> outlets = new ArrayList<String>();
        for (Outlet outlet : descriptor.getOutlets().getOutlet()) {
            outlets.add(outlet.getOrdinal() + " " + outlet.getName() + " "
                    + outlet.getSensors().getSwitchStateSensor().getState() + " "
                    + outlet.getMeters().getCurrentMeter().getReadingValues(0).getValue());
        }
        return outlets;
    }

    @Test
    void pollDescribesTheUnitItsInletAndItsOutlets() throws Exception {
        // Discovery must run first; a poll without it fails, as
        // pollFailsWithoutAModelNameOrCredentials shows.
        host.discover();
        PollResults results = new Poller().doPoll(host.getIdentity());

        assertEquals(PollStatusEnum.Success, results.getPollStatus());
        PduDescriptor descriptor = results.getPduDescriptor();
        Unit unit = descriptor.getUnit();
        assertEquals("Cyberswitching", unit.getManufacturer());
        assertEquals("DUALCOM 4-outlet switched PDU, firmware 2.1", unit.getModel());
        assertEquals("pdu-rack-a12 / ops@example.com / Lab 2, rack A12",
                unit.getName() + " / " + unit.getContact() + " / " + unit.getLocation());
        assertEquals(OperationalStatusTypes.OK, unit.getOperationalStatus());
        assertEquals(PhaseType.SINGLE_PHASE, unit.getPhase());
        List<InletPole> poles = descriptor.getInlets().getInlet().get(0).getPoles().getPole();
        assertEquals(LineIdentifiers.L1, poles.get(0).getLine());
        assertEquals(4.125, poles.get(0).getMeters().getCurrentMeter().getReadingValues(0).getValue());
        assertEquals(LineIdentifiers.NEUTRAL + " 2", poles.get(1).getLine() + " " + poles.get(1).getOrdinal());
        assertEquals(List.of("1 Web server CLOSED 1.25", "2 Database CLOSED 2.375", "3 Switch CLOSED 0.5",
                "4 Spare OPEN 0.0"), outlets(descriptor));
    }

    @Test
    void anOutletWithABlankNameKeepsItsPlaceInPollsAndPowerControl() throws Exception {
        host.discover();
        // Blanks outlet 2's name, then turns outlet 4 on (1 is ON in PowerControl's numbering, as
        // in PowerControlTest).
        write(new OID(OUTLET_NAME).append(2), new OctetString(""));
        new PowerControl().doOutletStateChange(host.getIdentity(), 4, 1);

        // The empty name is read back as null, yet outlets 3 and 4 keep their ordinals and outlet
        // 4 now shows CLOSED.
        assertEquals(List.of("1 Web server CLOSED 1.25", "2 null CLOSED 2.375", "3 Switch CLOSED 0.5",
                "4 Spare CLOSED 0.0"), outlets(new Poller().doPoll(host.getIdentity()).getPduDescriptor()));
    }

    @Test
    void pollFailsWithoutAModelNameOrCredentials() throws Exception {
        assertEquals(PollStatusEnum.Failed, new Poller().doPoll(host.getIdentity()).getPollStatus());

        host.discover();
        // An account factory that answers null for every lookup removes the credentials, which the
        // poll reports apart from a plain failure.
        AbstractAccountFactory.setInstance((type, identity) -> null);
        assertEquals(PollStatusEnum.Failed_NoCredentials, new Poller().doPoll(host.getIdentity()).getPollStatus());
    }

    @Test
    void aPduThatStopsAnsweringHasLostCommunication() throws Exception {
        host.discover();
        // With the agent stopped the poll still succeeds, but it marks the unit as having lost
        // communication.
        pdu.stop();
        PollResults results = new Poller().doPoll(host.getIdentity());

        assertEquals(PollStatusEnum.Success, results.getPollStatus());
        assertEquals(OperationalStatusTypes.LOSTCOMM, results.getPduDescriptor().getUnit().getOperationalStatus());
    }
}
