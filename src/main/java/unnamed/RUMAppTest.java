package unnamed;

import java.util.ArrayList;

/**
 * Real user monitoring of a whole application (see EgRUMBase): one row, named by the reporting
 * name, with the page views from desktops, tablets and mobiles as three more measures.
 */
public class RUMAppTest extends EgRUMBase {

	public RUMAppTest(String[] args) {
		super(args);
		// The base measures, plus the desktop, tablet and mobile page-view counts that getValues
		// appends.
		setMeasureCount(MEASURES.length + 3);
	}

	String getKey(RUMMeasureData data) {
		return reportingName;
	}

	ArrayList getValues(String key, RUMSummaryData summary) {
		ArrayList values = super.getValues(key, summary);
		String[] devices = {"Desktop", "Tablet", "Mobile"};
		ArrayList views = summary.getRUMData();
		for (int d = 0; d < devices.length; d++) {
			int count = 0;
			for (int i = 0; i < views.size(); i++) {
				if (((RUMMeasureData) views.get(i)).device.equals(devices[d]))
					count++;
			}
			// Devices are compared case-sensitively. Views from any other device are in none of
			// the three counts.
			values.add(new Double(count));
		}
		return values;
	}
}
