package unnamed;

import com.eg.EgConfigInfo;
import com.eg.EgInstallInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Uploads the measures of the testers to the manager's com.eg.UploadMeasures servlet. Each
 * batch is the list [test name, row, row, ...] of one run, posted by a ConnectionThread (type
 * "ag"). A batch that could not be sent stays queued and goes with the next try. isRun is true
 * while batches wait; sleepPeriod is the time between tries, in ms.
 */
public class EgMgrUpload extends EgAgentCommon {

	public static boolean isRun = false;
	public static long sleepPeriod = 10000;

	// the batches still to send: {mgrIp, mgrPort, ArrayList [test, rows...]}
	private static ArrayList pending = new ArrayList();

	// the agent, which starts the remote control when a reply asks for it ("control=true")
	private EgMainAgent agent;

	public EgMgrUpload(EgMainAgent agent) {
		super(null, "EgMgrUpload");
		this.agent = agent;
		entity = "EgMgrUpload";
		// As a daemon, this endless loop does not keep the JVM alive by itself.
		setDaemon(true);
	}

	public static void addResults(String testName, String[] rows, String mgrIp, String mgrPort) {
		ArrayList batch = new ArrayList();
		batch.add(testName);
		for (int i = 0; i < rows.length; i++)
			batch.add(rows[i]);
		// Adding and setting isRun under one lock keeps isRun true whenever a batch is queued.
		synchronized (pending) {
			pending.add(new Object[] { mgrIp, mgrPort, batch });
			isRun = true;
		}
	}

	public void run() {
		while (true) {
			uploadPending();
			// A failed batch is retried only after this pause.
			suspendTesterForPeriod(sleepPeriod);
		}
	}

	/**
	 * Sends the queued batches in order; stops at the first that fails, keeping it and the rest.
	 */
	void uploadPending() {
		while (true) {
			Object[] next;
			synchronized (pending) {
				if (pending.isEmpty()) {
					isRun = false;
					return;
				}
				// The head is only looked at here. It is removed after a successful send, so a
				// failure keeps it first and order holds. Sending happens outside the lock, so
				// testers can keep queuing meanwhile.
				next = (Object[]) pending.get(0);
			}
			if (!send((String) next[0], (String) next[1], (ArrayList) next[2]))
				return;
			synchronized (pending) {
				pending.remove(0);
			}
		}
	}

	private boolean send(String mgrIp, String mgrPort, ArrayList batch) {
		try {
			URL url = new URL(EgInstallInfo.urlPrefix + "//" + mgrIp + ":" + mgrPort + EgConfigInfo.egMgrUrl + "com.eg.UploadMeasures");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			ConnectionThread ct = new ConnectionThread(con, true, "ag", false, batch, true);
			// Waits at most ten times the response timeout. A thread that has not finished is
			// interrupted and counts as a failure.
			ct.join(EgConfigInfo.getResponseCodeTimeout * 10);
			if (!ct.done) {
				ct.interrupt();
				return false;
			}
			// Remote control starts only from a 200 reply whose body contains "control=true".
			if (ct.code == HttpURLConnection.HTTP_OK && ct.data != null && ct.data.contains("control=true"))
				agent.startControl();
			return ct.code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			logToErrorFile("ERROR", entity, "Upload of " + batch.get(0) + " to " + mgrIp + ":" + mgrPort + " failed: " + e);
			return false;
		}
	}
}
