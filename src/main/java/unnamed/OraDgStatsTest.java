/*
 * Reports four Data Guard statistics from a standby Oracle database. Each run first does the
 * one-time version and Data Guard check, and it returns if the version details are missing. It
 * then proceeds only when Data Guard is enabled and the role is not PRIMARY; otherwise it writes a
 * throttled info message and returns. Rows of V$DATAGUARD_STATS are collected into a four-slot
 * list by statistic name. The first three slots are converted from "+DD HH:MM:SS" intervals to
 * minutes, the fourth is parsed as a plain number, and the four doubles go to addNewMeasure. The
 * remaining methods close JDBC objects without rethrowing and write console or log lines.
 */
package unnamed;
import com.eg.EgTesterInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class OraDgStatsTest extends GenericTest {

    private String oraSid = "";
    private String username = "";
    private String password = "";
    private boolean isOracle12c = false;
    private boolean isCDB = false;
    /**
     * Loaded once per JVM from the agent tester info with double-checked locking on syncLock.
     */
    private static String fieldSep = new String("");
    /**
     * A static lock object shared by all instances, guarding the one-time load of fieldSep.
     */
    private static String syncLock = new String("x");
    private boolean isDataguardEnabled = false;
    private boolean isMultitenantDb = false;
    /**
     * Throttles the "runs only for Secondary" message to the first skipped run and then every
     * fourth one.
     */
    private int msgLogCounter = 0;
    private boolean isInitCheckNeeded = true;
    public boolean isOracleOnCloud = false;
    /**
     * Set when Data Guard reports a role other than PRIMARY; nothing in this class sets it back to
     * false.
     */
    private boolean isSecondaryRole = false;
    /**
     * Interval parts are converted to minutes: hours times 60 and days times 1440.
     */
    final int HOURS_TO_MINUTES_CONVERSION = 60;
    final int DAYS_TO_MINUTES_CONVERSION = 1440;
    final int SECONDS_TO_MINUTES_CONVERSION = 0;
    private static String myDatePattern = "dd/MM/yy hh:mm:ss a";
    /**
     * Timestamp format for the console lines written by printOut.
     */
    private static SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern);

    /**
     * The username falls back to "user" and the SID falls back to "oracle_sid"; null, "NULL" or
     * "none" become empty strings.
     */
    public OraDgStatsTest(String oInfo[]) {
        super(oInfo);
        setMeasureCount(measureCount);
        username = getValueForParam("username");
        if (username == null) {
            username = getValueForParam("user");
        }
        password = getValueForParam("password");
        oraSid = getValueForParam("info");
        if (oraSid == null) {
            oraSid = getValueForParam("oracle_sid");
        }
        String isOraclecloudlocal = getValueForParam("cloud_hosted");
        if (username == null || username.equalsIgnoreCase("NULL")
                || username.equalsIgnoreCase("none")) {
            username = "";
        }
        if (password == null || password.equalsIgnoreCase("NULL")
                || password.equalsIgnoreCase("none")) {
            password = "";
        }
        if (oraSid == null || oraSid.equalsIgnoreCase("NULL")
                || oraSid.equalsIgnoreCase("none")) {
            oraSid = "";
        }
        // cloud_hosted set to true, yes or y (trimmed, any case) marks the database as cloud
        // hosted, which skips setSid.
        if (isOraclecloudlocal != null
                && (isOraclecloudlocal.trim().equalsIgnoreCase("true") || isOraclecloudlocal
                        .trim().equalsIgnoreCase("yes") || isOraclecloudlocal
                        .trim().equalsIgnoreCase("y"))) {
            isOracleOnCloud = true;
        }
        if (!isOracleOnCloud) {
            setSid(oraSid);
        }
        isNewDynamicInfoTest = true;
        // Double-checked: the outer test avoids locking once fieldSep is loaded, and the inner
        // test stops a second thread from loading it again.
        if (fieldSep.length() == 0) {
            synchronized (syncLock) {
                if (fieldSep.length() == 0) {
                    EgTesterInfo eg = new EgTesterInfo("agent");
                    fieldSep = eg.getDDSeparator1();
                }
            }
        }
        needAgentlessDD = true;
    }

    @Override
    public void computeMeasures(Hashtable h) {

        if (isInitCheckNeeded) {
            isDataguardEnabled = ConnectionManager.checkDataguardAvailability(
                    entity, targetHost, portNo, oraSid, username, password,
                    debug, reportingName);
            ArrayList oraVerdetailList = new ArrayList();
            oraVerdetailList = ConnectionManager.getOracleVersionDetail(reportingName
                    + ":" + oraSid);
            // Unlike a successful check, a missing version detail ends this run with no measures,
            // and the check is retried on the next call.
            if (oraVerdetailList != null && oraVerdetailList.size() > 2) {
                int majorVersion = ((Integer) oraVerdetailList.get(0))
                        .intValue();
                String flag = (String) oraVerdetailList.get(1);
                if (flag.equalsIgnoreCase("true")) {
                    isCDB = true;
                }
                if (majorVersion >= 12) {
                    isOracle12c = true;
                    flag = (String) oraVerdetailList.get(2);
                    if (flag.equalsIgnoreCase("true")) {
                        isMultitenantDb = true;
                    }
                }
                isInitCheckNeeded = false;
            } else {
                String msg = "Failed to find the Oracle version detail for targetHost:"
                        + targetHost
                        + " reportingName :"
                        + reportingName
                        + " Port :"
                        + portNo + " SID :" + oraSid;
                logToErrorFile("Error  :", entity, msg);
                return;
            }
        }
        printOut("isDataguardEnabled:" + isDataguardEnabled);
        String databaseRole;
        if (isDataguardEnabled) {
            Hashtable dataGuardHash = ConnectionManager.getDataGuardStatus(
                    entity, targetHost, portNo, oraSid, username, password,
                    debug, reportingName);
            printOut("dataGuardHash :" + dataGuardHash);
            if (dataGuardHash == null || dataGuardHash.size() == 0) {
                return;
            }
            ArrayList dgResList = (ArrayList) dataGuardHash
                    .get(reportingName + ":" + oraSid);
            printOut("dgResList :" + dgResList);
            if (dgResList != null && dgResList.size() > 0) {
                // Entry 2 of the status list is the role and entry 3 the open mode; the role is
                // reused later to detect a logical standby.
                databaseRole = (String) dgResList.get(2);
                String openMode = (String) dgResList.get(3);
                if (databaseRole.equalsIgnoreCase("PRIMARY")) {
                } else {
                    isSecondaryRole = true;
                }

                if (!isSecondaryRole) {
                    if (msgLogCounter > 3 || (msgLogCounter == 0)) {
                        String msg = entity
                                + " will run only for  Data guard enabled Secondary Oracle database  ";
                        logToErrorFile("INFO :", msg, "targetHost:" + targetHost
                                + " reportingName :" + reportingName + " Port :"
                                + portNo + " SID :" + oraSid);
                        msgLogCounter = 0;
                    }
                    msgLogCounter++;
                    return;
                }
            } else {
                return;
            }
        } else {
            // With Data Guard disabled there is nothing to measure, so the run logs the throttled
            // message and returns.
            if (msgLogCounter > 3 || (msgLogCounter == 0)) {
                String msg = entity
                        + " will run only for  Data guard enabled Secondary Oracle database  ";
                logToErrorFile("INFO :", msg, "targetHost:" + targetHost
                        + " reportingName :" + reportingName + " Port :"
                        + portNo + " SID :" + oraSid);
                msgLogCounter = 0;
            }
            msgLogCounter++;
            return;
        }
        Connection c = null;
        Statement s = null;
        ResultSet rs = null;
        try {

            c = ConnectionManager.getConnection(entity, targetHost,
                    portNo, oraSid, username, password, debug);
            if (c == null) {
                String msg = "Connection is null " + "targetHost:" + targetHost
                        + " reportingName :" + reportingName + " Port :"
                        + portNo + " SID :" + oraSid;
                logToErrorFile("Error  :", entity, msg);
                return;
            }

            try {
                s = c.createStatement();
            } catch (Exception ce) {
                logToErrorFile(
                        "Error :",
                        "OraDgLogStatusTest Failed to Create Statement targetHost:"
                        + targetHost + " reportingName :" + reportingName
                        + " Port :" + portNo + " SID :" + oraSid, ce.toString());
                ce.printStackTrace();
                closeConn(c);
                return;
            }
            rs = s.executeQuery("select * from V$DATAGUARD_STATS");
            ArrayList oraDataGuardStatusList = new ArrayList();

            // Slot 0 is apply lag, slot 1 transport lag, slot 2 apply finish time and slot 3
            // estimated startup time. A slot keeps "0" when its row is missing or its value is
            // blank.
            oraDataGuardStatusList.add("0");
            oraDataGuardStatusList.add("0");
            oraDataGuardStatusList.add("0");
            oraDataGuardStatusList.add("0");
            String statName = "";
            String statValue = "";
            while (rs.next()) {
                statName = rs.getString(1);
                statValue = rs.getString(2);
                if (statName == null || statName.trim().length() <= 0) {
                    continue;
                }
                if (statName.equalsIgnoreCase("apply lag")) {
                    if (statValue != null && statValue.trim().length() > 0) {
                        oraDataGuardStatusList.set(0, statValue);
                    }
                } else if (statName.equalsIgnoreCase("transport lag")) {
                    if (statValue != null && statValue.trim().length() > 0) {
                        oraDataGuardStatusList.set(1, statValue);
                    }
                } else if (statName.equalsIgnoreCase("apply finish time")) {
                    if (statValue != null && statValue.trim().length() > 0) {
                        oraDataGuardStatusList.set(2, statValue);
                    }
                } else if (statName.equalsIgnoreCase("estimated startup time")) {
                    if (statValue != null && statValue.trim().length() > 0) {
                        oraDataGuardStatusList.set(3, statValue);
                    }
                }
            }
            // The JDBC objects are closed before parsing; the finally block closes them again,
            // which JDBC treats as a no-op for closed objects.
            closeRs(rs);
            closeStmt(s);
            closeConn(c);
            printOut("oraDataGuardStatusList :" + oraDataGuardStatusList);

            ArrayList gdStatListLocal = new ArrayList();
            double applyLag = 0;
            double transportLag = 0;
            double applyFinishTime = 0;
            double estimatedStartupTime = 0;
            double hourValue = 0;
            double minuteValue = 0;
            double secondsValue = 0;
            double dayValue = 0;
            ArrayList hourMinuteSecondsList = null;
            String hoursMinutesandSeconds = "";


            if (oraDataGuardStatusList != null
                    && oraDataGuardStatusList.size() > 0) {
                // The bound stops at size minus 1, so only slots 0 to 2 are parsed as intervals;
                // slot 3 is handled after the loop.
                for (int iLoader = 0; iLoader < oraDataGuardStatusList.size() - 1; iLoader++) {
                    String rrString = ((String) oraDataGuardStatusList
                            .get(iLoader));
                    printOut("line :" + rrString);
                    // A value without a leading "+", such as the default "0", sets its measure to
                    // -5 and clears the time part. getTokenizedValue then returns an empty list,
                    // the inner loop is skipped, and -5 stays.
                    if (!rrString.startsWith("+")) {
                        if (iLoader == 0) {
                            applyLag = -5;
                        }
                        if (iLoader == 1) {
                            transportLag = -5;
                        }
                        if (iLoader == 2) {
                            applyFinishTime = -5;
                        }
                        hoursMinutesandSeconds = "";
                    } else {
                        // interval format: +DD HH:MM:SS
                        StringTokenizer strToken = new StringTokenizer(
                                rrString, " ");
                        String days = "";
                        while (strToken.hasMoreElements()) {
                            days = strToken.nextToken();
                            if (days != null && days.trim().length() > 0
                                    && days.indexOf("+") > -1) {
                                days = days.substring(1, days.length());
                            }
                            dayValue = getDoubleValue(days);
                            // One day gives 1 * 1440 = 1440 minutes; a zero day count leaves 0.
                            if (dayValue != 0) {
                                estimatedStartupTime = (dayValue * DAYS_TO_MINUTES_CONVERSION);
                            } else {
                                estimatedStartupTime = dayValue;
                            }
                            hoursMinutesandSeconds = strToken.nextToken();
                            if (hoursMinutesandSeconds != null
                                    && hoursMinutesandSeconds.trim().length() > 0) {
                                hoursMinutesandSeconds = hoursMinutesandSeconds
                                        .trim();
                            }

                        }

                    }
                    //3:15:09
                    hourMinuteSecondsList = getTokenizedValue(hoursMinutesandSeconds);
                    printOut("hourMinuteSecondsList :" + hourMinuteSecondsList);
                    // Each pass reads positions 0 to 2, so the list needs three tokens, and every
                    // pass computes the same total.
                    for (int loop = 0; loop < hourMinuteSecondsList.size(); loop++) {
                        String hoursStr = (String) hourMinuteSecondsList.get(0);
                        if (hoursStr != null && hoursStr.trim().length() > 0) {
                            hourValue = getDoubleValue(hoursStr);
                            // Hours become minutes, so 03 becomes 180.
                            if (hourValue != 0) {
                                hourValue = (hourValue * HOURS_TO_MINUTES_CONVERSION);
                            }
                        }
                        String minutesStr = (String) hourMinuteSecondsList.get(1);
                        if (minutesStr != null && minutesStr.trim().length() > 0) {
                            minuteValue = getDoubleValue(minutesStr);
                        }
                        String seconds = (String) hourMinuteSecondsList.get(2);
                        if (seconds != null && seconds.trim().length() > 0) {
                            secondsValue = getDoubleValue(seconds);
                        }

                        // Seconds are parsed but not added, so the total is in minutes: "+01
                        // 03:15:09" gives 1440 + 180 + 15 = 1635.
                        double totalValue = (estimatedStartupTime + hourValue + minuteValue);
                        if (iLoader == 0) {
                            applyLag = totalValue;
                            printOut("applyLag :" + applyLag);
                        }
                        if (iLoader == 1) {
                            transportLag = totalValue;
                            printOut("transportLag :" + transportLag);
                        }
                        if (iLoader == 2) {
                            applyFinishTime = totalValue;
                            printOut("applyFinishTimeLag :" + applyFinishTime);
                        }

                    }
                }
                // The estimated startup time is parsed as a plain number: the default "0" gives 0,
                // a blank value gives -5, and a non-numeric string throws, which ends the run in
                // the catch below.
                estimatedStartupTime = getDoubleValue((String) oraDataGuardStatusList.get(3));
                printOut("secondsValue :" + estimatedStartupTime);
            }
            // A logical standby reports -5 for estimated startup time. Any other role reports the
            // value read.
            if (databaseRole.equalsIgnoreCase("LOGICAL STANDBY")) {
                estimatedStartupTime = -5;
            }
            // Measures are added in a fixed order: apply lag, transport lag, apply finish time,
            // estimated startup time.
            gdStatListLocal.add(new Double(applyLag));
            gdStatListLocal.add(new Double(transportLag));
            gdStatListLocal.add(new Double(applyFinishTime));
            gdStatListLocal.add(new Double(estimatedStartupTime));
            addNewMeasure(gdStatListLocal);
            printOut("Adding measurelist " + gdStatListLocal);
        } catch (Exception e) {
            e.printStackTrace();
            String msg = entity
                    + " Exception occured in  computeMeasures() "
                    + "targetHost:" + targetHost + " reportingName :"
                    + reportingName + " Port :" + portNo + " SID :" + oraSid;
            logToErrorFile("ERROR :", msg, e.toString());
        } finally {
            try {
                closeRs(rs);
                closeStmt(s);
                closeConn(c);
            } catch (Exception ce) {
            }
        }
    }

    /**
     * Always prints, with a timestamp.
     */
    public void printOut(String logString) {
        printOut(logString, true);
    }

    /**
     * Writes one console line tagged with reportingName, entity and the current time; with
     * printTime false it prints nothing.
     */
    public void printOut(String logString, boolean printTime) {
        if (printTime) {
            System.out.println(" >> [ " + reportingName + " ] : [ " + entity + " ] : [ " + mySDF.format(new Date())
                    + " ] : >> " + logString);
        }
    }

    /**
     * Logs with an ERROR label and a "reportingName : entity" prefix; the two methods below differ
     * only in the label.
     */
    public void putErrorMessageToLogfile(String message) {
        try {
            logToErrorFile("ERROR :", reportingName + " : " + entity, message);
        } finally {
        }
    }

    public void putInfoMessageToLogfile(String message) {
        try {
            logToErrorFile("INFO :", reportingName + " : " + entity, message);
        } finally {
        }
    }

    public void putWarningMessageToLogfile(String message) {
        try {
            logToErrorFile("WARNING :", reportingName + " : " + entity, message);
        } finally {
        }
    }

    /**
     * The full stack trace is captured as text for the log file, falling back to e.toString() if
     * capture fails; the console gets only the short form.
     */
    public void printOutStackTrace(String errMsg, Exception e) {
        String stackTrace = "[StackTrace] :" + errMsg + " :";
        String processParamTrace = null;
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            processParamTrace = stringWriter.toString();
            printWriter.close();
            stringWriter = null;
        } catch (Exception e2) {
            processParamTrace = e.toString();
        } finally {
            printOut(stackTrace + e.toString());
            putErrorMessageToLogfile(stackTrace + processParamTrace);
        }
    }

    /**
     * Null or blank input gives -5; non-numeric text throws NumberFormatException to the caller.
     */
    private double getDoubleValue(String rrString) {
        double rrValue = 0;
        if (rrString != null && rrString.trim().length() > 0) {
            rrValue = Double.parseDouble(rrString);
        } else {
            rrValue = -5;
        }
        return rrValue;
    }

    /**
     * Errors while closing are swallowed without output; clearing the parameter does not affect
     * the caller's reference.
     */
    private void closeRs(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (Exception ce) {
        } finally {
        }
    }

    /**
     * Close failures, including errors, are printed but not rethrown, so cleanup never interrupts
     * the caller.
     */
    private void closeStmt(Statement s) {
        try {
            if (s != null) {
                s.close();
                s = null;
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
        }
    }

    private void closeConn(Connection c) {
        try {
            if (c != null) {
                c.close();
                c = null;
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
        }
    }

    /**
     * Takes three tokens per pass, so "03:15:09" gives ["03","15","09"] and an empty string gives
     * an empty list; a token count that is not a multiple of three, such as "03:15", throws
     * NoSuchElementException.
     */
    private ArrayList getTokenizedValue(String sourceStr) {
        String rrString = "";
        ArrayList timeTokenList = new ArrayList();
        //3:15:09
        StringTokenizer strToken = new StringTokenizer(sourceStr, ":");
        while (strToken.hasMoreElements()) {
            timeTokenList.add(strToken.nextToken());
            timeTokenList.add(strToken.nextToken());
            timeTokenList.add(strToken.nextToken());
        }
        return timeTokenList;
    }

    /**
     * Builds the test from command-line parameters and runs one measurement with an empty table.
     */
    public static void main(String cat[]) {
        OraDgStatsTest oraTBSTest = new OraDgStatsTest(cat);
        Hashtable h = new Hashtable();
        oraTBSTest.computeMeasures(h);
    }
}
