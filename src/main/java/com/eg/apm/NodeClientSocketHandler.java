/*
 * Serves one accepted connection: run reads newline-terminated lines, groups every five into a
 * record and hands each record as text to the shared thread pool. The first line's second ":-:"
 * field gives the component id and the second line's the event type; for cpu_dump or memory_dump
 * the fifth line is swapped for the type and the path of a gzipped file. After each record,
 * pending properties for that component are written back over the same socket as JSON. Private
 * helpers send serialized replies, check component ids and clear acknowledged settings; setRunThis
 * stops the handler from another thread by closing the socket.
 */
package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.jtm.BTMConstants;
import com.eg.jtm.NodeMethodInfo;
import com.eg.jtm.NodeThreadPoolManager;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;

public final class NodeClientSocketHandler implements Runnable {

	private Socket clientSocket;
	private String logPrefix = " ["
			+ this.getClass().getName() + "] ";
	/**
	 * Static, so one count is shared by all handlers; it starts at 1 and is raised once at the end
	 * of each run.
	 */
	private static int threadCounter = 1;
	/**
	 * Static gate used by sendData: once any handler has sent a configuration list it becomes
	 * false, and no code in this class sets it back to true, so later lists from any handler are
	 * answered with a bare "OK".
	 */
	private static boolean sendConfig = true;
	private String clientSocketAddress;
	/**
	 * Lock object for the second check of sendConfig in sendData.
	 */
	private Boolean ackSync = new Boolean(true);
	/**
	 * Checked after each readLine; setRunThis clears it and closes the socket so the loop ends.
	 */
	private boolean runThis = true;
	private NodeThreadPoolManager threadPool = null;
	protected static final Logger logger= LoggerFactory.getLogger("NODELOGGER");
	public NodeBTMDataParser dataParser = new NodeBTMDataParser();
	private APMFileOperations apm =new APMFileOperations();
	/**
	 * Used by the listener. If getInstance throws before clientSocket is set, the field stays null
	 * and run returns at once.
	 */
	public NodeClientSocketHandler(Socket clientSocket) {
		super();
		try {
			this. threadPool = NodeThreadPoolManager.getInstance();
			this.clientSocket = clientSocket;
			
			clientSocketAddress = clientSocket.getInetAddress()+":"+clientSocket.getPort();
		} catch (Exception e) {
			APMUtils.startupLogger.error("{} Unable to initialize ClientSocketHandler object {}", logPrefix, e);
		}
	}
	
	
	/**
	 * Besides the socket, starts a daemon worker thread that consumes the given queue; the worker
	 * runs independently of this handler's run loop.
	 */
	public NodeClientSocketHandler(final Socket incomingSocket, final APMNodeQueue<Object> queue) {
		super();
		try{
		this.threadPool = NodeThreadPoolManager.getInstance();
		this.clientSocket = incomingSocket;
		final Thread workerThread = new Thread(new APMNodeWorker(queue));
		workerThread.setContextClassLoader(null);
		workerThread.setDaemon(true);
		workerThread.setName("Agent_Worker");
		workerThread.start();
		
		clientSocketAddress = clientSocket.getInetAddress()+":"+clientSocket.getPort();
		}catch(final Exception e){
			APMUtils.startupLogger.error("{} Unable to initialize ClientSocketHandler object {} ", logPrefix, e);
		}
	}
	
	public void run() {
	
		if(clientSocket == null)
			return;
		// Recomputed here because the constructor may have failed before setting it.
		clientSocketAddress = clientSocket.getInetAddress()+":"+clientSocket.getPort();
		
		BufferedReader inputStream = null;
		ObjectOutputStream outputStream = null;
		
		
		APMUtils.startupLogger.debug("{} ClientSocketHandler is started : {}", logPrefix, clientSocket);
		
		try{
			//Getting message input
			inputStream = this.getDataInputStream();
			String inputLine;
			// Accumulates the lines of the current record, each followed by "\n", until five have
			// been read.
			String btmData ="";
			// Position of the current line within its record, 0 to 4; it is raised after the line
			// is handled, so 4 means the fifth line.
			int counter = 0;
			String compId="";
			// Set from the second line and still valid when the fifth line is checked in the same
			// record.
			String eventType="";
					// listening for incoming response from client
			while ( ((inputLine = inputStream.readLine()) != null) && (runThis) ) {
	
			// the fifth line of a cpu or memory dump carries the dump itself; store it and pass on its path
			if(counter==4 && (eventType.equals("cpu_dump")||eventType.equals("memory_dump"))){
				logger.debug("{} Going to write the file into the disk, type : {}",logPrefix,eventType );
				// Example: lines "a:-:C7", "b:-:cpu_dump", three more, and a fifth carrying the
				// dump; the fifth is written to disk and btmData receives "cpu_dump:-:" followed
				// by the saved path instead of the dump.
				String path =apm.GZipAndWriteFile(eventType , inputLine);
				inputLine=eventType+":-:"+path;
				logger.debug("{} File saved path : {}",logPrefix, path);
			}
			
			btmData += inputLine + "\n";
			
			// A first line without ":-:" makes split return one element, so index 1 throws and the
			// outer catch ends the connection.
			if(counter==0){
				// second field of the first line is the component id
				compId = inputLine.split(":-:")[1];
				logger.debug("{} component id : {}",logPrefix, compId);
			}
			if(counter==1){
				eventType=inputLine.split(":-:")[1];
			}
			
			logger.debug("{} counter : {}  inputLine : {}", logPrefix,counter,inputLine);
			counter++;						
				
				// Five lines read: the record is complete. Lines left over when the stream ends
				// before a fifth line are never submitted.
				if(counter == 5){
					threadPool.submitTask(btmData);	
							
							// Properties from the three test keys are merged in the order
							// NodeELTest, NodeCPUTest, NodeMemoryTest, so on a duplicate key the
							// later test's value wins.
							HashMap<String,String> newParams = new HashMap();
							
							// Node jS test maps
							if(APMNodeComponentIDRepository.isNewPropsAvailable(compId + "-"+"NodeELTest" )) 
								{
								
									// Keys are the component id joined with "-" and the test name,
									// e.g. "C7-NodeELTest".
									HashMap<String,String> uParams = APMNodeComponentIDRepository.getNewProps(compId + "-"+"NodeELTest" );
								
									newParams.putAll(uParams);
									logger.info("{} props.toString()=> {} ",logPrefix , uParams.toString());
									
								}else{
									logger.info("{} New props are not avilable for node {}",logPrefix , compId);
								}
							
							
								// cpu params
								if(APMNodeComponentIDRepository.isNewPropsAvailable(compId + "-"+"NodeCPUTest" )) 
								{
								
									HashMap<String,String> uParams = APMNodeComponentIDRepository.getNewProps(compId + "-"+"NodeCPUTest" );
								
									newParams.putAll(uParams);
									logger.info("{} New props are   available for NodeCPUTest : {}",logPrefix ,uParams.toString());
									
								}else{
									logger.debug("{} New props are not available for NodeCPUTest : {}",logPrefix, compId);
								}
								
								// Memory params
								if(APMNodeComponentIDRepository.isNewPropsAvailable(compId + "-"+"NodeMemoryTest" )) 
								{
								
									HashMap<String,String> uParams = APMNodeComponentIDRepository.getNewProps(compId + "-"+"NodeMemoryTest" );
								
									newParams.putAll(uParams);
									logger.debug(" {} New props are available for NodeMemoryTest : {}",logPrefix ,uParams.toString());
									
								}else{
									logger.debug("{} New props are not available for NodeMemoryTest : {}",logPrefix, compId);
								}
								
							
							// send latest params
								if(newParams.size()>0){
									try{
									// The merged map is sent as one JSON object, encoded with the
									// platform default charset and with no line terminator after
									// it.
									JSONObject js = new JSONObject(newParams);
									OutputStream operation = clientSocket.getOutputStream();
									operation.write(js.toJSONString().getBytes());
									operation.flush();
									logger.info("{} params send it to the Node server succesfully {}" , logPrefix,js.toJSONString());
									}
									catch(Exception e){
										// A failed write is only logged; the loop goes on reading
										// the next record.
										logger.error("{} Error while parse nodejs changed props json {} ",logPrefix , e);
									e.printStackTrace();	
									}
								}
								
								// Reset so the next line starts a new record at position 0.
								btmData="";
							counter = 0;
					}
					
					
				}
			

		} catch (Exception ee) {
			// Any exception, including a socket closed by setRunThis, ends the read loop and falls
			// through to cleanup.
			APMUtils.startupLogger.error("{} Unble to read BTM data  - clientSocketAddress  :- {}", logPrefix, ee);
		} finally {
			try {
				// close resources
				if(inputStream!=null)
					inputStream.close();
				
				if(outputStream!=null)
					outputStream.close();
				// Closes the client socket and nulls the field, so a later setRunThis call finds
				// nothing left to close.
				closeServerSocket();
			} catch (Exception e) {
				APMUtils.startupLogger.error("{} Unable to close clientSocket Connection :- {} , {} ", logPrefix, clientSocketAddress, e);
			}
			
			// Not guarded by a lock; the value is only written to the trace log.
			++ threadCounter;
			APMUtils.startupLogger.trace(" Client Connection count : {}", threadCounter);
		}
	}
	/**
	 * The ack string has the "ACK4BTM_!;-;!" marker removed and is split on "!;-;!"; the first
	 * token is the component id and each known token clears one pending entry. Example:
	 * "ACK4BTM_!;-;!C7!;-;!BTM_PROPS_OK!;-;!KBTM_THRESH_OK" gives
	 * ["C7","BTM_PROPS_OK","KBTM_THRESH_OK"], so props of "C7" and the threshold of "K_C7" are
	 * unregistered. Empty tokens are skipped by the length check.
	 */
	private void removeConfingsFromRepository(String ackString){
		String normalizedOKMsg = ackString.replace("ACK4BTM_!;-;!", "");
		String okMessages [] = normalizedOKMsg.split("!;-;!");
		String compId = okMessages[0];
		for(int i=0; i< okMessages.length; i++){
			String result = okMessages[i];
			
			if(result.length() > 0){
				if(result.equalsIgnoreCase("BTM_PROPS_OK")){
		    		//Unregister still props
		    		APMNodeComponentIDRepository.unregisterProps(compId);		    		
		    	}else if(result.equalsIgnoreCase("KBTM_PROPS_OK")){
		    		//Unregister still props
		    		APMNodeComponentIDRepository.unregisterProps("K_"+compId);
		    	}else if(result.equalsIgnoreCase("BTM_THRESH_OK")){
		    		//Unregister threshold
		    		APMNodeComponentIDRepository.unregisterThreshold(compId);		    		
		    	}else if(result.equalsIgnoreCase("KBTM_THRESH_OK")){
		    		//Unregister still props
		    		APMNodeComponentIDRepository.unregisterThreshold("K_"+compId);
		    	}else if(result.equalsIgnoreCase("OFFLOAD_CONFIG_OK")){
		    		APMNodeComponentIDRepository.removeTestOffloadConfig(compId);
		    	}else if(result.equalsIgnoreCase("COMP_RENAME_OK")){
		    	}
			}
		}
	}
	
	
	
	/*
	 * This method will be used to make an entry into wanted file (here it is written for discovery.ini)
	 * */
	private void updateAPMDiscoveryIniFile(String section, String compName, String compDetails){
		
		
			IniFile apmIniFile;
			try {
				// The ini file is obtained through EgApmFilesSync and handed back with
				// releaseInstance after saveFile; the path is the install directory plus the
				// discovery file constant.
				apmIniFile = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.APM_DISCOVERY_FILEPATH, true);
			
			 
			apmIniFile.setValue(section, compName, compDetails);
			
			APMUtils.startupLogger.info("{} Adding Component {}  details under subject -> {} ", logPrefix, compName, section);
			
			apmIniFile.saveFile();
			
			 
			EgApmFilesSync.releaseInstance(apmIniFile);
		} catch (Exception e) {
			APMUtils.startupLogger.error("{} Unable to update {} , {}", logPrefix, BTMConstants.APM_DISCOVERY_FILEPATH, e);
		}
	}
	
	
	/**
	 * Returns null if the socket's input stream can't be opened; run's first readLine then throws
	 * and the outer catch ends the handler.
	 */
	private BufferedReader getDataInputStream(){
		BufferedReader objIn = null;	
		try {
			
			objIn = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));			 
		} catch (Exception e) {
			APMUtils.startupLogger.error("{} Unable to get  ObjectInputStream ", logPrefix, e);
		}
		
		return objIn;
	}
	/**
	 * Building an ObjectOutputStream writes the serialization header to the socket at once; on
	 * failure the exception is dropped and null is returned.
	 */
	private ObjectOutputStream getDataOutputStream(){
		ObjectOutputStream objIn = null;	
		try {
			
			objIn = new ObjectOutputStream(clientSocket.getOutputStream());			 
		} catch (Exception e) {
			
		}
		
		return objIn;
	}
	
	/**
	 * This method is to check whether any data(properties, methods, threshold) is available
	 * If data is not available it simply sends OK
	 */
	private void IsAnyDataAvailableToSend(String compId, ObjectOutputStream outputStream, Object btmData){
		
		
		// For a NodeMethodInfo the list is filled in a fixed order: threshold, K_ threshold,
		// properties, K_ properties, then offload config; any other object only checks for offload
		// config.
		if( btmData instanceof NodeMethodInfo){
			Object props=null;
			
			ArrayList listOfData = new ArrayList();
		
			NodeMethodInfo nInfo= (NodeMethodInfo) btmData;
			
			//Threshold Config
			if(APMNodeComponentIDRepository.isNewThresholdAvailable(compId))			
			{
				listOfData.add(APMNodeComponentIDRepository.getNewThreshold(compId));	
			}
			//Kountinuous Threshold Config
			if(APMNodeComponentIDRepository.isNewThresholdAvailable("K_"+compId))			
			{
				listOfData.add(APMNodeComponentIDRepository.getNewThreshold("K_"+compId));	
			}
			//Properties Config
			if(APMNodeComponentIDRepository.isNewPropsAvailable(compId))			
			{
				listOfData.add(APMNodeComponentIDRepository.getNewProps(compId));
			}
			//Kountinuous Config
			if(APMNodeComponentIDRepository.isNewPropsAvailable("K_" + compId))
			{
				listOfData.add(APMNodeComponentIDRepository.getNewProps("K_"+compId));
			}
			
			//Test Offload Config
			if(APMNodeComponentIDRepository.isTestOffloadConfigAvailable(compId)){
				listOfData.add(APMNodeComponentIDRepository.getComponentWithTestOffloadConfig(compId));
			}
			sendData(listOfData, outputStream, compId);
			
			listOfData = null;
		}else{
			ArrayList listOfData = new ArrayList();
			
			//Test Offload Config
			if(APMNodeComponentIDRepository.isTestOffloadConfigAvailable(compId)){
				listOfData.add(APMNodeComponentIDRepository.getComponentWithTestOffloadConfig(compId));
			}
			sendData(listOfData, outputStream, compId);
		}
	}

	/**
	 * An empty list is answered with "OK". Otherwise, while sendConfig is true, "OK" is appended
	 * and the whole list is sent as one object, e.g. [threshold, props] goes out as [threshold,
	 * props, "OK"]; after that sendConfig is false and callers get "OK" alone.
	 */
	private void sendData(ArrayList listOfData, ObjectOutputStream outputStream, String compId){
		APMUtils.startupLogger.trace(logPrefix + " is ok to sendConfig : "+sendConfig);
		if(listOfData.size() == 0){
			sendResponseToBTMjar("OK", outputStream, compId);
		}else{
			if(sendConfig){
				synchronized (ackSync) {
					// Re-read after taking the lock so a caller that waited for it sees false and
					// does not send the list a second time.
					if(sendConfig){
						listOfData.add("OK");
						sendResponseToBTMjar(listOfData, outputStream, compId);
						sendConfig = false;
					}
				}
			}else{
				sendResponseToBTMjar("OK", outputStream, compId);
			}
		}
	}
	
	
	/**
	 * This method is to send the component id added / ok messages to agent
	 * As well as code to send thresholds / properties to BTM jar
	 * 
	 */
	private void sendResponseToBTMjar(Object message, ObjectOutputStream outputStream, String compId) {

		// A null message is ignored; otherwise it is serialized with writeObject and flushed, and
		// a failure is only logged.
		try{
			if(message == null)				
				return;
			
			outputStream.writeObject(message);
			outputStream.flush();
			
			APMUtils.startupLogger.debug("{} Agent sent message {} to node id=> {}  - {} : {}", logPrefix,message.toString(),compId, clientSocket.getInetAddress(), clientSocket.getPort());
			
		}catch(final Exception e){
			APMUtils.startupLogger.error("{} Exception in sendResponseToClientSocketConnection() while sending response to client socket  : {}", logPrefix, e);
		}
	}
	
	
	/**
	 * Ids starting with "DISCOVER_ME" pass at once. A renamed component is sent
	 * "COMPONENT_RENAMED!;-;!" plus its new details and passes after a one-second pause. An id
	 * with no site gets "UNMONITORED HOST", a three-second pause and false. Any other id is moved
	 * into the offload table if it is not already there.
	 */
	private boolean validateNodeID(String compId, ObjectOutputStream outputStream){
		
		if(compId.startsWith("DISCOVER_ME"))
			return true;		
		
		//name change
		String compDetails = APMNodeComponentIDRepository.getNewComponentName(compId);					
		
		if(compDetails != null){
			sendResponseToBTMjar("COMPONENT_RENAMED!;-;!"+compDetails, outputStream, compId);
			sleep(1 * 1000L);
			return true;
		}
		
		if( !APMNodeComponentIDRepository.isSiteIdAvailable(compId)){
			//[Key] Java Business Transaction Test is not configured[included] in eG Manager
			sendResponseToBTMjar("UNMONITORED HOST", outputStream, compId);
			APMUtils.startupLogger.warn("{} NodeID: {} not managed in eG Manager (or) [Key] Java Business Transaction Test(s) is not configured[included] in eG Manager", logPrefix, compId);
			sleep(3 * 1000L);
			return false;
		}
		
		if( APMNodeComponentIDRepository.isSiteIdAvailable(compId) && !APMNodeComponentIDRepository.isOffloadComponentID(compId))
		{
			APMUtils.startupLogger.info("{} Registering new Offload NodeID:{} into Agent offload table", logPrefix, compId);
			APMNodeComponentIDRepository.registerIntoOffloadComponentIDTable(compId);
			APMNodeComponentIDRepository.unRegisterFromNonOffloadComponentIDTable(compId);
		}
		
		
		return true;
	}
	
	/**
	 * Example: "OFFLOAD - PING!;-;!C7" checks C7 and, if valid, replies "OFFLOAD - PONG!;-;!OK"
	 * and pauses two seconds. A line without "!;-;!" has no second field and throws out of this
	 * method.
	 */
	private void handlePingMsgWithNodeID(String inputLine, ObjectOutputStream outputStream){
				
		String [] messageSplitter = inputLine.split("!;-;!");
		String btmMessage = messageSplitter[0]; //OFFLOAD - PING
		String compId = messageSplitter[1];		
		
		if(btmMessage.equalsIgnoreCase("OFFLOAD - PING")){
			if(validateNodeID(compId, outputStream)){
				sendResponseToBTMjar("OFFLOAD - PONG!;-;!OK", outputStream, compId);	
				sleep(2 * 1000L);			
			}
		}
	}
	/**
	 * An interrupt ends the pause early and is only logged.
	 */
	private void sleep(Long millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
			APMUtils.startupLogger.info("unable to put thread to sleep ", logPrefix);
		}
	}
	/**
	 * Safe to call twice: after the first call the field is null, and the null check makes the
	 * next call do nothing.
	 */
	private void closeServerSocket() {

		try {
			
			if (clientSocket != null) {
				clientSocket.close();
				APMUtils.startupLogger.debug("{} , {} Connection closed", logPrefix, clientSocketAddress);
			}
			clientSocket = null;
		} catch (IOException e) {
			APMUtils.startupLogger.error("{} , {} Unable to close connection", logPrefix, clientSocketAddress);
		}
	}
	
	/**
	 * Called from the listener's thread. Closing the socket makes a readLine blocked in run throw,
	 * which ends the loop even while run is waiting for data.
	 */
	public void setRunThis(boolean runThis) {
		this.runThis = runThis;
		
		if(!this.runThis){
			APMUtils.startupLogger.trace("{}  closing {} ", logPrefix, clientSocketAddress);
			closeServerSocket();
		}
	}
}
