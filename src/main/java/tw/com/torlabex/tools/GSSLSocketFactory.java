/*
 * Builds an Apache HttpClient whose connection manager knows only the plain http scheme on port 80
 * and the https scheme on port 443, with the library's default SSL socket factory.
 */
package tw.com.torlabex.tools;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

@SuppressWarnings("deprecation")
public class GSSLSocketFactory {
	/** A new HttpClient with the http (80) and https (443) schemes registered. */
	public static HttpClient createMyHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// BasicClientConnectionManager holds a single connection at a time, so each client made
		// here serves one request at a time.
		return new DefaultHttpClient(new BasicClientConnectionManager(registry));
	}
}
