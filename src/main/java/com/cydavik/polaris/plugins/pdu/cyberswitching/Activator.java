/*
 * Starts and stops this plugin's SNMP support as an OSGi bundle activator. The work is handed to
 * the parent class's activateSnmp and deactivateSnmp. Each call is wrapped in before and after log
 * lines under a thread-local log prefix.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.core.AbstractSnmpActivator;

import org.osgi.framework.BundleContext;

public class Activator extends AbstractSnmpActivator {

	private static final String LOG4J_CATEGORY = "Polaris.Cyberswitching.Plugin";

	@Override
	public void start(BundleContext context) throws Exception {
		// The prefix pushed here is popped at the end of the method, so every log line in between
		// carries this plugin's category.
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		ThreadLogger.getLogger(this.getClass()).info("Cyberswitching Plugin Activating");
		
		activateSnmp();
		
		ThreadLogger.getLogger(this.getClass()).info("Cyberswitching Plugin Activated");
		ThreadLogger.popPrefix();
	}
	
    @Override
	public void stop(BundleContext context) throws Exception {

    	ThreadLogger.pushPrefix(LOG4J_CATEGORY);
    	ThreadLogger.getLogger(this.getClass()).info("Cyberswitching Plugin Deactivating");
    	
    	deactivateSnmp();
    	
    	ThreadLogger.getLogger(this.getClass()).info("Cyberswitching Plugin Deactivated");
    	ThreadLogger.popPrefix();
	}

}
