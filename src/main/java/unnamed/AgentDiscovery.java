package unnamed;
import com.eg.IniFile;
import com.eg.EgInstallInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Background thread that decides on each pass whether to run agent discovery. A run happens when
 * the helper file's UpdatedTime changes while discovery is enabled, or when the rediscover period
 * has elapsed, or when isToRunDiscovery is set during a short sleep.
 */
public class AgentDiscovery extends Thread
{

    public boolean startWork;
    private static EgMainAgent parent = null;

    /**
     * Shared lock object for callers that synchronise on this class; this class does not use it
     * itself.
     */
    public static Boolean syncFlag = new Boolean(true);

    private static Hashtable ipHostTable = new Hashtable();

    private static Hashtable removedipHostTable = new Hashtable();

    private static ArrayList removedList = new ArrayList();

    /**
     * Set from outside this thread to request a run. It is checked only after the short sleep
     * ends, and it is cleared when a run starts.
     */
    public static boolean isToRunDiscovery = false;

    IniFile discoverAgentsIni = new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
        "logs/eg_agentdiscover.ini", true);

    String timeOut;

    String nickNames;
    public long updatePeriod;

    String[] ipAddresses;

    int responseCode;

    int contactManagerCount = 0;

    boolean isSuccessfullSent = true;

    boolean isRediscoverPeriodReached = false;

    ArrayList discoverResult = new ArrayList();

    Hashtable mappintDetailsTable = new Hashtable();
    String remoteAgent4Mgr = "";

    String discBase = "";
    String hostName = "";

    String primaryMgrIp;
    String primaryMgrPort;
    String primaryMgrUrlPrefix;
    String thisMgrIp;
    String thisMgrPort;
    ArrayList excludePortList;
    boolean connectListenPort = false;

    private String isPortBased = "false";
    private String isNonPortBased = "false";
    private String isDependencyBased = "false";
    private static final String HIGH = "HIGH";

    public long firsttime;
    public long rediscoverPeriod;

    /**
     * Last UpdatedTime read from the helper file. Starting at "0" means any other value counts as
     * a change on the first pass.
     */
    String updateTime = "0";
    String sep = System.getProperty("file.separator");

    boolean natURLExists = false;
    String primaryNATUrl = "none";
    private ArrayList selectedServerTypeList = null;
    private Hashtable highPriorityServerTypes = null;
    private Hashtable lowPriorityServerTypes = null;
    boolean discoverBasedOnPriority = true;
    boolean considerDependentComponents = false;
    boolean lowPriorityDepedencyRequired = false;
    private Hashtable highPriorityIPServerTypeMap = null;
    private Hashtable lowPriorityListTable = null;
    private Hashtable lowPriorityIPWeightageMap = null;
    ArrayList grpList = null;
    boolean agg_Automanage = false;
    private ArrayList aggregateServerTypeList = null;
    private boolean isSpecialCaseForAggregate = false;
    String osName = null;
    boolean discoverOnlyOs = false;
    boolean discoverOsNoApps = true;
    boolean isAutoDelete = false;
    boolean immediateDeletion = false;
    boolean create_autoGroups = false;
    boolean isDiscoveryDebugEnabled = false;
    private String isTopoDiscoveryEnabled = "false";
    /**
     * Time of the last short rediscovery. Starting at 0 makes the first enabled pass always
     * qualify.
     */
    private long alDiscoveryRunTime = 0L;
    public static final long minSleep = 50L;
    boolean isRunDiscoveryInDesktop = false;

    /**
     * Sets the primary and this-manager addresses to the agent's own manager. A clustered setting
     * read later in run() can replace the primary ones.
     */
    public AgentDiscovery(EgMainAgent parent)
    {
        AgentDiscovery.parent = parent;
        osName = System.getProperty("os.name").toLowerCase();
        this.hostName = parent.getHostName();
        this.primaryMgrIp = EgMainAgent.mgrIp;
        this.primaryMgrPort = EgMainAgent.port;
        this.thisMgrIp = EgMainAgent.mgrIp;
        this.thisMgrPort = EgMainAgent.port;
        // Called before the priority maps are created, so it must not depend on them.
        downloadDiscoverInfo();
        highPriorityIPServerTypeMap = new Hashtable();
        lowPriorityListTable = new Hashtable();
        lowPriorityIPWeightageMap = new Hashtable();
        try
        {
            IniFile cfgFile =
                new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
                            "config/eg_nick.ini");
            nickNames = cfgFile.getValue("NICKNAME", "Nick");
            // Writes a header row that documents the entry layout of the failed-send section.
            discoverAgentsIni.setValue("Send_Failed_Server",
                                       "Format:name",
                                       "serverType,hostIp,portNo");

        }
        catch (Exception eee)
        {
            System.out.println(
                "Exception in AgentDiscovery.AgentDiscovery() constructor:" +
                eee.toString());
            eee.printStackTrace();
        }
    }

    /**
     * Reloads the discovery flags from eg_agentTests.ini. Each flag is on only for "true" or "yes"
     * in any case; a missing, empty or other value turns it off. run() calls this before every
     * pass, so edits to the file take effect without a restart.
     */
    private void getDiscoverySettings()
    {
        IniFile agentTestsFile =
            new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
                        "config/eg_agentTests.ini");
        // get the update period
        String updatePeriodStrVal =
            agentTestsFile.getValue("AGENT_SETTINGS", "AgentDiscDelay");
        // A missing or empty AgentDiscDelay leaves updatePeriod as it was, which is 0 on the first
        // call. The value is in minutes.
        if ((updatePeriodStrVal != null) &&
            (updatePeriodStrVal.length() != 0))
        {
            try
            {
                updatePeriod = new Long(updatePeriodStrVal).longValue();
            }
            catch (Exception e)
            {
                // Only an unparsable value falls back to 3 minutes.
                updatePeriod = 3; // default value
            }
        }

        //get the PortBasedDiscovery value
        String isPort =
            agentTestsFile.getValue("AGENT_SETTINGS", "PortBasedDiscovery");
        if ( (isPort != null) && (isPort.length() > 0))
        {
            if (isPort.equalsIgnoreCase("true") || isPort.equalsIgnoreCase("yes"))
                isPortBased = "true";
            else
                isPortBased = "false";
        }
        else
        {
            isPortBased = "false";
        }

        //get the NonPortBasedDiscovery value

        String isNonportBasedDis =
            agentTestsFile.getValue("AGENT_SETTINGS",
                                    "NonPortBasedDiscovery");
        if ( (isNonportBasedDis != null) && (isNonportBasedDis.length() > 0))
        {
            if (isNonportBasedDis.equalsIgnoreCase("true") ||
                isNonportBasedDis.equalsIgnoreCase("yes"))
                isNonPortBased = "true";
            else
                isNonPortBased = "false";
        }
        else
        {
            isNonPortBased = "false";
        }

        //get the DependencyBasedDiscovery value

        String isDependencyBasedDis =
            agentTestsFile.getValue("AGENT_SETTINGS",
                                    "DependencyDiscovery");
        if ( (isDependencyBasedDis != null) &&
            (isDependencyBasedDis.length() > 0))
        {
            if (isDependencyBasedDis.equalsIgnoreCase("true") ||
                isDependencyBasedDis.equalsIgnoreCase("yes"))
                isDependencyBased = "true";
            else
                isDependencyBased = "false";
        }
        else
        {
            isDependencyBased = "false";
        }

        //get the Agg_Automanage value

        String agg_Automanage_val =
            agentTestsFile.getValue("AGENT_SETTINGS",
                                    "Agg_Automanage");
        if ( (agg_Automanage_val != null) &&
            (agg_Automanage_val.length() > 0))
        {
            if (agg_Automanage_val.equalsIgnoreCase("true") ||
                agg_Automanage_val.equalsIgnoreCase("yes"))
            {
                agg_Automanage = true;
            }
            else
            {
                agg_Automanage = false;
            }
        }
        else
        {
            agg_Automanage = false;
        }

        //get the Discover_only_os value

        String Discover_only_os_val =
            agentTestsFile.getValue("AGENT_SETTINGS",
                                    "Discover_only_os");
        if ( (Discover_only_os_val != null) &&
            (Discover_only_os_val.length() > 0))
        {
            if (Discover_only_os_val.equalsIgnoreCase("true") ||
                Discover_only_os_val.equalsIgnoreCase("yes"))
            {
                discoverOnlyOs = true;
            }
            else
            {
                discoverOnlyOs = false;
            }
        }
        else
        {
            discoverOnlyOs = false;
        }

        //get the Discover_os_no_applications value

        String Discover_os_no_applications_val =
            agentTestsFile.getValue("AGENT_SETTINGS",
                                    "Discover_os_no_applications");
        if ( (Discover_os_no_applications_val != null) &&
            (Discover_os_no_applications_val.length() > 0))
        {
            if (Discover_os_no_applications_val.equalsIgnoreCase("true") ||
                Discover_os_no_applications_val.equalsIgnoreCase("yes"))
            {
                discoverOsNoApps = true;
            }
            else
            {
                discoverOsNoApps = false;
            }
        }
        else
        {
            // A missing value gives false here, even though the field starts as true.
            discoverOsNoApps = false;
        }

        //get the AutoCreateGroups value

        String AutoCreateGroups_val =
            agentTestsFile.getValue("AGENT_SETTINGS",
                                    "AutoCreateGroups");
        if ( (AutoCreateGroups_val != null) &&
            (AutoCreateGroups_val.length() > 0))
        {
            if (AutoCreateGroups_val.equalsIgnoreCase("true") ||
                AutoCreateGroups_val.equalsIgnoreCase("yes"))
            {
                create_autoGroups = true;
            }
            else
            {
                create_autoGroups = false;
            }
        }
        else
        {
            create_autoGroups = false;
        }

        //get the AgentDiscoveryDebug value.

        String ad_Dbg =
            agentTestsFile.getValue("AGENT_SETTINGS", "AgentDiscoveryDebug");
        if ( (ad_Dbg != null) &&
            (ad_Dbg.length() > 0))
        {
            if (ad_Dbg.equalsIgnoreCase("true") ||
                ad_Dbg.equalsIgnoreCase("yes"))
            {
                isDiscoveryDebugEnabled = true;
            }
            else
            {
                isDiscoveryDebugEnabled = false;
            }
        }
        else
        {
            isDiscoveryDebugEnabled = false;
        }

        //get the TopoDiscoveryEnabled value

        String isTopoDis =
            agentTestsFile.getValue("AGENT_SETTINGS",
                                    "TopoDiscoveryEnabled");
        if ( (isTopoDis != null) &&
            (isTopoDis.length() > 0))
        {
            if (isTopoDis.equalsIgnoreCase("true") || isTopoDis.equalsIgnoreCase("yes"))
            {
                isTopoDiscoveryEnabled = "true";
            }
            else
            {
                isTopoDiscoveryEnabled = "false";
            }
        }
        else
        {
            isTopoDiscoveryEnabled = "false";
        }

        //get the RunDiscoveryInDesktop value

        String runDiscInDesktop =
            agentTestsFile.getValue("AGENT_SETTINGS",
                                    "RunDiscoveryInDesktop");
        if ( (runDiscInDesktop != null) &&
            (runDiscInDesktop.length() > 0))
        {
            if (runDiscInDesktop.equalsIgnoreCase("true") ||
                runDiscInDesktop.equalsIgnoreCase("yes"))
            {
                isRunDiscoveryInDesktop = true;
            }
            else
            {
                isRunDiscoveryInDesktop = false;
            }
        }
        else
        {
            isRunDiscoveryInDesktop = false;
        }
    }

    ArrayList grpCompList = null;

    /**
     * Main loop. It never returns unless AgentReDiscoverPeriod is missing or empty.
     */
    public void run()
    {

        long l;
        String rediscoverPeriodStr;

        boolean agentDiscover = false;
        getDiscoverySettings();

        // Initial delay in minutes, for example 3 gives 180,000 ms. If the setting was absent the
        // delay is 0.
        suspendTesterForPeriod(updatePeriod * 60 * 1000);

        String fileName = EgInstallInfo.getInstallDir() + sep + "agent" + sep +
            "logs" +
            sep + "AgentRediscover.discover";

        String reDiscover = "false";

        File discoverStatusFile = new File(fileName);
        try
        {
            // Resets the status file to "false" at startup, so a leftover "true" from an earlier
            // run does not suppress discovery.
            BufferedWriter output = new BufferedWriter(new FileWriter(discoverStatusFile));
            output.write(reDiscover);
            output.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // i == 1 marks the start of a rediscover period. firsttime is taken only then, so l
        // measures time since the period began. i is reset to 1 only after a periodic run.
        int i = 1;
        // Stays 1 until a pass reaches the end of the loop. Passes that sleep and continue skip
        // that reset, so considerAlreadyDiscovered() still runs on the first real discovery.
        int forFirstTime = 1;

        while (true)
        {
            // These static tables are shared by every instance and are emptied at the start of
            // each pass.
            ipHostTable.clear();
            removedipHostTable.clear();
            removedList.clear();

            //set the properties for before discovery
            getDiscoverySettings();

            if (i == 1)
            {
                firsttime = System.currentTimeMillis();
            }

            boolean periodic = false;

            //download the helper file

            if (parent != null && parent.runningTesters == 0)
            {
                // The helper file is refreshed only while no testers are running; otherwise the
                // previous local copy is read.
                parent.getHttpFileFromMgr(parent.configInfo.getDiscoveryHelperFile(parent.remote), parent.configInfo.getDiscoveryHelperFile(parent.local));
            }

            //get the AgentDiscovery Value from the eg_DiscoveryHelper.ini

            IniFile agentTestsFile =
                new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
                            "config/eg_agentTests.ini");

            IniFile egDiscoveryHelper =
                new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
                            "config/eg_DiscoveryHelper.ini");

            String Enabled =
                egDiscoveryHelper.getValue("DISCOVERY_SETTINGS", "AgentDiscoveryEnabled");

            // When discovery is disabled, the status file is rewritten as "false". A later
            // re-enable then starts from the not-yet-discovered state.
            if ( (Enabled != null) && (Enabled.equalsIgnoreCase("false")))
                if (discoverStatusFile != null && discoverStatusFile.exists())
                {
                    try
                    {
                        discoverStatusFile.delete();
                        reDiscover = "false";
                        BufferedWriter output = new BufferedWriter(new FileWriter(new
                            File(fileName)));
                        output.write(reDiscover);
                        output.close();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }

            String stat = "";

            if (discoverStatusFile != null && discoverStatusFile.exists())
            {
                try
                {
                    BufferedReader input = new BufferedReader(new FileReader(discoverStatusFile));

                    String line = "";
                    String inputString;
                    // Only the last line of the file is kept as the status.
                    while ( (inputString = input.readLine()) != null)
                    {

                        stat = inputString;
                    }
                    input.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                // A missing status file is treated the same as "false".
                stat = "false";
            }

            l = System.currentTimeMillis() - firsttime;

            rediscoverPeriodStr = agentTestsFile.getValue("AGENT_SETTINGS", "AgentReDiscoverPeriod");

            // A missing rediscover period ends this thread for good, not just this pass.
            if ( (rediscoverPeriodStr == null) || (rediscoverPeriodStr.length() == 0))
            {
                parent.logToErrorFile("ERROR", "AgentDiscovery", "Something went wrong in" +
                                      EgInstallInfo.getInstallDir() + "/agent/" +
                                      "config/eg_agentTests.ini");
                parent.logToErrorFile("ERROR", "AgentDiscovery", "Stopping A G E N T  D I S C O V E R Y");

                return;
            }

            try
            {
                // The value is in minutes, for example 60 gives 3,600,000 ms. An unparsable value
                // falls back to one hour.
                rediscoverPeriod = Integer.parseInt(rediscoverPeriodStr) * 60 * 1000;
            }
            catch (Exception e)
            {
                rediscoverPeriod = 60 * 60 * 1000;
            }

            String updateTime1 = "0";
            boolean updateTimeChanged = false;

            updateTime1 = egDiscoveryHelper.getValue("DISCOVERY_SETTINGS", "UpdatedTime");
            // A changed UpdatedTime forces a discovery even if the status file says "true". The
            // new value is stored below whether or not discovery is enabled.
            if (!updateTime.equals(updateTime1) && Enabled != null && Enabled.equalsIgnoreCase("true"))
            {
                stat = "false";
                updateTimeChanged = true;
            }

            updateTime = updateTime1;

            boolean shortReDiscover = false;

            // Unlike the check above, this one accepts "yes" as well as "true".
            if (Enabled != null && (Enabled.equalsIgnoreCase("true") || Enabled.equalsIgnoreCase("yes")))
            {
                String shortRediscoverPeriod = agentTestsFile.getValue("AGENT_SETTINGS", "AgentShortReDiscoverPeriod");

                int shortRediscoverPeriod_Int = 0;

                try
                {
                    // A missing or unparsable short period falls back to 5 minutes.
                    shortRediscoverPeriod_Int = Integer.parseInt(shortRediscoverPeriod);
                }
                catch (Exception e)
                {
                    shortRediscoverPeriod_Int = 5;
                }

                long shortRediscoverPeriod_Int_mills = shortRediscoverPeriod_Int * 60 * 1000;
                long dis_Long = System.currentTimeMillis();
                long diff_Long = dis_Long - alDiscoveryRunTime;

                // Short rediscovery of remote agents happens at most once per short period. The
                // timestamp advances only when it fires.
                if (diff_Long > shortRediscoverPeriod_Int_mills)
                {
                    alDiscoveryRunTime = dis_Long;
                    shortReDiscover = true;
                }
            }
            boolean reDiscOrAgentDisc = false;

            // A change-triggered run needs Enabled to be exactly "true" in any case and the status
            // to be "false".
            if ( (Enabled != null) && (stat != null) && Enabled.equalsIgnoreCase("true") && stat.equalsIgnoreCase("false") && updateTimeChanged)
                reDiscOrAgentDisc = true;
            else if (l < rediscoverPeriod)
            {
                if (forFirstTime == 1 && !reDiscOrAgentDisc && (agg_Automanage || create_autoGroups))
                {
                }
                i = i + 1;
                String shortSleepPeriod_Val = agentTestsFile.getValue("AGENT_SETTINGS", "AgentDiscoveryShortSleepPeriod");
                // Default short sleep is 5 minutes. A configured value is in minutes, and an
                // unparsable one keeps the default.
                long sleepShort = 300 * 1000L;
                if (shortSleepPeriod_Val != null && shortSleepPeriod_Val.length() > 0)
                    try
                    {
                        sleepShort = Integer.parseInt(shortSleepPeriod_Val) * 60 * 1000L;
                    }
                    catch (Exception e)
                    {
                    }

                // Remote discovery runs here only on passes that are still inside the rediscover
                // period.
                if (shortReDiscover)
                {
                    ArrayList tempRemoteList = new ArrayList();
                    tempRemoteList = downloadRemoteDiscoverInfo();
                    if (tempRemoteList != null && tempRemoteList.size() > 0)
                    {
                        callRemoteAgentDiscovery(tempRemoteList);
                    }
                }

                suspendTesterForPeriod(sleepShort);
                if (isToRunDiscovery)
                {
                    periodic = true;
                }
                else
                {
                    periodic = false;
                    // Skips the rest of the loop, including the forFirstTime reset. i has already
                    // been increased, so firsttime is kept.
                    continue;
                }
            }
            else if (l >= rediscoverPeriod)
            {
                periodic = true;
            }
            if (reDiscOrAgentDisc || periodic)
            {
                isToRunDiscovery = false;
                // Fresh discovery info and flags are loaded before every run.
                downloadDiscoverInfo();
                getDiscoverySettings();

                if (reDiscOrAgentDisc)
                {
                    String agentDiscover1 = Enabled;
                    if ( (agentDiscover1 != null) && (agentDiscover1.length() != 0))
                    {
                        // Boolean parsing yields true only for "true" in any case. "yes" therefore
                        // does not switch discovery on here.
                        agentDiscover = new Boolean(agentDiscover1).booleanValue();
                    }
                }

                try
                {
                    IniFile cfgFile = new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
                        "config/eg_agentTests.ini");

                    //get the AgentDiscover value
                    if (periodic)
                    {
                        // On a periodic run, agentDiscover comes from AgentDiscover in
                        // eg_agentTests.ini rather than from the helper file.
                        String agg_Automanage_val1 =
                            cfgFile.getValue("AGENT_SETTINGS",
                                                    "AgentDiscover");
                        if ( (agg_Automanage_val1 != null) &&
                            (agg_Automanage_val1.length() != 0))
                        {
                            agentDiscover =
                                new Boolean(agg_Automanage_val1).booleanValue();
                        }

                        //get the Agg_Automanage value

                        String agg_Automanage_val =
                            cfgFile.getValue("AGENT_SETTINGS",
                                                    "Agg_Automanage");
                        if ( (agg_Automanage_val != null) &&
                            (agg_Automanage_val.length() > 0))
                        {
                            if (agg_Automanage_val.equalsIgnoreCase("true") ||
                                agg_Automanage_val.equalsIgnoreCase("yes"))
                            {
                                agg_Automanage = true;
                            }
                            else
                            {
                                agg_Automanage = false;
                            }
                        }
                        else
                        {
                            agg_Automanage = false;
                        }

                        //get the AutoCreateGroups value

                        String ac_Grp =
                            cfgFile.getValue("AGENT_SETTINGS",
                                                    "AutoCreateGroups");
                        if ( (ac_Grp != null) &&
                            (ac_Grp.length() > 0))
                        {
                            if (ac_Grp.equalsIgnoreCase("true") ||
                                ac_Grp.equalsIgnoreCase("yes"))
                            {
                                create_autoGroups = true;
                            }
                            else
                            {
                                create_autoGroups = false;
                            }
                        }
                        else
                        {
                            create_autoGroups = false;
                        }
                    }

                    //get the rediscover period

                    String updatePeriodVal =
                        cfgFile.getValue("AGENT_SETTINGS",
                                                "AgentReDiscoverPeriod");
                    if ( (updatePeriodVal != null) &&
                        (updatePeriodVal.length() != 0))
                    {
                        // updatePeriod is replaced by the rediscover period. A value that is not a
                        // number throws into the catch below, which skips this run's discovery.
                        updatePeriod = new Long(updatePeriodVal).longValue();
                    }
                    discBase = cfgFile.getValue("AGENT_SETTINGS", "DiscBase");

                    //if the manager is clustered, read the primary manager's settings
                    String cluster = cfgFile.getValue("MANAGER_SETTINGS", "ClusterSupported");
                    // A missing ClusterSupported value parses as false, so the primary settings
                    // are kept.
                    if (new Boolean(cluster).booleanValue())
                    {
                        primaryMgrIp = cfgFile.getValue("PRIMARY", "Ip");
                        primaryMgrPort = cfgFile.getValue("PRIMARY", "Port");
                        this.primaryMgrUrlPrefix = cfgFile.getValue("PRIMARY", "urlPrefix");
                        this.primaryNATUrl = cfgFile.getValue("PRIMARY", "natUrl");
                        if (primaryNATUrl != null && primaryNATUrl.length() > 0 && !primaryNATUrl.equalsIgnoreCase("none"))
                        {
                            natURLExists = true;
                        }
                        else
                        {
                            natURLExists = false;
                        }
                    }
                    //get the list of ports the user wants to exclude while discovering
                    String excludePortListVal = cfgFile.getValue("AGENT_SETTINGS", "ExcludeSpecificPorts");
                    excludePortList = new ArrayList();
                    // "-" means no ports are excluded.
                    if ( (excludePortListVal != null) && (excludePortListVal.length() > 0) && !excludePortListVal.equals("-"))
                    {
                        StringTokenizer portToken = new StringTokenizer(excludePortListVal, ",");
                        while (portToken.hasMoreTokens())
                        {
                            String portStr = portToken.nextToken().trim();
                            try
                            {
                                // Tokens that are not numbers are left out of the list. The token
                                // "true" instead enables connectListenPort, for example "80, true,
                                // 443" excludes 80 and 443.
                                Integer.parseInt(portStr);
                            }
                            catch (NumberFormatException e)
                            {
                                if (portStr.equalsIgnoreCase("true"))
                                    connectListenPort = true;
                                continue;
                            }
                            excludePortList.add(portStr);
                        }
                    }

                    // Reset on every run so that removed settings fall back to their defaults.
                    discoverBasedOnPriority = true;
                    considerDependentComponents = false;
                    lowPriorityDepedencyRequired = false;
                    // a true DiscoverBasedOnPriority setting turns priority-based discovery off
                    String discFlag = cfgFile.getValue("AGENT_SETTINGS", "DiscoverBasedOnPriority");
                    if (discFlag != null && discFlag.length() > 0 && (discFlag.equalsIgnoreCase("true") || discFlag.equalsIgnoreCase("yes")))
                        discoverBasedOnPriority = false;
                    String inclDepCompFlag = cfgFile.getValue("AGENT_SETTINGS", "IncludeDependencyComponents");
                    if (inclDepCompFlag != null && inclDepCompFlag.length() > 0 && (inclDepCompFlag.equalsIgnoreCase("true") || inclDepCompFlag.equalsIgnoreCase("yes")))
                        considerDependentComponents = true;
                    String lowPrioDepenFlag = cfgFile.getValue("AGENT_SETTINGS", "LowPriorityDepedencyMapping");
                    if (lowPrioDepenFlag != null && lowPrioDepenFlag.length() > 0 && (lowPrioDepenFlag.equalsIgnoreCase("true") || lowPrioDepenFlag.equalsIgnoreCase("yes")))
                        lowPriorityDepedencyRequired = true;
                    String highPriorityCompList = "HIGH_PRIORITY_COMPONENTS";
                    String[] compArray = null;
                    String compName = null;
                    String compValue = null;
                    compArray = cfgFile.getVariables(highPriorityCompList);
                    highPriorityServerTypes = new Hashtable();
                    if (compArray != null && compArray.length > 0)
                    {
                        for (int k = 0; k < compArray.length; k++)
                        {
                            compName = compArray[k];
                            // The Format:serverType entry is a layout header row, not a server
                            // type.
                            if (compName == null || compName.equalsIgnoreCase("Format:serverType"))
                                continue;
                            highPriorityServerTypes.put(compName, HIGH);
                        }
                    }
                    highPriorityCompList = "LOW_PRIORITY_COMPONENTS";
                    compArray = cfgFile.getVariables(highPriorityCompList);
                    lowPriorityServerTypes = new Hashtable();
                    if (compArray != null && compArray.length > 0)
                    {
                        for (int k = 0; k < compArray.length; k++)
                        {
                            compName = compArray[k];
                            if (compName == null || compName.equalsIgnoreCase("Format:serverType"))
                                continue;
                            compValue = cfgFile.getValue("LOW_PRIORITY_COMPONENTS", compName);
                            if (compValue == null)
                            {
                                // Low priority types without a value get weight "0".
                                compValue = "0";
                            }
                            lowPriorityServerTypes.put(compName, compValue);
                        }
                    }
                    String agg_Automanage_serverTypes = "AGGREGATE_SERVER_TYPES";
                    compArray = cfgFile.getVariables(agg_Automanage_serverTypes);
                    agg_Automanage_serverTypes = null;
                    aggregateServerTypeList = new ArrayList();
                    if (compArray != null && compArray.length > 0)
                    {
                        for (int k = 0; k < compArray.length; k++)
                        {
                            compName = compArray[k];
                            if (compName == null || compName.length() == 0)
                                continue;
                            aggregateServerTypeList.add(compName);
                        }
                    }
                    // Existing discoveries are loaded only on the first run, and only when
                    // priority-based discovery is on.
                    if (forFirstTime == 1 && discoverBasedOnPriority)
                    {
                        //Collecting the list of servers already discovered
                        considerAlreadyDiscovered();
                    }
                    // With AgentDiscover off but aggregate automanage or auto groups on, discovery
                    // is narrowed to non-port-based only, with dependency and topology discovery
                    // turned off.
                    if (!agentDiscover && (agg_Automanage || create_autoGroups))
                    {
                        isNonPortBased = "true";
                        isDependencyBased = "false";
                        isSpecialCaseForAggregate = true;
                        isTopoDiscoveryEnabled = "false";
                    }
                    else
                    {
                        isSpecialCaseForAggregate = false;
                    }
                    // An updatePeriod of 0, which here is the rediscover period, disables
                    // discovery on this pass.
                    if (agentDiscover && (this.updatePeriod != 0))
                        startDiscover();
                    else if ((agg_Automanage || create_autoGroups) && (this.updatePeriod != 0))
                    {
                        startDiscover();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // After a change-triggered run, the status becomes "true", so the next pass does
                // not repeat it until UpdatedTime changes again. The file is rewritten only if it
                // still exists.
                if (reDiscOrAgentDisc)
                {
                    if (discoverStatusFile != null && discoverStatusFile.exists())
                    {
                        try
                        {
                            discoverStatusFile.delete();
                            reDiscover = "true";
                            BufferedWriter output = new BufferedWriter(new FileWriter(new
                                File(fileName)));
                            output.write(reDiscover);
                            output.close();
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    i = i + 1;
                }

                // A periodic run starts a new rediscover period on the next pass.
                if (periodic)
                {
                    i = 1;
                }
            }
            forFirstTime = 0;
        }

    }

}
