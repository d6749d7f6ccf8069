package unnamed;

import com.eg.EgDateInfo;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Base of the SAP ABAP tests, and of SapAbapInstanceValidator's check, that reach the SAP system
 * through SAP JCo 3. The logon comes from the arguments -host (the application server), -sysno,
 * -clientname, -sapuser, -password and -router ("none" or blank for none); they make the JCo
 * destination destName, whose properties this class's DestinationDataProvider gives.
 */
public class AsAbapJco3Base extends GenericTest {

	// destination name -> its logon properties
	private static Hashtable destinations = new Hashtable();
	/**
	 * JCo hands this listener over when the provider below is registered; it stays null until
	 * then.
	 */
	private static DestinationDataEventListener destListener = null;

	public String destName;
	// the SAP server (host and system number) in the static tables of the tests; one String
	// object per server, so that it also serves as the server's lock
	public String thisServer;
	public String sysNo;
	public String clientName;
	public String sapUser;
	public String password;
	public String router;

	// "SUCCESS", or the key and text of the JCo error of the last logon or call
	String validationMsg = "SUCCESS";
	// RFCDEST of RFC_SYSTEM_INFO: the name host_SID_NN of the instance logged on to
	String instanceName = null;

	public AsAbapJco3Base(String[] args) {
		super(args);
		sysNo = value("sysno");
		clientName = value("clientname");
		sapUser = value("sapuser");
		password = value("password");
		router = value("router");
		// interned so that every test of the same host and system number holds the same String
		// object and can lock on it.
		thisServer = (targetHost + "_" + sysNo).intern();
		// The user is upper-cased, so user names that differ only in case share one destination.
		destName = "EG_" + targetHost + "_" + sysNo + "_" + clientName + "_" + sapUser.toUpperCase();
		Properties p = new Properties();
		// A Properties value must not be null, so a missing host becomes "".
		p.setProperty(DestinationDataProvider.JCO_ASHOST, targetHost == null ? "" : targetHost);
		p.setProperty(DestinationDataProvider.JCO_SYSNR, sysNo);
		p.setProperty(DestinationDataProvider.JCO_CLIENT, clientName);
		p.setProperty(DestinationDataProvider.JCO_USER, sapUser);
		p.setProperty(DestinationDataProvider.JCO_PASSWD, password);
		p.setProperty(DestinationDataProvider.JCO_LANG, "EN");
		// A blank router, or "none" in any case, sets no saprouter.
		if (router.length() > 0 && !router.equalsIgnoreCase("none"))
			p.setProperty(DestinationDataProvider.JCO_SAPROUTER, router);
		registerDestination(destName, p);
	}

	private String value(String name) {
		String v = getValueForParam(name);
		return v == null ? "" : v.trim();
	}

	/**
	 * Gives JCo the destination's properties; JCo is told when they changed (e.g. a new password).
	 */
	private static synchronized void registerDestination(String name, Properties p) {
		// JCo allows one DestinationDataProvider per process. It is registered once, and it serves
		// every destination from the static table.
		if (!Environment.isDestinationDataProviderRegistered()) {
			Environment.registerDestinationDataProvider(new DestinationDataProvider() {
				public Properties getDestinationProperties(String destinationName) {
					// A name that was never registered gives null.
					return (Properties) destinations.get(destinationName);
				}

				// Supporting events makes JCo pass a listener, which is used to announce changed
				// properties.
				public boolean supportsEvents() {
					return true;
				}

				public void setDestinationDataEventListener(DestinationDataEventListener listener) {
					destListener = listener;
				}
			});
		}
		// put returns the previous properties. A first registration or identical settings sends no
		// event.
		Properties old = (Properties) destinations.put(name, p);
		// Changed settings, e.g. a new password, make JCo drop what it holds for this destination.
		if (old != null && !old.equals(p) && destListener != null)
			destListener.updated(name);
	}

	/**
	 * Logs on and off; false (with the error in getErrorMsgForValidation) when the logon fails.
	 */
	public boolean getConnection() {
		try {
			// ping logs on and off, which only checks that the logon works.
			JCoDestinationManager.getDestination(destName).ping();
			validationMsg = "SUCCESS";
			return true;
		} catch (JCoException e) {
			validationMsg = e.getKey() + ": " + e.getMessage();
			logToErrorFile("ERROR", entity + " : " + reportingName, "Cannot log on to " + thisServer + ": " + validationMsg);
			return false;
		}
	}

	/**
	 * Asks the server for its system information (RFC_SYSTEM_INFO) and keeps the instance's name.
	 */
	public boolean executeCommand() {
		JCoFunction function = getFunction("RFC_SYSTEM_INFO");
		if (function == null)
			return false;
		try {
			executeFunction(function, false);
		} catch (JCoException e) {
			validationMsg = e.getKey() + ": " + e.getMessage();
			logToErrorFile("ERROR", entity + " : " + reportingName, "RFC_SYSTEM_INFO failed on " + thisServer + ": " + validationMsg);
			return false;
		}
		// RFCDEST is a fixed-width field, so its padding is trimmed.
		instanceName = function.getExportParameterList().getStructure("RFCSI_EXPORT").getString("RFCDEST").trim();
		return true;
	}

	public String getErrorMsgForValidation() {
		return validationMsg;
	}

	/** The name of the instance logged on to; null before executeCommand read it. */
	public String getInstanceNameForValidation() {
		return instanceName;
	}

	/** A call of the remote function; null when the system lacks it or cannot be reached. */
	public JCoFunction getFunction(String name) {
		try {
			// Getting the repository can log on, so a failed logon shows up here as a
			// JCoException.
			JCoFunction function = JCoDestinationManager.getDestination(destName).getRepository().getFunction(name);
			if (function == null) {
				printOut("Function " + name + " not found in " + thisServer);
				logToErrorFile("ERROR", entity + " : " + reportingName, "Function " + name + " not found in " + thisServer);
			}
			return function;
		} catch (JCoException e) {
			validationMsg = e.getKey() + ": " + e.getMessage();
			printOut("Cannot get function " + name + " from " + thisServer + ": " + e);
			logToErrorFile("ERROR", entity + " : " + reportingName, "Cannot get function " + name + " from " + thisServer + ": " + e);
			return null;
		}
	}

	/**
	 * Runs the function on the destination; with printTime, prints how long the call took.
	 */
	public void executeFunction(JCoFunction function, boolean printTime) throws JCoException {
		long start = System.currentTimeMillis();
		// The destination is looked up on every call, so a renewed destination is used at once.
		function.execute(JCoDestinationManager.getDestination(destName));
		if (printTime)
			printOut(function.getName() + " took " + (System.currentTimeMillis() - start) + " ms");
	}

	/** Starts a session: the calls until endSession share one logon. */
	public void setSessID() {
		try {
			// JCoContext binds the session to the calling thread. Every setSessID must be paired
			// with endSession on the same thread.
			JCoContext.begin(JCoDestinationManager.getDestination(destName));
		} catch (JCoException e) {
			printOut("Cannot start a session with " + thisServer + ": " + e);
		}
	}

	public void endSession() {
		try {
			// Ends the session that setSessID began on this thread.
			JCoContext.end(JCoDestinationManager.getDestination(destName));
		} catch (JCoException e) {
			printOut("Cannot end the session with " + thisServer + ": " + e);
		}
	}

	public void printOut(String str) {
		System.out.println(new EgDateInfo().egetDate() + " " + entity + " " + reportingName + " : " + str);
	}
}
