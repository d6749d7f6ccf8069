/*
 * Holds two tests. The first writes a domain config with two xml-registry elements, starts
 * stubs.WebLogicStandIn on a free port with that domain, user and password, and runs
 * WLXMLRegistry_cf three times: with the plain password, with -encryptPass true, and with a wrong
 * password. The second copies the repository's java binary into a temporary jre/bin and selects
 * the jar route with -useWarFile no. It then expects configError, no rows and a specific line in
 * agent/logs/error_log.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WLXMLRegistry_cf reads the XML registry of a WebLogic domain through the monitoring page of the
 * WebLogic stand-in (stubs.WebLogicStandIn, answering from the domain's config.xml): one row of
 * eight values per registry, WebLogic's defaults where the domain sets none, also with an encrypted password;
 * a refused login is a configuration error. A weblogic.jar run that fails is logged and gives no rows.
 */
class WLXMLRegistry_cfTest {

	@Test
	void reportsTheXmlRegistry(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Files.createDirectories(install.resolve("domain/config"));
		// Reg sets three elements; Batch sets only its name, so its values come from defaults.
		Files.writeString(install.resolve("domain/config/config.xml"), "<domain><name>d</name><xml-registry>"
				+ "<name>Reg</name><document-builder-factory>a.DBF</document-builder-factory>"
				+ "<transformer-factory>a.TF</transformer-factory><when-to-cache>cache-never</when-to-cache>"
				+ "</xml-registry><xml-registry><name>Batch</name></xml-registry></domain>");
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed so the server can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Arguments are the port, the domain folder and the one user and password pair the server
		// accepts.
		stubs.WebLogicStandIn.main(new String[] {"" + port, install.resolve("domain").toString(), "weblogic", "welcome1"});

		WLXMLRegistry_cf test = new WLXMLRegistry_cf(new String[] {"-host", "127.0.0.1", "-port", "" + port,
				"-trgtHost", "127.0.0.1", "-user", "weblogic", "-password", "welcome1"});
		assertTrue(test.executeTest(), test.errorMsg);
		assertFalse(test.configError);
		// One row per xml-registry element.
		assertEquals(2, test.results.size());
		// Only Reg's row is compared; unset positions read "-" and the last value is "false".
		assertArrayEquals(new Object[] {"Reg", "a.DBF", "-", "a.TF", "-", "-", "cache-never", "false"},
				((EgResultSet) test.results.get("NULL|+")).values);

		// With -encryptPass true and the same password, both rows still come back.
		test = new WLXMLRegistry_cf(new String[] {"-host", "127.0.0.1", "-port", "" + port, "-trgtHost", "127.0.0.1",
				"-user", "weblogic", "-password", "welcome1", "-encryptPass", "true"});
		assertTrue(test.executeTest(), test.errorMsg);
		assertEquals(2, test.results.size());

		// A refused login sets configError and yields no rows; the return value is not checked.
		test = new WLXMLRegistry_cf(new String[] {"-host", "127.0.0.1", "-port", "" + port, "-trgtHost", "127.0.0.1",
				"-user", "weblogic", "-password", "wrong"});
		test.executeTest();
		assertTrue(test.configError);
		assertTrue(test.results.isEmpty());
	}

	@Test
	void failedWeblogicJarRunIsLoggedAndGivesNoRows(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		// The repository's install folder sits one level above basedir, or above user.dir when
		// basedir is unset.
		Path repoInstall = new File(System.getProperty("basedir", System.getProperty("user.dir")), "../install").toPath();
		Files.createDirectories(install.resolve("jre/bin"));
		// The copy is made without COPY_ATTRIBUTES, so the execute bit is set explicitly
		// afterwards.
		Files.copy(repoInstall.resolve("jre/bin/java"), install.resolve("jre/bin/java"));
		install.resolve("jre/bin/java").toFile().setExecutable(true);

		// Nothing in this test starts a server on 7001; weblogicJarLocation points at the
		// temporary install.
		WLXMLRegistry_cf test = new WLXMLRegistry_cf(new String[] {"-host", "127.0.0.1", "-port", "7001", "-trgtHost",
				"127.0.0.1", "-user", "weblogic", "-password", "welcome1", "-useWarFile", "no", "-weblogicJarLocation",
				install.toString()});
		test.executeTest();
		assertTrue(test.configError);
		assertTrue(test.results.isEmpty());
		String log = Files.readString(install.resolve("agent/logs/error_log"));
		// The logged line names the t3 URL built from trgtHost and port, and the exit status of
		// the failed run.
		assertTrue(log.contains("WLCommandExecute: getWLXMLRegistry_cf against t3://127.0.0.1:7001 failed (exit status 1)"), log);
	}
}
