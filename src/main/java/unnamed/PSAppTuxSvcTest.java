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
 * Reports, for each service of a Tuxedo application, its availability and the
 * rate of requests done since the previous run.
 * <P>
 * The data is read from the application's ".psc" file in the agent config
 * directory, which is rewritten periodically by an external writer. The
 * ".write.loc" and ".read.loc" lock files keep the writer and the reader from
 * using the file at the same time.
 * </P>
 */

public class PSAppTuxSvcTest extends GenericTest {

    // Stores number of measures this test should compute and report to server.
    int i_measureCnt = 2;

    /** Lines read from the data file */
    private ArrayList al_fileData;

    /**
     * Reported as the request rate when it cannot be computed: on the first run, when there is no
     * earlier data for a service, or when the count went down.
     */
    private Double D_minusOne = new Double(-1);
    /**
     * Availability for a service whose status is exactly "AVAIL"; any other status gives D_zero.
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
    public PSAppTuxSvcTest(String s_ipArr[]) {
        super(s_ipArr);

        // Two values per service: availability, then the rate of requests done since the previous
        // run.
        setMeasureCount(i_measureCnt);

        // Remove a read lock left behind by an earlier run that ended
        // abruptly.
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
        String s_appName = getValueForParam("APPNAME");

        // A new list each run, so a failed read cannot bring back lines from an earlier run.
        al_fileData = new ArrayList();

        readFile(s_appName);

        Properties p_curr = getMetrics();
        double d_totReqDone = 0;

        if (p_curr == null || p_curr.size() == 0) {
            // No metrics could be read from the data file
            logToErrorFile("Error", "PSAppTuxSvcTest",
                    "Could not get service metrics for app - " + s_appName);
        } else {

            double d_currReqDone, d_prevReqDone;

            ArrayList al_custom;
            Properties p_svrProps, p_qProps;
            String s_status;

            // The first time, set all the prev and curr to the current

            if (p_prev == null) {

                for (Enumeration en_svrKeys = p_curr.keys(); en_svrKeys
                        .hasMoreElements();) {

                    String s_svrKey = (String) en_svrKeys.nextElement();
                    p_svrProps = (Properties) p_curr.get(s_svrKey);
                    // STATUS is always set by getMetrics, so it is never null here.
                    s_status = p_svrProps.getProperty("STATUS");

                    al_custom = new ArrayList();

                    // No other value, just make up the operational state from
                    // the status and set the other value to -1, meaning the
                    // data is not available
                    if (s_status.equals("AVAIL")) {
                        al_custom.add(D_hundredPercent);
                    } else {
                        al_custom.add(D_zero);
                    }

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
                // Looked up by the same composite key as in the current data; a service that is
                // new this run gets null.
                p_qProps = (Properties) p_prev.get(s_svrKey);

                if (p_svrProps == null || p_svrProps.size() == 0) {
                    // No data for this service, so all values are reported as
                    // not available
                    al_custom = new ArrayList();
                    al_custom.add(D_minusOne);
                    al_custom.add(D_minusOne);
                    addNewMeasure(s_svrKey, al_custom);
                    continue;
                } else {

                    // A service absent from the previous data gets no rate this run, but it is
                    // part of the baseline for the next.
                    if ((p_qProps == null) || (p_qProps.size() == 0)) {
                        // No previous data for this service, so only the
                        // status can be reported
                        al_custom = new ArrayList();
                        s_status = p_svrProps.getProperty("STATUS");
                        if (s_status.equals("AVAIL")) {
                            al_custom.add(D_hundredPercent);
                        } else {
                            al_custom.add(D_zero);
                        }

                        al_custom.add(D_minusOne);
                        addNewMeasure(s_svrKey, al_custom);
                        continue;
                    }

                    s_status = p_svrProps.getProperty("STATUS");

                    // No try block here: a REQDONE that is not a number throws out of
                    // computeMeasures before p_prev is updated.
                    d_currReqDone = Double.parseDouble(p_svrProps
                            .getProperty("REQDONE"));
                    d_prevReqDone = Double.parseDouble(p_qProps
                            .getProperty("REQDONE"));
                    double tmp = d_currReqDone - d_prevReqDone;
                    // A drop in the count, such as a counter reset, gives -1. A difference of 0
                    // gives a rate of 0. For example, 1500 - 900 over 300 seconds gives 2.0 per
                    // second.
                    if (tmp > -1) {
                        d_totReqDone = tmp / timeSinceLastTest;
                    } else {
                        d_totReqDone = -1;
                    }

                    al_custom = new ArrayList();
                    if (s_status.equals("AVAIL")) {
                        al_custom.add(D_hundredPercent);
                    } else {
                        al_custom.add(D_zero);
                    }

                    al_custom.add(new Double(d_totReqDone));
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
     * Reads the ".psc" file of the given application into al_fileData while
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

        String s_fileName = configInfo.egAgentConfigDir + s_appName + ".psc";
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
                                "PSAppTuxSvcTest",
                                "Waited too long to read the file but it still locked. "
                                        + "Giving up....");
                        // Returns before the read lock is taken. al_fileData stays empty and the
                        // run reports no services.
                        return;
                    }

                } catch (Exception e) {

                }
            }

            // Take the read lock
            File f_rdLock = new File(s_rdFileName);
            // createNewFile is atomic, so only one holder of the read lock at a time; this loop
            // has no timeout.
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
                    logToErrorFile("ERROR", "PSAppTuxSvcTest",
                            "File to be read - " + s_appName
                                    + ".psc - is not getting updated.");

                    if (f_rdLock.exists())
                        f_rdLock.delete();
                    return;
                }

                BufferedReader fin;
                fin = new BufferedReader(new InputStreamReader(
                        new FileInputStream(s_fileName)));

                while ((s_inBuffer = fin.readLine()) != null) {
                    System.out.println(s_inBuffer);
                    al_fileData.add(s_inBuffer);
                }
                // If readLine throws, the read lock file is removed in the catch block below.
                fin.close();

                if (f_rdLock.exists())
                    f_rdLock.delete();

            } else {
                logToErrorFile("ERROR", "PSAppTuxSvcTest", "File to be read - "
                        + s_appName + ".psc - does not exists.");
                if (f_rdLock.exists())
                    f_rdLock.delete();
                return;
            }

        } catch (Exception e) {
            if (b_rdLocked)
                new File(s_rdFileName).delete();
            e.printStackTrace();
        }
        return;
    }

    /**
     * Parses the lines read from the data file into a Properties object keyed
     * by service. Returns null if no lines were read.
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
            // A remaining line with fewer than eight space-separated tokens is skipped.
            StringTokenizer st = new StringTokenizer(s_line, " ");
            if (st.countTokens() < 8) {
                continue;
            }

            // The first field is used without any "+" suffix
            String s_field1 = st.nextToken();
            // "svc+x" becomes "svc". Without this, the same service with different suffixes would
            // get different keys.
            if (s_field1.indexOf("+") != -1) {
                s_field1 = s_field1.substring(0, s_field1.indexOf("+"));
            }

            st.nextToken();
            String s_field3 = st.nextToken();
            st.nextToken();
            String s_field5 = st.nextToken();
            String s_field6 = st.nextToken();
            // REQDONE is a running count; computeMeasures turns the difference between two runs
            // into a rate.
            String s_doneCnt = st.nextToken();
            String s_status = st.nextToken();

            // Key is made of the sixth, third, first and fifth fields
            String s_svrKey = s_field6 + "_" + s_field3 + "_" + s_field1 + "_"
                    + s_field5;

            Properties p_values = new Properties();
            p_values.setProperty("STATUS", s_status);
            p_values.setProperty("REQDONE", s_doneCnt);

            // A later line with the same key replaces an earlier one.
            pResult.put(s_svrKey, p_values);

        }

        return pResult;
    }

}
