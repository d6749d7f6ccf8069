package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.management.remote.JMXConnectorServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SapJ2eeStandIn;

/**
 * SapWasValidator checks a SAP AS Java test's settings ("-name:value" parameters, as
 * RemoteControlThread gives them): a JMX logon at the connector port and the instance's cluster
 * (dispatcher and server IDs), against the AS Java stand-in.
 */
class SapWasValidatorTest {

	static List<String> validate(String... params) {
		return new SapWasValidator(params, Boolean.TRUE).getValidationMsgs();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void checksTheLogonAndTheInstancesCluster(@TempDir Path dir) throws Exception {
		Path cluster = dir.resolve("cluster.csv");
		// Each row is instance, name, type, id: dispatcher 2626300, server0 2626350 and server1
		// 2626351.
		Files.write(cluster, Arrays.asList("J00,dispatcher,dispatcher,2626300", "J00,server0,server,2626350", "J00,server1,server,2626351"));
		int port = freePort();
		JMXConnectorServer server = SapJ2eeStandIn.start(port, cluster.toFile(), "Administrator:abcd1234");
		try {
			String host = "-host:127.0.0.1", connector = "-connectorport:" + port, user = "-username:Administrator";
			// -ServerIDs here uses the name:id form, server1:2626351.
			assertEquals(Arrays.asList("SAP WAS Connectivity$#$OK", "Host IP/Name$#$OK", "Connector Port$#$OK", "Instance Name$#$OK",
					"Dispatcher ID$#$OK", "Server IDS$#$OK"), validate(host, connector, user, "-password:abcd1234",
							"-instancename:J00", "-DispatcherID:2626300", "-ServerIDs:server1:2626351"));
			// A "$"-separated list is checked id by id, and only the unknown 2626399 is named.
			// DispatcherID "none" removes the Dispatcher ID message.
			assertEquals(Arrays.asList("SAP WAS Connectivity$#$OK", "Host IP/Name$#$OK", "Connector Port$#$OK", "Instance Name$#$OK",
					"Server IDS$#$Invalid Server IDS: 2626399"), validate(host, connector, user, "-password:abcd1234",
							"-instancename:J00", "-DispatcherID:none", "-ServerIDs:2626350$2626399"));
			// J01 is not in the CSV, so the messages stop at the instance check.
			assertEquals(Arrays.asList("SAP WAS Connectivity$#$OK", "Host IP/Name$#$OK", "Connector Port$#$OK",
					"Instance Name$#$SAP WAS Instance 'J01' is not running or unavailable"), validate(host, connector, user,
							"-password:abcd1234", "-instancename:J01", "-DispatcherID:2626300", "-ServerIDs:default"));
			// A wrong password fails the logon, and the instance is then reported as NA.
			assertEquals(Arrays.asList("SAP WAS Connectivity$#$Invalid username/password; logon denied", "Host IP/Name$#$OK",
					"Connector Port$#$OK", "Instance Name$#$NA"), validate(host, connector, user, "-password:wrong", "-instancename:J00"));
		} finally {
			server.stop();
		}
		// No JMX server listens on this new port, so the connector check fails and the instance is
		// reported as NA.
		assertEquals(Arrays.asList("SAP WAS Connectivity$#$Failed", "Host IP/Name$#$OK", "Connector Port$#$Connector Port is down or unavailable",
				"Instance Name$#$NA"), validate("-host:127.0.0.1", "-connectorport:" + freePort(), "-username:Administrator",
						"-password:abcd1234", "-instancename:J00"));
	}
}
