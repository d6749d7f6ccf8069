/*
 * Measures an Oracle instance's availability and uptime. It writes a small shell script that runs
 * SQL*Plus against v$instance, runs it with the user name as an argument and the password in the
 * environment, and parses the output. The constructor resolves the connection settings, the Oracle
 * home and the script path, and deletes any old script; computeMeasures recreates the script when
 * it is absent, runs it and reports up to four values through addNewMeasure. getActualSid supplies
 * the ORACLE_SID from running pmon processes. Uptime and reboot detection rely on prevTime and
 * isFirstTime kept between calls, and instDDList grows until freeTest replaces it.
 */
package unnamed;
import com.eg.EgInstallInfo;
import com.eg.EgTesterInfo;

import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class OraInstStatusTest extends GenericTest {

	private String encodingFormat = null;
	private String userName = "";
	private String userPasswd = "";
	private String oraSid = "";
	private String eg_dir = "";
	private ArrayList aList = new ArrayList();
	String cmd = "";
	String oracleHome = "";
	private static final int oraInstStatusMeasureCount = 4;
	/**
	 * Uptime in seconds from the previous successful parse; the next call subtracts it to get the
	 * uptime since the last measure.
	 */
	private double prevTime = 0.0;
	/**
	 * Script path built from host, port and SID under the install lib directory, so each monitored
	 * instance gets its own script.
	 */
	private String fileName = "";
	private boolean isOracle12c = false;
	private boolean isCDB = false;
	/**
	 * Counts calls skipped for a pluggable database; the skip message is logged when the counter
	 * is 0 or above 3, which traces to calls 1, 5, 9 and so on.
	 */
	private int msgLogCounter = 0;
	private boolean isMultitenantDb = false;
	private boolean isDataguardEnabled = false;
	/**
	 * Same throttle as msgLogCounter, for a standby that has no Oracle home configured.
	 */
	private int orclHomeMsgLogCounter = 0;
	/**
	 * Shared by all instances and filled only once, under the sync0 lock, from the agent's tester
	 * info.
	 */
	private static String fieldSep = new String("");
	private static String sync0 = new String("x");
	/**
	 * Detail lines: trimmed, upper-cased stdout lines, then a '#####ERROR#####' marker and the
	 * stderr lines; appended on each call until freeTest swaps in a new list.
	 */
	public ArrayList instDDList = new ArrayList();
	/**
	 * Stays true until the version detail comes back with more than two entries, so the Data Guard
	 * and version checks repeat on each call until then.
	 */
	private boolean isInitCheckNeeded = true;
	private boolean isFirstTime = true;
	EgUtilities egutil = null;

	/**
	 * Turns null, "NULL" or "none" in user, password and SID into empty strings, so later code
	 * only handles text.
	 */
	public OraInstStatusTest(String[] info) {
		super(info);
		userName = getValueForParam("user");
		userPasswd = getValueForParam("password");
		oraSid = getValueForParam("info");
		oracleHome = getValueForParam("oracle_home");
		setSid(oraSid);

		if (userName == null || userName.equalsIgnoreCase("NULL") || userName.equalsIgnoreCase("none")) {
			userName = "";
		}

		if (userPasswd == null || userPasswd.equalsIgnoreCase("NULL") || userPasswd.equalsIgnoreCase("none")) {
			userPasswd = "";
		}

		if (oraSid == null || oraSid.equalsIgnoreCase("NULL") || oraSid.equalsIgnoreCase("none")) {
			oraSid = "";
		}
		// An unset home is looked up through ConnectionManager; a blank result keeps the original
		// value, and computeMeasures tries the lookup again.
		if (oracleHome == null || oracleHome.equalsIgnoreCase("NULL") || oracleHome.equalsIgnoreCase("none")
				|| oracleHome.trim().length() == 0) {

			String outStr = ConnectionManager.getOracleHome(entity, targetHost, portNo, oraSid, userName, userPasswd,
					false);
			if (outStr != null && outStr.trim().length() > 0) {
				oracleHome = outStr;
			}

		}
		if (oracleHome != null) {
			// Backslashes become forward slashes so the home can be written into the sh script.
			oracleHome = oracleHome.replace('\\', '/');
		}

		eg_dir = EgInstallInfo.getInstallDir();
		fileName = eg_dir + "/lib/" + targetHost + "_" + portNo + "_" + oraSid + "_inst_status_.sh";

		// A script left from an earlier run is deleted so that computeMeasures writes a fresh one
		// with the current home and SID.
		File oFile = new File(fileName);
		try {
			if (oFile.exists()) {
				oFile.delete();
			}
			oFile = null;
		} catch (Exception e) {
			if (oFile != null) {
				oFile = null;
			}

		}

		cmd = fileName;

		// Double-checked: the outer test skips the lock once the separator is filled, and the
		// inner test stops a second thread from loading it again.
		if (fieldSep.length() == 0) {
			synchronized (sync0) {
				if (fieldSep.length() == 0) {
					EgTesterInfo egInfo = new EgTesterInfo("agent");
					fieldSep = egInfo.getDDSeparator1();
				}
			}
		}
		isNewDynamicInfoTest = true;

		egutil = EgUtilities.createInstance();

	}

	@Override
	public void computeMeasures(Hashtable env) {
		double instStatus = 0.0;
		String reportTime = "";
		double instanceUpTime = 0.0;
		double uptimeSinceLastMeasure = 0.0;
		double instanceRebootFlag = 0.0;
		String jobRole = "";

		// In the version detail, element 0 is the major version and element 1 marks a CDB; element
		// 2, read only from version 12 upward, marks a multitenant database.
		if (isInitCheckNeeded) {
			isDataguardEnabled = ConnectionManager.checkDataguardAvailability(entity, targetHost, portNo, oraSid,
					userName, userPasswd, debug, reportingName);

			ArrayList oracleVersionArray = new ArrayList();
			oracleVersionArray = ConnectionManager.getOracleVersionDetail(reportingName + ":" + oraSid);

			if (oracleVersionArray != null && oracleVersionArray.size() > 2) {
				int versionNo = (Integer) oracleVersionArray.get(0);
				if (((String) oracleVersionArray.get(1)).equalsIgnoreCase("true")) {
					isCDB = true;
				}
				if (versionNo >= 12) {
					isOracle12c = true;

					if (((String) oracleVersionArray.get(2)).equalsIgnoreCase("true")) {
						isMultitenantDb = true;

					}
				}
				isInitCheckNeeded = false;
			} else {
				logToErrorFile("Error  :", entity, "Failed to find the Oracle version detail for targetHost:"
						+ targetHost + " reportingName :" + reportingName + " Port :" + portNo + " SID :" + oraSid);
			}

		}

		if (isDataguardEnabled) {

			// dgList entry 2 is the role and entry 3 the open mode; an empty result ends the call
			// with no measure.
			Hashtable dgTable = ConnectionManager.getDataGuardStatus(entity, targetHost, portNo, oraSid, userName,
					userPasswd, debug, reportingName);
			if (dgTable == null || dgTable.size() == 0) {
				return;
			}
			ArrayList dgList = (ArrayList) dgTable.get(reportingName + ":" + oraSid);

			if (dgList == null || dgList.size() <= 0) {
				return;
			}
			jobRole = (String) dgList.get(2);
			String openMode = (String) dgList.get(3);

			// A non-primary database in MOUNTED mode is measured only when the home is set; if the
			// home is null, "NULL" or "none", the call logs under the throttle and returns without
			// a measure.
			if (!jobRole.equalsIgnoreCase("PRIMARY") && (openMode.equalsIgnoreCase("MOUNTED"))) {

				if (oracleHome == null || oracleHome.equalsIgnoreCase("NULL") || oracleHome.equalsIgnoreCase("none")) {
					if (orclHomeMsgLogCounter > 3 || orclHomeMsgLogCounter == 0) {
						logToErrorFile("INFO",
								"OraInstStatusTest Oracle Home can not be none in secondary of Oracle Data guard setup , Configure the Oracle Home : ",
								targetHost);
						orclHomeMsgLogCounter = 0;
					}
					orclHomeMsgLogCounter = orclHomeMsgLogCounter + 1;
					return;

				}

			} else {
				// Any other role or mode resets the throttle, so a later problem is logged at
				// once.
				if (orclHomeMsgLogCounter > 0) {
					orclHomeMsgLogCounter = 0;
				}
			}
		}
		// A multitenant database that is not the CDB is skipped with no measure added.
		if (isMultitenantDb && !isCDB) {

			if (msgLogCounter > 3 || msgLogCounter == 0) {
				logToErrorFile("INFO", "OraInstStatusTest doesnot run for PDB : ", "targetHost:" + targetHost
						+ " reportingName :" + reportingName + " Port :" + portNo + " SID :" + oraSid);
				msgLogCounter = 0;
			}

			msgLogCounter = msgLogCounter + 1;

			return;
		}

		PrintWriter pw = null;

		try {
			// The home is looked up again on each call until one is found.
			if (oracleHome == null || oracleHome.trim().equalsIgnoreCase("NULL")
					|| oracleHome.equalsIgnoreCase("none") || oracleHome.trim().length() == 0) {
				String outStr = ConnectionManager.getOracleHome(entity, targetHost, portNo, oraSid, userName,
						userPasswd, false);

				if (outStr != null && outStr.trim().length() > 0) {
					oracleHome = outStr;
				}
				if (oracleHome != null) {
					oracleHome = oracleHome.replace('\\', '/');
				}
			}

			// If there is still no home, the call returns before running the script, so no measure
			// is added.
			if (oracleHome == null || oracleHome.trim().equalsIgnoreCase("NULL") || oracleHome.equalsIgnoreCase("none")
					|| oracleHome.trim().length() == 0) {
				logToErrorFile("ERROR", "OraInstStatusTest couldnt get oracle home ", targetHost);
				return;
			}

			File oFile = new File(fileName);
			// The script is written only when it is missing, so a home or SID change takes effect
			// only after the file is deleted, which the constructor does.
			if (!oFile.exists()) {

				String str = "";
				// Returns the SID as the running pmon process spells it, or empty.
				String sidUsedForConnect = getActualSid();
				System.out.println("By running the command found the SID actualSid::" + sidUsedForConnect);

				// fall back to the configured SID when no running instance matched
				if (sidUsedForConnect == null || sidUsedForConnect.length() <= 0) {
					sidUsedForConnect = oraSid;
				}

				pw = new PrintWriter(new FileOutputStream(oFile));
				pw.println("#!/bin/sh");
				pw.println("ORACLE_HOME=" + oracleHome);
				pw.println("export ORACLE_HOME");
				pw.println("ORACLE_SID=" + sidUsedForConnect);
				pw.println("export ORACLE_SID");
				pw.println("PATH=$PATH:$ORACLE_HOME/bin");
				pw.println("export PATH");
				// For "scott as sysdba", indexOf("sysdba") is 9 and substring(0, 6).trim() gives
				// "scott"; the bare name is stored back in userName, which is later passed as $1.
				if (userName.endsWith("as sysdba")) {
					int inx = userName.indexOf("sysdba");
					userName = userName.substring(0, inx - 3).trim();
					// the password comes in the environment and goes to SQL*Plus on its input, so
					// it is on no command line
					pw.println("sqlplus -S /nolog  << EOF");
					pw.println("connect $1/$EG_ORA_PASSWORD as sysdba");

				} else {
					pw.println("sqlplus -S /nolog  << EOF");
					pw.println("connect $1/$EG_ORA_PASSWORD");

				}
				pw.println("col status for a10");
				pw.println("col startup_time for a30");
				pw.println(
						"select status, to_char(startup_time,'dd-mm-yyyy hh24:mi:ss') startup_time from v\\$instance;");
				pw.println("exit");
				pw.println("EOF");

				pw.close();
				pw = null;
				ArrayList permissiontList = new ArrayList();
				// chmod makes the script executable; its output is not checked.
				permissiontList = egutil.getExecOutputLines("chmod +x " + fileName);
			}

			pw = null;

		} catch (Exception e) {
			if (pw != null) {
				try {
					pw.close();
					pw = null;
				} catch (Exception e1) {

				}
			}
			e.printStackTrace();
		}

		try {
			ArrayList outList = new ArrayList();
			System.out.println("Before executing command :" + cmd);
			// The script path and the user name form the command, so the user arrives as $1; the
			// decrypted password goes only into EG_ORA_PASSWORD.
			outList = egutil.getExecOutputLines(new String[] {cmd, userName},
					new String[] {"EG_ORA_PASSWORD=" + EgCrypt.decrypt(userPasswd)});
			System.out.println("Command executed ");
			String strTemp;
			boolean starFlag = false;
			System.out.println("ArrayList values are " + outList);

			// A two-element result is read as stdout lines, then stderr lines; any other shape
			// puts its first element under the error marker.
			if (outList != null && outList.size() == 2) {
				ArrayList outArray = (ArrayList) outList.get(0);
				if (outArray != null && outArray.size() > 0) {
					for (int i = 0; i < outArray.size(); i++) {
						String data = (String) outArray.get(i);
						data = data.trim();
						data = data.toUpperCase();
						if (data.length() > 0) {
							instDDList.add(data);
						}
					}

					for (int i = 0; i < outArray.size(); i++) {

						String data = (String) outArray.get(i);

						strTemp = data.trim();
						strTemp = strTemp.toUpperCase();
						if (strTemp.length() == 0) {
							continue;
						}

						// Data rows count only after the header line containing STATUS; ERROR
						// lines are checked even before that header.
						if (strTemp.indexOf("STATUS") > -1) {
							starFlag = true;
							continue;
						}

						// OPEN counts as up, and so does MOUNTED on a non-primary Data Guard
						// database.
						if (starFlag && (strTemp.indexOf("OPEN") > -1)) {
							instStatus = 100;
							// status is ten characters wide, so the start time follows the padded
							// status; substring(8) keeps the time with leading spaces, which the
							// trim before parsing removes.
							reportTime = strTemp.substring(8, strTemp.length());
							break;
						} else if (isDataguardEnabled && starFlag && (strTemp.indexOf("MOUNTED") > -1)
								&& !jobRole.equalsIgnoreCase("PRIMARY")) {
							instStatus = 100;
							System.out.println("strTemp :" + strTemp);

							reportTime = strTemp.substring(8, strTemp.length());
							System.out.println("startDateString :" + reportTime);

							break;
						} else if (strTemp.indexOf("ERROR") > -1) {
							// An ERROR line followed by one that mentions EXPIRE is skipped along
							// with that next line, and the scan goes on; any other ERROR sets
							// status 0 and stops.
							String nextElement = ((String) outArray.get(i + 1)).toUpperCase();
							System.out.println("nextElement :" + nextElement);
							if (nextElement.indexOf("EXPIRE") > -1) {
								System.out.println(nextElement + " Skipping this error message ");
								i++;
							} else {
								instStatus = 0.0;
								break;
							}
						}
					}
				}

				ArrayList errArray = (ArrayList) outList.get(1);
				if (errArray != null && errArray.size() > 0) {
					instDDList.add("#####ERROR#####");
					for (int i = 0; i < errArray.size(); i++) {
						String data = (String) errArray.get(i);
						data = data.trim();
						data = data.toUpperCase();
						if (data.length() > 0) {
							instDDList.add(data);
						}
					}
				}

			} else {
				instDDList.add("#####ERROR#####");
				ArrayList outArray = (ArrayList) outList.get(0);
				if (outArray != null && outArray.size() > 0) {
					for (int i = 0; i < outArray.size(); i++) {
						String data = (String) outArray.get(i);
						data = data.trim();
						data = data.toUpperCase();
						if (data.length() > 0) {
							instDDList.add(data);
						}
					}
				}
			}

		} catch (Exception e) {

			logToErrorFile("ERROR", entity + " targetHost:" + targetHost + " reportingName :" + reportingName
					+ " Port :" + portNo + " SID :" + oraSid, e.toString());
			instStatus = 0.0;
			e.printStackTrace();
		}

		// Uptime is worked out only when more than one measure is configured; otherwise only
		// availability is reported.
		if (measureCount > 1) {
			if (instStatus == 100) {
				try {
					reportTime = reportTime.trim();
					SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
					long currentDateTime = formatter.parse(reportTime).getTime();
					// Long division truncates to whole minutes: 150000 ms gives 2 minutes, which
					// is 120 seconds.
					instanceUpTime = (System.currentTimeMillis() - currentDateTime) / (60000);
					double instanceUpTimeInSec = (instanceUpTime * 60);
					System.out.println("uptime in secs" + instanceUpTimeInSec);
					// The first parse has no previous value and reports -5.0 for uptime since the
					// last measure.
					if (isFirstTime) {
						uptimeSinceLastMeasure = -5.0;
						isFirstTime = false;
					} else {
						uptimeSinceLastMeasure = instanceUpTimeInSec - prevTime;
						// A zero or negative difference counts as a reboot: the flag becomes 1 and
						// the full uptime is reported instead.
						if (uptimeSinceLastMeasure <= 0) {
							System.out.println("db instance rebooted");
							instanceRebootFlag = 1.0;
							uptimeSinceLastMeasure = instanceUpTimeInSec;
						}
					}
					prevTime = instanceUpTimeInSec;
				} catch (ParseException e) {
					logToErrorFile("Error : ",
							entity + " targetHost:" + targetHost + " reportingName :" + reportingName + " Port :"
									+ portNo + " SID :" + oraSid,
							" Failed to convert Date & Time format " + e);

					e.printStackTrace();
					// An unparsable start time returns without a measure and leaves prevTime
					// unchanged.
					return;
				}
			}

			// A negative uptime means the reported start time is ahead of the server clock.
			if (instStatus == 100 && instanceUpTime >= 0) {
				System.out.println("availability is " + instStatus);
				System.out.println("Start Date is   " + reportTime);
				System.out.println("Current Instance  starts  " + instanceUpTime + "  minutes  ");
				System.out.println("uptime since last measure  " + uptimeSinceLastMeasure + "  secs  ");

			} else if (instStatus == 100 && instanceUpTime < 0) {
				System.out.println("availability is " + instStatus);
				System.out.println("Start Date is   " + reportTime);
				System.out.println("Server time has been changed");
			} else {
				System.out.println("Instance  is Down ");
			}
		}
		// The order is availability, uptime in minutes, uptime since the last measure in seconds,
		// then the reboot flag; when the instance is down or the uptime is negative, the last
		// three are -5.0.
		ArrayList aList = new ArrayList();
		if (instStatus == 100) {
			if (instanceUpTime >= 0) {
				aList.add(new Double(instStatus));
				if (measureCount > 1) {
					aList.add(new Double(instanceUpTime));
					aList.add(new Double(uptimeSinceLastMeasure));
					aList.add(new Double(instanceRebootFlag));
				}

			} else {
				aList.add(new Double(instStatus));
				if (measureCount > 1) {
					aList.add(new Double(-5.0));
					aList.add(new Double(-5.0));
					aList.add(new Double(-5.0));
				}

			}
		} else {
			aList.add(new Double(instStatus));
			if (measureCount > 1) {
				aList.add(new Double(-5.0));
				aList.add(new Double(-5.0));
				aList.add(new Double(-5.0));
			}
		}

		addNewMeasure(aList);

	}

	@Override
	public void freeTest() {
		// Starts a new detail list, dropping the lines gathered by earlier calls.
		instDDList = new ArrayList();
	}

	private String getActualSid() {
		String actualSid = "";

		String osCmd = "ps -aef | grep  ora_pmon";
		try {
			System.out.println("osCmd::" + osCmd + " targetHost:" + targetHost + " reportingName :" + reportingName
					+ " Port :" + portNo + " SID :" + oraSid);

			EgUtilities egSSHUtils = EgUtilities.createInstance();

			// Each output line is a process listing; the scan keeps the first line whose text
			// after ora_pmon_ matches the configured SID, ignoring case.
			ArrayList outData = egSSHUtils.getCommandOutputLines(osCmd, true);
			System.out.println("outData::" + outData + " targetHost:" + targetHost + " reportingName :" + reportingName
					+ " Port :" + portNo + " SID :" + oraSid);

			if (outData != null && outData.size() > 0) {
				for (int i = 0; i < outData.size(); i++) {
					String sidProc = (String) outData.get(i);
					System.out.println("sidProc::" + sidProc + " targetHost:" + targetHost + " reportingName :"
							+ reportingName + " Port :" + portNo + " SID :" + oraSid);
					String lcSidProc = sidProc.toLowerCase();
					if (lcSidProc.indexOf("ora_pmon_") > -1) {
						int sidIdx = lcSidProc.indexOf("ora_pmon_");
						System.out.println("sidIdx::" + sidIdx + " targetHost:" + targetHost + " reportingName :"
								+ reportingName + " Port :" + portNo + " SID :" + oraSid);
						if (sidIdx >= 0) {
							String temp = sidProc;
							// With oraSid "orcl" and a line ending "ora_pmon_ORCL", the slice
							// starts 9 characters past the match and takes 4, giving "ORCL"; that
							// matches, so setting i to the size ends the loop. A line too short
							// for the slice throws, and the catch returns empty.
							actualSid = temp.substring(sidIdx + 9, sidIdx + 9 + oraSid.length()).trim();
							if (actualSid.equalsIgnoreCase(oraSid)) {
								i = outData.size();
							} else {
								actualSid = "";
							}
						}
					}

				}
			}
		} catch (Exception e) {

			e.printStackTrace();
			actualSid = "";

		}

		System.out.println("sid provided::" + oraSid + " targetHost:" + targetHost + " reportingName :" + reportingName
				+ " Port :" + portNo + " SID :" + oraSid);
		System.out.println("sid found from command::" + actualSid + " targetHost:" + targetHost + " reportingName :"
				+ reportingName + " Port :" + portNo + " SID :" + oraSid);

		return actualSid;
	}

	/**
	 * Runs a single measurement with the command-line arguments as test info and an empty
	 * environment.
	 */
	public static void main(String[] args) {
		Hashtable env = new Hashtable();
		(new OraInstStatusTest(args)).computeMeasures(env);
	}

}
