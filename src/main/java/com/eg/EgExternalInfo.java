package com.eg;

import java.util.StringTokenizer;

/**
 * What the agent's test settings (agent/config/eg_agents.ini) tell of components that the agent
 * monitors from outside them.
 */
public class EgExternalInfo {

	private EgAgentInfo agentInfo;

	public EgExternalInfo(String entity) {
		agentInfo = new EgAgentInfo(entity);
	}

	/**
	 * True when a test of the component ("Test:component[:port]=..." in any section) runs
	 * agentless ("-agentless y"): the agent reaches it remotely.
	 */
	public boolean isRemoteBased(String reportingName) {
		// The subjects are those read at construction; getQuickTestsForTarget never reloads the
		// file.
		String[] targets = agentInfo.targetNames;
		for (int i = 0; targets != null && i < targets.length; i++) {
			String[] lines = agentInfo.getQuickTestsForTarget(targets[i]);
			for (int j = 0; lines != null && j < lines.length; j++) {
				int eq = lines[j].indexOf('=');
				if (eq < 0)
					continue;
				// The second ':' field of the key is the component: "Jvm:web1:8080" gives web1.
				StringTokenizer key = new StringTokenizer(lines[j].substring(0, eq), ":");
				if (key.countTokens() < 2)
					continue;
				key.nextToken();
				if (!key.nextToken().trim().equalsIgnoreCase(reportingName))
					continue;
				StringTokenizer args = new StringTokenizer(lines[j].substring(eq + 1));
				while (args.hasMoreTokens()) {
					// The value is taken only right after "-agentless", and any value starting
					// with y counts, such as "yes". Other values let the scan go on.
					if (args.nextToken().equalsIgnoreCase("-agentless") && args.hasMoreTokens()
							&& args.nextToken().toLowerCase().startsWith("y"))
						return true;
				}
			}
		}
		return false;
	}
}
