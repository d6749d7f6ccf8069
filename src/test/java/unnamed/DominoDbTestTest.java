package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DominoDbTest over SNMP against Debian's snmpd, whose pass program stubs/bin/snmp-pass-file
 * serves a Domino server's database cache statistics from a data file: -1 on the first run, then
 * the current and maximum entries and the hits per initial open.
 */
class DominoDbTestTest {

	@Test
	void reportsTheDatabaseCache(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		int port;
		// This is a free UDP port for snmpd, released before snmpd binds it.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		String pass = new File(System.getProperty("basedir", System.getProperty("user.dir")), "../stubs/bin/snmp-pass-file")
				.getCanonicalPath();
		// snmpd hands this subtree to the pass program.
		String dbCache = ".1.3.6.1.4.1.334.72.1.1.10";
		Path data = dir.resolve("domino.txt");
		// .15 current entries 12, .17 hits 30, .18 initial opens 40, .20 maximum entries 100. Hits
		// per open: 30 / 40 = 75.
		Files.writeString(data, dbCache + ".15.0 gauge 12\n" + dbCache + ".17.0 counter 30\n" + dbCache
				+ ".18.0 counter 40\n" + dbCache + ".20.0 gauge 100\n");
		Files.writeString(dir.resolve("snmpd.conf"), "rocommunity egtest 127.0.0.1\npass " + dbCache + " /bin/sh " + pass
				+ " " + data + "\n");
		// -f keeps snmpd in the foreground so destroy stops it. -C skips the default config files.
		// -Lf writes the log that the wait below reads.
		Process snmpd = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-c", dir.resolve("snmpd.conf").toString(),
				"-Lf", dir.resolve("snmpd.log").toString(), "udp:127.0.0.1:" + port).inheritIO().start();
		String[] args = {"-host", "127.0.0.1", "-port", "1352", "-snmpPort", "" + port, "-snmpCommunity", "egtest"};
		DominoDbTest test = new DominoDbTest(args);
		try {
			// until snmpd has started
			Path log = dir.resolve("snmpd.log");
			// This waits up to 50 * 100 ms = 5 s for the startup line.
			for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains("NET-SNMP")); i++)
				Thread.sleep(100);
			test.executeTest();
			assertArrayEquals(new double[] {-1, -1, -1}, OraStandIn.values(test, "NULL|+"));
			test.executeTest();
			// current entries, maximum entries, 30 hits in 40 initial opens
			assertArrayEquals(new double[] {12, 100, 75}, OraStandIn.values(test, "NULL|+"));
		} finally {
			snmpd.destroy();
			snmpd.waitFor();
		}
	}
}
