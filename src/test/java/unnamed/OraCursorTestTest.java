package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OraCursorTest against the Oracle stand-in: open cursors and their share of the limit
 * (open_cursors per user session); a mounted Data Guard standby is not queried.
 */
class OraCursorTestTest {

	@Test
	void reportsOpenCursorsAndTheirShareOfTheLimit(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (OraStandIn ora = new OraStandIn(dir)) {
			// Session 4 has no user name and is left out, while the inactive session counts. The
			// reported 6 follows the v$open_cursor rows, not the 999 of v$sysstat.
			ora.sql("insert into v$parameter (name, value) values ('open_cursors', '300')",
					"insert into v$sysstat (name, value) values ('opened cursors current', 999)",
					"insert into v$open_cursor (sid, user_name) select x, 'SCOTT' from system_range(1, 6)",
					"insert into v$session (sid, username, status) values (1, 'SCOTT', 'ACTIVE'), (2, 'SCOTT', 'INACTIVE'),"
							+ " (3, 'HR', 'ACTIVE'), (4, null, 'ACTIVE')");
			OraCursorTest test = new OraCursorTest(ora.args());
			test.executeTest();
			// 6 cursors, 6 * 100 / (300 * 3 user sessions)
			assertArrayEquals(new double[] {6, 600.0 / 900}, OraStandIn.values(test, "NULL|ORCL+"), 1e-9);

			// A mounted physical standby is not queried, so no row results.
			ora.sql("update v$database set database_role = 'PHYSICAL STANDBY', open_mode = 'MOUNTED'");
			test = new OraCursorTest(ora.args());
			test.executeTest();
			assertEquals(0, test.results.size());
		}
	}
}
