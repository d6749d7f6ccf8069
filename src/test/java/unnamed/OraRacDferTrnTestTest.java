/*
 * Checks OraRacDferTrnTest on a 12.2 instance, where it counts deferred transactions and errors
 * and keeps DD entries, and on 19.0, where it reports nothing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OraRacDferTrnTest against the Oracle stand-in: deferred transactions and their errors on a
 * 12c instance; nothing from 18c on.
 */
class OraRacDferTrnTestTest {

	@Test
	void countsDeferredTransactionsAndErrorsBefore18c(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (OraStandIn ora = new OraStandIn(dir)) {
			// Two deftran rows give the count 2, and the one deferror row gives the error count 1.
			ora.sql("update v$instance set version = '12.2.0.1.0'",
					"insert into sys.deftran values ('1.2.3', 5, 'D', sysdate), ('1.2.4', 6, null, sysdate - 1)",
					"insert into sys.deferror (deferred_tran_id, callno, destination, start_time, error_number, error_msg)"
							+ " values ('1.2.4', 0, 'REMOTE.DB', sysdate, 1403, 'no data found')",
					// the error is of the transaction's first call, not of its second
					"insert into sys.defcall values (0, '1.2.4', 'SCOTT', 'PKG', 'PROC', 2), (1, '1.2.4', 'SCOTT', 'PKG', 'PROC2', 1)");
			// Built by hand rather than by OraStandIn.args, so the SID is passed as -orasid
			// instead of -info.
			String[] args = {"-host", "127.0.0.1", "-port", "" + ora.port, "-orasid", OraStandIn.SID, "-user",
					OraStandIn.USER, "-password", EgCrypt.encrypt(OraStandIn.PASSWORD, true)};
			OraRacDferTrnTest test = new OraRacDferTrnTest(args);
			test.executeTest();
			assertArrayEquals(new double[] {2, 1}, OraStandIn.values(test, "NULL|+"));
			assertEquals(2, test.ddMeasures.size());
			// The prefix length is 15, from 1.2.4 (5), 0 (1) and REMOTE.DB (9), plus two field
			// separators.
			assertEquals("1.2.4" + EgTest_DD.fieldSep + "0" + EgTest_DD.fieldSep + "REMOTE.DB",
					((String) test.err_ddMeasures.get(0)).substring(0, 15 + 2 * EgTest_DD.fieldSep.length()));

			// Only the version changes here, so the 19c version alone leaves the results empty.
			ora.sql("update v$instance set version = '19.0.0.0.0'");
			test = new OraRacDferTrnTest(args);
			test.executeTest();
			assertEquals(0, test.results.size());
		}
	}
}
