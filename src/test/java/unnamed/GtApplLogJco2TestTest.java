package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GtApplLogJco2Test sums the SAP application logs as GtApplLogJco3Test does, over JCo 2: each
 * run takes a client of the pool and gives it back.
 */
class GtApplLogJco2TestTest {

	@Test
	void sumsTheLogsOfThePeriodRunAfterRun(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (SapStandIn sap = new SapStandIn(dir)) {
			GtApplLogJco3TestTest.log(sap, "1", "SD", "", SapStandIn.ago(60, "yyyyMMdd"), SapStandIn.ago(60, "HHmmss"), 2, 0, 1, 0, 1, 0);
			// The one E message of log 1.
			sap.row("BALM", "001", "1", "000001", "E", "V1", "001", "Order 4969 not saved");
			GtApplLogJco2Test test = new GtApplLogJco2Test(sap.args("-period", "300"));
			// MAX_CLIENTS + 1 runs: a run that kept its pool client would exhaust the pool before
			// the last one.
			for (int run = 0; run <= AsAbapJco2Base.MAX_CLIENTS; run++) {
				Hashtable objects = test.getData();
				assertEquals(1, GtApplLogJco3TestTest.value(objects, "SD#No sub object", "ErrorLog"), "run " + run);
				// Two messages over a 300 s period, per minute: 2 / 5 = 0.4.
				assertEquals(0.4, GtApplLogJco3TestTest.value(objects, "ALL", "MsgRate"), "run " + run);
			}
		}
	}
}
