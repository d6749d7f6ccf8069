package com.eg.apm;

import com.eg.org.slf4j.Logger;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * @class           : ResponseSender
 * @description     : This class handles all query response which is meant to be sent
 *                    to the user/client server.
 */
public class ResponseSender implements Runnable
{
    private String    message;
    private Socket    clientSocket;
    private Logger    logger    = APMUtils.startupLogger;
    private String    logPrefix = " [" + getClass().getName() + "] ";

    /**
     * @constructor     : ResponseSender
     * @description     : Constructor
     * 
     * @param clientSocket 
     *              Socket to through which communication between agent and client server is taking place
     * @param message
     *              JSON formatted string message, which has to be sent to the client server as response
     */
    public ResponseSender(Socket clientSocket, String message)
    {
        this.clientSocket = clientSocket;
        this.message = message;
    }

    /**
     * @method          : run
     * @description     : Send the message to the client server.
     * 
     */
    @Override
    public void run()
    {
        // The writer has no auto-flush, so the explicit flush after println sends the data. It is
        // null when the stream could not be opened, and then println throws into the catch below.
        PrintWriter pw = getPrintWriter(false);
        try
        {
            // Null, empty and the literal text "null" all mean there is nothing to send, so the
            // socket is left untouched.
            if(message == null || message.equals("null") || message.equals(""))
            {
                return;
            }
            // The socket is not closed here; whoever owns it closes it.
            pw.println(message);
            pw.flush();
            logger.warn("{} Agent sent message [{}] to {}:{}", new Object[]{logPrefix,message,clientSocket.getInetAddress(), clientSocket.getPort()});
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("{} Exception in sendResponseToClientSocketConnection() while sending response to client socket  : {}",logPrefix, e);
        }
    }

    /**
     * @method          : getPrintWriter
     * @description     : Returns a printWriter that points to the outputStream of the socket
     * 
     * @param autoFlush 
     *              Should autoflush of written data be enabled or not
     * @return PrintWriter
     *              A PrintWriter that points to the outputStream of the socket
     */
    private PrintWriter getPrintWriter(boolean autoFlush)
    {
        PrintWriter pw = null;
        try
        {
            pw = new PrintWriter(clientSocket.getOutputStream(), autoFlush);
        }
        catch (Exception e)
        {
            logger.error("{} Exception in getPrintWriter()  : {} ", logPrefix,e);
        }

        return pw;
    }
}
