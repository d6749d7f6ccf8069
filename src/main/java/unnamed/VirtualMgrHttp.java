package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP(S) requests of the agentless discovery back-ends to the virtualization managers. The
 * managers' certificates are mostly self-signed, so an https connection accepts any certificate.
 */
class VirtualMgrHttp {

	static final int TIMEOUT = 30000;

	/**
	 * Sends one request (body null for a GET) with basic authentication when user is given, and
	 * gives the reply body; an IOException when the manager can't be reached or answers other
	 * than 2xx.
	 */
	static String request(String url, String user, String pwd, String method, String contentType, String body,
			String[] headers) throws IOException {
		return request(url, user, pwd, method, contentType, body, headers, null);
	}

	/**
	 * The same, keeping a session cookie in cookie[0]: sent when set, replaced by the one the
	 * manager sets.
	 */
	static String request(String url, String user, String pwd, String method, String contentType, String body,
			String[] headers, String[] cookie) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Only https connections get trustAll; plain http is left as it is.
		if (conn instanceof HttpsURLConnection)
			trustAll((HttpsURLConnection) conn);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method);
		if (user != null)
			conn.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes("UTF-8")));
		// Headers are name/value pairs, and a trailing name without a value is ignored. They are
		// set before Cookie and Content-Type, so those two override headers of the same name.
		for (int i = 0; headers != null && i + 1 < headers.length; i += 2)
			conn.setRequestProperty(headers[i], headers[i + 1]);
		if (cookie != null && cookie[0] != null)
			conn.setRequestProperty("Cookie", cookie[0]);
		// With a null body nothing is written, and contentType is not used.
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		int code = conn.getResponseCode();
		String setCookie = conn.getHeaderField("Set-Cookie");
		// The cookie is updated before the status check, so a failing reply's cookie is kept as
		// well. Only "name=value" is kept: "SID=abc; Path=/; HttpOnly" becomes "SID=abc".
		if (cookie != null && setCookie != null)
			cookie[0] = setCookie.indexOf(";") > 0 ? setCookie.substring(0, setCookie.indexOf(";")) : setCookie;
		// getErrorStream can give null, which leaves the reply empty.
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(buf);
			in.close();
		}
		String reply = buf.toString("UTF-8");
		// Any status outside 200–299, such as 302 or 500, throws, with the reply body in the
		// message.
		if (code / 100 != 2)
			throw new IOException("HTTP " + code + " from " + url + (reply.length() > 0 ? ": " + reply : ""));
		return reply;
	}

	static String baseUrl(boolean ssl, String host, String port) {
		return (ssl ? "https://" : "http://") + host + ":" + port;
	}

	private static void trustAll(HttpsURLConnection conn) {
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
			// The socket factory and hostname verifier are set on this connection only, not as JVM
			// defaults.
			conn.setSSLSocketFactory(ctx.getSocketFactory());
			conn.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String h, SSLSession s) {
					return true;
				}
			});
		} catch (Exception e) {
		}
	}
}
