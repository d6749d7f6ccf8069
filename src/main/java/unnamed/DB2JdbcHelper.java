package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connections of the DB2 tests to one database, through the DB2 JDBC driver (type 4 URL
 * jdbc:db2://host:port/database). The password arrives as the test receives it (encrypted by
 * EgCrypt) and is decrypted here. The close methods take null.
 */
public class DB2JdbcHelper {

	private String url;
	private String user;
	private String password;

	public DB2JdbcHelper(String host, String port, String user, String password, String database) {
		this.url = "jdbc:db2://" + host + ":" + port + "/" + database;
		this.user = user;
		this.password = password;
	}

	/**
	 * A new connection to the database; null when it fails (logged).
	 */
	public Connection getConnection() {
		try {
			// Every call opens a new connection, decrypting the password anew; the caller must
			// close it.
			return DriverManager.getConnection(url, user, EgCrypt.decrypt(password));
		} catch (Exception e) {
			// Only the URL and user are logged.
			EgTest.writeErrorLog("ERROR", "DB2JdbcHelper", "Cannot connect to " + url + " as " + user + ": " + e);
			return null;
		}
	}

	public void closeResultSet(ResultSet rs) {
		// Close errors are swallowed so these calls can sit in finally blocks without throwing.
		try {
			if (rs != null)
				rs.close();
		} catch (Exception e) {
		}
	}

	public void closeStatement(Statement s) {
		try {
			if (s != null)
				s.close();
		} catch (Exception e) {
		}
	}

	public void closeConnection(Connection c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
		}
	}
}
