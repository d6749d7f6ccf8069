package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's path as a user starts it: the manager stand-in and EgMainAgent, each in its own
 * JVM, with a temporary install tree whose settings point at the stand-in. The tester runs
 * TotalUserCountTest; its measure row (through EgMgrUpload) and its DD row (through
 * DDDataUploader) reach the stand-in, and so does a DD line left waiting in agent/data.
 */
class EgMainAgentTest {

	@Test
	void measuresAndDDLinesReachTheManager(@TempDir Path install) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.createDirectories(install.resolve("agent/config"));
		Files.createDirectories(install.resolve("agent/data"));
		Files.write(install.resolve("agent/config/eg_manager.ini"),
				Arrays.asList("[MANAGER]", "mgrIp=127.0.0.1", "port=" + port));
		Files.write(install.resolve("agent/config/eg_agents.ini"), Arrays.asList("[vm]",
				"TotalUserCountTest:vm=-host vm -port NULL -report_dd_total_users true -egMeasPeriod 6,agent"));
		// This DD line already waits in agent/data. It must reach the manager unchanged.
		String waiting = "TotalUserCountTest$&$Total_users$&$vm$&$NULL$&$NULL$&$+$&$vm$&$01/05/2024 10:00:00$&$0$&$waiting~!~x~^~";
		Files.write(install.resolve("agent/data/TotalUserCountTest_DD"), Arrays.asList(waiting));

		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		String cp = System.getProperty("java.class.path");
		// saved is what Logins.restore writes back. The record is for one user, alice, from
		// 10.0.0.5.
		byte[] saved = Logins.write("alice", "10.0.0.5");
		// The agent's output goes to /dev/null so no pipe fills and blocks it.
		Process agent = new ProcessBuilder(java, "-Deg.install.dir=" + install, "-cp", cp, "unnamed.EgMainAgent")
				.redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		// the manager comes up after the agent, which keeps its DD lines until they are sent
		Thread.sleep(3000);
		// Only the manager's stdout is read, line by line, into received.
		Process manager = new ProcessBuilder(java, "-cp", cp, "stubs.ManagerStandIn", "" + port).start();
		// Vector, because the reader thread adds while the main thread scans. has locks the list
		// so no add lands mid-iteration.
		List<String> received = new Vector<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(manager.getInputStream()))) {
				for (String line; (line = br.readLine()) != null;)
					received.add(line);
			} catch (Exception e) {
			}
		});
		// As a daemon, the reader cannot keep the JVM alive if readLine blocks.
		reader.setDaemon(true);
		reader.start();
		try {
			// This waits up to 120 s, polling every 500 ms, until the measure row, the waiting DD
			// line and a fresh DD row have all arrived.
			long end = System.currentTimeMillis() + 120000;
			while (System.currentTimeMillis() < end && !(has(received, "[com.eg.UploadMeasures] TotalUserCountTest\tvm\tNULL\tNULL\t+\t")
					&& received.contains("[com.eg.UploadDiagnosis] " + waiting)
					&& has(received, "[com.eg.UploadDiagnosis] TotalUserCountTest$&$Total_users$&$vm$&$NULL$&$NULL$&$+$&$")))
				Thread.sleep(500);
		} finally {
			agent.destroy();
			manager.destroy();
			Logins.restore(saved);
		}
		assertTrue(has(received, "[com.eg.UploadMeasures] TotalUserCountTest\tvm\tNULL\tNULL\t+\t"), received.toString());
		// These are the measure values from the one login record written above.
		assertTrue(has(received, "\t1.0\t0\t0.0\t0"), received.toString());
		assertTrue(received.contains("[com.eg.UploadDiagnosis] " + waiting), received.toString());
		// The fresh DD row lists alice and her address.
		assertTrue(has(received, "$&$alice~!~10.0.0.5~^~"), received.toString());
	}

	private static boolean has(List<String> lines, String part) {
		synchronized (lines) {
			for (String line : lines)
				if (line.contains(part))
					return true;
		}
		return false;
	}
}
