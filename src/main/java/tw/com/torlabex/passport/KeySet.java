/*
 * Builds and checks request signatures. SortString drops empty, "null" and "Error" values and
 * URL-encodes the remaining pairs. It joins them in reverse key order with encoded separators and
 * passes the string to RunupUserKey.geturlkey. getClientKey signs an outgoing map, and
 * CheckClientKey signs a parsed JSON reply the same way and compares the result with the reply's
 * own client_secret.
 */
package tw.com.torlabex.passport;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.RunupService;

@SuppressLint("DefaultLocale")
public class KeySet {
	/**
	 * Holds the client_secret of the last reply checked.
	 */
	private static String SERVER_CLIENT_KEY = null;
	/**
	 * Per-entry scratch value holding the value with blanks removed by BasicClass.replaceBlank;
	 * reset for every entry.
	 */
	private static String _value = null;
	private static String TAG = "KeySet";

	private static String SortString(HashMap<String, String> returnMap)
			throws JSONException, UnsupportedEncodingException {

		StringBuilder buffer;
		int i;
		String myclientkey;

		HashMap<String, String> SetClientKey = new HashMap<String, String>();

		// 以 Iterator 逐一處理參數，略過空值
		Set<?> set = returnMap.entrySet();
		Iterator<?> iterator = set.iterator();
		while (iterator.hasNext()) {
			Map.Entry mapentryx = (Map.Entry) iterator.next();

			_value = null;
			if (mapentryx.getValue() != null) {
				_value = BasicClass.replaceBlank(mapentryx.getValue()
						.toString());
			}

			if (mapentryx.getValue() != null) {
				if (_value != null) {
					if (!_value.equals("null") && !_value.equals("")
							&& _value.toString().length() != 0
							&& !_value.equals("Error")) {

						// server_list and notify are always signed with the value "Array",
						// whatever they contain.
						if (mapentryx.getKey().toString().equals("server_list")) {
							String getkey1 = URLEn("server_list");
							String getvalue1 = URLEn("Array");
							SetClientKey.put(getkey1, getvalue1);
						} else if (mapentryx.getKey().toString()
								.equals("notify")) {
							String getkey2 = URLEn("notify");
							String getvalue2 = URLEn("Array");
							SetClientKey.put(getkey2, getvalue2);
						}
						else {
							String getKey = URLEn(mapentryx.getKey().toString());
							String getValue = URLEn(mapentryx.getValue()
									.toString());
							SetClientKey.put(getKey, getValue);
						}
					}
				}
			}
		}

		// "client_secret" is unchanged by encoding, so this replaces any client_secret in the
		// input; a reply's own secret is never part of its signature.
		SetClientKey.put("client_secret", RunupService.CLIENTKEY);
		// 字串拼接
		String z = URLEn("&");
		String y = URLEn("=");
		Object[] keys = SetClientKey.keySet().toArray();

		// Keys are the encoded forms, sorted descending, for example "time" before "scope" before
		// "client_secret".
		Arrays.sort(keys, Collections.reverseOrder());

		buffer = new StringBuilder();

		for (i = 0; i < keys.length; i++) {
			buffer.append(keys[i]).append(y).append(SetClientKey.get(keys[i]));
			buffer.append(z);
		}
		String plaintext = buffer.toString();

		BasicClass.ShowLog(TAG,
				plaintext.substring(0, plaintext.length() - 3),1);
		
		// Encoded "&" is "%26", three characters, so this removes the trailing separator:
		// "time%3D1%26scope%3Dbasic%26" becomes "time%3D1%26scope%3Dbasic".
		String Str = plaintext.substring(0, plaintext.length() - 3);
		// Only the raw client_secret value skips URL encoding, so this converts any "~" it holds.
		Str = Str.replace("~","%7E");
		myclientkey = RunupUserKey.geturlkey("YOUR_APP_KEY",
				Str);

		System.out.println("myclientkey ="+myclientkey);
		return myclientkey;
	}

	protected static String getClientKey(HashMap<String, String> returnMap)
			throws UnsupportedEncodingException, JSONException {
		String myclient_key = SortString(returnMap);
		System.out.println("myclient_key = " + myclient_key);
		return myclient_key;

	}

	/**
	 * If the reply is not valid JSON, getHASH returns null and the next line throws a
	 * NullPointerException.
	 */
	public static boolean CheckClientKey(String Str)
			throws UnsupportedEncodingException, JSONException {
		SERVER_CLIENT_KEY = "";

		HashMap<String, String> returnMap = getHASH(Str);

		SERVER_CLIENT_KEY = returnMap.get("client_secret");
		String myclientkey = SortString(returnMap);

		boolean isCheck = false;
		if (myclientkey.equals(SERVER_CLIENT_KEY)
				|| myclientkey == SERVER_CLIENT_KEY) {
			isCheck = true;
		}
		return isCheck;
	}

	/**
	 * UTF-8 form encoding with "+" turned into "%20" and "*" into "%2A", so "a b*" becomes
	 * "a%20b%2A"; returns null only if UTF-8 is unsupported.
	 */
	protected static String URLEn(String key) {
		String CONTENT_CHARSET = "UTF-8";
		String urlen = null;
		try {
			urlen = URLEncoder.encode(key, CONTENT_CHARSET);
			urlen = urlen.replace("+", "%20");
			urlen = urlen.replace("*", "%2A");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			urlen = null;
		}

		return urlen;
	}

	/**
	 * Flattens only the top level; nested objects and arrays become their JSON text through
	 * toString. Returns null on a parse error.
	 */
	private static HashMap<String, String> getHASH(String Str) {

		try {
			// Str 是傳進來的 JSON
			JSONObject jsonObject = new JSONObject(Str);
			Iterator<String> keyIter = jsonObject.keys();

			HashMap<String, String> map = new HashMap<String, String>();

			// 以 Iterator 解開JSON，並且存在 map 裡面
			while (keyIter.hasNext()) {
				String key = (String) keyIter.next();
				Object value = jsonObject.get(key);
				map.put(key.toString(), value.toString());
			}
			return map;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

}
