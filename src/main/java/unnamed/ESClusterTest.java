package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.Hashtable;

/**
 * Reports the cluster health of an Elasticsearch cluster (GET /_cluster/health): its status and
 * the node and shard counts, read through the JSON paths of the ESClusterTest section of
 * eg_measures.ini and placed by its ESClusterTest_INDEX section. The status is reported as 0
 * (green), 1 (yellow) or 2 (red); ESClusterTest_DD gives the status message.
 */
public class ESClusterTest extends ElasticSearchBase {

	protected static final Logger logger = LoggerFactory.getLogger("ELASTICSEARCHLOGGER");
	private static final String SUBJECT = "ESClusterTest";
	private static final String INDEX_SUBJECT = "ESClusterTest_INDEX";
	// the measure that holds the health status
	static final String HEALTH_STATUS_MEASURE = "Cluster_Health_Status";

	// "status" -> green/yellow/red and "statusMsg" -> what it means, of the last run
	private Hashtable clusterHealthStatus = new Hashtable();

	public ESClusterTest(String[] args) {
		super(args);
		setMeasureCount(measureCount);
	}

	public void computeMeasures(Hashtable data) {
		try {
			// A fresh table each run, so a run without data leaves no old status behind.
			clusterHealthStatus = new Hashtable();
			String jsonData = getElasticsearchJSONData(getElasticSearchRestURLForTest(SUBJECT));
			Hashtable values = getValueForKeyFromJSON_NonInfoBased(jsonData, SUBJECT);
			// With no data, no measure is added for this run.
			if (values == null || values.size() == 0) {
				logger.info(logPrefix + " [computeMeasures] No cluster health data from " + formValidElasticsearchRestURL());
				return;
			}
			Object status = values.get(HEALTH_STATUS_MEASURE);
			if (status != null) {
				clusterHealthStatus.put("status", status.toString());
				// The message is built from the text status before the measure is replaced by its
				// code.
				clusterHealthStatus.put("statusMsg", getHealthStatusMsg(status.toString(), values.get("Unassigned_Shards")));
				// The measure becomes a number: "yellow" gives 1.0, and an unknown status gives
				// -5.0.
				values.put(HEALTH_STATUS_MEASURE, new Double(getHealthStatusCode(status.toString())));
			}
			addNewMeasure(updateMeasureIndex(values, INDEX_SUBJECT, measureCount));
		} catch (Exception e) {
			logger.error(logPrefix + " [computeMeasures] Exception occured in computeMeasures method", e);
		}
	}

	public Hashtable getClusterHealthStatus() {
		return clusterHealthStatus;
	}

	/**
	 * 0 for green, 1 for yellow, 2 for red, -5 for anything else.
	 */
	static double getHealthStatusCode(String status) {
		// Case is ignored, so "GREEN" also gives 0.
		if (status.equalsIgnoreCase("green"))
			return 0;
		else if (status.equalsIgnoreCase("yellow"))
			return 1;
		else if (status.equalsIgnoreCase("red"))
			return 2;
		return -5;
	}

	/**
	 * What a health status means, with the number of unassigned shards when known.
	 */
	static String getHealthStatusMsg(String status, Object unassignedShards) {
		// E.g. "yellow" with 3 gives "All primary shards are allocated, but some replica shards
		// are not (unassigned shards: 3)". Green never shows the count.
		String unassigned = unassignedShards == null ? "" : " (unassigned shards: " + unassignedShards + ")";
		if (status.equalsIgnoreCase("green"))
			return "All primary and replica shards are allocated";
		else if (status.equalsIgnoreCase("yellow"))
			return "All primary shards are allocated, but some replica shards are not" + unassigned;
		else if (status.equalsIgnoreCase("red"))
			return "Some primary shards are not allocated" + unassigned;
		return "Unknown health status " + status;
	}
}
