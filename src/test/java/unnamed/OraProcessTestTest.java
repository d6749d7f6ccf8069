package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OraProcessTest and its DD with the egoraprocess_check stand-in (stubs/bin, on the PATH) over
 * this host's processes: a pattern that matches this JVM is counted; one that matches nothing
 * reports -5 and keeps every process line, with its own CPU and memory, as DD.
 */
class OraProcessTestTest {

	@Test
	void countsMatchingProcessesAndListsTheOthersForAMissingOne(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		// Entries are separated by # and each is name:pattern; the pmon pattern matches no process
		// on the host.
		OraProcessTest test = new OraProcessTest(new String[] {"-host", "127.0.0.1", "-port", "1521", "-sid", "ORCL",
				"-process", "jvm:*surefire*#pmon:*ora_pmon_NOSUCHDB*"});
		assertTrue(test.executeTest());
		double[] jvm = OraStandIn.values(test, "NULL|ORCL+jvm");
		// The pattern matches this JVM, so the count is at least one and the third value is above
		// 0.
		assertTrue(jvm[0] >= 1 && jvm[2] > 0, java.util.Arrays.toString(jvm));
		// With no match, the count is 0 and the other two values are -5.
		assertArrayEquals(new double[] {0, -5, -5}, OraStandIn.values(test, "NULL|ORCL+pmon"));

		// A pattern that matched keeps no DD lines.
		assertNull(test.ddProcessHash.get("jvm"));
		ArrayList lines = (ArrayList) test.ddProcessHash.get("pmon");
		String own = null;
		for (int i = 0; i < lines.size(); i++) {
			String[] f = ((String) lines.get(i)).split(java.util.regex.Pattern.quote(EgTest_DD.fieldSep));
			// Field 1 of each line is the pid, which singles out this JVM's line.
			if (f[1].equals("" + ProcessHandle.current().pid()))
				own = (String) lines.get(i);
		}
		assertNotNull(own);
		// user, pid, start, time, cpu %, memory %, command: this JVM holds memory
		assertTrue(Double.parseDouble(own.split(java.util.regex.Pattern.quote(EgTest_DD.fieldSep))[5]) > 0, own);

		new OraProcessTest_DD("OraProcessTest").Num_procs_running_dd("OraProcessTest", "Num_procs_running", "127.0.0.1",
				"127.0.0.1", "1521", "NULL", "ORCL+pmon", "host", "12/12/2026 10:00:00", "0", test);
		String dd = Files.readString(dir.resolve("agent/data/OraProcessTest_DD"));
		// Every kept process line is written, and splitting on ~^~ yields one piece more than
		// there are lines.
		assertEquals(lines.size(), dd.split("~\\^~").length - 1);
	}
}
