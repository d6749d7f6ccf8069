package unnamed;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Base of the tests of Tomcat's configuration: computeValues() reads conf/server.xml of the
 * Tomcat whose base directory (CATALINA_BASE, e.g. /var/lib/tomcat10) is given as -tomcat_home.
 */
public abstract class TomcatConfigBase extends GenericTest {

	public Document data;
	protected String configFile;

	public TomcatConfigBase(String[] args) {
		super(args);
		String home = getValueForParam("tomcat_home");
		// Without -tomcat_home, configFile stays null; computeValues reports that rather than the
		// constructor.
		if (home != null)
			configFile = home + File.separator + "conf" + File.separator + "server.xml";
	}

	/**
	 * Reads server.xml into data; false when it cannot.
	 */
	public boolean computeValues() {
		if (configFile == null) {
			logToErrorFile("ERROR", entity, "-tomcat_home is not given");
			return false;
		}
		try {
			// The factory defaults apply: not namespace aware and not validating.
			data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configFile));
			return true;
		} catch (Exception e) {
			// On failure, data keeps whatever document it held before.
			logToErrorFile("ERROR", entity, "Cannot read " + configFile + ": " + e);
			return false;
		}
	}
}
