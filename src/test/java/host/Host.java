package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.obranix.framework.GLView;
import jp.co.obranix.framework.GameActivity;
import jp.co.obranix.framework.RootActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;
import tw.com.torlabex.activity.WebViewActivity;
import tw.com.torlabex.passport.Passport;
import tw.com.torlabex.publicClass.RunupStart;
import tw.com.torlabex.tools.RunupService;

/**
 * The host's part that Robolectric lacks, shared by the start and the tests: the platform server
 * stand-in with the settings pointed at it, a launch by the launcher intent, the start-up check and
 * a login as a user makes them, the main looper run while the app's threads work, GLView's surface
 * callbacks, and what the screen shows.
 */
public final class Host {
	public static PlatformServer server;

	/** Starts the platform server stand-in once and points the app's settings at it. */
	public static PlatformServer server() {
		if (server == null) {
			server = PlatformServer.start(Integer.getInteger("standin.port", 0));
			System.setProperty("runup.appinfo.url", server.base() + "/index.php");
			System.setProperty("runup.googlead.url", server.base() + "/googlead");
			System.setProperty("U:apiSrv", server.base() + "/");
		}
		return server;
	}

	/** The app's process-wide flags as a new process has them. */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(RunupStart.class, "runing", false);
		ReflectionHelpers.setStaticField(RootActivity.class, "isRunning", false);
		Passport.loginstep = 0;
		Passport.SMSID = null;
		RunupService.retconnect = 0;
		RunupService.openapiUrl = null;
		RunupService.rootstatus = "0";
		RunupService.googleplayis_setup = false;
		WebViewActivity.myBrowser = null;
	}

	/** Ends the game as a device does (pause, destroy), so its GL thread stops. */
	public static void endGame(GameActivity game) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(game);
	}

	/** Launches the app as the launcher does. */
	public static Activity launch() throws Exception {
		server();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, launch).setup().get();
	}

	/** Launches the app and waits for the start-up check (its overlay gone); returns the login screen. */
	public static Activity start() throws Exception {
		Activity login = launch();
		await("the start-up check", () -> ((View) ReflectionHelpers.getStaticField(RunupStart.class, "layout")).getVisibility() == View.GONE);
		return login;
	}

	/** Logs in as a user does in a new process: the start, a tap on the button; returns the game that the login starts, shown. */
	public static GameActivity login(Class<? extends View> button) throws Exception {
		newProcess();
		return tap(start(), button);
	}

	/** Taps the login screen's button as a user does; returns the game that the login starts, shown. */
	public static GameActivity tap(Activity login, Class<? extends View> button) {
		find(login.getWindow().getDecorView(), button, null).performClick();
		return loggedIn();
	}

	/** Waits for the login (a tap's or the auto-login) to start the game; returns the game, shown. */
	public static GameActivity loggedIn() {
		await("the login", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return showGame();
	}

	/** Runs the main looper, its clock moving, until the condition holds. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The activity that the app started last, created and resumed. */
	public static <T extends Activity> T next(Class<T> c) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (i == null || !i.getComponent().getClassName().equals(c.getName())) {
			throw new AssertionError("expected " + c.getName() + " to start, got " + i);
		}
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Shows the game as a device does: turned to the landscape that it asks for, its GL surface
	 * created with the screen size; returns once the engine has started.
	 */
	public static GameActivity showGame() {
		RuntimeEnvironment.setQualifiers("+land");
		GameActivity game = next(GameActivity.class);
		GLView gl = surface(game);
		await("the game to show", () -> gl.getParent() != null && gl.isEnable());
		return game;
	}

	/** Gives the game's GL view its surface as a device does (created, then changed to the screen size); returns the view. */
	public static GLView surface(GameActivity game) {
		GLView gl = ReflectionHelpers.getField(game, "gl_");
		DisplayMetrics dm = game.getResources().getDisplayMetrics();
		gl.surfaceCreated(gl.getHolder());
		gl.surfaceChanged(gl.getHolder(), PixelFormat.RGBA_8888, dm.widthPixels, dm.heightPixels);
		return gl;
	}

	/** Taps the dialog's button and runs the main looper. */
	public static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Installs the Play store on the device. */
	public static void googlePlay() {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.android.vending";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	/** The first view of the class under v whose text (a TextView's) is the given one (null: any); null if none. */
	public static <T extends View> T find(View v, Class<T> c, String text) {
		if (c.isInstance(v) && (text == null || v instanceof TextView && text.contentEquals(((TextView) v).getText()))) {
			return c.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T f = find(((ViewGroup) v).getChildAt(i), c, text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The texts that the screen shows: its views, the dialog on top and the last toast. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder();
		views(a.getWindow().getDecorView(), sb, "");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("dialog:\n");
			if (d instanceof AlertDialog) {
				sb.append("  title: ").append(shadowOf((AlertDialog) d).getTitle()).append('\n');
				sb.append("  message: ").append(shadowOf((AlertDialog) d).getMessage()).append('\n');
			}
			views(d.getWindow().getDecorView(), sb, "  ");
		}
		if (ShadowToast.getLatestToast() != null) {
			sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return sb.toString();
	}

	private static void views(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(indent).append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
		} else if (!(v instanceof ViewGroup)) {
			sb.append(indent).append(v.getClass().getSimpleName()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), sb, indent);
			}
		}
	}

	/** Writes a PNG of the activity's window. */
	public static void png(Activity a, String path) throws Exception {
		View root = a.getWindow().getDecorView();
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		Bitmap bm = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		// Two frames: the login buttons set their picture while they draw.
		root.draw(new Canvas(bm));
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
