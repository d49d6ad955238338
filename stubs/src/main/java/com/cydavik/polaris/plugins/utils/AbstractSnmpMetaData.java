// Stand-in for Polaris's own AbstractSnmpMetaData, which cannot be had: the base of the SNMP plugins'
// IPduMetaData, given the plugin's SnmpUtils and its log category.
package com.cydavik.polaris.plugins.utils;

import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.pdu.core.IPduMetaData;

public abstract class AbstractSnmpMetaData implements IPduMetaData {

    protected final SnmpUtils m_snmpUtils;
    protected final String m_logCategory;

    protected AbstractSnmpMetaData(SnmpUtils snmpUtils, String logCategory) {
        m_snmpUtils = snmpUtils;
        m_logCategory = logCategory;
    }
}
