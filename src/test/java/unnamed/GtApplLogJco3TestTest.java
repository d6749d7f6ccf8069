package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GtApplLogJco3Test sums the SAP application logs (BALHDR) of the last measure period per
 * "object text#sub-object text" and for ALL, with the error, warning and cancel messages
 * (BAPI_APPLICATIONLOG_GETDETAIL) for drill-down; over JCo 3 from the SAP system stand-in.
 */
class GtApplLogJco3TestTest {

	// a log at the server's date and time, with its message counts: all, cancel, error, warning, info, very important
	static void log(SapStandIn sap, String number, String object, String sub, String date, String time, int all, int cancel,
			int error, int warning, int info, int veryImportant) throws Exception {
		// The count arguments go into the header columns after the fixed ones, with zeros in the
		// columns between them; the very-important count has its own position.
		sap.row("BALHDR", "001", number, object, sub, "EXT-" + number, date, time, "BATCHUSER", "SMQ2", "ZPROG", "B", "1", "", "",
				all, cancel, error, warning, info, 0, 0, veryImportant, 0, 0, 0, "");
	}

	/**
	 * A two-level lookup (object, then metric, then Double); a missing key or a non-Double value
	 * throws instead of returning a default.
	 */
	static double value(Hashtable objects, String object, String metric) {
		return ((Double) ((Hashtable) objects.get(object)).get(metric)).doubleValue();
	}

	@Test
	void sumsTheLogsOfThePeriodPerObject(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (SapStandIn sap = new SapStandIn(dir)) {
			sap.row("BALOBJT", "EN", "CRM", "CRM Middleware");
			sap.row("BALSUBT", "EN", "CRM", "UPLOAD", "Upload");
			// Logs 1 and 2 (60 s and 30 s old) fall inside the 300-second period, so CRM gives
			// TotalLog 2 and TotalMsg 3+1=4. MsgRate 0.8 equals those 4 messages over 5 minutes.
			log(sap, "1", "CRM", "UPLOAD", SapStandIn.ago(60, "yyyyMMdd"), SapStandIn.ago(60, "HHmmss"), 3, 0, 1, 1, 1, 1);
			sap.row("BALM", "001", "1", "000001", "E", "CRM_BUPA", "012", "Partner 4711 is locked");
			sap.row("BALM", "001", "1", "000002", "W", "CRM_BUPA", "044", "Address incomplete");
			sap.row("BALM", "001", "1", "000003", "I", "CRM_BUPA", "001", "Upload started");
			log(sap, "2", "CRM", "UPLOAD", SapStandIn.ago(30, "yyyyMMdd"), SapStandIn.ago(30, "HHmmss"), 1, 1, 0, 0, 0, 1);
			sap.row("BALM", "001", "2", "000001", "A", "CRM_BUPA", "099", "Upload cancelled");
			// Log 3 (90 s old) is counted, but log 4 (900 s old) is outside the period. So ALL has
			// 3 logs and 3+1+2=6 messages, and LogRate 0.6 equals 3 logs over 5 minutes.
			log(sap, "3", "SD", "", SapStandIn.ago(90, "yyyyMMdd"), SapStandIn.ago(90, "HHmmss"), 2, 0, 0, 0, 2, 0);
			log(sap, "4", "SD", "", SapStandIn.ago(900, "yyyyMMdd"), SapStandIn.ago(900, "HHmmss"), 5, 0, 5, 0, 0, 0);

			GtApplLogJco3Test test = new GtApplLogJco3Test(sap.args("-Jco_version", "3.x", "-period", "300"));
			Hashtable objects = test.getData();
			// CRM's codes are replaced by their BALOBJT and BALSUBT texts; SD has no text rows, so
			// its code stays, and its empty sub-object becomes "No sub object".
			assertEquals(new TreeSet(java.util.Arrays.asList("ALL", "CRM Middleware#Upload", "SD#No sub object")), new TreeSet(objects.keySet()));
			assertEquals(2, value(objects, "CRM Middleware#Upload", "TotalLog"));
			assertEquals(4, value(objects, "CRM Middleware#Upload", "TotalMsg"));
			assertEquals(0.8, value(objects, "CRM Middleware#Upload", "MsgRate"));
			assertEquals(1, value(objects, "CRM Middleware#Upload", "CancelLog"));
			assertEquals(1, value(objects, "CRM Middleware#Upload", "ErrorLog"));
			assertEquals(1, value(objects, "CRM Middleware#Upload", "WarnMsg"));
			assertEquals(2, value(objects, "CRM Middleware#Upload", "VyImpMsg"));
			ArrayList errors = test.getUserDDLists("CRM Middleware#Upload", "MsgDDErrList");
			// Position 26 of a drill-down row holds the message text of the error message.
			assertEquals("Partner 4711 is locked", ((ArrayList) errors.get(0)).get(26));
			assertEquals(1, value(objects, "SD#No sub object", "InfoLog"));
			assertEquals(3, value(objects, "ALL", "TotalLog"));
			assertEquals(6, value(objects, "ALL", "TotalMsg"));
			assertEquals(0.6, value(objects, "ALL", "LogRate"));
		}
	}

	@Test
	void keepsAPeriodAcrossMidnight(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (SapStandIn sap = new SapStandIn(dir)) {
			// the system's clock shows 00:01 now
			String now = SapStandIn.ago(0, "HHmmss");
			// Seconds since midnight, read from the HHmmss string, for example 143000 gives 52200.
			int secondOfDay = Integer.parseInt(now.substring(0, 2)) * 3600 + Integer.parseInt(now.substring(2, 4)) * 60
					+ Integer.parseInt(now.substring(4));
			// The offset moves the system's clock to 60 s past midnight; at 14:30:00 it is 60 -
			// 52200 = -52140.
			sap.sql("UPDATE RFCSI SET RFCTZONE = ?", "" + (60 - secondOfDay));
			String today = SapStandIn.ago(0, "yyyyMMdd");
			String yesterday = SapStandIn.ago(24 * 3600, "yyyyMMdd");
			// 23:58:00 yesterday is 3 minutes before 00:01, and 00:00:30 today is 30 s before it;
			// counting both requires the window to cross the date change.
			log(sap, "1", "SD", "", yesterday, "235800", 1, 0, 0, 0, 1, 0);
			log(sap, "2", "SD", "", today, "000030", 1, 0, 0, 0, 1, 0);

			GtApplLogJco3Test test = new GtApplLogJco3Test(sap.args("-Jco_version", "3.x", "-period", "300"));
			assertTrue(test.collectDataFromSAP());
			assertEquals(2, value(test.getData(), "ALL", "TotalLog"));
		}
	}
}
