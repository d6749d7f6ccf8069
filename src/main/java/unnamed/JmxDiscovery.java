package unnamed;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Tells whether a JVM's JMX agent answers on host:port (the RMI connector a JVM opens with
 * -Dcom.sun.management.jmxremote.port). The connection is tried on its own thread so that a
 * port that speaks another protocol and never answers cannot hold discovery longer than the
 * timeout.
 */
public class JmxDiscovery {
	long timeOut = 5000;

	public boolean connectToJVM(String host, int port) {
		// status[0] says a JVM answered and status[1] that the thread finished. Arrays let the
		// inner thread write them.
		final boolean[] status = new boolean[2];
		final String url = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
		Thread t = new Thread() {
			public void run() {
				JMXConnector connector = null;
				try {
					connector = JMXConnectorFactory.connect(new JMXServiceURL(url), null);
					// Null environment: the connection is tried without credentials.
					status[0] = connector.getMBeanServerConnection().getMBeanCount() != null;
				} catch (SecurityException e) {
					// a JMX agent that asks for a login is still a JVM
					status[0] = true;
				} catch (Exception e) {
				} finally {
					try {
						if (connector != null)
							connector.close();
					} catch (Exception e) {
					}
				}
				status[1] = true;
			}
		};
		// A daemon thread, so a hung connect cannot keep the process alive.
		t.setDaemon(true);
		t.start();
		try {
			t.join(timeOut);
		} catch (InterruptedException e) {
		}
		// After the timeout the thread is only interrupted, not waited for; the answer is whatever
		// status[0] holds now.
		if (!status[1])
			t.interrupt();
		return status[0];
	}
}
