package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebSiteTransactionTest sends each site's transactions and URL patterns from the topology to
 * the web adapter (stand-in) through libeg_reptr_cat and reports per site and transaction the
 * request rate, % errors, % aborts, KB sent per second and average response time; the first run
 * only starts the counting.
 */
class WebSiteTransactionTestTest {

	@Test
	void measuresEachTransactionOfEachSite(@TempDir Path install) throws Exception {
		WebAdapter adapter = new WebAdapter(install, "*:80, 8080");
		Files.write(install.resolve("agent/config/eg_agentTopo.ini"), Arrays.asList("[WEB_SITES]",
				"www.shop.test=web1:80", "[TRANSACTIONS]", "www.shop.test=Cart,Images", "[PATTERNS]",
				"www.shop.test:Cart=/cart*", "www.shop.test:Images=*.png"));
		// built as the agent builds it from its eg_agents.ini line: the topology's sites of web1:80
		GenericTester tester = new GenericTester(null, "WebSiteTransactionTest", "WebSiteTransactionTest", null, "127.0.0.1", "1");
		tester.measurePeriod = 60000;
		WebSiteTransactionTest test = (WebSiteTransactionTest) tester.generateTest("-host localhost -port 80 -rptName web1 -hostIp 127.0.0.1");
		try {
			assertTrue(test.executeTest(), test.errorMsg);
			assertTrue(test.results.isEmpty());
			adapter.send("www.shop.test - 0 + 200 100 1024 200000 /cart/add",
					"www.shop.test - 1 X 500 100 1024 600000 /cart/pay",
					"www.shop.test - 1 + 200 100 2048 1000 /img/logo.png",
					"www.shop.test - 1 + 200 100 2048 1000 /about");
			assertTrue(test.executeTest(), test.errorMsg);
			assertEquals(2, test.results.size());
			Object[] cart = ((EgResultSet) test.results.get("www.shop.test|+Cart")).values;
			double secs = test.timeSinceLastTest;
			assertEquals(2.0, (Double) cart[0] * secs, 1e-6);
			assertEquals(50.0, cart[1]);
			assertEquals(50.0, cart[2]);
			assertEquals(2.0, (Double) cart[3] * secs, 1e-6);
			assertEquals(0.4, (Double) cart[4], 1e-9);
			Object[] images = ((EgResultSet) test.results.get("www.shop.test|+Images")).values;
			assertEquals(1.0, (Double) images[0] * secs, 1e-6);
			assertEquals(0.0, images[1]);
			assertEquals(0.001, (Double) images[4], 1e-9);
		} finally {
			test.stopTest();
			adapter.stop();
		}
	}
}
