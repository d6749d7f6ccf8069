package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * EnqueueTest reports the enqueue server's values of the SAP system's CCMS monitoring (read by
 * EgSapGenericTest over JCo 3 from the SAP system stand-in).
 */
class EnqueueTestTest {

	/**
	 * Writes one CCMS_MTE row of system DEV; uid fills two of its columns, and value may be null,
	 * as for the class-050 row of the Enqueue object itself.
	 */
	static void mte(SapStandIn sap, String uid, String mtClass, String object, String name, Integer value) throws Exception {
		sap.row("CCMS_MTE", "DEV", "sapdev_DEV_00", "010", uid, mtClass, uid, "1", object, name, value);
	}

	@Test
	void reportsTheEnqueueServersMonitoringValues(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (SapStandIn sap = new SapStandIn(dir)) {
			mte(sap, "101", "050", "Enqueue", "Enqueue", null);
			mte(sap, "102", "100", "Enqueue", "EnqueueFreq", 42);
			mte(sap, "103", "100", "Enqueue", "QueueLength", 3);
			mte(sap, "104", "100", "Enqueue", "Owner Names Actual Utilisation", 12);
			mte(sap, "105", "100", "Enqueue", "Granule Arguments Actual Utilisation", 7);
			mte(sap, "106", "100", "Enqueue", "Granule Entries Actual Utilisation", 9);
			mte(sap, "107", "100", "Enqueue", "Enqueue Request Errors", 2);
			// This row is of object Dialog, so its 50 errors must never reach the Enqueue values.
			mte(sap, "108", "100", "Dialog", "Dequeue Request Errors", 50);

			EnqueueTest test = new EnqueueTest(sap.args());
			assertTrue(test.executeTest());
			// use count is not available; with no dequeue errors of the Enqueue object, the
			// errors are the enqueue errors alone
			assertArrayEquals(new double[] {42, 3, 12, 7, 9, -5, 2}, OraStandIn.values(test, "NULL|+"));

			// The same test instance runs again and reads the new row: errors become 2 + 1 = 3.
			mte(sap, "109", "100", "Enqueue", "Dequeue Request Errors", 1);
			assertTrue(test.executeTest());
			assertArrayEquals(new double[] {42, 3, 12, 7, 9, -5, 3}, OraStandIn.values(test, "NULL|+"));
		}
	}

	@Test
	void reportsNoRowWithoutTheSystem(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		// Only the arguments are kept; the system is closed before the test runs, so it has
		// nothing to connect to and must add no row.
		SapStandIn sap = new SapStandIn(dir);
		String[] args = sap.args();
		sap.close();
		EnqueueTest test = new EnqueueTest(args);
		test.executeTest();
		assertTrue(test.results.isEmpty());
	}
}
