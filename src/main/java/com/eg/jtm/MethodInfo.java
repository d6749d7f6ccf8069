package com.eg.jtm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * One traced call of a monitored JVM, as the Java tracing agent serializes it to the agent's
 * socket server. The root of a request carries the request's properties: JvmGUID, NodeID, PS (the
 * URL pattern), GUID ("traceGUID#~#btGUID"), requestID ("url @ dd/MM/yy hh:mm:ss a"), the
 * classification isSlowURL/isErrorURL/isStalled (Boolean), urlPatternsMatched, firstNode,
 * keyTransaction, requestType, cpuTime/blockedTime/waitedTime, STATUS and the rest. Its children
 * are the calls the request made (type SQL, HTTP, EXCEPTION, ...), each with its own properties.
 */
public class MethodInfo implements Serializable
{
	/**
	 * Fixed, so objects the tracing agent serializes still deserialize here; change it only
	 * together with the agent.
	 */
	private static final long serialVersionUID = 1L;

	private String type;
	private long executionTime;
	/**
	 * A Hashtable, so null keys and values are rejected on put.
	 */
	private Hashtable properties;
	private ArrayList childInfos = new ArrayList();

	public MethodInfo(String type, long executionTime, Hashtable properties)
	{
		this.type = type;
		this.executionTime = executionTime;
		// A null map becomes an empty one, so the property getters never dereference null.
		this.properties = properties == null ? new Hashtable() : properties;
	}

	public String getType()
	{
		return type;
	}

	public long getExecutionTime()
	{
		return executionTime;
	}

	public Map getProperties()
	{
		return properties;
	}

	public void addChildInfo(MethodInfo child)
	{
		childInfos.add(child);
	}

	/**
	 * The calls of this request, in the order they were made.
	 */
	public ArrayList getChildInfos()
	{
		return childInfos;
	}

	/**
	 * Drops the call tree; the request's own properties stay.
	 */
	public void clearURLTree()
	{
		// A new list rather than clear(), so a list taken earlier from getChildInfos keeps its
		// calls.
		childInfos = new ArrayList();
	}

	public String getGuidString()
	{
		// Throws ClassCastException if GUID holds something other than a String.
		return (String) properties.get("GUID");
	}

	public String getRawURL()
	{
		return (String) properties.get("requestID");
	}

	/**
	 * The URL pattern the request was grouped under (PS).
	 */
	public String getUrlPatternsMatched()
	{
		// Reads PS, where NodeMethodInfo reads urlPatternsMatched.
		return (String) properties.get("PS");
	}

	public boolean isSlowURL()
	{
		// Only a Boolean TRUE counts; a missing key or the string "true" gives false.
		return Boolean.TRUE.equals(properties.get("isSlowURL"));
	}

	public boolean isErrorURL()
	{
		return Boolean.TRUE.equals(properties.get("isErrorURL"));
	}

	public boolean isStalled()
	{
		return Boolean.TRUE.equals(properties.get("isStalled"));
	}

	/**
	 * True while the SQL times of the request (SlowSQLTime) are still to be counted.
	 */
	public boolean isSQLPresent()
	{
		// Only the key's presence counts, whatever its value; NodeMethodInfo instead needs a
		// Boolean TRUE.
		return properties.containsKey("SlowSQLTime");
	}
}
