/*
 * Robolectric tests of the game app's services: a push shown in the notification tray, the
 * Runupbridge calls after a login, a logout while the login screen waits, and the CAReward check
 * screen. Most tests go through Host, which starts the local PlatformServer and drives the launch,
 * start-up check and login as a user would. The tests share process-wide state. This includes the
 * server's props, which a test sets before logging in so the app reads them back, and the app's
 * static flags, which Host.newProcess resets before each login.
 */
package jp.co.obranix.brave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.example.content_sdk_test.MainActivity;
import com.google.android.gcm.GCMBaseIntentService;

import host.Host;
import jp.co.CAReward_Media.CARMIntent;
import jp.co.obranix.framework.GameActivity;
import jp.co.obranix.framework.GetAccount;
import jp.co.obranix.framework.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.KeyDigest;
import standin.PlatformServer;
import tw.com.runup.brave.ob.R;
import tw.com.torlabex.Button.FastUserLoginButton;
import tw.com.torlabex.activity.WebViewActivity;
import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.tools.FileOperating;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
	/**
	 * Lowercase hex in 8-4-4-4-12 groups, the text form of java.util.UUID.
	 */
	private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

	/** A push that the system broadcasts puts its title and text in the tray, opening its launcher address; one without "launcher" puts none; the lock screen is enabled again after each. */
	@Test
	public void push() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The push carries the GCM message action and the app's package as its category, with the
		// three texts the notification should show.
		Intent m = new Intent(GCMBaseIntentService.ACTION_MESSAGE).addCategory(app.getPackageName()).putExtra("tickerText", "New quest")
				.putExtra("contentTitle", "Brave").putExtra("contentText", "The dragon is back");
		push(m);
		// The first push has no "launcher" extra, so nothing may reach the tray.
		assertEquals(0, shadowOf(tray).size());
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(keyguard.newKeyguardLock("check"))).isEnabled());

		// putExtra changes m itself, so this second push carries the same three texts plus the
		// launcher address.
		push(m.putExtra("launcher", "brave://quest/7"));
		// The notification is looked up under the id R.string.app_name.
		Notification n = shadowOf(tray).getNotification(R.string.app_name);
		assertEquals("New quest", n.tickerText.toString());
		assertEquals("Brave", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("The dragon is back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The flags must be exactly FLAG_AUTO_CANCEL, with no other flag set.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("brave://quest/7"), open.getData());
	}

	/** Broadcasts the push as the system does, and runs the service that the app's receiver starts. */
	private static void push(Intent m) {
		Context app = RuntimeEnvironment.getApplication();
		// Only receivers holding the package's C2D_MESSAGE permission get this broadcast.
		app.sendBroadcast(m, app.getPackageName() + ".permission.C2D_MESSAGE");
		// Idling delivers the broadcast, so the receiver has started the service before it is
		// read.
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		// onHandleIntent runs directly on the test thread, so the notification is posted before
		// the caller's asserts.
		Robolectric.buildService(GCMIntentService.class, service).create().get().onHandleIntent(service);
	}

	/** The bridge's calls after a login, the root check, the login's openid, and the logout. */
	@Test
	public void bridge() throws Exception {
		PlatformServer server = Host.server();
		server.props.setProperty("app.YOUR_APP_ID.version_check", "3");
		server.props.setProperty("config.boshare", "2500");
		GameActivity game = Host.login(FastUserLoginButton.class);
		String uid = new String(Runupbridge.getRunupUID());
		// The server counts logins per user, and this login must be the only one recorded for the
		// uid.
		assertEquals("1", server.props.getProperty("user." + uid + ".logins"));
		String uuid = new String(Runupbridge.RunupGetUUID());
		// The UUID must be well-formed and the same on a second call.
		assertTrue(uuid, uuid.matches(UUID) && uuid.equals(new String(Runupbridge.RunupGetUUID())));
		assertEquals(3, Runupbridge.GetVersionCheck());
		assertEquals(2500, Runupbridge.getboshare());
		assertTrue(Runupbridge.getLOGINWEB().startsWith(server.base() + "/openapi/web/login?"));
		// The root view must be the game's own layout_ object, not a copy.
		assertSame(ReflectionHelpers.getField(game, "layout_"), Runupbridge.getRootView(game));
		Runupbridge.CS_View();
		assertEquals(WebViewActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		assertFalse(RootCheck.isRootTerminal());
		shadowOf(game.getPackageManager()).addPackage("com.noshufou.android.su");
		// Installing the su package alone turns the root check true.
		assertTrue(RootCheck.isRootTerminal());

		// The stored account is the first 32 characters of the digest of
		// "openid:uid:YOUR_APP_ID:1".
		assertArrayEquals(new String[] { KeyDigest.userKey("openid:" + uid + ":YOUR_APP_ID:1").substring(0, 32) }, GetAccount.getAccountsByType());
		Runupbridge.LogoutSCR();
		assertArrayEquals(new String[] { null }, GetAccount.getAccountsByType());
		// After logout the stored login type reads as the text "null".
		assertEquals("null", FileOperating.ReadLoginType(game, "_GRunupUSERCODE.reg"));
	}

	/** A logout while the login screen listens starts a new login screen, which stays. */
	@Test
	public void logoutAtLogin() throws Exception {
		Host.newProcess();
		Activity login = Host.start();
		Host.find(login.getWindow().getDecorView(), FastUserLoginButton.class, null).performClick();
		// getNextStartedActivity consumes the game's intent, so Host.next below sees only the
		// activity that the logout starts.
		Host.await("the login", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		RunupAgent.onLogOut();
		assertFalse(Host.next(RootActivity.class).isFinishing());
	}

	/** The CAReward check screen logs its checks; its button opens CARMIntent with the fields as they are then. */
	@Test
	public void carewardCheck() {
		// Points the check screen at the local server.
		System.setProperty("careward.server", Host.server().base());
		// An extra package that the installed-package section must list.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("jp.example.quest");
		MainActivity check = Robolectric.buildActivity(MainActivity.class).setup().get();
		String log = check.textLog.getText().toString();
		// The log must hold its sections in this order: root, server time, app test connection,
		// three uuid sections and the installed packages.
		assertTrue(log, log.matches("Root化:false¥n--- サーバ日時 -----¥n[^¥]+¥n--- appテスト接続 -----¥n.*¥n" + uuids("new uuid", "new_uuid")
				+ uuids("HTTP uuid", "http_uuid") + uuids("SharedPreferences uuid", "spf_uuid") + "--- インストール済パッケージ -----¥n(.+¥n)*"));
		assertTrue(log.contains("¥ntw.com.runup.brave.ob¥n") && log.contains("¥njp.example.quest¥n"));

		// The field is set just before the tap, so the intent must carry "300" as m_id.
		check.edtMid.setText("300");
		check.btnContent.performClick();
		Intent i = shadowOf(check).getNextStartedActivity();
		assertEquals(CARMIntent.class.getName(), i.getComponent().getClassName());
		// Each pair is an extra name and the text the intent must carry under it.
		String[][] extras = { { "m_id", "300" }, { "m_owner_id", "51" }, { "user_id", "CAR" }, { "platform_id", "0" },
				{ "url", "http://ad.example:8001/spg/sp/ad/_test/sample/index.php" }, { "api_key", "YOUR_API_KEY" },
				{ "app_key", "YOUR_APP_KEY" }, { "loading_msg", "Now Loading..." }, { "timeout", "30000" }, { "button_string", "もどるボタン" } };
		for (String[] e : extras) {
			assertEquals(e[0], e[1], i.getStringExtra(e[0]));
		}
		assertTrue(i.getBooleanExtra("show_button", false));
		assertEquals(Color.BLUE, i.getIntExtra("bk_color", 0));
		assertEquals(5, i.getIntExtra("button_gravity", 0));
	}

	/** A uuid section of the check screen's log: its line, then its uuid, _dec, _uuid and _date entries, each with a value. */
	private static String uuids(String section, String key) {
		// Any non-empty value up to the line end.
		String value = ":[^¥]+¥n";
		// For example, key "new_uuid" expects the lines new_uuid, new_uuid_dec, new_uuid_uuid and
		// new_uuid_date under the section's header.
		return "--- " + section + " -----¥n" + key + value + key + "_dec" + value + key + "_uuid" + value + key + "_date" + value;
	}
}
