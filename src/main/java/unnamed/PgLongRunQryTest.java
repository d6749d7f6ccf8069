/*
 * Counts, for each PostgreSQL database on the monitored server, the sessions whose current query
 * has run for at least a configured number of seconds, and keeps one detail line per such session.
 * The constructor turns parameters into JDBC connection properties and a threshold. The first
 * successful computeMeasures call asks PgHelper for the server version and builds one of three
 * pg_stat_activity queries, which is then cached in query. Every call lists the databases through
 * PgHelper, drops excluded names, runs the query over one connection per database, stores
 * separator-joined rows in ddHash and a count per database in a local table, and passes each count
 * to addNewMeasure. freeTest discards the stored detail rows.
 */
package unnamed;
import com.eg.EgTesterInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * targetHost, portNo, entity and reportingName used below are inherited, since this class does not
 * declare them.
 */
public class PgLongRunQryTest extends GenericTest {

	private String pgsqlURL = "";
	private String pgsqlUser = "";
	private String pgsqlPW = "";
	private String pgsqlDbName = "";
	private String elapsedTime = "";
	private String ssl = "false";
	private String debugFlag = "";

	private String query = "";

	private String pgsqlDriver = "";

	/**
	 * Holds the query text only while the first call assembles it; afterwards the cached query
	 * string is used.
	 */
	StringBuffer strBuff = null;

	private Properties props = null;
	/**
	 * Maps a database name to an ArrayList of detail strings, one per qualifying session; it is
	 * kept across calls until freeTest replaces it.
	 */
	public Hashtable ddHash = new Hashtable();

	/**
	 * Static and shared by all instances; it stays empty until the first constructor fills it, and
	 * it separates the thirteen fields of each detail string.
	 */
	private static String fieldSep = new String("");
	
	/**
	 * Lock for that one-time fill; being static, it serializes constructors of every instance in
	 * the JVM.
	 */
	private static String sync0 = new String("x");
	/**
	 * Threshold in whole seconds; it stays 0 when elapsed_time is missing, giving a threshold of 0
	 * microseconds.
	 */
	private int elapsed;

	private boolean debug = false;

	private PgHelper help = null;

	/**
	 * Starts at 8.0 and keeps that value if the reported version is not a plain decimal number,
	 * which selects the oldest query form.
	 */
	private double psgrsVersion = 8.0;
	/**
	 * Stays true until a query has been built, so a failed version lookup is retried on the next
	 * call.
	 */
	private boolean isFirstTime = true;
	/**
	 * True only for versions strictly above 9.5; it decides both the selected columns and how
	 * result rows are read, so 9.5 itself reads the waiting column.
	 */
	private boolean isPostgresAbove95 = false;

	/**
	 * Comma-separated database names to skip, normalized to "none" when nothing is to be excluded.
	 */
	private String excludeDB = "";

	public PgLongRunQryTest(String[] args) {
		super(args);
		help = new PgHelper(args);
		// Declares a count of 1, matching the single value added per database at the end of
		// computeMeasures.
		setMeasureCount(1);
		isDynamicInfoTest = true;

		props = new Properties();

		// Values of "NULL" or "none" in any case are turned into empty strings below, so the user
		// and password properties always receive a non-null value.
		pgsqlUser = getValueForParam("username");
		pgsqlPW = getValueForParam("password");
		pgsqlDbName = getValueForParam("dbName");

		debugFlag = getValueForParam("debug");
		ssl = getValueForParam("ssl");

		elapsedTime = getValueForParam("elapsed_time");
		excludeDB = getValueForParam("exclude_db");

		// threshold is given in seconds, the query compares microseconds
		if (elapsedTime != null) {
			// A non-numeric elapsed_time throws NumberFormatException out of the constructor.
			// The seconds are kept here and turned into microseconds as a long where the
			// query is built.
			elapsed = (Integer.parseInt(elapsedTime.trim()));
		}
		if (pgsqlUser == null || pgsqlUser.equalsIgnoreCase("NULL")
				|| pgsqlUser.equalsIgnoreCase("none")) {
			pgsqlUser = "";
		}

		if (pgsqlDbName == null || pgsqlDbName.equalsIgnoreCase("NULL")
				|| pgsqlDbName.equalsIgnoreCase("none")) {
			pgsqlDbName = "";
		}

		if (pgsqlPW == null || pgsqlPW.equalsIgnoreCase("NULL")
				|| pgsqlPW.equalsIgnoreCase("none")) {
			pgsqlPW = "";
		}

		// Only "true" or "yes", ignoring case, turns debugging on; absence or any other value
		// leaves it off.
		if (debugFlag == null) {
			debug = false;
		} else if (debugFlag != null
				&& (debugFlag.equalsIgnoreCase("true") || debugFlag
						.equalsIgnoreCase("yes"))) {
			debug = true;
		} else {
			debug = false;
		}

		pgsqlDriver = "org.postgresql.Driver";
		// With an empty dbName this URL ends in a slash; it serves the version and database-list
		// lookups and is overwritten per database inside computeMeasures.
		pgsqlURL = "jdbc:postgresql://" + targetHost + ":" + portNo + "/"
				+ pgsqlDbName;

		props.setProperty("user", pgsqlUser);
		props.setProperty("password", pgsqlPW);

		// Only "true" sets the ssl property; any other value leaves the property out instead of
		// sending "false".
		if (ssl != null && ssl.equalsIgnoreCase("true")) {
			props.setProperty("ssl", ssl);
		}

		if (excludeDB == null || excludeDB.equalsIgnoreCase("NULL")
				|| excludeDB.equalsIgnoreCase("none")) {
			excludeDB = "none";
		}

		// The outer test skips the lock once a separator is known, and the inner test stops a
		// thread that waited on the lock from fetching it again.
		if (fieldSep.length() == 0) {
			synchronized (sync0) {
				if(fieldSep.length() == 0){
				EgTesterInfo egInfo = new EgTesterInfo("agent");
				fieldSep = egInfo.getDDSeparator1();
				}
			}
		}
	}

	/**
	 * computeMeasures
	 * 
	 * @param storedData
	 *            Hashtable
	 */
	@Override
	public void computeMeasures(Hashtable storedData) {

		if (isFirstTime) {

			Connection con = null;

			// Uses whatever pgsqlURL holds at this moment, which is the constructor's URL on the
			// first call.
			String versionNo = help.getDBVersion(pgsqlDriver, props, pgsqlURL);
			// Returning here leaves isFirstTime true and query unbuilt, so no measures are added
			// this cycle and the lookup repeats next time.
			if (versionNo == null) {
				logToErrorFile("INFO", entity
						+ " failed to find version detail for URL:" + pgsqlURL,
						targetHost);
				return;
			}

			try {
				// For example "9.6" parses to 9.6 and "10" to 10.0; an unparseable value leaves
				// the previous version in place.
				psgrsVersion = Double.parseDouble(versionNo);
			} catch (Exception e) {

			}

			boolean isAboveVersionNo9 = false;

			// 9.2 and later use pid, query and a state filter; below 9.2 the older procpid and
			// current_query columns are selected.
			if (psgrsVersion >= 9.2) {
				isAboveVersionNo9 = true;
				if (psgrsVersion > 9.5) {
					isPostgresAbove95 = true;
				}
			}

			if (isAboveVersionNo9) {
				if (isPostgresAbove95) {
					// Selects thirteen columns, the last being the query age in microseconds
					// (epoch seconds times 1000000). With elapsed 30 the condition reads ">=
					// 30000000"; the cast to long before multiplying keeps 3000 seconds from
					// overflowing int, since 3000000000 exceeds 2147483647.
					strBuff = new StringBuffer(
							"select datid database_id, datname database_name, pid process_id, ");
					strBuff.append("usesysid user_id, usename username, query,wait_event_type,");
					strBuff.append("wait_event, query_start last_query_starts_time, ");
					strBuff.append("backend_start login_time, client_addr, client_port,(SELECT EXTRACT(EPOCH FROM (current_timestamp-query_start))*1000000) as elapsed_time ");

					strBuff.append(" from pg_stat_activity where state <> 'idle' and "
							+ "(SELECT EXTRACT(EPOCH FROM (current_timestamp-query_start))*1000000) >= "
							+ (long) elapsed * 1000000);
				} else {
					// Versions 9.2 to 9.5 share the state filter but put the boolean waiting
					// column, mapped to 'True', 'False' or 'Unknown', in position 7, giving twelve
					// columns.
					strBuff = new StringBuffer(
							"select datid database_id, datname database_name, pid process_id, ");
					strBuff.append("usesysid user_id, usename username, query, (CASE WHEN waiting = 'f' THEN 'False' WHEN waiting = 't' THEN 'True' ELSE ");
					strBuff.append("'Unknown' END) AS waiting, query_start last_query_starts_time, ");
					strBuff.append("backend_start login_time, client_addr, client_port,(SELECT EXTRACT(EPOCH FROM (current_timestamp-query_start))*1000000) as elapsed_time ");

					strBuff.append(" from pg_stat_activity where state <> 'idle' and "
							+ "(SELECT EXTRACT(EPOCH FROM (current_timestamp-query_start))*1000000) >= "
							+ (long) elapsed * 1000000);
				}
			} else {
				// Before 9.2 there is no state condition, so the age test alone decides which rows
				// are returned.
				strBuff = new StringBuffer(
						"select datid database_id, datname database_name, procpid process_id, ");
				strBuff.append("usesysid user_id, usename username, current_query, (CASE WHEN waiting = 'f' THEN 'False' WHEN waiting = 't' THEN 'True' ELSE ");
				strBuff.append("'Unknown' END) AS waiting, query_start last_query_starts_time, ");
				strBuff.append("backend_start login_time, client_addr, client_port,(SELECT EXTRACT(EPOCH FROM (current_timestamp-query_start))*1000000) as elapsed_time ");

				strBuff.append(" from pg_stat_activity where "
						+ "(SELECT EXTRACT(EPOCH FROM (current_timestamp-query_start))*1000000) >= "
						+ (long) elapsed * 1000000);
			}

			// Every form ends in a WHERE condition, so the per-database filter can be appended
			// with "and".
			query = strBuff.toString();
			isFirstTime = false;
		}
		Connection con = null;
		Statement s = null;
		ResultSet rs = null;
		String currentDb = "";
		String currentQuery = null;
		StringTokenizer token = null;
		double recordCount = 0;
		String processId = "";
		String datid = "";
		String dbName = "";
		String user = "";
		String userId = "";
		String connectTime = "";
		String currentQueryStarts = "";
		String lastQueryStartsTime = "";
		String lastQueryStarts = "";
		double lastQueryStartsDiff = 0;
		String lastQueryStartsVal = "";
		String lastQueryStartsValDays = "";
		String lastQueryStartsVal1 = "";
		String lastQueryStartsValHours = "";

		String waiting = "False";
		String lastQueryStartsTimeVal = "";
		String lastQueryStartsTimeVal1 = "";
		String loginTime = "";

		String clientAddress = "";
		String clientPort = "";

		String waitEventType = "";
		String waitEvent = "";

		String lastQueryStartsValMinutes = "";
		double lastQueryStartsDiffMinutes = 0;
		String lastQueryStartsVal1Minutes = "";
		String lastQueryStartsValSec = "";
		double lastQueryStartsDiffSec = 0;
		String lastQueryStartsVal1Sec = "";

		// Fetched on every call through pgsqlURL, which after the first cycle points at the last
		// database visited.
		ArrayList dbNameList = help.getDBName(pgsqlDriver, props, pgsqlURL);

		Hashtable tempHash = new Hashtable();

		if (dbNameList != null && dbNameList.size() > 0) {

			if (excludeDB != null && !excludeDB.equalsIgnoreCase("none")) {
				// Each token removes the first entry equal to it, compared exactly including case
				// and spaces; tokens naming no listed database change nothing.
				token = new StringTokenizer(excludeDB, ",");
				while (token.hasMoreTokens()) {
					dbNameList.remove(token.nextToken());
				}
			}
			System.out.println(entity + "query::" + query);
			System.out.println(entity + "::isPostgresAbove95::"
					+ isPostgresAbove95);
			System.out.println(entity + "::dbNameList::" + dbNameList);
			for (int i = 0; i < dbNameList.size(); i++) {
				con = null;
				currentDb = (String) dbNameList.get(i);

				// One connection per database is needed because the appended current_database()
				// filter returns only the sessions of the database connected to.
				pgsqlURL = "jdbc:postgresql://" + targetHost + ":" + portNo
						+ "/" + currentDb;

				System.out.println(entity + "::pgsqlURL::" + pgsqlURL);

				try {
					// A missing driver class throws here and is logged by the outer catch for this
					// database.
					Class.forName(pgsqlDriver);

					try {
						// Connection errors are swallowed and turned into null, which leads to the
						// INFO log and a skip; the finally block still runs on continue.
						con = DriverManager.getConnection(pgsqlURL, props);
					} catch (Exception exe) {
						con = null;
					}
					if (con == null) {
						logToErrorFile("INFO", entity
								+ " Connection is null for Database:"
								+ currentDb, "targetHost :" + targetHost
								+ " reportingName :" + reportingName
								+ " Port :" + portNo);
						continue;
					}
					try {
						s = con.createStatement();

					} catch (Exception ce) {
						closeST(s);
						closeConn(con);
						logToErrorFile("Error :", entity
								+ " Failed to Create Statement" + " targetHost:"
								+ targetHost + " reportingName :" + reportingName
								+ " Port :" + portNo, ce.toString());
						ce.printStackTrace();
						continue;
					}

					// Restricting rows to the connected database means each session is counted
					// under one database only.
					rs = s.executeQuery(query + " and datname = current_database()");

					if (isPostgresAbove95) {
						String waitingMins = "";
						String waitingSec = "";
						String waitingEventTypeVal = "";
						String waitingEventVal = "";
						String pid = "";
						String usename = "";
						String queryVal = "";
						String datidVal = "";

						while (rs.next()) {

							// Column 2 (datname) is not read because currentDb already names the
							// database.
							datidVal = rs.getString(1);
							pid = rs.getString(3);
							userId = rs.getString(4);

							usename = rs.getString(5);
							queryVal = rs.getString(6);

							waitEventType = rs.getString(7);
							waitEvent = rs.getString(8);

							currentQueryStarts = rs.getString(9);
							loginTime = rs.getString(10);
							clientAddress = rs.getString(11);
							clientPort = rs.getString(12);
							lastQueryStartsTimeVal1 = rs.getString(13);

							// Tested on the raw values before any "-" substitution: "True" needs a
							// non-null wait_event and a non-empty wait_event_type.
							if (waitEvent != null
									&& waitEventType.length() != 0) {
								waitingEventTypeVal = "True";
							} else {
								waitingEventTypeVal = "False";
							}

							// Each field goes through the same test: null, empty, or the text
							// "null" or "NaN" in any case becomes "-", so the detail string has
							// text in every position; usename is not normalized and prints as
							// "null" when absent.
							if (datidVal != null
									&& !datidVal.equalsIgnoreCase("null")
									&& !datidVal.equalsIgnoreCase("")
									&& !datidVal.equalsIgnoreCase("NaN")
									&& datidVal.length() != 0) {
								datidVal = datidVal;
							} else {
								datidVal = "-";
							}
							if (datidVal != null
									&& !datidVal.equalsIgnoreCase("null")
									&& !datidVal.equalsIgnoreCase("") && !datidVal.equalsIgnoreCase("NaN") && datidVal.length() != 0) {
								datidVal = datidVal;
							} else {
								datidVal = "-";
							}

							if (pid != null && !pid.equalsIgnoreCase("null") && !pid.equalsIgnoreCase("") && !pid.equalsIgnoreCase("NaN") && pid.length()!=0) {
								pid = pid;
							} else {
								pid = "-";
							}
							
							if (userId != null && !userId.equalsIgnoreCase("null") &&
								userId.length() != 0 && !userId.equalsIgnoreCase("NaN") && !userId.equalsIgnoreCase("") ) {
								userId = userId;
							} else {
								userId = "-";
							}
							
							if (queryVal != null && !queryVal.equalsIgnoreCase("null") && !queryVal.equalsIgnoreCase("") && !queryVal.equalsIgnoreCase("NaN") && queryVal.length() != 0) {
								queryVal = queryVal;
							} else {
								queryVal = "-";
							}

							if (waitEvent != null && !waitEvent.equalsIgnoreCase("null") && !waitEvent.equalsIgnoreCase("") && !waitEvent.equalsIgnoreCase("NaN") && waitEventType.length() != 0) {
								waitEvent = waitEvent;
							} else {
								waitEvent = "-";
							}
							if (waitEventType != null && !waitEventType.equalsIgnoreCase("null") && !waitEventType.equalsIgnoreCase("") && !waitEventType.equalsIgnoreCase("NaN") && waitEventType.length() != 0) {
								waitEventType = waitEventType;
							} else {
								waitEventType = "-";
							}
							if (currentQueryStarts != null && !currentQueryStarts.equalsIgnoreCase("null") && !currentQueryStarts.equalsIgnoreCase("") && !currentQueryStarts.equalsIgnoreCase("NaN") && currentQueryStarts.length() != 0) {
								currentQueryStarts = currentQueryStarts;
							} else {
								currentQueryStarts = "-";
							}
							if (loginTime != null && !loginTime.equalsIgnoreCase("null") && !loginTime.equalsIgnoreCase("") && !loginTime.equalsIgnoreCase("NaN") && loginTime.length() != 0) {
								loginTime = loginTime;
							} else {
								loginTime = "-";
							}
							if (clientAddress != null && !clientAddress.equalsIgnoreCase("null") && !clientAddress.equalsIgnoreCase("") && !clientAddress.equalsIgnoreCase("NaN") && clientAddress.length() != 0) {
								clientAddress = clientAddress;
							} else {
								clientAddress = "-";
							}
							if (clientPort != null && !clientPort.equalsIgnoreCase("null") && !clientPort.equalsIgnoreCase("") && !clientPort.equalsIgnoreCase("NaN") && clientPort.length() != 0) {
								clientPort = clientPort;
							} else {
								clientPort = "-";
							}

							if (lastQueryStartsTimeVal1 != null
									&& !lastQueryStartsTimeVal1.equalsIgnoreCase("null")
									&& !lastQueryStartsTimeVal1.equalsIgnoreCase("")
									&& !lastQueryStartsTimeVal1.equalsIgnoreCase("NaN")
									&& lastQueryStartsTimeVal1.length() != 0) {
								lastQueryStartsTimeVal1 = lastQueryStartsTimeVal1;
							} else {
								lastQueryStartsTimeVal1 = "-";
							}
							// elapsed time is reported in seconds
							double elapsedVal = 0;
							// Converts the microsecond age to seconds, e.g. "45500000" becomes
							// 45.5 and then "45.5"; "-" or an unparseable value leaves 0, giving
							// "0.0".
							if (lastQueryStartsTimeVal1 != null && !lastQueryStartsTimeVal1.equalsIgnoreCase("null") && !lastQueryStartsTimeVal1.equalsIgnoreCase("-")) {
								try {
									elapsedVal = Double.parseDouble(lastQueryStartsTimeVal1);

									elapsedVal = elapsedVal / 1000000;
								} catch (Exception ne) {
								}
							}
							lastQueryStartsTimeVal1 = elapsedVal + "";

							// Field order: database id, user name, process id, user id, query,
							// waiting flag, elapsed seconds, query start, login time, client
							// address, client port, wait event, wait event type.
							String ddValue = datidVal + fieldSep + usename
									+ fieldSep + pid + fieldSep + userId
									+ fieldSep + queryVal + fieldSep
									+ waitingEventTypeVal + fieldSep
									+ lastQueryStartsTimeVal1 + fieldSep
									+ currentQueryStarts + fieldSep + loginTime
									+ fieldSep + clientAddress + fieldSep
									+ clientPort + fieldSep + waitEvent
									+ fieldSep + waitEventType;

							ArrayList ddList = new ArrayList();
							// tempHash is new on each call, so the first row of a database in this
							// call takes the else branch and its new list replaces any earlier
							// ddHash entry; later rows append and raise the count, so three
							// qualifying sessions give 3.0 and three strings.
							if (ddHash.containsKey(currentDb)
									&& tempHash.containsKey(currentDb)) {
								double countVal = ((Double) tempHash
										.get(currentDb)).doubleValue();
								countVal++;
								tempHash.put(currentDb, new Double(countVal));

								ddList = (ArrayList) ddHash.get(currentDb);
								ddList.add(ddValue);
								ddHash.put(currentDb, ddList);

							} else {
								tempHash.put(currentDb, new Double(1));
								ddList.add(ddValue);
								ddHash.put(currentDb, ddList);

							}

						}
					} else {

						String dbDetail = "";
						String waitingMins = "";
						String waitingSec = "";
						String waitingEventTypeVal = "";
						String waitingEventVal = "";
						String pid = "";
						String usename = "";
						String queryVal = "";
						String datidVal = "";

						while (rs.next()) {

							// Older forms return twelve columns with waiting at index 7, so query
							// start through elapsed time sit one index lower than in the newest
							// form.
							datidVal = rs.getString(1);
							pid = rs.getString(3);
							userId = rs.getString(4);

							usename = rs.getString(5);
							queryVal = rs.getString(6);

							// "waiting" column of older servers
							waitEventType = rs.getString(7);

							currentQueryStarts = rs.getString(8);
							loginTime = rs.getString(9);
							clientAddress = rs.getString(10);
							clientPort = rs.getString(11);
							lastQueryStartsTimeVal1 = rs.getString(12);

							if (datidVal != null
									&& !datidVal.equalsIgnoreCase("null")
									&& !datidVal.equalsIgnoreCase("")
									&& !datidVal.equalsIgnoreCase("NaN")
									&& datidVal.length() != 0) {
								datidVal = datidVal;
							} else {
								datidVal = "-";
							}
							if (datidVal != null
									&& !datidVal.equalsIgnoreCase("null")
									&& !datidVal.equalsIgnoreCase("") && !datidVal.equalsIgnoreCase("NaN") && datidVal.length() != 0) {
								datidVal = datidVal;
							} else {
								datidVal = "-";
							}

							if (pid != null && !pid.equalsIgnoreCase("null")
									&& !pid.equalsIgnoreCase("") && !pid.equalsIgnoreCase("NaN") && pid.length() != 0)  {
								pid = pid;
							} else {
								pid = "-";
							}
							if (userId != null && !userId.equalsIgnoreCase("null") &&
									userId.length() != 0 && !userId.equalsIgnoreCase("NaN") && !userId.equalsIgnoreCase("") ) {
									userId = userId;
							} else {
									userId = "-";
							}
							if (queryVal != null
									&& !queryVal.equalsIgnoreCase("null")
									&& !queryVal.equalsIgnoreCase("")
									&& !queryVal.equalsIgnoreCase("NaN")
									&& queryVal.length() != 0) {
								queryVal = queryVal;
							} else {
								queryVal = "-";
							}
							if (waitEventType != null
									&& !waitEventType.equalsIgnoreCase("null")
									&& !waitEventType.equalsIgnoreCase("")
									&& !waitEventType.equalsIgnoreCase("NaN")
									&& waitEventType.length() != 0) {
								waitEventType = waitEventType;
							} else {
								waitEventType = "-";
							}
							if (currentQueryStarts != null
									&& !currentQueryStarts
											.equalsIgnoreCase("null")
									&& !currentQueryStarts.equalsIgnoreCase("")
									&& !currentQueryStarts
											.equalsIgnoreCase("NaN")
									&& currentQueryStarts.length() != 0) {
								currentQueryStarts = currentQueryStarts;
							} else {
								currentQueryStarts = "-";
							}
							if (loginTime != null
									&& !loginTime.equalsIgnoreCase("null")
									&& !loginTime.equalsIgnoreCase("")
									&& !loginTime.equalsIgnoreCase("NaN")
									&& loginTime.length() != 0) {
								loginTime = loginTime;
							} else {
								loginTime = "-";
							}
							if (clientAddress != null
									&& !clientAddress.equalsIgnoreCase("null")
									&& !clientAddress.equalsIgnoreCase("")
									&& !clientAddress.equalsIgnoreCase("NaN")
									&& clientAddress.length() != 0) {
								clientAddress = clientAddress;
							} else {
								clientAddress = "-";
							}
							if (clientPort != null
									&& !clientPort.equalsIgnoreCase("null")
									&& !clientPort.equalsIgnoreCase("")
									&& !clientPort.equalsIgnoreCase("NaN")
									&& clientPort.length() != 0) {
								clientPort = clientPort;
							} else {
								clientPort = "-";
							}
							
							if (lastQueryStartsTimeVal1 != null
									&& !lastQueryStartsTimeVal1.equalsIgnoreCase("null")
									&& !lastQueryStartsTimeVal1.equalsIgnoreCase("")
									&& !lastQueryStartsTimeVal1.equalsIgnoreCase("NaN")
									&& lastQueryStartsTimeVal1.length() != 0) {
								lastQueryStartsTimeVal1 = lastQueryStartsTimeVal1;
							} else {
								lastQueryStartsTimeVal1 = "-";
							}
							double elapsedVal = 0;
							if (lastQueryStartsTimeVal1 != null && !lastQueryStartsTimeVal1.equalsIgnoreCase("null") && !lastQueryStartsTimeVal1.equalsIgnoreCase("-")) {
								try {
									elapsedVal = Double
											.parseDouble(lastQueryStartsTimeVal1);
	
									elapsedVal = elapsedVal / 1000000;
								} catch (Exception ne) {
								}
							}
							lastQueryStartsTimeVal1 = elapsedVal + "";

							// The mapped waiting value fills the waiting-flag position and both
							// wait-event positions are fixed "-", keeping the same thirteen-field
							// layout as the newest form.
							String ddValue = datidVal + fieldSep + usename
									+ fieldSep + pid + fieldSep + userId
									+ fieldSep + queryVal + fieldSep + waitEventType
									+ fieldSep + lastQueryStartsTimeVal1
									+ fieldSep + currentQueryStarts + fieldSep
									+ loginTime + fieldSep + clientAddress
									+ fieldSep + clientPort + fieldSep + "-"
									+ fieldSep + "-";

							ArrayList ddList = new ArrayList();
							if (ddHash.containsKey(currentDb)
									&& tempHash.containsKey(currentDb)) {
								double countVal = ((Double) tempHash
										.get(currentDb)).doubleValue();
								countVal++;
								tempHash.put(currentDb, new Double(countVal));

								ddList = (ArrayList) ddHash.get(currentDb);
								ddList.add(ddValue);
								ddHash.put(currentDb, ddList);

							} else {
								tempHash.put(currentDb, new Double(1));
								ddList.add(ddValue);
								ddHash.put(currentDb, ddList);

							}

						}
					}
					// Closing here frees resources before the next database; the finally block
					// closes again, which JDBC treats as a no-op on closed objects.
					closeRS(rs);
					closeST(s);
					closeConn(con);

				} catch (Exception e) {
					// Any failure for this database is logged and the loop carries on with the
					// next one.
					logToErrorFile("ERROR", entity + " compute Measure()"
							+ " targetHost :" + targetHost + " reportingName :"
							+ reportingName + " Port :" + portNo, e.toString());
					e.printStackTrace();
				}

				finally {
					try {
						closeRS(rs);
						closeST(s);
						closeConn(con);

					} catch (Exception ix) {
						ix.printStackTrace();
					}

				}
			}

			System.out.println("[PgLongRunQryTest]====> measureHash====>"
					+ tempHash);
			// A second pass over the same filtered list gives databases with no qualifying
			// sessions, or with failed connections, a count of 0.
			for (int i = 0; i < dbNameList.size(); i++) {
				currentDb = (String) dbNameList.get(i);
				ArrayList infoList = new ArrayList();

				if (tempHash.containsKey(currentDb)) {
					double value = ((Double) tempHash.get(currentDb))
							.doubleValue();

					infoList.add(new Double(value));

				} else {
					infoList.add(new Double(0));
				}
				System.out.println("[PgLongRunQryTest]====> info====>"
						+ currentDb + "=====>" + "measureList====>" + infoList);
				// Each database reports a one-element list holding its count as a Double.
				addNewMeasure(currentDb, infoList);
			}
		}
	}

	/**
	 * Closes only non-null objects and discards exceptions, so the remaining close calls in a
	 * sequence still run.
	 */
	void closeRS(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		} catch (Exception er) {
			rs = null;
		}
	}

	/**
	 * Same pattern as closeRS, for statements.
	 */
	void closeST(Statement s) {
		try {
			if (s != null) {
				s.close();
				s = null;
			}
		} catch (Exception er) {
			s = null;
		}

	}

	/**
	 * Same pattern as closeRS, for connections.
	 */
	void closeConn(Connection con) {
		try {
			if (con != null) {
				con.close();
				con = null;
			}
		} catch (Exception er) {
			con = null;
		}
	}

	@Override
	public void freeTest() {
		// A new empty table drops every stored detail row; counts are not affected since they live
		// in a local table per call.
		ddHash = new Hashtable();
	}

	public static void main(String[] args) {
		// Builds the test from command-line parameters and runs a single cycle with empty stored
		// data, with progress visible through the println lines.
		PgLongRunQryTest sTest = new PgLongRunQryTest(args);

		sTest.computeMeasures(new Hashtable());
	}

}
