/*
 * Checks from the command line whether a JDBC login succeeds. The constructor accepts exactly
 * eight arguments as flag and value pairs in the order -driver, -url, -user, -password; execute
 * loads the driver, connects, then closes, and main prints TRUE or errorMsg.
 */
package com.eg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class EgCheckDBUser {
    Connection conn= null;
    Statement stmt = null;

    String url,driver,username,password;
    String errorMsg = "";

    public boolean canContinue = false;

    public static void main(String args[]) {
        if (args.length != 8) {
            System.out.println("Please pass 8 arguments to execute ...");
            return;
        }

        EgCheckDBUser userCreate = new EgCheckDBUser(args);

        // Short-circuits, so no connection is tried when the arguments were rejected.
        boolean status = userCreate.canContinue && userCreate.execute();

        if (status)
            System.out.println("TRUE");
        else
            System.out.println(userCreate.errorMsg);
    }

    public boolean execute() {
        boolean status = false;

        try {
            if (!connect())
                status = false;
            else
                status = true;
        }  catch(Exception e) {
        }

        // Runs whether or not the connection succeeded.
        closeConnection();

        return status;
    }

    public EgCheckDBUser(String args[]) {
        if (!args[0].equals("-driver") || !args[2].equals("-url") || !args[4].equals("-user") || !args[6].equals("-password")) {
            errorMsg = "Usage java UserCreate -url <url> -driver <driver> -user <username -password <password>";
            return;
        }

        driver   = args[1];
        url      = args[3];
        username = args[5];
        password = args[7];
        canContinue = true;
    }

    void closeConnection() {
        try {
            if (stmt != null) stmt.close();
            if (conn != null) conn.close();
        } catch (Exception e) {
            errorMsg = "Error When the connection is closed ...!";
        }
    }

    public boolean connect() {
        try {
            Class.forName(driver);
            conn=DriverManager.getConnection(url,username,password);
        } catch (Exception e) {
             // Every failure, whether a missing driver class, a bad URL or a refused login, is
             // reported with this one message.
             errorMsg = "User "+username+" does not exist!";
             return false;
        }

         return true;
    }
}
