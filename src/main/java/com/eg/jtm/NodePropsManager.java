/*
 * Keeps a node's tracing configuration in two layers: a Properties table of raw string settings,
 * filled with defaults by initProps, and typed fields that the getters expose.
 * handlePropChangesFromTest reads a positional list of strings from the agent and runs each entry
 * through the matching is*PropUpdated check. That check stores the string only when it is
 * non-blank, valid and different, and for some keys a private setter then parses it into the typed
 * field. applyBTMProps copies a fixed set of stored strings into the typed fields, so those fields
 * reflect the table only after it runs. Pattern lists are cleaned up before they are compared.
 */
package com.eg.jtm;

import com.eg.apm.APMUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

public class NodePropsManager
{

	// Tracing Configuration variables
	private final int defaultLimit = 10;
	/**
	 * Per-period caps on reported URLs; each setter falls back to defaultLimit (10) when its text
	 * does not parse as an int.
	 */
	private int Max_Slow_URLs = defaultLimit;
	private int Max_Error_URLs = defaultLimit;
	private int Max_Healthy_URLs = defaultLimit;
	private int Max_Stalled_URLs = defaultLimit;
	
	private double Meth_Exec_CutOff = 250;
	/**
	 * In milliseconds, per the setter's log; setSqlExecCutOff falls back to 10 when the text is
	 * null or not a number.
	 */
	private double Sql_Exec_CutOff = 10;
	private boolean TraceHealthyURL = false;
	String BTM_NODE_ID = "NONE";
	/**
	 * Starts at 4000, but setSlowURLThreshold falls back to 3000, not to this value, when parsing
	 * fails.
	 */
	private double Slow_URL_Threshold = 4000;	
	/**
	 * Zero until setEgMeasPeriod first accepts a new period; that setter then makes it ten times
	 * egMeasPeriod, e.g. 300 seconds gives 300000 ms and a cutoff of 3000000 ms.
	 */
	public long RASwitchOverCutoff;
	/**
	 * Held in milliseconds, although the stored property carries seconds.
	 */
	private long egMeasPeriod;

	
	
	public static final String requestIDSep = " @ ";	
	private Vector excludeCharsList = new Vector();

	/**
	 * The last three names are the thread-time entries that compNameLength can leave out, so a
	 * name inserted before them changes which entries are counted.
	 */
	private static final String[] subCompNames = {
			"ALL_URLS", 
			"SLOW_URLS", 
			"ERROR_URLS",
			"STALLED_URLS",
			"SQL", 
			"FIRST_ALL", 
			"FIRST_SLOW",
			"FIRST_ERROR", 
			"FIRST_STALLED", 
			"CPU_TIME",
			"BLOCK_TIME",
			"WAIT_TIME"
	};

	/**
	 * Starts at 9, covering the names up to FIRST_STALLED; handlePropChangesFromTest raises it to
	 * all 12, and nothing in this class lowers it again.
	 */
	private int compNameLength = subCompNames.length - 3;

	/**
	 * Raw string settings under the key constants; the is*PropUpdated checks compare against it
	 * and write into it, and getBTMprops hands out copies.
	 */
	private Properties BTMProps = new Properties();

	private int URLLevel = 3; // Maximum length of an URL, e.g.,
	// http://www.google.com/sys3/amber/1024 has
	// a context root + 3 URL elements.
	public int lazyTimeInseconds = 180;

	private long maxTraceLines = 1000;
	private long pojoTracePeriod = 10000;
	/**
	 * Takes pojoTracePeriod's starting value of 10000 when the object is built.
	 */
	private long maxTracePeriod = pojoTracePeriod;
	private long maxSQLTraceCount = 500;
	private int maxExceptionLineCount = 10;
	private int maxMongoDbQueryLimit = 1024;


	private int flowTestQueryCountPerRequest = 100;
	private long flowTestTimeOut = 5 * 60 * 1000l;	// 5 mins max
	private double flowSQLCutOff = 250l;

	public static final String STALLED_THRESHOLD_PERIOD = "STALLED_THRESHOLD_PERIOD";
	/**
	 * Milliseconds; setStalledURLThreshold resets it to 60000 on any parse failure.
	 */
	private long stalledThreshold = 60000; //1 min default

	private int Monitoring_Mode = 1;

	// BTM Parameter name
	private static final String MAX_POJO_CALL_TRACE_COUNT = "MAX_POJO_CALL_TRACE_COUNT";
	/**
	 * Keys shared by initProps and handlePropChangesFromTest; the key text is exactly what the
	 * Properties table stores.
	 */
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

	/**
	 * Clears the table before putting the defaults, so any value received earlier is lost; the
	 * typed fields are not touched and keep their values until applyBTMProps or an update sets
	 * them.
	 */
	public void initProps()
	{

		BTMProps.clear();
		BTMProps.put(MONITORING_MODE, "1");
		BTMProps.put(MAX_URL_SEGMENTS, "3");
		// The default list is stored as written, repeats such as *.rm, *.ogg and *.mp4 included;
		// only incoming lists pass through cleanupFilteredPatternStr, which drops repeats.
		BTMProps.put(EXCLUDED_PATTERNS,
				"*.ttf,*.otf,*.woff,*.woff2,*.eot,*.cff,*.afm,*.lwfn,*.ffil,*.fon,*.pfm,*.pfb,*.std,*.pro,*.xsf,*.jpg,*.jpeg,*.jpe,*.jif,*.jfif,*.jfi,*.jp2,*.j2k,*.jpf,*.jpx,*.jpm,*.jxr,*.hdp,*.wdp,*.mj2,*.webp,*.gif,*.png,*.apng,*.mng,*.tiff,*.tif,*.xbm,*.bmp,*.dib,*.svg,*.svgz,*.mpg,*.mpeg,*.mpeg2,*.avi,*.wmv,*.mov,*.rm,*.ram,*.swf,*.flv,*.ogg,*.webm,*.mp4,*.ts,*.mid,*.midi,*.rm,*.ram,*.wma,*.aac,*.wav,*.ogg,*.mp3,*.mp4,*.css,*.js,*.ico,*.cur,/egurkha*");
		BTMProps.put(SLOW_URL_THRESHOLD, "4000.0");
		BTMProps.put(STALLED_URL_THRESHOLD, "60000.0");
		BTMProps.put(METHOD_EXEC_CUTOFF, "250.0");
		BTMProps.put(SQL_EXEC_CUTOFF, "10.0");
		BTMProps.put(MAX_SLOW_URLS_PER_TEST_PERIOD, "" + 10);
		BTMProps.put(MAX_ERROR_URLS_PER_TEST_PERIOD, "" + 10);
		BTMProps.put(MAX_STALLED_URLS_PER_TEST_PERIOD, "" + 10);
		BTMProps.put(MAX_HEALTHY_URLS_PER_TEST_PERIOD, "" + 10);
		BTMProps.put(HEALTHY_URL_TRACE, "false");
		// Seconds; setEgMeasPeriod multiplies this by 1000.
		BTMProps.put(EG_MEASURE_PERIOD, "300");
		BTMProps.put(MANUAL_EXCLUDED_PATTERNS, 
				"*.ttf,*.otf,*.woff,*.woff2,*.eot,*.cff,*.afm,*.lwfn,*.ffil,*.fon,*.pfm,*.pfb,*.std,*.pro,*.xsf,*.jpg,*.jpeg,*.jpe,*.jif,*.jfif,*.jfi,*.jp2,*.j2k,*.jpf,*.jpx,*.jpm,*.jxr,*.hdp,*.wdp,*.mj2,*.webp,*.gif,*.png,*.apng,*.mng,*.tiff,*.tif,*.xbm,*.bmp,*.dib,*.svg,*.svgz,*.mpg,*.mpeg,*.mpeg2,*.avi,*.wmv,*.mov,*.rm,*.ram,*.swf,*.flv,*.ogg,*.webm,*.mp4,*.ts,*.mid,*.midi,*.rm,*.ram,*.wma,*.aac,*.wav,*.ogg,*.mp3,*.mp4,*.css,*.js,*.ico,*.cur,/egurkha*");
		BTMProps.put(NODE_ID_STRING, "None");
		BTMProps.put(URL_PATTERNS, "None");
		BTMProps.put(MAX_POJO_CALL_TRACE_COUNT, "1000");
		BTMProps.put(MAX_POJO_CALL_TRACE_TIME, "10");
		BTMProps.put(RECURSION_TRACE_LIMIT, "1000");
		BTMProps.put(MAX_POINTCUT_LIMIT, "1000");
		BTMProps.put(MAX_EXCEPTION_TRACE_LINE_COUNT, "10");
		BTMProps.put(INCLUDE_EXCEPTIONS, "None");
		BTMProps.put(IGNORE_EXCEPTIONS, "None");
		// A single backslash character; the Java literal doubles it as an escape.
		BTMProps.put(Chars_TO_Exclude, "\\");
		// defaultLimit4GroupedURL is declared further down, but as a final field with a constant
		// initializer its value of 50 is already available here.
		BTMProps.put(MAX_AUTO_GROUPED_URLS, ""+ defaultLimit4GroupedURL);
		BTMProps.put(MAX_MANUAL_GROUPED_URLS, ""+defaultLimit4GroupedURL);
		BTMProps.put(MAX_SQL_QUERY_COUNT, "500");
		BTMProps.put(HTTP_STATUS_CODE, "false");
		BTMProps.put(HTTP_COOKIES, "false");
		BTMProps.put(HTTP_HEADERS, "false");
		BTMProps.put(TRACK_CPU_TIME, "false");
		BTMProps.put(TRACK_BLOCKED_WAITED_TIME, "false");
		BTMProps.put(MAX_MONGODB_QUERY_LENGTH, "1024");
	}
	public Properties getBTMprops()
	{
		// Callers can change the copy without touching the live table, because Properties.clone
		// builds a new table holding the same immutable strings.
		return (Properties) BTMProps.clone();
	}


	/**
	 * The typed field is parsed again only when the check reports a change, so resending an
	 * unchanged list just logs. source must not be null, and only the exact, case-sensitive text
	 * "NodeTransTest" moves positions 1, 2 and 21 to their alternate keys.
	 */
	public void handlePropChangesFromTest(ArrayList values, String source)
	{

		APMUtils.nodejsLogger.info("{} Received props from agent: {}  from {} ", loggerDispStr, values, source);
		int fromNodeTransTest=0;
		if (source.equals("NodeTransTest"))
		{
			fromNodeTransTest=1;
		}
		// Entries are cast to String, so a non-String element throws ClassCastException; outside
		// the try blocks this leaves the method early, with the earlier entries already stored.
		int size = values.size();
		// Fixed positional layout of the props list: indices 0 to 25 are always read, and 26
		// onward only when the list is longer. Indices 23 to 25 are read inside try blocks, so a
		// list of 23 to 25 entries is logged instead of throwing out of this method.
		int RAPropsLength = 26; // Register Agent props size

		// For several properties only the stored value is updated
		if (isIntegerPropUpdated(MONITORING_MODE, (String) values.get(0)))
		{
		}
		if (fromNodeTransTest!=0 )
		{
			// From NodeTransTest, position 1 is a URL segment count; otherwise it is a URL pattern
			// list that keeps only entries with exactly one colon.
			if (isIntegerPropUpdated(MAX_URL_SEGMENTS, (String) values.get(1)))
			{
			}
		}
		else
		{
			// For example, "Login:/login,bad,a:b:c" is stored as "Login:/login"; if no entry
			// survives, the result is blank and the check keeps the previous patterns.
			if (isStringPropUpdated(URL_PATTERNS, cleanupPatternStr((String) values.get(1), true)))
			{
			}
		}

		if (fromNodeTransTest!=0 )
		{
			// Blank entries and exact repeats are dropped before the comparison, so
			// "*.css,,*.js,*.css" is stored as "*.css,*.js"; a null entry becomes "None".
			if (isStringPropUpdated(EXCLUDED_PATTERNS, cleanupFilteredPatternStr((String) values.get(2))))
			{
			}
		}
		else
		{
			if (isStringPropUpdated(MANUAL_EXCLUDED_PATTERNS, cleanupFilteredPatternStr((String) values.get(2))))
			{
			}
		}

		String tmpStr = (String) values.get(3);
		if (isDoublePropUpdated(SLOW_URL_THRESHOLD, tmpStr))
		{
			// This point is reached only with a non-null string, which matters because
			// setSlowURLThreshold catches NumberFormatException but not the NullPointerException
			// that Double.parseDouble throws for null.
			setSlowURLThreshold(tmpStr);
		}

		tmpStr = (String) values.get(4);
		if (isDoublePropUpdated(STALLED_URL_THRESHOLD, tmpStr))
		{
			// The stored default "60000.0" is decimal, so setStalledURLThreshold parses the
			// value as a double and keeps its whole milliseconds.
			setStalledURLThreshold(tmpStr);
		}

		// Stored only; Meth_Exec_CutOff is not changed from it.
		if (isDoublePropUpdated(METHOD_EXEC_CUTOFF, (String) values.get(5)))
		{
		}

		tmpStr = (String) values.get(6);
		if (isDoublePropUpdated(SQL_EXEC_CUTOFF, tmpStr))
		{
			setSqlExecCutOff(tmpStr);
		}

		tmpStr = (String) values.get(7);
		// Counts of 0 or more pass the check, and the setter then parses the same text, so the
		// field follows the stored value.
		if (isIntegerPropUpdated(MAX_SLOW_URLS_PER_TEST_PERIOD, tmpStr))
		{
			setMaxSlowURLs(tmpStr);
		}

		tmpStr = (String) values.get(8);
		if (isIntegerPropUpdated(MAX_ERROR_URLS_PER_TEST_PERIOD, tmpStr))
		{
			setMaxErrorURLs(tmpStr);
		}
		tmpStr = (String) values.get(9);
		if (isIntegerPropUpdated(MAX_HEALTHY_URLS_PER_TEST_PERIOD, tmpStr))
		{
			setHealthyURLs(tmpStr);
		}
		tmpStr = (String) values.get(10);
		if (isIntegerPropUpdated(MAX_STALLED_URLS_PER_TEST_PERIOD, tmpStr))
		{
			setMaxStalledURLs(tmpStr);
		}
		tmpStr = (String) values.get(11);
		// Any non-blank change is stored, but setHealthyUrlTrace turns tracing on only for "true"
		// in any case; "yes" is stored and still sets the flag to false.
		if (isStringPropUpdated(HEALTHY_URL_TRACE, tmpStr))
		{
			setHealthyUrlTrace(tmpStr);
		}

		tmpStr = (String) values.get(12);

		// Compared as a whole number of seconds; an accepted change also recomputes
		// RASwitchOverCutoff through setEgMeasPeriod.
		if (isLongPropUpdated(EG_MEASURE_PERIOD, tmpStr))
		{
			setEgMeasPeriod(tmpStr);
		}

		// These four trace limits are stored only; this method leaves maxTraceLines,
		// pojoTracePeriod and maxTracePeriod as they are.
		if (isLongPropUpdated(MAX_POJO_CALL_TRACE_COUNT, (String) values.get(13)))
		{
		}
		if (isIntegerPropUpdated(MAX_POJO_CALL_TRACE_TIME, (String) values.get(14)))
		{
		}
		if (isLongPropUpdated(RECURSION_TRACE_LIMIT, (String) values.get(15)))
		{
		}
		if (isLongPropUpdated(MAX_POINTCUT_LIMIT, (String) values.get(16)))
		{
		}

		if (isIntegerPropUpdated(MAX_EXCEPTION_TRACE_LINE_COUNT, (String) values.get(17)))
		{
		}
		// Exception lists are stored verbatim, without the cleanup applied to URL patterns.
		if (isStringPropUpdated(INCLUDE_EXCEPTIONS, (String) values.get(18)))
		{
		}
		if (isStringPropUpdated(IGNORE_EXCEPTIONS, (String) values.get(19)))
		{
		}

		if (isStringPropUpdated(Chars_TO_Exclude, (String) values.get(20)))
		{
		}

		/*
		 * Max Group URLs is dependent on the source. Source decides if it is
		 * for Auto-grouping or Manual Grouping. Set the values accordingly.
		 */
		if (fromNodeTransTest!=0)
		{
			tmpStr = (String) values.get(21);
			// Only the grouping kind chosen by the source is updated; the other limit keeps its
			// value.
			if(isIntegerPropUpdated(MAX_AUTO_GROUPED_URLS, tmpStr)) {
				setMaxLimit4AutoGroupedURL(tmpStr);
			}
		}
		else
		{
			tmpStr = (String) values.get(21);
			if(isIntegerPropUpdated(MAX_MANUAL_GROUPED_URLS, tmpStr)) {
				setMaxLimit4ManualGroupedURL(tmpStr);
			}
		}

		tmpStr = (String) values.get(22);
		if (isIntegerPropUpdated(MAX_SQL_QUERY_COUNT, tmpStr))
		{
			// The check has already rejected negative numbers, so the Math.abs in
			// setMaxSQLTraceCount has no effect on this path.
			setMaxSQLTraceCount(tmpStr);
		}

		// Add for Http Status details
		try
		{
			// For a list of 23 entries or fewer, get throws IndexOutOfBoundsException; the catch
			// only logs, and the capture flag keeps its current value.
			String tempStr = (String) values.get(23);
			if (isStringPropUpdated(HTTP_STATUS_CODE, tempStr))
			{
				setCaptureHttpStatus(tempStr);
			}
		}
		catch (Exception e)
		{
			APMUtils.nodejsLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"", loggerDispStr, HTTP_STATUS_CODE);
		}

		// Add for Http Cookie Details
		try {
			String tempStr = (String) values.get(24);
			if (isStringPropUpdated(HTTP_COOKIES, tempStr))
			{
				setCaptureHttpCookies(tempStr);
			}

		}catch (Exception e) {
			APMUtils.nodejsLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"", loggerDispStr, HTTP_COOKIES);

		}

		// Add for Http Header Details
		try
		{
			String tempStr = (String) values.get(25);
			if (isStringPropUpdated(HTTP_HEADERS, tempStr))
			{
				setCaptureHttpHeaders(tempStr);
			}
		}catch (Exception e) {
			APMUtils.nodejsLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"", loggerDispStr, HTTP_HEADERS);
		}

		// Additional properties sent by newer agents
		if (size > RAPropsLength)
		{
			int index = RAPropsLength;

			try {

				String tempStr2 = (String) values.get(index);

				// Any value other than "-", including "false", counts as a newer agent. A null
				// entry throws here, and the catch then skips the TRACK_CPU_TIME update as well.
				if (!tempStr2.equalsIgnoreCase("-")) // Older agents send "-" for this property
				{
					compNameLength = subCompNames.length;
					APMUtils.nodejsLogger.info(loggerDispStr + "eG Agent Version is 6.3 or higher !!!.");
				}

				if (isStringPropUpdated(TRACK_CPU_TIME, tempStr2))
				{
					BTMProps.put(TRACK_CPU_TIME, tempStr2);
				}
			} catch (Exception e) {
				APMUtils.nodejsLogger.warn("{} Problem while getting value for {} , Assigning default value of \"false\"", loggerDispStr, TRACK_CPU_TIME);
			}

			index++;

			try {

				if (isStringPropUpdated(TRACK_BLOCKED_WAITED_TIME, (String) values.get(index)))
				{
				}

			}catch(Exception e) {
				APMUtils.nodejsLogger.warn("{} Problem while getting value for {}, Assigning default value of \"false\"", loggerDispStr, TRACK_BLOCKED_WAITED_TIME);
			}

			index++;
			try {


				if (isIntegerPropUpdated(MAX_MONGODB_QUERY_LENGTH, (String) values.get(index)))
				{
				}

			}catch (Exception e) {
				APMUtils.nodejsLogger.warn("{} Problem while getting value for {} , Assigning default value of \"1024\"", loggerDispStr, MAX_MONGODB_QUERY_LENGTH);
			}

			index++;
			try {			

				String tempStr2 = (String) values.get(index);
				if (isStringPropUpdated(NODE_ID_STRING, tempStr2))
				{
					// Only position 29 reaches the node ID, so a list of 29 entries or fewer never
					// changes BTM_NODE_ID.
					setNodeID(tempStr2);
				}

			} catch (Exception e) {
				APMUtils.nodejsLogger.warn("{} Problem while getting value for {}  , Assigning default value of \"None\"", loggerDispStr, NODE_ID_STRING);
			}

		}
	}

	// Applies the stored properties to the runtime settings
	public void applyBTMProps()
	{
		// Parses nine stored values into fields; the slow and stalled thresholds, capture flags
		// and node ID are not applied here. If this runs before initProps, every lookup returns
		// null and each setter falls back: the SQL cutoff to 10, the URL caps to 10, healthy
		// tracing off, while the measure period and grouping limits stay as they were.
		setSqlExecCutOff(BTMProps.getProperty(SQL_EXEC_CUTOFF));
		setMaxSlowURLs(BTMProps.getProperty(MAX_SLOW_URLS_PER_TEST_PERIOD));
		setMaxErrorURLs(BTMProps.getProperty(MAX_ERROR_URLS_PER_TEST_PERIOD));
		setHealthyURLs(BTMProps.getProperty(MAX_HEALTHY_URLS_PER_TEST_PERIOD));
		setMaxStalledURLs(BTMProps.getProperty(MAX_STALLED_URLS_PER_TEST_PERIOD));
		setHealthyUrlTrace(BTMProps.getProperty(HEALTHY_URL_TRACE));
		setEgMeasPeriod(BTMProps.getProperty(EG_MEASURE_PERIOD));
		setMaxLimit4AutoGroupedURL(BTMProps.getProperty(MAX_AUTO_GROUPED_URLS));
		setMaxLimit4ManualGroupedURL(BTMProps.getProperty(MAX_MANUAL_GROUPED_URLS));
	}

	/**
	 * True only for a non-null path naming an existing regular file of at least one byte;
	 * directories and empty files are rejected.
	 */
	public boolean isPropsFileValid(File propsFile)
	{
		boolean status = true;
		if (propsFile != null)
		{

			if ((!propsFile.exists()) || (!propsFile.isFile()) || (propsFile.length() == 0))
			{
				status = false;
			}

		}
		else
		{
			status = false;
		}
		return status;
	}

	/**
	 * Reports whether the value is new and stores it as a side effect. Null is rejected silently,
	 * an empty string with a warning, and text equal to the stored string (case-sensitive) leaves
	 * the table alone. A key missing from the table counts as changed, because getProperty returns
	 * null for it.
	 */
	private boolean isStringPropUpdated(String propName, String currValStr)
	{
		boolean status = false;
		try
		{

			if (currValStr == null)
			{
				status = false;
			}
			else if (currValStr.length() == 0)
			{
				APMUtils.nodejsLogger.warn("{} Cannot update property {} with blank value.", loggerDispStr, propName);
				status = false;

			}
			else
			{
				String existingValStr = BTMProps.getProperty(propName);
				if (!currValStr.equals(existingValStr))
				{
					BTMProps.setProperty(propName, currValStr);
					status = true;
					APMUtils.nodejsLogger.info("{} Updated param {}  with {}", loggerDispStr, propName, currValStr);
				}
				else
				{
					status = false;
				}
			}
		}
		catch (Exception e)
		{
			APMUtils.nodejsLogger.warn("{} Exception while getting propName and currValStr", loggerDispStr);
			status = false;
		}

		return status;
	}

	/**
	 * Compares numbers, not text: the incoming value, as converted by APMUtils.String2Double, must
	 * be above -1 and differ from the stored value's conversion. The raw incoming text, not a
	 * normalized number, is what gets stored. A negative fraction such as -0.5 still passes the
	 * bound.
	 */
	private boolean isDoublePropUpdated(String propName, String currValStr)
	{
		boolean status = false;
		try
		{
			if (currValStr == null)
			{
				status = false;
			}
			else
			{
				double currValDouble = APMUtils.String2Double(currValStr);
				String existingValStr = BTMProps.getProperty(propName);

				if (currValDouble > -1)
				{
					double existingValDouble = APMUtils.String2Double(existingValStr);
					if (currValDouble != existingValDouble)
					{
						BTMProps.setProperty(propName, currValStr);
						status = true;
						APMUtils.nodejsLogger.info("{} Updated prop {} with {}", loggerDispStr, propName, currValStr);
					}

				}
				else
				{
					APMUtils.nodejsLogger.warn("{} Value from manager for prop {} , {}  was invalid. Using previous value => {}",
							loggerDispStr, propName, currValStr, existingValStr);
				}
			}
		}
		catch (Exception e)
		{
			APMUtils.nodejsLogger.warn("{} Exception while getting propName and currValStr", loggerDispStr);
			status = false;

		}

		return status;
	}

	/**
	 * Same rule using APMUtils.String2Long: values of 0 or more that differ from the stored number
	 * are written, while -1 and below are logged as invalid and the stored string is kept.
	 */
	private boolean isLongPropUpdated(String propName, String currValStr)
	{
		boolean status = false;
		try
		{

			if (currValStr == null)
			{
				status = false;
			}
			else
			{
				long currValLong = APMUtils.String2Long(currValStr);
				String existingValStr = BTMProps.getProperty(propName);

				if (currValLong > -1)
				{
					long existingValLong = APMUtils.String2Long(existingValStr);
					if (currValLong != existingValLong)
					{
						BTMProps.setProperty(propName, currValStr);
						status = true;
						APMUtils.nodejsLogger.info("{} Updated prop {}  with {}", loggerDispStr, propName, currValStr);
					}
				}
				else
				{
					status = false;
					APMUtils.nodejsLogger.warn("{} Value from manager for prop {} , {}  was invalid. Using previous value {}", loggerDispStr,
							propName, currValStr, existingValStr);
				}
			}
		}
		catch (Exception e)
		{
			APMUtils.nodejsLogger.warn("{} Exception while getting propName and currValStr", loggerDispStr);
			status = false;
		}

		return status;
	}

	/**
	 * Integer form of the same rule, used for counts such as the URL caps, so 0 is accepted and -1
	 * is not.
	 */
	private boolean isIntegerPropUpdated(String propName, String currValStr)
	{
		boolean status = false;
		try
		{

			if (currValStr == null)
			{
				status = false;
			}
			else
			{
				int currValint = APMUtils.String2Integer(currValStr);
				String existingValStr = BTMProps.getProperty(propName);

				if (currValint > -1)
				{
					int existingValInt = APMUtils.String2Integer(existingValStr);
					if (currValint != existingValInt)
					{
						BTMProps.setProperty(propName, currValStr);
						status = true;
						APMUtils.nodejsLogger.info("{} Updated prop {} with {}", loggerDispStr, propName, currValStr);
					}
				}
				else
				{
					status = false;
					APMUtils.nodejsLogger.warn("{} Value from manager for prop  {} ,  {}  was invalid. Using previous value {} ", loggerDispStr,
							propName, currValStr, existingValStr);
				}
			}
		}
		catch (Exception e)
		{
			APMUtils.nodejsLogger.warn("{} Exception while getting propName and currValStr", loggerDispStr);
			status = false;
		}

		return status;
	}

	/**
	 * Repeats are compared untrimmed, so " *.js" and "*.js" are both kept. A list of only commas,
	 * such as ",,", yields "", which isStringPropUpdated rejects as blank.
	 */
	private String cleanupFilteredPatternStr(String currValStr)
	{
		if (currValStr == null)
		{
			return "None";
		}

		// A "None" marker is returned with its original spacing and case.
		if (currValStr.trim().equalsIgnoreCase("None"))
		{
			return currValStr;
		}

		String tmpArray[] = currValStr.split(",");
		StringBuffer cleanedupStr = new StringBuffer();
		ArrayList selfCheckList = new ArrayList();
		for (int cnt = 0; cnt < tmpArray.length; cnt++)
		{
			String tmpStr = tmpArray[cnt];
			if ((tmpStr != null) && (tmpStr.trim().length() > 0) && (!selfCheckList.contains(tmpStr)))
			{
				selfCheckList.add(tmpStr);
				if (cleanedupStr.length() == 0)
				{
					cleanedupStr.append(tmpStr);
				}
				else
				{
					cleanedupStr.append(",").append(tmpStr);
				}
			}
		}

		selfCheckList.clear();

		return cleanedupStr.toString();
	}

	/**
	 * Returns null for null, which the string check then rejects; with supportNone set, a "None"
	 * marker passes unchanged. Entries that ValidateSyntax accepts are kept in their original
	 * order, and repeats are not removed here.
	 */
	private String cleanupPatternStr(String currValStr, boolean supportNone)
	{
		if (currValStr == null)
		{
			return null;
		}
		if (supportNone)
		{
			if (currValStr.trim().equalsIgnoreCase("None"))
			{
				return currValStr;
			}
		}
		String tmpArray[] = currValStr.split(",");
		StringBuffer cleanedupStr = new StringBuffer();
		// The array is empty only when the input is nothing but commas, e.g. ",,", and the result
		// is then "".
		if (tmpArray.length == 0)
		{
		}
		else
		{
			for (int cnt = 0; cnt < tmpArray.length; cnt++)
			{
				boolean syntaxValid = ValidateSyntax(tmpArray[cnt]);
				if (syntaxValid)
				{
					if (cleanedupStr.length() == 0)
					{
						cleanedupStr.append(tmpArray[cnt]);
					}
					else
					{
						cleanedupStr.append(",").append(tmpArray[cnt]);
					}
				}
			}
		}
		return cleanedupStr.toString();
	}

	/**
	 * Accepts a pattern only when it contains exactly one colon: "a:b" and ":" pass, while "ab",
	 * "" and "a:b:c" fail.
	 */
	private boolean ValidateSyntax(String str)
	{
		boolean result = false;
		int indexOfColon = str.indexOf(':');
		if (indexOfColon == -1)
		{ // Colon character is not there.
			return false;
		}
		String rest = str.substring(indexOfColon + 1); // get rest of the
		// string after
		// reading first
		// colon
		int nextindexOfColon = rest.indexOf(':');
		if (nextindexOfColon == -1)
		{ // No other colon character, so return true
			return true;
		}
		return result;
	}

	public double getSQLExecCutOff()
	{
		return Sql_Exec_CutOff;
	}

	public void setSQLExecCutOff(double in)
	{
		Sql_Exec_CutOff = in;
	}

	public long getMaxTracePeriod()
	{
		return maxTracePeriod;
	}

	public void setHealthyUrlTrace(String healthyUrlTraceStr)
	{
		// Anything other than "true" in any case, null included, turns tracing off.
		if ((healthyUrlTraceStr != null) && (healthyUrlTraceStr.equalsIgnoreCase("true")))
		{
			TraceHealthyURL = true;
			APMUtils.nodejsLogger.info("{} Healthy URL Tracing flag set to true", loggerDispStr);
		}
		else
		{
			TraceHealthyURL = false;
			APMUtils.nodejsLogger.info("{} Healthy URL Tracing flag set to false", loggerDispStr);
		}
	}

	/**
	 * Any int is accepted here, negatives included; only null or unparsable text falls back to 10.
	 */
	private void setHealthyURLs(String str)
	{
		try
		{
			Max_Healthy_URLs = Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			Max_Healthy_URLs = defaultLimit;
		}
		APMUtils.nodejsLogger.info("{} Maximum number of Healthy URLs  set to {}", loggerDispStr, getHelathyURLs());
	}

	public int getHelathyURLs()
	{
		return Max_Healthy_URLs;
	}

	public int getMaxSlowURLs()
	{
		return Max_Slow_URLs;
	}

	public int getMaxStalledURLs(){	
		return Max_Stalled_URLs;
	}

	/**
	 * Same fallback as setHealthyURLs, without the log line.
	 */
	private void setMaxStalledURLs(String str)
	{
		try
		{
			Max_Stalled_URLs = Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			Max_Stalled_URLs = defaultLimit;
		}
	}

	private void setMaxSlowURLs(String str)
	{
		try
		{
			Max_Slow_URLs = Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			Max_Slow_URLs = defaultLimit;
		}
	}

	public int getMaxErrorURLs()
	{
		return Max_Error_URLs;
	}

	private void setMaxErrorURLs(String str)
	{
		try
		{
			Max_Error_URLs = Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			Max_Error_URLs = defaultLimit;
		}
		APMUtils.nodejsLogger.info("{} Maximum number of Error URLs  set to {}", loggerDispStr, getMaxErrorURLs());
	}

	public boolean isTraceHealthyURL()
	{
		return TraceHealthyURL;
	}
	/**
	 * Also catches NullPointerException because Double.parseDouble throws it for null, which
	 * applyBTMProps passes when the key is absent.
	 */
	private void setSqlExecCutOff(String InStr)
	{
		try
		{
			double SqlThreshold = Double.parseDouble(InStr);
			setSQLExecCutOff(SqlThreshold);
			APMUtils.nodejsLogger.info("{} SQL execution cutoff parsed and set to {} milliseconds", loggerDispStr, SqlThreshold);
		}
		catch (NumberFormatException | NullPointerException e)
		{
			setSQLExecCutOff(10);
		}
	}

	private void setNodeID(String aInStr)
	{
		// A null or empty ID only logs a warning and keeps the current BTM_NODE_ID.
		if ((aInStr == null) || (aInStr.length() == 0))
		{
			APMUtils.nodejsLogger.warn("{} Node is not able to assign with the given input: {}", loggerDispStr, aInStr);
		}
		else
		{
			BTM_NODE_ID = aInStr;
			APMUtils.nodejsLogger.info("{} Node is assigned with an ID: {}", loggerDispStr, BTM_NODE_ID);
		}
	}

	private void setEgMeasPeriod(String str)
	{
		long oldPeriod = egMeasPeriod;
		try
		{
			// The input is in seconds, e.g. "300" gives 300000 ms. Unparsable text, null included,
			// leaves both fields as they were. Inputs above about 9.2e15 seconds wrap silently
			// when multiplied.
			long newPeriod = 1000 * Long.parseLong(str);
			if (newPeriod == oldPeriod)
			{
				// An equal period is only logged, so RASwitchOverCutoff is not recomputed.
				APMUtils.nodejsLogger.info("{} Both Current Measure Period and Measure Period from eG Agent are same", loggerDispStr);
			}
			else
			{

				egMeasPeriod = newPeriod;

				RASwitchOverCutoff = 10 * egMeasPeriod;

				APMUtils.nodejsLogger.info("{} Registered Agent Switchover cut off is {} ms", loggerDispStr, RASwitchOverCutoff);
			}

		}
		catch (NumberFormatException e)
		{
		}
	}

	public long getEgMeasPeriod()
	{
		return egMeasPeriod;
	}

	public int getURLLevel()
	{
		return this.URLLevel;
	}

	/**
	 * Independent of the Max_URL_Segments property; storing that property does not change
	 * URLLevel.
	 */
	public void setURLLevel(int urlLevelStr)
	{
		this.URLLevel = urlLevelStr;
	}

	/**
	 * Field maxLimit4AutoGroupedURL is the maximum number of auto grouped URLs.
	 */
	private final int defaultLimit4GroupedURL = 50;
	/**
	 * Both grouped-URL setters keep these limits positive, resetting to 50 for zero, negatives or
	 * unparsable text.
	 */
	private int maxLimit4AutoGroupedURL = defaultLimit4GroupedURL;

	public int getMaxLimit4AutoGroupedURL() {
		return maxLimit4AutoGroupedURL;
	}

	/**
	 * This method allows you to set number of allowed auto grouped URLs.
	 * 
	 * @param str
	 *            The number of allowed grouped URLs.
	 */
	private void setMaxLimit4AutoGroupedURL(String str) {

		// Null or empty input leaves the limit unchanged and only logs.
		if(str != null && str.length() > 0) {

			try
			{
				int tmpMaxLimit = Integer.parseInt(str);

				if(tmpMaxLimit > 0)
				{

					if(getMaxLimit4AutoGroupedURL() != tmpMaxLimit )
					{
						this.maxLimit4AutoGroupedURL = tmpMaxLimit;
					}

				}
				else
				{
					APMUtils.nodejsLogger.warn("{} Assigned {} Value is less than zero.", loggerDispStr, MAX_AUTO_GROUPED_URLS);

					this.maxLimit4AutoGroupedURL  = defaultLimit4GroupedURL;
				}

			} catch (Exception e) {

				APMUtils.nodejsLogger.warn("{} , {} Value is invalid. Assigning default Value {}", loggerDispStr, MAX_AUTO_GROUPED_URLS, defaultLimit4GroupedURL);
				this.maxLimit4AutoGroupedURL  = defaultLimit4GroupedURL;
			}

		}
		APMUtils.nodejsLogger.info("{} Assinging {} : {}",loggerDispStr, MAX_AUTO_GROUPED_URLS, this.maxLimit4AutoGroupedURL);
	}


	/**
	 * Field maxLimit4ManualGroupedURL is the maximum number of Manual grouped URLs.
	 */
	private int maxLimit4ManualGroupedURL = defaultLimit4GroupedURL;

	public int getMaxLimit4ManualGroupedURL() {
		return maxLimit4ManualGroupedURL;
	}


	/**
	 * This method allows you to set number of allowed manual grouped URLs.
	 * 
	 * @param str
	 *            The number of allowed grouped URLs.
	 */
	private void setMaxLimit4ManualGroupedURL(String str) {

		// Same rules as setMaxLimit4AutoGroupedURL, applied to the manual limit.
		if(str != null && str.length() > 0) {

			try
			{
				int tmpMaxLimit = Integer.parseInt(str);

				if(tmpMaxLimit > 0)
				{

					if(getMaxLimit4ManualGroupedURL() != tmpMaxLimit )
					{
						this.maxLimit4ManualGroupedURL = tmpMaxLimit;
					}

				}
				else
				{
					APMUtils.nodejsLogger.warn("{} Assigned {} Value is less than zero.", loggerDispStr, MAX_MANUAL_GROUPED_URLS);

					this.maxLimit4ManualGroupedURL  = defaultLimit4GroupedURL;
				}

			} catch (Exception e) {

				APMUtils.nodejsLogger.warn("{} {} Value is invalid.Assigning default Value {}", loggerDispStr, MAX_MANUAL_GROUPED_URLS, defaultLimit4GroupedURL);
				this.maxLimit4ManualGroupedURL  = defaultLimit4GroupedURL;
			}

		}
		APMUtils.nodejsLogger.info("{} Assinging {} : {}",loggerDispStr,  MAX_MANUAL_GROUPED_URLS, str);
	}

	/**
	 * 9 until handlePropChangesFromTest detects a newer agent, then 12.
	 */
	int getSubCompNameLength()
	{
		return compNameLength;
	}

	/**
	 * Returns -1 for unparsable text, so a real "-1" and bad input look the same; null is not
	 * caught, because Double.parseDouble throws NullPointerException for it.
	 */
	public static double String2Double(String str) 
	{
		double returnValue = -1;
		try
		{
			returnValue = Double.parseDouble(str);
		}catch (NumberFormatException e) {

			APMUtils.nodejsLogger.warn("{} Obtained invalid double value {} {}", loggerDispStr, str, e);
		}
		return returnValue;
	}
	/**
	 * Returns -1 for unparsable text and for null, since Long.parseLong reports null as a
	 * NumberFormatException.
	 */
	public static long String2Long(String str) 
	{
		long returnValue = -1;
		try
		{
			returnValue = Long.parseLong(str);
		}catch (NumberFormatException e) {

			APMUtils.nodejsLogger.warn("{} Obtained invalid long value{} , {} ", loggerDispStr, str,e);
		}
		return returnValue;
	}
	/**
	 * Same contract as String2Long, for int values.
	 */
	public static int String2Integer(String str) 
	{
		int returnValue = -1;
		try
		{
			returnValue = Integer.parseInt(str);
		}catch (NumberFormatException e) {

			APMUtils.nodejsLogger.warn(" {} Obtained invalid int value {} {}", loggerDispStr, str,e);
		}
		
		return returnValue;
	}

	public static long getTimeStamp() 
	{
		// Wall-clock milliseconds since the epoch.
		return System.currentTimeMillis();
	}


	// -------------------- For Slow URLs

	private void setSlowURLThreshold(String slowURLThresholdStr)
	{
		try
		{
			// Unparsable text falls back to 3000, which differs from the 4000 used by initProps
			// and the field.
			Slow_URL_Threshold = Double.parseDouble(slowURLThresholdStr);
			APMUtils.nodejsLogger.info("Slow_URL_Threshold parsed and set to {} milliseconds.", Slow_URL_Threshold);
		}
		catch (NumberFormatException e)
		{
			Slow_URL_Threshold = 3000;
		}
	}

	public double getGlobalSlowURLThreshold()
	{
		return Slow_URL_Threshold;
	}


	private void setStalledThreshold(long stalledThreshold) {
		this.stalledThreshold = stalledThreshold;	
		APMUtils.nodejsLogger.info("stalled threshold time is changed to : {} milliseconds", getGlobalStalledThreshold());

	}

	/**
	 * Sets the global time out threshold for stalled urls.
	 * This value could be overridden from manager.
	 * @param stalledURLThresholdStr threshold in milliseconds
	 */
	public void setStalledURLThreshold(String stalledURLThresholdStr)
	{
		try
		{
			// The cast drops the fraction toward zero, e.g. "60000.9" becomes 60000; any failure,
			// null included, resets the threshold to 60000.
			setStalledThreshold((long) Double.parseDouble(stalledURLThresholdStr));
			APMUtils.nodejsLogger.info("Stalled_URL_Threshold parsed and set to {} milliseconds.", getGlobalStalledThreshold());
		}
		catch (Exception e)
		{
			setStalledThreshold(60000);
		}
	}

	public long getGlobalStalledThreshold() {
		return stalledThreshold;
	}
	public void setMaxSQLTraceCount(String sqlCountStr)
	{
		// Null or empty text leaves the count as it is.
		if (sqlCountStr != null && sqlCountStr.length() > 0)
		{
			try
			{
				// Negative text is made positive, e.g. "-20" gives 20; unparsable text resets the
				// count to 500.
				long newValue = Math.abs(Long.parseLong(sqlCountStr));
				if (getMaxSQLTraceCount() != newValue)
				{
					maxSQLTraceCount = newValue;
				}
			}
			catch (Exception e)
			{
				maxSQLTraceCount = 500;
			}
		}
		APMUtils.nodejsLogger.info("Max.SQL Trace count is changed to {} ", getMaxSQLTraceCount());

	}

	public long getMaxSQLTraceCount()
	{
		return maxSQLTraceCount;
	}

	/**
	 * Keys declared below initProps can still be used there, because static final String fields
	 * with literal values are compile-time constants.
	 */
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
	private static final String EG_MEASURE_PERIOD = "egMeasPeriod";
	private static final String URL_PATTERNS = "URL_Patterns";
	private static final String NODE_ID_STRING = "NODE_ID_STRING";
	/**
	 * It is a setting in manager, set to maximum number of URLs that can be
	 * reported by an Auto-Grouping transaction.
	 */
	private static final String MAX_AUTO_GROUPED_URLS = "MAX_AUTO_GROUPED_URLS";

	private static final String MAX_MANUAL_GROUPED_URLS = "MAX_MANUAL_GROUPED_URLS";
	private static final String HTTP_STATUS_CODE = "HTTP_STATUS_CODE";
	private static final String HTTP_COOKIES = "HTTP_COOKIES";
	private static final String HTTP_HEADERS = "HTTP_HEADERS";
	private static final String TRACK_CPU_TIME = "TRACK_CPU_TIME";
	private static final String TRACK_BLOCKED_WAITED_TIME = "TRACK_BLOCKED_WAITED_TIME";
	/**
	 * Set only from positions 23 to 25 of the agent list; Boolean.parseBoolean turns anything
	 * other than "true" in any case into false.
	 */
	private boolean CaptureHttpStatus=false;
	private boolean CaptureHttpHeaders=false;
	private boolean CaptureHttpCookies=false;

	private static final String DEFAULT_EXCLUDED_URL = "*.ttf,*.otf,*.woff,*.woff2,*.eot,*.cff,*.afm,*.lwfn,*.ffil,*.fon,*.pfm,*.pfb,*.std,*.pro,*.xsf,*.jpg,*.jpeg,*.jpe,*.jif,*.jfif,*.jfi,*.jp2,*.j2k,*.jpf,*.jpx,*.jpm,*.jxr,*.hdp,*.wdp,*.mj2,*.webp,*.gif,*.png,*.apng,*.mng,*.tiff,*.tif,*.xbm,*.bmp,*.dib,*.svg,*.svgz,*.mpg,*.mpeg,*.mpeg2,*.avi,*.wmv,*.mov,*.rm,*.ram,*.swf,*.flv,*.ogg,*.webm,*.mp4,*.ts,*.mid,*.midi,*.rm,*.ram,*.wma,*.aac,*.wav,*.ogg,*.mp3,*.mp4,*.css,*.js,*.ico,*.cur,/egurkha*";

	public Vector autoFilteredPatternsList = new Vector();
	public Vector manualFilteredPatternsList = new Vector();

	protected static String logPrefix = "NodePropsManager";

	/**
	 * Static fields initialize in textual order, so logPrefix must stay above this line for the
	 * prefix to read "[NodePropsManager]".
	 */
	protected static String loggerDispStr = "[" + logPrefix + "]";

	public boolean captureHttpCookiesDetails() {

		return CaptureHttpCookies;
	}

	private void setCaptureHttpCookies(String Cookies)
	{
		CaptureHttpCookies =Boolean.parseBoolean(Cookies);
		if(CaptureHttpCookies)
			APMUtils.nodejsLogger.info("BTM Engine will now capture Http cookies details for each transactions");
		else
			APMUtils.nodejsLogger.info("Http cookies details tracking is disable for BTM Engine !!!");			
	}

	public boolean captureHttpStatusCode() {

		return CaptureHttpStatus;
	}

	private void setCaptureHttpStatus(String Httpstatus)
	{
		CaptureHttpStatus =Boolean.parseBoolean(Httpstatus);
		if(CaptureHttpStatus)
			APMUtils.nodejsLogger.info("BTM Engine will now capture Http Status code for each transactions");
		else
			APMUtils.nodejsLogger.info("Http Status code tracking is disable for BTM Engine !!!");
	}

	public boolean captureHttpHeadersDetails() {

		return CaptureHttpHeaders;
	}

	private void setCaptureHttpHeaders(String HttpHeaders)
	{
		CaptureHttpHeaders =Boolean.parseBoolean(HttpHeaders);
		if(CaptureHttpHeaders)
			APMUtils.nodejsLogger.info("BTM Engine will now capture Http headers details for each transactions");
		else
			APMUtils.nodejsLogger.info("Http headers details tracking is disable for BTM Engine !!!");	
	}
}
