/*
 * Monitors per-web-site traffic for a web server through a native library that works on a shared
 * memory segment, and reports connection, request and byte rates plus error, abort and 3xx/4xx/5xx
 * percentages for each site. executeTest finds the segment id through the inherited file search
 * and attaches it with checkShmid. It records the pointer in the shared serverSharedId table,
 * keyed by the id string. shmIdTestObjects lists, per segment, the hash codes of the tests using
 * it, so stopTest detaches only when the last one leaves. openConfigFile rebuilds the site, alias
 * and transaction arrays from the topology; when it reports a change, sendConfigInfo pushes them
 * to the segment before getResult reads the counters, each inside a
 * getExclusiveAccess/deleteLockFile pair.
 */
package unnamed;

import com.eg.EgAgentTopoInfo;

import java.util.ArrayList;

public class WebSiteTest extends WebAdapterTest
{
    public  ArrayList	    reportingNames = new ArrayList();  // reporting names whose web sites are monitored
    public boolean             reread = false;  // forces the topology to be read again
    /**
     * Positions of each metric in a site's result set, 0 to 9, matching the numOutputFields of 10
     * set in the constructor.
     */
    private int connectionRateIndex     = 0;
    private int requestRateIndex        = 1;
    private int kbytesSentRateIndex     = 2;
    private int kbytesRecvdRateIndex    = 3;
    private int pctErrorsIndex		= 4;
    private int pctAbortsIndex		= 5;
    private int pct300sIndex		= 6;
    private int pct400sIndex		= 7;
    private int pct500sIndex		= 8;
    private int numCurrentRequestsIndex = 9;

    /**
     * Limits read once from configInfo; they cap the site, alias and category counts and fix the
     * row lengths of the arrays built in openConfigFile.
     */
    private int		MAX_NUM_CATEGORIES = configInfo.maxCategories;
    private int		MAX_NUM_WEBSITES = configInfo.maxNumWebSites;
    private int		MAX_NUM_ALIASES = configInfo.maxAliasSites;
    /**
     * Per site, how many slots of the matching aliasSites row are filled.
     */
    private int    	[] aliasSiteCount = null;

    private String	index;
    /**
     * Filled by getResult for one site at a time and overwritten for the next; executeTest reads
     * index 0 as connections, 1 as requests, 2 as aborts, 3 as errors, 4 and 5 as bytes sent and
     * received, and 7 to 9 as 3xx, 4xx and 5xx counts.
     */
    private double 	[] webSiteResult;
    private String 	[]  webSites;
    /**
     * Per site, transaction names and their patterns, each row MAX_NUM_CATEGORIES long, with
     * categoryCount giving the filled length.
     */
    private String 	[][] categoryName;
    private String	[][] categoryInfo;
    private String [][] aliasSites;
    private int	monitorPeriod;
    private int 	numWebSites;
    private int 	[] 	categoryCount;
    private long 	lastModifiedTime = 0;
    private boolean  	debug = false;
    /**
     * Set by openConfigFile when it rebuilt the arrays; while true, executeTest resends
     * configuration and reports no values that cycle.
     */
    private boolean	isConfigFileModified = false;
    private EgAgentTopoInfo         topo = null;
    /**
     * -1 means not attached; otherwise the value from checkShmid or parsed back from
     * serverSharedId.
     */
    private long sharedMemPtr = -1 ;
    /**
     * shmId as text, used as the key into both serverSharedId and shmIdTestObjects.
     */
    private String shmString = null;
    /**
     * Identifies this instance inside the per-segment user lists of shmIdTestObjects.
     */
    private String hashCodeString = null;
    ArrayList objectList = null;
    private String temp = null;

    static {

    	// Runs once when the class loads, so the native methods below resolve before any instance
    	// exists.
    	System.loadLibrary("eg_reptr_site");
    };

    /**
     * Standalone run: builds the test from the command line and executes it six times, five
     * seconds apart.
     */
    public static void main(String[] args	)
    {
	WebSiteTest	webSite;
	webSite = new WebSiteTest(args);
	webSite.executeTest();
	int i;
	for( i = 0; i< 5; ++i)
	{
	    try
	    {
		Thread.sleep(5000);
	    }
	    catch(Exception exc) { }
	    webSite.executeTest();
	}
    }
    /**
     * Callers treat -1 from checkShmid as failure to attach; the boolean natives report success
     * with true.
     */
    public native long checkShmid( int shmid,boolean remove);
    public native boolean detachSharedId( long sharedMemPtr );
    public native boolean sendConfigInfo( int shmIndex,  String [] categoryName,
    					String []  categoryInfo, int categoryCount,
    					int shmid, int monitorPeriod, String webSite,int numWebSites,String [] aliases,
                                            			int aliasCount,long sharedMemPtr );
    public native boolean getResult( int shmIndex, double [] outputFields, int numStructures,  int shmid,int count,long sharedMemPtr );

    public WebSiteTest(String [] args )
    {
	super(args);
	// Needs at least six arguments with -host first and -port third; anything else prints usage
	// and exits the process.
	if ( (args.length < 6) || !args[0].equalsIgnoreCase("-host") || !args[2].equalsIgnoreCase("-port"))
	{
	    System.err.println("Usage: " + "WebSiteTest " + "-host " + 	"<serverName> " + "-port <portNo> " +
	    					"-period " + "<period> \n");
	    System.exit( -1);
	}
	numOutputFields = 10;
	webSiteResult = new double[numOutputFields];
	targetHost = new String( args[1]);
	portNo = new String( args[3]);
	int i = 0;
	// monitorPeriod takes the value after the first parsable -period and stays 0 when none is
	// given or it does not parse.
	for(i = 0; i < args.length; ++i)
	{
	    if(  args[i].equalsIgnoreCase("-period"))
	    {
		try{
		    monitorPeriod = Integer.parseInt(args[i+1]);
		    break;

		}
		catch( NumberFormatException nfe)
		{
		    nfe.printStackTrace();
		}

	    }
	}

	// The identity hash as text marks this instance in the shared user lists.
	hashCodeString = String.valueOf(this.hashCode());
	hashCodeString = hashCodeString.trim();


    }
    /**
     * Removes this instance from the segment's user list; only when the list becomes empty does it
     * detach the pointer and drop the serverSharedId entry, so other tests sharing the segment
     * keep working. The two tables are locked one after the other, never together.
     */
    public void stopTest()
    {
    if ( debug )
	System.out.println("STOPPING TEST with shmid " + shmId);
	boolean sendRemove = false;

	synchronized (shmIdTestObjects)
	{
	    objectList = (ArrayList) shmIdTestObjects.get(shmString);

	    if ( (objectList != null) && (objectList.size()>0) &&  objectList.contains(hashCodeString) )
	    {
		int temp = objectList.indexOf(hashCodeString);
		if (temp != -1)
		    objectList.remove(temp);
		// the last test using this segment detaches it
		if(objectList.size() == 0 )
	        {
	        sendRemove = true;
	        }
	    }

	}
	// Cleared so a later executeTest searches for the segment again.
	shmId = -1;

	    if ( sendRemove )
	    {

		  if(sharedMemPtr != -1L)
    		    	detachSharedId(sharedMemPtr);
		synchronized (serverSharedId)
                {
		  serverSharedId.remove(shmString);
		}
	    }

    }
    /**
     * Unlike stopTest, detaches and removes both table entries for the current id no matter how
     * many tests use it. For example with shmId 42, key "42" is dropped from both tables, then
     * shmId becomes -1 and shmString "-1".
     */
    public void resetTest()
    {
    if (sharedMemPtr != -1 )
    detachSharedId(sharedMemPtr);
    	shmString = String.valueOf(shmId);
    	shmId = -1;
    	synchronized (serverSharedId)
        {
            serverSharedId.remove(shmString);
        }
	synchronized (shmIdTestObjects)
        {

	    shmIdTestObjects.remove(shmString);
        }
        shmString = String.valueOf(shmId);

    }
    /**
     * searchFiles in the superclass sets shmId when it finds the data file; shmId still -1
     * afterwards means nothing was found.
     */
    public boolean getSharedId()
    {
	shmId = -1;
	super.searchFiles();
	shmString = String.valueOf(shmId);
	shmString = shmString.trim();

        if( shmId == -1 )
        {
            return false;
        }
	return true;
    }

    /**
     * Two paths: with no segment it finds, attaches, loads and sends configuration, then reads the
     * counters without reporting them; with a segment it reloads topology, resends configuration
     * only when changed, then reads and reports each site. Most failures reset the test, set
     * errorMsg and still publish the result sets.
     */
    public boolean executeTest()
    {
    initTest();
    int i = 0;
    // A vanished data file forces a reset, so the attach path below runs again.
    if(!isFileExist())
    {
     	resetTest();
    }
    if ( shmId == -1 )
    {
	if(!getSharedId())
        {
            System.out.println("failed to open  webadapterFile for "+ reportingName+  ":"+ portNo);
	    errorMsg = new String("WebAdapterData file for "+ reportingName + ":" + portNo + " could not be opened");
            updateAllResultSets();
            return false;
        }
	if( shmId == -1 )
	{
	    updateAllResultSets();
	    return true;
	}


	    try {
		// Attaching under the serverSharedId lock lets one test attach while later tests with the
		// same id reuse the published pointer through getAccess.
		synchronized( serverSharedId) {
		    if(!getExclusiveAccess())
		    {
			shmId = -1;
			errorMsg = "getExclusiveAccess() failed ..";
			return false;
		    }
		    // getAccess returns true when a pointer for this id is already published, loading it
		    // into sharedMemPtr and registering this instance as a user.
		    if ( !getAccess() )
		    {
			// false: attach without removing the segment
			sharedMemPtr = checkShmid(shmId,false);
			if( sharedMemPtr != -1 )
		    	{
		    	    String str = String.valueOf(sharedMemPtr);
			    serverSharedId.setProperty( shmString, str);
		    	}
        	    }
		    // The lock file is released before the attach result is checked, so the failure return
		    // below leaves no lock behind.
		    deleteLockFile();
        	    if ( this.sharedMemPtr == -1 )
		    {
			errorMsg = "Shared memory " + shmId +
		    	" not available for " +
				reportingName + ":" + portNo ;
			shmId = -1;
		    	updateAllResultSets();
		    	return false;
		    }
		}
	    }
	    catch( RuntimeException re ) {
		shmId = -1;
		errorMsg = "JNI Exception in checkShmid() for " + reportingName + ":" + portNo;
		updateAllResultSets();
		deleteLockFile();
		return false;
	    }

	    // A false result releases the segment through resetTest, yet executeTest still returns
	    // true.
	    if ( !openConfigFile() )
	    {
		resetTest();
		updateAllResultSets();
		return true;
	    }
		// On this path configuration is sent whenever the lock is obtained, whether or not
		// openConfigFile saw a change.
		if (getExclusiveAccess() ) { 

		    try {
			// Without a published pointer for this id the cycle ends here, releasing the lock and
			// clearing shmId so the next run searches again.
			if ( !getAccess() ) {
			     deleteLockFile();
			     shmId = -1;
			     return false;
			}
        		for (i = 0; i < numWebSites; i++)
        		{
        		    // One call per site index, each passing that site's categories and aliases
        		    // together with the total site count.
        		    if (!sendConfigInfo(i,categoryName[i],	categoryInfo[i], categoryCount[i],shmId, monitorPeriod,	 webSites[i],numWebSites,aliasSites[i],aliasSiteCount[i],sharedMemPtr) )
        		    {

            			System.out.println("sendConfigInfo is failed in WebSiteTest for shmId =" + shmId);
				resetTest();
				errorMsg = "could not send config info for " +
		    		    reportingName + ":" + portNo ;

                        	updateAllResultSets();
		    		deleteLockFile();
				return false;
        		    }
        		}//for
			// Cleared so the next run, on the other path, reports values unless the topology
			// changes again.
			isConfigFileModified = false;
    		    }
    		    catch( RuntimeException re ) {
			resetTest();
			errorMsg = " Jni Return False in sendConfigInfo() for " + reportingName + ":" + portNo;
			updateAllResultSets();
		    	deleteLockFile();
			return false;
		    }

		try {
			if ( !getAccess() ) {
			    deleteLockFile();
			    shmId = -1;
			    return false;
		    	}
    		    	for (i = 0; i < numWebSites; i++)
    		    	{
    			    // Values read on this path only refill webSiteResult and are never added to a
    			    // result set.
    			    if( !getResult(i, webSiteResult, numStructures, shmId,numWebSites - 1,sharedMemPtr) )
    		    	    {
            			System.out.println("WebSiteTest getResult failed for  shmid = " + shmId);
			    	resetTest();
				errorMsg = new String("Shared memory"+ "not found for " + reportingName + ":" + portNo);
			    	updateAllResultSets();
		    		deleteLockFile();
			        return false;
    		    	    }
    			}//for
		} // try
        	catch( RuntimeException re ) {
		    resetTest();
            	    errorMsg = "Jni Return False in getResult() for " + reportingName + ":" + portNo;
		    updateAllResultSets();
		    deleteLockFile();
            	    return false;
		}
		deleteLockFile();
	}
	else
	    reread = true;
	updateAllResultSets();
	return true;


    }

    else
    {

     // Steady-state path with a segment already attached.
     if ( !openConfigFile() )
	 {
	     resetTest();
	     updateAllResultSets();
	     return true;
	 }

     // Resends only after a topology change; a busy lock sets reread so the change is retried next
     // cycle.
     if ( isConfigFileModified ) {
		 try {
		 if (getExclusiveAccess() )
		 {

		    if ( !getAccess() ) {
			deleteLockFile();
			shmId = -1;
			return false;
		    }

	    		for (i = 0; i < numWebSites; i++)
			{
  		    	  if(!sendConfigInfo(i,categoryName[i], categoryInfo[i], categoryCount[i],shmId, monitorPeriod, webSites[i],numWebSites,aliasSites[i],aliasSiteCount[i],sharedMemPtr) )
  		    	  {

  			    System.out.println("sendConfigInfo is failed in WebSiteTest for shmId =" + shmId);
			    resetTest();
			    errorMsg = "could not send config info for " +
		    		reportingName + ":" + portNo ;
	    		    updateAllResultSets();
		    	    deleteLockFile();
			    return false;

  		    	  }
	            } // for
	            deleteLockFile();
		}//if
		else
		    reread = true;
	    }
     	    catch( RuntimeException re ) {
		resetTest();
		errorMsg = "Jni returns false in sendConfigInfo " + reportingName + ":" + portNo ;
		updateAllResultSets();
		deleteLockFile();
		return false;
     	    }

	    }//if
        try {
	if ( getExclusiveAccess() )
	{
	   if ( !getAccess() ) {
		    deleteLockFile();
	        shmId =  -1;
            	return false;
	    }
	   for (i = 0; i < numWebSites; i++)
	   {
		if( getResult(i,webSiteResult, numStructures,shmId,numWebSites - 1,sharedMemPtr))
		{
		    // Right after a configuration change the counters are read but not reported for that
		    // cycle.
		    if ( !isConfigFileModified ) {
		    double connectionRate = 0;
                    double requestRate = 0;
                    double kbytesSentRate = 0;
                    double kbytesRecvdRate = 0;
		    double pctErrors = 0;
		    double pctAborts = 0;
		    double pct300s = 0;
		    double pct400s = 0;
		    double pct500s = 0;

		    // Each site's result set is keyed by its name followed by both separators.
		    String resultSetName = webSites[i] +
		        siteAndInfoSeparator + infoFieldSeparator;
		    // Percentages are taken against the request count at index 1, for example 6 errors out
		    // of 200 requests gives 3.0; with no requests all five stay 0 instead of dividing by
		    // zero.
		    if(webSiteResult[1] != 0 )
		    {
		    	pctErrors = (webSiteResult[3] * 100)/webSiteResult[1];
		    	pctAborts = (webSiteResult[2] * 100)/webSiteResult[1];
		    	pct300s = (webSiteResult[7] * 100)/webSiteResult[1];
		    	pct400s = (webSiteResult[8] * 100)/webSiteResult[1];
		    	pct500s = (webSiteResult[9] * 100)/webSiteResult[1];
		    }
		    else
		    {
                        pctErrors = 0;
                        pctAborts = 0;
                        pct300s = 0;
                        pct400s = 0;
                        pct500s = 0;
                    }
		    // Rates divide by timeSinceLastTest, for example 600 requests over 60 gives 10, and
		    // 2048000 bytes over 100 gives 2048000/(1024*100) = 20 KB; a negative rate is reported
		    // as -5, and a non-positive interval reports -1 for all four rates.
		    if( timeSinceLastTest > 0 )
		    {
			connectionRate = webSiteResult[0]/timeSinceLastTest;
			if( connectionRate < 0 )
                        	connectionRate = - 5;

			addValueToResultSet( resultSetName, connectionRateIndex, connectionRate);

			requestRate =  webSiteResult[1]/timeSinceLastTest;
			if( requestRate < 0 )
				requestRate = - 5.0;
			addValueToResultSet( resultSetName, requestRateIndex, requestRate);
			kbytesSentRate = webSiteResult[4]/(1024*timeSinceLastTest);
			if( kbytesSentRate < 0 )
			    		kbytesSentRate = - 5.0;
			addValueToResultSet( resultSetName, kbytesSentRateIndex, kbytesSentRate);
			kbytesRecvdRate = webSiteResult[5]/(1024*timeSinceLastTest);
			if (kbytesRecvdRate < 0)
			    		kbytesRecvdRate = -5.0;
			addValueToResultSet( resultSetName, kbytesRecvdRateIndex, kbytesRecvdRate);

		    }
		    else
		    {
				addValueToResultSet( resultSetName, connectionRateIndex, -1.0);
				addValueToResultSet( resultSetName, requestRateIndex, -1.0);
				addValueToResultSet( resultSetName, kbytesSentRateIndex, -1.0);
				addValueToResultSet( resultSetName, kbytesRecvdRateIndex, -1.0);
		    }
		    // Percentages are capped at 100; the current-requests metric is always reported as -5.
		    addValueToResultSet( resultSetName, pctAbortsIndex, pctAborts > 100.0 ? 100:pctAborts );
		    addValueToResultSet( resultSetName, pctErrorsIndex, pctErrors > 100.0 ? 100:pctErrors);
	 	    addValueToResultSet( resultSetName, numCurrentRequestsIndex, -5.0);
		    addValueToResultSet( resultSetName, pct300sIndex, pct300s > 100.0 ? 100:pct300s);
		    addValueToResultSet( resultSetName, pct400sIndex, pct400s > 100.0 ? 100:pct400s );
		    addValueToResultSet( resultSetName, pct500sIndex, pct500s > 100.0 ? 100:pct500s );
		   } // if isConfigFileModified
		}//if
                else
                {
		  // A failed read for any site abandons the cycle: the segment is released, the error
		  // recorded and the lock removed.
		  resetTest();
		  errorMsg = new String("Shared memory"+ "not found for " + reportingName + ":" + portNo);
		  updateAllResultSets();
		  deleteLockFile();
		  return false;
	        }
	}
	deleteLockFile();
	}
	}catch( RuntimeException re ) {
	    resetTest();
            errorMsg = new String("JNI Exception Error"+
			"in getResult() for " + reportingName + ":" + portNo);
	    updateAllResultSets();
	    deleteLockFile();
            return false;
	}
	// Skipped after a configuration change so the unreported cycle does not publish.
	if ( ! isConfigFileModified)
		updateAllResultSets();
	return true;
 }

    }

     /**
      * Looks up the pointer published under shmString; when present it parses it into sharedMemPtr
      * and adds this instance's hash code to that segment's user list, creating the list if
      * needed, without duplicates. When absent it returns false and leaves sharedMemPtr untouched.
      */
     boolean getAccess()
    {
    if(serverSharedId.containsKey(shmString))
    {
	    temp = serverSharedId.getProperty(shmString);
		sharedMemPtr = Long.parseLong(temp);
		synchronized(shmIdTestObjects)
                {
                if ( shmIdTestObjects.containsKey( shmString ) )
                {
                 // if the shmIdTestObjects contains the shmid, then add this hash code
                 //  to the corresponding list
                 objectList = ( ArrayList ) shmIdTestObjects.get( shmString );

                 if ( (objectList != null) && !objectList.contains(hashCodeString) )

                 objectList.add( hashCodeString );
		}
	    	else
	    	{
                objectList = new ArrayList();
                objectList.add(hashCodeString) ;

	    	shmIdTestObjects.put(shmString,objectList);
	    	}
	    	}

	return true;
        }
    else
    {
	return false;
    }
    }
    /**
     * Debug dump of the ten fields last read, labelled with site i.
     */
    void printResult(int i)
    {
 	if( debug ){
	    System.out.println("Print Result from java for site=" + webSites[i]);
	    int j = 0; for(;j< 10; ++j)
	    System.out.print( webSiteResult[j]+ "\t");
	    System.out.println();
	}
    }

    /**
     * Copies only, it prints nothing; it stops at the shorter array, so extra source entries are
     * dropped and extra target slots keep their values.
     */
    void printandcopy( String[] from, String [] to)
    {
        int i;
        for(  i = 0; i < from.length && i < to.length; ++i)
            to[i] = from[i];
    }
    /**
     * Unless reread is set, an existing topology that reports no update leaves everything as is
     * and clears isConfigFileModified. Otherwise the topology is created on first use and the
     * site, alias and category arrays are rebuilt, with isConfigFileModified set to true.
     */
    public boolean openConfigFile()
    {
	    if ( !reread )
	    {
	    	if( topo != null && !topo.checkForUpdate() )
		{
                    isConfigFileModified = false;
                    return true;
		}
	    }
	    reread = false;
	    int i = -1, j =-1;
	    if( topo == null ) {
	    	topo = new EgAgentTopoInfo( "agent"
					              );
	    }
	    isConfigFileModified = true;
	    	lastModifiedTime = topo.lastModified();
	    //Found the Configfile is modified Do the Actual inline stuff
	    ArrayList serverPortList  = new ArrayList();
	    // Collects distinct ports of the inherited server entries whose address is "*", the host
	    // address or "_default_"; for entries "*":80, "_default_":80 and another host's 8080 the
	    // list is just "80". With no match it falls back to portNo.
	    for( i = 0; i < srvrAddress.length; ++i)
	    {
		if( srvrAddress[i] != null && (srvrAddress[i].equals( "*") ||
		    srvrAddress[i].equals( hostIpAddress) ||
		    srvrAddress[i].equals( "_default_")) )
	    	{
		    for( j = 0; j < serverPortList.size(); ++j)
			if( ((String)serverPortList.get(j)).equals(srvrPorts[i]) )
		    	    break;
		    if( j == serverPortList.size() )
		    	serverPortList.add( srvrPorts[i]);
		}
	    }
	    if (serverPortList.size() == 0 )
		serverPortList.add(portNo);
	    //Server Port List has now the unique set of ports to monitor
	    //Using the <ReportingName> Port Webservers for that port
	    //Has to be added
	    int k = 0, m =0;
	    ArrayList websiteList = new ArrayList();
	    // Queries the topology for every "reportingName:port" pair and keeps each site name once,
	    // in first-seen order.
	    for(i = 0; i < serverPortList.size(); ++i)
	    {
		for(j = 0; j < reportingNames.size(); ++j)
		{
		     String name = (String) reportingNames.get(j);
		     String [] webSiteNames = topo.getWebSitesForServer( name + ":" +
		    					(String)serverPortList.get(i));
	    	     if( webSiteNames == null || webSiteNames.length == 0)
		     {
	 		continue;
		     }
		    for(k = 0; k < webSiteNames.length; ++k)
		    {
			for( m = 0; m < websiteList.size(); ++m)
			if(webSiteNames[k].equals( (String) websiteList.get(m)) )
			    break;
			if( m == websiteList.size() )
			    websiteList.add( webSiteNames[k] );
		    }

	        }
	    }
	    // With no sites it returns early, leaving webSites, numWebSites and the category arrays as
	    // they were while isConfigFileModified stays true.
	    if( websiteList.size() == 0 )
	    {
		if(debug)
		    System.out.println("WebSiteTest:  No WebSites to Monitor for "+reportingName +  ":" + portNo);
		return true;
	    }
	    webSites = new String[ websiteList.size()];
	    for( i = 0; i < websiteList.size(); ++i)
	    {
		webSites[i] = (String)websiteList.get(i);
	    }
	    numWebSites = webSites.length;
	    // Over the cap, an error message is set but work continues with only the first
	    // MAX_NUM_WEBSITES sites; webSites itself keeps every name.
	    if( numWebSites > MAX_NUM_WEBSITES )
	    {
		this.errorMsg = new String("Number of websites exceed the"+
		    "configInfo.maxNumWebSites " + MAX_NUM_WEBSITES + " for " +
		    reportingName + ":" + portNo );
		numWebSites = MAX_NUM_WEBSITES;

	    }

	    // A site without aliases gets a null row and a count of 0, which sendConfigInfo receives
	    // as is.
	    aliasSites = new String[numWebSites][MAX_NUM_ALIASES];
	    aliasSiteCount = new int[numWebSites];
	    for ( i = 0; i < numWebSites; ++i)
	    {
		String [] siteAlias = topo.getSiteAlias( webSites[i] );
		if( siteAlias == null || siteAlias.length == 0 )
		{
		    aliasSiteCount[i] = 0;
		    aliasSites[i] = null;
		}
		else
		{
		       int count = siteAlias.length;
		       // Aliases beyond MAX_NUM_ALIASES are dropped, and each kept alias is printed to
		       // standard output.
		       if( count > MAX_NUM_ALIASES )
			    count = MAX_NUM_ALIASES;
		       for( k = 0; k < count; ++k)
		       {
			    aliasSites[i][k] = siteAlias[k];
			    System.out.println("Site Alias =" + aliasSites[i][k]);
		       }
		       aliasSiteCount[i] = count;
		}

	    }

	    categoryCount = new int[numWebSites];
	    categoryName = new String[numWebSites][MAX_NUM_CATEGORIES];
	    categoryInfo = new String[numWebSites][MAX_NUM_CATEGORIES];
	    for( i = 0; i < numWebSites; ++i)
	    {
		 String [] transaction = topo.getTransactionsForWebSite(webSites[i]);
		 if ( transaction == null )
		      categoryCount[i] = 0;
	    	 else
	    	 {
			categoryCount[i] = transaction.length;
			if( categoryCount[i] > MAX_NUM_CATEGORIES )
			    categoryCount[i] = MAX_NUM_CATEGORIES;
			// categoryName rows hold MAX_NUM_CATEGORIES entries, so transactions beyond that
			// are dropped.
			printandcopy( transaction, categoryName[i] );
		}

	    }
	    // Each kept transaction name is paired with its pattern at the same index, which
	    // sendConfigInfo receives together.
	    for( i = 0; i < numWebSites; ++i)
	       for( j = 0; j < categoryCount[i]; ++j)
	    	{
		    categoryInfo[i][j] = topo.getPatternForTransaction(webSites[i] , categoryName[i][j]);

	        }


	return true;
    }

}
