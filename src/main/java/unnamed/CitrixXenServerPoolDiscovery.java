package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Agentless discovery of the hosts of a Citrix XenServer pool, through the XenAPI (XML-RPC over
 * HTTP(S), posted to "/"): session.login_with_password, host.get_all_records, session.logout.
 * Every host of the pool is a Xen_virtual_server.
 */
public class CitrixXenServerPoolDiscovery {

	private String url;
	private String user;
	private String pwd;
	private boolean connected = false;

	public CitrixXenServerPoolDiscovery(String host, int port, boolean ssl, String user, String pwd) {
		// XenAPI calls are XML-RPC posts to the root path.
		this.url = VirtualMgrHttp.baseUrl(ssl, host, "" + port) + "/";
		this.user = user;
		this.pwd = pwd;
	}

	/**
	 * "Xen_virtual_server" -> Hashtable of host name -> IP address; null when the pool master
	 * could not be asked or refused the login (isConnected() is then false).
	 */
	public Hashtable getXenPoolServers() {
		// Reset first, so a failed login leaves isConnected() false.
		connected = false;
		try {
			String session = (String) call("session.login_with_password", new String[] {user, pwd});
			// Set right after the login succeeds, so a later failure returns null while
			// isConnected() stays true.
			connected = true;
			Hashtable records = (Hashtable) call("host.get_all_records", new String[] {session});
			Hashtable hosts = new Hashtable();
			for (java.util.Iterator it = records.values().iterator(); it.hasNext();) {
				Hashtable record = (Hashtable) it.next();
				// Hosts without a name_label or an address are left out. For two hosts with the
				// same name_label, the one iterated last wins, and the order of values() is not
				// defined.
				if (record.get("name_label") != null && record.get("address") != null)
					hosts.put(record.get("name_label"), record.get("address"));
			}
			call("session.logout", new String[] {session});
			Hashtable result = new Hashtable();
			result.put("Xen_virtual_server", hosts);
			return result;
		} catch (Exception e) {
			System.out.println("CitrixXenServerPoolDiscovery: " + url + ": " + e);
			return null;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * One XenAPI call with string parameters: the Value of its reply (String or Hashtable), or an
	 * exception when the Status is not Success.
	 */
	private Object call(String method, String[] params) throws Exception {
		StringBuffer body = new StringBuffer("<?xml version=\"1.0\"?><methodCall><methodName>" + method
				+ "</methodName><params>");
		for (int i = 0; i < params.length; i++)
			body.append("<param><value><string>" + escape(params[i]) + "</string></value></param>");
		body.append("</params></methodCall>");
		String reply = VirtualMgrHttp.request(url, null, null, "POST", "text/xml", body.toString(), null);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// A reply carrying a DOCTYPE fails to parse and ends in an exception, so no entity
		// declared in it is expanded.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = dbf.newDocumentBuilder()
				.parse(new ByteArrayInputStream(reply.getBytes("UTF-8"))).getDocumentElement();
		// The first <value> in document order is the outer value of the response. An XML-RPC fault
		// struct has no Status member, so it too ends in the "failed" exception.
		Element value = (Element) root.getElementsByTagName("value").item(0);
		Hashtable response = (Hashtable) parseValue(value);
		if (!"Success".equals(response.get("Status")))
			throw new Exception(method + " failed: " + response.get("ErrorDescription"));
		return response.get("Value");
	}

	// an XML-RPC <value>: a struct becomes a Hashtable, an array a Vector, anything else its text
	private static Object parseValue(Element value) {
		// The first element child decides the type. A bare <value> with only text is an XML-RPC
		// string and falls through to the final return.
		for (Node n = value.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (e.getNodeName().equals("struct")) {
				Hashtable struct = new Hashtable();
				for (Node m = e.getFirstChild(); m != null; m = m.getNextSibling()) {
					if (m instanceof Element && m.getNodeName().equals("member")) {
						Element member = (Element) m;
						String name = RHEVHypervisorDiscovery.childText(member, "name");
						// getElementsByTagName searches descendants, but the member's own <value>
						// comes before any nested one, so item(0) is the right one.
						Element v = (Element) member.getElementsByTagName("value").item(0);
						struct.put(name, parseValue(v));
					}
				}
				return struct;
			}
			if (e.getNodeName().equals("array")) {
				java.util.Vector array = new java.util.Vector();
				Element data = (Element) e.getElementsByTagName("data").item(0);
				for (Node m = data.getFirstChild(); m != null; m = m.getNextSibling()) {
					if (m instanceof Element && m.getNodeName().equals("value"))
						array.add(parseValue((Element) m));
				}
				return array;
			}
			return e.getTextContent();
		}
		return value.getTextContent();
	}

	private static String escape(String s) {
		// Only element text needs these escapes. & is replaced first so the entities added after
		// it are not escaped again; e.g. "a<b&" becomes "a&lt;b&amp;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
