/*
 * Counts login sessions by running who, or who -uH on HP-UX, and reports two measures: total
 * sessions and sessions of users outside the authorized_users list. Each session is also recorded
 * in dd_user as "user~!~host", and unlisted ones in dd_unAuth_user. The constructor reads the
 * parameters, and computeMeasures resets both lists on every run. In agentless mode, or on an OS
 * name matching neither branch, nothing is reported.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TotalUserCountTest extends GenericTest{
	
	String osName = System.getProperty("os.name");

	public ArrayList dd_user = new ArrayList();
	public ArrayList dd_unAuth_user = new ArrayList();
	/**
	 * Allowed user names from authorized_users; it is empty when the check is off.
	 */
	ArrayList al_authUsers = new ArrayList();
	String auth_user = "";
	public boolean isNeedDDFor_TotalUser = false;
	/**
	 * True means every user counts as authorized, so the unauthorized count stays 0.
	 */
	boolean isAutherizedUser = true;

	/**
	 * Drops the detail rows gathered by the last run.
	 */
	public void freeTest(){
		dd_user = new ArrayList();
		dd_unAuth_user = new ArrayList();
	}

	public TotalUserCountTest(String args[]) {
		super(args);

		String reportTotalDD = getValueForParam("report_dd_total_users");
		// Enabled only by "true" or "yes", in any case.
		if (reportTotalDD != null && (reportTotalDD.equalsIgnoreCase("true") || reportTotalDD.equalsIgnoreCase("yes"))){
			isNeedDDFor_TotalUser = true;
		}
		
		
		auth_user = getValueForParam("authorized_users");

		// A missing value, "none" or "all" turns the allowed-user check off.
		if(auth_user == null || auth_user.equalsIgnoreCase("none") || auth_user.equalsIgnoreCase("all")){
			isAutherizedUser = true;
		}else{
			auth_user = auth_user.trim();
			isAutherizedUser = false;
			// Example: "root, admin" gives ["root","admin"]. A value with no comma after its first
			// character is kept as one name.
			if(auth_user.indexOf(",") > 0){
				StringTokenizer st = new StringTokenizer(auth_user, ",");
				while(st.hasMoreTokens()){
					String temp = st.nextToken().trim();
					al_authUsers.add(temp);
				}
			}else{
				al_authUsers.add(auth_user);
			}
		}
		setMeasureCount(measureCount);
	}

	public void computeMeasures(Hashtable userPropMap) {
		try {
			// Reset on each run so the detail lists hold only the current sessions.
			dd_user = new ArrayList();
			dd_unAuth_user = new ArrayList();
			if(meAgentless) return;
			
			osName = osName.toLowerCase().trim();
			if (osName != null && (osName.indexOf("linux") >= 0 || osName.indexOf("aix") >= 0 || osName.indexOf("solaris") >= 0 
					|| osName.startsWith("sles") || osName.startsWith("rhel") || osName.startsWith("oes") || osName.startsWith("otherlinux")
					|| osName.startsWith("redhat") || osName.startsWith("freebsd") || osName.startsWith("suse") || osName.startsWith("ubuntu") 
					|| osName.startsWith("centos")  || osName.indexOf("sun") >= 0 || osName.indexOf("vio") >= 0)){

				ArrayList whoList = executeCommand("who");
				
				double totalCount = -5;
				
				
				// A failed who run (null) reports 0 total and 0 unauthorized.
				if(whoList == null  || whoList.size() < 0) {

					ArrayList al_measVlaues = new ArrayList();
					al_measVlaues.add(new Double(0)); //totalUserCount 
					al_measVlaues.add(new Double(0));//unauthorizedUserCnt

					addNewMeasure(al_measVlaues);	

					return; 
				}	

				totalCount = 0;
				double unAuthCount = 0;
				
				for(int i=0; i<whoList.size() ; i++){

					String ele = (String)whoList.get(i);
					if (ele == null || ele.length() == 0) continue;
					String user = "";
					
					String host = "";
					ele = ele.trim();
					
					// Fields are split on single spaces; the first field is the user and the last
					// field is the host. Example: "bob pts/1 (host1)" gives user "bob" and host
					// "host1".
					String temp[] = ele.split(" ");
					if (temp != null && ((int)temp.length > 0)) {
						user = temp[0];
						host = temp[temp.length - 1];
					}
					
					if(host != null){
						host = host.trim();
						// Keeps the text after the first '(' and then drops a trailing ')'. A line
						// with no parenthesized field keeps its last field as is.
						if(host.startsWith("(") || host.indexOf("(") >= 0)
							host = host.substring(host.indexOf("(") + 1);
						
	                    if(host.endsWith(")")){
	                    	host = host.substring(0, host.length()-1);
	                    }
					}

					if (user == null || user.length() == 0)
						continue;

					// "-" stands in for an empty host so the row always has two parts.
					if (host == null || host.length() == 0){
						host = "-";
					}
					String strAgentOutput = user.trim() + "~!~" + host;
					dd_user.add(strAgentOutput);	
					totalCount++;
					if(!isAutherizedUser){
						// The match is exact and case-sensitive against the trimmed names from the
						// parameter.
						if(al_authUsers != null && !al_authUsers.contains(user))
							dd_unAuth_user.add(strAgentOutput);
					}
				} // end of for main for loop .
				
				if(dd_unAuth_user != null && dd_unAuth_user.size() >= 0){
					// The unauthorized count is the number of rows collected, one per session
					// rather than one per distinct user.
					unAuthCount = dd_unAuth_user.size();
				}

				ArrayList al_Values_list = new ArrayList();
				al_Values_list.add(new Double(totalCount)); //totalUserCount 
				al_Values_list.add(new Double(unAuthCount));//unauthorizedUserCnt

				addNewMeasure(al_Values_list);	

			}else if(osName != null && osName.indexOf("hpux") >= 0){

				// -uH adds a header line, whose column offsets are used to cut each data row.
				ArrayList whoList = executeCommand("who -uH");

				if(whoList == null  || whoList.size() < 0) {

					ArrayList al_measVlaues = new ArrayList();
					al_measVlaues.add(new Double(0)); //totalUserCount 
					al_measVlaues.add(new Double(0));//unauthorizedUserCnt

					addNewMeasure(al_measVlaues);	

					return; 
				}	
				boolean isHeader = false;
				int nameIndex = 0, lineIndex = 0, onStrTime = 0, idleIndex = 0,pIdIndex = 0, commentsIndex = 0;
				
				double totalCount = 0;
				double unAuthCount = 0;
				
				for(int i=0; i< whoList.size(); i++){

					String data = (String)whoList.get(i);
					
					// A null line ends the run with no measures reported.
					if(data == null){
						return;
					}
					
					// Any line containing "name", in any case, is treated as the header.
					if(data.toLowerCase().indexOf("name") >= 0){
						
						// header line: remember the column offsets
						data = data.toLowerCase();
						isHeader = true;
						nameIndex = data.indexOf("name");
						lineIndex = data.indexOf("line");
						onStrTime = data.indexOf("time");
						idleIndex = data.indexOf("idle");
						pIdIndex = data.indexOf("pid");
						commentsIndex = data.indexOf("comments");
						continue;
						
					}else if(isHeader){
						// The user is the text between the name column and the line column. It is
						// trimmed for the allowed-user lookup.
						String strUser = data.substring(nameIndex, lineIndex -1);

						// The comments column runs from the header offset to the end of the line,
						// with one surrounding parenthesis pair stripped. A row shorter than that
						// offset throws, and the outer catch ends the run without reporting.
						String strComments = data.substring(commentsIndex).trim();

						if(strComments != null){
							if(strComments.startsWith("("))
								strComments = strComments.substring(1);

							if(strComments.endsWith(")"))
								strComments = strComments.substring(0, strComments.length() -1);
						}

						if (strUser == null || strUser.length() == 0)
							continue;

						if (strComments == null || strComments.length() == 0){
							strComments = "-";
						}
						String whoList_ele = strUser.trim() + "~!~" + strComments;
						dd_user.add(whoList_ele);	
						totalCount ++;
						if(!isAutherizedUser){
							if(al_authUsers != null && !al_authUsers.contains(strUser.trim()))
								dd_unAuth_user.add(whoList_ele);
						}
					}

				}// end of main for loop..
				

				if(dd_unAuth_user != null && dd_unAuth_user.size() >= 0){
					unAuthCount = dd_unAuth_user.size();
				}

				ArrayList al_Values_list = new ArrayList();
				al_Values_list.add(new Double(totalCount)); //totalUserCount 
				al_Values_list.add(new Double(unAuthCount));//unauthorizedUserCnt

				addNewMeasure(al_Values_list);	

			}// end of Main else if..
		} catch (Exception e) {
			e.printStackTrace();

		}	
	}

	/**
	 * getExecOutputLines must return at least two elements, or null is returned. With exactly two,
	 * the first element holds the output lines; with more than two, an empty list is returned,
	 * which counts as zero sessions.
	 */
	private ArrayList executeCommand(String command){
		ArrayList commandOutputList = new ArrayList();
		ArrayList commandoutArrList = EgUtilities.createInstance().getExecOutputLines(command);	
		if(commandoutArrList != null && commandoutArrList.size() >= 2){
			if(commandoutArrList !=null && commandoutArrList.size() == 2 )
				commandOutputList = (ArrayList)commandoutArrList.get(0);
			return commandOutputList;
		}
		System.out.println(reportingName + " who command failed to execute so return..");

		return null;
	}

	public static void main(String[] args) {
		new TotalUserCountTest(args).computeMeasures(new Hashtable());
	}
}
