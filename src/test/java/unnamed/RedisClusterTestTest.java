/*
 * Starts two cluster-enabled redis-servers and then a plain one, and runs one RedisClusterTest
 * object against the first node three times: with all slots assigned, after the second node has
 * met it, and after it forgot that node. Each run's single row is read by index under the key
 * "NULL|+". Because the object is reused, the added and deleted counts are relative to its
 * previous run. The added-nodes DD writes a line to the agent's data file, which ddLines reads
 * back. The plain server yields no rows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

/**
 * RedisClusterTest reports CLUSTER INFO of a private one-node redis cluster, and the nodes that
 * joined (CLUSTER MEET) and left (CLUSTER FORGET) it since its previous run; a server without
 * cluster mode reports nothing.
 */
class RedisClusterTestTest {

	@Test
	void reportsNodesThatJoinAndLeave(@TempDir Path install) throws Exception {
		// Must run first: it points the tests at this temporary install tree, where
		// eg_measures.ini is found and the DD data file is written.
		RedisServer.measuresIni(install);
		try (RedisServer first = new RedisServer(install.resolve("n1"), "--cluster-enabled", "yes");
				RedisServer second = new RedisServer(install.resolve("n2"), "--cluster-enabled", "yes");
				Jedis j = first.client()) {
			// One node holds every slot from 0 to 16383, so values[4] reads 16384.
			j.clusterAddSlots(slots());
			RedisClusterTest test = new RedisClusterTest(first.args("-mCount", "8"));
			test.executeTest();
			assertTrue(test.isClusterEnabled);
			EgResultSet rs = (EgResultSet) test.results.get("NULL|+");
			assertEquals(1.0, rs.values[0]); // known nodes
			assertEquals(0.0, rs.values[1]);
			assertEquals(16384.0, rs.values[4]); // slots assigned

			String secondId;
			try (Jedis s = second.client()) {
				secondId = s.clusterMyId();
			}
			j.clusterMeet("127.0.0.1", second.port);
			// CLUSTER MEET completes asynchronously, so this polls CLUSTER NODES up to 50 times at
			// 100 ms intervals until the second node's id shows.
			for (int i = 0; i < 50 && j.clusterNodes().indexOf(secondId) < 0; i++)
				Thread.sleep(100);
			test.executeTest();
			rs = (EgResultSet) test.results.get("NULL|+");
			assertEquals(2.0, rs.values[0]);
			assertEquals(1.0, rs.values[1]); // added
			new RedisClusterTest_DD("RedisClusterTest").cluster_added_nodes_dd("RedisClusterTest", "cluster_added_nodes", "127.0.0.1",
					"127.0.0.1", "" + first.port, "NULL", "+", "vm", "01/05/2024 10:00:00", "0", test);
			String f = EgTest_DD.fieldSep;
			// Field 9 holds the node's id, ip, port, role and "-", separated by fieldSep and
			// closed by resultSep.
			assertEquals(secondId + f + "127.0.0.1" + f + second.port + f + "master" + f + "-" + f + EgTest_DD.resultSep,
					RedisServer.ddLines(install, "RedisClusterTest").get(0)[9]);

			j.clusterForget(secondId);
			test.executeTest();
			rs = (EgResultSet) test.results.get("NULL|+");
			assertEquals(1.0, rs.values[2]); // deleted
			assertTrue(test.deletedClusterNodesDetails.containsKey(secondId));
		}
		try (RedisServer plain = new RedisServer(install.resolve("plain"))) {
			RedisClusterTest test = new RedisClusterTest(plain.args("-mCount", "8"));
			test.executeTest();
			assertFalse(test.isClusterEnabled);
			assertEquals(0, test.results.size());
		}
	}

	/**
	 * The 16384 numbers 0 to 16383 make up every slot of a Redis cluster.
	 */
	static int[] slots() {
		int[] slots = new int[16384];
		for (int i = 0; i < slots.length; i++)
			slots[i] = i;
		return slots;
	}
}
