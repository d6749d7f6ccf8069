package unnamed;

import java.util.Hashtable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Agentless discovery of the Oracle VM servers of an Oracle VM Manager, through its web services
 * REST API: GET /ovm/core/wsapi/rest/Server (JSON, basic authentication).
 */
public class OracleVMDiscovery {

	/**
	 * The manager's servers: server name -> IP address; null when the manager could not be
	 * asked. ssl is "true" or "yes" for https.
	 */
	public Hashtable getConnection(String ip, String user, String pwd, String port, String ssl) {
		try {
			String url = VirtualMgrHttp.baseUrl("true".equalsIgnoreCase(ssl) || "yes".equalsIgnoreCase(ssl), ip, port)
					+ "/ovm/core/wsapi/rest/Server";
			// The reply must be a JSON array. Anything else ends in the catch and returns null.
			JSONArray servers = (JSONArray) new JSONParser().parse(
					VirtualMgrHttp.request(url, user, pwd, "GET", null, null, new String[] {"Accept", "application/json"}));
			Hashtable result = new Hashtable();
			for (int i = 0; i < servers.size(); i++) {
				JSONObject s = (JSONObject) servers.get(i);
				// Servers without a name or IP address are skipped. A repeated name keeps the last
				// server's address.
				if (s.get("name") != null && s.get("ipAddress") != null)
					result.put(s.get("name").toString(), s.get("ipAddress").toString());
			}
			return result;
		} catch (Exception e) {
			System.out.println("OracleVMDiscovery: " + ip + ": " + e);
			return null;
		}
	}
}
