package unnamed;

import com.eg.apm.APMComponentIDRepository;
import com.eg.apm.APMUtils;
import com.eg.apm.JavaAPMComponent;
import com.eg.apm.UserAgentUtil;
import com.eg.jtm.BTMConstants;
import com.eg.jtm.BTMDiscovery;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.PropsManager;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The business transactions of a Java JVM, grouped by URL pattern (the patterns its tracing agent
 * groups automatically). Each period the test:
 * 1. hands its settings to the JVM's PropsManager and queues the changed ones, and the changed
 *    thresholds, for the tracing agent (sent back on the agent's next data);
 * 2. takes the URL pattern measures collected since the last period (UPDManager.getMeasures) and
 *    reports one row per pattern plus a Summary row: 9 count/average pairs (all, slow, error,
 *    stalled, SQL, and the same four for requests that started in this JVM), the healthy count,
 *    the healthy/slow/error/stalled percentages and, with more than 23 measures, the average CPU,
 *    blocked and wait times and the requests and errors per minute;
 * 3. keeps the slow, error, stalled and healthy requests of each pattern and their external calls
 *    for the detailed diagnosis (BusinessTransTest_DD).
 */
public class BusinessTransTest extends BusinessTransTestBase {

	protected static final String myDatePattern = "dd/MM/yy hh:mm:ss a";
	/**
	 * Shared by all instances and not thread-safe, hence the synchronized blocks around parse and
	 * format.
	 */
	protected static final SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern, Locale.US);
	protected static final SimpleDateFormat finalFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

	/**
	 * The test settings in the order of PropsManager.handlePropChangesFromTest; the JVM's node id
	 * follows them.
	 */
	protected static final String[] propsOrder = new String[] {
			"Monitoring_Mode",
			"Max_URL_Segments",
			"Excluded_Patterns",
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
			"Max_Sql_Queries_Per_Transaction",
			"Show_HTTPStatus",
			"Show_Cookies",
			"Show_Headers",
			"Enable_Thread_Cpu_Monitoring",
			"Enable_Thread_Contention_Monitoring",
			"Max_Mongodb_Query_Length",
			"MAX_SQL_ERROR_QUERY_COUNT",
			"MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT",
			"MAX_EXCE_FQEN_CAPTURE_LIMIT",
			"MAX_EXCE_TRACE_COUNT_LIMIT"
	};

	protected String applicationName = "-";
	protected boolean cpuTimeTrackingFlag = false;
	protected boolean contentionTimeTrackingFlag = false;
	private boolean isFirstTime = true;
	protected Hashtable previousThresholdTable = new Hashtable();

	protected Hashtable DataBaseHT = new Hashtable();
	protected Hashtable slowURLTable = null;
	protected Hashtable stalledURLTable = null;
	protected Hashtable errorURLTable = null;
	protected Hashtable allURLTable = null;
	protected Hashtable externalTable = null;
	private HashMap sessionUserMapping = null;

	private DecimalFormat formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

	public BusinessTransTest(String[] args) {
		super(args);
		String value = getValueForParam("Application_Name");
		if (value != null)
			applicationName = value;
		value = getValueForParam("Enable_Thread_Cpu_Monitoring");
		cpuTimeTrackingFlag = value != null && value.equalsIgnoreCase("true");
		value = getValueForParam("Enable_Thread_Contention_Monitoring");
		contentionTimeTrackingFlag = value != null && value.equalsIgnoreCase("true");
	}

	protected String[] getPropsOrder() {
		return propsOrder;
	}

	/**
	 * The prefix of this test's thresholds in the map sent to the tracing agent.
	 */
	protected String getThresholdPrefix() {
		return "Thresh4B>";
	}

	public void computeMeasures(Hashtable measures) {
		slowURLTable = new Hashtable();
		stalledURLTable = new Hashtable();
		errorURLTable = new Hashtable();
		allURLTable = new Hashtable();
		externalTable = new Hashtable();
		// Reset first, so a period that ends early does not hand on the previous period's users or
		// drill-down rows.
		sessionUserMapping = null;

		// Looked up again each period, so a GUID given after start-up takes effect without a
		// restart.
		getJvmGUID();
		JavaAPMComponent component = jvmGUID == null ? null : APMComponentIDRepository.getJavaAPMComponent(jvmGUID);
		if (component == null) {
			APMUtils.btmLogger.warn("{} JVM {} is not registered, no measures", loggerDispStr, nodeId);
			// Without a registered JVM no row is added and the drill-down tables stay empty.
			return;
		}
		checkForPropsChanges(component);
		// The thresholds come from the previous run's results, so changes reach the tracing agent
		// one period after they are set.
		updateThresholds(component, getModifiedThresholdPatterns(getRecentThresholds(), previousThresholdTable));

		Hashtable sourceTable = component.getUPDManager().getMeasures(false, entity);
		BTMDiscovery globalDetails = component.getGlobalDetails();
		DataBaseHT = globalDetails.getGlobalDetails();
		// the sessions reported now are taken out of the JVM's session map
		sessionUserMapping = (HashMap) DataBaseHT.get(BTMConstants.SESSION_USER_KEY);
		globalDetails.removeSessionUserKey();
		APMUtils.btmLogger.debug("{} sourceTable : {}", loggerDispStr, sourceTable);
		if (sourceTable != null && sourceTable.size() > 0)
			computeBTMData(sourceTable);
	}

	/**
	 * Hands the test's settings to the JVM's PropsManager and queues the changed ones (all of them
	 * the first time) for the tracing agent, marked "Props"=test name.
	 */
	protected void checkForPropsChanges(JavaAPMComponent component) {
		PropsManager propsManager = component.getPropsManager();
		// Copied before the handling so the comparison below sees the old values.
		HashMap previousPropsTable = new HashMap(propsManager.getBTMprops());
		propsManager.handlePropChangesFromTest(makePropsListForOffload(getPropsOrder()), entity);
		HashMap currentPropsTable = new HashMap(propsManager.getBTMprops());
		HashMap modifiedPropsTable;
		// The first period queues every setting; later periods queue only the new or changed ones.
		if (isFirstTime) {
			modifiedPropsTable = currentPropsTable;
			isFirstTime = false;
		} else {
			modifiedPropsTable = getModifiedProps(currentPropsTable, previousPropsTable);
		}
		if (modifiedPropsTable.size() > 0) {
			// Merged into what is still pending for this test, so changes made over several
			// periods are all kept until they are taken.
			HashMap pending = component.getPropsDetails(entity);
			if (pending == null)
				pending = new HashMap();
			pending.putAll(modifiedPropsTable);
			pending.put("Props", entity);
			component.setPropsDetails(entity, pending);
			APMUtils.btmLogger.debug("{} props for the tracing agent : {}", loggerDispStr, pending);
		}
	}

	/**
	 * The values of the settings in order, null for a setting the test line does not give (the
	 * PropsManager then keeps its value); egMeasPeriod defaults to the test's period in seconds.
	 * The JVM's node id follows.
	 */
	protected ArrayList makePropsListForOffload(String[] propNames) {
		ArrayList propsList = new ArrayList();
		for (int i = 0; i < propNames.length; i++) {
			String pval = getValueForParam(propNames[i]);
			if (pval == null && propNames[i].equals("egMeasPeriod"))
				pval = String.valueOf(measurePeriod / 1000);
			propsList.add(pval);
		}
		// The node id always goes last, after all the settings.
		propsList.add(nodeId);
		return propsList;
	}

	/**
	 * The entries of current that are new or changed against previous.
	 */
	protected HashMap getModifiedProps(HashMap current, HashMap previous) {
		HashMap modifiedProps = new HashMap();
		for (Iterator iter = current.keySet().iterator(); iter.hasNext();) {
			Object key = iter.next();
			Object value = current.get(key);
			// A key present only in previous is not reported.
			if (!value.equals(previous.get(key)))
				modifiedProps.put(key, value);
		}
		return modifiedProps;
	}

	/**
	 * pattern -> "warning/critical" upper bounds of the average response time (the 2nd measure)
	 * of each row of the last run that has them.
	 */
	protected Hashtable getRecentThresholds() {
		Hashtable recentThresholdTable = new Hashtable();
		Enumeration keys = results.keys();
		while (keys.hasMoreElements()) {
			String thrPat = (String) keys.nextElement();
			EgResultSet erSet = (EgResultSet) results.get(thrPat);
			Threshold[] thresholds = erSet.thresholds;
			// Index 1 is the second measure, the average response time.
			if (thresholds != null && thresholds.length > 1 && thresholds[1] != null) {
				double[] upperBounds = thresholds[1].getUpperBound();
				if (upperBounds != null && upperBounds.length >= 2) {
					String pattern = thrPat;
					// A key may carry a site part before siteAndInfoSeparator; only the part after
					// it names the pattern.
					int index = thrPat.indexOf(siteAndInfoSeparator);
					if (index >= 0)
						pattern = thrPat.substring(index + 1);
					// For example, upper bounds 2000 and 5000 give "2000.0/5000.0".
					recentThresholdTable.put(pattern, upperBounds[0] + "/" + upperBounds[1]);
				}
			}
		}
		return recentThresholdTable;
	}

	/**
	 * The entries of currentTable (a leading "+" dropped from the keys) that are new or changed
	 * against previousTable, which is updated with them.
	 */
	protected Hashtable getModifiedThresholdPatterns(Hashtable currentTable, Hashtable previousTable) {
		Hashtable modifiedTable = new Hashtable();
		for (Iterator iter = currentTable.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			String value = (String) currentTable.get(key);
			// With the "+" dropped, "+x" and "x" compare as the same pattern.
			if (key.startsWith("+"))
				key = key.substring(1);
			if (!value.equals(previousTable.get(key))) {
				// previousTable only ever gains or updates entries, so a threshold is queued once
				// and again only when it changes; a removed threshold stays in it.
				previousTable.put(key, value);
				modifiedTable.put(key, value);
			}
		}
		return modifiedTable;
	}

	/**
	 * Queues the changed thresholds for the tracing agent, marked "Threshold"=test name.
	 */
	protected void updateThresholds(JavaAPMComponent component, Hashtable thresholds) {
		if (thresholds == null || thresholds.size() == 0)
			return;
		HashMap map = component.getThresholdDetails(entity);
		if (map == null)
			map = new HashMap();
		map.put("Threshold", entity);
		for (Iterator iter = thresholds.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			map.put(getThresholdPrefix() + key, thresholds.get(key));
		}
		component.setThresholdDetails(entity, map);
	}

	/**
	 * One row per pattern with requests (and the Summary row), and the drill-down rows of its
	 * slow, error, stalled and healthy requests.
	 */
	protected void computeBTMData(Hashtable sourceTable) {
		// Whole minutes, for example 300000 ms gives 5; a period under a minute gives 0, and the
		// per-minute rates then stay 0.
		long timePeriodTime = measurePeriod / 1000 / 60;
		String cpuNotSupported = (String) DataBaseHT.get("cpuTimeNotSupported");
		String blockedWaitedNotSupported = (String) DataBaseHT.get("blockedWaitedTimeNotSupported");
		boolean cpuTimeNotSupported = cpuNotSupported != null && cpuNotSupported.equalsIgnoreCase("true");
		boolean blockedWaitedTimeNotSupported = blockedWaitedNotSupported != null && blockedWaitedNotSupported.equalsIgnoreCase("true");
		String timezone = (String) DataBaseHT.get("TimeZone");
		if (timezone == null)
			timezone = "unknown";

		Iterator iter = sourceTable.keySet().iterator();
		while (iter.hasNext()) {
			String thresholdPattern = (String) iter.next();
			Hashtable measuredTable = (Hashtable) sourceTable.get(thresholdPattern);
			if (measuredTable == null || measuredTable.size() == 0)
				continue;
			boolean isSummaryPattern = thresholdPattern.equals("SUMMARY_PATTERN");
			ArrayList resultList = (ArrayList) measuredTable.get(isSummaryPattern ? "SUMMARY_PATTERN" : "patternData");
			int tableSize = resultList == null ? 0 : resultList.size();
			// With fewer than 18 values no row is added, but the drill-down rows of the pattern
			// are still stored below.
			if (tableSize >= 18) {
				// a pattern without requests in this period is not reported
				if (!isSummaryPattern && ((Double) resultList.get(0)).doubleValue() == 0)
					continue;
				ArrayList resultsTable = new ArrayList();
				double transactions = 0, slow = 0, error = 0, stalled = 0;
				double cpuTime = 0, blockedTime = 0, waitTime = 0;
				// count/time pairs: each of the first 9 gives a count and an average column
				for (int j = 0; j + 1 < tableSize; j += 2) {
					double lCount = ((Double) resultList.get(j)).doubleValue();
					double lTime = ((Double) resultList.get(j + 1)).doubleValue();
					double tempAvg = lCount > 0 ? lTime / lCount : 0;
					// The first 9 pairs give the first 18 columns.
					if (j < 18) {
						resultsTable.add(new Double(lCount));
						resultsTable.add(new Double(tempAvg));
					}
					switch (j) {
					case 0:
						transactions = lCount;
						break;
					case 2:
						slow = lCount;
						break;
					case 4:
						error = lCount;
						break;
					case 6:
						stalled = lCount;
						break;
					// -4 when the JVM cannot measure the time, -5 when its tracking is off
					case 18:
						cpuTime = cpuTimeNotSupported ? -4.0 : (cpuTimeTrackingFlag ? tempAvg : -5.0);
						break;
					case 20:
						blockedTime = blockedWaitedTimeNotSupported ? -4.0 : (contentionTimeTrackingFlag ? tempAvg : -5.0);
						break;
					case 22:
						waitTime = blockedWaitedTimeNotSupported ? -4.0 : (contentionTimeTrackingFlag ? tempAvg : -5.0);
						break;
					}
				}
				// For example, 100 requests with 10 slow, 5 error and 2 stalled give 83 healthy,
				// 83%.
				double healthy = transactions - (slow + error + stalled);
				resultsTable.add(new Double(healthy));
				double healthyPercent = 0, slowPercent = 0, errorPercent = 0, stalledPercent = 0;
				double transactionsPerMin = 0, errorsPerMin = 0;
				if (transactions > 0) {
					healthyPercent = round(healthy / transactions * 100);
					slowPercent = round(slow / transactions * 100);
					errorPercent = round(error / transactions * 100);
					stalledPercent = round(stalled / transactions * 100);
					if (timePeriodTime > 0) {
						// For example, 100 requests in a 5-minute period give 20 per minute.
						transactionsPerMin = round(transactions / timePeriodTime);
						errorsPerMin = round(error / timePeriodTime);
					}
				}
				resultsTable.add(new Double(healthyPercent));
				resultsTable.add(new Double(slowPercent));
				resultsTable.add(new Double(errorPercent));
				resultsTable.add(new Double(stalledPercent));
				// 18 pair columns, the healthy count and 4 percentages make 23; the 5 later
				// columns are added only with more outputs than that.
				if (numOutputFields > 23) {
					resultsTable.add(new Double(cpuTime));
					resultsTable.add(new Double(blockedTime));
					resultsTable.add(new Double(waitTime));
					resultsTable.add(new Double(transactionsPerMin));
					resultsTable.add(new Double(errorsPerMin));
				}
				// From here the drill-down rows of the pattern are stored under this decoded name,
				// which is the name the getters are asked with.
				thresholdPattern = isSummaryPattern ? "Summary" : decodeUrlString(thresholdPattern);
				addNewMeasure(thresholdPattern, resultsTable);
				APMUtils.btmLogger.debug("{} {} = {}", loggerDispStr, thresholdPattern, resultsTable);
			}
			if (isSummaryPattern)
				continue;

			Hashtable customPCTable = (Hashtable) DataBaseHT.get("CustomPC");
			ArrayList mergeExternalCallsList = new ArrayList();
			storeDetails(slowURLTable, thresholdPattern, getList(measuredTable, "SlowURLLists", "SlowURLThreadLists"), customPCTable, timezone, mergeExternalCallsList);
			storeDetails(errorURLTable, thresholdPattern, getList(measuredTable, "ErrorURLLists", "ErrorURLThreadLists"), customPCTable, timezone, mergeExternalCallsList);
			storeDetails(allURLTable, thresholdPattern, getList(measuredTable, "AllURLLists", "HealthyURLThreadLists"), customPCTable, timezone, mergeExternalCallsList);
			storeDetails(stalledURLTable, thresholdPattern, getList(measuredTable, "StalledURLLists", "StalledURLThreadLists"), customPCTable, timezone, mergeExternalCallsList);
			if (mergeExternalCallsList.size() > 0)
				externalTable.put(thresholdPattern, mergeExternalCallsList);
		}
	}

	private double round(double value) {
		// Two decimal places, for example 33.3333 gives 33.33; the US symbols keep "." as the
		// decimal point so parseDouble can read it back.
		return Double.parseDouble(formatter.format(value));
	}

	/**
	 * The requests of a pattern's web list followed by those of its thread list ("-" stands for
	 * an empty list).
	 */
	private ArrayList getList(Hashtable measuredTable, String webKey, String threadKey) {
		ArrayList list = new ArrayList();
		Object web = measuredTable.get(webKey);
		// A non-list value such as the "-" placeholder adds nothing.
		if (web instanceof ArrayList)
			list.addAll((ArrayList) web);
		Object thread = measuredTable.get(threadKey);
		if (thread instanceof ArrayList)
			list.addAll((ArrayList) thread);
		return list;
	}

	private void storeDetails(Hashtable ddTable, String pattern, ArrayList methodList, Hashtable customPCTable, String timezone, ArrayList externalCalls) {
		Hashtable resultTable = formatSource(methodList, customPCTable, timezone);
		if (resultTable == null)
			return;
		ArrayList ddList = (ArrayList) resultTable.get("DD");
		// An empty list is not stored, so the getters return null for the pattern.
		if (ddList.size() > 0)
			ddTable.put(pattern, ddList);
		externalCalls.addAll((ArrayList) resultTable.get("EXTRA"));
	}

	/**
	 * One drill-down row ("DD") per request, and one external-call group ("EXTRA": guid, node
	 * order, request type, end time and the list of calls) per request that made calls; null for
	 * no requests. Requests whose GUID has no "#~#" or whose time cannot be read are skipped.
	 */
	protected Hashtable formatSource(ArrayList methodList, Hashtable customPCTable, String timeZone) {
		if (methodList == null || methodList.isEmpty())
			return null;
		ArrayList resultList = new ArrayList();
		ArrayList extraList = new ArrayList();
		for (int k = 0; k < methodList.size(); k++) {
			MethodInfo rootInfo = (MethodInfo) methodList.get(k);
			String guidWithNodeOrder = rootInfo.getGuidString();
			if (guidWithNodeOrder == null || guidWithNodeOrder.indexOf("#~#") < 0)
				continue;
			int nodeIndex = guidWithNodeOrder.indexOf("#~#");
			String guid = guidWithNodeOrder.substring(0, nodeIndex);
			String nodeOrder = guidWithNodeOrder.substring(nodeIndex + 3);
			// the raw URL is "<url> @ <end time>"
			String rawURL = rootInfo.getRawURL();
			int timeIndex = rawURL == null ? -1 : rawURL.indexOf(PropsManager.requestIDSep);
			if (timeIndex < 0)
				continue;
			String urlStrVal = rawURL.substring(0, timeIndex);
			String finalEndtime;
			try {
				Date d;
				synchronized (mySDF) {
					d = mySDF.parse(rawURL.substring(timeIndex + PropsManager.requestIDSep.length()));
				}
				synchronized (finalFormat) {
					finalEndtime = finalFormat.format(d);
				}
			} catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while parsing the time of {} : {}", loggerDispStr, rawURL, e);
				continue;
			}

			Map props = rootInfo.getProperties();
			String callType = rootInfo.getType();
			String requestType = getString(props, "requestType");
			// Anything other than "Thread", including a missing type, counts as Web.
			if (!requestType.equals("Thread"))
				requestType = "Web";
			String httpMethodType = "-";
			String responseStatusCode = "-";
			String cookies = "-";
			String headerData = "-";
			String userName = "-";
			String businessContext = "-";
			String device = (String) props.get("DEVICE");
			String os = (String) props.get("OS");
			String browser = (String) props.get("BROWSER");
			if (requestType.equals("Web")) {
				httpMethodType = getString(props, "METHODTYPE");
				Object status = props.get("STATUS");
				if (status != null)
					responseStatusCode = status.toString();
				Hashtable headers = (Hashtable) props.get("HEADERS");
				if (headers != null && headers.size() > 0) {
					// Cloned so removing the cookie does not change the headers held in the
					// request's properties.
					headers = (Hashtable) headers.clone();
					String userAgent = null;
					// The keys are copied first because the loop removes from the table.
					for (Iterator itr = new ArrayList(headers.keySet()).iterator(); itr.hasNext();) {
						String headerName = (String) itr.next();
						if (headerName.equalsIgnoreCase("cookie")) {
							// the cookies are shown on their own, cut at a whole pair within 2000
							String cookie = (String) headers.remove(headerName);
							if (cookie.length() > 2000) {
								cookie = cookie.substring(0, 2000);
								// Cut back to the last ";" so no half pair is shown; when there is
								// no ";" after position 0, all 2000 characters are kept.
								if (cookie.lastIndexOf(';') > 0)
									cookie = cookie.substring(0, cookie.lastIndexOf(';'));
							}
							cookies = cookie;
						} else if (headerName.equalsIgnoreCase("user-agent")) {
							userAgent = (String) headers.get(headerName);
						}
					}
					if (headers.size() > 0)
						headerData = getHeaderString(headers);
					// the device, OS and browser the agent did not give come from the User-Agent
					if (userAgent != null && (device == null || os == null || browser == null)) {
						Hashtable userDetails = UserAgentUtil.getUserAgentDetails(userAgent);
						if (device == null)
							device = (String) userDetails.get("DEVICE");
						if (os == null)
							os = (String) userDetails.get("OS");
						if (browser == null)
							browser = (String) userDetails.get("BROWSER");
					}
				}
				userName = truncate(getString(props, "Username"), 2000);
				businessContext = truncate(getString(props, "BusinessContext"), 2000);
			}
			String sessionId = getString(props, "SESSIONID");
			// a user the request does not name is taken from the JVM's session map
			if (userName.equals("-") && !sessionId.equals("-") && sessionUserMapping != null && sessionUserMapping.containsKey(sessionId))
				userName = (String) sessionUserMapping.get(sessionId);

			String remoteHost = getString(props, "remoteHost");
			// Loopback addresses are shown as "localhost".
			if (remoteHost.startsWith("127.") || remoteHost.equals("0:0:0:0:0:0:0:1"))
				remoteHost = "localhost";
			String queryString = truncate(decodeUrlString(getString(props, "QUERYSTRING")), 1024);
			String referer = truncate(decodeUrlString(getString(props, "REFERER")), 2000);
			urlStrVal = decodeUrlString(urlStrVal);

			ArrayList callList = getDetailsList(rootInfo, customPCTable);
			if (callList.size() > 0) {
				ArrayList extra = new ArrayList();
				extra.add(guid);
				extra.add(nodeOrder);
				extra.add(requestType);
				extra.add(finalEndtime);
				extra.add(callList);
				extraList.add(extra);
			}

			// "-5.0" stands for a time that is missing or negative.
			String cpuTime = "-5.0", waitTime = "-5.0", blockTime = "-5.0";
			Object cpu = props.get("cpuTime");
			Object blocked = props.get("blockedTime");
			Object waited = props.get("waitedTime");
			if (cpu instanceof Long && ((Long) cpu).longValue() >= 0)
				cpuTime = cpu.toString();
			if (blocked instanceof Long && ((Long) blocked).longValue() >= 0)
				blockTime = blocked.toString();
			if (waited instanceof Long && ((Long) waited).longValue() >= 0)
				waitTime = waited.toString();

			// the columns are read by position in the drill-down
			ArrayList row = new ArrayList();
			row.add(guid);
			row.add(nodeOrder);
			row.add(applicationName);
			row.add(getString(props, "CONTEXT"));
			row.add(finalEndtime);
			row.add(getString(props, "Thread_GUID"));
			row.add(urlStrVal);
			row.add(new Double(rootInfo.getExecutionTime()));
			row.add(timeZone);
			row.add(remoteHost);
			row.add(requestType);
			row.add(callType == null ? "-" : callType);
			row.add(props.get("SlowLimit") == null ? "-" : props.get("SlowLimit"));
			row.add(props.get("StalledLimit") == null ? "-" : props.get("StalledLimit"));
			row.add(queryString);
			row.add(sessionId);
			row.add(getString(props, "THREAD"));
			row.add(device == null ? "-" : device);
			row.add(os == null ? "-" : os);
			row.add(browser == null ? "-" : browser);
			row.add(referer);
			// The following five columns always carry fixed values here.
			row.add("-"); // source
			row.add("-"); // combined wait
			row.add("-"); // sub category
			row.add("-"); // transaction type
			row.add("-5.0"); // average CPU time
			row.add(httpMethodType);
			row.add(responseStatusCode);
			row.add(cookies);
			row.add(headerData);
			row.add(userName);
			row.add(businessContext);
			// The three per-request times are added only with more than 23 measures, matching the
			// extra summary columns.
			if (measureCount > 23) {
				row.add(cpuTime);
				row.add(waitTime);
				row.add(blockTime);
			}
			resultList.add(row);
		}
		Hashtable resultTable = new Hashtable();
		resultTable.put("DD", resultList);
		resultTable.put("EXTRA", extraList);
		return resultTable;
	}

	/**
	 * One "#=#"-separated entry per call of the request, in call order: "SQL#=#1#=#time#=#jdbc
	 * URL#=#query#=#error#=#-", "EXCEPTION#=#1#=#time#=#class: message#=#stack trace",
	 * "HTTP#=#1#=#time#=#url#=#node order#=#status" (also HttpConn, HTTPStream, WEBSERVICE) and
	 * "Custom_x#=#1#=#time#=#value" for the custom pointcuts of the JVM. Other calls are left out.
	 */
	protected ArrayList getDetailsList(MethodInfo mInfo, Hashtable customPCTable) {
		ArrayList extCallList = new ArrayList();
		ArrayList children = mInfo.getChildInfos();
		for (int i = 0; i < children.size(); i++) {
			MethodInfo call = (MethodInfo) children.get(i);
			String callType = call.getType();
			Map props = call.getProperties();
			long exeTime = call.getExecutionTime();
			StringBuilder extCall = null;
			// A call without a type is left out.
			if (callType == null) {
				continue;
			} else if (callType.equals("SQL")) {
				extCall = new StringBuilder();
				// Every entry has a count of 1; the time is that call's own execution time.
				extCall.append("SQL").append("#=#").append(1).append("#=#").append(exeTime).append("#=#");
				extCall.append(getString(props, "jdbcUrl")).append("#=#");
				extCall.append(prepQryForUI((String) props.get("sqlStmt"))).append("#=#");
				extCall.append(getString(props, "sqlError")).append("#=#");
				extCall.append("-");
			} else if (callType.equals("EXCEPTION")) {
				extCall = new StringBuilder();
				extCall.append("EXCEPTION").append("#=#").append(1).append("#=#").append(exeTime).append("#=#");
				extCall.append(getString(props, "EXCEPTION")).append("#=#");
				extCall.append(getString(props, "stackTrace"));
			} else if (callType.equals("HTTP") || callType.equals("HttpConn") || callType.equals("HTTPStream") || callType.equals("WEBSERVICE")) {
				extCall = new StringBuilder();
				extCall.append(callType).append("#=#").append(1).append("#=#").append(exeTime).append("#=#");
				extCall.append(getString(props, "EXTURL")).append("#=#");
				extCall.append(getString(props, "NODE_ORDER")).append("#=#");
				extCall.append(getString(props, "SC"));
			} else if (callType.startsWith("Custom_") && customPCTable != null) {
				// A custom pointcut is only shown when the JVM gives it a non-empty value.
				String pcValue = (String) customPCTable.get(callType);
				if (pcValue != null && pcValue.length() > 0) {
					extCall = new StringBuilder();
					extCall.append(callType).append("#=#").append(1).append("#=#").append(exeTime).append("#=#");
					extCall.append(pcValue);
				}
			}
			if (extCall != null)
				extCallList.add(extCall);
		}
		return extCallList;
	}

	private static String getString(Map props, String key) {
		Object value = props.get(key);
		return value == null ? "-" : value.toString();
	}

	private static String truncate(String value, int max) {
		if (value.length() > max)
			return value.substring(0, max - 5) + "...";
		return value;
	}

	/**
	 * A multi-line query folded into one line.
	 */
	private static String prepQryForUI(String qryDescription) {
		// A missing query is shown as "NULL".
		if (qryDescription == null)
			return "NULL";
		if (qryDescription.indexOf('\n') == -1)
			return qryDescription;
		// Blank lines are dropped, and each line is trimmed and joined with one space.
		StringTokenizer st = new StringTokenizer(qryDescription, "\n");
		StringBuffer sb = new StringBuffer();
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (token.length() > 0)
				sb.append(token).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * The headers as "name=value#~#", within 2000 characters; a header that does not fit is left
	 * out.
	 */
	private String getHeaderString(Hashtable headerData) {
		StringBuffer headerString = new StringBuffer();
		int remSize = 2000;
		for (Iterator itr = headerData.keySet().iterator(); itr.hasNext();) {
			String headerName = (String) itr.next();
			String headerValue = (String) headerData.get(headerName);
			int headerLen = headerName.length() + headerValue.length() + 2;
			// A header that does not fit is skipped, but smaller ones after it may still go in;
			// the order follows the Hashtable.
			if (headerLen < remSize) {
				headerString.append(headerName).append("=").append(headerValue).append("#~#");
				remSize -= headerLen;
			} else {
				APMUtils.btmLogger.error("{} Header size too big ! Header Name........: {}", loggerDispStr, headerName);
			}
		}
		return headerString.toString();
	}

	/**
	 * The UTF-8 decoded text; the text itself when it cannot be decoded.
	 */
	private String decodeUrlString(String urlStr) {
		try {
			// Decoding also turns "+" into a space and fails on a malformed "%" sequence, which
			// returns the text as given.
			return URLDecoder.decode(urlStr, "UTF-8");
		} catch (Exception e) {
			APMUtils.btmLogger.warn("{} Decoding fails for the string : {}", loggerDispStr, urlStr);
			return urlStr;
		}
	}

	public ArrayList getSlowURLDetails(String thresholdPattern) {
		return slowURLTable == null ? null : (ArrayList) slowURLTable.get(thresholdPattern);
	}

	public ArrayList getErrorURLDetails(String thresholdPattern) {
		return errorURLTable == null ? null : (ArrayList) errorURLTable.get(thresholdPattern);
	}

	public ArrayList getStalledURLDetails(String thresholdPattern) {
		return stalledURLTable == null ? null : (ArrayList) stalledURLTable.get(thresholdPattern);
	}

	public ArrayList getAllURLDetails(String thresholdPattern) {
		return allURLTable == null ? null : (ArrayList) allURLTable.get(thresholdPattern);
	}

	public ArrayList getExternalCallDetails(String thresholdPattern) {
		return externalTable == null ? null : (ArrayList) externalTable.get(thresholdPattern);
	}

	/**
	 * The session -> user pairs of the JVM reported in this period; null when none.
	 */
	public HashMap getSessionUserMapping() {
		return sessionUserMapping;
	}

	public void clearSessionUserMapping() {
		if (sessionUserMapping != null)
			sessionUserMapping.clear();
		sessionUserMapping = null;
	}

	/**
	 * Whether the drill-down uploads each SQL query once and then refers to it by its hash
	 * (-SQL_Hashing, true unless "false").
	 */
	public boolean doSQLHashing() {
		// Any other value, including a missing one, enables hashing.
		return !"false".equalsIgnoreCase(getValueForParam("SQL_Hashing"));
	}

	/**
	 * Whether the drill-down uploads each exception and stack trace once and then refers to it by
	 * its hash (-Exception_Hashing, true unless "false").
	 */
	public boolean doExceptionHashing() {
		return !"false".equalsIgnoreCase(getValueForParam("Exception_Hashing"));
	}
}
