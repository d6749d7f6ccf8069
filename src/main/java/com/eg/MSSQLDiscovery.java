package com.eg;

import java.util.Hashtable;

/**
 * Discovery probe of Microsoft SQL servers, loaded by name from [AGENT_DISCOVERY]: the ports of
 * the line are probed as by PortDiscovery. ht_ClusterNodeMap holds the SQL cluster's virtual
 * server -> node mapping that AgentDiscovery uploads when it is not empty; the mapping comes
 * from Windows failover clusters, which this probe does not read, so it stays empty.
 */
public class MSSQLDiscovery extends PortDiscovery {
	/**
	 * Static, so one map is shared by all instances; Hashtable synchronises each call.
	 */
	public static Hashtable ht_ClusterNodeMap = new Hashtable();
}
