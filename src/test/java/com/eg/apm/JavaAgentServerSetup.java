package com.eg.apm;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Test helper (not a test): an install tree whose eg_agentTests.ini puts the Java socket server on a free
 * loopback port (no worker or queue settings, so the defaults apply), the server started there, and the JVM
 * GUID of a component in eg_apmGuid.ini.
 */
public class JavaAgentServerSetup {

	/**
	 * Sets eg.install.dir to install and (re)starts the Java socket server on a free port; returns the port.
	 */
	public static int startServer(Path install) throws IOException {
		System.setProperty("eg.install.dir", install.toString());
		int port;
		// Binding port 0 finds a free port; it is closed again so the server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Files.createDirectories(install.resolve("agent/config"));
		Files.write(install.resolve("agent/config/eg_agentTests.ini"), ("[AGENT_SOCKET_SETTINGS]\n"
				+ "AgentServerSocketPortNo=" + port + "\nBindBTMOffloadPortToLocalhostOnly=true\n").getBytes("UTF-8"));
		// The server lives in static state shared by the tests, so a previous one is closed first.
		AgentJavaSocketServer.closeServerSocket();
		AgentJavaSocketServer.startServer(
				BTMOffloadAPMSocketConfiguration.getBTMOffloadAPMSocketConfiguration("eg_agentTests.ini"), false);
		return port;
	}

	/**
	 * The JVM GUID of the component name:port, as the manager hands it out.
	 */
	public static void writeGuid(Path install, String name, String port, String guid) throws IOException {
		Files.createDirectories(install.resolve("agent/config"));
		// Replaces the whole file with one mapping. For example, ("cpc", "9191", "GUID-CPC")
		// writes Tomcat_server^cpc^cpc^9191=GUID-CPC.
		Files.write(install.resolve("agent/config/eg_apmGuid.ini"),
				("[APM_GUID_MAPPING_WITH_NICK]\nTomcat_server^" + name + "^" + name + "^" + port + "=" + guid + "\n").getBytes("UTF-8"));
	}

	/**
	 * Polls at most 200 × 50 ms = 10 s and then returns silently, so the caller must still assert.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
	}
}
