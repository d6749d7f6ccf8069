/*
 * A timer task that keeps the in-memory Java APM component repository in step with eg_agents.ini
 * and eg_apm.ini. Each run checks eg_apm.ini for changes and takes a node snapshot. When the
 * eg_agents.ini timestamp has moved, or on the first run, it rereads the offload test list and
 * rebuilds each registered component's JVM test-config map, unregistering components whose section
 * is gone; otherwise it runs a heartbeat pass at most once per five minutes. It then rebuilds the
 * custom-pattern (CPC) maps from eg_apm.ini when that file changed. The steps share isFirstTime,
 * isEgApmIniModified and doReadForDeletedComponent, plus the static offloadTestNames and
 * previousTable.
 */
package com.eg.apm;

import com.eg.EgAgentInfo;
import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.jtm.BTMConstants;
import com.eg.jtm.PropsManager;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

/**
 * ComponentWatcherTracker creates one instance and runs it on a daemon Timer every 30 seconds,
 * after a first 30-second delay, so these instance fields carry timestamps and flags from one run
 * to the next.
 */
final class ComponentWatcher extends TimerTask {

	protected static String loggerDispStr = "[ComponentWatcher]";
	/**
	 * Keyed by site id, each value is a copy of the last test config built by updateTestConfigs,
	 * without the JVMTestsInfo marker; it is static, so every instance shares it.
	 */
	public static HashMap previousTable = new HashMap();
	/**
	 * Last seen modification time of eg_agents.ini; -1 until the first componentWatcher pass
	 * records one.
	 */
	public long lastModifiedTime = -1;
	String egApmIniFile = EgInstallInfo.getInstallDir() + BTMConstants.agentConfigPath + "eg_apm.ini";
	/**
	 * checkForUpdate on this reader sets isEgApmIniModified at the start of each run.
	 */
	EgAgentInfo egApmIniInfo = new EgAgentInfo("agent", egApmIniFile);
	/**
	 * Stays true until the end of the first run so that both ini files are read once even if
	 * neither changed; it is cleared even when a step failed, because each step catches its own
	 * exceptions.
	 */
	private boolean isFirstTime = true;
	/**
	 * Set when a component is unregistered during a pass, so every later component in the same
	 * pass is reread too; it is reset after the pass.
	 */
	private boolean doReadForDeletedComponent = false;
	/**
	 * Also forced to true by componentWatcher when the offload test list is empty, which makes the
	 * later getCPCData in the same run rebuild CPC data as well.
	 */
	boolean isEgApmIniModified = false;
	/**
	 * 259200000 ms is 72 hours.
	 */
	private long heartbeat_threshold = 259200000L; // threshold time
	/**
	 * Time of the last heartbeat pass; values of zero or below mean no pass has run yet.
	 */
	public long lastHeartBeatTimeCheck = -1L;
	/**
	 * Static, so the list read from eg_apm.ini is shared by every instance; it stays null until a
	 * non-empty section is found.
	 */
	public static String[] offloadTestNames = null;

	public ComponentWatcher() {
	}

	/**
	 * Steps run in a fixed order because componentWatcher may force isEgApmIniModified, which
	 * getCPCData then reads; isFirstTime must be cleared only after both have seen it.
	 */
	public void run() {
		try {
			// Check the eg_apm.ini is modified.

			isEgApmIniModified = egApmIniInfo.checkForUpdate();

			APMUtils.btmLogger.trace("{} isEgApmIniModified : {}", loggerDispStr, Boolean.valueOf(isEgApmIniModified));

			// Wrapped separately so a snapshot failure does not stop the component pass or the CPC
			// refresh.
			try {
				APMNodeWorker.snapShotTaker();
			} catch (Exception e) {
				APMUtils.btmLogger.warn("{} Unable to do Snapshot taker for NODE BTM : {}", loggerDispStr, e);
			}

			// do the JavaAPMRepository clean up or remove the java component details
			try {
				componentWatcher();
			} catch (Exception e) {
				APMUtils.btmLogger.warn("{} Unable to do component watcher tracker : {} ", loggerDispStr, e);
			}

			// CPC
			try {
				getCPCData();
			} catch (Exception e) {
				APMUtils.btmLogger.warn("{} Unable to get Custom BTM configuration from eg_apm.ini : {}", loggerDispStr,
						e);
			}

			isFirstTime = false;
		} catch (ConcurrentModificationException e) {
			APMUtils.btmLogger.warn("{} Unable to do component watcher tracker : {}", loggerDispStr, e);
		} catch (NullPointerException e) {
			APMUtils.btmLogger.warn("{} Unable to do component watcher tracker : {}", loggerDispStr, e);
		} catch (Exception e) {
			APMUtils.btmLogger.warn("{} Unable to do component watcher tracker : {}", loggerDispStr, e);
		}

	}

	/**
	 * Adds the CPC entries of one eg_apm.ini section to btTable, which maps a component GUID to
	 * its pattern map, and returns the same table; only components present in the repository get
	 * entries.
	 */
	HashMap computeCpcdata(String cpcSection, HashMap btTable, boolean isBtConf) {
		String[] cpcComponents = egApmIniInfo.getVariables(cpcSection);

		// A missing or empty section returns btTable unchanged.
		if (cpcComponents != null && cpcComponents.length > 0) {
			List<String> cpcCompList = Arrays.asList(cpcComponents);
			APMUtils.btmLogger.trace("{} Offload CPC components from eg_apm.ini :  {} ", loggerDispStr, cpcCompList);
			for (int i = 0; i < cpcCompList.size(); i++) {
				String siteID = cpcCompList.get(i);
				siteID = (siteID != null) ? siteID : "";

				// Keys must split into exactly three parts, as in "host:8080:shop"; keys with
				// fewer or more colons are skipped.
				String[] sitesData = siteID.split(":");
				if (sitesData != null && sitesData.length == 3) {
					String host = sitesData[0];
					String port = sitesData[1];
					String name = sitesData[2];
					// The repository is keyed by JVM GUID: eg_apmGuid.ini maps the nick "[host:port]" to it.
					String hostPort = APMComponentIDRepository.getGUID("[" + host + ":" + port + "]");
					// A nick with no GUID mapping, or a GUID not in the repository, is skipped.
					boolean isComp = hostPort != null && APMComponentIDRepository.isSiteIdAvailable(hostPort);
					if (isComp) {
						// The value is looked up with the full host:port:name key; a missing value
						// becomes the empty string.
						String btSect = egApmIniInfo.getValue(cpcSection, siteID);
						btSect = (btSect != null) ? btSect : "";
						String btConf = "";
						if (isBtConf) {
							btConf = name + "#" + "B" + "=" + btSect;
						} else {
							// KBT keys are numbered by the current size of the component's map. If
							// the BT pass already stored {shop#B, cpcInfo}, size is 2, so the key
							// becomes "CPC2#KB"; with no entry yet it is "CPC1#KB".
							int size = 1;
							if (btTable.containsKey(hostPort)) {
								HashMap container = (HashMap) btTable.get(hostPort);
								size = container.size();
							}
							btConf = "CPC" + size + "#" + "KB" + "=" + btSect;
						}
						// An empty parse result adds nothing new.
						HashMap newBt = parseCpcData(btConf);
						// Entries for a GUID seen earlier are merged, so BT and KBT entries end up
						// in one map, with the later value winning on a duplicate key.
						if (btTable.containsKey(hostPort)) {
							HashMap container = (HashMap) btTable.get(hostPort);
							container.putAll(newBt);
							btTable.put(hostPort, container);
						} else {
							btTable.put(hostPort, newBt);
						}
					}
				}
			}
		}
		return btTable;
	}

	// CPC Method
	private void getCPCData() {
		try {
			// Runs only when eg_apm.ini changed or on the first run, so unchanged files cost one
			// timestamp check per cycle.
			if (isEgApmIniModified || isFirstTime) {
				HashMap fullCPCData = new HashMap();

				// BT runs before KBT so the KBT numbering counts the BT entries already stored for
				// the same GUID.
				fullCPCData = computeCpcdata("CUSTOM_PATTERN_CONFIGURATION_BT", fullCPCData, true);
				fullCPCData = computeCpcdata("CUSTOM_PATTERN_CONFIGURATION_KBT", fullCPCData, false);

				APMUtils.btmLogger.trace("{}  fullCPCData : {}", loggerDispStr, fullCPCData);

				// Setting the cpc to JavaAPMComponentTable
				if (fullCPCData.size() > 0) {
					// An empty result leaves the components' existing pattern maps untouched; the
					// call below still marks components that have none.
					setCpcTable(fullCPCData);
				}

				// Runs after setCpcTable so only components still lacking a pattern map get the
				// marker-only map.
				checkForDeletedComponents();
			}
		} catch (Exception e) {
			APMUtils.btmLogger.warn("{} Unable to get Custom BTM configuration from eg_apm.ini : {} ", loggerDispStr, e);
		}
	}

	/*
	 * Once every five minutes, check each component's last heart beat time for
	 * any BTM repository reset
	 */
	private void heartBeatCheck() {
		try {
			// Despite its name, this becomes true once per five minutes: on the first call, and
			// afterwards whenever more than 300000 ms have passed.
			boolean isHourPassed = false;
			long current = System.currentTimeMillis();
			if (lastHeartBeatTimeCheck > 0) {
				if (current - lastHeartBeatTimeCheck > 5 * 60 * 1000L) {
					lastHeartBeatTimeCheck = current;
					isHourPassed = true;
				}
			} else {
				lastHeartBeatTimeCheck = current;
				isHourPassed = true;
			}

			// Do for Java Heart beat check
			if (isHourPassed) {
				// Iterating a clone keeps the loop running while other threads change the
				// repository.
				Hashtable tempTable = (Hashtable) ((Hashtable) APMComponentIDRepository.getComponentRepository()).clone();
				String siteId = null;
				for (Iterator iterator = tempTable.entrySet().iterator(); iterator.hasNext();) {
					java.util.Map.Entry<String, String> component = (java.util.Map.Entry<String, String>) iterator
							.next();
					siteId = component.getKey();
					APMUtils.btmLogger.trace("{} Doing heartbeat check for : {}", loggerDispStr, siteId);
					// Each component is checked against its own measure period; see
					// checkAutoUnmanage.
					checkAutoUnmanage(siteId);
				}
			}

		} catch (Exception e) {
			APMUtils.btmLogger.warn("{} Unable to do heartbeat time check BTM : {}", loggerDispStr, e);
		}

	}

	/**
	 * Hands each GUID's pattern map to its component; GUIDs with no component in the repository
	 * are skipped.
	 */
	private void setCpcTable(HashMap fullCPCData) {
		for (Iterator iterator = fullCPCData.entrySet().iterator(); iterator.hasNext();) {
			java.util.Map.Entry<String, HashMap> component = (java.util.Map.Entry<String, HashMap>) iterator.next();
			String siteId = component.getKey();
			HashMap btData = (HashMap) component.getValue();
			JavaAPMComponent apmComp = APMComponentIDRepository.getJavaAPMComponent(siteId);
			if (apmComp != null) {
				apmComp.setCPCPatternMap(btData);
			}
		}

	}

	/**
	 * Gives every repository component with no CPC map one that holds only the "cpcInfo" marker,
	 * so CPC patterns removed from eg_apm.ini are replaced by an empty marker map.
	 */
	private void checkForDeletedComponents() {
		Hashtable tempTable = new Hashtable();
		tempTable = (Hashtable) ((Hashtable) APMComponentIDRepository.getComponentRepository()).clone();
		String siteId = null;
		for (Iterator iterator = tempTable.entrySet().iterator(); iterator.hasNext();) {
			java.util.Map.Entry<String, String> component = (java.util.Map.Entry<String, String>) iterator.next();
			siteId = component.getKey();
			JavaAPMComponent apmComp = APMComponentIDRepository.getJavaAPMComponent(siteId);
			HashMap cpcMap = apmComp.getCPCPatternMap();
			if (cpcMap == null) {
				HashMap removedCpc = new HashMap();
				removedCpc.put("cpcInfo", "cpcInfo");
				apmComp.setCPCPatternMap(removedCpc);
			}
		}

	}

	/**
	 * Parses comma-separated key=value pairs into a map, trimming both sides and dropping pairs
	 * whose key or value is empty. Example: "shop#B=x" gives {shop#B=x, cpcInfo=cpcInfo}.
	 */
	private HashMap parseCpcData(String cpcData) {
		HashMap fullConfig = new HashMap();
		if (cpcData != null && cpcData.length() > 0) {
			if (cpcData != null && cpcData.length() > 0) {
				String[] parsedElements = null;
				HashMap temp = null;
				parsedElements = cpcData.split(",");
				if (parsedElements != null && parsedElements.length > 0) {
					temp = new HashMap();
					for (int i = 0; i < parsedElements.length; i++) {
						String oneConfigEntry = parsedElements[i];
						if (oneConfigEntry != null && oneConfigEntry.length() > 0) {
							// Only the first "=" divides the key from the value; an entry without
							// "=" throws StringIndexOutOfBoundsException, which getCPCData's catch
							// absorbs.
							String key = oneConfigEntry.substring(0, oneConfigEntry.indexOf("=")).trim();
							String value = oneConfigEntry.substring(oneConfigEntry.indexOf("=") + 1).trim();
							if (key != null && key.length() > 0 && value != null && value.length() > 0) {
								temp.put(key, value);
							}
						}
					}
					// The cpcInfo marker is added only when at least one pair was parsed, so empty
					// input returns an empty map.
					if (temp != null && temp.size() > 0) {
						fullConfig.putAll(temp);
						fullConfig.put("cpcInfo", "cpcInfo");
					}
				}
			}
		}
		return fullConfig;
	}

	/**
	 * Gated on the eg_apm.ini flags, so componentWatcher forces isEgApmIniModified when it needs a
	 * fresh read.
	 */
	private void getOffloadTestNamesFromIni() {
		try {
			if (isEgApmIniModified || isFirstTime) {
				final String OFFLOAD_TEST_SECTION = "OFFLOAD_SUPPORTING_TEST_NAMES";
				String[] testNames = egApmIniInfo.getVariables(OFFLOAD_TEST_SECTION);
				// An empty or missing section keeps the previous list instead of clearing it.
				if (testNames != null && testNames.length > 0) {
					offloadTestNames = testNames;
				}
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} unable to get offloadtestnames from eg_apm.Ini {}", loggerDispStr, e);
		}
	}

	/**
	 * Does nothing on an empty repository. When eg_agents.ini changed, or on the first run, it
	 * reloads the offload tests and reconfigures every component; otherwise it falls through to
	 * the five-minute heartbeat pass.
	 */
	private void componentWatcher() {
		boolean isComponentRead = false;

		if (APMComponentIDRepository.getComponentRepository().size() == 0) {
			APMUtils.btmLogger.trace("{} APM Component repository is empty.", loggerDispStr);
			return;
		}

		boolean isAgentsIniModified = false;

		// A new reader is built each run and passed down to the per-component lookups.
		EgAgentInfo egAgentIni = new EgAgentInfo("agent");
		long currentLastModifiedTime = egAgentIni.lastModified();

		// Change is detected by timestamp inequality, so a file rolled back to an older time also
		// counts; the first call counts as modified.
		if (lastModifiedTime > -1) {
			if (currentLastModifiedTime != lastModifiedTime) {
				isAgentsIniModified = true;
				lastModifiedTime = currentLastModifiedTime;
			}
		} else {
			lastModifiedTime = currentLastModifiedTime;
			isAgentsIniModified = true;
		}

		APMUtils.btmLogger.trace("{} isAgentsIniModified : {}", loggerDispStr, Boolean.valueOf(isAgentsIniModified));

		if (isAgentsIniModified || isFirstTime) {
			getOffloadTestNamesFromIni();

			if (APMUtils.btmLogger.isTraceEnabled()) {
				APMUtils.btmLogger.trace("{} eg_agents.ini is modified {} ", loggerDispStr,
						Long.valueOf(currentLastModifiedTime));
				APMUtils.btmLogger.trace("{} isFirstTime : {}", loggerDispStr, Boolean.valueOf(isFirstTime));
				APMUtils.btmLogger.trace("{} offloadTestNames : {}", loggerDispStr, offloadTestNames);
				APMUtils.btmLogger.trace("{} ComponentIDTable : {}", loggerDispStr,
						APMComponentIDRepository.getComponentRepository());
			}

			// An empty list would make updateTestConfigs do nothing, so eg_apm.ini is reread even
			// if its timestamp has not changed.
			if (offloadTestNames == null || offloadTestNames.length == 0) {
				APMUtils.btmLogger.info(
						"{} offloadTestNames is null or empty, trying to read offloadTestNames from eg_apm.ini",
						loggerDispStr);
				isEgApmIniModified = true;
				getOffloadTestNamesFromIni();
				if (offloadTestNames == null || offloadTestNames.length == 0) {
					APMUtils.btmLogger.warn(
							"{} offloadTestNames is null or empty, Skipping further processes of ComponentWatcher Tracker ",
							loggerDispStr);
					// Returning here also skips the heartbeat pass for this run.
					return;
				}
			}

			// A clone is used because getEnabledTestsAndConfigsFromIni may unregister components
			// during the loop.
			Hashtable tempTable = (Hashtable) ((Hashtable) APMComponentIDRepository.getComponentRepository()).clone();
			String siteId = null;
			// The update clause runs after each body, so a component is heartbeat-checked first
			// and then reconfigured with the siteId the body just set.
			for (Iterator iterator = tempTable.entrySet().iterator(); iterator.hasNext(); getEnabledTestsAndConfigsFromIni(
					siteId, egAgentIni, isAgentsIniModified, true)) {
				java.util.Map.Entry<String, String> component = (java.util.Map.Entry<String, String>) iterator.next();
				siteId = component.getKey();
				APMUtils.btmLogger.trace("{} Doing Component tracker task for : {}", loggerDispStr, siteId);
				checkAutoUnmanage(siteId);
				// Any iteration makes this true, so the heartbeat pass is skipped in runs that
				// reconfigure components.
				isComponentRead = true;
			}
			// Cleared after the whole pass so the forced rereads affect only the rest of the pass
			// that set the flag.
			doReadForDeletedComponent = false;
		}

		if (!isComponentRead) {
			heartBeatCheck();
		}

	}

	/**
	 * Finds the component's offload tests in eg_agents.ini, first by nickname and then by the
	 * matching section. It unregisters the component if neither is found; otherwise it rebuilds
	 * its test config and clears its repository.
	 */
	public void getEnabledTestsAndConfigsFromIni(String siteId, EgAgentInfo egAgentIni, boolean isAgentsIniModified,
			boolean compareWithPrevious) {
		boolean doReadForWatcher = false;
		String section = null;
		JavaAPMComponent apmComp = APMComponentIDRepository.getJavaAPMComponent(siteId);
		if (apmComp == null) {

			APMUtils.btmLogger.trace("{} Not found in JavaAPMRepository, So returning.", siteId);
			return;
		}

		// A flagged component is reread even when eg_agents.ini has not changed; the flag is
		// changed back at the end.
		if (apmComp.isComponentOrEntityStatus()) {
			doReadForWatcher = true;
		}

		String target = apmComp.getNickName();
		String hostPort = apmComp.getHostPort();

		APMUtils.btmLogger.trace("{} doReadForDeletedCommonent : {}", loggerDispStr,
				Boolean.valueOf(doReadForDeletedComponent));
		APMUtils.btmLogger.trace("{} doReadForNewComponent : {}", loggerDispStr, Boolean.valueOf(doReadForWatcher));

		if (isAgentsIniModified || doReadForWatcher || doReadForDeletedComponent) {
			String type = "offload";
			// Lookup by nickname first; only a null result falls back to searching sections by
			// host and port.
			String testNames[] = egAgentIni.getTestsForTarget(target, type);

			if (testNames == null) {
				section = egAgentIni.getSubjectForThisCompoent(target, hostPort, offloadTestNames);
				if (section == null) {
					APMUtils.btmLogger.trace("{} SECTION not found in eg_agents.ini {} - {}",
							new Object[] { loggerDispStr, target, section });
					APMUtils.btmLogger.error(
							"{} SECTION not found in eg_agents.ini for {}. Marking as unmanaged component and removed from respository ",
							loggerDispStr, siteId);
					// The flag set next makes every component after this one in the pass reread
					// its section.
					APMComponentIDRepository.unRegisterJavaComponent(siteId, false, false);
					doReadForDeletedComponent = true;
					return;
				}
				APMUtils.btmLogger.trace("{} SECTION found in eg_agents.ini for {} - {}",
						new Object[] { loggerDispStr, target, section });
				testNames = egAgentIni.getTestsForTarget(section, type);
			}

			// testNames and testPorts are used as parallel arrays; updateTestConfigs looks up a
			// config string in one by its index in the other.
			String testPorts[] = egAgentIni.getTests(testNames, type);
			updateTestConfigs(siteId, testNames, testPorts, false, compareWithPrevious);

			// Removing entities which is removed in the eg_agents.ini

			APMWorker.clearRepository(apmComp);
			if (doReadForWatcher) {
				apmComp.changeComponentOrEntityStatus();
			}
		}
	}

	/**
	 * Builds a per-component map of test enablement, frequency and JVM options from the offload
	 * test names, stores a copy in previousTable, and hands the map to the component.
	 */
	private void updateTestConfigs(String siteId, String[] agentsIniTestNames, String[] testPorts, boolean isOffload,
			boolean compareWithPrevious) {

		if (offloadTestNames == null || offloadTestNames.length == 0) {
			return;
		}
		JavaAPMComponent apmComp = APMComponentIDRepository.getJavaAPMComponent(siteId);
		if (apmComp == null) {
			return;
		}
		String hostPortAsTag = apmComp.getHostPort();
		List<String> enabledTestPortsList = Arrays.asList(testPorts);
		APMUtils.btmLogger.trace("{} Enabled agents tests with port:  {}", loggerDispStr, enabledTestPortsList);

		// Collect current test configuration.
		HashMap currentTestConfig = new HashMap();

		for (int i = 0; i < offloadTestNames.length; i++) {
			String testName = offloadTestNames[i];
			// The enabled check needs an exact match of testName + "_" + the component's host:port
			// within the ports list.
			String key = testName + "_" + hostPortAsTag;
			int index = enabledTestPortsList.indexOf(key);

			// A test not enabled for this component loses its entity and is recorded as "false".
			if (index < 0) {
				apmComp.removeEntity(testName);
				currentTestConfig.put(testName, "false");
				continue;
			}

			String configString = agentsIniTestNames[index];
			HashMap fullConfig = getFullConfigs(configString, testName);

			// A test without egMeasPeriod gets no true/frequency entry, but it is still registered
			// below.
			String agentApmMeasureStr = (String) fullConfig.get("egMeasPeriod");

			if (agentApmMeasureStr != null) {
				currentTestConfig.put(testName, "true");
				currentTestConfig.put(testName + "Frequency", agentApmMeasureStr);
			}

			// Only tests whose names start with "Jvm" add the JVM-wide keys below.
			if (testName.startsWith("Jvm")) {
				boolean isJvmEnabled = false;
				try {
					String memMode = (String) fullConfig.get("metric_collection_type");
					// JVM collection counts as enabled only when metric_collection_type is
					// "false", ignoring case.
					if (memMode != null && memMode.equalsIgnoreCase("false")) {
						isJvmEnabled = true;
					}
				} catch (Exception e) {
					APMUtils.btmLogger.debug(
							"Exception while finding metric_collection_mode for the {} and entity {} - {}",
							new Object[] { siteId, testName, e.getMessage() });
				}
				if (isJvmEnabled) {
					if (testName.equalsIgnoreCase("JvmMemoryDetailsTest")) {
						String heapValue = (String) fullConfig.get("Heap_Analysis");
						String javaVal = (String) fullConfig.get("Java_Home");
						if (heapValue != null) {
							currentTestConfig.put("Heap_Analysis", heapValue);
						}
						if (javaVal != null) {
							currentTestConfig.put("Java_Home", javaVal);
						}
					} else if (testName.equalsIgnoreCase("JvmThreadTest")) {
						// "-1" stays when the value is missing or not an integer, because parseInt
						// then throws and the catch leaves the default.
						currentTestConfig.put("Thread_Dump_Limit", "-1");
						String tdValue = (String) fullConfig.get("Thread_Dump_Limit");
						try {
							Integer.parseInt(tdValue);
							currentTestConfig.put("Thread_Dump_Limit", tdValue);
						} catch (Exception e) {
						}
					}
				}

				// JVM_METRIC_COLLECTION and isAgentLess are shared keys, so when several Jvm tests
				// are enabled, the last one in offloadTestNames order decides them.
				if (isJvmEnabled) {
					currentTestConfig.put("JVM_METRIC_COLLECTION", "true");
				} else {
					currentTestConfig.put("JVM_METRIC_COLLECTION", "false");
				}

				// Collecting agentless info

				String agentless = (String) fullConfig.get("agentless");
				isJvmEnabled = false;
				if (agentless != null && agentless.length() > 0 && agentless.equalsIgnoreCase("y")) {
					isJvmEnabled = true;
					currentTestConfig.put("isAgentLess", "true");
				} else {
					currentTestConfig.put("isAgentLess", "false");
				}
			}

			// Create JavaAPMRepository for test configs
			APMComponentIDRepository.registerJavaComponent(siteId, testName);

		}

		APMUtils.btmLogger.trace("{} Offload test config:- compareWithPreviousData - {} ", loggerDispStr,
				Boolean.valueOf(compareWithPrevious));

		if (currentTestConfig.size() > 0) {
			// The copy in previousTable is taken before the JVMTestsInfo marker is added, so only
			// the map handed to the component carries it.
			HashMap tempContainer = new HashMap(currentTestConfig);
			previousTable.put(siteId, tempContainer);
			currentTestConfig.put("JVMTestsInfo", "JVMTestsInfo"); // mark the JVM test config is present
			apmComp.setJVMTestConfig(currentTestConfig);
		}

		APMUtils.btmLogger.trace("{} Current JVM Configuration for ({}) : {}",
				new Object[] { loggerDispStr, siteId, apmComp.getJVMTestConfig() });
	}

	/**
	 * The parameter text starts one character after "-host" and runs to the last comma, so "host"
	 * becomes the first key. Runs of up to four spaces collapse to one. The text is then split on
	 * " -" not followed by a digit, so negative values stay with their key, and each piece on
	 * spaces. A piece with no value throws ArrayIndexOutOfBoundsException.
	 * Extra words after the value are ignored.
	 */
	private HashMap getFullConfigs(String configString, String testName) {

		String[] parsedElements = null;
		String[] parts = null;

		HashMap temp = new HashMap();
		String key = null;
		String value = null;

		// Without "-host", index is -1 and parsing starts at the first character; without a comma,
		// substring throws.
		int index = configString.indexOf("-host");
		int lastIndex = configString.lastIndexOf(",");
		String fullTestParams = configString.substring(index + 1, lastIndex);

		fullTestParams = fullTestParams.replace("   ", " ");
		fullTestParams = fullTestParams.replace("  ", " ");
		// Example: "host h1 -port 8080 -delta -5" splits into "host h1", "port 8080" and "delta
		// -5", so delta maps to "-5".
		parsedElements = fullTestParams.split(" -(?![0-9])");

		for (int i = 0; i < parsedElements.length; i++) {
			String oneConfigEntry = parsedElements[i];

			parts = oneConfigEntry.split(" ");
			key = parts[0];
			value = parts[1];
			temp.put(key, value);
		}

		return temp;
	}

	private void checkAutoUnmanage(String siteId) {
		// A component is reset after six measure periods without a heartbeat.
		int count = 6;
		boolean isUnregisterReqd = false;

		JavaAPMComponent apmComp = APMComponentIDRepository.getJavaAPMComponent(siteId);
		if (apmComp == null) {
			return;
		}

		long lastHeartbeatTime = -1L;
		long currentTime = System.currentTimeMillis();
		// The reset happens only while the status is HEART_BEATING, and the status is then
		// flipped, so a silent component is reset once until its status returns.
		isUnregisterReqd = apmComp.getHeartbeatStatus() == Status.HEART_BEATING;

		lastHeartbeatTime = apmComp.getHeartBeatTime();

		long diff = System.currentTimeMillis() - lastHeartbeatTime;
		APMUtils.btmLogger.trace("{} lastHeartBeatTime :{} , currenTime :{} ,diffs :{}",
				new Object[] { loggerDispStr, Long.valueOf(lastHeartbeatTime), Long.valueOf(currentTime),
						Long.valueOf(diff) });

		// A negative time means no heartbeat was ever recorded, so there is nothing to compare.
		if (lastHeartbeatTime < 0L) {
			return;
		}

		PropsManager props = apmComp.getPropsManager();
		if (props == null) {
			return;
		}
		APMUtils.btmLogger.trace("{} Measure period for {} :{}",
				new Object[] { loggerDispStr, siteId, Long.valueOf(props.getEgMeasPeriod()) });
		// The comparison treats the measure period as milliseconds: with 60000 it fires after
		// 360000 ms, which is six minutes, of silence.
		if (diff >= count * props.getEgMeasPeriod()) {
			if (isUnregisterReqd) {
				APMUtils.btmLogger.warn(
						"{} Doing  BTM repository reset due to no heart beat for a few couple of measure peroid : {} ",
						loggerDispStr, siteId);
				apmComp.setHeartBeatStatus(Status.NO_HEART_BEATING);
				apmComp.reset();
			}
		}
	}

	/**
	 * Reads a long from the discovery ini file, from section siteId and key siteKey; a missing
	 * value, an empty value, a parse failure or a file error gives -1.
	 */
	private long getLastHeartBeatTime(String siteId, String siteKey) {
		long lastAutoHeartBeatTime = -1L;
		try {
			IniFile ini = new IniFile(EgInstallInfo.getInstallDir() + BTMConstants.APM_DISCOVERY_FILEPATH);
			String tmp = ini.getValue(siteId, siteKey);
			if (tmp != null && tmp.length() > 0) {
				lastAutoHeartBeatTime = Long.parseLong(tmp);
			}
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Unable to update {} - {} ",
					new Object[] { loggerDispStr, BTMConstants.APM_DISCOVERY_FILEPATH, e });
		}
		return lastAutoHeartBeatTime;
	}

	/**
	 * Returns the entries of curMap that are new or whose value differs from preMap; keys only in
	 * preMap are not reported. Example: cur {a=1, b=2} and pre {a=1, b=3} give {b=2}.
	 */
	protected static HashMap getModifiedConfig(HashMap curMap, HashMap preMap) {
		HashMap returnVal = new HashMap();

		// A null or empty curMap returns an empty map without reading preMap.
		if (curMap != null && curMap.size() > 0) {
			Set curMapKeys = curMap.keySet();
			Iterator curMapKeysIter = curMapKeys.iterator();
			while (curMapKeysIter.hasNext()) {
				String key = (String) curMapKeysIter.next();
				String value = (String) curMap.get(key);

				if (preMap.containsKey(key)) {
					if (!value.equals((String) preMap.get(key))) {
						returnVal.put(key, value);
					}
				} else {
					returnVal.put(key, value);
				}

			}
		}

		return returnVal;
	}

	/**
	 * Logs each element at trace level with its index between the header and the footer.
	 */
	private void printStringArray(String[] a, String header, String footer) {
		for (int i = 0; i < a.length; i++) {
			APMUtils.btmLogger.trace("{} - {} - {} - {} - {} ",
					new Object[] { loggerDispStr, header, footer, Integer.valueOf(i), a[i] });
		}
	}

}
