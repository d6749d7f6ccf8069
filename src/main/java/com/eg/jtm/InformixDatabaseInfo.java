/*
 * Extracts the server host, port and database name from an Informix JDBC URL and returns them in a
 * Hashtable. getDBInfo calls parseUrl, which lowercases the URL and picks a parser by its driver
 * prefix. The parser either fills the inherited hostName, portNo, databaseName and informixServer
 * fields or sets isParsingFailure, and getDBInfo then reads those fields. For informix-sqli URLs,
 * parseConnectionUrl splits the text at the first '=' into a host part and a property string. It
 * takes what it can from the host part and reads the ifxhost, portno, database and informixserver
 * properties for whatever is still missing.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class InformixDatabaseInfo extends BaseDatabaseInfo {

    /**
     * The prefixes are lowercase because parseUrl matches them against the lowercased URL.
     */
    private static final String URL_PREFIX="jdbc:informix-sqli://";
    private static final String DIRECT_URL_PREFIX="jdbc:informix-direct://";
    private static final String WEBLOGIC_URL_PREFIX="jdbc:weblogic:informix://";
    private static final String DATADIRECT_URL_PREFIX="jdbc:datadirect:informix://";
    /**
     * These property keys are lowercase for the same reason: PropertyTokenizer is given text cut
     * from the lowercased URL.
     */
    private static final String IFXHOST= "ifxhost";
    private static final String PORTNO= "portno";
    private static final String DATABASE= "database";
    private static final String SQLH_TYPE = "sqlh_type";
    /**
     * Reads the inherited flag that parseUrl and the parsers set; getDBInfo copies it into a local
     * variable with the same name.
     */
    private boolean isParsingFailure() {
        return isParsingFailure;
    }

    public InformixDatabaseInfo(String jdbcUrl, String dbType) {
        super(jdbcUrl, dbType);
    }


    /**
     * The caller always gets SERVERTYPE, SERVERNAME, DATABASENAME and PORTNUMBER. If parsing
     * failed, or if host or port is still null, SERVERNAME holds the whole JDBC URL and the other
     * two hold '-'.
     */
    public Hashtable<String, String> getDBInfo() {
        parseUrl();//Process the JDBC URL to capture IP, port and DB details
        Hashtable<String, String> informix_DB_details = new Hashtable<String, String>();
        boolean isParsingFailure = isParsingFailure();
        informix_DB_details.put("SERVERTYPE", dbType);
        if (isParsingFailure) { //jdbcUrl was  not parsed successfully
            informix_DB_details.put("SERVERNAME", jdbcUrl);
            informix_DB_details.put("DATABASENAME", "-");
            informix_DB_details.put("PORTNUMBER", "-");
        } else {
            if (hostName != null && portNo != null) {//jdbcUrl was parsed successfully and both host IP & port are available
                informix_DB_details.put("SERVERNAME", hostName);
                informix_DB_details.put("DATABASENAME", databaseName);
                informix_DB_details.put("PORTNUMBER", portNo);
            } else {//unable to get IP and port. Hence put Dummy results.
                informix_DB_details.put("SERVERNAME", jdbcUrl);
                informix_DB_details.put("DATABASENAME", "-");
                informix_DB_details.put("PORTNUMBER", "-");
            }
        }
        return informix_DB_details;
    }

    private void parseUrl() {
        if (jdbcUrl == null) {
            DataBaseUtils.logger.warn("[" + dbType + " - parseUrl] jdbcUrl must not be null");
            return;
        }
        try {
            // Lowercasing lets the prefix and property-name checks ignore case, but it also
            // returns host and database names in lowercase.
            String lcurl = jdbcUrl.toLowerCase();
            StringMaker maker = new StringMaker(lcurl);

           // example jdbc:informix-sqli://203.0.113.10:1533/testDB:INFORMIXSERVER=myserver;user=testuser;password=<password>
            if (lcurl.startsWith(URL_PREFIX)) {
                maker.after(URL_PREFIX);
                parseConnectionUrl(maker);
            }
            // Informix JDBC direct driver.
            //Hence, like Oracle thick driver, there is no IP and port # available in JDBC URL
            else if (lcurl.startsWith(DIRECT_URL_PREFIX)) {
                DataBaseUtils.logger.info("[" + dbType + " - parseUrl] JDBC url is startswith "
                        + DIRECT_URL_PREFIX + " so, not parsing.");
                // Only isParsingFailure is set here, so getDBInfo reports the raw URL with '-'
                // placeholders.
                isParsingFailure = true;
            }
            //To capture weblogic informix URLs
            //example jdbc:weblogic:informix://<Host_name>:<host_port_#>;servername=<server_name>;informixServer=<Informix_Server>;databaseName=<DB_Name>
            else if (lcurl.startsWith(WEBLOGIC_URL_PREFIX)) {
                maker.after(WEBLOGIC_URL_PREFIX);
                // The SQL Server parser passes its default port in this argument; this one passes
                // '-'. The informixServer value then stands in for a missing database name.
                parseWeblogicConnectionUrl(maker, "-");
                if (databaseName == null)
                    databaseName = informixServer;
            }
            //To capture datadirect informix URLs
            //example jdbc:datadirect:informix://<Host_name>:<host_port_#>;servername=<server_name>;informixServer=<Informix_Server>
            else if (lcurl.startsWith(DATADIRECT_URL_PREFIX)) {
                maker.after(DATADIRECT_URL_PREFIX);
                parseWeblogicConnectionUrl(maker, "-");
                if (databaseName == null)
                    databaseName = informixServer;
            } else {//not able to parse jdbcUrl
                isParsingFailure = true;
            }

        } catch (Exception e) {
            DataBaseUtils.logger.warn("[" + dbType + " - parseUrl] Exception occured while parsing JDBC Url :" + jdbcUrl);
            // A runtime error in any of the parsers ends up here, so getDBInfo falls back to the
            // placeholder result and does not throw.
            isParsingFailure = true;
        }
        // Without this default, a successful parse with no database name would put null into a
        // Hashtable, which throws NullPointerException.
        if (databaseName == null)
            databaseName = "-";
    }

    //jdbc:informix-sqli://203.0.113.10:1533:INFORMIXSERVER=myserver;..
    // maker: 203.0.113.10:1533:INFORMIXSERVER=testServer
    private void parseConnectionUrl(StringMaker maker) {

        DataBaseUtils.logger.debug("[" + dbType + " -parseConnectionUrl] - maker :  " + maker.toString());

        String string = maker.toString();
        String propertyString = null;

        String firstString = null;
        String secondString = null;
        String fromHost = null;
        boolean bDbName = false;
        int equalIndex = string.indexOf("=");

        if (equalIndex > 0) {
            firstString = string.substring(0, equalIndex);//203.0.113.10:1533:informixserver
            secondString = string.substring(equalIndex);//=myserver;user

            DataBaseUtils.logger.debug("[" + dbType + " -parseConnectionUrl] firstString :" + firstString);
            DataBaseUtils.logger.debug("[" + dbType + " -parseConnectionUrl] secondString :" + secondString);

            int portnoIndex = firstString.lastIndexOf(":");
            if (portnoIndex > -1) {
                fromHost = firstString.substring(0, portnoIndex);//203.0.113.10:1533
                String portString = firstString.substring(portnoIndex + 1);//informixserver
                propertyString = portString + secondString;//informixserver=myserver;user=testuser
            }//fromHost and propertyString stay null if no ':' precedes the first '='

            DataBaseUtils.logger.debug("[" + dbType + " -parseConnectionUrl] fromhost :" + fromHost + "  propertyString :" + propertyString);

            //sqlh type is not supported
            if (propertyString.indexOf(SQLH_TYPE) > -1 ){
                isParsingFailure = true;
                return;
            }

            boolean portSpecified = false;
            if (fromHost != null) {
                int dbNameIndex = fromHost.indexOf("/");
                if (dbNameIndex > -1) { //db name is specified in the host part example: 203.0.113.11:1511/testdb
                    databaseName = fromHost.substring(dbNameIndex + 1);
                    bDbName = true;
                    fromHost = fromHost.substring(0, dbNameIndex);
                } else {
                    DataBaseUtils.logger.debug("[" + dbType + " -parseConnectionUrl] Database Name is not specified in the URL Part, might be available in the properties");
                }
                //IS HOSTNAME & PORTNO are specified in the URL?
                portSpecified = assignSqliHostNameAndPort(fromHost);
            }
            // Properties are read only when the database name or the host:port pair is missing
            // from the host part. When both are present, properties such as ifxhost are ignored.
            if (!bDbName || !portSpecified) {//dbname or portNo or Host IP is/are not available; need to parse properties
                DataBaseUtils.logger.debug("[" + dbType + " -parseConnectionUrl] " +
                        "Not Found all the details (hostIp, PortNo & Database). Need to parse properties !!!");
                PropertyTokenizer tokenizer = new PropertyTokenizer(propertyString.toString());
                tokenizer.parse();
                ArrayList<String> list = tokenizer.getPropertyNames();

                if (list != null && list.size() > 0) {
                    Hashtable<String, String> propertyProp = tokenizer.getAllPropertyKeyValues();
                    for (int i = 0; i < list.size(); i++) {
                        String property = list.get(i);
                        // A property that appears later overwrites a value taken from the host
                        // part, because each match assigns the shared field directly.
                        if (property.equals(IFXHOST)) {
                            hostName = propertyProp.get(property);
                        } else if (property.equals(PORTNO)) {
                            portNo = propertyProp.get(property);
                        } else if (property.equals(DATABASE)) {
                            databaseName = propertyProp.get(property);
                        }
                        else if (property.equals("informixserver")) {
                            informixServer = propertyProp.get(property);
                        }
                    }
                }
                if (databaseName == null)
                    databaseName = informixServer;

                // A '-' port keeps getDBInfo on its success branch whenever a host was found. That
                // branch still needs hostName to be non-null.
                if (portNo == null) {
                    portNo = "-";//always default port is dummy
                }
            } else {//dbname, hostIp and portNo are all specified in the URL
                DataBaseUtils.logger.debug("[" + dbType + " -parseConnectionUrl] " +
                        "Found hostIp, PortNo & Database. So, no need to parse properties !!!");
            }

            DataBaseUtils.logger.debug("[" + dbType + " - parseConnectionUrl]  hostName :" + hostName + " PORT : " + portNo + " DB : " + databaseName);
        } else {
            DataBaseUtils.logger.warn("[" + dbType + " -parseConnectionUrl] No Properties are specified in the URL " + jdbcUrl);
            isParsingFailure = true;
            return;
        }

    }

    /**
     * Returns true only when the host part holds both a host and a port. An empty string returns
     * false and leaves hostName alone. A host with no ':' sets hostName and returns false, so the
     * caller goes on to search the properties for portno.
     */
    private boolean assignSqliHostNameAndPort(String fromHost) {
        if (fromHost.length() == 0) {
            DataBaseUtils.logger.debug("[" + dbType + " -assignSqliHostNameAndPort] " +
                    "Seems hostIP & PortNo are specified in the propery");
            //dummy results will be returned by getDBInfo();
        } else {
            boolean portSpecified = false;
            if (fromHost.indexOf(":") > 0) {
                // StringTokenizer skips empty tokens, so "[::1]:33378" gives 3 tokens ("[", "1]",
                // "33378") and goes to the IPv6 branch.
                StringTokenizer ipTokenizer = new StringTokenizer(fromHost, ":");
                int count = ipTokenizer.countTokens();
                DataBaseUtils.logger.debug("[" + dbType + " -assignSqliHostNameAndPort] Count :" + count);

                if (count == 2)//IPv4
                {
                    DataBaseUtils.logger.debug("[" + dbType + " -assignSqliHostNameAndPort] Host name is specified using IPv4 :" + fromHost);
                    hostName = ipTokenizer.nextToken();//hostname
                    portNo = ipTokenizer.nextToken();
                    portSpecified = true;
                } else if (count > 2)//IPv6 is specified
                {//Very rare; except for localhost IPv6 connections

                    DataBaseUtils.logger.debug("[" + dbType + " -assignSqliHostNameAndPort] Host name is specified using IPv6 :" + fromHost);
                    // The loop leaves the last token, the port, in portNo.
                    for (int i = 0; i < count; i++) {
                        portNo = ipTokenizer.nextToken();
                    }
                    // For "[::1]:33378", lastIndexOf("33378") is 6, so substring(0, 5) returns
                    // "[::1]" without the separating colon.
                    hostName = fromHost.substring(0, (fromHost.lastIndexOf(portNo) - 1));//port 33378 is stripped from [::1]:33378
                    if ((portNo != null && portNo.length() > 0) && (hostName != null && hostName.length() > 0)) {
                        portSpecified = true;
                    }
                }
            }//Only Host IP is specified in fromHost
            else {
                hostName = fromHost;
            }
            return portSpecified;
        }
        return false;
    }

    /**
     * Parses a sample URL and prints the resulting table.
     */
    public static void main(String[] args) {
        String jdbcUrl="jdbc:informix-sqli://203.0.113.10:1533/testDB:INFORMIXSERVER=myserver;user=testuser;password=<password>";
        // Each assignment replaces the one before, so only the IPv6 URL reaches the constructor.
        jdbcUrl="jdbc:informix-sqli://203.0.113.10:1533:INFORMIXSERVER=myserver;user=testuser;password=<password>;";

        // Below url uses an IPv6 loopback host
        jdbcUrl="jdbc:informix-sqli://[::1]:33378/stores_demo:IFXHOST=lo_informix1210;DELIMIDENT=Y";


        // Traced through the parser, the IPv6 URL yields SERVERNAME "[::1]", PORTNUMBER "33378"
        // and DATABASENAME "stores_demo"; the ifxhost property is never read because the host part
        // already supplies all three.
        InformixDatabaseInfo infodbinfo = new InformixDatabaseInfo(jdbcUrl,"Informix_server");
        Hashtable<String, String> resulttab = infodbinfo.getDBInfo();
        System.out.println(" Result :"+ resulttab);


        System.out.println(" jdbcUrl :"+ jdbcUrl);

    }

}
