/*
 * Writes a server.xml with one Service, one Engine and two Hosts, each holding an AccessLogValve,
 * runs TomcatValve_cf on it and compares both valves' eight values. Each result key chains the
 * element path from Server down to the valve class with ">", naming each level as element:name.
 * Because the two hosts differ only in the host segment, one shared prefix serves both lookups.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TomcatValve_cf reports the access log settings of each Host's valve in
 * <tomcat_home>/conf/server.xml, named by its service, engine, host and class.
 */
class TomcatValve_cfTest {

	@Test
	void reportsTheValvesOfEachHost(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Files.createDirectories(install.resolve("tomcat/conf"));
		// The valves set different attributes, so the expected rows show which positions fall back
		// to "-".
		Files.writeString(install.resolve("tomcat/conf/server.xml"), "<Server port=\"-1\">\n"
				+ " <Service name=\"Catalina\">\n"
				+ "  <Engine name=\"Catalina\" defaultHost=\"localhost\">\n"
				+ "   <Host name=\"localhost\" appBase=\"webapps\">\n"
				+ "    <Valve className=\"org.apache.catalina.valves.AccessLogValve\" directory=\"logs\"\n"
				+ "           prefix=\"localhost_access_log\" suffix=\".txt\" pattern=\"common\" rotatable=\"false\"/>\n"
				+ "   </Host>\n"
				+ "   <Host name=\"shop\" appBase=\"shop\">\n"
				+ "    <Valve className=\"org.apache.catalina.valves.AccessLogValve\" directory=\"/var/log/shop\"\n"
				+ "           prefix=\"access\" fileDateFormat=\"yyyy-MM\"/>\n"
				+ "   </Host>\n"
				+ "  </Engine>\n"
				+ " </Service>\n"
				+ "</Server>\n");
		TomcatValve_cf test = new TomcatValve_cf(new String[] {"-host", "127.0.0.1", "-port", "8080", "-tomcat_home",
				install.resolve("tomcat").toString()});
		assertTrue(test.executeTest(), test.errorMsg);
		assertEquals(2, test.results.size());
		// Service, Engine and Host are each named by their name attribute; the host name and then
		// the valve class complete the key.
		String prefix = "NULL|+Server>Service:Catalina>Engine:Catalina>Host:";
		// Order: directory, pattern, prefix, a value that neither valve sets, suffix, rotatable, a
		// second value that neither valve sets, fileDateFormat.
		assertArrayEquals(new Object[] {"logs", "common", "localhost_access_log", "-", ".txt", "false", "-", "-"},
				((EgResultSet) test.results.get(prefix + "localhost>org.apache.catalina.valves.AccessLogValve")).values);
		// The absolute directory is reported exactly as written. Only directory, prefix and
		// fileDateFormat are set on this valve, so the other five positions are "-".
		assertArrayEquals(new Object[] {"/var/log/shop", "-", "access", "-", "-", "-", "-", "yyyy-MM"},
				((EgResultSet) test.results.get(prefix + "shop>org.apache.catalina.valves.AccessLogValve")).values);
	}
}
