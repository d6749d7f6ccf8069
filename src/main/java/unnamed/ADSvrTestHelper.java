/*
 * Connects to an LDAP server through JNDI, reads an attribute of the root entry that names a
 * naming context, and looks that context up to confirm the server answers, timing the whole
 * exchange. Either constructor fills the env table that every connection uses, and
 * setConnectionTimeOut must come after the constructor because the table is created there.
 * executeDiscovery() tries rootDomainNamingContext first and defaultNamingContext second, then
 * keeps using whichever one worked. getResponseTime reads the start and end times of the most
 * recent attempt.
 */
package unnamed;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class ADSvrTestHelper {
	private String targetHost;
	private int portNo;
	/**
	 * JNDI environment shared by both constructors, setConnectionTimeOut and every
	 * InitialDirContext created in executeDiscovery.
	 */
	private Hashtable env = null;
	private NamingEnumeration ee;
	private StringTokenizer token1;
	private StringTokenizer token2;
	private Object obj;
	private String rootDomainNCStr;
	private String str = "";
	int port;
	public boolean found = false;
	double startTime;
	double endTime;
	double responseTime;
	String connectTimeOut;
	private boolean discovered = false;
	private boolean isRootAuthentication = true;
	String user;
	String domain;
	public void setConnectionTimeOut(int time) {
		connectTimeOut = "" + time;
		// The JNDI LDAP provider reads this property as milliseconds in string form.
		env.put("com.sun.jndi.ldap.connect.timeout", connectTimeOut);
	}

	public ADSvrTestHelper(String targetHost, int portNo, String domainName, String userName, String password, boolean sslEnabled) {
		env = new Hashtable();
		user = userName;
		domain = domainName;
		ee = null;
		responseTime = -1;
		this.targetHost = targetHost;
		this.portNo = portNo;
		this.targetHost = this.targetHost.trim();

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		String url = "ldap://" + this.targetHost + ":" + this.portNo;
		if (sslEnabled) {
			url = "ldaps://" + this.targetHost + ":" + this.portNo;
			String javaHome = System.getProperty("java.home");
			// Sets a JVM-wide property, so every SSL connection in the process uses the default
			// cacerts store.
			System.setProperty("javax.net.ssl.trustStore", javaHome + "/lib/security/cacerts");
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		env.put(Context.PROVIDER_URL, url);
		String user = userName + "@" + domainName;
		env.put(Context.SECURITY_PRINCIPAL, user);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.REFERRAL, "follow");
	}

	/**
	 * No principal or credentials are put in env, so this connects without a bind identity.
	 */
	public ADSvrTestHelper(String targetHost, int portNo, boolean sslEnabled) {
		env = new Hashtable();
		responseTime = -1;
		this.targetHost = targetHost;
		this.portNo = portNo;
		this.targetHost = this.targetHost.trim();

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		String url = "ldap://" + this.targetHost + ":" + this.portNo;
		if (sslEnabled) {
			url = "ldaps://" + this.targetHost + ":" + this.portNo;
			String javaHome = System.getProperty("java.home");
			System.setProperty("javax.net.ssl.trustStore", javaHome + "/lib/security/cacerts");
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		env.put(Context.PROVIDER_URL, url);
		env.put("java.naming.security.authentication", "simple");
		env.put("java.naming.referral", "follow");
	}

	public boolean executeDiscovery() {
		// Once an attribute has worked, each later call tries only that one and does not fall
		// back.
		if (discovered) {
			if (isRootAuthentication)
				return executeDiscovery("rootDomainNamingContext");
			else
				return executeDiscovery("defaultNamingContext");
		} else {
			boolean result = executeDiscovery("rootDomainNamingContext");
			if (result) {
				discovered = true;
				isRootAuthentication = true;
			} else {
				// Reached only when the root attribute failed; if this also fails, discovered
				// stays false and the next call tries both again.
				result = executeDiscovery("defaultNamingContext");
				if (result) {
					discovered = true;
					isRootAuthentication = false;
				}
			}
			return result;
		}
	}

	public boolean executeDiscovery(String conAttrib) {
		DirContext ctx = null;
		// Reset first, so a failed attempt returns false and getResponseTime then gives -1.
		found = false;
		try {

			// The timed span covers opening the connection and both lookups.
			startTime = System.currentTimeMillis();
			ctx = new InitialDirContext(env);
			Attributes attr = ctx.getAttributes("");
			// If the root entry lacks the attribute, get returns null and toString throws, and the
			// general handler returns false.
			rootDomainNCStr = attr.get(conAttrib).toString();
			// the attribute reads "name: value"; look up the naming context in the value
			if (rootDomainNCStr != null && rootDomainNCStr.length() != 0) {
				token1 = new StringTokenizer(rootDomainNCStr, ":");
				// The string reads like "rootDomainNamingContext: DC=corp,DC=local"; the first
				// token is skipped and the second, trimmed, is "DC=corp,DC=local".
				token1.nextToken();
				rootDomainNCStr = token1.nextToken();
				rootDomainNCStr = rootDomainNCStr.trim();
				// The result is not used; success means the lookup did not throw.
				Attributes attr1 = ctx.getAttributes(rootDomainNCStr);
				found = true;
			}
			endTime = System.currentTimeMillis();
			ctx.close();
		} catch (PartialResultException pe) {
			endTime = System.currentTimeMillis();
			pe.printStackTrace();
			try {
				if (ctx != null) {
					ctx.close();
				}
			} catch (Exception exe) {
			}
			// A partial result still counts as a reachable server, and endTime is set so a time
			// can be reported.
			found = true;
			ctx = null;
		} catch (Exception e) {
			// Only the principal is printed for diagnosis, never the password.
			System.out.println("UserPrincipalName = " + user + "@" + domain);
			e.printStackTrace();
			try {
				if (ctx != null) {
					ctx.close();
				}
			} catch (Exception exe) {
			}
			ctx = null;
			found = false;
		}
		ctx = null;
		return found;
	}

	private double getTimeDiff() {
		if (found) {
			responseTime = (double) (endTime - startTime);
			// Milliseconds to seconds: a 1500 ms difference gives 1.5.
			responseTime = (double) (responseTime / 1000);
			if (responseTime > 0) {
				double respTime = responseTime;
				responseTime = respTime;
			}
			return responseTime;
		} else
			return -1;
	}

	public double getResponseTime() {
		return getTimeDiff();
	}

	public static void main(String args[]) {
		// Six arguments are needed; an unparsable port falls back to 389 and the timeout is fixed
		// at 5000 ms.
		if (args.length < 6) {
			System.out.println("java ADSvrTestHelper <host> <ldap-port> <domain name> <username> <password> <ssl>");
			return;
		}

		String host = args[0];
		int ldapport = 389;
		try {
			ldapport = Integer.parseInt(args[1]);
		} catch (Exception e) {
			ldapport = 389;
		}
		String domainNm = args[2];
		String userNm = args[3];
		String pswd = args[4];
		boolean sslVal = false;
		String tempVal = args[5];
		if (tempVal != null && (tempVal.equalsIgnoreCase("true") || tempVal.equalsIgnoreCase("yes"))) {
			sslVal = true;
		}
		ADSvrTestHelper helper = null;
		// Here "none" must match exactly, in lower case, to choose the constructor without
		// credentials.
		if (!domainNm.equals("none") && !userNm.equals("none") && !pswd.equals("none")) {
			helper = new ADSvrTestHelper(host, ldapport, domainNm, userNm, pswd, sslVal);
		} else {
			helper = new ADSvrTestHelper(host, ldapport, sslVal);
		}
		helper.setConnectionTimeOut(5000);
		System.out.println(helper.executeDiscovery());
		System.out.println(helper.getResponseTime());
	}
}
