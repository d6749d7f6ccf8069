package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * ApacheStatHelper prints Debian apache2's mod_status page (as .ci/run starts apache2, with its
 * default-ssl site and self-signed certificate) on one line between its markers, over http and
 * over https.
 */
class ApacheStatHelperTest {

	@Test
	void printsTheStatusPage() throws Exception {
		String[] urls = {"http://127.0.0.1/server-status?auto", "https://127.0.0.1/server-status?auto"};
		for (int i = 0; i < urls.length; i++) {
			// stdout is swapped for each URL and restored in finally, so a failure still leaves
			// System.out intact.
			PrintStream stdout = System.out;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			System.setOut(new PrintStream(bytes, true));
			try {
				ApacheStatHelper.main(new String[] {"-url", urls[i]});
			} finally {
				System.setOut(stdout);
			}
			String[] lines = bytes.toString().split("\n");
			// Exactly three lines are expected: the whole status page comes out on the one line
			// between the two markers.
			assertEquals(3, lines.length, bytes.toString());
			assertEquals("**URL Content Starts**", lines[0]);
			assertTrue(lines[1].contains("ServerVersion: Apache/2") && lines[1].contains("Scoreboard: "), lines[1]);
			assertEquals("**URL Content Ends**", lines[2]);
		}
	}
}
