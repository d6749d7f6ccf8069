package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for Oracle WebLogic Server with the product's monitoring page WeblogicConfig.jsp
 * deployed (WebLogic can't be had here). It is a small HTTP server on 127.0.0.1 that answers
 *
 *   GET /<app>/WeblogicConfig.jsp?host=h&port=p&userName=u&password=w&method=getWLXMLRegistry_cf
 *
 * from the configuration of a WebLogic domain (<domain dir>/config/config.xml, as WebLogic keeps
 * it; stubs/data/weblogic is one): for each <xml-registry>, eight lines, each the measure tag and
 * one value: the registry's name, document-builder-factory, sax-parser-factory,
 * transformer-factory, xpath-factory, schema-factory, when-to-cache and
 * handle-entity-invalidation (WebLogic's defaults cache-on-reference and false when the domain
 * does not set them, "-" for a factory it does not set). A login other than the one given here
 * is refused (401), another method is a bad request (400). As the product's page, it reads the
 * password with the agent's EgCrypt.decrypt, which undoes an encrypted one (-encryptPass true)
 * and gives a plain one back as it is; so the agent's jar is on its class path.
 *
 *   java -cp 'stubs/target/classes:agent/target/agent.jar' stubs.WebLogicStandIn <port> <domain dir> <user> <password>
 */
public class WebLogicStandIn {

	// the product's measure tag that starts each value line
	static final String MEASURE_TAG = "[eG_Measure]";

	static final String[][] REGISTRY_VALUES = {{"name", "-"}, {"document-builder-factory", "-"},
			{"sax-parser-factory", "-"}, {"transformer-factory", "-"}, {"xpath-factory", "-"}, {"schema-factory", "-"},
			{"when-to-cache", "cache-on-reference"}, {"handle-entity-invalidation", "false"}};

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: java stubs.WebLogicStandIn <port> <domain dir> <user> <password>");
			System.exit(1);
		}
		final File config = new File(args[1], "config" + File.separator + "config.xml");
		final String user = args[2];
		final String password = args[3];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					Map query = parse(ex.getRequestURI().getRawQuery());
					int code = 200;
					StringBuffer body = new StringBuffer();
					if (!ex.getRequestURI().getPath().endsWith("/WeblogicConfig.jsp")) {
						code = 404;
					} else if (!user.equals(query.get("userName")) || !password.equals(decrypt((String) query.get("password")))) {
						code = 401;
					} else if (!"getWLXMLRegistry_cf".equals(query.get("method"))) {
						code = 400;
					} else {
						xmlRegistries(config, body);
					}
					System.out.println("[WeblogicConfig.jsp] " + query.get("method") + " " + code);
					byte[] bytes = body.toString().getBytes("UTF-8");
					ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
					ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
					OutputStream os = ex.getResponseBody();
					os.write(bytes);
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						ex.sendResponseHeaders(500, -1);
					} catch (Exception e2) {
					}
				} finally {
					ex.close();
				}
			}
		});
		server.start();
		System.out.println("WebLogic stand-in on 127.0.0.1:" + args[0] + " for " + config);
	}

	static String decrypt(String password) throws Exception {
		return (String) Class.forName("unnamed.EgCrypt").getMethod("decrypt", String.class).invoke(null, password);
	}

	static void xmlRegistries(File config, StringBuffer body) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config);
		NodeList children = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("xml-registry"))
				continue;
			for (int j = 0; j < REGISTRY_VALUES.length; j++) {
				NodeList values = ((Element) node).getElementsByTagName(REGISTRY_VALUES[j][0]);
				String value = values.getLength() == 0 ? REGISTRY_VALUES[j][1] : values.item(0).getTextContent().trim();
				body.append(MEASURE_TAG).append(value).append('\n');
			}
		}
	}

	static Map parse(String query) throws Exception {
		Map map = new HashMap();
		if (query == null)
			return map;
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		return map;
	}
}
