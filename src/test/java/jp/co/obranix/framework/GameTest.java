/*
 * Drives GameActivity through Robolectric after a Fast login and checks what reaches the native
 * side. Every call into the engine is recorded as a string in Engine.calls, so each test clears
 * that list first and reads it through calls, count and only. The static GameActivity,
 * AudioPlayer, GLView and EventQueue methods are called the way the engine would call them. Work
 * that finishes on other threads or the main looper is waited for with Host.await rather than
 * asserted at once. after() resets the billing service and destroys whatever activity is still
 * registered, so tests do not leak state into each other.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gcm.GCMRegistrar;

import host.Host;
import it.partytrack.sdk.Track;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;

import jp.co.obranix.brave.sound.SEPlayer;
import jp.co.obranix.brave.sound.SoundManager;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;
import tw.com.runup.brave.ob.R;
import tw.com.torlabex.Button.FastUserLoginButton;

/**
 * The game: GameActivity reached as the app does (launch, Fast login), the
 * engine's requests made through GameActivity's static package methods as libgame makes them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	/**
	 * Set by each test's login and used by the helpers. after() destroys the activity
	 * GameActivity.getActivity() returns, not this field.
	 */
	private GameActivity game;

	@Before
	public void before() {
		// count and only scan the whole recorded list, so leftovers from an earlier test would
		// inflate counts such as count("onResumeNDK") == 2.
		Engine.calls.clear();
	}

	@After
	public void after() throws Exception {
		// Turns off payment and consumes every purchase still owned, so the next test's
		// getPurchases starts empty. p[0] is the purchase JSON, and its purchaseToken is the key
		// consume needs.
		InAppBillingService.paid = false;
		for (String[] p : InAppBillingService.getPurchases(RuntimeEnvironment.getApplication().getPackageName())) {
			InAppBillingService.consume(RuntimeEnvironment.getApplication().getPackageName(), new JSONObject(p[0]).getString("purchaseToken"));
		}
		// A test that terminated the game has already cleared the activity to null, so only a
		// still-registered one is destroyed here.
		if (GameActivity.getActivity() != null) {
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(GameActivity.getActivity());
		}
	}

	/** The engine starts with the GL size, GCM registers, touches and keys reach the engine, pause/resume, terminate. */
	@Test
	public void gameActivity() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		DisplayMetrics dm = game.getResources().getDisplayMetrics();
		List<String> c = calls();
		// indexOf gives -1 for a missing call. 0 <= created proves the first call exists, and each
		// strict "<" after it proves the next one exists and came later, ending with onResumeNDK.
		int created = c.indexOf("onCreateNDK " + game.getFilesDir() + " " + Build.VERSION.RELEASE + " " + Build.MODEL);
		int gl = c.indexOf("onCreateGLNDK " + dm.widthPixels + "x" + dm.heightPixels);
		int started = c.indexOf("onStartNDK " + dm.widthPixels + "x" + dm.heightPixels);
		assertTrue(c.toString(), 0 <= created && created < gl && gl < started && started < c.indexOf("onResumeNDK"));
		assertTrue(GCMRegistrar.getRegistrationId(game).length() > 0);

		// Down at (10,20) is reported as is. The move to x = -5 is reported with x 0. The second,
		// identical move adds nothing, so the expected list has one move. Back is keycode 4, sent
		// down then up.
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, -5, 30, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, -5, 30, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 40, 50, 0));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Input reaches the engine asynchronously, so the test waits for the last event before
		// comparing the whole sequence.
		Host.await("the input", () -> count("onKeyUpNDK") > 0);
		assertEquals(List.of("onTouchDownNDK 0 10 20", "onTouchMoveNDK 0 0 30", "onTouchUpNDK 0 40 50", "onKeyDownNDK 4", "onKeyUpNDK 4"),
				only("onTouch", "onKey"));
		assertTrue(!game.isFinishing());

		// Pause then resume must produce a second onResumeNDK but no second onStartNDK. The engine
		// is started once per activity, not per resume.
		pause();
		assertTrue(calls().contains("onSuspendNDK"));
		resume();
		Host.await("the resume", () -> count("onResumeNDK") == 2);
		assertEquals(1, count("onStartNDK"));

		// A terminate posted on the event queue must finish the activity, run the engine's end and
		// destroy calls, and kill the process.
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeTerminate));
		Host.await("the end", () -> GameActivity.getActivity() == null);
		assertTrue(game.isFinishing());
		assertTrue(calls().containsAll(List.of("onEndNDK", "onDestroyGLNDK", "onDestroyNDK")));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** The UI the engine asks for: text input, browser, offerwall, account, profile, dialog, indicator, vibration, video, cheat dialog. */
	@Test
	public void engineUi() throws Exception {
		// The account is added before login so chooseAccount finds exactly one. Its name before
		// "@" becomes the id "G_player" that the engine and Utils.getUIDNDK report.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@gmail.com", "com.google"));
		game = Host.login(FastUserLoginButton.class);

		// The field opens prefilled with "abc". Appending "d" and pressing Done reports "abcd".
		// The second field is closed with back before the IME, which reports a cancel with no
		// text.
		GameActivity.startInputText("abc", "name", 0, 1, 8);
		InputTextView input = shown(InputTextView.class);
		assertEquals("abc", input.getText().toString());
		input.append("d");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		gone(InputTextView.class);
		GameActivity.startInputText("", "name", 1, 1, 8);
		shown(InputTextView.class).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		gone(InputTextView.class);
		assertEquals(List.of("onImeFinishedNDK abcd", "onImeCanceledNDK"), only("onIme"));

		String url = Host.server.base() + "/web/notice";
		GameActivity.openBrowser(url);
		// The four numbers become the browser view's left and top margins and its width and
		// height, as the MarginLayoutParams assertion below checks.
		GameActivity.setBrowserLocation(10, 20, 300, 200);
		BrowserView browser = shown(BrowserView.class);
		WebView web = Host.find(browser, WebView.class, null);
		Host.await("the page", () -> url.equals(shadowOf(web).getLastLoadedUrl()));
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) browser.getLayoutParams();
		assertEquals(List.of(10, 20, 300, 200), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		GameActivity.closeBrowser();
		gone(BrowserView.class);

		GameActivity.startOfferwall();
		Host.find(shown(OfferwallView.class), Button.class, "Close").performClick();
		gone(OfferwallView.class);
		// Closing the browser and tapping the offerwall's Close button each report their end to
		// the engine.
		assertTrue(calls().containsAll(List.of("onBrowserClosedNDK", "onOfferwallEndNDK")));

		GameActivity.chooseAccount();
		Host.await("the account", () -> calls().contains("onAccountChoosenNDK G_player"));
		assertEquals("G_player", Utils.getUIDNDK());

		// The second argument selects the Female radio button, and OK reports the name together
		// with that same value, "Hero 1".
		GameActivity.startProfileEdit("Hero", 1, 0);
		ProfileView profile = shown(ProfileView.class);
		assertTrue(Host.find(profile, RadioButton.class, "Female").isChecked());
		Host.find(profile, Button.class, "OK").performClick();
		gone(ProfileView.class);
		assertTrue(calls().contains("onProfileFinishedNDK Hero 1"));

		GameActivity.startDialog("Quit", "Quit the game?", 1);
		Host.await("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());
		// The negative button is the "no" answer, reported as onDialogNoNDK.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.await("the answer", () -> calls().contains("onDialogNoNDK"));

		GameActivity.startIndicator("Loading", 5, 6);
		assertTrue(Host.find(shown(Indicator.class), TextView.class, "Loading") != null);
		GameActivity.stopIndicator();
		gone(Indicator.class);

		Vibrator vibrator = game.getSystemService(Vibrator.class);
		GameActivity.startVib();
		Host.await("the vibration", () -> shadowOf(vibrator).isVibrating());
		// 86400000 ms is 24 hours, the single long vibration that startVib requests until stopVib
		// cancels it.
		assertEquals(86400000, shadowOf(vibrator).getMilliseconds());
		GameActivity.stopVib();
		Host.await("the vibration to stop", () -> !shadowOf(vibrator).isVibrating());

		// playVideo starts VideoActivity with the path and the stoppable flag as extras rather
		// than playing in this activity.
		GameActivity.playVideo("/sdcard/op.mp4", true);
		Host.await("the video", () -> shadowOf(game.getApplication()).peekNextStartedActivity() != null);
		Intent video = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("/sdcard/op.mp4", video.getStringExtra("path"));
		assertTrue(video.getBooleanExtra("isStoppable", false));
		// With a package of that name installed, the check on the next resume finds it. The
		// recorded order shows an earlier report of false, the video's end, then a report of true
		// followed by the kill dialog.
		PackageInfo cheat = new PackageInfo();
		cheat.packageName = "cn.maocai.gamekiller";
		shadowOf(game.getPackageManager()).installPackage(cheat);
		pause();
		resume();
		Host.await("the kill dialog", () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog kill = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Cheat tool found", shadowOf(kill).getTitle().toString());
		assertEquals(List.of("sendCheatDeviceReport false", "onFinishVideo", "sendCheatDeviceReport true"), only("sendCheat", "onFinishVideo"));
		// The kill dialog's only tested button is the neutral one, and pressing it finishes the
		// game.
		kill.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.await("the game to close", () -> game.isFinishing());
	}

	/** Rule: an account list backed out of ends the choice as cancelled, and the next choice starts at its info dialog alone. */
	@Test
	public void accountCancel() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(new Account("one@gmail.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("two@gmail.com", "com.google"));
		// With two accounts, chooseAccount shows an info dialog first. Its negative button opens
		// the account list.
		game = Host.login(FastUserLoginButton.class);
		GameActivity.chooseAccount();
		Host.await("the info", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		Host.click(info, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling the list reports onAccountCanceledNDK. The next chooseAccount re-shows the
		// same info dialog object, and the list stays closed.
		list.cancel();
		Host.await("the cancel", () -> calls().contains("onAccountCanceledNDK"));
		GameActivity.chooseAccount();
		Host.await("the info again", () -> info.isShowing());
		assertTrue(!list.isShowing());
	}

	/** A purchase is paid, exchanged at the game's API server, reported to PartyTrack, consumed and its money given to the engine; unpaid is canceled; a pending one is restored at set-up. */
	@Test
	public void purchase() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		String pkg = game.getPackageName();
		InAppBillingService.paid = true;
		// A purchase already owned before billing is prepared. preparePurchase restores it, so it
		// is exchanged ahead of the new one.
		InAppBillingService.buy(pkg, "brave.gem500", "earlier");
		String uid = Utils.getUIDNDK();
		int money = Host.server.money.getOrDefault(uid, 0);
		int records = Host.server.purchases.size();
		int payments = Track.payments.size();
		GameActivity.preparePurchase();
		GameActivity.purchase("brave.gem100");
		Host.await("the purchase", () -> count("onIABFinished") == 1);
		// The engine gets one result with the total: 550 for the restored gem500 plus 100 for
		// gem100, so money + 650. Each purchase is recorded once at the server and reported once
		// to Track.
		assertEquals(List.of("onIABFinished 0 " + (money + 650)), only("onIABFinished"));
		List<String> got = Host.server.purchases.subList(records, Host.server.purchases.size());
		assertEquals(2, got.size());
		// Each server record is "uid product token 0", with the token matched as any non-space
		// run.
		assertTrue(got.get(0), got.get(0).matches(uid + " brave.gem500 \\S+ 0"));
		assertTrue(got.get(1), got.get(1).matches(uid + " brave.gem100 \\S+ 0"));
		assertTrue(InAppBillingService.getPurchases(pkg).isEmpty());
		assertEquals(List.of("brave.gem500 550 JPY 1", "brave.gem100 100 JPY 1"), Track.payments.subList(payments, Track.payments.size()));

		InAppBillingService.paid = false;
		// With payment refused the result is code 2 with money -1, and neither the server nor
		// Track gets a new entry.
		GameActivity.purchase("brave.gem100");
		Host.await("the unpaid purchase", () -> count("onIABFinished") == 2);
		assertEquals("onIABFinished 2 -1", only("onIABFinished").get(1));
		assertEquals(records + 2, Host.server.purchases.size());
		assertEquals(payments + 2, Track.payments.size());
	}

	/** AudioPlayer's BGM (file://, resource://, cached bytes, a failed cache write, missing asset, an undecodable file; volume; loop) and SE (the playing one's volume, an unload while loading), SoundManager over R.raw (a stop of all effects frees their slots). */
	@Test
	@Config(shadows = StreamVolumes.class)
	public void sound() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer reports a 1000 ms duration, and each created player is collected so
		// the test can inspect the newest one.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		game = Host.login(FastUserLoginButton.class);
		byte[] wav;
		try (InputStream in = game.getResources().openRawResource(R.raw.bgm_1)) {
			wav = in.readAllBytes();
		}
		Files.write(new File(game.getFilesDir(), "title.wav").toPath(), wav);
		int file = AudioPlayer.loadBGM("file://title.wav");
		int res = AudioPlayer.loadBGM("resource://bgm_2.wav");
		// BGM loaded from bytes is written to lmr_snd/<id>.bgm under the files directory.
		// unloadBGM deletes it later.
		int cached = AudioPlayer.loadBGM(wav);
		File cache = new File(game.getFilesDir(), "lmr_snd/" + cached + ".bgm");
		assertTrue(file >= 0 && res >= 0 && cache.exists());
		assertEquals(List.of(-1, -1, -1), List.of(AudioPlayer.loadBGM("file://none.wav"), AudioPlayer.loadBGM("resource://none.wav"), AudioPlayer.loadBGM("asset://title.wav")));
		// A one-byte file still loads. With no media info the player fails to prepare, so playing
		// it leaves the player in END and not playing.
		Files.write(new File(game.getFilesDir(), "bad.wav").toPath(), new byte[] { 1 });
		int bad = AudioPlayer.loadBGM("file://bad.wav");
		ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
		AudioPlayer.playBGM(bad, 0, 0);
		assertTrue(!AudioPlayer.isPlayingBGM(bad) && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.END);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		// A volume set before play applies to the new player. Loop count 1 with start 0.25 means
		// the first completion restarts at 0.25 × 1000 = 250 ms and the second completion ends the
		// player.
		AudioPlayer.setBGMVolume(file, 0.5f);
		AudioPlayer.playBGM(file, 1, 0.25f);
		ShadowMediaPlayer mp = shadowOf(players.get(players.size() - 1));
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		assertEquals(0.5f, mp.getLeftVolume(), 0);
		mp.invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		assertEquals(250, mp.getCurrentPositionRaw());
		mp.invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.END, mp.getState());
		assertTrue(!AudioPlayer.isPlayingBGM(file));
		AudioPlayer.playBGM(res, -1, 0);
		assertEquals(R.raw.bgm_2, shadowOf(players.get(players.size() - 1)).getSourceResId());
		AudioPlayer.playBGM(cached, 0, 0);
		assertTrue(AudioPlayer.isPlayingBGM(res) && AudioPlayer.isPlayingBGM(cached));
		AudioPlayer.unloadBGM(cached);
		assertTrue(!cache.exists() && !AudioPlayer.isPlayingBGM(cached));
		// The cache directory is replaced by a plain file, so the byte-loading BGM and SE paths
		// can no longer write and both return -1.
		File cacheDir = cache.getParentFile();
		assertTrue(cacheDir.delete() && cacheDir.createNewFile());
		assertEquals(List.of(-1, -1), List.of(AudioPlayer.loadBGM(wav), AudioPlayer.loadSE(wav)));

		int loading = AudioPlayer.loadSE("resource://se_2.wav");
		int se = AudioPlayer.loadSE("resource://se_1.wav");
		// SE loads become playable only when the pool reports them loaded, so the load of se_1 is
		// completed by hand while se_2 stays loading.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(AudioPlayer.class, "soundPool_"));
		pool.notifyResourceLoaded(R.raw.se_1, true);
		AudioPlayer.setSEVolume(se, 0.3f);
		AudioPlayer.playSE(se, -1);
		ShadowSoundPool.Playback played = pool.getResourcePlaybacks(R.raw.se_1).get(0);
		assertEquals(List.of(0.3f, -1f), List.of(played.leftVolume, (float) played.loop));
		// Changing the volume of a playing SE sets its stream's volume. StreamVolumes records
		// stream 1 at 0.6.
		AudioPlayer.setSEVolume(se, 0.6f);
		assertEquals(Map.of(1, 0.6f), ((StreamVolumes) pool).volumes);
		long unload = System.currentTimeMillis();
		// Unloading an SE that is still loading must return promptly rather than wait for the
		// load. It is allowed 5 s here.
		AudioPlayer.unloadSE(loading);
		assertTrue(System.currentTimeMillis() - unload < 5000);

		SoundManager.SetupSoundResource();
		// SoundManager takes 0 to 100 percentages: playBgm(3, 50) plays R.raw.bgm_3 looping at
		// 0.5. setBgmVolume(80, 50) gives 0.8 × 0.5 = 0.4. setBgmVolume(101, 50) leaves it at 0.4.
		SoundManager.playBgm(3, 50);
		MediaPlayer bgm = players.get(players.size() - 1);
		assertEquals(R.raw.bgm_3, shadowOf(bgm).getSourceResId());
		assertTrue(bgm.isLooping());
		assertEquals(0.5f, shadowOf(bgm).getLeftVolume(), 0);
		SoundManager.setBgmVolume(80, 50);
		SoundManager.setBgmVolume(101, 50);
		assertEquals(0.4f, shadowOf(bgm).getLeftVolume(), 0.0001);
		SoundManager.stopBgm();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());
		// Before se_2 is loaded, playSe returns -1. Once loaded it returns slot 0, looping at 0.8
		// × 0.5 = 0.4.
		assertEquals(-1, SoundManager.playSe(2, false, 100, 100));
		ShadowSoundPool sePool = shadowOf((SoundPool) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SoundManager.class, "sePlayer"), "pool_"));
		sePool.notifyResourceLoaded(R.raw.se_2, true);
		assertEquals(0, SoundManager.playSe(2, true, 80, 50));
		played = sePool.getResourcePlaybacks(R.raw.se_2).get(0);
		assertEquals(List.of(0.4f, -1f), List.of(played.leftVolume, (float) played.loop));
		((SEPlayer) ReflectionHelpers.getStaticField(SoundManager.class, "sePlayer")).stopAllSe();
		// The slot is 0 again after stopAllSe, so stopping all effects frees the slot the looping
		// one held.
		assertEquals(0, SoundManager.playSe(2, true, 80, 50));
	}

	/** GLView turns text into pixels for the engine (white glyphs on a cleared buffer) and presents frames. */
	@Test
	public void textGraph() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		int[] size = new int[2];
		// The glyphs "Brave" at size 32 are wider than 32 and at least 32 high. The buffer holds
		// exactly width × height pixels, some left clear, with opaque white as the brightest.
		int[] px = GLView.loadTextGraph(size, "Brave", 32);
		assertTrue(size[0] > 32 && size[1] >= 32);
		assertEquals(size[0] * size[1], px.length);
		int clear = 0;
		for (int p : px) {
			clear += p == 0 ? 1 : 0;
		}
		assertTrue(clear > 0 && maxPixel(px) == 0xFFFFFFFF);
		// A space still gets a non-empty buffer, but every pixel's alpha byte is 0.
		int[] space = GLView.loadTextGraph(size, " ", 32);
		assertTrue(size[0] > 0 && space.length == size[0] * size[1]);
		assertEquals(0, maxPixel(space) >>> 24);
		GLView.swapBuffers();
	}

	/** Rule: billing states: a purchase before set-up waits for it, one in flight holds the next; a second prepare is dropped, a flush restores. */
	@Test
	public void billingStates() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		String pkg = game.getPackageName();
		InAppBillingService.paid = true;
		String uid = Utils.getUIDNDK();
		int money = Host.server.money.getOrDefault(uid, 0);
		// Both purchases are made before preparePurchase. Neither is answered during five timer
		// ticks, and after set-up they finish in order at money + 100 and money + 200.
		GameActivity.purchase("brave.gem100");
		GameActivity.purchase("brave.gem100");
		ticks(5);
		assertEquals(0, count("onIABFinished"));
		GameActivity.preparePurchase();
		Host.await("two purchases", () -> count("onIABFinished") == 2);
		assertEquals(List.of("onIABFinished 0 " + (money + 100), "onIABFinished 0 " + (money + 200)), only("onIABFinished"));

		// With billing already set up, a second preparePurchase neither restores the owned gem500
		// nor reports to the engine. flushPurchaseProcess does restore it, giving 100 + 100 + 550
		// = 750 with no extra onIABFinished.
		InAppBillingService.buy(pkg, "brave.gem500", "left");
		GameActivity.preparePurchase();
		ticks(5);
		assertEquals(1, InAppBillingService.getPurchases(pkg).size());
		GameActivity.flushPurchaseProcess();
		Host.await("the restore", () -> InAppBillingService.getPurchases(pkg).isEmpty());
		assertEquals(money + 750, (int) Host.server.money.get(uid));
		assertEquals(2, count("onIABFinished"));
	}

	/** Rule: exchangeMoney's result codes: network error, server error; an unexchanged purchase stays owned and buying it again exchanges it (Purchasing). */
	@Test
	public void exchangeResults() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		String pkg = game.getPackageName();
		InAppBillingService.paid = true;
		String uid = Utils.getUIDNDK();
		int money = Host.server.money.getOrDefault(uid, 0);
		GameActivity.preparePurchase();
		String api = System.getProperty("U:apiSrv");
		// Pointing the API server at an unreachable port makes the exchange fail with code 6. The
		// property is restored in finally so the later purchases in this test reach the real
		// server.
		System.setProperty("U:apiSrv", "http://127.0.0.1:1/");
		try {
			GameActivity.purchase("brave.gem100");
			Host.await("the network error", () -> count("onIABFinished") == 1);
		} finally {
			System.setProperty("U:apiSrv", api);
		}
		assertEquals(1, InAppBillingService.getPurchases(pkg).size());
		// Buying the still-owned product again exchanges the old purchase, with code 4 and money +
		// 100. The unknown product fails at the server with code 7 and stays owned.
		GameActivity.purchase("brave.gem100");
		Host.await("the owned purchase", () -> count("onIABFinished") == 2);
		assertTrue(InAppBillingService.getPurchases(pkg).isEmpty());
		GameActivity.purchase("brave.unknown");
		Host.await("the server error", () -> count("onIABFinished") == 3);
		assertEquals(List.of("onIABFinished 6 -1", "onIABFinished 4 " + (money + 100), "onIABFinished 7 -1"), only("onIABFinished"));
		assertEquals(1, InAppBillingService.getPurchases(pkg).size());
	}

	/** Rule: a resume completes only on an unlocked device in the game's orientation, and then only after the wait. */
	@Test
	public void resumeWait() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		GLView gl = ReflectionHelpers.getField(game, "gl_");
		ShadowKeyguardManager keyguard = shadowOf(game.getSystemService(KeyguardManager.class));
		// While the keyguard restricts input, the surface comes back but the resume is held for
		// ten ticks. Portrait holds it for ten more, so only the first resume has been recorded.
		keyguard.setinRestrictedInputMode(true);
		pause();
		resume();
		Host.await("the surface", () -> gl.isEnable());
		ticks(10);
		keyguard.setinRestrictedInputMode(false);
		RuntimeEnvironment.setQualifiers("+port");
		ticks(10);
		assertEquals(1, count("onResumeNDK"));
		// In landscape the resume completes after a wait of exactly 8 UI timer ticks, counted from
		// this point.
		RuntimeEnvironment.setQualifiers("+land");
		int t = count("onUITimerNDK");
		Host.await("the resume", () -> count("onResumeNDK") == 2);
		assertEquals(t + 8, count("onUITimerNDK"));
	}

	/** Rule: a destroy ends the GL view's thread even while a surface change waits for a usable surface. */
	@Test
	public void destroyWithoutSurface() throws Exception {
		game = Host.login(FastUserLoginButton.class);
		GLView gl = ReflectionHelpers.getField(game, "gl_");
		EGL10 egl = ReflectionHelpers.getField(gl, "egl_");
		// The proxy makes every window-surface creation fail and forwards other EGL calls, so
		// surfaceChanged keeps waiting for a usable surface.
		ReflectionHelpers.setField(gl, "egl_", Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class },
				(p, m, a) -> m.getName().equals("eglCreateWindowSurface") ? EGL10.EGL_NO_SURFACE : m.invoke(egl, a)));
		pause();
		gl.surfaceChanged(gl.getHolder(), PixelFormat.RGBA_8888, 100, 100);
		// onDestroy runs on a daemon thread and is given 5 s, so a hang fails the assertion
		// instead of blocking the run.
		Thread end = new Thread(gl::onDestroy);
		end.setDaemon(true);
		end.start();
		end.join(5000);
		// the view is gone, so the activity's own destroy in after() leaves it
		ReflectionHelpers.setField(game, "gl_", null);
		assertTrue(!end.isAlive() && calls().contains("onDestroyGLNDK"));
	}

	/** Rule: the event queue hands over what was posted, first in first out, and starts afresh. */
	@Test
	public void eventQueue() {
		// receiveUIEvent hands back the queue gathered so far and starts a new one. The event
		// posted after the first receive is not in q but is in the next receive, and a third
		// receive is empty.
		EventQueue.clear();
		UIEvent a = new UIEvent(UIEvent.TypeTouchDown);
		UIEvent b = new UIEvent(UIEvent.TypeTouchUp);
		EventQueue.postUIEvent(a);
		EventQueue.postUIEvent(b);
		Queue<UIEvent> q = EventQueue.receiveUIEvent();
		UIEvent c = new UIEvent(UIEvent.TypeKeyDown);
		EventQueue.postUIEvent(c);
		assertEquals(List.of(a, b), new ArrayList<UIEvent>(q));
		assertEquals(List.of(c), new ArrayList<UIEvent>(EventQueue.receiveUIEvent()));
		assertTrue(EventQueue.receiveUIEvent().isEmpty());
	}

	// ---------------- helpers ----------------

	private void pause() {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
	}

	/** Resumes the game; the device gives the GL view its surface again. */
	private void resume() {
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
		// Host.surface gives the GL view its surface again after the resume, and some of the waits
		// in the tests need it.
		Host.surface(game);
	}

	/**
	 * Waits until a view of the class is in the window, then looks it up again to return it.
	 */
	private <T extends View> T shown(Class<T> c) {
		Host.await(c.getSimpleName(), () -> Host.find(game.getWindow().getDecorView(), c, null) != null);
		return Host.find(game.getWindow().getDecorView(), c, null);
	}

	private void gone(Class<? extends View> c) {
		Host.await(c.getSimpleName() + " to go", () -> Host.find(game.getWindow().getDecorView(), c, null) == null);
	}

	/**
	 * Compares unsigned so opaque white (0xFFFFFFFF, negative as an int) ranks above every other
	 * pixel.
	 */
	private static int maxPixel(int[] px) {
		int max = 0;
		for (int p : px) {
			max = Integer.compareUnsigned(p, max) > 0 ? p : max;
		}
		return max;
	}

	/**
	 * Works on a copy, so calls the engine records later do not change a list a test is already
	 * reading.
	 */
	private static List<String> calls() {
		return new ArrayList<String>(Engine.calls);
	}

	/**
	 * Matches by prefix, so a name such as "onIABFinished" counts its calls whatever their
	 * arguments.
	 */
	private static int count(String name) {
		int n = 0;
		for (String s : calls()) {
			n += s.startsWith(name) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Keeps the recorded order across all prefixes. A call matching two of the given prefixes
	 * would appear twice.
	 */
	private static List<String> only(String... names) {
		List<String> l = new ArrayList<String>();
		for (String s : calls()) {
			for (String n : names) {
				if (s.startsWith(n)) {
					l.add(s);
				}
			}
		}
		return l;
	}

	/** SoundPool's stream volumes, which Robolectric's shadow does not keep. */
	@Implements(SoundPool.class)
	public static class StreamVolumes extends ShadowSoundPool {
		/**
		 * Maps each stream id to the last left volume set on it.
		 */
		final Map<Integer, Float> volumes = new HashMap<Integer, Float>();

		@Implementation
		protected void setVolume(int streamId, float left, float right) {
			volumes.put(streamId, left);
		}
	}

	/** Runs the game's UI timer n ticks. */
	private static void ticks(int n) {
		// Waits until at least n more onUITimerNDK calls than now have been recorded.
		int end = count("onUITimerNDK") + n;
		Host.await(n + " ticks", () -> count("onUITimerNDK") >= end);
	}
}
