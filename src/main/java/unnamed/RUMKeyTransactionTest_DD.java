/*
 * Sends drill-down detail lines for a key-transaction test's measures through the addLine and
 * uploadResults methods inherited from EgTest_DD. Each measure method first calls Apdex_Score_dd,
 * which turns the test's user-to-session map into lines, clears it and uploads them under the
 * Apdex_Score measure. The Page, Slow, Error, Satisfied, Tolerated and Frustrated methods then add
 * one DUMMY line and upload it under their own measure. Percentage_Slow_dd instead builds one line
 * per row from getDDData, reformatting the date in column 9 with static formatters that are shared
 * under a lock.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RUMKeyTransactionTest_DD extends EgTest_DD {
	
	private static Logger logger = LoggerFactory.getLogger("RUMLOGGER"); 
	/**
	 * Holds the result of the latest uploadResults call made by any method here; each upload
	 * overwrites it.
	 */
	boolean uploadStatus = false;
	private static final String myDatePattern = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Parses the incoming column-9 text as year-month-day with 24-hour time. SimpleDateFormat is
	 * not thread-safe and this instance is static, so it is only used inside synchronized (mySDF).
	 */
	private static final SimpleDateFormat	mySDF = new SimpleDateFormat(myDatePattern, Locale.US);
	/**
	 * Writes column 9 as day/month/year with 24-hour time; it is used only inside the mySDF lock,
	 * so that one lock guards both shared formatters.
	 */
	private static final SimpleDateFormat finalFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
	
    public RUMKeyTransactionTest_DD(String testName)
    {
    	
        super(testName);
        
    }
    
    /**
     * The whole body is in one try, so any exception is logged and not rethrown. That includes a
     * ClassCastException from Apdex_Score_dd when test is not a RUMKeyTransactionTest. The five
     * methods after this one take the same steps and differ only in their log message.
     */
    public void Page_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {  
    	
    	try {
    		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    		addLine("DUMMY");
    		uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
    	} catch(Exception ex) {
    		logger.error("Error occured in page request DD in RUMKeyTransactionTest_DD ",ex);
    	}
    	
    }
    
    public void Slow_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {   
    	try {
    		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    		addLine("DUMMY");
    		uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
    	} catch(Exception ex) {
    		logger.error("Error occured in slow request DD in RUMKeyTransactionTest_DD ",ex);
    	}
    }
    
    public void Error_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	try {
    		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    		addLine("DUMMY");
    		uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
    	} catch(Exception ex) {
    		logger.error("Error occured in Error request DD in RUMKeyTransactionTest_DD ",ex);
    	}
    	
    }
    
    public void Satisfied_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	try {
    		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    		addLine("DUMMY");
    		uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
    	} catch(Exception ex) {
    		logger.error("Error occured in Satisfied request DD in RUMKeyTransactionTest_DD ",ex);
    	}
    	
    }
    
    public void Tolerated_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	try {
    		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    		addLine("DUMMY");
    		uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
    	} catch(Exception ex) {
    		logger.error("Error occured in Tolerated requests DD in RUMKeyTransactionTest_DD ",ex);
    	}
    	
    }
    
    public void Frustrated_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	
    	try {
    		Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    		addLine("DUMMY");
    		uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
    	} catch(Exception ex) {
    		logger.error("Error occured in Frustrated requests DD in RUMKeyTransactionTest_DD ",ex);
    	}
    	
    }
    
    /**
     * Unlike the methods above, only the final upload is inside a try, so the cast of test, or a
     * non-String value in any column other than 9, throws to the caller. If getDDData returns null
     * or an empty list, no lines are added and nothing is uploaded under measureName, though
     * Apdex_Score_dd has already run.
     */
    public void Percentage_Slow_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	

    	RUMKeyTransactionTest rumTest = (RUMKeyTransactionTest)test;
    	Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    	
    	String infoName = "";
    	// These debug prints go to standard output, not to the logger, so they appear whatever the
    	// log level.
    	System.out.println("***comming info : "+info);
    	// Keeps the text after the first '+', so "a+b+c" gives "b+c". With no '+', or a null info,
    	// the lookup key stays empty.
    	if (info != null && (info.indexOf("+") > -1)) {
    		infoName = info.substring((info.indexOf("+")+1));
    	} 
    	
    	System.out.println("*** my debugs infoName : "+infoName);
    	
    	
    	ArrayList slowDD = null;
    	slowDD = rumTest.getDDData(infoName);
    	System.out.println("*** my debugs slowDD : "+slowDD);
    	
    	ArrayList al;
    	String sagentName;

    	if (slowDD == null) {
    		return;
    	}
    	
    	if (slowDD.size() != 0) {
    		sagentName = null;
    		for (int i =0; i < slowDD.size(); i++) {
    			// One output line per row. Every column, the last included, is followed by
    			// fieldSep, so a row of three values gives three separators.
    			StringBuffer b = new StringBuffer();
    			al = (ArrayList)slowDD.get(i);
    			// column 9 holds a date that is reformatted before sending
    			
    			String date="";
    			// Reset for each row. If column 9 fails to parse, this row sends "-" in its place;
    			// a row with fewer than ten columns has no date column at all.
    			String strDtPart = "-";
    			for (int j = 0; j < al.size(); j++) {
    				if(j == 9) {
    					try {
    						date = (String)(al.get(j));
    						synchronized (mySDF) {
      						Date d = mySDF.parse(date);
      						strDtPart = finalFormat.format(d);
    						}
    					} catch (Exception ex) {
    						// Only the raw text is logged, not the exception, and the row goes on
    						// with "-".
    						logger.error("Exception while Parsing Date in RUMKeyTransactionTest_DD Percentage_Slow_dd - "+date);
    						
    					}
    					 b.append(strDtPart).append(fieldSep); 
    				} else {
    				 
    					b.append((String)(al.get(j))).append(fieldSep); 
    				}
    				
    			}
    			// b is never null here; the length check only skips a row with no columns, which
    			// appends nothing.
    			if (b != null && b.length() > 0){
    				addLine(b.toString());
    			}
    		}
    		// One upload after all rows, made under measureName; a failure is logged and not
    		// rethrown.
    		try {
    		uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
    		} catch (Exception ex) {
    			logger.error("Error occured in Percentage requests DD in RUMKeyTransactionTest_DD ",ex);
    		}
    		
    	}
    	
    }
    
    /**
     * Writes one line per user-to-session map entry, as key, then fieldSep, then value. It then
     * clears the map and uploads under measureName, which each call in this class passes as
     * Apdex_Score. A null or empty map means no lines, no clear and no upload. The cast of test is
     * not guarded here.
     */
    public void Apdex_Score_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	RUMKeyTransactionTest rumTest = (RUMKeyTransactionTest)test;
    	HashMap<String, String> sessionUserMapping = rumTest.getUNameSessionMap();
    	
    	if(sessionUserMapping != null && (!sessionUserMapping.isEmpty())) {
    		logger.debug("["+reportingName+"] [ RUMKeyTransactionTest_DD ] sessionUserMapping = "+sessionUserMapping);
			// HashMap iteration has no fixed order, so the order of these lines can change between
			// calls.
			for(String UserName : sessionUserMapping.keySet()) {
				String sui = sessionUserMapping.get(UserName);
				StringBuffer b = new StringBuffer();
		        
				b.append(UserName).append(fieldSep).append(sui);
				addLine(b.toString());
			}
			// The clear comes before the upload, so it happens even when uploadResults then throws
			// and the error is only logged.
			rumTest.clearUNameSessionMap();
    		try {
				uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
				logger.debug("["+reportingName+"] [ RUMKeyTransactionTest_DD ] uploadStatus returns: " + uploadStatus);
			} catch (Exception e) {
				logger.error("["+reportingName+"] [ RUMKeyTransactionTest_DD ] Error in method: " + methodName, e);
			}
    	}

    }
    
    
}
