package unnamed;

import java.util.Hashtable;

public class AppEvtTest extends GenericTest {
	/**
	 * This constructor instantiates objects of this class with the command line arguments.
	 * @param commandLineParams to the command line.
	 */
	public AppEvtTest(String commandLineParams[]) {
		super(commandLineParams);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
	}
	/**
	 * Computes no measures; main only constructs the test and runs this empty method.
	 */
	@Override
	public void computeMeasures(Hashtable dataStore) {
	}

	public static void main(String args[]) {
		AppEvtTest evetTest = new AppEvtTest(args);
		Hashtable hash = new Hashtable();
		evetTest.computeMeasures(hash);
	}
}
