package com.eg;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DBConnectionThread against the Oracle stand-in (an H2 server reached through the stand-in
 * Oracle driver): done once it tried, with a connection only for the right password.
 */
class DBConnectionThreadTest {

	@Test
	void connectsInTheBackgroundAndSignalsDone(@TempDir Path dir) throws Exception {
		// Port 0 picks a free port, and -ifNotExists lets the first login create its database
		// under the temporary directory.
		Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", dir.toString()).start();
		try {
			String host = "127.0.0.1:" + server.getPort() + ":ORCL";
			DBConnectionThread ok = new DBConnectionThread(host, "system", "manager");
			// The thread is never started here, so it must run from its constructor; join waits at
			// most 10 s.
			ok.join(10000);
			assertTrue(ok.done);
			assertNotNull(ok.conn);
			ok.conn.close();

			// A refused login still ends with done set, and conn stays null.
			DBConnectionThread wrong = new DBConnectionThread(host, "system", "wrong");
			wrong.join(10000);
			assertTrue(wrong.done);
			assertNull(wrong.conn);
		} finally {
			server.stop();
		}
	}
}
