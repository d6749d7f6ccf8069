package unnamed;

import com.eg.apm.APMUtils;
import com.eg.jtm.DataBaseUtils;

import java.util.Hashtable;

import javax.mail.URLName;

/**
 * Base of the tests that report the transactions of a Java JVM (business transactions and their
 * application flow).
 */
public abstract class BusinessTransTestBase extends BTMBase {

	protected static final Double minusFive = new Double(-5);
	/**
	 * Shared by every instance and keyed by the JDBC URL string, so each URL is parsed once per
	 * JVM; entries are never removed.
	 */
	protected static final Hashtable<String, Hashtable<String, String>> jdbcURLDetails = new Hashtable<String, Hashtable<String, String>>();

	// the node id of this JVM in the application flow
	protected String NodeID;

	public BusinessTransTestBase(String[] args) {
		super(args);
		// Copied once here, so a later change of nodeId is not seen through NodeID.
		NodeID = nodeId;
	}

	/**
	 * The server type, server, port and database of a JDBC URL, parsed once per URL.
	 */
	public Hashtable DataBaseInfo(String jdbcURLString) {
		Hashtable retHash = (Hashtable) jdbcURLDetails.get(jdbcURLString);
		if (retHash == null) {
			retHash = DataBaseUtils.getDBInfo(jdbcURLString, null, null);
			jdbcURLDetails.put(jdbcURLString, retHash);
		}
		APMUtils.btmLogger.debug("{} Method DataBaseInfo returns : {}", loggerDispStr, retHash);
		return retHash;
	}

	/**
	 * protocol://host[:port] of a mail end point; "-" when it has none or cannot be parsed.
	 */
	protected String getEmailEndPoint(String endPointData) {
		try {
			// Null, empty and one-character values give "-" without being parsed.
			if (endPointData == null || endPointData.length() <= 1)
				return "-";
			StringBuffer endPoint = new StringBuffer();
			URLName urlName = new URLName(endPointData);
			String protocol = urlName.getProtocol();
			String host = urlName.getHost();
			int port = urlName.getPort();
			if (protocol != null) {
				endPoint.append(protocol);
				endPoint.append("://");
			}
			if (host != null) {
				endPoint.append(host);
			}
			if (port != -1) {
				endPoint.append(":");
				endPoint.append(port);
			}
			return endPoint.toString();
		} catch (Exception e) {
			APMUtils.btmLogger.error("{} Exception occurred while retriving Email EndPoint {}", loggerDispStr, e);
		}
		// Reached only after an exception.
		return "-";
	}
}
