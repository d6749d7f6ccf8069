/*
 * Runs the qshape command on the active mail queue and turns its output into measures. The first
 * data line becomes one row of eleven numbers passed to addNewMeasure, and each later data line
 * becomes a row of twelve strings collected in queue_dd. freeTest and each computeMeasures call
 * start queue_dd empty, and the useSUDO parameter decides whether the command is run through sudo.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ActiveQueueTest extends GenericTest {
    /**
     * Per-domain rows from the last run, each holding the domain followed by eleven raw column
     * strings.
     */
    public ArrayList queue_dd = new ArrayList();

    private boolean isUseSUDO = false;
    private String cmdToExec = "";

    EgUtilities egutil = null;


    /**
     * This constructor instantiates objects of this class with the command line
     *
     * @param commandLineParams arguments to the command line.
     */

    public ActiveQueueTest(String commandLineParams[]) {
        super(commandLineParams);

        // Passes on the inherited measureCount unchanged.
        setMeasureCount(measureCount);
        isNewDynamicInfoTest = true;
        String us = getValueForParam("useSUDO");
        // Only "true" or "yes", in any case, turns on sudo.
        if (us != null && (us.equalsIgnoreCase("true") || us.equalsIgnoreCase("yes")))
            isUseSUDO = true;
        if (isUseSUDO)
            cmdToExec  = "sudo qshape  active | head";
        else
            cmdToExec  = "qshape  active | head";

        egutil = EgUtilities.createInstance();

    }

    @Override
    public void freeTest() {
        queue_dd = new ArrayList();
    }

    /**
     * Runs qshape on the active queue; the first data line gives the measures,
     * the following lines give the per-domain rows.
     *
     * @param dataStore test data.
     */

    @Override
    public void computeMeasures(Hashtable dataStore) {
        ArrayList aList = new ArrayList();
        queue_dd = new ArrayList();

        try {
            // Element 0 is read as the list of output lines, and element 1 is printed as aErr when
            // that list is empty.
            aList = egutil.getExecOutputLines(cmdToExec);


            String domain = "";
            String localInToken = "";

            // With fewer than two elements nothing is recorded for this run.
            if (aList == null || aList.size() < 2) {
                System.err.println("[" + entity + "] cmdToExec-->" + cmdToExec + " aList " + aList);
                return;
            }

            ArrayList aOut = (ArrayList) aList.get(0);
            if (aOut == null || aOut.size() == 0) {
                System.err.println("[" + entity + "] cmdToExec-->" + cmdToExec + " aOut " + aOut + " aErr" + aList.get(1));
                return;
            }


            int aOutSizeVal = aOut.size();

            // Starts at index 1, skipping the first output line (the column header).
            for (int i = 1; i < aOutSizeVal; i++) {
                String localOutToken = null;
                String localInTokenCount = null;
                String localOutTokenCount = null;
                String randomCount = null;
                String r1 = null;
                String r2 = null;
                String r4 = null;
                String r5 = null;
                String r1to10 = null;
                String mail_queud_for_8 = null;

                String line = "";
                line = (String) aOut.get(i);

                if (line == null || line.length() == 0)
                    continue;
                line = line.trim();


                // StringTokenizer treats each character of the delimiter string as a separator, so
                // this splits on runs of spaces; tabs are not separators.
                StringTokenizer tokenizer = new StringTokenizer(line, "  ");

                // A data line needs the domain plus eleven columns; shorter lines are skipped.
                if (tokenizer.countTokens() < 12)
                    continue;

                domain = tokenizer.nextToken().trim();


                // Index 1 is the first data line, the totals. If it is skipped, localInToken stays
                // "", which is neither null nor "0", so later rows are still collected.
                if (i == 1) {
                    localInToken = tokenizer.nextToken().trim();
                    localOutToken = tokenizer.nextToken().trim();
                    localInTokenCount = tokenizer.nextToken().trim();
                    localOutTokenCount = tokenizer.nextToken().trim();
                    randomCount = tokenizer.nextToken().trim();
                    r1 = tokenizer.nextToken().trim();
                    r2 = tokenizer.nextToken().trim();
                    r4 = tokenizer.nextToken().trim();
                    r5 = tokenizer.nextToken().trim();
                    r1to10 = tokenizer.nextToken().trim();
                    mail_queud_for_8 = tokenizer.nextToken().trim();

                    // A non-numeric column throws here, and the outer catch then ends the whole
                    // loop, so no later rows are read.
                    Double cq_tot_cnt = Double.valueOf(localInToken);
                    Double cq_verr_rcpt = Double.valueOf(localOutToken);
                    Double cq_cq_offset = Double.valueOf(localInTokenCount);
                    Double cq_cq_length = Double.valueOf(localOutTokenCount);


                    Double cq_cq_m1 = Double.valueOf(randomCount);
                    Double cq_cq_m12 = Double.valueOf(r1);
                    Double cq_cq_m60 = Double.valueOf(r2);
                    Double cq_cq_m300 = Double.valueOf(r4);
                    Double cq_cq_m3600 = Double.valueOf(r5);
                    Double cq_cq_m36_12hr = Double.valueOf(r1to10);
                    Double cq_cq_m3600_loop = Double.valueOf(mail_queud_for_8);

                    ArrayList oneRow1 = new ArrayList();

                    oneRow1.add(cq_tot_cnt);
                    oneRow1.add(cq_verr_rcpt);
                    oneRow1.add(cq_cq_offset);
                    oneRow1.add(cq_cq_length);
                    oneRow1.add(cq_cq_m1);
                    oneRow1.add(cq_cq_m12);
                    oneRow1.add(cq_cq_m60);
                    oneRow1.add(cq_cq_m300);
                    oneRow1.add(cq_cq_m3600);
                    oneRow1.add(cq_cq_m36_12hr);

                    oneRow1.add(cq_cq_m3600_loop);



                    // Eleven values in column order, without the domain.
                    addNewMeasure(oneRow1);
                } else {
                    // Later lines keep their columns as unparsed strings, so non-numeric values do
                    // not stop the loop here.
                    String attribName = tokenizer.nextToken().trim();
                    String attribVal = tokenizer.nextToken().trim();
                    String attribVal1 = tokenizer.nextToken().trim();
                    String attribVal2 = tokenizer.nextToken().trim();
                    String attribVal3 = tokenizer.nextToken().trim();
                    String attribVal4 = tokenizer.nextToken().trim();
                    String attribVal5 = tokenizer.nextToken().trim();
                    String attribVal6 = tokenizer.nextToken().trim();
                    String attribVal7 = tokenizer.nextToken().trim();
                    String attribVal8 = tokenizer.nextToken().trim();
                    String attribVal9 = tokenizer.nextToken().trim();

                    // When the totals line's first count is "0", every per-domain row is dropped.
                    if (localInToken == null || localInToken.equals("0")) {
                        continue;
                    }



                    ArrayList oneRow = new ArrayList();
                    // Rows hold twelve entries: the domain, then the eleven columns in order.
                    oneRow.add(domain);      //Domain
                    oneRow.add(attribName);
                    oneRow.add(attribVal);
                    oneRow.add(attribVal1);
                    oneRow.add(attribVal2);
                    oneRow.add(attribVal3);
                    oneRow.add(attribVal4);
                    oneRow.add(attribVal5);
                    oneRow.add(attribVal6);
                    oneRow.add(attribVal7);

                    oneRow.add(attribVal8);
                    oneRow.add(attribVal9);
                    queue_dd.add(oneRow);
                }

            }  //for...
        } catch (Exception e) {
            // Rows added before the failure stay in queue_dd.
            e.printStackTrace();
        }

    }

    /**
     * Runs one collection with an empty data store, using the command-line parameters.
     */
    public static void main(String[] args) {

        ActiveQueueTest cQTest = new ActiveQueueTest(args);
        Hashtable hash = new Hashtable();
        cQTest.computeMeasures(hash);

    }
}
