package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reports, for each server of a Tuxedo application, its availability, the
 * rate of requests done and the change in load done since the previous run.
 * <P>
 * The data is read from the application's ".psr" file in the agent config
 * directory, which is rewritten periodically by an external writer. The
 * ".write.loc" and ".read.loc" lock files keep the writer and the reader from
 * using the file at the same time.
 * </P>
 */

public class PSAppTuxSvrTest extends GenericTest {

    // Stores number of measures this test should compute and report to server.
    int i_measureCnt = 3;

    /** Lines read from the data file */
    private ArrayList al_fileData;

    /**
     * Reported for each value of a server whose entry holds no data, meaning the value is not
     * available.
     */
    private Double D_minusOne = new Double(-1);
    /**
     * Here availability is 100 for any non-empty STATUS, not only "AVAIL". getMetrics never stores
     * an empty token, so every parsed server shows 100.
     */
    private Double D_hundredPercent = new Double(100);
    private Double D_zero = new Double(0);

    private static final long msPerSecond = 1000;

    /** Metrics of the previous run */
    private Properties p_prev;

    /**
     * Constructor has to call setMeasureCount to set the number of measures it
     * will be reporting for the child tests. Do any other initialization
     * required for this test.
     */
    public PSAppTuxSvrTest(String s_ipArr[]) {
        super(s_ipArr);

        System.out.println("[PSAppTuxSvrTest] constructor");
        System.out.println("[PSAppTuxSvrTest] i_measureCnt");
        // Three values per server: availability, request rate, then change in load done.
        setMeasureCount(i_measureCnt);

        // Remove a read lock left behind by an earlier run that ended abruptly.
        clearLocFile();
    }

    /**
     * Deletes the read lock file of this application, if present.
     */
    private void clearLocFile() {

        try {
            String s_appName = getValueForParam("APPNAME");

            String s_rdFileName = configInfo.egAgentConfigDir + s_appName
                    + ".read.loc";
            File f_rdLock = new File(s_rdFileName);

            if (f_rdLock.exists()) {
                f_rdLock.delete();
            }

        } catch (Exception e) {

        }

    }

    @Override
    public void computeMeasures(Hashtable gpHash) {

        System.out.println("[PSAppTuxSvrTest] compute measures:" + getValueForParam("APPNAME"));
        String s_appName = getValueForParam("APPNAME");

        // A new list each run, so a failed read cannot bring back lines from an earlier run.
        al_fileData = new ArrayList();

        readFile(s_appName);

        Properties p_curr = getMetrics();
        double d_totReqDone = 0;
        double d_totBusy = 0;

        if (p_curr == null || p_curr.size() == 0) {
            // No metrics could be read from the data file
            logToErrorFile("Error", "PSAppTuxSvrTest",
                    "Could not get service metrics for app - " + s_appName);
        } else {

            double d_currReqDone, d_currLoadDone, d_prevReqDone, d_prevLoadDone;

            ArrayList al_custom;
            Properties p_svrProps, p_qProps;
            String s_status;

            // The first time, set all the prev and curr to the current

            if (p_prev == null) {

                for (Enumeration en_svrKeys = p_curr.keys(); en_svrKeys
                        .hasMoreElements();) {

                    String s_svrKey = (String) en_svrKeys.nextElement();
                    p_svrProps = (Properties) p_curr.get(s_svrKey);
                    s_status = p_svrProps.getProperty("STATUS");

                    al_custom = new ArrayList();

                    // No other value, just make up the operational state from
                    // the status and set the other values to -1, meaning the
                    // data is not available
                    if (!s_status.equals("")) {
                        al_custom.add(D_hundredPercent);
                    } else {
                        al_custom.add(D_zero);
                    }

                    al_custom.add(D_minusOne);
                    al_custom.add(D_minusOne);

                    addNewMeasure(s_svrKey, al_custom);

                }
                // Make sure the prev == curr
                p_prev = p_curr;
                return;

            }

            // So here, the prev data exists and hence we diff it with the
            // current data

            for (Enumeration en_svrKeys = p_curr.keys(); en_svrKeys
                    .hasMoreElements();) {

                String s_svrKey = (String) en_svrKeys.nextElement();
                p_svrProps = (Properties) p_curr.get(s_svrKey);
                // Null for a server that is new this run; it then gets no rates until the next
                // run.
                p_qProps = (Properties) p_prev.get(s_svrKey);

                if (p_svrProps == null || p_svrProps.size() == 0) {
                    // No data for this server, so all values are reported as
                    // not available
                    al_custom = new ArrayList();
                    al_custom.add(D_minusOne);
                    al_custom.add(D_minusOne);
                    al_custom.add(D_minusOne);
                    addNewMeasure(s_svrKey, al_custom);
                    continue;
                } else {

                    if ((p_qProps == null) || (p_qProps.size() == 0)) {
                        // No previous data for this server, so only the
                        // status can be reported
                        al_custom = new ArrayList();
                        s_status = p_svrProps.getProperty("STATUS");
                        if (!s_status.equals("")) {
                            al_custom.add(D_hundredPercent);
                        } else {
                            al_custom.add(D_zero);
                        }

                        al_custom.add(D_minusOne);
                        al_custom.add(D_minusOne);
                        addNewMeasure(s_svrKey, al_custom);
                        continue;
                    }

                    System.out
                            .println("--------- for APPNAME = " + s_appName
                                    + " and INFO = " + s_svrKey + " -------");

                    s_status = p_svrProps.getProperty("STATUS");

                    // Reset for each server so that values from one server do not carry into the
                    // printout of another.
                    d_currReqDone = d_currLoadDone = d_prevReqDone = d_prevLoadDone = 0; // reset
                    // -5 marks a value that could not be computed. It stays -5 when the count went
                    // down by one or more, for example a counter reset.
                    d_totReqDone = -5;

                    // Values that cannot be parsed are reported as -5
                    try {
                        d_currReqDone = Double.parseDouble(p_svrProps
                                .getProperty("REQDONE"));
                        d_prevReqDone = Double.parseDouble(p_qProps
                                .getProperty("REQDONE"));
                        double tmp = d_currReqDone - d_prevReqDone;
                        if (tmp > -1) {
                            // For example, 1500 - 900 over 300 seconds gives 2.0 per second.
                            d_totReqDone = tmp / timeSinceLastTest;
                        }
                    } catch (Exception e) {
                        System.out
                                .println("Opps!!! got into trouble for "
                                        + s_svrKey + " App = " + s_appName);
                        d_totReqDone = -5;
                    }

                    double tmp = -1;

                    // Parsed apart from REQDONE, so a bad LOADDONE does not lose a valid request
                    // rate, and the other way round.
                    try {
                        d_currLoadDone = Double.parseDouble(p_svrProps
                                .getProperty("LOADDONE"));
                        d_prevLoadDone = Double.parseDouble(p_qProps
                                .getProperty("LOADDONE"));

                        tmp = d_currLoadDone - d_prevLoadDone;
                        // Load done is reported as a raw difference between two runs, not divided
                        // by the interval as the request rate is.
                        d_totBusy = tmp;

                        // A negative difference, for example after a counter reset, is reported as
                        // -5 rather than as negative work.
                        if (d_totBusy < 0)
                            d_totBusy = -5;
                    } catch (Exception e) {
                        System.out
                                .println("Opps!!! got into trouble for "
                                        + s_svrKey + " App = " + s_appName);
                        d_totBusy = -5;
                    }

                    System.out.println("d_currReqDone = " + d_currReqDone);
                    System.out.println("d_prevReqDone = " + d_prevReqDone);
                    System.out.println("d_currLoadDone = " + d_currLoadDone);
                    System.out.println("d_prevLoadDone = " + d_prevLoadDone);

                    System.out
                            .println("******* for APPNAME = " + s_appName
                                    + " *****");

                    al_custom = new ArrayList();
                    if (!s_status.equals("")) {
                        al_custom.add(D_hundredPercent);
                    } else {
                        al_custom.add(D_zero);
                    }

                    al_custom.add(new Double(d_totReqDone));
                    al_custom.add(new Double(d_totBusy));
                    addNewMeasure(s_svrKey, al_custom);

                }

            }

            // Now over write the prev to the current
            p_prev = p_curr;
            return;
        }

    }

    /**
     * Returns the absolute difference between two dates in whole seconds.
     */
    private long getDiffInSeconds(Date d_first, Date d_second) {

        // Both arguments must be non-null. The result is never negative, whichever date is later.
        long l_timeStamp1 = d_first.getTime();
        long l_timeStamp2 = d_second.getTime();
        long DiffInSeconds = -1;

        // Integer division truncates, so 2999 ms gives 2 seconds, not 3.
        if ((l_timeStamp1 - l_timeStamp2) >= 0)
            DiffInSeconds = (l_timeStamp1 - l_timeStamp2) / msPerSecond;
        else
            DiffInSeconds = (l_timeStamp2 - l_timeStamp1) / msPerSecond;

        return (DiffInSeconds);

    }

    /**
     * Reads the ".psr" file of the given application into al_fileData while
     * holding the read lock.
     */
    private void readFile(String s_appName) {
        String s_rdFileName = configInfo.egAgentConfigDir + s_appName
                + ".read.loc";
        String s_wrFileName = configInfo.egAgentConfigDir + s_appName
                + ".write.loc";
        String s_inBuffer = "";
        // With 50 ms sleeps, this allows about 20 checks of the write lock before giving up.
        int i_totalTimeOut = 1000; // milli-seconds

        String s_fileName = configInfo.egAgentConfigDir + s_appName + ".psr";
        boolean b_rdLocked = false;

        try {
            File f_wrLock = new File(s_wrFileName);
            int i_totalTime = 0;

            // Wait for the writer to release its lock, giving up after the
            // timeout
            while (f_wrLock.exists()) {
                try {
                    System.out
                            .println("The program is writing the file that i am supposed to read. So waiting for it to finish....");
                    Thread.sleep(50); // milli-seconds
                    i_totalTime += 50;
                    if (i_totalTime >= i_totalTimeOut) {
                        logToErrorFile(
                                "INFO",
                                "PSAppTuxSvrTest",
                                "Waited too long to read the file but it still locked. "
                                        + "Giving up....");
                        // Returns before the read lock is taken; the run then reports no servers.
                        return;
                    }

                } catch (Exception e) {

                }
            }

            // Take the read lock
            File f_rdLock = new File(s_rdFileName);
            // createNewFile is atomic; this loop has no timeout.
            while (f_rdLock.createNewFile() == false) {
                try {
                    Thread.sleep(10); // milli-seconds
                } catch (Exception e) {
                }
            }
            b_rdLocked = true;

            File f_readFile = new File(s_fileName);
            if (f_readFile.exists()) {

                long time = f_readFile.lastModified();

                // The file is stale if it is older than twice the test
                // interval
                if (getDiffInSeconds(new Date(), new Date(time)) > 2
                        * timeSinceLastTest) {
                    logToErrorFile("ERROR", "PSAppTuxSvrTest",
                            "File to be read - " + s_appName
                                    + ".psr - is not getting updated.");

                    if (f_rdLock.exists())
                        f_rdLock.delete();
                    return;
                }

                BufferedReader fin;
                fin = new BufferedReader(new InputStreamReader(
                        new FileInputStream(s_fileName)));

                while ((s_inBuffer = fin.readLine()) != null) {
                    System.out.println("S_LINE = " + s_inBuffer);
                    al_fileData.add(s_inBuffer);
                }
                // If readLine throws, the read lock file is removed in the catch below.
                fin.close();

                if (f_rdLock.exists())
                    f_rdLock.delete();

            } else {
                logToErrorFile("ERROR", "PSAppTuxSvrTest", "File to be read - "
                        + s_appName + ".psr - does not exists.");
                if (f_rdLock.exists())
                    f_rdLock.delete();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (b_rdLocked)
                new File(s_rdFileName).delete();
        }
        return;
    }

    /**
     * Parses the lines read from the data file into a Properties object keyed
     * by server. Returns null if no lines were read.
     */
    private Properties getMetrics() {
        Properties pResult = null;

        if ((al_fileData == null) || (al_fileData.size() == 0)) {

            return pResult;
        }

        pResult = new Properties();

        for (int cnt = 0; cnt < al_fileData.size(); cnt++) {

            String s_line = (String) al_fileData.get(cnt);

            if (s_line.startsWith(">") || s_line.startsWith("-")
                    || s_line.equals("")) {
                continue;
            }
            // A remaining line with fewer than seven tokens, or eight when the status is written
            // after a separate "(", is skipped.
            StringTokenizer st = new StringTokenizer(s_line, " ");
            if (st.countTokens() < 7) {
                continue;
            }

            String s_field1 = st.nextToken();
            st.nextToken();
            st.nextToken();
            String s_field4 = st.nextToken();

            String s_doneCnt = st.nextToken();
            String s_load = st.nextToken();
            // StringTokenizer never returns an empty token, so the status is never empty here.
            String s_status = st.nextToken();

            // A "(" token is followed by the actual status
            if (s_status.equals("(")) {
                // A line with "( NAME" stores "NAME". Any token after the status is ignored.
                if (!st.hasMoreTokens()) {
                    continue;
                }
                s_status = st.nextToken();
            }

            // Key is made of the first and fourth fields
            String s_svrKey = s_field1 + "_" + s_field4;

            Properties p_values = new Properties();
            p_values.setProperty("STATUS", s_status);
            p_values.setProperty("REQDONE", s_doneCnt);
            p_values.setProperty("LOADDONE", s_load);

            System.out.println("s_reqDone = " + s_doneCnt);
            System.out.println("s_status = " + s_status);
            System.out.println("s_LoadDone = " + s_load);

            pResult.put(s_svrKey, p_values);

        }

        return pResult;
    }

}
