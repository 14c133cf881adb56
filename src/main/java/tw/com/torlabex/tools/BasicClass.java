package tw.com.torlabex.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import tw.com.torlabex.activity.WebViewActivity;
import tw.com.torlabex.passport.WebAPI;
import tw.com.torlabex.publicClass.RunupAgent;

public class BasicClass {
	private static ProgressDialog progDia;

	/**
	 * The top-level fields of a JSON object as text; a nested object or array is kept as its JSON
	 * text. Null or bad input gives an empty map.
	 */
	public static HashMap<String, String> getHASH(String json) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator<String> keyIter = jsonObject.keys();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				map.put(key, jsonObject.get(key).toString());
			}
		} catch (Exception e) {
			map.clear();
		}
		return map;
	}

	/** The value under key, or "Error" when it is missing. */
	public static String getStringToJson(HashMap<String, String> map, String key) {
		String value = map.get(key);
		return value == null ? "Error" : value;
	}

	/**
	 * Level 1 logs only while RunupAgent.debug; 2 logs and shows the message in a toast; any other
	 * level logs.
	 */
	public static void ShowLog(String tag, final String msg, int level) {
		if (level != 1 || RunupAgent.debug) {
			Log.d(tag, "" + msg);
		}
		if (level == 2) {
			onUI(new Runnable() {
				public void run() {
					RunupAgent.toask(msg);
				}
			});
		}
	}

	/** Shows one progress dialog on the UI thread, replacing the one shown before. */
	public static void progDiaShow(final Context context, final String msg) {
		onUI(new Runnable() {
			public void run() {
				if (progDia != null) progDia.dismiss();
				progDia = ProgressDialog.show(context, "", msg);
			}
		});
	}

	/** Dismisses the progress dialog, if one is shown. */
	public static void progDiaDis() {
		onUI(new Runnable() {
			public void run() {
				if (progDia != null) progDia.dismiss();
				progDia = null;
			}
		});
	}

	private static void onUI(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * The platform's clock in seconds: the device clock moved by the offset between the web
	 * config's stime (RunupService._ServerTime) and the device time when it came (_ClientTime).
	 */
	public static String getUnixTime() {
		long now = System.currentTimeMillis() / 1000;
		return String.valueOf(now + RunupService._ServerTime - RunupService._ClientTime);
	}

	/** The device clock in seconds. */
	public static String getThisUnixTime() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** True when the active network is connected. */
	public static boolean checkNetwork(String tag) {
		ConnectivityManager cm = (ConnectivityManager) RunupAgent.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) return true;
		ShowLog(tag, "Network is Down", 1);
		return false;
	}

	/** A user is logged in: the access token and the openid are held. */
	public static boolean LoginCheck() {
		return isSet(RunupService.ACCESS_TOKEN) && isSet(RunupService.loginOPENID);
	}

	/** "key=value" for each entry whose value is not null. */
	public static ArrayList<String> getArrayURL(HashMap<String, String> map) {
		ArrayList<String> list = new ArrayList<String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue() != null) list.add(entry.getKey() + "=" + entry.getValue());
		}
		return list;
	}

	/** The items joined with "&". */
	public static String listToString(List<String> list) {
		StringBuilder buffer = new StringBuilder();
		for (String item : list) {
			if (buffer.length() > 0) buffer.append("&");
			buffer.append(item);
		}
		return buffer.toString();
	}

	/** The stored UUID, or a new random one when none is stored. */
	public static String getUUID() {
		String uuid = new FileOperating(RunupAgent.context, RunupService.FILE_NAME_UUID).FileRead(RunupService.FILE_NAME_UUID);
		if (uuid == null || uuid.length() == 0) uuid = UUID.randomUUID().toString();
		return uuid;
	}

	/** length random letters and digits. */
	public static String getRandomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < length; i++) buffer.append(chars.charAt(random.nextInt(chars.length())));
		return buffer.toString();
	}

	/** The text without spaces, tabs and line breaks; null gives "". */
	public static String replaceBlank(String str) {
		return str == null ? "" : str.replaceAll("\\s*|\t|\r|\n", "");
	}

	/** RunupAgent.MainIcon_Sizc, or an eighth of the screen's shorter side when that is 0. */
	public static int getMainIconsize() {
		if (RunupAgent.MainIcon_Sizc > 0) return RunupAgent.MainIcon_Sizc;
		HashMap<String, Integer> screen = getScreen();
		return Math.min(screen.get("width"), screen.get("height")) / 8;
	}

	public static String getMacAddress() {
		try {
			WifiManager wifi = (WifiManager) RunupAgent.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return orError(wifi.getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			return "Error";
		}
	}

	@SuppressWarnings("deprecation")
	public static String getImei() {
		try {
			TelephonyManager tm = (TelephonyManager) RunupAgent.context.getSystemService(Context.TELEPHONY_SERVICE);
			return orError(tm.getDeviceId());
		} catch (Exception e) {
			return "Error";
		}
	}

	public static String getAndroidID() {
		try {
			return orError(Settings.Secure.getString(RunupAgent.context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			return "Error";
		}
	}

	public static String getDeviceMode() {
		return orError(Build.MODEL);
	}

	public static String getBuildVersion() {
		return orError(Build.VERSION.RELEASE);
	}

	private static String orError(String value) {
		return value == null || value.length() == 0 ? "Error" : value;
	}

	private static boolean isSet(String value) {
		return value != null && value.length() > 0 && !value.equals("Error") && !value.equals("null");
	}

	/** The web config's addresses that the member centre uses are held. */
	public static boolean checkwebviewURL() {
		return isSet(RunupService.openapiUrl) && isSet(RunupService.url_recharge) && isSet(RunupService.rechargecapURL)
				&& isSet(RunupService.logoutbutton) && isSet(RunupService.uploadpic) && isSet(RunupService.reuploadpic)
				&& isSet(RunupService.url_notice) && isSet(RunupService.url_service);
	}

	/** The app info given to RunupAgent.GetAppInfo and the web config that login needs are held. */
	public static boolean checkAppinfo() {
		return isSet(RunupService.APPID) && isSet(RunupService.APPTAR) && isSet(RunupService.CLIENTKEY)
				&& isSet(RunupService.APPVERSION) && isSet(RunupService.CHANNELID)
				&& isSet(RunupService.LoginURL) && isSet(RunupService.openapiUrl);
	}

	/** Asks for the openid again, for RunupService.sid. */
	public static void retgetopenid() {
		new WebAPI().getOPENID(RunupService.sid);
	}

	/** An su binary is found in one of the usual paths. */
	public static boolean isRoot() {
		String[] paths = { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
				"/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/" };
		for (String path : paths) {
			if (new File(path + "su").exists()) return true;
		}
		return false;
	}

	public static int getboshare() {
		return RunupService.boshare;
	}

	public static int getVersionCheck() {
		return RunupService.Versioncheck;
	}

	/** {"width", "height"} of the display in pixels. */
	public static HashMap<String, Integer> getScreen() {
		DisplayMetrics dm = RunupAgent.context.getResources().getDisplayMetrics();
		HashMap<String, Integer> screen = new HashMap<String, Integer>();
		screen.put("width", dm.widthPixels);
		screen.put("height", dm.heightPixels);
		return screen;
	}

	/** The bytes at url, fetched with a plain GET. */
	public static byte[] getImage(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int length;
		while ((length = in.read(data)) != -1) out.write(data, 0, length);
		in.close();
		return out.toByteArray();
	}

	/** The text without the brackets of a list's toString: "[a@b.c]" gives "a@b.c". */
	public static String Stringformat(String str) {
		return str.replace("[", "").replace("]", "");
	}

	/**
	 * Maps a member-centre page address to WebViewActivity.proURL's action, by the addresses of
	 * the web config:
	 * <ul>
	 * <li>3: url starts with RunupService.logoutbutton</li>
	 * <li>5: url starts with RunupService.reuploadpic; 4: url starts with RunupService.uploadpic.
	 * The page's upload data follows "#" in the url as a JSON object {sessionid, main_url,
	 * basic_id, sign} (UploadPIC reads it).</li>
	 * <li>1: url starts with RunupService.url_recharge and carries a "product" query parameter
	 * -&gt; WebViewActivity.product_mark</li>
	 * <li>2: url starts with RunupService.rechargecapURL while billing is not yet set up
	 * (WebViewActivity.isok false) -&gt; WebViewActivity.networkstatURL = RunupService.url_recharge;
	 * 6: the same address once billing is set up (isok true).</li>
	 * <li>0: anything else (null included).</li>
	 * </ul>
	 */
	public static int ProcessURL(String url) {
		if (url == null) return 0;
		if (startsWith(url, RunupService.logoutbutton)) return 3;
		if (startsWith(url, RunupService.reuploadpic)) return 5;
		if (startsWith(url, RunupService.uploadpic)) return 4;
		String product = Uri.parse(url).getQueryParameter("product");
		if (startsWith(url, RunupService.url_recharge) && product != null) {
			WebViewActivity.product_mark = product;
			return 1;
		}
		if (startsWith(url, RunupService.rechargecapURL)) {
			WebViewActivity.networkstatURL = RunupService.url_recharge;
			return WebViewActivity.isok ? 6 : 2;
		}
		return 0;
	}

	private static boolean startsWith(String url, String prefix) {
		return isSet(prefix) && url.startsWith(prefix);
	}
}
