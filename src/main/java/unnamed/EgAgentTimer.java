package unnamed;

/**
 * The agent's timer. Its callers build it only to ask for the name of the operating system, with
 * no arguments (all null), which it does not keep.
 */
public class EgAgentTimer {

	/**
	 * The arguments are not stored; getOSName reads only the os.name system property.
	 */
	public EgAgentTimer(String host, String port, String period) {
	}

	/**
	 * "Linux", "Solaris", "AIX", "HPUX", or the Java name of a Windows system ("Windows ...");
	 * any other system by its Java name.
	 */
	public String getOSName() {
		String name = System.getProperty("os.name");
		// The comparisons ignore case; any other system name is returned exactly as Java gives it.
		if (name.equalsIgnoreCase("SunOS") || name.equalsIgnoreCase("Solaris"))
			return "Solaris";
		if (name.equalsIgnoreCase("HP-UX"))
			return "HPUX";
		return name;
	}
}
