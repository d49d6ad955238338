/*
 * Polls a power distribution unit over SNMP and returns the result as a PduDescriptor inside
 * PollResults. doPoll resolves the unit's address and model and looks up SNMPv3 credentials,
 * falling back to plain SNMP. It then has CyberswitchingDataCollector read a map of system-level
 * values and a set of outlets. A descriptor is loaded from a per-model XML resource, or a default
 * one, through the framework's static descriptor cache. When that descriptor is flagged as a
 * default model, its inlets and outlets are rebuilt from the collected data with empty meters,
 * which the populate methods then fill with readings, so building must come before populating.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.ActivePowerMeter;
import com.cydavik.polaris.data.pdudescriptor.ApparentPowerMeter;
import com.cydavik.polaris.data.pdudescriptor.CurrentMeter;
import com.cydavik.polaris.data.pdudescriptor.Inlet;
import com.cydavik.polaris.data.pdudescriptor.InletMeters;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.InletPoleMeters;
import com.cydavik.polaris.data.pdudescriptor.InletPoles;
import com.cydavik.polaris.data.pdudescriptor.Inlets;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.OutletMeters;
import com.cydavik.polaris.data.pdudescriptor.OutletSensors;
import com.cydavik.polaris.data.pdudescriptor.Outlets;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.PowerFactorMeter;
import com.cydavik.polaris.data.pdudescriptor.Property;
import com.cydavik.polaris.data.pdudescriptor.ReadingValue;
import com.cydavik.polaris.data.pdudescriptor.SwitchStateSensor;
import com.cydavik.polaris.data.pdudescriptor.types.InletType;
import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.data.pdudescriptor.types.OutletType;
import com.cydavik.polaris.data.pdudescriptor.types.PoleLabel;
import com.cydavik.polaris.data.pdudescriptor.utils.PduDescriptorHelper;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractPduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Constants;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.data.PollResults;
import com.cydavik.polaris.plugins.pdu.core.AbstractPduPoller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Poller for this plugin's PDUs. It keeps no instance state, so each poll works only from the
 * identity it is given and from the framework factories' singletons.
 */
public class Poller extends AbstractPduPoller {

	// Log category pushed as a prefix while polling a PDU
	private static final String LOG4J_CATEGORY = "Polaris.Cyberswitching.Plugin";
	
	// Default model name for dynamic PDU descriptor configuration
	public static final String PDU_DEFAULT_MODEL_NAME = "Cyberswitching-Default";

	/**
	 * Runs a full poll and always returns a PollResults object. The status starts as Unknown and
	 * ends as Failed when no model name or descriptor can be had, Failed_NoCredentials when no
	 * credentials are found, or Success. Success is also used when the unit gives no system info,
	 * but then the descriptor is marked LOSTCOMM.
	 */
	@Override
	public PollResults doPoll(Identity identity) {
		// The prefix is pushed before the try so that the finally block pops it exactly once,
		// including on each early return inside the try.
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		PollResults pollResults = new PollResults();
		
			// Set poll status to Unknown by default
			pollResults.setPollStatus(Constants.PollStatusEnum.Unknown);
		try {
			
			// Get IP address
			IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
			// The address is resolved before the model check because it is needed for logging and
			// is stamped onto every descriptor this method returns.
			String ipAddress = identityFactory.getIpAddress(identity);
			
			ThreadLogger log = ThreadLogger.getLogger(getClass());
			if (log.isInfoEnabled()) {
				log.info("doPoll: " + Poller.class.getName() + ".doPoll() for target " + identity.toString() + " : " + ipAddress);
			}
			
			// Get model name
			String modelName = identityFactory.getModelName(identity);
			if (modelName == null) {
				log.error("Failed to perform poll of system " + identity.toString() + " reason: Unable to retrieve model name");
				pollResults.setPollStatus(Constants.PollStatusEnum.Failed);
				return pollResults;
			}
			
			// Lookup credentials - SNMP
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			Credentials credentials = null;
			try {
				// SNMPv3 is preferred and plain SNMP is tried only when the v3 lookup returns
				// null. If the v3 lookup throws, the catch skips the SNMP lookup as well,
				// credentials stay null, and the poll ends with Failed_NoCredentials.
				credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
				if (credentials == null)
	                credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
			} catch (PluginApiPersistenceException e) {
				log.error("PluginApiPersistenceException while attempting to retreive PDU " + AccountFactory.AccountType.SNMP +
						" credentials", e);
			}
			if(credentials == null) {
				log.error("Failed to perform poll of system " + identity.toString() + " reason: Failed to retrieve credentials");
				pollResults.setPollStatus(Constants.PollStatusEnum.Failed_NoCredentials);
				return pollResults;
			}
			log.info("doPoll: successfully retrieved credentials for system " + identity.toString());

			// Collect necessary base PDU info
			CyberswitchingDataCollector collector = new CyberswitchingDataCollector();
			// A null or empty map means the unit did not answer. That map is the gate for the rest
			// of the poll, so later steps can assume at least one system value is present.
			Map<String,String> collectedSystemInfo = collector.collectSystemLevelInfo(ipAddress, credentials);
			if (collectedSystemInfo == null || collectedSystemInfo.size() <= 0) {
				// Failed to retrieve any basic system level info, return basic PDU descriptor
				log.error("Failed to retrieve system level info from " + ipAddress);
				// Communication is reported as lost on the unit rather than as a failed poll. The
				// caller still gets a descriptor built only from the static XML, with this address
				// and a LOSTCOMM status.
				pollResults.setPollStatus(Constants.PollStatusEnum.Success);
				PduDescriptor pduDescriptor = getStaticPduDescriptor(modelName);
				pduDescriptor.getUnit().setIpAddress(ipAddress);
				pduDescriptor.getUnit().setOperationalStatus(OperationalStatusTypes.LOSTCOMM);
				pollResults.setPduDescriptor(pduDescriptor);
				return pollResults;
			}
			
			// Collect outlet info
			Outlets collectedOutlets = collector.getOutlets(ipAddress, credentials);
			if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0) {
				log.warn("Failed to retrieve outlet info from " + ipAddress + 
						", proceeding with populating PDU descriptor");
			}
			
			// Passing the collected data lets the overload skip re-reading system info, because
			// the map is non-empty here. Outlets are read again only when this first attempt came
			// back empty, and the overload repeats the credential lookup on its own.
			PduDescriptor pduDescriptor = getDynamicPduDescriptor(modelName, identity, collectedSystemInfo, collectedOutlets);
	
			if (pduDescriptor == null) {
				log.error("Failed to perform poll of system " + identity.toString() + " reason: Failed to retrieve system's PduDescriptor");
				pollResults.setPollStatus(Constants.PollStatusEnum.Failed);
				return pollResults;
			}
			
			if (log.isInfoEnabled())
				log.info("doPoll: Have base PDU descriptor, manufacturer: " + pduDescriptor.getUnit().getManufacturer() + 
					", model: " + pduDescriptor.getUnit().getModel());
			
			// The IP is set after the descriptor is built, so whatever address the XML or cache
			// held is replaced by the one just resolved.
			pduDescriptor.getUnit().setIpAddress(ipAddress);
	
			// Populate descriptor
			populatePduDescriptor(identity, pduDescriptor, collectedSystemInfo, collectedOutlets);

			// Return results
			pollResults.setPduDescriptor(pduDescriptor);
			// Success is set only after populating finishes, so the earlier Unknown status remains
			// only if a step before this point throws.
			pollResults.setPollStatus(Constants.PollStatusEnum.Success);
		
			log.info("Poll of PDU at " + ipAddress + " completed successfully.");
		} finally {
			ThreadLogger.popPrefix();
		}
		
		return pollResults;
	}
	
	/**
	 * Readings-only polls are not handled here. This method logs an error and hands the caller
	 * null rather than a PollResults object.
	 */
	@Override
	public PollResults doReadingsOnlyPoll(Identity identity) {
		// Not implemented in this plugin
		ThreadLogger.getLogger(Poller.class).error("Plugin does not support 'readings-only' polls");
		return null;
	}

	/**
	 * Return a static PDU descriptor for the given PDU model name.  This will first look in the in-memory
	 * static descriptor cache of the framework.  If this is the first time the plugin attempts to retrieve a
	 * PDU descriptor for the given model, it will proceed to attempt to find an XML file containing the given
	 * model's static PDU descriptor.  If found, the plugin will unmarshall the XML file into a PduDescriptor
	 * object and load the static PDU descriptor cache.  Subsequent attempts to retrieve a PduDescriptor for
	 * a known model will then return from the cache.  If the plugin does not contain an XML file for a given
	 * PDU model, it will retrieve the default descriptor XML file for the plugin.
	 * 
	 * @param modelName The model name of the system being polled
	 * @return PduDescriptor - If no static PDU descriptor is found a null object will be returned
	 */
	public PduDescriptor getStaticPduDescriptor(String modelName) {
		// Looks up by model name in the framework cache first, and only reads XML resources from
		// this class's loader on a cache miss.
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {
			ThreadLogger log = ThreadLogger.getLogger(getClass());
			
			PduDescriptorFactory descriptorFactory = AbstractPduDescriptorFactory.getInstance();
			PduDescriptor descriptor = descriptorFactory.getCachedStaticPduDescriptor(modelName);
			if (descriptor == null) {
	
				// Resources are found by exact model name, e.g. model "X" maps to
				// pduDescriptors/X.xml, so the polled name must match the file name character for
				// character.
				InputStream inputStream = getClass().getClassLoader().getResourceAsStream("pduDescriptors/" + modelName + ".xml");
				if(inputStream == null) {
					log.info("Plugin does not contain a PDU descriptor XML document for model " + modelName + ", checking for default descriptor");
					inputStream = getClass().getClassLoader().getResourceAsStream("pduDescriptors/" + PDU_DEFAULT_MODEL_NAME + ".xml");
					if(inputStream == null) {
						log.error("Plugin does not contain a PDU descriptor XML document for model " + PDU_DEFAULT_MODEL_NAME);
					} else {
						log.warn("Using default PDU descriptor for PDU model " + modelName);
					}
				} 
				
				if (inputStream != null)
					descriptor = AbstractPduDescriptorFactory.getInstance().updateStaticPduDescriptorCacheFromStream(modelName, inputStream);
				
			}
			
			// A descriptor loaded from the default file takes on the polled model name, so the
			// unit reports its real model and not the default name.
			if (descriptor != null && descriptor.getUnit().isIsDefaultModel()) {
				descriptor.getUnit().setModel(modelName);
			}
			
			return descriptor;
			
		} finally {
			ThreadLogger.popPrefix();
		}
	}
	
	/**
	 * Return a dynamic PDU descriptor for the given PDU model name.  This will first attempt to retrieve
	 * a static PDU descriptor for the given model name, then populate the descriptor's inlets and 
	 * outlets with SNMP-collected data.
	 * 
	 * @param modelName The model name of the system being polled
	 * @param identity Identity of the PDU to be polled
	 * @return PduDescriptor - If no static PDU descriptor is found a null object will be returned
	 */
	public PduDescriptor getDynamicPduDescriptor(String modelName, Identity identity) {
		// Builds a descriptor without any data collected beforehand. For non-default models this
		// comes down to the static lookup; for default models it does its own credential lookup
		// and SNMP collection.
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {
			ThreadLogger log = ThreadLogger.getLogger(getClass());
			
			if (log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: model name: " + modelName);

			// Lookup model descriptor
			PduDescriptor pduDescriptor = getStaticPduDescriptor(modelName);
			if(pduDescriptor == null) {
				log.error("Failed to unmarshall static PDU descriptor XML file for model: " + modelName);
				return null;
			}

			log.info("doPoll: Have static PDU descriptor, manufacturer: " + pduDescriptor.getUnit().getManufacturer() + 
					", model: " + pduDescriptor.getUnit().getModel());

			if (log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: successfully generated base pdu descriptor...");
			
			// Models with their own XML are taken as complete and returned without contacting the
			// unit. Only default-model descriptors have their inlets and outlets rebuilt from live
			// data.
			if(!pduDescriptor.getUnit().isIsDefaultModel()) {
				return pduDescriptor;
			}
			
			// generate a dynamic descriptor

			// Lookup credentials - SNMP
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			Credentials credentials = null;
			try {
				// This is the same SNMPv3-then-SNMP lookup as in doPoll; when an exception is
				// caught, credentials stay null and the method returns null.
				credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
				if(credentials == null)
	                credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
			} catch (PluginApiPersistenceException e) {
				log.error("PluginApiPersistenceException while attempting to retreive PDU " + AccountFactory.AccountType.SNMP +
						" credentials", e);
			}
			if(credentials == null) {
				log.error("Failed to retrieve credentials.");
				return null;
			}
			if (log.isInfoEnabled())
				log.info("getDynamicPduDescriptor: successfully retrieved credentials for system " + identity.toString());

			String ipAddress = AbstractIdentityFactory.getInstance().getIpAddress(identity);
			CyberswitchingDataCollector collector = new CyberswitchingDataCollector();
			Map<String,String> collectedSystemInfo = collector.collectSystemLevelInfo(ipAddress, credentials);
			if (collectedSystemInfo == null || collectedSystemInfo.size() <= 0) {
				// Failed to retrieve any basic system level info, return basic PDU descriptor
				log.error("getDynamicPduDescriptor: Failed to retrieve system level information via SNMP.");
				// The default descriptor goes back as read from XML, with its inlets and outlets
				// not rebuilt, because no system values are available to shape them.
				return pduDescriptor;
			}
			
			// Collect outlet info
			Outlets collectedOutlets = collector.getOutlets(ipAddress, credentials);
			if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0) {
				log.warn("Failed to retrieve outlet info from " + ipAddress + 
						", proceeding with dynamic PDU descriptor generation");
			}
			
			if (log.isInfoEnabled()) {
				log.info("getDynamicPduDescriptor: Have static PDU descriptor, manufacturer: " + pduDescriptor.getUnit().getManufacturer() + 
					", model: " + pduDescriptor.getUnit().getModel());
	
				if (log.isDebugEnabled())
					log.debug("getDynamicPduDescriptor: successfully generated base pdu descriptor...");
			}
			
			if (log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: adding inlets to dynamic PDU descriptor...");
			// Inlets must be added before the phase check below, because the phase is derived from
			// the inlet poles built here.
			addInletsToDynamicPduDescriptor(pduDescriptor, collectedSystemInfo);
	
			if (log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: adding outlets to dynamic PDU descriptor...");
			// When no outlets were collected, this call leaves the XML's own outlets in place
			// instead of clearing them.
			addOutletsToDynamicPduDescriptor(pduDescriptor, collectedOutlets);
			

			// A phase already set by the XML is kept; only a missing phase is derived from the
			// inlet information.
			if (pduDescriptor.getUnit().getPhase() == null) {
				// Add phase information if missing 
				pduDescriptor.getUnit().setPhase(AbstractPduDescriptorFactory.getInstance().determinePhaseTypeFromInletInfo(pduDescriptor));
			}
			
			return pduDescriptor;
			
		} finally {
			ThreadLogger.popPrefix();
		}
	}


	/**
	 * Returns the dynamic PDU descriptor for the given model name.
	 * 
	 * @param modelName The model name of the system being polled
	 * @param identity Identity of the PDU to be polled
	 * @param collectedSystemInfo Map of system level information previously collected from a PDU
	 * @param collectedOutlets Collection of previously collected outlets from a PDU
	 * @return PduDescriptor - If no static PDU descriptor is found a null object will be returned
	 */
	public PduDescriptor getDynamicPduDescriptor(String modelName, Identity identity,
			Map<String, String> collectedSystemInfo, Outlets collectedOutlets) {

		// Same flow as the two-argument overload, but it reuses system info and outlets the caller
		// has already collected and queries the unit only for whichever of the two is null or
		// empty.
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {
			ThreadLogger log = ThreadLogger.getLogger(getClass());
			
			if (log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: model name: " + modelName);

			// Lookup model descriptor
			PduDescriptor pduDescriptor = getStaticPduDescriptor(modelName);
			if(pduDescriptor == null) {
				log.error("Failed to unmarshall static PDU descriptor XML file for model: " + modelName);
				return null;
			}

			log.info("doPoll: Have static PDU descriptor, manufacturer: " + pduDescriptor.getUnit().getManufacturer() + 
					", model: " + pduDescriptor.getUnit().getModel());

			if (log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: successfully generated base pdu descriptor...");
			
			// Static (non-default) descriptors are returned before the credential lookup, so the
			// collected data passed in is not used for them here.
			if(!pduDescriptor.getUnit().isIsDefaultModel()) {
				return pduDescriptor;
			}
			
			// generate a dynamic descriptor

			// Lookup credentials - SNMP
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			Credentials credentials = null;
			try {
				credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
				if(credentials == null)
	                credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
			} catch (PluginApiPersistenceException e) {
				log.error("PluginApiPersistenceException while attempting to retreive PDU " + AccountFactory.AccountType.SNMP +
						" credentials", e);
			}
			if(credentials == null) {
				log.error("Failed to retrieve credentials.");
				return null;
			}
			if (log.isInfoEnabled())
				log.info("getDynamicPduDescriptor: successfully retrieved credentials for system " + identity.toString());

			String ipAddress = AbstractIdentityFactory.getInstance().getIpAddress(identity);
			CyberswitchingDataCollector collector = new CyberswitchingDataCollector();
			// Get System level info
			if (collectedSystemInfo == null || collectedSystemInfo.size() == 0) {
				collectedSystemInfo = collector.collectSystemLevelInfo(ipAddress, credentials);
				if (collectedSystemInfo == null || collectedSystemInfo.size() == 0 ) {
					log.error("getDynamicPduDescriptor: Failed to retrieve system level information via SNMP.");
					return pduDescriptor;
				}
			}
			
			// Collect outlet info if needed
			if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0) {
				collectedOutlets = collector.getOutlets(ipAddress, credentials);
				if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0) {
					log.warn("Failed to retrieve outlet info from " + ipAddress + 
							", proceeding with dynamic PDU descriptor generation");
				}
			}
			
			if (log.isInfoEnabled()) {
				log.info("getDynamicPduDescriptor: Have static PDU descriptor, manufacturer: " + pduDescriptor.getUnit().getManufacturer() + 
					", model: " + pduDescriptor.getUnit().getModel());
	
				if (log.isDebugEnabled())
					log.debug("getDynamicPduDescriptor: successfully generated base pdu descriptor...");
			}
			
			if (log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: adding inlets to dynamic PDU descriptor...");
			// This runs in the same order as the other overload: inlets, then outlets, then phase,
			// because the phase lookup reads the inlets just set.
			addInletsToDynamicPduDescriptor(pduDescriptor, collectedSystemInfo);
	
			if (log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: adding outlets to dynamic PDU descriptor...");
			addOutletsToDynamicPduDescriptor(pduDescriptor, collectedOutlets);
			

			if (pduDescriptor.getUnit().getPhase() == null) {
				// Add phase information if missing 
				pduDescriptor.getUnit().setPhase(AbstractPduDescriptorFactory.getInstance().determinePhaseTypeFromInletInfo(pduDescriptor));
			}
			
			return pduDescriptor;
			
		} finally {
			ThreadLogger.popPrefix();
		}
	}


	/**
	 * Add collected inlet info to dynamic PDU descriptor
	 * 
	 * @param pduDescriptor
	 * @param collectedSystemInfo
	 */
	private void addInletsToDynamicPduDescriptor(PduDescriptor pduDescriptor, Map<String, String> collectedSystemInfo) {
		
		// Always builds exactly one inlet, ordinal 1 and label I1, and it replaces any inlets the
		// descriptor held. Its meters and poles carry no readings; populateInletInfo adds them
		// later.
		Inlets inlets = new Inlets();
		Inlet inlet = new Inlet();
		inlet.setOrdinal(1);
		inlet.setLabel("I1");
		inlet.setType(InletType.UNKNOWN);
		
		InletPoles poles = new InletPoles();
		int poleCount = 0;

		// Create empty meters
		if (collectedSystemInfo.get(CyberswitchingDataCollector.KEY_UNIT_CURRENT) != null) {
			InletMeters iMeters = new InletMeters();
	
			ActivePowerMeter aMeter = new ActivePowerMeter();
			aMeter.setDecimalDigits(2);
			ApparentPowerMeter apMeter = new ApparentPowerMeter();
			apMeter.setDecimalDigits(2);
			PowerFactorMeter pfMeter = new PowerFactorMeter();
			pfMeter.setDecimalDigits(2);
			
			iMeters.setActivePowerMeter(aMeter);
			iMeters.setApparentPowerMeter(apMeter);
			iMeters.setPowerFactorMeter(pfMeter);
			
			inlet.setMeters(iMeters);
		}

		// Determine phase configuration used and create inlet poles accordingly 
		
		if (collectedSystemInfo.get(CyberswitchingDataCollector.KEY_PHASE_1_STATUS_LOAD) != null) {
			poleCount += 1;
			InletPole pole = PduDescriptorHelper.createInletPole(1, PoleLabel.P1, LineIdentifiers.L1);
			
			InletPoleMeters meters = new InletPoleMeters();
			CurrentMeter cMeter = new CurrentMeter();
			cMeter.setDecimalDigits(2);
			meters.setCurrentMeter(cMeter);
			
			pole.setMeters(meters);
			poles.addPole(pole);
		}
		if (collectedSystemInfo.get(CyberswitchingDataCollector.KEY_PHASE_2_STATUS_LOAD) != null) {
			poleCount += 1;
			InletPole pole = PduDescriptorHelper.createInletPole(2, PoleLabel.P2, LineIdentifiers.L2);
			
			InletPoleMeters meters = new InletPoleMeters();
			CurrentMeter cMeter = new CurrentMeter();
			cMeter.setDecimalDigits(2);
			meters.setCurrentMeter(cMeter);
			
			pole.setMeters(meters);
			poles.addPole(pole);
		}
		if (collectedSystemInfo.get(CyberswitchingDataCollector.KEY_PHASE_3_STATUS_LOAD) != null) {
			poleCount += 1;
			InletPole pole = PduDescriptorHelper.createInletPole(3, PoleLabel.P3, LineIdentifiers.L3);
			
			InletPoleMeters meters = new InletPoleMeters();
			CurrentMeter cMeter = new CurrentMeter();
			cMeter.setDecimalDigits(2);
			meters.setCurrentMeter(cMeter);
			
			pole.setMeters(meters);
			poles.addPole(pole);
		}
		
		// Add neutral line
		poleCount += 1;
		InletPole pole = PduDescriptorHelper.createInletPole(poleCount, PoleLabel.GND, LineIdentifiers.NEUTRAL);
		poles.addPole(pole);
		
		
		inlet.setPoles(poles);
		inlets.addInlet(inlet);
		
		pduDescriptor.setInlets(inlets);

	}

	
	/**
	 * Add collected outlet info to dynamic PDU descriptor
	 * 
	 * @param pduDescriptor
	 * @param collectedOutlets
	 */
	private void addOutletsToDynamicPduDescriptor(PduDescriptor pduDescriptor, Outlets collectedOutlets) {
		ThreadLogger log = ThreadLogger.getLogger(getClass());	
		// With nothing collected the method returns without changing the descriptor, so outlets
		// defined in the static XML stay as they were.
		if (collectedOutlets == null || collectedOutlets.getOutletCount() == 0) {
			log.info("addOutletsToDynamicPduDescriptor: No collected outlet info to add, skipping...");
			return;
		}

		Outlets outlets = new Outlets();

		// The collected outlets are copied in their original order into new Outlet objects. Only
		// ordinal, label and name carry over; the type is fixed to UNKNOWN, and each copy gets an
		// empty current meter for populateOutletInfo to fill.
		for (Outlet collectedOutlet : collectedOutlets.getOutlet()) {
			Outlet outlet = new Outlet();
			
			// create meters
			OutletMeters outletMeters = new OutletMeters();
			CurrentMeter cMeter = new CurrentMeter();
			cMeter.setDecimalDigits(2);
			outletMeters.setCurrentMeter(cMeter);
			
			outlet.setMeters(outletMeters);

			// populate with static info:
			outlet.setOrdinal(collectedOutlet.getOrdinal());
			outlet.setLabel(collectedOutlet.getLabel());
			outlet.setType(OutletType.UNKNOWN);
			outlet.setName(collectedOutlet.getName());

			// The outlet is added to the list before its sensors are attached. This has the same
			// effect either way, because the sensors are set on the same object the list already
			// holds.
			outlets.addOutlet(outlet);
			
			// Create sensors if needed
			if (collectedOutlet.getSensors() != null && collectedOutlet.getSensors().getSwitchStateSensor() != null) {
				OutletSensors sensors = new OutletSensors();
				SwitchStateSensor sensor = new SwitchStateSensor();
				sensors.setSwitchStateSensor(sensor);
				outlet.setSensors(sensors);
			}
		}
		
		pduDescriptor.setOutlets(outlets);
		
		return;
	}

	
	/**
	 * Fills a built descriptor with values from one poll. It stamps the current time and an OK
	 * status, copies the MIB-II system fields and firmware revision from the map (a missing key
	 * yields null), then fills inlet and outlet readings.
	 */
	private void populatePduDescriptor(Identity identity, PduDescriptor pduDescriptor, Map<String,String> collectedSystemInfo, Outlets collectedOutlets) {
		
		ThreadLogger log = ThreadLogger.getLogger(getClass());

		if (log.isDebugEnabled())
			log.debug("populatePduDescriptor: collected system info map: " + collectedSystemInfo);
		
		// Set poll time
		pduDescriptor.setPollTime(new Date());
		pduDescriptor.getUnit().setOperationalStatus(OperationalStatusTypes.OK);

		// The unit's property list is replaced, not appended to, with a single SNMP.ModelName
		// entry whose value is the system description.
		List<Property> properties = new ArrayList<Property>(1);
		Property model = new Property();
		model.setName("SNMP.ModelName");
		model.setValue(collectedSystemInfo.get(CyberswitchingDataCollector.KEY_MIB2_SYSTEM_DESC));
		properties.add(model);
		pduDescriptor.getUnit().setProperty(properties);

		pduDescriptor.getUnit().setName(collectedSystemInfo.get(CyberswitchingDataCollector.KEY_MIB2_SYSTEM_NAME));
		pduDescriptor.getUnit().setContact(collectedSystemInfo.get(CyberswitchingDataCollector.KEY_MIB2_SYSTEM_CONTACT));
		pduDescriptor.getUnit().setLocation(collectedSystemInfo.get(CyberswitchingDataCollector.KEY_MIB2_SYSTEM_LOCATION));
		pduDescriptor.getUnit().setDescription(collectedSystemInfo.get(CyberswitchingDataCollector.KEY_MIB2_SYSTEM_DESC));
		pduDescriptor.getUnit().setFirmwareRevision(collectedSystemInfo.get(CyberswitchingDataCollector.KEY_APC_FIRMWARE_VERSION));
		
		populateInletInfo(collectedSystemInfo, pduDescriptor);
		
		populateOutletInfo(collectedOutlets, pduDescriptor);
	}


	/**
	 * Matches each outlet defined in the descriptor to a collected outlet and copies its name,
	 * first current reading and switch state into it. Defined outlets with no match keep their
	 * static values.
	 */
	private static void populateOutletInfo(Outlets collectedOutlets,
			PduDescriptor pduDescriptor) {
		ThreadLogger log = ThreadLogger.getLogger(Poller.class);
		
		if (log.isDebugEnabled())
			log.debug("populateOutletInfo: populating outlet info...");
		
		OutletMeters definedMeters;
		Outlets definedOutlets = pduDescriptor.getOutlets();
		if (definedOutlets == null) {
			if (log.isDebugEnabled())
				log.debug("populateOutletInfo: PDU descriptor does not contain any outlets to be populated...");
			return;
		}
			
		for (Outlet descriptorOutlet : definedOutlets.getOutlet()) {
			if (log.isDebugEnabled())
				log.debug("populateOutletInfo: processing descriptor outlet " + descriptorOutlet.getOrdinal());
			// Matching is by position: descriptor outlet ordinal n reads collected index n-1. For
			// example, ordinal 3 reads the third collected outlet, so this relies on the collected
			// list being ordered by ordinal starting at 1.
			Outlet collectedOutlet = collectedOutlets != null ? collectedOutlets.getOutlet(descriptorOutlet.getOrdinal() - 1) : null;
			if(collectedOutlet == null) {
				log.warn("Unable to find matching collected outlet for descriptor outlet " + descriptorOutlet.getOrdinal());
				continue;
			}
			
			descriptorOutlet.setName(collectedOutlet.getName());
	
			// Populate outlet meters
			definedMeters = descriptorOutlet.getMeters();
			CurrentMeter definedCurrentMeter = definedMeters.getCurrentMeter();
			OutletMeters actualOutletMeter =  collectedOutlet.getMeters();
			if(actualOutletMeter != null) {
				CurrentMeter actualCurrentMeter = actualOutletMeter.getCurrentMeter();
				// Only the first collected reading is copied. When there is none, the defined
				// meter gets no reading and keeps whatever availability it already had.
				if(actualCurrentMeter != null && actualCurrentMeter.getReadingValuesCount() > 0) {
					ReadingValue rValue = actualCurrentMeter.getReadingValues(0);
					definedCurrentMeter.addReadingValues(rValue);
					definedCurrentMeter.setAvailable(true);
				}
			} 

			// A defined outlet without a switch-state sensor is left as it is. A defined sensor
			// whose collected outlet lacks one is marked not available rather than given a state.
			OutletSensors definedSensors = descriptorOutlet.getSensors();
			if (definedSensors == null) {
				if (log.isDebugEnabled())
					log.debug("populateOutletInfo: No outlet sensors defined for outlet, skipping...");
				continue;
			}
			SwitchStateSensor definedSensor = definedSensors.getSwitchStateSensor();
			if (definedSensor == null) {
				if (log.isDebugEnabled())
					log.debug("populateOutletInfo: No switch state sensor defined for outlet, skipping...");
				continue;
			}
			
			OutletSensors collectedSensors = collectedOutlet.getSensors();
			if (collectedSensors == null) {
				if (log.isDebugEnabled())
					log.debug("populateOutletInfo: No outlet sensors collected for outlet, setting to not available...");
				definedSensor.setAvailable(false);
				continue;
			}
			
			SwitchStateSensor collectedSensor = collectedSensors.getSwitchStateSensor();
			if (collectedSensor == null) {
				if (log.isDebugEnabled())
					log.debug("populateOutletInfo: No switch state sensor collected for outlet, setting to not available...");
				definedSensor.setAvailable(false);
				continue;
			}
			
			definedSensor.setState(collectedSensor.getState());
			definedSensor.setAvailable(true);
		}
	}

	/**
	 * Fills inlet power meters and per-pole current meters from the system info map. It expects
	 * the descriptor to already hold an inlets collection.
	 */
	private static void populateInletInfo(Map<String, String> collectedSystemInfo, PduDescriptor pduDescriptor) {
		ThreadLogger log = ThreadLogger.getLogger(Poller.class);
		
		if (log.isDebugEnabled())
			log.debug("populateInletInfo: populating inlet info...");
		
		for (Inlet inlet : pduDescriptor.getInlets().getInlet()) {
			// populate inlet meters
			InletMeters meters = inlet.getMeters();
			if(meters != null) {
				PowerFactorMeter pFMeter = meters.getPowerFactorMeter();
				if(pFMeter != null) {
	                // The power factor is reported in thousandths, so "950" becomes 0.95. When the
	                // key is missing the meter is marked not available, yet a reading of 1.0 is
	                // still added. A parse failure leaves both the 1.0 default and the meter's
	                // earlier availability unchanged.
	                double powerFactor = 1.00;
                    try {
                    	String powerFactorValue = collectedSystemInfo.get(CyberswitchingDataCollector.KEY_POWER_FACTOR);
                        if(powerFactorValue != null) {
                        	powerFactor = Double.parseDouble(powerFactorValue) / 1000;
                        	pFMeter.setAvailable(true);
                        } else {
                        	pFMeter.setAvailable(false);
                        }
                    } catch (NumberFormatException nfe) {
                        log.warn("Invalid number in PowerFactor, setting default value=1.0", nfe);
                    }
                	ReadingValue rValue = new ReadingValue();
                	rValue.setValue(powerFactor);
                	pFMeter.addReadingValues(rValue);
				} 
				ActivePowerMeter aPMeter = meters.getActivePowerMeter();
				if(aPMeter != null) {
	                // As with the power factor, a reading is always added. It is 0.0 when the
	                // value is missing, in which case the meter is marked not available, or when
	                // the value cannot be parsed.
	                double activePower = 0.00;				
                    try {
                    	String activePowerValue = collectedSystemInfo.get(CyberswitchingDataCollector.KEY_ACTIVE_POWER);
                        if(activePowerValue != null) {
                        	activePower = Double.parseDouble(activePowerValue);
                        	aPMeter.setAvailable(true);
                        } else {
                        	aPMeter.setAvailable(false);
                        }
                    } catch (NumberFormatException nfe) {
                        log.warn("Invalid number in ActivePower, setting default value=0.0", nfe);
                    }
                	ReadingValue rValue = new ReadingValue();
                	rValue.setValue(activePower);
                	aPMeter.addReadingValues(rValue);
				} 
				ApparentPowerMeter apPMeter = meters.getApparentPowerMeter();
				if(apPMeter != null) {
	                // Apparent power follows the same rule as active power: it is taken as a plain
	                // number, and a missing or unparsable value leads to a 0.0 reading.
	                double apparentPower = 0.00;
	                try {
                    	String apparentPowerValue = collectedSystemInfo.get(CyberswitchingDataCollector.KEY_APPARENT_POWER);
                        if(apparentPowerValue != null) {
                        	apparentPower = Double.parseDouble(apparentPowerValue);
                        	apPMeter.setAvailable(true);
                        } else {
                        	apPMeter.setAvailable(false);
                        }
	                } catch (NumberFormatException nfe) {
	                    log.warn("Invalid number in ApparentPower, setting default value=0.0", nfe);
	                }
                	ReadingValue rValue = new ReadingValue();
                	rValue.setValue(apparentPower);
                	apPMeter.addReadingValues(rValue);
				} 
			}
			
			// Populate inlet pole current
			Double current = null;

			if(inlet.getPoles() != null) {
				for(InletPole inletPole : inlet.getPoles().getPole()) {
					// The current is reset for each pole so that a value parsed for one pole can
					// never be recorded on the next.
					current = null;
					if(inletPole.getLine().equals(LineIdentifiers.L1)) {
	                    String currentValue = collectedSystemInfo.get(CyberswitchingDataCollector.KEY_PHASE_1_STATUS_LOAD);
	                    if(currentValue != null) {
	                        try {
	                            current = Double.parseDouble(currentValue);
	                        } catch (NumberFormatException nfe) {
	                            log.warn("Invalid number in L1 current, setting default value=0.0", nfe);
	                            // After an unparsable current the pole's meter is skipped
	                            // entirely, so it gets no reading and its availability is not
	                            // changed.
	                            continue;
	                        }
	                    }
					} else if(inletPole.getLine().equals(LineIdentifiers.L2)) {
	                    String currentValue = collectedSystemInfo.get(CyberswitchingDataCollector.KEY_PHASE_2_STATUS_LOAD);
	                    if(currentValue != null) {
	                        try {
	                            current = Double.parseDouble(currentValue);
	                        } catch (NumberFormatException nfe) {
	                            log.warn("Invalid number in L2 current, setting default value=0.0", nfe);
	                            continue;
	                        }
	                    }
					} else if(inletPole.getLine().equals(LineIdentifiers.L3)) {
	                    String currentValue = collectedSystemInfo.get(CyberswitchingDataCollector.KEY_PHASE_3_STATUS_LOAD);
	                    if(currentValue != null) {
	                        try {
	                            current = Double.parseDouble(currentValue);
	                        } catch (NumberFormatException nfe) {
	                            log.warn("Invalid number in L3 current, setting default value=0.0", nfe);
	                            continue;
	                        }
	                    }
					} else if(inletPole.getLine().equals(LineIdentifiers.NEUTRAL)) {
						// not supported
						continue;
					} else if(inletPole.getLine().equals(LineIdentifiers.GND)) {
						// not supported
						continue;
					} else {
						log.warn("Unexpected PDU line identifier, skipping line: " + inletPole.getLine());
						continue;
					}

					InletPoleMeters inletPoleMeters = inletPole.getMeters();
					if(inletPoleMeters != null) {
						CurrentMeter currentMeter = inletPoleMeters.getCurrentMeter();
						if(currentMeter != null) {
                            // A phase whose load key is absent leaves the current null, so its
                            // meter is marked not available and gets no reading.
                            if(current != null) {
                            	if (log.isDebugEnabled())
                            		log.debug("populateInletInfo: Found Meter.. Setting Current to " + current +" Amps");
                                currentMeter.setAvailable(true);
                                ReadingValue rValue = new ReadingValue();
                                rValue.setValue(current);
                                currentMeter.addReadingValues(rValue);
                            } else {
                                currentMeter.setAvailable(false);
                            }
						}
					}
				}
			}
		}
		
	}
}
