package unnamed;

/**
 * Real user monitoring (see EgRUMBase): one row per country of the clients (from -ip_location_file).
 */
public class RUMCountryTest extends EgRUMBase {

	public RUMCountryTest(String[] args) {
		super(args);
	}

	String getKey(RUMMeasureData data) {
		// "Unknown" when no country was set for the client.
		return data.country;
	}
}
