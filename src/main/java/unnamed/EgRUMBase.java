package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;
import com.egurkha.util.LogFileReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the real user monitoring (RUM) tests. The monitored pages carry the RUM JavaScript
 * snippet, which reports each page view as a beacon request to the web server (see
 * RUMMeasureData); the web server logs the beacons, e.g. Apache:
 *
 *   SetEnvIf Request_URI "^/rum-beacon" rum_beacon
 *   LogFormat "%{%Y-%m-%d %H:%M:%S}t\t%a\t%{User-Agent}i\t%q" rum_beacon
 *   CustomLog ${APACHE_LOG_DIR}/rum_beacon.log rum_beacon env=rum_beacon
 *   Redirect 204 /rum-beacon
 *
 * Each period the test reads the beacons logged since the last period (-beacon_log <file>) of
 * its application (-application; the reporting name when not given), sorts the page views by
 * the subclass's key (getKey: browser, country, ...) and reports one row per key:
 * page views, per minute, Apdex score (satisfied: load time up to -apdex_threshold ms, 4000 when
 * not given; tolerating: up to four times that; frustrated: longer), satisfied, tolerating and
 * frustrated views, slow views (load time above -slow_threshold ms, 8000 when not given) and
 * their %, views with a JavaScript error and their %, % normal views (neither slow nor error),
 * the average page load, front end, document ready, first byte, response, network, DOM download,
 * DOM processing, rendering, DNS, TCP connect, SSL handshake, redirection, cache, browser wait
 * and browser initial request times (ms), the user sessions and the distinct client IPs.
 *
 * Country, region and location (city) of a client IP come from -ip_location_file, lines
 * "<network>/<bits>,<country>,<region>,<city>" (IPv4; '#' starts a comment); "Unknown" when none
 * matches.
 *
 * For the detailed diagnosis it keeps, per key, which categories had views (isDDAvailable
 * "All:", "Slow:", "Error:", "Satisfied:", "Tolerating:", "Frustrated:", "Desktop:", "Tablet:",
 * "Mobile:" + key), the slow views (getDDData), the pages with their average load time
 * (getDDResourceData), the JavaScript errors (getDDErrorData) and, for all keys, the users with
 * their session (getUNameSessionMap).
 */
public abstract class EgRUMBase extends GenericTest {

	public static Logger logger = LoggerFactory.getLogger("RUMLOGGER");

	static final String[] MEASURES = {"Page_Requests", "Requests_Per_Minute", "Apdex_Score", "Satisfied_Requests",
			"Tolerated_Requests", "Frustrated_Requests", "Slow_Requests", "Percentage_Slow", "Error_Requests",
			"Percentage_Error", "Percentage_Normal", "Avg_Page_Load_Time", "Avg_Front_End_Time",
			"Avg_Document_Ready_Time", "Avg_First_Byte_Time", "Avg_Response_Available_Time", "Avg_Network_Time",
			"Avg_DOM_Download_Time", "Avg_DOM_Processing_Time", "Avg_Page_Rendering_Time", "Avg_DNS_Lookup_Time",
			"Avg_TCP_Connection_Time", "Avg_SSL_Handshake_Time", "Avg_Redirection_Time", "Avg_App_Cache_Time",
			"Avg_Browser_Wait_Time", "Avg_Browser_Initial_Req_Time", "User_Sessions", "Unique_IPs"};

	protected String beaconLog;
	protected String application;
	protected double apdexThreshold = 4000;
	protected double slowThreshold = 8000;
	private ArrayList ipLocations = new ArrayList();
	private long offset;
	private long lastReadTime;

	// of the last period: key -> RUMSummaryData, "<category>:<key>" with views, user -> session
	protected LinkedHashMap summaries = new LinkedHashMap();
	private HashSet ddAvailable = new HashSet();
	private HashMap uNameSessionMap = new HashMap();

	public EgRUMBase(String[] args) {
		super(args);
		beaconLog = getValueForParam("beacon_log");
		application = getValueForParam("application");
		if (application == null)
			application = reportingName;
		apdexThreshold = number("apdex_threshold", apdexThreshold);
		slowThreshold = number("slow_threshold", slowThreshold);
		readIpLocations(getValueForParam("ip_location_file"));
		// only the beacons that come after the start count
		offset = beaconLog == null ? 0 : new File(beaconLog).length();
		lastReadTime = System.currentTimeMillis();
		setMeasureCount(MEASURES.length);
	}

	private double number(String param, double dflt) {
		String value = getValueForParam(param);
		try {
			// A value that is not a number is logged and the default is used.
			return value == null ? dflt : Double.parseDouble(value);
		} catch (NumberFormatException e) {
			logToErrorFile("ERROR", entity, "-" + param + " is not a number: " + value);
			return dflt;
		}
	}

	/**
	 * The key of the row a page view belongs to; null for none.
	 */
	abstract String getKey(RUMMeasureData data);

	/**
	 * s as a number; dflt when it is none.
	 */
	public static Double getDoubleValue(String s, Double dflt) {
		try {
			// A null or non-numeric s ends up in the catch and gives dflt; surrounding blanks are
			// ignored.
			return new Double(Double.parseDouble(s.trim()));
		} catch (Exception e) {
			return dflt;
		}
	}

	public boolean isDDAvailable(String key) {
		return ddAvailable.contains(key);
	}

	public ArrayList getDDData(String key) {
		RUMSummaryData summary = (RUMSummaryData) summaries.get(key);
		return summary == null ? null : summary.getDDDataList();
	}

	public ArrayList getDDResourceData(String key) {
		RUMSummaryData summary = (RUMSummaryData) summaries.get(key);
		return summary == null ? null : summary.getDDResourceData();
	}

	public ArrayList getDDErrorData(String key) {
		RUMSummaryData summary = (RUMSummaryData) summaries.get(key);
		return summary == null ? null : summary.getDDErrorData();
	}

	public HashMap getUNameSessionMap() {
		return uNameSessionMap;
	}

	public void clearUNameSessionMap() {
		uNameSessionMap.clear();
	}

	public void computeMeasures(Hashtable params) {
		// New collections each period, so the detailed-diagnosis getters show only the latest
		// period.
		summaries = new LinkedHashMap();
		ddAvailable = new HashSet();
		uNameSessionMap = new HashMap();
		ArrayList views = readBeacons();
		long now = System.currentTimeMillis();
		// The real time since the last read, e.g. 300000 ms gives 5.0. A period that runs late
		// therefore still uses its true length.
		double minutes = (now - lastReadTime) / 60000.0;
		lastReadTime = now;
		HashMap pages = new HashMap();
		for (int i = 0; i < views.size(); i++) {
			RUMMeasureData data = (RUMMeasureData) views.get(i);
			String key = getKey(data);
			// A view with no key is left out of every row and out of the detailed diagnosis.
			if (key == null)
				continue;
			RUMSummaryData summary = (RUMSummaryData) summaries.get(key);
			if (summary == null) {
				summary = new RUMSummaryData();
				summaries.put(key, summary);
				// Pages are kept per key in first-seen order. The map is created together with the
				// summary, so pages.get(key) below is never null.
				pages.put(key, new LinkedHashMap());
			}
			add(key, summary, data);
			// page[0] is the summed load time of the URL and page[1] the number of views.
			double[] page = (double[]) ((Map) pages.get(key)).get(data.url);
			if (page == null)
				((Map) pages.get(key)).put(data.url, page = new double[2]);
			page[0] += data.getPageLoadTime();
			page[1]++;
		}
		for (Iterator it = summaries.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			RUMSummaryData summary = (RUMSummaryData) summaries.get(key);
			for (Iterator p = ((Map) pages.get(key)).entrySet().iterator(); p.hasNext();) {
				Map.Entry page = (Map.Entry) p.next();
				double[] load = (double[]) page.getValue();
				ArrayList row = new ArrayList();
				row.add(page.getKey());
				// Average load per URL, rounded; e.g. views of 1200 and 1801 ms give 3001 / 2 =
				// 1500.5, reported as 1501.
				row.add(String.valueOf(Math.round(load[0] / load[1])));
				summary.setDDResourceData(row);
			}
			summary.setSlowPercentage(null);
			summary.setErrorPercentage(null);
			summary.setNormalPercentage(0);
			summary.setRequestPerMinute(new Double(minutes));
			addNewMeasure(key, getValues(key, summary));
		}
	}

	private void add(String key, RUMSummaryData summary, RUMMeasureData data) {
		double load = data.getPageLoadTime();
		summary.setRUMData(data);
		summary.setRequestCount(1);
		if (data.isPageOrIFrame())
			summary.setPageIFrameRequestCount(1);
		summary.setPageLoadTime(new Double(load));
		summary.setFrontEndTime(new Double(data.getFrontEndTime()));
		summary.setDocumentReadyTime(new Double(data.getDocumentReadyTime()));
		summary.setFirstByteTime(new Double(data.getFirstByteTime()));
		summary.setResponseAvailableTime(new Double(data.getResponseAvailableTime()));
		summary.setNetworkTime(new Double(data.getNetworkTime()));
		summary.setDomDownloadTime(new Double(data.getDomDownloadTime()));
		summary.setDomProcessingTime(new Double(data.getDomProcessingTime()));
		summary.setPageRenderingTime(new Double(data.getPageRenderingTime()));
		summary.setDNSLookUpTime(new Double(data.getDNSLookUpTime()));
		summary.setTCPConnectionTime(new Double(data.getTCPConnectionTime()));
		summary.setSslHandshakeTime(new Double(data.getSslHandshakeTime()));
		summary.setRedirectionTime(new Double(data.getRedirectionTime()));
		summary.setAppCacheTime(new Double(data.getAppCacheTime()));
		summary.setBrowserWaitTime(new Double(data.getBrowserWaitTime()));
		summary.setBrowserInitialReqTime(new Double(data.getBrowserInitialReqTime()));
		summary.setUserSession(data.session);
		summary.setUniqueIPCount(data.clientIP);
		ddAvailable.add("All:" + key);
		ddAvailable.add(data.device + ":" + key);
		// Bounds are inclusive. With the default 4000 ms, 4000 is satisfied, 16000 tolerating and
		// 16001 frustrated.
		if (load <= apdexThreshold) {
			summary.setSatisfiedRequestCount(1);
			ddAvailable.add("Satisfied:" + key);
		} else if (load <= 4 * apdexThreshold) {
			summary.setToleratedRequestCount(1);
			ddAvailable.add("Tolerating:" + key);
		} else {
			summary.setFrustratedRequestCount(1);
			ddAvailable.add("Frustrated:" + key);
		}
		// Slow is strictly above slowThreshold and independent of the Apdex class; with the
		// defaults, 9000 ms is both tolerating and slow.
		boolean slow = load > slowThreshold;
		if (slow) {
			summary.setSlowRequestCount(1);
			ddAvailable.add("Slow:" + key);
			ArrayList row = new ArrayList();
			row.add(data.url);
			row.add(String.valueOf(Math.round(load)));
			row.add(String.valueOf(Math.round(data.getFirstByteTime())));
			row.add(String.valueOf(Math.round(data.getNetworkTime())));
			row.add(String.valueOf(Math.round(data.getDomProcessingTime())));
			row.add(String.valueOf(Math.round(data.getPageRenderingTime())));
			row.add(data.browser);
			row.add(data.clientIP);
			row.add(data.location);
			row.add(data.time);
			row.add(data.user);
			row.add(data.session);
			summary.setDDData(row);
		}
		if (data.isError()) {
			summary.setErrorRequestCount(1);
			ddAvailable.add("Error:" + key);
			ArrayList row = new ArrayList();
			row.add(data.time);
			row.add(data.application);
			row.add(data.group);
			row.add(data.errorType);
			row.add(data.userAgent);
			row.add(data.url);
			row.add(data.clientIP);
			row.add(data.location);
			row.add(data.errorMessage);
			row.add(data.errorFile);
			// The same type, message and file always give the same id. toHexString treats a
			// negative hash as unsigned, so it prints up to 8 digits and no sign.
			row.add(Integer.toHexString((data.errorType + data.errorMessage + data.errorFile).hashCode()));
			ArrayList errors = summary.getDDErrorData();
			errors.add(row);
			summary.setDDErrorData(errors);
		}
		// Normal means neither slow nor an error, so one view can count as slow and as an error at
		// once.
		if (!slow && !data.isError())
			summary.setNormalRequestCount(1);
		// "-" means no user. A user seen more than once keeps the session of the last view.
		if (!data.user.equals("-"))
			uNameSessionMap.put(data.user, data.session);
	}

	/**
	 * The row of key: the values of MEASURES, in that order.
	 */
	ArrayList getValues(String key, RUMSummaryData s) {
		ArrayList values = new ArrayList();
		double total = s.getRequestCount().doubleValue();
		values.add(s.getRequestCount());
		values.add(s.getRequestPerMinute());
		// (satisfied + tolerating / 2) / total, rounded to two decimals; e.g. 6, 3 and 1 give (6 +
		// 1.5) / 10 = 0.75.
		values.add(new Double(Math.round((s.getSatisfiedRequestCount().doubleValue()
				+ s.getToleratedRequestCount().doubleValue() / 2) / total * 100) / 100.0));
		values.add(s.getSatisfiedRequestCount());
		values.add(s.getToleratedRequestCount());
		values.add(s.getFrustratedRequestCount());
		values.add(s.getSlowRequestCount());
		values.add(s.getSlowPercentage());
		values.add(s.getErrorRequestCount());
		values.add(s.getErrorPercentage());
		values.add(s.getNormalPercentage());
		values.add(s.getAveragePageLoadTime());
		values.add(s.getAverageFrontEndTime());
		values.add(s.getAverageDocumentReadyTime());
		values.add(s.getAverageFirstByteTime());
		values.add(s.getAverageResponseAvailableTime());
		values.add(s.getAverageNetworkTime());
		values.add(s.getDomDownloadTime());
		values.add(s.getDomProcessingTime());
		values.add(s.getPageRenderingTime());
		values.add(s.getDNSLookUpTime());
		values.add(s.getTCPConnectionTime());
		values.add(s.getAverageSslHandshakeTime());
		values.add(s.getAverageRedirectionTime());
		values.add(s.getAverageAppCacheTime());
		values.add(s.getAverageBrowserWaitTime());
		values.add(s.getAverageBrowserInitialReqTime());
		// -5 is reported when the session or IP value is not a number.
		values.add(getDoubleValue(s.getUserSession(), new Double(-5)));
		values.add(getDoubleValue(s.getUniqueIPCount(), new Double(-5)));
		return values;
	}

	// the page views of this application logged since the last read
	private ArrayList readBeacons() {
		ArrayList views = new ArrayList();
		if (beaconLog == null) {
			logToErrorFile("ERROR", entity, "-beacon_log is not given");
			return views;
		}
		File f = new File(beaconLog);
		// a new (rotated) log is read from its start
		if (f.length() < offset)
			offset = 0;
		try {
			ArrayList lines = new LogFileReader(beaconLog, offset).readAllLines();
			offset = f.length();
			for (int i = 0; i < lines.size(); i++) {
				RUMMeasureData data = RUMMeasureData.parse((String) lines.get(i));
				// Lines that do not parse and beacons of other applications are skipped.
				if (data == null || !data.application.equals(application))
					continue;
				// Location is looked up only for kept views, after the application filter.
				locate(data);
				views.add(data);
			}
		} catch (Exception e) {
			logToErrorFile("ERROR", entity, "Cannot read " + beaconLog + ": " + e);
		}
		return views;
	}

	private void readIpLocations(String file) {
		if (file == null)
			return;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				String[] fields = line.split(",");
				// Skipped: comment lines, lines with fewer than four fields, and networks without
				// '/'.
				if (line.startsWith("#") || fields.length < 4 || fields[0].indexOf('/') < 0)
					continue;
				String[] net = fields[0].trim().split("/");
				// A prefix length that is not a number throws; reading stops there, and the
				// entries read before it are kept.
				int bits = Integer.parseInt(net[1]);
				long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
				ipLocations.add(new Object[] {new long[] {ipv4(net[0]) & mask, mask}, fields[1].trim(), fields[2].trim(),
						fields[3].trim()});
			}
		} catch (Exception e) {
			logToErrorFile("ERROR", entity, "Cannot read " + file + ": " + e);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e) {
			}
		}
	}

	private void locate(RUMMeasureData data) {
		long ip;
		try {
			ip = ipv4(data.clientIP);
		} catch (Exception e) {
			// A client that is not an IPv4 address keeps its location fields unchanged. A host
			// name is first resolved through DNS.
			return;
		}
		// The first matching line wins, so a broader network listed earlier hides a narrower one
		// listed after it.
		for (int i = 0; i < ipLocations.size(); i++) {
			Object[] entry = (Object[]) ipLocations.get(i);
			long[] net = (long[]) entry[0];
			if ((ip & net[1]) == net[0]) {
				data.country = (String) entry[1];
				data.region = (String) entry[2];
				data.location = (String) entry[3];
				return;
			}
		}
	}

	private static long ipv4(String ip) throws Exception {
		byte[] b = InetAddress.getByName(ip).getAddress();
		if (b.length != 4)
			throw new Exception("not IPv4: " + ip);
		return ((b[0] & 0xffL) << 24) | ((b[1] & 0xffL) << 16) | ((b[2] & 0xffL) << 8) | (b[3] & 0xffL);
	}
}
