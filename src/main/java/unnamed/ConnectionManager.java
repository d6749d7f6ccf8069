package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Connections of the Oracle tests, through the Oracle JDBC thin driver. Passwords arrive as the
 * tests receive them (encrypted by EgCrypt) and are decrypted here.
 *
 * checkDataguardAvailability also notes the database's version detail, which
 * getOracleVersionDetail("reportingName:sid") gives back afterwards.
 */
public class ConnectionManager {

	// "reportingName:sid" -> [Integer major version, "true"/"false" connected to the root
	// container of a CDB, "true"/"false" multitenant (CDB) database]
	private static Hashtable versionDetails = new Hashtable();

	/**
	 * A connection to the instance sid at host:port; null when it fails (logged).
	 */
	public static Connection getConnection(String entity, String host, String port, String sid, String user,
			String pwd, boolean debug) {
		// SID form, e.g. "jdbc:oracle:thin:@dbhost:1521:ORCL".
		return connect(entity, "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid, user, pwd, debug);
	}

	/**
	 * A connection to the service sid (e.g. a pluggable database) at host:port; null when it fails.
	 */
	public static Connection getOraServiceConn(String entity, String host, String port, String sid, String user,
			String pwd, boolean debug) {
		// Service form with "//" and "/", e.g. "jdbc:oracle:thin:@//dbhost:1521/PDB1".
		return connect(entity, "jdbc:oracle:thin:@//" + host + ":" + port + "/" + sid, user, pwd, debug);
	}

	/**
	 * A connection to a cluster (RAC) database: to its service serviceName when service is set,
	 * else to the instance sid; null when it fails.
	 */
	public static Connection getOraClstrConn(String entity, String host, String port, String sid, boolean service,
			String serviceName, String user, String pwd, boolean debug) {
		if (service)
			return getOraServiceConn(entity, host, port, serviceName, user, pwd, debug);
		return getConnection(entity, host, port, sid, user, pwd, debug);
	}

	private static Connection connect(String entity, String url, String user, String pwd, boolean debug) {
		try {
			if (debug)
				System.out.println(entity + " connecting to " + url + " as " + user);
			// The password is decrypted only here. The debug line and the error log carry the URL
			// and user, never the password.
			return DriverManager.getConnection(url, user, EgCrypt.decrypt(pwd));
		} catch (Exception e) {
			EgTest.writeErrorLog("ERROR", entity, "Cannot connect to " + url + " as " + user + ": " + e);
			return null;
		}
	}

	/**
	 * True when the database takes part in Data Guard: it is a standby, or it ships its redo to a
	 * standby destination. Also notes the version detail of the database (see
	 * getOracleVersionDetail); false, and no detail, when the database cannot be reached.
	 */
	public static boolean checkDataguardAvailability(String entity, String host, String port, String sid,
			String user, String pwd, boolean debug, String reportingName) {
		Connection c = getConnection(entity, host, port, sid, user, pwd, debug);
		// Nothing is noted on this path, so getOracleVersionDetail keeps returning any detail
		// noted earlier for the key.
		if (c == null)
			return false;
		Statement s = null;
		boolean dataguard = false;
		try {
			s = c.createStatement();
			ArrayList detail = new ArrayList();
			String version = firstValue(s, "select version from v$instance");
			// The major version is the part before the first dot, e.g. "19.0.0.0.0" gives 19. A
			// version without a dot throws here and ends in the catch: false, with no detail
			// noted.
			int major = Integer.parseInt(version.substring(0, version.indexOf('.')));
			boolean multitenant = false;
			boolean root = false;
			// the CDB column and v$pdbs exist from 12c on; PDB$SEED is seen only from the root
			if (major >= 12) {
				multitenant = "YES".equalsIgnoreCase(firstValue(s, "select cdb from v$database"));
				// Root is only tested in a CDB; a non-CDB keeps both flags false.
				if (multitenant)
					root = Integer.parseInt(firstValue(s, "select count(*) from v$pdbs where name = 'PDB$SEED'")) > 0;
			}
			detail.add(new Integer(major));
			detail.add(String.valueOf(root));
			detail.add(String.valueOf(multitenant));
			// Noted before the role queries, so a failure in them still leaves this detail.
			versionDetails.put(reportingName + ":" + sid, detail);

			String role = firstValue(s, "select database_role from v$database");
			int standbyDests = Integer.parseInt(firstValue(s,
					"select count(*) from v$archive_dest where target = 'STANDBY' and status = 'VALID'"));
			// Any role other than PRIMARY (e.g. PHYSICAL STANDBY) counts. A primary counts only
			// with at least one valid STANDBY destination.
			dataguard = (role != null && !role.equalsIgnoreCase("PRIMARY")) || standbyDests > 0;
		} catch (Exception e) {
			EgTest.writeErrorLog("ERROR", entity, "Data Guard check of " + reportingName + ":" + sid + " failed: " + e);
		} finally {
			close(s, c);
		}
		return dataguard;
	}

	/**
	 * The version detail noted for "reportingName:sid" by the last checkDataguardAvailability;
	 * null when there is none.
	 */
	public static ArrayList getOracleVersionDetail(String key) {
		// The table is static and shared by all tests; entries are replaced, never removed.
		return (ArrayList) versionDetails.get(key);
	}

	/**
	 * "reportingName:sid" -> [name, db_unique_name, database_role, open_mode] of the database
	 * (from v$database); empty when it cannot be read.
	 */
	public static Hashtable getDataGuardStatus(String entity, String host, String port, String sid, String user,
			String pwd, boolean debug, String reportingName) {
		Hashtable status = new Hashtable();
		Connection c = getConnection(entity, host, port, sid, user, pwd, debug);
		if (c == null)
			return status;
		Statement s = null;
		try {
			s = c.createStatement();
			ResultSet rs = s.executeQuery("select name, db_unique_name, database_role, open_mode from v$database");
			if (rs.next()) {
				ArrayList row = new ArrayList();
				// Columns 1 to 4 in the order of the select.
				for (int i = 1; i <= 4; i++)
					row.add(rs.getString(i));
				status.put(reportingName + ":" + sid, row);
			}
			rs.close();
		} catch (Exception e) {
			EgTest.writeErrorLog("ERROR", entity, "Data Guard status of " + reportingName + ":" + sid + " failed: " + e);
		} finally {
			close(s, c);
		}
		return status;
	}

	/**
	 * The ORACLE_HOME of the instance: the directory above the lib directory of the server's
	 * DBMS_SUMADV_LIB library; null when it cannot be read.
	 */
	public static String getOracleHome(String entity, String host, String port, String sid, String user, String pwd,
			boolean debug) {
		Connection c = getConnection(entity, host, port, sid, user, pwd, debug);
		if (c == null)
			return null;
		Statement s = null;
		try {
			s = c.createStatement();
			String spec = firstValue(s, "select file_spec from dba_libraries where library_name = 'DBMS_SUMADV_LIB'");
			if (spec == null)
				return null;
			// Backslashes become slashes so Windows paths match "/lib/" too.
			spec = spec.replace('\\', '/');
			int lib = spec.lastIndexOf("/lib/");
			// The last "/lib/" is used, e.g. "/opt/ora/lib/x.so" gives "/opt/ora". A path starting
			// with "/lib/" has no directory above it and gives null.
			return lib > 0 ? spec.substring(0, lib) : null;
		} catch (Exception e) {
			EgTest.writeErrorLog("ERROR", entity, "Cannot read the Oracle home of " + host + ":" + port + ":" + sid + ": " + e);
			return null;
		} finally {
			close(s, c);
		}
	}

	private static String firstValue(Statement s, String query) throws Exception {
		ResultSet rs = s.executeQuery(query);
		try {
			// Null when there is no row, and also when the first column is SQL NULL.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			rs.close();
		}
	}

	private static void close(Statement s, Connection c) {
		try {
			if (s != null)
				s.close();
		} catch (Exception e) {
		}
		try {
			// c is never null here; callers reach close only after a successful connect.
			c.close();
		} catch (Exception e) {
		}
	}
}
