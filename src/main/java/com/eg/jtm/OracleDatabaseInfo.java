/*
 * Turns an Oracle JDBC URL into a table with four entries: SERVERTYPE, SERVERNAME, DATABASENAME
 * and PORTNUMBER. getDBInfo first runs parseUrl, which fills the inherited hostName, portNo,
 * databaseName and isParsingFailure fields, and for descriptor URLs also the host list; it then
 * reads those fields back, putting "-" or the raw URL in place of any value still null. Simple
 * thin-style URLs, bracketed IPv6 hosts, Net descriptors in parentheses and DataDirect URLs each
 * take their own parsing path. A descriptor that lists several addresses is reported as a cluster,
 * with all host:port pairs joined in SERVERNAME.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class OracleDatabaseInfo extends com.eg.jtm.BaseDatabaseInfo {

    // constants
    private final static String URL_PREFIX = "jdbc:oracle:";

    /**
     * Like URL_PREFIX, this is tested against the lowercased URL, so it must stay in lowercase.
     */
    private final static String DATADIRECT_URL_PREFIX = "jdbc:datadirect:oracle://";

    /**
     * Set only when the text after '@' opens with '('. Together with more than one remaining
     * address, it switches SERVERTYPE to "Oracle_cluster_service".
     */
    private boolean isUrlRAC = false;

    /**
     * Used when a simple URL, an IPv6 URL or a descriptor address gives no port.
     */
    private final static String DEFAULT_PORT = "1521";

    /**
     * Holds one map per descriptor ADDRESS, with keys "host" and "port". It is created only in
     * parseNetConnectionUrl, and a single entry is folded back into hostName and portNo, so after
     * parsing a non-null list has at least two entries.
     */
    private List<HashMap<String, String>> hostList = null;

    public OracleDatabaseInfo(String aJdbcUrl, String aDataBaseType) {
         super(aJdbcUrl, aDataBaseType);
    }

    public Hashtable<String, String> getDBInfo() {

        // parseUrl must run before the getters below, since they only read fields it sets.
        parseUrl();
        Hashtable hashtable = new Hashtable();


        // On failure the whole URL stands in for SERVERNAME, because no host could be split out.
        boolean isParsingFailure = isParsingFailure();
        // Read after parsing, because the cluster type depends on isUrlRAC and the host list that
        // parseUrl fills.
        String dataBaseType = getDataBaseType();

        if (isParsingFailure) {
            hashtable.put("SERVERTYPE", dataBaseType);
            hashtable.put("SERVERNAME", jdbcUrl);
            hashtable.put("DATABASENAME", "-");
            hashtable.put("PORTNUMBER", "-");
        } else {
            String databaseName = getDataBaseName();
            String hostName = getHostName();
            String portNo = getPortNo();
            String hostListStr = null;

            List hostList = getHostList();
            // Joins entries as "host:port,", filling missing ports with 1521. For example, hosts
            // oraclehost1 and oraclehost2 on 1521 give "oraclehost1:1521,oraclehost2:1521,", and
            // the trailing comma is then cut.
            if (hostList != null) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < hostList.size(); i++) {
                    HashMap hostDesc = (HashMap) hostList.get(i);
                    String host = (String) hostDesc.get("host");
                    String port = (String) hostDesc.get("port");
                    if (port == null) {
                        port = DEFAULT_PORT;
                    }
                    sb.append(host).append(":").append(port).append(",");
                }

                hostListStr = sb.toString();

                if (hostListStr.endsWith(",")) {
                    hostListStr = hostListStr.substring(0, hostListStr
                            .lastIndexOf(","));
                }

            }

            if (databaseName == null) {
                databaseName = "-";
            }

            if (hostName == null) {
                // hostName stays null when no known prefix matched, so SERVERNAME falls back to
                // the full URL. A null URL gives "-".
                hostName = jdbcUrl != null ? jdbcUrl : "-";
            }

            if (portNo == null) {
                portNo = "-";
            }

            hashtable.put("SERVERTYPE", dataBaseType);
            hashtable.put("DATABASENAME", databaseName);
            // For a multi-host descriptor, the joined list replaces the single host name.
            if (hostList != null) {
                hashtable.put("SERVERNAME", hostListStr);
            }
            else {
                hashtable.put("SERVERNAME", hostName);
            }
            hashtable.put("PORTNUMBER", portNo);

        }

        return hashtable;
    }

    private String getHostName() {
        return hostName;
    }

    private String getDataBaseType() {
        String returnStr = null;
        // A cluster needs both the descriptor form and two or more addresses. Otherwise the type
        // given to the constructor is reported.
        if (isUrlRAC && hostList != null && hostList.size() > 1) {
            returnStr = "Oracle_cluster_service";
        } else {
            returnStr = dbType;
        }
        return returnStr;
    }

    private String getDataBaseName() {
        return databaseName;
    }

    private String getJdbcUrl() {
        return jdbcUrl;
    }

    private String getPortNo() {
        return portNo;
    }

    /**
     * True only when the host list holds more than one address.
     */
    private boolean isCluterType() {
        boolean isClusterType = false;
        if (hostList != null && hostList.size() > 1) {
            isClusterType = true;
        }
        return isClusterType;
    }

    private boolean isParsingFailure() {
        return isParsingFailure;
    }

    private List<HashMap<String, String>> getHostList() {
        return hostList;
    }

    private void parseUrl() {
        if (jdbcUrl == null) {
            DataBaseUtils.logger.warn("[" + dbType + " - parseUrl] jdbcUrl must not be null");
            return;
        }

        // Lowercasing makes the prefix checks case-insensitive. It also means hosts and database
        // names from simple URLs come out in lowercase, so "ORCL" is reported as "orcl".
        String jdbcLowerCaseUrl = jdbcUrl.toLowerCase();
 
        StringMaker stringMaker = new StringMaker(jdbcLowerCaseUrl);

        if (jdbcLowerCaseUrl.startsWith(URL_PREFIX)) {
            // The chain skips the prefix and the driver type (such as "thin:"), and what follows
            // '@' becomes the description that is parsed.
            stringMaker.after(URL_PREFIX).after(":");
            String value = stringMaker.after('@').value().trim();

            DataBaseUtils.logger.debug("[" + dbType + " - parseUrl] description :" + value);

            // Descriptor form. parseNetConnectionUrl parses the full original jdbcUrl, not this
            // trimmed value.
            if (value.startsWith("(")) {
                isUrlRAC = true;
                parseNetConnectionUrl();
            } else {
                parseSimpleUrl(value);
            }

        } else if (jdbcLowerCaseUrl.startsWith(DATADIRECT_URL_PREFIX)) {
            stringMaker.after(DATADIRECT_URL_PREFIX);
            // The literal "1521" equals DEFAULT_PORT and serves as the default port for the shared
            // helper.
            parseWeblogicConnectionUrl(stringMaker, "1521");
            // DATABASENAME becomes "-" when the helper found no service name.
            if (databaseName == null) {
               databaseName = "-";
            }
        }

    }

    /**
     *  jdbc:oracle:<drivertype>:@<database> where <database> 
     ** <database> := //<host>:<port>/<service> or
     ** (DESCRIPTION=(CONNECT_DATA=(SERVICE_NAME=<service>)))
     *
     * jdbc:oracle:<drivertype>:@<database> where <database> := <tnsname> or
     * <database> := (DESCRIPTION= (ADDRESS=(PROTOCOL=tcp)(HOST=host1)
     * (PORT=1521)) (ADDRESS=(PROTOCOL=tcp)(HOST=host2) (PORT=1521))
     * (LOAD_BALANCE=yes)(CONNECT_DATA=(SERVICE_NAME=OracleService)))
     * 
     * multic server URL's [((ADDRESS=(HOST=a) ...) (ADDRESS=(HOST=b) ...))]
     * 
     * 
     */
    private void parseSimpleUrl(String aDescriptionStr) {
        DataBaseUtils.logger.debug("[" + dbType + " - parseSimpleUrl]- sourceString :"
                + aDescriptionStr);

        // A bracketed IPv6 host, as in "[::1]:1521:orcl", goes to parseIPv6Url.
        if (aDescriptionStr.startsWith("[")) {
            parseIPv6Url(aDescriptionStr);
            return;
        }

        // Three slashes mean no host. For example, "///orcl" gives localhost, port 1521 and
        // database "orcl".
        if (aDescriptionStr.startsWith("///")) {
            hostName = "localhost";
            portNo = DEFAULT_PORT;
            databaseName = aDescriptionStr.substring(3);

            DataBaseUtils.logger.debug("[" + dbType + " - parseSimpleUrl]-  hostName :"
                    + hostName + "  " + portNo + "  " + databaseName);

            return;
        } else if (aDescriptionStr.startsWith("//")) {
            // Drops the "//" so that "//db1:1522/orcl" becomes "db1:1522/orcl".
            aDescriptionStr = aDescriptionStr.substring(2);
            if (aDescriptionStr.startsWith("[")) {
                parseIPv6Url(aDescriptionStr);
                return;
            }
        } else {
            // jdbc:oracle:thin:@a=b;c=d;e=f
            int firstIndexOf = aDescriptionStr
                    .indexOf("//");
            // An '=' past the first character, or a "//" found beyond position 2, marks a
            // key=value or other unsupported form. For example, "a=b;c=d" has '=' at index 1 and
            // fails.
            int firstIndexOfEqualsTo = aDescriptionStr
                    .indexOf("=");
            if (firstIndexOfEqualsTo > 0 || firstIndexOf > 2) {
                isParsingFailure = true;
                DataBaseUtils.logger
                        .warn("["
                                + dbType
                                + " - parseSimpleUrl] JDBC Url format is different, so not parsing , "
                                + jdbcUrl);
                return;
            }
        }

        String masterHostNameWithport = null;

        // The last '/' splits off the service. For example, "db1:1522/orcl" gives database "orcl"
        // and leaves "db1:1522".
        int lastIndexOf = aDescriptionStr
                .lastIndexOf("/");
        if (lastIndexOf > 0) {

            databaseName = aDescriptionStr.substring(lastIndexOf + 1);
            masterHostNameWithport = aDescriptionStr.substring(0, lastIndexOf);

        } else {

            // Otherwise the last ':' splits off the SID. For example, "db1:1521:orcl" gives
            // database "orcl" and leaves "db1:1521".
            lastIndexOf = aDescriptionStr
                    .lastIndexOf(":");
            if (lastIndexOf > 0) {
                databaseName = aDescriptionStr.substring(lastIndexOf + 1);

                masterHostNameWithport = aDescriptionStr.substring(0,
                        lastIndexOf);
            } else {
                // No separator past the first character, as in a bare alias like "orcl", leaves
                // nothing to split, so parsing fails.
                isParsingFailure = true;
                DataBaseUtils.logger
                        .warn("["
                                + dbType
                                + " - parseSimpleUrl] JDBC Url format is different, so not parsing, "
                                + jdbcUrl);
                return;
            }
        }

        // check for Port
        // masterHostNameWithport format [host]:port
        int portIndexOf = masterHostNameWithport
                .indexOf(":");
        // A leading colon, as in ":1522", means no host, so localhost with port 1522 is used.
        if (portIndexOf == 0) {
            hostName = "localhost";
            portNo = masterHostNameWithport.substring(1);
        } else if (portIndexOf > 0) {
            // The first colon separates host and port, so "db1:1521" gives host "db1" and port
            // "1521".
            hostName = masterHostNameWithport.substring(0, portIndexOf);
            portNo = masterHostNameWithport.substring(portIndexOf + 1);
        } else {
            // No colon means only a host was given, so the default port is used.
            portNo = DEFAULT_PORT;
            hostName = masterHostNameWithport;
        }

        DataBaseUtils.logger.info("[" + dbType + " - parseSimpleUrl]- hostName :" + hostName
                + "  " + portNo + "  " + databaseName);

    }

    private void parseIPv6Url(String desc) {
        String hostPortDB = desc;

        // The host keeps its brackets. For example, "[::1]:1521:orcl" gives host "[::1]" and
        // leaves ":1521:orcl". If ']' is missing, hostName is not set here.
        int ipv6IdxOf = desc.indexOf("]");
        if (ipv6IdxOf > 0) {
            hostName = desc.substring(0, ipv6IdxOf + 1);
            hostPortDB = desc.substring(ipv6IdxOf + 1);
        }

        // Removes the colon between the bracket and the port, so ":1521:orcl" becomes "1521:orcl".
        if (hostPortDB.startsWith(":")) {
            hostPortDB = hostPortDB.substring(1);
        }

        // With the host removed, any colon left can only separate port and SID, so "1521:orcl"
        // gives database "orcl" and port text "1521".
        int colonIndexOf = hostPortDB.lastIndexOf(":");

        if (colonIndexOf > -1) {
            databaseName = hostPortDB.substring(colonIndexOf + 1);
            hostPortDB = hostPortDB.substring(0, colonIndexOf);
        } else { // DB name seperated by /
            // "1521/orcl" has no colon, so the '/' split gives database "orcl".
            colonIndexOf = hostPortDB.lastIndexOf("/");
            if (colonIndexOf > -1) {
                databaseName = hostPortDB.substring(colonIndexOf + 1);
                hostPortDB = hostPortDB.substring(0, colonIndexOf);
            }
        }


        // remaining string should be the port number
        if (hostPortDB != null && hostPortDB.length() > 0) {
            portNo = hostPortDB;
        } else {
            portNo = DEFAULT_PORT;
        }

        DataBaseUtils.logger.info("[" + dbType + " -  IPv6 Block]- hostName :" + hostName + "  "
                + portNo + "  " + databaseName);
    }

    private void parseNetConnectionUrl() {

        // The parser returns a tree of key/value nodes. A node whose value string is null has
        // child nodes instead.
        OracleNetConnectionDescriptorParser parser = new OracleNetConnectionDescriptorParser(
                jdbcUrl);
        OracleKeyValue keyValue = parser.parse();
        List keyValueList = keyValue.getKeyValueList();

        HashMap hostDetails = null;
        int size = keyValueList.size();
        for (int i = 0; i < size; i++) {
            OracleKeyValue keyValSet = (OracleKeyValue) keyValueList.get(i);
            String keyStr = keyValSet.getKeyString();
            String valueStr = keyValSet.getValueString();
            // Only nodes with children are inspected, so top-level scalar entries such as
            // LOAD_BALANCE are skipped.
            if (valueStr == null) {
                List nestedKeyValS = keyValSet.getKeyValueList();
                // Inside an address_list, only the first "address" child is taken (the loop
                // breaks), and it is then handled as a plain address below.
                if (keyStr.equals("address_list")) {
                    for (int j = 0; j < nestedKeyValS.size(); j++) {
                        OracleKeyValue nestedKeyValPair = (OracleKeyValue) nestedKeyValS
                                .get(j);
                        String nestedKeyStr = nestedKeyValPair.getKeyString();
                        if (nestedKeyStr.equals("address")) {
                            keyStr = nestedKeyStr;
                            nestedKeyValS = nestedKeyValPair.getKeyValueList();
                            break;
                        }
                    }
                }
                if (nestedKeyValS != null) {
                    // Keys are compared in lowercase. Each address yields a map holding only host
                    // and port, so PROTOCOL and other keys are dropped.
                    if (keyStr.equals("address")) {
                        hostDetails = new HashMap();
                        for (int k = 0; k < nestedKeyValS.size(); k++) {
                            OracleKeyValue nestedKeyValPair1 = (OracleKeyValue) nestedKeyValS
                                    .get(k);
                            String nestedKeyStr1 = nestedKeyValPair1.getKeyString();
                            String nestedValueStr = nestedKeyValPair1
                                    .getValueString();

                            if (nestedKeyStr1.equals("host")
                                    || nestedKeyStr1.equals("port")) {
                                hostDetails.put(nestedKeyStr1, nestedValueStr);
                            }
                        }
                        if (hostList == null) {
                            hostList = new ArrayList<HashMap<String, String>>();
                        }
                        hostList.add(hostDetails);
                    } else {
                        // Any other node with children, such as connect_data, is scanned for
                        // service_name or sid. If several match, the last one wins.
                        for (int k = 0; k < nestedKeyValS.size(); k++) {
                            OracleKeyValue nestedKeyValPair1 = (OracleKeyValue) nestedKeyValS
                                    .get(k);
                            String nestedKeyStr1 = nestedKeyValPair1.getKeyString();
                            String nestedKeyValueStr1 = nestedKeyValPair1
                                    .getValueString();

                            if ((nestedKeyStr1.equals("service_name") || nestedKeyStr1
                                    .equals("sid"))) {
                                databaseName = nestedKeyValueStr1;
                            }
                        }
                    }
                }
            }

        }
        // if hostList exist and has one element replace the details
        if (hostList != null) {
            // A single address is reported like a simple URL rather than as a cluster. portNo
            // stays null if that address had no PORT, and getDBInfo later shows it as "-".
            if (hostList.size() == 1) {
                HashMap hostDetails1 = (HashMap) hostList.get(0);
                hostName = (String) hostDetails1.get("host");
                portNo = (String) hostDetails1.get("port");
                hostList = null;
            }
        }

    }

    /**
     * Only the second URL is parsed, because it overwrites the first assignment; it goes through
     * the DataDirect branch.
     */
    public static void main(String[] args) {
        String url = "jdbc:oracle:thin:@(DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = oraclehost1)(PORT = 1521))(ADDRESS = (PROTOCOL = TCP)(HOST = oraclehost2)(PORT = 1521)) (LOAD_BALANCE = yes)(CONNECT_DATA = (SERVER = DEDICATED)(SERVICE_NAME = REPORTER)))";
        url = "jdbc:datadirect:oracle://server3:1521;ServiceName=ORCL;User=test;Password=secret";
        OracleDatabaseInfo oracleDatabaseInfo = new OracleDatabaseInfo(url, "Oracle_server");
        Hashtable result = oracleDatabaseInfo.getDBInfo();
        System.out.println("Result :" + result);
    }
}
