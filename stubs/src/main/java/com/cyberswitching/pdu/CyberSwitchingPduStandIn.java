// Stand-in for a CyberSwitching PDU, a device that is not here: an SNMP v1/v2c agent on SNMP4J that serves
// the PDU's MIB from a data file of "OID TYPE VALUE" lines (net-snmp's type letters i, s and o). It answers
// GET, GETNEXT and GETBULK in OID order and keeps the values that SET gives the OIDs it holds; setting an
// outlet's state to 4 (immediateReboot) turns the outlet off (1), and a second later on (2) again.
// Usage: CyberSwitchingPduStandIn <address> <port> <community> <data file>
package com.cyberswitching.pdu;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class CyberSwitchingPduStandIn implements CommandResponder {

    private static final OID OUTLET_STATE_COLUMN = new OID("1.3.6.1.4.1.14300.1.2.1.2.1.3");
    private static final Integer32 OUTLET_IMMEDIATE_OFF = new Integer32(1);
    private static final Integer32 OUTLET_IMMEDIATE_ON = new Integer32(2);
    private static final Integer32 OUTLET_IMMEDIATE_REBOOT = new Integer32(4);

    private final NavigableMap<OID, Variable> m_mib = new TreeMap<OID, Variable>();
    private final OctetString m_community;
    private final DefaultUdpTransportMapping m_transport;
    private final Snmp m_snmp;

    public CyberSwitchingPduStandIn(String address, int port, String community, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile)) {
            String[] fields = line.split(" ", 3);
            if (fields.length == 3 && !line.startsWith("#")) {
                m_mib.put(new OID(fields[0]), parseValue(fields[1], fields[2]));
            }
        }
        m_community = new OctetString(community);
        m_transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(address), port));
        m_snmp = new Snmp(m_transport);
        m_snmp.addCommandResponder(this);
        m_snmp.listen();
    }

    public int getPort() {
        return m_transport.getListenAddress().getPort();
    }

    public void stop() throws IOException {
        m_snmp.close();
    }

    private static Variable parseValue(String type, String value) {
        switch (type) {
        case "i": return new Integer32(Integer.parseInt(value));
        case "s": return new OctetString(value);
        case "o": return new OID(value);
        default: throw new IllegalArgumentException("Unknown type " + type + " of value " + value);
        }
    }

    @Override
    public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (!m_community.equals(new OctetString(event.getSecurityName()))) {
            return; // another community goes unanswered, as on a real agent
        }
        boolean v1 = event.getMessageProcessingModel() == MPv1.ID;
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(PDU.noError); // a GETBULK keeps its non-repeaters and max-repetitions there
        response.setErrorIndex(0);
        List<VariableBinding> answers = new ArrayList<VariableBinding>();
        int failed = request.getType() == PDU.SET ? set(request) : get(request, v1, answers);
        if (failed > 0) {
            response.setErrorStatus(v1 ? PDU.noSuchName : PDU.notWritable);
            response.setErrorIndex(failed);
        } else if (failed < 0) {
            response.setErrorStatus(v1 ? PDU.badValue : PDU.wrongType);
            response.setErrorIndex(-failed);
        } else if (request.getType() != PDU.SET) {
            response.setVariableBindings(answers);
        }
        event.setProcessed(true);
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            System.err.println("Failed to answer " + event.getPeerAddress() + ": " + e.getMessage());
        }
    }

    /** Answers a GET, GETNEXT or GETBULK into answers; the 1-based index of a binding that v1 can't answer. */
    private int get(PDU request, boolean v1, List<VariableBinding> answers) {
        List<? extends VariableBinding> asked = request.getVariableBindings();
        boolean bulk = request.getType() == PDU.GETBULK;
        int nonRepeaters = bulk ? Math.min(request.getNonRepeaters(), asked.size()) : asked.size();
        int firstRound = bulk && request.getMaxRepetitions() < 1 ? nonRepeaters : asked.size();
        for (int i = 0; i < firstRound; i++) {
            VariableBinding answer = request.getType() == PDU.GET ? exact(asked.get(i).getOid())
                    : next(asked.get(i).getOid());
            if (v1 && answer.isException()) {
                return i + 1;
            }
            answers.add(answer);
        }
        for (int repetition = 1; bulk && repetition < request.getMaxRepetitions(); repetition++) {
            int last = answers.size() - (asked.size() - nonRepeaters);
            for (int i = nonRepeaters; i < asked.size(); i++) {
                answers.add(next(answers.get(last + i - nonRepeaters).getOid()));
            }
        }
        return 0;
    }

    private VariableBinding exact(OID oid) {
        Variable value = m_mib.get(oid);
        if (value != null) {
            return new VariableBinding(oid, value);
        }
        OID parent = oid.trim();
        Map.Entry<OID, Variable> held = m_mib.ceilingEntry(parent);
        return new VariableBinding(oid, held != null && held.getKey().startsWith(parent) ? Null.noSuchInstance
                : Null.noSuchObject);
    }

    private VariableBinding next(OID oid) {
        Map.Entry<OID, Variable> held = m_mib.higherEntry(oid);
        return held == null ? new VariableBinding(oid, Null.endOfMibView)
                : new VariableBinding(held.getKey(), held.getValue());
    }

    /** Keeps the values of a SET; 1-based index of a binding not held, negated for one of another type. */
    private int set(PDU request) {
        List<? extends VariableBinding> bindings = request.getVariableBindings();
        for (int i = 0; i < bindings.size(); i++) {
            // Unlike a real SNMP agent, which refuses a SET on read-only objects such as sysDescr
            // and sysObjectID, this stub accepts a SET on any OID it holds as long as the type
            // matches; the tests rely on this to rewrite the device's identity.
            Variable held = m_mib.get(bindings.get(i).getOid());
            if (held == null) {
                return i + 1;
            }
            if (held.getSyntax() != bindings.get(i).getSyntax()) {
                return -(i + 1);
            }
        }
        for (VariableBinding binding : bindings) {
            boolean cycle = binding.getOid().startsWith(OUTLET_STATE_COLUMN)
                    && OUTLET_IMMEDIATE_REBOOT.equals(binding.getVariable());
            m_mib.put(binding.getOid(), cycle ? OUTLET_IMMEDIATE_OFF : binding.getVariable());
            if (cycle) {
                CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(() -> turnOn(binding.getOid()));
            }
        }
        return 0;
    }

    private synchronized void turnOn(OID outletState) {
        m_mib.put(outletState, OUTLET_IMMEDIATE_ON);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: CyberSwitchingPduStandIn <address> <port> <community> <data file>");
            System.exit(2);
        }
        CyberSwitchingPduStandIn pdu = new CyberSwitchingPduStandIn(args[0], Integer.parseInt(args[1]), args[2],
                Paths.get(args[3]));
        System.out.println("CyberSwitching PDU stand-in listening on udp " + args[0] + "/" + pdu.getPort());
        Thread.currentThread().join();
    }
}
