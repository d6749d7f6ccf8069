/*
 * Extracts host, port and database name from Sybase JDBC URLs for getDBInfo, choosing a parser by
 * the URL prefix. jTDS URLs go to parseJtdsUrl, which splits host[:port][/db] and reads a
 * databasename property through PropertyTokenizer in its ';' mode. WebLogic and DataDirect URLs go
 * to the inherited parseWeblogicConnectionUrl, and unrecognised prefixes mark the parse as failed.
 * Results go into inherited fields, and getDBInfo falls back to the raw URL with '-' placeholders
 * when parsing failed or host or port is missing.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.Hashtable;

public class SybaseDatabaseInfo extends BaseDatabaseInfo {

    private static final String URL_PREFIX = "jdbc:sybase:Tds:";
    private static final String JTDS_URL_PREFIX = "jdbc:jtds:sybase://";
    private static final String WEBLOGIC_URL_PREFIX = "jdbc:weblogic:sybase://";
    private static final String DATADIRECT_URL_PREFIX = "jdbc:datadirect:sybase://";
    private static final String DEFAULT_PORT = "5000";
    /**
     * Port applied to jTDS URLs that give none; the WebLogic and DataDirect paths receive
     * DEFAULT_PORT.
     */
    private static final String TDS_DEFAULT_PORT = "7100"; 
    /**
     * Server type for the fallback entries, in place of the caller's dbType.
     */
    private static final String SYBASE="Sybase";

    public SybaseDatabaseInfo(String jdbcUrl, String dbType) {
        super(jdbcUrl, dbType);
    }

    /**
     * Both fallback branches report the fixed type "Sybase"; only the success branch uses dbType.
     */
    @Override
    public Hashtable<String, String> getDBInfo() {

        parseUrl();
        Hashtable hostInfoMap = new Hashtable();
        if (isParsingFailure) {
            hostInfoMap.put("SERVERTYPE", SYBASE);
            hostInfoMap.put("SERVERNAME", jdbcUrl);
            hostInfoMap.put("DATABASENAME", "-");
            hostInfoMap.put("PORTNUMBER", "-");            
        } else if((hostName!=null && portNo!=null)){
            hostInfoMap.put("SERVERTYPE", dbType);
            hostInfoMap.put("SERVERNAME", hostName);
            hostInfoMap.put("DATABASENAME", databaseName);
            hostInfoMap.put("PORTNUMBER", portNo);
        } else {
            hostInfoMap.put("SERVERTYPE", SYBASE);
            hostInfoMap.put("SERVERNAME", jdbcUrl);
            hostInfoMap.put("DATABASENAME", "-");
            hostInfoMap.put("PORTNUMBER", "-");
        }

        return hostInfoMap;
    }


    private void parseUrl() {

        if (jdbcUrl == null) {
            DataBaseUtils.logger.warn("[" + dbType + " - parseUrl] jdbcUrl must not be null");
            return;
        }
        try {
            // Lower-casing lets the prefix and property keys match in any case, and the host and
            // database names come back in lower case.
            String lowerCaseUrl = jdbcUrl.toLowerCase();
            StringMaker url = new StringMaker(lowerCaseUrl);
            if (lowerCaseUrl.startsWith(URL_PREFIX)) {
                // Native Sybase JDBC Driver
                this.isParsingFailure = true;
            } else if (lowerCaseUrl.startsWith(JTDS_URL_PREFIX)) {
                url.after(JTDS_URL_PREFIX);
                parseJtdsUrl(url, TDS_DEFAULT_PORT);
            } else if (lowerCaseUrl.startsWith(WEBLOGIC_URL_PREFIX)) {
                url.after(WEBLOGIC_URL_PREFIX);
                parseWeblogicConnectionUrl(url, DEFAULT_PORT);
            }  else if (lowerCaseUrl.startsWith(DATADIRECT_URL_PREFIX)) {
                url.after(DATADIRECT_URL_PREFIX);
                parseWeblogicConnectionUrl(url, DEFAULT_PORT);
            } else {
                this.isParsingFailure = true;
            }
        } catch (Exception ex) {
            DataBaseUtils.logger.warn("[" + dbType + " - parseUrl] Exception occured while parsing JDBC Url :" + jdbcUrl);
            this.isParsingFailure = true;
        }

        if (this.databaseName == null) {
            this.databaseName = "-";
        }

        DataBaseUtils.logger.debug("[" + dbType + " -parseUrl] hostName :" + hostName + " portNo :" + portNo + " databaseName :" + databaseName);
    }

    /**
     * Takes the part before the first ';' as the host section, and the rest as properties for
     * PropertyTokenizer.parse(). A databasename property is read after the path, so it overrides a
     * database given after '/'. A missing port becomes defaultPort and a missing host becomes
     * localhost.
     */
    private void parseJtdsUrl(StringMaker url, String defaultPort) {

        String hostPortDbString = url.after("//").before(';').value();
        String propertyString = url.next().value();
        DataBaseUtils.logger.debug("[" + dbType + " - parseJtdsUrl] hostAndPortAndDataBaseString : " + hostPortDbString + "  maker :" + url + " PropertyString :" + propertyString);
        int portidx = -1;

        String hostAndPort = null;
        // The first '/' splits host from database: "neptune.acme.com:7100/test" gives
        // "neptune.acme.com:7100" and "test".
        int dbIdx = hostPortDbString.indexOf('/');
        if (dbIdx != -1) {
            hostAndPort = hostPortDbString.substring(0, dbIdx);
            databaseName = hostPortDbString.substring(dbIdx + 1, hostPortDbString.length());
        } else{
            hostAndPort = hostPortDbString;
        }
        if (hostAndPort != null && hostAndPort.length() > 0) {
            assignHostNameAndPort(hostAndPort, TDS_DEFAULT_PORT);
        }

        // A property string of one character or less is skipped, since it cannot hold a name=value
        // pair.
        if (propertyString != null && propertyString.length() > 1) {
            PropertyTokenizer tokens = new PropertyTokenizer(propertyString);
            tokens.parse();
            ArrayList<String> propertyList = tokens.getPropertyNames();
            if(propertyList!=null && propertyList.size()>0) {
                Hashtable<String, String> propertyKeyValue=tokens.getAllPropertyKeyValues();
                String key=null;
                    for(int i=0;i<propertyList.size();i++){
                    key=propertyList.get(i);  
                        // Compared in lower case because the whole URL was lower-cased.
                        if(key.equals("databasename")) {
                            databaseName=propertyKeyValue.get(key);
                        }
                    }
            }
        }

        // Defaults are filled only after the host section and the properties have both been read.
        if (this.portNo == null) {
            this.portNo = defaultPort;
        }

        if (hostName == null) {
            hostName = "localhost";
        }

    }


    /**
     * Each assignment replaces the previous URL, so only the last one, a bracketed IPv6 host, is
     * parsed.
     */
    public static void main(String[] args) {

          String jdbcUrl = "jdbc:jtds:sybase://neptune.acme.com:7100/test";
          jdbcUrl = "jdbc:jtds:sybase://neptune.acme.com/test";
          jdbcUrl = "jdbc:jtds:sybase://[::1]/SAMPLE";
          SybaseDatabaseInfo cls = new SybaseDatabaseInfo(jdbcUrl, "SybaseDb_Server");
          Hashtable result = cls.getDBInfo();
          System.out.println(" result :"+result);
      }

}
