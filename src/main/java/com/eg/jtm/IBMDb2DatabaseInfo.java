package com.eg.jtm;

import java.util.Hashtable;

public class IBMDb2DatabaseInfo extends BaseDatabaseInfo {
	
	private  static final String WEBLOGIC_URL_PREFIX  = "jdbc:weblogic:db2://";
	
	private  static final String DATADIRECT_URL_PREFIX  = "jdbc:datadirect:db2://";
	
	private  static final String URL_PREFIX  = "jdbc:db2://";
	
	private  static final String DEFAULT_PORT  = "50000";
	
	
		
	public IBMDb2DatabaseInfo(String jdbcUrl, String dbType){
		
		super(jdbcUrl, dbType);
	}
	
	
	
	/**
	 * For a non-null URL, parseUrl leaves portNo and databaseName non-null, which matters because
	 * Hashtable rejects null values. hostName can still be null, and in that case the URL is
	 * reported in its place.
	 */
	public Hashtable<String, String> getDBInfo() {
		parseUrl();
		Hashtable<String, String> h =  new  Hashtable<String, String>() ;
		h.put("SERVERTYPE", dbType);
		if(isParsingFailure){
			h.put("SERVERNAME", jdbcUrl);
			h.put("DATABASENAME", "-");
			h.put("PORTNUMBER", "-");
		} else {
			if (hostName != null && portNo != null){
				h.put("SERVERNAME", hostName);
				h.put("DATABASENAME", databaseName);
				h.put("PORTNUMBER", portNo);
			} else {
				h.put("SERVERNAME", jdbcUrl);
				h.put("DATABASENAME", "-");
				h.put("PORTNUMBER", "-");
			}
		}
		return h;
	}
	
		
	 private void parseUrl(){
		if(jdbcUrl == null){
			DataBaseUtils.logger.warn("[" + dbType +"  - parseUrl] jdbcUrl must not be null");
			return ;
		}
		
				
		try{
			// Matching runs on a lowercased copy, so prefixes, property keys and extracted values
			// such as the database name all come out in lower case.
			String url = jdbcUrl.toLowerCase();
			StringMaker  m = new  StringMaker(url);
			
			if(url.startsWith(URL_PREFIX)){
				 m= m.after(URL_PREFIX);
				 parseConnectionUrl(m);
			 } else if(url.startsWith(WEBLOGIC_URL_PREFIX)){
				 	m= m.after(WEBLOGIC_URL_PREFIX);
				 	parseWeblogicConnectionUrl(m , DEFAULT_PORT);
			 } else if(url.startsWith(DATADIRECT_URL_PREFIX)){
				 // jdbc:datadirect:db2://host:port;DatabaseName=XX;
				 	m= m.after(DATADIRECT_URL_PREFIX);
				 	parseWeblogicConnectionUrl(m,DEFAULT_PORT);
			 } else {
				 //  *LOCAL, local, host:50000, :50000 , abc:5432/
					isParsingFailure = true;
			 } 
		} catch(Exception ex){
			DataBaseUtils.logger.warn("["+dbType+"  - parseUrl] Exception occured while parsing JDBC Url :" + jdbcUrl);
			isParsingFailure = true;
		}
		// These defaults run after a failure as well, so a port that was never found is reported
		// as 50000.
		if (portNo == null){
			portNo = DEFAULT_PORT;
		}
		if (databaseName == null){
			databaseName = "-";
		}
	}
	 
	 private void parseConnectionUrl(StringMaker  m){
		 DataBaseUtils.logger.debug("["+dbType+"  - parseConnectionUrl] maker :" + m.toString());
		 StringMaker maker = m;
		 String str = maker.after("//").value().trim();
		 
		 try {
			 // When the text after '//' starts with '/', no host is given. Only the database name
			 // is taken, and host and port become localhost and 50000.
			 if(str.startsWith("/")){
				 m= m.after("/");
				 databaseName = m.value();
				 hostName = LOCAL_HOST;
				 portNo =  DEFAULT_PORT;
				 
				 DataBaseUtils.logger.debug("["+dbType+"  - parseConnectionUrl]  hostName :" + hostName + " PORT : " + portNo + " DB : " + databaseName);
				 return ;
			 }
			 
			 String ipPortString = null;
			 
			 // With a '/' after the host, the database name is the text after it, cut at its first
			 // ':', so 'sample:prop=1;' becomes 'sample'. The host/port segment is then taken from
			 // between '//' and the last '/'.
			 if(str.indexOf("/") > 0){
				 m= m.after("/");
				 str = m.value();
				 if(str.indexOf(":") > 0){
					 str =  str.substring(0, str.indexOf(":"));
				 }
				 databaseName = str;
				 
				 m = m.prev();
				 m = m.after("//");
				 m = m.beforeLast("/");
				 ipPortString = m.value();
			 } else {
				 databaseName = "-";
				 m = m.before("//");
				 ipPortString = m.value();
			 }
			 
			 // An empty segment falls back to the text before the first '/' of the original maker.
			 if(ipPortString != null && ipPortString.length()==0){
				 m = maker.before("/");
				 ipPortString = m.value();
			 }
			   
			 // 'abc.com:12345' sets host abc.com and port 12345, while a bare host takes port
			 // 50000.
			 if(ipPortString != null && ipPortString.length() > 0){
				 assignHostNameAndPort(ipPortString, DEFAULT_PORT);
			 }
			 
		}catch (JDBCStringParsingException e) {
			isParsingFailure = true;
			DataBaseUtils.logger.warn("["+dbType+"  - parseConnectionUrl] Exception while parsing URL :" + jdbcUrl);
			throw new JDBCStringParsingException("Exception while parsing URL :" + jdbcUrl);
		}
		 DataBaseUtils.logger.debug("["+dbType+"  - parseConnectionUrl] hostName :" + hostName + " PORT : " + portNo + " DB : " + databaseName);
	 }
	 
	 
	 /**
	  * Parses one sample URL and prints the table together with the failure flag.
	  */
	 public static void main(String[] args) {
		 
		 IBMDb2DatabaseInfo d = new  IBMDb2DatabaseInfo("jdbc:db2://abc.com:12345/SAMPLE", "IBM_Db2_server"); 
		 Hashtable<String, String>  result= d.getDBInfo();
		 System.out.println(" result :"+result +"  "+d.isParsingFailure);
	 }

}
