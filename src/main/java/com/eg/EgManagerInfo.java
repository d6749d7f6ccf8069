package com.eg;

/**
 * One manager the agent reports to: its address, port and how to talk to it. getURL() is the
 * base of the manager's servlet urls; callers append the servlet's name.
 */
public class EgManagerInfo
{
	private String managerIP;
	private String managerPort;
	private boolean ssl;
	private boolean encryptionRequired;

	/**
	 * Values are stored as given; the port stays a string and is never parsed.
	 */
	public EgManagerInfo(String managerIP, String managerPort, boolean ssl, boolean encryptionRequired)
	{
		this.managerIP = managerIP;
		this.managerPort = managerPort;
		this.ssl = ssl;
		this.encryptionRequired = encryptionRequired;
	}

	public String getManagerIP()
	{
		return managerIP;
	}

	public String getManagerPort()
	{
		return managerPort;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public boolean isEncryptionRequired()
	{
		return encryptionRequired;
	}

	/**
	 * "http://ip:port/final/servlet/" ("https:" when the manager uses SSL).
	 */
	public String getURL()
	{
		return (ssl ? "https:" : "http:") + "//" + managerIP + ":" + managerPort + EgConfigInfo.egMgrUrl;
	}
}
