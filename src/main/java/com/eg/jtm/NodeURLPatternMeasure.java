/*
 * Accumulates per-interval request measures for one URL pattern, or for a summary across all
 * patterns, in a string-keyed Hashtable that callers drain with getMeasureTbl or
 * getSummaryMeasures. Each drain returns a copy of the current table and installs a fresh one
 * holding defaults. update adds one NodeURLPatternData's per-subcomponent counts and sums into
 * this table and into a separate summary instance's SUMMARY_PATTERN list, and can refresh the
 * average response time. It then merges the data's slow, error, healthy (when enabled) and stalled
 * URL and thread lists into capped lists and clears them on the data object. defaultPatternData is
 * the reset value put into tables, and it is grown or shrunk in place by the two package-level
 * helpers.
 */
package com.eg.jtm;

import com.eg.apm.APMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class  NodeURLPatternMeasure {

	/**
	 * Set to true by update and cleared by both drain methods, so it shows whether anything was
	 * merged since the last drain.
	 */
	boolean modified = false;

	private String pName;
	/**
	 * Raw table whose values differ by key: a List of Double count/sum pairs under PATTERN_DATA or
	 * SUMMARY_PATTERN, the "-" placeholder or an ArrayList of NodeMethodInfo under each list key,
	 * and the ERROR_URL_EXISTS marker string.
	 */
	private Hashtable pMeasureHT;
	private static final Double defaultMeasure = new Double(0.0);
	/**
	 * Holds alternating count/sum zeros, one pair per subcomponent, and is put into tables by
	 * reference rather than copied. The summary constructor fills it, but the named constructor
	 * leaves it empty until updateDefaultPatternData grows it.
	 */
	private final List<Double> defaultPatternData = new ArrayList<Double>();
	/**
	 * Not reset by either drain, so the last computed value stays readable until a later update
	 * with a positive first count replaces it.
	 */
	private double averageResponseTime = 0.0;
        private static final String ERROR_URL_EXISTS = "ERROR_URL_EXISTS";
	/**
	 * With 18 as the limit, a list is cut back to its first 18 entries, which is nine count/sum
	 * pairs.
	 */
	private int old_measure_count = 18; //Used for removing newly added items
	private static final String PATTERN_DATA = "patternData";
	private static final String SLOW_URL_LISTS = "SlowURLLists";
	private static final String ERROR_URL_LISTS = "ErrorURLLists";
	private static final String ALL_URL_LISTS = "AllURLLists";
	private static final String STALLED_URL_LISTS = "StalledURLLists";
	private static final String SLOWURL_THREAD_LISTS = "SlowURLThreadLists";
	private static final String ERRORURL_THREAD_LISTS = "ErrorURLThreadLists";
	private static final String STALLEDURL_THREAD_LISTS = "StalledURLThreadLists";
	private static final String HEALTHYURL_THREAD_LISTS = "HealthyURLThreadLists";
	private static final String HYPEN_STRING = "-";

	protected static String logPrefix = NodeURLPatternMeasure.class
			.getSimpleName();
	/**
	 * Every log call in this class passes this bracketed class name as its first argument.
	 */
	protected static String loggerDispStr = "[" + logPrefix + "]";
	
	NodePropsManager nodePropsManager;
	
	public NodeURLPatternMeasure(NodePropsManager propsMgr) {
		
                nodePropsManager = propsMgr;
                pName = "SUMMARY_PATTERN";
		pMeasureHT = new Hashtable();
		// The list is stored before it is filled. Because the table holds the same reference, the
		// zeros added by the loop are visible through the table. For example, with 3 subcomponents
		// the list ends up with 6 zeros.
		pMeasureHT.put(pName, defaultPatternData);
		for (int i = 0; i < nodePropsManager.getSubCompNameLength(); i++) {
			defaultPatternData.add(defaultMeasure);
			defaultPatternData.add(defaultMeasure);
		}

	}
	

	public NodeURLPatternMeasure(String pName,NodePropsManager propsMgr) {
		
		nodePropsManager = propsMgr;
                this.pName = pName;
		pMeasureHT = new Hashtable();
		// Every list key starts as "-" rather than a list. The merge methods treat only an
		// ArrayList value as existing data, so the first merge after construction starts a new
		// list.
		pMeasureHT.put(PATTERN_DATA, defaultPatternData);
		pMeasureHT.put(SLOW_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(ERROR_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(ALL_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(STALLED_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(HEALTHYURL_THREAD_LISTS,HYPEN_STRING);
		pMeasureHT.put(SLOWURL_THREAD_LISTS,HYPEN_STRING);
		pMeasureHT.put(ERRORURL_THREAD_LISTS,HYPEN_STRING);
		pMeasureHT.put(STALLEDURL_THREAD_LISTS, HYPEN_STRING);

	}

	public Hashtable getMeasureTbl() {
		// The current table is handed to the caller and replaced by one with the same defaults as
		// the named constructor. The next interval therefore starts with no merged lists and
		// without the ERROR_URL_EXISTS marker. The clone is shallow, so the returned lists are the
		// ones built by update.
		Hashtable temp = (Hashtable)pMeasureHT.clone();
		modified = false;
		pMeasureHT = new Hashtable();
		pMeasureHT.put(PATTERN_DATA, defaultPatternData);
		pMeasureHT.put(SLOW_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(ERROR_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(ALL_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(STALLED_URL_LISTS, HYPEN_STRING);
		pMeasureHT.put(HEALTHYURL_THREAD_LISTS,HYPEN_STRING);
		pMeasureHT.put(SLOWURL_THREAD_LISTS,HYPEN_STRING);
		pMeasureHT.put(ERRORURL_THREAD_LISTS,HYPEN_STRING);
		pMeasureHT.put(STALLEDURL_THREAD_LISTS, HYPEN_STRING);
		return temp;
	}

	/**
	 * Removes entries from the end down to index old_measure_count. For example, a 22-entry list
	 * loses indexes 21 to 18 and keeps 18 entries.
	 */
	private void getBackWardCompatibalityResult(ArrayList list) {
		int currLength = list.size();
		if (currLength > old_measure_count){
			for (int i = currLength-1; i >= old_measure_count; i--)
				{
				     list.remove(i);
				}
		}

	}

	/**
	 * Resets to a table holding only SUMMARY_PATTERN, so it fits the summary instance. After it,
	 * PATTERN_DATA is absent and update takes its fresh-start branch.
	 */
	public Hashtable getSummaryMeasures() {
		Hashtable temp = (Hashtable) pMeasureHT.clone();
		modified = false;
		pMeasureHT = new Hashtable();
		pMeasureHT.put("SUMMARY_PATTERN", defaultPatternData);
		return temp;
	}
        
        /**
         * True only if an error merge since the last getMeasureTbl left a non-empty error URL
         * list. The marker is dropped with the table on the next drain.
         */
        public boolean isErrorURLExists(){
            boolean flag = false;
            if(pMeasureHT !=null){
                flag = pMeasureHT.containsKey(ERROR_URL_EXISTS);
            }
            return flag;
        }

	/**
	 * summaryNpmObj's table must hold an ArrayList under SUMMARY_PATTERN, as the summary
	 * constructor and getSummaryMeasures provide. If it does not, summaryList is null and its
	 * first get call fails outside the try blocks.
	 */
	public void update(NodeURLPatternData nprtData,
			NodeURLPatternMeasure summaryNpmObj, boolean updateAvg) {
		modified = true;
		// Read once before the loop. The rebuilt summary list replaces it only after all
		// subcomponents are processed.
		ArrayList summaryList = (ArrayList) summaryNpmObj.pMeasureHT.get("SUMMARY_PATTERN");
		// If PATTERN_DATA exists, new numbers are added to the stored pairs. Otherwise, for
		// example after getSummaryMeasures reset the table, the new numbers are stored as they
		// are. Both branches add to the summary.
		if (pMeasureHT.containsKey(PATTERN_DATA)) {
			ArrayList oldPattData = (ArrayList) pMeasureHT.get(PATTERN_DATA);
			ArrayList list = new ArrayList();
			ArrayList newSummaryList = new ArrayList();
			int size = 0;
			// numOf and sumOf are read as parallel arrays, one index per subcomponent, and pair i
			// sits at list indexes 2i and 2i+1.
			size = nprtData.numOf.length;
			for (int i = 0; i < size; i++) {
				double nCount = nprtData.numOf[i];
				double nSumCount = nprtData.sumOf[i];

				double oldCount = 0;
				double oldSumCount = 0;

				// A stored list shorter than the incoming data makes the missing pairs count as
				// zero. For example, with a 4-entry list and 3 subcomponents, index 4 is out of
				// range, so pair 2 starts from 0 and 0.
				try {
					oldCount = ((Double) oldPattData.get(i * 2)).doubleValue();
					oldSumCount = ((Double) oldPattData.get((i * 2) + 1))
							.doubleValue();
				} catch (IndexOutOfBoundsException ex) {
					APMUtils.nodejsLogger.debug(
							"{} exception while getting existing data",
							loggerDispStr);
				}

				// For example, stored pair [2.0, 300.0] plus numOf[0]=3 and sumOf[0]=150 gives
				// [5.0, 450.0].
				Double newKey = new Double((oldCount + nCount));
				Double newValue = new Double((oldSumCount + nSumCount));

				list.add(newKey);
				list.add(newValue);

				// for summary measure
				double summCount = 0;
				double summSumCount = 0;
				try {
					summCount = ((Double) summaryList.get(i * 2))
							.doubleValue();
					summSumCount = ((Double) summaryList.get((i * 2) + 1))
							.doubleValue();
				} catch (IndexOutOfBoundsException ex) {
					APMUtils.nodejsLogger
							.debug("{} exception while getting existing Summary data",
									loggerDispStr);
				}
				// The summary gains every pattern's numbers on top of its current totals, so after
				// updates from two patterns it holds their combined counts and sums.
				Double summNewKey = new Double((summCount + nCount));
				Double summNewValue = new Double((summSumCount + nSumCount));
				newSummaryList.add(summNewKey);
				newSummaryList.add(summNewValue);

			}

			// Both stored lists are replaced by new ones instead of being changed in place, so the
			// shared defaultPatternData is never altered by update.
			pMeasureHT.put(PATTERN_DATA, list);
			summaryNpmObj.pMeasureHT.put("SUMMARY_PATTERN", newSummaryList);

			// The average is taken only from the first count/sum pair of the newly stored list.
			if (updateAvg) {
				calculateAverage(list);
				APMUtils.nodejsLogger
						.debug("{} Counter: {} {}  Avg.Response : {}",
								loggerDispStr, pName, list,
								averageResponseTime);
			}

		} else {
			ArrayList list = new ArrayList();
			ArrayList summList = new ArrayList();
			int size = 0;
			size = nprtData.numOf.length;
			for (int i = 0; i < size; i++) {

					double key = nprtData.numOf[i];
					double value = nprtData.sumOf[i];

					// With no prior PATTERN_DATA, the incoming pair is stored as it is. For
					// example, numOf[0]=3 and sumOf[0]=150 gives [3.0, 150.0].
					list.add(new Double(key));
					list.add(new Double(value));

					//For summary Measure
					double summCount = 0;
					double summSumCount = 0;
					// A summary shorter than the incoming data again counts as zero for the
					// missing pairs, and the debug line logs the summary's current size.
					try {
						summCount = ((Double) summaryList.get(i * 2))
								.doubleValue();
						summSumCount = ((Double) summaryList.get((i * 2) + 1))
								.doubleValue();

					} catch (IndexOutOfBoundsException ex) {
						APMUtils.nodejsLogger
								.debug("{} pName : {} IndexOutOfBoundsException due to {} , Assiging value 0",
										loggerDispStr, pName,summaryList.size());
					}
					Double summNewKey = new Double((summCount + key));
					Double summNewValue = new Double((summSumCount + value));
					summList.add(summNewKey);
					summList.add(summNewValue);
				}
			pMeasureHT.put(PATTERN_DATA, list);
			summaryNpmObj.pMeasureHT.put("SUMMARY_PATTERN", summList);

			if (updateAvg) {
				calculateAverage(list);
				APMUtils.nodejsLogger.debug(
						"{} Counter: {} {}   Avg.Response : {}", loggerDispStr,
						pName, list, averageResponseTime);
			}
		}
		// The merges run in this order: slow, error, all (only when healthy tracing is on) and
		// stalled. Each empties the matching lists on nprtData, so the same entries are not merged
		// again by a later update.
		calculateSlowURLDetails(nprtData);
		calculateErrorURLDetails(nprtData);
		// Update All URL only if  healththy parameter is turned on
		if(nodePropsManager.isTraceHealthyURL())
			calculateAllURLDetails(nprtData);
		
		//Calculate Stalled URL details
		calculateStalledURLDetails(nprtData);
		
	}

	/**
	 * For example, a first pair of [5.0, 450.0] gives 90.0. A first count of zero leaves the
	 * previous average untouched. The list needs at least one pair, because an empty list makes
	 * get(0) throw.
	 */
	private void calculateAverage(ArrayList list) {
		double partDutaion = 0;
		double partCount = ((Double) list.get(0)).doubleValue();
		if (partCount > 0) {
			partDutaion += ((Double) list.get(1)).doubleValue();
			averageResponseTime = partDutaion / partCount;
		}
	}
	
	/**
	 * This metod is used to calculate stalled URLs for last interval
	 * @param nprtData
	 */
	private void calculateStalledURLDetails(NodeURLPatternData nprtData){
		
		// exist becomes true only when the stored value is a non-empty ArrayList. The "-"
		// placeholder or an empty list skips the sort and trim below, so the first merge after a
		// reset keeps every entry in arrival order.
		ArrayList stalledURLList = null;
		boolean exist = false;
		Object obj = (Object) pMeasureHT.get(STALLED_URL_LISTS);
		if (obj != null) {
			if (obj instanceof ArrayList) {
				stalledURLList = (ArrayList) obj;
				if(stalledURLList !=null    &&   stalledURLList.size() > 0 ){
				exist = true;
				}
			}
		}

		if (nprtData.getStalledURLsList() != null ) {
			if (stalledURLList == null) {
				stalledURLList = new ArrayList();
			}
			
			// The incoming list is cloned shallowly before copying, so the loop iterates the
			// snapshot while the NodeMethodInfo objects stay shared. If a cast fails, the
			// exception is logged and the entries already copied are kept.
			ArrayList stalledUrls = (ArrayList) nprtData.getStalledURLsList().clone();
                        int stallUrlSize = stalledUrls.size();
                        try {
                            for(int i = 0; i < stallUrlSize; i++){
                                NodeMethodInfo methodInfo = (NodeMethodInfo)stalledUrls.get(i);                        
                                    stalledURLList.add(methodInfo);
                            }
                        } catch (Exception ex) {
                           APMUtils.nodejsLogger.error("{} Exception while iterating stalledUrlList {}", loggerDispStr, ex);
                        }

			// Now sort and make only MAX_STALLED_URL entires
			if (exist) {
				// Sorting puts the longest execution times first, and removing from the tail keeps
				// only the slowest entries. For example, 7 entries with a limit of 5 lose indexes
				// 6 and 5.
				Collections.sort(stalledURLList, new BTMUrlComparator());
				int stalledSize = stalledURLList.size();
				int maxStalled = nodePropsManager.getMaxStalledURLs();
				if ( stalledSize >  maxStalled) {
					for (int i = stalledSize - 1; i >= maxStalled; i--) {
						stalledURLList.remove(i);
				}
			}
				
			}
			pMeasureHT.put(STALLED_URL_LISTS, stalledURLList);
		}
		// Called whether or not the incoming list was null.
		nprtData.cleanStalledURLsList();
		
		//////////////////////////////////////////////////////
		
		exist = false;
                ArrayList stalledTHREADList = null;
		// The stalled thread list follows the same pattern as the stalled URL list, but its cap
		// comes from getMaxSlowURLs.
		obj = (Object) pMeasureHT.get(STALLEDURL_THREAD_LISTS);
		if (obj != null) {
			if (obj instanceof ArrayList) {
				stalledTHREADList = (ArrayList) obj;
				if(stalledTHREADList !=null    &&   stalledTHREADList.size() > 0 ){
				exist = true;
				}
			}
		}

		if (nprtData.getStalledTHREADsList() != null ) {
			if (stalledTHREADList == null) {
				stalledTHREADList = new ArrayList();
			}
			
			ArrayList stalledThreads = (ArrayList) nprtData.getStalledTHREADsList().clone();
                        int stallSize = stalledThreads.size();
                        try {
                              for(int i = 0; i < stallSize; i++){
                                  NodeMethodInfo methodInfo = (NodeMethodInfo)stalledThreads.get(i);                        
                                  stalledTHREADList.add(methodInfo);
                              }
                        } 
                        catch (Exception ex) {
                           APMUtils.nodejsLogger.error("{} Exception while iterating stalledThreadList {}", loggerDispStr, ex);
                        }     
                          
			// Now sort and make only MAX_SLOW_URL entires
			if (exist) {
				Collections.sort(stalledTHREADList, new BTMUrlComparator());
				int stalledThreadSize = stalledTHREADList.size();
				int maxSlow = nodePropsManager.getMaxSlowURLs();
				if ( stalledThreadSize >  maxSlow) {
					for (int i = stalledThreadSize - 1; i >= maxSlow; i--) {
						stalledTHREADList.remove(i);
				}
			}
				
			}
			pMeasureHT.put(STALLEDURL_THREAD_LISTS, stalledTHREADList);
		}
		// Called whether or not the incoming thread list was null.
		nprtData.cleanStalledTHREADsList();
		

	}

	/**
	 * This metod is used to calculate slow URLs for last interval
	 * @param nprtData
	 */
	private void calculateSlowURLDetails(NodeURLPatternData nprtData) {
		
		ArrayList slowURLList = null;
		boolean exist = false;
		Object obj = (Object) pMeasureHT.get(SLOW_URL_LISTS);
		if (obj != null) {
			if (obj instanceof ArrayList) {
				slowURLList = (ArrayList) obj;
				if(slowURLList !=null    &&   slowURLList.size() > 0 ){
				exist = true;
				}
			}
		}

		// A null incoming list leaves the stored value unchanged, whether that is the "-"
		// placeholder or an earlier list.
		if (nprtData.getSlowURLsList() != null ) {
			if (slowURLList == null) {
				slowURLList = new ArrayList();
			}
			
			ArrayList slowUrls = (ArrayList) nprtData.getSlowURLsList()
					.clone();
                        
                        try {
				int urlSize = slowUrls.size();
                              for(int i = 0; i < urlSize; i++){
                                  NodeMethodInfo methodInfo = (NodeMethodInfo)slowUrls.get(i);                        
                                  slowURLList.add(methodInfo);
                            }
                        } catch (Exception ex) {
                           APMUtils.nodejsLogger.error(
                                   "{} Exception while iterating slowUrlList {}",
                                   loggerDispStr, ex);
                        }
			// Unlike the other merges, the slow URL source is cleared only inside this block, so
			// it is cleared only when getSlowURLsList returned a list.
			nprtData.cleanSlowURLsList();

			// Now sort and make only MAX_SLOW_URL entires
			if (exist) {
				Collections.sort(slowURLList, new BTMUrlComparator());
				int slowUrlSzie = slowURLList.size();
				int slow = nodePropsManager.getMaxSlowURLs();
				if ( slowUrlSzie > slow) {
					for (int i = slowUrlSzie - 1; i >= slow; i--) {
						slowURLList.remove(i);
				}
			}
			}
			

			pMeasureHT.put(SLOW_URL_LISTS, slowURLList);
			APMUtils.nodejsLogger.trace("{} calculateSlowURLDetails- SLOW_URL_LISTS :{}", loggerDispStr, slowURLList);

		}
		
		//////////////Work for Thread STACK////////////////////////
		exist = false;
                ArrayList slowTHREADList = null;
		obj = (Object) pMeasureHT.get(SLOWURL_THREAD_LISTS);
		if (obj != null) {
			if (obj instanceof ArrayList) {
				slowTHREADList = (ArrayList) obj;
				if(slowTHREADList !=null    &&   slowTHREADList.size() > 0 ){
				exist = true;
				}
			}
		}

		// Slow thread entries are capped with the same getMaxSlowURLs limit as slow URLs.
		if (nprtData.getSlowTHREADsList() != null ) {
			if (slowTHREADList == null) {
				slowTHREADList = new ArrayList();
			}
			
			ArrayList slowThreads = (ArrayList) nprtData.getSlowTHREADsList()
					.clone();
                        
			try {
                              for(int i = 0; i < slowThreads.size(); i++){
                                  NodeMethodInfo methodInfo = (NodeMethodInfo)slowThreads.get(i);                        
                                  slowTHREADList.add(methodInfo); 
                            }
                        
			} catch (Exception ex) {
                           APMUtils.nodejsLogger.error(
                                   "{} Exception while iterating slowUrlList {}",
                                   loggerDispStr, ex);
                        }
			// Now sort and make only MAX_SLOW_URL entires
			if (exist) {
				Collections.sort(slowTHREADList, new BTMUrlComparator());
				int slowThreadSize = slowTHREADList.size();
				int slow = nodePropsManager.getMaxSlowURLs();
				if ( slowThreadSize > slow) {
					for (int i = slowThreadSize - 1;  i >= slow; i--) {
						slowTHREADList.remove(i);
				}
			}
				
			}
			pMeasureHT.put(SLOWURL_THREAD_LISTS, slowTHREADList);

		}
		// Called whether or not the incoming thread list was null.
		nprtData.cleanSlowTHREADsList();
		
	}
	
	/**
	 * This mthod is used to calculate Error URL details for last interval
	 * 
	 * @param nprtData
	 */
	private void calculateErrorURLDetails(NodeURLPatternData nprtData) {
		
		ArrayList errorURLList = null;
		boolean exist = false;
		Object obj = (Object) pMeasureHT.get(ERROR_URL_LISTS);
		if (obj != null) {
			if (obj instanceof ArrayList) {
				errorURLList = (ArrayList) obj;
				if(errorURLList !=null    &&   errorURLList.size() > 0 ){
				exist = true;
				}
			}
		}

		if (nprtData.getErrorURLsList() != null ) {
			if (errorURLList == null) {
				errorURLList = new ArrayList();
			}
			
			ArrayList errorURLS = (ArrayList) nprtData.getErrorURLsList()
					.clone();
                       
                        try {
                              for(int i = 0; i < errorURLS.size(); i++){
                                  NodeMethodInfo methodInfo = (NodeMethodInfo)errorURLS.get(i);                        
                                  errorURLList.add(methodInfo);
                            }
                        } catch (Exception ex) {
                           APMUtils.nodejsLogger.error(
                                   "{} Exception while iterating errorUrlList {}",
                                   loggerDispStr, ex);
                        }

			// Now sort and make only MAX_ERROR_URL entires
			if (exist) {
				Collections.sort(errorURLList, new BTMUrlComparator());
				int errorSize = errorURLList.size();
				int maxError = nodePropsManager.getMaxErrorURLs();
				if ( errorSize > maxError) {
					for (int i = errorSize - 1; i >= maxError; i--) {
						errorURLList.remove(i);
				}
			}
			}

			// The capped list is stored even when it is empty.
			pMeasureHT.put(ERROR_URL_LISTS, errorURLList);
			APMUtils.nodejsLogger.trace("{} calculateErrorURLDetails - ERROR_URL_LISTS: {}",loggerDispStr, errorURLList);
                        // The marker is set only when the stored error list has at least one
                        // entry, which is what isErrorURLExists reports.
                        if(errorURLList.size() > 0){
                            pMeasureHT.put(ERROR_URL_EXISTS, ERROR_URL_EXISTS);
                        }
			
		}

		// Cleared whether or not the incoming error list was null.
		nprtData.cleanErrorURLsList();
		///////////////////////////////Error Thread STACK /////////////////////////////
		exist = false;
		ArrayList errorTHREADList = null;
		obj = (Object) pMeasureHT.get(ERRORURL_THREAD_LISTS);
		if (obj != null) {
			if (obj instanceof ArrayList) {
				errorTHREADList = (ArrayList) obj;
				if(errorTHREADList !=null    &&   errorTHREADList.size() > 0 ){
				exist = true;
				}
			}
		}

		if (nprtData.getErrorTHREADsList() != null ) {
			if (errorTHREADList == null) {
				errorTHREADList = new ArrayList();
			}
			
			ArrayList errthreads = (ArrayList) nprtData.getErrorTHREADsList()
					.clone();
                       
                	try {
                              for(int i = 0; i < errthreads.size(); i++){
                                  NodeMethodInfo methodInfo = (NodeMethodInfo)errthreads.get(i);                        
                                  errorTHREADList.add(methodInfo);
                            }
                        } catch (Exception ex) {
                           APMUtils.nodejsLogger.error(
                                   "{} Exception while iterating errorThreadList {}",
                                   loggerDispStr, ex);
                        }
			// Now sort and make only MAX_ERROR_URL entires
			if (exist) {
				// Error thread entries are capped with getMaxErrorURLs, the same limit as error
				// URLs.
				Collections.sort(errorTHREADList, new BTMUrlComparator());
				int errorSize = errorTHREADList.size();
				int maxError = nodePropsManager.getMaxErrorURLs();
				if ( errorSize > maxError) {
					for (int i = errorSize - 1;  i >= maxError; i--) {
						errorTHREADList.remove(i);
				}
			}
				
			}
			pMeasureHT.put(ERRORURL_THREAD_LISTS, errorTHREADList);

		}
		nprtData.cleanErrorTHREADsList();
		

	}

	/**
	 * This metod is used to calculate different URLs for last interval
	 * 
	 * @param nprtData
	 */
	private void calculateAllURLDetails(NodeURLPatternData nprtData) {
		
		ArrayList ALLURLList = null;
		boolean exist = false;
		Object obj = (Object) pMeasureHT.get(ALL_URL_LISTS);
		if (obj != null) {
			if (obj instanceof ArrayList) {
				ALLURLList = (ArrayList) obj;
				if(ALLURLList !=null    &&   ALLURLList.size() > 0 ){
				exist = true;
				}
			}
		}

		if (nprtData.getAllURLsList() != null ) {
			if (ALLURLList == null) {
				ALLURLList = new ArrayList();
			}
			
			// Like the other merges, this copies from a shallow clone, and the source list is
			// emptied afterwards by cleanAllURLsList.
			ArrayList allURllist = (ArrayList) nprtData.getAllURLsList().clone();

                        try {
                              for(int i = 0; i < allURllist.size(); i++){
                                  NodeMethodInfo methodInfo = (NodeMethodInfo)allURllist.get(i);                        
                                  ALLURLList.add(methodInfo);
                            }
                        } catch (Exception ex) {
                           APMUtils.nodejsLogger.error(
                                   "{} Exception while iterating AllUrlList {}",
                                   loggerDispStr, ex);
                        }     
			// Now sort and make only MAX_HELATHY_URL entires
			if (exist) {
				Collections.sort(ALLURLList, new BTMUrlComparator());
				int allsize = ALLURLList.size();
				// This list is trimmed from the front after the descending sort, so the longest
				// execution times are dropped and the shortest kept. For example, sorted [900,
				// 500, 300, 100] with a limit of 2 keeps [300, 100].
				int maxEntries = nodePropsManager.getHelathyURLs();
				if ( allsize > maxEntries) {
					int allURLRemove = 0;
					while (ALLURLList.size() > maxEntries) {
						ALLURLList.remove(0);
						allURLRemove ++ ;
					}
				}
			}
			APMUtils.nodejsLogger.trace("{} calculateAllURLDetails - ALL_URL_LISTS : {}", loggerDispStr,ALLURLList );
			pMeasureHT.put(ALL_URL_LISTS, ALLURLList);

		}
		nprtData.cleanAllURLsList();
		
		////////////////////////Work for THHREAD STACK///////////////////
		exist = false;
		ArrayList HEALTHYTHREAD = null;
		obj = (Object) pMeasureHT.get(HEALTHYURL_THREAD_LISTS);
		if (obj != null) {
			if (obj instanceof ArrayList) {
				HEALTHYTHREAD = (ArrayList) obj;
				if(HEALTHYTHREAD !=null    &&   HEALTHYTHREAD.size() > 0 ){
				exist = true;
				}
			}
		}

		if (nprtData.getHealthyThreadList() != null ) {
			if (HEALTHYTHREAD == null) {
				HEALTHYTHREAD = new ArrayList();
			}
						
			ArrayList healthyThreads = (ArrayList) nprtData.getHealthyThreadList().clone();
            try {
                  for(int i = 0; i < healthyThreads.size(); i++){
                       NodeMethodInfo methodInfo = (NodeMethodInfo)healthyThreads.get(i);           
                       HEALTHYTHREAD.add(methodInfo);
                    }
                  } catch (Exception ex) {
                   APMUtils.nodejsLogger.error(
                                   "{} Exception while iterating helathyThreadList {}",
                                   loggerDispStr, ex);
                        }
			// Now sort and make only MAX_HELATHY_URL entires
			if (exist) {
				// Unlike the all-URL list, healthy thread entries are trimmed from the tail, which
				// keeps the longest execution times. The cap is getHelathyURLs.
				Collections.sort(HEALTHYTHREAD, new BTMUrlComparator());
				int size = HEALTHYTHREAD.size();
				int max = nodePropsManager.getHelathyURLs();
				if ( size > max) {
					for (int  i = size - 1; i >= max; i--) {
						HEALTHYTHREAD.remove(i);
				}
			}
				
			}
			pMeasureHT.put(HEALTHYURL_THREAD_LISTS, HEALTHYTHREAD);

		}
		
		nprtData.cleanHealthyThreadList();
	}
	

	/**
	 * Orders NodeMethodInfo entries by execution time in descending order, and a null entry counts
	 * as 0. For example, times 50, null and 200 sort to 200, 50, null.
	 */
	class BTMUrlComparator implements Comparator<NodeMethodInfo> {

		@Override
		public int compare(NodeMethodInfo cntxt1, NodeMethodInfo cntxt2) {
			
			Long l1 = new Long(0);
			Long l2 = new Long(0);
			if(cntxt1 != null){
			 l1 = cntxt1.getExecutionTime();
			}
			if(cntxt2 !=  null){
			 l2 = cntxt2.getExecutionTime();
			}
			// Comparing l2 to l1, rather than l1 to l2, is what makes the order descending.
			return l2.compareTo(l1);
		}
	}
	
	public double getAverageResponseTime(){
		return averageResponseTime;
	}
	

	/**
	 * Cuts defaultPatternData back to old_measure_count entries in place. Any table still holding
	 * this list by reference sees the shorter list.
	 */
	void modifyDefaultPatternData(){
		int currLength = defaultPatternData.size();
		if (currLength > old_measure_count){
			for (int i = currLength-1; i >= old_measure_count; i--)
				{
				     defaultPatternData.remove(i);
				}
		}
	}
	
	/**
	 * Grows defaultPatternData with zeros to two entries per subcomponent but never shrinks it.
	 * For example, 6 entries with 5 subcomponents gives a target of 10, so 4 zeros are added.
	 */
	void updateDefaultPatternData(){
		
		int currLength = defaultPatternData.size();
		int targetLength = 2*nodePropsManager.getSubCompNameLength();
		int diffLength = targetLength - currLength;
		if(diffLength >0){
			for (int i=0 ; i < diffLength; i++){
				defaultPatternData.add(defaultMeasure);
			}
		}
	}


}
