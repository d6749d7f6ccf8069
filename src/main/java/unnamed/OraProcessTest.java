/*
 * Counts the processes that match each configured pattern and reports three values per pattern:
 * the match count, CPU use and memory use. Each pattern gets a result set named from the site, the
 * sid and the pattern name. The constructor parses the arguments into parallel names and patterns
 * arrays. executeTest then either reads GetGlance results or runs egoraprocess_check and parses
 * its columns, summing CPU and memory per pattern before scaling by processor count and RAM size.
 * While parsing, it also fills ddProcessHash with detail lines keyed by pattern name for
 * OraProcessTest_DD to read, and freeTest swaps in an empty table between runs.
 */
package unnamed;
import com.eg.EgInstallInfo;
import com.eg.EgTesterInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class OraProcessTest extends EgTest
{
	/**
	 * Number of name:pattern entries. It sets the length of names, patterns and the three
	 * accumulator arrays, which share one index per pattern.
	 */
	private int listLength = 0;
	// count, CPU, Mem
	private double[]     cpuUtil;
	private double[]     memUtil;
	private int[]        countProcesses;
	ArrayList list = new ArrayList();
	private String[]     names ;
	private String[]     patterns ;
	/**
	 * Positions of the three outputs in each result set, matching the numOutputFields of 3 set in
	 * the constructor.
	 */
	private static int countProcessesIndex = 0;
	private static int cpuUtilIndex = 1;
	private static int memUtilIndex = 2;
	private int countProcess = 0;
	private String sidName;
	/**
	 * A value of -1 means not yet loaded. Both fields are filled once in the constructor.
	 * numProcessors is static, so every instance shares it, and it is read again at the start of
	 * each parsing run.
	 */
	private int ramSize = -1;
	private static int numProcessors = -1;
	/**
	 * Written into all three outputs of a pattern that had no matches when the test is passive.
	 */
	int defValue = 0;
    private static int pageSize=EgInstallInfo.pageSize;	
	private boolean isGlance = false;

	/**
	 * Maps a pattern name to a list of detail lines. executeTest only adds to it, so freeTest must
	 * replace it between runs.
	 */
	public Hashtable ddProcessHash = new Hashtable();
    /**
     * Static and shared by all instances. It has length zero until the constructor loads the
     * separator, and both checks below use that length as the not-yet-loaded sign.
     */
    private static String  fieldSep = new String("");
 	private static String  syncLock = new String("x");
	
	/**
	 * Only builds a test from the arguments; executeTest is not called here.
	 */
	public static void main(String[] args)
	{
		OraProcessTest test = new OraProcessTest(args);
	}

	public OraProcessTest(String[] args)
	{
		super(args);	
		numOutputFields = 3;
		
		// With fewer than eight arguments, the usage text is printed and the constructor returns
		// before the pattern arrays are built and fieldSep is loaded. Each flag below returns the
		// same way if its value is missing, except -useGlance.
		if (args.length < 8)
		{
			System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
			return;
		}
		// parse argument list
		for (int i = 0; i < args.length; i++)
		{	
			if (args[i].equalsIgnoreCase("-host"))
			{
				i++;
				if (i >= args.length) 
				{
					System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
					return;
				}
				targetHost = new String(args[i]);
			}
			else if (args[i].equalsIgnoreCase("-port"))
			{
				i++;
				if (i >= args.length) 
				{
					System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
					return;
				}
				portNo = new String(args[i]);
			}
			else if ((args[i].equalsIgnoreCase("-sid")) ||
					(args[i].equalsIgnoreCase("-info")))
			{
				i++;
				if (i >= args.length) 
				{
					System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
					return;
				}
				// -info is accepted in place of -sid, and the value goes to both sidName and sid.
				sidName = new String(args[i]);
				sid = sidName;
			}
			else if (args[i].equalsIgnoreCase("-process"))
			{
				i++;
				if (i >= args.length) 
				{
					System.err.println("Usage: OraProcessTest -host <host> -port <portNo> -sid sid -process <name:pattern> ");
					return;
				}
				// The value holds one or more name:pattern entries joined by '#'. For example
				// "a:x#b:y" adds "a:x" and "b:y" to list. Repeating -process appends further
				// entries.
				StringTokenizer st = new StringTokenizer(args[i], "#");
				int cnt = st.countTokens();
				for (int j=0; j<cnt; j++)
				{
					list.add(st.nextToken());	
				}
			}
			else if (args[i].equalsIgnoreCase("-useGlance"))
			{
				i++;
				if (i >= args.length)
				{
					continue;
				}
				// Only true, yes or y, in any case and after trimming, turns GetGlance mode on.
				// Anything else, including null or none, leaves it off.
				String passedVal = new String(args[i]);
				if (passedVal != null)
				{
					passedVal = passedVal.trim();
					if (passedVal.length() > 0 && (!passedVal.equalsIgnoreCase("null")) &&
					(!passedVal.equalsIgnoreCase("none")))
					{
						if ((passedVal.equalsIgnoreCase("true")) ||
						 (passedVal.equalsIgnoreCase("yes")) ||
						 (passedVal.equalsIgnoreCase("y")))
						  isGlance = true;
					}	
				}
			}
		}
		
		listLength = list.size();
		
		names = new String[listLength] ;
		patterns = new String[listLength] ;
		countProcesses = new int[listLength];
		cpuUtil = new double[listLength];
		memUtil = new double[listLength];
		
		for (int i = 0; i < listLength; i++)
		{
			// Each entry splits at ':' into a name and a pattern. With more than one ':', the
			// pattern keeps only the text up to the next ':'. An entry with no ':' has no second
			// token, so nextToken throws NoSuchElementException.
			StringTokenizer st = new StringTokenizer((String) list.get(i), ":");
			names[i] = new String(st.nextToken());
			patterns[i] = new String(st.nextToken());
		}
		
		if (isPassive)
		{
			defValue = -5;
		}
		else
		{
			defValue = 0; // no matching processes present
		}
		
		if (numProcessors < 0) 
			numProcessors = EgInstallInfo.numProcessors();
		if (ramSize < 0) 
			ramSize = EgInstallInfo.findRamSize();
		// Obtain field separator for use in writing cache file for data 
		// dump (dd) feature
		if (fieldSep.length() == 0)
		{	
            // protect the static field in a mt environment
			synchronized(syncLock)
			{	
				// Checked again inside the lock so that, when several instances start together,
				// only the first one loads the separator.
				if (fieldSep.length() == 0)
				{
					EgTesterInfo testerInfo = new EgTesterInfo("agent");
					fieldSep = testerInfo.getDDSeparator1();
				}
			}
		}
	}
	
	/**
	 * Resets the accumulators, runs egoraprocess_check and parses each output line. A line
	 * matching pattern i adds its CPU and memory to slot i, while a line not matching it becomes a
	 * detail line stored under names[i]. After the readers are closed, each pattern's sums are
	 * scaled and written to its result set, and updateAllResultSets publishes them. It returns
	 * false when the command or a read fails.
	 */
	public boolean executeTest()
	{
		initTest();
		
		// GetGlance mode returns its own result and never runs the command or adds to
		// ddProcessHash.
		if (isGlance)
		{
			return getResultsFromGlance();
		}
		
		// The accumulators persist between runs, so they are zeroed before summing.
		for (int i = 0; i < listLength; i++)
		{
			countProcesses[i] = 0;
			cpuUtil[i] = 0.0;
			memUtil[i] = 0.0;
		}
		
		BufferedReader[] reader = executeProgram("egoraprocess_check");
		
		// Index 1 of the returned readers supplies the lines read below; index 2 is only closed.
		if (reader == null || reader[1] == null)
		{
			updateAllResultSets();
			errorMsg = "OraProcessTest failed to execute";
			return false;
		}
		
		try
		{
			String line, USER, PID, cpu, mem, tty, stat, start, time, command;
			numProcessors = EgInstallInfo.numProcessors();
			while ((line = reader[1].readLine()) != null)
			{
				// Header lines are skipped.
				if(line.startsWith("USER"))
				{
					continue;
				}
				
				StringTokenizer st = new StringTokenizer(line);
				// With at least eight tokens, the reads below cannot run out before the command.
				// The first token is skipped, then CPU, memory, user, pid, start and time use at
				// most seven more. Lines with fewer tokens are skipped.
				if (st.countTokens() >= 8)
				{
					st.nextToken();
					cpu = new String(st.nextToken());
					mem = new String(st.nextToken());
					USER = new String(st.nextToken());
					PID = new String(st.nextToken());
					tty = "";
					stat = "";
					start = new String(st.nextToken());
					// A start value of exactly eight characters stands alone. Any other length,
					// such as a three-letter token, is joined with the next token.
					if (start.length() != 8) // start time spans two tokens
						start += " " + new String(st.nextToken());
					time = new String(st.nextToken());
					// A line with nothing after the time field has no command and is skipped.
					if (!st.hasMoreTokens())
						continue;
					command = new String(st.nextToken());
					while (st.hasMoreTokens())
						command += " " + st.nextToken();
				}
				else
				{
					continue;
				}
				
				// Each line is tested against every pattern, so one process can count toward
				// several names.
				for (int i = 0; i < listLength; i++)
				{
					double val1 = 0.0;
					double val2 = 0.0;
					double valuePcpu = 0.0;  //for DD feature
					double valuePmem = 0.0;   //for DD feature

					if (isMatch(command, patterns[i], true))
					{
						countProcesses[i]++;
						try 
						{
							// A value that does not parse leaves 0.0 and is logged, and the
							// process is still counted.
							val1 = Double.parseDouble(cpu);
						} 
						catch(Exception ex) 
						{
							errorMsg =  "OraProcessTest parsing CPU " + " pcpu is " + cpu + " line "+ line;
							logToErrorFile("ERROR",entity, errorMsg);
						}

						try 
						{
							val2 = Double.parseDouble(mem);
						} 
						catch(Exception ex) 
						{
							errorMsg =  "OraProcessTest parsing MEMORY " + " pmem is " + val2 + " line "+ line;
							logToErrorFile("ERROR",entity, errorMsg);
						}
						cpuUtil[i] += val1;
						memUtil[i] += val2;
						} //end if
					else  //for DD feature
					{
						// the DD values come from this line's own %cpu and pages, kept apart
						// from cpu and mem, which the later patterns still parse
						String ddCpu, ddMem;
						try { valuePcpu = Double.parseDouble(cpu); } catch (Exception ex) { }
						try { valuePmem = Double.parseDouble(mem); } catch (Exception ex) { }
						// Unlike the totals, these values are scaled per line. CPU 2.0 on 4
						// processors gives 0.5. 100 pages with pageSize 4096 and ramSize 8000 give
						// (100*4096/1024)/8000*100 = 5.0.
						val1 = valuePcpu/(double)numProcessors;
						val2 = (valuePmem * pageSize)/1024.0;
						val2 = (val2 / (double)ramSize) * 100.0;
						// Placeholder strings such as "?", "unknown" or "null" show as "-". A
						// value that failed to parse but is not a placeholder still shows the
						// computed 0.0.
						if( cpu==null || cpu.length()==0 || cpu.equalsIgnoreCase("null") ||  cpu.equalsIgnoreCase("unknown") || cpu.equalsIgnoreCase("?"))
						{
							ddCpu = "-";
						}
						else
						{
							ddCpu = val1 + "";
						}

						if( mem == null || mem.length()==0 || mem.equalsIgnoreCase("null") || mem.equalsIgnoreCase("unknown") || mem.equalsIgnoreCase("?"))
						{
							ddMem = "-";
						}
						else
						{
							ddMem = val2 + "";
						}
	
						// These replacements change the line's own variables, so they persist for
						// the later patterns of this line, including the command passed to
						// isMatch.
						if( USER==null || USER.length()==0 || USER.equalsIgnoreCase("null") || USER.equalsIgnoreCase("unknown") || USER.equalsIgnoreCase("?")) 
						USER = "-";
						if( PID == null || PID.length()==0 || PID.equalsIgnoreCase("null") || PID.equalsIgnoreCase("unknown") || PID.equalsIgnoreCase("?")) 
						PID = "-";
						if( start ==null || start.length()==0 || start.equalsIgnoreCase("null") || start.equalsIgnoreCase("unknown") || start.equalsIgnoreCase("?")) 
						start = "-";
						if( time ==null || time.length()==0 || time.equalsIgnoreCase("null") || time.equalsIgnoreCase("unknown") || time.equalsIgnoreCase("?")) 
						time = "-";
						if( command ==null || command.length()==0 || command.equalsIgnoreCase("null") || command.equalsIgnoreCase("unknown") || command.equalsIgnoreCase("?")) 
						command = "-";
						// Seven fields joined by fieldSep: user, pid, start, time, CPU, memory and
						// command.
						String ddLine = USER +fieldSep+  PID +fieldSep+ start+fieldSep + 
										time+fieldSep+ ddCpu + fieldSep +  ddMem+fieldSep+command;
                         
						System.out.println(entity + "ddLine::" + ddLine);
						// All three branches end with ddLine appended to the list stored under
						// names[i]. A new list is made when the name has none yet.
						if(ddProcessHash != null && ddProcessHash.size() > 0)
						{
							if(ddProcessHash.containsKey(names[i]))
							{
								ArrayList tempDDList = (ArrayList)ddProcessHash.get(names[i]);
								tempDDList.add(ddLine);
								ddProcessHash.put(names[i],tempDDList);
							}
							else
							{
								ArrayList tempDDList = new ArrayList();
								tempDDList.add(ddLine);
								ddProcessHash.put(names[i],tempDDList);
							}
						}
						else
						{
							ArrayList tempDDList = new ArrayList();
							tempDDList.add(ddLine);
							ddProcessHash.put(names[i],tempDDList);
						} 
                     } //end else for second result set 
				} // end for i < listLength
			} // end while
			
			// Closed after the last line is read; the IOException path below runs the same
			// cleanup.
			closeReader(reader[1]);
			closeReader(reader[2]);
			if (process != null)
				destroy(process);
			
			// For each pattern, a passive test with no matches gets defValue in all three outputs;
			// otherwise the totals are scaled as below.
			for (int i = 0; i < listLength; i++)
			{
				String resultSetName = siteName + siteAndInfoSeparator + sidName + infoFieldSeparator + names[i];
				if (isPassive && countProcesses[i] == 0)
				{
					addValueToResultSet(resultSetName, countProcessesIndex, defValue);
					addValueToResultSet(resultSetName, cpuUtilIndex, defValue);
					addValueToResultSet(resultSetName, memUtilIndex, defValue);
					continue;
				}
				
				// to convert memory usage from kb to mb and to percentage utilization
				memUtil[i] = memUtil[i] * pageSize;

				// Memory sums are in pages: pages times pageSize, divided by 1024, then taken as a
				// percentage of ramSize. For example, 300 pages with pageSize 4096 give 1200,
				// which is 15 percent of a ramSize of 8000.
				memUtil[i] = memUtil[i] /1024.0;
				memUtil[i] = (memUtil[i] / (double)ramSize) * 100.0;
				
				// for processes not present
				if (countProcesses[i] == 0)
				{
					// -5 marks a pattern with no matching process. Since -5 is not positive, the
					// CPU division and the memory averaging below both leave it at -5.
					cpuUtil[i] = -5;
					memUtil[i] = -5;
				}
				else              // Remove the names from the ddHash 
				{
					// A pattern that matched drops its detail lines, so ddProcessHash keeps lines
					// only for names that matched nothing in this run.
					String searchName = names[i];
					if(ddProcessHash != null && ddProcessHash.size() > 0)
						ddProcessHash.remove(searchName);
				}
				addValueToResultSet(resultSetName, countProcessesIndex, countProcesses[i]);
				// CPU is reported as the total over all matches divided by the processor count;
				// for example, 150 on 4 processors gives 37.5.
				if (cpuUtil[i] > 0)
					cpuUtil[i] = cpuUtil[i] / (double)numProcessors;
				addValueToResultSet(resultSetName, cpuUtilIndex, cpuUtil[i]);
				double tmp = memUtil[i];
				// Memory is reported as the average per matching process; for example, 30 percent
				// over 3 processes gives 10.
				if (countProcesses[i] > 0 && tmp > 0) 
					tmp /= (double)countProcesses[i];
				addValueToResultSet(resultSetName, memUtilIndex, tmp);
			}
			updateAllResultSets();
			return true;
		}
		catch (IOException e)
		{
			closeReader(reader[1]);
			closeReader(reader[2]);
			if (process != null)
				destroy(process);
			errorMsg = new String("I/O exception while executing  OraProcessTest");
			updateAllResultSets();
			return false;
		}
	} // end executeTest
		
	/**
	 * Reads per-process rows from GetGlance and sums them per pattern like executeTest. Each row
	 * has a Long at index 0, CPU and memory Doubles at 2 and 3, and a command String at 4. Memory
	 * skips the page conversion and is only divided by ramSize, and CPU is always divided by the
	 * processor count. Any exception, including a wrong element type, ends the run with false
	 * after updateAllResultSets.
	 */
	private boolean getResultsFromGlance()
	{
		try
		{
			for (int i = 0; i < listLength; i++)
			{
				countProcesses[i] = 0;
				cpuUtil[i] = 0.0;
				memUtil[i] = 0.0;
			}
			GetGlance glanceObj = new GetGlance();
			// This local list is the GetGlance output and hides the field of parsed -process
			// entries.
			ArrayList list = glanceObj.glanceResultsWithTotalArgs();
			if (list == null || list.size() == 0)
			{
				updateAllResultSets();
				errorMsg = "failed to execute glance command";
				return false;
			}
			
			int listSize = list.size();
			for (int i = 0; i < listSize; i++)
			{
				ArrayList currentList = (ArrayList) list.get(i);
				
				// Rows shorter than five entries, or with a null in any position that is read, are
				// skipped; index 1 is never read.
				if (currentList == null || currentList.size() < 5)
				{
					continue;
				}
				
				if (((Long) currentList.get(0)) == null)
				{
					continue;
				}
				
				if (((Double) currentList.get(2)) == null)
				{
					continue;
				}
				
				if (((Double) currentList.get(3)) == null)
				{
					continue;
				}
				
				if (((String) currentList.get(4)) == null)
				{
					continue;
				}
				
				double cpu = ((Double) currentList.get(2)).doubleValue();
				double mem = ((Double) currentList.get(3)).doubleValue();
				String command = (String) currentList.get(4);
				
				for (int j = 0; j < listLength; j++)
				{
					// Matching here uses isPatternMatch, while executeTest uses isMatch.
					if (isPatternMatch(command, patterns[j]))
					{
						countProcesses[j]++;
						cpuUtil[j] += cpu;
						memUtil[j] += mem;
					}
				}
			}
			
			for (int i = 0; i < listLength; i++)
			{
				// This result-set name is built the same way as in executeTest.
				String resultSetName = siteName + siteAndInfoSeparator + sidName + infoFieldSeparator + names[i];
				if (isPassive && countProcesses[i] == 0)
				{
					addValueToResultSet(resultSetName, countProcessesIndex, defValue);
					addValueToResultSet(resultSetName, cpuUtilIndex, defValue);
					addValueToResultSet(resultSetName, memUtilIndex, defValue);
					continue;
				}
				
				memUtil[i] = (memUtil[i] / (double)ramSize) * 100.0;
				addValueToResultSet(resultSetName, countProcessesIndex, countProcesses[i]);
				cpuUtil[i] = cpuUtil[i] / (double)numProcessors;
				addValueToResultSet(resultSetName, cpuUtilIndex, cpuUtil[i]);
				double tmp = memUtil[i];
				if (countProcesses[i] > 0 && tmp > 0) 
					tmp /= (double)countProcesses[i];
				addValueToResultSet(resultSetName, memUtilIndex, tmp);
			}
			updateAllResultSets();
			return true;
		}
		catch (Exception e)
		{
			if (process != null)
				destroy(process);
			
			errorMsg = new String("exception while executing the ProcessTest");
			updateAllResultSets();
			return false;
		}
	}

	/**
	 * Replacing the table drops the detail lines of the finished run, since executeTest never
	 * clears it.
	 */
	public void freeTest()
	{
		ddProcessHash = new Hashtable();
	}
	
} // end class
