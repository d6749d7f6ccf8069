package unnamed;

/**
 * Real user monitoring (see EgRUMBase): one row per location (city) of the clients (from -ip_location_file).
 */
public class RUMLocationTest extends EgRUMBase {

	public RUMLocationTest(String[] args) {
		super(args);
	}

	String getKey(RUMMeasureData data) {
		// "Unknown" when no location was set for the client.
		return data.location;
	}
}
