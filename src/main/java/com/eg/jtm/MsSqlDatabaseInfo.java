package com.eg.jtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Parses SQL Server JDBC URLs (Microsoft, jTDS, WebLogic, DataDirect) into host, port and
 * database, and flags cluster setups.
 */
public class MsSqlDatabaseInfo extends BaseDatabaseInfo {

	private static final String URL_PREFIX="jdbc:sqlserver://";
	private static final String JTDS_URL_PREFIX="jdbc:jtds:sqlserver://";
	private static final String MICROSOFT_URL_PREFIX="jdbc:microsoft:sqlserver://";
	private static final String WEBLOGIC_URL_PREFIX="jdbc:weblogic:sqlserver://";
	private static final String DATADIRECT_URL_PREFIX="jdbc:datadirect:sqlserver://";
	private static final String DEFAULT_PORT="1433";

	private List<HashMap<String,String>> hostList=null;

	private static final String CLUSTERNAME="clustername";
	private static final String NAMEDPIPE="namedpipe";
	private static final String INSTANCE="instance";
	private static final String INSTANCE_NAME="instancename";

    /**
     * Set by an alternateservers or clustername property; this changes SERVERTYPE and can replace
     * the host with virtualIP.
     */
    private boolean isCluster=false; // setting default to false
    private String virtualIP=null;


	public MsSqlDatabaseInfo(String jdbcUrl, String dbType) {
		super(jdbcUrl, dbType);

	}

	public Hashtable<String, String> getDBInfo(){
		parseUrl();

		Hashtable<String, String> sqlDataBaseDetails = new Hashtable<String, String>();
		sqlDataBaseDetails.put("SERVERTYPE", dbType);

        // Overrides dbType even when parsing fails.
        if (isCluster) sqlDataBaseDetails.put("SERVERTYPE", "Sql_cluster_service");
        if (isParsingFailure) { //jdbcUrl was  not parsed successfully
			sqlDataBaseDetails.put("SERVERNAME",jdbcUrl);
			sqlDataBaseDetails.put("DATABASENAME", "-");
			sqlDataBaseDetails.put("PORTNUMBER", "-");
		}
		else {
			if (hostName != null && portNo != null) {//jdbcUrl was parsed successfully and both host IP & port are available
                // The clustername value is reported as the server name in place of the parsed
                // host.
                if (isCluster && virtualIP != null) hostName = virtualIP;
                sqlDataBaseDetails.put("SERVERNAME", hostName);
				sqlDataBaseDetails.put("DATABASENAME", databaseName);
				sqlDataBaseDetails.put("PORTNUMBER", portNo);
			} else {//unable to get IP and port. Hence put Dummy results.
				sqlDataBaseDetails.put("SERVERNAME", jdbcUrl);
				sqlDataBaseDetails.put("DATABASENAME", "-");
				sqlDataBaseDetails.put("PORTNUMBER", "-");
			}
		}
		return sqlDataBaseDetails;
	}

	//example jdbc:microsoft:sqlserver://localhost
	//example jdbc:microsoft:sqlserver://dbserver;databaseName=OEM;integratedSecurity=true
	private void parseUrl(){
		if (jdbcUrl == null) {
			DataBaseUtils.logger.warn("["+dbType+" - parseUrl] jdbcUrl must not be null");
			return ;
		}
		try {
			String lcurl = jdbcUrl.toLowerCase();
			StringMaker maker =  new StringMaker(lcurl);
			//jdbc:sqlserver://<host_ip>;DatabaseName=testDB;SelectMethod=;apsdflkjdas
			if (lcurl.startsWith(URL_PREFIX)) {
				maker.after(URL_PREFIX);
				// Both the sqlserver and the microsoft prefixes share the same host, port and
				// property parsing.
				parseUrl(maker);
			}//To capture child JTDS URLs
			else if(lcurl.startsWith(JTDS_URL_PREFIX)){
				maker.after(JTDS_URL_PREFIX);
                parseJtdsUrl(maker);
			}//To capture child microsoft URLs
			else if (lcurl.startsWith(MICROSOFT_URL_PREFIX)) {
				maker.after(MICROSOFT_URL_PREFIX);
				parseUrl(maker);
			}//To capture weblogic sqlserver URLs
			//example jdbc:weblogic:sqlserver://host_ip:1433;databaseName=OEMREPO
			else if (lcurl.startsWith(WEBLOGIC_URL_PREFIX)) {
				maker.after(WEBLOGIC_URL_PREFIX);
				parseWeblogicConnectionUrl(maker,DEFAULT_PORT);
			}
			//To capture datadirect sqlserver URLs
        //example jdbc:datadirect:sqlserver://host_ip:1433;databaseName=OEMREPO
        else if (lcurl.startsWith(DATADIRECT_URL_PREFIX)) {
            maker.after(DATADIRECT_URL_PREFIX);
            parseWeblogicConnectionUrl(maker, DEFAULT_PORT);
        }
        else {//not able to parse jdbcUrl
                isParsingFailure = true;
            }

        } catch (Exception e) {
            DataBaseUtils.logger.warn("["+dbType+" - parseUrl] " +
                    "Exception occured while parsing JDBC Url :" + jdbcUrl);
            isParsingFailure=true;
        }
        // Runs after failures too, so DATABASENAME is never null in getDBInfo.
        if (databaseName == null) databaseName = "-";
        DataBaseUtils.logger.debug("["+dbType+" -parseUrl] " +
                "hostName :" + hostName +" portNo :"+portNo + " databaseName :" +databaseName);

	}

    //This function is invoked from BaseDatabaseInfo
    //in order to parse similar property strings supported by DataDirect MSSQLconnector
    //for either MS JDBC or OpenSource JDBC
    @Override
    protected void parseProperty(String propertyString, String defaultPort,String instanceName) {
        if (propertyString == null){
            DataBaseUtils.logger.warn("[" + dbType + " - parseProperty] " +
                    "propertyString is null for the URL :" + jdbcUrl);
            return;
        }
        PropertyTokenizer propertyTokenizer = new PropertyTokenizer(propertyString);
        propertyTokenizer.parse();
        ArrayList<String> propertyList = propertyTokenizer.getPropertyNames();
        if(propertyList != null && propertyList.size()>0)
        {
            Hashtable<String,String> properties = propertyTokenizer.getAllPropertyKeyValues();
            for(int i=0;i<propertyList.size();i++)
            {
                String propertyName = propertyList.get(i);
                if(propertyName.equals("databasename") || propertyName.equals("database"))
                {
                    databaseName = properties.get(propertyName);
                }
                else if(propertyName.equals("portnumber"))
                {
                    //No need to consider port number specified as instancename as PORT property property gets preference over INSTANCENAME
                    portNo = properties.get(propertyName);
                }//servername identified
                else if(propertyName.equals("servername"))
                {
                    hostName = properties.get(propertyName);
                }
                else if(propertyName.equals("alternateservers") ){
                    isCluster = true;
                }
            }
        }

        if(hostName == null)
        {
            hostName ="localhost";
        }
        if(portNo == null)
        {
            if (instanceName !=null)
                portNo =instanceName;   //instance name stands in for the port
            else
                portNo = defaultPort; //Use default port provided by the caller
        }
    }

    //maker : hostName:port/database;other attributes
	private void parseUrl(StringMaker maker) {

		DataBaseUtils.logger.debug("["+dbType+"- parseUrl] Maker :"+maker.toString());
		// Host, port and database are taken from the text up to the first ';'; the remainder is
		// handed on as properties.
		StringMaker before =  maker.after("//").before(';');
		//Capture the Host , Port, database from substring from //(Maker) to first ';'
		String hostAndPortAndDataBaseString = before.value();
		String propertyString = maker.next().value();
		String hostAndPortString=null;

		DataBaseUtils.logger.debug("["+dbType+" - parseUrl]  hostAndPortAndDataBaseString : "
							+hostAndPortAndDataBaseString+"  maker :"+maker+" PropertyString :"+propertyString);

		// "host:1433/db" gives database "db" and leaves "host:1433" for the host and port split.
		int databaseIdIndex = hostAndPortAndDataBaseString.indexOf('/');
		if (databaseIdIndex != -1) {
			hostAndPortString = hostAndPortAndDataBaseString.substring(0, databaseIdIndex);
			//string of the format: host[\\instance]:port/database
			databaseName = hostAndPortAndDataBaseString.
								substring(databaseIdIndex+1, hostAndPortAndDataBaseString.length());
		} else {
			//string of the format: host[\\instance]:port 
			hostAndPortString = hostAndPortAndDataBaseString;
		}

		//initialize instanceName with null
		String instanceName=null;

		if(hostAndPortString != null && hostAndPortString.length()>0) {
            //Check the presence of colon in the hostAndPortString
            int colon_index = hostAndPortString.lastIndexOf(":");
            //For the case when hostname is missing
            //example: jdbc:jtds:sqlserver://:1433/
            // .lastIndexOf will reach 0 as string starts with ':'
            if(colon_index==0) {
                DataBaseUtils.logger.debug("[" + dbType + " - parseUrl] HostName is not specified in the JDBC URL");
                portNo= hostAndPortString.substring(1);
            }
            else if (colon_index>0) {
                //Default portNumber
                String hostString = hostAndPortString;
                portNo = hostAndPortString.substring(colon_index + 1);
                hostString = hostAndPortString.substring(0, colon_index);
                // With "host\inst:1433" the explicit port wins and the instance name is dropped.
                if (hostString.indexOf("\\") > 0){//MSSQL JDBC Driver supports specifying InstanceName instead of portNumber
                    hostName = hostString.substring(0, hostString.indexOf("\\"));
                } else {
                    hostName = hostString;
                }
            }else{
                if (hostAndPortString.indexOf("\\") > 0){//MSSQL JDBC Driver supports specifying InstanceName instead of portNumber
                    hostName = hostAndPortString.substring(0, hostAndPortString.indexOf("\\"));
                    // With no port, an instance name after '\' may stand in for the port below.
                    instanceName=hostAndPortString.substring(hostAndPortString.indexOf("\\")+1);
                } else {
                    hostName = hostAndPortString;
                }
            }
        }

		//Fetching DBName, host and port from Properties...
		// Connection url may specify databasename or host in Properties i.e. GridLink connections

		if(propertyString != null && propertyString.length()>1)
		{
			PropertyTokenizer propertyTokenizer = new PropertyTokenizer(propertyString);
			propertyTokenizer.parse();
			ArrayList<String> propertyList = propertyTokenizer.getPropertyNames();
			if(propertyList != null && propertyList.size()>0)
			{
				Hashtable<String,String> properties = propertyTokenizer.getAllPropertyKeyValues();
				for(int i=0;i<propertyList.size();i++)
				{
					//Example jdbc:sqlserver://Locahost;DatabaseName=testDB;SelectMethod=;
					String propertyName = propertyList.get(i);
                    // The trailing-backslash key variants are accepted as database keys as well.
                    if(propertyName.equals("databasename") || propertyName.equals("database") || propertyName.equals("database\\") || propertyName.equals("databasename\\"))
					{
						databaseName = properties.get(propertyName);
					}
					else if(propertyName.equals("portnumber") || propertyName.equals("port"))//Microsoft SQLserver also supports port
					{
						//No need to consider port number specified as instancename as PORT property property gets preference over instancename
						//Ex: jdbc:microsoft:sqlserver://localhost:1863;instancename=cluster2;
						portNo = properties.get(propertyName); //Priority Attribute
					}
					else if (propertyName.equals("servername") || propertyName.equals("server")){
						//Ex: jdbc:microsoft:sqlserver://;serverName=localhost\\cluster;
                        String hostString = properties.get(propertyName);
                        // A serverName of the form host\instance is split like the host part of
                        // the URL.
                        if(hostString.indexOf("\\")>0){
                            hostName = hostString.substring(0,hostString.indexOf("\\"));
                            instanceName = hostString.substring(hostString.indexOf("\\")+1);
                        }else {
                            hostName = hostString;
                        }
					}
					else if (propertyName.equals("instance") || propertyName.equals("instancename")) {
						//Ex: jdbc:microsoft:sqlserver://localhost:1863;instancename=cluster2;
						instanceName = properties.get(propertyName);
					}
				}
			}
		}

		//Priority will be always given to portNo
		if (portNo == null) portNo = instanceName == null?DEFAULT_PORT:instanceName;
		if(hostName == null) hostName= "localhost";
	}

    //jdbc:jtds:sqlserver://server[:port][/database][;property=value[;...]]
	private void parseJtdsUrl(StringMaker maker){
		// Same split as parseUrl: the part before the first ';' holds server[:port][/database].
		StringMaker before =  maker.after("//").before(';');
		String hostAndPortAndDataBaseString = before.value();
		String propertyString=maker.next().value();
		DataBaseUtils.logger.debug("["+dbType+" - parseJtdsUrl] hostAndPortAndDataBaseString : "
						+hostAndPortAndDataBaseString+"  maker :"+maker+" PropertyString :"+propertyString);

		String hostAndPortString=null;

        int databaseIdIndex = hostAndPortAndDataBaseString.indexOf('/');
        if (databaseIdIndex != -1) {
            hostAndPortString = hostAndPortAndDataBaseString.substring(0, databaseIdIndex);
            //string of the format: host[\\instance]:port/database
            databaseName = hostAndPortAndDataBaseString.
                    substring(databaseIdIndex+1, hostAndPortAndDataBaseString.length());
        } else {
            //string of the format: host[\\instance]:port
            hostAndPortString = hostAndPortAndDataBaseString;
        }
		//initialize instanceName with null
		String instanceName=null;

		if(propertyString != null && propertyString.length()>1)
		{
			PropertyTokenizer propertyTokenizer = new PropertyTokenizer(propertyString);
			propertyTokenizer.parse();
			ArrayList<String> propertyList = propertyTokenizer.getPropertyNames();
			if(propertyList != null && propertyList.size()>0)
			{
				Hashtable<String,String> properties = propertyTokenizer.getAllPropertyKeyValues();
				for(int i=0;i<propertyList.size();i++)
				{
					//Example jdbc:jtds:sqlserver//Locahost:1433;DatabaseName=testDB;SelectMethod=;
					String propertyName = propertyList.get(i);
					// Only the exact key "databasename" is accepted here, unlike the Microsoft
					// path.
					if(propertyName.equals("databasename"))
					{
						databaseName = properties.get(propertyName);
					}
                    else if (propertyName.equals("clustername")) {
                        //Ex: jdbc:jtds:sqlserver://localhost:1863;instancename=cluster2;clustername=Mycluster
                        isCluster = true;
                        virtualIP = properties.get(propertyName);
                    }
					else if(propertyName.equals("instance") || propertyName.equals("instancename"))//Microsoft SQLserver also supports uses 'instancename'
					{
						//Ex: jdbc:jtds:sqlserver://localhost:1863;instancename=cluster2;
						instanceName = properties.get(propertyName);
					}
					else if(propertyName.equals("namedpipe"))
					{
						//Ex: jdbc:jtds:sqlserver://localhost:1863;NAMEDPIPE=true;SelectMethod=;
						//JTDS supports Named Pipes or Shared Memory on Windows platforms.
						//Named pipes cause jTDS to ignore port numbers.
						String namedpipeString= properties.get(propertyName);
						// Named pipes take no port, so the URL is reported with dummy results.
						if(namedpipeString != null && namedpipeString.equals("true"))
						isParsingFailure = true;
					}
				}
			}
		}
        if (isParsingFailure)
            return; //DUMMY results are returned from getDBInfo(); no need to proceed

        // portNo is always null at this point unless an earlier step set it. The value is handed
        // to assignHostNameAndPort as the port to use when the host part gives none.
        if (portNo == null)//No need to consider port number specified as instancename as PORT property property has preference over instancename
            portNo = instanceName == null ? DEFAULT_PORT : instanceName;

		if (hostAndPortString != null && hostAndPortString.length() > 0) {
			//portNo is the parameter for dummyPort
			assignHostNameAndPort(hostAndPortString, portNo);
		}

		if(hostName == null) hostName= "localhost";
	}

    /**
     * Manual check with a sample jTDS URL.
     */
    public static void main(String []args)  {

     String microsoft = "jdbc:jtds:sqlserver://dbhost.example:1433/test";
     MsSqlDatabaseInfo DBtest = new MsSqlDatabaseInfo(microsoft,"MS_sql_server");
     Hashtable<String, String> result = DBtest.getDBInfo();
     System.out.println(" result :"+result);
    }
}
