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
 * Reports, for each queue of a Tuxedo application, the number of servers on
 * the queue and the amount of queued work.
 * <P>
 * The data is read from the application's ".pq" file in the agent config
 * directory, which is rewritten periodically by an external writer. The
 * ".write.loc" and ".read.loc" lock files keep the writer and the reader from
 * using the file at the same time.
 * </P>
 */

public class PSAppTuxQTest extends GenericTest {

    // Stores number of measures this test should compute and report to server.
    int i_measureCnt = 2;

    /** Lines read from the data file */
    private ArrayList al_fileData;

    /**
     * Shared placeholder reported for each value of a queue whose entry holds no data, meaning the
     * value is not available.
     */
    private Double D_minusOne = new Double(-1);

    /**
     * Divisor that turns the millisecond timestamps of Date and File.lastModified into whole
     * seconds.
     */
    private static final long msPerSecond = 1000;

    /**
     * Constructor has to call setMeasureCount to set the number of measures it
     * will be reporting for the child tests. Do any other initialization
     * required for this test.
     */
    public PSAppTuxQTest(String s_ipArr[]) {
        super(s_ipArr);

        // Two values per queue: the number of servers on it and the work queued, in that order.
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
        // The application name chooses every file this test uses: the data file and both lock
        // files in the agent config directory.
        String s_appName = getValueForParam("APPNAME");

        // A new list each run, so lines from an earlier run are never parsed again when this run's
        // read fails or gives up.
        al_fileData = new ArrayList();

        readFile(s_appName);

        Properties p_curr = getMetrics();

        if (p_curr == null || p_curr.size() == 0) {
            // No metrics could be read from the data file
            logToErrorFile("Error", "PSAppTuxQTest",
                    "Could not get service metrics for app - " + s_appName);
        } else {

            ArrayList al_custom;
            Properties p_qProps;
            double d_noOfSvrsOnQ, d_wkQueued;
            // Both values start at -1, so a queue whose numbers cannot be parsed reports -1 rather
            // than a figure from another queue.
            d_noOfSvrsOnQ = d_wkQueued = -1;

            for (Enumeration en_svrKeys = p_curr.keys(); en_svrKeys
                    .hasMoreElements();) {

                String s_qKey = (String) en_svrKeys.nextElement();
                p_qProps = (Properties) p_curr.get(s_qKey);

                if (p_qProps == null || p_qProps.size() == 0) {
                    // No data for this queue, so both values are reported as
                    // not available
                    al_custom = new ArrayList();
                    al_custom.add(D_minusOne);
                    al_custom.add(D_minusOne);
                    addNewMeasure(s_qKey, al_custom);
                    continue;
                } else {

                    // Reset for each queue; without it a parse failure here would report the
                    // previous queue's values.
                    d_noOfSvrsOnQ = d_wkQueued = -1; // reset
                    try {
                        // If NOOFSVRSONQ parses but WKQUEUED does not, the first value is kept and
                        // only the second stays -1.
                        d_noOfSvrsOnQ = Double.parseDouble(p_qProps
                                .getProperty("NOOFSVRSONQ"));
                        d_wkQueued = Double.parseDouble(p_qProps
                                .getProperty("WKQUEUED"));
                    } catch (Exception e) {
                    }

                    al_custom = new ArrayList();
                    al_custom.add(new Double(d_noOfSvrsOnQ));
                    al_custom.add(new Double(d_wkQueued));
                    addNewMeasure(s_qKey, al_custom);

                }

            }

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
     * Reads the ".pq" file of the given application into al_fileData while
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

        String s_fileName = configInfo.egAgentConfigDir + s_appName + ".pq";

        try {
            File f_wrLock = new File(s_wrFileName);
            int i_totalTime = 0;

            // Wait for the writer to release its lock, giving up after the
            // timeout
            while (f_wrLock.exists()) {
                try {
                    System.out
                            .println("The program is writing the file that i am supposed to read. So waiting for it to finish....");
                    // The sleep and the counter add up to the timeout; time spent on the check and
                    // the print is not counted.
                    Thread.sleep(50); // milli-seconds
                    i_totalTime += 50;
                    if (i_totalTime >= i_totalTimeOut) {
                        logToErrorFile(
                                "ERROR",
                                "PSAppTuxQTest",
                                "Waited too long to read the file but it still locked. "
                                        + "Giving up....");
                        // Returns before the read lock is taken, so nothing needs deleting.
                        // al_fileData stays empty and the run reports no queues.
                        return;
                    }

                } catch (Exception e) {
                }
            }

            // Take the read lock
            File f_rdLock = new File(s_rdFileName);
            // createNewFile is atomic and fails while the read lock exists, so this spins every 10
            // ms with no timeout until the lock can be taken.
            while (f_rdLock.createNewFile() == false) {
                try {
                    Thread.sleep(10); // milli-seconds
                } catch (Exception e) {
                }
            }

            File f_readFile = new File(s_fileName);
            if (f_readFile.exists()) {

                // lastModified is in milliseconds since the epoch, the same scale as Date.getTime.
                long time = f_readFile.lastModified();

                // The file is stale if it is older than twice the test
                // interval
                if (getDiffInSeconds(new Date(), new Date(time)) > 2
                        * timeSinceLastTest) {
                    // With a 300-second interval, a file last changed more than 600 seconds ago is
                    // rejected and this run reads no lines.
                    logToErrorFile("ERROR", "PSAppTuxQTest", "File to be read - " + s_appName
                            + ".pq - is not getting updated.");

                    if (f_rdLock.exists())
                        f_rdLock.delete();
                    return;
                }

                BufferedReader fin = null;
                try {
                    fin = new BufferedReader(new InputStreamReader(
                            new FileInputStream(s_fileName)));

                    while ((s_inBuffer = fin.readLine()) != null) {
                        System.out.println(s_inBuffer);
                        al_fileData.add(s_inBuffer);
                    }
                } finally {
                    // The stream is closed and the read lock removed even if reading fails.
                    if (fin != null)
                        fin.close();

                    if (f_rdLock.exists())
                        f_rdLock.delete();
                }

            } else {
                logToErrorFile("ERROR", "PSAppTuxQTest", "File to be read - "
                        + s_appName + ".pq - does not exists.");
                if (f_rdLock.exists())
                    f_rdLock.delete();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Parses the lines read from the data file into a Properties object keyed
     * by queue. Returns null if no lines were read.
     */
    private Properties getMetrics() {
        Properties pResult = null;

        // Null tells the caller that nothing was read, whether the file was missing, stale or
        // locked.
        if ((al_fileData == null) || (al_fileData.size() == 0)) {

            return pResult;
        }

        pResult = new Properties();

        for (int cnt = 0; cnt < al_fileData.size(); cnt++) {

            String s_line = (String) al_fileData.get(cnt);

            // Lines starting with ">" or "-", and empty lines, are skipped; every other line must
            // hold at least seven space-separated tokens.
            if (s_line.startsWith(">") || s_line.startsWith("-")
                    || s_line.equals("")) {
                continue;
            }
            StringTokenizer st = new StringTokenizer(s_line, " ");

            // A line with fewer than seven tokens is skipped.
            if (st.countTokens() < 7) {
                continue;
            }
            String s_field1 = st.nextToken();
            String s_field2 = st.nextToken();
            String s_noOfSvrsOnQ = st.nextToken();
            // The fourth and sixth tokens are read only to move past them.
            st.nextToken();
            String s_wkQueued = st.nextToken();
            st.nextToken();
            String s_field7 = st.nextToken();

            // Key is made of the seventh, first and second fields
            String s_qKey = s_field7 + "_" + s_field1 + "_" + s_field2;

            Properties p_values = new Properties();
            p_values.setProperty("NOOFSVRSONQ", s_noOfSvrsOnQ);
            p_values.setProperty("WKQUEUED", s_wkQueued);

            // Lines giving the same key overwrite each other; the last one in the file wins.
            pResult.put(s_qKey, p_values);

        }

        return pResult;
    }

}
