package unnamed;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Agentless discovery of the hypervisor hosts of a Red Hat Enterprise Virtualization manager,
 * through its REST API: GET /api/hosts (XML) with basic authentication as user@domain.
 */
public class RHEVHypervisorDiscovery {

	private boolean connected = false;

	/**
	 * The manager's hosts: host name -> ArrayList [IP address, port of the host's agent]; null
	 * when the manager could not be asked (isConnected() is then false).
	 */
	public Hashtable getRHEVHypervisorInfo(String host, String user, String pwd, String domain, int port, boolean ssl) {
		// Reset so that a failed call leaves isConnected() false.
		connected = false;
		try {
			// For example, user admin with domain internal logs in as admin@internal. Without a
			// domain, the bare user name is used.
			String login = (domain != null && domain.length() > 0) ? user + "@" + domain : user;
			String xml = VirtualMgrHttp.request(VirtualMgrHttp.baseUrl(ssl, host, "" + port) + "/api/hosts", login, pwd,
					"GET", null, null, new String[] {"Accept", "application/xml"});
			// True once the manager answered, even if its XML then fails to parse and null is
			// returned.
			connected = true;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The parser resolves no external entities and loads no external DTD named in the
			// reply.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			Hashtable result = new Hashtable();
			NodeList hosts = doc.getDocumentElement().getElementsByTagName("host");
			for (int i = 0; i < hosts.getLength(); i++) {
				Element h = (Element) hosts.item(i);
				String name = childText(h, "name");
				String address = childText(h, "address");
				if (name == null || address == null)
					continue;
				String ip;
				try {
					// The address may be a host name, so it is resolved to an IP. A host that does
					// not resolve is skipped, and the rest are still read.
					ip = InetAddress.getByName(address).getHostAddress();
				} catch (UnknownHostException ue) {
					System.out.println("RHEVHypervisorDiscovery: " + host + ": " + ue);
					continue;
				}
				ArrayList data = new ArrayList();
				data.add(ip);
				String hostPort = childText(h, "port");
				// Without a port child, the second entry is the string "NULL".
				data.add(hostPort != null ? hostPort : "NULL");
				result.put(name, data);
			}
			return result;
		} catch (Exception e) {
			System.out.println("RHEVHypervisorDiscovery: " + host + ": " + e);
			return null;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	// the text of the element's direct child of that name
	static String childText(Element e, String name) {
		// Only direct children are checked, so a nested element of the same name is not matched.
		// The first match wins, and its text is trimmed.
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name))
				return n.getTextContent().trim();
		}
		return null;
	}
}
