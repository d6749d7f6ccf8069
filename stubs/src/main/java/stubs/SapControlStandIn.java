package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for SAPControl, the SOAP web service of an SAP instance's start service (sapstartsrv,
 * which can't be had here): an HTTP server on 127.0.0.1:port answering the SOAP operations posted
 * to it from the files of a data directory, read again on every request:
 *
 *   java -cp stubs/target/classes stubs.SapControlStandIn <port> <dataDir>
 *
 *   users             user:password a line; when present, every operation needs the basic
 *                     authentication of one of them (else the fault "Invalid Credentials")
 *   <Operation>.csv   the operation's answer: first line list:field,field,... (the element of the
 *                     list and of each item's fields), then one item a line, its values separated
 *                     by ','; an operation without a file answers the fault "Operation not supported"
 *   ('#' starts a comment line)
 *
 * It prints one line per request.
 */
public class SapControlStandIn implements HttpHandler {

    private final File dataDir;

    public SapControlStandIn(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: SapControlStandIn <port> <dataDir>");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/", new SapControlStandIn(new File(args[1])));
        server.start();
        System.out.println("SAPControl stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                answer(ex, 405, "POST a SOAP request");
                return;
            }
            String body = read(ex.getRequestBody());
            // Parameters of the request are ignored, so each operation always answers its whole
            // file; sapstartsrv's answers depend on the parameters of the operations that take
            // any.
            Matcher m = Pattern.compile("<(?:[\\w-]+:)?Body[^>]*>\\s*<(?:[\\w-]+:)?([\\w]+)").matcher(body);
            String operation = m.find() ? m.group(1) : "";
            String user = user(ex.getRequestHeaders().getFirst("Authorization"));
            System.out.println("[SAPControl] " + operation + " from " + (user == null ? "(no user)" : user.substring(0, user.indexOf(':'))));
            File users = new File(dataDir, "users");
            // Once a users file exists, every operation here needs a listed user, whereas
            // sapstartsrv asks for a logon only on the operations it protects.
            if (users.exists() && (user == null || !lines(users).contains(user))) {
                answer(ex, 500, fault("SOAP-ENV:Client", "Invalid Credentials"));
                return;
            }
            File data = new File(dataDir, operation + ".csv");
            if (operation.length() == 0 || !data.exists()) {
                answer(ex, 500, fault("SOAP-ENV:Server", "Operation not supported: " + operation));
                return;
            }
            answer(ex, 200, response(operation, lines(data)));
        } catch (RuntimeException e) {
            answer(ex, 500, fault("SOAP-ENV:Server", e.toString()));
        }
    }

    /** The operation's response: its list, one item per line after the header. */
    private static String response(String operation, java.util.List<String> lines) {
        StringBuilder sb = new StringBuilder(envelope("<SAPControl:" + operation + "Response>"));
        if (!lines.isEmpty()) {
            String header = lines.get(0);
            String list = header.substring(0, Math.max(header.indexOf(':'), 0));
            String[] fields = header.substring(header.indexOf(':') + 1).split(",");
            sb.append('<').append(list).append('>');
            for (int i = 1; i < lines.size(); i++) {
                String[] values = lines.get(i).split(",", -1);
                sb.append("<item>");
                for (int j = 0; j < fields.length; j++) {
                    sb.append('<').append(fields[j].trim()).append('>').append(j < values.length ? xml(values[j].trim()) : "")
                            .append("</").append(fields[j].trim()).append('>');
                }
                sb.append("</item>");
            }
            sb.append("</").append(list).append('>');
        }
        sb.append("</SAPControl:").append(operation).append("Response>");
        return sb.append(envelopeEnd()).toString();
    }

    private static String fault(String code, String text) {
        return envelope("<SOAP-ENV:Fault><faultcode>" + code + "</faultcode><faultstring>" + xml(text)
                + "</faultstring></SOAP-ENV:Fault>") + envelopeEnd();
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:SAPControl=\"urn:SAPControl\"><SOAP-ENV:Body>" + content;
    }

    private static String envelopeEnd() {
        return "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /** user:password of a basic authentication header; null without one. */
    private static String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String s = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        return s.indexOf(':') < 0 ? null : s;
    }

    private static java.util.List<String> lines(File f) throws IOException {
        java.util.List<String> lines = new java.util.ArrayList<String>();
        BufferedReader br = new BufferedReader(new FileReader(f));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        } finally {
            br.close();
        }
        return lines;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }
}
