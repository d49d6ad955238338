// Stand-in for a class of Polaris's own event data model, which cannot be had.
package com.cydavik.polaris.data.db.event;

public class EventConstants {

    /** The events that a PDU raises, each with the id of its event configuration. */
    public enum Name {
        inletOverCurrentCritical(1),
        inletOverCurrentWarning(2),
        outletOverCurrentWarning(3),
        outletUnderCurrentWarning(4),
        cbTripped(5);

        private final int m_configId;

        Name(int configId) {
            m_configId = configId;
        }

        public int getConfigId() {
            return m_configId;
        }
    }

    public enum ParamKey { current, outletLabel }
}
