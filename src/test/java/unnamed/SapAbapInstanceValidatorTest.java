package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.SapControlStandIn;

/**
 * SapAbapInstanceValidator checks a SAP ABAP test's settings ("-name:value" parameters, as
 * RemoteControlThread gives them): a logon over JCo 2 or 3 to the SAP system stand-in, or a call
 * of the instance's SAPControl web service (its stand-in).
 */
class SapAbapInstanceValidatorTest {

	/**
	 * Boolean.TRUE fills the validator's (String[], Boolean) constructor, the form
	 * RemoteControlThread builds.
	 */
	static List<String> validate(String... params) {
		return new SapAbapInstanceValidator(params, Boolean.TRUE).getValidationMsgs();
	}

	@Test
	void checksTheLogonOverJco3AndJco2(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		String sysno;
		try (SapStandIn sap = new SapStandIn(dir)) {
			sysno = "-sysno:" + sap.sysno;
			String host = "-host:127.0.0.1", client = "-clientname:001", user = "-sapuser:EGMON";
			// The instance name sapdev_DEV_NN matches the RFCSI row that SapStandIn inserts for
			// its own sysno.
			String jco3 = "-Jco_version:3.x", jco2 = "-Jco_version:2.x", instance = "-instancename:sapdev_DEV_" + sap.sysno;
			assertEquals(Arrays.asList("SAP ABAP Instance Connectivity$#$OK", "Host IP/Name$#$OK", "SYSNO$#$OK", "Client Name$#$OK",
					"SAP UserName/Password$#$OK", "Instance name$#$OK"),
					validate(host, sysno, client, user, "-password:secret", "-router:none", instance, jco3));
			// A wrong instance name changes only the sixth message (index 5); the logon still
			// succeeds.
			assertEquals("Instance name$#$Invalid instance name",
					validate(host, sysno, client, user, "-password:secret", "-instancename:other_DEV_00", jco3).get(5));
			// A wrong password ends the list after five messages; no instance-name message
			// follows.
			assertEquals(Arrays.asList("SAP ABAP Instance Connectivity$#$ Name or password is incorrect (repeat logon)",
					"Host IP/Name$#$OK", "SYSNO$#$OK", "Client Name$#$OK", "SAP UserName/Password$#$Failed"),
					validate(host, sysno, client, user, "-password:wrong", instance, jco3));
			assertEquals(Arrays.asList("SAP ABAP Instance Connectivity$#$ Client 800 is not available in this system",
					"Host IP/Name$#$OK", "SYSNO$#$OK", "Client Name$#$Failed", "SAP UserName/Password$#$NA"),
					validate(host, sysno, "-clientname:800", user, "-password:secret", instance, jco2));
			// With correct settings, JCo 2 gives the same six OK messages as JCo 3.
			assertEquals(Arrays.asList("SAP ABAP Instance Connectivity$#$OK", "Host IP/Name$#$OK", "SYSNO$#$OK", "Client Name$#$OK",
					"SAP UserName/Password$#$OK", "Instance name$#$OK"),
					validate(host, sysno, client, user, "-password:secret", instance, jco2));
		}
		// no SAP system at that number any more
		assertEquals(Arrays.asList("SAP ABAP Instance Connectivity$#$Invalid sysno, connect to SAP gateway failed.",
				"Host IP/Name$#$OK", "SYSNO$#$Failed", "Client Name$#$NA", "SAP UserName/Password$#$NA"),
				validate("-host:127.0.0.1", sysno, "-clientname:001", "-sapuser:EGMON", "-password:secret", "-instancename:x"));
	}

	@Test
	void checksTheSapControlWebService(@TempDir Path dir) throws Exception {
		System.setProperty("eg.install.dir", dir.toString());
		// The users and process-list files are written into the directory handed to
		// SapControlStandIn.
		Files.write(dir.resolve("users"), Arrays.asList("sapadm:secret"));
		Files.write(dir.resolve("GetProcessList.csv"), Arrays.asList("process:name,description,dispstatus,pid",
				"disp+work,Dispatcher,SAPControl-GREEN,4711"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new SapControlStandIn(dir.toFile()));
		server.start();
		try {
			String port = "-wsdl_port:" + server.getAddress().getPort();
			// With a WSDL port given, the result has three messages: connectivity, host and port.
			assertEquals(Arrays.asList("SAPControl Web service connectivity$#$OK", "Host IP/Name$#$OK", "WSDL Port$#$OK"),
					validate("-host:127.0.0.1", port, "-os_username:sapadm", "-os_password:secret", "-instancename:none"));
			// Bad OS credentials deny the logon, and the WSDL port is reported as NA.
			assertEquals(Arrays.asList("SAPControl Web service connectivity$#$Invalid username/password; logon denied",
					"Host IP/Name$#$OK", "WSDL Port$#$NA"),
					validate("-host:127.0.0.1", port, "-os_username:sapadm", "-os_password:wrong", "-instancename:none"));
		} finally {
			server.stop(0);
		}
	}
}
