package unnamed;

import com.eg.AgentDiscoveryHelper;
import com.eg.IniFile;
import com.eg.IniFile2;
import com.eg.EgInstallInfo;
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.egurkha.util.EgUtilities;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class AgentDiscovery extends Thread
{


 private static EgMainAgent parent = null;
 private static Hashtable ipHostTable = new Hashtable();
 private static Hashtable removedipHostTable = new Hashtable();

 Hashtable mappintDetailsTable = new Hashtable();
 String remoteAgent4Mgr = "";
 String primaryMgrIp;
 String primaryMgrPort;
 String thisMgrIp;
 String thisMgrPort;
 String sep = System.getProperty("file.separator");
 String osName = null;
 


	private HttpURLConnection getConnection(URL inURL)  
	{
		HttpURLConnection conn=null;
		try
		{
			if(EgMainAgent.isProxySet)
			{
				// A missing or unparsable proxy port leaves the port at 0.
				int portNo=0;
				try
				{
					if(EgMainAgent.proxyPort!=null)
						portNo=Integer.parseInt(EgMainAgent.proxyPort.trim());
				}catch(Exception e)
				{}
				InetSocketAddress addr=new InetSocketAddress(EgMainAgent.proxyHost, portNo);
				Proxy proxy=new Proxy(Proxy.Type.HTTP, addr);
				conn = (HttpURLConnection) inURL.openConnection(proxy); 
			}else
				conn = (HttpURLConnection) inURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type","application/octet-stream");
			// The declared length is 0 even though the connection thread writes objects to the
			// body.
			conn.setRequestProperty("Content-length", "" + 0);
		} catch (Exception e)
		{
			// Any failure while opening or setting up the connection gives null, which callers
			// must check.
			conn = null;
			System.out.println("Exception occured while getting HTTP connection for the URL :"+inURL);
			e.printStackTrace();
		}
		return conn;
	}

	private boolean uploadTopoDiscoveryData(ArrayList topoClientList)
	{

		HttpURLConnection conn=null;
		URL topoServletUrl=null;
		int response_code=0;
		boolean tempBool=false;
		try
		{
			thisMgrIp=EgMainAgent.mgrIp;
			thisMgrPort=EgMainAgent.port;
			// The primary manager's address is used when it matches this agent's manager;
			// otherwise this agent's own manager is used. If the URL cannot be built, it stays
			// null and the connection attempt fails.
			if(primaryMgrIp.equalsIgnoreCase(thisMgrIp))
				topoServletUrl=new URL(EgInstallInfo.urlPrefix+"//"+primaryMgrIp+":"+primaryMgrPort+"/final/servlet/com.eg.TopologyDiscoveryServlet");
			else
				topoServletUrl=new URL(EgInstallInfo.urlPrefix+"//"+thisMgrIp+":"+thisMgrPort+"/final/servlet/com.eg.TopologyDiscoveryServlet");
		}catch (MalformedURLException mue)
		{
			mue.printStackTrace();
			System.out.println("Exception Occured in AgentDiscovery.uploadTopoDiscoveryData() in creating URL:"+mue);
		}
		try
		{
			conn=getConnection(topoServletUrl);
			if(conn==null)	
				return false;
			ArrayList objectList=new ArrayList();
			objectList.add(topoClientList);
			objectList.add(ipHostTable);
			// The request body is a list holding the client list first and the shared IP-to-host
			// table second.
			ConnectionThread connectionThread=new ConnectionThread(conn,true,null,false,(ArrayList) null,objectList,true);
			// On timeout the response code stays 0, yet the method still returns true below; false
			// is returned only when no connection could be made or an exception was thrown.
			if(checkForTimeout(connectionThread))
			{
				response_code = connectionThread.code;
			}
			conn=null;
			topoClientList = null;
			objectList = null;
			tempBool = true;
		}catch(Exception e)
		{ System.out.println("Manager could not be contacted...");
			tempBool = false;
		}

		return tempBool;



}

	public void updateEgTopoTempIni(Hashtable depTable)
	{
	  try
	  {
		if(depTable!=null&&depTable.size()>0)
		{
		 IniFile2 topoTempFile=new IniFile2(EgInstallInfo.getInstallDir()+"/agent/logs"+"/eg_topoTemp.ini",true);
		 Iterator ishKeysIt=depTable.keySet().iterator();
		 while(ishKeysIt.hasNext())
		 {
			 String pcpId= (String)ishKeysIt.next();

			 // Each key becomes an entry under DEPENDENCY_PREVIOUS, replacing any earlier value
			 // for that key.
			 topoTempFile.setValue("DEPENDENCY_PREVIOUS",pcpId,(String)depTable.get(pcpId));

		 }

		 topoTempFile.saveFile();
		 // The caller's table is emptied only after the file has been saved.
		 depTable.clear();
		}


	  }catch (Exception e)
	  { e.printStackTrace();}

	}

	public void updateIpHostTableForGroup(ArrayList groupsInnerList)
	{
	 if(groupsInnerList!=null&&groupsInnerList.size()!=0)
	 {
	   for(int loc=0;loc<groupsInnerList.size();loc++)
	   {
		String pcpName=(String)groupsInnerList.get(loc);
		StringTokenizer stringtoken = new StringTokenizer(pcpName,"#");
		String tobereturned=null;
		String collectedThrough4Pcp=null;
		// Only entries shaped "a#b" are used; the part after '#' must split into exactly three ':'
		// tokens, and the middle one is taken as the IP.
		if(stringtoken.countTokens()==2)
		{
		   tobereturned = stringtoken.nextToken();
		   tobereturned=stringtoken.nextToken();
		}
		if(tobereturned!=null)
		{
		 StringTokenizer temp=new StringTokenizer(tobereturned,":");
		 if(temp.countTokens()==3)
		 {
		  collectedThrough4Pcp=temp.nextToken();
		  collectedThrough4Pcp=temp.nextToken();
		 }
		 if(collectedThrough4Pcp!=null)
		 {
		  // An IP already in the table is never looked up again. Otherwise the helper's table is
		  // tried first, and reverse DNS only if the helper has no entry.
		  if(!ipHostTable.containsKey(collectedThrough4Pcp))
		  {
			  Hashtable AgentDiscoveryIpHostTable=AgentDiscoveryHelper.getIpHostTable();
			  if(AgentDiscoveryIpHostTable!=null&&AgentDiscoveryIpHostTable.containsKey(collectedThrough4Pcp))
			  {
			   String HostName=(String)AgentDiscoveryIpHostTable.get(collectedThrough4Pcp);
			   if(HostName!=null)
			   ipHostTable.put(collectedThrough4Pcp,HostName);		  
			  }
			  else
			  {
				try
				  {
					InetAddress inetaddress = InetAddress.getByName(collectedThrough4Pcp);
					ipHostTable.put(collectedThrough4Pcp,inetaddress.getHostName()); 
				  }
				  catch(Exception e){
					  System.out.println(" Cannot get the Host name of the IpAddress :"+collectedThrough4Pcp);
					// If the lookup fails, the IP itself is stored as the host name so the same IP
					// is not retried.
					ipHostTable.put(collectedThrough4Pcp,collectedThrough4Pcp); 
					e.printStackTrace();
				   }
			  }
		  }
		 }
		}
	   } 
	   
	 }

	}

	public String getOperatingSytem()
	{
		String operatingSystem="";

     // A null OS name is treated as Windows.
     if(osName==null)
	return "Windows_server";

     // This test does not stop the checks below; a matching name can still be reassigned by later
     // rules, and anything unmatched ends up as Windows_server.
     if(osName.startsWith("win")||osName.startsWith("microsoft")||osName.indexOf("win")>0)
       operatingSystem="Windows_server";
     if((osName.equalsIgnoreCase("linux"))||((osName.startsWith("rhel")))||((osName.startsWith("oes")))||(osName.startsWith("otherlinux"))||(osName.startsWith("redhat"))
		||(osName.startsWith("freebsd"))||(osName.startsWith("suse"))||(osName.startsWith("ubuntu"))||(osName.startsWith("centos")))
       operatingSystem="Linux_server";
     else if(osName.equalsIgnoreCase("hp-ux"))
	operatingSystem="HPUX_server";
     else if ((osName.equalsIgnoreCase("aix")) || (osName.indexOf("aix")>-1) || (osName.startsWith("vio")) || (osName.indexOf("vio") > -1)) 
	operatingSystem="AIX_server";
     else if (osName.equalsIgnoreCase("sunos")||osName.indexOf("sun") >=0||osName.indexOf("solaris") >=0)  
	operatingSystem="Solaris_server";
     else
	operatingSystem="Windows_server";

	return operatingSystem;
}

	public String getValidGatewayIp()
	{
		String gwIp="";
		int gFlag=0;

		String command = "netstat -rn";

		// The gateway is parsed only on Linux; every other OS returns an empty string. osName must
		// be set before this call.
		if(osName.indexOf("linux") >=0)
		{
			EgUtilities uitil = EgUtilities.createInstance();
			ArrayList list = uitil.getCommandOutputLines(command);
			if (list!=null && list.size()>0)
			{
				int size = list.size();

				int sLoc=0;
				int eLoc=0;

				for(int i=0; i<size; ++i)
				{
					String aLine = (String) list.get(i);
					if (aLine != null)
					{
						// The header row gives the column span between "Gateway" and "Genmask";
						// each later row's text in that span is its gateway.
						if(aLine.indexOf("Gateway") >=0) {
							sLoc = aLine.indexOf("Gateway");
							eLoc = aLine.indexOf("Genmask");
							gFlag = 1;
							continue;
						}
						if (gFlag ==0) 
							continue;
						String ipStrg =aLine.substring(sLoc,eLoc-1).trim();
						if(ipStrg!= null && ipStrg.length()!=0 && !ipStrg.trim().equalsIgnoreCase("0.0.0.0"))
							gwIp = ipStrg;
					}
				}
			}
		}
		return gwIp;
	}

	public ArrayList getRemovedList()
	{
		ArrayList al =new ArrayList();

		IniFile iniF = new IniFile(EgInstallInfo.getInstallDir()+"/agent/logs"+"/eg_agentAutoDelete.ini",true);

		String[] removedLines = iniF.getLinesUnderSubject("Removed_Servers");

		if(removedLines!=null && removedLines.length>0)
		{
			for(int i=0; i<removedLines.length; ++i)
			{
				String aLine =removedLines[i];
				// A line is skipped if it has no '=' or starts with one. The value after '=' must
				// hold at least four comma-separated fields: host, server IP, recorded IP and
				// manager IP.
				if(aLine==null || aLine.indexOf("=")<=0) continue;
				 aLine = aLine.substring(aLine.indexOf("=")+1);
				StringTokenizer stz= new StringTokenizer(aLine,",");

				if(stz.countTokens()>=4)
				{
					String hostname = stz.nextToken();
					String IPinSev = stz.nextToken();
					String IPinRecord = stz.nextToken();
					String mgrIp = stz.nextToken();

					// Host names for removed servers are recorded only when the server IP and
					// recorded IP match, taken from the known table first and from reverse DNS
					// after that.
					if(IPinSev.equalsIgnoreCase(IPinRecord))
					{
						if(ipHostTable!=null && ipHostTable.containsKey(IPinSev)==false)
						{
							try
							{
								  InetAddress inetaddress = InetAddress.getByName(IPinSev);
								  removedipHostTable.put(IPinSev,inetaddress.getHostName()); 
							} catch(Exception e)
							{
							   System.out.println(" Cannot get the Host name of the srvIp :"+IPinSev);
							  removedipHostTable.put(IPinSev,IPinSev);
							  e.printStackTrace();
							}
						}
						else if(ipHostTable.containsKey(IPinSev))
						{
							String hName=(String)ipHostTable.get(IPinSev);
							removedipHostTable.put(IPinSev,hName);
						}
						else
						   removedipHostTable.put(IPinSev,IPinSev);
					}
					// Every line with four or more fields is returned, whether or not its IPs
					// match.
					al.add(hostname+","+IPinSev+","+IPinRecord+","+mgrIp);

				}
			}
		}
		return  al;

	}

	private void updateMappingDetailsTable()
	{
		mappintDetailsTable.put("RemoteAgent",remoteAgent4Mgr);
		IniFile iniF = new IniFile(EgInstallInfo.getInstallDir()+"/agent/logs/eg_almapping.ini");
		String[] all_subjects = iniF.getSubjects();
		if(all_subjects!=null) 
		{
			Hashtable vc = new Hashtable();
			Hashtable hmc = new Hashtable();
			Hashtable rhev = new Hashtable();
			Hashtable nutanix = new Hashtable();
			Hashtable ctxxen = new Hashtable();
			Hashtable oraclevmtable = new Hashtable();
			Hashtable netscaler = new Hashtable();
			for(int i=0; i<all_subjects.length;++i)
			{
				String tempStr = (String) all_subjects[i];
				// Subjects are grouped by prefix; a type with no subjects adds no key to the
				// mapping table.
				if(tempStr.startsWith("vcenter#"))
				{
			 		String[] vc_lines = iniF.getLinesUnderSubject(tempStr);
					vc.put(tempStr,vc_lines);
				}else if (tempStr.startsWith("hmc#"))
				{
					String[] hmc_lines = iniF.getLinesUnderSubject(tempStr);
					hmc.put(tempStr,hmc_lines);

				}else if (tempStr.startsWith("rhev#"))
				{
					String[] rhev_lines = iniF.getLinesUnderSubject(tempStr);
					rhev.put(tempStr,rhev_lines);

				}else if (tempStr.startsWith("nutanix#"))
				{
					String[] nutanix_lines = iniF.getLinesUnderSubject(tempStr);
					nutanix.put(tempStr,nutanix_lines);

				}else if (tempStr.startsWith("ctxxenpool#"))
				{
					String[] ctxxen_lines = iniF.getLinesUnderSubject(tempStr);
					ctxxen.put(tempStr,ctxxen_lines);

				}else if (tempStr.startsWith("oraclevm#"))
				{
					String[] oraclevm_lines = iniF.getLinesUnderSubject(tempStr);
					oraclevmtable.put(tempStr,oraclevm_lines);

				}else if (tempStr.startsWith("netscaler#"))
				{
					String[] ns_lines = iniF.getLinesUnderSubject(tempStr);
					netscaler.put(tempStr,ns_lines);

				}

			}
			if(vc.size()>0)
				mappintDetailsTable.put("vc",vc);

			if(hmc.size()>0)
				mappintDetailsTable.put("hmc",hmc);

			if(rhev.size()>0)
				mappintDetailsTable.put("rhev",rhev);
			
			if(nutanix.size()>0)
				mappintDetailsTable.put("nutanix",nutanix);

			if(ctxxen.size()>0)
				mappintDetailsTable.put("ctxxenpool",ctxxen);

			if(oraclevmtable.size()>0)
				mappintDetailsTable.put("oraclevm",oraclevmtable);

			if(netscaler.size()>0)
				mappintDetailsTable.put("netscaler",netscaler);

		}

	}



	public ArrayList egTokenizer(String aLine,String delim)
	{
		ArrayList ll=null;
		String tempStr = null;
		// Returns null for null or empty input. Empty fields are kept, so "a,,b" with "," gives
		// ["a","","b"], and a trailing delimiter adds an empty last field.
		if(aLine!=null&&aLine.length()!=0)
		{
			ArrayList list = new ArrayList();
			int dLen = delim.length()	;
			int sLoc = 0;
			int eLoc = aLine.indexOf(delim);
			while(eLoc >= 0)
			{
				tempStr = aLine.substring(sLoc, eLoc);
				list.add(tempStr); 
				sLoc = eLoc + dLen;
				eLoc = aLine.indexOf(delim, sLoc);
			}
			tempStr = aLine.substring(sLoc);
			list.add(tempStr);

			return list;
		}
		return ll;
	}

	private void updateMappingIni(String subj, String ip, String newval)
	{
		IniFile iniF = new IniFile(EgInstallInfo.getInstallDir()+"/agent/logs/eg_almapping.ini",true);

		iniF.setValue(subj,ip,newval);
		iniF.saveFile();
	}

	private String getHostName(String str)
	{
		String hName=EgInstallInfo.getHostName(str);

		if(hName==null || hName.length()==0) hName=str;

		return hName;
	}

     public void updateIPHostable(String ip) 
     {
            // The table is created lazily. A failed lookup stores the IP as its own host name.
            if (ipHostTable == null) 
                    ipHostTable = new Hashtable();
            if (!ipHostTable.containsKey(ip)) 
	    {
                  try 
		  {
			InetAddress inetaddress = InetAddress.getByName(ip);
			ipHostTable.put(ip,inetaddress.getHostName());
                  } 
		  catch (Exception e) 
		  {
		      System.out.println(" Cannot get the Host name of the IpAddress :"+ip);
                      ipHostTable.put(ip,ip);
                      e.printStackTrace();
                  }
            }
     }

	// Appends to the discovery debug log, rotating it once it reaches 5 MB
	public synchronized void writeToDiscoveryDebugLog(String str)
	{

	 EgDateInfo dt=new EgDateInfo();
	 String strDate=dt.egetDate(false);

	 String debugLogFile=null;
	 debugLogFile=EgInstallInfo.getInstallDir()+sep+"agent"+sep+"logs"+sep+"AgentDiscoveryLog.log";

	 File inFile=new File(debugLogFile);
	 // Once the log reaches 5 MB it is renamed to ".1", so only one older copy is kept.
	 if(inFile.exists())
	 {
		long flength=inFile.length();
		if(flength>=5*1024*1024)
		{
		  String nextName=debugLogFile+".1";
		  EgInstallInfo.fileRename(debugLogFile,nextName);
		}

	 }

	 PrintWriter pw=null;
	 try
	 {
	  pw=new PrintWriter(new FileWriter(debugLogFile,true));
	 }catch (Exception e)
	 {
	  System.err.println("writeToVmGetInfoDebugLog: Cannot open log file ");
	  return ;
	 }

	 pw.println(strDate+" : "+str);

	 pw.close();

	}

	private IniFile readOffloadSocketSettings(IniFile iniF,ArrayList confList,int i)
	{
	  String ip=null;
	  String defIp="localhost";
	  try
	  {
	   // Each setting is read from the item after the previous one; a missing item (index out of
	   // range) falls back to the default shown.
	   ip=(String) confList.get(++i);
	  }catch (Exception e)
	  { ip=defIp;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","AgentServerSocketIP",ip);

	  String port=null;
	  String defPort="13700";
	  try
	  {
	   port=(String) confList.get(++i);
	  }catch (Exception e)
	  {port=defPort ;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","AgentServerSocketPortNo", port);

	  String portOrder =null;
	  String defPortOrder="11700,12700,13700,14700,15700,16700,17700,18700,19700,20700";
	  try
	  {
	   portOrder =(String) confList.get(++i);
	  }catch (Exception e)
	  {portOrder=defPortOrder;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","AgentServerSocketPortOrder", portOrder);
	  
	  String nodeports =null;
	  String defnodePort="23700";
	  try
	  {
	   nodeports =(String) confList.get(++i);
	  }catch (Exception e)
	  {nodeports=defnodePort ;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","NodeJSAgentServerSocketPortNo", nodeports );
	  
	   String nodeportsOrder =null;
	  String defnodePortOrder="21700,22700,23700,24700,25700,26700,27700,28700,29700,30700";
	  try
	  {
	   nodeportsOrder =(String) confList.get(++i);
	  }catch (Exception e)
	  {nodeportsOrder=defnodePortOrder ;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","NodeJSAgentServerSocketPortOrder", nodeportsOrder );
	  
	  String offloadQSize=null;
	  String defOffloadQSize="100000";
	  try
	  {
	   offloadQSize=(String) confList.get(++i);
	  }catch (Exception e)
	  {offloadQSize=defOffloadQSize ;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","AgentOffloadQueueSize", offloadQSize);

	  String offloadWorkers=null;
	  String defoffloadWorkers="5";
	  try
	  {
	   offloadWorkers=(String) confList.get(++i);
	  }catch (Exception e)
	  {offloadWorkers=defoffloadWorkers;}
	  iniF.setValue("AGENT_SOCKET_SETTINGS","AgentOffloadWorkers", offloadWorkers);

	  String BindToLoc =null;
	  String defBindToLoc ="true";
	  try
	  {
	   BindToLoc =(String) confList.get(++i);
	  }catch (Exception e)
	  {BindToLoc=defBindToLoc;}

	  iniF.setValue("AGENT_SOCKET_SETTINGS","BindBTMOffloadPortToLocalhostOnly", BindToLoc);

	  String openPortInAgent=null;
	  String defopenPortInAgent="false";
	  try
	  {
	   openPortInAgent=(String) confList.get(++i);
	  }catch (Exception e)
	  {openPortInAgent=defopenPortInAgent;}

	  iniF.setValue("AGENT_SOCKET_SETTINGS","OpenBTMOffloadPortInAgent", openPortInAgent);


	  String checkUpdates =null;
	  String defcheckUpdates ="15";
	  try
	  {
	   checkUpdates =(String) confList.get(++i);
	  }catch (Exception e)
	  {checkUpdates=defcheckUpdates;}

	  iniF.setValue("AGENT_SOCKET_SETTINGS","CheckUpdatesForOpenBTMOffloadPortInAgent", checkUpdates);

	 // Values are set on the given ini object but not saved here; the caller must save it.
	 return iniF;
	}

	// Waits for the connection thread to finish; stops it once the response timeout has passed
	private boolean checkForTimeout(ConnectionThread connectionThread)
	{
		EgConfigInfo eg=new EgConfigInfo("agent");
		boolean isConnected = false;
		// The configured response timeout is multiplied by ten to get milliseconds.
		long timeoutInMillis = 10L * eg.getResponseCodeTimeout;
		long sleepTimeInMillis = 250;        
		long totalSleptTime = 0;

		while (true)
		{
			long startTime = System.currentTimeMillis();

			// The poll interval is clamped to the agent-wide minimum and maximum sleep on every
			// pass.
			if (sleepTimeInMillis < EgAgentCommon.minimumSleep)
				sleepTimeInMillis = EgAgentCommon.minimumSleep;
			else if (sleepTimeInMillis > EgAgentCommon.maxSleep)
				sleepTimeInMillis = EgAgentCommon.maxSleep;
			try
			{
				Thread.currentThread().sleep(sleepTimeInMillis);
			} catch(Exception exp) {}

			// Completion is checked only after each sleep, so a finished thread is noticed at most
			// one interval late.
			if (connectionThread.done)
			{
				isConnected = true;
				break;
			}

			long endTime = System.currentTimeMillis();
			totalSleptTime += (endTime - startTime);

			// Besides the timeout, a negative elapsed time (the wall clock moved backwards) also
			// ends the wait, so a clock change cannot leave this loop running forever.
			if (totalSleptTime >= timeoutInMillis || (endTime - startTime) < 0)
			{
				// The thread is interrupted first and given 50 ms to finish before it is
				// force-stopped.
				connectionThread.interrupt();
				try
				{
					Thread.currentThread().sleep(50);
				} catch(Exception exp) {}
				connectionThread.stop();
				break;
			}

			// The last sleep is shortened so the total wait never passes the timeout; e.g. a 1000
			// ms timeout with 900 ms slept leaves a final sleep of 100 ms.
			if (totalSleptTime + sleepTimeInMillis > timeoutInMillis)
				sleepTimeInMillis = (timeoutInMillis - totalSleptTime);

			// A zero or negative remaining sleep means the budget is used up, so the thread is
			// stopped the same way as on timeout.
			if (sleepTimeInMillis <= 0)
			{ 
				connectionThread.interrupt();
				try
				{
					Thread.currentThread().sleep(50);
				} catch(Exception exp) {}
				connectionThread.stop();

				isConnected = false;
				break;
			}
		}

		return isConnected;
	}

}
