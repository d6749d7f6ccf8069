/*
 * Validates the connection settings of an SAP ABAP monitoring target and turns the outcome into a
 * list of labelled status rows. The constructor parses "name:value" arguments into fields and into
 * a flat name/value array, builds a SapControlBase from that array, then runs validate. When an
 * instance name is given, validate tries an RFC logon through the JCo 3 or JCo 2 base class,
 * chosen by -Jco_version. Otherwise it calls the SAPControl web service over HTTP or HTTPS. The
 * check methods set failure flags and entries in validationErrorMap, and validate reads them to
 * fill validationMsgs in a fixed order, which getValidationMsgs returns.
 */
package unnamed;

import com.eg.EgExternalInfo;
import com.eg.EgSpecsInfo;
import com.sap.mw.jco.JCO;

import java.util.ArrayList;

public class SapAbapInstanceValidator extends EgServerValidator {
	
	/**
	 * Built in the constructor from the parsed name/value array; getWSDLConnection uses it to
	 * build the SOAP request body.
	 */
	public SapControlBase  sapCntrlBase =  null;
	EgSpecsInfo   specsInfo = new EgSpecsInfo("agent");
	/**
	 * Consulted once in the constructor: when it reports the reporting name as remote based,
	 * meAgentLess becomes true whatever -agentless said.
	 */
	EgExternalInfo extInfo = new EgExternalInfo("agent");
	/**
	 * Created in the constructor before validate runs. Each entry is a "label$#$status" pair, e.g.
	 * "SYSNO$#$OK", appended in display order.
	 */
	public ArrayList validationMsgs = null;
	/**
	 * Holds failure text under SAP_ABAP_CONNECTIVITY, SAP_WSDL_CONNECTIVITY and INSTANCE_NAME. The
	 * check methods write it and validate reads it, falling back to "Something went wrong." when
	 * an entry is absent.
	 */
	public java.util.Hashtable validationErrorMap =new java.util.Hashtable();
	public String  reportingName ="";
	public String test = "";
	public String host = "";
	public String port ="";
	public String user = "";
	public String password = "";
	public String domain ="";
	/**
	 * Raw -agentless value; only a case-insensitive "y" sets meAgentLess.
	 */
	public String isAgentLess ="";
	public String alMode ="";
	public String alUser ="";
	public String alPassword ="";
	public String validationMsg ="";
	public String validationErrorMsg ="";
	/**
	 * A null, "NULL", "none" (any case) or blank value makes the target not instance-based, which
	 * sends validate down the web-service path instead of the RFC logon.
	 */
	private String instanceName = "";	
	private String timeout;
	
	private String sapuser ="";
	private String sysNo = "";
	private String clientName =""; 
	private String router ="";
	private String isPassive ="";
	private String almode ="";	
	private String os ="";
	private String rptName ="";
	private String mCount ="";
	private String egMeasHost ="";
	private String egMeasPeriod ="";	
	/**
	 * Both WSDL ports stay null unless passed. A non-empty wsdl_port takes precedence over
	 * central_wsdl_port when building URLs and choosing row labels.
	 */
	private String central_wsdl_port ;
	private String wsdl_port ;	
	private String ssl ="";	
	private String os_Username ="";
	private String os_Password ="";
        /**
         * Only "3.x", in any case, selects the JCo 3 check; any other value, including empty, uses
         * JCo 2.
         */
        private String jco_Version ="";
	/**
	 * Takes the value of whichever of -central_wsdl_port or -wsdl_port comes last in the
	 * parameters; it is the port probed for reachability when SSL is requested.
	 */
	private String connectorport ="";
	
	private boolean isFromManager =false;
	private boolean isTargetIp = true;
	private boolean isInstanceBased =true;
	/**
	 * Set only when -ssl is "true" in any case; it switches the web-service check from http to
	 * https.
	 */
	private boolean isSSL =false;
	public boolean meAgentLess = false;
	/**
	 * The check methods set these failure flags and validate reads them in priority order: sysno,
	 * sysno/router, client, credentials, missing files. Nothing in this class clears them, so they
	 * carry over between calls on one instance.
	 */
	private boolean isSAPAuthFailed = false;
	private boolean isSysnoFailed = false;
	private boolean isClientNameFailed = false;
	private boolean isSysnoORrouterFailed= false;
	/**
	 * The web-service checks set these three: a fault naming invalid credentials sets isFaultCode,
	 * a failed port sets isWSDLPortFailed, and isSSLPort records that the connector port answered.
	 */
	private boolean isWSDLPortFailed = false;
	private boolean isFaultCode = false;
	private boolean isSSLPort = false;
	private boolean isSupportedFilesMissing = false;
/**
 * Starts as "WORKING_TESTS" and becomes "ERROR_TESTS" when either RFC check fails; the web-service
 * path leaves it unchanged.
 */
public     String subject="WORKING_TESTS";
	/**
	 * Filled in the constructor; e.g. test "T", rptname "R" and port "3200" give "T#~#R:3200".
	 */
	public String key ="";
	/**
	 * Last message from an RFC check: "SUCCESS" on success, otherwise the extracted or fixed
	 * failure text.
	 */
	public  String errorMessage =""; 
	public SapAbapInstanceValidator(String params[], Boolean manager)
	{
		super(params);   
		// Two slots per parameter, the trimmed name followed by its value, so recognised and
		// unrecognised options both reach SapControlBase and the JCo base classes.
		String[] args		= new String[(params.length*2)];
		
		if( params != null && params.length > 0 ) {
			
			  int result = 0;
			  for(int i = 0; i < params.length; i++) {
                                             String curr			 	= params[i];
			         int sep 		= curr.indexOf(":");
			         
			         // Each parameter must contain a colon; with none, sep is -1 and substring(0,
			         // -1) throws StringIndexOutOfBoundsException out of the constructor.
			         String paramName	 	= curr.substring(0, sep);
			         String paramValue	 	= curr.substring(sep+1);
					         
                                             if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-rptname")) {
			               	reportingName  = paramValue;
			               }
                                             else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-test")) {
			               	test  = paramValue;
			               } 
                                             else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-host")) {
			               	host  = paramValue;
			               } 
                                             else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-port")) {
			               	port = paramValue;
			               }
                                             else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-agentless")) {
			               	isAgentLess = paramValue;
			               	if(isAgentLess!=null && isAgentLess.equalsIgnoreCase("y")){
			               		meAgentLess = true;
			               	}
			               }
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-instancename")) {
			               	instanceName = paramValue;
			               }
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-timeout")) {
			               	timeout = paramValue;
			               }
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-sapuser")) {
			               	sapuser = paramValue;
			               }
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-password")) {
			               	password = paramValue;
			               }
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-sysno")) {
			               	sysNo = paramValue;
			               }
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-clientname")) {
			               	clientName = paramValue;
			               }
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-router")) {
			               	router = paramValue;
			               }				
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-isPassive")) {
			               	isPassive = paramValue;
			               }		
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-almode")) {
			               	almode = paramValue;
			               }
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-os")) {
			               	os = paramValue;
			               }
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-sshPort")) {
			               			
			               }
			               else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-rptName")) {
								  reportingName = paramValue;
								  System.currentTimeMillis();
								  paramValue = reportingName+"_validation";
							  }
	                          else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-mCount")) {
								  mCount  = paramValue;
							  }
							  else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-egMeasHost")) {
								  egMeasHost  = paramValue;
							  }
							  else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-egMeasPeriod")) {
								  egMeasPeriod  = paramValue;
							  }
							  else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-central_wsdl_port")) {
								  // Both port options also feed connectorport, so the one later in
								  // the parameter list wins.
								  central_wsdl_port = paramValue;
							      connectorport = paramValue;
							  }
							  else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-wsdl_port")) {
								  wsdl_port = paramValue;
								  connectorport = paramValue;
							  }
							   else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-ssl")) {
								 // Any value other than "true" leaves isSSL as it was, so a later
								 // "-ssl:false" does not clear an earlier "-ssl:true".
								 if(paramValue.equalsIgnoreCase("true")){
					               		  isSSL = true;
								 }
							  }
							   else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-os_username")) {
								  os_Username = paramValue;
							  }
							  else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-os_password")) {
								  os_Password = paramValue;
							  }
							   else if(paramName.trim()!=null && paramName.trim().equalsIgnoreCase("-Jco_version")) {
								  jco_Version = paramValue;
							  }
			               // Appended after the field assignments for every parameter, so args
			               // keeps the input order.
			               args[result] = paramName.trim();result++;
			               args[result] = paramValue;result++;
			   }
	   }
		
		// Host names such as "sap01.corp" give three tokens and are not treated as IP addresses,
		// so isTargetIp becomes false.
		if(!isIpAddress(host)){
			isTargetIp = false;
		}
		// The key joins test, reporting name and port as read so far.
		key =(test+"#~#"+reportingName +":"+port);
		validationMsgs = new ArrayList();
		// "default" still counts as instance-based here; later, only the instance-name row skips
		// it.
		if(instanceName==null||instanceName.equalsIgnoreCase("NULL")||instanceName.equalsIgnoreCase("none") ||
				instanceName.trim().length() == 0){
			isInstanceBased = false;
		}
		if(extInfo.isRemoteBased(reportingName)){
			meAgentLess = true;
		}
		// SapControlBase gets the same flat array before validate runs, because getWSDLConnection
		// needs it to build the request.
		sapCntrlBase = new SapControlBase( args);
		validate(args);  
		isFromManager = manager;
	}
	public boolean isIpAddress( String value)
	{  				  				
			java.util.StringTokenizer st = new java.util.StringTokenizer( value, "." );
        
			if( st.countTokens() != 4 ) 
                return( false ); 
             
             // len is captured once because countTokens shrinks as nextToken consumes tokens;
             // testing countTokens in the condition would stop the loop early.
             for (int i = 0, len = st.countTokens(); i < len; i++) {
                 try {
                      int part = Integer.parseInt( st.nextToken() );
                      if( part > 255 || part < 0 ) return( false );
                 } catch( Throwable e ) {
                           return( false );
		 }
	}
        
             return( true ); 

	} 
	/**
	 * Runs one check, RFC logon or web service, and appends its rows. For RFC the rows are
	 * connectivity, host, SYSNO, client, credentials and an optional instance row. For the web
	 * service they are connectivity, host and a WSDL port row.
	 */
	public void validate(String[] args)
	{
		  
		
		try {

			
			if(isInstanceBased) {
		      if(jco_Version !=null && jco_Version.equalsIgnoreCase("3.x")){	//JCO 3
		    	  if(!checkSapAbapJCO3Connectivity(args)){
		    		  	subject="ERROR_TESTS";
		    		  	System.out.println("Debug: JCO3 Connectivity failed ");
							// Reachability is probed only after a failed logon. An unreachable
							// host marks every later row NA, so the host is shown as the cause.
							if(!isIPReachable()) {
								 validationMsgs.add("SAP ABAP Instance Connectivity$#$Failed");
								 validationMsgs.add("Host IP/Name$#$Host IP/Name  '"+host+"' is invalid or Host IP/Name is unreachable");
								 validationMsgs.add("SYSNO$#$NA");
								 validationMsgs.add("Client Name$#$NA");
								 validationMsgs.add("SAP UserName/Password$#$NA");
							 }else{
								// Reads the text the JCo 3 check stored. It stays null when that
								// check ended on unrecognised output without a map entry.
								String errorMSg = ((String)validationErrorMap.get("SAP_ABAP_CONNECTIVITY" ));
								if(errorMSg == null) errorMSg = "Something went wrong.";	
								validationMsgs.add("SAP ABAP Instance Connectivity$#$"+ errorMSg);
								validationMsgs.add("Host IP/Name$#$OK");
								// Flags are tested in priority order and the first match wins. If
								// none is set, e.g. after ERROR_PROGRAM or unrecognised output,
								// only the connectivity and host rows appear.
								if(isSysnoFailed){
									validationMsgs.add("SYSNO$#$Failed");
									validationMsgs.add("Client Name$#$NA");
									validationMsgs.add("SAP UserName/Password$#$NA");
								}else if(isSysnoORrouterFailed){
									validationMsgs.add("SYSNO/Router$#$Failed"); 
									validationMsgs.add("Client Name$#$NA");
									validationMsgs.add("SAP UserName/Password$#$NA");
								}else if(isClientNameFailed){
									validationMsgs.add("SYSNO$#$OK");
									validationMsgs.add("Client Name$#$Failed");
									validationMsgs.add("SAP UserName/Password$#$NA");
								}else if(isSAPAuthFailed){
									validationMsgs.add("SYSNO$#$OK");
									validationMsgs.add("Client Name$#$OK");
									validationMsgs.add("SAP UserName/Password$#$Failed");
								}else if(isSupportedFilesMissing){
									validationMsgs.add("SYSNO$#$NA");
									validationMsgs.add("Client Name$#$NA");
									validationMsgs.add("SAP UserName/Password$#$NA");
								}	
								
							 }
					 }else {
						System.out.println("Debug: JCO3 Connectivity success ");
						 validationMsgs.add("SAP ABAP Instance Connectivity$#$OK");
						 validationMsgs.add("Host IP/Name$#$OK");
						 validationMsgs.add("SYSNO$#$OK"); 
						 validationMsgs.add("Client Name$#$OK");
						 validationMsgs.add("SAP UserName/Password$#$OK"); 
						
						// The instance row is added only when instanceName is not "none" or
						// "default". INSTANCE_NAME was written by isValidInstance during the
						// successful check, and its absence means the names matched.
						if(instanceName != null && (!instanceName.equalsIgnoreCase("none") && !instanceName.equalsIgnoreCase("default"))){
							 String instanceErrorMsgs =(String)validationErrorMap.get("INSTANCE_NAME");
							 if(instanceErrorMsgs !=null) {
								 validationMsgs.add("Instance name$#$"+instanceErrorMsgs );
							 }else {
								 validationMsgs.add("Instance name$#$OK" );
							 }
						}
					 } 
					
		      }else{									//JCO 2
		    	  // Same row layout and flag priority as the JCo 3 branch, driven by the JCo 2
		    	  // check.
		    	  if(!checkSapAbapJCO2Connectivity(args)){
		    		 subject="ERROR_TESTS";
			    	 System.out.println("Debug: JCO2.x Connectivity failed ");
		    		if(!isIPReachable()) {
			    		 validationMsgs.add("SAP ABAP Instance Connectivity$#$Failed");
			    		 validationMsgs.add("Host IP/Name$#$Host IP/Name  '"+host+"' is invalid or unreachable");
			    		 validationMsgs.add("SYSNO$#$NA");
			    		 validationMsgs.add("Client Name$#$NA");
			    		 validationMsgs.add("SAP UserName/Password$#$NA");
			    	 }else{
			    		String errorMSg = ((String)validationErrorMap.get("SAP_ABAP_CONNECTIVITY" ));
						if(errorMSg == null) errorMSg = "Something went wrong.";
			    		validationMsgs.add("SAP ABAP Instance Connectivity$#$"+errorMSg);
			    		validationMsgs.add("Host IP/Name$#$OK");
			    		if(isSysnoFailed){
			    			validationMsgs.add("SYSNO$#$Failed");
			    			validationMsgs.add("Client Name$#$NA");
			    			validationMsgs.add("SAP UserName/Password$#$NA");
			    		}else if(isSysnoORrouterFailed){
			    			validationMsgs.add("SYSNO/Router$#$Failed"); 
			    			validationMsgs.add("Client Name$#$NA");
			    			validationMsgs.add("SAP UserName/Password$#$NA");
			    		}else if(isClientNameFailed){
			    			validationMsgs.add("SYSNO$#$OK");
			    			validationMsgs.add("Client Name$#$Failed");
			    			validationMsgs.add("SAP UserName/Password$#$NA");
			    		}else if(isSAPAuthFailed){
			    			validationMsgs.add("SYSNO$#$OK");
			    			validationMsgs.add("Client Name$#$OK");
			    			validationMsgs.add("SAP UserName/Password$#$Failed");
			    		}else if(isSupportedFilesMissing){
			    			validationMsgs.add("SYSNO$#$NA");
			    			validationMsgs.add("Client Name$#$NA");
			    			validationMsgs.add("SAP UserName/Password$#$NA");
			    		}
			    	}
		    	}else{
		    		System.out.println("Debug: JCO2.x Connectivity success ");
			    	 validationMsgs.add("SAP ABAP Instance Connectivity$#$OK");
					 validationMsgs.add("Host IP/Name$#$OK");
					 validationMsgs.add("SYSNO$#$OK"); 
					 validationMsgs.add("Client Name$#$OK");
					 validationMsgs.add("SAP UserName/Password$#$OK"); 
					 if(instanceName != null && (!instanceName.equalsIgnoreCase("none") && !instanceName.equalsIgnoreCase("default"))){
						 String instanceErrorMsgs =(String)validationErrorMap.get("INSTANCE_NAME");
						 if(instanceErrorMsgs !=null) {
							 validationMsgs.add("Instance name$#$"+instanceErrorMsgs ); 
						 }else {
							 validationMsgs.add("Instance name$#$OK" );
						 }
					 } 
		    	} 
	     } 
				
			}else{
				// Web-service path, used when no instance name was given; subject is not changed
				// here.
				if(!checkSapAbapWSDLConnectivity()){
					if(!isIPReachable()){
						 validationMsgs.add("SAPControl Web service connectivity$#$Failed");
						 validationMsgs.add("Host IP/Name$#$Host IP/Name  '"+host+"' is invalid or unreachable");
						 // The port row label depends on which port was given. An unreachable host
						 // leaves the port untested, so it shows NA.
						 if(wsdl_port !=null && wsdl_port.trim().length() >0){
							 validationMsgs.add("WSDL Port$#$NA");
						 }else{
							 validationMsgs.add("Central WSDL port$#$NA");
						 }
					 }else{
						String errorMSg =(String)validationErrorMap.get("SAP_WSDL_CONNECTIVITY");
						if(errorMSg == null) errorMSg = "Something went wrong.";
						
						// Order matters: a credentials fault shows the port as NA, a port failure
						// shows it as Failed, and anything else gets only the two leading rows.
						if(isFaultCode){
							validationMsgs.add("SAPControl Web service connectivity$#$"+errorMSg);
							validationMsgs.add("Host IP/Name$#$OK");
							if(wsdl_port !=null && wsdl_port.length() >0){
								 validationMsgs.add("WSDL Port$#$NA"); 
							 }else{
								 validationMsgs.add("Central WSDL Port$#$NA"); 
							 }
						}else if(isWSDLPortFailed){
							validationMsgs.add("SAPControl Web service connectivity$#$"+errorMSg);
							validationMsgs.add("Host IP/Name$#$OK");
							if(wsdl_port !=null && wsdl_port.length() >0){
								 validationMsgs.add("WSDL Port$#$Failed"); 
							 }else{
								 validationMsgs.add("Central WSDL Port$#$Failed"); 
							 }
						}else if(errorMSg !=null){
							validationMsgs.add("SAPControl Web service connectivity$#$"+errorMSg);
							validationMsgs.add("Host IP/Name$#$OK");
						}
						
					}
				}else{
					validationMsgs.add("SAPControl Web service connectivity$#$OK");
					validationMsgs.add("Host IP/Name$#$OK");
					 if(wsdl_port !=null && wsdl_port.trim().length() >0){
						 validationMsgs.add("WSDL Port$#$OK");		
					 }else	{
						 validationMsgs.add("Central  WSDL Port$#$OK");
					 }
				}
			}
		
		} catch(Throwable t) {
			 t.printStackTrace();
		}
		
	}
	/**
	 * Returns the same list object that validate fills, not a copy.
	 */
	public   ArrayList getValidationMsgs(){
		return validationMsgs;
	}
	/**
	 * Returns true only on a "SUCCESS" result. Each recognised failure sets one flag that validate
	 * reads and stores a message under SAP_ABAP_CONNECTIVITY. An unrecognised non-SUCCESS output
	 * returns false.
	 */
	public  boolean  checkSapAbapJCO2Connectivity(String[] validationParams){
		boolean result = true;
	      try{
	    	  
  		      AsAbapJco2Base  baseCls = null;
		      
		      JCO.Client client = null;
		      // output starts as "SUCCESS" and changes only when getConnection returns null. A
		      // connected client therefore counts as success, and executeCommand's result only
		      // decides the debug print.
		      String output ="SUCCESS";
		      baseCls = new AsAbapJco2Base(validationParams); 
		      client = baseCls.getConnection();
		      if(client ==null)
		      {
		    	         output = baseCls.getErrorMsgForValidation(); 
		      }  
		      	if(client !=null &&  baseCls.executeCommand(client)){
	      		    	  System.out.println("Debug: Got JCO2.x connection from validation framework");
			    }
		      	// The client is released before the output is classified, whether or not a
		      	// connection was made.
		      	baseCls.releaseClient(client);
		      	if(output !=null && output.equalsIgnoreCase("SUCCESS")) {
	      		    	 if(instanceName != null && (!instanceName.equalsIgnoreCase("none") && !instanceName.equalsIgnoreCase("default"))){
	    				    	String instance=baseCls.getInstanceNameForValidation(); 
		    				     isValidInstance(instance);  
		    				  }
	      		    	errorMessage =output;
	    				 return true;
	    				 
	    			}else if(output !=null && output.indexOf("ERROR_LOGON_FAILURE: Client") >-1 ) {
	    				isClientNameFailed = true;
			    		output = output.substring(output.lastIndexOf(":")+1);
			    		 errorMessage =output;
	    				validationErrorMap.put("SAP_ABAP_CONNECTIVITY",output); 
	    				return false;
	    			 }else if(output !=null && output.indexOf("ERROR_LOGON_FAILURE: Name") >-1 ) {
			    		 isSAPAuthFailed = true;
			    		 output = output.substring(output.lastIndexOf(":")+1);
			    		 errorMessage=output;
	    				validationErrorMap.put("SAP_ABAP_CONNECTIVITY",output);
	    				return false;
	    			 }else if(output !=null && output.indexOf("ERROR_LOGON_FAILURE: Password") >-1){
	    				 output = output.substring(output.lastIndexOf(":")+1);
			    		 isSAPAuthFailed = true;
			    		 errorMessage=output;
	    				 validationErrorMap.put("SAP_ABAP_CONNECTIVITY",output);
	    				 return false;
	    			 }else if(output !=null && output.indexOf("ERROR_COMMUNICATION:") >-1){
	    				 if(router != null && (!router.equalsIgnoreCase("none") && router.trim().length()>0)){	// if router having valid value then 
		    				  output  = "Invalid sysno or router, connect to SAP gateway failed.";
		    				  errorMessage=output;
		    				 isSysnoORrouterFailed = true; 
		    			 }else{
		    				  isSysnoFailed = true;
		    				  output  = "Invalid sysno, connect to SAP gateway failed.";
		    				  errorMessage=output;
		    			 }
	    				 validationErrorMap.put("SAP_ABAP_CONNECTIVITY",output);
	    				 return false;
	    			 }else if(output !=null && output.indexOf("ERROR_PROGRAM:") >-1){
	    				 	
			    		output = output.substring(output.lastIndexOf(":")+1);
	    				 validationErrorMap.put("SAP_ABAP_CONNECTIVITY",output);
	    				 
	    				 return false;
	    			 }else{
	    				 result = false;
	    			 }
		    }catch(ExceptionInInitializerError t){
		    	System.out.println("We are in ExceptionInInitializerError block "+t.getMessage());
		    	String output = t.getMessage();
		    	isSupportedFilesMissing = true;
		    	if(output !=null && output.indexOf("JCO.nativeInit():") >-1){
		    		  output = output.substring(output.lastIndexOf("JCO.nativeInit():")+"JCO.nativeInit():".length());
			    	  result = false;
			    	  validationErrorMap.put("SAP_ABAP_CONNECTIVITY","Missing or Wrong RFC files placed for JCO2.x. Could not load middleware layer."+output);
			    	  return result;
		    	}else if(output !=null && output.indexOf("Could not load middleware layer 'com.sap.mw.jco.rfc.MiddlewareRFC'") >-1){
		    		  result = false;
		    		  validationErrorMap.put("SAP_ABAP_CONNECTIVITY","Missing or Wrong RFC files placed for JCO2.x. Could not load middleware layer.");
		    		  errorMessage ="Missing or Wrong RFC files placed for JCO 2.x. Could not load middleware layer.";
		    		  return result;
		    	}else{
		    		result = false;
			    	validationErrorMap.put("SAP_ABAP_CONNECTIVITY","Missing or Wrong RFC files placed for JCO2.x. Could not load middleware layer.");
			    	errorMessage ="Missing or Wrong RFC files placed for JCO 2.x. Could not load middleware layer.";
			    	return result;
		    	}
		    	
		    }catch(NoClassDefFoundError t){
		    	isSupportedFilesMissing = true;
		    	System.out.println("We are in NoClassDefFoundError block "+t.getMessage());
		    	String output = t.getMessage();
		    	if("com/sap/mw/jco/JCO$Client".equalsIgnoreCase(output)){
		    		result = false;
			    	validationErrorMap.put("SAP_ABAP_CONNECTIVITY","JCO2.x supported jar file is missing.");
			    	errorMessage = "SAP ABAP JCO2.x supported jars are missing..";
			    	return false;
		    	}else{
		    		result = false;
			    	validationErrorMap.put("SAP_ABAP_CONNECTIVITY","JCO2.x supported jar file is missing.");
			    	errorMessage = "SAP ABAP JCO2.x supported jar or dll files are missing..";
			    	return false;
		    	}
		    }
		    catch(Throwable t){
		    	t.printStackTrace();
	    		result = false;
		    	validationErrorMap.put("SAP_ABAP_CONNECTIVITY", "Something went wrong. Error: " + t.getMessage());
		    }
		    finally{
		    }
	     return result;
	}
	/**
	 * Mirrors the JCo 2 check, except that the message comes from the JCo 3 base after
	 * executeCommand (or after the failed logon).
	 */
	public  boolean  checkSapAbapJCO3Connectivity(String[] validationParams){
		boolean result = true;
	      try{	    	  
  		     AsAbapJco3Base  baseCls = null;
		      
		      String output ="SUCCESS";
		      baseCls = new AsAbapJco3Base(validationParams); 
		      // executeCommand runs only after a successful connection; either way the outcome is
		      // read from the base class below.
		      if((baseCls !=null) && baseCls.getConnection()){
		    	  baseCls.executeCommand();
		      }else{
		    	  System.out.println("Debug: Didn't get JCO3.x connection");
		      }  
		      	     // Unlike the JCo 2 check, the message always comes from the base class after
		      	     // the attempt, so a failed command after a good logon is reported too.
		      	     output = baseCls.getErrorMsgForValidation();  
		      	if(output !=null && output.equalsIgnoreCase("SUCCESS")){
		      		      		    	 if(instanceName != null && (!instanceName.equalsIgnoreCase("none") && !instanceName.equalsIgnoreCase("default"))){
		      		    				    	String instance=baseCls.getInstanceNameForValidation();
		    				     isValidInstance(instance); 
		    				  }
		      		    	 errorMessage = output;
		    				 return true;
	    				 
	    			}else if(output !=null && output.indexOf("ERROR_LOGON_FAILURE: Client") >-1 ) {
			    		isClientNameFailed = true;
			    		output = output.substring(output.lastIndexOf(":")+1);
			    		validationErrorMap.put("SAP_ABAP_CONNECTIVITY",output);
			    		 errorMessage = output;
	    				return false;
	    			 }else if(output !=null && output.indexOf("ERROR_LOGON_FAILURE: Name") >-1 ) {
			    		 isSAPAuthFailed = true;
	    				 output = output.substring(output.lastIndexOf(":")+1);
	    				validationErrorMap.put("SAP_ABAP_CONNECTIVITY",output);
	    				 errorMessage = output;
	    				return false;
	    			 }else if(output !=null && output.indexOf("ERROR_LOGON_FAILURE: Password") >-1){
			    		 isSAPAuthFailed = true;
	    				 output = output.substring(output.lastIndexOf(":")+1);
	    				 validationErrorMap.put("SAP_ABAP_CONNECTIVITY",output);
	    				 errorMessage = output;
	    				 return false;
	    			 }else if(output !=null && output.indexOf("ERROR_COMMUNICATION:") >-1){
	    				 if(router != null && (!router.equalsIgnoreCase("none") && router.trim().length()>0)){	// if router having valid value then 
		    				  output  = "Invalid sysno or router, connect to SAP gateway failed.";
		    				 isSysnoORrouterFailed = true; 
		    			 }else{
		    				  isSysnoFailed = true;
		    				  output  = "Invalid sysno, connect to SAP gateway failed.";
		    			 }
	    				 validationErrorMap.put("SAP_ABAP_CONNECTIVITY",output);
	    				 errorMessage = output;
	    				 return false;
	    			 }else if(output !=null && output.indexOf("ERROR_PROGRAM:") >-1){
			    		output = output.substring(output.lastIndexOf(":")+1);
	    				 validationErrorMap.put("SAP_ABAP_CONNECTIVITY",output);
	    				 errorMessage = output;
	    				 return false;
	    			 }else{
	    				 result = false;
	    			 }
		    }catch(ExceptionInInitializerError t){
		    	isSupportedFilesMissing = true;
		    	System.out.println("JCO3.x We are in ExceptionInInitializerError block "+t.getMessage());
		    	String output = "";
		    	errorMessage = t.getMessage();
		    	if(errorMessage !=null && errorMessage.indexOf("java.lang.UnsatisfiedLinkError:") >-1){
		    		if(errorMessage !=null && errorMessage.indexOf("JCo initialization failed") >-1 ) {
		    			  result = false;
			    	  validationErrorMap.put("SAP_ABAP_CONNECTIVITY","rfc file is missing for JCO3.x ");
			    	  return result;
		    		}else if(errorMessage !=null && errorMessage.indexOf("Error getting the version of the native layer") >-1){
			    	  result = false;
			    	  validationErrorMap.put("SAP_ABAP_CONNECTIVITY","Wrong rfc file is placed for JCO3.x.(please check you may placed wrong OS bit version)");
			    	  return result;
		    		}else{
		    			 result = false;
					     validationErrorMap.put("SAP_ABAP_CONNECTIVITY","Missing or Wrong RFC files placed for JCO3.x.");
					     return result;
		    		}
		    	}else {
		    		 result = false;
				    	validationErrorMap.put("SAP_ABAP_CONNECTIVITY",errorMessage);
				    	return result;
		    	}
			   
		    }catch(UnsatisfiedLinkError t){
		    	System.out.println("We are in UnsatisfiedLinkError block "+t.getMessage());
		    	isSupportedFilesMissing = true;
	    		 result = false;
		    	validationErrorMap.put("SAP_ABAP_CONNECTIVITY","Missing or Wrong RFC files placed for JCO3.x.");
		    	errorMessage = "Missing or Wrong RFC files placed for JCO3.x";
		    	return result;
		    }catch(NoClassDefFoundError t){
		    	System.out.println("We are in NoClassDefFoundError block "+t.getMessage());
		    	isSupportedFilesMissing = true; 
		    	String output = t.getMessage();
		    	if("com/sap/conn/jco/JCoException".equalsIgnoreCase(output)){
		    		result = false;
			    	validationErrorMap.put("SAP_ABAP_CONNECTIVITY","JCO3.x supported jar file is missing.");
			    	errorMessage = "Missing or Wrong jar files placed for JCO 3.x";
			    	return false;
		    	}else{
		    		result = false;
			    	validationErrorMap.put("SAP_ABAP_CONNECTIVITY","JCO3.x supported jar file is missing.");
			    	errorMessage = "Missing or Wrong jar files placed for JCO 3.x";
			    	return false;
		    	}
		    }
		    catch(Throwable t){
	    		result = false;
		    	validationErrorMap.put("SAP_ABAP_CONNECTIVITY", "Something went wrong. Error: " + t.getMessage());
		    	t.printStackTrace();
		    }
		    finally{
		    }
	     return result;
	}
	/**
	 * Compares the instance name reported by the server with the configured one, ignoring case;
	 * e.g. "abc_01" matches "ABC_01". A null report counts as valid. A mismatch stores
	 * INSTANCE_NAME, which validate reads instead of the return value.
	 */
	public boolean isValidInstance(String instanceName1){
		boolean result = true;
			if(instanceName1 != null && !instanceName1.equalsIgnoreCase(instanceName)){
			  result = false;
			  validationErrorMap.put("INSTANCE_NAME","Invalid instance name");
			  return result;
		}
		return result;
	}
	/**
	 * Tries plain HTTP unless SSL is requested. When SSL is requested, HTTPS is attempted only if
	 * the connector port is reachable, which sets isSSLPort. Otherwise it fails with a
	 * port-down message.
	 */
	public  boolean    checkSapAbapWSDLConnectivity(){
		boolean result = true;
		 String url ="http://";
		 String errorMsg="";
		if(wsdl_port !=null && wsdl_port.length()>0){
			url+=host+":"+wsdl_port+"/?wsdl";
		}else {
			 url+=host+":"+central_wsdl_port+"/?wsdl";
		}
		// Without SSL, one HTTP call decides the result. With SSL, the plain-HTTP attempt is
		// skipped entirely.
		if(!isSSL){
			result =getWSDLConnection(url); 
		}
		if(isSSL){
			// Before any HTTPS call, the connector port is probed. If it does not answer, the
			// port-down message is stored and false is returned without contacting the service.
			if(!isSSLPort && isSpecificPortReachable(connectorport)){
				isSSLPort = true;
			}
			if(!isSSLPort){
				isWSDLPortFailed = true;
				if(wsdl_port !=null && wsdl_port.length()>0){
					errorMsg ="WSDL Port is down or unavailable";
				}else{
					errorMsg="Central WSDL Port is down or unavailable";
				}
				 validationErrorMap.put("SAP_WSDL_CONNECTIVITY",errorMsg);
				  return false;
			}
			// Same host and port as the HTTP form, only the scheme changes.
			url ="https://";
			if(wsdl_port !=null && wsdl_port.length()>0){
				url+=host+":"+wsdl_port+"/?wsdl";
			}else {
				 url+=host+":"+central_wsdl_port+"/?wsdl";
			}
			result =getWSDLConnection(url); 
		}
		return result;
	}
	/**
	 * Sends a GetProcessList SOAP request and classifies the reply. It returns true only when the
	 * body is non-empty and contains neither fault markers nor the invoke-error marker. Each
	 * failure except an empty body stores a message under SAP_WSDL_CONNECTIVITY.
	 */
	public  boolean getWSDLConnection(String url){
		boolean result = true;
		String errorMsg="";
		String responseBody = "";
		try{
		  String soapActionDefault = "GetProcessList";
		 String soapMessageText = sapCntrlBase.getSoapRequest(soapActionDefault);
		 
		 
		  // Authenticates with the OS user and password, not the SAP logon user.
		  responseBody = SapControlBase.invokeOperation(soapMessageText,soapActionDefault,url,os_Username,os_Password);
		  ArrayList alResults = new ArrayList();
		  // An empty or blank body returns false with no flag or message, which validate reports
		  // as "Something went wrong.".
		  if(responseBody ==null ||  responseBody.trim().length()==0) {
			  result = false; 
			  return result;
		  }
		  if(responseBody == null){
			  result = false;
			  return result;
		  }else if(responseBody.indexOf("faultcode") >=0 || responseBody.indexOf("faultstring") >=0){
			  // Only a credentials fault sets isFaultCode; other faults are reported as a port
			  // problem but set no flag, so validate shows just the connectivity and host rows.
			  if(responseBody.indexOf("Invalid Credentials") >0 ) {
				  errorMsg = "Invalid username/password; logon denied";
				  isFaultCode = true;
			  }else if( wsdl_port !=null && wsdl_port.length()>0){
				  errorMsg ="WSDL Port is down or unavailable";
			  } else{
				  errorMsg="Central WSDL Port is down or unavailable";
			  }
				 result = false; 
				 validationErrorMap.put("SAP_WSDL_CONNECTIVITY",errorMsg);
				  return false;
		  }else if(responseBody.indexOf("ERROR in Invoke Operation >") >-1){
			  if(!isSSLPort && isSSL && isSpecificPortReachable(connectorport)) { // check for SSL port
				  isSSLPort = true;
			  }else{
				if( wsdl_port !=null && wsdl_port.length()>0){
					  isWSDLPortFailed = true;
					  errorMsg ="WSDL Port is down or unavailable";
				  } else{
					  isWSDLPortFailed = true; 
					  errorMsg="Central WSDL Port is down or unavailable";
				  }  
				 validationErrorMap.put("SAP_WSDL_CONNECTIVITY",errorMsg);
			  }
			  result = false;
			  return false;
		  } 
	  }catch(Throwable t){
			  String stack= "";
			  stack = getStackTraceAsString(t);
			  if(stack.indexOf("DestinationException") >0){
				 errorMsg  = "WSDL port is down or listener is down";
			   }else if(stack.indexOf("NoPermissionException") >0){
				 errorMsg  = "Invalid username/password; logon denied";
			   }else{
				 errorMsg = "Listener refused the connection due to 'Unknown  WSDL Port'";
			  }
			  result = false;
			  validationErrorMap.put("SAP_WSDL_CONNECTIVITY",errorMsg);
			  return false;
		  }
	     return result;
	}
	/**
	 * Command-line entry point; arguments use the same "name:value" form the constructor parses.
	 */
	public static void main(String args[]){
		
		for(int i=0; i<args.length; i++)
         {
             // Decrypts the value of the "-password" name:value parameter in place, in the same
             // form that the constructor parses.
             int sep = args[i].indexOf(":");
             if(sep > -1 && args[i].substring(0, sep).trim().equalsIgnoreCase("-password"))
             {
               args[i] = args[i].substring(0, sep+1) + EgCrypt.decrypt(args[i].substring(sep+1));
               break;
             }
         }
		// The Boolean false marks the run as not coming from the manager.
		new SapAbapInstanceValidator(args,new Boolean(false)).validate(args);
	}
	
	
}
