package com.cydavik.polaris.plugins.pdu.cyberswitching;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.Outlets;
import com.cydavik.polaris.data.pdudescriptor.SwitchStateSensor;
import com.cydavik.polaris.data.pdudescriptor.types.SensorStateType;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.core.IPduPowerControl;

import java.net.UnknownHostException;

/**
 * Plugin implementation of IPduPowerControl for CyberSwitching systems
 * accessible via SNMP.
 * 
 */
public class PowerControl implements IPduPowerControl {
	
	private static final String LOG4J_CATEGORY = "Polaris.Cyberswitching.Plugin";
	
	// Max amount of time to wait for an outlet cycle operation to complete when verifying 
	private static final long MAX_CYCLE_OPERATION_WAIT = 15 * 1000; // 15 seconds
		
	/**
	 * Called by PDU plugin manager in response to an outlet state change request. 
	 * 
	 * @param identity the identity
	 * @param outletId id of the outlet that is to be powered ON/OFF
	 * @param requestedState state (ON,OFF,CYCLE) to which we are to transition the outlet
	 * @throws PluginApiPersistenceException 
	 * @throws PluginApiActionException  
	 */
	@Override
	public void doOutletStateChange(Identity identity, int outletId, int requestedState) 
			throws PluginApiPersistenceException, PluginApiActionException {
		
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		
		try {
			
			ThreadLogger log = ThreadLogger.getLogger(this.getClass());
			
			if (log.isDebugEnabled())
				log.debug("doOutletStateChange: identity=" + identity + ", outletId=" + outletId + ", requestedState=" + requestedState);
			
			// retrieve the PDUs IP address from the identity
			String ipAddress = AbstractIdentityFactory.getInstance().getIpAddress(identity);
			
			// A null address is rejected before credentials are looked up or any SNMP request is
			// made.
			if(ipAddress == null) {
				throw new IllegalArgumentException("Failed to retrieve IP address of target PDU");
			}
			
			// Outlet ids are one-based and limited to 1 to 99. The verification loop below reads
			// index outletId - 1.
			if (outletId <= 0 || outletId >= 100)
				throw new IllegalArgumentException("Specified outlet id (" + outletId + ") is not supported");
			
			// retrieve the credentials from the provided identity 
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			
			Credentials credentials = null;
			try {
				credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
				
				if(credentials == null) {		
					credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
				}
			} catch (PluginApiPersistenceException e) {
				log.error("PluginApiPersistenceException while attempting to retreive PDU " + AccountFactory.AccountType.SNMP + " credentials", e);
				// The exception is rewrapped with the same message and keeps the original as its
				// cause.
				throw new PluginApiPersistenceException(e.getMessage(), e);
			}
			
			if (credentials == null){
				log.error("Failed to perform poll of system " + identity.toString() + " reason: Failed to retrieve credentials"); 
				throw new PluginApiPersistenceException("Failed to retrieve credentials for " + ipAddress); //TODO Should not be here, should be dealt earlier. 
			}
			
			log.info("doOutletStateChange: successfully retrieved credentials for system " + identity.toString());
			
			// translate requested outlet state (0=OFF, 1=ON, 2=CYCLE) into the device's values (1=OFF, 2=ON, 4=CYCLE)
			int requestedOutletState = CyberswitchingDataCollector.OUTLET_STATE_UNKNOWN;
			
			// Only requested states 0, 1 and 2 are mapped to a device value.
			switch (requestedState) {
			case 0:
				requestedOutletState = CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_OFF; 
				break;
			case 1:
				requestedOutletState = CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_ON; 
				break;
			case 2:
				requestedOutletState = CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_REBOOT; 
				break;
			}
			
			// set the outlet state
			CyberswitchingDataCollector collector = new CyberswitchingDataCollector();
			
			try {
				collector.setOutletState(ipAddress, credentials, outletId, requestedOutletState);
				
				if (log.isDebugEnabled())
					log.debug("doOutletStateChange: power state change succeeded!");
			} catch (UnknownHostException e) {
				log.error("Outlet power state change failed, reason: " + e.getLocalizedMessage());
				throw new PluginApiActionException(e.getLocalizedMessage(), e);
			} catch (SnmpProtocolException e) {
				log.error("Outlet power state change failed, reason: " + e.getLocalizedMessage());
				throw new PluginApiActionException(e.getLocalizedMessage(), e);
			}
			
			// verify the outlet was set to the expected state
			if(log.isDebugEnabled())
				log.debug("requestPowerStateChange: verifying new outlet state...");
			
			boolean done = false;
			// The clock starts after the set request returns, so the 15 second budget counts from
			// when the device accepted the command, not from method entry.
			long startMillis = System.currentTimeMillis();

			while (!done) {
				if(log.isDebugEnabled())
					log.debug("doOutletStateChange: retrieving outlet state from target via SNMP...");
				
				int outletState = CyberswitchingDataCollector.OUTLET_STATE_UNKNOWN;
				
				// Each pass re-reads the whole outlet table over SNMP. A null or empty table ends
				// the operation with a persistence exception.
				Outlets outlets = collector.getOutlets(ipAddress, credentials);
				
				if (outlets == null || outlets.getOutletCount() == 0)
					throw new PluginApiPersistenceException("Failed to retrieve outlet information for " + ipAddress);
				
				Outlet outlet = outlets.getOutlet(outletId - 1);
			
				SwitchStateSensor sensor = outlet.getSensors().getSwitchStateSensor();
				
				// device values: 2=ON, 1=OFF
				if (sensor.getState() == SensorStateType.CLOSED)
					outletState = CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_ON;
				else
					outletState = CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_OFF;
								
				if(log.isDebugEnabled())
					log.debug("doOutletStateChange: current state for outlet " + outletId + ": " + (outletState == CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_ON ? "ON" : "OFF"));
				
				switch (requestedState) {
				case 0:
					
					if (log.isDebugEnabled())
						log.debug("doOutletStateChange: requested state OFF...");
					
					// A mismatch on OFF or ON fails immediately, with no retry and no wait.
					if (outletState != CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_OFF) {
						log.error("doOutletStateChange: Outlet " + outletId + " state is " + outletState + ", but should be " + CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_OFF);
						Exception e = new SnmpProtocolException("SNMP_ERROR_POWER_CONTROL_STATE_VALIDATION_FAILED");
						throw new PluginApiActionException(e.getMessage(), e);
					} else {
						done = true;
					}
					break;
					
				case 1:
					
					if (log.isDebugEnabled())
						log.debug("doOutletStateChange: requested state ON...");
					
					if (outletState != CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_ON) {
						log.error("doOutletStateChange: Outlet " + outletId + " state is " + outletState + ", but should be " + CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_ON);
						Exception e = new SnmpProtocolException("SNMP_ERROR_POWER_CONTROL_STATE_VALIDATION_FAILED");
						throw new PluginApiActionException(e.getMessage(), e);
					} else {
						done = true;
					}
					break;
					
				case 2:
					
					if (log.isDebugEnabled())
						log.debug("doOutletStateChange: requested state CYCLE...");
					
					// For CYCLE, any ON reading ends verification, including one taken before the
					// device has actually switched off. An OFF reading is expected during the off
					// phase.
					if (outletState == CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_ON) {
						
						if (log.isDebugEnabled())
							log.debug("doOutletStateChange: outlet is ON, looks like we're done...");
						
						// we know the outlet is on, let's get out of here
						done = true;
					} else {
						if (log.isDebugEnabled())
							log.debug("doOutletStateChange: outlet is not yet ON, checking if we can wait any longer...");
						
						// the outlet has gone to the off state, but will be turned on again shortly
						
						// Amount of time we can spend waiting for outlet to turn ON
						long timeSinceRequestMillis = System.currentTimeMillis() - startMillis;
						// Elapsed time is only checked after a read that still shows OFF. A check
						// at 15000 ms or less still sleeps and reads again, so a failing cycle can
						// run about 18 seconds plus SNMP read time before it throws.
						if (timeSinceRequestMillis > MAX_CYCLE_OPERATION_WAIT) {
							// validation of outlet state failed
							log.error("doOutletStateChange: Outlet " + outletId + " state is " + outletState + ", but should be " + CyberswitchingDataCollector.OUTLET_STATE_IMMEDIATE_ON + " following cycle operation.");
							Exception e = new SnmpProtocolException("SNMP_ERROR_POWER_CONTROL_STATE_VALIDATION_FAILED");
							throw new PluginApiActionException(e.getMessage(), e);
						} else {
							try {
								if (log.isDebugEnabled())
									log.debug("doOutletStateChange: sleeping for 3 seconds before rechecking outlet state...");
								
								// There is a fixed 3 second gap between reads, so the 15 second
								// budget allows roughly six reads.
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								// stop waiting, and leave the interrupt for whoever cancelled the cycle
								Thread.currentThread().interrupt();
								throw new PluginApiActionException(e.getLocalizedMessage(), e);
							}
						}
					}
					break;
				}
			}
			
		} finally {
			ThreadLogger.popPrefix();
		}
	}
}
