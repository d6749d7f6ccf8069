package unnamed;

import com.eg.jtm.MethodInfo;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Test helper (not a test): requests of a monitored JVM as its tracing agent reports them.
 */
public class JavaRequests {

	/**
	 * Shared by all calls and never reset, so every request gets its own trace and bt ids.
	 */
	private static int count = 0;

	/**
	 * A web request of pattern /shop/*; flow holds the TYPE#name_Web -> {count, time, errors} of its calls.
	 */
	public static MethodInfo request(String guid, long time, int status, boolean redirected, HashMap flow) {
		Hashtable props = new Hashtable();
		props.put("JvmGUID", guid);
		props.put("NodeID", "node-" + guid);
		props.put("PS", "/shop/*");
		props.put("GUID", "trace" + (++count) + "#~#bt" + count);
		props.put("requestID", "/shop/x @ 01/02/24 10:00:00 AM");
		props.put("firstNode", Boolean.TRUE);
		props.put("keyTransaction", Boolean.FALSE);
		props.put("requestType", "Web");
		// -1 for CPU, blocked and waited time.
		props.put("cpuTime", Long.valueOf(-1));
		props.put("blockedTime", Long.valueOf(-1));
		props.put("waitedTime", Long.valueOf(-1));
		props.put("STATUS", Integer.valueOf(status));
		// Every code from 400 up gets the same message.
		props.put("STATUS_MESSAGE", status < 400 ? "OK" : "Service Unavailable");
		props.put("REDIRECTED_ERROR_PAGE", Boolean.valueOf(redirected));
		// Only 5xx requests are marked as error URLs.
		if (status >= 500)
			props.put("isErrorURL", Boolean.TRUE);
		if (flow != null)
			props.put("TRANSACTION_FLOW_DETAILS", flow);
		return new MethodInfo("HTTP", time, props);
	}
}
