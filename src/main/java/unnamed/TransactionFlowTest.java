/*
 * Turns this JVM's transaction flow call statistics into measures, one descriptor per call target
 * and per sync or async kind. computeMeasures first stores the auto-name and node-order mappings
 * in the ini file, built by getComponentsForAppflow and then getNodeorderForTargetnames. It then
 * reads this JVM's BTMDiscovery details and folds each key's call array into a temporary table
 * with updateExternalCalls. Endpoint keys are rewritten by formatKeyString, and the rewritten keys
 * are cached in the static KEY_MAPPING. computeCallDetails turns the totals into seven-value
 * lists, and each list becomes a measure, with a default-valued counterpart added when the other
 * kind is missing.
 */
package unnamed;

import com.eg.IniFile;
import com.eg.apm.APMUtils;
import com.eg.apm.APMWorker;
import com.eg.apm.JavaTransactionFlowUtility;
import com.eg.jtm.BTMConstants;
import com.eg.jtm.BTMDiscovery;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class TransactionFlowTest extends BusinessTransTestBase {

	/**
	 * Built once, by the first constructor that finds it null, and shared by all instances; the
	 * same list object is passed for every padded descriptor.
	 */
	private static ArrayList defaultValueList = null;
	private static final Double zeroValue = new Double(0.0d);
	/**
	 * These keys split into type THIS_NODE, name TOTAL or SELF, and qualifier _Web or _Thread.
	 * computeCallDetails therefore reports them as THIS_NODE_Sync:TOTAL, THIS_NODE_Async:TOTAL and
	 * so on, with _Thread mapping to Async.
	 */
	private static final String WEB_TOTAL_KEY = "THIS_NODE#TOTAL_Web";
	private static final String WEB_SELF_KEY = "THIS_NODE#SELF_Web";
	private static final String THREAD_TOTAL_KEY = "THIS_NODE#TOTAL_Thread";
	private static final String THREAD_SELF_KEY = "THIS_NODE#SELF_Thread";

	private static final String SELF_NODE_SYNC_KEY = "THIS_NODE_Sync:SELF";
	private static final String SELF_NODE_ASYNC_KEY = "THIS_NODE_Async:SELF";
	private static final String NODE_TOTAL_SYNC_KEY = "THIS_NODE_Sync:TOTAL";
	private static final String NODE_TOTAL_ASYNC_KEY = "THIS_NODE_Async:TOTAL";
	
	protected static Logger logger = LoggerFactory.getLogger("TFTLOGGER"); //No I18N

	/**
	 * Caches raw detail key to rewritten key across runs and instances, so formatKeyString runs
	 * once per distinct raw key. Keys that need no rewriting are cached as themselves.
	 */
	private static final Hashtable KEY_MAPPING = new Hashtable();

	/**
	 * Set on each computeMeasures call from the discovery details: a Vector of HashMaps from key
	 * to double array, plus a host/port set.
	 */
	protected Vector allExternalCallDetails;
	protected Set egHostIpList;
	
//	 Constructor
	public TransactionFlowTest(String[] args) {
		super(args);
		isNewDynamicInfoTest = true;

		if (defaultValueList == null) {
			defaultValueList = createDefaultValueList();
		}
	}

//	 measureMap holds the time slice details for the running test
	@Override
	public void computeMeasures(Hashtable measureMap) {
		
		getJvmGuid();

		// Maps component name to a TreeSet of target component names, or null when either source
		// map is null.
		HashMap autoNameCompMap = getComponentsForAppflow();
		// store the auto name component mapping into the ini file
	    JavaTransactionFlowUtility.storeAutoNameIntoIniFile(autoNameCompMap, "NEW_APPFLOW_AUTO_NAME_MAPPING", "SEND_APPFLOW_AUTO_NAME_MAPPING", NodeID); //No I18N
		HashMap autoNameOrder = getNodeorderForTargetnames(autoNameCompMap);
		// store the node order mapping into the ini file
		JavaTransactionFlowUtility.storeAutoNameIntoIniFile(autoNameOrder, "NEW_APPFLOW_NODE_ORDER_MAPPING", "SEND_APPFLOW_NODE_ORDER_MAPPING", NodeID); //No I18N

		APMUtils.btmLogger.debug("{} nodeOrder  : {} ",loggerDispStr,autoNameOrder); //No I18N

		Hashtable allCallDetails = new Hashtable();
		allCallDetails.put("MEASURE_PERIOD", new Long(measurePeriod)); //No I18N

		// With no discovery entry for this JVM, no measures are added, although the ini mappings
		// above have already been stored.
		BTMDiscovery componentsForThisJVM = (BTMDiscovery) JavaTransactionFlowUtility.BTMDiscoveryTable.get(jvmGUID);
		if(componentsForThisJVM == null)
			return;
		
		Hashtable allDetails = componentsForThisJVM.cloneTransmitCopy();
		
		/*
		 * allDetails holds "tftDetails" (a Vector of maps, key TYPE#NAME_QUALIFIER -> call details array)
		 * and "hostPortDetails".
		 * 
		 * 		call details array :-
		 * 				[0] = call count
		 * 				[1] = call duration
		 * 				[2] = error count
		 * 				[3] = max error (-5 when not available)
		 */
		
		allExternalCallDetails = (Vector) allDetails.get("tftDetails"); //No I18N
		egHostIpList = (Set) allDetails.get("hostPortDetails"); //No I18N

		logger.debug("{}  allExternalCallDetails ===> {}",loggerDispStr,allExternalCallDetails); //No I18N
		logger.debug("{}  egHostIpList ===> {}",loggerDispStr,egHostIpList); //No I18N
		if(egHostIpList == null) logger.debug("{} New Ip/Port 'Not' found for Application Flow Test MultiNode Setup....",loggerDispStr); //No I18N
		else
		logger.info("{} New Ip/Port found for Application Flow Test MultiNode Setup....",loggerDispStr); //No I18N

		Hashtable tempDetailsTable = new Hashtable();
		
		// An empty or missing detail list leaves tempDetailsTable empty, so computeCallDetails
		// returns null and the method returns below.
		if(allExternalCallDetails == null || allExternalCallDetails.size() <= 0) {
			/* do nothing */
		}
		else {
			try {
				for (Enumeration itrDetails = allExternalCallDetails.elements(); itrDetails.hasMoreElements();) {
					Set<Entry> entrySet = ((HashMap) itrDetails.nextElement()).entrySet();
					for (Iterator<Entry> iterator = entrySet.iterator(); iterator.hasNext();) {
						Entry entry = iterator.next();
						String keyStr = entry.getKey().toString();
						double[] valueArray = (double[]) entry.getValue();
						for(int i=0;i<valueArray.length;i++)
						    logger.debug(loggerDispStr+valueArray[i]);
						// Node totals are stored as one call per entry, so computeCallDetails
						// averages them per entry. For example, two thread entries with counts 4
						// and 6 accumulate to [2, 10, ...]. The TOTAL descriptor then reports an
						// average of 5, and SELF reports the mean duration in the same way.
						if (keyStr.equalsIgnoreCase("NODE_DETAILS_Thread")) //No I18N
						{
							double count = valueArray[0];
							double duration = valueArray[1];
							double errorCnt = valueArray[2];
							double maxError = valueArray[3];
							updateExternalCalls(THREAD_TOTAL_KEY, new double[] { 1, count, errorCnt, maxError }, tempDetailsTable);
							// SELF starts with a max error of -5, and later entries also pass -5,
							// so its max error stays -5.
							updateExternalCalls(THREAD_SELF_KEY, new double[] { 1, duration, errorCnt, -5 }, tempDetailsTable);
							continue;
						} 
						else if (keyStr.equalsIgnoreCase("NODE_DETAILS_Web")) //No I18N
						{
							double count = valueArray[0];
							double duration = valueArray[1];
							double errorCnt = valueArray[2];
							double maxError = valueArray[3];
							updateExternalCalls(WEB_TOTAL_KEY, new double[] { 1, count, errorCnt, maxError }, tempDetailsTable);
							updateExternalCalls(WEB_SELF_KEY, new double[] { 1, duration, errorCnt, -5 }, tempDetailsTable);
							continue;
						} 
						else if(valueArray.length == 3) {
							/*
							 * pad three-value details with a max error of -5
							 */
							double count = valueArray[0];
							double duration = valueArray[1];
							double errorCnt = valueArray[2];
							valueArray = new double[] {count, duration, errorCnt, -5 };
						}
							
						if (KEY_MAPPING.containsKey(keyStr)) {
							String newKeyStr = (String) KEY_MAPPING.get(keyStr);
							updateExternalCalls(newKeyStr, valueArray, tempDetailsTable);
						} else {
							// Filter out end point details
							String newKeyStr = null;
							// Only keys with these prefixes are rewritten. If formatKeyString
							// fails and returns null, the raw key is used and cached instead.
							if(keyStr.startsWith("EMAIL") //No I18N 
									|| keyStr.startsWith("HTTP") //No I18N
									|| keyStr.startsWith("WEBSERVICE") //No I18N
									|| keyStr.startsWith("EJB_HIDE") //No I18N
									|| keyStr.startsWith("RMI") //No I18N
									|| keyStr.startsWith("Custom_") ){ //No I18N
								newKeyStr = formatKeyString(keyStr);									
							}
							if(newKeyStr == null) {
								newKeyStr = keyStr;
							}
							KEY_MAPPING.put(keyStr, newKeyStr);
							updateExternalCalls(newKeyStr, valueArray, tempDetailsTable);
						}
					}
				}
			} catch (Exception ex) {
				// An exception stops the remaining entries, but everything accumulated so far is
				// still reported below.
				logger.error("Exception occured while processing TFT data {} ", ex);
			}
		}
		
		Hashtable tempModdedCallDetails = computeCallDetails(tempDetailsTable);
		
		if (tempModdedCallDetails == null) {
			logger.debug("{} No details found, so skipping measure sending", loggerDispStr);
			return; //No details found, so skipping measure sending
		}
		
		Set moddedCallDetails = tempModdedCallDetails.keySet();
		Iterator itr = moddedCallDetails.iterator();
		
		while (itr.hasNext()) {
			
			String key = (String) itr.next();
			ArrayList value = (ArrayList) tempModdedCallDetails.get(key);
			/*
			 * value : [calls,avg,calls per minute,total errors,errors per min,percentage
			 * errors, maxerr]
			 */
			logger.debug("{} Adding New Measure for descriptor : {} value : {} ",new Object[]{loggerDispStr,key,value});
			addNewMeasure(key, value);
			// Each descriptor gets a counterpart of the other kind. For example, HTTP_Sync:x with
			// no HTTP_Async:x also adds HTTP_Async:x with the default values. A key containing
			// neither marker is unchanged by replace and already present, so it gets no
			// counterpart.
			if(key.indexOf("_Sync:") > 0) { //No I18N
				String asyncKey = key.replace("_Sync:", "_Async:"); //No I18N
				if(!tempModdedCallDetails.containsKey(asyncKey)) {
					logger.debug("{} Adding additional descriptor : {} with default values : {} ",new Object[]{loggerDispStr,asyncKey,defaultValueList});
					addNewMeasure(asyncKey, defaultValueList);
				}
			} else {
				String syncKey = key.replace("_Async:", "_Sync:"); //No I18N
				if(!tempModdedCallDetails.containsKey(syncKey)) {
					logger.debug("{} Adding additional descriptor : {} with default values : {} ",new Object[]{loggerDispStr,syncKey,defaultValueList});
					addNewMeasure(syncKey, defaultValueList);
				}
			}
		}
		
	}
	
	/**
	 * For each application, collects the auto-name keys that start with one of its target names or
	 * with the application name itself. Target matches are also registered through
	 * APMWorker.addEntryIntoComputedNodeOrders. For example, app A with targets {B} and auto names
	 * B1, A2 and C gives {A: {B1, A2}}. Applications with no match are left out, and a null input
	 * map yields null.
	 */
	private static HashMap getNodeorderForTargetnames(HashMap componentsMap)
	{
		if((componentsMap == null) || (componentsMap.size() < 0))
		{
			return null;
		}
		Hashtable autoNameHT = APMWorker.getAutoNameHT();
		if((autoNameHT == null) || (autoNameHT.size() < 0))
		{
			return null;
		}
		Iterator entries = componentsMap.entrySet().iterator();
		Entry thisEntry = null;
		HashMap resultMap = new HashMap();
		while (entries.hasNext()) {
			HashSet uniTmpSet =new HashSet();
			thisEntry =(Entry) entries.next();
			String requiredApp = thisEntry.getKey().toString();
			// Values are TreeSets of names, as built by replaceGuidWithComponentName.
			TreeSet <String> targetns = (TreeSet<String>) thisEntry.getValue();
			for(String tname : targetns)
			{
				Iterator loopentries = autoNameHT.entrySet().iterator();
				while (loopentries.hasNext()) {
					String autoName =((Entry) loopentries.next()).getKey().toString();
					if(autoName.startsWith(tname))
					{
						uniTmpSet.add(autoName);
						APMWorker.addEntryIntoComputedNodeOrders(autoName);
					}
					else
					{
						if(autoName.startsWith(requiredApp))
							uniTmpSet.add(autoName);
					}
				}
			}
			if(uniTmpSet.size()>0)
				resultMap.put(requiredApp, uniTmpSet);
		}
		
		return resultMap;
	}
	
	private HashMap getComponentsForAppflow() {
		HashMap uniqueGuidMapping = getUniqueGUIDMappingFromIniFile();
		HashMap targerGuids=JavaTransactionFlowUtility.getAppflowTargetJvms();
		HashMap result = replaceGuidWithComponentName(uniqueGuidMapping,targerGuids);
		APMUtils.btmLogger.debug("{}  uniqueGuidMapping  : {} ",loggerDispStr,uniqueGuidMapping); //No I18N
		APMUtils.btmLogger.debug("{} targetguid  : {} ",loggerDispStr,targerGuids); //No I18N
		APMUtils.btmLogger.debug("{} targerComponentNames  : {} ",loggerDispStr,result); //No I18N

		return result;
	}
	/**
	 * asKeys maps GUID to component name, and asKeyValues maps a source GUID to its target GUIDs.
	 * The result maps source name to the names of those targets that have a mapping. For example,
	 * {g1: n1, g2: n2} with {g1: {g2, g3}} gives {n1: {n2}}. Sources without a name, or with no
	 * named targets, are dropped.
	 */
	private HashMap replaceGuidWithComponentName(HashMap asKeys,HashMap asKeyValues)
	{
		if(((asKeys == null) || (asKeys.size() < 0))||((asKeyValues == null) || (asKeyValues.size() < 0)))
		{
			return null;
		}
		HashMap resultMap = new HashMap();
		Iterator entries = asKeyValues.entrySet().iterator();
		Entry thisEntry = null;
		while (entries.hasNext()) {
			thisEntry = (Entry) entries.next();
			String key = (String)thisEntry.getKey();
			TreeSet <String> values = (TreeSet)thisEntry.getValue();
			String reqKey = (String)asKeys.get(key);
			if(reqKey != null)
			{
				TreeSet <String> tmpSet = new TreeSet<String>();
				for(String comp:values)
				{
					String tmpStr = (String)asKeys.get(comp);
					if(tmpStr != null)
					{
						tmpSet.add(tmpStr);
					}
				}
				if(tmpSet.size() > 0)
				{
					resultMap.put(reqKey, tmpSet);
				}
			}
		}
		return resultMap;
	}
	/**
	 * Reads the GUID-to-name section of the discovery ini file and keeps only values starting with
	 * "[". If reading fails, the error is logged and the entries gathered so far are returned.
	 */
	private HashMap getUniqueGUIDMappingFromIniFile() {
		HashMap uniqueGuidMapping =  new HashMap();
		
		try {
			IniFile iniFile = new IniFile(com.eg.EgInstallInfo.getInstallDir() + BTMConstants.APM_DISCOVERY_FILEPATH);
			String[] allGuidEntries = iniFile.getVariables("JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING"); // No I18N
			if ((allGuidEntries == null) || (allGuidEntries.length <= 0)) 
				return uniqueGuidMapping;
			
			long len = allGuidEntries.length;
			for (int i = 0; i < len; i++) {
				String value = iniFile.getValue("JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING", allGuidEntries[i]); // No I18N
				if (!(value.startsWith("["))) { // No I18N
					continue;
				}
					uniqueGuidMapping.put(allGuidEntries[i], value);
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception while reading data from INI files {}",loggerDispStr,e); // No I18N
		}
		
		return uniqueGuidMapping;
	}
	/*
	 * Accumulates call details for the given key.
	 */
	private void updateExternalCalls(String key, double[] value, Hashtable allDetails) {
		try {
			if (allDetails.containsKey(key)) {
				double[] allValues = (double[]) allDetails.get(key);
				allValues[0] += value[0];
				allValues[1] += value[1];
				allValues[2] += value[2];
				if(value.length > 3 && allValues[3] < value[3]) {
					allValues[3] = value[3];
				}
			} else {
				allDetails.put(key, value);
			}
		} catch (NullPointerException ea) {
			Hashtable temp = new Hashtable();
			temp.put(key, value);
		}
	}
	private String formatKeyString(String keyStr) {
		try {

			String typeAndName = null;
			String qualifer = null;
			int index = keyStr.lastIndexOf("_"); //No I18N
			if (index > 0) {
				qualifer = keyStr.substring(index);
			}
			typeAndName = keyStr.substring(0, index);

			String type = null;
			String name = null;

			int typeIndex = typeAndName.indexOf("#"); //No I18N
			type = typeAndName.substring(0, typeIndex);
			name = typeAndName.substring(typeIndex + 1);
			int nameLen = 0;
			if(name != null)
				nameLen = name.length();
			
			if (type.equals("EMAIL")) //No I18N
			{
				if(nameLen == 0 )
					name = "EMAIL"; //No I18N
				else	
					name = getEmailEndPoint(name);
			}
			
			if (type.equals("RMI")) { //No I18N
				// For RMI, the first and last characters of the name are dropped.
				name = name.substring(1, nameLen - 1);
			}

			if (type.equals("EJB_HIDE") && !name.startsWith("//")) //No I18N
			{
				// For EJB_HIDE names not starting with "//", the name is kept from the first "/"
				// onward.
				name = name.substring(name.indexOf("/"), nameLen); //No I18N
			}
			
			if (type.equals("Custom_")) //No I18N
			{
				type = "CUSTOM";  //No I18N
			}
			if (type.equals("HTTP") || type.equals("WEBSERVICE")) //No I18N
			{
				name = HttpAndWebserviceUrlCreator(name);
			}
		
			String result = type + "#" + name + qualifer; //No I18N
			logger.debug("{} Found suitable Key for the input {} , it is {}",new Object[]{loggerDispStr,keyStr,result});
			return result;

		} catch (Exception e) {
			logger.error("Exception occur while forming key {} ", e); //No I18N
		}
		return null;
	}
	private String HttpAndWebserviceUrlCreator(String name) {
		StringBuffer strBuf = new StringBuffer();
		try {
			URL aURL = new URL(name);
			// keeps only protocol, host and port of the URL
			if(aURL.getPort() < 0) { // no explicit port, use the protocol default
				strBuf.append(aURL.getProtocol()).append("://").append(aURL.getHost()).append(":").append(aURL.getDefaultPort()); //No I18N
			} else {
				strBuf.append(aURL.getProtocol()).append("://").append(aURL.getHost()).append(":").append(aURL.getPort()); //No I18N
			}

		} catch (Exception e) {
			logger.error("{} Error while creating webservice and http TFT URL : {}",loggerDispStr,e); //No I18N
		}
		return strBuf.toString();
	}
	
	/**
	 * Turns each accumulated [calls, duration, errors, max error] array into a seven-value list
	 * keyed by a descriptor. It returns null for an empty table so that the caller skips sending.
	 */
	private Hashtable computeCallDetails(Hashtable avgCallDetails) {
		if (avgCallDetails == null || avgCallDetails.size() == 0) {
			return null;
		}

		Hashtable moddedCallDetails = new Hashtable();
		Iterator itr = avgCallDetails.keySet().iterator();

		// Integer minutes, so with a measurePeriod of 300000 ms this is 5. For example, 20 calls,
		// 4000 ms and 2 errors then give an average of 200, 4 calls per minute, 0.4 errors per
		// minute and 10 percent errors.
		long freqInMin = ( measurePeriod / 1000L ) / 60L;
		
		logger.debug("{} Transaction Flow Test Frequency :{} in minutes",loggerDispStr,freqInMin); //No I18N
		
		while (itr.hasNext()) {

			String tenameAndQualifer = (String) itr.next();
			// details :- [total call count, total duration, total number of
			// errors, max error]
			double[] details = (double[]) avgCallDetails.get(tenameAndQualifer);

			double totalCallCnt = details[0];

			double totalDuration = details[1];// in
												// msec
			double totalErrorCnt = details[2];
			double maxErrorMsg = details[3];

			double totalCallCntperFreq = totalCallCnt / freqInMin;
			double totalErrorCntperFreqc = totalErrorCnt / freqInMin;

			double percentageErrors = 0;
			double averageDuration = 0;
			
			// With no calls, the percentage and the average stay 0 instead of dividing by zero.
			if (totalCallCnt > 0) {
				percentageErrors = ((totalErrorCnt / totalCallCnt) * 100);
				averageDuration = totalDuration / totalCallCnt;
			}

			String type = null;
			String nameAndQualifer = null;
			int typeIndex = tenameAndQualifer.indexOf("#"); //No I18N

			if (typeIndex > 0) {
				type = tenameAndQualifer.substring(0, typeIndex);
				nameAndQualifer = tenameAndQualifer.substring(typeIndex + 1);
			}

			String qualifer = null;
			String name = null;
			// The name is split from the qualifier at the last "_", so names may themselves
			// contain underscores.
			int qIndex = nameAndQualifer.lastIndexOf("_");//No i18N
			if (qIndex > 0) {
				name = nameAndQualifer.substring(0, qIndex);
				qualifer = nameAndQualifer.substring(qIndex);
			}

			ArrayList<Double> valueList = new ArrayList<Double>();

			valueList.add(new Double(totalCallCnt));
			valueList.add(new Double(averageDuration));
			valueList.add(new Double(totalCallCntperFreq));
			valueList.add(new Double(totalErrorCnt));
			valueList.add(new Double(totalErrorCntperFreqc));
			valueList.add(new Double(percentageErrors));
			valueList.add(new Double(maxErrorMsg));

			String descriptor = "DB_Sync:"; //No I18N
			if (type.equals("SQL")) { //No I18N
				// SQL entries become DB_Sync: or DB_Async: plus type:server:port_database, from
				// DataBaseInfo. An SQL name without that information is not reported.
				Hashtable table = DataBaseInfo(name);
				if (table != null && table.size() > 0) {
					String dbType = (String) table.get("SERVERTYPE");
					String serverName = (String) table.get("SERVERNAME");
					String portNo = (String) table.get("PORTNUMBER");
					String dbName = (String) table.get("DATABASENAME");
					if (qualifer.equals("_Thread")) { //No I18N
						descriptor = "DB_Async:";  //No I18N
					}
					StringBuffer descVal = new StringBuffer();
					descVal.append(descriptor).append(dbType).append(":").append(serverName).append(":").append(portNo)
							.append("_").append(dbName);
					moddedCallDetails.put(descVal.toString(), valueList);
				}
			} else {
				
				// A trailing "_" is trimmed from the type, so Custom_ becomes Custom. The _Thread
				// qualifier selects Async, and any other qualifier selects Sync.
				if(type.endsWith("_")) //No I18N
					type = type.substring(0, type.lastIndexOf("_")); //No I18N
					
				if (qualifer.equals("_Thread")) { //No I18N
					descriptor = type + "_Async:"; //No I18N
				} else {
					descriptor = type + "_Sync:"; //No I18N
				}

				moddedCallDetails.put(descriptor + name, valueList);
			}

		}
		
		return moddedCallDetails;
	}
		/*
	 * This will create a array list of Double values, all of them will have a default value of 0.0 except the one in
	 * index 6, it will have a default value of -5.0
	 */
	private ArrayList createDefaultValueList(){
		
		ArrayList<Double> tempList = new ArrayList<Double>();
		
		tempList.add(zeroValue); //total call count
		tempList.add(zeroValue); //avg duration (ms)
		tempList.add(zeroValue); //calls per min
		tempList.add(zeroValue); //total errors
		tempList.add(zeroValue); //error count per min
		tempList.add(zeroValue); //percentage error
		tempList.add(minusFive); //minus five is for max error
		
		logger.debug("{} Created default value list ....{}",loggerDispStr,tempList); //No I18N
		
		return tempList;
	}

}
