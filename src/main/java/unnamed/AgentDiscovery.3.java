package unnamed;

import com.eg.AgentDiscoveryHelper;
import com.eg.IniFile;
import com.eg.EgInstallInfo;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class AgentDiscovery extends Thread {
  public boolean  startWork;
  private static EgMainAgent parent=null;

  public static Boolean  syncFlag = new Boolean(true);

  private static Hashtable ipHostTable =new Hashtable();
  private static Hashtable removedipHostTable =new Hashtable();

  private static ArrayList removedList =new ArrayList();

  IniFile discoverAgentsIni = new IniFile(EgInstallInfo.getInstallDir()+"/agent/logs/eg_agentdiscover.ini",true);

  String nickNames;
  String[] ipAddresses;
  int responseCode;
  boolean isSuccessfullSent=true;
  ArrayList discoverResult=new ArrayList();
  Hashtable mappintDetailsTable=new Hashtable();
  String discBase="";
  String hostName="";
  String primaryMgrIp;
  String primaryMgrPort;
  String thisMgrIp;
  String thisMgrPort;
  boolean natURLExists=false;
  String primaryNATUrl="none";

  //Ny Discovery parameters...
  private Hashtable highPriorityServerTypes = null;
  private Hashtable lowPriorityServerTypes = null;
  private Hashtable highPriorityIPServerTypeMap = null;
  private Hashtable lowPriorityListTable = null;
  private Hashtable lowPriorityIPWeightageMap = null;
  /*
   * End Ny Discovery parameters...
   */

  //new param added to send to manager i.e Server Details/Agent Info Details of a Group
  ArrayList grpList = null;

  //New parameter Auto Status Delete Results
  //Auto Status Delete
  boolean isAutoDelete = false;
  boolean immediateDeletion = false;
  boolean isDiscoveryDebugEnabled = false;

  //New parameter to send Related Components details
  ArrayList grpCompList = null;


  public String[] loadDiscoverClass(String [] list){
    Class discoverTest=null;
    String []result={""};
    try{
      discoverTest=Class.forName(list[0]);    // get the Class object representing the class 'discoverTest'
      Object clobj=discoverTest.newInstance();  // create an instance of the class 'discoverTest'
      // The first public method named "startTest" gets list[1] as its single argument. Any failure
      // is swallowed, and the result is then {""}.
      result=(String [])findDiscoverMethod(discoverTest).invoke(clobj,new String []{list[1]});  //inoke the startTest method
    }catch(Exception e){}
    return result;
  }

  public Method findDiscoverMethod(Class discoverTest){
    try{
    Method [] methods = discoverTest.getMethods();
    for(int i=0;i<methods.length;i++){
      String methodName=methods[i].getName();
      //get the name of the method 'methodName'
      if(methodName.equals("startTest")){
        return methods[i];
      }
    }
    return null;
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.findDiscoverMethod():"+e.toString());
      return null;
    }
  }


  public void updateDiscoverIni(String serverType,String clientID,String portno){
    try{
      if(serverType.startsWith("Send_Failed_Server")){
        // "Send_Failed_Server" has 18 characters, so this yields just the server type. For
        // example, "Send_Failed_ServerIIS" gives "IIS".
        String st=serverType.substring(18);
        discoverAgentsIni.setValue("Send_Failed_Server",st+":"+clientID+":"+portno,st+","+clientID+","+portno);
      }else{
        discoverAgentsIni.setValue(serverType,serverType+":"+clientID+":"+portno,serverType+","+clientID+","+portno);
        System.out.println(new Date()+" [AgentDiscovery] the component "+serverType+"  "+clientID+"  "+portno+"  found.");
        if(isDiscoveryDebugEnabled)
        	writeToDiscoveryDebugLog("[AgentDiscovery] the component "+serverType+"  "+clientID+"  "+portno+"  found.");

      }
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.updateDiscoverIni():"+e.toString());
      e.printStackTrace();
    }
  }

  public void assignNickNameForIps(){
    try{
      ArrayList ipTempList = new ArrayList();
      ArrayList ipList=new ArrayList();
      Hashtable ips_host_table=new Hashtable();
      int k=0;
      StringTokenizer temp=new StringTokenizer(nickNames,":");
      int numToks=temp.countTokens();
      for(int i=0;i<numToks;i++){
        ipTempList.add(temp.nextToken(":"));
      }

      String hostName = InetAddress.getLocalHost().getHostName();
      //adding this host's ip and host name to the ips_host_table
      InetAddress a[] = InetAddress.getAllByName(hostName);
      String hostIP = "";
      // Only used when the host resolves to more than one address. In that case the first address
      // that is not loopback, not link-local 169.254.x and not IPv6 is taken. With a single
      // address, hostIP is left as "".
      if (a != null && a.length > 1){
        for (int i = 0; i < a.length; i++){
           InetAddress inetAddress = null;
           inetAddress = a[i];

           /** If the address is a loopback address, simply
           continue to the next address */
           if (isLoopbackAddress(inetAddress)){
             continue;
           }

           String hostIP2 = inetAddress.getHostAddress();
           //added for non windows
           if (hostIP2 == null){
             continue;
           }else if(hostIP2.startsWith("169.254.")){
             //added for windows
             continue;
           }
           //check for the ipV6
           else if(hostIP2.indexOf(":")>0){
             continue;
           }else{
             hostIP=hostIP2;
             break;
           }
          } // for
        } // if a !=null



      ips_host_table.put(hostIP,hostName);
      //collecting all discovered ip addresses and their nick names
      for(int idx=0;idx<ipAddresses.length;idx++){
        ipList.add(ipAddresses[idx]);

        // A nickname is filled in only for IPs with no supplied nickname at their index, so that
        // ipTempList stays aligned index by index with ipList.
        if(ipTempList.size()==0||ipTempList.size()<=idx)
          if(discBase.equalsIgnoreCase("IP")){
            ipTempList.add(ipAddresses[idx]);
          }else{
            String name=null;
            try{
              name=InetAddress.getByName(ipAddresses[idx]).getHostName();
            }catch(Exception e){}


            if(hostName!=null){
              // A fully qualified name of the local host, or a reverse lookup that just returns
              // the IP, is replaced by the local host name.
              if(name.indexOf(hostName+".")>=0)
                name=hostName;

              if(name.equalsIgnoreCase(ipAddresses[idx]))
                name=hostName;

            }

            if(name==null||name.length()<=0){
              ipTempList.add(ipAddresses[idx]);
            }else{
              ipTempList.add(name);
            }
          }
      }
      // The name and IP lists go in at indexes 0 and 1 only when the list is empty. The server
      // triples that other methods read begin at index 2.
      if(discoverResult.size()==0){
        discoverResult.add(ipTempList);
        discoverResult.add(ipList);
      }
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.assignNickNameForIps:"+e.toString());
      e.printStackTrace();
    }
  }




  private boolean isLoopbackAddress(InetAddress inetAddress){
      boolean isLoopBack = false;
      String hostAddress = inetAddress.getHostAddress();
      if (hostAddress.startsWith("127.") || hostAddress.startsWith("0:0:0:0:0:0:0:1")){
         isLoopBack = true;
      }
      return isLoopBack;
  }




  public void suspendTesterForPeriod(long _wakeInterval){
    // The deadline is fixed once at the start, so each loop sleeps only the time still remaining,
    // clamped between minimumSleep and maxSleep.
    long  stopTime  = System.currentTimeMillis() + _wakeInterval;
    synchronized(syncFlag){
      startWork = false;
    }
    while(_wakeInterval > 0 ){
      if (_wakeInterval < EgAgentCommon.minimumSleep) //sleep at least the minimum interval
      _wakeInterval = EgAgentCommon.minimumSleep;
      if (_wakeInterval > EgAgentCommon.maxSleep) //sleep at most the maximum interval
      _wakeInterval = EgAgentCommon.maxSleep;

      try{
        Thread.sleep(_wakeInterval);
      }
      catch (InterruptedException e){
      }
      // When another thread sets startWork during a sleep, the wait ends early and startWork is
      // left as true.
      if ( startWork )// check if external event woke us up.
         return;
      _wakeInterval = stopTime - System.currentTimeMillis();
    }
    synchronized(syncFlag){
      startWork = true;
    }

  }



   private int uploadAgentDiscoveryData(){
     URL url=null;
     try{
        thisMgrIp=EgMainAgent.mgrIp;
        thisMgrPort = EgMainAgent.port;
        if(primaryMgrIp.equalsIgnoreCase(thisMgrIp))
          url=new URL(EgInstallInfo.urlPrefix+"//"+primaryMgrIp+":"+primaryMgrPort+"/final/servlet/com.eg.AgentDiscoverServlet");
        else
            url=new URL(EgInstallInfo.urlPrefix+"//"+thisMgrIp+":"+thisMgrPort+"/final/servlet/com.eg.AgentDiscoverServlet");
     }catch(MalformedURLException e){
      e.printStackTrace();
      System.out.println("Exception Occured in AgentDiscovery.uploadAgentDiscoveryData() in creating URL:"+e);;
     }
     responseCode = uploadAgentDiscoveryData(url);
     // The NAT URL is tried only when the first send failed and a NAT URL has been configured. In
     // every other case the first response code is returned.
     if(!isSuccessfullSent && natURLExists){
       try{
         url=new URL(primaryNATUrl+"com.eg.AgentDiscoverServlet");
       }catch(MalformedURLException e){
         e.printStackTrace();
       System.out.println("Exception Occured in AgentDiscovery.uploadAgentDiscoveryData() in creating URL:"+e);
       }
       responseCode=uploadAgentDiscoveryData(url);
     }else{
       return responseCode;
     }
     return responseCode;
  }


   private int uploadAgentDiscoveryData(URL url){
    HttpURLConnection updateDataStores = null;
    boolean isFromNat=false;
    int responseCode=0;

    System.out.println(" [AgentDiscovery] - uploading discovery information to the URL  :" + url);


    try{
      updateDataStores = getConnection(url);
      // A null connection counts as a failed send, and that is what triggers the NAT retry in the
      // caller.
      if(updateDataStores==null){
        isSuccessfullSent=false;
        return responseCode;
      }

      ArrayList request = new ArrayList();
      request.add(discoverResult);
      request.add(ipHostTable);
      request.add(mappintDetailsTable);
      if(grpList==null)
    	  grpList = new ArrayList();
      request.add(grpList);
      request.add("UID="+EgMainAgent.uaid);
      // The removal lists are only sent when both auto-delete and immediate deletion are on.
      // Otherwise they are reset to empty before the send, which discards whatever was collected
      // earlier.
      if(!(isAutoDelete&&immediateDeletion)){
    	  removedList = new ArrayList();
    	  removedipHostTable= new Hashtable();
       }
       request.add(removedList);
       request.add(removedipHostTable);
       if(grpCompList==null)
       	grpCompList=new ArrayList();
       request.add(grpCompList);

       Hashtable ht_testConfigParams = AgentDiscoveryHelper.ht_testConfigParams;
       if (ht_testConfigParams == null)
       	ht_testConfigParams = new Hashtable();
       request.add(ht_testConfigParams);
      ConnectionThread connectionThread = new ConnectionThread(updateDataStores,true,null,false,(ArrayList)null,request,true);
      // The response code is read only if the connection thread finished within the timeout. If it
      // didn't, 0 is returned, but isSuccessfullSent is still set to true below.
      if (checkForTimeout(connectionThread)) {
          responseCode = connectionThread.code;
      }
      updateDataStores =null;
      isSuccessfullSent = true;
    } catch (Exception ex){
      System.out.println("Manager could not be contacted...");
      isSuccessfullSent = false;
    }
    return responseCode;
  }

  public void updateSendFailedServers(ArrayList grpRessultList){
    try{
      // The list is read in triples from index 2, and the prefix "Send_Failed_Server" is put in
      // front of each type. updateDiscoverIni takes off 18 characters, which is the length of that
      // prefix, so the prefix and the substring(18) have to stay in step.
      for(int idx=2;idx<grpRessultList.size();idx+=3){
        updateDiscoverIni("Send_Failed_Server"+(String)grpRessultList.get(idx),(String)grpRessultList.get(idx+1),(String)grpRessultList.get(idx+2));
      }
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.updateSendFailedServers():"+e.toString());
      e.printStackTrace();
    }
  }

  public void getSendFailedServers(){
    String[] serverDetails=new String[0];
    String serverType="";
    String ip="";
    String ip1="";
    String clientPort="";
    String ipPort="";
    String var="";
    int flag=1;
    try{
      serverDetails=(String [])discoverAgentsIni.getLinesUnderSubject("Send_Failed_Server");
      if(serverDetails.length==0)
        return;
      // The subject is wiped and then written again with only its format line. Entries read here
      // are merely copied into discoverResult, so they stay out of the ini from now on unless
      // something writes them back.
      discoverAgentsIni.deleteSubject("Send_Failed_Server");
      discoverAgentsIni.setValue("Send_Failed_Server","Format:name","serverType,hostIp,portNo");
      // Starts at 1, which skips the first line under the subject. Every other line has to look
      // like key=type,ip,port, or else nextToken throws and the loop stops with the remaining
      // lines unread.
      for(int i=1;i<serverDetails.length;i++){
        StringTokenizer tokens=new StringTokenizer(serverDetails[i],"=");
        tokens.nextToken();
        var=tokens.nextToken();
        StringTokenizer ptokens=new StringTokenizer(var,",");
        serverType=ptokens.nextToken();
        ip=ptokens.nextToken();
        clientPort=ptokens.nextToken();
        ip1=serverType+ip+clientPort;
        tokens=null;
        ptokens=null;

        // The triple is compared as one concatenated string, which ignores case. Different splits
        // can therefore look equal, for example "A"+"1.2"+"3" against "A1"+".2"+"3".
        for(int k=2;k<discoverResult.size();k+=3){
          ipPort=(String)discoverResult.get(k)+(String)discoverResult.get(k+1)+(String) discoverResult.get(k+2);
          if(ip1.equalsIgnoreCase(ipPort)){
            flag=0;
            break;
          }
        }
        if(flag==1){
          discoverResult.add(serverType);
          discoverResult.add(ip);
          discoverResult.add(clientPort);
        }
        flag=1;
      }
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.getSendFailedServers():"+e.toString());
      e.printStackTrace();
    }
  }

  public void filterAlreadyDiscoverServer(ArrayList discResult){
    String serverName="";
    try{
      // Entries are read as consecutive triples (serverType, host, port) starting at index 2;
      // indexes 0 and 1 are left alone. When a triple matches the ini record exactly, it is
      // removed by calling remove(i) three times, and i is not advanced because the next triple
      // shifts down into slot i.
      for(int i=2;i<discResult.size();){
        serverName=discoverAgentsIni.getValue(discResult.get(i).toString(),discResult.get(i)+":"+discResult.get(i+1)+":"+discResult.get(i+2));
        if(serverName!=null&&!serverName.equalsIgnoreCase("")){
          if(serverName.equalsIgnoreCase(discResult.get(i)+","+discResult.get(i+1)+","+discResult.get(i+2))){
            discResult.remove(i);
            discResult.remove(i);
            discResult.remove(i);
          }else{
            i+=3;
          }
        }else{
          i+=3;
        }
      }
      System.out.println("List of Discovered Components:"+discResult);
    }catch(Exception e){
      System.out.println("Exception Occured in AgentDiscovery.fileterAlreadyDiscoverServer():"+e.toString());
      e.printStackTrace();
    }
  }


  /**
   * Utility method to update the discovery result array
   * @param serverType the server type
   * @param hostIp the host's IP address
   * @param portNo the port number
   * @param additionalHostNames extra host names appended to the IP address, or null
   */
  private void updateDiscoverResult(String serverType,String hostIp,String portNo, String additionalHostNames){
	  discoverResult.add(serverType);
	  if (additionalHostNames != null){
	      discoverResult.add(hostIp +","+additionalHostNames);
      }else{
    	  discoverResult.add(hostIp);
      }
      discoverResult.add(portNo);
  }

  /**
   * Utility method to add the low priority types to the discovery array
   */
  private void addLowPriorityTypesToResult(){
    if(lowPriorityListTable!=null && lowPriorityListTable.size()>0){
      /*
       * We need to remove the duplicates from the lowPriorityListTable based on IP address
       * And consider the ones with maximum weightage
       */
      //Step 1. Create a Hashtable
      Hashtable uniqueLowPriorityHashtable = new Hashtable();

      //Step 2.Sort the entries in HashTable based on the priority
      Set<String> keys = lowPriorityListTable.keySet();
      // Weights are string keys, so the TreeSet sorts them as text ("10" comes before "9"). Since
      // every entry is kept under its parsed Integer weight, the order here does not affect which
      // entries end up being chosen.
      Iterator treeIterator = new TreeSet(keys).iterator();
      while(treeIterator.hasNext()){

        //Step 3. Start adding each row to uniqueLowPriorityHashtable. Without duplicates
        String eachKey = (String)treeIterator.next();
        ArrayList eachPriorityList = (ArrayList)lowPriorityListTable.get(eachKey);
        if(eachPriorityList!=null && eachPriorityList.size()>0){

          //Collect weight of this particular priority. This will help us in easier calculation of weightage.
          int weight = 0;
          try{
            // A key that is not numeric falls back to weight 0, so those records lose to any entry
            // with a positive weight on the same IP.
            weight = Integer.parseInt(eachKey);
          }catch(NumberFormatException ne){
            //just reset the weight to zero
            weight = 0;
          }

          for(int idx=0;idx<eachPriorityList.size();idx++){
            ArrayList records=(ArrayList)eachPriorityList.get(idx);
            if(records!=null && records.size()==3) {
              String serverType=(String)records.get(0);
              String ip=(String)records.get(1);
              String portNo=(String)records.get(2);
              //Check if highPriorityIPServerTypeMap contains this IP address, as we have already discovered this IP, if yes ignore current IP
              if(highPriorityIPServerTypeMap == null || !highPriorityIPServerTypeMap.containsKey(ip)){

                //Collect HashTable of IP address.
                Hashtable eachIPTable = null;
                if(uniqueLowPriorityHashtable.containsKey(ip)){
                  eachIPTable = (Hashtable)uniqueLowPriorityHashtable.get(ip);
                }

                if(eachIPTable==null){
                  eachIPTable = new Hashtable();
                }

                //Colect list of serverTypes.
                ArrayList innerEachServerList = null;
                Integer weightII = new Integer(weight);
                if(eachIPTable.containsKey(weightII)){
                  innerEachServerList = (ArrayList)eachIPTable.get(weightII);
                }

                if(innerEachServerList == null){
                  innerEachServerList = new ArrayList();
                }

                //Add this particular ServerType.
                innerEachServerList.add(records);

                //Put this unique low ServerType into uniqueLowPriorityHashTable
                eachIPTable.put(weightII,innerEachServerList);

                uniqueLowPriorityHashtable.put(ip,eachIPTable);

              }
            }
          }
        }
      }

      //step4. Fetch  the data from this uniqueLowPriorityHashtable and add it to discoverer
      if(uniqueLowPriorityHashtable!=null && uniqueLowPriorityHashtable.size()>0){
        Set hsKeys = uniqueLowPriorityHashtable.keySet();
        Iterator hsKeysI = hsKeys.iterator();

        while(hsKeysI.hasNext()){
          //Process for one IP address at a time
          String eachIP = (String)hsKeysI.next();

          Hashtable inner_lowPriorityHashtable = (Hashtable)uniqueLowPriorityHashtable.get(eachIP);
          if(inner_lowPriorityHashtable!=null && inner_lowPriorityHashtable.size()>0){
            Set keysII = inner_lowPriorityHashtable.keySet();
            Iterator treeIteratorII = keysII.iterator();
            //Need to create a list and sort it to get the list of highest weights.
            List weightsList = new ArrayList(keysII);
            // The weights are Integers, so this sort is numeric and the last element is the
            // highest. For example, {3, 10, 7} gives 10, and only the records stored under weight
            // 10 for this IP get added.
            Collections.sort(weightsList);

            //Step5. Find the highest weightage items.
            ArrayList  keyList = (ArrayList)inner_lowPriorityHashtable.get((java.lang.Integer)weightsList.get(weightsList.size()-1));
            if(keyList!=null &&keyList.size()>0){
              for(int keysInd=0;keysInd<keyList.size();keysInd++){

                //Step6. Add value to the discoverResults ArrayList.
            	ArrayList hostNameArr = (ArrayList) keyList.get(keysInd);
            	if(hostNameArr!=null && hostNameArr.size()==3){
               	  String serverType= (String)hostNameArr.get(0);
                  String hostIp = (String)hostNameArr.get(1);
                  String portNo = (String)hostNameArr.get(2);
                  updateDiscoverResult(serverType,hostIp,portNo,null);
            	}
              }
            }
          }

        }
      }
    }
  }

  /**
   * Utility method to update AgentDiscovery with Already discovered components.
   *
   */
  private void considerAlreadyDiscovered(){


    //Consider already discovered components according to their priority data.
    String[] serverDetails=discoverAgentsIni.getSubjects();
    if (serverDetails == null || serverDetails.length <= 0){
      return;
    }
    for(int idx=0;idx<serverDetails.length;idx++){
      String eachSubject = serverDetails[idx];

      // A subject that is both high and low priority is handled only as high. Variables are
      // expected to look like type:client:port; anything with a different token count is skipped.
      if(highPriorityServerTypes.containsKey(eachSubject)){
        String [] highSubjects = discoverAgentsIni.getVariables(eachSubject);
        if(highSubjects!=null && highSubjects.length>0){
          for(int j=0;j<highSubjects.length;j++){
            String highSub = highSubjects[j];
            if(highSub == null){
              continue;
            }
            StringTokenizer highSubTokens = new StringTokenizer(highSub,":");
            if(highSubTokens!=null && highSubTokens.countTokens()==3){
              String serverType = highSubTokens.nextToken();
              String clientID = highSubTokens.nextToken();
              updateHighPriorityTableData(serverType,clientID);
            }
          }
        }
      }else if(lowPriorityServerTypes.containsKey(eachSubject)){
        //low prioprity values consideration
        String [] lowSubjects = discoverAgentsIni.getVariables(eachSubject);
        if(lowSubjects!=null && lowSubjects.length>0){
          for(int j=0;j<lowSubjects.length;j++){
            String lowSub = lowSubjects[j];
            if(lowSub == null){
              continue;
            }
            StringTokenizer lowSubTokens = new StringTokenizer(lowSub,":");
            if(lowSubTokens!=null && lowSubTokens.countTokens()==3){
              String serverType = lowSubTokens.nextToken();
              String clientID = lowSubTokens.nextToken();
              String portNo = lowSubTokens.nextToken();
              int weightNo = 0;
              String strWeightNo = "";
              String list= null;

              // The weight is looked up by the type from the variable, not by the subject. A
              // missing or non-numeric weight counts as 0.
              strWeightNo = (String)lowPriorityServerTypes.get(serverType);

              if(strWeightNo!=null && strWeightNo.length()>0){
                 try{
                   weightNo = Integer.parseInt(strWeightNo);
                 }catch(NumberFormatException ne){
                   //just set the weigth to zero
                   weightNo = 0;
                 }
              }
              updateLowPriorityTableData(serverType,clientID,portNo,list,weightNo+"");

              //Create a Hashtable with IP address and set of weights for that IP address
              if(lowPriorityIPWeightageMap.containsKey(clientID)){
                //Add this weight to the set already collected for this IP Address.
                TreeSet  eachWeightArrayList = (TreeSet)lowPriorityIPWeightageMap.get(clientID);
                eachWeightArrayList.add(new Integer(weightNo));
                lowPriorityIPWeightageMap.put(clientID,eachWeightArrayList);
              }else{
                TreeSet eachList = new TreeSet();
                eachList.add(new Integer(weightNo));
                lowPriorityIPWeightageMap.put(clientID,eachList);
              }
            }
          }
        }
      }
    }
  }

}
