package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.ElasticsearchStandIn;

/**
 * ESIndexingTest reports the indexing counts of each index of the Elasticsearch stand-in and of all
 * of them, with the index health and the number of indices of each colour; its DD lists the red
 * indices (Summary) and the health message of an index.
 */
class ESIndexingTestTest {

	@Test
	void reportsIndicesAndTheirHealth(@TempDir Path install) throws Exception {
		RedisServer.measuresIni(install);
		Path data = Files.createDirectories(install.resolve("es"));
		Files.writeString(data.resolve("cluster.properties"), "cluster_name=test\nversion=7.17.0\nnodes=2\ndata_nodes=2\n");
		// Two indices give two index rows plus Summary, hence three results.
		Files.writeString(data.resolve("indices.csv"), "orders,1,1,0,100,120,30,1,2\narchive,2,0,1,50,60,10,0,0\n");
		HttpServer es = ElasticsearchStandIn.start(0, data.toFile());
		try {
			ESIndexingTest test = new ESIndexingTest(new String[] {"-host", "127.0.0.1", "-port", "" + es.getAddress().getPort(), "-mCount", "9"});
			test.executeTest();
			assertEquals(3, test.results.size());
			// health, green, yellow, red count, docs, indexing total, time, current, failed
			assertArrayEquals(new Object[] {-5.0, 1.0, 0.0, 1.0, 150.0, 180.0, 40.0, 1.0, 2.0},
					((EgResultSet) test.results.get("NULL|+Summary")).values);
			// An index row carries its own health; its colour counts are -5.
			assertArrayEquals(new Object[] {0.0, -5.0, -5.0, -5.0, 100.0, 120.0, 30.0, 1.0, 2.0},
					((EgResultSet) test.results.get("NULL|+orders")).values);
			// archive's health of 2 is the one red index counted in Summary.
			assertEquals(2.0, ((EgResultSet) test.results.get("NULL|+archive")).values[0]);

			ESIndexingTest_DD dd = new ESIndexingTest_DD("ESIndexingTest");
			dd.Index_Red_Count_dd("ESIndexingTest", "Index_Red_Count", "127.0.0.1", "127.0.0.1", "9200", "NULL", "+Summary", "vm",
					"01/05/2024 10:00:00", "0", test);
			dd.Index_Health_dd("ESIndexingTest", "Index_Health", "127.0.0.1", "127.0.0.1", "9200", "NULL", "+archive", "vm",
					"01/05/2024 10:00:00", "0", test);
			List<String[]> lines = RedisServer.ddLines(install, "ESIndexingTest");
			String f = EgTest_DD.fieldSep, r = EgTest_DD.resultSep;
			// Line order follows the order of the two DD calls. The red-index list names archive.
			assertEquals("archive" + f + r, lines.get(0)[9]);
			assertEquals("Some primary shards are not allocated (unassigned shards: 1)" + f + r, lines.get(1)[9]);
		} finally {
			es.stop(0);
		}
	}
}
