// Stand-in for Polaris's own SnmpApiConstants, which cannot be had: the timeout and retries of each kind
// of SNMP request.
package com.cydavik.polaris.plugins.pdu.api.utils;

public class SnmpApiConstants {

    public enum RequestType {
        SNMP_READ(1000, 1),
        SNMP_WRITE(1000, 1);

        final long m_timeoutMillis;
        final int m_retries;

        RequestType(long timeoutMillis, int retries) {
            m_timeoutMillis = timeoutMillis;
            m_retries = retries;
        }
    }
}
