package unnamed;

import com.eg.apm.NodeDataRepository;
import com.eg.apm.NodeErrorCluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
*	Reports the number of uncaught errors of the Node.js master and workers since the last cycle.
*	The errors of the cycle are kept for NodeErrorTest_DD.
**/
public class NodeErrorTest extends NodeBase {

	private NodeErrorCluster nodeErrorCluster = null;

	public NodeErrorTest(String[] params) {
		super(params);
		// The test runs its detailed diagnosis also when monitored agentless.
		needAgentlessDD = true;
		try {
			logger.info("{} Initializing NodeErrorTest ...", logPrefix );
			setMeasureCount(measureCount);
			logger.info("{} NodeErrorTest initialized successfully", logPrefix);
		}
		catch(Exception e) {
			logger.error("{} Exception while initializing NodeErrorTest {}", logPrefix, e);
		}
	}

	/**
	 * Takes the errors stored since the last cycle out of the repository, so each error is
	 * counted once. A site whose agent has not reported yet gives no row.
	 */
	@Override
	public void computeMeasures(Hashtable params) {
		logger.debug("{} - Test cycle starting ", logPrefix);
		// For example, reporting name "web" and port 8080 give "[web:8080]".
		String siteId = "[" +reportingName+":"+portNo+"]" ;
		// Reset at each cycle so the DD never sees errors of an earlier cycle.
		nodeErrorCluster = null;
		try {
			// The errors are removed from the repository, so they are gone even if this cycle
			// fails later.
			nodeErrorCluster = NodeDataRepository.removeErrorClusterById(siteId);
			// When the site is known but has no errors, rows with 0 are still reported.
			if (nodeErrorCluster == null && !NodeDataRepository.isInfraIdExists(siteId)) {
				logger.debug("{} siteId: {} is not available", logPrefix, siteId);
				return;
			}
			int workerCount = 0;
			// The worker count is 0 when the site has no infrastructure data.
			if (NodeDataRepository.isInfraIdExists(siteId)) {
				workerCount = NodeDataRepository.getInfraById(siteId).getWorkerCount();
			}

			double masterErrors = 0;
			double workerErrors = 0;
			if (nodeErrorCluster != null) {
				// Each list entry counts as one error. Worker errors are summed over all workers.
				masterErrors = nodeErrorCluster.getMaster().size();
				HashMap workers = nodeErrorCluster.getWorkers();
				Iterator it = workers.values().iterator();
				while (it.hasNext()) {
					workerErrors += ((ArrayList) it.next()).size();
				}
			}

			ArrayList masterMeasure = new ArrayList();
			masterMeasure.add(new Double(masterErrors));
			// With workers there are two rows, "Master" and "Workers"; without them there is one
			// row with no descriptor.
			if (workerCount > 0) {
				addNewMeasure("Master", masterMeasure);
				ArrayList workerMeasure = new ArrayList();
				workerMeasure.add(new Double(workerErrors));
				addNewMeasure("Workers", workerMeasure);
				logger.debug("{} Master - errors: {} Workers - errors: {}", logPrefix, masterMeasure, workerMeasure);
			} else {
				addNewMeasure(masterMeasure);
				logger.debug("{} errors: {}", logPrefix, masterMeasure);
			}
		}catch(Exception e) {
			// Rows added before the exception stay and are published.
			logger.error("{} Exception occurred while collecting Node errors : {}", logPrefix,e);
		}
	}

	public NodeErrorCluster getNodeErrorCluster() {
		return nodeErrorCluster;
	}
}
