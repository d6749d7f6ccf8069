package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PagingTest takes swpot/s from the last sample of "sar -w <duration> 1" (the Solaris-layout sar
 * stand-in); its other four measures are not computed (-5).
 */
class PagingTestTest {

	@Test
	void reportsSwapOutsPerSecond(@TempDir Path install) {
		System.setProperty("eg.install.dir", install.toString());
		// -duration 1 makes the command "sar -w 1 1"; -port NULL because no port is used.
		PagingTest test = new PagingTest(new String[] {"-host", "vm", "-port", "NULL", "-duration", "1"});
		assertTrue(test.executeTest(), test.errorMsg);
		assertEquals(1, test.results.size());
		Object[] v = ((EgResultSet) test.results.get("NULL|+")).values;
		// The swap-out rate depends on the machine, so only a value of at least 0 is checked.
		assertTrue((Double) v[0] >= 0, "" + v[0]);
		// Measures 1 to 4 are -5, not computed.
		assertArrayEquals(new Object[] {-5.0, -5.0, -5.0, -5.0}, Arrays.copyOfRange(v, 1, 5));
	}
}
