package com.cydavik.polaris.plugins.pdu.cyberswitching;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.CurrentMeter;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.OutletMeters;
import com.cydavik.polaris.data.pdudescriptor.OutletSensors;
import com.cydavik.polaris.data.pdudescriptor.Outlets;
import com.cydavik.polaris.data.pdudescriptor.PossibleStates;
import com.cydavik.polaris.data.pdudescriptor.ReadingValue;
import com.cydavik.polaris.data.pdudescriptor.SwitchStateSensor;
import com.cydavik.polaris.data.pdudescriptor.types.SensorStateType;
import com.cydavik.polaris.data.pdudescriptor.utils.PduDescriptorHelper;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpApiConstants;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpErrorUtils;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * CyberswitchingDataCollector is the class that will collect data from the PDU 
 * and translate it into the format expected by API.
 */
class CyberswitchingDataCollector {
    /**
     * Keys of the maps returned by getDiscoveryInfo and collectSystemLevelInfo.
     */
    static final String KEY_MIB2_SYSTEM_OBJECT_ID = "sysobjectID";
    static final String KEY_MIB2_SYSTEM_NAME = "sysName";
    static final String KEY_MIB2_SYSTEM_DESC = "sysDescr";
    static final String KEY_MIB2_SYSTEM_CONTACT = "sysContact";
    static final String KEY_MIB2_SYSTEM_LOCATION = "sysLocation";
    
    static final String KEY_APC_FIRMWARE_VERSION = "firmwareVersion";
    
    // System level map keys
    static final String KEY_UNIT_CURRENT = "oTotCurrentInt";
    static final String KEY_NUM_OUTLETS = "NumOutlets";
    static final String KEY_ACTIVE_POWER = "rPDUIdentDevicePowerWatts";
    static final String KEY_APPARENT_POWER = "rPDUIdentDevicePowerVA";
    static final String KEY_POWER_FACTOR = "rPDUIdentDevicePowerFactor";
    static final String KEY_PHASE_1_STATUS_LOAD = "rPDULoadStatusLoadOne";
    static final String KEY_PHASE_2_STATUS_LOAD = "rPDULoadStatusLoadTwo";
    static final String KEY_PHASE_3_STATUS_LOAD = "rPDULoadStatusLoadThree";
    
    /**
     * MIB-II system group scalars are given without the trailing .0. They are read with GETNEXT,
     * which returns the .0 instance that follows each of them.
     */
    private static final VariableBinding VB_SYS_OBJECT_ID = 
        new VariableBinding(
            new OID(new int[] { 1, 3, 6, 1, 2, 1, 1, 2 }));
    
    private static final VariableBinding VB_SYS_OBJECT_NAME = 
        new VariableBinding(
            new OID(new int[] { 1, 3, 6, 1, 2, 1, 1, 5 }));
    
    private static final VariableBinding VB_SYS_OBJECT_DESC = 
        new VariableBinding(
            new OID(new int[] { 1, 3, 6, 1, 2, 1, 1, 1 }));
    
    private static final VariableBinding VB_SYS_OBJECT_CONTACT = 
        new VariableBinding(
            new OID(new int[] { 1, 3, 6, 1, 2, 1, 1, 4 }));
    
    private static final VariableBinding VB_SYS_OBJECT_LOCATION = 
        new VariableBinding(
            new OID(new int[] { 1, 3, 6, 1, 2, 1, 1, 6 }));
    
    private static final VariableBinding VB_PHASE_1_STATUS_LOAD =
        new VariableBinding(
            new OID(new int[] { 1, 3, 6, 1, 4, 1, 14300, 1, 2, 1, 6}));
    
    // outlet table column holding the outlet index
    private static final VariableBinding VB_OUTLET_CONTROL_INDEX =      
        new VariableBinding(
                new OID(new int[] { 1, 3, 6, 1, 4, 1, 14300, 1, 2, 1, 2, 1, 1}));
    
    // outlet name; same table as the index, with the outlet index appended
    // to identify the outlet
    private static final VariableBinding VB_OUTLET_CONTROL_NAME=        
        new VariableBinding(
                new OID(new int[] { 1, 3, 6, 1, 4, 1, 14300, 1, 2, 1, 2, 1, 2}));
    
    /**
     * Read as a scalar with GETNEXT, like the system values. Its value becomes the upper bound of
     * the outlet table walk.
     */
    private static final VariableBinding VB_NUMBER_OUTLETS = 
        new VariableBinding(
                new OID(new int[] { 1, 3, 6, 1, 4, 1, 14300, 1, 2, 1, 1}));
    
    // same deal as the outlet names; outlet amperage reading appended to same
    // OID
    private static final VariableBinding VB_OUTLET_CURRENT =            
        new VariableBinding(
                new OID(new int[] { 1, 3, 6, 1, 4, 1, 14300, 1, 2, 1, 2, 1, 4}));
   
    // same deal as previous two; this one is an integer value
    // that indicates one of the following outlet states: 0=unknown, 1=immediateOff, 
    // 2=immediateOn, 3=tripped, 4=immediateReboot
    private static final VariableBinding VB_OUTLET_CONTROL_STATE =
        new VariableBinding(
                new OID(new int[] { 1, 3, 6, 1, 4, 1, 14300, 1, 2, 1, 2, 1, 3}));
    /**
     * Values of the outlet state column, as read in getOutlets and as passed to setOutletState.
     */
    static final int OUTLET_STATE_UNKNOWN = 0; 
    static final int OUTLET_STATE_IMMEDIATE_OFF = 1; 
    static final int OUTLET_STATE_IMMEDIATE_ON = 2; 
    static final int OUTLET_STATE_TRIPPED = 3; 
    static final int OUTLET_STATE_IMMEDIATE_REBOOT = 4; 
    
    /**
     * Maps each requested scalar binding to the key used in the returned maps. The outlet columns
     * are read by table walk and never go through this map. getOutletCount depends on
     * VB_NUMBER_OUTLETS mapping to KEY_NUM_OUTLETS.
     */
    private static Map<VariableBinding, String> s_varbindToNameMapping = 
        new HashMap<VariableBinding, String>();
    static {
        // MIB-II standard SysObjectId
        s_varbindToNameMapping.put(VB_SYS_OBJECT_ID, KEY_MIB2_SYSTEM_OBJECT_ID);
    
        s_varbindToNameMapping.put(VB_PHASE_1_STATUS_LOAD, 
            KEY_PHASE_1_STATUS_LOAD);
        
        // MIB-II standard values
        s_varbindToNameMapping.put(VB_SYS_OBJECT_NAME, KEY_MIB2_SYSTEM_NAME);
        s_varbindToNameMapping.put(VB_SYS_OBJECT_DESC, KEY_MIB2_SYSTEM_DESC);
        s_varbindToNameMapping.put(
            VB_SYS_OBJECT_CONTACT, KEY_MIB2_SYSTEM_CONTACT);
        s_varbindToNameMapping.put(
            VB_SYS_OBJECT_LOCATION, KEY_MIB2_SYSTEM_LOCATION);
        
        s_varbindToNameMapping.put(
            VB_NUMBER_OUTLETS, KEY_NUM_OUTLETS);
        
    }
    
    // variables to be used when waiting for set operation response
    // callback to complete
    private String m_errorMessage = null;
    /**
     * m_errorMessage and m_responseReceived carry the outcome of setOutletState from the response
     * callback thread back to the calling thread. Both are reset at the start of every set.
     */
    private boolean m_responseReceived = false;
    /**
     * The session is shared and obtained from the Activator. This class never closes it.
     */
    private Snmp m_snmpSession = null;
    private SnmpUtils m_snmpUtils = null;
    
    
    /**
     * Instantiate a new instance of this class. 
     */
    public CyberswitchingDataCollector() {
        // get global Snmp session object
        m_snmpSession = Activator.getInstance().getSnmpSessionManager().getSnmpSession();
        // create a SnmpUtils object using the session object we retrieved above
        m_snmpUtils = new SnmpUtils(m_snmpSession);
    }
   
    /**
     * 
     * @param ipAddress - IP address of PDU to collect info from
     * @param credentials - credentials to use when collecting info
     * @return map of String-to-String properties containing collected info
     */
    Map<String, String> getDiscoveryInfo(
            String ipAddress, Credentials credentials) {
        VariableBinding[] varbinds = { 
                VB_SYS_OBJECT_ID,
                VB_SYS_OBJECT_DESC, 
        };
        
        Map<String, String> values = null;
        try {
            // GETNEXT on the bare object OIDs returns the next instance, so the .0 scalar values
            // come back without the suffix being listed.
            values = m_snmpUtils.collectScalarData(ipAddress, 
                    credentials, varbinds, s_varbindToNameMapping, 
                    PDU.GETNEXT);
        }
        catch (SnmpProtocolException e) {
            // errors are ignored; null is returned in that case
        }
        // Null means the SNMP request failed, so callers must check before reading keys.
        return values;
    }

    /**
     * Retrieve the number of outlets this PDU has; this should only
     * be needed to retrieve outlet table info (e.g. 
     * obtain the array indexes to use during a traversal
     * of the table
     * 
     * If anything has an error obtaining this info, it will log the 
     * error, and return a value of '-1' as the number of outlets
     * 
     * @return number of outlets this PDU has
     */
    int getOutletCount(String ipAddress, Credentials credentials) {
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        // -1 stands for every kind of failure, and getOutlets checks for exactly this value. A
        // reported count of 0 passes through as a valid count.
        int numOutlets = -1;
        
        // get number of outlets
        VariableBinding[] varbinds = { 
                VB_NUMBER_OUTLETS,
        };
        Map<String, String> values = null;
        try {
            values = m_snmpUtils.collectScalarData(ipAddress, 
                    credentials, varbinds, s_varbindToNameMapping, 
                    PDU.GETNEXT);
        }
        catch (SnmpProtocolException e) {
            log.warn("getOutletCount: Failed to retrieve number of outlets, reason: " + e.getMessage());
            return -1;
        }
        
        // A reply that lacks the outlet count key is treated the same as a failed request.
        if (values.get(KEY_NUM_OUTLETS) == null) {
            log.warn("getOutletCount: Failed to retrieve number of outlets");
            return -1;
        }
        
        try {
            numOutlets = Integer.parseInt(values.get(KEY_NUM_OUTLETS));
        } catch (NumberFormatException e) {
            log.warn("getOutletCount: NumberFormatException " +
                     "while determining number of outlets");
            return -1;
        }
        
        return numOutlets;
    }
    
    /**
     * Collect "global" level info (available to the 
     * entire PDU; this is where things like
     * current load on the unit would show up), etc.
     * 
     * @param ipAddress - IP address of PDU to collect info from
     * @param credentials - credentials to use when collecting info
     * @return map of String-to-String properties containing collected info,
     *         or null if the SNMP request failed
     */
    Map<String, String> collectSystemLevelInfo(
                String ipAddress, Credentials credentials) {
        // The same GETNEXT scalar read as discovery, with the phase 1 load added. Null is returned
        // on any SNMP error.
        VariableBinding[] varbinds = { 
                VB_PHASE_1_STATUS_LOAD,
                VB_SYS_OBJECT_NAME,
                VB_SYS_OBJECT_DESC, 
                VB_SYS_OBJECT_CONTACT, 
                VB_SYS_OBJECT_LOCATION,
        };
        
        Map<String, String> values = null;
        try {
            values = m_snmpUtils.collectScalarData(ipAddress, 
                    credentials, varbinds, s_varbindToNameMapping, 
                    PDU.GETNEXT);
        }
        catch (SnmpProtocolException e) {
            // errors are ignored; null is returned in that case
        }
        return values;
    }
    
    /**
     * Collect information about the outlets in this device;
     * this should be a table walk of all outlets
     * 
     * @param ipAddress - IP address of PDU to collect info from
     * @param credentials - credentials to use when collecting info
     * @return the collected outlets, or null if the SNMP session or the
     *         number of outlets is not available
     */

    Outlets getOutlets(String ipAddress, Credentials credentials) {
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        
        if (m_snmpUtils == null) {
            log.fatal("SNMP session not available!!!");
            return null;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("getOutlets: collecting outlet info for " + 
                    ipAddress);
        }
        
        // create return data structure
        Outlets outlets = new Outlets();
        
        
        Target target = SnmpUtils.credentialsToTarget(
                m_snmpSession, credentials, ipAddress);
        // use READ settings for timeout and retries
        SnmpUtils.setTargetTimeoutAndRetries(target, SnmpApiConstants.RequestType.SNMP_READ);
                
        // table walk bounds: from index 0 up to the number of outlets
        OID lower = new OID(new int[] { 0 }); 
        
        int numOutlets = getOutletCount(ipAddress, credentials);
        // A failed outlet count returns null rather than an empty Outlets, so callers can tell "no
        // data" apart from "no outlets".
        if (numOutlets == -1) {
            log.info("getOutlets: Failed to Get Number of Outlets");
            return null; 
        } 
        
        OID upper = new OID(new int[] { numOutlets });
        
        TableUtils walker = SnmpUtils.getTableWalker(m_snmpSession);
        // TableUtils treats the lower bound index as exclusive and the upper bound as inclusive.
        // Lower 0 and upper numOutlets therefore request rows 1 through numOutlets; with 8 outlets
        // that is rows .1 to .8. Each row comes back as one TableEvent holding the four columns.
        List<?> results = 
            walker.getTable(target, 
                       new OID[] { 
                            VB_OUTLET_CONTROL_INDEX.getOid(),
                            VB_OUTLET_CONTROL_NAME.getOid(),
                            VB_OUTLET_CONTROL_STATE.getOid(),
                            VB_OUTLET_CURRENT.getOid()
                       }, 
                       lower, 
                       upper);
        
        // An empty or null walk is only logged. The method still returns the empty Outlets object,
        // not null.
        if (results == null || results.size() <= 0) {
            log.warn("Table query response: returned null results");
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("getOutlets: results from getTable() are not null, " +
                        "results.size()=" + results.size());
            }
            
            int tableEventCount = 0; 
            for (Iterator<?> iterator = results.iterator();
                    iterator.hasNext();) {
                Object obj = iterator.next();
                if (obj instanceof TableEvent) {
                    tableEventCount++;
                    TableEvent event = (TableEvent) obj;
                    // Rows with a bad status are skipped one at a time, so one failed row does not
                    // discard the rest of the table.
                    if (event.getStatus() != TableEvent.STATUS_OK) {
                        log.info("getOutlets: skipping TableEvent " + 
                                tableEventCount + ", status: " + 
                                event.getStatus() + ", errorMsg: "
                                + event.getErrorMessage());
                        continue;
                    }
                    VariableBinding[] varBinds = event.getColumns();
                    if (varBinds == null) {
                        log.warn("No VariableBindings received for Table query");
                        continue;
                    }
                    
                    if (log.isDebugEnabled()) {
                        log.debug("getOutlets: TableEvent " + 
                                tableEventCount + " has " + varBinds.length +
                                " variable bindings");
                    }

                    // These per-row defaults double as "not found" markers. An index of -1 drops
                    // the row, a current of -1 omits the meter, and a state of
                    // OUTLET_STATE_UNKNOWN omits the switch sensor.
                    int outletIndex = -1;
                    String outletName = null;
                    int outletState = OUTLET_STATE_UNKNOWN;
                    double current = -1;
                    
                    for (VariableBinding vb:varBinds) {
                        if (vb == null) {
                            log.warn("getOutlets: skipping NULL varbind...");
                            continue;
                        }
                        if (vb.isException()) {
                            log.info("getOutlets: " +
                            		"skipping varbind in EXCEPTION state...");
                            continue;
                        }
                        if (vb.getOid() == null) {
                            log.error("getOutlets: variable binding missing oid!!!");
                            continue;
                        }
                        if (vb.getVariable() == null) {
                            log.error("getOutlets: variable binding for oid " + vb.getOid() 
                                + " missing variable!!!");
                            continue;
                        }
                        
                        Variable variable = null;
                        
                        // Index
                        if (vb.getOid().startsWith(VB_OUTLET_CONTROL_INDEX.getOid())) {
                            variable = vb.getVariable();
                            if (variable != null) {
                                outletIndex = variable.toInt();
                            }
                        }
                        // Outlet name
                        else if (vb.getOid().startsWith(VB_OUTLET_CONTROL_NAME.getOid())) {
                            variable = vb.getVariable();
                            if (variable != null && 
                                variable.toString() != null && 
                                variable.toString().length() > 0) {
                                    outletName = variable.toString();
                            }
                        }
                        // Outlet state
                        else if (vb.getOid().startsWith(VB_OUTLET_CONTROL_STATE.getOid())) {
                            variable = vb.getVariable();
                            if (variable != null) {
                                // we should have a integer value 
                                // for this outlet, 
                                // indicating its control state
                                outletState = variable.toInt(); 
                            }
                        }
                        // Outlet current
                        else if (vb.getOid().startsWith(VB_OUTLET_CURRENT.getOid())) {
                            variable = vb.getVariable();
                            if (variable != null) {
                                // we should have a string value 
                                // formatted by the agent, 
                                // in the format "0.000A"
                                String currentAsString = variable.toString();
                                
                                if (log.isDebugEnabled()) {
                                    log.debug("getOutlets: outlet # " + 
                                         outletIndex + " has current " + 
                                         "string value: " + currentAsString);
                                }
                                // strip off "A" at end of current value (if
                                // it is actually there)
                                int ampIndex = currentAsString.indexOf('A');
                                // The value is cut at the first 'A', so "1.250A" becomes "1.250"
                                // and parses to 1.25. A string without 'A' is parsed unchanged.
                                if (ampIndex >= 0) {
                                    currentAsString = 
                                        currentAsString.substring(
                                                0, ampIndex);
                                }
                                // need to check for possibility that
                                // the string can't be converted
                                try {
                                    current = Double.parseDouble(currentAsString);
                                }
                                catch (NumberFormatException e) {
                                    // A reading that still fails to parse leaves current at -1, so
                                    // the outlet gets no meter instead of a made-up value.
                                    log.warn("Failed to convert amperage reading ("+
                                             currentAsString +") for outlet # " +
                                             outletIndex + " to a double value");
                                }
                            }
                        }
                    }
                    
                    // create our Outlet object only if we 
                    // found its index properly
                    if (outletIndex != -1) {
                        // The label is built from the index, so outlet 3 gets "O3". The name may
                        // be null when the agent sent none or sent an empty string.
                        Outlet outlet = new Outlet();
                        outlet.setOrdinal(outletIndex);
                        outlet.setLabel("O"+outletIndex);
                        outlet.setName(outletName);
                        
                        // we found a current reading for this outlet
                        if (current != -1) {
                            if (log.isDebugEnabled()) {
                                log.debug("getOutlets: outlet # " + 
                                     outletIndex + " has current reading: " +
                                     current + " Amp(s)");
                            }
                            // The meter holds a single reading in amps and is marked available
                            // only when a reading was parsed.
                            OutletMeters outletMeters = new OutletMeters();
                            CurrentMeter cMeter = 
                                PduDescriptorHelper.createCurrentMeter();
                            ReadingValue rValue = new ReadingValue();
                            rValue.setValue(current);
                            cMeter.addReadingValues(rValue);
                            cMeter.setAvailable(true);
                            outletMeters.setCurrentMeter(cMeter);
                            outlet.setMeters(outletMeters);
                        }                        
                        
                        // check to see if we got state info 
                        // for this outlet
                        OutletSensors sensors = 
                            new OutletSensors();

                        // Tripped, reboot and any unlisted value still produce an available sensor
                        // with both possible states, but with no current state set.
                        if (outletState != OUTLET_STATE_UNKNOWN) {
                            SwitchStateSensor sensor = 
                                new SwitchStateSensor();
                            if (log.isDebugEnabled()) {
                                log.debug("getOutlets: we have outlet state: " + outletState);
                            }
                            sensor.setAvailable(true);
                            PossibleStates pStates = 
                                new PossibleStates();
                            
                            pStates.addPossibleState("OPEN");
                            pStates.addPossibleState("CLOSE");
                            
                            sensor.setPossibleStates(pStates);
                            
                          
                            // The agent's on state maps to CLOSED and off to OPEN; a closed switch
                            // is the one that conducts.
                            if (outletState == OUTLET_STATE_IMMEDIATE_ON) {
                                sensor.setState(SensorStateType.CLOSED);
                            } 
                            else if (outletState == OUTLET_STATE_IMMEDIATE_OFF) {
                                sensor.setState(SensorStateType.OPEN);
                            }
                            else {
                                // we don't know what the state of this outlet is 
                            }
                            
                            sensors.setSwitchStateSensor(sensor);
                        }
                        // setSensors is called for every outlet. When no state was read, the
                        // outlet gets an empty OutletSensors.
                        outlet.setSensors(sensors);
                        
                        outlets.addOutlet(outlet);                                
                    }   
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("getOutlets: collected outlet info for " + outlets.getOutletCount() +
                    " outlets");
        }
        return outlets;
    }

    /**
	 * This function will set the state of the specified outlet; this is a 
	 * blocking call, so it will not return until the PDU responds to the 
	 * SET or until the SNMP operation times out. The request itself is sent 
	 * asynchronously and the response is handled in a callback. 
	 * 
	 * @param ipAddress
	 *            the string IP address of the device to be set
	 * @param credentials
	 *            the SNMP credentials to use
	 * @param outletId
	 *            the index of the outlet to set
	 * @param requestedState
	 *            the state value to set. Documented at the top of the class
	 *            under OUTLET_STATE_* values
	 * @throws SnmpProtocolException
	 *             if the SNMP error occurs
	 * @throws UnknownHostException
	 *             if the ipAddress cannot be resolved
	 */
    synchronized void setOutletState(String ipAddress, Credentials credentials,
                           int outletId, int requestedState)
    throws UnknownHostException, SnmpProtocolException {
        // The method is synchronized because the outcome travels through the instance fields
        // m_errorMessage and m_responseReceived. Two concurrent sets on one instance would
        // overwrite each other's result.
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());
        
        // dedicated lock object used to wait for the response callback
        final Object syncObj = new Object();
        if (log.isDebugEnabled()) {
            log.debug("setOutletState: " +
                    "ipAddress=" + ipAddress +
                    " outletId=" + outletId +
                    " requestedState="+ requestedState);
        }
        // setup response listener; note that we are sending a SET request,
        // and this listener will be called once that request returns from the
        // PDU
        ResponseListener listener = new ResponseListener() {
            /**
             * This method will be called whenever a pending SNMP request is
             * either responded or times out.
             * 
             * @param event
             *            <code>ResponseEvent</code> instance representing the
             *            response from the agent. It contains the pending request
             *            sent to the agent, the peer address from the response
             *            came, and the actual response with all variable bindings.
             *            The <code>ResponseEvent</code> instance indicates a pending
             *            request timed out if the response with all variable
             *            bindings is <code>null</code>.
             */
            public void onResponse(ResponseEvent event) {
                ThreadLogger log = ThreadLogger.getLogger(CyberswitchingDataCollector.class);
                if (log.isDebugEnabled()) {
                    log.debug("onResponse(set): inside onResponse()...");
                }
                
                // get PDU response; can be null if request timed out or error
                PDU responsePDU = event.getResponse();
                // A null response with no attached error is treated as a timeout. When an error is
                // attached, that error's own message is kept instead.
                if (responsePDU == null) {
                    if (event.getError() == null) {
                        log.error("onResponse: response PDU is null " +
                        		"but no error associated with ResponseEvent, " +
                        		"mapping error to SNMP_ERROR_TIMEOUT");
                        m_errorMessage = "SNMP_ERROR_TIMEOUT";
                        
                    }
                    else {
                        log.error("onResponse: ResponseEvent has an associated " +
                        		"error, text: " + event.getError().getMessage(), 
                        		event.getError());
                        
                        // I'm not sure what the Snmp4j API actually 
                        // returns here when the request times 
                        // out, so won't assume it is 
                        // SNMP_ERROR_TIMEOUT here
                        m_errorMessage = event.getError().getMessage();
                    }
                }
                // if we have a PDU response, check to see if it has an 
                // error code set in it
                else if(responsePDU.getErrorStatus() != PDU.noError) {
                    // An error status in the reply takes precedence, and the variable bindings are
                    // not examined in that case.
                    m_errorMessage = SnmpErrorUtils.getPduErrorMessage(
                                    responsePDU.getErrorStatus());
                }
                // we don't have an error, but we still try to check to see 
                // if it is a REPORT PDU (i.e. is a SNMPv3 report)
                else if (responsePDU.getType() == PDU.REPORT) {
                    if (log.isDebugEnabled()) {
                        log.debug("onResponse: Received PDU REPORT: " + responsePDU);
                    }
                    // An SNMPv3 report counts as a failure even when its error status is noError.
                    m_errorMessage = SnmpErrorUtils.getSnmpv3ReportErrorMessage(responsePDU);
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("onResponse(set): Received PDU SET response: " + responsePDU);
                    }
                    // we received a response PDU; iterate through variable
                    // bindings in the response and check if the agent has 
                    // returned exception status for any variable
                    for (VariableBinding vb : responsePDU.toArray()) {
                        // Only the first binding in exception state determines the message.
                        if (vb.isException()) {
                            m_errorMessage = SnmpErrorUtils.
                                    mapASNSyntaxIdentifierToSnmpErrorMessage(vb.getSyntax());
                            break;
                        }
                    }
                }
                
                // once we get to this point, we got a response
                // from the PDU the request was sent to, so 
                // we notify any waiter on the response listener
                // (this method will be called from another 
                // thread, but will be largely equivalent to 
                // a traditional blocking call)
                synchronized (syncObj) {
                    // flag that the agent has responded to the set request;
                    // we check this variable before waiting on the 
                    // notification object; if we are here and it's true,
                    // then we don't need to wait
                    m_responseReceived = true;
                    // The flag is set under the same lock the waiter holds while checking it. A
                    // response that arrives before the wait starts is therefore not lost: the
                    // waiter sees true and does not wait at all.
                    syncObj.notifyAll();
                }
            }
        };
        
        // make sure the address can be resolved before sending anything
        try {
            // Resolving the host is done only to fail early with UnknownHostException before a
            // target or PDU is built. The resolved address itself is discarded.
            InetAddress.getByName(ipAddress).getHostAddress();
        }
        catch (UnknownHostException e) {
            log.error("Unable to resolve IP address " + ipAddress);
            throw e;
        }
        Target target = SnmpUtils.credentialsToTarget(
                m_snmpSession, credentials, ipAddress);
        // use WRITE settings for timeout and retries
        SnmpUtils.setTargetTimeoutAndRetries(target, 
                SnmpApiConstants.RequestType.SNMP_WRITE);

        // requestedState is sent unchanged as an Integer32. It is normally one of the
        // OUTLET_STATE_* values.
        Variable variable = new Integer32(requestedState);        
        if (log.isDebugEnabled()) {
            log.debug("setOutletState: Integer32 variable value= "+ 
                     variable.toString());
        }
        // The instance OID is the state column with the outlet index appended. Outlet 5 gives the
        // state column OID followed by .5.
        OID oid = new OID (VB_OUTLET_CONTROL_STATE.getOid().toString() +
                "." + outletId);  
        
        PDU pdu = DefaultPDUFactory.createPDU(target, PDU.SET);
        
        // add Variable Binding
        pdu.add(new VariableBinding(oid, variable));
          
        // clear response status before sending this request
        // will be reset to another value by the response listener
        // callback
        m_errorMessage = null;        
        
        // finally send this request
        try {
            // response not received from callback
            m_responseReceived = false;
            // m_responseReceived has to be false before send(). The listener can run on another
            // thread before this thread reaches the wait, and a true left over from an earlier
            // call would skip the wait entirely.
            m_snmpSession.send(pdu, target, null, listener);
            
            if (log.isDebugEnabled()) {
                log.debug("setOutletState: back from sending PDU request, sleeping for max of "
                        + (target.getTimeout() * (target.getRetries()+1)) + 
                        "ms to allow time for target to respond...");
            }
            // block this thread until the onResponse() method has received
            // a response from the callback during SNMP operations OR
            // the max timeout period has passed
            synchronized (syncObj) {
                // don't wait if we already have a response from the callback
                // processing functions
                if (m_responseReceived == false) {
                    // The wait is capped at timeout × (retries + 1) milliseconds, which is the
                    // longest the session can keep retrying. For example, 2000 ms with 2 retries
                    // gives 6000 ms. wait() releases syncObj, so the callback can enter its
                    // synchronized block and notify.
                    syncObj.wait((target.getTimeout() * (target.getRetries()+1)));
                }
            }       
            
            // No callback by the end of the wait is reported with the same text the listener uses
            // for a null response with no error, so callers see one message for both timeouts. The
            // cancel below then removes the request from the session's pending operations.
            if (m_responseReceived == false) {
                // we received no response from the agent; flag that this
                // is an agent timeout
                m_errorMessage = "SNMP_ERROR_TIMEOUT";
            }
            
            // cancel any operations for this PDU; this cancels it from the 
            // in progress operation queue
            m_snmpSession.cancel(pdu, listener);
        }
        catch (IOException e) {
            log.error("Failed to send PDU, reason: " + e.getLocalizedMessage());
            m_errorMessage = e.getLocalizedMessage();
        }
        catch (InterruptedException e) {
            log.info("Interrupted while waiting for response: ", e);
            Thread.currentThread().interrupt();
            m_errorMessage = e.getLocalizedMessage();
        }
        
        // Any non-null message, whichever branch set it, ends in an SnmpProtocolException carrying
        // that text. Success is only logged.
        if (m_errorMessage == null) {
            log.info("SNMP set succeeded on " + ipAddress + " for OID " + oid.toString());
        }
        else {
            log.info("SNMP set failed on " + ipAddress + " for OID " + oid.toString() + 
                    ", reason: " + m_errorMessage);
            throw new SnmpProtocolException(m_errorMessage);            
        }
    }

    /**
     * Sets an outlet's name, then reads it back to confirm. Returns true only if the agent reports
     * the same value, either exactly or padded with trailing spaces. SnmpProtocolException and
     * UnknownHostException from the set or the read-back are caught, logged and turned into false.
     */
    public boolean setOutletName(String ipAddress, Credentials credentials,
                           int outletId, String outletName)
            throws SnmpProtocolException, UnknownHostException {
        ThreadLogger log = ThreadLogger.getLogger(this.getClass());

        if (log.isDebugEnabled()) {
            log.debug("setOutletName: setting outlet {0,Number} name to \"{1}\" on pdu {2}",
                    new Object[] { outletId, outletName, ipAddress });
        }

        // The name column with the outlet index appended, so outlet 4 gives the name column
        // followed by .4.
        OID oid = new OID(VB_OUTLET_CONTROL_NAME.getOid());
        oid.append(outletId);
        if (log.isDebugEnabled()) {
            log.debug("setOutletName: using OID {0} as set target",
                    new Object[] { oid });
        }

        OctetString variable = new OctetString(outletName);
        if (log.isDebugEnabled()) {
            log.debug("setOutletName: OctetString is \"{0}\"",
                    new Object[] { variable.toString() });
        }
        try {
            if (log.isTraceEnabled()) {
                log.trace("Sending SNMP set to agent {0} target {1} value {2}",
                        new Object[] { ipAddress, oid, variable });
            }

            m_snmpUtils.setOidValue(ipAddress, credentials, oid, variable);

            try {
                // A half-second pause comes before the read-back. An interrupt cuts the pause
                // short and restores the interrupt flag, but the verification still runs.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                log.warn("Thread interrupted during sleep between set and get operations");
                Thread.currentThread().interrupt();
            }

            if (log.isTraceEnabled()) {
                log.trace("Sending SNMP get to agent {0} target {1} to verify the previous set request",
                        new Object[] { ipAddress, oid });
            }

            Variable var = m_snmpUtils.getOidValue(ipAddress, credentials, oid, oid.size());
            if (var != null) {
                if (var.equals(variable)) {
                    return true;
                }
                else {
                    // allow for the agent padding the name with trailing spaces
                    if (log.isTraceEnabled()) {
                        log.trace("The resulting octet string did not validate, attempting padding validation if the return variable is an octet string");
                        log.trace("The returned variable is type {1} ({0,Number}) with a value of \"{2}\"",
                                new Object[] { var.getSyntax(), var.getSyntaxString(), var.toString() });
                    }
                    // Padding is only considered for OctetString replies. Any other syntax falls
                    // through to the mismatch warning.
                    if (var.getSyntax() == SMIConstants.SYNTAX_OCTET_STRING) {
                        OctetString varos = (OctetString) var;
                        // Only a longer reply is checked for padding. For example, "Rack1" (5
                        // bytes) against a 10-byte reply is compared with "Rack1" followed by 5
                        // spaces. A shorter reply, or one with different content, fails.
                        if (varos.length() > variable.length()) {
                            // the returned variable is longer, we should attempt to match it
                            StringBuilder oss = new StringBuilder(varos.length()).append(outletName);
                            // padd the rest of the length with spaces
                            for (int i = variable.length(), j = varos.length(); i < j; i++) {
                                oss.append(' ');
                            }
                            if (var.equals(new OctetString(oss.toString()))) {
                                return true;
                            }
                        }
                    }
                    
                    // A mismatch is logged and the method returns false. The set already sent is
                    // not undone.
                    log.warn("Attempted to set the outlet name for {0} " +
                    		"with outletId({1,Number}) which corresponds to " +
                    		"OID({2}); requested name = \"{3}\" but the agent " +
                    		"is reporting \"{4}\"", 
                    		new Object[] { ipAddress, outletId, oid, var });
                    
                }
            } else {
                // A null read-back counts as failure even though the set itself raised no error.
                log.warn("Attemped to set the outlet name for {0} with outletId({1,Number}) which corresponds to OID({2}); the remote agent did not return value",
                        new Object[] { ipAddress, outletId, oid });
            }
        } catch (SnmpProtocolException ex) {
            log.warn("An error occurred setting the outlet name for {0}, error {1}",
                    new Object[] { ipAddress, ex.getMessage() });
            if (log.isTraceEnabled()) {
                log.trace(ex.getMessage(), ex);
            }
        } catch (UnknownHostException ex) {
            log.warn("An error occurred setting the outlet name for {0}, error {1}",
                    new Object[] { ipAddress, ex.getMessage() });
            if (log.isTraceEnabled()) {
                log.trace(ex.getMessage(), ex);
            }
        }
        return false;
    }
}
