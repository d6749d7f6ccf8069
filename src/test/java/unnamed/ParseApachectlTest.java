package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ParseApachectl chains the preload libraries of <serverRoot>/bin/apachectl (a copy of Debian's,
 * with preload lines added) to the caller's LD_PRELOAD, once; comments stay as they are; a root
 * without apachectl is left alone.
 */
class ParseApachectlTest {

	@Test
	void chainsThePreloadLinesOnce(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("bin"));
		Path apachectl = root.resolve("bin/apachectl");
		// Needs the system's apachectl at /usr/sbin.
		String debian = Files.readString(Path.of("/usr/sbin/apachectl"));
		// Drops the copy's first line so the file has just the one shebang.
		Files.writeString(apachectl, "#!/bin/sh\n#LD_PRELOAD=/opt/old/libold.so\nLD_PRELOAD=/opt/wa/liba.so\n"
				+ "export LD_PRELOAD=/opt/wa/libb.so\n" + debian.substring(debian.indexOf('\n') + 1));

		// The second run must leave the file as the first run did: ":$LD_PRELOAD" is chained only
		// once.
		for (int run = 0; run < 2; run++) {
			ParseApachectl.main(new String[] {"-serverRoot", root.toString()});
			List<String> lines = Files.readAllLines(apachectl);
			// A commented preload line is not chained.
			assertEquals("#LD_PRELOAD=/opt/old/libold.so", lines.get(1));
			assertEquals("LD_PRELOAD=/opt/wa/liba.so:$LD_PRELOAD", lines.get(2));
			assertEquals("export LD_PRELOAD=/opt/wa/libb.so:$LD_PRELOAD", lines.get(3));
			// The copied script is kept through its last line.
			assertTrue(String.join("\n", lines).endsWith(debian.trim().substring(debian.trim().lastIndexOf('\n') + 1)));
		}

		Path empty = root.resolve("empty");
		Files.createDirectories(empty);
		ParseApachectl.main(new String[] {"-serverRoot", empty.toString()});
		// A root without bin/apachectl gets nothing created.
		assertFalse(Files.exists(empty.resolve("bin/apachectl")));
	}
}
