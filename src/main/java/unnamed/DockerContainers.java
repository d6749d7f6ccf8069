/*
 * Discovers the IP addresses of running Docker containers on the local host by running docker
 * commands through sudo and parsing their text output. A single lazily created instance checks
 * once, at creation, whether docker info answers on Linux. getContainerIp serves lookups from a
 * cached id-to-IP table, which getRunningContainerIpDetails rebuilds in stages. It lists running
 * containers with docker ps, batches their ids into docker inspect commands run on a bounded set
 * of worker threads, and maps the printed names back to ids. Containers named with a k8s_ prefix
 * are instead asked for their address through docker exec. The cache and its timestamp are
 * instance state shared by every caller of the single instance.
 */
package unnamed;

import com.eg.IPV6Helper;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/*  
 * This is to get the details of running docker containers.
 */
public class DockerContainers 
{
    /**
     * The single shared instance, created on the first call of getDockerContainerInstance.
     */
    private static DockerContainers docContServer = null;
    /**
     * Set once by the constructor from the docker info check; stays false on non-Linux systems or
     * when no docker binary is found.
     */
    public boolean isDockerServer = false;
    /**
     * Cache of container id to IP address, replaced wholesale on each refresh; getContainerIp only
     * reads it between refreshes.
     */
    private Hashtable ht_runningContainerIpMap = new Hashtable();
    /**
     * Time in milliseconds of the last cache refresh; starting at 0 makes the first getContainerIp
     * call refresh.
     */
    private long lastUpdatedTime = 0;
    /**
     * Lock for instance creation; new String gives a distinct object, so the lock is not shared
     * with an interned literal.
     */
    private static String sync= new String("sync");
    
    /**
     * Private so instances come only from getDockerContainerInstance; creating the instance starts
     * the docker info check.
     */
    private DockerContainers()
    {
        isDockerServer = isItDockerServer();
    }
    public static DockerContainers getDockerContainerInstance()
    {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock keeps two threads that both saw null from each building an instance and running
        // docker info twice.
        if(docContServer==null)
        {
            synchronized(sync)
            {
                if(docContServer == null)
                    docContServer = new DockerContainers();
            }
        }
        return docContServer;
    }
    /*
     * Returns true if current server is having the docker.
     * else return false .
     */
    private boolean isItDockerServer() 
    {
        // os.name is lowercased so the linux substring test matches any capitalisation.
        String osType = System.getProperty("os.name").toLowerCase();
        boolean flag = false ;
        String execCommand ="";
        try
        {
            ArrayList data = null;
            String dockerLocation = "";
            String dockerCommand = "docker info";
            String sudoCommand = "sudo" +" ";
            // Only Linux is probed; on other systems flag stays false and nothing is run.
            if(osType != null && osType.indexOf("linux") >= 0)
            {
                // The docker binary is looked for in /usr/bin, then /usr/sbin, then /bin, and the
                // first one found is run as sudo <dir>docker info; if none exists the method
                // returns false at once.
                File binFile = new File("/usr/bin/docker");
                if(binFile.exists())
                {
                    dockerLocation = "/usr/bin/";
                    execCommand = sudoCommand+dockerLocation+dockerCommand;
                    data = executeCommand(execCommand);
                }
                else
                {     
                    binFile = new File("/usr/sbin/docker");
                    if(binFile.exists())
                    {
                        dockerLocation = "/usr/sbin/";
                        execCommand = sudoCommand+dockerLocation+dockerCommand;
                        data = executeCommand(execCommand);
                    }
                    else
                    {
                        binFile = new File("/bin/docker");
                        if(binFile.exists())
                        {
                            dockerLocation = "/bin/";
                            execCommand = sudoCommand+dockerLocation+dockerCommand; 
                            data = executeCommand(execCommand);
                        }
                        else
                            return false;
                    }
                }
                // A command that failed or printed nothing counts as no Docker.
                if(data == null || data.size() == 0)
                    return false;
                else
                {    
                    for(int i=0;i<data.size();i++)
                    {
                        String str = ((String)data.get(i)).trim();
                        
                        // Any output line mentioning Containers: or Images: is taken as proof that
                        // the daemon answered; the first match ends the scan.
                        if(str != null && (str.indexOf("Containers:")>=0 || str.indexOf("Images:")>=0))
                        {    
                            flag = true;
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
           // The exception is logged and the method falls through to return flag, which is false
           // unless a match was already recorded.
           System.out.println("Exception Occured in DockerContainers while checking current server is docker :"+e.toString());
           e.printStackTrace();
        }
        return flag;
    }	
    
    
    /**
     * Returns the cached IP for a container, or an empty string when no refresh finds it. The
     * cache is keyed by the CONTAINER ID column text from docker ps, so the argument must be in
     * that form. The table is rebuilt when it is over ten minutes old (10*60*1000 = 600000 ms),
     * and also whenever the key is missing. Each lookup of an unknown id therefore costs a full
     * rediscovery, and a miss right after an age-based refresh rebuilds the table twice.
     */
    public String getContainerIp(String containerName)
    {
        String ip = "";
        long currentTime  = System.currentTimeMillis() ;
        if((currentTime - lastUpdatedTime) > 10*60*1000)
        {
           ht_runningContainerIpMap   = getRunningContainerIpDetails();
           lastUpdatedTime = currentTime;
        }
        if(ht_runningContainerIpMap != null && ht_runningContainerIpMap.containsKey(containerName))
        {
            ip = (String)ht_runningContainerIpMap.get(containerName); 
        }    
        else
        {
            // A miss forces an immediate rebuild, so a container started since the last refresh
            // can be found without waiting for the ten-minute expiry.
            ht_runningContainerIpMap   = getRunningContainerIpDetails();
            lastUpdatedTime = currentTime;
            if(ht_runningContainerIpMap != null && ht_runningContainerIpMap.containsKey(containerName))
            {
                ip = (String)ht_runningContainerIpMap.get(containerName); 
            }    
        }
        return ip ;
    }
    /**
     * Builds a fresh container id to IP table in three stages. docker ps gives the running
     * containers; batched docker inspect gives names and addresses for those with ordinary names;
     * docker exec hostname -i gives addresses for those whose name starts with k8s_. Inspect
     * results are mapped back to ids through namesTable, and the exec results are added last.
     * Always returns a table, empty when nothing is found.
     */
    public Hashtable getRunningContainerIpDetails()
    {
        Hashtable   containerTableData = geRunningtContainerDetails();
        //  data=  <ContainerId>,<Ip>
        
        // commands
        ArrayList cmds= new ArrayList();
        // Filled only for containers whose name does not start with k8s_; getRunningContainerIp
        // uses it to turn inspect output names back into ids.
        Hashtable  namesTable= new Hashtable();  // contains names -vs-id
        // Ids of containers whose name starts with k8s_ in any case, resolved separately by
        // getKubePodIpDetails.
        ArrayList k8sNamesIds= new ArrayList();
        
        
        // Upper bound on concurrently tracked command threads, also used by getKubePodIpDetails.
        int numThreads = EgMainAgent.maxDockerThreads;

        // limit of container ids grouped into one docker command
        int allowed_Limit = 10;
        
        if(containerTableData != null && containerTableData.size() > 0)
        {  
            int totalContCount = containerTableData.size();
            String cmd ="";
            // cntCount is one more than the number of ids already in cmd. A batch is flushed as
            // soon as cntCount reaches allowed_Limit, so each full batch holds nine ids: after the
            // ninth append cntCount becomes 10 and the batch goes into cmds. Twenty ids thus give
            // batches of 9, 9 and 2, the last added after the loop.
            int  cntCount = 1;
            int cmdContCount =0;
            // Hashtable key order is unspecified, so batches group ids in no particular order.
            Enumeration enm = containerTableData.keys();
            while(enm.hasMoreElements())
            {
                String containerId = (String)enm.nextElement();
                cmdContCount++;
                if(containerId == null)
                    continue;
                
                // Entries without a details table are skipped and never batched.
                Hashtable ht = (Hashtable)containerTableData.get(containerId) ;
                if(ht == null)  
                    continue ;
                //skip- pause container
                if(ht.containsKey("Command"))
                {
                    String commd =(String)ht.get("Command");
                    if(commd != null)
                    {    
                        commd = commd.trim();
                        if(commd.startsWith("\"") && commd.endsWith("\""))
                            commd.substring(1, commd.length()-1);
                    }  
                    // Containers whose trimmed Command column is exactly "/pause", quotes
                    // included, are skipped entirely: they are neither batched nor given a name
                    // entry.
                    if(commd != null && commd.trim().equalsIgnoreCase("\"/pause\"")) 
                        continue;
                }  
                if(cntCount <= allowed_Limit)
                {
                    if(cntCount == 1)
                        cmd = containerId;
                    else 
                        cmd = cmd +" "+ containerId; // using space as delimiter
                    cntCount++;
                }
                if(cntCount == allowed_Limit)
                {
                 
                    cmds.add(cmd);
                    cmd = "";
                    cntCount = 1;
                }
                
                // The name test comes after batching, so k8s_ containers are still inspected;
                // their names are absent from namesTable, so their inspect results are dropped and
                // only the docker exec path gives them an IP.
                if(ht.containsKey("Names"))
                {
                    String nameValue  = (String)ht.get("Names");
                    if(nameValue == null)   continue ;
                    if(nameValue.toLowerCase().startsWith("k8s_"))
                    {
                       k8sNamesIds.add(containerId);
                    }
                    else
                       namesTable.put(nameValue,containerId);
                }
            }
            // the leftover partial batch, also when the last key was skipped
            if(cmd.length() > 0)
                cmds.add(cmd);
        }
        // Here from commads we will run the docker commands in batches using threads
        
        ArrayList allKubeOutPut = new ArrayList();
        
        if(cmds == null || cmds.size()== 0)
                 ;
        else
        {
          
            ArrayList threadsList = new ArrayList(); // list of running threads	
            int dataSize = cmds.size();
        
            String cmd = "";
            // Each output line has the form name#@#default-bridge IP#@#comma-separated IPs of all
            // attached networks; getRunningContainerIp splits on the #@# delimiter.
            String dockerCommand = "docker inspect --format=\"{{.Name}}#@#{{.NetworkSettings.IPAddress}}#@#{{range.NetworkSettings.Networks}}{{.IPAddress}},{{end}}\"";
            String sudoCommand = "sudo" +" ";
            
            for(int i=0;i<dataSize; i++) 
            {
                String containerNames = (String) cmds.get(i);
                if(containerNames == null) continue ;
               
                
                    // Each batch becomes one command, sudo docker inspect --format=... followed by
                    // the space-separated ids, producing one output line per container.
                    cmd = sudoCommand+dockerCommand+" "+containerNames;
                    DockerContainersThread exdmnOBJ  = null;
                    // Six minutes (60*6*1000 = 360000 ms) is the longest a command thread may run
                    // before it is interrupted and dropped.
                    long allowedMaxTimeforADockerTaskToComplete = 60*6*1000 ;
                      {  
                          long currentTime = System.currentTimeMillis();
                          // Subtracting the limit from now gives the earliest start time still
                          // allowed: at now = 1,000,000 ms the deadline is 640,000, and a thread
                          // that started at 600,000 has run too long.
                          long deadLineTimeToCompleteThread = currentTime - allowedMaxTimeforADockerTaskToComplete ;

                          int counter =0;

                          // Slot wait: while the tracked list is full, finished threads are
                          // harvested and overdue ones dropped, sleeping 300 ms between scans
                          // until a slot frees.
                          while(threadsList.size() >= numThreads)
                          {
                            for(counter=0; counter<threadsList.size();counter++)
                            {
                                exdmnOBJ = (DockerContainersThread)threadsList.get(counter);
                                // If daemon is completed then collect output form that daemon object and free 
                                if(exdmnOBJ.isDone())
                                {
                                    // Output of a finished thread is kept as raw inspect lines and
                                    // parsed only after all batches are done.
                                    ArrayList arr = exdmnOBJ.getOutput();
                                    
                                    if(arr != null && arr.size() > 0)
                                        allKubeOutPut.addAll(arr);// addding the ip and data to a list
                                    
                                    threadsList.remove(counter);
                                    // Stepping the index back after remove keeps the element that
                                    // slid into this slot from being skipped.
                                    --counter;  
                                }
                                else
                                {
                                      {
                                          // check for time out
                                          currentTime =  System.currentTimeMillis() ;
                                          deadLineTimeToCompleteThread = currentTime - allowedMaxTimeforADockerTaskToComplete;
                                          if(exdmnOBJ.startTime < deadLineTimeToCompleteThread)
                                          {
                                              // An overdue thread is interrupted and removed; its
                                              // output is never collected, so its batch's
                                              // containers get no IP in this refresh.
                                              try { exdmnOBJ.interrupt();}catch(Exception e){}
                                              
                                              threadsList.remove(counter);
                                              --counter;
                                          }
                                      }
                                }

                            }  // End For

                            // If no free slots are there then wait 
                            if(threadsList.size() >= numThreads)
                            {                                
                                try
                                {
                                    Thread.currentThread().sleep(300);
                                }catch(Exception e){}
                            }    
                          }  //end while  - to wait if empty slot is not available.

                          //Get the free slot and assign the exec Thread to it
                          
                            exdmnOBJ = new DockerContainersThread(this,cmd);
                            // The new thread's output is collected by a later slot-wait scan or by
                            // the drain loop below.
                            threadsList.add(exdmnOBJ);
                        
                      }  // End 
            }  // end for
            
            // Drain loop: the remaining threads are polled every 100 ms under the same harvest and
            // six-minute rules until none is tracked. The deadline is computed once per pass,
            // unlike the slot-wait scan, which recomputes it for each thread.
            long allowedMaxTimeforADockerTaskToComplete = 60*6*1000 ;

            // If exec objs are still running then wait for it to complete, here we will clean up the thread objects on timeouts	
            while(threadsList.size() > 0)
            {
                  long currentTime = System.currentTimeMillis();
                  long deadLineTimeToCompleteThread = currentTime - allowedMaxTimeforADockerTaskToComplete ;

                  for(int i =0; i<threadsList.size(); i++)
                  {
                      DockerContainersThread exdmnOBJ = (DockerContainersThread) threadsList.get(i);
                      if(exdmnOBJ.isDone())
                      {
                          ArrayList arr = exdmnOBJ.getOutput();
                          if(arr != null && arr.size() > 0)
                              allKubeOutPut.addAll(arr);

                          threadsList.remove(i);
                          --i;
                      }
                      else
                      {
                                  {
                                      // check for time out
                                      if(exdmnOBJ.startTime < deadLineTimeToCompleteThread)
                                      {
                                          try { exdmnOBJ.interrupt();}catch(Exception e){}
                                          
                                          threadsList.remove(i);
                                          --i;
                                      }
                                  }
                      }

                  } // For

                  // before wait make sure NULL is not the case
                  if(threadsList == null || threadsList.size() == 0)
                      break ;

                  try
                  {
                      Thread.currentThread().sleep(100);
                  }catch(Exception e){}
                } //  while
                
            // here we got the all the ips i.e allKubeOutPut
        } 
        // An empty output list gives null here, which is replaced by an empty table so the k8s
        // entries below always have a table to go into.
        Hashtable containerIpsdata = getRunningContainerIp(allKubeOutPut,namesTable);
          if(containerIpsdata == null)
              containerIpsdata = new Hashtable();
        
            
        // here exceute the command docker exec for getting the ip of the k8s containers
        Hashtable containerIpsKubeData = getKubePodIpDetails(k8sNamesIds);
        if(containerIpsKubeData != null && containerIpsKubeData.size() > 0)
        {
            Enumeration  cntKubeIds = containerIpsKubeData.keys(); 
            while(cntKubeIds.hasMoreElements())
            {
                String  cntId = (String) cntKubeIds.nextElement();
                if(cntId == null)
                    continue;
                String cntIp = (String)containerIpsKubeData.get(cntId);
                if(cntIp == null || cntIp.length() == 0)
                    continue;

                // A k8s entry replaces any inspect entry with the same id.
                containerIpsdata.put(cntId, cntIp);

            }
        }
        return containerIpsdata;
    }
    
    public Hashtable getRunningContainerIp(ArrayList data, Hashtable namesTable)
    {
        if(data == null || data.size() == 0)
            return null;
        
        int cnt = data.size();
        String str  = "";
        String delimiter = "#@#";
        ArrayList tokens = null;
            
        Hashtable  hs = new Hashtable();
        for(int i=0; i< cnt; i++)
        {
            str = (String)data.get(i);
            if(str == null) continue;
            
            tokens = egTokenizer(str, delimiter);
            // Lines with fewer than three fields lack a name or one of the two address fields and
            // are skipped.
            if(tokens == null || tokens.size() < 3)
                continue;
            
            //  get the first string i.e name
            String  name = ((String)tokens.get(0)).trim();
            // The first character is dropped unconditionally, then one leading slash if one
            // remains, so both a quote-led "/web and a bare /web end as web.
            name = name.substring(1);
            if(name.startsWith("/"))
                name = name.substring(1);
            
            String containerNameValue = (String)tokens.get(1);// ip address
            String cntPauseName = (String)tokens.get(2);
            if(containerNameValue != null)
            {
                containerNameValue = containerNameValue.trim();
                
               // A field holding only a quote character counts as empty; otherwise one leading and
               // one trailing quote are stripped.
               if(containerNameValue.equals("\"")) 
                    containerNameValue = "";
               
               if(containerNameValue.startsWith("\"") && containerNameValue.length() > 0)
                   containerNameValue = containerNameValue.substring(1);
               
               if(containerNameValue.endsWith("\"") && containerNameValue.length() > 0)
                   containerNameValue = containerNameValue.substring(0, containerNameValue.length()-1);
            }
            if(containerNameValue == null || containerNameValue.length() == 0)
            {
               // The third field, the per-network IPs, is used when the second field is empty.
               if(cntPauseName!= null)
               {
                   String  cntPauseValue =  cntPauseName.trim();
                   if(cntPauseValue.startsWith("\""))
                       cntPauseValue = cntPauseValue.substring(1);
                   
                   if(cntPauseValue.endsWith("\""))
                       cntPauseValue = cntPauseValue.substring(0,cntPauseValue.length()-1);
                   
                   // Network IPs are comma separated; the first non-empty one is used.
                   String[] netIps = cntPauseValue.split(",");
                   cntPauseValue = "";
                   for(int k=0; k<netIps.length; k++)
                   {
                       if(netIps[k].trim().length() > 0)
                       {
                           cntPauseValue = netIps[k].trim();
                           break;
                       }
                   }
                   containerNameValue = cntPauseValue;
            
               }    
            }    
            // just  id and ip
            String indexValueS  =  null;
            // Only names recorded in namesTable produce an entry; the stored key is the id from
            // docker ps, not the name.
            if(namesTable != null && name != null && namesTable.containsKey(name))
                indexValueS  =  (String) namesTable.get(name);
            if(containerNameValue != null  && containerNameValue.length() > 0 
                    && indexValueS != null)
            {
                hs.put(indexValueS, containerNameValue);// add new record id-vs-ip here
            }    
        }   // end for
        
        return hs;
    }
    
    /**
     * Resolves each given container id with sudo docker exec <id> hostname -i, using the same
     * bounded thread list and six-minute timeout as the inspect batches. Only the first output
     * line is used, entries are keyed by the id each thread was created with, and null is returned
     * for a null or empty list.
     */
    public Hashtable getKubePodIpDetails(ArrayList containerIds)
    {
        if(containerIds == null || containerIds.size() == 0)
            return null;
        Hashtable  containerIpMap = new Hashtable();
        
        int totalCount = containerIds.size();
        
        int numThreads = EgMainAgent.maxDockerThreads;
        
        
        
        ArrayList threadsList = new ArrayList(); // list of running threads	
        for(int i=0; i<totalCount; i++)
        {
            String repId  = (String) containerIds.get(i);
            if(repId == null) continue;
             
            // One command per container, unlike the batched inspect; the id is placed directly
            // into the command text.
            String dockerCommand = "docker exec "+repId+" hostname -i";
            String sudoCommand = "sudo" +" ";
            String cmd = sudoCommand+ dockerCommand;
            
            
            DockerContainersThread exdmnOBJ  = null;
            long allowedMaxTimeforADockerTaskToComplete = 60*6*1000 ; 
              {  
                  long currentTime = System.currentTimeMillis();
                  long deadLineTimeToCompleteThread = currentTime - allowedMaxTimeforADockerTaskToComplete ;

                  int counter =0;

                  while(threadsList.size() >= numThreads)
                  {
                    for(counter=0; counter<threadsList.size();counter++)
                    {
                        exdmnOBJ = (DockerContainersThread)threadsList.get(counter);
                        // If daemon is completed then collect output form that daemon object and free 
                        if(exdmnOBJ.isDone())
                        {
                            ArrayList arr = exdmnOBJ.getOutput();
                            // Each thread carries the id it was created with, so results match
                            // their containers even though threads finish in any order.
                            String  podId = exdmnOBJ.getContainerId();
                            if(arr != null && arr.size() > 0 && podId != null )
                            {
                                String  ipName = (String) arr.get(0);

                                // The first line is stored untrimmed, but only if its trimmed form
                                // validates as IPv4; anything else leaves the container without an
                                // entry.
                                if(ipName != null &&  IPV6Helper.validateIPV4(ipName.trim()))
                                {
                                    containerIpMap.put(podId,ipName);
                                }
                            }    
                            
                            threadsList.remove(counter);
                            --counter;  
                        }
                        else
                        {
                              {
                                  // check for time out
                                  currentTime =  System.currentTimeMillis() ;
                                  deadLineTimeToCompleteThread = currentTime - allowedMaxTimeforADockerTaskToComplete;
                                  if(exdmnOBJ.startTime < deadLineTimeToCompleteThread)
                                  {
                                      try { exdmnOBJ.interrupt();}catch(Exception e){}

                                      threadsList.remove(counter);
                                      --counter;
                                  }
                              }
                        }

                    }  // End For

                    // If no free slots are there then wait 
                    if(threadsList.size() >= numThreads)
                    {                                
                        try
                        {
                            Thread.currentThread().sleep(300);
                        }catch(Exception e){}
                    }    
                  }  //end while  - to wait if empty slot is not available.

                  //Get the free slot and assign the exec Thread to it
                  
                    exdmnOBJ = new DockerContainersThread(this,cmd,repId);
                    threadsList.add(exdmnOBJ);
                
              }  // End 
        }  // end for

        // Same drain loop as for the inspect batches, recording validated addresses as threads
        // finish.
        long allowedMaxTimeforADockerTaskToComplete = 60*6*1000 ;

        // If exec objs are still running then wait for it to complete, here we will clean up the thread objects on timeouts	
        while(threadsList.size() > 0)
        {
              long currentTime = System.currentTimeMillis();
              long deadLineTimeToCompleteThread = currentTime - allowedMaxTimeforADockerTaskToComplete ;

              for(int i =0; i<threadsList.size(); i++)
              {
                  DockerContainersThread exdmnOBJ = (DockerContainersThread) threadsList.get(i);
                  if(exdmnOBJ.isDone())
                  {
                      ArrayList arr = exdmnOBJ.getOutput();
                      String  podId = exdmnOBJ.getContainerId();
                      if(arr != null && arr.size() > 0  && podId != null)
                      {
                          String  ipName = (String) arr.get(0);

                          if(ipName != null &&  IPV6Helper.validateIPV4(ipName.trim()))
                          {
                              containerIpMap.put(podId,ipName);
                          }
                      }

                      threadsList.remove(i);
                      --i;
                  }
                  else
                  {
                              {
                                  // check for time out
                                  if(exdmnOBJ.startTime < deadLineTimeToCompleteThread)
                                  {
                                      try { exdmnOBJ.interrupt();}catch(Exception e){}
                                      
                                      threadsList.remove(i);
                                      --i;
                                  }
                              }
                  }

              } // For

              // before wait make sure NULL is not the case
              if(threadsList == null || threadsList.size() == 0)
                  break ;

              try
              {
                  Thread.currentThread().sleep(100);
              }catch(Exception e){}
            } //  while

        return containerIpMap;
    }
     
    
    /* 
     * Returns a table of the running containers, container id -vs- its details.
   */
    public Hashtable geRunningtContainerDetails()
    {
        // Returns running containers keyed by the CONTAINER ID column of sudo docker ps -a -s,
        // each with a table of Image, Command, Created, Status, Port, Names and Size. Returns null
        // when the command gives no output or any exception occurs.
        try{    
            Hashtable  containerTable = new Hashtable();
                 
            /* Execute docker ps command
             */
            
            String dockerCommand = "docker ps -a -s";
            String sudoCommand = "sudo" +" ";
            
            String cmd = sudoCommand+dockerCommand;
            ArrayList data = executeCommand(cmd);
            
            if(data == null || data.size() == 0)
            {
                System.out.println(" [DockerContainers] "+cmd+"\toutput is null so return  ");
                return null;
            }  
            int size = data.size();
            // Column start offsets, read from the header line. Every later line is cut at these
            // character positions, which relies on docker ps aligning its columns and printing
            // them in the order CONTAINER ID, IMAGE, COMMAND, CREATED, STATUS, PORTS, NAMES, SIZE.
            int containerIdIndex  = 0;
            int imageIndex = 0 ;
            int commandIndex = 0 ;
            int createdIndex = 0;
            int statusIndex = 0;
            int portIndex = 0;
            int namesIndex = 0;
            int sizeIndex = 0;
            
            
            String headerName ="" ;
            String containerId ="" ;
            String image = "";
            String command = "";
            String created = "";
            String status = "";
            String port = "";
            String names = "";
            String sizeCont = "";
            
            // Lines before the header are ignored; a later header line would reset the offsets.
            boolean isHeaderRead = false ;
            
            for(int i=0; i< size; i++)
            {
               headerName = (String)data.get(i);
               if(headerName == null) continue ;
               
               if(headerName.indexOf("CONTAINER ID") >= 0)
               {
                  containerIdIndex = headerName.indexOf("CONTAINER ID");
                  imageIndex = headerName.indexOf("IMAGE");
                  commandIndex = headerName.indexOf("COMMAND");
                  createdIndex = headerName.indexOf("CREATED");
                  statusIndex = headerName.indexOf("STATUS");
                  portIndex = headerName.indexOf("PORTS");
                  namesIndex = headerName.indexOf("NAMES");
                  sizeIndex = headerName.indexOf("SIZE");
                  isHeaderRead = true;
                  
               }
               else if(isHeaderRead)
               {
                   Hashtable containerData = new Hashtable();
                   
                   // Each field runs from its column start to one character before the next column
                   // start and is then trimmed; SIZE runs to the end of the line. A line too short
                   // for these offsets makes substring throw, and the catch below turns that into
                   // a null result for the whole listing.
                   containerId = headerName.substring(containerIdIndex,imageIndex-1);
                   containerId = containerId.trim();
                   
                   image = headerName.substring(imageIndex,commandIndex-1);
                   image = image.trim();
                   
                   command = headerName.substring(commandIndex,createdIndex-1);
                   command = command.trim();
                   
                   created = headerName.substring(createdIndex,statusIndex-1);
                   created = created.trim();
                   
                   status = headerName.substring(statusIndex,portIndex-1);
                   status = status.trim();
                   
                   port = headerName.substring(portIndex,namesIndex-1);
                   port = port.trim();
                   
                   names = headerName.substring(namesIndex,sizeIndex-1);
                   names = names.trim();
                   
                   sizeCont = headerName.substring(sizeIndex);
                   sizeCont = sizeCont.trim();
                   
                   containerData.put("Image",image);
                   containerData.put("Command",command);
                   containerData.put("Created",created);
                   containerData.put("Status",status);
                   containerData.put("Port",port);
                   containerData.put("Names",names);
                   containerData.put("Size",sizeCont);
                   // -a also lists stopped containers, so only those whose status contains "up" in
                   // any case, such as Up 3 hours, are kept.
                   if(status != null && status.toLowerCase().indexOf("up")  >= 0)
                      containerTable.put(containerId,containerData); 
               }
               
               
            } // end of for
            return containerTable;
        }catch(Exception e)
        {
            System.err.println(" [DockerContainers] Exception occured while getting containerDetails");
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Runs a command and returns its output lines. The utility's result is used only when it has
     * at least two entries, and then its first entry, itself a list, is returned; a null or empty
     * command, a shorter result or an exception gives null.
     */
    public ArrayList executeCommand(String cmd )	
    {
        if(cmd == null || cmd.length() == 0)
            return null;
		
        ArrayList  output  = null;
        
        ArrayList data = new ArrayList();
        try
        {
            data = EgUtilities.createInstance().getExecOutputLines(cmd);
            if(data != null && data.size() >= 2)
                output = (ArrayList) data.get(0);
        }catch(Exception e)
        {
            System.out.println("Exception  occured in DockerContainers while calling executeCommand "+cmd+" \tdata ="+data);
            e.printStackTrace(); 
        }
                
        return output;
    }

	/**
	 * Splits str on every occurrence of the literal delimiter, keeping empty fields and always
	 * adding the text after the last delimiter. For example, a#@##@#b gives a, empty, b, and
	 * a#@#b#@# gives a, b, empty. Returns null for a null or empty string.
	 */
	public ArrayList egTokenizer(String str, String delimiter) 
	{
			
		if(str == null || str.length() == 0)
			return null;
		
		ArrayList tokens = new ArrayList(); 
		String token = null;
		int location = 0;
		int previousIndex = 0;
		int delimLength = delimiter.length();
	
		location = str.indexOf(delimiter);
		
		while(location >= 0)
		{
			token = str.substring(previousIndex,location);
			tokens.add(token);
			// Scanning resumes after the whole delimiter, so its characters never start the next
			// token.
			previousIndex = location + delimLength;
			location  = str.indexOf(delimiter, previousIndex);		
		}	
		token = str.substring(previousIndex);
		if(token != null)
			tokens.add(token);
			
		return tokens;
        }
    
    /**
     * Finds the IPv4 address of the docker0 interface through an ip and grep pipeline, falling
     * back to 127.0.0.1. Only the first line of the first entry in the utility's result is
     * checked, and it is used only if it validates as IPv4; otherwise, and on any exception, the
     * fallback is returned.
     */
    public String getDockerHostInternalIp()
    {  
        String docHostIp ="127.0.0.1"; 
        /*
        *  Here executing a command to get the ip address of the docker0 interface and setting that ip
        */
        String str = "ip -4 addr show docker0 | grep -Po 'inet \\K[\\d.]+'";
        try
        {
            ArrayList dataAr = EgUtilities.createInstance().getCommandOutputLines(str,true, true);   
            if(dataAr != null && dataAr.size() > 0)
            {
                ArrayList data = (ArrayList) dataAr.get(0);
                if(data != null && data.size() > 0)
                {
                    String  ip = (String) data.get(0);
                    if(ip != null && ip.length() > 0 && IPV6Helper.validateIPV4(ip.trim()))
                    {
                        docHostIp  = ip;
                        System.out.println("Discovered DOCKER Internal IP Address : "+ docHostIp);
                    }    
                }    
            }    
            
        }catch(Exception e)
        {
            System.out.println("Exception occured while finding DOCKER Internal IP Address by using the command "+str);
            e.printStackTrace();
        }
        return docHostIp;					
    }
    
    
    public static void main(String args[])
    {
    }
}
