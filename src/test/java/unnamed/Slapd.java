package unnamed;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * A private Debian slapd for the directory tests, on a free loopback port: one database with the
 * given suffix (its top entry made), the stand-ins' schema (stubs/ldap/standin.schema) and the
 * given root DSE lines; the tests write their entries as the database's root DN.
 */
class Slapd implements AutoCloseable {

	static final String PASSWORD = "secret";
	final String suffix;
	final int port;
	private final Process process;

	Slapd(Path dir, String suffix, String rootDse) throws Exception {
		this.suffix = suffix;
		// Picks a free port by binding port 0; the port is released before slapd binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Made absolute so the include in slapd.conf does not depend on slapd's working directory.
		String schema = new File(System.getProperty("basedir", System.getProperty("user.dir")), "../stubs/ldap/standin.schema")
				.getCanonicalPath();
		Files.createDirectories(dir.resolve("db"));
		// "dn:" with an empty value is the root DSE entry; each line of rootDse must end with a
		// newline.
		Files.writeString(dir.resolve("rootdse.ldif"), "dn:\n" + rootDse);
		// rootdn and rootpw are what admin() binds with, so every entry is written as
		// cn=admin,<suffix>.
		Files.writeString(dir.resolve("slapd.conf"), "include /etc/ldap/schema/core.schema\ninclude " + schema + "\n"
				+ "modulepath /usr/lib/ldap\nmoduleload back_mdb\npidfile " + dir.resolve("slapd.pid") + "\n"
				+ "rootDSE " + dir.resolve("rootdse.ldif") + "\ndatabase mdb\nsuffix \"" + suffix + "\"\n"
				+ "rootdn \"cn=admin," + suffix + "\"\nrootpw " + PASSWORD + "\ndirectory " + dir.resolve("db") + "\n");
		// "-d 0" keeps slapd in the foreground, so this Process is slapd itself and destroy stops
		// it.
		process = new ProcessBuilder("/usr/sbin/slapd", "-f", dir.resolve("slapd.conf").toString(), "-h",
				"ldap://127.0.0.1:" + port + "/", "-d", "0").inheritIO().start();
		// Waits up to 10 s (100 × 100 ms) for the port to accept connections. If it never does,
		// the constructor still returns and the first bind fails.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	DirContext admin() throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + port);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, "cn=admin," + suffix);
		env.put(Context.SECURITY_CREDENTIALS, PASSWORD);
		return new InitialDirContext(env);
	}

	/**
	 * Adds the entry dn with the attributes given as name, value, name, value, ...
	 */
	void add(String dn, String... attrs) throws Exception {
		// True makes attribute names case-insensitive, so "objectClass" and "objectclass" end up
		// in one attribute.
		BasicAttributes a = new BasicAttributes(true);
		for (int i = 0; i < attrs.length; i += 2) {
			// A repeated name adds a value to the same attribute, as in "objectClass", "top",
			// "objectClass", "person".
			if (a.get(attrs[i]) == null)
				a.put(new BasicAttribute(attrs[i]));
			a.get(attrs[i]).add(attrs[i + 1]);
		}
		DirContext ctx = admin();
		ctx.createSubcontext(dn, a).close();
		ctx.close();
	}

	public void close() throws Exception {
		// Waits for slapd to exit so the port and the database files are released before the temp
		// directory is removed.
		process.destroy();
		process.waitFor();
	}
}
