/*
 * Robolectric tests that each log in through Host.login with a chosen login button, then drive one
 * member-facing SDK feature and check the result. The checks cover views, started activities and
 * services, Android shadows, static fields of RunupService and WebViewActivity, and the records
 * kept by Host.server(). Each test stores its logged-in activity in game so the @After method can
 * end it, even when an assertion fails. Private helpers fake touches (drag, touch), page
 * navigation (open), the served page's links (links) and the running-task list (tasks). Static
 * switches that a test flips are reset in finally blocks so later tests start from the defaults.
 */
package tw.com.torlabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.InAppBillingService;
import com.facebook.Session;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;
import jp.co.obranix.brave.GoogleAnalyticsTracker;
import jp.co.obranix.framework.GameActivity;
import jp.co.obranix.framework.RootActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.KeyDigest;
import tw.com.torlabex.Button.ExpandAnimation;
import tw.com.torlabex.Button.FacebookLoginButton;
import tw.com.torlabex.Button.FastUserLoginButton;
import tw.com.torlabex.Button.MainButton;
import tw.com.torlabex.activity.UploadFile;
import tw.com.torlabex.activity.WebViewActivity;
import tw.com.torlabex.passport.IabCheck;
import tw.com.torlabex.passport.Passport;
import tw.com.torlabex.passport.WebAPI;
import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.publicClass.runFacebook;
import tw.com.torlabex.tools.AccountGet;
import tw.com.torlabex.tools.FileOperating;
import tw.com.torlabex.tools.RunupService;

/** The SDK's member-facing jobs, each after a real login through the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SdkMemberTest {
	/**
	 * Set by each test right after Host.login; it stays null if the login throws, which endGame
	 * checks for.
	 */
	private GameActivity game;

	/** The floating icon is added, dragged, snapped to an edge, tapped into the member centre, hidden and shown. */
	@Test
	public void floatingIcon() throws Exception {
		// ShowMainIcon adds the floating icon to the game's window, where it is looked up by its
		// resource name.
		game = Host.login(FastUserLoginButton.class);
		RunupAgent.ShowMainIcon(game);
		View icon = game.findViewById(RunupAgent.getId("gamemily_bar_icon"));
		// The icon has no size until a layout pass, and the margin checks below depend on its
		// width and height.
		Host.await("the icon laid out", () -> icon.getWidth() > 0);
		// The same LayoutParams object is read after each drag, so its margins show where each
		// drop left the icon.
		FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) icon.getLayoutParams();
		int w = game.getResources().getDisplayMetrics().widthPixels, h = game.getResources().getDisplayMetrics().heightPixels;
		// Dragged from (10, 10) to y = 5000, far below the screen, and released at x = 100: the
		// top margin is expected to be clamped to h minus the icon height, and the left margin
		// snapped to 0.
		drag(icon, 10, 10, 100, 5000, 100);
		assertEquals(h - icon.getHeight(), at.topMargin);
		assertEquals(0, at.leftMargin);
		// Touch coordinates are relative to the view, so the next drag must wait until layout has
		// moved the icon to the left edge.
		Host.await("the icon laid out at the left edge", () -> icon.getLeft() == 0);
		// Released at w - 60, near the right side, so the icon is expected to snap to the right
		// edge: left margin w minus icon width.
		drag(icon, 10, h - 10, w - 60, h - 10, w - 60);
		assertEquals(w - icon.getWidth(), at.leftMargin);
		// A drag that includes a move starts no activity; only a tap does.
		assertNull(shadowOf(app()).peekNextStartedActivity());
		// x1 = -1 means no move and an up after 50 ms, so this is a tap, which opens the member
		// centre at the login URL.
		drag(icon, 10, 10, -1, -1, 10);
		assertEquals(WebViewActivity.class.getName(), shadowOf(app()).peekNextStartedActivity().getComponent().getClassName());
		assertTrue(WebViewActivity.startURL.startsWith(RunupService.openapiUrl + "/web/login?"));
		assertEquals(0, at.leftMargin);
		MainButton.hideBarIcon(game);
		assertEquals(View.GONE, icon.getVisibility());
		MainButton.showIcon(game);
		assertEquals(View.VISIBLE, icon.getVisibility());
	}

	/** The member centre's login page, buttons, URL actions 1-6, picture uploads, the order check, a given page and no network. */
	@Test
	public void memberCentre() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		// opened with the network down, the screen closes
		ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored; a null active network stands for no
		// connection.
		NetworkInfo up = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		// The activity is expected to finish itself during create when there is no network.
		assertTrue(Robolectric.buildActivity(WebViewActivity.class).create().destroy().get().isFinishing());
		shadowOf(network).setActiveNetworkInfo(up);
		WebViewActivity web = memberCentre(game);
		// myBrowser is the static web view that the member centre last created.
		WebView page = WebViewActivity.myBrowser;
		String start = shadowOf(page).getLastLoadedUrl();
		assertTrue(start.startsWith(RunupService.openapiUrl + "/web/login?") && start.contains("openid=" + RunupService.loginOPENID));
		// The link map is read from the server's login page, so every later action uses the
		// addresses that the page really gives.
		Map<String, String> links = links(start);
		// Each bottom button is expected to load one fixed address; homeButton returns to the
		// exact starting URL.
		touch(web.findViewById(RunupAgent.getId("bnote")));
		assertEquals(RunupService.url_notice, shadowOf(page).getLastLoadedUrl());
		touch(web.findViewById(RunupAgent.getId("bvalue")));
		assertEquals(RunupService.url_service, shadowOf(page).getLastLoadedUrl());
		touch(web.findViewById(RunupAgent.getId("homeButton")));
		assertEquals(start, shadowOf(page).getLastLoadedUrl());

		// 2: the status page and the billing set-up (the Play store is installed); 6 once set up
		Host.googlePlay();
		// The status link loads the recharge page and starts the billing set-up, which raises
		// WebViewActivity.isok when it is done.
		open(page, links.get("Billing status"));
		assertEquals(RunupService.url_recharge, shadowOf(page).getLastLoadedUrl());
		Host.await("the billing set-up", () -> WebViewActivity.isok);
		touch(web.findViewById(RunupAgent.getId("homeButton")));
		// The same link is followed again after set-up; it still lands on the recharge page.
		open(page, links.get("Billing status"));
		assertEquals(RunupService.url_recharge, shadowOf(page).getLastLoadedUrl());

		// 1: a purchase; unpaid: no order check; paid: the order is checked and the page reloads
		int checks = Host.server().orderChecks.size();
		// product_mark records the product taken from the link; unpaid, this attempt sends no
		// order check.
		open(page, links.get("Buy brave.gem100"));
		assertEquals("brave.gem100", WebViewActivity.product_mark);
		// The unpaid attempt is run to the end before the paid flag is set, so it cannot be
		// counted as paid.
		ShadowLooper.idleMainLooper();
		// The static paid flag makes the billing service report a purchase; it is cleared in
		// finally so later tests see unpaid.
		InAppBillingService.paid = true;
		try {
			open(page, links.get("Buy brave.gem100"));
			Host.await("the order check", () -> "儲值完成！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			InAppBillingService.paid = false;
		}
		// Exactly one new check, whose JSON names the product, and the page is back at the
		// starting URL.
		assertEquals(checks + 1, Host.server().orderChecks.size());
		assertTrue(Host.server().orderChecks.get(checks).contains("\"productId\":\"brave.gem100\""));
		assertEquals(start, shadowOf(page).getLastLoadedUrl());

		// 3: the logout dialog; cancel keeps the user logged in
		open(page, links.get("Log out"));
		AlertDialog logout = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("確定登出？", shadowOf(logout).getMessage());
		// Cancel must close the dialog but leave the access token and the member centre as they
		// were.
		Host.click(logout, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(logout.isShowing());
		assertNotNull(RunupService.ACCESS_TOKEN);
		assertFalse(web.isFinishing());

		// 4 and 5: a picture picked and uploaded to the server's picture addresses
		File picture = new File(game.getCacheDir(), "picture.png");
		Files.write(picture.toPath(), new byte[300]);
		// Pairs of link text and the server path that the upload is expected to reach.
		String[][] uploads = { { "Upload picture", "/upload/pic" }, { "Change picture", "/upload/repic" } };
		for (String[] u : uploads) {
			open(page, links.get(u[0]));
			Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			// The picked file's URI comes back with request code 1, which starts the upload
			// activity.
			web.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
			Host.next(UploadFile.class);
			Host.await("the upload", () -> "上傳完成！".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(Host.server().uploads.contains(u[1] + " " + RunupService.UID + " 300"));
			// The toast is cleared so the next round's wait cannot pass on this round's toast.
			ShadowToast.reset();
		}

		// the back button asks before going back to the game
		touch(web.findViewById(RunupAgent.getId("backButton")));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("確定返回遊戲？", shadowOf(exit).getMessage());
		Host.click(exit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(web.isFinishing());
		// the system then destroys it (which clears the static finish flag for the next member centre)
		in().callActivityOnDestroy(web);

		// a page given in the intent opens in place of the login page
		Robolectric.buildActivity(WebViewActivity.class, new Intent(game, WebViewActivity.class).putExtra("url", RunupService.url_notice)).setup();
		assertEquals(RunupService.url_notice, shadowOf(WebViewActivity.myBrowser).getLastLoadedUrl());
	}

	/** Logout from the member centre's dialog (Facebook session closed), handed on to the game's listener; a Facebook login again. */
	@Test
	public void logout() throws Exception {
		game = Host.login(FacebookLoginButton.class);
		// The login screen is kept so that its Facebook button can be found and fed a result after
		// the logout.
		RootActivity root = loginScreen();
		// Recorder, from SdkLoginTest, collects the event names it is given in got.
		SdkLoginTest.Recorder listener = new SdkLoginTest.Recorder();
		RunupAgent.registerListener(listener);
		// The session of this login, expected to be closed once the logout is confirmed.
		Session facebook = Session.getActiveSession();
		WebViewActivity web = memberCentre(game);
		open(WebViewActivity.myBrowser, links(shadowOf(WebViewActivity.myBrowser).getLastLoadedUrl()).get("Log out"));
		assertFalse(facebook.isClosed());
		Host.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(facebook.isClosed());
		assertTrue(web.isFinishing());
		assertLoggedOut();
		// The listener must get one logout event and nothing else.
		assertEquals(Arrays.asList("logout"), listener.got);
		// a Facebook login again: the login's result reaches its session
		Host.find(root.getWindow().getDecorView(), FacebookLoginButton.class, null).performClick();
		// A one-element array, because the anonymous class can only change a final variable's
		// contents.
		boolean[] result = { false };
		// The active session is swapped for one that records whether onActivityResult reaches it.
		Session.setActiveSession(new Session(game) {
			@Override
			public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
				return result[0] = true;
			}
		});
		// The login screen is expected to pass this result on to the active session.
		root.onActivityResult(64206, Activity.RESULT_OK, new Intent());
		assertTrue(result[0]);
	}

	/** The login screen's pause sends a logout count while the app is in the background, its resume a login count once back on top. */
	@Test
	public void loginCounts() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		RootActivity root = loginScreen();
		ActivityManager am = (ActivityManager) game.getSystemService(Activity.ACTIVITY_SERVICE);
		// The UID is read once, and every count below is matched against it.
		String uid = RunupService.UID;
		// With the game on top, a pause is expected to send no logout count.
		tasks(am, game.getComponentName());
		in().callActivityOnPause(root);
		// With a launcher on top, the app counts as in the background; the repeated pauses test
		// that only one logout is sent.
		tasks(am, new ComponentName("com.android.launcher", "com.android.launcher.Home"));
		in().callActivityOnPause(root);
		in().callActivityOnPause(root);
		Host.await("the logout count", () -> Host.server().counts.contains("logout " + uid));
		// This resume runs while the launcher is still on top; the next two run with the game back
		// on top.
		in().callActivityOnResume(root);
		tasks(am, game.getComponentName());
		in().callActivityOnResume(root);
		in().callActivityOnResume(root);
		Host.await("the login count", () -> Host.server().counts.contains("login " + uid));
		// Idling lets any extra count arrive before the list is compared.
		ShadowLooper.idleMainLooper();
		List<String> mine = new ArrayList<String>();
		for (String c : Host.server().counts) {
			if (c.endsWith(" " + uid)) mine.add(c);
		}
		// Exactly one logout, then one login, for this UID and in this order.
		assertEquals(Arrays.asList("logout " + uid, "login " + uid), mine);
	}

	/** The polling service shows the server's banner notification, then on its next round the icon one. */
	@Test
	public void polledNotifications() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		// Earlier starts are cleared so the next started service is the one that onService
		// started.
		shadowOf(app()).clearStartedServices();
		RunupAgent.onService();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(RunupService.class.getName(), service.getComponent().getClassName());
		// startCommand with flags 0 and start id 1 runs the first polling round.
		Robolectric.buildService(RunupService.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) game.getSystemService(Activity.NOTIFICATION_SERVICE);
		// Both notifications use id 1, so the second one replaces the banner.
		Host.await("the banner", () -> shadowOf(nm).getNotification(1) != null);
		Notification banner = shadowOf(nm).getNotification(1);
		assertEquals(RunupAgent.Rr("layout", "bannernotif"), banner.contentView.getLayoutId());
		assertEquals("Welcome", banner.tickerText.toString());
		assertEquals(Notification.DEFAULT_LIGHTS, banner.defaults);
		assertEquals(Uri.parse("http://127.0.0.1/"), shadowOf(banner.contentIntent).getSavedIntent().getData());
		// Moving the main looper on by check_time runs the next polling round.
		ShadowLooper.idleMainLooper(RunupService.check_time, TimeUnit.MILLISECONDS);
		// Checked by identity, because the replacing notification has the same id.
		Host.await("the icon notification", () -> shadowOf(nm).getNotification(1) != banner);
		Notification icon = shadowOf(nm).getNotification(1);
		assertEquals(RunupAgent.Rr("layout", "notificationshow"), icon.contentView.getLayoutId());
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, icon.defaults);
		// The RemoteViews are inflated so the texts they set can be read.
		View view = icon.contentView.apply(game, new FrameLayout(game));
		assertEquals("Event", ((TextView) view.findViewById(RunupAgent.getId("notiftitle"))).getText().toString());
		assertEquals("A new event has started", ((TextView) view.findViewById(RunupAgent.getId("notifmessage"))).getText().toString());
	}

	/** The Facebook feed and friend request dialogs: Post/Send and Cancel; none for a non-Facebook user. */
	@Test
	public void facebookShare() throws Exception {
		Bundle story = new Bundle();
		story.putString("name", "Brave");
		game = Host.login(FastUserLoginButton.class);
		// A fast-user login has no Facebook session, so the call only shows a toast.
		new runFacebook().CallFacebook(story, 1);
		assertEquals("No Facebook account", ShadowToast.getTextOfLatestToast());

		// The first game is ended before a second login starts a new one.
		Host.endGame(game);
		game = Host.login(FacebookLoginButton.class);
		// Each case: dialog type, expected button label, and which button to press (1 is button1,
		// 2 is button2).
		String[][] cases = { { "1", "Post", "1" }, { "1", "Post", "2" }, { "2", "Send", "1" }, { "2", "Send", "2" } };
		for (String[] c : cases) {
			new runFacebook().CallFacebook(story, Integer.parseInt(c[0]));
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			// Host.screen's text is the failure message, so a mismatch shows what was on screen.
			assertTrue(Host.screen(game), Host.screen(game).contains("Button: " + c[1]) && Host.screen(game).contains("name: Brave"));
			d.findViewById(c[2].equals("1") ? android.R.id.button1 : android.R.id.button2).performClick();
			assertFalse(d.isShowing());
		}
		Dialog last = ShadowDialog.getLatestDialog();
		// Type 3 must open no dialog, so the latest dialog stays the same object.
		new runFacebook().CallFacebook(story, 3);
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	/** Analytics modes 1-3, the game's activity-start tracking, and the ad conversion ping after openid. */
	@Test
	public void analytics() throws Exception {
		// Tracker.hits collects every hit sent, in order; the indexes below count from this clear.
		Tracker.hits.clear();
		// The server's config is changed only for this login, which reads googleautoreport;
		// finally restores it.
		Host.server().props.setProperty("config.googleautoreport", "1");
		try {
			game = Host.login(FastUserLoginButton.class);
		} finally {
			Host.server().props.setProperty("config.googleautoreport", "0");
		}
		assertHit(0, "&tid", "UA-00000000-2", "&t", "appview", "&cd", RootActivity.class.getName());
		Host.await("the ad ping", () -> Host.server().adPings.contains("id=1000000001&label=standinlabel&value=0"));
		// Mode 2 sends an event, mode 3 an appview with a custom dimension, and mode 4 sends no
		// hit.
		RunupAgent.GoogelAnalytics("UA-1", "game", "open", 2);
		assertHit(1, "&tid", "UA-1", "&t", "event", "&ec", "game", "&ea", "open", "&sc", "start");
		RunupAgent.GoogelAnalytics("UA-1", "game", "open", 3);
		assertHit(2, "&tid", "UA-1", "&t", "appview", "&cd", "Home Screen", "&cd1", "Premium");
		RunupAgent.GoogelAnalytics("UA-1", "game", "open", 4);
		GoogleAnalyticsTracker.onStartActivity();
		// Still three hits: at the mode set by the login, starting an activity sends nothing.
		assertEquals(3, Tracker.hits.size());
		// Mode 2 makes the next activity start send an appview for GameActivity.
		RunupService.googleautoreport = 2;
		GoogleAnalyticsTracker.onStartActivity();
		assertHit(3, "&t", "appview", "&cd", GameActivity.class.getName());
	}

	/** The SDK's resource look-ups, toast, hash key log, DEV label, top activity, accounts, sign-in URL, order check and slide animation. */
	@Test
	public void sdkSurface() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		RootActivity root = loginScreen();
		// A missing string comes back as its own name; a missing string array as null; a missing
		// drawable throws.
		assertEquals("Brave", RunupAgent.getString("app_name"));
		assertEquals("no_such", RunupAgent.getString("no_such"));
		assertEquals("app_name", RunupAgent.getValue("app_name"));
		assertNull(RunupAgent.getStringArray("no_such"));
		assertNotNull(RunupAgent.getDrawable("launcher"));
		assertThrows(Resources.NotFoundException.class, () -> RunupAgent.getDrawable("no_such"));
		assertEquals(0, RunupAgent.getColor("gamemily_transparent"));
		byte[] cert = "the app's signing certificate".getBytes();
		// A signature is installed in the package info so that gethashkey has certificate bytes to
		// hash.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures = new Signature[] { new Signature(cert) };
		RunupAgent.gethashkey();
		// SHA-1 gives 20 bytes, which is 28 Base64 characters, under the MIME line length of 76,
		// so the only line break is the trailing one expected in the log.
		String hash = Base64.getMimeEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(cert)) + "\n";
		assertEquals(hash, ShadowLog.getLogsForTag("hash key").get(0).msg);
		RunupAgent.toask("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		ViewGroup content = game.findViewById(android.R.id.content);
		int children = content.getChildCount();
		RunupAgent.showDevIcon();
		// showDevIcon is expected to add no view to the content here.
		assertEquals(children, content.getChildCount());

		ActivityManager am = (ActivityManager) game.getSystemService(Activity.ACTIVITY_SERVICE);
		// With no running tasks set, checkAtcivity fails on the empty task list.
		assertThrows(IndexOutOfBoundsException.class, () -> root.checkAtcivity());
		tasks(am, game.getComponentName());
		assertEquals(GameActivity.class.getName(), root.checkAtcivity());
		assertEquals(Arrays.asList(RunupService.loginOPENID), Arrays.asList(AccountGet.getAccountsByType("com.google")));

		String sign = WebAPI.getEvenlSignURL();
		assertTrue(sign.startsWith(RunupService.url_evenlsign + "?"));
		Map<String, String> q = new HashMap<String, String>();
		// Each parameter is split at its first '='; values stay URL-encoded as they were sent.
		for (String p : sign.substring(sign.indexOf('?') + 1).split("&")) {
			q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
		assertEquals("YOUR_APP_ID", q.get("client_id"));
		assertEquals(RunupService.ACCESS_TOKEN, q.get("access_token"));
		// verify_key must match KeyDigest.userKey for the time sent in the same URL; client_secret
		// must be 64 lowercase hex characters.
		assertEquals(KeyDigest.userKey(q.get("time")), q.get("verify_key"));
		assertTrue(q.get("client_secret").matches("[0-9a-f]{64}"));

		String order = "{\"orderId\":\"GPA.check-1\",\"productId\":\"brave.gem500\"}";
		// URLString is static; the order JSON is URL-encoded onto the check URL, and the server is
		// expected to record it decoded.
		IabCheck.URLString = RunupService.googleplaycheckURL + URLEncoder.encode(order, "UTF-8");
		new IabCheck().ConnectWEB();
		Host.await("the order check", () -> Host.server().orderChecks.contains(order));

		LinearLayout row = new LinearLayout(game);
		View panel = new View(game);
		row.addView(panel, new LinearLayout.LayoutParams(200, 50));
		// A 400 by 50 row gives the panel its 200 pixel width, which sets how far the slide goes.
		row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, 400, 50);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
		// A visible panel slides out over 100 ms: at 50 ms the margin is -100, half of -200, and
		// at 100 ms it is -200 with the panel GONE.
		ExpandAnimation hide = new ExpandAnimation(panel, 100);
		hide.setStartTime(0);
		hide.getTransformation(50, new Transformation());
		assertEquals(-100, lp.leftMargin);
		hide.getTransformation(100, new Transformation());
		assertEquals(-200, lp.leftMargin);
		assertEquals(View.GONE, panel.getVisibility());
		// A panel that is not visible is made VISIBLE by the constructor and slides back to margin
		// 0.
		panel.setVisibility(View.INVISIBLE);
		ExpandAnimation show = new ExpandAnimation(panel, 100);
		assertEquals(View.VISIBLE, panel.getVisibility());
		show.setStartTime(0);
		show.getTransformation(100, new Transformation());
		assertEquals(0, lp.leftMargin);
	}

	/** The game ends as on a device (pause, destroy), so its GL thread stops taking the process's GL events. */
	@After
	public void endGame() {
		// game stays null when the login itself threw.
		if (game != null) {
			Host.endGame(game);
		}
	}

	/** The login screen of the last login, which its login button gave to the Passport. */
	private static RootActivity loginScreen() {
		return (RootActivity) Passport.context;
	}

	/** Taps the floating icon and returns the member centre that it opens. */
	private static WebViewActivity memberCentre(GameActivity game) {
		RunupAgent.ShowMainIcon(game);
		drag(game.findViewById(RunupAgent.getId("gamemily_bar_icon")), 10, 10, -1, -1, 10);
		return Host.next(WebViewActivity.class);
	}

	/** Touch down at (x0, y0), a move to (x1, y1) after 200 ms unless x1 < 0, up at x2 (a quick tap when there is no move). */
	private static void drag(View v, int x0, int y0, int x1, int y1, int x2) {
		// Every event shares one down time t; the up comes 300 ms after a move or 50 ms after a
		// plain tap, and for a tap it is lifted at y0.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		if (x1 >= 0) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x1, y1, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + (x1 >= 0 ? 300 : 50), MotionEvent.ACTION_UP, x2, x1 >= 0 ? y1 : y0, 0));
	}

	private static Instrumentation in() {
		// The instrumentation lets the tests call lifecycle callbacks such as pause, resume and
		// destroy directly.
		return InstrumentationRegistry.getInstrumentation();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void touch(View v) {
		// A tap at (1, 1) with no move, lifted after 50 ms.
		drag(v, 1, 1, -1, -1, 1);
	}

	/** The user follows a link of the page: a touch on the web view, then the web view starts loading the address. */
	private static void open(WebView page, String url) {
		touch(page);
		// Only onPageStarted is called, so getLastLoadedUrl afterwards shows the address the
		// activity loads in response.
		shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
	}

	/** The links of a page as its server gives it: link text -> address. */
	private static Map<String, String> links(String url) throws Exception {
		String html;
		// The page is fetched again from its URL, so the map reflects what the server serves at
		// this moment.
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> links = new HashMap<String, String>();
		// Only anchors with a double-quoted href and plain text match; for a repeated link text,
		// the last address wins, and an empty map means none matched.
		Matcher m = Pattern.compile("<a href=\"([^\"]+)\">([^<]+)</a>").matcher(html);
		while (m.find()) {
			links.put(m.group(2), m.group(1));
		}
		return links;
	}

	private static void tasks(ActivityManager am, ComponentName top) {
		// The shadow's task list is replaced with a single task whose top activity is the given
		// component.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		shadowOf(am).setTasks(Arrays.asList(task));
	}

	private static void assertLoggedOut() {
		assertNull(RunupService.ACCESS_TOKEN);
		assertNull(RunupService.UID);
		assertNull(RunupService.loginOPENID);
		assertNull(RunupService.loginEX);
		assertNull(RunupService.logintime);
		// After a logout, the stored login type reads back as the string "null".
		assertEquals("null", FileOperating.ReadLoginType(app(), "_GRunupUSERCODE.reg"));
	}

	/**
	 * fields holds alternating key and value pairs; the whole hit is the failure message so a
	 * mismatch shows every field.
	 */
	private static void assertHit(int index, String... fields) {
		Map<String, String> hit = Tracker.hits.get(index);
		for (int i = 0; i < fields.length; i += 2) {
			assertEquals(hit.toString(), fields[i + 1], hit.get(fields[i]));
		}
	}
}
