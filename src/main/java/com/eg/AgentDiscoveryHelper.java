package com.eg;

import com.egurkha.util.EgUtilities;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Process based (non-port based) discovery for AgentDiscovery and the discovery probes. The
 * server types and the processes that make them are read from eg_agentTests.ini:
 *   [PROCESS_MAPPING]      serverType=text[,text...]   a process whose command line holds one
 *                                                      of the texts runs that server type
 *   [EXCLUDE_PROCESS]      name=text                   processes whose command line holds the
 *                                                      text are never reported
 *   [DEPENDENT_COMPONENTS] serverType=type[,type...]   the types a server type depends on
 * Found components are given as "type:host:port=type,ip,host,port" rows; port is NULL for a
 * process that listens on no TCP port. Processes and their listening ports are read from ps and
 * netstat -tnpl (Linux); elsewhere nothing is found.
 *
 * The statics are shared with AgentDiscovery for one discovery run: the IP -> host name table of
 * the addresses this helper reported, the Citrix delivery controller found by a probe (ddcrptName,
 * ddcCompPort) and ht_testConfigParams, the test settings of agentless components (component key
 * -> Hashtable of settings) that go up with the discovery.
 */
public class AgentDiscoveryHelper {

	public static String ddcrptName = "";
	public static String ddcCompPort = "";
	public static Hashtable ht_testConfigParams = new Hashtable();
	private static Hashtable ipHostTable = new Hashtable();

	// serverType -> ArrayList of command line texts, in file order
	private static Hashtable processMapping = new Hashtable();
	private static ArrayList processTypes = new ArrayList();
	private static ArrayList excludedProcesses = new ArrayList();
	// serverType -> ArrayList of the types it depends on
	private static Hashtable dependentComponents = new Hashtable();

	private String[] ipAddresses = new String[0];
	private ArrayList serverTypes = null;
	private ArrayList lowPriorityTypes = null;
	private boolean lowPriorityDependencyRequired = false;

	public AgentDiscoveryHelper() {
	}

	/**
	 * A helper for one discovery run of this host: its addresses, the server types chosen for
	 * discovery and the low priority types that are reported anyway when
	 * lowPriorityDependencyRequired is set. The settings are read anew.
	 */
	public AgentDiscoveryHelper(String entity, String[] ipAddresses, ArrayList serverTypes, ArrayList lowPriorityTypes,
			boolean lowPriorityDependencyRequired) {
		// A null array keeps the empty default, so discoverVirtualComponents then returns nothing
		// instead of failing.
		if (ipAddresses != null)
			this.ipAddresses = ipAddresses;
		this.serverTypes = serverTypes;
		this.lowPriorityTypes = lowPriorityTypes;
		this.lowPriorityDependencyRequired = lowPriorityDependencyRequired;
		getDetailsFromIni();
	}

	public static Hashtable getIpHostTable() {
		return ipHostTable;
	}

	/**
	 * Reads the process mapping, the excluded processes and the dependencies from
	 * eg_agentTests.ini.
	 */
	public void getDetailsFromIni() {
		IniFile ini = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_agentTests.ini");
		Hashtable mapping = new Hashtable();
		ArrayList types = new ArrayList();
		String[] keys = ini.getVariables("PROCESS_MAPPING");
		for (int i = 0; i < keys.length; i++) {
			// Keys starting with "Format:" are skipped; any other key would become a server type.
			if (keys[i].startsWith("Format:"))
				continue;
			mapping.put(keys[i], split(ini.getValue("PROCESS_MAPPING", keys[i])));
			types.add(keys[i]);
		}
		Hashtable dependencies = new Hashtable();
		keys = ini.getVariables("DEPENDENT_COMPONENTS");
		for (int i = 0; i < keys.length; i++)
			dependencies.put(keys[i], split(ini.getValue("DEPENDENT_COMPONENTS", keys[i])));
		// The tables are built into locals and assigned only here, so a read that throws part way
		// leaves the previous settings in place and the static tables are never seen half filled.
		processMapping = mapping;
		processTypes = types;
		excludedProcesses = new ArrayList(ini.getAllValues("EXCLUDE_PROCESS"));
		dependentComponents = dependencies;
	}

	/**
	 * The components running on this host at ip: every server type of [PROCESS_MAPPING] (other
	 * than type, the component that asks) whose process listens on a TCP port of ip, one row per
	 * port. Only the server types chosen for discovery are given.
	 */
	public ArrayList componentDiscover(String type, String host, String ip) {
		ArrayList result = new ArrayList();
		ArrayList wanted = new ArrayList();
		for (int i = 0; i < processTypes.size(); i++) {
			String t = (String) processTypes.get(i);
			// The asking component's own type is never reported back to it.
			if (!t.equals(type) && isWanted(t))
				wanted.add(t);
		}
		discover(wanted, host, ip, false, result);
		return result;
	}

	/**
	 * The components of this host without a listening port: the server types of
	 * [PROCESS_MAPPING] whose process runs but listens on no TCP port, reported with port NULL
	 * for the first address of the host.
	 */
	public ArrayList discoverVirtualComponents() {
		ArrayList result = new ArrayList();
		if (ipAddresses.length == 0)
			return result;
		ArrayList wanted = new ArrayList();
		for (int i = 0; i < processTypes.size(); i++) {
			if (isWanted((String) processTypes.get(i)))
				wanted.add(processTypes.get(i));
		}
		discover(wanted, EgInstallInfo.getHostName(), ipAddresses[0], true, result);
		return result;
	}

	/**
	 * The components that type depends on ([DEPENDENT_COMPONENTS]) that run on this host, found
	 * as componentDiscover and discoverVirtualComponents find them.
	 */
	public ArrayList discoverDependentComponents(String type, String host, String ip) {
		ArrayList result = new ArrayList();
		ArrayList dependencies = (ArrayList) dependentComponents.get(type);
		if (dependencies != null) {
			discover(dependencies, host, ip, false, result);
			discover(dependencies, host, ip, true, result);
		}
		return result;
	}

	/**
	 * A null serverTypes means every server type is wanted.
	 */
	private boolean isWanted(String type) {
		if (serverTypes == null || serverTypes.contains(type))
			return true;
		return lowPriorityDependencyRequired && lowPriorityTypes != null && lowPriorityTypes.contains(type);
	}

	/**
	 * Adds the rows of the wanted types: with portless false those listening on ip (or on all
	 * addresses), else those running without a listening port.
	 */
	private void discover(ArrayList wanted, String host, String ip, boolean portless, ArrayList result) {
		// Only Linux has the ps, netstat and /proc sources read below; on any other OS nothing is
		// found.
		if (wanted.isEmpty() || System.getProperty("os.name").toLowerCase().indexOf("linux") < 0)
			return;
		EgUtilities util = EgUtilities.createInstance();
		// pid -> ArrayList of the ports it listens on (of ip or of all addresses)
		Hashtable listening = new Hashtable();
		ArrayList lines = util.getCommandOutputLines("netstat -tnpl");
		for (int i = 0; lines != null && i < lines.size(); i++) {
			StringTokenizer st = new StringTokenizer((String) lines.get(i));
			// A socket row of netstat -tnpl has seven words: proto, recv-q, send-q, local,
			// foreign, state and "pid/program". Header rows fail this test and are skipped.
			if (st.countTokens() != 7 || !st.nextToken().startsWith("tcp"))
				continue;
			st.nextToken();
			st.nextToken();
			String local = st.nextToken();
			st.nextToken();
			st.nextToken();
			String program = st.nextToken();
			// lastIndexOf splits at the port even for IPv6, so ":::8080" gives address "::" and
			// port "8080".
			int idx = local.lastIndexOf(":");
			int slash = program.indexOf("/");
			// Rows whose program column has no pid before a '/' (such as "-") are skipped.
			if (idx <= 0 || slash <= 0)
				continue;
			String address = local.substring(0, idx);
			String pid = program.substring(0, slash);
			ArrayList ports = (ArrayList) listening.get(pid);
			// Every pid with any listening socket is entered, even one not on ip, so portless
			// discovery treats it as a listening process and leaves it out.
			if (ports == null)
				listening.put(pid, ports = new ArrayList());
			// Wildcard addresses, and ip written as an IPv4-mapped IPv6 address, count as
			// listening on ip.
			if (address.equals(ip) || address.equals("0.0.0.0") || address.equals("::") || address.equals("::ffff:" + ip)) {
				if (!ports.contains(local.substring(idx + 1)))
					ports.add(local.substring(idx + 1));
			}
		}
		ArrayList pids = new ArrayList(listening.keySet());
		if (portless) {
			pids = new ArrayList();
			lines = util.getCommandOutputLines("ps -eo pid=");
			for (int i = 0; lines != null && i < lines.size(); i++) {
				String pid = ((String) lines.get(i)).trim();
				if (!listening.containsKey(pid))
					pids.add(pid);
			}
		}
		for (int p = 0; p < pids.size(); p++) {
			String pid = (String) pids.get(p);
			String cmdLine = getCommandLine(pid);
			if (cmdLine.length() == 0 || contains(cmdLine, excludedProcesses))
				continue;
			for (int w = 0; w < wanted.size(); w++) {
				String type = (String) wanted.get(w);
				ArrayList texts = (ArrayList) processMapping.get(type);
				if (texts == null || !contains(cmdLine, texts))
					continue;
				ArrayList ports = portless ? null : (ArrayList) listening.get(pid);
				// Portless discovery gives exactly one row, with port NULL. A pid with no port on
				// ip gives no row.
				for (int k = 0; k < (portless ? 1 : ports.size()); k++) {
					String port = portless ? "NULL" : (String) ports.get(k);
					String row = type + ":" + host + ":" + port + "=" + type + "," + ip + "," + host + "," + port;
					// Rows already present are skipped; several pids can match a type, and
					// discoverDependentComponents fills one list in two passes.
					if (!result.contains(row))
						result.add(row);
					// The ip is recorded only when a row was produced for it.
					ipHostTable.put(ip, host);
				}
			}
		}
	}

	private static boolean contains(String cmdLine, ArrayList texts) {
		for (int i = 0; i < texts.size(); i++) {
			// Blank texts are skipped so that an empty entry does not match every command line.
			String text = ((String) texts.get(i)).trim();
			if (text.length() > 0 && cmdLine.indexOf(text) >= 0)
				return true;
		}
		return false;
	}

	// the process's command line, its arguments joined by spaces; "" when it is gone
	private static String getCommandLine(String pid) {
		try {
			FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline");
			try {
				// /proc cmdline separates arguments with NUL bytes. An empty result, for a kernel
				// thread or a process that has ended, is skipped by discover.
				return new String(in.readAllBytes()).replace('\0', ' ').trim();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return "";
		}
	}

	private static ArrayList split(String value) {
		ArrayList list = new ArrayList();
		StringTokenizer st = new StringTokenizer(value, ",");
		while (st.hasMoreTokens())
			list.add(st.nextToken().trim());
		return list;
	}
}
