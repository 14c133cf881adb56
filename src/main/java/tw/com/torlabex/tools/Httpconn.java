/*
 * Performs blocking HTTP GET requests with 10-second connect and read timeouts and returns the
 * response body as a string.
 */
package tw.com.torlabex.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.params.HttpConnectionParams;

public class Httpconn {

	public String get_url_contents(String url, List<NameValuePair> params) {
		InputStream mInputStream;
		String stringFromInputStream;
		try {
			HttpClient client = GSSLSocketFactory.createMyHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
			// Non-empty params are form-encoded as UTF-8 and appended after "?"; with null or
			// empty params the URL is used unchanged.
			if (params != null && params.size() != 0) {
				url += "?" + URLEncodedUtils.format(params, "utf-8");
			}
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			HttpEntity result = response.getEntity();
			if (result != null) {
				mInputStream = result.getContent();
				stringFromInputStream = getStringFromInputStream(mInputStream);
				mInputStream.close();
			} else {
				// Both a missing entity and any exception yield the sentinel "TimeOut", which
				// callers compare against; the status code is not checked, so an error page body
				// comes back as ordinary content.
				stringFromInputStream = "TimeOut";
			}
		} catch (Exception e) {
			stringFromInputStream = "TimeOut";
		}
		return stringFromInputStream;
	}

	public String getStringFromInputStream(InputStream in) {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int length;
		try {
			while ((length = in.read(data)) != -1) {
				mByteArrayOutputStream.write(data, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Decoded with the platform default charset; if a read fails midway, whatever was read so
		// far is returned.
		return new String(mByteArrayOutputStream.toByteArray());
	}
	
}
