/*
 * Holds the monitoring configuration as a Properties table of string values, plus typed fields
 * that the rest of the program reads through getters. initProps fills the table with defaults, and
 * applyBTMProps copies several of those strings into the typed fields through the private setters.
 * handlePropChangesFromTest merges a positional list of new values from the agent. For each
 * incoming value, an is...PropUpdated check validates it, writes it to the table and returns true
 * only when it differs from what is stored; for some keys a setter then refreshes the matching
 * field.
 */
package com.eg.jtm;

import com.eg.apm.APMUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

public final class PropsManager {
    public static final String requestIDSep = " @ ";

    /**
     * Fallback for the four per-period URL limits, used both as their starting value and whenever
     * a setter cannot parse its input.
     */
    private final int defaultLimit = 10;
    private int Max_Slow_URLs = defaultLimit, Max_Error_URLs = defaultLimit, Max_Healthy_URLs = defaultLimit,
            Max_Stalled_URLs = defaultLimit;
    /**
     * Sql_Exec_CutOff is replaced through setSqlExecCutOff, which falls back to 10.0 when its
     * input does not parse.
     */
    private double Meth_Exec_CutOff = 250.00, Sql_Exec_CutOff = 10.00;
    private boolean TraceHealthyURL = false;

    /**
     * Package-visible node id that starts as NONE; setNodeID replaces it only with a non-empty
     * string.
     */
    String BTM_NODE_ID = "NONE";
    private double Slow_URL_Threshold = 4000.00;
    /**
     * Measurement period in milliseconds; it stays 0 until setEgMeasPeriod receives a parsable
     * value that differs from it.
     */
    private long egMeasPeriod;
    /**
     * Always ten times egMeasPeriod, recomputed only when the period actually changes, and 0 until
     * then.
     */
    public long RASwitchOverCutoff;
    private Vector excludeCharsList = new Vector();
    /**
     * Twelve names; this class exposes only their count, through getSubCompNameLength.
     */
    private static final String[] subCompNames = { "ALL_URLS", "SLOW_URLS", "ERROR_URLS", "STALLED_URLS", "SQL",
            "FIRST_ALL", "FIRST_SLOW", "FIRST_ERROR", "FIRST_STALLED", "CPU_TIME", "BLOCK_TIME", "WAIT_TIME" };

    /**
     * The live configuration table: keys are the string constants below, and values stay strings,
     * parsed only when a comparison or setter needs them.
     */
    private Properties BTMProps = new Properties();
    private int URLLevel = 3;
    public int lazyTimeInseconds = 180;
    private long maxTraceLines = 1000;
    /**
     * maxTracePeriod takes pojoTracePeriod's starting value of 10000, and no method of this class
     * assigns either one afterwards.
     */
    private long pojoTracePeriod  = 10000, maxTracePeriod = pojoTracePeriod;
    private long maxSQLTraceCount = 500;
    private int maxExceptionLineCount = 10;
    private int maxMongoDbQueryLimit = 1024;
    private int flowTestQueryCountPerRequest = 100;
    /**
     * 5 * 1000 * 60 = 300000, which is five minutes if read as milliseconds.
     */
    private long flowTestTimeOut = 5 * 1000 * 60;
    private double flowSQLCutOff = 250;
    public static final String STALLED_THRESHOLD_PERIOD = "STALLED_THRESHOLD_PERIOD";
    /**
     * 60 * 1000 = 60000, the same figure as the Stalled_URL_Threshold default that initProps
     * stores.
     */
    private long stalledThreshold = 60 * 1000;
    private int Monitoring_Mode = 1;

    private static final String MAX_SQL_ERROR_QUERY_COUNT = "MAX_SQL_ERROR_QUERY_COUNT";
    private static final String MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT = "MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT";
    private static final String MAX_EXCE_FQEN_CAPTURE_LIMIT = "MAX_EXCE_FQEN_CAPTURE_LIMIT";
    private static final String MAX_EXCE_TRACE_COUNT_LIMIT = "MAX_EXCE_TRACE_COUNT_LIMIT";
    private static final String MAX_POJO_CALL_TRACE_COUNT = "MAX_POJO_CALL_TRACE_COUNT";
    private static final String MAX_POJO_CALL_TRACE_TIME = "MAX_POJO_CALL_TRACE_TIME";
    private static final String MAX_SQL_QUERY_COUNT = "MAX_SQL_QUERY_COUNT";
    private static final String Chars_TO_Exclude = "Chars_TO_Exclude";
    private static final String IGNORE_EXCEPTIONS = "IGNORE_EXCEPTIONS";
    private static final String INCLUDE_EXCEPTIONS = "INCLUDE_EXCEPTIONS";
    private static final String MAX_EXCEPTION_TRACE_LINE_COUNT = "MAX_EXCEPTION_TRACE_LINE_COUNT";
    private static final String MAX_DD_QUERY_COUNT_PER_REQUEST = "MAX_DD_QUERY_COUNT_PER_REQUEST";
    private static final String MAX_FLOW_TEST_TIME_OUT_PERIOD = "MAX_FLOW_TEST_TIME_OUT_PERIOD";
    private static final String MAX_POINTCUT_LIMIT = "MAX_POINTCUT_LIMIT";
    private static final String RECURSION_TRACE_LIMIT = "RECURSION_TRACE_LIMIT";
    private static final String SHOW_CALLGRAPH_IN_LOG = "SHOW_CALLGRAPH_IN_LOG";
    private static final String MAX_MONGODB_QUERY_LENGTH = "MAX_MONGODB_QUERY_LENGTH";

    private static final String MONITORING_MODE = "Monitoring_Mode";
    private static final String MAX_URL_SEGMENTS = "Max_URL_Segments";
    private static final String EXCLUDED_PATTERNS = "Excluded_Patterns";
    private static final String MANUAL_EXCLUDED_PATTERNS = "Manual_Excluded_Patterns";
    private static final String SLOW_URL_THRESHOLD = "Slow_URL_Threshold";
    private static final String STALLED_URL_THRESHOLD = "Stalled_URL_Threshold";

    private static final String METHOD_EXEC_CUTOFF = "Method_Exec_CutOff";
    private static final String SQL_EXEC_CUTOFF = "SQL_Exec_CutOff";
    private static final String MAX_SLOW_URLS_PER_TEST_PERIOD = "Max_Slow_URLs_Per_Test_Period";
    private static final String MAX_ERROR_URLS_PER_TEST_PERIOD = "Max_Error_URLs_Per_Test_Period";
    private static final String MAX_HEALTHY_URLS_PER_TEST_PERIOD = "Max_Healthy_URLs_Per_Test_Period";
    private static final String MAX_STALLED_URLS_PER_TEST_PERIOD = "Max_Stalled_URLs_Per_Test_Period";
    private static final String HEALTHY_URL_TRACE = "Healthy_URL_Trace";
    private static final String EGMEASPERIOD = "egMeasPeriod";
    private static final String URL_PATTERNS = "URL_Patterns";
    public static final String OFFLOAD_GUID = "COMPONENT_GUID";
    public static final String OFFLOAD_NODE_ID = "NODE_ID";

    private static final String MAX_AUTO_GROUPED_URLS = "MAX_AUTO_GROUPED_URLS";
    private static final String MAX_MANUAL_GROUPED_URLS = "MAX_MANUAL_GROUPED_URLS";
    private final int defaultLimit4GroupedURL = 50;
    /**
     * Both grouped-URL limits start at 50; their setters return to defaultLimit4GroupedURL when a
     * value is zero, negative or unparsable.
     */
    private int maxLimit4AutoGroupedURL = 50, maxLimit4ManualGroupedURL = defaultLimit4GroupedURL;

    private static final String HTTP_STATUS_CODE = "HTTP_STATUS_CODE";
    private static final String HTTP_COOKIES = "HTTP_COOKIES";
    private static final String HTTP_HEADERS = "HTTP_HEADERS";
    private static final String TRACK_CPU_TIME = "TRACK_CPU_TIME";
    private static final String TRACK_BLOCKED_WAITED_TIME = "TRACK_BLOCKED_WAITED_TIME";
    /**
     * Comma-separated wildcard list covering font, image, audio, video, stylesheet, script and
     * icon file extensions, plus one path prefix; it seeds both the automatic and the manual
     * exclusion keys, and some extensions appear twice.
     */
    private static final String DEFAULT_EXCLUDED_URL = "*.ttf,*.otf,*.woff,*.woff2,*.eot,*.cff,*.afm,*.lwfn,*.ffil,*.fon,*.pfm,*.pfb,*.std,*.pro,*.xsf,*.jpg,*.jpeg,*.jpe,*.jif,*.jfif,*.jfi,*.jp2,*.j2k,*.jpf,*.jpx,*.jpm,*.jxr,*.hdp,*.wdp,*.mj2,*.webp,*.gif,*.png,*.apng,*.mng,*.tiff,*.tif,*.xbm,*.bmp,*.dib,*.svg,*.svgz,*.mpg,*.mpeg,*.mpeg2,*.avi,*.wmv,*.mov,*.rm,*.ram,*.swf,*.flv,*.ogg,*.webm,*.mp4,*.ts,*.mid,*.midi,*.rm,*.ram,*.wma,*.aac,*.wav,*.ogg,*.mp3,*.mp4,*.css,*.js,*.ico,*.cur,/egurkha*";
    public Vector autoFilteredPatternsList = new Vector(), manualFilteredPatternsList = new Vector();

    protected static String logPrefix = "PropsManager";
    /**
     * Prefix "[PropsManager]" placed in front of every log line this class writes.
     */
    protected static String loggerDispStr = "[" + logPrefix + "]";

    /**
     * Clears the table and reloads every default, so any value merged earlier is lost. Only the
     * table changes here; the typed fields keep their current values until applyBTMProps copies
     * the strings across.
     */
    public void initProps() {
        BTMProps.clear();
        BTMProps.put(MONITORING_MODE, "1");
        BTMProps.put(MAX_URL_SEGMENTS, "3");
        BTMProps.put(EXCLUDED_PATTERNS, DEFAULT_EXCLUDED_URL);
        BTMProps.put(SLOW_URL_THRESHOLD, "4000.0");
        BTMProps.put(STALLED_URL_THRESHOLD, "60000.0");
        BTMProps.put(METHOD_EXEC_CUTOFF, "250.0");
        BTMProps.put(SQL_EXEC_CUTOFF, "10.0");
        BTMProps.put(MAX_SLOW_URLS_PER_TEST_PERIOD, "10");
        BTMProps.put(MAX_ERROR_URLS_PER_TEST_PERIOD, "10");
        BTMProps.put(MAX_STALLED_URLS_PER_TEST_PERIOD, "10");
        BTMProps.put(MAX_HEALTHY_URLS_PER_TEST_PERIOD, "10");
        BTMProps.put(HEALTHY_URL_TRACE, "false");
        BTMProps.put(EGMEASPERIOD, "300");
        BTMProps.put(MANUAL_EXCLUDED_PATTERNS, DEFAULT_EXCLUDED_URL);
        BTMProps.put(OFFLOAD_NODE_ID, "None");
        BTMProps.put(URL_PATTERNS, "None");
        BTMProps.put(MAX_POJO_CALL_TRACE_COUNT, "1000");
        BTMProps.put(MAX_POJO_CALL_TRACE_TIME, "10");
        BTMProps.put(RECURSION_TRACE_LIMIT, "1000");
        BTMProps.put(MAX_POINTCUT_LIMIT , "1000");
        BTMProps.put(MAX_EXCEPTION_TRACE_LINE_COUNT , "10");
        BTMProps.put(INCLUDE_EXCEPTIONS , "None");
        BTMProps.put(IGNORE_EXCEPTIONS , "None");
        // The Java literal here is a single backslash character.
        BTMProps.put(Chars_TO_Exclude , "\\");
        BTMProps.put(MAX_AUTO_GROUPED_URLS , "50");
        BTMProps.put(MAX_MANUAL_GROUPED_URLS , "50");
        BTMProps.put(MAX_SQL_QUERY_COUNT , "500");
        BTMProps.put(HTTP_STATUS_CODE , "false");
        BTMProps.put(HTTP_COOKIES , "false");
        BTMProps.put(HTTP_HEADERS , "false");
        BTMProps.put(TRACK_CPU_TIME, "false");
        BTMProps.put(TRACK_BLOCKED_WAITED_TIME, "false");
        BTMProps.put(MAX_MONGODB_QUERY_LENGTH, "1024");
        BTMProps.put(MAX_SQL_ERROR_QUERY_COUNT, "10");
        BTMProps.put(MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT, "5");
        BTMProps.put(MAX_EXCE_FQEN_CAPTURE_LIMIT, "100");
        BTMProps.put(MAX_EXCE_TRACE_COUNT_LIMIT, "1000");
    }

    /**
     * Returns the table itself rather than a copy, so callers that load into it or edit it change
     * what later update checks compare against.
     */
    public Properties getBTMprops() {
        return BTMProps;
    }

    // Applies the property values received from the agent, given in a fixed positional order
    @SuppressWarnings("rawtypes")
    public void handlePropChangesFromTest(ArrayList bufferList, String client) {
        // Entries are applied one key at a time, so an exception part-way through leaves the
        // earlier keys already updated. Indexes 0 to 22 are read with no guard: the list must hold
        // at least 23 String entries, or get or the cast throws out of this method. A null client
        // also throws at the equals call below.
        APMUtils.btmLogger.info("{} Received props from agent: {} from {}", loggerDispStr, bufferList, client);
        boolean isBusTrans = false;
        // The client name selects between two layouts, which differ only at indexes 1, 2 and 21.
        if (client.equals("BusinessTransTest")) {
            isBusTrans = true;
        }
        int bufferListSize = bufferList.size();
        // Entries 0 to 25 form the base layout. Offsets 26 onward are read only when the list is
        // longer than 26, so a list of exactly 26 entries skips the extended block.
        int UPDATE_THRESHOLD = 26;

        // A key whose if has an empty body is only written to the table; no typed field is
        // refreshed for it here.
        if (isIntegerPropUpdated(MONITORING_MODE, (String) bufferList.get(0))) {
        }
        if (isBusTrans) {
            if (isIntegerPropUpdated(MAX_URL_SEGMENTS, (String) bufferList.get(1))) {
            }
        } else {
            // Patterns pass through cleanupPatternStr first. A null result is ignored, and a
            // result with no valid piece comes back empty and is refused as blank.
            if (isStringPropUpdated(URL_PATTERNS, cleanupPatternStr((String) bufferList.get(1), true))) {
            }
        }

        if (isBusTrans) {
            // Exclusion lists are de-duplicated before storing: the business-transaction client
            // writes EXCLUDED_PATTERNS, and every other client writes MANUAL_EXCLUDED_PATTERNS.
            if (isStringPropUpdated(EXCLUDED_PATTERNS, cleanupFilteredPatternStr((String) bufferList.get(2)))) {
            }
        } else {
            if (isStringPropUpdated(MANUAL_EXCLUDED_PATTERNS, cleanupFilteredPatternStr((String) bufferList.get(2)))) {
            }
        }

        // Thresholds are compared as numbers, so an incoming 4000 against a stored 4000.0 is no
        // change, and the stored text stays as it was.
        if (isDoublePropUpdated(SLOW_URL_THRESHOLD, (String) bufferList.get(3))) {
        }
        if (isDoublePropUpdated(STALLED_URL_THRESHOLD, (String) bufferList.get(4))) {
        }
        if (isDoublePropUpdated(METHOD_EXEC_CUTOFF, (String) bufferList.get(5))) {
        }

        // From here on, the check stores the new string, and only on a real change does the
        // matching setter re-parse that same string into its typed field; an unchanged value
        // leaves the field alone.
        String value = (String) bufferList.get(6);
        if (isDoublePropUpdated(SQL_EXEC_CUTOFF, value)) {
            setSqlExecCutOff(value);
        }
        value = (String) bufferList.get(7);
        if (isIntegerPropUpdated(MAX_SLOW_URLS_PER_TEST_PERIOD, value)) {
            setMaxSlowURLs(value);
        }
        value = (String) bufferList.get(8);
        if (isIntegerPropUpdated(MAX_ERROR_URLS_PER_TEST_PERIOD, value)) {
            setMaxErrorURLs(value);
        }
        value = (String) bufferList.get(9);
        if (isIntegerPropUpdated(MAX_HEALTHY_URLS_PER_TEST_PERIOD, value)) {
            setHealthyURLs(value);
        }
        value = (String) bufferList.get(10);
        if (isIntegerPropUpdated(MAX_STALLED_URLS_PER_TEST_PERIOD, value)) {
            setMaxStalledURLs(value);
        }
        value = (String) bufferList.get(11);
        // This is an exact string comparison, so True against a stored true counts as a change;
        // setHealthyUrlTrace then accepts either case.
        if (isStringPropUpdated(HEALTHY_URL_TRACE, value)) {
            setHealthyUrlTrace(value);
        }
        value = (String) bufferList.get(12);
        // A change here also recomputes RASwitchOverCutoff inside setEgMeasPeriod.
        if (isLongPropUpdated(EGMEASPERIOD, value)) {
            setEgMeasPeriod(value);
        }
        if (isLongPropUpdated(MAX_POJO_CALL_TRACE_COUNT , (String) bufferList.get(13))) {
        }
        if (isIntegerPropUpdated(MAX_POJO_CALL_TRACE_TIME , (String) bufferList.get(14))) {
        }
        if (isLongPropUpdated(RECURSION_TRACE_LIMIT , (String) bufferList.get(15))) {
        }
        if (isLongPropUpdated(MAX_POINTCUT_LIMIT , (String) bufferList.get(16))) {
        }
        if (isIntegerPropUpdated(MAX_EXCEPTION_TRACE_LINE_COUNT , (String) bufferList.get(17))) {
        }
        if (isStringPropUpdated(INCLUDE_EXCEPTIONS , (String) bufferList.get(18))) {
        }
        if (isStringPropUpdated(IGNORE_EXCEPTIONS , (String) bufferList.get(19))) {
        }
        if (isStringPropUpdated(Chars_TO_Exclude ,  (String) bufferList.get(20))) {
        }
        // Index 21 is the automatic grouped-URL limit for the business-transaction client and the
        // manual limit for every other client.
        if (isBusTrans){
            value = (String) bufferList.get(21);
            if (isIntegerPropUpdated(MAX_AUTO_GROUPED_URLS, value)) {
                setMaxLimit4AutoGroupedURL(value);
            }
        } else {
            value = (String) bufferList.get(21);
            if (isIntegerPropUpdated(MAX_MANUAL_GROUPED_URLS, value)) {
                setMaxLimit4ManualGroupedURL(value);
            }
        }
        if (isIntegerPropUpdated(MAX_SQL_QUERY_COUNT ,  (String) bufferList.get(22))) {
        }
        // Indexes 23 to 25 each have their own guard, so a list that ends early logs one warning
        // per missing entry and leaves that key's stored value unchanged.
        try {
            if (isStringPropUpdated(HTTP_STATUS_CODE ,  (String) bufferList.get(23))) {
            }
        } catch (Exception e) {
            APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"",
                    loggerDispStr, HTTP_STATUS_CODE);
        }

        try {
            if (isStringPropUpdated(HTTP_COOKIES ,  (String) bufferList.get(24))) {
            }
        } catch (Exception e) {
            APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"",
                    loggerDispStr, HTTP_COOKIES);
        }

        try {
            value = (String) bufferList.get(25);
            if (isStringPropUpdated(HTTP_HEADERS ,  value)) {
            }
        } catch (Exception e) {
            APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"",
                    loggerDispStr, HTTP_HEADERS);
        }

        if (bufferListSize > UPDATE_THRESHOLD) {
            // offset walks from 26 to 33, one key per step, and each read has its own try so that
            // entries present before a short end are still applied. For example, a list of 30
            // entries updates the keys at 26 to 29 and logs a warning for each of 30 to 33.
            int offset = UPDATE_THRESHOLD;
            try {
                value = (String) bufferList.get(offset);
                // A dash only suppresses this log line; it still goes through the string check
                // below and can be stored for TRACK_CPU_TIME.
                if (!value.equalsIgnoreCase("-")) {
                    APMUtils.btmLogger.info("{} eG Agent Version is 6.3 or higher !!!.", loggerDispStr);
                }
                if (isStringPropUpdated(TRACK_CPU_TIME ,  value)) {
                    BTMProps.put(TRACK_CPU_TIME, value);
                }
            } catch (Exception e) {
                APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"",
                        loggerDispStr, TRACK_CPU_TIME);
            }
            offset++;
            try{
                if (isStringPropUpdated(TRACK_BLOCKED_WAITED_TIME , (String) bufferList.get(offset))) {
                }
            } catch (Exception e) {
                APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"",
                        loggerDispStr, TRACK_BLOCKED_WAITED_TIME);
            }

            offset++;
            try{
                if (isIntegerPropUpdated(MAX_MONGODB_QUERY_LENGTH , (String) bufferList.get(offset))) {
                }
            } catch (Exception e) {
                APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"",
                        loggerDispStr, MAX_MONGODB_QUERY_LENGTH);
            }
            offset++;
            try{
                if (isIntegerPropUpdated(MAX_SQL_ERROR_QUERY_COUNT , (String) bufferList.get(offset))) {
                }
            } catch (Exception e) {
                APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"",
                        loggerDispStr, MAX_SQL_ERROR_QUERY_COUNT);
            }

            offset++;
            try{
                if (isIntegerPropUpdated(MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT , (String) bufferList.get(offset))) {
                }
            } catch (Exception e) {
                APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"",
                        loggerDispStr, MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT);
            }

            offset++;
            try{
                if (isIntegerPropUpdated(MAX_EXCE_FQEN_CAPTURE_LIMIT , (String) bufferList.get(offset))) {
                }
            } catch (Exception e) {
                APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"",
                        loggerDispStr, MAX_EXCE_FQEN_CAPTURE_LIMIT);
            }

            offset++;
            try{
                if (isIntegerPropUpdated(MAX_EXCE_TRACE_COUNT_LIMIT , (String) bufferList.get(offset))) {
                }
            } catch (Exception e) {
                APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"",
                        loggerDispStr, MAX_EXCE_TRACE_COUNT_LIMIT);
            }

            offset ++;
            try {
                value = (String) bufferList.get(offset);
                // The node id is written straight into the table, blank or not, before the
                // comparison runs.
                BTMProps.setProperty(OFFLOAD_NODE_ID, value);
                if (isStringPropUpdated(OFFLOAD_NODE_ID, value)) {
                }
            } catch (Exception e) {
                APMUtils.btmLogger.warn("{} Problem while getting value for {} , Assigning default value of \"None\"",
                        loggerDispStr, OFFLOAD_NODE_ID);
            }

        }
    }

    /**
     * Pushes table strings into the typed fields through the same setters that updates use. Called
     * first after initProps, it sets the SQL cutoff to 10.0, each URL limit to 10 and healthy
     * tracing off, gives a period of 300000 ms with a switchover cutoff of 3000000 ms, and sets
     * both grouped limits to 50.
     */
    public void applyBTMProps() {
        setSqlExecCutOff(BTMProps.getProperty(SQL_EXEC_CUTOFF));
        setMaxSlowURLs(BTMProps.getProperty(MAX_SLOW_URLS_PER_TEST_PERIOD));
        setMaxErrorURLs(BTMProps.getProperty(MAX_ERROR_URLS_PER_TEST_PERIOD));
        setHealthyURLs(BTMProps.getProperty(MAX_HEALTHY_URLS_PER_TEST_PERIOD));
        setMaxStalledURLs(BTMProps.getProperty(MAX_STALLED_URLS_PER_TEST_PERIOD));
        setHealthyUrlTrace(BTMProps.getProperty(HEALTHY_URL_TRACE));
        setEgMeasPeriod(BTMProps.getProperty(EGMEASPERIOD));
        setMaxLimit4AutoGroupedURL(BTMProps.getProperty(MAX_AUTO_GROUPED_URLS));
        setMaxLimit4ManualGroupedURL(BTMProps.getProperty(MAX_MANUAL_GROUPED_URLS));
    }

    /**
     * True only for an existing regular file of non-zero length; null, a directory or an empty
     * file gives false.
     */
    public boolean isPropsFileValid(File propFile) {
        if(propFile != null) {
            return (propFile.exists() && propFile.isFile() && propFile.length() != 0);
        }
        return false;
    }

    /**
     * Stores val only when it is non-empty and differs exactly, case included, from the stored
     * value, and returns true just in that case. Null returns false without logging, an empty
     * string logs a warning, and a whitespace-only string counts as non-empty.
     */
    private boolean isStringPropUpdated(String propName, String val) {
        if (val == null) {
            return false;
        }
        if (val.length() != 0) {
            if (!val.equals(BTMProps.getProperty(propName))) {
                BTMProps.setProperty(propName, val);
                APMUtils.btmLogger.info("{} Updated param {} with {} ", loggerDispStr, propName, val);
                return true;
            }
            return false;
        }
        APMUtils.btmLogger.warn("{} Cannot update property {} with blank value.", loggerDispStr, propName);
        return false;
    }

    /**
     * Parses the incoming and stored strings with APMUtils.String2Double and, when the numbers
     * differ, stores the incoming text as sent. A parsed value of -1 or below is refused with a
     * warning and the stored value kept; zero is accepted.
     */
    private boolean isDoublePropUpdated(String propName, String val) {
        if (val == null) {
            return false;
        }
        double objtemp = APMUtils.String2Double(val);
        String prevVal = BTMProps.getProperty(propName);
        if (objtemp > -1) {
            if (objtemp != APMUtils.String2Double(prevVal)) {
                BTMProps.setProperty(propName, val);
                APMUtils.btmLogger.info("{} Updated prop {} with {}", loggerDispStr, propName, val);
                return true;
            }
            return false;
        }
        APMUtils.btmLogger.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ", propName,
                val, prevVal);
        return false;
    }

    /**
     * Follows the same rule as isDoublePropUpdated, using APMUtils.String2Long: a value above -1
     * that differs numerically is stored, and the method returns true.
     */
    private boolean isLongPropUpdated(String propName, String val) {
        if (val == null) {
            return false;
        }
        long objtemp = APMUtils.String2Long(val);
        String prevVal = BTMProps.getProperty(propName);
        if (objtemp > -1) {
            if (objtemp != APMUtils.String2Long(prevVal)) {
                BTMProps.setProperty(propName, val);
                APMUtils.btmLogger.info("{} Updated prop {} with {}", loggerDispStr, propName, val);
                return true;
            }
            return false;
        }
        APMUtils.btmLogger.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ", propName,
                val, prevVal);
        return false;
    }

    /**
     * Follows the same rule using APMUtils.String2Integer. For example, with 10 stored, an
     * incoming 25 is stored and true is returned, while an incoming -5 logs a warning and keeps
     * 10.
     */
    private boolean isIntegerPropUpdated(String propName, String val) {
        if (val == null) {
            return false;
        }
        int objtemp = APMUtils.String2Integer(val);
        String prevVal = BTMProps.getProperty(propName);
        if (objtemp > -1) {
            if (objtemp != APMUtils.String2Integer(prevVal)) {
                BTMProps.setProperty(propName, val);
                APMUtils.btmLogger.info("{} Updated prop {} with {}", loggerDispStr, propName, val);
                return true;
            }
            return false;
        }
        APMUtils.btmLogger.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ", propName,
                val, prevVal);
        return false;
    }

    /**
     * Returns a comma list with blank pieces and exact repeats removed, in their original order.
     * Null becomes None, and a None value in any case, with surrounding spaces allowed, is
     * returned as given. Example: *.css,,*.js,*.css gives *.css,*.js. Pieces are compared
     * untrimmed, so *.js and a space-prefixed *.js both survive.
     */
    private String cleanupFilteredPatternStr(String pattern) {
        if (pattern == null) {
            return "None";
        }
        if (pattern.trim().equalsIgnoreCase("None")) {
            return pattern;
        }
        // split already drops trailing empty strings; the loop below skips the inner ones.
        String[] patterns = pattern.split(",");
        StringBuffer newPattern = new StringBuffer();
        ArrayList newPatternList = new ArrayList();

        for (int i = 0; i < patterns.length; i++) {
            String patternTemp = patterns[i];
            if (patternTemp == null || patternTemp.trim().length() <= 0 || newPatternList.contains(patternTemp)) {
                continue;
            }
            newPatternList.add(patternTemp);
            if (newPattern.length() == 0) {
                newPattern.append(patternTemp);
            } else {
                newPattern.append(",").append(patternTemp);
            }
        }
        newPatternList.clear();
        return newPattern.toString();
    }

    /**
     * Keeps only the pieces that ValidateSyntax accepts, joined by commas in their original order;
     * for example, a:b,c,d:e:f gives a:b. Null returns null, and with checkForNone set a None
     * value in any case is returned untouched. If no piece survives, the result is empty.
     */
    private String cleanupPatternStr(String pattern, boolean checkForNone) {
        if (pattern == null) {
            return null;
        }

        if (checkForNone && pattern.trim().equalsIgnoreCase("None")) {
            return pattern;
        }

        String[] patterns = pattern.split(",");
        StringBuffer newPattern = new StringBuffer();
        for (int i = 0; i < patterns.length; i++) {
            if (ValidateSyntax(patterns[i])) {
                if (newPattern.length() == 0)
                    newPattern.append(patterns[i]);
                else
                    newPattern.append(",").append(patterns[i]);
            }
        }
        return newPattern.toString();

    }

    // A pattern is valid when it contains exactly one ':'
    private boolean ValidateSyntax(String pattern) {
        // The search for a second colon starts just after the first one, so :x and x: both pass; a
        // null pattern throws NullPointerException.
        boolean au = false;
        int i = pattern.indexOf(':');
        int j;
        if (i != -1) {
            j = pattern.substring(i + 1).indexOf(':');
            if (j == -1)
                au = true;
        }
        return au;
    }

    public double getSQLExecCutOff() {
        return Sql_Exec_CutOff;
    }

    public void setSQLExecCutOff(double sqlExecCutOff) {
        Sql_Exec_CutOff = sqlExecCutOff;
    }

    public long getMaxTracePeriod() {
        return maxTracePeriod;
    }

    /**
     * Any case of true turns tracing on; null or any other text turns it off.
     */
    public void setHealthyUrlTrace(String flag) {
        if (flag != null && flag.equalsIgnoreCase("true")) {
            TraceHealthyURL = true;
            APMUtils.btmLogger.info("{} Healthy URL Tracing flag set to true", loggerDispStr);
        } else {
            TraceHealthyURL = false;
            APMUtils.btmLogger.info("{} Healthy URL Tracing flag set to false", loggerDispStr);
        }

    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for bad text, so both fall
     * back to 10. Any parsable int, including zero or a negative number, is taken as it is.
     */
    private void setHealthyURLs(String healthyURLs) {
        try {
            Max_Healthy_URLs = Integer.parseInt(healthyURLs);
        } catch (NumberFormatException nfe) {
            Max_Healthy_URLs = defaultLimit;
        }
        APMUtils.btmLogger.info("{} Maximum number of Healthy URLs  set to {} ", loggerDispStr, getHelathyURLs());
    }

    public int getHelathyURLs() {
        return Max_Healthy_URLs;
    }

    public int getMaxSlowURLs() {
        return Max_Slow_URLs;
    }

    public int getMaxStalledURLs() {
        return Max_Stalled_URLs;
    }

    /**
     * Uses the same parse-or-10 rule as setHealthyURLs, without a log line.
     */
    private void setMaxStalledURLs(String value) {
        try {
            Max_Stalled_URLs = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            Max_Stalled_URLs = defaultLimit;
        }
    }

    /**
     * Uses the same parse-or-10 rule as setHealthyURLs, without a log line.
     */
    private void setMaxSlowURLs(String slowURLs) {

        try {
            Max_Slow_URLs = Integer.parseInt(slowURLs);
        } catch (NumberFormatException nfe) {
            Max_Slow_URLs = defaultLimit;
        }
    }

    public int getMaxErrorURLs() {
        return Max_Error_URLs;
    }

    /**
     * Uses the same parse-or-10 rule as setHealthyURLs, then logs the resulting limit.
     */
    private void setMaxErrorURLs(String errorURLs) {
        try {
            Max_Error_URLs = Integer.parseInt(errorURLs);
        } catch (NumberFormatException nfe) {
            Max_Error_URLs = defaultLimit;
        }
        APMUtils.btmLogger.info("{} Maximum number of Error URLs  set to {} ", loggerDispStr, getMaxErrorURLs());
    }

    public boolean isTraceHealthyURL() {
        return TraceHealthyURL;
    }

    /**
     * Double.parseDouble throws NullPointerException for null, unlike Integer.parseInt, which is
     * why both exceptions are caught; either one sets the cutoff to 10.0.
     */
    private void setSqlExecCutOff(String value) {
        try {
            double sqlExecCutOffValue = Double.parseDouble(value);
            setSQLExecCutOff(sqlExecCutOffValue);
            APMUtils.btmLogger.info("{} SQL execution cutoff parsed and set to {} milliseconds", loggerDispStr,
                    sqlExecCutOffValue);
        } catch (NumberFormatException | NullPointerException e) {
            setSQLExecCutOff(10.0);
        }
    }

    /**
     * Only a non-empty string replaces BTM_NODE_ID; null or empty input leaves it unchanged and
     * logs a warning.
     */
    private void setNodeID(String nodeid) {
        if (nodeid != null && nodeid.length() != 0) {
            BTM_NODE_ID = nodeid;
            APMUtils.btmLogger.info("{} Node is assigned with an ID: {}", loggerDispStr, BTM_NODE_ID);
        } else {
            APMUtils.btmLogger.warn("{} Node is not able to assign with the given input: {}", loggerDispStr, nodeid);
        }
    }

    /**
     * When the period in milliseconds differs from the current one, both fields are replaced: 300
     * gives 300000 ms and a switchover cutoff of 3000000 ms. A repeat of the same period only
     * logs, and unparsable input changes nothing.
     */
    private void setEgMeasPeriod(String time) {
        long tempEgMeasPeriod, prevEgMeasPeriod = egMeasPeriod;
        try {
            // the agent sends the period in seconds
            tempEgMeasPeriod = Long.parseLong(time) * 1000;
            if ( tempEgMeasPeriod == prevEgMeasPeriod) {
                APMUtils.btmLogger.info("{} Both Current Measure Period and Measure Period from eG Agent are same", loggerDispStr);
            } else {
                egMeasPeriod = tempEgMeasPeriod;
                RASwitchOverCutoff = 10 * egMeasPeriod;
                APMUtils.btmLogger.info("{} Registered Agent Switchover cut off is {} ms ", loggerDispStr, RASwitchOverCutoff);
            }
        } catch (NumberFormatException e) {
        }
    }

    public long getEgMeasPeriod() {
        return egMeasPeriod;
    }

    public int getURLLevel() {
        return URLLevel;
    }

    public void setURLLevel(int level) {
        URLLevel = level;
    }

    public int getMaxLimit4AutoGroupedURL(){
        return maxLimit4AutoGroupedURL;
    }

    /**
     * Null or empty input leaves the limit unchanged. A positive number replaces it; zero or a
     * negative number resets it to 50, and unparsable text resets it to 50 with a warning. The
     * final value is logged each time.
     */
    private void setMaxLimit4AutoGroupedURL(String limit){
        int propValue =-1;
        if (limit != null && limit.length() > 0){
            try {
                propValue = Integer.parseInt(limit);
                if (propValue > 0) {
                    if (getMaxLimit4AutoGroupedURL() != propValue){
                        maxLimit4AutoGroupedURL = propValue;
                    }
                } else {
                    APMUtils.btmLogger.warn("{} Assigned {} Value is less than zero.", loggerDispStr, MAX_AUTO_GROUPED_URLS );
                    maxLimit4AutoGroupedURL = defaultLimit4GroupedURL;
                }
            } catch (Exception ex) {
                APMUtils.btmLogger.warn("{} {} Value is invalid. Assigning default Value {} ",loggerDispStr,  MAX_AUTO_GROUPED_URLS, defaultLimit4GroupedURL);
                maxLimit4AutoGroupedURL = defaultLimit4GroupedURL;
            }
        }
        APMUtils.btmLogger.info("{} Assinging MAX_AUTO_GROUPED_URLS : {}", loggerDispStr, maxLimit4AutoGroupedURL);
    }

    public int getMaxLimit4ManualGroupedURL(){
        return maxLimit4ManualGroupedURL;
    }

    /**
     * Applies the same rules as setMaxLimit4AutoGroupedURL, this time to the manual grouped-URL
     * limit.
     */
    private void setMaxLimit4ManualGroupedURL(String limit){
        int propValue =-1;
        if (limit != null && limit.length() > 0){
            try {
                propValue = Integer.parseInt(limit);
                if (propValue > 0) {
                    if (getMaxLimit4ManualGroupedURL() != propValue){
                        maxLimit4ManualGroupedURL = propValue;
                    }
                } else {
                    APMUtils.btmLogger.warn("{} Assigned {} Value is less than zero.", loggerDispStr, MAX_MANUAL_GROUPED_URLS);
                    maxLimit4ManualGroupedURL = defaultLimit4GroupedURL;
                }
            } catch (Exception ex) {
                APMUtils.btmLogger.warn("{} {} Value is invalid.Assigning default Value {} ",loggerDispStr,  MAX_MANUAL_GROUPED_URLS, defaultLimit4GroupedURL);
                maxLimit4ManualGroupedURL = defaultLimit4GroupedURL;
            }
        }
        APMUtils.btmLogger.info("{} Assinging MAX_MANUAL_GROUPED_URLS : {}", loggerDispStr, limit);
    }
    /**
     * Returns 12, the size of subCompNames.
     */
    public static int getSubCompNameLength(){
        return subCompNames.length;
    }

    /**
     * Returns -1 for text that is not a number, so a genuine -1 and a failure look the same;
     * Double.parseDouble throws NullPointerException for null, and that exception leaves this
     * method.
     */
    public static double String2Double(String value){
        double retValue = -1;
        try{
            retValue = Double.parseDouble(value);
        }
        catch (NumberFormatException ex){
            APMUtils.btmLogger.warn("{} Obtained invalid double value {} {} ",loggerDispStr,value ,ex);
        }
        return retValue;
    }

    /**
     * Returns -1 for null or unparsable text, because Long.parseLong reports both as
     * NumberFormatException; a real input of -1 gives the same result.
     */
    public static long String2Long(String value){
        long retValue = -1;
        try{
            retValue = Long.parseLong(value);
        }
        catch (NumberFormatException ex){
            APMUtils.btmLogger.warn("{} Obtained invalid long value {} {} ",loggerDispStr,value ,ex);
        }
        return retValue;
    }

    /**
     * Uses the same -1 fallback as String2Long, within int range; text beyond that range, such as
     * 3000000000, also yields -1.
     */
    public static int String2Integer(String value){
        int retValue = -1;
        try{
            retValue = Integer.parseInt(value);
        }
        catch (NumberFormatException ex){
            APMUtils.btmLogger.warn("{} Obtained invalid int value {} {} ",loggerDispStr,value ,ex);
        }
        return retValue;
    }

    /**
     * Wall-clock time in milliseconds since the epoch.
     */
    public static long getTimeStamp(){
        return System.currentTimeMillis();
    }
}
