/*
 * Sends drill-down detail lines for a location test's measures through the addLine and
 * uploadResults methods inherited from EgTest_DD. Each measure method logs its arguments at trace
 * level and calls Apdex_Score_dd first, which turns the test's user-to-session map into lines,
 * clears it and uploads them under Apdex_Score. The six count methods then take the name after '+'
 * in info and ask isDDAvailable about a key such as Slow: plus that name. Only when the answer is
 * true do they add a DUMMY line and upload under their own measure. Percentage_Slow_dd instead
 * sends one line per getDDData row, reformatting column 9.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RUMLocationTest_DD extends EgTest_DD {
	
	/**
	 * Fetched by the fixed name RUMLOGGER rather than by class. Errors go to it at error level,
	 * with full stack traces only at trace level.
	 */
	private static Logger logger = LoggerFactory.getLogger("RUMLOGGER");
	/**
	 * Result of the latest uploadResults call by any method here; each upload overwrites it.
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
	
    public RUMLocationTest_DD(String testName)
    {
    	
        super(testName);
        
    }
    
    /**
     * Checks the key All: plus the page name, so this measure uses the All: prefix rather than one
     * named after Page. When isDDAvailable is false, nothing is added or uploaded for measureName,
     * though Apdex_Score_dd may already have uploaded. Any exception inside the try is logged, not
     * rethrown.
     */
    public void Page_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	// Every argument is concatenated before trace is called, so this string is built on each
    	// call whatever the log level.
    	logger.trace("["+reportingName+"][ RUMLocationTest_DD ] methodName="+methodName+" \t measureName="+measureName+" \t targetHost="+targetHost+" \t reportingName="+reportingName
    			+" \t portNo="+portNo+" \t siteName="+siteName+" \t info="+info+" \t msmtHost="+msmtHost+" \t msmtTime="+msmtTime+" \t state="+state+" \t ");
    	
    	// The cast is outside the try, so a test that is not a RUMLocationTest throws
    	// ClassCastException to the caller.
    	RUMLocationTest rumTest = (RUMLocationTest)test;
    	String UIName = ""; 
    	// Runs before the availability check, so user-session lines are uploaded even when no
    	// detail exists for this measure.
    	Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    	// Takes the text after the first '+'. For example, "+Home" gives "Home". This matches
    	// Percentage_Slow_dd. If there is no '+', the key ends with an empty name, such as
    	// "All:".
    	if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
    		UIName = info.substring(info.indexOf("+")+1);
    	}
    	
    	try {
    		// Building this message calls isDDAvailable even when debug is off, so the lookup runs
    		// twice per call; the if below makes its own call.
    		logger.debug("["+reportingName+"][ RUMLocationTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("All:"+UIName));
	        if(rumTest.isDDAvailable("All:"+UIName)) {
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD is available for measure="+measureName+", sending dummy");
	        	// The line carries no values; it is the only line this method adds before the
	        	// upload under measureName.
	        	addLine("DUMMY");
	        	uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
	        	// Reached once uploadResults returns without throwing; its boolean result is kept
	        	// in uploadStatus, not checked here.
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD line sent successfully for measure="+measureName);
	        }
    	} catch (Exception e) {
    		// Only the message is logged at error level; the stack trace follows at trace level.
    		logger.error("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Page request DD : "+e.getMessage());
    		logger.trace("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Page request DD : ",e);
    	} 
    	
    }
    
    /**
     * Same steps as Page_Requests_dd, with the key prefix Slow:.
     */
    public void Slow_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	logger.trace("["+reportingName+"][ RUMLocationTest_DD ] methodName="+methodName+" \t measureName="+measureName+" \t targetHost="+targetHost+" \t reportingName="+reportingName
    			+" \t portNo="+portNo+" \t siteName="+siteName+" \t info="+info+" \t msmtHost="+msmtHost+" \t msmtTime="+msmtTime+" \t state="+state+" \t ");
    	
    	RUMLocationTest rumTest = (RUMLocationTest)test;
    	String UIName = "";
    	Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    	if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
    		UIName = info.substring(info.indexOf("+")+1);
    	}
    	
    	try {
    		logger.debug("["+reportingName+"][ RUMLocationTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("Slow:"+UIName));
	        if(rumTest.isDDAvailable("Slow:"+UIName)) {
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD is available for measure="+measureName+", sending dummy");
	        	addLine("DUMMY");
	        	uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD line sent successfully for measure="+measureName);
	        }
    	} catch (Exception e) {
    		logger.error("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Slow request DD : "+e.getMessage());
    		logger.trace("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Slow request DD : ",e);
    	} 
    }
    
    /**
     * Same steps as Page_Requests_dd, with the key prefix Error:.
     */
    public void Error_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	logger.trace("["+reportingName+"][ RUMLocationTest_DD ] methodName="+methodName+" \t measureName="+measureName+" \t targetHost="+targetHost+" \t reportingName="+reportingName
    			+" \t portNo="+portNo+" \t siteName="+siteName+" \t info="+info+" \t msmtHost="+msmtHost+" \t msmtTime="+msmtTime+" \t state="+state+" \t ");
    	
    	RUMLocationTest rumTest = (RUMLocationTest)test;
    	String UIName = "";
    	Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    	if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
    		UIName = info.substring(info.indexOf("+")+1);
    	}
    	
    	try {
    		logger.debug("["+reportingName+"][ RUMLocationTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("Error:"+UIName));
	        if(rumTest.isDDAvailable("Error:"+UIName)) {
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD is available for measure="+measureName+", sending dummy");
	        	addLine("DUMMY");
	        	uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD line sent successfully for measure="+measureName);
	        }
    	} catch (Exception e) {
    		logger.error("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Error request DD : "+e.getMessage());
    		logger.trace("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Error request DD : ",e);
    	} 
    	
    }
    
    /**
     * Same steps as Page_Requests_dd, with the key prefix Satisfied:.
     */
    public void Satisfied_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	logger.trace("["+reportingName+"][ RUMLocationTest_DD ] methodName="+methodName+" \t measureName="+measureName+" \t targetHost="+targetHost+" \t reportingName="+reportingName
    			+" \t portNo="+portNo+" \t siteName="+siteName+" \t info="+info+" \t msmtHost="+msmtHost+" \t msmtTime="+msmtTime+" \t state="+state+" \t ");
    	
    	RUMLocationTest rumTest = (RUMLocationTest)test;
    	String UIName = "";
    	Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    	if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
    		UIName = info.substring(info.indexOf("+")+1);
    	}
    	
    	try {
	    	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("Satisfied:"+UIName));
	        if(rumTest.isDDAvailable("Satisfied:"+UIName)) {
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD is available for measure="+measureName+", sending dummy");
	        	addLine("DUMMY");
	        	uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD line sent successfully for measure="+measureName);
	        }
    	} catch (Exception e) {
    		logger.error("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Satisfied request DD : "+e.getMessage());
    		logger.trace("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Satisfied request DD : ",e);
    	} 
    	
    }
    
    /**
     * Same steps as Page_Requests_dd, but the prefix is Tolerating:, not Tolerated:, so a page
     * named Home is looked up as Tolerating:Home.
     */
    public void Tolerated_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	logger.trace("["+reportingName+"][ RUMLocationTest_DD ] methodName="+methodName+" \t measureName="+measureName+" \t targetHost="+targetHost+" \t reportingName="+reportingName
    			+" \t portNo="+portNo+" \t siteName="+siteName+" \t info="+info+" \t msmtHost="+msmtHost+" \t msmtTime="+msmtTime+" \t state="+state+" \t ");
    	
    	RUMLocationTest rumTest = (RUMLocationTest)test;
    	String UIName = "";
    	Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    	if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
    		UIName = info.substring(info.indexOf("+")+1);
    	}
    	
    	try {
	    	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("Tolerating:"+UIName));
	        if(rumTest.isDDAvailable("Tolerating:"+UIName)) {
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD is available for measure="+measureName+", sending dummy");
	        	addLine("DUMMY");
	        	uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD line sent successfully for measure="+measureName);
	        } 
    	} catch (Exception e) {
    		logger.error("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Tolerated request DD : "+e.getMessage());
    		logger.trace("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Tolerated request DD : ",e);
    	} 
    	
    }
    
    /**
     * Same steps as Page_Requests_dd, with the key prefix Frustrated:.
     */
    public void Frustrated_Requests_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	logger.trace("["+reportingName+"][ RUMLocationTest_DD ] methodName="+methodName+" \t measureName="+measureName+" \t targetHost="+targetHost+" \t reportingName="+reportingName
    			+" \t portNo="+portNo+" \t siteName="+siteName+" \t info="+info+" \t msmtHost="+msmtHost+" \t msmtTime="+msmtTime+" \t state="+state+" \t ");
    	
    	RUMLocationTest rumTest = (RUMLocationTest)test;
    	String UIName ="";
    	Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    	if(info != null && info.length() > 0 && info.indexOf("+") > -1) {
    		UIName = info.substring(info.indexOf("+")+1);
    	}
    	
    	try {
	    	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] isDDAvailable= "+rumTest.isDDAvailable("Frustrated:"+UIName));
	        if(rumTest.isDDAvailable("Frustrated:"+UIName)) {
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD is available for measure="+measureName+", sending dummy");
	        	addLine("DUMMY");
	        	uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
	        	logger.debug("["+reportingName+"][ RUMLocationTest_DD ] DD line sent successfully for measure="+measureName);
	        }
    	} catch (Exception e) {
    		logger.error("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Frustrated request DD : "+e.getMessage());
    		logger.trace("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Frustrated request DD : ",e);
    	} 
    	
    }
    
    /**
     * Does not call isDDAvailable: whether lines go out depends only on what getDDData returns for
     * the name after '+'. A null or empty result sends nothing under measureName. Only the final
     * upload is inside a try, so the cast of test, or a non-String value in a column other than 9,
     * throws to the caller.
     */
    public void Percentage_Slow_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	logger.trace("["+reportingName+"][ RUMLocationTest_DD ] methodName="+methodName+" \t measureName="+measureName+" \t targetHost="+targetHost+" \t reportingName="+reportingName
    			+" \t portNo="+portNo+" \t siteName="+siteName+" \t info="+info+" \t msmtHost="+msmtHost+" \t msmtTime="+msmtTime+" \t state="+state+" \t ");
    	
    	RUMLocationTest rumTest = (RUMLocationTest)test;
    	Apdex_Score_dd(methodName, "Apdex_Score", targetHost, reportingName, portNo, siteName, info, msmtHost, msmtTime, state, test);
    	String UIName = "";
    	// There is no length test here, unlike the count methods, but an empty info still leaves
    	// UIName empty because indexOf finds no '+'.
    	if (info != null && (info.indexOf("+") > -1)) {
    		UIName = info.substring((info.indexOf("+")+1));
    	} 
    	
    	
    	// The bare name is the lookup key here, with no prefix such as Slow:, so info "Slow+Home"
    	// looks up Home.
    	ArrayList slowDD = rumTest.getDDData(UIName);
    	
    	
    	ArrayList al;
    	String sagentName;

    	// A null result returns at once, and an empty list skips the size check below; both add no
    	// lines and make no upload.
    	if (slowDD == null) {
    		return;
    	}
    	
    	if (slowDD.size() != 0) {
    		sagentName = null;
    		for (int i =0; i < slowDD.size(); i++) {
    			// One output line per row. Every column, the last included, is followed by
    			// fieldSep, so three values give three separators.
    			StringBuffer b = new StringBuffer();
    			al = (ArrayList)slowDD.get(i);
    			// column 9 holds a date that is reformatted before sending
    			
    			String date="";
    			// Reset for each row. If column 9 fails to parse, the row sends "-" in its place;
    			// a row with fewer than ten columns has no date column at all.
    			String strDtPart = "-";
    			for (int j = 0; j < al.size(); j++) {
    				if(j == 9) {
    					try {
    						date = (String)(al.get(j));
    						// The formatters are static and shared by all instances and threads,
    						// and SimpleDateFormat keeps internal state, so parse and format run
    						// under this one lock.
    						synchronized (mySDF) {
      						Date d = mySDF.parse(date);
      						strDtPart = finalFormat.format(d);
    						}
    					} catch (Exception ex) {
    						// Only the raw text is logged, not the exception, and the row
    						// continues with "-".
    						logger.error("["+reportingName+"][ RUMLocationTest_DD ] Exception while Parsing Date in Percentage slow DD : "+date);
    						
    					}
    					 b.append(strDtPart).append(fieldSep); 
    				} else {
    				 
    					b.append((String)(al.get(j))).append(fieldSep); 
    				}
    				
    			}
    			// b is never null here; the length check only skips a row with no columns.
    			if (b != null && b.length() > 0){
    				addLine(b.toString());
    			}
    		}
    		// One upload for all rows of this call, under measureName; a failure is logged, not
    		// rethrown.
    		try {
    		uploadStatus = uploadResults(methodName,measureName,reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
    		} catch (Exception ex) {
    			// The message goes out at error level and the stack trace only at trace level, as
    			// in the count methods.
    			logger.error("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Percentage slow DD : "+ex.getMessage());
    			logger.trace("["+reportingName+"][ RUMLocationTest_DD ] Error occured in Percentage slow DD : ",ex);
    		}
    		
    	}
    }
    
    /**
     * Writes one line per user-to-session map entry, as key, then fieldSep, then value. It then
     * clears the map and uploads under measureName, which each call in this class passes as
     * Apdex_Score. It runs at the start of every measure method, so the entries are sent by
     * whichever measure method is called first while the map holds them. The cast of test is
     * outside the try, so a wrong type throws to the caller.
     */
    public void Apdex_Score_dd(String methodName, String measureName, String targetHost, String reportingName, 
    		String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
    	
    	RUMLocationTest rumTest = (RUMLocationTest)test;
    	HashMap<String, String> sessionUserMapping = rumTest.getUNameSessionMap();
    	
    	// Null and empty maps are treated alike: no lines, no clear and no upload.
    	if(sessionUserMapping != null && (!sessionUserMapping.isEmpty())) {
    		logger.debug("["+reportingName+"] [ RUMLocationTest_DD ] sessionUserMapping = "+sessionUserMapping);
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
				logger.debug("["+reportingName+"] [ RUMLocationTest_DD ] uploadStatus returns: " + uploadStatus);
			} catch (Exception e) {
				logger.error("["+reportingName+"] [ RUMLocationTest_DD ] Error in method: " + methodName, e);
			}
    	}

    }
    
    
}
