package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.ElasticsearchStandIn;

/**
 * ESClusterTest reports the cluster health of the Elasticsearch stand-in (one data node, so the
 * replica of the one index can't be placed: yellow) and its DD the status message; with the server
 * gone it reports nothing.
 */
class ESClusterTestTest {

	@Test
	void reportsClusterHealth(@TempDir Path install) throws Exception {
		RedisServer.measuresIni(install);
		Path data = Files.createDirectories(install.resolve("es"));
		// With a single data node, no replica can be placed, so the status is yellow.
		Files.writeString(data.resolve("cluster.properties"), "cluster_name=test\nversion=7.17.0\nnodes=1\ndata_nodes=1\n");
		Files.writeString(data.resolve("indices.csv"), "orders,2,1,0,10,10,5,0,0\n");
		HttpServer es = ElasticsearchStandIn.start(0, data.toFile());
		// The nine values asserted below match -mCount 9.
		ESClusterTest test = new ESClusterTest(new String[] {"-host", "127.0.0.1", "-port", "" + es.getAddress().getPort(), "-mCount", "9"});
		try {
			test.executeTest();
			// status yellow, 1 node, 1 data node, 2 primaries, 2 active shards, 0, 0, 2 unassigned, 0 pending
			assertArrayEquals(new Object[] {1.0, 1.0, 1.0, 2.0, 2.0, 0.0, 0.0, 2.0, 0.0}, ((EgResultSet) test.results.get("NULL|+")).values);

			// The DD method is called directly. Its line's tenth field holds the message and ends
			// with both separators.
			new ESClusterTest_DD("ESClusterTest").Cluster_Health_Status_dd("ESClusterTest", "Cluster_Health_Status", "127.0.0.1",
					"127.0.0.1", "9200", "NULL", "+", "vm", "01/05/2024 10:00:00", "0", test);
			assertEquals("All primary shards are allocated, but some replica shards are not (unassigned shards: 2)"
					+ EgTest_DD.fieldSep + EgTest_DD.resultSep, RedisServer.ddLines(install, "ESClusterTest").get(0)[9]);
		} finally {
			es.stop(0);
		}
		// With the server stopped, the run yields no rows at all.
		test.executeTest();
		assertEquals(0, test.results.size());
	}
}
