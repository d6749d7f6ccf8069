package unnamed;

import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.eg.EgInstallInfo;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Base of every test. A test is built with its arguments as "-name value" pairs
 * ("-host h -port p -rptName r -period s ..."); the tester then calls executeTest() once every
 * measure period.
 *
 * How a caller gets the rows of a run: after executeTest(), results (a Hashtable) maps each
 * row's index to its EgResultSet. index is siteName + siteAndInfoSeparator + info, where info
 * is sid + infoFieldSeparator + descriptor (so "+descriptor", or just "+", when no sid is set).
 * rs.values[j] is the j-th measure and rs.thresholds[j].state its state; reportingName,
 * portNo, measurementHost and testDateAndTime give the other fields of the row.
 */
public class EgTest {

	public String targetHost;
	public String portNo;
	public String reportingName;
	public String entity;
	public String siteName = "NULL";
	public String siteAndInfoSeparator = "|";
	public String infoFieldSeparator = "+";
	public String sid = "";
	public String errorMsg = "";
	public String egConfigDir;
	public EgConfigInfo configInfo;
	public String measurementHost;
	public String testDateAndTime;

	public int numOutputFields;
	// seconds since the previous run; -1 on the first run
	public double timeSinceLastTest = -1;
	// the test's measure period in ms (-period, in seconds; 5 minutes when not given)
	public long measurePeriod = 5 * 60 * 1000L;
	// the smallest measure period of the tests built so far, in ms
	public static long minMeasurePeriod = Long.MAX_VALUE;

	public boolean isPassive = false;
	public boolean debug = false;
	public boolean cacheTestResults = false;
	public boolean isValid = true;

	// the last program started by executeProgram
	public Process process;

	// index -> EgResultSet of the last run
	public Hashtable results = new Hashtable();
	// result sets of the run in progress, published by updateAllResultSets
	Hashtable newResults = new Hashtable();
	// the arguments, name (lower case, without the '-') -> value
	Hashtable params = new Hashtable();
	private long lastTestTime = -1;

	public EgTest() {
		this(null);
	}

	public EgTest(String[] args) {
		entity = getClass().getSimpleName();
		configInfo = new EgConfigInfo(entity);
		egConfigDir = EgConfigInfo.egAgentConfigDir;
		measurementHost = EgInstallInfo.getHostName();
		if (args != null) {
			// Arguments are taken in pairs: the token after a "-name" is its value even if it
			// starts with '-'. A trailing name without a value is dropped, and a later duplicate
			// name replaces the earlier one.
			for (int i = 0; i + 1 < args.length; i++) {
				if (args[i] != null && args[i].startsWith("-") && args[i + 1] != null) {
					params.put(args[i].substring(1).toLowerCase(), args[i + 1]);
					i++;
				}
			}
		}
		targetHost = (String) params.get("host");
		portNo = (String) params.get("port");
		reportingName = (String) params.get("rptname");
		// The row's reporting name falls back to the target host.
		if (reportingName == null)
			reportingName = targetHost;
		String value = (String) params.get("ispassive");
		isPassive = value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y"));
		value = (String) params.get("period");
		if (value != null) {
			try {
				// -period is in seconds: "60" gives 60000 ms. A non-number keeps the 5-minute
				// default.
				measurePeriod = Long.parseLong(value.trim()) * 1000L;
			} catch (NumberFormatException e) {
				logToErrorFile("ERROR", entity, "-period is not a number: " + value);
			}
		}
		// minMeasurePeriod is static and tests may be built on several threads, so the
		// compare-and-set holds the class lock.
		synchronized (EgTest.class) {
			if (measurePeriod < minMeasurePeriod)
				minMeasurePeriod = measurePeriod;
		}
	}

	/**
	 * Runs the test once; false when it failed (errorMsg says why).
	 */
	public boolean executeTest() {
		initTest();
		updateAllResultSets();
		return true;
	}

	/**
	 * Starts a run: clears the result sets and sets timeSinceLastTest and testDateAndTime.
	 */
	public void initTest() {
		newResults = new Hashtable();
		long now = System.currentTimeMillis();
		// Seconds with fractions: runs 300500 ms apart give 300.5.
		timeSinceLastTest = lastTestTime < 0 ? -1 : (now - lastTestTime) / 1000.0;
		lastTestTime = now;
		testDateAndTime = new EgDateInfo().egetDate(now);
	}

	/**
	 * Sets value index of the result set rsName (a row of numOutputFields values).
	 */
	public void addValueToResultSet(String rsName, int index, double value) {
		// Rows are created on first use with numOutputFields values, so numOutputFields must be
		// set before the first call and index must be below it.
		EgResultSet rs = (EgResultSet) newResults.get(rsName);
		if (rs == null) {
			rs = new EgResultSet(rsName, numOutputFields);
			newResults.put(rsName, rs);
		}
		rs.setValue(index, new Double(value));
	}

	/**
	 * Publishes the result sets of this run in results.
	 */
	public void updateAllResultSets() {
		// The run in progress only fills newResults, so results always holds the whole previous
		// run until this swap.
		results = newResults;
	}

	/**
	 * Starts prog (found on the PATH) and sets process. [1] reads its standard output, [2] its
	 * standard error; null when it cannot be started.
	 */
	public BufferedReader[] executeProgram(String prog) {
		try {
			process = Runtime.getRuntime().exec(prog);
		} catch (Exception e) {
			logToErrorFile("ERROR", entity, "Cannot execute " + prog + ": " + e);
			return null;
		}
		// Only [1] and [2] are set; [0] stays null.
		BufferedReader[] readers = new BufferedReader[3];
		readers[1] = new BufferedReader(new InputStreamReader(process.getInputStream()));
		readers[2] = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		return readers;
	}

	public void closeReader(BufferedReader reader) {
		try {
			if (reader != null)
				reader.close();
		} catch (Exception e) {
		}
	}

	public void destroy(Process p) {
		if (p != null)
			p.destroy();
	}

	/**
	 * With isWildcard, '*' in pattern stands for any text; else text must equal pattern.
	 */
	public boolean isMatch(String text, String pattern, boolean isWildcard) {
		if (text == null || pattern == null)
			return false;
		if (!isWildcard)
			return text.equals(pattern);
		StringBuffer regex = new StringBuffer();
		// The '*' delimiters are returned as tokens. Every other piece is quoted, so regex
		// characters in the pattern match literally: "C:*" becomes \QC:\E.*, which matches
		// "C:\temp".
		StringTokenizer st = new StringTokenizer(pattern, "*", true);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals("*"))
				regex.append(".*");
			else
				regex.append(java.util.regex.Pattern.quote(token));
		}
		// String.matches requires the whole text to match, not a part of it.
		return text.matches(regex.toString());
	}

	public boolean isPatternMatch(String text, String pattern) {
		return isMatch(text, pattern, true);
	}

	/**
	 * True for a dotted IPv4 address (four parts, each 0 to 255).
	 */
	public boolean isIpAddress(String value) {
		StringTokenizer st = new StringTokenizer(value, ".");
		// "10.1.2" has three parts and gives false.
		if (st.countTokens() != 4)
			return false;
		try {
			while (st.hasMoreTokens()) {
				int part = Integer.parseInt(st.nextToken());
				if (part > 255 || part < 0)
					return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public void logToErrorFile(String level, String where, String msg) {
		writeErrorLog(level, where, msg);
	}

	/**
	 * Appends "date level where: msg" to the agent's error log.
	 */
	static synchronized void writeErrorLog(String level, String where, String msg) {
		// A null message is dropped without writing anything.
		if (msg == null)
			return;
		new EgConfigInfo("agent");
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(EgConfigInfo.egAgentErrorFile, true));
			pw.println(new EgDateInfo().egetDate() + " " + level + " " + where + ": " + msg);
		} catch (Exception e) {
			// Logging failures are never thrown to the caller.
			System.err.println("Cannot open log file ");
		} finally {
			if (pw != null)
				pw.close();
		}
	}

	/**
	 * Called when the test is no longer run; frees what it holds.
	 */
	public void stopTest() {
	}
}
