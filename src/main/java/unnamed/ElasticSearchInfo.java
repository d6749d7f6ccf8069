/*
 * Holds the connection settings of one monitored Elasticsearch server; callers fill it in through
 * the setters after construction and read it back through the getters, and nothing is checked or
 * derived along the way.
 */
package unnamed;

/**
 * What ElasticSearchBase keeps of the Elasticsearch server a test monitors: address, port, user,
 * password, protocol ("http" or "https"), the cloud instance URL ("none" when not used) and
 * whether it is monitored agentless.
 */
public class ElasticSearchInfo {

	/**
	 * Set only by the constructor; no method changes it afterwards.
	 */
	private String reportingName;
	/**
	 * The String fields stay null until their setters run, so their getters can return null.
	 */
	private String elasticSearchIp;
	/**
	 * Java starts an int field at 0, so this reads 0 until setElasticSearchPort is called.
	 */
	private int elasticSearchPort;
	private String elasticSearchUser;
	private String elasticSearchPass;
	private String elasticSearchProtocol;
	private String elasticSearchRemoteHost;
	/**
	 * Starts as false until setItAgentLessComp is called.
	 */
	private boolean itAgentLessComp;

	public ElasticSearchInfo(String reportingName) {
		this.reportingName = reportingName;
	}

	public String getElasticSearchIp() {
		return elasticSearchIp;
	}

	public void setElasticSearchIp(String elasticSearchIp) {
		this.elasticSearchIp = elasticSearchIp;
	}

	public int getElasticSearchPort() {
		return elasticSearchPort;
	}

	/**
	 * Stored as given, with no range check, so 0 or a negative number is kept too.
	 */
	public void setElasticSearchPort(int elasticSearchPort) {
		this.elasticSearchPort = elasticSearchPort;
	}

	public String getElasticSearchUser() {
		return elasticSearchUser;
	}

	public void setElasticSearchUser(String elasticSearchUser) {
		this.elasticSearchUser = elasticSearchUser;
	}

	public String getElasticSearchPass() {
		return elasticSearchPass;
	}

	public void setElasticSearchPass(String elasticSearchPass) {
		this.elasticSearchPass = elasticSearchPass;
	}

	public String getElasticSearchProtocol() {
		return elasticSearchProtocol;
	}

	public void setElasticSearchProtocol(String elasticSearchProtocol) {
		this.elasticSearchProtocol = elasticSearchProtocol;
	}

	public String getElasticSearchRemoteHost() {
		return elasticSearchRemoteHost;
	}

	public void setElasticSearchRemoteHost(String elasticSearchRemoteHost) {
		this.elasticSearchRemoteHost = elasticSearchRemoteHost;
	}

	public void setItAgentLessComp(boolean itAgentLessComp) {
		this.itAgentLessComp = itAgentLessComp;
	}
}
