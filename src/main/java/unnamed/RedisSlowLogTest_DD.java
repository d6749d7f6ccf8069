/*
 * Builds slow-log detail rows for one command and uploads them. Slow_log_command_execution_dd
 * strips a leading "+" from info to get a command key. It looks up that key's list of slow-log
 * strings in the table from RedisSlowLogTest.getRedisSlowLogDd and turns each string into a row of
 * start time, duration and arguments. Rows go to addLine, and uploadResults runs afterwards in its
 * own try whether or not any rows were made.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class RedisSlowLogTest_DD extends EgTest_DD {

	boolean uploadStatus = false;
	protected static final Logger logger = LoggerFactory.getLogger("REDISLOGGER");
	public static int lineCount = 0;

	public RedisSlowLogTest_DD(String entity) {
		super(entity);
	}

	public void Slow_log_command_execution_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost,String msmtTime, String state, EgTest test) {
		try {
			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]  RedisSlowLogTest_DD - Test cycle START").toString());
			RedisSlowLogTest logTest = (RedisSlowLogTest) test;
			// For info "+GET" the key is "GET"; info without a "+" is used as is, and a null info
			// throws and is caught below.
			String key=info;
			if (info.startsWith("+")){
				key=info.substring(1);
			}
			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisSlowLogTest_DD][Slow_log_command_execution_dd] DD for  - ").append(key).append(" command").toString());
			Hashtable slowLogTable = logTest.getRedisSlowLogDd();
			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisSlowLogTest_DD][Slow_log_command_execution_dd] slowLogTable : ").append(slowLogTable).toString());
			// A null or empty table, or a missing or empty list for this key, adds no rows.
			if (slowLogTable != null && slowLogTable.size() > 0) {
			ArrayList slowLogList = (ArrayList) slowLogTable.get(key);
			if(slowLogList != null && slowLogList.size()>0) {
				for (int i = 0; i < slowLogList.size(); i++) {
					String slowLogString = (String)slowLogList.get(i);
					// Arguments are read between the first '[' and the first ']'; when they
					// contain a comma, everything up to and including the first comma is dropped.
					// For "7,100,250,[GET, k]" the bracket text "GET, k" becomes " k", keeping the
					// leading space.
					String cmdArgs = slowLogString.substring(
							slowLogString.indexOf('[') + 1,
							slowLogString.indexOf(']'));
					if (cmdArgs.contains(",")){
					cmdArgs = cmdArgs.substring(cmdArgs.indexOf(',')+1);
					}
					if(cmdArgs==null || cmdArgs.length()<=0){
						cmdArgs="-";
					}
					// Splitting the same example on commas gives "7", "100", "250", "[GET" and "
					// k]", so index 1 is the start time and index 2 the duration.
					String[] slowLogArray=slowLogString.split(",");
					if(slowLogArray!=null){
					String startTime=slowLogArray[1];
					long startTimeLong = Long.parseLong(startTime);
					// The start time is taken as seconds and multiplied by 1000 for Date, so "100"
					// becomes 100 seconds after the epoch, formatted in the default time zone.
					String date = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss").format(new Date(startTimeLong*1000));
					if(startTime==null || startTime.length()<=0){
						startTime="-";
					}
					String executionDuration=slowLogArray[2];
					if(executionDuration==null || executionDuration.length()<=0){
						executionDuration="-";
					}
	    			
					// Columns are the formatted start time, duration and arguments, each followed
					// by fieldSep.
					String comp= new StringBuffer(String.valueOf(date))
		                   .append(EgTest_DD.fieldSep)
		                   .append(executionDuration)
		                   .append(EgTest_DD.fieldSep)
		                   .append(cmdArgs)
		                   .append(EgTest_DD.fieldSep)
		                   .toString();
					addLine(comp);
	    			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisSlowLogTest_DD] [Slow_log_command_execution_dd] comp :").append(comp).toString());
				}
					
					
					}
				} 
			}
		} catch (Exception exception) {
			// Any parse error ends the loop; only the exception's text is appended to the message,
			// not its stack trace.
			logger.error(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisSlowLogTest_DD][Slow_log_command_execution_dd] Exception while fetching the values").append(exception).toString());
		} finally {
			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]  RedisSlowLogTest_DD - Test cycle END ").toString());
		}
		try {
			uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
			if (uploadStatus) {
			} else {
			}
		} catch (Exception e) {
			logger.error("Error",new StringBuffer("Exception while uploading RedisSlowLogTest_DD").append(e).toString());
		}
	}
	
	public static void main(String[] args) {
		
		RedisSlowLogTest test = new RedisSlowLogTest(args);
		RedisSlowLogTest_DD dd = new RedisSlowLogTest_DD(null);
		
		Hashtable testLine = new Hashtable();
		
		test.computeMeasures(testLine);
		
		dd.Slow_log_command_execution_dd("methodName", "measureName", "targetHost", "reportingName", "portNo", "siteName", "info", "msmtHost", "msmtTime", "state", test);
	}

}
