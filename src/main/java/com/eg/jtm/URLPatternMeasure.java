/*
 * Accumulates per-interval statistics for one URL pattern, or for the summary of all patterns, in
 * a Hashtable keyed by string constants. The pattern-data entry is a flat list of Double pairs,
 * count at index 2i and summed response time at 2i+1, one pair per sub-component index. Other
 * entries hold MethodInfo lists for slow, error, healthy and stalled URLs and threads, with "-"
 * standing for "no list yet". update merges one URLPatternData into this table and into a shared
 * summary measure, then drains the pattern's lists. getMeasureTbl or getSummaryMeasures hands back
 * a snapshot and resets the table for the next interval.
 */
package com.eg.jtm;

import com.eg.apm.APMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * This class stores statistics for a particular URL Pattern over some period of
 * time. The statistics include number of times the pattern was used and total
 * response time taken. Based on these two numbers, you can compute the average
 * response time of the pattern.
 * 
 * In addition to that, we also store the individual Slow and Error URLs
 */

public final class URLPatternMeasure {

	/**
	 * Set by update and cleared by getMeasureTbl and getSummaryMeasures, so it says whether data
	 * arrived since the last snapshot.
	 */
	boolean modified = false;
	private String pName;
	/**
	 * Replaced, not cleared, on each snapshot, so a returned table is not touched by later merges.
	 * The only exception is defaultPatternData, which is put back into every new table.
	 */
	private Hashtable pMeasureHT;
	private final static Double defaultMeasure = new Double(0);
	/**
	 * One list object per instance, reused as the initial pattern-data value after every reset.
	 * update never mutates it because it stores fresh lists, but modifyDefaultPatternData and
	 * updateDefaultPatternData change it in place.
	 */
	private final List<Double> defaultPatternData = new ArrayList<Double>();

	/**
	 * Not reset by the snapshot methods, so it keeps the last value computed until a later update
	 * with lastIteration and a positive count replaces it.
	 */
	private double averageResponseTime = 0.0;
	
	/**
	 * Marker key that calculateErrorURLDetails adds once a merged error list is non-empty. Because
	 * each reset rebuilds the table without it, it is scoped to the current interval.
	 */
	private static final String ERROR_URL_EXISTS = "ERROR_URL_EXISTS";
	
	/**
	 * Entry limit (9 count/sum pairs) that the trimming helpers cut lists down to.
	 */
	private int old_measure_count = 18;
	
	private static final String PATTERN_DATA = "patternData";
	private static final String SLOW_URL_LISTS = "SlowURLLists";
	private static final String ERROR_URL_LISTS = "ErrorURLLists";
	private static final String ALL_URL_LISTS = "AllURLLists";
	private static final String STALLED_URL_LISTS = "StalledURLLists";
	
	private static final String SLOWURL_THREAD_LISTS = "SlowURLThreadLists";
	private static final String ERRORURL_THREAD_LISTS = "ErrorURLThreadLists";
	private static final String STALLEDURL_THREAD_LISTS = "StalledURLThreadLists";
	private static final String HEALTHYURL_THREAD_LISTS = "HealthyURLThreadLists";
	
	/**
	 * Placeholder value for list entries. The merge methods check instanceof ArrayList, so a "-"
	 * value is treated exactly like an absent list.
	 */
	private static final String HYPEN_STRING = "-";
	
	protected static String logPrefix = "URLPatternMeasure";
	protected static String loggerDispStr = "[" + logPrefix + "]";

	PropsManager propsManager;

	/**
	 * Builds a summary measure whose table holds only "SUMMARY_PATTERN". That is the key update
	 * reads from the summary instance it is given.
	 */
	public URLPatternMeasure(PropsManager aPropsManager) {
		propsManager = aPropsManager;
		pName = "SUMMARY_PATTERN";
		pMeasureHT = new Hashtable();
		pMeasureHT.put(pName, defaultPatternData);
		
		// Adds two zeros per sub-component, so four sub-components give eight entries. The list
		// was put into the table above, so the table sees these entries too.
		for (int i=0;i<propsManager.getSubCompNameLength();i++) {
			defaultPatternData.add(defaultMeasure);
			defaultPatternData.add(defaultMeasure);
		}
	}

	/**
	 * Builds a per-pattern measure. Here defaultPatternData is left empty until
	 * updateDefaultPatternData pads it.
	 */
	public URLPatternMeasure(String myName, PropsManager aPropsManager) {
		propsManager = aPropsManager;
		pName = myName;

		pMeasureHT = new Hashtable();

		// Seeds every key that toString and the merge methods read, with the list keys holding the
		// "-" placeholder.
		pMeasureHT.put(PATTERN_DATA, defaultPatternData);
		pMeasureHT.put(SLOW_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(ERROR_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(ALL_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(STALLED_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(HEALTHYURL_THREAD_LISTS, HYPEN_STRING);
		pMeasureHT.put(SLOWURL_THREAD_LISTS, HYPEN_STRING);
		pMeasureHT.put(ERRORURL_THREAD_LISTS, HYPEN_STRING);
		pMeasureHT.put(STALLEDURL_THREAD_LISTS, HYPEN_STRING);
	}


	/**
	 * Returns a shallow clone of the current table, then swaps in a fresh table with the same seed
	 * entries. The caller owns the accumulated lists, and the next update starts building new
	 * ones.
	 */
	public Hashtable getMeasureTbl() {
		Hashtable aHT = (Hashtable) pMeasureHT.clone();
		modified = false;

		// A new Hashtable is built instead of clearing the old one, because clearing would also
		// empty the clone's view of nothing but would drop keys the merges rely on finding as
		// placeholders.
		pMeasureHT = new Hashtable();
		pMeasureHT.put(PATTERN_DATA, defaultPatternData);
		pMeasureHT.put(SLOW_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(ERROR_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(ALL_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(STALLED_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(HEALTHYURL_THREAD_LISTS, HYPEN_STRING);
		pMeasureHT.put(SLOWURL_THREAD_LISTS, HYPEN_STRING);
		pMeasureHT.put(ERRORURL_THREAD_LISTS, HYPEN_STRING);
		pMeasureHT.put(STALLEDURL_THREAD_LISTS, HYPEN_STRING);
		
		return aHT;
	}
	
	// Trims the result to the old measure count for backward compatibility
	private void getBackWardCompatibalityResult(ArrayList result) {
		// Removes entries from the end until old_measure_count remain. For example, a 22-entry
		// list loses indices 21 down to 18. Shorter lists are left untouched.
		int listSize = result.size();
		
		if(listSize > old_measure_count){
			for(int i=listSize-1; i>=old_measure_count; i--){
				result.remove(i);
			}
		}
	}
	
	/**
	 * Snapshot and reset for a summary instance. The new table holds only the "SUMMARY_PATTERN"
	 * default, so later update calls still find the key they read.
	 */
	public Hashtable getSummaryMeasures() {
		Hashtable aHT = (Hashtable) pMeasureHT.clone();
		modified = false;

		pMeasureHT = new Hashtable();
		pMeasureHT.put("SUMMARY_PATTERN", defaultPatternData);
		return aHT;
	}

	/**
	 * This method checks whether an error url exists for this pattern.
	 */
	public boolean isErrorURLExists() {
		// Only reports errors merged since the last snapshot, because each reset drops the marker
		// key.
		boolean result = false;
		
		if(pMeasureHT != null){
			result = pMeasureHT.containsKey(ERROR_URL_EXISTS);
		}
		
		return result;
	}

	/**
	 * Update the Measure Table with the information from the URLPatternData.
	 * Also add the URL Pattern for the summary pattern
	 */
	public void update(URLPatternData aPattern, URLPatternMeasure summaryMeasure, boolean lastIteration) {
		// Precondition: summaryMeasure's table must map "SUMMARY_PATTERN" to a list, as its
		// constructor and getSummaryMeasures both arrange. Only IndexOutOfBoundsException is
		// caught below.
		modified = true;

		ArrayList summaryData = (ArrayList) summaryMeasure.pMeasureHT
				.get("SUMMARY_PATTERN");

		// For a per-pattern measure this key is present after construction and every reset, so the
		// else branch is reached only by a table that lacks it.
		if (pMeasureHT.containsKey(PATTERN_DATA)) {
			// If the pattern already exists, just add the new data

			ArrayList patternInfo = (ArrayList) pMeasureHT.get(PATTERN_DATA);
			ArrayList newPatternInfo = new ArrayList();
			ArrayList newSummaryData = new ArrayList();

			// The new lists are sized by numOf.length. Old entries beyond 2*numOf.length are
			// dropped, and missing ones count as zero. Example: old [3.0, 30.0] with numOf {2,1}
			// and sumOf {10,5} gives [5.0, 40.0, 1.0, 5.0].
			for (int i = 0; i < aPattern.numOf.length; i++) {
				double numRec = aPattern.numOf[i];
				double responseTimes = aPattern.sumOf[i];

				double oldNumRec = 0;
				double oldResponseTimes = 0;

				// An old list shorter than the incoming arrays, such as an empty
				// defaultPatternData, lands here. Both old values then stay 0.
				try {
					oldNumRec = ((Double) patternInfo.get(i * 2)).doubleValue();
					oldResponseTimes = ((Double) patternInfo.get(i * 2 + 1))
							.doubleValue();
				} 
				catch (IndexOutOfBoundsException e) {
					// missing entries are treated as zero
				}

				// New Double objects go into a new list rather than overwriting patternInfo, which
				// may be the shared defaultPatternData.
				newPatternInfo.add(new Double((oldNumRec + numRec)));
				newPatternInfo.add(new Double((oldResponseTimes + responseTimes)));

				// update summary data
				double oldSummaryNumRec = 0;
				double oldSummaryResponseTimes = 0;

				try {
					oldSummaryNumRec = ((Double) summaryData.get(i * 2)).doubleValue();
					oldSummaryResponseTimes = ((Double) summaryData.get(i * 2 + 1)).doubleValue();
				} 
				catch (IndexOutOfBoundsException e) {
					// missing entries are treated as zero
				}

				// The summary accumulates across every pattern updated in the interval. Two
				// patterns each adding 5 requests at index 0 leave a summary count of 10 there.
				newSummaryData.add(new Double((oldSummaryNumRec + numRec)));
				newSummaryData.add(new Double((oldSummaryResponseTimes + responseTimes)));
			}

			pMeasureHT.put(PATTERN_DATA, newPatternInfo);
			summaryMeasure.pMeasureHT.put("SUMMARY_PATTERN", newSummaryData);
			
			// The average is refreshed only on the final call so the value reflects the complete
			// interval.
			if(lastIteration){
				calculateAverage(newPatternInfo);
				APMUtils.btmLogger.debug("{} Counter: {} {}  Avg.Response : {} ", loggerDispStr, pName, newPatternInfo, averageResponseTime);
			}				
		} 
		else {
			// if the pattern does not exist, simply put in the data

			ArrayList newPatternInfo = new ArrayList();
			ArrayList newSummaryData = new ArrayList();

			// With no previous data, this pattern's values are copied as-is, while the summary is
			// still added to as in the branch above.
			for (int i = 0; i < aPattern.numOf.length; i++) {
				double numRec = aPattern.numOf[i];
				double responseTimes = aPattern.sumOf[i];
				
				newPatternInfo.add(new Double(numRec));
				newPatternInfo.add(new Double(responseTimes));

				// update summary data
				double oldSummaryNumRec = 0;
				double oldSummaryResponseTimes = 0;

				try {
					oldSummaryNumRec = ((Double) summaryData.get(i * 2)).doubleValue();
					oldSummaryResponseTimes = ((Double) summaryData.get(i * 2 + 1))	.doubleValue();
				} 
				catch (IndexOutOfBoundsException e) {
					// missing entries are treated as zero
				}

				newSummaryData.add(new Double((oldSummaryNumRec + numRec)));
				newSummaryData.add(new Double((oldSummaryResponseTimes + responseTimes)));
			}
			
			pMeasureHT.put(PATTERN_DATA, newPatternInfo);
			summaryMeasure.pMeasureHT.put("SUMMARY_PATTERN", newSummaryData);
			if(lastIteration){
				calculateAverage(newPatternInfo);
				APMUtils.btmLogger.debug("{} Counter: {} {}  Avg.Response : {} ", loggerDispStr, pName, newPatternInfo, averageResponseTime);
			}				
		}

		// Each merge drains the matching lists of aPattern after use. When healthy tracing is off,
		// the all-URL and healthy-thread lists of aPattern are not drained by this method.
		calculateSlowURLDetails(aPattern);
		
		calculateErrorURLDetails(aPattern);
		
		if(propsManager.isTraceHealthyURL()){
			calculateAllURLDetails(aPattern);	
		}
		
		calculateStalledURLDetails(aPattern);		
	}

	
	/**
	 * Uses only the first pair, so the average covers sub-component index 0. For example, [5.0,
	 * 40.0, …] gives 40 / 5 = 8.0. A zero count leaves the previous average in place, avoiding
	 * division by zero.
	 */
	private void calculateAverage(ArrayList patternInfo){
		
		double count = ((Double) patternInfo.get(0)).doubleValue();
		
		if(count > 0){
			averageResponseTime = ((Double) patternInfo.get(1)).doubleValue() / count;
		}				
	}
	
	
	/**
	 * This method is responsible for calculating Stalled URL details. The
	 * individuals stalled URLs will be calculated here.
	 */
	private void calculateStalledURLDetails(URLPatternData aPattern) {
		
		ArrayList oldURLList = null;
		ArrayList oldTHREADList = null;
		Object anObj = null;
		int listCount = 0;
		boolean isStalledURLExists = false;
		boolean isStalledTHREADExists = false;	
		boolean isTrimRequired = false;	
		
		// A list counts as existing only if it is an ArrayList with at least one entry. This flag
		// decides below whether sorting and trimming happen.
		anObj = pMeasureHT.get(STALLED_URL_LISTS);
		ArrayList lastData = null;
		if (anObj != null && anObj instanceof ArrayList){ 
			oldURLList = (ArrayList) anObj;
			if (oldURLList!= null && oldURLList.size() > 0)	{
				isStalledURLExists = true;
			}
		}

		// Merge stalled URLs
		if (aPattern.getStalledURLsList() != null) {
			
			// First merge in the interval: the placeholder is replaced by a new list.
			if (oldURLList == null)
				oldURLList = new ArrayList();		

			ArrayList aActualURLList = null;
			try {
				
				// Copies from a clone so that later changes to the source list do not affect this
				// loop. A non-MethodInfo element ends the copy in the catch, keeping the entries
				// already added.
				aActualURLList = ((ArrayList)  aPattern.getStalledURLsList().clone());
				int actualListCount = aActualURLList.size();
				
				while (listCount < actualListCount) {
					MethodInfo anURLDetail = null;
					anURLDetail = ((MethodInfo) aActualURLList.get(listCount));
					oldURLList.add(anURLDetail);
					listCount++;
				}
			}  
			catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while iterating stalledUrlList {} ",loggerDispStr, e);
			}
			
			// Sort and trim run only when entries existed before this merge, so a first merge
			// stores its entries unsorted and uncapped.
			if(isStalledURLExists) {
				// the list need to be sorted in descending order.
				Collections.sort(oldURLList, new BTMUrlComparator());
				int urlCount = oldURLList.size();
				int maxStalledURLCount = propsManager.getMaxStalledURLs();
				
				// After the descending sort, removing from the tail keeps the slowest entries. For
				// example, with a cap of 3 and 6 entries, indices 5, 4 and 3 are removed.
				if (urlCount > maxStalledURLCount) {
					for (int i = urlCount - 1; i >= maxStalledURLCount; i--){
						oldURLList.remove(i);
					}
				}
		    }			
			pMeasureHT.put(STALLED_URL_LISTS, oldURLList);
		}

		// Runs whether or not the list was merged, so stalled URLs are consumed exactly once per
		// update.
		aPattern.cleanStalledURLsList();
		lastData = null;
		listCount = 0;
		isStalledURLExists = false;
		isStalledTHREADExists = false;
		isTrimRequired = false;
		anObj = pMeasureHT.get(STALLEDURL_THREAD_LISTS);
	
		if (anObj != null && anObj instanceof ArrayList){ 
			oldTHREADList = (ArrayList) anObj;
			if (oldTHREADList!= null && oldTHREADList.size() > 0)	{
				isStalledTHREADExists = true;
			}
		}
			
		// Add Stall thread into the list
		if (aPattern.getStalledTHREADsList() != null) {
			// Same merge as for stalled URLs, applied to the thread list, with a fresh listCount
			// so copying starts at index 0.
			if (oldTHREADList == null)
				oldTHREADList = new ArrayList();		

			ArrayList aActualURLList = null;
			try {
				
				aActualURLList = ((ArrayList)  aPattern.getStalledTHREADsList().clone());
				int actualListCount = aActualURLList.size();
				
				while (listCount < actualListCount) {
					MethodInfo anURLDetail = null;
					anURLDetail = ((MethodInfo) aActualURLList.get(listCount));
					oldTHREADList.add(anURLDetail);
					listCount++;
				}
			}  
			catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while iterating stalledThreadList {}", loggerDispStr, e);
			}	
				
			if(isStalledTHREADExists) {
				// the list need to be sorted in descending order.
				Collections.sort(oldTHREADList, new BTMUrlComparator());
				int urlCount = oldTHREADList.size();
				// This list's cap comes from the maximum slow URL count.
				int maxSlowURLCount = propsManager.getMaxSlowURLs();
				
				if (urlCount > maxSlowURLCount) {
					for (int i = urlCount - 1; i >= maxSlowURLCount; i--){
						oldTHREADList.remove(i);
					}
				}					
		    }
			
			pMeasureHT.put(STALLEDURL_THREAD_LISTS, oldTHREADList);
		}
		
		// Drains the thread list so the next update does not re-add the same entries.
		aPattern.cleanStalledTHREADsList();
	}


	/**
	 * This method is responsible for calculating Slow URL details. The
	 * individuals slow URLs will be calculated here.
	 */
	private void calculateSlowURLDetails(URLPatternData aPattern) {
		
		ArrayList oldURLList = null;
		ArrayList oldTHREADList = null;
		Object anObj = null;
		int listCount = 0;
		boolean isSlowURLExists = false;
		boolean isSlowTHREADExists = false;	
		boolean isTrimRequired = false;	
		
		// Same merge scheme as calculateStalledURLDetails: append new entries, then sort
		// descending and cap only if the list was already non-empty.
		anObj = pMeasureHT.get(SLOW_URL_LISTS);
		ArrayList lastData = null;
		if (anObj != null && anObj instanceof ArrayList){ 
			oldURLList = (ArrayList) anObj;
			if (oldURLList!= null && oldURLList.size() > 0)	{
				isSlowURLExists = true;
			}
		}
			
		// Merge slow URLs
		if (aPattern.getSlowURLsList() != null) {
			
			if (oldURLList == null)
				oldURLList = new ArrayList();		

			ArrayList aActualURLList = null;
			try {
				
				aActualURLList = ((ArrayList)  aPattern.getSlowURLsList().clone());
				int actualListCount = aActualURLList.size();
				
				while (listCount < actualListCount) {
					MethodInfo anURLDetail = null;
					anURLDetail = ((MethodInfo) aActualURLList.get(listCount));
					oldURLList.add(anURLDetail);
					listCount++;
				}
			}  
			catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while iterating slowUrlList{} ",	loggerDispStr, e);
			}
			
			// Here the source list is drained inside the null check, so a null slow list is never
			// cleaned by this method.
			aPattern.cleanSlowURLsList();					
		
			// The cap comes from the maximum slow URL count, keeping the slowest entries after the
			// descending sort.
			if(isSlowURLExists) {
				// the list need to be sorted in descending order.
				Collections.sort(oldURLList, new BTMUrlComparator());
				int urlCount = oldURLList.size();
				int maxSlowURLCount = propsManager.getMaxSlowURLs();
				
				if (urlCount > maxSlowURLCount) {
					for (int i = urlCount - 1; i >= maxSlowURLCount; i--){
						oldURLList.remove(i);
					}
				}
					
			}
				
			pMeasureHT.put(SLOW_URL_LISTS, oldURLList);
			APMUtils.btmLogger.trace("{} calculateSlowURLDetails- SLOW_URL_LISTS : ", loggerDispStr);
		}

		
		lastData = null;
		listCount = 0;
		isSlowURLExists = false;
		isSlowTHREADExists = false;
		isTrimRequired = false;
		// The reset flags and counter above prepare the same merge for the slow-thread list.
		anObj = pMeasureHT.get(SLOWURL_THREAD_LISTS);
		
		if (anObj != null && anObj instanceof ArrayList){ 
			oldTHREADList = (ArrayList) anObj;
			if (oldTHREADList!= null && oldTHREADList.size() > 0)	{
				isSlowTHREADExists = true;
			}
		}
			
		// Merge slow threads
		if (aPattern.getSlowTHREADsList() != null) {
			if (oldTHREADList == null)
				oldTHREADList = new ArrayList();		

			ArrayList aActualURLList = null;
			try {
				
				aActualURLList = ((ArrayList)  aPattern.getSlowTHREADsList().clone());
				int actualListCount = aActualURLList.size();
				
				while (listCount < actualListCount) {
					MethodInfo anURLDetail = null;
					anURLDetail = ((MethodInfo) aActualURLList.get(listCount));
					oldTHREADList.add(anURLDetail);
					listCount++;
				}
			}  
			catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while iterating slowUrlList {} ",	loggerDispStr, e);
			}
				
			if(isSlowTHREADExists) {
				// the list need to be sorted in descending order.
				Collections.sort(oldTHREADList, new BTMUrlComparator());
				int urlCount = oldTHREADList.size();
				int maxSlowURLCount = propsManager.getMaxSlowURLs();
				
				if (urlCount > maxSlowURLCount) {
					for (int i = urlCount - 1; i >= maxSlowURLCount; i--){
						oldTHREADList.remove(i);
					}
				}	
		    }
			
			pMeasureHT.put(SLOWURL_THREAD_LISTS, oldTHREADList);
		}


		// Always drains the slow-thread list, even when it was null and nothing was merged.
		aPattern.cleanSlowTHREADsList();		
	}

	/**
	 * This method is responsible for calculating Error URL. The individuals
	 * error URLs will be calculated here.
	 */
	private void calculateErrorURLDetails(URLPatternData aPattern) {
		
		ArrayList oldURLList = null;
		ArrayList oldTHREADList = null;
		Object anObj = null;
		int listCount = 0;
		boolean isErrorURLExists = false;
		boolean isErrorTHREADExists = false;
		boolean isTrimRequired = false;	
		
		// Same merge scheme as the slow list, capped by the maximum error URL count, plus the
		// interval-scoped error marker.
		anObj = pMeasureHT.get(ERROR_URL_LISTS);
		ArrayList lastData = null;
		if (anObj != null && anObj instanceof ArrayList){ 
			oldURLList = (ArrayList) anObj;
			if (oldURLList!= null && oldURLList.size() > 0)	{
				isErrorURLExists = true;
			}
		}

		// Merge error URLs
		if (aPattern.getErrorURLsList() != null) {
			
			if (oldURLList == null)
				oldURLList = new ArrayList();		

			ArrayList aActualURLList = null;
			try {				
				aActualURLList = ((ArrayList)  aPattern.getErrorURLsList().clone());
				int actualListCount = aActualURLList.size();
				
				while (listCount < actualListCount) {
					MethodInfo anURLDetail = null;
					anURLDetail = ((MethodInfo) aActualURLList.get(listCount));
					oldURLList.add(anURLDetail);
					listCount++;
				}
			}  
			catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while iterating errorUrlList {}", loggerDispStr, e);
			}

			if(isErrorURLExists) {
				// the list need to be sorted in descending order.
				Collections.sort(oldURLList, new BTMUrlComparator());
				int urlCount = oldURLList.size();
				int maxErrorURLCount = propsManager.getMaxErrorURLs();
				
				if (urlCount > maxErrorURLCount) {
					for (int i = urlCount - 1; i >= maxErrorURLCount; i--){
						oldURLList.remove(i);
					}
				}				
		    }			
			
			pMeasureHT.put(ERROR_URL_LISTS, oldURLList);
			APMUtils.btmLogger.trace("{} calculateErrorURLDetails - ERROR_URL_LISTS : ", loggerDispStr);
			// The marker is added only when the merged list is non-empty. An empty incoming list
			// on a placeholder leaves isErrorURLExists false.
			if(oldURLList.size()>0){
				pMeasureHT.put(ERROR_URL_EXISTS, ERROR_URL_EXISTS);
			}
		}

		// Runs whether or not the list was merged, so error URLs are consumed once per update.
		aPattern.cleanErrorURLsList();			
		
		lastData = null;
		listCount = 0;
		isErrorTHREADExists = false;
		isTrimRequired = false;
		
		// The error-thread list is merged and capped with the same error URL maximum as the error
		// URL list.
		anObj = pMeasureHT.get(ERRORURL_THREAD_LISTS);
		if (anObj != null && anObj instanceof ArrayList){ 
			oldTHREADList = (ArrayList) anObj;
			if (oldTHREADList!= null && oldTHREADList.size() > 0)	{
				isErrorTHREADExists = true;
			}
		}
				
		// Merge error threads
		if (aPattern.getErrorTHREADsList() != null) {
			if (oldTHREADList == null)
				oldTHREADList = new ArrayList();		

			ArrayList aActualURLList = null;
			try {				
				aActualURLList = ((ArrayList)  aPattern.getErrorTHREADsList().clone());
				int actualListCount = aActualURLList.size();
				
				while (listCount < actualListCount) {
					MethodInfo anURLDetail = null;
					anURLDetail = ((MethodInfo) aActualURLList.get(listCount));
					oldTHREADList.add(anURLDetail);
					listCount++;
				}
			}  
			catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while iterating errorThreadList {}", loggerDispStr, e);
			}

			if( isErrorTHREADExists) {
				// the list need to be sorted in descending order.
				Collections.sort(oldTHREADList, new BTMUrlComparator());
				int urlCount = oldTHREADList.size();
				int maxErrorURLCount = propsManager.getMaxErrorURLs();
				
				if (urlCount > maxErrorURLCount) {
					for (int i = urlCount - 1; i >= maxErrorURLCount; i--){
						oldTHREADList.remove(i);
					}
				}	
		    }
			
			pMeasureHT.put(ERRORURL_THREAD_LISTS, oldTHREADList);
		}
		
		// Drains the error-thread list after the merge.
		aPattern.cleanErrorTHREADsList();		
	}


	/**
	 * This method is responsible for calculating helathy URL. This is applicable only when 'isTraceHealthyURL' is enabled.
	 */
	private void calculateAllURLDetails(URLPatternData aPattern) {
		
		ArrayList oldURLList = null;
		ArrayList oldTHREADList = null;
		Object anObj = null;
		int listCount = 0;
		boolean isAllURLExists = false;
		boolean isHealthyTHREADExists = false;
		boolean isTrimRequired = false;	
		
		// Called only when healthy tracing is on. It merges the all-URL list and the
		// healthy-thread list with the same append, sort and cap scheme.
		anObj = pMeasureHT.get(ALL_URL_LISTS);
		ArrayList lastData = null;
		if (anObj != null && anObj instanceof ArrayList){ 
			oldURLList = (ArrayList) anObj;
			if (oldURLList!= null && oldURLList.size() > 0)	{
				isAllURLExists = true;
			}
		}

		// Merge healthy URLs
		if (aPattern.getAllURLsList() != null) {
			
			if (oldURLList == null)
				oldURLList = new ArrayList();		

			ArrayList aActualURLList = null;
			try {				
				aActualURLList = ((ArrayList)  aPattern.getAllURLsList().clone());
				int actualListCount = aActualURLList.size();
				
				while (listCount < actualListCount) {
					MethodInfo anURLDetail = null;
					anURLDetail = ((MethodInfo) aActualURLList.get(listCount));
					oldURLList.add(anURLDetail);
					listCount++;
				}
			}  
			catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while iterating AllUrlList {}", loggerDispStr, e);
			}

			if(isAllURLExists) {
				
				// the list need to be sorted in descending order.
				Collections.sort(oldURLList, new BTMUrlComparator());
				int urlCount = oldURLList.size();
				// Unlike the other lists, the trim below removes from index 0 after the descending
				// sort, so the fastest entries are kept. For example, with a limit of 2, [900,
				// 500, 100] becomes [500, 100].
				int helathyURLCount = propsManager.getHelathyURLs();
				
				if (urlCount > helathyURLCount) {
					
					// The count variable only tallies removals and is not read afterwards.
					int count = 0;
					// Remove from the beginning until the list fits the limit
					while(oldURLList.size() > helathyURLCount){					
						oldURLList.remove(0);
						count++;
					}
				}				
		    }			
			
			pMeasureHT.put(ALL_URL_LISTS, oldURLList);
			APMUtils.btmLogger.trace("{} calculateAllURLDetails - ALL_URL_LISTS : ", loggerDispStr);
			
		}

		// Drains the all-URL list whether or not it was merged.
		aPattern.cleanAllURLsList();			

		lastData = null;
		listCount = 0;
		isTrimRequired = false;
		isHealthyTHREADExists = false;
		
		// The healthy-thread list is trimmed from the tail, so it keeps the slowest entries, the
		// opposite of the all-URL list above.
		anObj = pMeasureHT.get(HEALTHYURL_THREAD_LISTS);
		if (anObj != null && anObj instanceof ArrayList){ 
			oldTHREADList = (ArrayList) anObj;
			if (oldTHREADList!= null && oldTHREADList.size() > 0)	{
				isHealthyTHREADExists = true;
			}
		}
		
		// Merge healthy threads
		if (aPattern.getHealthyThreadList() != null) {
			if (oldTHREADList == null)
				oldTHREADList = new ArrayList();		

			ArrayList aActualURLList = null;
			try {				
				aActualURLList = ((ArrayList)  aPattern.getHealthyThreadList().clone());
				int actualListCount = aActualURLList.size();
				
				while (listCount < actualListCount) {
					MethodInfo anURLDetail = null;
					anURLDetail = ((MethodInfo) aActualURLList.get(listCount));
					oldTHREADList.add(anURLDetail);
					listCount++;
				}
			}  
			catch (Exception e) {
				APMUtils.btmLogger.error("{} Exception while iterating helathyThreadList {}", loggerDispStr, e);
			}
					
			if(isHealthyTHREADExists) {
				
				// the list need to be sorted in descending order.
				Collections.sort(oldTHREADList, new BTMUrlComparator());
				int urlCount = oldTHREADList.size();
				// Both healthy lists share the same limit from PropsManager.
				int maxHeathlyURLCount = propsManager.getHelathyURLs();
				
				if (urlCount > maxHeathlyURLCount) {
					for (int i = urlCount - 1; i >= maxHeathlyURLCount; i--){
						oldTHREADList.remove(i);
					}
				}	
		    }
			
			pMeasureHT.put(HEALTHYURL_THREAD_LISTS, oldTHREADList);
			APMUtils.btmLogger.trace("{} calculateAllURLDetails - HEALTHYURL_THREAD_LISTS : ", loggerDispStr);
		}
		
		aPattern.cleanHealthyThreadList();		
	}


	@Override
	public String toString() {
		// Builds a debug dump. A "-" placeholder fails the instanceof check and is treated as no
		// list, so the slow and error sections print nothing until those lists exist.
		StringBuilder str = new StringBuilder();
		
		str.append("URLPatternMeasure for pattern " + pName).append("\n");
		str.append("'modified' flag is  " + modified).append("\n");

		ArrayList pattern = (ArrayList) pMeasureHT.get(PATTERN_DATA);
		if (pattern != null) {
			str.append(pattern.toString() ).append("\n");		
		} 
		else{
			str.append("No measures" ).append("\n");
		}
		
		//All URL
		ArrayList allUrl = pMeasureHT.get(ALL_URL_LISTS) instanceof ArrayList ? (ArrayList) pMeasureHT.get(ALL_URL_LISTS) : null;
		// The all-URL section prints only the size, not the entries.
		int listCount = 0;
		if (allUrl != null) {
			listCount = allUrl.size();
			str.append("All URL List Size: " + listCount).append(" \n");
		}
		else {
			str.append("No All URLs for this pattern." ).append("\n");
		}
		
		// Entries are appended without a separator between them, so several slow URLs run together
		// on one line.
		ArrayList slowUrl = pMeasureHT.get(SLOW_URL_LISTS) instanceof ArrayList ? (ArrayList) pMeasureHT.get(SLOW_URL_LISTS) : null;

		if (slowUrl != null) {
			if (slowUrl.size()>0) {
				str.append("Slow URL List: " ).append("\n");
				for (int j = 0; j < slowUrl.size(); j++) {
					// Each slow or error entry is a MethodInfo stored by the merge code and is
					// printed through its toString.
					Object slowURLList = slowUrl.get(j);
					str.append("Slow URL " + j + " : " + slowURLList.toString() );
				}
			} else {
				str.append("No Slow URLs for this pattern." ).append("\n");
			}			
		}

		// Printed the same way as the slow list.
		ArrayList errorUrl = pMeasureHT.get(ERROR_URL_LISTS) instanceof ArrayList ? (ArrayList) pMeasureHT.get(ERROR_URL_LISTS) : null;
		if (errorUrl != null) {
			if (errorUrl.size()>0) {
				str.append("Error URL List: " ).append("\n");
				for (int j = 0; j < errorUrl.size(); j++) {
					Object errorURLList = errorUrl.get(j);
					str.append("Error URL " + j + " : " + errorURLList.toString() );
				}
			} else {
				str.append("No Error URLs for this pattern." ).append("\n");
			}			
		}
		str.append("*******************************************************************************************");
		return str.toString();
	}
	
	/*
	 * new Comparator to sort the listing order
	 */
	class BTMUrlComparator implements Comparator<MethodInfo> {
		/**
		 * Orders MethodInfo by execution time, largest first. Every sort in the merge methods
		 * depends on this before trimming.
		 */
		@Override
		public int compare(MethodInfo arg0, MethodInfo arg1) {
			// A null entry is compared as if its time were zero, so it sorts after any positive
			// time instead of throwing.
			Long source = new Long(0);
			if(arg0 != null){
				source = arg0.getExecutionTime();
			}			
			Long target = new Long(0);
			if(arg1 != null){
				target = arg1.getExecutionTime();
			}
			// Swapping the operands, target before source, is what makes the order descending.
			return target.compareTo(source); // Descending order sorting
		}
	}
	
	/**
	 * Value from the last calculateAverage call: the index-0 sum divided by the index-0 count.
	 */
	public double getAverageResponseTime() {
		return averageResponseTime;
	}
	
	/**
	 * Trims the shared default list in place to old_measure_count entries. Every table currently
	 * holding that list object sees the shorter list.
	 */
	void modifyDefaultPatternData() {
		int size = defaultPatternData.size();
		if (size > old_measure_count) {
			for(int i=size-1; i>=old_measure_count; i--){
				defaultPatternData.remove(i);
			}
		}
	}
	
	/**
	 * Pads the default list with zeros up to two entries per sub-component, and never shrinks it.
	 * For example, with 4 sub-components the target is 8, so a 6-entry list gains 2 zeros.
	 */
	void updateDefaultPatternData() {
		int total = propsManager.getSubCompNameLength() * 2;
		int size = defaultPatternData.size();
		int toAdd = total - size;
		if (toAdd > 0) {
			for (int i = 0; i < toAdd; ++i) {
				defaultPatternData.add(defaultMeasure);
			}
		}
	}
}
