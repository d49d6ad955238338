// Stand-in for Polaris's own PluginApiActionException, which cannot be had.
package com.cydavik.polaris.plugins.pdu.api;

public class PluginApiActionException extends Exception {

    private static final long serialVersionUID = 1L;

    public PluginApiActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
