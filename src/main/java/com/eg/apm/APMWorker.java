/*
 * Consumes monitoring records from a shared APMQueue on a worker thread and routes each one by
 * type. JVM metric payloads are handed to JVMDataRepository by JVM GUID, while method-level
 * records are matched to a JavaAPMComponent by GUID. For a known component, a method record
 * refreshes heartbeat and JVM settings and registers its pattern name with the UPD manager. It
 * then records status codes and exceptions and adds its timing to the matching URLPatternData as
 * an error, slow, stalled or normal request; records from unknown JVMs feed auto-discovery
 * instead. Static tables shared by all workers count node orders for auto naming and map node IDs
 * to app and tier names and JVM GUIDs, and static helpers let other classes read, replace and
 * clear them and prune discovery INI entries.
 */
package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.jtm.BTMConstants;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.UPDManager;
import com.eg.jtm.URLPatternData;
import com.eg.jvmmonitor.JVMMetricData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public final class APMWorker implements Runnable {
	/**
	 * The only input source for this worker, set once in the constructor.
	 */
	private APMQueue<Object> myQueue;
	public static int counter=1;
	protected static String loggerDispStr = "[APMWorker]"; 
	
	/**
	 * Counts how often each node-order key (nodeId>pattern>GUID suffix) has been seen. Counts run
	 * from 1 up to 101, as traced in updateAutoNamingTables. The table is static, so every worker
	 * and the static accessors share it.
	 */
	private static Hashtable<String,Integer> AutoNameHT=new Hashtable<String,Integer>();
	/**
	 * Node-order keys registered through addEntryIntoComputedNodeOrders; once a key is here,
	 * updateAutoNamingTables no longer starts a new count for it.
	 */
	private static Hashtable<String,String> computedNodeOrders = new Hashtable<String,String>();
	
	/**
	 * Raw table keyed by nodeId, which gives a JVM GUID, and by nodeId_AppName and
	 * nodeId_TierName, which give the manager's names, as read in checkAppnameTiername.
	 */
	private static Hashtable appTierNameTable = new Hashtable(); 
	
	/**
	 * The stop signal for run(), set through setRunThis. It is checked after each record and after
	 * each pass, so a worker finishes the record in hand and the pauses after it before leaving.
	 */
	private boolean runThis=true;
	
	public APMWorker(APMQueue<Object> aq){
		this.myQueue=aq;
	}
		
	public void run(){	
		
		// loggerDispStr is static, so each worker that starts overwrites the prefix that every
		// worker logs with.
		loggerDispStr= "[APMWorker] [" + Thread.currentThread().getName() + "] ";
		
		while (true){
		try{
			boolean bool = false;
			APMUtils.btmLogger.trace("{} runThis : {}",loggerDispStr,runThis);
			
			// Each pass handles one record. An exception sets bool, which leaves this loop for
			// about 1.1 seconds of pauses (1000 ms below plus 100 ms after); the outer loop then
			// reopens it as long as runThis holds.
			while ((bool==false) && runThis){
			
				Object object = null;
				
				try{
					object = myQueue.dequeue();
					if (object instanceof MethodInfo){
					   MethodInfo methodInfo = (MethodInfo)object;
					   if( methodInfo!=null )
					   processMethodInfo(methodInfo);
					}else if(object instanceof JVMMetricData){
						try{
						JVMMetricData jVMMetricData = (JVMMetricData)object;
						if( jVMMetricData!=null ){
						Map map = jVMMetricData.getProperties();
						// Data is stored only when the JVM table is non-null, under the GUID read
						// from the same properties map.
						String jvmGuid = (String)map.get("JvmGUID");
						Hashtable jvmtbMap =(Hashtable)map.get("JVM"); 
						if(jvmtbMap != null)
							JVMDataRepository.setData(jvmGuid, jvmtbMap);
						}
						}catch(Exception e){
							APMUtils.btmLogger.error("{} Unable to parse JVMMetricData object completely... {}",loggerDispStr,e );
						}
					}else{
						 // Anything that is neither a MethodInfo nor a JVMMetricData, including a
						 // null result, lands here, so an empty or unexpected result only costs a
						 // short pause.
						 sleep(10);
					}
				}catch(Exception e){	
					// The record is dropped after logging, and the worker resumes after the pauses
					// described above.
					APMUtils.btmLogger.error("{} Unable to parse apm object completely... {}",loggerDispStr,e );
					bool = true;
				}
				
				sleep(1);
				
			}
			sleep(1000);
			
		}catch(Exception e){	
			APMUtils.btmLogger.warn("{} Exception occured in the worker thread {}",loggerDispStr,e );
			// Reached only for an exception outside the inner catch, and it ends the worker
			// whatever runThis holds.
			break;
		}
		sleep(100);
		// After each inner-loop exit the worker leaves only when runThis is false; otherwise it
		// reopens the inner loop.
		if(!runThis)
			break;
		else
			continue;
		}
		
		APMUtils.btmLogger.trace("{}  Worker exiting - runThis : {}",loggerDispStr,runThis);
	}
	
	/**
	 * Discovery path for records whose JVM GUID has no registered component. Details are stored
	 * only when the map carries CONTAINER_NAME, and failures are logged and ignored.
	 */
	private void processAutoDiscovery( Map map, String jvmGuid ){
		try{	
			boolean isDetailsAvailable = JavaTransactionFlowUtility.isDetailsAvailable(map,"CONTAINER_NAME");
			if( isDetailsAvailable ){
				JavaTransactionFlowUtility.storeAutoDicoveryDetails(map,jvmGuid);
			}
		  }catch(Exception e){
			  APMUtils.btmLogger.error("{} Exception while getting auto discovery details !!.. so set the default value... {}",loggerDispStr,e );
		  }
	  }
	
	/**
	 * Handles one method record in a fixed order: component lookup, the 404 shortcut,
	 * transaction-flow naming, JVM details, pattern registration, status code, and then timing by
	 * category. Any exception logs and drops the rest of the record, so steps already done stay
	 * applied.
	 */
	private void processMethodInfo(MethodInfo methodInfo){
		try {	Map main_map = methodInfo.getProperties();
				String jvmGuid = (String)main_map.get("JvmGUID");
			    String nodeId  = (String)main_map.get("NodeID");
			  
			    APMUtils.btmLogger.trace("{} NodeID : {} , JvmGUID : {} & Main Props : {}",loggerDispStr,nodeId,jvmGuid,main_map);
			
				JavaAPMComponent apmComponent = APMComponentIDRepository.getJavaAPMComponent( jvmGuid );
			   
				// For an unknown JVM the record is used only for discovery, and its timings are
				// discarded.
				if( apmComponent == null ){
					
					processAutoDiscovery( main_map, jvmGuid);
					return;
				}
				
				// A 404 record is counted from its 404RequestDetails array and nothing else runs
				// for it; the cast assumes the stored value is a Boolean.
				if(main_map.containsKey("is404Request") && (Boolean)main_map.get("is404Request") ){	
					processStatusCodeDetails(main_map,apmComponent,true);
					return;
				}
				
				String patternName  = (String)main_map.get("PS"); 
				
				// Node-order counting and the app/tier check run only for records that carry
				// transaction flow details.
				if( JavaTransactionFlowUtility.isDetailsAvailable( main_map, "TRANSACTION_FLOW_DETAILS") ){
					JavaTransactionFlowUtility.retriveTransactionFlowDetails(main_map,jvmGuid);
					updateAutoNamingTables( nodeId, methodInfo.getGuidString(), patternName );
					checkAppnameTiername(main_map,nodeId);
				}
				
				updateCommonJVMDetails(apmComponent, main_map);
				
				// These unboxing casts throw NullPointerException when a key is absent. The catch
				// then drops the record after the heartbeat and JVM settings were already applied.
				boolean isFirstMethod = (Boolean) main_map.get("firstNode");
				boolean isKeyTransaction = (Boolean) main_map.get("keyTransaction");	
				String requestType = (String) main_map.get("requestType");
				long cpuTime = (Long) main_map.get("cpuTime");
				long blockedTime = (Long) main_map.get("blockedTime");
				long waitedTime = (Long) main_map.get("waitedTime");
				
				APMUtils.btmLogger.trace("{} URL : {} \t Response Time :  {} ",loggerDispStr,methodInfo.getRawURL(),methodInfo.getExecutionTime());
				APMUtils.btmLogger.debug("{} isFirstNode -   {}, keyTransaction -  {}, requestType -   {}",
			    		loggerDispStr,isFirstMethod,isKeyTransaction,requestType);
			    APMUtils.btmLogger.debug("{} CPU time -   {}, Blocked time -   {}, Waited time -   {}",
			    		loggerDispStr,cpuTime,blockedTime,waitedTime);
			    APMUtils.btmLogger.debug("{} methodInfo.isErrorURL() - {}, methodInfo.isSlowURL() - {}, methodInfo.isStalled() - {}",
			    		loggerDispStr,methodInfo.isErrorURL(),methodInfo.isSlowURL(),methodInfo.isStalled());
			    
			    UPDManager updManager = apmComponent.getUPDManager();
			    
			    // Each pattern name is registered once per table, and the table rebuild runs only
			    // on its first sighting. Key transactions go to the manual table and all others to
			    // the auto table.
			    if (isKeyTransaction ) {	
					if (updManager.manualPatternTable.get(patternName) == null){
						updManager.manualPatternTable.put(patternName, patternName);
						updManager.updateTables4Manual();
					}
				}else if (updManager.autoPatternTable.get(patternName)==null) {
					
					updManager.autoPatternTable.put(patternName, patternName);
					updManager.updateTables4Auto();
				}
				
				//Updating status code details
				processStatusCodeDetails(main_map,apmComponent,false);
				
				// The order of these checks decides the category: error wins over slow, and slow
				// over stalled. Error and slow records both go through addToUPD, but only errors
				// also carry exception details.
				if (methodInfo.isErrorURL()){
					addToUPD(updManager, methodInfo, isFirstMethod, isKeyTransaction, requestType, cpuTime, blockedTime, waitedTime);
					
					//Updating exception details
					ArrayList exceptionDetailsList = (ArrayList)main_map.remove("JAVA_EXCEPTION_DETAILS");
					if(exceptionDetailsList != null && exceptionDetailsList.size()>0 ){
						String rpsConcatenatedValue = (String)main_map.get("GUID");
						JavaAPMExceptionObject javaAPMExceptionObject = new JavaAPMExceptionObject(rpsConcatenatedValue,requestType,patternName,exceptionDetailsList);
		        		apmComponent.getApmRepositoryForException().addExceptions(javaAPMExceptionObject);
					}
		     	}else if (methodInfo.isSlowURL()){
					addToUPD(updManager, methodInfo, isFirstMethod, isKeyTransaction, requestType, cpuTime, blockedTime, waitedTime);
		     	}else if (methodInfo.isStalled()){	
					addStalledURLDetails(updManager, methodInfo, isFirstMethod, isKeyTransaction, requestType, cpuTime, blockedTime, waitedTime);
				}else {
		 			updateAllUrlDetails(updManager, methodInfo, isFirstMethod, isKeyTransaction, requestType, cpuTime, blockedTime, waitedTime);
				}
		  }catch(Exception e){
			  APMUtils.btmLogger.error("{} Unable to parse Methodinfo object completely... {}",loggerDispStr,e );
		  }
	  }
	
	/**
	 * Adds one status-code entry to the component's repository: either a 404 summary from a
	 * two-value array, or a per-request entry built from STATUS, STATUS_MESSAGE, PS and GUID.
	 * Errors are logged and swallowed.
	 */
	private void processStatusCodeDetails(Map main_map, JavaAPMComponent apmComponent,boolean is404Request){
	  try{
		 //In case of 404, the status code details are stored in a double array.
		 if(is404Request){
				double[] statusArr = (double[]) main_map.get("404RequestDetails");
				// Elements 0 and 1 are passed through as they are; a shorter array throws and is
				// logged below.
				JavaAPMStatusCodeObject javaAPMStatusCodeObject = new JavaAPMStatusCodeObject("404",statusArr[0],statusArr[1],true);
	        	apmComponent.getApmRepositoryForStatusCode().addStatusCodes(javaAPMStatusCodeObject);
		 }else{
			 Object statusCodeObj = main_map.get("STATUS");
			 
		     //"-" means there is no status code, so nothing to process.
		     if(statusCodeObj!=null && statusCodeObj.equals("-"))
		        return;
		        
			 // Any STATUS other than "-" must be an Integer; a missing STATUS fails the unboxing
			 // and lands in the catch.
			 int statusCode = (Integer) main_map.get("STATUS");
				
			 String statusMessage = (String)main_map.get("STATUS_MESSAGE");
			 statusMessage = statusMessage==null?"-":statusMessage;		 
				
			 // Removes the flag from the map; a missing key fails the unboxing and skips the
			 // repository update.
			 boolean isErrorPge = (Boolean)main_map.remove("REDIRECTED_ERROR_PAGE");
				
			 String rpsConcatenatedValue = (String)main_map.get("PS");
			 String requestId =(String) main_map.get("GUID");
			 JavaAPMStatusCodeObject javaAPMStatusCodeObject = new JavaAPMStatusCodeObject(requestId,rpsConcatenatedValue,String.valueOf(statusCode),statusMessage,isErrorPge);
	         apmComponent.getApmRepositoryForStatusCode().addStatusCodes(javaAPMStatusCodeObject);
		 }
	  }catch(Exception e){
			APMUtils.btmLogger.error("{} exception while updating status code repository  {} ",loggerDispStr,e);
		}
	  // Runs even after a failure above, so this trace does not prove the update happened.
	  APMUtils.btmLogger.trace( loggerDispStr + "{} updated status code details in status code repository for  {}",
		    				loggerDispStr,main_map.get("requestID") );
	}
	/*
	 * Compares the app and tier names from the jar with those from the manager and,
	 * where they differ, stores the jar's names into eg_apmTemp.ini.
	 */
	private void checkAppnameTiername(Map main_map, String nodeId){
		
		
		try {
			//They must be from jar..
			String appnameFromJar= (String) main_map.get("appName");
			// Missing names become empty strings, so the equals checks never see null.
			appnameFromJar = appnameFromJar==null?"":appnameFromJar;
			String tiernameFromJar = (String)main_map.get("tierName");
			tiernameFromJar = tiernameFromJar==null?"":tiernameFromJar;
			APMUtils.btmLogger.trace( "{}  appnameFromJar : {} , tiernameFromJar : {}  ",loggerDispStr,appnameFromJar,tiernameFromJar);
			
			//They must be from manager..
			String appnameFromManager= getValueFromAppTierNameTable(nodeId+"_"+"AppName");
			appnameFromManager = appnameFromManager==null?"":appnameFromManager;
			String tiernameFromManager = getValueFromAppTierNameTable(nodeId+"_"+"TierName");
			tiernameFromManager = tiernameFromManager==null?"":tiernameFromManager;
			
			APMUtils.btmLogger.trace( "{} appnameFromManager : {} , tiernameFromManager : {}  ",loggerDispStr,appnameFromManager,tiernameFromManager);
			
			
		 if(appnameFromJar.equals(appnameFromManager) && tiernameFromJar.equals(tiernameFromManager)){
				APMUtils.btmLogger.trace( "{} Both App and Tier name from JAR and MANAGER is same",loggerDispStr);
				return;
			}else{
						
				String newAppname="none",newTiername = "none";
				boolean isAppnamePresent=true,isTiernamePresent=true;
				
				// A jar name replaces the manager's only while the manager holds the literal
				// MyApp, and the tier uses MyTier the same way. For example, manager MyApp/Sales
				// with jar Shop/Web gives newAppname Shop and newTiername none, so Shop:none is
				// stored.
				if(appnameFromManager.equals("MyApp") && !appnameFromJar.equals(appnameFromManager)){
					newAppname=appnameFromJar;
					APMUtils.btmLogger.trace( "{}  appnameFromJar from JAR is not same, so using {} to update eg_apmTemp.ini",loggerDispStr,appnameFromJar);
				}else{
					isAppnamePresent=false;
				}
				
				if(tiernameFromManager.equals("MyTier") && !tiernameFromJar.equals(tiernameFromManager)){
					newTiername=tiernameFromJar;
					APMUtils.btmLogger.trace( "{}  tiernameFromJar [{}] from JAR is not same, so using {} to update eg_apmTemp.ini",loggerDispStr,tiernameFromJar,tiernameFromManager);
				}else{
					isTiernamePresent=false;
				}
				
				// "none" marks a side left unchanged, and nothing is written when both stay
				// "none". The JVM GUID comes from the plain nodeId entry, or Not_Found when that
				// entry is absent.
				if(!newAppname.equals("none") || !newTiername.equals("none") ){
					String jvmGuid = getValueFromAppTierNameTable(nodeId);
					jvmGuid = jvmGuid==null?"Not_Found":jvmGuid;
					JavaTransactionFlowUtility.storeAppTiernameIntoTemp(nodeId,jvmGuid,newAppname+":"+newTiername);
				}
		 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds a node-order key and advances its count. For example, nodeId N1, pattern /login and
	 * GUID a#~#b#~#c9 give the key N1>/login>c9. If the GUID has no #~#, lastIndexOf returns -1
	 * and the suffix starts at index 2.
	 */
	private void updateAutoNamingTables( String nodeId, String guidString, String patternName ){
		//Node order key: nodeId>patternName>last GUID segment
		StringBuilder strBuilder=new StringBuilder();
		String GUId = guidString.substring(guidString.lastIndexOf("#~#")+3);
		strBuilder.append(nodeId).append(">").append(patternName).append(">").append(GUId);
		String nodeOrderNew=strBuilder.toString();
		
		Integer val=AutoNameHT.get(nodeOrderNew);
		
		
		// A key that is neither computed nor counted starts at 1. A count from 1 to 100 rises by
		// one whether or not the key is computed, so counts stop at 101. A computed key whose
		// count is absent or 101 is removed; an uncomputed key at 101 is left as it is.
		if( !isAvilableInComputedNodeOrders(nodeOrderNew) && val==null ){
			AutoNameHT.put(nodeOrderNew,1);
			
		}else if(val!= null && (0 < val.intValue()) && (val.intValue()<= 100)  ){
		    AutoNameHT.put(nodeOrderNew, val.intValue()+1);
		    
		}else if(isAvilableInComputedNodeOrders(nodeOrderNew)){
			//clearing node-order once max reached...
			APMUtils.btmLogger.trace("{} {} Node order reached maximum count limit,so discarding this node order ",loggerDispStr, nodeOrderNew );
			AutoNameHT.remove(nodeOrderNew);	
		}
		
		APMUtils.btmLogger.trace("{} AutoNameHT : {}",loggerDispStr, AutoNameHT );
		APMUtils.btmLogger.trace("{} computedNodeOrders : {}",loggerDispStr, computedNodeOrders );
	}
	
	private void updateCommonJVMDetails(JavaAPMComponent apmComponent, Map map){
		// Every record from a known JVM marks the component as heart-beating before any other
		// field is read.
		apmComponent.setHeartBeatStatus(Status.HEART_BEATING);
		String isDataBaseHt = (String) map.get("DataBaseHT");
		// The four settings are taken from the map and removed only when DataBaseHT is the string
		// true, ignoring case; otherwise the component keeps its earlier values.
		if ( isDataBaseHt != null && isDataBaseHt.equalsIgnoreCase("true") ){					
			   
		String timeZone = (String) map.remove("TimeZone");
		String blockedWaitSupport = (String) map.remove("blockedWaitedTimeNotSupported");
		String cpuTimeSupport = (String) map.remove("cpuTimeNotSupported"); 
		Hashtable customPointCuts = (Hashtable) map.remove("CustomPC");
		apmComponent.setTimeZone(timeZone);
		apmComponent.setBlockedWaitNotSupported(blockedWaitSupport);
		apmComponent.setCpuTimeNotSupported(cpuTimeSupport);
		apmComponent.setCustomPointCuts(customPointCuts);
		}
		// Element 0 is the user and element 1 the session. A one-element array throws, and
		// processMethodInfo's catch then drops the record.
		String[] userNsession = (String[]) map.remove("sessionUserMapping");
		if (userNsession != null && userNsession.length > 0){		
			String userName = userNsession[0];
			String sessionId = userNsession[1];
			apmComponent.updateSessionUserMapping(sessionId, userName);
		}
	}	

	/**
	 * Every exception from Thread.sleep, InterruptedException included, is ignored, so
	 * interrupting the thread does not stop the worker.
	 */
	private void sleep(long millis){		
		try {
			Thread.sleep(millis);		
		} catch (Exception ex){}
	}
	
	/**
	 * Normal-request path. The three URL helpers share one shape: pick the key or non-key table
	 * through getUPDTblWC, look up the URLPatternData by the matched-patterns string, skip the
	 * record when there is no entry, and clear the method's URL tree if anything throws.
	 */
	private void updateAllUrlDetails(UPDManager updManager, MethodInfo methodInfo,
			boolean isFirstNode, boolean isKeyTransaction, String requestType, long cpuTime,
			long blockedTime, long waitedTime) {
		try {
			methodInfo.getProperties();	
			String urlPatternsMatched = methodInfo.getUrlPatternsMatched();
			APMUtils.btmLogger.debug("{} URL - {}   {}ms & matched patterns {}", loggerDispStr, methodInfo.getProperties().get("requestID"),  methodInfo.getExecutionTime(), methodInfo.getUrlPatternsMatched());
			
			URLPatternData urlPatternData = (URLPatternData) updManager.getUPDTblWC(isKeyTransaction).get(urlPatternsMatched);
			if( urlPatternData != null ){
				urlPatternData.updateAllUrlCount(methodInfo, isFirstNode, requestType, cpuTime, blockedTime, waitedTime);
			}
		} catch (Exception e) {
			if (methodInfo != null)
				methodInfo.clearURLTree();
		}
	
	}
	
	/**
	 * Error and slow records use the same lookup as updateAllUrlDetails but record through
	 * addURLInfo.
	 */
	private void addToUPD(UPDManager updManager, MethodInfo methodInfo, boolean isFirstNode, boolean isKeyTransaction,
			String requestType, long cpuTime, long blockedTime, long waitedTime) {
		try {
			APMUtils.btmLogger.debug("{} URL - {}   {}ms & matched patterns {}", loggerDispStr, methodInfo.getProperties().get("requestID"),  methodInfo.getExecutionTime(), methodInfo.getUrlPatternsMatched());
			String urlPatternsMatched = methodInfo.getUrlPatternsMatched();
			URLPatternData urlPatternData = (URLPatternData)updManager.getUPDTblWC(isKeyTransaction).get(urlPatternsMatched);
			if( urlPatternData != null ){
				urlPatternData.addURLInfo(methodInfo, isFirstNode, requestType, cpuTime, blockedTime, waitedTime);
			}
		} catch (Exception e){
			if(methodInfo != null)
				methodInfo.clearURLTree();
		}
	}
	
	/**
	 * Stalled records use the same lookup and record through addStalledURLInfo.
	 */
	public void addStalledURLDetails(UPDManager updManager, MethodInfo methodInfo, boolean isFirstNode, boolean isKeyTransaction, String requestType, long cpuTime, long blockedTime, long waitedTime){
		try{
			APMUtils.btmLogger.debug("{} URL - {}   {}ms & matched patterns {}", loggerDispStr, methodInfo.getProperties().get("requestID"),  methodInfo.getExecutionTime(), methodInfo.getUrlPatternsMatched());
			
			String urlPatternsMatched = methodInfo.getUrlPatternsMatched();
			URLPatternData urlPatternData = (URLPatternData) updManager.getUPDTblWC(isKeyTransaction).get(urlPatternsMatched);
			if( urlPatternData != null ){
				urlPatternData.addStalledURLInfo(methodInfo, isFirstNode, requestType, cpuTime, blockedTime, waitedTime);
			}
		}catch(Exception e){
			if(methodInfo != null)
				methodInfo.clearURLTree();
		}
	}

	/**
	 * Removes a server's entries from the discovery INI and can keep a timestamped copy of the
	 * removed value. A null nick returns before the file is touched.
	 */
	public static void removeEntriesFromApmDiscoveryIni(String jvm_guid, String nick, boolean copyFlag,boolean isEntryFoundFlag) {
		
		if( nick == null )
			return;
		
		// Acquired after the null check, so the early return holds no instance. The finally saves
		// and releases it on every path past this line, errors included.
		IniFile apmIniFile = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.APM_DISCOVERY_FILEPATH,true);

		try{
			// Read before any delete so that the copy keeps the old value; with copyFlag set and
			// no stored value, the copy starts with the text null.
			String value = apmIniFile.getValue("JAVA_SERVER_DETAILS",nick);	
			if ( isEntryFoundFlag ){
				apmIniFile.deleteValue("JAVA_SERVER_DETAILS",nick);
				apmIniFile.deleteValue("LAST_HEART_BEAT_CHECK_TIME",jvm_guid);
			}
			if ( copyFlag ){
				// The copy is the old value followed by #~# and the current epoch milliseconds.
				apmIniFile.setValue("AUTO_DELETED_JAVA_SERVER_DETAILS",nick,(value + "#~#" + System.currentTimeMillis()));
			}
			
			APMUtils.btmLogger.debug("{} {} - related INI Entries are deleted from {} ",loggerDispStr,jvm_guid,BTMConstants.APM_DISCOVERY_FILEPATH);
		}catch(Exception e){
			APMUtils.btmLogger.error("{} {}, Unable to delete INI Entries from {} ",loggerDispStr,jvm_guid,BTMConstants.APM_DISCOVERY_FILEPATH);
		}finally{
			apmIniFile.saveFile();
			EgApmFilesSync.releaseInstance(apmIniFile);
		}
	}

	/**
	 * Clears the naming-table entries keyed by the component's ID and nick-with-port, then removes
	 * its BusinessTransTest and KBusinessTransTest entities under the conditions below.
	 */
	static void clearRepository(JavaAPMComponent apmComponent){
		 String ID = apmComponent.getID();
		 String nick = apmComponent.getNickWithPort();
		 AutoNameHT.remove(ID);
		 AutoNameHT.remove(nick);
		 computedNodeOrders.remove(ID);
		 computedNodeOrders.remove(nick);
		 int flag = 0;
		 // hasBusiness is true when isEntityExists returns false, and the entity is removed in
		 // that case. reset runs only when both removals ran, that is, when flag reaches 2.
		 boolean hasBusiness =  !apmComponent.isEntityExists("BusinessTransTest");
		 if ( hasBusiness ){
			apmComponent.removeEntity("BusinessTransTest");
			flag++;
		 }
		 boolean hasKBusiness = !apmComponent.isEntityExists("KBusinessTransTest");
		 if ( hasKBusiness ){
			apmComponent.removeEntity("KBusinessTransTest");
			flag++;
		 }
		 if ( flag == 2 )
			apmComponent.reset();
	}
	

	/**
	 * Returns a shallow copy, so callers can iterate without touching the live table.
	 */
	public static Hashtable<String, Integer> getAutoNameHT() {
		return (Hashtable<String, Integer>)AutoNameHT.clone();
	}

	public static void clearAutoNameHT() {
		AutoNameHT.clear();
	}

	/**
	 * Unlike getAutoNameHT, this returns the live table, so a caller's changes reach every worker.
	 */
	public static Hashtable<String, String> getComputedNodeOrders() {
		return computedNodeOrders;
	}

	/**
	 * Replaces the shared reference for all workers; the old table is no longer consulted.
	 */
	public static void setComputedNodeOrders(Hashtable<String, String> computedNodeOrders) {
		APMWorker.computedNodeOrders = computedNodeOrders;
	}
	
	public static void addEntryIntoComputedNodeOrders( String nodeorder ) {
		computedNodeOrders.put( nodeorder, nodeorder);
	}
	
	public static boolean isAvilableInComputedNodeOrders(String nodeorder) {
		return computedNodeOrders.containsKey(nodeorder);
	}
	


	/**
	 * Takes effect at the worker's next check of runThis in run().
	 */
	public void setRunThis(boolean runThis) {
		this.runThis = runThis;
	}

	public static Hashtable getAppTierNameTable() {
		return appTierNameTable;
	}

	public static void setAppTierNameTable(Hashtable appTierNameTable) {
		APMWorker.appTierNameTable = appTierNameTable;
	}
	
	public static boolean IsThisAvailableInAppTierNameTable(String guid){
		return appTierNameTable.containsKey(guid);
	}
	
	public static String getValueFromAppTierNameTable(String guid){
		return (String)appTierNameTable.get(guid);
	}
	
	public static void removeThisFromAppTierNameTable(String guid){
		appTierNameTable.remove(guid);
	}
	
	public static void addNewEntryToAppTierNameTable(String key, String value){
		appTierNameTable.put(key,value);
	}
	
}
