package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WLXMLRegistry_cf reads the XML registry of a WebLogic domain through the monitoring page of the
 * WebLogic stand-in (stubs.WebLogicStandIn, answering from the domain's config.xml): one row of
 * eight values per registry, WebLogic's defaults where the domain sets none; a refused login is a
 * configuration error.
 */
class WLXMLRegistry_cfTest {

	@Test
	void reportsTheXmlRegistry(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Files.createDirectories(install.resolve("domain/config"));
		Files.writeString(install.resolve("domain/config/config.xml"), "<domain><name>d</name><xml-registry>"
				+ "<name>Reg</name><document-builder-factory>a.DBF</document-builder-factory>"
				+ "<transformer-factory>a.TF</transformer-factory><when-to-cache>cache-never</when-to-cache>"
				+ "</xml-registry><xml-registry><name>Batch</name></xml-registry></domain>");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		stubs.WebLogicStandIn.main(new String[] {"" + port, install.resolve("domain").toString(), "weblogic", "welcome1"});

		WLXMLRegistry_cf test = new WLXMLRegistry_cf(new String[] {"-host", "127.0.0.1", "-port", "" + port,
				"-trgtHost", "127.0.0.1", "-user", "weblogic", "-password", "welcome1"});
		assertTrue(test.executeTest(), test.errorMsg);
		assertFalse(test.configError);
		assertEquals(2, test.results.size());
		assertArrayEquals(new Object[] {"Reg", "a.DBF", "-", "a.TF", "-", "-", "cache-never", "false"},
				((EgResultSet) test.results.get("NULL|+")).values);

		test = new WLXMLRegistry_cf(new String[] {"-host", "127.0.0.1", "-port", "" + port, "-trgtHost", "127.0.0.1",
				"-user", "weblogic", "-password", "wrong"});
		test.executeTest();
		assertTrue(test.configError);
		assertTrue(test.results.isEmpty());
	}
}
