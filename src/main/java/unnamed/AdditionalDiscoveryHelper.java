/*
 * Guesses whether a Linux host runs KVM (a libvirtd daemon) or Docker by running shell commands
 * through EgUtilities and reading their output. Each method returns false on a non-Linux OS and
 * reports, but does not rethrow, any exception.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class AdditionalDiscoveryHelper{
	public boolean kvmDiscovery(){
		String osName = System.getProperty("os.name").toLowerCase();
		String pid = null;
		// The grep command itself can show up in the output; the PPID and TTY test below decides
		// which lines count.
		String cmd =  "ps -aef | grep 'libvirtd -d'";
		EgUtilities utilObj = EgUtilities.createInstance();
		ArrayList doc = null;
		StringTokenizer sToken = null;
		String tsk = null;
		String tempVal = null;
		boolean found = false;
		try{
        	 if(osName.indexOf("linux")>=0){
        	 	doc = utilObj.getCommandOutputLines(cmd);
        	 	for(int i =0 ; i < doc.size();i++){
					tsk = null;
					tempVal = ((String)doc.get(i)).trim();
					sToken = new StringTokenizer(tempVal);
					int count = sToken.countTokens();
					
					// Columns follow ps -ef: UID, PID, PPID, C, STIME, TTY, TIME, CMD and its
					// argument. A line with fewer than nine tokens throws, and the catch ends the
					// loop with found as it was.
					tsk = sToken.nextToken(); //root
					pid = sToken.nextToken(); // pid
					int ppid = Integer.parseInt(sToken.nextToken()); //ppid
					tsk = sToken.nextToken(); //C
					tsk = sToken.nextToken(); //STIME
					String tty =  sToken.nextToken(); //TTY
					tsk = sToken.nextToken(); //TIME
					tsk = sToken.nextToken(); //command
					tsk = sToken.nextToken(); //command argument
					// A daemon is taken to be a process whose parent is PID 1 and which has no
					// terminal ("?").
					if (ppid == 1 && tty.trim().equals("?")) {
						found = true;
					}
					
			     }  //for
			}
		}catch(Exception e){
			System.out.println("Exception Occured in AdditionalDiscoveryHelper.kvmDiscovery():" + e.toString());
			e.printStackTrace();
		}
		 
		 return found;
     }
	 
	
	 public boolean dockerDiscovery(){
			String osName = System.getProperty("os.name").toLowerCase();
			EgUtilities util = null;
			String val = null;
			boolean found = false;
			try{
				 util = EgUtilities.createInstance();
				 ArrayList al = null;
				 String cmd = "";
				if(osName.indexOf("linux") <  0)
				return found;
				
				// Three docker locations are checked in order, and sudo is run from the same
				// directory: /usr/bin/docker leads to "/usr/bin/sudo docker info".
				File Test = new File("/usr/bin/docker");
				if(Test.exists()){
				cmd = "/usr/bin/sudo docker info";
				al = util.getCommandOutputLines(cmd);
				}else{
					Test = new File("/usr/sbin/docker");
					if(Test.exists()){
					cmd = "/usr/sbin/sudo docker info";
					al = util.getCommandOutputLines(cmd);
					}else{
					Test = new File("/bin/docker");
					if(Test.exists()){
					cmd = "/bin/sudo docker info";
					al = util.getCommandOutputLines(cmd);
					}else{
					return false;
					}
					}	
				}
				
				if(al == null || al.size() == 0)
					return false;
				
				for(int i = 0 ; i < al.size();i++){
					val = ((String)al.get(i)).trim();

					if(val == null)continue;
					// Any line mentioning "Containers:" or "Images:" is taken as a working Docker
					// daemon.
					if(val.indexOf("Containers:") >=0 || val.indexOf("Images:") >=0){
						return true;
					}
				}
			
			}catch(Exception e){
				System.out.println("Exception Occured in AdditionalDiscoveryHelper.dockerDiscovery():" + e.toString());
				e.printStackTrace();
			}
			 // found is never set in this method, so arriving here always returns false.
			 return found;
	}
}
