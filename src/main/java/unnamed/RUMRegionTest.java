package unnamed;

/**
 * Real user monitoring (see EgRUMBase): one row per region of the clients (from -ip_location_file).
 */
public class RUMRegionTest extends EgRUMBase {

	public RUMRegionTest(String[] args) {
		super(args);
	}

	String getKey(RUMMeasureData data) {
		// "Unknown" when no region was set for the client.
		return data.region;
	}
}
