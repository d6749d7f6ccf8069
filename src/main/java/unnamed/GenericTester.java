package unnamed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The tester of every test type but the web tests: it builds unnamed.<Test> from each test
 * line's "-name value" arguments, runs the tests every measure period, hands the rows to
 * outputResults and, when unnamed.<Test>_DD exists, calls its public <Measure>_dd methods
 * for each row.
 */
public class GenericTester extends EgTester {

	// the test's _DD object; null when the test has no _DD class
	private Object dd;

	public GenericTester(ThreadGroup tg, String name, String testName, EgMainAgent agent, String mgrIp, String mgrPortNo) {
		super(tg, name, testName, agent);
		this.mgrIp = mgrIp;
		this.mgrPortNo = mgrPortNo;
		try {
			// Looks for unnamed.<testName>_DD with a constructor taking the test name. Any other
			// failure is logged and leaves dd null.
			dd = Class.forName("unnamed." + testName + "_DD").getConstructor(String.class).newInstance(testName);
		} catch (ClassNotFoundException e) {
			dd = null;
		} catch (Exception e) {
			logToErrorFile("ERROR", entity, "Cannot create " + testName + "_DD: " + e);
		}
	}

	public void startTester(String[] testSpecs, Integer measurePeriod) {
		this.measurePeriod = measurePeriod.intValue();
		tests = new EgTest[testSpecs.length];
		for (int i = 0; i < tests.length; i++)
			tests[i] = generateTest(testSpecs[i]);
		start();
	}

	/**
	 * Builds the test from its arguments, with the measure period added as "-period" (s); null
	 * when the class is missing or refuses the arguments.
	 */
	public EgTest generateTest(String testSpec) {
		// measurePeriod is in ms and -period is in seconds: 300000 gives "-period 300". Arguments
		// are split on whitespace, so no value can contain a space.
		StringTokenizer st = new StringTokenizer(testSpec + " -period " + (measurePeriod / 1000));
		String[] args = new String[st.countTokens()];
		for (int i = 0; i < args.length; i++)
			args[i] = st.nextToken();
		try {
			// The cast to Object makes the array a single constructor argument instead of
			// spreading it as varargs.
			return (EgTest) Class.forName("unnamed." + testName).getConstructor(String[].class).newInstance((Object) args);
		} catch (Throwable e) {
			logToErrorFile("ERROR", entity, "Cannot create " + testName + " for " + testSpec + ": " + e);
			return null;
		}
	}

	public void run() {
		initializeEgTester();
		while (true) {
			// updateTester may replace the test array; null ends this thread.
			tests = updateTester(tests);
			if (tests == null)
				return;
			ArrayList rows = new ArrayList();
			for (int i = 0; i < tests.length; i++) {
				EgTest test = tests[i];
				// Tests that could not be created (null) or are marked invalid are skipped.
				if (test == null || !test.isValid)
					continue;
				try {
					if (!test.executeTest())
						logToErrorFile("ERROR", entity, test.errorMsg);
				} catch (Throwable e) {
					logToErrorFile("ERROR", entity, testName + " failed: " + e);
					// A test that throws publishes nothing this period. One that only returns
					// false still has its results published.
					continue;
				}
				Enumeration e = test.results.keys();
				while (e.hasMoreElements()) {
					EgResultSet rs = (EgResultSet) test.results.get(e.nextElement());
					String[] siteAndInfo = getSiteAndInfo(rs.index);
					// Results whose index cannot be split into site and info are dropped.
					if (siteAndInfo == null)
						continue;
					StringBuffer row = new StringBuffer();
					// Row layout, tab-separated: reporting name, port, site, info, measurement
					// host, time, then a value and state pair per measure.
					row.append(test.reportingName).append('\t').append(test.portNo).append('\t').append(siteAndInfo[0])
							.append('\t').append(siteAndInfo[1]).append('\t').append(test.measurementHost).append('\t')
							.append(test.testDateAndTime);
					String state = "0";
					for (int j = 0; j < rs.values.length; j++) {
						row.append('\t').append(rs.values[j]).append('\t').append(rs.thresholds[j].state);
						// States are compared as strings: "0", "2", "1" give "2".
						if (rs.thresholds[j].state.compareTo(state) > 0)
							state = rs.thresholds[j].state;
					}
					rows.add(row.toString());
					runDetailedDiagnosis(test, siteAndInfo, state);
				}
				// the test's per-run data, kept for its DD, is released
				if (test instanceof GenericTest)
					((GenericTest) test).freeTest();
			}
			// The rows of all tests go out together once per period, even when there are none.
			outputResults((String[]) rows.toArray(new String[rows.size()]), mgrIp, mgrPortNo);
			suspendTesterForPeriod(measurePeriod);
		}
	}

	/**
	 * Calls each <Measure>_dd(method, measure, targetHost, reportingName, portNo, siteName, info,
	 * msmtHost, msmtTime, state, test) of the test's _DD class for one row; state is the row's
	 * highest threshold state.
	 */
	void runDetailedDiagnosis(EgTest test, String[] siteAndInfo, String state) {
		if (dd == null)
			return;
		Method[] methods = dd.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			String name = methods[i].getName();
			// Public methods, including inherited ones, whose name ends in "_dd" and that take 11
			// parameters. "Errors_dd" is called with measure "Errors".
			if (!name.endsWith("_dd") || methods[i].getParameterCount() != 11)
				continue;
			try {
				methods[i].invoke(dd, testName, name.substring(0, name.length() - 3), test.targetHost, test.reportingName,
						test.portNo, siteAndInfo[0], siteAndInfo[1], test.measurementHost, test.testDateAndTime, state, test);
			} catch (Throwable e) {
				logToErrorFile("ERROR", entity, testName + "_DD." + name + " failed: " + e);
			}
		}
	}
}
