package com.eg;

/**
 * Probe of the server types that are taken without any discovery: startTest returns the
 * format line and one entry, so that AgentDiscovery records the type (port 0) on every address
 * of the host. The input is not read.
 */
public class NoDiscovery {
	public String[] startTest(String input) {
		// A new array each call, so callers may change it.
		return new String[] {"Format:name=serverType", "NoDiscovery=present"};
	}
}
