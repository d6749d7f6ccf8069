package com.eg.jtm;

import com.eg.apm.APMUtils;

import java.util.ArrayList;

/**
 * Node.js twin of URLPatternData: per-pattern accumulator of request timings and bounded top-N
 * lists of slow, error, stalled and healthy entries, kept separately for "Web" and "Thread"
 * groups; every list stays null until its first entry arrives.
 */
public final class NodeURLPatternData {
    /**
     * pName appears only in the log lines.
     */
    String pName;
    // This flag determines whether this balance has had an update
    boolean modified = false;

    // n+0 is overall wall clock time (For HTTP Servlet Requests)
    // n+1 is wall clock time for Slow URLS
    // n+2 is wall clock time for Errors URLS
    // n+3 is wall clock time for Stalled URLS
    // n+4 is SQL time
    // n+5 is wall clock time for URLs that qualify as aggregation
    // n+6 is wall clock time for Slow URLS that qualify as agg
    // n+7 is wall clock time for Error URLS that qualify as agg
    // n+8 is wall clock time for Stalled URLS that qualify as agg
    // n+9 is overall CPU Time (For HTTP Servlet Requests)
    // n+10 is overall block Time (For HTTP Servlet Requests)
    // n+11 is overall wait Time (For HTTP Servlet Requests)
    public double sumOf[];

    // n+0 is number of HTTPSRVLT Requests
    // n+1 is number of Slow URLS
    // n+2 is number of Errors URLS
    // n+3 is number of Stalled URLS
    // n+4 is number of SQLS
    // n+5 is number of URLs that qualify as aggregation
    // n+6 is number of Slow URLS that qualify as agg
    // n+7 is number of Error URLS that qualify as agg
    // n+8 is number of Stalled URLS that qualify as agg
    // n+9 is number of CPU time samples
    // n+10 is number of block time samples
    // n+11 is number of wait time samples
    public double numOf[];
    /**
     * Lists are created on their first entry and reset to null by the clean methods, so null means
     * empty.
     */
    private ArrayList<NodeMethodInfo> SlowURLsList = null;
    private ArrayList<NodeMethodInfo> ErrorURLsList = null;
    private ArrayList<NodeMethodInfo> AllURLsList = null;
    private ArrayList<NodeMethodInfo> HealthyTHREADList = null;
    private ArrayList<NodeMethodInfo> SlowTHREADsList = null;
    private ArrayList<NodeMethodInfo> ErrorTHREADsList = null;
    private ArrayList<NodeMethodInfo> StalledURLsList = null;
    private ArrayList<NodeMethodInfo> StalledTHREADsList = null;
    protected static String logPrefix = "NodeURLPatternData";
    protected static String loggerDispStr = "[" + logPrefix + "]";
    final static double defaultValue = 0.0;
    NodePropsManager propsManager;

    public NodeURLPatternData(String pName, NodePropsManager propsManager) {
        this.pName = pName;
        modified = false;
        this.propsManager = propsManager;
        // 9 slots until the Node.js agent reports that it tracks CPU, block and wait time, 12
        // after that (see updateThreadTimingHashtables).
        int subCompNameLength = propsManager.getSubCompNameLength();
        // updateHashtables writes slots 0 to 8 without a bounds check, so a length below 9 makes
        // those updates throw ArrayIndexOutOfBoundsException.
        sumOf = new double[subCompNameLength];
        numOf = new double[subCompNameLength];
    }

    /**
     * The getters return the live list or null, not a copy, so entries added later show up in a
     * list already handed out.
     */
    public ArrayList<NodeMethodInfo> getAllURLsList() {
        return AllURLsList;
    }

    public ArrayList<NodeMethodInfo> getHealthyThreadList() {
        return HealthyTHREADList;
    }
    public ArrayList<NodeMethodInfo> getSlowURLsList() {
        return SlowURLsList;
    }

    public ArrayList<NodeMethodInfo> getErrorURLsList() {
        return ErrorURLsList;
    }

    public ArrayList<NodeMethodInfo> getSlowTHREADsList() {
        return SlowTHREADsList;
    }

    public ArrayList<NodeMethodInfo> getErrorTHREADsList() {
        return ErrorTHREADsList;
    }
    public ArrayList<NodeMethodInfo> getStalledURLsList() {
        return StalledURLsList;
    }
    public ArrayList<NodeMethodInfo> getStalledTHREADsList() {
        return StalledTHREADsList;
    }

    /**
     * The next qualifying entry after a clean starts a fresh list.
     */
    public void cleanStalledURLsList() {
        StalledURLsList = null;
    }

    public void cleanStalledTHREADsList() {
        StalledTHREADsList = null;
    }

    public void cleanAllURLsList() {
        AllURLsList = null;
    }

    public void cleanHealthyThreadList() {
        HealthyTHREADList = null;
    }

    public void cleanSlowURLsList() {
        SlowURLsList = null;
    }

    public void cleanErrorURLsList() {
        ErrorURLsList = null;
    }

    public void cleanSlowTHREADsList() {
        SlowTHREADsList = null;
    }

    public void cleanErrorTHREADsList() {
        ErrorTHREADsList = null;
    }


    /**
     * Negative times are dropped entirely, so neither the sum nor the count moves; this keeps
     * averages (sumOf/numOf) from absorbing an invalid reading.
     */
    private void updateHashtables(int offset, double time, double numInc) {
        if (time >= 0) {
            synchronized (this) {
                sumOf[offset] += time;
                numOf[offset] += numInc;
            }
        }
    }

    /**
     * No sign check here; callers in updateThreadDiagonosis filter out negative values before
     * calling. The CPU, block and wait slots (9 to 11) exist only when the arrays were sized for
     * them; otherwise the time is not kept.
     */
    private void updateThreadTimingHashtables(int offset, double time, double numInc) {
        if (offset >= sumOf.length)
            return;
        synchronized (this) {
            sumOf[offset] += time;
            numOf[offset] += numInc;
        }
    }

    private void parseMinfoAndCalc(NodeMethodInfo minfo) {
        // Accumulate the SQL executions recorded on the NodeMethodInfo into slot 4
        Object sqlTime = minfo.getProperties().remove("SlowSQLTime");
        if (sqlTime != null) {
            double totalSQLTime = 0d;
            double totalSQLNum = 0d;
            // A list holds raw execution times that are filtered by the cut-off here; any other
            // value is taken as a precomputed {count, total} pair, e.g. {3, 450.0} adds 3 SQLs and
            // 450.0 time.
            if (sqlTime instanceof ArrayList) {
                java.util.ArrayList<Double> accSlowSQLExecArr = (ArrayList) sqlTime;
                for (int i = 0; i < accSlowSQLExecArr.size(); i++) {
                    // Elements must be non-null Doubles; unboxing a null throws
                    // NullPointerException.
                    double currentExecTime = accSlowSQLExecArr.get(i);
                    // Executions below the cut-off add neither to the count nor to the time.
                    if (currentExecTime >= propsManager.getSQLExecCutOff()) {
                        totalSQLNum += 1;
                        totalSQLTime += currentExecTime;
                    }
                }
            } else {
                // Any other type throws ClassCastException, and the array needs at least two
                // entries.
                double[] NumTime = (double[]) sqlTime;
                totalSQLNum = NumTime[0];
                totalSQLTime = NumTime[1];
            }

            // If nothing passed the cut-off this still records 0 time and 0 count, which leaves
            // both sums unchanged.
            updateHashtables(4, totalSQLTime, totalSQLNum);
        }
    }

    /**
     * Keeps the list ordered by descending execution time and trimmed to maxURLs; logStr is not
     * used.
     */
    void SortedAddToURLList(ArrayList list, NodeMethodInfo mi, String logStr, int maxURLs) {
        double time = mi.getExecutionTime();

        /**
         * The Object ArrayList is being sorted by the following order:
         *
         * [Largest Time ---------------- Smallest Time]
         */
        int i = 0;

        // The new entry goes before the first strictly smaller time, so among equal times it lands
        // after the older ones and is the first to be evicted.
        for (i = 0; i < list.size(); ++i) {
            NodeMethodInfo tmi = (NodeMethodInfo) list.get(i);

            if (tmi.getExecutionTime() < time) {
                break;
            }
        }

        // Example: with times [900, 500, 500], a new 500 is inserted at index 3; with maxURLs 3
        // that same new entry is removed again. With maxURLs 0 nothing is ever kept.
        list.add(i, mi);

        // Only one element is removed, so the cap holds only if every insertion into this list
        // goes through here; the evicted entry's URL tree is cleared to release it.
        if (list.size() > maxURLs) {
            NodeMethodInfo mi2 = (NodeMethodInfo) list.remove(list.size() - 1);
            if (mi2 != null) {
                mi2.clearURLTree();
            }
        }
    }

    /**
     * Synchronized on this, like storeURLIfNeeded, so the two store methods never interleave their
     * insertions.
     */
    private synchronized void storeAllURLInfo(NodeMethodInfo mi, String procGroup) {

        APMUtils.nodejsLogger.debug("{} Added the following Healthy URL to All urls list for pattern {} ",
                loggerDispStr, pName);
        // Any procGroup other than "Web" or "Thread" is ignored; a null procGroup throws here.
        if (procGroup.equals("Web")) {
            if (AllURLsList == null)
                AllURLsList = new ArrayList();

            // The Web and Thread healthy lists share the getHelathyURLs cap but are trimmed
            // separately.
            SortedAddToURLList(AllURLsList, mi, "ALL_URLS",propsManager.getHelathyURLs());
        } else if (procGroup.equals("Thread")) {
            if (HealthyTHREADList == null)
                HealthyTHREADList  = new ArrayList();

            SortedAddToURLList(HealthyTHREADList , mi, "ALL_URLS",propsManager.getHelathyURLs());
        }

    }

    /**
     * Classifies by priority error, then stalled, then slow, so an entry flagged as more than one
     * goes into only one list and one set of counters. Returns true when it qualified.
     */
    private synchronized boolean storeURLIfNeeded(NodeMethodInfo mi, boolean isAggregationURL, String procGroup) {
        // A negative time never qualifies, so such an entry is neither counted in slots 1 to 3 or
        // 6 to 8 nor listed.
        double time = mi.getExecutionTime();

        /* Add the URL if it qualifies as an error, stalled, or slow URL */
        if ((mi.isSlowURL() || mi.isErrorURL() || mi.isStalled()) && time >= 0) {

            if (mi.isErrorURL()) {

                // Caps are read on every call, so a changed setting applies from the next
                // insertion.
                int maxErrorURLs = propsManager.getMaxErrorURLs();

                // Only the "Web" branch updates slot counters; "Thread" entries are listed but not
                // counted.
                if (procGroup.equals("Web")) {
                    APMUtils.nodejsLogger.debug("{} Added the following ERROR URL to error urls list for pattern {}",
                            loggerDispStr, pName);
                    if (ErrorURLsList == null)
                        ErrorURLsList = new ArrayList();

                    // Slot 2 is the overall error count; slot 7 additionally counts errors that
                    // qualify for aggregation.
                    updateHashtables(2, time, 1);
                    // The aggregation slot is only ever updated together with its overall slot, so
                    // it stays a subset of it.
                    if (isAggregationURL)
                        updateHashtables(7, time, 1);

                    SortedAddToURLList(ErrorURLsList, mi, "ERROR_URLS", maxErrorURLs);
                } else if (procGroup.equals("Thread")) {
                    APMUtils.nodejsLogger.debug("{} Added the following Thread ERROR URL to error urls list for pattern {}",
                            loggerDispStr, pName);
                    if (ErrorTHREADsList == null)
                        ErrorTHREADsList = new ArrayList();
                    SortedAddToURLList(ErrorTHREADsList, mi, "ERROR_URLS", maxErrorURLs);

                }
            } else if (mi.isStalled()) {
                int maxStalledURLs = propsManager.getMaxStalledURLs();

                if (procGroup.equals("Web")) {
                    APMUtils.nodejsLogger.debug("{} Added the following STALLED URL to error urls list for pattern {}",
                            loggerDispStr, pName);
                    if (StalledURLsList == null)
                        StalledURLsList = new ArrayList();
                    // Slot 3 holds stalled totals; slot 8 holds the aggregation subset.
                    updateHashtables(3, time, 1);
                    if (isAggregationURL)
                        updateHashtables(8, time, 1);

                    SortedAddToURLList(StalledURLsList, mi, "STALLED_URLS", maxStalledURLs);
                } else if (procGroup.equals("Thread")) {
                    APMUtils.nodejsLogger.debug("{} Added the following Thread STALLED URL to error urls list for pattern {}",
                            loggerDispStr, pName);
                    if (StalledTHREADsList == null)
                        StalledTHREADsList = new ArrayList();

                    SortedAddToURLList(StalledTHREADsList, mi, "STALLED_URLS", maxStalledURLs);

                }
            } else if (mi.isSlowURL()) {
                int maxSlowURLs = propsManager.getMaxSlowURLs();

                if (procGroup.equals("Web")) {
                    APMUtils.nodejsLogger.debug("{} Added the following SLOW URL to error urls list for pattern {}",
                            loggerDispStr, pName);

                    if (SlowURLsList == null)
                        SlowURLsList = new ArrayList();

                    // Slot 1 holds slow totals; slot 6 holds the aggregation subset.
                    updateHashtables(1, time, 1);
                    if (isAggregationURL)
                        updateHashtables(6, time, 1);

                    SortedAddToURLList(SlowURLsList, mi, "SLOW_URLS", maxSlowURLs);
                } else if (procGroup.equals("Thread")) {
                    APMUtils.nodejsLogger.debug("{} Added the following Thread SLOW URL to error urls list for pattern {}",
                            loggerDispStr, pName);

                    if (SlowTHREADsList == null)
                        SlowTHREADsList = new ArrayList();
                    SortedAddToURLList(SlowTHREADsList, mi, "SLOW_URLS", maxSlowURLs);

                }
            }

            // This is also true when procGroup is neither "Web" nor "Thread" and nothing was
            // stored; a null procGroup throws before this point.
            return true;
        } else
            return false;
    }

    /**
     * Counts a completed request; it is not classified as slow, error or stalled here. modified is
     * set only for a non-negative time, while updateHashtables also skips negative times, so both
     * stay consistent.
     */
    public void updateAllUrlCount(NodeMethodInfo mi, boolean isAggregationURL, String procGroup, long cpuTime, long blockTime, long waitTime) {
        if (mi.getExecutionTime() >= 0)
            modified = true;

        // The null check guards this call, but storeAllURLInfo below still dereferences procGroup.
        if (procGroup != null && procGroup.equals("Web")) {
            // A negative execution time is skipped here, but updateThreadDiagonosis below still
            // records the CPU, block and wait times.
            updateHashtables(0, mi.getExecutionTime(), 1);
            updateThreadDiagonosis(cpuTime, blockTime, waitTime);
            if (isAggregationURL)
                updateHashtables(5, mi.getExecutionTime(), 1);
        }

        // SQL time is counted for every procGroup, null included.
        if (mi.isSQLPresent()) {
            parseMinfoAndCalc(mi);
        }

        // When healthy tracing is off, the URL tree is released at once because nothing keeps a
        // reference to this entry.
        if (propsManager.isTraceHealthyURL()) {
            storeAllURLInfo(mi, procGroup);
        } else {
            mi.clearURLTree();
        }
    }

    /**
     * This uses the same counters as addURLInfo. The list the entry joins is still chosen by its
     * own flags, error before stalled, so an erroneous stalled entry goes to the error list.
     */
    public void addStalledURLInfo(NodeMethodInfo mi, boolean isAggregationURL, String procGroup, long cpuTime, long blockTime, long waitTime) {
        if (mi.getExecutionTime() >= 0)
            modified = true;

        if (procGroup != null && procGroup.equals("Web")) {
            updateHashtables(0, mi.getExecutionTime(), 1);
            updateThreadDiagonosis(cpuTime, blockTime, waitTime);

            if (isAggregationURL)
                updateHashtables(5, mi.getExecutionTime(), 1);

            // Unlike addURLInfo, SQL time for stalled entries is gathered only for the "Web"
            // group.
            if (mi.isSQLPresent()) {
                parseMinfoAndCalc(mi);
            }
        }

        // The boolean result is not used; the counters in slots 1 to 3 and 6 to 8 are updated
        // inside.
        storeURLIfNeeded(mi, isAggregationURL, procGroup);
    }

    /**
     * Entries that are not slow, error or stalled are counted here but kept in no list.
     */
    public void addURLInfo(NodeMethodInfo mi, boolean isAggregationURL, String procGroup, long cpuTime, long blockTime, long waitTime) {
        if (mi.getExecutionTime() >= 0)
            modified = true;

        if (procGroup != null && procGroup.equals("Web")) {

            updateHashtables(0, mi.getExecutionTime(), 1);
            updateThreadDiagonosis(cpuTime, blockTime, waitTime);
            if (isAggregationURL)
                updateHashtables(5, mi.getExecutionTime(), 1);

        }

        if (mi.isSQLPresent()) {
            parseMinfoAndCalc(mi);
        }

        storeURLIfNeeded(mi, isAggregationURL, procGroup);
    }

    /**
     * Each metric is counted independently, so slots 9 to 11 can have different sample counts; a
     * negative value marks that metric as unavailable and is skipped.
     */
    private void updateThreadDiagonosis(long cpuTime, long blockTime, long waitTime) {
        // For example, cpu 40, block -1 and wait 5 add 40 to slot 9 and 5 to slot 11, each with
        // count 1, and leave slot 10 alone.
        if (cpuTime >= 0) {
            updateThreadTimingHashtables(9, cpuTime, 1);
        }
        if (blockTime >= 0) {
            updateThreadTimingHashtables(10, blockTime, 1d);
        }

        if (waitTime >= 0) {
            updateThreadTimingHashtables(11, waitTime, 1d);
        }

    }
}
