package unnamed;

import java.util.Hashtable;

/**
 * Dynamic-info test with a single measure; it computes nothing itself.
 */
class PageFileTest extends GenericTest {

    public PageFileTest(String[] ipArr) {
        super(ipArr);
        // Reports one value per entry; setting isDynamicInfoTest makes GenericTest treat this as a
        // dynamic-info test.
        setMeasureCount(1);
        isDynamicInfoTest = true;
    }

    /**
     * Adds no measures at all.
     */
    @Override
    public void computeMeasures(Hashtable gpHash) {

    }

}
