package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.JenkinsStandIn;

/**
 * JenkinsNodeTest reports each node of the Jenkins stand-in but the excluded ones: an online node
 * with its free disk space (GB) and response time, an offline one with -5 for what it can't tell.
 */
class JenkinsNodeTestTest {

	@Test
	void reportsEachNode(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Path data = Files.createDirectories(install.resolve("jenkins"));
		// The third field marks a node offline; agent-1's disk path is install, so its free space
		// can be checked against getUsableSpace. retired is excluded.
		Files.writeString(data.resolve("nodes.csv"), "agent-1,4,false," + install + ",35\nagent-2,2,true,,0\nretired,1,true,,0\n");
		HttpServer jenkins = JenkinsStandIn.start(0, data.toFile());
		try {
			JenkinsNodeTest test = new JenkinsNodeTest(new String[] {"-host", "127.0.0.1", "-trgtHost", "127.0.0.1", "-port",
					"" + jenkins.getAddress().getPort(), "-username", "admin", "-password", "secret", "-excluded_nodes", "retired"});
			test.executeTest();
			assertEquals(2, test.results.size());
			Object[] online = ((EgResultSet) test.results.get("NULL|+agent-1")).values;
			assertEquals(1.0, online[0]);
			assertEquals(4.0, online[1]);
			// Bytes to GB by 1073741824; the 0.1 tolerance covers free space changing between
			// reads.
			assertEquals(install.toFile().getUsableSpace() / 1073741824.0, (Double) online[2], 0.1);
			assertEquals(35.0, online[5]);
			// Offline: 0 and its 2 executors, -5 for the rest.
			assertArrayEquals(new Object[] {0.0, 2.0, -5.0, -5.0, -5.0, -5.0}, ((EgResultSet) test.results.get("NULL|+agent-2")).values);
		} finally {
			jenkins.stop(0);
		}
	}
}
