/*
 * Samples CPU usage with the sar command and reports one set of five values per call: user,
 * system, wait-I/O, idle and total busy percent. When outFile is set, computeMeasures() points sar
 * at a data file, at a directory's newest file, or at the newest file matching a name pattern,
 * using the two getLatestFile helpers. The date comes from the OS banner line and the values from
 * the last data line. lastLine is kept across calls so the same sample is never reported twice.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SarCpuTest extends GenericTest {


	public EgUtilities egutil = null;
	private String cmd = "sar -u ";
	private String fname;
	private String lastLine = "";


	public SarCpuTest(String args[]) {
		super(args);
		egutil =  EgUtilities.createInstance();
		// Matches the five values added at the end of computeMeasures().
		setMeasureCount(5); 

		fname = getValueForParam("outFile");
		// An outFile of "none" is treated as unset, so no -f option is added.
		if(fname != null && fname.equalsIgnoreCase("none")) {
			fname = null;
		}
		fixedTestPeriod = true;

	}

	public static void main(String args[]) {		
		SarCpuTest st = new SarCpuTest(args);
		st.computeMeasures(new Hashtable());
	}



	/**
	 * Picks the most recently modified entry of f, subdirectories included; returns "" when the
	 * listing is empty or cannot be read.
	 */
	private String getLatestFile(File f)  {
		File[] files = f.listFiles();
		if(files == null || files.length == 0) return "";
		long lastTime = -1;
		File latestFile = null;

		for(int i = 0; i < files.length; i++) {
			long ftime = files[i].lastModified();
			if(ftime > lastTime) {
				lastTime = ftime;
				latestFile = files[i];
			}
		}
		if(lastTime < 0) return "";
		return latestFile.getAbsolutePath();
	}


	@Override
	public void computeMeasures(Hashtable dynamicInfo) {
		String cmd = this.cmd;
		if(fname != null) {
			File f = new File(fname);
			String fileName = "";
			// In the third case, outFile names neither an existing file nor a directory, so it is
			// split at its last slash into a directory and a pattern. For example,
			// "/var/adm/sa/sa*" gives "/var/adm/sa" and "sa*". The path must contain a slash.
			if((new File(fname)).exists() && (new File(fname)).isDirectory()) { //is directory
				String latestFile = getLatestFile(f);
				if(latestFile == null || latestFile.length() == 0) {
					System.out.println("SarCpuTest - failed to get latest file in directory " + fname); 
					return;
				}
				cmd = cmd + " -f " + latestFile;
			} else if((new File(fname)).exists() && (new File(fname)).isFile()) { //is file
				cmd = cmd + " -f " + fname;
			}else{						 // files as sa*
				int idx = fname.lastIndexOf("/");
				String dirName = fname.substring(0,idx);
				String pattern = fname.substring(idx+1);	
				String latestFile = getLatestFile(dirName,pattern);
				if(latestFile == null || latestFile.length() == 0) {
					System.out.println("SarCpuTest - failed to get latest file in directory " + fname); 
					return;
				}
				cmd = cmd + " -f " + latestFile;
			}


		}

		System.out.println("Executing " + cmd + " SarCpuTest");
		//Execs
		ArrayList cmdList = egutil.getExecOutputLines(cmd);	
		String testDate = "";
		String testTime = null;
		double usr = -5, wio = -5, sys = -5, idle = -5;
		// The exec helper must return at least two entries; only the first, the list of output
		// lines, is read.
		if(cmdList == null || cmdList.size() < 2) {
			System.out.println("Failed to run" + cmd);
			setErrorMessage("SarCpuTest: Failed to run " + cmd);
			return;
		}

		ArrayList output = (ArrayList) cmdList.get(0);

		if(output == null || output.size() == 0) return;

		int lines = output.size();

		for(int n = 0; n < lines; n++ ) {
			String line = (String) output.get(n);
			if(line.trim().length() == 0) continue;
			if(line.startsWith("SunOS") || line.startsWith("AIX") || line.startsWith("HP-UX") || line.startsWith("Linux")){
				StringTokenizer sTokens = new StringTokenizer(line);
				while(sTokens.hasMoreTokens()){
					// The date is the last token of the banner line and is kept only if it
					// contains a slash.
					testDate =  sTokens.nextToken();
				}
				if (testDate.indexOf("/") < 0){
					testDate = "";
				}
				System.out.println("Date is " + testDate);
				break;
			}
		}




		// Walks backward so the newest sample is taken. Header, Average and banner lines are
		// skipped, and a line whose numbers fail to parse falls through to the line before it.
		for(int n = lines-1; n >= 0; n-- ) {
			String line = (String) output.get(n);
			if(line.trim().length() == 0) continue;

			if(line.startsWith("SunOS") || line.startsWith("AIX") || line.startsWith("HP-UX") || line.startsWith("Linux")){
				StringTokenizer sTokens = new StringTokenizer(line);
				while(sTokens.hasMoreTokens()){
					testDate =  sTokens.nextToken();
				}
				if (testDate.indexOf("/") < 0){
					testDate = "";
				}
				System.out.println("Date2 is " + testDate);
				continue;
			}

			// Skip header and average lines
			if(line.startsWith("Average") || line.indexOf("%usr") >= 0 ||  line.indexOf("%sys") >= 0 )  continue;
			System.out.println("CPU TEST EX - considers " + line);


			StringTokenizer tokens = new StringTokenizer(line);
			if(tokens.countTokens() >= 5) { 
				// If the newest line equals the one seen on the previous call, the values stay at
				// -5 and the check after the loop returns without a measure.
				if(!line.equals(lastLine)) {
					testTime = tokens.nextToken();
					try {
						usr =  Double.parseDouble(tokens.nextToken());
						sys =  Double.parseDouble(tokens.nextToken());
						wio =  Double.parseDouble(tokens.nextToken());
						idle =  Double.parseDouble(tokens.nextToken());


					} catch (Exception e) {
						continue;
					}
				}
				lastLine = line;
				break;
			}
		}



		// -5 means "not parsed"; nothing is reported unless at least one value was read.
		if(usr < 0 && sys < 0 && wio < 0 && idle < 0) return;

		// Set the test date and time if applicable
		if(testDate != null && testDate.length() >	 0 && testTime != null && testTime.length() > 0) {
			StringTokenizer tokens = new StringTokenizer(testDate, "/");


			// The first two fields are swapped and a two-digit third field gets the prefix "20".
			// For example, date "05/03/24" with time "10:00:00" gives "03/05/2024 10:00:00".
			if(tokens.countTokens() == 3) {
				String day = tokens.nextToken();
				String month = tokens.nextToken();
				String year = tokens.nextToken();

				if(year.length() == 2) year = "20" + year;

				testDateAndTime = month + "/" + day + "/" + year + " " + testTime; 
				System.out.println("Setting date and time of SarCpuTest to " + testDateAndTime);
			}
		}

		// Add the values to the newmeasure array
		ArrayList values = new ArrayList();
		values.add(new Double(usr));
		values.add(new Double(sys));
		values.add(new Double(wio));
		values.add(new Double(idle));
		// Total busy percentage is the complement of idle
		double total = 100 - idle;
		// Busy is 100 minus idle, capped at 100; for example, idle 12.5 gives 87.5.
		if(total > 100) total = 100;
		values.add(new Double(total));
		addNewMeasure(values);
	}
	
	
	/**
	 * Works like the single-argument version but only considers names accepted by isPatternMatch.
	 * It returns "" for a path that exists but is not a directory, or when no entry matches.
	 */
	private String getLatestFile(String dirName, String pattern) {
		File f = new File(dirName);
		if(f.exists() && f.isDirectory() == false) return "";
		File[] files = f.listFiles();
		if(files == null || files.length == 0) return "";
		long lastTime = -1;
		File latestFile = null;
		
		for(int i = 0; i < files.length; i++) {			
			if(!isPatternMatch((String) files[i].getName(), pattern))
				continue;
			long ftime = files[i].lastModified();
			if(ftime > lastTime) {
				lastTime = ftime;
				latestFile = files[i];			
			}
		}		
		if(lastTime < 0) return "";
		return latestFile.getAbsolutePath();
	}	
	
	
	
	
	
}
