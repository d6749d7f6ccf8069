package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Hashtable;

import redis.clients.jedis.Jedis;

/**
 * Reports the INFO "Clients" values of a Redis server (connected and blocked clients, ...), mapped
 * to measures by the REDIS_CLIENT_NAMES / REDIS_CLIENT_INDEX sections of eg_measures.ini.
 * RedisClientTest_DD lists the clients themselves (CLIENT LIST), at most Max_Clients of them.
 */
public class RedisClientTest extends RedisBase {

	protected static final Logger logger = LoggerFactory.getLogger("REDISLOGGER");
	private static final String REDIS_CLIENTS_COMMAND = "Clients";
	private static final String NAME_SUBJECT = "REDIS_CLIENT_NAMES";
	private static final String INDEX_SUBJECT = "REDIS_CLIENT_INDEX";
	private static final int MAX_CLIENT_LIMIT = 200;

	private int max_clients = 20;
	private String clientList = "";

	private Hashtable measureIndexTable = new Hashtable();
	private Hashtable measureNameTable = new Hashtable();
	private ArrayList redisNameList = new ArrayList();
	private long lastModifiedTime = 0;

	public RedisClientTest(String[] args) {
		super(args);
		try {
			needAgentlessDD = true;
			logger.info(logPrefix + " Initializing RedisClientTest ...");
			setMeasureCount(measureCount);
			logger.info(logPrefix + " RedisClientTest initialized successfully");
		} catch (Exception e) {
			logger.error(logPrefix + " Exception while initializing RedisClientTest", e);
		}

		// A non-numeric Max_Clients falls back to 20; getMaxClient caps it at 200.
		String value = getValueForParam("Max_Clients");
		if (value != null && value.length() > 0) {
			try {
				// Zero or negative values are kept as given. Only values above 200 are capped, and
				// that happens in getMaxClient.
				max_clients = Integer.parseInt(value);
			} catch (Exception e) {
				max_clients = 20;
			}
		}
	}

	public void computeMeasures(Hashtable data) {
		try {
			logger.debug(logPrefix + testStart);
			// the INI tables are read again whenever eg_measures.ini changes
			long modifiedTime = getModifiedTime();
			// The first run loads the tables unless the file's modified time is 0 or less.
			if (modifiedTime > lastModifiedTime) {
				updateINIFileObject();
				measureIndexTable = getIndexTable(INDEX_SUBJECT);
				measureNameTable = getNameTable(NAME_SUBJECT);
				redisNameList = getNameList(NAME_SUBJECT);
				lastModifiedTime = modifiedTime;
			}
			String metrics = getMetrics(REDIS_CLIENTS_COMMAND);
			// Nothing is reported for this run. The loaded tables are kept for the next one.
			if (metrics == null) {
				logger.info(logPrefix + " No INFO Clients data from the Redis server");
				return;
			}
			getRedisMeasureNonInfoBased(parseMetrics(metrics, false), NAME_SUBJECT, INDEX_SUBJECT, measureIndexTable,
					measureNameTable, redisNameList, lastModifiedTime);
		} catch (Exception e) {
			// Any failure ends this run without reporting, and the next run tries again.
			logger.error(logPrefix + " [computeMeasures]Exception occured in computeMeasures method", e);
		} finally {
			logger.debug(logPrefix + testEnd);
		}
	}

	/**
	 * The CLIENT LIST text of the server; "" when no connection is available.
	 */
	public String getclientList() {
		Jedis jedis = getConnection();
		if (jedis == null) {
			// Reset so that a missing connection does not return the previous call's list.
			clientList = "";
			logger.debug("[RedisClientTest] [getclientList] jedis is returning null...");
		} else {
			try {
				clientList = jedis.clientList();
				logger.debug("[RedisClientTest] [getclientList] The Client List is :  \n" + clientList);
			} finally {
				// The connection is released even when CLIENT LIST throws. The exception then goes
				// to the caller.
				closeConnection(jedis);
			}
		}
		return clientList;
	}

	/**
	 * The most clients the DD lists: Max_Clients (20 when not given), at most 200.
	 */
	public int getMaxClient() {
		// This caps the stored value too, so every later call also returns it capped.
		if (max_clients > MAX_CLIENT_LIMIT) {
			max_clients = MAX_CLIENT_LIMIT;
		}
		return max_clients;
	}
}
