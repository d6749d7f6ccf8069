/*
 * Reports the objects carried by transport requests released since the previous measurement, one
 * measure per object name. Each run sets the current time, derives or reuses the start of the
 * window, and reads E070 requests in that window. It then reads the E071 objects of those requests
 * and their TMSBUFFER client entries. Rows are grouped by request number in three hashtables and
 * joined per object with its request and client data. The window end becomes the next start only
 * when the whole run succeeds.
 */
package unnamed;
import com.eg.EgDateInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AsAbapTMSReqTest_cf extends AsAbapTblBase {
	
	/**
	 * Window of the current measurement: LAST_* is the start and CURR_* the end. LAST_* holds
	 * yyyyMMdd and HHmmss strings, and CURR_* is copied into it once a run completes, so
	 * consecutive runs cover adjoining periods.
	 */
	String LAST_MEAS_DATE = null;
	String LAST_MEAS_TIME = null;
	String CURR_MEAS_DATE = null;
	String CURR_MEAS_TIME = null;
	EgDateInfo eGdate = new EgDateInfo();
	/**
	 * Text for the TRFUNCTION and KORRDEV codes; unknown codes later become "-".
	 */
	Hashtable reqTypMapTbl = null;
	Hashtable reqCategoryMapTbl = null;
	
			
	public AsAbapTMSReqTest_cf(String argsIn[]) {
		super(argsIn);
		setMeasureCount(12);	
		setConfigInfoTestFlag(true);
		reqTypMapTbl = new Hashtable();
		reqCategoryMapTbl = new Hashtable();
		reqTypMapTbl.put("K", "Workbench request");
		reqTypMapTbl.put("W", "Customizing request");
		reqTypMapTbl.put("C", "Relocation of objects without package change");
		reqTypMapTbl.put("O", "Relocation of objects with package change");
		reqTypMapTbl.put("E", "Relocation of complete package");
		reqTypMapTbl.put("T", "Transport of copies");
		reqTypMapTbl.put("S", "Development or correction");
		reqTypMapTbl.put("R", "Repair");
		reqTypMapTbl.put("X", "Unclassified task");
		reqTypMapTbl.put("Q", "Customizing task");
		reqTypMapTbl.put("G", "Piece list for CTS project");
		reqTypMapTbl.put("M", "Client transport request");
		reqTypMapTbl.put("P", "Piece list for upgrade");
		reqTypMapTbl.put("D", "Piece list for support package");
		reqTypMapTbl.put("F", "Piece list");
		reqTypMapTbl.put("L", "Deletion transport");
		
		reqCategoryMapTbl.put("CUST", "Client-specific customizing");
		reqCategoryMapTbl.put("SYST", "Repository, cross-client objects");		
	}
	
	public void computeMeasures(Hashtable measureTable) {
		debugComputeMeasures(measureTable, true);
	}
	
	public void debugComputeMeasures(Hashtable measureTable, boolean addMeasures) {
		try {			
			// Element 0 is the current date and element 1 the current time.
			ArrayList timeVals = getSystemTimestamp();	
			// All keyed by TRKORR. The request table holds a flat list of that request's column
			// values, the object table a list of object rows, and the client table a flat list of
			// buffer values.
			Hashtable tmsReqValTbl = new Hashtable();
			Hashtable tmsObjValTbl = new Hashtable();
			Hashtable tmsClientTarTbl = new Hashtable();			
			
			CURR_MEAS_DATE = (String)timeVals.get(0);
			CURR_MEAS_TIME = (String)timeVals.get(1);
			if(LAST_MEAS_DATE == null){
				// first run: the period before now
				String last = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date(
						timeStampToMillsecond(CURR_MEAS_DATE + "_" + CURR_MEAS_TIME) - measurePeriod));
				// The formatted string is date, underscore, time, so characters 0-7 give yyyyMMdd
				// and characters from 9 on give HHmmss.
				LAST_MEAS_DATE = last.substring(0, 8);
				LAST_MEAS_TIME = last.substring(9);
			}
			
			//restrict the released requests to the measurement period
			ArrayList whereClause = getWhereClauseList();	
			ArrayList tmsReq_520 = new ArrayList();
			
			if(whereClause != null){
				tmsReq_520 = getTblData("E070", 
					"TRKORR,AS4USER,AS4DATE,AS4TIME,TRFUNCTION,KORRDEV,TARSYSTEM", 
					whereClause);
			}
			
			printOut("Got "+tmsReq_520.size() 
					+ " request released in this time : "+CURR_MEAS_DATE
					+ " "+CURR_MEAS_TIME );
			//we have to find out which objects are going to be transported
			//in this time period put 'TRKORR' in an array
			ArrayList tmpAry  = new ArrayList();
			for(int i=0; i<tmsReq_520.size(); i++){
				ArrayList reqValList = (ArrayList)tmsReq_520.get(i);				
				String trKorr = (String)reqValList.get(0); 
				// Collected for the E071 query below.
				tmpAry.add(trKorr);
				for(int j=0; j<reqValList.size(); j++){
					String resSet =(String) reqValList.get(j); 
					// Blank values become "-" before storing, so user, date or time read later may
					// be "-" instead of a value.
					if(resSet == null || resSet.equals("")){
						resSet = "-";
					}
					addValue(tmsReqValTbl, trKorr, resSet);
				}
			}
			
			ArrayList tmsObj_521 = new ArrayList();
			// Null when no requests were found, which skips the query and leaves tmsObj_521 empty.
			ArrayList objWerQueryList = getWhereQuery(tmpAry,"Test");
			if(objWerQueryList != null){
				tmsObj_521 = getTblData("E071", 
					"TRKORR,PGMID,OBJECT,OBJ_NAME,ACTIVITY",objWerQueryList);
			}			
			
			ArrayList trKorrAry = new ArrayList();
			for(int i=0; i<tmsObj_521.size(); i++){
				ArrayList objValList = (ArrayList)tmsObj_521.get(i);				
				String trKorr = (String)objValList.get(0); 
				// One entry per object row, so a request with three objects appears three times in
				// the TMSBUFFER IN list.
				trKorrAry.add(trKorr);
				ArrayList objAryList = new ArrayList();
				for(int j=0; j<objValList.size(); j++){
					String resSet =(String) objValList.get(j); 
					if(resSet == null || resSet.equals("")){
						resSet = "-";
					}
					objAryList.add(resSet);
				}
				// Each object row is kept whole as one list element under its request.
				addValue(tmsObjValTbl, trKorr, objAryList);
			}
			ArrayList tmsClientTar_522 = new ArrayList();
			// "Buffer" leaves out the LOCKFLAG condition that the E071 query gets.
			ArrayList clTarWerQueryList = getWhereQuery(trKorrAry,"Buffer");
			if(clTarWerQueryList != null){
				tmsClientTar_522 = getTblData("TMSBUFFER", 
						"TRKORR,SRCCLI,TARCLI,TEXT",clTarWerQueryList);				
			}					
			for(int i=0; i<tmsClientTar_522.size(); i++){
				ArrayList clTarValList = (ArrayList)tmsClientTar_522.get(i);
				String trKorr = (String)clTarValList.get(0); 
				// Every buffer row of a request is appended to one flat list. With rows
				// [K,100,200,a] and [K,100,300,b] the list holds eight values, and indexes 1 to 3
				// below read only the first row.
				for(int j=0; j<clTarValList.size(); j++){
					String resSet =(String) clTarValList.get(j); 
					if(resSet == null || resSet.equals("")){
						resSet = "-";
					}
					addValue(tmsClientTarTbl, trKorr, resSet);
				}
			}
			
			printOut("Got "+tmsClientTar_522.size() + " records in buffer");
			
			printOut("Got Val tbl : "+tmsReqValTbl.toString());
			printOut("Got Val tbl : "+tmsObjValTbl.toString());
			printOut("Got Val tbl : "+tmsClientTarTbl.toString());
			
			String objName = null;
			
			// Hashtable key order is unspecified, so measures are not emitted in request order.
			Enumeration enu = tmsObjValTbl.keys();
			while(enu.hasMoreElements()){
				
				String korNum = (String)enu.nextElement();
				ArrayList valAry = (ArrayList)tmsObjValTbl.get(korNum);
				
				for(int j=0; j<valAry.size(); j++){
					ArrayList rowData = new ArrayList();
					ArrayList objValList = (ArrayList)valAry.get(j);
					String pgId = (String)objValList.get(1);
					String objtype = (String)objValList.get(2);
					objName = (String)objValList.get(3);
					String objPerm = (String)objValList.get(4);
					
					// Found because every key here came from the E070 requests named in the IN
					// list. Indexes 1 to 6 follow the E070 column list from AS4USER to TARSYSTEM,
					// taken from the first row stored for the request.
					ArrayList reqValList = (ArrayList)tmsReqValTbl.get(korNum);	
					String as4us = (String)reqValList.get(1);
					String as4dt = (String)reqValList.get(2);
					String as4tm = (String)reqValList.get(3);
					String trFunc = (String)reqValList.get(4);
					trFunc = (String)reqTypMapTbl.get(trFunc);
					if(trFunc == null){
						trFunc = "-";
					}
					String trCate = (String)reqValList.get(5);
					trCate = (String)reqCategoryMapTbl.get(trCate);
					if(trCate == null){
						trCate = "-";
					}					
					String tarStem = (String)reqValList.get(6);				

					// A request with no TMSBUFFER row gives null here; its client values are then
					// reported as "-".
					ArrayList clTarValList = (ArrayList)tmsClientTarTbl.get(korNum);
					String srcClt = "-";
					String tarClt = "-";
					String text = "-";
					if(clTarValList != null){
						srcClt = (String)clTarValList.get(1);
						tarClt = (String)clTarValList.get(2);
						text = (String)clTarValList.get(3);
					}
					// Joined in the same date_time form used for the first-run window.
					String dateTime = as4dt + "_"+as4tm;
					long timeEntry = timeStampToMillsecond(dateTime);
					String eGDt = getEgDate(timeEntry);
					
					//descriptions for program id and object type
					
					String pgId_Des = (String)descTbl.get(pgId);
					String objtype_Des = (String)descTbl.get(objtype);
					
					// Eleven values in this fixed order make up the measure row, with objName as
					// its key.
					rowData.add(pgId_Des);
					rowData.add(objtype_Des);
					rowData.add(as4us);
					rowData.add(eGDt);
					rowData.add(trFunc);
					rowData.add(trCate);
					rowData.add(tarStem);
					rowData.add(srcClt);
					rowData.add(tarClt);
					rowData.add(objPerm);
					rowData.add(text);

					printOut("Got Obj name : "+objName+" and its measures : "+rowData);
					if(addMeasures){
						addNewMeasure(objName, rowData);
					}
				}
			}
			// the next run starts where this one ended
			LAST_MEAS_DATE = CURR_MEAS_DATE;
			LAST_MEAS_TIME = CURR_MEAS_TIME;
		} catch (Exception e) {
			// An exception skips the update of LAST_*, so the next run starts from the same point
			// and also covers this period.
			printOut("Got Exception in " + reportingName + " "+e.toString());
		}
	}
	
	/**
	 * Appends insVal to the list stored under key, creating the list on first use; groups whole
	 * E071 rows by request.
	 */
	public void addValue(Hashtable insTbl, String key, ArrayList insVal){
		ArrayList tmpAry = null;
		if(insTbl.containsKey(key)){
			tmpAry = (ArrayList)insTbl.get(key);
			if(tmpAry == null){
				tmpAry = new ArrayList();
			}
			tmpAry.add(insVal);
		}else{
			tmpAry = new ArrayList();
			tmpAry.add(insVal);
		}
		insTbl.put(key, tmpAry);		
	}
	
	/**
	 * Builds the where clause, as a list of partial strings, that limits
	 * the requests to the period between the last and the current
	 * measurement and to the request status R or N.
	 */
	protected ArrayList getWhereClauseList(){
		// With LAST at day D 23:50:00 and CURR at day D+1 00:05:00, rows from D at or after
		// 23:50:00 and from D+1 up to 00:05:00 match. Both bounds are inclusive, so a request
		// stamped exactly at CURR falls in this window and the next.
		ArrayList whereClauseList = new ArrayList();
		// each date is taken with its time, so a period across midnight keeps both days
		whereClauseList.add("( AS4DATE GT '"+LAST_MEAS_DATE+"'");
		whereClauseList.add(" OR ( AS4DATE EQ '"+LAST_MEAS_DATE+"' AND AS4TIME GE '"+LAST_MEAS_TIME+"' ) )");
		whereClauseList.add(" AND ( AS4DATE LT '"+CURR_MEAS_DATE+"'");
		whereClauseList.add(" OR ( AS4DATE EQ '"+CURR_MEAS_DATE+"' AND AS4TIME LE '"+CURR_MEAS_TIME+"' ) )");
		whereClauseList.add(" AND TRSTATUS IN ('R','N')");
		return whereClauseList;
	}

	/**
	 * One printing pass from the command line, with no measures added.
	 */
	public static void main(String argsIn[]) {
		AsAbapTMSReqTest_cf tmsTestCF = new AsAbapTMSReqTest_cf(argsIn);
		tmsTestCF.debugComputeMeasures(new Hashtable(), false);
	}
	
	/**
	 * Returns the clause as chunks: the quoted request numbers are comma-joined, then split back
	 * at the commas. Each chunk keeps its trailing comma except the last, which carries the
	 * closing parenthesis. For A, B, C the chunks are "TRKORR IN ('A',", "'B'," and "'C')"; a
	 * single request gives "TRKORR IN ('A')" as one chunk. Null or empty input returns null.
	 */
	public ArrayList getWhereQuery(ArrayList trKorrAry, String qFor){
		boolean isComa = false;
		boolean isFirst = true;
		StringBuffer objType = new StringBuffer();
		String whereQuery = null;
		StringTokenizer stk = null;
		ArrayList chuckAry = null;
		if(null == trKorrAry || trKorrAry.size() == 0){
			return null;
		}
		for(int i=0; i<trKorrAry.size(); i++){
			String trKorr = (String)trKorrAry.get(i);
			// Comma before every number but the first.
			if(isComa){
				objType.append(",");
			}
			objType.append("'"+trKorr+"'");
			if(isFirst){
				isFirst = false;
				isComa = true;
			}
		}
		whereQuery = "TRKORR IN ("+objType.toString()+")" ;
		printOut("Query :"+whereQuery);
		stk = new StringTokenizer(whereQuery,",");
		chuckAry = new ArrayList();
		if(stk.countTokens() > 1){
			while(stk.hasMoreElements()){
				StringBuffer chuck = new StringBuffer();
				String token = (String) stk.nextElement();
				// Only the last token holds the closing "')", so it gets no trailing comma.
				int quote = token.indexOf("')");
				chuck.append(token);
				if(stk.hasMoreElements()){
					if(!(quote > -1)){
						chuck.append(",");
					}
				}
				chuckAry.add(chuck.toString());
			}
		}else{
			chuckAry.add(whereQuery);
		}

		// Every qFor other than "Buffer", here "Test" for E071, gets the LOCKFLAG condition as a
		// final chunk.
		if(!qFor.equals("Buffer")){
			chuckAry.add(" AND LOCKFLAG > '0'");
		}
		
		return chuckAry;
	}
	
	/**
	 * String variant: values go into one flat list per key, so the fields of several rows for the
	 * same key end up in sequence.
	 */
	public void addValue(Hashtable insTbl, String key, String insVal){
		ArrayList tmpAry = null;
		if(insTbl.containsKey(key)){			
			tmpAry = (ArrayList)insTbl.get(key);
			if(tmpAry == null){
				tmpAry = new ArrayList();
			}
			tmpAry.add(insVal);
		}else{
			tmpAry = new ArrayList();
			tmpAry.add(insVal);
		}
		insTbl.put(key, tmpAry);		
	}
}
