/*
 * Builds periodic cron-job status measures by reading every user's crontab, mapping each scheduled
 * script to a log file, and reading only the bytes appended to that log since the previous call.
 * Wrapper-script start, completion and exit-code lines are grouped per job. They are matched
 * against the fire times the cron expression yields since the first start seen, then sorted into
 * success, failure, running and pending. Several tables persist between calls (log lengths,
 * modification times and running-job start times), so each computeMeasures call depends on the
 * state left by the one before it. The very first call reports -5 for every measure and reads
 * nothing.
 */
package unnamed;

import com.egurkha.util.EgUtilities;
import com.egurkha.util.LogFileReader;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Instance fields tie successive computeMeasures calls together; only the four detail tables and
 * firstLineDateTable are recreated at the start of each call.
 */
public class CronLogTest extends GenericTest {
	
	/**
	 * Maps a log path to the log's last-modified time (Long) at the previous call; a path being
	 * present here is what marks a log as already baselined.
	 */
	Hashtable logFileModifiedTimeTable = new Hashtable();
	
	/**
	 * Maps a log path to its byte length (Long) at the previous call, used as the read offset for
	 * new content.
	 */
	Hashtable logFileLengthTable = new Hashtable();
	
	/**
	 * Maps a log path to the Date of the first "Started Wrapper script" line found in the content
	 * read during the current call; emptied at the start of every call.
	 */
	Hashtable firstLineDateTable = new Hashtable();
	
	/**
	 * Per-call detail rows for failed jobs, each a list of user, job name, minutes, exit code and
	 * start time; the pending, running and success tables below use the same five-slot layout,
	 * with empty strings where a slot does not apply.
	 */
	Hashtable failedJobsDD = new Hashtable();
	
	Hashtable pendingJobsDD = new Hashtable();
	
	Hashtable runningJobsDD = new Hashtable();
	
	Hashtable successJobsDD = new Hashtable();
	
	/**
	 * Survives across calls: keys "command#jobName" hold the Calendar when a still-running job
	 * started, and trimmed log paths hold the Date of that log's first start line, so a later call
	 * can time the completion and still find a schedule start when its new lines have no start
	 * line.
	 */
	Hashtable runningJobsTable = new Hashtable();
	
	String thisScriptLogFilePath = "";
	
	/**
	 * Directory prefix from the log_File_Path (or LogFilePath) parameter; script log paths are
	 * formed by plain concatenation, so any separator must already be part of this value.
	 */
	String ScriptLogFilePath = "";
	
	/**
	 * Parses the timestamp text after the first "-" of stored log lines; its time zone is set
	 * once, from the first "at" timestamp that getInputData examines.
	 */
	DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	
	/**
	 * Makes the first computeMeasures call report -5 for everything instead of reading logs.
	 */
	boolean firstTime = true;
	
	/**
	 * Latched true once the formatter's time zone has been taken from a log line, so later lines
	 * never change it.
	 */
	private boolean setTimeZone = false;
	
	public CronLogTest(String[] enterprisePluginInfo) {
		super(enterprisePluginInfo);
		setMeasureCount(measureCount);
		
		// The second parameter name is consulted only when the first yields null.
		ScriptLogFilePath = getValueForParam("log_File_Path");
		if (ScriptLogFilePath == null)
			ScriptLogFilePath = getValueForParam("LogFilePath");
	}

	/**
	 * Runs one computeMeasures cycle with the command-line arguments as plugin info; being the
	 * first call on a new instance, it only emits the -5 placeholders.
	 */
	public static void main(String[] args) {
		new CronLogTest(args).computeMeasures(new Hashtable());
	}
	
	/**
	 * Produces one row of nine measures per call, in the order total scripts, running, success,
	 * failed, max running minutes, max success minutes, average running minutes, average success
	 * minutes and pending. Counts accumulate across all users and scripts, and durations are in
	 * minutes. Any exception inside the try block is printed, and the call then adds no measure at
	 * all.
	 */
	@Override
	public void computeMeasures(Hashtable table) {
		
		ArrayList measure = new ArrayList();

		int successCount = 0;
		int failedCount = 0;
		int runningCount = 0;
		int pendingCount = 0;
		int totalscripts = 0;
		double totalRunningTime = 0;
		int maxRunningScriptTimeInMin = 0;
		int maxSuccessTime = 0;
		double totalSuccessTime = 0;
		
		// Rebuilt each call so they describe only this cycle; runningJobsTable and the length and
		// time tables are kept.
		failedJobsDD = new Hashtable();
		pendingJobsDD = new Hashtable();
		runningJobsDD = new Hashtable();
		successJobsDD = new Hashtable();
		firstLineDateTable = new Hashtable();
		
		long lastModifiedTime = 0;
		Object lastRecordedTime = null;
		
		long logLength = 0 ;
		int linenum = 0;
		double runTime = 0 ; 
		Object firstLineDate = null;
		
		String command=null;
				
		try {
			
			double averageRunningTime;
			double averageSuccessTime ;
			
			
			// On the first call every measure is set to -5, which the later clamping keeps as -5;
			// no crontab or log is read.
			if (firstTime) {
				totalscripts = -5;
				successCount = -5;
				failedCount = -5;
				runningCount = -5;
				pendingCount = -5;
				averageRunningTime = -5;
				maxRunningScriptTimeInMin = -5;
				maxSuccessTime = -5;
				averageSuccessTime = -5;
				
				
				firstTime = false;
			}else {

				
				// Keyed by crontab file name, each value mapping a script path to its five cron
				// fields.
				Hashtable allUserCrons = getUserAllJobs();
			
				if (allUserCrons!=null && allUserCrons.size() > 0){
					
					Calendar currentDateAndTime = Calendar.getInstance();
					// Seconds are cleared to match the minute-level fire and start times it is
					// compared with; milliseconds are left as they are.
					currentDateAndTime.set(Calendar.SECOND, 0);
					
					final Set <String>k = allUserCrons.keySet();
					for(final String each : k) {
			
							
							Hashtable userCrons = (Hashtable)allUserCrons.get(each);
							final Iterator it = userCrons.keySet().iterator();

							while(it.hasNext()) {
								// Every script entry is counted, including ones later skipped for
								// lacking a "/" or a usable schedule start.
								totalscripts++;
								String appbatchScript = (String) it.next();
								String cronExpression = (String) userCrons.get(appbatchScript);
								// Scripts without a "/" in their path are counted but otherwise
								// ignored. The log name is the text between the last "/" and the
								// last "."; e.g. /opt/jobs/backup.sh with prefix /var/log/jobs/
								// gives /var/log/jobs/backup.log.
								if (appbatchScript.lastIndexOf("/") >= 0) {
									String shell = appbatchScript.substring(
											appbatchScript.lastIndexOf("/") + 1, appbatchScript.lastIndexOf("."));
									thisScriptLogFilePath = ScriptLogFilePath+ shell + ".log";
									
									File file = new File(thisScriptLogFilePath);
									
									// A log that does not exist counts as pending with zero
									// minutes and the current minute as its time, and an error is
									// logged.
									if (!file.exists()) {
										double writeoutTime = 0;
										ArrayList details = new ArrayList();
										details.add(each);
										details.add("");
										details.add(writeoutTime + "");
										details.add("");
										details.add(currentDateAndTime.getTime().toString());
										this.pendingJobsDD.put(appbatchScript, details);
										pendingCount++;
										logToErrorFile("ERROR", this.entity,
													"Log file not found");
									}else {
										
										// An empty log is treated like one that does not exist,
										// and processing of this script stops here.
										if (file.length() <= 0) {
											double writeoutTime = 0;
											ArrayList details = new ArrayList();
											details.add(each);
											details.add("");
											details.add(writeoutTime + "");
											details.add("");
											details.add(currentDateAndTime.getTime().toString());
											this.pendingJobsDD.put(appbatchScript, details);
											pendingCount++;
											logToErrorFile("ERROR", this.entity,
														"Log file is empty");
											continue;
										}
										
										// Only logs baselined on an earlier call are parsed; the
										// first time a log is seen, the else branch just records
										// its length and time, so content written before that is
										// never read.
										if(logFileModifiedTimeTable.containsKey(thisScriptLogFilePath)) {
											lastModifiedTime = (Long)logFileModifiedTimeTable.get(thisScriptLogFilePath);
											logLength = (Long) logFileLengthTable.get(thisScriptLogFilePath);
											
											long previousModifiedTime = lastModifiedTime;
											long previousLength = logLength;
											
											
											File objectOfLogFile = new File(thisScriptLogFilePath);
											
											lastModifiedTime = objectOfLogFile.lastModified();
											
											boolean newFileExists = false;
											
											String tfilePath = "";
											
											long newFileLength = 0;
											
											long currentLength = objectOfLogFile.length();
											
											logLength = currentLength; // It doesnt matter whether we have read the complete file or not, update the file length
											
											// Both tables are updated before reading, so the next
											// call starts from the current end even if the reading
											// below throws.
											logFileModifiedTimeTable.put(thisScriptLogFilePath , new Long(lastModifiedTime));
										
											logFileLengthTable.put(thisScriptLogFilePath, new Long(currentLength));
											
											
											ArrayList contents = new ArrayList();
											// A log shorter than before is taken as rotated: the
											// rest of the rotated copy at path ".1" is read from
											// the old offset, then the new log is read from its
											// start. E.g. old length 5000 and new length 300 reads
											// the ".1" file from byte 5000 and all 300 bytes of
											// the new log.
											if(previousLength > currentLength) {
												tfilePath = thisScriptLogFilePath+".1";
												newFileExists = checkSysLogFileExists(tfilePath);
												if (newFileExists) {
													newFileLength = new File(tfilePath).length();
													ArrayList tempcontents = getNewContents(tfilePath,previousLength);
													if (tempcontents != null && tempcontents.size() > 0) {
														contents.addAll(tempcontents);
													}
													
													 previousLength = 0; // it means a new file has been rolled over, so start from index 0
													 
													
												}
												// Reset even when no ".1" copy exists, so the
												// current log is still read from its first byte.
												previousLength = 0;
											}
											
											// Without rotation this reads only the bytes appended
											// since the previous call; a null result from a failed
											// read adds nothing.
											ArrayList tempcontents = getNewContents(thisScriptLogFilePath,previousLength);
											if (tempcontents != null && tempcontents.size() > 0) {
												contents.addAll(tempcontents);
											}
											
	                                   		// Groups the new lines into a map keyed
	                                   		// "jobName#command", each value holding that job's
	                                   		// marker lines in log order.
	                                   		LinkedHashMap hashInput = getInputData(contents, thisScriptLogFilePath);
	                                   		if (hashInput != null && hashInput.size() != 0) {
	    										String jobName = "";
	    										Date eDate = null;
	    										// The schedule start comes from this call's first
	    										// start line, else from the first-line date stored
	    										// while a job was running on a previous call; with
	    										// neither, the script is skipped with no further
	    										// counts.
	    										if(firstLineDateTable.containsKey(thisScriptLogFilePath)) {
	    											eDate = (Date) firstLineDateTable.get(thisScriptLogFilePath);
	    										}else {
	    											
	    											if (this.runningJobsTable
	    													.containsKey(thisScriptLogFilePath.trim())) {
	    												eDate = (Date)this.runningJobsTable.get(thisScriptLogFilePath.trim());
	    												
	    											} else {
	    												continue;
	    											}
	    																					
	    										}
	    										Date  firstDate = eDate;
	    										
	    										// Fire times between the schedule start and now;
	    										// element 0 is trimmed below as starts are matched,
	    										// while element 1 is an independent copy used for
	    										// the running check.
	    										ArrayList list = getAllNextFireTimes(appbatchScript,cronExpression,firstDate, currentDateAndTime);
	    										Hashtable nextFireTimes = (Hashtable) list.get(0);
	    										Hashtable allFireTimes = (Hashtable) list.get(1);
	    										
	    										ArrayList tempList = null; // holds the copy of the fire times that is not emptied
	    										
	    										
	    										
	    										Iterator ith = hashInput.keySet().iterator();
	    										Hashtable runningJobsStartTime = new Hashtable();
	    										while (ith.hasNext()) {
	    											int start = 0;
	    											int Cend = 0;
	    											int success = 0;
	    											int failed = 0;
	    											boolean calcPending = true;
	    											int maxSuccesMin = 0;
	    											int lessSuccesMin = 0;
	    											int maxSuccesHour = 0;
	    											Object maxTimeDate = null;
	    											Object lessTimeDate = null;
	    											Object lastStartTime = null;
	    											Object startDuration = null;
	    											int count = 0;
	    											String appShellName = (String) ith.next();
	    											// Keys are "jobName#command" as built by
	    											// getInputData; the job name is taken before the
	    											// first "#" and the command after the last.
	    											jobName = appShellName.substring(0, appShellName.indexOf("#"));
	    											command = appShellName.substring(appShellName.lastIndexOf("#") + 1);
	    											ArrayList lines = (ArrayList) hashInput.get(appShellName);
	    											// A complete run leaves three lines (start,
	    											// completed, exit code), so a count that is not a
	    											// multiple of three means a run is still open and
	    											// its start is recorded as running. E.g. 4 lines
	    											// gives 4 % 3 = 1 and keeps calcPending true.
	    											if (lines.size() % 3 == 0) {
	    												calcPending = false;
	    											}
	    											ArrayList nextFireTimeList = (ArrayList) nextFireTimes
	    													.get(command);
	    											Calendar starttime = Calendar.getInstance();

	    											Calendar endtime = Calendar.getInstance();

	    											boolean waiting = false;
	    											boolean finish = false;

	    											int result = 0;

	    											for (int j = 0; j < lines.size(); j++) {
	    												String line = (String) lines.get(j);
													
	    												// Stored lines are "marker-timestamp" or
	    												// "marker-exitcode", so the text after the first "-"
	    												// is the value.
	    												if (line.indexOf("Started Wrapper script") > -1) {
	    													start++;
	    													line = line.substring(line.indexOf("-")+1);
	    													Date date = formatter.parse(line);
	    													
	    													starttime.setTime(date);
	    													
	    													starttime.set(Calendar.SECOND, 0);
	    													
	    													int s = (int) starttime.get(Calendar.MINUTE);
	    													
	    													
	    													
	    													// Each start consumes the first fire time equal to
	    													// its minute, so whatever remains afterwards are
	    													// fire times with no start line.
	    													for(int e=0; nextFireTimeList != null && e<nextFireTimeList.size(); e++) {
	    														Calendar nt=(Calendar)nextFireTimeList.get(e);
	    														if(nt.equals(starttime)) {
	    															 
	    														nextFireTimeList.remove(nt);
	    														break;
	    														}
	    												}
	    												// When runs are open, the last start line seen for
	    												// this command is the one kept.
	    												if(calcPending)	
	    													runningJobsStartTime.put(command, starttime);
													
													
	    												}else if( line.indexOf("Completed Wrapper script") > -1 ) {
	    													Cend++;
	    													line = line.substring(line.indexOf("-")+1);
	    													Date date = formatter.parse(line);
	    													endtime.setTime(date);
														endtime.set(Calendar.SECOND, 0);
														waiting = true;
													} else if (line.indexOf("Exit Code for") > -1) {
														line = line.substring(line.indexOf("-")+1);
														// The exit code must parse as an integer; otherwise
														// the exception ends the whole call through the
														// outer catch.
														result = Integer.parseInt(line);
														finish = true;
													}
													
													// A run is closed only once both its completed line
													// and its exit-code line have been seen, in either
													// order.
													if (waiting && finish) {
														waiting = finish = false;
														// When the start was recorded as running on an
														// earlier call, that stored start replaces the local
														// one so the duration spans calls, and the running
														// entries for the job and its log are removed.
														if (!this.runningJobsTable
																.containsKey(command + "#" + jobName)) {
															
														} else {
															starttime = (Calendar)this.runningJobsTable
																	.get(command + "#" + jobName);
															this.runningJobsTable.remove(command + "#"
																	+ jobName);
															if (this.runningJobsTable
																	.containsKey(thisScriptLogFilePath.trim())) {
																this.runningJobsTable
																	.remove(thisScriptLogFilePath.trim());
															}
														}
														// Exit code 0 counts as success and a positive code
														// as failure, while a negative code is counted as
														// neither; runs count only when the log changed
														// since the previous call.
														if (result == 0) {

															if (previousModifiedTime != lastModifiedTime) {
																// The millisecond difference is divided by 60000 in
																// long arithmetic, so minutes are whole before
																// scaling; e.g. 150000 ms gives 2, then 200.0,
																// rounded and divided back to 2.0.
																double writeout = Math
																		.round((endtime.getTime()
																				.getTime() - starttime
																				.getTime().getTime())
																				/ (1000 * 60) * 100.0)
																		/ 100.0;
																if (writeout < 0) {
																	writeout = 0;
																}
																ArrayList newDetails = new ArrayList();
																newDetails.add(each);
																newDetails.add(jobName);
																newDetails
																		.add(writeout + "");
																newDetails.add(result + "");
																newDetails.add(starttime.getTime()
																		.toString());
																// Successes are keyed by "command#jobName", so one
																// row per job per call with the last closed run
																// winning; the maximum keeps only the integer part.
																successJobsDD.put(command + "#"
																		+ jobName, newDetails);
																totalSuccessTime += writeout;
																if (maxSuccessTime < writeout)
																	maxSuccessTime = (int) writeout;
																success = success +1;
															}
														} else if (result > 0) {
															if (previousModifiedTime != lastModifiedTime) {
																double writeout = Math
																		.round((endtime.getTime()
																				.getTime() - starttime
																				.getTime().getTime())
																				/ (1000 * 60) * 100.0)
																		/ 100.0;

																if (writeout < 0) {
																	writeout = 0;
																}
																ArrayList newDetails = new ArrayList();

																newDetails.add(each);

																newDetails.add(jobName);
																newDetails
																		.add(writeout + "");
																newDetails.add(result + "");
																newDetails.add(starttime.getTime()
																		.toString());
																// Failures are keyed by command alone, so jobs
																// sharing a command replace each other's detail row
																// while each still adds to the count.
																failedJobsDD.put(command,
																		newDetails);
																
																failed = failed + 1;
															}
														}

													}
	    											}
	    											
													// Any unmatched fire time makes the job pending
													// once, however many fire times remain.
													if(nextFireTimeList!= null && nextFireTimeList.size()>0){
														int size = nextFireTimeList.size();
														String pendingDate = null;
														Calendar lastCal = null;
														Calendar currentDate = Calendar.getInstance();
														double writeout = 0 ;
													
														// Ends on the last unmatched fire time, which
														// supplies the pending time.
														for(int i=0; i<nextFireTimeList.size(); i++) {
															lastCal =(Calendar) nextFireTimeList.get(i);
															pendingDate = lastCal.getTime().toString();
															
														}
														
														
														pendingCount++;
														ArrayList details = null;
														
														Date pendingDt = formatter.parse(pendingDate);
														
														// Minutes from the last start seen to the last
														// unmatched fire time, clamped at zero; with no
														// start line, starttime is the moment it was
														// created, so the result is 0. E.g. a start at 10:00
														// and a last unmatched fire time at 10:30 gives
														// 30.0.
														writeout = Math
																.round((lastCal.getTime()
																		.getTime() - starttime
																		.getTime().getTime())
																		/ (1000 * 60) * 100.0)
																/ 100.0;
														
														if (writeout < 0)
															writeout = 0;
														
														details = new ArrayList();
														
														details.add(each);
														details.add("");
														
														details.add(writeout + "");
														
														details.add("");
														
														details.add(lastCal.getTime().toString());
														pendingJobsDD.put(command, details);
														
														
													}
													
												if (success > 0) {
														successCount = successCount+success;
													} 
												
												if (failed > 0) {
	    												failedCount = failedCount+failed;
	    											}
	    											
	    										}
	    										
	    										
	    										// Each command with an open run is checked against
	    										// the untrimmed fire-time copy to decide whether it
	    										// is counted as running.
	    										if (runningJobsStartTime != null
	    												&& runningJobsStartTime
	    														.size() > 0) {
	    											final Set<String> ko = runningJobsStartTime.keySet();
	    											for (final String shname : ko) {
	    												// Looked up by command, the same key used for the
	    												// trimmed fire-time table.
	    												tempList = (ArrayList)allFireTimes.get(shname); // a copy of the fire times list will not be emptied
	    												Calendar startCalendar = (Calendar) runningJobsStartTime
	    														.get(shname);
	    												Calendar currentTime = Calendar
	    														.getInstance();
	    												// The millisecond difference is cast to int before
	    												// dividing by 60000.0, so fractional minutes survive
	    												// to two decimals; e.g. 90000 ms gives 1.5.
	    												double lt = Math
	    														.round(((int) (currentTime
	    																.getTime().getTime() - startCalendar
	    																.getTime().getTime()) / (60 * 1000.0))
	    																* 100) / 100.0;
	    												// The total is truncated to whole minutes after each
	    												// addition and, like the maximum below, grows for
	    												// every open run, whether or not the fire-time check
	    												// then counts it as running.
	    												totalRunningTime = (int) (totalRunningTime + lt);
	    												long deltaTime = 0;
	    												if (maxRunningScriptTimeInMin < lt)
	    													maxRunningScriptTimeInMin = (int) lt;

	    												if (startCalendar != null) {

	    													// With no fire times to compare, an open run is
	    													// counted as running.
	    													if (tempList == null || tempList.size()== 0) {

	    														runningCount++;

	    														Object obj = null;

	    														runTime = lt;

	    														if (runTime < 0)
	    															runTime = 0;

	    														ArrayList runningDetails = new ArrayList();
	    														runningDetails.add(each);
	    														runningDetails.add(jobName);
	    														runningDetails.add(runTime + "");
	    														runningDetails.add("");
	    														runningDetails.add(startCalendar
	    																.getTime().toString());

	    														runningJobsDD.put(shname,
	    																runningDetails);
	    														// Kept for later calls, so a completion seen then is
	    														// timed from this start; jobName here is the value
	    														// left by the last key handled in the loop above.
	    														runningJobsTable.put(shname+ "#" + jobName, startCalendar);
	    														// The log's first start date is kept too, so a later
	    														// call whose new lines lack a start line can still
	    														// build the schedule.
	    														if(firstLineDateTable.containsKey(thisScriptLogFilePath)) {
	    															runningJobsTable.put(thisScriptLogFilePath.trim(), firstLineDateTable.get(thisScriptLogFilePath));
	    														}
	    														
	    														

	    													} else {
	    														// With fire times present, an open run counts as
	    														// running only when its start equals the latest fire
	    														// time; a start equal to an earlier fire time, or to
	    														// none, is not counted.
	    														Calendar cal = null;
	    														for (int i = 0; i < tempList
	    																.size(); i++) {
	    															cal = (Calendar) tempList
	    																	.get(i);
	    															if (cal.equals(startCalendar)){
	    																if(i>=(tempList.size()-1)) {
	    																	runningCount++;

	    																Object obj = null;
	    																Date dateObj = formatter
	    																		.parse(startCalendar
	    																				.getTime()
	    																				.toString());

	    																// Unlike lt above, this uses long division, so the
	    																// reported run time is whole minutes; e.g. 90000 ms
	    																// gives 1.0 here but 1.5 in lt.
	    																double r2 = Math
	    																		.round((currentTime
	    																				.getTime()
	    																				.getTime() - startCalendar
	    																				.getTime()
	    																				.getTime())
	    																				/ (1000 * 60)
	    																				* 100.0) / 100.0;
	    																runTime = r2;
	    																if (runTime < 0)
	    																	runTime = 0;
	    																ArrayList runningDetails = new ArrayList();

	    																runningDetails.add(each);

	    																runningDetails
	    																		.add(jobName);
	    																runningDetails
	    																		.add(runTime
	    																				+ "");
	    																runningDetails
	    																		.add("");
	    																runningDetails
	    																		.add(startCalendar
	    																				.getTime()
	    																				.toString());
	    																runningJobsDD
	    																		.put(shname,
	    																				runningDetails);
	    																runningJobsTable
	    																		.put(shname
	    																				+ "#"
	    																				+ jobName,
	    																				startCalendar);
	    																}
	    														

	    															}
	    														}

	    													}
	    												}
	    											}
	    										}
	    										
	    										
	    									}
	                                   	
										}else {
											// First sighting of this log: only its current length
											// and time are stored, so parsing begins on the next
											// call from the current end.
											long lastModifiedTime1 = file.lastModified();
											
											logFileLengthTable.put(thisScriptLogFilePath , new Long(file.length()));
											
											logFileModifiedTimeTable.put(thisScriptLogFilePath, new Long(lastModifiedTime1));
										}
									}
								}
							
							}
						
					}
					
				}
				// Divides the truncated running total by runningCount; with no running jobs the
				// average is 0.
				if (runningCount > 0)
					averageRunningTime = (double) totalRunningTime / runningCount;
				else
					averageRunningTime = 0;

				if (successCount > 0)
					averageSuccessTime = (double) totalSuccessTime / successCount;
				else
					averageSuccessTime = 0;
			}
			
			// negative values are reported as -5
			
			int totalscripts_pb = totalscripts < 0 ? -5 : totalscripts;
			int successCount_pb = successCount < 0 ? -5 : successCount;
			int failedCount_pb = failedCount < 0 ? -5 : failedCount;
			int runningCount_pb = runningCount < 0 ? -5 : runningCount;
			int pendingCount_pb = pendingCount < 0 ? -5 : pendingCount;
			double averageRunningTime_pb = averageRunningTime < 0.0 ? -5.0: averageRunningTime; 
			double averageSuccessTime_pb = averageSuccessTime < 0.0 ? -5.0: averageSuccessTime; 
			int maxRunningScriptTimeInMin_pb = maxRunningScriptTimeInMin < 0 ? -5: maxRunningScriptTimeInMin;
			int maxSuccessTime_pb = maxSuccessTime < 0 ? -5: maxSuccessTime;
			
			// The nine values are added as Doubles in the fixed order listed for this method.
			measure.add(new Double(totalscripts_pb));
			measure.add(new Double(runningCount_pb));
			measure.add(new Double(successCount_pb));
			measure.add(new Double(failedCount_pb));
			measure.add(new Double(maxRunningScriptTimeInMin_pb));
			measure.add(new Double(maxSuccessTime_pb));
			measure.add(new Double(averageRunningTime_pb));
			measure.add(new Double(averageSuccessTime_pb));
			measure.add(new Double(pendingCount_pb));
			
		
			
			addNewMeasure(measure);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Lists every fire time of the cron expression from scheduleStartTime up to, but not
	 * including, currentDateTime, each cut to the minute. Both returned tables map the given
	 * script path to separate lists of separate Calendar clones, so removing from one leaves the
	 * other intact. An exception before the lists are stored leaves both tables empty.
	 */
	private ArrayList getAllNextFireTimes(String appbatchshellscriptPath , String cronExpression, Date scheduleStartTime, Calendar currentDateTime) {
		ArrayList<Object> returnList = new ArrayList<Object>();
		Hashtable<String,ArrayList> firetime = new Hashtable<String,ArrayList>();
		Hashtable<String,ArrayList> firedTime = new Hashtable<String,ArrayList>();
		Hashtable<String,Calendar> lastFiretime = new Hashtable<String,Calendar>();
		
		try {
			
			Calendar scheduleStartCalendar = Calendar.getInstance();
			scheduleStartCalendar.setTime(scheduleStartTime);
			
			Date startTime = null;
			
			Calendar startPoint  = scheduleStartCalendar;
			
			boolean saveLastTime = true ;
				
			ArrayList nextFireTimeReturn = new ArrayList();
			
			ArrayList nextFireTimeReturn_copy = new ArrayList();
			
			CronExpressionParser cronParser = new CronExpressionParser(cronExpression);
			// Each step passes the previous fire time back to the parser, starting from a clone so
			// the schedule start Calendar is not changed.
			Calendar startTimeCal = (Calendar) startPoint.clone();
			// collect every fire time from the start point up to the current time
			do {
				
				Calendar nextFireTimeCal = Calendar.getInstance();
				
		
				long st = System.currentTimeMillis();
				long l = cronParser.getNextCronTime(startTimeCal);
				long et = System.currentTimeMillis() - st;

				nextFireTimeCal.setTime(new Date(l));
				nextFireTimeCal.set(Calendar.SECOND, 0);
				
				
				// The loop ends at the first fire time not before the current minute; its own
				// condition stays true.
				if(nextFireTimeCal.before(currentDateTime)) {
					nextFireTimeReturn.add((Calendar) nextFireTimeCal.clone());
					nextFireTimeReturn_copy.add(nextFireTimeCal.clone());
					startTimeCal.setTime(nextFireTimeCal.getTime());
				}else {
					break;
				}
			
				
			}while(saveLastTime);
			
			// Keyed by the script path passed in, not by command.
			firetime.put(appbatchshellscriptPath, nextFireTimeReturn);
			firedTime.put(appbatchshellscriptPath, nextFireTimeReturn_copy);
			
			
			}catch(Exception e ) {
			 e.printStackTrace();
		 }
		
		returnList.add(firetime);
		returnList.add(firedTime);
		return returnList;
	}

	/**
	 * Turns raw log lines into a map from "jobName#command" to that job's lines in log order, each
	 * reduced to "marker-value". Only non-empty lines that do not start with "#", carry one of the
	 * three wrapper markers and split into exactly four "-" separated parts are kept. As side
	 * effects it records the first start date per log in firstLineDateTable and may set the
	 * formatter's time zone.
	 */
	private LinkedHashMap getInputData(ArrayList contents2, String shellscript) {
	
		LinkedHashMap hash = new LinkedHashMap();
		String t1 = "Started Wrapper script -";
		String t2 = "Completed Wrapper script -";
		String t3 = "Exit Code for -";
		
		for(int i=0; i<contents2.size(); i++) {
			
			String line = (String)contents2.get(i);
			
			if(line!=null && line.length()!=0) {
			
			if (line!=null && line.startsWith("#")) continue;
			
			int wsStart = line.indexOf(t1);
			int wsEnd = line.indexOf(t2);
			int wsExit = line.indexOf(t3);
			
			
			if (wsStart > -1 || wsEnd > -1 || wsExit >-1) {
		// The four parts are the marker, the command, the value (timestamp or exit code) and the
		// job name; a line with more or fewer parts is dropped.
		StringTokenizer st = new StringTokenizer(line,"-");
		if (st.countTokens() == 4) {
	
		String s = st.nextToken().trim();
		
	    String cmd = st.nextToken().trim();
		String t = st.nextToken().trim();
		String jnm = st.nextToken().trim();
		
		// Timestamps are written as "at <date>"; the prefix is removed so the rest matches the
		// formatter.
		if (t.startsWith("at ")) {
			
			t = t.substring(t.indexOf("at ")+3).trim();
			
			  // the second-to-last token of the timestamp is the time zone
			  if(setTimeZone==false) {
			// The second-to-last whitespace token, the one before the year, is taken as the zone
			// name; this runs once per instance.
			StringTokenizer st1 = new StringTokenizer(t);
			int len = st1.countTokens();
			for(int m=0; m<len; m++) {
				String st2 = st1.nextToken();
				if(m == (len-2)) {
					formatter.setTimeZone(TimeZone.getTimeZone(st2));
					setTimeZone = true;
					break;
				}
			}
			  }	
		}
	   
		// Exit lines carry the command followed by "is"; everything from the last "is" on is
		// dropped, leaving the command.
		if (wsExit > -1) {
			cmd =cmd.substring(0, cmd.lastIndexOf("is")).trim();
		}
		
		// Only the first parseable start line per log in this call is stored; an unparseable
		// timestamp is silently ignored here.
		if (wsStart > -1 && !firstLineDateTable.containsKey(shellscript)) {
		    Date d;
			try {
				d = formatter.parse(t);
			    firstLineDateTable.put(shellscript, d);
			} catch (ParseException e) {
				
			}
		}
		 
			// The job name comes first in the key, which computeMeasures splits on "#".
			String crnName = jnm+"#"+cmd;
		
		
		// Lines with the same key are appended in the order they appear.
		if(hash.containsKey(crnName)) {
			ArrayList temp = (ArrayList)hash.get(crnName);
			temp.add(s+"-"+t);
			hash.put(crnName, temp);
		}else {
			ArrayList temp = new ArrayList();
			temp.add(s+"-"+t);
			hash.put(crnName, temp);
		}
		
		} 
		}
		}
		 
		
	}
		
		  return hash;
	
	}
	
	
	
	/**
	 * Builds a map from each crontab file name under /var/spool/cron/crontabs to its
	 * script-to-schedule table by running ls and cat through EgUtilities. A crontab is included
	 * only when at least one line survives filtering; its table can still be empty if no line
	 * names a script path.
	 */
	private Hashtable getUserAllJobs(){
		Hashtable hashAllJobs = new Hashtable();
		String command = "ls -m /var/spool/cron/crontabs";
		EgUtilities util = EgUtilities.createInstance();
		ArrayList fileslist = util.getExecOutputLines(command);
		ArrayList temp = null;
		
		// The exec result is used only when it holds exactly two elements, the first being the
		// output lines.
		if(fileslist!=null && fileslist.size() == 2) {
			
			ArrayList lines = (ArrayList) fileslist.get(0);
			
			if (lines!=null && lines.size() > 0) {

		
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.get(i);
				// ls -m prints names separated by commas, possibly over several lines, so each
				// line is split on ",".
				StringTokenizer st = new StringTokenizer(line, ",");
				while (st.hasMoreTokens()) {
					String file = st.nextToken().trim();

					String command1 = "cat /var/spool/cron/crontabs/" + file;
				 	ArrayList fileslist1 = util.getExecOutputLines(command1);
					if(fileslist1!=null && fileslist1.size() ==2) {
						temp = (ArrayList) fileslist1.get(0);
						
						ArrayList each = new ArrayList();
						
						
						for(int j=0; j<temp.size(); j++) {
							
							String line1 = (String) temp.get(j);
							
							// Comment lines and lines starting "cronadm:" are dropped; the prefix
							// check runs before trimming, so indented comments are kept.
							if (line1 != null && !line1.startsWith("#") && !line1.startsWith("cronadm:"))
								each.add(line1.trim());
							
																		
						}
						
						if (each!=null && each.size()> 0) {
							hashAllJobs.put(file, getAllCronExpression(each));
						}
						
					}
					
				}		
				
			}
			

			}
		}
		
		return hashAllJobs;
	}
	
	
	private boolean checkSysLogFileExists(String path) {
		File file = new File(path);
		if (file.exists())
			return true;
		else
			return false;
	}
	
	/**
	 * Parses crontab lines into script path mapped to the first five fields joined by single
	 * spaces. Lines with fewer than six space-separated tokens are skipped, only the sixth token
	 * is taken as the script, and arguments after it are ignored; a script listed twice keeps its
	 * last schedule. E.g. "0 2 * * * /opt/jobs/backup.sh -v" gives key /opt/jobs/backup.sh and
	 * value "0 2 * * *".
	 */
	private Hashtable getAllCronExpression(ArrayList list) {
		Hashtable hash = new Hashtable();
		for (int i = 0; i < list.size(); i++) {
			String temp = (String) list.get(i);
			temp = temp.trim();
			if (temp != null && temp.length() > 0) {
				StringTokenizer st = new StringTokenizer( temp, " ");
				if (st.countTokens() < 6)
					continue;
				String min_cron = st.nextToken();
				
				String hr_cron = st.nextToken();
				
				String day_cron = st.nextToken();
				
				String month_cron = st.nextToken();
				
				String year_cron = st.nextToken();
				
				String shellScriptInfo = st.nextToken();
				
				try {
	        		
	        		// Only tokens containing a "/" and a "." after position 1 are taken as
	        		// scripts; others are skipped.
	        		if (shellScriptInfo != null && (shellScriptInfo.lastIndexOf("/") >= 0) && (shellScriptInfo.indexOf(".")>1)) {
						String shell =shellScriptInfo.substring(shellScriptInfo.lastIndexOf("/") + 1,
								shellScriptInfo.lastIndexOf("."));
						
						

						// Overwrites the shared field with the log path of the last script parsed;
						// computeMeasures sets it again for each script before use.
						this.thisScriptLogFilePath = this.ScriptLogFilePath
								+ shell + ".log";
						
						String time = (min_cron + " " + hr_cron
								+ " " + day_cron + " " + month_cron + " "+year_cron).trim();
			
						hash.put(shellScriptInfo,time );
					
	               	}
	        	 }catch(Exception e) {
	        		 e.printStackTrace();
	        	 }
			}
		}
	return hash;		
	}
	
	/**
	 * Reads a log from byte offset prevLength to its end through LogFileReader and returns its
	 * non-empty lines, or null if reading throws, which callers treat as no new lines.
	 */
	private ArrayList getNewContents(String filePath, long prevLength) {
		
		ArrayList returnList = new ArrayList();
	
	    LogFileReader lfr = null;
	    
	    try {
	    	
	    	lfr = new LogFileReader(filePath,prevLength);
			
			ArrayList tail =  lfr.readAllLines();
			
			for(int m=0; m<tail.size(); m++) {
				
				String tt = (String) tail.get(m);
				
				if(tt != null && tt.length()!=0) {
				
				returnList.add(tt);
				
				}else {
					continue;
				}
				
			}
			
			
		}catch(Exception ee) {
			ee.printStackTrace();
			return null;
		}
		
		return returnList;
		
	}
	
	}
