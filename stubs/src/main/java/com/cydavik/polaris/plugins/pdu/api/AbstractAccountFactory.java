// Stand-in for Polaris's own AbstractAccountFactory, which cannot be had: holds the account factory
// that the Polaris server installs for its plugins.
package com.cydavik.polaris.plugins.pdu.api;

public abstract class AbstractAccountFactory implements AccountFactory {

    private static AccountFactory s_instance;

    public static AccountFactory getInstance() {
        return s_instance;
    }

    public static void setInstance(AccountFactory instance) {
        s_instance = instance;
    }
}
