/*
 * Runs a set of WebServerTest instances on its own thread and forwards their results to a manager.
 * startTester builds one test per spec string through generateTest, which appends the period and
 * the resolved IP address, and then starts the thread. run repeats until updateTester returns
 * null. Each cycle executes every valid test and formats each result set as a tab-separated line.
 * It then sends the lines and sleeps for the measure period.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 *
WebServerTester extends WebAdapterTester class.
*/

public class WebServerTester extends WebAdapterTester
{
	private boolean debug = false;


/**
 *
Constructor for the WebServerTester class
Calls the constructor of WebAdapterTester class.
*/

public WebServerTester(ThreadGroup tg, String name, EgMainAgent entity,
		       String mgrIp, String mgrPortNo, Long wssport)
{
  super(tg, name, "WebServerTest", entity);
  this.mgrIp= mgrIp;
  this.mgrPortNo = mgrPortNo;
}

/**
 *
startTester creates a WebServerTest for each of the test specs
and starts the tester thread.
*/


    public void startTester(String testSpecs[], Integer measurePeriod)
    {
	this.measurePeriod = measurePeriod;

	// A spec that generateTest rejects leaves a null slot, which run skips.
	tests = new WebServerTest[testSpecs.length];

	for (int i=0; i<tests.length; i++){
	    tests[i] = generateTest(testSpecs[i]);
	}

	/* After creating all the tests, you can start the Tester thread */
	this.start();
    }


 	public EgTest generateTest(String s)
  {
   	EgTest egTest = (WebServerTest) null;

	// measurePeriod is divided by 1000 before it is passed as -period; for example, 60000 becomes
	// 60.
	String modString = s + " -period " + measurePeriod/1000;
    StringTokenizer st = new StringTokenizer(modString, " ");
    int numTokens = st.countTokens();
    // Two extra slots hold the -hostIp pair added at the end.
    String [] tokens = new String[numTokens+2];

    for (int i=0; i< numTokens; i++)
    	tokens[i] = st.nextToken();

    String port =null, host = null;
    for(int i =0; i< numTokens; i++){
    	if ( tokens[i].equals ("-port"))
    	{
      		i = i+1;
      		port = new String (tokens[i]);
      		break;
		}
    }
	// Without a port, or below without a host, the null test is returned.
	if(port == null)  /* port is not specified */
	   return (egTest);

	for(int i =0; i< numTokens; i++){
    	if ( tokens[i].equals ("-host"))
    	{
      		i = i+1;
      		host = tokens[i];
      		break;
		}
    }
	if(host == null)   /* host is not specified */
	   return (egTest);

   String hostIp;
   	// Host names are resolved here; an unresolvable name is logged and yields a null test.
   	if(!(isIpAddress(host))){
	 	try{
	  	InetAddress inetAddr = InetAddress.getByName(host);
	  	hostIp = inetAddr.getHostAddress();
	 	} catch(UnknownHostException e ) {
			logToErrorFile("ERROR",entity,host+"is not a valid"+
			" Host Name or IpAddress ");
			return (egTest);
	  	}
    } else
		hostIp = host;

    tokens[numTokens] = new String("-hostIp");

    tokens[numTokens+1] = new String(hostIp);

    egTest = new WebServerTest(tokens);
    ((WebServerTest) egTest).host = hostIp; //save the IP address for comparison.
    ((WebServerTest) egTest).port = port;
	return(egTest);
   }


 /* The tests are updated every period, run, and their results are sent to the manager. */
  public void run()
  {
    ArrayList results;
    EgResultSet aResultSet;
    int i, j;


    initializeEgTester();
    /* set a monitor period if needed */
    reinitOnMeasurePeriodChange = true;

    while (true){
        results = new ArrayList();

	    // updateTester may rebuild the test array, and a null array ends the thread.
	    tests = updateTester(tests);
        if(tests == null)
		{
		   System.out.println(entity + ": STOPPING TESTER!");
		   return;
		 }
		checkForUniqueTests(tests);
        for (i=0; i<tests.length; i++){
    		if (tests[i] == null  || !((EgTest) tests[i]).isValid)
    	    continue;

	       	if (tests[i].executeTest() == false) // just run the test
	            logToErrorFile("ERROR",entity, ((EgTest) tests[i]).errorMsg);

		   // Each result set becomes one line made of name, port, site, info, measuring host and
		   // time, followed by a value and threshold state for each metric.
		   Enumeration  e = (tests[i].results).keys();

        	while (e.hasMoreElements()){
                     String key = (String) e.nextElement();
               	 aResultSet = (EgResultSet) tests[i].results.get(key);


                /* get site and info field from index field in EgResultSet */

                String [] siteAndInfo = getSiteAndInfo(aResultSet.index);
                if (siteAndInfo == null) continue;

		        String fixedString = tests[i].reportingName + "\t" + ((EgTest) tests[i]).portNo +
                                 "\t" + siteAndInfo[0] +"\t" + siteAndInfo[1] +
                                 "\t" + tests[i].measurementHost + "\t" + tests[i].testDateAndTime;
                String  variableString = new String("");
                for(j=0; j<aResultSet.values.length; j++){
                    variableString += "\t" + aResultSet.values[j] + "\t" +
                                 aResultSet.thresholds[j].state;
		        }
                 results.add(fixedString + variableString);

	        // The same values are copied, with the other test's name and port, for each other test
	        // that is present and not valid and that isMultiPortServer links to this one.
	        for(j=0; j<tests.length; j++){
	  		   if (tests[j] == null  || ((EgTest)tests[j]).isValid  || j ==i)
	       		 continue;
			   if( (((WebServerTest) tests[j]).host == null) || (((WebServerTest) tests[j]).port==null))
	               continue;
			   if( isMultiPortServer( ((WebServerTest) tests[j]).host, ((WebServerTest) tests[j]).port, (WebAdapterTest)tests[i]) )
		           {
		       		String fString = tests[j].reportingName + "\t" + ((WebServerTest) tests[j]).port +"\t" + siteAndInfo[0] +
		                        "\t" + siteAndInfo[1] +"\t" + tests[j].measurementHost + "\t" + tests[i].testDateAndTime;
		               results.add(fString+variableString);
		            }
				}
				}
		 }

            String [] newResults = new String [results.size()];
            for (i=0; i< results.size(); i++)
            {
                String line = (String) results.get(i);
                newResults[i] =  line;
		    }
            // All lines of the cycle go out in one call, and the thread then sleeps for
            // measurePeriod.
            outputResults ( newResults ,mgrIp, mgrPortNo);
	    suspendTesterForPeriod( measurePeriod );
      }
  }

}
