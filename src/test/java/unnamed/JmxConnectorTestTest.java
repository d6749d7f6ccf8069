/*
 * Starts a JMX connector server for this JVM's platform MBeans, with its own RMI registry on a
 * free loopback port. JmxConnectorTest runs against it twice while it is up. After the server and
 * registry are shut down, the same instance runs once more. A fresh instance then runs in Jar mode
 * on that port.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JmxConnectorTest connects to a JVM's remote JMX (this JVM's, on a free loopback port):
 * availability 100, the connect time, PID unchanged; when nothing listens: 0, -1, -1; in Jar
 * mode -5s.
 */
class JmxConnectorTestTest {

	@Test
	void reportsWhetherTheJvmAnswersOverJmx(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so the
		// registry can bind that same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Registry registry = LocateRegistry.createRegistry(port);
		// The URL names the registry's jmxrmi entry, which the connector server binds when
		// started; the null environment means default settings.
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null,
				ManagementFactory.getPlatformMBeanServer());
		server.start();
		JmxConnectorTest test = new JmxConnectorTest(new String[] {"-host", "127.0.0.1", "-port", "" + port, "-timeout", "10"});
		try {
			// The second live run must still give v[2] 0.0, after the first run has already seen
			// this JVM.
			for (int i = 0; i < 2; i++) {
				assertTrue(test.executeTest(), test.errorMsg);
				Object[] v = ((EgResultSet) test.results.get("NULL|+")).values;
				assertEquals(100.0, v[0]);
				// The connect time has to stay below the 10 s passed as -timeout.
				assertTrue((Double) v[1] >= 0 && (Double) v[1] < 10);
				assertEquals(0.0, v[2]);
			}
		} finally {
			server.stop();
			// Unexporting the registry frees its port, so the following run finds nothing
			// listening there.
			UnicastRemoteObject.unexportObject(registry, true);
		}
		assertTrue(test.executeTest());
		assertArrayEquals(new Object[] {0.0, -1.0, -1.0}, ((EgResultSet) test.results.get("NULL|+")).values);

		// A new instance on the same port, with nothing listening, still succeeds and reports -5.0
		// for all three measures.
		test = new JmxConnectorTest(new String[] {"-host", "127.0.0.1", "-port", "" + port, "-mode", "Jar"});
		assertTrue(test.executeTest());
		assertArrayEquals(new Object[] {-5.0, -5.0, -5.0}, ((EgResultSet) test.results.get("NULL|+")).values);
	}
}
