/*
 * Accepts connections on a server socket in a loop, starting a daemon thread with a
 * NodeClientSocketHandler for each connection and recording every handler in a list. Any exception
 * from accept or from setting up the new socket ends the loop. Each recorded handler is then told
 * to stop, which closes its socket, and the list is replaced with an empty one. The list is
 * touched only by run and the method it calls.
 */
package com.eg.apm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class NodeClientSocketListener implements Runnable {

	
	private ServerSocket serverSocket;
	private String logPrefix = " [ClientSocketListener] ";
	/**
	 * Raw list of handlers; entries stay after their connection ends and are cleared only in
	 * closeAllClientHandlers.
	 */
	private ArrayList handlerList = new ArrayList();
	
	public NodeClientSocketListener(ServerSocket serverSocket) {
		super();
		try {
			this.serverSocket = serverSocket;
		} catch (final Exception e) {
			APMUtils.startupLogger.error(logPrefix + "Unable to initialize ClientSocketListener object ", e);
		}
	}
	
	
	@Override
	public void run() {
		
		boolean runThis = true;
		Socket newSocket = null;
		
		while (runThis) {
				
			try {
				// establish a connection
				if(serverSocket.isClosed()) {
										
					APMUtils.startupLogger.warn(logPrefix + "NodeJS Server socket is closed :{} ", serverSocket.isClosed());
					// Clearing the flag does not skip the accept below; on a closed server socket
					// accept throws an IOException, which the IOException handler turns into the
					// end of the loop.
					runThis = false;
				}
				
				// Blocks until a client connects; a SocketTimeoutException arises only if a
				// timeout was set on the server socket.
				newSocket = serverSocket.accept();
				
				if (newSocket != null) {
					// Disables Nagle's algorithm so small replies go out without delay, and
					// enables TCP keep-alive probes on idle connections.
					newSocket.setTcpNoDelay(true);
					newSocket.setKeepAlive(true);				
					
					NodeClientSocketHandler clientHandler = new NodeClientSocketHandler(newSocket);
					Thread thread = new Thread(clientHandler);
					thread.setName("ClientSocketHandler");
					thread.setDaemon(true);
					thread.start();
					
					// Recorded after its thread has started, so the handler can be stopped later
					// during shutdown.
					handlerList.add(clientHandler);
				}
			} catch (SocketTimeoutException ste) {
				//Excecption occured. Socket is timed out
				System.err.println("Client socket connection has been timedout " + ste.getMessage());
				APMUtils.startupLogger.error(logPrefix + "Client socket connection has been timedout " , ste);
				closeClientSocket(newSocket);
				runThis = false;
				
			} catch (IOException ioe) {
				System.err.println("IO Exception while waiting for client socket connection "+ ioe.getMessage());
				APMUtils.startupLogger.error(logPrefix + "IO Exception while waiting for client socket connection", ioe);
				closeClientSocket(newSocket);
				runThis = false;
			}			
			catch (SecurityException secException) {
				System.err.println("Security Manager settings not allowing to accept client socket connection " + secException.getMessage());
				APMUtils.startupLogger.error(logPrefix + "Security Manager settings not allowing to accept client socket connection " , secException);
				closeClientSocket(newSocket);
				runThis = false;
			}
			
			catch (Exception e) {
				
				System.err.println("Unable to get client socket connection ... "+e.getMessage());
				
				APMUtils.startupLogger.error(logPrefix + "Unable to get client socket connection ... "  , e);
				closeClientSocket(newSocket);
				runThis = false;
			} 
			
		}
		
		// The loop exits only with runThis false, so handlers are closed on every exit.
		if(runThis == false){
			closeAllClientHandlers();
		}
			
	}
		
	private void closeAllClientHandlers(){
		if((handlerList != null) && (handlerList.size() > 0)){
			APMUtils.startupLogger.info("{}  Closing all Client Socket Handler ", logPrefix);					
			
			int handlerSize = handlerList.size();
			APMUtils.startupLogger.info(logPrefix + " Current handlerList size : {} , {} " , handlerSize, handlerList );
			for(int i=0; i<handlerSize; i++){
				
				NodeClientSocketHandler handler = (NodeClientSocketHandler) handlerList.get(i);
				// setRunThis(false) closes each handler's socket; for a handler whose run already
				// ended the socket field is null and nothing happens.
				handler.setRunThis(false);
				handler = null;
			}
		}
		// A fresh list drops the references to the stopped handlers.
		handlerList = new ArrayList();
	}
		
	//closing the clientSocket which was returned by the accept() method of the ServerSocket
	private void closeClientSocket(Socket newSocket) {
		// Skips a null or already closed socket, so repeated calls are harmless.
		try {
			if ((newSocket != null) && !newSocket.isClosed()) {
				newSocket.close();
				newSocket =null;
			}
		} catch (IOException ioe) {
			APMUtils.startupLogger.error("{} Exception while closing the client socket {} , {}", logPrefix, newSocket.toString(), ioe);
		}
	}

	private void sleepMethod(long millis){
		
		try {
			
			Thread.sleep(millis);
		} catch (Exception e) {
			APMUtils.startupLogger.error("{} Unable to sleep: {}",logPrefix, e);
		}
	}
}
