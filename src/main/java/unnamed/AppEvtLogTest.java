/*
 * Marks itself as a dynamic-info test and, when the "info" parameter is not blank, passes its
 * trimmed value to setSid.
 */
package unnamed;

public class AppEvtLogTest extends GenericTest {
	private String sidName = null;

	public AppEvtLogTest(String commandLineParams[]) {
		super(commandLineParams);
		isNewDynamicInfoTest = true;
		String infoValue = getValueForParam("info");
		if (infoValue != null && !infoValue.equals("") && infoValue.trim().length() > 0) {
			sidName = infoValue.trim();
			setSid(sidName);
		}
	}
}
