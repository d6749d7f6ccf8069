/*
 * Builds and uploads detailed-diagnosis lines for a group of request measures; every method takes
 * the same eleven arguments and casts the group object to RUMGrpTest. Each _dd method other than
 * Apdex_Score_dd first calls Apdex_Score_dd, which writes one line per entry of the group's
 * name-to-session map, calls clearUNameSessionMap and uploads. The six request-count methods then
 * add only a placeholder line and upload, and only when the group reports diagnosis available for
 * a key built from info. The two percentage methods pull rows from the group and write them as
 * separator-joined lines. Lines are gathered with addLine and sent by uploadResults from the
 * parent class, and the result is stored in uploadStatus.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class RUMGrpTest_DD extends EgTest_DD {
	/**
	 * Static and looked up by the name "RUMLOGGER" rather than by class, so every instance shares
	 * it and its output follows whatever that logger name is configured to do.
	 */
	private static Logger logger = LoggerFactory.getLogger("RUMLOGGER");

	/**
	 * Holds the result of the most recent uploadResults call made by any method here, so each
	 * upload overwrites it, including the Apdex upload that runs at the start of every other
	 * method.
	 */
	boolean uploadStatus = false;

	/**
	 * Pattern of the incoming timestamps, year first, with a 24-hour clock.
	 */
	private static final String myDatePattern = "yyyy-MM-dd HH:mm:ss";

	/**
	 * SimpleDateFormat is not thread-safe, and this instance is static and shared, so the only use
	 * (parse in Percentage_Slow_dd) happens inside synchronized (mySDF).
	 */
	private static final SimpleDateFormat mySDF = new SimpleDateFormat(
			myDatePattern, Locale.US);

	/**
	 * Output form of the same timestamp, day first. It is only used inside the lock on mySDF,
	 * which therefore guards both formatters.
	 */
	private static final SimpleDateFormat finalFormat = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss", Locale.US);

	/**
	 * The group name goes straight to the parent; this class adds no state of its own beyond
	 * uploadStatus.
	 */
	public RUMGrpTest_DD(String msmtGrpName) {
		super(msmtGrpName);
	}

	/**
	 * Handles the "All" category: the placeholder line is uploaded only when the group reports
	 * diagnosis for the key "All:" plus the info suffix.
	 */
	public void Page_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest testGroupObj) {

		logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] " + "methodName="
				+ methodName + " " + "\t measureName=" + measureName + " "
				+ "\t targetHost=" + targetHost + " " + "\t reportingName="
				+ reportingName + " " + "\t portNo=" + portNo + " "
				+ "\t siteName=" + siteName + " " + "\t info=" + info + " "
				+ "\t msmtHost=" + msmtHost + " " + "\t msmtTime=" + msmtTime
				+ " " + "\t state=" + state + " " + "\t ");
		// The cast and the Apdex call sit outside the try, so a group object of another type
		// throws ClassCastException out of this method.
		RUMGrpTest rumGrpTest = (RUMGrpTest) testGroupObj;
		// The Apdex upload runs before the placeholder line is added, so the session-map lines and
		// the placeholder go out in separate uploadResults calls.
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state, testGroupObj);
		String postfixInfo = "";

		// Drops only the first character whenever info contains "+" anywhere. With "+site1" the
		// key becomes "All:site1"; with "x+y" it becomes "All:+y"; with no "+" or null info it is
		// just "All:".
		if (info != null && info.length() > 0 && info.indexOf("+") > -1)
			postfixInfo = info.substring(1);

		try {
			// isDDAvailable is called twice, once for this message and once for the decision, and
			// the message string is built even when debug is off.
			logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "isDDAvailable= "
					+ rumGrpTest.isDDAvailable("All:" + postfixInfo));

			if (rumGrpTest.isDDAvailable("All:" + postfixInfo)) {
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD is available for measure=" + measureName
						+ ", sending dummy");
				// There are no data rows for this measure; a single placeholder line gives
				// uploadResults something to send.
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			// The message goes to error and the full stack only to trace; failures in the cast or
			// the Apdex call never reach this handler.
			logger.error("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Page request DD : " + e.getMessage());
			logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Page request DD : ", e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd, but the availability key uses the prefix "Slow:".
	 */
	public void Slow_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest testGroupObj) {

		logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] " + "methodName="
				+ methodName + " " + "\t measureName=" + measureName + " "
				+ "\t targetHost=" + targetHost + " " + "\t reportingName="
				+ reportingName + " " + "\t portNo=" + portNo + " "
				+ "\t siteName=" + siteName + " " + "\t info=" + info + " "
				+ "\t msmtHost=" + msmtHost + " " + "\t msmtTime=" + msmtTime
				+ " " + "\t state=" + state + " " + "\t ");
		RUMGrpTest rumGrpTest = (RUMGrpTest) testGroupObj;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state, testGroupObj);
		String postfixInfo = "";

		// Same suffix rule: "+abc" gives "Slow:abc"; info without "+" gives "Slow:".
		if (info != null && info.length() > 0 && info.indexOf("+") > -1)
			postfixInfo = info.substring(1);

		try {
			logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "isDDAvailable= "
					+ rumGrpTest.isDDAvailable("Slow:" + postfixInfo));

			if (rumGrpTest.isDDAvailable("Slow:" + postfixInfo)) {
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD is available for measure=" + measureName
						+ ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			logger.error("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Slow request DD : " + e.getMessage());
			logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Slow request DD : ", e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd with the key prefix "Error:".
	 */
	public void Error_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest testGroupObj) {

		logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] " + "methodName="
				+ methodName + " " + "\t measureName=" + measureName + " "
				+ "\t targetHost=" + targetHost + " " + "\t reportingName="
				+ reportingName + " " + "\t portNo=" + portNo + " "
				+ "\t siteName=" + siteName + " " + "\t info=" + info + " "
				+ "\t msmtHost=" + msmtHost + " " + "\t msmtTime=" + msmtTime
				+ " " + "\t state=" + state + " " + "\t ");
		RUMGrpTest rumGrpTest = (RUMGrpTest) testGroupObj;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state, testGroupObj);
		String postfixInfo = "";

		if (info != null && info.length() > 0 && info.indexOf("+") > -1)
			postfixInfo = info.substring(1);

		try {
			logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "isDDAvailable= "
					+ rumGrpTest.isDDAvailable("Error:" + postfixInfo));

			if (rumGrpTest.isDDAvailable("Error:" + postfixInfo)) {
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD is available for measure=" + measureName
						+ ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			logger.error("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Error request DD : " + e.getMessage());
			logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Error request DD : ", e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd with the key prefix "Satisfied:".
	 */
	public void Satisfied_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest testGroupObj) {

		logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] " + "methodName="
				+ methodName + " " + "\t measureName=" + measureName + " "
				+ "\t targetHost=" + targetHost + " " + "\t reportingName="
				+ reportingName + " " + "\t portNo=" + portNo + " "
				+ "\t siteName=" + siteName + " " + "\t info=" + info + " "
				+ "\t msmtHost=" + msmtHost + " " + "\t msmtTime=" + msmtTime
				+ " " + "\t state=" + state + " " + "\t ");
		RUMGrpTest rumGrpTest = (RUMGrpTest) testGroupObj;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state, testGroupObj);
		String postfixInfo = "";

		if (info != null && info.length() > 0 && info.indexOf("+") > -1)
			postfixInfo = info.substring(1);

		try {
			logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "isDDAvailable= "
					+ rumGrpTest.isDDAvailable("Satisfied:" + postfixInfo));

			if (rumGrpTest.isDDAvailable("Satisfied:" + postfixInfo)) {
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD is available for measure=" + measureName
						+ ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			logger.error("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Satisfied request DD : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Satisfied request DD : ", e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd, but the key prefix is "Tolerating:", which differs from the
	 * word in the method name.
	 */
	public void Tolerated_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest testGroupObj) {

		logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] " + "methodName="
				+ methodName + " " + "\t measureName=" + measureName + " "
				+ "\t targetHost=" + targetHost + " " + "\t reportingName="
				+ reportingName + " " + "\t portNo=" + portNo + " "
				+ "\t siteName=" + siteName + " " + "\t info=" + info + " "
				+ "\t msmtHost=" + msmtHost + " " + "\t msmtTime=" + msmtTime
				+ " " + "\t state=" + state + " " + "\t ");
		RUMGrpTest rumGrpTest = (RUMGrpTest) testGroupObj;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state, testGroupObj);
		String postfixInfo = "";

		if (info != null && info.length() > 0 && info.indexOf("+") > -1)
			postfixInfo = info.substring(1);

		try {
			logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "isDDAvailable= "
					+ rumGrpTest.isDDAvailable("Tolerating:" + postfixInfo));

			if (rumGrpTest.isDDAvailable("Tolerating:" + postfixInfo)) {
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD is available for measure=" + measureName
						+ ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			logger.error("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Tolerated request DD : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Tolerated request DD : ", e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd with the key prefix "Frustrated:".
	 */
	public void Frustrated_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest testGroupObj) {

		logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] " + "methodName="
				+ methodName + " " + "\t measureName=" + measureName + " "
				+ "\t targetHost=" + targetHost + " " + "\t reportingName="
				+ reportingName + " " + "\t portNo=" + portNo + " "
				+ "\t siteName=" + siteName + " " + "\t info=" + info + " "
				+ "\t msmtHost=" + msmtHost + " " + "\t msmtTime=" + msmtTime
				+ " " + "\t state=" + state + " " + "\t ");
		RUMGrpTest rumGrpTest = (RUMGrpTest) testGroupObj;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state, testGroupObj);
		String postfixInfo = "";

		if (info != null && info.length() > 0 && info.indexOf("+") > -1)
			postfixInfo = info.substring(1);
		try {
			logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "isDDAvailable= "
					+ rumGrpTest.isDDAvailable("Frustrated:" + postfixInfo));
			if (rumGrpTest.isDDAvailable("Frustrated:" + postfixInfo)) {
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD is available for measure=" + measureName
						+ ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMGrpTest_DD ] "
						+ "DD line sent successfully for measure="
						+ measureName);

			}
		} catch (Exception e) {
			logger.error("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Frustrated request DD : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Frustrated request DD : ", e);
		}
	}

	/**
	 * Writes one line per row returned by getDDData, reformatting column 9 as a timestamp, and
	 * uploads them all in one call after the loop.
	 */
	public void Percentage_Slow_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest testGroupObj) {

		logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] " + "methodName="
				+ methodName + " " + "\t measureName=" + measureName + " "
				+ "\t targetHost=" + targetHost + " " + "\t reportingName="
				+ reportingName + " " + "\t portNo=" + portNo + " "
				+ "\t siteName=" + siteName + " " + "\t info=" + info + " "
				+ "\t msmtHost=" + msmtHost + " " + "\t msmtTime=" + msmtTime
				+ " " + "\t state=" + state + " " + "\t ");
		RUMGrpTest rumGrpTest = (RUMGrpTest) testGroupObj;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state, testGroupObj);
		String postfixInfo = "";

		// Unlike the request-count methods, this keeps everything after the first "+": "a+b" gives
		// "b" and "+site1" gives "site1". With no "+" the empty string is still passed to
		// getDDData.
		if (info != null && info.indexOf("+") > -1) {
			postfixInfo = info.substring(info.indexOf("+") + 1);
		}

		// Expected to be a list of rows, each a list of Strings; an element of another type throws
		// ClassCastException, which is not caught here.
		ArrayList dataToWrite = rumGrpTest.getDDData(postfixInfo);

		// With no rows the method returns before uploading, so only the Apdex upload (if any)
		// happens for this call.
		if (dataToWrite == null || dataToWrite.size() == 0)
			return;

		String str = null;
		for (int i = 0; i < dataToWrite.size(); i++) {
			StringBuffer buffer = new StringBuffer();
			ArrayList record = (ArrayList) dataToWrite.get(i);
			String dateStr = "";
			String finalDate = "-";
			for (int j = 0; j < record.size(); j++) {
				// Column 9 is parsed with the input pattern and rewritten day first. If the cast
				// or parse fails, the error is logged and "-" is written in its place, so the
				// column count stays the same.
				if (j == 9) {
					try {
						dateStr = (String) record.get(j);
						synchronized (mySDF) {
							Date d = mySDF.parse(dateStr);
							finalDate = finalFormat.format(d);
						}
					} catch (Exception e) {
						logger.error("["
								+ reportingName
								+ "][ RUMGrpTest_DD ] "
								+ "Exception while Parsing Date in Percentage slow DD : "
								+ dateStr);
					}
					buffer.append(finalDate).append(fieldSep);
				}

				else {
					// A null element is appended as the text "null", because StringBuffer.append
					// of a null String does that.
					buffer.append((String) record.get(j)).append(fieldSep);
				}
			}
			// The buffer is never null here; its length is zero only for an empty row, which adds
			// no line.
			if (buffer != null && buffer.length() > 0) {
				str = buffer.toString();
				// Removes the trailing separator: a row ["a", "b"] gives "a" + fieldSep + "b".
				if (str.endsWith(fieldSep)) {
					str = str.substring(0, str.lastIndexOf(fieldSep));
				}
				addLine(str);
			}
		}

		try {
			// One upload sends every line added above; a failure is logged and leaves uploadStatus
			// unchanged.
			uploadStatus = uploadResults(methodName, measureName, reportingName,
					portNo, siteName, info, msmtHost, msmtTime, state);

		} catch (Exception e) {
			logger.error("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Percentage slow DD : " + e.getMessage());
			logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error occured in Percentage slow DD : ", e);
		}
	}

	/**
	 * Writes "resource, user" lines from getDDResourceData rows, skipping rows without a user,
	 * then uploads them in one call.
	 */
	public void Percentage_Normal_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest testGroupObj) {

		logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] " + "methodName="
				+ methodName + " " + "\t measureName=" + measureName + " "
				+ "\t targetHost=" + targetHost + " " + "\t reportingName="
				+ reportingName + " " + "\t portNo=" + portNo + " "
				+ "\t siteName=" + siteName + " " + "\t info=" + info + " "
				+ "\t msmtHost=" + msmtHost + " " + "\t msmtTime=" + msmtTime
				+ " " + "\t state=" + state + " " + "\t ");
		RUMGrpTest rumGrpTest = (RUMGrpTest) testGroupObj;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state, testGroupObj);
		String postfixInfo = "";

		// Same suffix rule as Percentage_Slow_dd: the text after the first "+", or empty when
		// there is none.
		if (info != null && info.indexOf("+") > -1) {
			postfixInfo = info.substring(info.indexOf("+") + 1);
		}

		ArrayList dataToWrite = rumGrpTest.getDDResourceData(postfixInfo);

		// No rows means no upload from this method.
		if (dataToWrite == null || dataToWrite.size() == 0)
			return;

		String str = null;
		for (int i = 0; i < dataToWrite.size(); i++) {
			StringBuffer buffer = new StringBuffer();
			ArrayList array = (ArrayList) dataToWrite.get(i);
			// Each row needs at least two elements; a shorter row throws
			// IndexOutOfBoundsException, which is not caught.
			String resourceName = (String) array.get(0);
			String userName = (String) array.get(1);

			// A null user or the marker "-" skips the row, so only rows with a real user name
			// produce a line.
			if (userName == null || userName.equals("-"))
				continue;

			// The line keeps its trailing separator: ["r1", "u1"] gives "r1" + fieldSep + "u1" +
			// fieldSep, unlike Percentage_Slow_dd, which strips it.
			buffer.append(resourceName).append(fieldSep);
			buffer.append(userName).append(fieldSep);
			if (buffer != null && buffer.length() > 0) {
				str = buffer.toString();
				addLine(str);
			}
		}

		try {
			// Runs whenever the list was non-empty, even if every row was skipped and this method
			// added no line.
			uploadStatus = uploadResults(methodName, measureName, reportingName,
					portNo, siteName, info, msmtHost, msmtTime, state);

		} catch (Exception e) {
			logger.error("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error in sending DD for measure " + measureName + " : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "][ RUMGrpTest_DD ] "
					+ "Error in sending DD for measure " + measureName, e);
		}
	}

	/**
	 * Writes the group's name-to-session pairs as "key separator value" lines and uploads them,
	 * then the map is cleared through the group. Every other _dd method calls this first, so
	 * within one cycle the first caller normally sends the pairs.
	 */
	public void Apdex_Score_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest testGroupObj) {

		RUMGrpTest rumGrpTest = (RUMGrpTest) testGroupObj;

		HashMap sessionUserMapping = rumGrpTest.getUNameSessionMap();

		// A null or empty map returns before any upload, so later callers in the same cycle upload
		// nothing here.
		if (sessionUserMapping == null || sessionUserMapping.isEmpty())
			return;

		logger.debug("[" + reportingName
				+ "] [ RUMGrpTest_DD ] sessionUserMapping = "
				+ sessionUserMapping);

		Set keys = sessionUserMapping.keySet();

		String key = null;
		String value = null;
		// HashMap iteration order is unspecified, so the line order can differ between runs; keys
		// and values are cast to String.
		for (Iterator keyIt = keys.iterator(); keyIt.hasNext();) {
			key = (String) keyIt.next();
			value = (String) sessionUserMapping.get(key);

			StringBuffer buffer = new StringBuffer();

			buffer.append(key).append(fieldSep).append(value);

			// Example: the entry "s1" -> "alice" gives the line "s1" + fieldSep + "alice".
			addLine(buffer.toString());
		}

		// The map is cleared before the upload, so if uploadResults throws, these pairs are not
		// kept in the map for a retry.
		rumGrpTest.clearUNameSessionMap();

		try {
			uploadStatus = uploadResults(methodName, measureName, reportingName,
					portNo, siteName, info, msmtHost, msmtTime, state);

			logger.debug("[" + reportingName + "] [ RUMGrpTest_DD ] uploadStatus returns: " + uploadStatus);
		} catch (Exception e) {
			// Unlike the other methods, this logs the full stack at error level, and it names the
			// calling methodName rather than this measure.
			logger.error(
					"[" + reportingName + "] [ RUMGrpTest_DD ] Error in method: "
							+ methodName, e);
		}
	}
}
