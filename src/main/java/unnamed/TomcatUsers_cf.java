/*
 * Reports each user entry of a users configuration as configuration info. If computeValues fails
 * to obtain data, nothing is reported. Otherwise fullName, groups and roles are read for every
 * tomcat-users>user element, and one measure list is added per user key.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class TomcatUsers_cf extends TomcatUsersBase {

	public TomcatUsers_cf(String args[]) {
		super(args);
		setMeasureCount(4);
		setConfigInfoTestFlag(true);
	}

	public void computeMeasures(Hashtable userPropMap) {

		boolean isDataObtained = computeValues();
		if (!isDataObtained) {
			return;
		}

		String arr[] = { "fullName", "groups", "roles" };
		Hashtable configInfoMap = EgXmlConfig.getConfigList(data,"tomcat-users>user", arr);
		Enumeration enumEle = configInfoMap.keys();
		String str = "";
		while (enumEle.hasMoreElements()) {
			str = (String) enumEle.nextElement();
			ArrayList configInfoList = (ArrayList) configInfoMap.get(str);
			// Keeps the text after "tomcat-users>"; for example, a key "tomcat-users>admin" is
			// reported as "admin".
			addNewMeasure(str.substring(str.indexOf("tomcat-users>") + "tomcat-users>".length()),configInfoList);
		}
	}

	public static void main(String[] args) {
		Hashtable userPropertyMap = new Hashtable();
		TomcatUsers_cf qst = new TomcatUsers_cf(args);
		qst.computeMeasures(userPropertyMap);
	}
}
