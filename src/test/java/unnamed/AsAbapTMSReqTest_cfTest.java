/*
 * Checks AsAbapTMSReqTest_cf against rows loaded into SapStandIn. request() writes one transport
 * request as an E070 header, its E071 object entries and a TMSBUFFER line, and rows() turns the
 * result keys into a sorted set for comparison. The first test checks which requests fall in the
 * window and that a second executeTest on the same instance reports only what was added after the
 * first. The second presets the last-measure date and time so the window spans midnight.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AsAbapTMSReqTest_cf reports the objects of the transport requests released (E070, E071,
 * TMSBUFFER over JCo 3 from the SAP system stand-in) since its last run: the first run looks one
 * measure period back.
 */
class AsAbapTMSReqTest_cfTest {

	/**
	 * Objects come as pairs of PGMID and object name. The E070 date and time are taken from
	 * SapStandIn.ago, so the request is stamped secondsAgo before now.
	 */
	static void request(SapStandIn sap, String trkorr, String status, int secondsAgo, String... objects) throws Exception {
		sap.row("E070", trkorr, "K", status, "QAS", "SYST", "DEVELOPER", SapStandIn.ago(secondsAgo, "yyyyMMdd"),
				SapStandIn.ago(secondsAgo, "HHmmss"), "");
		// Steps over pairs, so an odd count throws on objects[i + 1]. The E071 sequence is "00000"
		// + i, so for pairs at i = 0 and 2 it gives "000000" and "000002". The object type is PROG
		// for R3TR and REPS otherwise.
		for (int i = 0; i < objects.length; i += 2)
			sap.row("E071", trkorr, "00000" + i, objects[i], objects[i].equals("R3TR") ? "PROG" : "REPS", objects[i + 1], "", "X", "");
		sap.row("TMSBUFFER", "QAS", trkorr, "100", "001", "Request " + trkorr);
	}

	/**
	 * The results table is unordered, so sorting its keys lets assertEquals compare it with a
	 * TreeSet regardless of insertion order.
	 */
	static TreeSet rows(EgTest test) {
		return new TreeSet(test.results.keySet());
	}

	@Test
	void reportsTheObjectsOfRequestsReleasedSinceTheLastRun(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (SapStandIn sap = new SapStandIn(dir)) {
			// The KO100 and DD07T texts are the ones expected back as "Program" and "Main object"
			// in the ZREPORT row.
			sap.row("KO100", "E", "R3TR", "PROG", "Program");
			sap.row("KO100", "E", "LIMU", "REPS", "Report source code");
			sap.row("DD07T", "PGMID", "E", "A", "0001", "0000", "Main object", "R3TR");
			// With -period 300, only DEVK900001 counts: it has status R and is 30 s old.
			// DEVK900002 is 600 s old and DEVK900003 has status D, so neither is reported.
			request(sap, "DEVK900001", "R", 30, "R3TR", "ZREPORT", "LIMU", "ZINCLUDE");
			request(sap, "DEVK900002", "R", 600, "R3TR", "ZOLD");
			request(sap, "DEVK900003", "D", 30, "R3TR", "ZNOTRELEASED");

			AsAbapTMSReqTest_cf test = new AsAbapTMSReqTest_cf(sap.args("-Jco_version", "3.x", "-period", "300"));
			assertTrue(test.executeTest());
			assertEquals(new TreeSet(Arrays.asList("NULL|+ZINCLUDE", "NULL|+ZREPORT")), rows(test));
			// Index 3 of the row is not compared.
			Object[] v = ((EgResultSet) test.results.get("NULL|+ZREPORT")).values;
			assertEquals(Arrays.asList("Main object", "Program", "DEVELOPER"), Arrays.asList(v).subList(0, 3));
			assertEquals(Arrays.asList("Workbench request", "Repository, cross-client objects", "QAS", "001", "100", "-",
					"Request DEVK900001"), Arrays.asList(v).subList(4, 11));

			// the next run starts where this one ended
			request(sap, "DEVK900004", "N", 0, "R3TR", "ZNEW");
			// DEVK900004 is stamped at the current second. The pause lets the clock move past it
			// before the second run, which then reports ZNEW and none of the earlier objects.
			Thread.sleep(1000);
			assertTrue(test.executeTest());
			assertEquals(new TreeSet(Arrays.asList("NULL|+ZNEW")), rows(test));
		}
	}

	@Test
	void keepsAPeriodAcrossMidnight(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (SapStandIn sap = new SapStandIn(dir)) {
			// The release is at 23:59:30 yesterday and the last run at 23:59:00 yesterday. The
			// window therefore runs from yesterday into today and must still include ZLATE.
			String yesterday = SapStandIn.ago(24 * 3600, "yyyyMMdd");
			sap.row("E070", "DEVK900005", "K", "R", "QAS", "SYST", "DEVELOPER", yesterday, "235930", "");
			sap.row("E071", "DEVK900005", "000001", "R3TR", "PROG", "ZLATE", "", "X", "");
			sap.row("TMSBUFFER", "QAS", "DEVK900005", "100", "001", "Late release");

			AsAbapTMSReqTest_cf test = new AsAbapTMSReqTest_cf(sap.args("-Jco_version", "3.x"));
			test.LAST_MEAS_DATE = yesterday;
			test.LAST_MEAS_TIME = "235900";
			assertTrue(test.executeTest());
			assertEquals(new TreeSet(Arrays.asList("NULL|+ZLATE")), rows(test));
		}
	}
}
