/*
 * Prepares an install directory holding agent/logs/eg_apmTemp.ini and serves a ManagerStandIn on a
 * free loopback port. It points EgMainAgent's static manager address at that server and runs an
 * AgentDataContributor thread until flow1 leaves its NEW section or about ten seconds pass.
 * System.out is captured for the run, and the assertions read both the printed lines and the
 * rewritten ini file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.eg.IniFile;
import com.sun.net.httpserver.HttpServer;

import stubs.ManagerStandIn;

/**
 * APM data contribution: the thread asks the manager for the agent's GUIDs, pushes the NEW_
 * sections of agent/logs/eg_apmTemp.ini and, on the manager's 200, moves them to the SEND_
 * sections, merging a value with the one already sent ("b" onto "a" gives "a,b").
 */
class AgentDataContributorTest {

	@Test
	void pushesTheNewApmEntriesAndMovesThemToSend(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Files.createDirectories(install.resolve("agent/config"));
		Path temp = Files.createDirectories(install.resolve("agent/logs")).resolve("eg_apmTemp.ini");
		Files.write(temp, Arrays.asList("[NEW_UNIQUE_JVM_DETAILS]", "jvm1=node2", "[SEND_UNIQUE_JVM_DETAILS]", "jvm1=node1",
				"[NEW_APPFLOW_AUTO_NAME_MAPPING]", "flow1=orders"));
		// Port 0 lets the system choose a free port, which is read back into EgMainAgent.port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/final/", new ManagerStandIn(null));
		server.start();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// These are static fields, so they are set before the contributor starts and keep their
		// values after this test.
		EgMainAgent.mgrIp = "127.0.0.1";
		EgMainAgent.port = "" + server.getAddress().getPort();
		EgMainAgent.ipStr = "127.0.0.1";
		AgentDataContributor contributor = new AgentDataContributor(new EgMainAgent());
		contributor.setDaemon(true);
		try {
			contributor.start();
			// Polls every 100 ms, at most 100 times, until flow1 in NEW_APPFLOW_AUTO_NAME_MAPPING
			// reads empty. If the time runs out, the loop just ends and the assertions report what
			// went wrong.
			for (int i = 0; i < 100 && new IniFile(temp.toString()).getValue("NEW_APPFLOW_AUTO_NAME_MAPPING", "flow1").length() > 0; i++)
				Thread.sleep(100);
		} finally {
			// Restoring System.out and stopping the server sit in finally, so they happen even
			// when the wait throws.
			contributor.stop();
			System.setOut(out);
			server.stop(0);
		}
		String text = printed.toString();
		assertTrue(text.contains("[com.eg.apm.APMGuidInfo] isNodeIpRequest: false\n[com.eg.apm.APMGuidInfo] ip: 127.0.0.1"), text);
		assertTrue(text.contains("[com.eg.apm.APMUtilityControllerServlet] apmData: CreateNodeGUIDIniEntry={jvm1=node2}"), text);
		assertTrue(text.contains("[com.eg.apm.APMUtilityControllerServlet] apmData: CreateAutoNamingIniEntry={flow1=orders}"), text);
		IniFile ini = new IniFile(temp.toString());
		// node2 from the NEW section is merged onto node1, which was already in SEND.
		assertEquals("node1,node2", ini.getValue("SEND_UNIQUE_JVM_DETAILS", "jvm1"));
		// The moved entry reads as an empty string in the NEW section.
		assertEquals("", ini.getValue("NEW_UNIQUE_JVM_DETAILS", "jvm1"));
		assertEquals("orders", ini.getValue("SEND_APPFLOW_AUTO_NAME_MAPPING", "flow1"));
	}
}
