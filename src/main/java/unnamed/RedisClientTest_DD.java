/*
 * Turns the text of a Redis client list, fetched by a RedisClientTest, into detail rows of client
 * fields. getClientDetails splits the text into one value list per client, drops replication rows
 * and can keep only blocked clients. generalClientList sorts those lists by idle time, keeps at
 * most the configured number of them, formats each field and hands each row to addLine.
 * Connected_clients_dd and Blocked_clients_dd run that path for all clients or for blocked ones,
 * call uploadResults only when rows were built, and store its outcome in uploadStatus.
 */
package unnamed;

import com.eg.EgUtils;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;
import com.egurkha.util.EgSorter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class RedisClientTest_DD extends EgTest_DD {
	
	/**
	 * Result of the most recent uploadResults call made by either _dd method; stays false until an
	 * upload has run.
	 */
	boolean uploadStatus=false;
	/**
	 * Writes to the logger named REDISLOGGER, the same name RedisClntGrpTest uses, so messages
	 * from both classes end up together.
	 */
	static protected final Logger logger               =LoggerFactory.getLogger("REDISLOGGER");
	
	  /**
	   * Maps a flags value to readable text. The lookup matches the whole value, so only a
	   * single-letter flag finds an entry; a combined value such as "xb" maps to null and is later
	   * shown as "-".
	   */
	  public static final Hashtable flagDiscriptionTable=new Hashtable();
	  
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

public RedisClientTest_DD(String entity) {
		super(entity);
	}

  /*
   * Parses the Redis client list into one list of field values per client
   * @param test the EgTest instance
   * @param blockedClients whether only clients with the blocking flag are kept
   * @return ArrayList 
   *  
   */
  
  private ArrayList getClientDetails(EgTest test, boolean blockedClients)	
  {
	    // The cast requires a RedisClientTest; any other EgTest throws ClassCastException, which
	    // generalClientList catches and reports as a failure.
	    RedisClientTest clientTest   = (RedisClientTest) test;
		
	    String  clientList           = clientTest.getclientList();
	   
        logger.debug(new StringBuffer("[RedisClientTest_DD] [getClientDetails] The Client List is :  \n").append(clientList).toString());
        
		// StringTokenizer skips empty lines, and the trim below drops a trailing carriage return
		// left by CRLF line ends.
		StringTokenizer lineTokenizer = new StringTokenizer(clientList, "\n");
		
		ArrayList clientsDetails = new ArrayList();
		
		while (lineTokenizer.hasMoreTokens()) 
		{
			String lineString = lineTokenizer.nextToken().trim();

			//if cmd=replconf is found, discard that row.
			if (!lineString.contains("cmd=replconf")) {
				// Reset for each client line, so one blocked client never marks the next one.
				boolean blocked = false;
				StringTokenizer spaceTokenizer = new StringTokenizer(lineString, " ");
				ArrayList innerTable = new ArrayList();
				
				while (spaceTokenizer.hasMoreTokens()) 
				{
					String tokenString = spaceTokenizer.nextToken();
					// The first '=' splits key from value, so a value that itself contains '=' is
					// kept whole: name=a=b gives key name and value a=b.
					int equal_index = tokenString.indexOf("=");
					// A token with no '=' or with '=' first, or of a field not in
					// RedisBase.CLIENT_LIST_FIELDS, is skipped entirely, so it shifts every later
					// value one index to the left.
					if (equal_index > 0 && RedisBase.CLIENT_LIST_FIELDS.indexOf(" " + tokenString.substring(0, equal_index) + " ") > -1) 
					{
						String key = tokenString.substring(0, equal_index);
						String value = tokenString.substring(equal_index + 1);

						if(key.equals("flags"))
						{
							// Only a flags value of exactly b, in either case, counts as blocked;
							// a client with several flags, such as xb, is not kept by the blocked
							// filter.
							if (value.equalsIgnoreCase("b")) {
								blocked = true;
							}
						} 
						// Values are stored in the order they appear on the line, not in the order
						// of CLIENT_LIST_FIELDS, and generalClientList reads them back by
						// position.
						innerTable.add(value);
					}
				}
				
				// With blockedClients false every parsed line is kept, including one whose value
				// list came out empty.
				if (blockedClients) {
					if (blocked) {
						clientsDetails.add(innerTable);
					}
				} else {
					clientsDetails.add(innerTable);
				}
			}
		}
		
		return clientsDetails;
  }
  
	  /**
	   * Returns true once the client list was non-empty and every selected row was passed to
	   * addLine. An empty list or any exception returns false, and rows added before an exception
	   * stay added.
	   */
	  public boolean generalClientList(EgTest test, String reportingName,String portNo,boolean isBlocked)	
	  {
		  
		  ArrayList clientsList                  = null;
          boolean success                     = false;
		
		  try
		  {
			   
			   clientsList                = getClientDetails(test, isBlocked);
	
			   if(clientsList != null && clientsList.size()!=0) {
                                         
			        logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisClientTest_DD] [generalClientList] The ClientDetails are ").append(clientsList).toString());
					
					RedisClientTest clientTest = (RedisClientTest) test;
					int max_client=clientTest.getMaxClient();
					int str_length=clientsList.size();
					// Caps the rows at the smaller of the configured maximum and the number of
					// clients: 30 clients with a maximum of 10 gives 10, and 4 clients gives 4.
					max_client = str_length>max_client ? max_client : str_length;
					logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisClientTest_DD] [generalClientList] max_client :").append(max_client).toString());

					// sort clients by the idle column, highest first
					int totalCols = 18;
					// Positions assume the order id, addr, fd, name, age, idle, flags, db, sub,
					// psub, multi, qbuf, qbuf-free, obl, oll, omem, events, cmd, which is why
					// column 5 is idle and 18 columns are declared.
					EgSorter egSort=new EgSorter(clientsList,totalCols);
				    ArrayList sortList=new ArrayList();
					int sortCol=5;
				    sortList=(ArrayList)egSort.sort(sortCol,"Double","desc");
				    logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisClientTest_DD] [generalClientList] The sortList are ").append(sortList).toString());
				    // Walks the first max_client rows of the sorted list, so the clients with the
				    // longest idle time are the ones reported.
				    for(int i=0; i<max_client;i++) {
						
						ArrayList valueList = (ArrayList) sortList.get(i);
						
						String id = (String) valueList.get(0);
						if(id == null|| id.length()==0)
							id="-";
						
						String ipAndPort =(String) valueList.get(1);
						// Text before the first ':' becomes ip and text after it becomes port.
						String ip = ipAndPort.substring(0,ipAndPort.indexOf(':'));
						String port = ipAndPort.substring(ipAndPort.indexOf(':') + 1);
						if(ipAndPort == null|| ipAndPort.length()==0){
							ip = "-";
							port = "-";
						}
						
						String fd= (String) valueList.get(2);
						if(fd == null|| fd.length()==0)
							fd ="-";
						
						String name= (String) valueList.get(3);
						if(name == null|| name.length()==0)
							name = "-";
						
						String age = (String) valueList.get(4);
						if(age == null|| age.length()==0)
							age ="-";
						
						String idle = (String) valueList.get(5);
						if(idle == null|| idle.length()==0)
							idle  ="-";
						
						String flags = (String) valueList.get(6);
						// Replaces the flag letter with its description; for example b becomes
						// "Waiting in a blocking operation".
						flags=(String)flagDiscriptionTable.get(flags);
						if(flags == null|| flags.length()==0)
							flags = "-";
						
						String db = (String) valueList.get(7);
						if(db == null|| db.length()==0)
							db= "-";
						
						String sub = (String) valueList.get(8);
						if(sub == null|| sub.length()==0)
							sub= "-";
						
						String psub = (String) valueList.get(9);
						if(psub == null|| psub.length()==0)
							psub= "-";
						
						String multi = (String) valueList.get(10);
						// A multi value of -1 is reported as 0.
						multi=multi.equals("-1")? "0":multi;
						if(multi == null|| multi.length()==0)
							multi= "-";
						
						String qbuf = (String) valueList.get(11);
						// Queue and buffer sizes pass through EgUtils.convertMemoryValues from
						// bytes to megabytes, and a blank result becomes "-"; the same applies to
						// qbuf_free, obl and omem below.
						qbuf=EgUtils.convertMemoryValues(qbuf , "B","MB");
						if(qbuf == null|| qbuf.length()==0)
							qbuf = "-";

						String qbuf_free = (String) valueList.get(12);
						qbuf_free=EgUtils.convertMemoryValues(qbuf_free, "B","MB");
						if(qbuf_free == null|| qbuf_free.length()==0)
							qbuf_free = "-";

						String obl = (String) valueList.get(13);
						obl=EgUtils.convertMemoryValues(obl, "B","MB");
						if(obl == null|| obl.length()==0)
							obl = "-";

						String oll = (String) valueList.get(14);
						if(oll == null|| oll.length()==0)
							oll = "-";

						String omem = (String) valueList.get(15);
						omem=EgUtils.convertMemoryValues(omem, "B","MB");
						if(omem == null|| omem.length()==0)
							omem = "-";

						String events = (String) valueList.get(16);
						
						// Only the exact values r and w are renamed; anything else, such as rw, is
						// passed through unchanged.
						if(events == null|| events.length()==0)
							events = "-";
						else{
							if(events.equals("r"))
								events ="readable";
						    else if(events.equals("w"))
								events ="writable";
                        }
						
						String cmd = (String) valueList.get(17);
						if(cmd == null|| cmd.length()==0)
							cmd = "-";

		
		
						// The output order differs from the parse order: name and db move forward,
						// addr is split into ip and port, and every field, including the last one,
						// cmd, is followed by fieldSep.
						String comp= new StringBuffer().append(id).append(fieldSep)
								       .append(name).append(fieldSep)
						               		.append(ip).append(fieldSep)
							           	.append(port).append(fieldSep)
								        .append(fd).append(fieldSep)
								        .append(db).append(fieldSep)
								        .append(age).append(fieldSep)
								        .append(idle).append(fieldSep)
								        .append(flags).append(fieldSep)
								        .append(sub).append(fieldSep)
								        .append(psub).append(fieldSep)
								        .append(multi).append(fieldSep)
								        .append(qbuf).append(fieldSep)
								        .append(qbuf_free).append(fieldSep)
								        .append(obl).append(fieldSep)
								        .append(oll).append(fieldSep)
								        .append(omem).append(fieldSep)
								        .append(events).append(fieldSep)
								        .append(cmd).append(fieldSep)
								        .toString();
								       
		                logger.info(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisClientTest_DD] [generalClientList] comp").append(" : ").append(comp).toString());      
					    // Each client becomes one row, and rows are added in descending order of
					    // idle time.
					    addLine(comp);
					}
					success = true;
			   }
			   else
			   {
				   return success;
			   }	
		   }
		   catch(Exception e){
			   logger.error(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisClientTest_DD] [generalClientList] Exception while fetching the values").toString(),e); 
			   return success;
		   }
		   return success;
	   }
	   	
	   /**
	    * Reports every client row. uploadResults is called only when generalClientList returned
	    * true; an exception from it is logged without its stack trace and leaves uploadStatus
	    * unchanged.
	    */
	   public void Connected_clients_dd(String methodName,String measureName,String targetHost,String reportingName,String  portNo,String siteName,String info,String msmtHost,String msmtTime,String state,EgTest test) {
		   

		   logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]").append("  RedisClientTest_DD - Test cycle START").toString());
             
           boolean isBlocked=false;
		   boolean status=generalClientList(test,reportingName,portNo,isBlocked);
	       logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]").append("  RedisClientTest_DD - Test cycle END ").toString());
	
		   if(status)
		   {
			   try{
		 
				   // Uploading logic
				uploadStatus=uploadResults(methodName, measureName, reportingName,portNo, siteName, info, msmtHost, msmtTime, state);
			        
					
					if(uploadStatus)
					{
						return;
					}	
				}catch(Exception e){
					
				logger.error("Error","Exception while uploading RedisClientTest_DD");	
						return;
					    }
				
		   }
	   }
	   
	   /**
	    * Follows the same path as Connected_clients_dd but passes true, so only clients whose
	    * flags value is b are reported; when there are none, nothing is uploaded.
	    */
	   public void Blocked_clients_dd(String methodName,String measureName,String targetHost,String reportingName,String  portNo,String siteName,String info,String msmtHost,String msmtTime,String state,EgTest test) {
		
		   boolean isBlocked=true;
		   boolean status=generalClientList(test,reportingName,portNo,isBlocked);
		   
		  logger.debug(new StringBuffer("[").append(reportingName).append(":").append(portNo).append("]").append("[RedisClientTest_DD] [Blocked_clients_dd] getting values in dd is success=").append(status).toString());
			 
		  if(status)
		  {
			  try{
		 
			
				 // Uploading logic 
				uploadStatus=uploadResults(methodName, measureName, reportingName,portNo, siteName, info, msmtHost, msmtTime, state);
				  

					if(uploadStatus)
					{
						return;
					}	
				}catch(Exception e){
					
				logger.error("Error","Exception while uploading RedisClientTest_DD");	
						return;
					    }
			
		  }
	  }
	   
	/**
	 * Runs the parsing against a RedisClientTest built from the command-line arguments, with a
	 * null entity. The getClientDetails result is discarded, generalClientList parses the list
	 * again, and nothing is uploaded.
	 */
	public static void main(String[] args) {
		
       		RedisClientTest test = new RedisClientTest(args);
       		RedisClientTest_DD dd =new RedisClientTest_DD(null);
       		dd.getClientDetails(test, false);
		dd.generalClientList(test, "RedisClientTest_DD", "6379", false);
       		
 }

}
