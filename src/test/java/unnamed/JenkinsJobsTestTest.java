package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.JenkinsStandIn;

/**
 * JenkinsJobsTest reports the builds of the Jenkins stand-in's jobs that are new since its previous
 * run: a job whose recent builds all failed (health score 0) counts them as failures, so a later
 * success is one new success and no new failure; its DD lists the new successful build.
 */
class JenkinsJobsTestTest {

	@Test
	void countsNewBuildsSinceThePreviousRun(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Path data = Files.createDirectories(install.resolve("jenkins"));
		// idle-job is excluded by -excluded_jobs, so only nightly and Summary appear.
		Files.writeString(data.resolve("jobs.csv"), "nightly\nidle-job\n");
		// Durations are in ms: 62000 shows up as 62 s.
		Files.writeString(data.resolve("builds.csv"), "nightly,1,FAILURE,1714521600000,60000,60000,\nnightly,2,FAILURE,1714608000000,62000,60000,\n");
		HttpServer jenkins = JenkinsStandIn.start(0, data.toFile());
		try {
			JenkinsJobsTest test = new JenkinsJobsTest(new String[] {"-host", "127.0.0.1", "-trgtHost", "127.0.0.1", "-port",
					"" + jenkins.getAddress().getPort(), "-username", "admin", "-password", "secret", "-excluded_jobs", "idle-job"});
			test.executeTest();
			// red, score 0, no new builds on the first run, last build failed in 62 s
			assertArrayEquals(new Object[] {2.0, 0.0, 0.0, 0.0, 0.0, 0.0, 62.0, -5.0}, ((EgResultSet) test.results.get("NULL|+nightly")).values);
			assertEquals(2, test.results.size()); // nightly and Summary

			// Appended, so builds 1 and 2 stay: 1 success of the last 3 gives score 33.
			Files.writeString(data.resolve("builds.csv"), "nightly,3,SUCCESS,1714694400000,58000,60000,fixed\n", StandardOpenOption.APPEND);
			test.executeTest();
			// blue, 2 of the last 3 failed: score 33, 1 new build, 1 success, 0 failures
			assertArrayEquals(new Object[] {2.0, 33.0, 1.0, 1.0, 0.0, 1.0, 58.0, -5.0}, ((EgResultSet) test.results.get("NULL|+nightly")).values);
			// Summary reports -5 for the per-job values and sums the new builds: 1 new, 1 success,
			// 0 failures, last duration 58.
			assertArrayEquals(new Object[] {-5.0, -5.0, 1.0, 1.0, 0.0, -5.0, -5.0, 58.0}, ((EgResultSet) test.results.get("NULL|+Summary")).values);

			new JenkinsJobsTest_DD("JenkinsJobsTest").Successful_builds_dd("JenkinsJobsTest", "Successful_builds", "127.0.0.1", "127.0.0.1",
					"8080", "NULL", "+nightly", "vm", "01/05/2024 10:00:00", "0", test);
			// Field 9 of the DD line holds the rows; the separator is quoted since it may hold
			// regex characters.
			String[] row = RedisServer.ddLines(install, "JenkinsJobsTest").get(0)[9].split(java.util.regex.Pattern.quote(EgTest_DD.fieldSep));
			assertArrayEquals(new String[] {"#3", "FreeStyleBuild", "SUCCESS", "58.0", "60.0"}, java.util.Arrays.copyOf(row, 5));
			// The description "fixed" is the row's last field, followed by resultSep.
			assertEquals("fixed" + EgTest_DD.resultSep, row[6]);
		} finally {
			jenkins.stop(0);
		}
	}
}
