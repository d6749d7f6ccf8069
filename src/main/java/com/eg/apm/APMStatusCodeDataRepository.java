/*
 * Collects status-code objects from any thread and hands them out in batches. getStatusCodes swaps
 * the current list for a fresh one, so each object is returned once, and it returns null when
 * nothing has been added.
 */
package com.eg.apm;

import java.util.ArrayList;

public class APMStatusCodeDataRepository {
	
	private ArrayList<JavaAPMStatusCodeObject> statusCodeList = new ArrayList<JavaAPMStatusCodeObject>();
	
	/**
	 * Static, so every repository instance locks on this one object.
	 */
	private final static String statusCodeString = new String("status");
	
	private static final String logPrefix = "APMStatusCodeDataRepository";
	private static final String loggerDispStr = "[" + logPrefix + "]";
	
	public APMStatusCodeDataRepository() {
		APMUtils.btmLogger.trace("{} JavaAPMStatusCode Object created sucessfully." , loggerDispStr);
	}
	
	public void addStatusCodes(JavaAPMStatusCodeObject statusCode) {
		synchronized(statusCodeString) {
			statusCodeList.add(statusCode);
		}
	}
	
	public ArrayList<JavaAPMStatusCodeObject> getStatusCodes() {
		
		ArrayList<JavaAPMStatusCodeObject>temp = null;
		
		if( statusCodeList.size() > 0 )
		{
		
			synchronized(statusCodeString) {
				temp = statusCodeList;
				statusCodeList = new ArrayList<JavaAPMStatusCodeObject>();
			}
		
		}
		
		APMUtils.btmLogger.trace("{} added JavaAPMStatusCodeObject into status code list and created a new list." , loggerDispStr);
		return temp;
	}
}
