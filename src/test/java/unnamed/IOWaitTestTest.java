package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IOWaitTest takes %wio from the last line of "sar -u <duration> 1" (sar: the Solaris-layout
 * stand-in over sysstat, stubs/bin on the PATH).
 */
class IOWaitTestTest {

	@Test
	void reportsIOWaitPercent(@TempDir Path install) {
		System.setProperty("eg.install.dir", install.toString());
		// -duration 1 makes sar sample for about one second.
		IOWaitTest test = new IOWaitTest(new String[] {"-host", "vm", "-port", "NULL", "-duration", "1"});
		assertTrue(test.executeTest(), test.errorMsg);
		Object[] v = ((EgResultSet) test.results.get("NULL|+")).values;
		assertEquals(1, v.length);
		// The value depends on current load, so only its range as a percent is checked.
		assertTrue((Double) v[0] >= 0 && (Double) v[0] <= 100, "" + v[0]);
	}
}
