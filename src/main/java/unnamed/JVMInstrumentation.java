package unnamed;

/**
 * Base of the tests that check a JVM. Arguments besides GenericTest's: -mode (Jmx: over remote
 * JMX, the default; Jar: through the product's in-JVM jar, which reports nothing here),
 * -jmx_remote_port (the JVM's JMX port; the test's port when not given), -jmx_user and
 * -jmx_password ("none" or absent: no login) and -timeout (seconds a check may take, 60 when
 * not given).
 */
public abstract class JVMInstrumentation extends GenericTest {

	public String mode_type;
	// the JVM's JMX service URL
	public String urlStr;
	public String userName;
	public String password;

	public JVMInstrumentation(String[] args) {
		super(args);
		mode_type = getValueForParam("mode");
		if (mode_type == null)
			mode_type = "Jmx";
		String jmxPort = getValueForParam("jmx_remote_port");
		// "none" also falls back to the test's port.
		if (jmxPort == null || jmxPort.equalsIgnoreCase("none"))
			jmxPort = portNo;
		urlStr = "service:jmx:rmi:///jndi/rmi://" + targetHost + ":" + jmxPort + "/jmxrmi";
		userName = getValueForParam("jmx_user");
		password = getValueForParam("jmx_password");
		if (userName != null && userName.equalsIgnoreCase("none"))
			userName = null;
		if (password == null || password.equalsIgnoreCase("none"))
			password = "";
		timeout = 60 * 1000L;
		String value = getValueForParam("timeout");
		if (value != null) {
			try {
				// "-timeout 30" gives 30000 ms. A bad value is logged and keeps 60000.
				timeout = Long.parseLong(value.trim()) * 1000L;
			} catch (NumberFormatException e) {
				logToErrorFile("ERROR", entity, "-timeout is not a number: " + value);
			}
		}
	}

	/**
	 * Sleeps sleepPeriod ms, also when interrupted.
	 */
	public void suspendForPeriod(long sleepPeriod) {
		long endTime = System.currentTimeMillis() + sleepPeriod;
		// The remaining time is recomputed from the clock, so an interrupt does not shorten the
		// sleep. The interrupt status is cleared and not restored.
		while (sleepPeriod > 0) {
			try {
				Thread.sleep(sleepPeriod);
			} catch (InterruptedException e) {
			}
			sleepPeriod = endTime - System.currentTimeMillis();
		}
	}
}
