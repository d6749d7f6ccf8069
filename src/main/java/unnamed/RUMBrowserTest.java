package unnamed;

/**
 * Real user monitoring (see EgRUMBase): one row per browser (its family, e.g. Chrome, Firefox).
 */
public class RUMBrowserTest extends EgRUMBase {

	public RUMBrowserTest(String[] args) {
		super(args);
	}

	String getKey(RUMMeasureData data) {
		// The browser that UserAgentUtil.getBrowser gave when the beacon was parsed.
		return data.browser;
	}
}
