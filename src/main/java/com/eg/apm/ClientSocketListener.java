/*
 * Accepts connections on the given server socket in a loop, enabling TCP_NODELAY and keep-alive on
 * each accepted socket. It hands each one to a ClientSocketHandler running on its own daemon
 * thread. Listening stops at the first exception of any kind, or when the server socket is found
 * closed; it is never restarted here.
 */
package com.eg.apm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class ClientSocketListener implements Runnable {

	private ServerSocket serverSocket = null;
	private final String logPrefix = " [" + this.getClass().getName() + "] ";

	public ClientSocketListener(final ServerSocket serverSocket) {
		try {
			this.serverSocket = serverSocket;

		} catch (final Exception e) {
			APMUtils.startupLogger.error(" {} Unable to initialize ClientSocketListener object {}", logPrefix, e);
		}
	}

	@Override
	public void run() {

		Socket clientSocket = null;
		boolean listening = true;
		while (listening) {

			try {
				// A closed server socket ends the loop instead of calling accept on it.
				if (serverSocket.isClosed()) {
					APMUtils.startupLogger.warn("{} Server socket is closed :{} ", logPrefix, serverSocket.isClosed());
					clientSocket = null;
				} else
					clientSocket = serverSocket.accept();

				if (null == clientSocket) {
					listening = false;
				} else {
					clientSocket.setTcpNoDelay(true);
					clientSocket.setKeepAlive(true);
					final ClientSocketHandler clientSocketHandler = new ClientSocketHandler(clientSocket);
					final Thread clientSocketHandlerThread = new Thread(clientSocketHandler);
					clientSocketHandlerThread.setName("Client Socket Handler");
					// Daemon threads, so open client connections do not keep the JVM running.
					clientSocketHandlerThread.setDaemon(true);
					clientSocketHandlerThread.start();
					// Cleared once the handler owns the socket, so a later exception here does not
					// close it.
					clientSocket = null;
				}
			} catch (final SocketTimeoutException e) {
				// Every catch ends listening for good. A timeout occurs only if the server socket
				// has an accept timeout set.
				System.err.println("Client socket connection has been timedout " + e.getMessage());
				APMUtils.startupLogger.error("{} Client socket connection has been timedout {} ", logPrefix, e);
				listening = false;
				closeClientSocket(clientSocket);
			} catch (final IOException e) {
				System.err.println("IO Exception while waiting for client socket connection " + e.getMessage());
				APMUtils.startupLogger.error("{} IO Exception while waiting for client socket connection {} ", logPrefix, e);
				listening = false;
				closeClientSocket(clientSocket);
			} catch (final SecurityException e) {
				System.err.println("Security Manager settings not allowing to accept client socket connection " + e.getMessage());
				APMUtils.startupLogger.error("{} Security Manager settings not allowing to accept client socket connection {} ", logPrefix, e);
				listening = false;
				closeClientSocket(clientSocket);
			} catch (final Exception e) {
				System.err.println("Unable to get client socket connection ... " + e.getMessage());
				APMUtils.startupLogger.error("{} nable to get client socket connection ... {} ", logPrefix, e);
				listening = false;
				closeClientSocket(clientSocket);
			}
		}

	}

	private void closeClientSocket(Socket clientSocket) {
		try {
			if ( (null != clientSocket)  && !clientSocket.isClosed())
			{
				clientSocket.close();
				// Assigning null affects only this parameter, not the caller's variable.
				clientSocket = null;
			}
		} catch (final IOException e) {
			APMUtils.startupLogger.error("{} Exception while closing the client socket {} {} ", logPrefix, clientSocket.toString(), e);
		}
	}

}
