/*
 * Runs OraJobsTest twice on one object over seeded job tables, then passes it to OraJobsTest_DD,
 * which writes the failed jobs to agent/data/OraJobsTest_DD under the install directory. The first
 * run leaves the two largest-run measures at -5. The second run fills them from the runs logged in
 * the last five minutes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OraJobsTest and its DD against the Oracle stand-in: failed, broken and running jobs; the
 * largest CPU and run time of the runs logged in the last measure period (from the second run
 * on); the failed jobs as DD lines.
 */
class OraJobsTestTest {

	@Test
	void reportsJobsAndTheirLongestRunsWithTheFailedOnesAsDd(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (OraStandIn ora = new OraStandIn(dir)) {
			// Jobs 1 and 2 have failures but are not broken, and job 3 is broken, giving the first
			// two measures 2 and 1; the RUNNING scheduler job gives the third.
			ora.sql("insert into dba_jobs (job, log_user, last_date, next_date, failures, broken, what) values"
					+ " (1, 'SCOTT', sysdate - 1, sysdate + 1, 2, 'N', 'stats.gather;'),"
					+ " (2, 'SCOTT', sysdate - 1, sysdate + 1, 1, 'N', 'purge.run;'),"
					+ " (3, 'HR', sysdate - 2, null, 16, 'Y', 'feed.load;'), (4, 'HR', sysdate, sysdate + 1, 0, 'N', 'ok;')",
					"insert into dba_scheduler_jobs (owner, job_name, job_type, next_run_date, state) values"
							+ " ('SCOTT', 'NIGHTLY', 'PLSQL_BLOCK', systimestamp + interval '1' day, 'RUNNING')",
					"insert into dba_scheduler_running_jobs (owner, job_name, session_id, running_instance, elapsed_time, cpu_used)"
							+ " values ('SCOTT', 'NIGHTLY', 77, 1, '+00 00:10:00.000000', '+00 00:00:09.000000')",
					// two runs in the last 5 minutes, one an hour ago
					"insert into dba_scheduler_job_run_details (log_date, owner, job_name, status, run_duration, cpu_used,"
							+ " session_id) values"
							+ " (systimestamp - interval '1' minute, 'SCOTT', 'A', 'SUCCEEDED', '+00 00:02:05.000000', '+00 00:00:07.000000', '81,12'),"
							+ " (systimestamp - interval '2' minute, 'SCOTT', 'B', 'SUCCEEDED', '+00 00:00:30.000000', '+00 00:00:20.000000', '82'),"
							+ " (systimestamp - interval '1' hour, 'SCOTT', 'C', 'FAILED', '+00 01:00:00.000000', '+00 00:30:00.000000', '83')");
			OraJobsTest test = new OraJobsTest(ora.args("-mCount", "5"));
			test.executeTest();
			assertArrayEquals(new double[] {2, 1, 1, -5, -5}, OraStandIn.values(test, "NULL|ORCL+"));
			test.executeTest();
			// 20 is run B's CPU time of 20 seconds, above A's 7, and 125 is A's duration of 2
			// minutes 5 seconds; the hour-old run C, with larger figures, is left out.
			assertArrayEquals(new double[] {2, 1, 1, 20, 125}, OraStandIn.values(test, "NULL|ORCL+"));
			assertEquals(2, test.maxJobCpuTimeDDList.size());

			new OraJobsTest_DD("OraJobsTest").Num_failed_jobs_dd("OraJobsTest", "Num_failed_jobs", "127.0.0.1",
					"127.0.0.1", "" + ora.port, "NULL", "ORCL+", "host", "12/12/2026 10:00:00", "0", test);
			List<String> lines = Files.readAllLines(dir.resolve("agent/data/OraJobsTest_DD"));
			assertEquals(1, lines.size());
			// Field 9 of the DD line, split on $&$, holds the rows split on ~^~; each row starts
			// with owner and job, so job 1 comes first.
			String[] rows = lines.get(0).split("\\$&\\$")[9].split("~\\^~");
			assertEquals(2, rows.length);
			assertTrue(rows[0].startsWith("SCOTT" + EgTest_DD.fieldSep + "1" + EgTest_DD.fieldSep), rows[0]);
		}
	}
}
