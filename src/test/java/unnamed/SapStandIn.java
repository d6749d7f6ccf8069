package unnamed;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.h2.tools.Server;

/**
 * The SAP system stand-in (stubs.sap.SapServer) for the tests: system number NN is an H2 TCP
 * server on 127.0.0.1:33NN (a free NN) with the database "sap" made from the stand-in's schema,
 * with client 001, user EGMON (password secret) and the time zone UTC; each test adds the rows it
 * needs with row(...).
 */
class SapStandIn implements AutoCloseable {

	final Server server;
	final String sysno;

	SapStandIn(Path baseDir) throws Exception {
		Server s = null;
		String nn = null;
		// Tries NN from 10 to 99. A SQLException from start means port 33NN is already taken, so
		// the next NN is tried.
		for (int i = 10; i < 100 && s == null; i++) {
			try {
				// -ifNotExists lets the first connection create the database "sap" under baseDir.
				s = Server.createTcpServer("-tcpPort", "33" + i, "-ifNotExists", "-baseDir", baseDir.toString()).start();
				nn = "" + i;
			} catch (SQLException e) {
				// port taken
			}
		}
		server = s;
		sysno = nn;
		// The schema must exist before the rows below are inserted.
		sql("RUNSCRIPT FROM 'classpath:/stubs/sap/sap-schema.sql'");
		row("T000", "001", "Test client");
		row("USR02", "001", "EGMON", "secret");
		// The instance name sapdev_DEV_<sysno> is what a test's -instancename has to match.
		sql("INSERT INTO RFCSI (RFCHOST, RFCSYSID, RFCDEST, RFCTZONE) VALUES ('sapdev', 'DEV', ?, '0')", "sapdev_DEV_" + sysno);
	}

	/** Runs one statement, its ? parameters set to values in order. */
	void sql(String statement, Object... values) throws Exception {
		// Opens a new connection for each statement; the server's user is sa with an empty
		// password.
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:33" + sysno + "/sap", "sa", "");
				java.sql.PreparedStatement ps = c.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.execute();
		}
	}

	/** Inserts one row of the table, its values in column order. */
	void row(String table, Object... values) throws Exception {
		// The quotes keep the table name's case in H2. With no column list, values must cover
		// every column in order.
		StringBuffer sql = new StringBuffer("INSERT INTO \"" + table + "\" VALUES (");
		for (int i = 0; i < values.length; i++)
			sql.append(i > 0 ? ", ?" : "?");
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:33" + sysno + "/sap", "sa", "");
				PreparedStatement ps = c.prepareStatement(sql.append(")").toString())) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	/** The logon arguments of a test of this system (JCo 2 unless more says -Jco_version 3.x), then more. */
	String[] args(String... more) {
		// -port is 32NN beside -sysno NN; for example, NN 12 gives port 3212.
		String[] base = {"-host", "127.0.0.1", "-port", "32" + sysno, "-sysno", sysno, "-clientname", "001", "-sapuser", "EGMON",
				"-password", "secret", "-router", "none"};
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	/** The UTC time secondsAgo seconds ago in the pattern (the system's clock is UTC). */
	static String ago(int secondsAgo, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The long 1000L keeps the product from overflowing int for large secondsAgo; 3600 gives
		// the time one hour ago.
		return f.format(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
	}

	public void close() {
		server.stop();
	}
}
