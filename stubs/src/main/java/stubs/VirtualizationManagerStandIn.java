/*
 * Answers each manager's calls from the servers file with only the few fields named above, where
 * the real managers give much fuller records; the vCenter cookies and XenAPI session refs are kept
 * in one shared set.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the virtualization managers that the agent's agentless discovery asks for their
 * servers (not available here), each with the API the agent's client speaks:
 *   vcenter    VMware vCenter, SOAP (vim25) at /sdk/vimService: RetrieveServiceContent, Login,
 *              CreateContainerView, RetrievePropertiesEx (HostSystem name, config.network.vnic),
 *              Logout; session cookie vmware_soap_session
 *   rhev       Red Hat Enterprise Virtualization manager, REST GET /api/hosts (XML, basic auth)
 *   nutanix    Nutanix Prism, REST GET /PrismGateway/services/rest/v2.0/cluster and /hosts (JSON,
 *              basic auth)
 *   xenpool    Citrix XenServer pool master, XenAPI XML-RPC at /: session.login_with_password,
 *              host.get_all_records, session.logout
 *   oraclevm   Oracle VM Manager, REST GET /ovm/core/wsapi/rest/Server (JSON, basic auth)
 *   netscaler  NetScaler SDX, NITRO GET /nitro/v2/config/ns (X-NITRO-USER / X-NITRO-PASS)
 *
 *   java -cp stubs/target/classes stubs.VirtualizationManagerStandIn <kind> <port> <user> <password> <serversFile>
 *
 * It listens on 127.0.0.1:<port>, accepts only the given user and password, and answers from the
 * servers file, one server a line (blank lines and lines starting with # are skipped):
 *   host <name> <address>[,<address>...] [<port>]    a managed server (hypervisor host, VM server,
 *                                                    VPX instance); port: the RHEV host's agent port;
 *                                                    Nutanix hosts are Acropolis (kKvm) hosts
 *   cluster <name> <address>                         the Nutanix cluster
 * The file is read anew for every request. It prints one line per request to its standard output.
 */
public class VirtualizationManagerStandIn implements HttpHandler {

    private String kind;
    private String user;
    private String password;
    private String serversFile;
    private Set sessions = new HashSet();

    public VirtualizationManagerStandIn(String kind, String user, String password, String serversFile) {
        this.kind = kind;
        this.user = user;
        this.password = password;
        this.serversFile = serversFile;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("usage: VirtualizationManagerStandIn <vcenter|rhev|nutanix|xenpool|oraclevm|netscaler> <port> <user> <password> <serversFile>");
            System.exit(1);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", new VirtualizationManagerStandIn(args[0], args[2], args[3], args[4]));
        server.start();
        System.out.println("[" + args[0] + "] listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            List servers = readServers();
            if (kind.equals("vcenter")) {
                vcenter(ex, body, servers);
            } else if (kind.equals("xenpool")) {
                xenpool(ex, body, servers);
            } else if (kind.equals("netscaler")) {
                boolean ok = user.equals(ex.getRequestHeaders().getFirst("X-NITRO-USER"))
                    && password.equals(ex.getRequestHeaders().getFirst("X-NITRO-PASS"));
                if (!answerAuthorized(ex, ok, path, "/nitro/v2/config/ns")) {
                    return;
                }
                StringBuffer sb = new StringBuffer("{\"errorcode\":0,\"message\":\"Done\",\"ns\":[");
                for (int i = 0; i < servers.size(); i++) {
                    String[] s = (String[]) servers.get(i);
                    if (s[0].equals("host")) {
                        sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"name\":\"" + s[1]
                            + "\",\"ip_address\":\"" + first(s[2]) + "\",\"instance_state\":\"Up\"}");
                    }
                }
                send(ex, 200, "application/json", sb.append("]}").toString());
            } else {
                boolean ok = ("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")))
                    .equals(ex.getRequestHeaders().getFirst("Authorization"));
                if (kind.equals("rhev")) {
                    if (!answerAuthorized(ex, ok, path, "/api/hosts")) {
                        return;
                    }
                    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><hosts>");
                    for (int i = 0; i < servers.size(); i++) {
                        String[] s = (String[]) servers.get(i);
                        if (s[0].equals("host")) {
                            sb.append("<host id=\"" + UUID.nameUUIDFromBytes(s[1].getBytes()) + "\"><name>" + s[1]
                                + "</name><address>" + first(s[2]) + "</address>"
                                + (s.length > 3 ? "<port>" + s[3] + "</port>" : "") + "<status><state>up</state></status></host>");
                        }
                    }
                    send(ex, 200, "application/xml", sb.append("</hosts>").toString());
                } else if (kind.equals("nutanix") && path.endsWith("/v2.0/cluster")) {
                    if (!answerAuthorized(ex, ok, path, "/PrismGateway/services/rest/v2.0/cluster")) {
                        return;
                    }
                    String cluster = "{}";
                    for (int i = 0; i < servers.size(); i++) {
                        String[] s = (String[]) servers.get(i);
                        if (s[0].equals("cluster")) {
                            cluster = "{\"name\":\"" + s[1] + "\",\"cluster_external_ipaddress\":\"" + first(s[2]) + "\"}";
                        }
                    }
                    send(ex, 200, "application/json", cluster);
                } else if (kind.equals("nutanix")) {
                    if (!answerAuthorized(ex, ok, path, "/PrismGateway/services/rest/v2.0/hosts")) {
                        return;
                    }
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < servers.size(); i++) {
                        String[] s = (String[]) servers.get(i);
                        if (s[0].equals("host")) {
                            // Every host is reported as kKvm whatever it runs, and the reply has
                            // none of Prism's metadata.
                            sb.append(sb.length() == 0 ? "" : ",").append("{\"name\":\"" + s[1] + "\",\"hypervisor_address\":\""
                                + first(s[2]) + "\",\"hypervisor_type\":\"kKvm\"}");
                        }
                    }
                    send(ex, 200, "application/json", "{\"entities\":[" + sb + "]}");
                } else if (kind.equals("oraclevm")) {
                    if (!answerAuthorized(ex, ok, path, "/ovm/core/wsapi/rest/Server")) {
                        return;
                    }
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < servers.size(); i++) {
                        String[] s = (String[]) servers.get(i);
                        if (s[0].equals("host")) {
                            sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":{\"name\":\"" + s[1] + "\"},\"name\":\""
                                + s[1] + "\",\"ipAddress\":\"" + first(s[2]) + "\"}");
                        }
                    }
                    send(ex, 200, "application/json", "[" + sb + "]");
                } else {
                    send(ex, 404, "text/plain", "unknown kind " + kind);
                }
            }
        } catch (Exception e) {
            System.out.println("[" + kind + "] " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain", e.toString());
        } finally {
            System.out.flush();
            ex.close();
        }
    }

    // answers 401 to a bad login and 404 to another path; true when the request may be served
    private boolean answerAuthorized(HttpExchange ex, boolean ok, String path, String expected) throws IOException {
        // The HTTP method is not checked, and the path is checked before the login, so a wrong
        // path gives 404 even without credentials.
        if (!path.equals(expected) && !path.equals(expected + "/")) {
            print("GET " + path + ": not found");
            send(ex, 404, "text/plain", "not found");
            return false;
        }
        print("GET " + path + (ok ? "" : ": login refused"));
        if (!ok) {
            send(ex, 401, "text/plain", "Unauthorized");
        }
        return ok;
    }

    private void vcenter(HttpExchange ex, String body, List servers) throws IOException {
        // The operation is the first element after <soapenv:Body>, found by a pattern, so a
        // request that uses another prefix for the SOAP envelope gets op "" and a fault, though
        // SOAP lets any prefix stand.
        Matcher m = Pattern.compile("<soapenv:Body>\\s*<(\\w+)").matcher(body);
        String op = m.find() ? m.group(1) : "";
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        boolean loggedIn = cookie != null && sessions.contains(cookie);
        print(op);
        String ret;
        if (op.equals("RetrieveServiceContent")) {
            ret = "<returnval><rootFolder type=\"Folder\">group-d1</rootFolder>"
                + "<propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector>"
                + "<viewManager type=\"ViewManager\">ViewManager</viewManager>"
                + "<sessionManager type=\"SessionManager\">SessionManager</sessionManager></returnval>";
        } else if (op.equals("Login")) {
            if (!user.equals(tag(body, "userName")) || !password.equals(tag(body, "password"))) {
                soapFault(ex, "InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
                return;
            }
            String session = "vmware_soap_session=\"" + UUID.randomUUID() + "\"";
            sessions.add(session);
            ex.getResponseHeaders().add("Set-Cookie", session + "; Path=/; HttpOnly");
            ret = "<returnval><key>" + UUID.randomUUID() + "</key><userName>" + user + "</userName></returnval>";
        } else if (!loggedIn) {
            soapFault(ex, "NotAuthenticated", "The session is not authenticated.");
            return;
        } else if (op.equals("CreateContainerView")) {
            // The container and type arguments are ignored, and each call gives a new view id that
            // nothing later checks.
            ret = "<returnval type=\"ContainerView\">session[" + UUID.randomUUID() + "]view</returnval>";
        } else if (op.equals("RetrievePropertiesEx")) {
            StringBuffer sb = new StringBuffer("<returnval>");
            for (int i = 0; i < servers.size(); i++) {
                String[] s = (String[]) servers.get(i);
                if (!s[0].equals("host")) {
                    continue;
                }
                sb.append("<objects><obj type=\"HostSystem\">host-" + (10 + i) + "</obj><propSet><name>name</name>"
                    + "<val xsi:type=\"xsd:string\">" + s[1] + "</val></propSet><propSet><name>config.network.vnic</name>"
                    + "<val xsi:type=\"ArrayOfHostVirtualNic\">");
                String[] ips = s[2].split(",");
                for (int j = 0; j < ips.length; j++) {
                    sb.append("<HostVirtualNic><device>vmk" + j + "</device><spec><ip><dhcp>false</dhcp><ipAddress>" + ips[j]
                        + "</ipAddress></ip></spec></HostVirtualNic>");
                }
                sb.append("</val></propSet></objects>");
            }
            ret = sb.append("</returnval>").toString();
        } else if (op.equals("Logout")) {
            sessions.remove(cookie);
            ret = "";
        } else {
            soapFault(ex, "NotImplemented", op);
            return;
        }
        send(ex, 200, "text/xml; charset=utf-8", envelope("<" + op + "Response xmlns=\"urn:vim25\">" + ret + "</" + op + "Response>"));
    }

    private void soapFault(HttpExchange ex, String fault, String text) throws IOException {
        print("fault " + fault);
        send(ex, 500, "text/xml; charset=utf-8", envelope("<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>"
            + text + "</faultstring><detail><" + fault + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + fault + "\"/></detail></soapenv:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private void xenpool(HttpExchange ex, String body, List servers) throws IOException {
        String method = tag(body, "methodName");
        ArrayList params = new ArrayList();
        Matcher m = Pattern.compile("<param>\\s*<value>\\s*(?:<string>)?(.*?)(?:</string>)?\\s*</value>\\s*</param>", Pattern.DOTALL).matcher(body);
        while (m.find()) {
            params.add(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        print(method);
        String value;
        if ("session.login_with_password".equals(method)) {
            if (params.size() < 2 || !user.equals(params.get(0)) || !password.equals(params.get(1))) {
                xmlRpc(ex, "<member><name>Status</name><value>Failure</value></member><member><name>ErrorDescription</name>"
                    + "<value><array><data><value>SESSION_AUTHENTICATION_FAILED</value></data></array></value></member>");
                return;
            }
            String session = "OpaqueRef:" + UUID.randomUUID();
            sessions.add(session);
            value = "<value>" + session + "</value>";
        } else if (params.isEmpty() || !sessions.contains(params.get(0))) {
            // XenAPI adds the session ref as a parameter of SESSION_INVALID; this reply carries
            // only the code, as do the other failures here.
            xmlRpc(ex, "<member><name>Status</name><value>Failure</value></member><member><name>ErrorDescription</name>"
                + "<value><array><data><value>SESSION_INVALID</value></data></array></value></member>");
            return;
        } else if ("host.get_all_records".equals(method)) {
            StringBuffer sb = new StringBuffer("<value><struct>");
            for (int i = 0; i < servers.size(); i++) {
                String[] s = (String[]) servers.get(i);
                if (s[0].equals("host")) {
                    // Each record has only name_label, hostname and address, under an OpaqueRef
                    // made from the name, so the same name keeps its ref across requests.
                    sb.append("<member><name>OpaqueRef:" + UUID.nameUUIDFromBytes(s[1].getBytes()) + "</name><value><struct>"
                        + "<member><name>name_label</name><value>" + s[1] + "</value></member>"
                        + "<member><name>hostname</name><value>" + s[1] + "</value></member>"
                        + "<member><name>address</name><value>" + first(s[2]) + "</value></member></struct></value></member>");
                }
            }
            value = sb.append("</struct></value>").toString();
        } else if ("session.logout".equals(method)) {
            sessions.remove(params.get(0));
            value = "<value></value>";
        } else {
            xmlRpc(ex, "<member><name>Status</name><value>Failure</value></member><member><name>ErrorDescription</name>"
                + "<value><array><data><value>MESSAGE_METHOD_UNKNOWN</value></data></array></value></member>");
            return;
        }
        xmlRpc(ex, "<member><name>Status</name><value>Success</value></member><member><name>Value</name>" + value + "</member>");
    }

    private static void xmlRpc(HttpExchange ex, String members) throws IOException {
        send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>" + members
            + "</struct></value></param></params></methodResponse>");
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    private static String first(String addresses) {
        return addresses.split(",")[0];
    }

    // the servers file: one String[] of the words of each line
    private List readServers() throws IOException {
        ArrayList servers = new ArrayList();
        BufferedReader br = new BufferedReader(new FileReader(serversFile));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    String[] words = line.split("\\s+");
                    if (words.length >= 3) {
                        servers.add(words);
                    }
                }
            }
        } finally {
            br.close();
        }
        return servers;
    }

    private void print(String line) {
        System.out.println("[" + kind + "] " + line);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
