// Stand-in for Polaris's own IdentityFactory, which cannot be had: what Polaris knows of a managed PDU.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public interface IdentityFactory {
    String getIpAddress(Identity identity);
    String getModelName(Identity identity);
}
