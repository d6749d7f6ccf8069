package unnamed;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Base of the tests of Tomcat's users: computeValues() reads conf/tomcat-users.xml of the
 * Tomcat whose base directory (CATALINA_BASE, e.g. /var/lib/tomcat10) is given as -tomcat_home.
 */
public abstract class TomcatUsersBase extends GenericTest {

	public Document data;
	protected String configFile;

	public TomcatUsersBase(String[] args) {
		super(args);
		String home = getValueForParam("tomcat_home");
		if (home != null)
			configFile = home + File.separator + "conf" + File.separator + "tomcat-users.xml";
	}

	/**
	 * Reads the users file into data; false when it cannot.
	 */
	public boolean computeValues() {
		if (configFile == null) {
			logToErrorFile("ERROR", entity, "-tomcat_home is not given");
			return false;
		}
		try {
			data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configFile));
			return true;
		} catch (Exception e) {
			logToErrorFile("ERROR", entity, "Cannot read " + configFile + ": " + e);
			return false;
		}
	}
}
