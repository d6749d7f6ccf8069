/*
 * Feeds detail rows held by a BWProcChainTest to addLine and then uploads them. The completed
 * handler reads the test's mainDDCurrTbl and the error handler reads mainDDCurrErrTbl; each table
 * maps a reference key to a list of row strings. Both handlers strip the leading "+" from refTable
 * to get the key, add every row under that key, and then call uploadResults. A test of another
 * type fails the cast, which is caught like any other error while adding rows.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Class for uploading process chain details into esap
 * 
 *
 */
public class BWProcChainTest_DD extends EgTest_DD {

	private BWProcChainTest obj = null;
	boolean uploadStatus = false;

	public BWProcChainTest_DD(String arg) {
		super(arg);
	}

	public void Current_completed_dd(String name, String sapId, String appName, String appInstance, String appType,
			String esapGUID, String refTable, String refField, String value, String extraInfo, EgTest test) {

		Hashtable dddtable = null;
		ArrayList tempdddtable = null;
		try {
			// obj is a field, so it keeps whichever test was passed most recently.
			obj = (BWProcChainTest) test;
			dddtable = obj.mainDDCurrTbl;

			System.out.println("DEBUG : DDDTABLE " + dddtable);

			// A missing or empty table returns here, so no upload is made for this call.
			if (dddtable == null || dddtable.isEmpty() || dddtable.size() == 0)
				return;

			String refValue = "";

			// For example, "+chain1" gives the key "chain1".
			if (refTable.startsWith("+")) {
				refValue = refTable.substring(1, refTable.length());
			}

			tempdddtable = (ArrayList) dddtable.get(refValue);

			// A key with no rows also returns before the upload step.
			if (tempdddtable == null || tempdddtable.size() < 1)
				return;
			for (int i = 0; i < tempdddtable.size(); i++) {
				String dddinfo = (String) tempdddtable.get(i);
				StringTokenizer st = new StringTokenizer(dddinfo, fieldSep, true);
				StringBuffer dddBuf = new StringBuffer();

				// Rebuilds the row from its tokens, separators included, so empty fields such as
				// "a||b" with separator "|" are kept in place.
				while (st.hasMoreElements()) {
					dddBuf.append((String) st.nextElement());
				}
				addLine(dddBuf.toString());
				System.out.println("DEBUG: ADDLINE method invoked and added");
			}
		} catch (Exception e) {
			System.out.println("DEBUG : Exception occur while addline");
			logToErrorFile("Error", this.getClass().getName() + " " + e.toString());
			e.printStackTrace();
		}

		// The upload is attempted even if adding rows threw part way through, and uploadStatus
		// keeps the outcome of the most recent call.
		try {
			uploadStatus = uploadResults(name, sapId, appInstance, appType, esapGUID, refTable, refField, value,
					extraInfo);
			if (uploadStatus) {
			}
		} catch (Exception e) {
			System.out.println("Exception occurs while uploading");
			e.printStackTrace();
			logToErrorFile("Error", this.getClass().getName() + "    Exception while uploading");
		}
	}

	public void Current_error_processes_dd(String name, String sapId, String appName, String appInstance,
			String appType, String esapGUID, String refTable, String refField, String value, String extraInfo,
			EgTest test) {

		Hashtable dddtable = null;
		ArrayList tempdddtable = null;
		try {
			obj = (BWProcChainTest) test;
			dddtable = obj.mainDDCurrErrTbl;

			System.out.println("DEBUG : DDDTABLE " + dddtable);

			if (dddtable == null || dddtable.isEmpty() || dddtable.size() == 0)
				return;

			String refValue = "";

			if (refTable.startsWith("+")) {
				refValue = refTable.substring(1, refTable.length());
			}

			tempdddtable = (ArrayList) dddtable.get(refValue);

			if (tempdddtable == null || tempdddtable.size() < 1)
				return;
			for (int i = 0; i < tempdddtable.size(); i++) {
				String dddinfo = (String) tempdddtable.get(i);

				// Error rows are added unchanged, without the token rebuild that the completed
				// handler performs.
				addLine(dddinfo);
				System.out.println("Current_error_processes_dd DEBUG: ADDLINE method invoked and added");
			}
		} catch (Exception e) {
			System.out.println("Current_error_processes_dd DEBUG : Exception occur while addline");
			logToErrorFile("Error", this.getClass().getName() + " " + e.toString());
			e.printStackTrace();
		}

		try {
			uploadStatus = uploadResults(name, sapId, appInstance, appType, esapGUID, refTable, refField, value,
					extraInfo);
			if (uploadStatus) {
			}
		} catch (Exception e) {
			System.out.println("Current_error_processes_dd Exception occurs while uploading");
			e.printStackTrace();
			logToErrorFile("Error", this.getClass().getName() + "    Exception while uploading");
		}
	}

}
