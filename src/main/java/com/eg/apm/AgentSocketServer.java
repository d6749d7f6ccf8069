package com.eg.apm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * eG APM - Agent Offload - Base class to provide abstraction for either Java / Node.JS Socket server.
 * Mainly utility methods are available in this class along with local variable for server socket creation
 */

public abstract class AgentSocketServer {

	/**
	 * Built from the runtime class, so log lines name the Java or NodeJS subclass.
	 */
	private final String logPrefix = " ["+ this.getClass().getName()+"] ";
	
	public AgentSocketServer(){	
		// Runs before any subclass constructor body, so this check happens before any socket
		// creation.
		ComponentWatcherTracker.isWatcherNull(true);
	}
	
	/**
	 * To close the specific socket port which is opened instance. 
	 *
	 */
	private void closeServerSocket(ServerSocket serverSocketObject) {
		
		try {
			if(serverSocketObject != null && !serverSocketObject.isClosed() ){
				serverSocketObject.close();
				// This nulls only the local parameter; the caller's field still refers to the
				// closed socket until it assigns the return of createServerSocket.
				serverSocketObject = null;			
			}
		}catch (IOException ioExp) {
			APMUtils.startupLogger.error("{} I/O Error when try to close server socket port  : {} ",logPrefix,ioExp);
		}		
	}

	/**
	 * To create server socket based on provided port number.
	 *
	 * @param intPort the port
	 * @return the server socket
	 */
	protected ServerSocket createServerSocket(ServerSocket serverSocketObject,int intPort,String btmOffloadServerSocketIP) {
		// Any previous socket is closed first, so retrying the same port does not fail against the
		// program's own open socket.
		closeServerSocket(serverSocketObject);
		serverSocketObject = null;
		try {
			// Creating the socket unbound and then binding allows an explicit bind address; the
			// default backlog is used.
			serverSocketObject = new ServerSocket();
			serverSocketObject.bind(new InetSocketAddress(btmOffloadServerSocketIP, intPort) );
			
			APMUtils.startupLogger.info("{} Java BTM Offload Server Socket is listening on bindIp: {} \t serverSocketPort: {} ",logPrefix,btmOffloadServerSocketIP,intPort);
			
			return serverSocketObject;
		}
		catch( IOException ioExp ) {
			System.err.println("Java BTM Offload - Unable to create agent server socket on port :"+intPort+". Port may be already in use. "+ioExp.getMessage());
			APMUtils.startupLogger.error("{} Java BTM Offload - "+"Unable to create agent server socket on port : {} \t . Port may be already in use. {} ",logPrefix,intPort,ioExp);			
		}
		catch (SecurityException sexp) {
			System.err.println("Java BTM Offload - Security Manager settings not allowing to create server socket "+ sexp.getMessage());
			APMUtils.startupLogger.error("{} Java BTM Offload - Security Manager settings not allowing to create server socket{}",logPrefix,sexp);
		}
		catch (IllegalArgumentException iExp) {						
			System.err.println("Java BTM Offload - Specified server socket port "+intPort+" is out of range or invalid "+ iExp.getMessage());
			APMUtils.startupLogger.error("{} Given agent server socket port is out of range or invalid :{} {}",logPrefix,intPort,iExp);
		}
		catch (Exception exp) {			
			System.err.println("Java BTM Offload - Unable to create server socket due to "+ exp.getMessage());
			APMUtils.startupLogger.error("{} Java BTM Offload - Unable to create server socket due to {}",logPrefix,exp);
		}
		
		return null;						
	}

	/**
	 * Sleep for a given time.
	 *
	 * @param sleepPeriod the sleep period
	 */
	protected void sleepMethod(long sleepPeriod) {		
		try {
			// An interrupt is logged and swallowed, so the retry loop goes on without waiting the
			// full period and the interrupt status is not restored.
			Thread.sleep(sleepPeriod);
		}catch (Exception exp) {
			APMUtils.startupLogger.error("{} Unable to sleep   : {}",logPrefix,exp);
		}
	}
}
