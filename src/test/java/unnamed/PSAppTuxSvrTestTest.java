package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PSAppTuxSvrTest on Tuxedo server listings (tmadmin psr) in <config>/<APPNAME>.psr: a read lock
 * left by an ended run is cleared; then each server's availability, requests per second and load
 * done between two listings.
 */
class PSAppTuxSvrTestTest {

	@Test
	void reportsServerRatesAfterClearingAStaleLock(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		Path config = Files.createDirectories(dir.resolve("agent/config"));
		Path psr = config.resolve("HRPRD.psr");
		Files.writeString(psr, listing(100, 5000));
		// A lock file as an ended run would leave it; the test must clear it and go on.
		Files.createFile(config.resolve("HRPRD.read.loc"));
		PSAppTuxSvrTest test = new PSAppTuxSvrTest(new String[] {"-host", "tuxhost", "-port", "7000", "-APPNAME", "HRPRD"});
		test.executeTest();
		Thread.sleep(1100);
		psr.toFile().setLastModified(System.currentTimeMillis());
		test.executeTest();
		// On the first fresh listing there is no earlier one, so rate and load are -1.
		assertArrayEquals(new double[] {100, -1, -1}, OraStandIn.values(test, "NULL|+PSAPPSRV_1"));
		Thread.sleep(1100);
		Files.writeString(psr, listing(130, 6500));
		test.executeTest();
		double[] v = OraStandIn.values(test, "NULL|+PSAPPSRV_1");
		assertEquals(100, v[0]);
		// 30 more requests done (100 to 130), divided by the seconds between the runs.
		assertEquals(30 / test.timeSinceLastTest, v[1], 1e-9);
		// Load done rises from 5000 to 6500, a difference of 1500.
		assertEquals(1500, v[2]);
	}

	static String listing(int done, int load) {
		return "> psr\n--------- --------- -------- -- ------ --------- ---------------\n"
				+ "PSAPPSRV  APPQ      APPSRV   1  " + done + "    " + load + "      ( IDLE )\n";
	}
}
