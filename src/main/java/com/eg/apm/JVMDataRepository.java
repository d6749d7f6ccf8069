/*
 * Keeps JVM data in static tables shared by the whole process. setData merges entity lists under a
 * name, getData hands each list out once and then drops it, and clearData removes a whole name. A
 * second table holds property tables keyed by pid, which are registered, read and unregistered on
 * their own. getData only looks up names that APMComponentIDRepository reports as offload
 * component IDs.
 */
package com.eg.apm;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public final class JVMDataRepository {
	/**
	 * Maps each name to an inner Hashtable of entity to ArrayList.
	 */
	public static final Hashtable dataTable = new Hashtable();
	
	private static final Hashtable jvmPropsTable = new Hashtable();
	public static Logger logger = LoggerFactory.getLogger("BTMLOGGER");
	protected static String loggerDispStr = "[JVMDataRepository]";
	
	private JVMDataRepository(){	
	}
	
	public static void setData(String name, Hashtable values){
		Iterator keys = values.keySet().iterator();
		while( keys.hasNext() ){
			String entity = (String) keys.next();
			ArrayList data = (ArrayList) values.get(entity);
			// An entity already under the name is replaced and other entities are kept: if name
			// "n" holds {a,b} and receives {b,c}, it ends as {a, new b, c}.
			if( dataTable.containsKey(name) ){
				Hashtable innerTable = (Hashtable) dataTable.get(name);
				innerTable.put(entity, data);
			}
			else{
				Hashtable innerTable = new Hashtable();
				innerTable.put(entity, data);
				dataTable.put(name, innerTable);
			}
		}
		logger.trace("{} {} JVM data added into repository : {}", loggerDispStr, name, values);
	}
	
	public static void clearData(String name){
		
		try{
			if(name != null)
				dataTable.remove(name);
		}
		catch( Exception e ) {
			logger.warn("{} {} Unable to clear data for JVM data repository : {}", loggerDispStr, name);
		}
		
	}
	
	public static ArrayList getData(String name, String entity){
		ArrayList data = null;
		
		// For any other name, null is returned without reading dataTable, even when setData stored
		// data under it.
		if (!APMComponentIDRepository.isOffloadComponentID(name)) {
			logger.info("{}  This Component {} data not available in JAR mode repository . Ensure JAR mode running or Please enable JMX mode for this component. Entity : {} ", loggerDispStr, name, entity);
			return data;
		}
		
		if( dataTable.containsKey(name) ){
			Hashtable innerTable = (Hashtable) dataTable.get(name);
			if( innerTable.containsKey(entity) ){
				data = (ArrayList) innerTable.get(entity);
				// A second call for the same name and entity therefore returns null until setData
				// stores that entity again.
				innerTable.remove(entity); // Removing from repository after consumption.
			}
		}
		logger.trace("{} {} JVM data retrived from repository : {}", loggerDispStr, name, data);
		return data;
	}
	
	public static void registerJvmNewProps(String pid, Hashtable newProps){
		logger.debug("{}  {}={} registered in Agent jvmPropsTable   ", loggerDispStr, pid, newProps);
		jvmPropsTable.put(pid, newProps);
	}
	
	public static void unregisterJvmProps(String pid ){
		logger.debug("{} {} Props Unregistered in Agent jvmPropsTable   ", loggerDispStr, pid);
		jvmPropsTable.remove(pid);
	}
	
	public static Hashtable getNewJvmProps(String pid){
		return (Hashtable) jvmPropsTable.get(pid);
	}
	
	/**
	 * Tells a null value apart from an absent pid only when a caller checks this before
	 * getNewJvmProps.
	 */
	public static boolean isNewJvmPropsAvailable(String pid){
		boolean isAvailable = false;
		if( jvmPropsTable.containsKey(pid) ){
			isAvailable = true;
		}
		return isAvailable;
	}
}
