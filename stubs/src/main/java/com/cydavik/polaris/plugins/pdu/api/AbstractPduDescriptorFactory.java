// Stand-in for Polaris's own AbstractPduDescriptorFactory, which cannot be had: holds the descriptor
// factory that the Polaris server installs for its plugins.
package com.cydavik.polaris.plugins.pdu.api;

public abstract class AbstractPduDescriptorFactory implements PduDescriptorFactory {

    private static PduDescriptorFactory s_instance;

    public static PduDescriptorFactory getInstance() {
        return s_instance;
    }

    public static void setInstance(PduDescriptorFactory instance) {
        s_instance = instance;
    }
}
