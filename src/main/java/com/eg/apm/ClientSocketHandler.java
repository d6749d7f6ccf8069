/*
 * Serves one accepted client connection on its own thread. It reads length-prefixed serialized
 * messages, answers each one, and queues data objects for the thread pool. String messages such as
 * pings, heartbeats, acknowledgements and id lookups go to readData. For MethodInfo and
 * JVMMetricData, the JvmGUID is validated against APMComponentIDRepository, the object is queued,
 * and the client gets pending configuration or "OK" back. Each JavaAPMComponent records one
 * handler; whileRunning marks a handler as live, and configSync guards replacing a stale one. The
 * streams and socket are closed when the read loop ends.
 */
package com.eg.apm;

import com.eg.EgInstallInfo;
import com.eg.IniFile;
import com.eg.jtm.BTMConstants;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.ThreadPoolManager;
import com.eg.jvmmonitor.JVMMetricData;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public final class ClientSocketHandler implements Runnable {
	private Socket clientSocket = null;
	private final String logPrefix = " [" + this.getClass().getName() + "] ";
	private String clientSocketAddress = null;
	/**
	 * runThis keeps the read loop going. whileRunning is true while the loop runs and false once
	 * it ends; other handlers read it through jac.getHandlerObject() to tell whether this
	 * connection is still live.
	 */
	private boolean runThis = true, whileRunning = false;
	
	/**
	 * Static, so one lock is shared by every connection and the check-and-set of a component's
	 * handler is atomic across them.
	 */
	private static final Object configSync = new Object();

	/**
	 * Filled from the latest MethodInfo or JVMMetricData and used only in log messages.
	 */
	private String nick, guid;
	
	public ClientSocketHandler(final Socket clientSocket) {
		try {
			this.clientSocket = clientSocket;
		} catch (final Exception e) {
			APMUtils.startupLogger.error("{} Java BTM - Unable to initialize ClientSocketHandler object {}", logPrefix, e);
		}
	}

	/**
	 * @param runThis
	 *            the runThis to set; false closes the client connection
	 */
	public void setRunThis(final boolean runThis) {
		this.runThis = runThis;
		// Closing the socket makes a read blocked in run fail with an exception, which leaves data
		// at 0 and ends the loop.
		if (!this.runThis) {
			APMUtils.startupLogger.trace("{} closing {} ", logPrefix, clientSocketAddress);
			this.closeServerSocket();
		}
	}

	@Override
	public void run() {
		ObjectInputStream is = null;
		ObjectOutputStream os = null;

		if (null == clientSocket)
			return;
		// Set only here, so log lines from closeServerSocket show null if it runs before run
		// starts.
		clientSocketAddress = clientSocket.getInetAddress() + ":" + clientSocket.getPort();
		APMUtils.startupLogger.debug("{} Java BTM - Client Socket Handler thread started with  : {}", logPrefix, clientSocketAddress);
		try {
			is = getDataInputStream();
			os = getDataOutputStream();
			APMUtils.startupLogger.trace("{}  runThis : {} - {} ", logPrefix, runThis, clientSocketAddress);
			while (true) {
				if (!(runThis && null != is))
					break;
				whileRunning = true;
				// Reset on every pass, so a read that fails below leaves 0 and the else branch
				// ends the loop.
				int data = 0;
				try {
					try {
						if ((is.available() < 0))
							continue;
						else {
							// Reads the 4-byte length prefix that precedes each serialized
							// message.
							data = is.readInt();
						}
					} catch (final EOFException eof) {
						// do nothing here just getting out of the loop
					} catch (final SocketTimeoutException s) {
						APMUtils.startupLogger.debug("{} Read Timed out while reading data from BTM clients. {} [{}-{}]", logPrefix, clientSocketAddress,nick,guid);
					} catch (final SocketException ex1) {
						APMUtils.startupLogger.warn("{} Connection closed by client:{} [{}-{}] : {}",logPrefix, clientSocketAddress,nick,guid, ex1.getMessage());
					} catch (final Exception ex1) {
						APMUtils.startupLogger.warn("{} Exception occured while reading BTM data [{}-{}] {} ", logPrefix,nick,guid, ex1);
					}

					// Only a positive length is processed. For example, a prefix of 512 is
					// followed by 512 bytes holding one serialized object. Zero, a negative value,
					// or a failed read ends the connection.
					if ((data > 0)) {
						APMUtils.startupLogger.debug("{}  Data received from btm client, [{}-{}] Size of the byte array is : {} ", logPrefix,nick,guid, clientSocketAddress);
						final byte[] byteArray = readPayload(is, data);
						APMUtils.startupLogger.debug("{} Received Byte[] from btm client [{}-{}] : {}", logPrefix,nick,guid, byteArray.length);
						// A rejected class raises InvalidClassException, an IOException, so the
						// catch below closes the socket. ClassNotFoundException reaches the
						// generic catch and also ends the loop.
						final Object dataObject = deserialize(byteArray);
						if (null != dataObject) {

							if (dataObject instanceof String) {
								// readData returns false after either ping form, so a ping always
								// ends the connection once its reply is sent.
								if (!readData(is, os, data, dataObject)) {
									whileRunning = false;
									break;
								}
								continue;
							} else {

								String jvmGUID = null;
								/*Capture new/updated test Properties*/
								Hashtable<String, String> testProperties = null; 
								boolean sendPingResponse = false;
								if (dataObject instanceof MethodInfo) {
									// incoming data from BTM jar
									final MethodInfo methodInfo = (MethodInfo) dataObject;
									jvmGUID = (String) methodInfo.getProperties().get("JvmGUID");
									final String nodeId = (String) methodInfo.getProperties().get("NodeID");
									nick = nodeId;
									guid = jvmGUID;
									// Only MethodInfo gets the full configuration push of the
									// three-argument overload; JVMMetricData gets just the JVM
									// test configuration.
									sendPingResponse = true;
									APMUtils.startupLogger.trace("{} Methodinfo from jvmGUID : {} Nick : {} - {} ", logPrefix, jvmGUID, nodeId, clientSocketAddress);
								} else if (dataObject instanceof JVMMetricData) {
									// incoming data from BTM jar
									final JVMMetricData jvmMetricData = (JVMMetricData) dataObject;
									jvmGUID = (String) jvmMetricData.getProperties().get("JvmGUID");
									guid = jvmGUID;
									testProperties = (Hashtable<String, String>) jvmMetricData.getProperties().get("JVM");
								}
								// An empty id skips the message without sending any reply.
								if (jvmGUID.equalsIgnoreCase(""))
									continue;

								// An unknown id receives "UNMONITORED HOST", followed by a
								// 3-second pause, before the connection closes.
								final boolean isValidguid = validatejvmGUID(jvmGUID, os);
								APMUtils.startupLogger.debug("{} Result of validatejvmGUID for the jvmGUID {} {}  ", logPrefix, jvmGUID, isValidguid);
								
								if (!isValidguid) {
									whileRunning = false;
									break;
								}
								final JavaAPMComponent jac = APMComponentIDRepository.getJavaAPMComponent(jvmGUID);
								APMUtils.startupLogger.debug("{}  JavaAPMComponent Object {}  for the jvmGUID  : {}" , logPrefix,jac,jvmGUID);
								// If no component is found, even for an id accepted by the
								// DISCOVER_ME prefix, the connection closes.
								if (jac == null) {
									whileRunning = false;
									break;
								} 
									
								if (testProperties != null) {
									// The test properties are stored before the object is queued.
									JVMDataRepository.setData(jvmGUID, testProperties);
									APMUtils.startupLogger.trace("{}  JVMMetricData from jvmGUID {} : {} ", logPrefix,jvmGUID, clientSocketAddress);
								}
								/*Submit the contents into ThreadPoolManager */
								submitDataToQueue(jvmGUID,dataObject);
								// Both isAnyDataAvailableToSend overloads always return true. When
								// this handler is the live one, its reply (a configuration list or
								// OK) is the only response, and the OK below is skipped.
								boolean techConfigChanged = false;
								
								
							// If another live connection owns the component, this one only gets OK
							// and never pushes configuration.
							if(jac.getHandlerObject() != null && jac.getHandlerObject().whileRunning) { 
								
								if(jac.getHandlerObject() == this) {
									
									if(sendPingResponse) {
										techConfigChanged = isAnyDataAvailableToSend(jac, os, true); 
									
									} else {
										techConfigChanged = isAnyDataAvailableToSend(jac, os);
										
									}
								}
							} else {
								/* Register this handler for the component if no active handler exists */
								synchronized (configSync) {
									// The condition is checked again under the lock, so a racing
									// connection cannot replace a handler that has just become
									// live. A connection that registers here replies OK now and
									// pushes configuration from its next message on.
									if(jac.getHandlerObject() == null || !jac.getHandlerObject().whileRunning) {
										jac.setHandlerObject(this);
									}
								}
								
							}
							/*Every time we have to send at least an OK or the config details*/								
							if (!techConfigChanged) {
								sendResponseToBTMjar("OK", os, jvmGUID);
							}
								
							}
						} else {
							continue;
						}
					} else {
						/* nothing was read, stop reading from this client */
						break;
					}
				} catch (final EOFException eof) {
					APMUtils.startupLogger.debug("{} EOFException while reading data from BTM clients. [{}-{}]:{} ", logPrefix,nick,guid, clientSocketAddress);
				} catch (final SocketTimeoutException ex1) {
					APMUtils.startupLogger.debug("{}  Read Timed out while reading data from BTM clients. [{}-{}] {} ", logPrefix,nick,guid, clientSocketAddress);
				} catch (final IOException ex1) {
					APMUtils.startupLogger.debug("{}   IO error while reading data from BTM clients. [{}-{}] {} ", logPrefix,nick,guid, clientSocketAddress);
					try {
						closeServerSocket();
					} catch (final Exception ex) {
						APMUtils.startupLogger.debug("{}   Unable to close clientSocket Connection [{}-{}]: {} {} ", logPrefix,nick,guid, clientSocketAddress, ex);
					}
					break;
				} catch (final Exception ex1) {
					APMUtils.startupLogger.debug("{} Error while reading data from BTM clients [{}-{}]: {} {} ", logPrefix,nick,guid, clientSocketAddress, ex1);
					break;
				}
			}
		} catch (final Exception ex1) {
			APMUtils.startupLogger.error("{} Unble to read BTM data [{}-{}] {} {} ", logPrefix,nick,guid, clientSocketAddress, ex1);
		}finally {
			try {
				whileRunning = false;
				if (is != null)
					is.close();
				if (os != null)
					os.close();
				closeServerSocket();
			} catch (final Exception ex1) {
				APMUtils.startupLogger.error("{} Unable to close clientSocket Connection  {} {} ", logPrefix,nick,guid, clientSocketAddress, ex1);
			}
		}
		
	}

	/**
	 * Reads the given number of bytes, growing the buffer only as data actually arrives.
	 */
	private static byte[] readPayload(final ObjectInputStream is, final int length) throws IOException {
		// Reads in chunks of up to 8192 bytes until exactly length bytes are read. For example,
		// 20000 is read as 8192, 8192 and 3616. The stream ending early throws EOFException.
		final byte[] chunk = new byte[8192];
		// Initial capacity is capped, so a large declared length is not allocated before its bytes
		// arrive.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			final int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Reads a BTM message object, resolving only the classes that BTM messages are built from.
	 */
	private static Object deserialize(final byte[] bytes) throws IOException, ClassNotFoundException {
		// A fresh stream is built over each payload. resolveClass runs for each class descriptor
		// in the object graph and throws InvalidClassException for any name isAcceptedClass
		// rejects.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isAcceptedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in BTM data");
				}
				return super.resolveClass(desc);
			}
		}) {
			return in.readObject();
		}
	}

	/**
	 * Array names are reduced to their element class. For "[[Ljava.lang.String;", dims is 2 and
	 * the name becomes "java.lang.String". Primitive arrays such as "[I" are accepted outright.
	 * java.lang and java.math must match exactly, so java.lang.reflect is refused. The other
	 * packages are prefix matches, so subpackages like java.util.concurrent pass. A class with no
	 * package yields "" and is refused.
	 */
	private static boolean isAcceptedClass(final String className) {
		String name = className;
		int dims = 0;
		while (dims < name.length() && name.charAt(dims) == '[') {
			dims++;
		}
		if (dims > 0) {
			if (dims >= name.length() || name.charAt(dims) != 'L') {
				return true;
			}
			name = name.substring(dims + 1, name.length() - 1);
		}
		final int lastDot = name.lastIndexOf('.');
		final String pkg = lastDot < 0 ? "" : name.substring(0, lastDot);
		return pkg.equals("java.lang") || pkg.equals("java.math") || pkg.startsWith("java.util")
				|| pkg.startsWith("com.eg.jtm") || pkg.startsWith("com.eg.jvmmonitor");
	}

	/**
	 * Method submits the received object into the queue.
	 */
	private void submitDataToQueue(final String jvmGUID,final Object dataObject) {
		// A queueing failure is only logged; the reply to the client is still sent by the caller.
		final ThreadPoolManager tpm = ThreadPoolManager.getInstance();
		try {
			tpm.submitTask(dataObject);
			APMUtils.startupLogger.debug("{} Object [{}] added into Queue for {} Queue Size is {}", logPrefix, dataObject, jvmGUID, tpm.getQueueSize());
		} catch (final Exception e) {
			APMUtils.startupLogger.warn("{}  Unable to add Object to the Queue for {} {} ", logPrefix, jvmGUID, e);
		}
	}

	/**
	 * Handles a String message from the client.
	 *
	 * @return false when the connection should be closed
	 */
	private boolean readData(final ObjectInputStream is, final ObjectOutputStream os, final int data, final Object objData) {
		
		// Order matters here. The exact "OFFLOAD - PING" must be matched before the prefix branch,
		// because that string has no delimiter and handlePingMsgWithNodeID would fail on index 1.
		final String dataReceived = objData.toString();
		if (dataReceived.length() == 0) {
			return true;
		}

		
		APMUtils.startupLogger.debug("{}  Data received from btm client, Data : {} {} ", logPrefix, dataReceived, clientSocketAddress);

		if (dataReceived.equalsIgnoreCase("OFFLOAD - PING")) {
			sendResponseToBTMjar("OFFLOAD - PONG", os, "");
			// Pauses one second after the pong, then returns false so the caller closes the
			// connection.
			sleep(1000L);
			return false;
		} else if (dataReceived.startsWith("OFFLOAD - PING")) {
			/* !;-;! is a delimiter */
			handlePingMsgWithNodeID(dataReceived, os);
			return false;
		} else if (dataReceived.startsWith("HeartBeatCheck")) {

			// "HeartBeatCheck!;-;!node1" yields "node1". The heartbeat is recorded only for a
			// known id, but the configuration check below runs for any id and does nothing if no
			// component exists.
			final String jvmGUID = dataReceived.replace("HeartBeatCheck!;-;!", "");
			if (APMComponentIDRepository.isSiteIdAvailable(jvmGUID)) {
				final JavaAPMComponent jac = APMComponentIDRepository.getJavaAPMComponent(jvmGUID);
				APMUtils.startupLogger.debug("{} Heart beat received from {} on the {}", logPrefix, jvmGUID, clientSocketAddress);
				final long time = System.currentTimeMillis();
				// Persists the time with the id as key under the LAST_HEART_BEAT_CHECK_TIME
				// subsection.
				updateAPMDiscoveryIniFile("LAST_HEART_BEAT_CHECK_TIME", jvmGUID, time+"");
				/* updating heart beat time */
				jac.setHeartBeatTime(time);
				jac.setHeartBeatStatus(Status.HEART_BEATING);
			}
			// Check for data availability.
			isAnyDataAvailableToSend(jvmGUID, os);
			sleep(100L);
			return true;

		} else if (dataReceived.startsWith("ACK4BTM_")) {

			/* remove that particular configuration from the repository */
			removeConfigFromRepository(dataReceived);
			sendResponseToBTMjar("OK", os, "");
			return true;

		} else if (APMComponentIDRepository.isSiteIdAvailable(dataReceived)) {

			// A bare known id is answered with "COMPONENT_DISCOVERD_" plus the id. Any other
			// string gets no reply and keeps the connection open.
			sendResponseToBTMjar("COMPONENT_DISCOVERD_" + dataReceived, os, dataReceived);
			sleep(100L);
			return true;
		}

		return true;
	}

	private void removeConfigFromRepository(final String dataReceived) {

		// "ACK4BTM_!;-;!node1!;-;!BTM_PROPS_OK!;-;!OFFLOAD_CONFIG_OK" gives keys [node1,
		// BTM_PROPS_OK, OFFLOAD_CONFIG_OK]. The first key names the component and each later token
		// clears the matching pending item. Matching ignores case, and unknown tokens are skipped.
		final String offsetStr = dataReceived.replace("ACK4BTM_!;-;!", "");
		final String[] keys = offsetStr.split("!;-;!");
		final JavaAPMComponent javaAPMComponent = APMComponentIDRepository.getJavaAPMComponent(keys[0]);

		if (javaAPMComponent == null) {
			return;
		}

		for (int i = 0; i < keys.length; i++) {
			final String key = keys[i];

			if (key.length() > 0) {
				if (key.equalsIgnoreCase("BTM_PROPS_OK")) {
					/* clear props pending ACK list */
					javaAPMComponent.clearPropsDetails("BusinessTransTest");
				} else if (key.equalsIgnoreCase("KBTM_PROPS_OK")) {
					javaAPMComponent.clearPropsDetails("KBusinessTransTest");
				} else if (key.equalsIgnoreCase("BTM_THRESH_OK")) {
					javaAPMComponent.clearThresholdDetails("BusinessTransTest");
				} else if (key.equalsIgnoreCase("KBTM_THRESH_OK")) {
					javaAPMComponent.clearThresholdDetails("KBusinessTransTest");
				} else if (key.equalsIgnoreCase("OFFLOAD_CONFIG_OK")) {
					javaAPMComponent.clearJVMTestConfig();
				} else if (key.equalsIgnoreCase("OFFLOAD_CPC_CONFIG_OK")) {
					javaAPMComponent.clearCPCDataMap();
				} 
			}
		}

	}
	
	/**
	 * Writes a value into the APM discovery ini file.
	 */
	private void updateAPMDiscoveryIniFile(final String subSection, final String key, final String value) {
		try {
			// The instance from getInstance is saved and released in the finally block, even when
			// setValue fails.
			final IniFile configHandler = EgApmFilesSync.getInstance(EgInstallInfo.getInstallDir() + BTMConstants.APM_DISCOVERY_FILEPATH, true);
			try {
				configHandler.setValue(subSection, key, value);
			} catch (final Exception e){
				e.printStackTrace();
			}finally {
				configHandler.saveFile();
				EgApmFilesSync.releaseInstance(configHandler);
			}
			APMUtils.startupLogger.info("{}  Adding Component {}  details under subject {} ", logPrefix, key, subSection);
		} catch (final Exception e) {
			APMUtils.startupLogger.error("{}  Unable to update {} {} ", logPrefix, BTMConstants.APM_DISCOVERY_FILEPATH, e);
		}
	}
	
	private ObjectInputStream getDataInputStream() {
		ObjectInputStream dataInputStream = null;

		try {
			// Returns null on failure, which the loop in run treats as a reason to stop.
			dataInputStream = new ObjectInputStream(clientSocket.getInputStream());
		} catch (final Exception ex1) {
			APMUtils.startupLogger.error("{}  Unable to get  ObjectInputStream {} ", logPrefix, ex1);
		}

		return dataInputStream;

	}

	private ObjectOutputStream getDataOutputStream() {
		ObjectOutputStream d = null;
		try {
			// The ObjectOutputStream constructor writes its stream header to the client at once.
			d = new ObjectOutputStream(clientSocket.getOutputStream());
		} catch (final Exception ex1) {
			APMUtils.startupLogger.error("{}  Unable to get Buffered Reader  : {} ", logPrefix, ex1);
		}
		return d;
	}

	/**
	 * Sends the JVM test configuration (or OK) to the component with the given id.
	 */
	private void isAnyDataAvailableToSend(final String nickName, final ObjectOutputStream os) {

		// Used by the heartbeat path; an id with no component gets no reply at all.
		final JavaAPMComponent javaComponent = APMComponentIDRepository.getJavaAPMComponent(nickName);
		if (null != javaComponent)
		{
		 isAnyDataAvailableToSend(javaComponent, os);
		}
	}

	/**
	 * Sends the JVM test configuration, if any, followed by OK.
	 */
	private boolean isAnyDataAvailableToSend(final JavaAPMComponent jvmComponent, final ObjectOutputStream os) {

		HashMap<String, String> jvmTestsMap = jvmComponent.getJVMTestConfig();
		if (null != jvmTestsMap && jvmTestsMap.size() > 0) {
			// The client receives one list holding the JVM test map followed by a closing "OK".
			final ArrayList<Object> arrayList = new ArrayList<Object>();
			/* JVM Metric Test */
			arrayList.add(jvmTestsMap);
			arrayList.add("OK");
			sendResponseToBTMjar(arrayList, os, jvmComponent.getID());
		} else {
			sendResponseToBTMjar("OK", os, jvmComponent.getID());
		}

		return true;
	}

	
	/**
	 * Sends all pending configurations (thresholds, props, JVM tests, CPC patterns) to the host.
	 */
	private boolean isAnyDataAvailableToSend(final JavaAPMComponent jvmComponent, final ObjectOutputStream os, final boolean inline) {

		// List order is BusinessTransTest and KBusinessTransTest thresholds, then the two props
		// maps, then JVM tests, then CPC patterns, then the closing "OK". Threshold maps are added
		// whenever they are non-null, even if empty; the other maps must also be non-empty.
		final ArrayList<Object> arrayList = new ArrayList<Object>();
		
		/*Snapshot threshold*/
		HashMap<String, String> thresholdMap = jvmComponent.getThresholdDetails("BusinessTransTest");
		if (null != thresholdMap ) {
						
			arrayList.add(thresholdMap);
		}
		
		
		/*Java Snapshot threshold*/
		HashMap<String, String> thresholdKMap = jvmComponent.getThresholdDetails("KBusinessTransTest");
		if (null != thresholdKMap) {
						
			arrayList.add(thresholdKMap);
						
		}
	
		
		/*Snapshot Props*/
		HashMap<String, String> propsMap = jvmComponent.getPropsDetails("BusinessTransTest");
		if (null != propsMap && propsMap.size() > 0) {
			arrayList.add(propsMap);
		}

		/*Java Snapshot Props*/
		HashMap<String, String> propsKMap = jvmComponent.getPropsDetails("KBusinessTransTest");
		if (null != propsKMap && propsKMap.size() > 0) {
			arrayList.add(propsKMap);
		}

		/*JVM Tests map*/
		HashMap<String, String> jvmTestsMap = jvmComponent.getJVMTestConfig();
		if (null != jvmTestsMap && jvmTestsMap.size() > 0) {
		    arrayList.add(jvmTestsMap);
		}
		
		/* CPC patterns map */
		HashMap<String, String> cpcPatternMap = jvmComponent.getCPCPatternMap();
		if(null != cpcPatternMap && cpcPatternMap.size() > 0)
		{
			arrayList.add(cpcPatternMap);
		}
		
		final String id = jvmComponent.getID();

		if(arrayList.size() > 0) {
			APMUtils.startupLogger.trace("{} Sending config details for the Node : {} ", logPrefix, id);
			arrayList.add("OK");
			sendResponseToBTMjar(arrayList, os, id);
		} else {
			/*No config details available*/
			sendResponseToBTMjar("OK", os, id);
		}
			
		
		return true;
	}

	/**
	 * Writes the response object to the client.
	 *
	 * @param response
	 *            object to send
	 * @param os
	 *            client output stream
	 * @param id
	 *            id of the receiving node, used for logging
	 */
	private void sendResponseToBTMjar(final Object response,final ObjectOutputStream os, final String id) {
		try {
			// Flushes after each object so the reply leaves at once. Failures are logged and
			// swallowed, so callers never learn that a send failed.
			os.writeObject(response);
			os.flush();
			APMUtils.startupLogger.debug("{}  Agent sent message {}  to  {} - {} : {} ", logPrefix, response.toString(), id,clientSocket.getInetAddress(),clientSocket.getPort());
		} catch (final Exception e) {
			APMUtils.startupLogger.error("{}  Exception in sendResponseToClientSocketConnection() while sending response to client socket  : ", logPrefix);
		}
		
		
	}

	/**
	 * validatejvmGUID
	 *
	 * @param message
	 *            id sent by the client
	 * @param os
	 *            client output stream
	 * @return true if the id is accepted
	 */
	private boolean validatejvmGUID(final String message,final ObjectOutputStream os) {

		APMUtils.startupLogger.debug("{}  Validating message : {}", logPrefix, message);

		// Ids starting with DISCOVER_ME are accepted without a lookup or reply. A known id is
		// registered as managed offload only if it is not one already.
		if(message.startsWith("DISCOVER_ME")) {
			return true;
		}
		final boolean isValidComponent = APMComponentIDRepository.isSiteIdAvailable(message);

		if (isValidComponent) {
			if(!APMComponentIDRepository.isOffloadComponentID(message))
			{
				APMComponentIDRepository.registerStatusAsManagedOffload(message);
			} 
			return true;
		} else {
			sendResponseToBTMjar("UNMONITORED HOST", os, message);
			APMUtils.startupLogger.warn("{}  Either NodeID: {} is not managed (or) [Key] Java Business Transaction Test(s) is not configured in the eG Manager console", logPrefix, message);
			sleep(3000L);
			return false;
		}

	}
	
	/**
	 * Validates the node id carried by a ping message and replies with a pong.
	 */
	private void handlePingMsgWithNodeID(final String message, final ObjectOutputStream os) {
		
		// "OFFLOAD - PING!;-;!node7" yields "node7". A valid node gets "OFFLOAD - PONG!;-;!OK"
		// followed by a 2-second pause. The caller closes the connection either way.
		final String nodeID = message.split("!;-;!")[1];
		if(validatejvmGUID(nodeID, os)) {
			final StringBuffer pong = new StringBuffer();
			pong.append("OFFLOAD - PONG");
			pong.append("!;-;!");
			pong.append("OK");
			// reply with "Pong"
			sendResponseToBTMjar(pong.toString(), os, nodeID);

			sleep(2000L);
		}

	}

	/**
	 * @param l
	 *            milliseconds to sleep
	 */
	private void sleep(final Long l) {
		try {
			// An interruption ends the pause early and is ignored.
			Thread.sleep(l);
		} catch (final Exception e) {
			// do nothing
		}
	}

	/**
	 * Closes the client socket connection.
	 */
	private void closeServerSocket() {
		try {
			if (clientSocket != null) {
				clientSocket.close();
				APMUtils.startupLogger.debug("{} Connection closed {} ", logPrefix, clientSocketAddress);
				// Nulled after closing, so calls from setRunThis, the IO error path and the
				// finally block close the socket only once.
				clientSocket = null;
			}
		} catch (final IOException e) {
			APMUtils.startupLogger.debug("{} Unable to close connection {} ", logPrefix, clientSocketAddress);
		}
	}
}
