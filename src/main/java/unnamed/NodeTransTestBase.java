/*
 * Computes one cycle of transaction measures for the component identified by nodeId, from data
 * held in shared repositories, and keeps drill-down details per threshold pattern so they can be
 * looked up later. computeMeasures first applies property changes, then resets the per-cycle
 * tables and gathers threshold upper bounds. getNodeJSData then fills sourceTable and DataBaseHT
 * through getOffLoadData, and computeBTMData turns each pattern's counter pairs into one measure
 * row. For non-summary patterns, computeBTMData also passes the slow, error, stalled and
 * all-transaction lists through formatSource, which flattens each call tree with prepareOrderMap
 * and getDetailsList. The public get...Details accessors read those tables back by pattern.
 */
package unnamed;

import com.eg.apm.APMNodeComponentIDRepository;
import com.eg.apm.APMNodeWorker;
import com.eg.apm.APMUtils;
import com.eg.apm.ComponentWatcherTracker;
import com.eg.jtm.DataBaseUtils;
import com.eg.jtm.NodeMethodInfo;
import com.eg.jtm.NodePropsManager;
import com.eg.jtm.NodeUPDManager;
import com.eg.org.objectweb.asm.Type;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.mail.URLName;

/**
 * Abstract; relies on inherited state such as nodeId, entity, propsList, measurePeriod and
 * tempComponentID, and on inherited helpers for thresholds, props diffs and measure output.
 */
public abstract class NodeTransTestBase extends NodeBTMBase{
	
	/**
	 * Source data for one cycle, keyed by threshold pattern. Each value is a Hashtable holding the
	 * counter list under "patternData" (or under "SUMMARY_PATTERN" for that key) and the
	 * transaction lists that computeBTMData reads. computeMeasures replaces it with an empty
	 * table, and getOffLoadData overwrites it with the repository's measures.
	 */
	protected Hashtable sourceTable;
	/**
	 * Global details for the node, loaded by getOffLoadData. computeBTMData reads from it the
	 * session-user map under SESSION_USER_KEY, "TimeZone", "CustomPC" and the two "not supported"
	 * flags.
	 */
	protected Hashtable DataBaseHT;
	protected static String logPrefix = "NodeTransTestBase";
	/**
	 * Static, so every instance shares one cache of database details per JDBC URL string;
	 * DataBaseInfo adds entries and this class never removes them.
	 */
	protected static final Hashtable<String,Hashtable<String,String>> jdbcURLDetails = new Hashtable<String,Hashtable<String,String>>();
	/**
	 * The six tables below are recreated empty at the start of each computeMeasures call.
	 * computeBTMData fills the slow, stalled, error, all and external tables, keyed by threshold
	 * pattern, and the get...Details methods read them with that same key.
	 */
	protected Hashtable slowURLTable = null;
	protected Hashtable stalledURLTable = null;
	protected Hashtable errorURLTable = null;
	protected Hashtable allURLTable = null;
	protected Hashtable externalTable = null;
	protected Hashtable stackTraceTable = null;
	/**
	 * Maps each pattern to "upper0/upper1" text built from the second threshold of its result set.
	 * It is passed with previousThresholdTable to getModifiedThresholdPatterns, whose result goes
	 * to updateThresholds.
	 */
	protected Hashtable recentThresholdTable = null;
	protected Hashtable previousThresholdTable=new Hashtable();
	/**
	 * Set only in the constructor, as is the contention flag below. When a flag is false and the
	 * time is supported, computeBTMData writes -5.0 in place of the averaged CPU, or blocked and
	 * wait, time.
	 */
	protected boolean cpuTimeTrackingFlag = false;
	protected boolean contentionTimeTrackingFlag = false;
	/**
	 * True until checkForPropsChanges first finds an existing props manager for an offload
	 * component. On that call every current prop is registered as modified instead of a diff.
	 */
	private boolean isFirstTime = true;
	/**
	 * Keys are a slash-form class name, the "[*#*]" marker and a method name. A method string in
	 * any other form misses the lookup, and getLdapDisplayMethodName then falls back to the text
	 * after the first ']'.
	 */
	private static Hashtable<String, String> ldapMethodMapping = new Hashtable<String, String>();  
	/**
	 * Key under which DataBaseHT holds the session id to user name map.
	 */
	private static final String SESSION_USER_KEY = "SESSION_USER_KEY"; 
	
	/**
	 * Session id to user name map, taken from DataBaseHT on each computeBTMData call and read by
	 * getUserName. It is the same object held in DataBaseHT, so clearSessionUserMapping empties
	 * that map too.
	 */
	private HashMap sessionUserMapping = null;
	public static final String TRANSACTION_FLOW_TEST = "TransactionFlowTest";
	private static int	   read_timeout;
	private static int	   thread_timeout;
	/**
	 * Set to 200 by getOffLoadData when it loads a non-empty sourceTable, and computeMeasures
	 * requires 200 before processing. Within this class no other value is ever assigned. Once 200
	 * is set, the sourceTable size check is what filters out an empty cycle.
	 */
	protected int status_code;
	/**
	 * True when getOffLoadData had to read data under tempComponentID. getNodeJSData then skips
	 * registering nodeId as an offload component, and resets the flag afterwards.
	 */
	private boolean isSourceTableFromTempCompID = false;
	
	static{
		ldapMethodMapping.put("javax/naming/directory/InitialDirContext[*#*]search", "LDAP Search");
		ldapMethodMapping.put("com/sun/jndi/ldap/LdapClient[*#*]search", "LDAP Client Search");
		ldapMethodMapping.put("com/sun/jndi/ldap/LdapClientFactory[*#*]createPooledConnection", "LDAP ClientFactory Connect");
		ldapMethodMapping.put("com/sun/jndi/ldap/LdapNamingEnumeration[*#*]getNextBatch", "LDAP NamingEnumeration GetNextBatch");
		ldapMethodMapping.put("com/sun/jndi/ldap/LdapNamingEnumeration[*#*]nextAux", "LDAP NamingEnumeration NextAux");		
		ldapMethodMapping.put("javax/naming/directory/InitialDirContext[*#*]modifyAttributes", "LDAP ModifyAttributes");
		ldapMethodMapping.put("com/sun/jndi/ldap/LdapClient[*#*]modify", "LDAP Client Modify");
		ldapMethodMapping.put("javax/naming/directory/InitialDirContext[*#*]bind", "LDAP Bind");
		ldapMethodMapping.put("javax/naming/directory/InitialDirContext[*#*]rebind", "LDAP Rebind");
		
	}
	
	/**
	 * Reads configuration from the test parameters. Application_Name defaults to "-". Each
	 * tracking flag turns on only for a case-insensitive "true", so a missing or misspelled value
	 * leaves it off.
	 */
	public NodeTransTestBase(String[] props) {
		super(props) ;
		// Builds a log prefix such as "[web1:8080] [NodeTransTestBase]" from the inherited
		// reporting name and port; log calls in this class start with it.
		loggerDispStr  = "[" + reportingName + ":" + portNo + "] [" +logPrefix+ "]";
		needAgentlessDD = true; // need agentless Drill-down
		isNewDynamicInfoTest = true;
		trgtHost = getValueForParam("trgtHost");
		applicationName = getValueForParam("Application_Name");
		if(applicationName == null){
			applicationName = "-";
		}
        String cpuTimeTrackingEnableString = getValueForParam("Enable_Thread_Cpu_Monitoring");
        if( cpuTimeTrackingEnableString != null  && cpuTimeTrackingEnableString.equalsIgnoreCase("true")){
            cpuTimeTrackingFlag = true;
        }
        String contentionTimeTrackingString = getValueForParam("Enable_Thread_Contention_Monitoring");
        if( contentionTimeTrackingString != null  && contentionTimeTrackingString.equalsIgnoreCase("true")){
            contentionTimeTrackingFlag = true;
        }
        APMUtils.nodejsLogger.debug("{} Thread CPU Time Tracking ? : {}  Thread Contention Monitoring ? {}" , loggerDispStr, cpuTimeTrackingEnableString, contentionTimeTrackingString );
	}
	
	/**
	 * Runs one cycle in a fixed order. Props changes come first so the shared props manager is
	 * current before data is read. Then the per-cycle tables are reset, thresholds gathered, data
	 * fetched and finally turned into measures. computeBTMData writes into the tables created
	 * here, so they must exist before it runs.
	 */
	public void computeMeasures(Hashtable measures, String[] propNames){
		printAllRepositoryTable();
		// first check for change in props
		checkForPropsChanges(propNames);
		ComponentWatcherTracker.isWatcherNull(true);
		slowURLTable = new Hashtable();
		stalledURLTable = new Hashtable();
		errorURLTable = new Hashtable();
		allURLTable = new Hashtable();
		externalTable = new Hashtable();
		stackTraceTable = new Hashtable();
		sourceTable = new Hashtable();
		DataBaseHT = new Hashtable();
		recentThresholdTable = new Hashtable();
		// Builds recentThresholdTable from the inherited results. For each key, the second
		// threshold's first two upper bounds are joined with '/', so bounds 2000.0 and 5000.0
		// become "2000.0/5000.0". Keys without a second threshold, or with fewer than two bounds,
		// are left out.
		Enumeration keys = results.keys();
		while (keys.hasMoreElements()) {
			String thrPat = (String)keys.nextElement();
			EgResultSet erSet = (EgResultSet)results.get(thrPat);
			Threshold[] thresholds = erSet.thresholds;
			// The code reads thresholds[1], so at least two thresholds are needed.
			if(thresholds != null && thresholds.length > 1){
				double[] upperBounds = thresholds[1].getUpperBound();
				if(upperBounds != null && upperBounds.length >=2){
					String threshold = upperBounds[0]+"/"+upperBounds[1]; 
					String pattern = thrPat;
					// Strips a leading prefix up to siteAndInfoSeparator. The separator must
					// appear after position 0, so a key that starts with it is stored whole.
					int nodeOrderIndex = thrPat.indexOf(siteAndInfoSeparator);
					if (nodeOrderIndex > 0) {
						pattern = thrPat.substring(nodeOrderIndex+1);
					}
					recentThresholdTable.put(pattern, threshold);
				}
			}
		}
		
		getNodeJSData();
		APMUtils.nodejsLogger.debug("{}  sourceTable: {}", loggerDispStr, sourceTable);
		// When processing is skipped, the tables reset above stay empty, so the accessors return
		// null for every pattern this cycle.
		if (status_code == 200 && sourceTable != null && sourceTable.size() > 0) {
			//Process BTM data only if status_code is 200 and sourceTable has data
			computeBTMData(sourceTable);
		}else{
			APMUtils.nodejsLogger.warn("{} Discarding the data due to timeout reached or data is null & status code {}", loggerDispStr, status_code);
		}
	}
	
	
	/**
	 * Loads this cycle's sourceTable and DataBaseHT. A node not yet known as an offload component
	 * gets retries; a known one gets a single attempt. Both branches first push threshold changes
	 * with updateThresholds.
	 */
	protected void getNodeJSData(){
		Hashtable  modifiedThresholdTable = getModifiedThresholdPatterns(recentThresholdTable ,previousThresholdTable);
		APMUtils.nodejsLogger.debug("{} modifiedThreshPatterns: {}", loggerDispStr, modifiedThresholdTable);
		if(!APMNodeComponentIDRepository.isOffloadComponentID(nodeId)){
			//Try doing Agent Offloading
			updateThresholds(modifiedThresholdTable, entity);
			APMUtils.nodejsLogger.debug("{} First Time: Trying Agent offload computation on:- \'{}\' component {}", loggerDispStr, nodeId);
			boolean flagFound = getOffLoadData();
			// The first attempt above is followed by up to 10 more in this loop, each failure
			// followed by a 3 second sleep. A node with no data can therefore block this call for
			// about 30 seconds. The loop also ends early if nodeId gets registered as an offload
			// component meanwhile.
			int tryCount = 1;
			while (!flagFound && tryCount <= 10 
					&& !APMNodeComponentIDRepository.isOffloadComponentID(nodeId)) {
				flagFound = getOffLoadData(); 
				APMUtils.nodejsLogger.debug("{} Waiting for offload data  ", loggerDispStr );
				// A success inside the loop rebuilds propsList with makePropsList. A success on
				// the first attempt, before the loop, does not rebuild it.
				if(!flagFound){
					try {
						APMUtils.nodejsLogger.debug("{} Waiting for 3 second and retry  ", loggerDispStr );
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						APMUtils.nodejsLogger.warn("{} Exception in sleep method {}", loggerDispStr, e);
					}
				} else {
					//makePropsList  since need to use propsList in processing
					makePropsList(propsOrder);
				}
				tryCount++;
			}
			// Moves nodeId from the non-offload table to the offload table, so the next
			// getNodeJSData call takes the single-attempt branch below. Data found only under
			// tempComponentID does not trigger this.
			if(flagFound && !isSourceTableFromTempCompID){
				// Data found under the own component id: register it as an offload component
				isOffloadDataCollection = true; 
				APMNodeComponentIDRepository.registerIntoOffloadComponentIDTable(nodeId);
				APMNodeComponentIDRepository.unRegisterFromNonOffloadComponentIDTable(nodeId);
				APMUtils.nodejsLogger.debug("{} {} uses AGENT OFFLOADING COMPUTATION LOGIC", loggerDispStr, reportingName);
			}
			// Cleared so the next call starts fresh; each path of getOffLoadData that reads data
			// sets it again.
			isSourceTableFromTempCompID = false;
		} else if(APMNodeComponentIDRepository.isOffloadComponentID(nodeId)){
			updateThresholds(modifiedThresholdTable, entity);
			//Try doing Agent Offloading
			APMUtils.nodejsLogger.debug("{} Trying Agent offload computation on:- \'{}\' component {}", loggerDispStr, nodeId);
			getOffLoadData();
			isOffloadDataCollection = true;
		}
	}
	
	/**
	 * Fills the inherited propsList in the order "BTM", entity, each parameter value (with "-" for
	 * a missing one), then nodeId. With no property names it ends with measurePeriod instead. For
	 * names {"a","b"} where only "a" is set, the list is ["BTM", entity, aValue, "-", nodeId].
	 * propsList must already exist, because add is called even when the clear is skipped.
	 */
	protected void makePropsList(String[] propNames)
	{
		if(propsList != null && propsList.size() >0)
			propsList.clear();
		if(propNames.length == 0){ // No props
			propsList.add("BTM");
			propsList.add(entity);
			propsList.add(String.valueOf(measurePeriod));
		}
		else {
			StringBuffer sbKey = null;
			propsList.add("BTM");
			propsList.add(entity);
			for(int i=0; i<propNames.length; i++){
				String pval = getValueForParam(propNames[i]);
				if(pval != null	){
					propsList.add(pval);
				} else {
					propsList.add("-");
				}
			}
			propsList.add(nodeId);
			sbKey = null;
		}
		APMUtils.nodejsLogger.debug("{} propsList value is {}", loggerDispStr, propsList);
	}
	
	
	
	/**
	 * Acts only for offload components. It applies the current parameter values to the node's
	 * props manager and registers the changed props: under nodeId for entity "NodeTransTest", or
	 * under "K_" plus nodeId for "KNodeTransTest", matched case-insensitively. Other entity names
	 * register nothing. Any exception is printed and ignored, so a failure here does not stop
	 * computeMeasures.
	 */
	@Override
	void checkForPropsChanges(String[] propNames) 
	{
		try{
			/**
			 * currentPropsTable     -----> property table which contains updated table ( just like BTm prop table)
			 * previousPropsTable    -----> property table which contains old table ( just like BTm prop table)
			 */
			HashMap currentPropsTable   = new HashMap();
			HashMap previousPropsTable  = new HashMap();
			HashMap modifiedPropsTable  = new HashMap();
			
			if(APMNodeComponentIDRepository.isOffloadComponentID(nodeId)){
				NodePropsManager nodePropsManager = APMNodeWorker.getValueFromPropsManagerTable(nodeId);
				if(nodePropsManager != null ){
					ArrayList propsListForOffload;
					// On the first call with an existing manager, the whole props table after
					// applying counts as modified, so every prop is registered once.
					if(isFirstTime){
						propsListForOffload = makePropsListForOffload(propNames);
						nodePropsManager.handlePropChangesFromTest(propsListForOffload, entity);
						currentPropsTable = new HashMap(nodePropsManager.getBTMprops());
						modifiedPropsTable = currentPropsTable;
						APMUtils.nodejsLogger.debug("{}  propsValuesByOrder: {}", loggerDispStr, propsListForOffload);
						isFirstTime = false;
					}else{
						// The snapshot is copied into a new HashMap before
						// handlePropChangesFromTest runs, so getModifiedProps compares the state
						// before the update with the state after it.
						previousPropsTable = new HashMap(nodePropsManager.getBTMprops());
						propsListForOffload = makePropsListForOffload(propNames);
						nodePropsManager.handlePropChangesFromTest(propsListForOffload, entity);
						currentPropsTable = new HashMap(nodePropsManager.getBTMprops());
						modifiedPropsTable = getModifiedProps(currentPropsTable, previousPropsTable);
						APMUtils.nodejsLogger.debug(" {} currentPropsTable: {} ", loggerDispStr, currentPropsTable);
						APMUtils.nodejsLogger.debug(" {}  propsValuesByOrder: {} ", loggerDispStr, propsListForOffload);
						APMUtils.nodejsLogger.debug(" {} previousPropsTable: {}", loggerDispStr, previousPropsTable);
						APMUtils.nodejsLogger.debug(" {}  modifiedPropsTable: {}", loggerDispStr, modifiedPropsTable);
					}
					
					// The map keys "ModifiedPropsTable", "Entity" and "PropsValuesByOrder" carry
					// what is registered for the node; an empty diff registers nothing.
					if (modifiedPropsTable != null && modifiedPropsTable.size()>0) {
						HashMap offloadPropsMapInfo = new HashMap();
						offloadPropsMapInfo.put("ModifiedPropsTable", modifiedPropsTable);
						offloadPropsMapInfo.put("Entity", entity);
						offloadPropsMapInfo.put("PropsValuesByOrder", propsListForOffload);
						if(entity.equalsIgnoreCase("NodeTransTest")){
							APMNodeComponentIDRepository.registerNewProps(nodeId,offloadPropsMapInfo);
						}else if(entity.equalsIgnoreCase("KNodeTransTest")){
							APMNodeComponentIDRepository.registerNewProps("K_"+nodeId,offloadPropsMapInfo);
						}
						APMUtils.nodejsLogger.debug("{}  PropsValuesByOrder: {}", loggerDispStr, propsListForOffload);
					}else{
						APMUtils.nodejsLogger.debug("{}  No difference in props table:", loggerDispStr);
					}
				}else {
					// With no manager yet, a new one is created, initialised, given the current
					// values and stored for the node, and all its props are registered as
					// modified. isFirstTime stays true on this path, so the next call, which finds
					// the stored manager, registers the full table again.
					nodePropsManager  = new NodePropsManager(); // create one
					nodePropsManager.initProps();
					ArrayList propsListForOffload = makePropsListForOffload(propNames);
					nodePropsManager.handlePropChangesFromTest(propsListForOffload, entity);
					
					HashMap offloadPropsMapInfo = new HashMap();
					offloadPropsMapInfo.put("Entity", entity);
					offloadPropsMapInfo.put("PropsValuesByOrder", propsListForOffload);
					HashMap currentProp = new HashMap(nodePropsManager.getBTMprops());
					
					offloadPropsMapInfo.put("ModifiedPropsTable", currentProp);
					APMNodeWorker.addNewEntryToPropsManagerTable(nodeId, nodePropsManager );
					
					APMUtils.nodejsLogger.debug("{}  nodePropsManager.getBTMprops() : {}", loggerDispStr,nodePropsManager.getBTMprops());
					APMUtils.nodejsLogger.debug("{}  propsData : {}", loggerDispStr, offloadPropsMapInfo);
					
					if(entity.equalsIgnoreCase("NodeTransTest")){
						APMNodeComponentIDRepository.registerNewProps(nodeId,offloadPropsMapInfo);
					}else if(entity.equalsIgnoreCase("KNodeTransTest")){
						APMNodeComponentIDRepository.registerNewProps("K_"+nodeId,offloadPropsMapInfo);
					}
					APMUtils.nodejsLogger.debug("{}  PropsValuesByOrder: {}", loggerDispStr, propsListForOffload);
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
    /**
     * Uses the same value order as makePropsList, but without the leading "BTM" and entity and
     * without measurePeriod, so no property names yields an empty list. The returned list is the
     * inherited propsList itself. A later makePropsList or makePropsListForOffload call therefore
     * changes the list object already put into an offloadPropsMapInfo map.
     */
    protected ArrayList makePropsListForOffload(String[] propNames){
        if(propsList != null && propsList.size() >0)
            propsList.clear();
        if(propNames.length > 0){
            StringBuffer sbKey = null;
            for(int i=0; i<propNames.length; i++){
                String pval = getValueForParam(propNames[i]);
                if(pval != null){
                    propsList.add(pval);
                }
                else {
                    propsList.add("-");
                }
            }
            propsList.add(nodeId);
            sbKey = null;
        }
        APMUtils.nodejsLogger.debug("{} propsList value is {}", loggerDispStr, propsList);
        return propsList;
    }

	
	/**
	 * Each of these accessors returns null when its table is unset, is empty or has no entry for
	 * the pattern. Otherwise it returns the rows computeBTMData stored for that pattern: 32
	 * columns per transaction, or 35 when the timing columns are added in formatSource.
	 */
	public ArrayList getSlowURLDetails(String thresholdPattern){
		ArrayList slowResults = null;
		if(slowURLTable != null && slowURLTable.size() > 0){
			slowResults = (ArrayList)  slowURLTable.get(thresholdPattern);
		}
		APMUtils.nodejsLogger.debug(loggerDispStr + " Method getSlowURLDetails returns : " + slowResults);
		return slowResults;
	}
	
	public ArrayList getErrorURLDetails(String thresholdPattern){
		ArrayList errorResults = null;
		if(errorURLTable != null && errorURLTable.size() > 0){
			errorResults = (ArrayList) errorURLTable.get(thresholdPattern);
		}
		
		APMUtils.nodejsLogger.debug(loggerDispStr + " Method getErrorURLDetails returns : " + errorResults);
		return errorResults;
	}
	
	public ArrayList getStalledURLDetails(String thresholdPattern){
		ArrayList stalledResults = null;
		if(stalledURLTable != null && stalledURLTable.size() > 0){
			stalledResults = (ArrayList)  stalledURLTable.get(thresholdPattern);
		}
		APMUtils.nodejsLogger.debug(loggerDispStr + " Method getStalledURLDetails returns : " + stalledResults);
		return stalledResults;
	}
	
	public ArrayList getAllURLDetails(String thresholdPattern){
		ArrayList allResults = null;
		if(allURLTable != null && allURLTable.size() > 0){
			allResults = (ArrayList)  allURLTable.get(thresholdPattern);
		}
		APMUtils.nodejsLogger.debug(loggerDispStr + " Method getAllURLDetails returns : " + allResults);
		return allResults;
	}
	
	/**
	 * Returns the pooled "EXTRA" entries of all four categories for the pattern; each entry is
	 * [guid, nodeOrder, requestType, end time, external-call rows].
	 */
	public ArrayList getExternalCallDetails(String thresholdPattern){
		ArrayList externalCallsList = null;
		if(externalTable != null && externalTable.size() > 0){
			externalCallsList = (ArrayList)  externalTable.get(thresholdPattern);
		}
		APMUtils.nodejsLogger.debug(loggerDispStr + " Method getExternalCallDetails returns : " + externalCallsList);
		return externalCallsList;
	}
	
	/**
	 * Looks up the given key in stackTraceTable, which computeMeasures resets each cycle; returns
	 * null when the table is empty or the key is absent.
	 */
	public Hashtable getStackTraceTable(String thresPatTime){
		Hashtable guidSTETable = null;
		if(stackTraceTable != null && stackTraceTable.size() > 0){
			guidSTETable = (Hashtable)  stackTraceTable.get(thresPatTime);
		}
		
		APMUtils.nodejsLogger.debug(loggerDispStr + " Method getStackTraceTable returns : " + guidSTETable);
		return guidSTETable;
	}
	
	// Database details are cached per JDBC URL
	public Hashtable DataBaseInfo(String jdbcURLString) {
		Hashtable retHash = new Hashtable();
		// The first lookup of a URL calls DataBaseUtils.getDBInfo with null second and third
		// arguments and stores the result. Later lookups for that URL, from any instance, return
		// the stored table without calling it again.
		if(jdbcURLDetails.containsKey(jdbcURLString)){
			retHash = (Hashtable)jdbcURLDetails.get(jdbcURLString);
		}else{
			retHash = DataBaseUtils.getDBInfo(jdbcURLString,null,null);
			jdbcURLDetails.put(jdbcURLString, retHash);
		}
		APMUtils.nodejsLogger.debug(loggerDispStr + " Method DataBaseInfo returns : " + retHash);
		return retHash;
	}
	
	
	public HashMap getSessionUserMapping()
	{
		return sessionUserMapping;
	}
	/**
	 * Empties the map before dropping the reference. Because the map came from DataBaseHT, the map
	 * held there is emptied too.
	 */
	public void clearSessionUserMapping()
	{
		if(sessionUserMapping!=null)
			sessionUserMapping.clear();
		sessionUserMapping = null;
	}
	
	public String getApplicationName(){
		APMUtils.nodejsLogger.debug(loggerDispStr + " Method getApplicationName returns : " + applicationName);
		return applicationName;
	}
	
	/**
	 * Writes a line made of the instance identity, reporting name, current time in mySDF format,
	 * logPrefix and the message; printErr writes the same layout to standard error.
	 */
	public void printOut(String str) {
		System.out.println(this.toString() + " " + reportingName + " " + mySDF.format(new Date()) + " :" + logPrefix + str);
	}
	
	public void printErr(String str) {
		System.err.println(this.toString() + " " + reportingName + " " + mySDF.format(new Date()) + " :" + logPrefix + str);
	}
	
	/**
	 * Writes one line per frame, each prefixed by a tab and ended by a newline; an empty array
	 * gives an empty string.
	 */
	String STEs2Str(StackTraceElement[] stes) {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<stes.length; i++) {
			sb.append('\t').append(stes[i].toString()).append('\n');
		}
		return sb.toString();
	}
	
	
	
	/**
	 * Returns the call's own time minus the summed execution time of its direct children found in
	 * minfoList, floored at zero; ids missing from the map add nothing. A 100 ms call with
	 * children of 30 and 50 ms gives 20. With children of 80 and 40 ms it gives 0 instead of -20.
	 */
	private long calculateExclusiveTime( NodeMethodInfo mInfo , HashMap minfoList ){
        long totalTimeTaken = 0;
        List childList = mInfo.getChildMinfos();
        int size = childList.size();
        long totalExecutionTime = mInfo.getExecutionTime();
        for (int i = 0; i < size; i++) {
            Long childId = (Long) childList.get(i);
            NodeMethodInfo childMInfo = (NodeMethodInfo) minfoList.get(childId);
            if(childMInfo != null){
                long exeTime = childMInfo.getExecutionTime();
                totalTimeTaken = totalTimeTaken + exeTime;
            }
        }
        long exclusiveTime = totalExecutionTime - totalTimeTaken;
        if(exclusiveTime < 0){
            exclusiveTime =0;
        }
        return exclusiveTime;
    }
	
	/**
	 * A session id of "-" returns the given name unchanged. Otherwise a name of "-" is replaced by
	 * the user mapped to that session, when sessionUserMapping has one. Session "s1" mapped to
	 * "ann" turns "-" into "ann", but a real name such as "bob" is kept.
	 */
	private String getUserName(String sesId , String uName){
		String userName=uName;
		if(sesId.equals("-"))
			return userName;
		if(userName.equals("-") && sessionUserMapping != null && sessionUserMapping.containsKey(sesId))
			userName= (String)sessionUserMapping.get(sesId);
		return userName;
	}
	
	
	
	/**
	 * Turns a list of root call records into display rows. The returned table holds "DD", one row
	 * per usable root, and "EXTRA", one [guid, nodeOrder, requestType, end time, rows] entry per
	 * root that has external-call or fast-SQL rows. Null or empty input returns null. Roots are
	 * skipped when the record is null, the guid string has no "#~#", or the end time cannot be
	 * parsed.
	 */
	protected Hashtable formatSource(ArrayList orgOrderMethodList, Hashtable customPCTable, String timeZone,  boolean getAllData){
		if(orgOrderMethodList == null || orgOrderMethodList.isEmpty()){
			return null;
		}
		
		Hashtable resultTable = new Hashtable();
		ArrayList resultList = new ArrayList();
		ArrayList jdbcListofList = new ArrayList();
		for(int k=0;k<orgOrderMethodList.size();k++){
			NodeMethodInfo rootInfo = (NodeMethodInfo)orgOrderMethodList.get(k);
			if(rootInfo == null){
				APMUtils.nodejsLogger.debug(loggerDispStr + " rootInfo is NULL ");
				continue;
			}
			
			String guidWithNodeOrder = null;
			try{
				guidWithNodeOrder = rootInfo.getGuidString();
				APMUtils.nodejsLogger.debug("{}  guidWithNodeOrder {}", loggerDispStr, guidWithNodeOrder);
			}catch(Exception e){
				APMUtils.nodejsLogger.error("{} guidWithNodeOrder is NULL in Catch Block ==> {}", loggerDispStr, e);
			}
			if(guidWithNodeOrder == null){
				APMUtils.nodejsLogger.debug(loggerDispStr + " guidWithNodeOrder is NULL ");
				continue;
			}
			// The guid string holds the guid and node order joined by "#~#": "abc#~#2" splits into
			// guid "abc" and node order "2". Without the separator the root is dropped.
			int nodeIndex = guidWithNodeOrder.indexOf("#~#");
			
			APMUtils.nodejsLogger.debug(loggerDispStr + " nodeIndex : " + nodeIndex);
			if(nodeIndex < 0)
				continue;
			
			String guid = guidWithNodeOrder.substring(0,nodeIndex);
			String nodeOrder = guidWithNodeOrder.substring(nodeIndex+3);
			String rawURLStr = rootInfo.getRawURL();
			// The raw URL carries the end time after " @ ", so "/login @ <time>" gives the URL
			// "/login". The time is parsed with mySDF and rewritten with finalFormat.
			String[] parsedString = rawURLStr.split(" @ ");
			String endTimeExist = null;
			String urlStrVal =null;
			String finalEndtime	=	null;
			
			endTimeExist =  parsedString[1];
			urlStrVal = parsedString[0];
			
			//Convert the end time to the final display format
            try{
               Date d = mySDF.parse(endTimeExist);
               finalEndtime = finalFormat.format(d);
            }catch(Exception e){
                APMUtils.nodejsLogger.error(loggerDispStr+ " Exception while Parsing Date : "+e);
                continue;
            }
			
			String callType = rootInfo.getType();
			
			// Only a "THREAD" call type makes a Thread request; any other type, null included, is
			// treated as Web. Only Web requests collect method, status, headers, cookies, user
			// name and business context. All other columns keep their defaults: "-" for text and
			// "-5.0" for times.
			String requestType = "Web";
			if(callType != null && callType.equals("THREAD"))
				requestType = "Thread";
			
			Map minfoProperties = rootInfo.getProperties();
			long exeTime = rootInfo.getExecutionTime();
			Double doubleObj = new Double(exeTime);			
			String context = (String)minfoProperties.get("CONTEXT");
			String remoteHost = (String)minfoProperties.get("remoteHost");
			String threadId = (String) minfoProperties.get("Thread_GUID");
			Double slowLimit = (Double) minfoProperties.get("SlowLimit");
			Double stalledLimit = (Double) minfoProperties.get("StalledLimit");
			String queryString = (String)minfoProperties.get("QUERYSTRING");
			String sessionId = (String)minfoProperties.get("SESSIONID");
			String threadName = (String) minfoProperties.get("THREAD");
			String DEVICE= (String)minfoProperties.get("DEVICE");
			String OS= (String)minfoProperties.get("OS");
			String BROWSER= (String)minfoProperties.get("BROWSER");
			String referer= (String)minfoProperties.get("REFERER");
			String SOURCE= "-";
			String combinedWait = "-";
			String sub_cat = "-";
			String transtype= "-";
			String AVGCPUTIME = "-5.0";
			String httpMethodType = "-";
			String ResponseStatusCode = "-";
			String COOKIES = "-";
			String HeaderData = "-";		
			String userName = "-";
			String businessContext = "-";
			String cpuTime = "-5.0";
			String waitTime = "-5.0";
			String blockTime = "-5.0";
			String thirdPartyAppName = "-";
			String packageName = "-";
			String jobId = "-";
			String agentSchedulerType = "-";
			if(requestType.equals("Web")){	
				
				try{
					httpMethodType = (String)minfoProperties.get("METHODTYPE");
					if(httpMethodType ==  null){
						httpMethodType = "-";
					}
				}catch(Exception e){
					APMUtils.nodejsLogger.error("{} Exception while getting HTTP Method Type!!.. so set the default value...{}" , loggerDispStr,e);					
				}
				Object responseStatusCode = null;		
				
				try{
					responseStatusCode = minfoProperties.get("STATUS");
				}catch(Exception e){
					APMUtils.nodejsLogger.error("{} Exception while getting HTTP Status Code!!.. so set the default value...{}" , loggerDispStr,e);
					
				}
				
				if(responseStatusCode != null){
					try{
						ResponseStatusCode = responseStatusCode.toString();
					}catch(Exception e){
						APMUtils.nodejsLogger.error("{} Exception occured while performing type casting for HTTP Status Code, so setting the default value.. {}" , loggerDispStr,e);		
					}	
				}
				
				Hashtable httpheadersTable = null;
				try{
					httpheadersTable = (Hashtable) minfoProperties.get("HEADERS");
				}catch(Exception e){
					e.printStackTrace();					
					APMUtils.nodejsLogger.error("{} Exception while doing type casting for Header Data, so setting the default value.. {}" , loggerDispStr,e);	
				}
				
				// The cookie header, matched case-insensitively, is removed from the headers table
				// itself, so it appears only in the COOKIES column and not in the header string.
				if(httpheadersTable != null && httpheadersTable.size()>0) {
					
					String tempCookie=null;
					try{
						Iterator itr = httpheadersTable.keySet().iterator();
						String headerName = null;
						while (itr.hasNext()) {
							headerName = (String) itr.next();
							if(headerName.equalsIgnoreCase("cookie")){
								tempCookie=(String) httpheadersTable.remove(headerName);//cookies are removed from the header data and added separately to the final list
								break;
							}
						}
						if(tempCookie == null){
							COOKIES="-";
						}else if(tempCookie.length()>2000 ){
					    	COOKIES = tempCookie.substring(0, 2000);
					    	COOKIES = COOKIES.substring(0, COOKIES.lastIndexOf(';'));
					    }else{
					    	COOKIES = tempCookie;
					    }
					}catch(Exception e){
						APMUtils.nodejsLogger.error("{} Exception while getting Cookie Values, so setting the default value.. {}" , loggerDispStr,e);			
					}
					
					
					if(httpheadersTable != null && httpheadersTable.size()>0)
						HeaderData = getHeaderString(httpheadersTable);
				}
				
				try{
					// Values over 2000 characters become their first 1995 plus "...", 1998
					// characters in all; the business context below uses the same rule.
					userName = (String)minfoProperties.get( "Username" );
					if(userName==null)
						userName = "-";
					else if(userName.length()>2000)
						userName = userName.substring(0,1995)+"...";
				}catch(Exception e){
					APMUtils.nodejsLogger.error("{} Exception while getting Username!!.. so set the default value... {} " ,loggerDispStr, e );					
				}
				
				try{
					businessContext = (String)minfoProperties.get( "BusinessContext" );
					if(businessContext==null)
						businessContext = "-";
					else if(businessContext.length()>2000)
						businessContext = businessContext.substring(0,1995)+"...";
				}catch(Exception e){
					APMUtils.nodejsLogger.error("{} Exception while getting BusinessContext!!.. so set the default value...{}" , loggerDispStr,e);					
				}
			}
			
			// Override value if UserName present in Session Map
            userName = getUserName(sessionId, userName);
			APMUtils.nodejsLogger.debug("{} IC userName is : {}", loggerDispStr, userName);
			APMUtils.nodejsLogger.debug("{}  IC businessContext is : {}", loggerDispStr, businessContext);
			APMUtils.nodejsLogger.debug( "{} HTTP MethodType : {}", loggerDispStr, httpMethodType);
			APMUtils.nodejsLogger.debug("{}  HTTP ResponseStatusCode : {}", loggerDispStr, ResponseStatusCode);			
			APMUtils.nodejsLogger.debug("{} headerString : {} requestType : {}", loggerDispStr,HeaderData , requestType);			
			APMUtils.nodejsLogger.debug("{} cookies : {}", loggerDispStr, COOKIES );		
			
			// Maps each SQL text to a StringBuffer of comma-separated times; it is read below to
			// add one summary row per statement.
			Map fastSQLMap = (HashMap) minfoProperties.get("Fast_Method_Map") ;
			APMUtils.nodejsLogger.debug("{} FastSql Map : {}", loggerDispStr, fastSQLMap);
            // Any "127." address and the full-form IPv6 loopback are reported as "localhost".
            if( remoteHost.startsWith( "127." ) || remoteHost.equals( "0:0:0:0:0:0:0:1" )){
                remoteHost = "localhost";
            }
			if(threadId == null)
				threadId = "-";
			
			// Queries over 1024 characters keep 1019 plus "...", and referers over 2000 keep 1995
			// plus "..."; the same limits are applied again after decoding below.
			if(queryString.length()>1024)
				queryString = queryString.substring(0,1019)+ "...";
			
			if(referer.length()>2000)
				referer = referer.substring(0,1995)+ "...";		
			
			// Builds external-call rows for the root's call tree, using the "CHILD_MAP" property
			// as the id-to-record map. Element 0 of the result is the row list that fast-SQL rows
			// are appended to.
			ArrayList detailsList = getDetailsList(rootInfo, customPCTable , getAllData , (HashMap)minfoProperties.get("CHILD_MAP") );
			APMUtils.nodejsLogger.debug("{} detailsList :{}", loggerDispStr, detailsList);
			if(detailsList != null && detailsList.size()>0){
				ArrayList tempDetailsList = (ArrayList) detailsList.get(0);
				if(fastSQLMap!=null && fastSQLMap.size()>0){
					Iterator it = fastSQLMap.keySet().iterator(); 
					while(it.hasNext()){
						StringBuffer fastSqlDetailsBuffer = new StringBuffer();
						String fastSQL = (String)it.next();
						String fastSqltimeStamps = ((StringBuffer)fastSQLMap.get(fastSQL)).toString();
						double logTimeTaken = 0.0;
						int count = 0;
						// Sums and counts the times: "3,5,2" gives 10.0 over 3 runs, written as
						// "SQL#=#FASTQUERY#=#10.0#=#<sql>#=#3#=#-#=#-".
						StringTokenizer st = new StringTokenizer(fastSqltimeStamps, ",");	
						while(st.hasMoreTokens()){
							String Stamp = st.nextToken();
							logTimeTaken = logTimeTaken +Double.parseDouble(Stamp);
							count++;
						}
						
						fastSqlDetailsBuffer.append("SQL").append("#=#");
						fastSqlDetailsBuffer.append("FASTQUERY").append("#=#");
						fastSqlDetailsBuffer.append(logTimeTaken).append("#=#");
						fastSqlDetailsBuffer.append(fastSQL).append("#=#");
						fastSqlDetailsBuffer.append(count).append("#=#");
						fastSqlDetailsBuffer.append("-").append("#=#");
						fastSqlDetailsBuffer.append("-");
						
						APMUtils.nodejsLogger.debug("{} fastSqlDetailsBuffer to DB : {}", loggerDispStr, fastSqlDetailsBuffer);
						tempDetailsList.add(fastSqlDetailsBuffer);
					}
				}
				
				if(tempDetailsList != null && tempDetailsList.size() >0){
					ArrayList jdbcList = new ArrayList();
					jdbcList.add(guid);
					jdbcList.add(nodeOrder);
					jdbcList.add(requestType);
					jdbcList.add(finalEndtime);					
					// Copied into a new list, so the EXTRA entry holds the rows as they are at
					// this point.
					jdbcList.add(new ArrayList(tempDetailsList));
					jdbcListofList.add(jdbcList);
				}				
			}
			
			try{
				// Absent or negative timings leave the "-5.0" defaults. All three casts run before
				// any assignment, so a wrongly typed value is caught and logged with all three
				// defaults left in place.
				Long cpuTimeL = (Long) minfoProperties.get("CPU_TIME");
				Long blockedTimeL = (Long) minfoProperties.get("BLOCK_TIME");
				Long waitTimeL = (Long) minfoProperties.get("WAIT_TIME");
				if (cpuTimeL != null && cpuTimeL >= 0) {
					cpuTime = cpuTimeL.toString();
				}
				if (blockedTimeL != null && blockedTimeL >= 0) {
					blockTime = blockedTimeL.toString();
				}
				if (waitTimeL != null && waitTimeL >= 0) {
					waitTime = waitTimeL.toString();
				}
			}catch(Exception e){
				APMUtils.nodejsLogger.error("{} Exception while getting Thread Transaction Timings !!.. so set the default value...{}" , loggerDispStr,e);			
			}
			
			
			// Decoding runs after the first truncation; a value that fails to decode is kept
			// unchanged.
			urlStrVal = decodeUrlString(urlStrVal, loggerDispStr);
			queryString = decodeUrlString(queryString, loggerDispStr);
			referer= decodeUrlString(referer, loggerDispStr);	
			
			if(queryString.length() > 1024){
                queryString = queryString.substring(0,1019) + "...";
            }
			
			if(referer.length() > 2000){
                referer = referer.substring(0,1995) + "...";
            }
			
			// Sets the column order of a DD row. SOURCE, combinedWait, sub_cat, transtype and
			// AVGCPUTIME always carry their fixed defaults here, which keeps the later columns at
			// their positions. The three timing columns are added only when measureCount exceeds
			// 23, giving 35 columns instead of 32.
			ArrayList updBTMlist = new ArrayList();
			updBTMlist.add(guid);		
			updBTMlist.add(nodeOrder);
			updBTMlist.add(applicationName);
			updBTMlist.add(context);
			updBTMlist.add(finalEndtime);				
			updBTMlist.add(threadId);
			updBTMlist.add(urlStrVal);
			updBTMlist.add(doubleObj);
			updBTMlist.add(timeZone);
			updBTMlist.add(remoteHost);
			updBTMlist.add(requestType);
			updBTMlist.add(callType);
			updBTMlist.add(slowLimit);
			updBTMlist.add(stalledLimit);
			updBTMlist.add(queryString);
			updBTMlist.add(sessionId);
			updBTMlist.add(threadName);
			updBTMlist.add(DEVICE);
			updBTMlist.add(OS);
			updBTMlist.add(BROWSER);
			updBTMlist.add(referer);
			updBTMlist.add(SOURCE);
			updBTMlist.add(combinedWait);
			updBTMlist.add(sub_cat);			
			updBTMlist.add(transtype);
			updBTMlist.add(AVGCPUTIME);			
			updBTMlist.add(httpMethodType);
			updBTMlist.add(ResponseStatusCode);
			updBTMlist.add(COOKIES);
			updBTMlist.add(HeaderData);
			updBTMlist.add(userName);
			updBTMlist.add(businessContext);			
			if(measureCount > 23){
				updBTMlist.add(cpuTime);
				updBTMlist.add(waitTime);
				updBTMlist.add(blockTime);				
			}
			resultList.add(updBTMlist);
		}
		resultTable.put("DD",resultList);
		resultTable.put("EXTRA",jdbcListofList);
		APMUtils.nodejsLogger.debug("{} Result Table : {}", loggerDispStr, resultTable);
		return resultTable;
	}
	
	
	/**
	 * Builds "name=value#~#" pairs within a 2000-character budget. Each header costs name plus
	 * value plus 2 and is added only if that cost is below the remaining budget. "accept" with
	 * "text/html" costs 17, leaving 1983. An oversized header is logged and skipped, while later
	 * smaller ones can still fit. An empty table gives "-".
	 */
	private String getHeaderString(Hashtable headerData) {
		StringBuffer headerString = null;
		try{
			Set headerSet = headerData.keySet();
			Iterator itr = headerSet.iterator();
			int rem_size = 2000 ;
			if(headerSet.size() >0){		 
				headerString = new StringBuffer();
				while (itr.hasNext()) {
					String headerName = (String) itr.next();
					String headerValue = (String) headerData.get(headerName);
					int header_len = (headerName.length() + headerValue.length()) + 2;		
					if( header_len < rem_size ){
						headerString.append(headerName);
						headerString.append("=");
						headerString.append(headerValue);
						headerString.append("#~#");	
						rem_size -= header_len;
					}else{
						APMUtils.nodejsLogger.error("{} Header size too big ! Header Name........: {}", loggerDispStr, headerName);
					}
				}		
			}else{
				headerString = new StringBuffer();
				headerString.append("-");
			}
		}catch(Exception e){
			APMUtils.nodejsLogger.error("{} Exception occured while iterating header data : {}", loggerDispStr, e);
		}		
		String hdata = headerString.toString();
		return hdata;
	}

	/**
	 * Orders the call tree with prepareOrderMap, sorts the order ids ("0", "0.1", "0.1.0" and so
	 * on) with AlphanumComparator, and emits one "#=#"-joined row per recognised call. Each row
	 * holds type, order id and execution time, then type-specific fields. Returns a one-element
	 * list holding the rows, which may be empty, or null when the order map is empty. Unrecognised
	 * types produce no row.
	 */
	private ArrayList getDetailsList(NodeMethodInfo mInfo , Hashtable customPCTable , boolean allFields  , HashMap minfoList){
		HashMap orderedMap = prepareOrderMap(mInfo , minfoList);
		boolean	null_ejbid	= false;
		long	ejbTime	= 0;
		String ejbid =	null;
		ArrayList resultList	= null;
		if(orderedMap != null && orderedMap.size() >0){
			// Sort with the key!
			Set callSet	=	orderedMap.keySet();
			ArrayList mlistSet	=	new ArrayList(callSet);
			Collections.sort(mlistSet, new AlphanumComparator());
			int size = mlistSet.size();
			Iterator mistInfo	=	mlistSet.iterator();
			int count = 1;
			StringBuffer callGraphBuffer = new StringBuffer();
			resultList	=	new ArrayList();
			ArrayList extCallList = new ArrayList();
			while(mistInfo.hasNext()){
				String orderNumber = (String)mistInfo.next();
				NodeMethodInfo tempInfo = (NodeMethodInfo)orderedMap.get(orderNumber);
				String callType = tempInfo.getType();
				long exeTime = tempInfo.getExecutionTime();
				StringBuffer extCallBuffer = null;
				if(callType.equals("SQL")){
					// prepQryForUI below flattens the SQL text; a null statement is shown as
					// "NULL".
					String queryName = (String)tempInfo.getProperties().get("sqlStmt");
					String jdbcURLStr	= (String)tempInfo.getProperties().get("jdbcUrl");
					String sqlError = (String)tempInfo.getProperties().get("sqlError");
					String stackTrace = (String)tempInfo.getProperties().get("stackTrace");
					String queryDescription	=	prepQryForUI(queryName);
					extCallBuffer = new StringBuffer();
					extCallBuffer.append(callType).append("#=#");
					extCallBuffer.append(orderNumber).append("#=#");						
					extCallBuffer.append(exeTime).append("#=#");					
					extCallBuffer.append(jdbcURLStr).append("#=#");
					extCallBuffer.append(queryDescription).append("#=#");	
					extCallBuffer.append(sqlError).append("#=#");		
					extCallBuffer.append(stackTrace);
				}else if(callType.equals("EXCEPTION")){
				 	String exceptionMessage = (String) tempInfo.getProperties().get("EXCEPTION");
				 	// Only messages with "?^?" after their first character produce a row: the part
				 	// before the marker as a short field, then the whole message.
				 	if(exceptionMessage != null && exceptionMessage.length()>0 && exceptionMessage.indexOf("?^?")>0){
						extCallBuffer = new StringBuffer();
						extCallBuffer.append(callType).append("#=#");
						extCallBuffer.append(orderNumber).append("#=#");			
						extCallBuffer.append(exeTime).append("#=#");				
						extCallBuffer.append(exceptionMessage.substring(0,exceptionMessage.indexOf("?^?"))).append("#=#");
						extCallBuffer.append(exceptionMessage);
					}
				 }else if(callType.equals("HTTP")||callType.equals("HTTPStream")||callType.equals("HttpConn")){	
					 String url	=	null;
					 String httpmethod = null;
					 String nodeOrder = null;
					 String responseCode = null;
					 String responseMessage = null;
					 if(tempInfo.getProperties() != null){
						 url = (String)tempInfo.getProperties().get("EXTURL");
						 httpmethod = (String)tempInfo.getProperties().get("METHOD");
						 nodeOrder = (String)tempInfo.getProperties().get("NODE_ORDER");
						 responseCode = (String)tempInfo.getProperties().get("SC");
						 responseMessage = (String)tempInfo.getProperties().get("RM");
					 }
					 if(nodeOrder == null)
						 nodeOrder = "-";
					 if(url == null)
						 url = "-";
					 if(httpmethod == null)
						 httpmethod = "-";
					 if(responseCode == null)
						 responseCode = "-";
					 if(responseMessage == null)
						 responseMessage = "-";
					// Calls without an "EXTURL" property produce no row; other missing fields show
					// "-".
					if(!url.equals("-")){	
						extCallBuffer = new StringBuffer();
						extCallBuffer.append(callType).append("#=#");
						extCallBuffer.append(orderNumber).append("#=#");	
						extCallBuffer.append(exeTime).append("#=#");						
						extCallBuffer.append(url).append("#=#");
						extCallBuffer.append(httpmethod).append("#=#");
						extCallBuffer.append(nodeOrder).append("#=#");
						extCallBuffer.append(responseCode).append("#=#");
						extCallBuffer.append(responseMessage);
					}				
				 }else if(callType.equals("WEBSERVICE")){
					 String targetUrl = (String)tempInfo.getProperties().get("TargetUrl");
					 String operationName = (String)tempInfo.getProperties().get("OperationName");
					 // Shortens "a/}Order[*#*]x/}place" to "Order.place". The text before the
					 // marker keeps what follows its last "/}" and gains a '.'. The text from the
					 // marker on keeps what follows its last "/}"; without one, it keeps the
					 // marker, giving "Order.[*#*]place".
					 if(operationName.indexOf("[*#*]")>-1){
							int index1 = operationName.indexOf("[*#*]");
							String tempSplit = operationName.substring(0, index1);
							int index2 = tempSplit.lastIndexOf("/}");
							if(index2>-1){
								tempSplit	=	tempSplit.substring(index2+2, tempSplit.length());
							}
							tempSplit+=".";
							String tempSplit1 = operationName.substring(index1,operationName.length());
							int index3 = tempSplit1.lastIndexOf("/}");
							if(index3>-1){
								tempSplit1 = tempSplit1.substring(index3+2,tempSplit1.length());
							}
							operationName = tempSplit + tempSplit1;				
					}
					 String nodeOrder = (String)tempInfo.getProperties().get("NODE_ORDER");
					 String responseCode = (String)tempInfo.getProperties().get("SC");
					 String responseMessage = (String)tempInfo.getProperties().get("RM");
					 if(nodeOrder == null)
						 nodeOrder = "-";
					 if(responseCode == null)
						 responseCode = "-";
					 if(responseMessage == null)
						 responseMessage = "-";
					 extCallBuffer = new StringBuffer();
					 extCallBuffer.append(callType).append("#=#");
					 extCallBuffer.append(orderNumber).append("#=#");
					 extCallBuffer.append(exeTime).append("#=#");
					 extCallBuffer.append(targetUrl).append("#=#");
					 extCallBuffer.append(operationName).append("#=#");
					 extCallBuffer.append(nodeOrder).append("#=#");
					 extCallBuffer.append(responseCode).append("#=#");
					 extCallBuffer.append(responseMessage);
				}else if(callType.startsWith("EJB")){
					// A call typed exactly "EJB", in any case, only records its time and order id.
					// The next other EJB-prefixed call then emits one row using that stored id and
					// time with its own host and method. Later EJB-prefixed calls use their own id
					// and time.
					if(callType.equalsIgnoreCase("EJB")){
						ejbTime	= exeTime;
						ejbid	=	orderNumber;
						null_ejbid	=	true;
					}
					else{
						 callType = "EJB";					
						
						 String ejbhost = (String) tempInfo.getProperties().get("ejbhost");												 
						 String method = getEjbMethodName((String)tempInfo.getProperties().get("method"));								
						// With no host, host and method both show "-". A host without "://" keeps
						// only the part after its last '/', so "node1/OrderBean" becomes
						// "OrderBean".
						if(ejbhost == null){
							ejbhost = "-";
							method = "-";
						}else if(ejbhost != null){ // clean it up a little
							if(!ejbhost.contains("://") && (ejbhost.lastIndexOf('/')>-1)){
								ejbhost = ejbhost.substring(ejbhost.lastIndexOf('/') + 1);
							}
						}	

						 try{
							 if(null_ejbid){
								 null_ejbid	=	false;												
								 extCallBuffer = new StringBuffer();
								 extCallBuffer.append(callType).append("#=#");
								 extCallBuffer.append(ejbid).append("#=#");
								 extCallBuffer.append(ejbTime).append("#=#");
								 extCallBuffer.append(ejbhost).append("#=#");
								 extCallBuffer.append(method);
							 }else{
								 extCallBuffer = new StringBuffer();
								 extCallBuffer.append(callType).append("#=#");
								 extCallBuffer.append(orderNumber).append("#=#");
								 extCallBuffer.append(exeTime).append("#=#");
								 extCallBuffer.append(ejbhost).append("#=#");
								 extCallBuffer.append(method);
							 }
						 }catch(Exception e){
							 APMUtils.nodejsLogger.error("{} Exception in [NodeTransTestBase] [getDetailsList] {}", loggerDispStr, e);
						 }
					}
				}else if(callType.equals("RMI")){
					String rmiHost = (String) tempInfo.getProperties().get("host");
					String rmiClientProtocol = (String) tempInfo.getProperties().get("protocol");
					try{							
						// Keeps the text between the first '[' and the last ']', so
						// "remote[h1:1099]" becomes "h1:1099". A host without brackets makes
						// substring throw; the catch logs it, and no row is emitted because the
						// buffer is created only after this step.
						if(rmiHost != null){
							int index1 = rmiHost.indexOf('[');
							int index2 = rmiHost.lastIndexOf(']');
							rmiHost = rmiHost.substring(index1+1, index2);																				
						}								
						extCallBuffer = new StringBuffer();
						extCallBuffer.append(callType).append("#=#");
						extCallBuffer.append(orderNumber).append("#=#");
						extCallBuffer.append(exeTime).append("#=#");
						extCallBuffer.append(rmiHost).append("#=#");
						extCallBuffer.append(rmiClientProtocol);
					}catch(Exception e){
						APMUtils.nodejsLogger.error("{} Exception in getDetailsList while preparing data for RMI : {}", loggerDispStr, e);
					}
				}else if(callType.equals("RUNTIME")){
					String command = (String) tempInfo.getProperties().get("COMMAND");
					try{									
						extCallBuffer = new StringBuffer();
						extCallBuffer.append(callType).append("#=#");
						extCallBuffer.append(orderNumber).append("#=#");
						extCallBuffer.append(exeTime).append("#=#");
						extCallBuffer.append(command);
					}catch(Exception e){
						APMUtils.nodejsLogger.error("{} Exception in getDetailsList while preparing data for Runtime : {} ", loggerDispStr, e);
					}
				 }else if(callType.equals("EMAIL")||callType.equals("LDAP")){
					String method = (String) tempInfo.getProperties().get("method");
					String endPoint = (String) tempInfo.getProperties().get("endPoint");
					try{									
						// LDAP calls get a display name through getLdapDisplayMethodName; e-mail
						// calls reduce their endpoint to protocol, host and port with
						// getEmailEndPoint.
						if( callType.equals("LDAP") )
						    method = getLdapDisplayMethodName( method );
						else
						    endPoint = getEmailEndPoint( endPoint );
						extCallBuffer = new StringBuffer();
						extCallBuffer.append(callType).append("#=#");
						extCallBuffer.append(orderNumber).append("#=#");
						extCallBuffer.append(exeTime).append("#=#");
						extCallBuffer.append(method).append("#=#");
						extCallBuffer.append(endPoint);
					}catch(Exception e){
						APMUtils.nodejsLogger.error("{} Exception in getDetailsList while preparing data for EMAIL/LDAP  : {}", loggerDispStr, e);
					}
				}else if(callType.equals("JMS")){
					String jmsProvider =(String) tempInfo.getProperties().get("JMS-PROVIDER");
					String jmsQueueInfo =(String) tempInfo.getProperties().get("JMS-QUEUE");
					String jmsMethodType = (String) tempInfo.getProperties().get("TYPE");
					String nodeOrder = (String)tempInfo.getProperties().get("NODE_ORDER");
					if(nodeOrder == null)
						 nodeOrder = "-";
					 extCallBuffer = new StringBuffer();
					 extCallBuffer.append(callType).append("#=#");
					 extCallBuffer.append(orderNumber).append("#=#");
					 extCallBuffer.append(exeTime).append("#=#");
					 extCallBuffer.append(jmsProvider).append("#=#");
					 extCallBuffer.append(jmsQueueInfo).append("#=#");
					 extCallBuffer.append(jmsMethodType).append("#=#");
					 extCallBuffer.append(nodeOrder);
				}else if(callType.equals("JMS_ENTRY")){
					String jmsProvider =(String) tempInfo.getProperties().get("JMS-PROVIDER");
					String jmsQueueInfo =(String) tempInfo.getProperties().get("JMS-QUEUE");
					String jmsMethodType = (String) tempInfo.getProperties().get("TYPE");
					
					 extCallBuffer = new StringBuffer();
					 extCallBuffer.append(callType).append("#=#");
					 extCallBuffer.append(orderNumber).append("#=#");
					 extCallBuffer.append(exeTime).append("#=#");
					 extCallBuffer.append(jmsProvider).append("#=#");
					 extCallBuffer.append(jmsQueueInfo).append("#=#");
					 extCallBuffer.append(jmsMethodType);					 
				}else if(callType.equals("SAP JCO")){
					Map propertiesMap =tempInfo.getProperties();
					String aHost = (String) propertiesMap.get("ASHost");
					String jCOclient = (String) propertiesMap.get("CLIENT");
					String gwHost = (String) propertiesMap.get("GWHost");
					String gwServ = (String) propertiesMap.get("GWServ");
					String mSHost = (String) propertiesMap.get("MSHost");
					String group = (String) propertiesMap.get("Group");
					String systemID = (String) propertiesMap.get("SystemID");
					String systemNo = (String) propertiesMap.get("SystemNo");
					String tPName = (String) propertiesMap.get("TPName");
					String url	= (String) propertiesMap.get("URL");
					String jcoFunction = (String) propertiesMap.get("JCOFunction");
					String user = (String) propertiesMap.get("User");
					 extCallBuffer = new StringBuffer();
					 extCallBuffer.append(callType).append("#=#");
					 extCallBuffer.append(orderNumber).append("#=#");
					 extCallBuffer.append(exeTime).append("#=#");
					 extCallBuffer.append(aHost).append("#=#");
					 extCallBuffer.append(systemNo).append("#=#");
					 extCallBuffer.append(systemID).append("#=#");
					 extCallBuffer.append(user).append("#=#");
					 extCallBuffer.append(jCOclient).append("#=#");
					 extCallBuffer.append(jcoFunction).append("#=#");
					 extCallBuffer.append(group).append("#=#");
				     extCallBuffer.append(url).append("#=#");
					 extCallBuffer.append(tPName).append("#=#");
					 extCallBuffer.append(gwHost).append("#=#");
					 extCallBuffer.append(gwServ).append("#=#");
					 extCallBuffer.append(mSHost);				
				 }else if(callType.equals("MONGODB")){				
						String host = "localhost";
						String port = "27017";
						String mongoServerDetails = (String) tempInfo.getProperties().get("mongoServerDetails");
						// Splits "host:port" at the first ':', so "db1:27018" gives db1 and 27018;
						// without a ':' the defaults localhost and 27017 are kept.
						int index = mongoServerDetails.indexOf(":");
						if(index > -1){
							host = mongoServerDetails.substring(0, index);
							port = mongoServerDetails.substring(index + 1);
						}						
						String dbName = (String) tempInfo.getProperties().get("mongoDBName");
						String tableName = (String) tempInfo.getProperties().get("mongoTableName");
						String methodName = (String) tempInfo.getProperties().get("mongoMethodName");
						String query = (String) tempInfo.getProperties().get("mongoQuery");										
						extCallBuffer = new StringBuffer();
						extCallBuffer.append(callType).append("#=#");
						extCallBuffer.append(orderNumber).append("#=#");
						extCallBuffer.append(exeTime).append("#=#");
						extCallBuffer.append(host).append("#=#");
						extCallBuffer.append(port).append("#=#");	
						extCallBuffer.append(dbName).append("#=#");	
						extCallBuffer.append(tableName).append("#=#");
						extCallBuffer.append(methodName).append("#=#");
						extCallBuffer.append(query);
					}else if(callType.equals("REDIS")){ 
						String ip = (String) tempInfo.getProperties().get("redisIP");
						String port = (String) tempInfo.getProperties().get("redisPort");
						String dbWithQuery = (String) tempInfo.getProperties().get("redisDetails");
						Map<String,String> redisDBs=new HashMap<String,String>();
						// "redisDetails" holds "db#command" entries separated by commas, grouped
						// per database. "0#GET,0#SET,1#DEL" yields 0 → "SET,GET" and 1 → "DEL",
						// each appended as a "#=#db#=#commands" pair in HashMap iteration order.
						if(dbWithQuery.contains(",")){
							StringTokenizer st = new StringTokenizer(dbWithQuery, ",");
							while(st.hasMoreElements()){
								String temp=(String)st.nextElement();
								retriveRedisDBAndCommand(temp, redisDBs);
							}
						}else{
							retriveRedisDBAndCommand(dbWithQuery, redisDBs);
						}										
						extCallBuffer = new StringBuffer();
						extCallBuffer.append(callType).append("#=#");
						extCallBuffer.append(orderNumber).append("#=#");
						extCallBuffer.append(exeTime).append("#=#");
						extCallBuffer.append(ip).append("#=#");
						extCallBuffer.append(port);	
						
						if(redisDBs != null && redisDBs.size()>=1){
							Set<String> dbkeys = redisDBs.keySet();
							for (String dbName : dbkeys){
								extCallBuffer.append("#=#").append(dbName);
								extCallBuffer.append("#=#").append(redisDBs.get(dbName));
							}
						}
					}else if(callType.startsWith("Custom_")){
						String pcValue = (String)customPCTable.get(callType);	
						if(pcValue != null && pcValue.length() >0){
							extCallBuffer = new StringBuffer();
							extCallBuffer.append(callType).append("#=#");
							extCallBuffer.append(orderNumber).append("#=#");														
							extCallBuffer.append(exeTime).append("#=#");						
							extCallBuffer.append(pcValue);
						}						
					}
				 if(extCallBuffer != null){
					 APMUtils.nodejsLogger.debug("{} extCallBuffer :  {}",loggerDispStr,extCallBuffer.toString());
					 extCallList.add(extCallBuffer);
				 }
				 count++;
			}
			APMUtils.nodejsLogger.debug("{} callGraphBuffer :  {}", loggerDispStr, callGraphBuffer.toString());
			resultList.add(extCallList);
		}
		APMUtils.nodejsLogger.debug("{} resultList : {}", loggerDispStr, resultList);
		return resultList;
	}
	
	protected String getEmailEndPoint( String endPointData )
	{
	    try{
	        if( endPointData == null || endPointData.length() <= 1 )
	            return "-";
	        StringBuffer endPoint = new StringBuffer();
	        URLName urlName = new URLName( endPointData );
	        String protocol = urlName.getProtocol();
	        String host   = urlName.getHost();
	        int port = urlName.getPort();
	        if( protocol != null ){
	            endPoint.append( protocol );
	            endPoint.append( "://" );
	        }
	        if( host	!= null ){
	            endPoint.append( host );
	        }
	        if( port  != -1 ){
	            endPoint.append( ":" );
	            endPoint.append( port );
	        }
	        return endPoint.toString();
	    }catch( Exception e ){
	        APMUtils.nodejsLogger.error( "{} Exception occurred while retriving Email EndPoint {}", loggerDispStr, e );
	    }
	    return "-";
	}
	
	
	
	/**
	 * Splits an entry at its first '#' into database and command, and prepends the command to any
	 * earlier ones for that database, so newer commands come first. The entry must contain '#':
	 * with none, substring(0, -1) throws and nothing here catches it.
	 */
	private static Map retriveRedisDBAndCommand(String dbWithQuery,Map<String,String> redisDBs){
		int index = dbWithQuery.indexOf("#");
		String db = dbWithQuery.substring(0, index);
		String command = dbWithQuery.substring(index + 1, dbWithQuery.length());
		if(redisDBs.containsKey(db)){
			String tempQuery=redisDBs.get(db);
			redisDBs.put(db,command+","+tempQuery);
		}else{
			redisDBs.put(db, command);
		}
		return redisDBs;
	}
	
	
	/**
	 * Mapped keys get their fixed label. Anything else becomes "LDAP " plus the text after the
	 * first ']', so "x/Y[*#*]lookup" gives "LDAP lookup". A value without ']' gives "-".
	 */
	private static String getLdapDisplayMethodName( String actualLdapMethod )
	{
	    String ldapDisplayMethodName = "-";
	    if( ldapMethodMapping != null && ldapMethodMapping.containsKey( actualLdapMethod ) )
	        ldapDisplayMethodName = ldapMethodMapping.get( actualLdapMethod );
	    else{
            if( actualLdapMethod != null && (actualLdapMethod.indexOf(']')>-1)){
                ldapDisplayMethodName  = "LDAP "+actualLdapMethod.substring( actualLdapMethod.indexOf( ']' ) + 1 );
            }
        }   
	    return ldapDisplayMethodName;
	}
	
	/**
	 * Keeps the simple class name and method, dropping package and arguments:
	 * "com.a.OrderBean.place(int)" gives "OrderBean.place". Null or empty input returns an empty
	 * string. So does input without '(' or '.', whose substring call throws and is logged.
	 */
	private static String getEjbMethodName(String longEjbMethodName){
		String methodName = "";		
		if( longEjbMethodName != null && longEjbMethodName.length() > 0 ){
			try{
				String argsStr = longEjbMethodName.substring(longEjbMethodName.lastIndexOf('('));
				String methodNameWithClassName = longEjbMethodName.substring(0,longEjbMethodName.lastIndexOf('('));
				String classNameTemp = methodNameWithClassName.substring(0,methodNameWithClassName.lastIndexOf('.'));
				String methodNameTemp = methodNameWithClassName.substring(methodNameWithClassName.lastIndexOf('.'));
				String className =  classNameTemp.substring(classNameTemp.lastIndexOf('.')+1);			
				methodName = className+methodNameTemp;			
			}catch(Exception e){
				APMUtils.nodejsLogger.error( "Exception in [NodeTransTestBase] [getEjbMethodName] {}", e );
			}
		}
			
		return methodName;		
		}
 
	
	/**
	 * Builds "pkg.Class.method(params)" from the slash-form class name, the method name and its
	 * descriptor, or returns null when nMI is null. For THREAD_INIT, a descriptor containing "
	 * [ASYNC]-" appends the text from "[ASYNC]-" on. A "[#name#] " part inside it is cut from the
	 * descriptor and adds " [name] ", so "(Ljava/lang/String;)V[#task#]  [ASYNC]-pool" on a/B.m
	 * gives "a.B.m(String) [task] [ASYNC]-pool".
	 */
	private static StringBuffer getMethodDisplayName( NodeMethodInfo nMI, String type)
	{
		StringBuffer methodDName = null;
		String methodAsyncStr = null;		
		if(nMI != null){
			String className	=	nMI.getClassName();
			String methodName	=	nMI.getMethodName();
			String descripton	=	nMI.getDesc();
			String asyncMethodName = null;
			if(type.equals("THREAD_INIT")&&descripton!=null){
				if((descripton.indexOf(" [ASYNC]-"))>0){
					methodAsyncStr = descripton.substring(descripton.indexOf(" [ASYNC]-")+1);
					if(descripton.indexOf("[#")>0){
						asyncMethodName = descripton.substring(descripton.indexOf("[#")+2,descripton.indexOf("#] "));	
						descripton = descripton.substring(0, descripton.indexOf("[#"));
					}
				}
			}
			String classNameInDot = className.replace("/", ".");			
			String paramName = getParamNames(descripton.trim());
			methodDName = new StringBuffer();
			methodDName.append(classNameInDot);
			methodDName.append(".");
			methodDName.append(methodName);
			methodDName.append("(");
			methodDName.append(paramName);
			methodDName.append(")");
			if(asyncMethodName != null){
				methodDName.append(" [").append(asyncMethodName).append("] ");
			}
			if(methodAsyncStr != null){
				methodDName.append(methodAsyncStr);
			}
		} 
		return methodDName;
	}

	/**
	 * Null gives "NULL". Multi-line text is joined with each line trimmed and followed by one
	 * space, so "SELECT *\n  FROM t" becomes "SELECT * FROM t " with a trailing space.
	 */
	private static String prepQryForUI(String qryDescription){
		
        if(qryDescription==null)
            return "NULL";
        String qryForUI;
        if( qryDescription.indexOf( '\n' ) == -1 ){
            qryForUI	=	qryDescription;
        }else{
            StringTokenizer st	=	new StringTokenizer(qryDescription,"\n");
            StringBuffer	sb	=	new StringBuffer();
            int tcount	=	st.countTokens();
            for(int i=0;i<tcount;i++){
                String token	=	st.nextToken();
                if( token != null && token.length() > 0 ){
                    sb.append( token.trim() );
                    sb.append( ' ' );
                }
            }
           qryForUI = sb.toString();
        }
        //Remove mssql specific N char from the sql where clause parameter
        if(qryForUI != null && qryForUI.indexOf(",N'")!=-1){
            qryForUI = qryForUI.replaceAll(",N'", ",'");
        }
        return qryForUI;

    }
	
	/**
	 * Parses a method descriptor with ASM's Type.getArgumentTypes and lists the argument types
	 * without package, comma-separated: "(ILjava/lang/String;)V" gives "int,String". The trailing
	 * comma is removed, and a descriptor with no arguments gives "".
	 */
	private static String getParamNames(String args){
		StringBuffer getParamNames = new StringBuffer();
		Type[] argumentList = Type.getArgumentTypes(args);
		for(int i=0; i<argumentList.length; i++){
			String fullArgName = "";
			Type cArg = argumentList[i];
			if(cArg.equals(Type.BOOLEAN_TYPE)){
				fullArgName = "boolean";
			}else if(cArg.equals(Type.BYTE_TYPE)){
				fullArgName = "byte";
			}else if(cArg.equals(Type.CHAR_TYPE)){
				fullArgName = "char";
			}else if(cArg.equals(Type.SHORT_TYPE)){
				fullArgName = "short";
			}else if(cArg.equals(Type.INT_TYPE)){
				fullArgName = "int";
			}else if(cArg.equals(Type.LONG_TYPE)){
				fullArgName = "long";
			}else if(cArg.equals(Type.FLOAT_TYPE)){
				fullArgName = "float";
			}else if(cArg.equals(Type.DOUBLE_TYPE)){
				fullArgName = "double";
			}else if(cArg.equals(Type.VOID_TYPE)){
				fullArgName = "void";
			}else {
				fullArgName = cArg.getInternalName();
			}
			int lastDot = fullArgName.lastIndexOf('/');
			if(lastDot > 0){
				String justArg = fullArgName.substring(lastDot+1);
				getParamNames.append(justArg + ",");
			}else{
				// Leave as is
				getParamNames.append(fullArgName + ",");
			}
		}
		String paramName = getParamNames.toString() ;
		int fCommLoc = paramName.lastIndexOf(',');
		if(fCommLoc > 0){
		paramName = paramName.substring(0,fCommLoc);
		}
		return paramName;
	}
	
	/**
	 * Walks the call tree depth-first from initMethod with an explicit stack and returns a map
	 * from order id to record. The root is "0" and child i of a node with id X gets "X.i". Ids are
	 * assigned when a child is pushed, so they follow child position even though the stack visits
	 * later children first. Any exception ends the walk and returns what was mapped so far.
	 */
	private HashMap prepareOrderMap(NodeMethodInfo initMethod, HashMap minfoList){
		HashMap inputMap = new HashMap();
		try{
			Stack path		=	new Stack();
			NodeMethodInfo initm=   initMethod;
			path.push(initm);
			HashMap orderIDMap	=	new HashMap();
			orderIDMap.put(initm, "0");
			inputMap.put("0",initm);
			ArrayList myList	=	new ArrayList();
			while(!path.isEmpty()){
				NodeMethodInfo current = (NodeMethodInfo)path.pop();
				// myList holds HTTP and exception children already consumed by a web-service
				// parent; such records are not expanded again.
				if(myList.contains(current)){
					continue;
				}
				String currentID = (String)orderIDMap.get(current);
				String currentType = current.getType();
				// A web service adopts each HTTP child's node order, status and message, so the
				// last HTTP child wins. Its child list is replaced by the ids of exceptions under
				// those HTTP children plus every non-HTTP child. For children [HTTP 5 with
				// exception 9, other call 7] the list becomes [9, 7]: 9 gets "X.0", 7 gets "X.1",
				// and HTTP 5 gets no id. If nothing is collected, the node's children are not
				// walked.
				if(currentType.equals("WEBSERVICE")){				
					int hasException = 0;
					List exceptionIdList = new ArrayList();
					ArrayList childIdList = (ArrayList)current.getChildMinfos();	
					try{
						for(int j=0; j < childIdList.size(); j++){
							Long childId = (Long) childIdList.get(j);
							NodeMethodInfo child = (NodeMethodInfo)minfoList.get(childId);
							String childType = child.getType();
							if(childType.equals("HTTP")){
								try{
									String nodeOrder = (String)child.getProperties().get("NODE_ORDER");												 
									String responseCode = (String) child.getProperties().get("SC");
									String responseMessage =(String) child.getProperties().get("RM");
									if(nodeOrder == null)
										 nodeOrder = "-";
									if(responseCode == null)
										 responseCode = "-";
									if(responseMessage == null)
										 responseMessage = "-";
									current.getProperties().put("NODE_ORDER",nodeOrder);
									current.getProperties().put("SC",responseCode);
									current.getProperties().put("RM",responseMessage);
								}catch(Exception e){
									APMUtils.nodejsLogger.error("{} Error Occured in prepareOrderMap : {}", loggerDispStr, e);
								}

								ArrayList htHttpChildIds =   (ArrayList)child.getChildMinfos();	
								int childCount = htHttpChildIds.size();
								for(int i=0; i < childCount; i++){
									Long subId = (Long)htHttpChildIds.get(i);
									NodeMethodInfo subChild		=	(NodeMethodInfo)minfoList.get(subId);	
									String childSubType = subChild.getType();
									if(childSubType.equals("EXCEPTION")){
										long childSubIdL = subChild.getId();
										exceptionIdList.add(childSubIdL);
										hasException = 1;
									}
								}
								myList.add(child);
							}else if(childType.equals("EXCEPTION")){
								long childIdL = child.getId();
								exceptionIdList.add(childIdL);
								hasException = 1;
								myList.add(child);
							}else{
								long childIdL = child.getId();
								exceptionIdList.add(childIdL);
								hasException = 1;
							}
						}				
						if(childIdList != null){
							childIdList.clear();
						}
					}catch(Exception e){
						APMUtils.nodejsLogger.error("{} Error while clearing WebService/ HTTP ChildInfos : {}", loggerDispStr, e);
					}
					if(hasException == 0){
						continue;
					}
					childIdList.addAll(exceptionIdList);
				}				
				// An e-mail call with exactly one e-mail child copies that child's endPoint, or
				// "-", onto itself. If the child was already consumed, the parent's children are
				// skipped.
				if(currentType.equals("EMAIL")){
					ArrayList childIdList = (ArrayList) current.getChildMinfos();
					int childCount = childIdList.size();
					if(childCount	==	1){
						Long childId = (Long) childIdList.get(0);
						NodeMethodInfo child				= (NodeMethodInfo)minfoList.get(childId);							
						String childType = child.getType();
						if(myList.contains(child))
							continue;
							if(childType.equals("EMAIL")){
								String endPoint =	(String) child.getProperties().get("endPoint");							
								if(endPoint == null)
									endPoint = "-";							
								current.getProperties().put("endPoint",endPoint);
							}
					}
				}
				
				// SQL calls keep only their EXCEPTION and THREAD_INIT children; every other child
				// id is dropped from the list before the walk continues.
				if(currentType.equals("SQL")){
					try{
						ArrayList childIdList = (ArrayList)current.getChildMinfos();							
						if(childIdList != null && childIdList.size()>0){
							ArrayList expMethodInfoList = new ArrayList();							
							for(int j=0; j < childIdList.size(); j++){
								Long childId = (Long) childIdList.get(j);
								NodeMethodInfo child  = (NodeMethodInfo)minfoList.get(childId);
								if(child != null){
									String childType = child.getType();										
									if(childType.equals("EXCEPTION") ||	childType.equals("THREAD_INIT")){
										long childIdL = child.getId();
										expMethodInfoList.add(childIdL);
									}
								}
							}							
							try{
								if(childIdList != null){
									childIdList.clear();
								}
							}catch(Exception e){
								APMUtils.nodejsLogger.error("{} Error while clearing SQL ChildInfos : {}", loggerDispStr, e);
							}
							APMUtils.nodejsLogger.debug( "{} expMethodInfoList    : {}", loggerDispStr, expMethodInfoList );
							if(expMethodInfoList.size()>0){
								childIdList.addAll(expMethodInfoList);
							}
						}
					}catch(Exception e){
						APMUtils.nodejsLogger.error("{} Exception occured due to : {}", loggerDispStr, e);
					}
				}
				
				ArrayList childList = (ArrayList)current.getChildMinfos();
				APMUtils.nodejsLogger.debug( loggerDispStr + " childIDList  : " + childList);
				if(childList!= null &&	childList.size()>0){
					int size = childList.size();
					for (int i = 0; i < size; i++) {
						Long childId = (Long) childList.get(i);
						NodeMethodInfo child				= (NodeMethodInfo)minfoList.get(childId);
						// A record listed as its own child is not pushed again, which keeps it
						// from looping on itself.
						if(!child.equals(current)){
							path.push(child);
							orderIDMap.put(child,currentID+"."+i);				
							inputMap.put(currentID+"."+i, child);
						}
					}
				}
			}
			myList = null;
		}
		catch(Exception e){
			APMUtils.nodejsLogger.error("{} Error Occured in prepareOrderMap : {}", loggerDispStr, e);
		}
		APMUtils.nodejsLogger.debug(loggerDispStr + " Method prepareOrderMap returns  : " + inputMap );
		return inputMap;	
	}
	
	/**
	 * Decodes the URL as UTF-8, so "a%20b+c" becomes "a b c". Null is returned as null. A string
	 * that fails to decode, such as one with a broken '%' escape, is logged and returned
	 * unchanged.
	 */
	public static String decodeUrlString(String urlStr, String logPrefix){
		String decodeURL = urlStr;
		if(urlStr != null ){
			try{
				decodeURL = URLDecoder.decode(urlStr,"UTF-8");
			}catch(Exception e){
				APMUtils.nodejsLogger.warn( "{} Decoding fails for the string : {}",logPrefix,urlStr );
				APMUtils.nodejsLogger.error( "{} Exception occured while decoding the string : {} {}",logPrefix,urlStr, e );
			}
		} 
		return decodeURL;
	}
	
	
	
	
	/**
	 * For each pattern, sends one measure row through addNewMeasure. For non-summary patterns it
	 * also formats the transaction lists into the slow, error, all, stalled and external tables.
	 * Patterns whose tables are empty are skipped entirely.
	 */
	private void computeBTMData(Hashtable sourceTable) {
		APMUtils.nodejsLogger.debug("{} {} DataBaseHT ==> {}", loggerDispStr, entity, DataBaseHT);
		sessionUserMapping = (HashMap)DataBaseHT.get(SESSION_USER_KEY);
		Iterator iter = sourceTable.keySet().iterator();
		// Seconds in the measure period, used as the divisor for the per-second rates below.
		double timePeriodTime = measurePeriod/1000.0;
		// A DataBaseHT flag set to "true", in any case, switches the CPU column, or the blocked
		// and wait columns, to the unsupported value; any other value keeps the tracking-based
		// values.
		boolean	cpuTimeNotSupported	=	false;
		boolean blockedWaitedTimeNotSupported = false;
		String cpuNotSupported = (String)DataBaseHT.get("cpuTimeNotSupported");
		String blockedWaitedNotSupported = (String)DataBaseHT.get("blockedWaitedTimeNotSupported");
		if(cpuNotSupported != null && cpuNotSupported.equalsIgnoreCase("true"))
			cpuTimeNotSupported = true;
		if(blockedWaitedNotSupported != null && blockedWaitedNotSupported.equalsIgnoreCase("true"))
			blockedWaitedTimeNotSupported = true;
		while (iter.hasNext()) {
			boolean isSummaryPattern = false;
			String thresholdPattern = (String) iter.next();
			Hashtable measuredTable  = (Hashtable) sourceTable.get(thresholdPattern); 
			APMUtils.nodejsLogger.debug("{}  {} levelString ==> {} [levelTable ==>] {}", loggerDispStr, entity, thresholdPattern, measuredTable);
			
			if(measuredTable != null && measuredTable.size() > 0){ 
				
				// The counter list holds (count, time sum) pairs. A row is sent only when there
				// are at least 18 entries, that is nine pairs; the CPU and contention pairs at
				// positions 18 to 23 are read when present.
				ArrayList resultList = (ArrayList) measuredTable.get("patternData");
				if(thresholdPattern.equals("SUMMARY_PATTERN")){
					isSummaryPattern = true;
					resultList = (ArrayList) measuredTable.get("SUMMARY_PATTERN");
				}
				int tableSize = 0;
				if(resultList != null)
					tableSize = resultList.size();
				APMUtils.nodejsLogger.debug("{} {}  resultSize==> [resultList ==>] {}", loggerDispStr, entity, tableSize, resultList);
				if(tableSize >= 18){				
					ArrayList resultsTable = new ArrayList();					
					double transactions = 0.0;
					double blocked = 0.0;
					double blockedPercent=0.0;
					double waiting = 0.0;
					double waitingPercent=0.0;
					double totalTimePerTransaction = 0;
					double contributedTransaction = 0;
					double transactionsPerCalls = 0;
					double transactionsPercent = 0;
					double contributedPerTransaction = 0;
					double transactionsPerSecond = 0;
					double contributedPerSecond = 0;
					double cpuTimeForPattern =0;
					double waitTimeForPattern = 0;
					double blockedWaitTime = 0;
					int noOfColumnsToAdd = 18;
					if(isSummaryPattern){
						noOfColumnsToAdd = 18;
					}else {
						// A non-summary pattern whose first count, the transaction total, is zero
						// is skipped completely, drill-down included.
						double transactionTemp = ((Double) resultList.get(0)).doubleValue();
						if(transactionTemp == 0){
							 APMUtils.nodejsLogger.debug("{}  Transactions for the Pattern {} is 0, continuing...", loggerDispStr, thresholdPattern );
							 // Do NOT flood the database table -- we will have a constant stream of these patterns coming in, otherwise!!!
							 continue;
							 }
					}
					// Each of the first nine pairs adds its count and average time, giving 18
					// columns. Pair 0 is transactions, 2 blocked, 4 waiting and 6 contributed;
					// pairs 18, 20 and 22 give the CPU, blocked-wait and wait averages. A pair
					// with count 3 and time sum 450 adds 3.0 and 150.0; a zero count gives an
					// average of 0.
					for (int j = 0; j < tableSize; j+=2) {
						 if(j<noOfColumnsToAdd) 
							 resultsTable.add(new Double(((Double)resultList.get(j)).doubleValue()));
						 double lCount = ((Double)resultList.get(j)).doubleValue(); //total_transaction_count
						 double lTime = ((Double)resultList.get(j+1)).doubleValue(); //total_transaction_timeSum
						 double tempAvg = 0;					 
						if (lCount > 0)						
							tempAvg = lTime / lCount;
						
						if (j < noOfColumnsToAdd) {
							resultsTable.add(new Double(tempAvg)); //summary count column and average column
						} 
						switch (j) {
							case 0:
								transactions = lCount;
							break;
							case 2:
								blocked = lCount;
							break;
							case 4:
								waiting = lCount;
							break;
							case 6:
								contributedTransaction = lCount;
							break;
							
							// -4.0 marks a time the agent does not support, -5.0 a time whose tracking is disabled
							case 18:
								cpuTimeForPattern = cpuTimeNotSupported ? -4.0 : (cpuTimeTrackingFlag ? tempAvg : -5.0);								
							break;
							
							case 20:
								blockedWaitTime = blockedWaitedTimeNotSupported ? -4.0 : (contentionTimeTrackingFlag ? tempAvg : -5.0);								
							break;
							
							case 22:
								waitTimeForPattern = blockedWaitedTimeNotSupported ? -4.0 : (contentionTimeTrackingFlag ? tempAvg : -5.0);
							break;
						}
					}
					if(isSummaryPattern){
						thresholdPattern = "Summary"; 
					}
					
					// Others are what remains after blocked, waiting and contributed. With 100
					// transactions, 10 blocked, 20 waiting and 30 contributed, others are 40, and
					// the percentages are 40, 10, 20 and 30. contributedPerSecond is computed from
					// the waiting count. With zero transactions, every percentage and rate stays
					// 0.
					double dummyTotal = transactions - ( blocked + waiting + contributedTransaction);	//others
					resultsTable.add(new Double(dummyTotal));
					if( transactions > 0){
						blockedPercent = Double.parseDouble(formatter.format((blocked/transactions) * 100));
						waitingPercent = Double.parseDouble(formatter.format((waiting/transactions) * 100));
						transactionsPercent = Double.parseDouble(formatter.format((contributedTransaction/transactions) * 100));
						transactionsPerCalls = Double.parseDouble(formatter.format((dummyTotal/transactions) * 100));//others percent
						// timePeriodTime is measurePeriod in seconds, for example 300000 ms
						// gives 300.0.
						transactionsPerSecond = Double.parseDouble(formatter.format(transactions/timePeriodTime));
						contributedPerSecond = Double.parseDouble(formatter.format((waiting/timePeriodTime)));
					}					
					// The row holds 18 count and average columns, others, and four percentages, 23
					// in all. When numOutputFields exceeds 23, five more follow: CPU, blocked
					// wait, wait, transactions per second and contributed per second.
					resultsTable.add(new Double(transactionsPerCalls)); //others percent
					resultsTable.add(new Double(blockedPercent));
					resultsTable.add(new Double(waitingPercent));
					resultsTable.add(new Double(transactionsPercent));
					
					if(numOutputFields > 23){
						//we can add CPU and blocked wait time columns here
						resultsTable.add(new Double(cpuTimeForPattern));
						resultsTable.add(new Double(blockedWaitTime));
						resultsTable.add(new Double(waitTimeForPattern));
						resultsTable.add(new Double(transactionsPerSecond));
						resultsTable.add(new Double(contributedPerSecond));						
					}
					
					APMUtils.nodejsLogger.debug("{} {}  levelString: {}  \t resultDataList :", loggerDispStr, entity, thresholdPattern, resultsTable);
					// The decoded pattern names the measure and also keys the drill-down tables
					// below; when no row was sent, those tables use the raw key instead.
					thresholdPattern= decodeUrlString(thresholdPattern, loggerDispStr);
					addNewMeasure(thresholdPattern, resultsTable);
					APMUtils.nodejsLogger.debug( " {} {} Sent addNewMeasure: {} = {}", loggerDispStr, entity, thresholdPattern, resultsTable );					
				} 
				// Summary rows carry no transaction lists, so processing of this pattern ends
				// here.
				if (isSummaryPattern ){
					continue; //end of reading values for summary pattern
				}
				
				//getting slow list
				ArrayList  slowList= new ArrayList();
				// A missing list, or one of another type, becomes an empty list for the URL
				// categories and null for the thread categories. Thread lists are appended to
				// their URL counterparts, with healthy threads going into the all list.
				Object slowListObject = measuredTable.get("SlowURLLists");
				if(slowListObject!=null && slowListObject instanceof ArrayList ){
					slowList = (ArrayList)slowListObject;
					APMUtils.nodejsLogger.debug("{}  slowList Size ==> {} [slowList ==>] {}", loggerDispStr, slowList.size(), slowList);
				}	
				
				//making error list
				ArrayList errorList = new ArrayList();
				Object errorListObject = measuredTable.get("ErrorURLLists");
				if(errorListObject != null && errorListObject instanceof  ArrayList ){
					errorList = (ArrayList)errorListObject;					
					APMUtils.nodejsLogger.debug("{}  slowList Size ==> {} [slowList ==>] {}", loggerDispStr, errorList.size(), errorList);
				}
				
				ArrayList allList = new ArrayList();
				Object allListObject = measuredTable.get("AllURLLists");											
				if(allListObject != null && allListObject instanceof  ArrayList ){
					allList = (ArrayList)allListObject;								
					APMUtils.nodejsLogger.debug("{}  allList Size ==> {} [allList ==>] {}", loggerDispStr, allList.size(), allList);
				}
				
				ArrayList stalledList = new ArrayList();
				Object stalledListObject = measuredTable.get("StalledURLLists");											
				if(stalledListObject != null && stalledListObject instanceof  ArrayList ){
					stalledList = (ArrayList)stalledListObject;												
					APMUtils.nodejsLogger.debug("{}  stalledList Size ==> {} [stalledList ==>] {}", loggerDispStr, stalledList.size(), stalledList);
				}
				
				ArrayList slowThreadList = null ;
				Object slowThreadListObject = measuredTable.get("SlowURLThreadLists");											
				if(slowThreadListObject != null && slowThreadListObject instanceof  ArrayList ){
					slowThreadList = (ArrayList)slowThreadListObject;								
				}
				ArrayList errorThreadList = null ;
				Object errorThreadListObject = measuredTable.get("ErrorURLThreadLists");											
				if(errorThreadListObject != null && errorThreadListObject instanceof  ArrayList ){
					errorThreadList = (ArrayList)errorThreadListObject;								
				}
				ArrayList stalledThreadList = null ;
				Object stalledThreadListObject = measuredTable.get("StalledURLThreadLists");											
				if(stalledThreadListObject != null && stalledThreadListObject instanceof  ArrayList ){
					stalledThreadList = (ArrayList)stalledThreadListObject;								
				}
				
				ArrayList healthyThreadList = null ;
				Object healthyThreadListObject = measuredTable.get("HealthyURLThreadLists");											
				if(healthyThreadListObject != null && healthyThreadListObject instanceof  ArrayList ){
					healthyThreadList = (ArrayList)healthyThreadListObject;								
				}				
				// Time zone falls back to "unknown"; CustomPC supplies the row text for custom
				// call types in getDetailsList.
				String timezone = (String) DataBaseHT.get("TimeZone");
				Hashtable customPCTable = (Hashtable)DataBaseHT.get("CustomPC");
				if(timezone == null ){
					timezone = "unknown";
				}
							
				Hashtable slowResultTable = null;
				if(slowThreadList != null && slowThreadList.size()>0)
					slowList.addAll(slowThreadList);
				if(errorThreadList != null && errorThreadList.size()>0)
					errorList.addAll(errorThreadList);
				if(stalledThreadList != null && stalledThreadList.size()>0)
					stalledList.addAll(stalledThreadList);
				if(healthyThreadList != null && healthyThreadList.size()>0)
					allList.addAll(healthyThreadList);
				// Each category is formatted separately. Its DD rows go to that category's table
				// and its EXTRA entries are pooled, so externalTable holds the external calls of
				// all four categories for the pattern, in slow, error, all, stalled order.
				ArrayList mergeExternalCallsList = new ArrayList();
				slowResultTable = formatSource(slowList,customPCTable,timezone,true);
				APMUtils.nodejsLogger.debug("{} slowResultTable : {}", loggerDispStr, slowResultTable);
				if(slowResultTable != null && slowResultTable.size() >0){
					ArrayList slowDDList = (ArrayList) slowResultTable.get("DD");		
					ArrayList slowExtraList = (ArrayList)slowResultTable.get("EXTRA");
					APMUtils.nodejsLogger.debug("{}  slowDDList : {}", loggerDispStr, slowDDList);
					if(slowDDList != null && slowDDList.size() >0){					
						slowURLTable.put(thresholdPattern,slowDDList);
					}
					APMUtils.nodejsLogger.debug("{}  slowExtraList : {}", loggerDispStr, slowExtraList);
					if(slowExtraList != null && slowExtraList.size() >0){
						mergeExternalCallsList.addAll(slowExtraList);						
					}
				}			
				Hashtable errorResultTable = formatSource(errorList,customPCTable,timezone,true);
				APMUtils.nodejsLogger.debug("{} errorResultList :{}", loggerDispStr, errorResultTable);
				if(errorResultTable != null && errorResultTable.size() >0){
					ArrayList errorDDList = (ArrayList) errorResultTable.get("DD");		
					ArrayList errorExtraList = (ArrayList)errorResultTable.get("EXTRA");
					APMUtils.nodejsLogger.debug("{}  errorDDList : {}", loggerDispStr, errorDDList);
					if(errorDDList != null && errorDDList.size() >0){					
						errorURLTable.put(thresholdPattern,errorDDList);
					}
					APMUtils.nodejsLogger.debug("{}  errorExtraList : {}", loggerDispStr, errorExtraList);
					if(errorExtraList != null && errorExtraList.size() >0){
						mergeExternalCallsList.addAll(errorExtraList);						
					}
					
				}
				Hashtable allListresultTable = formatSource(allList,customPCTable,timezone,true);
				APMUtils.nodejsLogger.debug("{} healthyResultTable :{}", loggerDispStr, allListresultTable);
				if(allListresultTable != null && allListresultTable.size() >0){
					ArrayList healthyDDList = (ArrayList) allListresultTable.get("DD");		
					ArrayList healthyExtraList = (ArrayList)allListresultTable.get("EXTRA");
					APMUtils.nodejsLogger.debug("{} healthyDDList : {}", loggerDispStr, healthyDDList);
					if(healthyDDList != null && healthyDDList.size() >0){					

						allURLTable.put(thresholdPattern,healthyDDList);
					}
					APMUtils.nodejsLogger.debug("{}  healthyExtraList : {}", loggerDispStr, healthyExtraList);
					if(healthyExtraList != null && healthyExtraList.size() >0){ 						
						mergeExternalCallsList.addAll(healthyExtraList);
					}
				}
							
				Hashtable stalledListresultTable = formatSource(stalledList,customPCTable,timezone,true);
				APMUtils.nodejsLogger.debug("{} stalledResultTable : {}", loggerDispStr, stalledListresultTable);
				if(stalledListresultTable != null && stalledListresultTable.size() >0){
					ArrayList stalledDDList = (ArrayList) stalledListresultTable.get("DD");		
					ArrayList stalledExtraList = (ArrayList)stalledListresultTable.get("EXTRA");
					APMUtils.nodejsLogger.debug("{}  stalledDDList : {}", loggerDispStr, stalledDDList);
					if(stalledDDList != null && stalledDDList.size() >0){					
						stalledURLTable.put(thresholdPattern,stalledDDList);
					}
					APMUtils.nodejsLogger.debug("{}  stalledExtraList : {}", loggerDispStr, stalledExtraList);
					if(stalledExtraList != null && stalledExtraList.size() >0){
						mergeExternalCallsList.addAll(stalledExtraList);						
					}
				}
				if(mergeExternalCallsList != null && mergeExternalCallsList.size()>0)
					externalTable.put(thresholdPattern, mergeExternalCallsList);
				APMUtils.nodejsLogger.debug("{}  externalTable : {}", loggerDispStr, externalTable);
			}
		}
	}



	/**
	 * Loads sourceTable and DataBaseHT from the repository for nodeId, or, if nodeId has no
	 * manager, for tempComponentID. Returns true, setting status_code to 200, only when the loaded
	 * sourceTable is non-empty. With neither manager present it returns false and leaves both
	 * tables as they were.
	 */
	public boolean getOffLoadData() {
		APMUtils.nodejsLogger.debug("{} offload nodeId : {}", loggerDispStr, nodeId);
		APMUtils.nodejsLogger.debug("{} offload entity : {}", loggerDispStr, entity);
		APMUtils.nodejsLogger.trace("{} APMNodeWorker.UPDmanagerTable : {}", loggerDispStr, APMNodeWorker.getUPDmanagerTable());
		boolean returnFlag = false;
		// When a manager exists for nodeId, the temporary-id path is not used at all.
		NodeUPDManager updManager = APMNodeWorker.getValueFromUPDmanagerTable(nodeId);
		if(updManager!=null){
			sourceTable  = updManager.getMeasures(false, entity);
			// DataBaseHT is replaced only when an entry exists; otherwise the table from
			// computeMeasures or an earlier load stays. The session user key is removed from the
			// repository entry right after reading.
			if(APMNodeWorker.IsThisAvailableInDataBaseHT(nodeId)){
				DataBaseHT = APMNodeWorker.getValueFromDataBaseHT(nodeId).getGlobalDetails();
				APMNodeWorker.getValueFromDataBaseHT(nodeId).removeSessionUserKey();
			}
			isSourceTableFromTempCompID = false;
		}else{
			APMUtils.nodejsLogger.debug("{} Trying to fetch data using Temporary Component ID {}", loggerDispStr, tempComponentID);
			NodeUPDManager updManagerforTempNodeId = APMNodeWorker.getValueFromUPDmanagerTable(tempComponentID);
			if(updManagerforTempNodeId ==null){
				return false;
			}else{
				// The temporary id's repository data is cleared before its measures are read,
				// using the manager reference already obtained above.
				APMNodeWorker.clearOffloadBTMDataRepository(tempComponentID, " No need of temporary component id data. ");
			}
			sourceTable  = updManagerforTempNodeId.getMeasures(false, entity);
			if(APMNodeWorker.IsThisAvailableInDataBaseHT(tempComponentID)){
				DataBaseHT = APMNodeWorker.getValueFromDataBaseHT(tempComponentID).getGlobalDetails();
				APMNodeWorker.getValueFromDataBaseHT(nodeId).removeSessionUserKey();
			}
			isSourceTableFromTempCompID = true;
			APMUtils.nodejsLogger.debug("{} isSourceTableFromTempCompID : {}", loggerDispStr,isSourceTableFromTempCompID);
		}
		
		if(sourceTable != null && sourceTable.size() > 0){
			status_code =  200 ;
			returnFlag = true;
		}
		return returnFlag;
	}
	
	/**
	 * Sleeps until the given number of milliseconds has passed, sleeping again for the remainder
	 * after an early wake. A remainder under 25 ms is raised to 25, and interruptions are ignored.
	 * A 1000 ms period that wakes at 990 sleeps 25 more; zero or a negative period returns at
	 * once.
	 */
	private void suspendForPeriod(long period) {

		 long curTime = System.currentTimeMillis();
	        long retTime = curTime + period;
	        while (period > 0) {
	            if (period < 25)
	                period = 25;
	            try 
	            {
	                Thread.sleep(period);
	            } 
	            catch (Exception ex) 
	            {
	            }
	            curTime = System.currentTimeMillis();
	            period = retTime - curTime;
	        }
		
	}

	
	
	
}
