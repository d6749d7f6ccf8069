package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands in for the JAVA TRACING AGENT that runs inside a monitored JVM and offloads its
 * transaction data to the monitoring agent's Java socket server (not available here).
 *
 *   java -cp 'stubs/target/classes:agent/target/agent.jar:agent/target/lib/*' stubs.JavaAgentStandIn \
 *        <host> <port> <jvmGUID> <nodeName> <requestsFile> [<repeatSeconds>]
 *
 * The socket server deserializes the tracing agent's own classes (com.eg.jtm.MethodInfo), so the
 * stand-in runs with the agent's class path and builds them by reflection.
 *
 * The requests the monitored JVM served are read from requestsFile, one per line ('#' starts a
 * comment), fields separated by '|':
 *   pattern|url|responseTimeMs|httpStatus|Web or Thread|sessionId|user|calls
 * A request whose URL path matches one of the key patterns the monitoring agent sent
 * (KBusinessTransTest's URL_Patterns, "name:pattern,...", '*' standing for any text) is a key
 * transaction reported under the pattern's name; any other under its pattern.
 * calls is "-" or ';'-separated calls, fields separated by '^':
 *   SQL^timeMs^jdbcUrl^statement[^error]   HTTP^timeMs^url^httpStatus   EXCEPTION^timeMs^class: message^stackTrace
 * Each request is classified as the tracing agent does it: error when its status is 500 or more or
 * it threw an exception, else stalled at or above the stalled threshold, else slow at or above the
 * slow threshold (4000 and 60000 ms until the monitoring agent sends its Slow_URL_Threshold and
 * Stalled_URL_Threshold). A 404 is only counted (404RequestDetails).
 *
 * Wire protocol (what com.eg.apm.ClientSocketHandler reads): the client opens its
 * ObjectOutputStream first; every message is writeInt(length) followed by one object serialized
 * on its own; the server answers each with one object: "OK", or an ArrayList of configuration
 * maps ending with "OK", which the stand-in acknowledges with
 * "ACK4BTM_!;-;!<jvmGUID>!;-;!<key>..." (BTM_PROPS_OK, KBTM_PROPS_OK, BTM_THRESH_OK, KBTM_THRESH_OK,
 * OFFLOAD_CONFIG_OK, OFFLOAD_CPC_CONFIG_OK). After the requests it sends "HeartBeatCheck!;-;!<jvmGUID>".
 * "UNMONITORED HOST" means the monitoring agent does not know the JVM GUID; the stand-in then
 * reconnects at the next round. It prints one line per message and reply.
 */
public class JavaAgentStandIn {

	private static final String SEP = "!;-;!";

	private String host;
	private int port;
	private String jvmGUID;
	private String nodeName;
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;

	// thresholds the monitoring agent sent, ms
	private double slowThreshold = 4000;
	private double stalledThreshold = 60000;
	// key patterns the monitoring agent sent, "name:pattern,..."
	private String keyPatterns = "None";

	public JavaAgentStandIn(String host, int port, String jvmGUID, String nodeName) {
		this.host = host;
		this.port = port;
		this.jvmGUID = jvmGUID;
		this.nodeName = nodeName;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: JavaAgentStandIn <host> <port> <jvmGUID> <nodeName> <requestsFile> [<repeatSeconds>]");
			System.exit(2);
		}
		JavaAgentStandIn agent = new JavaAgentStandIn(args[0], Integer.parseInt(args[1]), args[2], args[3]);
		long repeat = args.length > 5 ? Long.parseLong(args[5]) * 1000L : 0;
		do {
			try {
				if (agent.socket == null)
					agent.connect();
				agent.sendRequests(new File(args[4]));
				agent.heartBeat();
			} catch (IOException e) {
				System.out.println("connection to " + args[0] + ":" + args[1] + " lost: " + e);
				agent.close();
			}
			if (repeat > 0)
				Thread.sleep(repeat);
		} while (repeat > 0);
		agent.close();
	}

	public void connect() throws IOException {
		socket = new Socket(host, port);
		// the server does not answer a heartbeat of a JVM it no longer knows
		socket.setSoTimeout(30000);
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	/**
	 * Sends one message and returns the server's answer.
	 */
	public Object send(Object message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(message);
		oos.close();
		byte[] data = bytes.toByteArray();
		out.writeInt(data.length);
		out.write(data);
		out.flush();
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	public void heartBeat() throws IOException {
		Object reply = send("HeartBeatCheck" + SEP + jvmGUID);
		System.out.println("HeartBeatCheck -> " + reply);
		handleReply(reply);
	}

	/**
	 * Sends the requests of the file; returns how many were sent.
	 */
	public int sendRequests(File requestsFile) throws IOException {
		int sent = 0;
		BufferedReader reader = new BufferedReader(new FileReader(requestsFile));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				Object methodInfo;
				try {
					methodInfo = buildRequest(line.split("\\|", -1));
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					System.out.println("bad request line (" + e + "): " + line);
					continue;
				}
				Object reply = send(methodInfo);
				System.out.println("request " + line.split("\\|")[1] + " -> " + reply);
				sent++;
				if ("UNMONITORED HOST".equals(reply)) {
					close();
					throw new IOException("JVM " + jvmGUID + " is not monitored");
				}
				handleReply(reply);
			}
		} finally {
			reader.close();
		}
		return sent;
	}

	/**
	 * Takes the settings of a configuration reply and acknowledges them.
	 */
	private void handleReply(Object reply) throws IOException {
		if (!(reply instanceof List))
			return;
		StringBuilder ack = new StringBuilder("ACK4BTM_").append(SEP).append(jvmGUID);
		for (Iterator iter = ((List) reply).iterator(); iter.hasNext();) {
			Object item = iter.next();
			if (!(item instanceof Map))
				continue;
			Map config = (Map) item;
			if (config.containsKey("Props")) {
				if (config.get("Slow_URL_Threshold") != null)
					slowThreshold = Double.parseDouble((String) config.get("Slow_URL_Threshold"));
				if (config.get("Stalled_URL_Threshold") != null)
					stalledThreshold = Double.parseDouble((String) config.get("Stalled_URL_Threshold"));
				if ("KBusinessTransTest".equals(config.get("Props")) && config.get("URL_Patterns") != null)
					keyPatterns = (String) config.get("URL_Patterns");
				ack.append(SEP).append("KBusinessTransTest".equals(config.get("Props")) ? "KBTM_PROPS_OK" : "BTM_PROPS_OK");
			} else if (config.containsKey("Threshold")) {
				ack.append(SEP).append("KBusinessTransTest".equals(config.get("Threshold")) ? "KBTM_THRESH_OK" : "BTM_THRESH_OK");
			} else if (config.containsKey("JVMTestsInfo")) {
				ack.append(SEP).append("OFFLOAD_CONFIG_OK");
			} else if (config.containsKey("cpcInfo")) {
				ack.append(SEP).append("OFFLOAD_CPC_CONFIG_OK");
			}
		}
		Object ackReply = send(ack.toString());
		System.out.println(ack + " -> " + ackReply);
	}

	private Object buildRequest(String[] f) throws Exception {
		String url = f[1];
		long time = Long.parseLong(f[2]);
		int status = Integer.parseInt(f[3]);
		String requestType = f[4];
		String sessionId = f[5];
		String user = f[6];
		String calls = f[7];
		String path = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
		String keyName = keyPatternName(path);
		String pattern = keyName == null ? f[0] : keyName;

		Hashtable props = new Hashtable();
		props.put("JvmGUID", jvmGUID);
		props.put("NodeID", nodeName);
		props.put("PS", pattern);
		props.put("GUID", UUID.randomUUID().toString() + "#~#1");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy hh:mm:ss a", Locale.US);
		props.put("requestID", path + " @ " + sdf.format(new Date()));
		props.put("QUERYSTRING", url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : "-");
		props.put("requestType", requestType);
		props.put("firstNode", Boolean.TRUE);
		props.put("keyTransaction", Boolean.valueOf(keyName != null));
		props.put("cpuTime", new Long(-1));
		props.put("blockedTime", new Long(-1));
		props.put("waitedTime", new Long(-1));
		props.put("remoteHost", "127.0.0.1");
		props.put("CONTEXT", "/");
		props.put("METHODTYPE", "GET");
		props.put("SESSIONID", sessionId);
		props.put("DataBaseHT", "true");
		props.put("TimeZone", TimeZone.getDefault().getID());
		props.put("SlowLimit", new Double(slowThreshold));
		props.put("StalledLimit", new Double(stalledThreshold));
		if (!user.equals("-") && !sessionId.equals("-"))
			props.put("sessionUserMapping", new String[] { user, sessionId });

		HashMap flow = new HashMap();
		boolean error = status >= 500;
		List children = new ArrayList();
		ArrayList sqlTimes = new ArrayList();
		if (!calls.equals("-")) {
			String[] callList = calls.split(";");
			for (int i = 0; i < callList.length; i++) {
				String[] c = callList[i].split("\\^", -1);
				String type = c[0];
				long callTime = Long.parseLong(c[1]);
				Hashtable callProps = new Hashtable();
				boolean callError = false;
				String flowName = null;
				if (type.equals("SQL")) {
					callProps.put("jdbcUrl", c[2]);
					callProps.put("sqlStmt", c[3]);
					if (c.length > 4 && c[4].length() > 0) {
						callProps.put("sqlError", c[4]);
						callError = true;
					}
					sqlTimes.add(new Double(callTime));
					flowName = c[2];
				} else if (type.equals("HTTP")) {
					callProps.put("EXTURL", c[2]);
					callProps.put("SC", c[3]);
					callProps.put("NODE_ORDER", "1.1");
					callError = Integer.parseInt(c[3]) >= 500;
					flowName = c[2];
				} else if (type.equals("EXCEPTION")) {
					callProps.put("EXCEPTION", c[2]);
					callProps.put("stackTrace", c[3]);
					error = true;
				}
				children.add(newMethodInfo(type, callTime, callProps));
				if (flowName != null)
					addFlow(flow, type + "#" + flowName + "_" + requestType, new double[] { 1, callTime, callError ? 1 : 0 });
			}
		}
		if (sqlTimes.size() > 0)
			props.put("SlowSQLTime", sqlTimes);
		addFlow(flow, "NODE_DETAILS_" + requestType, new double[] { 1, time, error ? 1 : 0, -5 });
		props.put("TRANSACTION_FLOW_DETAILS", flow);

		if (status == 404) {
			props.put("is404Request", Boolean.TRUE);
			props.put("404RequestDetails", new double[] { 1, 0 });
		} else {
			props.put("STATUS", new Integer(status));
			props.put("STATUS_MESSAGE", status < 400 ? "OK" : "Error");
			props.put("REDIRECTED_ERROR_PAGE", Boolean.FALSE);
		}
		if (error)
			props.put("isErrorURL", Boolean.TRUE);
		else if (time >= stalledThreshold)
			props.put("isStalled", Boolean.TRUE);
		else if (time >= slowThreshold)
			props.put("isSlowURL", Boolean.TRUE);

		Object root = newMethodInfo(requestType.equals("Thread") ? "THREAD" : "HTTP", time, props);
		Method addChild = root.getClass().getMethod("addChildInfo", root.getClass());
		for (int i = 0; i < children.size(); i++)
			addChild.invoke(root, children.get(i));
		return root;
	}

	/**
	 * The name of the first key pattern that path matches; null when none does.
	 */
	private String keyPatternName(String path) {
		if (keyPatterns.trim().equalsIgnoreCase("None"))
			return null;
		String[] pairs = keyPatterns.split(",");
		for (int i = 0; i < pairs.length; i++) {
			String[] nameValue = pairs[i].split(":", 2);
			if (path.matches(("\\Q" + nameValue[1].trim() + "\\E").replace("*", "\\E.*\\Q")))
				return nameValue[0].trim();
		}
		return null;
	}

	private static void addFlow(HashMap flow, String key, double[] value) {
		double[] old = (double[]) flow.get(key);
		if (old == null) {
			flow.put(key, value);
		} else {
			for (int i = 0; i < 3; i++)
				old[i] += value[i];
		}
	}

	private static Object newMethodInfo(String type, long time, Hashtable props) throws Exception {
		Class c = Class.forName("com.eg.jtm.MethodInfo");
		return c.getConstructor(String.class, long.class, Hashtable.class).newInstance(type, new Long(time), props);
	}
}
