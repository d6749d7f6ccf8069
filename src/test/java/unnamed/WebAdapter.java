package unnamed;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Runs the web adapter stand-in (stubs/target/native/eg_webadapter, found on java.library.path
 * next to the JNI libraries) for an install tree, and feeds it request lines as Apache's piped
 * log does: "vhost host keepAliveCount connStatus status bytesIn bytesOut micros path".
 */
class WebAdapter {

	final Process process;
	final Path file;

	WebAdapter(Path install, String listen) throws Exception {
		Path config = install.resolve("agent/config");
		Files.createDirectories(config);
		Files.createDirectories(install.resolve("agent/data"));
		System.setProperty("eg.install.dir", install.toString());
		// Output and errors go to the test's console. Input stays a pipe, so send can write
		// request lines to it.
		process = new ProcessBuilder(nativeDir() + "/eg_webadapter", config.toString(), listen).inheritIO()
				.redirectInput(ProcessBuilder.Redirect.PIPE).start();
		Path found = null;
		// Polls up to 100 × 50 ms = 5 s for the adapter's file. If none appears, file stays null.
		for (int i = 0; i < 100 && found == null; i++) {
			Thread.sleep(50);
			try (Stream<Path> files = Files.list(config)) {
				found = files.filter(p -> p.getFileName().toString().startsWith("webadapter")).findFirst().orElse(null);
			}
		}
		file = found;
	}

	static String nativeDir() {
		// Takes the first directory holding an executable eg_webadapter; if there is none, it
		// throws.
		String[] dirs = System.getProperty("java.library.path").split(File.pathSeparator);
		for (int i = 0; i < dirs.length; i++) {
			if (new File(dirs[i], "eg_webadapter").canExecute())
				return dirs[i];
		}
		throw new IllegalStateException("eg_webadapter is not on java.library.path (stubs/target/native)");
	}

	void send(String... lines) throws Exception {
		OutputStream os = process.getOutputStream();
		for (int i = 0; i < lines.length; i++)
			os.write((lines[i] + "\n").getBytes());
		os.flush();
		// There is no acknowledgement, so the sleep gives the adapter time to count the lines
		// before the next executeTest.
		Thread.sleep(200);
	}

	// as Apache does when it stops: the adapter removes its file and segment
	void stop() throws Exception {
		process.getOutputStream().close();
		// Waits for the exit, so the file is already removed when the caller checks for it.
		process.waitFor();
	}
}
