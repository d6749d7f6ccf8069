package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Base of the validators that check a server's test settings (e.g. SapAbapInstanceValidator,
 * SapWasValidator). A validator is built from the test's parameters, each "-name:value", and
 * RemoteControlThread runs it as a [TASK_LIST] task through its (String[], Boolean) constructor.
 * The base takes the target's -host and -port and checks whether the host or one of its ports
 * can be reached.
 */
public class EgServerValidator {

	public String host = "";
	public String port = "";

	// time to wait for the host or a port to answer, in ms
	protected int timeout = 5000;

	public EgServerValidator(String[] params) {
		for (int i = 0; params != null && i < params.length; i++) {
			int sep = params[i].indexOf(":");
			// Skips a parameter with no ':' or with nothing before it. The value after the first
			// ':' keeps any later colons and is not trimmed; host and port are trimmed where they
			// are used.
			if (sep <= 0)
				continue;
			String name = params[i].substring(0, sep).trim();
			String value = params[i].substring(sep + 1);
			if (name.equalsIgnoreCase("-host"))
				host = value;
			else if (name.equalsIgnoreCase("-port"))
				port = value;
		}
	}

	/**
	 * true when the host's name resolves and the host answers.
	 */
	public boolean isIPReachable() {
		try {
			// InetAddress.isReachable uses ICMP echo when permitted, else a TCP connection to port
			// 7. An unknown name or a blank host gives false.
			return InetAddress.getByName(host.trim()).isReachable(timeout);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * true when a TCP connection to the given port of the host succeeds.
	 */
	public boolean isSpecificPortReachable(String port) {
		Socket socket = new Socket();
		try {
			// A port that is not a number throws NumberFormatException and so gives false, like a
			// refused or timed-out connection.
			socket.connect(new InetSocketAddress(host.trim(), Integer.parseInt(port.trim())), timeout);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// Closes the socket on success and on failure alike.
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The stack trace of t as printStackTrace writes it; the validators look for exception names in it.
	 */
	public String getStackTraceAsString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// Flushes so that sw holds the whole trace before it is read.
		pw.flush();
		return sw.toString();
	}
}
