/*
 * Fetches the game server list. It builds a signed GET URL, sends it on a worker thread and checks
 * the reply's keys. It parses server_list into the static SERVER_LIST and posts to a Handler that
 * reports RetMessage to Passport.ServerListReturn. URL, result and list are all static, so one
 * request at a time. The no-argument Handler binds to the looper of the thread that first
 * initializes this class, and handleMessage runs there.
 */
package tw.com.torlabex.passport;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;

import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.Httpconn;
import tw.com.torlabex.tools.RunupService;

public class ServerListAPI {

	public static int APItype;
	public final static String TAG = "GRunup_API";
	private static Thread thread;
	public static String URLString;
	public static Context context;
	private static String RetMessage;
	public static TreeMap<String, String> SERVER_LIST;

	public ServerListAPI() {
		context = RunupAgent.context;
	}

	/**
	 * APItype 1 makes checkclientkey parse the server list. With no network, nothing is sent and
	 * no callback ever fires.
	 */
	public void getServerList() {
		String url = SetApiURL();
		APItype = 1;
		if (BasicClass.checkNetwork(TAG)) {
			ConnectWEB(url);
		}
	}

	protected String SetApiURL() {
		String dir = "/game/get_serverlist?";
		String url = RunupService.openapiUrl + dir;
		HashMap<String, String> params = new HashMap<String, String>();
		String u_timeS = BasicClass.getUnixTime();
		String vkey = RunupUserKey.getclientkey(u_timeS);
		params.put("verify_key", vkey);
		params.put("time", u_timeS);
		// client_secret starts as CLIENTKEY so KeySet.getClientKey signs a map that includes it,
		// and is then replaced by the result.
		params.put("client_secret", RunupService.CLIENTKEY);
		params.put("client_id", RunupService.APPID);
		params.put("access_token", RunupService.ACCESS_TOKEN);
		String client_secret = null;
		try {
			client_secret = KeySet.getClientKey(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("client_secret", client_secret);

		// Null values are skipped, so a failed signature or a missing access token drops that pair
		// from the URL. Pair order follows HashMap iteration and is not fixed.
		ArrayList<String> listurl = new ArrayList<String>();
		Set<?> set = params.entrySet();
		Iterator<?> iterator = set.iterator();
		while (iterator.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry mapEntry = (Map.Entry) iterator.next();
			if (mapEntry.getValue() != null)
				listurl.add(mapEntry.getKey() + "=" + mapEntry.getValue());
		}
		String stringKey = BasicClass.listToString(listurl);
		Object clone = params.clone();
		System.out.println(url + stringKey);
		return url + stringKey;
	}

	/**
	 * Checks run in order: timeout, then KeySet, then verify_key against the reply's time, then
	 * the list parse when APItype is 1. Each failure sets RetMessage; on true the caller sets
	 * "OK".
	 */
	protected boolean checkclientkey(String req)
			throws UnsupportedEncodingException, JSONException {
		boolean result = false;
		if (req.equals("TimeOut")) {
			RetMessage = "TimeOut";
		} else if (KeySet.CheckClientKey(req)) {
			HashMap<String, String> userinfo = new HashMap<String, String>();
			userinfo = BasicClass.getHASH(req);
			String vkey = BasicClass.getStringToJson(userinfo, "verify_key");
			String u_time = BasicClass.getStringToJson(userinfo, "time");
			if (!RunupUserKey.checkUserKey(vkey, u_time)) {
				System.out.println("v key error = " + vkey);
				RetMessage = "DataError";
			} else {
				if (APItype == 1 && !makeServerList(req)) {
					BasicClass.ShowLog(TAG, "SERVER LIST ERROR", 1);
					RetMessage = "DataError";
				} else {
					result = true;
				}
			}
		} else {
			RetMessage = "KeyError";
		}
		return result;
	}

	/**
	 * The server_list field is parsed again as key/value pairs and copied into a key-sorted
	 * TreeMap. SERVER_LIST is assigned last, so any exception, including a missing field, returns
	 * false and leaves the previous list in place.
	 */
	public static boolean makeServerList(String req) {
		boolean result = true;

		try {
			HashMap<String, String> info = BasicClass.getHASH(req);
			String server_list = BasicClass.getStringToJson(info,
					"server_list");
			if (server_list.length() < 1 || server_list.equals("Error")) {
				BasicClass.ShowLog(TAG, "SERVER LIST ERROR = " + server_list,
						1);
				return false;
			}
			info.clear();
			info = BasicClass.getHASH(server_list);
			TreeMap<String, String> serverlistString = new TreeMap<String, String>();
			Set<?> set = info.entrySet();
			Iterator<?> iterator = set.iterator();
			while (iterator.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry mapEntry = (Map.Entry) iterator.next();
				serverlistString.put(mapEntry.getKey().toString(), mapEntry
						.getValue().toString());
				BasicClass.ShowLog(TAG, mapEntry.getKey().toString() + "="
						+ mapEntry.getValue().toString(), 3);

			}
			SERVER_LIST = serverlistString;
			Object clone = SERVER_LIST.clone();

		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * The thread reads the URL from the static field. Every path, including exceptions (which set
	 * SysError), sends a message, so the callback always follows.
	 */
	protected void ConnectWEB(String URL) {
		URLString = URL;
		thread = new Thread() {
			public void run() {
				Message msg = new Message();
				String retstr = "";
				try {
					Httpconn hc = new Httpconn();
					retstr = hc.get_url_contents(URLString, null);
					System.out.println(retstr);
					if (checkclientkey(retstr)) {
						RetMessage = "OK";
						msg.obj = TAG;
					} else {
						msg.obj = "serverlist error";
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = "serverlist error";
					RetMessage = "SysError";
				}
				MessageHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	static Handler MessageHandler = new Handler() {
		// The message contents are ignored; the outcome travels only through RetMessage and
		// SERVER_LIST.
		public void handleMessage(Message msg) {
			Passport.ServerListReturn(RetMessage, SERVER_LIST);
			thread.interrupt();
		}
	};
}
