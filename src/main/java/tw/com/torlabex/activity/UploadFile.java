/*
 * SendData must be called before this activity starts, because onCreate reads the stored picture
 * and fields on a background thread. upload writes the four text fields, then the picture's bytes,
 * then the closing boundary, and counts only HTTP 200 as success. The UI thread then shows the
 * toast and finishes, and any exception in the upload counts as failure.
 */
package tw.com.torlabex.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.RunupService;

/**
 * Uploads the picture picked in WebViewActivity, with the page's upload data, as a multipart
 * POST: to RunupService.uploadservicepicURL (uploadpictype 0) or reuploadservicepicURL (1).
 * Tells the result in a toast and closes.
 */
public class UploadFile extends Activity {
	public static int uploadpictype = 0;
	private static Uri picture;
	private static HashMap<String, String> uploaddata;
	private static final String BOUNDARY = "----RunupUploadBoundary";

	/** Keeps the picked picture and the page's upload data (sessionid, main_url, basic_id, sign). */
	public static void SendData(Uri uri, HashMap<String, String> data) {
		picture = uri;
		uploaddata = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Network access runs off the main thread, since Android does not allow it on the UI
		// thread.
		new Thread() {
			@Override
			public void run() {
				final boolean ok = upload();
				// The toast and finish must run on the UI thread, so the result is handed back
				// there.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(UploadFile.this, ok ? "上傳完成！" : "上傳失敗！", Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}
		}.start();
	}

	private boolean upload() {
		try {
			String url = uploadpictype == 1 ? RunupService.reuploadservicepicURL : RunupService.uploadservicepicURL;
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (String key : new String[] { "sessionid", "main_url", "basic_id", "sign" }) {
				// Each part opens with two dashes and the boundary, then its Content-Disposition
				// header, then a blank line (CRLF CRLF) before the value.
				out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
				out.write(BasicClass.getStringToJson(uploaddata, key).getBytes("UTF-8"));
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"picture\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n");
			InputStream in = getContentResolver().openInputStream(picture);
			byte[] data = new byte[1024];
			int length;
			while ((length = in.read(data)) != -1) out.write(data, 0, length);
			in.close();
			// The closing delimiter carries two trailing dashes, which end the multipart body.
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.close();
			// getResponseCode sends the request and waits for the status; only 200 counts as
			// success, so for example a 201 reports failure.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
