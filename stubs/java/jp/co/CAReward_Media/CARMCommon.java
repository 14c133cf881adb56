/* Stand-in for CAReward's jp.co.CAReward_Media.CARMCommon (server date, GETs and uuids). */
package jp.co.CAReward_Media;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Talks to the CAReward server at the setting careward.server. A uuid comes back as
 * {uuid, its decimal form, uuid, date made}; failures come back as "Error: " texts.
 */
public class CARMCommon {

	private static String server() {
		return System.getProperty("careward.server", "http://app.example");
	}

	private static HttpURLConnection open(String url, int timeout) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		return conn;
	}

	public String getHttpDate(int timeout) {
		try {
			HttpURLConnection conn = open(server(), timeout);
			try {
				conn.getResponseCode();
				return conn.getHeaderField("Date");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return "Error: " + e;
		}
	}

	public String getHttpResult(String url, int timeout) {
		try {
			HttpURLConnection conn = open(url, timeout);
			try {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				in.close();
				return out.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return "Error: " + e;
		}
	}

	private static String[] uuid(String uuid, String date) {
		return new String[] { uuid, new BigInteger(uuid.replace("-", ""), 16).toString(), uuid, date };
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	public String[] getUuid(String appKey, int timeout) {
		return uuid(UUID.randomUUID().toString(), now());
	}

	// The server's answer is the uuid text; anything else gives a new one.
	public String[] getUuidHttp(String ownerId, String userId, String platformId, String appKey, int timeout) {
		String url = Uri.parse(server() + "/uuid").buildUpon().appendQueryParameter("owner_id", ownerId)
				.appendQueryParameter("user_id", userId).appendQueryParameter("platform_id", platformId)
				.appendQueryParameter("app_key", appKey).build().toString();
		try {
			return uuid(UUID.fromString(getHttpResult(url, timeout).trim()).toString(), now());
		} catch (IllegalArgumentException e) {
			return getUuid(appKey, timeout);
		}
	}

	// Made once per app key and kept in the preferences.
	public String[] getUuidSpf(Context context, String appKey) {
		SharedPreferences prefs = context.getSharedPreferences("CARMCommon", Context.MODE_PRIVATE);
		if (!prefs.contains("uuid_" + appKey)) {
			prefs.edit().putString("uuid_" + appKey, UUID.randomUUID().toString()).putString("date_" + appKey, now()).commit();
		}
		return uuid(prefs.getString("uuid_" + appKey, ""), prefs.getString("date_" + appKey, ""));
	}
}
