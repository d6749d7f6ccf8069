/*
 * Checks that OraRacFlashAreaTest, given -servicename, reports one result per recovery_file_dest
 * row, keyed by its name.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OraRacFlashAreaTest against the Oracle stand-in, through the cluster service: one row per
 * recovery destination, MB used and limit and their percentages.
 */
class OraRacFlashAreaTestTest {

	@Test
	void reportsEachRecoveryDestination(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (OraStandIn ora = new OraStandIn(dir)) {
			ora.sql("insert into v$recovery_file_dest (name, space_limit, space_used) values"
					+ " ('/u01/fra', 2147483648, 536870912), ('/u02/fra', 1000000, 0)");
			OraRacFlashAreaTest test = new OraRacFlashAreaTest(ora.args("-servicename", OraStandIn.SID));
			test.executeTest();
			assertEquals(2, test.results.size());
			// 2147483648 bytes is 2048 MB and 536870912 is 512 MB, so 25 percent is used and 75 is
			// the rest.
			assertArrayEquals(new double[] {512, 2048, 25, 75}, OraStandIn.values(test, "NULL|+/u01/fra"));
			// The limit of 1000000 bytes is divided by 1048576 to give MB, and nothing used leaves
			// 0 and 100.
			assertArrayEquals(new double[] {0, 1000000 / 1048576.0, 0, 100}, OraStandIn.values(test, "NULL|+/u02/fra"), 1e-9);
		}
	}
}
