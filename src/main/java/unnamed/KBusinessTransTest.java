package unnamed;

/**
 * The key business transactions of a Java JVM: the same as BusinessTransTest for the URL patterns
 * the user defined (URL_Patterns, "name:pattern,..."), which the tracing agent marks as key
 * transactions. There is no Summary row.
 */
public class KBusinessTransTest extends BusinessTransTest {

	/**
	 * As BusinessTransTest's, with the key transaction settings at positions 1, 2 and 21.
	 */
	protected static final String[] keyPropsOrder = new String[propsOrder.length];
	static {
		// The base's propsOrder is copied and left unchanged; every position not set below keeps
		// its setting.
		System.arraycopy(propsOrder, 0, keyPropsOrder, 0, propsOrder.length);
		keyPropsOrder[1] = "URL_Patterns";
		keyPropsOrder[2] = "Key_Excluded_Patterns";
		keyPropsOrder[21] = "Key_Max_Grouped_Urls_Per_Measure_Period";
	}

	public KBusinessTransTest(String[] args) {
		super(args);
	}

	protected String[] getPropsOrder() {
		return keyPropsOrder;
	}

	protected String getThresholdPrefix() {
		// This test's thresholds are read under this prefix.
		return "Thresh4KB>";
	}
}
