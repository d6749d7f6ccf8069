package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name: the monitored servers are often reached by an address or a name that
 * their certificate does not carry.
 */
public class MyHostnameVerifier implements HostnameVerifier {

	public boolean verify(String hostname, SSLSession session) {
		// Returns true whatever the name and session, so no connection fails on a name mismatch.
		return true;
	}
}
