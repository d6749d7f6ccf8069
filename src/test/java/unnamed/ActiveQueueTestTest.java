package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ActiveQueueTest reads Debian postfix's real `qshape active`. Postfix runs with
 * relayhost = [127.0.0.1]:10025 (set by .ci/run); this test listens there and never greets,
 * so a mail it sends stays in the active queue while it is measured.
 */
class ActiveQueueTestTest {

	@Test
	void measuresTheActiveQueue(@TempDir Path install) throws Exception {
		System.setProperty("eg.install.dir", install.toString());
		Vector held = new Vector();
		// Postfix relays to this address and port; binding it here is what keeps the mail in the
		// active queue.
		try (ServerSocket relay = new ServerSocket(10025, 10, InetAddress.getByName("127.0.0.1"))) {
			// Accepted sockets are kept in held so the finally block can close them. The loop ends
			// when accept throws, and that exception is dropped.
			Thread t = new Thread(() -> {
				try {
					while (true)
						held.add(relay.accept());
				} catch (Exception e) {
				}
			});
			// A daemon thread cannot keep the JVM alive while it is blocked in accept.
			t.setDaemon(true);
			t.start();
			Process p = new ProcessBuilder("/usr/sbin/sendmail", "-f", "sender@example.org", "user@activequeue.test").start();
			try (OutputStream os = p.getOutputStream()) {
				os.write("Subject: queued\n\nheld in the active queue\n".getBytes());
			}
			assertEquals(0, p.waitFor());

			ActiveQueueTest test = new ActiveQueueTest(new String[] {"-host", "vm", "-port", "NULL", "-useSUDO", "no"});
			ArrayList row = null;
			// Up to 60 tries, 500 ms apart, gives postfix about 30 seconds to move the mail into
			// the active queue.
			for (int i = 0; i < 60 && row == null; i++) {
				Thread.sleep(500);
				assertTrue(test.executeTest());
				for (Object r : test.queue_dd)
					if (((ArrayList) r).get(0).equals("activequeue.test"))
						row = (ArrayList) r;
				if (row == null) // asks postfix to pick the mail up and retry it now (sendmail -q)
					new ProcessBuilder("/usr/sbin/postqueue", "-f").inheritIO().start().waitFor();
			}
			// The queue listing is used only in the failure message.
			Process mailq = new ProcessBuilder("/usr/sbin/postqueue", "-p").redirectErrorStream(true).start();
			assertTrue(row != null, "no activequeue.test row in " + test.queue_dd + ", queue:\n"
					+ new String(mailq.getInputStream().readAllBytes()));
			// A row holds 12 fields: the domain first, then a count that must be at least 1.
			assertEquals(12, row.size());
			assertTrue(Integer.parseInt((String) row.get(1)) >= 1);
			assertEquals(1, test.results.size());
			EgResultSet rs = (EgResultSet) test.results.get("NULL|+");
			assertEquals(11, rs.values.length);
			assertTrue(((Double) rs.values[0]).doubleValue() >= 1);
		} finally {
			for (Object s : held)
				((Socket) s).close();
		}
	}
}
