package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

/**
 * RedisClientLgTest reports the clients of a private redis-server older than Max_Client_Age: the
 * oldest Max_Clients of them, not the idlest.
 */
class RedisClientLgTestTest {

	@Test
	void reportsTheOldestClients(@TempDir Path install) throws Exception {
		RedisServer.measuresIni(install);
		try (RedisServer redis = new RedisServer(install.resolve("redis"));
				Jedis old = redis.client();
				Jedis idle = redis.client()) {
			old.clientSetname("old");
			// Sleeps past a second so the ages differ by whole seconds.
			Thread.sleep(1100);
			idle.clientSetname("idle");
			Thread.sleep(1100);
			// The ping resets old's idle time, so the order by age and the order by idleness
			// differ.
			old.ping();
			// old: age 2, idle 0; idle: age 1, idle 1; the test's own connection: age 0
			RedisClientLgTest test = new RedisClientLgTest(redis.args("-mCount", "14", "-Max_Clients", "1", "-Max_Client_Age", "0"));
			test.executeTest();
			assertEquals(1, test.results.size());
			// A named client is keyed as ip:name.
			EgResultSet rs = (EgResultSet) test.results.get("NULL|+127.0.0.1:old");
			assertNotNull(rs);
			// Field 2 is the client's port, the local port of old's socket.
			assertEquals((double) old.getClient().getSocket().getLocalPort(), rs.values[2]);
			assertEquals(0.0, rs.values[4]); // db
			assertTrue((Double) rs.values[5] >= 2.0); // age
		}
	}
}
