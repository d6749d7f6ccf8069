package com.eg.jtm;

import java.util.Hashtable;

/**
 * A per-vendor JDBC URL parser. getDBInfo returns SERVERTYPE, SERVERNAME, DATABASENAME and
 * PORTNUMBER for the URL the parser was built with.
 */
public interface DatabaseInfo {

    /**
     * MySqlDatabaseInfo fills all four keys, using "-" for a part it cannot find.
     */
    public Hashtable<String, String> getDBInfo();

}
