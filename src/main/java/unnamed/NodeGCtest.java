/*
 * Reports garbage-collection figures for one site on each test cycle. It looks up the site's
 * infrastructure record by a key built from the reporting name and port. It then adds one row for
 * the master's GC object and one row for a GC object combined over the workers. The workers map it
 * keeps is read back through getWorkers by NodeGCtest_DD, so computeMeasures must run first for
 * that class to see this cycle's workers.
 */
package unnamed;

import com.eg.apm.NodeDataRepository;
import com.eg.apm.NodeGC;
import com.eg.apm.NodeInfra;
import com.eg.apm.NodeInfraCluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class NodeGCtest extends NodeBase{
	
	/**
	 * Refreshed only in cycles where the site record exists; otherwise it keeps the previous
	 * cycle's map, or null before any such cycle.
	 */
	private HashMap workers = null;
	
	public NodeGCtest(String[] params){
		super(params);
		needAgentlessDD=true;
		try{
		   logger.info(logPrefix+" Initializing NodeGCtest ...");
		   setMeasureCount(measureCount);
		   logger.info(logPrefix+" NodeGCtest initialized successfully");

		}
		catch(Exception e)
		{
			logger.error(logPrefix+" Exception while initializing NodeGCtest {}",e);
		}
	}
	
	public  void computeMeasures(Hashtable testDetails){
		logger.debug(logPrefix+" - Test cycle starting ");
		NodeInfra master=null;
		NodeGC gc=null;	
		NodeInfraCluster infraObj= null;
		ArrayList measureData = null;
		// Key such as "[web:8080]" for reporting name web and port 8080; NodeMemoryTest builds the
		// same format.
		String siteId = "["+reportingName+":"+portNo+"]";
		int workercount = 0;
		try{
			// A missing site ends the cycle with no rows added and leaves the workers field
			// unchanged.
			boolean dataAvailable = NodeDataRepository.isInfraIdExists(siteId);
			if(dataAvailable == true){
				workercount =NodeDataRepository.getInfraById(siteId).getWorkerCount();
			}else{
				logger.debug(logPrefix+" "+" siteId: "+siteId+" is not available");
				return;
			}
			infraObj = NodeDataRepository.getInfraById(siteId);
			master = infraObj.getMaster();
			gc = master.getGc();
			if(gc!=null){
				// Nine GC values in fixed order, then a tenth slot that holds -5 here and the
				// worker count in the Workers row.
				measureData = new ArrayList();
				measureData.add(new Double(gc.getFull()));
				measureData.add(new Double(gc.getInc()));
				measureData.add(new Double(gc.getMinor()));
				measureData.add(new Double(gc.getFullTime()));
				measureData.add(new Double(gc.getIncTime()));
				measureData.add(new Double(gc.getMinorTime()));
				measureData.add(new Double(gc.getTime()));
				measureData.add(new Double(gc.getTick()));
				measureData.add(new Double(gc.getReleasedMem()));
				measureData.add(new Double(-5));
				// With workers present, the master row is labelled so it sits beside the Workers
				// row; with a worker count of zero, a single unlabelled row is added.
				if(workercount > 0){
					addNewMeasure("Master", measureData);
				}else{
					addNewMeasure(measureData);	
				}
				// Clearing the master's GC object means later cycles add no master row until a new
				// object is set.
				master.setGc(null);
				logger.debug(logPrefix+" Master - measures: "+measureData);
			}else{
				logger.debug(logPrefix+" "+siteId+" "+" Master - measure is null");
			}
			workers = infraObj.getWorkers();
			if(workers != null && workers.size() > 0){
				// The repository combines the workers' figures into one GC object; this class does
				// not clear the per-worker GC objects, NodeGCtest_DD does.
				gc = NodeDataRepository.aggregateGC(workers);
				if(gc!=null){
					measureData = new ArrayList();
					measureData.add(new Double(gc.getFull()));
					measureData.add(new Double(gc.getInc()));
					measureData.add(new Double(gc.getMinor()));
					measureData.add(new Double(gc.getFullTime()));
					measureData.add(new Double(gc.getIncTime()));
					measureData.add(new Double(gc.getMinorTime()));
					measureData.add(new Double(gc.getTime()));
					measureData.add(new Double(gc.getTick()));
					measureData.add(new Double(gc.getReleasedMem()));
					measureData.add(new Double(infraObj.getWorkerCount()));
					
					addNewMeasure("Workers", measureData);
					logger.debug(logPrefix+" "+" Worker - measures: "+measureData);
				}else{
					logger.debug(logPrefix+" "+siteId+" "+" Worker - gc is null");
				}
			}else{
				
				logger.debug(logPrefix+" "+siteId+" "+" Worker - measure is null");
			}
			
		}
		catch(Exception e)
		{
			logger.debug(logPrefix+" Exception occured while collecting  gc : {}",e);

		}
	  }

	public HashMap getWorkers() {
		return workers;
	}

	public void setWorkers(HashMap workers) {
		this.workers = workers;
	}
}
