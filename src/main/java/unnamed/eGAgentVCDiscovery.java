/*
 * Asks a vCenter for its ESX hosts through a chain of SOAP calls that share one session cookie.
 * getHSInfo first reads the service content to learn the ids of the root folder, property
 * collector, view manager and session manager. It then logs in, creates a recursive container view
 * of HostSystems, pages through RetrievePropertiesEx and ContinueRetrievePropertiesEx, and logs
 * out. call wraps each body in ENVELOPE, posts it through VirtualMgrHttp with the cookie array,
 * and parses the reply, from which text picks single values. Login needs the sessionManager id,
 * and each later call needs the session cookie that Login's reply set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Agentless discovery of the ESX hosts of a VMware vCenter, through its SOAP web service (vim25,
 * at https://vcenter/sdk/vimService): RetrieveServiceContent, Login, a container view of all
 * HostSystems, RetrievePropertiesEx of their name and virtual NICs, Logout.
 */
public class eGAgentVCDiscovery {

	/**
	 * The xsi namespace is declared because the traversal spec in RetrievePropertiesEx uses
	 * xsi:type; call appends the closing Body and Envelope tags.
	 */
	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";

	/**
	 * The vCenter's hosts as "Esx Server:name=ip", several IP addresses of a host joined by '~';
	 * null when the vCenter could not be asked or refused the login.
	 */
	public ArrayList getHSInfo(String url, String user, String pwd) {
		url = url.trim();
		// A one-element array, so VirtualMgrHttp.request can store each Set-Cookie the vCenter
		// sends and put it on the next call; it starts empty, so the first call goes without a
		// cookie.
		String[] cookie = new String[1];
		try {
			Document content = call(url, cookie, "<RetrieveServiceContent xmlns=\"urn:vim25\">"
					+ "<_this type=\"ServiceInstance\">ServiceInstance</_this></RetrieveServiceContent>");
			String rootFolder = text(content, "rootFolder");
			String collector = text(content, "propertyCollector");
			String viewManager = text(content, "viewManager");
			String sessionManager = text(content, "sessionManager");
			// The Login reply is not read: a refused login comes back as an HTTP error, and so as
			// an IOException that the catch below turns into null.
			call(url, cookie, "<Login xmlns=\"urn:vim25\"><_this type=\"SessionManager\">" + sessionManager
					+ "</_this><userName>" + escape(user) + "</userName><password>" + escape(pwd) + "</password></Login>");
			// returnval of CreateContainerView is the id of the new view that RetrievePropertiesEx
			// walks.
			String view = text(call(url, cookie, "<CreateContainerView xmlns=\"urn:vim25\"><_this type=\"ViewManager\">"
					+ viewManager + "</_this><container type=\"Folder\">" + rootFolder + "</container>"
					+ "<type>HostSystem</type><recursive>true</recursive></CreateContainerView>"), "returnval");
			// skip=true on the view itself plus a TraversalSpec over its view property gives the
			// properties of the hosts in it, not of the view.
			Document props = call(url, cookie, "<RetrievePropertiesEx xmlns=\"urn:vim25\"><_this type=\"PropertyCollector\">"
					+ collector + "</_this><specSet><propSet><type>HostSystem</type><pathSet>name</pathSet>"
					+ "<pathSet>config.network.vnic</pathSet></propSet><objectSet><obj type=\"ContainerView\">" + view
					+ "</obj><skip>true</skip><selectSet xsi:type=\"TraversalSpec\"><name>view</name>"
					+ "<type>ContainerView</type><path>view</path><skip>false</skip></selectSet></objectSet>"
					+ "</specSet><options/></RetrievePropertiesEx>");
			ArrayList result = new ArrayList();
			// Each reply with a token has more results, fetched by ContinueRetrievePropertiesEx;
			// the loop ends at the first page without one.
			while (props != null) {
				NodeList objects = props.getElementsByTagName("objects");
				for (int i = 0; i < objects.getLength(); i++) {
					String name = null;
					String ips = "";
					NodeList propSets = ((Element) objects.item(i)).getElementsByTagName("propSet");
					for (int j = 0; j < propSets.getLength(); j++) {
						Element propSet = (Element) propSets.item(j);
						String propName = RHEVHypervisorDiscovery.childText(propSet, "name");
						if ("name".equals(propName)) {
							name = RHEVHypervisorDiscovery.childText(propSet, "val");
						} else if ("config.network.vnic".equals(propName)) {
							NodeList addresses = propSet.getElementsByTagName("ipAddress");
							for (int k = 0; k < addresses.getLength(); k++)
								ips += (ips.length() > 0 ? "~" : "") + addresses.item(k).getTextContent().trim();
						}
					}
					// A host with no name or no IP address is left out.
					if (name != null && ips.length() > 0)
						result.add("Esx Server:" + name + "=" + ips);
				}
				String token = text(props, "token");
				props = token == null ? null : call(url, cookie, "<ContinueRetrievePropertiesEx xmlns=\"urn:vim25\">"
						+ "<_this type=\"PropertyCollector\">" + collector + "</_this><token>" + escape(token)
						+ "</token></ContinueRetrievePropertiesEx>");
			}
			// Reached only when every earlier call succeeded.
			call(url, cookie, "<Logout xmlns=\"urn:vim25\"><_this type=\"SessionManager\">" + sessionManager
					+ "</_this></Logout>");
			return result;
		} catch (Exception e) {
			// The error is printed and null returned, so callers can tell a failed query from a
			// vCenter with no hosts.
			System.out.println("eGAgentVCDiscovery: " + url + ": " + e);
			return null;
		}
	}

	// posts one SOAP request; a SOAP fault comes back as an HTTP 500, hence an IOException
	private static Document call(String url, String[] cookie, String request) throws Exception {
		// No basic authentication here: the credentials travel in the Login body.
		String reply = VirtualMgrHttp.request(url, null, null, "POST", "text/xml; charset=utf-8",
				ENVELOPE + request + "</soapenv:Body></soapenv:Envelope>", new String[] {"SOAPAction", "urn:vim25/6.0"}, cookie);
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// With this feature set, a reply that carries a DOCTYPE makes parse throw.
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(reply.getBytes("UTF-8")));
	}

	// the text of the first element of that name
	private static String text(Document doc, String name) {
		NodeList list = doc.getElementsByTagName(name);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
	}

	private static String escape(String s) {
		// Only element text is built from these values, so quotes are left as they are; the
		// ampersand goes first so the entities added later are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
