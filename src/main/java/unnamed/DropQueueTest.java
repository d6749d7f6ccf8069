/*
 * The constructor fixes the shell command once, adding a sudo prefix when useSUDO is "true" or
 * "yes" in any case. Each computeMeasures call runs the command through EgUtilities and skips the
 * header at output index 0. It turns the row at index 1 into eleven Doubles handed to
 * addNewMeasure, and appends each later row of at least twelve tokens to queue_dd as twelve
 * strings. queue_dd is replaced with an empty list at the start of each computeMeasures and by
 * freeTest, so rows from an earlier run are dropped.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Runs the qshape maildrop report and turns its output into one totals measure plus per-row detail
 * lists kept in queue_dd.
 */
public class DropQueueTest extends GenericTest{
	
	/**
	 * Test to find drop queue 
	 */
	
	public ArrayList queue_dd = new ArrayList();
	
	private boolean isUseSUDO = false;	
	private String cmdToExec ="";
	
	EgUtilities egutil = null;
		
	public DropQueueTest (String args[]) {
		super(args);
		
		setMeasureCount(measureCount);
		isNewDynamicInfoTest=true; //  a field to set up the test dynamically     
		
		String useSUDO = getValueForParam("useSUDO");
		if (useSUDO != null) {
			if (useSUDO.equalsIgnoreCase("true") || useSUDO.equalsIgnoreCase("yes")) {
				isUseSUDO = true;
			}
		}
		if (isUseSUDO) {
			// The output is piped through head, which by default keeps only its first ten lines,
			// so at most nine rows after the header reach the parsing loop.
			cmdToExec = "sudo qshape  maildrop | head";
		} else {
			cmdToExec = "qshape  maildrop | head";
		}
		egutil = EgUtilities.createInstance();																																																																																						
    }

	/**
	 * Drops the detail rows of the last computeMeasures by pointing queue_dd at a new empty list.
	 */
	public void freeTest() {
		queue_dd = new ArrayList();
	}	

	public void computeMeasures(Hashtable currentConfig) {
		
		ArrayList aMeasBufs = new ArrayList();
		// A fresh list per run keeps rows of an earlier call apart from this one's; anyone still
		// holding the old list keeps seeing the old rows.
		queue_dd = new ArrayList();
		
		try {

			// The result must hold at least two elements: index 0 is the list of output lines, and
			// index 1 is printed as the error output when there are no lines.
			ArrayList aList = egutil.getExecOutputLines(cmdToExec);

			ArrayList aOut = null;
			String currentTS = "";

			if (aList == null || aList.size() < 2) {
				System.err.println(
					"[" + entity + "] cmdToExec-->" + cmdToExec + " aList " + aList);
				return;
			}

			aOut = (ArrayList) aList.get(0);
			if (aOut == null || aOut.size() == 0) {
				System.err.println(
					"[" + entity + "] cmdToExec-->" + cmdToExec + " aOut " + aOut + " aErr" + aList.get(1));
				return;
				
			}
						
			String aLine = "";

			String desc = "";
			String cost = "";
			String sourceex = "";
			String costex = "";

			int size = aOut.size();
			
			// Starting at 1 means the header line at index 0 is never parsed.
			for (int i = 1; i < size; i++) { 
				
				aLine = (String) aOut.get(i);
				if(aLine == null || aLine.length() == 0){
					continue;
				}
				
				aLine = aLine.trim();
				
				// The delimiter string holds two spaces, but StringTokenizer treats it as a set of
				// characters, so it splits on every single space and collapses runs: "a   b"
				// yields two tokens.
				StringTokenizer aTok = new StringTokenizer(aLine,"  ");
				
				int checkCount = aTok.countTokens();
				
				// Rows with fewer than twelve tokens are skipped, and tokens past the twelfth are
				// ignored. If the row at index 1 is skipped here, currentTS stays empty, and since
				// empty is not "0" the later rows are still kept.
				if(checkCount < 12){
					continue;
				}
				 
				desc = (String)aTok.nextToken();
				desc = desc.trim();

				// the first line holds the totals; later lines are per-queue details
				if (i == 1) {

					currentTS = ((String) aTok.nextToken()).trim(); // 1

					cost = ((String) aTok.nextToken()).trim(); // 2

					String rateIn = ((String) aTok.nextToken()).trim(); // 3
					String dlvPkt = ((String) aTok.nextToken()).trim(); // 4

					String dlvCost = ((String) aTok.nextToken()).trim(); // 5
					String hops = ((String) aTok.nextToken()).trim(); // 6

					String Phops = ((String) aTok.nextToken()).trim(); // 7
					String hmean = ((String) aTok.nextToken()).trim(); // 8
					String hsdev = ((String) aTok.nextToken()).trim(); // 9

					String skbCur = ((String) aTok.nextToken()).trim(); // 10
					String ckbCur = ((String) aTok.nextToken()).trim(); // 11

					
					// A token that is not a number throws NumberFormatException here, which the
					// outer catch reports; the loop ends, so no later rows reach queue_dd.
					Double cts = new Double(currentTS);
					Double costd = new Double(cost);
					Double rateInd = new Double(rateIn);
					Double dlvPktd = new Double(dlvPkt);
					Double dlvCostd = new Double(dlvCost);
					Double hopsd = new Double(hops);
					Double Phopsd = new Double(Phops);
					Double hmeand = new Double(hmean);
					Double hsdevd = new Double(hsdev);
					
					Double skbCurd = new Double(skbCur);
					Double ckbCurd = new Double(ckbCur);
					
					ArrayList aDyn = new ArrayList();
					aDyn.add(cts);
					aDyn.add(costd);
					aDyn.add(rateInd);
					aDyn.add(dlvPktd);
					aDyn.add(dlvCostd);
					aDyn.add(hopsd);
					aDyn.add(Phopsd);
					aDyn.add(hmeand);
					aDyn.add(hsdevd);
					
					aDyn.add(skbCurd);
					aDyn.add(ckbCurd);
				
					// The eleven values go in the order they follow the first token; that first
					// token is not part of the measure.
					addNewMeasure(aDyn); 

				} else {
					// collate all new infomation

					sourceex = ((String) aTok.nextToken()).trim(); // 1

					costex = ((String) aTok.nextToken()).trim();  // 2

					String rateInex = ((String) aTok.nextToken()).trim();        // 3

					String dlvex = ((String) aTok.nextToken()).trim();           // 4

					String dlvCostex = ((String) aTok.nextToken()).trim();        // 5
					
					String hopsDrop = ((String) aTok.nextToken()).trim();        // 6
					String phopsDrop = ((String) aTok.nextToken()).trim();       // 7
					String hmeandrop = ((String) aTok.nextToken()).trim();       // 8
					String hsdevdrop = ((String) aTok.nextToken()).trim();       // 9

					String skbCur = ((String) aTok.nextToken()).trim();          // 10
					String ckbCur = ((String) aTok.nextToken()).trim();          // 11
								

					// details are only kept when the total of the first line is non-zero
					if(currentTS == null || currentTS.equals("0")){
						continue;
					}

					// Each detail row holds twelve strings in column order, starting with the
					// first token, and none of them is converted to a number.
					ArrayList aInstName = new ArrayList();

					aInstName.add(desc);        // 0
					aInstName.add(sourceex);

					aInstName.add(costex);
					aInstName.add(rateInex);
					aInstName.add(dlvex);
					aInstName.add(dlvCostex);

					aInstName.add(hopsDrop);
					aInstName.add(phopsDrop);
					aInstName.add(hmeandrop);
					aInstName.add(hsdevdrop);

					aInstName.add(skbCur);
					aInstName.add(ckbCur);

					queue_dd.add(aInstName);
					
				}
			}
		} catch (Exception se) {
				// Measures already added and rows already stored stay in place when a later step
				// fails.
				se.printStackTrace();
			} // end of catch

	}

}
