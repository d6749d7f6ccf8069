/*
 * Collects SAP application log statistics over a recent time window and groups them by log object
 * and subobject text. collectDataFromSAP reads BALHDR header rows for the window. getMsgDDList
 * then fetches the single messages of those logs through BAPI_APPLICATIONLOG_GETDETAIL, and
 * addOneMetrics turns each header row into counts, per-minute rates and drill-down row lists,
 * after which every group is summed into an "ALL" entry. Results are stored in the static ht_users
 * table under thisServer, where getData, getUserDDLists and getDDLists read them. getMsgDDList
 * must run before addOneMetrics, which reads the message lists it leaves in ht_DD_Msg_List, and
 * both share the text cache ht_Obj_Sub_List.
 */
package unnamed;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Uses measurePeriod, thisServer, targetHost, ht_NumCPUs, destName, entity and the table, function
 * and session helpers from AsAbapTblJco3Base, none of which are declared here.
 */
public class GtApplLogJco3Test extends AsAbapTblJco3Base {
	
	/**
	 * Measure period in seconds multiplied by the CPU count of thisServer; set once in the
	 * constructor.
	 */
	double totalTime=0;
	
	Hashtable ht_userData = new Hashtable();
         /** stores the previous guiNetTime records */
        protected Hashtable ht_prevGuiNetTimes = null;
	
	//Sync hash to synch hashtable operations
    private static Hashtable syncHash = new Hashtable();
	
	//Hastable to store process and its last time
	private static Hashtable ht_lastTime = new Hashtable(); 
	
	//NA value 
	public static final Double NADbl = new Double(-5);
	
	//Defaut measure value
	public static final Double initDbl = new Double(0);
	
	//Sync string
	private static final String syncString = new String("SAP");
    private static final String syncString2 = new String("SAP");

	//dummy value for -5
	private static final String NAStr = new String(NADbl.toString());
	
	//to store fields to be retrieved from BALHDR
	public static final ArrayList stepColsList;
	
	/* Dummy Measure table for storing default measure values */
	protected static final Hashtable dummyMeasTbl;

	/* Final Measure Table Key -> Measure value list */
	protected static final ArrayList finalMetricsList;
	
	/* list of dummy measures in given measure order */
	protected static final ArrayList dummyMeasuresList;
			
    /**
     * static Hash table to store the collected measures per server
     */
    protected static Hashtable ht_users=new Hashtable(); 
	
    /**
     * Maps each "objectText#subobjectText" group name, plus "ALL", to its metric table. It is
     * replaced with a fresh table at the start of every collectDataFromSAP run and then published
     * into ht_users.
     */
    Hashtable ht_ApplogObjList = new Hashtable();
    /**
     * Holds one entry under "DDMsgList": the per-name message detail table built by the latest
     * getMsgDDList call.
     */
    Hashtable ht_DD_Msg_List = new Hashtable();
    /**
     * Text cache: a bare object ID maps to its object text, and "object#subobject" maps to the
     * subobject text. It is never cleared, so texts looked up once are reused in later runs of
     * this instance.
     */
    Hashtable ht_Obj_Sub_List = new Hashtable();
    double dblResptime=0;
	
	// Measure period of the input file
        int MeasurePeriodMin = 0 ;
    /* utc time formatter for converting utc calendar obj to string */
    public static SimpleDateFormat utcDtFrmt =
			new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Returns the current moment shifted back by millisAgo, formatted as yyyyMMddHHmmss in UTC
     * because the static block sets the formatter's zone. For example, millisAgo 60000 gives the
     * timestamp of one minute ago.
     */
    private String currentUTCTimeStampString(long millisAgo) {
        Date date = new Date();

        date.setTime(date.getTime() - millisAgo);
        String timeStamp = utcDtFrmt.format(date);

        printOut(" DEBUG  : UTC Time stamp  :" + timeStamp);
        return timeStamp;
    }
	
	/**
	 * Joins stepColsList into the column list for the BALHDR query, with a comma after every
	 * column but the last, so the 26 columns give 25 commas. addOneMetrics reads result columns by
	 * position, so this order must match the index order used there.
	 */
	private String getFldCSV() {
	  StringBuffer fldCSV = new StringBuffer();
	  
	  int fldCount = 0;
	  
	  for (fldCount = 0; fldCount < stepColsList.size()-1; fldCount++) 
	     fldCSV.append((String)stepColsList.get(fldCount)).append(",");
	  
		  // After the loop fldCount equals size-1, so this appends the last column without a
		  // trailing comma.
		  fldCSV.append((String)stepColsList.get(fldCount));
	
      printOut("DEEP DEBUG : fields CSV is " + fldCSV.toString());
	    
	  return fldCSV.toString();
     } 
	
	static {
		//All fields of BALHDR table
		stepColsList = new ArrayList();
		// This order is the index order used by addOneMetrics (0 MANDANT, 1 LOGNUMBER, 2 OBJECT, 3
		// SUBOBJECT, 14 MSG_CNT_AL, 25 CLIENT_CRE) and by getMsgDDList, which reads LOGNUMBER at
		// index 1.
		stepColsList.add("MANDANT");
		stepColsList.add("LOGNUMBER");
		stepColsList.add("OBJECT");
		stepColsList.add("SUBOBJECT");
		stepColsList.add("EXTNUMBER");
		stepColsList.add("ALDATE");
		stepColsList.add("ALTIME");
		stepColsList.add("ALUSER");
		stepColsList.add("ALTCODE");
		stepColsList.add("ALPROG");
		stepColsList.add("ALMODE");
		stepColsList.add("PROBCLASS");
		stepColsList.add("LOG_HANDLE");
		stepColsList.add("TABNAME");
		stepColsList.add("MSG_CNT_AL");
		stepColsList.add("MSG_CNT_A");
		stepColsList.add("MSG_CNT_E");
		stepColsList.add("MSG_CNT_W");
		stepColsList.add("MSG_CNT_I");
		stepColsList.add("MSG_CNT_S");
		stepColsList.add("LAST_MSGNR");
		stepColsList.add("MSG_CNT_P1");
		stepColsList.add("MSG_CNT_P2");
		stepColsList.add("MSG_CNT_P3");
		stepColsList.add("MSG_CNT_P4");
		stepColsList.add("CLIENT_CRE");
		
		// Default measure and list
		dummyMeasTbl = new Hashtable();
		
		// Final Metrics
		finalMetricsList = new ArrayList();
		
		// Final Metric values
		dummyMeasuresList = new ArrayList();
		
		
		// Each metric gets an NA default in dummyMeasTbl and a place in finalMetricsList, whose
		// order matters: collectDataFromSAP reads index 0 as TotalLog and index 1 as TotalMsg, and
		// printOneTbl numbers metrics in this order.
		dummyMeasTbl.put("TotalLog", NADbl);
		finalMetricsList.add("TotalLog");		

		dummyMeasTbl.put("TotalMsg", NADbl);
		finalMetricsList.add("TotalMsg");		

		dummyMeasTbl.put("LogRate", NADbl);
		finalMetricsList.add("LogRate");		

		dummyMeasTbl.put("MsgRate", NADbl);
		finalMetricsList.add("MsgRate");		

		dummyMeasTbl.put("CancelLog", NADbl);
		finalMetricsList.add("CancelLog");		

		dummyMeasTbl.put("ErrorLog", NADbl);
		finalMetricsList.add("ErrorLog");		

		dummyMeasTbl.put("WarnLog", NADbl);
		finalMetricsList.add("WarnLog");		

		dummyMeasTbl.put("InfoLog", NADbl);
		finalMetricsList.add("InfoLog");		

		dummyMeasTbl.put("SuccLog", NADbl);
		finalMetricsList.add("SuccLog");		

		dummyMeasTbl.put("CancelMsg", NADbl);
		finalMetricsList.add("CancelMsg");		

		dummyMeasTbl.put("ErrorMsg", NADbl);
		finalMetricsList.add("ErrorMsg");		

		dummyMeasTbl.put("WarnMsg", NADbl);
		finalMetricsList.add("WarnMsg");		

		dummyMeasTbl.put("InfoMsg", NADbl);
		finalMetricsList.add("InfoMsg");		

		dummyMeasTbl.put("SuccMsg", NADbl);
		finalMetricsList.add("SuccMsg");		

		dummyMeasTbl.put("VyImpMsg", NADbl);
		finalMetricsList.add("VyImpMsg");		

		dummyMeasTbl.put("ImpMsg", NADbl);
		finalMetricsList.add("ImpMsg");		

		dummyMeasTbl.put("MedMsg", NADbl);
		finalMetricsList.add("MedMsg");		

		dummyMeasTbl.put("AddInfoMsg", NADbl);
		finalMetricsList.add("AddInfoMsg");		


		// One NA placeholder for each of the 18 metrics registered above.
		for (int i=0; i< 18; i++) dummyMeasuresList.add(NADbl); 

		// Makes currentUTCTimeStampString format in UTC instead of the JVM default zone.
		utcDtFrmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		
	}
	
	/**
	 * Marks the test as dynamic and derives totalTime. With measurePeriod 300000 on a server
	 * listed with 4 CPUs, totalTime is 300000 * 4 / 1000 = 1200 seconds. The constructor throws if
	 * thisServer has no entry in ht_NumCPUs, because intValue is then called on null.
	 */
	public GtApplLogJco3Test(String[] args) {
		
		super(args);
		isDynamicInfoTest=true;
		
		printOut("Measure period is " + measurePeriod);
		//Multiply measure period by number of cpus
		totalTime=(((double) measurePeriod) * ((Integer) ht_NumCPUs.get(thisServer)).intValue())/1000;
		printOut("Total measure period is " + totalTime);
		ht_ApplogObjList = new Hashtable();

	}
    
	/**
	 * Runs one collection for thisServer and returns its table from ht_users, or null if anything
	 * throws. Runs for the same targetHost are serialized by locking one String kept per host in
	 * syncHash. That String is created at most once: the second lookup inside the syncString lock
	 * covers two threads that both found no entry.
	 */
	Hashtable getData() {
        try {
           //Check if synch hashtable contains an entry for servername, else it will create one and stored in hashtable
           String guiSynCObj = (String)syncHash.get(targetHost);
           
           if(guiSynCObj == null) {
        	  synchronized(syncString){
           		guiSynCObj = (String)syncHash.get(targetHost);
        		if (guiSynCObj == null) {
        			// A new String instance is stored, so the lock object is distinct from the
        			// targetHost string itself.
        			syncHash.put(targetHost, new String(targetHost));
        			guiSynCObj = (String) syncHash.get(targetHost);
        		}
        	  }
           }
           
           //Collect data for this server, serialized per target host
           synchronized(guiSynCObj) {
               // Whole minutes of the period, truncated: 150000 ms gives 2.
               MeasurePeriodMin = (int) measurePeriod / 60000;
               collectDataFromSAP();
         	   // ht_users is keyed by thisServer, not by targetHost.
         	   return (Hashtable)ht_users.get(thisServer);
           }
        } catch(Exception e) {
           printOut("Exception in Applog getData method " + e.getMessage());
		   return null;
        }
    }
	
	// collect data from sap for given measure period
	boolean collectDataFromSAP() {
	    // Returns false when no time window is available or when anything throws. On success the
	    // ht_users entry for thisServer holds the freshly built group table. The entry is reset to
	    // an empty table first, so a failed run leaves no results from the previous run.
	    try {
			//Clearing user hash table for storing the data connection wise
		    ht_users.put(thisServer, new Hashtable());

		    ht_ApplogObjList = new Hashtable();
			ArrayList whrCols = new ArrayList();

			//Will give the client timezone
			getDefaultTimeZone();
			
			//Get end time and start time based on measure period
			ArrayList endAndStartTimestamps=getEndAndStartTimestamps(measurePeriod);
			
			// getEndAndStartTimestamps signals with null that no window can be computed; the empty
			// table stored above then stays in place.
			if (endAndStartTimestamps==null) {
			    return false; // stop processing this server
			}
			
			// The list holds end date, end time, start date and start time, in that order.
			String endDate = (String)endAndStartTimestamps.get(0); //gets end date 
			String endTime = (String)endAndStartTimestamps.get(1); //gets end time 
			String startDate = (String)endAndStartTimestamps.get(2); //gets start date
			String startTime = (String)endAndStartTimestamps.get(3); //gets start time 
			
			
			printOut("Trying to fetch records from : " + startDate + " " + startTime + " To " + endDate + " " + endTime);
			
			// date and time fields are compared as strings, each date taken with its time (so a
			// window across midnight keeps both days' rows)
			String fld1="( ALDATE > '"+startDate+"' OR ( ALDATE = '"+startDate+"'";
			
			// fld1 opens two parentheses and fld2 closes them, and fld3 pairs with fld4 in the
			// same way, so the four pieces only form a valid condition when kept together in this
			// order. Both bounds are strict: a log stamped exactly at the start or end time is
			// left out.
			String fld2="AND ALTIME > '"+startTime+"' ) )";
			
			String fld3="AND ( ALDATE < '"+endDate+"' OR ( ALDATE = '"+endDate+"'";
			
			String fld4="AND ALTIME < '"+endTime+"' ) )";

			// set where condition fields 
			whrCols.add(fld1);
			whrCols.add(fld2);
			whrCols.add(fld3);
			whrCols.add(fld4);

			// Collect data from BALHDR table to ArrayList of ArrayLists
			ArrayList collMap = getTblData("BALHDR", getFldCSV(), whrCols);

			// Header rows become metrics only when the detail call succeeds; on false,
			// ht_ApplogObjList stays empty and an empty table is published.
			if (getMsgDDList(collMap)) {
				addOneMetrics(collMap);
			}
			
			Enumeration users = ht_ApplogObjList.keys();
			
			Hashtable userDataTbl = null;
			
			String userNameUpper = null; // always upper case from SAP
			
			Hashtable allUsersTbl = null; // repressents ALL for this target
			
			// Same whole-minute truncation as in getData.
			int measurePeriodMin = (int) measurePeriod / 60000;
			
			Double MeasurePeriodDbl = new Double(measurePeriodMin);

			//Enumarate all Objects
			while(users.hasMoreElements()) {
				
				// get next user (sub class)
				userNameUpper = (String)users.nextElement();
				printOut("Got data for user " + userNameUpper);
				// get the row for current user
				userDataTbl = (Hashtable)ht_ApplogObjList.get(userNameUpper);
				
				// Folds each group table into "ALL" metric by metric. A value that is not the NA
				// marker is added to the running total. An NA value takes the running total if one
				// exists, otherwise NA is stored. LogRate and MsgRate are summed too, but they are
				// recomputed below.
				if (!userNameUpper.equals("ALL")) {
				    // for current user, increment it's table to ALL for this target
				    for (int count = 0; count < finalMetricsList.size(); count++) {
				        Double metricValue = (Double)userDataTbl.get(finalMetricsList.get(count));
				        allUsersTbl = (Hashtable)ht_ApplogObjList.get("ALL");
				        if(allUsersTbl==null)	
				        {
				           allUsersTbl=new Hashtable(); 
				        }
				        ht_ApplogObjList.put("ALL", allUsersTbl);
				        
				        if (metricValue!=NaDbl) {
				        	if (allUsersTbl.containsKey(finalMetricsList.get(count)))
				            metricValue = metricValue + (Double)allUsersTbl.get(finalMetricsList.get(count));
				            
				        }
				        else if (metricValue==NaDbl){
				        	if (allUsersTbl.containsKey(finalMetricsList.get(count)))
				            metricValue = (Double)allUsersTbl.get(finalMetricsList.get(count));
				        }
				        
				        allUsersTbl.put(finalMetricsList.get(count), metricValue);
				    }
				}
			}

				// allUsersTbl is non-null only if at least one group other than ALL was seen. The
				// rates are then recalculated from the summed totals; for example, 12 logs over 5
				// minutes give a LogRate of 12 / 5 = 2.4. A total still at NA keeps its summed
				// rate.
				if (allUsersTbl != null) {

				    Double totalLogs = (Double) allUsersTbl.get(finalMetricsList.get(0));
				    double logPerMin = (totalLogs.doubleValue() / MeasurePeriodDbl.doubleValue());

				    if (totalLogs!=(NaDbl)) {
				        allUsersTbl.put("LogRate", new Double(roundDouble(logPerMin,2)));
				    }

				    Double totalMsgs = (Double) allUsersTbl.get(finalMetricsList.get(1));
				    double msgPerMin =  (totalMsgs.doubleValue() / MeasurePeriodDbl.doubleValue());

				    if (totalMsgs!=(NaDbl)) {
				    	allUsersTbl.put("MsgRate", new Double(roundDouble(msgPerMin,2)));
				    }

				}
			   
			   // added for user hastable
			   ht_users.put(thisServer, ht_ApplogObjList);
	    	   printOut("user output :"+ht_users);

			return true;
            } catch(Exception e) {
              // Any runtime error in parsing, lookups or the remote call ends here, including a
              // non-numeric count or PROBCLASS in addOneMetrics.
              printOut("Exception in Applog collectDataFromSAP method " + e.getMessage());
              logToErrorFile("ERROR", entity+" : "+reportingName, "Exception in Applog collectDataFromSAP method " + e.getMessage());
              return false;
            }
	}
	
	//Method to get all object name
	String getObjName(String objID)
	{
		// Looks up the English object text in BALOBJT and returns the first column of the first
		// row. It falls back to objID when no text exists and returns null only for a null objID.
		// Each call is a table read, which is why callers check ht_Obj_Sub_List first.
		if(objID != null)
		{
			ArrayList tmpWhereFields = new ArrayList();
			tmpWhereFields.add("SPRAS = 'EN'");
			tmpWhereFields.add("AND OBJECT = '"+objID+"'");

			ArrayList prevObjIDdata = getTblData("BALOBJT", "OBJTXT", tmpWhereFields);
		
			if(prevObjIDdata != null && prevObjIDdata.size() != 0)
			{
				return(((ArrayList)prevObjIDdata.get(0)).get(0).toString());
			}
			else
			{
				return objID;
			}
		}
		return null;
	}
	
	
	/**
	 * Looks up the English subobject text in BALSUBT for the object and subobject pair. Without a
	 * text it returns the subobject ID, or "No sub object" when that ID is empty, so a blank
	 * subobject still yields a usable name. It returns null only if either argument is null.
	 */
	String getObjSubName(String objID, String subObjID)
	{
		if(objID != null && subObjID != null)
		{
			ArrayList tmpWhereFields = new ArrayList();
			tmpWhereFields.add("SPRAS = 'EN'");
			tmpWhereFields.add("AND OBJECT = '"+objID+"'");
			tmpWhereFields.add("AND SUBOBJECT = '"+subObjID+"'");

			ArrayList prevSubOBJname = getTblData("BALSUBT", "SUBOBJTXT", tmpWhereFields);

			if(prevSubOBJname != null && prevSubOBJname.size() != 0)
			{
				return(((ArrayList)prevSubOBJname.get(0)).get(0).toString());
			}
			else
			{
				if(!subObjID.equals(""))
					return subObjID;
				return "No sub object";
			}
		}
		return null;
	}
	
	//Method to add One metrics 
	void addOneMetrics(ArrayList collMap) 
	{
		
		// Whole minutes of the measure period; every rate in this method divides by it.
		int measurePeriodMin = (int) measurePeriod / 60000;
		
		Double MeasurePeriodDbl = new Double(measurePeriodMin);
		
		Double oneval = new Double(1);
		
		// Each BALHDR row counts as one log in the group for its "objectText#subobjectText" name.
		// A new group starts with TotalLog 1, TotalMsg equal to the row's MSG_CNT_AL and zeroed
		// counters. An existing group has its counters raised and its rates recomputed from the
		// new totals.
		for (int count = 0; count < collMap.size(); count++) 
		{
            ArrayList logMsgDetVals = new ArrayList();  //arraylist for application log values

            ArrayList row = (ArrayList) collMap.get(count);
		    
            //getting BALHDR values
            // stepColsList=>"MANDANT","LOGNUMBER","OBJECT","SUBOBJECT","EXTNUMBER","ALDATE","ALTIME","ALUSER","ALTCODE","ALPROG","ALMODE","PROBCLASS","LOG_HANDLE","TABNAME","MSG_CNT_AL","MSG_CNT_A","MSG_CNT_E","MSG_CNT_W","MSG_CNT_I","MSG_CNT_S","LAST_MSGNR","MSG_CNT_P1","MSG_CNT_P2","MSG_CNT_P3","MSG_CNT_P4","CLIENT_CRE",
		    String mandant = row.get(0).toString();
		    String lognumber = row.get(1).toString();
		    String obj = row.get(2).toString();
			String objName = null;
			String subObjName= null;
		    String subObj = row.get(3).toString();
		    String extnumber = row.get(4).toString();
		    String aldate = row.get(5).toString();
		    String altime = row.get(6).toString();
			String aluser = (row.get(7)).toString();
		    String altcode = row.get(8).toString();
		    String alprog = (row.get(9)).toString();
			String almode = (row.get(10)).toString();
		    String probclass = (row.get(11)).toString();
		    String log_handle = (row.get(12)).toString();
		    String tabname = (row.get(13)).toString();
		    String msg_cnt_al = (row.get(14)).toString();
		    String msg_cnt_a = (row.get(15)).toString();
		    String msg_cnt_e = (row.get(16)).toString();
		    String msg_cnt_w = row.get(17).toString();
		    String msg_cnt_i = (row.get(18)).toString();
		    String msg_cnt_s = row.get(19).toString();
		    String last_msgnr = row.get(20).toString();
		    String msg_cnt_p1 = row.get(21).toString();
		    String msg_cnt_p2 = row.get(22).toString();
		    String msg_cnt_p3 = row.get(23).toString();
		    String msg_cnt_p4 = row.get(24).toString();
		    String client_cre = row.get(25).toString();
		    
		    String msgDate="";
		    String msgTime="";
		    
		    // Count columns are parsed as numbers. A non-numeric value throws
		    // NumberFormatException, which ends the whole run through the catch in
		    // collectDataFromSAP.
		    Double total = Double.valueOf(msg_cnt_al);
		    Double cancel = Double.valueOf(msg_cnt_a);
		    Double error = Double.valueOf(msg_cnt_e);
		    Double warning = Double.valueOf(msg_cnt_w);
		    Double info = Double.valueOf(msg_cnt_i);
		    Double success = Double.valueOf(msg_cnt_s);
		    Double veryImportant = Double.valueOf(msg_cnt_p1);
		    Double important = Double.valueOf(msg_cnt_p2);
		    Double medium = Double.valueOf(msg_cnt_p3);
		    Double additionalInfo = Double.valueOf(msg_cnt_p4);
		     
		     // format date from yyyyMMdd to dd/MM/yyyy
		     if(!(aldate.equals("")) && aldate.length() > 7) {
		     	// Rearranges an eight-character yyyyMMdd value into dd/MM/yyyy; shorter values
		     	// leave msgDate empty.
		     	String temp_date = aldate.substring(6);
		     	temp_date += "/";
		     	temp_date += aldate.substring(4, 6);
		     	temp_date += "/";
		     	temp_date += aldate.substring(0, 4);
		     	msgDate = temp_date;
		     }
		     
		     // format time from HHmmss to HH:mm:ss
		     if((!(altime.equals(""))) && altime.length() > 5) {
			 // Rearranges HHmmss, so 143005 becomes 14:30:05; values shorter than six characters
			 // leave msgTime empty.
			 String temp_time = altime.substring(0, 2);
		     	temp_time += ":";
		     	temp_time += altime.substring(2, 4);
		     	temp_time += ":";
			 temp_time += altime.substring(4);
		     	msgTime = temp_time;
		     }
		     
		     // When neither part is set, this is a single space.
		     String ALDateTime = msgDate + " " + msgTime;
		     	     
		     // Builds the drill-down row for this log. Its 28 entries are the header fields, the
		     // mode and importance texts, the ten message counts, CLIENT_CRE, five NA placeholders
		     // and a fixed epoch timestamp. This is the same width as the message rows built in
		     // getMsgDDList.
		     logMsgDetVals.add(mandant);    //MANDANT
		     logMsgDetVals.add(lognumber);  //LOG NUMBER
		     logMsgDetVals.add(extnumber);  //External ID       
		     logMsgDetVals.add(ALDateTime); //Date Time
		     logMsgDetVals.add(aluser);     //User
			 logMsgDetVals.add(altcode);    //Transaction 
            
			 logMsgDetVals.add(alprog);     //Program
			 
			 String modeStr;

			 // Any ALMODE other than B, D or I, including an empty one, is reported as Auto ABAP.
			 if(almode.equalsIgnoreCase("B")) {
				modeStr = "Batch processing";
			 }
			 else if(almode.equalsIgnoreCase("D")) {
				modeStr = "Dialog processing";
			 }
			 else if(almode.equalsIgnoreCase("I")) {
				modeStr = "Batch input processing";
			 }
			 else {
				modeStr = "Auto ABAP";
			 }
			 
			 logMsgDetVals.add(modeStr);

			 String importStr;

			 // Parses PROBCLASS. An empty value counts as "Other"; any other non-numeric value
			 // throws here.
			 if(probclass.trim().length() == 0) {
				importStr = "Other";
			 }
			 else if(Long.valueOf(probclass).longValue() == 1) {
				importStr = "Very Important";
			 }
			 else if(Long.valueOf(probclass).longValue() == 2) {
				importStr = "Important";
			 }
			 else if(Long.valueOf(probclass).longValue() == 3) {
				importStr = "Medium";
			 }
			 else if(Long.valueOf(probclass).longValue() == 4) {
				importStr = "Additional Information ";
			 }
			 else {
				importStr = "Other";
			 }

			 logMsgDetVals.add(importStr);
			 logMsgDetVals.add(log_handle);  //LOG HANDLE Name
			 logMsgDetVals.add(tabname);     //TAB Name
			 
			 logMsgDetVals.add(msg_cnt_al);  //MSG COUNT
			 logMsgDetVals.add(msg_cnt_a);
			 logMsgDetVals.add(msg_cnt_e);
			 logMsgDetVals.add(msg_cnt_w);
			 logMsgDetVals.add(msg_cnt_i);
			 logMsgDetVals.add(msg_cnt_s);
			 logMsgDetVals.add(msg_cnt_p1);
			 logMsgDetVals.add(msg_cnt_p2);
			 logMsgDetVals.add(msg_cnt_p3);
			 logMsgDetVals.add(msg_cnt_p4);
            
			 logMsgDetVals.add(client_cre);			 
			 
			 // NA padding that keeps this row aligned with the message rows of getMsgDDList.
			 logMsgDetVals.add(NAStr);
			 logMsgDetVals.add(NAStr);
			 logMsgDetVals.add(NAStr);
			 logMsgDetVals.add(NAStr);
			 logMsgDetVals.add(NAStr);
			 
			 String dummyTime = "01/01/1970 00:00:00";
			 
			 logMsgDetVals.add(dummyTime);
			 
			 // fetch Object name from Hashtable  
			 
			 if(ht_Obj_Sub_List.containsKey(obj)){
							
				// Texts come from ht_Obj_Sub_List when cached, otherwise from a table lookup, and
				// are then cached. A text is stored whenever it is non-null and its key is absent;
				// an empty cache is just the case where every key is absent.
				objName = ht_Obj_Sub_List.get(obj).toString();	
					}					
				else {
			    	objName = getObjName(obj);	}
			    
			    // Subobject texts are cached under "object#subobject", so the same subobject ID
			    // under different objects stays separate.
			    String subKey = obj + "#" + subObj;
			    if (ht_Obj_Sub_List.containsKey(subKey)) {
			    	subObjName = ht_Obj_Sub_List.get(subKey).toString();	}
				else { 
			    	subObjName = getObjSubName(obj,subObj);}			    
			    
			    if((objName != null && ht_Obj_Sub_List.size() == 0 )|| (objName != null && ht_Obj_Sub_List.containsKey(obj) == false))
			    ht_Obj_Sub_List.put(obj, objName);
			    if((subObjName != null && ht_Obj_Sub_List.size() == 0) || subObjName != null && ht_Obj_Sub_List.containsKey(subKey) == false)
			    ht_Obj_Sub_List.put(subKey, subObjName);
			    
					      
					    
					    // The trimmed texts joined by "#" form the group key used in
					    // ht_ApplogObjList and in the message detail table. getMsgDDList builds it
					    // the same way, and both sides must match for details to be found.
					    String objectName = new String(objName.trim() + '#' + subObjName.trim()); //joining obj name and subobj name
					      
				        				
					    Hashtable curUserTbl = (Hashtable) ht_ApplogObjList.get(objectName);
					    
					    
					    //to get msgs from applog details hashtable in a variable
					    Hashtable msgDetHash = (Hashtable)ht_DD_Msg_List.get("DDMsgList");
						// Every value of the DDMsgList table is the single detail table of the
						// last getMsgDDList call, keyed by group name plus "Cancel", "Error" or
						// "Warning". This is null when no such message was stored for the group.
						Hashtable curUserDetTbl = (Hashtable)msgDetHash.get(objectName); 		    
                        
			            
						if (curUserTbl == null) 
						{
						   Hashtable brandNewTbl = new Hashtable();
						
						   ht_ApplogObjList.put(objectName, brandNewTbl);
						   
				           // incr total logs by 1
				           incrementField(brandNewTbl, (String)finalMetricsList.get(0), 1);

                   
				           // One log over 5 minutes gives a LogRate of 0.2; with 10 messages,
				           // MsgRate is 10 / 5 = 2.0.
				           double logRt =   (oneval.doubleValue()) / MeasurePeriodDbl.doubleValue();
				            brandNewTbl.put("TotalMsg", total);
				            brandNewTbl.put("LogRate", new Double(roundDouble(logRt,2)));
				            
				           // MsgRate
				           double msgRate = (total.doubleValue() / MeasurePeriodDbl.doubleValue());
				           brandNewTbl.put("MsgRate", new Double(roundDouble(msgRate,2)));
				           
				           //initialize all others by Zero
				           incrementField(brandNewTbl, "CancelLog", 0);
				           incrementField(brandNewTbl, "ErrorLog", 0);
				           incrementField(brandNewTbl, "WarnLog", 0);
				           incrementField(brandNewTbl, "InfoLog", 0);
				           incrementField(brandNewTbl, "SuccLog", 0);		           
				                		
				            // The log is counted under one severity only: the first of cancel,
				            // error, warning, info and success with a non-zero count. Only cancel,
				            // error and warning logs also get a drill-down row list. A log with
				            // all counts at zero adds to none of these counters.
				            if(cancel > 0) {
				            	ArrayList canLogMsgs = new ArrayList();
				            	canLogMsgs.add(logMsgDetVals);
				            	brandNewTbl.put("CanLogDD", canLogMsgs);
				            	incrementField(brandNewTbl, "CancelLog", 1);
				            } else if(error > 0) {
				            	ArrayList errLogMsgs = new ArrayList();
				            	errLogMsgs.add(logMsgDetVals);
				            	brandNewTbl.put("ErrLogDD", errLogMsgs);
				            	incrementField(brandNewTbl, "ErrorLog", 1);
				            } else if(warning > 0) {
				            	ArrayList warnLogMsgs = new ArrayList();
				            	warnLogMsgs.add(logMsgDetVals);
				            	brandNewTbl.put("WarnLogDD", warnLogMsgs);
				            	incrementField(brandNewTbl, "WarnLog", 1);
				            } else  if(info > 0) {
				            	incrementField(brandNewTbl, "InfoLog", 1);
				            } else if(success > 0) {
				            	incrementField(brandNewTbl, "SuccLog", 1);
				            }

							
	                        // initialize MSGS
							incrementField(brandNewTbl, "CancelMsg", 0);
							incrementField(brandNewTbl, "ErrorMsg", 0);
							incrementField(brandNewTbl, "WarnMsg", 0);
							incrementField(brandNewTbl, "InfoMsg", 0);
							incrementField(brandNewTbl, "SuccMsg", 0);
                           
				            // Message counters, unlike log counters, take every type's count. The
				            // group's message detail list is attached as it stands. It already
				            // holds the messages of all logs in the group, so it is set rather
				            // than appended.
				            if(cancel > 0) {
				            	ArrayList tempDetails = (ArrayList)curUserDetTbl.get(objectName + "Cancel");
								
								if(tempDetails != null)
							   	  brandNewTbl.put("MsgDDCanList", tempDetails);			            	
				            	
				            	incrementField(brandNewTbl, "CancelMsg", cancel.doubleValue());
				            	
				            }
							if(error > 0) {
								
								ArrayList tempDetails = (ArrayList)curUserDetTbl.get(objectName + "Error");
								
								if(tempDetails != null)
							   	   brandNewTbl.put("MsgDDErrList", tempDetails);
				            	incrementField(brandNewTbl, "ErrorMsg", error.doubleValue());
				            	
				            }
	                        if(warning > 0) {
								
								ArrayList tempDetails = (ArrayList)curUserDetTbl.get(objectName + "Warning");
								
								if(tempDetails != null)
							   	   brandNewTbl.put("MsgDDWarnList", tempDetails);				            	
				            	
				            	incrementField(brandNewTbl, "WarnMsg", warning.doubleValue());
				            	
				            }
				            if(info > 0) {
								incrementField(brandNewTbl, "InfoMsg", info.doubleValue());
				            }

				            if(success > 0) {
				            	incrementField(brandNewTbl, "SuccMsg", success.doubleValue());
				            }
							
							// Priority counters start at zero and then add the MSG_CNT_P1 to P4
							// values.
							incrementField(brandNewTbl, "VyImpMsg", 0);
							incrementField(brandNewTbl, "ImpMsg", 0);
							incrementField(brandNewTbl, "MedMsg", 0);
							incrementField(brandNewTbl, "AddInfoMsg", 0);	
	                      					                            
				            if(veryImportant > 0) {
				            	incrementField(brandNewTbl, "VyImpMsg", veryImportant.doubleValue());
				            }
				            if(important > 0) {
				            	incrementField(brandNewTbl, "ImpMsg", important.doubleValue());
				            }
				            if(medium > 0) {
				            	incrementField(brandNewTbl, "MedMsg", medium.doubleValue());
				            }
				            if(additionalInfo > 0) {
				            	incrementField(brandNewTbl, "AddInfoMsg", additionalInfo.doubleValue());
				            }
							
						}
						else 
						{	
							  // incrementField treats a missing counter as zero, so keys a new
							  // group did not set still start cleanly. Rates come from running
							  // totals. For example, a group holding 1 log and 6 messages over 5
							  // minutes gets a second log with 4 messages: LogRate becomes 2 / 5 =
							  // 0.4 and MsgRate 10 / 5 = 2.0.
							  incrementField(curUserTbl, "TotalLog", 1);
				              incrementField(curUserTbl, "TotalMsg", total);
				            
                              // update Rates for curr user
                              double logRt1 =  ((Double)curUserTbl.get("TotalLog")).doubleValue() /MeasurePeriodDbl.doubleValue() ;
                              double msgRt1 = ((Double)curUserTbl.get("TotalMsg")).doubleValue() / MeasurePeriodDbl.doubleValue() ;
				            
				            curUserTbl.put("LogRate",new Double(roundDouble(logRt1,2)));
				            curUserTbl.put("MsgRate",new Double(roundDouble(msgRt1,2)));
				            
				            if(cancel > 0) {
				            	// The existing drill-down list is extended, or created if earlier
				            	// logs of this group had another severity.
				            	ArrayList canLogMsgs = (ArrayList)curUserTbl.get("CanLogDD");
				            	
				            	if(canLogMsgs == null)
				            		canLogMsgs = new ArrayList();
				            		
				            	canLogMsgs.add(logMsgDetVals);
				            	curUserTbl.put("CanLogDD", canLogMsgs);
				            	incrementField(curUserTbl, "CancelLog", 1);
				            } else if(error > 0) {
				            	ArrayList errLogMsgs = (ArrayList)curUserTbl.get("ErrLogDD");

				            	if(errLogMsgs == null)
				            		errLogMsgs = new ArrayList();
				            		
				            	errLogMsgs.add(logMsgDetVals);
				            	curUserTbl.put("ErrLogDD", errLogMsgs);
				            	incrementField(curUserTbl, "ErrorLog", 1);
				            } else if(warning > 0) {
				            	ArrayList warnLogMsgs = (ArrayList)curUserTbl.get("WarnLogDD");
				            	
				            	if(warnLogMsgs == null)
				            		warnLogMsgs = new ArrayList();
				            	
				            	warnLogMsgs.add(logMsgDetVals);
				            	curUserTbl.put("WarnLogDD", warnLogMsgs);
				            	incrementField(curUserTbl, "WarnLog", 1);
				            } else  if(info > 0) {
				            	incrementField(curUserTbl, "InfoLog", 1);
				            } else if(success > 0) {
				            	incrementField(curUserTbl, "SuccLog", 1);
				            }
					
                           
				            if(cancel > 0) {
				            	// The detail list is replaced only when one exists for this group
				            	// and type.
				            	if(curUserDetTbl != null && curUserDetTbl.get(objectName + "Cancel") != null)
				            	curUserTbl.put("MsgDDCanList",(ArrayList)curUserDetTbl.get(objectName + "Cancel"));
				            	incrementField(curUserTbl, "CancelMsg", cancel.doubleValue());				            	
				            }
							if(error > 0) {
								if(curUserDetTbl != null && curUserDetTbl.get(objectName + "Error") != null)
								curUserTbl.put("MsgDDErrList",(ArrayList)curUserDetTbl.get(objectName + "Error"));
				            	incrementField(curUserTbl, "ErrorMsg", error.doubleValue());
				            }
	                        if(warning > 0) {		
								if(curUserDetTbl != null && curUserDetTbl.get(objectName + "Warning") != null)
								curUserTbl.put("MsgDDWarnList",(ArrayList)curUserDetTbl.get(objectName + "Warning"));
				            	incrementField(curUserTbl, "WarnMsg", warning.doubleValue());
				            }
				            if(info > 0) {
								incrementField(curUserTbl, "InfoMsg", info.doubleValue());
				            }

				            if(success > 0) {
				            	incrementField(curUserTbl, "SuccMsg", success.doubleValue());
				            }
				            
				            if(veryImportant > 0) {
				            	incrementField(curUserTbl, "VyImpMsg", veryImportant.doubleValue());
				            }
				            if(important > 0) {
				            	incrementField(curUserTbl, "ImpMsg", important.doubleValue());
				            }
				            if(medium > 0) {
				            	incrementField(curUserTbl, "MedMsg", medium.doubleValue());
				            }
				            if(additionalInfo > 0) {
				            	incrementField(curUserTbl, "AddInfoMsg", additionalInfo.doubleValue());
				            }
							
							// The table is already mapped under objectName, so this put keeps the
							// same mapping.
							ht_ApplogObjList.put(objectName, curUserTbl); 
						}
			}
		}
	
	//Method to get msgs data including key property
	boolean getMsgDDList(ArrayList collMap) {
	//check destination object from server name
		try {
			// Only checks that the destination can be resolved. A failure is logged and makes the
			// caller skip metrics.
			JCoDestinationManager.getDestination(destName);
		}
		catch (Exception e) {
			printOut("ERROR : Exception while getting destination with name " + destName + " : " + e.toString());
			logToErrorFile("ERROR", entity, "Exception while getting destination with name " + destName + " : " + e.toString());
			return false;
		}
		printOut("DEBUG : Got destination " + destName);

			// get My Remote Function
			JCoFunction remoteFunction = getFunction("BAPI_APPLICATIONLOG_GETDETAIL");

			// A null function means the module could not be obtained; the caller then builds no
			// metrics.
			if (remoteFunction == null) {
				return false;
			}
			
			// Requests English message texts in ASC format with an empty link pattern.
			remoteFunction.getImportParameterList().setValue("LANGUAGE", "EN");
			remoteFunction.getImportParameterList().setValue("TEXTFORMAT", "ASC");
			remoteFunction.getImportParameterList().setValue("LINKPATTERN", "");
			
			JCoTable logKeysTbl = remoteFunction.getTableParameterList().getTable("LOGKEYS");
			
			logKeysTbl.setRow(collMap.size());
			
			// One LOGKEYS row for each BALHDR row, holding the LOGNUMBER found at index 1 of the
			// header row.
			for (int count = 0; count < collMap.size(); count++) {
				ArrayList tmpRow = (ArrayList) collMap.get(count);
				
				String tmpLogNo = tmpRow.get(1).toString();
				
				
				logKeysTbl.appendRow();
				logKeysTbl.setValue("LOGNUMBER",tmpLogNo);	
				
				// Log numbers are also echoed to standard output, separated by commas.
				System.out.print(tmpLogNo+",");
			}

			remoteFunction.getTableParameterList().setValue("LOGKEYS", logKeysTbl);
			
			try {

				// The call runs inside a session opened by setSessID. endSession is called on both
				// the failure and the success path, so each setSessID has one matching endSession.
				setSessID();

				executeFunction(remoteFunction, false);

			}

			catch (Exception e) {

				printOut("Error : Exception while executing BAPI_APPLICATIONLOG_GETDETAIL : " + e.toString());

				logToErrorFile("ERROR", entity+" : "+reportingName, "Exception while executing BAPI_APPLICATIONLOG_GETDETAIL : " + e.toString());

				e.printStackTrace();

				endSession();

				return false;

			}

			endSession();

			/* Get the output tables */

			JCoTable logDataTbl = remoteFunction.getTableParameterList().getTable("LOGDATA");

			ArrayList errMsgDetails = new ArrayList();

			ArrayList warnMsgDetails = new ArrayList();

			ArrayList cancelMsgDetails = new ArrayList();

			Hashtable mainTbl = new Hashtable();

			// shared by all object names; keys are object name + message type
			Hashtable detailsMsg = new Hashtable(); 

			// Each LOGDATA row is one message. Only types E, W and A are kept, under keys formed
			// from the same trimmed "objectText#subobjectText" name that addOneMetrics uses.
			int rowCount = logDataTbl.getNumRows();

			int count;

			for (count = 0; count < rowCount; count++)
			{
				ArrayList tmpRow = new ArrayList();
				
				
				logDataTbl.setRow(count);

				String tmpLognumber = logDataTbl.getString("LOGNUMBER");
				
				String tmpMsgNumber = logDataTbl.getString("MSGNUMBER");

				String tmpObj1 = logDataTbl.getString("OBJECT");

				String tmpSubObj = logDataTbl.getString("SUBOBJECT");

				String tmpExtNum = logDataTbl.getString("EXTNUMBER");

				String tmpType = logDataTbl.getString("TYPE");
				
				String tmpMsgID  = logDataTbl.getString("ID");

				String tmpMsgNum = logDataTbl.getString("NUMBER");

				String tmpMsg = logDataTbl.getString("MESSAGE");

				String tmpMsgDate = logDataTbl.getString("DATE");

				String tmpMsgTime = logDataTbl.getString("TIME");

				String tmpMsgUser = logDataTbl.getString("USER");

			// fetching object and sub object names for the first row
				String subKey = tmpObj1 + "#" + tmpSubObj;
				// The first row's texts are looked up and cached unconditionally, overwriting any
				// cached value for those keys.
				if(count == 0) {
					
					String tempObj1Name = getObjName(tmpObj1);
					
					String tempSubObjName = getObjSubName(tmpObj1,tmpSubObj);
					
					ht_Obj_Sub_List.put(tmpObj1,tempObj1Name);
					ht_Obj_Sub_List.put(subKey,tempSubObjName);

						
				}														
				
						
						String tempObj1Name = null;
						
						
						if(ht_Obj_Sub_List.containsKey(tmpObj1)){
							
						tempObj1Name = ht_Obj_Sub_List.get(tmpObj1).toString();
						
						
							}
						
						else {
						    tempObj1Name = getObjName(tmpObj1);
						}
				
						String tempSubObjName = null;						
									    
						    if (ht_Obj_Sub_List.containsKey(subKey)) {
						    tempSubObjName = ht_Obj_Sub_List.get(subKey).toString();
						    }
							else { 																	   
						    tempSubObjName = getObjSubName(tmpObj1,tmpSubObj);						    
						    }
				    
				    if((tempObj1Name != null && ht_Obj_Sub_List.size() == 0 )|| (tempObj1Name != null && ht_Obj_Sub_List.containsKey(tmpObj1) == false))
				    	ht_Obj_Sub_List.put(tmpObj1, tempObj1Name);
				    if((tempSubObjName != null && ht_Obj_Sub_List.containsKey(subKey) == false) || tempSubObjName != null && ht_Obj_Sub_List.size() == 0)
				    	ht_Obj_Sub_List.put(subKey, tempSubObjName);
				
				// Throws if a text lookup returned null, which the lookups above do only for null
				// IDs.
				String tmpName = tempObj1Name.trim() + "#" + tempSubObjName.trim();
							    				    
				// messageDetails is non-null once an E, W or A message for this name has been
				// stored, since mainTbl entries are added only then.
				Hashtable messageDetails = (Hashtable) mainTbl.get(tmpName);
				
				if (messageDetails == null) {

					errMsgDetails = new ArrayList();

					warnMsgDetails = new ArrayList();

					cancelMsgDetails = new ArrayList();

				}
				
				String time_lastMessage ="";

				String atndDate = "01/01/1970 00:00:00";

				// Dashes are removed first, so a ten-character yyyy-MM-dd value is rearranged to
				// dd/MM/yyyy and joined with the time. Shorter dates leave time_lastMessage empty.
				if((!(tmpMsgDate.equals(""))) && tmpMsgDate.length() > 7) {

					tmpMsgDate = tmpMsgDate.replace("-",""); //format date from yyyy-MM-dd to dd/MM/yyyy

					String temp_date = tmpMsgDate.substring(6);

					temp_date += "/";

					temp_date += tmpMsgDate.substring(4, 6);

					temp_date += "/";

					temp_date += tmpMsgDate.substring(0, 4);

					time_lastMessage = temp_date +" "+tmpMsgTime;

				}
				
				// Twenty-two leading placeholders, with the fixed epoch time at index 3, then six
				// message fields give 28 entries. This is the width of the log rows in
				// addOneMetrics.
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(atndDate);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				tmpRow.add(NAStr);
				
				
				
				// A becomes Cancel, E becomes Error and W becomes Warning. Other letters stay as
				// they are and are dropped below, because none of the three branches match them.
				if(tmpType.equals("E"))
				tmpType = "Error";
				else if(tmpType.equals("W"))
				tmpType = "Warning";							
				else if(tmpType.equals("A"))
				tmpType = "Cancel";
				

				
				tmpRow.add(tmpLognumber);
				tmpRow.add(tmpMsgNumber);
				tmpRow.add(tmpType);
				tmpRow.add(tmpMsgID);
				tmpRow.add(tmpMsg);
				tmpRow.add(time_lastMessage);
				
				if(!(tmpType.equals("I") || (tmpType.equals("S"))))
		     	{
					if(tmpType.equals("Error")) { 
						
						
						if(messageDetails != null){
							
							// Lists live in detailsMsg under name plus type, so later messages
							// with the same name and type append to the same list. The first
							// stored message of a name starts fresh lists.
							errMsgDetails = (ArrayList) messageDetails.get(tmpName+"Error");
							if(errMsgDetails == null){
							errMsgDetails = new ArrayList();
							}
						}						
							else if (messageDetails == null) {
							errMsgDetails = new ArrayList();
							}
						
						
						errMsgDetails.add(tmpRow);
						detailsMsg.put(tmpName+tmpType, errMsgDetails);
						// mainTbl maps every stored name to the same detailsMsg table, so lookups
						// in addOneMetrics must still use name plus type.
						mainTbl.put(tmpName,detailsMsg);
					}
					
		    		else if(tmpType.equals("Warning")) {
		    			
		    			if(messageDetails != null){
		    				warnMsgDetails = (ArrayList) messageDetails.get(tmpName+"Warning");
		    				if(warnMsgDetails == null) {
		    					warnMsgDetails = new ArrayList();
		    					
		    				}
		    			}
		    			else if (messageDetails == null) {
		    				warnMsgDetails = new ArrayList();
		    			}
		    			warnMsgDetails.add(tmpRow);
		    			detailsMsg.put(tmpName+tmpType, warnMsgDetails);
		    			mainTbl.put(tmpName,detailsMsg);
		    			
		    		} else if(tmpType.equals("Cancel")) {
		    			if(messageDetails != null){
		    			cancelMsgDetails = (ArrayList) messageDetails.get(tmpName+"Cancel");
		    			
		    			if(cancelMsgDetails == null){
		    			cancelMsgDetails = new ArrayList();
		    			}
		    			}  
		    			else if (messageDetails == null) {
		    				cancelMsgDetails = new ArrayList();
		    			}
		    			
		    			cancelMsgDetails.add(tmpRow);
		    			detailsMsg.put(tmpName+tmpType,cancelMsgDetails);	
		    			mainTbl.put(tmpName,detailsMsg);
		    		}
		     	}				
			}
			
			// Replaces the previous run's detail table; addOneMetrics reads it next.
			ht_DD_Msg_List.put("DDMsgList",mainTbl);
			
			printOut("DDMSGLIST "+ht_DD_Msg_List);
		
			
	
		return true;
		}
	
	/******************************************************************************** 
	Increment a field by value. If "NA" record then don't change,
	otherwise change it.
	*********************************************************************************/
	void incrementField(Hashtable tbl, String fieldName, double incrVal)  {
		
		// Adds incrVal to a non-negative stored value and rounds to two decimals. A missing or
		// negative stored value, such as the -5 NA marker, is replaced by incrVal: -5 plus 3 gives
		// 3, while 2 plus 3 gives 5. An incrVal of -5 is stored only when the field is absent. Any
		// other negative increment is logged and changes nothing.
		Double recVal = (Double)tbl.get(fieldName);
		
		if(incrVal >= 0) {

			double totalVal;
			
			if (recVal == null) 
				totalVal = incrVal ;
			else if(recVal.doubleValue() >= 0) {
				double val = incrVal + recVal.doubleValue();
				totalVal =  val;
			}
			else
				totalVal = incrVal;
			
			
			tbl.put(fieldName , new Double(roundDouble(totalVal,2)));
		}
		// special case, "NA" value. Just put it in
		// only if old value if null, otherwise don't change
		else if (incrVal == -5) {
			// do anything only if record is null
			if (recVal == null) {
				tbl.put(fieldName , new Double(roundDouble(incrVal,2)));
			}
		}
		else 
			printOut("ERROR !!!! TRYING TO INCREMENT WITH NEGATIVE VAL NOT -5. fieldName = " + fieldName + ", Val = " + (incrVal) + " tbl = " + tbl); 
	}
	
	
	/**
	 * Returns the drill-down list named ddField, such as CanLogDD or MsgDDErrList, for one group
	 * name in thisServer's last collection. It returns null when the server table, the group or
	 * the list is missing or empty. The "ALL" group holds only metrics, so it never has a list.
	 * Locks on thisServer, not on the per-host lock used by getData.
	 */
	public ArrayList getUserDDLists(String strUser, String ddField) {

		synchronized(thisServer) {
    		Hashtable usersTbl = (Hashtable)ht_users.get(thisServer);
    		Hashtable userTbl = null;
       		String tmpUser = null;
		    
		    if (usersTbl == null || usersTbl.size() == 0) {
				printOut("getUserDDLists usersTbl is empty. Processing user "+tmpUser + " and ddField " + ddField);
				return null;
		    }
		    
		    tmpUser =  strUser;
		    
		    printOut("Got data for user " + tmpUser);
		   
		    userTbl = (Hashtable)usersTbl.get(tmpUser);
		    if (userTbl == null || userTbl.size() == 0) {
				printOut("getUserDDLists userTbl is empty for user " + tmpUser + " and ddField " + ddField);
				return null;
		    }
		    
		    // The list is returned as stored, so changes made by the caller affect the collected
		    // data until the next run replaces it.
		    ArrayList ddLst = (ArrayList)userTbl.get(ddField);
    		
    		if (ddLst == null) {
    		        printOut("getUserDDLists : No ddList found for user " + tmpUser + " and ddField " + ddField);
    			return null;
    		}
    		
		    return ddLst;
		}
	}
	
	/**
	 * Same lookup as getUserDDLists: returns the ddField list of group strUsername, or null at the
	 * first missing or empty level.
	 */
	public ArrayList getDDLists(String strUsername, String ddField) {
		synchronized(thisServer) {
    		Hashtable usersTbl = (Hashtable)ht_users.get(thisServer);
    		
			if (usersTbl == null || usersTbl.size() == 0) {
				printOut("getUserDD usersTbl is empty. Processing user " + strUsername + " and ddField " + ddField);
				return null;
			}
			
			Hashtable userTbl = (Hashtable)usersTbl.get(strUsername);
			if (userTbl == null || userTbl.size() == 0) {
				printOut("getUserDD userTbl is empty for user " + strUsername + " and ddField " + ddField);
				return null;
			}
    		
    		ArrayList ddLst = (ArrayList)userTbl.get(ddField);
    		
    		if (ddLst == null) {
    			printOut("getUserDD : No ddList found for user " + strUsername + " and ddField " + ddField);
			return null;
    		}
			return ddLst;
    	}
	}
	

	
	/**
	 * Debug dump that prints the metrics of every entry in usersTbl, such as the group table of
	 * one server.
	 */
	void printMeasForEntity(Hashtable usersTbl, String entityName) {
		printOut("Printing measures for all " + entityName);
		Enumeration entities = null;
		String objectName = null;
		Hashtable userTbl = null;
		entities = usersTbl.keys();
		while (entities.hasMoreElements()) {
			objectName = (String)entities.nextElement();
			printOut("printing measures for " + objectName);
			userTbl = (Hashtable)usersTbl.get(objectName);
			printOneTbl(userTbl);
		}
		
	}
	
	/**
	 * Prints the 18 metrics in finalMetricsList order, numbered from 1; absent metrics print as
	 * null.
	 */
	void printOneTbl(Hashtable userTbl) 	{
		String metricName = null;
		for (int count = 0; count < finalMetricsList.size(); count++)  {
			metricName = (String)finalMetricsList.get(count);
			printOut(	(count + 1) + ".) " + metricName + " = " + userTbl.get(metricName)); 
		}
	}
	
	/**
	 * Command-line entry point. The value after -password is decrypted with EgCrypt and written
	 * back into args before the base class parses them. One collection then runs without the
	 * per-host locking of getData.
	 */
	public static void main(String[] args) {
		String pwCryptStr = null;
		
		for (int count = 0; count < args.length; count++) {
			if(args[count].equalsIgnoreCase("-password")) {
				 pwCryptStr = EgCrypt.decrypt(args[count+1]);
				 args[count + 1] = pwCryptStr;
				break;
			}
		}
		
    	GtApplLogJco3Test test = new GtApplLogJco3Test(args);
        test.collectDataFromSAP();
    }
}
