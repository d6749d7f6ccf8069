/*
 * Starts the Node.js agent socket server under a temporary install dir and sends one infra message
 * for a master and two workers. It polls the repository until the cluster is stored, then runs
 * NodeCPUTest. An empty infra message on the same socket then draws a reply carrying the test's
 * -enable_cpu_profiling setting. Finally the Number_Of_Workers DD is written and its per-worker
 * rows are checked.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.apm.NodeAgentClient;
import com.eg.apm.NodeDataRepository;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CPU a Node.js cluster reports through the socket server becomes NodeCPUTest's Master and Workers rows and a
 * DD line per worker; the test's settings go back to the Node.js agent.
 */
class NodeCPUTestTest {

	@Test
	void clusterCpuBecomesMeasuresAndWorkerDD(@TempDir Path install) throws Exception {
		int port = NodeAgentClient.startServer(install);
		String id = "[cpuapp:4002]";
		NodeCPUTest test = new NodeCPUTest(new String[] {"-host", "cpuapp", "-port", "4002", "-enable_cpu_profiling", "true"});
		try (Socket socket = new Socket("127.0.0.1", port)) {
			NodeAgentClient.send(socket, id, "infra", "infra:-:[" + NodeAgentClient.infra("10", true, 2, cpu(10, 2))
					+ "," + NodeAgentClient.infra("11", false, 0, cpu(20, 4)) + "," + NodeAgentClient.infra("12", false, 0, cpu(30, 6)) + "]");
			// Messages are handled asynchronously, so the test polls until the id exists with both
			// workers.
			NodeAgentClient.waitFor(() -> NodeDataRepository.isInfraIdExists(id) && NodeDataRepository.getInfraById(id).getWorkers().size() == 2);
			assertTrue(test.executeTest());
			assertArrayEquals(new Object[] {10.0, 2.0, 100.0, 20.0, -5.0}, ((EgResultSet) test.results.get("NULL|+Master")).values);
			// Workers sums the two workers: user 20+30=50, system 4+6=10, times 200+300=500 and
			// 40+60=100, then the worker count 2.
			assertArrayEquals(new Object[] {50.0, 10.0, 500.0, 100.0, 2.0}, ((EgResultSet) test.results.get("NULL|+Workers")).values);

			NodeAgentClient.send(socket, id, "infra", "infra:-:[]");
			// The reply to this message carries the settings back, here the profiling flag given
			// to the constructor.
			assertTrue(NodeAgentClient.readReply(socket).contains("\"enable_cpu_profiling\":\"true\""));
		}
		new NodeCPUTest_DD("NodeCPUTest").Number_Of_Workers_dd("NodeCPUTest", "Number_Of_Workers", "cpuapp", "cpuapp", "4002",
				"NULL", "+Workers", "host", "01/05/2024 10:00:00", "0", test);
		List<String> lines = Files.readAllLines(install.resolve("agent/data/NodeCPUTest_DD"));
		assertEquals(1, lines.size());
		String f = EgTest_DD.fieldSep, r = EgTest_DD.resultSep;
		// Worker rows follow the last "$&$"; each holds the process id, user and system percent,
		// closed by resultSep.
		String rows = lines.get(0).substring(lines.get(0).lastIndexOf("$&$") + 3);
		assertTrue(rows.contains("11" + f + "20.0" + f + "4.0" + r) && rows.contains("12" + f + "30.0" + f + "6.0" + r), rows);
	}

	/**
	 * Times are ten times the percentages, so cpu(20, 4) gives userTime 200.0 and systemTime 40.0.
	 */
	private static String cpu(double userPct, double systemPct) {
		return "\"cpuUsage\":{\"userPct\":" + userPct + ",\"systemPct\":" + systemPct + ",\"userTime\":" + userPct * 10
				+ ",\"systemTime\":" + systemPct * 10 + "}";
	}
}
