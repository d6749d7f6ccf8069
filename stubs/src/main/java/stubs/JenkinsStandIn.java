package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a JENKINS server (not packaged for Debian): a small HTTP server on 127.0.0.1
 * answering the JSON API calls of the agent's Jenkins tests from the files of a data directory,
 * read again on every request:
 *
 *   java -cp stubs/target/classes stubs.JenkinsStandIn <port> <dataDir>
 *
 *   jobs.csv     one job a line: name[,disabled]
 *   builds.csv   one build a line: job,number,result,timestamp_ms,duration_ms,estimated_ms,description
 *                (an empty result is a build still running)
 *   nodes.csv    one node a line: name,executors,offline,workspace_dir,response_time_ms
 *   ('#' starts a comment line)
 *
 * GET /api/json            the jobs, each with its builds (newest first) and last build; the colour
 *                          comes from the last completed build (blue, yellow, red, aborted,
 *                          notbuilt, disabled; "_anime" while one runs) and the health report from
 *                          the failures among the last 5 completed builds, as Jenkins works them out
 * GET /computer/api/json   the nodes; an online node's free disk space is the real free space of
 *                          its workspace dir, its free temp space that of java.io.tmpdir and its
 *                          free swap the SwapFree of /proc/meminfo
 */
public class JenkinsStandIn implements HttpHandler {

    private final File dataDir;

    public JenkinsStandIn(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: JenkinsStandIn <port> <dataDir>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Jenkins stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new JenkinsStandIn(dataDir));
        server.start();
        return server;
    }

    public void handle(HttpExchange ex) throws IOException {
        // Only the path chooses the answer: the tree and depth query parameters are ignored and
        // every call gets the same full JSON, whereas Jenkins narrows or widens its API answer by
        // them.
        String path = ex.getRequestURI().getPath();
        String body;
        int status = 200;
        try {
            if (path.equals("/api/json")) {
                body = jobs();
            } else if (path.equals("/computer/api/json")) {
                body = nodes();
            } else {
                status = 404;
                body = "Not Found";
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json;charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private List rows(String name) throws IOException {
        List rows = new ArrayList();
        File f = new File(dataDir, name);
        if (!f.exists())
            return rows;
        for (String line : Files.readAllLines(f.toPath())) {
            if (line.trim().length() == 0 || line.trim().startsWith("#"))
                continue;
            String[] parts = line.split(",", -1);
            for (int i = 0; i < parts.length; i++)
                parts[i] = parts[i].trim();
            rows.add(parts);
        }
        return rows;
    }

    private static String field(String[] row, int i) {
        return i < row.length ? row[i] : "";
    }

    private String jobs() throws IOException {
        List jobs = rows("jobs.csv");
        List builds = rows("builds.csv");
        StringBuffer sb = new StringBuffer("{\"_class\":\"hudson.model.Hudson\",\"jobs\":[");
        for (int j = 0; j < jobs.size(); j++) {
            String[] job = (String[]) jobs.get(j);
            String name = job[0];
            boolean disabled = field(job, 1).equalsIgnoreCase("disabled");
            // the job's builds, newest (highest number) first
            List own = new ArrayList();
            for (int i = 0; i < builds.size(); i++) {
                String[] b = (String[]) builds.get(i);
                if (b[0].equals(name))
                    own.add(b);
            }
            own.sort((a, b) -> Long.compare(Long.parseLong(((String[]) b)[1]), Long.parseLong(((String[]) a)[1])));
            long next = own.isEmpty() ? 1 : Long.parseLong(((String[]) own.get(0))[1]) + 1;

            String color = "notbuilt";
            List completed = new ArrayList();
            for (int i = 0; i < own.size(); i++) {
                String[] b = (String[]) own.get(i);
                if (field(b, 2).length() > 0)
                    completed.add(b);
            }
            if (!completed.isEmpty()) {
                String result = field((String[]) completed.get(0), 2).toUpperCase();
                color = result.equals("SUCCESS") ? "blue" : result.equals("UNSTABLE") ? "yellow"
                        : result.equals("FAILURE") ? "red" : result.equals("ABORTED") ? "aborted" : "notbuilt";
            }
            if (!own.isEmpty() && field((String[]) own.get(0), 2).length() == 0)
                color = color + "_anime";
            if (disabled)
                color = "disabled";

            // A job here has no url field, which Jenkins gives every job it lists.
            sb.append(j > 0 ? "," : "").append("{\"_class\":\"hudson.model.FreeStyleProject\",\"name\":").append(quote(name))
                    .append(",\"displayName\":").append(quote(name)).append(",\"color\":").append(quote(color))
                    .append(",\"healthReport\":[");
            // build stability over the last 5 completed builds
            int window = Math.min(5, completed.size());
            if (window > 0) {
                int failed = 0;
                for (int i = 0; i < window; i++) {
                    if (field((String[]) completed.get(i), 2).equalsIgnoreCase("FAILURE"))
                        failed++;
                }
                String description = failed == 0 ? "Build stability: No recent builds failed."
                        : failed == window ? "Build stability: All recent builds failed."
                        : "Build stability: " + failed + " out of the last " + window + " builds failed.";
                sb.append("{\"description\":").append(quote(description)).append(",\"iconUrl\":\"health.png\",\"score\":")
                        .append(100 * (window - failed) / window).append('}');
            }
            sb.append("],\"nextBuildNumber\":").append(next).append(",\"builds\":[");
            for (int i = 0; i < own.size(); i++)
                sb.append(i > 0 ? "," : "").append(build(name, (String[]) own.get(i)));
            sb.append("],\"lastBuild\":").append(own.isEmpty() ? "null" : build(name, (String[]) own.get(0))).append('}');
        }
        return sb.append("]}").toString();
    }

    private static String build(String job, String[] b) {
        // A build here has no number, url or building field, all of which Jenkins exports for a
        // build; a running build shows only as a null result with duration 0.
        String result = field(b, 2);
        String description = field(b, 6);
        return "{\"_class\":\"hudson.model.FreeStyleBuild\",\"description\":" + (description.length() == 0 ? "null" : quote(description))
                + ",\"displayName\":" + quote("#" + b[1]) + ",\"duration\":" + (result.length() == 0 ? "0" : field(b, 4))
                + ",\"estimatedDuration\":" + field(b, 5) + ",\"fullDisplayName\":" + quote(job + " #" + b[1])
                + ",\"result\":" + (result.length() == 0 ? "null" : quote(result.toUpperCase()))
                + ",\"timestamp\":" + field(b, 3) + "}";
    }

    private String nodes() throws IOException {
        List nodes = rows("nodes.csv");
        long swapFree = meminfo("SwapFree:"), swapTotal = meminfo("SwapTotal:");
        long memFree = meminfo("MemAvailable:"), memTotal = meminfo("MemTotal:");
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        StringBuffer sb = new StringBuffer("{\"_class\":\"hudson.model.ComputerSet\",\"computer\":[");
        for (int i = 0; i < nodes.size(); i++) {
            String[] n = (String[]) nodes.get(i);
            boolean offline = field(n, 2).equalsIgnoreCase("true");
            sb.append(i > 0 ? "," : "").append("{\"_class\":\"hudson.slaves.SlaveComputer\",\"displayName\":").append(quote(n[0]))
                    .append(",\"numExecutors\":").append(field(n, 1)).append(",\"offline\":").append(offline)
                    .append(",\"monitorData\":{");
            if (offline) {
                sb.append("\"hudson.node_monitors.DiskSpaceMonitor\":null,\"hudson.node_monitors.SwapSpaceMonitor\":null,")
                        .append("\"hudson.node_monitors.TemporarySpaceMonitor\":null,\"hudson.node_monitors.ResponseTimeMonitor\":null");
            } else {
                File workspace = new File(field(n, 3));
                sb.append("\"hudson.node_monitors.DiskSpaceMonitor\":{\"path\":").append(quote(workspace.getPath()))
                        .append(",\"size\":").append(workspace.getUsableSpace()).append('}')
                        .append(",\"hudson.node_monitors.SwapSpaceMonitor\":{\"availablePhysicalMemory\":").append(memFree)
                        .append(",\"availableSwapSpace\":").append(swapFree).append(",\"totalPhysicalMemory\":").append(memTotal)
                        .append(",\"totalSwapSpace\":").append(swapTotal).append('}')
                        .append(",\"hudson.node_monitors.TemporarySpaceMonitor\":{\"path\":").append(quote(tmp.getPath()))
                        .append(",\"size\":").append(tmp.getUsableSpace()).append('}')
                        .append(",\"hudson.node_monitors.ResponseTimeMonitor\":{\"average\":").append(field(n, 4)).append('}');
            }
            sb.append("}}");
        }
        return sb.append("]}").toString();
    }

    // a /proc/meminfo value in bytes; 0 when it can't be read
    private static long meminfo(String key) {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(key))
                    return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]) * 1024;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    static String quote(String s) {
        return ElasticsearchStandIn.quote(s);
    }
}
