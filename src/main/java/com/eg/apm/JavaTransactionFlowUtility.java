/*
 * Takes the transaction-flow and server-discovery results reported for a node and persists them.
 * retriveTransactionFlowDetails removes the flow map from the result, stores its UNIQUE_JVM_GUID
 * entries as guid-to-host:port pairs in the unique-JVM INI file, records the guids per node in
 * AppflowTargetJvms, and adds the rest to that node's BTMDiscovery working copy.
 * storeAutoDicoveryDetails maps the container name to a server type and writes server details and
 * guid mappings into the discovery INI file, which getAndStoreUniqueJvmDetails reads to copy
 * node-to-guid pairs into the unique-JVM file. Every IniFile comes from EgApmFilesSync.getInstance
 * and is released in a finally block.
 */
package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.jtm.BTMConstants;
import com.eg.jtm.BTMDiscovery;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class JavaTransactionFlowUtility {

	/**
	 * One BTMDiscovery per node id, created the first time a flow result arrives for that node and
	 * then reused for every later result.
	 */
	public static Hashtable<String, BTMDiscovery> BTMDiscoveryTable = new Hashtable<>();
	protected static String loggerDispStr = "[JavaTransactionFlowUtility]";
	/**
	 * Maps a substring of the reported container name to a server type; lookups scan the keys in
	 * HashMap order and stop at the first match, and "java" is the fallback when nothing matches.
	 */
	private static final HashMap<String, String> CONTAINER_NAME_MAPPINGS = new HashMap<String, String>();
	/**
	 * Node id to a TreeSet of JVM guids reported for it; entries only accumulate across calls, and
	 * a node with no guids holds its own id.
	 */
	private static HashMap AppflowTargetJvms = new HashMap();

	static {
		CONTAINER_NAME_MAPPINGS.put("Tomcat", "Tomcat_server");
		CONTAINER_NAME_MAPPINGS.put("JBoss", "JBoss_server");
		CONTAINER_NAME_MAPPINGS.put("WildFly", "WildFly");
		CONTAINER_NAME_MAPPINGS.put("WebLogic", "WebLogic_server");
		CONTAINER_NAME_MAPPINGS.put("WebSphere", "WebSphere_server");
		CONTAINER_NAME_MAPPINGS.put("GlassFish", "GlassFish_server");
		CONTAINER_NAME_MAPPINGS.put("Liberty", "IBMWLP");
		CONTAINER_NAME_MAPPINGS.put("java", "Java_virtual_machine");
	}

	/**
	 * Mutates resultMap by removing TRANSACTION_FLOW_DETAILS, so a second call with the same map
	 * finds no flow details; any exception is logged and swallowed, leaving the caller unaware.
	 */
	public static void retriveTransactionFlowDetails(Map resultMap, String nodeId) {

		try {
			if (!BTMDiscoveryTable.containsKey(nodeId)) {
				BTMDiscoveryTable.put(nodeId, new BTMDiscovery());
			}

			/*
			 *  STEP1 : Create new map of all the JVM GUIDs with details
			 *  STEP2 : Fill the mapping 
			 *  STEP3 : Remove the UNIQUE_GUID info from the flowMap
			 */
			HashMap flowMap = null;
			Set iKeySet = null;
			TreeSet uniqueJvmGuids = new TreeSet();
			HashMap<String, String> uniqueJvmGuidMap =  new HashMap<String, String>();
			// Removing rather than reading keeps the flow details out of whatever the caller later
			// does with resultMap.
			flowMap = (HashMap) resultMap.remove("TRANSACTION_FLOW_DETAILS");
			if (flowMap != null && flowMap.size()>0) {
				HashMap qMap = (HashMap) flowMap.clone();
				// Iterate over a copy since matching keys are removed from the flow map
				iKeySet = qMap.keySet();
				for (Iterator iterator1 = iKeySet.iterator(); iterator1.hasNext();) {
					String iKey = (String) iterator1.next();
					
					// Get keys - starting with UNIQUE_JVM_GUID only and delete from flow map and put into different map
					if(iKey.startsWith("UNIQUE_JVM_GUID")) {
						flowMap.remove(iKey);
						// Key will be - UNIQUE_JVM_GUID#[203.0.113.10:7080]_34234232423
						String guid = iKey.substring(iKey.lastIndexOf("_")+1);
						String value = iKey.substring(iKey.lastIndexOf("#")+1, iKey.lastIndexOf("_"));						
						// A value that is not a parsable URL is kept as given, without brackets,
						// rather than failing the whole loop.
						uniqueJvmGuidMap.put(guid, getIpPortUsingHttpUrl(value));
						uniqueJvmGuids.add(guid);						
					}
				}
			}
			
			// The INI file is only opened when at least one guid was found.
			if (uniqueJvmGuidMap != null && uniqueJvmGuidMap.size() > 0) {
				storeUniqueJvmGuidIntoTemp(uniqueJvmGuidMap);
			}
			
			String mgrComponent = nodeId;
			//For mgr entry with no JVM GUID from agent
			if(uniqueJvmGuids.size() <= 0) {
				uniqueJvmGuids.add(mgrComponent);
			}
			// The first call for a node stores the new set itself; later calls merge into the
			// stored set. The size checks always pass, since the set was given the node id when
			// empty.
			TreeSet agentJvms = (TreeSet) AppflowTargetJvms.get(mgrComponent);
			if (agentJvms == null) {
				if(uniqueJvmGuids.size() > 0) {
					AppflowTargetJvms.put(mgrComponent, uniqueJvmGuids);
				}
			}else {
				if(uniqueJvmGuids.size() > 0) {
					agentJvms.addAll(uniqueJvmGuids);
				}
			}
			APMUtils.btmLogger.debug("{} AppflowTargetJvms - {} ", loggerDispStr, AppflowTargetJvms);
			APMUtils.btmLogger.debug("{}  Java Transaction Flow Test details getting updated for Node id {} : {} ", loggerDispStr, nodeId, flowMap);
			// The flow map added here no longer holds any UNIQUE_JVM_GUID keys.
			BTMDiscoveryTable.get(nodeId).getWorkingCopy().add(flowMap);
		} catch (Exception ex) {
			APMUtils.btmLogger.error("{} Exception while retriving Transaction flow test data !!...{} ", loggerDispStr, ex);
		}
	}

	/**
	 * Writes each new guid with its host:port under NEW_UNIQUE_JVM_DETAILS and, after each write,
	 * refreshes the node-to-guid pairs from the discovery file into the same IniFile.
	 */
	private static void storeUniqueJvmGuidIntoTemp(HashMap<String, String> uniqueJvmGuidMap) {
		IniFile iniFileObj = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.UNIQUE_JVM_FILEPATH);
		try {
			if (uniqueJvmGuidMap != null) {
				for (Object iKey : uniqueJvmGuidMap.keySet()) {
					String key = (String) iKey;
					String value = uniqueJvmGuidMap.get(key);
					if (key.startsWith("[")) {
						// "[42]" becomes "42"; a key that starts with '[' but has no ']' makes
						// substring throw, which ends the loop through the catch below.
						key = key.substring(key.indexOf("[") + 1, key.lastIndexOf("]"));
					}
					// Presence is judged by key only, so an existing guid keeps its old host:port
					// even when a different one arrives.
					if (isDetailsAvailableInFile(iniFileObj, key, "NEW_UNIQUE_JVM_DETAILS")) { 
						APMUtils.btmLogger.info("{}  JVM Unique Key Details {} already available with value {}", 
								new Object[]{loggerDispStr, key, value } );
						
					} else {
						iniFileObj.setValue("NEW_UNIQUE_JVM_DETAILS", key, value);
						getAndStoreUniqueJvmDetails(iniFileObj);
						APMUtils.btmLogger.info("{} Adding JVM Unique Key Details [ {} ] with value [{}] details under subject [{}]",
								new Object[]{loggerDispStr, key, value, "NEW_UNIQUE_JVM_DETAILS"});
					}
				}
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception while storing data into INI files {}", loggerDispStr, e);
		} finally {
			// Runs even after an exception, so entries written before the failure are still saved.
			iniFileObj.saveFile();
			EgApmFilesSync.releaseInstance(iniFileObj);
		}
	}

	/**
	 * Builds the key as applicationName:resources, e.g. "shop" and "[a,b]" give "shop:a,b", and
	 * queues it under NEW_APPLICATION_NAME_DETAILS unless SEND_APPLICATION_NAME_DETAILS already
	 * holds exactly the same tier value.
	 */
	static void storeAppTiernameIntoTemp(String resourcesArrStr, String applicationName, String tierValue) {
		IniFile iniFileObj = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.UNIQUE_JVM_FILEPATH);
		try {
			String key = resourcesArrStr;
			String value = tierValue;
			if (key.startsWith("[")) {
				key = key.substring(key.indexOf("[") + 1, key.lastIndexOf("]"));
			}
			String combkey = applicationName + ":" + key;
			// append is false, so any difference from the stored value counts as new and the entry
			// is queued again.
			if (isDetailsAvailableInFile(iniFileObj, combkey, value, "NEW_APPLICATION_NAME_DETAILS", "SEND_APPLICATION_NAME_DETAILS", false, "")) {
				APMUtils.btmLogger.info("{} App&Tier name Details {} already available with value {} ", 
						new Object[]{loggerDispStr, combkey, value });
				
			} else {
				iniFileObj.setValue("NEW_APPLICATION_NAME_DETAILS", combkey, value);
				getAndStoreUniqueJvmDetails(iniFileObj);
				APMUtils.btmLogger.info("{} App&Tier name Details [ {} ] with value [{}] details under subject [{}]",
						new Object[]{loggerDispStr, combkey, value, "NEW_APPLICATION_NAME_DETAILS"});
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception while storing App&Tier name data into INI files {} ", loggerDispStr, e);
		} finally {
			iniFileObj.saveFile();
			EgApmFilesSync.releaseInstance(iniFileObj);
		}
	}

	/**
	 * Checks each entry against storeSectionName but writes it under subjectName, so the section
	 * read and the section written can differ.
	 */
	public static void storeAutoNameIntoIniFile(HashMap autoNamingMAp, String subjectName, String storeSectionName, String extrReportName) {
		if (autoNamingMAp == null || autoNamingMAp.size() < 0) {
			return;
		}

		IniFile iniFileObj = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.UNIQUE_JVM_FILEPATH);
		try {
			for (Object iKey : autoNamingMAp.keySet()) {
				String key = iKey.toString();
				String providedvalue = autoNamingMAp.get(key).toString();
				if (key.startsWith("[") && key.endsWith("]")) {
					key = key.substring(key.indexOf("[") + 1, key.lastIndexOf("]"));
				}
				// A bracketed list such as "[a, b]" is flattened to "a,b" so it compares item by
				// item with the comma-separated value already stored.
				providedvalue = providedvalue.startsWith("[") && providedvalue.endsWith("]") ? providedvalue.substring(providedvalue.indexOf("[") + 1, providedvalue.lastIndexOf("]")).replace(", ", ",") : providedvalue;
				if (isDetailsAvailableInFile(iniFileObj, key, providedvalue, subjectName, storeSectionName, true, extrReportName)) {
					APMUtils.btmLogger.info("{} Appflow Naming Details = {} already available with value = {}",
							new Object[]{loggerDispStr, key, providedvalue});

				} else {
					iniFileObj.setValue(subjectName, key, providedvalue);
					APMUtils.btmLogger.info("{} Adding appflow name Details [{}] with value [{}] details under subject [{}]",
							new Object[]{loggerDispStr, key, providedvalue, subjectName});
				}
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception while storing data into INI files {}", loggerDispStr, e);
		} finally {
			iniFileObj.saveFile();
			EgApmFilesSync.releaseInstance(iniFileObj);
		}
	}

	/**
	 * Reads guid-to-node pairs from JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING in the discovery file
	 * and writes them reversed, node to guid, into the caller's file; it saves that file but
	 * leaves releasing it to the caller.
	 */
	private static void getAndStoreUniqueJvmDetails(IniFile jvmFileObj) {
		IniFile btmFileObj = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.APM_DISCOVERY_FILEPATH);
		try {
			String[] agentComponentGuids = btmFileObj.getVariables("JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING");
			if (agentComponentGuids != null && agentComponentGuids.length > 0) {
				long agentComponentTotal = agentComponentGuids.length;
				for (int i = 0; i < agentComponentTotal; i++) {
					String replaceGuidValue = btmFileObj.getValue("JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING", agentComponentGuids[i]);
					if(replaceGuidValue.startsWith("[")) {
						// A bracketed node value such as "[n1]" is stored as "n1", matching how
						// the guid keys are unbracketed.
						replaceGuidValue = replaceGuidValue.substring(replaceGuidValue.indexOf("[") + 1, replaceGuidValue.lastIndexOf("]"));						
					}
					jvmFileObj.setValue("NEW_UNIQUE_JVM_DETAILS", replaceGuidValue, agentComponentGuids[i]);
				}
			}
			jvmFileObj.saveFile();
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception while reading data from INI files {}", loggerDispStr, e);
		} finally {
			EgApmFilesSync.releaseInstance(btmFileObj);
		}
	}

	private static String getIpPortUsingHttpUrl(String resourceUrl) {
		StringBuffer urlBuff = new StringBuffer();
		try {
			URL url = new URL(resourceUrl);

			if(url.getPort() < 0) {
				urlBuff.append(url.getHost()).append(":").append(url.getDefaultPort());
			}else {
				urlBuff.append(url.getHost()).append(":").append(url.getPort());
			}
		} catch (Exception ex) {
			APMUtils.btmLogger.error("{} Error while creating webservice and http TFT URL : {}", loggerDispStr, ex);
			// Clears anything appended before the failure so only the fallback text is returned.
			urlBuff.setLength(0);
			urlBuff.append(resourceUrl.replace("[", "").replace("]", ""));
		}
		return urlBuff.toString();
	}

	/**
	 * Acts only when CONTAINER_NAME is present and removes the container keys from resultMap; a
	 * missing CONTAINER_PORT fails the int unboxing and ends the call in the catch without storing
	 * anything.
	 */
	public static void storeAutoDicoveryDetails(Map resultMap, String nodeId) {
		try {
			if (resultMap.containsKey("CONTAINER_NAME")) {
				String containerName = (String) resultMap.remove("CONTAINER_NAME");
				String containerIP = (String) resultMap.remove("CONTAINER_IP");
				int containerPort = (int) resultMap.remove("CONTAINER_PORT");
				String containerScheme = (String) resultMap.remove("CONTAINER_SCHEME");
				String modifiedContainerName = "-";

				String jvmGuid = null;
				//eG_Manager and Atlassian_Confluence keep their names; other servers get their mapped names
				if (containerName.equals("eG_Manager") || containerName.equals("Atlassian_Confluence"))
				{
					modifiedContainerName = containerName;
				} else {
					for (String map : CONTAINER_NAME_MAPPINGS.keySet())
					{
						//Checking for JBoss Version > 5
						if ((map.equals("JBoss")) && (containerName.indexOf(map) > -1))
						{
							//Get server version
							String serverVersion = getServerInfoVersion(containerName);
							if (serverVersion != null) {
								serverVersion = serverVersion.trim();
								//Get the first occurrence of decimal point
								int index = serverVersion.indexOf(".");
								//Get version major
								int majorVersion = Integer.parseInt(serverVersion.substring(0, index));
								//Compare major version with 6
								if (majorVersion < 6)
								{
									modifiedContainerName = "JBoss_server";
									break;
								}
							}
							modifiedContainerName = (String) CONTAINER_NAME_MAPPINGS.get(map);
							break;
						}
						// A name containing "Liberty" maps to the Liberty type here, the same
						// result as matching the "Liberty" key directly.
						if ((map.equals("WebSphere")) && (containerName.indexOf("Liberty") > -1))
						{
							modifiedContainerName = (String) CONTAINER_NAME_MAPPINGS.get("Liberty");
							break;
						}
						else if (containerName.indexOf(map) > -1)
						{
							modifiedContainerName = (String) CONTAINER_NAME_MAPPINGS.get(map);
							break;
						}
					}
					if(modifiedContainerName.equals("-")) {
						modifiedContainerName = (String) CONTAINER_NAME_MAPPINGS.get("java");						
					}
				}
				// Reads but does not remove the guid; it stays null when absent.
				if (isDetailsAvailable(resultMap, "UNIQUE_JVM_GUID")) {
					jvmGuid = (String) resultMap.get("UNIQUE_JVM_GUID");
				}
				APMUtils.btmLogger.debug("{} modifiedContainerName - {} containerIP - {} ", loggerDispStr, modifiedContainerName, containerIP);
				APMUtils.btmLogger.debug("{} containerPort - {},containerScheme - {} ", loggerDispStr, containerPort,containerScheme );
				APMUtils.btmLogger.debug("{} containerName - {}  , nodeID - {}", loggerDispStr, containerName, nodeId);
				storeBtmComponentDetails(modifiedContainerName, containerIP, containerPort, containerScheme, containerName, nodeId, jvmGuid);
			}
		} catch (Exception ex) {
			APMUtils.btmLogger.error("{} Exception while getting server details !!.. so set the default value...{} ", loggerDispStr, ex);
		}
	}

	/**
	 * Skips storing when the type, IP or scheme is "-". Otherwise it writes server details keyed
	 * "ip:port:type", e.g. "host:8080:Tomcat_server" with value "name#~#scheme#~#host#~#8080",
	 * plus both guid mappings, each only if not already present.
	 */
	private static void storeBtmComponentDetails(String serverType, String serverIP, int serverPort, String containerScheme, String containerName, String nodeId, String jvmGuid)
	{
		if (serverType.equals("-") || serverIP.equals("-") || containerScheme.equals("-"))
		{
			APMUtils.btmLogger.warn("{} Some details getting empty or null so return without saving server details ",  loggerDispStr);
		} else
		{
			IniFile iniFileObj = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.APM_DISCOVERY_FILEPATH);

			try
			{
				String componentSectionKey = serverIP + ":" + serverPort + ":" + serverType;
				String componentSectionValue = containerName + "#~#" + containerScheme + "#~#" + serverIP + "#~#" + serverPort;
				if (isDetailsAvailableInFile(iniFileObj, componentSectionKey, "JAVA_SERVER_DETAILS"))
				{
					APMUtils.btmLogger.info("{} Component Details for :{} with value :{} is already available under [{}] subject...",
							new Object[]{loggerDispStr, componentSectionKey, componentSectionValue, "JAVA_SERVER_DETAILS" });
				} else {
					iniFileObj.setValue("JAVA_SERVER_DETAILS", componentSectionKey, componentSectionValue);
					//Map ip:port:serverType to the node id for nodes still to be discovered (DISCOVER_ME_XXXX)
					if (nodeId.startsWith("DISCOVER_ME_")) {
						iniFileObj.setValue("JAVA_COMPONENT_NAME_MAPPING_GUID", componentSectionKey, nodeId);
					}
					APMUtils.btmLogger.info("{} Adding Component {} details under subject [{}]",
							new Object[]{loggerDispStr, componentSectionKey, "JAVA_SERVER_DETAILS"});
				}

				//Adding java unique guid information
				if (isDetailsAvailableInFile(iniFileObj, componentSectionKey, "JAVA_UNIQUE_GUID_MAPPING")) {
					APMUtils.btmLogger.info("{} java unique guid details {}  with value {} already available...",
							new Object[]{loggerDispStr, componentSectionKey, jvmGuid });

				} else {
					iniFileObj.setValue("JAVA_UNIQUE_GUID_MAPPING", componentSectionKey, jvmGuid);
				}

				// These guid-to-node pairs are what getAndStoreUniqueJvmDetails later copies,
				// reversed, into the unique-JVM file.
				if (isDetailsAvailableInFile(iniFileObj, jvmGuid, "JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING")) {
					APMUtils.btmLogger.info("{} java unique guid component details {} with value {} already available...",
							new Object[]{loggerDispStr, jvmGuid, nodeId });

				} else {
					iniFileObj.setValue("JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING", jvmGuid, nodeId);
				}

			} catch (Exception e)
			{
				APMUtils.btmLogger.error("{} Unable to update {} {} ", new Object[] { loggerDispStr, BTMConstants.APM_DISCOVERY_FILEPATH, e } );
			} finally {
				iniFileObj.saveFile();
				EgApmFilesSync.releaseInstance(iniFileObj);
			}
		}
	}

	/**
	 * Returns the text between the first '/' and the next space, or up to the end if there is no
	 * space; "JBoss/7.0" gives "7.0" and a name without '/' gives null.
	 */
	private static String getServerInfoVersion(String serverInfo)
	{
		int index = serverInfo.indexOf('/');
		if (index == -1) {
			return null;
		}
		int index2 = serverInfo.indexOf(' ', index);
		if (index2 == -1) {
			index2 = serverInfo.length();
		}
		return serverInfo.substring(index + 1, index2);
	}

	/**
	 * Treats a key as present when its stored value is non-empty, whatever that value is.
	 */
	private static boolean isDetailsAvailableInFile(IniFile iniFileObj, String key, String sectionName)
	{
		if (iniFileObj.getValue(sectionName, key).length() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns true on an exact match. With append set, it also returns true when every
	 * comma-separated item of the new value already appears in the stored list: stored "a,b,c"
	 * with new "a,c" is true, but new "a,d" is false. An empty stored value is always false.
	 */
	private static boolean isDetailsAvailableInFile(IniFile iniFileObj, String key, String providedvalue, String subjectName,String storeSectionName, boolean append, String extrReportName)
	{
		String fromExistingFile = iniFileObj.getValue(storeSectionName, key);
		APMUtils.btmLogger.trace("{} reportingName {}", loggerDispStr, extrReportName);
		APMUtils.btmLogger.trace("{} available {}", loggerDispStr, fromExistingFile);
		APMUtils.btmLogger.trace("{} infoValue {}", loggerDispStr, providedvalue);
		if ((fromExistingFile.length() > 0) && (providedvalue.equals(fromExistingFile)))
		{
			return true;
		}
		else if ((fromExistingFile.length() > 0) && (!providedvalue.equals(fromExistingFile)) && (append))
		{
			List<String> exstLst = Arrays.asList(fromExistingFile.split(","));
			List<String> newCompLst = Arrays.asList(providedvalue.split(","));
			APMUtils.btmLogger.trace("{} newCompList {}", loggerDispStr, newCompLst);
			APMUtils.btmLogger.trace("{} existingCompList {}", loggerDispStr, exstLst);
			boolean isExist = false;
			for (int i = 0; i < newCompLst.size(); i++)
			{
				String tmpCompName = (String) newCompLst.get(i);
				if (exstLst.contains(tmpCompName))
				{
					APMUtils.btmLogger.trace("{} Componnent {} alreready exist in the list {}", new Object[]{loggerDispStr, tmpCompName, exstLst });
					isExist = true;
				} else {
					APMUtils.btmLogger.trace("{} Componnent {} not exist in the list {}", new Object[] { loggerDispStr, tmpCompName, exstLst });
					isExist = false;
					break;
				}
			}
			return isExist;
		}

		return false;
	}

	public static boolean isDetailsAvailable(Map resultMap, String key)
	{
		if (resultMap.containsKey(key))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The clone is shallow, so the returned map's TreeSet values are the same objects that later
	 * calls keep adding to.
	 */
	public static HashMap getAppflowTargetJvms() {
		HashMap clonedAppflowTargetJvms = (HashMap) AppflowTargetJvms.clone();
		return clonedAppflowTargetJvms;
	}
}
