/*
 * Builds the per-worker detail rows for the "+Workers" row of NodeCPUTest. It reads the worker map
 * that the test kept from its last computeMeasures, adds one line per worker that has a CPU sample
 * and uploads the result.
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
public class NodeCPUTest_DD extends EgTest_DD {

	protected static final Logger logger = LoggerFactory.getLogger("NODELOGGER");
	public String prefix = "[NodeCPUTest_DD]";

	public NodeCPUTest_DD(String className) {
		super(className);
		logger.warn(prefix +" is started");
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
			// Any other info value adds nothing and uploads nothing; a null info throws and is
			// logged below.
			if (!info.equalsIgnoreCase("+Workers")) {
				return;
			}

			// Expects the NodeCPUTest instance; any other test type throws ClassCastException,
			// which is caught and logged.
			HashMap workers = ((NodeCPUTest) test).getWorkers();
			if (workers != null) {
				Set<Map.Entry<String, NodeInfra>> workerSet = workers.entrySet();
				for (Map.Entry<String, NodeInfra> worker: workerSet) {
					String key = worker.getKey();
					NodeInfra nodeinfra = worker.getValue();
					// Workers without a sample are skipped. A line is the worker key, user % and
					// system % joined by fieldSep.
					if (nodeinfra.getCpuUsage() != null) {
						addLine(key + fieldSep + nodeinfra.getCpuUsage().getUserPct() + fieldSep
								+ nodeinfra.getCpuUsage().getSystemPct());

						logger.trace(prefix + " Addline info:"+ key + fieldSep + nodeinfra.getCpuUsage().getUserPct()
						+ fieldSep + nodeinfra.getCpuUsage().getSystemPct());

						// Clearing consumes the sample so a later pass does not emit it again.
						nodeinfra.setCpuUsage(null);
					}
				}

				// Runs whenever the map exists, even if every worker was skipped and no line was
				// added.
				boolean fileUpload=uploadResults(method, measure, reportingName, portNo, siteName, info, hostLabel, timestamp, state);
				logger.debug(prefix + " while upload results status :"+fileUpload);
			}
			else {
				logger.debug(prefix + " data is not available");
			}

		} catch (Exception e) {
			logger.error(prefix + " [Number_Of_Workers_dd] while upload results ", e);
		}
	}

}
