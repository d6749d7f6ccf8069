package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OraInstStatusTest against the Oracle stand-in: its script runs SQL*Plus (stubs/bin/sqlplus) of
 * the Oracle home that the instance names (dba_libraries); availability and uptime, then a
 * restart between two runs, then a closed instance, then a user whose password holds "$$".
 */
class OraInstStatusTestTest {

	@Test
	void reportsUptimeAndRestartsThroughSqlPlus(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		Files.createDirectories(dir.resolve("lib"));
		Path home = dir.resolve("oracle");
		Files.createDirectories(home.resolve("bin"));
		Files.createDirectories(home.resolve("network/admin"));
		// The link target resolves against basedir when that property is set, else the working
		// directory, and is made canonical so the link works from any directory.
		Files.createSymbolicLink(home.resolve("bin/sqlplus"),
				new File(System.getProperty("basedir", System.getProperty("user.dir")), "../stubs/bin/sqlplus").getCanonicalFile().toPath());
		try (OraStandIn ora = new OraStandIn(dir.resolve("data"))) {
			Files.writeString(home.resolve("network/admin/tnsnames.ora"), "ORCL =\n  (DESCRIPTION =\n"
					+ "    (ADDRESS = (PROTOCOL = TCP)(HOST = 127.0.0.1)(PORT = " + ora.port + "))\n"
					+ "    (CONNECT_DATA = (SID = ORCL)))\n");
			ora.update("insert into dba_libraries (owner, library_name, file_spec) values ('SYS', 'DBMS_SUMADV_LIB', ?)",
					home + "/lib/libqsmashr.so");
			OraInstStatusTest test = new OraInstStatusTest(ora.args("-mCount", "4"));
			test.executeTest();
			assertArrayEquals(new double[] {100, 120, -5, 0}, OraStandIn.values(test, "NULL|ORCL+"));

			// 1/(24*60) of a day is one minute, so this run sees an instance started one minute
			// earlier.
			ora.sql("update v$instance set startup_time = sysdate - 1/(24*60)");
			test.executeTest();
			assertArrayEquals(new double[] {100, 1, 60, 1}, OraStandIn.values(test, "NULL|ORCL+"));

			ora.sql("update v$instance set status = 'MOUNTED'");
			test.executeTest();
			assertArrayEquals(new double[] {0, -5, -5, -5}, OraStandIn.values(test, "NULL|ORCL+"));

			// a password that the shell would have changed
			ora.sql("update v$instance set status = 'OPEN'", "create user egmon password 'pa$$word' admin");
			// A new test object is needed because the user and password are constructor arguments;
			// the password is passed in encrypted form.
			test = new OraInstStatusTest(new String[] {"-host", "127.0.0.1", "-port", "" + ora.port, "-info",
					OraStandIn.SID, "-user", "egmon", "-password", EgCrypt.encrypt("pa$$word", true), "-mCount", "4"});
			test.executeTest();
			assertEquals(100.0, OraStandIn.values(test, "NULL|ORCL+")[0]);
		}
	}
}
