/*
 * Turns a MySQL, MariaDB or MySQL X JDBC URL into the server type, host, port and database name.
 * getDBInfo first runs the no-argument parseUrl, which picks the prefix, drops the query string
 * and hands the rest to the two-argument parseUrl. That second step splits off the database,
 * strips the user part, rejects multi-host forms and fills in default port and host. The state
 * they share is the inherited hostName, portNo, databaseName and isParsingFailure fields, which
 * getDBInfo reads once parsing ends.
 */
package com.eg.jtm;

import java.util.Hashtable;

/**
 * Parses MySQL and MariaDB JDBC URLs and MySQL X DevAPI URLs into host, port and database.
 */
public class MySqlDatabaseInfo extends BaseDatabaseInfo {

    /**
     * The prefixes are matched against the lower-cased URL, so they must stay lower case.
     */
    private final static String URL_PREFIX = "jdbc:mysql://";

    private final static String MYSQLX_URL_PREFIX = "jdbc:mysqlx://";

    private final static String X_DEVAPI_URL_PREFIX = "mysqlx://";

    private final static String MARIADB_URL_PREFIX = "jdbc:mariadb://";

    private final static String DEFAULT_PORT = "3306";

    private final static String MYSQLX_DEFAULT_PORT = "33060";


    public MySqlDatabaseInfo(String aJdbcUrl, String aDatabaseType) {
        super(aJdbcUrl, aDatabaseType);
    }

    /**
     * Parses again on every call and writes the inherited fields without resetting them first.
     */
    public Hashtable<String, String> getDBInfo() {
        parseUrl();
        Hashtable result = new Hashtable();

        result.put("SERVERTYPE", dbType);

        // A failed parse, or a missing host or port, reports the raw URL as the server with "-"
        // for database and port.
        if (isParsingFailure) {
            result.put("SERVERNAME", jdbcUrl);
            result.put("DATABASENAME", "-");
            result.put("PORTNUMBER", "-");
        } else if (hostName != null && portNo != null) {
            result.put("SERVERNAME", hostName);
            result.put("DATABASENAME", databaseName);
            result.put("PORTNUMBER", portNo);
        } else {
            result.put("SERVERNAME", jdbcUrl);
            result.put("DATABASENAME", "-");
            result.put("PORTNUMBER", "-");
        }

        return result;
    }

    /**
     * jdbc:mysql://[user[:password]@]host[:port]/[database][?properties]
     * jdbc:mariadb://host[:port]/[database][?properties]
     * jdbc:mysqlx://host[:port]/[database][?properties] and
     * mysqlx://host[:port]/[database][?properties] (X Protocol, default port 33060)
     */
    private void parseUrl() {

        if (jdbcUrl == null) {
            DataBaseUtils.logger.warn("[" + dbType + " - parseUrl] jdbcUrl must not be null");
            return;
        }

        try {
            // Lower-casing makes the prefix match case-insensitive, but host and database names
            // also come out in lower case.
            String jdbcLowerCaseUrl = jdbcUrl.toLowerCase();
            StringMaker stringMaker = new StringMaker(jdbcLowerCaseUrl);

            // Query parameters after '?' are dropped.
            if (jdbcLowerCaseUrl.startsWith(URL_PREFIX)) {
                parseUrl(stringMaker.after(URL_PREFIX).before("?").value().trim(), DEFAULT_PORT);
            } else if (jdbcLowerCaseUrl.startsWith(MARIADB_URL_PREFIX)) {
                parseUrl(stringMaker.after(MARIADB_URL_PREFIX).before("?").value().trim(), DEFAULT_PORT);
            } else if (jdbcLowerCaseUrl.startsWith(MYSQLX_URL_PREFIX)) {
                parseUrl(stringMaker.after(MYSQLX_URL_PREFIX).before("?").value().trim(), MYSQLX_DEFAULT_PORT);
            } else if (jdbcLowerCaseUrl.startsWith(X_DEVAPI_URL_PREFIX)) {
                parseUrl(stringMaker.after(X_DEVAPI_URL_PREFIX).before("?").value().trim(), MYSQLX_DEFAULT_PORT);
            } else {
                // No known prefix matched, so nothing is parsed.
                isParsingFailure = true;
            }

        } catch (Exception e) {
            DataBaseUtils.logger.warn("[" + dbType
                        + " - parseUrl] Exception occured while parsing JDBC Url :"
                        + jdbcUrl);
            // Any exception while slicing the URL marks a failure, not an error for the caller.
            isParsingFailure = true;
        }

        // A URL with no database part reports "-".
        if (databaseName == null) {
            databaseName = "-";
        }
        DataBaseUtils.logger.debug("[" + dbType + " -parseUrl] hostName :" + hostName
                + " portNo :"
                + portNo + " databaseName :" + databaseName);

    }

    private void parseUrl(String hostPortDbString, String defaultPort) {
        DataBaseUtils.logger.debug("[" + dbType + "  - parseUrl] hostPortDbString :"
                + hostPortDbString);
        // The split is at the first "/", so anything after it, including further slashes, becomes
        // the database name.
        int databaseIndexOf = hostPortDbString.indexOf("/");
        if (databaseIndexOf > -1) {
            String databaseString = hostPortDbString.substring(databaseIndexOf + 1);
            hostPortDbString = hostPortDbString.substring(0, databaseIndexOf);
            // "host/" with nothing after the slash leaves databaseName unset.
            if (databaseString.length() > 0) {
                databaseName = databaseString;
            }
        }

        // The user name and password in front of '@' are not reported.
        int userIndexOf = hostPortDbString.lastIndexOf("@");
        // lastIndexOf, so an "@" inside the password still leaves only the host part.
        if (userIndexOf > -1) {
            hostPortDbString = hostPortDbString.substring(userIndexOf + 1);
        }

        // A comma lists several hosts and a '=' gives hosts as key=value pairs, e.g.
        // [(address=host1:1111,priority=1),(address=host2:2222,priority=2)]. Neither is split
        // into one server, so it counts as a parse failure.
        if (hostPortDbString.indexOf(",") > -1 || hostPortDbString.indexOf("=") > -1) {
            DataBaseUtils.logger.debug("[" + dbType
                    + "  - parseUrl]. It is multi host JDBC Url");
            // The failure flag makes getDBInfo report the raw URL instead of one host.
            isParsingFailure = true;
            return;
        }

        // The inherited helper may leave hostName or portNo null; the defaults below cover that.
        assignHostNameAndPort(hostPortDbString, defaultPort);

        // "host/db" gives the default port and an empty host part gives localhost.
        if (portNo == null) {
            portNo = defaultPort;
        }
        if (hostName == null) {
            hostName = "localhost";
        }
    }

}
