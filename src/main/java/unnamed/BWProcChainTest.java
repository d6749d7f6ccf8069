package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * SAP BW process chains: for each chain with processes that ended in the last measure period
 * (RSPCPROCESSLOG's ENDTIMESTAMP, UTC, joined to the chain by the run's LOG_ID in RSPCLOGCHAIN),
 * the processes completed (STATE G) and those that ended with errors or were cancelled (R, X).
 * Descriptor: the chain's ID. The processes are the DD of BWProcChainTest_DD, one row each.
 */
public class BWProcChainTest extends AsAbapTblBase {

	// chain ID -> the DD rows (fields joined by EgTest_DD.fieldSep) of its completed processes
	public Hashtable mainDDCurrTbl = new Hashtable();
	// chain ID -> the DD rows of its processes that ended with errors or were cancelled
	public Hashtable mainDDCurrErrTbl = new Hashtable();

	public BWProcChainTest(String[] args) {
		super(args);
		setMeasureCount(2);
	}

	public void computeMeasures(Hashtable data) {
		Hashtable completed = new Hashtable();
		Hashtable failed = new Hashtable();
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
		// ENDTIMESTAMP is kept in UTC, so the window bounds are formatted in UTC whatever the
		// agent's own time zone is.
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		// The window is (now - measurePeriod, now], GT below and LE above, so a process ending
		// exactly on a bound falls in one period only; with a measurePeriod of 300000 ms it covers
		// the last 5 minutes.
		ArrayList where = new ArrayList();
		where.add("ENDTIMESTAMP GT " + utc.format(new Date(now - measurePeriod)));
		where.add("AND ENDTIMESTAMP LE " + utc.format(new Date(now)));
		ArrayList processes = getTblData("RSPCPROCESSLOG", "LOG_ID,TYPE,VARIANTE,STARTTIMESTAMP,ENDTIMESTAMP,STATE", where);

		// the chain of each run
		Hashtable chainOfRun = new Hashtable();
		where = new ArrayList();
		for (int i = 0; i < processes.size(); i++) {
			String logId = (String) ((ArrayList) processes.get(i)).get(0);
			if (!chainOfRun.containsKey(logId)) {
				// The empty value marks the run as seen, so each LOG_ID enters the OR list once; a
				// run RSPCLOGCHAIN does not return keeps "" and its processes are skipped below.
				chainOfRun.put(logId, "");
				where.add((where.isEmpty() ? "" : "OR ") + "LOG_ID = '" + logId.replace("'", "''") + "'");
			}
		}
		// RSPCLOGCHAIN is only queried when some process ended in the window.
		ArrayList runs = where.isEmpty() ? new ArrayList() : getTblData("RSPCLOGCHAIN", "CHAIN_ID,LOG_ID", where);
		for (int i = 0; i < runs.size(); i++) {
			ArrayList run = (ArrayList) runs.get(i);
			chainOfRun.put(run.get(1), run.get(0));
		}

		Hashtable chains = new Hashtable();
		for (int i = 0; i < processes.size(); i++) {
			ArrayList p = (ArrayList) processes.get(i);
			String chain = (String) chainOfRun.get(p.get(0));
			if (chain == null || chain.length() == 0)
				continue;
			// A chain is reported even when none of its processes is in G, R or X; it then gets
			// two zero counts.
			chains.put(chain, chain);
			String state = (String) p.get(5);
			// States other than G, R and X are counted in neither measure.
			Hashtable table = state.equals("G") ? completed : (state.equals("R") || state.equals("X")) ? failed : null;
			if (table == null)
				continue;
			String sep = EgTest_DD.fieldSep;
			String row = field(p.get(1)) + sep + field(p.get(2)) + sep + time(utc, (String) p.get(3)) + sep
					+ time(utc, (String) p.get(4)) + sep + (state.equals("G") ? "Completed" : state.equals("R") ? "Ended with errors" : "Cancelled")
					+ sep + field(p.get(0));
			ArrayList rows = (ArrayList) table.get(chain);
			if (rows == null) {
				rows = new ArrayList();
				table.put(chain, rows);
			}
			rows.add(row);
		}

		Enumeration e = chains.keys();
		while (e.hasMoreElements()) {
			String chain = (String) e.nextElement();
			ArrayList values = new ArrayList();
			values.add(new Double(completed.get(chain) == null ? 0 : ((ArrayList) completed.get(chain)).size()));
			values.add(new Double(failed.get(chain) == null ? 0 : ((ArrayList) failed.get(chain)).size()));
			addNewMeasure(chain, values);
		}
		// The tables are replaced only after every row is built, so the DD never sees a
		// half-filled table.
		mainDDCurrTbl = completed;
		mainDDCurrErrTbl = failed;
	}

	/** The run's DD rows are dropped once its DD is taken. */
	public void freeTest() {
		mainDDCurrTbl = new Hashtable();
		mainDDCurrErrTbl = new Hashtable();
	}

	// a DD field is never empty: the DD class's tokenizer would drop it
	private static String field(Object value) {
		// Null and blank values both become "-".
		String s = value == null ? "" : value.toString().trim();
		return s.length() == 0 ? "-" : s;
	}

	// a UTC yyyyMMddHHmmss time stamp as the agent shows dates
	private String time(SimpleDateFormat utc, String stamp) {
		try {
			return getEgDate(utc.parse(stamp).getTime());
		} catch (java.text.ParseException e) {
			return field(stamp);
		}
	}
}
