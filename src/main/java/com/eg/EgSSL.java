package com.eg;

import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import unnamed.MyHostnameVerifier;
import unnamed.MyX509TrustManager;

/**
 * Lets the agent's HTTPS connections reach servers with self-signed certificates.
 */
public class EgSSL {

	private static EgSSL instance = new EgSSL();

	public static EgSSL getInstance() {
		return instance;
	}

	/**
	 * From now on HttpsURLConnection trusts every certificate and host name.
	 */
	public static synchronized void enableSSL() {
		try {
			// The factory and verifier become JVM-wide defaults: they apply to every
			// HttpsURLConnection opened afterwards, not to ones already open.
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init((KeyManager[]) null, new TrustManager[] { new MyX509TrustManager() }, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
		} catch (Exception e) {
			// On failure the previous defaults stay in place.
			System.out.println("EgSSL: cannot enable SSL: " + e);
		}
	}
}
