package unnamed;

/**
 * The Node.js application a Node test monitors: its name (the test's reporting name), and the
 * IP address and port it listens on.
 */
public class NodeInfo {

	private String name;
	private String nodeIp;
	/**
	 * nodePort stays 0 and nodeIp stays null until their setters are called.
	 */
	private int nodePort;

	public NodeInfo(String name) {
		this.name = name;
	}

	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}

	public void setNodePort(int nodePort) {
		this.nodePort = nodePort;
	}
}
