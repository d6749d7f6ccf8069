/*
 * Measures whether a JMX connection to a JVM succeeds, how long it takes, and whether the JVM's
 * process id changed since the last successful run. In Jmx mode it starts a JvmHelperThread and
 * polls it until the thread finishes or the timeout passes, then reports three values. In Jar mode
 * it reports -5 for each value. The last process id is kept between calls.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class JmxConnectorTest extends JVMInstrumentation {

	private int measureCount = 3;
	/**
	 * -1 means no process id is known yet, so the next id read is not counted as a change.
	 */
	private int prevPID = -1;

	public JmxConnectorTest(String[] prms) {

		super(prms);
		setMeasureCount(measureCount);


	}	

	public void computeMeasures(Hashtable htParam) {

		ArrayList values = new ArrayList();
		double dbl_jmxConnectorSuccess = 0.0;
		double dbl_jmxConnectorRespTime = 0.0;
		double dbl_pidChangeInd = 0.0;

		Hashtable pidHt = null;
		if (mode_type.equalsIgnoreCase("Jmx")) {
			
			JvmHelperThread jvmThreadObj = new JvmHelperThread(entity,this,urlStr,userName,password);

			long currentTimeOut= 0;			

			long threadTimeOut	= timeout; 
			long sleepTime= 250;
			long timeOutCheckFreq = 5;
			int counter = 0;

			long startTime = 0;
			startTime = System.currentTimeMillis();

			boolean statusSucc = false;
			int dynTestStatus	= 0;
			// Polls every 250 ms and estimates elapsed time by adding each sleep, correcting the
			// estimate from the clock on every fifth poll. For example, with a timeout of 900, the
			// third poll reaches 750 and the sleep shrinks to the remaining 150. The fourth poll
			// then reaches 900 and closes the connection.
			while(true){

				suspendForPeriod(sleepTime);
				if(jvmThreadObj.isDone() ){
					dynTestStatus = jvmThreadObj.getStatusCode();
					statusSucc = jvmThreadObj.isStatus();
					pidHt = jvmThreadObj.getResult();
					break;
				}
				counter++;
				if(counter >= timeOutCheckFreq){
					counter = 0;
					currentTimeOut = System.currentTimeMillis() - startTime;
				}

				else{
					currentTimeOut = currentTimeOut+sleepTime;
				}

				if(currentTimeOut >= threadTimeOut || sleepTime <= 0){

					jvmThreadObj.closeJVMconnectionWhenInterrupt();
					break;
				}
				long diff = threadTimeOut-currentTimeOut;

				if(diff < sleepTime){
					sleepTime = diff;
				}
			}
			// The helper's status code must be 100 and its status flag must be set. A result
			// without exactly three entries still reports a success of 0 and zero time.
			if(dynTestStatus == 100 && statusSucc){

				if(pidHt != null && pidHt.size() == 3){
					String pidStr = (String) pidHt.get("PID");
					Long beginTime = (Long) pidHt.get("BEGIN");
					Long endTime = (Long) pidHt.get("END");

					long endTimeTemp=0,beginTimeTemp=0;

					int pid = -1;
					try{
						pid = Integer.parseInt(pidStr);

					}catch(Exception e){
						pid = -1;
					}

					try{
						beginTimeTemp = beginTime;
						endTimeTemp = endTime;

					}catch(Exception e){
					}

					// The change flag is 1.0 only when a previous id exists and differs from this
					// one.
					if(prevPID == pid ){
						dbl_pidChangeInd = 0.0;
					}
					else if(prevPID == -1){
						dbl_pidChangeInd = 0.0;
					}
					else{
						dbl_pidChangeInd = 1.0;
					}

					prevPID = pid;
					dbl_jmxConnectorSuccess = 100.00;
					// The time difference is divided by 1000, so a difference of 2500 gives 2.5.
					dbl_jmxConnectorRespTime = (double) (endTimeTemp - beginTimeTemp)/1000;
				}

				values.add(new Double(dbl_jmxConnectorSuccess));
				values.add(new Double(dbl_jmxConnectorRespTime));
				values.add(new Double(dbl_pidChangeInd));
				addNewMeasure(values);
			}
			else{
				// Reset the pid value
				prevPID = -1;
				// Clearing the stored id stops the next success from counting as a change; a
				// failure reports success 0, with time and change both -1.
				values.add(new Double(0.0));
				values.add(new Double(-1.0));
				values.add(new Double(-1.0));
				addNewMeasure(values);
			}
		}
		else if (mode_type.equalsIgnoreCase("Jar")) {
			values.add(new Double(-5.0));
			values.add(new Double(-5.0));
			values.add(new Double(-5.0));
			addNewMeasure(values);
		}
	}

}
