package unnamed;

import com.eg.apm.UserAgentUtil;

import eu.bitwalker.useragentutils.UserAgent;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * One page view as the RUM JavaScript snippet reports it: a beacon request ("GET /rum-beacon?...")
 * to the monitored web server, which logs it (Apache: see EgRUMBase) as the tab-separated line
 *
 *   <yyyy-MM-dd HH:mm:ss>  <client IP>  <User-Agent>  ?<query>
 *
 * The query holds the page's application (app), URL (url), type (type: page, iframe or ajax),
 * group (grp), session (sid), user (user), a JavaScript error when the page had one (etype, emsg,
 * efile) and its navigation timing, in ms after the navigation started: rs/re redirect start and
 * end, fs fetch start, dls/dle DNS lookup, cs/ce TCP connect, ss secure connection start (0: no
 * SSL), qs request start, ps/pe response start and end, dl DOM loading, di DOM interactive, dc
 * DOMContentLoaded end, dcp DOM complete, le load event end. The times of the page (ms) are
 * derived from these.
 */
public class RUMMeasureData {

	public String time;
	public String clientIP;
	public String userAgent;
	public String application;
	public String url;
	public String pageType;
	public String group;
	public String session;
	public String user;
	public String browser;
	public String device;
	public String country = "Unknown";
	public String region = "Unknown";
	public String location = "Unknown";
	public String errorType;
	public String errorMessage;
	public String errorFile;

	private HashMap timing = new HashMap();

	/**
	 * The page view of a beacon log line; null when the line is none.
	 */
	public static RUMMeasureData parse(String line) {
		// A line with fewer than four tab-separated fields is not a beacon line.
		String[] fields = line.split("\t");
		if (fields.length < 4)
			return null;
		RUMMeasureData data = new RUMMeasureData();
		data.time = fields[0];
		data.clientIP = fields[1];
		data.userAgent = fields[2];
		HashMap query = new HashMap();
		// The leading '?' is dropped so that the first pair's name is "app", not "?app".
		String q = fields[3].startsWith("?") ? fields[3].substring(1) : fields[3];
		StringTokenizer st = new StringTokenizer(q, "&");
		try {
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int eq = pair.indexOf('=');
				// Pairs without '=' or without a name are skipped. A repeated name keeps its last
				// value.
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		} catch (Exception e) {
			// A value that fails URL decoding rejects the whole line.
			return null;
		}
		data.application = (String) query.get("app");
		data.url = (String) query.get("url");
		// app, url and le are required. le is the page load time.
		if (data.application == null || data.url == null || query.get("le") == null)
			return null;
		data.pageType = value(query, "type", "page");
		data.group = value(query, "grp", "Others");
		data.session = value(query, "sid", "-");
		data.user = value(query, "user", "-");
		data.errorType = (String) query.get("etype");
		data.errorMessage = value(query, "emsg", "-");
		data.errorFile = value(query, "efile", "-");
		String[] names = {"rs", "re", "fs", "dls", "dle", "cs", "ce", "ss", "qs", "ps", "pe", "dl", "di", "dc", "dcp", "le"};
		for (int i = 0; i < names.length; i++) {
			try {
				// Missing or empty timings count as 0. A non-numeric timing rejects the line.
				data.timing.put(names[i], new Double(Double.parseDouble(value(query, names[i], "0"))));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		UserAgent agent = UserAgentUtil.getParsedUserAgent(data.userAgent);
		data.browser = UserAgentUtil.getBrowser(agent);
		data.device = UserAgentUtil.getDevice(agent);
		return data;
	}

	private static String value(HashMap query, String name, String dflt) {
		String value = (String) query.get(name);
		return value == null || value.length() == 0 ? dflt : value;
	}

	private double t(String name) {
		// For a view returned by parse, every timing name has a value. Any other name would throw
		// on the null.
		return ((Double) timing.get(name)).doubleValue();
	}

	public boolean isError() {
		return errorType != null;
	}

	// a page or an iframe (not an Ajax call)
	public boolean isPageOrIFrame() {
		// Anything except "ajax", in any letter case, counts as a page.
		return !pageType.equalsIgnoreCase("ajax");
	}

	public double getPageLoadTime() {
		return t("le");
	}

	public double getFrontEndTime() {
		// For example, pe 800 and le 2300 give 1500 ms after the response ended.
		return t("le") - t("pe");
	}

	public double getDocumentReadyTime() {
		return t("dc");
	}

	// the server's time: request sent to first byte received
	public double getFirstByteTime() {
		return t("ps") - t("qs");
	}

	// the response's download
	public double getResponseAvailableTime() {
		return t("pe") - t("ps");
	}

	// redirects, then cache, DNS and TCP connect
	public double getNetworkTime() {
		// For example, rs 0, re 120, fs 130 and qs 400 give 120 + 270 = 390 ms.
		return t("re") - t("rs") + t("qs") - t("fs");
	}

	public double getDomDownloadTime() {
		return t("di") - t("dl");
	}

	public double getDomProcessingTime() {
		return t("dcp") - t("di");
	}

	public double getPageRenderingTime() {
		return t("le") - t("dcp");
	}

	public double getDNSLookUpTime() {
		return t("dle") - t("dls");
	}

	public double getTCPConnectionTime() {
		return t("ce") - t("cs");
	}

	// -1 without SSL
	public double getSslHandshakeTime() {
		// ss 0 means no secure connection. For example, ss 150 and ce 250 give 100 ms.
		return t("ss") > 0 ? t("ce") - t("ss") : -1;
	}

	public double getRedirectionTime() {
		return t("re") - t("rs");
	}

	public double getAppCacheTime() {
		return t("dls") - t("fs");
	}

	// connected, until the request was sent
	public double getBrowserWaitTime() {
		return t("qs") - t("ce");
	}

	// navigation start (unload of the previous page), until the fetch started
	public double getBrowserInitialReqTime() {
		return t("fs");
	}
}
