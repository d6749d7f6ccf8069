package unnamed;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Reads the server version and the database names of a PostgreSQL server for the PostgreSQL
 * tests, which hand it their driver class, connection properties and URL.
 */
public class PgHelper {

	private static final String entity = "PgHelper";

	/**
	 * args are the test's arguments; the helper reads none of them.
	 */
	public PgHelper(String[] args) {
	}

	/**
	 * The server's version as "major.minor" (e.g. "9.6", "15.8"); null when it cannot be read.
	 */
	public String getDBVersion(String driver, java.util.Properties props, String url) {
		Connection con = null;
		try {
			// Loads the driver class so that DriverManager can find a driver for the URL.
			Class.forName(driver);
			con = DriverManager.getConnection(url, props);
			DatabaseMetaData md = con.getMetaData();
			// For example, major 15 and minor 8 give "15.8".
			return md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion();
		} catch (Exception e) {
			EgTest.writeErrorLog("ERROR", entity, "Cannot read the version of " + url + ": " + e);
			return null;
		} finally {
			// Closing in finally also covers the failure paths, and close() swallows its own
			// errors.
			close(con);
		}
	}

	/**
	 * The names of the server's databases that take connections (not the templates); null when
	 * they cannot be read.
	 */
	public ArrayList getDBName(String driver, java.util.Properties props, String url) {
		Connection con = null;
		try {
			Class.forName(driver);
			con = DriverManager.getConnection(url, props);
			Statement s = con.createStatement();
			ResultSet rs = s.executeQuery("select datname from pg_database where not datistemplate and datallowconn order by datname");
			// The list is empty, not null, when the server has no such databases.
			ArrayList names = new ArrayList();
			while (rs.next())
				names.add(rs.getString(1));
			rs.close();
			s.close();
			return names;
		} catch (Exception e) {
			EgTest.writeErrorLog("ERROR", entity, "Cannot read the databases of " + url + ": " + e);
			return null;
		} finally {
			close(con);
		}
	}

	/**
	 * Accepts null and stays silent, so a close failure never replaces the method's own result.
	 */
	private static void close(Connection con) {
		try {
			if (con != null)
				con.close();
		} catch (Exception e) {
		}
	}
}
