/*
 * Turns a JDBC URL into a table of server type, host, database name and port by choosing a parser
 * class for the vendor named in the URL. getDBInfo lowercases the URL and looks for a known vendor
 * key among its first few colon-separated tokens. It maps that key through DB_MAPPING to a
 * server-type label and then through PARSER to a class. That class is created reflectively with
 * the URL and label, and its no-argument getDBInfo supplies the result. The logger here is shared
 * with the parser classes.
 */
package com.eg.jtm;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DataBaseUtils {

	
	final private static String DRIVER_NAME 	= "DRIVER_NAME";
	final private static String DRIVER_VERSION 	= "DRIVER_VERSION";
	final private static String JDBC_URL 		= "JDBC_URL"; 
	private final static String getDBInfo       = "getDBInfo";
	private final static String UNKNOWN       = "UNKNOWN";
	/**
	 * Shared by the parser classes, which log through DataBaseUtils.logger.
	 */
	static Logger logger = LoggerFactory.getLogger("BTMLOGGER");
	
	
	
	
	/**
	 * Maps a lowercase URL token to a server-type label; several tokens can share one label, for
	 * example mysql and mysqlx, or the three informix keys.
	 */
	private static final HashMap<String,String> DB_MAPPING = new HashMap<String, String>();
	/**
	 * Maps each server-type label to the class that parses it. Every label in DB_MAPPING, plus
	 * UNKNOWN, has an entry, so getDBInfo finds a class for any type it can pick. Each class needs
	 * a public (String, String) constructor and a public no-argument getDBInfo.
	 */
	private static final HashMap<String,Class<?>> PARSER = new HashMap<String, Class<?>>();
	static {
		DB_MAPPING.put("sqlserver",  "MS_sql_server");
		DB_MAPPING.put("sybase",     "SybaseDb_Server");
		DB_MAPPING.put("oracle",     "Oracle_server");
		DB_MAPPING.put("mysql",      "MySql_server");
		DB_MAPPING.put("mysqlx",      "MySql_server");
		DB_MAPPING.put("mariadb",      "Maria_server");
		DB_MAPPING.put("db2",        "IBM_Db2_server");
		DB_MAPPING.put("postgresql", "PostGres");
		DB_MAPPING.put("informix-sqli", "Informix_server");
		DB_MAPPING.put("informix-direct", "Informix_server");
		DB_MAPPING.put("informix", "Informix_server");
		DB_MAPPING.put("sap", "SAP_HANA");
		DB_MAPPING.put("hsqldb", "HyperSQL");
		DB_MAPPING.put("derby", "Derby");
		DB_MAPPING.put("h2", "H2");
		DB_MAPPING.put("hive", "Apache Hive");
		DB_MAPPING.put("db2j", "IBM Cloudscape server");
		DB_MAPPING.put("ids", "IBM Informix Datasource");
		DB_MAPPING.put("ibmdb", "IBM Data Server");
		
		// Parser 
		
		PARSER.put("Oracle_server", OracleDatabaseInfo.class);
		PARSER.put("MS_sql_server", MsSqlDatabaseInfo.class);
		PARSER.put("SybaseDb_Server", SybaseDatabaseInfo.class);
		PARSER.put("MySql_server", MySqlDatabaseInfo.class);
		PARSER.put("Maria_server", MySqlDatabaseInfo.class);
		PARSER.put("IBM_Db2_server", IBMDb2DatabaseInfo.class);
		PARSER.put("Informix_server", InformixDatabaseInfo.class);
		PARSER.put("PostGres", PostGresDatabaseInfo.class);
		
		PARSER.put("SAP_HANA", SapHanaDatabaseInfo.class);
		PARSER.put("HyperSQL", OtherDatabaseInfo.class);
		PARSER.put("Derby", OtherDatabaseInfo.class);
		PARSER.put("H2", OtherDatabaseInfo.class);
		PARSER.put("Apache Hive", OtherDatabaseInfo.class);
		PARSER.put("IBM Cloudscape server", OtherDatabaseInfo.class);
		PARSER.put("IBM Informix Datasource", OtherDatabaseInfo.class);
		PARSER.put("IBM Data Server", OtherDatabaseInfo.class);
		
		PARSER.put(UNKNOWN, OtherDatabaseInfo.class);
		
		
	}
	/**
	 * Returns an empty table for a null or empty URL. Otherwise the table holds SERVERTYPE,
	 * SERVERNAME, DATABASENAME and PORTNUMBER, filled by the chosen parser or by the fallback in
	 * the catch.
	 */
	public static Hashtable<String ,String> getDBInfo(String jdbcUrl,String dbPort, String scanServers){
		Hashtable<String ,String> result = new Hashtable<String ,String>();
		
		if(jdbcUrl != null && jdbcUrl.length()> 0){
			
			String lowerUrl = jdbcUrl.toLowerCase();
			
			StringTokenizer parts=null ;
            String SERVER_TYPE = null;
            
            boolean isServerTypeAvailable = false;
           
            parts = new StringTokenizer(lowerUrl, ":");
            
            int tokens = parts.countTokens();
            logger.debug("[DataBaseUtils - getDBInfo] - Tokens :" + tokens);
            if(tokens >= 2){
            	String token1 = parts.nextToken();
				if(!token1.equals("jdbc")){
            		SERVER_TYPE = DB_MAPPING.get(token1);
            		isServerTypeAvailable = SERVER_TYPE != null ? true : false;
            	}
            	if(!isServerTypeAvailable){
            		String token2 = parts.nextToken();
            		SERVER_TYPE = DB_MAPPING.get(token2);
            		if(SERVER_TYPE == null){
            			if(tokens >= 3){
            				token2 = parts.nextToken();
            				SERVER_TYPE = DB_MAPPING.get(token2);
            				if(SERVER_TYPE != null){
            					isServerTypeAvailable =true;
            				}
            			}
            		} else {
            			isServerTypeAvailable = true;
            		}
            	}
			}
            
            if(isServerTypeAvailable){
            	 logger.info("Found Database Server type ? "+isServerTypeAvailable+ " SERVER_TYPE :"+SERVER_TYPE);
            } else {
            	// A URL with fewer than two tokens, or with no recognised token, goes to
            	// OtherDatabaseInfo through the UNKNOWN entry.
            	SERVER_TYPE = UNKNOWN;
            	logger.info("Not able to found Database Server type, considering "+SERVER_TYPE+" type");
            }
            
            
            Object obj = null;         
            Class<?> parser ;
            try {
            	parser =  PARSER.get(SERVER_TYPE);
            	// The URL is passed in its original case, not lowerUrl, so each parser handles
            	// case itself.
            	Constructor<?> constructor = parser.getConstructor(String.class, String.class);
            	obj = constructor.newInstance(jdbcUrl, SERVER_TYPE);
              
                Method method = parser.getMethod(getDBInfo);
                method.setAccessible(true);
                
                Object objRes = method.invoke(obj);
                // A null return leaves the empty table. A result that is not a Hashtable fails the
                // cast here and lands in the catch.
                if(objRes != null){
					result= (Hashtable<String, String>)objRes;
				}
                logger.info("Database Details - JDBC URL :"+jdbcUrl+" ==> "+result);
            } catch(Exception ex){
            	logger.warn("[DataBaseUtils] - getDBInfo , Exception occurs while trying to parse JDBC Url",ex);
                result.put("SERVERTYPE", UNKNOWN);
                result.put("SERVERNAME", jdbcUrl);
                result.put("DATABASENAME", "-");
                result.put("PORTNUMBER", "-");
            }
		}
		logger.info("DataBaseUtils.getDBInfo :"+result);
		return result;
	}
	
	
	
	
	
	
	/**
	 * Parses a sample mysqlx URL with two bracketed addresses and prints the resulting table.
	 */
	public static void main(String[] args) {
		String jdbcURL2 = "mysqlx://dbuser:secret@[(address=host1:1111,priority=1,key1=value1)"
		        + ",(address=host2:2222,priority=2,key2=value2))]/db";
		Hashtable<String ,String> data = DataBaseUtils.getDBInfo(jdbcURL2, null, null);
		System.out.println(" Result :" +data);
	}
	
}
