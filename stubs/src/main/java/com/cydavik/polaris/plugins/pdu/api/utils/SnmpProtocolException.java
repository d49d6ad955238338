// Stand-in for Polaris's own SnmpProtocolException, which cannot be had: an SNMP failure, its message an
// SNMP_ERROR_* key.
package com.cydavik.polaris.plugins.pdu.api.utils;

public class SnmpProtocolException extends Exception {

    private static final long serialVersionUID = 1L;

    public SnmpProtocolException(String message) {
        super(message);
    }
}
