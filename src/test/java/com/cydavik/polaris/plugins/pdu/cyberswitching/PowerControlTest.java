/*
 * Exercises PowerControl's outlet switching and MetaData's outlet rename against the local agent,
 * reading the outlet-state column back after each job. The test's codes 0, 1 and 2 (off, on,
 * cycle) show up on the PDU as state 1 for off and 2 for on. A cycle returns only once the outlet
 * is on again, which the agent does a second after turning it off. Other cases cover an
 * interrupted wait, a name echoed back padded, outlet ids out of range, and sets the PDU rejects
 * or never answers.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/** The power control and outlet rename jobs. */
class PowerControlTest extends StandInPduTestBase {

    private static final int OFF = 0, ON = 1, CYCLE = 2;

    private int outletState(int outletId) throws Exception {
        return read(new OID(OUTLET_STATE).append(outletId)).toInt();
    }

    @Test
    void offOnAndCycleLeaveTheOutletInTheirState() throws Exception {
        PowerControl powerControl = new PowerControl();
        powerControl.doOutletStateChange(host.getIdentity(), 2, OFF);
        assertEquals(1, outletState(2));
        powerControl.doOutletStateChange(host.getIdentity(), 2, ON);
        assertEquals(2, outletState(2));
        // Outlet 4 is turned off first, so the cycle is seen to end with the outlet on.
        write(new OID(OUTLET_STATE).append(4), new Integer32(1));
        powerControl.doOutletStateChange(host.getIdentity(), 4, CYCLE);
        assertEquals(2, outletState(4));
    }

    @Test
    void anInterruptEndsTheWaitForACycleToFinish() {
        // The interrupt lands half a second into the cycle, before the agent turns the outlet back
        // on at one second.
        CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(Thread.currentThread()::interrupt);
        assertThrows(PluginApiActionException.class,
                () -> new PowerControl().doOutletStateChange(host.getIdentity(), 1, CYCLE));
        // The interrupt flag must still be set after the exception; Thread.interrupted also clears
        // it so later tests are unaffected.
        assertTrue(Thread.interrupted());
    }

    @Test
    void renameChangesTheNameThatAPollReads() throws Exception {
        host.discover();
        assertTrue(new MetaData().setOutletName(host.getIdentity(), 3, "Core switch"));
        assertEquals("3 Core switch CLOSED 0.5",
                PollerTest.outlets(new Poller().doPoll(host.getIdentity()).getPduDescriptor()).get(2));
    }

    @Test
    void aNameWithMultiByteCharactersThatThePduPadsWithSpacesIsRenamed() throws Exception {
        OID name = new OID(OUTLET_NAME).append(3);
        FutureTask<Boolean> renamed = new FutureTask<Boolean>(
                () -> new MetaData().setOutletName(host.getIdentity(), 3, "Café"));
        new Thread(renamed).start();
        // Waits until the rename has reached the agent, then overwrites it with a padded copy
        // while setOutletName has not yet returned.
        while (!new OctetString("Café").equals(read(name))) {
            Thread.sleep(10);
        }
        write(name, new OctetString("Café        ")); // the PDU pads the name it was given
        assertTrue(renamed.get());
    }

    @Test
    void outletIdsOutOfRangeAreRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> new PowerControl().doOutletStateChange(host.getIdentity(), 0, ON));
        assertThrows(IllegalArgumentException.class,
                () -> new MetaData().setOutletName(host.getIdentity(), 100, "Spare"));
    }

    @Test
    void aSetThatThePduRejectsOrDoesNotAnswerFails() throws Exception {
        PluginApiActionException rejected = assertThrows(PluginApiActionException.class,
                () -> new PowerControl().doOutletStateChange(host.getIdentity(), 9, OFF));
        assertEquals("SNMP_ERROR_NO_SUCH_NAME", rejected.getMessage());
        // Rename reports the same rejection by returning false instead of throwing.
        assertFalse(new MetaData().setOutletName(host.getIdentity(), 9, "Spare"));

        pdu.stop();
        PluginApiActionException unanswered = assertThrows(PluginApiActionException.class,
                () -> new PowerControl().doOutletStateChange(host.getIdentity(), 2, OFF));
        assertEquals("SNMP_ERROR_TIMEOUT", unanswered.getMessage());
    }
}
