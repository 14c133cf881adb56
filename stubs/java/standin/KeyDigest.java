// Stand-in for the keyed digest inside libRunupUserKey: HMAC-SHA256 with a fixed stand-in secret, lower-case hex; the JNI stand-in and the server stand-in both use it.
package standin;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeyDigest {
	private static final String SECRET = "runup-standin-secret";

	public static String userKey(String value) {
		return hmac(SECRET + ":user", value);
	}

	public static String urlKey(String appId, String request) {
		return hmac(SECRET + ":url:" + appId, request);
	}

	private static String hmac(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes) {
			b.append(String.format("%02x", x & 0xff));
		}
		return b.toString();
	}
}
