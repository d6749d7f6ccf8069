/*
 * Two tests send btm messages over the agent socket server and wait until the site's URL pattern
 * data holds the requests. They run APMNodeWorker's snapshot by hand and then run the test. The
 * first test uses NodeTransTest, checks the /orders and Summary rows, and writes two DD lines. The
 * second test first lets a plain NodeTransTest see the site, then checks that KNodeTransTest's
 * URL_Patterns group matching requests into their own row.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.apm.APMNodeWorker;
import com.eg.apm.NodeAgentClient;
import com.eg.jtm.NodeUPDManager;
import com.eg.jtm.NodeURLPatternData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The requests a Node.js application reports become NodeTransTest's row for their URL pattern (and the Summary
 * row) once the snapshot has run; NodeTransTest_DD lists the slow request and its outbound HTTP call.
 */
class NodeTransTestTest {

	@Test
	void requestsBecomePatternRowAndSlowDD(@TempDir Path install) throws Exception {
		int port = NodeAgentClient.startServer(install);
		String id = "[transapp:4007]";
		NodeTransTest test = new NodeTransTest(new String[] {"-host", "transapp", "-port", "4007", "-mCount", "23"});
		// No btm message has arrived for this site yet, so the run yields no rows.
		assertTrue(test.executeTest());
		assertEquals(0, test.results.size());

		// One outbound GET of 300 to port 9090, nested at nodeOrder 2 under the request at
		// nodeOrder 1.
		String call = "{\"http\":[{\"resTime\":300,\"uri\":\"http://127.0.0.1:9090/inventory\",\"method\":\"GET\",\"nodeOrder\":\"2\",\"statusCode\":200}]}";
		NodeAgentClient.send(port, id, "btm", "btm:-:[" + btm("/orders", 120, null) + "," + btm("/orders", 5000, call) + "]");
		// Polls until the /orders entry has counted both requests, since messages are handled
		// asynchronously.
		NodeAgentClient.waitFor(() -> {
			NodeUPDManager upd = APMNodeWorker.getValueFromUPDmanagerTable(id);
			NodeURLPatternData data = upd == null ? null : (NodeURLPatternData) upd.getUPDTblWC(false).get("/orders");
			return data != null && data.numOf[0] == 2;
		});
		// The rows read what the snapshot collected, so it is taken before the test runs.
		APMNodeWorker.snapShotTaker();
		assertTrue(test.executeTest());
		// all, slow, error, stalled, SQL, first-level all/slow/error/stalled (count and average), others, %s
		Object[] row = {2.0, 2560.0, 1.0, 5000.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 120.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				1.0, 50.0, 50.0, 0.0, 0.0};
		// The average (120+5000)/2 is 2560. Only the 5000 request exceeds its 4000 slow threshold,
		// giving slow count 1 at 5000. The 50.0 values are 1 of the 2 requests.
		assertArrayEquals(row, ((EgResultSet) test.results.get("NULL|+/orders")).values);
		// /orders is the only pattern, so Summary holds the same values.
		assertArrayEquals(row, ((EgResultSet) test.results.get("NULL|+Summary")).values);

		NodeTransTest_DD dd = new NodeTransTest_DD("NodeTransTest");
		// The ten DD arguments are shared, and only the measure name changes for the second call.
		String[] a = {"NodeTransTest", "Slow_percentage", "transapp", "transapp", "4007", "NULL", "+/orders", "host", "01/05/2024 10:00:00", "0"};
		dd.Slow_percentage_dd(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], test);
		a[1] = "Slow_urls_avg_time";
		dd.Slow_urls_avg_time_dd(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], test);
		List<String> lines = Files.readAllLines(install.resolve("agent/data/NodeTransTest_DD"));
		assertEquals(2, lines.size());
		String f = EgTest_DD.fieldSep;
		// The slow request appears by its eg_guid "g5000" (built from its resTime), with URL
		// /orders and 5000.0.
		assertTrue(lines.get(0).startsWith("NodeTransTest$&$Slow_percentage$&$") && lines.get(0).contains("$&$g5000" + f + "1" + f)
				&& lines.get(0).contains(f + "/orders" + f + "5000.0" + f), lines.get(0));
		// The second line lists the outbound call split into protocol, host and port, then its
		// path and its 300 response time.
		assertTrue(lines.get(1).startsWith("NodeTransTest$&$Slow_urls_avg_time$&$")
				&& lines.get(1).contains("HTTP[H]127.0.0.1[P]9090") && lines.get(1).contains("/inventory[V]300[V]"), lines.get(1));
	}

	/**
	 * Once NodeTransTest has found the site's requests, KNodeTransTest hands its URL_Patterns to the site's props
	 * manager; the requests matching a pattern then become that pattern's row (an entry without a colon is
	 * dropped), and the others no row of its.
	 */
	@Test
	void requestsMatchingAKeyPatternBecomeItsRow(@TempDir Path install) throws Exception {
		int port = NodeAgentClient.startServer(install);
		String id = "[keyapp:4008]";
		KNodeTransTest test = new KNodeTransTest(new String[] {"-host", "keyapp", "-port", "4008", "-mCount", "23",
				"-URL_Patterns", "orders:/orders*,nocolon"});
		NodeAgentClient.send(port, id, "btm", "btm:-:[" + btm("/home", 10, null) + "]");
		NodeAgentClient.waitFor(() -> APMNodeWorker.getValueFromUPDmanagerTable(id) != null);
		// A plain NodeTransTest run comes first; only after it has found the site does
		// KNodeTransTest pass its patterns on.
		assertTrue(new NodeTransTest(new String[] {"-host", "keyapp", "-port", "4008", "-mCount", "23"}).executeTest());
		assertTrue(test.executeTest());

		// /orders/1 and /orders/2 match orders:/orders*; /home matches no pattern.
		NodeAgentClient.send(port, id, "btm", "btm:-:[" + btm("/orders/1", 120, null) + "," + btm("/orders/2", 5000, null)
				+ "," + btm("/home", 10, null) + "]");
		NodeAgentClient.waitFor(() -> {
			// The table read with true is keyed by the pattern name "orders", not by URL.
			NodeURLPatternData data = (NodeURLPatternData) APMNodeWorker.getValueFromUPDmanagerTable(id).getUPDTblWC(true).get("orders");
			return data != null && data.numOf[0] == 2;
		});
		APMNodeWorker.snapShotTaker();
		assertTrue(test.executeTest());
		// Only the orders row exists: neither /home, nor "nocolon", nor a Summary row.
		assertEquals(Set.of("NULL|+orders"), test.results.keySet());
		Object[] row = ((EgResultSet) test.results.get("NULL|+orders")).values;
		// The same two response times as the first test give the same 2560 average and one 5000
		// slow request.
		assertArrayEquals(new Object[] {2.0, 2560.0, 1.0, 5000.0}, Arrays.copyOf(row, 4));
	}

	/**
	 * threadGuid and eg_guid end in resTime, so each request is told apart, e.g. 5000 gives g5000.
	 * externalCallDetails is added only when calls is not null.
	 */
	private static String btm(String uri, int resTime, String calls) {
		return "{\"btm\":{\"uri\":\"" + uri + "\",\"statusCode\":200,\"queryString\":\"id=7\",\"remote_host\":\"10.1.2.3\",\"sessid\":\"s1\","
				+ "\"referer\":\"-\",\"method\":\"GET\",\"headers\":\"{}\",\"tz\":\"UTC\",\"threadGuid\":\"t" + resTime + "\","
				+ "\"resTime\":" + resTime + ",\"reqType\":\"Web\",\"slowThreshOld\":\"4000\",\"stallThreshOld\":\"60000\","
				+ "\"threadId\":\"1\",\"device\":\"Computer\",\"os\":\"Linux\",\"browser\":\"curl\",\"cpuTime\":\"3\",\"waitTime\":\"-1\","
				+ "\"blockTime\":\"-1\",\"reqTime\":\"2024-05-01 12:30:05\",\"eg_guid\":\"g" + resTime + "\",\"nodeOrder\":\"1\""
				+ (calls == null ? "" : ",\"externalCallDetails\":" + calls) + "}}";
	}
}
