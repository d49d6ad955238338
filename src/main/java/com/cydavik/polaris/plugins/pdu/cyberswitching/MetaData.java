/*
 * Renames a PDU outlet over SNMP. The constructor gives the base class SNMP utilities built on the
 * plugin activator's shared session, plus this plugin's log category. setOutletName checks the
 * outlet number, resolves the device IP address from the identity, uses SNMPv3 credentials or
 * falls back to plain SNMP ones, and hands the write to CyberswitchingDataCollector. SNMP and host
 * lookup failures are turned into PluginApiActionException.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.utils.AbstractSnmpMetaData;

import java.net.UnknownHostException;

/**
 * Plugin implementation of IPduMetaData interface for cyberswitching based PDUs.
 * 
 */
public class MetaData extends AbstractSnmpMetaData {
	
	private static final String LOG4J_CATEGORY = "Polaris.Cyberswitching.Plugin";

	public MetaData()
	{
		// The Activator instance and its SNMP session manager must be ready before any MetaData is
		// constructed, since the session is fetched here.
		super(new SnmpUtils(Activator.getInstance().getSnmpSessionManager().getSnmpSession()),
				 LOG4J_CATEGORY);
	}
	
	/**
	 * Sets the outlet name of the provided power outlet.
	 * 
	 * @param identity the identity
	 * @param outletId the outlet whose name is to be set
	 * @param newName the new name
	 * @throws PluginApiPersistenceException 
	 * @throws PluginApiActionException  
	 */
	@Override
	public boolean setOutletName(Identity identity, int outletId, String newName) 
			throws PluginApiPersistenceException, PluginApiActionException {
		
		// Pushed before the try so that the finally below pops exactly this prefix when the method
		// leaves the try block.
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		
		try {
			
			if (log.isDebugEnabled())
				log.debug("setOutletName: identity={0}, outletId={1}, newName={2}", new Object[] { identity, outletId, newName });
			
			// Only ids 1 to 99 are accepted; for example, 0 or 100 raise IllegalArgumentException,
			// which no catch below handles, so it reaches the caller unchanged.
			if (outletId <= 0 || outletId >= 100)
				throw new IllegalArgumentException("Specified outlet id (" + outletId + ") is not supported");
			
			// retrieve the PDUs IP address from the identity
			IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
			String ipAddress = identityFactory.getIpAddress(identity);
			
			log.info("setOutletName: resolved IP address {0} from identity", new Object[] { ipAddress });
		
			// retrieve the credentials from the provided identity 
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			Credentials credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
			
			// When the SNMPv3 lookup returns null, a second lookup asks for plain SNMP
			// credentials.
			if (credentials == null) {
				
				credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
				
				if(credentials == null) {
					log.error("Failed to set outlet name of pdu {0} reason: Failed to retrieve SNMP credentials", new Object[] {ipAddress});
					// Not caught below, so the caller sees this persistence error rather than an
					// action error.
					throw new PluginApiPersistenceException("Unable to retrieve SNMP credentials");
				}
			} 
			
			// set the outlet name
			CyberswitchingDataCollector updater = new CyberswitchingDataCollector();
			// The collector's boolean result is returned as is; its SNMP and unknown-host
			// exceptions are wrapped below, keeping the original as the cause.
			return updater.setOutletName(
					ipAddress, credentials, outletId, newName);   
			
		} catch (SnmpProtocolException e) {
			log.error("Set outlet name request failed, reason: {0}", new Object[] { e.getLocalizedMessage() });
			throw new PluginApiActionException(e.getLocalizedMessage(), e);
		} catch (UnknownHostException e) {
			log.error("Set outlet name request failed, reason: {0}", new Object[] { e.getLocalizedMessage() });
			throw new PluginApiActionException(e.getLocalizedMessage(), e);
		} finally {
			ThreadLogger.popPrefix();
		}
	}
}
