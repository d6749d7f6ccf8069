package unnamed;

import java.util.Hashtable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Agentless discovery of a Nutanix cluster through its Prism REST API (v2.0, basic
 * authentication): the cluster (GET .../cluster) is a Nutanix_Cluster, and each host running the
 * Acropolis hypervisor (GET .../hosts, hypervisor_type kKvm) a Nutanix_Acropolis.
 */
public class NutanixDiscovery {

	private static final String API = "/PrismGateway/services/rest/v2.0";
	private boolean connected = false;

	/**
	 * server type -> Hashtable of name -> IP address; null when Prism could not be asked
	 * (isConnected() is then false). ssl is "true" or "yes" for https.
	 */
	public Hashtable getNutanixServers(String prism, String user, String pwd, String port, String ssl) {
		// Reset first, so a failed call leaves isConnected() false instead of keeping the previous
		// call's result.
		connected = false;
		try {
			String base = VirtualMgrHttp.baseUrl("true".equalsIgnoreCase(ssl) || "yes".equalsIgnoreCase(ssl), prism, port) + API;
			String[] accept = new String[] {"Accept", "application/json"};
			JSONParser parser = new JSONParser();
			JSONObject cluster = (JSONObject) parser.parse(VirtualMgrHttp.request(base + "/cluster", user, pwd, "GET", null, null, accept));
			JSONObject hosts = (JSONObject) parser.parse(VirtualMgrHttp.request(base + "/hosts", user, pwd, "GET", null, null, accept));
			// Set once both replies parse. An exception after this point still returns null, but
			// isConnected() stays true.
			connected = true;
			Hashtable result = new Hashtable();
			Hashtable clusters = new Hashtable();
			// A cluster without a name or external IP address gives an empty Nutanix_Cluster
			// table, not null.
			if (cluster.get("name") != null && cluster.get("cluster_external_ipaddress") != null)
				clusters.put(cluster.get("name").toString(), cluster.get("cluster_external_ipaddress").toString());
			result.put("Nutanix_Cluster", clusters);
			Hashtable acropolis = new Hashtable();
			JSONArray entities = (JSONArray) hosts.get("entities");
			// No entities array means no Acropolis hosts. Hosts of other hypervisor types are left
			// out.
			for (int i = 0; entities != null && i < entities.size(); i++) {
				JSONObject h = (JSONObject) entities.get(i);
				if ("kKvm".equals(h.get("hypervisor_type")) && h.get("name") != null && h.get("hypervisor_address") != null)
					acropolis.put(h.get("name").toString(), h.get("hypervisor_address").toString());
			}
			result.put("Nutanix_Acropolis", acropolis);
			return result;
		} catch (Exception e) {
			System.out.println("NutanixDiscovery: " + prism + ": " + e);
			return null;
		}
	}

	public boolean isConnected() {
		return connected;
	}
}
