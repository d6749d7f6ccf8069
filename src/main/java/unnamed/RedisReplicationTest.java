/*
 * Each run of computeMeasures turns the server's Replication values into measures. It first
 * reloads the name and index tables when getModifiedTime gives a time later than the one stored.
 * Then it fetches the Replication text, parses it, and passes it with the cached tables to
 * getRedisMeasureNonInfoBased. The tables and lastModifiedTime stay in the object from one run to
 * the next.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reports the INFO "Replication" values of a Redis server (connected replicas, replication offsets,
 * the link to its master when it is a replica), mapped to measures by the REDIS_REPLICATION_NAMES /
 * REDIS_REPLICATION_INDEX sections of eg_measures.ini. Its DD (RedisReplicationTest_DD) lists
 * the connected replicas.
 */
public class RedisReplicationTest extends RedisBase {

	protected static final Logger logger = LoggerFactory.getLogger("REDISLOGGER");
	private static final String REDIS_REPLICATION_COMMAND = "Replication";
	private static final String NAME_SUBJECT = "REDIS_REPLICATION_NAMES";
	private static final String INDEX_SUBJECT = "REDIS_REPLICATION_INDEX";

	private Hashtable measureIndexTable = new Hashtable();
	private Hashtable measureNameTable = new Hashtable();
	private ArrayList redisNameList = new ArrayList();
	/**
	 * Starts at 0, so the first run loads the tables whenever getModifiedTime gives a positive
	 * time.
	 */
	private long lastModifiedTime = 0;

	public RedisReplicationTest(String[] args) {
		super(args);
		try {
			logger.info(logPrefix + " Initializing RedisReplicationTest ...");
			setMeasureCount(measureCount);
			logger.info(logPrefix + " RedisReplicationTest initialized successfully");
		} catch (Exception e) {
			logger.error(logPrefix + " Exception while initializing RedisReplicationTest", e);
		}
	}

	public void computeMeasures(Hashtable data) {
		try {
			logger.debug(logPrefix + testStart);
			long modifiedTime = getModifiedTime();
			if (modifiedTime > lastModifiedTime) {
				updateINIFileObject();
				measureIndexTable = getIndexTable(INDEX_SUBJECT);
				measureNameTable = getNameTable(NAME_SUBJECT);
				redisNameList = getNameList(NAME_SUBJECT);
				// Set only after all three tables load, so if one of those calls throws, the next
				// run reloads them all.
				lastModifiedTime = modifiedTime;
			}
			String metrics = getMetrics(REDIS_REPLICATION_COMMAND);
			// With no text this run reports nothing; the cached tables stay as they are.
			if (metrics == null) {
				logger.info(logPrefix + " No INFO Replication data from the Redis server");
				return;
			}
			getRedisMeasureNonInfoBased(parseMetrics(metrics, false), NAME_SUBJECT, INDEX_SUBJECT, measureIndexTable,
					measureNameTable, redisNameList, lastModifiedTime);
		} catch (Exception e) {
			// Exceptions are logged, not rethrown, so one failed run does not stop later runs.
			logger.error(logPrefix + " [computeMeasures]Exception occured in computeMeasures method", e);
		} finally {
			logger.debug(logPrefix + testEnd);
		}
	}
}
