/*
 * Collects per-client numbers from a Redis server and records them as one measure set per client.
 * computeMeasures calls getClientListByGroup, which calls getClientDetails, which fetches the
 * CLIENT LIST text through getclientList over a Jedis connection and splits it into value lists,
 * dropping replication rows. The numeric fields of each list are converted to Doubles in a measure
 * list, which is added under a key made of the client's ip plus its name, or its id when it has no
 * name. The clientList field holds the last fetched text between those calls.
 */
package unnamed;

import com.eg.EgUtils;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import redis.clients.jedis.Jedis;

public class RedisClntGrpTest extends RedisBase {
	
	boolean uploadStatus=false;
	static protected final Logger logger               =LoggerFactory.getLogger("REDISLOGGER");
	
	
	  /**
	   * Same flag table as in RedisClientTest_DD; only a single-letter value finds an entry.
	   */
	  public static final Hashtable flagDiscriptionTable=new Hashtable();
	  /**
	   * Last text returned by getclientList; it is "" before the first fetch and whenever no
	   * connection was available.
	   */
	  private String clientList="";
	  
	  static {

		  flagDiscriptionTable.put("O", "Slave in monitor mode");
		  flagDiscriptionTable.put("S", "Normal slave server");
		  flagDiscriptionTable.put("M", "Master");
		  flagDiscriptionTable.put("x", "MULTI/EXEC context");
		  flagDiscriptionTable.put("b", "Waiting in a blocking operation");
		  flagDiscriptionTable.put("i", "Waiting for a VM I/O");
		  flagDiscriptionTable.put("d", "A watched keys has been modified - EXEC will fail");
		  flagDiscriptionTable.put("c", "Connection to be closed after writing entire reply");
		  flagDiscriptionTable.put("u", "Unblocked");
		  flagDiscriptionTable.put("U", "Connected via a Unix domain socket");
		  flagDiscriptionTable.put("r", "Readonly mode against a cluster node");
		  flagDiscriptionTable.put("A", "Connection to be closed ASAP");
		  flagDiscriptionTable.put("N", "No specific flag set");
		}

/**
 * Sets needAgentlessDD before calling setMeasureCount with the inherited measureCount; an
 * exception in either step is logged and the object is still built.
 */
public RedisClntGrpTest(String[] args) {
		super(args);
	
		try
		{
	      	needAgentlessDD=true;	
			logger.info(new StringBuffer().append(logPrefix).append(" Initializing RedisClientByGroupTest ...").toString());
	    
			setMeasureCount(measureCount);
			logger.info(new StringBuffer().append(logPrefix).append(" RedisClientByGroupTest initialized successfully").toString());
			
		}catch(Exception ex) {
			logger.error(new StringBuffer().append(logPrefix).append(" Exception while initializing RedisClientByGroupTest").toString(), ex);
		}
	
	}
	
/**
 * Ignores its table argument: all work runs in getClientListByGroup, exceptions are logged, and
 * the end marker is logged in finally on both paths.
 */
@Override
  public void computeMeasures(Hashtable arg0) {
	
  	try
  	{     
		logger.debug(new StringBuffer().append(logPrefix).append(testStart).toString());
	     getClientListByGroup();

       }catch(Exception e){
       logger.error(new StringBuffer().append(logPrefix).append(" [computeMeasures]Exception occured in computeMeasures method").toString(),e);
       
       }finally {
       logger.debug(new StringBuffer().append(logPrefix).append(testEnd).toString());
    }
}


  /**
   * Unlike the RedisClientTest_DD version, this has no blocked filter and no flags check, so every
   * non-replconf line is kept. Values are stored in line order, so the fixed positions used by
   * getClientListByGroup hold only when each line carries the expected fields in the expected
   * order.
   */
  public ArrayList getClientDetails(){
	    String  clientList    = getclientList();	
   
        logger.debug(new StringBuffer("[RedisClientByGroupTest] [getClientDetails] The Client List is :  \n").append(clientList).toString());
        
		StringTokenizer lineTokenizer = new StringTokenizer(clientList, "\n");
		
		ArrayList clientsDetails = new ArrayList();
		
		while (lineTokenizer.hasMoreTokens()){
			
			String lineString = lineTokenizer.nextToken().trim();
			//if cmd=replconf is found, discard that row.
			if (!lineString.contains("cmd=replconf")) {

				StringTokenizer spaceTokenizer = new StringTokenizer(lineString, " ");
				ArrayList innerTable = new ArrayList();
				
				while (spaceTokenizer.hasMoreTokens()){
					
					String tokenString = spaceTokenizer.nextToken();
					// The first '=' splits key from value, so a value containing '=' is kept
					// whole.
					int equal_index = tokenString.indexOf("=");
					// Searching for the key wrapped in spaces stops a short field name from
					// matching inside a longer one.
					if (equal_index > 0 && CLIENT_LIST_FIELDS.indexOf(" " + tokenString.substring(0, equal_index) + " ") > -1){
						String value = tokenString.substring(equal_index + 1);
						innerTable.add(value);
					}
				}
                clientsDetails.add(innerTable);		
			}
		}
    return clientsDetails;
  }
  
  
	   /**
	    * Returns true only after every client was converted and added; it returns false on an
	    * empty list or on any exception.
	    */
	   public boolean getClientListByGroup()	{
		  
		  ArrayList clientsList                  = null;
          boolean success                     = false;	  
		  try{
			   
			   clientsList                = getClientDetails();
	
			   // With no clients, it sends one row of -5 for all measures, then returns false.
			   if(clientsList == null || clientsList.size()==0){
				   	addNewMeasure(finalMeasures(measureCount));
				   logger.info(new StringBuffer().append(logPrefix).append(" Redis Client List Details is null or empty, hence sending -5 values for all measures ").toString());
					return success;
				}
                logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisClientByGroupTest] [getClientListByGroup] The ClientDetails are ").append(clientsList).toString());
				// Each client gets a fresh measure list from finalMeasures, so slots not set below
				// keep whatever finalMeasures filled them with.
				for(int i=0;i<clientsList.size();i++){
					ArrayList measure = finalMeasures(measureCount);
					ArrayList fields= (ArrayList)clientsList.get(i);
					String id = (String) fields.get(0);
					if(id == null|| id.length()==0)
						id="-";

					String ipAndPort =(String) fields.get(1);
					// Text before the first ':' becomes ip and text after it becomes port, which
					// is later parsed as a number.
					String ip = ipAndPort.substring(0,ipAndPort.indexOf(':'));
					String port = ipAndPort.substring(ipAndPort.indexOf(':') + 1);
					if(ipAndPort == null|| ipAndPort.length()==0){
						ip = "-";
						port = "-";
					}

					String fd= (String) fields.get(2);
					if(fd == null|| fd.length()==0)
						fd ="-";

					String name= (String) fields.get(3);
					if(name == null|| name.length()==0)
						name = "-";

					String age = (String) fields.get(4);
					if(age == null|| age.length()==0)
						age ="-";

					String idle = (String) fields.get(5);
					if(idle == null|| idle.length()==0)
						idle  ="-";

					String flags = (String) fields.get(6);
					// Replaces the flag letter with its description.
					flags = (String) flagDiscriptionTable.get( flags);
					if(flags == null|| flags.length()==0)
						flags = "-";

					String db = (String) fields.get(7);
					if(db == null|| db.length()==0)
						db= "-";

					String sub = (String) fields.get(8);
					if(sub == null|| sub.length()==0)
						sub= "-";

					String psub = (String) fields.get(9);
					if(psub == null|| psub.length()==0)
						psub= "-";

					String multi = (String) fields.get(10);
					if(multi == null|| multi.length()==0)
						multi= "-";

					String qbuf = (String) fields.get(11);
					qbuf=EgUtils.convertMemoryValues(qbuf , "B","MB");
					if(qbuf == null|| qbuf.length()==0)
						qbuf = "-";
		
					String qbufFreeValue = (String) fields.get(12);
					String qbufFree=EgUtils.convertMemoryValues(qbufFreeValue, "B","MB");
					if(qbufFree == null|| qbufFree.length()==0)
						qbufFree = "-";

					String obl = (String) fields.get(13);
					obl=EgUtils.convertMemoryValues(obl, "B","MB");
					if(obl == null|| obl.length()==0)
						obl = "-";

					String oll = (String) fields.get(14);
					if(oll == null|| oll.length()==0)
						oll = "-";

					String omem = (String) fields.get(15);
					omem=EgUtils.convertMemoryValues(omem, "B","MB");
					if(omem == null|| omem.length()==0)
						omem = "-";

					String events = (String) fields.get(16);
					String eventLabel = "-";
					
					if(events == null|| events.length()==0) {
						eventLabel = "-";
					}
					else{
						if(events.equals("r"))
							eventLabel ="readable";
						else if(events.equals("w"))
							eventLabel ="writable";
					}
					
					String cmd = (String) fields.get(17);
					if(cmd == null|| cmd.length()==0)
						cmd = "-";
			
		        	// new Double throws NumberFormatException on any field left as "-" or
		        	// otherwise not numeric. The catch below logs it, clients already added stay
		        	// added, the remaining clients are skipped and the method returns false.
		        	measure.set(0, new Double(id));
		        	// Slot 1 always gets -5, the same value used for the empty case.
		        	measure.set(1,new Double(-5));
		        	measure.set(2, new Double(port));
	        		measure.set(3, new Double(fd));
	        		measure.set(4, new Double(db));
		        	measure.set(5, new Double(age));
		        	measure.set(6, new Double(idle));
			        measure.set(7, new Double(sub));	        				        		
				measure.set(8, new Double(psub));
	        		measure.set(9, new Double(qbuf));	        			
			        measure.set(10, new Double(qbufFree));     
			        measure.set(11, new Double(obl));
			        measure.set(12, new Double(oll));               			
			        measure.set(13, new Double(omem));	        		
			        // A named client is keyed as ip:name, otherwise as ip:id; with name worker the
			        // key ends in :worker, and an unnamed client with id 42 gives a key ending in
			        // :42. Two clients from one ip with the same name share a key.
			        if(!name.equals("-")) {
			        	addNewMeasure(new StringBuffer().append(ip).append(":").append(name).toString(), measure); 
			        	logger.info(new StringBuffer().append("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisClientByGroupTest] [getClientListByGroup] ").append(ip).append(": Client Name: ").append(name).append(" , The ArrayList measure contains =").append(measure.toString()).toString());	
			        }else {	
			        	addNewMeasure(new StringBuffer().append(ip).append(":").append(id).toString(), measure); 
			            logger.info(new StringBuffer().append("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisClientByGroupTest] [getClientListByGroup]  ").append(ip).append(":Client ID: ").append(id).append(" : The ArrayList measure contains = ").append(measure.toString()).toString());						        	
			        }			   			
				}
				success = true;
			   }
		      catch(Exception e){
			   logger.error(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisClientByGroupTest] [getClientListByGroup] Exception while fetching the values").toString(),e); 
	             		   }
			
		   return success;
	   }
	   
	/**
	 * Returns "" when no connection is available. The
	 * connection is closed only on the success path, so an exception from clientList() leaves it
	 * open.
	 */
	public String getclientList()
	{
		// getConnection is inherited; a null result is handled by storing and returning "".
		Jedis jedis = getConnection();
		if(jedis == null)
		{
			clientList = "";
			logger.debug("[getRedisMeasureClient] [getclientList] jedis is returning null...");
		}
		else
		{
			// Jedis clientList sends CLIENT LIST and returns the reply as text, with one line per
			// client.
			clientList = jedis.clientList();		  
			logger.debug(new StringBuffer("[getRedisMeasureClient] [getclientList] The Client List is :  \n").append(clientList).toString());
			jedis.close();
		}
		return clientList;
		
	}
	   
	/**
	 * Builds the test with null arguments and runs one collection cycle with an empty table.
	 */
	public static void main(String[] args) {
         RedisClntGrpTest rr =new RedisClntGrpTest(null);
         rr.computeMeasures(new Hashtable());
      }
}
