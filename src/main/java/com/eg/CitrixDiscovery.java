/*
 * Discovers a Citrix server on one host and reports it as text lines. startTest parses a
 * space-separated argument string in a fixed order, probes the given ports with timed connection
 * checks, and returns lines of the form key=serverType,hostIp,hostName,portNo,isPassive, with a
 * format header as the first element. doesSocketExist starts a HelperThread for each probe and
 * polls it through suspendForPeriod, using the timeOut field that startTest sets, so the arguments
 * must be parsed before any probe. On Windows-like systems getServiceType runs a service query to
 * choose between two server type names, and for agent discovery AgentDiscoveryHelper results are
 * appended without duplicates.
 */
package com.eg;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CitrixDiscovery {
    String hostName;
    String serverType;
    String hostIp;
    /**
     * Filled by startTest from the -port value, one entry per colon-separated port.
     */
    int portNos[];
    String output[];
    HelperThread ph;
    int timeOut;
    EgDateInfo dateInfo = new EgDateInfo();

    /**
     * Probed once, together with the first port that answers; the result is kept in imaPortFlag.
     */
    private int IMAport = 2512; 

    public static void main(String args[]) {
        CitrixDiscovery discovery = new CitrixDiscovery();
        String input = "-timeout 2000 -server Atg_server -hostIp 192.168.10.28 "
                + "-hostName mf -port 1494";
        String[] output = discovery.startTest(input);
        if (output != null) {
            for (int i = 0; i < output.length; i++) {
                System.out.println(output[i]);
            }
        } 
    }
   
	public String[] startTest(String input) {
		
		String fromAgentDiscovery = "false";
		String isPortBased = "false"; 
		String isNonPortBased = "false";
		String isDependencyBased = "false";
		String hostName = null;
		int agentMode = 1;		 
		// Lowercased so the Windows checks below can compare against lowercase prefixes and
		// substrings.
		String osName = System.getProperty("os.name").toLowerCase();
		
		StringTokenizer tokenizer = new StringTokenizer(input," ");
		// Counted before any token is consumed; the ten mandatory tokens come first, and the
		// optional agent flags are read only when there are more than 12 tokens in all.
		int totalArgs = tokenizer.countTokens();
		// Each flag must appear in exactly this order; a wrong flag prints a message and returns
		// null, and a missing token makes nextToken throw.
		if( tokenizer.nextToken().equals("-timeout") ){
			timeOut = Integer.parseInt(tokenizer.nextToken());
			if( tokenizer.nextToken().equals("-server") ){
				serverType = new String(tokenizer.nextToken());
				if( (new String(tokenizer.nextToken())).equals("-hostIp") ){
					hostIp = new String(tokenizer.nextToken());
					if( (new String(tokenizer.nextToken())).equals("-hostName") ){
						hostName = new String(tokenizer.nextToken());
						if( (new String(tokenizer.nextToken())).equals("-port") ){
							String port = tokenizer.nextToken();
							// A port of "NULL" in any case returns only the format line, without
							// probing.
							if( port.equalsIgnoreCase("NULL") ){
								output = new String[1];
								output[0] = "Format:name=serverType,hostIp,hostName,portNo";
								return output;
							}
							
							// For example "1494:2598" gives portNos {1494, 2598}; a non-numeric
							// port makes parseInt throw NumberFormatException.
							if(port.indexOf(":") != -1) {
								StringTokenizer portTokenizer = new StringTokenizer(port, ":");
								int totalPorts = portTokenizer.countTokens();
								portNos = new int[totalPorts];
								for (int i = 0; i < totalPorts; i++) {
									portNos[i] = Integer.parseInt(portTokenizer.nextToken().trim());
								} 
							} else {
								portNos = new int[1];
								portNos[0] = Integer.parseInt(port.trim());
							}
						} else {
							System.out.println("please pass the proper argument");
							return null;
						}
					} else {
						System.out.println("please pass the proper argument");
						return null;
					}
				} else {
					System.out.println("please pass the proper argument");
					return null;
				}
			} else {				
				System.out.println("please pass the proper argument");
				return null;
			}
			// The optional block must also keep its order: -fromAgentDiscovery, -isPortBased,
			// -isNonPortBased, then -isDependencyBased, each followed by a value.
			if( tokenizer.hasMoreTokens() && totalArgs > 12 ) {
				String token = tokenizer.nextToken(); 
				if( ( new String(token) ).equals("-fromAgentDiscovery") ) {						
					fromAgentDiscovery = new String(tokenizer.nextToken());
					token = tokenizer.nextToken(); 
					if( ( new String(token) ).equals("-isPortBased") ) {
						isPortBased = new String(tokenizer.nextToken());
						token = tokenizer.nextToken(); 
						if( ( new String(token) ).equals("-isNonPortBased") ) {
							isNonPortBased = new String(tokenizer.nextToken());
							token = tokenizer.nextToken(); 
							if( ( new String(token) ).equals("-isDependencyBased") ) {
								isDependencyBased = new String(tokenizer.nextToken());
							} else { 
								System.out.println("please pass the proper argument");
								return null;
							}
						} else { 
							System.out.println("please pass the proper argument");
							return null;
						}
					} else { 
						System.out.println("please pass the proper argument");
						return null;
					}
				} else { 
					System.out.println("please pass the proper argument");
					return null;
				}
			}
		} else {
			System.out.println("please pass the proper argument");
			return null;
		}
		
		// Agent mode forces the port probe below even when isPortBased is not "true".
		if( fromAgentDiscovery != null && fromAgentDiscovery.equals("true") ) {
			agentMode = 0;
		}
		ArrayList dataToReturn = new ArrayList();
		// The header is always element 0, so a size above 1 later means at least one server line
		// was added.
		dataToReturn.add("Format:name=serverType,hostIp,hostName,portNo,isPassive");

		boolean imaFlag = false;
		boolean imaPortFlag = false;
		// Once one port answers, no later port is probed, so at most one server line comes from
		// this loop.
		boolean firstService = false;
		if( ( isPortBased != null &&  isPortBased.equals("true") ) || agentMode == 0 ) {
			for (int i = 0; i < portNos.length; i++) { 
				if( firstService == false) {				
					if( doesSocketExist(hostIp, portNos[i]) ) {
						if( imaFlag == false ) {					
							imaPortFlag = doesSocketExist(hostIp, IMAport );
						}
						firstService = true;
						// An open port is reported only on a Windows-like OS; elsewhere the loop
						// adds nothing.
						if( (osName != null && osName.startsWith("win")) || osName.startsWith("microsoft") ||
								(osName.indexOf("win") >= 0) ) {
							// Default type, replaced by Citrix_server when getServiceType finds
							// the service running.
							serverType = "Citrix_XcXenApp_server";
							if(getServiceType()) {
								serverType = "Citrix_server";
							}
							if( imaPortFlag ) {					
								// With type Citrix_server, hostName mf and port 1494 this adds
								// "Citrix_server:mf:1494=Citrix_server,<hostIp>,mf,1494,no".
								dataToReturn.add(serverType + ":" + hostName + ":" + portNos[i] + "=" + serverType + "," +
										hostIp + "," + hostName + "," + portNos[i] + ",no");
							} else {
								dataToReturn.add(serverType + ":" + hostName + ":" + portNos[i] + "=" + serverType + "," +
										hostIp + "," + hostName + "," + portNos[i] + ",no");
							}
						}
					}
				}
			}
		}

		// The agent helpers run only when a server line was found above.
		if( fromAgentDiscovery != null && fromAgentDiscovery.equals("true") && dataToReturn.size() > 1 ) {
			
			if( isNonPortBased != null && isNonPortBased.equals("true") ) {
				AgentDiscoveryHelper agentHelper = new AgentDiscoveryHelper();
				ArrayList result = agentHelper.componentDiscover(serverType, hostName, hostIp);
				if( result != null && result.size() > 0 ) {
					for (int i = 0; i < result.size(); i++) {						
						String temp = (String) result.get(i); 
						// The contains check keeps a line from being added twice when a helper
						// returns one already present.
						if( !dataToReturn.contains(temp) ) {
							dataToReturn.add(temp);
						}
					}
				}
			}
			if( isDependencyBased != null && isDependencyBased.equals("true") && dataToReturn.size() > 1 ) {
				
				AgentDiscoveryHelper agentHelper = new AgentDiscoveryHelper();
				ArrayList result = agentHelper.discoverDependentComponents(serverType, hostName, hostIp);
				if( result != null && result.size() > 0 ) {
					for (int i = 0; i < result.size(); i++) {
						String temp = (String) result.get(i); 
						if( !dataToReturn.contains(temp) ) {
							dataToReturn.add(temp);
						}
					}
				}
			}
		}
		
		String[] result = new String[dataToReturn.size()];
		for (int i = 0; i < dataToReturn.size(); i++) {
			result[i] = (String) dataToReturn.get(i); 
		}
		return result;
	}
	
	/**
	 * Uses the timeOut field as the total wait. The sleeps double from 5 and are capped at the
	 * time left; with 2000 they are 5, 10, 20, 40, 80, 160, 320, 640 and 725, after which false is
	 * returned unless the helper has finished.
	 */
	public boolean doesSocketExist(String host, int port) {
		ph = new HelperThread(host, port, timeOut);
		long waitLeft = timeOut;
		long sleepAmt = 5;
		do {
			suspendForPeriod(sleepAmt); 
			if (ph.done) {
				return ph.status;
			}
			waitLeft -= sleepAmt;
			if (waitLeft <= 0)  {
				// Stops the helper thread and drops the reference, so each call works with its own
				// helper.
				ph.interrupt();
				Thread.currentThread();
				Thread.yield();
				ph = null;
				return false;
			}
			sleepAmt *= 2;
			if (waitLeft < sleepAmt) {
				sleepAmt = waitLeft;
			}
		} while (sleepAmt > 0);
		ph.interrupt();
		Thread.currentThread();
		Thread.yield();
		ph = null;
		return false;
	}
	
    /**
     * After each wake-up the remaining period is recomputed from dateInfo's clock, so an
     * interrupted sleep resumes until the end time is reached.
     */
    private void suspendForPeriod(long period) {
       long endTime = dateInfo.egetUTCDate() + period;
       while (period > 0L) {
           try {
               Thread.sleep(period);
           } catch (Exception ie) {
               // ignore interruptions and keep waiting
           }
           period = endTime - dateInfo.egetUTCDate();
       }
    }

    /**
     * Runs the sc query for the IMAAdvanceSrv service filtered by find. Its result is counted only
     * when the returned list has at least two entries, and only the lines in its first entry are
     * searched for RUNNING.
     */
    public boolean getServiceType(){
    	  boolean flag = false;
    	  EgUtilities  util = EgUtilities.createInstance();
          java.util.ArrayList arraylist = util.getExecOutputLines("sc query \"IMAAdvanceSrv\" | find \"RUNNING\"");
          String stateValue = "";
          if(arraylist != null ){
        	if(arraylist.size() >= 2){
                java.util.ArrayList templist = (java.util.ArrayList)arraylist.get(0);
                for (int i = 0; i < templist.size(); i++) {
          		  String str = (String) templist.get(i);
        		  if(str.trim().indexOf("RUNNING") > 0 ) {
        			  flag = true;
        			  break;
        		  }
                }
        	}        	
          }
       return flag;
    }
}
