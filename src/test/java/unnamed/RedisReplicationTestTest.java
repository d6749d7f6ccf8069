/*
 * Starts a master and a replica made with --replicaof, and waits until the master's INFO
 * Replication shows the replica online. It then runs RedisReplicationTest and checks its row by
 * index. Next it loads the DD class by name through its String constructor and runs
 * connected_slaves_dd. The line that writes to the agent's data file is read back with ddLines.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

/**
 * RedisReplicationTest reports INFO Replication of a private redis-server with one replica; the DD
 * class the tester finds for it (RedisReplicationTest_DD) lists the replica.
 */
class RedisReplicationTestTest {

	@Test
	void reportsTheReplica(@TempDir Path install) throws Exception {
		RedisServer.measuresIni(install);
		// A diskless sync delay of 0 lets the initial sync start at once.
		try (RedisServer master = new RedisServer(install.resolve("master"), "--repl-diskless-sync-delay", "0");
				RedisServer replica = new RedisServer(install.resolve("replica"), "--replicaof", "127.0.0.1", "" + master.port)) {
			try (Jedis j = master.client()) {
				// This write moves master_repl_offset above zero, which values[1] checks. The loop
				// then waits up to 100 × 100 ms for "state=online".
				j.set("k", "v");
				for (int i = 0; i < 100 && j.info("Replication").indexOf("state=online") < 0; i++)
					Thread.sleep(100);
			}
			RedisReplicationTest test = new RedisReplicationTest(master.args("-mCount", "6"));
			test.executeTest();
			EgResultSet rs = (EgResultSet) test.results.get("NULL|+");
			assertEquals(1.0, rs.values[0]); // connected replicas
			assertTrue(((Double) rs.values[1]).doubleValue() > 0); // master_repl_offset
			// On a master, the link-to-master value is reported as -5.
			assertEquals(-5.0, rs.values[3]); // a master has no link to a master

			Object dd = Class.forName("unnamed.RedisReplicationTest_DD").getConstructor(String.class).newInstance("RedisReplicationTest");
			((RedisReplicationTest_DD) dd).connected_slaves_dd("RedisReplicationTest", "connected_slaves", "127.0.0.1", "127.0.0.1",
					"" + master.port, "NULL", "+", "vm", "01/05/2024 10:00:00", "0", test);
			List<String[]> lines = RedisServer.ddLines(install, "RedisReplicationTest");
			String f = EgTest_DD.fieldSep;
			// Only the leading fields (name, ip, port, state) are fixed; the fields after them
			// vary, so startsWith is used.
			assertTrue(lines.get(0)[9].startsWith("slave0" + f + "127.0.0.1" + f + replica.port + f + "online" + f), lines.get(0)[9]);
		}
	}
}
