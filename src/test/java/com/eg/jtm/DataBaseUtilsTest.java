/*
 * Passes JDBC URLs of several vendors to DataBaseUtils.getDBInfo, with null second and third
 * arguments, and compares four keys of the returned Hashtable with a table of expected values. A
 * truncated Oracle DESCRIPTION URL checks the fallback values.
 */
package com.eg.jtm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class DataBaseUtilsTest {

    // url, SERVERTYPE, SERVERNAME, DATABASENAME, PORTNUMBER
    private static final String[][] URLS = {
        {"jdbc:oracle:thin:@dbhost:1521:ORCL", "Oracle_server", "dbhost", "orcl", "1521"},
        {"jdbc:oracle:thin:@//dbhost:1522/sales.example.com", "Oracle_server", "dbhost", "sales.example.com", "1522"},
        {"jdbc:oracle:thin:@(DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = ora1)(PORT = 1521)) "
                + "(ADDRESS = (PROTOCOL = TCP)(HOST = ora2)(PORT = 1522))(CONNECT_DATA = (SERVICE_NAME = REPORTER)))",
                "Oracle_cluster_service", "ora1:1521,ora2:1522", "REPORTER", "-"},
        {"jdbc:sqlserver://sqlhost\\SQLEXPRESS;databaseName=Payroll", "MS_sql_server", "sqlhost", "payroll", "sqlexpress"},
        {"jdbc:postgresql://pghost:5433/inventory?ssl=true", "PostGres", "pghost", "inventory", "5433"},
        {"jdbc:db2://db2host/SAMPLE", "IBM_Db2_server", "db2host", "sample", "50000"},
        {"jdbc:mysql://user:pw@myhost:3307/sales?useSSL=false", "MySql_server", "myhost", "sales", "3307"},
        {"jdbc:sap://hanahost/?instanceNumber=01&databaseName=tdb1", "SAP_HANA", "hanahost", "tdb1", "30115"},
        {"jdbc:jtds:sybase://sybhost/pubs2", "SybaseDb_Server", "sybhost", "pubs2", "7100"},
        // neither a database nor an informixserver: the name defaults to "-"
        {"jdbc:informix-sqli://ifxhost:1526:user=u", "Informix_server", "ifxhost", "-", "1526"},
    };

    @Test
    void parsesEachVendorsUrl() {
        for (String[] row : URLS) {
            // The expected rows show the rules. Database names come back lower-cased. A SQL Server
            // instance name lands in PORTNUMBER. An Oracle DESCRIPTION yields its host:port pairs
            // joined by commas and port "-". A URL with no port takes a vendor default, such as
            // 50000 for DB2 and 7100 for Sybase, and HANA expects 30115 for instanceNumber 01.
            Hashtable<String, String> info = DataBaseUtils.getDBInfo(row[0], null, null);
            // Each row's URL is the assertion message, so a failure names the URL.
            assertEquals(row[1], info.get("SERVERTYPE"), row[0]);
            assertEquals(row[2], info.get("SERVERNAME"), row[0]);
            assertEquals(row[3], info.get("DATABASENAME"), row[0]);
            assertEquals(row[4], info.get("PORTNUMBER"), row[0]);
        }
    }

    @Test
    void malformedUrlFallsBackToUnknown() {
        // The DESCRIPTION lacks its closing parentheses, so nothing is parsed: the type becomes
        // UNKNOWN, the whole URL stands as the server name, and name and port default to "-".
        String url = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=h1)(PORT=1521)";
        Hashtable<String, String> info = DataBaseUtils.getDBInfo(url, null, null);
        assertEquals("UNKNOWN", info.get("SERVERTYPE"));
        assertEquals(url, info.get("SERVERNAME"));
        assertEquals("-", info.get("DATABASENAME"));
        assertEquals("-", info.get("PORTNUMBER"));
    }
}
