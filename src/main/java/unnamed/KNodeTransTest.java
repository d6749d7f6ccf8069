package unnamed;

import java.util.Hashtable;

/**
 * Node.js key business transaction test: one row per key (manually defined) URL pattern of the
 * Node.js site, from the data the Node.js agent offloads to this agent. The slow, error, stalled
 * and healthy transactions of each pattern are kept as in NodeTransTest.
 */
public class KNodeTransTest extends NodeTransTestBase {

	/**
	 * The test's parameters in the order of the props list the Node.js props manager reads
	 * (NodePropsManager.handlePropChangesFromTest): NodeBTMBase's, less the three of all
	 * transactions; the node id follows them.
	 */
	public static final String[] propsOrder = NodeTransTest.propsOrderWithout("Max_URL_Segments",
			"Excluded_Patterns", "Max_Grouped_Urls_Per_Measure_Period");

	public KNodeTransTest(String[] params) {
		super(params);
		// measureCount comes from -mCount. setMeasureCount also makes numOutputFields equal to it.
		setMeasureCount(measureCount);
	}

	public void computeMeasures(Hashtable params) {
		// The key-pattern props order goes to the shared computation instead of NodeTransTest's.
		computeMeasures(params, propsOrder);
	}
}
