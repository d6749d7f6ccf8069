package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HMC back-end over SSH (ssh and sshpass) against the HMC stand-in (stubs/bin/hmc-standin,
 * python3-paramiko): the managed systems' addresses, and no result for a refused login.
 */
class pSeriesDiscoveryTest {

	@Test
	void managedSystemsOfTheHmc(@TempDir Path dir) throws Exception {
		Path servers = dir.resolve("servers.txt");
		// Each line is "host name addresses". p750b lists two addresses, and only its first is
		// reported.
		Files.write(servers, Arrays.asList("host p570a 127.0.1.21", "host p750b 127.0.1.22,127.0.2.22"));
		int port;
		// Port 0 picks a free port; it is closed again for the HMC process to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File standIn = new File(System.getProperty("basedir", System.getProperty("user.dir")), "../stubs/bin/hmc-standin");
		Process hmc = new ProcessBuilder(standIn.getPath(), "" + port, "hscroot", "abc123", servers.toString())
				.redirectErrorStream(true).start();
		try {
			// it is up once it says so
			new BufferedReader(new InputStreamReader(hmc.getInputStream())).readLine();
			pSeriesDiscovery discovery = new pSeriesDiscovery();
			assertEquals(Arrays.asList("pSeries_server:127.0.1.21", "pSeries_server:127.0.1.22"),
					discovery.getpSeriesServers("127.0.0.1", port, "hscroot", "abc123"));
			// A refused login gives null, not an empty list.
			assertNull(discovery.getpSeriesServers("127.0.0.1", port, "hscroot", "wrong"));
		} finally {
			hmc.destroy();
		}
	}
}
