// Stand-in for Polaris's own PluginApiPersistenceException, which cannot be had.
package com.cydavik.polaris.plugins.pdu.api;

public class PluginApiPersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PluginApiPersistenceException(String message) {
        super(message);
    }

    public PluginApiPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
