package com.eg.apm;

import java.util.ArrayList;

/**
 * This is the class to hold the exception data received from the agent.
 * The class is used to add the exception to arraylist and 
 * returns the arraylist to get the complete exception data.
 */
public final class APMExceptionDataRepository 
{
	/**
	 * The list is swapped out whole by getExceptions, so this field is reassigned and cannot be
	 * final.
	 */
	private ArrayList<JavaAPMExceptionObject> exceptionList = new ArrayList<JavaAPMExceptionObject>();
	/**
	 * Holds a distinct String instance used only as a lock. It is shared by every instance of this
	 * class, so adds on separate repositories also wait on each other.
	 */
	private static final String exceptionString =new String("exception");
	
	private static final String logPrefix = "APMExceptionDataRepository";
	private static final String loggerDispStr = "[" + logPrefix + "]";
	
	
	
	/***
	 * This is the constructor for this class.
	 */
	public APMExceptionDataRepository()
	{
		APMUtils.btmLogger.debug("{}  JavaAPMException Object created sucessfully. ",loggerDispStr);
	}
	
	/***
	 * @param JavaAPMExceptionObject exceptionObj,this is the exception object that needs to added to list.
	 */
	public void addExceptions(JavaAPMExceptionObject exceptionObj)
	{
		/*this is to protect this variable since multiple threads can access this*/
		synchronized(exceptionString)
		{
			this.exceptionList.add(exceptionObj);
			
			APMUtils.btmLogger.debug("{} added JavaAPMExceptionObject into exception list.",loggerDispStr);
		}
	}
	
	/***
	 * 
	 * @returns list,that contains exception objects as arraylist.If exceptionlist is zero size,null is returned.
	 */
	public ArrayList<JavaAPMExceptionObject> getExceptions()
	{
		// Returns null, not an empty list, when nothing has been added since the last call.
		ArrayList<JavaAPMExceptionObject> list = null;
		// The size is read outside the lock. An add racing with this check is not lost; it is
		// returned by the next call.
		if (this.exceptionList.size() > 0)
		{
			synchronized(exceptionString)
			{
				// Hands the filled list to the caller and starts a fresh one, so each exception is
				// returned exactly once.
				list = this.exceptionList;
				this.exceptionList = new ArrayList<JavaAPMExceptionObject>();
			}
		}
		
		APMUtils.btmLogger.debug("{} added JavaAPMExceptionObject into exception list and created a new list.",loggerDispStr);
		return list;
	}
}
