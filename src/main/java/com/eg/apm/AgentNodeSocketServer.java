package com.eg.apm;

import com.eg.jtm.NodeThreadPoolManager;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Agent Node Socket Server class. Which supports eG APM Node.JS BTM offload.
 */
public final class AgentNodeSocketServer extends AgentSocketServer{
	
	/** The log prefix. */
	private final String logPrefix = " ["+ this.getClass().getName()+"] NodeJS - ";
	
	/** The instance. */
	private static AgentNodeSocketServer instance;	

	/** The server socket. */
	private static ServerSocket serverSocket;

	/** Socket creation back off time in milliseconds 1000 ms */
	private static final long AGENT_SOCKET_RETRY_SLEEP_DURATION = 1000;

	/** Number of socket re-creation attempts */
	private static final int AGENT_SOCKET_MAX_RETRY_ATTEMPTS = 0;

	// Create Server Socket
	/**
	 * Constructor. Complete business logic for Node Agent Socket Server and server socket creation.<BR>
	 *
	 * @param configuration the configuration
	 */
	private AgentNodeSocketServer(BTMOffloadAPMSocketConfiguration configuration){		
		// Mirrors the Java server but has no container-IP option: the bind address is always
		// loopback or the wildcard, depending on the localhost-only flag.
		Thread tcpListener = null;		
		boolean createSocketBasedOnPortSetting = false;
		int serverSocketPort = -1;
		String btmOffloadServerSocketIP = "";
		boolean isBTMOffloadLocalhostOnly = false;
		try{
			if( !isServerSocketCreated() ) {	
				serverSocketPort = configuration.getOffloadNodeServerSocketPort();
				isBTMOffloadLocalhostOnly = configuration.isBindLocalHostOnly();
				btmOffloadServerSocketIP = configuration.getOffloadServerSocketIP();
				
				// The address is chosen only when a single port is configured; -1 means go to the
				// port list.
				if(serverSocketPort != -1) {
					if ( isBTMOffloadLocalhostOnly ) {
						btmOffloadServerSocketIP = "127.0.0.1";
					}else {
						btmOffloadServerSocketIP = "0.0.0.0";
					}	
					serverSocket = createServerSocket(serverSocket, serverSocketPort, btmOffloadServerSocketIP );
				}			
				if( serverSocket != null ) {
					createSocketBasedOnPortSetting = true;
					// Log message to console for unix box to display socket listening port while agent startup / restart
					System.out.println(new java.util.Date()+logPrefix+"BTM Offload Server Socket running on port -  "+btmOffloadServerSocketIP+":"+serverSocketPort);	
				}				
				
				// The NodeJS port list is tried only after the single port fails; as with the Java
				// server, each entry gets one bind attempt after a one-second sleep.
				if(! createSocketBasedOnPortSetting ) {	// If server socket is not created then check port order property for other ports.
					String[] userSpecifiedPortList = configuration.getOffloadNodePortList();
					
					if( userSpecifiedPortList != null && userSpecifiedPortList.length > 0) {
						for(int indexPort = 0; indexPort < userSpecifiedPortList.length; indexPort++ ) {
							// Resetting to -1 means an unparsable entry logs -1 rather than the
							// previous port.
							serverSocketPort =  -1;
							try {
								serverSocketPort = Integer.parseInt(userSpecifiedPortList[indexPort]);
							}catch (Exception  e) {
								APMUtils.startupLogger.warn(logPrefix+" Invalid Port No ("+serverSocketPort+") is specified.");
								continue;
							}
							// Entries of 1024 or below are ignored without binding.
							if( serverSocketPort <= 1024) {// Make sure that port value is greater than 1024 only. otherwise ignore creation.
								APMUtils.startupLogger.warn(logPrefix+" Invalid Port No ("+serverSocketPort+") is specified.");
								continue;
							}
							if( !createSocketBasedOnPortSetting ) {
								int retryCount = 1;
								while( !createSocketBasedOnPortSetting ) {
									sleepMethod(AGENT_SOCKET_RETRY_SLEEP_DURATION);	
									APMUtils.startupLogger.debug(logPrefix+" Using "+serverSocketPort+" Re-attempt ("+retryCount+") to create server socket ...");
									if ( isBTMOffloadLocalhostOnly ) {
										btmOffloadServerSocketIP = "127.0.0.1";
									}else {
										btmOffloadServerSocketIP = "0.0.0.0";
									}	
									serverSocket = createServerSocket(serverSocket, serverSocketPort, btmOffloadServerSocketIP );
									if( serverSocket != null ) {
										createSocketBasedOnPortSetting = true;
										// Log message to console for unix box to display socket listening port while agent startup / restart
										System.out.println(new java.util.Date()+logPrefix+"BTM Offload NodeJS Server Socket running on port : "+serverSocketPort);	
									}
									// With AGENT_SOCKET_MAX_RETRY_ATTEMPTS at 0, the loop breaks
									// after the first attempt, so the next list entry is tried
									// rather than retrying this port.
									if( retryCount > AGENT_SOCKET_MAX_RETRY_ATTEMPTS ) {
										break;
									}
									retryCount++;
								}
							}
						}							
					}				
				}				
			}
		}catch (Exception e) {
			// Exceptions are only logged; the finally block still reports failure and tells how to
			// configure a port.
			APMUtils.startupLogger.error(logPrefix+" Unable to create server socket due to {} ... {} ",e.getMessage(),e);
		}finally {
			
			if( createSocketBasedOnPortSetting ) {		
				
				APMUtils.startupLogger.info(logPrefix+" Agent Server Socket has been created successfully");
				// The NodeJS pool is kept separate from the Java pool, so both servers can run
				// side by side.
				NodeThreadPoolManager.getThreadPoolManager(true, configuration.getOffloadWorkers(),configuration.getQueueSize());					
			
				// Start client / web socket listener
				NodeClientSocketListener clientSocketListen = new NodeClientSocketListener(serverSocket);
				tcpListener = new Thread(clientSocketListen);
				tcpListener.setName("NodeJS_ClientSocketListener");
				tcpListener.setDaemon(true);	
				tcpListener.start();
				
				APMUtils.startupLogger.debug(logPrefix+" Server Socket instance is handed off to NodeClientSocketListener !!!");				
			}else {
				APMUtils.startupLogger.error(logPrefix+" Unable to create agent server socket, returning without NodeJS BTM Server Socket creation ... ");
				APMUtils.startupLogger.error(logPrefix+" Please specify available port to \"{}\" in (manager)eg_tests.ini under [{}] section, RESTART agent.","NodeJSAgentServerSocketPortOrder", "AGENT_SOCKET_SETTINGS");
			}
		}		
	}
	
	/**
	 * Checks if is socket server started.
	 *
	 * @return true, if is socket server started
	 */
	public static boolean isSocketServerStarted() {
		if( instance != null && instance.isServerSocketCreated() ) {
			return true;
		}
		return false;
	}
	
	/**
	 * To instantiate and access socket server for Node agent offload.
	 *
	 * @param configuration the configuration
	 * @return the agent node socket server
	 */
	public static AgentNodeSocketServer startServer(BTMOffloadAPMSocketConfiguration configuration) {
		// A failed construction still sets instance, so later calls return it without retrying
		// until closeServerSocket resets it.
		if (instance == null ) {
			synchronized (AgentNodeSocketServer.class) {
				if (instance == null ) {
					instance = new AgentNodeSocketServer(configuration);
				}
			}
		}
		return instance;
	}

	/**
	 * To check given server socket is start listening or not.
	 *
	 * @return true or false
	 */
	public static boolean isServerSocketCreated() {
		
		if( serverSocket == null ) {
			return false;
		}
		return true;
	}
	
	/**
	 * To close the specific socket port which is opened instance. 
	 */
	public static void closeServerSocket() {
		if(  serverSocket != null ){
			try {
				// The field is nulled only when the socket was open at this point.
				if( !serverSocket.isClosed())
				{				
					serverSocket.close();
					serverSocket = null;
					APMUtils.startupLogger.warn(" eG APM - NodeJS BTM Offload Server Socket Closed");
				}
			}catch (IOException ioExp) {
				APMUtils.startupLogger.error(" I/O Error when try to close NodeJS server socket port  : ",ioExp);
			}
		}
		if( instance!= null ) {
			instance = null;
		}
		// Clearing the NodeJS pool here pairs with its creation in the constructor.
		NodeThreadPoolManager threadPool = NodeThreadPoolManager.getInstance();
		if( threadPool != null ) {
			threadPool.clearThreadPoolManager();
			threadPool = null;
			
			APMUtils.startupLogger.warn(" Cleared ThreadPoolManager for eG APM - NodeJS BTM");
		}
	}	
}
