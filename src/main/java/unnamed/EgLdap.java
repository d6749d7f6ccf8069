package unnamed;

import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A directory search run in its own JVM by the directory-server tests, in the manner of
 * ldapsearch: "EgLdap -h host -p port -b base -s base|one|sub [-D bindDN -w password] filter";
 * without -w, the password is the environment's EG_LDAP_PASSWORD.
 * It prints each entry found as "dn: name" and one "attribute: value" line per value; a server
 * that can't be reached gives "client connection failed!" on standard error, any other failure
 * "ldap_search: message". Exit status 0 when the search ran.
 */
public class EgLdap {

	public static void main(String[] args) {
		String host = "localhost", port = "389", base = "", scope = "sub", dn = null, pwd = System.getenv("EG_LDAP_PASSWORD");
		String filter = "(objectClass=*)";
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (i + 1 < args.length && (a.equals("-h") || a.equals("-p") || a.equals("-b") || a.equals("-s")
					|| a.equals("-D") || a.equals("-w"))) {
				String v = args[++i];
				if (a.equals("-h"))
					host = v;
				else if (a.equals("-p"))
					port = v;
				else if (a.equals("-b"))
					base = v;
				else if (a.equals("-s"))
					scope = v;
				else if (a.equals("-D"))
					dn = v;
				else
					pwd = v;
			} else if (!a.startsWith("-")) {
				filter = a.startsWith("(") ? a : "(" + a + ")";
			}
		}
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		if (dn != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, dn);
			env.put(Context.SECURITY_CREDENTIALS, pwd == null ? "" : pwd);
		}
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			SearchControls sc = new SearchControls();
			sc.setSearchScope(scope.equals("base") ? SearchControls.OBJECT_SCOPE
					: scope.equals("one") ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE);
			NamingEnumeration results = ctx.search(base, filter, sc);
			while (results.hasMore()) {
				SearchResult r = (SearchResult) results.next();
				System.out.println("dn: " + r.getNameInNamespace());
				NamingEnumeration attrs = r.getAttributes().getAll();
				while (attrs.hasMore()) {
					Attribute attr = (Attribute) attrs.next();
					for (int i = 0; i < attr.size(); i++)
						System.out.println(attr.getID() + ": " + attr.get(i));
				}
				System.out.println();
			}
		} catch (CommunicationException e) {
			System.err.println("client connection failed!");
			System.exit(1);
		} catch (NamingException e) {
			System.err.println("ldap_search: " + e.getMessage());
			System.exit(1);
		} finally {
			try {
				if (ctx != null)
					ctx.close();
			} catch (NamingException e) {
			}
		}
	}
}
