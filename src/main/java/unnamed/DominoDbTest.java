/*
 * Reads Domino database cache counters over SNMP and reports three measures per run: current cache
 * entries, maximum cache entries and a hit ratio derived from hits and initial database opens. The
 * constructor reads the target from -host and the optional -port, -snmpPort and -snmpCommunity
 * flags into inherited fields. executeTest queries four OIDs through getMeasure, computes the
 * ratio and adds the values to the inherited result sets at result indexes 0 to 2. When
 * timeSinceLastTest is negative, all three are reported as -1 instead.
 */
package unnamed;

/**
 * This test measures the Domino database cache statistics using SNMP
 */
public class DominoDbTest extends EgSnmpTest
{
    // class variables
    public final static boolean verbose = false;
    
    // additional test result indexes
    private static int cacheCurrEntriesIndex = 0;
    /**
     * The three result indexes 0, 1 and 2 fill the numOutputFields = 3 slots set by the
     * constructor.
     */
    private static int cacheMaxEntriesIndex = 1;
    private static int cacheHitRatioIndex = 2;
    
    // calculated for added test result indexes
    private long cacheCurrEntries = -1;
    private double cacheHitRatio = 0.0;
    private long cacheLookups = -1;
    private long cacheMaxEntries = -1;
    /**
     * Source counters for the hit ratio; each is -1 after a failed read.
     */
    private long cacheInitialDbOpens = 0;
    private long cacheHits = 0;
    
    // calculated OIDs for added test result indexes
    private static String cacheCurrEntriesOid = ".1.3.6.1.4.1.334.72.1.1.10.15";
    
    // source OIDs for calculated values
    private static String cacheInitialDbOpensOid = ".1.3.6.1.4.1.334.72.1.1.10.18";
    private static String cacheHitsOid = ".1.3.6.1.4.1.334.72.1.1.10.17";
    private static String cacheMaxEntriesOid = ".1.3.6.1.4.1.334.72.1.1.10.20";
    
    public DominoDbTest(String[] parameters)
    {
        super(parameters);
        
        numOutputFields = 3;
        
        // parameters[0] must be -host and parameters[1] its value; otherwise usage is printed and
        // the JVM exits.
        if(parameters.length < 2 || !parameters[0].equalsIgnoreCase("-host"))
        {
            System.err.println("Usage: DominoDbTest -host <targetHost> -port <port>" +
                               "-snmpPort <snmpPort> -snmpCommunity <community>");
            System.exit(-1);
        }
        
        targetHost = new String(parameters[1]);
        
        // check if there were more parameters
        if (parameters.length > 2 ) 
        {
            // Remaining flags may come in any order, and each consumes the next argument. Unknown
            // words are skipped, and a flag with no value prints usage and returns, keeping the
            // values read so far.
            for (int i = 2; i < parameters.length; i++)
            {
                if (parameters[i].equalsIgnoreCase("-port") )
                {
                    i++;
                    if ( i >= parameters.length)
                    {
                        System.err.println("Usage: DominoDbTest -host <targetHost> -port <port>" +
                                           "-snmpPort <snmpPort> -snmpCommunity <community>");
                        return;
                    }
                    portNo = new String(parameters[i]);
                }
                else if (parameters[i].equalsIgnoreCase("-snmpPort") )
                {
                    i++;
                    if ( i >= parameters.length)
                    {
                        System.err.println("Usage: DominoDbTest -host <targetHost> -port <port>" +
                                           "-snmpPort <snmpPort> -snmpCommunity <community>");
                        return;
                    }
                    snmpPortNo = new String(parameters[i]);
                }
                else if (parameters[i].equalsIgnoreCase("-snmpCommunity") )
                {
                    i++;
                    if ( i >= parameters.length)
                    {
                        System.err.println("Usage: DominoDbTest -host <targetHost> -port <port>" +
                                           "-snmpPort <snmpPort> -snmpCommunity <community>");
                        return;
                    }
                    community = new String(parameters[i]);
                }
            }
        }
    }
    
    /**
     * Runs the test twice, five seconds apart, against fixed local settings.
     */
    public static void main(String parameters[])
    {
        // change these variable values to test locally
        String targetHost = "192.168.10.40";
        String port = "25";
        String snmpPort = "161";
        String community = "public";
        
        String [] snmpCmdParams = { "-host", targetHost, "-snmpPort", snmpPort, "-port", port, "-snmpCommunity", community };
        
        DominoDbTest testObject = new DominoDbTest(snmpCmdParams);
        
        try
        {
            int numFakeRequests = 2;
            for(int i = 0; i < numFakeRequests; i++)      
            {
                testObject.executeTest();
                Thread.sleep(5000);
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean executeTest()
    {
        initTest();
        
        // phrase account name
        String accNameWithParams = siteName + siteAndInfoSeparator + infoFieldSeparator;
        
        // request values
        cacheCurrEntries = getMeasure(cacheCurrEntriesOid);
        // Hits and initial opens feed the hit ratio: 100 * hits / opens when opens is positive,
        // 100 when opens is 0, and -1 when that read failed. For example, 45 hits over 60 opens
        // gives 75.0. A negative result, as from a failed hits read with positive opens, is then
        // forced to -1.
        cacheHits = getMeasure(cacheHitsOid);
        cacheInitialDbOpens = getMeasure(cacheInitialDbOpensOid);
        cacheMaxEntries = getMeasure(cacheMaxEntriesOid);
        
        // calculate measures
        cacheHitRatio = (cacheInitialDbOpens > 0) ? (100.0 * (1.0 * cacheHits / cacheInitialDbOpens)) : ((cacheInitialDbOpens == 0) ? 100.0 : -1.0);
        
        // perform measure validation
        cacheHitRatio = (cacheHitRatio >= 0.0) ? cacheHitRatio : -1.0;
        
        // add values to result sets
        if (timeSinceLastTest < 0) {
            // first run: add -1 values
            addValueToResultSet(accNameWithParams, cacheCurrEntriesIndex, -1.0);
            addValueToResultSet(accNameWithParams, cacheHitRatioIndex, -1.0);
            addValueToResultSet(accNameWithParams, cacheMaxEntriesIndex, -1.0);
            
            updateAllResultSets();
        }
        else {
            // otherwise add the measured values
            addValueToResultSet(accNameWithParams, cacheCurrEntriesIndex, cacheCurrEntries);
            // Measured values go out as read, so a failed SNMP read shows as -1.
            addValueToResultSet(accNameWithParams, cacheHitRatioIndex, cacheHitRatio);
            addValueToResultSet(accNameWithParams, cacheMaxEntriesIndex, cacheMaxEntries);
            
            updateAllResultSets();
        }
            
        return true;
    }

    /**
     * Queries one OID and returns its value as a long, or -1 when runSnmpCmdForOid returns false
     * or gives no value. It fills the inherited lhs and rhs arrays, and the loop leaves the last
     * rhs entry, so with several results only the last counts. A value that is not a whole number
     * makes Long.parseLong throw a NumberFormatException, which is not caught here.
     */
    private long getMeasure(String oid)
    {
        // send request
        String value = null;
        if(runSnmpCmdForOid(oid)) {
            for ( int i = 0; i < lhs.length; i++ ) {
                value = rhs[i];
            }
        }
        if (value != null) {
            return Long.parseLong(value);
        }
        else
            return -1;
    }
}
