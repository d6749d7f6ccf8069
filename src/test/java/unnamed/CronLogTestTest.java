package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CronLogTest reads the jobs of the crontabs in Debian cron's /var/spool/cron/crontabs and the logs
 * that the cron wrapper writes for them: first run -5, second run marks where each log ends, third
 * run counts the runs logged since (one succeeded, one failed, one still running on its schedule).
 */
class CronLogTestTest {

	/**
	 * The test writes this crontab and deletes it in the finally block, so the run needs write
	 * access to the system spool.
	 */
	static final Path CRONTAB = Path.of("/var/spool/cron/crontabs/egcrontest");

	@Test
	void countsRunsLoggedSinceTheLastRead(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		// the runs below start on this minute and the two before; not across a minute's end
		Calendar now = Calendar.getInstance();
		// From second 55 on, this waits until second 1 of the next minute. At 57 s it sleeps (61 -
		// 57) * 1000 = 4000 ms, so the runs' three minutes all end before now.
		if (now.get(Calendar.SECOND) >= 55)
			Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
		// an environment line (MAILTO=root) is no job
		Files.writeString(CRONTAB, "# the wrapper logs to " + dir + "/\nMAILTO=root\n* * * * * /opt/egjobs/nightly.sh\n");
		try {
			Path log = dir.resolve("nightly.log");
			Files.writeString(log, "# nightly.sh\n");
			CronLogTest test = new CronLogTest(new String[] {"-host", "vm", "-port", "NULL", "-log_File_Path", dir + "/"});
			// The first run reports -5 for all nine measures.
			assertArrayEquals(Collections.nCopies(9, -5.0).toArray(), run(test));
			// The second run only marks where the log ends. The job gets a row, but no runs are
			// counted yet.
			assertArrayEquals(new Object[] {1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, run(test));

			// the runs of the last three fire times (minutes): a success of 1 minute, a failure, and
			// one started this minute
			Calendar m = Calendar.getInstance();
			// Second 0 of the minute two minutes back is the first of the three fire times.
			m.set(Calendar.SECOND, 0);
			m.add(Calendar.MINUTE, -2);
			StringBuffer lines = new StringBuffer();
			// Started at +10 s and completed at +70 s, this run took 60 s: the 1-minute success.
			lines.append(line("Started", m, 10)).append(line("Completed", m, 70)).append(exit(0));
			m.add(Calendar.MINUTE, 1);
			lines.append(line("Started", m, 5)).append(line("Completed", m, 50)).append(exit(2));
			m.add(Calendar.MINUTE, 1);
			lines.append(line("Started", m, 0));
			Files.writeString(log, lines, StandardOpenOption.APPEND);
			// This pushes the modification time 2 s past what the append left, so it cannot equal
			// the time seen at the second run.
			log.toFile().setLastModified(log.toFile().lastModified() + 2000);
			// total, running, success, failed, max running (min), max success (min), average running,
			// average success, pending
			assertArrayEquals(new Object[] {1.0, 1.0, 1.0, 1.0, 0.0, 1.0, 0.0, 1.0, 0.0}, run(test));
		} finally {
			Files.deleteIfExists(CRONTAB);
		}
	}

	static Object[] run(CronLogTest test) {
		assertTrue(test.executeTest(), test.errorMsg);
		// "NULL|+" is the key of the one result row.
		return ((EgResultSet) test.results.get("NULL|+")).values;
	}

	/** A wrapper line, at minute m plus the seconds given. */
	static String line(String what, Calendar m, int seconds) {
		Calendar c = (Calendar) m.clone();
		c.add(Calendar.SECOND, seconds);
		// Locale.US keeps day and month names in English, in the wrapper's date layout.
		String at = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).format(c.getTime());
		return what + " Wrapper script - /opt/egjobs/nightly.sh - at " + at + " - nightly\n";
	}

	static String exit(int code) {
		return "Exit Code for - /opt/egjobs/nightly.sh is - " + code + " - nightly\n";
	}
}
