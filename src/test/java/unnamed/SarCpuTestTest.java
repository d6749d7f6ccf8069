package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SarCpuTest reads usr/sys/wio/idle from "sar -u" (the Solaris-layout stand-in over sysstat) and
 * takes the run's date and time from sar's output: from today's data file of sysstat's collector,
 * and from the newest data file matching -outFile's pattern; a sample already reported is not
 * reported again.
 */
class SarCpuTestTest {

	@Test
	void reportsCpuFromSarDataFiles(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		// sysstat's collector adds a sample to today's data file, which sar reads when not given one
		Process sa1 = new ProcessBuilder("/usr/lib/sysstat/sa1", "1", "2").start();
		assertEquals(0, sa1.waitFor());
		check(new SarCpuTest(new String[] {"-host", "vm", "-port", "NULL"}), today);

		Path dir = install.resolve("sa");
		dir.toFile().mkdirs();
		// Writes sa12 under dir, which the "sa*" pattern below picks up.
		Process sadc = new ProcessBuilder("/usr/lib/sysstat/sadc", "1", "2", dir.resolve("sa12").toString()).start();
		assertEquals(0, sadc.waitFor());
		SarCpuTest file = new SarCpuTest(new String[] {"-host", "vm", "-port", "NULL", "-outFile", dir + "/sa*"});
		check(file, today);
		// no new sample in the file since the last run: no row
		assertTrue(file.executeTest());
		assertEquals(0, file.results.size());
	}

	static void check(SarCpuTest test, String today) {
		assertTrue(test.executeTest(), test.errorMsg);
		Object[] v = ((EgResultSet) test.results.get("NULL|+")).values;
		double usr = (Double) v[0], sys = (Double) v[1], wio = (Double) v[2], idle = (Double) v[3];
		// The four shares add up to 100, with 5 allowed for sar's rounding.
		assertEquals(100, usr + sys + wio + idle, 5);
		// The fifth measure is exactly 100 minus idle.
		assertEquals(100 - idle, (Double) v[4]);
		// sar's MM/DD/YY day becomes the agent's dd/MM/yyyy
		assertTrue(test.testDateAndTime.matches(today.replace("/", "\\/") + " \\d\\d:\\d\\d:\\d\\d"), test.testDateAndTime);
	}
}
