package unnamed;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes logins into utmp with util-linux's utmpdump, owned by this JVM so that `who` takes them
 * as live; restore puts the file back as it was.
 */
class Logins {

	static final Path UTMP = Path.of("/var/run/utmp");

	/**
	 * Writes one login per user/host pair; returns the former utmp (null when there was none).
	 */
	static byte[] write(String... userAndHost) throws Exception {
		// The former contents are kept for restore; null makes restore delete the file.
		byte[] saved = Files.exists(UTMP) ? Files.readAllBytes(UTMP) : null;
		// This JVM's pid on each record, so `who` treats the logins as live.
		long pid = ProcessHandle.current().pid();
		// Type 7 is a user process; fields are padded to utmpdump's widths.
		String rec = "[7] [%05d] [%-4s] [%-8s] [%-12s] [%-20s] [0.0.0.0        ] [2024-05-01T10:00:00,000000+00:00]\n";
		StringBuffer records = new StringBuffer();
		// Users come in user/host pairs; a trailing user without a host is ignored.
		for (int i = 0; i + 1 < userAndHost.length; i += 2)
			records.append(String.format(rec, pid, "ts/" + i, userAndHost[i], "pts/" + i, userAndHost[i + 1]));
		// The shell redirection writes utmp and needs write access to it; utmpdump's errors are
		// discarded.
		Process p = new ProcessBuilder("sh", "-c", "utmpdump -r > " + UTMP).redirectError(new File("/dev/null")).start();
		// Closing the stream ends utmpdump's input; waitFor would block without it.
		try (OutputStream os = p.getOutputStream()) {
			os.write(records.toString().getBytes());
		}
		if (p.waitFor() != 0)
			throw new IllegalStateException("utmpdump failed");
		return saved;
	}

	static void restore(byte[] saved) throws Exception {
		if (saved != null)
			Files.write(UTMP, saved);
		else
			Files.deleteIfExists(UTMP);
	}
}
