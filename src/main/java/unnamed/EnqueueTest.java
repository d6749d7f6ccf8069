/*
 * Collects enqueue statistics as one row of seven measures for a dynamic-info test.
 * debugComputeMeasures asks getSystemWideData for "Enqueue" rows, getOutput parses each row into a
 * key-to-Double table, and getValue pulls each measure out of it, using -5.0 when a key is absent.
 * The order in which values are added to oArrList fixes each measure's position. main polls three
 * times, 30 seconds apart, without adding to the engine.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EnqueueTest extends EgSapGenericTest
{
	public static final Double NaDbl = new Double(-5.0);
	
	public EnqueueTest(String[] args)
	{
		super(args);
		isNewDynamicInfoTest = true;	
		setMeasureCount(measureCount);
	}
	
	/**
	 * Seven -5.0 entries, one for each measure that debugComputeMeasures adds.
	 */
	public final static ArrayList dummyMeasList = new ArrayList();
	static
	{
		dummyMeasList.add(NaDbl);
		dummyMeasList.add(NaDbl);
		dummyMeasList.add(NaDbl);
		dummyMeasList.add(NaDbl);
		dummyMeasList.add(NaDbl);
		dummyMeasList.add(NaDbl);
		dummyMeasList.add(NaDbl);
	}

	@Override
	public void computeMeasures(Hashtable timeParamTable)
	{
		debugComputeMeasures(timeParamTable,true);
	}
	
	public void debugComputeMeasures(Hashtable timeParamTable,boolean addToEngine)
	{
		setData();
		String jcOutputCategory = "Enqueue";
		Hashtable jcOutputData = getOutput(jcOutputCategory);
		printOut("getOutput returned : "+jcOutputData);
		ArrayList oArrList = new ArrayList();
		if(jcOutputData==null||jcOutputData.size()==0)
		{
			printOut("Got no output. adding no measures for dynamic info test");
			return;
		}
		Double reqQueueLen = getValue("EnqueueFreq",jcOutputData);
		Double diffQueueLen = getValue("QueueLength",jcOutputData);
		Double ownerNamesUtil = getValue("Owner Names Actual Utilisation",jcOutputData) ;
		Double grArgUtil = getValue("Granule Arguments Actual Utilisation",jcOutputData) ;
		Double grEntryUtil = getValue("Granule Entries Actual Utilisation",jcOutputData) ;
		// No key is read for this measure, so it always reports -5.0.
		Double useCount = NaDbl;
		Double enqError =  getValue("Enqueue Request Errors",jcOutputData);
		Double dqError = getValue("Dequeue Request Errors",jcOutputData);
		Double totalError = null;
		// The total is -5.0 only when both counts are missing; otherwise a missing side counts as
		// 0, e.g. enqError 3 and dqError -5.0 give 3.
		if(enqError.doubleValue() == -5.0 && dqError.doubleValue() == -5.0)
		{
			totalError = NaDbl;
		}
		else
		{
			totalError = new Double((enqError.doubleValue() == -5.0? 0 : enqError.doubleValue())
								 + (dqError.doubleValue() == -5.0? 0 : dqError.doubleValue()));
		}
		oArrList.add(reqQueueLen);
		oArrList.add(diffQueueLen);
		oArrList.add(ownerNamesUtil);
		oArrList.add(grArgUtil);
		oArrList.add(grEntryUtil);
		oArrList.add(useCount);
		oArrList.add(totalError);
		printOut("Adding measures : "+oArrList.toString());
		// With addToEngine false, as from main, the measures are only printed.
		if(addToEngine)addNewMeasure(oArrList); 
		return;		
	}
	
	private Double getValue(String key,Hashtable hash)
	{
		Double dbl = (Double)hash.get(key);
		if(dbl==null)
		{
			dbl = new Double(-5.0);
		}
		return dbl;
	}
	
	private Hashtable getOutput(String category)
	{
		ArrayList queryOutput = getSystemWideData(category);
		printOut("Got data from base : "+queryOutput);
		Hashtable ret = new Hashtable();

		if(queryOutput != null)
		{
			for(int idx = 0 ; idx < queryOutput.size(); idx ++)
			{
				String row = (String) queryOutput.get(idx);

				if(row != null)
				{
					boolean noPut = false;
					StringTokenizer colizer = new StringTokenizer(row, "|" );
					int count = colizer.countTokens();
					// StringTokenizer merges adjacent "|" separators, so a row needs exactly three
					// non-empty fields; the first field is dropped.
					if(count == 3)
					{
						String ignore = colizer.nextToken();
						String key = colizer.nextToken();
						String valStr = colizer.nextToken();
						
						if(key == null) continue;
						// The first row for a key wins; later duplicates are ignored.
						if(ret.containsKey(key))
							noPut = true;
						if(!noPut)
						{
							Double valNum = null;
							// A value that cannot be parsed is stored as -5.0.
							try{valNum = new Double(Double.parseDouble(valStr));}
							catch (NumberFormatException nfeVal) 
							{valNum = new Double(-5.0);}
							ret.put(key, valNum);
						}
					}
				}
			}
		} else
		{
			printOut("ArrayList is null");
			// Returns null rather than an empty table; the caller treats both as no output.
			return null;
		}

		return ret;
	}
	
	
	public static void main(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equalsIgnoreCase("-password"))
			{
				args[i + 1]=EgCrypt.decrypt(args[i + 1]);
				break;
			}
		}
		
		EnqueueTest monitor = new EnqueueTest(args);
		int count=0;
		// The do-while with ++count<3 runs exactly three polls.
		do
		{
			monitor.debugComputeMeasures(new Hashtable(),false);
			try
			{Thread.sleep(30000);}
			catch(InterruptedException iex){}
		}while(++count<3);
	}

}
