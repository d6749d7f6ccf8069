/*
 * Builds DD output lines for a RUM device test from data held by the parent RUMDeviceTest, and
 * sends them through the inherited addLine and uploadResults. Every public measure method gets the
 * same eleven arguments and casts parent to RUMDeviceTest. Each then calls Apdex_Score_dd first,
 * which writes the session-to-user mapping as lines, clears it and uploads. Six request-count
 * methods check isDDAvailable for a category key and, if it is set, upload a single "DUMMY" line.
 * The two percentage methods turn rows from the parent into separator-joined lines and upload them
 * together. The static date formatters are shared under the mySDF lock, and uploadStatus is
 * overwritten by every upload.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * The only per-instance state is uploadStatus, so one instance can serve each measure method in
 * turn; the date formatters are static and shared by all instances.
 */
public class RUMDeviceTest_DD extends EgTest_DD {
    /**
     * A named logger rather than a class-based one, so this output follows the configuration of
     * "RUMLOGGER".
     */
    private static Logger logger = LoggerFactory.getLogger("RUMLOGGER");

	/**
	 * Holds the result of the most recent uploadResults call made by any method here; it stays
	 * false until the first upload.
	 */
	boolean uploadStatus = false;
	private static final String myDatePattern = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Parses the column-9 timestamps in Percentage_Slow_dd. SimpleDateFormat is not thread-safe
	 * and this instance is static, so it is only used inside synchronized (mySDF).
	 */
	private static final SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern, Locale.US);
	/**
	 * Output pattern with day/month/year order; it is only used inside the mySDF lock, which also
	 * guards it.
	 */
	private static final SimpleDateFormat finalFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
	
	public RUMDeviceTest_DD(String reportName) {
		// Only passes the report name to EgTest_DD; the inherited fieldSep, addLine and
		// uploadResults are all used below.
		super(reportName);
	}
	/**
	 * Availability key is "All:" plus the tag; when it is set, one "DUMMY" line is uploaded under
	 * the measure name in freqString.
	 */
	public void Page_Requests_dd(String extraFields, String freqString, 
			String templatePath, String reportName, String timeZone, 
			String scheduleStr, String ddType, String condition,
			String classPath, String testName, EgTest parent){
	
		// Logs every argument in parameter order under the labels shown, so a trace shows which
		// call produced the DD.
		logger.trace("["+reportName+"][ RUMDeviceTest_DD ] "
				+ "methodName="+extraFields+" \t "
				+ "measureName="+freqString+" \t "
				+ "targetHost="+templatePath+" \t "
				+ "reportingName="+reportName+" \t "
				+ "portNo="+timeZone+" \t "
				+ "siteName="+scheduleStr+" \t "
				+ "info="+ddType+" \t "
				+ "msmtHost="+condition+" \t "
				+ "msmtTime="+classPath+" \t "
				+ "state="+testName+" \t "
				);
		// Throws ClassCastException outside any try if parent is not a RUMDeviceTest, so nothing
		// is added or uploaded in that case.
		RUMDeviceTest rumTest = (RUMDeviceTest)parent;
		// Runs with the fixed measure name "Apdex_Score" and uploads its own lines before this
		// method adds any line of its own.
		Apdex_Score_dd(extraFields, "Apdex_Score", templatePath, reportName, timeZone, 
				scheduleStr, ddType, condition, classPath, testName, parent);

		String tag = "";
		// Drops the first character whenever a "+" appears anywhere, e.g. "+mobile" gives "mobile"
		// and the key "All:mobile"; a null, empty or "+"-free ddType leaves the key "All:".
		if (ddType != null && ddType.length() > 0 && ddType.indexOf("+") > -1)
			tag = ddType.substring(1);
		try{
			// isDDAvailable is called once here for the log and again for the decision below.
			logger.debug("["+reportName+"][ RUMDeviceTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("All:"+tag));
			// When the key is not available, nothing is added or uploaded for this measure.
			if (rumTest.isDDAvailable("All:"+tag)) {
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD is available for measure="+freqString+", sending dummy");
				// A placeholder line, so that the upload below has content for this measure.
				addLine("DUMMY");
				uploadStatus = uploadResults(extraFields, freqString, reportName, timeZone, 
						scheduleStr, ddType, condition, classPath, testName);
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD line sent successfully for measure="+freqString);
			}
		} catch (Exception e) {
			// Only the message is logged at error level; the full stack trace goes to trace level.
			logger.error("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Page request DD : "+e.getMessage());
			logger.trace("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Page request DD : ",e);
		}
	}
	
	/**
	 * Same flow as Page_Requests_dd, with the availability key "Slow:" plus the tag.
	 */
	public void Slow_Requests_dd(String extraFields, String freqString, 
			String templatePath, String reportName, String timeZone, 
			String scheduleStr, String ddType, String condition,
			String classPath, String testName, EgTest parent){
	
		logger.trace("["+reportName+"][ RUMDeviceTest_DD ] "
				+ "methodName="+extraFields+" \t "
				+ "measureName="+freqString+" \t "
				+ "targetHost="+templatePath+" \t "
				+ "reportingName="+reportName+" \t "
				+ "portNo="+timeZone+" \t "
				+ "siteName="+scheduleStr+" \t "
				+ "info="+ddType+" \t "
				+ "msmtHost="+condition+" \t "
				+ "msmtTime="+classPath+" \t "
				+ "state="+testName+" \t "
				);
		RUMDeviceTest rumTest = (RUMDeviceTest)parent;
		Apdex_Score_dd(extraFields, "Apdex_Score", templatePath, reportName, timeZone, 
				scheduleStr, ddType, condition, classPath, testName, parent);

		String tag = "";
		if (ddType != null && ddType.length() > 0 && ddType.indexOf("+") > -1)
			tag = ddType.substring(1);
		try{
			logger.debug("["+reportName+"][ RUMDeviceTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("Slow:"+tag));
			if (rumTest.isDDAvailable("Slow:"+tag)) {
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD is available for measure="+freqString+", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(extraFields, freqString, reportName, timeZone, 
						scheduleStr, ddType, condition, classPath, testName);
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD line sent successfully for measure="+freqString);
			}
		} catch (Exception e) {
			logger.error("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Slow request DD : "+e.getMessage());
			logger.trace("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Slow request DD : ",e);
		}
	}
	
	/**
	 * Same flow as Page_Requests_dd, with the availability key "Error:" plus the tag.
	 */
	public void Error_Requests_dd(String extraFields, String freqString, 
			String templatePath, String reportName, String timeZone, 
			String scheduleStr, String ddType, String condition,
			String classPath, String testName, EgTest parent){
	
		logger.trace("["+reportName+"][ RUMDeviceTest_DD ] "
				+ "methodName="+extraFields+" \t "
				+ "measureName="+freqString+" \t "
				+ "targetHost="+templatePath+" \t "
				+ "reportingName="+reportName+" \t "
				+ "portNo="+timeZone+" \t "
				+ "siteName="+scheduleStr+" \t "
				+ "info="+ddType+" \t "
				+ "msmtHost="+condition+" \t "
				+ "msmtTime="+classPath+" \t "
				+ "state="+testName+" \t "
				);
		RUMDeviceTest rumTest = (RUMDeviceTest)parent;
		Apdex_Score_dd(extraFields, "Apdex_Score", templatePath, reportName, timeZone, 
				scheduleStr, ddType, condition, classPath, testName, parent);

		String tag = "";
		if (ddType != null && ddType.length() > 0 && ddType.indexOf("+") > -1)
			tag = ddType.substring(1);
		try{
			logger.debug("["+reportName+"][ RUMDeviceTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("Error:"+tag));
			if (rumTest.isDDAvailable("Error:"+tag)) {
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD is available for measure="+freqString+", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(extraFields, freqString, reportName, timeZone, 
						scheduleStr, ddType, condition, classPath, testName);
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD line sent successfully for measure="+freqString);
			}
		} catch (Exception e) {
			logger.error("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Error request DD : "+e.getMessage());
			logger.trace("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Error request DD : ",e);
		}
	}
	
	/**
	 * Same flow as Page_Requests_dd, with the availability key "Satisfied:" plus the tag.
	 */
	public void Satisfied_Requests_dd(String extraFields, String freqString, 
			String templatePath, String reportName, String timeZone, 
			String scheduleStr, String ddType, String condition,
			String classPath, String testName, EgTest parent){
	
		logger.trace("["+reportName+"][ RUMDeviceTest_DD ] "
				+ "methodName="+extraFields+" \t "
				+ "measureName="+freqString+" \t "
				+ "targetHost="+templatePath+" \t "
				+ "reportingName="+reportName+" \t "
				+ "portNo="+timeZone+" \t "
				+ "siteName="+scheduleStr+" \t "
				+ "info="+ddType+" \t "
				+ "msmtHost="+condition+" \t "
				+ "msmtTime="+classPath+" \t "
				+ "state="+testName+" \t "
				);
		RUMDeviceTest rumTest = (RUMDeviceTest)parent;
		Apdex_Score_dd(extraFields, "Apdex_Score", templatePath, reportName, timeZone, 
				scheduleStr, ddType, condition, classPath, testName, parent);

		String tag = "";
		if (ddType != null && ddType.length() > 0 && ddType.indexOf("+") > -1)
			tag = ddType.substring(1);
		try{
			logger.debug("["+reportName+"][ RUMDeviceTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("Satisfied:"+tag));
			if (rumTest.isDDAvailable("Satisfied:"+tag)) {
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD is available for measure="+freqString+", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(extraFields, freqString, reportName, timeZone, 
						scheduleStr, ddType, condition, classPath, testName);
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD line sent successfully for measure="+freqString);
			}
		} catch (Exception e) {
			logger.error("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Satisfied request DD : "+e.getMessage());
			logger.trace("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Satisfied request DD : ",e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd, but the availability key is "Tolerating:" plus the tag, not
	 * "Tolerated:".
	 */
	public void Tolerated_Requests_dd(String extraFields, String freqString, 
			String templatePath, String reportName, String timeZone, 
			String scheduleStr, String ddType, String condition,
			String classPath, String testName, EgTest parent){
	
		logger.trace("["+reportName+"][ RUMDeviceTest_DD ] "
				+ "methodName="+extraFields+" \t "
				+ "measureName="+freqString+" \t "
				+ "targetHost="+templatePath+" \t "
				+ "reportingName="+reportName+" \t "
				+ "portNo="+timeZone+" \t "
				+ "siteName="+scheduleStr+" \t "
				+ "info="+ddType+" \t "
				+ "msmtHost="+condition+" \t "
				+ "msmtTime="+classPath+" \t "
				+ "state="+testName+" \t "
				);
		RUMDeviceTest rumTest = (RUMDeviceTest)parent;
		Apdex_Score_dd(extraFields, "Apdex_Score", templatePath, reportName, timeZone, 
				scheduleStr, ddType, condition, classPath, testName, parent);

		String tag = "";
		if (ddType != null && ddType.length() > 0 && ddType.indexOf("+") > -1)
			tag = ddType.substring(1);
		try{
			logger.debug("["+reportName+"][ RUMDeviceTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("Tolerating:"+tag));
			if (rumTest.isDDAvailable("Tolerating:"+tag)) {
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD is available for measure="+freqString+", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(extraFields, freqString, reportName, timeZone, 
						scheduleStr, ddType, condition, classPath, testName);
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD line sent successfully for measure="+freqString);
			}
		} catch (Exception e) {
			logger.error("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Tolerated request DD : "+e.getMessage());
			logger.trace("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Tolerated request DD : ",e);
		}
	}

	/**
	 * Same flow as Page_Requests_dd, with the availability key "Frustrated:" plus the tag.
	 */
	public void Frustrated_Requests_dd(String extraFields, String freqString, 
			String templatePath, String reportName, String timeZone, 
			String scheduleStr, String ddType, String condition,
			String classPath, String testName, EgTest parent){
	
		logger.trace("["+reportName+"][ RUMDeviceTest_DD ] "
				+ "methodName="+extraFields+" \t "
				+ "measureName="+freqString+" \t "
				+ "targetHost="+templatePath+" \t "
				+ "reportingName="+reportName+" \t "
				+ "portNo="+timeZone+" \t "
				+ "siteName="+scheduleStr+" \t "
				+ "info="+ddType+" \t "
				+ "msmtHost="+condition+" \t "
				+ "msmtTime="+classPath+" \t "
				+ "state="+testName+" \t "
				);
		RUMDeviceTest rumTest = (RUMDeviceTest)parent;
		Apdex_Score_dd(extraFields, "Apdex_Score", templatePath, reportName, timeZone, 
				scheduleStr, ddType, condition, classPath, testName, parent);

		String tag = "";
		if (ddType != null && ddType.length() > 0 && ddType.indexOf("+") > -1)
			tag = ddType.substring(1);
		
		try {
			logger.debug("["+reportName+"][ RUMDeviceTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("Frustrated:"+tag));
			if (rumTest.isDDAvailable("Frustrated:"+tag)) {
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD is available for measure="+freqString+", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(extraFields, freqString, reportName, timeZone, 
						scheduleStr, ddType, condition, classPath, testName);
				logger.debug("["+reportName+"][ RUMDeviceTest_DD ] DD line sent successfully for measure="+freqString);
			}
		} catch (Exception e) {
			logger.error("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Frustrated request DD : "+e.getMessage());
			logger.trace("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Frustrated request DD : ",e);
		}
	}

	/**
	 * Turns each row from getDDData into one separator-joined line, reformats the column at index
	 * 9 as a date, and uploads all lines in one call.
	 */
	public void Percentage_Slow_dd(String extraFields, String freqString, 
			String templatePath, String reportName, String timeZone, 
			String scheduleStr, String ddType, String condition,
			String classPath, String testName, EgTest parent){
		
		logger.trace("["+reportName+"][ RUMDeviceTest_DD ] "
				+ "methodName="+extraFields+" \t "
				+ "measureName="+freqString+" \t "
				+ "targetHost="+templatePath+" \t "
				+ "reportingName="+reportName+" \t "
				+ "portNo="+timeZone+" \t "
				+ "siteName="+scheduleStr+" \t "
				+ "info="+ddType+" \t "
				+ "msmtHost="+condition+" \t "
				+ "msmtTime="+classPath+" \t "
				+ "state="+testName+" \t "
				);

		RUMDeviceTest rumTest = (RUMDeviceTest)parent;
		Apdex_Score_dd(extraFields, "Apdex_Score", templatePath, reportName, timeZone, 
				scheduleStr, ddType, condition, classPath, testName, parent);
		
		String tag = "";
		// The tag here is the text after the first "+", unlike in the request-count methods:
		// "x+mobile" gives "mobile" here, where those methods would give "+mobile".
		if (ddType != null && ddType.indexOf("+") > -1) {
			tag = ddType.substring(ddType.indexOf("+") + 1);
		} 
		
		ArrayList<ArrayList<String>> ddData = rumTest.getDDData(tag);
		// No rows means no upload for this measure; the Apdex upload above has already happened.
		if ((ddData == null) || (ddData.size() == 0)) 
		return;

		ArrayList<String> resourceData = null;
		
		for (int i=0; i<ddData.size(); i++){
			StringBuffer sbf = new StringBuffer();
			resourceData = ddData.get(i);
			String usertime_str = "";
			// Stays "-" when the timestamp cannot be parsed, so the column count of the line is
			// unchanged.
			String date_time = "-";
			for (int m=0; m<resourceData.size(); m++){
				// column 9 holds a timestamp that is reformatted for output
				if(m == 9){
					try {
						usertime_str = resourceData.get(m);
						// The lock covers both formatters, because both are static and shared by
						// every caller.
						synchronized (mySDF) {
							// Reorders year-month-day into day/month/year. A value that does not
							// match the pattern, or a null, throws and lands in the catch below.
							Date date = mySDF.parse(usertime_str);
							date_time = finalFormat.format(date);
						}
					} catch (Exception e){
						logger.error("["+reportName+"][ RUMDeviceTest_DD ] Exception while Parsing Date in Percentage slow DD : "+usertime_str);
					}
					sbf.append(date_time).append(fieldSep);
				}
				else
					sbf.append(resourceData.get(m)).append(fieldSep);
			}
			// sbf is never null; its length is zero only for an empty row, and such a row adds no
			// line.
			if (sbf == null || sbf.length() <=0) continue;
			String str = sbf.toString();
			// Only the final separator is cut, e.g. a,SEP,b,SEP becomes a,SEP,b.
			if (str.endsWith(fieldSep))
				//  Remove the last fieldSeparator
				str = str.substring(0,str.lastIndexOf(fieldSep));
	
			addLine(str);
		}
		try{
		// A single upload sends all lines added in the loop; only exceptions from the upload are
		// caught here.
		uploadStatus = uploadResults(extraFields, freqString, reportName, timeZone, 
				scheduleStr, ddType, condition, classPath, testName);
		} catch (Exception e) {
			logger.error("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Percentage slow DD : "+e.getMessage());
			logger.trace("["+reportName+"][ RUMDeviceTest_DD ] Error occured in Percentage slow DD : ",e);
		}
	}
	
	/**
	 * Turns name/value pairs from getDDResourceData into lines and skips pairs with no value, then
	 * uploads them in one call.
	 */
	public void Percentage_Normal_dd(String extraFields, String freqString, 
			String templatePath, String reportName, String timeZone, 
			String scheduleStr, String ddType, String condition,
			String classPath, String testName, EgTest parent){
		
		logger.trace("["+reportName+"][ RUMDeviceTest_DD ] "
				+ "methodName="+extraFields+" \t "
				+ "measureName="+freqString+" \t "
				+ "targetHost="+templatePath+" \t "
				+ "reportingName="+reportName+" \t "
				+ "portNo="+timeZone+" \t "
				+ "siteName="+scheduleStr+" \t "
				+ "info="+ddType+" \t "
				+ "msmtHost="+condition+" \t "
				+ "msmtTime="+classPath+" \t "
				+ "state="+testName+" \t "
				);
	
		RUMDeviceTest rumTest = (RUMDeviceTest)parent;
		Apdex_Score_dd(extraFields, "Apdex_Score", templatePath, reportName, timeZone, 
				scheduleStr, ddType, condition, classPath, testName, parent);

		String tag = "";
		if (ddType != null && ddType.indexOf("+") > -1) {
			tag = ddType.substring(ddType.indexOf("+") + 1);
		}

		// The tag is derived the same way as in Percentage_Slow_dd: the text after the first "+".
		ArrayList<ArrayList<String>> ddResourceData = rumTest.getDDResourceData(tag);
		if ((ddResourceData == null) || (ddResourceData.size() == 0)) 
		return;

		ArrayList<String> resourceData = null;
		
		for (int i=0; i<ddResourceData.size(); i++){
			StringBuffer sbf = new StringBuffer();
			resourceData = ddResourceData.get(i);
			// Each row needs at least two columns. A shorter row throws IndexOutOfBoundsException
			// outside the try, which aborts the loop and the upload. Columns after index 1 are
			// ignored.
			String resourceName = resourceData.get(0); 
			String resourceValue = resourceData.get(1);

			// A null or "-" value marks a resource with no reading, and it produces no line.
			if (resourceValue == null || resourceValue.equals("-"))
				continue;
			else{
				// Unlike Percentage_Slow_dd, the line keeps its trailing separator.
				sbf.append(resourceName).append(fieldSep);
				sbf.append(resourceValue).append(fieldSep);
			}
	
			if (sbf == null || sbf.length() <=0) continue;
	
			addLine(sbf.toString());
		}
		try{
		// Runs even if every row was skipped, as long as the row list was not empty.
		uploadStatus = uploadResults(extraFields, freqString, reportName, timeZone, 
				scheduleStr, ddType, condition, classPath, testName);
		} catch (Exception e) {
			logger.error("["+reportName+"][ RUMDeviceTest_DD ] Error in sending DD for measure "+freqString+" : "+e.getMessage());
			logger.trace("["+reportName+"][ RUMDeviceTest_DD ] Error in sending DD for measure "+freqString,e);
		}
	}

	/**
	 * Writes one line per session-user mapping entry, clears the parent's mapping and uploads
	 * under freqString. Every other method here calls it first with "Apdex_Score".
	 */
	public void Apdex_Score_dd(String extraFields, String freqString, 
			String templatePath, String reportName, String timeZone, 
			String scheduleStr, String ddType, String condition,
			String classPath, String testName, EgTest parent) {
	
		RUMDeviceTest rumTest = (RUMDeviceTest)parent;
		// The mapping lives on the parent test, so it is shared across all measure methods called
		// with the same parent.
		HashMap<String, String> sessionUserMapping = rumTest.getUNameSessionMap();
		StringBuffer sbf;
		// With no mapping, nothing is uploaded and uploadStatus keeps its previous value.
		if (sessionUserMapping == null || sessionUserMapping.isEmpty()) 
		    return;

		logger.debug("["+reportName+"] [ RUMDeviceTest_DD ] sessionUserMapping = "+sessionUserMapping);
		// HashMap iteration order is unspecified, so the line order can differ between runs. Each
		// line is key, separator, value, with no trailing separator.
		for(String key: (Set<String>) sessionUserMapping.keySet()) {
		    String value = sessionUserMapping.get(key);
		    sbf = new StringBuffer();
		    sbf.append(key).append(fieldSep).append(value);
		    addLine(sbf.toString());
		}
		//Clear all the mappings after adding key-value pair in output file
		rumTest.clearUNameSessionMap();
		try {
		    uploadStatus = uploadResults(extraFields, freqString, reportName, timeZone, 
		             scheduleStr, ddType, condition, classPath, testName);
		    logger.debug("["+reportName+"] [ RUMDeviceTest_DD ] uploadStatus returns: "+uploadStatus);
		} catch(Exception e) {
			// The message names the method from extraFields and includes the exception with its
			// stack trace at error level.
			logger.error("["+reportName+"] [ RUMDeviceTest_DD ] Error in method: "+extraFields, e);
		}
	}
	
}
