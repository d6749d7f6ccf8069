package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The RUM tests read the page views that the RUM snippet's beacons left in the web server's
 * beacon log since their last run, one row per key (application, browser, country, device, page
 * group, key transaction, location, page type, region), with the Apdex rules (load time up to T
 * satisfied, up to 4T tolerating, else frustrated; above the slow threshold slow); their _DD
 * classes, run as the agent's tester runs them, write the slow views, the pages, the JavaScript
 * errors and the users' sessions to agent/data.
 */
class EgRUMBaseTest {

	static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1";

	@Test
	void reportsThePageViewsOfThePeriodByKey(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		// The DD classes write to agent/data, which must exist first.
		Files.createDirectories(install.resolve("agent/data"));
		Path log = install.resolve("rum_beacon.log");
		Path geo = install.resolve("ip.csv");
		// This beacon is written before the tests are built. The page at /old is absent from
		// shop's count of 3.
		Files.writeString(log, beacon("10.1.0.1", CHROME, "app=shop&url=/old&le=100"));
		Files.write(geo, Arrays.asList("# net,country,region,city", "10.1.0.0/16,India,Tamil Nadu,Chennai"));
		String[] common = {"-host", "shop", "-port", "80", "-beacon_log", log.toString(), "-ip_location_file",
				geo.toString(), "-apdex_threshold", "1000", "-slow_threshold", "3000"};
		RUMAppTest app = new RUMAppTest(args(common));
		RUMCountryTest country = new RUMCountryTest(args(common));
		RUMDeviceTest device = new RUMDeviceTest(args(common));
		// /cart* matches /cart/pay and /cart, giving Checkout 2. / matches the home page, giving
		// Home 1.
		RUMKeyTransactionTest key = new RUMKeyTransactionTest(args(common, "-key_transactions", "Checkout=/cart*|Home=/"));

		Files.writeString(log, beacon("10.1.0.1", CHROME, "app=shop&url=http%3A%2F%2Fshop%2Fcart%2Fpay&sid=s1&user=alice"
				+ "&fs=5&dls=10&dle=30&cs=30&ce=80&qs=85&ps=300&pe=400&dl=410&di=600&dc=650&dcp=800&le=900")
				+ beacon("10.2.0.1", IPHONE, "app=shop&url=http%3A%2F%2Fshop%2F&sid=s2&qs=10&ps=2000&pe=2500&le=3500"
						+ "&etype=TypeError&emsg=x%20is%20undefined&efile=app.js")
				+ beacon("10.1.0.2", CHROME, "app=shop&url=http%3A%2F%2Fshop%2Fcart&sid=s1&user=alice&le=2000")
				+ beacon("10.1.0.3", CHROME, "app=blog&url=http%3A%2F%2Fblog%2F&le=100"), StandardOpenOption.APPEND);

		assertTrue(app.executeTest(), app.errorMsg);
		Object[] v = ((EgResultSet) app.results.get("NULL|+shop")).values;
		// There are three more values than MEASURES.
		assertEquals(EgRUMBase.MEASURES.length + 3, v.length);
		assertEquals(3.0, v[0]);
		// (1 satisfied + 2 tolerating / 2) / 3
		assertEquals(0.67, v[2]);
		assertEquals(Arrays.asList(1.0, 2.0, 0.0, 1.0, 33.3, 1.0, 33.3, 66.7), Arrays.asList(v).subList(3, 11));
		// This is the mean load time: (900 + 3500 + 2000) / 3 = 2133.3, shown as 2133.
		assertEquals(2133.0, v[11]);
		assertEquals(2.0, v[27]);
		assertEquals(3.0, v[28]);
		assertEquals(Arrays.asList(2.0, 0.0, 1.0), Arrays.asList(v).subList(29, 32));

		assertTrue(country.executeTest());
		assertEquals(2.0, ((EgResultSet) country.results.get("NULL|+India")).values[0]);
		assertEquals(1.0, ((EgResultSet) country.results.get("NULL|+Unknown")).values[0]);
		assertTrue(device.executeTest());
		assertEquals(1.0, ((EgResultSet) device.results.get("NULL|+Mobile")).values[0]);
		assertTrue(key.executeTest());
		assertEquals(2.0, ((EgResultSet) key.results.get("NULL|+Checkout")).values[0]);
		assertEquals(1.0, ((EgResultSet) key.results.get("NULL|+Home")).values[0]);

		// the detailed diagnosis as the agent's tester runs it for each row
		new GenericTester(null, "RUMAppTest", "RUMAppTest", null, "127.0.0.1", "1").runDetailedDiagnosis(app,
				new String[] {"NULL", "+shop"}, "0");
		List<String> dd = Files.readAllLines(install.resolve("agent/data/RUMAppTest_DD"));
		assertTrue(has(dd, "$&$Apdex_Score$&$", "alice~!~s1~^~"));
		// 1990 is ps 2000 less qs 10. The browser comes from the iPhone agent, and the country is
		// Unknown.
		assertTrue(has(dd, "$&$Percentage_Slow$&$", "http://shop/~!~3500~!~1990~!~10~!~0~!~3500~!~Safari~!~10.2.0.1~!~Unknown~!~"));
		assertTrue(has(dd, "$&$Percentage_Normal$&$", "http://shop/cart/pay~!~900~!~"));
		assertTrue(has(dd, "$&$Avg_Browser_Wait_Time$&$", "~!~shop~!~Others~!~TypeError~!~"));
		assertTrue(has(dd, "$&$Mobile_Page_Requests$&$", "DUMMY~^~"));
		// Mobile has a view and gets a DUMMY row. Tablet has none and gets none.
		assertFalse(has(dd, "$&$Tablet_Page_Requests$&$", "DUMMY"));
		// The DD run leaves the sessions map empty.
		assertTrue(app.getUNameSessionMap().isEmpty());

		// nothing new: no rows, no DD
		assertTrue(app.executeTest());
		assertTrue(app.results.isEmpty());
		assertNull(app.getDDData("shop"));
		assertFalse(app.isDDAvailable("All:shop"));
	}

	static String[] args(String[] common, String... more) {
		String[] all = Arrays.copyOf(common, common.length + more.length);
		System.arraycopy(more, 0, all, common.length, more.length);
		return all;
	}

	static String beacon(String ip, String agent, String query) {
		// The line holds the time, IP, user agent and ?query, separated by tabs.
		return "2024-05-01 10:00:00\t" + ip + "\t" + agent + "\t?" + query + "\n";
	}

	static boolean has(List<String> lines, String measure, String row) {
		for (String line : lines) {
			if (line.contains(measure) && line.contains(row))
				return true;
		}
		return false;
	}
}
