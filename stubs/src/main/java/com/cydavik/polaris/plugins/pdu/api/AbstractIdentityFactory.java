// Stand-in for Polaris's own AbstractIdentityFactory, which cannot be had: holds the identity factory
// that the Polaris server installs for its plugins.
package com.cydavik.polaris.plugins.pdu.api;

public abstract class AbstractIdentityFactory implements IdentityFactory {

    private static IdentityFactory s_instance;

    public static IdentityFactory getInstance() {
        return s_instance;
    }

    public static void setInstance(IdentityFactory instance) {
        s_instance = instance;
    }
}
