/*
 * Collects Oracle job metrics on each poll: counts of failed and broken entries in dba_jobs, the
 * number of running scheduler jobs, and the highest CPU time and run duration among scheduler job
 * runs logged in the last measure period, each with detail rows. The constructor reads the
 * connection parameters. computeMeasures checks the database version and Data Guard state, then
 * skips a standby or a container root. Otherwise it opens a connection and runs every query
 * through one Statement that it shares with the helper methods. The helpers fill the detail-list
 * fields and convert interval and date text. The measures then go to addNewMeasure, and main
 * repeats the poll every three seconds.
 */
package unnamed;
import com.eg.EgTesterInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 *This  class Find out the failed,broken and running Jobs in Oracle 
 * Metrics:- 
		1.Failed Jobs:- we are using dba_jobs table for that.
 		2.broken Jobs:-we are using dba_jobs table for that 
 		3.Running Jobs
 			join in two table-  dba_scheduler_running_jobs and dba_scheduler_jobs
 			information showing only running jobs 
 		4.Maximum CPU time
 		 	using column cpu_used in dba_scheduler_job_run_details 
 		 	order by desc on cpu_used we could find maximum cpu time
 		5. Maximum RUN Time
 		 	using column run_duration in dba_scheduler_job_run_details 
 		 	order by desc on run_duration we could find maximum run Time
 *
 *
 */

public class OraJobsTest  extends GenericTest{

	
/**
 * Filled in the constructor from the "username" (or "user"), "password" and "info" parameters; a
 * null, "NULL" or "none" value in any letter case becomes an empty string.
 */
public String oraSid="",username="",password="";

	
	/**
	 * Detail rows for failed jobs, one '#'-joined string per row; replaced with a new list on each
	 * computeMeasures call that gets past the Data Guard checks, and by freeTest.
	 */
	public ArrayList failedJobsList_dd=null;
	public ArrayList brokenJobsList_dd=null;
	/**
	 * Set only when the major version read in computeMeasures is 12 or higher; isMultitenantDb is
	 * read only in that case.
	 */
	private boolean isOracle12c=false;
	private boolean isCDB=false;
	/**
	 * Throttles the "does not run for CDB" log line, counting polls between messages.
	 */
	private int msgLogCounter=0;			
	private boolean isMultitenantDb=false;
	private boolean isDataguardEnabled=false;
	/**
	 * Stays true until the version detail is read successfully, so the version and Data Guard
	 * checks repeat on every poll until then.
	 */
	private boolean isInitCheckNeeded=true;
	/**
	 * Detail rows for running jobs, CPU-heavy runs and long runs, with fields joined by fieldSep.
	 */
	public ArrayList runningJobsDDList=new ArrayList();
	public ArrayList maxJobCpuTimeDDList=new ArrayList();
	public ArrayList maxJobRunTimeDDList=new ArrayList();
	/**
	 * Makes the first poll report -5 for max CPU time and max run time instead of querying, since
	 * no full measure period has passed yet.
	 */
	private  boolean isFirstTime=true;
	/**
	 * this variable contains a string that is used to separate two fields in DD.
	 */
	private static String fieldSep = new String("");
	/**
	 * Lock for the lazy set-up of the static fieldSep; being static, every instance shares it.
	 */
	private static String sync0= new String("x");
	/**
	 * ssdf parses text cut before a '+', ssdfm parses the month-name text from the running-jobs
	 * query's next_run_date, and sdf writes every reformatted date as day/month/year time; ssdfm's
	 * month names follow the default locale because no locale is given.
	 */
	SimpleDateFormat ssdf;
	SimpleDateFormat ssdfm;
	SimpleDateFormat sdf;
	public OraJobsTest(String[] param){
		super(param);
		ssdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		ssdfm = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		sdf= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Printed before the parameters are read, so oraSid is still empty here.
		System.out.println(entity+" Inside const targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
				setMeasureCount(measureCount);
				username=getValueForParam("username");
				// Falls back to the "user" parameter only when "username" is absent (null).
				if(username ==null){
					username=getValueForParam("user");
				}
				password=getValueForParam("password");
				oraSid=getValueForParam("info");
				if(username == null || username.equalsIgnoreCase("NULL") ||username.equalsIgnoreCase("none"))
					username ="";
				if(password == null || password.equalsIgnoreCase("NULL") ||password.equalsIgnoreCase("none"))
					password ="";
				if(oraSid==null || oraSid.equalsIgnoreCase("NULL") || oraSid.equalsIgnoreCase("none") ) {
					oraSid="";
				}
				setSid(oraSid);
				isNewDynamicInfoTest=true;
				// Double-checked set-up: the outer test skips the lock once the separator is
				// known, and the inner test stops a second thread from reading it again after the
				// first has filled it; the read repeats until it gives a non-empty separator.
				if(fieldSep.length()==0) 
				{
					synchronized(sync0) 
					{
						if(fieldSep.length()==0)
						{
							fieldSep=new EgTesterInfo("agent").getDDSeparator1();
						}

					}
				}
				System.out.println(entity+" Inside const end targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
					
			}

	/**
	 * Runs one poll; on every path that gets a connection, the finally block closes the result
	 * set, statement and connection.
	 */
	public void computeMeasures(Hashtable inputIbj) 
	{
				if(isInitCheckNeeded){
					isDataguardEnabled=ConnectionManager.checkDataguardAvailability(entity,targetHost,portNo,oraSid,username, password,debug,reportingName);
					
					ArrayList oracleVersionDetail=new ArrayList();
					// The version detail is looked up by "reportingName:oraSid" and needs at least
					// three entries: index 0 the major version as an Integer, index 1 "true" for a
					// container database, index 2 "true" for multitenant.
					oracleVersionDetail=ConnectionManager.getOracleVersionDetail(reportingName+":"+oraSid);
					if(oracleVersionDetail!=null && oracleVersionDetail.size()>2)
					{
						int oraMajorVersion=((Integer)oracleVersionDetail.get(0)).intValue();
						if(((String)oracleVersionDetail.get(1)).equalsIgnoreCase("true")){
							isCDB=true;
						}
						// For example, major version 19 sets isOracle12c and reads the multitenant
						// flag, while 11 leaves both false whatever index 2 holds.
						if(oraMajorVersion>=12){
							isOracle12c=true;
							 if(((String)oracleVersionDetail.get(2)).equalsIgnoreCase("true")){
								 isMultitenantDb=true;
							 }
						}
						// Cleared only on success; on failure the error is logged and this poll
						// goes on with the flags at their previous values.
						isInitCheckNeeded=false;
					}else{
						logToErrorFile("Error  :",entity, "Failed to find the Oracle version detail for targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
					}
				
				}
					// With Data Guard on, the poll returns without reporting any measure when the
					// status is missing or the database is a standby, and the detail lists then
					// keep the previous poll's rows.
					if(isDataguardEnabled){
						
						Hashtable dataGuardStatus=ConnectionManager.getDataGuardStatus(entity, targetHost, portNo, oraSid, username, password,debug,reportingName);
						
						if(dataGuardStatus==null || dataGuardStatus.size()==0) return;
						ArrayList dgStatuses=(ArrayList)dataGuardStatus.get(reportingName+":"+oraSid);
						
						if(dgStatuses==null || dgStatuses.size()<=0) return;
					
							// Index 2 is the Data Guard role and index 3 the instance status; a
							// role other than PRIMARY combined with MOUNTED counts as a standby,
							// while PRIMARY with any status goes on.
							String dataguardstatus=(String)dgStatuses.get(2);
							String oraStatus=(String)dgStatuses.get(3);
							
							//If DG Status of DB is not PRIMARY and instance status is MOUNTED,
							//it is a DG Stand By DB
							if(!dataguardstatus.equalsIgnoreCase("PRIMARY") && oraStatus.equalsIgnoreCase("MOUNTED")){ 
								return;
							}
					}
				
				// Failed jobs are those with failures above zero that are not yet broken, so a job
				// counts as failed or broken but never both.
				final String failedJobQuery="Select log_user,job,to_char(last_date, 'mon dd, YYYY hh:mi:ss') last_date,to_char(next_date, 'mon dd, YYYY hh:mi:ss') next_date,failures,broken,what"
					    +" as jobname from dba_jobs where failures>0 and broken = 'N' ";
							
				final String brokenJobQuery="Select log_user,job,to_char(last_date, 'mon dd, YYYY hh:mi:ss') last_date,next_date,failures,broken,what"
					    +" as jobname from dba_jobs where broken = 'Y' ";
				
				
				ArrayList measureList=new ArrayList();
				
				// Counters are doubles because each measure is added as a Double.
				double failedCount=0;
				double brokenCount=0;
				double failedJobColumnCount=0;
				double brokenJobColumnCount=0;
				double runningCount=0;
				
				failedJobsList_dd=new ArrayList();
				brokenJobsList_dd=new ArrayList();
				runningJobsDDList=new ArrayList();
				maxJobCpuTimeDDList=new ArrayList();
				maxJobRunTimeDDList=new ArrayList();
				
				Connection dbConnection=null;
				Statement st=null;
				ResultSet rs=null;
				
			    try{
					// A multitenant container root is skipped with a throttled log line, a
					// pluggable database gets a service connection, and a non-multitenant database
					// gets a plain connection.
					if(isMultitenantDb){
						if(isCDB){
							// Trace: counter 0 logs, is reset to 0 and then becomes 1; 1, 2 and 3
							// stay silent; at 4 it logs and restarts, so the message appears on
							// the first poll and every fourth one after.
							if(msgLogCounter>3 || msgLogCounter==0){
									logToErrorFile("INFO", "OraJobsTest doesnot run for CDB : ", "targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
									msgLogCounter=0;
								}
								msgLogCounter++;
							// Returning inside the try still runs the finally block, whose close
							// helpers ignore the null connection and statement.
							return;
						}else{
							dbConnection =ConnectionManager.getOraServiceConn(entity, targetHost,portNo,oraSid,username, password,debug);
						}
						
					 }
					else 
						dbConnection =ConnectionManager.getConnection(entity, targetHost,portNo,oraSid,username, password,debug);
						if(dbConnection==null) 
						{
							logToErrorFile("Error  :",entity,"Connection is null targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
							return;
						}
						try
						{
							// One Statement serves all five queries here and in the helpers, so
							// each result set is closed before the next query runs.
							st=dbConnection.createStatement();
					    }catch(Exception createStmtex)
					    {
							logToErrorFile("Error :","OraJobsTest Failed to Create Statement targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid,createStmtex.toString());
							createStmtex.printStackTrace();
							// The finally block also runs after this return and closes the
							// connection again.
							closeConn(dbConnection);
							return ; 
					    }
				
				rs=st.executeQuery(failedJobQuery);
				String log_user="";
				String job="";
				String last_date="";
				String next_date="";
				String failures="";
				String broken="";
				String jobname="";
				String rowout="";
					       
     			while(rs.next())
					   {
     				
					       log_user=rs.getString(1);
					       job=rs.getString(2);
					       last_date=rs.getString(3);
					       next_date=rs.getString(4);
					       failures = rs.getString(5);					       
					       jobname=rs.getString(7);
					     
					       //make faileddetails for Metric Dd
					       rowout=log_user+"#"+job+"#"+last_date+"#"+next_date+"#"+failures+"#"+jobname;
					       
					       failedJobsList_dd.add(rowout);
					       rowout="";
					       failedCount++;					       
					    }
			// Closed before reusing st; the last result set is closed in the finally block.
			closeRs(rs);				
			rs=st.executeQuery(brokenJobQuery);	
					       
     			while(rs.next())
					   {
     				
					       log_user=rs.getString(1);
					       job=rs.getString(2);
					       last_date=rs.getString(3);
			
					       broken = rs.getString(6);			       
					       jobname=rs.getString(7);
					     
					     //make Broken Jobs details for Metric Dd
					       rowout=log_user+"#"+job+"#"+last_date+"#"+broken+"#"+jobname;
					       
					       brokenJobsList_dd.add(rowout);
					       rowout="";
										       
					       brokenCount++;
					    }
					
					
					// Gives 0 when its query fails and -1 when the connection or statement is
					// null; the measures are still reported.
					runningCount=getRunningJobs(dbConnection,st);
					
					double maxJobCpuTime=0;
					
					double maxJobRunTime=0;
					if(isFirstTime){
						maxJobCpuTime=-5;
						maxJobRunTime=-5;
						isFirstTime=false;
					}else{
						int measureTime=0;
						// The cast binds to measurePeriod before the integer division, so the
						// period is treated as milliseconds and truncated to whole minutes: 300000
						// gives 5 and 90000 gives 1.
						measureTime=(int)measurePeriod/(1000*60);
						maxJobCpuTime=getMaxJobCpuTime(dbConnection,st,measureTime);
						maxJobRunTime=getMaxJobRunTime(dbConnection,st,measureTime);
					}
					
					// Order matters to the receiver: failed, broken, then running, max CPU and max
					// run time only when measureCount is above 2.
					measureList.add(new Double(failedCount));
					measureList.add(new Double(brokenCount));
					 if(measureCount > 2 ){ //if new measure count has been increased
						 measureList.add(new Double(runningCount));
						 measureList.add(new Double(maxJobCpuTime));
						 measureList.add(new Double(maxJobRunTime));
					  }
					System.out.println(entity+" measureList::"+measureList+"targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
					addNewMeasure(measureList);
			    	

				 }
			     catch(Exception e)
				    {
			    	 // Any SQL error in the failed or broken queries lands here, and then nothing
			    	 // is reported unless the test is passive.
			    	 logToErrorFile("Error  :",entity+" ComputeMeasures() exception while uploading" +" targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid,e.toString());
			    	 System.out.println("Exception Occured in OraJobsTest.computeMeasures():"+e.toString());
			    	
			    	 // In passive mode, -5 is reported for each measure in the same layout as a
			    	 // normal poll.
			    	 if(isPassive){		  			
				  			ArrayList measureList1=new ArrayList();
				  			measureList1.add(new Double(-5));
				  			measureList1.add(new Double(-5));
				  			 if(measureCount > 2 ){
				  				measureList1.add(new Double(-5));
					  			measureList1.add(new Double(-5));
					  			measureList1.add(new Double(-5));
				  			  }
				  			addNewMeasure(measureList1);
				  		}
			     }
				 finally{
					    // Closing in reverse order of opening; each helper checks for null first.
					    closeRs(rs);
						closeStmt(st);
						closeConn(dbConnection);
				}//finally closed
		
				
	}//end compute Measure
	
	
	/**
	 * Returns the number of rows in runningJobsDDList after appending every running job, which
	 * relies on computeMeasures having just replaced the list; returns -1 when either argument is
	 * null.
	 */
	private double getRunningJobs(Connection dbConnection, Statement st) {
		if (dbConnection != null && st != null){
			double runningCount=0;
			ResultSet rst=null;
			
			// Joins running jobs to their job definitions by job name, longest elapsed time first.
			String runningJobQuery ="select rj.OWNER,rj.JOB_NAME,rj.RUNNING_INSTANCE,rj.CPU_USED,rj.SESSION_ID,rj.elapsed_time as elapsed_time,j.JOB_TYPE,j.REPEAT_INTERVAL"+
									",to_char(j.next_run_date, 'YYYY-MON-DD HH24:MI:SS') as next_run_date,j.START_DATE,j.END_DATE as \"JOB_END_DATE\",j.STATE,to_char(j.LAST_START_DATE, 'DD-MON-YYYY') as LAST_START_DATE,"+
									"j.LAST_RUN_DURATION,j.INSTANCE_ID from dba_scheduler_running_jobs rj, dba_scheduler_jobs j where rj.job_name = j.job_name order by rj.elapsed_time desc";
			System.out.println(entity +" runningJobQuery::"+runningJobQuery+" targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
			String rows="";
			String owner="",job_name="",running_instance="",cpu_used="",session_id="",elapsed_time="",JOB_TYPE="",JOB_END_TIME="",REPEAT_INTERVAL="";
			String next_run_date="",JOB_START_DATE="",JOB_END_DATE="";
			double cpu_used_in_seconds=0;
			double elapsed_time_in_seconds=0;
		try{
			rst=st.executeQuery(runningJobQuery);
			while(rst.next())
			{
               owner=rst.getString(1);
               // getValue turns null or blank columns into "-" and trims the rest, so the helpers
               // below never receive null.
               owner=getValue(owner);
               job_name=rst.getString(2);
               job_name=getValue(job_name);
               running_instance=rst.getString(3);
               running_instance=getValue(running_instance);
               cpu_used=rst.getString(4);
               cpu_used=getValue(cpu_used);
               session_id=rst.getString(5);
               session_id=getValue(session_id);
               elapsed_time=rst.getString(6);
               elapsed_time=getValue(elapsed_time);
               
               JOB_TYPE=rst.getString(7);
               JOB_TYPE=getValue(JOB_TYPE);
               REPEAT_INTERVAL=rst.getString(8);
               REPEAT_INTERVAL=getValue(REPEAT_INTERVAL);
               next_run_date=rst.getString(9);
               next_run_date=getValue(next_run_date);
               JOB_START_DATE=rst.getString(10);
               JOB_START_DATE=getValue(JOB_START_DATE);
               JOB_END_DATE=rst.getString(11);
               JOB_END_DATE=getValue(JOB_END_DATE);
               
               // Interval text is converted to seconds by getFormatTime; for example, "0
               // 01:02:03.5" gives 3723.5.
               cpu_used_in_seconds=getFormatTime(cpu_used);
               elapsed_time_in_seconds=getFormatTime(elapsed_time);
               
               // Start and end dates change only when their text holds a '+'; next_run_date is
               // parsed with the month-name format that matches the query's to_char.
               JOB_START_DATE=dateFormat(JOB_START_DATE);
               JOB_END_DATE=dateFormat(JOB_END_DATE);
               next_run_date=dateFormatMonth(next_run_date);
               
              
               // Field order: owner, job, instance, session, CPU seconds, elapsed seconds, job
               // type, repeat interval, next run, start, end.
               rows=owner+fieldSep+job_name+fieldSep+running_instance+fieldSep+session_id+fieldSep+cpu_used_in_seconds+fieldSep+elapsed_time_in_seconds+fieldSep+JOB_TYPE+fieldSep+REPEAT_INTERVAL+fieldSep+next_run_date+fieldSep+JOB_START_DATE+fieldSep+JOB_END_DATE;
               
               runningJobsDDList.add(rows);
			}
			runningCount=runningJobsDDList.size();
			
			System.out.println(entity +" runningCount::"+runningCount+"targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
			System.out.println(entity +" runningJobsDDList::"+runningJobsDDList+"targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
		}catch(Exception e){
			logToErrorFile("Error  :",entity+" Exception in getRunningJobs() targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid,e.toString());
			// runningCount is set only after the loop, so a failure while reading rows returns 0.
			return runningCount;
		}finally{
			closeRs(rst);
		}
			return runningCount;
		}else{
			logToErrorFile("Error  :",entity,"Connection is null in getRunningJobs() targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
			return -1;
		}
		
	}


	/**
	 * Returns the CPU seconds of the top run logged within the last measureTime minutes, 0 when
	 * there is none and -1 for a null argument, and appends up to five detail rows to
	 * maxJobCpuTimeDDList.
	 */
	private double getMaxJobCpuTime(Connection dbConnection, Statement st,int measureTime) {
		if (dbConnection != null && st != null) {
			double maxCpuTime = 0;
			ResultSet rst=null;
			// sysdate minus N/(24*60) days is N minutes ago; for N=5 that is 5/1440 of a day, and
			// with N=0 only rows logged after sysdate match.
			String maxCpuTimeQuery="select LOG_DATE,OWNER,JOB_NAME,STATUS,to_char(ACTUAL_START_DATE,'HH:MM:SS.FF')as ACTUAL_START_DATE,INSTANCE_ID,SESSION_ID,CPU_USED,RUN_DURATION,ERRORS,ADDITIONAL_INFO,REQ_START_DATE from dba_scheduler_job_run_details where  log_date > sysdate - "+measureTime+"/(24*60) order by cpu_used desc";
			System.out.println(entity +" maxCpuTimeQuery::"+maxCpuTimeQuery+"targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
			String rows="";
			String owner="",job_name="",session_id="",cpu_used="",run_duration="",errors="",additional_info="",REQ_START_DATE="";
			String JOB_STATUS="",JOB_LOG_DATE="",INSTANCE_ID="",ACTUAL_START_DATE="",ACTUAL_END_DATE="",slave_end_date="";
			double cpu_used_in_seconds=0;
			double run_duration_in_seconds=0;
			// Counts the rows taken so far; it sets the maximum on the first row and ends the loop
			// at five.
			int i=0;
			String errorCode="";             
			try{
				rst=st.executeQuery(maxCpuTimeQuery);
				
				while(rst.next()) {
					
				       JOB_LOG_DATE=rst.getString(1);
				       JOB_LOG_DATE=getValue(JOB_LOG_DATE);
	
				       owner=rst.getString(2);
				       owner=getValue(owner);
				       
				       job_name=rst.getString(3);
				       job_name=getValue(job_name);
				       
				       JOB_STATUS=rst.getString(4);
				       JOB_STATUS=getValue(JOB_STATUS);
				       
				       INSTANCE_ID=rst.getString(6);
				       INSTANCE_ID=getValue(INSTANCE_ID);
				       
				       session_id=rst.getString(7);
				       session_id=getValue(session_id);
				       
				       cpu_used=rst.getString(8);
				       cpu_used=getValue(cpu_used);
				       
				       run_duration=rst.getString(9);
				       run_duration=getValue(run_duration);
				       
				       errors=rst.getString(10);
				       errors=getValue(errors);
				       
				       
				       additional_info=rst.getString(11);
				       additional_info=getValue(additional_info);
				       
				       REQ_START_DATE=rst.getString(12);
				       REQ_START_DATE=getValue(REQ_START_DATE);
				       
				       cpu_used_in_seconds=getFormatTime(cpu_used);   	       
				       run_duration_in_seconds=getFormatTime(run_duration);
				       REQ_START_DATE=dateFormat(REQ_START_DATE);
				       JOB_LOG_DATE=dateFormat(JOB_LOG_DATE);
				         
				       String SLAVE_PID = "-";
				     
				       // The session id is split on its first comma: "123,45" gives SLAVE_PID
				       // "123" and slave_end_date "45", and text with no comma keeps whole with
				       // slave_end_date "-".
				       SLAVE_PID = session_id; 
				      int indexComa = SLAVE_PID.indexOf(",");
				      if (indexComa > -1) {
				    	  slave_end_date = SLAVE_PID.substring(indexComa + 1,  SLAVE_PID.length()).trim();
				    	  SLAVE_PID = SLAVE_PID.substring(0, indexComa).trim();
				      } else {
				    	  slave_end_date = "-";
				      }
				     // Rows arrive sorted by cpu_used descending, so the first row holds the
				     // maximum.
				     if(i==0)
				     {
				    	 maxCpuTime = cpu_used_in_seconds;
				     }
				     i++;
				     
				       rows=owner+fieldSep+job_name+fieldSep+JOB_STATUS+fieldSep+INSTANCE_ID+fieldSep+SLAVE_PID+fieldSep+slave_end_date+fieldSep+cpu_used_in_seconds+fieldSep+run_duration_in_seconds+fieldSep+REQ_START_DATE+fieldSep+JOB_LOG_DATE+fieldSep+errors+fieldSep+additional_info;
				       maxJobCpuTimeDDList.add(rows);
				       
				       if(i==5)//only the first 5 entries are kept
				       {
				    	   break;
				       }
		        	}
			System.out.println(entity +" maxCpuTime::"+maxCpuTime+"targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
			System.out.println(entity +" maxJobCpuTimeDDList::"+maxJobCpuTimeDDList+"targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
			}catch(Exception e){
				logToErrorFile("Error  :",entity+" Exception in getMaxJobCpuTime() targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid,e.toString());
			    // Returns whatever maximum was set before the failure, which is 0 if the first row
			    // was never read.
			    return maxCpuTime;
			}finally{
			    closeRs(rst);
			}
			return maxCpuTime;
		}else{
				logToErrorFile("Error  :",entity,"Connection is null in getMaxJobCpuTime() targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
				return -1;
				}
			
	 }
	
	/**
	 * Works like getMaxJobCpuTime but sorts by run_duration, takes the maximum from the first
	 * row's run duration and fills maxJobRunTimeDDList.
	 */
	private double getMaxJobRunTime(Connection dbConnection, Statement st,int measureTime) {
			if (dbConnection != null && st != null) {
				double maxRunTime = 0;
				ResultSet rst=null;
				String maxRunTimeQuery="select LOG_DATE,OWNER,JOB_NAME,STATUS,to_char(ACTUAL_START_DATE,'HH:MM:SS.FF')as ACTUAL_START_DATE,INSTANCE_ID,SESSION_ID,CPU_USED,RUN_DURATION,ERRORS,ADDITIONAL_INFO,REQ_START_DATE from dba_scheduler_job_run_details where  log_date > sysdate - "+measureTime+"/(24*60) order by run_duration desc";
				System.out.println(entity +" maxRunTimeQuery::"+maxRunTimeQuery+"targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
				String rows="";
				String owner="",job_name="",session_id="",cpu_used="",run_duration="",errors="",additional_info="",REQ_START_DATE="";
				String JOB_STATUS="",JOB_LOG_DATE="",INSTANCE_ID="",ACTUAL_START_DATE="",ACTUAL_END_DATE="";
				String slave_end_date="";
				double cpu_used_in_seconds=0;
				double run_duration_in_seconds=0;
				String errorCode="";         
				int i=0;     
				try{
					rst=st.executeQuery(maxRunTimeQuery);
					while(rst.next()) {
						       JOB_LOG_DATE=rst.getString(1);
						       JOB_LOG_DATE=getValue(JOB_LOG_DATE);
			
						       owner=rst.getString(2);
						       owner=getValue(owner);
						       
						       job_name=rst.getString(3);
						       job_name=getValue(job_name);
						       
						       JOB_STATUS=rst.getString(4);
						       JOB_STATUS=getValue(JOB_STATUS);
						       
						       INSTANCE_ID=rst.getString(6);
						       INSTANCE_ID=getValue(INSTANCE_ID);
						       
						       session_id=rst.getString(7);
						       session_id=getValue(session_id);
						       
						       cpu_used=rst.getString(8);
						       cpu_used=getValue(cpu_used);
						       
						       run_duration=rst.getString(9);
						       run_duration=getValue(run_duration);
						       
						       errors=rst.getString(10);
						       errors=getValue(errors);
						       
						       
						       additional_info=rst.getString(11);
						       additional_info=getValue(additional_info);
						       
						       REQ_START_DATE=rst.getString(12);
						       REQ_START_DATE=getValue(REQ_START_DATE);
						       
						       cpu_used_in_seconds=getFormatTime(cpu_used);   	       
						       run_duration_in_seconds=getFormatTime(run_duration);
						       REQ_START_DATE=dateFormat(REQ_START_DATE);
						       JOB_LOG_DATE=dateFormat(JOB_LOG_DATE);
						       String SLAVE_PID = "-";
						       
						      SLAVE_PID = session_id; 
						      int indexComa = SLAVE_PID.indexOf(",");
						      if (indexComa > -1) {
						    	  slave_end_date = SLAVE_PID.substring(indexComa + 1,  SLAVE_PID.length()).trim();
						    	  SLAVE_PID = SLAVE_PID.substring(0, indexComa).trim();
						      } else {
						    	  slave_end_date = "-";
						      }
						      // The query sorts by run_duration descending, so the first row's
						      // duration is the maximum.
						      if(i==0)
						      {
						    	  maxRunTime = run_duration_in_seconds;
						      }
						      i++;
						       rows=owner+fieldSep+job_name+fieldSep+JOB_STATUS+fieldSep+INSTANCE_ID+fieldSep+SLAVE_PID+fieldSep+slave_end_date+fieldSep+cpu_used_in_seconds+fieldSep+run_duration_in_seconds+fieldSep+REQ_START_DATE+fieldSep+JOB_LOG_DATE+fieldSep+errors+fieldSep+additional_info;
						       maxJobRunTimeDDList.add(rows);
						       // The same five-row limit as the CPU list.
						       if(i==5)//only the first 5 entries are kept
						       {
						    	   break;
						       }
					}
				System.out.println(entity +" maxRunTime::"+maxRunTime+"targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
				System.out.println(entity +" maxJobRunTimeDDList::"+maxJobRunTimeDDList+"targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
				}catch(Exception e){
					logToErrorFile("Error  :",entity+" Exception in getMaxJobRunTime() targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid,e.toString());
				    return maxRunTime;
				}finally{
				    closeRs(rst);
				}
				    return maxRunTime;
			}else{
				logToErrorFile("Error  :",entity,"Connection is null in getMaxJobRunTime() targetHost:"+targetHost+" reportingName :"+reportingName +" Port :"+portNo+" SID :"+oraSid);
				    return -1;
				}
			
	}
	
	
	//	if any value is null it will assign '-'.
	private String getValue(String value) {
		// Whitespace-only text counts as empty and becomes "-".
		if(value == null || value.trim().length() == 0){
			value= "-";
		}else{
			value = value.trim();
		}
		return value;
	}
	
	 //get format time in seconds for cpu_used and run_duration
	private double getFormatTime(String value) {
		double timeInSeconds=0;
		try {
			// Expects "days time" separated by one space; any other token count leaves time as
			// "0", so a lone "01:02:03" or "-" gives 0.
			StringTokenizer stress = new StringTokenizer(value, " ");
			String days = "0";
			String time = "0";
			String hh = "0";
			String mm = "0";
			String ss = "0";
			double hhn = 0;
			double mmn = 0;
			double ssn = 0;
			double daysn = 0;
			if (stress.countTokens() == 2) {
				days = stress.nextToken();
				time = stress.nextToken();
			}
			stress = new StringTokenizer(time, ":");
			// Hours, minutes and seconds are read only when the time has exactly three parts;
			// seconds may carry a fraction.
			if (stress.countTokens() == 3) {
				hh = stress.nextToken();
				mm = stress.nextToken();
				ss = stress.nextToken();
			}
			daysn = getDoubleValue(days);
			hhn = getDoubleValue(hh);
			mmn = getDoubleValue(mm);
			ssn = getDoubleValue(ss);
			if (daysn > 0) {
				daysn = daysn * 24 * 60 * 60;
			}
			if (hhn > 0) {
				hhn = hhn * 60 * 60;
			}
			if (mmn > 0) {
				mmn = mmn * 60;
			}
			// Trace: "1 02:03:04.5" gives 86400 + 7200 + 180 + 4.5 = 93784.5 seconds.
			timeInSeconds = daysn + hhn + mmn + ssn;
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return timeInSeconds;
	} 
	/**
	 * Needs non-null input, which callers give through getValue. "-" stays "-". Text with a '+' is
	 * cut before it, parsed with ssdf and rewritten with sdf. Other text is returned unchanged,
	 * and a parse failure gives "-".
	 */
	private String dateFormat(String time){
	   
	   
	    String TIME="-";
	    if (!time.equalsIgnoreCase("-")) {
		    try {
			   if(time.indexOf("+")>-1){
			       String t1 = time.substring(0, time.indexOf("+")).trim();
		      
			       Date d1 = ssdf.parse(t1);
			       TIME = sdf.format(d1) ;
				 }else{
			       TIME=time;
				 }
			} catch (ParseException e) {
				e.printStackTrace();
				TIME="-";
			}
	     }
	    return TIME;
	}
	/**
	 * Parses the whole text with ssdfm and rewrites it with sdf; "-" or unparsable text gives "-".
	 */
	private String dateFormatMonth(String time) {
		String TIME = "-";
		if (!time.equalsIgnoreCase("-")) {
			try {
				Date d1 = ssdfm.parse(time);
				TIME = sdf.format(d1);
			} catch (ParseException e) {
				e.printStackTrace();
				TIME = "-";
			}
		}
	return TIME;
	}
	
	//	read value from string as double
	private double getDoubleValue(String value) {
		// "-" and text that is not a number both give 0, the latter after printing the stack
		// trace.
		double valued = 0f;
		if (!value.equalsIgnoreCase("-")) {
			try {
				valued = Double.parseDouble(value);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return valued;
	}
	/**
	 * Errors on close are ignored so that the statement and connection still get closed after it.
	 */
	private void closeRs(ResultSet rs)
	{
		if (rs !=null) {
			try {
				rs.close();
				rs=null;
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Also catches Throwable, so no error from closing the statement stops closeConn from running.
	 */
	private void closeStmt(Statement st)
	{
		if (st !=null) {
			try {
				st.close();
				st=null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			catch(Throwable t)
			  {
			   t.printStackTrace();
			  }
		}
	}
	private void closeConn(Connection dbConnection)
	{
		if(dbConnection !=null)
		{
			try {
				dbConnection.close();
				dbConnection=null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			 catch(Throwable t)
			  {
			   t.printStackTrace();
			  }
		}
	}

   /**
    * Replaces all five detail lists with empty ones.
    */
   public void freeTest()
   {
	   failedJobsList_dd =new ArrayList();
	   brokenJobsList_dd =new ArrayList();
	   runningJobsDDList=new ArrayList();
	   maxJobCpuTimeDDList=new ArrayList();
	   maxJobRunTimeDDList=new ArrayList();
	   
   }
    
	/**
	 * Builds the test from the command-line parameters and polls with an empty table every three
	 * seconds, without end.
	 */
	public static void main(String args[]) {

	    OraJobsTest itTest=new OraJobsTest(args);
	    
	    int inc=0;
	    while(true)
        {					
	    	inc++;	    	
		try{
		// An interrupted sleep is ignored and the next poll runs at once.
		Thread.sleep(3000);
		}catch(Exception rs)
			{
			  //do nothing
			}
		itTest.computeMeasures(new Hashtable());
	  }
	}
}
