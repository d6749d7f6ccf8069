package unnamed;

import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Reads the processes of the host from HP GlancePlus (HP-UX), running glance in adviser mode
 * for one interval with a syntax file that prints one ';'-separated line per process.
 */
public class GetGlance {

	static String glance = "/opt/perf/bin/glance";

	public GetGlance() {
	}

	/**
	 * One row per process: [Long pid, String name, Double cpu %, Double resident memory (KB),
	 * String command line]; null when glance cannot be run.
	 */
	public ArrayList glanceResultsWithTotalArgs() {
		// The command line comes last because it may itself contain ';'.
		ArrayList lines = run("PROCESS LOOP { PRINT PROC_PROC_ID|0, \";\", PROC_PROC_NAME, \";\", "
				+ "PROC_CPU_TOTAL_UTIL|0|2, \";\", PROC_MEM_RES|0, \";\", PROC_PROC_CMD }");
		if (lines == null)
			return null;
		ArrayList rows = new ArrayList();
		for (int i = 0; i < lines.size(); i++) {
			StringTokenizer st = new StringTokenizer((String) lines.get(i), ";");
			// Lines with fewer than five fields, such as blank or header lines, are skipped.
			if (st.countTokens() < 5)
				continue;
			// A line whose pid, cpu or memory is not a number is dropped.
			try {
				ArrayList row = new ArrayList();
				row.add(new Long(st.nextToken().trim()));
				row.add(st.nextToken().trim());
				row.add(new Double(st.nextToken().trim()));
				row.add(new Double(st.nextToken().trim()));
				String cmd = st.nextToken().trim();
				// StringTokenizer merges consecutive ';', so "a;;b" in a command line comes back
				// as "a;b".
				while (st.hasMoreTokens())
					cmd += ";" + st.nextToken();
				row.add(cmd);
				rows.add(row);
			} catch (NumberFormatException e) {
			}
		}
		return rows;
	}

	/**
	 * With "memory": one String per process, "pid;resident memory (KB);priority;memory %",
	 * the largest first; else "pid;cpu %;priority;cpu %" rows, the busiest first. Null when glance
	 * cannot be run.
	 */
	public ArrayList glanceResultsWithTotalArgs(String type) {
		boolean memory = "memory".equalsIgnoreCase(type);
		ArrayList lines = run("PROCESS LOOP { PRINT PROC_PROC_ID|0, \";\", "
				+ (memory ? "PROC_MEM_RES|0" : "PROC_CPU_TOTAL_UTIL|0|2") + ", \";\", PROC_PRI|0, \";\", "
				+ (memory ? "PROC_MEM_RES_PCT|0|2" : "PROC_CPU_TOTAL_UTIL|0|2") + " }");
		if (lines == null)
			return null;
		ArrayList rows = new ArrayList();
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.get(i)).trim();
			if (new StringTokenizer(line, ";").countTokens() >= 4)
				rows.add(line);
		}
		// largest second field first
		for (int i = 1; i < rows.size(); i++) {
			// Insertion sort: rows with equal values keep glance's order.
			for (int j = i; j > 0 && field(rows.get(j)) > field(rows.get(j - 1)); j--) {
				Object t = rows.get(j);
				rows.set(j, rows.get(j - 1));
				rows.set(j - 1, t);
			}
		}
		return rows;
	}

	private static double field(Object row) {
		try {
			StringTokenizer st = new StringTokenizer((String) row, ";");
			st.nextToken();
			return Double.parseDouble(st.nextToken().trim());
		} catch (Exception e) {
			// A second field that cannot be parsed counts as 0 and sorts after every positive
			// value.
			return 0;
		}
	}

	/**
	 * The output lines of one glance interval with the given adviser syntax; null on failure.
	 */
	private ArrayList run(String syntax) {
		File f = null;
		try {
			f = File.createTempFile("glance", ".syntax");
			FileWriter w = new FileWriter(f);
			w.write(syntax + "\n");
			w.close();
			ArrayList out = EgUtilities.createInstance().getExecOutputLines(
					glance + " -adviser_only -syntax " + f.getPath() + " -j 1 -iterations 1");
			// Only the first list of exec output lines is read. No lines counts as a failure.
			if (out == null || ((ArrayList) out.get(0)).size() == 0)
				return null;
			return (ArrayList) out.get(0);
		} catch (Exception e) {
			EgTest.writeErrorLog("ERROR", "GetGlance", "Cannot run glance: " + e);
			return null;
		} finally {
			// The syntax file is removed on every path, including failure.
			if (f != null)
				f.delete();
		}
	}
}
