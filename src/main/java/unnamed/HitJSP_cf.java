package unnamed;

import com.eg.EgSSL;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Calls a monitoring page (a JSP that the product deploys in the monitored application server)
 * and returns the lines of its answer.
 */
public class HitJSP_cf {

	private String reportAndTestName = "HitJSP_cf";

	public void setReportAndTestName(String reportAndTestName) {
		this.reportAndTestName = reportAndTestName;
	}

	/**
	 * GETs url (over https, trusting any certificate, when ssl) and returns its lines; null when
	 * the page cannot be read or does not answer 200. timeout (ms) bounds the connect and each
	 * read when above 0.
	 */
	public ArrayList hitJSP(String url, String testName, boolean ssl, long timeout) {
		HttpURLConnection con = null;
		BufferedReader in = null;
		try {
			if (ssl)
				EgSSL.enableSSL();
			con = (HttpURLConnection) new URL(url).openConnection();
			// A timeout of 0 or less leaves the connection's default timeouts.
			if (timeout > 0) {
				con.setConnectTimeout((int) timeout);
				con.setReadTimeout((int) timeout);
			}
			// Non-200 answers return null without reading the body.
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				EgTest.writeErrorLog("ERROR", reportAndTestName, testName + ": the monitoring page answered " + code);
				return null;
			}
			in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			ArrayList lines = new ArrayList();
			String line;
			while ((line = in.readLine()) != null)
				lines.add(line);
			return lines;
		} catch (Exception e) {
			EgTest.writeErrorLog("ERROR", reportAndTestName, testName + ": cannot read the monitoring page: " + e);
			return null;
		} finally {
			// Close errors are ignored so they cannot replace the lines already returned.
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			if (con != null)
				con.disconnect();
		}
	}
}
