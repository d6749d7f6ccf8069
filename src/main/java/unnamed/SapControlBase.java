package unnamed;

import com.eg.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of SAPControl, the SOAP web service of an SAP instance's start service (sapstartsrv):
 * builds the SOAP request of an operation and posts it. It is built with the test's arguments
 * ("-name", "value" pairs); each post takes the service's address and logon itself.
 */
public class SapControlBase {

	// time to wait for the web service, in ms
	static final int TIMEOUT = 30000;

	/**
	 * The arguments are not read.
	 */
	public SapControlBase(String[] args) {
	}

	/** The SOAP envelope that calls the SAPControl operation (one without parameters). */
	public String getSoapRequest(String operation) {
		// operation goes into element names unescaped, so it has to be a plain XML name.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SAPControl=\"urn:SAPControl\">"
				+ "<SOAP-ENV:Body><SAPControl:" + operation + "></SAPControl:" + operation + ">"
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	/**
	 * Posts the SOAP request to the url, with the user's basic authentication when a user is
	 * given, and gives the response body (a SOAP fault's too). When the service cannot be reached
	 * it gives "ERROR in Invoke Operation > " and the error.
	 */
	public static String invokeOperation(String soapXml, String operation, String url, String user, String pwd) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", "\"\"");
			// An empty user sends no Authorization header, and a null pwd is sent as empty.
			if (user != null && user.length() > 0)
				con.setRequestProperty("Authorization", "Basic " + Base64Coder.encodeString(user + ":" + (pwd == null ? "" : pwd)));
			OutputStream os = con.getOutputStream();
			os.write(soapXml.getBytes("UTF-8"));
			os.close();
			// From status 400 on, getInputStream would throw. Reading the error stream returns a
			// SOAP fault's body (HTTP 500) instead.
			InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
			// getErrorStream can give null, and then the result is "".
			if (in == null)
				return "";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			// The result is a string either way. Only this prefix tells an unreachable service
			// from a reply.
			return "ERROR in Invoke Operation > " + operation + " at " + url + ": " + e;
		} finally {
			// The connection is disconnected on every path, including errors.
			if (con != null)
				con.disconnect();
		}
	}
}
