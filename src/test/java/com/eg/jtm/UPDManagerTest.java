package com.eg.jtm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * URL pattern aggregation: requests counted in the working copy reach the measures at the snapshot, and when
 * there are more patterns than the limit the patterns with errors go first, then the slowest.
 */
class UPDManagerTest {

	private static MethodInfo request(long time, boolean error) {
		Hashtable props = new Hashtable();
		if (error)
			props.put("isErrorURL", Boolean.TRUE);
		return new MethodInfo("HTTP", time, props);
	}

	/**
	 * A new pattern is added and the tables rebuilt before its data is fetched from the working
	 * copy.
	 */
	private static void add(UPDManager upd, String pattern, long time, boolean error) {
		if (upd.autoPatternTable.get(pattern) == null) {
			upd.autoPatternTable.put(pattern, pattern);
			upd.updateTables4Auto();
		}
		URLPatternData data = (URLPatternData) upd.getUPDTblWC(false).get(pattern);
		if (error)
			data.addURLInfo(request(time, true), true, "Web", -1, -1, -1);
		else
			data.updateAllUrlCount(request(time, false), true, "Web", -1, -1, -1);
	}

	@Test
	void errorPatternsThenTheSlowestWithinTheLimit() {
		PropsManager props = new PropsManager();
		props.initProps();
		ArrayList values = new ArrayList(Arrays.asList(new String[34]));
		values.set(21, "2"); // at most 2 grouped URLs per period
		props.handlePropChangesFromTest(values, "BusinessTransTest");
		UPDManager upd = new UPDManager(props);
		add(upd, "/fast/*", 10, true);
		add(upd, "/slow/*", 900, false);
		add(upd, "/slow/*", 700, false);
		add(upd, "/medium/*", 300, false);
		// Only what the working copy holds at this point goes into the measures.
		upd.updateTransmitCopy4Auto();
		add(upd, "/slow/*", 5000, false); // after the snapshot: the next period's

		Hashtable measures = upd.getMeasures(false, "BusinessTransTest");
		assertEquals(new HashSet(Arrays.asList("/fast/*", "/slow/*", "SUMMARY_PATTERN")), measures.keySet());
		ArrayList slow = (ArrayList) ((Hashtable) measures.get("/slow/*")).get("patternData");
		// Two requests, 900 + 700 = 1600 ms; the 5000 ms request came after the snapshot.
		assertEquals(Arrays.asList(2.0, 1600.0), slow.subList(0, 2));
		ArrayList summary = (ArrayList) ((Hashtable) measures.get("SUMMARY_PATTERN")).get("SUMMARY_PATTERN");
		// The summary still counts the dropped pattern: 4 requests, 10 + 900 + 700 + 300 = 1910
		// ms. The 1.0 and 10.0 match the single 10 ms error request.
		assertEquals(Arrays.asList(4.0, 1910.0, 0.0, 0.0, 1.0, 10.0), summary.subList(0, 6));
	}
}
