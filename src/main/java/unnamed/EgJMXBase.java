package unnamed;

import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Base of the tests that read a JVM's MBeans over JMX (remote JMX of the JVM on targetHost).
 * Arguments besides GenericTest's: -jmx_remote_port (the JVM's JMX port; the test's port when
 * not given), -jmx_user and -jmx_password ("none" or absent: no login).
 * connect() opens beanServerConnection, disconnect() closes it again.
 */
public abstract class EgJMXBase extends GenericTest {

	public MBeanServerConnection beanServerConnection;
	private JMXConnector connector;
	private String jmxPort;
	private String jmxUser;
	private String jmxPassword;

	public EgJMXBase(String[] args) {
		super(args);
		// An absent or "none" port falls back to the test's own port.
		jmxPort = getValueForParam("jmx_remote_port");
		if (jmxPort == null || jmxPort.equalsIgnoreCase("none"))
			jmxPort = portNo;
		jmxUser = getValueForParam("jmx_user");
		jmxPassword = getValueForParam("jmx_password");
		// A user of "none" means no login. A missing password becomes "", so a user without a
		// password still sends a two-element credential array.
		if (jmxUser != null && jmxUser.equalsIgnoreCase("none"))
			jmxUser = null;
		if (jmxPassword == null || jmxPassword.equalsIgnoreCase("none"))
			jmxPassword = "";
	}

	/**
	 * Connects to service:jmx:rmi:///jndi/rmi://targetHost:jmxPort/jmxrmi; false when it cannot.
	 */
	public boolean connect() {
		// Any earlier connection is closed first, so calling connect again does not leave a
		// connector open.
		disconnect();
		try {
			Hashtable env = new Hashtable();
			// Credentials are sent only with a user; a password on its own is ignored.
			if (jmxUser != null)
				env.put(JMXConnector.CREDENTIALS, new String[] { jmxUser, jmxPassword });
			connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + targetHost + ":"
					+ jmxPort + "/jmxrmi"), env);
			beanServerConnection = connector.getMBeanServerConnection();
			return true;
		} catch (Exception e) {
			logToErrorFile("ERROR", entity, "Cannot connect to JMX at " + targetHost + ":" + jmxPort + ": " + e);
			// After a failure both fields are null.
			disconnect();
			return false;
		}
	}

	public void disconnect() {
		try {
			if (connector != null)
				connector.close();
		} catch (Exception e) {
		}
		// Both fields are cleared even when close throws, so disconnect can be called any number
		// of times.
		connector = null;
		beanServerConnection = null;
	}
}
