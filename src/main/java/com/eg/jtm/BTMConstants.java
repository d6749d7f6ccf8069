/*
 * Holds the shared string, int and double constants for the agent: table keys, call-category
 * names, message markers and separators, file names and paths, and fixed slot positions for metric
 * arrays. Every field is public static final, and nothing here has to be called in any order. The
 * path constants are built from File.separator, so their values depend on the platform the JVM
 * runs on.
 */
package com.eg.jtm;

import java.io.File;

/**
 * This class defines the all constants used in the project.
 * It contains all static constants available throughout the project.
 */
public final class BTMConstants {

    public static final String JAVA_EXCEPTION_DETAILS = "JAVA_EXCEPTION_DETAILS";
    public static final String JAVA_EXCEPTION_FQCN_ROOT ="JAVA_EXCEPTION_FQCN_ROOT";
	public static final String JAVA_EXCEPTION_FQCN_BOTTOM ="JAVA_EXCEPTION_FQCN_BOTTOM";

    /**
     * Some field names here, such as Exception and Runtime, match java.lang class names. Other
     * classes must reach them qualified, as BTMConstants.Exception, because an unqualified
     * Exception there means the java.lang type.
     */
    public static final String Exception = "EXCEPTION";
    public static final String Filter = "FILTER";
    public static final String Jsp = "JSP";
    public static final String GenericServlet = "GENERICSERVLET";
    public static final String HttpServlet = "HTTPSERVLET";
    public static final String Email = "EMAIL";
    public static final String Jdbc = "JDBC";
    public static final String Sql = "SQL";
    public static final String Struts = "STRUTS";
    public static final String Pojo = "POJO";
    public static final String HTTP = "HTTP";
    public static final String WebService = "WEBSERVICE";
    public static final String JMS = "JMS";
    /**
     * Unlike its neighbours, this value contains a space, so code that splits on whitespace would
     * break it in two.
     */
    public static final String SAP = "SAP JCO";
    public static final String THREAD = "THREAD";
    public static final String THREAD_INIT = "THREAD_INIT";
    public static final String THREAD_SLEEP = "THREAD_SLEEP";
    public static final String ThreadJOIN = "THREAD_JOIN";
    public static final String Spring = "SPRING";
    /**
     * These three values are mixed case while the other category values are upper case, so
     * case-sensitive comparisons must use these exact strings.
     */
    public static final String SpringDispatcher = "SpringDispatcher";
    public static final String SpringFilter = "SpringFilter";
    public static final String SpringRender = "SpringRender";
	public static final String Rmi =  "RMI";
	public static final String LDAP =  "LDAP";
	public static final String EJB =  "EJB";
	public static final String EJB_HIDE =  "EJB_HIDE";
	public static final String Runtime =  "RUNTIME";
    public static final String MONGODB =  "MONGODB";
    public static final String REDIS = "REDIS";
    public static final String JMSEntry = "JMS_ENTRY";
    public static final String EHCACHE = "EHCACHE";
    public static final String EHCACHE_DETAILS = "EHCACHE_DETAILS";
    
    public static final String UNIQUE_JVM_GUID = "UNIQUE_JVM_GUID";
    public static final String JvmGUID = "JvmGUID";
    
    public static final String Fast_Method_Map = "Fast_Method_Map";
    public static final String CHILD_MAP = "CHILD_MAP";
    public static final String TRANSACTION_FLOW_DETAILS = "TRANSACTION_FLOW_DETAILS";
    
    public static final String eG_HOSTIP = "eG_HOSTIP";
    
    public static final String DEFAULT_CONTEXT_CHECK_STRING = "-";
    

    public static final String java = "JAVA";
    public static final String SELF_NODE = "SELF";
    public static final String NODE_TOTAL = "TOTAL";
    /**
     * The underscore-prefixed suffixes pair with the plain forms at 70 and 71, for example
     * "_Sync:" against "Sync:". A check such as endsWith("Sync:") matches both members of a pair.
     */
    public static final String ENTRY_NODE = "_Entry_Node";
    public static final String TFT_KEY = "TFT_KEY";
    public static final String ERROR = "_ERROR";
    public static final String TFT_SUMMARY = "THIS_NODE";
    public static final String SYNC_CALL = "_Sync:";
    public static final String ASYNC_CALL = "_Async:";
    public static final String NO_SYNCCALL = "Sync:";
    public static final String NO_ASYNCCALL = "Async:";
    public static final String WEBREQUEST = "_Web";
    public static final String THREADREQUEST = "_Thread";
    public static final String NODE_DETAILS = "NODE_DETAILS";
    public static final String REQUEST_ID="requestID";
    public static final String SESSION_USER_KEY = "SESSION_USER_KEY";

    public static final String CPU_TIME = "CPU_TIME";
    public static final String BLOCK_TIME = "BLOCK_TIME";
    public static final String WAIT_TIME = "WAIT_TIME";

    public static final String AGENT_IP_ADDRESS = "127.0.0.1";
	public static final String AGENT_IP_ADDRESS_FULL_ACCESS = "0.0.0.0";
    public static final String TARGET_HOST = "localhost";
    public static final int BTM_PORT = 13931;
    public static final String btmPortString="BTM_Port";
    
    public static final String AGENT_TYPE_JAVA = "JAVABTM";
    public static final String AGENT_TYPE_NODEJS = "NODEBTM";
    /**
     * None of these separator strings contains a regex metacharacter, so they can be passed to
     * String.split unchanged. msgExceSeperator is exactly two spaces.
     */
    public static final String dataSeperator=":-:";
    public static final String msgExceSeperator="  ";
    public static final String msgSeperator="!;-;!";
    public static final String PING_MESSAGE = "OFFLOAD - PING";
    public static final String PONG_MESSAGE = "OFFLOAD - PONG";
    public static final String ACK_MESSAGE = "OK";
    public static final String UNMONITORED_HOST_MESSAGE="UNMONITORED HOST";

    public static final String NODE_ID="NodeID";
    public static final String AGENT_TYPE="AgentType";
    public static final String TEST_TYPE="TestType";
    public static final String METRIC_TYPE="MetricType";
    public static final String METRIC_DATA="MetricData";
    public static final String DD_DATA = "DDData";
    /**
     * The trailing underscore means this value, like COMPONENT_DISCOVERD_ at 117, reads as a
     * prefix that something is appended to.
     */
    public static final String ACK4BTM="ACK4BTM_";
    public static final String BTM_PROPS_OK = "BTM_PROPS_OK";
    public static final String KBTM_PROPS_OK = "KBTM_PROPS_OK";
    public static final String BTM_THRESH_OK = "BTM_THRESH_OK";
    public static final String KBTM_THRESH_OK = "KBTM_THRESH_OK";
    public static final String OFFLOAD_CONFIG_OK = "OFFLOAD_CONFIG_OK";
    public static final String HeartBeatCheck_OK = "HeartBeatCheck_OK";
    public static final String COMP_RENAME_OK = "COMP_RENAME_OK";
    public static final String OFFLOAD_CPC_CONFIG_OK = "OFFLOAD_CPC_CONFIG_OK";
    public static final String APP_RENAME_OK = "APP_RENAME_OK";
    public static final String TIER_RENAME_OK = "TIER_RENAME_OK";
    public static final String HeartBeatCheck = "HeartBeatCheck";
    /**
     * Both operands are constant strings, so this is itself a compile-time constant with the value
     * "!;-;!eGTest_Config_Request", and javac inlines it into callers. Changing msgSeperator
     * therefore needs callers to be recompiled.
     */
    public static final String HeartBeatCheck_Config_Req = msgSeperator+"eGTest_Config_Request";
    public static final String COMPONENT_DISCOVERD = "COMPONENT_DISCOVERD_";
    public static final String COMPONENT_RENAMED = "COMPONENT_RENAMED";
    
    public static final String DISCOVER_ME = "DISCOVER_ME";
    public static final String LAST_HEART_BEAT_CHECK_TIME="LAST_HEART_BEAT_CHECK_TIME";
    public static final String K_PREFIX  = "K_";
    /**
     * "$" and "$$", like guidSeparator "^" at 195, are regex metacharacters. String.split and
     * replaceAll need Pattern.quote around them, while indexOf and replace treat them literally.
     */
    public static final String DOLLAR = "$";
    public static final String TWO_DOLLAR = "$$";
    public static final String CONTAINER_NAME = "CONTAINER_NAME";
    public static final String CONTAINER_IP = "CONTAINER_IP";
    public static final String CONTAINER_PORT = "CONTAINER_PORT";
    public static final String CONTAINER_SCHEME = "CONTAINER_SCHEME";

    /**
     * File.separator is set at runtime, not as a constant expression, so every path built from it
     * is filled in when the class initialises and is not inlined into callers. On Unix it is "/";
     * on Windows it is "\".
     */
    public static final String fileSeperator = File.separator;
    /**
     * On Unix this is "/lib/apm/", and the next line appends to it to give
     * "/lib/apm/Java/btm.zip".
     */
    public static final String apmFilePath = fileSeperator + "lib" + fileSeperator + "apm" + fileSeperator;
    public static final String javaApmSrcZipFilePath = apmFilePath+"Java"+fileSeperator+"btm.zip";
    /**
     * On Unix this is "/tmp/Offload/". apmSrcFilePath at 136 repeats it and adds "btm_agent",
     * giving "/tmp/Offload/btm_agent/".
     */
    public static final String apmOffloadFilePathTemp = fileSeperator+"tmp"+fileSeperator+"Offload"+fileSeperator;
    /**
     * On Unix this is "/lib/apm/Java/", the same folder that holds the zip named at 132.
     */
    public static final String apmOffloadFolderPath = apmFilePath + "Java" + fileSeperator;
    /**
     * This has a trailing separator, but AGENT_CONFIG_FOLDER at 174 does not. Appending
     * configFileName, which has a leading separator, to this one gives a doubled separator.
     * Appending it to AGENT_CONFIG_FOLDER gives "/agent/config/config.props".
     */
    public static final String agentConfigPath = fileSeperator + "agent" + fileSeperator + "config" + fileSeperator;
    public static final String apmSrcFilePath = fileSeperator+"tmp"+fileSeperator+"Offload"+fileSeperator+"btm_agent"+fileSeperator;
    /**
     * The folder name contains a space, so this path must be quoted if it is passed through a
     * shell.
     */
    public static final String apmTempFilePath = fileSeperator+ "APM props";
    /**
     * The names at 138 to 141 begin with a separator and are meant to follow a folder without a
     * trailing one. The bare names at 142 to 144 hold the same file names without it.
     */
    public static final String configFileName = fileSeperator + "config.props";
    public static final String btmOtherPropsFileName = fileSeperator + "btmOther.props";
    public static final String dynamicAttachScriptShFileName = fileSeperator + "eG_Java_BTM_DynamicAttach.sh";
    public static final String  thresholdFileName = fileSeperator+"threshold.props";
    public static final String OtherPropertyFileName = "btmOther.props";
    public static final String configPropertyFileName = "config.props";
    public static final String  thresholdPropsFileName = "threshold.props";

    
    public static final String DISCOVERY_SUBJECT = "JAVA_SERVER_DETAILS";
    public static final String APM_OFFLOAD_GUID_SUBJECT = "APM_OFFLOAD_GUID";
    public static final String GUID_SUBJECT = "JAVA_COMPONENT_NAME_MAPPING_GUID";
    
    public static final String JAVA_UNIQUE_GUID_SUBJECT = "JAVA_UNIQUE_GUID_MAPPING";
    public static final String JAVA_UNIQUE_GUID_COMPONENT_SUBJECT = "JAVA_UNIQUE_GUID_COMPONENT_NAME_MAPPING";
    
    public static final String NEW_UNIQUE_GUID_MAPPING_SUBJECT = "NEW_UNIQUE_JVM_DETAILS";
    public static final String SEND_UNIQUE_GUID_MAPPING_SUBJECT = "SEND_UNIQUE_JVM_DETAILS";
    
    public static final String NEW_APPFLOW_AUTO_NAME_MAPPING_SUBJECT = "NEW_APPFLOW_AUTO_NAME_MAPPING";
    public static final String SEND_APPFLOW_AUTO_NAME_MAPPING_SUBJECT = "SEND_APPFLOW_AUTO_NAME_MAPPING";
    
    public static final String NEW_APPFLOW_NODE_ORDER_MAPPING_SUBJECT = "NEW_APPFLOW_NODE_ORDER_MAPPING";
    public static final String SEND_APPFLOW_NODE_ORDER_MAPPING_SUBJECT = "SEND_APPFLOW_NODE_ORDER_MAPPING";
    
    public static final String NEW_APPLICATION_NAME_DETAILS_MAPPING_SUBJECT = "NEW_APPLICATION_NAME_DETAILS";
    public static final String SEND_APPLICATION_NAME_DETAILS_MAPPING_SUBJECT = "SEND_APPLICATION_NAME_DETAILS";
    public static final String ALREADY_SEND_UNIQUE_JVM_DETAILS_SUBJECT = "ALREADY_SEND_UNIQUE_JVM_DETAILS";

    /**
     * These values are full relative paths to .ini files, ending in the file name. On Unix this
     * one is "/agent/config/eg_apmdiscovery.ini".
     */
    public static final String APM_DISCOVERY_FILEPATH=File.separator+"agent"+File.separator+"config"+File.separator+"eg_apmdiscovery.ini";
    public static final String AUTO_DELETE_FILEPATH=File.separator+"agent"+File.separator+"logs"+File.separator+"eg_agentAutoDelete.ini";
    public static final String UNIQUE_JVM_FILEPATH=File.separator+"agent"+File.separator+"logs"+File.separator+"eg_apmTemp.ini";
    		
    /**
     * This file name matches eg_agentTestsINI at 182, and the file at 172 matches apmIniFileName
     * at 183.
     */
    public static final String AGENT_TEST_FILEPATH=File.separator+"agent"+File.separator+"config"+File.separator+"eg_agentTests.ini";
    public static final String AGENT_APM_FILEPATH=File.separator+"agent"+File.separator+"config"+File.separator+"eg_apm.ini";
    public static final String AGENT_APM_GUID_FILEPATH=File.separator+"agent"+File.separator+"config"+File.separator+"eg_apmGuid.ini";
    public static final String AGENT_CONFIG_FOLDER = File.separator+"agent"+File.separator+"config";
    public static final String defaultApplicationName = "MyApp";
    public static final String defaultTierName = "MyTier";
    public static final String APPLICATION_NAME = "APPLICATION_NAME";
    public static final String TIER_NAME = "TIER_NAME";
    public static final String BTM_PROFILER_APPNAME_MAPPING = "BTM_PROFILER_APPNAME_MAPPING";
    
    public static final String testIniFileName = "eg_tests.ini";
    public static final String eg_agentTestsINI = "eg_agentTests.ini";
    public static final String apmIniFileName = "eg_apm.ini";
    public static final String CUSTOM_PATTERN_CONFIGURATION_BT = "CUSTOM_PATTERN_CONFIGURATION_BT";
    public static final String CUSTOM_PATTERN_CONFIGURATION_KBT = "CUSTOM_PATTERN_CONFIGURATION_KBT";
    /**
     * These are SimpleDateFormat patterns. START_DATE uses "HH", the 0 to 23 hour field, and
     * FINAL_DATE uses "hh", the 1 to 12 hour field, with the "a" AM/PM marker.
     */
    public static final String START_DATE = "yyyy-MM-dd HH:mm:ss";
    public static final String FINAL_DATE = "dd/MM/yy hh:mm:ss a";
    public static final String NOT_FOUND = "Not_Found";
    public static final String APM_GUID_MAPPING_WITH_NICK = "APM_GUID_MAPPING_WITH_NICK";

    /**
     * "^" is a regex anchor, so String.split("^") will not split on the character. Pattern.quote
     * or a literal search is needed.
     */
    public static final String guidSeparator = "^";

    /*BTM Report metrics*/
    public static final String USERNAME = "Username";
    public static final String BUSINESSCONTEXT = "BusinessContext";
    public static final String Others = "Others";
    public static final String Struts2 = "STRUTS2";

    
    public static final String HTTPErrorStream = "HTTPErrorStream";
    public static final String HttpConn = "HttpConn";
    public static final String HTTPStream = "HTTPStream";

	public static final String REMOTE_HOST = "remoteHost";
	public static final String QUERYSTRING = "QUERYSTRING";
    public static final String SESSIONID = "SESSIONID";
    public static final String DEVICE = "DEVICE";
    public static final String OS = "OS";
	public static final String BROWSER = "BROWSER";
	public static final String REFERER = "REFERER";
	public static final String COUNTRY = "COUNTRY";
	public static final String LOCATION = "LOCATION";
	public static final String POSITION = "POSITION";
	public static final String HEADERS = "HEADERS";
	public static final String METHODTYPE = "METHODTYPE";
	/**
	 * This value is lowercase, while its neighbours are upper-case keys. HTTP header names are
	 * case-insensitive by standard, so comparisons against this and the header names at 222, 225
	 * and 230 should ignore case.
	 */
	public static final String COOKIES = "cookie";
	public static final String STATUS = "STATUS";
	public static final String eGGUID = "eG-GUID";
    public static final String CONTEXT = "CONTEXT";
    public static final String EXETIME = "_EXETIME";
    public static final String USER_AGENT = "User-Agent";
    public static final String BROWSER_VERSION = "Browser_version";
    /**
     * WebRequest "Web" and ThreadRequest "Thread" are the bare forms of WEBREQUEST "_Web" and
     * THREADREQUEST "_Thread" at 72 and 73.
     */
    public static final String WebRequest = "Web";
    public static final String ThreadRequest = "Thread";
	
	/**
	 * X-Forwarded-For is the standard proxy header that lists the client address first, followed
	 * by any proxies it passed through.
	 */
	public static final String X_FORWARD_HEADER = "X-Forwarded-For";
	public static final String REMOTE_ADDRESS_HEADER_VALUE = "REMOTE_ADDRESS_HEADER_VALUE";
	public static final String REMOTE_ADDRESS_HEADER_NAME = "REMOTE_ADDRESS_HEADER_NAME";
	
    public static final String BusinessTransTest = "BusinessTransTest";
    public static final String JavaKeyBusinessTest = "KBusinessTransTest";
    public static final String TransactionFlowTest = "TransactionFlowTest";
    public static final String NodeTransTest = "NodeTransTest";
    public static final String KeyNodeTransTest = "KNodeTransTest";
    
    public static final String ALL_URLS = "ALL_URLS";
    public static final String SLOW_URLS = "SLOW_URLS";
    public static final String ERROR_URLS = "ERROR_URLS";
    public static final String STALLED_URLS = "STALLED_URLS";
    public static final String FIRST_ALL = "FIRST_ALL";
    public static final String FIRST_SLOW = "FIRST_SLOW";
    public static final String FIRST_ERROR = "FIRST_ERROR";
    public static final String FIRST_STALLED = "FIRST_STALLED";
    
    /**
     * Slots 0 to 3 are the URL categories and slot 4 is Sql. The FIRST_ indices add Sql_INDEX + 1
     * to their base, so FIRST_ALL is 5, FIRST_SLOW 6, FIRST_ERROR 7 and FIRST_STALLED 8. Changing
     * Sql_INDEX or any base shifts every slot derived from it.
     */
    public static final int ALL_URLS_INDEX = 0;
    public static final int SLOW_URLS_INDEX = 1;
    public static final int ERROR_URLS_INDEX = 2;
    public static final int STALLED_URLS_INDEX = 3;
    public static final int Sql_INDEX = 4;
    public static final int FIRST_ALL_INDEX = ALL_URLS_INDEX+Sql_INDEX+1;
    public static final int FIRST_SLOW_INDEX = SLOW_URLS_INDEX+Sql_INDEX+1;
    public static final int FIRST_ERROR_INDEX = ERROR_URLS_INDEX+Sql_INDEX+1;
    public static final int FIRST_STALLED_INDEX = STALLED_URLS_INDEX+Sql_INDEX+1;
	/**
	 * These category codes are typed double, so they can be stored in a double[] slot without
	 * conversion. The six codes are the distinct values 1.0 to 6.0.
	 */
	public static final double SQL_DATA = 1.0;
	public static final double JMS_DATA = 2.0;
	public static final double WS_DATA = 3.0;
	public static final double HTTP_DATA = 4.0;
	public static final double SAP_DATA = 5.0;
	public static final double CUSTOM_DATA = 6.0;
	
	/**
	 * These continue the slot numbering from FIRST_STALLED_INDEX 8, giving CPU 9, BLOCK 10 and
	 * WAIT 11. An array indexed by every slot in this file therefore needs length 12.
	 */
	public static final int CPU_TIME_INDEX = FIRST_STALLED_INDEX+1;
	public static final int BLOCK_TIME_INDEX = CPU_TIME_INDEX+1;
	public static final int WAIT_TIME_INDEX = BLOCK_TIME_INDEX+1;
    public static final String KEY_TRANSACTION = "KEY_TRANSACTION";
    public static final String summaryPattern = "SUMMARY_PATTERN";
    
    public static final String CUSTOM = "Custom_";
    
    /** 
     * NodeJS constants
     */
	public static final String NODEJS_MEMORY_DUMP = "memory_dump";
	public static final String NODEJS_CPU_DUMP = "cpu_dump";
    /**
     * JAVA_TECHNOLOGY and java at 61 are both "JAVA", so a comparison by value cannot tell which
     * constant produced a string.
     */
    public static final String JAVA_TECHNOLOGY = "JAVA";
    public static final String NODEJS_TECHNOLOGY = "NODEJS";
    
}
