/*
 * Registers a config-info test of three measures that, unless meAgentless is set, reports one row
 * whose key and values are all the string "##NA##"; main only prints a greeting.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class PageFile_cf extends GenericTest {

    public PageFile_cf(String[] ipArr) {
        super(ipArr);
        setMeasureCount(3);
        setConfigInfoTestFlag(true);
    }

    @Override
    public void computeMeasures(Hashtable gpHash) {
        if (!meAgentless) {
            ArrayList alCustom = new ArrayList();
            // Runs for i = 1 and 2, so the row gets exactly two "##NA##" values.
            for (int i = 1; i <= 2; i++) {
                alCustom.add("##NA##");
            }
            addNewMeasure("##NA##", alCustom);
        }
    }

    public static void main(String args[]) {
        System.out.println("Hello World!");
    }
}
