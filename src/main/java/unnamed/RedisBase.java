package unnamed;

import com.eg.IniFile;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import redis.clients.jedis.BinaryJedis;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
*
* Base class for the Redis tests: connects to the Redis server, parses the INFO output and maps it to the measures	
*
**/ 


public abstract class RedisBase extends GenericTest {
	public 		RedisInfo	 	redisInfo 			= null;
	boolean 	isItAgentLessComp 						= false;
	private		static final	String	COLON_DELIMITER							= ":";
	private		static final	String	COMMA_DELIMITER							= ",";
	private		static final	String	EQUALS_DELIMITER						= "=";
	private		static final	String	HASH_DELIMITER							= "#";
	private		static final	int		REDIS_DEFAULT_PORT  					= 6379;
	private		static final	String	REDIS_DEFAULT_IP						= "127.0.0.1";
	// the CLIENT LIST fields the client tests read by position, in the order Redis prints them;
	// newer servers print more fields (laddr, ssub, argv-mem, ...) in between, which are left out
	public		static final	String	CLIENT_LIST_FIELDS						= " id addr fd name age idle flags db sub psub multi qbuf qbuf-free obl oll omem events cmd ";
	public	static	String		installDir				=	com.eg.EgInstallInfo.getInstallDir();
	
	private	static	String	iniFilePath 		= "/agent/config/eg_measures.ini";
	protected final static Logger	logger		=	LoggerFactory.getLogger("REDISLOGGER");
	/**
	 * Field initializers run after super(args) returns, so entity, reportingName and portNo must
	 * already be set by the GenericTest constructor for these prefixes to hold real values.
	 */
	protected final String				testStart				= new StringBuffer().append(" ").append(entity).append(" - ").append("Test cycle START").toString();
	protected final String				testEnd					= new StringBuffer().append(" ").append(entity).append(" - ").append("Test cycle END").toString();
	protected String    	logPrefix           = new StringBuffer().append(" [").append(reportingName).append(":").append(portNo).append("] [").append(entity).append("] ").toString();

	
	//Descriptor name for getRedisMeasureInfoBased
	private		static	String	descriptorName	=	"";
	boolean	isDescriptorName			=	false;
	
	protected static	Date		modifiedDate;
	private 					double	previousUpTime				=	0.0;
	private						boolean	isRestarted					=	false;


	/////////////////////
	//Constructor	   //
	/////////////////////
	/**
	*
	* The constructor is used to initialize the RedisInfo with the password, IPAddress and port of the Redis server and to load the INI file  	
	*
	* @param args			         The String array of arguments of the test
	*
	**/ 
	


	public RedisBase(String args[]) {
		super(args);
		try {
			logger.info(new StringBuffer().append(logPrefix).append(" Initializing RedisBase ...").toString());
			// RedisInfo must exist before the password, address, port and INI steps below, since
			// each of them stores into it.
			redisInfo = new RedisInfo(reportingName);
			
			//Get the Redis Password information
			String redisPass	=	getValueForParam("Redis_password");			
			// An empty password or the word "none" in any case means no authentication;
			// getConnection applies the same test again before calling AUTH.
			if( redisPass != null && redisPass.length() > 0 && !redisPass.equalsIgnoreCase("none"))   {
				redisInfo.setRedisPass(redisPass);
				logger.info(new StringBuffer().append(logPrefix).append(" Redis Server is enabled with password authentication.").toString());
					 }
			//Its for the case when the PAss authentication is Not used or disabled
			else{
				logger.info(new StringBuffer().append(logPrefix).append(" REDIS password is null or empty or none : ").append(redisPass).toString());
				logger.info(new StringBuffer().append(logPrefix).append(" Continuing without password").toString());
				}
			
			// The flag is true only for an SSH target whose alos is LINUX, compared without regard
			// to case.
			if(isSSH && alos != null && alos.equalsIgnoreCase("LINUX"))
				isItAgentLessComp = true;
			else
				isItAgentLessComp = false;
			
			logger.debug(new StringBuffer().append(logPrefix).append(" isItAgentLessComp flag : ").append(isItAgentLessComp).toString());
			
			//get redis IPaddress information
			if( targetHost	!= null && targetHost.length() > 0 	&& !targetHost.equalsIgnoreCase("none"))   {
				logger.info(new StringBuffer().append(logPrefix).append(" Using REDIS IPAddress :").append(targetHost).toString());
				redisInfo.setRedisIp(targetHost);
					}
			else {
				logger.info(new StringBuffer().append(logPrefix).append(" REDIS IPAddress is null or empty or none : ").append(targetHost).toString());
				logger.info(new StringBuffer().append(logPrefix).append(" Using Default REDIS IPAddress :").append(REDIS_DEFAULT_IP).toString());
				redisInfo.setRedisIp(REDIS_DEFAULT_IP);
				}
			
			//get the Port Number information
		
			if( portNo != null && portNo.length() > 0 && !portNo.equalsIgnoreCase("none"))   {
				try{
					// A non-numeric port such as "abc" falls back to 6379 instead of failing the
					// constructor.
					int redisPort = Integer.parseInt(portNo);
					logger.info(new StringBuffer().append(logPrefix).append(" Using REDIS Port :").append(redisPort).toString());
					redisInfo.setRedisPort(redisPort);
					}
				catch(NumberFormatException numberFormatException){
						logger.info(new StringBuffer().append(logPrefix).append(" Invalid Redis port number :").append(portNo).toString());
						logger.info(new StringBuffer().append(logPrefix).append(" Using Default REDIS port :").append(REDIS_DEFAULT_PORT).toString());
						redisInfo.setRedisPort(REDIS_DEFAULT_PORT);
				}
			}
			else{
				logger.info(new StringBuffer().append(logPrefix).append(" REDIS Port is null or empty or none : ").append(portNo).toString());
				logger.info(new StringBuffer().append(logPrefix).append(" Using Default REDIS port :").append(REDIS_DEFAULT_PORT).toString());
				redisInfo.setRedisPort(REDIS_DEFAULT_PORT);
			}
		
			//updating the eg_measures INI file values
			updateINIFileObject();
			logger.info(new StringBuffer().append(logPrefix).append(" RedisBase initialized successfully").toString());
			}
		catch(Exception e) {
			// Any failure here is logged and swallowed, so the object is still built, possibly
			// with only some of its settings applied.
			logger.error(new StringBuffer().append(logPrefix).append(" Exception while initializing RedisBase").toString(), e);
			}	
	}

	/////////////////////
	//getMetrics()     //
	/////////////////////
	/**
	* This method is used to get the metrics as String When the INFO command is issued in the redis server	
	*
	* @param   redisCommand     The INFO section whose metrics have to be returned as String
	* @return  String           The output of the INFO command, or null if the command is empty or the connection fails 
	*
	**/
	public String getMetrics(String redisCommand) {
		// A null or empty section name returns null without opening a connection.
		if(redisCommand != null && redisCommand.length() > 0) {
		
			String redisCommandOutput	=	null;
			Jedis 	jedisConnection		=	null;
		
			try{
				// Every call opens a fresh connection and the finally block below closes it, so no
				// connection outlives one INFO request.
				jedisConnection	=	getConnection();
				if (jedisConnection == null) {
					logger.info(new StringBuffer().append(logPrefix).append("JEDIS Connection object is NULL hence returning null String").toString());
					return null;
				}
			
				// INFO with a section name returns that section's text, for example "# Server"
				// followed by key:value lines. Any exception leaves the output null.
				redisCommandOutput	=	((BinaryJedis)jedisConnection).info(redisCommand);
				logger.debug(new StringBuffer().append(logPrefix).append(" Successfully executed the REDIS Command").toString());
				}
			
			catch (Exception e) {
				logger.error(new StringBuffer().append(logPrefix).append(" [getRedisMetrics] Exception occured while connecting to Redis..").toString(),e);
				}    
			finally {
				// This runs on success, on exception and on the early null return, so the socket
				// is always released.
				closeConnection(jedisConnection);
				jedisConnection = null;
				}	
			logger.debug(new StringBuffer().append(logPrefix).append(" Result for REDIS Command [").append(redisCommand).append("] :").append(redisCommandOutput).toString());
			return redisCommandOutput;
		}
		else {
			logger.info(new StringBuffer().append(logPrefix).append("REDIS_COMMAND is NULL or EMPTY hence returning null String").toString());
			return null;
		}
	}
	
	/////////////////////
	//getConnection()  //
	/////////////////////
	/**
	* This method returns the JEDIS Connection object using the Redis IPAddress and Port	
	*
	* @return JedisConnection   
	*
	**/
	
	public Jedis getConnection(){
		Jedis jedis = null;
		try{
			//Connect to NOSQL I.P Address and Port numbers.
			jedis		=	new Jedis(redisInfo.getRedisIp(), redisInfo.getRedisPort());
		
			//get the configured password information
			String redisPwd	=	 redisInfo.getRedisPass(); 
		
			//No password is configured, so the JEDIS Connection object is returned without authentication
			if( redisPwd == null || redisPwd.length() <= 0 || redisPwd.equalsIgnoreCase("none")){
				logger.debug(new StringBuffer().append(logPrefix).append(" REDIS password is null or empty or none : ").append(redisPwd).append(" Hence returning the JEDIS Connection WITHOUT authenticating.").toString());
				logger.debug(new StringBuffer().append(logPrefix).append(" JEDIS Connection is created successfully !!!").toString());
				return jedis;
			}
			//A password is configured, so authenticate the JEDIS Connection object
			else 
			{
				((BinaryJedis)jedis).auth(redisPwd);
				logger.debug(new StringBuffer().append(logPrefix).append(" Password authentication is success !!!").toString());
				logger.debug(new StringBuffer().append(logPrefix).append(" JEDIS Connection is created successfully with password authentication !!!").toString());
				return jedis;
			}
		}
		catch(JedisConnectionException connectionError){
			logger.error(new StringBuffer().append(logPrefix).append(" [getConnection] Error while connecting to Redis Server ").toString(),connectionError);
			closeConnection(jedis);
			// Connection and AUTH errors are logged and rethrown. getMetrics catches them and
			// returns null.
			throw connectionError;
		}
		catch(JedisDataException dataError){
			logger.error(new StringBuffer().append(logPrefix).append(" [getConnection] Error while authenticating Redis Server").toString(),dataError);
			closeConnection(jedis);
			throw dataError;
		}
	}
	
	/////////////////////
	//closeConnection()//
	/////////////////////
	/**
	* This method closes the JEDIS Connection object	
	*
	* @param jedis	The JEDIS Connection object
	*
	**/
	
	public void closeConnection(Jedis jedis){
		if(jedis == null)
			logger.info(new StringBuffer().append(logPrefix).append(" JEDIS Connection null or already closed !!!").toString());
		
		else
		{
			try{
				// close is called only while the socket is still connected. Otherwise nothing is
				// done apart from logging.
				if(((BinaryJedis)jedis).isConnected())
				{
					jedis.close();
					jedis = null;
					logger.debug(new StringBuffer().append(logPrefix).append(" JEDIS Connection is closed successfully !!!").toString());
				}	
				//If the JEDIS Connection is already closed ...make the reference as null
				else{
					jedis = null;
					logger.info(new StringBuffer().append(logPrefix).append(" JEDIS Connection is already closed !!!").toString());
				}
			}
			catch(Exception closeException){
				logger.error(new StringBuffer().append(logPrefix).append(" [closeConnection] Error while closing the Jedis connection ").append(closeException).toString());
			}
		}
	}
	
	
	
	/////////////////////
	//updateINIFileObject()  //
	/////////////////////
	/**
	* This method is used to reload the INI file object
	*
	*
	**/
	
	
	public void updateINIFileObject(){
		// A blank path or "none" skips loading and keeps whatever measures object RedisInfo
		// already holds.
		if(iniFilePath == null || iniFilePath.length() == 0 || iniFilePath.equalsIgnoreCase("none")){
			return;
		}
		else
		{
		try{
			
			// The full path is the install directory followed by the relative path, for example
			// installDir + "/agent/config/eg_measures.ini".
			IniFile egMeasures	=	new IniFile(new StringBuffer().append(installDir).append(iniFilePath).toString());
			
			
			//Update the measuares ini file with new object
			redisInfo.setEgMeasures(egMeasures);
			logger.debug(new StringBuffer().append(logPrefix).append(" [updateINIFileObject] updating the INI File : ").append(iniFilePath).toString());
		}
		catch(Exception iniException){
			logger.error(new StringBuffer().append(logPrefix).append(" [updateINIFileObject] Exception Occured  :").append(iniFilePath).toString(),iniException);
		}
		}
	}
	
	
	
	
	
	/////////////////////
	//hasDescriptorName()//
	/////////////////////
	/**
	* This method is used to check whether the linetoken has the descriptor name....it is used additionally for the info based parsing
	*
	* @param lineString           The String which is in the form of line token.
	* @return boolean    		  It will return true if the line token has both the colon and the equals delimiter
	*
	**/
	
	private boolean hasDescriptorName(String lineString) {
		if (lineString !=  null  &&  lineString.length() >  0 ){
			// A descriptor line needs both delimiters, as in "cmdstat_get:calls=84,usecs=6646". A
			// plain line such as "uptime_in_seconds:500" has no '=' and is parsed as a single
			// measure.
			if(lineString.indexOf(COLON_DELIMITER) > -1  && lineString.indexOf(EQUALS_DELIMITER) > - 1)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	
	
		
	/////////////////////
	//isValidMeasureLine()//
	/////////////////////
	/**
	* This method is used to verify whether the linetoken is valid 
	*
	* @param lineString           The String which is in the form of line token.
	* @param delimiter			 Delimiter String for verification
	* @return boolean    		  It will return true if the line token has valid delimiter string
	*
	**/
	public boolean isValidMeasureLine(String lineString , String delimiter){
		if (lineString !=  null  &&  lineString.length() >  0 ){
			if(lineString.indexOf(delimiter) > -1  )
				return true;
			else
				return false;
		}
		else
			return false;
	}

	
	
	
	
	/////////////////////
	//isValidCategoryLine()//
	/////////////////////
	/**
	* This method is used to verify whether the linetoken has the category name or not
	*
	* @param lineString           The String which is in the form of line token.
	* @return boolean    		  It will return true if the line token has category name
	*
	**/
	
	public boolean isValidCategoryLine(String lineString){
		if (lineString !=  null  &&  lineString.length() >  0 ){
			// Any '#' anywhere in the line counts. parseMetrics only asks this question after the
			// colon test has failed.
			if(lineString.indexOf(HASH_DELIMITER) >=  0 )
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	
	/////////////////////
	//parseMetrics()  //
	/////////////////////
	

	/**
	* This method is used to parse the metrics information which are obtained for INFO or COMMAND STATS  or CLIETN STATS  as String 
	*
	* @param measureString            The String which is obtained for  serverInfo command
	* @param  infoBased				  True - If it is for Command Stats or Client Stats Measurss, False - If it is the info commands metrics	
	* @return Hashtable    		      The parsed measures will be stored in the hashtable.
	*
	**/
	public Hashtable parseMetrics(String measureString,boolean infoBased){
		logger.debug(new StringBuffer().append(logPrefix).append(" Inside [parseMetrics] the redis measures are being parsed ").toString());
		Hashtable resultTable = new Hashtable();
		
		try {
			//StringTokenizer for each line from the measureString obtained for  INFO  command
			StringTokenizer lineTokenizer	= new StringTokenizer(measureString,"\n");
			String category					= "";
			Hashtable nonInfoMeasureTable	= new Hashtable();
			Hashtable infoMeasureTable		= new Hashtable();
			Hashtable descriptorTable		= new Hashtable();
			while (lineTokenizer.hasMoreTokens()) {
			
				String descriptorName	=	"";
				String measureName		=	"";
				String measureValue		=	"";
				String lineString		=	lineTokenizer.nextToken().trim();
				// The colon test comes before the category test, so a header line that contains a
				// colon is taken as a measure line.
				if (isValidMeasureLine(lineString,COLON_DELIMITER)) {
					//For the info based lines the text before the colon is the descriptor name
					if(infoBased && hasDescriptorName(lineString))	{					
						//Eg  calls=84, usecs=6646, usecs_per_call=79.12							     
						descriptorName		=	lineString.substring(0, lineString.indexOf(COLON_DELIMITER)).trim();
						StringTokenizer measureTokenizer = new StringTokenizer(lineString.substring(lineString.indexOf(COLON_DELIMITER)+1).trim(), COMMA_DELIMITER);
						// Each descriptor gets its own table, so values from one command never mix
						// with those of another.
						infoMeasureTable		=	new Hashtable();		
						while(measureTokenizer.hasMoreTokens()){
							String measureToken	= measureTokenizer.nextToken();					
							// Comma parts without '=' are dropped. The value is everything after
							// the first '=', so "a=b=c" gives the name a and the value "b=c".
							if (isValidMeasureLine(measureToken,EQUALS_DELIMITER)) {				
								measureName		=	measureToken.substring(0, measureToken.indexOf(EQUALS_DELIMITER)).trim();
								measureValue	=	measureToken.substring(measureToken.indexOf(EQUALS_DELIMITER)+1).trim();
									
									//Assuming each measure has Unique Key
									if(measureName.contains(":"))
										measureName = measureName.replace(":","");
									infoMeasureTable.put(measureName, measureValue);
								}
							}
							// A repeated descriptor name replaces the earlier table.
							descriptorTable.put(descriptorName,infoMeasureTable);
						}
						//For the Info commands  - the metric name is just obtained
					else{
						measureName		=	lineString.substring(0, lineString.indexOf(COLON_DELIMITER)).trim();
						measureValue	=	lineString.substring(lineString.indexOf(COLON_DELIMITER)+1).trim();
						// The value keeps any later colons, so "a:b:c" gives the name a and the
						// value "b:c". A repeated name keeps the last value.
						nonInfoMeasureTable.put(measureName, measureValue);
					}
				}
				// get the category section i.e; Memory, Server, Persistence, CPU...etc in Redis, Command Stats, Client Stats
				else if(isValidCategoryLine(lineString)){
					// substring(1) assumes the '#' is the first character, so "# Commandstats"
					// becomes "Commandstats". Each header replaces the previous one, so only the
					// last category seen is kept.
					category	=	lineString.substring(1).trim();
				}
			}
			//Put the values in the resultTable based on the Info based or non-Info based
			if(infoBased){
				logger.debug(new StringBuffer().append(logPrefix).append(" [parseMetrics] the result table is info based ").toString());	
				resultTable.put(category,descriptorTable);
			}
			else{
				logger.debug(new StringBuffer().append(logPrefix).append(" [parseMetrics] the result table is non-info based ").toString());	
				resultTable.put(category,nonInfoMeasureTable);
			}
			
		}catch(Exception e) {
			logger.error(new StringBuffer().append(logPrefix).append(" [parseMetrics] Exception occured while fetching the values from testTable ").toString(),e);
		}
		logger.info(new StringBuffer().append(logPrefix).append(" [parseMetrics] The Resultant table of parsed metrics : \n").append(resultTable).toString());
		return resultTable;
	}
	
	

		
	
	
	/////////////////////////
	//getModifiedTime()    //
	/////////////////////////
	
	/**
	* This method is used to get the latest modified date of the INI file
	*
	
	* @return long   		    The datetime of the last modified INI File
	*
	**/
	
	
	public long getModifiedTime()   {
		// The return value is not used. The modification time is read from the same installDir +
		// iniFilePath path that updateINIFileObject loads.
		redisInfo.getEgMeasures();
		long last	=	IniFile.getLastModified(new StringBuffer().append(installDir).append(iniFilePath).toString());
		logger.info(new StringBuffer().append(logPrefix).append(" [getModifiedTime] The INI File : ").append(iniFilePath).append(" was modified latestly on ").append(last).toString());
		return  last;
	}
	
	
	
	///////////////////
	//GETINDEXTABLE  //
	///////////////////
	
	/**
	* This method Returns the table of INI name and index of the Subject
	*
	* @param redisIndexSubject    The Section whose index want to loaded from the INI file.
	* @return Hashtable       The table of INI name and index of the Subject.
	*
	**/
	
	public Hashtable getIndexTable(String redisIndexSubject){
		IniFile egMeasure		= redisInfo.getEgMeasures();
		// Every key in the section maps to its raw value, which the measure methods later parse as
		// an int index into the measure list.
		String[] indexTable		= egMeasure.getVariables(redisIndexSubject);
		Hashtable indexMappingTable	= new Hashtable();
	
		for (int i=0; i<indexTable.length; i++) {
			indexMappingTable.put(indexTable[i],egMeasure.getValue(redisIndexSubject,indexTable[i]));
		}
		logger.info(new StringBuffer().append(logPrefix).append(" [getIndexTable] returning the table of INI name and index of the Subject ").append(redisIndexSubject).append(" in indexMappingTable : ").append(indexMappingTable).toString());
		return indexMappingTable;
	}
	
	
	
	////////////////////
	//GETNAMETABLE    //
	////////////////////
	
	/**
	* This method Returns the table of redis name and INI name of the Subject.
	*
	* @param redisNameSubject    The Section whose SubjectName want to loaded from the INI file.
	* @return Hashtable       The table of Redis name and INI name of the Subject.
	*
	**/
	
	public Hashtable getNameTable(String redisNameSubject)   {
		IniFile egMeasure		= redisInfo.getEgMeasures();
		String[] nameTable		= egMeasure.getVariables(redisNameSubject);
		Hashtable nameMappingTable	= new Hashtable();
		for (int j=0; j<nameTable.length; j++) {
			String name	=	egMeasure.getValue(redisNameSubject,nameTable[j]);
			String versionBasedNameing = "";
			// A comma-separated value lists several server names for one INI key.
			// "used_memory,mem_used" maps both names to that key, so whichever name the server
			// reports is matched.
			if(name.contains(",")){
				StringTokenizer stringTokenizer = new StringTokenizer(name,",");
				while(stringTokenizer.hasMoreTokens()){
					versionBasedNameing = stringTokenizer.nextToken();
					nameMappingTable.put(versionBasedNameing ,nameTable[j]);
				}			
			}
			else
				nameMappingTable.put(name ,nameTable[j]);
		}
		logger.info(new StringBuffer().append(logPrefix).append(" [getNameTable] returning the table of redis name and INI name of the Subject ").append(redisNameSubject).append(" in nameMappingTable : ").append(nameMappingTable).toString());
		return nameMappingTable;
	}
	
	
	
	////////////////////
	//GETNAMELIST     //
	////////////////////
	
	/**
	* This method Returns the list of redis name of the Subject.
	*
	* @param redisNameSubject    The Section whose SubjectName want to loaded from the INI file.
	* @return ArrayList       The list of Redis names of the Subject.
	*
	**/
	
	public ArrayList getNameList(String redisNameSubject)  {
		ArrayList redisNameList	=	new ArrayList();
		Hashtable nameMappingTable=	getNameTable(redisNameSubject);
		// The list holds the same names as the keys of getNameTable, without the mapping.
		Iterator names			=	(Iterator)nameMappingTable.keys();
		while (names.hasNext()) {
			String name	=	(String)names.next();
			redisNameList.add(name);
		}
		logger.info(new StringBuffer().append(logPrefix).append(" [getNameList] returning the list of redis name of the Subject ").append(redisNameSubject).append(" in redisNameList : ").append(redisNameList).toString());
		return redisNameList;
	}
	
	
	//////////////////////
	//INTIALIZE         //
	//////////////////////
	
	/**
	* This method creates and initializes the measuare list to the default value -5
	*
	* @param size The Size of the measure Array list
	* @return ArrayList The ArrayList with default values
	*
	**/
	
	public ArrayList finalMeasures(int size) {
		ArrayList measure	=	new ArrayList();
		for (int z=0; z<size; z++)
			measure.add(new Double(-5));
		logger.info(new StringBuffer().append(logPrefix).append(" [finalMeasures] creating and initializing the measure list ").toString());
		return measure;
	}
	
	
	
	///////////////////////////////
	//getRedisMeasureNonInfoBased()    //
	///////////////////////////////
	/**
	* This method is used to map the parsed metrics without descriptors to the measures and add them
	*
	*
	* @param metricObject			   The Hashtable of parsed metrics
	* @param nameSubject			   The Section of the INI file to load the SubjectName Informations
	* @param indexSubject			   The Section of the INI file to load the IndexInformations
	* @param measureIndexTable		   The Table containing the INI name and corresponding index
	* @param measureNameTable		   The Table containing the Redis command information and its corresponding INI file for mapping
	* @param redisNameList			   The ArrayList containing the Redis command information extracted from the INI file for mapping
	* @param lastModifiedTime		   The long value of the Last modified time for loading INI file
	*
	**/
	
	public void getRedisMeasureNonInfoBased(Hashtable metricObject,String nameSubject,String indexSubject,Hashtable measureIndexTable,Hashtable measureNameTable,ArrayList redisNameList,long lastModifiedTime){
		try{
			
			// A null or empty table adds no measures at all.
			if (metricObject == null|| metricObject.size() ==0){
				logger.debug(new StringBuffer().append(logPrefix).append("[getRedisMeasureNonInfoBased]  metricObject is null or empty ,thus returning null").toString());
				return;
			}else{
				long modifiedTime = getModifiedTime();
				//LastModified Time of the INI file has been modified...so reload the INI File		
				if((modifiedTime - lastModifiedTime) > 0){
					modifiedDate		=	new Date(modifiedTime);
					updateINIFileObject();					
					measureIndexTable	= 	getIndexTable(indexSubject);
					measureNameTable	=	getNameTable(nameSubject);
					redisNameList		=	getNameList(nameSubject);					
				}
				logger.debug(new StringBuffer().append(logPrefix).append(" metricObject :").append(metricObject).toString());
				logger.debug(new StringBuffer().append(logPrefix).append(" measureIndexTable :").append(measureIndexTable).toString());
				logger.debug(new StringBuffer().append(logPrefix).append(" measureNameTable  :").append(measureNameTable).toString());
				logger.debug(new StringBuffer().append(logPrefix).append(" redisNameList     :").append(redisNameList).toString());

				
				// A single list of measureCount slots is filled and then added once for each test
				// key.
				ArrayList measure	=	finalMeasures(measureCount);
				Iterator testKeys	=	(Iterator)metricObject.keys();
				
				//In this method there wont be any descriptors	                            
				while (testKeys.hasNext()) {
					String testKey 		=	(String)testKeys.next();
					Hashtable testKeyValue	= 	null;
					try{
						testKeyValue	=	(Hashtable)metricObject.get(testKey);
						logger.debug(new StringBuffer().append(logPrefix).append(" [getRedisMeasureNonInfoBased] The Metric key and value table is : ").append(testKeyValue).toString());
					}catch(Exception testTableException){
						logger.error(new StringBuffer().append(logPrefix).append(" [getRedisMeasureNonInfoBased] Exception occured while fetching the values from testTable ").toString(),testTableException);
					}
					if(testKeyValue != null && testKeyValue.size() > 0 ){
						Iterator metricKeys	=	(Iterator)testKeyValue.keys();
						while (metricKeys.hasNext()) {
							String metricKey			= (String)metricKeys.next();
							Object metricKeyValue	=	null;
							try{
								metricKeyValue	=	testKeyValue.get(metricKey);	
							}catch(Exception metricValueException){
								logger.error(new StringBuffer().append(logPrefix).append(" [getRedisMeasureNonInfoBased] Exception occured while getting fetching the values from metricTable ").toString(),metricValueException);
							}
							// Only server names listed in the INI name section are mapped. Every
							// other key is ignored.
							if (redisNameList.contains(metricKey)) {
								String metricName	=	(String)measureNameTable.get(metricKey);
								// The server name is turned into an INI name and then into a slot
								// index. The index must be below measureCount. A missing entry or
								// a non-numeric index throws here, and the outer catch ends the
								// whole call.
								int index			=	Integer.parseInt(measureIndexTable.get(metricName).toString());
									
								try{	
									// A value that is not numeric keeps the -5 default for this
									// slot only.
									double value	=	Double.parseDouble(metricKeyValue.toString());
									measure.set(index, new Double(value));							
									logger.debug(new StringBuffer().append(logPrefix).append(" [getRedisMeasureNonInfoBased] index : ").append(index).append(" ==> metric name : ").append(metricKey).append(" value: ").append(value).toString());
								}catch(Exception numberFormatException){
									logger.error(new StringBuffer().append(logPrefix).append(" [getRedisMeasureNonInfoBased] Exception occured while parsing String to Double").toString(),numberFormatException);
								}
							}
						}
						logger.info(new StringBuffer().append(logPrefix).append("  [getRedisMeasureNonInfoBased]  The ArrayList  measure contains = ").append(measure).toString());		
						addMeasures(measure);
					}	
				}
			}	
		}catch(Exception redisMeasureException){
			logger.error(new StringBuffer().append(logPrefix).append(" Exception occered in [getRedisMeasureNonInfoBased] ").toString(),redisMeasureException);
		}
	}	
	
	
	
	///////////////////////////////
	//getRedisMeasureInfoBased()    //
	///////////////////////////////
	/**
	* This method is used to map the parsed metrics of each descriptor to the measures and add them per descriptor
	*
	*
	* @param metricObject			   The Hashtable of parsed metrics
	* @param nameSubject			   The Section of the INI file to load the SubjectName Informations
	* @param indexSubject			   The Section of the INI file to load the IndexInformations
	* @param measureIndexTable		   The Table containing the INI name and corresponding index
	* @param measureNameTable		   The Table containing the Redis command information and its corresponding INI file for mapping
	* @param redisNameList			   The ArrayList containing the Redis command information extracted from the INI file for mapping
	* @param lastModifiedTime		   The long value of the Last modified time for loading INI file
	*
	**/
	
	public void getRedisMeasureInfoBased(Hashtable metricObject,String nameSubject,String indexSubject,Hashtable measureIndexTable,Hashtable measureNameTable,ArrayList redisNameList,long lastModifiedTime){
		try{
			if (metricObject == null|| metricObject.size() ==0){
				logger.debug(new StringBuffer().append(logPrefix).append("[getRedisMeasureInfoBased]  metricObject is null or empty ,thus returning null").toString());
				return;
			}
			else{
				// Reload works as in getRedisMeasureNonInfoBased. The updated lastModifiedTime is
				// visible only inside this call.
				long modifiedTime = getModifiedTime();
				//LastModified Time of the INI file has been modified...so reload the INI File		
				if((modifiedTime - lastModifiedTime) > 0){
					modifiedDate		=	new Date(modifiedTime);
					updateINIFileObject();
					measureIndexTable	= 	getIndexTable(indexSubject);
					measureNameTable	=	getNameTable(nameSubject);
					redisNameList		=	getNameList(nameSubject);					
					lastModifiedTime	=	modifiedTime;
				}
				
				// These lines leave out logPrefix, unlike the matching lines in the other method.
				logger.debug(new StringBuffer().append(" metricObject      :").append(metricObject).toString());
				logger.debug(new StringBuffer().append(" measureIndexTable :").append(measureIndexTable).toString());
				logger.debug(new StringBuffer().append(" measureNameTable  :").append(measureNameTable).toString());
				logger.debug(new StringBuffer().append(" redisNameList     :").append(redisNameList).toString());
				
				// Each descriptor gets a fresh list, so a slot a descriptor does not report keeps
				// the -5 default.
				ArrayList measure	=	finalMeasures(measureCount);
				Iterator testKeys	=	(Iterator)metricObject.keys();
				
				// Unlike getRedisMeasureNonInfoBased, each test table here holds descriptor tables
				while (testKeys.hasNext()) {
					String testKey 	= (String)testKeys.next();
					logger.debug(new StringBuffer().append(logPrefix).append("[getRedisMeasureInfoBased] The Test Name is  : ").append(testKey).toString());
					Hashtable testKeyValue	=	null;
					
					try{
						testKeyValue	=	(Hashtable)metricObject.get(testKey);
						//The descriptor table value 
						logger.debug(new StringBuffer().append(logPrefix).append(" [getRedisMeasureInfoBased] The Discriptor Table is : ").append(testKeyValue).toString());
					}catch(Exception testTableException){
						logger.error(new StringBuffer().append(logPrefix).append(" [getRedisMeasureInfoBased] Exception occured while fetching the values from testTable ").toString(),testTableException);
					}
					
					if(testKeyValue != null && testKeyValue.size() > 0 ){	      
						Iterator discriptorKeys	=	(Iterator)testKeyValue.keys();      
						while (discriptorKeys.hasNext()) {
							String discriptorKey	=	(String)discriptorKeys.next();   // e.g. cmdstat_get   
							Hashtable discriptorKeyValue	=	null;
							
							try{
								discriptorKeyValue	=	(Hashtable)testKeyValue.get(discriptorKey);
							}catch(Exception discriptorException){
								logger.error(new StringBuffer().append(logPrefix).append(" [getRedisMeasureInfoBased] Exception occured while getting fetching the values from discriptor table ").toString(),discriptorException);
							}							
							// The descriptor name is stored in a static field, so it is shared by
							// all instances of this class.
							isDescriptorName	=	true;
							descriptorName		=	discriptorKey;							
							if(discriptorKeyValue != null && discriptorKeyValue.size() > 0){
								measure	=	finalMeasures(measureCount);
								
								Iterator metricKeys	=	(Iterator)discriptorKeyValue.keys();
								
								// Get the descriptor name and Value
								
								while (metricKeys.hasNext()) {
									String metricKey			= (String)metricKeys.next();
									Object metricKeyValue	=	null;
									
									try{
										metricKeyValue			= discriptorKeyValue.get(metricKey);
									}catch(Exception metricValueException){
										logger.error(new StringBuffer().append(logPrefix).append(" [getRedisMeasureInfoBased] Exception occured while getting fetching the values from metric table ").append(discriptorKeyValue).toString(),metricValueException);
									}
									if (redisNameList.contains(metricKey)) {
										String metricName	=	(String)measureNameTable.get(metricKey);
										// capturing the index value corresponding to metricName 
										int index			= Integer.parseInt(measureIndexTable.get(metricName).toString());										
										try{													
											double value	=	Double.parseDouble(metricKeyValue.toString());
											measure.set(index, new Double(value));	
											logger.debug(new StringBuffer().append(logPrefix).append(" [getRedisMeasureInfoBased] discriptor : ").append(descriptorName).append(" index : ").append(index).append(" ==> metric name : ").append(metricKey).append(" value : ").append(value).toString());
										}catch(Exception numberFormatException){
											logger.error(new StringBuffer().append(logPrefix).append(" [getRedisMeasureInfoBased] Exception occured while parsing String to Double").toString(),numberFormatException);
										}
									}
								}
								logger.info(new StringBuffer().append(logPrefix).append(" [getRedisMeasureInfoBased] ").append(descriptorName).append(",The ArrayList  measure contains = ").append(measure).toString());		
								// Measures are added once per descriptor that has a non-empty
								// table, with the descriptor as the row name.
								addMeasures(descriptorName, measure);
							}	
						}
					}
				}
			}	
		}catch(Exception redisMeasureException){
			logger.error(new StringBuffer().append(logPrefix).append(" Exception occered in [getRedisMeasureNonInfoBased] ").toString(),redisMeasureException);
		}
	}	
	
	
	/**
	* Compares the current uptime of the Redis server with the previous one to detect a restart
	*
	* @return boolean  True if the uptime went down since the previous call
	*
	**/
	public boolean isRedisRestarted(){
		
		// The "Server" section must contain a "# Server" header, so that parseMetrics keys the
		// result under the "Server" key used below.
		String serverString					=	getMetrics("Server");		
		Hashtable results						=	parseMetrics(serverString,false);
		Hashtable serverKey					=	(Hashtable)results.get("Server");
		// When the section is missing or the connection failed, the flag from the previous call is
		// returned unchanged.
		if(serverKey == null){
			logger.error(new StringBuffer().append(logPrefix).append(" [isRedisRestarted] Server metrics are not available").toString());
			return isRestarted;
		}
		Object serverUpTime					=	serverKey.get("uptime_in_seconds");
		
		try{
			// A missing uptime key leads to a NullPointerException. The catch below then returns
			// the previous flag, and previousUpTime stays as it was.
			double upTime							=	Double.parseDouble(serverUpTime.toString());
			logger.debug(new StringBuffer().append(logPrefix).append("The up time of Redis : ").append(upTime).toString());
			logger.debug(new StringBuffer().append(logPrefix).append("The previous uptime of Redis : ").append(previousUpTime).toString());
			
			// A restart is reported only when uptime goes down, for example from 5000 to 30. The
			// first call compares against 0.0 and so returns false. Each test keeps the baseline of
			// its own server.
			if(previousUpTime	>	upTime){
				isRestarted								=	true;				
				previousUpTime						=	upTime;
				logger.debug(new StringBuffer().append(logPrefix).append(" [getRedisMeasureForCommandStats] Redis Server has been restarted......").toString());
			}
			else{
				isRestarted							=	false;					
				previousUpTime						=	upTime;
			}
		}catch(Exception exception){
			logger.error(new StringBuffer().append(logPrefix).append(" [getRedisMeasureForCommandStats] Exception occured while parsing the String to Double").toString(), exception);
		}
		return isRestarted;
	}
}
