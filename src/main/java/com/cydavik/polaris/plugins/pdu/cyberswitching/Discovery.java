package com.cydavik.polaris.plugins.pdu.cyberswitching;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Constants;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.core.AbstractPduDiscovery;

import java.util.Map;

/**
 * Claims a device in two steps: a cheap prefix check on the sysObjectId it is given, then an SNMP
 * read from the device itself that must show the same prefix before discovery reports success.
 */
public class Discovery extends AbstractPduDiscovery {
	
	private static final String LOG4J_CATEGORY = "Polaris.Cyberswitching.Plugin";

	private static final String CYBERSWITCHING_SYSTEM_OID_PREFIX = "1.3.6.1.4.1.14300.1.2";
	
	/**
	 * Always true, because both identifying and confirming a device go through SNMP.
	 */
	public boolean requiresSnmpProtocol(){
		return true;
	}

	@Override
	public boolean supportsSystemObjectId(String sysObjectId) {
		// This is a prefix match, so any object id under this subtree is accepted. A null
		// sysObjectId throws NullPointerException.
		if (sysObjectId.startsWith(CYBERSWITCHING_SYSTEM_OID_PREFIX)){
			return true;
		}
		return false;
	}
	
	/**
	 * Discovers a Plugin.
	 * 
	 * First we attempt to retrieve credentials for the device. If no credentials
	 * are configured then we simply return without the discovered flag set.
	 * After this we retrieve the ip address. Finally, if we have the proper
	 * credentials we will retrieve a value from the device via SNMP. The
	 * device is a CyberSwitching device if the retrieved string matches what we expect it to match. 
	 * 
	 * @param identity the identity
	 * @param sysObjectId the system object id
	 */
	public DiscoverResults discover(Identity identity, String sysObjectId) {
		
		// The matching popPrefix sits in the finally block, so every return path restores the
		// logging prefix.
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		
		try {

			ThreadLogger log = ThreadLogger.getLogger(this.getClass());
			
			if (log.isInfoEnabled()) {
				log.info("discover: " + Discovery.class.getName() + ".discover() for target " + identity.toString() + " : " + AbstractIdentityFactory.getInstance().getIpAddress(identity));
			}
			
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			Credentials deviceCredentials = null;
			
			try {
				
				// SNMPv3 credentials are tried first; SNMPv1 is only consulted when v3 returns
				// null.
				deviceCredentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
				
				if(deviceCredentials == null) {					
					if (log.isDebugEnabled())
						log.debug("Failed to find SNMPv3 credentials for " + identity + " falling back to SNMPv1");
					
					//Fall back to SNMPv1 since that is likely going to be why we failed
					deviceCredentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
					
					// SNMPv1 credentials that have no user name are treated as absent, so the
					// result is Failed_NoCredentials.
					if(deviceCredentials == null || deviceCredentials.getUserName() == null)
					{
						log.warn("The SNMPv1 credentials were null"); //Interesting case
						deviceCredentials = null;
					}
				}
				
				if (deviceCredentials == null){
					log.error("Failed to retrieve computer system info via SNMP, reason: Failed to retrieve credentials"); 
					return new DiscoverResults(Constants.DiscoverStatusEnum.Failed_NoCredentials, false, null, OperationalStatusTypes.NOAUTH);
				}
				
				log.info("discover: successfully retrieved SNMP credentials for system " + identity.toString());
			} catch (PluginApiPersistenceException e) {
				log.error("PersistenceException while attempting to perform discovery of system " + identity.toString(), e);
				// A persistence failure is reported as a NOAUTH result instead of being propagated
				// to the caller.
				return new DiscoverResults(Constants.DiscoverStatusEnum.Failed_NoCredentials, false, null, OperationalStatusTypes.NOAUTH);  //TODO we want to throw the exception to a level above the discover method in the calling stack.
			}
		
			IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();        
		
			CyberswitchingDataCollector collector = new CyberswitchingDataCollector();
			
			Map<String, String> values = collector.getDiscoveryInfo(AbstractIdentityFactory.getInstance().getIpAddress(identity), deviceCredentials);
			
			// A null or empty map means the device gave no answer, so the status is NOCONTACT
			// rather than OK.
			if (values == null || values.isEmpty())
				return new DiscoverResults(Constants.DiscoverStatusEnum.Failed, false, null, OperationalStatusTypes.NOCONTACT);
					
			if (isCyberSwitching(values)) {
				
				log.info("discover: Found a CyberSwitching Device at IP address " + identityFactory.getIpAddress(identity));
				
				String modelName = values.get(CyberswitchingDataCollector.KEY_MIB2_SYSTEM_DESC);
				
				// The device answered and matched, but no system description came back. The status
				// stays OK because contact succeeded, while discovery is still reported as Failed.
				if(modelName == null) {
					
					log.info("discover:  Model Name not Found");
					
					return new DiscoverResults(Constants.DiscoverStatusEnum.Failed, false,null, OperationalStatusTypes.OK);
				}
				
				log.info("discover: Retrieved model name=" + modelName);
				
				// The model name is the MIB-2 system description exactly as the device returned
				// it.
				return new DiscoverResults(Constants.DiscoverStatusEnum.Success, true, modelName, OperationalStatusTypes.OK);
				
			} else {
				
				log.warn("discover: Manufacturer id unavailable, unable to classify system.");
				
				// The device is reachable but belongs to another vendor, so the operational status
				// is still OK.
				return new DiscoverResults(Constants.DiscoverStatusEnum.Failed, false, null, OperationalStatusTypes.OK);
			}

		} finally {
			ThreadLogger.popPrefix();
		}
	}
	
	private boolean isCyberSwitching(Map<String, String> values) {
		
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		
		if (log.isDebugEnabled()) {
			log.debug("isCyberSwitching: Map values: ");
			for (String key : values.keySet())
				log.debug("          " + key + "=" + values.get(key));
		}
			
		// This checks the object id read back from the device, not the one passed into discover. A
		// null value stored under this key would throw.
		if (values.containsKey(CyberswitchingDataCollector.KEY_MIB2_SYSTEM_OBJECT_ID)) {
			
			String retrievedSysObjId = values.get(CyberswitchingDataCollector.KEY_MIB2_SYSTEM_OBJECT_ID);
			
			if (retrievedSysObjId.startsWith(CYBERSWITCHING_SYSTEM_OID_PREFIX))
				return true;
		}
		
		return false;
	}
}
