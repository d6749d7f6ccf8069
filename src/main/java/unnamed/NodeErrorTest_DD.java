/*
 * Produces detailed diagnosis lines for the Node.js errors held by a NodeErrorTest.
 * Number_of_Errors_dd asks getStatusDiscriptor to add lines for the row named by info and uploads
 * only when it reports success. The "+" and "+Master" rows list master errors, and "+Workers"
 * lists each worker's errors under the worker key. Messages and stacks are cut to fixed maximum
 * lengths.
 */
package unnamed;

import com.eg.apm.NodeError;
import com.eg.apm.NodeErrorCluster;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
*    Detailed diagnosis for the Node.js errors of the master and the workers.
**/
public class NodeErrorTest_DD extends EgTest_DD {
	
	protected static final Logger logger = LoggerFactory.getLogger("NODELOGGER");	
	public String prefix = "[NodejsErrorTest_DD]";
	/**
	 * The cap includes the "..." suffix: a 300-character message keeps its first 253 characters
	 * plus "..." for exactly 256.
	 */
	public static final int MAX_MESSAGE_LENGTH = 256;
	/**
	 * Same rule for stacks: anything over 2000 characters becomes its first 1997 plus "...".
	 */
	public static final int MAX_STACK_LENGTH = 2000;

	public NodeErrorTest_DD(String className) {
		super(className);
		logger.info("{} is started", prefix);
	}

	/**
	 * Returns true once one of the three branches has run. It returns false when the cluster is
	 * null, the info matches none of them or the matching list is empty. An exception, e.g. from a
	 * null message or stack, is logged and returns false, leaving any lines already added in
	 * place.
	 */
	public boolean getStatusDiscriptor(EgTest test, String siteId, String info)  {		
		
		NodeError nodejsErrorObj = null;
		try {
			NodeErrorCluster nodeErrorClusterObj = ((NodeErrorTest)test).getNodeErrorCluster();
			if (nodeErrorClusterObj != null) {

				// "+" puts the process id in the first column; "+Master" below uses "-" there
				// instead.
				if (info.equalsIgnoreCase("+") &&
						nodeErrorClusterObj.getMaster().size() > 0) {

					String message = null;
					String stack = null;
					String processID = null;
					for (int i = 0; i < nodeErrorClusterObj.getMaster().size(); i++ ) {
						nodejsErrorObj = nodeErrorClusterObj.getMaster().get(i);
						message = nodejsErrorObj.getMessage();
						stack = nodejsErrorObj.getStack();
						processID = nodejsErrorObj.getProcessID();
						if (message.length() > MAX_MESSAGE_LENGTH) {
							message = message.substring(0, MAX_MESSAGE_LENGTH-3) + "...";
						}

						if (stack.length() > MAX_STACK_LENGTH) {
							stack = stack.substring(0, MAX_STACK_LENGTH-3) + "...";
						}
						addLine(processID + fieldSep + nodejsErrorObj.getErrorTime() + fieldSep + message + fieldSep + stack);
						logger.trace("{} DD Addline info:{} {} {} {} {}", prefix, nodejsErrorObj.getErrorTime(), fieldSep, message, fieldSep, stack);
					}
					return true;
					
				}else if (info.equalsIgnoreCase("+Master") &&
										nodeErrorClusterObj.getMaster().size() > 0) {
					for (int i = 0; i < nodeErrorClusterObj.getMaster().size(); i++ ) {

						nodejsErrorObj = nodeErrorClusterObj.getMaster().get(i);

						String message = nodejsErrorObj.getMessage();
						String stack = nodejsErrorObj.getStack();

						if (message.length() > MAX_MESSAGE_LENGTH) {
							message = message.substring(0, MAX_MESSAGE_LENGTH-3) + "...";
						}

						if (stack.length() > MAX_STACK_LENGTH) {
							stack = stack.substring(0, MAX_STACK_LENGTH-3) + "...";
						}
						addLine("-" + fieldSep + nodejsErrorObj.getErrorTime() + fieldSep + message + fieldSep + stack);
						logger.trace("{} DD Addline info:{} {} {} {} {}", prefix, nodejsErrorObj.getErrorTime(), fieldSep, message, fieldSep, stack);
					}
					return true;
					
				} else {
					// Also reached when "+" or "+Master" found an empty master list; those cases
					// fail the Workers test and return false.
					logger.debug("{} Master Error_DD list is empty", prefix);
					if (info.equalsIgnoreCase("+Workers") && 
							nodeErrorClusterObj.getWorkers().size() > 0) {
						// Each key maps to that worker's error list. An empty list adds no lines,
						// yet the method still returns true.
						HashMap workers = nodeErrorClusterObj.getWorkers();
						Set<Map.Entry<String, ArrayList<NodeError>>> workerArrSet = workers.entrySet();
						for (Map.Entry<String, ArrayList<NodeError>> workerArr: workerArrSet) {
							String key = workerArr.getKey();

							ArrayList<NodeError> nodejsErrors = (ArrayList<NodeError>)workers.get(key);

							Iterator<NodeError> errorItr = nodejsErrors.iterator();
							while (errorItr.hasNext()) {
							
								
								nodejsErrorObj = errorItr.next();						
								String message = nodejsErrorObj.getMessage();
								String stack = nodejsErrorObj.getStack();
								
								if (message.length() > MAX_MESSAGE_LENGTH) {
									message = message.substring(0, MAX_MESSAGE_LENGTH-3) + "...";
								}
								
								if (stack.length() > MAX_STACK_LENGTH) {
									stack = stack.substring(0, MAX_STACK_LENGTH-3) + "...";
								}
								
								addLine(key + fieldSep 
										+ nodejsErrorObj.getErrorTime()+ fieldSep +
										message +fieldSep+ stack );
								
								logger.debug("{} Pid: {}  DD Addline info: {} {} {} {} {}  ", prefix, key, nodejsErrorObj.getErrorTime(), fieldSep, message, fieldSep, stack);
							}							
						}
						return true;
						
					} else {

						logger.debug("{} Worker Error DD list is empty", prefix);

					}
				}
			} else {

				logger.debug("{} Site id not available", prefix);
			}
		} catch (Exception e) {
			logger.error("{} getStatusDiscriptor() Exception occcured {}", prefix, e);;
		}
		return false;
	}
	/**
	 *
	 * @param methodName
	 * @param measureName
	 * @param targetHost
	 * @param reportingName
	 * @param portNo
	 * @param siteName
	 * @param info
	 * @param hostLabel
	 * @param timestamp
	 * @param state
	 * @param egTest
	 */
	
	public void Number_of_Errors_dd(String methodName, String measureName, String targetHost, String reportingName, 
			String portNo, String siteName, String info, String hostLabel, String timestamp, String state, EgTest egTest){
				
		logger.debug("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ", prefix, methodName, measureName, targetHost, reportingName, portNo, siteName, info, hostLabel, timestamp,
				state);
		try {
			// Upload happens only when getStatusDiscriptor returns true, so an empty or unmatched
			// row sends nothing.
			boolean success = getStatusDiscriptor(egTest,hostLabel+'_'+portNo, info);

			if (success) {			
				uploadResults(methodName, measureName, reportingName, portNo, siteName, info, hostLabel, timestamp, state);									
			} 

		} catch (Exception e) {
			logger.error("{} while upload results {}", prefix, e);
		}
	}
}
