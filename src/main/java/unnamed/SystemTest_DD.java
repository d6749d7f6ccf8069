package unnamed;
import com.eg.EgInstallInfo;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Detailed diagnosis for the system test: free memory and cpu utilization
 * per process.
 */
public class SystemTest_DD extends EgTest_DD {

	

	boolean uploadStatus = false;

	/**
	 * Timestamps and snapshots are static, so all DD instances share one script run per interval.
	 */
	private static long lastMemUpdateTime = 0,

	lastCpuUpdateTime = 0;

	private static ArrayList lastMemDD = new ArrayList();

	private static ArrayList lastCpuDD = new ArrayList();
	
	/**
	 * Public lock that guards the shared snapshots and their timestamps.
	 */
	public static String sync = new String("trr");
	
	//Variables for storing the information rgarding the number of the processor
	private static int numProcessors = -1;

	private static int ramSize = -1;

	private static int pageSize = EgInstallInfo.pageSize;


	public SystemTest_DD(String tableName) {
		super(tableName);
		// Detected once per JVM through the static sentinel -1.
		if (numProcessors < 0) {
			numProcessors = EgInstallInfo.numProcessors();

		}

		if (ramSize < 0) {
			ramSize = EgInstallInfo.findRamSize();
		}
	}

	public void Free_memory_dd(String site,//0
			String logIdentity,//1
			String hostName,//2
			String siteAndInfoSeparator,//3
			String TestDomain,//4
			String TestName,//5
			String description,//6
			String TestAuthor,//7
			String infoFieldSeparator,//8
			String extraInfo,//9
			EgTest test //10
			) {

					SystemTest requiredTest = (SystemTest) test;

		// test is passed to the method and cast to the concrete class
		// so that the correct values are fetched.

		if (!requiredTest.isEnabledFreeMemDD) {
			// if the free memory diagnosis is diabled then just return.
			return;
		}
		
		
		// In optimized mode the diagnosis runs once per cycle until freeTest resets isDoneMemDD;
		// description "+" marks the upload.
		if (EgMainAgent.isDDOptimized) {
			if (requiredTest.isDoneMemDD) {
				return;
			}
			description = "+";
			requiredTest.isDoneMemDD = true;
		}

		if (requiredTest.isGlance) {

			ArrayList freeMemDetails = new GetGlance()
					.glanceResultsWithTotalArgs("memory");
			// we will get the free memory table details from the get glance
			// and parse it over here.
			if (freeMemDetails == null || freeMemDetails.size() == 0) {
				return;
			}

			int freeCnt = 0;

			// Only the first 10 rows are reported.
			if (freeMemDetails.size() > 10) {
				freeCnt = 10;
			} else {
				freeCnt = freeMemDetails.size();
			}

			for (int i = 0; i < freeCnt; i++) {
				String nxtRow = (String) freeMemDetails.get(i);

				if (nxtRow == null || nxtRow.trim().length() == 0)
					continue;

				StringTokenizer dTk = new StringTokenizer(nxtRow, ";");

				// Each glance row must hold at least four ';' fields: pid, memory, priority and a
				// cpu/mem value.
				if (dTk.countTokens() < 4)
					continue;

				String processId = null;

				String value = null;

				String basePriority = null;

				String cpuMemUtil = null;

				// Parse the processId;

				String dummy = dTk.nextToken();

				if (dummy == null || dummy.trim().length() == 0)
					continue;

				processId = dummy.trim();

				// Parse the memory value.

				dummy = dTk.nextToken();

				if (dummy == null || dummy.trim().length() == 0)
					continue;

				value = dummy.trim();

				// This value is later changed to the percentage of memory
				// utilised by dividing it by the ramsize.

				dummy = dTk.nextToken();

				if (dummy == null || dummy.trim().length() == 0)
					continue;

				basePriority = dummy.trim();

				dummy = dTk.nextToken();

				if (dummy == null || dummy.trim().length() == 0)
					continue;

				cpuMemUtil = dummy.trim();

				// Since we have all the fields ready we need to just create the
				// percentage values.

				double valuekb = 0.0;
				// Now get double value from this

				try {
					valuekb = Double.parseDouble(value);

					// Processes with zero memory are left out of the output.
					if (valuekb == 0)
						continue;

					// Percentage of RAM. For example, 52428 KB * 100 / 1048576 gives about 5.
					double percVal = (valuekb * 100) / (1.0 * ramSize);

					// add the computed values to the output list.

					addLine(processId + fieldSep + round(percVal, 4) + fieldSep
							+ basePriority + fieldSep + cpuMemUtil);

				} catch (NumberFormatException n) {
					logToErrorFile("Parse Error", "Exception while parsing :"
							+ valuekb);
					continue;
				}

			} // for
		} else {
			// update the output using memlist.sh
			long timeStamp = System.currentTimeMillis();
			// if the above value is > caching interval
			// then find the free memory usages
			long value = test.minMeasurePeriod / 3;

			// The refresh interval is a third of the measure period, or 30000 ms without caching,
			// and is capped at 30000 ms.
			if (!test.cacheTestResults || value <= 0) {
				value = 30000;// default value is 30 seconds
			}

			if (value > 30000 ) {
				value = 30000; // the max value is set to 30 seconds over here.
			}

			if ((timeStamp - lastMemUpdateTime) > value) {
				// time to update free memory usages
				synchronized (sync) {
					// Checked again under the lock so that only one thread runs the script when
					// several see an old snapshot.
					if ((System.currentTimeMillis() - lastMemUpdateTime) > value) {
						// each line contains the name of the process
						// and the memory used in pages

						loadScript("memlist.sh");
						// A clone is stored so that the rewrite of output below does not change
						// the cached snapshot.
						lastMemDD = (ArrayList) output.clone();
						lastMemUpdateTime = System.currentTimeMillis();
					} else {
						output = (ArrayList) lastMemDD.clone();
					} // in side synchronized block
				}
			} else {
				synchronized (sync) {
					output = (ArrayList) lastMemDD.clone();
				}
			}

			if (output == null || output.size() == 0) {
				return;
			} else {
				ArrayList outlist = new ArrayList();
				int outSize = 0;
				if (output.size() > 10) {
					outSize = 10;
				} else {
					outSize = output.size();
				}
				for (int i = 0; i < outSize; i++) {

					String dstr = ((String) output.get(i)).trim();
					int ndx = dstr.indexOf(" ");
					if (ndx >= 0) {
						String prcname = dstr.substring(0, ndx);
						dstr = dstr.substring(ndx);
						if (dstr != null) {
							dstr = dstr.trim();
							int ndn = dstr.indexOf(" ");
							if (ndn >= 0) {
								String virtmemory = dstr.substring(0, ndn);
								dstr = dstr.substring(ndn);
								if (dstr != null) {
									dstr = dstr.trim();
									int ndj = dstr.indexOf(" ");
									if (ndj >= 0) {
										String percentMem = dstr.substring(0,
												ndj).trim();

										// Change the dtringbuffer that holds the
										// output
										dstr = dstr.substring(ndj + 1);
										dstr = dstr.trim();
										// Throws StringIndexOutOfBoundsException if resultSep is
										// missing; this is not caught here.
										String basepr = dstr.substring(0, dstr
												.indexOf(resultSep));
										basepr = basepr.trim();

										String percentValue = percentMem
												+ resultSep;
										double virtmemprm = -1;

										double virtkbram = -2;
										try {

											// pages converted to kb
											virtmemprm = (double) (Long
													.parseLong(virtmemory)
													* pageSize / 1024L);

											virtkbram = virtmemprm / ramSize * 100.0;

											outlist.add(prcname + fieldSep
													+ round(virtkbram, 4)
													+ fieldSep + basepr
													+ fieldSep + percentValue);

										} catch (NumberFormatException nF) {
											logToErrorFile(
													"Parse Error",
													"Exception while parsing :"
															+ virtmemory);
											continue;
										}

									}
								}
							}
						}
					}
				}
				output = outlist;

			}
		}

		try {
			uploadStatus = uploadResults(site, logIdentity,
					siteAndInfoSeparator, TestDomain, TestName, description,
					TestAuthor, infoFieldSeparator, extraInfo);

			if (uploadStatus) {
			}

		} catch (Exception ex) {
			logToErrorFile("Error", "Exception while uploading");
			return;
		}

	}

	/**
	 * Detailed diagnosis of the cpu utilization per process.
	 */
	public void Cpu_util_dd(String site,//0
			String logIdentity,//1
			String hostName,//2
			String siteAndInfoSeparator,//3
			String TestDomain,//4
			String TestName,//5
			String description,//6
			String TestAuthor,//7
			String infoFieldSeparator,//8
			String extraInfo,//9
			EgTest test //10
			) {

		if (EgMainAgent.isDDOptimized) {
			SystemTest requiredTest = (SystemTest) test;
			if (requiredTest.isDoneCpuDD) {
				return;
			}
			description = "+";
			requiredTest.isDoneCpuDD = true;
		}


		long timeStamp = System.currentTimeMillis();
		// if the above value is > caching interval
		// then find the cpu usages
		long diffrMeasur = test.minMeasurePeriod / 3;

		if (!test.cacheTestResults || diffrMeasur <= 0) {
			diffrMeasur = 30000;
			// default value is 30 seconds. we need to set it to this value.
		}

		if (diffrMeasur > 30000) {
			diffrMeasur = 30000; // the max value is set to 30 seconds over
			// here.
		}

		if ((timeStamp - lastCpuUpdateTime) > diffrMeasur) {
			// time to update cpu usages
			synchronized (sync) {
				if (System.currentTimeMillis() - lastCpuUpdateTime > diffrMeasur) {
					loadScript("cpulist.sh");
					lastCpuDD = (ArrayList) output.clone();
					lastCpuUpdateTime = System.currentTimeMillis();
				} else {
					output = (ArrayList) lastCpuDD.clone();
				} // inside synchronized block
			}
		} else {
			synchronized (sync) {
				output = (ArrayList) lastCpuDD.clone();
			}

		}

		if (output == null || output.size() == 0) {
			return;
		}

		ArrayList outdstr = new ArrayList();
		int ndx = 0;

		int outSize = output.size();

		// Read again on every call, unlike the one-time lookup in the constructor.
		numProcessors = EgInstallInfo.numProcessors();
		for (int i = 0; i < outSize; i++) {

			double cpuUtil = 0.0;

			String dstr = ((String) output.get(i)).trim();
			ndx = dstr.indexOf(" ");
			if (ndx >= 0) {

				String prcname = dstr.substring(0, ndx);

				dstr = dstr.substring(ndx);

				if (dstr != null) {
					dstr = dstr.trim();

					int ndn = dstr.indexOf(" ");
					if (ndn >= 0) {

						String cpuTime = dstr.substring(0, ndn);

						// Change the dstring buffer to a smaller length for
						// dividing again.
						dstr = dstr.substring(ndn);

						if (dstr != null) {
							dstr = dstr.trim();
							int ndj = dstr.indexOf(" ");
							if (ndj >= 0) {

								String percentCPU = dstr.substring(0, ndj);
								percentCPU = percentCPU.trim();

								// Change the dtringbuffer that holds the output
								dstr = dstr.substring(ndj);
								if (dstr != null) {
									dstr = dstr.trim();

									String basepr = dstr.substring(0, dstr
											.indexOf(resultSep));
									basepr = basepr.trim();

									String percentValue = percentCPU
											+ resultSep;// for having

									// divide the value by the number of
									// processors.

									try {
										if (cpuTime == null)
											continue;

										cpuUtil = Double.parseDouble(cpuTime);

										// Idle processes with zero CPU time are left out.
										if (cpuUtil == 0)
											continue;

										if (numProcessors >= 1) {
											// Spreads per-process usage over all CPUs. For
											// example, 80 on 4 processors gives 20.
											cpuUtil = cpuUtil
													/ (1.0 * numProcessors);

										}

									} catch (Exception ex) {
										ex.printStackTrace();
										// If parsing fails, the raw cpuTime is still reported
										// instead of dropping the row.
										outdstr.add(prcname + fieldSep
												+ cpuTime + fieldSep + basepr
												+ fieldSep + percentValue);

										continue;
									}

									String perc = ""
											+ round(cpuUtil, 4);

									outdstr.add(prcname + fieldSep + perc
											+ fieldSep + basepr + fieldSep
											+ percentValue);

								}
							}

						}
					}
				}
			}
		}

		output = outdstr;

		try {
			uploadStatus = uploadResults(site, logIdentity,
					siteAndInfoSeparator, TestDomain, TestName, description,
					TestAuthor, infoFieldSeparator, extraInfo);

			if (uploadStatus) {
			}

		} catch (Exception ex) {
			logToErrorFile("Error", "Exception while uploading");
			return;
		}

	}
	
	/**
	 * Formats to d decimals with half-up rounding on the magnitude. For example, round(2.34567, 2)
	 * gives "2.35". Values up to 1 after rounding print an integer part of "0".
	 */
	public String round(double value, int d) {
		String retValue = "";
		if (d <= 0) {
			int val = (int) (value + ((value > 0) ? 0.5 : -0.5));
			retValue = "" + val;
		} else {
			if (value < 0) {
				retValue += "-";
				value = -value;
			}

			double pow = 0.5 * Math.pow(10, -d);
			value += pow;
			if (value > 1) {
				pow = (int) value;
				retValue += (int) pow;
				value -= pow;
			} else {
				retValue += "0";
			}

			if (value > 0 && d > 0) {
				retValue += ".";
				// Adding 1 before scaling keeps the leading zeros of the fraction. For example,
				// 0.05 with d=2 gives 105, which becomes "05" after the first digit is dropped.
				String val = "" + (int) ((value + 1) * Math.pow(10, d));
				retValue += val.substring(1);
			}
		}
		return retValue;
	}

}
