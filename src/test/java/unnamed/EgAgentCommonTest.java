package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Host info as its main prints it: the OS line, then one line per address of the host, loopback
 * left out (on Linux, whose netstat -in lists no addresses, too).
 */
class EgAgentCommonTest {

	@Test
	void mainPrintsTheOsAndTheHostsAddresses() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes every println land in printed before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			EgAgentCommon.main(new String[0]);
		} finally {
			// System.out is restored even when main throws.
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.startsWith("OS 6\n"), text);
		assertTrue(text.contains("\nip ="), text);
		// Loopback addresses are left out, both IPv4 and IPv6.
		assertFalse(text.contains("ip =127.0.0.1"), text);
		assertFalse(text.contains("ip =0:0:0:0:0:0:0:1"), text);
	}
}
