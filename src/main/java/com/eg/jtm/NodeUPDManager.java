/*
 * Keeps per-URL-pattern request data for two pattern sets, auto and manual, each with two working
 * copies that take turns being filled and being drained into a transmit table of measures.
 * updateKeyPatternData, updateTables4Auto and updateTables4Manual create an entry for each pattern
 * in both working copies and in the transmit table. getUPDTblWC returns whichever copy is being
 * filled, and updateTransmitCopy4Auto or updateTransmitCopy4Manual flips the flag and folds the
 * other copy into the measures and the shared summary. getMeasures collects the measure tables for
 * reporting and caps the auto set at a configured limit, taking error patterns first and then the
 * slowest ones. Auto patterns that stay unmodified across enough drains are counted and later
 * dropped by cleanupDeadPatterns.
 */
package com.eg.jtm;

import com.eg.apm.APMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class NodeUPDManager {

	 /**
	  * Auto working copy 1, mapping each pattern to its raw data; getUPDTblWC returns it while
	  * workingCopy1_isProcessing_auto is false.
	  */
	 private Hashtable<String, NodeURLPatternData> UPDTblWC1_AUTO = new Hashtable<String, NodeURLPatternData>();
	 
	 /**
	  * Auto working copy 2; getUPDTblWC returns it while the auto flag is true.
	  */
	 private Hashtable<String, NodeURLPatternData> UPDTblWC2_AUTO = new Hashtable<String, NodeURLPatternData>();
  
	 /**
	  * Auto transmit table with one measure per auto pattern, into which each modified drained
	  * entry is folded.
	  */
	 private Hashtable<String, NodeURLPatternMeasure> UPMTblTC_AUTO = new Hashtable<String, NodeURLPatternMeasure>();

	 /**
	  * True means writers get copy 2 and copy 1 was the one last drained; each
	  * updateTransmitCopy4Auto call flips it.
	  */
	 private boolean workingCopy1_isProcessing_auto = false;
	 
	 
	 
	 /**
	  * Manual working copies, transmit table and flag follow the same scheme as the auto ones
	  * above.
	  */
	 private Hashtable<String, NodeURLPatternData> UPDTblWC1_MANUAL = new Hashtable<String, NodeURLPatternData>();
	 
	 private Hashtable<String, NodeURLPatternData> UPDTblWC2_MANUAL = new Hashtable<String, NodeURLPatternData>();
  
	 private Hashtable<String, NodeURLPatternMeasure> UPMTblTC_MANUAL = new Hashtable<String, NodeURLPatternMeasure>();

	 private boolean workingCopy1_isProcessing_manual = false;
	 
	 /**
	  * Holds at most the last raw filter string applied, so contains works as an equality test
	  * against it.
	  */
	 private ArrayList previousAutoFilteredPatternList=new ArrayList();
	 
	 private ArrayList previousManualFilteredPatternList=new ArrayList();
	 

	 /**
	  * Maps each manual pattern name to its configured value; updateKeyPatternData fills it up to
	  * the manual limit.
	  */
	 public Hashtable<String, String> manualPatternTable = new Hashtable();
	 
	 /**
	  * Its keys drive table creation, draining, reporting and removal for the auto set.
	  */
	 public Hashtable<String, String> autoPatternTable = new Hashtable();
	 
     /**
      * Holds a single measure under the key SUMMARY_PATTERN, which every modified drained entry
      * also updates.
      */
     private Hashtable<String, NodeURLPatternMeasure> UPMTblTC_SUMMARY= new Hashtable<String, NodeURLPatternMeasure>();
	 
     /**
      * Maps an auto pattern to the number of consecutive drains in which it was not modified.
      */
     private Hashtable<String, Integer> unModifiedPatterns = new Hashtable<String, Integer>();
	 
     /**
      * Start of the current cleanup window; cleanupDeadPatterns acts only after more than two
      * measure periods have passed since it.
      */
     private long lastCleanUpTime=System.currentTimeMillis();
     
     /**
      * This class only ever assigns it true; setValidPattern(false) clears tables but does not
      * change it.
      */
     private boolean isValidPattern = true;
	 
	 NodePropsManager nodePropsManager;
	 
	 protected static String logPrefix = "NodeUPDManager";
	 
	 protected static String loggerDispStr = "["+logPrefix+"]";
	 
	public NodeUPDManager(NodePropsManager propsManager){
		this.nodePropsManager = propsManager;
	}
	/**
	 * Parses text of the form name:value,name:value and replaces every previous manual pattern
	 * with the result. For an item like a:b:c the value is b, because only the first two
	 * colon-separated parts are read. If the text is null or none (in any case), every manual
	 * table is emptied instead.
	 */
	public void updateKeyPatternData(String text){
		String pairs[] = null;
		String pname=null;
		String pvalue=null;
		ArrayList patternNames=new ArrayList();
		Hashtable patternValues=new Hashtable();
		if(text!=null){			
			if(text.equalsIgnoreCase("none")) 
				setValidPattern(false);
			else{		
					// Text made only of separators, such as ",,", splits to an empty array, so no
					// pair is parsed.
					pairs = text.split(",");			
					if(pairs.length==0){					
					}else{								
						for(String apair: pairs){
							
							// Each item needs a colon, and both sides are trimmed. A repeated name
							// appears twice in patternNames, but patternValues keeps only its last
							// value.
							String nameValues[] = apair.split(":");
							pname = nameValues[0].trim();
							pvalue = nameValues[1].trim();
							patternNames.add(pname);
							patternValues.put(pname, pvalue);
			        	    
						}
						if(patternValues.size()>0) isValidPattern = true;
						else setValidPattern(false);
					}				
			}
		}
		else setValidPattern(false);
		// isValidPattern is only ever assigned true, so this block runs on every call.
		if(isValidPattern){
			 //if validPattern= true, then clear existing data. otherwise dont clear since we wont get the data for UPM
			        Hashtable manualPatternTableClone = (Hashtable)manualPatternTable.clone();
				    Enumeration enum0 = manualPatternTableClone.keys();
				    setValidPattern(true);
				    
				    // remove all the existing patterns
				    while(enum0.hasMoreElements()){
				        String key = (String)enum0.nextElement();
				        removeManualPatternData(key);        
				    }   				
				    // After the removals this is normally zero, so names are accepted in input
				    // order up to getMaxLimit4ManualGroupedURL. Example: with limit 2, a:1,b:2,c:3
				    // adds a and b and logs a warning for c, while a:1,a:2 stores a=2 but uses two
				    // slots.
				    int currentPatternCount = manualPatternTable.size();
					//Prepare for Overridden pattern
				    for(int i=0; i<patternNames.size(); i++){
				    	
				    	String patternStr = (String)patternNames.get(i);				    	
				    	if(currentPatternCount < nodePropsManager.getMaxLimit4ManualGroupedURL()){
					    	String patternValue = (String)patternValues.get(patternStr);					        
					    	
					    	APMUtils.nodejsLogger.info("{} Updating Key Pattern : {} with its value :", loggerDispStr, patternStr, manualPatternTable.put(patternStr,patternValue));
					        currentPatternCount = currentPatternCount+1;
				    	}else{
				    		APMUtils.nodejsLogger.warn("{} Could not be added the Pattern {} . Since max grouped URL limit is reached {}", loggerDispStr, patternStr, nodePropsManager.getMaxLimit4ManualGroupedURL());
				    	}
				    }	
		    }
		// Creates working-copy and transmit entries for each manual pattern now present; after a
		// clear the table is empty and nothing is created.
		updateTables4Manual();
	    patternNames.clear();
		patternNames = null;
	    patternValues.clear();
	    patternValues = null;
	    APMUtils.nodejsLogger.info("{} URL Pattern data updated with {} ", loggerDispStr, manualPatternTable.toString());
		   
	}
	
	
	/**
	 * Only false has an effect: it empties the manual pattern table and all three manual data
	 * tables. Passing true does nothing.
	 */
	public void setValidPattern(boolean validPattern){
		 if(!validPattern){			 
			 manualPatternTable.clear();
			 UPDTblWC1_MANUAL.clear();
			 UPDTblWC2_MANUAL.clear();
			 UPMTblTC_MANUAL.clear();	
			 
		 }
	}
	/**
	 * Replaces nodePropsManager.autoFilteredPatternsList with the trimmed comma-separated items.
	 * Nothing changes if the text is None (in any case), blank, or the same raw string as the last
	 * one applied. Example: " /a , /b" gives [/a, /b], and sending it again only logs.
	 */
	public void updateAutoFilteredPatternsTbl(String filterPatterns){
		if(!filterPatterns.equalsIgnoreCase("None") && filterPatterns.trim().length() != 0){
			if(previousAutoFilteredPatternList.contains(filterPatterns)){
				APMUtils.nodejsLogger.info("{} Both current Filtered Pattern and Previous Filterd Patterns are Same", loggerDispStr);
			}
			else{
			   String tempPatternList[] = filterPatterns.split(",");
			   nodePropsManager.autoFilteredPatternsList.clear();
			   for(String patternStr : tempPatternList){
				   nodePropsManager.autoFilteredPatternsList.add(patternStr.trim());
			   }
			   previousAutoFilteredPatternList.clear();
			   previousAutoFilteredPatternList.add(filterPatterns);
			}
		}
	}
	/**
	 * Same as the auto variant, but it writes manualFilteredPatternsList and compares against its
	 * own last applied string.
	 */
	public void updateManualFilteredPatternsTbl(String filterPatterns){
		if(!filterPatterns.equalsIgnoreCase("None") && filterPatterns.trim().length() != 0){
			if(previousManualFilteredPatternList.contains(filterPatterns)){
				APMUtils.nodejsLogger.info(" {} Both current Filtered Pattern and Previous Filterd Patterns are Same", loggerDispStr);
			}
			else{
			   String tempPatternList[] = filterPatterns.split(",");
			   nodePropsManager.manualFilteredPatternsList.clear();
			   for(String patternStr : tempPatternList){
				   nodePropsManager.manualFilteredPatternsList.add(patternStr.trim());
			   }
			   previousManualFilteredPatternList.clear();
			   previousManualFilteredPatternList.add(filterPatterns);
			}
		}
	}
	/**
	 * Returns the copy writers should fill now, using the manual tables when isKBusinessTrans is
	 * true and the auto tables otherwise. It picks copy 2 while the matching flag is true and copy
	 * 1 otherwise. A reference kept across a transmit call ends up pointing at the copy being
	 * drained.
	 */
	public Hashtable getUPDTblWC(boolean isKBusinessTrans) {
		
		if(isKBusinessTrans){
			if(workingCopy1_isProcessing_manual) return UPDTblWC2_MANUAL;
			else return UPDTblWC1_MANUAL;
		}else{	 
			if(workingCopy1_isProcessing_auto) return UPDTblWC2_AUTO;
			else return UPDTblWC1_AUTO;
		}
	}
	
	private Hashtable getUPMTablesAutoTC() {
		return UPMTblTC_AUTO;
	}
	
	private Hashtable  getUPMTablesManualTC() {
		return UPMTblTC_MANUAL;
	}

	/**
	 * Swaps the auto working copies and drains the one writers were filling. Each pattern's entry
	 * is replaced with a fresh NodeURLPatternData. A modified entry is folded into that pattern's
	 * measure and the summary, and an unmodified one adds one to its count in unModifiedPatterns.
	 */
	public void updateTransmitCopy4Auto(){
		NodeURLPatternMeasure summaryDetails = UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
		// True means writers were on copy 2, so they are moved to copy 1 before copy 2 is drained;
		// the else branch mirrors this.
		if(workingCopy1_isProcessing_auto){
			APMUtils.nodejsLogger.info(loggerDispStr + "updateTransmitCopy4Auto() : workingCopy1_isProcessing_auto  :if block");
			workingCopy1_isProcessing_auto = false;
			for(String patternStr: autoPatternTable.keySet()){				
				// Every key of autoPatternTable is expected to have an entry here and in
				// UPMTblTC_AUTO, as updateTables4Auto creates. Removing and then putting a new
				// entry gives the next cycle an empty one.
				NodeURLPatternData upd = UPDTblWC2_AUTO.remove(patternStr);
				UPDTblWC2_AUTO.put(patternStr, new NodeURLPatternData(patternStr,nodePropsManager));
				if(upd.modified){
					 NodeURLPatternMeasure upmeasure = UPMTblTC_AUTO.get(patternStr);
					 upmeasure.update(upd, summaryDetails,true);
					 // Removing the counter restarts the run of unmodified drains.
					 unModifiedPatterns.remove(patternStr);
					 upd = null;
				}else{
					upd = null;
					// Example: a pattern left unmodified for three drains in a row reaches a count
					// of 3.
					Integer size = unModifiedPatterns.get(patternStr);
					if(size != null){
						size = size + 1;
					 unModifiedPatterns.put(patternStr, size);
					}
					else{
						unModifiedPatterns.put(patternStr, new Integer(1));
					}
				}
			}
		}else{		
			workingCopy1_isProcessing_auto = true;
			for(String patternStr: autoPatternTable.keySet()){				
				// Copy 1 is drained here because the flag was false, which means writers had been
				// filling copy 1.
				NodeURLPatternData upd = UPDTblWC1_AUTO.remove(patternStr);
				UPDTblWC1_AUTO.put(patternStr, new NodeURLPatternData(patternStr,nodePropsManager));
				if(upd.modified){
					 NodeURLPatternMeasure upmeasure = UPMTblTC_AUTO.get(patternStr);
					 upmeasure.update(upd, summaryDetails,true);
					 unModifiedPatterns.remove(patternStr);
					 upd = null;
				}else{
					upd = null;
					Integer size = unModifiedPatterns.get(patternStr);
					if(size != null){
						size = size + 1;
					 unModifiedPatterns.put(patternStr, size);
					}
					else{
						unModifiedPatterns.put(patternStr, new Integer(1));						
					}
				}
			}
		}
		
		summaryDetails = null;
	}
	/**
	 * Manual counterpart of updateTransmitCopy4Auto, with the same swap and drain. It passes false
	 * to update and keeps no unmodified counts, so cleanupDeadPatterns never removes manual
	 * patterns.
	 */
	public void updateTransmitCopy4Manual(){
		NodeURLPatternMeasure summaryDetails = UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
		APMUtils.nodejsLogger.info(loggerDispStr + "updateTransmitCopy4Manual() : manualPatternTable : " + manualPatternTable);
		if(workingCopy1_isProcessing_manual){
			workingCopy1_isProcessing_manual = false;
			for(String patternStr: manualPatternTable.keySet()){				
				NodeURLPatternData upd = UPDTblWC2_MANUAL.remove(patternStr);
				UPDTblWC2_MANUAL.put(patternStr, new NodeURLPatternData(patternStr,nodePropsManager));
				if(upd.modified){
					 NodeURLPatternMeasure upmeasure = UPMTblTC_MANUAL.get(patternStr);
					 upmeasure.update(upd, summaryDetails,false);
					 upd = null;
				}else{
					upd = null;
				}
			}
		}
		else{
			workingCopy1_isProcessing_manual = true;
			for(String patternStr: manualPatternTable.keySet()){				
				NodeURLPatternData upd = UPDTblWC1_MANUAL.remove(patternStr);
				UPDTblWC1_MANUAL.put(patternStr, new NodeURLPatternData(patternStr,nodePropsManager));
				if(upd.modified){
					 NodeURLPatternMeasure upmeasure = UPMTblTC_MANUAL.get(patternStr);
					 upmeasure.update(upd, summaryDetails,false);
					 upd = null;
				}else{
					upd = null;
				}
			}
		}
	}
	
	/**
	 * Ensures every auto pattern has an entry in both working copies and a measure in the transmit
	 * table. Existing entries are kept, so repeated calls add nothing.
	 */
	public void updateTables4Auto(){
		Enumeration enum1 = autoPatternTable.keys();
		String key = null;
		
		while(enum1.hasMoreElements()){
			key = (String)enum1.nextElement();
			updateTblWC4Auto(key,null);
			updateTblTC4Auto(key, null);
			key = null;
		}
		
	}
	/**
	 * Installs a fresh summary measure, dropping the previous one and its accumulated values.
	 * Transmit calls read it under SUMMARY_PATTERN and get null before the first call.
	 */
	public void updateTables4Summary(){
			
			NodeURLPatternMeasure summaryDetails =  new NodeURLPatternMeasure(nodePropsManager);
			UPMTblTC_SUMMARY.put("SUMMARY_PATTERN", summaryDetails);
			summaryDetails = null;
	}
	
	/**
	 * Creates an entry in each auto working copy only where the key is missing, so after this call
	 * both copies hold the pattern.
	 */
	private void updateTblWC4Auto(String key, String value){
		
		NodeURLPatternData data = UPDTblWC1_AUTO.get(key);
		NodeURLPatternData data2 = UPDTblWC2_AUTO.get(key);
		NodeURLPatternData addData;
		if(data==null){
			addData = new NodeURLPatternData(key,nodePropsManager);			
			UPDTblWC1_AUTO.put(key,addData);
		}
		if(data2==null){
			addData = new NodeURLPatternData(key,nodePropsManager);			
			UPDTblWC2_AUTO.put(key,addData);
		}
		addData = null;
		data = null;
		data2 = null;
	}
	
	/**
	 * Adds a measure only when the pattern has none, so values accumulated so far are kept.
	 */
	private void updateTblTC4Auto(String key, String value){
		NodeURLPatternMeasure measure = UPMTblTC_AUTO.get(key);
		NodeURLPatternMeasure  addMeasure;
		if(measure==null){
			addMeasure = new NodeURLPatternMeasure(key,nodePropsManager);			
			UPMTblTC_AUTO.put(key,addMeasure);
		}
		addMeasure = null;
		measure = null;
	}
	/**
	 * Manual counterpart of updateTables4Auto.
	 */
	public void updateTables4Manual(){
		Enumeration enum1 = manualPatternTable.keys();
		String key = null;
		
		while(enum1.hasMoreElements()){
			key = (String)enum1.nextElement();
			updateTblWC4Manual(key,null);
			updateTblTC4Manual(key, null);
			key = null;
		}
		
	}
	/**
	 * Adds a manual measure only when missing, so accumulated values survive repeated calls.
	 */
	private void updateTblTC4Manual(String key, String value){
		NodeURLPatternMeasure measure = UPMTblTC_MANUAL.get(key);
		NodeURLPatternMeasure  addMeasure;
		if(measure==null){
			addMeasure = new NodeURLPatternMeasure(key,nodePropsManager);			
			UPMTblTC_MANUAL.put(key,addMeasure);
		}
		addMeasure = null;
		measure = null;
	}
	
	/**
	 * Fills the key into whichever manual working copies lack it and leaves existing entries as
	 * they are.
	 */
	private void updateTblWC4Manual(String key, String value){
		
		NodeURLPatternData data = UPDTblWC1_MANUAL.get(key);
		NodeURLPatternData data2 = UPDTblWC2_MANUAL.get(key);
		NodeURLPatternData addData;
		if(data==null){
			addData = new NodeURLPatternData(key,nodePropsManager);			
			UPDTblWC1_MANUAL.put(key,addData);
		}
		if(data2==null){
			addData = new NodeURLPatternData(key,nodePropsManager);			
			UPDTblWC2_MANUAL.put(key,addData);
		}
		addData = null;
		data = null;
		data2 = null;
	}
	
	
	/**
	 * Removes one auto pattern from the pattern table, both working copies and the transmit table;
	 * its unModifiedPatterns counter is left unchanged here.
	 */
	private void removeAutoPatternData(String pattern){
        autoPatternTable.remove(pattern);		
		UPDTblWC1_AUTO.remove(pattern);
		UPDTblWC2_AUTO.remove(pattern);
		UPMTblTC_AUTO.remove(pattern);
	}
	
	/**
	 * Removes one manual pattern from the pattern table and all three manual data tables.
	 */
	private void removeManualPatternData(String pattern){
		manualPatternTable.remove(pattern);
		UPDTblWC1_MANUAL.remove(pattern);
		UPDTblWC2_MANUAL.remove(pattern);
		UPMTblTC_MANUAL.remove(pattern);
	}
	
	public long getRASwitchOverCutoff(){
		return nodePropsManager.RASwitchOverCutoff;
	}
	
	/**
	 * Collects measure tables keyed by pattern for the auto set (NodeTransTest) or the manual set
	 * (KNodeTransTest); any other type returns an empty table. With clearData true each measure
	 * table is only fetched and the returned table is empty. Any exception is logged and the
	 * method returns an empty table if it fails before the final clone.
	 */
	public Hashtable getMeasures(boolean clearData, String transactionType){
		
		 Hashtable mainMeasureHT = new Hashtable();
		 try{
			 ArrayList sortedTopPatternList = null;
			 Hashtable mainHT = new Hashtable();
			 sortedTopPatternList = null;
		    int patternCount = 0;
		    
		    // The cap applies only to the auto set. When there are more auto patterns than
		    // getMaxLimit4AutoGroupedURL, only the top ones are reported and the measure tables of
		    // the rest are cleared.
		    if(transactionType.equals("NodeTransTest")){
		    	
			    if(autoPatternTable.size() > nodePropsManager.getMaxLimit4AutoGroupedURL()){
			    	if(clearData){
			    		Enumeration enum1 = autoPatternTable.keys();
						String thisPattern = null;
						
						NodeURLPatternMeasure tcUPM = null;
						while(enum1.hasMoreElements()){
							thisPattern = (String)enum1.nextElement();		
							tcUPM = (NodeURLPatternMeasure) getUPMTablesAutoTC().get(thisPattern);
							if(tcUPM != null){
								Hashtable phtMeasures = tcUPM.getMeasureTbl();
								phtMeasures = null;
							}
						}
			    	}else{
			    	
						// Splits every auto pattern into error patterns and the rest, each keyed
						// to its average response time. Every key must have a measure in
						// UPMTblTC_AUTO.
						Enumeration enum1 = autoPatternTable.keys();
						String thisPattern = null;
						double avgRespTime = 0.0;
						Hashtable validMeasures = new Hashtable();
						Hashtable errorMeasures = new Hashtable();
						NodeURLPatternMeasure tcUPM = null;
						APMUtils.nodejsLogger.info("{} Deciding Top 'N' Patterns from the pattern list of {}", loggerDispStr, autoPatternTable.size());
						while(enum1.hasMoreElements()){
							thisPattern = (String)enum1.nextElement();		
							tcUPM = (NodeURLPatternMeasure) getUPMTablesAutoTC().get(thisPattern);
							boolean errorURLExists = tcUPM.isErrorURLExists();
							avgRespTime = tcUPM.getAverageResponseTime();
							if(errorURLExists){
								
								errorMeasures.put(thisPattern, avgRespTime); 
							}else{
								validMeasures.put(thisPattern, avgRespTime);
							}
						}
						
						ArrayList errorList = new ArrayList(errorMeasures.entrySet());
						sortedTopPatternList = new ArrayList(validMeasures.entrySet());
						
						// Sorts by descending average response time, so the slowest error patterns
						// come first.
						Collections.sort(errorList, new Comparator() {
						  public int compare(Object o1, Object o2) {
						         Map.Entry e1 = (Map.Entry) o1;
						         Map.Entry e2 = (Map.Entry) o2;
						         Double v1 = (Double) e1.getValue();
						         Double v2 = (Double) e2.getValue();
						         return v2.compareTo(v1);
						  }
						});
						
						APMUtils.nodejsLogger.warn("{} No.of Patterns with Error URLs - {}", loggerDispStr, errorList);
						
						int errorListSize = errorList.size();
						// When the error patterns alone reach the cap, the valid list is left in
						// hash order.
						if(errorListSize>= nodePropsManager.getMaxLimit4AutoGroupedURL()){
							APMUtils.nodejsLogger.warn("No.of Patterns with Error URLs MaxLimit = {}  is reached, So discarding remaining Gropued URLs", loggerDispStr, nodePropsManager.getMaxLimit4AutoGroupedURL());
						}else {
							 //Descending order of values
							 Collections.sort(sortedTopPatternList, new Comparator() {
								  public int compare(Object o1, Object o2) {
								         Map.Entry e1 = (Map.Entry) o1;
								         Map.Entry e2 = (Map.Entry) o2;
								         Double v1 = (Double) e1.getValue();
								         Double v2 = (Double) e2.getValue();
								         return v2.compareTo(v1);
								  }
								});
	
								APMUtils.nodejsLogger.warn("{} Grouped URL's are sorted based on the avg.response time. Sorted list is : {}", loggerDispStr, sortedTopPatternList);
					         										
						}					
						// Error patterns are taken first and valid ones after them. Once
						// patternCount reaches the cap, each later pattern has its measure table
						// cleared instead of reported. Example: with cap 3, error e1 (200) and
						// valid v1 (500), v2 (100), v3 (300), v4 (50), e1, v1 and v3 are reported
						// and v2 and v4 are cleared.
						boolean deleteRestOfData = false;
						NodeURLPatternMeasure upmeasure = null;
						
								
						 for (int i = 0; i <errorListSize; i++) {
						 	thisPattern = (String)((Map.Entry) (errorList.get(i))).getKey();
						 	upmeasure = (NodeURLPatternMeasure) getUPMTablesAutoTC().get(thisPattern);
						
						    if(upmeasure!=null){
						    	Hashtable phtMeasures = null;
						    	phtMeasures = upmeasure.getMeasureTbl();		
						    	if(deleteRestOfData){	
						    		try{
						    			phtMeasures.clear();
						    			phtMeasures = null;
							    	}catch(Exception e){
							    		APMUtils.nodejsLogger.warn("{} exception while getting cloneCopy", loggerDispStr);
							    	}		    	    
						        }else{
									// A null measure table is logged and does not use a slot.
									if(phtMeasures != null){
										mainHT.put(thisPattern, phtMeasures);
										patternCount++;
									    
									}else APMUtils.nodejsLogger.info("{} , {} -> No data to trasmit.......", loggerDispStr, thisPattern);
						        }
						    }
						    // The check comes after each pattern, so the pattern that reaches the
						    // cap is still included.
						    if(patternCount>= nodePropsManager.getMaxLimit4AutoGroupedURL()) deleteRestOfData = true;
						 }
						
						 int topSize = sortedTopPatternList.size();
						 for (int i = 0; i <topSize; i++) {
						 	thisPattern = (String)((Map.Entry) (sortedTopPatternList.get(i))).getKey();
						 	upmeasure = (NodeURLPatternMeasure) getUPMTablesAutoTC().get(thisPattern);
						    if(upmeasure != null){
						    	Hashtable phtMeasures = upmeasure.getMeasureTbl();
						    	if(deleteRestOfData){
						    		try{
						    			phtMeasures.clear();
						    			phtMeasures = null;
							    	}catch(Exception e){
							    		APMUtils.nodejsLogger.warn("{} exception while getting cloneCopy", loggerDispStr);
							    	}		    	        
						        }else{
									if(phtMeasures != null){
										mainHT.put(thisPattern, phtMeasures);
										patternCount++;
									}else APMUtils.nodejsLogger.info("{} {} -> No data to trasmit.......", loggerDispStr, thisPattern);
						        }
						    }
						    if(patternCount>= nodePropsManager.getMaxLimit4AutoGroupedURL()) deleteRestOfData = true;
						}
					   errorList = null;
						
			    	}
			    	// The summary is added next to the pattern tables only when not clearing, and
			    	// it does not count toward the cap.
			    	NodeURLPatternMeasure upmeasure = UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
			    	if(upmeasure != null){
					    Hashtable phtMeasures = upmeasure.getSummaryMeasures();
					    if(clearData){
					    	// summary is not collected while clearing
					    }else{					    	
						    if(phtMeasures != null){
						    	mainHT.put("SUMMARY_PATTERN", phtMeasures);
						        APMUtils.nodejsLogger.info("{} Included summary about total transactions", loggerDispStr);
					        }else APMUtils.nodejsLogger.info("{} {} -> No data to trasmit.......", loggerDispStr, "SUMMARY_PATTERN");
					    }
			    	}
				}else{
			    	// Within the cap, every auto pattern that has a measure table is reported.
			    	Enumeration enum1 = autoPatternTable.keys();
			    	String thisPattern = null;
					NodeURLPatternMeasure upmeasure = null;
					while(enum1.hasMoreElements()){
						thisPattern = (String)enum1.nextElement();	
						upmeasure = (NodeURLPatternMeasure) getUPMTablesAutoTC().get(thisPattern);
						
					    if(upmeasure!=null){
					    	Hashtable phtMeasures = upmeasure.getMeasureTbl();
					    	if(clearData){
					    		// measures are only fetched while clearing
					    	}	
					        else{			        
								if(phtMeasures != null){
									mainHT.put(thisPattern, phtMeasures);
								}else APMUtils.nodejsLogger.info("{} {} -> No data to trasmit.......", loggerDispStr, thisPattern);		    	    
					        }
					    }else{
					    	APMUtils.nodejsLogger.warn("{} Mismatch between current pattern list and pattern measure data. No data found for pattern : {}", loggerDispStr, thisPattern);
					    }					
					}		
					upmeasure = (NodeURLPatternMeasure) UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
					if(upmeasure != null){
					    Hashtable phtMeasures = upmeasure.getSummaryMeasures();
					    if(clearData){
					    	// summary is not collected while clearing
					    }else{					    	
						    if(phtMeasures != null){
						        mainHT.put("SUMMARY_PATTERN", phtMeasures);
						        APMUtils.nodejsLogger.info("Included summary about total transactions", loggerDispStr);
					        }else APMUtils.nodejsLogger.info("{} {} -> No data to trasmit.......", loggerDispStr, "SUMMARY_PATTERN");
					    }
					}
				}
		    }else if(transactionType.equals("KNodeTransTest")){
		    	// Manual patterns are already limited when they are added, so all of them are
		    	// reported without ranking and without a summary.
		    	Enumeration enum1 = manualPatternTable.keys();
		    	String thisPattern = null;
				NodeURLPatternMeasure upmeasure = null;
				while(enum1.hasMoreElements()){
					thisPattern = (String)enum1.nextElement();	
					upmeasure = (NodeURLPatternMeasure) getUPMTablesManualTC().get(thisPattern);		
				    if(upmeasure!=null){
				    	Hashtable phtMeasures = upmeasure.getMeasureTbl();
				    	if(clearData){
				    		// measures are only fetched while clearing
				    	}	
				        else{ if(phtMeasures != null){
								mainHT.put(thisPattern, phtMeasures);
							}else APMUtils.nodejsLogger.info("{} {} -> No data to trasmit.......", loggerDispStr, thisPattern);		    	    
				        }
				    }else{
				    	APMUtils.nodejsLogger.warn("{} Mismatch between current pattern list and pattern measure data. No data found for pattern : {}", loggerDispStr, thisPattern);
				    }					
				}				
		    }
		    // Hashtable.clone copies the mappings into a new table, so clearing mainHT below
		    // leaves the returned table intact.
		    if(!clearData){
			    APMUtils.nodejsLogger.trace("{} mainMeasureHT : {}", loggerDispStr, mainHT);
				mainMeasureHT = (Hashtable)mainHT.clone();
		    }
		    if(mainHT != null){
		    	mainHT.clear();
		    	mainHT = null;
		    }
		    // Set only on the capped path when not clearing. getMeasureTbl is called for the valid
		    // patterns from index patternCount to the end, and its result is discarded.
		    if(sortedTopPatternList!= null){
		    	if(patternCount<sortedTopPatternList.size()){
		    		NodeURLPatternMeasure upmeasure = null;
					String thisPattern = null;
					for (int i = patternCount; i <sortedTopPatternList.size(); i++) {
					 	thisPattern = (String)((Map.Entry) (sortedTopPatternList.get(i))).getKey();
					 	upmeasure = (NodeURLPatternMeasure) getUPMTablesAutoTC().get(thisPattern);
					    if(upmeasure!=null){
					    	upmeasure.getMeasureTbl();
					    }
					}
		    	}
		    	sortedTopPatternList = null;
		    }
	 	}catch(Exception e){
	 		// Once here, the returned table holds whatever the clone step produced, or stays empty
	 		// if the failure came earlier.
	 		APMUtils.nodejsLogger.warn("{} Exception sending data back to agent. {}", loggerDispStr, e);
	 	}
		return mainMeasureHT;
	}
	
	/**
	 * Sets the URL segment count from text, using 3 for zero, negative or non-numeric input. Any
	 * change to the level drops all auto pattern data. Examples: 0 becomes 3, abc becomes 3, and 5
	 * changes nothing when the level is already 5.
	 */
	public void setNoOfURLSegments(String urlLevelString){
		int existingURLLevel = nodePropsManager.getURLLevel();
		boolean urlLevelUpdated = false;
		try{
			int currentRequestedURLLevel = Integer.parseInt(urlLevelString);    	
	        if (currentRequestedURLLevel <= 0) {
	        	currentRequestedURLLevel = 3;
	        }
			if(existingURLLevel != currentRequestedURLLevel){
				nodePropsManager.setURLLevel(currentRequestedURLLevel);
				urlLevelUpdated = true;
			}
		}catch(NumberFormatException numberFormatException) {
			if(existingURLLevel != 3){
				nodePropsManager.setURLLevel(3);
				urlLevelUpdated = true;
			}
		}
		if(urlLevelUpdated){
           removeAutoPatternData(nodePropsManager.getURLLevel());
		}
	}
	
	/**
	 * The URL level has impact on the auto built patterns, so this method removes all the auto pattern data
	 * whenever the URL level is changed.
	 * @param urlLevel the new URL level
	 */
	private void removeAutoPatternData(int urlLevel){
		// Iterates over a clone because each removal deletes from autoPatternTable.
		Hashtable patternHT = (Hashtable)autoPatternTable.clone();
		Enumeration enum1 = patternHT.keys();
		while(enum1.hasMoreElements()){
			String pattern = (String)enum1.nextElement();
			removeAutoPatternData(pattern);
		}	
	}
	
	
	/**
	 * Empties every auto, manual and summary table and then installs a new summary measure. The
	 * working and transmit tables are replaced with new instances, so a reference taken earlier
	 * from getUPDTblWC points to an emptied table this manager no longer reads. unModifiedPatterns
	 * and both working-copy flags keep their values.
	 */
	public void clearStoredData(){
		UPDTblWC1_AUTO.clear();
        UPDTblWC2_AUTO.clear();
        UPMTblTC_AUTO.clear();	
        UPDTblWC1_AUTO = new Hashtable<String, NodeURLPatternData>();
		UPDTblWC2_AUTO = new Hashtable<String, NodeURLPatternData>();
		UPMTblTC_AUTO = new Hashtable<String, NodeURLPatternMeasure>();
		autoPatternTable.clear();
		UPDTblWC1_MANUAL.clear();
		UPDTblWC2_MANUAL.clear();
		UPMTblTC_MANUAL.clear();
		UPDTblWC1_MANUAL = new Hashtable<String, NodeURLPatternData>();
		UPDTblWC2_MANUAL = new Hashtable<String, NodeURLPatternData>();
		UPMTblTC_MANUAL = new Hashtable<String, NodeURLPatternMeasure>();
		manualPatternTable.clear();	
		
		// Clearing first and then calling updateTables4Summary leaves exactly one fresh summary
		// entry.
		UPMTblTC_SUMMARY.clear();
		updateTables4Summary();
	}
	/** 
	 * Clears the stored auto pattern data.
	 */
	public void clearStoredDataForBusinessTransTest(){
		// As in clearStoredData, the auto tables are replaced, so earlier references from
		// getUPDTblWC are detached; the summary and unModifiedPatterns are kept.
		UPDTblWC1_AUTO.clear();
        UPDTblWC2_AUTO.clear();
        UPMTblTC_AUTO.clear();	
        UPDTblWC1_AUTO = new Hashtable<String, NodeURLPatternData>();
		UPDTblWC2_AUTO = new Hashtable<String, NodeURLPatternData>();
		UPMTblTC_AUTO = new Hashtable<String, NodeURLPatternMeasure>();
		autoPatternTable.clear();
	}
	
	/**
	 * Clears the stored manual pattern data.
	 */
	public void clearStoredDataForKbusinessTransTest(){
		// Replaces the manual tables with new instances and empties manualPatternTable in place.
		UPDTblWC1_MANUAL.clear();
		UPDTblWC2_MANUAL.clear();
		UPMTblTC_MANUAL.clear();
		UPDTblWC1_MANUAL = new Hashtable<String, NodeURLPatternData>();
		UPDTblWC2_MANUAL = new Hashtable<String, NodeURLPatternData>();
		UPMTblTC_MANUAL = new Hashtable<String, NodeURLPatternMeasure>();
		manualPatternTable.clear();
	}
		/**
	 * Removes the auto patterns which have not been updated for twice the measure period
	 * @param duration reporting interval
	 */
	public void cleanupDeadPatterns(long duration){
		// Nothing happens until more than twice the measure period has passed since the current
		// window began, and only then does the window restart.
		if( unModifiedPatterns != null && unModifiedPatterns.size()> 0){
		    long currentTime = APMUtils.getTimeStamp();
		    long diffTime =  currentTime - lastCleanUpTime;
		    long timeLimit = 2L * nodePropsManager.getEgMeasPeriod();
		    if(diffTime> timeLimit){
		    	// Gives the number of reporting intervals in two measure periods, which is the run
		    	// of unmodified drains at which a pattern is dropped; duration must not be zero.
		    	// Example: period 300000 and duration 60000 give timeLimit 600000 and size 10.
		    	int size = (int)(timeLimit/duration);
		    	Iterator iter = unModifiedPatterns.keySet().iterator();
		    	while(iter.hasNext()){
		    		String patternStr = (String)iter.next();
		    		Integer count = unModifiedPatterns.get(patternStr);
		    		if(count.intValue() >= size)
		    		{
		    			this.removeAutoPatternData(patternStr);
		    			// Removing through the iterator keeps the keySet iteration valid while
		    			// entries are deleted.
		    			iter.remove();
		    			APMUtils.nodejsLogger.warn("{} Since the pattern {} is not active, so removed", loggerDispStr, patternStr);
		    		}
		    	}
		    	lastCleanUpTime = currentTime;
		    }
		}
	}
}
