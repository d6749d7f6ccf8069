/*
 * Runs sar -u over a configured interval and reports one value parsed from the last output line.
 * When result caching is on, the raw output is kept in static fields shared by every instance in
 * the JVM and guarded by the sync lock. Later runs reuse it within a third of minMeasurePeriod,
 * and stopTest empties the cache.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class IOWaitTest extends GenericTest
{
    public EgUtilities egutil = null;
    private String cmd = "sar -u ";
    private String duration = null;
    /**
     * Shared by all instances; it is cloned on every read and write, so no caller holds the cached
     * list object itself.
     */
    public static ArrayList al_lastResults = new ArrayList();
    public static String sync = new String("trr"); //To synchronize the test running on a machine to avoid problems
    private static long lastCacheTime = 0;

    public void stopTest() 
	{
		if(cacheTestResults)
		{
			synchronized(sync)
			{
				al_lastResults.clear();
				lastCacheTime = 0;
			}
		}
	}
    public IOWaitTest(String[] abc)
    {
    	super(abc);
        egutil = EgUtilities.createInstance();
        setMeasureCount(1);
        
        
        // A missing duration defaults to 5, giving "sar -u 5 1": a single sample over that
        // interval.
        String durationValue = getValueForParam("duration");
		if(durationValue == null)
			durationValue = "5";
		cmd += durationValue + " 1";
    }

    public static void main(String[] args)
    {
        IOWaitTest t = new IOWaitTest(args);
        t.computeMeasures(new Hashtable());
    }

    public void computeMeasures(Hashtable ht)
    {   
    	ArrayList stdoutLines = null;
    	if(cacheTestResults)
    	{
	    	synchronized(sync)
			{
				if(al_lastResults != null && al_lastResults.size() > 0) 
				{
					long curTime = System.currentTimeMillis();
					// Example: with minMeasurePeriod 300000, output cached less than 100000 ms ago
					// is reused.
					if((curTime - lastCacheTime) < (minMeasurePeriod/3))
					{
						stdoutLines = (ArrayList)al_lastResults.clone();
					}
				}
			}
    	}
    	if(stdoutLines == null || stdoutLines.size() == 0)
    	{
    		stdoutLines = egutil.getExecOutputLines(cmd);
        	// Only output with at least two elements is cached, matching the check below.
        	if(cacheTestResults && stdoutLines != null && stdoutLines.size() >= 2)
        	{
        		synchronized(sync)
				{
					al_lastResults =(ArrayList) stdoutLines.clone();
					lastCacheTime = System.currentTimeMillis();
				}
        	}
    	}
        if(stdoutLines == null || stdoutLines.size() < 2)
        {
            System.out.println("Failed to run" + cmd);
            setErrorMessage("IOWaitTest: Failed to run " + cmd);
            stopTest();
            return ;
        }
        // The first element is taken as the list of output lines.
        ArrayList al_linewordLista = (ArrayList)stdoutLines.get(0);
        if(al_linewordLista == null || al_linewordLista.size() == 0)
        {
        	stopTest();
        	return;
        }
        //Take the last line of the first output list
        String oneLine = (String)al_linewordLista.get(al_linewordLista.size()-1); 
        StringTokenizer stk = new StringTokenizer(oneLine);
        // Fewer than five tokens ends the run with neither a measure nor an error message.
        if (stk.countTokens() < 5)
        {
            return;
        }
        // The first three tokens are skipped; the fourth is the reported value, or -5 if it does
        // not parse.
        stk.nextToken();
        stk.nextToken();
        stk.nextToken();
        double cpugit = -5;
        try
        {
            cpugit = Double.parseDouble(stk.nextToken());
        }
        catch(Exception e)
        {
        }
        ArrayList al_values = new ArrayList();
        al_values.add(new Double(cpugit));
        addNewMeasure(al_values);
    }

}
