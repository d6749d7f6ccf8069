/*
 * Writes two login records through Logins and runs TotalUserCountTest with an authorized-user
 * list. The same test object is then passed to both DD methods, and the lines they append to
 * agent/data/TotalUserCountTest_DD are split and compared. The bytes that Logins.write returns are
 * handed back to Logins.restore in the finally block, so the login records are put back even when
 * an assertion fails.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TotalUserCountTest counts the logins that the real `who` lists (two written by Logins), and its _DD writes the
 * DD lines of the agent's data file.
 */
class TotalUserCountTestTest {

	@Test
	void countsLoginsAndWritesDDLines(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		byte[] saved = Logins.write("alice", "10.0.0.5", "bob", "build.example");
		try {
			TotalUserCountTest test = new TotalUserCountTest(new String[] {"-host", "vm", "-port", "NULL",
					"-authorized_users", "alice, carol", "-report_dd_total_users", "true"});
			assertTrue(test.executeTest());
			assertEquals(1, test.results.size());
			EgResultSet rs = (EgResultSet) test.results.get("NULL|+");
			// Two logins in total and one unauthorized (bob).
			assertArrayEquals(new Object[] {2.0, 1.0}, rs.values);

			TotalUserCountTest_DD dd = new TotalUserCountTest_DD("TotalUserCountTest");
			// Arguments are test, measure, target, reporter, then five more fields and the DD
			// payload; the written line leaves out the target "tgt".
			String[] a = {"TotalUserCountTest", "Total_users", "tgt", "rpt", "NULL", "NULL", "+", "vm", "01/05/2024 10:00:00", "0"};
			dd.Total_users_dd(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], test);
			a[1] = "Unauth_users";
			dd.Unauth_users_dd(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], test);

			List<String> lines = Files.readAllLines(install.resolve("agent/data/TotalUserCountTest_DD"));
			assertEquals(2, lines.size());
			String f = EgTest_DD.fieldSep, r = EgTest_DD.resultSep;
			// Splitting with limit -1 keeps empty trailing fields. Each DD row is user, fieldSep,
			// host, and every row, the last included, ends with resultSep.
			assertArrayEquals(new String[] {"TotalUserCountTest", "Total_users", "rpt", "NULL", "NULL", "+", "vm",
					"01/05/2024 10:00:00", "0", "alice" + f + "10.0.0.5" + r + "bob" + f + "build.example" + r},
					lines.get(0).split(Pattern.quote("$&$"), -1));
			// Only bob's row appears, since alice is in the authorized list.
			assertArrayEquals(new String[] {"TotalUserCountTest", "Unauth_users", "rpt", "NULL", "NULL", "+", "vm",
					"01/05/2024 10:00:00", "0", "bob" + f + "build.example" + r},
					lines.get(1).split(Pattern.quote("$&$"), -1));
		} finally {
			Logins.restore(saved);
		}
	}
}
