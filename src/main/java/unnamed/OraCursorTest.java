/*
 * Collects two cursor measures from an Oracle instance. The first call, and each later call until
 * Oracle version details are found, checks Data Guard availability and the container and
 * multitenant flags. If Data Guard is enabled, a mounted non-primary database is skipped, and so
 * is the container root of a multitenant database. Otherwise the code opens a connection, runs
 * three queries on one statement, and hands the open-cursor count and a percentage to
 * addNewMeasure, in that order.
 */
package unnamed;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

/*
   *    This class collects Cursors Information for the particular SID.
   *    Required Grant select on v_$sysstat/v$sysstat, v_$open_cursors,
   *     v_$session, v_$parameter to Oracle_user to get open cursors stat.
   */

public class OraCursorTest extends GenericTest {
    private String oraSid;
    private String userName;
    private String userPasswd;
    /**
     * Column 2 is the open_cursors limit, which later becomes the divisor of the percentage;
     * column 1 is replaced by the queryStmt3 count whenever that query returns a row.
     */
    private static String queryStmt = " SELECT a.value,to_number(b.value)  FROM v$sysstat a, v$parameter b "
            + " WHERE a.name='opened cursors current' and b.name='open_cursors'";
    //Get open cursors count
    private static String queryStmt3 = "SELECT count(*) from v$open_cursor";
    /**
     * Only the third column is read, which is active plus inactive sessions that have a non-null
     * USERNAME.
     */
    private static String queryStmt2 = "SELECT x.user_active \"USER ACTIVE\", y.user_inactive \"USER INACTIVE\", "
            + "x.user_active + y.user_inactive \"TOTAL SESSION\" FROM ( SELECT COUNT(*) AS USER_ACTIVE "
            + "from v$session where status='ACTIVE' AND USERNAME IS NOT NULL) X, "
            + "(SELECT COUNT (*) AS USER_INACTIVE "
            + "from v$session where status='INACTIVE' AND USERNAME IS NOT NULL) Y";
    //Get active sessions and inactive sessions.
    long defValue = -1;
    private boolean isOracle12c = false;
    private boolean isCDB = false;
    /**
     * Throttles the CDB info message: it is logged when the counter is 0 or above 3, then reset to
     * 0 and incremented, so the message appears on one skipped run in every four (counter 0, then
     * 4).
     */
    private int msgLogCounter = 0;
    private boolean isMultitenantDb = false;
    private boolean isDataguardEnabled = false;
    /**
     * Stays true until version details are found, so the Data Guard and version checks repeat on
     * every run until they succeed.
     */
    private boolean isInitCheckNeeded = true;

    /**
     * Builds the test from command-line parameters and runs one measurement with an empty table.
     */
    public static void main(String cat[]) {
        OraCursorTest oraTBSTest = new OraCursorTest(cat);
        Hashtable h = new Hashtable();
        oraTBSTest.computeMeasures(h);
    }

    /**
     * A username, password or SID that is null, "NULL" or "none" (any case) becomes an empty
     * string; username falls back to the "user" parameter and the SID comes from "info".
     */
    public OraCursorTest(String oInfo[]) {
        super(oInfo);
        setMeasureCount(measureCount);
        userName = getValueForParam("username");
        if (userName == null)
            userName = getValueForParam("user");
        userPasswd = getValueForParam("password");
        oraSid = getValueForParam("info");

        if (userName == null || userName.equalsIgnoreCase("NULL")
                || userName.equalsIgnoreCase("none")) {
            userName = "";
        }
        if (userPasswd == null || userPasswd.equalsIgnoreCase("NULL")
                || userPasswd.equalsIgnoreCase("none")) {
            userPasswd = "";
        }
        if (oraSid == null || oraSid.equalsIgnoreCase("NULL")
                || oraSid.equalsIgnoreCase("none")) {
            oraSid = "";
        }
        setSid(oraSid);
        isNewDynamicInfoTest = true;
        // In passive mode, measures with no data report -5 instead of -1.
        if (isPassive) {
            defValue = -5;
        }
    }

    @Override
    public void computeMeasures(Hashtable h) {
        ResultSet rs = null;
        Connection c = null;
        Statement s = null;
        ArrayList measureList = new ArrayList();

        if (isInitCheckNeeded) {
            isDataguardEnabled = ConnectionManager.checkDataguardAvailability(entity, targetHost, portNo, oraSid, userName, userPasswd, debug, reportingName);
            ArrayList oraVerdetailList = new ArrayList();
            oraVerdetailList = ConnectionManager.getOracleVersionDetail(reportingName + ":" + oraSid);
            // The list must hold at least three entries: index 0 an Integer major version, index 1
            // the CDB flag and index 2 the multitenant flag, which is read only for version 12 or
            // later.
            if (oraVerdetailList != null && oraVerdetailList.size() > 2) {
                int majorVersion = ((Integer) oraVerdetailList.get(0)).intValue();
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
                String msg = "Failed to find the Oracle version detail for targetHost:" + targetHost + " reportingName :" + reportingName + " Port :" + portNo + " SID :" + oraSid;
                logToErrorFile("Error  :", entity, msg);
            }
        }

        if (isDataguardEnabled) {
            Hashtable dataGuardHash = ConnectionManager.getDataGuardStatus(entity, targetHost, portNo, oraSid, userName, userPasswd, debug, reportingName);
            if (dataGuardHash == null || dataGuardHash.size() == 0) {
                return;
            }
            // Entry 2 is the database role and entry 3 the open mode; a missing or empty status
            // ends the run with no measures.
            ArrayList dgResList = (ArrayList) dataGuardHash.get(reportingName + ":" + oraSid);
            if (dgResList != null && dgResList.size() > 0) {
                String databaseRole = (String) dgResList.get(2);
                String openMode = (String) dgResList.get(3);
                // a mounted standby database cannot be queried
                if (databaseRole.equalsIgnoreCase("PRIMARY") || !openMode.equalsIgnoreCase("MOUNTED")) {

                } else {
                    return;
                }
            } else {
                return;
            }
        }

        try {
            // A multitenant database that is a CDB is skipped, one that is not uses a service
            // connection, and a non-multitenant database uses a plain connection.
            if (isMultitenantDb) {
                if (isCDB) {
                    if (msgLogCounter > 3 || msgLogCounter == 0) {
                        String msg = "targetHost:" + targetHost + " reportingName :" + reportingName + " Port :" + portNo + " SID :" + oraSid;
                        logToErrorFile("INFO", "[OraCursorTest] doesnot run for CDB : ", msg);
                        msgLogCounter = 0;
                    }
                    msgLogCounter++;
                    return;
                }
                c = ConnectionManager.getOraServiceConn(entity, targetHost, portNo, oraSid, userName,
                        userPasswd, debug);
            } else {
                c = ConnectionManager.getConnection(entity, targetHost, portNo, oraSid, userName,
                        userPasswd, debug);
            }

            if (c == null) {
                String msg = "Connection is null " + "targetHost:" + targetHost + " reportingName :" + reportingName + " Port :" + portNo + " SID :" + oraSid;
                logToErrorFile("Error  :", entity, msg);
                return;
            }

            // If the statement cannot be created, the connection is closed and the run ends with
            // no measures.
            try {
                s = c.createStatement();
            } catch (Exception ce) {
                logToErrorFile("Error :", "OraCumLogonTest Failed to Create Statement " +
                        "reportingName :" + reportingName + " Port :" + portNo + " SID :" + oraSid, ce.toString());
                ce.printStackTrace();
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (Exception uace11) {
                }
                return;
            }

            rs = s.executeQuery(queryStmt);
            // Both values start at defValue, so they stay negative when a query returns no row; if
            // several rows come back, the last one wins.
            double mesureValue = defValue;
            double mesureValue1 = defValue;
            double totalSession = 0;
            while (rs.next()) {
                mesureValue = rs.getDouble(1);
                mesureValue1 = rs.getDouble(2);
            }
            rs.close();
            rs = null;
            rs = s.executeQuery(queryStmt2);

            while (rs.next()) {
                totalSession = rs.getDouble(3);
            }
            rs.close();
            rs = null;

            // Overwrites the first value with the number of rows in v$open_cursor.
            rs = s.executeQuery(queryStmt3);
            while (rs.next()) {
                mesureValue = rs.getDouble(1);

            }
            rs.close();
            rs = null;

            s.close();
            s = null;
            c.close();
            c = null;

            // A negative count is reported as defValue.
            if (mesureValue < 0) {
                measureList.add(new Double(defValue));
            } else {
                measureList.add(new Double(mesureValue));
            }
            // The percentage is count * 100 / (limit * sessions); for example, 300 cursors with a
            // limit of 300 and 10 sessions give 300*100/(300*10) = 10. A zero limit gives 0, and
            // zero sessions leave val at 0.
            if (mesureValue1 < 0 || mesureValue < 0) {
                measureList.add(new Double(defValue));
            } else if (mesureValue1 == 0) {
                measureList.add(new Double(0));
            } else {
                double val = 0;
                if (totalSession > 0) {
                    val = ((double) mesureValue * 100 / ((double) mesureValue1 * (double) totalSession));
                }

                measureList.add(new Double(val));
            }
            addNewMeasure(measureList);
            measureList = null;
        } catch (Exception aex) {
            logToErrorFile("Error :", "OraCumLogonTest " +
                    "computeMeasure() targetHost:" + targetHost + " reportingName :" + reportingName + " Port :" + portNo + " SID :" + oraSid, aex.toString());
            aex.printStackTrace();
            errorMsg = new String("Exception while executing  OraCursorTest for target: " + targetHost);
        } finally {
            // On the success path these references are already null, so only resources left open
            // by an exception are closed here; close errors are ignored.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ige) {
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (Exception ige) {
                }
            }
            try {
                c.close();
            } catch (Exception ige) {
            }
        }
    }
}
