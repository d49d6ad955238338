// Stand-in for Polaris's own IPduMetaData, which cannot be had: the outlet rename job of a PDU plugin.
package com.cydavik.polaris.plugins.pdu.core;

import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public interface IPduMetaData {
    boolean setOutletName(Identity identity, int outletId, String newName)
            throws PluginApiPersistenceException, PluginApiActionException;
}
