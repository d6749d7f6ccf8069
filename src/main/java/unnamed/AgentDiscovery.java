/*
 * Runs the agent's periodic component discovery as a background thread. It reads its switches from
 * eg_agentTests.ini and probes each local address with helper, port-based, class-based and
 * listener-based discovery. Finds are collected as flat serverType/address/port triples and
 * posted, with host-name and mapping tables, to the manager servlet; after a 200 answer they are
 * written to eg_agentdiscover.ini. run() loops forever and decides each pass from the rediscover
 * period, the manager's UpdatedTime stamp and the isToRunDiscovery flag; before startDiscover() it
 * always calls downloadDiscoverInfo() and then getDiscoverySettings(), so the pass reads fresh
 * settings. Between passes callRemoteAgentDiscovery() queries the management servers listed in
 * eg_agentlessdisc.ini, and the static ipHostTable, removedipHostTable and removedList are shared
 * by every instance and cleared at the top of each loop.
 */
package unnamed;
import com.eg.AgentDiscoveryHelper;
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.eg.EgInstallInfo;
import com.eg.EgManagerInfo;
import com.eg.IPV6Helper;
import com.eg.IniFile2;
import com.eg.IniFile;
import com.eg.MSSQLDiscovery;
import com.eg.NoDiscovery;
import com.eg.PortDiscovery;
import com.eg.SSLWebServerDiscovery;
import com.egurkha.util.EgUtilities;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Extends Thread so that run() holds the endless discovery loop; other threads can cut a wait
 * short by setting startWork, or ask for a full pass by setting isToRunDiscovery.
 */
public class AgentDiscovery extends Thread
{

    /**
     * Set false by suspendTesterForPeriod when a wait begins and true when the wait ends normally;
     * if another thread sets it to true during a wait, the wait returns after the current sleep
     * slice.
     */
    public boolean startWork;
    /**
     * Static, so every instance uses the agent given to the most recently built instance; the
     * download and remote-discovery methods read its address list through it, and run() checks its
     * runningTesters count.
     */
    private static EgMainAgent parent = null;

    /**
     * Monitor held only around writes to startWork; it is one shared static object, so every
     * instance locks the same monitor.
     */
    public static Boolean syncFlag = new Boolean(true);

    /**
     * Address-to-host-name table for every address recorded in the current pass; it is sent as the
     * second element of each discovery upload and with topology uploads, and run() clears it at
     * the top of each loop.
     */
    private static Hashtable ipHostTable = new Hashtable();

    /**
     * Host names for the addresses in removedList, filled by getRemovedList; the upload replaces
     * it with an empty table unless AutoDelete and ImmediateDeletionForApiDiscovery are both on.
     */
    private static Hashtable removedipHostTable = new Hashtable();

    /**
     * Entries of the form hostname,serverIp,recordIp,managerIp read from the Removed_Servers
     * section of the auto-delete INI; startDiscover refreshes it just before uploading.
     */
    private static ArrayList removedList = new ArrayList();

    /**
     * Request flag read after each short sleep in run(). True turns that wait into a full periodic
     * pass, and the pass resets it to false before discovering.
     */
    public static boolean isToRunDiscovery = false;

    /**
     * Record of components already reported. It has one section per server type, with keys of the
     * form type:ip:port, plus the Send_Failed_Server section, which holds triples whose upload
     * failed. It is saved at the end of every startDiscover.
     */
    IniFile discoverAgentsIni = new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
        "logs/eg_agentdiscover.ini", true);

    /**
     * DiscTimeout from AGENT_SETTINGS, passed verbatim after -timeout to every discovery class.
     */
    String timeOut;

    /**
     * Colon-separated nickname list from eg_nick.ini, read once in the constructor;
     * assignNickNameForIps pairs its tokens with the filtered addresses by position.
     */
    String nickNames;
    /**
     * Minutes. It is first loaded from AgentDiscDelay for the initial wait, then overwritten with
     * AgentReDiscoverPeriod in each pass. A value of zero keeps startDiscover from running, and
     * the upload retry loop gives up once its waits add up to this many minutes.
     */
    public long updatePeriod;

    /**
     * Filtered address list for the current pass, rebuilt from EgMainAgent.ipAddresses by
     * startDiscover and by callRemoteAgentDiscovery. startDiscover also declares a local with this
     * name that holds the unfiltered list, so this.ipAddresses is always the filtered one.
     */
    String[] ipAddresses;

    /**
     * HTTP status of the last discovery upload. 200 ends the retry loop in startDiscover and
     * triggers writing the results to discoverAgentsIni; 0 means no usable answer.
     */
    int responseCode;

    /**
     * Failed upload attempts in the current pass. The first two are followed by five-minute waits
     * and later ones by thirty-minute waits; it is reset to zero at the end of startDiscover.
     */
    int contactManagerCount = 0;

    /**
     * False after an upload could not open a connection or threw. It selects the NAT retry in
     * uploadAgentDiscoveryData() and makes startDiscover save the unsent triples under
     * Send_Failed_Server.
     */
    boolean isSuccessfullSent = true;

    /**
     * Set true when the retry loop gives up because its accumulated waiting reached updatePeriod,
     * and false after a 200 answer.
     */
    boolean isRediscoverPeriodReached = false;

    /**
     * Upload payload. Slot 0 holds the nickname list and slot 1 the address list, both added by
     * assignNickNameForIps. Every later group of three slots is serverType, address (possibly
     * 'ip,alias') and port, so code that walks it starts at index 2 and steps by 3.
     */
    ArrayList discoverResult = new ArrayList();

    /**
     * Extra data sent as the third upload element: RemoteAgent, eg_appClusterMapping and one table
     * per agentless key prefix, filled by startDiscover and updateMappingDetailsTable.
     */
    Hashtable mappintDetailsTable = new Hashtable();
    /**
     * Nickname chosen by callRemoteAgentDiscovery, copied into mappintDetailsTable under
     * RemoteAgent whenever an agentless component is recorded.
     */
    String remoteAgent4Mgr = "";

    /**
     * DiscBase from AGENT_SETTINGS. 'IP' in any case makes assignNickNameForIps name extra
     * addresses by their IP; any other value names them by reverse lookup.
     */
    String discBase = "";
    /**
     * Local host name taken from the parent agent; it is cut to 32 characters wherever it serves
     * as the agent identity sent to the manager.
     */
    String hostName = "";

    /**
     * Primary manager address. It starts as the current manager and is replaced from the PRIMARY
     * section when ClusterSupported is true; uploads use the primary port only when this address
     * equals thisMgrIp.
     */
    String primaryMgrIp;
    String primaryMgrPort;
    String primaryMgrUrlPrefix;
    /**
     * Current manager address and port, re-read from EgMainAgent before each upload so that a
     * manager change is followed.
     */
    String thisMgrIp;
    String thisMgrPort;
    /**
     * Ports, kept as strings, to skip during netstat probing. The list is rebuilt from
     * ExcludeSpecificPorts each pass, and matches are textual, so '80' does not match '080'.
     */
    ArrayList excludePortList;
    /**
     * Turned on by a literal 'true' token inside ExcludeSpecificPorts and enables netstat listener
     * probing for each address. Nothing in this class sets it back to false, so it stays on for
     * the life of the object.
     */
    boolean connectListenPort = false;

    /**
     * The three discovery modes are kept as the strings 'true' or 'false' because they are pasted
     * into the argument line of each discovery class. Aggregate mode in run() overrides the
     * non-port and dependency values.
     */
    private String isPortBased = "false";
    private String isNonPortBased = "false";
    private String isDependencyBased = "false";
    /**
     * Value stored for every high-priority server type; only the presence of the key is ever
     * tested.
     */
    private static final String HIGH = "HIGH";

    /**
     * Start of the current rediscover period. run() resets it when its counter i is 1, which
     * happens on the first loop and after each periodic pass.
     */
    public long firsttime;
    /**
     * AgentReDiscoverPeriod in milliseconds; a loop whose elapsed time is at or above it runs a
     * periodic pass.
     */
    public long rediscoverPeriod;

    /**
     * Last UpdatedTime stamp seen in eg_DiscoveryHelper.ini. It starts as '0', so the first loop
     * that reads a different stamp while discovery is enabled counts as a manager-triggered
     * rediscovery.
     */
    String updateTime = "0";
    String sep = System.getProperty("file.separator");

    /**
     * True when the PRIMARY section gives a natUrl that is neither empty nor 'none';
     * uploadAgentDiscoveryData() then retries through that URL after a failed send.
     */
    boolean natURLExists = false;
    String primaryNATUrl = "none";
    /**
     * Server types taken from AGENT_DISCOVERY, widened by dependent components or replaced by the
     * aggregate list; preUpdateDiscoverIni drops any type that is not in it.
     */
    private ArrayList selectedServerTypeList = null;
    /**
     * High- and low-priority server types from the INI. The low map holds each type's weight
     * string, which later decides which low-priority types survive for each address.
     */
    private Hashtable highPriorityServerTypes = null;
    private Hashtable lowPriorityServerTypes = null;
    boolean discoverBasedOnPriority = true;
    boolean considerDependentComponents = false;
    boolean lowPriorityDepedencyRequired = false;
    /**
     * Address to the list of high-priority types recorded for it; an address present here keeps
     * all of its low-priority candidates out of the result.
     */
    private Hashtable highPriorityIPServerTypeMap = null;
    /**
     * Weight string to a list of rows [serverType, address or 'address,alias', port]; filled by
     * preUpdateDiscoverIni and considerAlreadyDiscovered and read by addLowPriorityTypesToResult.
     */
    private Hashtable lowPriorityListTable = null;
    /**
     * Address to the sorted set of weights seen for it, filled from components already stored in
     * discoverAgentsIni.
     */
    private Hashtable lowPriorityIPWeightageMap = null;
    /**
     * Discovery outputs that contain 'DGroup:', kept apart from the triples and sent as the fourth
     * upload element.
     */
    ArrayList grpList = null;
    boolean agg_Automanage = false;
    /**
     * Server types listed in AGGREGATE_SERVER_TYPES; in aggregate mode they become the whole
     * selection.
     */
    private ArrayList aggregateServerTypeList = null;
    /**
     * True when AgentDiscover is off but Agg_Automanage or AutoCreateGroups is on. Discovery still
     * runs in that case, but entries returned by PortDiscovery and by the loaded discovery classes
     * are not recorded; group entries are still collected.
     */
    private boolean isSpecialCaseForAggregate = false;
    /**
     * Lower-cased os.name, used by getOperatingSytem and getValidGatewayIp.
     */
    String osName = null;
    boolean discoverOnlyOs = false;
    /**
     * Starts true, but getDiscoverySettings sets it false whenever the key is missing or blank.
     * When it is true and a pass finds nothing, the OS type is recorded for every address.
     */
    boolean discoverOsNoApps = true;
    /**
     * AutoDelete and ImmediateDeletionForApiDiscovery together decide whether removed servers are
     * sent and then erased from the auto-delete INI.
     */
    boolean isAutoDelete = false;
    boolean immediateDeletion = false;
    boolean create_autoGroups = false;
    boolean isDiscoveryDebugEnabled = false;
    /**
     * Kept as 'true' or 'false'; when true, a successful upload is followed by the topology
     * dependency upload.
     */
    private String isTopoDiscoveryEnabled = "false";
    /**
     * Time of the last short remote rediscovery; starting at 0 makes the first check in run()
     * always pass.
     */
    private long alDiscoveryRunTime = 0L;
    public static final long minSleep = 50L;
    /**
     * When false, a Windows desktop edition offers only the Client_desktop entry instead of
     * probing.
     */
    boolean isRunDiscoveryInDesktop = false;

    /**
     * parent, hostName and both manager addresses must be set before downloadDiscoverInfo runs,
     * because it builds the agent identity and the manager URL from them. The priority tables are
     * created afterwards and that call does not touch them.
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
        downloadDiscoverInfo();
        highPriorityIPServerTypeMap = new Hashtable();
        lowPriorityListTable = new Hashtable();
        lowPriorityIPWeightageMap = new Hashtable();
        try
        {
            // Nicknames are read only here, so later edits to eg_nick.ini reach
            // assignNickNameForIps only through a new instance; the download methods re-read the
            // file themselves.
            IniFile cfgFile =
                new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
                            "config/eg_nick.ini");
            nickNames = cfgFile.getValue("NICKNAME", "Nick");
            // Seeds the section with its format line so the section always exists; readers of the
            // section skip the first line for that reason.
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
     * Reads the switch keys of AGENT_SETTINGS into fields. Every yes/no key follows one rule:
     * 'true' or 'yes' in any case turns the switch on, and any other text, a blank value or a
     * missing key turns it off, so '1' reads as off. It is called before the first wait, at the
     * top of every loop and again just before each discovery pass.
     */
    private void getDiscoverySettings()
    {
        IniFile agentTestsFile =
            new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
                        "config/eg_agentTests.ini");
        // get the update period
        String updatePeriodStrVal =
            agentTestsFile.getValue("AGENT_SETTINGS", "AgentDiscDelay");
        // A blank or missing delay leaves updatePeriod unchanged, while a non-numeric one falls
        // back to 3 minutes.
        if ((updatePeriodStrVal != null) &&
            (updatePeriodStrVal.length() != 0))
        {
            try
            {
                updatePeriod = new Long(updatePeriodStrVal).longValue();
            }
            catch (Exception e)
            {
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
        // Unlike the field's initial value of true, a missing or blank key here turns
        // discoverOsNoApps off.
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

    /**
     * Three site-detail strings (server details, host domain, site details) added when a site
     * entry is found; sent as the eighth upload element, or as an empty list when null.
     */
    ArrayList grpCompList = null;

    /**
     * Endless discovery loop. After one initial wait of AgentDiscDelay minutes, each iteration
     * clears the shared tables, refreshes the settings and the helper file, and then takes one of
     * three paths: a manager-triggered pass when the helper's UpdatedTime changed, a short sleep
     * that may run remote discovery while the rediscover period has not elapsed, or a periodic
     * pass once it has. The only exit is a missing AgentReDiscoverPeriod.
     */
    public void run()
    {

        long l;
        String rediscoverPeriodStr;

        boolean agentDiscover = false;
        getDiscoverySettings();

        // Example: AgentDiscDelay 3 gives 3 × 60 × 1000 = 180000 ms before the first pass.
        suspendTesterForPeriod(updatePeriod * 60 * 1000);

        // Status file holding 'false' or 'true'. run() rewrites it to 'true' after each
        // manager-triggered pass and to 'false' while discovery is disabled.
        String fileName = EgInstallInfo.getInstallDir() + sep + "agent" + sep +
            "logs" +
            sep + "AgentRediscover.discover";

        String reDiscover = "false";

        File discoverStatusFile = new File(fileName);
        try
        {
            BufferedWriter output = new BufferedWriter(new FileWriter(discoverStatusFile));
            output.write(reDiscover);
            output.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // i counts loops since the period timer was reset, and a value of 1 resets firsttime.
        // forFirstTime is 1 only on the first loop, so already-stored components are loaded only
        // once.
        int i = 1;
        int forFirstTime = 1;

        while (true)
        {
            // Cleared first so that every upload carries only this pass's host names and removed
            // servers.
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
                // The helper INI is fetched only while no testers are running; otherwise the
                // previous local copy is read below.
                parent.getHttpFileFromMgr(parent.configInfo.getDiscoveryHelperFile(parent.remote), parent.configInfo.getDiscoveryHelperFile(parent.local));
            }

            //get the AgentDiscovery Value from the eg_DiscoveryHelper.ini

            IniFile agentTestsFile =
                new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
                            "config/eg_agentTests.ini");

            IniFile egDiscoveryHelper =
                new IniFile(EgInstallInfo.getInstallDir() + "/agent/" +
                            "config/eg_DiscoveryHelper.ini");

            // AgentDiscoveryEnabled decides two things below: 'false' resets the status file, and
            // 'true' (not 'yes') is required for a changed UpdatedTime to trigger discovery.
            String Enabled =
                egDiscoveryHelper.getValue("DISCOVERY_SETTINGS", "AgentDiscoveryEnabled");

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

            // Only the last line of the status file is kept in stat; a missing file counts as
            // 'false'.
            if (discoverStatusFile != null && discoverStatusFile.exists())
            {
                try
                {
                    BufferedReader input = new BufferedReader(new FileReader(discoverStatusFile));

                    String line = "";
                    String inputString;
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
                stat = "false";
            }

            // Milliseconds since firsttime, compared below with the rediscover period.
            l = System.currentTimeMillis() - firsttime;

            rediscoverPeriodStr = agentTestsFile.getValue("AGENT_SETTINGS", "AgentReDiscoverPeriod");

            // Without AgentReDiscoverPeriod the loop logs two errors and returns, which ends the
            // thread for good.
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
                // Minutes to milliseconds: 60 gives 3600000. A non-numeric value falls back to one
                // hour.
                rediscoverPeriod = Integer.parseInt(rediscoverPeriodStr) * 60 * 1000;
            }
            catch (Exception e)
            {
                rediscoverPeriod = 60 * 60 * 1000;
            }

            String updateTime1 = "0";
            boolean updateTimeChanged = false;

            // A changed stamp marks a manager request only while discovery is enabled. Example:
            // the stored stamp starts as '0', so the first loop that reads any other value with
            // AgentDiscoveryEnabled=true forces stat to 'false' and sets updateTimeChanged. The
            // new stamp is then remembered whatever the outcome.
            updateTime1 = egDiscoveryHelper.getValue("DISCOVERY_SETTINGS", "UpdatedTime");
            if (!updateTime.equals(updateTime1) && Enabled != null && Enabled.equalsIgnoreCase("true"))
            {
                stat = "false";
                updateTimeChanged = true;
            }

            updateTime = updateTime1;

            boolean shortReDiscover = false;

            // Short remote rediscovery is allowed at most once per AgentShortReDiscoverPeriod
            // minutes, or 5 when the key is missing or non-numeric. The run time is stamped here,
            // when the check passes, not when the remote discovery actually runs.
            if (Enabled != null && (Enabled.equalsIgnoreCase("true") || Enabled.equalsIgnoreCase("yes")))
            {
                String shortRediscoverPeriod = agentTestsFile.getValue("AGENT_SETTINGS", "AgentShortReDiscoverPeriod");

                int shortRediscoverPeriod_Int = 0;

                try
                {
                    shortRediscoverPeriod_Int = Integer.parseInt(shortRediscoverPeriod);
                }
                catch (Exception e)
                {
                    shortRediscoverPeriod_Int = 5;
                }

                long shortRediscoverPeriod_Int_mills = shortRediscoverPeriod_Int * 60 * 1000;
                long dis_Long = System.currentTimeMillis();
                long diff_Long = dis_Long - alDiscoveryRunTime;

                if (diff_Long > shortRediscoverPeriod_Int_mills)
                {
                    alDiscoveryRunTime = dis_Long;
                    shortReDiscover = true;
                }
            }
            boolean reDiscOrAgentDisc = false;

            // Path choice: a manager-triggered pass needs AgentDiscoveryEnabled equal to 'true' in
            // any case, stat 'false' and a changed stamp. Otherwise a loop still inside the
            // rediscover period sleeps, and one past it becomes periodic.
            if ( (Enabled != null) && (stat != null) && Enabled.equalsIgnoreCase("true") && stat.equalsIgnoreCase("false") && updateTimeChanged)
                reDiscOrAgentDisc = true;
            else if (l < rediscoverPeriod)
            {
                if (forFirstTime == 1 && !reDiscOrAgentDisc && (agg_Automanage || create_autoGroups))
                {
                }
                i = i + 1;
                String shortSleepPeriod_Val = agentTestsFile.getValue("AGENT_SETTINGS", "AgentDiscoveryShortSleepPeriod");
                // The default short sleep is five minutes. AgentDiscoveryShortSleepPeriod gives
                // minutes, so 2 becomes 120000 ms, and a non-numeric value keeps the default.
                long sleepShort = 300 * 1000L;
                if (shortSleepPeriod_Val != null && shortSleepPeriod_Val.length() > 0)
                    try
                    {
                        sleepShort = Integer.parseInt(shortSleepPeriod_Val) * 60 * 1000L;
                    }
                    catch (Exception e)
                    {
                    }

                // Remote discovery runs only for the entries returned by
                // downloadRemoteDiscoverInfo, the new or changed name=value lines of this agent's
                // agentless section; an empty answer skips it.
                if (shortReDiscover)
                {
                    ArrayList tempRemoteList = new ArrayList();
                    tempRemoteList = downloadRemoteDiscoverInfo();
                    if (tempRemoteList != null && tempRemoteList.size() > 0)
                    {
                        callRemoteAgentDiscovery(tempRemoteList);
                    }
                }

                // The short sleep ends early only if another thread sets startWork.
                suspendTesterForPeriod(sleepShort);
                // Unless another thread set isToRunDiscovery during the sleep, the loop starts
                // over without discovering; i was already advanced, so firsttime is kept.
                if (isToRunDiscovery)
                {
                    periodic = true;
                }
                else
                {
                    periodic = false;
                    continue;
                }
            }
            else if (l >= rediscoverPeriod)
            {
                periodic = true;
            }
            if (reDiscOrAgentDisc || periodic)
            {
                // Cleared before the pass starts, so a request that arrives during this pass is
                // honoured after the next short sleep.
                isToRunDiscovery = false;
                // The INI is refreshed from the manager and re-read before anything else, so the
                // pass sees the manager's current settings.
                downloadDiscoverInfo();
                getDiscoverySettings();

                // agentDiscover comes from AgentDiscoveryEnabled for a manager-triggered pass and
                // from AgentDiscover for a periodic one. Boolean parsing means only 'true' in any
                // case turns it on, and an empty value leaves the previous pass's value.
                if (reDiscOrAgentDisc)
                {
                    String agentDiscover1 = Enabled;
                    if ( (agentDiscover1 != null) && (agentDiscover1.length() != 0))
                    {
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
                        // updatePeriod becomes the rediscover period in minutes. A non-numeric
                        // value throws here, and the catch below then skips discovery for this
                        // pass.
                        updatePeriod = new Long(updatePeriodVal).longValue();
                    }
                    discBase = cfgFile.getValue("AGENT_SETTINGS", "DiscBase");

                    //if the manager is clustered, read the primary manager's settings
                    String cluster = cfgFile.getValue("MANAGER_SETTINGS", "ClusterSupported");
                    // Only a clustered manager changes the primary address, port, URL prefix and
                    // NAT URL; otherwise the values from an earlier pass or the constructor stay.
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
                    // Example: '80, 443,true' gives excludePortList ['80','443'] and turns
                    // connectListenPort on. A value of '-' or a blank value leaves the list empty.
                    excludePortList = new ArrayList();
                    if ( (excludePortListVal != null) && (excludePortListVal.length() > 0) && !excludePortListVal.equals("-"))
                    {
                        StringTokenizer portToken = new StringTokenizer(excludePortListVal, ",");
                        while (portToken.hasMoreTokens())
                        {
                            // Tokens are trimmed; any non-numeric token other than 'true' is
                            // dropped.
                            String portStr = portToken.nextToken().trim();
                            try
                            {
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

                    // The three priority switches are reset on every pass before reading, so a key
                    // removed from the INI returns them to their defaults.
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
                    // Variables of a section come back as names. The 'Format:serverType' header is
                    // skipped, and each remaining type maps to HIGH.
                    compArray = cfgFile.getVariables(highPriorityCompList);
                    highPriorityServerTypes = new Hashtable();
                    if (compArray != null && compArray.length > 0)
                    {
                        for (int k = 0; k < compArray.length; k++)
                        {
                            compName = compArray[k];
                            if (compName == null || compName.equalsIgnoreCase("Format:serverType"))
                                continue;
                            highPriorityServerTypes.put(compName, HIGH);
                        }
                    }
                    // Low-priority types map to their weight string, or '0' when the value is
                    // missing.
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
                    // The priority tables are never cleared in this class, so stored components
                    // are loaded only on the first pass and later finds accumulate on top of them.
                    if (forFirstTime == 1 && discoverBasedOnPriority)
                    {
                        //Collecting the list of servers already discovered
                        considerAlreadyDiscovered();
                    }
                    // Aggregate mode: with AgentDiscover off but aggregate or group creation on,
                    // the pass forces non-port discovery and turns off dependency and topology
                    // discovery. startDiscover later swaps the selection for
                    // AGGREGATE_SERVER_TYPES.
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
                    // Discovery runs when AgentDiscover or an aggregate flag is on, and never when
                    // updatePeriod is zero.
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
                // After a manager-triggered pass the status file is rewritten to 'true'. i is
                // advanced, so the period timer keeps running.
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

                if (periodic)
                {
                    // A periodic pass sets i back to 1, so the next loop restarts firsttime and a
                    // new rediscover period begins.
                    i = 1;
                }
            }
            forFirstTime = 0;
        }

    }


	/**
	 * One discovery pass. It filters the agent's addresses and seeds discoverResult. For each
	 * address it then runs helper, port, class and reflective discovery, and each hit goes through
	 * preUpdateDiscoverIni. Remote components, non-port components and earlier unsent triples are
	 * added next. The finally block always runs the upload side: priority filtering, upload with
	 * retries, recording the results on success or saving them as send-failed, and resetting
	 * per-pass state. Any exception in the discovery part skips straight to that block.
	 */
	public void startDiscover() {
		String osForGroup = "";
		String serverTypeForGroup = "";
		String serverHostForGroup = "";
		responseCode = 0;
		String[] grpContent = new String[] { "" };
		EgMainAgent parent = AgentDiscovery.parent;
		String[] ipAddresses = EgMainAgent.ipAddresses;
	
		// Addresses are sorted into three lists: those for which IPV6Helper.validateIPV4 is true,
		// those for which validateIPV6 is true, and the rest. The rest is always kept. The first
		// group is appended when it is non-empty, and only otherwise the second.
		ArrayList normalIps = new ArrayList();
		ArrayList localIps = new ArrayList();
		ArrayList ipv6Ips = new ArrayList();
		for (int i = 0; i < ipAddresses.length; i++) {
			String ip = (ipAddresses[i]).trim();
			
			//Loopback, link-local and "0:0:0:0:0:0:0:1" are not valid IPs for discovery, so they are skipped.
			if(ip == null || ip.startsWith("127.")|| ip.startsWith("169.254.") || ip.startsWith("0:0:0:0:0:0:0:1")){
				continue;
			}else{
				//If IPV6 and Ipv4 exist only IPV4 is sent to the agent manager.
				if(IPV6Helper.validateIPV4(ip))
					ipv6Ips.add(ip);
				else if(IPV6Helper.validateIPV6(ip))
					localIps.add(ip);
				else
					normalIps.add(ip);
			}
		}
		if(ipv6Ips !=null && ipv6Ips.size() > 0){
			normalIps.addAll(ipv6Ips);
		}else if(localIps != null && localIps.size() > 0){
			normalIps.addAll(localIps);
		}
		
		// The filtered list replaces this.ipAddresses for the whole pass; an empty list means no
		// per-address discovery runs.
		int size = normalIps.size();
		this.ipAddresses = new String[size];
		for (int i = 0; i < size; i++){
			String ip = (String) normalIps.get(i);
			this.ipAddresses[i] = ip;
		}
		System.out.println("=========== Agent Discovery Started ==============");
		if(isDiscoveryDebugEnabled){
			writeToDiscoveryDebugLog("======= Agent Discovery Started ========");
		}
		try {
			//To get values from eg_agentTests.ini
			IniFile agentTestsIni = new IniFile(
					EgInstallInfo.getInstallDir() + "/agent/config/eg_agentTests.ini");
			
			String[] depedentLines = null;

			// Each AGENT_DISCOVERY line has the form type=Class,... range; the loop below starts
			// at index 1 and skips the section's first line.
			String[] lines = agentTestsIni.getLinesUnderSubject("AGENT_DISCOVERY");
			timeOut = agentTestsIni.getValue("AGENT_SETTINGS","DiscTimeout");

			// Must run while discoverResult is empty, so that it can place the nickname and
			// address lists in slots 0 and 1.
			assignNickNameForIps();
			
			String immediateDeletionValue = agentTestsIni.getValue("AGENT_SETTINGS",
					"ImmediateDeletionForApiDiscovery");
			if(immediateDeletionValue != null && immediateDeletionValue.length() > 0 
					&& (immediateDeletionValue.equalsIgnoreCase("true") 
							|| immediateDeletionValue.equalsIgnoreCase("yes"))){
				this.immediateDeletion = true;
			}else{
				this.immediateDeletion = false;
			}
			
			String autoDelete = agentTestsIni.getValue("AGENT_SETTINGS",
					"AutoDelete");
			if(autoDelete != null && autoDelete.length() > 0 && (autoDelete.equalsIgnoreCase("true") 
					|| autoDelete.equalsIgnoreCase("yes"))){
				this.isAutoDelete = true;
			}else{
				this.isAutoDelete = false;
			}

			PortDiscovery portDiscovery = new PortDiscovery();
			NoDiscovery noDiscovery = new NoDiscovery();

			// Variables of AGENT_DISCOVERY give the selected types; the 'Format:serverType' entry
			// is left out.
			String[] selectedServers = agentTestsIni
			.getVariables("AGENT_DISCOVERY");

			selectedServerTypeList = new ArrayList();
			if (selectedServers != null && selectedServers.length > 0) {
				for (int servCount = 0; servCount < selectedServers.length; servCount++) {
					String serverType = selectedServers[servCount];
					if(serverType != null && serverType.equals("Format:serverType"))
						continue;
					selectedServerTypeList.add(serverType);	
				}
			}
			//if considerDependentComponents is set to true -> will discover dependent components . 
			if(considerDependentComponents){
				// Each DEPENDENT_COMPONENTS line of the form type=a,b adds a and b to the
				// selection when type is already selected.
				depedentLines = agentTestsIni.getLinesUnderSubject("DEPENDENT_COMPONENTS");
				addDependencyServerTypes(depedentLines);
			}
			ArrayList lowPriorityList = new ArrayList();
			// LOW_PRIORITY_DEPEDENTENCY_MAPPING names are passed whole to the helper along with
			// the selection.
			String[] lowPriorityTypesList = agentTestsIni.getVariables("LOW_PRIORITY_DEPEDENTENCY_MAPPING");
			if (lowPriorityTypesList != null && lowPriorityTypesList.length > 0) {
				for (int servCount = 0; servCount < lowPriorityTypesList.length; servCount++) {
					lowPriorityList.add(lowPriorityTypesList[servCount]);
				}
			}
			
			// Aggregate mode replaces the selection rather than extending it. An empty aggregate
			// list leaves nothing selected, so preUpdateDiscoverIni records no typed entries.
			if (isSpecialCaseForAggregate)
			{
				selectedServerTypeList  = new ArrayList();
				if(aggregateServerTypeList != null && aggregateServerTypeList.size() > 0)
						selectedServerTypeList.addAll(aggregateServerTypeList);
			}
			
			AgentDiscoveryHelper agentDiscoveryHelper = new AgentDiscoveryHelper("agent",this.ipAddresses,selectedServerTypeList,lowPriorityList,lowPriorityDepedencyRequired);
			
			boolean kvmServerRequired = false;
			boolean dockerServerRequired = false;
			//used in group discovery in case of multiple ips and group to be discover.
			grpList = new ArrayList();
			String osType = "";
			String dockerRouterIP = "";
			boolean isServerOS = true;
			boolean isWindowsOS = true;
			
			// Desktop detection: a Windows name counts as a server only when it contains 2008,
			// 2012, 2016, 2019 or 'server' after position 0. So 'windows 10' is a desktop and
			// 'windows server 2019' is a server, and every non-Windows OS counts as a server.
			String name = System.getProperty("os.name").toLowerCase();

			if(name != null && name.indexOf("win") > -1){
				isWindowsOS = true;
				isServerOS = false;
				if(name.indexOf("2008") > 0 || name.indexOf("2012") >0  || name.indexOf("2016") > 0 || name.indexOf("2019") > 0 || name.indexOf("server") > 0)
					isServerOS = true;
			}else{
				isWindowsOS = false;
				isServerOS = true;
			}
			//On a Windows desktop OS only Client_desktop is reported unless discovery in desktop is enabled
			if(isRunDiscoveryInDesktop == false && isWindowsOS == true && isServerOS == false){
				// On a desktop only one entry is offered, for the first filtered address, with
				// port NULL and the local host name as alias.
				if(this.ipAddresses.length > 0){
					preUpdateDiscoverIni("Client_desktop", this.ipAddresses[0],
							"NULL", this.hostName);
				}
			}else{
				for (int count = 0; count < this.ipAddresses.length; count++) {
					// OS-only mode detects the OS once and offers just that type for every
					// address, with no per-address probing.
					if(discoverOnlyOs){
						if(count == 0){
							osType = getOperatingSytem();
						}
						if(osType != null && osType.length() > 0){
							preUpdateDiscoverIni(osType, this.ipAddresses[count], "NULL", this.hostName);
						}
					}else{
						// Work done for the first address only: OS detection, the two extra helper
						// checks and helper component discovery. The helper flags then apply to
						// every address.
						if(count == 0){
							if(osType == null || osType.length() <= 0){
								osType = getOperatingSytem();
							}
							AdditionalDiscoveryHelper adDiscoveryHelper	=  new AdditionalDiscoveryHelper();
							kvmServerRequired = adDiscoveryHelper.kvmDiscovery();
							dockerServerRequired = adDiscoveryHelper.dockerDiscovery();
							
							ArrayList discoveredComponents = agentDiscoveryHelper.componentDiscover(osType, this.hostName,
									this.ipAddresses[count]);
							if(discoveredComponents != null && discoveredComponents.size() > 0){
								for (int compCount = 0; compCount < discoveredComponents.size(); compCount++) {
									String component = (String) discoveredComponents.get(compCount);
									if(component != null){
										// Helper entries look like key=type,ip,host,port. When
										// host equals ip the entry is recorded without an alias;
										// otherwise the host becomes the alias. Entries with fewer
										// than four fields are ignored.
										String componentDetails = component.substring(component.indexOf("=") + 1);
										StringTokenizer componentTokens = new StringTokenizer(componentDetails,",");
										if(componentTokens.countTokens() >= 4){
											String compServerType = componentTokens.nextToken();
											String compIp = componentTokens.nextToken();
											String compHost = componentTokens.nextToken();
											String compPort = componentTokens.nextToken();
											if(compIp.equals(compHost))
												preUpdateDiscoverIni(compServerType,compIp,compPort);
											else
												preUpdateDiscoverIni(compServerType,compIp,compPort,compHost);
										}
									}
								}
							}
						}
						
						// These two fixed server types are added at every address once the first
						// address found the helper flag set.
						if(kvmServerRequired){
							preUpdateDiscoverIni("KVM_server", this.ipAddresses[count], "NULL");
							preUpdateDiscoverIni("KVM_vdi_server", this.ipAddresses[count], "NULL");
						}
						
						if(dockerServerRequired){
							if(count == 0){
								dockerRouterIP = getValidGatewayIp();
							}
						
							if (dockerRouterIP != null && dockerRouterIP.length() > 0) {
								dockerRouterIP = dockerRouterIP.trim();
								
								if(dockerRouterIP.length() >= 7 ){
									String classC = dockerRouterIP.substring(0,6);
									String classB = dockerRouterIP.substring(0,4);
									
									if(this.ipAddresses[count].startsWith(classC) || this.ipAddresses[count].startsWith(classB)){
										preUpdateDiscoverIni("Docker_server", this.ipAddresses[count],
												"2375");
									}
								}else{
									preUpdateDiscoverIni("Docker_server", this.ipAddresses[count],
											"2375");
								}
							
							}else{
								preUpdateDiscoverIni("Docker_server", this.ipAddresses[count],
										"2375");
							}
						}else{
							
							// The per-line probing below runs only when the second helper flag is
							// off. These fields collect the site details gathered across all lines
							// for one address.
							String serverType = "";
							String ip = "";
							String host = "";
							boolean ddcSiteFound = false;
							String ddcrptName = "";
							String ddcCompPort = "";
							String ddcServerDetails = "";
						    String ddcServerHostName = "";
						    String ddcSiteDetails = "";
						    
						    grpCompList = new ArrayList();
							// Key is class plus range: a class already run with the same port
							// range for this address is not run again for another server type.
							Hashtable hDiscoveredTypes = new Hashtable();
							
							// Line parsing: the type is before '=', the class lies between '=' and
							// the first ',', and the range runs from the first space to the end.
							// Example: 'X_server=PortDiscovery, 80' gives class PortDiscovery and
							// range '80'. A line without ',' or without a space throws, and the
							// exception ends the discovery part of the pass.
							for (int arrIndex = 1; arrIndex < lines.length; arrIndex++) {
								boolean isMSSQLDiscover = false;	
								String serverTypesInString = (lines[arrIndex]).substring(0,
										lines[arrIndex].indexOf("="));
								String className = lines[arrIndex].substring(lines[arrIndex].indexOf("=") + 1, lines[arrIndex].indexOf(","));
								String rangeToTest = lines[arrIndex].substring(lines[arrIndex].indexOf(" "), lines[arrIndex].length());
								if(rangeToTest != null)
									rangeToTest = rangeToTest.trim();
								if(className != null)
									className = className.trim();
								
								if (className.equalsIgnoreCase("PortDiscovery")){
									if (!rangeToTest.equalsIgnoreCase("null")) {//port information is not provided, so do not discover
										// The probed address is given as both -hostIp and
										// -hostName, followed by the flags that every discovery
										// class receives.
										String portDiscoveryArgs = "-timeout " + timeOut
												+ " -server " + serverTypesInString
												+ " -hostIp " + this.ipAddresses[count]
												+ " -hostName " + this.ipAddresses[count]
												+ " -port " + rangeToTest+ " -fromAgentDiscovery true -isPortBased "+ isPortBased+ " -isNonPortBased " + isNonPortBased + " -isDependencyBased " + isDependencyBased ;
										String[] portDiscoveryOutput = portDiscovery
										.startTest(portDiscoveryArgs);
										if (portDiscoveryOutput != null
												&& portDiscoveryOutput.length >= 2) {
											for (int indx = 1; indx < portDiscoveryOutput.length; indx++) {
												if (portDiscoveryOutput[indx] != null) {
													if(isSpecialCaseForAggregate)
														continue;
													serverType = portDiscoveryOutput[indx]
													                       .substring(0, portDiscoveryOutput[indx]
													                                                         .indexOf(":"));
													String hostIpPort = portDiscoveryOutput[indx]
													      				  			.substring(0, portDiscoveryOutput[indx].indexOf("="));
													String hostPort = hostIpPort
													                    .substring(
													                    		hostIpPort.lastIndexOf(":") + 1,
													                    		hostIpPort.length());

													preUpdateDiscoverIni(serverType,
															this.ipAddresses[count], hostPort); // host field populated with ip_address
												}
											}
										}
									}

								} else if (className.equalsIgnoreCase("NoDiscovery")) {
									// NoDiscovery needs no port: any non-null second entry records
									// the line's type at the address with port '0'.
									String[] noDiscoveryOutput = noDiscovery
									.startTest("nothing");
									if (noDiscoveryOutput != null
											&& noDiscoveryOutput.length >= 2) {
										if (noDiscoveryOutput[1] != null) {
											preUpdateDiscoverIni(serverTypesInString,
													this.ipAddresses[count], "0");
										}
									}
								} else if (!rangeToTest.equalsIgnoreCase("null") || serverTypesInString.equals("Network_node")) {// port information
									
									// Remembered for the cluster-map handling further down, which
									// applies only to this class.
									if (className != null && className.equalsIgnoreCase("MSSQLDiscovery")) {
										isMSSQLDiscover = true;
									}
									
									//discover each class and port combination only once
									if(!className.equalsIgnoreCase("ServiceBaseDiscovery")) {
										String key = className + rangeToTest;
										
										if (hDiscoveredTypes.containsKey(key)) {
											continue;
										}
										hDiscoveredTypes.put(key, new Integer(1));
									}
									// Classes are resolved by name in the com.eg package and run
									// through loadDiscoverClass. On any failure it returns a
									// one-element array, so the length test below skips them.
									className = "com.eg." + className;
									
									String arguments = "-timeout " + timeOut + " -server "
									+ serverTypesInString + " -hostIp "
									+ this.ipAddresses[count] + " -hostName "
									+ this.ipAddresses[count] + " -port " + rangeToTest;
									arguments += " -fromAgentDiscovery true -isPortBased "+ isPortBased+ " -isNonPortBased " + isNonPortBased + " -isDependencyBased " + isDependencyBased ;
									String[] inbuiltAgentOutput = loadDiscoverClass(new String[] {className, arguments }); // load InbuiltAgent

									if (inbuiltAgentOutput != null && inbuiltAgentOutput.length >= 2) {									
										// The helper's static site name and port are read after
										// every class; once a name is present, ddcSiteFound stays
										// set for the rest of this address.
										String ddcrptNamek = AgentDiscoveryHelper.ddcrptName;
										ddcCompPort = AgentDiscoveryHelper.ddcCompPort;
										if (ddcrptNamek != null && ddcrptNamek.length() > 0) {
											ddcrptName =  ddcrptNamek;
											ddcServerDetails = "Citrix_XcXenDesktop_server" + ":"
											+ ddcrptName + ":" + ddcCompPort;
											try
											{
												// A failed lookup is ignored, leaving the domain
												// part from an earlier success for this address, or
												// the empty string.
												ddcServerHostName = InetAddress.getLocalHost().getCanonicalHostName();
												
												// keep only the domain part of the host name
												if(ddcServerHostName != null && ddcServerHostName.indexOf(".")>= 0){
													
													int index = ddcServerHostName.indexOf(".");
													ddcServerHostName = ddcServerHostName.substring(index + 1);
													
												}
											}catch(Exception e){
											}
											ddcSiteFound = true;
										}

										for (int indx = 1; indx < inbuiltAgentOutput.length; indx++) {
											
											if (inbuiltAgentOutput[indx] != null) {
												String targetIP = this.ipAddresses[count];
												String hostPort = inbuiltAgentOutput[indx];
												
												//group discovery results are kept apart
												if(hostPort.indexOf("DGroup:") >= 0){
													// Group entries go to grpList only and never become
													// triples.
													grpList.add(hostPort);
													continue;
												}
												// Site entries with four or more fields give
												// type:host:port details, and for the second site
												// kind the entry's IP also becomes the RemoteAgent
												// mapping. The entry is then still handled as a
												// normal triple below.
												if(ddcSiteFound && (hostPort.indexOf("Citrix_XcXenDesktop_Site") >= 0 || hostPort.indexOf("Citrix_Cloud_Site") >= 0)){
													
													String ddcClusterComp = "";
													String ddcCompIP = "";
													
													if(hostPort.indexOf("=") > 0){
														
														String ddcServer = hostPort.substring(hostPort.indexOf("=")+1);
														StringTokenizer ddcSiteTokenizer = new StringTokenizer(ddcServer,",");
														
														if(ddcSiteTokenizer.countTokens() >= 4){
															
															String ddcServerType = ddcSiteTokenizer.nextToken(); // this will be the server type
															ddcCompIP = ddcSiteTokenizer.nextToken(); // Next value is IP
															ddcClusterComp = ddcSiteTokenizer.nextToken();  // Get the host
															String ddcPort = ddcSiteTokenizer.nextToken(); // get the first port from the discovery

															ddcSiteDetails = ddcServerType + ":" + ddcClusterComp + ":" + ddcPort;
														}
													}
													
													if(hostPort.indexOf("Citrix_Cloud_Site") >= 0){
														mappintDetailsTable.put("RemoteAgent", ddcCompIP);
													}
												}
												// Aggregate mode stops here, after group and site
												// handling.
												if(isSpecialCaseForAggregate)
													continue;
												
												String serverTypeHostIpPort = hostPort.substring(hostPort.indexOf("=") + 1);
												StringTokenizer serverTypeTokens = new StringTokenizer(serverTypeHostIpPort,",");
												int tokenCount = serverTypeTokens.countTokens();
													
												if(tokenCount >= 4){
													
													serverType = serverTypeTokens.nextToken(); // this will be the server type
													ip = serverTypeTokens.nextToken(); // Next value is IP
													host = serverTypeTokens.nextToken();  // Get the host
													String port1 = serverTypeTokens.nextToken(); // get the first port from the discovery
													
													// The reported IP replaces the probed address, so a
													// class can record components on other hosts;
													// wildcard addresses are dropped.
													if(!ip.equals(targetIP)){
														targetIP = ip;	
													}
													if(!targetIP.equals("0.0.0.0") && !targetIP.equals("0:0:0:0:0:0:0:1")){
														// Example: for this server type, an entry with six
														// tokens 'T,ip,host,p,x,y' yields the port 'p:y'.
														if(serverType.equals("Oracle_server")){
															String tempPort = null;
															// skip one token and append the next one to the port
															if(tokenCount >= 6){
																serverTypeTokens.nextToken();
																String ptemp1 = serverTypeTokens.nextToken();	
																	port1 = port1 + ":"+ptemp1;
															}
														}
														
														//Create a cluster mapping table and set to mappingDetailsTable
														if(isMSSQLDiscover){
															// The OS entry reported by this class goes straight
															// into discoverResult and ipHostTable, bypassing the
															// selection filter, but only when Windows_server is
															// not itself selected. A selected one reaches
															// preUpdateDiscoverIni like any other entry.
															if(serverType.equals("Windows_server") && !selectedServerTypeList.contains("Windows_server")){
																updateDiscoverResult(serverType,ip,port1,host);
																updateIPHostable(ip);
															}
															
															// The class's static node map, when non-empty, is
															// sent as eg_appClusterMapping.
															Hashtable ht_ClusterNodeMap = MSSQLDiscovery.ht_ClusterNodeMap;
															

															if((ht_ClusterNodeMap != null) && (ht_ClusterNodeMap.size() > 0)){
																mappintDetailsTable.put("eg_appClusterMapping",ht_ClusterNodeMap);
															}
														}
														
														if(ip.equals(host))
															preUpdateDiscoverIni(serverType,targetIP,port1);
														else
															preUpdateDiscoverIni(serverType,targetIP,port1,host);
													}
												}
											}
										}
									}
								}
							}
							
							// Site details are added once per address, after all lines ran, in the
							// order server, domain, site.
							if(ddcSiteFound){
								grpCompList.add(ddcServerDetails);
								grpCompList.add(ddcServerHostName);
								grpCompList.add(ddcSiteDetails);
							}
							if(isSpecialCaseForAggregate && grpList != null && grpList.size() > 0){
								updateIpHostTableForGroup(grpList);
							}
							// Listener probing passes the address itself as strEgHomePath.
							if(connectListenPort){
								runNetStatCommand(this.ipAddresses[count]);
							}
						}
					}
				}
			}
			
			// With an empty list, agentless discovery reads this agent's whole section of
			// eg_agentlessdisc.ini. It then posts the payload as it stands, including what this
			// pass found so far, and resets responseCode to 0 so the main upload loop below still
			// runs.
			callRemoteAgentDiscovery(true);
			// Non-port virtual components are added unless OS-only mode is on; wildcard addresses
			// are skipped, as in the class loop.
			if (isNonPortBased != null && (isNonPortBased.equalsIgnoreCase("true") || isNonPortBased.equalsIgnoreCase("yes")) &&
					discoverOnlyOs == false) { // non-port based discovery of virtual components
				ArrayList virtualComponents = agentDiscoveryHelper.discoverVirtualComponents();
				for (int compCount = 0; compCount < virtualComponents.size(); compCount++) {
					String component = (String) virtualComponents.get(compCount);
					String componentDetails = component.substring(component.indexOf("=") + 1);
					StringTokenizer componentTokens = new StringTokenizer(componentDetails,",");
					if(componentTokens.countTokens() >= 4){
						String compServerType = componentTokens.nextToken();
						String compIp = componentTokens.nextToken();
						String compHost = componentTokens.nextToken();
						String compPort = componentTokens.nextToken();
						if(!compIp.equals("0.0.0.0") && !compIp.equals("0:0:0:0:0:0:0:1")){
							if(compIp.equals(compHost))
								preUpdateDiscoverIni(compServerType,compIp,compPort);
							else
								preUpdateDiscoverIni(compServerType,compIp,compPort,compHost);
						}
					}
				}
			}
			// Triples that failed to upload earlier are appended now, unless an identical triple
			// was already found.
			getSendFailedServers();

			} catch (Exception exp) {
			System.out.println("Exception Occured in AgentDiscovery.startDiscocver():"
				        + exp.toString());
		  exp.printStackTrace();
		} finally {
			try {
				
				//The agent populates only the discovered components to agent manager based on the priority
				if(discoverBasedOnPriority){
					// Low-priority candidates become triples only here, after all probing, so
					// high-priority finds for an address can still suppress them.
					addLowPriorityTypesToResult();
				}
				
				// A size of 2 means only the nickname and address slots are present, so nothing
				// was found; the OS type is then offered for every address.
				if(discoverOsNoApps && discoverResult != null && discoverResult.size() == 2){
					String osType = getOperatingSytem();
					for (int count = 0; count < this.ipAddresses.length; count++) {
						if (osType != null && osType.length() > 0) {
							preUpdateDiscoverIni(osType, this.ipAddresses[count],
									"NULL", this.hostName);
						}
					}
				
				}
			
				ArrayList result = new ArrayList();
				
				// removedListTemp keeps this list for the topology step, because the upload may
				// replace the removedList field with an empty list.
				removedList = getRemovedList();
				ArrayList removedListTemp = removedList;
				// Nothing is uploaded when there are no triples, no group entries and no removed
				// servers; responseCode then stays 0 and no results are recorded.
				if (discoverResult.size() > 2 || grpList.size() > 0 || removedList.size() > 0) { // to
					// upload only if discovered result contains atleast one element.
					
					long sleepTimeInFinally = 0;
					
					// Retry schedule: two five-minute waits, then thirty-minute waits until the
					// waits add up to updatePeriod minutes. Example with updatePeriod 60 (3600000
					// ms): the waits accumulate to 300000, 600000, 2400000 and 4200000 ms, and the
					// fifth failure finds 4200000 ≥ 3600000 and gives up after five attempts.
					while (responseCode != 200) {
						responseCode = uploadAgentDiscoveryData(); // method
						// to upload agent discovery result to
						// manager
						if (responseCode != 200) { // if responce is not 200 wait
													// and upload again
							if (contactManagerCount < 2){
								
								sleepTimeInFinally += (300000);
								
								suspendTesterForPeriod(300000);
								
								/* Waits for 
								5 mins for send agent discovery result to manager again
								*/
							}else{// stop retrying once the waiting time reaches the update period
								if (sleepTimeInFinally >= (updatePeriod * 60 * 1000)){ // 
									isRediscoverPeriodReached = true;
									break;
								}
								sleepTimeInFinally += (1800000);
								
								 /*Waits for 
								  30 mins for send agent discovery result to manager again*/
								
								suspendTesterForPeriod(1800000);
							}
							contactManagerCount++;
							
						} else {
							
							//to discover topo and update into ini.
							if(isTopoDiscoveryEnabled != null && (isTopoDiscoveryEnabled.equalsIgnoreCase("true") || isTopoDiscoveryEnabled.equalsIgnoreCase("yes"))){
								Hashtable topoMapingTabel = new Hashtable();
								ArrayList resp = addDependencyDataToResult(removedListTemp,topoMapingTabel);
								if(resp.size() > 0 && uploadTopoDiscoveryData(resp)){
									//writing topo details to ini
									updateEgTopoTempIni(topoMapingTabel);	
								}
							}
							
							isRediscoverPeriodReached = false;
							break;
						}
					}					
				}
				
				// After a 200, the 'none' call strips the two leading slots and writes every
				// triple into discoverAgentsIni.
				if(responseCode == 200){
					preUpdateDiscoverIni("none", "none", "0"); // if response code
																// is 200 make
																// entry with
																// blank(no
																// discovery)
					//After posting the list to manager delete the list
					//if AutoDelete and ImmediateDeletion are set
					if(isAutoDelete && immediateDeletion){
						IniFile iniFile = new IniFile(EgInstallInfo.getInstallDir() + "/agent/logs/eg_agentAutoDelete.ini",true);
						//To delete the removed servers by agent after posting it to agent manager
						iniFile.deleteSubject("Removed_Servers");
						iniFile.saveFile();
						iniFile = null;
					}
				}
				// On a failed send, the triples, still behind the two leading slots, are stored
				// under Send_Failed_Server for the next pass.
				if (!isSuccessfullSent) { // if send failed, to upload for any
											// missed during the current
											// discocver session
					updateSendFailedServers(discoverResult); // method to update
																// send failed
																// servers to
																// the file
				}
				discoverAgentsIni.saveFile();
				
				AgentDiscoveryHelper agentDiscoveryHelperNew = new AgentDiscoveryHelper();
				
				agentDiscoveryHelperNew.getDetailsFromIni();
				
				// Per-pass state is reset so the next pass starts with an empty discoverResult,
				// which assignNickNameForIps needs in order to re-seed the two leading slots.
				contactManagerCount = 0;
				isSuccessfullSent = true;
				discoverResult.clear();
				System.out.println("=========== Agent Discovery Completed ==============");
				if(isDiscoveryDebugEnabled){
					writeToDiscoveryDebugLog("======= Agent Discovery Completed ========");
				}
				System.out.println(" AgentDiscovery . ipHostTable :" + ipHostTable);
			} catch (Exception exp) {
				System.out
						.println("Exception Occured in AgentDiscovery.startDiscocver() finally block:"
								+ exp.toString());
				exp.printStackTrace();
			}
		}
	} 
	

  /**
   * list[0] is a class name and list[1] its argument line. The class needs a public no-argument
   * constructor and a public startTest method taking one String, because invoke spreads the
   * String[] into a single argument. Any failure, including a missing method, returns {""}, a
   * one-element array that callers treat as no result.
   */
  public String[] loadDiscoverClass(String [] list){
    Class discoverTest=null;
    String []result={""};
    try{
      discoverTest=Class.forName(list[0]);    // get the Class object representing the class 'discoverTest'
      Object clobj=discoverTest.newInstance();  // create an instance of the class 'discoverTest'
      result=(String [])findDiscoverMethod(discoverTest).invoke(clobj,new String []{list[1]});  //inoke the startTest method
    }catch(Exception e){}
    return result;
  }

  /**
   * Returns the first public method named startTest in the order getMethods reports them, or null;
   * overloads are not told apart.
   */
  public Method findDiscoverMethod(Class discoverTest){
    try{
    Method [] methods = discoverTest.getMethods();
    for(int i=0;i<methods.length;i++){
      String methodName=methods[i].getName();
      //get the name of the method 'methodName'
      if(methodName.equals("startTest")){
        return methods[i];
      }
    }
    return null;
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.findDiscoverMethod():"+e.toString());
      return null;
    }
  }


  public void updateDiscoverIni(String serverType,String clientID,String portno){
    try{
      // The prefix 'Send_Failed_Server' is 18 characters long, so 'Send_Failed_ServerX_server' is
      // stored as X_server under that section; other types get their own section. The key is
      // type:ip:port and the value type,ip,port.
      if(serverType.startsWith("Send_Failed_Server")){
        String st=serverType.substring(18);
        discoverAgentsIni.setValue("Send_Failed_Server",st+":"+clientID+":"+portno,st+","+clientID+","+portno);
      }else{
        discoverAgentsIni.setValue(serverType,serverType+":"+clientID+":"+portno,serverType+","+clientID+","+portno);
        System.out.println(new Date()+" [AgentDiscovery] the component "+serverType+"  "+clientID+"  "+portno+"  found.");
        if(isDiscoveryDebugEnabled)
        	writeToDiscoveryDebugLog("[AgentDiscovery] the component "+serverType+"  "+clientID+"  "+portno+"  found.");

      }
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.updateDiscoverIni():"+e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Fills discoverResult slots 0 and 1 with parallel lists: a name for each filtered address, and
   * the address itself. Names come from the colon-separated nicknames by position. Addresses
   * beyond them get their IP when DiscBase is 'IP', else their reverse-lookup name, replaced by
   * the local host name when it contains that name followed by a dot or equals the IP. Example:
   * nickname 'web1' and addresses [a, b] give the names ['web1', name of b].
   */
  public void assignNickNameForIps(){
    try{
      ArrayList ipTempList = new ArrayList();
      ArrayList ipList=new ArrayList();
      Hashtable ips_host_table=new Hashtable();
      int k=0;
      StringTokenizer temp=new StringTokenizer(nickNames,":");
      int numToks=temp.countTokens();
      for(int i=0;i<numToks;i++){
        ipTempList.add(temp.nextToken(":"));
      }

      // The loop below picks the first non-loopback, non-link-local address without a ':' and runs
      // only when the local name resolves to more than one address.
      String hostName = InetAddress.getLocalHost().getHostName();
      //adding this host's ip and host name to the ips_host_table
      InetAddress a[] = InetAddress.getAllByName(hostName);
      String hostIP = "";
      if (a != null && a.length > 1){
        for (int i = 0; i < a.length; i++){
           InetAddress inetAddress = null;
           inetAddress = a[i];

           /** If the address is a loopback address, simply
           continue to the next address */
           if (isLoopbackAddress(inetAddress)){
             continue;
           }

           String hostIP2 = inetAddress.getHostAddress();
           //added for non windows
           if (hostIP2 == null){
             continue;
           }else if(hostIP2.startsWith("169.254.")){
             //added for windows
             continue;
           }
           //check for the ipV6
           else if(hostIP2.indexOf(":")>0){
             continue;
           }else{
             hostIP=hostIP2;
             break;
           }
          } // for
        } // if a !=null



      ips_host_table.put(hostIP,hostName);
      //collecting all discovered ip addresses and their nick names
      for(int idx=0;idx<ipAddresses.length;idx++){
        ipList.add(ipAddresses[idx]);

        if(ipTempList.size()==0||ipTempList.size()<=idx)
          if(discBase.equalsIgnoreCase("IP")){
            ipTempList.add(ipAddresses[idx]);
          }else{
            String name=null;
            try{
              name=InetAddress.getByName(ipAddresses[idx]).getHostName();
            }catch(Exception e){}


            if(hostName!=null){
              if(name.indexOf(hostName+".")>=0)
                name=hostName;

              if(name.equalsIgnoreCase(ipAddresses[idx]))
                name=hostName;

            }

            if(name==null||name.length()<=0){
              ipTempList.add(ipAddresses[idx]);
            }else{
              ipTempList.add(name);
            }
          }
      }
      // Only an empty discoverResult is seeded, so a second call in the same pass adds nothing.
      if(discoverResult.size()==0){
        discoverResult.add(ipTempList);
        discoverResult.add(ipList);
      }
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.assignNickNameForIps:"+e.toString());
      e.printStackTrace();
    }
  }




  /**
   * A text test on the address form: addresses starting with 127. and the expanded IPv6 loopback
   * form count as loopback.
   */
  private boolean isLoopbackAddress(InetAddress inetAddress){
      boolean isLoopBack = false;
      String hostAddress = inetAddress.getHostAddress();
      if (hostAddress.startsWith("127.") || hostAddress.startsWith("0:0:0:0:0:0:0:1")){
         isLoopBack = true;
      }
      return isLoopBack;
  }




  /**
   * Waits up to _wakeInterval ms in slices clamped between EgAgentCommon.minimumSleep and
   * maxSleep. The rest is recomputed from a fixed stop time, so late wake-ups do not lengthen the
   * total. After each slice it returns early if another thread has set startWork; a zero or
   * negative interval skips the wait and just sets startWork.
   */
  public void suspendTesterForPeriod(long _wakeInterval){
    long  stopTime  = System.currentTimeMillis() + _wakeInterval;
    synchronized(syncFlag){
      startWork = false;
    }
    while(_wakeInterval > 0 ){
      if (_wakeInterval < EgAgentCommon.minimumSleep) //sleep at least the minimum interval
      _wakeInterval = EgAgentCommon.minimumSleep;
      if (_wakeInterval > EgAgentCommon.maxSleep) //sleep at most the maximum interval
      _wakeInterval = EgAgentCommon.maxSleep;

      try{
        Thread.sleep(_wakeInterval);
      }
      catch (InterruptedException e){
      }
      if ( startWork )// check if external event woke us up.
         return;
      _wakeInterval = stopTime - System.currentTimeMillis();
    }
    synchronized(syncFlag){
      startWork = true;
    }

  }



   /**
    * Sends to the primary manager's port only when the primary address equals the current manager,
    * and otherwise to the current manager. When that send failed and a NAT URL is configured, the
    * same payload goes to the NAT URL and that code is returned.
    */
   private int uploadAgentDiscoveryData(){
     URL url=null;
     try{
        thisMgrIp=EgMainAgent.mgrIp;
        thisMgrPort = EgMainAgent.port;
        if(primaryMgrIp.equalsIgnoreCase(thisMgrIp))
          url=new URL(EgInstallInfo.urlPrefix+"//"+primaryMgrIp+":"+primaryMgrPort+"/final/servlet/com.eg.AgentDiscoverServlet");
        else
            url=new URL(EgInstallInfo.urlPrefix+"//"+thisMgrIp+":"+thisMgrPort+"/final/servlet/com.eg.AgentDiscoverServlet");
     }catch(MalformedURLException e){
      e.printStackTrace();
      System.out.println("Exception Occured in AgentDiscovery.uploadAgentDiscoveryData() in creating URL:"+e);;
     }
     responseCode = uploadAgentDiscoveryData(url);
     if(!isSuccessfullSent && natURLExists){
       try{
         url=new URL(primaryNATUrl+"com.eg.AgentDiscoverServlet");
       }catch(MalformedURLException e){
         e.printStackTrace();
       System.out.println("Exception Occured in AgentDiscovery.uploadAgentDiscoveryData() in creating URL:"+e);
       }
       responseCode=uploadAgentDiscoveryData(url);
     }else{
       return responseCode;
     }
     return responseCode;
  }


   /**
    * Posts the discovery payload as a list of nine objects in this order: discoverResult,
    * ipHostTable, mappintDetailsTable, grpList, 'UID=' plus the agent id, removedList,
    * removedipHostTable, grpCompList and the helper's test-config table. A timeout leaves the code
    * at 0 yet still counts as sent, so only a missing connection or an exception sets
    * isSuccessfullSent to false.
    */
   private int uploadAgentDiscoveryData(URL url){
    HttpURLConnection updateDataStores = null;
    boolean isFromNat=false;
    int responseCode=0;

    System.out.println(" [AgentDiscovery] - uploading discovery information to the URL  :" + url);


    try{
      updateDataStores = getConnection(url);
      // Without a connection nothing is sent, the code stays 0 and the send is marked as failed.
      if(updateDataStores==null){
        isSuccessfullSent=false;
        return responseCode;
      }

      ArrayList request = new ArrayList();
      request.add(discoverResult);
      request.add(ipHostTable);
      request.add(mappintDetailsTable);
      if(grpList==null)
    	  grpList = new ArrayList();
      request.add(grpList);
      request.add("UID="+EgMainAgent.uaid);
      // Removed servers travel only when AutoDelete and immediate deletion are both on; otherwise
      // both fields are replaced by empty collections, which is why startDiscover keeps its own
      // reference for the topology step.
      if(!(isAutoDelete&&immediateDeletion)){
    	  removedList = new ArrayList();
    	  removedipHostTable= new Hashtable();
       }
       request.add(removedList);
       request.add(removedipHostTable);
       if(grpCompList==null)
       	grpCompList=new ArrayList();
       request.add(grpCompList);

       // A null helper table is sent as an empty one, so every payload has nine elements.
       Hashtable ht_testConfigParams = AgentDiscoveryHelper.ht_testConfigParams;
       if (ht_testConfigParams == null)
       	ht_testConfigParams = new Hashtable();
       request.add(ht_testConfigParams);
      ConnectionThread connectionThread = new ConnectionThread(updateDataStores,true,null,false,(ArrayList)null,request,true);
      if (checkForTimeout(connectionThread)) {
          responseCode = connectionThread.code;
      }
      updateDataStores =null;
      isSuccessfullSent = true;
    } catch (Exception ex){
      System.out.println("Manager could not be contacted...");
      isSuccessfullSent = false;
    }
    return responseCode;
  }

  public void updateSendFailedServers(ArrayList grpRessultList){
    try{
      // Walks the triples from index 2, which assumes the two leading slots are still present, and
      // stores each one under the Send_Failed_Server prefix.
      for(int idx=2;idx<grpRessultList.size();idx+=3){
        updateDiscoverIni("Send_Failed_Server"+(String)grpRessultList.get(idx),(String)grpRessultList.get(idx+1),(String)grpRessultList.get(idx+2));
      }
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.updateSendFailedServers():"+e.toString());
      e.printStackTrace();
    }
  }

  public void getSendFailedServers(){
    String[] serverDetails=new String[0];
    String serverType="";
    String ip="";
    String ip1="";
    String clientPort="";
    String ipPort="";
    String var="";
    int flag=1;
    try{
      serverDetails=(String [])discoverAgentsIni.getLinesUnderSubject("Send_Failed_Server");
      // Index 0 is the format line; a section with no lines at all returns before anything is
      // deleted.
      if(serverDetails.length==0)
        return;
      discoverAgentsIni.deleteSubject("Send_Failed_Server");
      discoverAgentsIni.setValue("Send_Failed_Server","Format:name","serverType,hostIp,portNo");
      for(int i=1;i<serverDetails.length;i++){
        StringTokenizer tokens=new StringTokenizer(serverDetails[i],"=");
        tokens.nextToken();
        var=tokens.nextToken();
        StringTokenizer ptokens=new StringTokenizer(var,",");
        serverType=ptokens.nextToken();
        ip=ptokens.nextToken();
        clientPort=ptokens.nextToken();
        ip1=serverType+ip+clientPort;
        tokens=null;
        ptokens=null;

        for(int k=2;k<discoverResult.size();k+=3){
          ipPort=(String)discoverResult.get(k)+(String)discoverResult.get(k+1)+(String) discoverResult.get(k+2);
          if(ip1.equalsIgnoreCase(ipPort)){
            flag=0;
            break;
          }
        }
        if(flag==1){
          discoverResult.add(serverType);
          discoverResult.add(ip);
          discoverResult.add(clientPort);
        }
        flag=1;
      }
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.getSendFailedServers():"+e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Removes triples that discoverAgentsIni already holds with identical content. After a removal
   * the index stays put, because the next triple has shifted into its place.
   */
  public void filterAlreadyDiscoverServer(ArrayList discResult){
    String serverName="";
    try{
      for(int i=2;i<discResult.size();){
        serverName=discoverAgentsIni.getValue(discResult.get(i).toString(),discResult.get(i)+":"+discResult.get(i+1)+":"+discResult.get(i+2));
        if(serverName!=null&&!serverName.equalsIgnoreCase("")){
          if(serverName.equalsIgnoreCase(discResult.get(i)+","+discResult.get(i+1)+","+discResult.get(i+2))){
            discResult.remove(i);
            discResult.remove(i);
            discResult.remove(i);
          }else{
            i+=3;
          }
        }else{
          i+=3;
        }
      }
      System.out.println("List of Discovered Components:"+discResult);
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.fileterAlreadyDiscoverServer():"+e.toString());
      e.printStackTrace();
    }
  }


  /**
   * Utility method to update the discovery result array
   * @param serverType the server type
   * @param hostIp the host's IP address
   * @param portNo the port number
   * @param additionalHostNames extra host names appended to the IP address, or null
   */
  private void updateDiscoverResult(String serverType,String hostIp,String portNo, String additionalHostNames){
	  discoverResult.add(serverType);
	  // An alias is joined to the address with a comma inside one slot, so each entry still takes
	  // exactly three slots.
	  if (additionalHostNames != null){
	      discoverResult.add(hostIp +","+additionalHostNames);
      }else{
    	  discoverResult.add(hostIp);
      }
      discoverResult.add(portNo);
  }

  /**
   * Utility method to add the low priority types to the discovery array
   */
  private void addLowPriorityTypesToResult(){
    // Picks, for each address, the low-priority types of the highest weight, and skips addresses
    // that already have a high-priority type. Example: address A with X at weight 2 and Y and Z at
    // weight 10 adds Y and Z, while an address B that has a high-priority type adds nothing.
    if(lowPriorityListTable!=null && lowPriorityListTable.size()>0){
      /*
       * We need to remove the duplicates from the lowPriorityListTable based on IP address
       * And consider the ones with maximum weightage
       */
      //Step 1. Create a Hashtable
      Hashtable uniqueLowPriorityHashtable = new Hashtable();

      //Step 2.Sort the entries in HashTable based on the priority
      Set<String> keys = lowPriorityListTable.keySet();
      // The TreeSet orders the weight keys as text, so '10' comes before '2'. The order does not
      // change the outcome, because rows are regrouped per address under Integer weights and the
      // maximum is taken later.
      Iterator treeIterator = new TreeSet(keys).iterator();
      while(treeIterator.hasNext()){

        //Step 3. Start adding each row to uniqueLowPriorityHashtable. Without duplicates
        String eachKey = (String)treeIterator.next();
        ArrayList eachPriorityList = (ArrayList)lowPriorityListTable.get(eachKey);
        if(eachPriorityList!=null && eachPriorityList.size()>0){

          //Collect weight of this particular priority. This will help us in easier calculation of weightage.
          int weight = 0;
          try{
            // A non-numeric weight counts as 0.
            weight = Integer.parseInt(eachKey);
          }catch(NumberFormatException ne){
            //just reset the weight to zero
            weight = 0;
          }

          for(int idx=0;idx<eachPriorityList.size();idx++){
            ArrayList records=(ArrayList)eachPriorityList.get(idx);
            if(records!=null && records.size()==3) {
              String serverType=(String)records.get(0);
              String ip=(String)records.get(1);
              String portNo=(String)records.get(2);
              //Check if highPriorityIPServerTypeMap contains this IP address, as we have already discovered this IP, if yes ignore current IP
              if(highPriorityIPServerTypeMap == null || !highPriorityIPServerTypeMap.containsKey(ip)){

                //Collect HashTable of IP address.
                Hashtable eachIPTable = null;
                if(uniqueLowPriorityHashtable.containsKey(ip)){
                  eachIPTable = (Hashtable)uniqueLowPriorityHashtable.get(ip);
                }

                if(eachIPTable==null){
                  eachIPTable = new Hashtable();
                }

                //Colect list of serverTypes.
                ArrayList innerEachServerList = null;
                Integer weightII = new Integer(weight);
                if(eachIPTable.containsKey(weightII)){
                  innerEachServerList = (ArrayList)eachIPTable.get(weightII);
                }

                if(innerEachServerList == null){
                  innerEachServerList = new ArrayList();
                }

                //Add this particular ServerType.
                innerEachServerList.add(records);

                //Put this unique low ServerType into uniqueLowPriorityHashTable
                eachIPTable.put(weightII,innerEachServerList);

                uniqueLowPriorityHashtable.put(ip,eachIPTable);

              }
            }
          }
        }
      }

      //step4. Fetch  the data from this uniqueLowPriorityHashtable and add it to discoverer
      if(uniqueLowPriorityHashtable!=null && uniqueLowPriorityHashtable.size()>0){
        Set hsKeys = uniqueLowPriorityHashtable.keySet();
        Iterator hsKeysI = hsKeys.iterator();

        while(hsKeysI.hasNext()){
          //Process for one IP address at a time
          String eachIP = (String)hsKeysI.next();

          Hashtable inner_lowPriorityHashtable = (Hashtable)uniqueLowPriorityHashtable.get(eachIP);
          if(inner_lowPriorityHashtable!=null && inner_lowPriorityHashtable.size()>0){
            Set keysII = inner_lowPriorityHashtable.keySet();
            Iterator treeIteratorII = keysII.iterator();
            //Need to create a list and sort it to get the list of highest weights.
            List weightsList = new ArrayList(keysII);
            // Integer weights sort numerically, so the last element is the highest weight.
            Collections.sort(weightsList);

            //Step5. Find the highest weightage items.
            ArrayList  keyList = (ArrayList)inner_lowPriorityHashtable.get((java.lang.Integer)weightsList.get(weightsList.size()-1));
            if(keyList!=null &&keyList.size()>0){
              for(int keysInd=0;keysInd<keyList.size();keysInd++){

                //Step6. Add value to the discoverResults ArrayList.
            	ArrayList hostNameArr = (ArrayList) keyList.get(keysInd);
            	// Only three-field rows become triples, with the row's address slot copied as it
            	// is and no further alias.
            	if(hostNameArr!=null && hostNameArr.size()==3){
               	  String serverType= (String)hostNameArr.get(0);
                  String hostIp = (String)hostNameArr.get(1);
                  String portNo = (String)hostNameArr.get(2);
                  updateDiscoverResult(serverType,hostIp,portNo,null);
            	}
              }
            }
          }

        }
      }
    }
  }

  /**
   * Utility method to update AgentDiscovery with Already discovered components.
   *
   */
  private void considerAlreadyDiscovered(){


    //Consider already discovered components according to their priority data.
    String[] serverDetails=discoverAgentsIni.getSubjects();
    // Loads components stored by earlier runs. Each variable has the form type:ip:port and must
    // split into exactly three colon tokens, so a stored address containing colons is skipped.
    // High-priority types feed the address-to-type map; low-priority ones become rows under their
    // weight and add that weight to the address's set.
    if (serverDetails == null || serverDetails.length <= 0){
      return;
    }
    for(int idx=0;idx<serverDetails.length;idx++){
      String eachSubject = serverDetails[idx];

      if(highPriorityServerTypes.containsKey(eachSubject)){
        String [] highSubjects = discoverAgentsIni.getVariables(eachSubject);
        if(highSubjects!=null && highSubjects.length>0){
          for(int j=0;j<highSubjects.length;j++){
            String highSub = highSubjects[j];
            if(highSub == null){
              continue;
            }
            StringTokenizer highSubTokens = new StringTokenizer(highSub,":");
            if(highSubTokens!=null && highSubTokens.countTokens()==3){
              String serverType = highSubTokens.nextToken();
              String clientID = highSubTokens.nextToken();
              updateHighPriorityTableData(serverType,clientID);
            }
          }
        }
      }else if(lowPriorityServerTypes.containsKey(eachSubject)){
        //low prioprity values consideration
        String [] lowSubjects = discoverAgentsIni.getVariables(eachSubject);
        if(lowSubjects!=null && lowSubjects.length>0){
          for(int j=0;j<lowSubjects.length;j++){
            String lowSub = lowSubjects[j];
            if(lowSub == null){
              continue;
            }
            StringTokenizer lowSubTokens = new StringTokenizer(lowSub,":");
            if(lowSubTokens!=null && lowSubTokens.countTokens()==3){
              String serverType = lowSubTokens.nextToken();
              String clientID = lowSubTokens.nextToken();
              String portNo = lowSubTokens.nextToken();
              int weightNo = 0;
              String strWeightNo = "";
              String list= null;

              strWeightNo = (String)lowPriorityServerTypes.get(serverType);

              if(strWeightNo!=null && strWeightNo.length()>0){
                 try{
                   weightNo = Integer.parseInt(strWeightNo);
                 }catch(NumberFormatException ne){
                   //just set the weigth to zero
                   weightNo = 0;
                 }
              }
              // Rows loaded from storage never carry an alias, because list is always null here.
              updateLowPriorityTableData(serverType,clientID,portNo,list,weightNo+"");

              //Create a Hashtable with IP address and set of weights for that IP address
              if(lowPriorityIPWeightageMap.containsKey(clientID)){
                //Add this weight to the set already collected for this IP Address.
                TreeSet  eachWeightArrayList = (TreeSet)lowPriorityIPWeightageMap.get(clientID);
                eachWeightArrayList.add(new Integer(weightNo));
                lowPriorityIPWeightageMap.put(clientID,eachWeightArrayList);
              }else{
                TreeSet eachList = new TreeSet();
                eachList.add(new Integer(weightNo));
                lowPriorityIPWeightageMap.put(clientID,eachList);
              }
            }
          }
        }
      }
    }
  }


    /*
                * This method is added for adding dependent Servertypes for check if
                * required. Servertype may be dependent on another Servertype and so use
                * it can use its functionality this method checks for those
                * dependencies and adds them to the servertype list if not present.
                */
    private void addDependencyServerTypes(String[] serverTypeHavingDependancies){

        // Lines are handled once, in order, so a type added here pulls in its own dependencies
        // only when its own line comes later.
        if(serverTypeHavingDependancies != null && serverTypeHavingDependancies.length > 0){
            for (int i = 0; i < serverTypeHavingDependancies.length; i++) {
                String serverTypeMapping = serverTypeHavingDependancies[i];
                if(serverTypeMapping.indexOf("=") > 0){
                    String serverType = serverTypeMapping.substring(0, serverTypeMapping.indexOf("="));
                    // Add dependencies as much as possible, if  the key is available
                    if(selectedServerTypeList != null && selectedServerTypeList.contains(serverType)){
                        String values = serverTypeMapping.substring(serverTypeMapping.indexOf("=") + 1);
                        StringTokenizer st = new StringTokenizer(values, ",");
                        while (st.hasMoreTokens()) {
                            String serverTypeName = st.nextToken();
                            if(serverTypeName != null && ! selectedServerTypeList.contains(serverTypeName)){
                                selectedServerTypeList.add(serverTypeName);
                            }
                        }// end while more tokens
                    } // end if serverType key of mapping is selected

                } // end if index of is more than 0
            }
        }
    }
    private void updateHighPriorityTableData(String serverType , String ip){

        ArrayList listForIP = null ;
        // Each address keeps a duplicate-free list of its high-priority types.
        if(highPriorityIPServerTypeMap.containsKey(ip))       {
            listForIP = (ArrayList )highPriorityIPServerTypeMap.get(ip);
            if(!listForIP.contains(serverType)){
                listForIP.add(serverType);
                highPriorityIPServerTypeMap.put(ip,listForIP);
            }
        }
        else  {
            listForIP = new ArrayList();
            listForIP.add(serverType);
            highPriorityIPServerTypeMap.put(ip,listForIP);
        }
    }

    /**
     * Builds a row [type, address or 'address,alias', port] and files it under its weight string;
     * ArrayList equality keeps an identical row from being added twice.
     */
    private void updateLowPriorityTableData(String serverType , String ip , String discId ,String alias,String priority){

        ArrayList row = new ArrayList() ;
        row.add(serverType);
        if(alias != null)  {
            row.add(ip+","+alias) ;
        }
        else {
            row.add(ip) ;
        }
        row.add(discId);
        ArrayList mapForThisPriority =  null ;
        if(lowPriorityListTable.containsKey(priority)) {
            mapForThisPriority  = (ArrayList)lowPriorityListTable.get(priority);
        }
        else {
            mapForThisPriority = new ArrayList();
        }
        if(!mapForThisPriority.contains(row)){
            mapForThisPriority.add(row);
            lowPriorityListTable.put(priority,mapForThisPriority);
        }
    }

    /**
     * Single entry point for recording a find. 'none' as the type or address is the flush signal:
     * the two leading slots are dropped and every triple is written to discoverAgentsIni.
     * Otherwise the address's host name is stored, and then a selected type is added directly; in
     * priority mode it is added only as high priority (at once) or low priority (deferred). A
     * selected type in neither priority map is dropped in priority mode, and an unselected type is
     * always dropped.
     */
    public void preUpdateDiscoverIni(String serverType , String ipaddress , String disId , String alias)  {
        try {
            if(serverType.equalsIgnoreCase("none") || ipaddress.equalsIgnoreCase("none")) {
                // Remove the special entries and call update discover Ini()
                discoverResult.remove(0); // servertype None
                discoverResult.remove(0); // IP None

                for(int i = 0 ; i < discoverResult.size() ; i += 3)
                    updateDiscoverIni(discoverResult.get(i).toString(),discoverResult.get(i + 1).toString(),
                                                    discoverResult.get(i + 2).toString());
            }
            else  {
                Hashtable ipHostMappingTable = AgentDiscoveryHelper.getIpHostTable();
                // Add it to the global ipHostTable only if it is not there in the sub-thread level iphostTable
                if( ipHostTable != null && !ipHostTable.containsKey(ipaddress) &&
                    ipHostMappingTable != null && !ipHostMappingTable.containsKey(ipaddress))   {
                    try {
                        InetAddress addressObject = InetAddress.getByName(ipaddress);
                        ipHostTable.put(ipaddress,addressObject.getHostName()) ;
                    }
                    catch(Exception e) {
                        System.out.println(" Cannot get the Host name of the IpAddress :"+ipaddress) ;
                        ipHostTable.put(ipaddress,ipaddress) ;
                        e.printStackTrace();
                    }// end of catch
                }// end of if
                else if(ipHostMappingTable.containsKey(ipaddress)) {
                    String hostName = (String)ipHostMappingTable.get(ipaddress);
                    ipHostTable.put(ipaddress,hostName) ;
                }
                if(selectedServerTypeList != null && selectedServerTypeList.contains(serverType)) {
                    if(discoverBasedOnPriority) {
                        if(highPriorityServerTypes.containsKey(serverType))  { // High priority children
                            updateDiscoverResult(serverType,ipaddress,disId,alias)  ;
                            updateHighPriorityTableData(serverType,ipaddress) ;
                        }
                        else  if(lowPriorityServerTypes.containsKey(serverType)) {// Low Priority children
                            String priority = (String)lowPriorityServerTypes.get(serverType) ;
                            if(priority == null || priority.length() <= 0)
                                 priority = "0" ;
                            updateLowPriorityTableData(serverType,ipaddress,disId,alias,priority) ;
                        }
                    }
                    else {
                        updateDiscoverResult(serverType,ipaddress,disId,alias) ;
                    }
                }
            } // end of else
        }
        catch(Exception e) {
            System.out.println("Exception Occured in AgentDiscovery.preUpdateDiscoverIni():"+e.toString());
            e.printStackTrace();
        }
    } // end of preUpdateDiscoverIni()


    /**
     * Records agentless finds without the selection or priority filters. The host name goes into
     * ipHostTable as given unless it is itself an address, in which case a reverse lookup is used,
     * and the triple always carries the host name as alias. Each call also refreshes
     * mappintDetailsTable from eg_almapping.ini.
     */
    public void preUpdateDiscoverIni2(String serverType , String ipAddress , String discId ,String hostName)  {
            try {
                if(ipHostTable != null && !ipHostTable.containsKey(ipAddress)) {
                    if(	!IPV6Helper.validateIPV4(hostName) && !IPV6Helper.validateIPV6(hostName))	{
                        // Not an IP address, so it is used as the host name
                        ipHostTable.put(ipAddress,hostName) ;
                    }
                    else {
                        try {
                            InetAddress addressObject = InetAddress.getByName(ipAddress);
                            ipHostTable.put(ipAddress,addressObject.getHostName()) ;
                        }
                        catch(Exception e) {
                            System.out.println(" Cannot get the Host name of the IpAddress :"+ipAddress) ;
                            ipHostTable.put(ipAddress,ipAddress) ;
                            e.printStackTrace();
                        }// end of catch
                    }

                }// end of if
                updateDiscoverResult(serverType,ipAddress,discId,hostName) ;
                updateMappingDetailsTable();
            }
            catch(Exception e) {
                System.out.println("Exception Occured in AgentDiscovery.preUpdateDiscoverIni():"+e.toString());
                e.printStackTrace();
            }
        } // end of preUpdateDiscoverIni
    /**
     * Three-argument form, recorded without an alias.
     */
    public void preUpdateDiscoverIni(String serverType , String ipaddress , String disId)  {
        preUpdateDiscoverIni(serverType,ipaddress,disId,null) ;
    }

    public void downloadDiscoverInfo()  {

        HttpURLConnection conn =  null ;
        URL url = null ;
        ArrayList data = null ;
        HashMap writeDetails = new HashMap();

        String remoteAgent ="";
        // Get the nickname from eg_nick and parse it
        String nickFile = EgInstallInfo.getInstallDir()+"/agent/config/eg_nick.ini" ;
        IniFile iniNick = new IniFile(nickFile) ;
        String nickName = iniNick.getValue("NICKNAME","Nick") ;
        if(EgMainAgent.mgrModel.equalsIgnoreCase("enterprise")){
            if(nickName != null && nickName.length() > 0){
                StringTokenizer tokens = new StringTokenizer(nickName,":");
                while(tokens.hasMoreTokens()) {
                    remoteAgent = remoteAgent + tokens.nextToken() +",";
                }
            }
            for(int i = 0 ; i < parent.ipAddresses.length ; i++) {
                remoteAgent = remoteAgent  + parent.ipAddresses[i]+",";
            }
            String hostNameUsed = hostName ;
            if(hostNameUsed.length() > 32)
                hostNameUsed = hostNameUsed.substring(0,32);
            remoteAgent = remoteAgent + hostNameUsed;
            writeDetails.put("remoteAgent",remoteAgent);
        }
        else {
            if(nickName != null && nickName.length() > 0)
            {
                int cola = nickName.indexOf(":");
                if(cola > -1)
                    remoteAgent = nickName.substring(0, cola);
                else
                    remoteAgent = nickName;
            }
            else { // if nick name is not available , check for either Manager-Ip , If not present get the hostname
                    // parent.mgrIp is matched as text against the agent's address list.
                    if(Arrays.asList(parent.ipAddresses).contains(parent.mgrIp))
                         remoteAgent = parent.mgrIp;
                    else {
                        String hostNameUsed = hostName ;
                        if(hostNameUsed.length() > 32)
                                hostNameUsed = hostNameUsed.substring(0,32);
                        remoteAgent = hostNameUsed ;
                    }
            }
            writeDetails.put("remoteAgent",remoteAgent);
        }

        // A manager chosen by the cluster helper is reached through its URL; otherwise the current
        // manager address and port are used.
        EgManagerInfo  eg_mgrBean = AgentClusterHelper.getInstance().getManagerToUpload() ;
        if(eg_mgrBean == null)   {
            try {
                url = new URL(EgInstallInfo.urlPrefix+"//"+this.thisMgrIp+":"+this.thisMgrPort+"/final/servlet/com.eg.DiscoveryInfoDownload");
            }
            catch(MalformedURLException e){
                e.printStackTrace();
                System.out.println("Exception Occured in AgentDiscovery.downloadDiscoverInfo() in creating URL:"+e);
            }
        }
        else {
            String mgrURL = eg_mgrBean.getURL() ;
            try {
                url = new URL(mgrURL+"com.eg.DiscoveryInfoDownload");
            }
            catch(MalformedURLException e){
                e.printStackTrace();
                System.out.println("Exception Occured in AgentDiscovery.downloadDiscoverInfo() in creating URL:"+e);
            }
        }
        System.out.println("Agent Discovery - downloading discovery information from the URL :"+url);
        try {
            conn = getConnection(url);
            if(conn == null)
                return;
            ArrayList inputVector = new ArrayList() ;
            inputVector.add(writeDetails) ;
            ConnectionThread t = new ConnectionThread(conn,true,null,false,(ArrayList)null,inputVector,true);
            boolean timeoutRead = checkForTimeout(t);
            int code = -1 ;
            if(timeoutRead) {
                code = t.code;
                // Only a finished request with code 200 supplies data; a timeout or any other code
                // leaves the INI files as they are.
                if(t.done && code == 200)  {
                     data = t.data;
                 }
            }
            Object agentTestsDetails = null ;
            Object alDiscoInfo = null ;
            Object writeDetailsObject = null ;
            if(data != null && data.size() > 0) {
                writeDetailsObject =  data.get(0);
            }
            // Answer shapes: a two-element list gives [test settings list, agentless map], any
            // other list is the settings list alone, and a Hashtable goes to the keyed writer.
            // Anything else changes nothing.
            if (writeDetailsObject instanceof ArrayList) {
                ArrayList dataArray = (ArrayList) writeDetailsObject;
                if (dataArray.size() == 2) {
                    agentTestsDetails = (ArrayList) dataArray.get(0);
                    alDiscoInfo = (HashMap) dataArray.get(1);
                    writeAgentTestsIni((ArrayList)agentTestsDetails);
                    writeAlDiscIni((HashMap)alDiscoInfo,remoteAgent);
                }
                else{
                        writeAgentTestsIni ((ArrayList) dataArray);
                }
            } else if(writeDetailsObject instanceof Hashtable) {
                    writeAgentTestsIni((Hashtable)writeDetailsObject);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            System.out.println( "Exception Manager could not be contacted..."+e.toString()) ;
        }
     }
    /**
     * Uses the same identity as downloadDiscoverInfo, plus remoteDiscAlone=yes. After rewriting
     * this agent's agentless section, it returns that section's name=value lines that are new or
     * changed. With no connection it returns an empty list; when the first answer element is not a
     * two-element list, it returns the raw answer list unchanged.
     */
    public ArrayList downloadRemoteDiscoverInfo()  {

        HttpURLConnection conn =  null ;
        URL url = null ;
        HashMap writeDetails = new HashMap();

        String remoteAgent ="";
        String nickFile = EgInstallInfo.getInstallDir()+"/agent/config/eg_nick.ini" ;
        IniFile iniNick = new IniFile(nickFile) ;
        String nickName = iniNick.getValue("NICKNAME","Nick") ;
        if(EgMainAgent.mgrModel.equalsIgnoreCase("enterprise")){
            if(nickName != null && nickName.length() > 0){
                StringTokenizer tokens = new StringTokenizer(nickName,":");
                while(tokens.hasMoreTokens()) {
                    remoteAgent = remoteAgent + tokens.nextToken() +",";
                }
            }
            for(int i = 0 ; i < parent.ipAddresses.length ; i++) {
                remoteAgent = remoteAgent  + parent.ipAddresses[i]+",";
            }
            String hostNameUsed = hostName ;
            if(hostNameUsed.length() > 32)
                hostNameUsed = hostNameUsed.substring(0,32);
            remoteAgent = remoteAgent + hostNameUsed;
        }
        else {
            if(nickName != null && nickName.length() > 0)
            {
                int cola = nickName.indexOf(":");
                if(cola > -1)
                    remoteAgent = nickName.substring(0, cola);
                else
                    remoteAgent = nickName;
            }
                else {
                if(Arrays.asList(parent.ipAddresses).contains(parent.mgrIp))
                     remoteAgent = parent.mgrIp;
                else {
                    String hostNameUsed = hostName ;
                    if(hostNameUsed.length() > 32)
                            hostNameUsed = hostNameUsed.substring(0,32);
                    remoteAgent = hostNameUsed ;
                }
            }
        }
        writeDetails.put("remoteAgent",remoteAgent);
        writeDetails.put("remoteDiscAlone","yes");

        EgManagerInfo  eg_mgrBean = AgentClusterHelper.getInstance().getManagerToUpload() ;
        if(eg_mgrBean == null)   {
            try {
                url = new URL(EgInstallInfo.urlPrefix+"//"+this.thisMgrIp+":"+this.thisMgrPort+"/final/servlet/com.eg.DiscoveryInfoDownload");
            }
            catch(MalformedURLException e){
                e.printStackTrace();
                System.out.println("Exception Occured in AgentDiscovery.downloadDiscoverInfo() in creating URL:"+e);
            }
        }
        else {
            String mgrURL = eg_mgrBean.getURL() ;
            try {
                url = new URL(mgrURL+"com.eg.DiscoveryInfoDownload");
            }
            catch(MalformedURLException e){
                e.printStackTrace();
                System.out.println("Exception Occured in AgentDiscovery.downloadDiscoverInfo() in creating URL:"+e);
            }
        }
        System.out.println("Agent Discovery - downloading Remote discovery information from the URL :"+url);
        ArrayList returnValue = new ArrayList() ;
        try {
            conn = getConnection(url);
            if(conn == null)
                return returnValue;
            ArrayList inputVector = new ArrayList() ;
            inputVector.add(writeDetails) ;
            ConnectionThread t = new ConnectionThread(conn,true,null,false,(ArrayList)null,inputVector,true);
            boolean timeoutRead = checkForTimeout(t);
            int code = -1 ;
            if(timeoutRead) {
                code = t.code;
                if(t.done && code == 200)  {
                     returnValue = t.data;
                 }
            }
            Object agentTestsDetails = null ;
            Object alDiscoInfo = null ;
            Object writeDetailsObject = null ;

            if(returnValue != null && returnValue.size() > 0) {
                writeDetailsObject =  returnValue.get(0);
            }
            if (writeDetailsObject instanceof ArrayList) {
                ArrayList dataArray = (ArrayList) writeDetailsObject;
                if (dataArray.size() == 2) {
                    alDiscoInfo = (HashMap) dataArray.get(1);
                    returnValue = writeAlDiscIniAndGetNewChanges((HashMap)alDiscoInfo,remoteAgent);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            System.out.println( "Exception Manager could not be contacted..."+e.toString()) ;
        }

        return  returnValue ;
     }

    /**
     * The flag is ignored; the empty list means the agent's whole section is used.
     */
    public void callRemoteAgentDiscovery(boolean z)  {
        callRemoteAgentDiscovery(new ArrayList());
    }

    /**
     * Runs agentless discovery against each configured management entry and uploads the finds.
     * Entries come from the given name=value list or, when it is empty, from the agent's own
     * section of eg_agentlessdisc.ini. Each value is split on '~#~', and field 0 'no' disables the
     * entry. The key prefix before '#' picks the handler, and the rest of the key is the manager
     * address. Every find goes through preUpdateDiscoverIni2, and its connection settings go into
     * the helper's test-config table under type~#~address~#~host~#~port.
     */
    public void callRemoteAgentDiscovery(ArrayList list) {

	    	String nickname = "";
	    	String nicknameStr = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_nick.ini")
			.getValue("NICKNAME", "Nick");

			// The nickname is the first colon token from eg_nick.ini, else the manager address
			// when it is one of the agent's addresses, else the host name cut to 32 characters; it
			// names the INI section and the RemoteAgent mapping.
			if (nicknameStr != null && nicknameStr.length() > 0) {
				int nickInd = nicknameStr.indexOf(":");
				if (nickInd > -1)
					nickname = nicknameStr.substring(0, nickInd);
				else
					nickname = nicknameStr;
			} else {
				if (Arrays.asList(parent.ipAddresses).contains(EgMainAgent.mgrIp))
					nickname = EgMainAgent.mgrIp;
				else if (hostName.length() > 32) {
					nickname = hostName.substring(0, 32);
				} else
					nickname = hostName;
			}

	    	String[] ipAddr = parent.ipAddresses;
			ArrayList ipAddrList = new ArrayList();
			ArrayList ipv4List = new ArrayList();
			ArrayList ipv6List = new ArrayList();
			for (int i = 0; i < ipAddr.length; i++) {
				String ip = ipAddr[i];
				ip = ip.trim();

				// Same filtering as startDiscover: loopback and link-local addresses are dropped,
				// and IPv6-checked addresses are used only when no IPv4-checked address is
				// present.
				if (ip != null && !ip.startsWith("127.") && !ip.startsWith("169.254.") && !ip.startsWith("0:0:0:0:0:0:0:1")) {
					if(IPV6Helper.validateIPV4(ip)){
						ipv4List.add(ip);
					}else if(IPV6Helper.validateIPV6(ip)){
						ipv6List.add(ip);
					}else
						ipAddrList.add(ip);
				}
			}
			
			if(ipv4List != null && ipv4List.size() > 0) {
				ipAddrList.addAll(ipv4List);
			} else if(ipv6List != null && ipv6List.size() > 0) {
				ipAddrList.addAll(ipv6List);
			}

			int ipAddrLen = ipAddrList.size();

			ipAddresses = new String[ipAddrLen];

			for (int i = 0; i < ipAddrLen; i++) {
				String ip = ((String) ipAddrList.get(i));
				ipAddresses[i] = ip;
			}

			remoteAgent4Mgr = nickname;
			
	    
	    
	    
		IniFile agentVCIni = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_agentlessdisc.ini");

		List keys = new ArrayList();
		List values = new ArrayList();
	    
		if(list!=null&& list.size()>0){
			// In list mode the two leading slots may be missing, because startDiscover clears
			// discoverResult after each pass, so they are seeded first.
			assignNickNameForIps();
			for(int i=0;i<list.size();i++){
				
				String var=(String) list.get(i).toString();
				
				int ind = var.indexOf("=");
				if(ind>=0){
					String key=var.substring(0,ind);
					String value=var.substring(ind+1);
					keys.add(key);
					values.add(value);
				}
				
			}
		}else{
			// The section is named by the nickname; its keys and values come back as parallel
			// lists in the INI's order.
			keys = new ArrayList(Arrays.asList(agentVCIni.getVariables(nickname)));
			values = new ArrayList(agentVCIni.getAllValues(nickname));
		}
		
		
		eGAgentVCDiscovery agtVCDisc = null;
		pSeriesDiscovery pSeriesDisc = null;
		RHEVHypervisorDiscovery rhevDisc = null;
		NutanixDiscovery nutnxDisc = null;
		OracleVMDiscovery orclDisc = null;
		NetScalerDiscovery nsDisc =null;
		if (keys != null) {
			int size = keys.size();

			for (int i = 0; i < size; i++) {
				String key = keys.get(i).toString();

				// egTokenizer keeps empty fields, so field positions stay fixed even when a value
				// is blank.
				ArrayList vectorData = egTokenizer(values.get(i).toString(), "~#~");
				if (vectorData.get(0).toString().equalsIgnoreCase("no"))
					continue;
				if (key.startsWith("vcenter#")) {
					if (agtVCDisc == null)
						agtVCDisc = new eGAgentVCDiscovery();

					String vCenterAddress = key.substring(key.indexOf("#") + 1);
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String port = vectorData.get(3).toString();
					String ssl = vectorData.get(4).toString();
					
					// An SSL flag of 'yes' or 'true' picks https, and anything else picks http;
					// the URL is the scheme, the address, ':', the port and a fixed service path.
					// The stored password is decrypted only for the call, and the config table
					// keeps the stored form.
					String config = (ssl.equalsIgnoreCase("yes") || ssl.equalsIgnoreCase("true")) ? " https://" : " http://";

					ArrayList vCenterResult = agtVCDisc.getHSInfo(
							config + vCenterAddress + ":" + port +"/sdk/vimService ",user, 
							EgCrypt.decrypt(pwd));
					System.out.println("AgentDiscovery vc Disc result: " + vCenterResult);
					if (vCenterResult != null) {

						int vSize = vCenterResult.size();
						PortDiscovery portDiscovery = new PortDiscovery();
						for (int j = 0; j < vSize; j++) {
							String tempStr = vCenterResult.get(j).toString();
							
							// Each answer entry reads Kind:name=address. Two kind labels are
							// mapped to server type names, and any other label is used as the type
							// as it is.
							String className = tempStr.substring(0, tempStr.indexOf(":"));
							String serverName = tempStr.substring(tempStr.indexOf(":") + 1, tempStr.indexOf("="));
							String ipDom = tempStr.substring(tempStr.indexOf("=") + 1);
							// several addresses: take the first one answering on port 902, else the first listed
							if(ipDom.indexOf("~") > -1){
								String allIps = ipDom;
								StringTokenizer st = new StringTokenizer(ipDom, "~");
								boolean isIpFound = false;
								while (st.hasMoreTokens()) {
									ipDom = st.nextToken();
									boolean ipdomExists = portDiscovery.doesSocketExist(ipDom, 902);
									if(ipdomExists){
										isIpFound = true;
										break;
									}
								}
								if(!isIpFound)	ipDom = allIps.substring(0,allIps.indexOf("~"));
							}
							
							

							if (className.equals("Esx Server"))
								className = "VmEsx_i_server";
							else if (className.equals("Vdi Server"))
								className = "VmVdi_i_server";

							preUpdateDiscoverIni2(className, ipDom, "NULL", serverName);

							// The config key has the form type~#~address~#~host~#~port, here with
							// port NULL; the upload sends this table as its ninth element.
							String fivePartStr = className+ "~#~" + ipDom + "~#~" + serverName+ "~#~NULL";
							Hashtable tempHT = new Hashtable();

							tempHT.put("virtual_center", vCenterAddress);
							
							tempHT.put("Esx_user", user);
							tempHT.put("Esx_password", pwd);
							tempHT.put("webPort", port);
							tempHT.put("ssl", ssl);
							AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
						}

						// The manager itself is recorded after its hosts, with its address as both
						// the address and the alias.
						preUpdateDiscoverIni2("Virtual_center", vCenterAddress, "NULL", vCenterAddress);
						String fivePartStr = "Virtual_center"+ "~#~" + vCenterAddress + "~#~" + vCenterAddress+ "~#~NULL";
						Hashtable tempHT = new Hashtable();

						tempHT.put("virtual_center", vCenterAddress);
						
						tempHT.put("Vc_user", user);
						tempHT.put("Vc_password", pwd);
						tempHT.put("webPort", port);
						tempHT.put("ssl", ssl);
						AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
					}

				} else if (key.startsWith("hmc#")) {

					if (pSeriesDisc == null)
						pSeriesDisc = new pSeriesDiscovery();

					String hmcAddress = key.substring(key.indexOf("#") + 1);
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String ssl = vectorData.get(3).toString();
					vectorData.get(4).toString();
					ArrayList hmcResult = pSeriesDisc.getpSeriesServers(hmcAddress,22, user,EgCrypt.decrypt(pwd));
					System.out.println("AgentDiscovery hmc Disc result: " + hmcResult);
					if (hmcResult != null) {

						int pSeriesSize = hmcResult.size();
						if (pSeriesSize > 0) {
							for (int k = 0; k < pSeriesSize; k++) {

								String tempStr = hmcResult.get(k).toString();
								
								// Every entry is recorded under one fixed type, whatever precedes
								// the ':', with the address also used as alias.
								String className = tempStr.substring(0,tempStr.indexOf(":"));
								String addr = tempStr.substring(tempStr.indexOf(":") + 1);

								preUpdateDiscoverIni2("pSeries_server", addr, "NULL", addr);

								String fivePartStr = "pSeries_server" + "~#~"+ addr + "~#~" + addr + "~#~NULL";
								Hashtable tempHT = new Hashtable();
								tempHT.put("management_server", hmcAddress);
								tempHT.put("management_user", user);
								tempHT.put("management_password", pwd);
								tempHT.put("ssl", ssl);
								AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
							}

							// The management host is recorded only when it reported at least one
							// server.
							preUpdateDiscoverIni2("hmc_server", hmcAddress, "443", hmcAddress);
						}
					}

				} else if (key.startsWith("rhev#")) {
					if (rhevDisc == null)
						rhevDisc = new RHEVHypervisorDiscovery();
					
					String mgrIPStr = key.substring(key.indexOf("#") + 1);
					String managerHostStr = getHostName(mgrIPStr);
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String wPort = vectorData.get(3).toString();
					// A non-numeric port field throws NumberFormatException out of this method,
					// skipping the remaining entries and the upload.
					int webPort = Integer.parseInt(wPort);
					String bssl = vectorData.get(4).toString();
					boolean ssl = Boolean.parseBoolean(bssl);
					String domain = vectorData.get(5).toString();
					Hashtable resultHT = rhevDisc.getRHEVHypervisorInfo(mgrIPStr, user, EgCrypt.decrypt(pwd), domain, webPort, ssl);
					System.out.println("AgentDiscovery rhev Disc result: " + resultHT);
					if (rhevDisc.isConnected() && resultHT != null) {
						Enumeration rhevNodeEnu = resultHT.keys();
						while (rhevNodeEnu.hasMoreElements()) {

							String nodeStr = rhevNodeEnu.nextElement().toString();
							ArrayList rhevData = (ArrayList) resultHT.get(nodeStr);
							// Each node needs at least two values, used as the address and the
							// port of both recorded types.
							if (rhevData == null || rhevData.size() < 2)
								continue;

							String mb = (String) rhevData.get(0);
							String tp = (String) rhevData.get(1);
							// Both types are recorded at the same address and port, with the node
							// name as alias.
							preUpdateDiscoverIni2("Redhat_linux_hpv", mb, tp, nodeStr);

							preUpdateDiscoverIni2("Redhat_linux_vdi", mb, tp, nodeStr);
							// short host name unless the node is an IPv4 address
							int index = nodeStr.indexOf(".");
							String tName = nodeStr;
							if (!IPV6Helper.validateIPV4(tName) && index != -1)
								tName = tName.substring(0, index);

							String fivePartHpVStr = "Redhat_linux_hpv" + "~#~" + mb + "~#~" + tName + "~#~" + tp;
							String fivePartVdiStr = "Redhat_linux_vdi" + "~#~" + mb + "~#~" + tName + "~#~" + tp;
							Hashtable tempHT = new Hashtable();
							tempHT.put("Rhel_mgr_host", mgrIPStr);
							tempHT.put("Rhel_mgr_user", user);
							tempHT.put("Rhel_mgr_password", pwd);
							tempHT.put("Rhel_mgr_port",wPort);
							tempHT.put("Rhel_mgr_domain", domain);
							tempHT.put("ssl", bssl);
							AgentDiscoveryHelper.ht_testConfigParams.put(fivePartHpVStr, tempHT);
							AgentDiscoveryHelper.ht_testConfigParams.put(fivePartVdiStr, tempHT);
						}

						// The manager is recorded with its port and a resolved host name; its
						// config key uses the short name unless the name is an IPv4 address.
						preUpdateDiscoverIni2("Redhat_linux_mgr", mgrIPStr, wPort, managerHostStr);
						int index = managerHostStr.indexOf(".");
						String tName = managerHostStr;
						if (!IPV6Helper.validateIPV4(tName) && index != -1)
							tName = tName.substring(0, index);
						String fivePartMgrStr = "Redhat_linux_mgr" + "~#~" + mgrIPStr + "~#~" + tName + "~#~" + wPort;
						Hashtable tempHT = new Hashtable();
						tempHT.put("Rhel_manager_user", user);
						tempHT.put("Rhel_manager_password", pwd);
						tempHT.put("Rhel_manager_domain", domain);
						tempHT.put("ssl", bssl);
						AgentDiscoveryHelper.ht_testConfigParams.put(fivePartMgrStr, tempHT);

					}
				} else if (key.startsWith("nutanix#")) {
					
					if (nutnxDisc == null)
						nutnxDisc = new NutanixDiscovery();

					String prismAdd = key.substring(key.indexOf("#") + 1);
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String port = vectorData.get(3).toString();
					String bssl = vectorData.get(4).toString();
					Hashtable nutnxResult = nutnxDisc.getNutanixServers(prismAdd, user, EgCrypt.decrypt(pwd), port,bssl);
					System.out.println("AgentDiscovery Nutanix Disc result: " + nutnxResult);
					boolean entryAdded = false;
					if (nutnxDisc.isConnected() && nutnxResult != null) {
						Enumeration dataSourceEnu = nutnxResult.keys();
						while (dataSourceEnu.hasMoreElements()) {
							String clusterType = dataSourceEnu.nextElement().toString();

							Hashtable clusterInfoHT = (Hashtable) nutnxResult.get(clusterType);
							if (clusterInfoHT == null || clusterInfoHT.size() == 0)
								continue;
							Enumeration addrEnu = clusterInfoHT.keys();
							while (addrEnu.hasMoreElements()) {
								entryAdded = true;
								String addr = addrEnu.nextElement().toString();
								String dnsName = clusterInfoHT.get(addr).toString();
								String hml_port = "NULL";
								// Only the cluster kind gets the fixed port, and other kinds use
								// NULL. One kind is also recorded under a second type with the
								// same settings.
								if (clusterType.equals("Nutanix_Cluster"))
									hml_port = "9440";

								// The DNS name fills the address slot and the map key becomes the
								// alias.
								preUpdateDiscoverIni2(clusterType, dnsName, hml_port, addr);
								if(clusterType.equalsIgnoreCase("Nutanix_Acropolis")){
									preUpdateDiscoverIni2("Nutanix_Acropolis_Vdi", dnsName, hml_port, addr);
								}
								

								String fivePartStr = clusterType + "~#~" + dnsName + "~#~" + addr + "~#~NULL";

								Hashtable tempHT = new Hashtable();
								tempHT.put("Prism_IP", prismAdd);
								tempHT.put("Prism_user", user);
								tempHT.put("Prism_password", pwd);
								tempHT.put("webPort", port);
								tempHT.put("ssl", bssl);
								AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
								if(clusterType.equalsIgnoreCase("Nutanix_Acropolis")){
									String fivePartVDIStr = "Nutanix_Acropolis_Vdi" + "~#~" + dnsName + "~#~" + addr + "~#~NULL";
									AgentDiscoveryHelper.ht_testConfigParams.put(fivePartVDIStr, tempHT);
								}
							}
						}

					}

					// The management address is recorded only when at least one entry was added.
					if (entryAdded) {
						preUpdateDiscoverIni2("Nutanix_Cluster", prismAdd, "9440", prismAdd);

						String fivePartStr = "Nutanix_Cluster" + "~#~"+ prismAdd + "~#~" + prismAdd + "~#~9440";
						Hashtable tempHT = new Hashtable();
						tempHT.put("Nutanix_prism_user", user);
						tempHT.put("Nutanix_prism_password", pwd);
						tempHT.put("webPort", port);
						tempHT.put("ssl", bssl);

						AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);

					}
					
				} else if (key.startsWith("ctxxenpool#")) {
					
					String pollHostStr = key.substring(key.indexOf("#") + 1);
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String wPort = vectorData.get(3).toString();
					int webPort = Integer.parseInt(wPort);			
					String bssl = vectorData.get(4).toString();
					boolean ssl = Boolean.parseBoolean(bssl);
					// A new discovery object is built for each entry because it takes the
					// connection details in its constructor; the port field must be numeric, as
					// above.
					CitrixXenServerPoolDiscovery ctxXenPoolDisc = new CitrixXenServerPoolDiscovery(pollHostStr, webPort, ssl, user, EgCrypt.decrypt(pwd));
					Hashtable resultHT = ctxXenPoolDisc.getXenPoolServers();
					System.out.println("AgentDiscovery CtxXen Disc result: " + resultHT);
					if (ctxXenPoolDisc.isConnected() && resultHT != null) {
						Enumeration ctxXenNodeEnu = resultHT.keys();
						while (ctxXenNodeEnu.hasMoreElements()) {

							String nodeType = ctxXenNodeEnu.nextElement().toString();
							Hashtable ctxXenPoolHT = (Hashtable) resultHT.get(nodeType);
							if (ctxXenPoolHT == null || ctxXenPoolHT.size() == 0)
								continue;
							Enumeration poolInfoKEnu = ctxXenPoolHT.keys();
							while (poolInfoKEnu.hasMoreElements()) {
								String ip = poolInfoKEnu.nextElement().toString();
								String dnsName = ctxXenPoolHT.get(ip).toString();
								
								// Each pool table maps an address to a DNS name; the DNS name
								// fills the address slot and the address becomes the alias.
								preUpdateDiscoverIni2(nodeType, dnsName, "NULL",ip);
								String fivePartStr = nodeType+ "~#~" + dnsName + "~#~" + ip+ "~#~NULL";
								Hashtable tempHT = new Hashtable();
								tempHT.put("Xen_user", user);
								tempHT.put("Xen_password", pwd);
								tempHT.put("webPort", wPort);
								tempHT.put("ssl", bssl);
								AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
							}
						}

					}
				} else if (key.startsWith("oraclevm#")) {
					if (orclDisc == null)
						orclDisc = new OracleVMDiscovery();

					String managerIP = key.substring(key.indexOf("#") + 1);

					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String port = vectorData.get(3).toString();
					String bssl = vectorData.get(4).toString();

					// The answer maps each VM address to a real address; the real one is recorded
					// and the VM address becomes the alias.
					Hashtable resultHT = orclDisc.getConnection(managerIP, user,EgCrypt.decrypt(pwd), port, bssl);
					System.out.println("AgentDiscovery OraVm Disc result: " + resultHT);
					if (resultHT != null) {
						Enumeration resultHTEnu = resultHT.keys();
						while (resultHTEnu.hasMoreElements()) {

							String vmIpAddr = resultHTEnu.nextElement().toString();
							String realIP = (String) resultHT.get(vmIpAddr);

							preUpdateDiscoverIni2("Oracle_vm_server", realIP, "NULL", vmIpAddr);

							String fivePartStr = "Oracle_vm_server" + "~#~" + realIP + "~#~" + vmIpAddr+ "~#~NULL";
							Hashtable tempHT = new Hashtable();
							tempHT.put("Oracle_vm_mgr_user", user);
							tempHT.put("Oracle_vm_mgr_pass", pwd);
							tempHT.put("webPort", port);
							tempHT.put("ssl", bssl);

							AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
						}

						preUpdateDiscoverIni2("Oracle_vm_mgr", managerIP,"7002", managerIP);
					}
				}
				
				else if (key.startsWith("netscaler#")) {
					if (nsDisc == null)
						nsDisc = new NetScalerDiscovery();
					
					
					
					String managerIP = key.substring(key.indexOf("#") + 1);
					
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String bssl = vectorData.get(3).toString();
					boolean ssl = Boolean.parseBoolean(bssl);
					
					Hashtable resultHT = nsDisc.getNetScalerInfo(managerIP,user,EgCrypt.decrypt(pwd), ssl);
					

					System.out.println("AgentDiscovery NetScaler Disc result: " + resultHT);
					if (resultHT != null) {
						Enumeration dataSourceEnu = resultHT.keys();
						while (dataSourceEnu.hasMoreElements()) {
							String dsType = dataSourceEnu.nextElement().toString();
							Hashtable myht = (Hashtable)resultHT.get(dsType);
							Enumeration myhtEnu = myht.keys();
							while (myhtEnu.hasMoreElements()) {
								String key1 = myhtEnu.nextElement().toString();
								ArrayList al = (ArrayList)myht.get(key1);
								// Each list gives two values: the first goes in the address slot
								// and the second in the port slot, with the table key as alias.
								String nsInstancePort = (String)al.get(0);
								String mgmtIP = (String)al.get(1);
							
								String refinedNSName = key1;
								
								preUpdateDiscoverIni2(dsType, nsInstancePort, mgmtIP,refinedNSName);
								
								String configPath = dsType+"~#~" + nsInstancePort + "~#~" + refinedNSName+ "~#~" + mgmtIP;
								Hashtable tempHT = new Hashtable();
								tempHT.put("NetScaler_username", user);
								tempHT.put("NetScaler_password", pwd);
								tempHT.put("ssl", bssl);
								
								AgentDiscoveryHelper.ht_testConfigParams.put(configPath, tempHT);
								
							}
						}
					}
				}
			}

		}
		
		// Uploads once and then zeroes responseCode; inside startDiscover this keeps a 200 from
		// this upload from ending the main upload loop before it runs.
		uploadAgentDiscoveryData();
		responseCode = 0;
	}

  /**
   * Rewrites eg_agentTests.ini from a keyed table after deleting every section. String values land
   * in AGENT_SETTINGS, String[] values are name=value lines for a section named by the key, and
   * Hashtable values give that section's pairs. Lines starting with '#' or ';' are skipped.
   * Splitting treats '=' as a token set, so 'a=b=c' keeps the name a and the value b. The file is
   * saved in finally, even after an exception.
   */
  public void writeAgentTestsIni(Hashtable data) {
    IniFile engine = null;
    String[] IniFileContents = null;
    String agentTestsIniDir = EgInstallInfo.getInstallDir() + "/agent/config/eg_agentTests.ini";
    engine = new IniFile(agentTestsIniDir, true);
    try {
      String currentSubject = "AGENT_SETTINGS";

      String[] subjects = engine.getSubjects();
      if (subjects != null && subjects.length > 0) {
        for (int i = 0; i < subjects.length; i++) {
          engine.deleteSubject(subjects[i]);
        }
      }

      for (String key : (Set<String>) data.keySet()) {
        Object value = data.get(key);
        if ((value instanceof String)) {
          engine.setValue(currentSubject, key, (String) value);
        } else {
          if ((value instanceof String[])) {
            IniFileContents = (String[]) value;
            for (int i = 0; i < IniFileContents.length; i++) {
              String nextLine = IniFileContents[i];
              if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
                StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
                if (tempToken.countTokens() >= 2) {
                  engine.setValue(key, tempToken.nextToken(), tempToken.nextToken());
                }
              }
            }
          } else {
            if ((value instanceof Hashtable)) {
              Hashtable test = (Hashtable) value;
              for (String k : (Set<String>) test.keySet()) {
                Object v = test.get(k);
                engine.setValue(key, k, (String) v);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      System.out.println(" Exception  Occured in writeAgentTestsIni - Hashtable Method....");
      e.printStackTrace();
      return;
    } finally {
      engine.saveFile();
    }
  }

  /**
   * Rewrites eg_agentTests.ini from a positional list after deleting every section. Indexes 0–7
   * are the basic AGENT_SETTINGS values, 8 and 9 the discovery and service-mapping lines, and 10 a
   * Boolean cluster flag. Without a cluster the later items are: credentials 11, exclude process
   * 12, exclude IPs 13, process mapping 14, topology 15–18, exclude ports 19, priority flag 20,
   * and so on up to run-in-desktop 38, followed by nine socket settings. A cluster inserts the
   * primary IPs and port after index 10, a URL prefix after the topology items and a NAT URL after
   * the exclude ports, which shifts later indexes by four.
   */
  public void writeAgentTestsIni(ArrayList data) {
    IniFile engine = null;
    String[] IniFileContents = null;
    String agentTestsIniDir = EgInstallInfo.getInstallDir() + "/agent/config/eg_agentTests.ini";
    engine = new IniFile(agentTestsIniDir, true);
    try {
      String currentSubject = "AGENT_SETTINGS";

      String[] subjects = engine.getSubjects();
      if (subjects != null && subjects.length > 0) {
        for (int i = 0; i < subjects.length; i++) {
          engine.deleteSubject(subjects[i]);
        }
      }

      int fileIndex = 0;
      currentSubject = "AGENT_SETTINGS";
      int inx = 0;
      String nextLine = null;
      // The first items have no fallback: a short list or a wrong type throws to the outer catch,
      // and finally still saves the file, by then stripped of every old section.
      engine.setValue(currentSubject, "AgentDiscover", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "AgentDiscDelay", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "AgentReDiscoverPeriod", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "DiscTimeout", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "DiscBase", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "PortBasedDiscovery", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "NonPortBasedDiscovery", (String) data.get(inx));
      inx++;
      engine.setValue(currentSubject, "DependencyDiscovery", (String) data.get(inx));
      inx++;

      IniFileContents = (String[]) data.get(inx);

      if (IniFileContents != null && IniFileContents.length > 0) {
        for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
          nextLine = IniFileContents[fileIndex];
          if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
            StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
            if (tempToken.countTokens() >= 2) {
              engine.setValue("AGENT_DISCOVERY", tempToken.nextToken(), tempToken.nextToken());
            }
          }
        }
      }
      inx++;

      currentSubject = "COMPONENTS_WINDOWS_SERVICE_MAPPING";

      IniFileContents = (String[]) data.get(inx);

      if (IniFileContents != null && IniFileContents.length > 0) {
        for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
          nextLine = IniFileContents[fileIndex];
          if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
            StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
            if (tempToken.countTokens() >= 2) {
              engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
            }
          }
        }
      }
      inx++;

      currentSubject = "MANAGER_SETTINGS";
      boolean isPrimarySubjectRequired = false;
      engine.setValue(
          currentSubject, "ClusterSupported", new String(((Boolean) data.get(inx)).toString()));
      if ((Boolean) data.get(inx)) {
        isPrimarySubjectRequired = true;
        currentSubject = "PRIMARY";
        inx++;
        String[] primaryManagerIps = (String[]) data.get(inx);

        // Each primary IP overwrites the same Ip key, so the last one in the array is kept.
        for (int i = 0; i < primaryManagerIps.length; i++) {
          engine.setValue(currentSubject, "Ip", primaryManagerIps[i]);
        }
        inx++;

        engine.setValue(currentSubject, "Port", (String) data.get(inx));
      }
      currentSubject = "MANAGER_SETTINGS";

      inx++;

      currentSubject = "DISCOVERY_CREDENTIAL";

      IniFileContents = (String[]) data.get(inx);

      if (IniFileContents != null && IniFileContents.length > 0) {
        for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {

          nextLine = IniFileContents[fileIndex];
          if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
            StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
            if (tempToken.countTokens() >= 2) {
              engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
            }
          }
        }
      }
      inx++;

      try {
        currentSubject = "EXCLUDE_PROCESS";
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception e) {
        System.out.println(
            " Subject \"[EXCLUDE_PROCESS]\"  is missing / invalid in eg_tests.ini ");
      }
      inx++;

      try {
        currentSubject = "EXCLUDE_IPS";
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception e) {
        System.out.println(
            " Subject \"[EXCLUDE_IPS]\"  is missing / invalid in eg_tests.ini ");
      }
      inx++;

      try {
        currentSubject = "PROCESS_MAPPING";
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception e) {
        System.out.println(
            " Subject \"[PROCESS_MAPPING]\"  is missing / invalid in eg_tests.ini ");
      }

      inx++;

      try {
        String topoDiscoveryEnabled = (String) data.get(inx);
        inx++;
        String topoDiscoverySendFreqeuncy = (String) data.get(inx);
        inx++;
        String topoDiscoveryFrequency = (String) data.get(inx);
        inx++;
        String topoReDiscoverPeriod = (String) data.get(inx);

        // Empty topology values get the defaults shown; a missing item or a wrong type sets all
        // four defaults together.
        if (topoDiscoveryEnabled != null && topoDiscoveryEnabled.length() == 0) {
          topoDiscoveryEnabled = "false";
        }

        if (topoDiscoverySendFreqeuncy != null && topoDiscoverySendFreqeuncy.length() == 0) {
          topoDiscoverySendFreqeuncy = "5/5";
        }

        if (topoDiscoveryFrequency != null && topoDiscoveryFrequency.length() == 0) {
          topoDiscoveryFrequency = "60";
        }

        if (topoReDiscoverPeriod != null && topoReDiscoverPeriod.length() == 0) {
          topoReDiscoverPeriod = "360";
        }

        engine.setValue("AGENT_SETTINGS", "TopoDiscoveryEnabled", topoDiscoveryEnabled);
        engine.setValue(
            "AGENT_SETTINGS", "TopoDiscoverySendFreqeuncy", topoDiscoverySendFreqeuncy);
        engine.setValue("AGENT_SETTINGS", "TopoDiscoveryFrequency", topoDiscoveryFrequency);
        engine.setValue("AGENT_SETTINGS", "TopoReDiscoverPeriod", topoReDiscoverPeriod);
      } catch (Exception e) {
        engine.setValue("AGENT_SETTINGS", "TopoDiscoveryEnabled", "false");
        engine.setValue("AGENT_SETTINGS", "TopoDiscoverySendFreqeuncy", "5/5");
        engine.setValue("AGENT_SETTINGS", "TopoDiscoveryFrequency", "60");
        engine.setValue("AGENT_SETTINGS", "TopoReDiscoverPeriod", "360");
      }

      if (isPrimarySubjectRequired) {
        currentSubject = "PRIMARY";
        inx++;
        String urlPrefix = (String) data.get(inx);
        if (urlPrefix != null) {
          engine.setValue(currentSubject, "urlPrefix", urlPrefix);
        }
      }

      // Read and add ExcludeSpecificPorts
      currentSubject = "AGENT_SETTINGS";
      String excludeSpecificPorts = "-";
      // Items from here on are optional: a missing or non-String item falls back to the default
      // written beside it.
      try {
        inx++;
        excludeSpecificPorts = (String) data.get(inx);
      } catch (Exception e) {
      }
      engine.setValue("AGENT_SETTINGS", "ExcludeSpecificPorts", excludeSpecificPorts);

      if (isPrimarySubjectRequired) {
        currentSubject = "PRIMARY";
        String natIp = "none";
        try {
          inx++;
          natIp = (String) data.get(inx);
        } catch (Exception er) {
        }
        engine.setValue(currentSubject, "natUrl", natIp);
      }

      currentSubject = "AGENT_SETTINGS";
      String discoverBasedOnPriority = "false";
      try {
        inx++;
        discoverBasedOnPriority = (String) data.get(inx);
      } catch (Exception er) {
        discoverBasedOnPriority = "false";
      }

      engine.setValue(currentSubject, "DiscoverBasedOnPriority", discoverBasedOnPriority);

      IniFileContents = null;
      try {
        currentSubject = "HIGH_PRIORITY_COMPONENTS";
        inx++;
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            // Commented priority lines are not skipped: a single leading '#' or ';' is stripped
            // and the line is used, unlike in the other sections.
            if (nextLine.startsWith("#") || nextLine.startsWith(";")) {
              nextLine = nextLine.substring(1);
            }
            StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
            if (tempToken.countTokens() >= 2) {
              engine.setValue("HIGH_PRIORITY_COMPONENTS", tempToken.nextToken(),
                  tempToken.nextToken());
            }
          }
        }
      } catch (Exception er) {
        System.out.println(
            " Subject \"[HIGH_PRIORITY_COMPONENTS]\"  is missing.");
      }

      IniFileContents = null;
      try {
        currentSubject = "LOW_PRIORITY_COMPONENTS";
        inx++;
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if (nextLine.startsWith("#") || nextLine.startsWith(";")) {
              nextLine = nextLine.substring(1);
            }
            StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
            if (tempToken.countTokens() >= 2) {
              engine.setValue("LOW_PRIORITY_COMPONENTS", tempToken.nextToken(),
                  tempToken.nextToken());
            }
          }
        }
      } catch (Exception er) {
        System.out.println(
            " Subject \"[LOW_PRIORITY_COMPONENTS]\"  is missing.");
      }

      IniFileContents = null;
      try {
        currentSubject = "DEPENDENT_COMPONENTS";
        inx++;
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception er) {
        System.out.println(
            " Subject \"[DEPENDENT_COMPONENTS]\"  is missing.");
      }

      IniFileContents = null;
      try {
        currentSubject = "LOW_PRIORITY_DEPEDENTENCY_MAPPING";
        inx++;
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception er) {
        System.out.println(" Subject \"[LOW_PRIORITY_DEPEDENTENCY_MAPPING]\"  is missing.");
      }

      currentSubject = "AGENT_SETTINGS";

      String IncludeDep = "no";
      try {
        inx++;
        IncludeDep = (String) data.get(inx);
      } catch (Exception er) {
        IncludeDep = "no";
      }

      engine.setValue(currentSubject, "IncludeDependencyComponents", IncludeDep);

      String LowPriDepFlag = "no";
      try {
        inx++;
        LowPriDepFlag = (String) data.get(inx);
      } catch (Exception er) {
        LowPriDepFlag = "no";
      }

      engine.setValue(currentSubject, "LowPriorityDepedencyMapping", LowPriDepFlag);

      String SleepTime = "5";
      try {
        inx++;
        SleepTime = (String) data.get(inx);
      } catch (Exception er) {
        SleepTime = "5";
      }

      engine.setValue(currentSubject, "AgentDiscoveryShortSleepPeriod", SleepTime);

      String IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "Agg_Automanage", IsServer);

      // reading AGGREGATE_SERVER_TYPES
      IniFileContents = null;
      try {
        currentSubject = "AGGREGATE_SERVER_TYPES";
        inx++;
        IniFileContents = (String[]) data.get(inx);

        if (IniFileContents != null && IniFileContents.length > 0) {
          for (fileIndex = 0; fileIndex < IniFileContents.length; fileIndex++) {
            nextLine = IniFileContents[fileIndex];
            if ((!(nextLine.startsWith("#"))) && (!(nextLine.startsWith(";")))) {
              StringTokenizer tempToken = new StringTokenizer(nextLine, "=");
              if (tempToken.countTokens() >= 2) {
                engine.setValue(currentSubject, tempToken.nextToken(), tempToken.nextToken());
              }
            }
          }
        }
      } catch (Exception er) {
        System.out.println(
            " Subject \"[AGGREGATE_SERVER_TYPES]\"  is missing.");
      }

      currentSubject = "AGENT_SETTINGS";

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "Discover_only_os", IsServer);

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        // A missing item here writes 'Yes', although the value set before the read is 'No'.
        IsServer = "Yes";
      }
      engine.setValue(currentSubject, "Discover_os_no_applications", IsServer);

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "AutoDelete", IsServer);

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "ImmediateDeletionForApiDiscovery", IsServer);

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "AutoCreateGroups", IsServer);

      IsServer = "false";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "false";
      }
      engine.setValue(currentSubject, "DiscoverIISWebsites", IsServer);

      // Agent discovery debug
      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "AgentDiscoveryDebug", IsServer);

      SleepTime = "5";
      try {
        inx++;
        SleepTime = (String) data.get(inx);
      } catch (Exception er) {
        SleepTime = "5";
      }
      engine.setValue(currentSubject, "AgentShortReDiscoverPeriod", SleepTime);

      IsServer = "No";
      try {
        inx++;
        IsServer = (String) data.get(inx);
      } catch (Exception er) {
        IsServer = "No";
      }
      engine.setValue(currentSubject, "RunDiscoveryInDesktop", IsServer);

      // set OffloadSocket Settings
      engine = readOffloadSocketSettings(engine, data, inx);
    } catch (Exception e) {
      System.out.println(
          new StringBuffer()
              .append("Exception Occured in AgentDiscovery.writeAgentTestsIni():")
              .append(e.toString())
              .toString());
      e.printStackTrace();
      return;
    } finally {
      engine.saveFile();
    }
  }

  /**
   * Replaces one section of eg_agentlessdisc.ini with the manager's entries. When the name lists
   * several candidates, the first one the map contains is used; if none is found, the whole comma
   * string is the section name. Each entry is split at its first '=' into name and value. An empty
   * entry array deletes the section, and an empty map deletes every candidate section.
   */
  private void writeAlDiscIni(HashMap data, String alSectionName) {

    // a comma-separated list picks the first section that the data contains
    if (alSectionName.indexOf(",") > 0) {
      StringTokenizer tokenline = new StringTokenizer(alSectionName, ",");
      boolean subjectExists = true;
      String strToken = null;
      while (tokenline.hasMoreTokens()) {
        strToken = tokenline.nextToken();
        subjectExists = data.containsKey(strToken);
        if (subjectExists) {
          alSectionName = strToken;
          break;
        }
      }
    }

    IniFile engine = null;
    String agentAlDiscDir = EgInstallInfo.getInstallDir() + "/agent/config/eg_agentlessdisc.ini";

    engine = new IniFile(agentAlDiscDir, true);
    if (data != null && data.size() > 0) {
      String[] AgentLessComp = (String[]) data.get(alSectionName);

      if (AgentLessComp != null && AgentLessComp.length > 0) {
        engine.deleteSubject(alSectionName);
        for (String nextComp : AgentLessComp) {
          engine.setValue(alSectionName, nextComp.substring(0, nextComp.indexOf("=")),
              nextComp.substring(nextComp.indexOf("=") + 1));
        }
      } else {
        engine.deleteSubject(alSectionName);
      }
    } else {
      if (alSectionName.indexOf(",") > 0) {
        StringTokenizer tokenline = new StringTokenizer(alSectionName, ",");
        while (tokenline.hasMoreTokens()) {
          String strToken = tokenline.nextToken();
          engine.deleteSubject(strToken);
        }
      } else {
        engine.deleteSubject(alSectionName);
      }
    }
    engine.saveFile();
  }

     /**
      * Like writeAlDiscIni, but it also returns the entries worth acting on. An entry is reported
      * when its name is not among the section's old names or its value is not among the old
      * values. The test is not pairwise, so with old entries {a=1, b=2} a new a=2 is not reported,
      * while a new c=3 is.
      */
     private ArrayList writeAlDiscIniAndGetNewChanges(HashMap hm_AddDep, String strServerName){
	 IniFile ini = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_agentlessdisc.ini", true);

	 ArrayList al_DeviceDepStrings =  new ArrayList() ; // holds the name=value strings which are new additions

	  // with several comma-separated server names, the first one present in the map is taken
	 if(strServerName.indexOf(",")>0){

	 StringTokenizer st = new StringTokenizer(strServerName,",");

	 while(st.hasMoreTokens()){

	 String StrVal = st.nextToken();

	 if(hm_AddDep.containsKey(StrVal)){
	 strServerName = StrVal;

	 break;

	 }//end of if

	 }//end of while

	 } // end of if


	 // Old names and values are read before the section is rewritten, so the comparisons use the
	 // previous content.
	 String[] AddOrRemoveDep = ini.getVariables(strServerName);

	 ArrayList al_ConfiguredDep = new ArrayList();
	 if(AddOrRemoveDep != null) al_ConfiguredDep = new ArrayList(Arrays.asList(AddOrRemoveDep));

	 Vector v_ConfiguredDep = ini.getAllValues(strServerName);

	 // all dependencies given for the server are written, not only the first one
	 if( (hm_AddDep != null) && (hm_AddDep.size() > 0) ){

	 String[] saStrValues = (String [])hm_AddDep.get(strServerName);

	 if( (saStrValues != null) && (saStrValues.length > 0) ){

	 ini.deleteSubject(strServerName);

	 for (int i = 0; i < saStrValues.length; i+=1) {

	 String NameValue = saStrValues[i];

	 String strNAME = NameValue.substring(0,NameValue.indexOf("="));

	 String strVALUE = NameValue.substring(NameValue.indexOf("=") + 1);
	 ini.setValue(strServerName,strNAME,strVALUE);

	 // both the name and the value are compared, so that an already configured entry is not reported again
	 if( (al_ConfiguredDep.contains(strNAME) != true) ||  (v_ConfiguredDep.contains(strVALUE) != true) ){

	 al_DeviceDepStrings.add(strNAME+"="+strVALUE);

	 } // end of if to check whether its a configured one

	 } // end of for

	 }  //end of if


	 else{

	 ini.deleteSubject(strServerName);

	 }

	 } // end of if
	 else if(strServerName.indexOf(",")>0){

	 StringTokenizer st = new StringTokenizer(strServerName,",");

	 while(st.hasMoreTokens()){

	 ini.deleteSubject(st.nextToken());

	 }//end of while

	 }
	 else{

	 ini.deleteSubject(strServerName);

	 }


	 ini.saveFile();

	 // returns the newly added name=value strings
	 return al_DeviceDepStrings;


	 } // end of writeAlDiscIniAndGetNewChanges



 /**
  * Chooses a netstat parser from os.name; each parser probes every listening port not in
  * excludePortList with checkWebServerType and checkJmx against the address in strEgHomePath. Only
  * an exact 'windows 2000' gets its own parser, and an OS that matches none of the names probes
  * nothing.
  */
 public void runNetStatCommand(String strEgHomePath) {


	 String strOsName = System.getProperty("os.name").toLowerCase();


	 // Windows 2000 needs its own netstat command

	 if (strOsName.startsWith("windows") && (strOsName.equalsIgnoreCase("Windows 2000") != true)) {

	 runWindowsNetstat(strEgHomePath);

	 } // end of windows if
	 else if(strOsName.equalsIgnoreCase("windows 2000"))
	 {
	 runWindows2000Netstat(strEgHomePath);
	 } // end of if windows 2000
	 else if (strOsName.indexOf("sun") >= 0) {
	 runSolarisNetstat(strEgHomePath);
	 } // end of sun if
	 else if (strOsName.indexOf("linux") >= 0) {
		 runLinuxNetstat(strEgHomePath);
	 } // end of linux if
	 else if (strOsName.indexOf("aix") >= 0) {
		 runAixNetstat(strEgHomePath);
	 } // end of aix if
	 else if (strOsName.indexOf("hp-ux") >= 0) {
		 runUnixNetstat(strEgHomePath);
	 } // end of hp-ux if



	 }   // end of runNetStatCommand()



   /**
    * Uses lines containing LISTENING that have exactly four tokens; the second token is the local
    * address, and the port is what follows its last ':'.
    */
   public void runWindows2000Netstat(String strEgHomePath)
   {

          EgUtilities egu = EgUtilities.createInstance();
          String StrCommand = "netstat -anp tcp";
          ArrayList commandLoutput= egu.getExecOutputLines( StrCommand );

         ArrayList alCommandLoutput=(ArrayList)commandLoutput.get(0);

         String strLocalAdd="";

         for(int i=0;i<alCommandLoutput.size();i++)
         {
            String line=(String)alCommandLoutput.get(i);
            int lidx = line.indexOf("LISTENING");
            if(lidx>0)
            {
                     StringTokenizer st = new StringTokenizer(line);
                     int tocount=st.countTokens();



                     if(tocount==4)
                     {
                           st.nextToken();
                           strLocalAdd= st.nextToken();



                    int idx = strLocalAdd.lastIndexOf(":");
                      if(idx>0){
                                if(!excludePortList.contains(strLocalAdd.substring(idx+1)))
                                {
                                int lPortNumber=Integer.parseInt(strLocalAdd.substring(idx+1));
                                checkWebServerType(lPortNumber,strEgHomePath);
                                checkJmx(strEgHomePath, lPortNumber);
                                }
                      }
                 }
            }

         }

   }



    /**
     * Only seven-token lines are used. The first token holds the address and the port joined by a
     * dot, so the port is the text after the last '.', e.g. '10.0.0.5.8080' gives 8080; a '*' port
     * is skipped.
     */
    public void runSolarisNetstat(String strEgHomePath)
    {
 		int idx = 0;
		String strLocalAddress = "";
        String strCommand = "netstat -anP tcp | grep \"LISTEN\"";

	        EgUtilities egu = EgUtilities.createInstance();
			try{
			ArrayList al_Result = egu.getCommandOutputLines(strCommand);
			for(int i=0;i<al_Result.size();i++)
			{
				String line = (String)al_Result.get(i);
		        StringTokenizer st = new StringTokenizer(line);
		        int tocount = st.countTokens();
		        if(tocount == 7){
                	strLocalAddress = st.nextToken();
                    idx = strLocalAddress.lastIndexOf(".");

		            if(idx<=0) continue;
		            String strIp = strLocalAddress.substring(idx+1);
			        if(strIp.indexOf("*") > -1)continue;

                    if(!excludePortList.contains(strIp))
                    	{
                    		checkWebServerType(Integer.parseInt(strIp),strEgHomePath);

                    	  checkJmx(strEgHomePath, Integer.parseInt(strIp));
                    	}
               }

			}//END of FOR


		}catch(Exception ex){
			System.out.println("Exception Occured in runSolarisNetstat()");
			ex.printStackTrace();
			}//END of TRY-CATCH


    }
    //END of runSolarisNetstat


    public void runUnixNetstat(String strEgHomePath)
    {
		// Uses six-token lines; the fourth token is the local address, and the port follows its
		// last '.'.
		String strCommand = "netstat -an | grep \"LISTEN\"";
	        EgUtilities egu = EgUtilities.createInstance();
			try{
			ArrayList al_Result = egu.getCommandOutputLines(strCommand);
			for(int i=0;i<al_Result.size();i++)
			{
				String line = (String)al_Result.get(i);
		        	StringTokenizer st = new StringTokenizer(line);
		        	int tocount = st.countTokens();
		        if(tocount == 6)
                    	  {
				st.nextToken();
				st.nextToken();
				st.nextToken();
	                	String strLocalAddress = st.nextToken();
                    	       	int idx = strLocalAddress.indexOf(".");
		                if(idx>0)
				{
		                   String strIp = strLocalAddress.substring(strLocalAddress.lastIndexOf(".")+1);
			           if(strIp.indexOf("*") > -1)continue;

                           	   if(!excludePortList.contains(strIp))
                    	   	   {
                    		     checkWebServerType(Integer.parseInt(strIp),strEgHomePath);
                    	  	    checkJmx(strEgHomePath, Integer.parseInt(strIp));
                               	   }
                      }
               }

			}//END of FOR


		}catch(Exception ex){
			System.out.println("Exception Occured in runUnixNetstat()");
			ex.printStackTrace();
			}//END of TRY-CATCH


    }
    //END of runUnixNetstat

    public void runAixNetstat(String strEgHomePath)
    {
		// Uses six-token lines from the first element of the exec output; the fourth token is the
		// local address, and the port follows its last ':'.
		int idx = 0;
		String strLocalAddress = "";
        String strCommand = "netstat -tna | grep \"LISTEN\"";

	        EgUtilities egu = EgUtilities.createInstance();
			try{
			ArrayList al_Result = egu.getExecOutputLines( strCommand );
			al_Result = (ArrayList)al_Result.get(0);
			for(int i=0;i<al_Result.size();i++)
			{
				String line = (String)al_Result.get(i);
		        StringTokenizer st = new StringTokenizer(line);
		        int tocount = st.countTokens();
		        if(tocount == 6){
			st.nextToken();
			st.nextToken();
			st.nextToken();
                	 strLocalAddress = st.nextToken();
                    idx = strLocalAddress.indexOf(":");

		            if(idx<=0) continue;
		            String strIp = strLocalAddress.substring(strLocalAddress.lastIndexOf(":")+1);
			        if(strIp.indexOf("*") > -1)continue;

                    if(!excludePortList.contains(strIp))
                    	{
                    		checkWebServerType(Integer.parseInt(strIp),strEgHomePath);

                    	  checkJmx(strEgHomePath, Integer.parseInt(strIp));
                    	}
               }

			}//END of FOR


		}catch(Exception ex){
			System.out.println("Exception Occured in runAixNetstat()");
			ex.printStackTrace();
			}//END of TRY-CATCH


    }
    //END of runAixNetstat

     public void runLinuxNetstat(String strEgHomePath)
    {
		int idx = 0;
		String strLocalAddress = "";
        String strCommand = "netstat -tnpl";

	        EgUtilities egu = EgUtilities.createInstance();
			try{
			ArrayList al_Result = egu.getExecOutputLines( strCommand );
			al_Result = (ArrayList)al_Result.get(0);
			for(int i=0;i<al_Result.size();i++)
			{
				String line = (String)al_Result.get(i);
		        StringTokenizer st = new StringTokenizer(line);
		        int tocount = st.countTokens();
                if(tocount == 7){
			st.nextToken();
			st.nextToken();
			st.nextToken();
                	 strLocalAddress = st.nextToken();
                    idx = strLocalAddress.lastIndexOf(":");

		            if(idx<=0) continue;
		            String strIp = strLocalAddress.substring(idx+1);
			        if(strIp.indexOf("*") > -1)continue;

                    if(!excludePortList.contains(strIp))
                    	{
                    		checkWebServerType(Integer.parseInt(strIp),strEgHomePath);

                    	  checkJmx(strEgHomePath, Integer.parseInt(strIp));
                    	}
               }

			}//END of FOR


		}catch(Exception ex){
			System.out.println("Exception Occured in runLinuxNetstat()");
			ex.printStackTrace();
			}//END of TRY-CATCH


    }//END of runLinuxNetstat


    public void runWindowsNetstat(String strEgHomePath)
    {

 		int idx = 0;
    	String strCmd = "netstat -an -p TCP";
		try{


    	EgUtilities egu = EgUtilities.createInstance();

		ArrayList al_Result = egu.getExecOutputLines( strCmd );

		al_Result = (ArrayList)al_Result.get(0);

		for(int i=0;i<al_Result.size();i++){

			String line = (String)al_Result.get(i);
			line = line.trim();
			 if(line.startsWith("TCP") && (line.indexOf("LISTENING") >0) )
			 {
			 	StringTokenizer st = new StringTokenizer(line);

			 	int tokenCount = st.countTokens();
			 	if(tokenCount <= 3)continue;
				st.nextToken();
				String strLocalAddress = st.nextToken();

			 	idx = strLocalAddress.lastIndexOf(":");
				if(idx<=0) continue;
				String strIp = strLocalAddress.substring(idx+1);

		        if(!excludePortList.contains(strIp))
		        {


				checkWebServerType(Integer.parseInt(strIp),strEgHomePath);

			  checkJmx(strEgHomePath, Integer.parseInt(strIp));
		        }
			}//END of if
        }//END of FOR

        }catch(Exception ex){
        	System.out.println("Exception Occured in runWindowsNetstat()");
                ex.printStackTrace();
         }//END of TRY-CATCH

    } //END of runWindowsNetstat







    /**
     * Records a Java_virtual_machine entry at the address and port when JmxDiscovery connects; any
     * exception counts as no find.
     */
    public void checkJmx(String strEgHomePath, int port){
		try{

		boolean boolStatus = new JmxDiscovery().connectToJVM(strEgHomePath,port);

		if(boolStatus)
		{
		   preUpdateDiscoverIni("Java_virtual_machine",strEgHomePath,Integer.toString(port));
		}
		}catch(Exception e){}
	}



    // Sends an HTTP request to the port and registers the server type found in the response
    public void checkWebServerType(int port,String strEgHomePath){

    	// The probe connects, sends a bare HTTP/1.0 GET and reads up to 2000 lines with a
    	// one-second read timeout. Two body markers record their types at once. The last 'Server:'
    	// line is then matched against a chain of substrings, where the first match wins, and a
    	// hit on the second body marker keeps the second header rule from recording its type. When
    	// nothing matched, the SSL discovery class is tried.
    	Socket s = null;
    	PrintWriter out = null;
    	BufferedReader in = null;
    	String strLine = null;

   	boolean boo_IsServerTypeFound = false;

   		try{
				try{
				s = new Socket(strEgHomePath,port);
				// A read timeout throws out of the reading loop and skips header matching; only
				// body markers seen before it count, and the SSL probe runs if none did.
				s.setSoTimeout(1000);
				}catch(Exception e){
					// nothing listens there, so no further check is done
					return;
				}

				out = new PrintWriter(s.getOutputStream(),false);

				out.print("GET / HTTP/1.0\r\n\r\n");
				out.flush();

				in = new BufferedReader(new InputStreamReader(s.getInputStream()));

				 String strServerType = null;
				 String strContentLocation = null;
				 String strServerAdminType = null;
                boolean jboss = false;
				 int lineCount = 0;
				 if(in!=null){
				 strLine = in.readLine();

				 while(true){
							if(strLine==null)break;

							lineCount++;
                            if (strLine.indexOf("<address>Xapi Server</address>") >= 0) {
                                preUpdateDiscoverIni("Xen_virtual_server",strEgHomePath,Integer.toString(port));
                                boo_IsServerTypeFound = true;
                            }

                            else if (strLine.indexOf("JBoss") >= 0) {
                                preUpdateDiscoverIni("JBoss_server",strEgHomePath,Integer.toString(port));
                                jboss=true;

                                boo_IsServerTypeFound = true;
                            }


							if(strLine.startsWith("Server:"))strServerType = strLine;
							else if(strLine.startsWith("Content-Location"))strContentLocation = strLine;

                            strLine = in.readLine();

				   if(lineCount == 2000)break;
				 } //END of WHILE

			}//END of If

			if(strServerType != null){

                         if((strServerType.indexOf("Microsoft") >= 0) || (strServerType.indexOf("IIS")>=0) ){
                                preUpdateDiscoverIni("IIS_web_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }
                        else if(((strServerType.indexOf("Apache") >= 0) && (strServerType.indexOf("Coyote") >= 0)) || ((strServerType.indexOf("Apache") >= 0) && (strServerType.indexOf("HTTP") >= 0)) || (strServerType.indexOf("atalina") >= 0) || (strServerType.indexOf("Tomcat") >= 0)){
                                if(jboss==false)
                                preUpdateDiscoverIni("Tomcat_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }
                        else if(strServerType.indexOf("Apache/") >= 0){
                                preUpdateDiscoverIni("Apache_web_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }

                        else if(strServerType.indexOf("WebLogic") >= 0){
                                preUpdateDiscoverIni("WebLogic_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }

                        else if(strServerType.indexOf("Citrix") >= 0){
                                preUpdateDiscoverIni("Citrix_Nfuse_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }

                        else if(strServerType.indexOf("JRun") >= 0){
                                preUpdateDiscoverIni("JRun_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }
                        else if(strServerType.indexOf("Sun-ONE") >= 0){
                                preUpdateDiscoverIni("Sun1_App_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }
                       else if(strServerType.indexOf("WebSphere Application Server") >= 0){
                                   preUpdateDiscoverIni("IBM_WAS_server",strEgHomePath,Integer.toString(port));

							boo_IsServerTypeFound = true;
                        }
                       else if(strServerType.indexOf("GlassFish Server") >= 0){
                                   preUpdateDiscoverIni("GlassFish_server",strEgHomePath,Integer.toString(port));

							boo_IsServerTypeFound = true;
                        }

			}//END of if

		}catch(Exception e){

                }//END of TRY-CATCH
                finally{

                	if(s!=null)try{s.close();}catch(Exception ss){}
                	if(in!=null)try{in.close();}catch(Exception ss){}
                	if(out!=null)try{out.close();}catch(Exception ss){}
                 }//END of TRY-FINALLY

				// checking for SSL web server

				if(boo_IsServerTypeFound == false)
				{
					SSLWebServerDiscovery ssl_web = new SSLWebServerDiscovery();
					// The SSL probe uses a fixed 250 timeout and a generic web server type. Its
					// answers of the form type:ip:port=... are recorded when the part before '='
					// has exactly three colon tokens, skipping the format line and generic
					// entries.
					String[] arr_ServerNames = ssl_web.startTest("-timeout 250 -server Web_server -hostIp "+strEgHomePath+" -hostName "+strEgHomePath+" -port "+port);


					for(int i=0; i<arr_ServerNames.length; i++)
					{


						String strTemp =  arr_ServerNames[i];
						if( strTemp.startsWith("Format:name") || strTemp.startsWith("Web_server:")) continue;

						String str_ServName = strTemp.substring(0,strTemp.indexOf("="));
						StringTokenizer str_toa = new StringTokenizer(str_ServName,":");

						if(str_toa.countTokens() == 3)
						preUpdateDiscoverIni(str_toa.nextToken(),str_toa.nextToken(),str_toa.nextToken());

					} // end of for

				} // end of if
} //END of checkWebServerType



    private ArrayList addDependencyDataToResult(ArrayList al_Result, Hashtable hsh_DependencyResult){

		// checks whether each configured dependency is already available in al_Result

		ArrayList run = new ArrayList();

      IniFile ini = null;
       IniFile inPrevRun = null;

       Hashtable htResult = new Hashtable();

      try{

      	ini = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_discover.ini", true);
       inPrevRun = new IniFile(EgInstallInfo.getInstallDir() + "/agent/logs/eg_topoTemp.ini", false);

        // get the lines under the 'DEPENDENCY_COMPONENTS' section and compare them with the contents of al_Result

		String[] dependencyLines = ini.getLinesUnderSubject("DEPENDENCY_COMPONENTS");


		if(dependencyLines != null){

		inPrevRun.getVariables("DEPENDENCY_PREVIOUS",true);

		ArrayList LinesToAdd = new ArrayList();
		 boolean bool_Update =false;

            for (int i=0;i<dependencyLines.length;i++) {

           String line = dependencyLines[i];
			StringTokenizer st_Line = new StringTokenizer(line,"=");
			if(st_Line.countTokens() == 2){

            String strName = st_Line.nextToken();
            st_Line.nextToken(); // the value is not needed

			boolean boo_Flag_Y=false;


			if(al_Result!=null && al_Result.size()>0){

				for(int j=0;j<al_Result.size();j++){

					String str_Data = (String)al_Result.get(j);
								String Exp1 = null;
								String Exp2 = null;
							if(str_Data!=null && (str_Data.indexOf(",")>0)){


								StringTokenizer st_Actual = new StringTokenizer(str_Data,",");
								if(st_Actual.countTokens()>=4){
								String DeviceName = st_Actual.nextToken();
								String SubServerName =  st_Actual.nextToken();

								String AttributedSubServerName = st_Actual.nextToken();
								String ServiceName =  st_Actual.nextToken();
								Exp1 = DeviceName+":"+SubServerName+":"+ServiceName;

								Exp2 = DeviceName+":"+AttributedSubServerName+":"+ServiceName;

								}

							}

								if(Exp1 != null && (strName.indexOf(Exp1)>=0)){

									ini.deleteValue("DEPENDENCY_COMPONENTS", strName);	//deletes if the same one is found

									bool_Update=true;

									boo_Flag_Y = true;

						    	 break;
					    		 }

								if(Exp2 != null && (strName.indexOf(Exp2)>=0)){

									ini.deleteValue("DEPENDENCY_COMPONENTS", strName);	//deletes if the same one is found

									bool_Update=true;

									boo_Flag_Y = true;

						    	 break;
					    		 }
				}//end of for
			  } // end of if

			  if(!boo_Flag_Y){

			  LinesToAdd.add(line);

			  hsh_DependencyResult.put(strName,"DONE");

			  } // end of if

		  } //end of if

            } // end of for

		// The INI is saved only when at least one line was deleted.
		if(bool_Update){

     	ini.saveFile();

      }

      if(LinesToAdd.size()>0){


      	htResult.put("AGENT_DEPENDENCY_COMPONENTS",LinesToAdd);

      	}


			}

if(htResult.size()>0 || run.size()>0){
      	run.add(htResult);
      }

       }catch(Exception Ex){
      	System.out.println("Exception in addDependencyDataToResult...... ");
      	Ex.printStackTrace();

      }

      return run;

} // end of addDependencyDataToResult



	/**
	 * Opens a POST connection for a binary body, through the agent's HTTP proxy when one is set; a
	 * non-numeric proxy port becomes 0. Any failure, including a null URL, returns null, which
	 * callers treat as a failed contact.
	 */
	private HttpURLConnection getConnection(URL inURL)  
	{
		HttpURLConnection conn=null;
		try
		{
			if(EgMainAgent.isProxySet)
			{
				int portNo=0;
				try
				{
					if(EgMainAgent.proxyPort!=null)
						portNo=Integer.parseInt(EgMainAgent.proxyPort.trim());
				}catch(Exception e)
				{}
				InetSocketAddress addr=new InetSocketAddress(EgMainAgent.proxyHost, portNo);
				Proxy proxy=new Proxy(Proxy.Type.HTTP, addr);
				conn = (HttpURLConnection) inURL.openConnection(proxy); 
			}else
				conn = (HttpURLConnection) inURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type","application/octet-stream");
			conn.setRequestProperty("Content-length", "" + 0);
		} catch (Exception e)
		{
			conn = null;
			System.out.println("Exception occured while getting HTTP connection for the URL :"+inURL);
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Posts the topology lines with ipHostTable to the topology servlet, choosing the manager the
	 * same way uploadAgentDiscoveryData() does. It returns true whenever the request ran without
	 * an exception, whatever the response code, and false when no connection could be opened.
	 */
	private boolean uploadTopoDiscoveryData(ArrayList topoClientList)
	{

		HttpURLConnection conn=null;
		URL topoServletUrl=null;
		int response_code=0;
		boolean tempBool=false;
		try
		{
			thisMgrIp=EgMainAgent.mgrIp;
			thisMgrPort=EgMainAgent.port;
			if(primaryMgrIp.equalsIgnoreCase(thisMgrIp))
				topoServletUrl=new URL(EgInstallInfo.urlPrefix+"//"+primaryMgrIp+":"+primaryMgrPort+"/final/servlet/com.eg.TopologyDiscoveryServlet");
			else
				topoServletUrl=new URL(EgInstallInfo.urlPrefix+"//"+thisMgrIp+":"+thisMgrPort+"/final/servlet/com.eg.TopologyDiscoveryServlet");
		}catch (MalformedURLException mue)
		{
			mue.printStackTrace();
			System.out.println("Exception Occured in AgentDiscovery.uploadTopoDiscoveryData() in creating URL:"+mue);
		}
		try
		{
			conn=getConnection(topoServletUrl);
			if(conn==null)	
				return false;
			ArrayList objectList=new ArrayList();
			objectList.add(topoClientList);
			objectList.add(ipHostTable);
			ConnectionThread connectionThread=new ConnectionThread(conn,true,null,false,(ArrayList) null,objectList,true);
			if(checkForTimeout(connectionThread))
			{
				response_code = connectionThread.code;
			}
			conn=null;
			topoClientList = null;
			objectList = null;
			tempBool = true;
		}catch(Exception e)
		{ System.out.println("Manager could not be contacted...");
			tempBool = false;
		}

		return tempBool;



}

	/**
	 * Stores each uploaded dependency name under DEPENDENCY_PREVIOUS with its value, then empties
	 * the table so the names are not written twice.
	 */
	public void updateEgTopoTempIni(Hashtable depTable)
	{
	  try
	  {
		if(depTable!=null&&depTable.size()>0)
		{
		 IniFile2 topoTempFile=new IniFile2(EgInstallInfo.getInstallDir()+"/agent/logs"+"/eg_topoTemp.ini",true);
		 Iterator ishKeysIt=depTable.keySet().iterator();
		 while(ishKeysIt.hasNext())
		 {
			 String pcpId= (String)ishKeysIt.next();

			 topoTempFile.setValue("DEPENDENCY_PREVIOUS",pcpId,(String)depTable.get(pcpId));

		 }

		 topoTempFile.saveFile();
		 depTable.clear();
		}


	  }catch (Exception e)
	  { e.printStackTrace();}

	}

	public void updateIpHostTableForGroup(ArrayList groupsInnerList)
	{
	 if(groupsInnerList!=null&&groupsInnerList.size()!=0)
	 {
	   for(int loc=0;loc<groupsInnerList.size();loc++)
	   {
		String pcpName=(String)groupsInnerList.get(loc);
		StringTokenizer stringtoken = new StringTokenizer(pcpName,"#");
		String tobereturned=null;
		String collectedThrough4Pcp=null;
		if(stringtoken.countTokens()==2)
		{
		   tobereturned = stringtoken.nextToken();
		   tobereturned=stringtoken.nextToken();
		}
		if(tobereturned!=null)
		{
		 StringTokenizer temp=new StringTokenizer(tobereturned,":");
		 if(temp.countTokens()==3)
		 {
		  collectedThrough4Pcp=temp.nextToken();
		  collectedThrough4Pcp=temp.nextToken();
		 }
		 if(collectedThrough4Pcp!=null)
		 {
		  if(!ipHostTable.containsKey(collectedThrough4Pcp))
		  {
			  Hashtable AgentDiscoveryIpHostTable=AgentDiscoveryHelper.getIpHostTable();
			  if(AgentDiscoveryIpHostTable!=null&&AgentDiscoveryIpHostTable.containsKey(collectedThrough4Pcp))
			  {
			   String HostName=(String)AgentDiscoveryIpHostTable.get(collectedThrough4Pcp);
			   if(HostName!=null)
			   ipHostTable.put(collectedThrough4Pcp,HostName);		  
			  }
			  else
			  {
				try
				  {
					InetAddress inetaddress = InetAddress.getByName(collectedThrough4Pcp);
					ipHostTable.put(collectedThrough4Pcp,inetaddress.getHostName()); 
				  }
				  catch(Exception e){
					  System.out.println(" Cannot get the Host name of the IpAddress :"+collectedThrough4Pcp);
					ipHostTable.put(collectedThrough4Pcp,collectedThrough4Pcp); 
					e.printStackTrace();
				   }
			  }
		  }
		 }
		}
	   } 
	   
	 }

	}

	/**
	 * Maps the lower-cased OS name to a server type. The Windows test is not part of the else
	 * chain, but the chain's final branch also yields Windows_server, so any unmatched name ends
	 * up there, and 'darwin' matches the 'win' substring test. A null name returns Windows_server.
	 */
	public String getOperatingSytem()
	{
		String operatingSystem="";

     if(osName==null)
	return "Windows_server";

     if(osName.startsWith("win")||osName.startsWith("microsoft")||osName.indexOf("win")>0)
       operatingSystem="Windows_server";
     if((osName.equalsIgnoreCase("linux"))||((osName.startsWith("rhel")))||((osName.startsWith("oes")))||(osName.startsWith("otherlinux"))||(osName.startsWith("redhat"))
		||(osName.startsWith("freebsd"))||(osName.startsWith("suse"))||(osName.startsWith("ubuntu"))||(osName.startsWith("centos")))
       operatingSystem="Linux_server";
     else if(osName.equalsIgnoreCase("hp-ux"))
	operatingSystem="HPUX_server";
     else if ((osName.equalsIgnoreCase("aix")) || (osName.indexOf("aix")>-1) || (osName.startsWith("vio")) || (osName.indexOf("vio") > -1)) 
	operatingSystem="AIX_server";
     else if (osName.equalsIgnoreCase("sunos")||osName.indexOf("sun") >=0||osName.indexOf("solaris") >=0)  
	operatingSystem="Solaris_server";
     else
	operatingSystem="Windows_server";

	return operatingSystem;
}

	public String getValidGatewayIp()
	{
		String gwIp="";
		int gFlag=0;

		String command = "netstat -rn";

		if(osName.indexOf("linux") >=0)
		{
			EgUtilities uitil = EgUtilities.createInstance();
			ArrayList list = uitil.getCommandOutputLines(command);
			if (list!=null && list.size()>0)
			{
				int size = list.size();

				int sLoc=0;
				int eLoc=0;

				for(int i=0; i<size; ++i)
				{
					String aLine = (String) list.get(i);
					if (aLine != null)
					{
						if(aLine.indexOf("Gateway") >=0) {
							sLoc = aLine.indexOf("Gateway");
							eLoc = aLine.indexOf("Genmask");
							gFlag = 1;
							continue;
						}
						if (gFlag ==0) 
							continue;
						String ipStrg =aLine.substring(sLoc,eLoc-1).trim();
						if(ipStrg!= null && ipStrg.length()!=0 && !ipStrg.trim().equalsIgnoreCase("0.0.0.0"))
							gwIp = ipStrg;
					}
				}
			}
		}
		return gwIp;
	}

	/**
	 * Reads Removed_Servers lines of the form key=hostname,serverIp,recordIp,managerIp. Every line
	 * with at least four fields is returned, rejoined with commas. Only lines whose two IPs match
	 * get a host name in removedipHostTable: the name already in ipHostTable, else a reverse
	 * lookup, else the address.
	 */
	public ArrayList getRemovedList()
	{
		ArrayList al =new ArrayList();

		IniFile iniF = new IniFile(EgInstallInfo.getInstallDir()+"/agent/logs"+"/eg_agentAutoDelete.ini",true);

		String[] removedLines = iniF.getLinesUnderSubject("Removed_Servers");

		if(removedLines!=null && removedLines.length>0)
		{
			for(int i=0; i<removedLines.length; ++i)
			{
				String aLine =removedLines[i];
				if(aLine==null || aLine.indexOf("=")<=0) continue;
				 aLine = aLine.substring(aLine.indexOf("=")+1);
				StringTokenizer stz= new StringTokenizer(aLine,",");

				if(stz.countTokens()>=4)
				{
					String hostname = stz.nextToken();
					String IPinSev = stz.nextToken();
					String IPinRecord = stz.nextToken();
					String mgrIp = stz.nextToken();

					if(IPinSev.equalsIgnoreCase(IPinRecord))
					{
						if(ipHostTable!=null && ipHostTable.containsKey(IPinSev)==false)
						{
							try
							{
								  InetAddress inetaddress = InetAddress.getByName(IPinSev);
								  removedipHostTable.put(IPinSev,inetaddress.getHostName()); 
							} catch(Exception e)
							{
							   System.out.println(" Cannot get the Host name of the srvIp :"+IPinSev);
							  removedipHostTable.put(IPinSev,IPinSev);
							  e.printStackTrace();
							}
						}
						else if(ipHostTable.containsKey(IPinSev))
						{
							String hName=(String)ipHostTable.get(IPinSev);
							removedipHostTable.put(IPinSev,hName);
						}
						else
						   removedipHostTable.put(IPinSev,IPinSev);
					}
					al.add(hostname+","+IPinSev+","+IPinRecord+","+mgrIp);

				}
			}
		}
		return  al;

	}

	/**
	 * Rebuilds the per-prefix tables from eg_almapping.ini on every call. Subjects are grouped by
	 * the seven key prefixes, each table maps a subject to its lines, and only non-empty tables
	 * are put into mappintDetailsTable. RemoteAgent is set first and does not depend on the file.
	 */
	private void updateMappingDetailsTable()
	{
		mappintDetailsTable.put("RemoteAgent",remoteAgent4Mgr);
		IniFile iniF = new IniFile(EgInstallInfo.getInstallDir()+"/agent/logs/eg_almapping.ini");
		String[] all_subjects = iniF.getSubjects();
		if(all_subjects!=null) 
		{
			Hashtable vc = new Hashtable();
			Hashtable hmc = new Hashtable();
			Hashtable rhev = new Hashtable();
			Hashtable nutanix = new Hashtable();
			Hashtable ctxxen = new Hashtable();
			Hashtable oraclevmtable = new Hashtable();
			Hashtable netscaler = new Hashtable();
			for(int i=0; i<all_subjects.length;++i)
			{
				String tempStr = (String) all_subjects[i];
				if(tempStr.startsWith("vcenter#"))
				{
			 		String[] vc_lines = iniF.getLinesUnderSubject(tempStr);
					vc.put(tempStr,vc_lines);
				}else if (tempStr.startsWith("hmc#"))
				{
					String[] hmc_lines = iniF.getLinesUnderSubject(tempStr);
					hmc.put(tempStr,hmc_lines);

				}else if (tempStr.startsWith("rhev#"))
				{
					String[] rhev_lines = iniF.getLinesUnderSubject(tempStr);
					rhev.put(tempStr,rhev_lines);

				}else if (tempStr.startsWith("nutanix#"))
				{
					String[] nutanix_lines = iniF.getLinesUnderSubject(tempStr);
					nutanix.put(tempStr,nutanix_lines);

				}else if (tempStr.startsWith("ctxxenpool#"))
				{
					String[] ctxxen_lines = iniF.getLinesUnderSubject(tempStr);
					ctxxen.put(tempStr,ctxxen_lines);

				}else if (tempStr.startsWith("oraclevm#"))
				{
					String[] oraclevm_lines = iniF.getLinesUnderSubject(tempStr);
					oraclevmtable.put(tempStr,oraclevm_lines);

				}else if (tempStr.startsWith("netscaler#"))
				{
					String[] ns_lines = iniF.getLinesUnderSubject(tempStr);
					netscaler.put(tempStr,ns_lines);

				}

			}
			if(vc.size()>0)
				mappintDetailsTable.put("vc",vc);

			if(hmc.size()>0)
				mappintDetailsTable.put("hmc",hmc);

			if(rhev.size()>0)
				mappintDetailsTable.put("rhev",rhev);
			
			if(nutanix.size()>0)
				mappintDetailsTable.put("nutanix",nutanix);

			if(ctxxen.size()>0)
				mappintDetailsTable.put("ctxxenpool",ctxxen);

			if(oraclevmtable.size()>0)
				mappintDetailsTable.put("oraclevm",oraclevmtable);

			if(netscaler.size()>0)
				mappintDetailsTable.put("netscaler",netscaler);

		}

	}



	/**
	 * Splits on a whole delimiter string and keeps empty fields, unlike StringTokenizer. Example:
	 * 'yes~#~u~#~~#~443' with '~#~' gives ['yes', 'u', '', '443']. A null or empty line returns
	 * null.
	 */
	public ArrayList egTokenizer(String aLine,String delim)
	{
		ArrayList ll=null;
		String tempStr = null;
		if(aLine!=null&&aLine.length()!=0)
		{
			ArrayList list = new ArrayList();
			int dLen = delim.length()	;
			int sLoc = 0;
			int eLoc = aLine.indexOf(delim);
			while(eLoc >= 0)
			{
				tempStr = aLine.substring(sLoc, eLoc);
				list.add(tempStr); 
				sLoc = eLoc + dLen;
				eLoc = aLine.indexOf(delim, sLoc);
			}
			tempStr = aLine.substring(sLoc);
			list.add(tempStr);

			return list;
		}
		return ll;
	}

	/**
	 * Sets one value in eg_almapping.ini and saves the file at once.
	 */
	private void updateMappingIni(String subj, String ip, String newval)
	{
		IniFile iniF = new IniFile(EgInstallInfo.getInstallDir()+"/agent/logs/eg_almapping.ini",true);

		iniF.setValue(subj,ip,newval);
		iniF.saveFile();
	}

	/**
	 * Falls back to the input when EgInstallInfo finds no name.
	 */
	private String getHostName(String str)
	{
		String hName=EgInstallInfo.getHostName(str);

		if(hName==null || hName.length()==0) hName=str;

		return hName;
	}

     /**
      * Adds a reverse-lookup name for an address not yet in ipHostTable, or the address itself
      * when the lookup fails; an existing entry is kept.
      */
     public void updateIPHostable(String ip) 
     {
            if (ipHostTable == null) 
                    ipHostTable = new Hashtable();
            if (!ipHostTable.containsKey(ip)) 
	    {
                  try 
		  {
			InetAddress inetaddress = InetAddress.getByName(ip);
			ipHostTable.put(ip,inetaddress.getHostName());
                  } 
		  catch (Exception e) 
		  {
		      System.out.println(" Cannot get the Host name of the IpAddress :"+ip);
                      ipHostTable.put(ip,ip);
                      e.printStackTrace();
                  }
            }
     }

	// Appends to the discovery debug log, rotating it once it reaches 5 MB
	public synchronized void writeToDiscoveryDebugLog(String str)
	{

	 // The date from EgDateInfo prefixes each line; being synchronized keeps writes from several
	 // threads through this instance from interleaving.
	 EgDateInfo dt=new EgDateInfo();
	 String strDate=dt.egetDate(false);

	 String debugLogFile=null;
	 debugLogFile=EgInstallInfo.getInstallDir()+sep+"agent"+sep+"logs"+sep+"AgentDiscoveryLog.log";

	 File inFile=new File(debugLogFile);
	 if(inFile.exists())
	 {
		long flength=inFile.length();
		if(flength>=5*1024*1024)
		{
		  // The full log is renamed to the same name with '.1' appended before this line is
		  // written, so the line starts a fresh file.
		  String nextName=debugLogFile+".1";
		  EgInstallInfo.fileRename(debugLogFile,nextName);
		}

	 }

	 PrintWriter pw=null;
	 try
	 {
	  pw=new PrintWriter(new FileWriter(debugLogFile,true));
	 }catch (Exception e)
	 {
	  System.err.println("writeToVmGetInfoDebugLog: Cannot open log file ");
	  return ;
	 }

	 pw.println(strDate+" : "+str);

	 pw.close();

	}

	/**
	 * Reads nine optional socket settings that follow index i, in order, and writes them to
	 * AGENT_SOCKET_SETTINGS; each missing or non-String item takes the default beside it, and the
	 * same IniFile is returned.
	 */
	private IniFile readOffloadSocketSettings(IniFile iniF,ArrayList confList,int i)
	{
	  String ip=null;
	  String defIp="localhost";
	  try
	  {
	   ip=(String) confList.get(++i);
	  }catch (Exception e)
	  { ip=defIp;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","AgentServerSocketIP",ip);

	  String port=null;
	  String defPort="13700";
	  try
	  {
	   port=(String) confList.get(++i);
	  }catch (Exception e)
	  {port=defPort ;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","AgentServerSocketPortNo", port);

	  String portOrder =null;
	  String defPortOrder="11700,12700,13700,14700,15700,16700,17700,18700,19700,20700";
	  try
	  {
	   portOrder =(String) confList.get(++i);
	  }catch (Exception e)
	  {portOrder=defPortOrder;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","AgentServerSocketPortOrder", portOrder);
	  
	  String nodeports =null;
	  String defnodePort="23700";
	  try
	  {
	   nodeports =(String) confList.get(++i);
	  }catch (Exception e)
	  {nodeports=defnodePort ;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","NodeJSAgentServerSocketPortNo", nodeports );
	  
	   String nodeportsOrder =null;
	  String defnodePortOrder="21700,22700,23700,24700,25700,26700,27700,28700,29700,30700";
	  try
	  {
	   nodeportsOrder =(String) confList.get(++i);
	  }catch (Exception e)
	  {nodeportsOrder=defnodePortOrder ;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","NodeJSAgentServerSocketPortOrder", nodeportsOrder );
	  
	  String offloadQSize=null;
	  String defOffloadQSize="100000";
	  try
	  {
	   offloadQSize=(String) confList.get(++i);
	  }catch (Exception e)
	  {offloadQSize=defOffloadQSize ;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","AgentOffloadQueueSize", offloadQSize);

	  String offloadWorkers=null;
	  String defoffloadWorkers="5";
	  try
	  {
	   offloadWorkers=(String) confList.get(++i);
	  }catch (Exception e)
	  {offloadWorkers=defoffloadWorkers;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","AgentOffloadWorkers", offloadWorkers);

	  String BindToLoc =null;
	  String defBindToLoc ="true";
	  try
	  {
	   BindToLoc =(String) confList.get(++i);
	  }catch (Exception e)
	  {BindToLoc=defBindToLoc;}

	  iniF.setValue("AGENT_SOCKET_SETTINGS","BindBTMOffloadPortToLocalhostOnly", BindToLoc);

	  String openPortInAgent=null;
	  String defopenPortInAgent="false";
	  try
	  {
	   openPortInAgent=(String) confList.get(++i);
	  }catch (Exception e)
	  {openPortInAgent=defopenPortInAgent;}

	  iniF.setValue("AGENT_SOCKET_SETTINGS","OpenBTMOffloadPortInAgent", openPortInAgent);


	  String checkUpdates =null;
	  String defcheckUpdates ="15";
	  try
	  {
	   checkUpdates =(String) confList.get(++i);
	  }catch (Exception e)
	  {checkUpdates=defcheckUpdates;}

	  iniF.setValue("AGENT_SOCKET_SETTINGS","CheckUpdatesForOpenBTMOffloadPortInAgent", checkUpdates);

	 return iniF;
	}

	// Waits for the connection thread to finish; stops it once the response timeout has passed
	private boolean checkForTimeout(ConnectionThread connectionThread)
	{
		EgConfigInfo eg=new EgConfigInfo("agent");
		boolean isConnected = false;
		// The limit is ten times the configured response-code timeout, in milliseconds; e.g. 3000
		// gives 30000 ms, about 120 steps of 250 ms when 250 lies inside the EgAgentCommon bounds.
		long timeoutInMillis = 10L * eg.getResponseCodeTimeout;
		long sleepTimeInMillis = 250;        
		long totalSleptTime = 0;

		while (true)
		{
			// Elapsed time is measured per step, so the total counts real sleep; a negative step,
			// from a clock set backwards, ends the wait like a timeout.
			long startTime = System.currentTimeMillis();

			if (sleepTimeInMillis < EgAgentCommon.minimumSleep)
				sleepTimeInMillis = EgAgentCommon.minimumSleep;
			else if (sleepTimeInMillis > EgAgentCommon.maxSleep)
				sleepTimeInMillis = EgAgentCommon.maxSleep;
			try
			{
				Thread.currentThread().sleep(sleepTimeInMillis);
			} catch(Exception exp) {}

			// done is checked only after a sleep, so even a fast request costs one step.
			if (connectionThread.done)
			{
				isConnected = true;
				break;
			}

			long endTime = System.currentTimeMillis();
			totalSleptTime += (endTime - startTime);

			if (totalSleptTime >= timeoutInMillis || (endTime - startTime) < 0)
			{
				connectionThread.interrupt();
				try
				{
					Thread.currentThread().sleep(50);
				} catch(Exception exp) {}
				connectionThread.stop();
				break;
			}

			// The last step is shortened to end exactly at the limit; when no time is left, the
			// thread is interrupted, given 50 ms and stopped, and false is returned.
			if (totalSleptTime + sleepTimeInMillis > timeoutInMillis)
				sleepTimeInMillis = (timeoutInMillis - totalSleptTime);

			if (sleepTimeInMillis <= 0)
			{ 
				connectionThread.interrupt();
				try
				{
					Thread.currentThread().sleep(50);
				} catch(Exception exp) {}
				connectionThread.stop();

				isConnected = false;
				break;
			}
		}

		return isConnected;
	}

}
