package com.eg.jtm;

import java.util.ArrayList;
import java.util.Hashtable;

public class SapHanaDatabaseInfo extends BaseDatabaseInfo  {

  private static final String HANA_URL_PREFIX = "jdbc:sap://";

  /**
   * Lower case, because keys are compared against the lower-cased URL.
   */
  private static final String INSTANCENUMBER = "instancenumber";

  /**
   * Static, so an instance number read from one URL stays in effect for later instances; it starts
   * as "00".
   */
  private static String instanceNo = "00";


  public SapHanaDatabaseInfo(String jdbcUrl, String dbType) {
      super(jdbcUrl, dbType);
  }


  /**
   * Every call parses the URL again. The map holds the parsed values only when parsing succeeded
   * and both host and port are set; otherwise it holds the raw URL.
   */
  public Hashtable<String, String> getDBInfo() {
      parseUrl();
      Hashtable hostInfoMap = new Hashtable();
      hostInfoMap.put("SERVERTYPE", dbType);
      if (isParsingFailure) {
          hostInfoMap.put("SERVERNAME", jdbcUrl);
          hostInfoMap.put("DATABASENAME", "-");
          hostInfoMap.put("PORTNUMBER", "-");
      } else if(hostName!=null && portNo!=null){
          hostInfoMap.put("SERVERTYPE", dbType);
          hostInfoMap.put("SERVERNAME", hostName);
          hostInfoMap.put("DATABASENAME", databaseName);
          hostInfoMap.put("PORTNUMBER", portNo);
      } else {
          hostInfoMap.put("SERVERNAME", jdbcUrl);
          hostInfoMap.put("DATABASENAME", "-");
          hostInfoMap.put("PORTNUMBER", "-");
      }


      return hostInfoMap;
  }
  
  private void parseUrl() {

      if (jdbcUrl == null) {
          DataBaseUtils.logger.warn("["+dbType+" - parseUrl] jdbcUrl must not be null");
          return;
      }
      try {
          // Lower-casing makes the prefix and property keys match in any case, but host and
          // database names are then reported in lower case.
          String lowerCaseUrl = jdbcUrl.toLowerCase();
          StringMaker url = new StringMaker(lowerCaseUrl);
          if (lowerCaseUrl.startsWith(HANA_URL_PREFIX)) {
              String hostPortDbString = url.after(HANA_URL_PREFIX).before("?").value().trim();
              String propertyString = url.next().value().trim();
              System.out.println("propertyString " + propertyString);
              // Only a ';' after the first character counts as a list of hosts.
              if(hostPortDbString.indexOf(";")>0){
                  this.isParsingFailure = true; // Multiple hosts
              } else {
                  // Dropping the trailing '/' keeps "host:30015/" from giving the port "30015/".
                  if(hostPortDbString.endsWith("/")) {
                      hostPortDbString = hostPortDbString.substring(0, hostPortDbString.length()-1);
                  }
                  // The leading '?' is removed so it does not become part of the first key.
                  if(propertyString!=null && propertyString.length()>0 && propertyString.startsWith("?")) {
                      propertyString = propertyString.substring(1);
                  }    
                  parseUrl(hostPortDbString, propertyString);
              }
              
          } 
      } catch (Exception ex) {
          DataBaseUtils.logger.warn("["+dbType+" - parseUrl] Exception occured while parsing JDBC Url :"+jdbcUrl);
          this.isParsingFailure = true;
      }

      // Also applies after a failure or when no databasename property is present, so the map value
      // is never null.
      if(this.databaseName==null){
          this.databaseName = "-";
      }

      DataBaseUtils.logger.debug("["+dbType+" -parseUrl] hostName :"+hostName+" portNo :"+portNo+" databaseName :"+databaseName);
  }
  
  private void parseUrl(String hostPortDbString, String propertyString) {
      
      DataBaseUtils.logger.debug("["+dbType+"  - parseUrl] hostPortDbString :"+hostPortDbString+"  propertyString :"+propertyString);
      int portidx = hostPortDbString.indexOf(":");
      String temp = "";
      // A colon at index 0 or no colon at all leaves the whole string as the host and the port as
      // "-".
      if ( portidx > 0) {
          hostName = hostPortDbString.substring(0, portidx);
          temp = hostPortDbString.substring(portidx + 1);
          portNo = temp;
      } else {
          hostName = hostPortDbString;
          temp = "-";
          portNo = temp;
      }

      PropertyTokenizer tokens = new PropertyTokenizer(propertyString);
      // The true argument selects '&' as the separator, as used by HANA query strings.
      tokens.parse(true);
      ArrayList<String> propertyList = tokens.getPropertyNames();
      if (propertyList != null && propertyList.size() > 0) {
          Hashtable<String, String> propertyKeyValue = tokens.getAllPropertyKeyValues();
          String key = null;
          for (int i = 0; i < propertyList.size(); i++) {
              key = propertyList.get(i);              
              if (key.equals("databasename")) {                  
                databaseName = propertyKeyValue.get(key);
              } else if (key.equals(INSTANCENUMBER)) {                  
                instanceNo = propertyKeyValue.get(key);
                // A port is derived only when the URL had none: "3" + instance + "15", so
                // instancenumber=00 gives 30015 and 01 gives 30115.
                if(portNo.equals("-")) {
                    portNo = "3"+instanceNo+"15";
                }                
              }
          }
      }
      
      
  }

  /**
   * Each assignment replaces the previous URL, so only the last one is parsed and printed.
   */
  public static void main(String[] args) {
      String jdbcUrl = "jdbc:sap://192.168.9.84:30015/?autocommit=false&sessionVariable:APPLICATION=myapp";
      jdbcUrl =       "jdbc:sap://192.168.9.84:30015";
      jdbcUrl =       "jdbc:sap://myServer:30015;failover1:30015;failover2:30015/?autocommit=false";
      jdbcUrl =       "jdbc:sap://hanahost.example:30115/?autocommit=false&databaseName=tdb1&sessionVariable:APPLICATION=myapp&sessionVariable:APPLICATIONUSER=user1&sessionVariable:myvar=myval&distribution=connection";
      System.out.println(" jdbcUrl :"+jdbcUrl);
      SapHanaDatabaseInfo cls = new SapHanaDatabaseInfo(jdbcUrl, "SAP_HANA");
      Hashtable result = cls.getDBInfo();
      System.out.println(" result :"+result);
  }

  
}
