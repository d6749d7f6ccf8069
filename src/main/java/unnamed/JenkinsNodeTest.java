/*
 * Reports six measures for each node of a Jenkins server, read from its /computer/api/json
 * endpoint with HTTP basic authentication. The constructor reads the connection parameters and the
 * excluded-node list, and builds the base URL once. Each computeMeasures call then asks
 * getJenkinsNodeDetails for a table that maps each node's display name to a list of six values. It
 * hands the list of every node that is not excluded to addNewMeasure. Any value a node does not
 * report stays at -5.
 */
package unnamed;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.Base64;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class JenkinsNodeTest extends GenericTest {

	private boolean isFirst = true;
	private boolean isSsl = false;
	private boolean ssl_enabled = false;
	/**
	 * -5 marks a value the server did not report; the three constants hold it in each of the types
	 * the JSON values are read into.
	 */
	protected static final int DEFAULT_MINUS_FIVE_INT = -5;
	protected static final double DEFAULT_MINUS_FIVE_IN_DOUBLE = -5;
	protected static final long DEFAULT_MINUS_FIVE_IN_LONG = -5;
	
	String username="",password="",url="",consoleURL="",host="",targetHost="", portNo="",
			auth="",encodedAuth="";
	

	public Hashtable ddHashtable = new Hashtable();
	public Hashtable ddReportedInLast60m_ht = new Hashtable();
	public Hashtable ddUnassignedIssues_ht = new Hashtable();
	public Hashtable ddOpenIssues_ht = new Hashtable();
	public Hashtable ddRecentlyCreatedIssues_ht = new Hashtable();
	public Hashtable prevhash = new Hashtable();

	public ArrayList prevList = new ArrayList();
	public ArrayList ddPrevList = new ArrayList();
	public ArrayList excludedNodes_al = new ArrayList();
	public ArrayList excludedProjects_al = new ArrayList();

	public Hashtable prevDDHash = new Hashtable();
	public Hashtable prevDDReportedInLast60m_ht = new Hashtable(); 
	
	private final String DEFAULT_URI_SUFFIX = "";

	String synString = new String();
	String excluded_nodes = "none";

	String excludedIssueTypes = "none";

	/**
	 * The measure count of 6 must match the six values each node list carries. A failure while
	 * reading parameters is logged, and the fields keep whatever was set before it.
	 */
	public JenkinsNodeTest(String[] testPrmList){
		
		super(testPrmList);
		setMeasureCount(6);
		isDynamicInfoTest = true;
		
		try{
				
			username = getValueForParam("username");
			password = getValueForParam("password");
			host = getValueForParam("host");
			targetHost = getValueForParam("trgtHost");
			portNo = getValueForParam("port");
			
			excluded_nodes = getValueForParam("excluded_nodes");
			String sslEnabled = getValueForParam("ssl"); 
			// The credentials are encoded once, as user:password in Base64, for the Authorization
			// header of every later request.
			encodedAuth = new String(Base64.encode(username+":"+password));

			// The list is split on commas only, so each token keeps any spaces around it and must
			// equal a node display name exactly; "none" in any case leaves the list empty.
			if(excluded_nodes != null && !excluded_nodes.trim().equalsIgnoreCase("none")){
				StringTokenizer strTokenizer = new StringTokenizer(excluded_nodes,",");
				excludedNodes_al = new ArrayList();
				while(strTokenizer.hasMoreTokens()){
					String node = strTokenizer.nextToken();
					excludedNodes_al.add(node);
				}
			}	

			// Only "true" or "yes", in any case, switch the URL to HTTPS.
			if(sslEnabled != null && (sslEnabled.equalsIgnoreCase("true") || sslEnabled.equalsIgnoreCase("yes"))){
				isSsl = true;
			}
			
			if(portNo == null || portNo.trim().equals("")){
				portNo = "8080"; //by default we keep 8080
			}
			
			if (isSsl) {	
				consoleURL = "https://" + targetHost + ":" + portNo;
			} else {
				consoleURL = "http://" + targetHost + ":" + portNo;
			}
			
			
		
		}
		catch(Throwable t){
			logToErrorFile("Error",entity, t.getMessage());
			t.printStackTrace();
		}
	}

	/**
	 * Each node becomes its own measure row, keyed by its display name. When the details call
	 * returns null, nothing is reported for this cycle. Hashtable iteration order is unspecified,
	 * so rows may arrive in any order.
	 */
	public void computeMeasures(Hashtable htparam1){

		try{
			Hashtable nodesHt = getJenkinsNodeDetails();
			if(nodesHt != null){
				Set nodesSet = nodesHt.keySet();
				Iterator itr = nodesSet.iterator();
				String nodeName = null;
				while(itr.hasNext()){
					nodeName = (String) itr.next();
					if(nodeName != null && excludedNodes_al != null && excludedNodes_al.contains(nodeName)){
						continue;
					}
					addNewMeasure(nodeName,(ArrayList)nodesHt.get(nodeName));
					}

			}


		}
		catch(Throwable te){
			logToErrorFile("Exception :",
					entity +" Exception occured in computeMeasures for "+targetHost,te.getMessage()) ;
		}
	}

	/**
	 * Returns null when the status is neither 200 nor 201, when the body is empty, or when any
	 * exception is thrown. Otherwise the table has one entry per element of the computer array. A
	 * later node with the same display name replaces an earlier one.
	 */
	public Hashtable getJenkinsNodeDetails(){

		String URI_SUFFIX = "/computer/api/json?pretty=true";
		String jenkinsNodeString ="";
		String notificationReturn = "";
		Hashtable nodeDetailsHt = null;
		String nodesUrl = "";

		try{

			nodesUrl = consoleURL+URI_SUFFIX;
			Client client = Client.create();
			WebResource webResource = client.resource(nodesUrl);
			ClientResponse response = null;
			response = webResource.header("Authorization", "Basic "+encodedAuth) 
			.type("application/json")
			.accept("application/json")
			.get(ClientResponse.class);


			int statusCode = response.getStatus();
			notificationReturn = response.getEntity(String.class);

			if(statusCode == 201 || statusCode == 200){
				if(notificationReturn != null && !notificationReturn.equals("")){
					
					ArrayList valuesList = new ArrayList();
					JSONParser jsonParser = new JSONParser();
					JSONObject monitoringObject = (JSONObject) jsonParser.parse(notificationReturn.toString());
					if (monitoringObject != null) {
						JSONArray nodesArray = (JSONArray) monitoringObject.get("computer");
						Iterator itrator = nodesArray.iterator();
						if ((nodesArray != null) || (!(nodesArray.isEmpty()))) {
							nodeDetailsHt = new Hashtable();
							while(itrator.hasNext()){
								
								// A new list is made for each node because each list is stored in
								// the table by reference.
								valuesList = new ArrayList();
								
								Byte	status = DEFAULT_MINUS_FIVE_INT;
								Long	executors = DEFAULT_MINUS_FIVE_IN_LONG;
								Double disk_space = DEFAULT_MINUS_FIVE_IN_DOUBLE;
								Double swap_space = DEFAULT_MINUS_FIVE_IN_DOUBLE;
								Double tmp_space = DEFAULT_MINUS_FIVE_IN_DOUBLE;
								Long response_time = DEFAULT_MINUS_FIVE_IN_LONG;
								
								JSONObject node_obj = (JSONObject) itrator.next();
								String node_name = (String) node_obj.get("displayName");
								executors = (Long) node_obj.get("numExecutors");
								Boolean valStatus = (Boolean) node_obj.get("offline");
								// Status is 1 for an online node and 0 for an offline one.
								if (valStatus) {
									status = 0;
								} else {
									status = 1;
								}
								
								JSONObject monitor_data = (JSONObject) node_obj.get("monitorData");
								if (monitor_data != null) {
									// Disk, swap and temporary space are read only for online
									// nodes, so an offline node reports -5 for all three; response
									// time is read either way.
									if (!valStatus) {
										JSONObject disk_space_mon = (JSONObject) monitor_data.get("hudson.node_monitors.DiskSpaceMonitor");
										if (disk_space_mon != null) {
											// Bytes are divided by 2^30 to give GB, so a size of
											// 5368709120 becomes 5.0.
											disk_space = (Long) disk_space_mon.get("size") / 1073741824.00;
										}
										JSONObject swap_space_mon = (JSONObject) monitor_data.get("hudson.node_monitors.SwapSpaceMonitor");
										if (swap_space_mon != null) {
											swap_space = (Long) swap_space_mon.get("availableSwapSpace") / 1073741824.00;
										}
										JSONObject tmp_space_mon = (JSONObject) monitor_data.get("hudson.node_monitors.TemporarySpaceMonitor");
										if (tmp_space_mon != null) {
											tmp_space = (Long) tmp_space_mon.get("size") / 1073741824.00;
										}
										
									}
									JSONObject resp_time_mon = (JSONObject) monitor_data.get("hudson.node_monitors.ResponseTimeMonitor");
									if (resp_time_mon != null) {
										response_time = (Long) resp_time_mon.get("average");
									}								}
								
								// The order of these adds fixes the measure order: status,
								// executors, disk space, swap space, temp space, then response
								// time.
								valuesList.add(new Double(status));
								valuesList.add(new Double(executors));
								valuesList.add(new Double(disk_space));
								valuesList.add(new Double(swap_space));
								valuesList.add(new Double(tmp_space));
								valuesList.add(new Double(response_time));
					
								nodeDetailsHt.put(node_name, valuesList);
							}
						}
					}
				}


			}
			else if(statusCode == 401){
				logToErrorFile("Error",entity," Invalid Username or Password -failed to get Jenkins node details");
				
							}
			else{
				logToErrorFile("Error",entity,"Failed to get Jenkins node details... URL: "+nodesUrl+" Response status code: "+statusCode);
		
			}


		}
		catch(Throwable e){
			logToErrorFile("Exception",entity," Failed to get Jenkins node details. Msg: "+e.getMessage());
			e.printStackTrace();	
			}

			return nodeDetailsHt;

	}






}
