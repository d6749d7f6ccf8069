/*
 * Builds per-object metric tables for one server from application-log header rows and the message
 * texts behind them. getData takes a lock for the target host and runs collectDataFromSAP. That
 * method calls getMsgDDList first, so the grouped message lists exist before addOneMetrics counts
 * each header row under an "object text#subobject text" key. It then sums every object table into
 * an "ALL" table, recomputes that table's rates, and puts the result in place of this server's
 * entry in the static ht_users table. getUserDDLists and getDDLists later read drill-down lists
 * from that entry, while ht_Obj_Sub_List keeps object and subobject texts between runs of one
 * instance.
 */
package unnamed;

import com.sap.mw.jco.JCO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

//  ****************************************************************************************************************************************************
//	Description::
//	This class collects SAP Application log Data. The log headers are read from BALHDR and the message details are fetched with "BAPI_APPLICATIONLOG_GETDETAIL".
//	Using this data the metrics for the Application Log entity are calculated.
//  ****************************************************************************************************************************************************


public class GtApplLogJco2Test extends AsAbapTblJco2Base  {

	/**
	 * Measure period in seconds multiplied by the server's CPU count; set once in the constructor.
	 */
	double totalTime = 0 ;
	Hashtable ht_userData = new Hashtable() ;
	protected Hashtable ht_prevGuiNetTimes = null ;
	/**
	 * Maps each target host to a lock object shared by every instance in the JVM, so collections
	 * for one host never overlap.
	 */
	private static Hashtable syncHash = new Hashtable() ;
	private static Hashtable ht_lastTime = new Hashtable() ;
	/**
	 * Sentinel -5 placed in metric slots; incrementField treats -5 as the only allowed negative
	 * increment and overwrites it on the first non-negative one.
	 */
	public static final Double NADbl = new Double(-5) ;
	public static final Double initDbl = new Double(0) ;
	/**
	 * Guards the creation of the per-host lock objects stored in syncHash.
	 */
	private static final String syncString = new String("SAP") ;
	private static final String syncString2 = new String("SAP") ;
	/**
	 * Text form of the -5 placeholder, used to pad detail rows.
	 */
	private static   final String NAStr=new String("-5.0");
	/**
	 * Column list for the BALHDR query; its order fixes the row indices 0 to 25 read in
	 * addOneMetrics, so a column added or moved here must be matched there.
	 */
	public static final ArrayList stepColsList = new ArrayList() ;
	/**
	 * Metric name mapped to the -5 sentinel for all 18 metrics, filled in the static block.
	 */
	protected static final Hashtable dummyMeasTbl = new Hashtable() ;
	/**
	 * The 18 metric names in output order; index 0 is TotalLog and index 1 is TotalMsg, which the
	 * rate step in collectDataFromSAP reads by position.
	 */
	protected static final ArrayList finalMetricsList = new ArrayList() ;
	/**
	 * One sentinel per entry of finalMetricsList.
	 */
	protected static final ArrayList dummyMeasuresList = new ArrayList() ;

	/**
	 * Static across instances: server name mapped to its latest table of per-object metrics,
	 * emptied at the start of each collection and replaced at its end.
	 */
	protected static Hashtable ht_users = new Hashtable() ;
	/**
	 * Object key ("object text#subobject text", or "ALL") mapped to that object's metrics and
	 * drill-down lists for the current run.
	 */
	Hashtable ht_ApplogObjList = new Hashtable() ;
	/**
	 * Holds one entry, "DDMsgList", written by getMsgDDList and read by addOneMetrics.
	 */
	Hashtable ht_DD_Msg_List = new Hashtable();
	/**
	 * Text cache keyed both by object id and by "objectId#subobjectId"; collectDataFromSAP never
	 * clears it, so cached texts carry over between runs.
	 */
	Hashtable ht_Obj_Sub_List = new Hashtable();
	double dblResptime=0;
	/**
	 * Whole minutes in the measure period, set in getData; addOneMetrics and collectDataFromSAP
	 * compute their own copies.
	 */
	int MeasurePeriodMin =0;
	/**
	 * Shared by all instances and switched to UTC in the static block.
	 */
	public static SimpleDateFormat utcDtFrmt = new SimpleDateFormat("yyyyMMddHHmmss");


	static{
		utcDtFrmt.setTimeZone(TimeZone.getTimeZone("UTC"));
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

		// Each metric gets a sentinel entry and a place in the ordered list; this order is also
		// the printing order in printOneTbl.
		dummyMeasTbl.put("TotalLog",NADbl);
		finalMetricsList.add("TotalLog");
		dummyMeasTbl.put("TotalMsg",NADbl);
		finalMetricsList.add("TotalMsg");
		dummyMeasTbl.put("LogRate",NADbl);
		finalMetricsList.add("LogRate");
		dummyMeasTbl.put("MsgRate",NADbl);
		finalMetricsList.add("MsgRate");
		dummyMeasTbl.put("CancelLog",NADbl);
		finalMetricsList.add("CancelLog");
		dummyMeasTbl.put("ErrorLog",NADbl);
		finalMetricsList.add("ErrorLog");
		dummyMeasTbl.put("WarnLog",NADbl);
		finalMetricsList.add("WarnLog");
		dummyMeasTbl.put("InfoLog",NADbl);
		finalMetricsList.add("InfoLog");
		dummyMeasTbl.put("SuccLog",NADbl);
		finalMetricsList.add("SuccLog");
		//------------------------------------------------------

		dummyMeasTbl.put("CancelMsg",NADbl);
		finalMetricsList.add("CancelMsg");
		dummyMeasTbl.put("ErrorMsg",NADbl);
		finalMetricsList.add("ErrorMsg");
		dummyMeasTbl.put("WarnMsg",NADbl);
		finalMetricsList.add("WarnMsg");
		dummyMeasTbl.put("InfoMsg",NADbl);
		finalMetricsList.add("InfoMsg");
		dummyMeasTbl.put("SuccMsg",NADbl);
		finalMetricsList.add("SuccMsg");
		//---------------------------------------------------------

		dummyMeasTbl.put("VyImpMsg",NADbl);
		finalMetricsList.add("VyImpMsg");
		dummyMeasTbl.put("ImpMsg",NADbl);
		finalMetricsList.add("ImpMsg");
		dummyMeasTbl.put("MedMsg",NADbl);
		finalMetricsList.add("MedMsg");
		dummyMeasTbl.put("AddInfoMsg",NADbl);
		finalMetricsList.add("AddInfoMsg");

		// 18 matches the number of metrics registered above.
		for(int i=0;i<18;i++) {
			dummyMeasuresList.add(NADbl);

		}
	}
	/**
	 * Formats the current time minus diff milliseconds as a yyyyMMddHHmmss UTC stamp; a diff of
	 * 60000 gives the stamp of one minute ago.
	 */
	private String currentUTCTimeStampString(long diff) {

		Date dt = new Date();
		dt.setTime(dt.getTime() -diff);
		String tStamp = utcDtFrmt.format(dt);
		printOut(" DEBUG  : UTC Time stamp  :" + tStamp);
		return tStamp;
	}

	/**
	 * Joins stepColsList into the field list for getTblData, e.g.
	 * "MANDANT,LOGNUMBER,...,CLIENT_CRE"; the last name is appended after the loop so commas go
	 * only between names.
	 */
	private String   getFldCSV(){
		StringBuffer sb = new StringBuffer();
		int indx=0;
		for( ; indx< stepColsList.size() - 1 ; indx++) {
			sb.append((String)stepColsList.get(indx)).append(",") ;
		}
		sb.append((String)stepColsList.get(indx)) ;
		printOut("DEEP DEBUG : fields CSV is " + sb.toString()) ;
		return sb.toString();
	}

	//************************************************************************************
	// Constructor starts here
	//************************************************************************************
	public GtApplLogJco2Test (String args[]) {
		super(args);
		isDynamicInfoTest=true ;
		printOut("Measure period is " + measurePeriod) ;
		// Worked example: a 300000 ms period on a server with 4 CPUs gives 300000 * 4 / 1000 =
		// 1200.0; a missing ht_NumCPUs entry for thisServer throws NullPointerException here.
		totalTime = (measurePeriod * ((Integer)ht_NumCPUs.get(thisServer)).intValue()) / (double)  1000 ;
		printOut("Total measure period is " + totalTime) ;
		ht_ApplogObjList = new Hashtable() ;

	}



	/**
	 * Serializes collections per target host and then returns this server's object table from
	 * ht_users; a collection that returns false leaves the empty table set at its start, and an
	 * exception gives null.
	 */
	Hashtable getData() {

		try {

			long diff = 0 ;
			long time1 = System.currentTimeMillis() ;
			int activeCallsCount = 0 ;
			Object[] rslt = null ;
			// one lock object per target host
			String lockStr = (String) syncHash.get(targetHost) ;
			// Double-checked creation: the unlocked get avoids taking syncString on every call,
			// and the second get under the lock keeps two threads from storing different lock
			// objects for one host; the stored new String is a separate object from targetHost
			// itself.
			if(lockStr == null) {
				synchronized(syncString) {
					lockStr = (String) syncHash.get(targetHost) ;
					if(lockStr == null) {
						syncHash.put(targetHost,(new String(targetHost))) ;
						lockStr = (String) syncHash.get(targetHost) ;
					}
				}
			}
			synchronized(lockStr) {
				// The measure period is in milliseconds and the division truncates: 90000 ms gives
				// 1 minute.
				MeasurePeriodMin=(int)(measurePeriod)/(60*1000);
				collectDataFromSAP() ;
			    return (Hashtable) ht_users.get(thisServer);
			}


		} catch (Exception ex) {
			System.out.println("Exception in Applog getData method " +  ex.getMessage()) ;
		}
		return null ;
	}
	/**
	 * Runs one collection: clears this server's entry, reads headers in the window, builds message
	 * lists, counts each row, sums all objects into "ALL" and publishes the result. Returns false
	 * when no window is available or any step throws; the error is logged and ht_users keeps the
	 * empty table.
	 */
	boolean collectDataFromSAP(){
		try{
			// Readers calling getUserDDLists during the run find this empty table and get null
			// back.
			ht_users.put(thisServer, new Hashtable()) ;
			ht_ApplogObjList = new Hashtable();

			ArrayList timeRange = new ArrayList();

			getDefaultTimeZone();

			ArrayList dataRows = null;

			ArrayList strt_end = getEndAndStartTimestamps(measurePeriod);

			if(strt_end == null) return false;

			// The window list holds the to date, to time, from date and from time, in that order.
			String to_Date= (String)strt_end.get(0);
			String to_time =(String)strt_end.get(1);
			String from_Date=(String)strt_end.get(2);
			String from_time=(String)strt_end.get(3);
			printOut("Trying to fetch records from : " + from_Date + " " + from_time + " To " + to_Date + " " + to_time) ;
			// The window keeps rows after the from date and time and before the to date and time,
			// each date taken with its time (so a window across midnight keeps both days' rows).
			String from_DateCond = "( ALDATE > '" + from_Date + "' OR ( ALDATE = '" + from_Date + "'";
			String from_TimeCond = "AND ALTIME > '" + from_time + "' ) )" ;
			String to_DateCond = "AND ( ALDATE < '" + to_Date + "' OR ( ALDATE = '" + to_Date + "'" ;
			// Both bounds are strict, so a header stamped exactly at the from or to time is not
			// fetched.
			String to_TimeCond = "AND ALTIME < '" + to_time + "' ) )" ;
			String ToDt = to_Date;
			String ToTm = to_time;

			timeRange.add(from_DateCond);
			timeRange.add(from_TimeCond);
			timeRange.add(to_DateCond);
			timeRange.add(to_TimeCond);
			// Each returned row is a list of column values in stepColsList order.
			dataRows = getTblData("BALHDR",getFldCSV(),timeRange);

			ArrayList getSubObj = new ArrayList();
			// getMsgDDList must run first, because addOneMetrics reads the "DDMsgList" entry it
			// stores; when it fails, no rows are counted and an empty table is published.
			if(getMsgDDList(dataRows)){
			addOneMetrics(dataRows);
			}
			Enumeration userKeys = ht_ApplogObjList.keys();
			String user;
			Hashtable UserTbl = null;
			double activeUsers = 0;
			double tempVal = 0;
			Hashtable All_User_H_T = null;
			// Same truncated minute count as in getData, used below to recompute the "ALL" rates.
			int MeasPeriodMin=(int)(measurePeriod)/(60*1000);
			Double DblMeasPeriodMin=new Double(MeasPeriodMin);
			while (userKeys.hasMoreElements()){

				user = (String)userKeys.nextElement();
				printOut("Got data for user " + user) ;
					UserTbl = (Hashtable)ht_ApplogObjList.get(user);
					// "ALL" is skipped so the sum never includes itself.
					if(user.equals("ALL")){
						continue;
						}
						// sum up the metrics of all objects into the "ALL" table
						for(int i =0; i <finalMetricsList.size();i++)
						{
							Double DR=(Double)UserTbl.get(finalMetricsList.get(i));
							All_User_H_T = (Hashtable)ht_ApplogObjList.get("ALL");
							// The "ALL" table is created on the first metric of the first object
							// and reused for all the others.
							if (All_User_H_T == null)
							{
								All_User_H_T = new Hashtable();
							}
							ht_ApplogObjList.put("ALL",All_User_H_T);
							// Adds each object's value to the running total, e.g. object values
							// 2.0 and 3.0 give "ALL" 5.0; a sentinel leaves an existing total
							// alone, or is copied in when no total exists yet.
							if (DR != NADbl)
							{
								if(All_User_H_T.containsKey(finalMetricsList.get(i))){
									DR = DR + (Double)All_User_H_T.get(finalMetricsList.get(i));
								}
								All_User_H_T.put(finalMetricsList.get(i),DR);
							}
							else if(DR==NADbl){
								if(All_User_H_T.containsKey(finalMetricsList.get(i)))
								{
									DR=(Double)All_User_H_T.get(finalMetricsList.get(i));
								}
								All_User_H_T.put(finalMetricsList.get(i),DR);

							}
						}
					activeUsers++;
			}

			// LogRate and MsgRate
			if(All_User_H_T!=null){
				Double TotalLogRate=(Double)All_User_H_T.get(finalMetricsList.get(0));
						tempVal =  (double)TotalLogRate / (double)DblMeasPeriodMin;
						if (TotalLogRate != NADbl){
						All_User_H_T.put("LogRate",new Double(roundDouble(tempVal,2)));}

					Double TotalMsgRate=(Double)All_User_H_T.get(finalMetricsList.get(1));
					tempVal =  (double)TotalMsgRate / (double)DblMeasPeriodMin;
					if (TotalMsgRate != NADbl){
					All_User_H_T.put("MsgRate",new Double(roundDouble(tempVal,2)));}
			}

			// Replaces the empty table set at the start, so readers see either no data or the
			// complete result.
			ht_users.put(thisServer, ht_ApplogObjList);
			printOut("user output :" + ht_users);
			return true;



		}catch(Exception e){
			printOut("Exception in Applog collectDataFromSAP method " +  e.getMessage()) ;
			logToErrorFile("ERROR",entity + " : " + reportingName,"Exception in Applog collectDataFromSAP method " +  e.getMessage()) ;
			return false ;
		}



	}


	/**
	 * Looks up the object's English text in BALOBJT and returns the first column of the first row;
	 * with no row it falls back to the id itself, and a null id gives null without a query.
	 */
	String getObjName(String ObjName){
		if(ObjName!=null ){
		ArrayList OL = new ArrayList(); //Query conditions for the object text.
		OL.add("SPRAS = 'EN'");
		OL.add("AND OBJECT = '" +ObjName+"'");
		ArrayList oo = getTblData("BALOBJT","OBJTXT",OL);
		if(oo==null || oo.size()==0){return ObjName;}
		return ((ArrayList)oo.get(0)).get(0).toString();}
		return null;
	}

	/**
	 * Same lookup for the subobject in BALSUBT; with no text it returns the subobject id, or "No
	 * sub object" when the id is empty, so the key built from it always has a second part.
	 */
	String getObjSubName(String ObjName, String SubObjName){
		if (ObjName !=null && SubObjName!=null ){
		ArrayList OS = new ArrayList(); //Query conditions for the sub object text.
		OS.add("SPRAS = 'EN'");
		OS.add("AND OBJECT = '" +ObjName+"'");
		OS.add("AND SUBOBJECT = '" +SubObjName+"'");
		ArrayList ss = getTblData("BALSUBT","SUBOBJTXT",OS);
		if(ss==null || ss.size()==0){
			if(!SubObjName.equals(""))
				return SubObjName;
			else
				return "No sub object";
		}
		return ((ArrayList)ss.get(0)).get(0).toString();}
		return null;
	}
	/**
	 * For each BALHDR row, builds a 28-entry detail row, resolves the object and subobject texts,
	 * and adds the row's counts to the metrics table of its "object text#subobject text" key,
	 * creating that table on first sight. Needs ht_DD_Msg_List to hold "DDMsgList" and every count
	 * column to parse as a number; a failing parse throws to collectDataFromSAP.
	 */
	void addOneMetrics(ArrayList DataRows)
	{
		ArrayList Criteria;

		int MeasPeriodMin=(int)(measurePeriod)/(60*1000);
		Double DblMeasPeriodMin=new Double(MeasPeriodMin);
		// One log contributes 1 to the log rate of a new object: with a 15-minute period that is 1
		// / 15 = 0.0667 before roundDouble(..., 2).
		Double OneLogRate = new Double(1) ;
		for(int i=0;i<DataRows.size();i++)
		{Hashtable ht_MS = new Hashtable();
		ArrayList mt = new ArrayList();

		Criteria=(ArrayList)DataRows.get(i);
		String clnt = Criteria.get(0).toString();
		String LogNumber=Criteria.get(1).toString();
		String ObjectId=Criteria.get(2).toString();
		String ObjName = null;
		String SubObjectId=Criteria.get(3).toString();
		String SubObjName = null;
		String ExtNumber=Criteria.get(4).toString();
		String ALDate=Criteria.get(5).toString();
		String ALTime=Criteria.get(6).toString();
		String Alusr=Criteria.get(7).toString();
		String AlTran=Criteria.get(8).toString();
		String AlPro=Criteria.get(9).toString();
		String AlMOd=Criteria.get(10).toString();
		String ProbClass=Criteria.get(11).toString();
		String Loghandle=Criteria.get(12).toString();
		String TabName=Criteria.get(13).toString();
		String MsgCntAl=Criteria.get(14).toString();
		// Counts arrive as strings; Double.valueOf throws on an empty or non-numeric value.
		Double TotalMsg=Double.valueOf(MsgCntAl);
		String MsgCntA=Criteria.get(15).toString();
		Double CanVal=Double.valueOf(MsgCntA);
		String MsgCntE=Criteria.get(16).toString();
		Double ErrVal=Double.valueOf(MsgCntE);
		String MsgCntW=Criteria.get(17).toString();
		Double WarnVal=Double.valueOf(MsgCntW);
		String MsgCntI=Criteria.get(18).toString();
		Double InfoVal=Double.valueOf(MsgCntI);
		String MsgCntS=Criteria.get(19).toString();
		Double SuccVal=Double.valueOf(MsgCntS);
		String LastMsgNr=Criteria.get(20).toString();
		String MsgCntP1=Criteria.get(21).toString();
		Double VyImpVal=Double.valueOf(MsgCntP1);
		String MsgCntP2=Criteria.get(22).toString();
		Double ImpVal=Double.valueOf(MsgCntP2);
		String MsgCntP3=Criteria.get(23).toString();
		Double MedVal=Double.valueOf(MsgCntP3);
		String MsgCntP4=Criteria.get(24).toString();
		Double AddInVal=Double.valueOf(MsgCntP4);
		String ClientCre=Criteria.get(25).toString();

		String Date = "";
		String Time = "";
		ArrayList mslst = new ArrayList();
		// An 8-character yyyyMMdd value becomes dd/MM/yyyy; shorter values leave Date empty, and
		// extra characters past 8 stay in the day part.
		if(!ALDate.equals("")&& ALDate.length()>7 ){
			Date=ALDate.substring(6)+ "/" + ALDate.substring(4,6) + "/" + ALDate.substring(0,4);}
		// "134502" becomes "13:45:02"; values shorter than 6 characters leave Time empty.
		if(!ALTime.equals("")&& ALTime.length() > 5)
			Time= ALTime.substring(0,2)+ ":" + ALTime.substring(2, 4) + ":" + ALTime.substring(4);
		//Clnt,Lognumber,Ext num,Al_Date,Al_user,Al_trcd,Al_pro,Al_mod,Priorty,Logandle
		mslst.add(clnt);mslst.add(LogNumber);mslst.add(ExtNumber);mslst.add(Date + " " + Time);
		mslst.add(Alusr);mslst.add(AlTran);mslst.add(AlPro);
		if (AlMOd.equalsIgnoreCase("B"))
			AlMOd="Batch processing";
		else if (AlMOd.equalsIgnoreCase("D"))
			AlMOd="Dialog processing";
		else if (AlMOd.equalsIgnoreCase("I"))
			AlMOd="Batch input processing";
		else
			AlMOd="Auto ABAP";
		mslst.add(AlMOd);
		// Probability class 1 to 4 maps to a label and anything else to "Other". An empty value
		// counts as "Other"; any other non-numeric value throws here.
		if(ProbClass.trim().length() == 0)
			ProbClass="Other";
		else if(Long.valueOf(ProbClass).longValue()== 1)
			ProbClass="Very Important";
		else if (Long.valueOf(ProbClass).longValue()== 2)
			ProbClass="Important";
		else if (Long.valueOf(ProbClass).longValue()== 3)
			ProbClass="Medium";
		else if (Long.valueOf(ProbClass).longValue()== 4)
			ProbClass="Additional Information ";
		else
			ProbClass="Other";
		mslst.add(ProbClass);
		mslst.add(Loghandle);
		//Tablename,MsgCntAl,MsgCntA,MsgCntE,MsgCntW,MsgCntI,MsgCntS,MsgCntP1,MsgCntP2,MsgCntP3
		mslst.add(TabName);mslst.add(MsgCntAl);mslst.add(MsgCntA);mslst.add(MsgCntE);mslst.add(MsgCntW);
		mslst.add(MsgCntI);mslst.add(MsgCntS);mslst.add(MsgCntP1);mslst.add(MsgCntP2);mslst.add(MsgCntP3);
		//MsgCntP4,Clientcreated, placeholder columns and a default timestamp
		mslst.add(MsgCntP4);
		mslst.add(ClientCre);
		// These entries bring the detail row to 28 entries, the same width as the message rows
		// built in getMsgDDList.
		mslst.add(NAStr);mslst.add(NAStr);mslst.add(NAStr);mslst.add(NAStr);mslst.add(NAStr);
		mslst.add("01/01/1970 00:00:00");
		// One cache holds object ids and "object#subobject" ids as keys.
		if(ht_Obj_Sub_List.containsKey(ObjectId)){

			ObjName = ht_Obj_Sub_List.get(ObjectId).toString();
		}
		else
			ObjName = getObjName(ObjectId);//Get Object name from Object Id.

		// The subobject key uses ids, so two subobjects of one object stay apart in the cache even
		// when their texts match.
		String subKey = ObjectId + "#" + SubObjectId;
		if(ht_Obj_Sub_List.containsKey(subKey)){
			SubObjName = ht_Obj_Sub_List.get(subKey).toString();

		}
		else
			SubObjName = getObjSubName(ObjectId,SubObjectId);//Get Sub Object name from Object Id and sub object id.

		// A name is cached only when it is non-null and its key is not stored yet.
		if ( (ObjName != null) && ((ht_Obj_Sub_List.size() == 0) || ((ObjName != null) && !(ht_Obj_Sub_List.containsKey(ObjectId))) ))
			ht_Obj_Sub_List.put(ObjectId,ObjName );
		if ( (SubObjName != null) && ((ht_Obj_Sub_List.size() == 0) || ((SubObjName != null) && !(ht_Obj_Sub_List.containsKey(subKey))) ))
			ht_Obj_Sub_List.put(subKey,SubObjName );
		// Example: object text "Sales" with an empty subobject id and no BALSUBT text gives
		// "Sales#No sub object"; different ids with equal texts share one key and one metrics
		// table.
		String Object_Name = ObjName.trim() + "#" + SubObjName.trim();
		Hashtable ht_User = (Hashtable)ht_ApplogObjList.get(Object_Name);
		// Every object name in "DDMsgList" maps to one shared table, so the lookups below add the
		// object name to the type suffix; an object with no stored messages gets an empty table.
		Hashtable ht_DDAgg = (Hashtable)((Hashtable)ht_DD_Msg_List.get("DDMsgList")).get(Object_Name);
		if (ht_DDAgg == null) ht_DDAgg = new Hashtable();
		// New object: all 18 metrics are set, at zero when not counted, so the summing loop in
		// collectDataFromSAP finds every entry.
		if (ht_User==null)
		{
			ht_MS=new Hashtable();
			ht_ApplogObjList.put(Object_Name,ht_MS);
			incrementField(ht_MS,"TotalLog",1);

			double tempval = (double)OneLogRate / (double)DblMeasPeriodMin;
			ht_MS.put("TotalMsg",TotalMsg);
			ht_MS.put("LogRate",new Double(roundDouble(tempval,2)));
			ht_MS.put("MsgRate",new Double(roundDouble((double)TotalMsg / (double)DblMeasPeriodMin,2)));
			incrementField(ht_MS,"CancelLog",0.0);
			incrementField(ht_MS,"ErrorLog",0.0);
			incrementField(ht_MS,"WarnLog",0.0);
			incrementField(ht_MS,"InfoLog",0.0);
			incrementField(ht_MS,"SuccLog",0.0);

			// Each log falls into one log category by precedence cancel, error, warning,
			// information, success: counts A=0, E=2, W=5 add 1 to ErrorLog only, and a log with
			// all five counts at zero adds to none; only the first three categories keep the
			// detail row.
			if (CanVal > 0 ){
				ArrayList CanLogDD=new ArrayList();
				CanLogDD.add(mslst);
				ht_MS.put("CanLogDD",CanLogDD);
				incrementField(ht_MS,"CancelLog",1);

			}
			else if (ErrVal > 0){
				ArrayList ErrLogDD=new ArrayList();
				ErrLogDD.add(mslst);
				ht_MS.put("ErrLogDD",ErrLogDD);
				incrementField(ht_MS,"ErrorLog",1);

			}

			else if (WarnVal > 0)
			{
				ArrayList WarnLogDD=new ArrayList();
				WarnLogDD.add(mslst);
				ht_MS.put("WarnLogDD",WarnLogDD);
				incrementField(ht_MS,"WarnLog",1);

			}

			else if (InfoVal > 0 )
			{
				incrementField(ht_MS,"InfoLog",1);

			}
			else if (SuccVal > 0){
				incrementField(ht_MS,"SuccLog",1);
    		}

			//For Dd message list
			incrementField(ht_MS,"CancelMsg",0.0);
			incrementField(ht_MS,"ErrorMsg",0.0);
			incrementField(ht_MS,"WarnMsg",0.0);
			incrementField(ht_MS,"InfoMsg",0.0);
			incrementField(ht_MS,"SuccMsg",0.0);
			// Message counts, unlike log counts, go to every category above zero: E=2 and W=5 add
			// 2 to ErrorMsg and 5 to WarnMsg.
			if (CanVal > 0)
			{
				ArrayList Can = (ArrayList) ht_DDAgg.get(Object_Name + "Cancel");
				if(Can != null) ht_MS.put("MsgDDCanList",Can);
				incrementField(ht_MS,"CancelMsg",CanVal);
			}
			if (ErrVal > 0 )
			{
				ArrayList Erro = (ArrayList) ht_DDAgg.get(Object_Name + "Error");
				if(Erro != null) ht_MS.put("MsgDDErrList",Erro);
				incrementField(ht_MS,"ErrorMsg",ErrVal);
			}
			if (WarnVal > 0 )
			{
				ArrayList Warng = (ArrayList) ht_DDAgg.get(Object_Name + "Warning");
				if(Warng != null) ht_MS.put("MsgDDWarnList",Warng);
				incrementField(ht_MS,"WarnMsg",WarnVal);
			}
			if (InfoVal > 0)
				incrementField(ht_MS,"InfoMsg",InfoVal);
			if (SuccVal > 0)
			{
				incrementField(ht_MS,"SuccMsg",SuccVal);

			}


			// Priority counts P1 to P4 are set to zero and then added the same way.
			incrementField(ht_MS,"VyImpMsg",0.0);
			incrementField(ht_MS,"ImpMsg",0.0);
			incrementField(ht_MS,"MedMsg",0.0);
			incrementField(ht_MS,"AddInfoMsg",0.0);
			if (VyImpVal > 0)
					incrementField(ht_MS,"VyImpMsg",VyImpVal);
			if (ImpVal > 0 )
					incrementField(ht_MS,"ImpMsg",ImpVal);
			if (MedVal > 0)
					incrementField(ht_MS,"MedMsg",MedVal);
			if (AddInVal > 0)
					incrementField(ht_MS,"AddInfoMsg",AddInVal);
		}
		else{
			// Known object: totals grow and both rates are recomputed from them, e.g. a third log
			// in a 15-minute period gives LogRate 3 / 15 = 0.2.
			incrementField(ht_User,"TotalLog",1);
			incrementField(ht_User,"TotalMsg",TotalMsg);
			double tempval = (double)(Double)ht_User.get("TotalLog") / (double)DblMeasPeriodMin;
			ht_User.put("LogRate",new Double(roundDouble(tempval,2)));
			double tmval = (double)(Double)ht_User.get("TotalMsg") / (double)DblMeasPeriodMin;
			ht_User.put("MsgRate",new Double(roundDouble(tmval,2)));

			Double TotLogs=(Double)ht_User.get("TotalLog");

			// Canval
			if(CanVal > 0){

				// The detail list is created on first use and then appended to, one row per log in
				// this category.
				ArrayList CANLOG = (ArrayList)ht_User.get("CanLogDD");
				if(CANLOG==null){
					CANLOG=new ArrayList();
				}
				CANLOG.add(mslst);
				ht_User.put("CanLogDD",CANLOG);
				incrementField(ht_User,"CancelLog",1);
			}

			//ErrVal
			else if(ErrVal > 0){

				ArrayList ERRLOG = (ArrayList)ht_User.get("ErrLogDD");
				if(ERRLOG==null){
					ERRLOG=new ArrayList();
				}
				ERRLOG.add(mslst);
				ht_User.put("ErrLogDD",ERRLOG);
				incrementField(ht_User,"ErrorLog",1);
			}

			// Warnval

			else if(WarnVal > 0){

					ArrayList WARNLOG = (ArrayList)ht_User.get("WarnLogDD");
					if(WARNLOG==null){
						WARNLOG=new ArrayList();
					}
					WARNLOG.add(mslst);
					ht_User.put("WarnLogDD",WARNLOG);
					incrementField(ht_User,"WarnLog",1);

			}
			//Infolog
			else if(InfoVal > 0){
					incrementField(ht_User,"InfoLog",1);
			}
			//Success Log
			else if(SuccVal > 0){
				incrementField(ht_User,"SuccLog",1);
			}
			//Cancel

			if (CanVal > 0 ){
				// These are the shared lists stored by getMsgDDList, put again on each row, while
				// the counts still add per row.
				ArrayList Can = (ArrayList) ht_DDAgg.get(Object_Name + "Cancel");
				if(Can != null) ht_User.put("MsgDDCanList",Can);
				incrementField(ht_User,"CancelMsg",CanVal);
			}

			//Error

			if (ErrVal > 0){
				ArrayList Erro = (ArrayList) ht_DDAgg.get(Object_Name + "Error");
				if(Erro != null) ht_User.put("MsgDDErrList",Erro);
				incrementField(ht_User,"ErrorMsg",ErrVal);
			}

			// Warning

			if (WarnVal > 0 ){
				ArrayList Warng = (ArrayList) ht_DDAgg.get(Object_Name + "Warning");
				if(Warng != null) ht_User.put("MsgDDWarnList",Warng);
				incrementField(ht_User,"WarnMsg",WarnVal);
			}

			//InfoMsg

			if (InfoVal > 0 )
			{
				incrementField(ht_User,"InfoMsg",InfoVal);
			}

			//Success
			if (SuccVal > 0){
				incrementField(ht_User,"SuccMsg",SuccVal);
    		}

			//	VeryImp

			if (VyImpVal > 0)
			{
				incrementField(ht_User,"VyImpMsg",VyImpVal);
			}

			// Imp

			if (ImpVal > 0 )
			{
				incrementField(ht_User,"ImpMsg",ImpVal);
			}

			//Medium

			if (MedVal > 0)
			{
				incrementField(ht_User,"MedMsg",MedVal);
			}

			//AddInfo
			if (AddInVal > 0)
			{
				incrementField(ht_User,"AddInfoMsg",AddInVal);
			}

			ht_ApplogObjList.put(Object_Name,ht_User);


		}
	}}


	/**
	 * Sends every header's log number to BAPI_APPLICATIONLOG_GETDETAIL in one call and groups the
	 * returned error, warning and cancel messages by "object text#subobject text". Returns false
	 * when no connection or function is available or the call fails, and true even when no
	 * messages come back.
	 */
	boolean getMsgDDList(ArrayList DataRows)
	{
	  JCO.Client jco_Client = null;
	    try{
	        jco_Client = getConnection();
	      }catch(Exception bwEx) {
	        printOut("ERROR : Exception while getting connection from pool " + thisServer + " : " + bwEx.toString());
	        logToErrorFile("ERROR",entity + "  "  + thisServer,"Exception while getting connection from pool " + thisServer + " : " + bwEx.toString());
	        releaseClient(jco_Client);
	        return false;
	      }
	      // set function name
	      final String functionName = "BAPI_APPLICATIONLOG_GETDETAIL";

	      // Create function
	      JCO.Function function = createFunction(functionName);
	      if(function == null){
	      	releaseClient(jco_Client);
	     return false;
	      }

	      //Import Parameters

	      try {
	      JCO.ParameterList importParam=  function.getImportParameterList();
	    	   // Import values are fixed: English language, TEXTFORMAT "ASC" and an empty
	    	   // LINKPATTERN.
	    	   importParam.setValue("EN","LANGUAGE");
	    	   importParam.setValue("ASC","TEXTFORMAT");
	    	   importParam.setValue("","LINKPATTERN");

	      //table Parameter to LOGKEYS
	      JCO.Table tblPar=function.getTableParameterList().getTable("LOGKEYS");
	      // One LOGKEYS row per header row; the log number is column 1 of each row, as ordered in
	      // stepColsList.
	      tblPar.setRow((DataRows.size()));
	      for (int i=0;i<DataRows.size();i++)
	      {
                Hashtable ht_MS = new Hashtable();
                ArrayList mt = new ArrayList();
                ArrayList mslst = (ArrayList)DataRows.get(i);
                String LogNumber=mslst.get(1).toString();
                tblPar.appendRow();
                tblPar.setValue(LogNumber,"LOGNUMBER");
                System.out.print(LogNumber+",");

        }
	      function.getTableParameterList().setValue(tblPar,"LOGKEYS");
	      }catch(RuntimeException setupEx){
	        releaseClient(jco_Client);
	        // The client is released first and the exception rethrown, so collectDataFromSAP
	        // catches it and returns false.
	        throw setupEx;
	      }


	      try {
	        // Execute the function
	        executeFunction(function, jco_Client, false);
	      }catch(Exception RFCE){
	        printOut("Error : Exception while executing " + functionName + " : " + RFCE.toString());
	        logToErrorFile("ERROR",entity+" : " + reportingName,"Exception while executing " + functionName + " : " + RFCE.toString());
	        RFCE.printStackTrace();
	        releaseClient(jco_Client);
	        return false;
	      }
	      releaseClient(jco_Client);

	      // These hold the lists of the object being read and are replaced when a new object name
	      // appears.
	      ArrayList errList=new ArrayList();
	      ArrayList warnList=new ArrayList();
	      ArrayList cancelList=new ArrayList();
	      // object name -> table of message lists
	      Hashtable ht_ObjMsgHt = new Hashtable();
	      // object name + message type -> message list
	      Hashtable ht_MsgHt = new Hashtable();
	      //Table Parameter

	      JCO.Table LOGDATA = function.getTableParameterList().getTable("LOGDATA");
			// Each LOGDATA row is one message; ht_MsgHt is one table stored under every object
			// name and keyed by object name plus type, e.g. "Sales#No sub objectError".
			for( int i = 0; i < LOGDATA.getNumRows();i++){
				ArrayList mt = new ArrayList();
	    	  	LOGDATA.setRow(i);

	      	String Log_Number=LOGDATA.getString("LOGNUMBER");
	      	String Msg_Number=LOGDATA.getString("MSGNUMBER");
	      	String Object_Id=LOGDATA.getString("OBJECT");
	      	String SubObject_Id=LOGDATA.getString("SUBOBJECT");
	      	String ExtNumber=LOGDATA.getString("EXTNUMBER");
	      	String Type=LOGDATA.getString("TYPE");
	    	String MsgId=LOGDATA.getString("ID");
	    	String MsgNo=LOGDATA.getString("NUMBER");
	      	String Msg=LOGDATA.getString("MESSAGE");
	    	String Date=LOGDATA.getString("DATE");
	    	String Time=LOGDATA.getString("TIME");
	    	String User=LOGDATA.getString("USER");

	    	String subKey = Object_Id + "#" + SubObject_Id;
	    	// The first message always fetches and stores its texts, overwriting any cached
	    	// entries.
	    	if(i==0){
    	            String ObjDesc = getObjName(Object_Id);//Get Object name from Object Id.
    	            String SubObjDesc = getObjSubName(Object_Id,SubObject_Id);//Get Sub Object name from Object Id and sub object id.
    	            ht_Obj_Sub_List.put(Object_Id,ObjDesc );
    	            ht_Obj_Sub_List.put(subKey,SubObjDesc );
    	        }
	    	String ObjDescribed = "";
    	    String SubObjDescribed = "";
    	    // Later messages use the cache and query only when an id is missing.
    	    if (ht_Obj_Sub_List.containsKey(Object_Id))
    	    	ObjDescribed = ht_Obj_Sub_List.get(Object_Id).toString();
    	        else
	    		ObjDescribed = getObjName(Object_Id);//Get Object name from Object Id.
    	    if(ht_Obj_Sub_List.containsKey(subKey))
    	        SubObjDescribed = ht_Obj_Sub_List.get(subKey).toString();
    	    else
    	        SubObjDescribed = getObjSubName(Object_Id,SubObject_Id);//Get Sub Object name from Object Id and sub object id.
    	    if ( (ObjDescribed != null) && ((ht_Obj_Sub_List.size() == 0) || ((ObjDescribed != null) && !(ht_Obj_Sub_List.containsKey(Object_Id) )) ))
    	    {
    	          ht_Obj_Sub_List.put(Object_Id,ObjDescribed );
    	    }
    	    if ( (SubObjDescribed != null) && ((ht_Obj_Sub_List.size() == 0) || ((SubObjDescribed != null) && !(ht_Obj_Sub_List.containsKey(subKey) )) ))
    	    {
    	          ht_Obj_Sub_List.put(subKey,SubObjDescribed );
    	    }
	    	String ObjectName = ObjDescribed.trim();
	    	String SubObjectName = SubObjDescribed.trim();
	    	String Obj_Name = ObjectName + "#" + SubObjectName;
	    	Hashtable ht_MsgList = (Hashtable)ht_ObjMsgHt.get(Obj_Name);
	    	 if (ht_MsgList == null){
        		errList=new ArrayList();
        		warnList=new ArrayList();
        		cancelList=new ArrayList();
        	}
        String Date_Time = "";

		// Hyphens are removed before the same dd/MM/yyyy reshaping used for header dates; the time
		// is appended as returned, and dates of 7 characters or fewer leave Date_Time empty.
		if(!Date.equals("")&& Date.length()>7 ){
		String PlainDate = Date.replace("-","");
		Date_Time = PlainDate.substring(6)+ "/" + PlainDate.substring(4,6) + "/" + PlainDate.substring(0,4) + " " + Time ;}

		// placeholder columns, followed by the message details
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("01/01/1970 00:00:00");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");
		mt.add("-5.0");

      	String TyP = Type;
      	if(Type.equals("E"))
	    	Type = (String)"Error";
	    else if(Type.equals("W"))
	    	Type = (String)"Warning";
	    else if(Type.equals("A"))
	    	Type = (String)"Cancel";
	    mt.add(Log_Number);
	    mt.add(Msg_Number);
	    mt.add(Type);
	    mt.add(MsgId);
	    mt.add(Msg);
	    mt.add(Date_Time);
	    if(TyP.equals("I") || TyP.equals("S")){
	    }else
	    {
	      		if(Type.equals("Error") )
	      		{
	      		// For a known object the existing list of this type is extended; the first message
	      		// of an object starts new lists.
	      		if (ht_MsgList != null)
	      		{
	      			errList = (ArrayList) ht_MsgList.get(Obj_Name + "Error");
	      			if(errList==null){
	      				errList=new ArrayList();
	      			}
	      		}
	      		else if(ht_MsgList == null){
	      			errList=new ArrayList();
	      		}
	      		errList.add(mt);
	      		ht_MsgHt.put(Obj_Name+Type,errList);
	      		ht_ObjMsgHt.put(Obj_Name,ht_MsgHt);
	      	}
	      	else if(Type.equals("Warning"))
	      	{
	      		if (ht_MsgList != null)
	      		{
	      			warnList = (ArrayList) ht_MsgList.get(Obj_Name + "Warning");
	      			if(warnList==null){
	      				warnList=new ArrayList();
	      			}
	      		}
	      		else if(ht_MsgList == null){
	      			warnList=new ArrayList();
	      		}
	      		warnList.add(mt);
	      		ht_MsgHt.put(Obj_Name+Type,warnList);
	      		ht_ObjMsgHt.put(Obj_Name,ht_MsgHt);
	      	}
	      	else if(Type.equals("Cancel"))
	      	{
	      		if (ht_MsgList != null)
	      		{
	      			cancelList = (ArrayList) ht_MsgList.get(Obj_Name + "Cancel");
	      			if(cancelList==null){
	      				cancelList=new ArrayList();
	      			}
	      		}
	      		else if(ht_MsgList == null){
	      			cancelList=new ArrayList();
	      		}
	      		cancelList.add(mt);
	      		ht_MsgHt.put(Obj_Name+Type,cancelList);
	      		ht_ObjMsgHt.put(Obj_Name,ht_MsgHt);
	      	}
           }

	    }
	    // Replaces the previous run's lists in one step.
	    ht_DD_Msg_List.put("DDMsgList", ht_ObjMsgHt);
	   printOut("DDMSGLIST " + ht_DD_Msg_List);
	    return true;
	}
   	/**
   	 * Adds val to the field and passes the sum through roundDouble(..., 2); a missing or negative
   	 * current value is replaced by val, so -5.0 plus 3 stores 3.0 and 2.5 plus 1 stores 3.5. A val
   	 * of -5 only fills a missing field; any other negative val logs an error and changes nothing.
   	 */
   	void incrementField(Hashtable h,String fieldName,double val) {
    	Double dbl = (Double) h.get(fieldName) ;
    	double currentVal = 0 ;
     	if(val >= 0){

     		Double finalDbl = null ;

     		if(dbl == null) {
     			finalDbl = new Double(roundDouble((val),2)) ;
     		}else {
     			double currVal = dbl.doubleValue() ;
     			if(currVal >= 0 )
     				    finalDbl = new Double(roundDouble((currVal + val),2)) ;
     			else
     				finalDbl = new Double(roundDouble(val,2)) ;
     		}

        	h.put(fieldName,finalDbl) ;
        }else { // here val < 0
        	 if(val == -5.0) {
        		 if(dbl == null) {
        			 h.put(fieldName,new Double(roundDouble(val,2))) ;
             	}
        	 }else {
        		 printOut("ERROR !!!! TRYING TO INCREMENT WITH NEGATIVE VAL NOT -5. fieldName = " + fieldName + ", Val = " + val + " tbl = " + h) ;
        	 }
        }
    }
	/**
	 * Returns the list stored under ddFieldName (such as "CanLogDD" or "MsgDDErrList") in the
	 * table of object key userName for this server, or null when the server has no data, the key
	 * has no table or the field is absent; the "ALL" table holds only metrics, so it gives null
	 * for these list fields.
	 */
	public ArrayList getUserDDLists(String userName,String ddFieldName) {

		// The lock is the thisServer string, a different monitor from the per-host lock held
		// during collection; while a collection runs, the entry is the empty table set at its
		// start.
		synchronized(thisServer) {
		Hashtable usersTbl = (Hashtable) ht_users.get(thisServer) ;
		Hashtable userTbl = null ;
		ArrayList retObj = null ;
		if(usersTbl == null || usersTbl.size() <= 0) {
			printOut("getUserDDLists usersTbl is empty. Processing user " + userName + " and ddField " + ddFieldName) ;
			return null ;
		}

		String user1 = userName;
		printOut("Got data for user " + user1) ;
		userTbl = (Hashtable) usersTbl.get(user1) ;
		if(userTbl == null || userTbl.size() <= 0) {
			printOut("getUserDDLists userTbl is empty for user " + userName + " and ddField " + ddFieldName) ;
			return null ;
		}
		retObj = (ArrayList) userTbl.get(ddFieldName) ;
		if(retObj == null) {
			printOut("getUserDDLists : No ddList found for user " + user1 + " and ddField " + ddFieldName) ;
			 return null ;
		}
		return retObj;
	}
	}

	/**
	 * Same lookup as getUserDDLists; only the log text differs.
	 */
	public ArrayList getDDLists(String userName,String ddFieldName) {

		synchronized(thisServer) {
		Hashtable usersTbl = (Hashtable) ht_users.get(thisServer) ;
		Hashtable userTbl = null ;

		ArrayList retObj = null ;
		if(usersTbl == null || usersTbl.size() <= 0) {
			printOut("getUserDD usersTbl is empty. Processing user " + userName + " and ddField " + ddFieldName) ;
			return null ;
		}

			userTbl = (Hashtable) usersTbl.get(userName) ;
		if(userTbl == null || userTbl.size() <= 0) {
			printOut("getUserDD userTbl is empty for user " + userName + " and ddField " + ddFieldName) ;
			return null ;
		}
		retObj = (ArrayList) userTbl.get(ddFieldName) ;
		if(retObj == null) {
			printOut("getUserDD : No ddList found for user " + userName + " and ddField " + ddFieldName) ;
			return null ;
		}

		return retObj;
	}
	}
	/**
	 * Prints the 18 metrics of each table in MeasListHt, naming each key first, in Hashtable
	 * enumeration order.
	 */
	void printMeasForEntity(Hashtable MeasListHt,String entityName) {

		printOut("Printing measures for all " + entityName) ;
		Hashtable OneUserTbl = null ;
		Object[] users = null ;
		String ObjTimt=null;
			Enumeration objKeys=MeasListHt.keys();
			Hashtable uTbl=null;
			while(objKeys.hasMoreElements())
			{
				ObjTimt=(String)objKeys.nextElement();
				printOut("printing measures for " + ObjTimt) ;
				uTbl=(Hashtable)MeasListHt.get(ObjTimt);

				printOneTbl(uTbl) ;
			}
	}
	/**
	 * Numbers metrics from 1 in finalMetricsList order; a missing metric prints as null.
	 */
	void printOneTbl(Hashtable measTbl){
		String fldName = null ;
		for(int i = 0 ; i < finalMetricsList.size() ;i++) {
			fldName = (String) finalMetricsList.get(i) ;
			printOut(((int)(i+1)) + ".) " + fldName + " = " + measTbl.get(fldName)) ;
		}
	}
	/**
	 * Standalone run: the argument after the first "-password" is replaced by EgCrypt.decrypt of
	 * it before the constructor sees the arguments, then one collection runs without the per-host
	 * lock taken in getData. A "-password" given last has no following argument and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] Args) {

		for(int i=0; i < Args.length;i++) {
			if(Args[i].equalsIgnoreCase("-password")) {
				Args[i+1] = EgCrypt.decrypt(Args[i+1]) ;
				break ;
			}
		}

		GtApplLogJco2Test jobs1 = new GtApplLogJco2Test(Args) ;
		jobs1.collectDataFromSAP();
	}
}
