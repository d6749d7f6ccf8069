package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PSAppTuxQTest on a Tuxedo queue listing (tmadmin pq) in <config>/<APPNAME>.pq: from the second
 * run on, servers and requests queued per queue; a file that is no longer written is skipped.
 */
class PSAppTuxQTestTest {

	@Test
	void reportsEachQueueOfAFreshListing(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		Path config = Files.createDirectories(dir.resolve("agent/config"));
		Files.writeString(config.resolve("HRPRD.pq"), "> pq\n"
				+ "-------------- ------------ --------- --------- --------- --------- --------\n"
				+ "PSAPPSRV       APPQ                 3         1         4       1.3 tuxhost\n"
				+ "PSQRYSRV       QRYQ                 2         0         0       0.0 tuxhost\n"
				+ "   \n"); // a blank line of spaces is skipped
		// A read lock left in place beforehand; the runs below must still read the listing.
		Files.createFile(config.resolve("HRPRD.read.loc"));
		PSAppTuxQTest test = new PSAppTuxQTest(new String[] {"-host", "tuxhost", "-port", "7000", "-APPNAME", "HRPRD"});
		test.executeTest();
		// The first run only takes in the listing and reports nothing.
		assertEquals(0, test.results.size());
		// Sleeps past a second so the new modification time differs from the one already seen,
		// even on second-granular file times.
		Thread.sleep(1100);
		config.resolve("HRPRD.pq").toFile().setLastModified(System.currentTimeMillis());
		test.executeTest();
		assertEquals(2, test.results.size());
		// From the line "PSAPPSRV APPQ 3 1 4 ...": 3 servers, 4 requests queued.
		assertArrayEquals(new double[] {3, 4}, OraStandIn.values(test, "NULL|+tuxhost_PSAPPSRV_APPQ"));
		assertArrayEquals(new double[] {2, 0}, OraStandIn.values(test, "NULL|+tuxhost_PSQRYSRV_QRYQ"));

		// A listing last written a minute ago counts as stale, and the run reports nothing.
		config.resolve("HRPRD.pq").toFile().setLastModified(System.currentTimeMillis() - 60000);
		test.executeTest();
		assertEquals(0, test.results.size());
	}
}
