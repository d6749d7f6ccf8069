package unnamed;

/**
 * Real user monitoring (see EgRUMBase): one row per kind of device (Desktop, Tablet, Mobile).
 */
public class RUMDeviceTest extends EgRUMBase {

	public RUMDeviceTest(String[] args) {
		super(args);
	}

	String getKey(RUMMeasureData data) {
		// The device as UserAgentUtil.getDevice gave it. RUMAppTest counts only Desktop, Tablet
		// and Mobile.
		return data.device;
	}
}
