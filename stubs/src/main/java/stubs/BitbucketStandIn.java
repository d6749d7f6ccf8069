package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the BITBUCKET Cloud REST API 2.0 (a hosted service): a small HTTP server on
 * 127.0.0.1 answering, under /2.0, the calls of the agent's Bitbucket test from a data directory
 * that holds one folder per workspace (user) and in it one folder per repository:
 *
 *   java -cp stubs/target/classes stubs.BitbucketStandIn <port> <dataDir>
 *   (the agent is pointed at it with -Dbitbucket.api.url=http://127.0.0.1:<port>/2.0)
 *
 *   <dataDir>/<user>/<repo>/branches, issues, pullrequests, forks, watchers, downloads
 *        one item (a name) a line; a missing file answers 404, as Bitbucket does for a
 *        repository whose issue tracker is off
 *
 * GET /2.0/repositories/<user>[?page=n]          the user's repositories, 10 a page, with "next"
 *                                                 while more follow; a repository's size is the byte
 *                                                 size of the files in its folder
 * GET /2.0/repositories/<user>/<repo>/refs/branches, .../issues, .../pullrequests, .../forks,
 *     .../watchers, .../downloads                 the first page of the list and its "size"
 */
public class BitbucketStandIn implements HttpHandler {

    private static final int PAGE_LENGTH = 10;
    private static final String PREFIX = "/2.0/repositories/";

    private final File dataDir;

    public BitbucketStandIn(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: BitbucketStandIn <port> <dataDir>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Bitbucket stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new BitbucketStandIn(dataDir));
        server.start();
        return server;
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String body = null;
        int status = 200;
        try {
            String[] parts = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[0];
            if (parts.length == 1 && new File(dataDir, parts[0]).isDirectory()) {
                int page = query != null && query.startsWith("page=") ? Integer.parseInt(query.substring(5)) : 1;
                body = repositories(parts[0], page, "http://" + ex.getRequestHeaders().getFirst("Host") + PREFIX + parts[0]);
            } else if (parts.length >= 3 && new File(dataDir, parts[0] + "/" + parts[1]).isDirectory()) {
                String list = parts[parts.length - 1];
                File f = new File(dataDir, parts[0] + "/" + parts[1] + "/" + list);
                if (f.isFile() && (parts.length == 3 || (parts.length == 4 && parts[2].equals("refs"))))
                    body = list(list, f);
            }
            if (body == null) {
                status = 404;
                body = "{\"type\":\"error\",\"error\":{\"message\":\"Resource not found\"}}";
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"type\":\"error\",\"error\":{\"message\":" + ElasticsearchStandIn.quote(e.toString()) + "}}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private String repositories(String user, int page, String url) {
        File[] repos = new File(dataDir, user).listFiles(File::isDirectory);
        Arrays.sort(repos);
        StringBuffer sb = new StringBuffer("{\"pagelen\":" + PAGE_LENGTH + ",\"size\":" + repos.length + ",\"page\":" + page
                + ",\"values\":[");
        int first = (page - 1) * PAGE_LENGTH;
        for (int i = first; i < repos.length && i < first + PAGE_LENGTH; i++) {
            sb.append(i > first ? "," : "").append("{\"type\":\"repository\",\"name\":").append(ElasticsearchStandIn.quote(repos[i].getName()))
                    .append(",\"full_name\":").append(ElasticsearchStandIn.quote(user + "/" + repos[i].getName()))
                    .append(",\"size\":").append(size(repos[i])).append('}');
        }
        sb.append(']');
        if (first + PAGE_LENGTH < repos.length)
            sb.append(",\"next\":").append(ElasticsearchStandIn.quote(url + "?page=" + (page + 1)));
        return sb.append('}').toString();
    }

    private static long size(File f) {
        if (f.isFile())
            return f.length();
        long size = 0;
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            size += size(files[i]);
        return size;
    }

    private static String list(String type, File f) throws IOException {
        List items = new ArrayList();
        for (String line : Files.readAllLines(f.toPath())) {
            if (line.trim().length() > 0)
                items.add(line.trim());
        }
        StringBuffer sb = new StringBuffer("{\"pagelen\":" + PAGE_LENGTH + ",\"size\":" + items.size() + ",\"page\":1,\"values\":[");
        for (int i = 0; i < items.size() && i < PAGE_LENGTH; i++)
            sb.append(i > 0 ? "," : "").append("{\"type\":").append(ElasticsearchStandIn.quote(type)).append(",\"name\":")
                    .append(ElasticsearchStandIn.quote((String) items.get(i))).append('}');
        return sb.append("]}").toString();
    }
}
