/*
 * Turns the cluster state held by a RedisClusterTest into per-node detail rows and uploads them,
 * with one method for each detail measure. Each method checks isClusterEnabled on the passed test,
 * builds one field-separated row per node and hands each row to addLine. It then calls
 * uploadResults in a separate try, so an upload happens even when collection failed or produced
 * nothing. The known-nodes method parses the raw 'cluster nodes' reply line by line, while the
 * added and deleted methods read prebuilt Hashtables of node maps from the test object. main runs
 * computeMeasures once and then the three methods in turn on the same test.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class RedisClusterTest_DD extends EgTest_DD {

	public RedisClusterTest_DD(String entity) {
		super(entity);
	}

	/**
	 * Result of the most recent uploadResults call; each DD method overwrites it and nothing in
	 * this class reads it.
	 */
	boolean uploadStatus = false;
	/**
	 * Looked up by the fixed name REDISLOGGER, so SLF4J hands every class that uses that name the
	 * same logger.
	 */
	protected static final Logger logger = LoggerFactory.getLogger("REDISLOGGER");
	public static String line = "";

	/**
	 * Columns, in order: node id, ip, port, flags, master, ping sent, pong received, config epoch,
	 * link state, slot. The test argument must be a RedisClusterTest, otherwise the cast throws
	 * ClassCastException, which is caught and logged, and the upload still runs.
	 */
	public void cluster_known_nodes_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
		
		try {
			
			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]  RedisClusterTest_DD - Test cycle START").toString());
			RedisClusterTest clusterTest = (RedisClusterTest) test;
			boolean isClusterEnabled = false;
			isClusterEnabled = clusterTest.isClusterEnabled;
			if (isClusterEnabled) {
				String flag = "clusterNodes"; //Command 'cluster nodes'
				String clusterNodes = clusterTest.getClusterDetails(flag);
				logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("] [RedisClusterTest_DD] [cluster_known_nodes_dd] Cluster nodes result : ").append(clusterNodes).toString());
				
				
				// A null or empty reply adds no rows but still reaches the upload below.
				if(clusterNodes != null && clusterNodes.length() > 0){
					
					StringTokenizer lineTokenizer = new StringTokenizer(clusterNodes, "\n");
					
					while (lineTokenizer.hasMoreTokens()) {
						
						// Each line starts from placeholder "-" values; link_state starts empty
						// but is always overwritten from index 7.
						String id="-", ip="-", port="-", flags="-", master="-", ping_sent="-", pong_recv="-", config_epoch="-", link_state="", slot="-";
						
						String lineString = lineTokenizer.nextToken().trim();
									
						// Splitting on a single space gives the standard 'cluster nodes' columns:
						// id, address, flags, master, ping-sent, pong-recv, config-epoch,
						// link-state and then slots. A line with fewer than eight fields throws an
						// index exception that ends the whole loop, though rows added before it
						// are still uploaded.
						String[] measureTokenizer = lineString.split(" ");		
						
						id = measureTokenizer[0];
						String ipPort = measureTokenizer[1];
						if(ipPort.contains(":") && ipPort.length() > 5){
							StringTokenizer ipTokenizer = new StringTokenizer(ipPort, ":");
							while (ipTokenizer.hasMoreTokens()) {
								ip = ipTokenizer.nextToken();
								port = ipTokenizer.nextToken();
								port = (port.contains("@")) ? port.substring(0, port.indexOf("@")) : port;
							}
						}
						flags = measureTokenizer[2];
						master = measureTokenizer[3];
						// A zero timestamp means no ping is pending or no pong has arrived yet, so
						// it is shown as "-" rather than formatted as the epoch start.
						ping_sent = (measureTokenizer[4].equals("0")) ? "-" : getDateTimeFromEpochTime(measureTokenizer[4]);
						pong_recv = (measureTokenizer[5].equals("0")) ? "-" : getDateTimeFromEpochTime(measureTokenizer[5]);
						config_epoch = measureTokenizer[6];
						link_state = measureTokenizer[7];
						// Only the slot token at index 8 is reported, so a node with several slot
						// ranges contributes just the first one, and a node with no slots gets
						// "-".
						slot = (measureTokenizer.length > 8) ? measureTokenizer[8] : "-";
						
						// Every field, including the last, is followed by fieldSep, so the row
						// ends with a separator.
						String comp = new StringBuffer(String.valueOf(id))
								.append(EgTest_DD.fieldSep)
								.append(ip)
								.append(EgTest_DD.fieldSep)
								.append(port)
								.append(EgTest_DD.fieldSep)
								.append(flags)
								.append(EgTest_DD.fieldSep)
								.append(master)
								.append(EgTest_DD.fieldSep)
								.append(ping_sent)
								.append(EgTest_DD.fieldSep)
								.append(pong_recv)
								.append(EgTest_DD.fieldSep)
								.append(config_epoch)
								.append(EgTest_DD.fieldSep)
								.append(link_state)
								.append(EgTest_DD.fieldSep)
								.append(slot)
								.append(EgTest_DD.fieldSep)
								.toString();						    
							logger.info(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_known_nodes_dd] comp").append(" : ").append(comp).toString());			
						    addLine(comp);
					}
				}		
			}else{
				logger.info(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_known_nodes_dd] No(t) cluster data").toString());
			}
		} catch (Exception e) {
			logger.error(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_known_nodes_dd] Exception while fetching the values").toString(), e );
		} finally {			
			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]  RedisClusterTest_DD - Test cycle END ").toString());
		}
		
		// Kept apart from the collection try so rows gathered before any failure are still
		// uploaded.
		try {		
			uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
			if (uploadStatus) {
			} else {
			}
		} catch (Exception e) {
			logger.error("Error", "Exception while uploading RedisClusterTest_DD", e);
		}
	}
	
	/**
	 * Reads clusterTest.addedClusterNodesDetails, whose values are Hashtables keyed nodeId, ip,
	 * port, flag and masterId, and emits rows of id, ip, port, flags and master. A null table
	 * throws inside the try and is logged before the upload runs.
	 */
	public void cluster_added_nodes_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
		
		try {
			
			boolean isClusterEnabled = false;
			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]  RedisClusterTest_DD - Test cycle START").toString());
			RedisClusterTest clusterTest = (RedisClusterTest) test;
			isClusterEnabled = clusterTest.isClusterEnabled;
			if (isClusterEnabled) {
				Hashtable clusterNodes = clusterTest.addedClusterNodesDetails;
				if(clusterNodes.size() > 0){
					
					logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("] [RedisClusterTest_DD] [cluster_added_nodes_dd] Added nodes result : ").append(clusterNodes).toString());
					
					
					String id="-", ip="-", port="-", flags="-", master="-";

					String comp = new StringBuffer(String.valueOf(id))
							.append(EgTest_DD.fieldSep)
							.append(ip)
							.append(EgTest_DD.fieldSep)
							.append(port)
							.append(EgTest_DD.fieldSep)
							.append(flags)
							.append(EgTest_DD.fieldSep)
							.append(master)
							.append(EgTest_DD.fieldSep)
							.toString();		
					
					// Hashtable iteration has no defined order, so rows come out in no particular
					// node order.
					Iterator entries = clusterNodes.entrySet().iterator();
					while (entries.hasNext()) {
					  Map.Entry thisEntry = (Map.Entry) entries.next();
					  Object key = thisEntry.getKey();
					  Hashtable thisNode = (Hashtable) thisEntry.getValue();				  
					  
					  // A missing key gives null, which StringBuffer appends as the text "null" in
					  // that column.
					  id = (String) thisNode.get("nodeId");
					  ip = (String) thisNode.get("ip");
					  port = (String) thisNode.get("port");
					  flags = (String) thisNode.get("flag");
					  master = (String) thisNode.get("masterId");
					
						comp = new StringBuffer(String.valueOf(id))
								.append(EgTest_DD.fieldSep)
								.append(ip)
								.append(EgTest_DD.fieldSep)
								.append(port)
								.append(EgTest_DD.fieldSep)
								.append(flags)
								.append(EgTest_DD.fieldSep)
								.append(master)
								.append(EgTest_DD.fieldSep)
								.toString();						    
							logger.info(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_added_nodes_dd] comp").append(" : ").append(comp).toString());			
						    addLine(comp);
					}
				}else{
					logger.info(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_added_nodes_dd] No added cluster-node data").toString());
				}		
			}else{
				logger.info(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_added_nodes_dd] No(t) cluster data").toString());
			}
		} catch (Exception e) {
			logger.error(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_added_nodes_dd] Exception while fetching the values").toString(), e );
		} finally {			
			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]  RedisClusterTest_DD - Test cycle END ").toString());
		}
		
		try {		
			uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
			if (uploadStatus) {
			} else {
			}
		} catch (Exception e) {
			logger.error("Error", "Exception while uploading RedisClusterTest_DD", e);
		}
	}
	
	/**
	 * Follows the same flow as cluster_added_nodes_dd, but over deletedClusterNodesDetails, with
	 * the same inner keys and the same five columns.
	 */
	public void cluster_deleted_nodes_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo, String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
		
		try {
			
			boolean isClusterEnabled = false;
			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]  RedisClusterTest_DD - Test cycle START").toString());
			RedisClusterTest clusterTest = (RedisClusterTest) test;
			isClusterEnabled = clusterTest.isClusterEnabled;
			if (isClusterEnabled) {
				Hashtable clusterNodes = clusterTest.deletedClusterNodesDetails;
				if(clusterNodes.size() > 0){
					
					logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("] [RedisClusterTest_DD] [cluster_deleted_nodes_dd] Deleted nodes result : ").append(clusterNodes).toString());
					
					
					String id="-", ip="-", port="-", flags="-", master="-";

					String comp = new StringBuffer(String.valueOf(id))
							.append(EgTest_DD.fieldSep)
							.append(ip)
							.append(EgTest_DD.fieldSep)
							.append(port)
							.append(EgTest_DD.fieldSep)
							.append(flags)
							.append(EgTest_DD.fieldSep)
							.append(master)
							.append(EgTest_DD.fieldSep)
							.toString();		
					
					// Each entry's value must be a Hashtable; any other type throws
					// ClassCastException and stops the loop, leaving the earlier rows for the
					// upload.
					Iterator entries = clusterNodes.entrySet().iterator();
					while (entries.hasNext()) {
					  Map.Entry thisEntry = (Map.Entry) entries.next();
					  Object key = thisEntry.getKey();
					  Hashtable thisNode = (Hashtable) thisEntry.getValue();				  
					  
					  id = (String) thisNode.get("nodeId");
					  ip = (String) thisNode.get("ip");
					  port = (String) thisNode.get("port");
					  flags = (String) thisNode.get("flag");
					  master = (String) thisNode.get("masterId");
					
						comp = new StringBuffer(String.valueOf(id))
								.append(EgTest_DD.fieldSep)
								.append(ip)
								.append(EgTest_DD.fieldSep)
								.append(port)
								.append(EgTest_DD.fieldSep)
								.append(flags)
								.append(EgTest_DD.fieldSep)
								.append(master)
								.append(EgTest_DD.fieldSep)
								.toString();						    
							logger.info(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_deleted_nodes_dd] comp").append(" : ").append(comp).toString());			
						    addLine(comp);
					}
				}else{
					logger.info(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_deleted_nodes_dd] No deleted cluster-node data").toString());
				}		
			}else{
				logger.info(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_deleted_nodes_dd] No(t) cluster data").toString());
			}
		} catch (Exception e) {
			logger.error(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("][RedisClusterTest_DD] [cluster_deleted_nodes_dd] Exception while fetching the values").toString(), e );
		} finally {			
			logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]  RedisClusterTest_DD - Test cycle END ").toString());
		}
		
		try {		
			uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
			if (uploadStatus) {
			} else {
			}
		} catch (Exception e) {
			logger.error("Error", "Exception while uploading RedisClusterTest_DD", e);
		}
	}
	
	
	/**
	 * Parses the text as milliseconds since the epoch and formats it with SimpleDateFormat in the
	 * default time zone and locale; "1500" becomes 1.5 seconds after the epoch. A non-numeric
	 * value throws NumberFormatException, which the calling method's catch handles.
	 */
	String getDateTimeFromEpochTime(String epoch){
		String date = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss").format(new Date(Long.parseLong(epoch)));
		return date;
	}
	
	/**
	 * Calls computeMeasures with an empty Hashtable on a test built from the command-line args,
	 * then runs the three DD methods, which read from that same test object; the DD object is
	 * built with a null entity.
	 */
	public static void main(String[] args) throws InterruptedException {
		
		RedisClusterTest test = new RedisClusterTest(args);
		RedisClusterTest_DD dd = new RedisClusterTest_DD(null);
		
		Hashtable testLine = new Hashtable();
		
		test.computeMeasures(testLine);
		dd.cluster_known_nodes_dd("methodName", "measureName", "targetHost", "reportingName", "portNo", "siteName", "info", "msmtHost", "msmtTime", "state", test);
		
		dd.cluster_added_nodes_dd("methodName", "measureName", "targetHost", "reportingName", "portNo", "siteName", "info", "msmtHost", "msmtTime", "state", test);
		
		dd.cluster_deleted_nodes_dd("methodName", "measureName", "targetHost", "reportingName", "portNo", "siteName", "info", "msmtHost", "msmtTime", "state", test);
	}
}
