/*
 * Runs the agent server from JavaAgentServerSetup and feeds it requests from JavaAgentStandIn over
 * a socket. It waits until the JVM's component has counted them, takes a snapshot, then checks the
 * measures of BusinessTransTest or KBusinessTransTest. The first test also drives the DD methods
 * and searches the written file. Both tests rely on writeGuid tying the host and port to a GUID,
 * so the test finds the component that received the agent's data.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.apm.APMComponentIDRepository;
import com.eg.apm.JavaAPMComponent;
import com.eg.apm.JavaAgentServerSetup;
import com.eg.jtm.URLPatternData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.JavaAgentStandIn;

/**
 * The stand-in Java tracing agent's requests go through the socket server (ClientSocketHandler, ThreadPoolManager,
 * APMWorker) into the JVM's UPDManager; after a snapshot BusinessTransTest reports the pattern and the Summary,
 * and BusinessTransTest_DD writes the slow request, the session user and the external calls.
 */
class BusinessTransTestTest {

	@Test
	void standInAgentRequestsBecomeMeasuresAndDrillDown(@TempDir Path install) throws Exception {
		// startServer returns the port the agent must connect to.
		int port = JavaAgentServerSetup.startServer(install);
		JavaAgentServerSetup.writeGuid(install, "shop", "8080", "GUID-BT");
		BusinessTransTest test = new BusinessTransTest(new String[] {"-host", "shop", "-port", "8080", "-period", "60",
				"-Application_Name", "Shop"});
		Path requests = install.resolve("requests.txt");
		// Fields are separated by "|": pattern, URL, time in ms, HTTP status, type, session, user
		// and the call list. Within the call list, parts are separated by "^".
		Files.write(requests, Arrays.asList(
				"/shop/*|/shop/cart?item=3|120|200|Web|S1|alice|SQL^15^jdbc:postgresql://127.0.0.1:5432/shop^select * from cart",
				"/shop/*|/shop/pay|5000|200|Web|-|-|HTTP^4800^http://127.0.0.1:8081/price^200",
				"/shop/*|/shop/order|300|500|Web|-|-|EXCEPTION^0^java.sql.SQLException: deadlock^at Shop.order(Shop.java:10)"));
		JavaAgentStandIn agent = new JavaAgentStandIn("127.0.0.1", port, "GUID-BT", "shop-node");
		agent.connect();
		// The count returned is the number of request lines sent.
		assertEquals(3, agent.sendRequests(requests.toFile()));
		agent.close();

		JavaAPMComponent component = APMComponentIDRepository.getJavaAPMComponent("GUID-BT");
		JavaAgentServerSetup.waitFor(() -> {
			URLPatternData data = (URLPatternData) component.getUPDManager().getUPDTblWC(false).get("/shop/*");
			return data != null && data.numOf[0] == 3;
		});
		// The measures are read from the snapshot, so it is taken only after the counts are
		// complete.
		component.updateSnapShot();
		assertTrue(test.executeTest(), test.errorMsg);

		// all, slow, error, stalled, SQL (count, average) ..., healthy, then the percentages
		Object[] row = ((EgResultSet) test.results.get("NULL|+/shop/*")).values;
		// Average: (120 + 5000 + 300) / 3 = 1806.67, rounded here to two places. The 5000 ms
		// request is the one slow request, and the status-500 request of 300 ms the one error.
		// Nothing is stalled, and one SQL call took 15 ms.
		assertEquals(Arrays.asList(3.0, 1806.67, 1.0, 5000.0, 1.0, 300.0, 0.0, 0.0, 1.0, 15.0),
				Arrays.asList(row[0], Math.round((Double) row[1] * 100) / 100.0, row[2], row[3], row[4], row[5], row[6], row[7], row[8], row[9]));
		// Only the cart request is healthy. Slow, error and healthy are each 1 of 3, which gives
		// 33.33.
		assertEquals(Arrays.asList(1.0, 33.33, 33.33, 33.33, 0.0), Arrays.asList(row[18], row[19], row[20], row[21], row[22]));
		assertEquals(3.0, ((EgResultSet) test.results.get("NULL|+Summary")).values[0]);

		BusinessTransTest_DD dd = new BusinessTransTest_DD("BusinessTransTest");
		dd.Slow_percentage_dd("BusinessTransTest", "Slow_percentage", "shop", "shop", "8080", "NULL", "+/shop/*", "agenthost", "t1", "0", test);
		dd.Slow_urls_avg_time_dd("BusinessTransTest", "Slow_urls_avg_time", "shop", "shop", "8080", "NULL", "+/shop/*", "agenthost", "t1", "0", test);
		String ddLines = new String(Files.readAllBytes(install.resolve("agent/data/BusinessTransTest_DD")), "UTF-8");
		assertTrue(ddLines.contains("/shop/pay") && ddLines.contains("Shop"), ddLines);
		// The session, user and GUID appear side by side, joined by fieldSep.
		assertTrue(ddLines.contains("S1" + EgTest_DD.fieldSep + "alice" + EgTest_DD.fieldSep + "GUID-BT"), ddLines);
		// The external HTTP call is written as its kind with host and port marked by [H] and [P].
		assertTrue(ddLines.contains("HTTP[H]127.0.0.1[P]8081"), ddLines);
	}

	/**
	 * KBusinessTransTest's URL_Patterns go to the tracing agent with the JVM's settings; the requests matching a
	 * pattern then come back as key transactions and become that pattern's row, the others no row of its.
	 */
	@Test
	void keyPatternsSentToTheAgentBecomeKeyRows(@TempDir Path install) throws Exception {
		int port = JavaAgentServerSetup.startServer(install);
		JavaAgentServerSetup.writeGuid(install, "kshop", "8081", "GUID-KBT");
		// The pattern is given as name:pattern, and the name "pay" becomes the row's info.
		KBusinessTransTest test = new KBusinessTransTest(new String[] {"-host", "kshop", "-port", "8081", "-period", "60",
				"-URL_Patterns", "pay:/shop/pay*"});
		Path requests = install.resolve("requests.txt");
		Files.write(requests, Arrays.asList("/shop/*|/shop/cart?item=3|120|200|Web|-|-|-", "/shop/*|/shop/pay?card=1|300|200|Web|-|-|-"));
		JavaAgentStandIn agent = new JavaAgentStandIn("127.0.0.1", port, "GUID-KBT", "kshop-node");
		agent.connect();
		agent.sendRequests(requests.toFile());
		// This first run happens before any matching requests are sent, so the later sends can
		// come back as key transactions.
		assertTrue(test.executeTest(), test.errorMsg);
		agent.sendRequests(requests.toFile());
		agent.sendRequests(requests.toFile());
		agent.close();

		JavaAPMComponent component = APMComponentIDRepository.getJavaAPMComponent("GUID-KBT");
		JavaAgentServerSetup.waitFor(() -> {
			// The true argument reads the key-transaction table, keyed by pattern name.
			URLPatternData data = (URLPatternData) component.getUPDManager().getUPDTblWC(true).get("pay");
			return data != null && data.numOf[0] >= 1;
		});
		component.updateSnapShot();
		assertTrue(test.executeTest(), test.errorMsg);
		// The cart requests match no pattern and give no row.
		assertEquals(Set.of("NULL|+pay"), test.results.keySet());
		// The matching request took 300 ms.
		assertEquals(300.0, ((EgResultSet) test.results.get("NULL|+pay")).values[1]);
	}
}
