package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebSiteTest sends the sites that the topology (agent/config/eg_agentTopo.ini) gives its web
 * server to the web adapter (stand-in) through libeg_reptr_site, and reports each site's
 * requests, found by the site's name or an alias, as one row; a site of another server is left
 * out.
 */
class WebSiteTestTest {

	@Test
	void measuresEachSiteOfTheServer(@TempDir Path install) throws Exception {
		WebAdapter adapter = new WebAdapter(install, "*:80, 8080");
		Files.write(install.resolve("agent/config/eg_agentTopo.ini"), Arrays.asList("[WEB_SITES]",
				"www.shop.test=web1:80", "www.blog.test=web2:80,web1:80", "www.other.test=web2:80",
				"[SITE_ALIASES]", "www.shop.test=shop.test"));
		WebSiteTest test = new WebSiteTest(new String[] {"-host", "localhost", "-port", "80", "-rptName", "web1",
				"-period", "60", "-hostIp", "127.0.0.1"});
		test.reportingNames.add("web1");
		try {
			assertTrue(test.executeTest(), test.errorMsg);
			adapter.send("www.shop.test www.shop.test 0 + 200 100 2048 1000 /",
					"localhost shop.test:80 0 + 404 100 0 1000 /x",
					"www.blog.test - 1 + 301 100 1024 1000 /old",
					"www.other.test - 0 + 200 100 1024 1000 /");
			assertTrue(test.executeTest(), test.errorMsg);
			assertEquals(2, test.results.size());
			Object[] shop = ((EgResultSet) test.results.get("www.shop.test|+")).values;
			double secs = test.timeSinceLastTest;
			assertEquals(2.0, (Double) shop[0] * secs, 1e-6);
			assertEquals(2.0, (Double) shop[1] * secs, 1e-6);
			assertEquals(2.0, (Double) shop[2] * secs, 1e-6);
			assertEquals(50.0, shop[4]);
			assertEquals(50.0, shop[7]);
			Object[] blog = ((EgResultSet) test.results.get("www.blog.test|+")).values;
			assertEquals(0.0, blog[0]);
			assertEquals(1.0, (Double) blog[1] * secs, 1e-6);
			assertEquals(100.0, blog[6]);
			assertNull(test.results.get("www.other.test|+"));
		} finally {
			test.stopTest();
			adapter.stop();
		}
	}
}
