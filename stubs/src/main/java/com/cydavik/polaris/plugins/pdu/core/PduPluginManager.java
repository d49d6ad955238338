// Stand-in for the Polaris server's PDU plugin manager, which loads this plugin and calls it; Polaris is its
// maker's and cannot be had. This example host starts the bundle as the OSGi framework would, installs the
// identity, account and descriptor factories for one PDU, runs one command and stops the bundle.
// Usage: PduPluginManager <address> <community> discover | capabilities | poll | power <outlet> on|off|cycle
//        | rename <outlet> <name> | traps <port>        (the PDU's SNMP port is the setting snmp.port)
package com.cydavik.polaris.plugins.pdu.core;

import com.cydavik.polaris.data.db.event.Event;
import com.cydavik.polaris.data.db.event.EventParam;
import com.cydavik.polaris.data.pdudescriptor.Inlet;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.Meter;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.Unit;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractPduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory.AccountType;
import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.XmlPduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.data.PollResults;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.pdu.cyberswitching.Activator;
import com.cydavik.polaris.plugins.pdu.cyberswitching.Capabilities;
import com.cydavik.polaris.plugins.pdu.cyberswitching.Discovery;
import com.cydavik.polaris.plugins.pdu.cyberswitching.MetaData;
import com.cydavik.polaris.plugins.pdu.cyberswitching.Poller;
import com.cydavik.polaris.plugins.pdu.cyberswitching.PowerControl;
import com.cydavik.polaris.plugins.pdu.cyberswitching.Trap;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class PduPluginManager {

    private static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");
    // the requested states of PowerControl.doOutletStateChange, by their index
    private static final List<String> OUTLET_STATES = Arrays.asList("off", "on", "cycle");

    private final Identity m_identity = new Identity(1);
    private final Activator m_activator = new Activator();
    private Framework m_framework;
    private String m_modelName;

    /** Installs the factories for the PDU at the address; a null community configures no SNMP account. */
    public PduPluginManager(final String ipAddress, final String community) {
        AbstractIdentityFactory.setInstance(new AbstractIdentityFactory() {
            @Override
            public String getIpAddress(Identity identity) {
                return ipAddress;
            }

            @Override
            public String getModelName(Identity identity) {
                return m_modelName;
            }
        });
        AbstractAccountFactory.setInstance(new AbstractAccountFactory() {
            @Override
            public Credentials getCredentials(AccountType type, Identity identity) {
                // an SNMP v1 account only: no SNMPV3 account is configured
                return type == AccountType.SNMP && community != null ? new Credentials(community) : null;
            }
        });
        AbstractPduDescriptorFactory.setInstance(new XmlPduDescriptorFactory());
    }

    public Identity getIdentity() {
        return m_identity;
    }

    /** Starts the bundle with the system bundle's context of an embedded Felix framework. */
    public void start() throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        m_framework = new Felix(config);
        m_framework.start();
        m_activator.start(m_framework.getBundleContext());
    }

    public void stop() throws Exception {
        m_activator.stop(m_framework.getBundleContext());
        m_framework.stop();
        m_framework.waitForStop(0);
    }

    /**
     * As Polaris does: reads the PDU's sysObjectID and, where the plugin supports it, discovers the PDU and
     * keeps the model name found. Answers null for a PDU that the plugin does not support.
     */
    public DiscoverResults discover() throws SnmpProtocolException, UnknownHostException,
            PluginApiPersistenceException {
        Variable sysObjectId = new SnmpUtils(m_activator.getSnmpSessionManager().getSnmpSession()).getOidValue(
                AbstractIdentityFactory.getInstance().getIpAddress(m_identity),
                AbstractAccountFactory.getInstance().getCredentials(AccountType.SNMP, m_identity),
                SYS_OBJECT_ID, SYS_OBJECT_ID.size());
        Discovery discovery = new Discovery();
        if (sysObjectId == null || !discovery.supportsSystemObjectId(sysObjectId.toString())) {
            return null;
        }
        DiscoverResults results = discovery.discover(m_identity, sysObjectId.toString());
        m_modelName = results.getModelName();
        return results;
    }

    private void run(String command, String[] args) throws Exception {
        if (command.equals("traps")) {
            listenForTraps(Integer.parseInt(args[0]));
            return;
        }
        String ipAddress = AbstractIdentityFactory.getInstance().getIpAddress(m_identity);
        DiscoverResults results;
        try {
            results = discover();
        } catch (SnmpProtocolException e) {
            System.out.println("The PDU at " + ipAddress + " does not answer: " + e.getMessage());
            return;
        }
        if (results == null) {
            System.out.println("The device at " + ipAddress + " is not a CyberSwitching PDU");
            return;
        }
        System.out.println("discover: status=" + results.getStatus() + ", discovered=" + results.isDiscovered()
                + ", model=" + results.getModelName() + ", operational status=" + results.getOperationalStatus());
        if (!results.isDiscovered()) {
            return;
        }
        try {
            switch (command) {
            case "discover":
                break;
            case "capabilities":
                printCapabilities();
                break;
            case "poll":
                printPoll(new Poller().doPoll(m_identity));
                break;
            case "power":
                power(Integer.parseInt(args[0]), OUTLET_STATES.indexOf(args[1]));
                break;
            case "rename":
                String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                boolean renamed = new MetaData().setOutletName(m_identity, Integer.parseInt(args[0]), name);
                System.out.println("rename: outlet " + args[0] + " to \"" + name + "\": " + renamed);
                break;
            default:
                System.out.println("Unknown command " + command);
            }
        } catch (PluginApiActionException | PluginApiPersistenceException | IllegalArgumentException e) {
            System.out.println(command + " failed: " + e);
        }
    }

    private void printCapabilities() throws Exception {
        Capabilities capabilities = new Capabilities();
        Method[] methods = IPduCapabilities.class.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            System.out.println(method.getName() + ": " + method.invoke(capabilities, m_identity));
        }
    }

    private static void printPoll(PollResults results) {
        System.out.println("poll: status=" + results.getPollStatus());
        PduDescriptor descriptor = results.getPduDescriptor();
        if (descriptor == null) {
            return;
        }
        Unit unit = descriptor.getUnit();
        System.out.println("unit: name=" + unit.getName() + ", model=" + unit.getModel() + ", description="
                + unit.getDescription() + ", contact=" + unit.getContact() + ", location=" + unit.getLocation()
                + ", operational status=" + unit.getOperationalStatus() + ", phase=" + unit.getPhase());
        if (descriptor.getInlets() != null) {
            for (Inlet inlet : descriptor.getInlets().getInlet()) {
                for (InletPole pole : inlet.getPoles().getPole()) {
                    if (pole.getMeters() != null) {
                        System.out.println("inlet pole " + pole.getLine() + ": "
                                + reading(pole.getMeters().getCurrentMeter()));
                    }
                }
            }
        }
        if (descriptor.getOutlets() != null) {
            for (Outlet outlet : descriptor.getOutlets().getOutlet()) {
                System.out.println("outlet " + outlet.getOrdinal() + " \"" + outlet.getName() + "\": "
                        + (outlet.getSensors() == null ? null : outlet.getSensors().getSwitchStateSensor().getState())
                        + ", " + reading(outlet.getMeters().getCurrentMeter()));
            }
        }
    }

    private static String reading(Meter meter) {
        return meter.getReadingValuesCount() > 0 ? meter.getReadingValues(0).getValue() + " A" : "no reading";
    }

    private void power(int outletId, int requestedState) throws PluginApiActionException,
            PluginApiPersistenceException {
        if (requestedState < 0) {
            System.out.println("power: the state is one of " + OUTLET_STATES);
        } else if (!new Capabilities().supportsOutletPowerControl(m_identity)) {
            System.out.println("power: model " + m_modelName + " does not support outlet power control");
        } else {
            new PowerControl().doOutletStateChange(m_identity, outletId, requestedState);
            System.out.println("power: outlet " + outletId + " " + OUTLET_STATES.get(requestedState) + " done");
        }
    }

    /** Hands each trap that arrives on the UDP port to the plugin and prints the event; runs until stopped. */
    private void listenForTraps(int port) throws Exception {
        final Trap trap = new Trap();
        // on every address of this machine, where the PDUs send their traps
        Snmp trapSession = new Snmp(new DefaultUdpTransportMapping(
                new UdpAddress(new InetSocketAddress(port).getAddress(), port)));
        trapSession.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                try {
                    printEvent(trap.trapToEvent(m_identity, event.getPDU()), event);
                } catch (PluginApiPersistenceException | PluginApiActionException e) {
                    System.out.println("trap failed: " + e);
                }
            }
        });
        trapSession.listen();
        System.out.println("traps: listening on udp port " + port);
        Thread.currentThread().join();
    }

    private static void printEvent(Event event, CommandResponderEvent<?> trap) {
        if (event == null) {
            System.out.println("trap from " + trap.getPeerAddress() + " discarded: " + trap.getPDU());
            return;
        }
        StringBuilder line = new StringBuilder("event: trap OID=" + event.getTrapOid() + ", config id="
                + event.getEventConfigId() + ", PDU id=" + event.getPduId());
        for (EventParam param : event.getEventParams()) {
            line.append(", ").append(param.getParamKey()).append('=').append(param.getParamValue());
        }
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: PduPluginManager <address> <community> discover | capabilities | poll"
                    + " | power <outlet> on|off|cycle | rename <outlet> <name> | traps <port>");
            System.exit(2);
        }
        PduPluginManager host = new PduPluginManager(args[0], args[1]);
        host.start();
        try {
            host.run(args[2], Arrays.copyOfRange(args, 3, args.length));
        } finally {
            host.stop();
        }
    }
}
