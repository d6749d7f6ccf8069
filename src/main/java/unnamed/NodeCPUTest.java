/*
 * Each cycle turns the CPU sample that NodeDataRepository holds for this site into a master row
 * and, when workers exist, an aggregated "Workers" row. It also moves the site's CPU dump file
 * list into CpuDumpFilesList and keeps the worker map in workers, so NodeCPUTest_DD can read both
 * after computeMeasures has run.
 */
package unnamed;

import com.eg.apm.NodeCPU;
import com.eg.apm.NodeDataRepository;
import com.eg.apm.NodeInfra;
import com.eg.apm.NodeInfraCluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
*	Collects CPU measures for the Node.js master and the aggregated workers.
**/
public class NodeCPUTest extends NodeBase {



	/**
	 * Property names handed to checkForPropsChanges every cycle.
	 */
	public static final String[] propsOrder = new String[]{"enable_cpu_profiling","cpu_profiling_duration_(ms)","cpu_dump_location"};
	private HashMap workers = null;
	private ArrayList<String> CpuDumpFilesList;


	public NodeCPUTest(String[] params) {
		super(params);		
		needAgentlessDD = true;

		try {
			logger.info("{} Initializing NodeCPUTest ...", logPrefix );
			setMeasureCount(measureCount);
			logger.info("{} NodeCPUTest initialized successfully", logPrefix);
		}
		catch(Exception e) {
			logger.error("{} Exception while initializing {}", logPrefix, e);
		}
	}

	@Override
	public void computeMeasures(Hashtable params) {
		logger.debug("{} - Test cycle starting ", logPrefix);		
		// Same "[reportingName:portNo]" key that NodeBase stores as siteID.
		String siteId = "[" +reportingName+":"+portNo+"]" ;		
		
		try {
			logger.debug("{} -params {}", logPrefix, params.toString());
			// Runs before the site check, so property changes are published even when no infra
			// data has arrived for the site.
			checkForPropsChanges(propsOrder);
			if (! NodeDataRepository.isInfraIdExists(siteId)) {				
				logger.debug("{} siteId: {} is not available", logPrefix,siteId);
				return;		
			}			
			int workerCount = 0;
			if (NodeDataRepository.isInfraIdExists(siteId)) {				
				workerCount = NodeDataRepository.getInfraById(siteId).getWorkerCount();				
			}
			
			NodeInfraCluster infraInstantObj = NodeDataRepository.getInfraById(siteId);
			NodeInfra nodeInfra = infraInstantObj.getMaster();	
			
			/**
			* clear dump file list and assign to local context of the test cycle
			* **/	
			try {
				// Copy first, then clear, so each cycle takes the dump files gathered since the
				// previous one. A failure here is logged, and the measures are still computed.
				this.CpuDumpFilesList = infraInstantObj.cloneCpuDumpList();
				infraInstantObj.clearCpuDumpList();
				logger.debug("{} siteId: {}  dump file list : {}",logPrefix, siteId, this.CpuDumpFilesList);

			}catch(Exception e) {
				logger.error("{} siteId: {} error while collecting the dump file list {}",logPrefix, siteId,e);
			}
			
			NodeCPU cpuObject = nodeInfra.getCpuUsage();

			//Master measures 
			if (cpuObject != null ) {
				ArrayList masterMeasure = new ArrayList();
				// Column order is user %, system %, user time, system time, then a fifth slot. The
				// Workers row fills that slot with the worker count; the master row fills it with
				// the constant -5.0.
				masterMeasure.add(new Double(cpuObject.getUserPct()));
				masterMeasure.add(new Double(cpuObject.getSystemPct()));
				masterMeasure.add(new Double(cpuObject.getUserTime()));
				masterMeasure.add(new Double(cpuObject.getSystemTime()));
				masterMeasure.add(new Double(-5.0));

				// With workers present the master row is labelled "Master" to sit beside
				// "Workers"; a site without workers reports one unlabelled row.
				if (workerCount > 0)
					addNewMeasure("Master", masterMeasure );
				else
					addNewMeasure(masterMeasure);
					
				// Clearing the sample keeps the same reading from being reported again if no new
				// one arrives before the next cycle.
				nodeInfra.setCpuUsage(null);								
				logger.debug("{} Master - measures: {}", logPrefix, masterMeasure);

			} else {
				logger.debug("{}  {} Master - measure is null",logPrefix, siteId);
			}

			//Worker measures			
			workers = infraInstantObj.getWorkers();

			if (workers != null && workers.size() > 0) {
				// Per-worker samples are not cleared here; NodeCPUTest_DD reads and clears them.
				NodeCPU workerCPUObj = NodeDataRepository.aggregateCPU((HashMap)workers);
				if(workerCPUObj != null) {
					ArrayList aggregatedMeasures = new ArrayList();
					aggregatedMeasures.add(new Double(workerCPUObj.getUserPct()));
					aggregatedMeasures.add(new Double(workerCPUObj.getSystemPct()));
					aggregatedMeasures.add(new Double(workerCPUObj.getUserTime()));
					aggregatedMeasures.add(new Double(workerCPUObj.getSystemTime()));
					aggregatedMeasures.add(new Double(infraInstantObj.getWorkerCount()));
					addNewMeasure("Workers", aggregatedMeasures );
					logger.debug("{} Worker - measures: {}", logPrefix, aggregatedMeasures);

				}else {
					logger.debug("{} Worker - aggregated cpu usage is null", siteId);
				}
			} else {
				logger.debug("{} {} Worker - measure is null", logPrefix, siteId);
			}

		}catch(Exception e) {
			// Any failure in the cycle, including a null master, is logged here and the cycle ends
			// with whatever rows were already added.
			logger.error("{} Exception occurred while collecting Node cpu object : {}", logPrefix,e);
		}		
	}

	public HashMap getWorkers() {
		return workers;
	}
	public void setWorkers(HashMap workers) {
		this.workers = workers;
	}
	public ArrayList<String> getCpuDumpFilesList() {
		return CpuDumpFilesList;
	}
	public void setCpuDumpFilesList(ArrayList<String> cpuDumpFilesList) {
		CpuDumpFilesList = cpuDumpFilesList;
	}

}
