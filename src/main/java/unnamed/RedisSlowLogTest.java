package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.Slowlog;

/**
 * Reports, per command, the executions that entered the Redis slow log since the previous run:
 * how many (measure 0) and their average execution time in ms (measure 1). The descriptor is the
 * command name. RedisSlowLogTest_DD lists the entries of each command (getRedisSlowLogDd).
 */
public class RedisSlowLogTest extends RedisBase {

	protected static final Logger logger = LoggerFactory.getLogger("REDISLOGGER");

	// the id of the newest slow log entry reported so far; -1 before the first run and after a
	// restart of the server, which numbers its entries from 0 again
	private long lastSlowLogId = -1;
	// command -> ArrayList of the Slowlog texts ("id,epochSec,usec,[cmd, args...]") of this run
	private Hashtable redisSlowLogDd = new Hashtable();

	public RedisSlowLogTest(String[] args) {
		super(args);
		try {
			logger.info(logPrefix + " Initializing RedisSlowLogTest ...");
			setMeasureCount(measureCount);
			logger.info(logPrefix + " RedisSlowLogTest initialized successfully");
		} catch (Exception e) {
			logger.error(logPrefix + " Exception while initializing RedisSlowLogTest", e);
		}
	}

	public void computeMeasures(Hashtable data) {
		Jedis jedis = null;
		try {
			logger.debug(logPrefix + testStart);
			// A new table each run, so getRedisSlowLogDd gives only this run's entries. A caller
			// keeps whichever table it already fetched.
			redisSlowLogDd = new Hashtable();
			// After a restart, new entries have ids at or below the old lastSlowLogId and would
			// all be skipped.
			if (isRedisRestarted())
				lastSlowLogId = -1;
			jedis = getConnection();
			// one more than the length: the SLOWLOG LEN call may itself enter the log
			List slowLogs = jedis.slowlogGet(jedis.slowlogLen().longValue() + 1);
			// Starting from lastSlowLogId keeps the mark unchanged on a run with no new entries.
			long newestId = lastSlowLogId;
			Hashtable totalTimes = new Hashtable();
			for (int i = 0; i < slowLogs.size(); i++) {
				Slowlog slowLog = (Slowlog) slowLogs.get(i);
				// An entry without args is skipped and does not move newestId.
				if (slowLog.getId() <= lastSlowLogId || slowLog.getArgs().size() == 0)
					continue;
				newestId = Math.max(newestId, slowLog.getId());
				// Upper-casing makes "get" and "GET" one descriptor.
				String command = slowLog.getArgs().get(0).toUpperCase();
				ArrayList entries = (ArrayList) redisSlowLogDd.get(command);
				if (entries == null) {
					entries = new ArrayList();
					redisSlowLogDd.put(command, entries);
					totalTimes.put(command, new Long(0));
				}
				entries.add(slowLog.toString());
				totalTimes.put(command, new Long(((Long) totalTimes.get(command)).longValue() + slowLog.getExecutionTime()));
			}
			// If an exception comes before this, the mark stays where it was, and the next run
			// reads those entries again.
			lastSlowLogId = newestId;

			Enumeration commands = redisSlowLogDd.keys();
			while (commands.hasMoreElements()) {
				String command = (String) commands.nextElement();
				int count = ((ArrayList) redisSlowLogDd.get(command)).size();
				ArrayList measure = finalMeasures(measureCount);
				measure.set(0, new Double(count));
				// execution times are in microseconds
				measure.set(1, new Double(((Long) totalTimes.get(command)).longValue() / 1000.0 / count));
				logger.info(logPrefix + " [computeMeasures] " + command + ", The ArrayList measure contains = " + measure);
				addNewMeasure(command, measure);
			}
		} catch (Exception e) {
			logger.error(logPrefix + " [computeMeasures]Exception occured in computeMeasures method", e);
		} finally {
			closeConnection(jedis);
			logger.debug(logPrefix + testEnd);
		}
	}

	/**
	 * The slow log entries of the last run by command: command -> ArrayList of
	 * "id,epochSec,usec,[cmd, args...]" texts.
	 */
	public Hashtable getRedisSlowLogDd() {
		// This is the live table, replaced at the start of the next run.
		return redisSlowLogDd;
	}
}
