/*
 * Writes the detail rows for one HttpStatusCodeTest descriptor as output lines and uploads them.
 * All_code_count_dd takes the descriptor key from info and pulls the rows the test collected in
 * its latest pass. It joins each row's fields with fieldSep, adds each as a line, then calls
 * uploadResults.
 */
package unnamed;

import com.eg.apm.APMUtils;

import java.util.ArrayList;

public class HttpStatusCodeTest_DD extends EgTest_DD {

	protected static String logPrefix = "HttpResponseStatusTest_DD";
	private boolean uploadStatus = false;
	private String loggerDispStr = "";
	
	public HttpStatusCodeTest_DD(String access){
		super(access);
	}

	public void All_code_count_dd(String methodName, String argMeasureTypeName, String targetHost, String reportingName, String portNo, String siteName, 
										String info, String msmtHost, String msmtTime, String instanceName, EgTest eg_obj){
		loggerDispStr = new StringBuilder().append("[").append(reportingName).append(":").append(portNo).append("] ").append("[").append(logPrefix).append("]").toString();
		APMUtils.btmLogger.trace("{} methodName={}\t measureName={}\t targetHost={} \t reportingName={} \t portNo={} \t siteName={}"
				+ "\t info={} \t msmtHost={} \t msmtTime={} \t state={} \t ", loggerDispStr, methodName, argMeasureTypeName, targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, instanceName);
		
		// eg_obj must be the HttpStatusCodeTest instance that collected the rows; an object of any
		// other type fails this cast.
		HttpStatusCodeTest test = (HttpStatusCodeTest) eg_obj;
		// Only the first plus sign is removed, e.g. "+a+b" becomes "a+b".
		String callbackInfoKey = info.replaceFirst("\\+", "");
		ArrayList statusCodeURLLists = test.getStatusCodeDDDetails(callbackInfoKey);
		// With no rows for this key, nothing is uploaded.
		if (statusCodeURLLists == null || statusCodeURLLists.size() == 0) {
			APMUtils.btmLogger.debug("{} statusCodeURLLists is null or empty, returning... ", loggerDispStr);
			return;
		}
		
		APMUtils.btmLogger.trace("{} infoKey {} statusCodeURLLists.size : {}", loggerDispStr, callbackInfoKey, statusCodeURLLists.size());
		for (int i = 0; i < statusCodeURLLists.size(); i++) {
			ArrayList ddData = (ArrayList) statusCodeURLLists.get(i);
			// Rows with fewer than five fields are skipped; a row built by getDDData always has
			// exactly five.
			if (ddData == null || ddData.size() < 5) {
				continue;
			}
			StringBuffer ddInfo = new StringBuffer();
			int size = ddData.size();
			// Every field but the last is followed by fieldSep, so five fields give four
			// separators and no trailing one.
			for (int j = 0; j < size-1; j++) {
				ddInfo.append(ddData.get(j).toString()).append(fieldSep);
			}
			ddInfo.append((String)ddData.get(size-1));
			if (ddInfo.length() > 0) {
				addLine(ddInfo.toString(), false);
			}
		}
		try {
            uploadStatus = uploadResults(methodName, argMeasureTypeName, reportingName, portNo, siteName, info, msmtHost, msmtTime, instanceName);
            APMUtils.btmLogger.trace("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
		} catch(Exception e){
			APMUtils.btmLogger.error("{} error in HttpResponseStatusTest_DD All_code_count_dd method : {}", loggerDispStr, e);
		}
		return;
	}
}
