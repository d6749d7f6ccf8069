package unnamed;

import com.eg.EgAgentInfo;
import com.eg.EgConfigInfo;
import com.eg.EgInstallInfo;
import com.eg.IniFile;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The agent's start. Run with -Deg.install.dir=<install directory>:
 * 1. reads the manager's address, the proxy and the limits from agent/config/eg_manager.ini
 *    (sections MANAGER, PROXY and LIMITS; each key is named as the field it sets);
 * 2. starts discovery (AgentDiscovery) and the offload socket servers' creator
 *    (BTMOffloadServerSocketCreater);
 * 3. starts one tester per test type listed in agent/config/eg_agents.ini: WebServerTester for the
 *    WebServerTest, WebSiteTester for the WebSiteTest, GenericTester for the others. A test line's
 *    -egMeasPeriod (seconds, 300 when not given) is the measure period of its type;
 * 4. starts the measure uploader (EgMgrUpload), the detailed-diagnosis uploader (DDDataUploader) and
 *    the APM data contributor (AgentDataContributor); when a measure upload's reply asks for it, the
 *    remote control (RemoteControlThread).
 */
public class EgMainAgent extends EgAgentCommon {

	public static String mgrIp;
	public static String port;
	public static String sslFlag = "false";
	public static String mgrModel = "";
	public static String uaid = "";
	public static String[] ipAddresses;
	public static String ipStr;

	public static boolean isProxySet = false;
	public static String proxyHost = "";
	public static String proxyPort = "";
	public static String proxyUsername = "";
	public static String proxyPassword = "";
	public static boolean isAuthenticationRequired = false;
	public static boolean isEncryptionRequired = false;

	public static long normalFreq = 0;
	public static long badFreq = 0;
	/**
	 * 5 * 1024 * 1024 = 5242880 bytes unless LIMITS sets ddMaxSizePerFile.
	 */
	public static long ddMaxSizePerFile = 5 * 1024 * 1024;
	public static long maxLineCount = 3000;
	public static long ddMaxLineSize = 1000000;
	public static int agentMaxBurst = 50;
	public static int maxDockerThreads = 5;
	public static boolean isDDOptimized = false;
	private static boolean desktopAgent = false;

	// selectors of EgConfigInfo.getDiscoveryHelperFile
	public boolean remote = true;
	public boolean local = false;

	public EgConfigInfo configInfo;
	public int runningTesters = 0;
	// test name -> measure period (Integer, ms) of its running tester
	public Hashtable measurePeriodForTest = new Hashtable();
	public Object controlSync = new Object();
	public boolean controlMode = false;

	public EgMainAgent() {
		super(null, "EgMainAgent");
		entity = "EgMainAgent";
		configInfo = new EgConfigInfo("agent");
	}

	public static void main(String[] args) {
		EgMainAgent agent = new EgMainAgent();
		// Must run before startAgent, because the testers and uploaders are given mgrIp and port
		// from these statics.
		readSettings();
		agent.startAgent();
	}

	public static boolean isDesktopAgent() {
		return desktopAgent;
	}

	public static double getRandom() {
		return Math.random();
	}

	/**
	 * str with every from replaced by to.
	 */
	public static String replace(String str, String from, String to) {
		if (str == null || from == null || from.length() == 0)
			return str;
		return str.replace(from, to);
	}

	/**
	 * Fills the statics from agent/config/eg_manager.ini and the host's IP addresses.
	 */
	public static void readSettings() {
		IniFile ini = new IniFile(EgConfigInfo.egAgentConfigDir + "eg_manager.ini");
		// mgrIp and port have no default, unlike the keys read through getSetting.
		mgrIp = ini.getValue("MANAGER", "mgrIp").trim();
		port = ini.getValue("MANAGER", "port").trim();
		sslFlag = getSetting(ini, "MANAGER", "sslFlag", sslFlag);
		mgrModel = getSetting(ini, "MANAGER", "mgrModel", mgrModel);
		uaid = getSetting(ini, "MANAGER", "uaid", uaid);
		isEncryptionRequired = Boolean.valueOf(getSetting(ini, "MANAGER", "isEncryptionRequired", "false")).booleanValue();
		desktopAgent = Boolean.valueOf(getSetting(ini, "MANAGER", "isDesktopAgent", "false")).booleanValue();

		isProxySet = Boolean.valueOf(getSetting(ini, "PROXY", "isProxySet", "false")).booleanValue();
		proxyHost = getSetting(ini, "PROXY", "proxyHost", proxyHost);
		proxyPort = getSetting(ini, "PROXY", "proxyPort", proxyPort);
		proxyUsername = getSetting(ini, "PROXY", "proxyUsername", proxyUsername);
		proxyPassword = getSetting(ini, "PROXY", "proxyPassword", proxyPassword);
		isAuthenticationRequired = Boolean.valueOf(getSetting(ini, "PROXY", "isAuthenticationRequired", "false")).booleanValue();

		// A non-numeric LIMITS value throws NumberFormatException, which ends main before anything
		// starts.
		normalFreq = Long.parseLong(getSetting(ini, "LIMITS", "normalFreq", "" + normalFreq));
		badFreq = Long.parseLong(getSetting(ini, "LIMITS", "badFreq", "" + badFreq));
		ddMaxSizePerFile = Long.parseLong(getSetting(ini, "LIMITS", "ddMaxSizePerFile", "" + ddMaxSizePerFile));
		maxLineCount = Long.parseLong(getSetting(ini, "LIMITS", "maxLineCount", "" + maxLineCount));
		ddMaxLineSize = Long.parseLong(getSetting(ini, "LIMITS", "ddMaxLineSize", "" + ddMaxLineSize));
		agentMaxBurst = Integer.parseInt(getSetting(ini, "LIMITS", "agentMaxBurst", "" + agentMaxBurst));
		maxDockerThreads = Integer.parseInt(getSetting(ini, "LIMITS", "maxDockerThreads", "" + maxDockerThreads));
		isDDOptimized = Boolean.valueOf(getSetting(ini, "LIMITS", "isDDOptimized", "false")).booleanValue();

		ArrayList ips = new ArrayList();
		String[] hostIps = getIpAddressesOfHost();
		for (int i = 0; hostIps != null && i < hostIps.length; i++) {
			if (hostIps[i].indexOf(':') >= 0)
				ips.add(hostIps[i]);
			else
				ips.add(0, hostIps[i]);
		}
		// With no address found, loopback is used so that ipAddresses[0] always exists.
		if (ips.isEmpty())
			ips.add("127.0.0.1");
		ipAddresses = (String[]) ips.toArray(new String[ips.size()]);
		// An IPv6 first address is marked with ipV6Identifier.
		ipStr = ipAddresses[0].indexOf(':') >= 0 ? EgInstallInfo.ipV6Identifier + ipAddresses[0] : ipAddresses[0];
	}

	private static String getSetting(IniFile ini, String section, String key, String defaultValue) {
		String value = ini.getValue(section, key).trim();
		// A blank or whitespace-only value keeps the default.
		return value.length() == 0 ? defaultValue : value;
	}

	/**
	 * Starts the agent's threads and one tester per test type of eg_agents.ini (steps 2 to 4 above).
	 */
	public void startAgent() {
		new AgentDiscovery(this).start();
		new BTMOffloadServerSocketCreater().start();
		EgAgentInfo agentInfo = new EgAgentInfo("agent");
		ArrayList testNames = agentInfo.getCurrentTests();
		ThreadGroup tg = new ThreadGroup("testers");
		for (int i = 0; i < testNames.size(); i++) {
			String testName = (String) testNames.get(i);
			ArrayList specs = new ArrayList();
			int period = 300;
			String[] components = agentInfo.targetNames;
			for (int c = 0; components != null && c < components.length; c++) {
				String[] lines = agentInfo.getQuickTestsForTarget(components[c]);
				for (int l = 0; lines != null && l < lines.length; l++) {
					// Matching "Name:" or "Name=" rather than just the name keeps "WebServerTest"
					// from also taking lines of a test whose name only starts with it.
					if (!lines[l].startsWith(testName + ":") && !lines[l].startsWith(testName + "="))
						continue;
					// The spec is the text after the first '='; with no '=' the index is -1 + 1 =
					// 0, so the whole line is used.
					String spec = lines[l].substring(lines[l].indexOf('=') + 1);
					// Everything from the last comma on is dropped.
					if (spec.lastIndexOf(',') >= 0)
						spec = spec.substring(0, spec.lastIndexOf(','));
					// Only the first matching line sets the period, and it applies to every target
					// of this test type.
					if (specs.isEmpty())
						period = getMeasurePeriod(spec, period);
					specs.add(spec);
				}
			}
			if (specs.isEmpty())
				continue;
			String[] specArray = (String[]) specs.toArray(new String[specs.size()]);
			EgTester tester;
			if (testName.equals("WebServerTest"))
				tester = new WebServerTester(tg, testName, this, mgrIp, port, new Long(period * 1000L));
			else if (testName.equals("WebSiteTest"))
				tester = new WebSiteTester(tg, testName, this, mgrIp, port, new Long(period * 1000L));
			else
				tester = new GenericTester(tg, testName, testName, this, mgrIp, port);
			tester.startTester(specArray, new Integer(period * 1000));
			runningTesters++;
		}
		// after the testers, so that DDDataUploader finds their measure periods
		new EgMgrUpload(this).start();
		new DDDataUploader(this, new MainAgentHelper()).start();
		new AgentDataContributor(this).start();
	}

	/**
	 * Starts the remote control (RemoteControlThread) when the manager asks for it and it is not
	 * running yet; the thread sets controlMode back to false when it ends.
	 */
	public void startControl() {
		// Under the lock, replies arriving close together start at most one RemoteControlThread.
		synchronized (controlSync) {
			if (controlMode)
				return;
			controlMode = true;
			new RemoteControlThread(this, EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + EgConfigInfo.egMgrUrl);
		}
	}

	// the -egMeasPeriod of a test line, in seconds
	private static int getMeasurePeriod(String spec, int defaultPeriod) {
		StringTokenizer st = new StringTokenizer(spec);
		while (st.hasMoreTokens()) {
			// "-egMeasPeriod 60" gives 60. A trailing flag with no value, or a non-integer value,
			// gives the default.
			if (st.nextToken().equals("-egMeasPeriod") && st.hasMoreTokens()) {
				try {
					return Integer.parseInt(st.nextToken());
				} catch (NumberFormatException e) {
					return defaultPeriod;
				}
			}
		}
		return defaultPeriod;
	}

	/**
	 * Downloads the manager's file at the path remote to the file local; false when it failed.
	 */
	public boolean getHttpFileFromMgr(String remote, String local) {
		try {
			URL url = new URL(EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + port + remote);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// The same limit applies to connecting and to each read.
			con.setConnectTimeout((int) EgConfigInfo.getResponseCodeTimeout);
			con.setReadTimeout((int) EgConfigInfo.getResponseCodeTimeout);
			// On any status other than 200 the local file is not created or touched.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = con.getInputStream();
			FileOutputStream out = new FileOutputStream(local);
			try {
				in.transferTo(out);
			} finally {
				// Both streams are closed even when the copy fails part-way.
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			logToErrorFile("ERROR", entity, "Cannot download " + remote + ": " + e);
			return false;
		}
	}
}
