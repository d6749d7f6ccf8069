package unnamed;
import com.eg.IniFile;
import com.eg.SSLWebServerDiscovery;
import com.eg.EgInstallInfo;
import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AgentDiscovery extends Thread {

	ArrayList excludePortList;

     /**
      * Rewrites the server's section in eg_agentlessdisc.ini from hm_AddDep and returns only the
      * name=value strings not already configured there. The whole section is deleted and
      * rewritten, so entries absent from the map are dropped from the file.
      */
     private ArrayList writeAlDiscIniAndGetNewChanges(HashMap hm_AddDep, String strServerName){
	 IniFile ini = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_agentlessdisc.ini", true);

	 ArrayList al_DeviceDepStrings =  new ArrayList() ; // holds the name=value strings which are new additions

	  // with several comma-separated server names, the first one present in the map is taken
	 if(strServerName.indexOf(",")>0){

	 StringTokenizer st = new StringTokenizer(strServerName,",");

	 while(st.hasMoreTokens()){

	 String StrVal = st.nextToken();

	 if(hm_AddDep.containsKey(StrVal)){
	 strServerName = StrVal;

	 break;

	 }//end of if

	 }//end of while

	 } // end of if


	 // Names and values are read before the section is deleted, so the comparison below is made
	 // against the file as it stood on entry.
	 String[] AddOrRemoveDep = ini.getVariables(strServerName);

	 ArrayList al_ConfiguredDep = new ArrayList();
	 if(AddOrRemoveDep != null) al_ConfiguredDep = new ArrayList(Arrays.asList(AddOrRemoveDep));

	 Vector v_ConfiguredDep = ini.getAllValues(strServerName);

	 // all dependencies given for the server are written, not only the first one
	 if( (hm_AddDep != null) && (hm_AddDep.size() > 0) ){

	 String[] saStrValues = (String [])hm_AddDep.get(strServerName);

	 if( (saStrValues != null) && (saStrValues.length > 0) ){

	 // With at least one value present the old section is cleared first, so stale entries do not
	 // survive alongside the rewritten ones.
	 ini.deleteSubject(strServerName);

	 for (int i = 0; i < saStrValues.length; i+=1) {

	 String NameValue = saStrValues[i];

	 // Every string must contain "="; with none, indexOf returns -1 and substring throws.
	 String strNAME = NameValue.substring(0,NameValue.indexOf("="));

	 String strVALUE = NameValue.substring(NameValue.indexOf("=") + 1);
	 ini.setValue(strServerName,strNAME,strVALUE);

	 // both the name and the value are compared, so that an already configured entry is not reported again
	 if( (al_ConfiguredDep.contains(strNAME) != true) ||  (v_ConfiguredDep.contains(strVALUE) != true) ){

	 al_DeviceDepStrings.add(strNAME+"="+strVALUE);

	 } // end of if to check whether its a configured one

	 } // end of for

	 }  //end of if


	 else{

	 ini.deleteSubject(strServerName);

	 }

	 } // end of if
	 else if(strServerName.indexOf(",")>0){

	 StringTokenizer st = new StringTokenizer(strServerName,",");

	 while(st.hasMoreTokens()){

	 ini.deleteSubject(st.nextToken());

	 }//end of while

	 }
	 else{

	 ini.deleteSubject(strServerName);

	 }


	 // Every branch changes the file, so it is always saved before returning.
	 ini.saveFile();

	 // returns the newly added name=value strings
	 return al_DeviceDepStrings;


	 } // end of writeAlDiscIniAndGetNewChanges



 /**
  * The os.name check is case-insensitive for every branch. An unmatched system runs no netstat, so
  * nothing is discovered.
  */
 public void runNetStatCommand(String strEgHomePath) {


	 String strOsName = System.getProperty("os.name").toLowerCase();


	 // Windows 2000 needs its own netstat command

	 if (strOsName.startsWith("windows") && (strOsName.equalsIgnoreCase("Windows 2000") != true)) {

	 runWindowsNetstat(strEgHomePath);

	 } // end of windows if
	 else if(strOsName.equalsIgnoreCase("windows 2000"))
	 {
	 runWindows2000Netstat(strEgHomePath);
	 } // end of if windows 2000
	 else if (strOsName.indexOf("sun") >= 0) {
	 runSolarisNetstat(strEgHomePath);
	 } // end of sun if
	 else if (strOsName.indexOf("linux") >= 0) {
		 runLinuxNetstat(strEgHomePath);
	 } // end of linux if
	 else if (strOsName.indexOf("aix") >= 0) {
		 runAixNetstat(strEgHomePath);
	 } // end of aix if
	 else if (strOsName.indexOf("hp-ux") >= 0) {
		 runUnixNetstat(strEgHomePath);
	 } // end of hp-ux if



	 }   // end of runNetStatCommand()



   public void runWindows2000Netstat(String strEgHomePath)
   {

          EgUtilities egu = EgUtilities.createInstance();
          String StrCommand = "netstat -anp tcp";
          ArrayList commandLoutput= egu.getExecOutputLines( StrCommand );

         // getExecOutputLines returns a list whose first element is itself the list of output
         // lines.
         ArrayList alCommandLoutput=(ArrayList)commandLoutput.get(0);

         String strLocalAdd="";

         for(int i=0;i<alCommandLoutput.size();i++)
         {
            String line=(String)alCommandLoutput.get(i);
            int lidx = line.indexOf("LISTENING");
            if(lidx>0)
            {
                     StringTokenizer st = new StringTokenizer(line);
                     int tocount=st.countTokens();



                     if(tocount==4)
                     {
                           st.nextToken();
                           strLocalAdd= st.nextToken();



                    int idx = strLocalAdd.lastIndexOf(":");
                      if(idx>0){
                                // excludePortList is compared against the port as a string, so it
                                // has to hold strings such as "8080".
                                if(!excludePortList.contains(strLocalAdd.substring(idx+1)))
                                {
                                int lPortNumber=Integer.parseInt(strLocalAdd.substring(idx+1));
                                checkWebServerType(lPortNumber,strEgHomePath);
                                checkJmx(strEgHomePath, lPortNumber);
                                }
                      }
                 }
            }

         }

   }



    public void runSolarisNetstat(String strEgHomePath)
    {
 		int idx = 0;
		String strLocalAddress = "";
        String strCommand = "netstat -anP tcp | grep \"LISTEN\"";

	        EgUtilities egu = EgUtilities.createInstance();
			try{
			ArrayList al_Result = egu.getCommandOutputLines(strCommand);
			for(int i=0;i<al_Result.size();i++)
			{
				String line = (String)al_Result.get(i);
		        StringTokenizer st = new StringTokenizer(line);
		        int tocount = st.countTokens();
		        // Only seven-token lines are read; the local address is the first token.
		        if(tocount == 7){
                	strLocalAddress = st.nextToken();
                    // Solaris writes addresses as host.port, so the port follows the last dot,
                    // e.g. "*.8080" gives "8080". A port of "*" is skipped.
                    idx = strLocalAddress.lastIndexOf(".");

		            if(idx<=0) continue;
		            String strIp = strLocalAddress.substring(idx+1);
			        if(strIp.indexOf("*") > -1)continue;

                    if(!excludePortList.contains(strIp))
                    	{
                    		checkWebServerType(Integer.parseInt(strIp),strEgHomePath);

                    	  checkJmx(strEgHomePath, Integer.parseInt(strIp));
                    	}
               }

			}//END of FOR


		}catch(Exception ex){
			System.out.println("Exception Occured in runSolarisNetstat()");
			ex.printStackTrace();
			}//END of TRY-CATCH


    }
    //END of runSolarisNetstat


    public void runUnixNetstat(String strEgHomePath)
    {
		String strCommand = "netstat -an | grep \"LISTEN\"";
	        EgUtilities egu = EgUtilities.createInstance();
			try{
			ArrayList al_Result = egu.getCommandOutputLines(strCommand);
			for(int i=0;i<al_Result.size();i++)
			{
				String line = (String)al_Result.get(i);
		        	StringTokenizer st = new StringTokenizer(line);
		        	int tocount = st.countTokens();
		        // Only six-token lines are read, and the local address is the fourth. indexOf
		        // finds the first dot but the port is taken after the last one.
		        if(tocount == 6)
                    	  {
				st.nextToken();
				st.nextToken();
				st.nextToken();
	                	String strLocalAddress = st.nextToken();
                    	       	int idx = strLocalAddress.indexOf(".");
		                if(idx>0)
				{
		                   String strIp = strLocalAddress.substring(strLocalAddress.lastIndexOf(".")+1);
			           if(strIp.indexOf("*") > -1)continue;

                           	   if(!excludePortList.contains(strIp))
                    	   	   {
                    		     checkWebServerType(Integer.parseInt(strIp),strEgHomePath);
                    	  	    checkJmx(strEgHomePath, Integer.parseInt(strIp));
                               	   }
                      }
               }

			}//END of FOR


		}catch(Exception ex){
			System.out.println("Exception Occured in runUnixNetstat()");
			ex.printStackTrace();
			}//END of TRY-CATCH


    }
    //END of runUnixNetstat

    public void runAixNetstat(String strEgHomePath)
    {
		int idx = 0;
		String strLocalAddress = "";
        String strCommand = "netstat -tna | grep \"LISTEN\"";

	        EgUtilities egu = EgUtilities.createInstance();
			try{
			ArrayList al_Result = egu.getExecOutputLines( strCommand );
			al_Result = (ArrayList)al_Result.get(0);
			for(int i=0;i<al_Result.size();i++)
			{
				String line = (String)al_Result.get(i);
		        StringTokenizer st = new StringTokenizer(line);
		        int tocount = st.countTokens();
		        if(tocount == 6){
			st.nextToken();
			st.nextToken();
			st.nextToken();
                	 strLocalAddress = st.nextToken();
                    idx = strLocalAddress.indexOf(":");

		            if(idx<=0) continue;
		            String strIp = strLocalAddress.substring(strLocalAddress.lastIndexOf(":")+1);
			        if(strIp.indexOf("*") > -1)continue;

                    if(!excludePortList.contains(strIp))
                    	{
                    		checkWebServerType(Integer.parseInt(strIp),strEgHomePath);

                    	  checkJmx(strEgHomePath, Integer.parseInt(strIp));
                    	}
               }

			}//END of FOR


		}catch(Exception ex){
			System.out.println("Exception Occured in runAixNetstat()");
			ex.printStackTrace();
			}//END of TRY-CATCH


    }
    //END of runAixNetstat

     public void runLinuxNetstat(String strEgHomePath)
    {
		int idx = 0;
		String strLocalAddress = "";
        String strCommand = "netstat -tnpl";

	        EgUtilities egu = EgUtilities.createInstance();
			try{
			ArrayList al_Result = egu.getExecOutputLines( strCommand );
			al_Result = (ArrayList)al_Result.get(0);
			for(int i=0;i<al_Result.size();i++)
			{
				String line = (String)al_Result.get(i);
		        StringTokenizer st = new StringTokenizer(line);
		        int tocount = st.countTokens();
                // Only seven-token lines of "netstat -tnpl" are read, and the local address is the
                // fourth. Taking the last colon leaves IPv6 addresses such as ":::8080" as "8080".
                if(tocount == 7){
			st.nextToken();
			st.nextToken();
			st.nextToken();
                	 strLocalAddress = st.nextToken();
                    idx = strLocalAddress.lastIndexOf(":");

		            if(idx<=0) continue;
		            String strIp = strLocalAddress.substring(idx+1);
			        if(strIp.indexOf("*") > -1)continue;

                    if(!excludePortList.contains(strIp))
                    	{
                    		checkWebServerType(Integer.parseInt(strIp),strEgHomePath);

                    	  checkJmx(strEgHomePath, Integer.parseInt(strIp));
                    	}
               }

			}//END of FOR


		}catch(Exception ex){
			System.out.println("Exception Occured in runLinuxNetstat()");
			ex.printStackTrace();
			}//END of TRY-CATCH


    }//END of runLinuxNetstat


    public void runWindowsNetstat(String strEgHomePath)
    {

 		int idx = 0;
    	String strCmd = "netstat -an -p TCP";
		try{


    	EgUtilities egu = EgUtilities.createInstance();

		ArrayList al_Result = egu.getExecOutputLines( strCmd );

		al_Result = (ArrayList)al_Result.get(0);

		for(int i=0;i<al_Result.size();i++){

			String line = (String)al_Result.get(i);
			line = line.trim();
			 if(line.startsWith("TCP") && (line.indexOf("LISTENING") >0) )
			 {
			 	StringTokenizer st = new StringTokenizer(line);

			 	int tokenCount = st.countTokens();
			 	// At least four tokens are needed so that state and address are both present; the
			 	// local address is the second token.
			 	if(tokenCount <= 3)continue;
				st.nextToken();
				String strLocalAddress = st.nextToken();

			 	idx = strLocalAddress.lastIndexOf(":");
				if(idx<=0) continue;
				// A port that is not numeric makes parseInt throw, and the catch below then ends
				// the whole scan, so later lines are never checked.
				String strIp = strLocalAddress.substring(idx+1);

		        if(!excludePortList.contains(strIp))
		        {


				checkWebServerType(Integer.parseInt(strIp),strEgHomePath);

			  checkJmx(strEgHomePath, Integer.parseInt(strIp));
		        }
			}//END of if
        }//END of FOR

        }catch(Exception ex){
        	System.out.println("Exception Occured in runWindowsNetstat()");
                ex.printStackTrace();
         }//END of TRY-CATCH

    } //END of runWindowsNetstat







    /**
     * Any failure while connecting is ignored, so a port with no JVM reachable over JMX is never
     * registered.
     */
    public void checkJmx(String strEgHomePath, int port){
		try{

		boolean boolStatus = new JmxDiscovery().connectToJVM(strEgHomePath,port);

		if(boolStatus)
		{
		   preUpdateDiscoverIni("Java_virtual_machine",strEgHomePath,Integer.toString(port));
		}
		}catch(Exception e){}
	}



    // Sends an HTTP request to the port and registers the server type found in the response
    public void checkWebServerType(int port,String strEgHomePath){

    	Socket s = null;
    	PrintWriter out = null;
    	BufferedReader in = null;
    	String strLine = null;

   	boolean boo_IsServerTypeFound = false;

   		try{
				try{
				// strEgHomePath is used as the host to connect to. A failed connect ends the
				// method without the SSL check below.
				s = new Socket(strEgHomePath,port);
				// The one-second read timeout keeps a silent port from blocking the scan; a
				// timeout lands in the outer catch, leaving boo_IsServerTypeFound false, so the
				// SSL check still runs.
				s.setSoTimeout(1000);
				}catch(Exception e){
					// nothing listens there, so no further check is done
					return;
				}

				out = new PrintWriter(s.getOutputStream(),false);

				// HTTP/1.0 lets the server close the connection after replying, so reading can
				// stop at end of stream.
				out.print("GET / HTTP/1.0\r\n\r\n");
				out.flush();

				in = new BufferedReader(new InputStreamReader(s.getInputStream()));

				 String strServerType = null;
				 String strContentLocation = null;
				 String strServerAdminType = null;
                boolean jboss = false;
				 int lineCount = 0;
				 if(in!=null){
				 strLine = in.readLine();

				 while(true){
							if(strLine==null)break;

							lineCount++;
                            // Body markers are checked on every line; a JBoss match sets jboss so
                            // that a Tomcat-style Server header below is not also registered as
                            // Tomcat.
                            if (strLine.indexOf("<address>Xapi Server</address>") >= 0) {
                                preUpdateDiscoverIni("Xen_virtual_server",strEgHomePath,Integer.toString(port));
                                boo_IsServerTypeFound = true;
                            }

                            else if (strLine.indexOf("JBoss") >= 0) {
                                preUpdateDiscoverIni("JBoss_server",strEgHomePath,Integer.toString(port));
                                jboss=true;

                                boo_IsServerTypeFound = true;
                            }


							// Only the last "Server:" line read is kept.
							if(strLine.startsWith("Server:"))strServerType = strLine;
							else if(strLine.startsWith("Content-Location"))strContentLocation = strLine;

                            strLine = in.readLine();

				   // Reading stops after 2000 lines so a large or endless response cannot keep the
				   // thread busy.
				   if(lineCount == 2000)break;
				 } //END of WHILE

			}//END of If

			if(strServerType != null){

                         // The order matters: the Tomcat test has to come before the general
                         // "Apache/" test, since a Coyote header also holds "Apache".
                         if((strServerType.indexOf("Microsoft") >= 0) || (strServerType.indexOf("IIS")>=0) ){
                                preUpdateDiscoverIni("IIS_web_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }
                        else if(((strServerType.indexOf("Apache") >= 0) && (strServerType.indexOf("Coyote") >= 0)) || ((strServerType.indexOf("Apache") >= 0) && (strServerType.indexOf("HTTP") >= 0)) || (strServerType.indexOf("atalina") >= 0) || (strServerType.indexOf("Tomcat") >= 0)){
                                // The flag is set even when jboss is true, so the SSL check is
                                // skipped for a JBoss server as well.
                                if(jboss==false)
                                preUpdateDiscoverIni("Tomcat_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }
                        else if(strServerType.indexOf("Apache/") >= 0){
                                preUpdateDiscoverIni("Apache_web_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }

                        else if(strServerType.indexOf("WebLogic") >= 0){
                                preUpdateDiscoverIni("WebLogic_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }

                        else if(strServerType.indexOf("Citrix") >= 0){
                                preUpdateDiscoverIni("Citrix_Nfuse_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }

                        else if(strServerType.indexOf("JRun") >= 0){
                                preUpdateDiscoverIni("JRun_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }
                        else if(strServerType.indexOf("Sun-ONE") >= 0){
                                preUpdateDiscoverIni("Sun1_App_server",strEgHomePath,Integer.toString(port));
								boo_IsServerTypeFound = true;
                        }
                       else if(strServerType.indexOf("WebSphere Application Server") >= 0){
                                   preUpdateDiscoverIni("IBM_WAS_server",strEgHomePath,Integer.toString(port));

							boo_IsServerTypeFound = true;
                        }
                       else if(strServerType.indexOf("GlassFish Server") >= 0){
                                   preUpdateDiscoverIni("GlassFish_server",strEgHomePath,Integer.toString(port));

							boo_IsServerTypeFound = true;
                        }

			}//END of if

		}catch(Exception e){

                }//END of TRY-CATCH
                finally{

                	if(s!=null)try{s.close();}catch(Exception ss){}
                	if(in!=null)try{in.close();}catch(Exception ss){}
                	if(out!=null)try{out.close();}catch(Exception ss){}
                 }//END of TRY-FINALLY

				// checking for SSL web server

				if(boo_IsServerTypeFound == false)
				{
					SSLWebServerDiscovery ssl_web = new SSLWebServerDiscovery();
					String[] arr_ServerNames = ssl_web.startTest("-timeout 250 -server Web_server -hostIp "+strEgHomePath+" -hostName "+strEgHomePath+" -port "+port);


					for(int i=0; i<arr_ServerNames.length; i++)
					{


						String strTemp =  arr_ServerNames[i];
						// Header lines are skipped. Every other entry must hold "=", and its name
						// must split into exactly three ":" parts, which are passed on to
						// preUpdateDiscoverIni.
						if( strTemp.startsWith("Format:name") || strTemp.startsWith("Web_server:")) continue;

						String str_ServName = strTemp.substring(0,strTemp.indexOf("="));
						StringTokenizer str_toa = new StringTokenizer(str_ServName,":");

						if(str_toa.countTokens() == 3)
						preUpdateDiscoverIni(str_toa.nextToken(),str_toa.nextToken(),str_toa.nextToken());

					} // end of for

				} // end of if
} //END of checkWebServerType



    /**
     * Removes DEPENDENCY_COMPONENTS entries of eg_discover.ini that match a device already in
     * al_Result. Entries with no match are returned under "AGENT_DEPENDENCY_COMPONENTS" and marked
     * "DONE" in hsh_DependencyResult.
     */
    private ArrayList addDependencyDataToResult(ArrayList al_Result, Hashtable hsh_DependencyResult){

		// checks whether each configured dependency is already available in al_Result

		ArrayList run = new ArrayList();

      IniFile ini = null;
       IniFile inPrevRun = null;

       Hashtable htResult = new Hashtable();

      try{

      	ini = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_discover.ini", true);
       inPrevRun = new IniFile(EgInstallInfo.getInstallDir() + "/agent/logs/eg_topoTemp.ini", false);

        // get the lines under the 'DEPENDENCY_COMPONENTS' section and compare them with the contents of al_Result

		String[] dependencyLines = ini.getLinesUnderSubject("DEPENDENCY_COMPONENTS");


		if(dependencyLines != null){

		inPrevRun.getVariables("DEPENDENCY_PREVIOUS",true);

		ArrayList LinesToAdd = new ArrayList();
		 boolean bool_Update =false;

            for (int i=0;i<dependencyLines.length;i++) {

           String line = dependencyLines[i];
			StringTokenizer st_Line = new StringTokenizer(line,"=");
			// Only lines with exactly one "name=value" pair are examined; any other line is
			// neither removed nor returned.
			if(st_Line.countTokens() == 2){

            String strName = st_Line.nextToken();
            st_Line.nextToken(); // the value is not needed

			boolean boo_Flag_Y=false;


			if(al_Result!=null && al_Result.size()>0){

				for(int j=0;j<al_Result.size();j++){

					String str_Data = (String)al_Result.get(j);
								String Exp1 = null;
								String Exp2 = null;
							if(str_Data!=null && (str_Data.indexOf(",")>0)){


								StringTokenizer st_Actual = new StringTokenizer(str_Data,",");
								// Entries need at least four comma-separated fields: device,
								// sub-server, attributed sub-server and service. The name matches
								// when it contains either device:sub-server:service or
								// device:attributed-sub-server:service, e.g. "d1:s1:http" inside
								// "d1:s1:http:x".
								if(st_Actual.countTokens()>=4){
								String DeviceName = st_Actual.nextToken();
								String SubServerName =  st_Actual.nextToken();

								String AttributedSubServerName = st_Actual.nextToken();
								String ServiceName =  st_Actual.nextToken();
								Exp1 = DeviceName+":"+SubServerName+":"+ServiceName;

								Exp2 = DeviceName+":"+AttributedSubServerName+":"+ServiceName;

								}

							}

								if(Exp1 != null && (strName.indexOf(Exp1)>=0)){

									ini.deleteValue("DEPENDENCY_COMPONENTS", strName);	//deletes if the same one is found

									bool_Update=true;

									boo_Flag_Y = true;

						    	 break;
					    		 }

								if(Exp2 != null && (strName.indexOf(Exp2)>=0)){

									ini.deleteValue("DEPENDENCY_COMPONENTS", strName);	//deletes if the same one is found

									bool_Update=true;

									boo_Flag_Y = true;

						    	 break;
					    		 }
				}//end of for
			  } // end of if

			  // A line reaches this point only when no result entry matched it, so it is reported
			  // instead of deleted.
			  if(!boo_Flag_Y){

			  LinesToAdd.add(line);

			  hsh_DependencyResult.put(strName,"DONE");

			  } // end of if

		  } //end of if

            } // end of for

		// The file is saved only when something was deleted.
		if(bool_Update){

     	ini.saveFile();

      }

      if(LinesToAdd.size()>0){


      	htResult.put("AGENT_DEPENDENCY_COMPONENTS",LinesToAdd);

      	}


			}

// run holds at most the single table, and stays empty when nothing is left to report or an
// exception occurred.
if(htResult.size()>0 || run.size()>0){
      	run.add(htResult);
      }

       }catch(Exception Ex){
      	System.out.println("Exception in addDependencyDataToResult...... ");
      	Ex.printStackTrace();

      }

      return run;

} // end of addDependencyDataToResult


} // end of class
