/*
 * Checks BWProcChainTest and BWProcChainTest_DD against RSPCLOGCHAIN and RSPCPROCESSLOG rows in
 * SapStandIn. process() writes one process of a chain run. The test first asserts the two counts
 * per chain, then has the DD class write one line for each of the two measures to
 * agent/data/BWProcChainTest_DD under the install dir.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BWProcChainTest counts per SAP BW process chain the processes that ended in the last measure
 * period, completed or with errors (RSPCPROCESSLOG, RSPCLOGCHAIN over JCo 3 from the SAP system
 * stand-in); BWProcChainTest_DD writes those processes to the DD file, as the tester calls it.
 */
class BWProcChainTestTest {

	/**
	 * Each process starts 60 s before it ends. Both times are yyyyMMddHHmmss numbers held as
	 * BigDecimal, and the instance is "I" plus the variant.
	 */
	static void process(SapStandIn sap, String run, String type, String variant, String state, int endedAgo) throws Exception {
		sap.row("RSPCPROCESSLOG", run, type, variant, "I" + variant, new BigDecimal(SapStandIn.ago(endedAgo + 60, "yyyyMMddHHmmss")),
				new BigDecimal(SapStandIn.ago(endedAgo, "yyyyMMddHHmmss")), state);
	}

	@Test
	void countsTheProcessesOfEachChainAndWritesThemAsDD(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		// The DD class writes into agent/data, so that directory must exist before the DD calls.
		Files.createDirectories(dir.resolve("agent/data"));
		try (SapStandIn sap = new SapStandIn(dir)) {
			sap.row("RSPCLOGCHAIN", "ZSALES", "RUN1", SapStandIn.ago(300, "yyyyMMdd"), SapStandIn.ago(300, "HHmmss"), "R");
			sap.row("RSPCLOGCHAIN", "ZHR", "RUN2", SapStandIn.ago(300, "yyyyMMdd"), SapStandIn.ago(300, "HHmmss"), "X");
			// With -period 300, ZSALES_OLD ended 900 s ago and is out of the window. That leaves
			// ZSALES with two G (completed) and one R (error): {2, 1}.
			process(sap, "RUN1", "TRIGGER", "ZSALES_START", "G", 90);
			process(sap, "RUN1", "LOADING", "ZSALES_LOAD", "G", 60);
			process(sap, "RUN1", "DTP_LOAD", "ZSALES_DTP", "R", 30);
			process(sap, "RUN1", "ABAP", "ZSALES_OLD", "G", 900);
			// ZHR's only process has state X and counts as an error: {0, 1}.
			process(sap, "RUN2", "LOADING", "ZHR_LOAD", "X", 30);

			BWProcChainTest test = new BWProcChainTest(sap.args("-Jco_version", "3.x", "-period", "300"));
			assertTrue(test.executeTest());
			assertEquals(2, test.results.size());
			assertArrayEquals(new double[] {2, 1}, OraStandIn.values(test, "NULL|+ZSALES"));
			assertArrayEquals(new double[] {0, 1}, OraStandIn.values(test, "NULL|+ZHR"));

			BWProcChainTest_DD dd = new BWProcChainTest_DD("BWProcChainTest");
			// The completed measure writes the first line and the error measure the second.
			dd.Current_completed_dd("BWProcChainTest", "Current_completed", "127.0.0.1", "sapbw", "3200", "NULL", "+ZSALES",
					"agenthost", "01/01/2024 00:00:00", "0", test);
			dd.Current_error_processes_dd("BWProcChainTest", "Current_error_processes", "127.0.0.1", "sapbw", "3200", "NULL",
					"+ZSALES", "agenthost", "01/01/2024 00:00:00", "0", test);
			List<String> lines = Files.readAllLines(dir.resolve("agent/data/BWProcChainTest_DD"));
			assertEquals(2, lines.size());
			String sep = EgTest_DD.fieldSep;
			// The line opens with test, measure, target host, port, the two info parts and a
			// trailing separator. The IP argument is not among these fields.
			assertTrue(lines.get(0).startsWith("BWProcChainTest$&$Current_completed$&$sapbw$&$3200$&$NULL$&$+ZSALES$&$"), lines.get(0));
			assertTrue(lines.get(0).contains("TRIGGER" + sep + "ZSALES_START" + sep), lines.get(0));
			assertTrue(lines.get(0).contains("LOADING" + sep + "ZSALES_LOAD" + sep), lines.get(0));
			assertTrue(lines.get(1).contains("DTP_LOAD" + sep + "ZSALES_DTP" + sep), lines.get(1));
			// The error line shows the status text and is followed by the run ID RUN1 and "~^~".
			assertTrue(lines.get(1).contains(sep + "Ended with errors" + sep + "RUN1~^~"), lines.get(1));
		}
	}
}
