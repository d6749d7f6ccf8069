/*
 * Turns business-transaction data held by a BusinessTransTest into separator-joined text lines and
 * hands them to the inherited addLine and uploadResults, one upload per measure name. The four
 * percentage methods fetch one category of URL detail rows for the blob id taken from fileKey.
 * They first report the session-user mapping through All_urls_count_dd, then add one line per long
 * enough row and upload. Slow_urls_avg_time_dd walks external-call groups and builds
 * per-technology group strings. With hashing on, it also splits SQL queries and exceptions into
 * hash-keyed side lines, using three static caches so full text is sent once per hash.
 * getQueryHeading and btmTokenizer do the text parsing for it.
 */
package unnamed;

import com.eg.apm.APMUtils;
import com.eg.apm.HashUtilities;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

/**
 * Instances share the three static caches below but each keeps its own uploadStatus and
 * loggerDispStr. Most public reporting methods rebuild loggerDispStr on entry. All_urls_count_dd
 * does not, so it logs with whatever prefix the caller or an earlier call left, which is the empty
 * string on a fresh instance.
 */
public class BusinessTransTest_DD extends EgTest_DD {
	/**
	 * Holds the result of the most recent uploadResults call made by any method of this instance;
	 * each upload overwrites it and it is only logged here.
	 */
	private boolean uploadStatus = false;
	/**
	 * Day/month/two-digit-year with a 12-hour clock and AM/PM marker; used only for the console
	 * timestamps of printOut and printErr.
	 */
	private static final String myDatePattern = "dd/MM/yy hh:mm:ss a";
	/**
	 * One static formatter instance serves every object of this class; the US locale fixes the
	 * AM/PM text regardless of the platform default.
	 */
	private static final SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern, Locale.US);
	private static final String requestIDSep = " @ ";
	/**
	 * Wrapped into loggerDispStr for the logger and appended directly by printOut and printErr.
	 */
	private static final String logPrefix = " BusinessTransDD : ";
	private String loggerDispStr = "";
	/**
	 * Size at which each hash cache is emptied and replaced at the end of Slow_urls_avg_time_dd;
	 * it is also the initial capacity of the replacement maps.
	 */
	private static final int MAX_SIZE = 10000;

	/**
	 * Maps the hash of an SQL query text to the timeDirectory in which it was first seen. A hit
	 * with another timeDirectory means the text went out in an earlier run, so only the hash and
	 * "-" are sent. A hit with the same timeDirectory adds nothing. Being a WeakHashMap, entries
	 * may also disappear once their keys are garbage collected, after which the full text is sent
	 * again.
	 */
	private static Map<String, String> queryWeakHashMap = new WeakHashMap<String, String>(10000);
	/**
	 * Same scheme as queryWeakHashMap, keyed by the hash of "class:message" for exceptions and
	 * filled through checkAndUpdateHashInLocalCache.
	 */
	private static Map<String, String> exceptionWeakHashMap = new WeakHashMap<String, String>(10000);
	/**
	 * Same scheme again, keyed by the hash of a truncated stack trace string.
	 */
	private static Map<String, String> stacktraceWeakHashMap = new WeakHashMap<String, String>(10000);

	/**
	 * Passes the KPI name straight to EgTest_DD; no state of this class is set here.
	 */
	public BusinessTransTest_DD(String kpiName) {
		super(kpiName);
	}

	/**
	 * Reports the rows from getAllURLDetails under the caller's kpiName and mmtName. The
	 * parameters are echoed in the trace log under labels that differ from their names, such as
	 * hostName logged as reportingName. The method needs test to be a BusinessTransTest. The
	 * session-user mapping is reported and uploaded first, as its own measure. Upload failures are
	 * logged, never rethrown.
	 */
	public void Healthy_percentage_dd(String kpiName, String mmtName, String targetHost, String hostName,
			String hostPort, String subGroupName, String fileKey, String logDir, String timeDirectory, String logName,
			EgTest test) {

		// Example: hostName "app1" and hostPort "8080" give "[app1:8080] [ BusinessTransDD : ]",
		// used as the first placeholder of every log call until another method rebuilds it.
		loggerDispStr = "[" + hostName + ":" + hostPort + "] [" + logPrefix + "]";
		APMUtils.btmLogger.trace(
				"{} methodName={}\t measureName={}\t targetHost={} \t reportingName={} \t portNo={} \t siteName={}\t info={} \t msmtHost={} \t msmtTime={} \t state={} \t ",
				loggerDispStr, kpiName, mmtName, targetHost, hostName, hostPort, subGroupName, fileKey, logDir,
				timeDirectory, logName);

		// The cast throws ClassCastException for any other EgTest type, before anything is logged
		// or uploaded.
		BusinessTransTest btest = (BusinessTransTest) test;
		// replaceFirst takes a regex, so the plus is escaped; only the first plus is removed, e.g.
		// "+ab+1" becomes "ab+1".
		String blobID = fileKey.replaceFirst("\\+", "");
		// Raw list: each element is itself a list of detail values for one URL.
		java.util.ArrayList allURLLists = btest.getAllURLDetails(blobID);

		// Called before the empty check, so session-user lines are reported and uploaded even when
		// there are no URL rows. This upload happens before any row of this method is added.
		All_urls_count_dd("All_urls_count", "All_urls_count", targetHost, hostName, hostPort, subGroupName, fileKey,
				logDir, timeDirectory, logName, test);
		// An empty or missing list ends the method without calling uploadResults for kpiName.
		if (allURLLists == null || allURLLists.size() == 0) {
			APMUtils.btmLogger.debug("{} allURLLists is null or empty, returning... ", loggerDispStr);
			return;
		}
		// Report URL and details count
		for (int i = 0; i < allURLLists.size(); i++) {
			// Each element must be an ArrayList or the cast throws.
			ArrayList allDetailsList = (ArrayList) allURLLists.get(i);
			// Rows that are null or have fewer than 32 values are silently skipped; longer rows
			// are written in full.
			if (allDetailsList == null || allDetailsList.size() < 32)
				continue;
			StringBuilder allDetailsStr = new StringBuilder();
			int len = allDetailsList.size();
			// Every value but the last is turned into text with toString and followed by fieldSep,
			// so a null value before the last one throws NullPointerException.
			for (int k = 0; k < len - 1; k++) {
				allDetailsStr.append(allDetailsList.get(k).toString()).append(fieldSep);
			}
			// The last value is cast to String, not converted, so it must already be a String.
			// Example: values a, b, c give "a" sep "b" sep "c" with no trailing separator.
			allDetailsStr.append((String) allDetailsList.get(len - 1));
			if (allDetailsStr.length() > 0)
				addLine(allDetailsStr.toString(), false);
		}
		// Upload the result
		try {
			// Runs even if every row was skipped, so an upload for kpiName is attempted with no
			// lines added by this method.
			uploadStatus = uploadResults(kpiName, mmtName, hostName, hostPort, subGroupName, fileKey, logDir,
					timeDirectory, logName);
			APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
		} catch (final Exception e) {
			// The exception is passed as the last logger argument after all placeholders are used,
			// and the method returns normally.
			APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
		}
	}

	/**
	 * Same flow as Healthy_percentage_dd but for rows from getSlowURLDetails. Here the
	 * session-user mapping is reported right after the fetch and before the empty check.
	 */
	public void Slow_percentage_dd(String kpiName, String mmtName, String targetHost, String hostName, String hostPort,
			String subGroupName, String fileKey, String logDir, String timeDirectory, String logName, EgTest test) {

		loggerDispStr = "[" + hostName + ":" + hostPort + "] [" + logPrefix + "]";
		APMUtils.btmLogger.trace(
				"{} methodName={} \t measureName={} \t targetHost={} \t reportingName={} \t portNo={} \t siteName={} \t info={} \t msmtHost={} \t msmtTime={} \t state={} \t ",
				loggerDispStr, kpiName, mmtName, targetHost, hostName, hostPort, subGroupName, fileKey, logDir,
				timeDirectory, logName);

		BusinessTransTest btest = (BusinessTransTest) test;
		String blobID = fileKey.replaceFirst("\\+", "");
		// Elements must be lists of detail values, handled exactly like the healthy rows below.
		java.util.ArrayList SlowURLLists = btest.getSlowURLDetails(blobID);
		// Uploads session-user lines as All_urls_count before this method adds its own lines, so
		// the two measures go out in separate uploads.
		All_urls_count_dd("All_urls_count", "All_urls_count", targetHost, hostName, hostPort, subGroupName, fileKey,
				logDir, timeDirectory, logName, test);

		if (SlowURLLists == null || SlowURLLists.size() == 0) {
			APMUtils.btmLogger.debug("{} SlowURLLists is null or empty, returning... ", loggerDispStr);
			return;
		}

		// Report Slow URL and details count
		for (int i = 0; i < SlowURLLists.size(); i++) {
			ArrayList allDetailsList = (ArrayList) SlowURLLists.get(i);
			// Short rows, under 32 values, are dropped without logging, matching the other
			// percentage methods.
			if (allDetailsList == null || allDetailsList.size() < 32)
				continue;
			StringBuilder allDetailsStr = new StringBuilder();
			int len = allDetailsList.size();
			for (int k = 0; k < len - 1; k++) {
				allDetailsStr.append(allDetailsList.get(k).toString()).append(fieldSep);
			}
			allDetailsStr.append((String) allDetailsList.get(len - 1));
			if (allDetailsStr.length() > 0)
				addLine(allDetailsStr.toString(), false);
		}

		// Upload the result
		try {
			// Uploaded under the kpiName and mmtName the caller passed; a thrown exception is only
			// logged.
			uploadStatus = uploadResults(kpiName, mmtName, hostName, hostPort, subGroupName, fileKey, logDir,
					timeDirectory, logName);
			APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
		} catch (final Exception e) {
			APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
		}
	}

	/**
	 * Same flow again for rows from getErrorURLDetails, with the session-user report placed before
	 * the empty check.
	 */
	public void Error_percentage_dd(String kpiName, String mmtName, String targetHost, String hostName, String hostPort,
			String subGroupName, String fileKey, String logDir, String timeDirectory, String logName, EgTest test) {

		loggerDispStr = "[" + hostName + ":" + hostPort + "] [" + logPrefix + "]";
		APMUtils.btmLogger.trace(
				"{} methodName={}   \t measureName={}  \t targetHost={}  \t reportingName={}  \t portNo={}  \t siteName={}  \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",
				loggerDispStr, kpiName, mmtName, targetHost, hostName, hostPort, subGroupName, fileKey, logDir,
				timeDirectory, logName);

		BusinessTransTest btest = (BusinessTransTest) test;
		String blobID = fileKey.replaceFirst("\\+", "");
		// Same row structure as in the other percentage methods; only the getter differs.
		java.util.ArrayList ErrorURLLists = btest.getErrorURLDetails(blobID);
		All_urls_count_dd("All_urls_count", "All_urls_count", targetHost, hostName, hostPort, subGroupName, fileKey,
				logDir, timeDirectory, logName, test);

		if (ErrorURLLists == null || ErrorURLLists.size() == 0) {
			APMUtils.btmLogger.debug("{} ErrorURLLists is null or empty, returning... ", loggerDispStr);
			return;
		}

		// Report Error URL and details count
		for (int i = 0; i < ErrorURLLists.size(); i++) {
			// Each element must be an ArrayList; null rows and rows with fewer than 32 values are
			// skipped.
			ArrayList allDetailsList = (ArrayList) ErrorURLLists.get(i);
			if (allDetailsList == null || allDetailsList.size() < 32)
				continue;
			StringBuilder allDetailsStr = new StringBuilder();
			int len = allDetailsList.size();
			for (int k = 0; k < len - 1; k++) {
				allDetailsStr.append(allDetailsList.get(k).toString()).append(fieldSep);
			}
			allDetailsStr.append((String) allDetailsList.get(len - 1));
			if (allDetailsStr.length() > 0)
				addLine(allDetailsStr.toString(), false);
		}

		// Upload the result
		try {
			// Errors from uploadResults are logged with the caller's kpiName and swallowed.
			uploadStatus = uploadResults(kpiName, mmtName, hostName, hostPort, subGroupName, fileKey, logDir,
					timeDirectory, logName);
			APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
		} catch (final Exception e) {
			APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
		}

	}

	/**
	 * Writes one line per session-user entry: key, value and JVM GUID joined by fieldSep. It
	 * returns silently, with no upload, when the mapping is null or empty or the GUID is null; in
	 * those cases the mapping is not cleared. Other methods call it with kpiName and mmtName both
	 * set to "All_urls_count".
	 */
	public void All_urls_count_dd(String kpiName, String mmtName, String targetHost, String hostName, String hostPort,
			String subGroupName, String fileKey, String logDir, String timeDirectory, String logName, EgTest test) {
		BusinessTransTest btest = (BusinessTransTest) test;
		// Casting later assumes keys and values are Strings; other types throw ClassCastException
		// inside the loop.
		HashMap sessionUserMapping = btest.getSessionUserMapping();
		if (sessionUserMapping == null || sessionUserMapping.isEmpty()) {
			return;
		}
		APMUtils.btmLogger.debug("{} sessionUserMapping size = {}", loggerDispStr, sessionUserMapping.size());

		String outStr;
		String jvmGUID = btest.getJvmGUID();
		if (jvmGUID == null) {
			// Nothing can be reported without the JVM GUID
			return;
		}

		// HashMap iteration order is unspecified, so the line order changes between runs.
		for (String key : (Set<String>) sessionUserMapping.keySet()) {
			String value = (String) sessionUserMapping.get(key);
			StringBuilder outStrBuilder = new StringBuilder();
			// Example: key "s1", value "u1" and GUID "g" give "s1" sep "u1" sep "g".
			outStrBuilder.append(key).append(fieldSep).append(value).append(fieldSep).append(jvmGUID);
			outStr = outStrBuilder.toString();
			addLine(outStr, false);
		}
		// Clear the processed entries from source
		btest.clearSessionUserMapping();

		// Upload the result
		try {
			// The mapping was cleared before this call, so its entries are not kept for a retry if
			// the upload fails.
			uploadStatus = uploadResults(kpiName, mmtName, hostName, hostPort, subGroupName, fileKey, logDir,
					timeDirectory, logName);
			APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
		} catch (final Exception e) {
			APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
		}
	}

	/**
	 * Builds one line per external-call group. Each line holds site, method, port and host, then
	 * the joined group details, the SQL execution count and time, and a hash of the first four
	 * fields. With hashing on, SQL and exception records also produce side lines, which are
	 * uploaded as five extra measures ahead of the main one. An extra measure is only uploaded
	 * when it has lines. Unlike the percentage methods, it does not report the session-user
	 * mapping.
	 */
	public void Slow_urls_avg_time_dd(String kpiName, String mmtName, String targetHost, String hostName,
			String hostPort, String subGroupName, String fileKey, String logDir, String timeDirectory, String logName,
			EgTest test) {

		loggerDispStr = "[" + hostName + ":" + hostPort + "] [" + logPrefix + "]";
		APMUtils.btmLogger.trace(
				"{} methodName={} \t measureName={} \t targetHost={} \t reportingName={} \t portNo={} \t siteName={} \t info={} \t msmtHost={} \t msmtTime={} \t state={} \t ",
				loggerDispStr, kpiName, mmtName, targetHost, hostName, hostPort, subGroupName, fileKey, logDir,
				timeDirectory, logName);

		BusinessTransTest btest = (BusinessTransTest) test;
		String blobID = fileKey.replaceFirst("\\+", "");
		// Returning here skips all uploads, including the main kpiName one.
		ArrayList ExternalCallList = btest.getExternalCallDetails(blobID);

		if (ExternalCallList == null || ExternalCallList.size() == 0) {
			APMUtils.btmLogger.debug("{} ExternalCallListSource is null or empty, returning... ", loggerDispStr);
			return;
		}

		// GroupSep joins entries that share one group key, groupTypeSep separates a key from its
		// entries, and eachGroupSep separates one key block from the next.
		String GroupSep = "|~|";
		String groupTypeSep = "[~v*]";
		String eachGroupSep = "~#*";

		// Collects main lines for kpiName; queryLines, SQLLines, ExcepMessageLines,
		// ExcepStktraceLines and ExceptionLines feed Slow_sql_avg_time, Slow_sql_count,
		// Error_urls_avg_time, Error_call_per_minutes and Entry_err_calls_per_min respectively.
		ArrayList lines = new ArrayList();
		ArrayList queryLines = new ArrayList();
		ArrayList SQLLines = new ArrayList();
		ArrayList ExceptionLines = new ArrayList();
		ArrayList ExcepMessageLines = new ArrayList();
		ArrayList ExcepStktraceLines = new ArrayList();

		// Every element in ExternalCallList is an ArrayList of groups. Every
		// group constitutes 5 items: method name, host name, port no, site
		// name and query list
		for (int index = 0; index < ExternalCallList.size(); index++) {
			// Null records are skipped; each non-null record must be an ArrayList.
			ArrayList externalCallDetails = (ArrayList) ExternalCallList.get(index);
			if (externalCallDetails == null) {
				continue;
			}

			// Get all fixed group details
			for (int gIndex = 0; gIndex < externalCallDetails.size(); gIndex += 5) {
				StringBuilder urlTxnDetails = new StringBuilder();
				String methodName = (String) externalCallDetails.get(gIndex);
				String hostName1 = (String) externalCallDetails.get(gIndex + 1);
				String portNo = (String) externalCallDetails.get(gIndex + 2);
				String siteName = (String) externalCallDetails.get(gIndex + 3);
				ArrayList queryList = (ArrayList) externalCallDetails.get(gIndex + 4);
				// Reset for each group; only SQL records add to these two totals, so groups
				// without SQL report 0.0 for both.
				double execCount = 0.0;
				double execTime = 0.0;

				// Get Group Txn Details
				Hashtable groupList = new Hashtable();

				StringBuilder groupLists = new StringBuilder();
				// A null or empty query list yields no line at all for this group.
				if (queryList != null && queryList.size() > 0) {
					// Appended as site, method, port, host, which is not the order they were read
					// in; each field, including the last, is followed by fieldSep.
					urlTxnDetails.append(siteName).append(fieldSep);
					urlTxnDetails.append(methodName).append(fieldSep);
					urlTxnDetails.append(portNo).append(fieldSep);
					urlTxnDetails.append(hostName1).append(fieldSep);

					String urlTxnDetailsStr = urlTxnDetails.toString();
					// Hash of the four prefix fields with their separators; SQL and exception side
					// lines start with it and the main line ends with it, which ties them
					// together.
					String index1Str = HashUtilities.getHashOutput(urlTxnDetailsStr);

					for (int qindex = 0; qindex < queryList.size(); qindex++) {
						// Elements must be StringBuilders; a String element throws
						// ClassCastException.
						StringBuilder singleQuery = (StringBuilder) queryList.get(qindex);

						if (singleQuery == null) {
							continue;
						}

						// Records are split on the literal "#=#"; fields 0 to 2 are group name,
						// count and time, and later fields depend on the group name.
						ArrayList techDetails = btmTokenizer(singleQuery.toString(), "#=#");

						// A non-empty record always yields at least one field, so a record must
						// carry three fields or the reads below throw.
						if (techDetails == null || techDetails.size() <= 0) {
							continue;
						}

						String grpName = (String) techDetails.get(0);
						String execCountStrBU = (String) techDetails.get(1);
						String execTimeStr = (String) techDetails.get(2);

						// group key, e.g. hostaddress[H], portnumber[P],
						// servertype[T], databasename[I]
						StringBuilder curGroupNames = new StringBuilder();
						// group details separated by [V]
						StringBuilder curGroupDetailz = new StringBuilder();
						// SQL records carry the connection name at 3, the query text at 4, the
						// heading at 5 and the query type at 6.
						if (grpName.equals("SQL")) {
							String name = (String) techDetails.get(3);
							Hashtable databaseInfo = btest.DataBaseInfo(name);

							String queryString = (String) techDetails.get(4);
							String queryHeading = (String) techDetails.get(5);
							String queryType = (String) techDetails.get(6);

							// Computed from the untruncated query: index 0 is the table name,
							// index 1 the statement keyword.
							String queryHeadingStatic[] = getQueryHeading(queryString);
							// Headings longer than 2000 characters become the first 1995
							// characters plus "...", 1998 characters in all.
							if (queryHeading != null && queryHeading.length() > 2000) {
								queryHeading = queryHeading.substring(0, 1995) + "...";
							}

							// Hashing mode writes the record as an SQLLines line and marks the
							// group as HASHING, which the builder loop skips. The query text
							// travels separately through queryLines, so SQL details do not appear
							// in the main line.
							if (btest.doSQLHashing()) {
								StringBuilder key = new StringBuilder();
								key.append(index1Str).append(fieldSep);
								key.append("SQL").append(fieldSep);

								boolean addLocationWhileHint = false;
								// Database location is used only when a SERVERNAME is present that
								// does not start with "jdbc:"; otherwise the connection name
								// stands in.
								if (databaseInfo != null && databaseInfo.size() > 0) {
									String servertype = (String) databaseInfo.get("SERVERTYPE");
									String portnumber = (String) databaseInfo.get("PORTNUMBER");
									String databasename = (String) databaseInfo.get("DATABASENAME");
									String servername = (String) databaseInfo.get("SERVERNAME");
									if (!servername.startsWith("jdbc:")) {
										key.append(servername).append(fieldSep);
										key.append(portnumber).append(fieldSep);
										key.append(servertype).append(fieldSep);
										key.append(databasename).append(fieldSep);
										addLocationWhileHint = true;
									}
								}
								// Names over 256 characters keep their first 252 plus "...",
								// giving 255. The three dashes fill the port, type and database
								// slots so the field count matches the location case.
								if (!addLocationWhileHint) { // No location info, use the name instead
									if (name.length() > 256)
										key.append(name.substring(0, 252)).append("...").append(fieldSep);
									else
										key.append(name).append(fieldSep);

									key.append("-").append(fieldSep);
									key.append("-").append(fieldSep);
									key.append("-").append(fieldSep);
								}

								String indexStr = queryString;
								// For the three aggregate markers the query field holds a count,
								// as the parseInt below shows. No text is hashed or cached for
								// them, and indexStr stays that raw count string.
								if (!execCountStrBU.equals("FASTQUERY") && !execCountStrBU.equals("SLOWEXCCEDQUERY")
										&& !execCountStrBU.equals("ERROREXCCEDQUERY")) {
									// Truncate, if the query size is above 8000
									// characters
									if (queryString.length() > 8000) {
										StringBuilder queryStringBldr = new StringBuilder(8000);
										queryStringBldr.append(queryString, 0, 7996);
										queryStringBldr.append("...");
										queryString = queryStringBldr.toString();
									}
									indexStr = HashUtilities.getHashOutput(queryString);
									StringBuilder outStrBuilder = new StringBuilder();
									// Three outcomes: a new hash stores timeDirectory and sends
									// hash plus full text. A hash stored under another
									// timeDirectory sends hash plus "-". A hash already stored
									// under this timeDirectory sends nothing, so a query repeated
									// within one run is written once.
									String dateVal = BusinessTransTest_DD.queryWeakHashMap.get(indexStr);
									if (dateVal != null) {
										if (!dateVal.equals(timeDirectory)) {
											// Already cached in an earlier run,
											// upload without the query text
											outStrBuilder.append(indexStr).append(fieldSep).append("-");
											queryLines.add(outStrBuilder.toString());
										}
									} else { // Not in Cache Add to Cache and
												// upload
										BusinessTransTest_DD.queryWeakHashMap.put(indexStr, timeDirectory);
										outStrBuilder.append(indexStr).append(fieldSep).append(queryString);
										queryLines.add(outStrBuilder.toString());
									}
								}

								// SQL line fields in order: group hash, "SQL", server, port, type,
								// database, count marker, table, keyword, heading, time, then the
								// query hash or count string.
								key.append(execCountStrBU).append(fieldSep);
								key.append(queryHeadingStatic[0]).append(fieldSep);
								key.append(queryHeadingStatic[1]).append(fieldSep);
								key.append(queryHeading).append(fieldSep);
								key.append(execTimeStr).append(fieldSep); // Execution
																			// Time
								key.append(indexStr); // Name
								SQLLines.add(key.toString());
								// The shared HASHING key keeps all hashed SQL records of a group
								// in one list, which the builder loop then ignores.
								curGroupNames.append("HASHING");
								curGroupDetailz.append("HASHING");
							} else {
								// Without hashing the group key carries the database location, so
								// queries to the same server, port, type and database collect
								// under one key. A missing databaseInfo gives dashes in every
								// slot.
								if (databaseInfo != null && databaseInfo.size() > 0) {
									String servertype = (String) databaseInfo.get("SERVERTYPE");
									String portnumber = (String) databaseInfo.get("PORTNUMBER");
									String databasename = (String) databaseInfo.get("DATABASENAME");
									String servername = (String) databaseInfo.get("SERVERNAME");

									// Server names over 256 characters are cut to 252 plus "...",
									// the same limit used for connection names in hashing mode.
									if (servername != null && servername.length() > 256) {
										String str256 = servername.substring(0, 252);
										servername = str256 + "...";
									}

									curGroupNames.append("SQL").append("[H]").append(servername) // host
																									// address
											.append("[P]").append(portnumber) // port
																				// no
											.append("[T]").append(servertype)// server
																				// type
											.append("[I]").append(databasename);// location
								} else {
									curGroupNames.append("SQL").append("[H]").append("-") // host
																							// address
											.append("[P]").append("-") // port
																		// no
											.append("[T]").append("-")// server
																		// type
											.append("[I]").append("-");// location
								}

								// Detail fields separated by [V]: count marker, table, keyword,
								// heading, time and finally the query text.
								curGroupDetailz.append(execCountStrBU).append("[V]");
								curGroupDetailz.append(queryHeadingStatic[0]).append("[V]"); // table
																								// name
								curGroupDetailz.append(queryHeadingStatic[1]).append("[V]"); // query
																								// type
								curGroupDetailz.append(queryHeading).append("[V]");
								curGroupDetailz.append(execTimeStr).append("[V]"); // Execution
																					// Time
								// Query String
								// Truncate, if the query size is above 8000
								// characters
								if (queryString.length() > 8000) {
									StringBuilder queryStringBldr = new StringBuilder(8000);
									queryStringBldr.append(queryString, 0, 7996);
									queryStringBldr.append("...");
									queryString = queryStringBldr.toString();
								}
								curGroupDetailz.append(queryString);
							}
							// For the aggregate markers the query field must parse as an integer
							// and is added as a count; every other SQL record adds one. The time
							// field must parse as a double in both cases.
							if (execCountStrBU.equals("FASTQUERY") || execCountStrBU.equals("SLOWEXCCEDQUERY")
									|| execCountStrBU.equals("ERROREXCCEDQUERY")) {
								execCount += Integer.parseInt(queryString);
							} else {
								execCount += 1;
							}
							execTime += Double.parseDouble(execTimeStr);
						} else if (grpName.equals("EXCEPTION")) {
							// Exception records carry the message at 3 and the stack trace at 4.
							String ExceptionMessage = (String) techDetails.get(3);
							String stkTrace = (String) techDetails.get(4);
							String classNamee = "";
							String messagee = "";
							if (btest.doExceptionHashing()) {
								// The split happens at the first colon. "java.io.IOException:
								// closed" gives class "java.io.IOException" and message " closed"
								// with its leading space. With no colon, the whole text is the
								// class and the message stays empty.
								if (ExceptionMessage != null && ExceptionMessage.length() > 0
										&& ExceptionMessage.indexOf(":") > -1) {
									classNamee = ExceptionMessage.substring(0, ExceptionMessage.indexOf(":"));
									messagee = ExceptionMessage.substring(ExceptionMessage.indexOf(":") + 1);
								} else if (ExceptionMessage != null) {
									classNamee = ExceptionMessage;
								}

								// Strings of at least 25000 characters are cut to 24999 and
								// messages of at least 2000 to 1999. Hashes are taken after
								// cutting, so they match what is sent.
								stkTrace = truncateStringAboveMaxCharLimit(stkTrace, 25000);
								messagee = truncateStringAboveMaxCharLimit(messagee, 2000);
								String hashExceptionStr = HashUtilities.getHashOutput(classNamee + ":" + messagee);
								String hashStktraceStr = HashUtilities.getHashOutput(stkTrace);

								// Exception line fields: group hash, "EXCEPTION", count, time,
								// message hash, stack trace hash; the texts behind the hashes go
								// out through the two caches below.
								StringBuilder outStrBuilder = new StringBuilder();
								outStrBuilder.append(index1Str).append(fieldSep);
								outStrBuilder.append("EXCEPTION").append(fieldSep);
								outStrBuilder.append(execCountStrBU).append(fieldSep);
								outStrBuilder.append(execTimeStr).append(fieldSep);
								outStrBuilder.append(hashExceptionStr).append(fieldSep);
								outStrBuilder.append(hashStktraceStr);
								ExceptionLines.add(outStrBuilder.toString());

								// A new message hash adds hash, class and message; one seen in an
								// earlier run adds hash and "-".
								checkAndUpdateHashInLocalCache(hashExceptionStr,
										BusinessTransTest_DD.exceptionWeakHashMap, timeDirectory, ExcepMessageLines,
										classNamee, messagee);
								// Passing null as valVal leaves only hash and trace text on a new
								// stack trace line.
								checkAndUpdateHashInLocalCache(hashStktraceStr,
										BusinessTransTest_DD.stacktraceWeakHashMap, timeDirectory, ExcepStktraceLines,
										stkTrace, null);
								curGroupNames.append("HASHING");
								curGroupDetailz.append("HASHING");
							} else {
								// Without hashing every exception of the group shares the plain
								// key EXCEPTION, so they are joined with GroupSep under one block.
								curGroupNames.append("EXCEPTION");
								curGroupDetailz.append(execCountStrBU).append("[V]");
								curGroupDetailz.append(ExceptionMessage).append("[V]");
								curGroupDetailz.append(execTimeStr).append("[V]");
								curGroupDetailz.append(stkTrace);
							}
						} // Redis Details
						else if (grpName.equals("REDIS")) {
							// Redis records carry host at 3, port at 4 and key/value pairs from
							// index 5 on.
							String redisHost = (String) techDetails.get(3);
							String portno = (String) techDetails.get(4);
							curGroupNames.append(grpName).append("[H]").append(redisHost) // host
																							// /
																							// location
									.append("[P]").append(portno) // port
																	// no
									.append("[T]").append("Redis_server");// type
							curGroupDetailz.append(execCountStrBU).append("[V]");
							curGroupDetailz.append(execTimeStr).append("[V]"); // Execution
																				// Time
							int tsize = techDetails.size();
							// Trace for 9 fields: pairs (5,6) and (7,8); remains drops 9 to 7 to
							// 5, so the second value gets no trailing [C]. With 7 or fewer fields,
							// exactly one pair at 5 and 6 is read, so at least 7 fields are
							// needed.
							if (tsize > 7) {
								int remains = tsize;
								// key/value pairs start at index 5, the last
								// one is not followed by a separator
								for (int argument = 5; argument < tsize; argument = argument + 2) {
									String key = (String) techDetails.get(argument);
									String value = (String) techDetails.get(argument + 1);

									curGroupDetailz.append(key).append("[C]");

									remains = remains - 2;
									if (remains == 5) {
										curGroupDetailz.append(value);
									} else {
										curGroupDetailz.append(value).append("[C]");
									}
								}
							} else {
								String key = (String) techDetails.get(5);
								String value = (String) techDetails.get(6);
								curGroupDetailz.append(key).append("[C]");
								curGroupDetailz.append(value);
							}
						} // HTTP URL Details
						else if (grpName.equals("HTTP") || grpName.equals("HttpConn") || grpName.equals("HTTPStream")
								|| grpName.equals("WEBSERVICE")) {
							// HTTP-style records carry URL at 3, location at 4 and response code
							// at 5; header fields 6 and 7 are read only when more than six fields
							// exist.
							String urlString = (String) techDetails.get(3);
							String location = (String) techDetails.get(4);
							String responseCode = (String) techDetails.get(5);
							String requestHeaders = "-";
							String responseHeaers = "-";
							if (techDetails.size() > 6) {
								requestHeaders = (String) techDetails.get(6);
								responseHeaers = (String) techDetails.get(7);
							}
							// Parse URL
							try {
								String file = "-";
								String str = "-";
								String hostName2 = "-";
								String protocol = "-";
								int port = -1;
								// The URL "-" skips parsing and keeps dashes, with port -1.
								if (!urlString.equals("-")) {
									URL aURL = new URL(urlString);
									hostName2 = aURL.getHost();
									protocol = aURL.getProtocol();
									port = aURL.getPort();
									if (port < 0) {
										if (protocol.equalsIgnoreCase("http"))
											port = 80;
										else
											port = 443;
									}
									// URL.getPath returns an empty string when there is no path,
									// so file may be empty rather than "-"; getQuery returns null
									// in that case, which becomes "-".
									file = aURL.getPath();
									if (file == null)
										file = "-";
									str = aURL.getQuery();
									if (str == null)
										str = "-";
								}

								curGroupNames.append(grpName).append("[H]").append(hostName2) // host
																								// /
																								// location
										.append("[P]").append(port) // port
																	// no
										.append("[T]").append(protocol).append("://")
										.append("[I]").append(location);

								curGroupDetailz.append(execCountStrBU).append("[V]");
								curGroupDetailz.append(file).append("[V]"); // file
																			// name
								curGroupDetailz.append(execTimeStr).append("[V]");
								curGroupDetailz.append(str).append("[V]");// query
																			// string
								curGroupDetailz.append(responseCode).append("[V]");
								curGroupDetailz.append(requestHeaders).append("[V]");
								curGroupDetailz.append(responseHeaers);
							} catch (Exception e) {
								// A malformed URL makes new URL throw before anything is appended
								// for this record, so the builders receive only the dash fallback
								// below.
								APMUtils.btmLogger.error("{} Exception Occured while parsing the Http URL {}",
										loggerDispStr, e);
								curGroupNames.append(grpName).append("[H]").append("-") // host
																						// /
																						// location
										.append("[P]").append("-") // port
																	// no
										.append("[T]").append("-")// protocol
										.append("[I]").append("-");

								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-");
							}
						} else if (grpName.equals("RMI")) {
							// RMI records carry lookup name at 3 and resolved JNDI name at 4; the
							// key is just RMI, so all RMI calls of the group share one block.
							String lookupName = (String) techDetails.get(3);
							String actualJndiName = (String) techDetails.get(4);
							try {
								curGroupNames.append(grpName);
								curGroupDetailz.append(execCountStrBU).append("[V]");
								curGroupDetailz.append(execTimeStr).append("[V]");
								curGroupDetailz.append(lookupName).append("[V]");
								curGroupDetailz.append(actualJndiName);
							} catch (Exception e) {
								APMUtils.btmLogger.error("{} Exception Occured while parsing the RMI Data {}",
										loggerDispStr, e);
								curGroupNames.append(grpName);
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-");
							}
						} // EJB Details
						else if (grpName.equals("EJB")) {
							// EJB records carry a name at 3 and a retrieval time at 4, grouped
							// under the plain key EJB.
							String name = (String) techDetails.get(3);
							String retrievalTime = (String) techDetails.get(4);
							try {
								curGroupNames.append(grpName);
								curGroupDetailz.append(execCountStrBU).append("[V]");
								curGroupDetailz.append(execTimeStr).append("[V]");
								curGroupDetailz.append(name).append("[V]");
								curGroupDetailz.append(retrievalTime);
							} catch (Exception e) {
								APMUtils.btmLogger.error("{} Exception Occured while parsing the EJB Data {}",
										loggerDispStr, e);
								curGroupNames.append(grpName);
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-");
							}
						} else if (grpName.equals("EMAIL") || grpName.equals("LDAP") || grpName.equals("RUNTIME")) {
							// Field 3 is common to all three types. RUNTIME ends with "-". EMAIL
							// and LDAP read field 4 and fall back to "-" after logging when it is
							// missing.
							String info = (String) techDetails.get(3);
							try {
								curGroupNames.append(grpName);
								curGroupDetailz.append(execCountStrBU).append("[V]");
								curGroupDetailz.append(execTimeStr).append("[V]");
								curGroupDetailz.append(info).append("[V]");
								if (grpName.equals("RUNTIME")) {
									curGroupDetailz.append("-");
								} else {
									try {
										String url = (String) techDetails.get(4);
										curGroupDetailz.append(url);
									} catch (Exception e) {
										APMUtils.btmLogger.error(
												"{} Exception Occured while parsing the EMAIL/LDAP Data {}",
												loggerDispStr, e);
										curGroupDetailz.append("-");
									}
								}
							} catch (Exception e) {
								APMUtils.btmLogger.error(
										"{} Exception Occured while parsing the EMAIL/LDAP/RUNTIME Data {}",
										loggerDispStr, e);
								curGroupNames.append(grpName);
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-");
							}
						} else if (grpName.equals("EHCACHE")) {
							// EHCACHE details put the cache name between count and time, unlike
							// the other types where time comes second.
							String cacheName = (String) techDetails.get(3);
							try {
								curGroupNames.append(grpName);
								curGroupDetailz.append(execCountStrBU).append("[V]");
								curGroupDetailz.append(cacheName).append("[V]");
								curGroupDetailz.append(execTimeStr);
							} catch (Exception e) {
								APMUtils.btmLogger.error("{} Exception Occured while parsing the EHCACHE Data {}",
										loggerDispStr, e);
								curGroupNames.append(grpName);
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-").append("[V]");
								curGroupDetailz.append("-");
							}
						} else if (grpName.equals("JMS")) {
							// JMS keys use only [T] and [I] slots: request id and habitat, with no
							// host or port part.
							String requestID = (String) techDetails.get(3);
							String habitat = (String) techDetails.get(4);
							String serverType = (String) techDetails.get(5);
							String retrievalTime = (String) techDetails.get(6);
							curGroupNames.append(grpName).append("[T]").append(requestID) // type
									.append("[I]").append(habitat);
							curGroupDetailz.append(execCountStrBU).append("[V]");
							curGroupDetailz.append(execTimeStr).append("[V]"); // executiontime
							curGroupDetailz.append(serverType).append("[V]");
							curGroupDetailz.append(retrievalTime);
						} else if (grpName.equals("JMS_ENTRY")) {
							// JMS_ENTRY keys are built from destination name and type, and the
							// details end with the info message.
							String destName = (String) techDetails.get(3);
							String destType = (String) techDetails.get(4);
							String infoMsg = (String) techDetails.get(5);
							curGroupNames.append(grpName).append("[T]").append(destName) // type
									.append("[I]").append(destType);
							curGroupDetailz.append(execCountStrBU).append("[V]");
							curGroupDetailz.append(execTimeStr).append("[V]"); // executiontime
							curGroupDetailz.append(infoMsg); // infoMsg

						} else if (grpName.equals("SAP JCO")) {
							// Extract lots of details now
							String loc = (String) techDetails.get(3);
							// SAP JCO records must carry at least 15 fields. The function name and
							// five arguments are joined with "~@~", and the port slot holds
							// gateway and program id as "gateway#program".
							String gwS = (String) techDetails.get(4);
							String prgID = (String) techDetails.get(5);
							String rfcSystem = (String) techDetails.get(6);
							String rfcClient = (String) techDetails.get(7);
							String rfcUser = (String) techDetails.get(8);
							String fUName = (String) techDetails.get(9);
							String arg1 = (String) techDetails.get(10);
							String arg2 = (String) techDetails.get(11);
							String arg3 = (String) techDetails.get(12);
							String arg4 = (String) techDetails.get(13);
							String arg5 = (String) techDetails.get(14);
							StringBuilder args = new StringBuilder();
							args.append(fUName).append("~@~");
							args.append(arg1).append("~@~");
							args.append(arg2).append("~@~");
							args.append(arg3).append("~@~");
							args.append(arg4).append("~@~");
							args.append(arg5);
							curGroupNames.append("SAP JCO").append("[H]").append(loc) // host
																						// address
									.append("[P]").append(gwS + "#" + prgID)
									.append("[T]").append(rfcSystem)
									.append("[I]").append(rfcClient);

							curGroupDetailz.append(execCountStrBU).append("[V]");
							curGroupDetailz.append(rfcUser).append("[V]");
							curGroupDetailz.append(execTimeStr).append("[V]");
							curGroupDetailz.append(args);
						}

						else if (grpName.equals("MONGODB")) {
							// MongoDB records carry query, type, database, collection, call name
							// and arguments at 3 to 8; the key puts query and type into the host
							// and port slots.
							String query = (String) techDetails.get(3);
							String queryType = (String) techDetails.get(4);
							String database = (String) techDetails.get(5);
							String collection = (String) techDetails.get(6);
							String callName = (String) techDetails.get(7);
							String arguments = (String) techDetails.get(8);
							String tquery = null;
							String dbdetails = "Mongo_server";

							// Example: database "shop", collection "orders", call "find" and
							// arguments "-" give "shop.orders.find()"; real arguments go inside
							// the parentheses.
							if (arguments == null || arguments.equals("null") || arguments.equals("-"))
								tquery = database + "." + collection + "." + callName + "()";
							else
								tquery = database + "." + collection + "." + callName + "(" + arguments + ")";
							curGroupNames.append("MONGODB").append("[H]").append(query) // host
																						// address
									.append("[P]").append(queryType) // port no
									.append("[T]").append(dbdetails) // server type
									.append("[I]").append(database);// location
							curGroupDetailz.append(execCountStrBU).append("[V]");
							curGroupDetailz.append(collection).append("[V]");
							curGroupDetailz.append(callName).append("[V]");
							curGroupDetailz.append("-").append("[V]");
							curGroupDetailz.append(execTimeStr).append("[V]"); // executiontime
							curGroupDetailz.append(tquery);// tquery with
															// arguments
						} else if (grpName.indexOf("Custom_") > -1) {
							// Matches any group name containing "Custom_" anywhere. An unmatched
							// name leaves both builders empty, so its record is stored under the
							// empty key.
							String infoMsg = (String) techDetails.get(3);
							curGroupNames.append(grpName);
							curGroupDetailz.append(execCountStrBU).append("[V]");
							curGroupDetailz.append(execTimeStr).append("[V]"); // executiontime
							curGroupDetailz.append(infoMsg); // infoMsg
						}

						// Details with an equal key are gathered in one list in arrival order,
						// which sets their order inside that key's block.
						String curGroup = curGroupNames.toString();
						if (groupList.containsKey(curGroup)) {
							// Update the details in the HashTable
							if (!curGroup.equals("SQL")) {
								ArrayList elembuff = (ArrayList) groupList.get(curGroup);
								elembuff.add(curGroupDetailz);
								groupList.put(curGroup, elembuff);
							}
						} else {
							// Add the details to HashTable
							ArrayList elembuff = new ArrayList();
							elembuff.add(curGroupDetailz);
							groupList.put(curGroup, elembuff);
						}
					}
					// Build the group details
					if (groupList.size() > 0) {
						// Builds "K1[~v*]d1|~|d2~#*K2[~v*]d3~#*"; HASHING entries are left out
						// because their data travels in the side lines.
						for (String key : (Set<String>) groupList.keySet()) {
							if (key.equals("HASHING"))
								continue;
							ArrayList vals = (ArrayList) groupList.get(key);
							groupLists.append(key).append(groupTypeSep);
							int valSize = vals.size();
							for (int i = 0; i < valSize; i++) {
								StringBuilder outStrBuilder = (StringBuilder) vals.get(i);
								groupLists.append(outStrBuilder.toString());
								if (i < (valSize - 1)) {
									groupLists.append(GroupSep);
								}
							}
							groupLists.append(eachGroupSep);
						}
						// The trailing eachGroupSep is removed, e.g. "A[~v*]x~#*" becomes
						// "A[~v*]x". If only HASHING keys existed, the text is empty and becomes
						// "-".
						String groupdets = groupLists.toString().trim();
						if (groupdets.endsWith(eachGroupSep)) {
							int index2 = groupLists.lastIndexOf(eachGroupSep);
							groupdets = groupLists.substring(0, index2);
						} else if (groupdets.length() == 0) {
							groupdets = "-";
						}
						// Add the Group lists along with exec count and exec
						// time
						urlTxnDetails.append(groupdets).append(fieldSep);
						urlTxnDetails.append(execCount).append(fieldSep);
						urlTxnDetails.append(execTime).append(fieldSep);
						urlTxnDetails.append(index1Str);
						if (urlTxnDetails.length() > 0) {
							lines.add(urlTxnDetails.toString());
						}
					}
				}
			}
		}

		// Clear Cache if above max limit
		int SQLMapCurSize = BusinessTransTest_DD.queryWeakHashMap.size();
		if (SQLMapCurSize >= MAX_SIZE) {
			APMUtils.btmLogger.debug("{} WeakHashMap for SQL Query Size is : {} , clearing all the details.",
					loggerDispStr, SQLMapCurSize);
			BusinessTransTest_DD.queryWeakHashMap.clear();
			BusinessTransTest_DD.queryWeakHashMap = new WeakHashMap<String, String>(MAX_SIZE);
		}

		int excMapCurSize = BusinessTransTest_DD.exceptionWeakHashMap.size();
		if (excMapCurSize >= MAX_SIZE) {
			APMUtils.btmLogger.debug("{} WeakHashMap for Exception Details Size is : {} , clearing all the details.",
					loggerDispStr, excMapCurSize);
			BusinessTransTest_DD.exceptionWeakHashMap.clear();
			BusinessTransTest_DD.exceptionWeakHashMap = new WeakHashMap<String, String>(MAX_SIZE);
		}

		int stkTraceMapCurSize = BusinessTransTest_DD.stacktraceWeakHashMap.size();
		if (stkTraceMapCurSize >= MAX_SIZE) {
			APMUtils.btmLogger.debug("{} WeakHashMap Size is : {} , clearing all the details.", loggerDispStr,
					stkTraceMapCurSize);
			BusinessTransTest_DD.stacktraceWeakHashMap.clear();
			BusinessTransTest_DD.stacktraceWeakHashMap = new WeakHashMap<String, String>(MAX_SIZE);
		}

		// Lines are taken from the end, so they are added in reverse order of collection and the
		// list ends up empty.
		if (queryLines.size() > 0) {
			for (int i = queryLines.size() - 1; i >= 0; --i) {
				String outStr = (String) queryLines.remove(i);
				addLine(outStr, false);
			}

			try {
				uploadStatus = uploadResults("Slow_sql_avg_time", "Slow_sql_avg_time", hostName, hostPort, subGroupName,
						fileKey, logDir, timeDirectory, logName);
				APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
			} catch (final Exception e) {
				APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
			}
		}

		// SQL, exception message and exception lines use the one-argument addLine, while query
		// text, stack trace and main lines pass false explicitly.
		if (SQLLines.size() > 0) {
			for (int i = SQLLines.size() - 1; i >= 0; --i) {
				String outStr = (String) SQLLines.remove(i);
				addLine(outStr);
			}

			try {
				uploadStatus = uploadResults("Slow_sql_count", "Slow_sql_count", hostName, hostPort, subGroupName,
						fileKey, logDir, timeDirectory, logName);
				APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
			} catch (final Exception e) {
				APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
			}
		}

		if (ExcepMessageLines.size() > 0) {
			for (int i = ExcepMessageLines.size() - 1; i >= 0; --i) {
				String outStr = (String) ExcepMessageLines.remove(i);
				addLine(outStr);
			}

			try {
				uploadStatus = uploadResults("Error_urls_avg_time", "Error_urls_avg_time", hostName, hostPort,
						subGroupName, fileKey, logDir, timeDirectory, logName);
				APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
			} catch (final Exception e) {
				APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
			}
		}

		// Stack trace texts are uploaded under Error_call_per_minutes; like the other side
		// measures this upload is skipped when no line was collected.
		if (ExcepStktraceLines.size() > 0) {
			for (int i = ExcepStktraceLines.size() - 1; i >= 0; --i) {
				String outStr = (String) ExcepStktraceLines.remove(i);
				addLine(outStr, false);
			}

			try {
				uploadStatus = uploadResults("Error_call_per_minutes", "Error_call_per_minutes", hostName, hostPort,
						subGroupName, fileKey, logDir, timeDirectory, logName);
				APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
			} catch (final Exception e) {
				APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
			}
		}

		if (ExceptionLines.size() > 0) {
			for (int i = ExceptionLines.size() - 1; i >= 0; --i) {
				String outStr = (String) ExceptionLines.remove(i);
				addLine(outStr);
			}

			try {
				uploadStatus = uploadResults("Entry_err_calls_per_min", "Entry_err_calls_per_min", hostName, hostPort,
						subGroupName, fileKey, logDir, timeDirectory, logName);
				APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
			} catch (final Exception e) {
				APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
			}
		}

		// Main lines keep their collection order. The kpiName upload below always runs, even when
		// no group produced a line.
		for (int i = 0; i < lines.size(); i++) {
			String outStr = (String) lines.get(i);
			addLine(outStr, false);
		}

		try {
			uploadStatus = uploadResults(kpiName, mmtName, hostName, hostPort, subGroupName, fileKey, logDir,
					timeDirectory, logName);
			APMUtils.btmLogger.debug("{} uploadStatus  :{}", loggerDispStr, uploadStatus);
		} catch (final Exception e) {
			APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
		}
	}

	/**
	 * Same flow as the other percentage methods, for rows from getStalledURLDetails.
	 */
	public void Stalled_percentage_dd(String kpiName, String mmtName, String targetHost, String hostName,
			String hostPort, String subGroupName, String fileKey, String logDir, String timeDirectory, String logName,
			EgTest test) {

		loggerDispStr = "[" + hostName + ":" + hostPort + "] [" + logPrefix + "]";
		APMUtils.btmLogger.trace(
				"{} methodName={} \t measureName={} \t targetHost={} \t reportingName={} \t portNo={} \t siteName={} \t info={} \t msmtHost={} \t msmtTime={} \t state={} \t ",
				loggerDispStr, kpiName, mmtName, targetHost, hostName, hostPort, subGroupName, fileKey, logDir,
				timeDirectory, logName);

		BusinessTransTest btest = (BusinessTransTest) test;
		String blobID = fileKey.replaceFirst("\\+", "");
		// Rows follow the same shape as the other detail lists; the session-user report below runs
		// whether or not any rows exist.
		java.util.ArrayList StalledURLLists = btest.getStalledURLDetails(blobID);

		All_urls_count_dd("All_urls_count", "All_urls_count", targetHost, hostName, hostPort, subGroupName, fileKey,
				logDir, timeDirectory, logName, test);

		if (StalledURLLists == null || StalledURLLists.size() == 0) {
			APMUtils.btmLogger.debug("{} StalledURLLists is null or empty, returning... ", loggerDispStr);
			return;
		}

		// Report Stalled URL and details count
		for (int i = 0; i < StalledURLLists.size(); i++) {
			ArrayList allDetailsList = (ArrayList) StalledURLLists.get(i);
			// Null rows and rows with fewer than 32 values are skipped.
			if (allDetailsList == null || allDetailsList.size() < 32)
				continue;
			StringBuilder allDetailsStr = new StringBuilder();
			int len = allDetailsList.size();
			for (int k = 0; k < len - 1; k++) {
				allDetailsStr.append(allDetailsList.get(k).toString()).append(fieldSep);
			}
			allDetailsStr.append((String) allDetailsList.get(len - 1));
			if (allDetailsStr.length() > 0)
				addLine(allDetailsStr.toString(), false);
		}

		// Upload the result
		try {
			// Upload under the caller's kpiName; exceptions are logged and swallowed.
			uploadStatus = uploadResults(kpiName, mmtName, hostName, hostPort, subGroupName, fileKey, logDir,
					timeDirectory, logName);
			APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
		} catch (final Exception e) {
			APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, kpiName, e);
		}
	}

	/**
	 * Each frame becomes a tab, its toString text and a newline; an empty array gives an empty
	 * string.
	 */
	String STEs2Str(StackTraceElement[] elems) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < elems.length; i++)
			sb.append('\t').append(elems[i].toString()).append('\n');
		return sb.toString();
	}

	/**
	 * Prints toString, a timestamp in the shared pattern, logPrefix and the message to standard
	 * output.
	 */
	public void printOut(String str) {
		String now = mySDF.format(new Date());
		System.out.println(toString() + " " + now + " :" + logPrefix + str);
	}

	/**
	 * Same layout as printOut but written to standard error.
	 */
	public void printErr(String err) {
		String now = mySDF.format(new Date());
		System.err.println(toString() + " " + now + " :" + logPrefix + err);
	}

	/**
	 * Returns the string unchanged when it is shorter than the threshold. Otherwise it keeps
	 * threshold minus 4 characters and adds "...", so the result has threshold minus 1 characters.
	 * Example: threshold 10 and 12 characters give 6 plus "...", 9 in all; a string of exactly 10
	 * is also cut to 9.
	 */
	public String truncateStringAboveMaxCharLimit(String str, int threshold) {
		if (str != null && str.length() < threshold)
			return str;

		StringBuilder returnStrBuilder = new StringBuilder(threshold);
		returnStrBuilder.append(str, 0, threshold - 4);
		returnStrBuilder.append("...");
		str = returnStrBuilder.toString();

		return str;
	}

	/**
	 * The parameter called logName receives the caller's timeDirectory. The method adds at most
	 * one line to outBuff: hash and texts for a new hash, hash and "-" for one stored under
	 * another run, and nothing for one already stored under this run.
	 */
	public void checkAndUpdateHashInLocalCache(String indexStr, Map cacheTable, String logName, ArrayList outBuff,
			String keyVal, String valVal) {
		StringBuilder outStrBuilder = new StringBuilder();
		String dateVal = (String) cacheTable.get(indexStr);
		if (dateVal != null) {
			// Already cached in an earlier run, upload without the details
			if (!dateVal.equals(logName)) {
				outStrBuilder.append(indexStr).append(fieldSep).append("-");
				outBuff.add(outStrBuilder.toString());
			}
		} else {
			// Not in Cache Add to Cache and upload
			cacheTable.put(indexStr, logName);
			// valVal is appended only when non-null, so stack trace lines carry two fields and
			// message lines three.
			outStrBuilder.append(indexStr).append(fieldSep).append(keyVal);
			if (valVal != null)
				outStrBuilder.append(fieldSep).append(valVal);
			outBuff.add(outStrBuilder.toString());
		}
	}

	/**
	 * Returns {table, statement keyword}; a null query gives two dashes. A single-token query
	 * keeps that token as the keyword, not upper-cased, with table "QUERY".
	 */
	public String[] getQueryHeading(String qyType) {
		String queryHeading[] = new String[2];
		if (qyType == null) {
			queryHeading[0] = "-";
			queryHeading[1] = "-";
			return queryHeading;
		}
		qyType = qyType.trim();
		// Remove the comments
		if (qyType.startsWith("/*")) {
			int ind = qyType.indexOf("*/");
			if (ind > 0) {
				qyType = qyType.substring(ind + 2);
			}
		}

		StringTokenizer st1 = new StringTokenizer(qyType);
		int tokens = st1.countTokens();
		String schemaName = "";
		String tableName = "QUERY";

		if (tokens == 1) {
			schemaName = st1.nextToken();
		} else {
			// Upper-casing makes the keyword match case-insensitive; a leading "{" marks a call
			// escape, reported as STORED PROCEDURE with table QUERY.
			schemaName = st1.nextToken().toUpperCase();
			// UPDATE takes the very next token as the table, e.g. "update t set a=1" gives t.
			if (schemaName.startsWith("UPDATE")) {
				tableName = st1.nextToken();
			} else if (schemaName.startsWith("{")) {
				schemaName = "STORED PROCEDURE";
			} else if (schemaName.startsWith("INSERT")) {
				// INSERT scans for INTO and takes the next token, e.g. "INSERT INTO t(a) VALUES
				// (1)" gives "t(a)", trimmed to t below.
				while (st1.hasMoreTokens()) {
					String block = st1.nextToken();
					if (block.equalsIgnoreCase("into")) {
						tableName = st1.nextToken();
						break;
					}
				}
			} else if (schemaName.startsWith("SELECT") || schemaName.startsWith("DELETE")) {
				// The loop does not break, so the last FROM wins, e.g. "SELECT a FROM t WHERE b IN
				// (SELECT c FROM u)" reports u.
				while (st1.hasMoreTokens()) {
					String block = st1.nextToken();
					if (block != null && block.trim().equalsIgnoreCase("from")) {
						tableName = st1.nextToken();
					}
				}
			} else if (schemaName.startsWith("CREATE") || schemaName.startsWith("REPLACE")
					|| schemaName.startsWith("TRUNCATE") || schemaName.startsWith("DROP")) {
				// Stops at the first TABLE, DATABASE, INDEX or VIEW word; the last three are
				// prefixed with the object kind, e.g. "DROP INDEX ix" gives "INDEX ix".
				while (st1.hasMoreTokens()) {
					String block = st1.nextToken();
					if (block.equalsIgnoreCase("table")) {
						tableName = st1.nextToken();
						break;
					} else if (block.equalsIgnoreCase("database")) {
						tableName = "DATABASE " + st1.nextToken();
						break;
					} else if (block.equalsIgnoreCase("index")) {
						tableName = "INDEX " + st1.nextToken();
						break;
					} else if (block.equalsIgnoreCase("view")) {
						tableName = "VIEW " + st1.nextToken();
						break;
					}
				}
			} else if (schemaName.startsWith("ALTER")) {
				while (st1.hasMoreTokens()) {
					String block = st1.nextToken();
					if (block.equalsIgnoreCase("table")) {
						tableName = st1.nextToken();
						break;
					}
				}
			} else {
				tableName = "QUERY";
			}

			// Cuts at the first parenthesis only when it is not the first character, so "t(a)"
			// becomes t while "(select" stays as it is.
			if (tableName.indexOf("(") > 0) {
				tableName = tableName.substring(0, tableName.indexOf("("));
			}
		}
		queryHeading[0] = tableName;
		queryHeading[1] = schemaName;
		return queryHeading;
	}

	/**
	 * Splits on the literal separator, not a regex, and trims every piece while keeping empty
	 * ones. Example: "SQL #=# 3#=#" gives ["SQL", "3", ""]. Null or empty data gives an empty
	 * list, and data without the separator gives one trimmed element.
	 */
	private static ArrayList btmTokenizer(String data, String tokens) {

		if (data == null || data.length() == 0)
			return new ArrayList();

		ArrayList tokenList = new ArrayList();
		int pos = 0;
		int oldpos = 0;
		int tLen = tokens.length();
		pos = data.indexOf(tokens);
		if (pos < 0) {
			tokenList.add(data.trim());
			return tokenList;
		}
		while (pos >= 0) {
			String temp = data.substring(oldpos, pos);
			temp = temp.trim();
			tokenList.add(temp);
			// Moving past the whole separator means "#=#=#" within data is split at its first
			// occurrence and the rest starts with "=#".
			oldpos = pos + tLen;
			pos = data.indexOf(tokens, oldpos);
		}
		tokenList.add(data.substring(oldpos).trim());
		return tokenList;
	}

} // end BusinessTransTest_DD
