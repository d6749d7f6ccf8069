/*
 * Checks RedisClientTest against a private redis-server with three connections, one blocked in
 * BLPOP. It then runs both DD methods and reads the two DD lines they write.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

/**
 * RedisClientTest reports INFO Clients of a private redis-server; its DD lists the clients of
 * CLIENT LIST (Redis 7 prints more fields than the DD reads), idlest first, at most Max_Clients.
 */
class RedisClientTestTest {

	@Test
	void countsClientsAndListsTheBlockedOne(@TempDir Path install) throws Exception {
		RedisServer.measuresIni(install);
		try (RedisServer redis = new RedisServer(install.resolve("redis"))) {
			Jedis blocker = redis.client();
			blocker.clientSetname("blocker");
			// BLPOP with timeout 0 on a missing list blocks until blocker.disconnect() in the
			// finally block ends it, and the thread swallows the exception.
			Thread blpop = new Thread(() -> {
				try {
					blocker.blpop(0, "no-such-list");
				} catch (Exception e) {
				}
			});
			blpop.start();
			// The wait leaves the blocker idle for over a second, so it is the idlest client when
			// the DD lists the idlest first.
			Thread.sleep(1100);
			try (Jedis busy = redis.client()) {
				busy.clientSetname("busy");
				RedisClientTest test = new RedisClientTest(redis.args("-mCount", "5", "-Max_Clients", "1"));
				test.executeTest();
				EgResultSet rs = (EgResultSet) test.results.get("NULL|+");
				assertEquals(3.0, rs.values[0]); // blocker, busy and the test's own connection
				assertEquals(1.0, rs.values[1]);
				assertEquals(10000.0, rs.values[2]);

				RedisClientTest_DD dd = new RedisClientTest_DD("RedisClientTest");
				// The arguments are in the order the DD methods take them; only the measure name
				// in a[1] changes between the two calls.
				String[] a = {"RedisClientTest", "Blocked_clients", "127.0.0.1", "127.0.0.1", "" + redis.port, "NULL", "+", "vm",
						"01/05/2024 10:00:00", "0"};
				dd.Blocked_clients_dd(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], test);
				a[1] = "Connected_clients";
				dd.Connected_clients_dd(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], test);
			} finally {
				blocker.disconnect();
			}
			List<String[]> lines = RedisServer.ddLines(install, "RedisClientTest");
			assertEquals(2, lines.size());
			for (String[] line : lines) {
				// one client (Max_Clients 1), the idlest: the blocked one
				String[] row = line[9].split(java.util.regex.Pattern.quote(EgTest_DD.resultSep))[0].split(java.util.regex.Pattern.quote(EgTest_DD.fieldSep));
				assertEquals(1, line[9].split(java.util.regex.Pattern.quote(EgTest_DD.resultSep)).length);
				assertEquals("blocker", row[1]);
				assertEquals("127.0.0.1", row[2]);
				assertEquals("Waiting in a blocking operation", row[8]);
				assertEquals("blpop", row[18]);
			}
		}
	}
}
