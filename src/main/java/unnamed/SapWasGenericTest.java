package unnamed;

import com.sap.jmx.remote.JmxConnectionFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Base of the SAP AS Java (WAS) tests: reaches the server's JMX through SAP's JMX client, over
 * P4 to -host at -connectorport, logging on as -username with -password, and reads the cluster
 * of the instance -instancename. Built from the arguments as "-name", "value" pairs.
 */
public class SapWasGenericTest {

	String host = "";
	String connectorPort = "";
	String userName = "";
	String password = "";
	String instanceName = "";

	public SapWasGenericTest(String[] args) {
		// Arguments are read as name/value pairs, and a last name without a value is ignored.
		// Names are trimmed and matched case-insensitively, while values are kept as given.
		// Unknown names are ignored, and a repeated name keeps its last value.
		for (int i = 0; args != null && i + 1 < args.length; i += 2) {
			String name = args[i] == null ? "" : args[i].trim();
			String value = args[i + 1] == null ? "" : args[i + 1];
			if (name.equalsIgnoreCase("-host"))
				host = value;
			else if (name.equalsIgnoreCase("-connectorport"))
				connectorPort = value;
			else if (name.equalsIgnoreCase("-username"))
				userName = value;
			else if (name.equalsIgnoreCase("-password"))
				password = value;
			else if (name.equalsIgnoreCase("-instancename"))
				instanceName = value;
		}
	}

	MBeanServerConnection getConnection() throws Exception {
		Properties p = new Properties();
		p.setProperty("java.naming.factory.initial", "com.sap.engine.services.jndi.InitialContextFactoryImpl");
		p.setProperty("java.naming.security.principal", userName);
		p.setProperty("java.naming.security.credentials", password);
		// Example: host "sap1" and port "50004" give "sap1:50004".
		p.setProperty("java.naming.provider.url", host + ":" + connectorPort);
		return JmxConnectionFactory.getMBeanServerConnection("service:jmx:com.sap.engine.services.jmx.connector.p4:", p);
	}

	/**
	 * The cluster of the instance as "dispatcherId|name:serverId,name:serverId..." ("none" when
	 * the instance has no dispatcher node), with the server nodes of serverIDs ("default" for all,
	 * else IDs separated by '$', each maybe with "name:" before it). The dispatcherID asked for is
	 * the caller's to compare. Throws an Exception telling of the InstanceNotFoundException when
	 * the server has no such instance.
	 */
	public String populateClusterIDs(String dispatcherID, String serverIDs) throws Exception {
		MBeanServerConnection mbsc = getConnection();
		ObjectName instance = new ObjectName("com.sap.default:j2eeType=SAP_J2EEInstance,name=" + instanceName);
		// getMBeanInfo only checks that the instance exists. Exceptions other than
		// InstanceNotFoundException pass through unchanged.
		try {
			mbsc.getMBeanInfo(instance);
		} catch (InstanceNotFoundException e) {
			throw new Exception("No instance " + instanceName + " on " + host + ": " + e);
		}
		ArrayList wanted = new ArrayList();
		// A null serverIDs or "default" leaves wanted empty, which takes every server node.
		if (serverIDs != null && !serverIDs.equalsIgnoreCase("default")) {
			StringTokenizer st = new StringTokenizer(serverIDs, "$");
			while (st.hasMoreTokens()) {
				String id = st.nextToken();
				// Example: "server0:1234" gives "1234". A token without ':' is kept whole, because
				// indexOf gives -1.
				wanted.add(id.substring(id.indexOf(":") + 1).trim());
			}
		}
		String dispatcher = "none";
		StringBuffer servers = new StringBuffer();
		Set nodes = mbsc.queryNames(new ObjectName("com.sap.default:j2eeType=SAP_J2EEClusterNode,SAP_J2EEInstance="
				+ instanceName + ",*"), null);
		Iterator it = nodes.iterator();
		while (it.hasNext()) {
			ObjectName node = (ObjectName) it.next();
			// String.valueOf lets an ID of any type be compared with the text IDs in wanted.
			String id = String.valueOf(mbsc.getAttribute(node, "ID"));
			String type = String.valueOf(mbsc.getAttribute(node, "Type"));
			if (type.equalsIgnoreCase("dispatcher")) {
				// If several dispatcher nodes exist, the last one iterated wins, and the set's
				// order is unspecified.
				dispatcher = id;
			} else if (wanted.isEmpty() || wanted.contains(id)) {
				if (servers.length() > 0)
					servers.append(",");
				servers.append(node.getKeyProperty("name")).append(":").append(id);
			}
		}
		// Example: "1001|server0:1002,server1:1003", or "none|" when nothing matches.
		return dispatcher + "|" + servers;
	}
}
