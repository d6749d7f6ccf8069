package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

/**
 * RedisClntGrpTest reports every client of a private redis-server (Redis 7 layout of CLIENT
 * LIST): a named client as ip:name, an unnamed one as ip:id.
 */
class RedisClntGrpTestTest {

	@Test
	void reportsEachClient(@TempDir Path install) throws Exception {
		RedisServer.measuresIni(install);
		try (RedisServer redis = new RedisServer(install.resolve("redis")); Jedis worker = redis.client()) {
			worker.clientSetname("worker");
			// Database 3, so the db field differs from the default 0.
			worker.select(3);
			RedisClntGrpTest test = new RedisClntGrpTest(redis.args("-mCount", "14"));
			test.executeTest();
			// Two clients only: with no name set, the test's own connection is keyed as ip:id.
			assertEquals(2, test.results.size()); // worker and the test's own connection
			EgResultSet rs = (EgResultSet) test.results.get("NULL|+127.0.0.1:worker");
			// Field 0 is the client id.
			assertEquals((double) worker.clientId(), rs.values[0]);
			// Field 2 is the client's port, the local port of worker's socket.
			assertEquals((double) worker.getClient().getSocket().getLocalPort(), rs.values[2]);
			assertEquals(3.0, rs.values[4]); // db
		}
	}
}
