/*
 * Collects OData gateway request statistics from the /IWFND/SU_STATS table over the last measure
 * period and condenses them into per-user or per-service metric tables kept per server. getData
 * allows one collection at a time per target host; collectDataFromSAP then reads the table five
 * times with one time-window filter, joins the reads on MANDT and ID into 25-field rows, and hands
 * each row through addMetrics to addOneMetrics. addOneMetrics keeps running averages, per-minute
 * rates, operation and device counts, and a detail list for each user id or
 * namespace#service#entity key. In user mode the per-user tables are then summed and averaged into
 * an "ALL" entry, and the result is stored in the static ht_users or ht_servers under thisServer,
 * where the DD list getters read it. Transaction code descriptions are looked up from TSTCT and
 * cached in ht_TCodeMap.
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

public class ODataStatJco2Base extends AsAbapTblJco2Base
{
	/**
	 * Measure period in seconds multiplied by the server's CPU count, set once in the constructor;
	 * for example 300000 ms on 4 CPUs gives 1200.0.
	 */
	double totalTime= 0.0;
	Hashtable ht_userData = new Hashtable();
	protected Hashtable ht_prevGuiNetTimes = null;
	/**
	 * Maps each target host to its own lock String; getData creates entries while holding
	 * syncString, so threads racing for a new host end up sharing one lock object.
	 */
	private static Hashtable syncHash = new Hashtable();
	private static Hashtable ht_lastTime = new Hashtable();
	/**
	 * Marker for a value that is not available: incrementField stores -5 only on an absent field,
	 * and the ALL aggregation does not add it into sums.
	 */
	public static final Double NADbl = new Double(-5d);
	public static final Double initDbl = new Double(0d);
	/**
	 * Built with new String so the monitor is a distinct object and not the pooled "SAP" literal
	 * that other code could also lock on.
	 */
	private static final String syncString = new String("SAP");
	private static final String syncString2 = new String("SAP");
	/**
	 * Columns of the main /IWFND/SU_STATS query in this order; collectDataFromSAP reads result
	 * rows by these positions, 0 being MANDT and 18 being USERID.
	 */
	public static final ArrayList stepColsList =new ArrayList();
	/**
	 * Every metric name mapped to the NADbl marker.
	 */
	protected static final Hashtable dummyMeasTbl = new Hashtable();
	/**
	 * Metric names in a fixed order; drives the ALL aggregation in collectDataFromSAP and the
	 * numbered output of printOneTbl.
	 */
	protected static final ArrayList finalMetricsList=new ArrayList();
	protected static final ArrayList dummyMeasuresList = new ArrayList();
	/**
	 * Static and shared by all instances: thisServer maps to the latest service-mode table, whose
	 * keys are namespace#service#entity.
	 */
	protected static Hashtable ht_servers = new Hashtable();
	/**
	 * User-mode counterpart of ht_servers: thisServer maps to a table keyed by user id plus the
	 * "ALL" entry.
	 */
	protected static Hashtable ht_users =new Hashtable();
	/**
	 * Per-instance working tables of the current collection; collectDataFromSAP replaces both with
	 * empty ones before each run.
	 */
	Hashtable ht_ODataUserList=new Hashtable();
	Hashtable ht_ODataServList=new Hashtable();
	/**
	 * Threshold for the GWTOTAL filter; the default 0 leaves the filter off.
	 */
	double dblResptime=0;
	/**
	 * Measure period in whole minutes and the divisor of every rate; it stays 0 for periods under
	 * one minute, which skips all rate updates.
	 */
	int MeasurePeriodMin=0;	
	/**
	 * Shared by all instances, so every use locks on it, as SimpleDateFormat is not thread-safe.
	 */
	public static SimpleDateFormat utcDtFrmt = new SimpleDateFormat("yyyyMMddHHmmss");
	static
	{
		// The window bounds in the WHERE clause are written in UTC, so the formatter is pinned to
		// UTC rather than the JVM's zone.
		utcDtFrmt.setTimeZone(TimeZone.getTimeZone("UTC"));

		
		stepColsList.add("MANDT");
		stepColsList.add("ID");
		stepColsList.add("SERVICE_NAME");
		stepColsList.add("NAMESPACE");
		stepColsList.add("VERSION");
		stepColsList.add("OPERATION");
		stepColsList.add("ENTITY_TYPE");
		stepColsList.add("GWTOTAL");
		stepColsList.add("GWHUB");
		stepColsList.add("GWRFCOH");
		stepColsList.add("GWBE");
		stepColsList.add("GWAPP");
		stepColsList.add("GWNONGW");
		stepColsList.add("GWBEWAIT");
		stepColsList.add("GWAPPSUM");
		stepColsList.add("REQUEST_SIZE");
		stepColsList.add("RESPONSE_SIZE");
		stepColsList.add("NUM_ENTRIES");
		stepColsList.add("USERID");
		
		dummyMeasTbl.put("TotalResTime",NADbl);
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
		
		for (int i=0;i<29;i++)
		{
			dummyMeasuresList.add(NADbl);
		}
	}
	/**
	 * Returns the moment counter milliseconds before now as yyyyMMddHHmmss in UTC; counter 0
	 * yields the upper bound of the query window and measurePeriod its lower bound.
	 */
	private String currentUTCTimeStampString(long counter)
	  {
		Date current =new Date();
		current.setTime(current.getTime()-counter);
	    String utcString;
	    synchronized (utcDtFrmt)
	    {
	    	utcString = utcDtFrmt.format(current);
	    }
	    printOut(" DEBUG  : UTC Time stamp  :" + utcString);
	    return utcString;
	  }
	
	/**
	 * Joins stepColsList with commas into the field list for getTblData, giving
	 * "MANDT,ID,SERVICE_NAME,...,USERID"; the last column is appended after the loop so there is
	 * no trailing comma.
	 */
	private String getFldCSV()
	{
		StringBuffer sb = new StringBuffer();
		int i;
		for (i=0;i<stepColsList.size()-1;i++)
		{
			sb.append((String)stepColsList.get(i)).append(",");
		}
		sb.append((String)stepColsList.get(i));
		printOut("DEEP DEBUG : fields CSV is " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Indexes the rows of a getTblData result by "MANDT#ID" built from their first two columns;
	 * when two rows share a key, the later one replaces the earlier.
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

	/** Creates new ODataStatJco2Base */
    public ODataStatJco2Base(String[] argv)
    {
	    super(argv);
	    isDynamicInfoTest = true;
	    printOut("Measure period is "+measurePeriod);
	    // Example: a measurePeriod of 300000 with 4 CPUs in ht_NumCPUs for thisServer gives
	    // 300000*4/1000 = 1200.0.
	    totalTime = (double) measurePeriod*((Integer) ht_NumCPUs.get(thisServer)).intValue()/1000D;
	    printOut("Total measure period is "+totalTime);
	    ht_ODataServList = new Hashtable();
	    ht_ODataUserList = new Hashtable();
   	    
	 String valueForParam = getValueForParam("Response_Time");
	 
   	// A missing or empty Response_Time parameter leaves dblResptime at 0, which disables the
   	// response-time filter in collectDataFromSAP.
   	if (valueForParam!=null && !valueForParam.equals(""))
   	{
    	   // Double.valueOf throws on a non-numeric value, and the constructor does not catch it,
    	   // so object creation fails.
    	   dblResptime=Double.valueOf(valueForParam);
    	  
    	}
    }

    /** collects the statistics and returns the table for the given type ("user" or "service") */
    Hashtable getData(String type)
	{
    	try{
    	long lstTime = 0;
    	long curTime = System.currentTimeMillis();
    	int cntr = 0;
    	Object errObj = null;
      	// Double-checked lookup: a plain get first, then a second get under syncString, so only
      	// the first thread to see a new host creates its lock entry.
      	String syncStr = (String) syncHash.get(targetHost);
  		if (syncStr==null)
  		{
  			synchronized (syncString)
  			{
	  			syncStr = (String) syncHash.get(targetHost);
	  			if (syncStr==null)
	  			{
	  				syncHash.put(targetHost,new String(targetHost));
	  				syncStr = (String) syncHash.get(targetHost);
	  			}
  			}
  		}

  		synchronized (syncStr)	 // One collection at a time per target host
  		{
		      // The cast binds to measurePeriod before the division, so the result is truncated
		      // whole minutes: 90000 ms gives 1 and 59999 ms gives 0.
		      MeasurePeriodMin=(int) measurePeriod/(1000 * 60);
			  collectDataFromSAP(type);
		      // The type is matched ignoring case; any other value still runs a full collection
		      // and then returns null.
		      if (type.equalsIgnoreCase("user"))
		      {
			  printOut("type1="+type);
			  return (Hashtable)ht_users.get(thisServer);
		      }
		      else  if (type.equalsIgnoreCase("service"))
		      {
			  printOut("type2="+type);
			  return  (Hashtable)ht_servers.get(thisServer);
		      }
	  	      else
		      {
		      printOut("type3="+type);
		      
		      return null;
	  	      }
  		}
    	}
		catch(Exception e) {
		// Any exception from the collection or the casts ends here and the caller gets null.
		printOut("Exception in OdataStatJco getData method "+e.getMessage());
		return null;
		}
    
	}

    boolean collectDataFromSAP(String type)	{
    	try{   		
    		// Empty tables are installed first, so a collection that fails before its final put
    		// leaves an empty table for this server instead of the previous run's data.
    		ht_users.put(thisServer,new Hashtable());
    		ht_servers.put(thisServer, new Hashtable());
    		ht_ODataServList = new Hashtable();
    		ht_ODataUserList =new Hashtable();
    		ArrayList whereConditionArray = new ArrayList();
    		getDefaultTimeZone();
    		// fVal is now and tVal is now minus the measure period, so the WHERE clause selects
    		// rows from tVal up to fVal.
    		String fVal = currentUTCTimeStampString(0);
    		String tVal = currentUTCTimeStampString(measurePeriod);
    		whereConditionArray.add("TIMESTAMPL >= '"+tVal+".0000000' ");
    		whereConditionArray.add("AND TIMESTAMPL <= '"+fVal+".0000000' ");
    		// This filter is added only for a positive parameter. It compares GWTOTAL
    		// against the configured Response_Time value.
    		if (dblResptime > 0) {
    			whereConditionArray.add("AND GWTOTAL > '"+dblResptime+"' ");
			 }
    		printOut("Trying to fetch records from : "+ tVal +" To " + fVal);
    		String lastTime =fVal;
    		// The five reads below use the same table and WHERE clause, and the loop further down
    		// joins them by MANDT and ID. A row missing from any of the other reads is skipped.
    		ArrayList clntList = getTblData("/IWFND/SU_STATS",getFldCSV(),whereConditionArray);
    		ArrayList expList = getTblData("/IWFND/SU_STATS","MANDT,ID,EXPAND_STRING",whereConditionArray);
    		ArrayList batchIDList = getTblData("/IWFND/SU_STATS","MANDT,ID,BATCH_OPS",whereConditionArray);
    		ArrayList formatType = getTblData("/IWFND/SU_STATS","MANDT,ID,FORMAT_TYPE,CONSUMER_TYPE",whereConditionArray);
    		ArrayList ipaddress = getTblData("/IWFND/SU_STATS","MANDT,ID,REQUEST_ADDRESS,TIMESTAMPL",whereConditionArray);
    		Hashtable expById = indexById(expList);
    		Hashtable batchById = indexById(batchIDList);
    		Hashtable formatById = indexById(formatType);
    		Hashtable ipById = indexById(ipaddress);
    		 
    		ArrayList finalList=new ArrayList();
    		// Each main row becomes a 25-field row: main columns 0 to 6, expand string, batch ops,
    		// the timing and size columns, format type, entries, user id, consumer type, request
    		// address and timestamp; addOneMetrics reads these exact positions.
    		for(int i=0;i<clntList.size();i++)
    		{
	        ArrayList l1 = new ArrayList();
	        ArrayList row = (ArrayList)clntList.get(i);	
	        String rowKey = row.get(0)+"#"+row.get(1);
	        if (!expById.containsKey(rowKey) || !batchById.containsKey(rowKey) || !formatById.containsKey(rowKey) || !ipById.containsKey(rowKey))
	        	continue;
	        l1.add(row.get(0));//mandt
	        l1.add(row.get(1));//id
	        l1.add(row.get(2));//servicename
	        l1.add(row.get(3));//namespace
	        l1.add(row.get(4));//version
	        l1.add(row.get(5));//operation
	        l1.add(row.get(6));//entitytype
	        ArrayList exparray =(ArrayList) expById.get(rowKey);
	        l1.add(exparray.get(2));//expandstring
	        ArrayList batchArray =(ArrayList) batchById.get(rowKey);
	        l1.add(batchArray.get(2));//batchops
	        l1.add(row.get(7));//gwtotal
	        l1.add(row.get(8));//gwhub
	        l1.add(row.get(9));//gwrfcoh
	        l1.add(row.get(10));//gwbe
	        l1.add(row.get(11));//gwapp
	        l1.add(row.get(12));//gwnongw
	        l1.add(row.get(13));//gwbewait
	        l1.add(row.get(14));//gwappsum
	        l1.add(row.get(15));//request size
	        l1.add(row.get(16));//response size
	        ArrayList formattype =(ArrayList) formatById.get(rowKey);
	        l1.add(formattype.get(2));//format type
	        l1.add(row.get(17));//num entries
	        l1.add(row.get(18));//user id
	        l1.add(formattype.get(3));//consumer type
	        ArrayList ipaddressArry =(ArrayList) ipById.get(rowKey);
	        l1.add(ipaddressArry.get(2));//request address
	        l1.add(ipaddressArry.get(3));//Timestamp string
	    
	        finalList.add(l1);
    		}
           	System.out.println("new arrlis "+finalList);
    		
    		  // Each joined row updates the user or service tables; a row whose processing throws
    		  // inside addOneMetrics is logged there and the loop goes on.
    		  for(int i=0;i<finalList.size();i++)
              {
              addMetrics((ArrayList)finalList.get(i),type);
              }
             
             if (type.equalsIgnoreCase("user"))
             {
        		Enumeration userEnum = ht_ODataUserList.keys();
    			String U=null;
    			Hashtable toPutHT = null;
    			ArrayList tocolList = null;
    			ArrayList fromcolList = null;
    			Double toTime = null;
    			Double toAvgTime = null;
    			Double fromTime = null;
    			double numUsers =0;
     			// numUsers counts every user table folded into ALL, the ALL key itself excluded,
     			// and becomes the divisor of the averages below.
     			while (userEnum.hasMoreElements())
                {
                    U = (String)userEnum.nextElement();
                    printOut("Got data for user "+U);
                    Hashtable userTbl =(Hashtable)ht_ODataUserList.get(U);
                   // ALL is skipped so that its own sums are not added into themselves when the
                   // enumeration reaches it.
                   if (U.equals("ALL"))
				    continue;
                    // sum up every user's metrics into the "ALL" entry
                    for(int i=0;i<finalMetricsList.size();i++)
                    {
				    Double temp=(Double)userTbl.get(finalMetricsList.get(i));
				    Hashtable toCompareTbl =(Hashtable) ht_ODataUserList.get("ALL");
					if (toCompareTbl==null) {
					    toCompareTbl = new Hashtable();
					}
					ht_ODataUserList.put("ALL",toCompareTbl);
					// Regular values add to the running sum, for example 100 and then 300 give
					// 400; a marker value only carries the existing sum forward, or stores the
					// marker when no sum exists yet.
					if (temp!=NaDbl) {
					    if (toCompareTbl.containsKey(finalMetricsList.get(i))) {
						temp=temp+(Double)toCompareTbl.get(finalMetricsList.get(i));
					    }
					    toCompareTbl.put(finalMetricsList.get(i),temp);
					}else if (temp==NaDbl) {
				    	if (toCompareTbl.containsKey(finalMetricsList.get(i))) {
						temp=(Double)toCompareTbl.get(finalMetricsList.get(i));
                    	    }
                    	    toCompareTbl.put(finalMetricsList.get(i),temp);
                    	}
                    }
                    numUsers++;
                }
                 // turn the sums of the "ALL" entry into averages per user
                 Hashtable userTbl=(Hashtable)ht_ODataUserList.get("ALL");
                 // Null when no user rows were collected, in which case no averaging runs.
                 if (userTbl!=null)
                 {
					for(int i=0;i<finalMetricsList.size();i++)
					{	
					   Double temp=(Double)userTbl.get(finalMetricsList.get(i));
					   if (temp!=NaDbl)
					   {
					       // Example: a TotalResTime sum of 400 over 2 users is divided to 200.0;
					       // marker entries are left as they are.
					       Double newTemp = roundDouble((temp.doubleValue()/numUsers),2);
					       userTbl.put(finalMetricsList.get(i),newTemp);
					   }
					    
					}
				}
      		   // ALL sits beside the per-user tables in the table that getData("user") returns.
      		   ht_users.put(thisServer,ht_ODataUserList);
                 printOut("user output :"+ ht_users);
             }
             else
             {
            	   ht_servers.put(thisServer,ht_ODataServList);
            	   printOut("service output :"+ ht_servers);
             }
             return true;
		}
		catch(Exception e) {
		// getData ignores this flag and returns whatever table is stored for thisServer, which is
		// the empty one from the start when the failure came before the final put.
		printOut("Exception in OdataStatJco2 collectdatafromsap method "+e.getMessage());
		logToErrorFile("ERROR",entity+" : "+reportingName,"Exception in ODataStatJco2 collectdatabysap method "+e.getMessage());
		return false;  
		}
   }
    
    /**
     * Folds one joined row into the table for its user id in user mode or its
     * namespace#service#entity key in service mode: the first row for a key seeds every metric,
     * later rows update running averages, counts and per-minute rates, and every row adds a detail
     * entry to TotalResTime_DD.
     */
    void addOneMetrics(ArrayList cvals,String type){
    	  try{
          Object errObj;
          String strVal;
          ArrayList lst = new ArrayList();
          String mandt=(String) cvals.get(0);
          String gwID=(String) cvals.get(1);
          String SrcServName=(String)cvals.get(2);
          String NameSpace=(String) cvals.get(3);
          String version = (String) cvals.get(4);
          String operation=(String)cvals.get(5);
          String entitytype = (String)cvals.get(6);
          String ExpandString=(String)cvals.get(7);
          String batchOps = (String)cvals.get(8);
          cvals.get(9).toString(); // GWTOTAL is not used
          String gwHub = cvals.get(10).toString();
          String gwRfcOH = cvals.get(11).toString();
          String gwBe = cvals.get(12).toString();
          String gwApp = cvals.get(13).toString();
          String gwNonGW=cvals.get(14).toString();
          String gwBeWait = cvals.get(15).toString();
          String gwAppSum = cvals.get(16).toString();
          String reqSize = cvals.get(17).toString();
          String resSize = cvals.get(18).toString();
          String formattype = (String) cvals.get(19);
          String numRec = (String) cvals.get(20);
          String UserId = (String)cvals.get(21);
          String consumerType = (String) cvals.get(22);
          String reqURL = (String) cvals.get(23);
          // Cuts the timestamp at its last dot; a value without a dot makes substring throw, and
          // the catch at the end logs it and drops the row.
          String timeString = cvals.get(24).toString().substring(0,cvals.get(24).toString().lastIndexOf("."));
          
          String reqURLFinal="";
          // Example: a request address "/Orders?$expand=Items" is cut before "expand" to
          // "/Orders?$" and rebuilt as "/Orders?$expand=" plus the EXPAND_STRING column.
          if(reqURL.contains("expand"))
          {
          	String s = reqURL.substring(0,reqURL.indexOf("expand"));
          	reqURLFinal=s+"expand="+ExpandString;
          	 
          }
          else
          {
          	if(!ExpandString.equals(""))
          		{
          			reqURLFinal=reqURL+"expand="+ExpandString;
          		}
          	else
          	{
          		reqURLFinal=reqURL;
          	}
          }
       
          // The date is built from fixed character offsets of the yyyyMMddHHmmss layout: chars
          // 6–7, then 4–5, then the year in chars 0–3. Hour is chars 8–9, minute 10–11, and
          // seconds run from char 12 to the end.
          // Any change to the timestamp layout shifts all of these.
          String dayStr = timeString.substring(6, 8)+"/"+timeString.substring(4, 6)+"/"+timeString.substring(0, 4);
          String hourStr = timeString.substring(8, 10);
          String minStr = timeString.substring(10, 12);
          String secStr=timeString.substring(12);
                               
          printOut("addOneMetrics method,current timestamp :"+dayStr+ " " +hourStr +":" +minStr +":" +secStr);
          
          //Calcuations performed for SAP Meatics
          // OData Framwork Time
		  Double odataFrwrk= roundDouble(Double.valueOf(gwHub),2) + roundDouble(Double.valueOf(gwBe),2)+roundDouble(Double.valueOf(gwRfcOH),2);
            // OData total response time
		  Double odataBackEnd=roundDouble(odataFrwrk,2)+roundDouble(Double.valueOf(gwApp),2)+roundDouble(Double.valueOf(gwNonGW),2);
            // OData FrameWork Over Head
		  Double frmwkOvrhd= (roundDouble(odataFrwrk/odataBackEnd,2))*100;
           // Backend wait and application sum time
          Double backEndWait = Double.valueOf(gwBeWait);
          Double appSumTime = Double.valueOf(gwAppSum);
		   // lst is the detail row: user mode starts with namespace, service and entity type,
		   // service mode with the user id, so the total response time lands at index 7 or 5
		   // respectively.
		   if (type.equalsIgnoreCase("user")) {
		   lst.add(NameSpace);
	       lst.add(SrcServName);
		   lst.add(entitytype);
		}
		else
		{
		 lst.add(UserId);
		 }
		  
		 // This happens after lst was filled, so only the grouping key sees "No entity"; the
		 // user-mode detail row keeps the empty value.
		 if(entitytype.equalsIgnoreCase("")){
		  entitytype="No entity";
      }
      String key=null;	
	  key=NameSpace+"#"+SrcServName+"#"+entitytype;
	   
	    // consumerType is parsed as a User-Agent string with the UserAgentUtils library; each part
	    // the parser cannot supply is written as "-".
	    UserAgent ua1 = UserAgent.parseUserAgentString(consumerType);
	    String browsermajorversion="";
	   	if(ua1.getBrowserVersion()!=null)
	   	{
	   		browsermajorversion=ua1.getBrowserVersion().getMajorVersion();
	   	}
	   	else
	   	{
	   		browsermajorversion="-";
	   	}
	   		
	   	Browser browser = null;
	   	String osName="";
	   	String browserName="";
	   	String browserType="";
	   	String browserRender="";
	   	String deviceType=""; String devicevendor="";
	   	if(ua1.getBrowser()!=null)
	   	{
	   		browser = ua1.getBrowser();
	   		if(browser.getBrowserType()!=null)
		 		browserType=browser.getBrowserType().getName();
	   		else
		   		browserType="-";
		 	if(browser.getName()!=null)
		 		browserName=browser.getName();
	   		else
		 		browserName="-";
		 	 if(browser.getRenderingEngine()!=null)
		 		browserRender=browser.getRenderingEngine().name();
	   		else
		 		browserRender="-";
		    
	   	}
	   	else
	 	{
	   		browserType="-";
	 		browserName="-";
	 		browserRender="-";
	 		
	 	}
	   	// browserName ends up as name;type;engine;major; including a trailing semicolon.
	   	browserName=browserName+";";
	    browserName=browserName+browserType+";";
	    browserName=browserName+browserRender+";";
	    browserName=browserName+browsermajorversion+";";
	    OperatingSystem os =ua1.getOperatingSystem();
	     
		 if(ua1.getOperatingSystem()!=null)
		 {
			 osName=os.getName();
			 if(os.getDeviceType()!=null)
			 {
				 deviceType=os.getDeviceType().getName();
			 }
			 else
			 {
				 deviceType="-";
			 }
			 
		 }
		 
		 else
		 {
			 osName="-";
			 deviceType="-";
		 }
		 
		  // Sizes arrive in bytes and are divided by 1000, so 2500 becomes 2.5.
		  Double requestKB = Double.valueOf(reqSize)/1000;
          Double responseKB = Double.valueOf(resSize)/1000;
         lst.add(dayStr+" "+hourStr +":" +minStr +":" +secStr);// Time & Date
         lst.add(reqURLFinal);// Request URL with expand string
         lst.add(operation);// Operation
         lst.add(batchOps);// Batch OPS
         lst.add(odataBackEnd);// total response time
         lst.add(gwApp);// OData Application Time
         lst.add(gwNonGW);// non gateway time
         lst.add(odataFrwrk);// OData FrameWork Time
         lst.add(gwHub);//  HUb Overhead
         lst.add(gwBe);// OData Back End Time
         lst.add(gwRfcOH);// RFC overhead
         lst.add(requestKB);// Request Size, Convert from bytes to KB
         lst.add(responseKB);// Response Size, Convert from bytes to KB
         lst.add(numRec);// NumEntries
         lst.add(deviceType);// device type
         lst.add(mandt);
         lst.add(formattype);
         lst.add(browserName);
         lst.add(version);
		 Hashtable uniqueTbl=null;

       // User mode groups by user id and service mode by the namespace#service#entity key.
       if (type.equalsIgnoreCase("user"))
         uniqueTbl = (Hashtable)ht_ODataUserList.get(UserId);
        else
         uniqueTbl = (Hashtable)ht_ODataServList.get(key);
	
		if (uniqueTbl==null)
		{
			uniqueTbl = new Hashtable();
			// A new table is registered in both working lists, under the user id and under the
			// service key.
			ht_ODataUserList.put(UserId,uniqueTbl);
			ht_ODataServList.put(key,uniqueTbl);
			ArrayList ddLst = new ArrayList();
			
			
			if (type.equalsIgnoreCase("user")){
			// 7 and 5 are the positions of the total response time in lst for the user and service
			// layouts; the last argument is 5 in every call.
			addToSortedList(ddLst,7,lst,5);
			}
		    else{
			addToSortedList(ddLst,5,lst,5);
			}
			
			uniqueTbl.put("TotalResTime",odataBackEnd);	
			uniqueTbl.put("TotalResTime_DD",ddLst);
			uniqueTbl.put("BackEndWait",backEndWait);
			uniqueTbl.put("AppSumTime",appSumTime);
			// TotalRecords is absent on a new table, so incrementField stores 1.
			incrementField(uniqueTbl,"TotalRecords",1);
		
            uniqueTbl.put("ReqRate",0.0);
            uniqueTbl.put("MobileReqRate",0.0);
            uniqueTbl.put("TabletReqRate",0.0);
            uniqueTbl.put("DesReqRate",0.0);
            
            uniqueTbl.put("MobileCount",0.0);
            uniqueTbl.put("TabletCount",0.0);
            uniqueTbl.put("DesCount",0.0);

            // Rates are records per minute, so one record over a 5-minute period gives 0.2; with
            // MeasurePeriodMin at 0 all rates and device counts stay 0.0 and the distinct service
            // or user list is not created here.
            if  (MeasurePeriodMin > 0)
			{
				String minutes = String.valueOf(MeasurePeriodMin);
				uniqueTbl.put("ReqRate",roundDouble(Double.valueOf(new Double(1).doubleValue()/Double.valueOf(minutes).doubleValue()),2));
				
				if(type.equalsIgnoreCase("user")){
					ArrayList ddArrayServ = new ArrayList();
					ArrayList ddArrayserv = new ArrayList();
					ddArrayserv.add(SrcServName);				
					uniqueTbl.put("unqServiceList",ddArrayserv);
				}else{
					ArrayList ddArrayuser = new ArrayList();
					ArrayList ddArrayU = new ArrayList();
					ddArrayU.add(UserId);					
					uniqueTbl.put("unqUserList",ddArrayU);
				}
				
				// Only the device type names Mobile, Tablet and Computer are counted; any other
				// name leaves all three counts at 0.0.
				if(deviceType.equalsIgnoreCase("Mobile"))
				{
					uniqueTbl.put("MobileReqRate",roundDouble(Double.valueOf(new Double(1).doubleValue()/Double.valueOf(minutes).doubleValue()),2));
					uniqueTbl.put("MobileCount", 1.0);
				}
				else
				{				
					uniqueTbl.put("MobileReqRate",0.0);
					uniqueTbl.put("MobileCount",0.0);
				}
				
				if(deviceType.equalsIgnoreCase("Tablet"))
				{
					uniqueTbl.put("TabletReqRate",roundDouble(Double.valueOf(new Double(1).doubleValue()/Double.valueOf(minutes).doubleValue()),2));
					uniqueTbl.put("TabletCount", 1.0);
				}
				else
				{				
					uniqueTbl.put("TabletReqRate",0.0);
					uniqueTbl.put("TabletCount",0.0);
				}
				
				if(deviceType.equalsIgnoreCase("Computer"))
				{
					uniqueTbl.put("DesReqRate",roundDouble(Double.valueOf(new Double(1).doubleValue()/Double.valueOf(minutes).doubleValue()),2));
					uniqueTbl.put("DesCount",1.0);
				}
				else
				{				
					uniqueTbl.put("DesReqRate",0.0);
					uniqueTbl.put("DesCount", 0.0);
				}
			}
		
     		uniqueTbl.put("ReqSize",requestKB);
     		uniqueTbl.put("ResSize",responseKB);
		    uniqueTbl.put("Entries",Double.valueOf(numRec));
            uniqueTbl.put("Frameworktime",odataFrwrk);
            uniqueTbl.put("AppTime",Double.valueOf(gwApp));
            uniqueTbl.put("AppProcessTime",Double.valueOf(gwNonGW));
            uniqueTbl.put("FrameWorkOverHead",frmwkOvrhd);
            uniqueTbl.put("BackendTime",Double.valueOf(gwBe));
            uniqueTbl.put("RFCOverhead",Double.valueOf(gwRfcOH));
            uniqueTbl.put("HubOverhead",Double.valueOf(gwHub));

            // Every operation rate and count starts at zero, and only the one matching this row is
            // raised below.
            uniqueTbl.put("PropOper",0.0);            
            uniqueTbl.put("FeedOper",0.0);				    
		    uniqueTbl.put("EntryOper",0.0);
		    uniqueTbl.put("MetaDataOper",0.0);
		    uniqueTbl.put("FuncOper",0.0);
		    uniqueTbl.put("DocOper",0.0);		    
		    uniqueTbl.put("CreOper",0.0);
		    uniqueTbl.put("BatchOper",0.0);
		    uniqueTbl.put("OtherOper",0.0);
		    
		    
		 	uniqueTbl.put("PropOperCount",0d);
		    uniqueTbl.put("FeedOperCount",0d);
		    uniqueTbl.put("EntryOperCount",0d);
		    uniqueTbl.put("MetaDataOperCount",0d);
		    uniqueTbl.put("FuncOperCount",0d);
		    uniqueTbl.put("DocOperCount",0d);
	        uniqueTbl.put("CreOperCount",0d);
			uniqueTbl.put("BatchOperCount",0d);
		 	uniqueTbl.put("OtherOperCount",0d);
		  	            
            if (MeasurePeriodMin > 0)
		    {
	            String minutes = String.valueOf(MeasurePeriodMin);	            
	            // Matching trims the operation and ignores case; the eight names exclude each
	            // other, and OtherOper takes every operation matching none of them.
	            if (operation.trim().equalsIgnoreCase("create")) {
	            	uniqueTbl.put("CreOper",roundDouble(Double.valueOf(new Double(1).doubleValue()/(Double.valueOf(minutes).doubleValue())),2));
		            incrementField(uniqueTbl,"CreOperCount",1);
				}
		        if (operation.trim().equalsIgnoreCase("read entry")){
		        	uniqueTbl.put("EntryOper",roundDouble(Double.valueOf(new Double(1).doubleValue()/(Double.valueOf(minutes).doubleValue())),2));
		        	incrementField(uniqueTbl,"EntryOperCount",1);
		        }
		        if (operation.trim().equalsIgnoreCase("function")){
		        	uniqueTbl.put("FuncOper",roundDouble(Double.valueOf(new Double(1).doubleValue()/(Double.valueOf(minutes).doubleValue())),2));
		        	incrementField(uniqueTbl,"FuncOperCount",1);
		        }
		        if (operation.trim().equalsIgnoreCase("metadata")){
		        	uniqueTbl.put("MetaDataOper",roundDouble(Double.valueOf(new Double(1).doubleValue()/(Double.valueOf(minutes).doubleValue())),2));
		        	incrementField(uniqueTbl,"MetaDataOperCount",1);
		        }
		        if (operation.trim().equalsIgnoreCase("document")){
		        	uniqueTbl.put("DocOper",roundDouble(Double.valueOf(new Double(1).doubleValue()/(Double.valueOf(minutes).doubleValue())),2));
		        	incrementField(uniqueTbl,"DocOperCount",1);
		        }
		        if (operation.trim().equalsIgnoreCase("read feed")){
		        	uniqueTbl.put("FeedOper",roundDouble(Double.valueOf(new Double(1).doubleValue()/(Double.valueOf(minutes).doubleValue())),2));
		        	incrementField(uniqueTbl,"FeedOperCount",1);
		        }
		        if (operation.trim().equalsIgnoreCase("batch")){ 
		        	uniqueTbl.put("BatchOper",roundDouble(Double.valueOf(new Double(1).doubleValue()/(Double.valueOf(minutes).doubleValue())),2));
		        	incrementField(uniqueTbl,"BatchOperCount",1);
		        }
		        if (operation.trim().equalsIgnoreCase("read property")){

	 				uniqueTbl.put("PropOper",roundDouble(Double.valueOf(new Double(1).doubleValue()/(Double.valueOf(minutes).doubleValue())),2));
	 				incrementField(uniqueTbl,"PropOperCount",1);
	 			}	            
		        if(!operation.trim().equalsIgnoreCase("create") && !operation.trim().equalsIgnoreCase("read entry") && !operation.trim().equalsIgnoreCase("function") && !operation.trim().equalsIgnoreCase("metadata") && !operation.trim().equalsIgnoreCase("document") && !operation.trim().equalsIgnoreCase("read feed") && !operation.trim().equalsIgnoreCase("batch")  && !operation.trim().equalsIgnoreCase("read property")){
		        	uniqueTbl.put("OtherOper",roundDouble(Double.valueOf(new Double(1).doubleValue()/(Double.valueOf(minutes).doubleValue())),2));
		        	incrementField(uniqueTbl,"OtherOperCount",1);
		        }

            }		
    }
		else {
			// Later rows turn each average into (new + old*(n-1))/n with n the updated
			// TotalRecords: an old 100 at n=1 and a new 200 give (200+100)/2 = 150.0.
			if(uniqueTbl != null)
			{ 
				// TotalRecords must be raised before the averages read it, since n-1 in the
				// formula is the count of earlier rows.
				incrementField(uniqueTbl,"TotalRecords",1);
			    Double TotalRecord = (Double) uniqueTbl.get("TotalRecords");
				Double total = (Double) uniqueTbl.get("TotalResTime");
				Double newTotal = roundDouble((odataBackEnd+total*(TotalRecord-1))/(TotalRecord),2);
                uniqueTbl.put("TotalResTime",newTotal);

		       	ArrayList ddLst = (ArrayList) uniqueTbl.get("TotalResTime_DD");
			   if (type.equalsIgnoreCase("user")){			
				addToSortedList(ddLst,7,lst,5); 
			   }
				else{
				 addToSortedList(ddLst,5,lst,5); 
				}
                uniqueTbl.put("TotalResTime_DD",ddLst);
				
				Double BackEnd =(Double)uniqueTbl.get("BackEndWait");
			    Double NewBckEnd = roundDouble((backEndWait+BackEnd*(TotalRecord-1))/(TotalRecord),2);
			    uniqueTbl.put("BackEndWait",NewBckEnd);

                Double APPSum = (Double) uniqueTbl.get("AppSumTime");
                Double NewApp = roundDouble((appSumTime+APPSum*(TotalRecord-1))/(TotalRecord),2);
                uniqueTbl.put("AppSumTime",NewApp);
                
                
                int adcount = 0;
                int asaccount = 0;
                		
	            // Keeps the distinct service names seen per user, or the distinct user ids seen
	            // per service.
	            if (type.equalsIgnoreCase("user")){				
				ArrayList unqServObjects = (ArrayList)uniqueTbl.get("unqServiceList");
				int listSizeServ = unqServObjects.size();
				if(!unqServObjects.contains(SrcServName)){
					unqServObjects.add(SrcServName);
					int endServ = unqServObjects.size();
					uniqueTbl.put("unqServiceList",unqServObjects);
				}
               }
			   else{
						ArrayList unqUserObjects = (ArrayList)uniqueTbl.get("unqUserList");
						int listSizeServ = unqUserObjects.size();
						if(!unqUserObjects.contains(UserId)){
							unqUserObjects.add(UserId);
							int endServ = unqUserObjects.size();
							uniqueTbl.put("unqUserList",unqUserObjects);
						}
			    }

				if  (MeasurePeriodMin > 0)
				{
		            String timeRespString =String.valueOf(MeasurePeriodMin);
		            Double minuteResp = Double.valueOf(timeRespString);
		            // The rate is the full record count over the period, so the third record
		            // within 5 minutes gives 3/5 = 0.6.
		            Double newReqRate = roundDouble((new Double(TotalRecord).doubleValue())/minuteResp,2);
					uniqueTbl.put("ReqRate",newReqRate);

					if(deviceType.equalsIgnoreCase("Mobile"))
					{
						// The device rate uses the stored count plus this record, then stores the
						// raised count: a second Mobile record within 5 minutes gives 2/5 = 0.4
						// and a count of 2.0.
						Double newMobileReqRate = roundDouble((((Double) uniqueTbl.get("MobileCount")).doubleValue() + 1)/minuteResp,2);
						uniqueTbl.put("MobileReqRate",newMobileReqRate);
						double data = ((Double) uniqueTbl.get("MobileCount")).doubleValue() + 1;
						uniqueTbl.put("MobileCount", roundDouble(data,2));
					}
					if(deviceType.equalsIgnoreCase("Tablet"))
					{
						Double newTabletReqRate = roundDouble((((Double) uniqueTbl.get("TabletCount")).doubleValue() + 1)/minuteResp,2);
						uniqueTbl.put("TabletReqRate",newTabletReqRate);
						double data2 = ((Double) uniqueTbl.get("TabletCount")).doubleValue() + 1;
						uniqueTbl.put("TabletCount",roundDouble(data2,2));
					}
					if(deviceType.equalsIgnoreCase("Computer"))
					{
						Double newDesReqRate = roundDouble((((Double) uniqueTbl.get("DesCount")).doubleValue() + 1)/minuteResp,2);
						uniqueTbl.put("DesReqRate",newDesReqRate);
						double data3 = ((Double) uniqueTbl.get("DesCount")).doubleValue() + 1;
						uniqueTbl.put("DesCount", roundDouble(data3,2));
					}
				}
				
                Double ReqSize = (Double) uniqueTbl.get("ReqSize");
                Double NewreqSize = roundDouble((requestKB+ReqSize*(TotalRecord-1))/(TotalRecord),2);
    			Double ResSize =(Double)uniqueTbl.get("ResSize");
                Double NewresSize = roundDouble((responseKB+ResSize*(TotalRecord-1))/(TotalRecord),2);
                Double Entries = (Double) uniqueTbl.get("Entries");
                Double NewEntries = roundDouble(((Double.valueOf(numRec)+Entries*(TotalRecord-1))/(TotalRecord)),2);
                uniqueTbl.put("ReqSize",NewreqSize);
                uniqueTbl.put("ResSize",NewresSize);
                uniqueTbl.put("Entries",NewEntries);
			    Double framwrk= (Double) uniqueTbl.get("Frameworktime");
               
                Double NewFramwrk = roundDouble((odataFrwrk+framwrk*(TotalRecord-1))/(TotalRecord),2);               
                Double gwappT= (Double) uniqueTbl.get("AppTime");
                Double NewgwApp = roundDouble((Double.valueOf(gwApp)+gwappT*(TotalRecord-1))/(TotalRecord),2);
                Double AppProcT= (Double) uniqueTbl.get("AppProcessTime");
                Double NewAppP = roundDouble((Double.valueOf(gwNonGW)+AppProcT*(TotalRecord-1))/(TotalRecord),2);
                Double frmwkOVT = (Double) uniqueTbl.get("FrameWorkOverHead");
                Double NewFrmFk = roundDouble((frmwkOvrhd+frmwkOVT*(TotalRecord-1))/(TotalRecord),2);
                uniqueTbl.put("Frameworktime",NewFramwrk );
                uniqueTbl.put("AppTime",NewgwApp);
                uniqueTbl.put("AppProcessTime",NewAppP);
                uniqueTbl.put("FrameWorkOverHead",NewFrmFk );
                
                Double oDbackEnd= (Double) uniqueTbl.get("BackendTime");
                Double NewODbackEnd = roundDouble((Double.valueOf(gwBe)+oDbackEnd*(TotalRecord-1))/(TotalRecord),2);
                Double oDRFCOVRhd = (Double) uniqueTbl.get("RFCOverhead");
                Double NewODRFCOVRhd = roundDouble((Double.valueOf(gwRfcOH)+oDRFCOVRhd*(TotalRecord-1))/(TotalRecord),2);
                Double HubOvrhd = (Double) uniqueTbl.get("HubOverhead");
                Double NewHubOvrhd = roundDouble((Double.valueOf(gwHub)+HubOvrhd*(TotalRecord-1))/(TotalRecord),2);
                
                uniqueTbl.put("BackendTime",NewODbackEnd);
                uniqueTbl.put("RFCOverhead",NewODRFCOVRhd );
                uniqueTbl.put("HubOverhead",NewHubOvrhd );
                

                if (MeasurePeriodMin > 0)
				{
                    String minuteNOC =String.valueOf(MeasurePeriodMin);
                    
                    // Each operation counter is raised first and its rate is then count over
                    // minutes, so a second create within 5 minutes gives 0.4.
                    if (operation.trim().equalsIgnoreCase("create")) {
            		 	incrementField(uniqueTbl,"CreOperCount",1);
            		 	Double newCreOper= Double.valueOf(((Double) uniqueTbl.get("CreOperCount")).doubleValue());
                	 	uniqueTbl.put("CreOper",roundDouble(Double.valueOf(newCreOper.doubleValue()/Double.valueOf(minuteNOC).doubleValue()),2));
                	}
               	 	if (operation.trim().equalsIgnoreCase("read entry")){
                	incrementField(uniqueTbl,"EntryOperCount",1);
                	Double newEntryOper= Double.valueOf(((Double) uniqueTbl.get("EntryOperCount")).doubleValue());
                	uniqueTbl.put("EntryOper",roundDouble(Double.valueOf(newEntryOper.doubleValue()/Double.valueOf(minuteNOC).doubleValue()),2));
               	 	}
                	if (operation.trim().equalsIgnoreCase("function")){
                		incrementField(uniqueTbl,"FuncOperCount",1);
                		Double newFunctOper= Double.valueOf(((Double) uniqueTbl.get("FuncOperCount")).doubleValue());
                		uniqueTbl.put("FuncOper",roundDouble(Double.valueOf(newFunctOper.doubleValue()/Double.valueOf(minuteNOC).doubleValue()),2));
                	}
                	if (operation.trim().equalsIgnoreCase("metadata")){
                		incrementField(uniqueTbl,"MetaDataOperCount",1); 
                		Double newMetaDataOper= Double.valueOf(((Double) uniqueTbl.get("MetaDataOperCount")).doubleValue());
                		uniqueTbl.put("MetaDataOper",roundDouble(Double.valueOf(newMetaDataOper.doubleValue()/Double.valueOf(minuteNOC).doubleValue()),2));
                	}
                	if (operation.trim().equalsIgnoreCase("document")){
                		incrementField(uniqueTbl,"DocOperCount",1);
                		Double newDocOper= Double.valueOf(((Double) uniqueTbl.get("DocOperCount")).doubleValue());
                		uniqueTbl.put("DocOper",roundDouble(Double.valueOf(newDocOper.doubleValue()/Double.valueOf(minuteNOC).doubleValue()),2));
                	}
                	if (operation.trim().equalsIgnoreCase("read feed")){
                		incrementField(uniqueTbl,"FeedOperCount",1);
                		Double newfeedOper= Double.valueOf(((Double) uniqueTbl.get("FeedOperCount")).doubleValue());
                		uniqueTbl.put("FeedOper",roundDouble(Double.valueOf(newfeedOper.doubleValue()/Double.valueOf(minuteNOC).doubleValue()),2));
                	
                	}
                	if (operation.trim().equalsIgnoreCase("batch")){
				 	   incrementField(uniqueTbl,"BatchOperCount",1);
				 	   Double newbatchOper= Double.valueOf(((Double) uniqueTbl.get("BatchOperCount")).doubleValue());
				 	   uniqueTbl.put("BatchOper",roundDouble(Double.valueOf(newbatchOper.doubleValue()/Double.valueOf(minuteNOC).doubleValue()),2));
				 	   
                    }
                	if (operation.trim().equalsIgnoreCase("read property")){
				 	  incrementField(uniqueTbl,"PropOperCount",1);
				 	  Double newPropertyOper= Double.valueOf(((Double) uniqueTbl.get("PropOperCount")).doubleValue());
				 	  uniqueTbl.put("PropOper",roundDouble(Double.valueOf(newPropertyOper.doubleValue()/Double.valueOf(minuteNOC).doubleValue()),2));
				 	}
                	
                	if(!operation.trim().equalsIgnoreCase("create") && !operation.trim().equalsIgnoreCase("read entry") && !operation.trim().equalsIgnoreCase("function") && !operation.trim().equalsIgnoreCase("metadata") && !operation.trim().equalsIgnoreCase("document") && !operation.trim().equalsIgnoreCase("read feed") && !operation.trim().equalsIgnoreCase("batch")  && !operation.trim().equalsIgnoreCase("read property")){
                		incrementField(uniqueTbl,"OtherOperCount",1);
                		Double newOtherOper= Double.valueOf(((Double) uniqueTbl.get("OtherOperCount")).doubleValue());
                		uniqueTbl.put("OtherOper",roundDouble(Double.valueOf(newOtherOper.doubleValue()/Double.valueOf(minuteNOC).doubleValue()),2));
                	}
                                           
			    }
             }            
           }
    }
		catch(Exception eBase) {
			// Failures are logged to the console and the error file and the row is dropped;
			// updates already written to the table for this row stay in place.
			printOut("Exception in ODataStatJco2 addOneMetrics method "+eBase.getMessage());
			logToErrorFile("ERROR",entity+" : "+reportingName,"Exception in ODataStatJco2 addOneMetrics method "+eBase.getMessage());
			
		}

}

    /**
     * Reads a few fields of the row without using them and passes the row unchanged to
     * addOneMetrics, which does the work.
     */
    void addMetrics(ArrayList cvals,String type)
    {
        Hashtable dataRec = new Hashtable();

        Object errObj;
        String strVal; 
	String UserId=(String) cvals.get(2);
	String SrcServName = (String)cvals.get(3);
	String servType=(String)cvals.get(6);
  	String fType = (String) cvals.get(21);
  	cvals.get(24).toString();
  	

	addOneMetrics(cvals,type);
   }

    /**
     * Adds a non-negative val to a stored Double, treating an absent or negative stored value as
     * 0: a stored 3 plus 1 gives 4, a stored -5 marker plus 1 gives 1.
     */
    void incrementField(Hashtable toTbl,String fieldName,double val)
    {
	Double temp = (Double) toTbl.get(fieldName);
	if (val>=0)
	{
	    if (temp==null) {
		val+=0;
	    } else
	    if (temp<0) {
		val+=0;
	    } else
	    if (temp>=0) {
		val+=temp.doubleValue();
	    }
	    toTbl.put(fieldName,new Double(roundDouble(val,2)));
	} else {
	    // -5 is the not-available marker: it is written only when the field is absent and never
	    // overwrites a value; any other negative is only reported.
	    if (val==-5) {
		if (temp==null) {
		    toTbl.put(fieldName, new Double(roundDouble(val,2)));
		}
	    } else {
		printOut("ERROR !!!! TRYING TO INCREMENT WITH NEGATIVE VAL NOT -5. fieldName = "+fieldName+", Val = "+val+" tbl = "+toTbl);
	    }
	}
    }

    /**
     * Under the thisServer monitor, looks up this server's service-mode table, then the entry for
     * serviceName as a namespace#service#entity key, then the list under ddField such as
     * TotalResTime_DD; each missing level yields null.
     */
    public ArrayList getServDDLists(String serviceName, String ddField){  //-- get one datadetails list
        
    	synchronized (thisServer) {
    	  Hashtable usersTbl = (Hashtable) ht_servers.get(thisServer);
			ArrayList ddArray = null;
			String targServ=null;
    		if(usersTbl!=null && usersTbl.size()>0){
			targServ =serviceName;
			printOut("Got data for service name "+targServ);
			Hashtable ht_servTable =(Hashtable)usersTbl.get(targServ);
			if(ht_servTable!=null && ht_servTable.size()>0){
	                	ddArray=(ArrayList)ht_servTable.get(ddField);
	                	if ( null ==ddArray)
	                	{
    					printOut("getUserDDLists : No ddList found for service name  "+targServ +" and ddField "+ddField);
    					return null;
    				}
    		return ddArray;
			}
   				printOut("getUserDDLists userTbl is empty for service name  "+targServ +" and ddField "+ddField);
    				return null;
			}
    		else{
    				printOut("getUserDDLists usersTbl is empty. Processing service name  "+targServ +" and ddField "+ddField);
    				return null;
			}
		}
    }
	/**
	 * Same three-level lookup as getServDDLists, against the user-mode tables in ht_users with
	 * userName as the key.
	 */
	public ArrayList getUserDDLists(String userName, String ddField){  //-- get one datadetails list
        
    	synchronized (thisServer) {
    	  Hashtable usersTbl = (Hashtable) ht_users.get(thisServer);
			ArrayList ddArray = null;
			String targUser=null;
    		if(usersTbl!=null && usersTbl.size()>0){
			targUser =userName;
			printOut("Got data for user "+targUser);
			Hashtable ht_userTable =(Hashtable)usersTbl.get(targUser);
			if(ht_userTable!=null && ht_userTable.size()>0){
	                	ddArray=(ArrayList)ht_userTable.get(ddField);
	                	if ( null ==ddArray)
	                	{
    					printOut("getUserDDLists : No ddList found for user "+targUser +" and ddField "+ddField);
    					return null;
    				}
    		return ddArray;
			}
   				printOut("getUserDDLists userTbl is empty for user "+targUser +" and ddField "+ddField);
    				return null;
			}
    		else{
    				printOut("getUserDDLists usersTbl is empty. Processing user "+targUser +" and ddField "+ddField);
    				return null;
			}
		}
    }
	/**
	 * Performs the same lookup as getUserDDLists against ht_users, using serviceName as the key of
	 * the entry.
	 */
	public ArrayList getDDLists(String serviceName, String ddField){  //-- get one datadetails list

    	synchronized (thisServer) {
    	  Hashtable usersTbl = (Hashtable) ht_users.get(thisServer);
    		if(usersTbl!=null && usersTbl.size()>0){
			ArrayList ddArray = null;
			String targUser=null;
			targUser =serviceName;
			Hashtable ht_userTable =(Hashtable)usersTbl.get(targUser);
			if(ht_userTable!=null && ht_userTable.size()>0){
	                	ddArray=(ArrayList)ht_userTable.get(ddField);
	                	if ( null ==ddArray)
	                	{
    					printOut("getUserDD : No ddList found for user "+targUser +" and ddField "+ddField);
    					return null;
    				}
    		return ddArray;
			}
   				printOut("getUserDD userTbl is empty for user "+targUser +" and ddField "+ddField);
    				return null;
			}
    		else{
    				printOut("getUserDD usersTbl is empty. Processing user "+serviceName +" and ddField "+ddField);
    				return null;
			}
		}
    }

    /**
     * Prints the metric table of every entity in entitiesTbl, one block per key, in the
     * Hashtable's enumeration order.
     */
    void printMeasForEntity(Hashtable entitiesTbl,String entName) {
    	printOut("Printing measures for all "+entName);
        Hashtable measTbl = null;
        String name = null;
        Hashtable procTbl = null;

        Enumeration procEnum = entitiesTbl.keys();
        while (procEnum.hasMoreElements())
    	{
    	    name = (String) procEnum.nextElement();
		    printOut("printing measures for "+name);
		    printOneTbl((Hashtable)entitiesTbl.get(name));
	    }
    }
    
    /**
     * Prints each finalMetricsList metric numbered from 1, such as "1.) TotalResTime = 150.0"; a
     * metric missing from the table prints as null.
     */
    void printOneTbl(Hashtable measTbl) {
        double absVal1=0;
        double absVal2=0;

	    for (int i=0;i<finalMetricsList.size();i++)
	    {
	    	String thisField = (String) finalMetricsList.get(i);
	        printOut((i+1)+".) "+thisField+" = "+measTbl.get(thisField));
	    }
    }

    /**
     * Holds TCodeMapSync for both the lookup and the write, so descriptions are fetched one at a
     * time; the stored text is "CODE - description", or the bare code when TSTCT has no row.
     */
    public  void updateTCodeDesc(String TCode) {
	synchronized (TCodeMapSync) {
		Object errObj = null;
		String tcodeDesc = lookupTCodeDesc(TCode);
		String descForTCode;
		if (tcodeDesc==null) {
		    descForTCode = TCode;
		} else {
		    descForTCode = TCode+" - "+tcodeDesc;
		}
		ht_TCodeMap.put(TCode,descForTCode);
	}
    }

    /** lookup tcode in TSTCT */
    String lookupTCodeDesc(String code)
    {
	Object errObj = null;
	ArrayList whereConditionArray = new ArrayList();

    	// quotes in the code are doubled so they stay inside the literal
    	whereConditionArray.add("SPRSL = 'E' AND TCODE = '"+String.valueOf(code).replace("'","''")+"'");
	

	ArrayList arrlis = getTblData("TSTCT","TTEXT",whereConditionArray); 
    // When several rows match, only the TTEXT of the first is used.
    if (arrlis.size()==0) {
		return null;
	    }
	String tcodeDesc = (String) ((ArrayList)arrlis.get(0)).get(0);
	printOut("Looked up description for Tcode "+code+" to be '"+tcodeDesc+"'");

        return tcodeDesc;
    }

    /**
     * On a cache miss updateTCodeDesc fills ht_TCodeMap, and the result is then read again through
     * getTCodeDesc.
     */
    String descOfTCode(String TCode)
    {
	if (getTCodeDesc(TCode)==null) {
		updateTCodeDesc(TCode);
    	}
	return getTCodeDesc(TCode);
    }

     public static void main(String args[])
    {

	// The argument following -password is replaced with the result of EgCrypt.decrypt before the
	// constructor reads argv; only the first occurrence is handled.
	for (int ii=0;ii<args.length;ii++) {
	    if (args[ii].equalsIgnoreCase("-password")) {
		args[ii+1]=EgCrypt.decrypt(args[ii+1]);
		break;
	    }
	}

	ODataStatJco2Base myobj = new ODataStatJco2Base(args);

	// Runs a single user-mode collection; the returned table is not kept.
	myobj.getData("user"); 
    }

}
