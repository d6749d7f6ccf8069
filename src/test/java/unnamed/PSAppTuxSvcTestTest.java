/*
 * Checks PSAppTuxSvcTest over rewritten HRPRD.psc listings: availability stays 100 while the
 * status is AVAIL, the rate is requests done since the previous listing per second, and SUSPENDED
 * gives zeros.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PSAppTuxSvcTest on Tuxedo service listings (tmadmin psc) in <config>/<APPNAME>.psc: each
 * service's availability and its requests per second between two listings.
 */
class PSAppTuxSvcTestTest {

	@Test
	void reportsServiceAvailabilityAndRequestRate(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		Path config = Files.createDirectories(dir.resolve("agent/config"));
		Path psc = config.resolve("HRPRD.psc");
		Files.writeString(psc, listing(100, "AVAIL"));
		PSAppTuxSvcTest test = new PSAppTuxSvcTest(new String[] {"-host", "tuxhost", "-port", "7000", "-APPNAME", "HRPRD"});
		test.executeTest();
		// The 1.1-second sleeps keep each new modification time more than a second past the last
		// one.
		Thread.sleep(1100);
		psc.toFile().setLastModified(System.currentTimeMillis());
		test.executeTest();
		Thread.sleep(1100);
		Files.writeString(psc, listing(160, "AVAIL"));
		test.executeTest();
		String key = "NULL|+tuxhost_PSAPPSRV_ICPanel_1";
		double[] v = OraStandIn.values(test, key);
		assertEquals(100, v[0]);
		// The done count rises from 100 to 160, so 60 requests are spread over the seconds between
		// runs.
		assertEquals(60 / test.timeSinceLastTest, v[1], 1e-9);
		Files.writeString(psc, listing(160, "SUSPENDED"));
		test.executeTest();
		assertArrayEquals(new double[] {0, 0}, OraStandIn.values(test, key));
	}

	/**
	 * The result key tuxhost_PSAPPSRV_ICPanel_1 comes from the row's host, server and service, and
	 * the number after APPSRV.
	 */
	static String listing(int done, String status) {
		return "> psc\n---------- ---------- ----- ------ ----- ----- -------\n"
				+ "ICPanel    ICPanel    PSAPPSRV APPSRV 1 tuxhost " + done + " " + status + "\n";
	}
}
