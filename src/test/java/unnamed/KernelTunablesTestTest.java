package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * KernelTunablesTest reads "name usage / setting" lines of kcusage (the stand-in over Linux's limits)
 * for its 12 tunables: current, max (sizes in MB) and use % (-1 each for one not listed); agentless
 * it reports nothing.
 */
class KernelTunablesTestTest {

	@Test
	void reportsUsageOfEachTunable(@TempDir Path install) {
		System.setProperty("eg.install.dir", install.toString());
		KernelTunablesTest test = new KernelTunablesTest(new String[] {"-host", "vm", "-port", "NULL", "-mCount", "36"});
		assertTrue(test.executeTest(), test.errorMsg);
		Object[] v = ((EgResultSet) test.results.get("NULL|+")).values;
		assertEquals(36, v.length);
		for (int i = 0; i < 36; i += 3)
			assertEquals((Double) v[i] / (Double) v[i + 1] * 100, (Double) v[i + 2], 0.01, "tunable " + i / 3);
		// nproc (a count, not a size): the processes running now, this JVM among them
		assertTrue((Double) v[30] >= 1 && (Double) v[30] < (Double) v[31]);

		// a tunable missing from the output leaves the others in their places
		test.command = "kcusage | grep -v '^maxdsiz '";
		assertTrue(test.executeTest(), test.errorMsg);
		v = ((EgResultSet) test.results.get("NULL|+")).values;
		assertEquals(Arrays.asList(-1.0, -1.0, -1.0), Arrays.asList(v).subList(0, 3));
		assertTrue((Double) v[30] >= 1 && (Double) v[30] < (Double) v[31]);

		KernelTunablesTest agentless = new KernelTunablesTest(new String[] {"-host", "vm", "-port", "NULL", "-agentless", "y"});
		assertTrue(agentless.executeTest());
		assertEquals(0, agentless.results.size());
	}
}
