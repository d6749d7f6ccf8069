package com.eg;

/**
 * Settings the testers share. The manager-given settings are read from [AGENT_SETTINGS] of
 * agent/config/eg_agentTests.ini (the file the agent keeps from the manager's replies):
 * ManagerVersion, DataUploadPeriod (seconds) and JmxDomainName.
 */
public class EgTesterInfo {

    // separator of the fields of one detailed-diagnosis row
    private static final String ddSeparator1 = "~!~";

    // first manager version that accepts gzip-compressed uploads
    private static final double gzipSupportedVersion = 5.0;

    // upload period used when the settings give none, in ms
    private static final long defaultDataUploadPeriod = 5000L;

    private IniFile settings;

    public EgTesterInfo(String entity) {
        settings = new IniFile(EgConfigInfo.egAgentConfigDir + "eg_agentTests.ini");
    }

    public String getDDSeparator1() {
        return ddSeparator1;
    }

    /**
     * The manager's version as major.minor ("7.2.1" gives 7.2); 0 when unknown.
     */
    public double getManagerVersion() {
        // getValue gives "" for a missing key, so trim never meets null; "" then fails to parse
        // and gives 0.
        String version = settings.getValue("AGENT_SETTINGS", "ManagerVersion").trim();
        int dot = version.indexOf('.');
        if (dot >= 0) {
            // Only the part before a second dot is kept: "7" gives 7.0, "7.2.1" gives 7.2.
            int dot2 = version.indexOf('.', dot + 1);
            if (dot2 > 0) {
                version = version.substring(0, dot2);
            }
        }
        try {
            return Double.parseDouble(version);
        } catch (Exception e) {
            return 0;
        }
    }

    public double getGZIPSupportedVersion() {
        return gzipSupportedVersion;
    }

    /**
     * The period between detailed-diagnosis uploads, in ms.
     */
    public long getDataUploadPeriod() {
        // Stored in seconds: "60" gives 60000 ms; a missing or non-numeric value falls back to
        // 5000 ms.
        String period = settings.getValue("AGENT_SETTINGS", "DataUploadPeriod").trim();
        try {
            return Long.parseLong(period) * 1000L;
        } catch (Exception e) {
            return defaultDataUploadPeriod;
        }
    }

    /**
     * Comma-separated JMX domains to monitor; "" when none are set.
     */
    public String getJmxDomainName() {
        return settings.getValue("AGENT_SETTINGS", "JmxDomainName");
    }
}
