/*
 * Adds the cluster's health status message as a detail line and uploads the measure only when that
 * line was added. Cluster_Health_Status_dd calls getStatusMsgDiscriptor, which reads the
 * "statusMsg" entry from the ESClusterTest's health table, and calls uploadResults only when that
 * returns true.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.Hashtable;

public class ESClusterTest_DD extends EgTest_DD{
  boolean uploadStatus = false;
  protected static final Logger logger =
          LoggerFactory.getLogger("ELASTICSEARCHLOGGER");
		  
  public ESClusterTest_DD(String args) {
      super(args);
	  logger.debug("[ESClusterTest_DD] is has started ");
  }
  
  
    /**
     * Returns false, adding nothing, when the table is null or empty. The passed test must be an
     * ESClusterTest or the cast throws, and a missing "statusMsg" key makes the line start with
     * the text "null".
     */
    public boolean  getStatusMsgDiscriptor(EgTest test)
    {
        boolean retval = false;
        //this is the table we need for health stats : clusterHealthStatus
        ESClusterTest currentTest = (ESClusterTest)test;
        Hashtable healthStatusTable = currentTest.getClusterHealthStatus();
        if (healthStatusTable != null && healthStatusTable.size() > 0 ){
            String statusMsg = (String)healthStatusTable.get("statusMsg");
             String combinedStr =statusMsg + fieldSep ;
            logger.debug("  [getStatusMsgDiscriptor]  The final ArrayList - measure contains :\n"+combinedStr);
            addLine(combinedStr);
            retval=true;
        }
        return retval;
    }
    
  /**
   * testType is not passed on to uploadResults; an upload exception is logged, and the outcome
   * stays in uploadStatus.
   */
  public void Cluster_Health_Status_dd (String iso,String entityName, String testType,  String testName, String group,
 								String measureName,  String desc,  String lastValue,  String lastTime,  String units, EgTest cTest) {
      boolean status = getStatusMsgDiscriptor(cTest);

	if(!status) 
		return;
  
  try{
      uploadStatus = uploadResults(iso,entityName, testName, group,
                measureName, desc, lastValue, lastTime,   units);
     if(uploadStatus)
     return;
     }catch(Exception e){
         logger.error("Error","Exception while uploading ESClusterTest_DD",e);
   }
}
}
