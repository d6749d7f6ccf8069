package com.eg.jtm;

import com.eg.apm.APMUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Hold the details gathered by the Java Transaction Monitoring agent:
 * global details, the session user mapping and the TFT data records.
 *
 */

public final class BTMDiscovery
{
	/**
	 * This table holds the global details and is raw-typed. Reads such as
	 * getPropertyFromDataBaseHT cast the value to String, so a non-String value stored under a key
	 * read that way throws ClassCastException.
	 */
	private final Hashtable  DataBaseHT= new Hashtable(); 
	
	private final HashMap<String, String> sessionUserMapping =   new HashMap<String, String>();
	
	/**
	 * There are two working lists, used for double buffering. Records go into one list while the
	 * other is drained into transmitCopyList.
	 */
	private Vector<HashMap<String, double[]>> workingCopyOneList= new Vector<HashMap<String, double[]>>();
	
	private Vector<HashMap<String, double[]>> workingCopyTwoList= new Vector<HashMap<String, double[]>>();
	
	private Vector<HashMap<String, double[]>> transmitCopyList =  new Vector<HashMap<String, double[]>>();
	
	/**
	 * When this flag is true, list one was drained last and records go to list two. When it is
	 * false, the reverse holds.
	 */
	private volatile boolean workingCopy1_isProcessing = false;
	private static final String loggerDispStr = "[BTMDiscovery]";
	
	 /**
	   * Constructor 
	   */
	public BTMDiscovery()
	{
		
	}
	
	public Hashtable getDataBaseHT()
	{
		return DataBaseHT;
	}
	
	public String getPropertyFromDataBaseHT(String key)
	{
		return (String)DataBaseHT.get(key);
	}
	
	/**
	 * Returns the live table, not a copy. The session map is put in as a clone, so sessions added
	 * later do not change the entry already handed out. If the map is empty, the key is left as it
	 * was.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable getGlobalDetails()
	{
		synchronized(sessionUserMapping){
			if(sessionUserMapping.isEmpty()){
				return DataBaseHT;
			}
			DataBaseHT.put(BTMConstants.SESSION_USER_KEY,sessionUserMapping.clone());
		}
		return DataBaseHT;
	}
	
	/**
	 * Takes the snapshot out of the table and removes only those session ids from the live map.
	 * Sessions captured after the snapshot was taken stay in the map for the next round.
	 */
	@SuppressWarnings("unchecked")
	public void removeSessionUserKey(){
		HashMap<String, String> userSessionKeys = (HashMap<String, String>)DataBaseHT.remove(BTMConstants.SESSION_USER_KEY);
		if(userSessionKeys != null){
			int keySize = userSessionKeys.size();
			try{
				synchronized(sessionUserMapping){
					for(String sessionId : userSessionKeys.keySet()){
						sessionUserMapping.remove(sessionId);
					}
				}
				APMUtils.btmLogger.debug("Successfully removed {} entries from sessionUserMapping !!!",keySize);
			}catch(Exception exp){
				APMUtils.btmLogger.warn("Exception Occured while removing sessionUserMapping {}",exp);
			}
		}
	}
	
	/**
	 * Stores the username and corresponding session id for the current transaction user 
	 *
	 */
	public void addUserSessionDetails(String UserName, String sessionID){
		// The map is keyed by session id, so a repeated session id replaces the earlier user name.
		synchronized(sessionUserMapping){
			sessionUserMapping.put(sessionID,UserName);
		}
		APMUtils.btmLogger.debug("Captured Session ID :{} for the User : {}",sessionID,UserName);
	}
	
	/**
	 * Function to get the work copy of the Thread Data
	 * 
	 * @return the current working copy 
	 */
	public Vector<HashMap<String, double[]>> getWorkingCopy(){
		if(workingCopy1_isProcessing){
			return workingCopyTwoList;
		}
		return workingCopyOneList;
	}
	
	/**
	 * Resets the Transmitted TFT Vector.
	 */
	private void resetTransmitCopy()
	{
		transmitCopyList =  new Vector<HashMap<String, double[]>>();
		APMUtils.btmLogger.debug("{} Transmit copy reseted successfully for Transaction Flow Test...", loggerDispStr);
	}
	/**
	 * Resets the working copy One Of Thread Data Vector.
	 */
	private void resetWorkingCopyOne()
	{
		workingCopyOneList = new Vector<HashMap<String, double[]>>();
	}
	/**
	 * Resets the working copy Two Of Thread Data Vector.
	 */
	private void resetWorkingCopyTwo()
	{
		workingCopyTwoList = new Vector<HashMap<String, double[]>>();
	}
	/**
	 * Get the Paused working copy and Join it to the transmitting copy
	 */
	@SuppressWarnings("unchecked")
	public synchronized void updateTransmitCopy()
	{
		// The flag is flipped before the drained list is cloned and cleared, so new records go to
		// the other list from then on. processingList is always set by one of the two branches.
		Vector<HashMap<String, double[]>> processingList = null;
		if(workingCopy1_isProcessing){
			workingCopy1_isProcessing = false;
			synchronized(workingCopyTwoList){
				processingList = (Vector<HashMap<String, double[]>>)workingCopyTwoList.clone();
				workingCopyTwoList.clear();
			}
		}else{
			workingCopy1_isProcessing = true;
			synchronized(workingCopyOneList){
				processingList = (Vector<HashMap<String, double[]>>)workingCopyOneList.clone();
				workingCopyOneList.clear();
			}
		}
		if(processingList != null)
		{
			// Records are appended, so repeated calls without cloneTransmitCopy build up in
			// transmitCopyList.
			transmitCopyList.addAll(processingList);
		}
	}
	
	/**
	 * Return the cloned copy of transmitCopyList and reset it.
	 * @return a table holding the cloned copy under the key "tftDetails"
	 */
	@SuppressWarnings("unchecked")
	public Hashtable cloneTransmitCopy()
	{
		// The clone is taken before the reset, so every record gathered until now goes into the
		// result and the next cycle starts empty.
		Vector<HashMap<String, double[]>> tmp =  (Vector<HashMap<String, double[]>>)transmitCopyList.clone();
		resetTransmitCopy();
		Hashtable tmpHt = new Hashtable();
		tmpHt.put("tftDetails", tmp);
		return tmpHt;
	}
	
	/**
	 * Resetting all the collected Data in BTMDiscovery Objects. 
	 * This might be called due to lack of transmission of test.
	 */
	public void reset()
	{
		// All three lists are replaced and their data is discarded. The session map and DataBaseHT
		// are left as they are, and so is the flag.
		APMUtils.btmLogger.warn("{} Resetting all the collected Data for {}, either eG Agent is not reachable or {} is disabled", loggerDispStr, BTMConstants.TransactionFlowTest, BTMConstants.TransactionFlowTest);
		resetWorkingCopyOne();
		resetWorkingCopyTwo();
		resetTransmitCopy();
	}
}
