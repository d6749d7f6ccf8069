/*
 * Registers a monitored component under a node ID built from its reporting name and port, then
 * keeps its temporary component ID, rename history and threshold patterns in step between the
 * shared static tables of APMNodeWorker and APMNodeComponentIDRepository and an ini discovery
 * file. The constructor reads the target host, application and tier parameters, derives nodeId and
 * registers it. checkTempComponentID then finds or creates a temporary ID, writes six
 * cross-references to both the worker table and the file, and calls componentRenameCheck, which
 * compares the node ID stored for the same host:port:type key to detect a rename.
 * getModifiedThresholdPatterns diffs two pattern tables, and updateThresholds registers thresholds
 * under a type-specific key prefix.
 */
package unnamed;

import com.eg.IniFile;
import com.eg.apm.APMNodeComponentIDRepository;
import com.eg.apm.APMNodeWorker;
import com.eg.apm.APMUtils;
import com.eg.apm.ComponentWatcherTracker;
import com.eg.apm.EgApmFilesSync;
import com.eg.jtm.BTMConstants;
import com.eg.EgInstallInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class NodeBTMBase extends NodeBase {

	protected static final String myDatePattern = "dd/MM/yy hh:mm:ss a";

	/**
	 * The first pattern uses a 12-hour clock with an AM/PM marker and a two-digit year, while
	 * finalFormat uses 24-hour time and a four-digit year, e.g. 03:05:09 PM versus 15:05:09.
	 */
	protected static final SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern, Locale.US);
	protected static final SimpleDateFormat finalFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

	protected ArrayList propsList = new ArrayList();

	/**
	 * The constructor replaces this with the trgtHost parameter, and it forms the host part of
	 * every host:port:type key built below.
	 */
	protected String trgtHost = "localhost";

	protected String logPrefix = "NodeBTMBase";
	/**
	 * Field initializers run after super(dataObj) returns, so reportingName and portNo hold
	 * whatever the superclass constructor left in them. logPrefix is read only once here, so
	 * changing it later does not change this string. Example: web1 on port 8080 gives "[web1:8080]
	 * [NodeBTMBase]".
	 */
	protected String loggerDispStr = "[" + reportingName + ":" + portNo + "]" + " [" + logPrefix + "]";

	/**
	 * The constructor replaces both defaults with the Application_Name and Tier_Name parameters.
	 */
	protected String applicationName = "My_Application";
	protected String tierName = "My_Tier";

	protected static final String DDCellColSep = "#=#";
	protected static final String DDCellRowSep = "%*%";
	protected static final String ExtCallSep = "[*#*]";
	protected static final String requestIDSep = " @ ";
	protected static final String LOCAL_HOST = "localhost";
	protected static final String acuteRegex = ",N'";
	protected static final String acuteReplStr = ",'";
	protected static final char newLineChar = '\n';
	protected static final char space = ' ';

	protected static final String btmSecurity = "BTM";

	/**
	 * Fixes an order for the 32 test parameter names. Each name is also a key of MAPPING below,
	 * though the two list them in different orders.
	 */
	protected static final String[] propsOrder = new String[] {

			"Monitoring_Mode",
			"Max_URL_Segments",
			"URL_Patterns" ,
			"Excluded_Patterns",
			"Key_Excluded_Patterns",
			"Slow_URL_Threshold",
			"Stalled_URL_Threshold",
			"Method_Exec_CutOff",
			"SQL_Exec_CutOff",
			"Max_Slow_URLs_Per_Test_Period",
			"Max_Error_URLs_Per_Test_Period",
			"Max_Healthy_URLs_Per_Test_Period",
			"Max_Stalled_URLs_Per_Test_Period",
			"Healthy_URL_Trace",
			"egMeasPeriod",
			"Pojo_Method_Tracing_Limit",
			"Pojo_Method_Tracing_Cutoff_Time",
			"Recursive_Method_Tracing_Limit",
			"Non-Pojo_Method_Tracing_Limit",
			"Exception_Stacktrace_Lines",
			"Included_Exceptions",
			"Ignored_Exceptions",
			"Ignored_Characters",
			"Max_Grouped_Urls_Per_Measure_Period",
			"Key_Max_Grouped_Urls_Per_Measure_Period",
			"Max_Sql_Queries_Per_Transaction",
			"Show_HTTPStatus",
			"Show_Cookies",
			"Show_Headers",
			"Enable_Thread_Cpu_Monitoring",
			"Enable_Thread_Contention_Monitoring",
			"Max_Mongodb_Query_Length"
	} ;

	/**
	 * Formats with at most two decimal places and no trailing zeros, e.g. 2.50 becomes "2.5" and
	 * 3.14159 becomes "3.14".
	 */
	DecimalFormat formatter = new DecimalFormat("#.##");

	protected static final Double minusFive = new Double(-5);

	/**
	 * Holds the string "null" until the constructor sets "[reportingName:portNo]". The same text
	 * then keys this component in the repository tables and the temporary ID table.
	 */
	protected String nodeId = "null";
	protected String componentIDForFolderName = null;
	/**
	 * This field is static, so one value is shared by every instance in the JVM.
	 */
	protected static boolean isOffloadDataCollection = true;
	private String agentIpAddress = "127.0.0.1";

	/**
	 * componentType and tempComponentID start as the literal string "null", which
	 * checkTempComponentID tests with equalsIgnoreCase. isTempCompIdFound becomes true only when a
	 * discovery line matches.
	 */
	String componentType = "null";
	String tempComponentID = "null" ;
	boolean isTempCompIdFound = false;

	/**
	 * This field is static and public, so one flag is shared by all instances.
	 */
	public static boolean testRunsFirstTime = true ;

	static {
		// Runs once at class load and sets a JVM-wide property that makes Apache Commons Logging
		// use its no-op logger, so code logging through that library produces no output.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
	}



	/**
	 * Maps each test parameter name to a second property name. Most map to themselves, while
	 * others are renamed, such as Show_HTTPStatus to HTTP_STATUS_CODE and Key_Excluded_Patterns to
	 * Manual_Excluded_Patterns.
	 */
	public static final HashMap MAPPING = new HashMap();
	static {
		MAPPING.put("Monitoring_Mode", "Monitoring_Mode");
		MAPPING.put("Max_URL_Segments" , "Max_URL_Segments");
		MAPPING.put("Excluded_Patterns" , "Excluded_Patterns");
		MAPPING.put("Slow_URL_Threshold" , "Slow_URL_Threshold");
		MAPPING.put("Stalled_URL_Threshold" , "Stalled_URL_Threshold");
		MAPPING.put("Method_Exec_CutOff" , "Method_Exec_CutOff");
		MAPPING.put("SQL_Exec_CutOff" , "SQL_Exec_CutOff");
		MAPPING.put("Max_Slow_URLs_Per_Test_Period" , "Max_Slow_URLs_Per_Test_Period");
		MAPPING.put("Max_Error_URLs_Per_Test_Period" , "Max_Error_URLs_Per_Test_Period");
		MAPPING.put("Max_Healthy_URLs_Per_Test_Period" , "Max_Healthy_URLs_Per_Test_Period");
		MAPPING.put("Max_Stalled_URLs_Per_Test_Period" , "Max_Stalled_URLs_Per_Test_Period");
		MAPPING.put("Healthy_URL_Trace" , "Healthy_URL_Trace");
		MAPPING.put("egMeasPeriod" , "egMeasPeriod");
		MAPPING.put("Key_Excluded_Patterns" , "Manual_Excluded_Patterns");
		MAPPING.put("URL_Patterns" , "URL_Patterns");
		MAPPING.put("Key_Max_Grouped_Urls_Per_Measure_Period" , "MAX_MANUAL_GROUPED_URLS");
		MAPPING.put("Show_HTTPStatus" , "HTTP_STATUS_CODE");
		MAPPING.put("Show_Cookies" , "HTTP_COOKIES");
		MAPPING.put("Show_Headers" , "HTTP_HEADERS");
		MAPPING.put("Enable_Thread_Cpu_Monitoring" , "TRACK_CPU_TIME");
		MAPPING.put("Enable_Thread_Contention_Monitoring" , "TRACK_BLOCKED_WAITED_TIME");
		MAPPING.put("Pojo_Method_Tracing_Limit" , "MAX_POJO_CALL_TRACE_COUNT");
		MAPPING.put("Pojo_Method_Tracing_Cutoff_Time" , "MAX_POJO_CALL_TRACE_TIME");
		MAPPING.put("Recursive_Method_Tracing_Limit" , "RECURSION_TRACE_LIMIT");
		MAPPING.put("Non-Pojo_Method_Tracing_Limit" , "MAX_POINTCUT_LIMIT");
		MAPPING.put("Exception_Stacktrace_Lines" , "MAX_EXCEPTION_TRACE_LINE_COUNT");
		MAPPING.put("Included_Exceptions" , "INCLUDE_EXCEPTIONS");
		MAPPING.put("Ignored_Exceptions" , "IGNORE_EXCEPTIONS");
		MAPPING.put("Ignored_Characters" , "Chars_TO_Exclude");
		MAPPING.put("Max_Grouped_Urls_Per_Measure_Period" , "MAX_AUTO_GROUPED_URLS");
		MAPPING.put("Max_Sql_Queries_Per_Transaction" , "MAX_SQL_QUERY_COUNT");
		MAPPING.put("Max_Mongodb_Query_Length" , "MAX_MONGODB_QUERY_LENGTH");
		}


	/**
	 * Parameters are read through the superclass, so super(dataObj) must come first. A failure in
	 * the registration calls at the end is logged and does not abort construction.
	 */
	public NodeBTMBase(String[] dataObj) {

		super(dataObj);

		needAgentlessDD = true;
		isNewDynamicInfoTest = true;

		trgtHost = this.getValueForParam("trgtHost");
		applicationName = this.getValueForParam("Application_Name");
		tierName = this.getValueForParam("Tier_Name");
		fixedTestPeriod = true;
		// Only the application name gets a default here: a missing value becomes "-".
		if(applicationName == null){
			applicationName = "-";
		}

		// Example: reporting name web1 and port 8080 give nodeId "[web1:8080]" and
		// componentIDForFolderName "web1_8080".
		nodeId = "[" + reportingName + ":" + portNo + "]";
		componentIDForFolderName = reportingName + "_"+portNo;


		// Dumps the shared tables as they stand before this node registers.
		printAllRepositoryTable();

		try {
			ComponentWatcherTracker.isWatcherNull(true); 
			// The node ID is first registered against entity, then added to the new component ID
			// table with itself as the value.
			APMNodeComponentIDRepository.registerComponentID(nodeId, entity);

			/**
			 * Register new Component In New Component ID Table.
			 */
			APMNodeComponentIDRepository.addNewEntryToNewComponetIDs(nodeId, nodeId);

		} catch (Exception e) {
			APMUtils.nodejsLogger.error("{} Exception in NODEJSTransTest Constructor {}", loggerDispStr, e);
		}

	}



	/**
	 * Each line reads one static table of the repository or worker and logs it. The whole body is
	 * skipped unless trace logging is on.
	 */
	protected void printAllRepositoryTable() {

		if (APMUtils.nodejsLogger.isTraceEnabled()) {
			APMUtils.nodejsLogger.trace("{} APMNodeComponentIDRepository.getComponentIDTable()  : {} ", loggerDispStr, APMNodeComponentIDRepository.getComponentIDTable());
			APMUtils.nodejsLogger.trace("{} APMNodeComponentIDRepository.getNonOffloadComponentIDTable()  : {}", loggerDispStr, APMNodeComponentIDRepository.getNonOffloadComponentIDTable());
			APMUtils.nodejsLogger.trace("{} APMNodeComponentIDRepository.getOffloadComponentIDTable()  : {}", loggerDispStr, APMNodeComponentIDRepository.getOffloadComponentIDTable());
			APMUtils.nodejsLogger.trace("{} APMNodeComponentIDRepository.getOffloadThresholdTable()  : {}", loggerDispStr, APMNodeComponentIDRepository.getOffloadThresholdTable());
			APMUtils.nodejsLogger.trace("{} APMNodeComponentIDRepository.getOffloadPropsTable()  : {}", loggerDispStr, APMNodeComponentIDRepository.getOffloadPropsTable());
			APMUtils.nodejsLogger.trace("{} APMNodeComponentIDRepository.getComponentWithTestOffloadConfig()  : {}", loggerDispStr, APMNodeComponentIDRepository.getComponentWithTestOffloadConfig());
			APMUtils.nodejsLogger.trace("{} APMNodeComponentIDRepository.getPreviousComponentNameListTable()  : {}", loggerDispStr, APMNodeComponentIDRepository.getPreviousComponentNameListTable());
			APMUtils.nodejsLogger.trace("{} APMNodeComponentIDRepository.getnewComponetIDs()  : {}", loggerDispStr, APMNodeComponentIDRepository.getnewComponetIDs());

			APMUtils.nodejsLogger.trace("{} APMNodeWorker.getUPDmanagerTable()  : {}", loggerDispStr, APMNodeWorker.getUPDmanagerTable());
			APMUtils.nodejsLogger.trace("{} APMNodeWorker.getPropsManagerTable()  : {}", loggerDispStr, APMNodeWorker.getPropsManagerTable());
			APMUtils.nodejsLogger.trace("{} APMNodeWorker.getDataBaseHT()  : {}", loggerDispStr, APMNodeWorker.getDataBaseHT());
			APMUtils.nodejsLogger.trace("{} APMNodeWorker.getTempComponentIDTable()  : {}", loggerDispStr, APMNodeWorker.getTempComponentIDTable());
			APMUtils.nodejsLogger.trace("{} APMNodeWorker.getRepositoryRemoved()  : {}", loggerDispStr, APMNodeWorker.getRepositoryRemoved());
			APMUtils.nodejsLogger.trace("{} APMNodeWorker.getHeartBeatTable()  : {}", loggerDispStr, APMNodeWorker.getHeartBeatTable());
		}
	}

	private void getCompoenentType(){
		APMUtils.nodejsLogger.debug("{} TargetHost Entity  : {}", loggerDispStr, entity);

		APMUtils.nodejsLogger.debug("{} TargetHost IP : {}", loggerDispStr, trgtHost);

		APMUtils.nodejsLogger.debug("{} TargetHost Port No : {}", loggerDispStr, portNo);

		// A missing serverType parameter becomes "Not_Found". componentType is the type part of
		// the host:port:type keys used by the methods below.
		componentType = getValueForParam("serverType");
		if(componentType == null) { componentType = "Not_Found"; }

		APMUtils.nodejsLogger.debug("{} TargetHost Component Type : {}", loggerDispStr, componentType);
	}

	/**
	 *  Returns the entries of currentTable that are new or changed compared to previousTable,
	 *  and updates previousTable with them.
	 */
	protected Hashtable getModifiedThresholdPatterns(Hashtable currentTable, Hashtable previousTable) {
		Hashtable modifiedTable = new Hashtable(); 
		String key;
		String value;
		APMUtils.nodejsLogger.debug("{} - getModifiedThresholdPatterns : currentTable:{} \t  previousTable : {}", new Object[]{loggerDispStr, currentTable , previousTable} );

		if (currentTable != null && currentTable.size() > 0) {

			for (Iterator iter = currentTable.keySet().iterator(); iter.hasNext();) {
				key = (String) iter.next();
				value = (String) currentTable.get(key);
				// The leading "+" is removed before lookup, so "+/a" and "/a" count as one
				// pattern. If both occur in currentTable, the one the iterator yields last stays
				// in previousTable.
				if (key.startsWith("+")) {
					key = key.substring(1);
				}
				// previousTable is updated in place and must be non-null whenever currentTable has
				// entries. Keys absent from currentTable are never removed. Example: current
				// {"+/a":"5","/b":"7"} with previous {"/a":"5","/b":"6"} returns {"/b":"7"}, and
				// previous /b becomes "7".
				if (previousTable.containsKey(key)) {
					if (value.equals((String)previousTable.get(key)))
						continue;
					else{
						previousTable.put(key, value);
						modifiedTable.put(key, value);
					}
				} else {
					previousTable.put(key, value);
					modifiedTable.put(key, value);
				}
			}
		}

		// The result is empty, not null, when currentTable is null or empty or nothing changed.
		return modifiedTable;

	}

	/**
	 * Packs all thresholds into one map whose "Threshold" entry names the type and whose pattern
	 * keys carry a type prefix. The map is registered under nodeId for NodeTransTest, or under
	 * "K_" plus nodeId for KNodeTransTest, with both types compared ignoring case. Any other type
	 * adds no pattern entries and registers nothing.
	 */
	protected void updateThresholds(Hashtable thresholds, String type) {
		if (thresholds != null && thresholds.size() > 0) {
			Iterator iterator= thresholds.keySet().iterator();
			String key;
			String value;
			HashMap map = new HashMap();
			map.put("Threshold", type);
			while (iterator.hasNext()) {
				key = (String) iterator.next();
				value = (String) thresholds.get(key);
				if (type.equalsIgnoreCase("NodeTransTest")) {
					// Example: type NodeTransTest with {"/login":"5"} registers
					// {"Threshold":"NodeTransTest","Thresh4B>/login":"5"} under "[web1:8080]".
					map.put("Thresh4B>" + key, value);
	
				} else if (type.equalsIgnoreCase("KNodeTransTest")) {
					map.put("Thresh4KB>" + key, value);
	
				}
	
			}
	
			if (type.equalsIgnoreCase("NodeTransTest")) {
				APMNodeComponentIDRepository.registerNewThreshold(nodeId, map);
	
			} else if (type.equalsIgnoreCase("KNodeTransTest")) {
				APMNodeComponentIDRepository.registerNewThreshold("K_" + nodeId, map);
	
			}
		}
	}

	/**
	 * Finds this component's temporary ID in the JAVA_COMPONENT_NAME_MAPPING_GUID subject of the
	 * discovery ini, or else creates a Manual_Component_ ID. It then stores the cross-references
	 * in the worker table and the ini and saves the file. Exceptions are only logged.
	 */
	protected void checkTempComponentID(){

		IniFile path ;
		String line = null;

		try{

			// The fallback branch assigns a Manual_Component_ ID without setting
			// isTempCompIdFound. Each call therefore repeats the file lookup until a discovery
			// line matches, and after a match later calls do nothing.
			if (tempComponentID.equalsIgnoreCase("null") || (!(isTempCompIdFound)) ) {

				// The file is released only after saveFile at the end of this block.
				path = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()+ BTMConstants.APM_DISCOVERY_FILEPATH,true);

				//Getting the list of all Data Lines under JAVA_COMPONENT_NAME_MAPPING_GUID Subject
				String[] dataLinesUnderSubject = path.getLinesUnderSubject("JAVA_COMPONENT_NAME_MAPPING_GUID");
				APMUtils.nodejsLogger.debug("{} Data lines from {} : {}" , new Object[]{loggerDispStr, "JAVA_COMPONENT_NAME_MAPPING_GUID", dataLinesUnderSubject});

				if(dataLinesUnderSubject != null && dataLinesUnderSubject.length > 0){

					for ( int i = 0 ; i < dataLinesUnderSubject.length ; i++ ){

						line = dataLinesUnderSubject[i];

						APMUtils.nodejsLogger.debug("{} line data {} ", loggerDispStr, line);

						//Only lines of the form key=value
						if (line.indexOf("=") >= 0) {

							//Getting the key to lookup i.e. information like IP:PORT:COMPONENTTYPE
							String key = line.substring(0, line.indexOf("="));
							// The key is the text before the first "=" and the ID is everything
							// after it, e.g. "host1:8080:typeA=id1" gives key "host1:8080:typeA"
							// and ID "id1". Matching uses startsWith, and the loop does not stop
							// at the first match.
							String compoenentID = line.substring(line.indexOf("=") + 1);
							//Comparing the key with the existing key to get all the details.
							if (key.startsWith(trgtHost + ":" + portNo + ":" + componentType)) {

								//Getting the Temporary Component ID  
								tempComponentID = path.getValue("JAVA_COMPONENT_NAME_MAPPING_GUID", key);
								// tempComponentID is read back from the ini by key, while the
								// table entries below use the ID parsed from the line.
								APMUtils.nodejsLogger.debug("{} Temporary Component ID for this component from BTM JAR : {}", loggerDispStr, tempComponentID);


								/*
								 * Adding the discovered Temporary component ID information to the APMNodeWorker.tempComponentIDTable
								 * Format IP:Port:ComponentType Key
								 * 		*IP:Port:ComponentType => nodeId 				: So that one can get the nodeId of the component in the platform corresponding to the particular key
								 *		nodeId => Temporary BTM ComponentID 			: So that one can get the Temporary BTM ComponentID for the given nodeId of the component
								 *		*Temporary BTM ComponentID => IP:Port:ComponentType 	: So that one can get the IP:Port:ComponentType key using the Temporary BTM ComponentID
								 */

								APMNodeWorker.addNewEntryToTempComponentIDTable(key, compoenentID);
								// These six entries link key, nodeId and ID in both directions.
								// Entries with a "*" prefix lead back to the key or to nodeId; for
								// example "*"+nodeId gives the key, which componentRenameCheck
								// reads.
								APMNodeWorker.addNewEntryToTempComponentIDTable("*" + key, nodeId);
								APMNodeWorker.addNewEntryToTempComponentIDTable(nodeId, compoenentID);
								APMNodeWorker.addNewEntryToTempComponentIDTable("*" + nodeId, key);
								APMNodeWorker.addNewEntryToTempComponentIDTable(compoenentID, nodeId);
								APMNodeWorker.addNewEntryToTempComponentIDTable("*" + compoenentID, key);

								//Adding information in ini file
								path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId, key, compoenentID);
								// The ini copy under this node's own subject uses "+" for the
								// nodeId and ID keys, where the worker table uses no prefix.
								path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "*"+key, nodeId);
								path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "+"+nodeId, compoenentID);
								path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "*"+nodeId, key);
								path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "+"+compoenentID, nodeId);
								path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "*"+compoenentID, key);

				                /**
				                 * Handles the case of a component rename or component type change.
				                 */
								componentRenameCheck();

								// This is set only after componentRenameCheck, which depends on
								// the "*"+nodeId entry written above. A later matching line in the
								// loop repeats all of these writes.
								isTempCompIdFound = true ;

							}

						}

					}// End for

				}

				if (!isTempCompIdFound) {

					String key =  null ;

					// Both a Java null and the string "null" leave the type out, giving host1:8080
					// instead of host1:8080:typeA.
					if(componentType != null && !componentType.equalsIgnoreCase("null")){
						key = trgtHost + ":" + portNo + ":" + componentType;
					}else{
						key = trgtHost + ":" + portNo ;
					}

					// Example: nodeId "[web1:8080]" gives "Manual_Component_[web1:8080]", which is
					// also written under the discovery subject so the file maps the key to it.
					tempComponentID = "Manual_Component_"+nodeId;

					/**
					 * Register the tempComponentID  into configuration file, adding temporary componentID to APMNodeWorker.tempComponentIDTable
					 * Format IP:Port:ComponentType Key
					 * 		IP:Port:ComponentType => Temporary BTM ComponentID  : So that one can get the Temporary BTM ComponentID corresponding to the given IP:Port:ComponentType
					 * 		*IP:Port:ComponentType => nodeId 					: So that one can get the nodeId of the component in the platform corresponding to the particular key
					 *		nodeId => Temporary BTM ComponentID 				: So that one can get the Temporary BTM ComponentID for the given nodeId of the component
					 *		*Temporary BTM ComponentID => IP:Port:ComponentType 	: So that one can get the IP:Port:ComponentType key using the Temporary BTM ComponentID
					 */

					path.setValue("JAVA_COMPONENT_NAME_MAPPING_GUID", key, tempComponentID);
					APMNodeWorker.addNewEntryToTempComponentIDTable(key, tempComponentID);
					APMNodeWorker.addNewEntryToTempComponentIDTable("*" + key, nodeId);
					APMNodeWorker.addNewEntryToTempComponentIDTable(nodeId, tempComponentID);
					APMNodeWorker.addNewEntryToTempComponentIDTable("*" + nodeId, key);
					APMNodeWorker.addNewEntryToTempComponentIDTable(tempComponentID, nodeId);
					APMNodeWorker.addNewEntryToTempComponentIDTable("*" + tempComponentID, key);


					//Adding the same mappings under the component's own subject in the ini file.

					path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId, key, tempComponentID);
					path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "*"+key, nodeId);
					path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "+"+nodeId, tempComponentID);
					path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "*"+nodeId, key);
					path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "+"+tempComponentID, nodeId);
					path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "*"+tempComponentID, key);

					/**
					 * Handles the case of a component rename or component type change.
					 * If it was renamed, the old name list is registered.
					 */
					componentRenameCheck();

				}

				// The file is saved and released on both the found and the fallback path.
				path.saveFile();
				EgApmFilesSync.releaseInstance(path);

				APMUtils.nodejsLogger.debug("{} Temporary ComponentIDTable : {}", loggerDispStr, APMNodeWorker.getTempComponentIDTable());
			}

		}catch(Exception e){
			APMUtils.nodejsLogger.error("{} exception while getting temporary component Id  {}", loggerDispStr, e);
		}

	}

	/**
	 * Detects a rename by looking up which node ID the shared JAVA_COMPONENT_SUBJECT subject last
	 * stored for this component's host:port:type key. It also keeps a comma-separated list of
	 * every node ID seen for that key, under "$" plus the key.
	 */
	protected void componentRenameCheck(){
		
		IniFile path ;
		String oldNodeID ;
		String oldNameList ;

		path = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()+ BTMConstants.APM_DISCOVERY_FILEPATH,true);

		// The "*"+nodeId entry yields the host:port:type key, so the caller must add it to the
		// worker table before calling.
		String serverDetails =  APMNodeWorker.getValueFromTempComponentIDTable("*"+nodeId);
		APMUtils.nodejsLogger.trace("{} componentRenameCheck  serverDetails : {}", loggerDispStr, serverDetails);

		// No key is known yet, so this node is recorded as both the key's current name and its
		// name list, and the method returns early. The string "null" passes the null check on
		// componentType.
		if( serverDetails == null ){

			if(componentType != null){
				
				String key = trgtHost + ":" + portNo + ":" + componentType ;
				path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT", key, nodeId);
				path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT", "$"+key, nodeId);

				APMNodeWorker.addNewEntryToTempComponentIDTable("*" + key, nodeId);
				APMNodeWorker.addNewEntryToTempComponentIDTable("*"+nodeId, key);

				path.setValue("JAVA_COMPONENT_NAME_MAPPING_GUID", key, "Manual_Component_"+nodeId);
				path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "*"+key, nodeId);
				path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId,  "*"+nodeId, key);

			}
			return;
		}else{
			oldNodeID = path.getValue("BTMConstants.JAVA_COMPONENT_SUBJECT", serverDetails);

			oldNameList = path.getValue("BTMConstants.JAVA_COMPONENT_SUBJECT", "$"+serverDetails);
			
			APMUtils.nodejsLogger.trace("{} componentRenameCheck  oldNodeID From ini: {}", loggerDispStr, oldNodeID);
			APMUtils.nodejsLogger.trace("{} componentRenameCheck  oldNodeIDList from ini: {}", loggerDispStr, oldNameList);
			
			// A missing list is treated as empty, so appending gives a leading comma, e.g.
			// ",[web2:8080]".
			if(oldNameList == null || oldNameList.length() <= 0){
				oldNameList = "";				
			}

			if( oldNodeID != null && oldNodeID.length() > 0 ){

				// The comparison ignores case, so a node ID that differs only in case counts as
				// unchanged.
				if(!( oldNodeID.equalsIgnoreCase(nodeId) ) ){

					// Record the old and new node IDs against each other
					path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId, "$"+nodeId, oldNodeID);
					path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT_"+nodeId, "$"+oldNodeID, nodeId);

					APMNodeWorker.addNewEntryToTempComponentIDTable("$$" + nodeId, oldNodeID);
					APMNodeWorker.addNewEntryToTempComponentIDTable("$" + oldNodeID, nodeId);

					// Appending List of Old NodeId s 
					String newNameList = oldNameList+","+nodeId ;

					path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT", serverDetails, nodeId);
					path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT", "$"+serverDetails, newNameList);
					path.deleteSubject("BTMConstants.JAVA_COMPONENT_SUBJECT_"+oldNodeID);

					updateOldNameList(newNameList);

					APMUtils.nodejsLogger.trace("{} Old component name found : {}", loggerDispStr, oldNodeID);
					APMUtils.nodejsLogger.trace("{} Old component name List : {}", loggerDispStr, oldNameList);

				}else{
					// Same node as before, so the stored list is registered again unchanged.
					updateOldNameList(oldNameList);
				}
			}else{

				// This is the first time the shared subject sees the key, so the list starts with
				// this node ID alone.
				path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT", serverDetails, nodeId);
				path.setValue("BTMConstants.JAVA_COMPONENT_SUBJECT", "$"+serverDetails, nodeId);
			}
		}		
		path.saveFile();
		EgApmFilesSync.releaseInstance(path);


	}

	/**
	 * Splits on commas into the fixed-size list that Arrays.asList returns. A leading comma yields
	 * an empty first element, and an empty string yields a list holding one empty string.
	 */
	private void updateOldNameList(String names){

		List nameList = Arrays.asList(names.split(",")); 
		APMNodeComponentIDRepository.setPreviousComponentNameList(nodeId, nameList);

	}



}
