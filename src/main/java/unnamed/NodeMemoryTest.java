/*
 * Reports memory usage for one site on each test cycle, following the same flow as NodeGCtest. It
 * finds the site's record by "[reportingName:portNo]", adds a master row and a combined Workers
 * row, and keeps the workers map for NodeMemoryTest_DD. It also moves the record's pending memory
 * dump file names into memeoryDumpFilesList, which its getter exposes. Each cycle first passes
 * propsOrder to checkForPropsChanges.
 */
package unnamed;

import com.eg.apm.NodeDataRepository;
import com.eg.apm.NodeInfra;
import com.eg.apm.NodeInfraCluster;
import com.eg.apm.NodeMemory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class NodeMemoryTest extends NodeBase{
	
	 /**
	  * Property names, in the order they are handed to checkForPropsChanges on every cycle.
	  */
	 public static final String[] propsOrder = {"enable_memory_profiling" , "memory_dump_location"};
	  
	  private HashMap workers = null;
	  
	  /**
	   * This cycle's memory dump file names, copied from the site record; if copying throws, it
	   * keeps the previous list.
	   */
	  private ArrayList <String> memeoryDumpFilesList;
	  
	  public NodeMemoryTest(String[] params){
		super(params);
		needAgentlessDD=true;
		
		try{
		
		 logger.info(logPrefix+" Initializing NodeMemoryTest ...");
		 setMeasureCount(measureCount);
		 logger.info(logPrefix+" "+" NodeMemoryTest initialized successfully");
		}catch(Exception e)
		{
			logger.error(logPrefix+" "+" Exception while initializing NodeMemoryTest {} ",e);
		}
		}
	  
	  public  void computeMeasures(Hashtable testDetails){
		  logger.debug(logPrefix+" - params "+testDetails+" ");
		  logger.debug(logPrefix+" - Test cycle starting ");
		  String siteId = "["+reportingName+":"+portNo+"]";
		  NodeMemory memory=null;
		  NodeInfra master=null;
		  NodeInfraCluster infraObj= null;
		  ArrayList measureData = null;
		  int workercount = 0;
		 try{
			 logger.debug(logPrefix+ " - params "+testDetails.toString()+" ");	 
			 // Runs before the site lookup, so it happens even in cycles where the site is
			 // missing.
			 checkForPropsChanges(propsOrder);
			 boolean dataAvailable = NodeDataRepository.isInfraIdExists(siteId);
			 
			 if(dataAvailable == true){
				 workercount =NodeDataRepository.getInfraById(siteId).getWorkerCount();
			 }else{
				 logger.debug(logPrefix+" "+" siteId: "+siteId+"  is not available");
				 return;
			 }
			 infraObj = NodeDataRepository.getInfraById(siteId);
			 master = infraObj.getMaster();
			 memory = master.getMemoryUsage();
			try {
				 // Copy, then clear: the test holds this cycle's names while the record starts an
				 // empty list. The inner try keeps a failure here from skipping the memory rows.
				 memeoryDumpFilesList = infraObj.cloneMemoryDumpList();
				 infraObj.clearMemoryDumpList();
				logger.debug(logPrefix + " siteId: " + siteId
						+ " memory dump list size : " + memeoryDumpFilesList.size());
			  } catch (Exception e) {
					logger.error(logPrefix + " siteId: " + siteId + " error while collecting memory dump list  : {} ", e);
			 }
			 
			 if(memory!=null){
			    // Row order is physical, max heap, heap used, free heap, heap-used percent,
			    // non-heap, then -5 for the master or the worker count for workers.
			    measureData = new ArrayList();
				measureData.add(new Double(memory.getPhysical()));
				measureData.add(new Double(memory.getMax_heap()));
				measureData.add(new Double(memory.getHeap_used()));
				measureData.add(new Double(memory.getFree_heap()));
				// Multiplying by 100.0 forces floating-point division, so 512 used of 2048 max
				// gives 25.0.
				measureData.add(new Double((memory.getHeap_used()*100.0)/memory.getMax_heap()));
				measureData.add(new Double(memory.getNon_heap()));
				measureData.add(new Double(-5));
				 // The row is labelled Master only when workers exist; otherwise one unlabelled
				 // row is added.
				 if(workercount >0 ){
					   addNewMeasure("Master", measureData);
				 }else{
					 addNewMeasure(measureData);
				 }
				// Cleared so that a later cycle adds no master row until new usage is set.
				master.setMemoryUsage(null);
				logger.debug(logPrefix+"  Master - measures: "+measureData);
			 }else{
				 logger.debug(logPrefix+" "+siteId+" "+" Master - measure is null");
			 }
			 workers = infraObj.getWorkers();
			 if(workers != null && workers.size() > 0){
				 // The repository combines worker usage into one object; NodeMemoryTest_DD reports
				 // and clears the per-worker objects.
				 memory = NodeDataRepository.aggregateMemory(workers);
					if(memory!=null){
						measureData = new ArrayList();
						measureData.add(new Double(memory.getPhysical()));
						measureData.add(new Double(memory.getMax_heap()));
						measureData.add(new Double(memory.getHeap_used()));
						measureData.add(new Double(memory.getFree_heap()));
						measureData.add(new Double((memory.getHeap_used()*100.0)/memory.getMax_heap()));
						measureData.add(new Double(memory.getNon_heap()));
						measureData.add(new Double(infraObj.getWorkerCount()));
						addNewMeasure("Workers", measureData);
						logger.debug(logPrefix+"  Worker - measures: "+measureData+" ");
					}else{
						logger.debug(" "+logPrefix+" "+siteId+" "+" Worker - Memory is null");
					 }
			}else{
				logger.debug(logPrefix+" "+siteId+" Worker - measure is null");
			 }
			
		 }catch(Exception e){
			 logger.debug(logPrefix+ " Exception occured while collecting Memory : {} ",e);
		 }
	   }

	public HashMap getWorkers() {
		return workers;
	}

	public void setWorkers(HashMap workers) {
		this.workers = workers;
	}
	
	public ArrayList<String> getMemeoryDumpFilesList() {
		return memeoryDumpFilesList;
	}
	
	public void setMemeoryDumpFilesList(ArrayList<String> memeoryDumpFilesList) {
		this.memeoryDumpFilesList = memeoryDumpFilesList;
	}


	
}
