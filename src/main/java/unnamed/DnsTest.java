package unnamed;
import com.eg.EgInstallInfo;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class DnsTest extends EgTest{

    String targetNames = null;	// target names separated by '|'
    String [] targetList;  // the list of targets (e.g. "www.google.com")
    boolean recursive = false; // do not ask for recursive service
   	/**
   	 * Spaces on both sides keep the flag separated from the port and from "+time=" in the dig
   	 * command. Replaced by a single space when recursion is requested.
   	 */
   	String recurse = ' ' + "+norecurse" + ' ';
    private static boolean isWindowsOS = false;
    private int time = 10;  // default query time (in secounds)
    private EgUtilities egutil = EgUtilities.createInstance();

    // dig reports the response code on the line with the keyword "status" and then
    // the elapsed time on the "query time" line. So the metric indices are hard coded.
    int availability;
    double responseTime;

    // Metrics that will be reported
    private static int availabilityIndex = 0; //Availability
    private static int responseTimeIndex = 1; //Response Time

    private String index;

    public static void main (String[] args) {

        //Call constructor and execute the test
        new DnsTest(args).executeTest();
    }

    public DnsTest(String [] args) {
        super(args);
        numOutputFields = 2;

        //Validate the command line and parse the parameters
        if (args.length < 2 || !args[0].equalsIgnoreCase("-host")) {
            System.err.println("Usage: DnsTest -host <serverName> -port <DNSPort> -target <targetName>");
            System.exit(-1);
        }

        targetHost = new String(args[1]);
        portNo = new String("53");	// default port

        //Iterate thru the args and look for port, targets and recursive
        if (args.length > 2) {
            // Each option that takes a value advances i past it, so the value is never read as
            // another option name.
            for (int i=2; i< args.length; i++) {
                if (args[i].equalsIgnoreCase("-port")) {
                    // A missing value ends parsing, leaving the rest of the arguments unread but
                    // construction still finishes; port and targets keep their defaults.
                    if ((++i) >= args.length) {
                        System.err.println("Usage: DnsTest -host <serverName> -port <DNSPort> -target <targetName>");
                        return;
                    }
                    portNo = new String(args[i]);

                } else if (args[i].equalsIgnoreCase("-targets")) {
                    if ((++i) >= args.length) {
                        System.err.println("Usage: DnsTest -host <serverName> -port <DNSPort> -target <targetName>");
                        return;
                    }
                    targetNames = new String(args[i]);
                }else if (args[i].equalsIgnoreCase("-recursive")) {
                    if ((++i) >= args.length) {
                        System.err.println("Usage: DnsTest -host <serverName> -port <DNSPort> -target <targetName>");
                        return;
                    }
                    // Only the exact lowercase value "true" turns recursion on; any other value
                    // keeps "+norecurse".
                    recursive = args[i].equals("true");
                }

            }//loop
        }

        //Parse into target host for multiple hosts
        if (targetNames != null) {
            // Empty pieces are skipped by StringTokenizer, so "a||b" yields two targets; an
            // all-'|' value leaves targetList null.
            StringTokenizer stg = new StringTokenizer(targetNames,"|");
            int numtg = stg.countTokens();
            if (numtg > 0) {
                targetList = new String[numtg];
                for (int i=0; i<numtg; i++) {
                    targetList[i] = stg.nextToken();
                }
            }
        }

        if(recursive)
            recurse = " ";

        // Get the OS name
        String osn = System.getProperty("os.name").toLowerCase();
        // Case is ignored, so any OS name containing "win" counts as Windows.
        if (osn.indexOf("win") >= 0)
            isWindowsOS = true;
    }

    @Override
    public boolean executeTest() {

        String LF = "\n";

        // Initialize the metrics for AGENT
        initTest();

	/* Messages that we are going to report as part of the test output,
	   for example, errors are stored in the strings defined below */

        errorMsg = "";
        String rcode = null;

        String s, s1;

        String osname = System.getProperty("os.name").toLowerCase();
        String osver = System.getProperty("java.version");
        String myProp1 = null;
        // This is a lexical string comparison, not a numeric one; e.g. "1.8.0_292" > "1.5" is
        // true.
        boolean bClient = osver.compareTo("1.5") > 0; // Use client VM on Java versions above 1.5
        System.getProperty("os.arch");

        // If version is 10+, create a NULL error file
        if (osver.compareTo("10.0") > 0){
            // Crash dumps and error files from the child JVM that runs dig are sent to the null
            // device, so repeated runs leave no files behind.
            myProp1 = "-XX:ErrorFile=/dev/null -XX:HeapDumpPath=/dev/null -XX:-CreateCoredumpOnCrash";

            // If its Windows, use the appropriate option
            if (osname.indexOf("win") >= 0)
                myProp1 = "-XX:ErrorFile=NUL -XX:HeapDumpPath=NUL -XX:-CreateCoredumpOnCrash";
            // If version is Java 1.7+, create a NULL error file
        } else if (osver.compareTo("1.7") > 0){
            myProp1 = "-XX:ErrorFile=/dev/null -XX:HeapDumpPath=/dev/null -XX:-CreateMinidumpOnCrash";

            // If its Windows, use the appropriate option
            if (osname.indexOf("win") >= 0)
                myProp1 = "-XX:ErrorFile=NUL -XX:HeapDumpPath=NUL -XX:-CreateMinidumpOnCrash";
            // If version is Java 1.6+, create a NULL error file
        } else if (osver.compareTo("1.6") > 0){
            myProp1 = "-XX:ErrorFile=/dev/null -XX:HeapDumpPath=/dev/null";

            // If its Windows, use the appropriate option
            if (osname.indexOf("win") >= 0)
                myProp1 = "-XX:ErrorFile=NUL -XX:HeapDumpPath=NUL";
        }

        // Base of the child JVM command line; the install-relative path to the JRE is prepended
        // when the full command is built.
        String command1 = "java ";
        if(myProp1 != null){
            command1 += myProp1 + " ";
        }

        //Now run dig according to the list of targets
        if (targetList != null) {
            for (int i = 0; i < targetList.length; i++) {
                // One result row per target, keyed by site name plus the target name.
                index = siteName + siteAndInfoSeparator
                        + infoFieldSeparator + targetList[i];

                // Create the command first for IP address
                String command2 = null;
                ArrayList<ArrayList> retValueH;
                ArrayList<String> headerTokens;
                ArrayList<String> statusLines;
                boolean flagHit = false;

                //If the host is identified as an IP Address
                if (isIpAddress(targetList[i])) {
                    osname = osname.trim();

                    if (osname != null && osname.length() > 0) {
                        // On AIX the "-client" option is never added, whatever the Java version.
                        if (osname.indexOf("aix") > -1)   //If running on AIX
                            command2 = new String(EgInstallInfo.getInstallDir() +
                                    "/jre/bin/" + command1 + "-cp " + EgInstallInfo.getInstallDir() +
                                    "/lib/dnsjava.jar dig @" + targetHost + " -x " + targetList[i] + " -p " +
                                    portNo + recurse + "+time=" + time + " +retry=1");
                        else if (bClient)  //If running on Java above 1.5
                            command2 = new String(EgInstallInfo.getInstallDir() +
                                    "/jre/bin/" + command1 + "-client -cp " + EgInstallInfo.getInstallDir() +
                                    "/lib/dnsjava.jar dig @" + targetHost + " -x " + targetList[i] + " -p " +
                                    portNo + recurse + "+time=" + time + " +retry=1");
                        else            //Otherwise run without the client VM option
                            command2 = new String(EgInstallInfo.getInstallDir() +
                                    "/jre/bin/" + command1 + "-cp " + EgInstallInfo.getInstallDir() +
                                    "/lib/dnsjava.jar dig @" + targetHost + " -x " + targetList[i] + " -p " +
                                    portNo + recurse + "+time=" + time + " +retry=1");
                    }

                    System.out.println("Dig === " + command2);

                    // dig runs with a 10-second timeout and one retry, so a dead server costs
                    // about that much per target.
                    retValueH = egutil.getExecOutputLines(command2) ;

                    // If for some reason it cannot be executed
                    if(retValueH == null || retValueH.size() < 2){
                        addValueToResultSet(index, availabilityIndex, -1d);
                        addValueToResultSet(index, responseTimeIndex, -1d);
                        errorMsg += "dig could not be executed for " + targetList[i] + LF;
                        continue;
                    }

                } else {
                    osname = osname.trim();
                    if (osname != null && osname.length() > 0) {
                        if (osname.indexOf("aix") > -1)   //If running on AIX
                            command2 = new String(EgInstallInfo.getInstallDir() +
                                    "/jre/bin/" + command1 + "-cp " + EgInstallInfo.getInstallDir() +
                                    "/lib/dnsjava.jar dig @" + targetHost + ' ' + targetList[i] + " -p " +
                                    portNo + recurse + "+time=" + time + " +retry=1");
                        else if (bClient)  //If running on Java above 1.5
                            command2 = new String(EgInstallInfo.getInstallDir() +
                                    "/jre/bin/" + command1 + "-client -cp " + EgInstallInfo.getInstallDir() +
                                    "/lib/dnsjava.jar dig @" + targetHost + ' ' + targetList[i] + " -p " +
                                    portNo + recurse + "+time=" + time + " +retry=1");
                        else            //Otherwise run without the client VM option
                            command2 = new String(EgInstallInfo.getInstallDir() +
                                    "/jre/bin/" + command1 + "-cp " + EgInstallInfo.getInstallDir() +
                                    "/lib/dnsjava.jar dig @" + targetHost + ' ' + targetList[i] + " -p " +
                                    portNo + recurse + "+time=" + time + " +retry=1");
                    }

                    retValueH = egutil.getExecOutputLines(command2) ;

                    // If for some reason it cannot be executed
                    if(retValueH == null || retValueH.size() < 2){
                        addValueToResultSet(index, availabilityIndex, -1d);
                        addValueToResultSet(index, responseTimeIndex, -1d);
                        errorMsg += "dig could not be executed for " + targetList[i] + LF;
                        continue;
                    }
                }

                headerTokens = retValueH.get(0);
                statusLines  = retValueH.get(1);
                flagHit = false;

                // Each target's output is scanned once; the "status" line sets availability and a
                // later "query time" line is reported only when that availability is not 0.
                if(headerTokens != null && headerTokens.size() > 0){
                    // Iterate on all the values
                    for(int j = 0, k = headerTokens.size(); j < k; j++){
                        s = headerTokens.get(j).trim();
                        // If the line has the response code
                        if (s.indexOf("status") != -1) {
                            // Splitting on ':' and ',' turns "opcode: QUERY, status: NOERROR, id:
                            // 123" into "opcode", " QUERY", " status", " NOERROR", ..., so the
                            // fourth token is the response code.
                            StringTokenizer stk = new StringTokenizer(s,":,");
                            if(stk.countTokens() >= 4){
                                stk.nextToken();    //skip opcode:
                                stk.nextToken();    //skip QUERY,
                                stk.nextToken();    //skip status:
                                rcode = stk.nextToken().trim(); //Read the return code
                                flagHit = true;

                                if (rcode.equalsIgnoreCase("NOERROR")) {
                                    availability = 100;
                                } else {
                                    availability = 0;   //DNS Server status failed
                                }
                                // Add the value to result set
                                addValueToResultSet(index, availabilityIndex, availability);
                            }

                            // If the line has the query time
                        } else if (s.toLowerCase().indexOf("query time") >= 0) {
                            // availability is a field that is not reset per target, so before any
                            // status line is seen it holds the value left by the previous target
                            // (0 on the first target).
                            if(availability != 0){
                                StringTokenizer stk = new StringTokenizer(s, ":");
                                stk.nextToken();    //skip query_time:
                                s1 = stk.nextToken();	// response time in milliseconds
                                StringTokenizer stk2 = new StringTokenizer(s1," ");
                                // Only the first word after the colon is parsed, so "Query time:
                                // 45 ms" gives 45, and 45/1000.0 = 0.045 seconds. A non-numeric
                                // value throws NumberFormatException out of executeTest.
                                int msgQryTTlive = Integer.parseInt(stk2.nextToken());
                                responseTime = msgQryTTlive/1000.0;  // convert to secs
                            } else {
                                responseTime = -1d;
                            }
                            addValueToResultSet(index, responseTimeIndex, responseTime);

                        }
                    }
                }

                    // Report -1 as the response time and 0 as the availability if no status line was found.
                    if(flagHit == false){
                        addValueToResultSet(index, responseTimeIndex, -1d);
                        addValueToResultSet(index, availabilityIndex, 0d);
                    }
            }
        }

        // Now update all the resultset to the agent
        updateAllResultSets();

        // Returns false if any target's dig could not be executed; parse results do not affect the
        // return value.
        if (errorMsg.length() == 0)
            return true;
        else
            return false;

    }

    @Override
    public boolean isIpAddress(String tgt){
        //  Tokenize it with dot delimeter
        StringTokenizer st  	= new StringTokenizer(tgt,".");
        if(st.countTokens()!=4) return false;

        int len 				= st.countTokens();
        int i=0;
        try{
            for(i=0;i<len;i++){
                int tmpVal 		= Integer.parseInt(st.nextToken());

                if(tmpVal>255 || tmpVal<0) return false;
            }

        }catch(Exception e){return false;}
        return true;
    }
}
