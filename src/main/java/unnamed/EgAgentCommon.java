/*
 * Gathers host-level helpers on a Thread subclass: OS release detection from uname -a, discovery
 * of the host's non-loopback IP addresses, running a command and reading its output, and appending
 * to the agent error file. It also builds a digest string and a Basic authorization header, and
 * provides an interruptible wait. The wait methods share the public startWork and isInterrupted
 * flags, guarded by the syncFlag object. A wait ends early once startWork has been set to true
 * during it, and a wait that runs to its end sets startWork to true itself. executeProgram and
 * executeProgram2 behave alike, one as an instance method and one as a static method.
 */
package unnamed;
import com.eg.EgInstallInfo;
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import java.util.Base64;

public class EgAgentCommon extends Thread {
  
    public EgDateInfo dateInfo = new EgDateInfo();

    public String  entity = "AgentCommon";
    
    //agentState related vars
    public boolean startWork = true;

    public boolean isInterrupted = false;

    public Boolean syncFlag = new Boolean(true);

    /**
     * The shortest chunk, in milliseconds, that the wait methods sleep; a shorter remaining time
     * is rounded up to it.
     */
    public static long minimumSleep = 250;

    /**
     * The longest single sleep in the wait methods, fifteen times EgConfigInfo.msecPerMin; longer
     * waits are split into chunks of this size, and startWork is checked after each chunk.
     */
    public static long maxSleep = EgConfigInfo.msecPerMin * 15;

    /**
     * Starts with the same value as maxSleep; since maxSleep is public and not final, this field
     * keeps the starting value if maxSleep is changed.
     */
    public static long defaultMaxSleep = EgConfigInfo.msecPerMin * 15;

    
     /**
      * Prints the detected OS release and each address found, as a quick check of both lookups.
      */
     public static void main(String argc[]) {

        EgAgentCommon ee = new EgAgentCommon();

        System.out.println("OS " + ee.getOsOfHost());

        String[] ip = EgAgentCommon.getIpAddressesOfHost();

        for (int i = 0; i < ip.length; i++) {
            System.out.println("ip =" + ip[i]);
        }

    }
	
    public EgAgentCommon() {
        super(); //call to constructor
    }

    public EgAgentCommon(ThreadGroup g, String name) {
        super(g, name);
    }

    /**
     *  Gets the osOfHost attribute of the EgAgentCommon object
     *
     * @return The osOfHost value
     */
    public String getOsOfHost() {

        String osVer = null;
        String prog = new String("uname -a");
        StringTokenizer aTok = null;
        BufferedReader aBR = null;

        aBR = executeProgram(prog);
        if (aBR != null) {

            String aLine = "";

            try {
                // only the first line of output is examined
                if ((aLine = aBR.readLine()) != null) {
                    aTok = new StringTokenizer(aLine);

                    // The third token of the first output line is the release: 5.8 maps to "8",
                    // 5.7 to "7" and any other release to "6". With fewer than three tokens, no
                    // output, a failed start or a read error, null is returned.
                    if (aTok.countTokens() >= 3) {

                        String ignore = aTok.nextToken();

                        ignore = aTok.nextToken();
                        osVer = aTok.nextToken();
                        if (osVer.equals("5.8")) {
                            osVer = new String("8");
                        } else if (osVer.equals("5.7")) {
                            osVer = new String("7");
                        } else {
                            osVer = new String("6");
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // The reader is closed on every path where it was created; the process itself is not
        // waited for.
        try {
            if (aBR != null) {
                aBR.close();
            }
        } catch (Exception e2) {
        }

        return osVer;
    }

    /**
     *  Gets the ipAddressesOfHost attribute of the EgAgentCommon class
     *
     * @return   The ipAddressesOfHost value
     */
    public static String[] getIpAddressesOfHost() {

        // Linux's netstat -in has no address columns: there the addresses are the interfaces' own
        if (System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0) {
            // Every address of every interface is kept except loopback ones, IPv4 and IPv6 alike;
            // any exception while enumerating returns null instead of a partial list.
            ArrayList ip = new ArrayList();
            try {
                for (Enumeration nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
                    for (Enumeration as = ((NetworkInterface) nis.nextElement()).getInetAddresses(); as.hasMoreElements();) {
                        InetAddress a = (InetAddress) as.nextElement();
                        if (!a.isLoopbackAddress())
                            ip.add(a.getHostAddress());
                    }
                }
            } catch (Exception e) {
                return null;
            }
            return (String[]) ip.toArray(new String[ip.size()]);
        }
        // Other systems parse the output of netstat -in; null is returned when the command cannot
        // start or when a read or parse step throws.
        String prog = new String("netstat -in");
        BufferedReader br = EgAgentCommon.executeProgram2(prog);

        String[] ipaddr = null;

        if (br != null) {
            ArrayList ip = new ArrayList();
            String aLine = null;

            try {

                while ((aLine = br.readLine()) != null) {

                    aLine = aLine.trim();
                    StringTokenizer aTok = new StringTokenizer(aLine);

                    int tot = aTok.countTokens();

                    if (tot < 2) {
                        continue;
                    }

                    // The first two columns are skipped; the third is taken as the network column
                    // and the fourth as the address column.
                    aTok.nextToken();

                    aTok.nextToken();
                    String netowrk = aTok.nextToken();
                    String aa = aTok.nextToken();

                    // Header rows are recognised by an address column reading "address" or a
                    // network column reading "Address/Prefix", in any case.
                    if (aa.equalsIgnoreCase("address")
                        || netowrk.equalsIgnoreCase("Address/Prefix")) {
                        continue;
                    }

                    // A prefix length is cut off, so "fe80::1/64" becomes "fe80::1".
                    int ind = netowrk.indexOf("/");

                    if (ind >= 0) {
                        netowrk = netowrk.substring(0, ind);
                    }

                    if (!aa.equals("127.0.0.1") && !netowrk.equals("::1")) {
                        
                        netowrk = netowrk.trim();                  
                        
                        if (netowrk.indexOf(":") >= 0){
                            aa =netowrk.trim();
                        }
                          
                        ip.add(aa);
                        
                    }
                      
                }

                // The list is copied into an array in netstat's row order, and duplicates are
                // kept.
                ipaddr = new String[ip.size()];

                for (int i = 0; i < ipaddr.length; i++) {
                    ipaddr[i] = (String) ip.get(i);
                }

                br.close();

            } catch (Exception ee) {

                try {
                    br.close();
                } catch (Exception e2) {
                }
                return null;
            }
        }
        return ipaddr;
    }
	
    /**
     * Starts the command with Runtime.exec, which splits it on whitespace and runs no shell, so
     * pipes or quotes are passed as plain arguments. Returns a reader over standard output only,
     * or null if the start fails; standard error is never read.
     */
    public static BufferedReader executeProgram2(String theProg) {

        Runtime rt = Runtime.getRuntime();
        Process p = null;
        BufferedReader aBR = null;

        try {
            p = rt.exec(theProg);
        } catch (Exception e) {
            return null;
        }

        if (p == null) {
            return null;
        }

        aBR = new BufferedReader(new InputStreamReader(p.getInputStream()));

        return aBR;
    }


    /**
     * Instance twin of executeProgram2 with the same behaviour; getOsOfHost uses it.
     */
    public BufferedReader executeProgram(String theProg) {

        Runtime rt = Runtime.getRuntime();
        Process p = null;
        BufferedReader aBR = null;

        try {
            p = rt.exec(theProg);
        } catch (Exception e) {
            return null;
        }

        if (p == null) {
            return null;
        }

        aBR = new BufferedReader(new InputStreamReader(p.getInputStream()));

        return aBR;
    }
	
    /**
     * Appends one line of date, module, function and message to EgConfigInfo.egAgentErrorFile. It
     * is synchronized, so lines from concurrent callers on the same object do not interleave. A
     * null message writes nothing, and if the file cannot be opened a notice goes to standard
     * error.
     */
    public synchronized void logToErrorFile(String mod, String fun,
                                            String msg) {
        if (msg == null) {
            return;
        }
        String d = dateInfo.egetDate();
        // An EgConfigInfo for "agent" is created, then dropped, before the static error-file path
        // is read.
        new EgConfigInfo("agent");
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(EgConfigInfo.egAgentErrorFile,
                                                true));
        } catch (Exception ee) {
            if (pw == null) {
                System.err.println("Cannot open log file ");
                return;
            }
        }
        pw.println(new String(d + " " + mod + " " + fun + ": " + msg));
        pw.close();
    }

    /**
     * Returns the MD5 digest of str behind a fixed prefix, encoded with the default charset and
     * written as each signed byte in decimal followed by "**": digest bytes -12 and 5 give
     * "-12**5**". trim removes only whitespace, so the trailing "**" stays. If MD5 is unavailable,
     * the prefixed text itself is returned.
     */
    public String generateMD(String str) {

        String toBeEncrypted = new String("egurkha:" + str);
        byte[] bytesOfMessage = toBeEncrypted.getBytes();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println(e);
            return toBeEncrypted;
        }

        md.reset();

        md.update(bytesOfMessage);
        byte[] thedigest = md.digest();

        StringBuffer aBuf = new StringBuffer("");
        for (int i = 0; i < thedigest.length; i++) {
            aBuf.append(thedigest[i] + "**");
        }

        return (aBuf.toString()).trim();
    }

    /**
     * Sleeps for about msec milliseconds in chunks clamped between minimumSleep and maxSleep,
     * checking startWork after each chunk. Both flags are cleared under syncFlag first, so only a
     * later change to startWork ends the wait early; an interrupt just sets isInterrupted and the
     * wait goes on. For example, msec of 100 becomes one 250 ms sleep, after which remain is
     * negative and the loop ends. A wait that runs out sets startWork back to true, and msec of
     * zero or less sets it at once.
     */
    public void suspendTesterForPeriod(long msec) {

        long end = System.currentTimeMillis() + msec;
        long remain = msec;

        synchronized (syncFlag) {
            startWork = false;
            isInterrupted = false;
        }

        while (remain > 0) {

            if (remain < minimumSleep) {
                remain = minimumSleep;
            } else if (remain > maxSleep) {
                remain = maxSleep;
            }

            try {
                Thread.currentThread().sleep(remain);
            } catch (InterruptedException toIgnore) {
                synchronized (syncFlag) {
        			isInterrupted = true;
                }
            }

            if (startWork) {
                return;
            } else {
                remain = end - System.currentTimeMillis();
            }
        }
        synchronized (syncFlag) {
        	startWork=true;
        }
    }

 	/**
 	 * The same chunked wait. With newChange false, the flags are neither cleared nor set,
 	 * interrupts are ignored and startWork never ends the wait early, so it always lasts the full
 	 * period.
 	 */
 	public void suspendTesterForPeriod(long msec, boolean newChange) {

        long end = System.currentTimeMillis() + msec;
        long remain = msec;
		if(newChange){	
	        synchronized (syncFlag) {
    	        startWork = false;
        	    isInterrupted = false;
	        }
		}

        while (remain > 0) {

            if (remain < minimumSleep) {
                remain = minimumSleep;
            } else if (remain > maxSleep) {
                remain = maxSleep;
            }

            try {
                Thread.currentThread().sleep(remain);
            } catch (InterruptedException toIgnore) {
				if(newChange){
		        	synchronized (syncFlag) {
		    	        isInterrupted = true;
        			}
				}
            }

            if (newChange&&startWork) {
                return;
            } else {
                remain = end - System.currentTimeMillis();
            }
        }
		if(newChange){		
	        synchronized (syncFlag) {
			    startWork=true;
        	}
		}
    }	

    public String getHostName(){

        return EgInstallInfo.getHostName();
    
    }
    
    /**
     * Builds an HTTP Basic authorization value from uid and pwd joined by a colon, using the
     * default charset: "a" and "b" give "Basic YTpi".
     */
    public static String encode(String uid, String pwd){
        String str = uid+":"+pwd;
        String encoded = Base64.getEncoder().encodeToString(str.getBytes());
        String authHeader = "Basic "+encoded;
        return authHeader;
    }
    
}
