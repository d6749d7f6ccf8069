package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eg.apm.APMComponentIDRepository;
import com.eg.apm.JavaAPMComponent;
import com.eg.apm.JavaAgentServerSetup;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.ThreadPoolManager;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Status codes of a JVM's requests go through APMWorker into the JVM's status code records; HttpStatusCodeTest
 * reports them per class, per listed code and in total (a redirected request of a listed code counts once in the
 * total), and keeps the samples of the listed code for HttpStatusCodeTest_DD.
 */
class HttpStatusCodeTestTest {

	@Test
	void statusClassesSpecificCodesAndTotals(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		// Ties GUID-HTTP to host web, port 8081, so the test finds this JVM's status code records.
		JavaAgentServerSetup.writeGuid(install, "web", "8081", "GUID-HTTP");
		HttpStatusCodeTest test = new HttpStatusCodeTest(new String[] {"-host", "web", "-port", "8081", "-period", "60",
				"-Specific_Status_Code_List", "503"});
		// 404s arrive as a separate record with is404Request, not as requests.
		Hashtable notFound = new Hashtable();
		notFound.put("JvmGUID", "GUID-HTTP");
		notFound.put("is404Request", Boolean.TRUE);
		notFound.put("404RequestDetails", new double[] {3, 1}); // 3 requests, 1 redirected
		ThreadPoolManager pool = ThreadPoolManager.getInstance();
		pool.submitTask(JavaRequests.request("GUID-HTTP", 50, 200, false, null));
		// A redirected 503, which must still count once in the total.
		pool.submitTask(JavaRequests.request("GUID-HTTP", 60, 503, true, null));
		pool.submitTask(JavaRequests.request("GUID-HTTP", 70, 503, false, null));
		// a 1xx code has no class row and is left out
		pool.submitTask(JavaRequests.request("GUID-HTTP", 40, 101, false, null));
		pool.submitTask(new MethodInfo("HTTP", 0, notFound));
		JavaAPMComponent component = APMComponentIDRepository.getJavaAPMComponent("GUID-HTTP");
		// An empty queue can still have a task in progress; the short sleep lets it finish.
		JavaAgentServerSetup.waitFor(() -> pool.getQueueSize() == 0);
		Thread.sleep(200);

		test.executeTest();
		// Six requests: one 200, two 503 and three 404; the 101 is left out. Class shares: 2xx
		// 1/6, 3xx 0, 4xx 3/6, 5xx 2/6.
		assertEquals(Arrays.asList(6.0, 6.0, 2.0, 100.0 * 1 / 6, 0.0, 100.0 * 3 / 6, 100.0 * 2 / 6), row(test, "All Responses"));
		assertEquals(Arrays.asList(2.0, 2.0, 1.0, -5.0, -5.0, -5.0, -5.0), row(test, "HTTP 5xx Status:503 status"));
		assertEquals(Arrays.asList(2.0, 2.0, 1.0, -5.0, -5.0, -5.0, -5.0), row(test, "HTTP 5xx Status:Summary"));
		assertEquals(Arrays.asList(3.0, 3.0, 1.0, -5.0, -5.0, -5.0, -5.0), row(test, "HTTP 4xx Status:Summary"));
		// Both 503 samples are kept; columns 2 to 4 hold pattern, message and code.
		assertEquals(2, test.getStatusCodeDDDetails("HTTP 5xx Status:503 status").size());
		assertEquals(Arrays.asList("/shop/*", "Service Unavailable", "503"),
				((List) test.getStatusCodeDDDetails("HTTP 5xx Status:503 status").get(0)).subList(2, 5));
		// the records were taken: the next run reports the four classes with no requests
		test.executeTest();
		assertEquals(Arrays.asList(0.0, 0.0, 0.0, -5.0, -5.0, -5.0, -5.0), row(test, "HTTP 2xx Status:Summary"));
	}

	private static List row(HttpStatusCodeTest test, String descriptor) {
		return Arrays.asList(((EgResultSet) test.results.get("NULL|+" + descriptor)).values);
	}
}
