/*
 * Tests the SDK's login checks under Robolectric against the server that Host provides. Replies
 * come from signed(), which has PlatformServer.signed sign a JSONObject with the key also set as
 * RunupService.CLIENTKEY, so a reply passes unless a test alters it afterwards or forces its own
 * verify_key. Verdicts are read from each class's static RetMessage and from RunupService statics,
 * which newProcess sets up before every test.
 */
package tw.com.torlabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;

import host.Host;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.KeyDigest;
import standin.PlatformServer;
import tw.com.torlabex.activity.WebViewActivity;
import tw.com.torlabex.passport.KeySet;
import tw.com.torlabex.passport.LoginRunup;
import tw.com.torlabex.passport.Passport;
import tw.com.torlabex.passport.ServerListAPI;
import tw.com.torlabex.passport.WebAPI;
import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.FileOperating;
import tw.com.torlabex.tools.Httpconn;
import tw.com.torlabex.tools.RunupService;

/** The rules that the SDK's login rests on: signatures, reply checks, server list, URL actions, auto-login. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
	/**
	 * Name/value pairs of an accepted login reply; login() puts its own pairs after these, so they
	 * replace a field here or, given null, remove it.
	 */
	private static final Object[] LOGIN = { "access_token", "0123456789abcdef0123456789abcdef", "user_id", "10001",
			"first_login", "1", "client_type", "1", "expires_in", "86400", "version_check", "0", "googlelabel", "1" };

	@Before
	public void newProcess() {
		Host.newProcess(); // also loads the key library with RunupStart
		RunupAgent.context = RuntimeEnvironment.getApplication();
		RunupService.APPID = "YOUR_APP_ID";
		// The SDK takes its context, app id and client key from these static fields.
		RunupService.CLIENTKEY = "YOUR_APP_KEY";
	}

	/** KeySet: the server's signed replies pass (encoding, blank values, nested notify); a tampered one fails. */
	@Test
	public void keySet() throws Exception {
		PlatformServer s = Host.server();
		// Odd config values: spaces, plus, tilde, slash and a non-ASCII letter, the texts null and
		// Error, and one space; the served config must still verify.
		s.props.setProperty("config.zz_text", "a b+c*d~e/f\u00e9");
		s.props.setProperty("config.zz_null", "null");
		s.props.setProperty("config.zz_error", "Error");
		s.props.setProperty("config.zz_blank", " ");
		String config = new Httpconn().get_url_contents(s.base() + "/index.php?client_id=YOUR_APP_ID", null);
		assertTrue(config, KeySet.CheckClientKey(config));
		assertFalse(KeySet.CheckClientKey(new JSONObject(config).put("loginmod", "manual").toString()));
		RunupService.openapiUrl = s.base() + "/openapi";
		RunupService.xUUID = "rules-device";
		String notify = new Httpconn().get_url_contents(new WebAPI().SetNotfifURL(), null);
		// The notify reply nests an object and must still pass the check.
		assertTrue(notify, notify.contains("\"notify\":{") && KeySet.CheckClientKey(notify));
	}

	/** LoginRunup: a good reply is taken in; each bad reply gives its error code. */
	@Test
	public void loginReplyChecks() throws Exception {
		// version_check 6 replaces LOGIN's 0; user_id becomes UID and expires_in stays a string in
		// loginEX.
		assertEquals("OK", login("version_check", "6"));
		assertEquals("10001", RunupService.UID);
		assertEquals(1, RunupService.CLIENT_TYPE);
		assertEquals(1, RunupService.FIRST_LOGIN);
		assertEquals("86400", RunupService.loginEX);
		assertEquals(6, RunupService.Versioncheck);
		// first_login is optional: without it the reply passes and FIRST_LOGIN is 0.
		assertEquals("OK", login("first_login", null));
		assertEquals(0, RunupService.FIRST_LOGIN);
		assertFalse(new LoginRunup().isSpecialCheck("{\"specialtype\":\"1\",\"specialmessage\":\"rooted\"}"));
		assertEquals("RootError", ret(LoginRunup.class));
		assertEquals("rooted", RunupService.RootError_message);
		assertFalse(new LoginRunup().isSpecialCheck("TimeOut"));
		assertEquals("TimeOut", ret(LoginRunup.class));
		// invalid_client gives KeyError, and errorString holds only "The", the first word of
		// error_description.
		assertFalse(new LoginRunup().isSpecialCheck("{\"error\":\"invalid_client\",\"error_description\":\"The client credentials are invalid.\"}"));
		assertEquals("KeyError", ret(LoginRunup.class));
		assertEquals("The", LoginRunup.errorString);
		// A verify_key given before signing stays, so the reply carries a wrong key; LoginRunup
		// calls that DataError where WebAPI's getopenID says KeyError.
		assertEquals("DataError", login("verify_key", KeyDigest.userKey("1")));
		assertEquals("DataError", login("access_token", "0123456789abcde"));
		assertEquals("DataError", login("user_id", null));
		assertEquals("DataError", login("client_type", null));
		assertEquals("DataError", login("version_check", null));
		assertEquals("IsBlock", login("blocked", "1", "blocked_msg", "suspended"));
		assertEquals("suspended", RunupService.isblockmessage);
	}

	/** WebAPI: getopenID's checks, checkclientkey by API_TYPE, and the invalid-token count of getopenidMessage. */
	@Test
	public void webApiChecks() throws Exception {
		WebAPI w = new WebAPI();
		// openid must be 16 characters and sid present and non-empty, else DataError; a wrong
		// verify_key gives KeyError.
		assertTrue(w.getopenID(signed("openid", "0123456789abcdef", "sid", "2")));
		assertEquals("0123456789abcdef", RunupService.loginOPENID);
		assertEquals("2", RunupService.sid);
		assertFalse(w.getopenID(signed("openid", "0123456789abcde", "sid", "2")));
		assertEquals("DataError", ret(WebAPI.class));
		assertFalse(w.getopenID(signed("openid", "0123456789abcdef", "sid", "")));
		assertEquals("DataError", ret(WebAPI.class));
		assertFalse(w.getopenID(signed("openid", "0123456789abcdef")));
		assertEquals("DataError", ret(WebAPI.class));
		assertFalse(w.getopenID(signed("openid", "0123456789abcdef", "sid", "2", "verify_key", "x")));
		assertEquals("KeyError", ret(WebAPI.class));

		String openid = signed("openid", "0123456789abcdef", "sid", "1");
		String invalid = "{\"error\":\"invalid_grant\",\"error_description\":\"" + PlatformServer.INVALID_TOKEN + "\"}";
		assertTrue(check(w, "logout", "TimeOut"));
		assertTrue(check(w, "login", "TimeOut"));
		assertTrue(check(w, "openid", openid));
		// Changing sid from 1 to 2 after signing makes the check fail with KeyError.
		assertFalse(check(w, "openid", openid.replace("\"1\"", "\"2\"")));
		assertEquals("KeyError", ret(WebAPI.class));
		// Under API_TYPE LoginWeb the same validly signed reply fails with KeyError.
		assertFalse(check(w, "LoginWeb", openid));
		assertEquals("KeyError", ret(WebAPI.class));

		// retconnect counts invalid-token replies: a good reply leaves it at 0, and two
		// invalid_grant replies take it from 0 to 2.
		assertEquals(0, RunupService.retconnect);
		assertTrue(w.getopenidMessage(openid));
		assertEquals(0, RunupService.retconnect);
		assertFalse(w.getopenidMessage(invalid));
		assertFalse(w.getopenidMessage(invalid));
		assertEquals(2, RunupService.retconnect);
	}

	/** ServerListAPI: checkclientkey's error codes and makeServerList. */
	@Test
	public void serverListChecks() throws Exception {
		ServerListAPI.APItype = 1;
		JSONObject list = new JSONObject().put("1", new JSONObject().put("sid", "1").put("first_login", "1"))
				.put("2", new JSONObject().put("sid", "2").put("first_login", "0"));
		ServerListAPI api = new ServerListAPI();
		assertFalse(serverList(api, "TimeOut"));
		assertEquals("TimeOut", ret(ServerListAPI.class));
		// Unsigned gives KeyError and a wrong verify_key DataError here, the reverse of WebAPI's
		// codes.
		assertFalse(serverList(api, new JSONObject().put("server_list", list).toString()));
		assertEquals("KeyError", ret(ServerListAPI.class));
		assertFalse(serverList(api, signed("server_list", list, "verify_key", "x")));
		assertEquals("DataError", ret(ServerListAPI.class));
		assertFalse(serverList(api, signed()));
		assertEquals("DataError", ret(ServerListAPI.class));
		assertTrue(serverList(api, signed("server_list", list)));
		// The two servers are kept under keys 1 and 2 in that order, each convertible back by
		// getHASH.
		assertEquals("[1, 2]", ServerListAPI.SERVER_LIST.keySet().toString());
		assertEquals("1", BasicClass.getHASH(ServerListAPI.SERVER_LIST.get("1")).get("first_login"));
		assertFalse(ServerListAPI.makeServerList(signed()));
	}

	/** BasicClass.ProcessURL: each member-centre action by the web config's addresses, 0 otherwise. */
	@Test
	public void processUrl() {
		String b = "http://127.0.0.1:9/web/";
		// ProcessURL matches a URL against these configured addresses; the asserted codes are 3
		// logout, 5 reupload, 4 upload, 1 purchase, 2 or 6 billing.
		RunupService.logoutbutton = b + "logout";
		RunupService.uploadpic = b + "uploadpic";
		RunupService.reuploadpic = b + "reuploadpic";
		RunupService.url_recharge = b + "purchase";
		RunupService.rechargecapURL = b + "billing";
		WebViewActivity.isok = false;
		assertEquals(3, BasicClass.ProcessURL(b + "logout"));
		// reuploadpic ends with uploadpic, yet gets its own 5, and an upload address with a #
		// fragment still gives 4.
		assertEquals(5, BasicClass.ProcessURL(b + "reuploadpic#%7B%22sessionid%22%3A%22s%22%7D"));
		assertEquals(4, BasicClass.ProcessURL(b + "uploadpic#%7B%22sessionid%22%3A%22s%22%7D"));
		assertEquals(1, BasicClass.ProcessURL(b + "purchase?product=brave.gem100"));
		assertEquals("brave.gem100", WebViewActivity.product_mark);
		assertEquals(0, BasicClass.ProcessURL(b + "purchase"));
		// While isok is false, billing gives 2 and stores url_recharge in networkstatURL; once
		// true it gives 6.
		assertEquals(2, BasicClass.ProcessURL(b + "billing"));
		assertEquals(b + "purchase", WebViewActivity.networkstatURL);
		WebViewActivity.isok = true;
		assertEquals(6, BasicClass.ProcessURL(b + "billing"));
		assertEquals(0, BasicClass.ProcessURL(b + "notice"));
		assertEquals(0, BasicClass.ProcessURL(null));
	}

	/** RunupAgent.AutoLogin: only a stored facebook or google type in "auto" mode logs in. */
	@Test
	public void autoLogin() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		RunupAgent.init(a, null);
		// Saved types stay across calls, so the nothing-saved case must run first; null, Error and
		// Fast saved in auto mode start no login.
		assertNull(autoLogin("auto", null));
		assertNull(autoLogin("manual", "facebook"));
		assertNull(autoLogin("auto", "null"));
		assertNull(autoLogin("auto", "Error"));
		assertNull(autoLogin("auto", "Fast"));
		assertEquals("google", autoLogin("auto", "google"));
		assertEquals("你還沒有安裝  Google Service", ShadowToast.getTextOfLatestToast());
	}

	/** The type that AutoLogin started a login for, or null. */
	private static String autoLogin(String mode, String stored) {
		// Cleared so a non-null result can only come from this AutoLogin call.
		Passport.user_type = null;
		RunupService.LoginMod = mode;
		if (stored != null) {
			FileOperating.SaveLoginType(RunupAgent.context, RunupService.FILE_NAME_USERCODE, stored);
		}
		RunupAgent.AutoLogin();
		return Passport.user_type;
	}

	/** LoginRunup's verdict on a signed login reply: the LOGIN fields changed by kv (null drops one). */
	private static String login(Object... kv) throws Exception {
		// LOGIN then kv: a later put replaces an earlier one, so kv overrides LOGIN, and a null
		// value removes the field.
		Object[] all = new Object[LOGIN.length + kv.length];
		System.arraycopy(LOGIN, 0, all, 0, LOGIN.length);
		System.arraycopy(kv, 0, all, LOGIN.length, kv.length);
		return new LoginRunup().isSpecialCheck(signed(all)) ? "OK" : ret(LoginRunup.class);
	}

	private static boolean check(WebAPI w, String type, String req) {
		// Set first, as checkclientkey's verdict depends on API_TYPE.
		w.API_TYPE = type;
		return ReflectionHelpers.callInstanceMethod(w, "checkclientkey", from(String.class, req));
	}

	private static boolean serverList(ServerListAPI api, String req) {
		return ReflectionHelpers.callInstanceMethod(api, "checkclientkey", from(String.class, req));
	}

	private static String ret(Class<?> c) {
		// Each class keeps its last error code in its own static RetMessage.
		return ReflectionHelpers.getStaticField(c, "RetMessage");
	}

	/** A reply that the server stand-in signs: the fields kv (null drops one), time and verify_key; a verify_key in kv stays. */
	private static String signed(Object... kv) throws Exception {
		JSONObject r = new JSONObject() {
			@Override
			public JSONObject put(String name, Object value) throws JSONException {
				// A verify_key already present is never replaced, so one given in kv outlasts the
				// signing and the reply carries that key.
				return name.equals("verify_key") && has(name) ? this : super.put(name, value);
			}
		};
		// kv alternates names and values and needs even length, or kv[i + 1] throws; put with null
		// removes the name.
		for (int i = 0; i < kv.length; i += 2) {
			r.put((String) kv[i], kv[i + 1]);
		}
		return PlatformServer.signed(r, "YOUR_APP_KEY");
	}
}
