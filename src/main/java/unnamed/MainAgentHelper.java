package unnamed;

import com.eg.EgConfigInfo;
import com.eg.EgInstallInfo;

import java.io.FileWriter;

/**
 * The main agent's periodic core stamp, run by DDDataUploader once every stampPeriod: it writes
 * the time of the stamp (ms) to agent/logs/eg_stamp, which shows that the agent is alive.
 */
public class MainAgentHelper {

	public long stampPeriod = EgConfigInfo.msecPerMin;

	public void doWork() throws Exception {
		// The file is overwritten each time, so it holds only the latest stamp.
		FileWriter fw = new FileWriter(EgInstallInfo.getInstallDir() + "/agent/logs/eg_stamp");
		try {
			fw.write(System.currentTimeMillis() + "\n");
		} finally {
			// Closed even when the write fails.
			fw.close();
		}
	}
}
