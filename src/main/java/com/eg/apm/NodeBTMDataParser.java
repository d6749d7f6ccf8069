/*
 * Turns one Node.js agent payload for a site into stored repository state and a list of request
 * records. Dump payloads are attached to the site's NodeInfraCluster in NodeDataRepository, and no
 * list is built for them. Any other payload is read as a JSON array. Elements under "infra" either
 * add an uncaught error to the site's NodeErrorCluster or store master or worker metrics in its
 * NodeInfraCluster. Elements under "btm" are mapped by Jackson to NodeBTM and become
 * NodeMethodInfo records, whose Properties describe the request and whose CHILD_MAP holds outbound
 * HTTP, SQL, NoSQL and cache calls, shaped by the site's NodePropsManager when one exists.
 */
package com.eg.apm;

import com.eg.jtm.NodeMethodInfo;
import com.eg.jtm.NodePropsManager;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * This class is to parse Node.js data. This class parse the Nodejs jtm needed data.
 */
public class NodeBTMDataParser {

	/**
	 * Key that marks an array element as infrastructure data; it is also the key of the nested
	 * object that is read.
	 */
	public static final String INFRA = "infra";
	/**
	 * Key inside the infra object; if present, the element is an uncaught-error report and not a
	 * metrics sample.
	 */
	public static final String ERROR = "error";

	/**
	 * One logger is shared by all instances and is looked up by a fixed name, not by class.
	 */
	protected static final Logger log = LoggerFactory.getLogger("NODELOGGER");
	/**
	 * getClass() gives the runtime class, so a subclass logs its own name in this prefix.
	 */
	public String logPrefix = " [" + this.getClass().getName() + "] ";
	
	/**
	 * Set to true by the first computeTestData call that gets past the dump branch.
	 */
	public boolean isPrefixed = false;
	
	public void computeDDData (String siteId, String data) {
	   
	}
	
	
	/**
	 * Parses the Node.js agent data.
	 * 
	 * - For the "cpu_dump" and "memory_dump" data types the data is stored as a dump in the node repo and null is returned.
	 * - Otherwise the data is a JSON array of infra and BTM objects. Infra objects are stored in the node repo,
	 *   BTM objects are converted into NodeMethodInfo objects which are returned in a list.
	 */
	public ArrayList computeTestData(String siteId, String data, String dataType) {

		// dataType must not be null, because equals is called on it. Both dump types are handled
		// here and never reach the JSON parsing below.
		if (dataType.equals("cpu_dump") || dataType.equals("memory_dump")) {
			// The site's infra cluster is created on first use, so the lookup on the next lines
			// finds one.
			if (!NodeDataRepository.isInfraIdExists(siteId)) {
				log.info("{} New site id is initialized in NodeRepo in infra table : {}", logPrefix, siteId);
				NodeDataRepository.setInfraById(siteId, new NodeInfraCluster());
			} else {
				log.debug("{} site id is already exists in NodeRepo in infra table : {}", logPrefix, siteId);
			}
			NodeInfraCluster infraCluster = NodeDataRepository.getInfraById(siteId);
			try {
				if (dataType.equals("cpu_dump")) {
					log.debug("{} CPU dump file stored in Repo => {}", logPrefix, data);
					infraCluster.setCpuDump(data);
				} else if (dataType.equals("memory_dump")) {
					log.debug("{} memory dump file stored in Repo => {} ", logPrefix, data);
					infraCluster.setMemoryDump(data);
				}
				// The changed cluster is written back under the same site id.
				NodeDataRepository.setInfraById(siteId, infraCluster);
			} catch (Exception e) {
				log.error("{} Exception while storing the dump in node repo {}", logPrefix, e);
			}
			// The dump path returns null, not an empty list, so callers must handle both results.
			return null;
		}

		// Parse the json data by using jackson library

		ArrayList list = new ArrayList();
		// Unknown properties are ignored, so agent fields without a match in NodeError, NodeInfra
		// or NodeBTM do not make the mapping fail.
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	      
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		
		try {
			if(!isPrefixed){
				isPrefixed =true;
			}

			// json-simple splits the payload into elements. Each element is then turned back into
			// text with toJSONString and mapped to a typed object by Jackson.
			JSONParser parser = new JSONParser();

			JSONArray array = null;
			// Text that is not valid JSON gives an empty list here. Valid JSON that is not an
			// array fails the cast and ends in the outer catch, which also returns the empty list.
			try {
				// Convert string to formatted jason array
				array = (JSONArray) parser.parse(data);
			} catch (ParseException e) {
				log.error("{} Nodejs JSON ARRAY conversion exception {}", logPrefix, e);
				return list;
			}

			// Elements are handled in array order. A failure inside a BTM element is caught for
			// that element alone. A failed cast of an element, or a failed NodeInfra mapping,
			// reaches the outer catch and stops the rest of the array; records already built are
			// still returned.
			for (int i = 0; i < array.size(); i++) {
				JSONObject mObj = (JSONObject) array.get(i);
				if (mObj != null) {
					// An element that has both keys is handled only as infra.
					if (mObj.containsKey(INFRA)) {
						log.trace("{} INFRA MEASURES => {}", logPrefix , mObj);
						JSONObject mObjInfra = (JSONObject) mObj.get(INFRA);
						
						// The branch depends only on whether the infra object has an error entry.
						JSONObject mObjErr = (JSONObject) mObjInfra.get(ERROR);
						
						if (mObjErr != null) {
							log.trace("{} INFRA UNCAUGHT EXCEPTION received => {}" , logPrefix, mObj);

							// parse json object  into java object
							NodeError nErr = null;
							try {
								// The error object is mapped to NodeError from its JSON text. A
								// null result skips this element.
								nErr = mapper.readValue(mObjErr.toJSONString(), NodeError.class);
								if(nErr == null) {
									log.info("{} error object is NULL" , logPrefix); 
									continue;
								}
							} catch (Exception e) {
								log.error("{} Node infra JSONObject parsing error {}", logPrefix, e);
							}
							log.info( " {} data received for error obj" , logPrefix);
							 
							log.trace("{} Error date time:: {}" , logPrefix, nErr.getErrorTime() );
							
							log.trace("{} Error message:: {}" , logPrefix, nErr.getMessage() );
							
							log.trace("{} Error stack:: {}" , logPrefix, nErr.getStack() );
							 
							  
							log.debug("{} Node error-Processid: {}" , logPrefix, nErr.getProcessID());
			       		    
							log.debug("{} Node error-IS master: {}" , logPrefix, nErr.isMaster());
			       		   
							log.debug("{} Node error-Worker count: {}" , logPrefix, nErr.getWorkerCount());
							nErr.getProcessID();
							nErr.isMaster();
							nErr.getWorkerCount();
							NodeErrorCluster  nErrCluster =null;
       		    		   
							// The cluster is created only once per site. Later errors are appended
							// to the master list, or to their worker's list, of the existing cluster.
							if(!NodeDataRepository.isErrorClusterIdExists(siteId)) {
								log.debug(logPrefix+" New site id is initialized in NodeRepo in error table : {}", siteId);
								nErrCluster = new NodeErrorCluster();
								NodeDataRepository.setErrorClusterById(siteId, nErrCluster); 
							}
							// The cluster is read back from the repository, so errors from earlier
							// payloads stay in it.
							nErrCluster = NodeDataRepository.getErrorClusterById(siteId);
		    			
							// Master errors go into one list. Worker errors are grouped by process
							// id: computeIfAbsent creates the list the first time an id appears,
							// so two errors from the same worker end up in the same list.
							if (nErr.isMaster()) {
								log.debug(logPrefix+" error is from nodejs Master");
								nErrCluster.getMaster().add(nErr);
							} else {
								log.debug(logPrefix+" error is from nodejs Worker {}", nErr.getProcessID());
								nErrCluster.getWorkers().computeIfAbsent(nErr.getProcessID(), pid -> new ArrayList<NodeError>()).add(nErr);
							}
       		    		  
							// The cluster is written back after each error, so the repository
							// holds the new entry before the next element is handled.
							NodeDataRepository.setErrorClusterById(siteId, nErrCluster);					 
							log.debug("{} Error object inserted into the node data repo" , logPrefix);		    		   
							// Processing continues with the next element once the error object is
							// stored.
							continue;		   
							
						} else {
							
							// Read JSON string to java infra object.
							NodeInfra infra = null;

							// This mapping is outside the try below, so a failure here ends the
							// whole loop through the outer catch.
							infra = mapper.readValue(mObjInfra .toJSONString(), NodeInfra.class);

							// Fetch process id from infra object
							String processID = infra.getProcessID();
							// Fetch isMaster from infra object
							boolean isMaster = infra.isMaster();
							// Fetch worker count from infra object
							int workerCount = infra.getWorkerCount();
							// To print processId, isMaster, worker count
							log.info("PID : {}  isMaster : {}  workerCount : {}", processID,isMaster,workerCount);
							// Create the site entry in the node Repo if it doesn't exist
								try {		
									// The infra cluster is created lazily here as well, in the
									// same way as on the dump path.
									if(!NodeDataRepository.isInfraIdExists(siteId)) {
										log.info("{} New site id is initialized in NodeRepo in infra table : {}" , logPrefix,siteId);
										NodeInfraCluster   infraCluster = new NodeInfraCluster();
										NodeDataRepository.setInfraById(siteId, infraCluster);										
									}else {
										log.info("{} site id is already exists in NodeRepo in infra table : {}" , logPrefix,siteId);
									}
									
									NodeInfraCluster infraCluster = NodeDataRepository.getInfraById(siteId);
									log.trace("{} CURRENT INFRA OBJECT {}", logPrefix, infraCluster);
									
									// A master sample takes the master slot and also sets the
									// cluster's worker count when it has changed. A worker sample
									// is filed under its process id. Only master samples change
									// the stored worker count.
									if (isMaster) {
										log.info("{} metrics are from nodejs master" , logPrefix);
											try {
											infraCluster.setMaster(infra);
										} catch (Exception e) {
											
											log.error("{} Exception while storing data into infra master table {}" , logPrefix,e);
											
											
										}																		
										//Check worker count value is changed
										if (infraCluster.getWorkerCount() != workerCount) {
											//Set worker count into the node Repo
											infraCluster.setWorkerCount(workerCount);
										}
										log.info("{} metrics are from nodejs MASTER" , logPrefix);
									} else {
										log.info("{} metrics are from nodejs Worker" , logPrefix);
										
										try {
											// Worker metrics are stored under the sample's process
											// id, so a later sample from the same process goes
											// under the same id.
											infraCluster.setWorker(processID, infra);
										}catch (Exception e) {
											log.error("Exception while storing data into infra worker table {}", e);
										}										
									}
									log.info("{} Inserted into REPO" , logPrefix);
									// Add infraMap data into the node Repo
									NodeDataRepository.setInfraById(siteId, infraCluster);
								}catch (Exception e) {
									// A failure while storing infra data is logged and the next
									// element is handled.
									log.error(logPrefix+ " Error while storing infra into repo "+e);
								}								
						}
					} else if (mObj.containsKey("btm")) {
						// Any exception from here to the end of the branch drops this one request
						// record and leaves the elements already handled in place.
						log.trace("{} BTM MEASURES => {}", logPrefix, mObj);
							JSONObject mObjData;
							NodeBTM btmObj=null;
							try{							 						
								 mObjData = (JSONObject) mObj.get("btm");								 
								log.trace("{} BTM JSON => {}", logPrefix, mObjData);
								// The btm object is mapped to NodeBTM the same way as the infra
								// objects.
								btmObj = mapper.readValue(mObjData.toJSONString(), NodeBTM.class);	
								if(btmObj != null) {
									 // This may be null when the site has no props manager. Header
									 // capture, the key patterns, the cutoff overrides and the slow
									 // SQL checks are then all skipped.
									 NodePropsManager propsMgr = APMNodeWorker.getValueFromPropsManagerTable( siteId);	
									// A request matching a key pattern is a key transaction,
									// filed under the pattern's name.
									String keyPattern = propsMgr == null ? null : getKeyPatternName(propsMgr, btmObj.getUri());
									// The key pattern name, or the raw URI if no pattern matches,
									// becomes both PS and urlPatternsMatched, so key transactions
									// are grouped under their pattern name.
									String patternName = keyPattern == null ? btmObj.getUri() : keyPattern;
									
									Properties props = new Properties();
									props.setProperty("PS", patternName);
									props.setProperty("siteID",siteId);
									
									// Flags and numbers are stored with put as non-String objects.
									// Properties.getProperty returns null for such values, so
									// readers must use get.
									props.put("keyTransaction", keyPattern != null);
									props.put("isSQLPresent" ,false);
									props.put("isSlowURL" ,false);
									props.put("isErrorURL", false);
									props.put("isStalled",false);
									props.put("CONTEXT",btmObj.getUri());
									props.put("remoteHost",btmObj.getRemote_host());
									props.put("Thread_GUID", btmObj.getThreadGuid());									
									// The thresholds come as text from the agent. A null or
									// non-numeric value throws here and drops the record.
									props.put("SlowLimit",Double.parseDouble(btmObj.getSlowThreshOld())); // in milliseconds
									props.put("StalledLimit",Double.parseDouble(btmObj.getStallThreshOld())); // in milliseconds
									props.put("QUERYSTRING",btmObj.getQueryString());
									
									props.put("SESSIONID",btmObj.getSessid());
									props.put("THREAD",btmObj.getThreadId());
									
									props.put("DEVICE", btmObj.getDevice());
									props.put("OS", btmObj.getOs());
									props.put("BROWSER", btmObj.getBrowser());
									
									props.put("REFERER", btmObj.getReferer());
									
									// Only status 404 marks the request as an error URL. STATUS is
									// set in both branches.
									if(btmObj.getStatusCode() == 404) {
										props.put("STATUS", btmObj.getStatusCode());
										props.put("isErrorURL", true);
									}else {
										props.put("STATUS", btmObj.getStatusCode());	
									}
									
									try {
										
										//check http capture cookies,headers flag values
										if (propsMgr != null  && (propsMgr.captureHttpHeadersDetails() || propsMgr.captureHttpCookiesDetails()))
										{
											Hashtable getHeaders = getHeadersDeails(btmObj.getHeaders());
											if(getHeaders != null) props.put("HEADERS", getHeaders );
										}
									}catch(Exception ex) {
										log.error(logPrefix+ " error while getting Headers "+ ex);
									}
									
									props.put("METHODTYPE", btmObj.getMethod());
									// The agent guid and node order are joined with "#~#". For
									// example, guid "abc" with node order 2 gives "abc#~#2".
									props.put("GUID", btmObj.getEg_guid()+"#~#"+btmObj.getNodeOrder());
									
									String reqTime =  btmObj.getReqTime();
									// The request time is read with the 24-hour "HH" field, then
									// shown as "dd/MM/yy hh:mm:ss a". The result is appended to
									// the URI to build requestID.
									Date mydate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(reqTime);
									SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy hh:mm:ss a", Locale.US);
									
									String uTCtimeStr = formatter.format(mydate);
									
									// requestID is the URI, then " @ ", then the formatted request
									// time.
									String requestId = btmObj.getUri() +" @ "+uTCtimeStr;
									
									props.put("requestID",requestId);
									
									/*
									 *DB HT Source Entry [ Custom Node.js ]
									 */
									props.put("DataBaseHT","true");
									
									//Time Zone  for infra monitoring
									props.put("TimeZone", btmObj.getTz());
									
									props.setProperty("requestType",btmObj.getReqType());
									
									// Each value is turned into its decimal text and parsed back
									// as a long.
									props.put("cpuTime" ,Long.parseLong(btmObj.getCpuTime()+"")); // CPU TIME									
									props.put("blockedTime",Long.parseLong(btmObj.getBlockTime()+"")); // Blocked TIME
									props.put("waitedTime",Long.parseLong(btmObj.getWaitTime()+"")); // Waited TIME
									props.setProperty("urlPatternsMatched",patternName); //to match with URL patterns
									
									// Collects every child call for this request. It is attached
									// as CHILD_MAP only when it is not empty.
									HashMap childMap = new HashMap();
									
									// The root record of each request is typed HTTP. Children get
									// their own types below.
									String methodStr = "HTTP";
									
									NodeMethodInfo  methodInfo = new NodeMethodInfo();
									
									methodInfo.setType(methodStr);
									
									int resTime = btmObj.getResTime();															
									
									//get slow URL cutoff time.
									double slowCutOffTime = 4000.0;
									// Defaults are 4000 ms for slow and 60000 ms for stalled. The
									// site's global thresholds replace them when a props manager
									// exists.
									long stalledCutOffTime = 60000L;
									if( propsMgr != null ) {
										slowCutOffTime = propsMgr.getGlobalSlowURLThreshold();
										stalledCutOffTime = propsMgr.getGlobalStalledThreshold();
									}
								
									try {
									
										//Set other typs of Method execution time
										methodInfo.setExecutionTime(Long.parseLong(resTime+""));
										
										// With the defaults, 3999 ms is neither slow nor stalled,
										// 5000 ms is slow, and 60000 ms or more is stalled. The
										// two flags never both become true.
										if (resTime >= slowCutOffTime && resTime < stalledCutOffTime) {
											// page seems to be slow
											props.put("isSlowURL", true);										
										} else if (resTime >= stalledCutOffTime) {
											
											// page seems to be stalled
											props.put("isStalled", true);										
										} 
									} catch (Exception ce) {
										log.error("{} error while setting slow and stalled threshold {}" , logPrefix, ce);
									} 
									
									methodInfo.setExecutionTime(Long.parseLong(resTime+""));
									
									/////////// Get all other calls --- HTTP, SQL, NoSQL and cache here
									NodeHttp[] httpCallDetails = null;
									NodeSql[] sqlCalldetails = null;
									NodeNoSql[] noSqlCallDetails = null;
									NodeCache[] cacheCallDetails = null;
										
									// Maps a JDBC-style URL to a StringBuffer of comma-separated
									// times for SQL calls at or under the cutoff. It is seeded
									// from the agent's fastQuery entries.
									HashMap fastSqlMap = new HashMap();
									// Get external call details object
									NodeExternalCallDetails externalCallDetails = btmObj.getExternalCallDetails();
									
									
									// Counts the extra 404 entries, so that later id ranges start
									// after them.
									int extraCount = 0;// extra child entries added for status code 404 calls
									if (externalCallDetails != null) {
										try {
											httpCallDetails = externalCallDetails.getHttp();
											int httpCallCount = 0;
											if (httpCallDetails != null) {
												httpCallCount = httpCallDetails.length;
												if (httpCallCount > 0) {
													for (int id = 0; id < httpCallCount; ++id) {
														
														NodeMethodInfo innerMethodinfo = new NodeMethodInfo();
														NodeHttp httpdata = httpCallDetails[id];
														// HTTP children get ids 1 to n in array order.
														innerMethodinfo.setId((long) (id + 1));
														
														innerMethodinfo.setExecutionTime(Long.parseLong(httpdata.getResTime()+""));
														
														innerMethodinfo.setType("HTTP");
														Properties innerProps = new Properties();
														
														// add httpdata to props object
														innerProps.put("EXTURL", httpdata.getUri());
														innerProps.put("METHOD", httpdata.getMethod());
														
														httpdata.getNodeOrder();
														
														innerProps.put("NODE_ORDER", httpdata.getNodeOrder()+"");														
														innerProps.put("SC", httpdata.getStatusCode()+"");
														innerProps.put("RM", "-"); // for status message
														boolean is404 = false;
														// A 404 call becomes an EXCEPTION child. In its
														// error text, every literal backslash followed by n
														// is replaced by "?^?".
														if(httpdata.getStatusCode() == 404) {
															is404 = true;
															innerProps.put("STATUS", httpdata.getStatusCode());
															innerProps.put("isErrorURL", true);	
															innerMethodinfo.setType("EXCEPTION");
															// A 404 call without an error text gets an empty
															// exception text.
															innerProps.put("EXCEPTION",httpdata.getError() == null ? "" : httpdata.getError().replace("\\n","?^?"));
														}else {
															innerProps.put("STATUS", httpdata.getStatusCode());
															innerMethodinfo.setType("HTTP");
														}
																											
														innerMethodinfo.setProperties(innerProps);
														if (innerMethodinfo != null) {


															methodInfo.addToChildInfo(childMap, innerMethodinfo);
														}
														// The extra HTTP child shares the same innerProps
														// object as the EXCEPTION child, so both carry
														// isErrorURL and EXCEPTION. For example, with 3
														// calls where the second is a 404, its extra id is 1
														// + 1 + 3 + 1000 = 1005.
														if(is404) {
															// additional HTTP entry for the failed call
															long uriID = id + 1 + httpCallCount + 1000 ;
															extraCount = extraCount + 1;
															
															NodeMethodInfo innerMethodinfo1 = new NodeMethodInfo();
															innerMethodinfo1.setId(uriID);
															innerMethodinfo1.setExecutionTime(Long.parseLong(httpdata.getResTime()+""));
															innerMethodinfo1.setType("HTTP");
															
															innerProps.put("STATUS", httpdata.getStatusCode());															
															innerMethodinfo1.setProperties(innerProps);
															
													
															 methodInfo.addToChildInfo(childMap, innerMethodinfo1);
															 
															log.warn("{} addExtraMinfo innerMethodinfo.getProperties(): {}",logPrefix , innerMethodinfo1.getProperties());
													    	
													    	log.warn("{} addExtraMinfo innerMethodinfo.getType(): {} ",logPrefix , innerMethodinfo1.getType());
													    	
													    	log.warn("{} addExtraMinfo nnerMethodinfo.getId(): {}", logPrefix, innerMethodinfo1.getId());
													    											
														}
													}
												}

												
											}
											
										} catch (Exception ex) {
											log.error(logPrefix + "exception occurred while getting outbound calls",ex);
										}
										
										////////// SQL detail object					
										try {
											
											int sqlCallCount =0;
											
											// Agent-supplied fast query times are copied first, so
											// the call times below are appended after them.
											if(externalCallDetails.getFastQuery() != null && externalCallDetails.getFastQuery().size() > 0) {
												
												Map fastQueryMap = externalCallDetails.getFastQuery();											
												Iterator<String> fqItr = fastQueryMap.keySet().iterator();
												while (fqItr.hasNext()) {
													String key = fqItr.next();
													fastSqlMap.put(key , new StringBuffer((String) fastQueryMap.get(key)));
												}
												
											}
											sqlCalldetails = externalCallDetails.getSql();
											sqlCallCount = 0;
											// SQL ids start after the HTTP count plus the 404
											// extras. For example, with 3 HTTP calls and one 404,
											// the SQL ids are 5, 6 and so on.
											int sqlCount = (httpCallDetails != null ? httpCallDetails.length : 0)+extraCount;//previous childrens
											if (sqlCalldetails != null) {
												sqlCallCount = sqlCalldetails.length;
												if (sqlCallCount > 0) {
													for (int id = 0; id < sqlCallCount; ++id) {
															
														NodeMethodInfo innerMethodinfo = new NodeMethodInfo();
													
														NodeSql sqlcallData = sqlCalldetails[id];
														innerMethodinfo.setId(sqlCount+id+1);
														int exeTime=sqlcallData.getResTime();			
														innerMethodinfo.setExecutionTime(Long.parseLong(exeTime+""));
														
														try {
														
															//get slow sql limit
															if(propsMgr != null) {
															if (exeTime > propsMgr.getSQLExecCutOff()) {
																// slow sql present
																props.put("isSQLPresent", true);
																ArrayList  slowSqlTimeList  = new ArrayList();
																slowSqlTimeList.add((double)exeTime);
																props.put("SlowSQLTime", slowSqlTimeList);
																
																//set sql execution time on Host info																
																innerMethodinfo.setExecutionTime(Long.parseLong(exeTime+""));
																
																innerMethodinfo.setType("SQL");															
																Properties innerProps = new Properties();
																
																// add sqlcall data to props object
																innerProps.put("sqlStmt",sqlcallData.getQuery());
																// The URL is built from the server type, host, port
																// and database name, for example "jdbc:" + type +
																// "://" + host + ":" + port + "/" + db.
																innerProps.put("jdbcUrl","jdbc:"+sqlcallData.getServerType()+"://"+sqlcallData.getHost()+":"+sqlcallData.getPort()+"/"+sqlcallData.getDbName());														
																String err =sqlcallData.getError();
																// A slow SQL call without an error text gets an empty
																// error text.
																String Sqlerr = err == null ? "" : err.replace("\\n", "?^?");
																innerProps.put("sqlError",Sqlerr);
																innerProps.put("stackTrace",Sqlerr);
																innerMethodinfo.setProperties(innerProps);
																if (innerMethodinfo != null) {
																	 methodInfo.addToChildInfo(childMap, innerMethodinfo);
																} 
														}else {	
																//add fast sql into hash map 														
																String str= "jdbc:"+sqlcallData.getServerType()+"://"+sqlcallData.getHost()+":"+sqlcallData.getPort()+"/"+sqlcallData.getDbName();															
																if (fastSqlMap.containsKey(str)){
																	fastSqlMap.put (str , ((StringBuffer) fastSqlMap.get(str)).append(",").append(Integer.toString(exeTime)));
																}else {
																	fastSqlMap.put (str , new StringBuffer(Integer.toString(exeTime)));
																}
														}
															}
														}catch(Exception e) {
															log.error(logPrefix+" error while getting SQL execution cutoff {} ", e);
															
														}
														
													}
											}													
										}										
										} catch (Exception ex) {
											log.error("{} exception occurred while getting sql calls {} " , logPrefix,ex);
										}
										////////////////////// Add FastSqlmap 
										if(fastSqlMap.size() > 0)
											props.put ("Fast_Method_Map", fastSqlMap);
										
										////////// Nosql detail object
										
										try {
											noSqlCallDetails = externalCallDetails.getNosql();
											int noSqlCallCount = 0;
											// NoSQL ids start right after the HTTP (with their 404
											// duplicates) and SQL children.
											int previousCount = (httpCallDetails != null ? httpCallDetails.length : 0)+extraCount+(sqlCalldetails != null ? sqlCalldetails.length : 0);
											
											if (noSqlCallDetails != null) {
												noSqlCallCount = noSqlCallDetails.length;
												if (noSqlCallCount > 0) {
													for (int id = 0; id < noSqlCallCount; ++id) {
														
														NodeMethodInfo innerMethodinfo = new NodeMethodInfo();
														
														NodeNoSql no_sqlcallData = noSqlCallDetails[id];
														innerMethodinfo.setId(previousCount+id+1);
														int exeTime=no_sqlcallData.getResTime();
														innerMethodinfo.setExecutionTime(Long.parseLong(exeTime+""));
														try {													
															
															//get slow no_sql limit
															if(propsMgr != null && exeTime > propsMgr.getSQLExecCutOff()) {
																// slow sql present
																props.put("isSQLPresent", true);
																ArrayList  slowNoSqlTimeList  = new ArrayList();
																slowNoSqlTimeList.add((double)exeTime);
																props.put("SlowSQLTime", slowNoSqlTimeList);
															}
														}catch(Exception e) {
															log.error("{} error while getting noSQL execution cutoff {}", logPrefix , e);
															
														}
														innerMethodinfo.setExecutionTime(Long.parseLong(exeTime+""));
														
														innerMethodinfo.setType("MONGODB");															
														Properties innerProps = new Properties();
														
														
														innerProps.put("mongoServerDetails","mongodb://"+no_sqlcallData.getHost()+":"+no_sqlcallData.getPort());														
																														
														innerProps.put("mongoDBName",no_sqlcallData.getDbName());
														innerProps.put("mongoTableName",no_sqlcallData.getTableName());
														innerProps.put("mongoMethodName",no_sqlcallData.getMethodName());
														innerProps.put("mongoQuery",no_sqlcallData.getQuery());														
														innerMethodinfo.setProperties(innerProps);
														if (innerMethodinfo != null) {
															methodInfo.addToChildInfo(childMap, innerMethodinfo);
														} 
														
														
													}
												}
											}
										} catch (Exception ex) {
											log.error("{} exception occurred while getting nosql calls {}", logPrefix, ex);
										}
										
										////////// Cache detail object
										
										try {
											cacheCallDetails = externalCallDetails.getCache();
											int redisCallCount = 0;
											// Cache ids continue after the HTTP (with their 404
											// duplicates), SQL and NoSQL children. For example,
											// 2 + 1 + 1 calls give cache ids 5, 6 and so on.
											int previousCount = (httpCallDetails != null ? httpCallDetails.length : 0)+extraCount+(sqlCalldetails != null ? sqlCalldetails.length : 0)+(noSqlCallDetails != null ? noSqlCallDetails.length : 0);
											if (cacheCallDetails != null) {
												redisCallCount = cacheCallDetails.length;
												if (redisCallCount > 0) {
													for (int id = 0; id < redisCallCount; ++id) {
														NodeMethodInfo innerMethodinfo = new NodeMethodInfo();
														NodeCache redisCallData = cacheCallDetails[id];
														innerMethodinfo.setId(previousCount+id+1);
														int exeTime = redisCallData.getResTime();
														innerMethodinfo.setExecutionTime(Long.parseLong(exeTime+""));
														innerMethodinfo.setType("REDIS");
														
														Properties innerProps = new Properties();
														
														innerProps.put("redisIP", redisCallData.getHost());															
														// Each cache call becomes a REDIS child with its
														// host, port and command.
														innerProps.put("redisPort", redisCallData.getPort());
														innerProps.put("redisDetails", redisCallData.getCommand());
														innerMethodinfo.setProperties(innerProps);
														if (innerMethodinfo != null) {
															methodInfo.addToChildInfo(childMap, innerMethodinfo);
														} 
														
														
													}
												}
											}
										} catch (Exception ex) {
											log.error("{} exception occurred while getting sql calls {}", logPrefix, ex);
										}
										

									} else {
										log.debug(logPrefix + " BTM object : externalCallDetails returns Null ");
									}
									
									// Only missing arrays count here. An empty HTTP or SQL array
									// still gives firstNode false. When there are no external call
									// details at all, firstNode is true.
									if (httpCallDetails == null && sqlCalldetails == null) {
										// set first level Node
										props.put("firstNode" , true);
									} else {
										props.put("firstNode" , false);
									}
									if (childMap.size() > 0)
										// add child into Properties object
										props.put("CHILD_MAP", childMap);
									
									// The record is added only after all of its children and flags
									// are set.
									methodInfo.setProperties(props);
									list.add (methodInfo);
									
										
								} else {
									log.debug(logPrefix + " BTM object returns Null ");
								}								
								
							}catch(Exception e) {
								
								log.error(logPrefix+" Error while parsing BTM {}", e);
								
							}

					} else {
						log.info("{} Data is not from btm or infra , something else" , logPrefix);
					}
				} else {
					log.error("{} parsed infra object is null", logPrefix);
				}
			}

		}catch (Exception e) {
			
			log.error("{} Exception occurred {}", logPrefix, e);
			
		}
		
		return list;
	}
	
	/**
	 * The name of the first of the site's key patterns (URL_Patterns, "name:pattern,...") that
	 * the URI matches, '*' in a pattern standing for any text; null when none does.
	 */
	private String getKeyPatternName(NodePropsManager propsMgr, String uri) {
		// The site's URL_Patterns property is read. A missing value, or "None" in any letter case,
		// means no key patterns.
		String patterns = propsMgr.getBTMprops().getProperty("URL_Patterns");
		if (patterns == null || patterns.trim().equalsIgnoreCase("None"))
			return null;
		// Pairs are split at commas, and each pair at its first colon. The first pattern that
		// matches wins. A pair without a colon throws, which drops the BTM record through its
		// catch.
		for (String pair : patterns.split(",")) {
			String[] nameValue = pair.split(":", 2);
			if (uri.matches(("\\Q" + nameValue[1].trim() + "\\E").replace("*", "\\E.*\\Q")))
				return nameValue[0].trim();
		}
		return null;
	}

	/**
	 * Turns the agent's header JSON object into a Hashtable of name to value. Text that cannot be
	 * parsed gives an empty table, never null. A non-string value fails the cast, and a null value
	 * is rejected by Hashtable; either exception goes back to the caller.
	 */
	public Hashtable getHeadersDeails(String headers) {
		JSONParser parser = new JSONParser();
		JSONObject headerJsonobject = null;
		Hashtable headerHt = new Hashtable();
		try {
			headerJsonobject = (JSONObject) parser.parse(headers);
		} catch (ParseException e) {
			log.error(logPrefix+ " error while parsing headers "+ e);
		}
		if(headerJsonobject !=null && headerJsonobject.size() > 0){
			for( Object key : headerJsonobject.keySet()) {
				String keyStr = key.toString();
				String value = (String) headerJsonobject.get(keyStr);
				headerHt.put(keyStr, value);
			}
		}
		return headerHt;
	}

	/**
	 * It iterates over the NodeHttp array and prepares a NodeMethodInfo object with its Properties
	 * for each entry. Returns the last one prepared, or null if the array is empty.
	 * @param httpCallDetails
	 * @return minfo
	 */
	@SuppressWarnings("unchecked")
	public NodeMethodInfo getHttpCallDetails(NodeHttp[] httpCallDetails) {
		
		NodeMethodInfo minfo = null;
		Properties props;
		// A null array throws here. Each pass builds a fresh object and Properties with the same
		// keys as the HTTP children in computeTestData, but without the 404 handling or a child
		// map.
		int httpCallCount = httpCallDetails.length;
		if (httpCallCount > 0) {
			for (int id = 0; id < httpCallCount; ++id) {
				minfo = new NodeMethodInfo();
				NodeHttp httpdata = httpCallDetails[id];
				minfo.setId((long) (id + 1));
				
				minfo.setExecutionTime(Long.parseLong(httpdata.getResTime()+""));
				
				minfo.setType("HTTP");
				props = new Properties();
				
				// add httpdata to props object
				props.put("EXTURL", httpdata.getUri());
				props.put("METHOD", httpdata.getMethod());
				
				httpdata.getNodeOrder();
				props.put("NODE_ORDER", httpdata.getNodeOrder()+"");
				
				props.put("SC", httpdata.getStatusCode()+"");
				props.put("RM", "-"); // for status message
									
				minfo.setProperties(props);
			}
		}
		return minfo;		
	}

}
