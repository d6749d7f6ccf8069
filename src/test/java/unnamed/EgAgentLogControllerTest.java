package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's log switch: debug on sends System.out/err to agent/logs/agentout.log and
 * agenterr.log; debug off restores the streams and deletes both files. Without the logs folder
 * the switch stays off.
 */
class EgAgentLogControllerTest {

	@Test
	void switchesTheAgentsOutputToItsLogFilesAndBack(@TempDir Path install) throws Exception {
		// the log files' paths are fixed when the class loads
		System.setProperty("eg.install.dir", install.toString());
		// The logs folder must exist before debug is switched on.
		Path logs = Files.createDirectories(install.resolve("agent/logs"));
		PrintStream out = System.out;
		PrintStream err = System.err;
		try {
			assertTrue(EgAgentLogController.setDebugOn());
			System.out.println("to the out log");
			System.err.println("to the err log");
			String outLog = Files.readString(logs.resolve("agentout.log"));
			assertTrue(outLog.startsWith("Starting agent outputs @ "), outLog);
			assertTrue(outLog.contains("to the out log"), outLog);
			// Unlike the out log, the err log holds only what was printed, with no start line.
			assertEquals("to the err log\n", Files.readString(logs.resolve("agenterr.log")));

			assertTrue(EgAgentLogController.setDebugOff());
			assertSame(out, System.out);
			assertSame(err, System.err);
			assertFalse(new File(logs.toFile(), "agentout.log").exists());
			assertFalse(new File(logs.toFile(), "agenterr.log").exists());

			// Both files are already gone, so the folder is empty and Files.delete succeeds.
			// Without it, setDebugOn fails and leaves System.out alone.
			Files.delete(logs);
			assertFalse(EgAgentLogController.setDebugOn());
			assertSame(out, System.out);
		} finally {
			// The streams are restored even when an assertion fails midway.
			System.setOut(out);
			System.setErr(err);
		}
	}
}
