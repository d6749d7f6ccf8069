/*
 * Collects per-servlet request statistics and turns Tomcat's running totals into values for the
 * current interval. With viaJmx set, it reads servlet MBean attributes through getResults.
 * Otherwise it parses "J2EEType:" lines from getDataFromUrlConnection. Both paths pass the raw
 * totals to doOperations. doOperations compares them with the previous raw values kept in
 * lastMeasure for the same instance, reports five measures and then stores the new baseline. A
 * value of -5 marks data that was not reported, and -1 marks a difference that could not be
 * computed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class TomcatServletTest extends EgTomcatBase {

	// last raw values per instance: requestCount,processingTime,errorCount,maxTime,minTime
	Hashtable lastMeasure = new Hashtable();

	public TomcatServletTest(String args[]) {
		super(args);
		// Five measures per instance: requests, average processing time, max time, min time and
		// errors, in the order doOperations adds them.
		setMeasureCount(5);
		isNewDynamicInfoTest = true;
	}

	public static void main(String args[]) {
		TomcatServletTest obj = new TomcatServletTest(args);
		Hashtable tab = new Hashtable();
		obj.computeMeasures(tab);
	}

	public void computeMeasures(Hashtable userPropMap) {

		if (viaJmx) {
			// Each key of rs is an instance name, and its value is a Hashtable of that servlet's
			// attribute values.
			Hashtable rs = getResults(":j2eeType=Servlet,*");

			if (rs != null && rs.size() > 0) {

				for (Iterator keys = rs.keySet().iterator(); keys.hasNext();) {

					String strInstanceName = (String) keys.next();

					// -5 marks a value that was not reported.
					double dRequestCount = -5;
					double dProcessingTime = -5;
					double dMaxTime = -5;
					double dMinTime = -5;
					double dErrorCount = -5;

					Hashtable mbeansRs = (Hashtable) rs.get(strInstanceName);

					if (mbeansRs != null && mbeansRs.size() != 0) {

						// Each attribute replaces its -5 default only when the key is present with
						// a non-null value.
						if (mbeansRs.containsKey("requestCount")) {
							Object temp = mbeansRs.get("requestCount");

							if (temp != null) {
								dRequestCount = parsingOfDouble(temp.toString());
							}
						}
						if (mbeansRs.containsKey("processingTime")) {
							Object temp = mbeansRs.get("processingTime");

							if (temp != null) {
								dProcessingTime = parsingOfDouble(temp.toString());
							}
						}
						if (mbeansRs.containsKey("maxTime")) {
							Object temp = mbeansRs.get("maxTime");

							if (temp != null) {
								dMaxTime = parsingOfDouble(temp.toString());
							}
						}
						if (mbeansRs.containsKey("minTime")) {
							Object temp = mbeansRs.get("minTime");

							if (temp != null) {
								dMinTime = parsingOfDouble(temp.toString());
							}
						}
						if (mbeansRs.containsKey("errorCount")) {
							Object temp = mbeansRs.get("errorCount");

							if (temp != null) {
								dErrorCount = parsingOfDouble(temp.toString());
							}
						}

						// Instances with a null or empty attribute table are skipped, so they
						// leave no baseline in lastMeasure.
						doOperations(strInstanceName, dRequestCount, dProcessingTime, dMaxTime, dMinTime, dErrorCount);

					} // end of if (mbeansRs != null && mbeansRs.size() != 0)
				}
			}

		} // end of if(viaJmx)
		else{
			
			double dRequestCount = -5;
			double dProcessingTime = -5;
			double dMaxTime = -5;
			double dMinTime = -5;
			double dErrorCount = -5;

			ArrayList dataList = null;
			try {

				dataList = getDataFromUrlConnection();

				if (dataList != null && dataList.size() > 0) {
					for (int i = 0 ; i < dataList.size() ; i++) {

						String data = (String) dataList.get(i);

						// Accepted form is "J2EEType: name,requests,processing,max,min,errors",
						// for example "J2EEType: s1,130,4500,90,3,0". The line is skipped if it
						// does not split into exactly 2 parts on ':' or the second part does not
						// split into exactly 6 parts on ','.
						if (data.startsWith("J2EEType:")) {

							StringTokenizer st = new StringTokenizer(data, ":");
							if (st.countTokens() == 2) {
								st.nextToken();
								String requiredStr = st.nextToken().trim();

								st = new StringTokenizer(requiredStr, ",");
								if (st.countTokens() == 6) {
									String strName = st.nextToken();

									// round returns a string rounded to 4 places, which is parsed
									// back into a double.
									dRequestCount = Double.parseDouble(round(Double.parseDouble(st.nextToken()), 4));
									dProcessingTime = Double.parseDouble(round(Double.parseDouble(st.nextToken()), 4));
									dMaxTime = Double.parseDouble(round(Double.parseDouble(st.nextToken()), 4));
									dMinTime = Double.parseDouble(round(Double.parseDouble(st.nextToken()), 4));
									// A min that is above the max is reported as -5 rather than as
									// a value.
									dMinTime = dMinTime <= dMaxTime ? dMinTime : -5;
									dErrorCount = Double.parseDouble(round(Double.parseDouble(st.nextToken()), 4));

									doOperations(strName, dRequestCount, dProcessingTime, dMaxTime, dMinTime,
											dErrorCount);

								}
							}

						}
					}

				}

			} catch (Exception e) {
				// One unparsable number throws, which ends the loop; lines before it have already
				// been reported and later lines are dropped.
				System.out.println(e);
			}
		
		} // end of else of if(viaJmx)
	}

	/**
	 * Reports the differences between these raw totals and the last ones kept for strInstanceName.
	 * Negative raw inputs count as missing.
	 */
	public void doOperations(String strInstanceName, double dRequestCount, double dProcessingTime, double dMaxTime,
			double dMinTime, double dErrorCount) {

		double curRequestCount = -5;
		double curProcessingTime = -5;
		double curMaxTime = -5;
		double curMinTime = -5;
		double curErrorCount = -5;

		// Stored order is requests,processing,errors,max,min, which differs from this method's
		// parameter order.
		String lastMeasValue = (String) lastMeasure.get(strInstanceName);

		// On the first sighting, an all -5 baseline is stored, so the first report has -1 for
		// every difference.
		if (lastMeasValue == null || lastMeasValue.length() <= 0) {

			curRequestCount = -5;
			curProcessingTime = -5;
			curErrorCount = -5 ;

			lastMeasValue = curRequestCount + "," + curProcessingTime + "," + curErrorCount + "," + curMaxTime + ","+ curMinTime;
			lastMeasure.put(strInstanceName, lastMeasValue);
		}

		StringTokenizer st = new StringTokenizer(lastMeasValue, ",");
		// If the stored string does not have exactly five parts, the cur values stay at -5.
		if (st.countTokens() == 5) {
			curRequestCount = parsingOfDouble(st.nextToken());
			curProcessingTime = parsingOfDouble(st.nextToken());
			curErrorCount = parsingOfDouble(st.nextToken());
			curMaxTime = parsingOfDouble(st.nextToken());
			curMinTime = parsingOfDouble(st.nextToken());
		}

		dRequestCount = dRequestCount >= 0 ? dRequestCount : -1;
		double queries = -1;
		if (dRequestCount >= 0 && curRequestCount >= 0) {
			// Example: previous 100 and now 130 gives 30. A smaller total, such as after a counter
			// reset, gives -1.
			queries = dRequestCount - curRequestCount;
			queries = queries >= 0 ? queries : -1;
		}

		queries =  parsingOfDouble(round(queries,4));
		
		// No new requests in this interval, so no per-request time or error difference is
		// computed.
		if(queries == 0){
			
			// max and min still at -5 means none have been stored yet. The current ones are scaled
			// and saved, but the counters stay unchanged.
			if(curMaxTime == -5 && curMinTime == -5){
				
				dMinTime = dMinTime <= dMaxTime ? dMinTime : -5;
				
				dMaxTime = dMaxTime>0?(dMaxTime / 1000):dMaxTime;
				dMinTime = dMinTime>0?(dMinTime / 1000):dMinTime;
					
				lastMeasValue = curRequestCount + "," + curProcessingTime + "," + curErrorCount + "," + dMaxTime + ","+ dMinTime;
				lastMeasure.put(strInstanceName, lastMeasValue);
				
			}else{
				
				// Otherwise the last stored max and min are repeated; these are already divided by
				// 1000.
				dMaxTime = curMaxTime;
				dMinTime = curMinTime;
			}
			
			ArrayList<Double> aList = new ArrayList<Double>();

			aList.add(new Double(queries));
			// Processing time and errors are reported as 0 for an idle interval, and the method
			// returns without replacing the stored counters.
			aList.add(new Double(0));
			aList.add(new Double(dMaxTime));
			aList.add(new Double(dMinTime));
			aList.add(new Double(0));

			addNewMeasure(strInstanceName, aList);
			return;
		}

		dProcessingTime = dProcessingTime >= 0 ? dProcessingTime : -1;
		double inclProcessTime = -1;
		if (dProcessingTime >= 0 && curProcessingTime >= 0) {
			inclProcessTime = dProcessingTime - curProcessingTime;
			inclProcessTime = inclProcessTime >= 0 ? inclProcessTime : -1;
		}

		// Example: processing total grew by 4500 over 30 requests, giving 150 per request and 0.15
		// after the next step divides by 1000. A -1 passes through unchanged.
		inclProcessTime = inclProcessTime >= 0 && queries > 0 ? inclProcessTime / queries : inclProcessTime;
		inclProcessTime = inclProcessTime >= 0 ? (inclProcessTime / 1000) : inclProcessTime;
		inclProcessTime = parsingOfDouble(round(inclProcessTime,4));

		double errors = 0;

		// The same rule as the text path is applied, so a min above the max becomes -5 before both
		// are divided by 1000.
		dMinTime = dMinTime <= dMaxTime ? dMinTime : -5;
		dMaxTime = dMaxTime>0?(dMaxTime / 1000):dMaxTime;
		dMinTime = dMinTime>0?(dMinTime / 1000):dMinTime;

		dErrorCount = dErrorCount >= 0 ? dErrorCount : -1;
		double curErrors = -1;

		if (dErrorCount >= 0 && curErrorCount >= 0) {
			// Errors use the same difference rule as requests, with -1 when there is no baseline
			// or the total went down.
			curErrors = dErrorCount - curErrorCount;
			curErrors = curErrors >= 0 ? curErrors : -1;
		}

		curErrors = parsingOfDouble(round(curErrors,4));

		errors = curErrors;

		ArrayList<Double> a_List = new ArrayList<Double>();

		a_List.add(new Double(queries));
		a_List.add(new Double(inclProcessTime));
		a_List.add(new Double(dMaxTime));
		a_List.add(new Double(dMinTime));
		a_List.add(new Double(errors));

		addNewMeasure(strInstanceName, a_List);

		// Saves the raw totals as the next baseline; max and min are stored after the division by
		// 1000.
		lastMeasValue = dRequestCount + "," + dProcessingTime + "," + dErrorCount + "," + dMaxTime + ","+ dMinTime;
		lastMeasure.put(strInstanceName, lastMeasValue);
	}
}
