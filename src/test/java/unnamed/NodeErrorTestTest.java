/*
 * Two tests drive NodeErrorTest through the Node.js agent socket server. An infra message
 * registers the application and an error message reports one uncaught error. Each test polls the
 * repository until both have arrived, then runs. The first test checks a single-process
 * application's "+" row, its DD line, and that the count falls to 0 on the next run. The second
 * test checks a cluster whose worker reported the error.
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
 * An uncaught error a Node.js application reports is counted once by NodeErrorTest and listed by its DD; the next
 * cycle counts 0. Before the application has reported anything there is no row. In a cluster, a worker's error
 * counts under Workers and its DD line carries the worker's process id.
 */
class NodeErrorTestTest {

	@Test
	void reportedErrorIsCountedOnceAndListed(@TempDir Path install) throws Exception {
		int port = NodeAgentClient.startServer(install);
		String id = "[errapp:4006]";
		NodeErrorTest test = new NodeErrorTest(new String[] {"-host", "errapp", "-port", "4006"});
		// Nothing has been sent for this id yet, so the run succeeds without any row.
		assertTrue(test.executeTest());
		assertEquals(0, test.results.size());

		// Registers master process 50 with no workers; the empty gc block is its only payload.
		NodeAgentClient.send(port, id, "infra", "infra:-:[" + NodeAgentClient.infra("50", true, 0, "\"gc\":{}") + "]");
		NodeAgentClient.send(port, id, "error", "error:-:[{\"infra\":{\"error\":{\"errorTime\":\"2024-05-01 10:00:00\","
				+ "\"message\":\"boom\",\"stack\":\"Error: boom\\n    at f (app.js:3:9)\",\"processID\":\"50\",\"master\":true,\"workerCount\":0}}}]");
		// Both the infra and the error message must be stored before the test runs, since each is
		// handled asynchronously.
		NodeAgentClient.waitFor(() -> NodeDataRepository.isInfraIdExists(id) && NodeDataRepository.isErrorClusterIdExists(id));
		assertTrue(test.executeTest());
		assertArrayEquals(new Object[] {1.0}, ((EgResultSet) test.results.get("NULL|+")).values);
		new NodeErrorTest_DD("NodeErrorTest").Number_of_Errors_dd("NodeErrorTest", "Number_of_Errors", "errapp", "errapp", "4006",
				"NULL", "+", "host", "01/05/2024 10:00:00", "0", test);
		List<String> lines = Files.readAllLines(install.resolve("agent/data/NodeErrorTest_DD"));
		String f = EgTest_DD.fieldSep;
		// The stack's newline becomes a space, so "Error: boom\n    at f" appears with five spaces
		// before "at f".
		assertTrue(lines.get(0).endsWith("$&$50" + f + "2024-05-01 10:00:00" + f + "boom" + f + "Error: boom     at f (app.js:3:9)"
				+ EgTest_DD.resultSep), lines.get(0));

		// No new error arrived since the last run, so the count is 0: an error is counted only in
		// the cycle after it was reported.
		assertTrue(test.executeTest());
		assertArrayEquals(new Object[] {0.0}, ((EgResultSet) test.results.get("NULL|+")).values);
	}

	@Test
	void workerErrorIsCountedUnderWorkers(@TempDir Path install) throws Exception {
		int port = NodeAgentClient.startServer(install);
		String id = "[clusterapp:4009]";
		NodeErrorTest test = new NodeErrorTest(new String[] {"-host", "clusterapp", "-port", "4009"});
		// The master is process 60 with 2 workers; the error comes from process 61 with master
		// false.
		NodeAgentClient.send(port, id, "infra", "infra:-:[" + NodeAgentClient.infra("60", true, 2, "\"gc\":{}") + "]");
		NodeAgentClient.send(port, id, "error", "error:-:[{\"infra\":{\"error\":{\"errorTime\":\"2024-05-01 10:00:00\","
				+ "\"message\":\"boom\",\"stack\":\"Error: boom\",\"processID\":\"61\",\"master\":false,\"workerCount\":0}}}]");
		NodeAgentClient.waitFor(() -> NodeDataRepository.isInfraIdExists(id) && NodeDataRepository.isErrorClusterIdExists(id));
		assertTrue(test.executeTest());
		// The master's row counts 0 and the Workers row counts the worker's single error.
		assertArrayEquals(new Object[] {0.0}, ((EgResultSet) test.results.get("NULL|+Master")).values);
		assertArrayEquals(new Object[] {1.0}, ((EgResultSet) test.results.get("NULL|+Workers")).values);
		new NodeErrorTest_DD("NodeErrorTest").Number_of_Errors_dd("NodeErrorTest", "Number_of_Errors", "clusterapp", "clusterapp",
				"4009", "NULL", "+Workers", "host", "01/05/2024 10:00:00", "0", test);
		String line = Files.readAllLines(install.resolve("agent/data/NodeErrorTest_DD")).get(0);
		// The DD row starts with the reporting worker's id 61, not the master's.
		assertTrue(line.contains("$&$61" + EgTest_DD.fieldSep + "2024-05-01 10:00:00" + EgTest_DD.fieldSep + "boom"), line);
	}
}
