package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the tests that compute their measures in computeMeasures(Hashtable) and hand them on
 * as rows with addNewMeasure. executeTest() runs computeMeasures once and turns each row into a
 * result set of results (see EgTest): the row's descriptor follows the infoFieldSeparator in
 * the index, and its values (Doubles, or markers such as "##NA##") are the result set's values.
 *
 * Arguments besides those EgTest reads: -mCount (measureCount), -agentless y (meAgentless).
 * Every "-name value" pair can be read back with getValueForParam("name").
 */
public class GenericTest extends EgTest {

	public int measureCount;

	public boolean meAgentless = false;
	public boolean needAgentlessDD = false;
	public boolean isDynamicInfoTest = false;
	public boolean isNewDynamicInfoTest = false;
	public boolean isConfigInfoTest = false;
	public boolean fixedTestPeriod = false;
	public boolean configError = false;

	// agentless monitoring over SSH, and the OS of the monitored host ("LINUX", ...)
	public boolean isSSH = false;
	public String alos;
	// the monitored application runs in this container
	public boolean isContainerApp = false;
	public String strContainerId;
	// ms
	public long timeout;

	// rows added by computeMeasures: {descriptor or null, values}
	private ArrayList measures = new ArrayList();

	public GenericTest(String[] args) {
		super(args);
		String value = getValueForParam("mCount");
		// An absent -mCount leaves measureCount at 0. A value that is not a number is logged and
		// also leaves it at 0.
		if (value != null) {
			try {
				measureCount = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				logToErrorFile("ERROR", entity, "-mCount is not a number: " + value);
			}
		}
		value = getValueForParam("agentless");
		// Only "y", in any case, turns agentless on; "yes" or "true" leave it off.
		meAgentless = value != null && value.equalsIgnoreCase("y");
	}

	/**
	 * The value given as "-name value" (name in any case); null when absent.
	 */
	public String getValueForParam(String name) {
		// The lookup key is lowercased, so only names stored lowercase in params are found.
		return (String) params.get(name.toLowerCase());
	}

	public void setMeasureCount(int count) {
		measureCount = count;
		// Keeps numOutputFields equal to measureCount.
		numOutputFields = count;
	}

	public void addNewMeasure(ArrayList values) {
		addNewMeasure(null, values);
	}

	public void addNewMeasure(String descriptor, ArrayList values) {
		// The values are copied, so the caller may reuse or clear its list after adding.
		measures.add(new Object[] {descriptor, new ArrayList(values)});
	}

	public void addMeasures(ArrayList values) {
		addNewMeasure(values);
	}

	public void addMeasures(String descriptor, ArrayList values) {
		addNewMeasure(descriptor, values);
	}

	/**
	 * Computes the measures of one period and adds them with addNewMeasure. This one adds none.
	 */
	public void computeMeasures(Hashtable data) {
	}

	/**
	 * Called after the DD of a run is taken, to drop what the run kept for it.
	 */
	public void freeTest() {
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setErrorMessage(String msg) {
		errorMsg = msg;
	}

	public void setConfigInfoTestFlag(boolean flag) {
		isConfigInfoTest = flag;
	}

	/**
	 * str with every find (in any case) replaced by replace.
	 */
	public String findAndReplaceInfoString(String str, String find, String replace) {
		if (str == null || find == null || find.length() == 0 || replace == null)
			return str;
		StringBuffer sb = new StringBuffer();
		String lower = str.toLowerCase();
		String lowerFind = find.toLowerCase();
		// Matching runs on lowercased copies, but the text copied out comes from str, so the parts
		// between matches keep their case. For example, ("Host:A", "host", "srv") gives "srv:A".
		int from = 0;
		int at;
		while ((at = lower.indexOf(lowerFind, from)) >= 0) {
			sb.append(str.substring(from, at)).append(replace);
			from = at + find.length();
		}
		sb.append(str.substring(from));
		return sb.toString();
	}

	/**
	 * Runs computeMeasures once and publishes its rows in results.
	 */
	public boolean executeTest() {
		initTest();
		errorMsg = "";
		// The error message and the rows of the previous run are dropped before this run computes.
		measures = new ArrayList();
		try {
			computeMeasures(new Hashtable());
		} catch (Throwable t) {
			errorMsg = entity + ": " + t;
		}
		for (int i = 0; i < measures.size(); i++) {
			Object[] row = (Object[]) measures.get(i);
			String descriptor = row[0] == null ? "" : (String) row[0];
			ArrayList values = (ArrayList) row[1];
			// A row without a descriptor gets an empty info part after infoFieldSeparator.
			String index = siteName + siteAndInfoSeparator + sid + infoFieldSeparator + descriptor;
			EgResultSet rs = new EgResultSet(index, values.size());
			for (int j = 0; j < values.size(); j++)
				rs.setValue(j, values.get(j));
			// rows with the same index (e.g. several rows without a descriptor) are all kept
			String key = index;
			// For example, index "X" is stored as "X", then "X#2", then "X#3".
			for (int n = 2; newResults.containsKey(key); n++)
				key = index + "#" + n;
			newResults.put(key, rs);
		}
		updateAllResultSets();
		// Also false when computeMeasures set an error through setErrorMessage without throwing.
		return errorMsg.length() == 0;
	}
}
