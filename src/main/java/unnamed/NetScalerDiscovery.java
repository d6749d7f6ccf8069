package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Agentless discovery of the NetScaler VPX instances of a NetScaler SDX appliance, through its
 * NITRO API: GET /nitro/v2/config/ns with the X-NITRO-USER / X-NITRO-PASS headers.
 */
public class NetScalerDiscovery {

	/**
	 * "NetScaler_VPX" -> Hashtable of instance name -> ArrayList [the instance's address, the
	 * address of the appliance that manages it]; null when the appliance could not be asked.
	 */
	public Hashtable getNetScalerInfo(String ip, String user, String pwd, boolean ssl) {
		try {
			// ssl chooses https; ip may also carry ":port".
			String url = (ssl ? "https://" : "http://") + ip + "/nitro/v2/config/ns";
			JSONObject reply = (JSONObject) new JSONParser().parse(VirtualMgrHttp.request(url, null, null, "GET", null, null,
					new String[] {"X-NITRO-USER", user, "X-NITRO-PASS", pwd, "Accept", "application/json"}));
			Hashtable instances = new Hashtable();
			JSONArray ns = (JSONArray) reply.get("ns");
			// A reply without an "ns" array gives an empty instance table, not null.
			for (int i = 0; ns != null && i < ns.size(); i++) {
				JSONObject instance = (JSONObject) ns.get(i);
				// Entries without a name or an address are skipped.
				if (instance.get("name") == null || instance.get("ip_address") == null)
					continue;
				ArrayList data = new ArrayList();
				data.add(instance.get("ip_address").toString());
				data.add(ip);
				// When two instances share a name, the last one wins.
				instances.put(instance.get("name").toString(), data);
			}
			Hashtable result = new Hashtable();
			result.put("NetScaler_VPX", instances);
			return result;
		} catch (Exception e) {
			System.out.println("NetScalerDiscovery: " + ip + ": " + e);
			return null;
		}
	}
}
