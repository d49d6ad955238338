// Stand-in for Polaris's own AccountFactory, which cannot be had: the credentials configured for a PDU.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public interface AccountFactory {

    enum AccountType { SNMP, SNMPV3 }

    Credentials getCredentials(AccountType type, Identity identity) throws PluginApiPersistenceException;
}
