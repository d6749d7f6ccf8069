package unnamed;

import com.eg.AgentDiscoveryHelper;
import com.eg.IPV6Helper;
import com.eg.IniFile;
import com.eg.MSSQLDiscovery;
import com.eg.NoDiscovery;
import com.eg.PortDiscovery;
import com.eg.EgInstallInfo;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * handles Agent Discovery
 */
public class AgentDiscovery extends Thread {

	/**
	 * Static, so every AgentDiscovery instance shares one parent.
	 */
	private static EgMainAgent parent = null;

	/**
	 * Static, so its entries outlive a single discovery run and are printed at the end of each
	 * run.
	 */
	private static Hashtable ipHostTable = new Hashtable();
	
	// Static so that the removed list is kept across agent rediscoveries.
	private static ArrayList removedList = new ArrayList();

	// eg_agentdiscover.ini
	IniFile discoverAgentsIni = new IniFile(EgInstallInfo.getInstallDir() + "/agent/logs/eg_agentdiscover.ini",true);

	String timeOut;

	public long updatePeriod;

	String[] ipAddresses;
	int responseCode;
	int contactManagerCount = 0;
	boolean isSuccessfullSent = true;
	boolean isRediscoverPeriodReached = false;

	ArrayList discoverResult = new ArrayList();
	Hashtable mappintDetailsTable = new Hashtable();
	String hostName = "";
	
	boolean connectListenPort = false;
	
	private String isPortBased = "false";
	private String isNonPortBased = "false";
	private String isDependencyBased = "false";
	private ArrayList selectedServerTypeList = null;
	
	//Discover the componets based on the priority 
	boolean discoverBasedOnPriority = true;
	
	boolean considerDependentComponents = false;
	
	//If set to true the component will be visible irrespective of priority set in the agent.
	boolean lowPriorityDepedencyRequired = false;
	
	ArrayList grpList = null;
	
	private ArrayList aggregateServerTypeList = null;
	
	//Set the flag if the agent ini file contains all aggregate components list
	private boolean	isSpecialCaseForAggregate = false;
	
	//Set if only the OS needs to be discovered.
	boolean	discoverOnlyOs = false;
	//Discover the OS when no applications are discovered
	boolean	discoverOsNoApps = true;
	
	//AutoDelete the deleted servers
	boolean isAutoDelete = false;
	
	//If set to ImmediateDeletion the removed server list will be deleted immediately after
	//ApiDiscovery
	boolean immediateDeletion = false;
	
	//To enable Discovery Debugging
	boolean isDiscoveryDebugEnabled = false;
	
	ArrayList grpCompList = null;
	//for topo discovery
	private String isTopoDiscoveryEnabled = "false";
	
	//to enable discovery in desktop
	boolean isRunDiscoveryInDesktop = false;
	public void startDiscover() {
		String osForGroup = "";
		String serverTypeForGroup = "";
		String serverHostForGroup = "";
		responseCode = 0;
		String[] grpContent = new String[] { "" };
		EgMainAgent parent = AgentDiscovery.parent;
		// This local copy shadows the field; only the filtered list built below is stored in
		// this.ipAddresses.
		String[] ipAddresses = EgMainAgent.ipAddresses;
	
		ArrayList normalIps = new ArrayList();
		ArrayList localIps = new ArrayList();
		ArrayList ipv6Ips = new ArrayList();
		for (int i = 0; i < ipAddresses.length; i++) {
			String ip = (ipAddresses[i]).trim();
			
			//Loopback, link-local and "0:0:0:0:0:0:0:1" are not valid IPs for discovery, so they are skipped.
			if(ip == null || ip.startsWith("127.")|| ip.startsWith("169.254.") || ip.startsWith("0:0:0:0:0:0:0:1")){
				continue;
			}else{
				//If IPV6 and Ipv4 exist only IPV4 is sent to the agent manager.
				if(IPV6Helper.validateIPV4(ip))
					ipv6Ips.add(ip);
				else if(IPV6Helper.validateIPV6(ip))
					localIps.add(ip);
				else
					normalIps.add(ip);
			}
		}
		// Addresses that passed validateIPV4 are appended. Addresses that passed validateIPV6 are
		// appended only when there are none of the first kind, so both kinds are never sent
		// together.
		if(ipv6Ips !=null && ipv6Ips.size() > 0){
			normalIps.addAll(ipv6Ips);
		}else if(localIps != null && localIps.size() > 0){
			normalIps.addAll(localIps);
		}
		
		int size = normalIps.size();
		this.ipAddresses = new String[size];
		for (int i = 0; i < size; i++){
			String ip = (String) normalIps.get(i);
			this.ipAddresses[i] = ip;
		}
		System.out.println("=========== Agent Discovery Started ==============");
		if(isDiscoveryDebugEnabled){
			writeToDiscoveryDebugLog("======= Agent Discovery Started ========");
		}
		try {
			//To get values from eg_agentTests.ini
			IniFile agentTestsIni = new IniFile(
					EgInstallInfo.getInstallDir() + "/agent/config/eg_agentTests.ini");
			
			String[] depedentLines = null;

			String[] lines = agentTestsIni.getLinesUnderSubject("AGENT_DISCOVERY");
			timeOut = agentTestsIni.getValue("AGENT_SETTINGS","DiscTimeout");

			assignNickNameForIps();
			
			String immediateDeletionValue = agentTestsIni.getValue("AGENT_SETTINGS",
					"ImmediateDeletionForApiDiscovery");
			if(immediateDeletionValue != null && immediateDeletionValue.length() > 0 
					&& (immediateDeletionValue.equalsIgnoreCase("true") 
							|| immediateDeletionValue.equalsIgnoreCase("yes"))){
				this.immediateDeletion = true;
			}else{
				this.immediateDeletion = false;
			}
			
			String autoDelete = agentTestsIni.getValue("AGENT_SETTINGS",
					"AutoDelete");
			if(autoDelete != null && autoDelete.length() > 0 && (autoDelete.equalsIgnoreCase("true") 
					|| autoDelete.equalsIgnoreCase("yes"))){
				this.isAutoDelete = true;
			}else{
				this.isAutoDelete = false;
			}

			PortDiscovery portDiscovery = new PortDiscovery();
			NoDiscovery noDiscovery = new NoDiscovery();

			String[] selectedServers = agentTestsIni
			.getVariables("AGENT_DISCOVERY");

			selectedServerTypeList = new ArrayList();
			if (selectedServers != null && selectedServers.length > 0) {
				for (int servCount = 0; servCount < selectedServers.length; servCount++) {
					String serverType = selectedServers[servCount];
					// The literal "Format:serverType" entry is a placeholder in the ini and is not
					// treated as a server type.
					if(serverType != null && serverType.equals("Format:serverType"))
						continue;
					selectedServerTypeList.add(serverType);	
				}
			}
			//if considerDependentComponents is set to true -> will discover dependent components . 
			if(considerDependentComponents){
				depedentLines = agentTestsIni.getLinesUnderSubject("DEPENDENT_COMPONENTS");
				addDependencyServerTypes(depedentLines);
			}
			ArrayList lowPriorityList = new ArrayList();
			String[] lowPriorityTypesList = agentTestsIni.getVariables("LOW_PRIORITY_DEPEDENTENCY_MAPPING");
			if (lowPriorityTypesList != null && lowPriorityTypesList.length > 0) {
				for (int servCount = 0; servCount < lowPriorityTypesList.length; servCount++) {
					lowPriorityList.add(lowPriorityTypesList[servCount]);
				}
			}
			
			// In the aggregate case, the aggregate list replaces the configured server types
			// entirely. If that list is empty, no types are selected.
			if (isSpecialCaseForAggregate)
			{
				selectedServerTypeList  = new ArrayList();
				if(aggregateServerTypeList != null && aggregateServerTypeList.size() > 0)
						selectedServerTypeList.addAll(aggregateServerTypeList);
			}
			
			AgentDiscoveryHelper agentDiscoveryHelper = new AgentDiscoveryHelper("agent",this.ipAddresses,selectedServerTypeList,lowPriorityList,lowPriorityDepedencyRequired);
			
			boolean kvmServerRequired = false;
			boolean dockerServerRequired = false;
			//used in group discovery in case of multiple ips and group to be discover.
			grpList = new ArrayList();
			String osType = "";
			String dockerRouterIP = "";
			boolean isServerOS = true;
			boolean isWindowsOS = true;
			
			String name = System.getProperty("os.name").toLowerCase();

			if(name != null && name.indexOf("win") > -1){
				isWindowsOS = true;
				if(name.indexOf("2008") > 0 || name.indexOf("2012") >0  || name.indexOf("2016") > 0 || name.indexOf("2019") > 0 || name.indexOf("server") > 0)
					isServerOS = false;
			}else{
				isWindowsOS = false;
				isServerOS = true;
			}
			//On a Windows desktop OS only Client_desktop is reported unless discovery in desktop is enabled
			if(isRunDiscoveryInDesktop == false && isWindowsOS == true && isServerOS == false){
				if(this.ipAddresses.length > 0){
					preUpdateDiscoverIni("Client_desktop", this.ipAddresses[0],
							"NULL", this.hostName);
				}
			}else{
				for (int count = 0; count < this.ipAddresses.length; count++) {
					if(discoverOnlyOs){
						// The OS type is looked up once, for the first address, and reused for the
						// rest.
						if(count == 0){
							osType = getOperatingSytem();
						}
						if(osType != null && osType.length() > 0){
							preUpdateDiscoverIni(osType, this.ipAddresses[count], "NULL", this.hostName);
						}
					}else{
						// Component discovery and the KVM and Docker checks run only for the first
						// address. The resulting flags then apply to every address in the loop.
						if(count == 0){
							if(osType == null || osType.length() <= 0){
								osType = getOperatingSytem();
							}
							AdditionalDiscoveryHelper adDiscoveryHelper	=  new AdditionalDiscoveryHelper();
							kvmServerRequired = adDiscoveryHelper.kvmDiscovery();
							dockerServerRequired = adDiscoveryHelper.dockerDiscovery();
							
							ArrayList discoveredComponents = agentDiscoveryHelper.componentDiscover(osType, this.hostName,
									this.ipAddresses[count]);
							if(discoveredComponents != null && discoveredComponents.size() > 0){
								for (int compCount = 0; compCount < discoveredComponents.size(); compCount++) {
									String component = (String) discoveredComponents.get(compCount);
									if(component != null){
										String componentDetails = component.substring(component.indexOf("=") + 1);
										StringTokenizer componentTokens = new StringTokenizer(componentDetails,",");
										if(componentTokens.countTokens() >= 4){
											String compServerType = componentTokens.nextToken();
											String compIp = componentTokens.nextToken();
											String compHost = componentTokens.nextToken();
											String compPort = componentTokens.nextToken();
											if(compIp.equals(compHost))
												preUpdateDiscoverIni(compServerType,compIp,compPort);
											else
												preUpdateDiscoverIni(compServerType,compIp,compPort,compHost);
										}
									}
								}
							}
						}
						
						if(kvmServerRequired){
							preUpdateDiscoverIni("KVM_server", this.ipAddresses[count], "NULL");
							preUpdateDiscoverIni("KVM_vdi_server", this.ipAddresses[count], "NULL");
						}
						
						// When Docker is required, the Docker entry replaces the line-by-line
						// discovery below for every address.
						if(dockerServerRequired){
							if(count == 0){
								dockerRouterIP = getValidGatewayIp();
							}
						
							if (dockerRouterIP != null && dockerRouterIP.length() > 0) {
								dockerRouterIP = dockerRouterIP.trim();
								
								if(dockerRouterIP.length() >= 7 ){
									String classC = dockerRouterIP.substring(0,6);
									String classB = dockerRouterIP.substring(0,4);
									
									if(this.ipAddresses[count].startsWith(classC) || this.ipAddresses[count].startsWith(classB)){
										preUpdateDiscoverIni("Docker_server", this.ipAddresses[count],
												"2375");
									}
								}else{
									preUpdateDiscoverIni("Docker_server", this.ipAddresses[count],
											"2375");
								}
							
							}else{
								preUpdateDiscoverIni("Docker_server", this.ipAddresses[count],
										"2375");
							}
						}else{
							
							String serverType = "";
							String ip = "";
							String host = "";
							boolean ddcSiteFound = false;
							String ddcrptName = "";
							String ddcCompPort = "";
							String ddcServerDetails = "";
						    String ddcServerHostName = "";
						    String ddcSiteDetails = "";
						    
						    grpCompList = new ArrayList();
							Hashtable hDiscoveredTypes = new Hashtable();
							
							// Index 0 of the AGENT_DISCOVERY lines is skipped.
							for (int arrIndex = 1; arrIndex < lines.length; arrIndex++) {
								boolean isMSSQLDiscover = false;	
								// Each line must contain "=", "," and a space. Otherwise substring
								// throws, and the outer catch ends discovery for all remaining
								// lines and addresses.
								String serverTypesInString = (lines[arrIndex]).substring(0,
										lines[arrIndex].indexOf("="));
								String className = lines[arrIndex].substring(lines[arrIndex].indexOf("=") + 1, lines[arrIndex].indexOf(","));
								String rangeToTest = lines[arrIndex].substring(lines[arrIndex].indexOf(" "), lines[arrIndex].length());
								if(rangeToTest != null)
									rangeToTest = rangeToTest.trim();
								if(className != null)
									className = className.trim();
								
								if (className.equalsIgnoreCase("PortDiscovery")){
									// A range of "null" means no ports are configured, so this
									// server type is not probed.
									if (!rangeToTest.equalsIgnoreCase("null")) {//port information is not provided, so do not discover
										String portDiscoveryArgs = "-timeout " + timeOut
												+ " -server " + serverTypesInString
												+ " -hostIp " + this.ipAddresses[count]
												+ " -hostName " + this.ipAddresses[count]
												+ " -port " + rangeToTest+ " -fromAgentDiscovery true -isPortBased "+ isPortBased+ " -isNonPortBased " + isNonPortBased + " -isDependencyBased " + isDependencyBased ;
										String[] portDiscoveryOutput = portDiscovery
										.startTest(portDiscoveryArgs);
										if (portDiscoveryOutput != null
												&& portDiscoveryOutput.length >= 2) {
											for (int indx = 1; indx < portDiscoveryOutput.length; indx++) {
												if (portDiscoveryOutput[indx] != null) {
													// In the aggregate case, port results are read but
													// not recorded.
													if(isSpecialCaseForAggregate)
														continue;
													serverType = portDiscoveryOutput[indx]
													                       .substring(0, portDiscoveryOutput[indx]
													                                                         .indexOf(":"));
													String hostIpPort = portDiscoveryOutput[indx]
													      				  			.substring(0, portDiscoveryOutput[indx].indexOf("="));
													String hostPort = hostIpPort
													                    .substring(
													                    		hostIpPort.lastIndexOf(":") + 1,
													                    		hostIpPort.length());

													preUpdateDiscoverIni(serverType,
															this.ipAddresses[count], hostPort); // host field populated with ip_address
												}
											}
										}
									}

								} else if (className.equalsIgnoreCase("NoDiscovery")) {
									String[] noDiscoveryOutput = noDiscovery
									.startTest("nothing");
									if (noDiscoveryOutput != null
											&& noDiscoveryOutput.length >= 2) {
										// Only the presence of a second output entry matters; its
										// content is ignored and port "0" is recorded.
										if (noDiscoveryOutput[1] != null) {
											preUpdateDiscoverIni(serverTypesInString,
													this.ipAddresses[count], "0");
										}
									}
								} else if (!rangeToTest.equalsIgnoreCase("null") || serverTypesInString.equals("Network_node")) {// port information
									
									if (className != null && className.equalsIgnoreCase("MSSQLDiscovery")) {
										isMSSQLDiscover = true;
									}
									
									//discover each class and port combination only once
									if(!className.equalsIgnoreCase("ServiceBaseDiscovery")) {
										String key = className + rangeToTest;
										
										if (hDiscoveredTypes.containsKey(key)) {
											continue;
										}
										// hDiscoveredTypes is recreated for each address, so the
										// same key is probed again on the next address.
										hDiscoveredTypes.put(key, new Integer(1));
									}
									className = "com.eg." + className;
									
									String arguments = "-timeout " + timeOut + " -server "
									+ serverTypesInString + " -hostIp "
									+ this.ipAddresses[count] + " -hostName "
									+ this.ipAddresses[count] + " -port " + rangeToTest;
									arguments += " -fromAgentDiscovery true -isPortBased "+ isPortBased+ " -isNonPortBased " + isNonPortBased + " -isDependencyBased " + isDependencyBased ;
									String[] inbuiltAgentOutput = loadDiscoverClass(new String[] {className, arguments }); // load InbuiltAgent

									if (inbuiltAgentOutput != null && inbuiltAgentOutput.length >= 2) {									
										// The DDC details are read from static fields after each
										// probe. Once a name has been seen, ddcSiteFound stays
										// true for the rest of this address's lines.
										String ddcrptNamek = AgentDiscoveryHelper.ddcrptName;
										ddcCompPort = AgentDiscoveryHelper.ddcCompPort;
										if (ddcrptNamek != null && ddcrptNamek.length() > 0) {
											ddcrptName =  ddcrptNamek;
											ddcServerDetails = "Citrix_XcXenDesktop_server" + ":"
											+ ddcrptName + ":" + ddcCompPort;
											try
											{
												// For example, "node1.example.local" becomes
												// "example.local". If the lookup fails, the host
												// name stays "" and the site is still marked found.
												ddcServerHostName = InetAddress.getLocalHost().getCanonicalHostName();
												
												// keep only the domain part of the host name
												if(ddcServerHostName != null && ddcServerHostName.indexOf(".")>= 0){
													
													int index = ddcServerHostName.indexOf(".");
													ddcServerHostName = ddcServerHostName.substring(index + 1);
													
												}
											}catch(Exception e){
											}
											ddcSiteFound = true;
										}

										for (int indx = 1; indx < inbuiltAgentOutput.length; indx++) {
											
											if (inbuiltAgentOutput[indx] != null) {
												String targetIP = this.ipAddresses[count];
												String hostPort = inbuiltAgentOutput[indx];
												
												//group discovery results are kept apart
												if(hostPort.indexOf("DGroup:") >= 0){
													grpList.add(hostPort);
													continue;
												}
												if(ddcSiteFound && (hostPort.indexOf("Citrix_XcXenDesktop_Site") >= 0 || hostPort.indexOf("Citrix_Cloud_Site") >= 0)){
													
													String ddcClusterComp = "";
													String ddcCompIP = "";
													
													if(hostPort.indexOf("=") > 0){
														
														String ddcServer = hostPort.substring(hostPort.indexOf("=")+1);
														StringTokenizer ddcSiteTokenizer = new StringTokenizer(ddcServer,",");
														
														if(ddcSiteTokenizer.countTokens() >= 4){
															
															String ddcServerType = ddcSiteTokenizer.nextToken(); // this will be the server type
															ddcCompIP = ddcSiteTokenizer.nextToken(); // Next value is IP
															ddcClusterComp = ddcSiteTokenizer.nextToken();  // Get the host
															String ddcPort = ddcSiteTokenizer.nextToken(); // get the first port from the discovery

															ddcSiteDetails = ddcServerType + ":" + ddcClusterComp + ":" + ddcPort;
														}
													}
													
													// For a cloud site, the RemoteAgent mapping takes
													// the IP from the site entry, or "" when that entry
													// had fewer than four tokens.
													if(hostPort.indexOf("Citrix_Cloud_Site") >= 0){
														mappintDetailsTable.put("RemoteAgent", ddcCompIP);
													}
												}
												// In the aggregate case, only the group and DDC
												// bookkeeping above runs for this entry.
												if(isSpecialCaseForAggregate)
													continue;
												
												String serverTypeHostIpPort = hostPort.substring(hostPort.indexOf("=") + 1);
												StringTokenizer serverTypeTokens = new StringTokenizer(serverTypeHostIpPort,",");
												int tokenCount = serverTypeTokens.countTokens();
													
												// Entries with fewer than four comma-separated
												// fields after "=" are ignored.
												if(tokenCount >= 4){
													
													serverType = serverTypeTokens.nextToken(); // this will be the server type
													ip = serverTypeTokens.nextToken(); // Next value is IP
													host = serverTypeTokens.nextToken();  // Get the host
													String port1 = serverTypeTokens.nextToken(); // get the first port from the discovery
													
													// The IP reported by the probe replaces the address
													// that was probed.
													if(!ip.equals(targetIP)){
														targetIP = ip;	
													}
													// Wildcard or loopback IPs reported by a probe are
													// not recorded.
													if(!targetIP.equals("0.0.0.0") && !targetIP.equals("0:0:0:0:0:0:0:1")){
														if(serverType.equals("Oracle_server")){
															String tempPort = null;
															// skip one token and append the next one to the port
															if(tokenCount >= 6){
																serverTypeTokens.nextToken();
																String ptemp1 = serverTypeTokens.nextToken();	
																	port1 = port1 + ":"+ptemp1;
															}
														}
														
														//Create a cluster mapping table and set to mappingDetailsTable
														if(isMSSQLDiscover){
															// Windows_server found by MSSQL discovery is
															// recorded directly only when it is not already a
															// selected type.
															if(serverType.equals("Windows_server") && !selectedServerTypeList.contains("Windows_server")){
																updateDiscoverResult(serverType,ip,port1,host);
																updateIPHostable(ip);
															}
															
															Hashtable ht_ClusterNodeMap = MSSQLDiscovery.ht_ClusterNodeMap;
															

															if((ht_ClusterNodeMap != null) && (ht_ClusterNodeMap.size() > 0)){
																mappintDetailsTable.put("eg_appClusterMapping",ht_ClusterNodeMap);
															}
														}
														
														// The host argument is passed only when it differs
														// from the IP.
														if(ip.equals(host))
															preUpdateDiscoverIni(serverType,targetIP,port1);
														else
															preUpdateDiscoverIni(serverType,targetIP,port1,host);
													}
												}
											}
										}
									}
								}
							}
							
							// Exactly three entries are added, in this order: server details,
							// domain name, site details.
							if(ddcSiteFound){
								grpCompList.add(ddcServerDetails);
								grpCompList.add(ddcServerHostName);
								grpCompList.add(ddcSiteDetails);
							}
							if(isSpecialCaseForAggregate && grpList != null && grpList.size() > 0){
								updateIpHostTableForGroup(grpList);
							}
							// The netstat pass runs for every address when connectListenPort is
							// set.
							if(connectListenPort){
								runNetStatCommand(this.ipAddresses[count]);
							}
						}
					}
				}
			}
			
			callRemoteAgentDiscovery(true);
			if (isNonPortBased != null && (isNonPortBased.equalsIgnoreCase("true") || isNonPortBased.equalsIgnoreCase("yes")) &&
					discoverOnlyOs == false) { // non-port based discovery of virtual components
				ArrayList virtualComponents = agentDiscoveryHelper.discoverVirtualComponents();
				// This assumes discoverVirtualComponents returns a list and that every element is
				// non-null.
				for (int compCount = 0; compCount < virtualComponents.size(); compCount++) {
					String component = (String) virtualComponents.get(compCount);
					String componentDetails = component.substring(component.indexOf("=") + 1);
					StringTokenizer componentTokens = new StringTokenizer(componentDetails,",");
					if(componentTokens.countTokens() >= 4){
						String compServerType = componentTokens.nextToken();
						String compIp = componentTokens.nextToken();
						String compHost = componentTokens.nextToken();
						String compPort = componentTokens.nextToken();
						if(!compIp.equals("0.0.0.0") && !compIp.equals("0:0:0:0:0:0:0:1")){
							if(compIp.equals(compHost))
								preUpdateDiscoverIni(compServerType,compIp,compPort);
							else
								preUpdateDiscoverIni(compServerType,compIp,compPort,compHost);
						}
					}
				}
			}
			getSendFailedServers();

			} catch (Exception exp) {
			System.out.println("Exception Occured in AgentDiscovery.startDiscocver():"
				        + exp.toString());
		  exp.printStackTrace();
		} finally {
			try {
				
				//The agent populates only the discovered components to agent manager based on the priority
				if(discoverBasedOnPriority){
					addLowPriorityTypesToResult();
				}
				
				// A result of exactly two entries is treated as no application found, matching the
				// "> 2" upload test below. The OS is then recorded for every address.
				if(discoverOsNoApps && discoverResult != null && discoverResult.size() == 2){
					String osType = getOperatingSytem();
					for (int count = 0; count < this.ipAddresses.length; count++) {
						if (osType != null && osType.length() > 0) {
							preUpdateDiscoverIni(osType, this.ipAddresses[count],
									"NULL", this.hostName);
						}
					}
				
				}
			
				ArrayList result = new ArrayList();
				
				// The static removedList is replaced on every run, which also counts toward
				// deciding whether to upload.
				removedList = getRemovedList();
				ArrayList removedListTemp = removedList;
				// grpList is set inside the try block. If the try failed before that point, this
				// check throws into the catch below and nothing is uploaded.
				if (discoverResult.size() > 2 || grpList.size() > 0 || removedList.size() > 0) { // to
					// upload only if discovered result contains atleast one element.
					
					long sleepTimeInFinally = 0;
					
					// The first two failures each wait 5 minutes; later failures wait 30 minutes.
					// The loop stops once the accumulated wait reaches updatePeriod minutes. For
					// example, with updatePeriod 60 the waits are 5, 5, 30 and 30, and the loop
					// stops after 70 minutes with isRediscoverPeriodReached set.
					while (responseCode != 200) {
						responseCode = uploadAgentDiscoveryData(); // method
						// to upload agent discovery result to
						// manager
						if (responseCode != 200) { // if responce is not 200 wait
													// and upload again
							if (contactManagerCount < 2){
								
								sleepTimeInFinally += (300000);
								
								suspendTesterForPeriod(300000);
								
								/* Waits for 
								5 mins for send agent discovery result to manager again
								*/
							}else{// stop retrying once the waiting time reaches the update period
								// The check runs before adding the next wait, so the total can
								// exceed the update period by up to 30 minutes.
								if (sleepTimeInFinally >= (updatePeriod * 60 * 1000)){ // 
									isRediscoverPeriodReached = true;
									break;
								}
								sleepTimeInFinally += (1800000);
								
								 /*Waits for 
								  30 mins for send agent discovery result to manager again*/
								
								suspendTesterForPeriod(1800000);
							}
							contactManagerCount++;
							
						} else {
							
							//to discover topo and update into ini.
							if(isTopoDiscoveryEnabled != null && (isTopoDiscoveryEnabled.equalsIgnoreCase("true") || isTopoDiscoveryEnabled.equalsIgnoreCase("yes"))){
								// Topology data is sent only after a successful upload, and the
								// ini is updated only if the topology upload also succeeds.
								Hashtable topoMapingTabel = new Hashtable();
								ArrayList resp = addDependencyDataToResult(removedListTemp,topoMapingTabel);
								if(resp.size() > 0 && uploadTopoDiscoveryData(resp)){
									//writing topo details to ini
									updateEgTopoTempIni(topoMapingTabel);	
								}
							}
							
							isRediscoverPeriodReached = false;
							break;
						}
					}					
				}
				
				if(responseCode == 200){
					// The "none" entry is written only after a successful upload.
					preUpdateDiscoverIni("none", "none", "0"); // if response code
																// is 200 make
																// entry with
																// blank(no
																// discovery)
					//After posting the list to manager delete the list
					//if AutoDelete and ImmediateDeletion are set
					if(isAutoDelete && immediateDeletion){
						IniFile iniFile = new IniFile(EgInstallInfo.getInstallDir() + "/agent/logs/eg_agentAutoDelete.ini",true);
						//To delete the removed servers by agent after posting it to agent manager
						iniFile.deleteSubject("Removed_Servers");
						iniFile.saveFile();
						iniFile = null;
					}
				}
				if (!isSuccessfullSent) { // if send failed, to upload for any
											// missed during the current
											// discocver session
					updateSendFailedServers(discoverResult); // method to update
																// send failed
																// servers to
																// the file
				}
				// The discovery ini is saved on every run, whether or not the upload succeeded.
				discoverAgentsIni.saveFile();
				
				AgentDiscoveryHelper agentDiscoveryHelperNew = new AgentDiscoveryHelper();
				
				agentDiscoveryHelperNew.getDetailsFromIni();
				
				// These are reset so the next run starts with fresh retry counts and an empty
				// result.
				contactManagerCount = 0;
				isSuccessfullSent = true;
				discoverResult.clear();
				System.out.println("=========== Agent Discovery Completed ==============");
				if(isDiscoveryDebugEnabled){
					writeToDiscoveryDebugLog("======= Agent Discovery Completed ========");
				}
				System.out.println(" AgentDiscovery . ipHostTable :" + ipHostTable);
			} catch (Exception exp) {
				System.out
						.println("Exception Occured in AgentDiscovery.startDiscocver() finally block:"
								+ exp.toString());
				exp.printStackTrace();
			}
		}
	} 
	
}
