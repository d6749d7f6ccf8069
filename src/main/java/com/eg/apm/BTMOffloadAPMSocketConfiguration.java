/*
 * Reads the agent's offload-socket settings from one INI file in the agent config folder, under
 * the AGENT_SOCKET_SETTINGS section, and exposes them through getters that apply fallbacks. One
 * shared instance is built on the first call to the static accessor. Every later call rereads the
 * file, but only when its last-modified time differs from the one held in a static field. A read
 * overwrites a setting only when its key has a non-empty value, so keys missing from the file
 * leave earlier or default values in place. The two port-order lists are static arrays, so a
 * reread replaces them for every caller.
 */
package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.jtm.BTMConstants;

import java.io.File;

public final class BTMOffloadAPMSocketConfiguration {

	private static final String NODEJS_AGENT_SERVER_SOCKET_PORTNO = "NodeJSAgentServerSocketPortNo";
	final static String NODEJS_AGENT_SERVER_SOCKET_PORT_ORDER = "NodeJSAgentServerSocketPortOrder";
	
	   
	public final static int DEFAULT_AGENT_NODEJS_SERVER_SOCKET_PORT = 23700;
	/**
	 * Fallback list returned by getOffloadNodePortList when the live list below is null or empty;
	 * it holds the same entries as that list's starting value.
	 */
	public final static String[] DEFAULT_AGENT_NODEJS_SERVER_SOCKET_PORT_ORDER = {"21700","22700","23700","24700","25700","26700","27700","28700","29700","30700"};
	/**
	 * Live NodeJS port list, replaced with the comma-split value of
	 * NodeJSAgentServerSocketPortOrder when a read finds that key set; being static, it is shared
	 * by all callers.
	 */
	public static String[] NODEJS_SERVER_SOCKET_PORT_ORDER = {"21700","22700","23700","24700","25700","26700","27700","28700","29700","30700"};
	public final static int DEFAULT_AGENT_JAVA_SERVER_SOCKET_PORT = 13700;
	public final static String[] DEFAULT_AGENT_JAVA_SERVER_SOCKET_PORT_ORDER = {"11700","12700","13700","14700","15700","16700","17700","18700","19700","20700"};
	/**
	 * Live Java port list, replaced from AgentServerSocketPortOrder the same way the NodeJS list
	 * is replaced from its own key.
	 */
	public static String[] JAVA_SERVER_SOCKET_PORT_ORDER = {"11700","12700","13700","14700","15700","16700","17700","18700","19700","20700"};
	
	final static String AGENT_SOCKET_SETTINGS_SECTION = "AGENT_SOCKET_SETTINGS";
	private static final String AGENT_SERVER_SOCKET_PORTNO = "AgentServerSocketPortNo";
	private static final String AGENT_SERVER_SOCKET_IP = "AgentServerSocketIP";
	
	final static String AGENT_SOCKET_PORT_ORDER = "AgentServerSocketPortOrder";
	
	private static final String AGENT_OFFLOAD_QUEUE_SIZE_KEY = "AgentOffloadQueueSize";
	private static final String AGENT_OFFLOAD_WORKERS_KEY = "AgentOffloadWorkers";   
	
	private static final String OpenBTMOffloadPortInAgent = "OpenBTMOffloadPortInAgent";
	private static final String CheckUpdatesForOpenBTMOffloadPortInAgent = "CheckUpdatesForOpenBTMOffloadPortInAgent";
    private static final String BindBTMOffloadPortToLocalhostOnly = "BindBTMOffloadPortToLocalhostOnly";
	private static final String AGENT_SERVER_SOCKET_TIMEOUT = "AgentServerSocketTimeout";
	private static final String CreateBTMJarZipFileOnAgent = "CreateBTMJarZipFileOnAgent";
	
	//defaults
	private String iniFileName;
	private boolean createBTMJarZip = true;
	private boolean OpenOffloadPort = false;
	private int configuredCheckInterval = DEFAULT_CHECK_INTERVAL;
	private int queuesize = DEFAULT_AGENT_OFFLOAD_QUEUE_SIZE;
	private int workers = DEFAULT_AGENT_OFFLOAD_WORKERS;
	/**
	 * -1 means no valid port has been read yet, and the getter then answers 13700; a later invalid
	 * value keeps whatever port was stored before it.
	 */
	private int configuredPort = -1;
	private String configuredIP ;
	private boolean isLocalHostIP = false;
	private boolean bindLocalHostOnly = false;
	/**
	 * Stays -1 until the timeout key is read; any parsed integer is stored as is, including zero
	 * and negatives.
	 */
	private int socketTimeOut = -1;
	private static final int DEFAULT_SOCKET_TIMEOUT = 1000;
	private int configuredNodePort = -1;
	
	private static final int DEFAULT_CHECK_INTERVAL = 15;
	
	/*
	 *  Agent offload settings
	 */
      
    //Agent offload work thread count
    public final static int DEFAULT_AGENT_OFFLOAD_WORKERS = 5;
    
    //Default queue size
    public final static int DEFAULT_AGENT_OFFLOAD_QUEUE_SIZE = 100000;
	
	private String logPrefix = " ["+this.getClass().getName()+"] ";
	
	private static BTMOffloadAPMSocketConfiguration btmConfig = null;
	/**
	 * -1 means no modification time has been recorded; updateConfiguration(boolean) uses this to
	 * decide whether the file must be reread.
	 */
	private static long lastModifiedTime = -1;
    
	/**
	 * Reads the file straight away without recording its modification time, so the first accessor
	 * call after this one finds -1, records the time and reads the file again.
	 */
	private BTMOffloadAPMSocketConfiguration(String fileName)
	{
		this.iniFileName = fileName;
		updateConfiguration();
	}
	
	/**
	 * The fileName argument is only used when the instance is first created; on every later call
	 * it is ignored and the file named on that first call is checked instead.
	 */
	public static BTMOffloadAPMSocketConfiguration getBTMOffloadAPMSocketConfiguration(String fileName)
    {
		if(btmConfig == null)
		{
		    synchronized (BTMOffloadAPMSocketConfiguration.class)
		    {
		    	if(btmConfig == null)
		    		btmConfig = new BTMOffloadAPMSocketConfiguration(fileName);
		    }
		 }
		 else
		 {
			 btmConfig.updateConfiguration(true);
		 }
		 
		 return btmConfig;
	}
	
	public boolean isOpenOffloadPort() {
		return OpenOffloadPort;
	}

	public int getCheckInterval() {
		return configuredCheckInterval;
	}
     
	public int getOffloadWorkers() {
		return workers;
	}
	
	public int getQueueSize() {
		return queuesize;
	}
      
	public boolean isBindLocalHostOnly() {
		return bindLocalHostOnly;
	}

	/**
	 * Values of 0 or more pass through, so a configured 0 is returned as 0; -1, including the
	 * never-set state, and any lower value give 1000.
	 */
	public int getSocketTimeOut() {
		if(socketTimeOut > -1)
			return socketTimeOut;
		else
			return DEFAULT_SOCKET_TIMEOUT;
	}

	/**
	 * Only a positive stored port is returned; for example, AgentServerSocketPortNo=abc logs a
	 * warning, leaves the field at -1, and this returns 13700.
	 */
	public int getOffloadJavaServerSocketPort() {
		if(configuredPort > 0)
			return configuredPort;
		else
			return DEFAULT_AGENT_JAVA_SERVER_SOCKET_PORT;
	}
	
	public int getOffloadNodeServerSocketPort() {
		if(configuredNodePort > 0)
			return configuredNodePort;
		else
			return DEFAULT_AGENT_NODEJS_SERVER_SOCKET_PORT;
	}

	public String getOffloadServerSocketIP() {
		return configuredIP;
	}
	
	public boolean isOffloadServerSocketIPLocal() {
		return isLocalHostIP;
	}
	
	public boolean createBTMJarZipFile() {
		return createBTMJarZip;
	}

	/**
	 * Rereads the file only when its modification time differs from the recorded one, or when none
	 * has been recorded yet. The boolean argument does not take part in that decision.
	 */
	private void updateConfiguration(boolean validateForModifiedTime)
	{
		boolean iniUpdated = false;
		// IniFile.getLastModified is given the same path that updateConfiguration() builds, so
		// both the time check and the read look at one file.
		long currentModifiedTime = IniFile.getLastModified(EgInstallInfo.getInstallDir() + BTMConstants.AGENT_CONFIG_FOLDER + File.separator +iniFileName);
		if(lastModifiedTime > -1)
		{
			if(currentModifiedTime != lastModifiedTime)
			{
				iniUpdated = true;
				lastModifiedTime = currentModifiedTime;
			}
		}
		else
		{
		 lastModifiedTime = currentModifiedTime;
		 iniUpdated = true;
		}
		
		APMUtils.startupLogger.trace("{} {} iniUpdated :  {} , currentModifiedTime : {}, lastModifiedTime: {}", logPrefix,iniFileName,iniUpdated, currentModifiedTime, lastModifiedTime);
		if(iniUpdated)
		{
			updateConfiguration();
		}
	}
	private void updateConfiguration()
	{
		String settingFileLocation = EgInstallInfo.getInstallDir() + BTMConstants.AGENT_CONFIG_FOLDER + File.separator +iniFileName;
		APMUtils.startupLogger.trace("{} Reading BTM offload socket configuration from {}", logPrefix,settingFileLocation);
		// Every value read below is stored in instance fields or static arrays with no reset step,
		// so a key deleted from the file keeps its last value until the process restarts.
		IniFile file = new IniFile(settingFileLocation);
		
		String openPortValue = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, OpenBTMOffloadPortInAgent);
		if(openPortValue != null)
			openPortValue = openPortValue.trim();
		  
		if(openPortValue != null && openPortValue.length() >0)
		{
			// Only "true" or "yes", in any letter case and after trimming, opens the port; any
			// other non-empty text closes it, and a missing or blank key leaves the previous
			// choice.
			if(openPortValue.equalsIgnoreCase("true") || openPortValue.equalsIgnoreCase("yes"))
			   OpenOffloadPort = true;
			else
			   OpenOffloadPort = false;
		}
		  
		String value = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, CheckUpdatesForOpenBTMOffloadPortInAgent);
		
		if(value != null && value.length() >0)
		{
			try
	    	{
	    		// Parsed without a range check, so zero or negative intervals are stored as given;
	    		// only text that fails to parse falls back to 15.
	    		configuredCheckInterval  = Integer.parseInt(value);
	    	}
	    	catch(Exception e)
	    	{
	    		configuredCheckInterval = DEFAULT_CHECK_INTERVAL;
	    		APMUtils.btmLogger.warn("{}  Given CheckUpdatesForOpenBTMOffloadPortInAgent is invalid. So, using default CheckUpdatesForOpenBTMOffloadPortInAgent : {} ", logPrefix,DEFAULT_CHECK_INTERVAL);
	    	}
		}
		
		String value1 = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, AGENT_OFFLOAD_QUEUE_SIZE_KEY);
		
		if(value1 !=null && value1.length()>0)
		 {
			try
	    	{
				queuesize = Integer.parseInt(value1);
	    		// Zero and negative sizes are treated like unparseable text and replaced with the
	    		// default of 100000. The worker count below follows the same rule, with a default
	    		// of 5.
	    		if(queuesize <= 0)
	    			queuesize = DEFAULT_AGENT_OFFLOAD_QUEUE_SIZE;
	    	}
	    	catch(Exception e)
	    	{
	    		queuesize = DEFAULT_AGENT_OFFLOAD_QUEUE_SIZE;
	    		APMUtils.btmLogger.warn("{} Given Agent offload queue size is invalid. So, using default queue size : {}", logPrefix,DEFAULT_AGENT_OFFLOAD_QUEUE_SIZE);
	    	}
		 }
		 
		String value2 = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, AGENT_OFFLOAD_WORKERS_KEY);
		
		if(value2 !=null && value2.length()>0)
		{
			try
	    	{
				workers = Integer.parseInt(value2);
	    		if(workers <= 0)
	    			workers = DEFAULT_AGENT_OFFLOAD_WORKERS;
	    	}
    		catch(Exception e)
    		{
    			workers = DEFAULT_AGENT_OFFLOAD_WORKERS;
    			APMUtils.btmLogger.warn("{} Given Agent offload workers count is invalid. So, using default workers: {}", logPrefix,DEFAULT_AGENT_OFFLOAD_WORKERS);
    		}
		}
		
		String value3 = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, AGENT_SERVER_SOCKET_PORTNO);
		if(value3 !=null && value3.length()>0)
		{
			try
	    	{
				int _configuredPort = Integer.parseInt(value3);
	    		// A non-positive port is only logged and skipped, so the port from an earlier
	    		// read, or -1, stays in force.
	    		if(_configuredPort <= 0)
	    			APMUtils.btmLogger.warn("{}  Given Offload server socket port {}  is invalid.",logPrefix,_configuredPort);
	    		else
	    			configuredPort = _configuredPort;
	    	}
    		catch(Exception e)
    		{
    			
    			APMUtils.btmLogger.warn("{}  Given Offload server socket port {}  is invalid.",logPrefix,value3);
    		}
		}
		
		String value4 = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, AGENT_SERVER_SOCKET_IP);
		
	    if(value4 !=null && value4.length()>0)
	   	{
	      	  configuredIP = value4.trim();
	      	  if(configuredIP.equalsIgnoreCase("localhost") || configuredIP.equalsIgnoreCase("127.0.0.1"))
	      		  isLocalHostIP = true;
	    }

	    String value5 = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, BindBTMOffloadPortToLocalhostOnly);
		 
		if(value5 !=null && value5.length()>0)
		{
		   	// Unlike the open-port flag, this value is compared without trimming, so " yes" with a
		   	// leading space sets localhost-only binding to false.
		   	if(value5.equalsIgnoreCase("true") || value5.equalsIgnoreCase("yes"))
		   		bindLocalHostOnly = true;
		   	else
		   		bindLocalHostOnly = false;
		}
	
	    String value6 = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, AGENT_SERVER_SOCKET_TIMEOUT);
		  
		if(value6 !=null && value6.length()>0)
		{
			try
	    	{
				  socketTimeOut  = Integer.parseInt(value6);
	    	}
	    	catch(Exception e)
	    	{
	    		APMUtils.btmLogger.warn("{}  Given Offload server socket timeout {}  is invalid.",logPrefix,value6);
	    		socketTimeOut = DEFAULT_SOCKET_TIMEOUT; 
	    	}
		}
		
		String value7 = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, NODEJS_AGENT_SERVER_SOCKET_PORTNO);
		
		if(value7 !=null && value7.length()>0)
		{
			try
	    	{
				// Same rule as the Java port: a non-positive or unparseable NodeJS port is only
				// logged, and the previous value, or the 23700 fallback in the getter, stays.
				int _configuredPort = Integer.parseInt(value7);
	    		if(_configuredPort <= 0)
	    			APMUtils.btmLogger.warn("{}  Specified NodeJS Offload server socket port is invalid {} ",logPrefix,_configuredPort);
	    		else
	    			configuredNodePort = _configuredPort;
	    	}
    		catch(Exception e)
    		{
    			
    			APMUtils.btmLogger.warn("{}  Specified NodeJS Offload server socket port is invalid {} ",logPrefix,value7);
    		}
		}
		
		String value8 = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, CreateBTMJarZipFileOnAgent);
		
		if(value8 !=null && value8.length()>0)
		{
			try
	    	{
				
				value8 = value8.trim();
				// The value is trimmed here, and any non-empty text other than true or yes turns
				// off creation of the jar zip, whose default is on.
				if(value8.equalsIgnoreCase("true") || value8.equalsIgnoreCase("yes"))
			    	createBTMJarZip = true;
			    else
			    	createBTMJarZip = false;
	    	}
    		catch(Exception e)
    		{
    			
    			APMUtils.btmLogger.warn("{}  Specified flag for BTM Zip creation is invalid {}  ",logPrefix,value8);
    		}
		}
		
		String value9 = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, AGENT_SOCKET_PORT_ORDER);
		try
		{
			if(value9 !=null && value9.length()>0)
			{
				// Entries are split on commas without trimming or numeric checks, so "11700,
				// 12700" yields "11700" and " 12700"; callers receive the strings as written.
				String[] javaPorts = value9.split(",");
		
				// String.split drops trailing empty strings, so a value of "," gives a zero-length
				// array and the existing list is kept.
				if(javaPorts != null && javaPorts.length > 0)
				{   
					 // Replaces the static array for all holders of this class at once; readers
					 // already holding the old array keep seeing its entries.
					 JAVA_SERVER_SOCKET_PORT_ORDER = javaPorts;
				}
		    }
	    }
   		catch(Exception e)
   		{
   			APMUtils.btmLogger.warn("{}  Specified Java Port list is invalid {}  ",logPrefix,value9);
   		}
		
	    String value10 = file.getValue(AGENT_SOCKET_SETTINGS_SECTION, NODEJS_AGENT_SERVER_SOCKET_PORT_ORDER);
		try
		{
			if(value10 !=null && value10.length()>0)
			{
				String[] nodeJSPort = value10.split(",");
		
				if(nodeJSPort != null && nodeJSPort.length > 0)
				{   
					 NODEJS_SERVER_SOCKET_PORT_ORDER = nodeJSPort;
				}
		    }
	    }
	    catch(Exception e)
	    {
	   	  APMUtils.btmLogger.warn("{}  Specified NodeJS port list is invalid {}  ",logPrefix,value10);
	    }
	    
	}
	
	/**
	 * Returns the live static array itself, so callers share it. The default list is used only if
	 * the field has been set to null or to an empty array.
	 */
	public String[] getOffloadJavaPortList()
	{
         if(JAVA_SERVER_SOCKET_PORT_ORDER != null && JAVA_SERVER_SOCKET_PORT_ORDER.length >0)
		     return  JAVA_SERVER_SOCKET_PORT_ORDER;
	    else
    		 return DEFAULT_AGENT_JAVA_SERVER_SOCKET_PORT_ORDER;
	}
	
	/**
	 * Same fallback rule as the Java list, applied to the NodeJS list and its defaults.
	 */
	public String[] getOffloadNodePortList()
	{
         if(NODEJS_SERVER_SOCKET_PORT_ORDER != null && NODEJS_SERVER_SOCKET_PORT_ORDER.length >0)
		     return  NODEJS_SERVER_SOCKET_PORT_ORDER;
	    else
    		 return DEFAULT_AGENT_NODEJS_SERVER_SOCKET_PORT_ORDER;
	}
}
