package com.eg;

import java.io.File;

/**
 * Paths and constants of the agent's (and manager's) configuration, all under the install
 * directory. Directory names end with a separator. Building an instance for "agent" also
 * creates the agent's runtime folders (logs, data) when they are missing.
 */
public class EgConfigInfo {

    public static long msecPerMin = 60000L;

    // path of the manager's servlets, appended to "http://ip:port"
    public static String egMgrUrl = "/final/servlet/";

    // time to wait for a manager reply. AgentDiscovery and AgentDataContributor multiply it by
    // ten to get milliseconds; RemoteControlThread uses it as milliseconds.
    public static long getResponseCodeTimeout = 6000L;

    public static String egAgentConfigDir;
    public static String egMgrConfigDir;
    public static String egAgentDataDir;
    private static String egAgentLogDir;
    public static String egAgentErrorFile;
    public static String webAdapterLockFile;

    // the most web sites, transactions per site and aliases per site the web adapter holds
    public int maxNumWebSites = 32;
    public int maxCategories = 16;
    public int maxAliasSites = 8;

    static {
        // The paths are set when the class loads, so the statics can be used before any instance
        // exists. The constructor sets them again from eg.install.dir as it is at that time.
        setPaths();
    }

    public EgConfigInfo(String entity) {
        setPaths();
        if ("agent".equals(entity)) {
            // mkdirs also creates missing parent folders. Its result is ignored.
            new File(egAgentLogDir).mkdirs();
            new File(egAgentDataDir).mkdirs();
        }
    }

    private static void setPaths() {
        // With eg.install.dir unset, every path begins with "null/".
        String dir = EgInstallInfo.getInstallDir();
        egAgentConfigDir = dir + "/agent/config/";
        egMgrConfigDir = dir + "/manager/config/";
        egAgentDataDir = dir + "/agent/data/";
        egAgentLogDir = dir + "/agent/logs/";
        // Built from egAgentLogDir, so it must come after that assignment.
        egAgentErrorFile = egAgentLogDir + "error_log";
        webAdapterLockFile = egAgentDataDir + "eg_webadapter.lck";
    }

    /**
     * The discovery helper file: with remote true its path on the manager (as fetched over
     * http), else the local copy the agent reads.
     */
    public String getDiscoveryHelperFile(boolean remote) {
        if (remote) {
            // A path on the manager's web server; no install directory is involved.
            return "/final/config/eg_DiscoveryHelper.ini";
        }
        return egAgentConfigDir + "eg_DiscoveryHelper.ini";
    }
}
