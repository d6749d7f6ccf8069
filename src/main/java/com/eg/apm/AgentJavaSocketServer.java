package com.eg.apm;

import com.eg.jtm.ThreadPoolManager;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Agent Java socket server class which supports eG APM Java BTM Agent Offload feature. <br>
 * 
 * This class acts as main entry point for Java BTM Offload functionality. <br> It allows to create standalone server socket or listens specific range of socket port numbers and waits for client request. 
 */

public  final class AgentJavaSocketServer extends AgentSocketServer{

	/** Singleton instance of this class */
	private static AgentJavaSocketServer instance = null;
	
	/** ServerSocket - Java Agent Offload Server socket */
	private static ServerSocket serverSocket = null;
	
	/** The log prefix. */
	private final String logPrefix = " ["+ this.getClass().getName()+"] Java - ";	
	
	/** Socket creation back off time in milliseconds 1000 ms */
	private static final long AGENT_SOCKET_RETRY_SLEEP_DURATION = 1000;

	/** Number of socket re-creation attempts */
	private static final int AGENT_SOCKET_MAX_RETRY_ATTEMPTS = 0;
	
	/**
	 * Constructor. Complete business logic for Java Agent Socket Server and server socket creation.<BR>
	 */
	private AgentJavaSocketServer( BTMOffloadAPMSocketConfiguration btmOffloadConfiguration, boolean isDockerServer) {
		
		// The constructor only runs when no server socket exists; it first tries the single
		// configured port, then walks the port list, and finally starts the listener thread only
		// if a socket was bound.
		Thread tcpListener = null;
		boolean createSocketBasedOnPortSetting = false;
		int serverSocketPort = -1;
		String btmOffloadServerSocketIP = "";
		boolean isBTMOffloadLocalhostOnly = false;
		try{	
			if( !isServerSocketCreated() ) {
				
				serverSocketPort = btmOffloadConfiguration.getOffloadJavaServerSocketPort();
				isBTMOffloadLocalhostOnly = btmOffloadConfiguration.isBindLocalHostOnly();
				btmOffloadServerSocketIP = btmOffloadConfiguration.getOffloadServerSocketIP();
				
				APMUtils.startupLogger.info("{} isBTMOffloadLocalhostOnly : {} ", logPrefix, isBTMOffloadLocalhostOnly);
				APMUtils.startupLogger.info("{} isDockerServer : {} ", logPrefix, isDockerServer);
				
				// In a container with a known host IP, that IP takes precedence over the
				// localhost-only setting; otherwise the bind address is the wildcard or loopback,
				// never the configured IP read above.
				if( isDockerServer && APMUtils.isConstainerHostIpAvailable() ) {
					btmOffloadServerSocketIP = APMUtils.getContainerIp();	
				}else if ( !isBTMOffloadLocalhostOnly ) {
					btmOffloadServerSocketIP = "0.0.0.0";
				}else if ( isBTMOffloadLocalhostOnly ) {
					btmOffloadServerSocketIP = "127.0.0.1";
				}				
				
				// A port of -1 means no single port is configured, so the code goes straight to
				// the port list.
				if(serverSocketPort != -1) {
					serverSocket = createServerSocket(serverSocket, serverSocketPort, btmOffloadServerSocketIP);
				}			
				if( serverSocket != null ) {
					createSocketBasedOnPortSetting = true;
					// Log message to console for unix box to display socket listening port while agent startup / restart
					System.out.println(new java.util.Date()+logPrefix+" BTM Offload Server Socket running on port -  "+btmOffloadServerSocketIP+":"+serverSocketPort);
					APMUtils.startupLogger.warn(" BTM Offload Server Socket running on port - {}:{} ",btmOffloadServerSocketIP,serverSocketPort);
				}				
				
				// The port list is only consulted when the single port was absent or failed to
				// bind.
				if(! createSocketBasedOnPortSetting ) {	// If server socket is not created then check port order property for other ports.
					String[] userSpecifiedPortList = btmOffloadConfiguration.getOffloadJavaPortList();
					
					if( userSpecifiedPortList != null && userSpecifiedPortList.length > 0) {
						for(int indexPort = 0; indexPort < userSpecifiedPortList.length; indexPort++ ) {
							// Resetting the port to -1 before parsing makes the warning below show
							// -1 for an unparsable entry, not the previous port.
							serverSocketPort =  -1;
							try {
								serverSocketPort = Integer.parseInt(userSpecifiedPortList[indexPort]);
							}catch (Exception  e) {
								APMUtils.startupLogger.warn("{}  Invalid Port No {} is specified.",logPrefix,serverSocketPort);
								continue;
							}
								// Ports up to 1024 are skipped without any bind attempt.
								if( serverSocketPort <= 1024) {// Make sure that port value is greater than 1024 only. otherwise ignore creation.
									APMUtils.startupLogger.warn("{}  Invalid Port No {} is specified.",logPrefix,serverSocketPort);
									continue;
								}
								
							if( !createSocketBasedOnPortSetting ) {
								int retryCount = 1;
								// Because AGENT_SOCKET_MAX_RETRY_ATTEMPTS is 0, this loop runs
								// once per port: retryCount 1 > 0 breaks after the first attempt.
								// Every attempt is preceded by a one-second sleep, so a list of
								// five unusable ports adds about five seconds to startup.
								while( !createSocketBasedOnPortSetting ) {
									sleepMethod(AGENT_SOCKET_RETRY_SLEEP_DURATION);
									if( isDockerServer && APMUtils.isConstainerHostIpAvailable() ) {
										btmOffloadServerSocketIP = APMUtils.getContainerIp();
									}
									else if ( !isBTMOffloadLocalhostOnly ) {
										btmOffloadServerSocketIP = "0.0.0.0";
									}else if ( isBTMOffloadLocalhostOnly ) {
										btmOffloadServerSocketIP = "127.0.0.1";
									}											
									APMUtils.startupLogger.debug("{}  Using {}  Re-attempt {}  to create server socket ...",logPrefix,serverSocketPort,retryCount);
									// createServerSocket closes any socket passed in before
									// binding a new one, and returns null on failure.
									serverSocket = createServerSocket(serverSocket, serverSocketPort, btmOffloadServerSocketIP);
									if( serverSocket != null ) {
										createSocketBasedOnPortSetting = true;
										
										APMUtils.startupLogger.warn(" BTM Offload Server Socket running on port - {}:{} ",btmOffloadServerSocketIP,serverSocketPort);
										// Log message to console for unix box to display socket listening port while agent startup / restart
										System.out.println(new java.util.Date()+logPrefix+" BTM Offload Server Socket running on port -  "+btmOffloadServerSocketIP+":"+serverSocketPort);
									}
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
			// Any exception is logged and swallowed, so the caller still gets an instance, and the
			// finally block decides whether to start listening.
			APMUtils.startupLogger.error("{} Unable to create server socket due to {} ... ",logPrefix,e);
		}finally {
			
			if( createSocketBasedOnPortSetting ) {
				
				APMUtils.startupLogger.info("{} Agent Server Socket has been created successfully ",logPrefix);
				// The worker pool is created before the listener thread starts, so accepted
				// connections have workers ready.
				ThreadPoolManager.getThreadPoolManager(true, btmOffloadConfiguration.getOffloadWorkers(),btmOffloadConfiguration.getQueueSize());					
			
				// Start client / web socket listener
				ClientSocketListener clientSocketListen = new ClientSocketListener(serverSocket);
				tcpListener = new Thread(clientSocketListen);
				tcpListener.setName("Client Socket Listener");
				// As a daemon, the listener thread does not keep the JVM alive on its own.
				tcpListener.setDaemon(true);	
				tcpListener.start();
				
				APMUtils.startupLogger.debug("{}Server Socket instance is handed off to ClientSocketListener !!!",logPrefix);				
			}else {
				APMUtils.startupLogger.error("{}Unable to create agent server socket, returning without socket creation ... ",logPrefix);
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
	 * To instantiate and access socket server for Java agent offload.
	 *
	 * @param btmOffloadConfiguration the configuration
	 * @param isDockerServer the is docker server
	 * @return the agent java socket server
	 */
	public static AgentJavaSocketServer startServer(BTMOffloadAPMSocketConfiguration btmOffloadConfiguration, boolean isDockerServer) {
		// Double-checked creation without a volatile field: the lock makes only one thread
		// construct, but a failed start still leaves a non-null instance, so later calls do not
		// retry until closeServerSocket clears it.
		if (instance == null ) {
			synchronized (AgentJavaSocketServer.class) {
				if (instance == null ) {
					instance = new AgentJavaSocketServer(btmOffloadConfiguration, isDockerServer);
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
	private static boolean isServerSocketCreated() {	
		
		if( serverSocket == null ) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * To close the specific socket port which is opened instance. 
	 *
	 * @return void
	 */
	public static void closeServerSocket() {
		if(  serverSocket != null ){
			try {
				// The static field is nulled only when the socket was still open; an
				// already-closed socket stays referenced, and isServerSocketCreated keeps
				// reporting true.
				if( !serverSocket.isClosed())
				{				
					serverSocket.close();
					serverSocket = null;
					APMUtils.startupLogger.warn(" eG APM - Java BTM Offload Server Socket Closed");
				}
			}catch (IOException ioExp) {
				APMUtils.startupLogger.error(" I/O Error when try to close server socket port  : {}",ioExp);
			}
		}
		// The instance is cleared even when closing failed, so a later startServer builds a new
		// server.
		if( instance!= null ) {
			instance = null;
		}
		// The shared thread pool is cleared as well, so a restart through startServer creates a
		// fresh pool sized from the new configuration.
		ThreadPoolManager threadPool = ThreadPoolManager.getInstance();
		if( threadPool != null ) {
			threadPool.clearThreadPoolManager();
			threadPool = null;
			
			APMUtils.startupLogger.warn(" Cleared ThreadPoolManager for eG APM - Java BTM");
		}
		
	}
}
