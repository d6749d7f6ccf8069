package unnamed;

import com.eg.AgentDiscoveryHelper;
import com.eg.EgManagerInfo;
import com.eg.IPV6Helper;
import com.eg.IniFile;
import com.eg.EgInstallInfo;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AgentDiscovery extends Thread {
    // These static fields will be filled during normal Discovery process
    private static EgMainAgent parent = null ;
    private static Hashtable ipHostTable = new Hashtable() ;
    ArrayList discoverResult = new ArrayList() ;
    String[] ipAddresses ;
    String hostName = "" ;
    String thisMgrIp ;
    String thisMgrPort ;

    private ArrayList selectedServerTypeList = null ;
    private Hashtable highPriorityServerTypes = null ;
    private Hashtable lowPriorityServerTypes = null ;
    boolean discoverBasedOnPriority = true ;
    private Hashtable highPriorityIPServerTypeMap = null ;
    private Hashtable lowPriorityListTable = null ;

    /*
                * This method is added for adding dependent Servertypes for check if
                * required. Servertype may be dependent on another Servertype and so use
                * it can use its functionality this method checks for those
                * dependencies and adds them to the servertype list if not present.
                */
    private void addDependencyServerTypes(String[] serverTypeHavingDependancies){

        if(serverTypeHavingDependancies != null && serverTypeHavingDependancies.length > 0){
            for (int i = 0; i < serverTypeHavingDependancies.length; i++) {
                String serverTypeMapping = serverTypeHavingDependancies[i];
                // indexOf(...) > 0 skips entries with no "=" and entries starting with "=", which
                // have an empty server type key.
                if(serverTypeMapping.indexOf("=") > 0){
                    String serverType = serverTypeMapping.substring(0, serverTypeMapping.indexOf("="));
                    // Add dependencies as much as possible, if  the key is available
                    if(selectedServerTypeList != null && selectedServerTypeList.contains(serverType)){
                        String values = serverTypeMapping.substring(serverTypeMapping.indexOf("=") + 1);
                        StringTokenizer st = new StringTokenizer(values, ",");
                        while (st.hasMoreTokens()) {
                            String serverTypeName = st.nextToken();
                            if(serverTypeName != null && ! selectedServerTypeList.contains(serverTypeName)){
                                selectedServerTypeList.add(serverTypeName);
                            }
                        }// end while more tokens
                    } // end if serverType key of mapping is selected

                } // end if index of is more than 0
            }
        }
    }
    /**
     * Records that serverType was found on ip; each IP maps to a list holding each server type at
     * most once. highPriorityIPServerTypeMap must be non-null before this is called.
     */
    private void updateHighPriorityTableData(String serverType , String ip){

        ArrayList listForIP = null ;
        if(highPriorityIPServerTypeMap.containsKey(ip))       {
            listForIP = (ArrayList )highPriorityIPServerTypeMap.get(ip);
            if(!listForIP.contains(serverType)){
                listForIP.add(serverType);
                highPriorityIPServerTypeMap.put(ip,listForIP);
            }
        }
        else  {
            listForIP = new ArrayList();
            listForIP.add(serverType);
            highPriorityIPServerTypeMap.put(ip,listForIP);
        }
    }

    /**
     * Queues a low priority server type in lowPriorityListTable, keyed by its priority string, as
     * a three-element row [serverType, ip or "ip,alias", discId]; nothing is written to
     * discoverResult here.
     */
    private void updateLowPriorityTableData(String serverType , String ip , String discId ,String alias,String priority){

        ArrayList row = new ArrayList() ;
        row.add(serverType);
        if(alias != null)  {
            row.add(ip+","+alias) ;
        }
        else {
            row.add(ip) ;
        }
        row.add(discId);
        ArrayList mapForThisPriority =  null ;
        if(lowPriorityListTable.containsKey(priority)) {
            mapForThisPriority  = (ArrayList)lowPriorityListTable.get(priority);
        }
        else {
            mapForThisPriority = new ArrayList();
        }
        // ArrayList.contains compares rows with equals, so an identical (serverType, ip[,alias],
        // discId) triple reported twice for the same priority is stored once.
        if(!mapForThisPriority.contains(row)){
            mapForThisPriority.add(row);
            lowPriorityListTable.put(priority,mapForThisPriority);
        }
    }

    /**
     * Entry point for each discovered (serverType, ip) pair. A serverType or IP of "none" marks
     * the end of discovery and flushes the collected results to the discover ini. All exceptions
     * are caught and logged, so callers never see a failure.
     */
    public void preUpdateDiscoverIni(String serverType , String ipaddress , String disId , String alias)  {
        try {
            if(serverType.equalsIgnoreCase("none") || ipaddress.equalsIgnoreCase("none")) {
                // Remove the special entries and call update discover Ini()
                discoverResult.remove(0); // servertype None
                discoverResult.remove(0); // IP None

                for(int i = 0 ; i < discoverResult.size() ; i += 3)
                    updateDiscoverIni(discoverResult.get(i).toString(),discoverResult.get(i + 1).toString(),
                                                    discoverResult.get(i + 2).toString());
            }
            else  {
                Hashtable ipHostMappingTable = AgentDiscoveryHelper.getIpHostTable();
                // Add it to the global ipHostTable only if it is not there in the sub-thread level iphostTable
                if( ipHostTable != null && !ipHostTable.containsKey(ipaddress) &&
                    ipHostMappingTable != null && !ipHostMappingTable.containsKey(ipaddress))   {
                    try {
                        InetAddress addressObject = InetAddress.getByName(ipaddress);
                        ipHostTable.put(ipaddress,addressObject.getHostName()) ;
                    }
                    catch(Exception e) {
                        System.out.println(" Cannot get the Host name of the IpAddress :"+ipaddress) ;
                        ipHostTable.put(ipaddress,ipaddress) ;
                        e.printStackTrace();
                    }// end of catch
                }// end of if
                else if(ipHostMappingTable.containsKey(ipaddress)) {
                    String hostName = (String)ipHostMappingTable.get(ipaddress);
                    ipHostTable.put(ipaddress,hostName) ;
                }
                // Only server types chosen for discovery are recorded. With priority discovery on,
                // a type found in neither priority table is dropped silently, and low priority
                // types are deferred instead of going straight into discoverResult.
                if(selectedServerTypeList != null && selectedServerTypeList.contains(serverType)) {
                    if(discoverBasedOnPriority) {
                        if(highPriorityServerTypes.containsKey(serverType))  { // High priority children
                            updateDiscoverResult(serverType,ipaddress,disId,alias)  ;
                            updateHighPriorityTableData(serverType,ipaddress) ;
                        }
                        else  if(lowPriorityServerTypes.containsKey(serverType)) {// Low Priority children
                            String priority = (String)lowPriorityServerTypes.get(serverType) ;
                            // A missing or empty priority falls back to "0" so the row still gets
                            // a bucket in lowPriorityListTable.
                            if(priority == null || priority.length() <= 0)
                                 priority = "0" ;
                            updateLowPriorityTableData(serverType,ipaddress,disId,alias,priority) ;
                        }
                    }
                    else {
                        updateDiscoverResult(serverType,ipaddress,disId,alias) ;
                    }
                }
            } // end of else
        }
        catch(Exception e) {
            System.out.println("Exception Occured in AgentDiscovery.preUpdateDiscoverIni():"+e.toString());
            e.printStackTrace();
        }
    } // end of preUpdateDiscoverIni()


    public void preUpdateDiscoverIni2(String serverType , String ipAddress , String discId ,String hostName)  {
            try {
                if(ipHostTable != null && !ipHostTable.containsKey(ipAddress)) {
                    // If the supplied host name is not a literal IPv4 or IPv6 address it is taken
                    // as the host name directly; otherwise a reverse DNS lookup is tried, falling
                    // back to the IP itself.
                    if(	!IPV6Helper.validateIPV4(hostName) && !IPV6Helper.validateIPV6(hostName))	{
                        // Not an IP address, so it is used as the host name
                        ipHostTable.put(ipAddress,hostName) ;
                    }
                    else {
                        try {
                            InetAddress addressObject = InetAddress.getByName(ipAddress);
                            ipHostTable.put(ipAddress,addressObject.getHostName()) ;
                        }
                        catch(Exception e) {
                            System.out.println(" Cannot get the Host name of the IpAddress :"+ipAddress) ;
                            ipHostTable.put(ipAddress,ipAddress) ;
                            e.printStackTrace();
                        }// end of catch
                    }

                }// end of if
                // Unlike the four-argument form, this always records the result, whatever the
                // selected or priority server types, and passes hostName in the alias position.
                updateDiscoverResult(serverType,ipAddress,discId,hostName) ;
                updateMappingDetailsTable();
            }
            catch(Exception e) {
                System.out.println("Exception Occured in AgentDiscovery.preUpdateDiscoverIni():"+e.toString());
                e.printStackTrace();
            }
        } // end of preUpdateDiscoverIni
    public void preUpdateDiscoverIni(String serverType , String ipaddress , String disId)  {
        preUpdateDiscoverIni(serverType,ipaddress,disId,null) ;
    }

    public void downloadDiscoverInfo()  {

        HttpURLConnection conn =  null ;
        URL url = null ;
        ArrayList data = null ;
        HashMap writeDetails = new HashMap();

        String remoteAgent ="";
        // Get the nickname from eg_nick and parse it
        String nickFile = EgInstallInfo.getInstallDir()+"/agent/config/eg_nick.ini" ;
        IniFile iniNick = new IniFile(nickFile) ;
        String nickName = iniNick.getValue("NICKNAME","Nick") ;
        if(EgMainAgent.mgrModel.equalsIgnoreCase("enterprise")){
            if(nickName != null && nickName.length() > 0){
                StringTokenizer tokens = new StringTokenizer(nickName,":");
                while(tokens.hasMoreTokens()) {
                    remoteAgent = remoteAgent + tokens.nextToken() +",";
                }
            }
            for(int i = 0 ; i < parent.ipAddresses.length ; i++) {
                remoteAgent = remoteAgent  + parent.ipAddresses[i]+",";
            }
            String hostNameUsed = hostName ;
            // The host name is cut to its first 32 characters before it becomes part of the agent
            // identifier.
            if(hostNameUsed.length() > 32)
                hostNameUsed = hostNameUsed.substring(0,32);
            remoteAgent = remoteAgent + hostNameUsed;
            writeDetails.put("remoteAgent",remoteAgent);
        }
        else {
            if(nickName != null && nickName.length() > 0)
            {
                int cola = nickName.indexOf(":");
                if(cola > -1)
                    remoteAgent = nickName.substring(0, cola);
                else
                    remoteAgent = nickName;
            }
            else { // if nick name is not available , check for either Manager-Ip , If not present get the hostname
                    if(Arrays.asList(parent.ipAddresses).contains(parent.mgrIp))
                         remoteAgent = parent.mgrIp;
                    else {
                        String hostNameUsed = hostName ;
                        if(hostNameUsed.length() > 32)
                                hostNameUsed = hostNameUsed.substring(0,32);
                        remoteAgent = hostNameUsed ;
                    }
            }
            writeDetails.put("remoteAgent",remoteAgent);
        }

        // A manager picked by the cluster helper takes precedence; its URL must end with the
        // servlet path separator because the class name is appended directly.
        EgManagerInfo  eg_mgrBean = AgentClusterHelper.getInstance().getManagerToUpload() ;
        if(eg_mgrBean == null)   {
            try {
                url = new URL(EgInstallInfo.urlPrefix+"//"+this.thisMgrIp+":"+this.thisMgrPort+"/final/servlet/com.eg.DiscoveryInfoDownload");
            }
            catch(MalformedURLException e){
                e.printStackTrace();
                System.out.println("Exception Occured in AgentDiscovery.downloadDiscoverInfo() in creating URL:"+e);
            }
        }
        else {
            String mgrURL = eg_mgrBean.getURL() ;
            try {
                url = new URL(mgrURL+"com.eg.DiscoveryInfoDownload");
            }
            catch(MalformedURLException e){
                e.printStackTrace();
                System.out.println("Exception Occured in AgentDiscovery.downloadDiscoverInfo() in creating URL:"+e);
            }
        }
        System.out.println("Agent Discovery - downloading discovery information from the URL :"+url);
        try {
            conn = getConnection(url);
            if(conn == null)
                return;
            ArrayList inputVector = new ArrayList() ;
            inputVector.add(writeDetails) ;
            ConnectionThread t = new ConnectionThread(conn,true,null,false,(ArrayList)null,inputVector,true);
            // Data is used only when the read finished within the timeout, the thread reports done
            // and the HTTP code is 200; any other outcome leaves data null and nothing is written.
            boolean timeoutRead = checkForTimeout(t);
            int code = -1 ;
            if(timeoutRead) {
                code = t.code;
                if(t.done && code == 200)  {
                     data = t.data;
                 }
            }
            Object agentTestsDetails = null ;
            Object alDiscoInfo = null ;
            Object writeDetailsObject = null ;
            if(data != null && data.size() > 0) {
                writeDetailsObject =  data.get(0);
            }
            if (writeDetailsObject instanceof ArrayList) {
                ArrayList dataArray = (ArrayList) writeDetailsObject;
                // A two-element reply carries agent tests at index 0 and the agent-level discovery
                // map at index 1; any other list size is treated as the agent tests alone, and a
                // Hashtable reply is the alternate form of the same tests.
                if (dataArray.size() == 2) {
                    agentTestsDetails = (ArrayList) dataArray.get(0);
                    alDiscoInfo = (HashMap) dataArray.get(1);
                    writeAgentTestsIni((ArrayList)agentTestsDetails);
                    writeAlDiscIni((HashMap)alDiscoInfo,remoteAgent);
                }
                else{
                        writeAgentTestsIni ((ArrayList) dataArray);
                }
            } else if(writeDetailsObject instanceof Hashtable) {
                    writeAgentTestsIni((Hashtable)writeDetailsObject);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            System.out.println( "Exception Manager could not be contacted..."+e.toString()) ;
        }
     }
    public ArrayList downloadRemoteDiscoverInfo()  {

        HttpURLConnection conn =  null ;
        URL url = null ;
        HashMap writeDetails = new HashMap();

        String remoteAgent ="";
        String nickFile = EgInstallInfo.getInstallDir()+"/agent/config/eg_nick.ini" ;
        IniFile iniNick = new IniFile(nickFile) ;
        String nickName = iniNick.getValue("NICKNAME","Nick") ;
        if(EgMainAgent.mgrModel.equalsIgnoreCase("enterprise")){
            if(nickName != null && nickName.length() > 0){
                StringTokenizer tokens = new StringTokenizer(nickName,":");
                while(tokens.hasMoreTokens()) {
                    remoteAgent = remoteAgent + tokens.nextToken() +",";
                }
            }
            for(int i = 0 ; i < parent.ipAddresses.length ; i++) {
                remoteAgent = remoteAgent  + parent.ipAddresses[i]+",";
            }
            String hostNameUsed = hostName ;
            if(hostNameUsed.length() > 32)
                hostNameUsed = hostNameUsed.substring(0,32);
            remoteAgent = remoteAgent + hostNameUsed;
        }
        else {
            if(nickName != null && nickName.length() > 0)
            {
                int cola = nickName.indexOf(":");
                if(cola > -1)
                    remoteAgent = nickName.substring(0, cola);
                else
                    remoteAgent = nickName;
            }
                else {
                if(Arrays.asList(parent.ipAddresses).contains(parent.mgrIp))
                     remoteAgent = parent.mgrIp;
                else {
                    String hostNameUsed = hostName ;
                    if(hostNameUsed.length() > 32)
                            hostNameUsed = hostNameUsed.substring(0,32);
                    remoteAgent = hostNameUsed ;
                }
            }
        }
        writeDetails.put("remoteAgent",remoteAgent);
        // Asks the manager for the remote discovery data only.
        writeDetails.put("remoteDiscAlone","yes");

        EgManagerInfo  eg_mgrBean = AgentClusterHelper.getInstance().getManagerToUpload() ;
        if(eg_mgrBean == null)   {
            try {
                url = new URL(EgInstallInfo.urlPrefix+"//"+this.thisMgrIp+":"+this.thisMgrPort+"/final/servlet/com.eg.DiscoveryInfoDownload");
            }
            catch(MalformedURLException e){
                e.printStackTrace();
                System.out.println("Exception Occured in AgentDiscovery.downloadDiscoverInfo() in creating URL:"+e);
            }
        }
        else {
            String mgrURL = eg_mgrBean.getURL() ;
            try {
                url = new URL(mgrURL+"com.eg.DiscoveryInfoDownload");
            }
            catch(MalformedURLException e){
                e.printStackTrace();
                System.out.println("Exception Occured in AgentDiscovery.downloadDiscoverInfo() in creating URL:"+e);
            }
        }
        System.out.println("Agent Discovery - downloading Remote discovery information from the URL :"+url);
        ArrayList returnValue = new ArrayList() ;
        try {
            conn = getConnection(url);
            if(conn == null)
                return returnValue;
            ArrayList inputVector = new ArrayList() ;
            inputVector.add(writeDetails) ;
            ConnectionThread t = new ConnectionThread(conn,true,null,false,(ArrayList)null,inputVector,true);
            boolean timeoutRead = checkForTimeout(t);
            int code = -1 ;
            if(timeoutRead) {
                code = t.code;
                if(t.done && code == 200)  {
                     returnValue = t.data;
                 }
            }
            Object agentTestsDetails = null ;
            Object alDiscoInfo = null ;
            Object writeDetailsObject = null ;

            if(returnValue != null && returnValue.size() > 0) {
                writeDetailsObject =  returnValue.get(0);
            }
            if (writeDetailsObject instanceof ArrayList) {
                ArrayList dataArray = (ArrayList) writeDetailsObject;
                if (dataArray.size() == 2) {
                    alDiscoInfo = (HashMap) dataArray.get(1);
                    // Only the discovery map is used here and the method returns its new changes;
                    // for any other reply shape the raw reply list, or an empty list on timeout or
                    // error, is returned.
                    returnValue = writeAlDiscIniAndGetNewChanges((HashMap)alDiscoInfo,remoteAgent);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            System.out.println( "Exception Manager could not be contacted..."+e.toString()) ;
        }

        return  returnValue ;
     }

    /**
     * The flag is ignored; this always runs with an empty list.
     */
    public void callRemoteAgentDiscovery(boolean z)  {
        callRemoteAgentDiscovery(new ArrayList());
    }
}
// end of class AgentDiscovery
