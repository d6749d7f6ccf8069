package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.ManagerStandIn;

/**
 * Remote control as the agent meets it: a measure upload (EgMgrUpload) is answered with
 * "control=true" because the manager holds a command; the agent starts RemoteControlThread, which
 * registers, polls, runs the command's [TASK_LIST] validator (an EgServerValidator subclass, built
 * through its (String[], Boolean) constructor from the "|#|"-separated parameters), posts the
 * validator's messages and, once it stops polling, ends the control mode with delAll.
 */
class RemoteControlThreadTest {

	/** A validator as the manager runs it: can the target's port be reached? */
	public static class PortValidator extends EgServerValidator {
		/**
		 * Filled once in the constructor, so every call to getValidationMsgs returns the same
		 * single message.
		 */
		ArrayList msgs = new ArrayList();

		/**
		 * The agent builds the validator through this (String[], Boolean) constructor; the Boolean
		 * is not read here.
		 */
		public PortValidator(String[] params, Boolean fromManager) {
			super(params);
			// Runs after super(params), which is where port comes from. The result line the test
			// waits for is exactly "Port <port>$#$OK".
			msgs.add("Port " + port + "$#$" + (isSpecificPortReachable(port) ? "OK" : "Failed"));
		}

		public ArrayList getValidationMsgs() {
			return msgs;
		}
	}

	@Test
	void runsTheManagersValidatorAndPostsItsResult(@TempDir Path install) throws Exception {
		// Set before the agent is made, because the agent's config and [TASK_LIST] are read from
		// under this directory.
		System.setProperty("eg.install.dir", install.toString());
		Files.createDirectories(install.resolve("agent/config"));
		// The nested class is named with '$', its binary name, so it can be loaded by name.
		Files.write(install.resolve("agent/config/eg_tests.ini"), Arrays.asList("[TASK_LIST]",
				"PortCheck=-class unnamed.RemoteControlThreadTest$PortValidator -method getValidationMsgs -paramCount 1 -paramType java.lang.String"));
		Path mgrDir = Files.createDirectories(install.resolve("mgr"));
		HttpServer server = startManager(mgrDir);
		int port = server.getAddress().getPort();
		Files.write(mgrDir.resolve("eg_commands"), Arrays.asList("7\tPortCheck:web1\t-host:127.0.0.1|#|-port:" + port + "\tweb1"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each line visible in printed at once, because RemoteControlThread prints
		// from its own thread while this one polls the buffer.
		System.setOut(new PrintStream(printed, true));
		EgMainAgent agent = new EgMainAgent();
		try {
			uploadMeasures(agent, port);
			String result = "[com.eg.PollingServlet] result 7: Port " + port + "$#$OK";
			// Waits at most 10 s (100 × 100 ms) for the thread to post the validator's result.
			for (int i = 0; i < 100 && !printed.toString().contains(result); i++)
				Thread.sleep(100);
			// The whole log is passed as the failure message so a failed check shows what the
			// agent printed.
			assertTrue(agent.controlMode, printed.toString());
			assertTrue(printed.toString().contains("[com.eg.ControlServlet] register: Ip=127.0.0.1"), printed.toString());
			assertTrue(printed.toString().contains("[com.eg.PollingServlet] result 7: PortCheck:web1#web1"), printed.toString());
			assertTrue(printed.toString().contains(result), printed.toString());

			// stop polling: the thread ends the control mode at the manager and in the agent
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof RemoteControlThread) {
					((RemoteControlThread) t).done = false;
					// Waits at most 15 s for the thread to send delAll and leave control mode
					// before the two checks below.
					t.join(15000);
				}
			}
			assertTrue(printed.toString().contains("[com.eg.PollingServlet] control mode ended by 127.0.0.1"), printed.toString());
			assertFalse(agent.controlMode);
		} finally {
			// Restored even when a check fails, so later tests in this JVM do not print into this
			// buffer.
			System.setOut(out);
			server.stop(0);
		}
	}

	/** With the shipped [TASK_LIST], a fileupload saves the manager's file under lib/rca once, and refuses a repeat. */
	@Test
	void fileUploadSavesTheManagersFileOnce(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Files.createDirectories(install.resolve("agent/config"));
		Files.createDirectories(install.resolve("lib/rca"));
		Files.copy(new File(System.getProperty("basedir", System.getProperty("user.dir")), "../install/agent/config/eg_tests.ini").toPath(),
				install.resolve("agent/config/eg_tests.ini"));
		Path mgrDir = Files.createDirectories(install.resolve("mgr"));
		Files.write(mgrDir.resolve("check.sh"), Arrays.asList("echo custom action"));
		Files.write(mgrDir.resolve("eg_commands"), Arrays.asList("1\tfileupload:custom\tcheck.sh@Y\tweb1",
				"2\tfileupload:custom\tcheck.sh@Y\tweb1"));
		HttpServer server = startManager(mgrDir);
		int port = server.getAddress().getPort();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		EgMainAgent agent = new EgMainAgent();
		try {
			uploadMeasures(agent, port);
			String refused = "[com.eg.PollingServlet] result 2: The uploaded file already exits, please try again with another file.";
			for (int i = 0; i < 200 && !printed.toString().contains(refused); i++)
				Thread.sleep(100);
			assertTrue(printed.toString().contains("[com.eg.PollingServlet] result 1: Custom action has been defined successfully.."),
					printed.toString());
			assertTrue(printed.toString().contains(refused), printed.toString());
			assertEquals(Arrays.asList("echo custom action"), Files.readAllLines(install.resolve("lib/rca/check.sh")));
		} finally {
			System.setOut(out);
			server.stop(0);
		}
	}

	/** The manager stand-in over mgrDir, in this JVM. */
	private static HttpServer startManager(Path mgrDir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/final/", new ManagerStandIn(mgrDir.toFile()));
		server.start();
		return server;
	}

	/** A measure upload of the agent to the manager on port, which answers "control=true" while it holds a command. */
	private static void uploadMeasures(EgMainAgent agent, int port) throws Exception {
		EgMainAgent.mgrIp = "127.0.0.1";
		EgMainAgent.port = "" + port;
		EgMainAgent.ipStr = "127.0.0.1";
		EgMgrUpload.addResults("SomeTest", new String[] {"row"}, "127.0.0.1", "" + port);
		new EgMgrUpload(agent).uploadPending();
	}
}
