/*
 * Passes host, user name, port, password and private key unchanged to TestGeneric's constructor.
 */
package unnamed;

public class RemoteCmdHelper extends TestGeneric {
	public RemoteCmdHelper(String targetHost, String targetUserName,
			int targetPort, String pwd, String privateKey) {
		super(targetHost, targetUserName, targetPort, pwd, privateKey);

	}
}
