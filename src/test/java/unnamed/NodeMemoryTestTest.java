/*
 * Sends one infra message for a master and two workers, each with memory data, over the agent
 * socket server. It waits until the repository holds both workers, then runs NodeMemoryTest. It
 * checks the Master and Workers rows, then writes the Number_Of_Workers DD and checks worker 41's
 * row.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.apm.NodeAgentClient;
import com.eg.apm.NodeDataRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The memory of a Node.js cluster becomes NodeMemoryTest's Master row, its Workers row (averages over the workers)
 * and a DD line per worker.
 */
class NodeMemoryTestTest {

	@Test
	void clusterMemoryBecomesMeasuresAndWorkerDD(@TempDir Path install) throws Exception {
		int port = NodeAgentClient.startServer(install);
		String id = "[memapp:4005]";
		NodeMemoryTest test = new NodeMemoryTest(new String[] {"-host", "memapp", "-port", "4005"});
		NodeAgentClient.send(port, id, "infra", "infra:-:[" + NodeAgentClient.infra("40", true, 2, mem(60, 200, 50, 5))
				+ "," + NodeAgentClient.infra("41", false, 0, mem(80, 200, 30, 10)) + "," + NodeAgentClient.infra("42", false, 0, mem(100, 200, 61, 20)) + "]");
		NodeAgentClient.waitFor(() -> NodeDataRepository.isInfraIdExists(id) && NodeDataRepository.getInfraById(id).getWorkers().size() == 2);
		assertTrue(test.executeTest());
		// physical, max heap, heap used, free heap, heap used %, non heap, workers
		assertArrayEquals(new Object[] {60.0, 200.0, 50.0, 150.0, 25.0, 5.0, -5.0}, ((EgResultSet) test.results.get("NULL|+Master")).values);
		// Worker averages are physical (80+100)/2=90, heap used (30+61)/2=45.5, and free
		// (170+139)/2=154.5. Then come 45.5/200*100=22.75 %, non heap (10+20)/2=15, and 2 workers.
		assertArrayEquals(new Object[] {90.0, 200.0, 45.5, 154.5, 22.75, 15.0, 2.0}, ((EgResultSet) test.results.get("NULL|+Workers")).values);

		new NodeMemoryTest_DD("NodeMemoryTest").Number_Of_Workers_dd("NodeMemoryTest", "Number_Of_Workers", "memapp", "memapp", "4005",
				"NULL", "+Workers", "host", "01/05/2024 10:00:00", "0", test);
		List<String> lines = Files.readAllLines(install.resolve("agent/data/NodeMemoryTest_DD"));
		String f = EgTest_DD.fieldSep;
		// Worker 41's row is physical 80, max 200, used 30, free 170, used 15 % and non heap 10.
		assertTrue(lines.get(0).contains("41" + f + "80.0" + f + "200.0" + f + "30.0" + f + "170.0" + f + "15.0" + f + "10.0"), lines.get(0));
	}

	/**
	 * free_heap is derived as maxHeap minus heapUsed, so the JSON stays consistent with the used
	 * figure.
	 */
	private static String mem(double physical, double maxHeap, double heapUsed, double nonHeap) {
		return "\"memoryUsage\":{\"physical\":" + physical + ",\"max_heap\":" + maxHeap + ",\"heap_used\":" + heapUsed
				+ ",\"free_heap\":" + (maxHeap - heapUsed) + ",\"non_heap\":" + nonHeap + "}";
	}
}
