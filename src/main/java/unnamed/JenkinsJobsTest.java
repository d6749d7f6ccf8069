/*
 * Polls a Jenkins server's JSON API once per measure cycle and turns each job into eight numeric
 * measures plus detail rows for drill-down. The constructor builds the base URL and the Basic auth
 * value from test parameters. computeMeasures calls getJenkinsJobDetails, which fetches all jobs
 * in one request, derives per-job health, build counts and last-build figures, and adds a
 * "Summary" row. Build counts are reported as deltas against prevMeasureHash and
 * prevMeasureDDHash, which persist across cycles. The three dd tables are rebuilt every cycle,
 * cleared by freeTest, and read by JenkinsJobsTest_DD.
 */
package unnamed;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 *@Description : Collects the metrics of Jenkins job status and job execution time.
 *               Metrics will be collected from job execution data
 */
class JenkinsJobsTest extends GenericTest {

    private boolean isFirst = true;
    /**
     * This boolean is set to true if ssl is enabled
     */
    private boolean isSsl = false;
    private boolean ssl_enabled = false;
    /**
     * Default value reported when a metric is not available.
     */
    protected static final int DEFAULT_MINUS_FIVE_INT = -5;
    /**
     * Default value reported when a metric is not available.
     */
    protected static final double DEFAULT_MINUS_FIVE_IN_DOUBLE = -5.0;
    /**
     * Default value reported when a metric is not available.
     */
    protected static final long DEFAULT_MINUS_FIVE_IN_LONG = -5;
    String username = "";
    String password = "";
    String url = "";
    String consoleURL = "";
    String host = "";
    String targetHost = "";
    String portNo = "";
    String auth = "";
    String encodedAuth = "";
    /**
     * Job display name to the rows of successful builds new since the previous cycle; each row is
     * a seven-string list read by Successful_builds_dd.
     */
    public Hashtable ddHashtable = new Hashtable();
    /**
     * Job display name to the rows of failed builds new since the previous cycle, in the same
     * seven-string shape.
     */
    public Hashtable ddForFailedJobs_ht = new Hashtable();
    /**
     * Job display name to a one-row list for the last build, filled only when that build's display
     * name differs from the previous cycle's.
     */
    public Hashtable ddLastBuild_ht = new Hashtable();
    /**
     * Job display names whose measures computeMeasures skips; filled from the comma-separated
     * excluded_jobs parameter.
     */
    public ArrayList excludedJobs_al = new ArrayList();
    public Hashtable prevDDHash = new Hashtable();
    /**
     * Job name to [build count, success count, failure count] from the previous cycle; deltas are
     * computed against it and freeTest does not clear it.
     */
    public Hashtable prevMeasureHash = new Hashtable();
    /**
     * Job name to the last build display name already reported, so each last build is emitted to
     * ddLastBuild_ht only once.
     */
    public Hashtable prevMeasureDDHash = new Hashtable();
    private final String DEFAULT_URI_SUFFIX = "";

    String synString = new String();
    String excluded_jobs = "none";

    public JenkinsJobsTest(String[] inputstring) {

        super(inputstring);
        // Eight measures per row, matching the eight values getJenkinsJobDetails puts in every job
        // list and in the Summary list.
        setMeasureCount(8);
        isDynamicInfoTest = true;
        needAgentlessDD=true;
        try {
            username = getValueForParam("username");
            password = getValueForParam("password");
            host = getValueForParam("host");
            targetHost = getValueForParam("trgtHost");
            portNo = getValueForParam("port");
            excluded_jobs = getValueForParam("excluded_jobs");
            String ssl = getValueForParam("ssl");
            String userPass = username + ":" + password;
            // Basic auth value sent on every request: Base64 of "username:password".
            encodedAuth = new String(Base64.encode(userPass));
            // "none" in any case and with surrounding spaces means nothing is excluded. Tokens are
            // not trimmed, so "a, b" excludes "a" and " b" with its leading space; entries must
            // match display names exactly.
            if (excluded_jobs != null && !excluded_jobs.trim().equalsIgnoreCase("none")) {
                StringTokenizer st = new StringTokenizer(excluded_jobs, ",");
                excludedJobs_al = new ArrayList();//reset excludedJobs_al
                while(st.hasMoreTokens()){
                    String job = st.nextToken();
                    excludedJobs_al.add(job);
                }
            }
            
            // Only "true" or "yes", in any case, switch to https; anything else, including a
            // missing value, stays on http.
            if (ssl != null && (ssl.equalsIgnoreCase("true") || ssl.equalsIgnoreCase("yes"))) {
                isSsl = true;
            }
            
            if (portNo == null || portNo.trim().equals("")) {
                portNo = "8080";
            }
            // The URL uses trgtHost, not the host parameter.
            if(isSsl){
                consoleURL = "https://" + targetHost + ":" + portNo;
            }
            else{
                consoleURL = "http://" + targetHost + ":" + portNo;
            }
        } catch (Throwable th) {
            logToErrorFile("Exception :", entity + " Exception occured in JenkinsJobsTest(String args[]) for "
                    + targetHost, th.getMessage());
        }
    }

    @Override
    public void freeTest() {
        ddHashtable = new Hashtable();
        ddForFailedJobs_ht = new Hashtable();
        ddLastBuild_ht = new Hashtable();

    }

    @Override
    public void computeMeasures(Hashtable data) {
        try {
            // Null when the request fails or returns no usable body, in which case no measures are
            // added this cycle.
            Hashtable computedHashTable = getJenkinsJobDetails();
            if (computedHashTable != null) {
                Set jobKeys = computedHashTable.keySet();
                for (String jobKey : (Set<String>) jobKeys) {
                    // Exclusion happens after the totals are built, so excluded jobs still count
                    // in the Summary row.
                    if (jobKey != null && excludedJobs_al != null && excludedJobs_al.contains(jobKey)) {
                        continue; //skip
                    }
                    // Each value is the eight-entry list built for that key, including the
                    // "Summary" key.
                    addNewMeasure(jobKey, (ArrayList) computedHashTable.get(jobKey));
                }
            }
        } catch(Throwable t) {
            logToErrorFile("Error", entity + " Got an Exception in computeMeasures method", t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Returns job display name to eight Double measures, plus a "Summary" entry, or null if the
     * status is not 200/201, the body is empty, or anything throws. It also fills the dd tables
     * and updates both previous-value tables as side effects, so it must run once per cycle.
     */
    public Hashtable getJenkinsJobDetails() {
        // A tree filter with depth=2 pulls every job with its health report, all its builds and
        // its last build in one request, limited to the listed fields.
        String context = "/api/json?depth=2&pretty=true&tree=jobs[name,displayName,color,healthReport[score,description],nextBuildNumber,builds[fullDisplayName,displayName,duration,estimatedDuration,result,timestamp,description],lastBuild[fullDisplayName,displayName,duration,estimatedDuration,result,timestamp,description]]";
        String runBuild = "";
        Hashtable jobDetailsHash = null;
        Hashtable jenkinsDetailsHash = new Hashtable();
        Object metaObject = null;
        ArrayList jobMeasures_ar = new ArrayList();
        ArrayList buildDetails_ar = new ArrayList();
        ArrayList ddHottestFileDetails_ar = new ArrayList();
        try {
            String jenkinsJobURL = consoleURL + context;
            WebResource.Builder webResource = null;
            ClientResponse clientResult = null;

            // A new client is created on each call; no connection state is kept between cycles.
            Client client = Client.create();
            webResource = client.resource(jenkinsJobURL)
                    .header("Authorization", "Basic " + encodedAuth)
                    .type("application/json");
            clientResult = webResource.accept(new String[]{"application/json"})
                    .get(ClientResponse.class);

            int responseStatus = clientResult.getStatus();
            String responseEntity = clientResult.getEntity(String.class);
            // 201 is accepted as well as 200; 401 is logged as bad credentials and any other
            // status is logged with the URL.
            if (responseStatus == 201 || responseStatus == 200) {

                if (responseEntity != null && !responseEntity.equals("")) {
                    ArrayList jobForHottestFiles_al = new ArrayList();
                    JSONParser parser = new JSONParser();
                    JSONObject jobDetailsObj = (JSONObject) parser.parse(responseEntity.toString());
                    
                    if (jobDetailsObj != null) {
                        // Sum and count of last build times over jobs that have one, used for the
                        // Summary average at index 7.
                        int lastBuildCount = 0;
                        double lastBuildDurationSum = 0;
                        String jobName = "";
                        // Running totals over all jobs of the per-job deltas, reported in the
                        // Summary row at indices 2 to 4.
                        double totalBuilds_val = 0;
                        double totalSuccessCount_val = 0;
                        double totalFailuresCount_val = 0;
                        double totalAvgBuildTimeCollected_val = 0;
                        JSONArray jobs_obj = (JSONArray) jobDetailsObj.get("jobs");
                        Iterator itrforJOBDetails = jobs_obj.iterator();
                        if (jobs_obj != null || !jobs_obj.isEmpty()) {
                            jobDetailsHash = new Hashtable();
                            while(itrforJOBDetails.hasNext()){
                                jobMeasures_ar = new ArrayList();
                                buildDetails_ar = new ArrayList();
                                ArrayList lastBuildDetails_al = new ArrayList();
                                ArrayList failedJobBuilds_al = new ArrayList();
                                ArrayList successJobBuilds_al = new ArrayList();
                                // All per-job values start at -5 so a job lacking data reports the
                                // "not available" value instead of a leftover from the previous
                                // job.
                                Long successFromColor = DEFAULT_MINUS_FIVE_IN_LONG;
                                Long failuresFromColor = DEFAULT_MINUS_FIVE_IN_LONG;
                                double lastBuildTime = DEFAULT_MINUS_FIVE_IN_DOUBLE;
                                int lastBuild_result = DEFAULT_MINUS_FIVE_INT;
                                int colorHealthCode = DEFAULT_MINUS_FIVE_INT;
                                Long weatherScore = DEFAULT_MINUS_FIVE_IN_LONG;
                                double jobAvgBuildTime = DEFAULT_MINUS_FIVE_IN_DOUBLE;
                                JSONObject jsonJob = (JSONObject) itrforJOBDetails.next();
                                jobName = (String) jsonJob.get("displayName");
                                String jobColor = (String) jsonJob.get("color");
                                Long nextBuildNumber = (Long) jsonJob.get("nextBuildNumber");
                                // A next build number of 1 means the job has never been built, so
                                // health parsing is skipped and the counts stay -5.
                                if(nextBuildNumber.longValue() != 1) {
                                    JSONArray healthReportArray = (JSONArray) jsonJob.get("healthReport");
                                    if (!healthReportArray.isEmpty()) {
                                        // Only the first health report entry is read.
                                        JSONObject healthReportObj = (JSONObject) healthReportArray.get(0);
                                        String healthReportDescription = (String) healthReportObj.get("description");
                                        weatherScore = (Long) healthReportObj.get("score");
                                        // A score of 0 or 100 means every recent build failed or
                                        // every one passed, so no failure count is parsed. All
                                        // completed builds are counted as failures (0) or as
                                        // successes (100).
                                        if (weatherScore.longValue() == 0 || weatherScore.longValue() == 100) {
                                            if (nextBuildNumber > 1) {
                                                // Builds completed so far are nextBuildNumber - 1;
                                                // for example, nextBuildNumber 11 with score 100
                                                // gives 10 successes and 0 failures, and score 0
                                                // gives 0 and 10.
                                                successFromColor = weatherScore.longValue() == 100 ? (nextBuildNumber - 1) : 0l;
                                                failuresFromColor = weatherScore.longValue() == 100 ? 0l : (nextBuildNumber - 1);
                                            }
                                        } else if(weatherScore.longValue() != 100 && healthReportDescription != null && healthReportDescription.trim().length() > 0 && healthReportDescription.indexOf(":") > -1
                                                    && healthReportDescription.indexOf("out of") > -1){
                                                // failed build count sits between ":" and "out of" in the health description
                                                String firstStringPart = healthReportDescription.substring(0, healthReportDescription.indexOf(":"));
                                                // For a description such as "Build stability: 2 out
                                                // of the last 5 builds failed.", the part after ":"
                                                // is " 2 out of ...", the text before "out of" is "
                                                // 2 ", and trimming gives 2.
                                                String secondPart = healthReportDescription.substring(healthReportDescription.indexOf(":")+1);

                                                String failedCountPart = secondPart.substring(0, secondPart.indexOf("out of"));

                                                if (failedCountPart != null && failedCountPart.trim().length() > 0) {
                                                    Long failedCount = Long.parseLong(failedCountPart.trim());

                                                    // Successes are all completed builds minus the
                                                    // parsed failures: nextBuildNumber 11 with 2
                                                    // failures gives 8 successes and 2 failures.
                                                    successFromColor = (nextBuildNumber - 1 - failedCount);
                                                    failuresFromColor = failedCount;
                                                }

                                        }
                                    }
                                }
                                //last build details
                                JSONObject lastBuildObj = (JSONObject) jsonJob.get("lastBuild");
                                // A job without a last build reports -5 for both its status and
                                // its time.
                                if (lastBuildObj != null && !lastBuildObj.isEmpty()) {
                                    String last_build_result = (String) lastBuildObj.get("result");

                                    Long last_build_duration = (Long) lastBuildObj.get("duration");
                                    // Duration is in milliseconds; 4500 becomes 4.5 seconds, and 0
                                    // keeps the -5.0 default.
                                    if (last_build_duration.longValue() != 0) {
                                        lastBuildTime = last_build_duration.longValue() / 1000.0;
                                    }
                                    // Results other than SUCCESS or FAILURE, such as a null result
                                    // or ABORTED, keep -5.
                                    if (last_build_result != null && last_build_result.equalsIgnoreCase("SUCCESS")) {
                                        lastBuild_result = 1;
                                    } else if (last_build_result != null && last_build_result.equalsIgnoreCase("FAILURE")) {
                                        lastBuild_result = 0;
                                    }
                                } else {
                                    lastBuild_result = -5;
                                    lastBuildTime = -5.0;
                                }

                                // red and blue both map to 2, notbuilt to 1, disabled to 0; any
                                // other color, such as an animated or yellow value, gives -5, and
                                // a null color keeps the -5 default.
                                if (jobColor != null) {
                                    if(jobColor.equalsIgnoreCase("red")) {
                                        colorHealthCode = 2;
                                    }else if(jobColor.equalsIgnoreCase("blue")) {
                                        colorHealthCode = 2;
                                    }else if(jobColor.equalsIgnoreCase("notbuilt")) {
                                        colorHealthCode = 1;
                                    }else if(jobColor.equalsIgnoreCase("disabled")) {
                                        colorHealthCode = 0;
                                    } else {
                                        colorHealthCode = -5;
                                    }
                                }
                                jobMeasures_ar.add(new Double(colorHealthCode)); //Build_Health -index 0

                                jobMeasures_ar.add(new Double(weatherScore.longValue()));//weather score -index 1

                                ArrayList prevMeasureAr = new ArrayList();
                                double totalBuildsDelta_val = 0;
                                double totalSuccessCountDelta_val = 0;
                                double totalFailuresCountDelta_val = 0;
                                // Deltas stay 0 the first time a job is seen, so the first cycle
                                // reports 0 new builds instead of the whole history.
                                if (prevMeasureHash != null && prevMeasureHash.containsKey(jobName)) {
                                    prevMeasureAr = (ArrayList) prevMeasureHash.get(jobName);
                                    double prev_buildCount = (Double) prevMeasureAr.get(0);
                                    double prev_successCount = (Double) prevMeasureAr.get(1);
                                    double prev_failureCount = (Double) prevMeasureAr.get(2);
                                    // Example: 10 builds stored last cycle and nextBuildNumber 13
                                    // now gives 12 - 10 = 2 new builds.
                                    double b_delta = getDiff(nextBuildNumber - 1, prev_buildCount);
                                    double suc_delta = getDiff(successFromColor.longValue(), prev_successCount);
                                    double fail_delta = getDiff(failuresFromColor.longValue(), prev_failureCount);
                                    totalBuildsDelta_val = b_delta;
                                    totalSuccessCountDelta_val = suc_delta;
                                    totalFailuresCountDelta_val = fail_delta;
                                }

                                // getDiff already floors at 0, so each delta adds to the Summary
                                // totals.
                                if (totalBuildsDelta_val >= 0) {
                                    totalBuilds_val += totalBuildsDelta_val;
                                }
                                if (totalSuccessCountDelta_val >= 0) {
                                    totalSuccessCount_val += totalSuccessCountDelta_val;
                                }
                                if (totalFailuresCountDelta_val >= 0) {
                                    totalFailuresCount_val += totalFailuresCountDelta_val;
                                }

                                jobMeasures_ar.add(Double.valueOf(totalBuildsDelta_val));//total build count - index 2
                                jobMeasures_ar.add(Double.valueOf(totalSuccessCountDelta_val));//success count -index 3
                                jobMeasures_ar.add(Double.valueOf(totalFailuresCountDelta_val));// failure count index - 4
                                long build_count_val = (nextBuildNumber - 1);

                                // Current counts are saved for the next cycle only if some count
                                // is known; a never-built job with -5 counts leaves any earlier
                                // entry unchanged.
                                if(prevMeasureHash != null && (failuresFromColor >= 0 || build_count_val > 0 || successFromColor >= 0)){
                                    ArrayList eachjobMeasures_ar = new ArrayList();
                                    eachjobMeasures_ar.add(new Double(build_count_val));
                                    eachjobMeasures_ar.add(new Double(successFromColor.longValue()));
                                    eachjobMeasures_ar.add(new Double(failuresFromColor.longValue()));
                                    prevMeasureHash.put(jobName, eachjobMeasures_ar);
                                }

                                // Only jobs with a real last build time count toward the Summary
                                // average; -5 values are left out.
                                if (lastBuildTime >= 0) {
                                    lastBuildDurationSum += lastBuildTime;
                                    lastBuildCount++;
                                }

                                jobMeasures_ar.add(new Double(lastBuild_result));//last_build_status -index 5
                                jobMeasures_ar.add(new Double(lastBuildTime));//last_build_time (sec) - index 6
                                // jobAvgBuildTime is not reassigned after its -5.0 start, so index
                                // 7 of a job row is always -5.0.
                                jobMeasures_ar.add(new Double(jobAvgBuildTime));//last_avg_build_time (sec) - index 7

                                jobDetailsHash.put(jobName, jobMeasures_ar);

                                JSONArray allBuildsInfo_arr = (JSONArray) jsonJob.get("builds");
                                if (allBuildsInfo_arr != null && !allBuildsInfo_arr.isEmpty()) {
                                    Iterator itrforBuildDetails = allBuildsInfo_arr.iterator();
                                    // Counters start at 1 so the k-th failure or success met is
                                    // kept while the delta is at least k: with a failure delta of
                                    // 2, the first two FAILURE builds met are kept and the third
                                    // is not.
                                    int failedCount = 1;
                                    int successCount = 1;
                                    while (itrforBuildDetails.hasNext()) {
                                        JSONObject jsonObj = (JSONObject) itrforBuildDetails.next();
                                        if (jsonObj != null) {                                            
                                            String fullDisplayName = (String) jsonObj.get("fullDisplayName");
                                            String _class = (String) jsonObj.get("_class");
                                            String displayName = (String) jsonObj.get("displayName");
                                            String result = (String) jsonObj.get("result");
                                            Long duration = (Long) jsonObj.get("duration");
                                            Long estimatedDuration = (Long) jsonObj.get("estimatedDuration");
                                            Long timestamp = (Long) jsonObj.get("timestamp");
                                            String scmDescription = (String) jsonObj.get("description");
                                            double durationInSec = DEFAULT_MINUS_FIVE_IN_DOUBLE;
                                            double estimatedDurationInSec = DEFAULT_MINUS_FIVE_IN_DOUBLE;
                                            // Zero durations keep -5.0; others are converted from
                                            // milliseconds to seconds.
                                            if (duration.longValue() != 0) {
                                                durationInSec = duration.longValue() / 1000.0;
                                            }
                                            if(estimatedDuration.longValue() != 0){
                                                estimatedDurationInSec = estimatedDuration.longValue() / 1000.0;
                                            }
                                            // Keeps only the simple name after the last dot, for
                                            // example "a.b.C" becomes "C".
                                            if(_class != null && _class.indexOf(".") > -1) {
                                                _class = _class.substring(_class.lastIndexOf(".")+1); 
                                            }
                                            Date currentDate = new Date(timestamp.longValue());
                                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm z");
                                            
                                            // Row layout shared with JenkinsJobsTest_DD: display
                                            // name, class, result, duration, estimated duration,
                                            // formatted start time, description or "-"; all seven
                                            // entries are strings.
                                            ArrayList metaDataDetails_al = new ArrayList();
                                            metaDataDetails_al.add(displayName);
                                            metaDataDetails_al.add(_class);
                                            metaDataDetails_al.add(result);
                                            metaDataDetails_al.add(""+durationInSec);
                                            metaDataDetails_al.add(""+estimatedDurationInSec);
                                            metaDataDetails_al.add(""+sdf.format(currentDate));
                                            if (scmDescription != null) {
                                                metaDataDetails_al.add(scmDescription);
                                            } else {
                                                metaDataDetails_al.add("-");
                                            }
                                            
                                            buildDetails_ar.add(metaDataDetails_al);
                                            // keep only as many builds as the new failures / successes since the last run
                                            if (result != null && result.equalsIgnoreCase("FAILURE")) {

                                                if (totalFailuresCountDelta_val > 0 && totalFailuresCountDelta_val >= failedCount) {
                                                    failedJobBuilds_al.add(metaDataDetails_al);                                                    
                                                }
                                                failedCount++;
                                            } else if (result != null && result.equalsIgnoreCase("SUCCESS")) {
                                                if (totalSuccessCountDelta_val > 0 && totalSuccessCountDelta_val >= successCount) {
                                                    successJobBuilds_al.add(metaDataDetails_al);
                                                }
                                                successCount++;
                                            }
                                        }
                                    }
                                }

                                JSONObject lastBuildInfo_obj = (JSONObject) jsonJob.get("lastBuild");
                                if (lastBuildInfo_obj != null) {
                                                     
                                    String fullDisplayName = (String) lastBuildInfo_obj.get("fullDisplayName");
                                    String _class = (String) lastBuildInfo_obj.get("_class");
                                    String displayName = (String) lastBuildInfo_obj.get("displayName");
                                    // Trimmed before comparing with the stored name, so spacing
                                    // differences do not count as a new build.
                                    displayName = displayName.trim();//strip extra spaces around the build display name. Example : Job Name  #1
                                    String result = (String) lastBuildInfo_obj.get("result");
                                    Long duration = (Long) lastBuildInfo_obj.get("duration");
                                    Long estimatedDuration = (Long) lastBuildInfo_obj.get("estimatedDuration");
                                    Long timestamp = (Long) lastBuildInfo_obj.get("timestamp");
                                    String scmDescription = (String) lastBuildInfo_obj.get("description");
                                    double durationInSec = DEFAULT_MINUS_FIVE_IN_DOUBLE;
                                    double estimatedDurationInSec = DEFAULT_MINUS_FIVE_IN_DOUBLE;
                                    if(duration.longValue() != 0){
                                        durationInSec = duration.longValue()/1000.0;
                                    }
                                    if(estimatedDuration.longValue() != 0){
                                        estimatedDurationInSec = estimatedDuration.longValue()/1000.0;
                                    }
                                    ArrayList latestMetaDataDetails_al = new ArrayList();
                                    boolean addData = false;
                                    // A row is added on the first sighting of a job or when its
                                    // last build display name has changed, for example from "Job
                                    // #7" to "Job #8"; the stored name is updated in both cases.
                                    if(prevMeasureDDHash != null && prevMeasureDDHash.containsKey(jobName)){
                                        String prevJobDisplayName = (String)prevMeasureDDHash.get(jobName);
                                        if(!prevJobDisplayName.equalsIgnoreCase(displayName)){
                                            addData = true;
                                            prevMeasureDDHash.put(jobName, displayName);
                                        }
                                    }else{
                                        addData = true;
                                        prevMeasureDDHash.put(jobName, displayName);
                                    }
                                    
                                    if(addData){
                                        latestMetaDataDetails_al.add(displayName);
                                        latestMetaDataDetails_al.add(_class);
                                        latestMetaDataDetails_al.add(result);
                                        latestMetaDataDetails_al.add(""+durationInSec);
                                        latestMetaDataDetails_al.add(""+estimatedDurationInSec);
                                        Date currentDate = new Date(timestamp.longValue());
                                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm z");
                                        latestMetaDataDetails_al.add(""+sdf.format(currentDate));
                                        if (scmDescription != null) {
                                            latestMetaDataDetails_al.add(scmDescription);
                                        } else {
                                            latestMetaDataDetails_al.add("-");
                                        }
                                        lastBuildDetails_al.add(latestMetaDataDetails_al);
                                    }
                                    
                                    
                                }
                                
                                // Tables get an entry only when there are new builds of that kind,
                                // so a job with no new successes has no key in ddHashtable this
                                // cycle.
                                if (totalSuccessCountDelta_val > 0) {
                                    ddHashtable.put(jobName, successJobBuilds_al);
                                }
                                if (totalFailuresCountDelta_val > 0) {
                                    ddForFailedJobs_ht.put(jobName, failedJobBuilds_al);
                                }
                                if(lastBuildDetails_al != null && lastBuildDetails_al.size() > 0){
                                    ddLastBuild_ht.put(jobName, lastBuildDetails_al);                                                        
                                } 

                            }
                            // Average of the last build times over jobs that had one; for example,
                            // 4.5 s and 1.5 s give 3.0, and 0 when none had a time.
                            double jenkinsJobAvgBuildTime = 0;
                            if ( lastBuildDurationSum > 0 && lastBuildCount > 0) {
                                jenkinsJobAvgBuildTime = (double) lastBuildDurationSum / lastBuildCount;
                            }
                            // Summary row in the same eight-slot layout as a job row: indices 2 to
                            // 4 hold the summed deltas, 7 holds the average, and the slots with no
                            // cluster-wide value hold -5.
                            ArrayList jenkinsGlobalInfo_al = new ArrayList();
                            jenkinsGlobalInfo_al.add(new Double(DEFAULT_MINUS_FIVE_IN_DOUBLE));
                            jenkinsGlobalInfo_al.add(new Double(DEFAULT_MINUS_FIVE_IN_DOUBLE));

                            jenkinsGlobalInfo_al.add(new Double(totalBuilds_val));
                            jenkinsGlobalInfo_al.add(new Double(totalSuccessCount_val));
                            jenkinsGlobalInfo_al.add(new Double(totalFailuresCount_val));
                            jenkinsGlobalInfo_al.add(new Double(DEFAULT_MINUS_FIVE_IN_DOUBLE));

                            jenkinsGlobalInfo_al.add(new Double(DEFAULT_MINUS_FIVE_IN_DOUBLE));
                            jenkinsGlobalInfo_al.add(new Double(jenkinsJobAvgBuildTime));
                            jobDetailsHash.put("Summary", jenkinsGlobalInfo_al);
                        }

                    }
                }
            } else if (responseStatus == 401) {
                logToErrorFile("Error", entity, " Invalid Username or Password -failed to get Jenkins job details");
            } else {
                logToErrorFile("Error", entity, " Failed to get Jenkins job details... URL: " + (jenkinsJobURL) + " Response Status Code: " + responseStatus);
            }

        } catch (Throwable th) {
            logToErrorFile("Exception", entity, " Failed to get Jenkins job details. Msg: " + th.getMessage());
            th.printStackTrace();
        }
        return jobDetailsHash;
    }

    /**
     * Returns current minus previous when the previous value is known (not negative) and the
     * current has not dropped below it, else 0. For example 12 and 10 give 2, 8 and 10 give 0, and
     * a stored -5 gives 0.
     */
    private double getDiff(double current_value, double prev_value) {
            double delta = 0;
            // a counter reset (current below previous) yields 0
            if (prev_value >= 0 && current_value >= prev_value) {
                delta = current_value - prev_value;
            }
            return delta;
    }
}
