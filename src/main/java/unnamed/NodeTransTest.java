package unnamed;

import java.util.Hashtable;

/**
 * Node.js business transaction test: one row per auto-grouped URL pattern of the Node.js site,
 * plus the Summary row, from the data the Node.js agent offloads to this agent. The slow, error,
 * stalled and healthy transactions of each pattern are kept for NodeTransTest_DD.
 */
public class NodeTransTest extends NodeTransTestBase {

	/**
	 * The test's parameters in the order of the props list the Node.js props manager reads
	 * (NodePropsManager.handlePropChangesFromTest); the node id follows them.
	 */
	public static final String[] propsOrder = new String[] {
			"Monitoring_Mode",
			"Max_URL_Segments",
			"Excluded_Patterns",
			"Slow_URL_Threshold",
			"Stalled_URL_Threshold",
			"Method_Exec_CutOff",
			"SQL_Exec_CutOff",
			"Max_Slow_URLs_Per_Test_Period",
			"Max_Error_URLs_Per_Test_Period",
			"Max_Healthy_URLs_Per_Test_Period",
			"Max_Stalled_URLs_Per_Test_Period",
			"Healthy_URL_Trace",
			"egMeasPeriod",
			"Pojo_Method_Tracing_Limit",
			"Pojo_Method_Tracing_Cutoff_Time",
			"Recursive_Method_Tracing_Limit",
			"Non-Pojo_Method_Tracing_Limit",
			"Exception_Stacktrace_Lines",
			"Included_Exceptions",
			"Ignored_Exceptions",
			"Ignored_Characters",
			"Max_Grouped_Urls_Per_Measure_Period",
			"Max_Sql_Queries_Per_Transaction",
			"Show_HTTPStatus",
			"Show_Cookies",
			"Show_Headers",
			"Enable_Thread_Cpu_Monitoring",
			"Enable_Thread_Contention_Monitoring",
			"Max_Mongodb_Query_Length"
	};

	public NodeTransTest(String[] params) {
		super(params);
		setMeasureCount(measureCount);
	}

	public void computeMeasures(Hashtable params) {
		computeMeasures(params, propsOrder);
	}
}
