package com.eg;

import java.io.File;
import java.util.StringTokenizer;

/**
 * The agent's view of the web topology, read from agent/config/eg_agentTopo.ini under the
 * install directory (the manager's configuration of the monitored web sites):
 *
 *   [WEB_SITES]
 *   site=reportingName:port[,reportingName:port ...]   the web servers that serve the site
 *   [SITE_ALIASES]
 *   site=alias[,alias ...]                              other names the site is reached by
 *   [TRANSACTIONS]
 *   site=transaction[,transaction ...]                  the site's transactions, in order
 *   [PATTERNS]
 *   site:transaction=URL pattern                        '*' stands for any text
 *
 * A missing file or entry gives null.
 */
public class EgAgentTopoInfo {

	public static String egAgentTopoFile = "eg_agentTopo.ini";

	private String topoFileName;
	private IniFile topo;
	private long lastModifiedTime;
	private long lastSize;

	public EgAgentTopoInfo(String entity) {
		topoFileName = EgConfigInfo.egAgentConfigDir + egAgentTopoFile;
		lastModifiedTime = lastModified();
		// The size is recorded along with the time, so that checkForUpdate catches a change either
		// one shows.
		lastSize = new File(topoFileName).length();
		topo = new IniFile(topoFileName);
	}

	public long lastModified() {
		return new File(topoFileName).lastModified();
	}

	/**
	 * Reads the file again when it changed since it was last read; true when it did.
	 */
	public synchronized boolean checkForUpdate() {
		long modified = lastModified();
		long size = new File(topoFileName).length();
		if (modified == lastModifiedTime && size == lastSize)
			return false;
		lastModifiedTime = modified;
		lastSize = size;
		// The whole IniFile is replaced under this object's lock, so the synchronized getters see
		// either the old file or the new one.
		topo = new IniFile(topoFileName);
		return true;
	}

	/**
	 * All web sites of the topology.
	 */
	public synchronized String[] getWebSites() {
		String[] sites = topo.getVariables("WEB_SITES");
		// An empty section gives null here, while getWebSitesForServer gives an empty array.
		return sites.length == 0 ? null : sites;
	}

	/**
	 * The web sites served by the web server serverAndPort ("reportingName:port"); empty when
	 * there are none.
	 */
	public synchronized String[] getWebSitesForServer(String serverAndPort) {
		String[] sites = topo.getVariables("WEB_SITES");
		StringBuffer found = new StringBuffer();
		int count = 0;
		for (int i = 0; i < sites.length; i++) {
			String[] servers = split(topo.getValue("WEB_SITES", sites[i]));
			for (int j = 0; servers != null && j < servers.length; j++) {
				if (servers[j].equalsIgnoreCase(serverAndPort)) {
					// The trailing ',' is harmless because StringTokenizer drops empty tokens:
					// "a,b," splits to a and b.
					found.append(sites[i]).append(',');
					count++;
					// A site that lists the same server twice is still counted once.
					break;
				}
			}
		}
		return count == 0 ? new String[0] : split(found.toString());
	}

	public synchronized String[] getSiteAlias(String site) {
		return split(topo.getValue("SITE_ALIASES", site));
	}

	public synchronized String[] getTransactionsForWebSite(String site) {
		return split(topo.getValue("TRANSACTIONS", site));
	}

	public synchronized String getPatternForTransaction(String site, String transaction) {
		String pattern = topo.getValue("PATTERNS", site + ":" + transaction);
		return pattern.length() == 0 ? null : pattern;
	}

	// the comma-separated entries of value; null when there are none
	private static String[] split(String value) {
		StringTokenizer st = new StringTokenizer(value, ",");
		// Empty tokens are dropped, so ",," gives null as well.
		if (st.countTokens() == 0)
			return null;
		String[] ret = new String[st.countTokens()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = st.nextToken().trim();
		return ret;
	}
}
