/*
 * Turns the status-code records held by this JVM's APM component into measure rows: one per status
 * class (2xx to 5xx), one per tracked specific code, and an "All Responses" summary row with class
 * percentages. computeMeasures tallies each record into a call-count map and a parallel redirect
 * map keyed by descriptor plus "_Redirected". It also collects up to maxDDLimit detail rows per
 * descriptor into ddSourceTable. The summary must be built before the per-row loop because it
 * removes the running total from the count map. ddSourceTable is rebuilt on every computeMeasures
 * call and read afterwards through getStatusCodeDDDetails.
 */
package unnamed;

import com.eg.apm.APMComponentIDRepository;
import com.eg.apm.APMUtils;
import com.eg.apm.JavaAPMComponent;
import com.eg.apm.JavaAPMStatusCodeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class HttpStatusCodeTest extends BTMBase {
    private static final Double ZERO_VALUE = 0.0;
    private static final Double MINUS_VALUE = -5.0;
    private static final String SUMMARY = "Summary";
    /**
     * Status codes, as exact strings, that also get a row of their own; filled from
     * Specific_Status_Code_List in the constructor and only read afterwards.
     */
    private ArrayList<String> specificStatusTrackingList = new ArrayList();
    private static final String STATUS = " status";
    private static final String TOTAL_REQUEST_COUNT = "TOTAL_REQUEST_COUNT";
    private static final String TOTAL_REDIRECT_COUNT = "TOTAL_REDIRECT_COUNT";
    private static final String REDIRECTED = "_Redirected";
    /**
     * Cap on detail rows captured per descriptor in one computeMeasures pass; 10 unless the
     * parameter parses as a long.
     */
    private long maxDDLimit = 10L;
    /**
     * Maps a descriptor to its list of detail rows, each a five-element list from getDDData; a new
     * table is created at the start of every computeMeasures call.
     */
    protected Hashtable ddSourceTable;

    public HttpStatusCodeTest(String[] abc) {
        super(abc);
        loggerDispStr = new StringBuilder().append("[").append(reportingName).append(":").append(portNo).append("] ").append("[").append("HttpResponseStatusTest").append("]").toString();
        needAgentlessDD = true;
        isNewDynamicInfoTest = true;
        String specificStatuslist = getValueForParam("Specific_Status_Code_List");
        // "None" in any case disables specific tracking; tokens are stored untrimmed, so "200,
        // 404" stores " 404", and contains() matches only a code equal to that exact string.
        if (specificStatuslist != null && !specificStatuslist.equalsIgnoreCase("None")) {
            StringTokenizer stk = new StringTokenizer(specificStatuslist, ",");
            while (stk.hasMoreElements()) {
                String statusCode = (String) stk.nextElement();
                specificStatusTrackingList.add(statusCode);
            }
            APMUtils.btmLogger.debug("{} Specific status code tracking list updated with {} : for JVM {}", loggerDispStr, specificStatusTrackingList, jvmGUID);
        }
        String maxDDLimitString = getValueForParam("Max_Per_Status_Code_DD_Limit");
        if (maxDDLimitString != null) {
            try {
                maxDDLimit = Long.parseLong(maxDDLimitString);
                APMUtils.btmLogger.debug("{} Max DD capture for each status code descriptor is  updated to {} : for JVM {}", loggerDispStr, maxDDLimit, jvmGUID);
            } catch (Exception e) {
                // A value that does not parse, such as "ten", falls back to the default of 10.
                maxDDLimit = 10;
                APMUtils.btmLogger.error("{} Max DD capture for each status code descriptor is  updated to {} : for JVM {}", loggerDispStr, maxDDLimit, jvmGUID);
                APMUtils.btmLogger.error("Exception while parsing javaStatusCodeTest DD limit {}", e);
            }
        }
    }

    public void computeMeasures(Hashtable ht) {
        JavaAPMComponent javaMEComp = APMComponentIDRepository.getJavaAPMComponent(jvmGUID);
        // With no component registered for this JVM, no rows at all are emitted, not even zero
        // rows.
        if (javaMEComp == null) {
            return;
        }
        ArrayList detailsList = javaMEComp.getJavaAPMStatusCode();
        HashMap<String, Double> callCountDetailsMap = new HashMap();
        HashMap<String, Double> redirectedCallCountDetailsMap = new HashMap();
        ddSourceTable = new Hashtable();
        // Period in whole minutes, truncated by integer division: 300000 ms gives 5 and 90000 ms
        // gives 1; the rates below are calls per minute.
        long monitoringInterval = measurePeriod / 1000L / 60L;
        APMUtils.btmLogger.trace("{}  {} received status code details list : {} specificStatusTrackingList : {} ", loggerDispStr, entity, detailsList, specificStatusTrackingList);
        // With no records, the four class rows are still reported with zero counts; the count map
        // stays empty, so neither a summary row nor any per-row output follows.
        if (detailsList == null) {
            ArrayList measureList = createDefaultValueList();
            for (int j = 2; j <= 5; j++) {
                addNewMeasure(getDisplayDescriptor(String.valueOf(j)), measureList);
            }
        } else {
            for (int i = 0; i < detailsList.size(); i++) {
                JavaAPMStatusCodeObject statusCodeObjectData = (JavaAPMStatusCodeObject) detailsList.get(i);
                String statusCode = statusCodeObjectData.getStatusCode();
                String descriptor = getDisplayDescriptor(statusCode);
                // Codes outside 2xx-5xx (e.g. 1xx) have no class row and are left out.
                if (descriptor == null) {
                    continue;
                }
                // A specific code is counted twice, once under its own row and once under its
                // class row, but samples and the request total are taken only through the specific
                // row, so the totals (requests and redirects) grow by one, not two.
                boolean trackSpecificStatusCode = specificStatusTrackingList.contains(statusCode);
                // 404 records carry pre-aggregated counts: the 404 count and its redirect count
                // are added in bulk, no detail row is captured and specific tracking is not
                // consulted.
                if (statusCodeObjectData.isStatus404Redirect()) {
                    update404CallCountDetails(descriptor, statusCodeObjectData.getStatus404Count(), statusCodeObjectData.getStatus404RedirectCount(), callCountDetailsMap, redirectedCallCountDetailsMap);
                } else {
                    boolean isRedirected = statusCodeObjectData.isErrorRedirectRequest();
                    if (trackSpecificStatusCode) {
                        String specificDescriptor = getSpecificDisplayDescriptor(statusCode);
                        updateCallCountDetails(specificDescriptor, callCountDetailsMap, isRedirected, redirectedCallCountDetailsMap, statusCodeObjectData, true);
                        updateCallCountDetails(descriptor, callCountDetailsMap, isRedirected, redirectedCallCountDetailsMap, statusCodeObjectData, false);
                    } else {
                        updateCallCountDetails(descriptor, callCountDetailsMap, isRedirected, redirectedCallCountDetailsMap, statusCodeObjectData, true);
                    }
                }
            }
        }
        APMUtils.btmLogger.trace("{}  {} callCountDetailsMap {}  redirectedCallCountDetailsMap {} ", loggerDispStr, entity, callCountDetailsMap, redirectedCallCountDetailsMap);
        // Must run before the loop below, since it removes TOTAL_REQUEST_COUNT from the count map
        // and so keeps the total from being emitted as a row.
        calculateSummaryAllDetails(callCountDetailsMap, redirectedCallCountDetailsMap, monitoringInterval);
        if (callCountDetailsMap != null && callCountDetailsMap.size() > 0) {
            for (Iterator<Map.Entry<String, Double>> iterator = callCountDetailsMap.entrySet().iterator(); iterator.hasNext(); ) {
                ArrayList measureList = new ArrayList();
                Map.Entry<String, Double> mapEntry = iterator.next();
                String measureName = mapEntry.getKey();
                Double callCount = mapEntry.getValue();
                // Every descriptor put in the count map also gets a "_Redirected" entry (0.0 when
                // nothing was redirected), so this lookup finds a value; removing the entries
                // leaves only TOTAL_REDIRECT_COUNT behind.
                Double redirectedCallCount = redirectedCallCountDetailsMap.remove(new StringBuilder().append(measureName).append("_Redirected").toString());
                // Example: 50 calls over a 5-minute period give a rate of 10.0.
                Double callRate = callCount / monitoringInterval;
                measureList.add(callCount);
                measureList.add(callRate);
                measureList.add(redirectedCallCount);
                // These four MINUS_VALUE slots line up with the four class percentages that only
                // the All Responses row fills.
                measureList.add(MINUS_VALUE);
                measureList.add(MINUS_VALUE);
                measureList.add(MINUS_VALUE);
                measureList.add(MINUS_VALUE);
                addNewMeasure(measureName, measureList);
            }
        }
    }

    /**
     * Emits the All Responses row: total requests, total per minute, total redirects, then each
     * class's share for 2xx to 5xx in that order. A non-empty count map always holds
     * TOTAL_REQUEST_COUNT, because every path that adds a descriptor also adds to the total, so
     * unboxing the removed value is safe from null. Example: 8 responses of 200 and 2 of 503 with
     * no specific tracking give a total of 10 and percentages 80.0, 0.0, 0.0, 20.0.
     */
    private void calculateSummaryAllDetails(HashMap<String, Double> callCountDetailsMap, HashMap<String, Double> redirectedCallCountDetailsMap, long monitoringInterval) {
        HashMap<String, Double> allStatusPercentageMap = new HashMap();
        if (callCountDetailsMap != null && callCountDetailsMap.size() > 0) {
            double calculateBasicCount = callCountDetailsMap.remove("TOTAL_REQUEST_COUNT");
            Double redirectedCount = (Double) redirectedCallCountDetailsMap.get("TOTAL_REDIRECT_COUNT");
            ArrayList measureList = new ArrayList();
            measureList.add(calculateBasicCount);
            measureList.add(calculateBasicCount / monitoringInterval);
            redirectedCount = redirectedCount == null ? 0.0D : redirectedCount;
            measureList.add(redirectedCount);
            for (int i = 2; i <= 5; i++) {
                Double statusCodeGroupTotal = (Double) callCountDetailsMap.get(getDisplayDescriptor(String.valueOf(i)));
                if (statusCodeGroupTotal == null) {
                    measureList.add(ZERO_VALUE);
                } else {
                    measureList.add(100.0D * statusCodeGroupTotal / calculateBasicCount);
                }
            }
            addNewMeasure("All Responses", measureList);
        }
    }

    /**
     * Appends one detail row to the descriptor's list, creating the list on first use; callers
     * invoke it only for a record's primary row.
     */
    private void prepareDDDetails(String descriptor, JavaAPMStatusCodeObject statusCodeObjectData) {
        if (ddSourceTable.containsKey(descriptor)) {
            ArrayList statusCodeURLLists = (ArrayList) ddSourceTable.get(descriptor);
            statusCodeURLLists.add(getDDData(statusCodeObjectData));
            ddSourceTable.put(descriptor, statusCodeURLLists);
        } else {
            ArrayList ddDataList = getDDData(statusCodeObjectData);
            ArrayList statusCodeURLLists = new ArrayList();
            statusCodeURLLists.add(ddDataList);
            ddSourceTable.put(descriptor, statusCodeURLLists);
        }
    }

    /**
     * Builds the five fields the detail handler joins into one line: trace id, bt id, pattern,
     * status message and status code. reqGUID is split at its first "#~#": the text before is the
     * trace id and the text after the three-character separator is the bt id, e.g. "t1#~#b7" gives
     * "t1" and "b7".
     */
    private ArrayList getDDData(JavaAPMStatusCodeObject statusCodeObjectData) {
        ArrayList ddData = new ArrayList();
        String reqGUID = statusCodeObjectData.getReqGUID();
        String traceGUID = reqGUID.substring(0, reqGUID.indexOf("#~#"));
        String btGUID = reqGUID.substring(reqGUID.indexOf("#~#") + 3);
        ddData.add(traceGUID);
        ddData.add(btGUID);
        ddData.add(statusCodeObjectData.getPatternString());
        ddData.add(statusCodeObjectData.getStatusMesage());
        ddData.add(statusCodeObjectData.getStatusCode());
        APMUtils.btmLogger.trace("{} DDD data is prepared for status code {} {}", loggerDispStr, statusCodeObjectData.getStatusCode(), ddData);
        return ddData;
    }

    /**
     * Adds the bulk 404 count to the descriptor and to the request total, and the 404 redirect
     * count to the descriptor's redirect entry and to the redirect total.
     */
    private void update404CallCountDetails(String descriptor, double status404Count, double status404RedirectCount, HashMap<String, Double> callCountDetailsMap, HashMap<String, Double> redirectedCallCountDetailsMap) {
        if (callCountDetailsMap.containsKey(descriptor)) {
            Double currentCount = callCountDetailsMap.get(descriptor);
            currentCount += status404Count;
            callCountDetailsMap.put(descriptor, currentCount);
        } else {
            callCountDetailsMap.put(descriptor, status404Count);
        }
        updateCallCountDetails(redirectedCallCountDetailsMap, new StringBuilder().append(descriptor).append("_Redirected").toString(), status404RedirectCount);
        updateCallCountDetails(redirectedCallCountDetailsMap, "TOTAL_REDIRECT_COUNT", status404RedirectCount);
        updateCallCountDetails(callCountDetailsMap, "TOTAL_REQUEST_COUNT", status404Count);
    }

    /**
     * Counts one record under descriptor. captureDDData marks the record's primary row: only then
     * is a detail row captured and the request and redirect totals raised. Detail rows are taken
     * while the count before this record is below maxDDLimit, so a limit of 10 yields at most 10
     * rows, for counts 0 through 9.
     */
    private void updateCallCountDetails(String descriptor, HashMap<String, Double> callCountDetailsMap, boolean isRedirected, HashMap<String, Double> redirectedCallCountDetailsMap, JavaAPMStatusCodeObject statusCodeObjectData, boolean captureDDData) {
        if (callCountDetailsMap.containsKey(descriptor)) {
            double currentCount = callCountDetailsMap.get(descriptor);
            if (currentCount < maxDDLimit && captureDDData) {
                prepareDDDetails(descriptor, statusCodeObjectData);
            }
            currentCount += 1.0D;
            callCountDetailsMap.put(descriptor, currentCount);
        } else {
            // The first record for a descriptor is captured without checking maxDDLimit, so even a
            // limit of 0 keeps one row.
            if (captureDDData) {
                prepareDDDetails(descriptor, statusCodeObjectData);
            }
            callCountDetailsMap.put(descriptor, 1.0D);
        }
        String redirectedKey = new StringBuilder().append(descriptor).append("_Redirected").toString();
        if (isRedirected) {
            updateCallCountDetails(redirectedCallCountDetailsMap, redirectedKey, 1.0D);
            if (captureDDData)
                updateCallCountDetails(redirectedCallCountDetailsMap, "TOTAL_REDIRECT_COUNT", 1.0D);
        } else if (!redirectedCallCountDetailsMap.containsKey(redirectedKey)) {
            // Seeding 0.0 here gives every counted descriptor a redirect entry for the row loop in
            // computeMeasures.
            redirectedCallCountDetailsMap.put(redirectedKey, 0.0D);
        }
        if (captureDDData) {
            updateCallCountDetails(callCountDetailsMap, "TOTAL_REQUEST_COUNT", 1.0D);
        }
    }

    /**
     * Adds counter to the entry, starting it at counter when absent; two calls with 1.0 leave 2.0.
     */
    private void updateCallCountDetails(HashMap<String, Double> callCountDetailsMap, String descriptor, double counter) {
        Double currentCount = callCountDetailsMap.get(descriptor);
        if (currentCount == null) {
            callCountDetailsMap.put(descriptor, counter);
        } else {
            currentCount += counter;
            callCountDetailsMap.put(descriptor, currentCount);
        }
    }

    /**
     * Picks the class row by first character only, e.g. "503" gives "HTTP 5xx Status:Summary"; any
     * string starting with 2 to 5 qualifies, whatever its length.
     */
    private String getDisplayDescriptor(String statusCode) {
        if (statusCode.startsWith("2")) {
            return new StringBuilder().append("HTTP 2xx Status:").append(SUMMARY).toString();
        }
        if (statusCode.startsWith("3")) {
            return new StringBuilder().append("HTTP 3xx Status:").append(SUMMARY).toString();
        }
        if (statusCode.startsWith("4")) {
            return new StringBuilder().append("HTTP 4xx Status:").append(SUMMARY).toString();
        }
        if (statusCode.startsWith("5")) {
            return new StringBuilder().append("HTTP 5xx Status:").append(SUMMARY).toString();
        }
        // Codes outside 2xx-5xx give null; computeMeasures skips them.
        return null;
    }

    /**
     * Same class test as getDisplayDescriptor but names the code itself, e.g. "404" gives "HTTP
     * 4xx Status:404 status".
     */
    private String getSpecificDisplayDescriptor(String statusCode) {
        if (statusCode.startsWith("2")) {
            return new StringBuilder().append("HTTP 2xx Status:").append(statusCode).append(" status").toString();
        }
        if (statusCode.startsWith("3")) {
            return new StringBuilder().append("HTTP 3xx Status:").append(statusCode).append(" status").toString();
        }
        if (statusCode.startsWith("4")) {
            return new StringBuilder().append("HTTP 4xx Status:").append(statusCode).append(" status").toString();
        }
        if (statusCode.startsWith("5")) {
            return new StringBuilder().append("HTTP 5xx Status:").append(statusCode).append(" status").toString();
        }
        return null;
    }

    /**
     * Row used when there are no records: zero count, rate and redirects, then the four
     * MINUS_VALUE slots.
     */
    private ArrayList createDefaultValueList() {
        ArrayList measureList = new ArrayList();
        measureList.add(ZERO_VALUE);
        measureList.add(ZERO_VALUE);
        measureList.add(ZERO_VALUE);
        measureList.add(MINUS_VALUE);
        measureList.add(MINUS_VALUE);
        measureList.add(MINUS_VALUE);
        measureList.add(MINUS_VALUE);
        return measureList;
    }

    /**
     * Returns the detail rows that the latest computeMeasures pass collected for a descriptor, or
     * null when the table is unbuilt or empty or holds nothing for that key.
     */
    public ArrayList getStatusCodeDDDetails(String callbackInfoKey) {
        ArrayList statusCodeURLLists = null;
        if (ddSourceTable != null && ddSourceTable.size() > 0) {
            statusCodeURLLists = (ArrayList) ddSourceTable.get(callbackInfoKey);
        }
        APMUtils.btmLogger.trace("{} Method getDDDetails returns {} ", loggerDispStr, statusCodeURLLists);
        return statusCodeURLLists;
    }
}
