package unnamed;

import com.eg.EgInstallInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/**
 * Reads a WebLogic server's configuration without the monitoring page: executeProgramWL runs this
 * class's main in a JVM of the install tree (jre/bin/java) with WebLogic's client library
 * (weblogic.jar) on its class path; main connects to the domain's runtime MBean server over
 * WebLogic's remote JMX (t3 or t3s) and prints what the monitoring page would: for
 * getWLXMLRegistry_cf, the eight values of each XML registry (name, the document builder, SAX
 * parser, transformer, XPath and schema factories, when to cache, whether entities are
 * invalidated; "-" for one that is not set), each on a line after the measure tag.
 */
public class WLCommandExecute {

	static final String MEASURE_TAG = "[eG_Measure]";
	/**
	 * Each registry prints one line per attribute, in this order, so readers have to group lines
	 * by eight.
	 */
	static final String[] XML_REGISTRY_ATTRIBUTES = {"Name", "DocumentBuilderFactory", "SAXParserFactory",
			"TransformerFactory", "XpathFactory", "SchemaFactory", "WhenToCache", "HandleEntityInvalidation"};

	/**
	 * s with every from replaced by to.
	 */
	public static String findAndReplaceString(String s, String from, String to) {
		// String.replace replaces every literal occurrence, not a regular expression. A null or
		// empty from returns s unchanged.
		if (s == null || from == null || from.length() == 0)
			return s;
		return s.replace(from, to);
	}

	/**
	 * The lines main prints for method against the server at protocol://host:port; null when the
	 * program cannot be run or fails (its output then goes to the error log).
	 */
	public ArrayList executeProgramWL(String weblogicJar, String host, String port, String user, String password,
			String protocol, String method) {
		// weblogic.jar comes first on the class path, so its classes are found before this JVM's
		// copies. The password is not in the argument list, so main takes the five-argument form
		// and reads it from standard input.
		String[] cmd = {EgInstallInfo.getInstallDir() + "/jre/bin/java", "-cp",
				weblogicJar + File.pathSeparator + System.getProperty("java.class.path"), "unnamed.WLCommandExecute",
				protocol, host, port, user, method};
		try {
			// Standard error is merged into the lines, so error text can appear among the measure
			// lines.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			Writer pw = new OutputStreamWriter(p.getOutputStream());
			pw.write(password + "\n");
			// Closing standard input gives the child end-of-file after the password line.
			pw.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			ArrayList lines = new ArrayList();
			String line;
			// All output is read before waitFor, so a child that fills the pipe cannot block.
			while ((line = in.readLine()) != null)
				lines.add(line);
			in.close();
			int exit = p.waitFor();
			// A nonzero exit, such as an uncaught exception in main, gives null, and the lines go
			// to the error log.
			if (exit != 0) {
				EgTest.writeErrorLog("ERROR", "WLCommandExecute", method + " against " + protocol + "://" + host + ":" + port
						+ " failed (exit status " + exit + "): " + lines);
				return null;
			}
			return lines;
		} catch (Exception e) {
			EgTest.writeErrorLog("ERROR", "WLCommandExecute", "Cannot run " + cmd[0] + ": " + e);
			return null;
		}
	}

	/**
	 * protocol host port user password method, or protocol host port user method with the password on
	 * the first line of standard input; the password as the test sends it, encrypted or not
	 * (EgCrypt.decrypt gives a plain one back as it is).
	 */
	public static void main(String[] args) throws Exception {
		String password;
		String method;
		// With five arguments, end-of-file on standard input gives an empty password. Any other
		// count is read as the six-argument form.
		if (args.length == 5) {
			password = new BufferedReader(new InputStreamReader(System.in)).readLine();
			if (password == null)
				password = "";
			method = args[4];
		} else {
			password = args[4];
			method = args[5];
		}
		Hashtable env = new Hashtable();
		env.put(Context.SECURITY_PRINCIPAL, args[3]);
		env.put(Context.SECURITY_CREDENTIALS, EgCrypt.decrypt(password));
		// This tells JMXConnectorFactory which package holds WebLogic's t3/t3s connector.
		env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(args[0], args[1], Integer.parseInt(args[2]),
				"/jndi/weblogic.management.mbeanservers.domainruntime"), env);
		try {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			// Any other method prints nothing and exits with status 0.
			if (method.equals("getWLXMLRegistry_cf")) {
				Iterator names = server.queryNames(new ObjectName("com.bea:Type=XMLRegistry,*"), null).iterator();
				while (names.hasNext()) {
					ObjectName name = (ObjectName) names.next();
					for (int i = 0; i < XML_REGISTRY_ATTRIBUTES.length; i++) {
						Object value = null;
						try {
							// An attribute that cannot be read prints "-", so each registry still
							// gives exactly eight lines.
							value = server.getAttribute(name, XML_REGISTRY_ATTRIBUTES[i]);
						} catch (Exception e) {
						}
						System.out.println(MEASURE_TAG + (value == null ? "-" : value.toString()));
					}
				}
			}
		} finally {
			connector.close();
		}
	}
}
