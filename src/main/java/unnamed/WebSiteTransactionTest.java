/*
 * Polls per-transaction web site statistics from a native shared-memory segment and reports them
 * as result sets, one set per site and transaction. Each executeTest run reloads the site, alias,
 * transaction and pattern configuration from the agent topology through openConfigFile when it
 * changed. It attaches to the segment whose id the superclass's searchFiles supplies, pushes the
 * configuration with sendConfigInfo and reads counters back with getResult, and printResult turns
 * them into rates and percentages. Instances sharing a segment coordinate through two static maps
 * in WebAdapterTest: serverSharedId holds the attached pointer per segment id string, and
 * shmIdTestObjects lists the instance hash strings using it, so the last instance to stop
 * detaches.
 */
package unnamed;

import com.eg.EgAgentTopoInfo;

import java.util.ArrayList;

public class WebSiteTransactionTest extends WebAdapterTest
{

    /**
     * Set when a run could not take exclusive access, so that the next openConfigFile reloads the
     * topology even if checkForUpdate reports no change.
     */
    public  boolean     reread       = false; 
    public  ArrayList          reportingNames = new ArrayList();;
     
    /**
     * Positions within each categoryResult[site][category] vector filled by getResult; the same
     * numbers are the output field indices passed to addValueToResultSet.
     */
    private       int       requestRateIndex         = 0;
    private       int       pctErrorsIndex           = 1;
    private       int       pctAbortsIndex           = 2;
    private       int       kbytesSentRateIndex      = 3;
    private       int       avgResponseTimeIndex     = 4;
    private       int	    numCurrentRequestsIndex  = 5;
    /**
     * Seconds passed to sendConfigInfo for every site; replaced by the value after "-period" when
     * it parses.
     */
    private       int	    monitorPeriod            = 300;

    private       String    index                     ;
    
    private       String        [][]categoryName          ;
    private       String        [][]categoryInfo          ;
    private       String []webSites            ;
    private       String        [][]aliasSites            ;
    private       int []aliasSiteCount      ;
    private       int []categoryCount       ;
    /**
     * Indexed [site][category][field]; reallocated at the start of every executeTest and set to
     * null on each return path that nulls it.
     */
    private       double        [][][]categoryResult        ;

    private       int     			numWebSites               ;

    private String webAdapterFile    =   egConfigDir + "webadapter.ini.";

    private int MAX_NUM_CATEGORIES = configInfo.maxCategories;    
    private int MAX_NUM_WEBSITES   = configInfo.maxNumWebSites;  
    private int MAX_NUM_ALIASES    = configInfo.maxAliasSites;      

    private boolean   debug                   = false;

    private EgAgentTopoInfo  topo = null;
         
    private boolean   isConfigFileModified  = false;

    private String shmString = null;
    /**
     * Decimal hashCode of this instance, the token this object adds to and removes from the
     * per-segment list in shmIdTestObjects.
     */
    private String hashCodeString = null;

    ArrayList			objectList = null;
    private String temp = null;
    /**
     * Native pointer of the attached segment, -1 while none is attached; stored as a string in
     * serverSharedId so other instances on the same segment reuse it.
     */
    private long sharedMemPtr = -1;

    static
    {
	System.loadLibrary("eg_reptr_cat");
    }

    public native boolean detachSharedId  (long shmId);
    public native long checkShmid(int maxNumWebSites, boolean reset);
    public native boolean getResult(int i, double [][]result,int maxNumTransactions, int numStructs, int structSize, int numWebAdapters, long shmId);

    public native boolean sendConfigInfo(int webAdapterNumber, String transactions   [], String  patterns[],
				 	 int numTransactions  , int    pid              , int period,
				 	 String reportingName , int    numSites         , String aliases[],
				 	 int    aliasCount    , long sharedId);
  
    public static void main(String args[]) 
    {
	WebSiteTransactionTest myWS = new WebSiteTransactionTest(args);
  	myWS.executeTest();	 
	// One initial poll plus five more at 5-second intervals, six polls in all.
	for (int maxVal = 0 ; maxVal < 5 ; maxVal++)
	{
	    try
	    {
		Thread.sleep(1000 * 5);
	    }
	    catch(Exception e) {}
	    myWS.executeTest();
	}    
    }

    public WebSiteTransactionTest(String[] args)
    {
	super(args);
       
	// At least six arguments are required with "-host" first and "-port" third; the period flag is
	// found by scanning, not by position.
	if (args.length < 6 || !(args[0].equalsIgnoreCase("-host")) || !(args[2].equalsIgnoreCase("-port")))
 	{
	    System.err.println("Usage: WebServerTest -host <serverName> -port <portNo> -period <period>\n");
	    System.exit(-1);
	}
	// Six output fields, matching the six index fields from requestRateIndex to
	// numCurrentRequestsIndex.
	numOutputFields = 6;
	targetHost = new String(args[1]);
	portNo = new String(args[3]);
	// No tester sets the reporting names as WebSiteTester does for WebSiteTest: this test's own.
	reportingNames.add(reportingName);
       
	for (int i = 0; i < args.length; ++i)
	if (args[i].equalsIgnoreCase("-period"))
	{
	    try
	    {
		// A value that does not parse leaves monitorPeriod at 300 and the scan continues looking
		// for a later "-period".
		monitorPeriod = Integer.parseInt(args[i+1]);
		break;
	    }
	    catch(NumberFormatException nfe)
	    {
          	nfe.printStackTrace();
	    }
	}
	hashCodeString = String.valueOf(this.hashCode());
	hashCodeString = hashCodeString.trim();
    }

    @Override
    public void stopTest()
    {

	if (debug)
	{
    	    System.out.println("STOPPING TEST with shmid " + shmId);
	}

	boolean	detachFlag = false;
	int			index = 0;

	synchronized(WebAdapterTest.shmIdTestObjects)
	{
	    // The list for this segment counts the instances using it; removing this instance's token
	    // and leaving it empty marks this instance as the last user.
	    objectList = (ArrayList)(WebAdapterTest.shmIdTestObjects.get(shmString));
	    if (objectList != null)
	    {
		if (objectList.size() > 0)
		{
		    if (objectList.contains(hashCodeString))
		    {
			index = objectList.indexOf(hashCodeString); 
			if (index != -1)
			{
			    objectList.remove(index);
			}
			if (objectList.size() == 0)
			{
			    detachFlag = true;
			}
		    }
		}
	    }
	}

	// Cleared whether or not this was the last user, so a later executeTest starts by looking up
	// the segment again.
	shmId = -1;

	if (detachFlag)
	{
	    if (sharedMemPtr != -1)
	    {
		// Detach happens only when no other instance still lists the segment, so shared users are
		// not cut off.
		detachSharedId(sharedMemPtr);
	    }
	    synchronized(WebAdapterTest.serverSharedId)
	    {
		WebAdapterTest.serverSharedId.remove(shmString);
	    }
	}
    }

    /**
     * Drops the segment for every instance sharing it: both static map entries for the current
     * shmId string are removed, not just this instance's token.
     */
    public void resetTest() 
    {
	if (sharedMemPtr != -1)
	{
	    detachSharedId(sharedMemPtr);
	}

	// The key must be taken before shmId is cleared, otherwise the removals below would look up
	// "-1".
	shmString = String.valueOf(shmId);

	shmId = -1;

	synchronized(WebAdapterTest.serverSharedId)
	{
	    WebAdapterTest.serverSharedId.remove(shmString);
	}

	synchronized(WebAdapterTest.shmIdTestObjects)
        {
	    WebAdapterTest.shmIdTestObjects.remove(shmString);
	}

	// Leaves shmString as "-1" so getAccess fails until getSharedId assigns a new id.
	shmString = String.valueOf(shmId);

    }
    public boolean getSharedId()
    {
	// Only super.searchFiles() can set shmId here; if it leaves -1 the method reports false.
	shmId = -1;

	super.searchFiles();

	shmString = String.valueOf(shmId);

	shmString = shmString.trim();
	
	if (shmId == -1)
	{
	    return(false);
	}
	return(true);
    }

    /**
     * Each run polls once. With no segment yet it attaches, pushes the configuration and reads
     * results. With a segment it pushes configuration only when the topology changed and reads
     * every time. Every exit path that takes the lock file deletes it again.
     */
    @Override
    public boolean executeTest()
    {
	initTest();

  	// Rows are sized to the configured maxima, while only the first numWebSites rows and
  	// categoryCount[j] columns are read or printed.
  	categoryResult = new double[configInfo.maxNumWebSites][configInfo.maxCategories][numOutputFields];
	
	if (!isFileExist())
	{
	    resetTest();
	}

	if (shmId == -1)
	{
	  
	    if (!getSharedId())
	    {
	    	errorMsg  =new String("WebAdapterData file could not be opened");

      		updateAllResultSets();
	    	categoryResult = null;

	        return(false);
	    }

	    if (shmId == -1)
	    {
      		updateAllResultSets();
	    	categoryResult = null;
	        return(true);
	    }


	    try
	    {
		synchronized(WebAdapterTest.serverSharedId)
		{
		
		// The lock is taken under the serverSharedId monitor so only one instance at a time
		// attaches and publishes the pointer.
		if (!getExclusiveAccess())
        	{
                	shmId = -1;
			errorMsg = "getExclusiveAccess() failed ..";
                	return(false);
        	}

 		// getAccess false means no pointer is stored for this segment yet, so this instance
 		// attaches with checkShmid and publishes the result for others.
 		if (!getAccess())
		{
	   		sharedMemPtr = checkShmid(shmId, false);

			if (sharedMemPtr != -1)
			{
				String shmStr = String.valueOf(sharedMemPtr);
				WebAdapterTest.serverSharedId.setProperty(shmString, shmStr);
			}
		}

		deleteLockFile();
	
            	if (sharedMemPtr == -1 )
		{
	    		errorMsg  =new String("Shared memory not available for " + reportingName + ":" + portNo);
    	    		shmId = -1;
            		updateAllResultSets();
	    		categoryResult = null;
            		return(false);
        	}
		}
	    }
	    catch (RuntimeException re)
	    {
		shmId = -1;
		deleteLockFile();
    		errorMsg  =new String("JNI exception incheckShmid() for " + reportingName + ":" + portNo);
		updateAllResultSets();
		categoryResult = null;
		return(false);
	    }

	    if (!openConfigFile())
	    {
	    	resetTest();

	    	categoryResult = null;
         	updateAllResultSets();
	    	return(true);
	    }
	    else
	    {
		// If the lock cannot be taken, reread forces a full configuration reload on the next run.
		if (getExclusiveAccess())
		{
	    	    try
	    	    {
			// Checked again because another instance may have reset the segment between attaching
			// and taking the lock.
			if (!getAccess())
			{
				deleteLockFile();
    	    			shmId = -1;
				return(false);
			}

                    	for(int j = 0; j < numWebSites; j++)
                    	{
	                    if (!sendConfigInfo(j, categoryName[j], categoryInfo[j], categoryCount[j], 
			            shmId,monitorPeriod,webSites[j], numWebSites,
				    aliasSites[j], aliasSiteCount[j], sharedMemPtr))
	            	    {
		   		resetTest();
      	    			errorMsg = "could not send config info for "+ reportingName + ":" + portNo;
              			updateAllResultSets();

	    			categoryResult = null;

				deleteLockFile();
	            		return(false);
	            	    }    
                    	}    

			// Cleared after the push so the following run, with an unchanged topology, prints
			// results.
			isConfigFileModified = false;
						
	    	    }
		    catch (RuntimeException ex)
		    {
	    		resetTest();
		    	errorMsg  =new String(" Jni returns false in sendConfigInfo() for " + reportingName + ":" + portNo);
		    	updateAllResultSets();
		    	categoryResult = null;
			deleteLockFile();
			return(false);
			
		    }

		    try
		    {
			if (!getAccess())
			{
				deleteLockFile();
    	    			shmId = -1;
				return(false);
			}

                        for(int j = 0; j < numWebSites; j++)
                        {
                            // numWebSites - 1 is passed as the adapter count; on failure the
                            // segment is reset and the loop stops, yet the run still returns true.
                            if (!getResult(j, categoryResult[j], categoryCount[j], numStructures, 
	                        shmId, numWebSites - 1, sharedMemPtr))
	                    {
		    		resetTest();
		    		break;
	                    }
	            }            
                    }
	    	    catch (RuntimeException rex)
	    	    {
		    	resetTest();
                    	errorMsg  =new String("JNI Exception ingetResult() for " + reportingName + ":" + portNo);
                    	updateAllResultSets();
              	    	categoryResult = null;

			deleteLockFile();
              	    	return(false);
	    	    }
			deleteLockFile();
		}
		else
		    reread = true;
	    
	    	categoryResult                                     	= null;
            	updateAllResultSets();
            	return(true);
	    }
	}
	
	else
	{	
	    if (!openConfigFile())
            {
	    	categoryResult = null;
            	resetTest();
            	updateAllResultSets();
            	return(true);
	    }
	    else
	    {
	    	// Configuration is resent only when openConfigFile actually reloaded the topology.
	    	if (isConfigFileModified)
	    	{
		    try
		    {
			if (getExclusiveAccess())
			{
                    	    if (!getAccess())
			    {
				deleteLockFile();
    	    			shmId = -1;
				return(false);
			    }

                            for(int j = 0; j < numWebSites; j++)
                            {
				if (!sendConfigInfo(j, categoryName[j], categoryInfo[j], categoryCount[j], 
				    shmId, monitorPeriod, webSites[j], numWebSites, 
				    aliasSites[j], aliasSiteCount[j], sharedMemPtr))
                                {
	    			    categoryResult = null;
		   		    resetTest();
	 			    errorMsg  = "could not send config info for "+ reportingName + ":" + portNo;
                    			updateAllResultSets();
				    deleteLockFile();
                                    return(false);
                                }    
                             }
			     
			     deleteLockFile();
			}
			else
			    reread = true;
		    }
	    	    catch (RuntimeException re)
	    	    {
			resetTest();
			categoryResult = null;
			errorMsg = "Jni Returns False in sendConfigInfo() for " + reportingName + ":" + portNo;
			deleteLockFile();
            	    	updateAllResultSets();
			return(false);
	    	    }
	    	}
            }
	    
            try
            {
		if (getExclusiveAccess())
		{	
                    if (!getAccess())
		    {
			deleteLockFile();
  	    		shmId = -1;
			return(false);
		    }

                    for(int j = 0; j < numWebSites; j++)
                    {
                        // On a failed read the segment is reset and true is returned, so the next
                        // run attaches afresh.
                        if (!getResult(j, categoryResult[j], categoryCount[j], numStructures, 
		            shmId, numWebSites - 1, sharedMemPtr))
                        {
	    		    categoryResult = null;
		    	    resetTest();
		    	    updateAllResultSets();
			    deleteLockFile();
		    	    return(true);
			}
			// Results are printed and result sets updated only when the configuration was not just
			// reloaded, so a run that pushed new transactions reports nothing.
			if (!isConfigFileModified)
			{
                        	printResult(j, categoryCount[j]);
			}
                    }
 		    
                    deleteLockFile();
		}
		if (!isConfigFileModified)
		{
		    updateAllResultSets();
		}
	    	categoryResult            = null;
            	return(true);
	    }
	    catch (RuntimeException ex)
	    {
	    	deleteLockFile();
	    	categoryResult            = null;
	    	updateAllResultSets();
	    	errorMsg  =new String("JNI Exception in  getResult() for " + reportingName + ":" + portNo);
	    	return(false);
	    }
	}

    }

    /**
     * Returns false while no pointer is published for shmString; otherwise loads sharedMemPtr from
     * serverSharedId and registers this instance's token once in the segment's list, creating the
     * list if absent.
     */
    boolean getAccess()
    {
	if (!WebAdapterTest.serverSharedId.containsKey(shmString))
	{
	    return(false);
	}
		
	temp = WebAdapterTest.serverSharedId.getProperty(shmString);
	sharedMemPtr = Long.parseLong(temp);

	synchronized(WebAdapterTest.shmIdTestObjects)
        {
	    if (WebAdapterTest.shmIdTestObjects.containsKey(shmString))
	    {

		objectList = (ArrayList)(WebAdapterTest.shmIdTestObjects.get(shmString));

		if (objectList != null)
		{
		    if (objectList.contains(hashCodeString) == false)
		    {
			objectList.add(hashCodeString);
		    }
		}
	    }
	    else
	    {
		objectList = new ArrayList();
		objectList.add(hashCodeString);
		WebAdapterTest.shmIdTestObjects.put(shmString,objectList);
	    }
	}
	return(true);

    }


    private void printAndCopy(String fetched[], String myOwn[])
    {
	// Copies min(fetched.length, myOwn.length) entries: with 12 transactions and 10 category
	// slots, only the first 10 names are kept.
	for (int i = 0; i < fetched.length && i < myOwn.length; ++i)
	{
	    myOwn[i] = fetched[i];
	}
    }

    public boolean openConfigFile()
    {
	int i, j, k;

	// Without reread set, an existing topology reporting no update means the arrays from the last
	// load stay in use and nothing is resent.
	if (!reread)
	{	
	    if (topo != null)
	    {
		if (!topo.checkForUpdate())
		{
		    isConfigFileModified = false;
		    return(true);
		}
	    }
	}
	else
	{
	    reread = false;
	}

	if (topo == null)
	{
	    topo = new EgAgentTopoInfo("agent");
	}

	isConfigFileModified = true;

	ArrayList portList = new ArrayList();
	for (i = 0; i < srvrAddress.length; ++i)
	{
	    // Only virtual hosts bound to all addresses, to this host's address or to _default_
	    // contribute ports (an entry without ":" none); duplicate ports are added once.
	    if (srvrAddress[i] == null)
		continue;
	    if (!srvrAddress[i].equals("*"))
	    {
		if (!srvrAddress[i].equals(hostIpAddress))
	        {
		    if (!srvrAddress[i].equals("_default_"))
		    {
			continue;
		    }
		}
	    }

	    for (j = 0; j <  portList.size(); ++j)
	    {
	       if (((String)portList.get(j)).equals(srvrPorts[i]))
	       {
		  break;
	       }	
	    }

	    if (j == portList.size())
	    {
		portList.add(srvrPorts[i]);
	    }
	}	

	// With no matching virtual host, the command-line port is used alone.
	if (portList.size() == 0)
	{
	    portList.add(portNo);
	}

	ArrayList sitesList = new ArrayList();

	for (i = 0; i < portList.size(); ++i)
	{
	    for (j = 0; j < reportingNames.size(); ++j)
	    {
		String serverStr = (String)(reportingNames.get(j));
		serverStr = serverStr+":"+(String)portList.get(i);

		// Sites are looked up by "reportingName:port" for every pair, and a site found under
		// several pairs is added once.
		String tempSitesArray[] = topo.getWebSitesForServer(serverStr);
		if (tempSitesArray == null)
		{
		    continue;
		}
		if (tempSitesArray.length == 0)
		{
		    continue;
		}
	
		for (int m = 0; m < tempSitesArray.length; ++m)
		{
		    for (k = 0; k < sitesList.size(); ++k)
	            {
	                if (tempSitesArray[m].equals((String) sitesList.get(k)))
	                    break;
	            }

	            if (k == sitesList.size())
	            {
			sitesList.add(tempSitesArray[m]);
	            }
		}
	    }
	}

	// No site found returns true with webSites and numWebSites left as the previous load set them.
	if (sitesList.size() == 0)
	{
	    if (debug)
		System.out.println("WebSiteTest:  No WebSites to Monitor for " + reportingName  + ":" + portNo);
	    return(true); 
        }

	webSites = new String[sitesList.size()];
	for (i = 0; i < sitesList.size(); ++i)
	{
	    webSites[i] = (String)sitesList.get(i);
	}
	
	numWebSites = webSites.length;
	
	// Extra sites beyond the limit are dropped and the error message set, but loading continues
	// with the first MAX_NUM_WEBSITES sites.
	if (numWebSites > MAX_NUM_WEBSITES)
	{	
	    errorMsg = new String ("Number of websites exceed thelimit webadapter limit "+MAX_NUM_WEBSITES+" for "+ reportingName + ":" + portNo);
	    numWebSites = MAX_NUM_WEBSITES;
	}

	aliasSites = new String[numWebSites][MAX_NUM_ALIASES];
	aliasSiteCount = new int[numWebSites];

	categoryCount = new int[numWebSites];

	String tempSites[];

	for (i = 0; i < numWebSites; ++i)
	{
	    tempSites = (String [])topo.getSiteAlias(webSites[i]);

	    if (tempSites == null)
	    {
		// A site without aliases gets a null row and a count of zero, which sendConfigInfo
		// receives as is.
		aliasSites[i] = null;
		aliasSiteCount[i] = 0;
		continue;
	    }
	    if (tempSites.length == 0)
	    {
		aliasSites[i] = null;
		aliasSiteCount[i] = 0;
		continue;
	    }

	    int tempCount = tempSites.length;

	    if (tempCount > MAX_NUM_ALIASES)
                tempCount = MAX_NUM_ALIASES;
                
	    for (j = 0; j < tempCount; ++j)
            {       
                aliasSites[i][j] = tempSites[j];
            }

	    aliasSiteCount[i] = tempCount;
	}

	categoryName = new String[MAX_NUM_WEBSITES][MAX_NUM_CATEGORIES];
	categoryInfo = new String[MAX_NUM_WEBSITES][MAX_NUM_CATEGORIES];

	String transactions[];
	String pattern;

	for (i = 0; i < numWebSites; ++i)
	{
	    transactions = topo.getTransactionsForWebSite(webSites[i]);

	    if (transactions == null)
	    {
		categoryCount[i] = 0;
	    }
	    else
	    {
		// Capped at MAX_NUM_CATEGORIES: 12 transactions with a limit of 10 give a count of 10, and
		// only those 10 get a pattern below.
		categoryCount[i] = Math.min(transactions.length, MAX_NUM_CATEGORIES);

	        printAndCopy(transactions,categoryName[i]);
	    }
        }

	for (i = 0; i < numWebSites; ++i)
	{
	    for (j = 0; j < categoryCount[i]; ++j)
	    {
		pattern = topo.getPatternForTransaction(webSites[i], categoryName[i][j]);
		categoryInfo[i][j] = pattern;
	    }
	}

	return(true);

    }

    private void printResult(int i, int categories)
    {
	double errRate;
	double abortRate;
	double requestRate;
	double kBytesRate;
	String resultSetIndex;
	
	for (int j = 0; j < categories; ++j)
	{
	    // The result set key is the site name, both separators, then the transaction name.
	    resultSetIndex = webSites[i] + siteAndInfoSeparator +infoFieldSeparator+ categoryName[i][j];

	    if (categoryResult[i][j][requestRateIndex] <= 0.0)
	    {
		errRate  = 0.0;
		abortRate= 0.0;
	    }
	    else
	    {
		// Errors and aborts are treated as counts and turned into a percentage of requests, capped
		// at 100: 5 errors out of 50 requests give 10.0.
		errRate = (categoryResult[i][j][pctErrorsIndex]*100.0)/(categoryResult[i][j][requestRateIndex]);	
		abortRate = (categoryResult[i][j][pctAbortsIndex]*100.0)/(categoryResult[i][j][requestRateIndex]);	

		if (errRate > 100.0)
		{
		    errRate = 100.0;
		}

		if (abortRate > 100.0)
		{
		    abortRate = 100.0;
		}
    	    }
	
	    // Without a positive interval rates cannot be computed, so -1.0 is reported for request
	    // and kilobyte rates.
	    if (timeSinceLastTest <= 0.0)
	    {
		requestRate = -1.0;
		kBytesRate = -1.0;
	    }
	    else
	    {
		requestRate = categoryResult[i][j][requestRateIndex]/timeSinceLastTest;
		// Counts are divided by the interval: 600 requests and 614400 bytes over 300 seconds give
		// 2.0 requests per second and 2.0 KB per second.
		kBytesRate = categoryResult[i][j][kbytesSentRateIndex]/(timeSinceLastTest*1024.0);
	    }
	    addValueToResultSet(resultSetIndex, requestRateIndex   , requestRate); 
	    addValueToResultSet(resultSetIndex, pctErrorsIndex     , errRate); 
	    addValueToResultSet(resultSetIndex, pctAbortsIndex     , abortRate); 
	    addValueToResultSet(resultSetIndex, kbytesSentRateIndex, kBytesRate); 
	    addValueToResultSet(resultSetIndex, avgResponseTimeIndex, categoryResult[i][j][avgResponseTimeIndex]); 
	    // The current-request field is always reported as -5.0 rather than read from
	    // categoryResult.
	    addValueToResultSet(resultSetIndex, numCurrentRequestsIndex, -5.0); 
	}
    }

}
