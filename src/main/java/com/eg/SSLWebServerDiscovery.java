package com.eg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Discovery probe of web servers that speak HTTPS: startTest("-timeout N -server S -hostIp IP
 * -hostName H -port P") opens an SSL connection to IP:P (any certificate is accepted: discovery
 * only asks what answers), sends "GET / HTTP/1.0" and names the server from its Server: header.
 * It returns the line "Format:name=serverType,hostIp,hostName,portNo", then for a server that
 * answered "type:IP:P=type,IP,H,P", where type is IIS_web_server, Tomcat_server or
 * Apache_web_server, and S (the generic web server type) for any other server.
 */
public class SSLWebServerDiscovery {

	public String[] startTest(String input) {
		int timeOut = 1000;
		String serverType = null, hostIp = null, hostName = null, port = null;
		StringTokenizer st = new StringTokenizer(input, " ");
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			// Each name takes the next token as its value; a name at the end gets "".
			String value = st.hasMoreTokens() ? st.nextToken() : "";
			// A non-numeric -timeout throws NumberFormatException out of startTest, as it is
			// parsed outside the try.
			if (name.equals("-timeout"))
				timeOut = Integer.parseInt(value);
			else if (name.equals("-server"))
				serverType = value;
			else if (name.equals("-hostIp"))
				hostIp = value;
			else if (name.equals("-hostName"))
				hostName = value;
			else if (name.equals("-port"))
				port = value;
		}
		ArrayList result = new ArrayList();
		result.add("Format:name=serverType,hostIp,hostName,portNo");
		SSLSocket s = null;
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String a) {
				}
				public void checkServerTrusted(X509Certificate[] c, String a) {
				}
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			s = (SSLSocket) ctx.getSocketFactory().createSocket();
			// A missing -port or -hostIp fails here, and only the format line is returned.
			s.connect(new java.net.InetSocketAddress(hostIp, Integer.parseInt(port)), timeOut);
			// timeOut bounds the connect and every later read, the handshake included.
			s.setSoTimeout(timeOut);
			s.startHandshake();
			PrintWriter out = new PrintWriter(s.getOutputStream(), false);
			out.print("GET / HTTP/1.0\r\n\r\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String server = "";
			String line;
			// Headers end at the first empty line; a later Server: line overrides an earlier one.
			while ((line = in.readLine()) != null && line.length() > 0) {
				if (line.startsWith("Server:"))
					server = line;
			}
			String type = serverType;
			// Order matters: "Apache-Coyote/1.1" matches Coyote and gives Tomcat_server, while
			// "Apache/2.4" falls through to Apache_web_server.
			if (server.indexOf("Microsoft") >= 0 || server.indexOf("IIS") >= 0)
				type = "IIS_web_server";
			else if (server.indexOf("Coyote") >= 0 || server.indexOf("Tomcat") >= 0)
				type = "Tomcat_server";
			else if (server.indexOf("Apache/") >= 0)
				type = "Apache_web_server";
			result.add(type + ":" + hostIp + ":" + port + "=" + type + "," + hostIp + "," + hostName + "," + port);
		} catch (Exception e) {
			// no SSL server answers there
		} finally {
			try {
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}
		return (String[]) result.toArray(new String[result.size()]);
	}
}
