package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;

/**
 * RedisSlowLogTest reports, per command, the slow log entries of a private redis-server (which logs
 * every command here) that are new since its previous run, also beside another server's test; its DD lists their
 * arguments.
 */
class RedisSlowLogTestTest {

	@Test
	void reportsNewSlowCommands(@TempDir Path install) throws Exception {
		RedisServer.measuresIni(install);
		// A threshold of 0 logs every command.
		try (RedisServer redis = new RedisServer(install.resolve("redis"), "--slowlog-log-slower-than", "0");
				Jedis j = redis.client()) {
			j.set("k1", "v");
			j.get("k1");
			j.get("k2");
			RedisSlowLogTest test = new RedisSlowLogTest(redis.args("-mCount", "2"));
			test.executeTest();
			// Two GETs (k1, k2) and one SET.
			assertEquals(2.0, ((EgResultSet) test.results.get("NULL|+GET")).values[0]);
			assertEquals(1.0, ((EgResultSet) test.results.get("NULL|+SET")).values[0]);
			// the oldest entry, the server's start-up ping, is new on the first run
			assertEquals(1.0, ((EgResultSet) test.results.get("NULL|+PING")).values[0]);

			RedisSlowLogTest_DD dd = new RedisSlowLogTest_DD("RedisSlowLogTest");
			// "+GET" limits the DD to the GET entries.
			dd.Slow_log_command_execution_dd("RedisSlowLogTest", "Slow_log_command_execution", "127.0.0.1", "127.0.0.1",
					"" + redis.port, "NULL", "+GET", "vm", "01/05/2024 10:00:00", "0", test);
			String[] rows = RedisServer.ddLines(install, "RedisSlowLogTest").get(0)[9].split(java.util.regex.Pattern.quote(EgTest_DD.resultSep));
			// Both GET entries, k1 and k2.
			assertEquals(2, rows.length);
			String f = EgTest_DD.fieldSep;
			// start time, duration, arguments; newest first
			assertTrue(rows[0].endsWith(f + " k2" + f), rows[0]);
			assertTrue(rows[1].endsWith(f + " k1" + f), rows[1]);

			// only what entered the log since
			j.get("k3");
			// Only GET k3 is new; the SET is not, so there is no SET row.
			test.executeTest();
			assertEquals(1.0, ((EgResultSet) test.results.get("NULL|+GET")).values[0]);
			assertNull(test.results.get("NULL|+SET"));

			// a server started later has the lower uptime, which is no restart of the first one's
			Thread.sleep(1200);
			// Started after the 1.2 s sleep, so its uptime is lower than the first server's.
			try (RedisServer other = new RedisServer(install.resolve("redis2"), "--slowlog-log-slower-than", "0");
					Jedis o = other.client()) {
				o.get("k4");
				RedisSlowLogTest otherTest = new RedisSlowLogTest(other.args("-mCount", "2"));
				otherTest.executeTest();
				// The first server's test runs between the other's two runs.
				test.executeTest();
				otherTest.executeTest();
				// k4 was reported on the other's first run, so its second run has no new GET.
				assertNull(otherTest.results.get("NULL|+GET"));
			}
		}
	}
}
