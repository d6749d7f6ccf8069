package com.eg.jtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One call of a Node.js request, as NodeBTMDataParser builds it from a btm record. The root of a
 * request carries the request's properties: siteID, PS (the URL pattern), GUID
 * ("guid#~#nodeOrder"), requestID ("url @ dd/MM/yy hh:mm:ss a"), urlPatternsMatched, the
 * classification isSlowURL/isErrorURL/isStalled/isSQLPresent (Boolean), firstNode,
 * keyTransaction, requestType, cpuTime/blockedTime/waitedTime and the rest, and in CHILD_MAP its
 * calls (HTTP, SQL, MONGODB, REDIS, EXCEPTION) by id. getChildMinfos lists the ids of the calls
 * made from this one.
 */
public class NodeMethodInfo {

	private long id;
	private String type;
	private long executionTime;
	private String className;
	private String methodName;
	private String desc;
	/**
	 * A Properties used as a plain Map: values include Booleans and the child map, which
	 * getProperty does not return, and as a Hashtable it rejects null keys and values.
	 */
	private Map properties = new Properties();
	private ArrayList childMinfos = new ArrayList();

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public long getExecutionTime() {
		return executionTime;
	}
	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}
	public String getClassName() {
		return className;
	}
	public String getMethodName() {
		return methodName;
	}
	public String getDesc() {
		return desc;
	}
	public Map getProperties() {
		return properties;
	}
	/**
	 * The replacement stays a Properties, so the null rule above still holds.
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * The ids (Long) of the calls made from this one, in the order they were added.
	 */
	public ArrayList getChildMinfos() {
		return childMinfos;
	}

	/**
	 * Adds child as a call made from this one: it goes into childMap (the request's CHILD_MAP)
	 * under its id, and its id into this call's child list.
	 */
	public void addToChildInfo(HashMap childMap, NodeMethodInfo child) {
		// The keys are boxed Longs in both collections, so lookups must use a Long; an Integer key
		// finds nothing. A second child with the same id replaces the first in childMap, but its
		// id is listed twice.
		Long childId = new Long(child.getId());
		childMap.put(childId, child);
		childMinfos.add(childId);
	}

	/**
	 * Drops the call tree; the request's own properties stay.
	 */
	public void clearURLTree() {
		// Removes CHILD_MAP from the properties as well; a list taken earlier from getChildMinfos
		// keeps its ids.
		properties.remove("CHILD_MAP");
		childMinfos = new ArrayList();
	}

	public String getGuidString() {
		return (String) properties.get("GUID");
	}
	public String getRawURL() {
		return (String) properties.get("requestID");
	}
	public String getUrlPatternsMatched() {
		// Reads urlPatternsMatched, where MethodInfo reads PS.
		return (String) properties.get("urlPatternsMatched");
	}
	public boolean isSlowURL() {
		return Boolean.TRUE.equals(properties.get("isSlowURL"));
	}
	public boolean isErrorURL() {
		return Boolean.TRUE.equals(properties.get("isErrorURL"));
	}
	public boolean isStalled() {
		return Boolean.TRUE.equals(properties.get("isStalled"));
	}
	public boolean isSQLPresent() {
		// Needs a Boolean TRUE, unlike MethodInfo, where the presence of SlowSQLTime is enough.
		return Boolean.TRUE.equals(properties.get("isSQLPresent"));
	}
}
