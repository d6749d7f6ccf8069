/*
 * Checks that ODataStatJco2Base, over a 300-second period, folds three SalesOrder requests from
 * two users into one namespace#service#entity group and averages them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ODataStatJco2Base averages the OData request statistics per namespace#service#entity, over
 * JCo 2 from the SAP system stand-in.
 */
class ODataStatJco2BaseTest {

	@Test
	void averagesTheRequestsOfThePeriodPerService(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (SapStandIn sap = new SapStandIn(dir)) {
			// Parts 5, 10 and 15 give total response times of 30, 60 and 90, whose mean is the
			// expected 60.
			ODataStatJco3BaseTest.request(sap, "A1", "ALICE", "Read Feed", 5, ODataStatJco3BaseTest.DESKTOP, SapStandIn.ago(50, "yyyyMMddHHmmss"));
			ODataStatJco3BaseTest.request(sap, "A2", "BOB", "Read Entry", 10, ODataStatJco3BaseTest.PHONE, SapStandIn.ago(40, "yyyyMMddHHmmss"));
			ODataStatJco3BaseTest.request(sap, "A3", "ALICE", "Read Entry", 15, ODataStatJco3BaseTest.DESKTOP, SapStandIn.ago(30, "yyyyMMddHHmmss"));

			ODataStatJco2Base test = new ODataStatJco2Base(sap.args("-period", "300"));
			Hashtable services = test.getData("service");
			assertEquals(60.0, ODataStatJco3BaseTest.value(services, "/SAP/#ZSALES_SRV#SalesOrder", "TotalResTime"));
			// Three requests over 300 seconds, taken as five minutes, give 3 / 5 = 0.6; the two
			// Read Entry requests give 2 / 5 = 0.4.
			assertEquals(0.6, ODataStatJco3BaseTest.value(services, "/SAP/#ZSALES_SRV#SalesOrder", "ReqRate"));
			assertEquals(0.4, ODataStatJco3BaseTest.value(services, "/SAP/#ZSALES_SRV#SalesOrder", "EntryOper"));
		}
	}
}
