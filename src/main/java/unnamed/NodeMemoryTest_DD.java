/*
 * Writes one detail line per worker for the "+Workers" row of NodeMemoryTest, giving the same six
 * memory values as the combined row, then uploads the lines. Workers come from the map that
 * NodeMemoryTest.computeMeasures last stored. Each worker's memory object is cleared once written,
 * so that worker gets another line only after new usage is set.
 */
package unnamed;

import com.eg.apm.NodeInfra;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NodeMemoryTest_DD extends EgTest_DD{

	 protected static final Logger logger = LoggerFactory.getLogger("NODELOGGER");
	 public String prefix="[NodeMemoryTest_DD]";
	 
	 public NodeMemoryTest_DD(String templateName) {
		super(templateName);
		logger.warn(prefix+"is started");
	 }
	
	 public void  Number_Of_Workers_dd(String objectName, String instanceName, String hostName, String tNameServer, String portNo, String siteId, String mPairs, String mTime, String mInterval, String mMetrics, EgTest agtJSTestObj){
		 logger.trace(prefix+ " methodName="+objectName+" \t measureName="+instanceName+" \t targetHost="+hostName+" \t reportingName="+tNameServer+" \t portNo="+portNo+" \t siteName="+siteId+" \t info="+mPairs+" \t msmtHost="+mTime+" \t msmtTime="+mInterval+" \t state="+mMetrics+" \t ");
		try{
			// Any other measure pair has no per-worker detail and returns without uploading.
			if(!mPairs.equalsIgnoreCase("+Workers")){
				return;
			}
			// Cast to NodeMemoryTest; a test of another type throws here, and the catch below logs
			// it.
			HashMap workers = ((NodeMemoryTest) agtJSTestObj).getWorkers();
	        if(workers != null){
		        Iterator track = workers.entrySet().iterator(); 
		        String trackName = null;
		        NodeInfra agentObj = null;
		        while(track.hasNext()) {
			         Map.Entry track_map = (Map.Entry) track.next();
			         trackName = (String)track_map.getKey();
			         agentObj =(NodeInfra)track_map.getValue();
			         // Line fields are worker name, physical, max heap, heap used, free heap,
			         // heap-used percent and non-heap, joined by fieldSep; for example, 300 used
			         // of 1200 max gives 25.0 percent.
			         if(agentObj.getMemoryUsage() != null){
				       addLine(trackName+fieldSep+agentObj.getMemoryUsage().getPhysical()+fieldSep+agentObj.getMemoryUsage().getMax_heap()+fieldSep+agentObj.getMemoryUsage().getHeap_used()+fieldSep+agentObj.getMemoryUsage().getFree_heap()+fieldSep+((agentObj.getMemoryUsage().getHeap_used()*100.0)/agentObj.getMemoryUsage().getMax_heap())+fieldSep+agentObj.getMemoryUsage().getNon_heap());
				       logger.trace(prefix+ "addLine info: "+trackName+fieldSep+agentObj.getMemoryUsage().getPhysical()+fieldSep+agentObj.getMemoryUsage().getMax_heap()+fieldSep+agentObj.getMemoryUsage().getHeap_used()+fieldSep+agentObj.getMemoryUsage().getFree_heap()+fieldSep+((agentObj.getMemoryUsage().getHeap_used()*100.0)/agentObj.getMemoryUsage().getMax_heap())+fieldSep+agentObj.getMemoryUsage().getNon_heap());
				       agentObj.setMemoryUsage(null);
			         }
				}
			    // The upload runs once for all workers, even when every worker was skipped.
			    boolean upload = uploadResults(objectName, instanceName, tNameServer, portNo, siteId, mPairs, mTime, mInterval, mMetrics);
				logger.debug(prefix+" while upload results status :"+upload);
		    }else{
			    // A null map is logged and nothing is uploaded.
			    logger.debug(prefix+" data is not available");
		    }
	}catch(Exception e){
		logger.error(prefix+" while upload results ",e);
	 }
}
}
