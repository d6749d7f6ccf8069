package unnamed;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the SAP tests that report values of the system's CCMS monitoring (through SAP JCo 3,
 * with the logon arguments of AsAbapJco3Base). setData reads the last value of every performance
 * attribute of the monitoring tree; getSystemWideData gives those of one monitoring object.
 */
public class EgSapGenericTest extends AsAbapJco3Base {

	// the fields that identify a monitoring tree element (its TID)
	static final String[] TID_FIELDS = {"MTSYSID", "MTMCNAME", "MTNUMRANGE", "MTUID", "MTCLASS", "MTINDEX", "EXTINDEX"};
	// a performance attribute's MTCLASS
	static final String PERFORMANCE_CLASS = "100";

	// monitoring object (e.g. "Enqueue") -> its rows "context|attribute|value"
	Hashtable systemWideData = new Hashtable();

	public EgSapGenericTest(String[] args) {
		super(args);
	}

	/**
	 * Reads the monitoring tree (BAPI_SYSTEM_MON_GETTREE) and the last value of each of its
	 * performance attributes (BAPI_SYSTEM_MTE_GETPERFCURVAL), in one session.
	 */
	public void setData() {
		// A fresh table is published even when nothing can be read, so stale rows of an earlier
		// run never remain.
		Hashtable data = new Hashtable();
		JCoFunction tree = getFunction("BAPI_SYSTEM_MON_GETTREE");
		if (tree == null) {
			systemWideData = data;
			return;
		}
		tree.getImportParameterList().setValue("EXTERNAL_USER_NAME", sapUser);
		tree.getImportParameterList().setValue("MONITOR_SET_NAME", "SAP CCMS Monitor Templates");
		tree.getImportParameterList().setValue("MONITOR_NAME", "Entire System");
		// The tree call and every value call run between setSessID and the endSession in finally,
		// so the session is ended even after a JCoException.
		setSessID();
		try {
			executeFunction(tree, false);
			JCoTable nodes = tree.getTableParameterList().getTable("TREE_NODES");
			for (int i = 0; i < nodes.getNumRows(); i++) {
				nodes.setRow(i);
				// Only performance attributes have a last value to ask for; MTCLASS is trimmed
				// because the field may carry padding.
				if (!nodes.getString("MTCLASS").trim().equals(PERFORMANCE_CLASS))
					continue;
				JCoFunction value = getFunction("BAPI_SYSTEM_MTE_GETPERFCURVAL");
				// Without the function no later attribute can be read either; the rows gathered so
				// far are still published.
				if (value == null)
					break;
				value.getImportParameterList().setValue("EXTERNAL_USER_NAME", sapUser);
				JCoStructure tid = value.getImportParameterList().getStructure("TID");
				for (int j = 0; j < TID_FIELDS.length; j++)
					tid.setValue(TID_FIELDS[j], nodes.getString(TID_FIELDS[j]));
				executeFunction(value, false);
				JCoStructure ret = value.getExportParameterList().getStructure("RETURN");
				// RETURN type E (error) or A (abort) means this attribute has no value; the others
				// are still read.
				if (ret.getString("TYPE").equals("E") || ret.getString("TYPE").equals("A")) {
					printOut("No value of " + nodes.getString("MTNAMESHRT") + ": " + ret.getString("MESSAGE"));
					continue;
				}
				// Rows are grouped by monitoring object, e.g. context "c1", attribute "a1" and
				// last value 42 give "c1|a1|42" under its OBJECTNAME.
				String object = nodes.getString("OBJECTNAME").trim();
				ArrayList rows = (ArrayList) data.get(object);
				if (rows == null) {
					rows = new ArrayList();
					data.put(object, rows);
				}
				rows.add(nodes.getString("MTMCNAME").trim() + "|" + nodes.getString("MTNAMESHRT").trim() + "|"
						+ value.getExportParameterList().getStructure("CURRENT_VALUE").getString("LASTPERVAL").trim());
			}
		} catch (JCoException e) {
			printOut("Cannot read the monitoring data of " + thisServer + ": " + e);
			logToErrorFile("ERROR", entity + " : " + reportingName, "Cannot read the monitoring data of " + thisServer + ": " + e);
		} finally {
			endSession();
		}
		// Runs after a JCoException too, so the rows read before the failure are kept.
		systemWideData = data;
	}

	/**
	 * The rows "context|attribute|value" of the monitoring object read by the last setData; null
	 * when it had none.
	 */
	public ArrayList getSystemWideData(String category) {
		return (ArrayList) systemWideData.get(category);
	}
}
