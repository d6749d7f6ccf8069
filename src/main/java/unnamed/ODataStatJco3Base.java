/*
 * Collects OData request statistics for one measurement window and turns them into per-user or
 * per-service metric tables. getData takes a lock per targetHost. collectDataFromSAP then reads
 * the /IWFND/SU_STATS rows whose TIMESTAMPL lies in the last measurePeriod milliseconds, joins
 * five reads on MANDT and ID, and passes each merged row through addMetrics to addOneMetrics,
 * which starts or updates one metrics table per user id or per namespace#service#entity key.
 * Results go into the static ht_users or ht_servers under thisServer, are replaced on every run
 * and are read back by getData and the drill-down getters. Transaction code descriptions are
 * looked up in TSTCT and cached in ht_TCodeMap.
 */
package unnamed;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Metric values are held as Double objects; the -5 value in NADbl marks a metric with no value,
 * and incrementField treats -5 apart from real numbers.
 */
public class ODataStatJco3Base extends AsAbapTblJco3Base {

	/**
	 * Measurement period in seconds times the CPU count recorded for thisServer in ht_NumCPUs; for
	 * a 300000 ms period and 4 CPUs it is 1200.0.
	 */
	double totalTime = 0;
	Hashtable ht_userData = new Hashtable();
	
	protected Hashtable ht_prevGuiNetTimes = null;
	/**
	 * Maps each targetHost to the String object that getData locks on, so collections for the same
	 * host run one at a time across all instances.
	 */
	private static Hashtable syncHash = new Hashtable();
	private static Hashtable ht_lastTime = new Hashtable();
	
	/**
	 * The -5 marker for a metric with no value; incrementField stores -5 only into an absent field
	 * and otherwise ignores it.
	 */
	public static final Double NADbl = new Double(-5);
	/**
	 * Zero used to reset rates, counts and operation fields when a new metrics table starts.
	 */
	public static final Double initDbl = new Double(0);
	
	/**
	 * Global lock held only while a per-host lock is created in syncHash; built with new String so
	 * it is a distinct object, not the interned literal that other code could also lock.
	 */
	private static final String syncString = new String("SAP");
	private static final String syncString2 = new String("SAP");
	
	/**
	 * Column names of the main stats read, in the order the values come back in each row; the
	 * trailing numbers are those row positions, which collectDataFromSAP copies by index.
	 */
	public static final ArrayList stepColsList = new ArrayList();
		
	/**
	 * Maps every name in finalMetricsList to NADbl; filled once in the static block.
	 */
	protected static final Hashtable dummyMeasTbl = new Hashtable();
	/**
	 * Names of the aggregated metrics in a fixed order; the ALL entry in user mode is summed and
	 * averaged over exactly these names, and printOneTbl numbers its output by this order.
	 */
	protected static final ArrayList finalMetricsList = new ArrayList();

	/**
	 * Filled in the static block with 29 references to NADbl.
	 */
	protected static final ArrayList dummyMeasuresList = new ArrayList();
	
	/**
	 * Static map from thisServer to the last service-mode result: namespace#service#entity keys
	 * mapped to their metrics tables. It is reset to an empty table at the start of every
	 * collection.
	 */
	protected static Hashtable ht_servers = new Hashtable();

	/**
	 * Static map from thisServer to the last user-mode result: user ids, plus the ALL summary,
	 * mapped to metrics tables. It is also reset to empty at the start of every collection.
	 */
	protected static Hashtable ht_users = new Hashtable();
		
	/**
	 * Working map for the current run from user id to metrics table; replaced at the start of each
	 * collection and stored into ht_users only in user mode.
	 */
	Hashtable ht_ODataUserList = new Hashtable();
	
	/**
	 * Working map for the current run from namespace#service#entity to metrics table; stored into
	 * ht_servers only in service mode.
	 */
	Hashtable ht_ODataServList = new Hashtable();

	/**
	 * Lower bound on GWTOTAL from the Response_Time parameter; 0 or less leaves the filter out.
	 */
	double dblResptime = 0;

	/**
	 * Measurement period in whole minutes, set by getData before each collection; every rate
	 * divides by it, and all rate code is skipped when it is 0.
	 */
	int MeasurePeriodMin = 0;

		/**
		 * Formats 14-digit yyyyMMddHHmmss timestamps for the TIMESTAMPL filter; SimpleDateFormat
		 * keeps mutable state, so callers lock on it while formatting.
		 */
		public static SimpleDateFormat utcDtFrmt=
				new  SimpleDateFormat("yyyyMMddHHmmss");
				
		static {
		
			// Without this the window bounds would be written in the JVM's default zone instead of
			// UTC.
			utcDtFrmt.setTimeZone(TimeZone.getTimeZone("UTC"));

			int i;	
			// Order matters: getFldCSV builds the select list from it, and the merge in
			// collectDataFromSAP reads the result by these positions, e.g. GWTOTAL at 7 and USERID
			// at 18.
			stepColsList.add("MANDT");            //0
			stepColsList.add("ID");               //1
			stepColsList.add("SERVICE_NAME");     //2
			stepColsList.add("NAMESPACE");        //3
			stepColsList.add("VERSION");          //4
			stepColsList.add("OPERATION");        //5
			stepColsList.add("ENTITY_TYPE");      //6
			stepColsList.add("GWTOTAL");          //7
			stepColsList.add("GWHUB");            //8
			stepColsList.add("GWRFCOH");          //9
			stepColsList.add("GWBE");             //10
			stepColsList.add("GWAPP");            //11
			stepColsList.add("GWNONGW");          //12
			stepColsList.add("GWBEWAIT");         //13
			stepColsList.add("GWAPPSUM");         //14
			stepColsList.add("REQUEST_SIZE");     //15
			stepColsList.add("RESPONSE_SIZE");    //16
			stepColsList.add("NUM_ENTRIES");      //17
			stepColsList.add("USERID");           //18

			// initialize every metric of the dummy measurement table to -5
			
		dummyMeasTbl.put("TotalResTime",NADbl);
		// Adding a metric here also adds it to the ALL averaging and to printOneTbl; addOneMetrics
		// must then store it in every new table, or the ALL summing fails on a null value.
		finalMetricsList.add("TotalResTime");
		
		dummyMeasTbl.put("BackEndWait",NADbl);
		finalMetricsList.add("BackEndWait");
		
		dummyMeasTbl.put("AppSumTime",NADbl);
		finalMetricsList.add("AppSumTime");
		
		dummyMeasTbl.put("TotalRecords",NADbl);
		finalMetricsList.add("TotalRecords");
	
		dummyMeasTbl.put("ReqRate",NADbl);
		finalMetricsList.add("ReqRate");
		
		dummyMeasTbl.put("ReqSize",NADbl);
		finalMetricsList.add("ReqSize");
		
		dummyMeasTbl.put("ResSize",NADbl);
		finalMetricsList.add("ResSize");
		
		dummyMeasTbl.put("Entries",NADbl);
		finalMetricsList.add("Entries");
		
		dummyMeasTbl.put("Frameworktime",NADbl);
		finalMetricsList.add("Frameworktime");
		
		dummyMeasTbl.put("AppTime",NADbl);
		finalMetricsList.add("AppTime");
		
		dummyMeasTbl.put("AppProcessTime",NADbl);
		finalMetricsList.add("AppProcessTime");
		
		dummyMeasTbl.put("FrameWorkOverHead",NADbl);
		finalMetricsList.add("FrameWorkOverHead");
		
		dummyMeasTbl.put("BackendTime",NADbl);
		finalMetricsList.add("BackendTime");
		
		dummyMeasTbl.put("RFCOverhead",NADbl);
		finalMetricsList.add("RFCOverhead");
		
		dummyMeasTbl.put("HubOverhead",NADbl);
		finalMetricsList.add("HubOverhead");
		
		dummyMeasTbl.put("MobileCount",NADbl);
		finalMetricsList.add("MobileCount");
		
		dummyMeasTbl.put("TabletCount",NADbl);
		finalMetricsList.add("TabletCount");
		
		dummyMeasTbl.put("DesCount",NADbl);
		finalMetricsList.add("DesCount");
		
		dummyMeasTbl.put("MobileReqRate",NADbl);
		finalMetricsList.add("MobileReqRate");
	
		dummyMeasTbl.put("TabletReqRate",NADbl);
		finalMetricsList.add("TabletReqRate");
		
		dummyMeasTbl.put("DesReqRate",NADbl);
		finalMetricsList.add("DesReqRate");
		
		dummyMeasTbl.put("PropOper",NADbl);
		finalMetricsList.add("PropOper");
		
		dummyMeasTbl.put("FeedOper",NADbl);
		finalMetricsList.add("FeedOper");
		
		dummyMeasTbl.put("EntryOper",NADbl);
		finalMetricsList.add("EntryOper");
		
		dummyMeasTbl.put("MetaDataOper",NADbl);
		finalMetricsList.add("MetaDataOper");
		
		dummyMeasTbl.put("FuncOper",NADbl);
		finalMetricsList.add("FuncOper");
		
		dummyMeasTbl.put("DocOper",NADbl);
		finalMetricsList.add("DocOper");
		
		dummyMeasTbl.put("CreOper",NADbl);
		finalMetricsList.add("CreOper");
		
		dummyMeasTbl.put("BatchOper",NADbl);
		finalMetricsList.add("BatchOper");
		
		dummyMeasTbl.put("OtherOper",NADbl);
		finalMetricsList.add("OtherOper");
		
		// 29 copies of the same NADbl reference.
		for(i=0;i<29;i++)
			dummyMeasuresList.add(NADbl);
		
		}
		
		/**
		 * Returns the current time minus millisBack, formatted in UTC. With millisBack 0 it is the
		 * window end and with measurePeriod the window start; at 10:05:00 with 300000 ms, for
		 * example, the time part is 100000.
		 */
		private String currentUTCTimeStampString(long millisBack){

			Date currentDt = new Date();
			
			currentDt.setTime(currentDt.getTime() - millisBack);
	
			String timeStampl;
			// utcDtFrmt is static and shared, so formatting is serialized on it.
			synchronized (utcDtFrmt)
			{
				timeStampl = utcDtFrmt.format(currentDt);
			}
			
			printOut(" DEBUG  : UTC Time stamp  :" + timeStampl);
			
			return timeStampl;
		}

		/**
		 * Joins stepColsList with commas and no trailing comma: the loop appends every name but
		 * the last with a comma, then the last one alone, giving MANDT,ID,...,USERID. An empty
		 * list would throw on get(0).
		 */
		private String getFldCSV(){
			int i;
			StringBuffer sbflds = new StringBuffer();

			for(i=0;i< stepColsList.size() -1;i++){
			
				sbflds.append((String) stepColsList.get(i));
				sbflds.append(",");
			}
			sbflds.append((String) stepColsList.get(i));
			
			printOut("DEEP DEBUG : fields CSV is "+sbflds.toString());
			return sbflds.toString();
		}
		

/**
 * Indexes rows by their first two columns, MANDT and ID, joined as "MANDT#ID"; MANDT 100 and ID 42
 * give "100#42". A repeated key keeps the later row, since Hashtable.put replaces the earlier one.
 */
private Hashtable indexById(ArrayList rows)
{
	Hashtable byId = new Hashtable();
	for (int i=0;i<rows.size();i++)
	{
		ArrayList r = (ArrayList) rows.get(i);
		byId.put(r.get(0)+"#"+r.get(1), r);
	}
	return byId;
}

/**
 * Passes args to the base class, then derives totalTime and reads the optional Response_Time
 * threshold. ht_NumCPUs must hold an Integer for thisServer, or the cast or unboxing throws here.
 */
public ODataStatJco3Base(String args[]) {
    super(args);
    isDynamicInfoTest = true;
    
    printOut("Measure period is " + measurePeriod);

    //totalTime is the total time in seconds, not ms
    totalTime = (measurePeriod*((Integer)ht_NumCPUs.get(thisServer)).intValue())/1000.0;
    printOut("Total measure period is " + totalTime);
    
    // Fresh working maps; collectDataFromSAP replaces them again on every run.
    ht_ODataServList = new Hashtable();
    ht_ODataUserList = new Hashtable();
    
	String testAttribute = "Response_Time";
	// A non-numeric value makes Double.valueOf throw NumberFormatException, which is not caught
	// here and stops construction.
	String val = getValueForParam(testAttribute);
	
	// An empty or missing Response_Time leaves dblResptime at 0, which disables the response-time
	// filter in collectDataFromSAP.
	if(val != null && !val.equals("") )
		dblResptime  = Double.valueOf(val).doubleValue() ;

	} 


/**
 * Runs one collection and returns the thisServer table from ht_users for "user" or from ht_servers
 * for "service", ignoring case. Any other type still runs the collection in service mode and
 * returns null. Any exception also returns null and is only logged.
 */
Hashtable getData(String type) {
    try {
        long currentTime = 0;

        currentTime = System.currentTimeMillis();
        
        int i;
        Object dblTime;
        Object dblOldTime;
        
        // Looks up the lock object for this host; the check-then-create below runs only when the
        // host has none yet.
        String mySync = (String) syncHash.get(targetHost);
        
        // If not found, use global sync lock to ensure that at least one sync object exists
        if(mySync == null){
        	// The second lookup inside the global lock stops two threads that both missed from
        	// installing different lock objects for the same host.
        	synchronized(syncString){
        		mySync = (String) syncHash.get(targetHost);
        		if(mySync == null){
        			// new String gives a lock object distinct from targetHost itself and from any
        			// interned copy of it.
        			syncHash.put(targetHost,new String(targetHost));
        			mySync = (String) syncHash.get(targetHost);
        		}
        	}
        }
        
        // Everything from here, including the reset and rebuild of the static tables, runs under
        // the per-host lock.
        synchronized (mySync) {
        	
        	// The cast binds to measurePeriod before the division, so this is whole-minute integer
        	// division: 300000 gives 5, 90000 gives 1, and anything under 60000 gives 0, which
        	// turns off every rate.
        	MeasurePeriodMin = (int) measurePeriod/60000;
        	
        	// The boolean result is ignored; after a failed collection the table returned below is
        	// the empty one put at the start of collectDataFromSAP.
        	collectDataFromSAP(type);
        	
        	if(type.equalsIgnoreCase("user"))
        	{
        		printOut("type1="+type);
            	return (Hashtable)ht_users.get(thisServer);
        	}
        	else if(type.equalsIgnoreCase("service"))
        	{
        		printOut("type2="+type);
            	return (Hashtable)ht_servers.get(thisServer);
        	}
        	else
        		printOut("type3="+type);
            	// Reached only for types other than user and service, since both earlier branches
            	// return.
            	return null;
		} // synchronized block

    } // try block
    catch (Exception e) {
        // Logs only; the caller gets null.
        printOut("Exception in OdataStatJco getData method " + e.getMessage());
    }
    
    return null;
} 
 
 /**
  * Rebuilds the metrics for the last measurement window: resets the thisServer tables, reads and
  * merges the stats rows, and folds each row into a per-user or per-service table through
  * addMetrics. In user mode it also adds an ALL entry. Returns true on success and false after
  * logging any exception.
  */
 boolean collectDataFromSAP(String type) {

	 try {
	 
		// Resetting first means a failure later in this method leaves empty tables for thisServer,
		// not those of the previous run.
		ht_users.put(thisServer, new Hashtable());

		ht_servers.put(thisServer, new Hashtable());
		
	    // New working maps so nothing from the previous window carries over into the averages.
	    ht_ODataServList = new Hashtable();
	    
	    ht_ODataUserList = new Hashtable();
	 
	 ArrayList al = new ArrayList();
     int i;
	 ArrayList arrS4AbapList ;

	 getDefaultTimeZone();
	 // The two bounds come from separate clock reads, so the window spans measurePeriod give or
	 // take the time between the calls.
	 String sCurrUTCTime = currentUTCTimeStampString(0);
		
	 String sPreviousUTCTime=currentUTCTimeStampString(measurePeriod);
	 	
	 	// Both bounds are inclusive and carry a seven-digit zero fraction appended to the 14-digit
	 	// string.
	 	al.add("TIMESTAMPL >= '"+sPreviousUTCTime+".0000000' ");
  		al.add("AND TIMESTAMPL <= '"+sCurrUTCTime+".0000000' ");
		
	 // GWTOTAL is compared against a quoted literal; a threshold of 2.5 adds AND GWTOTAL > '2.5'.
	 if(dblResptime > 0)	
		al.add("AND GWTOTAL > '"+ dblResptime +"' ");
	 
	printOut("Trying to fetch records from : "+sPreviousUTCTime+ " To "+sCurrUTCTime);
	 
	 // The table is read five times with the same filter. The merge below joins the rows by MANDT
	 // and ID; a row missing from any of the other reads is skipped.
	 arrS4AbapList = getTblData("/IWFND/SU_STATS", getFldCSV(), al);
	 // Collects the merged 25-position rows built below.
	 ArrayList al1 = new ArrayList();
	 
     // Each extra read returns MANDT and ID first, so its own columns start at position 2.
     ArrayList arrExpand = getTblData("/IWFND/SU_STATS","MANDT,ID,EXPAND_STRING",al);	
     ArrayList batch =  getTblData("/IWFND/SU_STATS","MANDT,ID,BATCH_OPS",al);
     
     ArrayList arrDevice = getTblData("/IWFND/SU_STATS","MANDT,ID,FORMAT_TYPE,CONSUMER_TYPE",al);
     
     ArrayList arrReqAdd = getTblData("/IWFND/SU_STATS","MANDT,ID,REQUEST_ADDRESS,TIMESTAMPL",al);
     // The indexes turn the join into one lookup per row instead of a scan of every other result.
     Hashtable expandById = indexById(arrExpand);
     Hashtable batchById = indexById(batch);
     Hashtable deviceById = indexById(arrDevice);
     Hashtable reqAddById = indexById(arrReqAdd);
   
	 // merge the separately read columns of each record into one row
	 for (i=0;i<arrS4AbapList.size();i++)
	 {
		 // al2 gets a fixed layout that addOneMetrics reads by index: 0-6 MANDT to ENTITY_TYPE, 7
		 // EXPAND_STRING, 8 BATCH_OPS, 9-18 GWTOTAL to RESPONSE_SIZE, 19 FORMAT_TYPE, 20
		 // NUM_ENTRIES, 21 USERID, 22 CONSUMER_TYPE, 23 REQUEST_ADDRESS, 24 TIMESTAMPL.
		 ArrayList al2 = new ArrayList();
		 ArrayList current = (ArrayList) arrS4AbapList.get(i);
		 // Same MANDT#ID key form that indexById builds.
		 String rowKey = current.get(0)+"#"+current.get(1);
		 if (!expandById.containsKey(rowKey) || !batchById.containsKey(rowKey) || !deviceById.containsKey(rowKey) || !reqAddById.containsKey(rowKey))
			 continue;
		 
		 al2.add(current.get(0));
 		 al2.add(current.get(1));
 		 al2.add(current.get(2));
 		 al2.add(current.get(3));
 		 al2.add(current.get(4));
 		 al2.add(current.get(5));
 		 al2.add(current.get(6));
		 
 		 // The expand string and batch operations sit between the descriptive columns and the
 		 // timings.
 		 al2.add(((ArrayList) expandById.get(rowKey)).get(2));
 		 
 		 al2.add(((ArrayList) batchById.get(rowKey)).get(2));
 		 
 		 // Main-read positions 7 to 16 (GWTOTAL to RESPONSE_SIZE) become merged positions 9 to 18.
 		 al2.add(current.get(7));
 		 al2.add(current.get(8));
 		 al2.add(current.get(9));
 		 al2.add(current.get(10));
 		 al2.add(current.get(11));
 		 al2.add(current.get(12));
 		 al2.add(current.get(13));
 		 al2.add(current.get(14));
 		 al2.add(current.get(15));
 		 al2.add(current.get(16));
 		 
 		 // FORMAT_TYPE is placed ahead of NUM_ENTRIES and USERID, at merged position 19.
 		 al2.add(((ArrayList) deviceById.get(rowKey)).get(2));

 		 al2.add(current.get(17));
 		 al2.add(current.get(18));
 		
 		 // CONSUMER_TYPE at position 22 is what addOneMetrics parses as the user-agent string.
 		 al2.add(((ArrayList) deviceById.get(rowKey)).get(3));
 		 // REQUEST_ADDRESS and TIMESTAMPL from the fourth extra read close the row at 23 and 24.
 		 al2.add(((ArrayList) reqAddById.get(rowKey)).get(2));
 		 al2.add(((ArrayList) reqAddById.get(rowKey)).get(3));
 		 
 		 al1.add(al2);
	 }
	 
	 printOut("new arrlis "+al1);
	 
	 for (i=0;i<al1.size();i++)
	 {
	 
		 // Each call updates the working maps in place; running averages are rounded at every
		 // step, so results can differ slightly with row order.
		 addMetrics((ArrayList) al1.get(i),type);
	 
	 }
	 
	 // Only user mode builds the ALL summary; service mode stores its working map as it is.
	 if(type.equalsIgnoreCase("user"))
	 {
	 Enumeration enUser = ht_ODataUserList.keys(); 

	 // Counts users, not rows: it goes up once per non-ALL key, so ALL ends up holding per-user
	 // means.
	 double RecordsCount = 0;
	 
	 // sum the metrics of all users into the "ALL" entry
	 while(enUser.hasMoreElements())
	 {
		 String strKey = (String) enUser.nextElement();
		 printOut("Got data for user " + strKey);
		 
		 Hashtable userTbl = (Hashtable) ht_ODataUserList.get(strKey);
		 
		 // Skipping ALL keeps the summary from adding to itself, including when that key turns up
		 // during this enumeration.
		 if(strKey.equals("ALL")) continue;
		 for (int k=0; k < finalMetricsList.size(); k++)
		 {
	
		   // addOneMetrics puts every name in finalMetricsList when it creates a table, so each
		   // lookup normally finds a Double.
		   Double dblMetricVal = (Double) userTbl.get(finalMetricsList.get(k));
	   
	       // Fetched or created again for every metric; putting the same table back is harmless.
	       Hashtable measTbl = (Hashtable) ht_ODataUserList.get("ALL");
	    
	       if(measTbl == null) 
	    	   measTbl = new Hashtable();
	    
	       ht_ODataUserList.put("ALL", measTbl);
	   
	       // These are reference comparisons with the marker object, so only that exact instance
	       // counts as having no value.
	       if (dblMetricVal != NaDbl)
	       {
	   
         	// Sums across users: 2.0 for one user and 3.0 for another give 5.0 before averaging.
         	if (measTbl.containsKey(finalMetricsList.get(k)) ) {
         	    Double existing = (Double) measTbl.get(finalMetricsList.get(k));

         	    dblMetricVal += existing.doubleValue();
         	        
         	}
         	        
         	measTbl.put(finalMetricsList.get(k), dblMetricVal);
       
	      } else if (dblMetricVal == NaDbl) {
          // We have a situation where the individual user has seen an exception
          Double existing = null;
           	    	    
          // A marker value leaves an existing sum in place; the marker itself goes in only when
          // nothing has been summed yet.
          if (measTbl.containsKey(finalMetricsList.get(k)) ) {
          	existing = (Double) measTbl.get(finalMetricsList.get(k));
                   
              dblMetricVal = existing;
           }
          
        measTbl.put(finalMetricsList.get(k), dblMetricVal);
	      }
		 }
		 
		 RecordsCount ++;
	   }
	 
	 Hashtable AlluserTbl = (Hashtable) ht_ODataUserList.get("ALL");
	
   // average the summed metrics over the number of users
   if(AlluserTbl != null)
   {
   // Divides each sum by the user count, to two decimals: 5.0 over 2 users gives 2.5. TotalRecords
   // is averaged too, giving rows per user, while marker values stay as they are.
   for (int j=0; j < finalMetricsList.size(); j++) {
      Double dblMetricVal = (Double) AlluserTbl.get(finalMetricsList.get(j));
      
      if (dblMetricVal != NaDbl) {
         Double dblCalcVal = roundDouble((dblMetricVal.doubleValue() / RecordsCount),2);
         AlluserTbl.put(finalMetricsList.get(j), dblCalcVal);
      } // it is a value exists case
   } 
   }
	 
		 // In user mode ht_servers for thisServer stays the empty table from the start, so
		 // getServDDLists returns null until a service-mode run.
		 ht_users.put(thisServer,ht_ODataUserList);
	       
	   printOut("user output :"+ht_users);
	 }
	 else
	 {
		 // Likewise, ht_users for thisServer stays empty after a service-mode run.
		 ht_servers.put(thisServer,ht_ODataServList); 
		 
	 printOut("service output :"+ht_servers);
	 }
     	   
      return true;	
	 
	 } catch (Exception eee1) {
	        // On failure the working maps are dropped, and the thisServer tables remain the empty
	        // ones put at the start.
	        printOut("Exception in ODataStatJco3 collectdatabysap method "+ eee1.getMessage());
	        logToErrorFile("ERROR",entity + " : " + reportingName,"Exception in ODataStatJco3 collectdatabysap method "+eee1.getMessage()); 
	    }
	 
	 return false;
 }
 
 /**
  * Turns one merged row into metrics: parses its 25 positions and derives framework time, total
  * response time and overhead. It then builds a drill-down row and either starts a metrics table
  * for the row's key or folds the row into the existing one. The key is USERID in user mode and
  * namespace#service#entity otherwise. Any exception is logged and the row is dropped, but a table
  * already put for a new key stays.
  */
 void addOneMetrics(ArrayList al, String type) {
	 
	 // Stays empty unless this row starts a new key.
	 Hashtable oneMetricsTbl = new Hashtable();
	 
	 ArrayList metricsList = new ArrayList();
	 try {
	
	String strMandt = (String) al.get(0);
		
	String strId = (String) al.get(1);
	
	String strServiceName = (String) al.get(2);	
	
	String strNamespace = (String) al.get(3);
	
	String strVersion= (String) al.get(4);
	
	String strOperation= (String) al.get(5);	
	
	String strEntityType = (String) al.get(6);
	
	String strExpand = (String) al.get(7);
	
	String strBatch = (String) al.get(8);
	
	// The timing and size positions go through toString, so they may be numbers or strings;
	// Double.valueOf below parses them.
	String strTotal = al.get(9).toString();
	
	String strHub = al.get(10).toString();
	
	String strRFCOH = al.get(11).toString();	
	
	String strBackend = al.get(12).toString();
	
	String strApp= al.get(13).toString();
	
	String strNonGW= al.get(14).toString();	
	
	String strGWBEWAIT= al.get(15).toString();
	
	String strGWAPPSUM = al.get(16).toString();
	
	String strRequestSize = al.get(17).toString();
	
	String strResponseSize = al.get(18).toString();
	
	// These positions are cast, so a non-String value throws ClassCastException and the row is
	// dropped.
	String strformattype= (String) al.get(19);	
	
	String strnumentries= (String) al.get(20);
	
	String struserid= (String) al.get(21);
	
	String struseragent= (String) al.get(22);
	
	String struaddress= (String) al.get(23);
	
	String struTS= al.get(24).toString();
	
	// Cuts the fraction after the last dot; a value without a dot makes substring(0, -1) throw,
	// and the row is dropped.
	struTS= struTS.substring(0,struTS.lastIndexOf("."));
	
	String representativerequestadd="";
	
	// Rebuilds the address so its expand part is the full EXPAND_STRING. Everything from the first
	// "expand" on is replaced, so /Svc/Orders?$expand=Items with Items,Lines becomes
	// /Svc/Orders?$expand=Items,Lines.
	if( struaddress.contains("expand") ) {
		
		int expandlen = struaddress.indexOf("expand");
		
		String reqad = struaddress.substring(0,expandlen);
			
		struaddress = reqad + "expand=" + strExpand;
			
		representativerequestadd = struaddress;
	}
	
	else if(!strExpand.equals("")) {
			
		// With no expand in the address, the clause is appended directly: /Svc/Orders with Items
		// gives /Svc/Ordersexpand=Items.
		struaddress = struaddress + "expand=" +strExpand;
			
		representativerequestadd = struaddress;
	}		
		
	else {
		
		// With no expand in either source, the address is kept unchanged.
		representativerequestadd = struaddress;
	}	
	
	String requestdt= "";
	
	// Date and time are cut from fixed positions of struTS: [5,7), [3,5) and [1,3) form
	// MM/dd/20yy, then [7,9), [9,11) and the rest form the time. A string shorter than 11
	// characters throws and drops the row.
	String reqmonth = struTS.substring(5,7);
	
	String reqday = struTS.substring(3,5);
	
	String reqyr = struTS.substring(1,3);
	
	requestdt = reqmonth + "/" + reqday + "/" + "20" + reqyr;
	
	String currenthr = struTS.substring(7,9);
	
	String currentmin = struTS.substring(9,11);
	
	String currentsec = struTS.substring(11);
	
	printOut("addOneMetrics method" + ",current timestamp :"+requestdt +" "+ currenthr +":"+ 
				currentmin +":"+currentsec);
	
		/************* FRAMEWORK TIME: hub + backend + RFC overhead *************/
	
		Double frameWorkTime;
    	 
    	 String key = "Frameworktime";
    	 
			// Each part is rounded to two decimals before summing, e.g. hub 0.12, backend 0.30 and
			// RFC 0.05 give a framework time of 0.47.
			Double HubOverHead = roundDouble(Double.valueOf(strHub),2);
			Double Backend =roundDouble(Double.valueOf(strBackend),2);
			Double rfcOverHead= roundDouble(Double.valueOf(strRFCOH),2);
			// Total response time adds the rounded app and non-GW times to the framework time.
			// Overhead is framework over total, rounded to two decimals, times 100, so 0.5 of 2.0
			// gives 25.0. A zero total makes the division yield NaN or infinity rather than throw.
			frameWorkTime = HubOverHead + Backend + rfcOverHead ;
			
				/************* TOTAL RESPONSE TIME: framework + app + non GW time *************/
				
				Double totalResTime = roundDouble(frameWorkTime,2) + roundDouble(Double.valueOf(strApp),2) + roundDouble(Double.valueOf(strNonGW),2);
				
				/************* FRAMEWORK OVERHEAD % *************/
				
				Double frameWorkOverHead = roundDouble((frameWorkTime/(totalResTime)),2)*100;
				
				/* BACKEND WAIT TIME */
				
				Double BEWait = Double.valueOf(strGWBEWAIT);
				
				/* APP SUM TIME */
				
				Double GWAPPSUM = Double.valueOf(strGWAPPSUM);
				
				// The drill-down row starts with namespace, service and entity in user mode, or
				// with USERID otherwise. The total response time added later therefore sits at
				// position 7 or 5, the positions passed to addToSortedList.
				if (type.equalsIgnoreCase("user"))
				{
					metricsList.add(strNamespace);
					metricsList.add(strServiceName);
					metricsList.add(strEntityType);
				}
			else
				metricsList.add(struserid);

				// An empty entity becomes "No entity" only in the key; the drill-down row keeps
				// the raw value.
				String EntityType = strEntityType;
		    
			if(strEntityType.equalsIgnoreCase(""))
				EntityType = "No entity";
			
			// For example, namespace NS, service SVC and no entity give NS#SVC#No entity.
			String userNSEntity = strNamespace+"#"+strServiceName+"#"+EntityType;
	    
				/************* BROWSER VERSION *************/ 
				
			UserAgent userAgent = UserAgent.parseUserAgentString(struseragent);
			
			    // The user agent comes from merged position 22; the major version is used when the
			    // parser finds a version, and "-" otherwise.
			    String brwsversion="";
			    
			     if(userAgent.getBrowserVersion() != null)
			    	 brwsversion = userAgent.getBrowserVersion().getMajorVersion();
			    
			     else
			    	 brwsversion = "-";
				
			/************* BROWSER TYPE, BROWSER NAME, RENDERING ENGINE  *************/

				String browserType = "";
			    String browserName = "";
			    String renderingEngine = "";
			 
			    // Each unknown browser part becomes "-", so the joined value has four fields in
			    // every case.
			    Browser browser = userAgent.getBrowser();
			    
				if(userAgent.getBrowser() != null)
				{
					
			    if(browser.getBrowserType() != null)
			    {
				browserType= browser.getBrowserType().getName();
				
			    }
			    else
			    {
			    browserType = "-";	
			    }
			    
		  	   if(browser.getName() != null)
			    {
		  		
				browserName= browser.getName();				
			    }
			    else
			    {
			    	browserName = "-";	
			    }
			    
			    if(browser.getRenderingEngine() != null)
			    {
					
				renderingEngine= browser.getRenderingEngine().name();
				
			    }
			    else
			    {
					renderingEngine="-";
			    }
				}
				else
				{
					browserType = "-";
					browserName = "-";
					renderingEngine = "-";
				}
						
			    String Browser_Value="";
			    
			    // Joined as name;type;engine;version; with a trailing semicolon, so a browser with
			    // nothing known gives -;-;-;-;.
			    Browser_Value = browserName+";";
        
			  	Browser_Value = Browser_Value + browserType+";";
        
			  	Browser_Value = Browser_Value + renderingEngine+";";
        
			  	Browser_Value = Browser_Value + brwsversion+";";
			
			/************* DEVICE  *************/
			   
        	String deviceName ="";
			
			// The OS name is assigned first but replaced by the device type name when one exists,
			// and by "-" when not. deviceName therefore ends up as a device type name or "-", and
			// the rate code compares it with Mobile, Tablet and Computer.
			OperatingSystem operatingSystem = userAgent.getOperatingSystem();
			
			 if(userAgent.getOperatingSystem() != null)
			    {
				 
				 deviceName = operatingSystem.getName();
				   
					if(operatingSystem.getDeviceType() != null)
				    {
						
					 deviceName = operatingSystem.getDeviceType().getName();
					 
				    }
					else
					{
						deviceName="-";
					}
			    }
			 
			 else
			    {
				 deviceName="-";
			    }
			    
			/************* REQUEST SIZE AND RESPONSE SIZE *************/   
				
				Double ReqSize = Double.valueOf(strRequestSize);
				
				// Sizes are divided by 1000, so 2500 becomes 2.5.
				Double convReqSize = ReqSize / 1000;
				
				Double ResSize = Double.valueOf(strResponseSize);
				
				Double convResSize = ResSize / 1000;
				
				/************* TIMESTAMP *************/   

				String requestdt_Time="";
				
				// The result has the form MM/dd/20yy HH:mm:ss, built from the positions cut above.
				requestdt_Time=requestdt +" " + currenthr  +":"+ currentmin +":"+currentsec;
				
				// Shared drill-down columns follow: timestamp, address, operation, batch, total
				// time, app, non-GW, framework, hub, backend, RFC, request and response size,
				// entries, device, MANDT, format, browser and version.
				metricsList.add(requestdt_Time);
				metricsList.add(representativerequestadd);
		
				metricsList.add(strOperation);
				metricsList.add(strBatch);//BATCH OPERATIONS
				metricsList.add(totalResTime);//TOTAL RESPONSE TIME
				metricsList.add(strApp);//APP TIME
				metricsList.add(strNonGW);//NON GW TIME
				metricsList.add(frameWorkTime);//FRAMEWORK TIME
				metricsList.add(strHub);//HUB OVERHEAD
				metricsList.add(strBackend);//BACKEND TIME
				metricsList.add(strRFCOH);//RFC OVERHEAD
				metricsList.add(convReqSize);//REQUEST SIZE
				metricsList.add(convResSize);//RESPONSE SIZE
				metricsList.add(strnumentries);//NUMBER OF ENTRIES
				metricsList.add(deviceName);//DEVICE
				metricsList.add(strMandt);//MANDT
				metricsList.add(strformattype);//FORMAT TYPE
				metricsList.add(Browser_Value);
				metricsList.add(strVersion);//VERSION
			
				/******************** RETRIEVE RECORDS FROM HASHTABLE *******************/
				
				Hashtable HTServUser = null;
				
				// User mode finds the table by USERID, service mode by the entity key.
				if (type.equalsIgnoreCase("user"))
				{
					HTServUser = (Hashtable) ht_ODataUserList.get(struserid);
				}
				else	
					HTServUser = (Hashtable) ht_ODataServList.get(userNSEntity);
			    
			    // First row for this key: create a table holding the row's own values; later rows
			    // for the key take the averaging branch.
			    if (HTServUser == null) 
			    {  
			    
			     oneMetricsTbl = new Hashtable();

			   		// The new table goes into both working maps whatever the mode;
			   		// collectDataFromSAP stores only the map for the current mode.
			   		ht_ODataUserList.put(struserid, oneMetricsTbl);
			   		ht_ODataServList.put(userNSEntity, oneMetricsTbl);
			     
			    // Seeds the drill-down list with this row; 7 or 5 is the position of the total
			    // response time in it.
			    ArrayList totalTimeDDList = new ArrayList();
			    
			    if(type.equalsIgnoreCase("user"))
			    
			    {
			    	addToSortedList(totalTimeDDList, 7, 
		                  metricsList, 5);
			    }
			    
			    else	
			    	
			    	addToSortedList(totalTimeDDList, 5, 
		                    metricsList, 5);
				
			     key = "TotalResTime";
		    	 
		    	 oneMetricsTbl.put(key, totalResTime);
		    	 
		    	 key = "TotalResTime_DD";
		    	 
		    	 oneMetricsTbl.put(key, totalTimeDDList);
		    	 
		    	 oneMetricsTbl.put("BackEndWait", BEWait);
		    	 
		    	 oneMetricsTbl.put("AppSumTime", GWAPPSUM);
		    	 
		    	 // On an absent field incrementField stores 1.0, the row count that the later
		    	 // averages divide by.
		    	 incrementField(oneMetricsTbl, "TotalRecords", 1);
		    	 
		    	 // Rates and device counts start at zero so they exist even when MeasurePeriodMin
		    	 // is 0 and the block below is skipped.
		    	 oneMetricsTbl.put("ReqRate", initDbl);
		    	 oneMetricsTbl.put("MobileReqRate", initDbl);
		    	 oneMetricsTbl.put("TabletReqRate", initDbl);
		    	 oneMetricsTbl.put("DesReqRate", initDbl);
		    	 oneMetricsTbl.put("MobileCount", initDbl);
		    	 oneMetricsTbl.put("TabletCount", initDbl);
		    	 oneMetricsTbl.put("DesCount", initDbl);
		    	 
		    	 	// A single row over 5 minutes gives a rate of 0.2.
		    	 	if(MeasurePeriodMin > 0)
		    	 	{
		    	 		
	        	    	    // Request Rate will be one for each record
	        	    	    // Divide by the measurement period
		    	 		Double dblReqRate = 1 / (Double.valueOf(String.valueOf(MeasurePeriodMin))).doubleValue() ;
	        	    		
	        	    		key = "ReqRate";
	        	    		
	        	    		oneMetricsTbl.put(key, roundDouble(dblReqRate,2));
		    	  		    	     		
		    	     		if (type.equalsIgnoreCase("user"))
		    	     		
		    	     		{
		    	    	     // Starts the list of distinct services seen for this user; the update
		    	    	     // branch adds names not yet in it.
		    	    	     key = "unqServiceList";
		    	     		
		    	     		ArrayList arunq = (ArrayList) new ArrayList();
		    	     		
		    	     		arunq.add(strServiceName);
		    	   		 
		    	    	  	 oneMetricsTbl.put(key, arunq);
		    	     		}
		    	     		else
		    	     		{
			    	    	     
		    	    	     // In service mode the list tracks distinct user ids for the entity
		    	    	     // key instead.
		    	    	     key = "unqUserList";
		    	     		 
		    	     		ArrayList unqUserList = (ArrayList) new ArrayList();
		    	     		
		    	   		 	unqUserList.add(struserid);
		    	    	  	oneMetricsTbl.put(key, unqUserList);
			    	    	}	
	        	    		
	        	    		// The matching device gets the row's rate and a count of 1.0 (zero
	        	    		// put, then incremented); the other devices are set back to zero.
	        	    		if(deviceName.equalsIgnoreCase("Mobile"))
	        	    		{
	        	    		key = "MobileReqRate";
	        	    		
	        	    		oneMetricsTbl.put(key, roundDouble(dblReqRate,2));
	        	    		
	        	    		key = "MobileCount";
	        	       
	        	    		oneMetricsTbl.put(key, initDbl);
	        	    		
	        	    		incrementField(oneMetricsTbl, key, 1);
	        	    		}
	        	    		else {
	        	    			
	        	    			key = "MobileReqRate";
	        	       
	        	    			oneMetricsTbl.put(key, initDbl);
		    	    		
	        	    			key = "MobileCount";
		    	       
	        	    			oneMetricsTbl.put(key, initDbl);
	               			}
	        	    		
	        	    		if(deviceName.equalsIgnoreCase("Tablet"))
	    	    	    	{
	        	    		key = "TabletReqRate";
	    	    		
	        	    		oneMetricsTbl.put(key, roundDouble(dblReqRate,2));

	        	    		key = "TabletCount";

	        	    		oneMetricsTbl.put(key, initDbl);
		    		       
	        	    		incrementField(oneMetricsTbl, key, 1);
	    	    	    	}
	        	    		else {
	        	    			key = "TabletReqRate";
	        	       
	        	    			oneMetricsTbl.put(key, initDbl);
		    	    		
	        	    			key = "TabletCount";
		    	       
	        	    			oneMetricsTbl.put(key, initDbl);
	               			}

	        	    		if(deviceName.equalsIgnoreCase("Computer"))
	    	    	    	{
	        	    		key = "DesReqRate";
	    	    		
	        	    		oneMetricsTbl.put(key, roundDouble(dblReqRate,2));
		    		   
	        	    		key = "DesCount";
  	       
	        	    		oneMetricsTbl.put(key, initDbl);
	        	    		
	        	    		incrementField(oneMetricsTbl, key, 1);
	    	    	    	}
	        	    		else {
	        	    			
	        	    			key = "DesReqRate";
	        	       
	        	    			oneMetricsTbl.put(key, initDbl);
		    	    		
	        	    			key = "DesCount";
		    	       
	        	    			oneMetricsTbl.put(key, initDbl);
			            	}	
		    	 	}

	        	    		// set reqSize and respSize initially
			    	       Double dblReqSize = convReqSize;  
			    	       // Sizes are stored as already divided by 1000.
			    	       Double dblRespSize = convResSize;
			    		   
			    	       // calculate request size metric
			    		     key = "ReqSize";
			    		       
			    		     oneMetricsTbl.put(key, dblReqSize);
			    		     
			    		     // Calculate response size metric       			    		      
			    		     key = "ResSize";
			    	       
			    		     oneMetricsTbl.put(key, dblRespSize);
			    		     
			    		     /* ************ NUMBER OF ENTRIES ***********/
						        
			    		     Double dblEntries = 0.0d;
			    			  
			    		     // A non-numeric NUM_ENTRIES throws NumberFormatException here, after
			    		     // the table is already in both maps, so the table stays partly
			    		     // filled.
			    		     dblEntries = (Double.valueOf(strnumentries));
			        		       
					    	    key = "Entries";
					    	    
					    	    oneMetricsTbl.put(key, dblEntries);
					    	    
					    	    /********* FRAMEWORK TIME ***********/
					    	    
					    	    Double dblFramework = 0.0d;
					    	    
					    	    // Stores the unrounded sum of the three rounded parts.
					    	    dblFramework = frameWorkTime; 
					    	    
					    	    key = "Frameworktime";
					    	    
					    	    oneMetricsTbl.put(key, dblFramework);
					    	    
					    	    /********* APP TIME ***********/
					    	    
					    	    Double dblApp = 0.0d;
								
					    	    dblApp = Double.valueOf(strApp); 
					    	    
					    	    key = "AppTime";
					    	    
					    	    oneMetricsTbl.put(key, dblApp);
					    	    
					    	    /********* APP PROCESS TIME: NON GW TIME ***********/
					    	    
					    	    Double dblAppprocess = 0.0d;
								
					    	    dblAppprocess = Double.valueOf(strNonGW); 
					    	    
					    	    key = "AppProcessTime";
					    	    
					    	    oneMetricsTbl.put(key, dblAppprocess);
					    	   
					    	    /********* FRAMEWORK OVERHEAD ***********/
					    	    
					    	    Double dblOverHead = 0.0d;
								
					    	    // Overhead is stored as a percentage, e.g. 25.0.
					    	    dblOverHead = frameWorkOverHead; 
					    	    
					    	    key = "FrameWorkOverHead";
					    	    
					    	    oneMetricsTbl.put(key, dblOverHead);
					    	    
					    	    /********* BACKEND TIME ***********/
					    	    
					    	    Double dblBackend = 0.0d;
								
					    	    dblBackend = Double.valueOf(strBackend) ; 
					    	    
					    	    key = "BackendTime";
					    	    
					    	    oneMetricsTbl.put(key, dblBackend);
					    	    
					    	    /********* RFC OVERHEAD ***********/
					    	    
					    	    Double dblRFC = 0.0d;
								
					    	    dblRFC = Double.valueOf(strRFCOH); 
					    	    
					    	    key = "RFCOverhead";
					    	    
					    	    oneMetricsTbl.put(key, dblRFC);
					    	    
					    	    /********* HUB OVERHEAD ***********/
					    	    
					    	    Double dblHubOverHead = 0.0d;
								
					    	    dblHubOverHead = Double.valueOf(strHub); 
					    	    
					    	    key = "HubOverhead";
					    	    
					    	    oneMetricsTbl.put(key, dblHubOverHead);	        	    		

						   		/********* OPERATION RATES AND COUNTS *************/

		        	    		oneMetricsTbl.put("PropOper", initDbl);
		        	    		oneMetricsTbl.put("FeedOper", initDbl);
		        	    		oneMetricsTbl.put("EntryOper", initDbl);
		        	    		oneMetricsTbl.put("MetaDataOper", initDbl);
		        	    		oneMetricsTbl.put("FuncOper", initDbl);
		        	    		oneMetricsTbl.put("DocOper", initDbl);
		        	    		oneMetricsTbl.put("CreOper", initDbl);
		        	    		oneMetricsTbl.put("BatchOper", initDbl);
		        	    		oneMetricsTbl.put("OtherOper", initDbl);
		        	    		oneMetricsTbl.put("PropOperCount", initDbl);
		        	    		oneMetricsTbl.put("FeedOperCount", initDbl);
		        	    		oneMetricsTbl.put("EntryOperCount", initDbl);
		        	    		oneMetricsTbl.put("MetaDataOperCount", initDbl);
		        	    		oneMetricsTbl.put("FuncOperCount", initDbl);
		        	    		oneMetricsTbl.put("DocOperCount", initDbl);
		        	    		oneMetricsTbl.put("CreOperCount", initDbl);
		        	    		oneMetricsTbl.put("BatchOperCount", initDbl);
		        	    		oneMetricsTbl.put("OtherOperCount", initDbl);

		    	 	if(MeasurePeriodMin > 0)
		    	 	{
		    	 		// Same 1/MeasurePeriodMin rate as above.
		    	 		Double dblReqRate = 1 / (Double.valueOf(String.valueOf(MeasurePeriodMin))).doubleValue() ;
		    	 		
	        	    		/************** CREATE OPERATION RATE ******************/
	        	    		
 	        	    		if (strOperation.trim().equalsIgnoreCase("Create"))
 	        	    		{
 	        	    			// Operation names are matched after trimming and ignoring case;
 	        	    			// exactly one of the eight names, or Other, gets the row's rate
 	        	    			// and a count of 1.0.
 	        	    			oneMetricsTbl.put("CreOper", roundDouble(dblReqRate,2));
 	        	    			incrementField(oneMetricsTbl, "CreOperCount", 1);
	        	    		}	
	        	    		
	        	    		/************** ENTRY OPERATION RATE ******************/
	        	    		
 	        	    		if (strOperation.trim().equalsIgnoreCase("Read Entry"))
 	        	    		{
 	        	    			oneMetricsTbl.put("EntryOper", roundDouble(dblReqRate,2));
 	        	    			incrementField(oneMetricsTbl, "EntryOperCount", 1);
	        	    		}
	        	    		
	        	    		/******************* FUNCTION OPERATION RATE *******************/
	        	    		
 	        	    		if (strOperation.trim().equalsIgnoreCase("Function"))
 	        	    		{
 	        	    			oneMetricsTbl.put("FuncOper", roundDouble(dblReqRate,2));
 	        	    			incrementField(oneMetricsTbl, "FuncOperCount", 1);
	        	    		}	
	        	    		
	        	    		/*************** METADATA OPERATION RATE ********************/
	        	    		
 	        	    		if (strOperation.trim().equalsIgnoreCase("Metadata"))
 	        	    		{
 	        	    			oneMetricsTbl.put("MetaDataOper", roundDouble(dblReqRate,2));
 	        	    			incrementField(oneMetricsTbl, "MetaDataOperCount", 1);
	        	    		}	
						
	        	    		/****************** DOCUMENT OPERATION RATE *******************/
	        	    		
 	        	    		if (strOperation.trim().equalsIgnoreCase("Document"))
 	        	    		{
 	        	    			oneMetricsTbl.put("DocOper", roundDouble(dblReqRate,2));
 	        	    			incrementField(oneMetricsTbl, "DocOperCount", 1);
	        	    		}	
	        	    		
	        	    		/****************** FEED OPERATION RATE *******************/
	        	    		
	        	    		if (strOperation.trim().equalsIgnoreCase("Read Feed"))
	        	    		{
	        	    			oneMetricsTbl.put("FeedOper", roundDouble(dblReqRate,2));
	        	    			incrementField(oneMetricsTbl, "FeedOperCount", 1);
	        	    		}
	        	    		
	        	    		/****************** BATCH OPERATION RATE *******************/
	        	    		
	        	    		if (strOperation.trim().equalsIgnoreCase("Batch"))
	        	    		{
	        	    			oneMetricsTbl.put("BatchOper", roundDouble(dblReqRate,2));
	        	    			incrementField(oneMetricsTbl, "BatchOperCount", 1);
	        	    		}
	        	    		
	        	    		/****************** PROPERTY OPERATION RATE *******************/
	        	    		
	        	    		if (strOperation.trim().equalsIgnoreCase("Read Property"))
	        	    		{
	        	    			oneMetricsTbl.put("PropOper", roundDouble(dblReqRate,2));
	        	    			incrementField(oneMetricsTbl, "PropOperCount", 1);
	        	    		}
	        	    		
	        	    		/******************** OTHER OPERATION RATE *******************/
	        	    		
	        	    		if(!(strOperation.trim().equalsIgnoreCase("Create")) && !(strOperation.trim().equalsIgnoreCase("Read Entry")) && !(strOperation.trim().equalsIgnoreCase("Function")) && !(strOperation.trim().equalsIgnoreCase("Metadata")) &&!(strOperation.trim().equalsIgnoreCase("Document")) && !(strOperation.trim().equalsIgnoreCase("Read Feed")) && !(strOperation.trim().equalsIgnoreCase("Batch")) && !(strOperation.trim().equalsIgnoreCase("Read Property")))
	        	    		{
		 	    				// Any operation outside the eight names, an empty one included,
		 	    				// counts as Other.
		 	    				oneMetricsTbl.put("OtherOper", roundDouble(dblReqRate,2));
		 	    				incrementField(oneMetricsTbl, "OtherOperCount", 1);
	        	    		}
	        	    }
	        	    }
		    		
			    else if (HTServUser != null)
			    {
			    	
			    	/* ************ TOTAL RESPONSE TIME ***********/
			    	
			    	key = "TotalRecords";
			    	
			    	// Counting first makes dblTotalRecords the new count n, which every running
			    	// average below uses as (old * (n - 1) + new) / n.
			    	incrementField(HTServUser, key, 1);
			    	
			    	Double dblTotalRecords = (Double) HTServUser.get(key);
			    	
			    	key = "TotalResTime";
			    	
			    	Double dblOldValue =  (Double) HTServUser.get(key);

			    	// running average: (old * (count - 1) + new) / count, e.g. old 4.0 over 2
			    	// records and new 7.0 give 5.0.
			    	Double dblNewValue=roundDouble((dblOldValue*(dblTotalRecords-1) + totalResTime)/dblTotalRecords,2);
			    	HTServUser.put(key, dblNewValue);
				
			    	/************ DRILLDOWN *************/
			    	key = "TotalResTime_DD";
			    	// The list is changed in place and put back under the same key.
			    	ArrayList al3 = (ArrayList) HTServUser.get(key);
					
					if(type.equalsIgnoreCase("user"))
					{
			    	addToSortedList(al3, 7,
			    			metricsList, 5);
	    	        }
					else	
					{
						addToSortedList(al3, 5,
		    			metricsList, 5);
					}	
			    	
			    	HTServUser.put(key,al3);
			    	
			    	/************ BACKEND WAIT *************/
			    	
			    	key = "BackEndWait";
			    	 
			    	dblOldValue =  (Double) HTServUser.get(key);

			    	// Same running average for backend wait: old 1.0 over 3 rows and new 4.0 give
			    	// 2.0.
			    	dblNewValue=roundDouble((dblOldValue*(dblTotalRecords-1)+BEWait)/dblTotalRecords,2);
			    	
			    	HTServUser.put(key, dblNewValue);
			    	
			    	/************ APP SUM TIME *************/
			    	
			    	key = "AppSumTime";
			    	 
			    	dblOldValue =  (Double) HTServUser.get(key);

			    	dblNewValue=roundDouble((dblOldValue*(dblTotalRecords-1)+GWAPPSUM)/dblTotalRecords,2);
			    	HTServUser.put(key, dblNewValue);

			    	/************ UNIQUE SERVICES / USERS *************/
			    	
			    	ArrayList unqServiceList = null;
			    	
			    	int unqArrlistSize = 0;
			    	
			    	if (type.equalsIgnoreCase("user"))
		 	        	    		{ 
 	        	    			// User mode adds the service name only if it is not already in
 	        	    			// this user's list, so each name appears once.
 	        	    			unqServiceList = (ArrayList) HTServUser
 	        	    			.get("unqServiceList");
 	        	    				unqArrlistSize = unqServiceList.size();
						if(!unqServiceList.contains(strServiceName))
						{    	
							unqServiceList.add(strServiceName);
							unqArrlistSize = unqServiceList.size();
			    	HTServUser.put("unqServiceList",unqServiceList);
						}
	        	    		}
					else 
 	        	    	{
					// Service mode does the same for user ids under the entity key.
					unqServiceList = (ArrayList) HTServUser
	                      .get("unqUserList");
					unqArrlistSize = unqServiceList.size();
				if(!unqServiceList.contains(struserid))
				{    	
					unqServiceList.add(struserid);
					unqArrlistSize = unqServiceList.size();
	    	HTServUser.put("unqUserList",unqServiceList);
				}
					}
				    
			    	/************ REQUEST RATE *************/
			    	if (MeasurePeriodMin > 0) {
			    	    Double dblMeasPeriod = (Double.valueOf(String
			                    .valueOf(MeasurePeriodMin)));
			    	    
			    	    key = "ReqRate";
			    	   
			    	    // Request rate is total rows over minutes: a sixth row in 5 minutes gives
			    	    // 1.2.
			    	    HTServUser.put(key, roundDouble(dblTotalRecords/dblMeasPeriod,2));
			    	    
			    	    if(deviceName.equalsIgnoreCase("Mobile"))
		    		    {
			    	    // The rate reads the old count plus one before the count itself is raised,
			    	    // so both reflect this row exactly once; swapping the two lines would
			    	    // count it twice in the rate.
			    	    HTServUser.put("MobileReqRate", roundDouble(((Double) HTServUser.get("MobileCount") + 1.0)/dblMeasPeriod,2));
			    	    HTServUser.put("MobileCount", roundDouble((Double) HTServUser.get("MobileCount") + 1.0,2));
		    		    }
		    		    
			    	    if(deviceName.equalsIgnoreCase("Tablet"))
		    		    {
			    	    HTServUser.put("TabletReqRate", roundDouble(((Double) HTServUser.get("TabletCount") + 1.0)/dblMeasPeriod,2));
			    	    HTServUser.put("TabletCount", roundDouble((Double) HTServUser.get("TabletCount") + 1.0,2));
		    		    }
			    	    
			    	    if(deviceName.equalsIgnoreCase("Computer"))
		    		    {
			    	    HTServUser.put("DesReqRate", roundDouble(((Double) HTServUser.get("DesCount") + 1.0)/dblMeasPeriod,2));
			    	    HTServUser.put("DesCount", roundDouble((Double) HTServUser.get("DesCount") + 1.0,2));
		    		    }
			    	} 
			    	
			    	/************ REQUEST SIZE *************/
			    	
			    	key = "ReqSize";
			    	dblOldValue =  (Double) HTServUser.get(key);
			    	
			    	// Averages for sizes and entries are all computed from the old values first
			    	// and stored afterwards.
			    	dblNewValue=roundDouble((convReqSize+dblOldValue*(dblTotalRecords-1))/dblTotalRecords,2);
			    	
			    	/************ RESPONSE SIZE *************/
			    	key = "ResSize";
			    	dblOldValue =  (Double) HTServUser.get(key);
			    	
			    	Double dblNewValue1=roundDouble((convResSize+dblOldValue*(dblTotalRecords-1))/dblTotalRecords,2);
			    
			    	/************ NUMBER OF ENTRIES *************/
			    	key = "Entries";
					dblOldValue =  (Double) HTServUser.get(key);
			    	
			    	Double dblNewValue2=roundDouble((Double.valueOf(strnumentries)+dblOldValue*(dblTotalRecords-1))/dblTotalRecords,2);
			    	
			    	HTServUser.put("ReqSize", dblNewValue);
			    	HTServUser.put("ResSize", dblNewValue1);
			    	HTServUser.put("Entries", dblNewValue2);
			    	
					/************ FRAMEWORK TIME *************/
					key = "Frameworktime";
					dblOldValue =  (Double) HTServUser.get(key);
			     	
			    	// Framework, app, non-GW and overhead averages follow the same pattern and are
			    	// stored together below.
			    	Double dblNewValue3=roundDouble((dblOldValue*(dblTotalRecords-1)+frameWorkTime)/dblTotalRecords,2);

					/************ APP TIME *************/
					key = "AppTime";
					dblOldValue =  (Double) HTServUser.get(key);
			     	
			    	Double dblNewValue4=roundDouble((dblOldValue*(dblTotalRecords-1)+Double.valueOf(strApp))/dblTotalRecords,2);
	
					/************ APP PROCESS TIME *************/
					key = "AppProcessTime";
					dblOldValue =  (Double) HTServUser.get(key);
			     	
			    	Double dblNewValue5=roundDouble((dblOldValue*(dblTotalRecords-1)+Double.valueOf(strNonGW))/dblTotalRecords,2);
			    	
					/************ FRAMEWORK OVERHEAD *************/
					key = "FrameWorkOverHead";
					dblOldValue =  (Double) HTServUser.get(key);
			     	
			    	Double dblNewValue10=roundDouble((dblOldValue*(dblTotalRecords-1)+frameWorkOverHead)/dblTotalRecords,2);
			    	
			    	HTServUser.put("Frameworktime", dblNewValue3);
			    	HTServUser.put("AppTime", dblNewValue4);
			    	HTServUser.put("AppProcessTime", dblNewValue5);
			    	HTServUser.put("FrameWorkOverHead", dblNewValue10);
			    	
			    	/************ BACKEND TIME *************/
					key = "BackendTime";
					dblOldValue =  (Double) HTServUser.get(key);
			    	
			    	Double dblNewValue11=roundDouble((dblOldValue*(dblTotalRecords-1)+Double.valueOf(strBackend))/dblTotalRecords,2);

			    	/************ RFC OVERHEAD *************/
					key = "RFCOverhead";
					dblOldValue =  (Double) HTServUser.get(key);
			    	
			    	Double dblNewValue12=roundDouble((dblOldValue*(dblTotalRecords-1)+Double.valueOf(strRFCOH))/dblTotalRecords,2);
			    	
			    	/************ HUB OVERHEAD *************/
					
					key = "HubOverhead";
					dblOldValue =  (Double) HTServUser.get(key);
			    	
			    	Double dblNewValue14=roundDouble((dblOldValue*(dblTotalRecords-1)+Double.valueOf(strHub))/dblTotalRecords,2);
			    	
			    	HTServUser.put("BackendTime", dblNewValue11);
			    	HTServUser.put("RFCOverhead", dblNewValue12);
			    	HTServUser.put("HubOverhead", dblNewValue14);
					
			    	// Operation rates here are cumulative: the count for the row's operation goes
			    	// up and the rate becomes count over minutes, so the third Create in 5 minutes
			    	// gives 0.6.
			    	if (MeasurePeriodMin > 0) {
			    		
			    		Double Val = 0.0d;
			    		
			    		/************* CREATE OPERATION RATE *************/
			    		if(strOperation.trim().equalsIgnoreCase("create"))
			    		{
			    			key = "CreOperCount";
				       
							incrementField(HTServUser, key, 1);
					        
							Double dblCreOper = (Double) HTServUser.get(key);
							
							key = "CreOper";
			    			
			    			// Converting to String and back leaves the value unchanged.
			    			dblCreOper = (Double.valueOf(String
			                      .valueOf(dblCreOper))).doubleValue() ;
			    			
			    			Val = roundDouble(dblCreOper/(Double.valueOf(String
				                      .valueOf(MeasurePeriodMin))).doubleValue(),2) ;
			    			HTServUser.put(key, Val);
			    		}

			    		/************* ENTRY OPERATION *********************************/
			    		if(strOperation.trim().equalsIgnoreCase("Read Entry"))
			    		{
			    			key = "EntryOperCount";
				       
							incrementField(HTServUser, key, 1);
						        
							Double dblEntryOper = (Double) HTServUser.get(key);
								
							key = "EntryOper";
			    				
			    			dblEntryOper = (Double.valueOf(String
			                    .valueOf(dblEntryOper))).doubleValue() ;
			    			
			    			Val = roundDouble(dblEntryOper/(Double.valueOf(String
				                      .valueOf(MeasurePeriodMin))).doubleValue(),2);
			    			HTServUser.put(key, Val);
			    		}	
			    		
			    		/*************** FUNCTION OPERATION RATE ********************/
			    		if(strOperation.trim().equalsIgnoreCase("Function"))
			    		{
			    			key = "FuncOperCount";
					       
							incrementField(HTServUser, key, 1);
						        
							Double dblFuncOper = (Double) HTServUser.get(key);
								
							key = "FuncOper";
			    				
			    			dblFuncOper = (Double.valueOf(String
			                    .valueOf(dblFuncOper))).doubleValue() ;
			    			
			    			Val = roundDouble(dblFuncOper/(Double.valueOf(String
				                      .valueOf(MeasurePeriodMin))).doubleValue(),2) ;
			    			HTServUser.put(key, Val);
			    		}	
			    		
			    		/*************** METADATA OPERATION **********************************/
			    		if(strOperation.trim().equalsIgnoreCase("Metadata"))
			    		{
			    			key = "MetaDataOperCount";
					       
							incrementField(HTServUser, key, 1);
						        
							Double dblMetaOper = (Double) HTServUser.get(key);
								
							key = "MetaDataOper";
			    				
			    			dblMetaOper = (Double.valueOf(String
			                    .valueOf(dblMetaOper))).doubleValue() ;
			    			
			    			Val = roundDouble(dblMetaOper/(Double.valueOf(String
				                      .valueOf(MeasurePeriodMin))).doubleValue(),2) ;
			    			HTServUser.put(key, Val);
			    		}	
			    			
			    		/*********** DOCUMENT OPERATION **********************************/
			    		if(strOperation.trim().equalsIgnoreCase("Document"))
			    		{
			    			key = "DocOperCount";
					       
							incrementField(HTServUser, key, 1);
						        
							Double dblDocOper = (Double) HTServUser.get(key);
								
							key = "DocOper";
			    				
			    			dblDocOper = (Double.valueOf(String
			                    .valueOf(dblDocOper))).doubleValue() ;
			    			
			    			Val = roundDouble(dblDocOper/(Double.valueOf(String
				                      .valueOf(MeasurePeriodMin))).doubleValue(),2) ;
			    			HTServUser.put(key, Val);
			    		}		
			    			
			    		/********* FEED OPERATION ****************************/
			    		if(strOperation.trim().equalsIgnoreCase("Read Feed"))
			    		{
			    			key = "FeedOperCount";
					       
							incrementField(HTServUser, key, 1);
						        
							Double dblFeedOper = (Double) HTServUser.get(key);
								
							key = "FeedOper";
			    				
			    			dblFeedOper = (Double.valueOf(String
			                    .valueOf(dblFeedOper))).doubleValue() ;
			    			
			    			Val = roundDouble(dblFeedOper/(Double.valueOf(String
				                      .valueOf(MeasurePeriodMin))).doubleValue(),2) ;
			    			HTServUser.put(key, Val);
			    		}	
			    			
			    		/********* BATCH OPERATION ****************************/
			    		if(strOperation.trim().equalsIgnoreCase("Batch"))
			    		{
			    			key = "BatchOperCount";
					       
							incrementField(HTServUser, key, 1);
						        
							Double dblBatchOper = (Double) HTServUser.get(key);
								
							key = "BatchOper";
			    				
			    			dblBatchOper = (Double.valueOf(String
			                    .valueOf(dblBatchOper))).doubleValue() ;
			    			
			    			Val = roundDouble(dblBatchOper/(Double.valueOf(String
				                      .valueOf(MeasurePeriodMin))).doubleValue(),2) ;
			    			HTServUser.put(key, Val);
			    		}	
			    		
			    		/****************** PROPERTY OPERATION ***************************/
			    		if(strOperation.trim().equalsIgnoreCase("Read Property"))
			    		{
			    			key = "PropOperCount";
					       
							incrementField(HTServUser, key, 1);
						        
							Double dblPropOper = (Double) HTServUser.get(key);
								
							key = "PropOper";
			    				
			    			dblPropOper = (Double.valueOf(String
			                    .valueOf(dblPropOper))).doubleValue() ;
			    			
			    			Val = roundDouble(dblPropOper/(Double.valueOf(String
				                      .valueOf(MeasurePeriodMin))).doubleValue(),2) ;
			    			HTServUser.put(key, Val);
			    		}	
			    		
			    		/******************* OTHER OPERATION *************************/
			    		if(!(strOperation.trim().equalsIgnoreCase("Create")) && !(strOperation.trim().equalsIgnoreCase("Read Entry")) && !(strOperation.trim().equalsIgnoreCase("Function")) && !(strOperation.trim().equalsIgnoreCase("Metadata")) &&!(strOperation.trim().equalsIgnoreCase("Document")) && !(strOperation.trim().equalsIgnoreCase("Read Feed")) && !(strOperation.trim().equalsIgnoreCase("Batch")) && !(strOperation.trim().equalsIgnoreCase("Read Property")))
			    		{
			    			// Other counts every operation outside the eight names, as in the
			    			// new-table branch.
			    			key = "OtherOperCount";
					       
							incrementField(HTServUser, key, 1);
						        
							Double dblOtherOper = (Double) HTServUser.get(key);
								
							key = "OtherOper";
			    				
			    			dblOtherOper = (Double.valueOf(String
			                    .valueOf(dblOtherOper))).doubleValue() ;
			    			
			    			Val = roundDouble(dblOtherOper/(Double.valueOf(String
				                      .valueOf(MeasurePeriodMin))).doubleValue(),2) ;
			    			HTServUser.put(key, Val);
			    		}
			    	}
				}
		    
} catch (Exception e) {
    // A failing row is logged and skipped; whatever it already updated stays.
    printOut("Exception in ODataStatJco3 addOneMetrics method "
            + e.getMessage());
    logToErrorFile("ERROR", entity + " : " + reportingName, 
            "Exception in ODataStatJco3 addOneMetrics method "+e.getMessage()); 
}

} 

/**
 * Reads a few fields and passes the row on to addOneMetrics. These casts and the toString on
 * position 24 run outside addOneMetrics's catch. A null at 24 or a non-String value therefore ends
 * the whole collection in collectDataFromSAP's handler.
 */
void addMetrics(ArrayList items, String type) {
    
	String ServiceName = (String) items.get(2);
	String Namespace = (String) items.get(3);
	String EntityType = (String) items.get(6);
	String currUser = (String) items.get(21);
	items.get(24).toString();
	
	addOneMetrics(items, type);
}

/**
 * Adds newValue to a numeric field, rounding to two decimals. An absent field takes newValue, and
 * a field of 0 or more is summed, e.g. 2.0 plus 1 gives 3.0. A negative field, such as the -5
 * marker, is replaced, so -5 plus 1 gives 1.0.
 */
void incrementField(Hashtable metricsTbl, String field, double newValue) {
    
    Double dblValueSaved = null;
    double dblValue = 0;

    // A stored value that is not a Double throws ClassCastException here.
    Double existing = (Double) metricsTbl.get(field);
    
    // negative values are only accepted as the -5 "not available" marker, and only for an empty field
    if (newValue < 0) {
        // Negative increments change nothing, except that -5 goes into an absent field; other
        // negatives are only reported.
        if (newValue != -5) {
            printOut("ERROR !!!! TRYING TO INCREMENT WITH NEGATIVE VAL NOT -5. fieldName = " +field+", Val = " + newValue + " tbl = " + metricsTbl);
        } else if (existing == null) {
            metricsTbl.put(field, new Double (roundDouble(newValue, 2)));
        }
        return;
    }
    
    if (existing == null) {
        dblValueSaved = new Double (newValue);
        
    } else if (existing >= 0) {
        // Sum the values
        dblValue = newValue + (existing.doubleValue());

        dblValueSaved = new Double (dblValue);
        
    } else {
        // newvalue is now the base value for incrementing
        dblValueSaved = new Double (newValue);
    }

    // Each stored result is a new Double object, so it is never the NADbl instance itself even
    // when the value is -5.
    metricsTbl.put(field, new Double (roundDouble(dblValueSaved.doubleValue(), 2)));
    
}

/**
 * Returns the drill-down list ddField, such as TotalResTime_DD, for one namespace#service#entity
 * key from the last service-mode run. Returns null when the thisServer table is empty (for example
 * after a user-mode run), when the key is absent or when the table lacks that field. The list
 * returned is the one held in the table, not a copy.
 */
public ArrayList getServDDLists(String service,String ddField) {
    // Locks on the thisServer object, which the other drill-down getters also lock on.
    synchronized(thisServer) {
    String currServ = null;
    
    Hashtable servTbl = (Hashtable) ht_servers.get(thisServer);
    Hashtable userTbl = null;
    
    if (servTbl == null || servTbl.size() == 0)
    {
        printOut("getUserDDLists usersTbl is empty. Processing service name  " + currServ + " and ddField " + ddField);
        return null;
    }
    
        currServ =  service;
        
     printOut("Got data for service name " +currServ);
        
     userTbl = (Hashtable) servTbl.get(currServ);
     
     if (userTbl == null || userTbl.size() == 0) {
    	 printOut("getUserDDLists userTbl is empty for service name  " + currServ + " and ddField " + ddField);
         return null;
     }
    
     ArrayList ddList = (ArrayList) userTbl.get(ddField);
     
     if (ddList == null) {
         printOut("getUserDDLists : No ddList found for service name  " + currServ + " and ddField " + ddField);
         return null;
     }

        return ddList;
    } // synchronized block 

}

/**
 * Same lookup over ht_users for a user id. For ALL it returns null with TotalResTime_DD, since the
 * ALL table holds only the names in finalMetricsList.
 */
public ArrayList getUserDDLists(String user,String ddField) {
    synchronized(thisServer) {
    String currUser = null;
    
    Hashtable usersTbl = (Hashtable) ht_users.get(thisServer);
    Hashtable userTbl = null;
    
    if (usersTbl == null || usersTbl.size() == 0)
    {
        printOut("getUserDDLists usersTbl is empty. Processing user " + currUser + " and ddField " + ddField);
        return null;
    }
    
        currUser = user;
        
     printOut("Got data for user " +currUser);
        
     userTbl = (Hashtable) usersTbl.get(currUser);
     
     if (userTbl == null || userTbl.size() == 0) {
    	 printOut("getUserDDLists userTbl is empty for user " + currUser + " and ddField " + ddField);
         return null;
     }
    
     ArrayList ddList = (ArrayList) userTbl.get(ddField);
     
     if (ddList == null) {
         printOut("getUserDDLists : No ddList found for user " + currUser + " and ddField " + ddField);
         return null;
     }

        return ddList;
    } // synchronized block 

}

/**
 * The same lookup as getUserDDLists, differing only in its log text.
 */
public ArrayList getDDLists(String user,String ddField) {
    synchronized(thisServer) {
    String currUser = user;

    Hashtable usersTbl = (Hashtable) ht_users.get(thisServer);
    Hashtable userTbl = null;
    
    if (usersTbl == null || usersTbl.size() == 0)
    {
        printOut("getUserDD usersTbl is empty. Processing user " + currUser + " and ddField " + ddField);
        return null;
    }
        
     userTbl = (Hashtable) usersTbl.get(currUser);
     
     if (userTbl == null || userTbl.size() == 0) {
    	 printOut("getUserDD userTbl is empty for user " + currUser + " and ddField " + ddField);
         return null;
     }
    
     ArrayList ddList = (ArrayList) userTbl.get(ddField);
     
     if (ddList == null) {
         printOut("getUserDD : No ddList found for user " + currUser + " and ddField " + ddField);
         return null;
     }

        return ddList;
    } // synchronized block 

}

/**
 * Prints every table in entityHT under its key. The entity parameter is used only in the heading
 * and hides the field of the same name.
 */
void printMeasForEntity(Hashtable entityHT, String entity) {

    printOut ("Printing measures for all "+entity);
    Hashtable tbl = null;
    
    String measure = null;
    
    Enumeration en = entityHT.keys();
    
    while (en.hasMoreElements()) {
        measure = (String) en.nextElement();

        printOut("printing measures for "+measure);

        tbl = (Hashtable) entityHT.get(measure);
        
        printOneTbl(tbl);
    }

}

/**
 * Prints the finalMetricsList metrics, numbered from 1 in that order; a metric the table lacks
 * prints as null.
 */
void printOneTbl(Hashtable measures) {
    
    String measure = null;
    
    for (int j = 0; j < finalMetricsList.size(); j++) {
        measure = (String) finalMetricsList.get(j);
        
        printOut((j+1) + ".) " + measure + " = " + measures.get(measure));
    }

}

public void updateTCodeDesc(String TCode) {
    // Lookup and store happen under TCodeMapSync so concurrent callers do not interleave on
    // ht_TCodeMap.
    synchronized (TCodeMapSync) {
        
        String desc = null;
        
        desc = lookupTCodeDesc(TCode);
        
        // Without a description the code itself is stored, so a code with no text is still cached;
        // with one, the entry reads e.g. XY01 - Display.
        if (desc == null) {
            desc = TCode;
        }
        else {
            desc = TCode + " - " + desc;
        }
        
        // Add the result, whether it's an exception or not
        // to the hashtable
        ht_TCodeMap.put(TCode, desc);
    
    } // synchronized block
}

/**
 * Reads the TTEXT column of TSTCT for the code in language E and returns the first row's value, or
 * null when no row matches.
 */
String lookupTCodeDesc(String TCode) {
    
    String desc = null;
    
    // The single condition string is the whole filter; a code A'B is sent as 'A''B', and a null
    // code is sent as the text null.
    ArrayList al = new ArrayList();
    // quotes are doubled so the code cannot end the literal
    al.add("SPRSL = 'E' AND TCODE = '"+String.valueOf(TCode).replace("'", "''")+"'");
    
    // getTblData must return a list, not null, for the size check below.
    ArrayList arr = getTblData("TSTCT","TTEXT",al);
    
    if (arr.size() == 0) {
        return null;
    }
    
    // Position 0 of the first row holds TTEXT, the only column requested.
    desc = (String) ((ArrayList) arr.get(0)).get(0);
    
    printOut("Looked up description for Tcode " + TCode + " to be '" +desc+"'");
    
    return desc;
}

/**
 * Fills the cache through updateTCodeDesc only when getTCodeDesc has nothing, then reads it back.
 */
String descOfTCode(String TCode) {

    if (getTCodeDesc(TCode) == null) {
        updateTCodeDesc(TCode);
    }
    
    return getTCodeDesc(TCode);
}

/**
 * Command-line entry: the value after -password is replaced by EgCrypt.decrypt of it before the
 * arguments reach the constructor, then one user-mode collection runs. A -password with no
 * following argument makes args[i+1] throw ArrayIndexOutOfBoundsException.
 */
public static void main(String[] args) {
    
	for(int i=0;i<args.length;i++)
		if(args[i].equalsIgnoreCase("-password"))
			{
				args[i+1]=EgCrypt.decrypt(args[i+1]);
				break;
			}
	ODataStatJco3Base ricsUser = new ODataStatJco3Base(args);
	
	// The returned table is not printed here; the printOut in collectDataFromSAP shows the user
	// output.
	ricsUser.getData("user");
}
}
