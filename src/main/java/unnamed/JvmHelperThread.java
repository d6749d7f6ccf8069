package unnamed;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Hashtable;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Connects to a JVM's JMX URL in its own thread (it starts itself), so that the test can give up
 * after its timeout. When done, getStatusCode() is 100 and isStatus() true if it connected, and
 * getResult() holds "PID" (the JVM's process id, a String) and "BEGIN"/"END" (Long ms before
 * and after the connection was made).
 */
public class JvmHelperThread extends Thread {

	private String entity;
	private JVMInstrumentation test;
	private String url;
	private String user;
	private String pwd;
	private JMXConnector connector;
	private volatile boolean done = false;
	private volatile boolean status = false;
	private volatile int statusCode = 0;
	private Hashtable result = new Hashtable();

	public JvmHelperThread(String entity, JVMInstrumentation test, String url, String user, String pwd) {
		super(entity + "-jmx");
		this.entity = entity;
		this.test = test;
		this.url = url;
		this.user = user;
		this.pwd = pwd;
		setDaemon(true);
		// The thread runs as soon as it is constructed; callers must not call start() again.
		start();
	}

	public void run() {
		try {
			Hashtable env = new Hashtable();
			if (user != null)
				env.put(JMXConnector.CREDENTIALS, new String[] { user, pwd });
			long begin = System.currentTimeMillis();
			connector = JMXConnectorFactory.connect(new JMXServiceURL(url), env);
			RuntimeMXBean runtime = ManagementFactory.newPlatformMXBeanProxy(connector.getMBeanServerConnection(),
					ManagementFactory.RUNTIME_MXBEAN_NAME, RuntimeMXBean.class);
			long end = System.currentTimeMillis();
			// "pid@host"
			String name = runtime.getName();
			// "1234@host" gives "1234". A name without '@', or starting with it, is kept whole.
			result.put("PID", name.indexOf('@') > 0 ? name.substring(0, name.indexOf('@')) : name);
			result.put("BEGIN", new Long(begin));
			result.put("END", new Long(end));
			// Set only after all three result entries are in, so a caller that sees 100 can read
			// them.
			statusCode = 100;
			status = true;
		} catch (Exception e) {
			test.logToErrorFile("ERROR", entity, "Cannot connect to " + url + ": " + e);
		} finally {
			// The connection is closed right away; only reachability, the pid and the times are
			// kept.
			close();
			// done is set last, after close, on success and on failure alike.
			done = true;
		}
	}

	public boolean isDone() {
		return done;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isStatus() {
		return status;
	}

	public Hashtable getResult() {
		return result;
	}

	/**
	 * Gives up the connection attempt: closes what is open and interrupts the thread.
	 */
	public void closeJVMconnectionWhenInterrupt() {
		// close is synchronized, so this call and the thread's own close in finally never close
		// the connector at the same time.
		close();
		interrupt();
	}

	private synchronized void close() {
		try {
			if (connector != null)
				connector.close();
		} catch (Exception e) {
		}
		// Cleared so that a second close does nothing.
		connector = null;
	}
}
