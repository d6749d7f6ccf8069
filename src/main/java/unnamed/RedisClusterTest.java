package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import redis.clients.jedis.Jedis;

/**
 * Reports the CLUSTER INFO values of a Redis cluster node (known nodes, slots, ...) and how many
 * nodes joined and left the cluster since the previous run, mapped to measures by the
 * REDIS_CLUSTER_NAMES / REDIS_CLUSTER_INDEX sections of eg_measures.ini. A server without cluster
 * mode reports nothing. RedisClusterTest_DD lists the known, added and deleted nodes.
 */
public class RedisClusterTest extends RedisBase {

	protected static final Logger logger = LoggerFactory.getLogger("REDISLOGGER");
	private static final String REDIS_CLUSTER_COMMAND = "Cluster";
	private static final String NAME_SUBJECT = "REDIS_CLUSTER_NAMES";
	private static final String INDEX_SUBJECT = "REDIS_CLUSTER_INDEX";

	public boolean isClusterEnabled = false;
	// node id -> Hashtable of nodeId, ip, port, flag and masterId; the nodes that joined / left
	// since the previous run
	public Hashtable addedClusterNodesDetails = new Hashtable();
	public Hashtable deletedClusterNodesDetails = new Hashtable();
	// the nodes of the previous run; null before the first run
	private Hashtable previousClusterNodes = null;

	private Hashtable measureIndexTable = new Hashtable();
	private Hashtable measureNameTable = new Hashtable();
	private ArrayList redisNameList = new ArrayList();
	private long lastModifiedTime = 0;

	public RedisClusterTest(String[] args) {
		super(args);
		try {
			logger.info(logPrefix + " Initializing RedisClusterTest ...");
			setMeasureCount(measureCount);
			logger.info(logPrefix + " RedisClusterTest initialized successfully");
		} catch (Exception e) {
			logger.error(logPrefix + " Exception while initializing RedisClusterTest", e);
		}
	}

	public void computeMeasures(Hashtable data) {
		try {
			logger.debug(logPrefix + testStart);
			// New tables each run, so the DD sees only this run's changes, or none when cluster
			// mode is off.
			addedClusterNodesDetails = new Hashtable();
			deletedClusterNodesDetails = new Hashtable();

			// These are the INFO Cluster values, found under the section's name. A missing section
			// means cluster mode is off.
			Hashtable cluster = (Hashtable) parseMetrics(getMetrics(REDIS_CLUSTER_COMMAND), false).get(REDIS_CLUSTER_COMMAND);
			isClusterEnabled = cluster != null && "1".equals(cluster.get("cluster_enabled"));
			if (!isClusterEnabled) {
				logger.info(logPrefix + " Cluster mode is not enabled on this Redis server");
				return;
			}

			String clusterNodes = getClusterDetails("clusterNodes");
			Hashtable nodes = getClusterNodes(clusterNodes);
			// There are no differences on the first run, which has nothing to compare with, or
			// when CLUSTER NODES failed.
			if (previousClusterNodes != null && clusterNodes != null) {
				Enumeration e = nodes.keys();
				while (e.hasMoreElements()) {
					Object id = e.nextElement();
					if (!previousClusterNodes.containsKey(id))
						addedClusterNodesDetails.put(id, nodes.get(id));
				}
				e = previousClusterNodes.keys();
				while (e.hasMoreElements()) {
					Object id = e.nextElement();
					if (!nodes.containsKey(id))
						deletedClusterNodesDetails.put(id, previousClusterNodes.get(id));
				}
			}
			// A failed CLUSTER NODES keeps the previous snapshot, so the next comparison is
			// against the last good one.
			if (clusterNodes != null)
				previousClusterNodes = nodes;

			// Reloaded only after cluster mode is confirmed, so a server without it never reads
			// the tables.
			long modifiedTime = getModifiedTime();
			if (modifiedTime > lastModifiedTime) {
				updateINIFileObject();
				measureIndexTable = getIndexTable(INDEX_SUBJECT);
				measureNameTable = getNameTable(NAME_SUBJECT);
				redisNameList = getNameList(NAME_SUBJECT);
				lastModifiedTime = modifiedTime;
			}
			// CLUSTER INFO has no "# ..." header, so its values are under the category ""
			Hashtable metrics = parseMetrics(getClusterDetails("clusterInfo"), false);
			Hashtable clusterInfo = (Hashtable) metrics.get("");
			if (clusterInfo == null || clusterInfo.size() == 0) {
				logger.info(logPrefix + " No CLUSTER INFO data from the Redis server");
				return;
			}
			// The added and deleted counts are put in as values of their own, so the INI can map
			// them to measures like any other value.
			clusterInfo.put("cluster_added_nodes", "" + addedClusterNodesDetails.size());
			clusterInfo.put("cluster_deleted_nodes", "" + deletedClusterNodesDetails.size());
			getRedisMeasureNonInfoBased(metrics, NAME_SUBJECT, INDEX_SUBJECT, measureIndexTable, measureNameTable,
					redisNameList, lastModifiedTime);
		} catch (Exception e) {
			logger.error(logPrefix + " [computeMeasures]Exception occured in computeMeasures method", e);
		} finally {
			logger.debug(logPrefix + testEnd);
		}
	}

	/**
	 * The text of 'cluster nodes' (flag "clusterNodes") or 'cluster info' (flag "clusterInfo");
	 * null when the command fails.
	 */
	public String getClusterDetails(String flag) {
		Jedis jedis = null;
		try {
			jedis = getConnection();
			if (flag.equals("clusterNodes"))
				return jedis.clusterNodes();
			else if (flag.equals("clusterInfo"))
				return jedis.clusterInfo();
		} catch (Exception e) {
			logger.error(logPrefix + " [getClusterDetails] Exception while running the cluster command " + flag, e);
		} finally {
			closeConnection(jedis);
		}
		// This is also the result for any flag other than the two.
		return null;
	}

	/**
	 * The nodes of a 'cluster nodes' reply, by node id: "<id> <ip:port@cport[,hostname]> <flags>
	 * <master> ..." per line.
	 */
	Hashtable getClusterNodes(String clusterNodes) {
		Hashtable nodes = new Hashtable();
		if (clusterNodes == null)
			return nodes;
		StringTokenizer lineTokenizer = new StringTokenizer(clusterNodes, "\n");
		while (lineTokenizer.hasMoreTokens()) {
			String[] fields = lineTokenizer.nextToken().trim().split(" ");
			// Lines with fewer than four fields are skipped.
			if (fields.length < 4)
				continue;
			String address = fields[1];
			if (address.indexOf(',') > -1)
				address = address.substring(0, address.indexOf(','));
			if (address.indexOf('@') > -1)
				address = address.substring(0, address.indexOf('@'));
			Hashtable node = new Hashtable();
			node.put("nodeId", fields[0]);
			// Without ':', the IP is empty and the port is the whole address.
			node.put("ip", address.substring(0, Math.max(address.lastIndexOf(':'), 0)));
			node.put("port", address.substring(address.lastIndexOf(':') + 1));
			node.put("flag", fields[2]);
			node.put("masterId", fields[3]);
			// A repeated node id keeps the last line.
			nodes.put(fields[0], node);
		}
		return nodes;
	}
}
