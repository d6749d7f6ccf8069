/*
 * Supplies detail lines for the index-health measures of an ESIndexingTest before each measure is
 * uploaded. The three count methods answer only the "+Summary" descriptor, listing every index
 * whose health matches green, yellow or red through getStatusDiscriptor. Index_Health_dd answers
 * every other descriptor with that single index's status message through getStatusMsgDiscriptor.
 * In every case uploadResults runs only after at least one line was added, and testName and group
 * joined by a colon serve only as a log prefix.
 */
package unnamed;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.Hashtable;
import java.util.Iterator;

public class ESIndexingTest_DD extends EgTest_DD{
  boolean uploadStatus = false;
  protected static final Logger logger =
          LoggerFactory.getLogger("ELASTICSEARCHLOGGER");
		  
  public ESIndexingTest_DD(String args) {
      super(args);
	  logger.debug("[ESIndexingTest_DD] is has started ");
  }
  
  
   /**
    * Walks every entry of the index-to-health table and adds one line, the index name followed by
    * fieldSep, for each health equal to findStatus ignoring case. Returns true when at least one
    * index matched, so several matches add several lines for one measure; a null or empty table
    * adds nothing. Hashtable holds no null values, so indexHealth is never null here.
    */
   public boolean  getStatusDiscriptor(EgTest test,String findStatus,String  name)
    {
        boolean retval = false;
        ESIndexingTest currentTest = (ESIndexingTest)test;
		String combinedStr = "";
        Hashtable healthStatusTable = currentTest.getIndexHealthStatus();
        logger.trace("  [getStatusDiscriptor] healthStatusTable :\n"+healthStatusTable);
        if (healthStatusTable != null && healthStatusTable.size() > 0 ){
            Iterator keys = (Iterator)healthStatusTable.keys();
                while(keys.hasNext()) {
                    String indexName = (String) keys.next();
                    String indexHealth = (String)healthStatusTable.get(indexName);
					if(indexHealth.equalsIgnoreCase(findStatus)){
						combinedStr = indexName+fieldSep ;
						logger.debug(name+"  [getStatusDiscriptor]  addLine for "+indexName+" :\n"+combinedStr);
						addLine(combinedStr);
						retval = true;
					}
				}
			}

        return retval;
    }
    /**
     * Looks up one index's status message, keyed by the descriptor without its leading plus, so
     * "+logs" is looked up as "logs". Returns false when the table is empty or lacks that key;
     * DiscName must not be null.
     */
    public boolean  getStatusMsgDiscriptor(EgTest test,String DiscName,String  name)
    {
        boolean retval = false;
        ESIndexingTest currentTest = (ESIndexingTest)test;
		// descriptors may carry a leading "+"
		String index = DiscName;
		if(DiscName.startsWith("+")) {
			index = DiscName.substring(1);
		}
		String combinedStr = "";
        Hashtable healthStatusTable = currentTest.getIndexHealthStatusMsg();
        
		if (healthStatusTable != null && healthStatusTable.size() > 0 ){
			if(healthStatusTable.containsKey(index)) {
				String statusMsg = (String)healthStatusTable.get(index);
				combinedStr =statusMsg + fieldSep ;
				logger.debug(name+"  [getStatusMsgDiscriptor]  addLine for "+index+" :\n"+combinedStr);
				addLine(combinedStr);
				retval=true;
            }
        }
        return retval;
    }
  
  
   public void Index_Green_Count_dd (String iso,String entityName, String testType,  String testName, String group,
                               String measureName,  String desc,  String lastValue,  String lastTime, String units, EgTest cTest) {

      // desc must not be null; any other descriptor returns without adding a line or uploading.
      if(!desc.equalsIgnoreCase("+Summary")) return;

      String finddesc=testName+":"+group;
      boolean found = getStatusDiscriptor(cTest ,"green",finddesc);


      if(!found) return;

      try{

          // An upload exception is logged and not rethrown, so callers see the same return either
          // way; only uploadStatus records the result.
          uploadStatus = uploadResults(iso,entityName, testName, group,
                  measureName, desc, lastValue,   lastTime, units);
          if(uploadStatus)
              return;
      }catch(Exception e){
          logger.error("Error","Exception while uploading ESIndexingTest_DD",e);
      }

  }

public void Index_Warning_Count_dd (String iso,String entityName, String testType,  String testName, String group,
 								String measureName,  String desc,  String lastValue,  String lastTime, String units, EgTest cTest) {
    if(!desc.equalsIgnoreCase("+Summary")) return;

	String finddesc=testName+":"+group;
	// The warning count lists indexes whose health is yellow.
	boolean found = getStatusDiscriptor(cTest ,"yellow",finddesc);	
	
	if(!found) return;

  try{
		uploadStatus = uploadResults(iso,entityName, testName, group,
	                measureName, desc, lastValue,   lastTime, units);
	     if(uploadStatus)
	     return;	
  	 }catch(Exception e){
	      logger.error("Error","Exception while uploading ESIndexingTest_DD",e);
   	}
}

public void Index_Red_Count_dd (String iso,String entityName, String testType,  String testName, String group,
 								String measureName,  String desc,  String lastValue,  String lastTime, String units, EgTest cTest) {
    if(!desc.equalsIgnoreCase("+Summary")) return;

	String finddesc=testName+":"+group;
	boolean found = getStatusDiscriptor(cTest ,"red",finddesc);	
	
	if(!found) return;

  try{
		uploadStatus = uploadResults(iso,entityName, testName, group,
	                measureName, desc, lastValue,   lastTime, units);
	     if(uploadStatus)
	     return;	
  	 }catch(Exception e){
	      logger.error("Error","Exception while uploading ESIndexingTest_DD",e);
   	}
}

public void Index_Health_dd (String iso,String entityName, String testType,  String testName, String group,
 								String measureName,  String desc,  String lastValue,  String lastTime, String units, EgTest cTest) {
    // The summary row belongs to the count methods, so only per-index descriptors reach the
    // status-message lookup.
    if(desc.equalsIgnoreCase("+Summary")) return;

	String finddesc=testName+":"+group;
	boolean found = getStatusMsgDiscriptor(cTest ,desc,finddesc);	
	
	if(!found) return;

  try{
		uploadStatus = uploadResults(iso,entityName, testName, group,
	                measureName, desc, lastValue,   lastTime, units);
	     if(uploadStatus)
	     return;	
  	 }catch(Exception e){
	      logger.error("Error","Exception while uploading ESIndexingTest_DD",e);
   	}
}

}
