package unnamed;

/**
 * Base of the helpers that run commands on a remote host (e.g. RemoteCmdHelper): it keeps the
 * target host, the user, the port and the password or private key to log in with.
 */
public class TestGeneric {

	protected String targetHost;
	protected String targetUserName;
	protected int targetPort;
	protected String pwd;
	protected String privateKey;

	/**
	 * Values are stored as given, with no checks, so either credential may be null.
	 */
	public TestGeneric(String targetHost, String targetUserName, int targetPort, String pwd, String privateKey) {
		this.targetHost = targetHost;
		this.targetUserName = targetUserName;
		this.targetPort = targetPort;
		this.pwd = pwd;
		this.privateKey = privateKey;
	}
}
