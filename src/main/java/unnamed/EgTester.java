package unnamed;

/**
 * Base of the tester threads. A tester runs the tests of one test type (one EgTest per test
 * line of agent/config/eg_agents.ini) once every measure period, and hands the result rows
 * to outputResults, which queues them for the manager (EgMgrUpload).
 */
public abstract class EgTester extends EgAgentCommon {

	public String mgrIp;
	public String mgrPortNo;
	// the measure period in ms
	public int measurePeriod;
	public EgTest[] tests;
	public boolean reinitOnMeasurePeriodChange = false;

	protected String testName;
	protected EgMainAgent agent;

	public EgTester(ThreadGroup tg, String name, String testName, EgMainAgent agent) {
		super(tg, name);
		this.entity = name;
		this.testName = testName;
		this.agent = agent;
		// A daemon thread, so a running tester never keeps the JVM alive.
		setDaemon(true);
	}

	public abstract EgTest generateTest(String testSpec);

	public abstract void startTester(String[] testSpecs, Integer measurePeriod);

	/**
	 * Registers the tester's measure period with the agent before its first run.
	 */
	public void initializeEgTester() {
		if (agent != null) {
			// measurePeriodForTest is shared with the agent and the other testers, so the put
			// holds its lock.
			synchronized (agent.measurePeriodForTest) {
				agent.measurePeriodForTest.put(testName, new Integer(measurePeriod));
			}
		}
	}

	/**
	 * The tests to run in the next period (null would end the tester): the agent runs the tests
	 * it was started with until it ends.
	 */
	public EgTest[] updateTester(EgTest[] current) {
		return current;
	}

	/**
	 * Splits a result set's index (site + "|" + info) into {site, info}; null for no index.
	 */
	public String[] getSiteAndInfo(String index) {
		if (index == null)
			return null;
		// Split at the first '|', so the info part may itself contain '|'. Without one, the site
		// is "NULL", the same as EgTest's default siteName.
		int sep = index.indexOf('|');
		if (sep < 0)
			return new String[] { "NULL", index };
		return new String[] { index.substring(0, sep), index.substring(sep + 1) };
	}

	/**
	 * Queues the rows of one run for the manager at mgrIp:mgrPort.
	 */
	public void outputResults(String[] rows, String mgrIp, String mgrPort) {
		// A run with no rows sends nothing.
		if (rows == null || rows.length == 0)
			return;
		EgMgrUpload.addResults(testName, rows, mgrIp, mgrPort);
	}
}
