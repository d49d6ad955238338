/*
 * Reports which PDU features this plugin offers for a given device identity. Every check answers
 * false except outlet power control. That check looks up the device's model name and IP address
 * through the shared identity factory and decides from the model's prefix. It pushes a
 * thread-local log prefix that a finally block pops, so the prefix is removed on every return or
 * exception.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.core.IPduCapabilities;

public class Capabilities implements IPduCapabilities {

    private static final String LOG4J_CATEGORY = "Polaris.Cyberswitching.Plugin";
	/**
	 * Compared with a case-sensitive startsWith, so "DUALCOM-8" matches while "dualcom-8" does
	 * not.
	 */
	private static final String DUALCOM_MODEL_PREFIX = "DUALCOM";

    public Capabilities() {
    }

	@Override
	public boolean supportsSingleSignOn(Identity identity) {
		return false;
	}

	@Override
	public boolean supportsFirmwareUpgrades(Identity identity) {
		return false;
	}

	@Override
	public boolean supportsBulkConfiguration(Identity identity) {
		return false;
	}
	
	@Override
	public boolean supportsOutletPowerControl(Identity identity) {
	    
        ThreadLogger.pushPrefix(LOG4J_CATEGORY);
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());

        try {
            boolean supportsPowerControl = true;
            
            IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
            // The IP address is fetched only for the error message logged when the model name is
            // missing.
            String ipAddr = identityFactory.getIpAddress(identity);
            String modelName = identityFactory.getModelName(identity);
            
            // Power control is assumed on all outlets unless the model is known
            // and is not a "DUALCOM" model.
            if (modelName==null) {
               // A null model name is logged as an error but still answers true, because the flag
               // keeps its starting value.
               log.error("Failed to retrieve model name for PDU at " + ipAddr);
            } else {
            	supportsPowerControl = modelName.startsWith(DUALCOM_MODEL_PREFIX);
            	// Checking isDebugEnabled first skips building the message string when debug
            	// logging is off.
            	if (log.isDebugEnabled() && !supportsPowerControl) {
            		log.debug("supportsOutletPowerControl: model " + modelName + " does NOT support outlet power control.");
            	}
            }

	        return supportsPowerControl;
        } finally {
            ThreadLogger.popPrefix();
        }
	}

	@Override
	public boolean supportsOutletRenaming(Identity identity) {
		return false;
	}
	
    @Override
    public boolean supportsReadingsOnlyPoll(Identity identity) {
    	return false;
    }
    
    @Override
    public boolean supportsDataLogging(Identity identity) {
    	return false;
    }    

    @Override
    public boolean supportsEnvironmentalSensorRenaming(Identity identity)
    throws PluginApiPersistenceException {
    	return false;
    }

    @Override
    public boolean supportsAdminCredentialCheck(Identity identity) throws PluginApiPersistenceException{
        return false;
    }

    @Override
    public boolean supportsInletLevelCurrentAndVoltage(Identity identity) throws PluginApiPersistenceException {
        return false;
    }

}
