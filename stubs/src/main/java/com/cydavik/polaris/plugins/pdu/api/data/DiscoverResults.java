// Stand-in for Polaris's own DiscoverResults, which cannot be had: what a plugin's discovery found.
package com.cydavik.polaris.plugins.pdu.api.data;

import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;

public class DiscoverResults {

    private final Constants.DiscoverStatusEnum m_status;
    private final boolean m_discovered;
    private final String m_modelName;
    private final OperationalStatusTypes m_operationalStatus;

    public DiscoverResults(Constants.DiscoverStatusEnum status, boolean discovered, String modelName,
            OperationalStatusTypes operationalStatus) {
        m_status = status;
        m_discovered = discovered;
        m_modelName = modelName;
        m_operationalStatus = operationalStatus;
    }

    public Constants.DiscoverStatusEnum getStatus() { return m_status; }
    public boolean isDiscovered() { return m_discovered; }
    public String getModelName() { return m_modelName; }
    public OperationalStatusTypes getOperationalStatus() { return m_operationalStatus; }
}
