package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TomcatServletTest against Debian's tomcat10 as .ci/run starts it (HTTP on 127.0.0.1:8080,
 * remote JMX on 9010, the egtomcat stand-in pages deployed): over JMX and through the JSP page,
 * the first run gives -1 (no earlier sample), the next the requests and errors of the period,
 * times in seconds.
 */
class TomcatServletTestTest {

	@Test
	void countsTheRequestsOfThePeriodOverJmx(@TempDir Path install) throws Exception {
		measure(install, "no");
	}

	@Test
	void countsTheRequestsOfThePeriodThroughTheMonitoringPage(@TempDir Path install) throws Exception {
		measure(install, "yes");
	}

	private void measure(Path install, String mode) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		TomcatServletTest test = new TomcatServletTest(new String[] {"-host", "127.0.0.1", "-port", "8080",
				"-measurement_mode", mode, "-jmx_remote_port", "9010"});
		// The first run has no earlier sample, so the request count is -1.
		assertTrue(test.executeTest(), test.errorMsg);
		Object[] v = ((EgResultSet) test.results.get("NULL|+default")).values;
		assertEquals(5, v.length);
		assertEquals(-1.0, v[0]);

		// the default servlets of two web modules: one page, one missing page
		assertEquals(200, get("/"));
		assertEquals(404, get("/egtomcat/missing.html"));
		assertTrue(test.executeTest(), test.errorMsg);
		v = ((EgResultSet) test.results.get("NULL|+default")).values;
		assertTrue((Double) v[0] >= 1, "requests " + v[0]);
		assertTrue((Double) v[1] >= 0 && (Double) v[1] < 5, "average time " + v[1]);
		// Times are in seconds, so a local request stays well under 60.
		assertTrue((Double) v[2] < 60, "max time in seconds " + v[2]);
		// Errors (here the 404) can never exceed the requests of the period.
		assertTrue((Double) v[4] >= 0 && (Double) v[4] <= (Double) v[0], "errors " + v[4]);
	}

	static int get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
		int code = con.getResponseCode();
		con.disconnect();
		return code;
	}
}
