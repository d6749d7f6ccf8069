package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Node.js business transaction test: one row per auto-grouped URL pattern of the Node.js site,
 * plus the Summary row, from the data the Node.js agent offloads to this agent. The slow, error,
 * stalled and healthy transactions of each pattern are kept for NodeTransTest_DD.
 */
public class NodeTransTest extends NodeTransTestBase {

	/**
	 * The test's parameters in the order of the props list the Node.js props manager reads
	 * (NodePropsManager.handlePropChangesFromTest): NodeBTMBase's, less the three of key
	 * transactions; the node id follows them.
	 */
	public static final String[] propsOrder = propsOrderWithout("URL_Patterns", "Key_Excluded_Patterns",
			"Key_Max_Grouped_Urls_Per_Measure_Period");

	// NodeBTMBase's props in their order, less the given ones
	static String[] propsOrderWithout(String... names) {
		// This is a mutable copy. Arrays.asList is fixed-size, so calling removeAll on it directly
		// would throw.
		ArrayList list = new ArrayList(Arrays.asList(NodeBTMBase.propsOrder));
		list.removeAll(Arrays.asList(names));
		// Names not in NodeBTMBase.propsOrder are ignored, and every occurrence of a given name is
		// removed.
		return (String[]) list.toArray(new String[list.size()]);
	}

	public NodeTransTest(String[] params) {
		super(params);
		setMeasureCount(measureCount);
	}

	public void computeMeasures(Hashtable params) {
		// This passes this test's shorter props list in place of NodeBTMBase's.
		computeMeasures(params, propsOrder);
	}
}
