package unnamed;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Base of the SAP ABAP tests that read the SAP tables through SAP JCo 3 (RFC_READ_TABLE), with the
 * server's time, time zone and number of CPUs, the texts of transaction codes and the helpers the
 * tests share (rounding, the top rows of a drill-down).
 */
public class AsAbapTblJco3Base extends AsAbapJco3Base {

	// thisServer -> Integer: the number of CPUs of the server (1 when it cannot be read)
	public static Hashtable ht_NumCPUs = new Hashtable();
	// transaction code -> "CODE - text" (or the bare code when it has no text)
	public static Hashtable ht_TCodeMap = new Hashtable();
	public static final Object TCodeMapSync = new Object();
	// the "not available" value of a measure
	public static final Double NaDbl = new Double(-5);

	public AsAbapTblJco3Base(String[] args) {
		super(args);
		// Locking the shared table makes each server's CPUs read once, even when several tests are
		// built at once.
		synchronized (ht_NumCPUs) {
			if (ht_NumCPUs.get(thisServer) == null)
				ht_NumCPUs.put(thisServer, new Integer(readNumCPUs()));
		}
	}

	/** The number of CPUs of the server (GET_CPU_ALL: one row per CPU); 1 when unknown. */
	int readNumCPUs() {
		JCoFunction function = getFunction("GET_CPU_ALL");
		if (function == null)
			return 1;
		try {
			executeFunction(function, false);
		} catch (JCoException e) {
			printOut("Cannot read the CPUs of " + thisServer + ": " + e);
			return 1;
		}
		// Each row of TF_CPU_ALL is one CPU.
		int cpus = function.getTableParameterList().getTable("TF_CPU_ALL").getNumRows();
		// Zero rows count as one CPU.
		return cpus > 0 ? cpus : 1;
	}

	/**
	 * The rows of the table that match the where parts (Open SQL text, one RFC_READ_TABLE option
	 * line each), each row a list of the fields (comma-separated) as trimmed text; empty when the
	 * table cannot be read.
	 */
	public ArrayList getTblData(String table, String fields, ArrayList whereParts) {
		ArrayList rows = new ArrayList();
		JCoFunction function = getFunction("RFC_READ_TABLE");
		if (function == null)
			return rows;
		function.getImportParameterList().setValue("QUERY_TABLE", table);
		// With an empty delimiter, each DATA row is one fixed-width string, cut apart by OFFSET
		// and LENGTH below.
		function.getImportParameterList().setValue("DELIMITER", "");
		JCoTable fieldsTbl = function.getTableParameterList().getTable("FIELDS");
		// StringTokenizer skips empty tokens, so "A,,B" asks for A and B.
		StringTokenizer st = new StringTokenizer(fields, ",");
		while (st.hasMoreTokens()) {
			fieldsTbl.appendRow();
			fieldsTbl.setValue("FIELDNAME", st.nextToken().trim());
		}
		JCoTable options = function.getTableParameterList().getTable("OPTIONS");
		// Null or empty whereParts sends no options, so the whole table is read.
		for (int i = 0; whereParts != null && i < whereParts.size(); i++) {
			options.appendRow();
			options.setValue("TEXT", (String) whereParts.get(i));
		}
		try {
			executeFunction(function, false);
		} catch (JCoException e) {
			printOut("Cannot read " + table + " of " + thisServer + ": " + e);
			logToErrorFile("ERROR", entity + " : " + reportingName, "Cannot read " + table + " of " + thisServer + ": " + e);
			return rows;
		}
		// where each field lies in a DATA row
		JCoTable out = function.getTableParameterList().getTable("FIELDS");
		// RFC_READ_TABLE fills in OFFSET and LENGTH for each field that was sent.
		int[] offsets = new int[out.getNumRows()];
		int[] lengths = new int[out.getNumRows()];
		for (int i = 0; i < offsets.length; i++) {
			out.setRow(i);
			offsets[i] = Integer.parseInt(out.getString("OFFSET").trim());
			lengths[i] = Integer.parseInt(out.getString("LENGTH").trim());
		}
		JCoTable data = function.getTableParameterList().getTable("DATA");
		for (int i = 0; i < data.getNumRows(); i++) {
			data.setRow(i);
			String wa = data.getString("WA");
			ArrayList row = new ArrayList();
			for (int j = 0; j < offsets.length; j++) {
				// WA can be shorter than the last field's end, so both ends are clipped. With
				// offset 10, length 5 and a 12-character WA, the field is characters 10 to 11, and
				// a field wholly past the end gives "".
				int from = Math.min(offsets[j], wa.length());
				row.add(wa.substring(from, Math.min(offsets[j] + lengths[j], wa.length())).trim());
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The server's date and time now, [yyyyMMdd, HHmmss] (MSS_GET_SY_DATE_TIME); null when they
	 * cannot be read.
	 */
	public ArrayList getSystemTimestamp() {
		JCoFunction function = getFunction("MSS_GET_SY_DATE_TIME");
		if (function == null)
			return null;
		try {
			executeFunction(function, false);
		} catch (JCoException e) {
			printOut("Cannot read the time of " + thisServer + ": " + e);
			return null;
		}
		ArrayList now = new ArrayList();
		// Dashes and colons are removed, so the result is yyyyMMdd and HHmmss whether or not the
		// server separates them.
		now.add(function.getExportParameterList().getString("SAPDATE").replace("-", "").trim());
		now.add(function.getExportParameterList().getString("SAPTIME").replace(":", "").trim());
		return now;
	}

	/**
	 * The end and start of the period that ends now on the server and lasts period ms:
	 * [endDate, endTime, startDate, startTime] (yyyyMMdd, HHmmss); null when the server's time
	 * cannot be read.
	 */
	public ArrayList getEndAndStartTimestamps(long period) {
		ArrayList now = getSystemTimestamp();
		if (now == null)
			return null;
		// the server's wall-clock time, counted without a time zone
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		// Parsing and formatting in UTC means no daylight-saving shift alters the server's
		// wall-clock time. An end of 001000 with a period of 900000 ms gives 235500 on the day
		// before.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date end;
		try {
			end = f.parse((String) now.get(0) + (String) now.get(1));
		} catch (java.text.ParseException e) {
			printOut("Bad time of " + thisServer + ": " + now);
			return null;
		}
		String start = f.format(new Date(end.getTime() - period));
		ArrayList stamps = new ArrayList();
		stamps.add(now.get(0));
		stamps.add(now.get(1));
		// The first 8 characters are the date and the rest is the time.
		stamps.add(start.substring(0, 8));
		stamps.add(start.substring(8));
		return stamps;
	}

	/**
	 * The server's time zone, from RFC_SYSTEM_INFO's RFCTZONE (seconds east of UTC); this
	 * machine's when it cannot be read.
	 */
	public TimeZone getDefaultTimeZone() {
		JCoFunction function = getFunction("RFC_SYSTEM_INFO");
		if (function == null)
			return TimeZone.getDefault();
		try {
			executeFunction(function, false);
		} catch (JCoException e) {
			return TimeZone.getDefault();
		}
		String offset = function.getExportParameterList().getStructure("RFCSI_EXPORT").getString("RFCTZONE").trim();
		// RFCTZONE must be a whole number, optionally negative. Anything else falls back to this
		// machine's time zone.
		if (!offset.matches("-?\\d+"))
			return TimeZone.getDefault();
		// Seconds become ms: 3600 gives UTC+1. The zone's ID is thisServer.
		return new SimpleTimeZone(Integer.parseInt(offset) * 1000, thisServer);
	}

	/** value rounded half up to the given decimal places (NaN and infinities as they are). */
	public double roundDouble(double value, int places) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		// Double.toString keeps the decimal the double prints as: 2.675 rounds to 2.68, where new
		// BigDecimal(2.675) would give 2.67.
		return new BigDecimal(Double.toString(value)).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Puts row into ddList, which is kept in descending order of the number in column sortCol,
	 * and keeps at most max rows (the max largest).
	 */
	public void addToSortedList(ArrayList ddList, int sortCol, ArrayList row, int max) {
		double value = sortValue(row, sortCol);
		int i = 0;
		// Using >= puts a row after those with equal values, so ties keep their arrival order.
		while (i < ddList.size() && sortValue((ArrayList) ddList.get(i), sortCol) >= value)
			i++;
		// A row whose place is at or past max would be dropped at once, so it is not added. With
		// max 0 nothing is kept.
		if (i >= max)
			return;
		ddList.add(i, row);
		while (ddList.size() > max)
			ddList.remove(ddList.size() - 1);
	}

	private static double sortValue(ArrayList row, int col) {
		Object v = row.get(col);
		// A sort value can be a Number or numeric text. Text that is not a number throws
		// NumberFormatException.
		return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
	}

	/** The cached text of the transaction code; null when not looked up yet. */
	public String getTCodeDesc(String TCode) {
		return (String) ht_TCodeMap.get(TCode);
	}
}
