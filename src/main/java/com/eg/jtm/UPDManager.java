/*
 * Keeps per-URL-pattern request data for two pattern sets, auto-grouped (autoPatternTable) and
 * manually configured (manualPatternTable). Each set has two alternating working tables of
 * URLPatternData and one table of URLPatternMeasure, and there is one shared summary measure.
 * Collectors write into the table returned by getUPDTblWC; updateTransmitCopy4Auto/Manual switch
 * collectors to the other table and fold the one just left into the measure tables. getMeasures
 * then hands those measure tables out, capping and ranking auto patterns when there are more than
 * the configured limit. Auto patterns that go unmodified across swaps are counted and later purged
 * by cleanupDeadPatterns; no locking is shown around this shared state.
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

/**
 * The pattern tables must be kept in step by calling updateTables4Auto or updateTables4Manual
 * after keys are added, because the transmit and measure steps look up each key in every table.
 */
public final class UPDManager { 
	/**
	 * Double-buffered working copies for auto patterns: while collectors fill one, the other is
	 * the one harvested on the next swap.
	 */
	private Hashtable<String,URLPatternData> UPDTblWC1_AUTO = new Hashtable<String,URLPatternData>();
	private Hashtable<String,URLPatternData> UPDTblWC2_AUTO = new Hashtable<String,URLPatternData>();
	/**
	 * Accumulated measures per auto pattern, filled from harvested working copies and read by
	 * getMeasures.
	 */
	private Hashtable<String,URLPatternMeasure> UPMTblTC_AUTO = new Hashtable<String,URLPatternMeasure>();
	/**
	 * When false, getUPDTblWC hands out WC1 and the next updateTransmitCopy4Auto harvests WC1;
	 * when true, the same holds for WC2.
	 */
	private boolean workingCopy1_isProcessing_auto= false;
	
	private Hashtable<String,URLPatternData> UPDTblWC1_MANUAL = new Hashtable<String,URLPatternData>();
	private Hashtable<String,URLPatternData> UPDTblWC2_MANUAL = new Hashtable<String,URLPatternData>();
	private Hashtable<String,URLPatternMeasure> UPMTblTC_MANUAL = new Hashtable<String,URLPatternMeasure>();
	private boolean workingCopy1_isProcessing_manual= false;
	
	/**
	 * Holds at most one element, the raw filter string last applied, so an identical repeat can be
	 * skipped.
	 */
	private ArrayList previousAutoFilteredPatternList=new ArrayList();
	private ArrayList previousManualFilteredPatternList=new ArrayList();
	/**
	 * Manual pattern key to its value, rebuilt by updateKeyPatternData; its keys decide which
	 * manual tables have entries.
	 */
	public Hashtable<String,String> manualPatternTable = new Hashtable<String,String>();
	/**
	 * Its keys decide which auto patterns get working and measure entries once updateTables4Auto
	 * runs.
	 */
	public Hashtable<String,String> autoPatternTable = new Hashtable<String,String>();
	
	/**
	 * Single entry under "SUMMARY_PATTERN", passed to every per-pattern update and sent alongside
	 * auto measures.
	 */
	private Hashtable<String,URLPatternMeasure> UPMTblTC_SUMMARY = new Hashtable<String,URLPatternMeasure>();
	
	//for clearing up the dead patterns
	private Hashtable<String,Integer> unModifiedPatterns = new Hashtable<String,Integer>();
	/**
	 * Start of the current cleanup window; moved forward only when cleanupDeadPatterns runs a
	 * pass.
	 */
	private long lastCleanUpTime = System.currentTimeMillis();
	
	/**
	 * Starts true and is only ever assigned true, in updateKeyPatternData.
	 */
	private boolean isValidPattern = true;
	private static String loggerDispStr="[UPDManager]";
	//Property manager for helping getting to the props
	PropsManager propsManager = null;
	/**
	 * The summary entry is created here so that the transmit and getMeasures steps find
	 * "SUMMARY_PATTERN" from the first call.
	 */
	public UPDManager(PropsManager propsManager) {
		this.propsManager = propsManager; 
		updateTables4Summary();
	}
	
	/* URL Pattern update support methods */
	  public void updateKeyPatternData(String pairs) {
	    // Input is comma-separated "key:value" pairs, for example "a:1, b:2" giving list1 [a, b]
	    // and table1 {a=1, b=2}; a pair without ':' makes arr1[1] throw
	    // ArrayIndexOutOfBoundsException, which leaves the method.
	    String key = null; 
	    String value = null;
	    ArrayList list1 = new ArrayList();
	    Hashtable table1 = new Hashtable();
	    String arr0[] = null;
	    if((pairs != null)) {
	      // "none" in any letter case drops the whole manual set and its data instead of parsing.
	      if(pairs.equalsIgnoreCase("none")){
	        setValidPattern(false);
	      } else {
	        arr0 = pairs.split(",");
	        key = null;
	        value = null;
	        if(arr0.length != 0) {
	          for(String pair : arr0) {
	            String arr1[] = pair.split(":");
	            key = arr1[0].trim();
	            value = arr1[1].trim();
	            // list1 keeps input order and duplicates while table1 keeps the last value per
	            // key, so "a:1,a:2,b:3" with a limit of 2 stores a=2 twice, counts 2 and rejects
	            // b.
	            list1.add(key);
	            table1.put(key, value);
	          }
	          if(table1.size() > 0) {
	            isValidPattern = true;
	          }else {
	            setValidPattern(false);
	          }
	        }
	      }
	    }else {
	      setValidPattern(false);
	    }
	    if(isValidPattern == true) {
	      //clear the existing manual grouped patterns only when the given pattern is valid
	      Hashtable tempTable = (Hashtable)manualPatternTable.clone();
	      // Walks a clone because removeManualPatternData deletes from manualPatternTable during
	      // the walk.
	      Enumeration enum1 = tempTable.keys();
	      key = null;
	      value = null;
	      setValidPattern(true);
	      while (enum1.hasMoreElements()) {
	          key =  (String)enum1.nextElement(); 
	          removeManualPatternData(key);
	      }

	      // After every old key has been removed this starts at zero, so the first
	      // getMaxLimit4ManualGroupedURL pairs in input order are kept; for example a limit of 3
	      // with 5 pairs keeps 3 and logs 2 warnings.
	      int tempCount = manualPatternTable.size();
	      for(int i=0;i<list1.size();i++) {
	        key = (String)list1.get(i);
	        if(tempCount < propsManager.getMaxLimit4ManualGroupedURL()) {
	          value = (String)table1.get(key);
	          APMUtils.btmLogger.info ("{} Updating Key Pattern : {}  with its value : {} ", new Object[]{loggerDispStr, key, value});
	          manualPatternTable.put(key, value);
	          tempCount ++;
	        }   else {
	          APMUtils.btmLogger.warn ("{} Could not be added the Pattern {} Since max grouped URL limit is reached {} ", new Object[]{loggerDispStr, key, propsManager.getMaxLimit4ManualGroupedURL()});
	        }
	      }
	    }
	    // Runs on every path, creating missing working and measure entries for each surviving
	    // manual key; when the set was cleared it has nothing to do.
	    updateTables4Manual();
	    list1.clear();
	    list1 = null;
	    table1.clear();
	    table1 = null;
	  }

  /**
   * Only false has an effect: it empties the manual key table and all three manual data tables.
   */
  public void setValidPattern(boolean flag) {
    if(flag == false){
      manualPatternTable.clear();
      UPDTblWC1_MANUAL.clear();
      UPDTblWC2_MANUAL.clear();
      UPMTblTC_MANUAL.clear();
    }
  }
	
	/**
	 * "None" in any case or a blank string leaves the current list untouched; a null argument
	 * throws NullPointerException. Otherwise the list is replaced by trimmed comma-separated
	 * items, so "a, b" gives [a, b].
	 */
	public void updateAutoFilteredPatternsTbl(String filteredPatternList){
		if(filteredPatternList.equalsIgnoreCase("None")||filteredPatternList.trim().length()==0){
		}else if(previousAutoFilteredPatternList.contains(filteredPatternList)){
			APMUtils.btmLogger.info("{} Both current Filtered Pattern and Previous Filterd Patterns are Same",loggerDispStr);
		}
		else{
			// Replacement rather than merge: items from an earlier string are dropped.
			propsManager.autoFilteredPatternsList.clear();
			for(String pattern : filteredPatternList.split(",")) {
			  propsManager.autoFilteredPatternsList.add(pattern.trim());
			}
                        // Remembers the exact raw string; a later string that differs only in
                        // spacing is treated as new.
                        previousAutoFilteredPatternList.clear();
                        previousAutoFilteredPatternList.add(filteredPatternList);
		}
		
	}
	/**
	 * Same rules as updateAutoFilteredPatternsTbl, applied to the manual filter list in
	 * propsManager and its own remembered string.
	 */
	public void updateManualFilteredPatternsTbl(String filteredPatternList){
		if(filteredPatternList.equalsIgnoreCase("None")||filteredPatternList.trim().length()==0){
		}else if(previousManualFilteredPatternList.contains(filteredPatternList)){
			APMUtils.btmLogger.info("{} Both current Filtered Pattern and Previous Filterd Patterns are Same",loggerDispStr);
		}
		else{
			propsManager.manualFilteredPatternsList.clear();
			for(String pattern : filteredPatternList.split(",")) {
			  propsManager.manualFilteredPatternsList.add(pattern.trim());
			}
                        previousManualFilteredPatternList.clear();
                        previousManualFilteredPatternList.add(filteredPatternList);
		}
		
	}

	/**
	 * The returned table changes after every updateTransmitCopy call and is replaced by
	 * clearStoredData, so callers must fetch it again rather than cache it.
	 */
	public Hashtable getUPDTblWC(boolean isManual) {
		if(isManual) {
		return (workingCopy1_isProcessing_manual?UPDTblWC2_MANUAL:UPDTblWC1_MANUAL);
		} else { 
		return (workingCopy1_isProcessing_auto?UPDTblWC2_AUTO:UPDTblWC1_AUTO);
		}
	}
	
	private Hashtable getUPMTablesAutoTC() {
		return UPMTblTC_AUTO;
	}
	
	private Hashtable getUPMTablesManualTC() {
		return UPMTblTC_MANUAL;
	}

	/**
	 * Swaps the auto working copies, then harvests the table collectors were just using. Each key
	 * in autoPatternTable needs entries in both working tables and in UPMTblTC_AUTO, as set up by
	 * updateTables4Auto, or the lookups here return null.
	 */
	public void updateTransmitCopy4Auto() {
		URLPatternData urlPatternDataAuto=null;
		// Fetched once and passed with each pattern's data into URLPatternMeasure.update.
		URLPatternMeasure summaryMeasurePerPattern = (URLPatternMeasure)UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
		// The flag is flipped before harvesting so collectors move to WC1 while WC2 is drained.
		if(workingCopy1_isProcessing_auto) {
			workingCopy1_isProcessing_auto = false;
			for(String pattern : autoPatternTable.keySet()) {
				// Removing then putting a fresh URLPatternData detaches the harvested object, so
				// the entry starts empty for this table's next turn.
				urlPatternDataAuto = (URLPatternData)UPDTblWC2_AUTO.remove(pattern);
				UPDTblWC2_AUTO.put(pattern, new URLPatternData(pattern,propsManager));
				// Update measures only when there are requests for that pattern during last interval
				if(urlPatternDataAuto.modified) {
					((URLPatternMeasure)UPMTblTC_AUTO.get(pattern)).update(urlPatternDataAuto,summaryMeasurePerPattern,true);
					urlPatternDataAuto = null;
					// Any modified interval resets the idle count that cleanupDeadPatterns checks.
					unModifiedPatterns.remove(pattern);
				} else {
					urlPatternDataAuto = null;
					// Counts consecutive unmodified swaps: a pattern at 2 goes to 3, and one with
					// no entry starts at 1.
					Integer unModifiedPatternCount = (Integer)unModifiedPatterns.get(pattern);
					if(unModifiedPatternCount != null) {
						unModifiedPatternCount++;
						unModifiedPatterns.put(pattern,unModifiedPatternCount);
					} else {
						unModifiedPatterns.put(pattern,new Integer(1));
					}
				}
			}
		} else {
			// Mirror of the branch above with the tables reversed: collectors move to WC2 and WC1
			// is drained.
			workingCopy1_isProcessing_auto = true;
			for(String pattern : autoPatternTable.keySet()) {
				urlPatternDataAuto = (URLPatternData)UPDTblWC1_AUTO.remove(pattern);
				UPDTblWC1_AUTO.put(pattern, new URLPatternData(pattern,propsManager));
				// Update measures only when there are requests for that pattern during last interval
				if(urlPatternDataAuto.modified) {
					((URLPatternMeasure)UPMTblTC_AUTO.get(pattern)).update(urlPatternDataAuto,summaryMeasurePerPattern,true);
					urlPatternDataAuto = null;
					unModifiedPatterns.remove(pattern);
				} else {
					urlPatternDataAuto = null;
					Integer unModifiedPatternCount = (Integer)unModifiedPatterns.get(pattern);
					if(unModifiedPatternCount != null) {
						unModifiedPatternCount++;
						unModifiedPatterns.put(pattern,unModifiedPatternCount);
					} else {
						unModifiedPatterns.put(pattern,new Integer(1));
					}
				}
			}
		}
	}
	
	/**
	 * Same swap and harvest as the auto version, but update gets false and unmodified patterns are
	 * not counted, so cleanupDeadPatterns never removes manual patterns.
	 */
	public void updateTransmitCopy4Manual() {
		URLPatternData urlPatternDataManual=null;
		URLPatternMeasure summaryMeasurePerPattern = (URLPatternMeasure)UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
		if(workingCopy1_isProcessing_manual) {
			workingCopy1_isProcessing_manual = false;
			for(String pattern : manualPatternTable.keySet()) {
				urlPatternDataManual = (URLPatternData)UPDTblWC2_MANUAL.remove(pattern);
				UPDTblWC2_MANUAL.put(pattern, new URLPatternData(pattern,propsManager));
				// Update measures only when there are requests for that pattern during last interval
				if(urlPatternDataManual.modified) {
					((URLPatternMeasure)UPMTblTC_MANUAL.get(pattern)).update(urlPatternDataManual,summaryMeasurePerPattern,false);
					urlPatternDataManual = null;
				} else {
					urlPatternDataManual = null;					
				}
			}
		} else {
			workingCopy1_isProcessing_manual = true;
			for(String pattern : manualPatternTable.keySet()) {
				urlPatternDataManual = (URLPatternData)UPDTblWC1_MANUAL.remove(pattern);
				UPDTblWC1_MANUAL.put(pattern, new URLPatternData(pattern,propsManager));
				// Update measures only when there are requests for that pattern during last interval
				if(urlPatternDataManual.modified) {
					((URLPatternMeasure)UPMTblTC_MANUAL.get(pattern)).update(urlPatternDataManual,summaryMeasurePerPattern,false);
					urlPatternDataManual = null;					
				} else {
					urlPatternDataManual = null;
				}
			}
		}
	}
	
	/**
	 * Only fills gaps: existing working and measure entries are kept, so calling it again after
	 * adding keys leaves collected data in place.
	 */
	public void updateTables4Auto() {
		Enumeration enum1 = autoPatternTable.keys();
		String key = null;
		while (enum1.hasMoreElements()) {
			key =  (String)enum1.nextElement(); //get the key pattern
			updateTblWC4Auto(key,null);
			updateTblTC4Auto(key,null);
		}
	}
	
	/**
	 * Replaces the summary with a fresh measure, discarding whatever the previous one had
	 * accumulated.
	 */
	public void updateTables4Summary() {
		URLPatternMeasure summaryMeasurePerPattern = new URLPatternMeasure(propsManager);
		UPMTblTC_SUMMARY.put("SUMMARY_PATTERN",summaryMeasurePerPattern);
	}
	
	/**
	 * Each working table is checked on its own, so a key missing from only one of them is filled
	 * in there.
	 */
	private void updateTblWC4Auto(String key, String value)
	{
		if(((URLPatternData)UPDTblWC1_AUTO.get(key))==null)
		{
			URLPatternData urlPatternDataAuto = new URLPatternData(key,propsManager);
			UPDTblWC1_AUTO.put(key, urlPatternDataAuto);
			urlPatternDataAuto = null;
		}
		
		if(((URLPatternData)UPDTblWC2_AUTO.get(key))==null)
		{
			URLPatternData urlPatternDataAuto = new URLPatternData(key,propsManager);
			UPDTblWC2_AUTO.put(key, urlPatternDataAuto);
			urlPatternDataAuto = null;
		}
		
	}
	
	/**
	 * Creates a measure for the key only when none exists, keeping accumulated values.
	 */
	private void updateTblTC4Auto(String key, String value)
	{
		if(((URLPatternMeasure)UPMTblTC_AUTO.get(key))==null)
		{
			URLPatternMeasure urlPatternMeasureAuto = new URLPatternMeasure(key,propsManager);
			UPMTblTC_AUTO.put(key, urlPatternMeasureAuto);
			urlPatternMeasureAuto = null;
		}
	}
	
	
	
	/**
	 * Manual counterpart of updateTables4Auto, driven by the keys of manualPatternTable.
	 */
	public void updateTables4Manual() {
		Enumeration enum1 = manualPatternTable.keys();
		String key = null;
		while (enum1.hasMoreElements()) {
			key =  (String)enum1.nextElement(); //get the key pattern
			updateTblWC4Manual(key,null);
			updateTblTC4Manual(key,null);
		}
	}
	

	
	private void updateTblTC4Manual(String key, String value)
	{
		if(((URLPatternMeasure)UPMTblTC_MANUAL.get(key))==null)
		{
			URLPatternMeasure urlPatternMeasureManual = new URLPatternMeasure(key,propsManager);
			UPMTblTC_MANUAL.put(key, urlPatternMeasureManual);
			urlPatternMeasureManual = null;
		}
	}
	
	private void updateTblWC4Manual(String key, String value)
	{
		if(((URLPatternData)UPDTblWC1_MANUAL.get(key))==null)
		{
			URLPatternData urlPatternDataManual = new URLPatternData(key,propsManager);
			UPDTblWC1_MANUAL.put(key, urlPatternDataManual);
			urlPatternDataManual = null;
		}
		
		if(((URLPatternData)UPDTblWC2_MANUAL.get(key))==null)
		{
			URLPatternData urlPatternDataManual = new URLPatternData(key,propsManager);
			UPDTblWC2_MANUAL.put(key, urlPatternDataManual);
			urlPatternDataManual = null;
		}
	
	}
	
	/**
	 * Drops the pattern from the key table and all three auto data tables; its idle count in
	 * unModifiedPatterns is left to the caller.
	 */
	private void removeAutoPatternData(String pattern) {
		autoPatternTable.remove(pattern);
		UPDTblWC1_AUTO.remove(pattern);
		UPDTblWC2_AUTO.remove(pattern);
		UPMTblTC_AUTO.remove(pattern);
	}
	
	private void removeManualPatternData(String pattern) {
		manualPatternTable.remove(pattern);
		UPDTblWC1_MANUAL.remove(pattern);
		UPDTblWC2_MANUAL.remove(pattern);
		UPMTblTC_MANUAL.remove(pattern);
	}
	
	public long getRASwitchOverCutoff() {
		return propsManager.RASwitchOverCutoff;
	}
	
	/**
	 * Returns a shallow copy of pattern-to-measure-table entries for the given test type, or an
	 * empty table when isReset is true, when testType matches neither name, or when an exception
	 * occurs first.
	 */
	public Hashtable getMeasures(boolean isReset, String testType)
	{
		String patternKey=null;
		Hashtable mainMeasureHT = new Hashtable();
		Hashtable finalMeasuresHT = new Hashtable();
		ArrayList sortedList=null;
		Hashtable methodAggregationTbl = null;
		int patternCount=0,errorPatternCount=0;
		
		try {
			 // "BusinessTransTest" reads auto patterns and "KBusinessTransTest" reads manual ones;
			 // a null testType throws here and ends in the catch below.
			 if(testType.equals("BusinessTransTest"))
			 {
				 //Check for Auto Grouped Pattern Max Limit
		         if(this.autoPatternTable.size()>propsManager.getMaxLimit4AutoGroupedURL())  
		         {
		        	// With isReset each measure table is fetched through getMeasureTbl and the
		        	// result dropped, so nothing is added to mainMeasureHT.
		        	if(isReset) {
		        		//Get the Measures, only to reset it for the removed/not considered patterns.
		        		//Actually we dont want these measures to be sent to backend
					   Enumeration enum1 = this.autoPatternTable.keys();
					   String key = null;
					   URLPatternMeasure measures = null;
					   while (enum1.hasMoreElements()) {
							key =  (String)enum1.nextElement(); 
							measures = (URLPatternMeasure)getUPMTablesAutoTC().get(key);
							if(measures!=null) {
								methodAggregationTbl = measures.getMeasureTbl();							
								methodAggregationTbl = null;
							}
					 }
		        	} else {
					// Over the limit, patterns are split into those with error URLs and the rest,
					// each keyed to its average response time for ranking.
					Enumeration enum1 = this.autoPatternTable.keys();
					Hashtable sortingTable1=new Hashtable();
					Hashtable sortingTable2=new Hashtable();
					String key = null;
					URLPatternMeasure measures = null;
					APMUtils.btmLogger.info ("{} Deciding Top 'N' Patterns from the pattern list of {}", loggerDispStr, this.autoPatternTable.size());
					while (enum1.hasMoreElements()) {
						key =  (String)enum1.nextElement(); 
						measures = (URLPatternMeasure)getUPMTablesAutoTC().get(key);	
						// Every auto key is assumed to have a measure here; a missing one throws
						// and ends in the catch.
						boolean isErrorURLExist = measures.isErrorURLExists();
						double avgRespTime = measures.getAverageResponseTime();
						if(isErrorURLExist) {
							sortingTable1.put(key, avgRespTime);
						} else {
						sortingTable2.put(key, avgRespTime);
						}
						isErrorURLExist = false;
						key = null;
					}
					// Both lists are ranked by average response time, highest first, and error
					// patterns are taken before the others.
					ArrayList<Map.Entry<String, Double>> errorPatterDescList  =  new ArrayList<Map.Entry<String, Double>>(sortingTable1.entrySet());
					ArrayList<Map.Entry<String, Double>> successPatterDescList  =  new ArrayList<Map.Entry<String, Double>>(sortingTable2.entrySet());
					// Kept for the step after transmission, which walks this list from index
					// patternCount onward.
					sortedList = successPatterDescList;
					Collections.sort(errorPatterDescList,	new Comparator() {
						public int compare(Object o1, Object o2) {
						Map.Entry obj1 = (Map.Entry) o1;
						Map.Entry obj2 = (Map.Entry) o2;
						Double val1 = (Double) obj1.getValue();
						Double val2 = (Double) obj2.getValue();
						return val2.compareTo(val1);
						}
					});
				APMUtils.btmLogger.warn ("{} No. of Patterns with Error URLs - {} ", loggerDispStr, errorPatterDescList);
				// Example with a limit of 3: errors {e1=500, e2=200} and others {s1=100, s2=900,
				// s3=300} give order e1, e2, then s2, s3, s1; e1, e2 and s2 are sent and s3 and s1
				// have their fetched tables cleared.
				errorPatternCount = errorPatterDescList.size();
				int maxLimit = propsManager.getMaxLimit4AutoGroupedURL();
				// When error patterns alone reach the limit the other list stays unsorted, since
				// the loops below can add none of it.
				if(errorPatternCount >=maxLimit) {
					APMUtils.btmLogger.warn ("{} No. of Patterns with Error URLs MaxLimit {}  is reached, So discarding remaining Gropued URLs",
						loggerDispStr, maxLimit);
				}else {
					Collections.sort(successPatterDescList,	new Comparator() {
		
						public int compare(Object o1, Object o2) {
		
								Map.Entry obj1 = (Map.Entry) o1;
								Map.Entry obj2 = (Map.Entry) o2;
								Double val1 = (Double) obj1.getValue();
								Double val2 = (Double) obj2.getValue();
		
								return val2.compareTo(val1);
						}
					});
					APMUtils.btmLogger.warn ("{} Grouped URL's are sorted based on the avg.response time. Sorted list is : {} ", loggerDispStr, successPatterDescList);
				}
				// Set once patternCount reaches the limit; from then on each remaining pattern's
				// fetched table is cleared instead of sent.
				boolean maxReached = false;
				for(int i=0;i<errorPatternCount;i++) {
				   Map.Entry<String, Double> entry = (Map.Entry<String, Double>)errorPatterDescList.get(i);
				   patternKey = (String)entry.getKey();
				   measures = (URLPatternMeasure)getUPMTablesAutoTC().get(patternKey);
				   if(measures!=null) {
					methodAggregationTbl = measures.getMeasureTbl();
					if(!maxReached) {
						if(methodAggregationTbl!=null) {
							mainMeasureHT.put(patternKey, methodAggregationTbl);
							patternCount += 1;
						} else {
							APMUtils.btmLogger.info ("{} {} -> No data to transmit.......", loggerDispStr, patternKey);
						}
					} else {
						try{methodAggregationTbl.clear();methodAggregationTbl=null;}catch(Exception e) {}
					}
				   }
				   // Checked after every entry; patterns whose table was null do not raise
				   // patternCount, so a later pattern can take their place.
				   if(patternCount>=propsManager.getMaxLimit4AutoGroupedURL()) {
				       maxReached = true;
				   }	
				}
				// Continues from the count the error loop left, so both loops together send at
				// most getMaxLimit4AutoGroupedURL patterns.
				int len = successPatterDescList.size();
				for(int i=0;i<len;i++) {
					   Map.Entry<String, Double> entry = (Map.Entry<String, Double>)successPatterDescList.get(i);
					   patternKey = (String)entry.getKey();
					   measures = (URLPatternMeasure)getUPMTablesAutoTC().get(patternKey);
					   if(measures!=null) {
						methodAggregationTbl = measures.getMeasureTbl();
						if(!maxReached) {
							if(methodAggregationTbl!=null) {
								mainMeasureHT.put(patternKey, methodAggregationTbl);
								patternCount += 1;
							} else {
								APMUtils.btmLogger.info ("{} {} -> No data to transmit.......", loggerDispStr, patternKey);
							}
						} else {
							try{methodAggregationTbl.clear();methodAggregationTbl=null;}catch(Exception e) {}
						}
					   }
					   if(patternCount>=propsManager.getMaxLimit4AutoGroupedURL()) {
						       maxReached = true;
					   }	
					}	
		        }
                //Get Summary Information
				URLPatternMeasure summaryMeasures = (URLPatternMeasure)UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
				// Added after the per-pattern entries whenever isReset is false, regardless of how
				// many patterns were cut.
				if(summaryMeasures!=null) {
					methodAggregationTbl = summaryMeasures.getSummaryMeasures();
					if(isReset) {
						//do nothing.
						methodAggregationTbl = null;
					} else {
					//Anyway send summary
						if(methodAggregationTbl!=null) {
							mainMeasureHT.put("SUMMARY_PATTERN", methodAggregationTbl);
							APMUtils.btmLogger.info ("{} Included summary about total transactions", loggerDispStr);
						} else {
							APMUtils.btmLogger.info ("{} {} -> No data to transmit.......", loggerDispStr, "SUMMARY_PATTERN");
						}
					}
				}
		        }
		        else 
                {
		           //Force Merging. i.e. Send everything....
					Enumeration enum3 = this.autoPatternTable.keys();
					String key = null;
					URLPatternMeasure measures = null;
					while (enum3.hasMoreElements()) {
							key =  (String)enum3.nextElement(); 
							measures = (URLPatternMeasure)getUPMTablesAutoTC().get(key);
							if(measures!=null) {
								methodAggregationTbl = measures.getMeasureTbl();							
								if(isReset) {
									methodAggregationTbl = null;
								} else {
									if(methodAggregationTbl!=null) {
										mainMeasureHT.put(key, methodAggregationTbl);
									} else {
						APMUtils.btmLogger.info ("{} {} -> No data to transmit.......", loggerDispStr, key);
				}
								}
							} else {
										APMUtils.btmLogger.info ("{} Mismatch between current pattern list and pattern measure data." +
						" No data found for pattern : {} ", loggerDispStr, key);
							}
						}
					
					
               
                 //Get Summary Information
					URLPatternMeasure summaryMeasures = (URLPatternMeasure)UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
					if(summaryMeasures!=null) {
						methodAggregationTbl = summaryMeasures.getSummaryMeasures();
						if(isReset) {
							//do nothing.
							methodAggregationTbl = null;
						} else {
							if(methodAggregationTbl!=null) {
								mainMeasureHT.put("SUMMARY_PATTERN", methodAggregationTbl);
								APMUtils.btmLogger.info ("{} Included summary about total transactions", loggerDispStr);
							} else {
								APMUtils.btmLogger.info ("{} {} -> No data to transmit.......", loggerDispStr, "SUMMARY_PATTERN");
							}
						}
					}
				
                }
			 }
			 else if(testType.equals("KBusinessTransTest"))
			 {
				// Manual patterns have no limit or ranking here and no summary entry is added.
				Enumeration enum3 = this.manualPatternTable.keys();
				String key = null;
				URLPatternMeasure measures = null;
				while (enum3.hasMoreElements()) {
						key =  (String)enum3.nextElement(); 
						measures = (URLPatternMeasure)getUPMTablesManualTC().get(key);
						if(measures!=null) {
							methodAggregationTbl = measures.getMeasureTbl();							
							if(isReset) {
								methodAggregationTbl = null;
							} else {
								if(methodAggregationTbl!=null) {
									mainMeasureHT.put(key, methodAggregationTbl);
								} else {
									APMUtils.btmLogger.info ("{} {} -> No data to transmit.......", loggerDispStr, key);
								}
							}
						} else {
							APMUtils.btmLogger.info ("{} Mismatch between current pattern list and pattern measure data." +
								" No data found for pattern : {} ", loggerDispStr, key);
						}
					}
			 }
			
			 // Only a non-reset call produces a result; a reset call still fetches every table but
			 // returns an empty map.
			 if(!isReset)
			 {
				APMUtils.btmLogger.trace ("{} mainMeasureHT : {}", loggerDispStr,mainMeasureHT);
				// The clone keeps the returned map intact when mainMeasureHT is cleared next; it
				// is shallow, so the values are the same tables the measures returned.
				finalMeasuresHT = (Hashtable)mainMeasureHT.clone();
			}
			 
			if(mainMeasureHT!=null) {mainMeasureHT.clear();mainMeasureHT=null;}
			// Reset the measures of the sorted patterns that were not transmitted
			if(sortedList!=null && patternCount<sortedList.size()) {
				// Walks the ranked non-error list from index patternCount and fetches each table
				// through getMeasureTbl, dropping the result.
				int len = sortedList.size();
				for(int k=patternCount;k < len; k++) {
						   Map.Entry<String, Double> entry = (Map.Entry<String, Double>)sortedList.get(k);
						   patternKey = (String)entry.getKey();
						   URLPatternMeasure measures = (URLPatternMeasure)getUPMTablesAutoTC().get(patternKey);
						   if(measures!=null) {
							methodAggregationTbl = measures.getMeasureTbl();	
							methodAggregationTbl = null;
					    }					   
				}
			}
		} catch(Exception e) {
			// Exceptions are logged and swallowed; the caller receives finalMeasuresHT as it
			// stands, empty unless the clone step was reached.
			APMUtils.btmLogger.warn ("{} Exception sending data back to agent. {}", loggerDispStr, e);
		}
		
		return finalMeasuresHT;
	}
	
	/**
	 * Sets the URL level from a string: "5" gives 5, "0" or "-2" give 3, and a non-numeric or null
	 * string also gives 3, since Integer.parseInt throws NumberFormatException for both.
	 */
	public void setNoOfURLSegments(String noOfSegments) {
		int urlLevel = propsManager.getURLLevel();
		int level = 0;
		int seg = 0;
		boolean flag=false;
			try {
				
				level = Integer.parseInt(noOfSegments);		
				seg = level >=1?level:3;
				
				if(urlLevel!=seg) {
					propsManager.setURLLevel(seg);
					flag = true;
				}
			}catch(NumberFormatException e) {
				// Falls back to level 3 and only marks a change when the level was not already 3.
				if(urlLevel!=3) {
					propsManager.setURLLevel(3);
					flag=true;
				}
			}
		if(flag) {
			// Any level change removes every auto pattern and all of its tables; the level
			// argument does not narrow which ones.
			removeAutoPatternData(propsManager.getURLLevel());
		}
	}
	
	/**
	 * Walks a clone of autoPatternTable because each removal deletes from it during the walk.
	 */
	private void removeAutoPatternData(int level) {
		Hashtable tempTable = (Hashtable)autoPatternTable.clone();
		Enumeration enum1 = tempTable.keys();
		String key = null;
		while (enum1.hasMoreElements()) {
			key =  (String)enum1.nextElement(); 
		
		removeAutoPatternData(key);
		}
		
	}
	
	/**
	 * Empties the old tables before replacing them, so references earlier handed out by
	 * getUPDTblWC are emptied as well as detached. Working-copy flags, filter lists and idle
	 * counts are left as they are.
	 */
	public void clearStoredData() {
		UPDTblWC1_AUTO.clear();
		UPDTblWC2_AUTO.clear();
		UPMTblTC_AUTO.clear();
		
		UPDTblWC1_AUTO = new Hashtable<String,URLPatternData>();
		UPDTblWC2_AUTO = new Hashtable<String,URLPatternData>();
		UPMTblTC_AUTO = new Hashtable<String,URLPatternMeasure>();		
		autoPatternTable.clear();
		
		UPDTblWC1_MANUAL.clear();
		UPDTblWC2_MANUAL.clear();
		UPMTblTC_MANUAL.clear();
		
		UPDTblWC1_MANUAL = new Hashtable<String,URLPatternData>();
		UPDTblWC2_MANUAL = new Hashtable<String,URLPatternData>();
		UPMTblTC_MANUAL = new Hashtable<String,URLPatternMeasure>();
		manualPatternTable.clear();
		
		// A fresh summary measure is installed so later transmit and getMeasures calls still find
		// "SUMMARY_PATTERN".
		UPMTblTC_SUMMARY.clear();
		updateTables4Summary();		
	} 
	
	/**
	 * Auto-only part of clearStoredData; manual tables and the summary keep their data.
	 */
	public void clearStoredDataForBusinessTransTest() {
		UPDTblWC1_AUTO.clear();
		UPDTblWC2_AUTO.clear();
		UPMTblTC_AUTO.clear();
		
		UPDTblWC1_AUTO = new Hashtable<String,URLPatternData>();
		UPDTblWC2_AUTO = new Hashtable<String,URLPatternData>();
		UPMTblTC_AUTO = new Hashtable<String,URLPatternMeasure>();		
		autoPatternTable.clear();
		
	}
	/**
	 * Manual-only part of clearStoredData; auto tables, idle counts and the summary keep their
	 * data.
	 */
	public void clearStoredDataForKbusinessTransTest() {
	
		UPDTblWC1_MANUAL.clear();
		UPDTblWC2_MANUAL.clear();
		UPMTblTC_MANUAL.clear();
		
		UPDTblWC1_MANUAL = new Hashtable<String,URLPatternData>();
		UPDTblWC2_MANUAL = new Hashtable<String,URLPatternData>();
		UPMTblTC_MANUAL = new Hashtable<String,URLPatternMeasure>();
		manualPatternTable.clear();
       	} 
	
	
	
	/**
	 * Removes auto patterns whose idle count reached a threshold of twice the measurement period
	 * in whole minutes. A pass runs at most once per window longer than two measurement periods,
	 * and only while some pattern has an idle count.
	 */
	public void cleanupDeadPatterns() {
		if(unModifiedPatterns!=null && unModifiedPatterns.size() > 0) {
			long currentTime = APMUtils.getTimeStamp();
			
			if((currentTime - lastCleanUpTime) > (2*propsManager.getEgMeasPeriod())) {
				// Integer division, for example: a 300000 ms period gives 2 * 5 = 10 swaps; 90000
				// ms gives 2 * 1 = 2; under 60000 ms it gives 0, so every counted pattern
				// qualifies.
				int iterations = (int)(2*(propsManager.getEgMeasPeriod()/1000/60));
				Iterator i = unModifiedPatterns.keySet().iterator();
				while(i.hasNext()) {
					String pattern = (String)i.next();
					int unModifiedCount = ((Integer)unModifiedPatterns.get(pattern)).intValue();
					if(unModifiedCount >= iterations) {
						//Time to clean up this dead pattern
						removeAutoPatternData(pattern);
						// Removal goes through the iterator because the key set is being walked;
						// removeAutoPatternData does not touch unModifiedPatterns, so the two do
						// not clash.
						i.remove();
						//log this to log file
						APMUtils.btmLogger.warn ("{} Since the pattern {} is not active, so removed", loggerDispStr, pattern);
					}
				}
				// Moved only when a pass actually runs, so while no pattern is idle the window
				// keeps growing and the next idle pattern triggers a pass at once.
				lastCleanUpTime = currentTime;
			}
		}
	}
}
