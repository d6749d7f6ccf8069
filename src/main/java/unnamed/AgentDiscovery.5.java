package unnamed;

import com.eg.AgentDiscoveryHelper;
import com.eg.IPV6Helper;
import com.eg.IniFile;
import com.eg.PortDiscovery;
import com.eg.EgInstallInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Discovers virtual and management servers for this agent from configured controller entries, and
 * records each found component with the settings its tests need.
 */
public class AgentDiscovery extends Thread {
	private static EgMainAgent parent = null;
	int responseCode;
	String[] ipAddresses;
	
	String remoteAgent4Mgr = "";
	String hostName = "";

    /**
     * Resolves this agent's nickname and reportable addresses, then runs one discovery per entry.
     * Entries come from list when it is non-empty, otherwise from the agentless discovery ini
     * section named after the nickname.
     */
    public void callRemoteAgentDiscovery(ArrayList list) {

	    	String nickname = "";
	    	// The stored value may carry a suffix after ':'; only the part before the first ':' is
	    	// the nickname. For example, "web01:x" gives "web01".
	    	String nicknameStr = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_nick.ini")
			.getValue("NICKNAME", "Nick");

			if (nicknameStr != null && nicknameStr.length() > 0) {
				int nickInd = nicknameStr.indexOf(":");
				if (nickInd > -1)
					nickname = nicknameStr.substring(0, nickInd);
				else
					nickname = nicknameStr;
			} else {
				// With no configured nickname, the manager address is used when this host owns it.
				// Otherwise the host name is used, cut to 32 characters.
				if (Arrays.asList(parent.ipAddresses).contains(EgMainAgent.mgrIp))
					nickname = EgMainAgent.mgrIp;
				else if (hostName.length() > 32) {
					nickname = hostName.substring(0, 32);
				} else
					nickname = hostName;
			}

	    	String[] ipAddr = parent.ipAddresses;
			ArrayList ipAddrList = new ArrayList();
			ArrayList ipv4List = new ArrayList();
			ArrayList ipv6List = new ArrayList();
			for (int i = 0; i < ipAddr.length; i++) {
				String ip = ipAddr[i];
				ip = ip.trim();

				// Loopback, IPv4 link-local (169.254.x) and IPv6 loopback addresses are never
				// reported.
				if (ip != null && !ip.startsWith("127.") && !ip.startsWith("169.254.") && !ip.startsWith("0:0:0:0:0:0:0:1")) {
					if(IPV6Helper.validateIPV4(ip)){
						ipv4List.add(ip);
					}else if(IPV6Helper.validateIPV6(ip)){
						ipv6List.add(ip);
					}else
						ipAddrList.add(ip);
				}
			}
			
			if(ipv4List != null && ipv4List.size() > 0) {
				ipAddrList.addAll(ipv4List);
			} else if(ipv6List != null && ipv6List.size() > 0) {
				ipAddrList.addAll(ipv6List);
			}

			int ipAddrLen = ipAddrList.size();

			ipAddresses = new String[ipAddrLen];

			for (int i = 0; i < ipAddrLen; i++) {
				String ip = ((String) ipAddrList.get(i));
				ipAddresses[i] = ip;
			}

			remoteAgent4Mgr = nickname;
			
	    
	    
	    
		IniFile agentVCIni = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_agentlessdisc.ini");

		List keys = new ArrayList();
		List values = new ArrayList();
	    
		// Each list entry is split at its first '=' into key and value. Entries without '=' are
		// dropped, so keys and values stay the same length and index-aligned.
		if(list!=null&& list.size()>0){
			// This runs only for the explicit list path, not for the ini path.
			assignNickNameForIps();
			for(int i=0;i<list.size();i++){
				
				String var=(String) list.get(i).toString();
				
				int ind = var.indexOf("=");
				if(ind>=0){
					String key=var.substring(0,ind);
					String value=var.substring(ind+1);
					keys.add(key);
					values.add(value);
				}
				
			}
		}else{
			keys = new ArrayList(Arrays.asList(agentVCIni.getVariables(nickname)));
			values = new ArrayList(agentVCIni.getAllValues(nickname));
		}
		
		
		eGAgentVCDiscovery agtVCDisc = null;
		pSeriesDiscovery pSeriesDisc = null;
		RHEVHypervisorDiscovery rhevDisc = null;
		NutanixDiscovery nutnxDisc = null;
		OracleVMDiscovery orclDisc = null;
		NetScalerDiscovery nsDisc =null;
		if (keys != null) {
			int size = keys.size();

			for (int i = 0; i < size; i++) {
				String key = keys.get(i).toString();

				// A value is a "~#~"-separated field list. Field 0 is an enable flag, and the
				// meaning of the later fields depends on the key prefix.
				ArrayList vectorData = egTokenizer(values.get(i).toString(), "~#~");
				// An entry whose first field is "no" is disabled and skipped. Any other value,
				// including "yes", enables it.
				if (vectorData.get(0).toString().equalsIgnoreCase("no"))
					continue;
				// The text after the first '#' in the key is the address of the server to query.
				if (key.startsWith("vcenter#")) {
					if (agtVCDisc == null)
						agtVCDisc = new eGAgentVCDiscovery();

					String vCenterAddress = key.substring(key.indexOf("#") + 1);
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String port = vectorData.get(3).toString();
					String ssl = vectorData.get(4).toString();
					
					// The scheme string begins with a space, and the endpoint string ends with
					// one. Both become part of the URL passed to getHSInfo.
					String config = (ssl.equalsIgnoreCase("yes") || ssl.equalsIgnoreCase("true")) ? " https://" : " http://";

					ArrayList vCenterResult = agtVCDisc.getHSInfo(
							config + vCenterAddress + ":" + port +"/sdk/vimService ",user, 
							EgCrypt.decrypt(pwd));
					System.out.println("AgentDiscovery vc Disc result: " + vCenterResult);
					if (vCenterResult != null) {

						int vSize = vCenterResult.size();
						PortDiscovery portDiscovery = new PortDiscovery();
						for (int j = 0; j < vSize; j++) {
							String tempStr = vCenterResult.get(j).toString();
							
							// Each result is expected as "class:server=ip", where ip may list
							// several addresses joined by '~'. A result without ':' or '=' makes
							// substring throw.
							String className = tempStr.substring(0, tempStr.indexOf(":"));
							String serverName = tempStr.substring(tempStr.indexOf(":") + 1, tempStr.indexOf("="));
							String ipDom = tempStr.substring(tempStr.indexOf("=") + 1);
							// several addresses: take the first one answering on port 902, else the first listed
							if(ipDom.indexOf("~") > -1){
								String allIps = ipDom;
								StringTokenizer st = new StringTokenizer(ipDom, "~");
								boolean isIpFound = false;
								while (st.hasMoreTokens()) {
									ipDom = st.nextToken();
									boolean ipdomExists = portDiscovery.doesSocketExist(ipDom, 902);
									if(ipdomExists){
										isIpFound = true;
										break;
									}
								}
								// If no listed address answers, the first one is used. For
								// example, "a~b" with no answer gives "a".
								if(!isIpFound)	ipDom = allIps.substring(0,allIps.indexOf("~"));
							}
							
							

							// Discovery class names are mapped to the component type names used in
							// the config. Other names pass through unchanged.
							if (className.equals("Esx Server"))
								className = "VmEsx_i_server";
							else if (className.equals("Vdi Server"))
								className = "VmVdi_i_server";

							preUpdateDiscoverIni2(className, ipDom, "NULL", serverName);

							// The key joins type, address, name and port (or "NULL") with "~#~". A
							// later entry with the same four parts replaces the earlier one's
							// parameters.
							String fivePartStr = className+ "~#~" + ipDom + "~#~" + serverName+ "~#~NULL";
							Hashtable tempHT = new Hashtable();

							tempHT.put("virtual_center", vCenterAddress);
							
							tempHT.put("Esx_user", user);
							tempHT.put("Esx_password", pwd);
							tempHT.put("webPort", port);
							tempHT.put("ssl", ssl);
							AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
						}

						// The vCenter itself is registered only when the query returned a non-null
						// result, even if that result is empty.
						preUpdateDiscoverIni2("Virtual_center", vCenterAddress, "NULL", vCenterAddress);
						String fivePartStr = "Virtual_center"+ "~#~" + vCenterAddress + "~#~" + vCenterAddress+ "~#~NULL";
						Hashtable tempHT = new Hashtable();

						tempHT.put("virtual_center", vCenterAddress);
						
						tempHT.put("Vc_user", user);
						tempHT.put("Vc_password", pwd);
						tempHT.put("webPort", port);
						tempHT.put("ssl", ssl);
						AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
					}

				} else if (key.startsWith("hmc#")) {

					if (pSeriesDisc == null)
						pSeriesDisc = new pSeriesDiscovery();

					String hmcAddress = key.substring(key.indexOf("#") + 1);
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String ssl = vectorData.get(3).toString();
					vectorData.get(4).toString();
					// The HMC is queried on port 22 with the decrypted password.
					ArrayList hmcResult = pSeriesDisc.getpSeriesServers(hmcAddress,22, user,EgCrypt.decrypt(pwd));
					System.out.println("AgentDiscovery hmc Disc result: " + hmcResult);
					if (hmcResult != null) {

						int pSeriesSize = hmcResult.size();
						if (pSeriesSize > 0) {
							for (int k = 0; k < pSeriesSize; k++) {

								String tempStr = hmcResult.get(k).toString();
								
								String className = tempStr.substring(0,tempStr.indexOf(":"));
								String addr = tempStr.substring(tempStr.indexOf(":") + 1);

								preUpdateDiscoverIni2("pSeries_server", addr, "NULL", addr);

								String fivePartStr = "pSeries_server" + "~#~"+ addr + "~#~" + addr + "~#~NULL";
								Hashtable tempHT = new Hashtable();
								tempHT.put("management_server", hmcAddress);
								tempHT.put("management_user", user);
								tempHT.put("management_password", pwd);
								tempHT.put("ssl", ssl);
								AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
							}

							// The HMC itself is registered with port 443, and only when at least
							// one pSeries server was returned.
							preUpdateDiscoverIni2("hmc_server", hmcAddress, "443", hmcAddress);
						}
					}

				} else if (key.startsWith("rhev#")) {
					if (rhevDisc == null)
						rhevDisc = new RHEVHypervisorDiscovery();
					
					String mgrIPStr = key.substring(key.indexOf("#") + 1);
					String managerHostStr = getHostName(mgrIPStr);
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String wPort = vectorData.get(3).toString();
					// A non-numeric port makes parseInt throw, which ends the whole loop, and the
					// remaining entries are not processed.
					int webPort = Integer.parseInt(wPort);
					String bssl = vectorData.get(4).toString();
					// Boolean.parseBoolean gives true only for "true" in any case. "yes" counts as
					// false here, unlike the vCenter check.
					boolean ssl = Boolean.parseBoolean(bssl);
					String domain = vectorData.get(5).toString();
					Hashtable resultHT = rhevDisc.getRHEVHypervisorInfo(mgrIPStr, user, EgCrypt.decrypt(pwd), domain, webPort, ssl);
					System.out.println("AgentDiscovery rhev Disc result: " + resultHT);
					if (rhevDisc.isConnected() && resultHT != null) {
						Enumeration rhevNodeEnu = resultHT.keys();
						while (rhevNodeEnu.hasMoreElements()) {

							String nodeStr = rhevNodeEnu.nextElement().toString();
							ArrayList rhevData = (ArrayList) resultHT.get(nodeStr);
							// A node needs both its address and its port. Shorter entries are
							// skipped.
							if (rhevData == null || rhevData.size() < 2)
								continue;

							String mb = (String) rhevData.get(0);
							String tp = (String) rhevData.get(1);
							// Every node is registered both as a hypervisor and as a VDI
							// component, and the same parameter table is stored under both keys.
							preUpdateDiscoverIni2("Redhat_linux_hpv", mb, tp, nodeStr);

							preUpdateDiscoverIni2("Redhat_linux_vdi", mb, tp, nodeStr);
							// short host name unless the node is an IPv4 address
							int index = nodeStr.indexOf(".");
							String tName = nodeStr;
							if (!IPV6Helper.validateIPV4(tName) && index != -1)
								tName = tName.substring(0, index);

							String fivePartHpVStr = "Redhat_linux_hpv" + "~#~" + mb + "~#~" + tName + "~#~" + tp;
							String fivePartVdiStr = "Redhat_linux_vdi" + "~#~" + mb + "~#~" + tName + "~#~" + tp;
							Hashtable tempHT = new Hashtable();
							tempHT.put("Rhel_mgr_host", mgrIPStr);
							tempHT.put("Rhel_mgr_user", user);
							tempHT.put("Rhel_mgr_password", pwd);
							tempHT.put("Rhel_mgr_port",wPort);
							tempHT.put("Rhel_mgr_domain", domain);
							tempHT.put("ssl", bssl);
							AgentDiscoveryHelper.ht_testConfigParams.put(fivePartHpVStr, tempHT);
							AgentDiscoveryHelper.ht_testConfigParams.put(fivePartVdiStr, tempHT);
						}

						preUpdateDiscoverIni2("Redhat_linux_mgr", mgrIPStr, wPort, managerHostStr);
						// The manager name is shortened the same way as node names: it is cut at
						// the first '.' unless it is an IPv4 address.
						int index = managerHostStr.indexOf(".");
						String tName = managerHostStr;
						if (!IPV6Helper.validateIPV4(tName) && index != -1)
							tName = tName.substring(0, index);
						String fivePartMgrStr = "Redhat_linux_mgr" + "~#~" + mgrIPStr + "~#~" + tName + "~#~" + wPort;
						Hashtable tempHT = new Hashtable();
						tempHT.put("Rhel_manager_user", user);
						tempHT.put("Rhel_manager_password", pwd);
						tempHT.put("Rhel_manager_domain", domain);
						tempHT.put("ssl", bssl);
						AgentDiscoveryHelper.ht_testConfigParams.put(fivePartMgrStr, tempHT);

					}
				} else if (key.startsWith("nutanix#")) {
					
					if (nutnxDisc == null)
						nutnxDisc = new NutanixDiscovery();

					String prismAdd = key.substring(key.indexOf("#") + 1);
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String port = vectorData.get(3).toString();
					String bssl = vectorData.get(4).toString();
					Hashtable nutnxResult = nutnxDisc.getNutanixServers(prismAdd, user, EgCrypt.decrypt(pwd), port,bssl);
					System.out.println("AgentDiscovery Nutanix Disc result: " + nutnxResult);
					// Set only when at least one address is found, so the Prism entry below is
					// registered only when discovery produced components.
					boolean entryAdded = false;
					if (nutnxDisc.isConnected() && nutnxResult != null) {
						Enumeration dataSourceEnu = nutnxResult.keys();
						while (dataSourceEnu.hasMoreElements()) {
							String clusterType = dataSourceEnu.nextElement().toString();

							Hashtable clusterInfoHT = (Hashtable) nutnxResult.get(clusterType);
							if (clusterInfoHT == null || clusterInfoHT.size() == 0)
								continue;
							Enumeration addrEnu = clusterInfoHT.keys();
							while (addrEnu.hasMoreElements()) {
								entryAdded = true;
								String addr = addrEnu.nextElement().toString();
								String dnsName = clusterInfoHT.get(addr).toString();
								String hml_port = "NULL";
								// Only Nutanix_Cluster components get port 9440. The other types
								// use "NULL".
								if (clusterType.equals("Nutanix_Cluster"))
									hml_port = "9440";

								preUpdateDiscoverIni2(clusterType, dnsName, hml_port, addr);
								// An Acropolis component is also registered as its VDI
								// counterpart, and shares the same parameter table.
								if(clusterType.equalsIgnoreCase("Nutanix_Acropolis")){
									preUpdateDiscoverIni2("Nutanix_Acropolis_Vdi", dnsName, hml_port, addr);
								}
								

								String fivePartStr = clusterType + "~#~" + dnsName + "~#~" + addr + "~#~NULL";

								Hashtable tempHT = new Hashtable();
								tempHT.put("Prism_IP", prismAdd);
								tempHT.put("Prism_user", user);
								tempHT.put("Prism_password", pwd);
								tempHT.put("webPort", port);
								tempHT.put("ssl", bssl);
								AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
								if(clusterType.equalsIgnoreCase("Nutanix_Acropolis")){
									String fivePartVDIStr = "Nutanix_Acropolis_Vdi" + "~#~" + dnsName + "~#~" + addr + "~#~NULL";
									AgentDiscoveryHelper.ht_testConfigParams.put(fivePartVDIStr, tempHT);
								}
							}
						}

					}

					if (entryAdded) {
						preUpdateDiscoverIni2("Nutanix_Cluster", prismAdd, "9440", prismAdd);

						String fivePartStr = "Nutanix_Cluster" + "~#~"+ prismAdd + "~#~" + prismAdd + "~#~9440";
						Hashtable tempHT = new Hashtable();
						tempHT.put("Nutanix_prism_user", user);
						tempHT.put("Nutanix_prism_password", pwd);
						tempHT.put("webPort", port);
						tempHT.put("ssl", bssl);

						AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);

					}
					
				} else if (key.startsWith("ctxxenpool#")) {
					
					// A new discoverer is built for each pool entry because its constructor takes
					// the connection settings.
					String pollHostStr = key.substring(key.indexOf("#") + 1);
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String wPort = vectorData.get(3).toString();
					int webPort = Integer.parseInt(wPort);			
					String bssl = vectorData.get(4).toString();
					boolean ssl = Boolean.parseBoolean(bssl);
					CitrixXenServerPoolDiscovery ctxXenPoolDisc = new CitrixXenServerPoolDiscovery(pollHostStr, webPort, ssl, user, EgCrypt.decrypt(pwd));
					Hashtable resultHT = ctxXenPoolDisc.getXenPoolServers();
					System.out.println("AgentDiscovery CtxXen Disc result: " + resultHT);
					if (ctxXenPoolDisc.isConnected() && resultHT != null) {
						Enumeration ctxXenNodeEnu = resultHT.keys();
						while (ctxXenNodeEnu.hasMoreElements()) {

							String nodeType = ctxXenNodeEnu.nextElement().toString();
							Hashtable ctxXenPoolHT = (Hashtable) resultHT.get(nodeType);
							if (ctxXenPoolHT == null || ctxXenPoolHT.size() == 0)
								continue;
							Enumeration poolInfoKEnu = ctxXenPoolHT.keys();
							while (poolInfoKEnu.hasMoreElements()) {
								String ip = poolInfoKEnu.nextElement().toString();
								String dnsName = ctxXenPoolHT.get(ip).toString();
								
								preUpdateDiscoverIni2(nodeType, dnsName, "NULL",ip);
								String fivePartStr = nodeType+ "~#~" + dnsName + "~#~" + ip+ "~#~NULL";
								Hashtable tempHT = new Hashtable();
								tempHT.put("Xen_user", user);
								tempHT.put("Xen_password", pwd);
								tempHT.put("webPort", wPort);
								tempHT.put("ssl", bssl);
								AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
							}
						}

					}
				} else if (key.startsWith("oraclevm#")) {
					if (orclDisc == null)
						orclDisc = new OracleVMDiscovery();

					String managerIP = key.substring(key.indexOf("#") + 1);

					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String port = vectorData.get(3).toString();
					String bssl = vectorData.get(4).toString();

					Hashtable resultHT = orclDisc.getConnection(managerIP, user,EgCrypt.decrypt(pwd), port, bssl);
					System.out.println("AgentDiscovery OraVm Disc result: " + resultHT);
					if (resultHT != null) {
						Enumeration resultHTEnu = resultHT.keys();
						while (resultHTEnu.hasMoreElements()) {

							String vmIpAddr = resultHTEnu.nextElement().toString();
							String realIP = (String) resultHT.get(vmIpAddr);

							preUpdateDiscoverIni2("Oracle_vm_server", realIP, "NULL", vmIpAddr);

							String fivePartStr = "Oracle_vm_server" + "~#~" + realIP + "~#~" + vmIpAddr+ "~#~NULL";
							Hashtable tempHT = new Hashtable();
							tempHT.put("Oracle_vm_mgr_user", user);
							tempHT.put("Oracle_vm_mgr_pass", pwd);
							tempHT.put("webPort", port);
							tempHT.put("ssl", bssl);

							AgentDiscoveryHelper.ht_testConfigParams.put(fivePartStr, tempHT);
						}

						// The Oracle VM manager is registered with port 7002 whenever the result
						// is non-null.
						preUpdateDiscoverIni2("Oracle_vm_mgr", managerIP,"7002", managerIP);
					}
				}
				
				else if (key.startsWith("netscaler#")) {
					if (nsDisc == null)
						nsDisc = new NetScalerDiscovery();
					
					
					
					String managerIP = key.substring(key.indexOf("#") + 1);
					
					String user = vectorData.get(1).toString();
					String pwd = vectorData.get(2).toString();
					String bssl = vectorData.get(3).toString();
					boolean ssl = Boolean.parseBoolean(bssl);
					
					Hashtable resultHT = nsDisc.getNetScalerInfo(managerIP,user,EgCrypt.decrypt(pwd), ssl);
					

					System.out.println("AgentDiscovery NetScaler Disc result: " + resultHT);
					if (resultHT != null) {
						Enumeration dataSourceEnu = resultHT.keys();
						while (dataSourceEnu.hasMoreElements()) {
							String dsType = dataSourceEnu.nextElement().toString();
							Hashtable myht = (Hashtable)resultHT.get(dsType);
							// Each data-source type maps server names to a list of [instance port,
							// management IP]. A list shorter than two elements makes get throw.
							Enumeration myhtEnu = myht.keys();
							while (myhtEnu.hasMoreElements()) {
								String key1 = myhtEnu.nextElement().toString();
								ArrayList al = (ArrayList)myht.get(key1);
								String nsInstancePort = (String)al.get(0);
								String mgmtIP = (String)al.get(1);
							
								String refinedNSName = key1;
								
								preUpdateDiscoverIni2(dsType, nsInstancePort, mgmtIP,refinedNSName);
								
								String configPath = dsType+"~#~" + nsInstancePort + "~#~" + refinedNSName+ "~#~" + mgmtIP;
								Hashtable tempHT = new Hashtable();
								tempHT.put("NetScaler_username", user);
								tempHT.put("NetScaler_password", pwd);
								tempHT.put("ssl", bssl);
								
								AgentDiscoveryHelper.ht_testConfigParams.put(configPath, tempHT);
								
							}
						}
					}
				}
			}

		}
		
		// This runs even when no entry was processed. responseCode is set to 0 only after the
		// upload returns.
		uploadAgentDiscoveryData();
		responseCode = 0;
	}
}
