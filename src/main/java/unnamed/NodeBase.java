/*
 * Opens, once per process, the agent socket server that Node.js clients connect to, and gives each
 * Node.js test a per-site identity and a way to publish its configuration properties. The
 * constructor first builds siteID from reportingName and portNo. It then syncs the measure period
 * and component registration in NodeDataRepository and APMNodeComponentIDRepository, starts
 * AgentNodeSocketServer if it is not yet running, and fills NodeInfo with the target IP and port.
 * Subclasses call checkForPropsChanges each cycle. Through props and isFirstTime, that method
 * sends on only new or changed values.
 */
package unnamed;

import com.eg.apm.APMNodeComponentIDRepository;
import com.eg.apm.APMUtils;
import com.eg.apm.AgentNodeSocketServer;
import com.eg.apm.BTMOffloadAPMSocketConfiguration;
import com.eg.apm.NodeDataRepository;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * NodeBase is a base class and is responsible for opening a port for nodejs clients to connect.
 *
 *   @details  <p>
 *    1. NodeBase constructor needs to be called from it's child classes constructor.  <br>
 *    2. By calling NodeBase constructor, a port will be opened to accept 'Nodejs' client. <br>
 *    3. Child classes compute their measures in 'computeMeasures' and publish changed
 *       properties through checkForPropsChanges. <br>
 **/
public abstract class NodeBase extends GenericTest {


	private static final int Node_DEFAULT_PORT = 3000;
	private static final String Node_DEFAULT_IP = "127.0.0.1";
	protected static final Logger logger = LoggerFactory.getLogger("NODELOGGER");
	/**
	 * Evaluated during instance field initialisation, which runs after the GenericTest constructor
	 * returns, so it captures reportingName, portNo and entity as they stand at that point and is
	 * not rebuilt later.
	 */
	protected String logPrefix = " ["+ reportingName+":"+ portNo+"] ["+ entity+"] ";
	protected String siteID=null;

	protected ArrayList propsList=new ArrayList();


	/**
	 * The field shares its name with the NodeInfo type; in expressions such as NodeInfo.setNodeIp
	 * the simple name resolves to this field, so those calls act on the instance created in the
	 * constructor.
	 */
	public NodeInfo NodeInfo = null;
	/**
	 * Stays true until the first checkForPropsChanges call, which publishes the whole table
	 * instead of a difference.
	 */
	private boolean isFirstTime = true;
	private HashMap props =new HashMap();

	public NodeBase(String[] params) {
		super(params);
		//------- entity id creation
		siteID = "[" + reportingName+":"+ portNo+"]" ;
		try{
			// The stored period is rewritten only when one exists and differs; a first-seen site
			// is stored with the false flag instead.
			if(NodeDataRepository.isMeasureTimeExists(siteID)){
				if(NodeDataRepository.getMeasureTimeByID(siteID) != measurePeriod) {
					NodeDataRepository.setMeasureTimeByID(siteID, measurePeriod,true);
					logger.info("{} Measure period changed ...{}", logPrefix, measurePeriod);
				}
			}else {
				NodeDataRepository.setMeasureTimeByID(siteID, measurePeriod, false);
				logger.info("{} Measure period: {} initialized in NodeRepo period", logPrefix, measurePeriod);
			}

			// Registration happens once per siteID across instances, as later constructors find
			// the id already available.
			if (!APMNodeComponentIDRepository.isSiteIdAvailable(siteID)) {
				APMNodeComponentIDRepository.registerComponentID(siteID,entity);
				APMNodeComponentIDRepository.registerIntoOffloadComponentIDTable(siteID);;
				logger.trace("{} Component id is registered in to the repo id: {}", logPrefix,siteID);
				
			}
		}catch(Exception e) {
			// A failure here is only logged; construction carries on to the socket and address
			// setup.
			logger.error("{} Measure period initialize error in node base {}",logPrefix,e);
		}
		boolean isModuleInUse = false; 		
		try {
			// create a node info 
			logger.info("{} Initializing NodeBase ...", logPrefix );
			NodeInfo = new NodeInfo(reportingName);

			// open agent comm port 
			// - check if already started ...
			boolean alreadyStarted = false;

			try {
				// If this check throws, alreadyStarted stays false and the server start below is
				// still attempted.
				alreadyStarted = AgentNodeSocketServer.isServerSocketCreated();
			} catch (Exception e) {
				logger.error("{} Error while checking socket is opened {}", logPrefix,e);
			}

			// Read on every construction, even when the server is already running.
			BTMOffloadAPMSocketConfiguration btmOffloadAPMSocketConfiguration = com.eg.apm.BTMOffloadAPMSocketConfiguration.getBTMOffloadAPMSocketConfiguration("eg_agentTests.ini");

			// - if not start 
			if(!alreadyStarted) {							
				logger.info("{} Opening the port for nodejs client...", logPrefix);
				AgentNodeSocketServer.startServer(btmOffloadAPMSocketConfiguration);
				isModuleInUse = true;
			} else {
				logger.debug("{} Agent-offload socket port already in open", logPrefix);
			}			

			// Node IPAddress using parameters
			// use default NodeIP
			if (targetHost == null || targetHost.length() <=0 || targetHost.equalsIgnoreCase("none")) {
				logger.info("{} Node IPAddress is null or empty or none : {}", logPrefix, targetHost);
				logger.info("{} Using Default Node IPAddress : {}", logPrefix, Node_DEFAULT_IP);
				NodeInfo.setNodeIp(Node_DEFAULT_IP);				
			}
			else {
				logger.info("{} Using Node IPAddress : {}", logPrefix, targetHost);
				NodeInfo.setNodeIp(targetHost);				
			}


			// Node Port using parameters
			// if not given use default port
			if (portNo == null || portNo.length() <=0 || portNo.equalsIgnoreCase("none")) {
				logger.info("{} Node Port is null or empty or none : {}", logPrefix, portNo);
				logger.info("{} Using Default Node port : {}", logPrefix, Node_DEFAULT_PORT);
				NodeInfo.setNodePort(Node_DEFAULT_PORT);

			} else {
				try {
					int node_port = Integer.parseInt(portNo);
					logger.info("{} Using Node Port : {}", logPrefix, node_port);
					NodeInfo.setNodePort(node_port);

				} catch (NumberFormatException nfe) {
					logger.info("{} Invalid Node port number : {}", logPrefix, portNo);
					logger.info("{} Using Default Node port : {}", logPrefix, Node_DEFAULT_PORT);
					NodeInfo.setNodePort(Node_DEFAULT_PORT);
				}
			}						
			logger.info("{} NodeBase initialized successfully", logPrefix);			
		}
		catch(Exception e) {
			logger.error("{} Exception while initializing NodeBase {}", logPrefix, e);				
		}				
	}
	/**
	 * Builds the current table via getProps, diffs it with the stored table and publishes any
	 * non-empty result under siteID + "-" + entity. An exception is printed and leaves props
	 * unchanged.
	 */
	void checkForPropsChanges(String[] propsOrder) {
		try {

			HashMap modifiedPropsTable = new HashMap();
			HashMap currentPropsTable = new HashMap();
			HashMap previousPropsTable = new HashMap();
			if (this.isFirstTime) {
				modifiedPropsTable = getProps(propsOrder); // First time all props are published
				this.isFirstTime = false;
			} else {  // Second time onwards			
				previousPropsTable = this.props;		
				currentPropsTable = getProps(propsOrder);  // Current props.

				modifiedPropsTable = getModifiedProps(currentPropsTable, previousPropsTable);

				APMUtils.nodejsLogger.debug("{}  currentPropsTable: {}", logPrefix, currentPropsTable);
				APMUtils.nodejsLogger.debug("{} previousPropsTable: {} ", logPrefix, previousPropsTable);
				APMUtils.nodejsLogger.debug("{}  modifiedPropsTable: {}", logPrefix, modifiedPropsTable);
			}

			if (modifiedPropsTable != null && modifiedPropsTable.size() > 0 ) {
				//publish to agent
				APMNodeComponentIDRepository.registerNewProps(siteID +"-"+ entity, modifiedPropsTable);				
			} else {
				APMUtils.nodejsLogger.debug("{}  No difference in props table:", logPrefix);
			}
			// On the first call currentPropsTable is still the empty map created above, so that is
			// what the next call compares against.
			this.props = currentPropsTable;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Maps every name in propsOrder to getValueForParam's value, or "-" when it returns null, so
	 * the table never holds null values; a repeated name keeps its last value.
	 */
	private HashMap getProps(String[] propsOrder) {
		HashMap propTable = new HashMap();
		for(int i=0;i< propsOrder.length;i++){
			String propValue = getValueForParam(propsOrder[i]);
			if(propValue != null) {
				propTable.put(propsOrder[i],propValue);
			}else {
				propTable.put(propsOrder[i],"-");
			}
		}
		return propTable;
	}

	/**
	 * Returns the keys of current that are absent from previous or hold a different string; keys
	 * only in previous are not reported. E.g. previous {a=1,b=2} and current {a=1,b=3,c=4} give
	 * {b=3,c=4}. A null or empty current gives an empty map; previous must be non-null when
	 * current has entries.
	 */
	protected HashMap getModifiedProps(HashMap current, HashMap  previous) {
		HashMap modifiedProps = new HashMap();
		APMUtils.nodejsLogger.debug("{} - getModifiedProps : currentTable: {}  \t  previousTable : {}",logPrefix, current,previous);
		if(current != null && current.size()>0) {
			for(String key : (Set<String>)current.keySet()) {
				String currentProp = (String) current.get(key);
				if(previous.containsKey(key)) {
					String oldProp = (String)previous.get(key);
					if(currentProp.equals(oldProp))
						continue;
					else {
						modifiedProps.put(key, currentProp);
					}
				}else {
					modifiedProps.put(key, currentProp);
				}
			}

		}
		return modifiedProps;

	}

}
