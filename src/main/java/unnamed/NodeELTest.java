/*
 * Each cycle turns the event loop sample that NodeDataRepository holds for this site into a master
 * row and, when workers exist, an aggregated "Workers" row. The worker map and the blocked-at
 * entries are kept in fields so NodeELTest_DD and other callers can fetch them after
 * computeMeasures.
 */
package unnamed;

import com.eg.apm.NodeBlockedAt;
import com.eg.apm.NodeDataRepository;
import com.eg.apm.NodeEventloop;
import com.eg.apm.NodeInfra;
import com.eg.apm.NodeInfraCluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
*         Collects event loop measures for the Node.js master and the aggregated workers.
**/
public class NodeELTest extends NodeBase {

	private HashMap workers = null;
	/**
	 * Holds the master sample's blocked-at data, replaced by the workers' aggregate when that
	 * exists. If neither sample is present, it keeps the previous cycle's value.
	 */
	private NodeBlockedAt[] blockedAtData = null;
	public static final String[] propsOrder = new String[]{"event_loop_stack_collection", "event_stack_collection_threshold"};


	public NodeELTest(String[] params) {
		super(params);
		needAgentlessDD = true;
		try {
			logger.info("{} Initializing NodeELTest ...", logPrefix );
			setMeasureCount(measureCount);
			logger.info("{} NodeELTest initialized successfully", logPrefix);
		}
		catch(Exception e) {
			logger.error("{} Exception while initializing NodeELTest {} ", logPrefix, e);
		}
	}

	@Override
	public void computeMeasures(Hashtable params) {

		logger.debug("{} - Test cycle starting ", logPrefix);
		String siteId = "[" +reportingName+":"+portNo+"]";
		// Called outside the try; checkForPropsChanges catches its own exceptions.
		checkForPropsChanges(propsOrder);
		try {
			int workerCount = 0;

			// Read before the existence check below; a missing site leaves it at 0 and returns
			// anyway.
			if (NodeDataRepository.isInfraIdExists(siteId)) {
				workerCount = NodeDataRepository.getInfraById(siteId).getWorkerCount();
			} 

			if (! NodeDataRepository.isInfraIdExists(siteId)) {
				logger.debug("{} siteId: {} is not available",logPrefix, siteId);
				return;
			}
			NodeInfraCluster infraInstantObj = NodeDataRepository.getInfraById(siteId);
			NodeInfra nodeInfra = infraInstantObj.getMaster();			
			NodeEventloop eventLoopObj = nodeInfra.getEventloop();
			if (eventLoopObj != null)
				blockedAtData = eventLoopObj.getBlockedAt();
			//Master measures
			if (eventLoopObj != null) {
				ArrayList masterMeasure = new ArrayList();

				// Master columns are max, min, sum, num, the average scaled by 1000, lag, and a
				// constant -5.0 in the slot where the Workers row carries the worker count.
				masterMeasure.add(new Double(eventLoopObj.getMax()));
				masterMeasure.add(new Double(eventLoopObj.getMin()));
				masterMeasure.add(new Double(eventLoopObj.getSum()));
				masterMeasure.add(new Double(eventLoopObj.getNum()));									
				// Plain double division: sum 0.5 and num 10 give 0.05, stored as 50. A num of 0
				// yields Infinity, or NaN when sum is also 0, rather than an exception.
				double temp = ((Number)new Double(eventLoopObj.getSum())).doubleValue()/
						((Number)new Double(eventLoopObj.getNum())).doubleValue();
				temp = temp * 1000;
				masterMeasure.add(temp);

				masterMeasure.add(new Double(eventLoopObj.getLag()));
				masterMeasure.add(new Double(-5.0));
				// Labelled "Master" only when workers exist, otherwise one unlabelled row.
				if (workerCount > 0)
					addNewMeasure("Master", masterMeasure );
				else
					addNewMeasure(masterMeasure);

				// Clears the sample so it is not reported again without fresh data.
				nodeInfra.setEventloop(null);
				logger.debug("{} Master - measures: {}",logPrefix, masterMeasure);

			} else {
				logger.debug("{}  {} Master - measure is null", logPrefix, siteId);
			}

			//Worker measures 			
			workers = infraInstantObj.getWorkers();

			if (workers != null && workers.size() > 0) {
				//aggregate
				NodeEventloop eventloopObj = NodeDataRepository.aggregateEventloop((HashMap)workers);
				//Worker measures
				if(eventloopObj != null) {
					ArrayList aggregatedMeasures = new ArrayList();

					aggregatedMeasures.add(new Double(eventloopObj.getMax()));
					aggregatedMeasures.add(new Double(eventloopObj.getMin()));
					aggregatedMeasures.add(new Double(eventloopObj.getSum()));
					aggregatedMeasures.add(new Double(eventloopObj.getNum()));
					double temp = ((Number)new Double(eventloopObj.getSum())).doubleValue()/
							((Number)new Double(eventloopObj.getNum())).doubleValue();
					temp = temp * 1000;
					aggregatedMeasures.add(temp);

					//blocked at information	
					blockedAtData = eventloopObj.getBlockedAt();														
					aggregatedMeasures.add(new Double(eventloopObj.getLag()));
					aggregatedMeasures.add(new Double(infraInstantObj.getWorkerCount()));
					
					addNewMeasure("Workers", aggregatedMeasures );
					logger.debug("{} Worker - measures: {}", logPrefix, aggregatedMeasures);

				}else {
					logger.debug("{}  {} Worker - eventloop is null", logPrefix, siteId);
				}

			} else {
				logger.debug("{}  {} Worker - measure is null",logPrefix, siteId);
			}

		}catch(Exception e) {
			// Failures here are logged at debug level, unlike the error level NodeCPUTest uses for
			// the same case.
			logger.debug("{} Exception occurred while collecting Node eventloop object: {}",logPrefix,e);


		}
	}

	public HashMap getWorkers() {
		return workers;
	}

	public void setWorkers(HashMap workers) {
		this.workers = workers;
	}

	public NodeBlockedAt[] getBlockedAtData() {
		return blockedAtData;
	}
}
