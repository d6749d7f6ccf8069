/*
 * Runs a separate JVM that performs an LDAP base search of "cn=monitor,cn=ldbm" on the target. It
 * parses the colon-separated counters dbcachehits, dbcachetries, dbcachepagein and dbcachepageout
 * from that output. Each run reports three measures: cache hit percentage and page-in and page-out
 * rates, computed from the change since the previous call. The d_p* fields and b_firstTime carry
 * that baseline between calls, and error paths set b_firstTime so the next good run starts a fresh
 * baseline. prepareCmd builds the argument list, adding selected system properties from
 * prepareCmd1.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class NsDbCacheTest extends GenericTest {
	private String s_search = "cn=monitor,cn=ldbm";
	private String s_dn = "none";
	private String s_pwd = "none";
	private String errorMsg = " ";
	private EgUtilities egutil = EgUtilities.createInstance();
	/**
	 * Latest parsed counters; they persist across calls, so a counter absent from this run's
	 * output keeps its last value.
	 */
	private double d_dbchehits, d_dbcachetries, d_dbcachepagein, d_dbcachepageout;
	/**
	 * Counters from the previous successful parse; -1 marks that no baseline exists.
	 */
	private double d_pdbchehits, d_pdbcachetries, d_pdbcachepagein, d_pdbcachepageout;
	/**
	 * While true, the next successful parse only records a baseline and reports -1 for all three
	 * measures.
	 */
	private boolean b_firstTime;

	public NsDbCacheTest(String[] args) {
		super(args);
		d_dbchehits = 0.0;
		d_dbcachetries = 0.0;
		d_dbcachepagein = 0.0;
		d_dbcachepageout = 0.0;
		d_pdbchehits = -1.0;
		d_pdbcachetries = -1.0;
		d_pdbcachepagein = -1.0;
		d_pdbcachepageout = -1.0;
		b_firstTime = true;
		// Three measures: hit percentage, page-in rate, page-out rate, in that order everywhere
		// below.
		setMeasureCount(3);
		s_dn = getValueForParam("distinguishedname");
		s_pwd = getValueForParam("password");

	}

	public void computeMeasures(Hashtable hashtable) {
		try {
			String[] s_cmd = prepareCmd();
			// the password goes to EgLdap in its environment, so it is on no command line
			String[] s_env = null;
			if (s_pwd != null && !s_pwd.equalsIgnoreCase("none"))
				s_env = new String[] {"EG_LDAP_PASSWORD=" + s_pwd};
			// Element 0 is read as the search output lines and element 1 as the error lines
			// checked below.
			ArrayList arraylist = egutil.getExecOutputLines(s_cmd, s_env);
			// Any other result shape resets the baseline and adds no measure for this run.
			if (arraylist.size() != 2) {
				b_firstTime = true;
				return;
			}
			ArrayList arraylist_op = (ArrayList) arraylist.get(0);
			ArrayList arraylist_le = (ArrayList) arraylist.get(1);
			if (arraylist_op == null || arraylist_le == null) {
				b_firstTime = true;
				return;
			}
			if (arraylist_op.size() != 0) {
				boolean dbchehits = false;
				boolean dbcachetries = false;
				boolean dbcachepagein = false;
				boolean dbcachepageout = false;
				for (int i = 0; i < arraylist_op.size(); i++) {
					String s_line = (String) arraylist_op.get(i);
					StringTokenizer stringtokenizer = new StringTokenizer(
							s_line, ":");
					// Lines without a value after a colon are skipped, and keys must match
					// exactly.
					if (stringtokenizer.countTokens() > 1) {
						String s_temp = stringtokenizer.nextToken();
						s_temp.trim();
						if (s_temp.equals("dbcachehits")) {
							// A non-numeric value throws here and is handled by the catch block,
							// which reports -1s.
							d_dbchehits = Long.parseLong(stringtokenizer
									.nextToken().trim());
							dbchehits = true;
						} else if (s_temp.equals("dbcachetries")) {
							d_dbcachetries = Long.parseLong(stringtokenizer
									.nextToken().trim());
							dbcachetries = true;
						} else if (s_temp.equals("dbcachepagein")) {
							d_dbcachepagein = Long.parseLong(stringtokenizer
									.nextToken().trim());
							dbcachepagein = true;
						} else if (s_temp.equals("dbcachepageout")) {
							d_dbcachepageout = Long.parseLong(stringtokenizer
									.nextToken().trim());
							dbcachepageout = true;
						}
						// if all found; to break out of for loop
						if (dbchehits == true && dbcachetries == true
								&& dbcachepagein == true
								&& dbcachepageout == true)
							break;
					}

				}
				ArrayList arraylist_temp = new ArrayList();
				// With no earlier sample there is nothing to diff against.
				if (b_firstTime) {
					b_firstTime = false;
					arraylist_temp.add(new Double(-1.0D));
					arraylist_temp.add(new Double(-1.0D));
					arraylist_temp.add(new Double(-1.0D));
				} else {
					System.out.println("NsDbCacheTest");
					System.out.println("dbchehits: c: " + d_dbchehits + "  p: "
							+ d_pdbchehits);
					System.out.println("dbcachetries: c: " + d_dbcachetries
							+ "  p: " + d_pdbcachetries);
					System.out.println("dbcachepagein: c: " + d_dbcachepagein
							+ "  p: " + d_pdbcachepagein);
					System.out.println("dbcachepageout: c: " + d_dbcachepageout
							+ "  p: " + d_pdbcachepageout);
					double d_deltadbchehits = d_dbchehits - d_pdbchehits;
					double d_deltadbcachetries = d_dbcachetries
							- d_pdbcachetries;
					double d_deltadbcachepagein = d_dbcachepagein
							- d_pdbcachepagein;
					double d_deltadbcachepageout = d_dbcachepageout
							- d_pdbcachepageout;
					// A counter that went down, for example after a server restart, yields -1s,
					// but the current values still become the new baseline below.
					if (d_deltadbchehits < 0.0D || d_deltadbcachetries < 0.0D
							|| d_deltadbcachepagein < 0.0D
							|| d_deltadbcachepageout < 0.0D) {
						arraylist_temp.add(new Double(-1.0D));
						arraylist_temp.add(new Double(-1.0D));
						arraylist_temp.add(new Double(-1.0D));
					} else {
						// Example: hits 900 to 950 and tries 1000 to 1100 give 50 / 100 * 100 =
						// 50.0. When there were no new tries, the ratio is reported as 100.
						double value = 0.0D;
						if (d_deltadbcachetries != 0.0D)
							value = d_deltadbchehits / d_deltadbcachetries
									* 100D;
						else
							value = 100D;
						arraylist_temp.add(new Double(value));
						// Example: a page-in delta of 30 over a timeSinceLastTest of 60 gives 0.5.
						if (timeSinceLastTest > 0.0D) {
							arraylist_temp.add(new Double(d_deltadbcachepagein
									/ timeSinceLastTest));
							arraylist_temp.add(new Double(d_deltadbcachepageout
									/ timeSinceLastTest));
						} else {
							arraylist_temp.add(new Double(-1.0D));
							arraylist_temp.add(new Double(-1.0D));
						}
					}
				}
				// Saved on every parsed run, including first and negative-delta runs, so the next
				// call diffs from here.
				d_pdbchehits = d_dbchehits;
				d_pdbcachetries = d_dbcachetries;
				d_pdbcachepagein = d_dbcachepagein;
				d_pdbcachepageout = d_dbcachepageout;
				addNewMeasure(arraylist_temp);
				arraylist_temp = null;
			} else {
				// Empty output means the search failed. If the error list is also empty, get(0)
				// throws into the catch block.
				String s_errStr = (String) arraylist_le.get(0);
				if (s_errStr != null) {
					// A client connection failure and any other error both clear the baseline and
					// report -1s, and differ only in the message.
					if (s_errStr.indexOf("client connection failed!") >= 0) {
						errorMsg = new String(
								"Connection to the server failed");
						System.out.println(errorMsg);
						b_firstTime = true;
						ArrayList arrayList = new ArrayList();
						arrayList.add(new Double(-1));
						arrayList.add(new Double(-1));
						arrayList.add(new Double(-1));
						addNewMeasure(arrayList);
						arrayList = null;
						d_pdbchehits = -1.0D;
						d_pdbcachetries = -1.0D;
						d_pdbcachepagein = -1.0D;
						d_pdbcachepageout = -1.0D;
					} else {
						System.out.println(" in else line =" + s_errStr);
						errorMsg = new String(targetHost + ":" + portNo
								+ ": " + "Object specified may be not existing in the directory");
						System.out.println(errorMsg);
						b_firstTime = true;
						ArrayList arraylist_temp = new ArrayList();
						arraylist_temp.add(new Double(-1.0D));
						arraylist_temp.add(new Double(-1.0D));
						arraylist_temp.add(new Double(-1.0D));
						addNewMeasure(arraylist_temp);
						System.out.println(arraylist_temp);
						arraylist_temp = null;
						d_pdbchehits = -1.0D;
						d_pdbcachetries = -1.0D;
						d_pdbcachepagein = -1.0D;
						d_pdbcachepageout = -1.0D;
						return;
					}
					return;
				}
			}
		} catch (Exception exception) {
			// Any exception, including parse or index errors, clears the baseline and reports -1s.
			errorMsg = new String(
					"Exception while executing NsDbCacheTest for target: "
							+ targetHost);
			System.out.println(errorMsg);
			b_firstTime = true;
			ArrayList arraylist = new ArrayList();
			arraylist.add(new Double(-1.0D));
			arraylist.add(new Double(-1.0D));
			arraylist.add(new Double(-1.0D));
			addNewMeasure(arraylist);
		}
	}

	// The command as an argument list, run without a shell.
	private String[] prepareCmd() {
		ArrayList s = new ArrayList();
		ArrayList s_cmd = prepareCmd1();
		// Classpath specification
		String s_temp = System.getProperty("java.class.path");
		String s_java = System.getProperty("java.home");
		// "-client" is only passed for JVMs newer than 1.5
		boolean b_client = System.getProperty("java.version").compareTo("1.5") > 0;
		// The OS name picks the path separator for the java binary under java.home.
		String s_os = new EgAgentTimer(null, null, null).getOSName();
		if (s_os.equalsIgnoreCase("Linux") || s_os.equalsIgnoreCase("Solaris")
				|| s_os.equalsIgnoreCase("AIX")
				|| s_os.equalsIgnoreCase("HPUX")) {
			s.add(s_java + "/bin/java");
			// AIX never gets -client, even on newer JVMs.
			if (b_client && !s_os.equalsIgnoreCase("AIX")) {
				s.add("-client");
			}
		} else if (s_os.startsWith("Windows")) {
			s.add(s_java + "\\bin\\java");
			if (b_client) {
				s.add("-client");
			}
		}
		s.add("-cp");
		s.add(s_temp);
		s.addAll(s_cmd);
		s.add("unnamed.EgLdap");
		s.add("-h");
		s.add(targetHost);
		s.add("-p");
		s.add(portNo);
		s.add("-b");
		s.add(s_search);
		s.add("-s");
		s.add("base");
		s.add("objectClass=*");
		// A bind DN is passed only when one is configured. The matching password travels in the
		// child's environment, set in computeMeasures.
		if (s_dn != null && !s_dn.equalsIgnoreCase("none")) {
			s.add("-D");
			s.add(s_dn);
		}
		return (String[]) s.toArray(new String[s.size()]);
	}

	/**
	 * Forwards selected system properties of this JVM to the child as -Dname=value options.
	 * Properties whose names contain "separator", and those with empty values, are skipped, and
	 * one trailing backslash is removed from a value.
	 */
	private ArrayList prepareCmd1() {
		ArrayList s_temp1 = new ArrayList();
		Properties properties = System.getProperties();
		Enumeration enumeration = properties.propertyNames();
		while (enumeration.hasMoreElements()) {
			String s_pn = (String) enumeration.nextElement();
			String s_pv = (String) properties.get(s_pn);
			if (s_pn.indexOf("separator") >= 0 || s_pv.equals("")) {
				continue;
			}
			if (s_pv.endsWith("\\")) {
				s_pv = s_pv.substring(0, s_pv.length() - 1);
			}
			// Matching is by substring, so any property name containing one of these strings is
			// forwarded too.
			if (s_pn.indexOf("sun.boot.library.path") >= 0
					|| s_pn.indexOf(") java.runtime.version") >= 0
					|| s_pn.indexOf("java.home") >= 0
					|| s_pn.indexOf("java.version") >= 0
					|| s_pn.indexOf("java.ext.dirs") >= 0
					|| s_pn.indexOf("sun.boot.class.path") >= 0) {
				s_temp1.add("-D" + s_pn + "=" + s_pv);
			}
		}

		return s_temp1;
	}

}
