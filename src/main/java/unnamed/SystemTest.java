package unnamed;
import com.eg.EgInstallInfo;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * SystemTest.java This is the loader class for the system performance test.
 * It extends from EgTest. It uses vmstat to monitor the system.
 */

/**
 * The test delivers a system summary on performance:
 * CPU util
 * run queue
 * block queue
 * swap util .
 */

class SystemTest extends EgTest {
	/**
	 * Shared lock for the static result cache; every SystemTest instance synchronizes on this one
	 * object.
	 */
	private static String dsync = new String("trr");

	private int repeat = 2; /* number of times vmstat should be run */

	private int period; /* duration for which the agent should run */

	private double cpuUtil = 0.0; /*
	 * % of time the CPU is utilized by code. in the
	 * duration for which vmstat is called
	 */

	private double run = 0.0; /* the length of the run queue */

	private double block = 0.0; /* the length of the block queue */

	private double swap = 0.0; /* amount of swap space used */

	private double free = 0.0; /* amount of free memory available */

	private double scan = 0.0; /* number of pages scan by pagedaemon */

	private double usrCpu = 0.0; /* usr cpu utilization */

	private double sysCpu = 0.0; /* sys cpu utilization */

	private double idleCpu = 0.0; /* amount of time cpu is idle */

	/**
	 * Never assigned after this point, so the steal measure is always reported as -5.
	 */
	private double steal = -5.0; /* amount of time cpu is stolen */

	/*
	 * This is the index used for the summary of the the system agent. Need not
	 * be unique.
	 */
	private String index;

	/* indices of the measures in the result set */
	private static int cpuUtilIndex = 0;

	private static int sysCpuIndex = 1;

	private static int runIndex = 2;

	private static int blockIndex = 3;

	private static int swapIndex = 4;

	private static int freeIndex = 5;

	private static int scanIndex = 6;

	private static int stealIndex = 7;

	/* command for finding swap usage */
	private static String cmd1 = "/usr/sbin/swapinfo -tm";

	/**
	 * used for executing commands
	 */
	private EgUtilities egutil = null;

	/**
	 * cached results shared between test instances
	 */

	private static long lastCacheTime = 0;

	private static Hashtable lastResults = new Hashtable();

	public boolean isEnabledFreeMemDD = true;

	public boolean isDoneCpuDD = false;

	public boolean isDoneMemDD = false;

	/**
	 * Used to turn the vmstat free column from pages into KB.
	 */
	private int pageSize = EgInstallInfo.pageSize;

	public void stopTest() {
		// Clearing lastResults and resetting lastCacheTime together makes the next executeTest run
		// vmstat again instead of serving stale values.
		if (cacheTestResults) {
			synchronized (dsync) {
				lastResults.clear();
				lastCacheTime = 0L;
			}
		}
	}

	boolean isGlance = false;

	/**
	 * variable added for the cpu calculation
	 */
	public boolean isCpuFromIdle = false;

	public static void main(String[] args) {
		new SystemTest(args).executeTest();
	}

	/**
	 * Resets the per-run guards so that the detailed diagnosis can run once more in the next
	 * cycle.
	 */
	public void freeTest() {
		isDoneCpuDD = false;
		isDoneMemDD = false;
	}

	/**
	 * <p>
	 * Creates the system test. The arguments have to start with
	 * <b>-host "host" -duration "duration"</b>, optionally followed by
	 * <b>-enable_memory_diagnosis</b>, <b>-include_wait</b> and
	 * <b>-useGlance</b>, each with a value of True/Yes/Y to enable it.
	 */
	public SystemTest(String args[]) {

		super(args);

		// Leaves the fields unset on bad arguments, so period stays 0, index stays null and egutil
		// stays null.
		if ((args.length < 4) || !args[0].equalsIgnoreCase("-host")
				|| !args[2].equalsIgnoreCase("-duration")) {
			System.err.println("Usage: SystemTest -host <hostName> "
					+ "-duration <period> ");
			return;
		} else {
			numOutputFields = 8;

			targetHost = new String(args[1]);
			// Throws NumberFormatException if the duration is not an integer.
			period = Integer.parseInt(args[3]);

			// Look for the optional flags in the arguments.
			for (int i = 0; i < args.length; i++) {
				// The value check requires i + 1 < args.length, so a flag given as the last
				// argument is ignored.
				if (args[i].equalsIgnoreCase("-enable_memory_diagnosis")
						&& (i + 1 < args.length)) {
					String freeMemEnable = args[i + 1].trim();
					if (freeMemEnable != null
							&& (freeMemEnable.equalsIgnoreCase("True")
									|| freeMemEnable.equalsIgnoreCase("Yes") || freeMemEnable
									.equalsIgnoreCase("Y"))) {
						isEnabledFreeMemDD = true;
					} else {
						// Any value other than True/Yes/Y turns the memory diagnosis off, although
						// it is on by default.
						isEnabledFreeMemDD = false;

					}

				} else if (args[i].equalsIgnoreCase("-include_wait")
						&& (i + 1 < args.length)) {
					String cpuFromIdle = args[i + 1].trim();
					if (cpuFromIdle != null
							&& (cpuFromIdle.equalsIgnoreCase("True")
									|| cpuFromIdle.equalsIgnoreCase("Yes") || cpuFromIdle
									.equalsIgnoreCase("Y"))) {
						isCpuFromIdle = true;
					} else {

						isCpuFromIdle = false;
					}

					// for the useGlance column.
				} else if (args[i].equalsIgnoreCase("-useGlance")
						&& (i + 1 < args.length)) {
					String useGlance = args[i + 1];
					if (useGlance != null) {
						useGlance = useGlance.trim();
						// Empty, "none" and "null" leave isGlance at its default of false.
						if (useGlance.length() > 0
								&& !useGlance.equalsIgnoreCase("none")
								&& !useGlance.equalsIgnoreCase("null")) {
							if (useGlance.equalsIgnoreCase("True")
									|| useGlance.equalsIgnoreCase("Yes")
									|| useGlance.equalsIgnoreCase("Y")) {
								isGlance = true;
							}

						}
					}

				}

			}

			// The summary key is built from the site name and the separators, so every instance on
			// the same site shares one cache entry.
			index = new String(siteName + siteAndInfoSeparator
					+ infoFieldSeparator + "Summary");

			egutil = EgUtilities.createInstance();

			// run the vm stat for fixed no. of times
			RunVmstat runVmstat = new RunVmstat(repeat, period);
		}
	}

	/**
	 * reads the swap space used from the total line of swapinfo
	 */
	private double findSwapUsed() {
		// Index 0 of the result holds the stdout lines; fewer than two entries is treated as a
		// failed command.
		ArrayList output = egutil.getExecOutputLines(cmd1);
		if (output == null || output.size() < 2) {
			return -5;
		}

		ArrayList outputOneIter = (ArrayList) output.get(0);
		if (outputOneIter == null || outputOneIter.size() == 0) {
			return -5;
		}

		// Only the last line is read, which is taken as the swapinfo total row.
		String lineWithTotal = (String) outputOneIter
				.get(outputOneIter.size() - 1);

		if (lineWithTotal == null || lineWithTotal.length() == 0) {
			return -5;
		}

		StringTokenizer st = new StringTokenizer(lineWithTotal);
		if (st.countTokens() < 3) {
			return -5;
		}

		// The first two tokens are skipped; the third is read as the swap figure.
		st.nextToken(); // skip
		st.nextToken(); // skip

		String percentSwap = st.nextToken();
		// Stays -5 if the token does not parse, the same value as every other failure path here.
		double pUtil = -5;
		try {
			pUtil = Double.parseDouble(percentSwap);
		} catch (Exception e) {
		}
		return pUtil;

	}

	/**
	 * <p>
	 * This method runs vmstat and parses its output. The output of the vmstat
	 * command is stored in the instance variables of this class. They are
	 * cpuUtil, run, block, swap, free, scan, usrCpu, sysCpu, and idleCpu.
	 * <p>
	 * <code>updateAllResultSets</code> is used to update all the result sets
	 * with the gathered details. Recent results are served from a cache when
	 * caching is enabled.
	 */
	public boolean executeTest() {

		initTest();
		try {

			// from the cached results
			// but check for if donot cache results is true.
			if (cacheTestResults) {
				synchronized (dsync) {
					if (lastResults != null && lastResults.size() > 0) {
						long cacheAge = System.currentTimeMillis()
								- lastCacheTime;
						ArrayList crec = null;// for cached record
						// Cached values count only while younger than a third of minMeasurePeriod.
						// For example, with 300000 ms they are reused for up to 100000 ms.
						if (cacheAge < minMeasurePeriod / 3) {
							// return from the cache
							Hashtable cachedResults = (Hashtable) lastResults.clone();
							if (lastCacheTime != 0) {
								Enumeration en = cachedResults.keys();
								while (en.hasMoreElements()) {
									String rsname = (String) en.nextElement();
									if (rsname == null || rsname.length() == 0) {
										continue; // while loop
									}
									crec = (ArrayList) cachedResults.get(rsname);
									if (crec != null && crec.size() > 0) {
										for (int i = 0; i < crec.size(); i++) {
											Double df = (Double) crec.get(i);
											double dd = -5;
											if (df != null) {
												dd = df.doubleValue();
											}

											// also update this in the
											// cpuUtil member variable
											if (i == 0) {
												cpuUtil = dd;
											}

											addValueToResultSet(rsname, i, dd);
										} // for hold one group of rec.
									} // if there are rec in the last hold rec
									// grp
								} // for each result set
								updateAllResultSets();
								return true;
							}
						} // if should return the cached rec
					} // cache is of size > 0
				} // sync
			} // cacheTestResults

			// getting the usage of the swap space
			// which is computed separately.
			double pUtil = findSwapUsed();
			// run the Vmstat for sometime
			ArrayList output = RunVmstat.runCmd();
			if (output == null || output.size() < 2) {
				errorMsg = new String("Failed to run vmstat");
				updateAllResultSets();
				stopTest();
				return (false);
			}

			ArrayList lineList = (ArrayList) output.get(0);
			if (lineList == null || lineList.size() <= 0) {
				errorMsg = new String("Failed to run vmstat");
				updateAllResultSets();
				stopTest();
				return (false);
			}

			// parse out the stats from the last line

			String lastLine = (String) lineList.get(lineList.size() - 1);

			// The values are whitespace separated, so split on that

			StringTokenizer tk = new StringTokenizer(lastLine);
			// The array is sized before any token is consumed, because countTokens decreases as
			// tokens are read.
			String[] tempVal = new String[tk.countTokens()];

			int num = tk.countTokens();
			for (int j = 0; j < num; j++) {
				tempVal[j] = tk.nextToken();

				// Fixed column positions in the last vmstat line; a line with fewer than 18 fields
				// leaves the later measures at their previous values.
				switch (j) {
				case 0:
					run = Double.parseDouble(tempVal[j]);
					break;
				case 1:
					block = Double.parseDouble(tempVal[j]);
					break;
				case 3:
					// The swap field is divided by 256, but only pUtil is reported as the swap
					// measure.
					swap = (Double.parseDouble(tempVal[j])) / 256;
					break;
				case 4:
					// Converts pages to KB. For example, 1000 pages * 4096 / 1024 = 4000 KB.
					free = (Double.parseDouble(tempVal[j])) * pageSize / 1024.0;
					break;
				case 11:
					scan = Double.parseDouble(tempVal[j]);
					break;
				case 15:
					usrCpu = Double.parseDouble(tempVal[j]);
					break;
				case 16:
					sysCpu = Double.parseDouble(tempVal[j]);
					break;
				case 17:
					idleCpu = Double.parseDouble(tempVal[j]);
					break;
				default:
					break;
				}

			}

			// With include_wait the cpu utilization is derived from the idle
			// time, otherwise it is usr + sys.
			if (isCpuFromIdle) {
				// Caps idle at 100 so the derived utilization cannot go below 0.
				if (idleCpu > 100.0) {
					idleCpu = 100.0;
				}
				cpuUtil = 100.0 - idleCpu;
			} else {
				cpuUtil = usrCpu + sysCpu;// this is for the calulation of the
				// cpu
			}

			// usr + sys can exceed 100 through rounding in the vmstat output.
			if (cpuUtil > 100) {
				// If the value of the cpu util is greater than 100 then the
				// value should be set to 100 only.
				cpuUtil = 100.0;
			}

			// add it to the each of the result sets for the System directory
			addValueToResultSet(index, cpuUtilIndex, cpuUtil);
			addValueToResultSet(index, sysCpuIndex, sysCpu);
			addValueToResultSet(index, runIndex, run);
			addValueToResultSet(index, blockIndex, block);
			addValueToResultSet(index, swapIndex, pUtil);
			addValueToResultSet(index, freeIndex, free);
			addValueToResultSet(index, scanIndex, scan);
			addValueToResultSet(index, stealIndex, steal);

			if (cacheTestResults) {
				// add this to the hashtable.
				synchronized (dsync) {
					// Must follow the same order as the *Index constants, because the cached
					// replay adds each value by its position in this list.
					ArrayList alst = new ArrayList();
					alst.add(new Double(cpuUtil));
					alst.add(new Double(sysCpu));
					alst.add(new Double(run));
					alst.add(new Double(block));
					alst.add(new Double(pUtil));
					alst.add(new Double(free));
					alst.add(new Double(scan));
					alst.add(new Double(steal));

					lastResults.put(index, alst);
					lastCacheTime = System.currentTimeMillis();
				}
			}

			// update the values to the result sets
			updateAllResultSets();

			return true;

		} catch (Exception e) {
			// Any parse failure, such as a non-numeric vmstat token, ends up here and clears the
			// shared cache.
			errorMsg = new String("Exception in SystemTest");
			updateAllResultSets();
			stopTest();
			return (false);
		}
	}
}
