/*
 * Builds the per-worker detail rows for the "+Workers" row of NodeELTest. For each worker in the
 * map the test kept from its last computeMeasures, it adds one line with the event loop figures
 * and consumes the sample, then uploads the result.
 */
package unnamed;

import com.eg.apm.NodeInfra;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
*	logger name: NODELOGGER
**/
public class NodeELTest_DD extends EgTest_DD {
	protected static final Logger logger = LoggerFactory.getLogger("NODELOGGER");
	public String prefix = "[NodeELTest_DD]";


	public NodeELTest_DD(String className) {
		super(className);
		logger.warn(prefix +"NodeELTest_DD is started");
	}

	/**
	 * Generic method for multiline
	 *
	 * @param method
	 * @param measure
	 * @param targetHost
	 * @param reportingName
	 * @param portNo
	 * @param siteName
	 * @param info
	 * @param hostLabel
	 * @param timestamp
	 * @param state
	 * @param test
	 */
	public void Number_Of_Workers_dd(String method, String measure, String targetHost, String reportingName, String portNo,
			String siteName, String info, String hostLabel, String timestamp, String state, EgTest test) {
		logger.trace(prefix + " methodName="+method+" \t measureName="+measure+
				" \t targetHost="+targetHost+ " \t reportingName="+
				reportingName+" \t portNo="+ portNo +
				" \t siteName="+ siteName +" \t info="+ info +" \t msmtHost="+hostLabel+
				" \t msmtTime="+timestamp+" \t state="+state+" \t ");
		try {
			// Other info values return without lines or upload; a null info throws and is logged
			// below.
			if (!info.equalsIgnoreCase("+Workers")) {
				return;
			}
			// A test that is not a NodeELTest throws ClassCastException, which is caught below.
			HashMap workers = ((NodeELTest) test).getWorkers();
			if (workers != null) {
				Set<Map.Entry<String, NodeInfra>> workerSet = workers.entrySet();
				for (Map.Entry<String, NodeInfra> worker: workerSet) {
					String key = worker.getKey();
					NodeInfra nodeinfra = worker.getValue();
					// Skips workers whose sample is already gone. A line is the worker key, max,
					// min, sum and num joined by fieldSep.
					if (nodeinfra.getEventloop() != null) {

						addLine(key + fieldSep + nodeinfra.getEventloop().getMax() + fieldSep
								+ nodeinfra.getEventloop().getMin() + fieldSep
								+ nodeinfra.getEventloop().getSum() + fieldSep
								+ nodeinfra.getEventloop().getNum());

						logger.trace(prefix + "DD Addline info :" + key + fieldSep + nodeinfra.getEventloop().getMax()
						+ fieldSep + nodeinfra.getEventloop().getMin() + fieldSep + nodeinfra.getEventloop().getSum() + fieldSep
						+ nodeinfra.getEventloop().getNum());

						// Clearing keeps the same sample from being listed on a later pass.
						nodeinfra.setEventloop(null);
					}
				}

				// Uploads whenever the map exists, even when no line was added.
				boolean fileUpload= uploadResults(method, measure, reportingName, portNo, siteName, info, hostLabel, timestamp, state);
				logger.debug(prefix + " while upload results status :"+fileUpload);
			}
			else {
				logger.debug(prefix + " data is not available");
			}

		} catch (Exception e) {
			logger.error(prefix+"[Number_Of_Workers] while upload results ", e);
		}
	}
}
