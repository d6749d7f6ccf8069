package unnamed;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.h2.tools.Server;

/**
 * The Oracle stand-in for the tests: an H2 TCP server on a free loopback port with the database
 * ORCL, made from the stand-in's schema (stubs/jdbc/oracle-schema.sql) and holding an open 19c
 * primary instance; each test adds the rows it needs through the stand-in driver.
 */
class OraStandIn implements AutoCloseable {

	static final String SID = "ORCL";
	static final String USER = "system";
	static final String PASSWORD = "manager";

	final Server server;
	final int port;

	OraStandIn(Path baseDir) throws Exception {
		// Port 0 lets H2 pick a free port, -ifNotExists lets the first connection create ORCL, and
		// -baseDir keeps the files in the test directory.
		server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", baseDir.toString()).start();
		// Read only after start, because port 0 was asked for.
		port = server.getPort();
		sql("RUNSCRIPT FROM 'classpath:/stubs/jdbc/oracle-schema.sql'",
				"insert into v$instance (instance_name, version, startup_time, status) values ('ORCL', '19.0.0.0.0', sysdate - 2/24, 'OPEN')",
				"insert into v$database (name, db_unique_name, database_role, open_mode, cdb) values ('ORCL', 'ORCL', 'PRIMARY', 'READ WRITE', 'NO')");
	}

	String url() {
		// Every connection goes to host:port:SID of this server.
		return "jdbc:oracle:thin:@127.0.0.1:" + port + ":" + SID;
	}

	/** Runs one statement, its ? parameters set to values in order. */
	void update(String statement, Object... values) throws Exception {
		// Each call opens and closes its own connection.
		try (Connection c = DriverManager.getConnection(url(), USER, PASSWORD);
				java.sql.PreparedStatement ps = c.prepareStatement(statement)) {
			// JDBC parameters are numbered from 1, so values[0] sets the first ?.
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.execute();
		}
	}

	void sql(String... statements) throws Exception {
		// Statements run in the given order on one connection; one that fails throws, and the ones
		// before it stay applied.
		try (Connection c = DriverManager.getConnection(url(), USER, PASSWORD); Statement s = c.createStatement()) {
			for (String statement : statements)
				s.execute(statement);
		}
	}

	/**
	 * The test's arguments for this instance (password encrypted, as the agent passes it), then more.
	 */
	String[] args(String... more) {
		String[] base = {"-host", "127.0.0.1", "-port", "" + port, "-info", SID, "-user", USER, "-password",
				EgCrypt.encrypt(PASSWORD, true)};
		// The base arguments come first, then more in their given order.
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	public void close() {
		server.stop();
	}

	static double[] values(EgTest test, String index) {
		// Null when the test made no row under index; callers that index into the result then
		// fail.
		EgResultSet rs = (EgResultSet) test.results.get(index);
		if (rs == null)
			return null;
		double[] v = new double[rs.values.length];
		for (int i = 0; i < v.length; i++)
			v[i] = ((Double) rs.values[i]).doubleValue();
		return v;
	}
}
