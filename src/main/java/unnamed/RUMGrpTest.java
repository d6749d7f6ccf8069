package unnamed;

/**
 * Real user monitoring (see EgRUMBase): one row per page group (the snippet's grp; Others when a page names none).
 */
public class RUMGrpTest extends EgRUMBase {

	public RUMGrpTest(String[] args) {
		super(args);
	}

	String getKey(RUMMeasureData data) {
		// "Others" when the beacon's grp was missing or empty.
		return data.group;
	}
}
