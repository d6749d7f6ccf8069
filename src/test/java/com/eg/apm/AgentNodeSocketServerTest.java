/*
 * Starts the Node.js socket server through NodeAgentClient, queues a setting for the agent's
 * NodeCPUTest and sends an infra message on one connection. The reply to that message must be the
 * queued setting as JSON. A cpu_dump message on the same connection follows, and the test polls
 * NodeDataRepository until the infra cluster has a master and exactly one dump. It then checks the
 * reported CPU share and process ID, and that the dump is stored gzipped under agent/DumpData of
 * the install tree.
 */
package com.eg.apm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Node.js agent's messages go through AgentNodeSocketServer, NodeClientSocketHandler, NodeThreadPoolManager,
 * APMNodeWorker and NodeBTMDataParser into NodeDataRepository; the handler answers with the settings pending
 * for the agent's NodeCPUTest and stores a CPU dump.
 */
class AgentNodeSocketServerTest {

	@Test
	void agentDataReachesTheRepositoryAndPendingSettingsGoBack(@TempDir Path install) throws Exception {
		int port = NodeAgentClient.startServer(install);
		assertTrue(AgentNodeSocketServer.isSocketServerStarted());
		String id = "[sockapp:4001]";
		HashMap props = new HashMap();
		props.put("enable_cpu_profiling", "true");
		// The key is the component id plus "-NodeCPUTest", which is how the handler finds the
		// settings to send back.
		APMNodeComponentIDRepository.registerNewProps(id + "-NodeCPUTest", props);

		try (Socket socket = new Socket("127.0.0.1", port)) {
			NodeAgentClient.send(socket, id, "infra", "infra:-:[" + NodeAgentClient.infra("77", true, 0,
					"\"cpuUsage\":{\"userPct\":12.5,\"systemPct\":2.5,\"userTime\":125,\"systemTime\":25}") + "]");
			assertEquals("{\"enable_cpu_profiling\":\"true\"}", NodeAgentClient.readReply(socket));
			NodeAgentClient.send(socket, id, "cpu_dump", "{\"nodes\":[]}");
			// Workers handle the messages on other threads, so the test waits for the repository
			// instead of asserting at once.
			NodeAgentClient.waitFor(() -> NodeDataRepository.isInfraIdExists(id)
					&& NodeDataRepository.getInfraById(id).getMaster() != null
					&& NodeDataRepository.getInfraById(id).cloneCpuDumpList().size() == 1);
		}
		NodeInfraCluster cluster = NodeDataRepository.getInfraById(id);
		assertEquals(12.5, cluster.getMaster().getCpuUsage().getUserPct());
		assertEquals("77", cluster.getMaster().getProcessID());
		String dump = cluster.cloneCpuDumpList().get(0);
		assertTrue(dump.startsWith(install + "/agent/DumpData/"), dump);
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(dump))) {
			assertEquals("{\"nodes\":[]}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
