/*
 * Turns SNMP v1 traps from a power distribution unit into Event objects. trapToEvent accepts only
 * V1TRAP PDUs and passes them to convertV1Trap. That method stamps a new Event with time, trap
 * OID, PDU handle and source, then picks a decoder by the specific trap number. Each decoder sets
 * the event's config id and copies payload values into event params through varBindsToEventParams,
 * using the shared static OID-to-key map. An unknown PDU type or trap number yields null rather
 * than an exception.
 */
package com.cydavik.polaris.plugins.pdu.cyberswitching;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.db.event.Event;
import com.cydavik.polaris.data.db.event.EventConfig;
import com.cydavik.polaris.data.db.event.EventConstants;
import com.cydavik.polaris.data.db.event.EventConstants.Name;
import com.cydavik.polaris.data.db.event.EventConstants.ParamKey;
import com.cydavik.polaris.data.db.event.EventParam;
import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.pdu.core.IPduTrap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class Trap implements IPduTrap{

	private static final String LOG4J_CATEGORY = "Polaris.Cyberswitching.Plugin";
	
	/* 
	 * Specific trap number: the PDU current has exceeded the critical threshold
	 */
	private final static int PDU_CURRENT_CRITICAL = 10;
	
	/* 
	 * Specific trap number: the PDU current has exceeded the warning threshold
	 */
	private final static int PDU_CURRENT_WARNING = 11;	
	
	/* Specific trap numbers for outlet current warnings and tripped outlets */
	private final static int OUTLET_LOW_CURRENT_WARNING = 14;
	private final static int OUTLET_HIGH_CURRENT_WARNING = 15;
	private final static int OUTLET_TRIPPED = 16;
	
	/*
	 * Converting payload of traps to parameters
	 */
	private final static OID OID_OTOT_CURRENT_STR = new OID("1.3.6.1.4.1.14300.1.2.1.5");
	/**
	 * Both current OIDs map to the same key, so a trap carrying both produces two params named
	 * current.
	 */
	private final static OID OID_O_CURRENT_STR = new OID("1.3.6.1.4.1.14300.1.2.1.2.1.4");
	/**
	 * The tripped-outlet payload is stored under the outletLabel key, not a current key.
	 */
	private final static OID OID_OUTLET_TRIPPED = new OID("1.3.6.1.4.1.14300.1.2.3.2");
	
	/* SNMP V1 Map: OID to paramKey */
	private static final Map<OID, ParamKey> s_oidToParamMapV1;
	
	static {
		// Built once at class load and only read afterwards, so every decoder shares it. Since it
		// is a HashMap, the order of the produced params follows hash order, not insertion order.
		s_oidToParamMapV1 = new HashMap<OID, ParamKey>();
		s_oidToParamMapV1.put(OID_OTOT_CURRENT_STR, EventConstants.ParamKey.current);
		s_oidToParamMapV1.put(OID_O_CURRENT_STR, EventConstants.ParamKey.current);
		s_oidToParamMapV1.put(OID_OUTLET_TRIPPED, EventConstants.ParamKey.outletLabel);
	}
	
	/**
	 * Returns null for any PDU type other than V1TRAP, so callers must null-check. The PDU must
	 * not be null, as its type is read before any check.
	 */
	public Event trapToEvent(Identity id, PDU pdu) throws PluginApiPersistenceException, PluginApiActionException {
		
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		Event tmpEvent = null;
		
		try {
			if (log.isDebugEnabled()) log.debug("trapToEvent: converting trap from  pdu id " + id.getPduHandle());
		
			//decode v1 trap based on the trap type value
			switch(pdu.getType()){
			case PDU.V1TRAP:
				log.info("Received Trap and invoking convertV1Trap");
				tmpEvent = convertV1Trap(id, pdu);
				break;			
			default:
				log.info("trapToEvent: Invalid PDU type received (type=" + pdu.getType() +"), discarding.");
				tmpEvent = null;
				break;
			}
		} finally {
			// Popping in finally keeps the ThreadLogger prefix stack balanced even when
			// convertV1Trap throws IllegalArgumentException.
			ThreadLogger.popPrefix();
		}
		
		return tmpEvent;
	}

	@Override
	public boolean clearActiveEventsRegardlessOfThresholdTypeAndSeverity(EventConfig eventConfig) {
		// Returns false for every config, whatever is passed in.
		return false;
	}
	
	private Event convertV1Trap(Identity id, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if (log.isDebugEnabled()) log.debug("convertV1Trap: entering...");
		// A PDU whose type says V1TRAP but which is not a PDUv1 instance fails here with an
		// exception, not a null.
		if (!(snmpPdu instanceof PDUv1)) {
			throw new IllegalArgumentException("Only PDUv1 SNMP PDU's supported.");
		}

		PDUv1 snmpV1Pdu = (PDUv1)snmpPdu;
		OID enterpriseOID = snmpV1Pdu.getEnterprise();

		int genericTrap = snmpV1Pdu.getGenericTrap();
		int specificTrap = snmpV1Pdu.getSpecificTrap();

		if (log.isDebugEnabled()) log.debug("convertV1Trap: enterprise=" + enterpriseOID + ", generic=" + genericTrap + ", specifc=" + specificTrap);

		//From the enterprise OID and specific trap type construct the following
		String trapOidString = enterpriseOID.toString() + "." + specificTrap;
		
		//trapoid string is <enterprise oid>.<specific trap>
		log.info("TrapOIDString: "+ trapOidString);
		
		// Construct an event object for the trap and begin to populate it..
		Event event = new Event();
		event.setCreatedAt(new Date());
		// Holds the enterprise OID joined to the specific trap number. For example, enterprise
		// 1.3.6.1.4.1.14300 with specific trap 16 gives "1.3.6.1.4.1.14300.16".
		event.setTrapOid(trapOidString);
		event.setPduId(id.getPduHandle());
		// Source is fixed at 1 for every event built here.
		event.setSource(1);
	
		// Only the specific trap number selects the decoder. The generic trap number is logged but
		// plays no part in the choice.
		switch(specificTrap) {
			case PDU_CURRENT_CRITICAL:
				event = decodePduCurrentCriticalTrap(event, snmpPdu);
				break;
			case PDU_CURRENT_WARNING:
				event = decodePduCurrentWarningTrap(event, snmpPdu);
				break;
			case OUTLET_LOW_CURRENT_WARNING:
				event = decodeOutletLowCurrentWarningTrap(event, snmpPdu);
				break;
			case OUTLET_HIGH_CURRENT_WARNING:
				event = decodeOutletHighCurrentWarningTrap(event, snmpPdu);
				break;	
			case OUTLET_TRIPPED:
				event = decodeOutletTrippedTrap(event, snmpPdu);
				break;	
			default:
				log.info("Unsupported trap index (" + specificTrap + ") encountered, discarding...");
				// The partly filled event is dropped and null is returned, the same outcome as an
				// unsupported PDU type in trapToEvent.
				event = null;
		}	
		
		return event;
	}
	
	private Event decodePduCurrentCriticalTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if (log.isDebugEnabled()) {
			log.debug("decodePduCurrentCriticalrap: processing snmpv1 'tricomG2UnitCurrentCritical' trap...");
		}
		// The five decoders differ only in this config id. All of them pass the full varbind list
		// and the same map, so any mapped OID present in the trap becomes a param, whatever the
		// trap kind.
		event.setEventConfigId(Name.inletOverCurrentCritical.getConfigId());
		
		//extracting payloads in trap into event parameters
		List <EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		
		for (EventParam param: params)
		{
			event.addEventParam(param);
		}
						
		return event;
	}
	
	private Event decodePduCurrentWarningTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if (log.isDebugEnabled()) {
			log.debug("decodePduCurrentWarningtrap: processing snmpv1 'tricomG2UnitCurrentWarning' trap...");
		}
		event.setEventConfigId(Name.inletOverCurrentWarning.getConfigId());
		
		//extracting payloads in trap into event parameters
		List <EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		
		for (EventParam param: params)
		{
			event.addEventParam(param);
		}
		
		return event;
	}
	
	private Event decodeOutletHighCurrentWarningTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if (log.isDebugEnabled()) {
			log.debug("decodeOutletHighCurrentWarningtrap: processing snmpv1 'tricomG2OutletHighCurrentWarning' trap...");
		}
		// High outlet current maps to the outlet over-current warning config.
		event.setEventConfigId(Name.outletOverCurrentWarning.getConfigId());
		
		//extracting payloads in trap into event parameters
		List <EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		
		for (EventParam param: params)
		{
			event.addEventParam(param);
		}

		return event;
	}
	
	private Event decodeOutletLowCurrentWarningTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if (log.isDebugEnabled()) {
			log.debug("decodeOutletLowCurrentWarningtrap: processing snmpv1 'tricomG2OutletLowCurrentWarning' trap...");
		}
		// Low outlet current maps to the outlet under-current warning config.
		event.setEventConfigId(Name.outletUnderCurrentWarning.getConfigId());
		
		//extracting payloads in trap into event parameters
		List <EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		
		for (EventParam param: params)
		{
			event.addEventParam(param);
		}
		
		return event;
	}

	private Event decodeOutletTrippedTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if (log.isDebugEnabled()) {
			log.debug("decodeOutletTrippedtrap: processing snmpv1 'tricomG2OutletTripped' trap...");
		}
		// A tripped outlet is reported under the circuit-breaker-tripped config.
		event.setEventConfigId(Name.cbTripped.getConfigId());
		
		//extracting payloads in trap into event parameters
		List <EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		
		for (EventParam param: params)
		{
			event.addEventParam(param);
		}
		return event;
	}

	/*
	 * this routine converts data returned from payloads in the trap into event parameters
	 */
	private static List <EventParam> varBindsToEventParams(VariableBinding[] varbinds, Map<OID, ParamKey> oidToParamMap) {
		List<EventParam> params = new ArrayList<EventParam>();
		
		// Loops over the map keys rather than the varbinds, so varbinds with unmapped OIDs are
		// ignored. At most one param is made per map entry, three in all.
		for(OID oid : oidToParamMap.keySet()) {
			Variable variable = SnmpUtils.getVariableFromArray(varbinds, oid);
			// Missing variables and values whose string form is empty are skipped, so a trap
			// without payload yields an empty list and the event has no params.
			if (variable != null && variable.toString().length() > 0) {
				EventParam param = new EventParam();
				// The key is the enum constant's string form. The value is kept as the variable's
				// string form, with no numeric parsing.
				param.setParamKey(oidToParamMap.get(oid).toString());
				param.setParamValue(variable.toString());
				params.add(param);
			}
		}
		return params;
	}	
}
