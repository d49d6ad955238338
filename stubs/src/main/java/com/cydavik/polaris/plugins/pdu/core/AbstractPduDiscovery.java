// Stand-in for Polaris's own AbstractPduDiscovery, which cannot be had: the discovery job of a PDU plugin.
package com.cydavik.polaris.plugins.pdu.core;

import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public abstract class AbstractPduDiscovery {
    public abstract boolean supportsSystemObjectId(String sysObjectId);
    public abstract DiscoverResults discover(Identity identity, String sysObjectId);
}
