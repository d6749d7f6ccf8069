/*
 * Runs a background loop that pushes pending entries from the unique JVM ini file to the manager.
 * After a confirmed upload, it moves those entries from their NEW_ sections to the matching SEND_
 * sections. Each pass copies four NEW_ sections into per-category transmit maps, fetches GUID data
 * when the agent ini file's timestamp changes, and posts the non-empty maps as one keyed map
 * through a ConnectionThread watched by checkForTimeout. The transmit maps, their okToRemove flags
 * and isSuccessfullSent are state shared by the reading, uploading and moving steps. Requests go
 * to the primary or the current manager, with one retry on the NAT URL when the cluster settings
 * supply one.
 */
package unnamed;

import com.eg.EgAgentInfo;
import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.apm.APMUtils;
import com.eg.apm.EgApmFilesSync;
import com.eg.jtm.BTMConstants;
import com.eg.EgConfigInfo;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * run() loops with no exit condition, so a started instance keeps working for the life of its
 * thread.
 */
public class AgentDataContributor extends Thread {

	private EgMainAgent parent = null;
	/**
	 * Static, so each new instance overwrites the value seen by all instances.
	 */
	private static String hostName = "";

	/**
	 * Primary manager address. It is seeded from EgMainAgent in the constructor and replaced from
	 * the PRIMARY section by clusterSupported when cluster support is on.
	 */
	private static String primaryMgrIp;
	private static String primaryMgrPort;
	private static String primaryMgrUrlPrefix;

	/**
	 * Current manager address. It is re-read from EgMainAgent before every request and compared
	 * case-insensitively with primaryMgrIp to pick the target.
	 */
	private static String thisMgrIp;
	private static String thisMgrPort;
	
	/**
	 * Outcome of the latest upload or GUID request. It starts true and is set false only when a
	 * request throws. It is read right after each normal request to decide on the NAT retry, and
	 * both request paths write it.
	 */
	private boolean isSuccessfullSent = true; 
	
	/**
	 * Set only by clusterSupported; while it is false no NAT retry is attempted.
	 */
	boolean natURLExists =false;
	String primaryNATUrl = "none";
	
	 /**
	  * Last status returned by either request path; 0 when no status was obtained in time.
	  */
	 private int responseCode;
	String  sep = System.getProperty("file.separator");

	/**
	 * Per-category snapshots of what was read from the NEW_ sections. They build up across passes
	 * until a successful upload clears them, and the move step uses them to choose which entries
	 * to relocate.
	 */
	private HashMap<String, String> transmitCopyUniqueJvmGuidMap = new HashMap<String, String>();
	private HashMap<String, String> transmitCopyAutoNamingMap = new HashMap<String, String>();
	private HashMap<String, String> transmitCopyNodeOrderMap = new HashMap<String, String>();
	private HashMap<String, String> transmitCopyAppNameMap = new HashMap<String, String>();
	
	protected String loggerDispStr = "[AgentDataContributor]";

	/**
	 * Set when the matching map was filled by a read; after a successful upload run() moves that
	 * category and resets the flag.
	 */
	private boolean okToRemoveAutoNamingData = false;
	private boolean okToRemoveUniqueJvmData = false;
	private boolean okToRemoveNodeOrderData = false;
	private boolean okToRemoveAppNameData = false;
	/**
	 * Pause in milliseconds between interrupting a timed-out connection thread and stopping it.
	 */
	public static final long minSleep = 50;
	
	
	/**
	 * Agent ini timestamp seen on the previous check; -1 means not yet read, which makes the first
	 * check report a change. Static, so shared by all instances.
	 */
	public static long lastModifiedTime = -1;

	/**
	 * Primary and current manager start out identical, so the primary branch of the URL choice is
	 * taken until clusterSupported replaces the primary values.
	 */
	public AgentDataContributor(final EgMainAgent parent) {
		this.parent = parent;
		hostName = parent.getHostName();
		
		primaryMgrIp = EgMainAgent.mgrIp; 
		primaryMgrPort = EgMainAgent.port;		
		thisMgrIp = EgMainAgent.mgrIp; 
		thisMgrPort = EgMainAgent.port;
	}

	/**
	 * Whether key was part of the transmitted copy sent with this value (a null value counts as
	 * the same).
	 */
	private static boolean wasSent(HashMap<String, String> sent, String key, String value) {
		// Example: a key read as g1 that the file now holds as g1,g2 fails the equals test, so the
		// entry stays in NEW_ for the next pass.
		return sent.containsKey(key) && (value == null || value.equals(sent.get(key)));
	}

	/**
	 * Substring match over all section names, so any section whose name merely contains subjectkey
	 * also counts; an ini with no sections returns false.
	 */
	private boolean isSubjectAvailable(IniFile ini, String subjectkey) {
		String[] sub = ini.getSubjects();
		for (int i = 0; i < sub.length; i++) {
			if (sub[i].indexOf(subjectkey) > -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leaves parent null and the static manager fields untouched; main uses it only to call
	 * removeDuplicates.
	 */
	public AgentDataContributor() {

	}

	/**
	 * Each pass reads the four NEW_ sections, refreshes GUIDs if the agent ini changed, then
	 * either idles or uploads. An idle pass waits 10 s plus the closing 5 s, 15 s in all; a pass
	 * that uploads waits only the 5 s.
	 */
	public void run() {

		while (true) {

			boolean isAutoDataRead = readAutoNamingData();
			boolean isOrderDataRead = readNodeOrderData();
			boolean isReadSuccess = readIniFilesData();
			// On the first call in the process this reports true, because lastModifiedTime starts
			// at -1, so GUIDs are fetched at startup.
			boolean isMgrIpChangd = agentsIniUpdated();
			
			APMUtils.btmLogger.trace(loggerDispStr +" agentsIniUpdated "+isMgrIpChangd);
			if (isMgrIpChangd) {
				getGUIDs();
			}
			
			// The generic reader sets no flag of its own, so the app-name flag is set here from
			// its result.
			boolean isAppNameDataRead = readIniFilesData("NEW_APPLICATION_NAME_DETAILS",
					transmitCopyAppNameMap, " APPLICATION_NAME_DETAILS ");
			if (isAppNameDataRead) {
				okToRemoveAppNameData = true;
			}
			

			// Upload only when at least one category was read; the GUID fetch above does not count
			// toward this.
			if (!isReadSuccess && !isAutoDataRead && !isOrderDataRead && !isAppNameDataRead) {
				APMUtils.btmLogger.debug(loggerDispStr +" AgentDataContributor.run()  suspending thread for 10sec....");
				suspendThread(10000);
			} else {
				int status = uploadAgentIniData();
				APMUtils.btmLogger.trace(loggerDispStr +" responseCode : {} ,isSuccessfullSent : {} ", status,isSuccessfullSent );

				// Both checks must hold. If either fails, the maps and flags are kept; the next
				// pass re-reads the same keys over them and the data is sent again.
				if (status == 200 && isSuccessfullSent) {
					if (okToRemoveUniqueJvmData) {
						// Each move relocates only entries present in its transmit map. The map is
						// then cleared so the next pass starts from whatever is still in NEW_.
						moveTransferedDetails();
						okToRemoveUniqueJvmData = false;
						transmitCopyUniqueJvmGuidMap.clear();
					}
					if (okToRemoveAutoNamingData) {
						moveTransferedDetailsAppflow();
						okToRemoveAutoNamingData = false;
						transmitCopyAutoNamingMap.clear();
					}
					if (okToRemoveNodeOrderData) {
						moveTransferedDetailsNodeOrder();
						okToRemoveNodeOrderData = false;
						transmitCopyNodeOrderMap.clear();
					}
					if (okToRemoveAppNameData) {
						moveTransferedDetails("NEW_APPLICATION_NAME_DETAILS", "SEND_APPLICATION_NAME_DETAILS",
								" AppName data", transmitCopyAppNameMap);
						okToRemoveAppNameData = false;
						transmitCopyAppNameMap.clear();
					}
				}
			}

			// Runs after every pass, whether or not anything was uploaded.
			suspendThread(5000);

		}
	}

	/**
	 * Reads all entries of the given section of the unique JVM ini file into
	 * the given map.
	 * 
	 * @return boolean true - entries were read, false - nothing was read
	 */
	public boolean readIniFilesData(String sectionName, HashMap map,
			String msg ) {
		// Entries are added on top of anything already in map, with later values replacing earlier
		// ones for the same key. Status is true whenever the section has at least one variable,
		// and a successful read also refreshes the cluster settings.
		boolean status = false;
		try {

			APMUtils.btmLogger.trace(loggerDispStr +" Reading section : {} , Message : {}",sectionName,msg);

			IniFile ini = new IniFile(EgInstallInfo.getInstallDir()
					+ BTMConstants.UNIQUE_JVM_FILEPATH, true);
			if (isSubjectAvailable(ini, sectionName)) {

				String[] arr = ini.getVariables(sectionName);

				if (arr != null && arr.length > 0) {
					String guid = null;
					for (int i = 0, count = arr.length; i < count; i++) {
						guid = ini.getValue(sectionName, arr[i]);
						map.put(arr[i], guid);
					}

					if (map != null && map.size() > 0) {
						status = true;
						clusterSupported();
						}
					}
				}

		} catch (Exception e ) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while reading data {} from INI files {}", msg,e);
		}
		return status;
	}
	
	/**
	 * Same reading as the generic form, fixed to NEW_UNIQUE_JVM_DETAILS and
	 * transmitCopyUniqueJvmGuidMap, and it also arms okToRemoveUniqueJvmData.
	 */
	public boolean readIniFilesData() {
		boolean status = false;
		try {
			IniFile ini = new IniFile(EgInstallInfo.getInstallDir()
					+ BTMConstants.UNIQUE_JVM_FILEPATH, true);
			// NEW_UNIQUE_JVM_DETAILS
			if (isSubjectAvailable(ini, "NEW_UNIQUE_JVM_DETAILS")) {

				String[] arr = ini
						.getVariables("NEW_UNIQUE_JVM_DETAILS");

				if (arr != null && arr.length > 0) {
					String guid = null;
					for (int i = 0, count = arr.length; i < count; i++) {
						guid = ini.getValue("NEW_UNIQUE_JVM_DETAILS",
								arr[i]);
						transmitCopyUniqueJvmGuidMap.put(arr[i], guid);
					}

					if (transmitCopyUniqueJvmGuidMap != null
							&& transmitCopyUniqueJvmGuidMap.size() > 0) {
						status = true;
						okToRemoveUniqueJvmData = true;
						// Called after every successful read so the primary manager and NAT
						// settings are current before the upload that follows.
						clusterSupported();
						}
					}
				}

		} catch (Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while reading data from INI files ", e);
		}
		return status;
	}

	/**
	 * Fills transmitCopyAutoNamingMap from NEW_APPFLOW_AUTO_NAME_MAPPING and arms its move flag.
	 * It returns false when the section is absent or has no variables, or when reading throws.
	 */
	public boolean readAutoNamingData() {
		boolean status = false;

		try {
			IniFile ini = new IniFile(EgInstallInfo.getInstallDir()
					+ BTMConstants.UNIQUE_JVM_FILEPATH);
			// NEW_APPFLOW_AUTO_NAME_MAPPING
			if (isSubjectAvailable(ini,
					"NEW_APPFLOW_AUTO_NAME_MAPPING")) {

				String[] arr = ini
						.getVariables("NEW_APPFLOW_AUTO_NAME_MAPPING");

				if (arr != null && arr.length > 0) {
					String guid = null;
					for (int i = 0, count = arr.length; i < count; i++) {
						guid = ini
								.getValue(
										"NEW_APPFLOW_AUTO_NAME_MAPPING",
										arr[i]);
						transmitCopyAutoNamingMap.put(arr[i], guid);
					}

					if (transmitCopyAutoNamingMap != null
							&& transmitCopyAutoNamingMap.size() > 0) {
						status = true;
						okToRemoveAutoNamingData = true;
						clusterSupported();
						}
				}
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while reading data from INI files ", e);

		}

		return status;
	}

	/**
	 * Fills transmitCopyNodeOrderMap from NEW_APPFLOW_NODE_ORDER_MAPPING and arms its move flag.
	 * It returns false on an absent or empty section or an exception.
	 */
	public boolean readNodeOrderData() {
		boolean status = false;

		try {
			IniFile ini = new IniFile(EgInstallInfo.getInstallDir()
					+ BTMConstants.UNIQUE_JVM_FILEPATH);
			// NEW_APPFLOW_NODE_ORDER_MAPPING
			if (isSubjectAvailable(ini,
					"NEW_APPFLOW_NODE_ORDER_MAPPING")) {

				String[] arr = ini
						.getVariables("NEW_APPFLOW_NODE_ORDER_MAPPING");

				if (arr != null && arr.length > 0) {
					String guid = null;
					for (int i = 0, count = arr.length; i < count; i++) {
						guid = ini
								.getValue(
										"NEW_APPFLOW_NODE_ORDER_MAPPING",
										arr[i]);
						transmitCopyNodeOrderMap.put(arr[i], guid);
					}

					if (transmitCopyNodeOrderMap != null
							&& transmitCopyNodeOrderMap.size() > 0) {
						status = true;
						okToRemoveNodeOrderData = true;
						clusterSupported();
						}
				}
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while reading data from INI files ", e);

		}

		return status;
	}

	/**
	 * Same steps for NEW_APPLICATION_NAME_DETAILS, and this form sets okToRemoveAppNameData
	 * itself.
	 */
	public boolean readAppNameData() {
		boolean status = false;

		try {
			IniFile ini = new IniFile(EgInstallInfo.getInstallDir()
					+ BTMConstants.UNIQUE_JVM_FILEPATH);

			if (isSubjectAvailable(ini,
					"NEW_APPLICATION_NAME_DETAILS")) {

				String[] arr = ini
						.getVariables("NEW_APPLICATION_NAME_DETAILS");

				if (arr != null && arr.length > 0) {
					String guid = null;
					for (int i = 0, count = arr.length; i < count; i++) {
						guid = ini
								.getValue(
										"NEW_APPLICATION_NAME_DETAILS",
										arr[i]);
						transmitCopyAppNameMap.put(arr[i], guid);
					}

					if (transmitCopyAppNameMap != null
							&& transmitCopyAppNameMap.size() > 0) {
						status = true;
						okToRemoveAppNameData = true;
						clusterSupported();
						}
				}
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while reading data from INI files ", e);

		}

		return status;
	}

	/**
	 * Builds the controller servlet URL and posts once. It repeats on the NAT URL only when that
	 * post threw and a NAT URL is configured. The status of the last attempt is returned.
	 */
	private int uploadAgentIniData() {

		// Create URL object for sending the ini data to the EgManager
		URL url = null;
		try {
			thisMgrIp = EgMainAgent.mgrIp; 
			thisMgrPort = EgMainAgent.port; 
			
			// When the IPs match, the primary port is used, which can differ from the current port
			// once clusterSupported has read the PRIMARY section.
			if(primaryMgrIp.equalsIgnoreCase(thisMgrIp)){
				url = new URL(com.eg.EgInstallInfo.urlPrefix
						+ "//"
						+ primaryMgrIp+":"+primaryMgrPort
						+ "/final/servlet/com.eg.apm.APMUtilityControllerServlet");			
			}else{
				url = new URL(com.eg.EgInstallInfo.urlPrefix
						+ "//"
						+ thisMgrIp+":"+thisMgrPort
						+ "/final/servlet/com.eg.apm.APMUtilityControllerServlet");			
			}
		} catch (MalformedURLException e) {
			// On a malformed URL, url stays null. The post then throws inside its own try, which
			// sets isSuccessfullSent false and lets the NAT retry run.
			e.printStackTrace();

			APMUtils.btmLogger.error(loggerDispStr +" Exception Occured while creating normal URL:" + e);
		}

		responseCode = uploadAgentIniData(url, "CreateNodeGUIDIniEntry");

		// if normal communication with EgManager failed, try with NAT URL.
		if (!isSuccessfullSent && natURLExists) {
			try {
				// The NAT value is used as a prefix with the servlet class name appended directly,
				// so it has to end with the path and separator that precede that name.
				url = new URL( 
						  primaryNATUrl+"com.eg.apm.APMUtilityControllerServlet");
			} catch (MalformedURLException e) {
				e.printStackTrace();
				
				APMUtils.btmLogger.error(loggerDispStr +" Exception Occured while creating NAT URL :" + e);
			}

			responseCode = uploadAgentIniData(url, "CreateNodeGUIDIniEntry");
		}

		return responseCode;
	}

	/**
	 * Posts the non-empty transmit maps, each under its entry-type key, as the single element of
	 * the upload list; when every map is empty the list is empty. It returns the connection
	 * thread's code if the thread finishes in time, else 0.
	 */
	private int uploadAgentIniData(URL url, String data) {
		HttpURLConnection httpURLConn = null;
		int status = 0;

		APMUtils.btmLogger.info(loggerDispStr +" uploading ini information to the URL  :"
				+ url);

		try {
			if (EgMainAgent.isProxySet) {
				// A missing or non-numeric proxy port leaves the port at 0.
				int proxyPort2 = 0;
				try {
					if (EgMainAgent.proxyPort != null)
						proxyPort2 = Integer
								.parseInt(EgMainAgent.proxyPort.trim());
				} catch (Exception ex) {

				}
				InetSocketAddress socketaddress = new InetSocketAddress(
						EgMainAgent.proxyHost, proxyPort2);
				httpURLConn = (HttpURLConnection) url
						.openConnection(new Proxy(Proxy.Type.HTTP,
								socketaddress));
			} else {
				httpURLConn = (HttpURLConnection) url.openConnection();
			}

			httpURLConn.setRequestMethod("POST");

			httpURLConn.setDoOutput(true);
			httpURLConn.setDoInput(true);
			httpURLConn.setRequestProperty("Content-Type",
					"application/octet-stream");
			httpURLConn.setRequestProperty("Content-length", ""
					+ (new byte[0]).length);
			// Add finalMap to List for tranmission

			HashMap finalMap = new HashMap();
			if (transmitCopyAutoNamingMap != null
					&& transmitCopyAutoNamingMap.size() > 0)
				finalMap.put("CreateAutoNamingIniEntry",
						transmitCopyAutoNamingMap);
			if (transmitCopyUniqueJvmGuidMap != null
					&& transmitCopyUniqueJvmGuidMap.size() > 0)
				finalMap.put("CreateNodeGUIDIniEntry",
						transmitCopyUniqueJvmGuidMap);
			if (transmitCopyNodeOrderMap != null
					&& transmitCopyNodeOrderMap.size() > 0)
				finalMap.put("CreateNodeOrderIniEntry",
						transmitCopyNodeOrderMap);
			if (transmitCopyAppNameMap != null
					&& transmitCopyAppNameMap.size() > 0)
				finalMap.put("CreateAppNameIniEntry",
						transmitCopyAppNameMap);
			ArrayList dataObjectsToBeUploaded = new ArrayList();

			if (finalMap.size() > 0) {
				dataObjectsToBeUploaded.add(finalMap);
			}
			APMUtils.btmLogger.debug(loggerDispStr +"AutoNaming finalMap :  {}", finalMap);

			ConnectionThread thread = new ConnectionThread(httpURLConn, true,
					null, false, null, dataObjectsToBeUploaded, true);
				
			// The request runs on the ConnectionThread while this thread polls it until done or
			// the timeout.
			boolean status1 = checkForTimeout(thread);

			if (status1) {

				status = thread.code;
			}
			httpURLConn = null;
			dataObjectsToBeUploaded = null;
			// Reached whenever nothing threw, including a timeout with status 0, so a timeout does
			// not trigger the NAT retry.
			isSuccessfullSent = true; 

		} catch (Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Manager could not be contacted...", e);
			isSuccessfullSent = false;
		}
		return status;

	}
	
	/**
	 * Compares the agent ini's modification time with the value from the previous call and stores
	 * the new time when it differs. Example: stored 1000, file now 1500, returns true and stores
	 * 1500; the next call at 1500 returns false.
	 */
	private boolean agentsIniUpdated() {
		
		EgAgentInfo agent = new EgAgentInfo("agent");
		long last = agent.lastModified();
		APMUtils.btmLogger.debug(loggerDispStr +" lastModified "+last);
		APMUtils.btmLogger.debug(loggerDispStr +" lastModifiedTime "+lastModifiedTime);
		APMUtils.btmLogger.debug(loggerDispStr +" nickName "+ parent.getName());
		boolean ret = false;
		
		
		if(lastModifiedTime >-1){

			if(last != lastModifiedTime){
				ret = true;
				lastModifiedTime = last;
			}			
		}else{
			lastModifiedTime = last;
			ret = true;
		}	
		return ret;
			
	}
	/**
	 * Requests GUIDs for the agent's own address. An address starting with the IPv6 identifier has
	 * its first two characters dropped first.
	 */
	private void getGUIDs(){
		String ipStr = EgMainAgent.ipStr;
		if (ipStr.startsWith(com.eg.EgInstallInfo.ipV6Identifier))
			ipStr = ipStr.substring(2);

		getGuid(false, ipStr);		
	}
	
	/**
	 * For a node request the given address is sent unchanged. Otherwise ipAddr is ignored and the
	 * agent's own address, trimmed as in getGUIDs, is used.
	 */
	public void getGUID(boolean isNodeIpRequest, String ipAddr) {
		
		if(isNodeIpRequest){
			getGuid(isNodeIpRequest, ipAddr);
		}else{
			
			String ipStr = EgMainAgent.ipStr;
			if (ipStr.startsWith(com.eg.EgInstallInfo.ipV6Identifier))
				ipStr = ipStr.substring(2);

			getGuid(isNodeIpRequest, ipStr);	
		}
				
	}
	
	
	/**
	 * Requests GUID information from the EgManager, falling back to the NAT
	 * URL if the normal request fails.
	 * 
	 * @param isNodeIpRequest
	 * @param ipAddr
	 * @return the response code
	 */
	private int getGuid(boolean isNodeIpRequest, String ipAddr) {

		// Create URL object for fetching GUID information from the EgManager
		URL url = null;
		try {

			thisMgrIp = EgMainAgent.mgrIp; 
			thisMgrPort = EgMainAgent.port; 
			// Same target choice as the upload path, but aimed at the GUID servlet instead of the
			// controller servlet.
			if(primaryMgrIp.equalsIgnoreCase(thisMgrIp)){
				url = new URL(com.eg.EgInstallInfo.urlPrefix
						+ "//"
						+ primaryMgrIp+":"+primaryMgrPort
						+ "/final/servlet/com.eg.apm.APMGuidInfo");
			}
			else{
				url = new URL(com.eg.EgInstallInfo.urlPrefix
						+ "//"
						+ thisMgrIp+":"+thisMgrPort
						+ "/final/servlet/com.eg.apm.APMGuidInfo");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();

			APMUtils.btmLogger.error(loggerDispStr +" Exception Occured while creating normal URL:" + e);
		}

		 // responseCode is shared with the upload path, so after this call it holds the GUID
		 // request's status.
		 responseCode = getGuidData(url, isNodeIpRequest, ipAddr);

		// if normal communication with EgManager failed, try with NAT URL.
		if (!isSuccessfullSent && natURLExists) {
			try {
				url = new URL(
						  primaryNATUrl+"com.eg.apm.APMGuidInfo");
			} catch (MalformedURLException e) {
				e.printStackTrace();
				APMUtils.btmLogger.error(loggerDispStr +" Exception Occured while creating NAT URL :" + e);
			}

			responseCode = getGuidData(url, isNodeIpRequest, ipAddr);
		}

		return responseCode;
	}
	/**
	 * Posts the flag and address as a two-element list. Only a finished request with status 200
	 * yields the returned list. A non-empty list is passed to APMUtils.storeGuidData with the same
	 * flag and address.
	 */
	private int getGuidData(URL url, boolean isNodeIpRequest, String ipAddr) {

		HttpURLConnection httpURLConn = null;
		int status = 0;
		
		APMUtils.btmLogger.info(loggerDispStr +" [AgentDiscovery] - Getting GUID information from the URL  :"+ url) ;

		try {
			// Get URLConnection and set some properties.
			if (EgMainAgent.isProxySet) {
				int proxyPort2 = 0;
				try {
					if (EgMainAgent.proxyPort != null)
						proxyPort2 = Integer
								.parseInt(EgMainAgent.proxyPort.trim());
				} catch (Exception ex) {
				}

				InetSocketAddress socketaddress = new InetSocketAddress(
						EgMainAgent.proxyHost, proxyPort2);
				httpURLConn = (HttpURLConnection) url
						.openConnection(new Proxy(Proxy.Type.HTTP,
								socketaddress));
			} else {
				httpURLConn = (HttpURLConnection) url.openConnection();
			}

			httpURLConn.setRequestMethod("POST");

			httpURLConn.setDoOutput(true);
			httpURLConn.setDoInput(true);
			httpURLConn.setRequestProperty("Content-Type",
					"application/octet-stream");
			httpURLConn.setRequestProperty("Content-length", ""
					+ (new byte[0]).length);

			ArrayList dataObjectsToBeUploaded = new ArrayList();
			dataObjectsToBeUploaded.add(isNodeIpRequest);
			dataObjectsToBeUploaded.add(ipAddr);

			APMUtils.btmLogger.debug(loggerDispStr +"dataObjectsToBeUploaded for GUID fetching :  {}", dataObjectsToBeUploaded);

			ConnectionThread thread = new ConnectionThread(httpURLConn, true,
					null, false, null, dataObjectsToBeUploaded, true);

			boolean status1 = checkForTimeout(thread);

			ArrayList objectChain = null;
			if (status1) {
				status = thread.code;

				// A timed-out or non-200 request leaves objectChain null, so nothing is stored.
				if (thread.done && status == 200) {
					objectChain = thread.data;
				}
			}
			httpURLConn = null;
			thread = null;

			if (objectChain != null && objectChain.size() > 0) {
				APMUtils.storeGuidData(objectChain, isNodeIpRequest, ipAddr);
			}
			
			APMUtils.btmLogger.debug(loggerDispStr +"Data from EgManager "+objectChain);

			// Set true even when nothing was stored; only an exception makes it false.
			isSuccessfullSent = true; 

		} catch (Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Manager could not be contacted...", e);
			isSuccessfullSent = false;
		}
		return status;

	}

	/**
	 * Moves the transmitted unique JVM entries from the NEW section to the SEND
	 * section, merging them with values already present there
	 */
	private void moveTransferedDetails() {
		// The file is obtained through EgApmFilesSync and, in finally, saved and released even if
		// the loop throws. Entries moved before a failure are therefore still written.
		IniFile ini = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()
				+ BTMConstants.UNIQUE_JVM_FILEPATH, true);
		try {

			// NEW_UNIQUE_JVM_DETAILS
			if (isSubjectAvailable(ini, "NEW_UNIQUE_JVM_DETAILS")) {

				String[] arr = ini
						.getVariables("NEW_UNIQUE_JVM_DETAILS");

				if (arr != null && arr.length > 0) {
					String guid = null;
					String guidSend = null;

					for (int i = 0, count = arr.length; i < count; i++) {
						guid = ini.getValue("NEW_UNIQUE_JVM_DETAILS",
								arr[i]);

						// Only entries that were part of the transmitted copy are moved; anything
						// added or changed since then stays in NEW_ for the next pass.
						if (!wasSent(transmitCopyUniqueJvmGuidMap, arr[i], guid)) {
							continue;
						}

						// A SEND_ value equal ignoring case is replaced by the NEW_ value; a
						// different one is merged. Example: NEW g3 and SEND g1,g2 give g3,g1,g2,
						// which removeDuplicates turns into g1,g2,g3.
						if (isDetailsAvailableInFile(ini, arr[i],
								"SEND_UNIQUE_JVM_DETAILS")) {

							guidSend = ini.getValue(
									"SEND_UNIQUE_JVM_DETAILS", arr[i]);
							
							if(!guid.equalsIgnoreCase(guidSend)){
								guid = guid + "," + guidSend;
								guid = removeDuplicates(guid);
							}
						}

						ini.setValue("SEND_UNIQUE_JVM_DETAILS",
								arr[i], guid);

						// Deleted only after the SEND_ value is set, so if setValue throws, the
						// entry stays in NEW_ and is sent again later.
						ini.deleteValue("NEW_UNIQUE_JVM_DETAILS",
								arr[i]);

					}

				}
			}

		} catch (java.lang.Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while reading data from INI files ", e);
		} finally {
			ini.saveFile();
			EgApmFilesSync.releaseInstance(ini);
		}

	}

	/**
	 * General form of the move for any NEW_/SEND_ pair, restricted to entries recorded in sent;
	 * msg only labels the log lines.
	 */
	private void moveTransferedDetails(String source, String target, String msg, HashMap<String, String> sent) {
		IniFile ini = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()
				+ BTMConstants.UNIQUE_JVM_FILEPATH, true);
		try {

			APMUtils.btmLogger.trace(loggerDispStr +" Doing data sub swapping from {} to {}. Message : {} ", source,
					target, msg);

			if (isSubjectAvailable(ini, source)) {

				String[] arr = ini.getVariables(source);

				if (arr != null && arr.length > 0) {
					String guid = null;
					String guidSend = null;

					for (int i = 0, count = arr.length; i < count; i++) {
						guid = ini.getValue(source, arr[i]);

						if (!wasSent(sent, arr[i], guid)) {
							continue;
						}

						if (isDetailsAvailableInFile(ini, arr[i], target)) {

							guidSend = ini.getValue(target, arr[i]);
							
							if(!guid.equalsIgnoreCase(guidSend)){
								guid = guid + "," + guidSend;	
								guid = removeDuplicates(guid);
							}

						}
						ini.setValue(target, arr[i], guid);

						ini.deleteValue(source, arr[i]);
					}

				}
			}

		} catch (java.lang.Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while transfering {} data from INI files {} ",msg, e);
		} finally {
			ini.saveFile();
			EgApmFilesSync.releaseInstance(ini);
		}

	}

	/**
	 * Same move for the auto-naming sections, filtered by transmitCopyAutoNamingMap.
	 */
	private void moveTransferedDetailsAppflow() {
		IniFile ini = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()
				+ BTMConstants.UNIQUE_JVM_FILEPATH, true);
		try {

			// NEW_APPFLOW_AUTO_NAME_MAPPING
			if (isSubjectAvailable(ini,	"NEW_APPFLOW_AUTO_NAME_MAPPING")) {

				String[] arr = ini
						.getVariables("NEW_APPFLOW_AUTO_NAME_MAPPING");

				if (arr != null && arr.length > 0) {
					String guid = null;
					String guidSend = null;

					for (int i = 0, count = arr.length; i < count; i++) {
						guid = ini
								.getValue(
										"NEW_APPFLOW_AUTO_NAME_MAPPING",
										arr[i]);

						if (!wasSent(transmitCopyAutoNamingMap, arr[i], guid)) {
							continue;
						}

						if (isDetailsAvailableInFile(ini, arr[i],
								"SEND_APPFLOW_AUTO_NAME_MAPPING")) {

							guidSend = ini
									.getValue(
											"SEND_APPFLOW_AUTO_NAME_MAPPING",
											arr[i]);
							if(!guid.equalsIgnoreCase(guidSend)){
								guid = guid + "," + guidSend;
								guid = removeDuplicates(guid);
							}

						}
						ini.setValue("SEND_APPFLOW_AUTO_NAME_MAPPING",
								arr[i], guid);

						ini.deleteValue(
								"NEW_APPFLOW_AUTO_NAME_MAPPING", arr[i]);
					}

				}
			}

		} catch (java.lang.Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while reading data from INI files ", e);
		} finally {
			ini.saveFile();
			EgApmFilesSync.releaseInstance(ini);
		}

	}

	/**
	 * Same move for the node-order sections, filtered by transmitCopyNodeOrderMap.
	 */
	private void moveTransferedDetailsNodeOrder() {
		IniFile ini = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()
				+ BTMConstants.UNIQUE_JVM_FILEPATH, true);
		try {

			// NEW_APPFLOW_NODE_ORDER_MAPPING
			if (isSubjectAvailable(ini,
					"NEW_APPFLOW_NODE_ORDER_MAPPING")) {

				String[] arr = ini
						.getVariables("NEW_APPFLOW_NODE_ORDER_MAPPING");

				if (arr != null && arr.length > 0) {
					String guid = null;
					String guidSend = null;

					for (int i = 0, count = arr.length; i < count; i++) {
						guid = ini
								.getValue(
										"NEW_APPFLOW_NODE_ORDER_MAPPING",
										arr[i]);

						if (!wasSent(transmitCopyNodeOrderMap, arr[i], guid)) {
							continue;
						}

						if (isDetailsAvailableInFile(ini, arr[i],
								"SEND_APPFLOW_NODE_ORDER_MAPPING")) {

							guidSend = ini
									.getValue(
											"SEND_APPFLOW_NODE_ORDER_MAPPING",
											arr[i]);
							if(!guid.equalsIgnoreCase(guidSend)){
								guid = guid + "," + guidSend;
								guid = removeDuplicates(guid);
							}

						}
						ini.setValue(
								"SEND_APPFLOW_NODE_ORDER_MAPPING",
								arr[i], guid);

						ini.deleteValue(
								"NEW_APPFLOW_NODE_ORDER_MAPPING",
								arr[i]);
					}

				}
			}

		} catch (java.lang.Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while reading data from INI files ", e);
		} finally {
			ini.saveFile();
			EgApmFilesSync.releaseInstance(ini);
		}

	}

	/**
	 * Moves every entry of NEW_APPLICATION_NAME_DETAILS without consulting a transmit map. It
	 * merges into SEND_APPLICATION_NAME_DETAILS the same way as the other moves.
	 */
	private void moveTransferedDetailsAppName() {
		IniFile ini = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir()
				+ BTMConstants.UNIQUE_JVM_FILEPATH, true);
		try {

			// NEW_APPLICATION_NAME_DETAILS
			if (isSubjectAvailable(ini, "NEW_APPLICATION_NAME_DETAILS")) {

				String[] arr = ini.getVariables("NEW_APPLICATION_NAME_DETAILS");

				if (arr != null && arr.length > 0) {
					String guid = null;
					String guidSend = null;

					for (int i = 0, count = arr.length; i < count; i++) {
						guid = ini.getValue("NEW_APPLICATION_NAME_DETAILS",
								arr[i]);

						if (isDetailsAvailableInFile(ini, arr[i],
								"SEND_APPLICATION_NAME_DETAILS")) {

							guidSend = ini.getValue(
									"SEND_APPLICATION_NAME_DETAILS", arr[i]);
							if(!guid.equalsIgnoreCase(guidSend)){
								guid = guid + "," + guidSend;
								guid = removeDuplicates(guid);
							}

						}
						ini.setValue("SEND_APPLICATION_NAME_DETAILS", arr[i],
								guid);

						ini.deleteValue("NEW_APPLICATION_NAME_DETAILS", arr[i]);
					}

				}
			}

		} catch (java.lang.Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while reading data from INI files ", e);
		} finally {
			ini.saveFile();
			EgApmFilesSync.releaseInstance(ini);
		}

	}

	/**
	 * Splits on commas and puts the pieces in a TreeSet, which drops repeats and sorts them, then
	 * strips the set's brackets and its ", " separators. Example: g2,g1,g1 gives the set [g1, g2]
	 * and returns g1,g2. Pieces are compared exactly, so case and spaces count.
	 */
	private String removeDuplicates(String guidList) {
		try {
			String[] guids = guidList.split(",");
			List<String> list = Arrays.asList(guids);
			TreeSet set = new TreeSet(list);
			guidList = set.toString();
			guidList = guidList.substring(1, guidList.length() - 1).replace(", ", ",");
		} catch (Exception e) {
			APMUtils.btmLogger.error(loggerDispStr +" Exception while sorting values ", e);
		}
		return guidList;

	}

	/**
	 * Reads the agent test file and copies the PRIMARY ip, port, urlPrefix and natUrl only when
	 * MANAGER_SETTINGS ClusterSupported is "true" in any case. A natUrl that is null, empty or
	 * "none" turns the NAT retry off. With cluster support off, earlier values are left as they
	 * were.
	 */
	private void clusterSupported() {

		IniFile ini = new IniFile(EgInstallInfo.getInstallDir()
				+ BTMConstants.AGENT_TEST_FILEPATH, false);
		if (new Boolean(ini.getValue("MANAGER_SETTINGS", "ClusterSupported"))
				.booleanValue()) {

			primaryMgrIp = ini.getValue("PRIMARY", "Ip");
			primaryMgrPort = ini.getValue("PRIMARY", "Port");
			primaryMgrUrlPrefix = ini.getValue("PRIMARY", "urlPrefix");
			primaryNATUrl = ini.getValue("PRIMARY", "natUrl");
			if (primaryNATUrl != null && primaryNATUrl.length() > 0
					&& !(primaryNATUrl.equalsIgnoreCase("none"))) {
				natURLExists = true;
			} else {
				natURLExists = false;
			}
		}
	}

	/**
	 * Suspend the Agent Data Contributor thread for given time
	 * 
	 * @param sleepTime time to sleep in milliseconds
	 */
	private void suspendThread(long sleepTime) {
		try {
			// An interrupt ends the wait early and is only logged.
			Thread.sleep(sleepTime);
		} catch (Exception exc) {
			APMUtils.btmLogger.error(" exception in Agent data Contributor thread while suspending Thread... ",
					exc);
		}
	}

	/**
	 * An entry counts as present only when its value has at least one character, so an empty SEND_
	 * value is overwritten rather than merged.
	 */
	private static boolean isDetailsAvailableInFile (IniFile ini,	String guid, String section){
		if(ini.getValue(section,guid).length()>0){
			return true;
		}
		return false;
		
	}
	
	
	// Waits for the connection thread to finish within the configured
	// response timeout; otherwise interrupts and stops it.
	private boolean checkForTimeout(ConnectionThread thread) {
		long completedIn = 0;
		long sleep = 0;

		EgConfigInfo configInfo = new EgConfigInfo("agent");
		// Compared below with elapsed milliseconds, so the product is a millisecond budget; a
		// setting of 30, for example, gives 300 ms.
		long timeout = 10 * EgConfigInfo.getResponseCodeTimeout;
		// The first wait is 250 ms. Each round clamps it into the EgAgentCommon minimum and
		// maximum sleep range.
		long wokeIn50 = 250;
		do {

			long n1 = System.currentTimeMillis();

			if (wokeIn50 < EgAgentCommon.minimumSleep) {
				wokeIn50 = EgAgentCommon.minimumSleep;
			} else if (wokeIn50 > EgAgentCommon.maxSleep) {
				wokeIn50 = EgAgentCommon.maxSleep;
			}

			try {
				Thread.currentThread().sleep(wokeIn50);
			} catch (Exception ex) {
			}

			// Checked only after each sleep, so a finished request is noticed up to one sleep
			// interval late.
			if (thread.done) {
				return true;
			}

			long n2 = System.currentTimeMillis();

			long wokeIn = n2 - n1;

			completedIn += wokeIn;

			// A negative interval means the clock went backwards; the wait then ends as if it had
			// timed out.
			if ((completedIn >= timeout) || (wokeIn < 0)) {
				break;
			}
			sleep = wokeIn50;

			// The next sleep is cut to the remaining budget before clamping. Example: budget 1000,
			// 900 used and sleep 250 give a next sleep of 100.
			if ((timeout - completedIn) < wokeIn50) {
				sleep = (timeout - completedIn);
			}
			wokeIn50 = sleep;

			if (wokeIn50 <= 0) {
				thread.interrupt();

				try {
					Thread.currentThread().sleep(minSleep);
				} catch (Exception ex) {
				}
				thread.stop();
				return false;
			}
		} while (true);

		// On timeout the thread is interrupted, given minSleep ms, then stopped. False is
		// returned, so the caller keeps status 0.
		thread.interrupt();
		try {
			Thread.currentThread().sleep(minSleep);
		} catch (Exception ex) {
		}

		thread.stop();

		return false;
	}
	
	/**
	 * Trace: the pieces [a],[a],[b],[c] become the set {[a],[b],[c]}. Its text [[a], [b], [c]]
	 * loses its outer brackets and spaces, printing [a],[b],[c].
	 */
	public static void main(String[] argv) {
		  
		AgentDataContributor agn = new AgentDataContributor();
		String str = agn.removeDuplicates("[a],[a],[b],[c]");

		System.out.println(str);
		  
	}
}
