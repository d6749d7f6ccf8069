/*
 * Builds one detail row per connected replica from the Redis INFO "Replication" section and
 * uploads the rows. connected_slaves_dd fetches the section text through RedisBase.getMetrics and
 * turns it into nested Hashtables with parseMetrics. It walks node key, then replica key, then
 * field name, and adds a row for each replica before uploadResults runs in its own try. main runs
 * computeMeasures on a RedisReplicationTest first and then calls the DD method on that same
 * object.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * DD Portion of RedisReplication
 **/

public class RedisReplicationTest_DD extends EgTest_DD {

	protected static final Logger logger = LoggerFactory.getLogger("REDISLOGGER");
	/**
	 * Holds the result of the last uploadResults call; nothing in this class reads it.
	 */
	boolean uploadStatus = false;
	/**
	 * Passed to parseMetrics as its second argument on every call.
	 */
	private static final boolean isInfoBased = true;
    /**
     * Section name handed to getMetrics.
     */
    private static final String REDIS_REPLICATION_COMMAND = "Replication";

	public RedisReplicationTest_DD(String entity) {
		super(entity);
	}

	/**
	 * Fields: Slave,IP,port,state,offset,lag
	 */
	public void connected_slaves_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
		try {
			logger.debug(new StringBuffer().append("[").append(reportingName).append(":").append(portNo).append("]  RedisReplicationTest_DD - Test cycle START").toString());

			// The test must be a RedisBase; any other type throws ClassCastException, which is
			// caught below, and the upload still runs with no rows.
			RedisBase base = (RedisBase) test;
	        String metrics = base.getMetrics(REDIS_REPLICATION_COMMAND);

	        String id = "-";
	        String ip = "-";
	        String port = "-";
	        String slaveState = "-";
	        String offset = "-";
	        String lag = "-";

	        // A null or empty reply only logs; no rows are added and the upload below still runs.
	        if (metrics == null || metrics.length() <= 0) {
	            logger.info(new StringBuffer().append("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisReplicationTest_DD] Redis Replication Details is null or empty, hence sending -5 values for all measures ").toString());
	        }else{
		        // Each top-level value is expected to be a Hashtable from replica key to a
		        // Hashtable of field name to String value; any other type throws
		        // ClassCastException in the casts below.
		        Hashtable hashtable = base.parseMetrics(metrics, isInfoBased);
	        
		        Iterator allKeys = (Iterator) hashtable.keys();
		    	while (allKeys.hasNext()) {
		    		String nodeKey = (String) allKeys.next();
		    	
		    	
		    		Hashtable replicaStatusList = (Hashtable) hashtable.get(nodeKey);
		    	    if (replicaStatusList.size() > 0) {
		    	        Iterator iter = (Iterator) replicaStatusList.keys();
		    	        while (iter.hasNext()) {
		    	            String key = (String) iter.next();
		    	            // The replica key itself becomes the first column.
		    	            id = key;
		    	            Hashtable statusList = (Hashtable) replicaStatusList.get(key);
		    	
		    	            Iterator iter1 = (Iterator) statusList.keys();
		    	            while (iter1.hasNext()) {
		    	                String key1 = (String) iter1.next();
		    	
		    	                // Only the keys ip, port, state, offset and lag are used; any
		    	                // other field in the replica's table is ignored.
		    	                if (key1.equals("ip")) {
		    	                    ip = (String) statusList.get(key1);
		    	                } else if (key1.equals("port")) {
		    	                    port = (String) statusList.get(key1);
		    	                } else if (key1.equals("state")) {
		    	                    slaveState = (String) statusList.get(key1);
		    	                } else if (key1.equals("offset")) {
		    	                    offset = (String) statusList.get(key1);
		    	                } else if (key1.equals("lag")) {
		    	                    lag = (String) statusList.get(key1);
		    	                }
		    	            }
		    	
		    	            // Columns follow the javadoc order (id, ip, port, state, offset, lag),
		    	            // and each is followed by fieldSep.
		    	            String comp = new StringBuffer()
		                    .append(id)
		                    .append(fieldSep)
		                    .append(ip)
		                    .append(fieldSep)
		                    .append(port)
		                    .append(fieldSep)
		                    .append(slaveState)
		                    .append(fieldSep)
		                    .append(offset)
		                    .append(fieldSep)
		                    .append(lag)
		                    .append(fieldSep)
		                    .toString();
					
					        logger.info(new StringBuffer().append("[][RedisReplicationTest_DD] [connected_slaves_dd] comp : ").append(comp).toString());
					        addLine(comp);
				        }
			        } else {
			             logger.info("[][RedisReplicationTest_DD] [connected_slaves_dd]  No SLAVE details ..."); 
			        }
			    }
	        }
		} catch (Exception e) {
			logger.error(new StringBuffer().append("[").append(reportingName).append(":").append(portNo).append("][RedisReplicationTest_DD] [connected_slaves_dd] Exception while fetching the values").toString(), e );
		} finally {			
			logger.debug(new StringBuffer().append("[").append(reportingName).append(":").append(portNo).append("] RedisReplicationTest_DD - Test cycle END ").toString());
		}
		// Kept separate from the collection try so rows added before an exception are still
		// uploaded.
		try {		
			uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
			if (uploadStatus) {
			} else {
			}
		} catch (Exception e) {
			logger.error("Error", "Exception while uploading RedisReplicationTest_DD");
		}
	}

	public static void main(String[] args) {
		
		RedisReplicationTest test = new RedisReplicationTest(args);
		RedisReplicationTest_DD dd = new RedisReplicationTest_DD(null);
		
		Hashtable testLine = new Hashtable();
		
		test.computeMeasures(testLine);
		
		dd.connected_slaves_dd("methodName", "measureName", "targetHost", "reportingName", "portNo", "siteName", "info", "msmtHost", "msmtTime", "state", test);
	}
}
