package com.eg.apm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Test helper (not a test): an install tree whose eg_agentTests.ini puts the Node.js socket server on a free
 * loopback port, the server started there, and a Node.js agent's side of the wire protocol.
 */
public class NodeAgentClient {

	/**
	 * Sets eg.install.dir to install and (re)starts the Node.js socket server on a free port; returns the port.
	 */
	public static int startServer(Path install) throws IOException {
		System.setProperty("eg.install.dir", install.toString());
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Files.createDirectories(install.resolve("agent/config"));
		// Sets two workers and a queue of 1000 explicitly.
		Files.write(install.resolve("agent/config/eg_agentTests.ini"), ("[AGENT_SOCKET_SETTINGS]\n"
				+ "NodeJSAgentServerSocketPortNo=" + port + "\nBindBTMOffloadPortToLocalhostOnly=true\n"
				+ "AgentOffloadWorkers=2\nAgentOffloadQueueSize=1000\n").getBytes("UTF-8"));
		AgentNodeSocketServer.closeServerSocket();
		BTMOffloadAPMSocketConfiguration config = BTMOffloadAPMSocketConfiguration.getBTMOffloadAPMSocketConfiguration("eg_agentTests.ini");
		AgentNodeSocketServer.startServer(config);
		// Returns the port the configuration read back, which is the one the server was started
		// with.
		return config.getOffloadNodeServerSocketPort();
	}

	/**
	 * Sends one message (5 lines); lastLine is "dataType:-:payload", or the dump itself for a dump.
	 */
	public static void send(Socket socket, String componentId, String eventType, String lastLine) throws IOException {
		// Every line ends in "\n", and pid is always 1. For example, ("[a:1]", "cpu_dump", "{}")
		// writes id:-:[a:1], event:-:cpu_dump, pid:-:1, time:-:<ms> and {}.
		OutputStream out = socket.getOutputStream();
		out.write(("id:-:" + componentId + "\nevent:-:" + eventType + "\npid:-:1\ntime:-:" + System.currentTimeMillis()
				+ "\n" + lastLine + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * Sends one message on a connection of its own and closes it.
	 */
	public static void send(int port, String componentId, String eventType, String lastLine) throws IOException {
		// Closes right after sending, so no reply can be read on this connection.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			send(socket, componentId, eventType, lastLine);
		}
	}

	/**
	 * {"infra":{process fields, parts}}: the report of one process, parts being e.g. "cpuUsage":{...}.
	 */
	public static String infra(String pid, boolean master, int workerCount, String parts) {
		// parts must not be empty, because a comma always precedes it. For example, ("77", true,
		// 0, "\"x\":1") gives {"infra":{"processID":"77","master":true,"workerCount":0,"x":1}}.
		return "{\"infra\":{\"processID\":\"" + pid + "\",\"master\":" + master + ",\"workerCount\":" + workerCount + ","
				+ parts + "}}";
	}

	/**
	 * The next JSON object the agent writes back (the changed test settings).
	 */
	public static String readReply(Socket socket) throws IOException {
		// A missing reply ends in a SocketTimeoutException after 10 s instead of hanging.
		socket.setSoTimeout(10000);
		InputStream in = socket.getInputStream();
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		int c;
		// Stops when the first object's braces balance, and at end of stream returns what was
		// read. Braces inside strings count too, and each byte becomes one char, so only
		// single-byte text comes back as sent.
		while ((c = in.read()) >= 0) {
			sb.append((char) c);
			if (c == '{')
				depth++;
			else if (c == '}' && --depth == 0)
				break;
		}
		return sb.toString();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Unlike the Java helper's waitFor, this one fails with an error after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the agent's data did not arrive in 10 s");
			Thread.sleep(20);
		}
	}
}
