/*
 * Turns measurement detail for one test into text lines and uploads them through the inherited
 * addLine and uploadResults, with one method per measure, each taking the same eleven parameters
 * and casting the test object to RUMAppTest. Nine of the methods only check an availability flag,
 * keyed by a prefix plus the suite name, and when it is set upload a single DUMMY line. Three
 * methods read row lists from the test object, join each row's cells with fieldSep and upload them
 * together. Each measure method calls Apdex_Score_dd before adding lines of its own; the row-based
 * ones do so only when they have rows. Apdex_Score_dd turns the test's user-to-session map into
 * lines and then calls clearUNameSessionMap. Dates are reformatted through two static
 * SimpleDateFormat instances guarded by one lock, and every upload overwrites the shared
 * uploadStatus field.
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

// ============================================================================
// CLASS - RUMAppTest_DD
// ============================================================================
public class RUMAppTest_DD extends EgTest_DD
{
	// ------------------------------------------------------------------------
	// Class variables
	// ------------------------------------------------------------------------
	private static Logger logger = LoggerFactory.getLogger("RUMLOGGER");
	/**
	 * Holds the result of the most recent uploadResults call made by any method of this object.
	 * Each upload overwrites it, and a call that throws leaves the earlier value in place.
	 */
	boolean uploadStatus = false;
	/**
	 * Pattern of the raw timestamps read from the row data before they are reformatted for output.
	 */
	private static final String myDatePattern = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Static and shared by all instances. SimpleDateFormat keeps internal state while parsing, so
	 * every use below runs inside synchronized(mySDF). Locale.US makes the result independent of
	 * the default locale.
	 */
	private final static SimpleDateFormat  mySDF = new SimpleDateFormat(myDatePattern, Locale.US);
	/**
	 * Output form is day/month/year with 24-hour time. It is only used inside the same mySDF lock,
	 * so that one lock guards both formatters.
	 */
	private final static SimpleDateFormat  finalFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

	/**
	 * Passes the utility name unchanged to EgTest_DD. No other state is set here, and uploadStatus
	 * starts as false.
	 */
	public RUMAppTest_DD(String utilityName) {
		super(utilityName);
	}

	/**
	 * Handles the measure whose availability key uses the All: prefix. After the trace log it
	 * sends any pending Apdex lines, then, if curTest reports DD available for All: plus
	 * suiteName, uploads one DUMMY line under measureName. testObj must be a RUMAppTest, or the
	 * cast throws ClassCastException before anything is sent.
	 */
	public void Page_Requests_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){

		// Built by string concatenation, so this text is assembled even when trace logging is off.
		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + " 	"+ 
				" measureName="+ measureName + " 	"+ 
				" targetHost="+serviceName	 + " 	"+ 
				" reportingName="+ suiteName+ " 	" +  
				" portNo="+ portNumber+ " 	" +  
				" siteName="+location  + " 	" +  
				" info="+ userName + " 	" +  
				" msmtHost="+ msmtHost + " 	" +  
				" msmtTime="+msmtTime  + " 	" +  
				" state="+msg  +  " 	 " );
		RUMAppTest curTest = (RUMAppTest) testObj;
		
		/** Send DD for Apdex Score **/
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		// Only the availability check and the upload are guarded here. An exception that escapes
		// Apdex_Score_dd above is not caught and leaves this method.
		try{
			logger.debug("["+suiteName+"][ RUMAppTest_DD ] isDDAvailable= "+ curTest.isDDAvailable("All:"+suiteName));
			
			// The key is the literal prefix All: followed by suiteName, so for a suite named S1
			// the lookup is All:S1.
			if(curTest.isDDAvailable("All:"+suiteName))
			{
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				// The literal DUMMY is the only line this method adds itself. It is added before
				// uploadResults, which is called with this method's measureName.
				addLine("DUMMY");
				uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg) ;
				// Runs whether uploadResults returned true or false. Only a thrown exception skips
				// it.
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		}catch(Exception ex){
			// Only getMessage goes to the error log. The full stack trace is logged at trace level
			// on the next line.
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}

	}

	/**
	 * Same flow as Page_Requests_dd, keyed by Slow: plus suiteName. Pending Apdex lines are still
	 * sent when the Slow flag is off.
	 */
	public void Slow_Requests_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){

		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + " 	"+ 
				" measureName="+ measureName + " 	"+ 
				" targetHost="+serviceName	 + " 	"+ 
				" reportingName="+ suiteName+ " 	"+ 
				" portNo="+ portNumber+ " 	"+ 
				" siteName="+location  + " 	"+ 
				" info="+ userName + " 	"+ 
				" msmtHost="+ msmtHost + " 	"+ 
				" msmtTime="+msmtTime  + " 	"+ 
				" state="+msg  +  " 	 " );

		RUMAppTest curTest = (RUMAppTest) testObj;

		/** Send DD for Apdex Score **/
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		try{
			logger.debug("["+suiteName+"][ RUMAppTest_DD ] isDDAvailable= "+ curTest.isDDAvailable("Slow:"+suiteName));

			if(curTest.isDDAvailable("Slow:"+suiteName))
			{
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg) ;
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		}catch(Exception ex){
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}

	}

	/**
	 * Flag-only variant for the Error: prefix. It does not read getDDErrorData; that data is used
	 * by Avg_Browser_Wait_Time_dd instead.
	 */
	public void Error_Requests_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){

		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + 
				" 	"+ " measureName="+ measureName + 
				" 	"+ " targetHost="+serviceName	 + 
				" 	"+ " reportingName="+ suiteName+ 
				" 	"+ " portNo="+ portNumber  + 
				" 	"+ " siteName="+location + 
				" 	"+ " info="+ userName+ 
				" 	"+ " msmtHost="+ msmtHost+ 
				" 	"+ " msmtTime="+msmtTime  + 
				" 	"+ " state="+msg  +  " 	 " );
		RUMAppTest curTest = (RUMAppTest) testObj;

		/** Send DD for Apdex Score **/
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		try{
			logger.debug("["+suiteName+"][ RUMAppTest_DD ] isDDAvailable= "+ curTest.isDDAvailable("Error:"+suiteName));

			if(curTest.isDDAvailable("Error:"+suiteName))
			{
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg) ;
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		}catch(Exception ex){
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}

	}

	/**
	 * Satisfied: prefix variant. With the flag set, the measure receives one DUMMY line. Otherwise
	 * only the Apdex upload happens, and only if the session map had entries.
	 */
	public void Satisfied_Requests_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){

		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + 
				" 	"+ " measureName="+ measureName + 
				" 	"+ " targetHost="+serviceName	 + 
				" 	"+ " reportingName="+ suiteName + 
				" 	"+ " portNo="+ portNumber + 
				" 	"+ " siteName="+location  + 
				" 	"+ " info="+ userName + 
				" 	"+ " msmtHost="+ msmtHost + 
				" 	"+ " msmtTime="+msmtTime  + 
				" 	"+ " state="+msg  +  " 	 " );

		RUMAppTest curTest = (RUMAppTest) testObj;
		
		/** Send DD for Apdex Score **/
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		try{
			logger.debug("["+suiteName+"][ RUMAppTest_DD ] isDDAvailable= "+ curTest.isDDAvailable("Satisfied:"+suiteName));

			if(curTest.isDDAvailable("Satisfied:"+suiteName))
			{
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg) ;
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		}catch(Exception ex){
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}

	}

	/**
	 * The availability key prefix here is Tolerating:, not Tolerated:, so the flag for this
	 * measure must be stored under that spelling.
	 */
	public void Tolerated_Requests_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){

		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + 
				" 	"+ " measureName="+ measureName + 
				" 	"+ " targetHost="+serviceName	 + 
				" 	"+ " reportingName="+ suiteName+ 
				" 	"+ " portNo="+ portNumber+ 
				" 	"+ " siteName="+location  + 
				" 	"+ " info="+ userName + 
				" 	"+ " msmtHost="+ msmtHost + 
				" 	"+ " msmtTime="+msmtTime  + 
				" 	"+ " state="+msg  +  " 	 " );

		RUMAppTest curTest = (RUMAppTest) testObj;
		
		/** Send DD for Apdex Score **/
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		try{
			logger.debug("["+suiteName+"][ RUMAppTest_DD ] isDDAvailable= "+ curTest.isDDAvailable("Tolerating:"+suiteName));

			if(curTest.isDDAvailable("Tolerating:"+suiteName))
			{
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg) ;
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		}catch(Exception ex){
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}

	}

	/**
	 * Frustrated: prefix variant of the same flag-only flow.
	 */
	public void Frustrated_Requests_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){

		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + 
				" 	"+ " measureName="+ measureName + 
				" 	"+ " targetHost="+serviceName	 + 
				" 	"+ " reportingName="+ suiteName+ 
				" 	"+ " portNo="+ portNumber + 
				" 	"+ " siteName="+location  + 
				" 	"+ " info="+ userName + 
				" 	"+ " msmtHost="+ msmtHost + 
				" 	"+ " msmtTime="+msmtTime  + 
				" 	"+ " state="+msg  +  " 	 " );


		RUMAppTest curTest = (RUMAppTest) testObj;
		
		/** Send DD for Apdex Score **/
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		try{
			logger.debug("["+suiteName+"][ RUMAppTest_DD ] isDDAvailable= "+ curTest.isDDAvailable("Frustrated:"+suiteName));

			if(curTest.isDDAvailable("Frustrated:"+suiteName))
			{
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg) ;
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		}catch(Exception ex){
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}

	}

	/**
	 * Device variant keyed by Desktop: plus suiteName, with the same DUMMY upload when the flag is
	 * set.
	 */
	public void Desktop_Page_Requests_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){

		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + 
				" 	"+ " measureName="+ measureName + 
				" 	"+ " targetHost="+serviceName	 + 
				" 	"+ " reportingName="+ suiteName+ 
				" 	"+ " portNo="+ portNumber+ 
				" 	"+ " siteName="+location  + 
				" 	"+ " info="+ userName + 
				" 	"+ " msmtHost="+ msmtHost + 
				" 	"+ " msmtTime="+msmtTime  + 
				" 	"+ " state="+msg  +  " 	 " );

		RUMAppTest curTest = (RUMAppTest) testObj;

		/** Send DD for Apdex Score **/
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		try{
			logger.debug("["+suiteName+"][ RUMAppTest_DD ] isDDAvailable= "+ curTest.isDDAvailable("Desktop:"+suiteName));

			if(curTest.isDDAvailable("Desktop:"+suiteName))
			{
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg) ;
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		}catch(Exception ex){
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}

	}

	/**
	 * Device variant keyed by Tablet: plus suiteName.
	 */
	public void Tablet_Page_Requests_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){

		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + 
				" 	"+ " measureName="+ measureName + 
				" 	"+ " targetHost="+serviceName	 + 
				" 	"+ " reportingName="+ suiteName+ 
				" 	"+ " portNo="+ portNumber+ 
				" 	"+ " siteName="+location  + 
				" 	"+ " info="+ userName + 
				" 	"+ " msmtHost="+ msmtHost + 
				" 	"+ " msmtTime="+msmtTime  + 
				" 	"+ " state="+msg  +  " 	 " );

		RUMAppTest curTest = (RUMAppTest) testObj;
		
		/** Send DD for Apdex Score **/
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		try{
			logger.debug("["+suiteName+"][ RUMAppTest_DD ] isDDAvailable= "+ curTest.isDDAvailable("Tablet:"+suiteName));

			if(curTest.isDDAvailable("Tablet:"+suiteName))
			{
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg) ;
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		}catch(Exception ex){
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}

	}

	/**
	 * Device variant keyed by Mobile: plus suiteName.
	 */
	public void Mobile_Page_Requests_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){

		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + 
				" 	"+ " measureName="+ measureName + 
				" 	"+" targetHost="+serviceName	 + 
				" 	"+" reportingName="+ suiteName+ 
				" 	"+" portNo="+ portNumber+ 
				" 	"+" siteName="+location  + 
				" 	"+" info="+ userName + 
				" 	"+" msmtHost="+ msmtHost + 
				" 	"+" msmtTime="+msmtTime  + 
				" 	"+" state="+msg  +  " 	 " );

		RUMAppTest curTest = (RUMAppTest) testObj;
		
		/** Send DD for Apdex Score **/
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		try{
			logger.debug("["+suiteName+"][ RUMAppTest_DD ] isDDAvailable= "+ curTest.isDDAvailable("Mobile:"+suiteName));

			if(curTest.isDDAvailable("Mobile:"+suiteName))
			{
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD is available for measure=" + measureName + ", sending dummy");
				addLine("DUMMY");
				uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg) ;
				logger.debug("["+suiteName+"][ RUMAppTest_DD ] DD line sent successfully for measure=" + measureName);
			}
		}catch(Exception ex){
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}

	}
	
	/**
	 * Uploads one line per row of curTest.getDDData for the GUID carried in userName, with the
	 * cell at index 9 converted from mySDF's pattern to finalFormat's. With no rows it returns
	 * before Apdex_Score_dd, so the session map is left as it was.
	 */
	public void Percentage_Slow_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){
		
		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + 
				" 	"+ " measureName="+ measureName + 
				" 	"+ " targetHost="+serviceName	 + 
				" 	"+" reportingName="+ suiteName+ 
				" 	"+" portNo="+ portNumber+ 
				" 	"+" siteName="+location  + 
				" 	"+" info="+ userName + 
				" 	"+" msmtHost="+ msmtHost + 
				" 	"+" msmtTime="+msmtTime  + 
				" 	"+" state="+msg  +  " 	 " );
		
		RUMAppTest curTest = (RUMAppTest) testObj;
		
		// guidName is the text after the first plus sign. userName a+b+c gives b+c, while abc or
		// null gives the empty string, with no NullPointerException for null.
		String guidName = "";
		if (userName != null && userName.indexOf("+") > -1){
			guidName = userName.substring(userName.indexOf("+") + 1);
		}
		
		// Rows are raw lists, and each cell is cast to String below. A non-String cell outside
		// index 9 throws ClassCastException out of the method, since only the upload sits in a try
		// block.
		ArrayList slowLoadDetails = curTest.getDDData(guidName);
		if (slowLoadDetails == null || slowLoadDetails.size() == 0) {
			
			return;
		}
		
		// Apdex lines are sent only once rows are known to exist, and before any row line is
		// added.
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		Object ddVals = null;
		for (int i = 0; i < slowLoadDetails.size(); i++){
			StringBuffer sb = new StringBuffer();
			
			ArrayList singleSlowLoadDetail = (ArrayList) slowLoadDetails.get(i);
			String parsedDate = "";
			// Value written for the date cell when parsing fails, so the row keeps the same number
			// of fields.
			String userAgentDetails = "-";
			for (int j=0;j < singleSlowLoadDetail.size(); j++){
				// column 9 holds a date that is reformatted for display
				if(j==9){
					try {
						// The cast is inside the try, so a non-String date cell is logged and
						// replaced by - instead of ending the method.
						parsedDate = (String)singleSlowLoadDetail.get(j);
						// mySDF and finalFormat are shared static SimpleDateFormat instances, so
						// calls from different test objects take turns on mySDF's lock.
						synchronized (mySDF) {
							Date date = mySDF.parse(parsedDate);
							userAgentDetails = finalFormat.format(date);
						}
					} catch(Exception ex){
						// The failing raw value is logged, and the row is still uploaded with - in
						// column 9.
						logger.error("["+suiteName+"][ RUMAppTest_DD ] Exception while Parsing Date in Percentage slow DD : "+ parsedDate);
					}
					sb.append(userAgentDetails).append(fieldSep);
				}else{
					// StringBuffer appends a null cell as the text null.
					sb.append((String)singleSlowLoadDetail.get(j)).append(fieldSep);
				}
			}
			
			// sb is never null here. The length test only skips rows with no cells, so an empty
			// row produces no line.
			if(sb != null && sb.length() > 0){
				String tmpStr = sb.toString();
				// Only the final separator is removed. For cells x, y, z the buffer holds x
				// fieldSep y fieldSep z fieldSep, and the line becomes x fieldSep y fieldSep z.
				// The other two row-based methods keep their trailing separator.
				if (tmpStr.endsWith(fieldSep))
					tmpStr = tmpStr.substring(0, tmpStr.lastIndexOf(fieldSep));

				addLine(tmpStr);
			}
		}
		
		// One upload covers all rows added in the loop and follows the separate Apdex upload made
		// earlier.
		try{
			uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg);
			
		}catch(Exception ex){
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}
		
	}
	
	/**
	 * Uploads per-resource timing lines from getDDResourceData for the GUID in userName. Each row
	 * needs at least two cells, the GUID at index 0 and the time taken at index 1; otherwise get
	 * throws IndexOutOfBoundsException, which is not caught.
	 */
	public void Percentage_Normal_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){
		
		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + 
				" 	"+ " measureName="+ measureName + 
				" 	"+ " targetHost="+serviceName	 + 
				" 	"+" reportingName="+ suiteName+ 
				" 	"+" portNo="+ portNumber+ 
				" 	"+" siteName="+location  + 
				" 	"+" info="+ userName + 
				" 	"+" msmtHost="+ msmtHost + 
				" 	"+" msmtTime="+msmtTime  + 
				" 	"+" state="+msg  +  " 	 " );
		
		RUMAppTest curTest = (RUMAppTest) testObj;
		
		String guidName = "";
		if (userName != null && userName.indexOf("+") > -1){ 
			guidName = userName.substring(userName.indexOf("+") + 1);
		}
		
		 ArrayList resourceLoadDetails  = curTest.getDDResourceData(guidName);
		 
		 // A missing or empty list returns before Apdex_Score_dd, leaving the session map
		 // untouched.
		 if(resourceLoadDetails == null || resourceLoadDetails.size() == 0){
			 
			 logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + " 	"+ " reportingName="+ suiteName+ " 	"+" info="+ userName + " 	" + " Resource Details NOT AVAILABLE");
			 
			 return;
		 }
		 
		 int resouceDetailsCount = resourceLoadDetails.size();
		 
		 logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + " 	"+ " reportingName="+ suiteName+ " 	"+" info="+ userName + " 	" + " Resource Details Available: " + resouceDetailsCount);
		
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		Object ddVals = null;
		for (int i = 0; i < resouceDetailsCount; i++){
			StringBuffer sb = new StringBuffer();
			
			ArrayList singleResourceLoadDetail = (ArrayList) resourceLoadDetails.get(i);
			String resourceGUIDName = (String)singleResourceLoadDetail.get(0);
			String resourceTimeTaken = (String)singleResourceLoadDetail.get(1);
			
			 // Rows whose time is null or the placeholder - are only traced. For rows (g1, 120)
			 // and (g2, -), one line is added, for g1.
			 if(resourceTimeTaken  != null && !resourceTimeTaken.equals("-")){
				// The line is GUID fieldSep time fieldSep. Unlike Percentage_Slow_dd, the trailing
				// separator stays.
				sb.append(resourceGUIDName).append(fieldSep);
				sb.append(resourceTimeTaken).append(fieldSep);
				
				if(sb != null && sb.length() > 0){
					String tmpStr = sb.toString();
					addLine(tmpStr);
					logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + " 	"+ " reportingName="+ suiteName+ " 	"+" info="+ userName + " 	" + " Resource Details added for GUID: " + resourceGUIDName);
				}
				
			}else {
				
				logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + " 	"+ " reportingName="+ suiteName+ " 	"+" info="+ userName + " 	" + " Resource Details NOT AVAILABLE for GUID: " + resourceGUIDName);
			}
		}
		
		// The upload runs even when every row was skipped; in that case this method added no
		// resource line.
		try{
			uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg);
			
		}catch(Exception ex){
			logger.error("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName+" : " +ex.getMessage());
			logger.trace("["+suiteName+"][ RUMAppTest_DD ] Error in sending DD for measure " + measureName,ex);
		}
		
		// If uploadResults threw, this logs the value left by the earlier Apdex_Score_dd upload or
		// by an earlier call on this object.
		logger.trace("["+suiteName+"][ RUMAppTest_DD ]" + " methodName=" + opName + " 	"+ " reportingName="+ suiteName+ " 	"+" info="+ userName + " 	" + " Resource Details uploadStatus: " + uploadStatus);
		
	}
	
	/**
	 * Sends one line per entry of the test's user-name/session map, under the measureName given;
	 * callers in this class pass Apdex_Score. A null or empty map returns at once with no upload
	 * and leaves uploadStatus unchanged.
	 */
	public void Apdex_Score_dd(String opName,
							   String measureName,
							   String serviceName,
							   String suiteName,
							   String portNumber,
							   String location,
							   String userName,
							   String msmtHost,
							   String msmtTime,
							   String msg,
							   EgTest testObj) {
		
		RUMAppTest curTest = (RUMAppTest) testObj;
		// Keys and values are cast to String. A non-String key or value throws ClassCastException
		// outside the try, and it reaches the caller.
		HashMap sessionUserMapping = curTest.getUNameSessionMap();
		
		if (sessionUserMapping == null || sessionUserMapping.isEmpty()) {
			return;
		}
		
		logger.debug("["+suiteName+"] [ RUMAppTest_DD ] sessionUserMapping = "+ sessionUserMapping);
		
		Set uNameKeys = sessionUserMapping.keySet();
		// HashMap iteration order is unspecified, so the lines of one upload may come out in any
		// order.
		for (Object keyName: uNameKeys){
			String uNameKey = (String) keyName;
			String uNameValue = (String) sessionUserMapping.get(keyName);
			StringBuffer sb = new StringBuffer();
			// No trailing separator is added. User u1 with session s1 gives u1 fieldSep s1, and a
			// null value is written as null.
			sb.append(uNameKey).append(fieldSep).append(uNameValue);
			addLine(sb.toString());
		}
		
		// The map is cleared before uploadResults runs, so its entries are gone even if the upload
		// then throws.
		curTest.clearUNameSessionMap();
		
		try {
			uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg);
			logger.debug("["+suiteName+"] [ RUMAppTest_DD ] uploadStatus returns: "+ uploadStatus);

		} catch(Exception ex){
			// Unlike the other methods, the full exception is logged at error level, tagged with
			// opName rather than measureName.
			logger.error("["+suiteName+"] [ RUMAppTest_DD ] Error in method: "+ opName, ex);
		}

	}
	
	/**
	 * Its rows come from getDDErrorData for the GUID in userName. Each row yields one line of
	 * eleven fields, with the first cell reformatted from mySDF's pattern to finalFormat's.
	 */
	public void Avg_Browser_Wait_Time_dd(String opName,
			String measureName,
			String serviceName,
			String suiteName,
			String portNumber,
			String location,
			String userName,
			String msmtHost,
			String msmtTime,
			String msg,
			EgTest testObj){
	
		// SLF4J fills the eleven {} placeholders from the array in order and builds the message
		// only when trace is enabled.
		logger.trace("[{}][ RUMAppTest_DD ] methodName={} \t measureName={} \t targetHost={} \t reportingName={} \t portNo=, {} \t siteName={} \t info={} \t msmtHost={} \t msmtTime={} \t state={} \t ", 
				new Object[]{suiteName, opName, measureName, serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg} );
		
		RUMAppTest curTest = (RUMAppTest) testObj;
		
		String guidName = "";
		if (userName != null && userName.indexOf("+") > -1){ 
			guidName = userName.substring(userName.indexOf("+") + 1);
		}
		
		// Each row must have at least eleven cells, indices 0 to 10. A shorter row throws
		// IndexOutOfBoundsException from get, which is not caught.
		ArrayList errorDetails = curTest.getDDErrorData(guidName);
		
		if (errorDetails == null || errorDetails.size() == 0) {
			return;
		}
		
		Apdex_Score_dd(opName, "Apdex_Score", serviceName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg, testObj);
		
		Object ddVals = null;
		for (int i = 0; i < errorDetails.size(); i++){
			StringBuffer sb = new StringBuffer();
			
			ArrayList singleErrorDetail = (ArrayList) errorDetails.get(i);
			String parsedDate = "";
			String eventGMTTime = (String)singleErrorDetail.get(0);
			// A parse failure leaves parsedDate empty, so the line starts with an empty field,
			// where Percentage_Slow_dd would write -.
			try {
				synchronized (mySDF) {
					Date date = mySDF.parse(eventGMTTime);
					parsedDate = finalFormat.format(date);
				}
		
			} catch(Exception ex){
				logger.error("[{}][ RUMAppTest_DD ] Exception while Parsing Date in Error DD : {}", suiteName, eventGMTTime);
			}
			
			// Cells 1 to 10 are copied in order as they stand, with only a cast to String. A null
			// cell becomes the text null.
			String appID = (String)singleErrorDetail.get(1);
			String businessContextName = (String)singleErrorDetail.get(2);
			String errorTypeName = (String)singleErrorDetail.get(3);
			String usrAgent = (String)singleErrorDetail.get(4);
			String urlDetails = (String)singleErrorDetail.get(5);
			String clientIPID = (String)singleErrorDetail.get(6);
			String clientLocationID = (String)singleErrorDetail.get(7);
			String msgDetails = (String)singleErrorDetail.get(8);
			String fileDetails = (String)singleErrorDetail.get(9);
			String errorUniqueID = (String)singleErrorDetail.get(10);
			
			// Field order in the line is the reformatted time, then cells 1 to 10, each followed
			// by fieldSep, the last one included.
			sb.append(parsedDate).append(fieldSep);
			sb.append(appID).append(fieldSep);
			sb.append(businessContextName).append(fieldSep);
			sb.append(errorTypeName).append(fieldSep);
			sb.append(usrAgent).append(fieldSep);
			sb.append(urlDetails).append(fieldSep);
			sb.append(clientIPID).append(fieldSep);
			sb.append(clientLocationID).append(fieldSep);
			sb.append(msgDetails).append(fieldSep);
			sb.append(fileDetails).append(fieldSep);
			sb.append(errorUniqueID).append(fieldSep);
			
			if(sb != null && sb.length() > 0){
				String tmpStr = sb.toString();
				addLine(tmpStr);
			}
			
		}
		
		// A single upload follows the loop and covers all rows.
		try{
			uploadStatus = uploadResults(opName, measureName, suiteName, portNumber, location, userName, msmtHost, msmtTime, msg);
			
		}catch(Exception ex){
			logger.error("[{}][ RUMAppTest_DD ] Error in sending DD for measure {} : {}", new Object[]{suiteName, measureName, ex.getMessage()});
			// The array has three entries for two placeholders. SLF4J treats a trailing Throwable
			// as the exception and logs its stack trace.
			logger.trace("[{}][ RUMAppTest_DD ] Error in sending DD for measure {} ", new Object[]{suiteName, measureName, ex});
		}
		
	}

}//main class ends.
