/*
 * Writes a users file with one role and two users into a temporary install tree, runs
 * TomcatUsers_cf on it and checks the row stored under each user name. A second instance points
 * tomcat_home at a folder that is never created and expects an empty result map.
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
 * TomcatUsers_cf reports each user of <tomcat_home>/conf/tomcat-users.xml by name with its full
 * name, groups and roles ("-" for what the user does not set); without the file, no rows.
 */
class TomcatUsers_cfTest {

	@Test
	void reportsEachUserOfTheUsersFile(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Files.createDirectories(install.resolve("tomcat/conf"));
		Files.writeString(install.resolve("tomcat/conf/tomcat-users.xml"),
				"<tomcat-users xmlns=\"http://tomcat.apache.org/xml\" version=\"1.0\">\n"
						+ "  <role rolename=\"manager-gui\"/>\n"
						+ "  <user username=\"admin\" password=\"x\" roles=\"manager-gui,admin-gui\" fullName=\"The Admin\"/>\n"
						+ "  <user username=\"bob\" password=\"y\" groups=\"staff\"/>\n"
						+ "</tomcat-users>\n");
		TomcatUsers_cf test = new TomcatUsers_cf(new String[] {"-host", "127.0.0.1", "-port", "8080", "-tomcat_home",
				install.resolve("tomcat").toString()});
		assertTrue(test.executeTest(), test.errorMsg);
		// The role element yields no row: the file has one role and two user elements, and exactly
		// two results come back.
		assertEquals(2, test.results.size());
		// Values are ordered full name, groups, roles; admin sets no groups attribute, so the
		// middle value is "-".
		assertArrayEquals(new Object[] {"The Admin", "-", "manager-gui,admin-gui"},
				((EgResultSet) test.results.get("NULL|+admin")).values);
		assertArrayEquals(new Object[] {"-", "staff", "-"}, ((EgResultSet) test.results.get("NULL|+bob")).values);

		// The "none" folder is never created, so no users file can be found under it.
		test = new TomcatUsers_cf(new String[] {"-host", "127.0.0.1", "-port", "8080", "-tomcat_home",
				install.resolve("none").toString()});
		// The return value is not checked here; only the empty result map is asserted.
		test.executeTest();
		assertTrue(test.results.isEmpty());
	}
}
