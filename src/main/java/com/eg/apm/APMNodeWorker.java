/*
 * Worker threads drain a shared APMNodeQueue of text records and turn each record into per-site
 * transaction statistics. Each record is split into lines, and its first and last lines are fed to
 * NodeBTMDataParser to get NodeMethodInfo objects. For every object with a siteID, the worker
 * lazily creates that site's props manager, UPD manager and discovery entry, registers its URL
 * pattern, and routes it to error/slow, stalled or ordinary accounting. The static Hashtables
 * keyed by site are shared by all workers and by the static accessors; workerSync serialises each
 * record's update among workers. snapShotTaker, clearRepository and
 * removeEntriesFromApmDiscoveryIni later copy, prune or drop that per-site state.
 */
package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.jtm.BTMConstants;
import com.eg.jtm.BTMDiscovery;
import com.eg.jtm.NodeMethodInfo;
import com.eg.jtm.NodePropsManager;
import com.eg.jtm.NodeUPDManager;
import com.eg.jtm.NodeURLPatternData;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * One instance runs per thread; all instances share the static tables below and differ only in
 * their queue, parser and stop flag.
 */
public class APMNodeWorker implements Runnable {

	/**
	 * Queue filled by producers elsewhere; this worker only polls it and never blocks on it.
	 */
	private APMNodeQueue<Object> myQueue;
	public static int counter = 1;

	protected static String loggerDispStr = "[APMNodeWorker]";

	/**
	 * Per-site managers holding URL-pattern tables and accumulated counts; an entry is created on
	 * the first record for a site and removed by clearOffloadBTMDataRepository.
	 */
	private static Hashtable<String,NodeUPDManager> UPDmanagerTable = new Hashtable<String,NodeUPDManager>();
	/**
	 * Per-site property managers; each must exist before the matching UPD manager, whose
	 * constructor receives it.
	 */
	private static Hashtable<String,NodePropsManager> PropsManagerTable = new Hashtable<String,NodePropsManager>();
	/**
	 * Per-site discovery objects, filled only from records whose DataBaseHT property is "true".
	 */
	private static Hashtable<String,BTMDiscovery> DataBaseHT = new Hashtable<String,BTMDiscovery>();

	/**
	 * Only cleared and handed out as a copy here; nothing in this class adds to it.
	 */
	private static Hashtable<String,Integer> AutoNameHT = new Hashtable<String,Integer>();

	/**
	 * Used as a set: each key is stored with itself as its value.
	 */
	private static Hashtable<String,String> computedNodeOrders = new Hashtable<String,String>();
	/**
	 * Maps component IDs and prefixed forms of them ("*", "$", "$$") to other IDs or names;
	 * removeEntriesFromApmDiscoveryIni clears all those forms together.
	 */
	private static Hashtable tempComponentIDTable = new Hashtable();
	/**
	 * A site's entry is removed when a fresh UPD manager is created for it, and clearRepository
	 * uses its presence to trigger a full clear.
	 */
	private static Hashtable repositoryRemoved = new Hashtable();
	/**
	 * Holds a timestamp per component ID when filled through addNewEntryToHeartBeatTable.
	 */
	private static Hashtable heartBeatTable = new Hashtable();

	/**
	 * workerSync is a class-wide monitor, so workers with separate instances exclude each other
	 * when updating the shared static tables.
	 */
	private static Boolean workerSync = new Boolean(true);
	/**
	 * Read by the inner loop before each poll and after each outer pass; setting it false stops
	 * the worker after the current record and its sleeps.
	 */
	private boolean runThis = true;
	
	protected final Logger log = LoggerFactory.getLogger("NODELOGGER");

	/**
	 * Each worker has its own parser, so parsing happens outside workerSync.
	 */
	private NodeBTMDataParser nodeBTMDataParser = new NodeBTMDataParser();

	public APMNodeWorker(APMNodeQueue<Object> myQueue) {
		this.myQueue = myQueue;
	}

	/**
	 * Runs two nested loops. The inner loop polls one record at a time; a failure inside it sets
	 * exit, which ends that inner pass and leads to a pause of about 1.1 seconds before the outer
	 * loop restarts it with exit reset. Only runThis turning false, or an exception outside the
	 * per-record catch, ends the thread.
	 */
	public void run(){
		loggerDispStr = "[APMNodeWorker] ["+Thread.currentThread().getName()+"] ";
		outer: while (true) {
			try {
				boolean exit = false;
				APMUtils.nodejsLogger.trace(loggerDispStr+"runThis : {}",runThis);
				while (!exit && runThis) {
					try{

						Object obje = null;
						// An empty queue yields null, so an idle worker polls roughly every
						// millisecond through the sleep(1) below.
						obje = myQueue.dequeue();
						if(obje!=null){
							String objectValue = obje.toString();

							// Expected layout: lines separated by newlines. The second ":-:" field
							// of the first line is the sequence header. The last line, split on
							// ":-:", supplies the entity details. A first line without ":-:"
							// throws ArrayIndexOutOfBoundsException, which the outer catch turns
							// into exit.
							String[] unusedBTMData = objectValue.split("\n");
							String seqHeader = unusedBTMData[0].split(":-:")[1];
							String[] entityDetails = unusedBTMData[unusedBTMData.length - 1].split(":-:");

							ArrayList list = null;


							try {
								// The two entity fields are passed in reverse order: for a last
								// line "a:-:b", the call is computeTestData(header, "b", "a"). A
								// parse failure is logged and leaves list null, which leads to the
								// 10 ms sleep below.
								list = nodeBTMDataParser.computeTestData(seqHeader, entityDetails[1] , entityDetails[0]);
							}catch(Exception e){APMUtils.nodejsLogger.error(loggerDispStr+"Exception while getting btmdata");}

							NodeMethodInfo methodInfoInner = null;

							if(list != null && list.size() > 0){
								for(int i=0;i<list.size();i++){
									
									methodInfoInner = (NodeMethodInfo) list.get(i);
									if(methodInfoInner != null) {
										Map rootProps = methodInfoInner.getProperties();
										String siteID = (String)rootProps.get("siteID");
										APMUtils.nodejsLogger.trace(loggerDispStr+"rootProps : {}",rootProps);
										String urlPattern = (String)rootProps.get("PS");
										
										// A missing or empty siteID skips only this object; the
										// rest of the list is still processed.
										if( ( siteID == null ) || ( siteID.equalsIgnoreCase("") ) ){
											APMUtils.nodejsLogger.warn(loggerDispStr+" No siteID from MethodInfo, So discarding this Methodinfo object");
											continue;
										}
										
										// Everything from table creation through pattern
										// registration and accounting for one object runs under
										// the class-wide lock, so two workers cannot both create
										// managers for the same new site.
										synchronized(workerSync) {
											String compId = (String) tempComponentIDTable.get(siteID);
											
											if (tempComponentIDTable.containsKey("$"+siteID)) {
												String renamedComponentId = (String) tempComponentIDTable.get(siteID);
												APMUtils.nodejsLogger.error(loggerDispStr+" Component ID from BTM Jar : {} , New Component ID(Renamed) : {} ",siteID,renamedComponentId);
												siteID = renamedComponentId;
											}
											
											methodInfoInner.getGuidString();
											
											// Must come before the lookup below: for a site seen
											// for the first time it creates the UPD manager, and
											// without it updManager would be null and the pattern
											// lookup would throw.
											updateRepositoryTables(siteID,rootProps);										
											
											NodeUPDManager updManager = (NodeUPDManager)UPDmanagerTable.get(siteID);													
	
											// Looked up before any registration below, so null
											// here means this pattern has not yet been seen for
											// the site.
											Object pattern = updManager.autoPatternTable.get(urlPattern);
											
											// These casts unbox required properties. A missing
											// firstNode, keyTransaction or time value throws
											// NullPointerException, which abandons the remaining
											// objects of this record through the outer catch.
											boolean firstNode = ((Boolean)rootProps.get("firstNode")).booleanValue();
											boolean keyTransaction = ((Boolean)rootProps.get("keyTransaction")).booleanValue();
											// Key transactions are re-registered in the manual
											// table and its derived tables are refreshed for every
											// such object, not only the first.
											if(keyTransaction){
												updManager.manualPatternTable.put(urlPattern	, urlPattern);
												updManager.updateTables4Manual();												
											}
											String requestType = (String)rootProps.get("requestType");
	
											long cpuTime = ((Long)rootProps.get("cpuTime")).longValue();
											long blockedTime = ((Long)rootProps.get("blockedTime")).longValue();
											long waitedTime = ((Long)rootProps.get("waitedTime")).longValue();
											// Log response time and request details
											APMUtils.nodejsLogger.trace(loggerDispStr+" Response Time :  "+ methodInfoInner.getRawURL() +"\t"+ methodInfoInner.getExecutionTime());
		
											APMUtils.nodejsLogger.debug(loggerDispStr+" firstNode - "+firstNode + ",keyTransaction - "+keyTransaction +",requestType - "+requestType +"");
											APMUtils.nodejsLogger.debug(loggerDispStr+" cpuTime - "+cpuTime +",blockedTime - "+blockedTime+",waitedTime - "+waitedTime +"");
											APMUtils.nodejsLogger.debug(loggerDispStr+" methodInfo.isErrorURL() - "+methodInfoInner.isErrorURL()
													+",methodInfo.isSlowURL() - "+methodInfoInner.isSlowURL()
													+",methodInfo.isStalled() - "+methodInfoInner.isStalled()+"");
											
											// First sighting: the pattern is stored with itself as
											// value and the auto tables are rebuilt.
											if (pattern == null){ 						
												// new url pattern 
												updManager.autoPatternTable.put(urlPattern, urlPattern);
												updManager.updateTables4Auto();
											}
											// Error or slow takes priority over stalled. For
											// example, an object that is both in error and stalled
											// is recorded only through addToUPD; only objects that
											// are none of the three go to the all-URL counts.
											if (methodInfoInner.isErrorURL() || methodInfoInner.isSlowURL()) {
												addToUPD(updManager,methodInfoInner,firstNode,keyTransaction,requestType,cpuTime,blockedTime,waitedTime);									
											} else {
												if(methodInfoInner.isStalled()){
													addStalledURLDetails(updManager,methodInfoInner,firstNode,keyTransaction,requestType,cpuTime,blockedTime,waitedTime);
												}else{												
													updateAllUrlDetails(updManager,methodInfoInner,firstNode,keyTransaction,requestType,cpuTime,blockedTime,waitedTime);
												}											
											}
										}
									}
								}
							}else{
								// Throttles a little when a record parsed to nothing.
								sleep(10);
							}
							APMUtils.nodejsLogger.trace(loggerDispStr+"Node worker while loop, methodInfo: " + methodInfoInner);
						}											
					}catch(Exception e){
						APMUtils.nodejsLogger.error(loggerDispStr + " Unable to parse Methodinfo object completely... ", e);
						exit = true;													
					}
					sleep(1);					
				}
				sleep(1000);
			} catch (Exception e) {
				log.error("Error while getting btm data in apmnodeworker",e);
				APMUtils.nodejsLogger.warn(loggerDispStr+"Exception occured in the worker thread", e);
				// An exception reaching here ends the worker permanently rather than retrying.
				break outer;
			}
			
			sleep(100);		
			
			// Stops here after a full inner pass once runThis is false.
			if(!runThis) break outer;
		} //End of Outer loop
		
		APMUtils.nodejsLogger.trace(loggerDispStr+" Worker exiting - runThis : {}",runThis);
	}

	/**
	 * Returns the live table, not a copy, so callers change shared state without taking
	 * workerSync.
	 */
	public static Hashtable getTempComponentIDTable() {
		return tempComponentIDTable;
	}
	public static boolean IsThisAvailableInTempComponentIDTable(String componentID) {
		return tempComponentIDTable.containsKey(componentID);
	}
	public static String getValueFromTempComponentIDTable(String componentID) {
		String componentName = (String)tempComponentIDTable.get(componentID);
		return componentName;			
	}
	public static void removeThisFromTempComponentIDTable(String componentID) {
		tempComponentIDTable.remove(componentID);
	}
	public static void addNewEntryToTempComponentIDTable(String componentID, String componentName) {
		tempComponentIDTable.put(componentID,componentName);
	}	
	public static Hashtable<String,NodeUPDManager> getUPDmanagerTable() {
		return UPDmanagerTable;
	}
	/**
	 * Replaces the whole table reference; later lookups by workers use the new table.
	 */
	public static void setUPDmanagerTable(Hashtable<String,NodeUPDManager> table) {
		UPDmanagerTable = table;
	}
	public static boolean IsThisAvailableInUPDmanagerTable(String componentID) {
		return UPDmanagerTable.containsKey(componentID);
	}
	public static NodeUPDManager getValueFromUPDmanagerTable(String componentID) {
		NodeUPDManager mgr = (NodeUPDManager) UPDmanagerTable.get(componentID);
		return mgr;			
	}
	public static void removeThisFromUPDmanagerTable(String componentID) {
		UPDmanagerTable.remove(componentID);
	}
	public static void addNewEntryToUPDmanagerTable(String componentID, NodeUPDManager mgr) {
		UPDmanagerTable.put(componentID,mgr);
	}
	public static Hashtable<String,BTMDiscovery> getDataBaseHT() {
		return DataBaseHT;
	}
	public static void setDataBaseHT(Hashtable<String,BTMDiscovery> dataBaseHT) {
		DataBaseHT = dataBaseHT;
	}
	public static boolean IsThisAvailableInDataBaseHT(String componentID) {
		return DataBaseHT.containsKey(componentID);
	}
	public static BTMDiscovery getValueFromDataBaseHT(String componentID) {
		BTMDiscovery discovery = (BTMDiscovery) DataBaseHT.get(componentID);
		return discovery;			
	}
	public static void removeThisFromDataBaseHT(String componentID) {
		DataBaseHT.remove(componentID);
	}
	public static void addNewEntryToDataBaseHT(String componentID, BTMDiscovery discovery) {
		DataBaseHT.put(componentID,discovery);
	}
	public static Hashtable<String,NodePropsManager> getPropsManagerTable() {
		return PropsManagerTable;
	}
	public static void setPropsManagerTable(Hashtable<String,NodePropsManager> propsManagerTable) {
		PropsManagerTable = propsManagerTable;
	}
	public static boolean IsThisAvailableInPropsManagerTable(String componentID) {
		return PropsManagerTable.containsKey(componentID);
	}
	public static NodePropsManager getValueFromPropsManagerTable(String componentID) {
		NodePropsManager mgr1 = (NodePropsManager) PropsManagerTable.get(componentID);
		return mgr1;			
	}
	public static void removeThisFromPropsManagerTable(String componentID) {
		PropsManagerTable.remove(componentID);
	}
	public static void addNewEntryToPropsManagerTable(String componentID, NodePropsManager mgr) {
		PropsManagerTable.put(componentID,mgr);
	}
	public static Hashtable getHeartBeatTable() {
		return heartBeatTable;
	}
	public static void setHeartBeatTable(Hashtable heartBeatTable) {
		APMNodeWorker.heartBeatTable = heartBeatTable;
	}

	public static boolean IsThisAvailableInHeartBeatTable(String componentID) {
		return heartBeatTable.containsKey(componentID);
	}
	public static String getValueFromHeartBeatTable(String componentID) {
		String componentName = (String)heartBeatTable.get(componentID);
		return componentName;			
	}
	public static void removeThisFromHeartBeatTable(String componentID) {
		heartBeatTable.remove(componentID);
	}
	/**
	 * The long timestamp is autoboxed and stored as a Long.
	 */
	public static void addNewEntryToHeartBeatTable(String componentID, long timeStamp) {
		heartBeatTable.put(componentID,timeStamp);
	}	
	public static Hashtable getRepositoryRemoved() {
		return repositoryRemoved;
	}
	public static void setRepositoryRemoved(Hashtable repositoryRemoved) {
		APMNodeWorker.repositoryRemoved = repositoryRemoved;
	}
	public static boolean IsThisAvailableInRepositoryRemoved(String componentID) {
		return repositoryRemoved.containsKey(componentID);
	}
	public static String getValueFromrepositoryRemoved(String componentID) {
		String componentName = (String)repositoryRemoved.get(componentID);
		return componentName;			
	}
	public static void removeThisFromRepositoryRemoved(String componentID) {
		repositoryRemoved.remove(componentID);
	}
	public static void addNewEntryTosRepositoryRemoved(String componentID, String quantifier) {
		repositoryRemoved.put(componentID,quantifier);
	}	

	/**
	 * Creates per-site state lazily, in this order, because the UPD manager is built from the
	 * site's props manager. A site that regains a UPD manager is also dropped from
	 * repositoryRemoved. The discovery part runs only when the DataBaseHT property equals "true",
	 * ignoring case, and it removes its keys from rootProps, so the caller's map loses them.
	 */
	private void updateRepositoryTables(String siteID,Map rootProps) {
		if(!PropsManagerTable.containsKey(siteID)){
			NodePropsManager propsManager = new NodePropsManager();
			propsManager.initProps();
			propsManager.applyBTMProps();
			PropsManagerTable.put(siteID,propsManager);
		}
		if(!UPDmanagerTable.containsKey(siteID)){
			NodeUPDManager updManager = new NodeUPDManager(PropsManagerTable.get(siteID));
			updManager.clearStoredData();						
			UPDmanagerTable.put(siteID, updManager);
			repositoryRemoved.remove(siteID);
		}

		String dataBaseHTFlag = (String)rootProps.get("DataBaseHT");
		boolean isrootProps = (dataBaseHTFlag != null)&&(dataBaseHTFlag.equalsIgnoreCase("true"));
		
		if(isrootProps){
			BTMDiscovery injectMethodDiscovery = (DataBaseHT.containsKey(siteID)) ?DataBaseHT.get(siteID):new BTMDiscovery();												
			Hashtable dataBaseHTtemp = new Hashtable();
			// Each optional property is copied only when present; CustomPC is copied only when it
			// is non-empty.
			String blockedWaitedTimeNotSupported = (String)rootProps.remove("blockedWaitedTimeNotSupported");
			if(blockedWaitedTimeNotSupported!=null)dataBaseHTtemp.put("blockedWaitedTimeNotSupported", blockedWaitedTimeNotSupported);

			String cpuTimeNotSupported = (String)rootProps.remove("cpuTimeNotSupported");
			if(cpuTimeNotSupported!=null)dataBaseHTtemp.put("cpuTimeNotSupported", cpuTimeNotSupported);

			String timeZone = (String)rootProps.remove("TimeZone");
			if(timeZone!=null)dataBaseHTtemp.put("TimeZone", timeZone);

			Hashtable customPCTemp = (Hashtable)rootProps.remove("CustomPC");
			if(customPCTemp!= null && customPCTemp.size()>0)dataBaseHTtemp.put("CustomPC", customPCTemp);
					
			// The first two array elements are passed as a pair to the discovery's user-session
			// details.
			String[] sessionUserMapping = (String[])rootProps.remove("sessionUserMapping");
			if((sessionUserMapping!= null) && (sessionUserMapping.length > 0)){
				injectMethodDiscovery.addUserSessionDetails(sessionUserMapping[0], sessionUserMapping[1]);
			}

			// Merges into the discovery's own table, overwriting earlier values for the same keys;
			// the discovery is then stored, or re-stored, for the site.
			if(dataBaseHTtemp.size()>0)injectMethodDiscovery.getDataBaseHT().putAll(dataBaseHTtemp);

			APMUtils.nodejsLogger.trace(loggerDispStr+" dataBaseHTtemp :" +dataBaseHTtemp);
			DataBaseHT.put(siteID, injectMethodDiscovery);
		}
	}
	/**
	 * Any interruption is swallowed, so an interrupt does not stop the worker; only runThis or an
	 * escaping exception does.
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		}catch(Exception e){}
	}
	/**
	 * The table from getUPDTblWC is chosen by keyTransaction and keyed by the matched-patterns
	 * string. If there is no entry, the object is dropped silently; any exception clears the
	 * object's URL tree instead of propagating.
	 */
	private void updateAllUrlDetails(NodeUPDManager updManager,NodeMethodInfo methodInfo,boolean firstNode,boolean keyTransaction,String responseType,long cpuTime,long blockedTime,long waitedTime){
		try{
			APMUtils.nodejsLogger.debug(loggerDispStr+" URL "+ methodInfo.getProperties().get("requestID")+ "  " + methodInfo.getExecutionTime() + " ms & matched patterns "
					+ methodInfo.getUrlPatternsMatched());

			String nodePatternKey = methodInfo.getUrlPatternsMatched();

			methodInfo.getProperties();
			
			APMUtils.nodejsLogger.debug(loggerDispStr+"updateAllUrlDetails");
			
			NodeURLPatternData nodeURLPatternData = (NodeURLPatternData) updManager.getUPDTblWC(keyTransaction).get(nodePatternKey);
			if(nodeURLPatternData != null){
				nodeURLPatternData.updateAllUrlCount(methodInfo,firstNode,responseType,cpuTime,blockedTime,waitedTime);
			}
		}catch(Exception e){
			if(methodInfo != null)
				methodInfo.clearURLTree();
		}
	}
	/**
	 * Same lookup as updateAllUrlDetails, but records the object as an error or slow URL through
	 * addURLInfo.
	 */
	private void addToUPD(NodeUPDManager updManager,NodeMethodInfo methodInfo,boolean firstNode,boolean keyTransaction,String responseType,long cpuTime,long blockedTime,long waitedTime){
		try{

			APMUtils.nodejsLogger.debug(loggerDispStr+" URL "+ methodInfo.getProperties().get("requestID")+ "  " + methodInfo.getExecutionTime() + " ms & matched patterns "
					+ methodInfo.getUrlPatternsMatched());

			String nodePatternKey = methodInfo.getUrlPatternsMatched();

			NodeURLPatternData nodeURLPatternData = (NodeURLPatternData) updManager.getUPDTblWC(keyTransaction).get(nodePatternKey);
			if(nodeURLPatternData != null){
				nodeURLPatternData.addURLInfo(methodInfo,firstNode,responseType,cpuTime,blockedTime,waitedTime);
			}
		}catch(Exception e){
			if(methodInfo != null)methodInfo.clearURLTree();
		}
	}
	/**
	 * Same lookup again, recording the object as a stalled URL.
	 */
	public void addStalledURLDetails(NodeUPDManager updManager, NodeMethodInfo methodInfo,boolean firstNode,boolean keyTransaction,String responseType,long cpuTime,long blockedTime,long waitedTime){
		try{
			APMUtils.nodejsLogger.debug(loggerDispStr+"Stalled URL "+ methodInfo.getProperties().get("requestID")+ "  " + methodInfo.getExecutionTime() + " ms & matched patterns "
					+ methodInfo.getUrlPatternsMatched());
			String nodePatternKey = methodInfo.getUrlPatternsMatched();

			NodeURLPatternData nodeURLPatternData = (NodeURLPatternData) updManager.getUPDTblWC(keyTransaction).get(nodePatternKey);
			if(nodeURLPatternData != null){
				nodeURLPatternData.addStalledURLInfo(methodInfo,firstNode,responseType,cpuTime,blockedTime,waitedTime);
			}
		}catch(Exception e){
			if(methodInfo != null)methodInfo.clearURLTree();
		}
	}	
	
	/**
	 * For every site, refreshes the auto and manual transmit copies first, then removes dead
	 * patterns with the threshold 30000, so the copies are taken before pruning.
	 */
	public static void snapShotTaker(){
		for (Map.Entry<String,NodeUPDManager> entry : APMNodeWorker.UPDmanagerTable.entrySet()) {
			APMUtils.nodejsLogger.trace(loggerDispStr+" Doing Snapshot for - " + entry);
			NodeUPDManager managerValue = entry.getValue();
			managerValue.updateTransmitCopy4Auto();
			managerValue.updateTransmitCopy4Manual();
			managerValue.cleanupDeadPatterns(30000L);
		}
	}

	/**
	 * Does nothing for a null jtmSiteID. The old server value is read first because string
	 * concatenation turns a missing value into the text "null". When retired entries are kept,
	 * they are stored as the old value plus "#~#" plus the current time in milliseconds. The file
	 * is saved before its instance is released.
	 */
	public static void removeEntriesFromApmDiscoveryIni(String dummyIdForEntry,String jtmSiteID,boolean keepRetiredEntries,boolean immediateDeletion){
		if(jtmSiteID == null)    return;
		try{
			IniFile apmDiscoveryFile = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()+BTMConstants.APM_DISCOVERY_FILEPATH, true);
			String deletedEntryValue = apmDiscoveryFile.getValue("JAVA_SERVER_DETAILS", jtmSiteID)+"";

			if(immediateDeletion){
				apmDiscoveryFile.deleteValue("JAVA_SERVER_DETAILS",  jtmSiteID);
				apmDiscoveryFile.deleteValue("JAVA_COMPONENT_NAME_MAPPING_GUID",  jtmSiteID);
				apmDiscoveryFile.deleteValue("LAST_HEART_BEAT_CHECK_TIME",  jtmSiteID);
			}

			if(keepRetiredEntries){                    
				apmDiscoveryFile.setValue("AUTO_DELETED_JAVA_SERVER_DETAILS", jtmSiteID, deletedEntryValue+ "#~#" + System.currentTimeMillis() );
			}			
			apmDiscoveryFile.saveFile();
			EgApmFilesSync.releaseInstance(apmDiscoveryFile);
			
			// If dummyIdForEntry had no mapping, jtmSiteID_demo becomes the text "null", and the
			// two removals below then target the keys "*null" and "null".
			String jtmSiteID_demo = (String)tempComponentIDTable.remove(dummyIdForEntry)+"";
			tempComponentIDTable.remove("*"+dummyIdForEntry);
			tempComponentIDTable.remove("*"+jtmSiteID);
			tempComponentIDTable.remove(jtmSiteID);
			tempComponentIDTable.remove("*"+jtmSiteID_demo);
			tempComponentIDTable.remove(jtmSiteID_demo);

			// The "$$"-prefixed dummy key maps to a renamed ID, whose "$"-prefixed key is removed
			// as well.
			String jtmSiteID_renamed = (String)tempComponentIDTable.remove("$$"+dummyIdForEntry)+"";
			tempComponentIDTable.remove("$"+jtmSiteID_renamed);
			
			APMUtils.nodejsLogger.debug(loggerDispStr+"{} Entries deleted from {} & tempComponentIDTable", dummyIdForEntry, BTMConstants.APM_DISCOVERY_FILEPATH);

		}catch(Exception ex){
			APMUtils.nodejsLogger.error(loggerDispStr+"{}, Unable to delete from {} & tempComponentIDTable", dummyIdForEntry, BTMConstants.APM_DISCOVERY_FILEPATH);
		}
	}	
	/**
	 * Does nothing unless the site has a UPD manager. It removes the site from the three per-site
	 * tables, but leaves repositoryRemoved, heartBeatTable and tempComponentIDTable untouched.
	 */
	public static void clearOffloadBTMDataRepository(String jtmSiteID, String reason){
		if (!UPDmanagerTable.containsKey(jtmSiteID)) {
			return;
		}

		UPDmanagerTable.remove(jtmSiteID);
		DataBaseHT.remove(jtmSiteID);
		PropsManagerTable.remove(jtmSiteID);

		APMUtils.nodejsLogger.info(loggerDispStr+ " Cleared data repository for {}, due to - {}", jtmSiteID, reason );					
		APMUtils.nodejsLogger.debug(loggerDispStr+ " UPDmanagerTable :{}", UPDmanagerTable);
		APMUtils.nodejsLogger.trace(loggerDispStr+ " DataBaseHT :{}", DataBaseHT);
		APMUtils.nodejsLogger.trace(loggerDispStr+ " PropsManagerTable :{}", PropsManagerTable);


	}

	/**
	 * Applies test settings to one site in order: a pending entry in repositoryRemoved forces a
	 * full clear and is consumed. With both tests disabled, the whole repository is cleared, so
	 * the two blocks below then find no UPD manager and do nothing. With only one test disabled,
	 * only that test's stored data is cleared.
	 */
	static void clearRepository(String jtmSiteID){

		if(APMNodeWorker.IsThisAvailableInRepositoryRemoved(jtmSiteID)){
			clearOffloadBTMDataRepository(jtmSiteID, " NodeTransTest is disabled. ");
			APMNodeWorker.removeThisFromRepositoryRemoved(jtmSiteID);
		}

		APMUtils.nodejsLogger.trace(loggerDispStr + " repositoryRemoved :{}",APMNodeWorker.getRepositoryRemoved());
		APMUtils.nodejsLogger.trace(loggerDispStr + " heartBeatTable :{}",APMNodeWorker.getHeartBeatTable());

		boolean nodeTransTest_Of_KeyTx          = APMNodeComponentIDRepository.isThisTestEnabled(jtmSiteID, "NodeTransTest");
		boolean knodeTransTest_Of_KeyTx         = APMNodeComponentIDRepository.isThisTestEnabled(jtmSiteID, "KNodeTransTest");

		if(!nodeTransTest_Of_KeyTx && !knodeTransTest_Of_KeyTx){
			clearOffloadBTMDataRepository(jtmSiteID, " [Key]NodeTransTest is disabled. ");									
		}

		if(!nodeTransTest_Of_KeyTx){ // NodeTransTest business transactions
			if(APMNodeWorker.IsThisAvailableInUPDmanagerTable(jtmSiteID)){
				NodeUPDManager updManagerTmp = APMNodeWorker.getValueFromUPDmanagerTable(jtmSiteID);
				if(updManagerTmp != null){
					updManagerTmp.clearStoredDataForBusinessTransTest();
					APMUtils.nodejsLogger.trace(loggerDispStr+" Data cleared for {}:{} ", "NodeTransTest",jtmSiteID);
				}
			}
		}
		if(!knodeTransTest_Of_KeyTx){ // KNodeTransTest key business transactions
			if(APMNodeWorker.IsThisAvailableInUPDmanagerTable(jtmSiteID)){
				NodeUPDManager updManagerTmp = APMNodeWorker.getValueFromUPDmanagerTable(jtmSiteID);
				if(updManagerTmp != null){
					updManagerTmp.clearStoredDataForKbusinessTransTest();	
					APMUtils.nodejsLogger.trace(loggerDispStr + " Data cleared for {}:{} ", "KNodeTransTest",jtmSiteID);
				}

			}
		}
	}

	/**
	 * Returns a shallow copy, so callers cannot add or remove entries in the shared table.
	 */
	public static Hashtable<String,Integer> getAutoNameHT() {
		return (Hashtable)AutoNameHT.clone();
	}

	public static void clearAutoNameHT() {
		AutoNameHT.clear();
	}

	public static Hashtable<String,String> getComputedNodeOrders() {
		return computedNodeOrders;
	}

	public static void setComputedNodeOrders(
			Hashtable<String,String> computedNodeOrders) {
		APMNodeWorker.computedNodeOrders = computedNodeOrders;
	}

	public static void addEntryIntoComputedNodeOrders(String juri){
		computedNodeOrders.put(juri,juri);
	}

	public static boolean isAvilableInComputedNodeOrders(String juri){
		return computedNodeOrders.containsKey(juri);
	}

	public void setRunThis(boolean runThis){
		this.runThis = runThis;
	}

	public static double getRandomDoubleBetweenRange(double min, double max){
		double x = (Math.random()*((max-min)+1))+min;
		return x;
	}
}
