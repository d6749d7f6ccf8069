package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.AgentDiscoveryHelper;
import com.eg.IniFile;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ManagerStandIn;
import stubs.VirtualizationManagerStandIn;

/**
 * AgentDiscovery against the manager stand-in (in this JVM): settings download, discovery of a
 * server on a port of this host and its upload; agentless discovery through the virtualization
 * manager stand-ins named by the manager's eg_agentlessdisc.ini.
 */
class AgentDiscoveryTest {

	/**
	 * The agent's install root, where AgentDiscovery writes its config and log ini files.
	 */
	@TempDir
	Path install;
	@TempDir
	Path manager;
	/**
	 * Every server started through serve, so tearDown can stop them all.
	 */
	ArrayList<HttpServer> servers = new ArrayList<HttpServer>();
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	PrintStream out = System.out;
	EgMainAgent agent;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Files.createDirectories(install.resolve("agent/config"));
		int port = serve(new ManagerStandIn(manager.toFile()));
		Files.write(install.resolve("agent/config/eg_manager.ini"), Arrays.asList("[MANAGER]", "mgrIp=127.0.0.1", "port=" + port));
		Files.write(install.resolve("agent/config/eg_nick.ini"), Arrays.asList("[NICKNAME]", "Nick=testagent"));
		agent = new EgMainAgent();
		// Runs after both ini files exist, so the manager address and the nickname testagent are
		// loaded from them.
		EgMainAgent.readSettings();
		// Output is captured only after setup, so the captured text holds what the tests
		// themselves cause.
		System.setOut(new PrintStream(printed, true));
	}

	@AfterEach
	void tearDown() {
		System.setOut(out);
		for (HttpServer s : servers)
			s.stop(0);
	}

	@Test
	void discoversAServerOnAPortOfThisHostAndUploadsIt() throws Exception {
		String ip = null;
		// Takes the first IPv4 address of this host that is not loopback, since discovered servers
		// are keyed by that address.
		for (String a : EgMainAgent.ipAddresses)
			if (ip == null && a.indexOf(':') < 0 && !a.startsWith("127."))
				ip = a;
		// Two listening sockets on free ports stand in for the Redis and SQL servers to be found.
		try (ServerSocket redis = new ServerSocket(0); ServerSocket sql = new ServerSocket(0)) {
			// AgentDiscDelay 0 lets discovery start at once, and each AGENT_DISCOVERY entry names
			// a probe class and the port it checks.
			Files.write(manager.resolve("eg_agentTests.ini"), Arrays.asList("[AGENT_SETTINGS]", "AgentDiscover=true",
					"AgentDiscDelay=0", "AgentReDiscoverPeriod=60", "DiscTimeout=2000", "AgentDiscoveryShortSleepPeriod=60",
					"[AGENT_DISCOVERY]", "Format:serverType=className, ports",
					"Redis_server=PortDiscovery, " + redis.getLocalPort(),
					// a probe class loaded by its name
					"Microsoft_SQL_server=MSSQLDiscovery, " + sql.getLocalPort(),
					"[HIGH_PRIORITY_COMPONENTS]", "Redis_server=HIGH", "Microsoft_SQL_server=HIGH"));
			Files.write(manager.resolve("eg_DiscoveryHelper.ini"), Arrays.asList("[DISCOVERY_SETTINGS]",
					"AgentDiscoveryEnabled=true", "UpdatedTime=1"));
			AgentDiscovery discovery = new AgentDiscovery(agent);
			// the constructor has written the manager's settings
			assertEquals("PortDiscovery, " + redis.getLocalPort(), new IniFile(install + "/agent/config/eg_agentTests.ini")
					.getValue("AGENT_DISCOVERY", "Redis_server"));
			discovery.setDaemon(true);
			discovery.start();
			try {
				// Discovered entries are keyed type:ip:port, and their values are type,ip,port.
				String key = "Redis_server:" + ip + ":" + redis.getLocalPort();
				File discovered = install.resolve("agent/logs/eg_agentdiscover.ini").toFile();
				// Waits up to 60 s, polling every 200 ms, for the Redis entry only. The SQL entry
				// is asserted right after, so it must already be written when Redis appears.
				for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
						&& new IniFile(discovered.getPath()).getValue("Redis_server", key).length() == 0;)
					Thread.sleep(200);
				assertEquals("Redis_server," + ip + "," + redis.getLocalPort(), new IniFile(discovered.getPath()).getValue("Redis_server", key));
				assertTrue(printed.toString().contains("[com.eg.AgentDiscoverServlet] server Redis_server " + ip + " " + redis.getLocalPort()),
						printed.toString());
				assertEquals("Microsoft_SQL_server," + ip + "," + sql.getLocalPort(), new IniFile(discovered.getPath())
						.getValue("Microsoft_SQL_server", "Microsoft_SQL_server:" + ip + ":" + sql.getLocalPort()));
			} finally {
				// the thread would go on with the next test's install directory
				discovery.stop();
			}
		}
	}

	@Test
	void agentlessDiscoveryThroughTheManagersListedInTheDownloadedIni() throws Exception {
		Path serversFile = manager.resolve("servers.txt");
		Files.write(serversFile, Arrays.asList("cluster ntnx-c1 127.0.1.10", "host hv1 127.0.1.5 54321",
				"host hv2 127.0.1.6,127.0.1.7 54321"));
		String pwd = EgCrypt.encrypt("s3cret", true);
		Files.write(manager.resolve("eg_agentlessdisc.ini"), Arrays.asList("[testagent]",
				"vcenter#127.0.0.1=yes~#~administrator~#~" + pwd + "~#~" + standIn("vcenter", "administrator", serversFile) + "~#~false",
				"rhev#127.0.0.1=yes~#~admin~#~" + pwd + "~#~" + standIn("rhev", "admin@internal", serversFile) + "~#~false~#~internal",
				"nutanix#127.0.0.1=yes~#~admin~#~" + pwd + "~#~" + standIn("nutanix", "admin", serversFile) + "~#~no",
				"ctxxenpool#127.0.0.1=yes~#~root~#~" + pwd + "~#~" + standIn("xenpool", "root", serversFile) + "~#~false",
				"oraclevm#127.0.0.1=yes~#~admin~#~" + pwd + "~#~" + standIn("oraclevm", "admin", serversFile) + "~#~false",
				"netscaler#127.0.0.1:" + standIn("netscaler", "nsroot", serversFile) + "=yes~#~nsroot~#~" + pwd + "~#~false"));
		AgentDiscovery discovery = new AgentDiscovery(agent);
		ArrayList changes = discovery.downloadRemoteDiscoverInfo();
		// All six entries are new, so six changes are returned and the agent's copy gets six
		// variables under testagent, matching the nickname.
		assertEquals(6, changes.size(), changes.toString());
		assertEquals(6, new IniFile(install + "/agent/config/eg_agentlessdisc.ini").getVariables("testagent").length);
		// nothing is new the second time
		assertEquals(0, discovery.downloadRemoteDiscoverInfo().size());

		// Discovery runs on the changes from the first download.
		discovery.callRemoteAgentDiscovery(changes);
		// The result holds the servers as triples, so triples lists them one per line for the
		// contains checks below.
		String found = triples(discovery.discoverResult);
		// Each expected line is "type address port". The same host appears under several types,
		// and NULL stands for no port.
		for (String server : new String[] {"VmEsx_i_server 127.0.1.5,hv1 NULL", "VmEsx_i_server 127.0.1.6,hv2 NULL",
				"Virtual_center 127.0.0.1,127.0.0.1 NULL", "Redhat_linux_hpv 127.0.1.6,hv2 54321",
				"Redhat_linux_vdi 127.0.1.5,hv1 54321", "Redhat_linux_mgr 127.0.0.1,", "Nutanix_Cluster 127.0.1.10,ntnx-c1 9440",
				"Nutanix_Acropolis 127.0.1.5,hv1 NULL", "Nutanix_Acropolis_Vdi 127.0.1.6,hv2 NULL",
				"Nutanix_Cluster 127.0.0.1,127.0.0.1 9440", "Xen_virtual_server 127.0.1.5,hv1 NULL",
				"Oracle_vm_server 127.0.1.6,hv2 NULL", "Oracle_vm_mgr 127.0.0.1,127.0.0.1 7002", "NetScaler_VPX 127.0.1.5,hv1 127.0.0.1:"})
			assertTrue(found.contains(server), server + " not in " + found);
		// the settings of the agentless components go up with the discovery
		assertEquals("admin", ((java.util.Hashtable) AgentDiscoveryHelper.ht_testConfigParams
				.get("Redhat_linux_hpv~#~127.0.1.5~#~hv1~#~54321")).get("Rhel_mgr_user"));
		assertTrue(printed.toString().contains("[com.eg.AgentDiscoverServlet] server Oracle_vm_server 127.0.1.5,hv1 NULL"),
				printed.toString());
	}

	@Test
	void refusedLoginsAndDisabledEntriesDiscoverNothing() throws Exception {
		Path serversFile = manager.resolve("servers.txt");
		Files.write(serversFile, Arrays.asList("host hv1 127.0.1.5 54321"));
		String wrong = EgCrypt.encrypt("wrong", true);
		AgentDiscovery discovery = new AgentDiscovery(agent);
		// vcenter and rhev get a wrong password, and the oraclevm entry is disabled by its leading
		// "no".
		discovery.callRemoteAgentDiscovery(new ArrayList(Arrays.asList(
				"vcenter#127.0.0.1=yes~#~administrator~#~" + wrong + "~#~" + standIn("vcenter", "administrator", serversFile) + "~#~false",
				"rhev#127.0.0.1=yes~#~admin~#~" + wrong + "~#~" + standIn("rhev", "admin@internal", serversFile) + "~#~false~#~internal",
				"oraclevm#127.0.0.1=no~#~admin~#~" + EgCrypt.encrypt("s3cret", true) + "~#~"
						+ standIn("oraclevm", "admin", serversFile) + "~#~false")));
		// Nothing is discovered. The captured log shows each refused login, and the disabled
		// oraclevm entry leaves no line tagged with its name.
		assertEquals("", triples(discovery.discoverResult));
		assertTrue(printed.toString().contains("[vcenter] fault InvalidLogin"), printed.toString());
		assertTrue(printed.toString().contains("[rhev] GET /api/hosts: login refused"), printed.toString());
		assertTrue(!printed.toString().contains("[oraclevm]"), printed.toString());
	}

	@Test
	void positionalSettingsOfAClusteredManager() throws Exception {
		AgentDiscovery discovery = new AgentDiscovery(agent);
		// The list is positional. Index 8 holds the AGENT_DISCOVERY lines, the second address at
		// index 11 becomes PRIMARY Ip, index 12 the port, and indexes 21 to 23 the URL prefix, the
		// excluded ports and the NAT URL. Indexes 17 to 20 are empty.
		ArrayList data = new ArrayList(Arrays.asList("true", "0", "60", "2000", "IP", "true", "false", "false",
				new String[] {"Format:serverType=className, ports", "Redis_server=PortDiscovery, 6379"}, null, Boolean.TRUE,
				new String[] {"10.0.0.1", "10.0.0.2"}, "7077", null, null, null, null, "", "", "", "", "https:",
				"80,true", "http://nat:7077/final/servlet/"));
		// The write is called directly with positional data, without any download from the
		// manager.
		discovery.writeAgentTestsIni(data);
		IniFile ini = new IniFile(install + "/agent/config/eg_agentTests.ini");
		assertEquals("PortDiscovery, 6379", ini.getValue("AGENT_DISCOVERY", "Redis_server"));
		assertEquals("10.0.0.2", ini.getValue("PRIMARY", "Ip"));
		assertEquals("7077", ini.getValue("PRIMARY", "Port"));
		assertEquals("https:", ini.getValue("PRIMARY", "urlPrefix"));
		assertEquals("http://nat:7077/final/servlet/", ini.getValue("PRIMARY", "natUrl"));
		assertEquals("80,true", ini.getValue("AGENT_SETTINGS", "ExcludeSpecificPorts"));
		// empty topology values and slots past the end of the list take the defaults
		assertEquals("5/5", ini.getValue("AGENT_SETTINGS", "TopoDiscoverySendFreqeuncy"));
		assertEquals("false", ini.getValue("AGENT_SETTINGS", "DiscoverBasedOnPriority"));
		assertEquals("Yes", ini.getValue("AGENT_SETTINGS", "Discover_os_no_applications"));
		assertEquals("13700", ini.getValue("AGENT_SOCKET_SETTINGS", "AgentServerSocketPortNo"));
	}

	// the servers of a discovery result, "type address port" each, one a line
	private static String triples(ArrayList result) {
		// Skips the first two items and steps by three, stopping when fewer than three remain, so
		// a trailing partial triple is dropped.
		StringBuffer sb = new StringBuffer();
		for (int i = 2; i + 2 < result.size(); i += 3)
			sb.append(result.get(i) + " " + result.get(i + 1) + " " + result.get(i + 2) + "\n");
		return sb.toString();
	}

	private String standIn(String kind, String user, Path serversFile) throws Exception {
		// Starts a VirtualizationManagerStandIn of the given kind that accepts this user with
		// s3cret, and returns its port as text for the ini values.
		return "" + serve(new VirtualizationManagerStandIn(kind, user, "s3cret", serversFile.toString()));
	}

	private int serve(HttpHandler handler) throws Exception {
		// Port 0 picks a free loopback port, and the server is recorded so tearDown stops it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}
}
