/*
 * Turns the URL and external-call details that a NodeTransTest has gathered for one request into
 * field-separated text lines, then hands them to the inherited addLine and uploadResults. Each
 * public *_dd method casts the EgTest to NodeTransTest and strips the first '+' from sServletID to
 * get the request id. It then fetches one kind of list, appends one line per entry, and calls
 * uploadResults once at the end. The four percentage methods first call All_urls_count_dd, which
 * emits and clears the session-to-user pairs. The loggerDispStr and uploadStatus fields are shared
 * by all calls on an instance. getQueryHeading and btmTokenizer are parsing helpers used while
 * building the external-call lines.
 */
package unnamed;

import com.eg.apm.APMUtils;
import com.eg.apm.HashUtilities;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Data Distributor for NodeTransTest.
 *
 * It uploads all transaction instances
 */

public class NodeTransTest_DD extends EgTest_DD {
    /**
     * Fixed tag that appears inside loggerDispStr and in every printOut/printErr message.
     */
    private static final String logPrefix = " NodeTransTest_DD : ";

    /**
     * Result of the most recent uploadResults call from any *_dd method; each method overwrites
     * it, and when uploadResults throws it keeps the previous value.
     */
    private boolean uploadStatus = false;

    private static final String myDatePattern = "dd/MM/yy hh:mm:ss a";
    /**
     * Used only by printOut and printErr; the pattern gives a 12-hour clock with an AM/PM marker
     * in US form.
     */
    private static final SimpleDateFormat mySDF =new SimpleDateFormat(myDatePattern, Locale.US);
    private static final SimpleDateFormat finalFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US) ;
    private static final String requestIDSep = " @ ";
    /**
     * Log prefix rebuilt at the start of the Healthy, Slow, Error and Stalled methods;
     * All_urls_count_dd and Slow_urls_avg_time_dd do not rebuild it and log whatever the last
     * rebuild left (empty on a fresh instance).
     */
    private String loggerDispStr = "";

    /**
     * The name is passed unchanged to the EgTest_DD constructor.
     */
    public NodeTransTest_DD(final String n) {
        super(n);
    }

    /**
     * Emits the session pairs first, then one line for each entry of the request's all-URL list.
     * Unlike the Slow, Error and Stalled variants, the 32-element check here only decides whether
     * a debug line is logged, so every inner list is joined into a record whatever its size.
     */
    public void Healthy_percentage_dd(final String method_name,
            final String t,
            final String s,
            final String USEquipment,
            final String portNo,
            final String sVisitName,
            final String sServletID,
            final String EUApplRegisteredName,
            final String time,
            final String m,
            final EgTest test) {
        // Example: USEquipment "web1" and portNo "3000" give "[web1:3000] [ NodeTransTest_DD : ]".
        loggerDispStr = new StringBuilder().append("[").append(USEquipment).append(":").append(portNo)
        								   .append("] [").append(logPrefix).append("]").toString();
        APMUtils.nodejsLogger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",
                                    loggerDispStr,method_name,t,s,USEquipment,portNo,sVisitName,sServletID,EUApplRegisteredName,time,m );
        final NodeTransTest tt = (NodeTransTest) test;
        // replaceFirst takes a regex, so "\\+" removes only the first literal plus, e.g. "+12+3"
        // becomes "12+3".
        final String requestId = sServletID.replaceFirst("\\+","");
        final ArrayList allURLLists =  tt.getAllURLDetails(requestId);
        // The measure name is forced to "All_urls_count", so the session pairs are uploaded under
        // that name; this runs before the emptiness check below, so it happens even when there are
        // no URL details.
        All_urls_count_dd(method_name,"All_urls_count",s,USEquipment,portNo,
                          sVisitName,sServletID,EUApplRegisteredName,time,m,test);   
        // With a null or empty list no lines are added and uploadResults is not called for this
        // measure.
        if ( allURLLists != null && allURLLists.size() != 0) {
        	APMUtils.nodejsLogger.debug(loggerDispStr + " infoKey ==> " + requestId + "[allURLLists ==> ]" + allURLLists);
        	ArrayList innerList = null;
        	StringBuffer recordSB = null;
        	for (int j=0; j<allURLLists.size();j++) {
        			innerList =(ArrayList) allURLLists.get(j);
        			if(null != innerList && innerList.size() >= 32){
        				APMUtils.nodejsLogger.debug("{} urlDetails size ==>  {} [urlDetails ==> ] {}",loggerDispStr,innerList.size(),innerList);
        			}
            		recordSB = new StringBuffer();
            		// Joins the inner list: each element except the last is written via toString
            		// followed by fieldSep, and the last has no trailing separator, e.g.
            		// ["a","b","c"] gives "a" sep "b" sep "c". The inner list must be non-empty,
            		// and its last element must be a String because of the cast.
            		int oLen = innerList.size();
                    for (int i=0; i< oLen-1 ; i++) 
                        recordSB.append(innerList.get(i).toString()).append(fieldSep);
                    recordSB.append((String) innerList.get(oLen-1));
                    // The buffer can only be empty when the list holds a single empty string; that
                    // case adds no line.
                    if (recordSB.length() > 0) {
                    	APMUtils.nodejsLogger.debug("{}  adding new line [recordSB] : {} ", loggerDispStr,recordSB.toString() ); 
                    	addLine(recordSB.toString());
                    }
        	} // for j
        	// uploadResults runs once, after every line from the loop has been added; any
        	// exception is logged and swallowed, so the caller never sees a failure.
        	try{  
        		uploadStatus = uploadResults(method_name,t,USEquipment,portNo,sVisitName,sServletID,EUApplRegisteredName,time,m);
        		APMUtils.nodejsLogger.debug("{}  uploadStatus returns : {} ", loggerDispStr,uploadStatus );
        	}catch(Exception e){
        		APMUtils.nodejsLogger.error("{} Error in method : {} {} ", loggerDispStr,method_name,e);
        	}
        }else{
        	APMUtils.nodejsLogger.debug("{} allURLLists is null or empty, returning... ", loggerDispStr );
    	}
    	
    }


    /**
     * Same flow as Healthy_percentage_dd, but for the slow-URL list, and inner lists that are null
     * or shorter than 32 elements are skipped without a line.
     */
    public void Slow_percentage_dd(final String method_name,
            final String t,
            final String s,
            final String USEquipment,
            final String portNo,
            final String sVisitName,
            final String sServletID,
            final String EUApplRegisteredName,
            final String time,
            final String m,
            final EgTest test) {
        loggerDispStr = new StringBuilder().append("[").append(USEquipment).append(":").append(portNo)
				   .append("] [").append(logPrefix).append("]").toString();
        APMUtils.nodejsLogger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",
                                    loggerDispStr,method_name,t,s,USEquipment,portNo,sVisitName,sServletID,EUApplRegisteredName,time,m );
        final NodeTransTest tt = (NodeTransTest) test;
        final String requestId = sServletID.replaceFirst("\\+","");
        ArrayList slowURLLists = tt.getSlowURLDetails(requestId);
        All_urls_count_dd(method_name,"All_urls_count",s,USEquipment,portNo,
                          sVisitName,sServletID,EUApplRegisteredName,time,m,test);    
        if ( slowURLLists != null && slowURLLists.size() != 0) {
        	APMUtils.nodejsLogger.debug("{} SlowURLLists = {} ", loggerDispStr,slowURLLists );
        	ArrayList innerList = null;
        	for (int k=0; k<slowURLLists.size();k++) {
        		innerList =(ArrayList) slowURLLists.get(k);
        		APMUtils.nodejsLogger.debug("{}  urlDetails is {}", loggerDispStr,innerList);
        		// Only lists with at least 32 fields become records; a shorter list is logged
        		// above and then dropped.
        		if(null != innerList && innerList.size() >= 32){
            		StringBuffer recordSB = new StringBuffer();
            		int oLen = innerList.size();
            		for (int j=0; j< oLen-1 ; j++)
            				recordSB.append(innerList.get(j).toString()).append(fieldSep);
            		recordSB.append((String) innerList.get(oLen-1));
            		if (recordSB.length() > 0) 
            			addLine(recordSB.toString());
        		}
        	}  // for k
        	// Called once for all slow records, even when every inner list was skipped, because it
        	// depends only on the outer list being non-empty.
        	try{  
        		uploadStatus = uploadResults(method_name,t,USEquipment,portNo,sVisitName,sServletID,EUApplRegisteredName,time,m);
        	}catch(Exception e){
        		APMUtils.nodejsLogger.error("{} Error in method : {} {}", loggerDispStr,method_name ,e);
        	}
        
        }else{
        	APMUtils.nodejsLogger.debug("{} SlowURLLists is null or empty, returning... ", loggerDispStr );
        }
    }

    /**
     * Error-URL counterpart of Slow_percentage_dd, with the same 32-field filter, join rule and
     * single upload.
     */
    public void Error_percentage_dd(final String method_name,
            final String t,
            final String s,
            final String USEquipment,
            final String portNo,
            final String sVisitName,
            final String sServletID,
            final String EUApplRegisteredName,
            final String time,
            final String m,
            final EgTest test) {
        loggerDispStr = new StringBuilder().append("[").append(USEquipment).append(":").append(portNo)
				   .append("] [").append(logPrefix).append("]").toString();
        APMUtils.nodejsLogger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",
                                    loggerDispStr,method_name,t,s,USEquipment,portNo,sVisitName,sServletID,EUApplRegisteredName,time,m );
        final  NodeTransTest tt = (NodeTransTest) test;
        final String requestId = sServletID.replaceFirst("\\+","");
        final ArrayList errorURLLists = tt.getErrorURLDetails(requestId);
        All_urls_count_dd(method_name,"All_urls_count",s,USEquipment,portNo,
                          sVisitName,sServletID,EUApplRegisteredName,time,m,test);      
        if ( errorURLLists != null &&  errorURLLists.size() != 0) {
        	APMUtils.nodejsLogger.debug("{} ErrorURLLists ={}", loggerDispStr,errorURLLists );
        	ArrayList innerList = null;
        	for (int k=0; k<errorURLLists.size();k++) {
        		innerList =(ArrayList) errorURLLists.get(k);
        		// Null or short inner lists are skipped; the join below follows the same rule as
        		// in Healthy_percentage_dd.
        		if(null != innerList && innerList.size() >= 32){
        			StringBuffer recordSB = new StringBuffer();
                	int oLen = innerList.size();
                	for (int j=0; j< oLen-1 ; j++)
                		recordSB.append(innerList.get(j).toString()).append(fieldSep);
                	recordSB.append((String) innerList.get(oLen-1));
                	if (recordSB.length() > 0) 
                		addLine(recordSB.toString());
                	}
                }
        	try{
        		uploadStatus = uploadResults(method_name,t,USEquipment,portNo,sVisitName,sServletID,EUApplRegisteredName,time,m);
        		APMUtils.nodejsLogger.debug("{} uploadStatus returns : {}", loggerDispStr,uploadStatus);
        	}catch(Exception e){
        		APMUtils.nodejsLogger.error("{} Error in method : {} {}", loggerDispStr,method_name,e );
        	}
        }else{
        	APMUtils.nodejsLogger.debug("{} ErrorURLLists is null or empty, returning... ", loggerDispStr);
    	}
    }

    /**
     * Writes one "sessionID fieldSep userID" line per entry of the NodeTransTest session map,
     * clears the map, and uploads under the measure name passed as t. The four percentage methods
     * all pass "All_urls_count". When the map is null or empty it adds nothing and does not call
     * uploadResults.
     */
    public void All_urls_count_dd(final String method_name,
            final String t,
            final String s,
            final String USEquipment,
            final String portNo,
            final String sVisitName,
            final String sServletID,
            final String EUApplRegisteredName,
            final String time,
            final String m,
            final EgTest test) {
        NodeTransTest tt = (NodeTransTest) test;
        final HashMap sessionUserMapping = tt.getSessionUserMapping();
		if (sessionUserMapping != null && !sessionUserMapping.isEmpty()) {
			APMUtils.nodejsLogger.debug("{}  sessionUserMapping = {} ", loggerDispStr,sessionUserMapping );
			String sessionID = null;
			String userID = null;
			// Keys come from a HashMap, so the order of the emitted lines is not fixed.
			Iterator itrKeys = sessionUserMapping.keySet().iterator();
			while (itrKeys.hasNext()) {
				sessionID = (String) itrKeys.next();
				userID = (String) sessionUserMapping.get(sessionID);
				final StringBuffer sbMap = new StringBuffer();
				sbMap.append(sessionID).append(fieldSep).append(userID);
				addLine(sbMap.toString());
			} // while
			// The clear happens before uploadResults, so it happens whether or not the upload
			// below succeeds.
			tt.clearSessionUserMapping();
			// Upload failures are logged and not rethrown.
			try {
				uploadStatus = uploadResults(method_name, t, USEquipment,
						portNo, sVisitName, sServletID, EUApplRegisteredName,
						time, m);
				APMUtils.nodejsLogger.debug("{}  uploadStatus returns : {}", loggerDispStr,uploadStatus);
			} catch (Exception e) {
				APMUtils.nodejsLogger.error("{} Error in method : {} {} ", loggerDispStr,method_name,e);
			}
			
        } // if sessionUserMapping != null
    }

    /**
     * Builds one line per call group for the request's external-call list. Each record is split
     * into type, operation and time plus type-specific fields, turned into a backend key and a
     * value, and the values are grouped by key. The line carries servlet id, method, visit name,
     * equipment, the grouped backends, callCount, avgElapsedTime and a hash of the first four
     * fields. Only SQL records change callCount and avgElapsedTime.
     */
    public void Slow_urls_avg_time_dd(final String method_name,
            final String t,
            final String s,
            final String USEquipment,
            final String portNo,
            final String sVisitName,
            final String sServletID,
            final String EUApplRegisteredName,
            final String time,
            final String m,
            final EgTest test) {
        // loggerDispStr is not rebuilt in this method, so these logs carry the prefix left by an
        // earlier call.
        APMUtils.nodejsLogger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",
                                    loggerDispStr,method_name,t,s,USEquipment,portNo,sVisitName,sServletID,EUApplRegisteredName,time,m );
        final NodeTransTest tt = (NodeTransTest) test;
        final String requestId = sServletID.replaceFirst("\\+","");
        ArrayList extLists = tt.getExternalCallDetails(requestId);
        if ((null != extLists) && (extLists.size() != 0)) {
        	APMUtils.nodejsLogger.debug("{} ExternalCallListSource = {} ", loggerDispStr, extLists);
        	// Separators for the backend field: delimit between a key and its values, valueSep
        	// between the values of one key, and delimit2 between keys. Example: key K with values
        	// v1 and v2, and key J with value w, give "K[~v*]v1|~|v2~#*J[~v*]w" in Hashtable
        	// order.
        	final String valueSep = "|~|";
        	String delimit = "[~v*]";
        	final String delimit2 = "~#*";
        	ArrayList innerlLists = null;
        	for (int k=0; k<extLists.size();k++) {
        		innerlLists =(ArrayList) extLists.get(k);
        		APMUtils.nodejsLogger.debug("{} ExternalCallLists values  : {}", loggerDispStr,innerlLists);
        		if (null != innerlLists) {
        			// The inner list is read as groups of five: method name, equipment, visit
        			// name, servlet id, then a list of StringBuffer records. Its size must be a
        			// multiple of five or get(l+4) goes out of range.
        			for (int l=0;l<innerlLists.size();l=l+5) {
        				final StringBuffer myBuffer = new StringBuffer();
        				String method_names = (String)innerlLists.get(l);
        				String USEquipments = (String)innerlLists.get(l+1);
        				String sVisitNames = (String)innerlLists.get(l+2);
        				String sServletIDs = (String)innerlLists.get(l+3);
        				ArrayList dataLists =(ArrayList) innerlLists.get(l+4);
        				// Counters and the grouping table start fresh for every five-field group,
        				// so each group yields its own line.
        				double callCount = 0;
        				double avgElapsedTime = 0;
        				final Hashtable pfTbl = new Hashtable();
        				final StringBuffer pflines = new StringBuffer();
        				if ((null != dataLists) && (dataLists.size()>0)) {
        					// The four identity fields are written first, each followed by
        					// fieldSep, and the hash is taken right away, so its input is exactly
        					// these four fields and nothing appended later.
        					myBuffer.append(sServletIDs).append(fieldSep);
        					myBuffer.append(method_names).append(fieldSep);
        					myBuffer.append(sVisitNames).append(fieldSep);
        					myBuffer.append(USEquipments).append(fieldSep);
                            final String hashOut=HashUtilities.getHashOutput(myBuffer.toString());
        					StringBuffer li = null;
        					for (int r=0; r<dataLists.size(); r++) {
        						li = (StringBuffer)dataLists.get(r);
        					if (null != li) {
        						// Each record is split on the literal "#=#", e.g.
        						// "SQL#=#exec#=#12#=#..." gives ["SQL","exec","12",...]. Elements
        						// 0 to 2 are read for every type, so a record needs at least three
        						// fields.
        						ArrayList innerList = btmTokenizer(li.toString(), "#=#");
        						APMUtils.nodejsLogger.debug("{} innerList : {}", loggerDispStr, innerList);
        						if (null != innerList && innerList.size() > 0) {
        							final String type = (String)innerList.get(0);
        							final String operationName = (String)innerList.get(1);
        							final String time_taken = (String)innerList.get(2);
        							final StringBuffer pfKey = new StringBuffer();
        							final StringBuffer pfVal = new StringBuffer();
        							// For SQL, element 3 is passed to DataBaseInfo; when that
        							// gives a non-empty table the key holds host, port, server
        							// type and database name, otherwise dashes in the same
        							// [H][P][T][I] layout.
        							if(type.equals("SQL")){
        								Hashtable htDBInfo = tt.DataBaseInfo((String)innerList.get(3));
        								if(null != htDBInfo && htDBInfo.size() > 0){
        									final String databasetype = (String)htDBInfo.get("SERVERTYPE");
        									final String portnumber = (String)htDBInfo.get("PORTNUMBER");
        									final String databasename = (String)htDBInfo.get("DATABASENAME");
        									final String hostname = (String)htDBInfo.get("SERVERNAME");
        									pfKey.append(type).append("[H]").append(hostname).append("[P]").append(portnumber).append("[T]").append(databasetype).append("[I]").append(databasename);
        								} else
        									pfKey.append(type).append("[H]").append("-").append("[P]").append("-").append("[T]").append("-").append("[I]").append("-");
        								// Elements 4 to 6 are the statement type, the statement
        								// and an extra field; getQueryHeading is given element 4,
        								// and its [0] is used as the table and its [1] as the
        								// execution type.
        								final String sType = (String)innerList.get(4);
        								final String SqlStmt = (String)innerList.get(5);
        								final String sqlExtra = (String)innerList.get(6);
        								final String[] queryInfo = getQueryHeading(sType);
        								final String execTbl = queryInfo[0];
        								final String execType = queryInfo[1];
        								String orgSqlstmt = SqlStmt;
        								// Statements longer than 2048 characters are cut to their
        								// first 2044 characters plus "...", 2047 characters in
        								// all.
        								if ((null != SqlStmt) && (SqlStmt.length() > 2048))
        									orgSqlstmt = SqlStmt.substring(0, 2044) + "...";
        								pfVal.append(operationName).append("[V]");
        								pfVal.append(execTbl).append("[V]");
        								pfVal.append(execType).append("[V]");
        								pfVal.append(orgSqlstmt).append("[V]");
        								pfVal.append(time_taken).append("[V]");
        								pfVal.append(sType);
        								if ((null != sqlExtra) && (sqlExtra.length() > 0)) {
        								}
                                        // A FASTQUERY record adds the integer in element 4 to
                                        // callCount, e.g. "5" adds 5; any other SQL record adds 1.
                                        // A non-numeric value throws NumberFormatException, and
                                        // nothing in this method catches it.
                                        if (operationName.equals("FASTQUERY"))
        											callCount = callCount + Integer.parseInt(sType);
        										else
        											callCount++;
        										// avgElapsedTime is a running sum of the SQL times
        										// parsed as doubles; the code never divides it by
        										// callCount.
        										avgElapsedTime = avgElapsedTime + Double.parseDouble(time_taken);
        								} else if (type.equals("REDIS")) {
        									// For Redis, elements 3 and 4 are host and port. From
        									// index 5 on, key/value pairs are written joined by
        									// "[C]", with no separator after the last value.
        									final String host = (String)innerList.get(3);
        									final String port = (String)innerList.get(4);
        									pfKey.append(type).append("[H]").append(host).append("[P]").append(port).append("[T]").append("Redis_server");
        									final String key = null;
        									final String value = null;
        									pfVal.append(operationName).append("[V]");
        									pfVal.append(time_taken).append("[V]");
        									final int len = innerList.size();
        									int count = len;
        									// Trace for size 9: y=5 gives count 7, so "k5[C]v5[C]"
        									// is written; y=7 gives count 5, so "k7[C]v7" ends the
        									// value. The loop reads pairs (5,6), (7,8) and so on,
        									// so it expects an odd size. Size 7 or less takes only
        									// elements 5 and 6.
        									if (len > 7) {
        										for (int y = 5; y < len; y = y + 2) {
        											String k_y = (String)innerList.get(y);
        											String v_y = (String)innerList.get(y+1);
        											pfVal.append(k_y).append("[C]");
        											count = count - 2;
        											if (count == 5) {
        												pfVal.append(v_y);
        											} else {
        												pfVal.append(v_y).append("[C]");
        											}
        										} // for y
        									} else {
        										final String key_1 = (String)innerList.get(5);
        										final String value_1 = (String)innerList.get(6);
        										pfVal.append(key_1).append("[C]");
        										pfVal.append(value_1);
        									} // else
        								} else if (type.equals("HTTP") || type.equals("HttpConn") || type.equals("HTTPStream") || type.equals("WEBSERVICE")) {
        									// HTTP-like types use element 3 as the URL and
        									// elements 4 and 5 as calling page and window name;
        									// status fields come from elements 6 and 7 when the
        									// list has more than six elements.
        									final String urlString = (String)innerList.get(3);
        									final String urlCallingPage = (String)innerList.get(4);
        									final String windowName = (String)innerList.get(5);
        									String countHeads = "-";
        									String statusCode = "-";
        									if (innerList.size() > 6) {
        										countHeads = (String)innerList.get(6);
        										statusCode = (String)innerList.get(7);
        									} // if
        									try {
        										String file = "-";
        										String query = "-";
        										String host = "-";
        										String protocol = "-";
        										int port = -1;
        										
        										// A URL of "-" skips parsing, leaving host,
        										// protocol, file and query as "-" and port as -1 in
        										// the key.
        										if (!urlString.equals("-")) {
        											URL urlObj = new URL(urlString);
        											host = urlObj.getHost(); // String.
        											protocol = urlObj.getProtocol();// String
        											port = urlObj.getPort(); // int

        											if (port < 0) {
        												if (protocol.equalsIgnoreCase("http"))
        													port = 80;
        												else
        													port = 443;
        											}
        											file = urlObj.getPath(); // Path Component
        											if (file == null)
        												file = "-";
        											// getQuery returns null when the URL has no query,
        											// so the value then shows "-".
        											query = urlObj.getQuery(); // String
        											if (query == null)
        												query = "-";
        										}
        										pfKey.append(type).append("[H]").append(host).append("[P]").append(port).append("[T]").append(protocol).append("://").append("[I]").append(urlCallingPage);
        										pfVal.append(operationName).append("[V]");
        										pfVal.append(file).append("[V]");
        										pfVal.append(time_taken).append("[V]");
        										pfVal.append(query).append("[V]");
        										pfVal.append(windowName).append("[V]");
        										pfVal.append(countHeads).append("[V]");
        										pfVal.append(statusCode);
        									} // try
        									catch (Exception e) {
        										// A URL that cannot be parsed throws before anything
        										// is appended, so the key and value fall back to
        										// dash placeholders and the record is still grouped.
        										APMUtils.nodejsLogger.error("{} Exception Occured while parsing the Http URL {}", loggerDispStr,e);
        										pfKey.append(type).append("[H]").append("-").append("[P]").append("-").append("[T]").append("-").append("[I]").append("-");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-");
        									}
        								} else if (type.equals("RMI")) {
        									// RMI records use the bare type as key, so all RMI
        									// calls in a group share one key; the value holds
        									// operation, time, host and port.
        									String rmiServerHost = (String)innerList.get(3);
        									String rmiPort = (String)innerList.get(4);
        									try {
        										pfKey.append(type);
        										pfVal.append(operationName).append("[V]");
        										pfVal.append(time_taken).append("[V]");
        										pfVal.append(rmiServerHost).append("[V]");
        										pfVal.append(rmiPort);
        									} // try
        									catch (Exception e) {
        										APMUtils.nodejsLogger.error("{} Exception Occured while parsing the RMI Data {}", loggerDispStr,e);
        										pfKey.append(type);
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-");
        									} // catch
        								} else if (type.equals("EJB")) {
        									// EJB follows the RMI layout: key is the type alone,
        									// and the value holds operation, time, host and port.
        									String jndiHost = (String)innerList.get(3);
        									String jndiPort = (String)innerList.get(4);
        									try {
        										pfKey.append(type);
        										pfVal.append(operationName).append("[V]");
        										pfVal.append(time_taken).append("[V]");
        										pfVal.append(jndiHost).append("[V]");
        										pfVal.append(jndiPort);
        									} // try
        									catch (Exception e) {
        										APMUtils.nodejsLogger.error("{} Exception Occured while parsing the EJB Data {}", loggerDispStr,e);
        										pfKey.append(type);
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-");
        									} // catch
        								} else if (type.equals("EMAIL") || type.equals("LDAP") || type.equals("RUNTIME")) {
        									// For EMAIL, LDAP and RUNTIME, element 3 is a host id
        									// and element 4 is optional.
        									String ServerHostId = (String)innerList.get(3);
        									try {
        										pfKey.append(type);
        										pfVal.append(operationName).append("[V]");
        										pfVal.append(time_taken).append("[V]");
        										pfVal.append(ServerHostId).append("[V]");
        										// If element 4 is absent, the inner catch writes "-"
        										// in its place, so the value still ends with a
        										// field.
        										try {
        											pfVal.append(innerList.get(4));
        										} // try
        										catch (Exception e) {
        											APMUtils.nodejsLogger.error("{} Exception Occured while parsing the EMAIL/LDAP/RUNTIME Data {}", loggerDispStr,e);
        											pfVal.append("-");
        										} // catch
        									} catch (Exception e) {
        										APMUtils.nodejsLogger.error("{} Exception Occured while parsing the EMAIL/LDAP/RUNTIME Data {}", loggerDispStr,e);
        										pfKey.append(type);
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-").append("[V]");
        										pfVal.append("-");
        									} // catch
        								} else if (type.equals("JMS")) {
        									// JMS keys put host and port under [T] and [I], with
        									// no [H] or [P]; the value holds destination and
        									// subscription names.
        									String HostID = (String)innerList.get(3);
        									String portID = (String)innerList.get(4);
        									String destName = (String)innerList.get(5);
        									String subName = (String)innerList.get(6);
        									pfKey.append(type).append("[T]").append(HostID).append("[I]").append(portID);
        									pfVal.append(operationName).append("[V]");
        									pfVal.append(time_taken).append("[V]");
        									pfVal.append(destName).append("[V]");
        									pfVal.append(subName);
        								} else if (type.equals("JMS_ENTRY")) {
        									// JMS_ENTRY keys use the same [T]/[I] layout as JMS,
        									// and the value ends with the entry name.
        									String HostID = (String)innerList.get(3);
        									String portName = (String)innerList.get(4);
        									String entryName = (String)innerList.get(5);
        									pfKey.append(type).append("[T]").append(HostID).append("[I]").append(portName);
        									pfVal.append(operationName).append("[V]");
        									pfVal.append(time_taken).append("[V]");
        									pfVal.append(entryName);
        								} else if (type.equals("EXCEPTION")) {
        									// Exception records key on the type alone; the value
        									// holds the exception name, time and stack trace.
        									String exceptionName = (String)innerList.get(3);
        									String stackTrace = (String)innerList.get(4);
        									pfKey.append(type);
        									pfVal.append(operationName).append("[V]");
        									pfVal.append(exceptionName).append("[V]");
        									pfVal.append(time_taken).append("[V]");
        									pfVal.append(stackTrace);
        								} else if (type.equals("SAP JCO")) {
        									// SAP JCO reads fixed positions 3 to 14, so a record
        									// needs at least 15 fields; the [P] part is sysnr and
        									// client joined by "#".
        									String host = (String)innerList.get(3);
        									String sysnr = (String)innerList.get(4);
        									String client = (String)innerList.get(5);
        									String SAPUID = (String)innerList.get(6);
        									String progIDVal = (String)innerList.get(7);
        									String FuncName = (String)innerList.get(8);
        									// Elements 9 to 14 are joined with "~@~" into the last
        									// value field.
        									final StringBuffer sapjcoccount=new StringBuffer();
        									sapjcoccount.append(innerList.get(9)).append("~@~");
        									sapjcoccount.append(innerList.get(10)).append("~@~");
        									sapjcoccount.append(innerList.get(11)).append("~@~");
        									sapjcoccount.append(innerList.get(12)).append("~@~");
        									sapjcoccount.append(innerList.get(13)).append("~@~");
        									sapjcoccount.append(innerList.get(14));
        									pfKey.append("SAP JCO").append("[H]").append(host).append("[P]").append(sysnr + "#" +client).append("[T]").append(SAPUID).append("[I]").append(progIDVal);
        									pfVal.append(operationName).append("[V]");
        									pfVal.append(FuncName).append("[V]");
        									pfVal.append(time_taken).append("[V]");
        									pfVal.append(sapjcoccount);
        								} else if (type.equals("MONGODB")) {
        									final String key = null;
        									String mType = "Mongo_server";
        									// Example: dbName "shop", collName "orders", apiName
        									// "find" and params "{id:1}" give
        									// "shop.orders.find({id:1})". Params that are null,
        									// "null" or "-" give "shop.orders.find()".
        									final String HostName = (String)innerList.get(3);
        									final String Port = (String)innerList.get(4);
        									final String dbName = (String)innerList.get(5);
        									final String collName = (String)innerList.get(6);
        									final String apiName = (String)innerList.get(7);
        									String params = (String)innerList.get(8);
        									String val = "";
        									if (null != params && !params.equals("null") && !params.equals("-")) {
        										val = dbName + "." + collName + "." + apiName + "(" + params + ")";
        									} else
        										val = dbName + "." + collName + "." + apiName + "()";
        									pfKey.append("MONGODB").append("[H]").append(HostName).append("[P]").append(Port).append("[T]").append(mType).append("[I]").append(dbName);
        									pfVal.append(operationName).append("[V]");
        									pfVal.append(collName).append("[V]");
        									pfVal.append(apiName).append("[V]");
        									pfVal.append("-").append("[V]");
        									pfVal.append(time_taken).append("[V]");
        									pfVal.append(val);
        								} else if (type.indexOf("Custom_") > -1) {
        									// Any type containing "Custom_" anywhere matches;
        									// element 3 becomes the last value field.
        									String value = (String)innerList.get(3);
        									pfKey.append(type);
        									pfVal.append(operationName).append("[V]");
        									pfVal.append(time_taken).append("[V]");
        									pfVal.append(value);
        								}
        								// A type matched by no branch leaves both buffers empty,
        								// and that empty key and value are still grouped below.
        								APMUtils.nodejsLogger.debug("{}  keyBuffer: {} ", loggerDispStr,pfKey.toString() );
        								APMUtils.nodejsLogger.debug("{}  valueBuffer: {} ", loggerDispStr,pfVal.toString() );
        								final String pfkey1 = pfKey.toString();
        								// Values with the same backend key are collected in one
        								// list in record order. The stored items are the
        								// StringBuffer objects themselves, and the final loop
        								// casts them back to StringBuffer.
        								if (pfTbl.containsKey(pfkey1)) {
        									APMUtils.nodejsLogger.debug("{} subTable contains key : {}", loggerDispStr,pfkey1);
        									final ArrayList pflist = (ArrayList)pfTbl.get(pfkey1);
        									pflist.add(pfVal);
        									pfTbl.put(pfkey1, pflist);
        								} else {
        									APMUtils.nodejsLogger.debug("{}  subTable doesn't contains key : {}", loggerDispStr,pfkey1);
        									ArrayList pflist = new ArrayList();
        									pflist.add(pfVal);
        									pfTbl.put(pfkey1, pflist);
        								}
        								APMUtils.nodejsLogger.debug("{}  subTable  :{}", loggerDispStr,pfTbl);
        							} // innerList != null
        						} // if li != null
        					} // for r
        					// The table is never null here; it is empty only when every record was
        					// null or tokenized to nothing, and then the group adds no line.
        					if ((pfTbl != null) && (pfTbl.size() > 0)) {
        						final Set keys = pfTbl.keySet();
        						String key = null;
        						ArrayList values = null;
        						for (Iterator itr = keys.iterator(); itr.hasNext();) {
        							key = (String)itr.next();
        							values = (ArrayList)pfTbl.get(key);
        							final int valuesCount = values.size();
        							// Each key is written, then its values joined by valueSep,
        							// then delimit2, so the result ends with one trailing
        							// delimit2.
        							pflines.append(key).append(delimit);
        							for (int y = 0; y < values.size(); y++) {
        								final StringBuffer value = (StringBuffer)values.get(y);
        								pflines.append(value.toString());
        								if (y < valuesCount - 1)
        									pflines.append(valueSep);
        							} // for y
        							pflines.append(delimit2);
        						} // for
        						String lines = pflines.toString();
        						// Strips that final delimit2 so the backend field ends with the
        						// last value.
        						if (lines.endsWith(delimit2)) {
        							lines = pflines.substring(0, pflines.lastIndexOf(delimit2));
        						} // if
        						// Final field order after the four identity fields: grouped
        						// backends, callCount, avgElapsedTime, hash.
        						myBuffer.append(lines).append(fieldSep);
        						myBuffer.append(callCount).append(fieldSep);
        						myBuffer.append(avgElapsedTime).append(fieldSep);
        						myBuffer.append(hashOut);
        						if (myBuffer.length() > 0) {
        							APMUtils.nodejsLogger.debug("{} adding new line [myBuffer] : {}", loggerDispStr,myBuffer.toString() );
        							addLine(myBuffer.toString());
        						}
        					} // if pfTbl != null
        				} // if dataLists != null
        			} // for l=0
        		} // if innerlLists != null
        	} // for k
        	// One upload for all groups of the request; failures are logged and not rethrown.
        	try{
        		uploadStatus = uploadResults(method_name,t,USEquipment,portNo,sVisitName,sServletID,EUApplRegisteredName,time,m);
        		APMUtils.nodejsLogger.debug("{} uploadStatus  : {}", loggerDispStr,uploadStatus);
        	}catch(Exception e){
        		APMUtils.nodejsLogger.error("{} Error in method : {} {}", loggerDispStr,method_name,e);
        	}
        } else {
        	APMUtils.nodejsLogger.debug("{}  ExternalCallListSource is null or empty, returning... ", loggerDispStr);
        } //else
    }

    /**
     * Stalled-URL counterpart of Slow_percentage_dd: session pairs first, then lines from inner
     * lists of at least 32 fields, then one upload when the outer list is non-empty.
     */
    public void Stalled_percentage_dd(final String method_name,
            final String t,
            final String s,
            final String USEquipment,
            final String portNo,
            final String sVisitName,
            final String sServletID,
            final String EUApplRegisteredName,
            final String time,
            final String m,
            final EgTest test) {
        loggerDispStr = new StringBuilder().append("[").append(USEquipment).append(":").append(portNo)
				   .append("] [").append(logPrefix).append("]").toString();
        APMUtils.nodejsLogger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",
                                    loggerDispStr,method_name,t,s,USEquipment,portNo,sVisitName,sServletID,EUApplRegisteredName,time,m );
        final  NodeTransTest tt = (NodeTransTest) test;
        final String requestId = sServletID.replaceFirst("\\+","");
        final ArrayList stalledURLLists = tt.getStalledURLDetails(requestId);
        All_urls_count_dd(method_name,"All_urls_count",s,USEquipment,portNo,
                          sVisitName,sServletID,EUApplRegisteredName,time,m,test);     
        ArrayList innerList = null;
        if ( stalledURLLists != null && stalledURLLists.size() != 0 ) {
        	APMUtils.nodejsLogger.debug("{}  StalledURLLists = {}", loggerDispStr,stalledURLLists);
        	for (int i=0;i<stalledURLLists.size();i++) {
        		innerList = (ArrayList) stalledURLLists.get(i);
        		// Null or short inner lists are skipped; kept lists are joined by the same rule as
        		// in Healthy_percentage_dd.
        		if(null != innerList && innerList.size() >= 32){
        			StringBuffer recordSB = new StringBuffer();
            		int oLen = innerList.size();
                    for (int j=0; j< oLen-1 ; j++) 
                        recordSB.append(innerList.get(j).toString()).append(fieldSep);
                    recordSB.append((String) innerList.get(oLen-1));
                    if (recordSB.length() > 0) {
                    	APMUtils.nodejsLogger.debug("{} adding new line [recordSB] : {}", loggerDispStr,recordSB.toString() );
                    	addLine(recordSB.toString());
                    }
        		}
        	}
        	try{  
        		uploadStatus = uploadResults(method_name,t,USEquipment,portNo,sVisitName,sServletID,EUApplRegisteredName,time,m);
        		APMUtils.nodejsLogger.debug("{}  uploadStatus returns : {} ", loggerDispStr,uploadStatus);
        	}catch(Exception e){
        		APMUtils.nodejsLogger.error("{}  Error in method : {} {} ", loggerDispStr,method_name,e);
        	}
        } else{
        	APMUtils.nodejsLogger.debug("{} StalledURLLists is null or empty, returning... ", loggerDispStr);
          }
    }

    /**
     * Puts each stack frame on its own line, led by a tab and ended by a newline, e.g. two frames
     * give "\tA\n\tB\n"; an empty array gives an empty string.
     */
    String STEs2Str(final StackTraceElement[] stes) {
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < stes.length; i++) {
            result.append('\t').append(stes[i].toString()).append('\n');
        }
        return result.toString();
    }
  
     /**
     * Writes to STDOUT with time stamp of this execution of this testcase.
     * @param msg the string which will be written to STDOUT
     */

    public void printOut(String msg) {
        // Output shape: toString(), a space, the mySDF time, " :", the log prefix, then the
        // message.
        System.out.println(this.toString() + " " +
        mySDF.format(new Date()) +
        " :" + logPrefix  + msg);
    }

    /**
     * Writes to STDERR with time stamp of this execution of this testcase.
     * @param msg the string which will be written to STDERR
     */
    public void printErr(String msg) {
        // Same layout as printOut, but written to standard error.
        System.err.println(this.toString() + " " +
        mySDF.format(new Date()) +
        " :" + logPrefix  + msg);
    }

    /**
     * Returns a two-element array: [0] is a table-like name (default "QUERY") and [1] is the
     * operation, the upper-cased first token. Null input gives ["-","-"].
     */
    public String[] getQueryHeading(String query){
        String[] myReturn = new String[2];
        final String tableName="QUERY";
        final String execType="QUERY";
        if ( query==null){
            myReturn[0]="-";
            myReturn[1]="-";
            return myReturn;
        }
        // Tokens are split on whitespace. A blank query gives zero tokens and goes to the else
        // branch, where nextToken throws NoSuchElementException.
        final StringTokenizer qTokens = new StringTokenizer(query.trim());
        final int tc = qTokens.countTokens();
        String sToken = "";
        String tToken = tableName;
        // A one-token query returns ["QUERY", token] with the token's case unchanged.
        if ( tc == 1){
            // A single token: return "QUERY" and the token as it is.
            tToken = qTokens.nextToken();
            sToken = execType;
            myReturn[0]= sToken;
            myReturn[1]= tToken;
        } else {

            // we assume a query of the format "operation " + "table"
            tToken = qTokens.nextToken().toUpperCase();
            // This default stays when no later rule finds a name. A keyword such as FROM or INTO
            // that is the last token makes the following nextToken throw.
            sToken = tableName; // default value when a token cant be found so that we can continue gracefully

            // startsWith matches prefixes, so "UPDATED" is treated like UPDATE; the token right
            // after it is the table, e.g. "update users set ..." gives "users".
            if (tToken.startsWith("UPDATE")){
                sToken = qTokens.nextToken();
            } else if (tToken.startsWith("{")){
                // Queries starting with "{" are reported as "STORED PROCEDURE" and keep "QUERY" as
                // the table.
                tToken = "STORED PROCEDURE";
                // could not get table name, so cont.
            } else if (tToken.startsWith("INSERT")){
                // Takes the token after the first INTO, e.g. "insert into orders(id) ..." gives
                // "orders(id)", which the cut below turns into "orders".
                while(qTokens.hasMoreTokens()){
                    // INSERT @INTO@ <table_name> ...
                    if(qTokens.nextToken().equalsIgnoreCase("into")){
                        sToken = qTokens.nextToken();
                        break;
                    } // if
                } // while
            } else if (tToken.startsWith("SELECT") || tToken.startsWith("DELETE")){
                String temp = null;
                // The loop does not stop at a match, so the last FROM wins. In "select * from a
                // where b in (select c from d)" the result is "d)".
                while( qTokens.hasMoreTokens() ) {
                    temp = qTokens.nextToken();
                    if( temp!=null && temp.trim().equalsIgnoreCase("from")) {
                        sToken = qTokens.nextToken();
                    }//if
                }//while
            } else if (tToken.startsWith("CREATE") || tToken.startsWith("REPLACE") ||
                    tToken.startsWith("TRUNCATE") || tToken.startsWith("DROP")){
                // Stops at the first TABLE, DATABASE, INDEX or VIEW. A table gives the bare name,
                // and the others get a prefix, e.g. "create index idx on t" gives "INDEX idx".
                while(qTokens.hasMoreTokens()){
                    String aToken = qTokens.nextToken();
                    if(aToken.equalsIgnoreCase("table")){
                        sToken = qTokens.nextToken();
                        break;
                    } else if(aToken.equalsIgnoreCase("database")){
                        sToken = "DATABASE "+ qTokens.nextToken();
                        break;
                    } else if(aToken.equalsIgnoreCase("index")){
                        sToken = "INDEX "+ qTokens.nextToken();
                        break;
                    } else if(aToken.equalsIgnoreCase("view")){
                        sToken = "VIEW "+ qTokens.nextToken();
                        break;
                    } // else

                } // while

            } else if (tToken.startsWith("ALTER")){
                // ALTER ? table <table name>
                while(qTokens.hasMoreTokens()){
                    // Takes the token after the first TABLE; without one the default "QUERY"
                    // stays.
                    if(qTokens.nextToken().equalsIgnoreCase("table")){
                        sToken = qTokens.nextToken();
                        break;
                    } // if
                } // while
            } else {
                // Other leading keywords keep the operation token and the default table "QUERY".
                sToken = tableName;
                // could not get table name, so cont.
            }

            // Cuts at the first "(" only when it is not the first character, so "orders(id)"
            // becomes "orders" but "(x" stays whole.
            if (sToken.indexOf("(") > 0){
                sToken = sToken.substring(0, sToken.indexOf("("));
            }

            // Both branches fill [0] with the table-like name and [1] with the operation.
            myReturn[0]=sToken;
            myReturn[1]=tToken;
        }

        return myReturn;
    }

    /** Tokenizes a string, based on a delimeter string and returns an Arraylist of strings containing tokens.
     *
     * @param s String to be tokenized
     * @param delim Delimeter String
     * @return ArrayList A list of tokens of the string after splitting on the delimeter.
     */

    private static ArrayList btmTokenizer(String s ,String delim){
        // Splits on the literal delimiter string rather than a regex or character set, and trims
        // every piece. Adjacent or trailing delimiters give empty strings, e.g. "a #=# b#=#" gives
        // ["a","b",""].
        final ArrayList ar = new ArrayList();
        String subs = null;
        int startIndex=0;
        int currIndex=0;
        // Null or empty input gives an empty list; any other input gives at least one element.
        if ( s==null || s.length() == 0 ) return new ArrayList();
        currIndex = s.indexOf(delim);
        while ( currIndex >=0 ){
            subs = s.substring(startIndex,currIndex).trim();
            ar.add(subs);
            startIndex = currIndex+delim.length();
            currIndex = s.indexOf(delim,startIndex);
        }
        // The text after the last delimiter, or the whole string when none is found, is always
        // added as the final element.
        subs = s.substring(startIndex).trim();
        ar.add(subs);
        return ar;
    }
}
