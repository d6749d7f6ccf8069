package unnamed;

import com.eg.IniFile;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;
import com.eg.EgInstallInfo;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Shared base for Elasticsearch tests: it resolves host, port, protocol and credentials once, then
 * maps eg_measures.ini entries to REST URLs, JSON paths and measure indexes.
 */
public class ElasticSearchBase extends GenericTest {

	public ElasticSearchInfo esInfo = null;
	boolean isItAgentLessComp = false;
	private static final int ELASTIC_SEARCH_DEFAULT_PORT=9200;
	private static final String ELASTIC_SEARCH_DEFAULT_IP="127.0.0.1";
	private static final String ELASTIC_SEARCH_DEFAULT_PROTOCOL="http";

	private static final String ELASTICSEARCH_TEST_URL_MAPPING_SUB = "ELASTICSEARCH_TEST_URL_MAPPING";

	public static String installDir = EgInstallInfo.getInstallDir();
	private static String iniFilePath = "/agent/config/eg_measures.ini";


	
	protected static final Logger logger=LoggerFactory.getLogger("ELASTICSEARCHLOGGER");
	/**
	 * Instance initializers run after super(args) returns, so reportingName, portNo and entity
	 * already hold their parsed values here.
	 */
	protected String logPrefix = " ["+reportingName + ":" +portNo+"] ["+entity+"] ";
	
	static{
		
		// Set in a static block so it is in place before any Apache HttpClient class in this JVM
		// creates its commons-logging logger, which keeps HttpClient's own output quiet.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
	}
	


	public ElasticSearchBase(String[] args) {

		super(args);
		// Any failure here is only logged, so esInfo can be left partly filled and later getters
		// may return unset values.
		try
		{
			logger.info(logPrefix+"Initializing ElasticSearchBase ...");

			esInfo = new ElasticSearchInfo(reportingName);

			// Null, empty or "none" (any case) falls back to 127.0.0.1.
			if((targetHost == null)||(targetHost.length() <=0)||(targetHost.equalsIgnoreCase("none"))){ 
				logger.info(logPrefix+" targetHost is null or empty or none : "+targetHost);
				logger.info(logPrefix+" Using Default targetHost :" + ELASTIC_SEARCH_DEFAULT_IP);
				esInfo.setElasticSearchIp(ELASTIC_SEARCH_DEFAULT_IP);
			} else {
				logger.info(logPrefix+" Using targetHost :" +targetHost);
				esInfo.setElasticSearchIp(targetHost);
			}


			if((portNo == null)||(portNo.length() <=0)||(portNo.equalsIgnoreCase("none"))){
				logger.info(logPrefix+" portNo is null or empty or none : "+portNo);
				logger.info(logPrefix+" Using Default portNo :" + ELASTIC_SEARCH_DEFAULT_PORT);
				esInfo.setElasticSearchPort(ELASTIC_SEARCH_DEFAULT_PORT);

			}else{
				// A port that is not an integer, such as "92a0", falls back to 9200 instead of
				// failing construction.
				try{
					int tempPortNo=Integer.parseInt(portNo); 
					logger.info(logPrefix+" Using portNo :" + tempPortNo);
					esInfo.setElasticSearchPort(tempPortNo);
				}catch(NumberFormatException ne){
					logger.info(logPrefix+" Invalid portNo : "+portNo+" Using Default portNo :" + ELASTIC_SEARCH_DEFAULT_PORT);
					esInfo.setElasticSearchPort(ELASTIC_SEARCH_DEFAULT_PORT);

				}
			}


			// Counts as agentless only when monitored over SSH and alos is LINUX, in any case.
			if(isSSH && (alos!=null) && (alos.equalsIgnoreCase("LINUX")))
				isItAgentLessComp = true;
			else
				isItAgentLessComp = false;

			String elastic_search_User = readInputParameters("elasticsearch_UserName","Elastic_Search_user","none");
			String elastic_search_Pass = readInputParameters("elasticsearch_Password","Elastic_Search_password","none");
			String isSSL = readInputParameters("ssl_Enabled","ssl","false");
			String remoteHost = readInputParameters("elasticsearch_RemoteHost","Cloud_Instance_URL","none");
			String protocol = ELASTIC_SEARCH_DEFAULT_PROTOCOL;

			// Only "true" or "yes" (any case, surrounding spaces ignored) turns on https; every
			// other value keeps http.
			if(isSSL.trim().equalsIgnoreCase("true") || isSSL.trim().equalsIgnoreCase("yes") ){
				protocol = "https";
			}
			esInfo.setItAgentLessComp(isItAgentLessComp);
			esInfo.setElasticSearchUser(elastic_search_User);
			esInfo.setElasticSearchPass(elastic_search_Pass);
			esInfo.setElasticSearchProtocol(protocol);
			esInfo.setElasticSearchRemoteHost(remoteHost);

		}catch (Exception e) {
			logger.error(logPrefix+" Exception while initializing ElasticSearchBase",e);
		}
	}


	/**
	 * Gets the values of input parameters.
	 * 
	 * @param dispName : display name of the parameter
	 * @param paramName : parameter form iTRS
	 * @param defaultValue : Default value to be used when parameter coming from the iTRS is null, empty or none
	 * @return value of the parameter
	 * 
	 */
	protected String readInputParameters(String dispName, String paramName, String defaultValue){

		// The default is used when the value is null, empty or "none" (any case).
		if (paramName == null){
			return null;
		}
		
		String dValue= getValueForParam(paramName);

		if((dValue == null) || (dValue.length() <= 0) || (dValue.equalsIgnoreCase("none"))){
			logger.debug(logPrefix+dispName +" is null or empty or none or false or disabled : " + dValue);
			dValue=defaultValue;
			logger.info(logPrefix+"Using default "+dispName +" as " + dValue);
		}else{
			// The match is case-sensitive on paramName. "Elastic_Search_password" contains
			// "password", so its value is never written to the log.
			if(paramName.contains("pass") || paramName.contains("password") || paramName.contains("pwd")) 
				logger.info(logPrefix+"Given "+dispName +" is succesfully entered");
			else
				logger.info(logPrefix+"Given "+dispName +" is " + dValue);
		}

		return dValue;
	}


	/**
	 * Sets the values for the measure list.
	 * 
	 * @param measureListSize : max index of the measureList
	 * @return ArrayList : measureList with values -5
	 * 
	 */
	public ArrayList finalMeasures(int measureListSize){

		// Every slot starts at -5.0, the value that marks a measure as not available;
		// updateMeasureIndex overwrites only the slots it finds.
		ArrayList measureList = new ArrayList();
		for (int i = 0; i < measureListSize; i++) {
			measureList.add(new Double(-5.0));
		}

		logger.debug(logPrefix+" [finalMeasures] creating and initializing the measure list ");

		return measureList;

	}








	/**
	 * Gets the table for given Elastic Search Names or key value pair Mapping table for the particular Subject.
	 * 
	 * @param inisubsection : value from eg_measures.ini file
	 * 
	 * @return Hashtable : hastable of Elastic Search keyValueMapping for the Subject 'subject' list 
	 * 
	 */
	public Hashtable getElasticSearchNamesMappingTable(String inisubsection)
	{
		// The table is reversed: each INI value becomes a key and its variable name becomes the
		// value. If two variables hold the same value, the one read later wins.
		Hashtable mappingTable = new Hashtable();
		try	
		{	
			IniFile inis = new IniFile(installDir+iniFilePath);
			String [] variables = inis.getVariables(inisubsection);


			for (int i = 0; i < variables.length; i++) {		
				String tmpStr = inis.getValue(inisubsection, variables[i]);

				// StringTokenizer splits on any single '~' or '!' character, so the individual
				// values must not contain those characters.
				if(tmpStr.contains("~!~")){			
					StringTokenizer tmpTokens = new StringTokenizer(tmpStr,"~!~");
					while(tmpTokens.hasMoreTokens()){
						String token = tmpTokens.nextToken();
						String key = variables[i];
						mappingTable.put(token,key);
					}

				}else{
					mappingTable.put(tmpStr,variables[i]);

				}
			}



		} 
		catch(Exception e){
			// On any error the entries read so far are still returned, so callers get a partial or
			// empty table rather than an exception.
			logger.error(logPrefix+" [getElasticSearchNamesMappingTable] Exception Occured while mapping the ke value of table for the subject :" +inisubsection,e);
		}

		logger.debug(logPrefix+" [getElasticSearchNamesMappingTable] returning the table of Elastic Search key value pair for the "+inisubsection+" in keyValueMapingTable : "+mappingTable);

		return mappingTable;
	}


	/**
	 * Gets the Index Table for given view name or Index Mapping table for the particular Subject.
	 * 
	 * @param inisubsection : value from eg_measures.ini file
	 * 
	 * @return Hashtable : hastable of index for the Subject 'subject' list 
	 * 
	 */
	public Hashtable getElasticSearchIndexMappingTable(String inisubsection)
	{
		Hashtable indexMappingTable = new Hashtable();
		try	
		{	
			IniFile inis = new IniFile(installDir+iniFilePath);
			String [] variables = inis.getVariables(inisubsection);

			for (int i = 0; i < variables.length; i++) {		
				String value = inis.getValue(inisubsection, variables[i]);
				// Unlike getElasticSearchNamesMappingTable, this keeps the INI direction: variable
				// name maps to its value, which is the measure index.
				indexMappingTable.put(variables[i], value);
			}

		} 
		catch(Exception e){
			logger.error(logPrefix+" [getElasticSearchIndexMappingTable] Exception Occured while mapping the key value of table for the subject :" +inisubsection,e);
		}

		logger.debug(logPrefix+" [getElasticSearchIndexMappingTable] returning the table of INI name and index of the Subject "+inisubsection+" in indexMappingTable : "+indexMappingTable);

		return indexMappingTable;
	}





	/**
	 * Gets the list of REST API URL Table for the particular Subject.
	 * 
	 * @param subject : Subject name
	 * 
	 * @return ArrayList : list of REST API URL for the Subject 'subject' list 
	 * 
	 */
	public ArrayList getRestURLs(String subject)
	{
		ArrayList ElasticSearchURLList = new ArrayList();

		// The URL mapping table is keyed by URL pattern and valued by subject, so all patterns
		// whose subject matches are collected. Hashtable order is unspecified, so the list order
		// is too.
		Hashtable restURLTable = getElasticSearchNamesMappingTable(ELASTICSEARCH_TEST_URL_MAPPING_SUB);
		Iterator keys= (Iterator)restURLTable.keys();

		while(keys.hasNext()){
			String key= (String)keys.next();
			String keyvalue = (String)restURLTable.get(key);
			if(keyvalue.equals(subject)){
				ElasticSearchURLList.add(key);
			}
		}
		logger.debug(logPrefix+" [getRestURLs] returning the list of ElasticSearch URL of the Subject "+subject+" in ElasticSearchURLList : "+ElasticSearchURLList);

		return ElasticSearchURLList;
	}



	/**
	 * Forms a valid Elastic Search Rest URL using protocol,host and port.
	 * 
	 * @return ElasticSearchUrl : constructed ElasticSearchUrl based on the protocol,host and port
	 * 
	 */

	public String formValidElasticsearchRestURL() {
		
		String ElasticSearchUrl = "";
		String remoteHost = esInfo.getElasticSearchRemoteHost();
		String targetHost = esInfo.getElasticSearchIp();


		if(!remoteHost.equalsIgnoreCase("none") && remoteHost!=null){
			ElasticSearchUrl = esInfo.getElasticSearchProtocol()+ "://" + esInfo.getElasticSearchRemoteHost() ;
		}else{
			ElasticSearchUrl = esInfo.getElasticSearchProtocol()+ "://" + esInfo.getElasticSearchIp() + ":" +esInfo.getElasticSearchPort() ;
		}

		logger.debug(logPrefix+" [formValidElasticsearchRestURL] The host URL of the component is : " +ElasticSearchUrl );

		return ElasticSearchUrl ;
	}


	/**
	 * Gets the Elasticsearch version of the particular component.
	 * 
	 * 
	 * @return String : major.minor part of the value from $['version']['number']
	 * 
	 */
	public String getElasticsearchVersion() {

		// default version when it cannot be read
		String verNumber= "5.0";
		String restURL=formValidElasticsearchRestURL();
		String jsonData = getElasticsearchJSONData(restURL);
		try{
			// Null, empty or the text "null" (any case) keeps the default "5.0".
			if(!(jsonData == null || jsonData.equals("") || jsonData.equalsIgnoreCase("Null"))){
				verNumber = (String)JsonPath.read(jsonData, "$['version']['number']");
				// The text after the last dot is dropped: "7.10.2" becomes "7.10", which
				// getElasticSearchRestURLForTest parses as 7.1.
				verNumber = verNumber.substring(0,verNumber.lastIndexOf("."));
			}else{
				logger.warn(logPrefix+" [getElasticsearchVersion] JSON data is NULL or Empty.  jsonData : "+jsonData);
				return verNumber;
			}

		}catch(PathNotFoundException e){
			logger.warn(logPrefix+" [getElasticsearchVersion] $['version'] not found, Using default version number {}",verNumber);

		}
		catch (Exception e) {
			logger.error(logPrefix+" [getElasticsearchVersion] Exception Occured while fetching the version :",e);
			logger.warn(logPrefix+" [getElasticsearchVersion] Using default version number {}",verNumber);
		}

		logger.debug(logPrefix+" [getElasticsearchVersion] The version of the component is : "+verNumber);

		return verNumber;
	}


	/**
	 * Get Elastic Search version specific Rest URL for the particular Subject.
	 * 
	 * @param subject : Subject name
	 * 
	 * @return String : REST URL, or several REST URLs each followed by (~!~) when the INI pattern is split by (*).
	 * Three types of combination are possible for the Subject node_stats.
	 * Those are Elasticsearch section only, Transport section only and Elasticsearch and Transport separate URL
	 * 
	 */
	public String getElasticSearchRestURLForTest(String subject) 
	{

		String restURL = formValidElasticsearchRestURL();
		String resultURL = "";
		// Stays 5.0 when the version text cannot be parsed as a number.
		Double esVersion=5.0;
		
		try
		{
			double verNo= Double.parseDouble(getElasticsearchVersion());

			// Versions collapse into two buckets. 7.1 becomes "v.5.0" and 2.4 becomes "v.2.0",
			// matched against the INI prefix before the first colon.
			if(verNo >= 5.0){
				esVersion = 5.0;
			}else{
				esVersion=2.0;
			}
			logger.debug(logPrefix+" [getElasticSearchRestURLForTest] Assigning Version {} API URLs to this component ",esVersion );

		}catch(NumberFormatException ne){
			logger.debug(logPrefix+" [getElasticSearchRestURLForTest] Unable to parse ElasticsearchVerson due to "+ne.getMessage());
		}
		
		String version = "v."+esVersion;
		
		ArrayList urlList = getRestURLs(subject);

		for(int i=0;i<urlList.size();i++){
			String tmpPattern = (String)urlList.get(i);
			// The part before the first ':' is the version tag. For "v.5.0:/_nodes/stats" the tag
			// is "v.5.0" and the suffix "/_nodes/stats" is appended to the base URL.
			String pattern = tmpPattern.substring(0,tmpPattern.indexOf(":"));		
			if((pattern.equals(version))){
				tmpPattern = tmpPattern.substring(tmpPattern.indexOf(":")+1);
				resultURL="";
				if(tmpPattern.contains("(*)")){					
					// Any of '(', '*' or ')' splits the pattern, so URL fragments must not contain
					// those characters. Each full URL is followed by "(~!~)" for
					// getMoreThanOneJson.
					StringTokenizer tmpTokens = new StringTokenizer(tmpPattern,"(*)");
					while(tmpTokens.hasMoreTokens()){
						String token = tmpTokens.nextToken();
						resultURL += restURL + token + "(~!~)";
					}
					// Later matching patterns are appended to this already-built value, so several
					// matches for one version build on each other in Hashtable order.
					restURL = resultURL;
				}else{
					restURL = restURL + tmpPattern;
				}
			}
		}

		logger.debug(logPrefix+" [getElasticSearchRestURLForTest] The test URL is : "+restURL);

		return restURL;

	}


	/**
	 * Gets the JSON value of the particular REST API component.
	 * 
	 * @param restURL : Rest API URL of the Subject
	 * 
	 * @return JSONData : json value response form REST API URL
	 * 
	 */
	public String getElasticsearchJSONData(String restURL) {

		CloseableHttpResponse httpResponse = null;
		String JSONData=null;
		
		SSLContextBuilder builder = new SSLContextBuilder();
		// Basic credentials are attached only when both user and password are non-empty. The
		// default "none" counts as non-empty.
		String username = esInfo.getElasticSearchUser() != null ? esInfo.getElasticSearchUser() : "";
		String password = esInfo.getElasticSearchPass()!= null ? esInfo.getElasticSearchPass() : "";
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		UsernamePasswordCredentials credentials; 
		CloseableHttpClient httpclient = null;

		try {
			builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());

			HttpGet get = new HttpGet(restURL);
			
			if(username != null && username.length() >0 && password != null && password.length() >0 ){
				credentials = new UsernamePasswordCredentials(username , password );
				credentialsProvider.setCredentials(AuthScope.ANY, credentials);
				httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).setDefaultCredentialsProvider(credentialsProvider).build();

			}else{
				httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
			}
			// Connection and timeout failures are only logged, and the method then returns null,
			// which callers treat as no data.
			httpResponse = httpclient.execute(get);


		}catch(HttpHostConnectException ce){
			 logger.error(logPrefix+" [getElasticsearchJSONData] Unable to connect Elasticsearch server : " ,ce);
		}catch(SocketTimeoutException se){
			logger.error(logPrefix+" [getElasticsearchJSONData] Unable to connect Elasticsearch server due to Socket Timed out ",se);
		}
		catch (Exception e) {
			logger.error(logPrefix+" [getElasticsearchJSONData] Exception occured while fetching the connection with the component ",e);

		} finally{
			try{
				if(httpResponse != null){
					// The body is read before the response is closed, because closing releases the
					// entity stream.
					JSONData = EntityUtils.toString(httpResponse.getEntity())+"";
					httpResponse.close();
					
				}
			}catch (Exception e) {
				logger.error(logPrefix+" [getElasticsearchJSONData] Exception occured while fetching the Json values from the component "+e);
			}
			try{
				if(httpclient != null){
					httpclient.close();
				}
			}catch (Exception e) {
				logger.error(logPrefix+" [getElasticsearchJSONData] Exception occured while closing the connection with the component "+e);
			}

		}
		logger.debug(logPrefix+" [getElasticsearchJSONData] URL "+restURL+"\n The JSON data of the component is : "+JSONData);

		return JSONData;
	}


	/**
	 * Reads the values of the INI mapped JSON paths of the Subject from the JSON data.
	 * 
	 * @param jSONData : actual Json value of the JSON url
	 * @param subject : Subject Name
	 * 
	 * @return Hashtable : table of measure names and their values, or null when jSONData is null
	 * 
	 */
	public Hashtable getValueForKeyFromJSON_NonInfoBased(String jSONData, String subject) 
	{

		if (jSONData == null)
			return null;

		Hashtable keyValurTable = getElasticSearchNamesMappingTable(subject);
		Hashtable nameValueTable = new Hashtable();

		Iterator keys = (Iterator)keyValurTable.keys();
		try{
			while(keys.hasNext()){
				String key = (String)keys.next();
				String name_key = (String)keyValurTable.get(key);
				
				try{
					// Each INI value is used directly as a JsonPath expression. A path that is
					// missing is skipped, so its measure keeps -5 later.
					Object tmpObj = JsonPath.read(jSONData, key);
					if(tmpObj != null)
						nameValueTable.put(name_key, tmpObj);

				}catch(PathNotFoundException e){
					logger.debug(logPrefix+" [getValueForKeyFromJSON_NonInfoBased] Path {} not found in JsonData {}" , key,jSONData);
				}
			}

		}catch (Exception e) {
			logger.error(logPrefix+" [getValueForKeyFromJSON_NonInfoBased] Exception occured while mapping the values from testTable ",e);
		}

		logger.debug(logPrefix+" [getValueForKeyFromJSON_NonInfoBased] The Name and Value table  of the component is : "+nameValueTable);

		return nameValueTable;
	}



	/**
	 * Builds the table to fetch the value of particular component using the Elasticsearch path provided
	 * 
	 * @param jSONData : actual Json value of the JSON url
	 * @param subject : Subject Name
	 * @param nameValueTable : Keyes list from the test table
	 * 
	 * @return Summary : table of mapping the name of known keys of JSON url and their values.
	 * 
	 */
	public Hashtable jsonBuilder(String jSONData, String subject, ArrayList nameValueTable) 
	{
		Hashtable keyValueTable = getElasticSearchNamesMappingTable(subject);
		Hashtable Summary = new Hashtable();


		try{
			for(int j=0;j<nameValueTable.size();j++){

				Hashtable keyValue = new Hashtable();
				String json_path = (String)nameValueTable.get(j);
				String level_name = null;
				String key_final = null;
				//load summary filters
				Iterator key_set = (Iterator)keyValueTable.keys();
				while(key_set.hasNext()){
					String tmpKey = (String)key_set.next();
					String key_value = (String)keyValueTable.get(tmpKey);

					// Each measure's path is the per-level prefix followed by the INI relative
					// path, giving one table per level keyed by measure name.
					key_final = json_path + tmpKey;
					keyValue.put(key_value,key_final);


				}

				if(json_path.equalsIgnoreCase("$['_all']")){
					level_name = "Summary";
					Summary.put(level_name, keyValue);
				}else{
					// For "$['indices']['name']" this skips "]['" after the first ']' and drops
					// the trailing "']", giving the level name "name".
					level_name = json_path.substring(json_path.indexOf("]")+3, json_path.length()-2);
					Summary.put(level_name, keyValue);
				}
			}

		}catch (Exception e) {
			logger.error(logPrefix+" [jsonBuilder] Exception occured while mapping the values from testTable ",e);
		}

		logger.debug(logPrefix+" [jsonBuilder] The Name and Value table  of the component is : "+Summary);

		return Summary;
	}


	/**
	 * Returns concatenated JSON values for the component having multiple APIs. 
	 * 
	 * @param restURLs : All REST APIs of the component
	 * 
	 * @return concatenated JSON based on the number of APIs.
	 * 
	 */
	public String getMoreThanOneJson(String restURLs) {

		String result = "";

		if(restURLs.contains("(~!~)")){					
			// Each character of "(~!~)" is a delimiter, so empty pieces are skipped and each URL
			// is fetched once.
			StringTokenizer tmpTokens = new StringTokenizer(restURLs,"(~!~)");
			while(tmpTokens.hasMoreTokens()){
				String token = tmpTokens.nextToken();
				result += getElasticsearchJSONData(token) + "|*|";
			}
		}
		// Drops the trailing "|*|" separator. Two URLs give "A|*|B".
		result = result.substring(0, result.length()-3);
		return result;
	}


	/**
	 * Update the index value from Summary Table to the actual measure List. 
	 * 
	 * @param SummaryTable : Mapped table of Keyes from the actual JSON based on the INI key-value table of the Subject
	 * @param subject : Subject name
	 * @param measureSize : size of the measure list initialized 
	 * 
	 * @return measures : Total list of measures with -5 when JSON value not found for the particular Key
	 * 
	 */
	public ArrayList updateMeasureIndex(Hashtable SummaryTable, String subject, int measureSize ) {


		ArrayList measures = finalMeasures(measureSize);
		Hashtable IndexTable = getElasticSearchIndexMappingTable(subject);
		Iterator keyset = (Iterator)SummaryTable.keys();

		while(keyset.hasNext()){
			String key = (String)keyset.next();
			String mValue = SummaryTable.get(key).toString();
			// Keys with no index in the INI are ignored. An index that parses is expected to fall
			// inside 0 to measureSize-1.
			if(IndexTable.containsKey(key)){
				String indexValue = IndexTable.get(key).toString();
				int index = Integer.parseInt(indexValue);
				try{
					Double measureValue = Double.parseDouble(mValue);
					measures.set(index, measureValue);

				}catch(Exception e){
					// A value that is not numeric is stored as its string form, so the list can
					// mix Double and String.
					measures.set(index, mValue);	
				}
			}


		}

		logger.debug(logPrefix+" [updateMeasureIndex] The measure list after filling the values in the respective index : "+ measures);

		return measures;

	}
}
