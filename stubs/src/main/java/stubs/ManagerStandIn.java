package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the monitoring MANAGER, the server the agent reports to and takes commands from
 * (not available here). It is a small HTTP server on 127.0.0.1 that serves the servlet urls the
 * agent calls under /final/servlet/ and the manager files under /final/config/.
 *
 *   java -cp stubs/target/classes stubs.ManagerStandIn <port> [<managerConfigDir>]
 *
 * It reads what the agent posts (the Java object streams that unnamed.ConnectionThread writes:
 * an optional sender type String, then the object lists; gzip-compressed or not), prints one
 * line per received item to its standard output, and answers with one serialized ArrayList, the
 * form ConnectionThread reads. It only records and answers: the only data it hands out are the
 * files of the optional manager config directory:
 *   eg_agentTests.ini          settings answered to com.eg.DiscoveryInfoDownload
 *   eg_agentlessdisc.ini       agentless discovery settings (a section per agent nick name),
 *                              answered to a remote-only com.eg.DiscoveryInfoDownload
 *   apm_guids.properties       the JVM GUIDs answered to com.eg.apm.APMGuidInfo (nick=GUID lines;
 *                              "Data_Not_Found" without it)
 *   eg_commands                commands for com.eg.PollingServlet, one a line:
 *                              cmdId TAB taskName:detail TAB params TAB host
 *   any other file             served by GET /final/config/<name>, and as the file of a
 *                              PollingServlet?fileName=<name> upload
 * Each line it prints starts with the servlet's name in brackets.
 */
public class ManagerStandIn implements HttpHandler {

    // the manager's remote-control settings, in seconds: how long an agent may stay idle in
    // control mode, and how often it polls for commands
    private static final long CONTROL_IDLE_SECONDS = 60;
    private static final long CONTROL_POLL_SECONDS = 5;

    private static final String SERVLET_PATH = "/final/servlet/";
    private static final String CONFIG_PATH = "/final/config/";

    // the names of the parts of a discovery upload, in the order the agent sends them
    private static final String[] DISCOVERY_PARTS = {"discovered", "ipHostTable", "mappingDetails", "groups",
        "uid", "removed", "removedIpHostTable", "groupComponents", "testConfigParams"};

    private File configDir;
    // commands (their ids) already handed to an agent
    private Set handedCommands = new HashSet();

    public ManagerStandIn(File configDir) {
        this.configDir = configDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ManagerStandIn <port> [<managerConfigDir>]");
            System.exit(1);
        }
        File dir = args.length > 1 ? new File(args[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/final/", new ManagerStandIn(dir));
        server.start();
        System.out.println("[manager] listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            if (path.startsWith(CONFIG_PATH)) {
                sendFile(ex, path.substring(CONFIG_PATH.length()));
                return;
            }
            if (!path.startsWith(SERVLET_PATH)) {
                send(ex, 404, null);
                return;
            }
            String servlet = path.substring(SERVLET_PATH.length());
            List objects = readObjects(ex.getRequestBody());
            ArrayList reply = answer(servlet, query, objects);
            if (reply == null) {
                print(servlet, "unknown servlet, " + objects.size() + " object(s) received");
                send(ex, 404, null);
            } else {
                send(ex, 200, reply);
            }
        } catch (Exception e) {
            System.out.println("[manager] " + ex.getRequestURI() + ": " + e);
            send(ex, 500, null);
        } finally {
            System.out.flush();
            ex.close();
        }
    }

    /**
     * Prints what a servlet received and gives its reply list; null for a servlet the manager
     * does not have.
     */
    private ArrayList answer(String servlet, String query, List objects) throws IOException {
        ArrayList reply = new ArrayList();
        List items = listItems(objects);
        if (servlet.equals("com.eg.UploadDiagnosis")) {
            // one detailed-diagnosis line per row: its fields joined as they stood in the _DD file
            for (int i = 0; i < items.size(); i++) {
                List fields = asList(items.get(i));
                if (fields != null) {
                    print(servlet, join(fields, "$&$"));
                }
            }
        } else if (servlet.equals("com.eg.UploadMeasures")) {
            // the test's name, then one tab-separated row per measured descriptor
            if (items.size() > 0) {
                String test = String.valueOf(items.get(0));
                for (int i = 1; i < items.size(); i++) {
                    print(servlet, test + "\t" + items.get(i));
                }
            }
            reply.add("control=" + (nextCommand() != null));
        } else if (servlet.equals("com.eg.AgentDiscoverServlet")) {
            printDiscovery(servlet, items);
        } else if (servlet.equals("com.eg.TopologyDiscoveryServlet")) {
            printParts(servlet, items, new String[] {"topology", "ipHostTable"});
        } else if (servlet.equals("com.eg.DiscoveryInfoDownload")) {
            printParts(servlet, items, new String[] {"request"});
            Object request = items.size() > 0 ? items.get(0) : null;
            boolean remoteAlone = (request instanceof Map) && "yes".equals(((Map) request).get("remoteDiscAlone"));
            File settings = configFile("eg_agentTests.ini");
            File agentless = configFile("eg_agentlessdisc.ini");
            if (!remoteAlone && settings != null) {
                reply.add(readSettings(settings));
            } else if (remoteAlone && agentless != null) {
                // the two-part form: agent settings (not read for a remote-only request), then
                // each agent's section of the agentless discovery settings as its "key=value" lines
                ArrayList parts = new ArrayList();
                parts.add(new ArrayList());
                parts.add(new HashMap(readSettings(agentless)));
                reply.add(parts);
            }
        } else if (servlet.equals("com.eg.apm.APMUtilityControllerServlet")) {
            printParts(servlet, items, new String[] {"apmData"});
        } else if (servlet.equals("com.eg.apm.APMGuidInfo")) {
            printParts(servlet, items, new String[] {"isNodeIpRequest", "ip"});
            File guids = configFile("apm_guids.properties");
            if (guids != null) {
                Properties known = new Properties();
                FileReader in = new FileReader(guids);
                try {
                    known.load(in);
                } finally {
                    in.close();
                }
                reply.add(new HashMap(known));
            } else {
                reply.add("Data_Not_Found");
            }
        } else if (servlet.equals("com.eg.ControlServlet")) {
            printParts(servlet, items, new String[] {"register"});
            reply.add("idle=" + CONTROL_IDLE_SECONDS);
            reply.add("freq=" + CONTROL_POLL_SECONDS);
        } else if (servlet.equals("com.eg.PollingServlet")) {
            return answerPolling(servlet, query, items);
        } else {
            return null;
        }
        return reply;
    }

    private ArrayList answerPolling(String servlet, String query, List items) throws IOException {
        ArrayList reply = new ArrayList();
        String second = items.size() > 1 ? String.valueOf(items.get(1)) : "";
        if (query != null && query.startsWith("fileName=")) {
            String name = query.substring("fileName=".length());
            print(servlet, "file upload asked: " + name);
            File f = configFile(name);
            if (f != null) {
                reply.add(Files.readAllBytes(f.toPath()));
            }
        } else if (second.startsWith("getCmd")) {
            String[] cmd = nextCommand();
            if (cmd == null) {
                reply.add("noCmd");
            } else {
                handedCommands.add(cmd[0]);
                print(servlet, "command " + cmd[0] + " to " + items.get(0) + ": " + cmd[1] + " " + cmd[2]);
                Hashtable detail = new Hashtable();
                detail.put(cmd[1], cmd[2]);
                reply.add(cmd[0]);
                reply.add(detail);
                reply.add(cmd[3]);
            }
        } else if (second.equals("result")) {
            for (int i = 2; i < items.size(); i++) {
                print(servlet, "result " + items.get(0) + ": " + items.get(i));
            }
        } else if (second.equals("delAll")) {
            print(servlet, "control mode ended by " + items.get(0));
            reply.add("success");
        } else {
            printParts(servlet, items, new String[] {"cmd"});
        }
        return reply;
    }

    /**
     * The first command of eg_commands not yet handed out: {id, taskName:detail, params, host}.
     */
    private String[] nextCommand() throws IOException {
        File f = configFile("eg_commands");
        if (f == null) {
            return null;
        }
        BufferedReader br = new BufferedReader(new FileReader(f));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                String[] cmd = line.split("\t");
                if (cmd.length == 4 && !handedCommands.contains(cmd[0])) {
                    return cmd;
                }
            }
        } finally {
            br.close();
        }
        return null;
    }

    /**
     * The agent settings as the Hashtable form of the discovery download: the keys of
     * [AGENT_SETTINGS] as Strings, every other section as its "key=value" lines.
     */
    private Hashtable readSettings(File f) throws IOException {
        Hashtable settings = new Hashtable();
        String section = null;
        ArrayList lines = null;
        BufferedReader br = new BufferedReader(new FileReader(f));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    if (lines != null) {
                        settings.put(section, lines.toArray(new String[0]));
                    }
                    section = line.substring(1, line.length() - 1);
                    lines = section.equals("AGENT_SETTINGS") ? null : new ArrayList();
                } else if (section != null && line.indexOf('=') > 0) {
                    if (lines == null) {
                        int eq = line.indexOf('=');
                        settings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    } else {
                        lines.add(line);
                    }
                }
            }
            if (lines != null) {
                settings.put(section, lines.toArray(new String[0]));
            }
        } finally {
            br.close();
        }
        return settings;
    }

    /**
     * A discovery upload: the host's names and addresses, then one line per discovered server
     * (type, address, port), then the other parts entry by entry.
     */
    private void printDiscovery(String servlet, List items) {
        List discovered = items.size() > 0 ? asList(items.get(0)) : null;
        if (discovered != null) {
            if (discovered.size() > 1) {
                print(servlet, "host names " + discovered.get(0) + " addresses " + discovered.get(1));
            }
            for (int i = 2; i + 2 < discovered.size(); i += 3) {
                print(servlet, "server " + discovered.get(i) + " " + discovered.get(i + 1) + " " + discovered.get(i + 2));
            }
        }
        printParts(servlet, items.subList(Math.min(1, items.size()), items.size()),
            Arrays.copyOfRange(DISCOVERY_PARTS, 1, DISCOVERY_PARTS.length));
    }

    /**
     * Prints each part: one line per element of a list, per entry of a map, or the value itself.
     */
    private void printParts(String servlet, List parts, String[] names) {
        for (int i = 0; i < parts.size(); i++) {
            String name = i < names.length ? names[i] : "part" + i;
            Object part = parts.get(i);
            List list = asList(part);
            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    print(servlet, name + ": " + show(list.get(j)));
                }
            } else if (part instanceof Map) {
                Iterator it = ((Map) part).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    print(servlet, name + ": " + e.getKey() + "=" + show(e.getValue()));
                }
            } else {
                print(servlet, name + ": " + show(part));
            }
        }
    }

    private static String show(Object o) {
        if (o instanceof Object[]) {
            return Arrays.deepToString((Object[]) o);
        }
        if (o instanceof byte[]) {
            return ((byte[]) o).length + " bytes";
        }
        return String.valueOf(o);
    }

    private static List asList(Object o) {
        if (o instanceof Object[]) {
            return Arrays.asList((Object[]) o);
        }
        if (o instanceof Collection) {
            return new ArrayList((Collection) o);
        }
        return null;
    }

    private static String join(List fields, String sep) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(fields.get(i));
        }
        return sb.toString();
    }

    /**
     * The items the agent sent: the elements of the lists (or arrays) it posted, in order. A
     * leading sender type String is not an item.
     */
    private static List listItems(List objects) {
        ArrayList items = new ArrayList();
        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.get(i);
            List list = asList(o);
            if (list != null) {
                items.addAll(list);
            } else if (!(i == 0 && o instanceof String)) {
                items.add(o);
            }
        }
        return items;
    }

    /**
     * All objects of a request body (an object stream, gzip-compressed or not); none for an
     * empty body.
     */
    private static List readObjects(InputStream body) throws IOException, ClassNotFoundException {
        byte[] bytes = body.readAllBytes();
        ArrayList objects = new ArrayList();
        if (bytes.length == 0) {
            return objects;
        }
        InputStream in = new ByteArrayInputStream(bytes);
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            in = new GZIPInputStream(in);
        }
        ObjectInputStream ois = new ObjectInputStream(in);
        try {
            while (true) {
                objects.add(ois.readObject());
            }
        } catch (EOFException e) {
            // end of the stream
        } finally {
            ois.close();
        }
        return objects;
    }

    private File configFile(String name) {
        if (configDir == null || name.indexOf("..") >= 0) {
            return null;
        }
        File f = new File(configDir, name);
        return f.isFile() ? f : null;
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File f = configFile(name);
        if (f == null) {
            print("config", name + " not found");
            send(ex, 404, null);
            return;
        }
        print("config", name + " sent");
        byte[] bytes = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static void send(HttpExchange ex, int code, ArrayList reply) throws IOException {
        if (reply == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(buf);
        oos.writeObject(reply);
        oos.close();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, buf.size());
        OutputStream os = ex.getResponseBody();
        buf.writeTo(os);
        os.close();
    }

    private static void print(String servlet, String line) {
        System.out.println("[" + servlet + "] " + line);
    }
}
