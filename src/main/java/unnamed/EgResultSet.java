package unnamed;

/**
 * One result row of a test run. index is siteName + siteAndInfoSeparator + info, where info is
 * the sid, the infoFieldSeparator and the descriptor (see EgTest). values[j] is the j-th
 * measure: a Double, or a String marker such as "##NA##"; thresholds[j].state is its state.
 */
public class EgResultSet {

	public String index;
	public Object[] values;
	public Threshold[] thresholds;

	public EgResultSet(String index, int numValues) {
		this.index = index;
		values = new Object[numValues];
		thresholds = new Threshold[numValues];
		for (int i = 0; i < numValues; i++) {
			values[i] = new Double(-1);
			// Until setValue is called for it, a measure stays Double -1 with a threshold built
			// from no levels.
			thresholds[i] = new Threshold(new double[0]);
		}
	}

	/**
	 * i must be below the numValues given to the constructor. Each value is passed to its
	 * threshold's check as it is set.
	 */
	void setValue(int i, Object value) {
		values[i] = value;
		thresholds[i].check(value);
	}
}
