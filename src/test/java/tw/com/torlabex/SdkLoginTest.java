/*
 * Drives the SDK's launch and login flows against a local PlatformServer, whose props hold users,
 * app settings and servers. Each test starts from a fresh simulated process. Tests that change app
 * settings start their own server through own() and point the appinfo address at it, and restore()
 * points it back at Host's server. Logins are driven by tapping the login screen's buttons.
 * Results are read from RunupService's static fields, the server's user fields, toasts, dialogs
 * and started activities. Recorder stands in for the game's PlatformListener to capture the server
 * list, logins and errors.
 */
package tw.com.torlabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import jp.co.obranix.framework.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;
import tw.com.torlabex.Button.FacebookLoginButton;
import tw.com.torlabex.Button.FastUserLoginButton;
import tw.com.torlabex.Button.GoogleLoginButton;
import tw.com.torlabex.activity.CSActivityView;
import tw.com.torlabex.passport.GoogleAuth;
import tw.com.torlabex.passport.Passport;
import tw.com.torlabex.passport.WebAPI;
import tw.com.torlabex.publicClass.PlatformListener;
import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.publicClass.RunupStart;
import tw.com.torlabex.tools.FileOperating;
import tw.com.torlabex.tools.RunupService;

/** The SDK's start and login jobs, from the launcher intent and the login screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class SdkLoginTest {
	/**
	 * The server a test started for itself, or null. restore() stops it.
	 */
	private PlatformServer own;

	@Before
	public void newProcess() {
		// Each test gets a fresh process and makes sure Host's shared server exists, because
		// user() reads its props.
		Host.newProcess();
		Host.server();
	}

	@After
	public void restore() {
		if (own != null) {
			own.stop();
		}
		System.setProperty("runup.appinfo.url", Host.server().base() + "/index.php");
	}

	/**
	 * The launcher intent shows the three login buttons and starts the SDK; a second instance
	 * finishes; a key other than back leaves it open; a login starts the game, and so does a returning player's (a new process, same device).
	 */
	@Test
	public void launchShowsTheLoginScreen() throws Exception {
		Activity a = Host.start();
		String screen = Host.screen(a);
		for (String b : new String[] { "FacebookLoginButton", "GoogleLoginButton", "FastUserLoginButton" }) {
			assertTrue(screen, screen.contains(b));
		}
		assertSame(a, RunupAgent.activity);
		assertEquals("YOUR_APP_ID", RunupService.APPID);
		// A second launch finishes at once instead of opening another login screen.
		assertTrue(Host.launch().isFinishing());
		PlatformListener root = RunupAgent.listener;
		// A Recorder is registered while the volume key is pressed so that key never reaches the
		// original listener, which is put back afterwards. The screen must stay open.
		RunupAgent.registerListener(new Recorder());
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		RunupAgent.registerListener(root);
		assertFalse(a.isFinishing());
		tap(a, FastUserLoginButton.class);
		started(GameActivity.class);
		// The second Fast login, from a new process on the same device, logs the same server user
		// in again, so its login count is 2.
		Host.newProcess();
		tap(Host.start(), FastUserLoginButton.class);
		started(GameActivity.class);
		assertEquals("2", user("logins"));
	}

	/** Overlay, device info and files, web config from the appinfo address, fade, auto-login of the stored type (a returning player). */
	@Test
	public void sdkStart() throws Exception {
		PlatformServer s = own();
		// User 10001 already has one login and the stored login type is facebook, so the start
		// logs in automatically ("auto") without a tap.
		s.props.setProperty("user.10001.logins", "1");
		FileOperating.SaveLoginType(RuntimeEnvironment.getApplication(), RunupService.FILE_NAME_USERCODE, "facebook");
		Activity a = Host.launch();
		View overlay = ReflectionHelpers.getStaticField(RunupStart.class, "layout");
		assertSame(a.findViewById(android.R.id.content), overlay.getParent());
		assertEquals(RunupService.DEVICE_UUID, file(RunupService.FILE_NAME_UUID));
		// The version file holds "3" after the start, and the device model and release are copied
		// from Build.
		assertEquals("3", file(RunupService.FILE_NAME_VERSION));
		assertEquals(Build.MODEL, RunupService.DEVICE_MODE);
		assertEquals(Build.VERSION.RELEASE, RunupService.BUILDVERSION);
		Host.await("the overlay to fade", () -> overlay.getVisibility() == View.GONE);
		assertEquals(s.base() + "/oauth/login?grant=1", RunupService.LoginURL);
		assertEquals(s.base() + "/openapi", RunupService.openapiUrl);
		assertEquals("auto", RunupService.LoginMod);
		started(GameActivity.class);
		assertEquals("facebook", Passport.user_type);
		assertEquals("100000000000001", s.props.getProperty("user." + RunupService.UID + ".fb_id"));
	}

	/** Facebook -> login (client_type 1) -> the first_login server by itself -> openid -> the game. */
	@Test
	public void facebookLogin() throws Exception {
		PlatformServer s = manyServers();
		// Only server 2 is marked first_login, so the login picks sid "2" without asking, and the
		// openid it gets is 32 characters long.
		s.props.setProperty("server.1.first_login", "0");
		s.props.setProperty("server.2.first_login", "1");
		Activity a = Host.start();
		tap(a, FacebookLoginButton.class);
		started(GameActivity.class);
		assertTrue(a.isFinishing());
		assertEquals("10001", RunupService.UID);
		assertEquals(1, RunupService.CLIENT_TYPE);
		assertEquals("2", RunupService.sid);
		assertEquals(32, RunupService.loginOPENID.length());
		assertEquals("facebook", FileOperating.ReadLoginType(a, RunupService.FILE_NAME_USERCODE));
	}

	/** Google with no account -> message; one -> login; several -> the choice dialog -> login. */
	@Test
	public void googleLogin() throws Exception {
		Activity a = Host.start();
		Host.googlePlay();
		tap(a, GoogleLoginButton.class);
		// With no Google account the tap only shows this toast. One account logs in directly, and
		// two open the choice dialog in the order the accounts were added.
		assertEquals("你還沒有設置 Google Account！", ShadowToast.getTextOfLatestToast());
		account("j3one@gmail.com");
		tap(a, GoogleLoginButton.class);
		started(GameActivity.class);
		assertEquals("j3one@gmail.com", user("gmail"));
		account("j3alt@gmail.com");
		tap(a, GoogleLoginButton.class);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Account Select", shadowOf(d).getTitle());
		assertArrayEquals(new CharSequence[] { "j3one@gmail.com", "j3alt@gmail.com" }, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(1);
		started(GameActivity.class);
		assertEquals("j3alt@gmail.com", user("gmail"));
	}

	/** Fast logs the device in. */
	@Test
	public void fastLogin() throws Exception {
		Activity a = Host.start();
		tap(a, FastUserLoginButton.class);
		started(GameActivity.class);
		assertEquals(RunupService.DEVICE_UUID, user("device_uuid"));
	}

	/** The account picker's result logs the picked account in; a cancel does nothing; a refused token is fetched again once the user has recovered. */
	@Test
	public void googlePicker() throws Exception {
		Activity a = Host.start();
		GoogleAuth.picker();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(GoogleAuth.REQUEST_CODE_PICK_ACCOUNT, pick.requestCode);
		// A cancelled pick starts nothing. The OK result then logs in the named account.
		GoogleAuth.onActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
		account("j5@gmail.com");
		GoogleAuth.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "j5@gmail.com"));
		started(GameActivity.class);
		assertEquals("j5@gmail.com", user("gmail"));
		// This account is not on the device yet, so the token fetch fails and logs under
		// "AbstractGetNameTask". It is added, and the recovery result fetches the token again.
		GoogleAuth.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "j19@gmail.com"));
		Host.await("the token refused", () -> !ShadowLog.getLogsForTag("AbstractGetNameTask").isEmpty());
		// the user signs in on the recovery screen, which then returns OK
		account("j19@gmail.com");
		GoogleAuth.onActivityResult(GoogleAuth.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR, Activity.RESULT_OK, new Intent());
		started(GameActivity.class);
		assertEquals("j19@gmail.com", user("gmail"));
	}

	/** A later login hands the server list over; GetServerLIST(sid) -> openid (the member centre's address built meanwhile) -> onUserLogin; a refused sid, "" or "0" -> no login. */
	@Test
	public void serverList() throws Exception {
		manyServers().props.setProperty("user.10001.logins", "1");
		Activity a = Host.start();
		Recorder r = new Recorder();
		RunupAgent.registerListener(r);
		tap(a, FacebookLoginButton.class);
		// A returning user on a multi-server app gets the list instead of a login: keys 1 and 2,
		// with firstLogin 0.
		Host.await("the server list", () -> r.list != null);
		assertEquals(Arrays.asList("list [1, 2] 0"), r.got);
		assertTrue(r.list.get("2").contains("Server Two"));
		RunupAgent.GetServerLIST("2");
		// The member centre's address is built while the openid request is under way. The login
		// reports that openid and sid 2.
		new WebAPI().getLOGINWEB();
		Host.await("the login", () -> r.got.size() > 1);
		assertEquals("login " + RunupService.loginOPENID + " 2", r.got.get(1));
		// Sid 9 is refused with a toast and reaches no listener method. Sids "" and "0" go to
		// onError with the sid appended.
		RunupAgent.GetServerLIST("9");
		Host.await("the refusal", () -> "OPENID is Null！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, r.got.size());
		RunupAgent.GetServerLIST("");
		RunupAgent.GetServerLIST("0");
		assertEquals(Arrays.asList("error you send sid error=", "error you send sid error=0"), r.got.subList(2, 4));
	}

	/** The update dialog opens the store; a blocked account reaches customer service; a rooted device closes. */
	@Test
	public void loginDialogs() throws Exception {
		PlatformServer s = own();
		Activity a = Host.start();
		// A version_check of 6 brings up the update dialog, whose positive button opens the store
		// page for the game's package.
		s.props.setProperty("app.YOUR_APP_ID.version_check", "6");
		tap(a, FastUserLoginButton.class);
		Host.click(dialog("A new version is out. Please update the game."), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=tw.com.runup.brave.ob", store.getDataString());
		s.props.setProperty("app.YOUR_APP_ID.version_check", "0");

		Host.googlePlay();
		account("blocked@gmail.com");
		tap(a, GoogleLoginButton.class);
		// The suspended account's negative button opens customer service at the openapi service
		// page, with user_id 10003 in the query.
		Host.click(dialog("This account is suspended. Please contact customer service."), DialogInterface.BUTTON_NEGATIVE);
		CSActivityView cs = Host.next(CSActivityView.class);
		String url = shadowOf((WebView) ((ViewGroup) cs.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(s.base() + "/openapi/web/service?") && url.contains("user_id=10003"));

		// With rootstatus "1" the positive button finishes the activity and kills the process.
		RunupService.rootstatus = "1";
		tap(a, FastUserLoginButton.class);
		Host.click(dialog("This game does not run on a rooted device."), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** A bad key, an unreadable reply, bad data and an unreachable server end in their messages. */
	@Test
	public void loginErrors() throws Exception {
		PlatformServer s = own();
		Activity a = Host.start();
		// Each broken setting gives its own toast: a wrong key, a non-numeric version_check, an
		// empty client_type and finally a stopped server. Each setting is put back before the next
		// one is broken.
		s.props.setProperty("app.YOUR_APP_ID.key", "ANOTHER_KEY");
		tapFor(a, "登入錯誤 ！");
		s.props.setProperty("app.YOUR_APP_ID.key", "YOUR_APP_KEY");
		s.props.setProperty("app.YOUR_APP_ID.version_check", "x");
		tapFor(a, "系統錯誤！");
		s.props.setProperty("app.YOUR_APP_ID.version_check", "0");
		s.props.setProperty("app.YOUR_APP_ID.client_type", "");
		tapFor(a, "數據錯誤！");
		s.stop();
		own = null;
		tapFor(a, "網絡超時！");
		// After the failures the login step counter is back at 0.
		assertEquals(0, Passport.loginstep);
	}

	/** Openid asked again while the token is invalid: the login once it is valid again, else given up. */
	@Test
	public void openidRetry() throws Exception {
		PlatformServer s = manyServers();
		s.props.setProperty("user.10001.logins", "1");
		Activity a = Host.start();
		Recorder r = new Recorder();
		RunupAgent.registerListener(r);
		tap(a, FacebookLoginButton.class);
		Host.await("the server list", () -> r.list != null);
		String token = RunupService.ACCESS_TOKEN;
		// While the token is expired, openid is retried and retconnect counts up. Un-expiring it
		// lets a retry log in and resets retconnect to 0.
		s.expire(token, true);
		RunupAgent.GetServerLIST("1");
		Host.await("an invalid-token reply", () -> RunupService.retconnect > 0);
		s.expire(token, false);
		Host.await("the login", () -> r.got.size() > 1);
		// The pause and main-looper idle give any extra retry time to arrive, so the check proves
		// the login was reported only once.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(2, r.got.size());
		assertEquals(0, RunupService.retconnect);

		s.expire(token, true);
		RunupAgent.GetServerLIST("1");
		// The largest retconnect seen is kept, because the counter may reset by the time the toast
		// shows. At least two retries must happen before openid is given up and the access token
		// is cleared.
		int[] most = { 0 };
		Host.await("the openid to be given up", () -> {
			most[0] = Math.max(most[0], RunupService.retconnect);
			return "OPENID is Null！".equals(ShadowToast.getTextOfLatestToast());
		});
		assertTrue("retries counted: " + most[0], most[0] >= 2);
		assertEquals(2, r.got.size());
		assertNull(RunupService.ACCESS_TOKEN);
	}

	/** A server of its own whose app has many servers (client_type 1). */
	private PlatformServer manyServers() {
		PlatformServer s = own();
		s.props.setProperty("app.YOUR_APP_ID.client_type", "1");
		return s;
	}

	/**
	 * The server is started on port 0, and the appinfo address is pointed at it so the SDK's start
	 * reads this server's settings.
	 */
	private PlatformServer own() {
		own = PlatformServer.start(0);
		System.setProperty("runup.appinfo.url", own.base() + "/index.php");
		return own;
	}

	private static void tap(Activity a, Class<? extends View> button) {
		Host.find(a.getWindow().getDecorView(), button, null).performClick();
	}

	/**
	 * Taps Fast login and waits for exactly this toast text.
	 */
	private static void tapFor(Activity a, String message) {
		tap(a, FastUserLoginButton.class);
		Host.await("the message " + message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * getNextStartedActivity consumes the intents, so the wait drains them and remembers a match
	 * once seen.
	 */
	private static void started(Class<?> c) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean[] seen = { false };
		Host.await(c.getSimpleName() + " to start", () -> {
			Intent i = app.getNextStartedActivity();
			seen[0] |= i != null && i.getComponent() != null && i.getComponent().getClassName().equals(c.getName());
			return seen[0];
		});
	}

	/**
	 * Waits for a showing alert dialog whose message is this text, then returns it.
	 */
	private static AlertDialog dialog(String message) {
		Host.await("the dialog " + message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The field (gmail, fb_id, device_uuid) of the server's user that logged in. */
	private static String user(String field) {
		// Reads from Host's shared server, which own() does not replace. It is used only in tests
		// that log in there.
		return Host.server.props.getProperty("user." + RunupService.UID + "." + field);
	}

	private static void account(String name) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	/**
	 * The file's bytes are read as UTF-8 text.
	 */
	private static String file(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The game's side of the listener, as a game registers it. */
	static class Recorder implements PlatformListener {
		final List<String> got = new ArrayList<String>();
		/**
		 * Null until the first SendServerList, which the tests wait for.
		 */
		TreeMap<String, String> list;

		/**
		 * Each listener call is kept as one string in got, such as "list [1, 2] 0" or "login
		 * <openid> 2".
		 */
		public void SendServerList(TreeMap<String, String> l, int firstLogin) {
			list = l;
			got.add("list " + l.keySet() + " " + firstLogin);
		}

		public void onUserLogin(String openid, int sid) {
			got.add("login " + openid + " " + sid);
		}

		public void onError(String text) {
			got.add("error " + text);
		}

		public void onStartup() {
		}

		public void onLoadingComplete() {
		}

		public void onRecharge(String markData) {
		}

		public void onLogOut() {
			got.add("logout");
		}

		public void onExit() {
		}
	}
}
