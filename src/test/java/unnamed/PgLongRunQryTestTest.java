package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PgLongRunQryTest against Debian's PostgreSQL (started by .ci/run with the login egmon/egmon,
 * a member of pg_monitor, owning the database egtest): a query running for longer than
 * elapsed_time is counted in its database and listed with its elapsed seconds; an excluded
 * database is not reported.
 */
class PgLongRunQryTestTest {

	@Test
	void countsQueriesRunningLongerThanTheThreshold(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		// A separate session, whose query is the long-running one.
		Connection busy = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/egtest", "egmon", "egmon");
		Thread sleeper = new Thread(() -> {
			try {
				// pg_sleep(4) runs for 4 s; the exception is swallowed so the thread just ends.
				busy.createStatement().execute("select pg_sleep(4)");
			} catch (Exception e) {
			}
		});
		sleeper.start();
		try {
			// By now the query has run about 2 s, past the 1 s threshold.
			Thread.sleep(2000);
			PgLongRunQryTest test = new PgLongRunQryTest(new String[] {"-host", "127.0.0.1", "-port", "5432",
					"-username", "egmon", "-password", "egmon", "-dbName", "egtest", "-ssl", "false",
					"-elapsed_time", "1", "-exclude_db", "postgres"});
			test.executeTest();
			// postgres is excluded, so there is no row for it.
			assertNull(test.results.get("NULL|+postgres"));
			double count = OraStandIn.values(test, "NULL|+egtest")[0];
			ArrayList lines = (ArrayList) test.ddHash.get("egtest");
			// One detail line for each query counted in egtest.
			assertEquals(count, lines.size());
			String sleeping = null;
			for (Object line : lines)
				if (((String) line).contains("pg_sleep(4)"))
					sleeping = (String) line;
			// database id, user, pid, user id, query, waiting, elapsed seconds, ...
			String[] f = sleeping.split(Pattern.quote(EgTest_DD.fieldSep));
			assertEquals("egmon", f[1]);
			// About 2 s elapsed; the upper bound leaves room for a slow host.
			assertTrue(Double.parseDouble(f[6]) >= 1.5 && Double.parseDouble(f[6]) < 60, f[6]);
			// an hour's threshold (past the int range in microseconds) counts none of them
			test = new PgLongRunQryTest(new String[] {"-host", "127.0.0.1", "-port", "5432",
					"-username", "egmon", "-password", "egmon", "-dbName", "egtest", "-ssl", "false",
					"-elapsed_time", "3600", "-exclude_db", "postgres"});
			test.executeTest();
			// The database still has a row, now counting 0.
			assertEquals(0.0, OraStandIn.values(test, "NULL|+egtest")[0]);
		} finally {
			// Waits out the rest of the 4 s sleep before closing its connection.
			sleeper.join();
			busy.close();
		}
	}
}
