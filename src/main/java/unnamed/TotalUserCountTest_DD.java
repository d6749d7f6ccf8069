/*
 * Takes the detail lines that a TotalUserCountTest has collected, passes each non-null string to
 * addLine, and then sends them with uploadResults, storing the outcome in uploadStatus.
 * Total_users_dd reads dd_user and runs only when isNeedDDFor_TotalUser is set. Unauth_users_dd
 * reads dd_unAuth_user and has no such flag. A null or empty list makes either method return
 * before the upload.
 */
package unnamed;

import java.util.ArrayList;

public class TotalUserCountTest_DD extends EgTest_DD {

	/**
	 * Holds the result of the most recent upload from either method.
	 */
	boolean uploadStatus = false;
	private TotalUserCountTest obj = null; 


	public TotalUserCountTest_DD(String testName) {
		super(testName);
	}

	public void Total_users_dd(String custid, String nodeid, String hostname, String domainname,
			String date, String time, String test_status, String short_file_name,
			String file_name, String failure_reason, EgTest obj){
		
		try {
			// If this cast or the list loop throws, the exception is only printed, and the upload
			// step below still runs.
			this.obj = (TotalUserCountTest) obj;
			ArrayList dd_user = this.obj.dd_user;
			// When the flag is off, the method returns without uploading anything.
			if (this.obj.isNeedDDFor_TotalUser) {
				if (dd_user != null) {
					if (dd_user.size() == 0) {
						return;
					}
				} else {
					return;
				}
				if (dd_user != null && dd_user.size() > 0) {
					for (int i = 0; i < dd_user.size(); i++) {
						// Elements are cast to String, and null entries are skipped rather than
						// sent as empty lines.
						String str = (String) dd_user.get(i);
						if (str != null) {
							addLine(str);
						}
					}
				}
			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			uploadStatus = uploadResults(custid, nodeid, domainname,
					date, time, test_status, short_file_name, file_name, failure_reason);
		} catch (Exception e) {
			e.printStackTrace();
			logToErrorFile("Error",
					"Exception while uploading");//No I18N	 
		}
	}
	
	public void Unauth_users_dd(String custid, String nodeid, String hostname, String domainname,
			String date, String time, String test_status, String short_file_name,
			String file_name, String failure_reason, EgTest obj){
		
		try {
			this.obj = (TotalUserCountTest) obj;
			ArrayList dd_unAuth_user = this.obj.dd_unAuth_user;
				// Unlike Total_users_dd, no flag check gates this list; only a null or empty list
				// stops the upload.
				if (dd_unAuth_user != null) {
					if (dd_unAuth_user.size() == 0) {
						return;
					}
				} else {
					return;
				}
				if (dd_unAuth_user != null && dd_unAuth_user.size() > 0) {
					for (int i = 0; i < dd_unAuth_user.size(); i++) {
						String str = (String) dd_unAuth_user.get(i);
						if (str != null) {
							addLine(str);
						}
					}
				}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			uploadStatus = uploadResults(custid, nodeid, domainname,
					date, time, test_status, short_file_name, file_name, failure_reason);
		} catch (Exception e) {
			e.printStackTrace();
			logToErrorFile("Error",
					"Exception while uploading");//No I18N	 
		}
	
	}
}
