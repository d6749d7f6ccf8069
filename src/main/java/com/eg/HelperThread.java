package com.eg;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tries one TCP connection to host:port. The thread starts itself from the constructor (as
 * DBConnectionThread does); callers poll done, then read status: true when the port accepted
 * the connection within timeOut ms.
 */
public class HelperThread extends Thread {
   String host;
   int port;
   int timeOut;
   public volatile boolean done = false;
   public volatile boolean status = false;

   public HelperThread(String host, int port, int timeOut) {
      this.host = host;
      this.port = port;
      this.timeOut = timeOut;
      // Daemon, so a connect still pending does not keep the JVM from exiting.
      setDaemon(true);
      start();
   }

   public void run() {
      Socket s = new Socket();
      try {
         s.connect(new InetSocketAddress(host, port), timeOut);
         status = true;
      } catch (Exception e) {
         status = false;
      } finally {
         try {
            s.close();
         } catch (Exception e) {
         }
      }
      // Set after status; both are volatile, so a caller that sees done true also sees the final
      // status.
      done = true;
   }
}
