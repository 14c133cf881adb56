// Stand-in for the platform's servers (web config, account login, open API, member-centre pages, order check, picture upload, ad ping) and the game's API server (in-app purchase), on loopback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

public class PlatformServer {
	public static final String INVALID_TOKEN = "The access token provided is invalid.";
	private static final String NOT_FOUND = "<html><body><h1>404 Not Found</h1></body></html>";
	public final Properties props = new Properties();
	public final List<String> orderChecks = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> adPings = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> counts = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> purchases = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, Integer> money = new ConcurrentHashMap<String, Integer>();
	private final Map<String, long[]> tokens = new ConcurrentHashMap<String, long[]>();
	private final Set<String> credited = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> delivered = Collections.synchronizedSet(new HashSet<String>());
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	public static PlatformServer start(int port) {
		PlatformServer s = new PlatformServer();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(
				System.getProperty("standin.settings", "stubs/server.properties")), StandardCharsets.UTF_8)) {
			s.props.load(in);
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public static void main(String[] args) {
		PlatformServer s = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "0")));
		System.out.println("-Drunup.appinfo.url=" + s.base() + "/index.php");
		System.out.println("-Drunup.googlead.url=" + s.base() + "/googlead");
		System.out.println("-DU:apiSrv=" + s.base() + "/");
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String base() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	/** Marks an access token expired, or valid again; the open API answers INVALID_TOKEN for an expired one. */
	public void expire(String accessToken, boolean expired) {
		long[] t = tokens.get(accessToken);
		if (t != null) {
			t[1] = expired ? 0 : Long.MAX_VALUE;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/index.php")) {
				appinfo(ex, q);
			} else if (path.equals("/oauth/login")) {
				login(ex, q);
			} else if (path.startsWith("/openapi/")) {
				openapi(ex, path.substring(8), q);
			} else if (path.startsWith("/notify/")) {
				send(ex, 200, "image/png", image(path.substring(8).replace(".png", "")));
			} else if (path.startsWith("/web/")) {
				page(ex, path.substring(5), q);
			} else if (path.equals("/order/check")) {
				orderCheck(ex, q);
			} else if (path.startsWith("/upload/")) {
				upload(ex, path);
			} else if (path.equals("/googlead")) {
				adPings.add(String.valueOf(ex.getRequestURI().getRawQuery()));
				send(ex, 200, "text/plain", "OK".getBytes());
			} else if (path.equals("/cgi-bin/in_app_purchase.cgi") && ex.getRequestMethod().equals("POST")) {
				purchase(ex);
			} else {
				send(ex, 404, "text/html", NOT_FOUND.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	// ---------------- web config and login ----------------

	private void appinfo(HttpExchange ex, Map<String, String> q) throws Exception {
		String key = appKey(q.get("client_id"));
		String time = q.get("time");
		if (key == null || (time != null && !KeyDigest.userKey(time).equals(q.get("verify_key")))) {
			send(ex, 404, "text/html", NOT_FOUND.getBytes());
			return;
		}
		String b = base();
		JSONObject r = new JSONObject();
		for (String n : props.stringPropertyNames()) {
			if (n.startsWith("config.")) {
				r.put(n.substring(7), props.getProperty(n));
			}
		}
		r.put("stime", String.valueOf(now()));
		r.put("LoginURL", b + "/oauth/login?grant=1").put("openapiUrl", b + "/openapi");
		r.put("url_recharge", b + "/web/purchase").put("rechargecapURL", b + "/web/billing");
		r.put("logoutbutton", b + "/web/logout").put("uploadpic", b + "/web/uploadpic");
		r.put("reuploadpic", b + "/web/reuploadpic").put("url_notice", b + "/web/notice");
		r.put("url_service", b + "/web/service").put("url_more", b + "/web/more");
		r.put("url_game", b + "/web/game").put("url_dialog_exit", b + "/web/exit");
		r.put("url_evenlsign", b + "/web/evenlsign").put("url_evenlsignsdk", b + "/web/evenlsignsdk");
		r.put("googleplaycheckURL", b + "/order/check?order=");
		r.put("uploadservicepicURL", b + "/upload/pic").put("reuploadservicepicURL", b + "/upload/repic");
		reply(ex, r, key);
	}

	private void login(HttpExchange ex, Map<String, String> q) throws Exception {
		String app = q.get("client_id");
		String key = appKey(app);
		q.remove("grant");
		JSONObject r = new JSONObject();
		if (!valid(q, key)) {
			r.put("error", "invalid_client").put("error_description", "The client credentials are invalid.");
		} else if ("1".equals(q.get("root_status"))) {
			r.put("specialtype", "1").put("specialmessage", props.getProperty("app." + app + ".root_message"));
		} else {
			String field = q.containsKey("fb_id") ? "fb_id" : q.containsKey("gmail") ? "gmail" : "device_uuid";
			String uid = user(field, q.get(field));
			int logins = Integer.parseInt(props.getProperty("user." + uid + ".logins", "0"));
			props.setProperty("user." + uid + ".logins", String.valueOf(logins + 1));
			String token = hex(16);
			String expires = props.getProperty("app." + app + ".expires_in", "86400");
			tokens.put(token, new long[] { Long.parseLong(uid), now() + Long.parseLong(expires) });
			r.put("access_token", token).put("user_id", uid).put("first_login", logins == 0 ? "1" : "0");
			r.put("client_type", props.getProperty("app." + app + ".client_type", "0")).put("expires_in", expires);
			r.put("version_check", props.getProperty("app." + app + ".version_check", "0"));
			r.put("googlelabel", props.getProperty("app." + app + ".googlelabel", "0"));
			if ("1".equals(props.getProperty("user." + uid + ".blocked"))) {
				r.put("blocked", "1").put("blocked_msg", props.getProperty("user." + uid + ".blocked_msg"));
			}
		}
		reply(ex, r, key);
	}

	/** Finds the user whose field has this value, or makes one. */
	private synchronized String user(String field, String value) {
		int last = 10000;
		for (String n : props.stringPropertyNames()) {
			String[] p = n.split("\\.", 3);
			if (p[0].equals("user") && p.length == 3) {
				if (p[2].equals(field) && props.getProperty(n).equals(value)) {
					return p[1];
				}
				last = Math.max(last, Integer.parseInt(p[1]));
			}
		}
		String uid = String.valueOf(last + 1);
		props.setProperty("user." + uid + "." + field, value);
		return uid;
	}

	// ---------------- open API ----------------

	private void openapi(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String app = q.get("client_id");
		String key = appKey(app);
		String uid = userOf(q.get("access_token"));
		JSONObject r = new JSONObject();
		if (path.startsWith("/web/")) {
			String who = uid != null ? uid : path.equals("/web/service") ? q.get("user_id") : null;
			webPage(ex, path, q, valid(q, key) ? who : null);
			return;
		} else if (!valid(q, key)) {
			r.put("error", "invalid_client").put("error_description", "The client credentials are invalid.");
		} else if (path.equals("/polling/message")) {
			JSONObject n = notification(app, q.get("user_id") != null ? q.get("user_id") : q.get("device_uuid"));
			if (n != null) {
				r.put("notify", n);
			}
		} else if (uid == null) {
			r.put("error", "invalid_grant").put("error_description", INVALID_TOKEN);
		} else if (path.equals("/game/get_serverlist")) {
			JSONObject list = new JSONObject();
			for (String sid : servers()) {
				list.put(sid, new JSONObject().put("sid", sid).put("name", props.getProperty("server." + sid + ".name"))
						.put("first_login", props.getProperty("server." + sid + ".first_login", "0")));
			}
			r.put("server_list", list);
		} else if (path.equals("/game/get_openid")) {
			String sid = q.containsKey("sid") ? q.get("sid") : servers().iterator().next();
			if (props.getProperty("server." + sid + ".name") == null) {
				r.put("error", "invalid_request").put("error_description", "The server " + sid + " is unknown.");
			} else {
				r.put("openid", openid(uid, app, sid)).put("sid", sid);
			}
		} else if (path.equals("/game/get_count")) {
			counts.add(q.get("type") + " " + uid);
			r.put("result", "1").put("type", q.get("type"));
		} else {
			send(ex, 404, "text/html", NOT_FOUND.getBytes());
			return;
		}
		reply(ex, r, key);
	}

	private String userOf(String token) {
		long[] t = token == null ? null : tokens.get(token);
		return t == null || t[1] < now() ? null : String.valueOf(t[0]);
	}

	private String openid(String uid, String app, String sid) {
		return KeyDigest.userKey("openid:" + uid + ":" + app + ":" + sid).substring(0, 32);
	}

	private Set<String> servers() {
		Set<String> s = new TreeSet<String>();
		for (String n : props.stringPropertyNames()) {
			if (n.startsWith("server.") && n.endsWith(".name")) {
				s.add(n.substring(7, n.length() - 5));
			}
		}
		return s;
	}

	/** The first notification for this app that the recipient has not had yet. */
	private JSONObject notification(String app, String to) throws Exception {
		for (String n : new TreeSet<String>(props.stringPropertyNames())) {
			if (!n.startsWith("notify.") || !n.endsWith(".type")) {
				continue;
			}
			String id = n.substring(7, n.length() - 5);
			String appId = props.getProperty("notify." + id + ".app_id", "0");
			if ((appId.equals("0") || appId.equals(app)) && delivered.add(to + "/" + id)) {
				JSONObject o = new JSONObject();
				for (String f : new String[] { "type", "title", "contents", "link", "lights", "vibrate", "sound", "app_id" }) {
					o.put(f, props.getProperty("notify." + id + "." + f, "0"));
				}
				return o.put("src", base() + "/notify/" + id + ".png");
			}
		}
		return null;
	}

	/** A 64x64 PNG of one colour per notification. */
	private byte[] image(String id) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 64; i++) {
			img.setRGB(i % 64, i / 64, (id.hashCode() * 0x9e3779b1) & 0xffffff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------- pages ----------------

	/** The member-centre (/web/login) and customer-service (/web/service) pages of a signed request. */
	private void webPage(HttpExchange ex, String path, Map<String, String> q, String uid) throws Exception {
		StringBuilder b = new StringBuilder();
		if (uid == null) {
			b.append("<p>").append(INVALID_TOKEN).append(" Please log in again.</p>");
		} else if (path.equals("/web/login")) {
			b.append("<p>User ").append(uid).append(", server ").append(q.get("sid")).append(", money ")
					.append(money.getOrDefault(uid, 0)).append("</p>");
			productLinks(b);
			link(b, base() + "/web/billing", "Billing status");
			link(b, base() + "/web/uploadpic#" + upload(q, uid, "/upload/pic"), "Upload picture");
			link(b, base() + "/web/reuploadpic#" + upload(q, uid, "/upload/repic"), "Change picture");
			link(b, base() + "/web/notice", "Notice");
			link(b, base() + "/web/logout", "Log out");
		} else {
			String msg = props.getProperty("user." + uid + ".blocked_msg");
			b.append("<p>Customer service for user ").append(uid).append("</p>");
			if (msg != null) {
				b.append("<p>").append(msg).append("</p>");
			}
			link(b, base() + "/web/uploadpic#" + upload(q, uid, "/upload/pic"), "Send a picture");
		}
		html(ex, path.substring(5), b);
	}

	/** The upload data UploadPIC reads after "#": {sessionid, main_url, basic_id, sign}. */
	private String upload(Map<String, String> q, String uid, String to) throws Exception {
		String session = KeyDigest.userKey("session:" + q.get("time") + ":" + uid).substring(0, 32);
		JSONObject o = new JSONObject().put("sessionid", session).put("main_url", base() + to).put("basic_id", uid)
				.put("sign", KeyDigest.userKey(session + uid));
		return URLEncoder.encode(o.toString(), StandardCharsets.UTF_8);
	}

	/** The unsigned pages at the web config's addresses. */
	private void page(HttpExchange ex, String name, Map<String, String> q) throws Exception {
		StringBuilder b = new StringBuilder();
		String product = q.get("product");
		if (name.equals("purchase") && product != null) {
			b.append("<p>").append(product).append(" is worth ").append(props.getProperty("product." + product + ".worth"))
					.append("</p>");
		} else if (name.equals("purchase") || name.equals("billing")) {
			productLinks(b);
		} else {
			b.append("<p>").append(name).append("</p>");
		}
		html(ex, name, b);
	}

	/** A purchase link for each product. */
	private void productLinks(StringBuilder b) {
		for (String n : new TreeSet<String>(props.stringPropertyNames())) {
			if (n.startsWith("product.") && n.endsWith(".worth")) {
				String p = n.substring(8, n.length() - 6);
				link(b, base() + "/web/purchase?product=" + p, "Buy " + p);
			}
		}
	}

	private void link(StringBuilder b, String href, String text) {
		b.append("<p><a href=\"").append(href).append("\">").append(text).append("</a></p>\n");
	}

	private void html(HttpExchange ex, String title, StringBuilder body) throws IOException {
		String s = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n" + body + "</body></html>";
		send(ex, 200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	/** A multipart picture upload with the page's upload data; accepted when sign is the page's. */
	private void upload(HttpExchange ex, String path) throws Exception {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> f = new HashMap<String, String>();
		for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
			int i = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
			if (i > 0 && n > 0 && n < i) {
				f.put(part.substring(n + 6, part.indexOf('"', n + 6)), part.substring(i + 4, part.length() - 2));
			}
		}
		boolean ok = f.containsKey("picture") && KeyDigest.userKey(f.get("sessionid") + f.get("basic_id")).equals(f.get("sign"));
		if (ok) {
			uploads.add(path + " " + f.get("basic_id") + " " + f.get("picture").length());
		}
		send(ex, ok ? 200 : 403, "application/json", new JSONObject().put("status", ok ? "1" : "0").toString().getBytes());
	}

	// ---------------- order check and the game API server ----------------

	private void orderCheck(HttpExchange ex, Map<String, String> q) throws Exception {
		String order = URLDecoder.decode(String.valueOf(q.get("order")), StandardCharsets.UTF_8);
		orderChecks.add(order);
		JSONObject r = new JSONObject();
		try {
			JSONObject o = new JSONObject(order);
			String worth = props.getProperty("product." + o.optString("productId") + ".worth");
			r.put("status", worth == null ? "0" : "1").put("orderId", o.optString("orderId")).put("worth", worth);
		} catch (Exception e) {
			r.put("status", "0").put("error", "The order is not readable.");
		}
		send(ex, 200, "application/json", ascii(r.toString()).getBytes());
	}

	private void purchase(HttpExchange ex) throws Exception {
		byte[] body = ex.getRequestBody().readAllBytes();
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(props.getProperty("iap.key").getBytes(), 32), "AES"),
				new IvParameterSpec(body, 0, 16));
		Map<String, String> f = query(new String(c.doFinal(body, 16, body.length - 16), StandardCharsets.UTF_8));
		String uid = f.get("uid");
		JSONObject p = new JSONObject(URLDecoder.decode(f.get("purch"), StandardCharsets.UTF_8));
		String worth = props.getProperty("product." + p.optString("productId") + ".worth");
		String order = p.optString("orderId", p.optString("purchaseToken"));
		int result = worth == null ? 2 : credited.add(order) ? 0 : 1;
		if (result == 0) {
			money.merge(uid, Integer.parseInt(worth), Integer::sum);
		}
		purchases.add(uid + " " + p.optString("productId") + " " + order + " " + result);
		JSONObject r = new JSONObject().put("result", result).put("worth", worth == null ? 0 : Integer.parseInt(worth))
				.put("money", money.getOrDefault(uid, 0));
		send(ex, 200, "application/json", r.toString().getBytes());
	}

	// ---------------- signing and plumbing ----------------

	private String appKey(String app) {
		return app == null ? null : props.getProperty("app." + app + ".key");
	}

	/** A request is valid when its client_secret is the signature over its other fields and verify_key is userKey(time). */
	private boolean valid(Map<String, String> q, String key) {
		Map<String, String> m = new HashMap<String, String>(q);
		String secret = m.remove("client_secret");
		String time = q.get("time");
		return key != null && secret != null && time != null && secret.equals(sign(m, key))
				&& KeyDigest.userKey(time).equals(q.get("verify_key"));
	}

	/** KeySet's rule: drop blank/"null"/"Error" values, server_list and notify count as "Array", add the app key, reverse-sorted. */
	static String sign(Map<String, String> fields, String key) {
		TreeMap<String, String> t = new TreeMap<String, String>(Collections.reverseOrder());
		for (Map.Entry<String, String> e : fields.entrySet()) {
			String v = e.getValue();
			String blank = v == null ? null : v.replaceAll("\\s*|\t|\r|\n", "");
			if (blank == null || blank.isEmpty() || blank.equals("null") || blank.equals("Error")) {
				continue;
			}
			boolean array = e.getKey().equals("server_list") || e.getKey().equals("notify");
			t.put(enc(e.getKey()), enc(array ? "Array" : v));
		}
		t.put("client_secret", key);
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : t.entrySet()) {
			b.append(b.length() == 0 ? "" : "%26").append(e.getKey()).append("%3D").append(e.getValue());
		}
		return KeyDigest.urlKey("YOUR_APP_ID", b.toString().replace("~", "%7E"));
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
	}

	/** Sends the reply, signed unless it is an error (non-ASCII escaped). */
	private void reply(HttpExchange ex, JSONObject r, String key) throws Exception {
		send(ex, 200, "application/json", ascii(key != null && !r.has("error") ? signed(r, key) : r.toString()).getBytes());
	}

	/** The reply with time and verify_key added and all its top-level fields signed into client_secret. */
	public static String signed(JSONObject r, String key) throws Exception {
		String time = String.valueOf(now());
		r.put("time", time).put("verify_key", KeyDigest.userKey(time));
		Map<String, String> m = new HashMap<String, String>();
		for (String k : r.keySet()) {
			m.put(k, String.valueOf(r.get(k)));
		}
		return r.put("client_secret", sign(m, key)).toString();
	}

	private static String ascii(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return b.toString();
	}

	/** Raw key=value pairs joined by "&" (values are not decoded). */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			int i = p.indexOf('=');
			if (!p.isEmpty()) {
				q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : p.substring(i + 1));
			}
		}
		return q;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return KeyDigest.hex(b);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
