/*
 * Reports thread pool statistics per pool: current threads, busy threads, max threads, max spare
 * and min spare. When measureCount is at least 6, a busy percentage is added as well. Values come
 * either from thread pool MBeans via getResults when viaJmx is set, or from "Threadpool:" lines of
 * getDataFromUrlConnection. Nothing is kept between calls, so each report uses only the current
 * readings.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class TomcatThreadTest extends EgTomcatBase {

	public TomcatThreadTest(String args[]) {
		super(args);
		// Keeps the count the base already holds; that count decides below whether the sixth
		// measure is added.
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
	}

	public static void main(String args[]) {
		TomcatThreadTest obj = new TomcatThreadTest(args);
		Hashtable tab = new Hashtable();

		obj.computeMeasures(tab);
	}

	public void computeMeasures(Hashtable userPropMap) {

		if (viaJmx) {
			Hashtable rs = getResults(":type=ThreadPool,*");

			if (rs != null && rs.size() > 0) {
				for (Iterator keys = rs.keySet().iterator(); keys.hasNext();) {

					String strInstanceName = (String) keys.next();

					Hashtable mbeansRs = (Hashtable) rs.get(strInstanceName);

					if (mbeansRs != null && mbeansRs.size() != 0) {

						// Each value stays -5 unless its attribute is present and non-null.
						double dCurrentThreadCount = -5;
						double dCurrentThreadsBusy = -5;
						double dMaxThreads = -5;
						double dMaxSpareThreads = -5;
						double dMinSpareThreads = -5;
						double dThreadsBusyPercentage = -5;

						if (mbeansRs.containsKey("currentThreadCount")) {
							Object temp = mbeansRs.get("currentThreadCount");

							if (temp != null) {
								dCurrentThreadCount = parsingOfDouble(temp.toString());
							}
						}
						if (mbeansRs.containsKey("currentThreadsBusy")) {
							Object temp = mbeansRs.get("currentThreadsBusy");

							if (temp != null) {
								dCurrentThreadsBusy = parsingOfDouble(temp.toString());
							}
						}
						if (mbeansRs.containsKey("maxThreads")) {
							Object temp = mbeansRs.get("maxThreads");

							if (temp != null) {
								dMaxThreads = parsingOfDouble(temp.toString());
							}
						}
						if (mbeansRs.containsKey("maxSpareThreads")) {
							Object temp = mbeansRs.get("maxSpareThreads");

							if (temp != null) {
								dMaxSpareThreads = parsingOfDouble(temp.toString());
							}
						}
						if (mbeansRs.containsKey("minSpareThreads")) {
							Object temp = mbeansRs.get("minSpareThreads");

							if (temp != null) {
								dMinSpareThreads = parsingOfDouble(temp.toString());
							}
						}

						// The order of the list must match the measure order: count, busy, max,
						// max spare, min spare.
						ArrayList<Double> a_list = new ArrayList<Double>();

						a_list.add(new Double(dCurrentThreadCount));
						a_list.add(new Double(dCurrentThreadsBusy));
						a_list.add(new Double(dMaxThreads));
						a_list.add(new Double(dMaxSpareThreads));
						a_list.add(new Double(dMinSpareThreads));

						// Example: 20 busy of 200 max gives 10.0. The result is -5 when busy is
						// missing or max is not positive, which also avoids dividing by zero.
						if (measureCount >= 6) {
							dThreadsBusyPercentage = (dCurrentThreadsBusy >= 0 && dMaxThreads > 0) ? ((dCurrentThreadsBusy / dMaxThreads) * 100)
									: -5;
							a_list.add(new Double(dThreadsBusyPercentage));
						}

						addNewMeasure(strInstanceName, a_list);

					} // end of if (mbeansRs != null && mbeansRs.size() != 0)
				}
			}

		} // end of if(viaJmx)
		else {

			String strName = "";
			double dCurrentThreadCount = -5;
			double dCurrentThreadsBusy = -5;
			double dMaxThreads = -5;
			double dMaxSpareThreads = -5;
			double dMinSpareThreads = -5;
			double dThreadsBusyPercentage = -5;

			ArrayList dataList = null;

			try {

				dataList = getDataFromUrlConnection();

				if (dataList != null && dataList.size() > 0) {
					for (int i = 0 ; i < dataList.size() ; i++) {

						String data = (String) dataList.get(i);

						// Accepted form is "Threadpool: name,count,busy,max,maxSpare,minSpare". It
						// must split into exactly 2 parts on ':' and then exactly 6 parts on ','.
						if (data.startsWith("Threadpool:")) {

							StringTokenizer st = new StringTokenizer(data, ":");
							if (st.countTokens() == 2) {
								st.nextToken();
								String requiredStr = st.nextToken().trim();

								st = new StringTokenizer(requiredStr, ",");
								if (st.countTokens() == 6) {

									ArrayList<Double> measurementList = new ArrayList<Double>();

									String strName2 = st.nextToken();
									// Each number is parsed, rounded to 4 places through round's
									// string result, and parsed again.
									dCurrentThreadCount = Double.parseDouble(round(Double
											.parseDouble(st.nextToken()), 4));
									dCurrentThreadsBusy = Double.parseDouble(round(Double
											.parseDouble(st.nextToken()), 4));
									dMaxThreads = Double.parseDouble(round(Double.parseDouble(st
											.nextToken()), 4));
									dMaxSpareThreads = Double.parseDouble(round(Double
											.parseDouble(st.nextToken()), 4));
									dMinSpareThreads = Double.parseDouble(round(Double
											.parseDouble(st.nextToken()), 4));

									measurementList.add(new Double(dCurrentThreadCount));
									measurementList.add(new Double(dCurrentThreadsBusy));
									measurementList.add(new Double(dMaxThreads));
									measurementList.add(new Double(dMaxSpareThreads));
									measurementList.add(new Double(dMinSpareThreads));

									if(measureCount >=6){
										dThreadsBusyPercentage = (dCurrentThreadsBusy >= 0 && dMaxThreads > 0) ? ((dCurrentThreadsBusy / dMaxThreads) * 100)
												: -5;
										measurementList.add(new Double(dThreadsBusyPercentage));
									}

									addNewMeasure(strName2, measurementList);

								} // end of inner if. if(st.countTokens() == 6){

							} // end of if. if(st.countTokens() == 2){

						} // end of if. if(data.startsWith("Threadpool:")){

					} // end of outer for loop

				} // end of if. if(dataList != null && dataList.size() > 0){

			} catch (Exception e) {
				// A bad number ends the loop; pools read before it have already been reported.
				System.out.println(e);
			}
		}
	}
}
