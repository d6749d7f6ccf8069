package unnamed;

import com.eg.EgManagerInfo;

/**
 * Picks the manager that uploads go to. The agent reports to one manager: the one configured in
 * EgMainAgent's settings (mgrIp, port, sslFlag, isEncryptionRequired). getManagerToUpload gives
 * null while no manager is configured. The agent registers itself through
 * getManagerToUpload(EgMainAgent), which getParent() then returns.
 */
public class AgentClusterHelper
{
	private static AgentClusterHelper instance = null;

	private EgMainAgent parent = null;

	// with a single manager the manager never changes, so these keep their first values
	public boolean managerChangeOccured = false;
	public int numberOfTimesTried = 0;
	public long timeWhenManagerChangeOccured = 0L;

	private AgentClusterHelper()
	{
	}

	/**
	 * Synchronized so that threads racing on the first call still share one instance.
	 */
	public static synchronized AgentClusterHelper getInstance()
	{
		if(instance == null)
			instance = new AgentClusterHelper();
		return instance;
	}

	public EgMainAgent getParent()
	{
		return parent;
	}

	public EgManagerInfo getManagerToUpload()
	{
		// A missing or empty mgrIp, or a missing port, means no manager is configured.
		if(EgMainAgent.mgrIp == null || EgMainAgent.mgrIp.length() == 0 || EgMainAgent.port == null)
			return null;
		// A new EgManagerInfo is built on every call, so later changes to the settings take
		// effect.
		return new EgManagerInfo(EgMainAgent.mgrIp, EgMainAgent.port,
				Boolean.valueOf(EgMainAgent.sslFlag).booleanValue(), EgMainAgent.isEncryptionRequired);
	}

	public EgManagerInfo getManagerToUpload(EgMainAgent parent)
	{
		// A null parent keeps the one registered earlier, so getParent is not cleared.
		if(parent != null)
			this.parent = parent;
		return getManagerToUpload();
	}

	public void setTimesTried(int times)
	{
		numberOfTimesTried = times;
	}
}
