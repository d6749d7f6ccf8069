/*
 * Builds one web-site test per command string, each given a resolved IP address, then loops
 * forever running the valid tests, turning each result set into tab-separated lines and sending
 * them to the manager address stored at construction. Topology data from EgAgentTopoInfo decides
 * what is reported: results for sites absent from the topology are dropped, and a line is emitted
 * only when the site is listed for that server and port. The validWebSites and serverSiteMapping
 * caches hold topology lookups and are cleared whenever the topology reports an update.
 * startTester must run first, since it sets measurePeriod and fills tests before calling start().
 */
package unnamed;

import com.eg.EgAgentTopoInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class WebSiteTester extends WebAdapterTester {

    private boolean debug = false;

    public WebSiteTester(ThreadGroup group, String entity, EgMainAgent eg,
                         String mgrIp, String mgrPortNo, Long measurePeriod) {
        super(group, entity, "WebSiteTest", eg);

        this.mgrIp=mgrIp;
        this.mgrPortNo=mgrPortNo;
    }

    public void startTester(String[] testStrings, Integer measurePeriod) {
	// Must come before the loop below, because generateTest appends measurePeriod/1000 as the
	// -period argument, so 300000 becomes "-period 300".
	this.measurePeriod=measurePeriod;
	tests=new WebSiteTest[testStrings.length];
        for (int i=0 ; i<testStrings.length ; i++)
            tests[i] = generateTest(testStrings[i]);
	start();
    }

    /**
     * Caches topology lookups keyed by "server:port". NO_SITES marks a lookup that found nothing,
     * so a null answer is not fetched again.
     */
    private Hashtable serverSiteMapping=new Hashtable();
    private static final String[] NO_SITES=new String[0];
    private Hashtable validWebSites=new Hashtable();
    private EgAgentTopoInfo topoInfo = new EgAgentTopoInfo("agent");

    public EgTest generateTest(String commandLine) {
	WebSiteTest newTest=null;

        String tStr = new String(commandLine+" -period "+(measurePeriod/1000));
        StringTokenizer st = new StringTokenizer(tStr, " ");
        int numArgs = st.countTokens();
        // two extra slots for the resolved "-hostIp" argument
        String testArgs[] = new String[numArgs+2];
        for (int i=0 ; i<numArgs ; i++)
            testArgs[i]=st.nextToken();

	String portNo=null;
	for (int i=0 ; i<numArgs ; i++) {
            if (testArgs[i].equals("-port")) {
                portNo = new String(testArgs[i+1]);
                break;
            }
	}
	// A command without -port or -host gives null, which startTester stores in tests and run
	// skips.
	if (portNo == null)
	    return null;

	String hostName=null;
	for (int i=0 ; i<numArgs ; i++) {
            if (testArgs[i].equals("-host")) {
                hostName = testArgs[i+1];
                break;
            }
	}
	if (hostName == null)
	    return null;

	String hostIp=null;
	// The resolved IP, not the name, is stored as host and passed as -hostIp, so later comparisons
	// between tests use addresses.
	if (!isIpAddress(hostName)) {
	    InetAddress inetAddress=null;
	    try {
		inetAddress = InetAddress.getByName(hostName);
	    }
	    catch (UnknownHostException e) {
		logToErrorFile("ERROR",entity,hostName+" is not valid"+" Host Name or IpAddress ");
		return null;
	    }
	    hostIp = inetAddress.getHostAddress();
	}
	else
	    hostIp=hostName;
	
        testArgs[numArgs]="-hostIp";
        testArgs[numArgs+1]=hostIp;

	newTest=new WebSiteTest(testArgs);	
	// run reads host and port to pair inactive tests with the server of an active one.
	newTest.host=hostIp;
	newTest.port=portNo;

	return (EgTest) newTest;
    }

    public void run() {
	long reinitIfMoreChanges=-1;

	boolean valid=true;
	// With no sites, the loop only waits out each period and runs no tests until a topology update
	// supplies some.
	String[] webSites=topoInfo.getWebSites();
	if (webSites==null || webSites.length==0)
	    valid=false;
	Long lastMod=null;
	validWebSites=new Hashtable();
	serverSiteMapping=new Hashtable();

        initializeEgTester();
	reinitOnMeasurePeriodChange=true;
	ArrayList testIds=new ArrayList();
	ArrayList oldWebSites=new ArrayList();

	while (true) {
	    // A null result from updateTester ends the thread.
	    tests=updateTester(tests);
	    if (tests==null) {
		System.out.println(entity+": STOPPING TESTER!");
		return;
	    }
	    if (topoInfo.checkForUpdate()) {
		webSites=topoInfo.getWebSites();
		if (webSites==null || webSites.length==0)
		    valid=false;
		else
		    valid=true;
		lastMod=null;
		validWebSites=new Hashtable();
		serverSiteMapping=new Hashtable();
	    }
	    if (!valid) {
		suspendTesterForPeriod(measurePeriod);
		continue;
	    }

	    checkForUniqueTests(tests);
	    ArrayList outStrings=new ArrayList();
	    // testIds holds the distinct reportingNames of non-null tests. If that set differs from
	    // the previous cycle's, ignoring order, reread is OR-ed into each valid test's flag.
	    ArrayList testIdsBeforeMod=testIds;
	    testIds=new ArrayList();
	    for (int i=0 ; i<tests.length ; i++) {
		if (tests[i]!=null && !testIds.contains(tests[i].reportingName))
		        testIds.add(tests[i].reportingName);
	    }
	    boolean reread=false;
	    if (isDiff(testIds,testIdsBeforeMod))
		reread=true;

	    for (int i=0 ; i<tests.length ; i++) {

		if (tests[i]==null || !((EgTest) tests[i]).isValid)
		    continue;

		((WebSiteTest) tests[i]).reportingNames=testIds;
		((WebSiteTest) tests[i]).reread|=reread;

		boolean success = tests[i].executeTest();
		if (!success) {
		    logToErrorFile("ERROR",entity,((EgTest) tests[i]).errorMsg);
		}

		for (Enumeration e=tests[i].results.keys() ; e.hasMoreElements() ;) {
		    String resKey=(String) e.nextElement();
		    EgResultSet res=(EgResultSet) tests[i].results.get(resKey);
		    // Element 0 is the site name and element 1 the second output field. Results with no
		    // mapping are skipped, and results for sites not in the topology are removed from the
		    // test.
		    String[] webMapping=getSiteAndInfo(res.index);

		    if (webMapping==null || webMapping.length==0)
			continue;
		    if (!isWebSiteValid(webMapping[0])) {
			tests[i].results.remove(resKey);
			continue;
		    }
		    // Fields are name, port, site, site info, measurement host and time, then a value and
		    // threshold state for each measure, so two measures give ten fields.
		    String ostr=tests[i].reportingName+"\t"+((EgTest) tests[i]).portNo+
		      "\t"+webMapping[0]+"\t"+webMapping[1]+"\t"+
			tests[i].measurementHost+"\t"+tests[i].testDateAndTime;
		    String res_str="";
		    for (int num=0 ; num<res.values.length ; num++)
		      res_str+="\t"+res.values[num]+"\t"+res.thresholds[num].state;
		    ostr+=res_str;
		    if (isWebSiteInList(getWebSitesForServer(tests[i].reportingName+":"+((EgTest) tests[i]).portNo),webMapping[0]))
			outStrings.add(ostr);

		    // report the same results for inactive tests on other ports of the same server
		    for (int j=0 ; j<tests.length ; j++) {
			// Only tests skipped by the outer loop as invalid qualify. They reuse test i's time
			// and values under their own name and port.
			if (tests[j]==null || j==i || ((EgTest) tests[j]).isValid)
			    continue;
			if (((WebSiteTest) tests[j]).host==null || ((WebSiteTest) tests[j]).port==null)
			    continue;
			if (isMultiPortServer(((WebSiteTest) tests[j]).host,((WebSiteTest) tests[j]).port,(WebSiteTest) tests[i])) {
			    if (isWebSiteInList(getWebSitesForServer(tests[j].reportingName+":"+((WebSiteTest) tests[j]).port),webMapping[0])) {
				String ostr2=tests[j].reportingName+"\t"+((WebSiteTest) tests[j]).port+
				  "\t"+webMapping[0]+"\t"+webMapping[1]+"\t"+
				    tests[j].measurementHost+"\t"+tests[i].testDateAndTime;
				ostr2+=res_str;
				outStrings.add(ostr2);
			    }
			}
		    }
		}
	    }

	    String[] results=new String[outStrings.size()];
	    for (int i=0 ; i<outStrings.size() ; i++) {
		String resStr=(String) outStrings.get(i);
		results[i]=resStr;
	    }

	    outputResults(results,mgrIp,mgrPortNo);

	    suspendTesterForPeriod(measurePeriod);
	}
    }

    /**
     * A null list means the server has no sites, so nothing is reported for it.
     */
    private boolean isWebSiteInList(String[] list,String name) {
	if (list==null)
	    return false;
	for (int i=0 ; i<list.length ; i++)
	    if (list[i].equals(name))
		return true;
	return false;
    }

    /**
     * Only hits are cached, so a missing site is checked against the topology again on each call.
     */
    private boolean isWebSiteValid(String site) { 
	if (validWebSites.containsKey(site))
	    return true;
	String[] allSites=topoInfo.getWebSites();
	if (allSites==null || allSites.length==0)
	    return false;
	for (int i=0 ; i<allSites.length ; i++) {
	    if (allSites[i].equals(site)) {
		validWebSites.put(site,new Boolean(true));
		return true;
	    }
	}
	return false;
    }

    public String[] getWebSitesForServer(String serverAndPort) {
	if (serverSiteMapping.containsKey(serverAndPort))
	    return serverSiteMapping.get(serverAndPort)==NO_SITES ? null : (String[]) serverSiteMapping.get(serverAndPort);
	String[] sites=topoInfo.getWebSitesForServer(serverAndPort);
	serverSiteMapping.put(serverAndPort,sites==null ? NO_SITES : sites);
	return sites;
    }

    /**
     * Compares as sets. [a,b] and [b,a] give false. [a,a] and [a,b] have equal sizes, but b is
     * missing from the first, so the result is true.
     */
    private boolean isDiff(ArrayList one,ArrayList two) {
	if (one==null && two==null)
	    return false;
	if (one==null || two==null)
	    return true;
	if (one.size()!=two.size())
	    return true;
	for (int i=0 ; i<one.size() ; i++) { 
	    if (!two.contains((String) one.get(i)))
		return true;
	}
	for (int i=0 ; i<two.size() ; i++)
	    if (!one.contains((String) two.get(i)))
		return true;
	return false;
    }

}
