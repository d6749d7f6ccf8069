package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Reads HP-UX kernel tunable usage from the kcusage output and reports current value, max value
 * and usage percent for each tunable listed.
 */
public class KernelTunablesTest extends GenericTest {

	String command = "kcusage";

	public KernelTunablesTest(String[] testPrmList) {
		super(testPrmList);
		setMeasureCount(measureCount);
	}

	/*
	 * The following are the hpux based kernel tunables
	 * Tunable              Current Dflt  Max   Block      Usage %     Max%
	 maxdsiz              0x4000000  0x4000000 0x7B03A000   16.0 bytes  2%
	 maxdsiz_64bit        0x40000000 0x40000000   0x40000000    12.0 bytes  1%
	 maxtsiz              0x4000000  0x4000000 0x40000000 512.0 KB   0%
	 maxtsiz_64bit        0x40000000 0x40000000   0x40000000  1.0 MB   0%
	 maxfiles_lim                4096          4096         4096 3892               94%
	 maxssiz              0x35555000 0x800000 0x35555000    99.0 KB   1%
	 maxssiz_64bit        0x800000   0x800000   0x40000000   128.0 KB   0%
	 maxuprc (max per user procs)               1024         1024          896   256               29%
	 max_thread_proc                      1024               1024                4096              32%
	 nflocks                         600           700          500  97               19%
	 nproc                                1344          2048          1024  343             33%
	 shmmax               0x40000000 0x40000000 0xFC0000000   11.0 bytes   0% 
	 */

	// Parses a size value given either in decimal or as hex text with a 0x prefix.
	private double parseSize(String s) {
		if(s.startsWith("0x") || s.startsWith("0X")){
			return Long.parseLong(s.substring(2), 16);
		}
		return Double.parseDouble(s);
	}

	public void computeMeasures(Hashtable htMetrics) {

		// The order of this list sets the order of the measure values, three per tunable; a
		// tunable missing from the output gets -1 for each, so later values keep their places.
		ArrayList tunablesList = new ArrayList();
		tunablesList.add("maxdsiz");
		tunablesList.add("maxdsiz_64bit");
		tunablesList.add("maxtsiz");
		tunablesList.add("maxtsiz_64bit");
		tunablesList.add("maxfiles_lim");
		tunablesList.add("maxssiz");
		tunablesList.add("maxssiz_64bit");
		tunablesList.add("maxuprc");
		tunablesList.add("max_thread_proc");
		tunablesList.add("nflocks");
		tunablesList.add("nproc");
		tunablesList.add("shmmax");


		ArrayList values = new ArrayList();
		
		if(meAgentless){
			//if in agentless mode, then do not collect data 
			//only send the dummy entry when not a threshold entry
			isNewDynamicInfoTest = true;
			return;
		}
		
		ArrayList commandOuputList =  EgUtilities.createInstance().getCommandOutputLines(command);
		if(commandOuputList == null || commandOuputList.size() == 0){
			return ;
		}
		for(int k=0; k<tunablesList.size(); k++){

			String name = (String) tunablesList.get(k);
			int valuesBefore = values.size();
			for(int i=0; i<commandOuputList.size(); i++){
				String currentLine = (String) commandOuputList.get(i);

				// Header and separator lines are skipped.
				if(currentLine.startsWith("Tunable") || currentLine.startsWith("tunable") || currentLine.startsWith("===========")){
					continue;
				}
				StringTokenizer lineTokens = new StringTokenizer(currentLine);
				int tokenLength = lineTokens.countTokens();
				// A line with fewer than two tokens stops the scan for this tunable, so later
				// lines are not searched.
				if(tokenLength < 2){
					break;// move to next tunable
				}
				String tunable = lineTokens.nextToken();

				if(tunable == null || tunable.length() == 0){
					continue;// go to the next line
				}
				// The name is compared with the first token only; a parenthesized description
				// after it, as in "maxuprc (max per user procs)", is skipped.
				if(tunable.equalsIgnoreCase(name)){

					String currentStr = lineTokens.nextToken();
					if(currentStr.startsWith("(")){
						while(!currentStr.endsWith(")")){
							currentStr = lineTokens.nextToken();
						}
						currentStr = lineTokens.nextToken();
					}
					lineTokens.nextToken();// default value, not used
					String maxStr = lineTokens.nextToken();
					double cValue;
					double maxValue;
					
					// These tunables are counts and are used as they are. The rest are sizes in
					// bytes, given in decimal or as hex text such as 0x4000000.
					if(name.equalsIgnoreCase("maxfiles_lim") || name.equalsIgnoreCase("maxuprc") || name.equalsIgnoreCase("max_thread_proc") || 
							name.equalsIgnoreCase("nflocks") || name.equalsIgnoreCase("nproc")){
						
						cValue = Double.parseDouble(currentStr);
						maxValue = Double.parseDouble(maxStr);
						
					} else {
						// size tunables are converted from bytes to MB
						cValue = parseSize(currentStr) / 1048576.0;
						maxValue = parseSize(maxStr) / 1048576.0;
					}

					// Usage percent is current divided by max times 100, so 343 of 1024 gives
					// about 33.5.
					String usageValStr = EgDbInfo.formatValue(cValue/maxValue*100);
					values.add(new Double(cValue));
					values.add(new Double(maxValue));
					values.add(new Double(usageValStr));

				}
			}
			if(values.size() == valuesBefore){
				values.add(new Double(-1));
				values.add(new Double(-1));
				values.add(new Double(-1));
			}

		}

		addNewMeasure(values);


	}

}
