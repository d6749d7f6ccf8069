package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Agentless discovery of the IBM pSeries servers that an IBM Hardware Management Console
 * manages: over SSH (the ssh client, given the password by sshpass) it runs the HMC command
 * "lssyscfg -r sys -F name,ipaddr", which prints one managed system a line.
 */
public class pSeriesDiscovery {

	/**
	 * The managed systems as "pSeries_server:address"; null when the HMC could not be reached,
	 * refused the login or failed the command.
	 */
	public ArrayList getpSeriesServers(String hmc, int port, String user, String pwd) {
		try {
			// the HMC's host key is not known beforehand
			ProcessBuilder pb = new ProcessBuilder("sshpass", "-e", "ssh", "-p", "" + port, "-o", "StrictHostKeyChecking=no",
					"-o", "UserKnownHostsFile=/dev/null", "-o", "LogLevel=ERROR", "-o", "ConnectTimeout=30",
					"-o", "PreferredAuthentications=password,keyboard-interactive", user + "@" + hmc,
					"lssyscfg -r sys -F name,ipaddr");
			// the password goes through the environment, not the command line
			pb.environment().put("SSHPASS", pwd);
			// Merging stderr means ssh and sshpass messages land in the lines logged on a nonzero
			// exit. It also leaves a single pipe to drain, so the process cannot stall on a full
			// stderr.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			// Closing stdin gives the remote command end of input at once, so nothing waits on it.
			p.getOutputStream().close();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			ArrayList lines = new ArrayList();
			String line;
			// All output is read before waitFor, because a process whose output pipe fills would
			// never exit.
			while ((line = in.readLine()) != null)
				lines.add(line);
			in.close();
			if (p.waitFor() != 0) {
				System.out.println("pSeriesDiscovery: " + hmc + ": exit " + p.exitValue() + " " + lines);
				return null;
			}
			ArrayList result = new ArrayList();
			for (int i = 0; i < lines.size(); i++) {
				// StringTokenizer merges adjacent commas, so an empty name field leaves one token
				// and the line is skipped.
				StringTokenizer st = new StringTokenizer((String) lines.get(i), ",");
				if (st.countTokens() < 2)
					continue;
				st.nextToken();
				String address = st.nextToken().trim();
				if (address.length() > 0)
					result.add("pSeries_server:" + address);
			}
			// An empty list, not null, when the command succeeded but listed no system.
			return result;
		} catch (Exception e) {
			System.out.println("pSeriesDiscovery: " + hmc + ": " + e);
			return null;
		}
	}
}
