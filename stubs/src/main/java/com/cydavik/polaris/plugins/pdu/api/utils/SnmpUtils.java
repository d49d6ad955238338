// Stand-in for Polaris's own SnmpUtils, which cannot be had: the SNMP requests of the plugins, over
// SNMP4J and SNMP v1. The PDU's SNMP port is the setting snmp.port (a system property, 161 by default).
package com.cydavik.polaris.plugins.pdu.api.utils;

import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpApiConstants.RequestType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableUtils;

public class SnmpUtils {

    public static final String SNMP_PORT_PROPERTY = "snmp.port";

    private final Snmp m_snmpSession;

    public SnmpUtils(Snmp snmpSession) {
        m_snmpSession = snmpSession;
    }

    /**
     * Sends the bindings in a request of the given PDU type and answers the values of the response by the
     * names that the mapping gives the requested bindings.
     */
    public Map<String, String> collectScalarData(String ipAddress, Credentials credentials,
            VariableBinding[] varbinds, Map<VariableBinding, String> varbindToNameMapping, int pduType)
            throws SnmpProtocolException {
        PDU response;
        try {
            response = send(ipAddress, credentials, varbinds, pduType, RequestType.SNMP_READ);
        } catch (UnknownHostException e) {
            throw new SnmpProtocolException("SNMP_ERROR_UNKNOWN_HOST");
        }
        Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < varbinds.length; i++) {
            values.put(varbindToNameMapping.get(varbinds[i]), response.get(i).getVariable().toString());
        }
        return values;
    }

    public void setOidValue(String ipAddress, Credentials credentials, OID oid, Variable value)
            throws SnmpProtocolException, UnknownHostException {
        send(ipAddress, credentials, new VariableBinding[] { new VariableBinding(oid, value) }, PDU.SET,
                RequestType.SNMP_WRITE);
    }

    /** Gets the value of the OID, where the answer's OID shares its first prefixLength sub-identifiers. */
    public Variable getOidValue(String ipAddress, Credentials credentials, OID oid, int prefixLength)
            throws SnmpProtocolException, UnknownHostException {
        VariableBinding answer = send(ipAddress, credentials, new VariableBinding[] { new VariableBinding(oid) },
                PDU.GET, RequestType.SNMP_READ).get(0);
        return answer.getOid().leftMostCompare(prefixLength, oid) == 0 ? answer.getVariable() : null;
    }

    public static Target credentialsToTarget(Snmp snmpSession, Credentials credentials, String ipAddress) {
        try {
            return toTarget(credentials, InetAddress.getByName(ipAddress));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static void setTargetTimeoutAndRetries(Target target, RequestType requestType) {
        target.setTimeout(requestType.m_timeoutMillis);
        target.setRetries(requestType.m_retries);
    }

    public static TableUtils getTableWalker(Snmp snmpSession) {
        return new TableUtils(snmpSession, new DefaultPDUFactory());
    }

    /** Answers the variable of the first binding whose OID is the given one or lies under it. */
    public static Variable getVariableFromArray(VariableBinding[] varbinds, OID oid) {
        for (VariableBinding varbind : varbinds) {
            if (varbind.getOid().startsWith(oid)) {
                return varbind.getVariable();
            }
        }
        return null;
    }

    private static Target toTarget(Credentials credentials, InetAddress address) {
        CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                new UdpAddress(address, Integer.getInteger(SNMP_PORT_PROPERTY, 161)),
                new OctetString(credentials.getUserName()));
        target.setVersion(SnmpConstants.version1);
        return target;
    }

    private PDU send(String ipAddress, Credentials credentials, VariableBinding[] varbinds, int pduType,
            RequestType requestType) throws SnmpProtocolException, UnknownHostException {
        Target target = toTarget(credentials, InetAddress.getByName(ipAddress));
        setTargetTimeoutAndRetries(target, requestType);
        PDU request = DefaultPDUFactory.createPDU(target, pduType);
        request.addAll(varbinds);
        PDU response;
        try {
            response = m_snmpSession.send(request, target).getResponse();
        } catch (IOException e) {
            throw new SnmpProtocolException(e.getLocalizedMessage());
        }
        if (response == null) {
            throw new SnmpProtocolException("SNMP_ERROR_TIMEOUT");
        }
        if (response.getErrorStatus() != PDU.noError) {
            throw new SnmpProtocolException(SnmpErrorUtils.getPduErrorMessage(response.getErrorStatus()));
        }
        if (response.getType() == PDU.REPORT) {
            throw new SnmpProtocolException(SnmpErrorUtils.getSnmpv3ReportErrorMessage(response));
        }
        for (VariableBinding varbind : response.getVariableBindings()) {
            if (varbind.isException()) {
                throw new SnmpProtocolException(
                        SnmpErrorUtils.mapASNSyntaxIdentifierToSnmpErrorMessage(varbind.getSyntax()));
            }
        }
        return response;
    }
}
