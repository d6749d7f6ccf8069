package unnamed;

import java.io.File;

/**
 * Base of the tests of Tomcat's users: computeValues() reads conf/tomcat-users.xml of the
 * Tomcat whose base directory (CATALINA_BASE, e.g. /var/lib/tomcat10) is given as -tomcat_home.
 */
public abstract class TomcatUsersBase extends TomcatConfigBase {

	public TomcatUsersBase(String[] args) {
		super(args);
		// This overrides the server.xml path the superclass constructor set, so computeValues
		// parses tomcat-users.xml into data.
		String home = getValueForParam("tomcat_home");
		if (home != null)
			configFile = home + File.separator + "conf" + File.separator + "tomcat-users.xml";
	}
}
