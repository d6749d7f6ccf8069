package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ODataStatJco3Base averages the SAP Gateway's OData request statistics (/IWFND/SU_STATS) of the
 * last measure period per user, and over the users for ALL; over JCo 3 from the SAP system
 * stand-in.
 */
class ODataStatJco3BaseTest {

	static final String DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	static final String PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1";

	// a request at the UTC time stamp (yyyyMMddHHmmss) whose total response time is 6 * part: hub,
	// RFC, app and non-GW time of one part each, backend of two
	static void request(SapStandIn sap, String id, String user, String operation, int part, String agent, String stamp) throws Exception {
		sap.row("/IWFND/SU_STATS", "001", id, "ZSALES_SRV", "/SAP/", "0001", operation, "SalesOrder", 6 * part, part, part, 2 * part,
				part, part, 0, part, 500, 2000, 10, user, "", 0, "json", agent, "/sap/opu/odata/sap/ZSALES_SRV/SalesOrderSet",
				new BigDecimal(stamp + ".1234560"));
	}

	/**
	 * A missing group or metric ends in a NullPointerException.
	 */
	static double value(Hashtable groups, String group, String metric) {
		return ((Double) ((Hashtable) groups.get(group)).get(metric)).doubleValue();
	}

	@Test
	void averagesTheRequestsOfThePeriodPerUser(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (SapStandIn sap = new SapStandIn(dir)) {
			// Part 15 gives the largest total, 6 * 15 = 90.
			String slowest = SapStandIn.ago(30, "yyyyMMddHHmmss");
			request(sap, "A1", "ALICE", "Read Feed", 5, DESKTOP, SapStandIn.ago(50, "yyyyMMddHHmmss"));
			request(sap, "A2", "ALICE", "Read Entry", 10, PHONE, SapStandIn.ago(40, "yyyyMMddHHmmss"));
			request(sap, "A3", "ALICE", "Read Entry", 15, DESKTOP, slowest);
			request(sap, "B1", "BOB", "Metadata", 10, DESKTOP, SapStandIn.ago(20, "yyyyMMddHHmmss"));
			// 900 seconds ago lies outside the 300-second period, so BOB's figures come from B1
			// alone.
			request(sap, "B2", "BOB", "Metadata", 10, DESKTOP, SapStandIn.ago(900, "yyyyMMddHHmmss"));

			ODataStatJco3Base test = new ODataStatJco3Base(sap.args("-Jco_version", "3.x", "-period", "300"));
			Hashtable users = test.getData("user");
			// ALICE's average is (30 + 60 + 90) / 3 = 60 over 3 records. 3 requests per 300 s is
			// 0.6 per minute, and her agents are one phone and two desktops.
			assertEquals(60.0, value(users, "ALICE", "TotalResTime"));
			assertEquals(3.0, value(users, "ALICE", "TotalRecords"));
			assertEquals(0.6, value(users, "ALICE", "ReqRate"));
			assertEquals(1.0, value(users, "ALICE", "MobileCount"));
			assertEquals(2.0, value(users, "ALICE", "DesCount"));
			assertEquals(60.0, value(users, "BOB", "TotalResTime"));
			// ALL averages over the two users, not the requests: (60 + 60) / 2 = 60 and (3 + 1) /
			// 2 = 2 records.
			assertEquals(60.0, value(users, "ALL", "TotalResTime"));
			assertEquals(2.0, value(users, "ALL", "TotalRecords"));

			// the drill-down: the slowest requests first, each with its time as dd/MM/yyyy HH:mm:ss
			ArrayList dd = test.getUserDDLists("ALICE", "TotalResTime_DD");
			// Index 7 holds the total response time, sorted from 90 first to 30 last.
			assertEquals(90.0, ((ArrayList) dd.get(0)).get(7));
			assertEquals(30.0, ((ArrayList) dd.get(2)).get(7));
			// The stamp yyyyMMddHHmmss is reordered as dd/MM/yyyy HH:mm:ss.
			assertEquals(slowest.substring(6, 8) + "/" + slowest.substring(4, 6) + "/" + slowest.substring(0, 4) + " "
					+ slowest.substring(8, 10) + ":" + slowest.substring(10, 12) + ":" + slowest.substring(12), ((ArrayList) dd.get(0)).get(3));
		}
	}
}
