package unnamed;

/**
 * Real user monitoring (see EgRUMBase): one row per type of page view (page, iframe, ajax).
 */
public class RUMPageTypeTest extends EgRUMBase {

	public RUMPageTypeTest(String[] args) {
		super(args);
	}

	String getKey(RUMMeasureData data) {
		// "page" when the beacon's type was missing or empty. Otherwise the value is kept exactly
		// as sent.
		return data.pageType;
	}
}
