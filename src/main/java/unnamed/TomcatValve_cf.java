/*
 * After computeValues loads the configuration (returning early if it fails), the eight attributes
 * listed below are read for every Server>Service>Engine>Host>Valve element. One measure list is
 * added per key returned by getConfigList.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reports the access-log style attributes of each Valve of each Host as configuration info.
 */
public class TomcatValve_cf extends TomcatConfigBase {

	public TomcatValve_cf(String args[]) {
		
		super(args);
		
		setMeasureCount(9);
		setConfigInfoTestFlag(true);
	}

	public void computeMeasures(Hashtable userPropMap) {

		if(!computeValues()){
			return;
		}
		// The order of this array fixes the column order of each reported list.
		String arr[] = { "directory", "pattern", "prefix", "resolveHosts", "suffix","rotatable","condition","fileDateFormat"};
		Hashtable configInfoMap = EgXmlConfig.getConfigList(data, "Server>Service>Engine>Host>Valve", arr);
		Enumeration enumEle = configInfoMap.keys();
		String str = "";
		while(enumEle.hasMoreElements()){
			str = (String)enumEle.nextElement();
			ArrayList configInfoList = (ArrayList)configInfoMap.get(str);
			addNewMeasure(str,configInfoList);
		}
	}

	public static void main(String[] args) {
		Hashtable userPropertyMap = new Hashtable();
		TomcatValve_cf tc = new TomcatValve_cf(args);
		tc.computeMeasures(userPropertyMap);
	}
}
