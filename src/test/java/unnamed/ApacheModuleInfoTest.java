package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ApacheModuleInfo runs <serverRoot>/bin/httpd -l and writes the multi-processing modules compiled
 * into it to a file in <serverRoot>/logs: NONE for Debian's apache2 (its MPM is a loadable
 * module), the MPM for a server built with it.
 */
class ApacheModuleInfoTest {

	@Test
	void writesTheCompiledInMpm(@TempDir Path dir) throws Exception {
		Path debian = root(dir.resolve("debian"));
		// A link to the real apache2 binary makes httpd -l report Debian's compiled-in modules.
		Files.createSymbolicLink(debian.resolve("bin/httpd"), Path.of("/usr/sbin/apache2"));
		ApacheModuleInfo.main(new String[] {"-serverRoot", debian.toString()});
		assertEquals(Arrays.asList("NONE"), info(debian));

		Path built = root(dir.resolve("built"));
		// This script imitates httpd -l output. Only prefork.c names an MPM, and it is written as
		// "prefork".
		Files.writeString(built.resolve("bin/httpd"), "#!/bin/sh\necho 'Compiled in modules:'\necho '  core.c'\necho '  prefork.c'\n");
		// The script has to be executable for ApacheModuleInfo to run it.
		built.resolve("bin/httpd").toFile().setExecutable(true);
		ApacheModuleInfo.main(new String[] {"-serverRoot", built.toString()});
		assertEquals(Arrays.asList("prefork"), info(built));
	}

	static Path root(Path root) throws Exception {
		Files.createDirectories(root.resolve("bin"));
		Files.createDirectories(root.resolve("logs"));
		return root;
	}

	// the one file ApacheModuleInfo writes in logs
	static List<String> info(Path root) throws Exception {
		try (Stream<Path> files = Files.list(root.resolve("logs"))) {
			// logs holds only the file ApacheModuleInfo wrote. If logs is empty, get throws.
			return Files.readAllLines(files.findFirst().get());
		}
	}
}
