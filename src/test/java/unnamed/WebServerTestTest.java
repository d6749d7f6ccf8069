package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebServerTest finds the web adapter (stand-in) by its Listen line, attaches its shared memory
 * through libeg_reptr_total and turns the server's counters of each period into rates and
 * percentages; when the adapter is gone it says so.
 */
class WebServerTestTest {

	@Test
	void measuresTheServersTrafficUntilTheAdapterGoes(@TempDir Path install) throws Exception {
		// spaces after the commas, as Apache's Listen lists may have
		WebAdapter adapter = new WebAdapter(install, "127.0.0.1:8080, *:80");
		WebServerTest test = new WebServerTest(new String[] {"-host", "localhost", "-port", "80", "-period", "60",
				"-hostIp", "127.0.0.1"});
		try {
			// the first run attaches and starts the counting
			assertTrue(test.executeTest(), test.errorMsg);
			// The first run only attaches, so it has no rows.
			assertTrue(test.results.isEmpty());
			// The file found is the one the adapter created.
			assertEquals(adapter.file.toString(), ((WebAdapterTest) test).fileName);

			// Four requests of 100 bytes in each: statuses 200, 302, 404, 503, with keep-alive
			// counts 0, 1, 0, 1.
			adapter.send("localhost localhost 0 + 200 100 3072 1000 /", "localhost localhost 1 + 302 100 1024 1000 /a",
					"localhost localhost 0 X 404 100 0 1000 /b", "localhost localhost 1 + 503 100 0 1000 /c");
			assertTrue(test.executeTest(), test.errorMsg);
			Object[] v = ((EgResultSet) test.results.get("NULL|+")).values;
			double secs = test.timeSinceLastTest;
			// Values are per second, so multiplying by the seconds since the last run gives
			// counts. Two lines have keep-alive count 0.
			assertEquals(2.0, (Double) v[0] * secs, 1e-6);
			assertEquals(4.0, (Double) v[1] * secs, 1e-6);
			assertEquals(4.0, (Double) v[2] * secs, 1e-6);
			// 4 × 100 bytes in = 400/1024 KB.
			assertEquals(400.0 / 1024, (Double) v[3] * secs, 1e-6);
			// Two of the four requests.
			assertEquals(50.0, v[4]);
			assertEquals(25.0, v[5]);
			assertEquals(25.0, v[6]);
			// Each status is one request in four, so each shows 25 %.
			assertEquals(25.0, v[7]);
			assertEquals(25.0, v[8]);
			assertEquals(-5.0, v[9]);

			// a period without requests
			Thread.sleep(20);
			assertTrue(test.executeTest());
			v = ((EgResultSet) test.results.get("NULL|+")).values;
			// With no requests, rates and percentages come out 0, not NaN.
			assertEquals(0.0, v[1]);
			assertEquals(0.0, v[4]);
		} finally {
			adapter.stop();
		}
		assertFalse(Files.exists(adapter.file));
		// The adapter has stopped and removed its file, so the run fails with this message.
		assertFalse(test.executeTest());
		assertEquals("WebAdapterData file could not be opened for localhost:80", test.errorMsg);
		test.stopTest();
	}

	@Test
	void takesOnlyTheAdapterThatListensOnItsPort(@TempDir Path install) throws Exception {
		WebAdapter adapter = new WebAdapter(install, "*:8081");
		WebServerTest test = new WebServerTest(new String[] {"-host", "localhost", "-port", "80", "-period", "60",
				"-hostIp", "127.0.0.1"});
		try {
			// The adapter listens only on 8081, so the test for port 80 finds no file.
			assertFalse(test.searchFiles());
			assertFalse(test.executeTest());
		} finally {
			adapter.stop();
			test.stopTest();
		}
	}
}
