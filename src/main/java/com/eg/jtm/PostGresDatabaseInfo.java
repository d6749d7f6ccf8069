/*
 * Turns a PostgreSQL JDBC URL into the same four-entry table used for other databases. getDBInfo
 * first calls parseUrl, which picks a branch by URL prefix and fills the inherited hostName,
 * portNo, databaseName and isParsingFailure fields. Standard URLs go to the string overload,
 * WebLogic and DataDirect URLs go to the inherited connection-string helper, and the short
 * "jdbc:postgresql:database" form maps to localhost on the default port. When parsing fails, or
 * when no host or port was found, the whole URL is reported as SERVERNAME with "-" for the rest.
 */
package com.eg.jtm;

import java.util.Hashtable;

public class PostGresDatabaseInfo extends BaseDatabaseInfo {

    /**
     * This prefix also matches URL_PREFIX, so parseUrl must test it last, or every "//" URL would
     * be read as a database name.
     */
    private final static String SPL_URL_PREFIX = "jdbc:postgresql:";

    private final static String URL_PREFIX = "jdbc:postgresql://";

    private final static String WEBLOGIC_URL_PREFIX = "jdbc:weblogic:postgresql://";

    private final static String DATADIRECT_URL_PREFIX = "jdbc:datadirect:postgresql://";

    private final static String DEFAULT_PORT = "5432";


    public PostGresDatabaseInfo(String aJdbcUrl, String aDatabaseType) {
        super(aJdbcUrl, aDatabaseType);
    }

    public Hashtable<String, String> getDBInfo() {
        parseUrl();
        Hashtable result = new Hashtable();

        result.put("SERVERTYPE", dbType);

        // The last branch also covers a null URL, since parseUrl then returns without setting
        // hostName or portNo.
        if (isParsingFailure) {
            result.put("SERVERNAME", jdbcUrl);
            result.put("DATABASENAME", "-");
            result.put("PORTNUMBER", "-");
        } else if (hostName != null && portNo != null) {

            result.put("SERVERTYPE", dbType);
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
     * jdbc:postgresql:database
     * jdbc:postgresql:/ (PostgreSQL chooses the database name which defaults to the username)
     * jdbc:postgresql://host/database
     * jdbc:postgresql://host/
     * jdbc:postgresql://host:port/database 
     * 
     */
    private void parseUrl() {

        if (jdbcUrl == null) {
            DataBaseUtils.logger.warn("[" + dbType + " - parseUrl] jdbcUrl must not be null");
            return;
        }

        // Any exception raised while parsing, including from the inherited helpers, marks a parse
        // failure instead of propagating.
        try {
            String jdbcLowerCaseUrl = jdbcUrl.toLowerCase();
            StringMaker stringMaker = new StringMaker(jdbcLowerCaseUrl);

            // The query part is dropped first, so "myhost:2244/pSqlDb?ssl=true" becomes
            // "myhost:2244/pSqlDb".
            if (jdbcLowerCaseUrl.startsWith(URL_PREFIX)) {
                parseUrl(stringMaker.after(URL_PREFIX).before(
                        "?").value().trim());
            } else if (jdbcLowerCaseUrl.startsWith(WEBLOGIC_URL_PREFIX)) {
                stringMaker.after(WEBLOGIC_URL_PREFIX);
                parseWeblogicConnectionUrl(stringMaker, DEFAULT_PORT);
            } else if (jdbcLowerCaseUrl.startsWith(DATADIRECT_URL_PREFIX)) {
                stringMaker.after(DATADIRECT_URL_PREFIX);
                parseWeblogicConnectionUrl(stringMaker, DEFAULT_PORT);
            } else if (jdbcLowerCaseUrl.startsWith(SPL_URL_PREFIX)) {
                String dbString = stringMaker.after(SPL_URL_PREFIX)
                        .before("?").value()
                        .trim();
                if (dbString != null && dbString.length() > 0) {
                    if (dbString.equals("/")) {
                        databaseName = "-";
                    } else {
                        databaseName = dbString;
                    }
                } else {
                    databaseName = "-";
                }
                hostName = "localhost";
                portNo = DEFAULT_PORT;
            } else {
                // Any other prefix is not understood, so the whole URL is reported.
                isParsingFailure = true;
            }

        } catch (Exception e) {
            DataBaseUtils.logger.warn("[" + dbType
                        + " - parseUrl] Exception occured while parsing JDBC Url :"
                        + jdbcUrl);
            isParsingFailure = true;
        }

        // Keeps DATABASENAME from being null whenever parseUrl ran on a non-null URL, for example
        // after a helper found no database.
        if (databaseName == null) {
            databaseName = "-";
        }
        DataBaseUtils.logger.debug("[" + dbType + " -parseUrl] hostName :" + hostName
                + " portNo :"
                + portNo + " databaseName :" + databaseName);

    }

    private void parseUrl(String hostPortDbString) {
        DataBaseUtils.logger.debug("[" + dbType + "  - parseUrl] hostPortDbString :"
                + hostPortDbString);
        // The first '/' splits host from database. For example, "myhost:2244/pSqlDb" gives
        // "pSqlDb", while "myhost/" gives "-".
        int databaseIndexOf = hostPortDbString
                .indexOf("/");
        if (databaseIndexOf > 0) {
            String databaseString = hostPortDbString
                    .substring(databaseIndexOf + 1);
            hostPortDbString = hostPortDbString.substring(0, databaseIndexOf);
            DataBaseUtils.logger.debug("[" + dbType + "  - parseUrl] databaseString :"
                    + databaseString);
            if (databaseString != null && databaseString.length() > 0) {
                databaseName = databaseString;
            } else {
                databaseName = "-";
            }
        }

        if (hostPortDbString != null) {
            int commaIndexOf = hostPortDbString
                    .indexOf(",");
            // A comma past the first character means several hosts, for example "h1:5432,h2:5432".
            // This is not split, so the URL is reported whole.
            if (commaIndexOf > 0) {
                DataBaseUtils.logger.debug("[" + dbType
                        + "  - parseUrl]. It is cluster JDBC Url");

                isParsingFailure = true;
            } else {
                // The host[:port] text goes to the inherited helper, with 5432 as the default
                // port.
                assignHostNameAndPort(hostPortDbString, DEFAULT_PORT);
            }
        }
        // These defaults are also applied on the multi-host path, but there isParsingFailure makes
        // getDBInfo ignore them.
        if (portNo == null) {
            portNo = DEFAULT_PORT;
        }
        if (hostName == null) {
            hostName = "localhost";
        }

    }

    /**
     * Each assignment overwrites the previous one, so only the DataDirect URL is parsed.
     */
    public static void main(String[] args) {
        String url = "jdbc:postgresql:database";
        url = "jdbc:postgresql:database?user=fred&password=secret&ssl=true";
        url = "jdbc:postgresql://myhost/pSqlDb";
        url = "jdbc:postgresql://myhost/";
        url = "jdbc:postgresql://myhost:2244/pSqlDb";
        url = "jdbc:postgresql://myhost:2244/?user=fred&password=secret&ssl=true";
        url = "jdbc:datadirect:postgresql://server1:5433;DatabaseName=TEST;User=test;Password=secret;AlternateServers=(server2:5432;DatabaseName=TEST2,server3:5432;DatabaseName=TEST3)";
        PostGresDatabaseInfo postgreDatabaseInfo = new PostGresDatabaseInfo(
                url, "PostGres");
        Hashtable result = postgreDatabaseInfo.getDBInfo();
        System.out.println(" result :" + result);
    }

}
