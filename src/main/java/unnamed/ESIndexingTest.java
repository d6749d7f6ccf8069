package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Reports the indexing of an Elasticsearch cluster: one row per index and a "Summary" row (all
 * indices), with the document and indexing counts of GET /_stats, read through the relative JSON
 * paths of the ESIndexingTest section of eg_measures.ini and placed by its ESIndexingTest_INDEX
 * section. From GET /_cluster/health?level=indices each index row also gets the index health
 * (Index_Health: 0 green, 1 yellow, 2 red) and the Summary row the number of green, yellow and red
 * indices. ESIndexingTest_DD lists the indices of each colour and the health message of an index.
 */
public class ESIndexingTest extends ElasticSearchBase {

	protected static final Logger logger = LoggerFactory.getLogger("ELASTICSEARCHLOGGER");
	private static final String SUBJECT = "ESIndexingTest";
	private static final String INDEX_SUBJECT = "ESIndexingTest_INDEX";
	private static final String SUMMARY = "Summary";

	// index -> green/yellow/red, and index -> what its health means, of the last run
	private Hashtable indexHealthStatus = new Hashtable();
	private Hashtable indexHealthStatusMsg = new Hashtable();

	public ESIndexingTest(String[] args) {
		super(args);
		setMeasureCount(measureCount);
	}

	public void computeMeasures(Hashtable data) {
		try {
			// Fresh tables each run, so an index deleted since the last run no longer shows up in
			// getIndexHealthStatus or getIndexHealthStatusMsg.
			indexHealthStatus = new Hashtable();
			indexHealthStatusMsg = new Hashtable();
			// the stats and the health document, joined by "|*|"
			String jsonData = getMoreThanOneJson(getElasticSearchRestURLForTest(SUBJECT));
			// Without "|*|" in the reply, substring(0, -1) throws and the run ends in the outer
			// catch with no rows.
			String statsJson = jsonData.substring(0, jsonData.indexOf("|*|"));
			String healthJson = jsonData.substring(jsonData.indexOf("|*|") + 3);
			// The text "null" stands for a document that could not be fetched; then no row is
			// reported.
			if (statsJson.equals("null") || healthJson.equals("null")) {
				logger.info(logPrefix + " [computeMeasures] No index data from " + formValidElasticsearchRestURL());
				return;
			}

			int green = 0, yellow = 0, red = 0;
			Map healthOfIndices = (Map) JsonPath.read(healthJson, "$['indices']");
			Iterator names = healthOfIndices.keySet().iterator();
			while (names.hasNext()) {
				String index = (String) names.next();
				Map health = (Map) healthOfIndices.get(index);
				String status = health.get("status").toString();
				indexHealthStatus.put(index, status);
				indexHealthStatusMsg.put(index, ESClusterTest.getHealthStatusMsg(status, health.get("unassigned_shards")));
				// Case is ignored. A status other than green, yellow or red is still stored but
				// counted in none of the three.
				if (status.equalsIgnoreCase("green"))
					green++;
				else if (status.equalsIgnoreCase("yellow"))
					yellow++;
				else if (status.equalsIgnoreCase("red"))
					red++;
			}

			ArrayList jsonPaths = new ArrayList();
			// The "_all" totals come first, then one path per index named in the stats document.
			jsonPaths.add("$['_all']");
			Iterator indices = ((Map) JsonPath.read(statsJson, "$['indices']")).keySet().iterator();
			while (indices.hasNext())
				jsonPaths.add("$['indices']['" + indices.next() + "']");
			// row name -> (measure -> JSON path)
			Hashtable rows = jsonBuilder(statsJson, SUBJECT, jsonPaths);
			Enumeration rowNames = rows.keys();
			while (rowNames.hasMoreElements()) {
				String row = (String) rowNames.nextElement();
				Hashtable paths = (Hashtable) rows.get(row);
				Hashtable values = new Hashtable();
				Enumeration measures = paths.keys();
				while (measures.hasMoreElements()) {
					String measure = (String) measures.nextElement();
					try {
						// A path missing from the document leaves that measure out of the row; the
						// other measures are still reported.
						Object value = JsonPath.read(statsJson, (String) paths.get(measure));
						if (value != null)
							values.put(measure, value);
					} catch (Exception e) {
						logger.debug(logPrefix + " [computeMeasures] No value at " + paths.get(measure));
					}
				}
				// The Summary counts come from the health document, not from the stats.
				if (row.equals(SUMMARY)) {
					values.put("Index_Green_Count", new Integer(green));
					values.put("Index_Warning_Count", new Integer(yellow));
					values.put("Index_Red_Count", new Integer(red));
				} else if (indexHealthStatus.containsKey(row)) {
					values.put("Index_Health", new Double(ESClusterTest.getHealthStatusCode((String) indexHealthStatus.get(row))));
				}
				addNewMeasure(row, updateMeasureIndex(values, INDEX_SUBJECT, measureCount));
			}
		} catch (Exception e) {
			logger.error(logPrefix + " [computeMeasures] Exception occured in computeMeasures method", e);
		}
	}

	public Hashtable getIndexHealthStatus() {
		return indexHealthStatus;
	}

	public Hashtable getIndexHealthStatusMsg() {
		return indexHealthStatusMsg;
	}
}
