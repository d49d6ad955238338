// Stand-in for Polaris's own SnmpErrorUtils, which cannot be had: the SNMP_ERROR_* message keys of the
// SNMP error statuses, reports and exception values.
package com.cydavik.polaris.plugins.pdu.api.utils;

import org.snmp4j.PDU;
import org.snmp4j.smi.Null;

public class SnmpErrorUtils {

    // the error statuses of RFC 3416, in the order of their values
    private static final String[] ERROR_STATUS_KEYS = { "NO_ERROR", "TOO_BIG", "NO_SUCH_NAME", "BAD_VALUE",
            "READ_ONLY", "GEN_ERR", "NO_ACCESS", "WRONG_TYPE", "WRONG_LENGTH", "WRONG_ENCODING", "WRONG_VALUE",
            "NO_CREATION", "INCONSISTENT_VALUE", "RESOURCE_UNAVAILABLE", "COMMIT_FAILED", "UNDO_FAILED",
            "AUTHORIZATION_ERROR", "NOT_WRITABLE", "INCONSISTENT_NAME" };

    public static String getPduErrorMessage(int errorStatus) {
        return "SNMP_ERROR_" + (errorStatus >= 0 && errorStatus < ERROR_STATUS_KEYS.length
                ? ERROR_STATUS_KEYS[errorStatus] : "UNKNOWN_" + errorStatus);
    }

    public static String getSnmpv3ReportErrorMessage(PDU report) {
        return "SNMP_ERROR_REPORT";
    }

    /** noSuchObject, noSuchInstance and endOfMibView give SNMP_ERROR_NO_SUCH_OBJECT and so on. */
    public static String mapASNSyntaxIdentifierToSnmpErrorMessage(int syntax) {
        return "SNMP_ERROR_" + new Null(syntax).toString().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
    }
}
