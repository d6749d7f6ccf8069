package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ADServerTest against Debian's slapd publishing a domain's naming context in its root DSE, as
 * Active Directory does: without rootDomainNamingContext it reads defaultNamingContext and that
 * entry (anonymously); a stopped server is unavailable.
 */
class ADServerTestTest {

	@Test
	void readsTheDomainNamingContext(@TempDir Path dir) throws Exception {
		// Every test here points eg.install.dir at its temporary directory before building the
		// class under test.
		System.setProperty("eg.install.dir", dir.toString());
		String[] args;
		// The extra root DSE text publishes defaultNamingContext only, so the test has to fall
		// back to it.
		try (Slapd slapd = new Slapd(dir, "dc=example,dc=test", "defaultNamingContext: dc=example,dc=test\n")) {
			slapd.add("dc=example,dc=test", "objectClass", "dcObject", "objectClass", "organization", "dc", "example",
					"o", "Example");
			args = new String[] {"-host", "127.0.0.1", "-port", "" + slapd.port, "-user", "none", "-password", "none",
					"-domain", "none", "-ConnectTimeout", "2"};
			ADServerTest test = new ADServerTest(args);
			test.executeTest();
			double[] v = OraStandIn.values(test, "NULL|+");
			assertEquals(100, v[0]);
			// The second value changes from run to run, so only its range is checked.
			assertTrue(v[1] >= 0 && v[1] < 2, "" + v[1]);
		}
		// args is kept from inside the try, so this run aims at the same port after slapd has
		// stopped and must give 0 and -1.
		ADServerTest test = new ADServerTest(args);
		test.executeTest();
		assertArrayEquals(new double[] {0, -1}, OraStandIn.values(test, "NULL|+"));
	}
}
