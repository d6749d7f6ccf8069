/*
 * Creates an H2 file database named SAMPLE in DB2 mode, loads the catalog script and adds a table.
 * It then serves that directory over H2 TCP and runs the test with the password encrypted and one
 * extra database name. It checks the two rows: one for the configured database and one for the
 * additional database.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IBMDb2ServiceTest against the DB2 stand-in (an H2 server with the SYSCAT catalog): the
 * configured database answers its catalog query; an additional database the server does not
 * have is unavailable.
 */
class IBMDb2ServiceTestTest {

	@Test
	void reportsEachDatabaseAvailability(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		// The file sits at dir/SAMPLE, so the TCP server started with dir as its base directory
		// exposes it as SAMPLE; no NODB file is ever created.
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + dir.resolve("SAMPLE") + ";MODE=DB2", "db2inst1", "db2pw");
				Statement s = c.createStatement()) {
			s.execute("RUNSCRIPT FROM 'classpath:/stubs/jdbc/db2-schema.sql'");
			s.execute("create table staff (id int primary key, name varchar(20))");
		}
		// Port 0 lets the server pick a free port, which getPort reads back for the test's
		// arguments.
		Server server = Server.createTcpServer("-tcpPort", "0", "-baseDir", dir.toString()).start();
		try {
			IBMDb2ServiceTest test = new IBMDb2ServiceTest(new String[] {"-host", "127.0.0.1", "-port", "" + server.getPort(),
					"-user", "db2inst1", "-password", EgCrypt.encrypt("db2pw", true), "-database", "SAMPLE",
					"-additional_databases", "NODB", "-query", "none"});
			test.executeTest();
			assertEquals(2, test.results.size());
			double[] sample = OraStandIn.values(test, "NULL|+SAMPLE");
			// SAMPLE must be 100 percent available with a non-negative second value, while the
			// missing NODB reports 0 and -5.
			assertTrue(sample[0] == 100 && sample[1] >= 0, java.util.Arrays.toString(sample));
			assertArrayEquals(new double[] {0, -5}, OraStandIn.values(test, "NULL|+NODB"));
		} finally {
			server.stop();
		}
	}
}
