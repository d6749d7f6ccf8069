/*
 * Reads the spool device table TSP03D through the inherited getTblData and reports one measure per
 * device. Each measure is keyed by device name and carries the device's other columns as readable
 * text. The constructor fills three code-to-text maps. The first successful run also caches device
 * type names from TSP0A in spoTyTbl, and later runs of the same instance reuse them. Each value is
 * translated according to its position in fields, blanks and failed lookups become "-", and
 * addNewMeasure runs only when addMeasures is true.
 */
package unnamed;
import com.eg.EgDateInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class AsAbapSpoDevTest_cf extends AsAbapTblBase {
	/**
	 * Column order matters: debugComputeMeasures picks each translation by index in this list.
	 * Index 0 (NAME) becomes the measure name and the 27 others fill the row in this order, so
	 * inserting or moving a column shifts every later branch.
	 */
	String fields = "NAME,PATYPE,CHGNAME1,CHGTSTMP1,CHGSAPREL1,CHGSAPSYS1," 
		+ "PAMODEL,PACLASS,PAARCHIVER,PADISABLED,"
		+ "PANOQUERY,PADUPCOPY,PASTORELOC,PASYNC,PAMONI," 
		+ "PASTANDORT,PAMSSERVER,PAMETHOD,PALPDHOST,PACONNTIME,"
		+ "PAREADTIME,PACRYPTMOD,PACRYPTMET,PAPOOLART,PAKEEPFILE,"
		+ "COLORPRT,PRINTMODE,PANOCHOICE";
	public final SimpleDateFormat timestampSDFNew = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Type code to type name, loaded from TSP0A; stays null until the first load completes.
	 */
	Hashtable spoTyTbl = null;
	/**
	 * Cleared only after spoTyTbl is filled, so an exception during that load leaves it true and
	 * the next run tries again.
	 */
	boolean firstTime = true;	
	
	
	EgDateInfo eGDate = new EgDateInfo();	
	
	/**
	 * Code-to-text maps for the values at positions 7, 8 and 17 of fields; a code not listed maps
	 * to null, which the row loop shows as "-".
	 */
	HashMap devClassMap = null;
	HashMap devClasTypeTbl = null;
	HashMap hostSpoMethodTbl = null;	
	
	public AsAbapSpoDevTest_cf(String argsIn[]) {
		super(argsIn);
		setMeasureCount(28);
		setConfigInfoTestFlag(true);
		
		devClassMap = new HashMap();
		devClasTypeTbl = new HashMap();
		hostSpoMethodTbl = new HashMap();
		
		// The empty key lets a blank column value map to text instead of falling back to "-".
		devClassMap.put("", "Unclassified");
		devClassMap.put("P", "Production printing");
		devClassMap.put("V", "Mass printing");
		devClassMap.put("D", "Desktop printing");
		devClassMap.put("T", "Test server or test print");
		//multiclass characters:
		devClassMap.put("c", "Production printing and mass printing");		
		devClassMap.put("e", "Prodution printing and desktop printing");		
		devClassMap.put("f", "Mass printing and desktop printing");
		devClassMap.put("g", "Production printing, mass printing and desktop printing");
		devClassMap.put("i", "Production printing and test printing");
		devClassMap.put("j", "Mass printing and test printing");
		devClassMap.put("k", "Production printing, mass printing, and test printing");
		devClassMap.put("l", "Desktop printing and test printing");
		devClassMap.put("m", "Production printing, desktop printing, and test printing");
		devClassMap.put("n", "Mass printing, desktop printing, and test printing");
		devClassMap.put("o", "Production, mass, desktop, and test printing");
		
		devClasTypeTbl.put("", "Standared printer");
		devClasTypeTbl.put("A", "Archiving program");
		devClasTypeTbl.put("F", "Fax");
		devClasTypeTbl.put("T", "Telex");
		devClasTypeTbl.put("P", "Device pool");
		devClasTypeTbl.put("L", "Logical output device");
		devClasTypeTbl.put("J", "Job ticket");
		
		hostSpoMethodTbl.put("C", "Direct operating system call");
		hostSpoMethodTbl.put("E", "External output management system");
		hostSpoMethodTbl.put("F", "Printing on Front End Computer");
		hostSpoMethodTbl.put("G", "Front End Printing with Control Tech");
		hostSpoMethodTbl.put("I", "Archiving Device");
		hostSpoMethodTbl.put("L", "Print Locally Using LP/LPR");
		hostSpoMethodTbl.put("M", "E-Mail to Receiver/Owner");
		hostSpoMethodTbl.put("P", "Device pool");
		hostSpoMethodTbl.put("S", "Print Using SAP Protocol");
		hostSpoMethodTbl.put("U", "Print Using Berkeley Protocol");
		hostSpoMethodTbl.put("X", "SAPcomm");
		hostSpoMethodTbl.put("Z", "User-Defined Formatting Routine (Old)");
	}
	
	/**
	 * Same work as main, but with the measures actually added.
	 */
	public void computeMeasures(Hashtable measureTable) {
		debugComputeMeasures(measureTable, true);
	}
	
	
	public void debugComputeMeasures(Hashtable measureTable, boolean addMeasures) {
		try {
			
			if(firstTime){
				// Each result row is a list of strings in the order of the requested columns, here
				// type code then name.
				ArrayList tbl_58 = getTblData("TSP0A", "PATYPE,PNAME", new ArrayList());
				spoTyTbl = new Hashtable();
				
				for(int i=0; i<tbl_58.size(); i++){
					ArrayList result = (ArrayList)tbl_58.get(i);
					String patyp = (String)result.get(0);
					String pNamepTy = (String)result.get(1);
					spoTyTbl.put(patyp,pNamepTy);
				}
				firstTime = false;
			}
			
			// Read again on every run, unlike TSP0A, so device changes show up on the next run.
			ArrayList tbl_68 = getTblData("TSP03D", fields, new ArrayList());
			printOut("Got " + tbl_68.size() + " spool devices from this server "+targetHost);
			
			String devName = null;
			
			for(int i=0; i<tbl_68.size(); i++){
				ArrayList result = (ArrayList)tbl_68.get(i);
				devName = (String)result.get(0); 
				ArrayList rowData = new ArrayList();
				long uptime = 0L;
				
				// Starts at 1 because index 0 is the device name used as the measure key; column k
				// of the row lands at rowData position k-1.
				for(int j=1; j<result.size(); j++){
					String val = (String)result.get(j);
					// A type code missing from spoTyTbl yields null and ends up as "-".
					if(j==1){  
						val = (String)spoTyTbl.get(val);
					}else if(j==3){
						// Expects a 14 digit yyyyMMddHHmmss stamp such as 20240131235959; a blank
						// or malformed value is shown as "-" and the remaining devices are still
						// processed.
						try {
							Date date = timestampSDFNew.parse(val);
	    					uptime = date.getTime();
	    					val = eGDate.egetDate(uptime);
						} catch (ParseException pe) {
							val = null;
						}
	    			}else if(j==7){
	    				val = (String)devClassMap.get(val);
					}else if(j==8){
						val = (String)devClasTypeTbl.get(val);
					}else if(j==9){
						// In these flag columns a blank and X have fixed texts; any other code is
						// passed through unchanged.
						if (val.equalsIgnoreCase("")) {
							val = "Device is ready";
						} else if (val.equalsIgnoreCase("X")) {
							val = "Device is locked";
						}
					}else if(j==10){
						if (val.equalsIgnoreCase("")) {
							val = "No";
						} else if (val.equalsIgnoreCase("X")) {
							val = "Yes";
						}
					}else if(j==11){
						if (val.equalsIgnoreCase("")) {
							val = "Pass copy counter to host spool system";
						} else if (val.equalsIgnoreCase("X")) {
							val = "Pass copies as seperate output request (in SAP system)";
						} else if (val.equalsIgnoreCase("N")) {
							val = "Only pass one copy to host spool system";
						}
					}else if(j==13){
						if (val.equalsIgnoreCase("")) {
							val = "No";
						} else if (val.equalsIgnoreCase("X")) {
							val = "Yes";
						}
					}else if(j==14){
						if (val.equalsIgnoreCase("")) {
							val = "No";
						} else if (val.equalsIgnoreCase("X")) {
							val = "Yes";
						}
					}else if(j==17){
						val = (String)hostSpoMethodTbl.get(val);
					}else if(j==20){
						// Applied even to a blank value, so an empty read time shows as "
						// (Seconds)" rather than "-", because the result is no longer empty.
						val = val + " (Seconds)" ;
					}else if(j==21){
						if (val.equalsIgnoreCase("")) {
							val = "Unsecure data transfer";
						} else if (val.equalsIgnoreCase("O")) {
							val = "Optional data transfer security";
						} else if (val.equalsIgnoreCase("R")) {
							val = "Only use secure transfer";
						}
					}else if(j==22){
						if (val.equalsIgnoreCase("")) {
							val = "Unsecure data transfer";
						} else if (val.equalsIgnoreCase("H")) {
							val = "Encode data";
						} else if (val.equalsIgnoreCase("A")) {
							val = "Only authentication";
						} else if (val.equalsIgnoreCase("S")) {
							val = "Integrity protection";
						} else if (val.equalsIgnoreCase("X")) {
							val = "Privacy protection";
						}
						
					}else if(j==23){
						// Unlike most code columns, a blank pool type has no text of its own and
						// becomes "-".
						if (val.equalsIgnoreCase("P")) {
							val = "Automatic selection of a printer from pool";
						} else if (val.equalsIgnoreCase("A")) {
							val = "Copies to all printers of the pool";
						}
					}else if(j==24){
						if (val.equalsIgnoreCase("")) {
							val = "No";
						} else if (val.equalsIgnoreCase("X")) {
							val = "Yes";
						}
					}else if(j==25){
						if (val.equalsIgnoreCase("")) {
							val = "No";
						} else if (val.equalsIgnoreCase("X")) {
							val = "Yes";
						}
					}else if(j==26){
						if (val.equalsIgnoreCase("")) {
							val = "DEFAULT: Printer default setting";
						} else if (val.equalsIgnoreCase("S")) {
							val = "SIMPLEX: Print on one side";
						} else if (val.equalsIgnoreCase("D")) {
							val = "DUPLEX: Print on both sides";
						} else if (val.equalsIgnoreCase("T")) {
							val = "TUMBLE DUPLEX: Print both sides reversed";
						}
					}else if(j==27){
						if (val.equalsIgnoreCase("")){
							val = "No";
						} else if (val.equalsIgnoreCase("X")) {
							val = "Yes";
						}
					}
					
					// One check covers blank raw values, failed map lookups and the unparsable
					// timestamp alike.
					if (val == null || val.length() == 0) {
						val = "-";
					}					
					rowData.add(val);
				}
				printOut("Name of a spool device : " + devName+ " and its details : "+rowData);
				printOut(String.valueOf(rowData.size()));
				// main passes false, so a debug run only prints the rows.
				if(addMeasures){
					addNewMeasure(devName, rowData);
				}
			
			}			
		    
		}catch (Exception e) {
			// An exception stops the remaining devices for this run; measures added before it
			// stay.
			printOut("Got Exception in " + reportingName + " "+e.toString());
		}
	}
	
	/**
	 * One printing pass from the command line, with no measures added.
	 */
	public static void main(String argsIn[]) {
		AsAbapSpoDevTest_cf tmsTestCF = new AsAbapSpoDevTest_cf(argsIn);
		tmsTestCF.debugComputeMeasures(new Hashtable(), false);
	}

}
