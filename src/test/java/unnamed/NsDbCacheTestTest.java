package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Path;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NsDbCacheTest against a directory server's cache monitor entry (cn=monitor,cn=ldbm) in Debian's
 * slapd, read through EgLdap in a child JVM: -1 on the first run, then the hit ratio and the page
 * rates of the counters' growth, bound or not (a password holding "$$"); -1 when the server is gone.
 */
class NsDbCacheTestTest {

	@Test
	void reportsTheCacheHitRatioAndPageRates(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		NsDbCacheTest test;
		try (Slapd slapd = new Slapd(dir, "cn=ldbm", "")) {
			slapd.add("cn=ldbm", "objectClass", "applicationProcess", "cn", "ldbm");
			slapd.add("cn=monitor,cn=ldbm", "objectClass", "nsDbCacheMonitor", "cn", "monitor", "dbcachehits", "100",
					"dbcachetries", "200", "dbcachepagein", "10", "dbcachepageout", "4");
			test = new NsDbCacheTest(new String[] {"-host", "127.0.0.1", "-port", "" + slapd.port,
					"-distinguishedname", "none", "-password", "none"});
			test.executeTest();
			assertArrayEquals(new double[] {-1, -1, -1}, OraStandIn.values(test, "NULL|+"));
			// bound as a user whose password the shell would have changed
			slapd.add("cn=egmon,cn=ldbm", "objectClass", "organizationalRole", "objectClass", "simpleSecurityObject",
					"cn", "egmon", "userPassword", "pa$$word");
			NsDbCacheTest bound = new NsDbCacheTest(new String[] {"-host", "127.0.0.1", "-port", "" + slapd.port,
					"-distinguishedname", "cn=egmon,cn=ldbm", "-password", "pa$$word"});
			bound.executeTest();

			DirContext ctx = slapd.admin();
			ctx.modifyAttributes("cn=monitor,cn=ldbm", new ModificationItem[] {
					new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("dbcachehits", "130")),
					new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("dbcachetries", "240")),
					new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("dbcachepagein", "30"))});
			ctx.close();
			test.executeTest();
			double t = test.timeSinceLastTest;
			assertArrayEquals(new double[] {75, 20 / t, 0}, OraStandIn.values(test, "NULL|+"), 1e-9);
			bound.executeTest();
			assertArrayEquals(new double[] {75, 20 / bound.timeSinceLastTest, 0}, OraStandIn.values(bound, "NULL|+"), 1e-9);
		}
		test.executeTest();
		assertArrayEquals(new double[] {-1, -1, -1}, OraStandIn.values(test, "NULL|+"));
	}
}
