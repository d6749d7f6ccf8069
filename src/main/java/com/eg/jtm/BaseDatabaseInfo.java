/*
 * Holds the connection details taken from a JDBC URL, plus the shared parsing steps that
 * subclasses call to fill them. A subclass is built with the raw URL and a server-type label. Its
 * own parsing then narrows the URL and hands the host/port segment to assignHostNameAndPort and
 * the trailing property list to parseProperty, both of which write into the protected fields.
 * parseWeblogicConnectionUrl chains these two steps for URLs of the form host:port;key=value;...
 * The fields are mutable per-instance state, so values from a parse stay on the instance.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract  class BaseDatabaseInfo implements DatabaseInfo {
		
		
		protected String jdbcUrl = null;
		
		protected String hostName =  null;

		protected  String portNo =  null;
		
		protected  String dbType =  null;
		
		protected String databaseName = null;
		
		protected  String informixServer =  null;
		
		/**
		 * Set by subclasses when a URL cannot be parsed; nothing in this class reads or sets it.
		 */
		protected boolean isParsingFailure = false;  
		
		protected  static final String LOCAL_HOST = "localhost";
		
		protected static final String INFORMIXSERVER = "informixserver";
		
		protected static final String ALTERNATESERVERS = "alternateservers";
		
		
		
		
		/**
		 * Only stores the URL and type label; no parsing happens here, so every detail field stays
		 * null until a subclass parses.
		 */
		public BaseDatabaseInfo(String jdbcUrl, String dbType){
			this.jdbcUrl = jdbcUrl;
			this.dbType = dbType;
		}
		
		
		
		/**
		 * Walks the property names in order and copies matching values, overriding any host or
		 * port set earlier by assignHostNameAndPort. When one field is named twice, for example
		 * both sid and servicename, the later one wins. Keys are matched only in lower case.
		 */
		protected void parseProperty(String propertyString , String defaultPort, String instanceName){
			if(propertyString == null){
				DataBaseUtils.logger.warn("["+dbType+" - parseProperty] propertyString is null for the URL :"  +jdbcUrl);
				return ;
			}
			
			PropertyTokenizer pt = new PropertyTokenizer(propertyString);
			pt.parse();
			ArrayList<String> properties = pt.getPropertyNames();
			String pKey  = null;
			if(properties != null && properties.size() > 0){
				Hashtable<String,String> pairs = pt.getAllPropertyKeyValues();
				for(int t = 0 ; t < properties.size(); t ++){
					pKey = properties.get(t);
					if(pKey.equals("databasename")  || pKey.equals("database")  || pKey.equals("locationname")  
					   || pKey.equals("servicename") || pKey.equals("sid")){
						databaseName = pairs.get(pKey);
					} else if(pKey.equals("portnumber")){
						portNo = pairs.get(pKey);
					} else if(pKey.equals("servername")){
						hostName = pairs.get(pKey);
					} else if(pKey.equals(INFORMIXSERVER)){
						informixServer = pairs.get(pKey);
					}
				}
			}
			
			
			// Defaults come after the properties so that anything already set is kept; a port that
			// is still missing takes the instance name first, then the default port.
			if(hostName == null){
				hostName = LOCAL_HOST;
			}
			if(portNo == null){
				if(instanceName != null){
					portNo = instanceName;
				} else {
					portNo = defaultPort;
				}
			}
		}
		
		/**
		 * Expects the maker to start just past the vendor prefix, for example
		 * host:port;databasename=x. The text after '//' up to the first ';' is treated as the
		 * host/port segment, and the rest goes to parseProperty.
		 */
		protected void parseWeblogicConnectionUrl(StringMaker maker , String defaultPort){
			DataBaseUtils.logger.debug("["+dbType+" - parseWeblogicConnectionUrl] :" + maker.toString());
			 
			 maker=  maker.after("//");
			 
			 String  ipPortString = maker.value().trim();
			 
			 if(ipPortString !=  null){
				 maker=  maker.before(";");
				 ipPortString = maker.value();
			 }
			ipPortString = ipPortString.trim();
			 DataBaseUtils.logger.debug("["+dbType+" - parseWeblogicConnectionUrl] ipPortString :"  +ipPortString);
			 
			 String instanceName = null;
			 if(ipPortString != null && ipPortString.length() > 0){
				// A backslash after the host marks a named instance. For 'srv\inst' the host
				// becomes 'srv' and 'inst' is passed in as the default port, so with no colon
				// portNo becomes 'inst'. The instance name also goes to parseProperty as the port
				// fallback.
				if(ipPortString.indexOf("\\") > 0){
					instanceName = ipPortString.substring(ipPortString.indexOf("\\") + 1);
					ipPortString = ipPortString.substring(0 , ipPortString.indexOf("\\")); 
					assignHostNameAndPort(ipPortString, instanceName);
				} else {
					assignHostNameAndPort( ipPortString, defaultPort);
				}
			 }
			 
			String propertyString = maker.next().value().trim();
			DataBaseUtils.logger.debug("["+dbType+" - parseWeblogicConnectionUrl] propertyString :"  +propertyString);
			
			parseProperty(propertyString, defaultPort, instanceName);
			
			DataBaseUtils.logger.info("["+dbType+" - parseWeblogicConnectionUrl]  hostName :" + hostName + " PORT : " + portNo + " DB : " + databaseName);
		}
		
		
		
		
		
		/**
		 * Splits one host/port segment into hostName and portNo; an empty segment changes nothing.
		 */
		protected  void assignHostNameAndPort( String ipPortString, String defaultPort){
			
			
			if(ipPortString.length() == 0){
				DataBaseUtils.logger.debug("["+dbType+" -assignHostNameAndPort] ipPortString length is zero");
				return;
			}
			
			if(ipPortString.startsWith("[")){
				// IPV6
				//  pattern => [fec0::a:b:c:d:93]:50000/
				// Servername may be IPV6 addresss
				DataBaseUtils.logger.debug("["+dbType+" -assignHostNameAndPort] Host name is specified using IPv6 :"+ipPortString);
				
				// Keeps the brackets in the host: '[fec0::1]:50000' gives hostName '[fec0::1]' and
				// portNo '50000'. If nothing follows the colon, the port is left as it was.
				hostName = ipPortString.substring(0, ipPortString.indexOf("]")+1);
				
				String remaining  = ipPortString.substring(ipPortString.indexOf("]")+1);
				if(remaining != null && remaining.startsWith(":")){
					remaining =  remaining.substring(1);
					if(remaining.length() > 0){
						// port number is defined 
						portNo = remaining;
					}
				}
				
				
				
			} else {
				// IPV4
				// pattern => abc:5432/
				// servername may be ipaddress or host name
				DataBaseUtils.logger.debug("["+dbType+" - assignHostNameAndPort] Host name is specified using IPv4 :"+ipPortString);
				int colon_index = ipPortString.indexOf(":");
				// ':50000' sets only portNo to '50000' and leaves hostName untouched, while 'abc:'
				// gives host 'abc' with the default port.
				if(colon_index == 0){
					portNo = ipPortString.substring(1);
				} else if(colon_index > 0){
					hostName = ipPortString.substring(0 , ipPortString.indexOf(":"));
					portNo = ipPortString.substring(ipPortString.indexOf(":")+1);
					if(portNo != null && portNo.length() == 0){
						portNo = defaultPort;
					}
				} else {
					hostName =  ipPortString;
					portNo =  defaultPort;
				}
				// Drops the backslash part from the host, so 'srv\inst:1433' yields host 'srv' and
				// port '1433'.
				if(hostName != null && hostName.indexOf("\\") > 0){
					hostName = hostName.substring(0, hostName.indexOf("\\"));
				}
				
				
			}
				
		}
	}
