/*
 * Opens an Oracle thin JDBC connection to host on a thread that the constructor starts; done turns
 * true once the attempt ends, whether or not it succeeded, and any connection is kept in conn.
 */
package com.eg;

import java.sql.Connection;
import java.sql.DriverManager;

public class DBConnectionThread extends Thread {
   Connection conn = null;
   public boolean done = false;
   public String host = "";
   public String dbaUser = "";
   public String dbaPassword = "";


   public DBConnectionThread(String host, String dbaUser, String dbaPassword) {
      this.host = host;
      this.dbaUser = dbaUser;
      this.dbaPassword = dbaPassword;
      start();
   }

   public void run() {
      try {
          conn = DriverManager.getConnection("jdbc:oracle:thin:@" + host, dbaUser, dbaPassword);
      } catch (Exception e) {
         e.printStackTrace();
      }
      done = true;
   }
}
