package unnamed;

import com.eg.EgConfigInfo;
import com.eg.EgTesterInfo;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the detailed-diagnosis (DD) classes. A <Test>_DD is built with the test's name; its
 * <Measure>_dd methods collect rows with addLine (fields joined by fieldSep) and write them with
 * uploadResults as one line of <install>/agent/data/<Test>_DD, which DDDataUploader sends on.
 */
public class EgTest_DD {

	// lock objects of the DD files, by file name; shared with DDDataUploader
	public static Hashtable usedToSyncFileAccess = new Hashtable();

	// separates the fields of a row
	public static String fieldSep = new EgTesterInfo("agent").getDDSeparator1();
	// ends each row
	public static String resultSep = "~^~";
	// separates the fields of a line of the DD file
	static final String lineSep = "$&$";

	// the rows collected so far, each ending with resultSep
	public ArrayList output = new ArrayList();
	String testName;

	public EgTest_DD(String testName) {
		this.testName = testName;
	}

	public void addLine(String line) {
		addLine(line, true);
	}

	/**
	 * Adds a row; with trim, without its leading and trailing blanks.
	 */
	public void addLine(String line, boolean trim) {
		if (trim)
			line = line.trim();
		output.add(line + resultSep);
	}

	/**
	 * Appends the rows collected so far, as one line, to the test's DD file and clears them.
	 * The line is the nine fields given and the rows, joined by "$&$"; DDDataUploader takes the
	 * first (method: the test's name) as the test name and the eighth as the time
	 * (dd/MM/yyyy HH:mm:ss). False when there are no rows.
	 */
	public boolean uploadResults(String method, String measure, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime, String state) throws IOException {
		if (output == null || output.size() == 0)
			return false;
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < output.size(); i++)
			rows.append((String) output.get(i));
		// one DD record is one line of the file
		String data = rows.toString().replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
		String line = method + lineSep + measure + lineSep + reportingName + lineSep + portNo + lineSep
				+ siteName + lineSep + info + lineSep + msmtHost + lineSep + msmtTime + lineSep + state
				+ lineSep + data;

		new EgConfigInfo("agent");
		String name = this.testName + "_DD";
		// One lock object per DD file, created once under the table's lock. A new Boolean per name
		// keeps files apart; a shared Boolean.TRUE would make every file use the same lock.
		Boolean isInUse = (Boolean) usedToSyncFileAccess.get(name);
		if (isInUse == null) {
			synchronized (usedToSyncFileAccess) {
				isInUse = (Boolean) usedToSyncFileAccess.get(name);
				if (isInUse == null) {
					isInUse = new Boolean(true);
					usedToSyncFileAccess.put(name, isInUse);
				}
			}
		}
		// Writers of the same file, and DDDataUploader, take this lock so lines are never
		// interleaved or read half-written.
		synchronized (isInUse) {
			FileWriter fw = new FileWriter(EgConfigInfo.egAgentDataDir + name, true);
			try {
				fw.write(line + "\n");
			} finally {
				fw.close();
			}
		}
		// Cleared only after the write. If it throws IOException, the rows are kept for the next
		// call.
		output = new ArrayList();
		return true;
	}

	/**
	 * Runs the agent script (found on the PATH) and takes its output lines as the rows.
	 */
	public void loadScript(String script) {
		output = new ArrayList();
		try {
			Process p = Runtime.getRuntime().exec(script);
			final InputStream err = p.getErrorStream();
			// stderr is drained on its own daemon thread, so a script that writes a lot of it
			// cannot block while stdout is being read.
			Thread drain = new Thread() {
				public void run() {
					byte[] buf = new byte[4096];
					try {
						while (err.read(buf) != -1)
							;
					} catch (IOException e) {
					} finally {
						try {
							err.close();
						} catch (IOException e) {
						}
					}
				}
			};
			drain.setDaemon(true);
			drain.start();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				// Blank lines give no row; addLine trims the others.
				if (line.trim().length() > 0)
					addLine(line);
			}
			br.close();
			// Waits only after stdout has reached its end. On an exception, the rows read so far
			// remain in output.
			p.waitFor();
		} catch (Exception e) {
			logToErrorFile("Error", "Cannot run " + script + ": " + e);
		}
	}

	public void logToErrorFile(String level, String msg) {
		EgTest.writeErrorLog(level, testName + "_DD", msg);
	}

	public void logToErrorFile(String level, String where, String msg) {
		EgTest.writeErrorLog(level, where, msg);
	}
}
