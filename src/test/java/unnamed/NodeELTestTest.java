/*
 * Sends one infra message for a master and one worker, each with event loop data, over the agent
 * socket server. It waits until the repository holds the cluster, then runs NodeELTest. It also
 * writes the Number_Of_Workers DD and checks the worker's row at the end of the line.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.apm.NodeAgentClient;
import com.eg.apm.NodeDataRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event loop data of a Node.js cluster becomes NodeELTest's Master row, its Workers row (sums, with the blocked
 * places of all workers) and a DD line per worker.
 */
class NodeELTestTest {

	@Test
	void clusterEventLoopBecomesMeasuresAndWorkerDD(@TempDir Path install) throws Exception {
		int port = NodeAgentClient.startServer(install);
		String id = "[elapp:4003]";
		NodeELTest test = new NodeELTest(new String[] {"-host", "elapp", "-port", "4003"});
		NodeAgentClient.send(port, id, "infra", "infra:-:[" + NodeAgentClient.infra("20", true, 1, el(0.5, 0.001, 0.8, 10, 5, 1))
				+ "," + NodeAgentClient.infra("21", false, 0, el(0.2, 0.002, 0.6, 20, 3, 2)) + "]");
		NodeAgentClient.waitFor(() -> NodeDataRepository.isInfraIdExists(id) && NodeDataRepository.getInfraById(id).getWorkers().size() == 1);
		assertTrue(test.executeTest());
		// The fifth value is sum/num*1000: 0.8/10*1000 gives 80 for the master and 0.6/20*1000
		// gives 30 for the worker. The lag follows it, and the master reports -5 for the worker
		// count.
		assertArrayEquals(new Object[] {0.5, 0.001, 0.8, 10.0, 80.0, 5.0, -5.0}, ((EgResultSet) test.results.get("NULL|+Master")).values);
		assertArrayEquals(new Object[] {0.2, 0.002, 0.6, 20.0, 30.0, 3.0, 1.0}, ((EgResultSet) test.results.get("NULL|+Workers")).values);
		// 2 is the number of blockedAt entries the worker sent.
		assertEquals(2, test.getBlockedAtData().length);

		new NodeELTest_DD("NodeELTest").Number_Of_Workers_dd("NodeELTest", "Number_Of_Workers", "elapp", "elapp", "4003",
				"NULL", "+Workers", "host", "01/05/2024 10:00:00", "0", test);
		List<String> lines = Files.readAllLines(install.resolve("agent/data/NodeELTest_DD"));
		String f = EgTest_DD.fieldSep;
		// The worker's row is its id 21 and its max, min, sum and num, with num printed as 20.0.
		assertTrue(lines.get(0).endsWith("$&$21" + f + "0.2" + f + "0.002" + f + "0.6" + f + "20.0" + EgTest_DD.resultSep), lines.get(0));
	}

	/**
	 * Builds the eventloop JSON; blocked repeats one entry with time 150 and a one-frame stack,
	 * comma separated, so blocked 2 gives two objects.
	 */
	private static String el(double max, double min, double sum, int num, double lag, int blocked) {
		StringBuilder blockedAt = new StringBuilder();
		for (int i = 0; i < blocked; i++)
			blockedAt.append(i == 0 ? "" : ",").append("{\"time\":150,\"stack\":[\"at f (app.js:1:1)\"]}");
		return "\"eventloop\":{\"max\":" + max + ",\"min\":" + min + ",\"sum\":" + sum + ",\"num\":" + num + ",\"lag\":" + lag
				+ ",\"blockedAt\":[" + blockedAt + "]}";
	}
}
