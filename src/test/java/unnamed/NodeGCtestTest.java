/*
 * Sends one infra message for a master and two workers, each with GC data, over the agent socket
 * server. It waits until the repository holds both workers, then runs NodeGCtest. It checks the
 * Master and Workers rows, then writes the Number_Of_Workers DD and checks one row per worker.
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
 * The GC data of a Node.js cluster becomes NodeGCtest's Master row and its Workers row (sums over the workers, in
 * the Master row's order) and a DD line per worker.
 */
class NodeGCtestTest {

	@Test
	void clusterGcBecomesMeasuresAndWorkerDD(@TempDir Path install) throws Exception {
		int port = NodeAgentClient.startServer(install);
		String id = "[gcapp:4004]";
		NodeGCtest test = new NodeGCtest(new String[] {"-host", "gcapp", "-port", "4004"});
		NodeAgentClient.send(port, id, "infra", "infra:-:[" + NodeAgentClient.infra("30", true, 2, gc(1, 2, 3))
				+ "," + NodeAgentClient.infra("31", false, 0, gc(1, 4, 9)) + "," + NodeAgentClient.infra("32", false, 0, gc(2, 5, 7)) + "]");
		NodeAgentClient.waitFor(() -> NodeDataRepository.isInfraIdExists(id) && NodeDataRepository.getInfraById(id).getWorkers().size() == 2);
		assertTrue(test.executeTest());
		// full, inc, minor, their times, total time, ticks, released MB, workers
		assertArrayEquals(new Object[] {1.0, 2.0, 3.0, 10.0, 20.0, 30.0, 60.0, 6.0, 1.5, -5.0},
				((EgResultSet) test.results.get("NULL|+Master")).values);
		// gc(1, 4, 9) plus gc(2, 5, 7) gives counts 3, 9 and 16, times 30, 90 and 160. The total
		// is (14+14)*10=280, ticks 28, released 14/4*2=7, and 2 workers.
		assertArrayEquals(new Object[] {3.0, 9.0, 16.0, 30.0, 90.0, 160.0, 280.0, 28.0, 7.0, 2.0},
				((EgResultSet) test.results.get("NULL|+Workers")).values);

		new NodeGCtest_DD("NodeGCtest").Number_Of_Workers_dd("NodeGCtest", "Number_Of_Workers", "gcapp", "gcapp", "4004",
				"NULL", "+Workers", "host", "01/05/2024 10:00:00", "0", test);
		List<String> lines = Files.readAllLines(install.resolve("agent/data/NodeGCtest_DD"));
		String f = EgTest_DD.fieldSep, r = EgTest_DD.resultSep;
		// Each worker's row ends with its id, full count and minor count, printed without
		// decimals, e.g. 31, 1, 9.
		assertTrue(lines.get(0).contains("31" + f + "1" + f + "9" + r) && lines.get(0).contains("32" + f + "2" + f + "7" + r), lines.get(0));
	}

	/**
	 * Every time is ten times its count; ticks are the sum of the counts and releasedMem a quarter
	 * of that sum.
	 */
	private static String gc(int full, int inc, int minor) {
		return "\"gc\":{\"full\":" + full + ",\"inc\":" + inc + ",\"minor\":" + minor + ",\"fullTime\":" + full * 10
				+ ",\"incTime\":" + inc * 10 + ",\"minorTime\":" + minor * 10 + ",\"time\":" + (full + inc + minor) * 10
				+ ",\"tick\":" + (full + inc + minor) + ",\"releasedMem\":" + (full + inc + minor) / 4.0 + "}";
	}
}
