package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OraDgStatsTest against the Oracle stand-in: the lags of a standby in minutes (seconds left
 * out) and its estimated startup time; a primary reports nothing.
 */
class OraDgStatsTestTest {

	@Test
	void reportsTheLagsOfAStandbyOnly(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (OraStandIn ora = new OraStandIn(dir)) {
			ora.sql("insert into v$dataguard_stats (name, value) values ('apply lag', '+00 00:05:00'),"
					+ " ('transport lag', '+01 02:03:40'), ('apply finish time', '+00 00:00:30.000'),"
					+ " ('estimated startup time', '12')");
			OraDgStatsTest test = new OraDgStatsTest(ora.args());
			test.executeTest();
			assertEquals(0, test.results.size());

			ora.sql("update v$database set database_role = 'PHYSICAL STANDBY', open_mode = 'READ ONLY WITH APPLY'");
			test = new OraDgStatsTest(ora.args());
			test.executeTest();
			assertArrayEquals(new double[] {5, 1440 + 120 + 3, 0, 12}, OraStandIn.values(test, "NULL|ORCL+"));
		}
	}
}
