/*
 * Turns business-transaction data fetched from a KBusinessTransTest into text lines, each built
 * from fields joined with the inherited fieldSep, and hands them to the inherited addLine and
 * uploadResults under measure names. The four percentage methods each fetch a list of URL records
 * for the client id, first run All_urls_count_dd to flush the session-to-user mapping, then join
 * every row of at least 32 fields. Slow_urls_avg_time_dd walks each request's secondary calls,
 * groups them by kind (SQL, exception, Redis, HTTP, JMS and others) into one encoded field, and in
 * hashing mode sends SQL text, exception messages and stack traces as separate hash-keyed lines.
 * Three static WeakHashMaps shared by every instance keep a hash from being sent with its full
 * text more than once. Lines are always added before the uploadResults call that follows them, and
 * the remaining helpers do truncation, SQL heading extraction and tokenizing.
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

public class KBusinessTransTest_DD extends EgTest_DD {
    /**
     * Becomes part of loggerDispStr and of every printOut and printErr line.
     */
    private static final String logPrefix = " KeyBusinessTransDD : ";
    /**
     * Holds only the result of the most recent uploadResults call; each upload overwrites it and
     * it is read only by the debug log right after that call.
     */
    private boolean uploadStatus = false;


    /**
     * Uses a 12-hour clock with an AM/PM marker and a two-digit year. Locale.US keeps the marker
     * text fixed whatever the default locale is.
     */
    private static final String myDatePattern = "dd/MM/yy hh:mm:ss a";
    /**
     * One static formatter is shared by every instance and used only by printOut and printErr.
     */
    private static final SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern,
            Locale.US);
    private static final String requestIDSep = " @ ";

    /**
     * Log prefix built as "[host:port] [ KeyBusinessTransDD : ]". Every public _dd method except
     * All_urls_count_dd rebuilds it on entry, so All_urls_count_dd logs with whatever value its
     * caller last set.
     */
    private String loggerDispStr = "";

    /**
     * Serves both as the initial capacity of the three hash caches and as the size at which
     * Slow_urls_avg_time_dd empties and replaces each of them.
     */
    private static final int MAX_SIZE = 10000;
    /**
     * Maps a query hash to the fromJVMId of the call that first sent its full text. Because it is
     * static, instances share it. Being a WeakHashMap, an entry may also vanish once nothing else
     * refers to its key string, and the text is then sent again.
     */
    private static Map<String, String> queryWeakHashMap = new WeakHashMap<String, String>(MAX_SIZE);
    /**
     * Holds the hashes of "class:message" exception text, with the same stored value and clearing
     * rule as queryWeakHashMap.
     */
    private static Map<String, String> exceptionWeakHashMap = new WeakHashMap<String, String>(MAX_SIZE);
    /**
     * Holds the hashes of exception stack traces, with the same stored value and clearing rule as
     * queryWeakHashMap.
     */
    private static Map<String, String> stacktraceWeakHashMap = new WeakHashMap<String, String>(MAX_SIZE);


    /**
     * Passes tmLine to the superclass unchanged; this class adds no state of its own at
     * construction.
     */
    public KBusinessTransTest_DD(String tmLine) {
        super(tmLine);
    }

    /**
     * Sends the records from getAllURLDetails for one client. Its order of work is the one
     * Slow_percentage_dd, Error_percentage_dd and Stalled_percentage_dd also follow: rebuild the
     * log prefix, fetch the list, flush session lines, join qualifying rows, then upload once
     * under msmtCategory and methodName. et must be a KBusinessTransTest, or the cast throws
     * ClassCastException.
     */
    public void Healthy_percentage_dd(String msmtCategory, String methodName, String targetHost, String instHostName, String port, String agentName, String fromClientId, String fromAgent, String fromJVMId, String thisAgent, EgTest et) {
        loggerDispStr = "["+instHostName+":" +port+"] ["+logPrefix+"]";
        APMUtils.btmLogger.trace("{} methodName={}\t measureName={}\t targetHost={} \t reportingName={} \t portNo={} \t siteName={}\t info={} \t msmtHost={} \t msmtTime={} \t state={} \t ", loggerDispStr, msmtCategory, methodName, targetHost, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
        // The regex "\\+" matches a literal plus sign, and replaceFirst drops only the first one.
        // So "+123" becomes "123", and "1+2+3" becomes "12+3".
        ArrayList allURLLists = ((KBusinessTransTest)et).getAllURLDetails(fromClientId.replaceFirst("\\+", ""));
        // The session flush runs before the list is checked. Session lines are therefore uploaded
        // under All_urls_count even when this list is null or empty.
        All_urls_count_dd("All_urls_count","All_urls_count" , targetHost, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent, et);
        if(allURLLists != null && allURLLists.size() != 0) {
            for(int i =0;i < allURLLists.size();i++) {
                ArrayList alrdList = (ArrayList)allURLLists.get(i);
                // Rows shorter than 32 elements are skipped without a log entry. A row of exactly
                // 32 elements gives a line with 31 separators.
                if (alrdList != null && alrdList.size() >= 32) {
                    StringBuilder line = new StringBuilder();
                    int alrdLen = alrdList.size();
                    for (int index = 0; index < alrdLen - 1; index++) {
                        // Every element but the last is converted with toString. The last element
                        // is cast to String, so it must be a String or a ClassCastException ends
                        // the method.
                        line.append(alrdList.get(index).toString()).append(fieldSep);
                    }
                    line.append((String) alrdList.get(alrdLen - 1));
                    if (line.length() > 0)
                        addLine(line.toString(), false);
                }
            }
            // The upload runs whenever the list is non-empty, even if every row was skipped. An
            // exception is logged and not rethrown, so the caller carries on.
            try {
                uploadStatus = uploadResults(msmtCategory, methodName, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
            } catch (Exception e) {
                APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
            }
        }else{
            APMUtils.btmLogger.debug("{} allURLLists is null or empty, returning... ",loggerDispStr);
        }
    }

    /**
     * Same flow as Healthy_percentage_dd, but the rows come from getSlowURLDetails.
     */
    public void Slow_percentage_dd(String msmtCategory, String methodName, String targetHost, String instHostName, String port, String agentName, String fromClientId, String fromAgent, String fromJVMId, String thisAgent, EgTest et) {
        loggerDispStr = "["+instHostName+":" +port+"] ["+logPrefix+"]";
        APMUtils.btmLogger.trace("{} methodName={} \t measureName={} \t targetHost={} \t reportingName={} \t portNo={} \t siteName={} \t info={} \t msmtHost={} \t msmtTime={} \t state={} \t ", loggerDispStr, msmtCategory, methodName, targetHost, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
        // Strips the first '+' from the client id exactly as Healthy_percentage_dd does.
        ArrayList slowURLLists = ((KBusinessTransTest)et).getSlowURLDetails(fromClientId.replaceFirst("\\+", ""));
        All_urls_count_dd("All_urls_count","All_urls_count" , targetHost, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent, et);
        if(slowURLLists != null && slowURLLists.size() != 0) {
            for(int i =0;i < slowURLLists.size();i++) {
                ArrayList alrdList = (ArrayList)slowURLLists.get(i);
                // Keeps the same 32-element minimum per row.
                if (alrdList != null && alrdList.size() >= 32) {
                    StringBuilder line = new StringBuilder();
                    int alrdLen = alrdList.size();
                    for (int index = 0; index < alrdLen - 1; index++) {
                        line.append(alrdList.get(index).toString()).append(fieldSep);
                    }
                    line.append((String) alrdList.get(alrdLen - 1));
                    if (line.length() > 0)
                        addLine(line.toString(), false);
                }
            }
            try {
                uploadStatus = uploadResults(msmtCategory, methodName, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
            } catch (Exception e) {
                APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
            }
        }else{
            APMUtils.btmLogger.debug("{} SlowURLLists is null or empty, returning... ",loggerDispStr);
        }
    }

    /**
     * Same flow as Healthy_percentage_dd, but the rows come from getErrorURLDetails.
     */
    public void Error_percentage_dd(String msmtCategory, String methodName, String targetHost, String instHostName, String port, String agentName, String fromClientId, String fromAgent, String fromJVMId, String thisAgent, EgTest et) {
        loggerDispStr = "["+instHostName+":" +port+"] ["+logPrefix+"]";
        APMUtils.btmLogger.trace("{} methodName={}   \t measureName={}  \t targetHost={}  \t reportingName={}  \t portNo={}  \t siteName={}  \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ", loggerDispStr, msmtCategory, methodName, targetHost, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
        ArrayList errorURLLists = ((KBusinessTransTest)et).getErrorURLDetails(fromClientId.replaceFirst("\\+", ""));
        All_urls_count_dd("All_urls_count","All_urls_count" , targetHost, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent, et);
        if(errorURLLists != null && errorURLLists.size() != 0) {
            for(int i =0;i < errorURLLists.size();i++) {
                ArrayList alrdList = (ArrayList)errorURLLists.get(i);
                // Keeps the same 32-element minimum per row.
                if (alrdList != null && alrdList.size() >= 32) {
                    StringBuilder line = new StringBuilder();
                    int alrdLen = alrdList.size();
                    for (int index = 0; index < alrdLen - 1; index++) {
                        line.append(alrdList.get(index).toString()).append(fieldSep);
                    }
                    line.append((String) alrdList.get(alrdLen - 1));
                    if (line.length() > 0)
                        addLine(line.toString(), false);
                }
            }
            try {
                uploadStatus = uploadResults(msmtCategory, methodName, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
            } catch (Exception e) {
                APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
            }
        }else{
            APMUtils.btmLogger.debug("{} ErrorURLLists is null or empty, returning... ",loggerDispStr);
        }
    }

    /**
     * Writes one line per entry of the session-to-user mapping, then uploads them under the names
     * given. It does nothing when the mapping is null or empty. The four percentage methods call
     * it with "All_urls_count" for both names.
     */
    public void  All_urls_count_dd(String msmtCategory, String methodName, String targetHost, String instHostName, String port, String agentName, String fromClientId, String fromAgent, String fromJVMId, String thisAgent, EgTest et)
    {
        KBusinessTransTest tmThis = (KBusinessTransTest) et;
        HashMap sessionURLMap = tmThis.getSessionUserMapping();

        if(sessionURLMap != null && !sessionURLMap.isEmpty()) {
            APMUtils.btmLogger.debug("{} sessionUserMapping = {}", loggerDispStr, sessionURLMap);

            // A null JVM GUID ends the call before any line is added and before the mapping is
            // cleared. The entries are kept for a later call.
            String jvmGuid = tmThis.getJvmGUID();
            if (jvmGuid == null) {
                return;
            }
            for (String session : (Set<String>) sessionURLMap.keySet()) {
                String user = (String) sessionURLMap.get(session);

                StringBuilder sb = new StringBuilder();
                // Each line is session, user and GUID joined by fieldSep. For example, session
                // "s1" with user "bob" gives "s1", fieldSep, "bob", fieldSep, then the GUID.
                sb.append(session).append(fieldSep).append(user).append(fieldSep).append(jvmGuid);
                addLine(sb.toString(), false);
            }
            // The mapping is cleared after its lines are added but before the upload. If
            // uploadResults throws, those entries are no longer in the mapping.
            tmThis.clearSessionUserMapping();
            try {
                uploadStatus = uploadResults(msmtCategory, methodName, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
            } catch (Exception e) {
                APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
            }
        }
    }

    /**
     * Builds one line per request that has secondary calls, plus separate hash-keyed lines for
     * SQL, exceptions and stack traces, then uploads each kind of line under its own measure name.
     * The external-call lines go last, under msmtCategory and methodName. Unlike the percentage
     * methods, it does not call All_urls_count_dd.
     */
    public void Slow_urls_avg_time_dd(String msmtCategory, String methodName, String targetHost, String instHostName, String port, String agentName, String fromClientId, String fromAgent, String fromJVMId, String thisAgent, EgTest et)
    {
        loggerDispStr = "["+instHostName+":" +port+"] ["+logPrefix+"]";
        APMUtils.btmLogger.trace("{} methodName={} \t measureName={} \t targetHost={} \t reportingName={} \t portNo={} \t siteName={} \t info={} \t msmtHost={} \t msmtTime={} \t state={} \t ", loggerDispStr, msmtCategory, methodName, targetHost, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
        KBusinessTransTest tmThis = (KBusinessTransTest) et;
        ArrayList ExternalCallListSource = tmThis.getExternalCallDetails(fromClientId.replaceFirst("\\+", ""));
        
        if (ExternalCallListSource != null && ExternalCallListSource.size() != 0) 
        {
        	// A request's secondary calls are encoded as groups "key[~v*]value1|~|value2". Groups
        	// are joined by "~#*", and the trailing "~#*" is dropped.
        	final String itemSep = "|~|";
        	final String keySep = "[~v*]";
        	final String groupEnd = "~#*";

            String reqId = "";
            // These lists collect every request in this call and are emitted after the loop.
            // externalCallList holds the per-request lines; sqlQueriesDetailsList holds query hash
            // and text; secondaryDetailsList holds hashed SQL call lines; errorDetailsList and
            // errorStackTraceList hold exception text and stack traces by hash;
            // exceptionDetailsList holds hashed exception call lines.
            ArrayList externalCallList = new ArrayList();
            ArrayList sqlQueriesDetailsList = new ArrayList();
            
            ArrayList secondaryDetailsList = new ArrayList();
            ArrayList exceptionDetailsList = new ArrayList();
            ArrayList errorDetailsList = new ArrayList();
            ArrayList errorStackTraceList = new ArrayList();
        	
            for (int index = 0; index < ExternalCallListSource.size(); index++) 
            {
                Hashtable methodGroup;
                ArrayList mdtlList = (ArrayList) ExternalCallListSource.get(index);
                if (mdtlList == null) 
                	continue;

                // Each inner list is a flat run of five-item records: request id, name, type, EJB
                // type, then the list of secondary-call builders. The step of 5 relies on that
                // layout, so a partial last record throws IndexOutOfBoundsException.
                for (int i = 0; i < mdtlList.size(); i = i+5) 
                {
                	StringBuilder dbgInfo = new StringBuilder();
                	
                	reqId = (String)mdtlList.get(i);
                	String reqName = (String)mdtlList.get(i+1);
                	String reqType = (String)mdtlList.get(i+2);
                	String reqEJBType = (String)mdtlList.get(i+3);
                	
                	ArrayList secDetList = (ArrayList)mdtlList.get(i+4);
                	// Both totals restart for each request, and only SQL entries add to them. A
                	// request with no SQL calls reports "0.0" for both.
                	double countOfCalls = 0;
                    double totalTimeTaken = 0;
                    methodGroup = new Hashtable();
                    StringBuilder rstFldB = new StringBuilder();

                    // A request whose secondary list is null or empty produces no line at all.
                    if (secDetList != null && secDetList.size() > 0)
                    {
                    	dbgInfo.append(reqEJBType).append(fieldSep);
                    	dbgInfo.append(reqId).append(fieldSep);
                    	dbgInfo.append(reqType).append(fieldSep);
                    	dbgInfo.append(reqName).append(fieldSep);
                    	// The four request fields are hashed here, while dbgInfo keeps them in
                    	// plain form. The hash joins every hashed SQL and exception line back to
                    	// its request, and it ends that request's own line.
                    	String jfiHashData = dbgInfo.toString();
                        jfiHashData = HashUtilities.getHashOutput(jfiHashData);
                        
                        for (int j = 0; j < secDetList.size(); j++)
                        {
                        	StringBuilder secDetSB =  (StringBuilder) secDetList.get(j);
                            if (secDetSB == null)
                            	continue;
                            
                            // Splits one secondary call on "#=#". Positions 0, 1 and 2 are always
                            // group, action and time, and the positions after that depend on the
                            // group.
                            ArrayList bf = btmTokenizer(secDetSB.toString(), "#=#");
                            if (bf == null || bf.size() <= 0)
                                continue;

                            String currentGroup = (String) bf.get(0);
                            String dm_action = (String) bf.get(1);
                            String dm_time = (String) bf.get(2);

                            String key = "";
                            StringBuilder value = new StringBuilder();
                            
                            // For SQL, position 3 is the server, 4 is the query text, or a count
                            // for the aggregate actions, and 5 is the parameters.
                            if (currentGroup.equals("SQL"))
                            {
                            	String dm_server = (String) bf.get(3);
                                Hashtable dbInfo = tmThis.DataBaseInfo(dm_server);
                                String dm_query = (String) bf.get(4);
                                String dm_qryParams = (String) bf.get(5);
                                String dm_batchOpsCount = (String) bf.get(6);
                                // queryArr[0] is the table or "QUERY", and queryArr[1] is the
                                // statement keyword, as getQueryHeading returns them.
                                String[] queryArr = getQueryHeading(dm_query);
                                
                                // Parameters longer than 2000 characters are cut to their first
                                // 1995 characters plus "...", which is 1998 characters in all.
                                if(dm_qryParams != null && dm_qryParams.length() > 2000) {
                                    dm_qryParams = dm_qryParams.substring(0, 1995)+"...";
                                }

                                // In hashing mode the call becomes a line in secondaryDetailsList,
                                // and the request's grouped field gets only a "HASHING"
                                // placeholder, which is skipped when the field is built.
                                if (tmThis.doSQLHashing())
                                {
                                	StringBuilder sqlQrySB = new StringBuilder();
                                	
                                	sqlQrySB.append(jfiHashData).append(fieldSep);
                                	sqlQrySB.append("SQL").append(fieldSep);
                                	
                                    boolean flag = false;
                                    // Database details from DataBaseInfo fill the four server
                                    // fields. They are not used when the server name starts with
                                    // "jdbc:", and in that case the raw server string is used
                                    // instead.
                                    if (dbInfo != null && dbInfo.size() > 0)
                                    {
                                    	String server_type = (String) dbInfo.get("SERVERTYPE");
                                    	String port_id = (String) dbInfo.get("PORTNUMBER");
                                    	String instance = (String) dbInfo.get("DATABASENAME");
                                    	String server_name = (String) dbInfo.get("SERVERNAME");

                                        if (!server_name.startsWith("jdbc:"))
                                        {
                                        	sqlQrySB.append(server_name).append(fieldSep);
                                        	sqlQrySB.append(port_id).append(fieldSep);
                                        	sqlQrySB.append(server_type).append(fieldSep);
                                        	sqlQrySB.append(instance).append(fieldSep);

                                            flag = true;
                                        }
                                    }
                                    if (!flag)
                                    {
                                        // A server string over 256 characters becomes its first
                                        // 252 characters plus "...", which is 255. The three
                                        // missing details are sent as "-".
                                        if (dm_server.length() > 256)
                                        	sqlQrySB.append(dm_server.substring(0, 252)).append("...").append(fieldSep);
                                        else
                                        	sqlQrySB.append(dm_server).append(fieldSep);
                                        sqlQrySB.append("-").append(fieldSep);
                                        sqlQrySB.append("-").append(fieldSep);
                                        sqlQrySB.append("-").append(fieldSep);
                                    }
                                    
                                    String queryHashData = dm_query;
                                    // For the three aggregate actions, dm_query holds a call count
                                    // and not SQL. It is used as-is where the hash would go, and
                                    // no query-text line is produced.
                                    if(!dm_action.equals("FASTQUERY") && !dm_action.equals("SLOWEXCCEDQUERY") && !dm_action.equals("ERROREXCCEDQUERY")) {
                                        // Query text over 8000 characters is cut to 7996
                                        // characters plus "..." before hashing, so the hash is of
                                        // the shortened text.
                                        if(dm_query.length() > 8000) {
                                            StringBuilder dmBuilder = new StringBuilder(8000);
                                            dmBuilder.append(dm_query,0, 8000 -4).append("...");
                                            dm_query = dmBuilder.toString();
                                        }
                                        queryHashData = HashUtilities.getHashOutput(dm_query);
                                        
                                    	StringBuilder queryHashKeySB = new StringBuilder();
                                        // First sighting stores fromJVMId and queues "hash,
                                        // fieldSep, full text". A later sighting with a different
                                        // stored value queues "hash, fieldSep, -" without the
                                        // text. A sighting with the same value queues nothing, so
                                        // one query repeated within one call is sent once.
                                        String oldTimeStamp = queryWeakHashMap.get(queryHashData);
                                        if (oldTimeStamp != null) 
                                        {
                                            if (!oldTimeStamp.equals(fromJVMId))
                                            {
                                            	queryHashKeySB.append(queryHashData).append(fieldSep).append("-");
                                            	sqlQueriesDetailsList.add(queryHashKeySB.toString());
                                            }
                                        }
                                        else
                                        {
                                            queryWeakHashMap.put(queryHashData, fromJVMId);
                                            queryHashKeySB.append(queryHashData).append(fieldSep).append(dm_query);
                                            sqlQueriesDetailsList.add(queryHashKeySB.toString());
                                        }
                                    }
                                    
                                    // The hashed SQL line is: request hash, "SQL", four server
                                    // fields, action, table, keyword, parameters, time, query
                                    // hash.
                                    sqlQrySB.append(dm_action).append(fieldSep);
                                    sqlQrySB.append(queryArr[0]).append(fieldSep);
                                    sqlQrySB.append(queryArr[1]).append(fieldSep);
                                    sqlQrySB.append(dm_qryParams).append(fieldSep);
                                    sqlQrySB.append(dm_time).append(fieldSep);
                                    sqlQrySB.append(queryHashData);
                                    secondaryDetailsList.add(sqlQrySB.toString());
                                    key = "HASHING";
                                    value.append("HASHING");
                                }
                                else {
                                    // Without hashing, the server details go into the key itself,
                                    // e.g. "SQL[H]db1[P]1521[T]type[I]inst". Calls to the same
                                    // database therefore share one group.
                                    if (dbInfo != null && dbInfo.size() > 0) {
                                        String server_type = (String) dbInfo.get("SERVERTYPE");
                                        String port_id = (String) dbInfo.get("PORTNUMBER");
                                        String instance = (String) dbInfo.get("DATABASENAME");
                                        String server_name = (String) dbInfo.get("SERVERNAME");
                                        if(server_name != null && server_name.length() > 256) {
                                            String tempString = server_name.substring(0, 252);
                                            server_name = tempString+"...";
                                        }
                                        currentGroup = currentGroup+"[H]"+server_name+"[P]"+port_id+"[T]"+server_type+"[I]"+instance;

                                    } else {
                                        currentGroup = currentGroup+"[H]"+"-"+"[P]"+"-"+"[T]"+"-"+"[I]"+"-";
                                    }
                                    
                                    // The non-hashed SQL value is action, table, keyword,
                                    // parameters, time and query text, joined by "[V]". The query
                                    // text is cut at 8000 characters as in the hashing path.
                                    value.append(dm_action).append("[V]");
                                    value.append(queryArr[0]).append("[V]");
                                    value.append(queryArr[1]).append("[V]");
                                    value.append(dm_qryParams).append("[V]");
                                    value.append(dm_time).append("[V]");
                                    
                                    if(dm_query.length() > 8000) {
                                        StringBuilder dmBuilder = new StringBuilder(8000);
                                        dmBuilder.append(dm_query,0, 8000 -4).append("...");
                                        dm_query = dmBuilder.toString();
                                    }
                                    value.append(dm_query);
                                    key = currentGroup;
                                }

                                // Aggregate actions add the count carried in dm_query, and any
                                // other action adds one. A FASTQUERY entry with "12" and one plain
                                // query give a count of 13. A non-numeric count throws
                                // NumberFormatException.
                                if (dm_action.equals("FASTQUERY") || dm_action.equals("SLOWEXCCEDQUERY") || dm_action.equals("ERROREXCCEDQUERY"))
                                    countOfCalls = countOfCalls + Integer.parseInt(dm_query);
                                else
                                    countOfCalls++;
                                // Time is summed as a double across all SQL entries of the
                                // request. Times "1.5" and "2" give 3.5.
                                totalTimeTaken = totalTimeTaken + Double.parseDouble(dm_time);

                            } 
                            else if (currentGroup.equals("EXCEPTION")) {

                                // For EXCEPTION, position 3 is the exception text and position 4
                                // is the stack trace.
                                String dm_exception = (String) bf.get(3);
                                String dm_stackTrace = (String) bf.get(4);
                                String exceptionClass = "";
                                String exceptionString = "";

                                // The text is split at its first ':'. "java.io.IOException: boom"
                                // gives class "java.io.IOException" and message " boom", with the
                                // leading space kept.
                                if (tmThis.doExceptionHashing())
                                {
                                    if (dm_exception != null && dm_exception.length() > 0) {
                                        // Without a ':' the whole text is taken as the class and
                                        // the message stays empty.
                                        if (dm_exception.indexOf(":") > -1) {
                                            exceptionClass = dm_exception.substring(0, dm_exception.indexOf(":"));
                                            exceptionString = dm_exception.substring(dm_exception.indexOf(":") + 1);
                                        } else {
                                            exceptionClass = dm_exception;
                                        }
                                    }
                                    // The stack trace is limited to 25000 characters and the
                                    // message to 2000 before hashing, so both the hashes and the
                                    // sent text use the shortened forms.
                                    dm_stackTrace = truncateStringAboveMaxCharLimit(dm_stackTrace, 25000);
                                    exceptionString = truncateStringAboveMaxCharLimit(exceptionString, 2000);

                                    // The error hash covers "class:message" and the trace hash
                                    // covers the trace alone. A single trace hash can therefore be
                                    // shared by calls with different messages.
                                    String exHashData = exceptionClass + ":" + exceptionString;
                                    String hashedError = HashUtilities.getHashOutput(exHashData);
                                    String hashedStackTrace = HashUtilities.getHashOutput(dm_stackTrace);

                                    StringBuilder exDetSB = new StringBuilder();
                                    exDetSB.append(jfiHashData).append(fieldSep);
                                    exDetSB.append("EXCEPTION").append(fieldSep);
                                    exDetSB.append(dm_action).append(fieldSep);
                                    exDetSB.append(dm_time).append(fieldSep);
                                    exDetSB.append(hashedError).append(fieldSep);
                                    exDetSB.append(hashedStackTrace);

                                    exceptionDetailsList.add(exDetSB.toString());
                                    // Error text goes out as hash, class and message. The trace
                                    // goes out as hash and trace, with no second field because
                                    // data2 is null.
                                    checkAndUpdateHashInLocalCache(hashedError, exceptionWeakHashMap, fromJVMId, errorDetailsList, exceptionClass, exceptionString);
                                    checkAndUpdateHashInLocalCache(hashedStackTrace, stacktraceWeakHashMap, fromJVMId, errorStackTraceList, dm_stackTrace, null);
                                    key = "HASHING";
                                    value.append("HASHING");
                                }
                                else {
                                    // Without hashing, the value is action, exception text, time
                                    // and stack trace under the plain "EXCEPTION" key.
                                    key = currentGroup;
                                    value.append(dm_action).append("[V]");
                                    value.append(dm_exception).append("[V]");
                                    value.append(dm_time).append("[V]");
                                    value.append(dm_stackTrace);
                                }

                            } 
                            else if (currentGroup.equals("REDIS")) {
                                // The Redis key carries server and port, with the type fixed as
                                // "Redis_server".
                                String dm_server = (String) bf.get(3);
                                String dm_port = (String)bf.get(4);
                                key = currentGroup+"[H]"+dm_server+"[P]"+dm_port+"[T]"+"Redis_server";
                                value.append(dm_action).append("[V]");
                                value.append(dm_time).append("[V]");

                                // Command/argument pairs start at position 5. With 9 tokens, the
                                // pair at 5 and 6 ends with "[C]" because remaining drops to 7.
                                // The pair at 7 and 8 ends without it because remaining drops to
                                // 5.
                                int size = bf.size();
                                int remaining = size;
                                if(size >7){
                                    // command/argument pairs start at index 5; the last pair gets no trailing separator
                                    for (int k = 5; k < size; k = k+2) {
                                        String dmQuery = (String) bf.get(k);
                                        String dmArgs = (String) bf.get(k+1);
                                        value.append(dmQuery).append("[C]");
                                        remaining = remaining-2;
                                        if(remaining == 5) {
                                            value.append(dmArgs);
                                        } else {
                                            value.append(dmArgs).append("[C]");
                                        }
                                    }
                                } else {
                                    // With at most 7 tokens, only the single pair at positions 5
                                    // and 6 is read.
                                    String dmQuery = (String) bf.get(5);
                                    String dmArgs = (String) bf.get(6);
                                    value.append(dmQuery).append("[C]");
                                    value.append(dmArgs);
                                }
                            }
                            else if (currentGroup.equals("HTTP") || currentGroup.equals("HttpConn") || currentGroup.equals("HTTPStream") || currentGroup.equals("WEBSERVICE")) {

                                // For HTTP-style groups, position 3 is the URL, 4 is protocol info
                                // and 5 is the protocol. Positions 6 and 7, query parameters and
                                // context id, are read only when present and otherwise default to
                                // "-".
                                String dm_url = (String) bf.get(3);
                                String dm_protocolInfo = (String) bf.get(4);
                                String dmProtocol = (String)bf.get(5);
                                String dmQueryParam = "-";
                                String dmContextId = "-";
                                if(bf.size() > 6) {
                                     dmQueryParam = (String) bf.get(6);
                                     dmContextId = (String) bf.get(7);
                                }

                                try {
                                    String url = "-";
                                    String urlQuery = "-";
                                    String host = "-";
                                    String protocal = "-";
                                    int urlPort = -1;
                                    if(!dm_url.equals("-")) {
                                        URL u = new URL(dm_url);
                                        host = u.getHost();
                                        protocal = u.getProtocol();
                                        urlPort = u.getPort();
                                        // java.net.URL reports -1 when no port is written. Scheme
                                        // "http" then gets 80, and every other scheme gets 443.
                                        if(urlPort < 0) {
                                            if(protocal.equalsIgnoreCase("http")) {
                                                urlPort = 80;
                                            } else {
                                                urlPort = 443;
                                            }
                                        }
                                        url = u.getPath();
                                        if(url == null) {
                                            url = "-";
                                        }
                                        urlQuery = u.getQuery();
                                        if(urlQuery == null) {
                                            urlQuery = "-";
                                        }
                                    }
                                    currentGroup = currentGroup+"[H]"+host+"[P]"+urlPort+"[T]"+protocal+"://"+"[I]"+dm_protocolInfo;
                                    key = currentGroup;
                                    value.append(dm_action).append("[V]");
                                    value.append(url).append("[V]");
                                    value.append(dm_time).append("[V]");
                                    value.append(urlQuery).append("[V]");
                                    value.append(dmProtocol).append("[V]");
                                    value.append(dmQueryParam).append("[V]");
                                    value.append(dmContextId);
                                } catch (Exception e) {
                                    APMUtils.btmLogger.error("{} Exception Occured while parsing the Http URL {}",loggerDispStr , e);
                                    currentGroup = currentGroup+"[H]"+"-"+"[P]"+"-"+"[T]"+"-"+"[I]"+"-";
                                    key = currentGroup;
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-");
                                }
                            }
                            else if (currentGroup.equals("RMI")) {
                            	// RMI and EJB values are action, time, method and argument classes
                            	// under the plain group key.
                            	String dm_method = (String) bf.get(3);
                                String dm_argsClass = (String) bf.get(4);

                                try {
                                    key = currentGroup;
                                    value.append(dm_action).append("[V]");
                                    value.append(dm_time).append("[V]");
                                    value.append(dm_method).append("[V]");
                                    value.append(dm_argsClass);
                                } catch (Exception e) {
                                    APMUtils.btmLogger.error(" {} Exception Occured while parsing the RMI Data {}",loggerDispStr , e);
                                    key = currentGroup;
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-");
                                }
                            }
                            else if (currentGroup.equals("EJB")) 
                            {
                            	String dm_method = (String) bf.get(3);
                                String dm_argsClass = (String) bf.get(4);
                                try {
                                    key = currentGroup;
                                    value.append(dm_action).append("[V]");
                                    value.append(dm_time).append("[V]");
                                    value.append(dm_method).append("[V]");
                                    value.append(dm_argsClass);
                                } catch (Exception e) {
                                    APMUtils.btmLogger.error(" {} Exception Occured while parsing the EJB Data {}",loggerDispStr, e);
                                    key = currentGroup;
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-");
                                }
                            }
                            else if (currentGroup.equals("EMAIL") || currentGroup.equals("LDAP") || currentGroup.equals("RUNTIME")) {

                                    // EMAIL and LDAP add position 4 as the fourth field, or "-" if
                                    // that read fails. RUNTIME always adds "-" there.
                                    String dm_method = (String)bf.get(3);
                                    try {
                                        key = currentGroup;
                                        value.append(dm_action).append("[V]");
                                        value.append(dm_time).append("[V]");
                                        value.append(dm_method).append("[V]");
                                        if (currentGroup.equals("RUNTIME")) {
                                            value.append("-");
                                        } else {
                                            try {
                                                value.append(bf.get(4));
                                            } catch (Exception e) {
                                                APMUtils.btmLogger.error(" {} Exception Occured while parsing the EMAIL/LDAP Data {}", loggerDispStr, e);
                                                value.append("-");
                                            }
                                        }
                                    } catch (Exception e) {
                                        APMUtils.btmLogger.error(" {} Exception Occured while parsing the EMAIL/LDAP/RUNTIME Data {}",loggerDispStr , e);
                                        key = currentGroup;
                                        value.append("-").append("[V]");
                                        value.append("-").append("[V]");
                                        value.append("-").append("[V]");
                                        value.append("-");
                                    }
                            }
                            else if (currentGroup.equals("EHCACHE")) {

                                // EHCACHE values are action, cache name and time.
                                String dm_cache = (String) bf.get(3);
                                try {
                                    key = currentGroup;
                                    value.append(dm_action).append("[V]");
                                    value.append(dm_cache).append("[V]");
                                    value.append(dm_time);
                                } catch (Exception e) {
                                    APMUtils.btmLogger.error(" {} Exception Occured while parsing the EHCACHE Data {}",loggerDispStr , e);
                                    key = currentGroup;
                                    value.append("-").append("[V]");
                                    value.append("-").append("[V]");
                                    value.append("-");
                                }
                            }
                            else if (currentGroup.equals("JMS")) {
                                // JMS keys carry only "[T]" and "[I]" parts, holding server and
                                // port, with no "[H]" or "[P]" tag. The value is action, time,
                                // queue and message.
                                String dm_server = (String)bf.get(3);
                                String dm_port = (String)bf.get(4);
                                String dm_queue = (String)bf.get(5);
                                String dm_message = (String)bf.get(6);

                                currentGroup = currentGroup+"[T]"+dm_server+"[I]"+dm_port;
                                key = currentGroup;
                                value.append(dm_action).append("[V]");
                                value.append(dm_time).append("[V]");
                                value.append(dm_queue).append("[V]");
                                value.append(dm_message);
                            }
                            else if (currentGroup.equals("JMS_ENTRY")) {
                                // JMS_ENTRY matches JMS but without the message field.
                                String dm_server = (String)bf.get(3);
                                String dm_port = (String)bf.get(4);
                                String dm_queue = (String)bf.get(5);

                                currentGroup = currentGroup+"[T]"+dm_server+"[I]"+dm_port;
                                key = currentGroup;
                                value.append(dm_action).append("[V]");
                                value.append(dm_time).append("[V]");
                                value.append(dm_queue);
                            }
                            else if (currentGroup.equals("SAP JCO")) {
                                // SAP JCO reads 15 tokens. System number and client share the
                                // "[P]" part as "sysno#client", and the six parameters are joined
                                // with "~@~".
                                String dm_server = (String)bf.get(3);
                                String dm_sysno = (String)bf.get(4);
                                String dm_client = (String)bf.get(5);
                                String dm_serverhost = (String)bf.get(6);
                                String dm_instance = (String)bf.get(7);
                                String dm_methodName = (String)bf.get(8);
                                String dm_p1 = (String)bf.get(9);
                                String dm_p2 = (String)bf.get(10);
                                String dm_p3 = (String)bf.get(11);
                                String dm_p4 = (String)bf.get(12);
                                String dm_p5 = (String)bf.get(13);
                                String dm_p6 = (String)bf.get(14);
                                StringBuilder params = new StringBuilder();
                                params.append(dm_p1).append("~@~");
                                params.append(dm_p2).append("~@~");
                                params.append(dm_p3).append("~@~");
                                params.append(dm_p4).append("~@~");
                                params.append(dm_p5).append("~@~");
                                params.append(dm_p6);

                                currentGroup = currentGroup+"[H]"+dm_server+"[P]"+dm_sysno+"#"+dm_client+"[T]"+dm_serverhost+"[I]"+dm_instance;
                                key = currentGroup;
                                value.append(dm_action).append("[V]");
                                value.append(dm_methodName).append("[V]");
                                value.append(dm_time).append("[V]");
                                value.append(params);
                            }
                            else if (currentGroup.equals("MONGODB")) {
                                // Arguments of null, "null" or "-" give "db.coll.fn()". Otherwise
                                // the result is "db.coll.fn(args)", which goes last in the value
                                // after a fixed "-" field.
                                String details=null;
                                String serverType = "Mongo_server";
                                String dm_hostname = (String)bf.get(3);
                                String dm_port = (String)bf.get(4);
                                String dm_database = (String)bf.get(5);
                                String dm_collection = (String)bf.get(6);
                                String dm_function = (String)bf.get(7);
                                String dm_queryOrArgs = (String)bf.get(8);
                                if((dm_queryOrArgs != null) && !dm_queryOrArgs.equals("null") && !dm_queryOrArgs.equals("-"))
                                    details = dm_database + "." + dm_collection + "." + dm_function + "("+dm_queryOrArgs+")";
                                else
                                    details = dm_database + "." + dm_collection + "." + dm_function + "()";

                                currentGroup = currentGroup+"[H]"+dm_hostname+"[P]"+dm_port+"[T]"+serverType+"[I]"+dm_database;
                                key = currentGroup;
                                value.append(dm_action).append("[V]");
                                value.append(dm_collection).append("[V]");
                                value.append(dm_function).append("[V]");
                                value.append("-").append("[V]");
                                value.append(dm_time).append("[V]");
                                value.append(details);
                            }
                            else {
                                // Groups containing "Custom_" keep action, time and position 3. A
                                // group matching no branch leaves the key "" and the value empty,
                                // and that entry still goes into the "" group.
                                if (currentGroup.indexOf("Custom_")>-1) {
                                    String customData = (String)bf.get(3);
                                    key = currentGroup;
                                    value.append(dm_action).append("[V]");
                                    value.append(dm_time).append("[V]");
                                    value.append(customData);
                                }
                            }
                            
                            // Entries that share a key are appended to one list in arrival order.
                            // A new key starts a list of one.
                            if (methodGroup.containsKey(key)) 
                            {
                                if (!key.equals("SQL")) 
                                {
                                    ArrayList arrayList = (ArrayList) methodGroup.get(key);
                                    arrayList.add(value);
                                    methodGroup.put(key, arrayList);
                                }
                            } 
                            else 
                            {
                                ArrayList arrList = new ArrayList();
                                arrList.add(value);
                                methodGroup.put(key, arrList);
                            }
                        }
                    	
                    	if (methodGroup.size() > 0) 
                        {
                            // Hashtable iteration order is not insertion order, so group order
                            // within the field can vary from one request to another.
                            for (String groupKey : (Set<String>) methodGroup.keySet()) 
                            {
                                if (groupKey.equals("HASHING") ){
                                    continue;
                                }
                                ArrayList value = (ArrayList) methodGroup.get(groupKey);
                                rstFldB.append(groupKey).append(keySep);
                                int len = value.size();
                                for (int j = 0; j < len; j++) 
                                {
                                    rstFldB.append(((StringBuilder) value.get(j)).toString());
                                    if (j < len - 1)
                                    {
                                    	rstFldB.append(itemSep);
                                    }
                                }
                                rstFldB.append(groupEnd);
                            }
                            	
                            // Any non-empty builder ends with "~#*", and that last separator is
                            // cut off. If every group was "HASHING", nothing was appended and the
                            // field becomes "-".
                            String format_string = rstFldB.toString().trim();
                            if (format_string.endsWith(groupEnd))
                            {
                                format_string = rstFldB.substring(0, rstFldB.lastIndexOf(groupEnd));
                            }
                            else if (format_string.length() == 0)
                            {
                                format_string = "-";
                            }
                            
                            // the line continues after the request fields that were hashed above
                            dbgInfo.append(format_string).append(fieldSep);
                            // The totals print as doubles, so 3 calls and 4.5 time units give
                            // "3.0" and "4.5". The request hash follows them as the last field.
                            dbgInfo.append(String.valueOf(countOfCalls)).append(fieldSep);
                            dbgInfo.append(String.valueOf(totalTimeTaken)).append(fieldSep);
                            dbgInfo.append(jfiHashData);
                            
                            if(dbgInfo.length() > 0)
                            {
                            	externalCallList.add(dbgInfo.toString());
                            }
                        }
                    }
                }
            }
            // Each cache is emptied and replaced once it reaches 10000 entries, after this call's
            // lines are built. Queries seen afterwards are sent again with full text.
            int sqlHashedMapSize = queryWeakHashMap.size();
            if(sqlHashedMapSize >= MAX_SIZE) {
                APMUtils.btmLogger.debug("{} WeakHashMap for SQL Query Size is : {} , clearing all the details.",loggerDispStr, sqlHashedMapSize);
                queryWeakHashMap.clear();
                queryWeakHashMap = new WeakHashMap<String, String>(MAX_SIZE);
            }

            int exceptionHashedMapSize = exceptionWeakHashMap.size();
            if(exceptionHashedMapSize >= MAX_SIZE) {
                APMUtils.btmLogger.debug("{} WeakHashMap for Exception Details Size is : {} , clearing all the details.",loggerDispStr, exceptionHashedMapSize);
                exceptionWeakHashMap.clear();
                exceptionWeakHashMap = new WeakHashMap<String, String>(MAX_SIZE);
            }

            int stacktraceHashedMapSize = stacktraceWeakHashMap.size();
            if(stacktraceHashedMapSize >= MAX_SIZE) {
                APMUtils.btmLogger.debug("{} WeakHashMap Size is : {} , clearing all the details.",loggerDispStr, stacktraceHashedMapSize);
                stacktraceWeakHashMap.clear();
                stacktraceWeakHashMap = new WeakHashMap<String, String>(MAX_SIZE);
            }

            // Each list is drained from its end, so its lines reach addLine in reverse order of
            // collection and the list is empty afterwards.
            if(sqlQueriesDetailsList.size() > 0) {
                for (int i = sqlQueriesDetailsList.size() - 1; i >= 0; i--) {
                    addLine((String) sqlQueriesDetailsList.remove(i), false);
                }
                try {
                    // Query text lines go under "Slow_sql_avg_time", and hashed SQL call lines
                    // under "Slow_sql_count".
                    uploadStatus = uploadResults("Slow_sql_avg_time", "Slow_sql_avg_time", instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                    APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
                } catch (Exception e) {
                    APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
                }
            }

            if(secondaryDetailsList.size() > 0) {
                for (int i = secondaryDetailsList.size() - 1; i >= 0; i--) {
                    addLine((String) secondaryDetailsList.remove(i));
                }
                try {
                    uploadStatus = uploadResults("Slow_sql_count", "Slow_sql_count", instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                    APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
                } catch (Exception e) {
                    APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
                }
            }

            // Exception text goes under "Error_urls_avg_time", stack traces under
            // "Error_call_per_minutes", and hashed exception call lines under
            // "Entry_err_calls_per_min".
            if(errorDetailsList.size() > 0) {
                for (int i = errorDetailsList.size() - 1; i >= 0; i--) {
                    addLine((String) errorDetailsList.remove(i));
                }
                try {
                    uploadStatus = uploadResults("Error_urls_avg_time", "Error_urls_avg_time", instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                    APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
                } catch (Exception e) {
                    APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
                }
            }

            if(errorStackTraceList.size() > 0) {
                for (int i = errorStackTraceList.size() - 1; i >= 0; i--) {
                    addLine((String) errorStackTraceList.remove(i), false);
                }
                try {
                    uploadStatus = uploadResults("Error_call_per_minutes", "Error_call_per_minutes", instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                    APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
                } catch (Exception e) {
                    APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
                }
            }

            if(exceptionDetailsList.size() > 0) {
                for (int i = exceptionDetailsList.size() - 1; i >= 0;i--) {
                    addLine((String) exceptionDetailsList.remove(i));
                }
                try {
                    uploadStatus = uploadResults("Entry_err_calls_per_min", "Entry_err_calls_per_min", instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                    APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
                } catch (Exception e) {
                    APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
                }
            }

            // The per-request lines are added last and uploaded under the caller's msmtCategory
            // and methodName. This happens even if every earlier upload failed.
            for(int i=0;i<externalCallList.size();i++){
                addLine((String) externalCallList.get(i), false);
            }

            try {
                uploadStatus = uploadResults(msmtCategory, methodName, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                APMUtils.btmLogger.debug("{} uploadStatus  :{}", loggerDispStr, uploadStatus);
            } catch (Exception e) {
                APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
            }
        } else {
            // Nothing is uploaded when the source list is null or empty.
            APMUtils.btmLogger.debug("{} ExternalCallListSource is null or empty, returning... ",loggerDispStr);
        }
    }

    /**
     * Same flow as Healthy_percentage_dd, but the rows come from getStalledURLDetails.
     */
    public void Stalled_percentage_dd(String msmtCategory, String methodName, String targetHost, String instHostName, String port, String agentName, String fromClientId, String fromAgent, String fromJVMId, String thisAgent, EgTest et) {
        loggerDispStr = "["+instHostName+":" +port+"] ["+logPrefix+"]";
        APMUtils.btmLogger.trace("{} methodName={} \t measureName={} \t targetHost={} \t reportingName={} \t portNo={} \t siteName={} \t info={} \t msmtHost={} \t msmtTime={} \t state={} \t ", loggerDispStr, msmtCategory, methodName, targetHost, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
        ArrayList stallURLLists = ((KBusinessTransTest)et).getStalledURLDetails(fromClientId.replaceFirst("\\+", ""));
        All_urls_count_dd("All_urls_count","All_urls_count" , targetHost, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent, et);
        if(stallURLLists != null && stallURLLists.size() != 0) {
            for(int i =0;i < stallURLLists.size();i++) {
                ArrayList alrdList = (ArrayList)stallURLLists.get(i);
                // Keeps the same 32-element minimum per row.
                if (alrdList != null && alrdList.size() >= 32) {
                    StringBuilder line = new StringBuilder();
                    int alrdLen = alrdList.size();
                    for (int index = 0; index < alrdLen - 1; index++) {
                        line.append(alrdList.get(index).toString()).append(fieldSep);
                    }
                    line.append((String) alrdList.get(alrdLen - 1));
                    if (line.length() > 0)
                        addLine(line.toString(), false);
                }
            }
            try {
                uploadStatus = uploadResults(msmtCategory, methodName, instHostName, port, agentName, fromClientId, fromAgent, fromJVMId, thisAgent);
                APMUtils.btmLogger.debug("{} uploadStatus returns : {}", loggerDispStr, uploadStatus);
            } catch (Exception e) {
                APMUtils.btmLogger.error("{} Error in method : {} {}", loggerDispStr, msmtCategory, e);
            }
        }else{
            APMUtils.btmLogger.debug("{} StalledURLLists is null or empty, returning... ",loggerDispStr);
        }
    }

    /**
     * Each frame is prefixed with a tab and ended with a newline. An empty array gives "".
     */
    String STEs2Str(StackTraceElement[] elems) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<elems.length; ++i) {
            sb.append('\t').append(elems[i].toString()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Writes toString(), the current time in mySDF's pattern, " :", logPrefix and the text to
     * standard output. printErr does the same to standard error.
     */
    public void printOut(String str) {
        System.out.println(toString() + " " + mySDF.format(new Date()) + " :"+logPrefix+ str);
    }
    public void printErr(String str) {
        System.err.println(toString() + " " + mySDF.format(new Date()) + " :"+logPrefix+ str);
    }

    /**
     * Text shorter than charLimit is returned unchanged. Anything longer, including text exactly
     * charLimit long, keeps its first charLimit-4 characters plus "...". A limit of 2000 therefore
     * yields at most 1999 characters.
     */
    public String truncateStringAboveMaxCharLimit(String dmString,int charLimit) {
        if(dmString != null && dmString.length() < charLimit) {
            return dmString;
        }
        StringBuilder dmBuilder = new StringBuilder(charLimit);
        return dmBuilder.append(dmString,0, charLimit -4).append("...").toString();
    }

    /**
     * dmCache maps a hash to the value stored at first sighting. A new hash is stored and queued
     * with data1, plus data2 when data2 is not null. A known hash with a different stored value is
     * queued as "hash, fieldSep, -". A known hash with the same value queues nothing, and the
     * stored value is never updated.
     */
    public void checkAndUpdateHashInLocalCache(String dmHashedValue, Map dmCache , String msmtTime, ArrayList dmHashDataList, String data1, String data2) {
        StringBuilder sb = new StringBuilder();
        String oldTimeStamp = (String) dmCache.get(dmHashedValue);
        if(oldTimeStamp != null) {
            if(!oldTimeStamp.equals(msmtTime)) {
                sb.append(dmHashedValue).append(fieldSep).append("-");
                dmHashDataList.add(sb.toString());
            }
        } else {
            dmCache.put(dmHashedValue, msmtTime);
            sb.append(dmHashedValue).append(fieldSep).append(data1);
            if(data2 != null) {
                sb.append(fieldSep).append(data2);
            }
            dmHashDataList.add(sb.toString());
        }
    }

    /**
     * Returns [target, keyword], where the target is a table or similar name or "QUERY". A null
     * query gives ["-", "-"].
     */
    public String[] getQueryHeading(String query) {
        String nr;
        String nc;
        String[] retVal = new String[2];
        if (query == null) {
            retVal[0] = "-";
            retVal[1] = "-";
            return retVal;
        }
        String getQuery = query.trim();
        if (getQuery.startsWith("/*")) {
            int idx = getQuery.indexOf("*/");
            if (idx > 0) {
                getQuery = getQuery.substring(idx + 2);
            }
        }
        StringTokenizer st = new StringTokenizer(getQuery);
        // A single-token query yields ["QUERY", token], with the token's case unchanged.
        if (st.countTokens() == 1) {
            nr = st.nextToken();
            nc = "QUERY";
            retVal[0] = nc;
            retVal[1] = nr;
        } else {
            nr = st.nextToken();
            // The keyword is upper-cased for the prefix tests and returned that way. "select a
            // from users" gives ["users", "SELECT"].
            nr = nr.toUpperCase();
                nc = "QUERY";
                if (nr.startsWith("UPDATE")) {
                    nc = st.nextToken();
                } else if (nr.startsWith("{")) {
                    nr = "STORED PROCEDURE";
                } else if (nr.startsWith("INSERT")) {
                    while (st.hasMoreTokens()) {
                        String tmpStr = st.nextToken();
                        if (tmpStr.equalsIgnoreCase("into")) {
                            nc = st.nextToken();
                            break;
                        }
                    }
                } else if (nr.startsWith("SELECT") || nr.startsWith("DELETE")) {
                    // The loop does not stop at the first "from", so the token after the last
                    // "from" wins. For a query with a subquery in its WHERE clause, the subquery's
                    // table is returned.
                    while (st.hasMoreTokens()) {
                        String from = st.nextToken();
                        if (from != null && from.trim().equalsIgnoreCase("from")) {
                            nc = st.nextToken();
                        }
                    }
                } else if (nr.startsWith("CREATE") || nr.startsWith("REPLACE") || nr.startsWith("TRUNCATE") || nr.startsWith("DROP")) {
                    // The first of "table", "database", "index" or "view" decides the target.
                    // "CREATE INDEX ix ON t" gives "INDEX ix".
                    while (st.hasMoreTokens()) {
                        String tempTok = st.nextToken();
                        if (tempTok.equalsIgnoreCase("table")) {
                            nc = st.nextToken();
                            break;
                        }
                        if (tempTok.equalsIgnoreCase("database")) {
                            nc = "DATABASE " + st.nextToken();
                            break;
                        }
                        if (tempTok.equalsIgnoreCase("index")) {
                            nc = "INDEX " + st.nextToken();
                            break;
                        }
                        if (!tempTok.equalsIgnoreCase("view")) continue;
                        nc = "VIEW " + st.nextToken();
                        break;
                    }
                } else if (nr.startsWith("ALTER")) {
                    while (st.hasMoreTokens()) {
                        String tempTok = st.nextToken();
                        if (!tempTok.equalsIgnoreCase("table")) continue;
                        nc = st.nextToken();
                        break;
                    }
                } else {
                    nc = "QUERY";
                }

            // Text from the first "(" is dropped, but only when "(" is not the first character, so
            // "t(a,b)" becomes "t".
            int obdx = nc.indexOf("(");
            if (obdx > 0) {
                nc = nc.substring(0, obdx);
            }
            retVal[0] = nc;
            retVal[1] = nr;
        }
        return retVal;
    }

    /**
     * Splits on the literal separator, trims each piece and keeps empty ones. "SQL#=#Q#=#12" gives
     * [SQL, Q, 12], and a trailing separator adds a final "". A null or empty source gives an
     * empty list, and a source with no separator gives one element.
     */
    private static ArrayList btmTokenizer(String srcStr, String tokenStr) {
        if (srcStr == null || srcStr.length() == 0) {
            return new ArrayList();
        }
        ArrayList list = new ArrayList();
        int nIdx;
        int lIdx = 0;
        while ((nIdx = srcStr.indexOf(tokenStr, lIdx)) >= 0) {
            String lastStr = srcStr.substring(lIdx, nIdx).trim();
            list.add(lastStr);
            lIdx = nIdx + tokenStr.length();
        }
        String lastStr = srcStr.substring(lIdx).trim();
        list.add(lastStr);
        return list;
    }
}
