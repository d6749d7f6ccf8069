/*
 * Collects web server traffic counters from a shared memory segment through native calls and turns
 * them into per-period rates and percentages. The constructor reads host, port and period from the
 * argument array. executeTest finds the segment id from a file and attaches to the segment, or
 * reuses a pointer already published in serverSharedId. It then sends the monitor period and reads
 * ten counters into totalResult. Tests sharing one segment are listed by hash code string in
 * shmIdTestObjects, so stopTest detaches only when the last of them leaves.
 */
package unnamed;

import java.util.ArrayList;

public class WebServerTest extends WebAdapterTest {

	/**
	 * Positions of the ten reported metrics in the result set, 0 through 9, matching
	 * numOutputFields.
	 */
	private int connectionRateIndex = 0, requestRateIndex = 1;
	private int kbytesSentRateIndex = 2, kbytesRecvdRateIndex = 3;
	private int pctErrorsIndex = 4, pctAbortsIndex = 5, pct300sIndex = 6;
	private int pct400sIndex = 7, pct500sIndex = 8, numCurrentRequestsIndex = 9;
	private boolean debug = false;
	/**
	 * Value of -period, passed to the native side by sendConfigInfo; it stays 0 when the flag is
	 * absent or does not parse.
	 */
	private int monitorPeriod = 0;
	private String fileName=null;
	/**
	 * Result-set key built from siteName and the two separators; every metric of this test is
	 * stored under it.
	 */
	private String index;

	/**
	 * Raw counters filled by getResult and turned into rates and percentages at the end of
	 * executeTest.
	 */
	private double[] totalResult;
	/**
	 * Native pointer to the attached segment; -1 means not attached, and callers test for that
	 * before detaching.
	 */
	public long sharedMemPtr = -1;

	/**
	 * String form of shmId, used as the key into both serverSharedId and shmIdTestObjects.
	 */
	private String shmString= null;
    /**
     * Identity of this instance in the per-segment user lists kept in shmIdTestObjects.
     */
    private String hashCodeString=null;
	private String temp = null;
	ArrayList objectList=null;

	/**
	 * Native bridge into the library loaded below; checkShmid returns -1 when it cannot attach,
	 * which executeTest treats as unavailable memory.
	 */
	public native boolean detachSharedId(long sharedMemPtr);
	public native long checkShmid(int shmid, boolean admin);
	public native boolean sendConfigInfo(int shmid, long sharedMemPtr, int monitorPeriod);
	public native boolean getResult(double[] result, int numStructures, int shmid, long sharedMemPtr);

	 static {
         // The library must be loaded before any of the native methods above is called, so it is
         // loaded when the class initialises.
         System.loadLibrary("eg_reptr_total");
     }



	/**
	 * Runs the test once, then five more times after a one-second pause each.
	 */
	public static void main( String  args[])
   	{
       WebServerTest air = new WebServerTest(args);
       air.executeTest();
       for (int i=0; i<5; i++)
       {
         	try
         	{
             	Thread.sleep(1000);
         	}catch(Exception e){}
	        air.executeTest();

       }
	}

	/**
	 * Both -host and -port must appear, each followed by a value, or the process exits with -1.
	 */
	public WebServerTest(String[] args) {
		super(args);
		int hostFound = 0, portFound = 0;
		for (int i=0; i< args.length;i++)
		{
		   if ( args[i].equalsIgnoreCase("-host") )
		   {
		       i = i+1;
		       targetHost = new String (args[i]);
		       hostFound =1;
		   } else
		   {
		       if ( args[i].equalsIgnoreCase("-port") )
		       {
			   i = i+1;
			   portNo= new String (args[i]);
			   portFound =1;
             }
         }
     	}
      	if ( hostFound ==0 || portFound ==0)
      	{
           System.err.println("WebServerTest - incorrect arguments!");
           System.exit(-1);
     	}
	    numOutputFields = 10;
	    totalResult = new double[numOutputFields];
	    // Overwrites the scanned values by fixed position, so the argument array is read as
	    // starting with the host pair and then the port pair.
	    targetHost = new String (args[1]);
	    portNo = new String (args[3]);
		for (int i =0; i< args.length; i++)
		{
			 if (args [i].equalsIgnoreCase("-period"))
		 	 {
	  		     try
	         	 {
	  			      monitorPeriod = Integer.parseInt(args[i+1]);
          		 	  // Stops at the first -period whose value parses; a bad number is printed and
          		 	  // the scan goes on.
          		 	  break;
               	 } catch (NumberFormatException ne)
               {
			       ne.printStackTrace();
                }

			}
	    }
	    index = new String(siteName+siteAndInfoSeparator+infoFieldSeparator);
	    hashCodeString=String.valueOf(this.hashCode());
	    hashCodeString =  hashCodeString.trim();
    }

    /* removes this test from the users of the shared memory; the last user detaches it */
    public void stopTest()
	{
		// flag records whether this instance was the last user of its segment.
		boolean flag=false;
		if(debug) System.out.println("STOPPING TEST with shmid " + shmId);

		synchronized (shmIdTestObjects)
		{
			objectList=(ArrayList)shmIdTestObjects.get(shmString);
			if((objectList != null)  && (objectList.size()>0) && objectList.contains(hashCodeString))
			{
				int i=objectList.indexOf(hashCodeString);
				if(i != -1)
				{
					objectList.remove(i);
				}

				if(objectList.size()==0)
					flag = true;
			}
		}
		// Clearing the id sends the next executeTest back through the attach path.
		shmId = -1;
		if(flag==true)
		{
			// Only the last user detaches and drops the published pointer, so other tests on the
			// same segment keep reading.
			if(sharedMemPtr != -1)
				detachSharedId(sharedMemPtr);

			synchronized (serverSharedId)
			{
				serverSharedId.remove(shmString);
			}
		}
	}
    /* detaches the shared memory, deletes the entry associated with shmId and
    removes the entry with shmId in the shmIdTestObjects table */
	public void resetTest()
	{
	  if (sharedMemPtr != -1)
	      detachSharedId(sharedMemPtr);
	  // shmString is taken from the old id before it is cleared, so the table entries removed are
	  // the ones for that id.
	  shmString = String.valueOf(shmId);
	shmId = -1;
	synchronized (serverSharedId) {
			serverSharedId.remove(shmString);
	}
	synchronized (shmIdTestObjects) {
		// Unlike stopTest, the whole user list for the id is dropped, not just this instance.
		shmIdTestObjects.remove(shmString);
	}
	 // Leaves shmString as the text of -1, matching the cleared id.
	 shmString= String.valueOf(shmId);
	}



   /* find out sharedId (shmId) from the file */
	public boolean getSharedId()
	{
	      // The id is reset first, so a value left from an earlier run cannot count as found;
	      // success means searchFiles set a value other than -1.
	      shmId = -1;
	      searchFiles();
	      shmString= String.valueOf(shmId);
	      shmString = shmString.trim();

	      if(shmId == -1)
		return false;

	      return true;
	}



	public boolean executeTest()
	{
		 // Two paths follow. With shmId at -1 the test attaches, sends the period and takes a
		 // first reading. Otherwise it only reads and derives metrics.
		 initTest();
		 // When the data file is gone, the current attachment is dropped so that the segment is
		 // looked up again.
		 if(!(isFileExist()))
		 {
			resetTest();
		 }

	    /* CODE FOR INITIALIZATION */
	    if (shmId == -1)
	    {
			if (getSharedId() == false)
			{
			    errorMsg = "WebAdapterData file could not be opened for "+reportingName+":"+portNo;
			    updateAllResultSets();
			    return false;
			}
			if(debug)
		   	     System.out.println("Shared mem Id "+shmId);

		    if (shmId == -1)
			{
		    	updateAllResultSets();
		   	    return true;
			}
			try{
				// Attaching while holding serverSharedId means a second test on the same id finds
				// the pointer through getAccess instead of calling checkShmid again.
				synchronized(serverSharedId){

				if (getExclusiveAccess()==false)
				{
		    		shmId = -1;
		    		errorMsg = "getExclusiveAccess function failed ";
		    		return false;
				}

				if(!getAccess())
				{
				  // When no pointer is published yet, this test attaches and publishes the pointer
				  // for other tests on the same id.
				  sharedMemPtr=checkShmid(shmId, false);
				  if(sharedMemPtr!=-1)
				  {
				  	String ptrString=String.valueOf(sharedMemPtr);
					 serverSharedId.setProperty(shmString,ptrString);
				  }
				}
				   deleteLockFile();
				   if (sharedMemPtr ==-1)
				{
				    errorMsg = "Shared memory "+shmId+" not available for "+reportingName+":"+portNo;
				     shmId = -1;
				     updateAllResultSets();
				    return false;
				}
		}
		    }catch (RuntimeException e)
		    {
		    		 shmId = -1;
				deleteLockFile();
				errorMsg = "JNI Exception in checkShmid() ";
				if(debug){
		    	    System.out.println("JNI Exception in checkShmid() for "+reportingName +":"+ portNo);
				  e.printStackTrace();
				}
                updateAllResultSets();
		   	  return false;
			}

		if (getExclusiveAccess() == true)
		{
		    if(getAccess()==false)
		    {
			    deleteLockFile();
			    shmId = -1;
			    return false;
			}
		    	/* Pass the monitor period */
		        if (sendConfigInfo(shmId, sharedMemPtr, monitorPeriod) == false)
		        {
				    // A failed send drops the attachment, so the next run starts over from
				    // getSharedId.
				    resetTest();
				    updateAllResultSets();
				    deleteLockFile();
				    return false;
				}
				deleteLockFile();
			 }

		   try {
		    if (getExclusiveAccess() == true)
			{
		    	if(getAccess()==false)
		    	{
					deleteLockFile();
					shmId = -1;
					return false;
		    	}
				// This first read is not turned into metrics; the method publishes the result sets
				// and returns.
				if (getResult (totalResult, numStructures, shmId, sharedMemPtr) == false)
		  	    	resetTest();
		    	deleteLockFile();
			}
		   } catch (RuntimeException e)
		   {
	    		resetTest();
	    		deleteLockFile();
			    errorMsg = "JNI Exception in  getResult() for "+reportingName +":"+ portNo;
				 if(debug) {
			  	       System.out.println("JNI Exception in getResult() ");
			 	       e.printStackTrace();
					}
			    updateAllResultSets();
			    return false;
	    	}
	      updateAllResultSets();
			return true;
		}

  /* CODE FOR EXECUTION  */
        try {
        	  if (getExclusiveAccess() == true)
            {
            	if(getAccess()==false)
            	{
					shmId = -1;
					deleteLockFile();
					return false;
            	}
               	// A failed read resets the attachment but still returns true, so the tester logs
               	// no error for it.
               	if (getResult (totalResult, numStructures, shmId, sharedMemPtr) == false)
			   {
			       if(debug)
				  System.out.println("Shared memory Error for "+reportingName +":"+ portNo);
	                resetTest();
                    deleteLockFile();
		            return true;
				}
               deleteLockFile();
            }
		}catch (RuntimeException e)
	    {
	    	   resetTest();
	    	   deleteLockFile();
				errorMsg = "JNI exception in getResult () for "+reportingName +":"+ portNo;
		      if(debug)
	    		 {
			  	  System.out.println("JNI exception in getResult()");
				  e.printStackTrace();
				 }
		        updateAllResultSets();
		        return false;
	     }

        double errorsPct, abortsPct, pct300, pct400, pct500;
		// Percentages are shares of the request count in slot 1: errors from slot 3, aborts from
		// slot 2, and 3xx, 4xx and 5xx from slots 7 to 9. For example, 50 errors of 200 requests
		// gives 25. With zero requests all are 0, which avoids dividing by zero.
		if (totalResult[1] != 0)
		{
			errorsPct = (totalResult[3] * 100) / totalResult[1];
	 		/* -ve value means that some data is missing and may not be updating
			properly. */
			 if (errorsPct < 0)
			    errorsPct  = -5;
			abortsPct = (totalResult[2] * 100) / totalResult[1];
	 		/* -ve value means that some data is missing and may not be updating
			properly. */
			  if (abortsPct < 0)
			    abortsPct  = -5;
			pct300 = (totalResult[7] * 100) / totalResult[1];

			pct400 = (totalResult[8] * 100) / totalResult[1];

			pct500 = (totalResult[9] * 100) / totalResult[1];
		}
	else
        {
              	errorsPct       = 0;
         		abortsPct       = 0;
             	pct300 = 0;

             	pct400 = 0;

             	pct500 = 0;

	    }
       // Counts are divided by timeSinceLastTest, and the byte counts in slots 4 and 5 are also
       // divided by 1024. For example, 2048000 bytes over an interval of 10 gives 200. A negative
       // rate becomes -5, and a non-positive interval reports -1 for all four.
       if(timeSinceLastTest >0)
       {
			double rate = totalResult[0] / timeSinceLastTest;
			if(rate < 0)  rate = -5;

            addValueToResultSet(index, connectionRateIndex, rate);

		    rate = totalResult[1] / timeSinceLastTest;
			 if(rate < 0) rate = -5;
			addValueToResultSet(index, requestRateIndex, rate);

		    rate = totalResult[4] / (timeSinceLastTest * 1024);
			 if(rate < 0) rate = -5;
			addValueToResultSet(index, kbytesSentRateIndex, rate);

		    rate = totalResult[5] / (timeSinceLastTest * 1024);
			 if(rate < 0) rate = -5;
			addValueToResultSet(index, kbytesRecvdRateIndex, rate);
        } else
        {
		    addValueToResultSet(index, connectionRateIndex, -1);
		    addValueToResultSet(index, requestRateIndex, -1);
		    addValueToResultSet(index, kbytesSentRateIndex, -1);
		    addValueToResultSet(index, kbytesRecvdRateIndex, -1);
        }

		// Percentages are capped at 100, and the current-request count is always reported as -5.
		addValueToResultSet(index, pctAbortsIndex,
				abortsPct > 100 ? 100 : abortsPct);
		addValueToResultSet(index, pctErrorsIndex,
				errorsPct > 100 ? 100 : errorsPct);
		addValueToResultSet(index, numCurrentRequestsIndex, -5);
		addValueToResultSet(index, pct300sIndex,
				pct300 > 100 ? 100 : pct300);
		addValueToResultSet(index, pct400sIndex,
				pct400 > 100 ? 100 : pct400);
		addValueToResultSet(index, pct500sIndex,
				pct500 > 100 ? 100 : pct500);
              updateAllResultSets();
		return true;
        }




   /**
    * Adopts a pointer already published for shmString and registers this instance as a user of
    * that segment, creating its user list if none exists. It returns false when nothing is
    * published, so the caller must attach itself.
    */
   boolean getAccess()
    {

	  if (serverSharedId.containsKey(shmString))
	  {
      	    temp = (String)serverSharedId.getProperty(shmString);
	 	    sharedMemPtr=Long.parseLong(temp);


			synchronized (shmIdTestObjects){
					if (shmIdTestObjects.containsKey(shmString))
					{
				 		objectList=(ArrayList) shmIdTestObjects.get(shmString);
				 		if( (objectList != null ) && !(objectList.contains(hashCodeString)))
				 			objectList.add(hashCodeString);
					}
			     else {
					 objectList=new ArrayList();
					 objectList.add(hashCodeString);
					 shmIdTestObjects.put(shmString,objectList);
					}
			}
	       return true;
	 	}

	  return false;
    }




}
