package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.BitbucketStandIn;

/**
 * BitBuktReposTest, pointed at the Bitbucket stand-in by the bitbucket.api.url property, reports
 * every repository of a user over two pages (10 a page) but the excluded one: the sizes of its six lists (-5 for
 * a list the server doesn't have) and its size in MB.
 */
class BitBuktReposTestTest {

	@Test
	void reportsEachRepository(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Path user = Files.createDirectories(install.resolve("bitbucket/alice"));
		// Eleven repositories span two pages of 10.
		for (int i = 1; i <= 11; i++) {
			Path repo = Files.createDirectories(user.resolve("repo" + i));
			for (String list : new String[] {"refs", "pullrequests", "forks", "watchers", "downloads"})
				Files.writeString(repo.resolve(list.equals("refs") ? "branches" : list), "a\nb\n");
		}
		// Only repo1 has issues. repo11 has none and gets -5 there.
		Files.writeString(user.resolve("repo1/issues"), "bug\n");
		// The five list files of 4 bytes each and "bug\n" make 24 bytes. The blob brings the total
		// to 1048576 bytes, exactly 1 MB.
		Files.write(user.resolve("repo1/blob"), new byte[1048576 - 24]);
		HttpServer bitbucket = BitbucketStandIn.start(0, install.resolve("bitbucket").toFile());
		System.setProperty("bitbucket.api.url", "http://127.0.0.1:" + bitbucket.getAddress().getPort() + "/2.0");
		try {
			BitBuktReposTest test = new BitBuktReposTest(new String[] {"-host", "127.0.0.1", "-port", "NULL", "-Username", "alice",
					"-password", "secret", "-excluded_repositories", "repo7"});
			test.executeTest();
			// 10 rows are the 11 repositories less the excluded repo7.
			assertEquals(10, test.results.size());
			assertNull(test.results.get("NULL|+repo7"));
			// The second value is the issue count, and the last is the size in MB.
			assertArrayEquals(new Object[] {2.0, 1.0, 2.0, 2.0, 2.0, 2.0, 1.0}, ((EgResultSet) test.results.get("NULL|+repo1")).values);
			assertEquals(-5.0, ((EgResultSet) test.results.get("NULL|+repo11")).values[1]);
		} finally {
			bitbucket.stop(0);
		}
	}
}
