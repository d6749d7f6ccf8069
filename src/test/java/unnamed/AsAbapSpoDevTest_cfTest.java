package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.eg.EgDateInfo;

/**
 * AsAbapSpoDevTest_cf reports each spool device of TSP03D (read over JCo 2 from the SAP system
 * stand-in) as one row keyed by its name, its coded settings as text.
 */
class AsAbapSpoDevTest_cfTest {

	@Test
	void reportsEachSpoolDeviceWithItsSettingsAsText(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		try (SapStandIn sap = new SapStandIn(dir)) {
			// TSP0A maps the type code POST2 to its text, which becomes the first value.
			sap.row("TSP0A", "POST2", "PostScript level 2");
			// The TSP03D fields follow its column order. The device name PS10 becomes the row key.
			sap.row("TSP03D", "PS10", "POST2", "ADMIN", "20231115170510", "753", "DEV", "HP LaserJet", "P", "", "X", "", "N", "", "",
					"", "Floor 2", "", "L", "printhost", "", "30", "R", "S", "", "X", "", "D", "");

			AsAbapSpoDevTest_cf test = new AsAbapSpoDevTest_cf(sap.args());
			assertTrue(test.executeTest());
			assertEquals(1, test.results.size());
			// The expected change time is formatted the way the test formats it, so it follows the
			// local time zone.
			String changed = new EgDateInfo().egetDate(new SimpleDateFormat("yyyyMMddHHmmss").parse("20231115170510").getTime());
			// Coded letters come back as text. A blank field shows "-" or "No", depending on the
			// setting.
			assertEquals(Arrays.asList("PostScript level 2", "ADMIN", changed, "753", "DEV", "HP LaserJet", "Production printing",
					"Standared printer", "Device is locked", "No", "Only pass one copy to host spool system", "-", "No", "No", "Floor 2",
					"-", "Print Locally Using LP/LPR", "printhost", "-", "30 (Seconds)", "Only use secure transfer",
					"Integrity protection", "-", "Yes", "No", "DUPLEX: Print on both sides", "No"),
					Arrays.asList(((EgResultSet) test.results.get("NULL|+PS10")).values));
			// a device with a blank change time shows "-" there and is still reported
			sap.row("TSP03D", "PS01", "POST2", "ADMIN", "", "753", "DEV", "HP LaserJet", "P", "", "X", "", "N", "", "",
					"", "Floor 2", "", "L", "printhost", "", "30", "R", "S", "", "X", "", "D", "");
			// This run sees both devices. PS01 has an empty change time.
			assertTrue(test.executeTest());
			assertEquals("-", ((EgResultSet) test.results.get("NULL|+PS01")).values[2]);
		}
	}
}
