package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TomcatThreadTest against Debian's tomcat10 as .ci/run starts it (HTTP on 127.0.0.1:8080,
 * remote JMX on 9010, the egtomcat stand-in pages deployed): the HTTP connector's thread pool
 * over JMX and through the JSP page, with the busy percentage as sixth measure when six are
 * asked for; maxSpareThreads, which Tomcat 10 no longer has, is -5.
 */
class TomcatThreadTestTest {

	@Test
	void reportsTheConnectorsThreadPool(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		String[] modes = {"no", "yes"};
		for (int i = 0; i < modes.length; i++) {
			TomcatThreadTest test = new TomcatThreadTest(new String[] {"-host", "127.0.0.1", "-port", "8080",
					"-measurement_mode", modes[i], "-jmx_remote_port", "9010", "-mCount", "" + (5 + i)});
			assertTrue(test.executeTest(), test.errorMsg);
			Object[] v = ((EgResultSet) test.results.get("NULL|+\"http-nio-8080\"")).values;
			assertEquals(5 + i, v.length);
			assertEquals(200.0, v[2]);
			// -5 stands for maxSpareThreads, which Tomcat 10 no longer has.
			assertEquals(-5.0, v[3]);
			assertTrue((Double) v[1] <= (Double) v[0]);
			if (i == 1)
				assertEquals((Double) v[1] / 2, (Double) v[5], 1e-9);
		}
	}
}
