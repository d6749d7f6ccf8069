package unnamed;

import com.eg.EgDateInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the SAP ABAP tests that read SAP tables, through SAP JCo 3 when -Jco_version is "3.x"
 * and through JCo 2 otherwise (as SapAbapInstanceValidator chooses), with the logon arguments of
 * AsAbapJco3Base/AsAbapJco2Base.
 */
public class AsAbapTblBase extends GenericTest {

	// code -> text of the transport object types (KO100) and of the program IDs (domain PGMID,
	// DD07T); read with the first server time that is read
	public Hashtable descTbl = new Hashtable();

	// the reader of the JCo version asked for; the other one is null
	AsAbapTblJco3Base jco3 = null;
	AsAbapTblJco2Base jco2 = null;

	public AsAbapTblBase(String[] args) {
		super(args);
		String version = getValueForParam("Jco_version");
		// Only "3.x" (trimmed, any case) selects JCo 3. Anything else, including a missing
		// argument, selects JCo 2.
		if (version != null && version.trim().equalsIgnoreCase("3.x")) {
			jco3 = new AsAbapTblJco3Base(args);
			// The inner reader logs with this test's entity.
			jco3.entity = entity;
		} else {
			jco2 = new AsAbapTblJco2Base(args);
			jco2.entity = entity;
		}
	}

	/**
	 * The rows of the table that match the where parts (one Open SQL line each), each row a list
	 * of the fields (comma-separated) as trimmed text; empty when the table cannot be read.
	 */
	public ArrayList getTblData(String table, String fields, ArrayList whereParts) {
		return jco3 != null ? jco3.getTblData(table, fields, whereParts) : jco2.getTblData(table, fields, whereParts);
	}

	/** The server's date and time now, [yyyyMMdd, HHmmss]; null when they cannot be read. */
	public ArrayList getSystemTimestamp() {
		ArrayList now = jco3 != null ? jco3.getSystemTimestamp() : jco2.getSystemTimestamp();
		// The texts are read only after the server answered. While descTbl stays empty, every call
		// tries again.
		if (now != null && descTbl.isEmpty())
			readDescriptions();
		return now;
	}

	private void readDescriptions() {
		ArrayList where = new ArrayList();
		where.add("LANGU = 'E'");
		// LANGU 'E' keeps only the English texts.
		ArrayList rows = getTblData("KO100", "OBJECT,TEXT", where);
		for (int i = 0; i < rows.size(); i++) {
			ArrayList row = (ArrayList) rows.get(i);
			// Column 0 is the code and column 1 its text, in the order of the fields asked for.
			descTbl.put(row.get(0), row.get(1));
		}
		where = new ArrayList();
		where.add("DOMNAME = 'PGMID' AND DDLANGUAGE = 'E'");
		// These are read after KO100, so a code found in both tables keeps its DD07T text.
		rows = getTblData("DD07T", "DOMVALUE_L,DDTEXT", where);
		for (int i = 0; i < rows.size(); i++) {
			ArrayList row = (ArrayList) rows.get(i);
			descTbl.put(row.get(0), row.get(1));
		}
	}

	/** The time "yyyyMMdd_HHmmss" in ms; -1 when it is not of that form. */
	public long timeStampToMillsecond(String timeStamp) {
		try {
			// The time is parsed in this machine's default time zone.
			return new SimpleDateFormat("yyyyMMdd_HHmmss").parse(timeStamp).getTime();
		} catch (java.text.ParseException e) {
			printOut("Bad time stamp " + timeStamp);
			return -1;
		}
	}

	/** The time as the agent shows dates. */
	public String getEgDate(long millis) {
		return new EgDateInfo().egetDate(millis);
	}

	public void printOut(String str) {
		System.out.println(new EgDateInfo().egetDate() + " " + entity + " " + reportingName + " : " + str);
	}
}
