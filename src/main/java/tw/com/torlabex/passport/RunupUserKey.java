/*
 * Wraps two native key functions. getclientkey derives a key from a time, geturlkey derives one
 * from a fixed app id and a value, and checkUserKey recomputes the key for a time and compares it
 * with an expected value.
 */
package tw.com.torlabex.passport;

public class RunupUserKey {
	public static String getclientkey(String time) {
		RunupUserKey rKey = new RunupUserKey();
		String rkeyString = rKey.getRunupUserKey(time);
		return rkeyString;
	}

	public static String geturlkey(String time, String value) {
		RunupUserKey rKey = new RunupUserKey();
		String rkeyString = rKey.getRunupURLKey("YOUR_APP_ID", value);
		return rkeyString;
	}

	public static boolean checkUserKey(String value, String key) {
		boolean valid = false;
		// A null or empty key returns false without calling native code.
		if (key != null && key.length() != 0) {
			RunupUserKey rKey = new RunupUserKey();
			String rkeyString = rKey.getRunupUserKey(key);
			rkeyString.replaceAll("\\s*", "");
			if (rkeyString.equals(value)) {
				valid = true;
			}
		}
		return valid;

	}

	public native String getRunupUserKey(String UID);

	public native String getRunupURLKey(String AppID, String Request);
}
