package com.eg.jvmmonitor;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * JVM metrics a Java tracing agent sends to the agent's socket server: the properties hold the
 * JVM's GUID ("JvmGUID") and, under "JVM", a Hashtable of JVM test name -> ArrayList of values.
 */
public class JVMMetricData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A Hashtable, so putting a null key or value through getProperties throws
	 * NullPointerException.
	 */
	private Hashtable properties = new Hashtable();

	public Map getProperties()
	{
		return properties;
	}
}
