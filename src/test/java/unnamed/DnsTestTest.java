/*
 * Checks DnsTest against a dnsmasq started on a free loopback UDP port. It copies the java
 * launcher and dnsjava.jar from the repository's install tree into a temporary install dir.
 * value() reads one measure of a target's row and returns -2 when the row is missing, which the
 * wait loop uses to retry. After dnsmasq is stopped, the same test must still report all three
 * targets.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DnsTest runs dnsjava's dig (from the install tree's lib/dnsjava.jar, through jre/bin/java)
 * against Debian's dnsmasq on a loopback port: a known name, a name it does not have and a
 * reverse lookup; then against the stopped server.
 */
class DnsTestTest {

	@Test
	void reportsEachTargetAlsoWhenTheServerIsDown(@TempDir Path install) throws Exception {
		// The repository's install tree sits beside the module dir, which comes from basedir or
		// else user.dir.
		Path repoInstall = new File(System.getProperty("basedir", System.getProperty("user.dir")), "../install").toPath();
		Files.createDirectories(install.resolve("jre/bin"));
		Files.createDirectories(install.resolve("lib"));
		Files.copy(repoInstall.resolve("jre/bin/java"), install.resolve("jre/bin/java"));
		// Marked executable so the copied launcher can be started.
		install.resolve("jre/bin/java").toFile().setExecutable(true);
		Files.copy(repoInstall.resolve("lib/dnsjava.jar"), install.resolve("lib/dnsjava.jar"));
		System.setProperty("eg.install.dir", install.toString());

		Path hosts = install.resolve("hosts");
		Files.writeString(hosts, "10.1.2.3 known.test\n");
		int port;
		// Binding port 0 picks a free UDP port. The socket is closed before dnsmasq binds that
		// port.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		// --no-resolv and --no-hosts keep dnsmasq to the given hosts file. --local=/test/ makes it
		// answer names under test itself, so unknown.test gets no answer from upstream.
		Process dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null",
				"--port=" + port, "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts",
				"--local=/test/", "--addn-hosts=" + hosts, "--user=" + System.getProperty("user.name"),
				"--pid-file=" + install.resolve("dnsmasq.pid")).inheritIO().start();
		DnsTest test = new DnsTest(new String[] {"-host", "127.0.0.1", "-port", "" + port,
				"-targets", "known.test|unknown.test|10.1.2.3"});
		try {
			// until dnsmasq answers
			for (int i = 0; i < 20 && value(test, "known.test", 0) != 100; i++) {
				Thread.sleep(250);
				test.executeTest();
			}
			assertEquals(3, test.results.size());
			assertEquals(100.0, value(test, "known.test", 0));
			assertTrue(value(test, "known.test", 1) >= 0);
			// A name dnsmasq lacks reports 0 availability and -1 time.
			assertArrayEquals(new Object[] {0.0, -1.0}, ((EgResultSet) test.results.get("NULL|+unknown.test")).values);
			assertEquals(100.0, value(test, "10.1.2.3", 0));
		} finally {
			dnsmasq.destroy();
			dnsmasq.waitFor();
		}

		// With the server stopped, executeTest still succeeds, and every target gets a row of {0,
		// -1}.
		assertTrue(test.executeTest());
		assertEquals(3, test.results.size());
		assertArrayEquals(new Object[] {0.0, -1.0}, ((EgResultSet) test.results.get("NULL|+known.test")).values);
		assertArrayEquals(new Object[] {0.0, -1.0}, ((EgResultSet) test.results.get("NULL|+10.1.2.3")).values);
	}

	static double value(DnsTest test, String target, int i) {
		EgResultSet rs = (EgResultSet) test.results.get("NULL|+" + target);
		return rs == null ? -2 : ((Double) rs.values[i]).doubleValue();
	}
}
