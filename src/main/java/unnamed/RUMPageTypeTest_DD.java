/*
 * Builds detail lines for a page-type user-monitoring test and uploads them through the inherited
 * addLine and uploadResults calls. Each _dd method gets the same measurement context plus the test
 * object and casts that object to RUMPageTypeTest. Every method but Apdex_Score_dd first calls
 * Apdex_Score_dd, which turns the test's user/session map into lines, uploads them and clears the
 * map. The six request-count methods then check a per-category flag and send a single placeholder
 * line, while the two percentage methods turn stored rows into field-separated lines. Each upload
 * overwrites the shared uploadStatus field.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RUMPageTypeTest_DD extends EgTest_DD {
	
	/**
	 * One static logger under a fixed name, shared by every instance; each message is prefixed
	 * with the reporting name so that lines from different tests can be told apart.
	 */
	private static Logger logger  = LoggerFactory.getLogger("RUMLOGGER");
	/**
	 * Holds the result of the most recent uploadResults call made by any method here; each upload
	 * overwrites it.
	 */
	boolean uploadStatus = false;
	
	private static final String myDatePattern = "yyyy-MM-dd HH:mm:ss";
	/**
	 * SimpleDateFormat is not thread-safe, so Percentage_Slow_dd parses and formats only inside a
	 * block synchronized on this shared static instance, and that one lock guards finalFormat as
	 * well.
	 */
	private static final SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern, Locale.US);
	/**
	 * Output pattern for the timestamp column: day/month/year instead of the year-month-day input
	 * pattern.
	 */
	private static final SimpleDateFormat finalFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

	public RUMPageTypeTest_DD(String greeting) {
		super(greeting);
	}

	/**
	 * Sends the detail for the measure covering all requests, using the category key "All:" plus a
	 * suffix taken from info.
	 */
	public void Page_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest testObj) {

		logger.trace("[" + reportingName + "][ RUMPageTypeTest_DD ] methodName=" + methodName 
				+ " \t measureName=" + measureName
				+ " \t targetHost=" + targetHost
				+ " \t reportingName=" + reportingName
				+ " \t portNo=" + portNo
				+ " \t siteName=" + siteName
				+ " \t info=" + info
				+ " \t msmtHost=" + msmtHost
				+ " \t msmtTime=" + msmtTime
				+ " \t state=" + state
				+ " \t ");
		
		// The cast runs outside the try block, so a test object of any other type throws
		// ClassCastException to the caller before anything is sent.
		RUMPageTypeTest obRUMPageTypeTest = (RUMPageTypeTest)testObj;
		/** Making Apdex mapping dd to all dd line result is triggered.**/
		Apdex_Score_dd( methodName,"Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state,testObj);
		// The suffix is info without its first character, and only when info contains "+"; for
		// example, info "+home" gives "home" and the key "All:home". Without a "+", the key is
		// just "All:".
		String suffix="";
		if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
			suffix = info.substring(1);
		}
		
		// Any exception from the flag check, addLine or uploadResults is caught below: the message
		// is logged at error level and the full stack at trace level, so one failing measure does
		// not stop the caller.
		try {
			logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] isDDAvailable= " + obRUMPageTypeTest.isDDAvailable("All:"+suffix));
			if(obRUMPageTypeTest.isDDAvailable("All:"+suffix)) {
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				this.addLine("DUMMY"); // Sending dummy as isDDAvailable flag is maintained to check whether any dd detail lines are available
				// The upload runs only when the flag is set; otherwise nothing is queued or sent
				// for this measure.
				uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		} catch (Exception e) {	
			logger.error("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Page request DD : " + e.getMessage());
			logger.trace("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Page request DD : ", e);
		}
		
	}
	
	/**
	 * Same flow as Page_Requests_dd, but it checks the category key "Slow:" plus the suffix.
	 */
	public void Slow_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest testObj) {

		logger.trace("[" + reportingName + "][ RUMPageTypeTest_DD ] methodName=" + methodName 
				+ " \t measureName=" + measureName
				+ " \t targetHost=" + targetHost
				+ " \t reportingName=" + reportingName
				+ " \t portNo=" + portNo
				+ " \t siteName=" + siteName
				+ " \t info=" + info
				+ " \t msmtHost=" + msmtHost
				+ " \t msmtTime=" + msmtTime
				+ " \t state=" + state
				+ " \t ");
		
		RUMPageTypeTest obRUMPageTypeTest = (RUMPageTypeTest)testObj;
		/** Making Apdex mapping dd to all dd line result is triggered.**/
				Apdex_Score_dd( methodName,"Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state,testObj);
		// Drops the first character of info when it holds a "+", so the suffix is correct when the
		// "+" comes first.
		String suffix="";
		if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
			suffix = info.substring(1);
		}
		
		try {
			logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] isDDAvailable= " + obRUMPageTypeTest.isDDAvailable("Slow:"+suffix));
			if(obRUMPageTypeTest.isDDAvailable("Slow:"+suffix)) {
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				this.addLine("DUMMY"); // Sending dummy as isDDAvailable flag is maintained to check whether any dd detail lines are available
				uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		} catch (Exception e) {	
			logger.error("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Slow request DD : " + e.getMessage());
			logger.trace("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Slow request DD : ", e);
		}
		
	}
	
	/**
	 * Same flow as Page_Requests_dd, using the category key "Error:" plus the suffix.
	 */
	public void Error_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest testObj) {
		logger.trace("[" + reportingName + "][ RUMPageTypeTest_DD ] methodName=" + methodName 
				+ " \t measureName=" + measureName
				+ " \t targetHost=" + targetHost
				+ " \t reportingName=" + reportingName
				+ " \t portNo=" + portNo
				+ " \t siteName=" + siteName
				+ " \t info=" + info
				+ " \t msmtHost=" + msmtHost
				+ " \t msmtTime=" + msmtTime
				+ " \t state=" + state
				+ " \t ");
		RUMPageTypeTest obRUMPageTypeTest = (RUMPageTypeTest)testObj;
		
		/** Making Apdex mapping dd to all dd line result is triggered.**/
		Apdex_Score_dd( methodName,"Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state,testObj);
		
		// Same suffix rule as the other count methods: info minus its first character, only if
		// info contains "+".
		String suffix="";
		if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
			suffix = info.substring(1);
		}
		try {
			logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] isDDAvailable= " + obRUMPageTypeTest.isDDAvailable("Error:"+suffix));
			if(obRUMPageTypeTest.isDDAvailable("Error:"+suffix)) {
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				this.addLine("DUMMY"); // Sending dummy as isDDAvailable flag is maintained to check whether any dd detail lines are available
				uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		} catch (Exception e) {	
			logger.error("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Error request DD : " + e.getMessage());
			logger.trace("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Error request DD : ", e);
		}	
	}
	
	/**
	 * Same flow as Page_Requests_dd, using the category key "Satisfied:" plus the suffix.
	 */
	public void Satisfied_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest testObj) {

		logger.trace("[" + reportingName + "][ RUMPageTypeTest_DD ] methodName=" + methodName 
				+ " \t measureName=" + measureName
				+ " \t targetHost=" + targetHost
				+ " \t reportingName=" + reportingName
				+ " \t portNo=" + portNo
				+ " \t siteName=" + siteName
				+ " \t info=" + info
				+ " \t msmtHost=" + msmtHost
				+ " \t msmtTime=" + msmtTime
				+ " \t state=" + state
				+ " \t ");
		
		RUMPageTypeTest obRUMPageTypeTest = (RUMPageTypeTest)testObj;
		
		/** Making Apdex mapping dd to all dd line result is triggered.**/
				Apdex_Score_dd( methodName,"Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state,testObj);
		String suffix="";
		if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
			suffix = info.substring(1);
		}
		
		try {
			logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] isDDAvailable= " + obRUMPageTypeTest.isDDAvailable("Satisfied:"+suffix));
			if(obRUMPageTypeTest.isDDAvailable("Satisfied:"+suffix)) {
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				this.addLine("DUMMY"); // Sending dummy as isDDAvailable flag is maintained to check whether any dd detail lines are available
				uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		} catch (Exception e) {	
			logger.error("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Satisfied request DD : " + e.getMessage());
			logger.trace("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Satisfied request DD : ", e);
		}
		
	}
	
	/**
	 * Same flow as Page_Requests_dd, but the key it checks is "Tolerating:", not the word used in
	 * the method name.
	 */
	public void Tolerated_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest testObj) {

		logger.trace("[" + reportingName + "][ RUMPageTypeTest_DD ] methodName=" + methodName 
				+ " \t measureName=" + measureName
				+ " \t targetHost=" + targetHost
				+ " \t reportingName=" + reportingName
				+ " \t portNo=" + portNo
				+ " \t siteName=" + siteName
				+ " \t info=" + info
				+ " \t msmtHost=" + msmtHost
				+ " \t msmtTime=" + msmtTime
				+ " \t state=" + state
				+ " \t ");
		
		RUMPageTypeTest obRUMPageTypeTest = (RUMPageTypeTest)testObj;
		/** Making Apdex mapping dd to all dd line result is triggered.**/
				Apdex_Score_dd( methodName,"Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state,testObj);
		String suffix="";
		if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
			suffix = info.substring(1);
		}
		
		try {
			logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] isDDAvailable= " + obRUMPageTypeTest.isDDAvailable("Tolerating:"+suffix));
			// The key text must match the category name under which RUMPageTypeTest records its
			// flags; a different spelling would make the check fail.
			if(obRUMPageTypeTest.isDDAvailable("Tolerating:"+suffix)) {
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				this.addLine("DUMMY"); // Sending dummy as isDDAvailable flag is maintained to check whether any dd detail lines are available
				uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		} catch (Exception e) {	
			logger.error("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Tolerated request DD : " + e.getMessage());
			logger.trace("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Tolerated request DD : ", e);
		}
		
	}
	
	/**
	 * Same flow as Page_Requests_dd, using the category key "Frustrated:" plus the suffix.
	 */
	public void Frustrated_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest testObj) {

		logger.trace("[" + reportingName + "][ RUMPageTypeTest_DD ] methodName=" + methodName 
				+ " \t measureName=" + measureName
				+ " \t targetHost=" + targetHost
				+ " \t reportingName=" + reportingName
				+ " \t portNo=" + portNo
				+ " \t siteName=" + siteName
				+ " \t info=" + info
				+ " \t msmtHost=" + msmtHost
				+ " \t msmtTime=" + msmtTime
				+ " \t state=" + state
				+ " \t ");
		
		RUMPageTypeTest obRUMPageTypeTest = (RUMPageTypeTest)testObj;
		/** Making Apdex mapping dd to all dd line result is triggered.**/
				Apdex_Score_dd( methodName,"Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state,testObj);
		String suffix="";
		if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
			suffix = info.substring(1);
		}
		
		try {
			logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] isDDAvailable= " + obRUMPageTypeTest.isDDAvailable("Frustrated:"+suffix));
			if(obRUMPageTypeTest.isDDAvailable("Frustrated:"+suffix)) {
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				this.addLine("DUMMY"); // Sending dummy as isDDAvailable flag is maintained to check whether any dd detail lines are available
				uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
				logger.debug("[" + reportingName + "][ RUMPageTypeTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		} catch (Exception e) {	
			logger.error("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Frustrated request DD : " + e.getMessage());
			logger.trace("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Frustrated request DD : ", e);
		}
		
	}
	
	/**
	 * Sends one detail line per stored slow-request row, with the tenth column reformatted as a
	 * date.
	 */
	public void Percentage_Slow_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest testObj) {
		
		logger.trace("[" + reportingName + "][ RUMPageTypeTest_DD ] methodName=" + methodName 
				+ " \t measureName=" + measureName
				+ " \t targetHost=" + targetHost
				+ " \t reportingName=" + reportingName
				+ " \t portNo=" + portNo
				+ " \t siteName=" + siteName
				+ " \t info=" + info
				+ " \t msmtHost=" + msmtHost
				+ " \t msmtTime=" + msmtTime
				+ " \t state=" + state
				+ " \t ");
		
		RUMPageTypeTest obRUMPageTypeTest = (RUMPageTypeTest)testObj;
		/** Making Apdex mapping dd to all dd line result is triggered.**/
				Apdex_Score_dd( methodName,"Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state,testObj);
		
		// Unlike the count methods, the suffix here is everything after the first "+", so "x+home"
		// gives "home". With no "+", the suffix stays empty.
		String suffix="";
		if(info != null && info.indexOf("+") > -1) {
			suffix = info.substring(info.indexOf("+") + 1);
		}
		
		ArrayList<ArrayList> slowReqDataList = obRUMPageTypeTest.getDDData(suffix);
		// With no rows, the method returns before uploadResults, so nothing is sent for this
		// measure, although the Apdex lines were already uploaded.
		if(slowReqDataList == null || slowReqDataList.size() == 0) return;
		ArrayList<String> eachReqData = null;
		// Each row is a list of string columns, joined in order with fieldSep to form one line.
		for(int ii=0; ii < slowReqDataList.size(); ii++) {
			StringBuffer slowReqDataLine = new StringBuffer();		
			eachReqData = slowReqDataList.get(ii);
			// Reset for every row, so a row whose date fails to parse gets "-" and not the
			// previous row's date.
			String dateVal = "";
			String newDate = "-";
			for(int jj=0;jj<eachReqData.size(); jj++) {
				// Index 9 holds the timestamp; only that column is parsed and rewritten, and every
				// other column is copied as it is.
				if(jj == 9) {
					try {
						dateVal = eachReqData.get(jj);	
						synchronized (mySDF) {
							Date d = mySDF.parse(dateVal);
							newDate = finalFormat.format(d);
						}
					} catch(Exception me) {
						logger.error("["+ reportingName +"][ RUMPageTypeTest_DD ] Exception while Parsing Date in Percentage slow DD : " + dateVal);
					}
					slowReqDataLine.append(newDate).append(this.fieldSep);
				} else {
					slowReqDataLine.append(eachReqData.get(jj)).append(this.fieldSep);
				}
			}
			// The loop always adds a trailing separator, so it is cut here: with separator S, the
			// columns a and b give "aSbS", which becomes "aSb". A row with no columns gives an
			// empty buffer and no line.
			if(slowReqDataLine != null && slowReqDataLine.length() > 0) {
				String finalSlowReqDataLine = slowReqDataLine.toString();
				if(finalSlowReqDataLine.endsWith(this.fieldSep)) {
					finalSlowReqDataLine = finalSlowReqDataLine.substring(0, finalSlowReqDataLine.lastIndexOf(this.fieldSep));
				}
				this.addLine(finalSlowReqDataLine);
			}
		}
		
		// A single upload sends every line queued in the loop; a failure is logged, and
		// uploadStatus keeps its earlier value.
		try {
			uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
		} catch (Exception e) {
			logger.error("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Percentage slow DD : " + e.getMessage());
			logger.trace("["+ reportingName +"][ RUMPageTypeTest_DD ] Error occured in Percentage slow DD : ", e);
			
		}
	}
	
	/**
	 * Sends one line per client that has a percentage value, taken from the test's resource data
	 * for the suffix.
	 */
	public void Percentage_Normal_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest testObj) {
		
		logger.trace("[" + reportingName + "][ RUMPageTypeTest_DD ] methodName=" + methodName 
				+ " \t measureName=" + measureName
				+ " \t targetHost=" + targetHost
				+ " \t reportingName=" + reportingName
				+ " \t portNo=" + portNo
				+ " \t siteName=" + siteName
				+ " \t info=" + info
				+ " \t msmtHost=" + msmtHost
				+ " \t msmtTime=" + msmtTime
				+ " \t state=" + state
				+ " \t ");
		
		RUMPageTypeTest obRUMPageTypeTest = (RUMPageTypeTest)testObj;
		/** Making Apdex mapping dd to all dd line result is triggered.**/
				Apdex_Score_dd( methodName,"Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state,testObj);
		
		// Same rule as Percentage_Slow_dd: the suffix is the text after the first "+" in info.
		String suffix="";
		if(info != null && info.indexOf("+") > -1) {
			suffix = info.substring(info.indexOf("+") + 1);
		}
		
		ArrayList<ArrayList> reqDataList = obRUMPageTypeTest.getDDResourceData(suffix);
		// Empty or null data returns before any upload, so this measure sends nothing beyond the
		// Apdex lines.
		if(reqDataList == null || reqDataList.size() == 0) return;
		ArrayList<String>	eachReqData = null;
		for(int ii=0; ii < reqDataList.size(); ii++) {
			StringBuffer reqDataLine = new StringBuffer();		
			eachReqData = reqDataList.get(ii);
			// Each row must have at least two entries, client and percentage; a shorter row throws
			// outside the try block and ends the method before the upload.
			String client = eachReqData.get(0);
			String percentVal = eachReqData.get(1);
		
			// Rows whose percentage is null or "-" are skipped, so only clients with a real value
			// get a line.
			if(!(percentVal == null || percentVal.equals("-") )) {
				// These lines keep their trailing separator, unlike Percentage_Slow_dd, which
				// strips it.
				reqDataLine.append(client).append(this.fieldSep);
				reqDataLine.append(percentVal).append(this.fieldSep);
			
				if(reqDataLine !=null && reqDataLine.length()>0) {
					this.addLine(reqDataLine.toString());
				}
			}		
		}
		
		try {
			uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
		} catch (Exception e) {
			logger.error("["+ reportingName +"][ RUMPageTypeTest_DD ] Error in sending DD for measure " + measureName +" : " + e.getMessage());
			logger.trace("["+ reportingName +"][ RUMPageTypeTest_DD ] Error in sending DD for measure " + measureName, e);
		}
	}
	
	/**
	 * Sends one line per user/session entry held by the test, then clears the map. Every other
	 * method here calls it first, with the measure name "Apdex_Score".
	 */
	public void Apdex_Score_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest testObj) {
    	
    	/**USER_SESSION_MAP_DD**/
		RUMPageTypeTest obRUMPageTypeTest = (RUMPageTypeTest)testObj;
		// A null or empty map returns at once with no upload; this is the usual case for every
		// call after the first in a cycle, because the first call clears the map.
		HashMap<String, String> sessionUserMapping = obRUMPageTypeTest.getUNameSessionMap();
		if( sessionUserMapping == null || sessionUserMapping.isEmpty()  ) {
			return;
		}
		
		logger.debug("[" + reportingName + "] [ RUMPageTypeTest_DD ] sessionUserMapping = " + sessionUserMapping);
		
		// Each entry gives a line of key, separator and value; HashMap does not fix the order, so
		// the lines can arrive in any order.
		for (String key : sessionUserMapping.keySet()) {
			String val = sessionUserMapping.get(key);
			StringBuffer dd=new StringBuffer();
    		dd.append(key).append(this.fieldSep);
    		dd.append(val);
    		this.addLine(dd.toString());
		}
		// The map is cleared before the upload, so the other _dd methods that run next find it
		// empty and send no duplicates. If the upload then fails, those entries are already gone.
		obRUMPageTypeTest.clearUNameSessionMap();
		try {
			// The lines are sent under whatever measure name the caller passed, which is
			// "Apdex_Score" in every call made from this class.
			uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
			logger.debug("[" + reportingName + "] [ RUMPageTypeTest_DD ] uploadStatus returns: " + uploadStatus);
		} catch (Exception e) {
				// Unlike the other methods, this one logs the whole exception at error level, with
				// the method name and not the measure name.
				logger.error("[" + reportingName + "] [ RUMPageTypeTest_DD ] Error in method: " + methodName, e);
			}
}
}
