package unnamed;

import com.eg.EgDateInfo;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Base of the SAP ABAP tests, and of SapAbapInstanceValidator's check, that reach the SAP system
 * through SAP JCo 2. The logon comes from the arguments -host (the application server), -sysno,
 * -clientname, -sapuser, -password and -router ("none" or blank for none); the clients come from
 * a JCo client pool of those settings, one pool per server, client and user.
 */
public class AsAbapJco2Base extends GenericTest {

	// the most clients a pool hands out at once
	static final int MAX_CLIENTS = 10;
	// pool name -> its logon properties
	private static Hashtable pools = new Hashtable();
	// pool name -> the JCO.Repository of its functions
	private static Hashtable repositories = new Hashtable();

	public String poolName;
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

	public AsAbapJco2Base(String[] args) {
		super(args);
		sysNo = value("sysno");
		clientName = value("clientname");
		sapUser = value("sapuser");
		password = value("password");
		router = value("router");
		// interned so that every test of the same host and system number holds the same String
		// object and can lock on it.
		thisServer = (targetHost + "_" + sysNo).intern();
		// The user is upper-cased, so user names that differ only in case share one pool, e.g.
		// "EG_host_00_100_USER".
		poolName = "EG_" + targetHost + "_" + sysNo + "_" + clientName + "_" + sapUser.toUpperCase();
		Properties p = new Properties();
		// A Properties value must not be null, so a missing host becomes "". value() already keeps
		// the other settings non-null.
		p.setProperty("jco.client.ashost", targetHost == null ? "" : targetHost);
		p.setProperty("jco.client.sysnr", sysNo);
		p.setProperty("jco.client.client", clientName);
		p.setProperty("jco.client.user", sapUser);
		p.setProperty("jco.client.passwd", password);
		p.setProperty("jco.client.lang", "EN");
		// A blank router, or "none" in any case, sets no saprouter.
		if (router.length() > 0 && !router.equalsIgnoreCase("none"))
			p.setProperty("jco.client.saprouter", router);
		addPool(poolName, p);
	}

	private String value(String name) {
		// A missing parameter becomes "", and values are trimmed.
		String v = getValueForParam(name);
		return v == null ? "" : v.trim();
	}

	/** Adds the pool, or renews it when its settings changed (e.g. a new password). */
	private static synchronized void addPool(String name, Properties p) {
		// Static and synchronized because the tables and JCo's pool list are shared by all tests
		// in the process.
		Properties old = (Properties) pools.get(name);
		// Properties.equals compares every setting, so unchanged settings keep the existing pool
		// and its clients.
		if (old != null && old.equals(p))
			return;
		// The old pool is removed so that the pool is rebuilt with the new settings.
		if (JCO.getClientPoolManager().getPool(name) != null)
			JCO.removeClientPool(name);
		JCO.addClientPool(name, MAX_CLIENTS, p);
		pools.put(name, p);
		// A new repository reads the function metadata through the renewed pool.
		repositories.put(name, new JCO.Repository(name, name));
	}

	/**
	 * A logged-on client of the pool, to be given back with releaseClient; null (with the error in
	 * getErrorMsgForValidation) when the logon fails.
	 */
	public JCO.Client getConnection() {
		try {
			// Taking a client from the pool logs on when needed, and a logon error is thrown here.
			JCO.Client client = JCO.getClient(poolName);
			validationMsg = "SUCCESS";
			return client;
		} catch (JCO.Exception e) {
			validationMsg = e.getKey() + ": " + e.getMessage();
			logToErrorFile("ERROR", entity + " : " + reportingName, "Cannot log on to " + thisServer + ": " + validationMsg);
			return null;
		}
	}

	public void releaseClient(JCO.Client client) {
		if (client != null)
			JCO.releaseClient(client);
	}

	/** A call of the remote function; null when the system lacks it. */
	public JCO.Function createFunction(String name) {
		// Function names are upper-cased for the lookup. The constructor always registered the
		// repository of poolName.
		IFunctionTemplate template = ((JCO.Repository) repositories.get(poolName)).getFunctionTemplate(name.toUpperCase());
		if (template == null) {
			printOut("Function " + name + " not found in " + thisServer);
			logToErrorFile("ERROR", entity + " : " + reportingName, "Function " + name + " not found in " + thisServer);
			return null;
		}
		return template.getFunction();
	}

	/**
	 * Runs the function with the client; with printTime, prints how long the call took.
	 */
	public void executeFunction(JCO.Function function, JCO.Client client, boolean printTime) throws JCO.Exception {
		long start = System.currentTimeMillis();
		client.execute(function);
		if (printTime)
			printOut(function.getName() + " took " + (System.currentTimeMillis() - start) + " ms");
	}

	/**
	 * Asks the server for its system information (RFC_SYSTEM_INFO) and keeps the instance's name.
	 */
	public boolean executeCommand(JCO.Client client) {
		JCO.Function function = createFunction("RFC_SYSTEM_INFO");
		if (function == null)
			return false;
		try {
			executeFunction(function, client, false);
		} catch (JCO.Exception e) {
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

	public void printOut(String str) {
		System.out.println(new EgDateInfo().egetDate() + " " + entity + " " + reportingName + " : " + str);
	}
}
