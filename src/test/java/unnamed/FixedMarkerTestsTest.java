/*
 * Builds each named test class by reflection with one shared set of arguments, runs it, and checks
 * how many result rows it reports; three config classes are also checked for the marker values in
 * their single row, then run again with agentless set, where they must report no rows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dynamic-info and config tests, built as GenericTester builds them: the dynamic-info ones
 * report no rows (their data comes from elsewhere; the event-log ones report on -info), the
 * config ones report "##NA##" markers, and nothing when agentless.
 */
class FixedMarkerTestsTest {

	/**
	 * The info value is padded with spaces, yet the sid assertions below expect plain
	 * "Application", so the run trims it.
	 */
	static final String[] ARGS = {"-host", "vm", "-port", "NULL", "-info", " Application "};

	static EgTest run(String name, String... extra) throws Exception {
		String[] args = new String[ARGS.length + extra.length];
		System.arraycopy(ARGS, 0, args, 0, ARGS.length);
		System.arraycopy(extra, 0, args, ARGS.length, extra.length);
		// The cast to Object makes newInstance pass the whole array as the constructor's single
		// String[] argument, instead of spreading it as varargs.
		EgTest test = (EgTest) Class.forName("unnamed." + name).getConstructor(String[].class).newInstance((Object) args);
		assertTrue(test.executeTest(), name + ": " + test.errorMsg);
		return test;
	}

	@Test
	void reportWhatTheirCodeImplies(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		String[] noRows = {"AppEvtLogTest", "SecurityLogTest", "AppEvtTest", "WbWinServiceTest", "BufferCacheTest",
				"PageFileTest", "TopConverTest"};
		for (String name : noRows)
			assertEquals(0, run(name).results.size(), name);
		assertEquals("Application", run("AppEvtLogTest").sid);
		assertEquals("Application", run("SecurityLogTest").sid);

		// The expected rows for the three config classes: 2, 8 and 4 copies of the marker.
		Object[] na2 = Collections.nCopies(2, "##NA##").toArray(), na4 = Collections.nCopies(4, "##NA##").toArray(),
				na8 = Collections.nCopies(8, "##NA##").toArray();
		// Unlike the other two config classes, this row's descriptor is the marker itself, not
		// empty.
		assertArrayEquals(na2, ((EgResultSet) run("PageFile_cf").results.get("NULL|+##NA##")).values);
		assertArrayEquals(na8, ((EgResultSet) run("IPCSemaphores_cf").results.get("NULL|+")).values);
		assertArrayEquals(na4, ((EgResultSet) run("IPCSharedMemory_cf").results.get("NULL|+")).values);
		for (String name : new String[] {"PageFile_cf", "IPCSemaphores_cf", "IPCSharedMemory_cf"})
			assertEquals(0, run(name, "-agentless", "y").results.size(), name);
	}
}
