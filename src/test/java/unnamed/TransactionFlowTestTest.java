/*
 * Writes a GUID for host flow on port 8082 and queues two requests on the shared thread pool, each
 * carrying a flow map. It waits until BTMDiscoveryTable holds both entries in that GUID's working
 * copy, then calls updateTransmitCopy before running TransactionFlowTest. The node row, its Async
 * twin and the database row are then compared value by value.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.apm.JavaAgentServerSetup;
import com.eg.apm.JavaTransactionFlowUtility;
import com.eg.jtm.ThreadPoolManager;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transaction flow of a JVM's requests goes through APMWorker into the JVM's BTMDiscovery; after a snapshot
 * TransactionFlowTest reports this node and the database it calls (calls, average time, calls/min, errors,
 * errors/min, % errors, max error), each Sync descriptor with its Async twin.
 */
class TransactionFlowTestTest {

	/**
	 * One request's flow: the node entry holds count 1, time, error flag and -5; the SQL entry is
	 * keyed by "SQL#" plus the JDBC URL plus "_Web" and holds count 1, its own time and the error
	 * flag.
	 */
	private static HashMap flow(long time, boolean error, long sqlTime) {
		HashMap flow = new HashMap();
		flow.put("NODE_DETAILS_Web", new double[] {1, time, error ? 1 : 0, -5});
		flow.put("SQL#jdbc:postgresql://127.0.0.1:5432/shop_Web", new double[] {1, sqlTime, error ? 1 : 0});
		return flow;
	}

	@Test
	void nodeAndDatabaseCalls(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		JavaAgentServerSetup.writeGuid(install, "flow", "8082", "GUID-TFT");
		TransactionFlowTest test = new TransactionFlowTest(new String[] {"-host", "flow", "-port", "8082", "-period", "60"});
		ThreadPoolManager.getInstance().submitTask(JavaRequests.request("GUID-TFT", 120, 200, false, flow(120, false, 15)));
		ThreadPoolManager.getInstance().submitTask(JavaRequests.request("GUID-TFT", 300, 500, false, flow(300, true, 25)));
		// Both requests are processed on pool threads, so the test polls until the working copy
		// holds two entries before taking the snapshot.
		JavaAgentServerSetup.waitFor(() -> JavaTransactionFlowUtility.BTMDiscoveryTable.containsKey("GUID-TFT")
				&& JavaTransactionFlowUtility.BTMDiscoveryTable.get("GUID-TFT").getWorkingCopy().size() == 2);
		JavaTransactionFlowUtility.BTMDiscoveryTable.get("GUID-TFT").updateTransmitCopy();

		assertTrue(test.executeTest(), test.errorMsg);
		// Worked numbers: two calls averaging (120+300)/2 = 210; in a 60-second period that is 2
		// calls/min; the one failed call gives 1 error, 1 error/min and 1 of 2 = 50% errors; max
		// error is the -5 passed in.
		assertEquals(Arrays.asList(2.0, 210.0, 2.0, 1.0, 1.0, 50.0, -5.0), row(test, "THIS_NODE_Sync:SELF"));
		// The Async twin is reported with zero counts and keeps the -5 in its last column.
		assertEquals(Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -5.0), row(test, "THIS_NODE_Async:SELF"));
		String db = null;
		// Only the prefix and suffix of the database descriptor are asserted, so the key is found
		// by scanning the result keys; if several matched, the last one would win.
		for (Iterator it = test.results.keySet().iterator(); it.hasNext();) {
			String index = (String) it.next();
			if (index.startsWith("NULL|+DB_Sync:"))
				db = index;
		}
		// The suffix combines host:port and the database name taken from the JDBC URL, joined by
		// "_".
		assertTrue(db != null && db.endsWith(":127.0.0.1:5432_shop"), String.valueOf(test.results.keySet()));
		// Database average is (15+25)/2 = 20; the other columns match the node row because both
		// calls touched the database.
		assertEquals(Arrays.asList(2.0, 20.0, 2.0, 1.0, 1.0, 50.0, -5.0), row(test, db.substring("NULL|+".length())));
	}

	private static List row(TransactionFlowTest test, String descriptor) {
		return Arrays.asList(((EgResultSet) test.results.get("NULL|+" + descriptor)).values);
	}
}
