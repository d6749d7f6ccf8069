package unnamed;

import java.io.BufferedReader;
import java.util.ArrayList;

/**
 * Base of the tests that read SNMP objects (SNMP v2c) from the agent at targetHost:snmpPortNo
 * with the read community community, through net-snmp's snmpwalk (Debian package snmp). The
 * subclass sets snmpPortNo and community from its arguments ("-snmpPort", "-snmpCommunity";
 * 161 and "public" when not given).
 */
public class EgSnmpTest extends EgTest {

	public String community = "public";
	public String snmpPortNo = "161";
	// the OIDs (".1.3.6...") and values of the last runSnmpCmdForOid, row by row
	public String[] lhs = new String[0];
	public String[] rhs = new String[0];

	public EgSnmpTest(String[] args) {
		super(args);
	}

	/**
	 * Reads the objects of the subtree oid (a walk; snmpwalk gets the object oid itself when the
	 * subtree holds none) into lhs and rhs, string values without their quotes. False when the
	 * agent does not answer or has no such object.
	 */
	public boolean runSnmpCmdForOid(String oid) {
		lhs = new String[0];
		rhs = new String[0];
		ArrayList oids = new ArrayList();
		ArrayList values = new ArrayList();
		// net-snmp options: -On numeric OIDs, -Oq "oid value" per line split at the first space,
		// -Oe enums as numbers, -t 3 a 3 s timeout, -r 1 one retry.
		BufferedReader[] reader = executeProgram("snmpwalk -v 2c -c " + community + " -On -Oq -Oe -t 3 -r 1 "
				+ targetHost + ":" + snmpPortNo + " " + oid);
		if (reader == null)
			return false;
		try {
			String line;
			while ((line = reader[1].readLine()) != null) {
				line = line.trim();
				int sp = line.indexOf(' ');
				// Lines that don't start with a numeric OID, or have no value, belong to a
				// multi-line value or are not object lines.
				if (!line.startsWith(".") || sp < 0)
					continue;
				String value = line.substring(sp + 1).trim();
				// The agent's "No Such Object/Instance" and end-of-MIB answers are not values.
				if (value.startsWith("No Such ") || value.startsWith("No more variables"))
					continue;
				// "\"eth0\"" becomes "eth0". The length check keeps a lone '"' as it is.
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				oids.add(line.substring(0, sp));
				values.add(value);
			}
			String err = reader[2].readLine();
			// stderr is logged only when the walk gave no object at all.
			if (err != null && oids.size() == 0)
				logToErrorFile("ERROR", entity, "snmpwalk of " + oid + " on " + targetHost + ":" + snmpPortNo + ": " + err);
		} catch (Exception e) {
			logToErrorFile("ERROR", entity, "snmpwalk of " + oid + " on " + targetHost + ":" + snmpPortNo + " failed: " + e);
		} finally {
			closeReader(reader[1]);
			closeReader(reader[2]);
			destroy(process);
		}
		lhs = (String[]) oids.toArray(new String[oids.size()]);
		rhs = (String[]) values.toArray(new String[values.size()]);
		// lhs[k] and rhs[k] always belong to the same object.
		return lhs.length > 0;
	}
}
