/*
 * Builds the detailed-diagnosis lines for a region-level RUM test and sends them through the
 * inherited addLine and uploadResults calls. Each public *_dd method receives the measurement
 * context and the EgTest that produced the measure, and casts that test to RUMRegionTest to read
 * its data. Every method except Apdex_Score_dd first calls Apdex_Score_dd, so pending
 * username-to-session pairs are sent under the "Apdex_Score" measure before the method's own
 * lines. The six request-count methods send a single placeholder line when the test reports data
 * for a category-prefixed key. The two percentage methods turn row lists from the test into
 * separator-joined lines.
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

public class RUMRegionTest_DD extends EgTest_DD {
	/**
	 * Every instance shares this one logger, named "RUMLOGGER" rather than after the class, so all
	 * output from these methods lands under that name.
	 */
	private static Logger logger = LoggerFactory.getLogger("RUMLOGGER");
	/**
	 * Each uploadResults call in any method overwrites this, so it only reflects the most recent
	 * upload made by this instance.
	 */
	boolean uploadStatus = false;
	private static final String myDatePattern = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Static and shared by all instances; SimpleDateFormat is not thread-safe, which is why its
	 * use in Percentage_Slow_dd is wrapped in a block synchronized on it.
	 */
	private static final SimpleDateFormat mySDF = new SimpleDateFormat(
			myDatePattern, Locale.US);
	/**
	 * Display format, day first. It is used only inside the block synchronized on mySDF, so that
	 * lock also guards it.
	 */
	private static final SimpleDateFormat finalFormat = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss", Locale.US);

	/**
	 * keyMeasure is passed straight to EgTest_DD; nothing else is set up here.
	 */
	public RUMRegionTest_DD(String keyMeasure) {
		super(keyMeasure);
	}

	/**
	 * Order matters: any pending Apdex pairs are uploaded first, then "All:" plus the resource is
	 * checked. Only if the test reports detailed data for that key is one "DUMMY" line uploaded
	 * under this measure. eSelfTestObject must be a RUMRegionTest, or the cast throws
	 * ClassCastException before anything is sent.
	 */
	public void Page_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest eSelfTestObject) {
		logger.trace("[" + reportingName + "]"
				+ "[ RUMRegionTest_DD ] methodName=" + methodName + " \t "
				+ "measureName=" + measureName + " \t " + "targetHost="
				+ targetHost + " \t " + "reportingName=" + reportingName
				+ " \t " + "portNo=" + portNo + " \t " + "siteName=" + siteName
				+ " \t " + "info=" + info + " \t " + "msmtHost=" + msmtHost
				+ " \t " + "msmtTime=" + msmtTime + " \t " + "state=" + state
				+ " \t ");
		RUMRegionTest rumRegionTestObj = (RUMRegionTest) eSelfTestObject;
		// The caller's methodName is kept, but the measure name is fixed to "Apdex_Score", so
		// those pairs are filed under that measure and not under measureName.
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state,
				eSelfTestObject);
		String resource = "";
		// Only inputs containing "+" yield a resource, and only the first character is dropped, so
		// this assumes the "+" leads. For example, "+/cart" gives "/cart". Without a "+" the
		// resource stays empty and the lookup key is just "All:".
		if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
			resource = info.substring(1);
		}
		try {
			// isDDAvailable is called twice, here for the log and again below for the decision, so
			// the two results can differ if the test's data changes in between.
			logger.debug("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] isDDAvailable= "
					+ rumRegionTestObj.isDDAvailable("All:" + resource));
			if (rumRegionTestObj.isDDAvailable("All:" + resource)) {
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD is available for measure="
						+ measureName + ", sending dummy");
				// The single placeholder line gives uploadResults content to send; the detail
				// itself is looked up from the availability flag, not carried in this line.
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			// Only the message goes out at error level; the full stack trace is written at trace
			// level just below.
			logger.error("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Page request DD : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Page request DD : ",
					e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd, except that availability is checked under the "Slow:" prefix.
	 */
	public void Slow_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest eSelfTestObject) {
		logger.trace("[" + reportingName + "]"
				+ "[ RUMRegionTest_DD ] methodName=" + methodName + " \t "
				+ "measureName=" + measureName + " \t " + "targetHost="
				+ targetHost + " \t " + "reportingName=" + reportingName
				+ " \t " + "portNo=" + portNo + " \t " + "siteName=" + siteName
				+ " \t " + "info=" + info + " \t " + "msmtHost=" + msmtHost
				+ " \t " + "msmtTime=" + msmtTime + " \t " + "state=" + state
				+ " \t ");
		RUMRegionTest rumRegionTestObj = (RUMRegionTest) eSelfTestObject;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state,
				eSelfTestObject);
		String resource = "";
		if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
			resource = info.substring(1);
		}
		try {
			logger.debug("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] isDDAvailable= "
					+ rumRegionTestObj.isDDAvailable("Slow:" + resource));
			// When no data exists for "Slow:" plus the resource, nothing is uploaded for this
			// measure, although Apdex pairs may already have been sent above.
			if (rumRegionTestObj.isDDAvailable("Slow:" + resource)) {
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD is available for measure="
						+ measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			logger.error("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Slow request DD : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Slow request DD : ",
					e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd, with the lookup key prefixed "Error:".
	 */
	public void Error_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest eSelfTestObject) {
		logger.trace("[" + reportingName + "]"
				+ "[ RUMRegionTest_DD ] methodName=" + methodName + " \t "
				+ "measureName=" + measureName + " \t " + "targetHost="
				+ targetHost + " \t " + "reportingName=" + reportingName
				+ " \t " + "portNo=" + portNo + " \t " + "siteName=" + siteName
				+ " \t " + "info=" + info + " \t " + "msmtHost=" + msmtHost
				+ " \t " + "msmtTime=" + msmtTime + " \t " + "state=" + state
				+ " \t ");
		RUMRegionTest rumRegionTestObj = (RUMRegionTest) eSelfTestObject;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state,
				eSelfTestObject);
		String resource = "";

		// Same rule as the other request methods: the first character is dropped whenever a "+"
		// appears anywhere in info.
		if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
			resource = info.substring(1);
		}
		try {
			logger.debug("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] isDDAvailable= "
					+ rumRegionTestObj.isDDAvailable("Error:" + resource));
			if (rumRegionTestObj.isDDAvailable("Error:" + resource)) {
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD is available for measure="
						+ measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			logger.error("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Error request DD : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Error request DD : ",
					e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd, with the lookup key prefixed "Satisfied:".
	 */
	public void Satisfied_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest eSelfTestObject) {
		logger.trace("[" + reportingName + "]"
				+ "[ RUMRegionTest_DD ] methodName=" + methodName + " \t "
				+ "measureName=" + measureName + " \t " + "targetHost="
				+ targetHost + " \t " + "reportingName=" + reportingName
				+ " \t " + "portNo=" + portNo + " \t " + "siteName=" + siteName
				+ " \t " + "info=" + info + " \t " + "msmtHost=" + msmtHost
				+ " \t " + "msmtTime=" + msmtTime + " \t " + "state=" + state
				+ " \t ");
		RUMRegionTest rumRegionTestObj = (RUMRegionTest) eSelfTestObject;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state,
				eSelfTestObject);
		String resource = "";
		if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
			resource = info.substring(1);
		}

		try {
			logger.debug("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] isDDAvailable= "
					+ rumRegionTestObj.isDDAvailable("Satisfied:" + resource));
			if (rumRegionTestObj.isDDAvailable("Satisfied:" + resource)) {
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD is available for measure="
						+ measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			logger.error("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Satisfied request DD : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Satisfied request DD : ",
					e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd, but the lookup prefix is "Tolerating:", not "Tolerated:", so
	 * the keys the test stores must use that spelling.
	 */
	public void Tolerated_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest eSelfTestObject) {
		logger.trace("[" + reportingName + "]"
				+ "[ RUMRegionTest_DD ] methodName=" + methodName + " \t "
				+ "measureName=" + measureName + " \t " + "targetHost="
				+ targetHost + " \t " + "reportingName=" + reportingName
				+ " \t " + "portNo=" + portNo + " \t " + "siteName=" + siteName
				+ " \t " + "info=" + info + " \t " + "msmtHost=" + msmtHost
				+ " \t " + "msmtTime=" + msmtTime + " \t " + "state=" + state
				+ " \t ");
		RUMRegionTest rumRegionTestObj = (RUMRegionTest) eSelfTestObject;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state,
				eSelfTestObject);
		String resource = "";
		if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
			resource = info.substring(1);
		}
		try {
			logger.debug("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] isDDAvailable= "
					+ rumRegionTestObj.isDDAvailable("Tolerating:" + resource));
			if (rumRegionTestObj.isDDAvailable("Tolerating:" + resource)) {
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD is available for measure="
						+ measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			logger.error("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Tolerated request DD : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Tolerated request DD : ",
					e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd, with the lookup key prefixed "Frustrated:".
	 */
	public void Frustrated_Requests_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest eSelfTestObject) {
		logger.trace("[" + reportingName + "]"
				+ "[ RUMRegionTest_DD ] methodName=" + methodName + " \t "
				+ "measureName=" + measureName + " \t " + "targetHost="
				+ targetHost + " \t " + "reportingName=" + reportingName
				+ " \t " + "portNo=" + portNo + " \t " + "siteName=" + siteName
				+ " \t " + "info=" + info + " \t " + "msmtHost=" + msmtHost
				+ " \t " + "msmtTime=" + msmtTime + " \t " + "state=" + state
				+ " \t ");
		RUMRegionTest rumRegionTestObj = (RUMRegionTest) eSelfTestObject;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state,
				eSelfTestObject);
		String resource = "";
		if (info != null && info.length() > 0 && info.indexOf("+") > -1) {
			resource = info.substring(1);
		}
		try {
			logger.debug("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] isDDAvailable= "
					+ rumRegionTestObj.isDDAvailable("Frustrated:" + resource));
			if (rumRegionTestObj.isDDAvailable("Frustrated:" + resource)) {
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD is available for measure="
						+ measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(methodName, measureName,
						reportingName, portNo, siteName, info, msmtHost,
						msmtTime, state);
				logger.debug("[" + reportingName + "]"
						+ "[ RUMRegionTest_DD ] DD line sent successfully for measure="
						+ measureName);
			}
		} catch (Exception e) {
			logger.error("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Frustrated request DD : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Frustrated request DD : ",
					e);
		}
	}

	/**
	 * Fetches rows from getDDData for the resource and turns each row into one line, reformatting
	 * column 9 from "yyyy-MM-dd HH:mm:ss" to "dd/MM/yyyy HH:mm:ss". All lines are then sent in a
	 * single upload. Each row must be an ArrayList of Strings.
	 */
	public void Percentage_Slow_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest eSelfTestObject) {
		logger.trace("[" + reportingName + "]"
				+ "[ RUMRegionTest_DD ] methodName=" + methodName + " \t "
				+ "measureName=" + measureName + " \t " + "targetHost="
				+ targetHost + " \t " + "reportingName=" + reportingName
				+ " \t " + "portNo=" + portNo + " \t " + "siteName=" + siteName
				+ " \t " + "info=" + info + " \t " + "msmtHost=" + msmtHost
				+ " \t " + "msmtTime=" + msmtTime + " \t " + "state=" + state
				+ " \t ");
		RUMRegionTest rumRegionTestObj = (RUMRegionTest) eSelfTestObject;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state,
				eSelfTestObject);
		String resource = "";
		// Unlike the request methods, this takes everything after the first "+". For example,
		// "x+/home" gives "/home" and "+/home" also gives "/home".
		if (info != null && info.indexOf("+") > -1) {
			resource = info.substring(info.indexOf("+") + 1);
		}
		ArrayList ddValues = rumRegionTestObj.getDDData(resource);
		// With no rows, the method returns before uploadResults, so nothing is sent for this
		// measure. Only the Apdex upload above may have happened.
		if (ddValues == null || ddValues.size() == 0)
			return;
		for (int index = 0; index < ddValues.size(); index++) {
			StringBuffer sBuffer = new StringBuffer();
			ArrayList list = (ArrayList) ddValues.get(index);
			String tempdate = "";
			String newDateStr = "-";
			for (int i = 0; i < list.size(); i++) {
				// column 9 holds the timestamp, reformatted for display
				if (i == 9) {
					try {
						tempdate = (String) list.get(i);
						synchronized (mySDF) {
							Date tmpDate = mySDF.parse(tempdate);
							newDateStr = finalFormat.format(tmpDate);
						}
					} catch (Exception e) {
						logger.error("["
								+ reportingName
								+ "][ RUMRegionTest_DD ] Exception while Parsing Date in Percentage slow DD : "
								+ tempdate);
					}
					sBuffer.append(newDateStr).append(fieldSep);
				} else {
					sBuffer.append((String) list.get(i)).append(fieldSep);
				}
			}
			// The buffer is never null; it is empty only when a row has no columns, and such rows
			// add no line.
			if (sBuffer != null && sBuffer.length() > 0) {
				String tempstrng = sBuffer.toString();
				// Strips only the final separator. For example, "a|b|" becomes "a|b" if fieldSep
				// is "|".
				if (tempstrng.endsWith(fieldSep)) {
					tempstrng = tempstrng.substring(0, tempstrng
							.lastIndexOf(fieldSep));
				}
				addLine(tempstrng);
			}
		}
		// One upload covers every line added in the loop above.
		try {
			uploadStatus = uploadResults(methodName, measureName, reportingName,
					portNo, siteName, info, msmtHost, msmtTime, state);
		} catch (Exception e) {
			logger.error("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Percentage slow DD : "
					+ e.getMessage());
			logger.trace("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error occured in Percentage slow DD : ",
					e);
		}
	}

	/**
	 * Fetches rows from getDDResourceData, each read as response code at index 0 and percentage at
	 * index 1. One line is added per row whose percentage is present, then all lines go in a
	 * single upload.
	 */
	public void Percentage_Normal_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest eSelfTestObject) {
		logger.trace("[" + reportingName + "]"
				+ "[ RUMRegionTest_DD ] methodName=" + methodName + " \t "
				+ "measureName=" + measureName + " \t " + "targetHost="
				+ targetHost + " \t " + "reportingName=" + reportingName
				+ " \t " + "portNo=" + portNo + " \t " + "siteName=" + siteName
				+ " \t " + "info=" + info + " \t " + "msmtHost=" + msmtHost
				+ " \t " + "msmtTime=" + msmtTime + " \t " + "state=" + state
				+ " \t ");
		RUMRegionTest rumRegionTestObj = (RUMRegionTest) eSelfTestObject;
		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName,
				portNo, siteName, info, msmtHost, msmtTime, state,
				eSelfTestObject);
		String resource = "";
		// Takes everything after the first "+" in info; without a "+", an empty resource is passed
		// to getDDResourceData.
		if (info != null && info.indexOf("+") > -1) {
			resource = info.substring(info.indexOf("+") + 1);
		}
		ArrayList ddValues = rumRegionTestObj.getDDResourceData(resource);
		// With no rows, nothing is uploaded for this measure.
		if (ddValues == null || ddValues.size() == 0)
			return;
		ArrayList list = null;
		for (int index = 0; index < ddValues.size(); index++) {
			StringBuffer sBuffer = new StringBuffer();
			list = (ArrayList) ddValues.get(index);
			// Each row needs at least two elements, or get(1) throws IndexOutOfBoundsException,
			// which is not caught.
			String responseCode = (String) list.get(0);
			String percent = (String) list.get(1);
			// A null or "-" percentage skips the row entirely, so only rows with a value appear.
			if (percent != null && !percent.equals("-")) {
				// Unlike Percentage_Slow_dd, the trailing separator is kept. For example, code
				// "200" with "75" gives "200|75|" when fieldSep is "|".
				sBuffer.append(responseCode).append(fieldSep);
				sBuffer.append(percent).append(fieldSep);
			} else {
				continue;
			}
			// Reached only after two appends, so this check always passes unless fieldSep and both
			// values are empty.
			if (sBuffer != null && sBuffer.length() > 0) {
				addLine(sBuffer.toString());
			}
		}
		try {
			uploadStatus = uploadResults(methodName, measureName, reportingName,
					portNo, siteName, info, msmtHost, msmtTime, state);
		} catch (Exception e) {
			logger.error("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error in sending DD for measure "
					+ measureName + " : " + e.getMessage());
			logger.trace("[" + reportingName + "]"
					+ "[ RUMRegionTest_DD ] Error in sending DD for measure "
					+ measureName, e);
		}
	}

	/**
	 * Sends one "name<sep>session" line for each entry in the test's username-to-session map, then
	 * empties that map. Every other *_dd method calls this first, and the clear means only the
	 * first call after the map is filled uploads anything; later calls see an empty map and
	 * return.
	 */
	public void Apdex_Score_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime,
			String state, EgTest eSelfTestObject) {
		RUMRegionTest rumRegionTestObj = (RUMRegionTest) eSelfTestObject;
		HashMap sessionMapping = rumRegionTestObj.getUNameSessionMap();
		// A null or empty map means no upload for "Apdex_Score" at all, not an upload with no
		// lines.
		if (sessionMapping == null || sessionMapping.isEmpty())
			return;
		logger.debug("[" + reportingName + "]"
				+ " [ RUMRegionTest_DD ] sessionUserMapping = "
				+ sessionMapping);
		String cippo = null;
		Set keys = sessionMapping.keySet();
		String key=null;
		// HashMap iteration order is unspecified, so the line order is not stable between runs.
		for(Iterator i = keys.iterator(); i.hasNext();) {
			key = (String)i.next();
			cippo = (String) sessionMapping.get(key);

			StringBuffer buffer = new StringBuffer();
			buffer.append(key).append(fieldSep).append(cippo);
			addLine(buffer.toString());
		}
		// The map is cleared after the lines are queued and before the upload runs, so the pairs
		// are dropped from the test whether or not the upload below succeeds.
		rumRegionTestObj.clearUNameSessionMap();
		try {
			uploadStatus = uploadResults(methodName, measureName, reportingName,
					portNo, siteName, info, msmtHost, msmtTime, state);
			logger.debug("[" + reportingName + "]"
					+ " [ RUMRegionTest_DD ] uploadStatus" + " returns: "
					+ uploadStatus);
		} catch (Exception e) {
			// Unlike the other methods, the stack trace is logged at error level here, not at
			// trace.
			logger.error("[" + reportingName + "]"
					+ " [ RUMRegionTest_DD ] Error in method: " + methodName, e);
		}
	}
}
