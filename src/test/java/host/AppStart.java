package host;

import android.app.Activity;
import android.view.View;

import jp.co.obranix.framework.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn test -Dtest=AppStart): Robolectric hosts the app as a device would.
 * It launches the launcher activity, prints what the screen shows and writes target/start-*.png;
 * then it taps the login button named by -Dtap (Fast, Facebook or Google; Fast by default) as a
 * user would, and shows the game that the login starts. Then it starts the app again in a new process
 * on the same device, as a returning player: Fast is tapped again, a Facebook or Google account
 * logs in by itself (its stored type), and the game shows once more.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("platform server stand-in: " + Host.server().base());
		Activity login = Host.start();
		show(login, "login");

		String tap = System.getProperty("tap", "Fast");
		Class<? extends View> c = Class.forName("tw.com.torlabex.Button." + tap + ("Fast".equals(tap) ? "UserLoginButton" : "LoginButton")).asSubclass(View.class);
		System.out.println("tap: " + c.getSimpleName());
		GameActivity game = Host.tap(login, c);
		show(game, "game");

		System.out.println("a returning player: the app started again in a new process on the same device");
		Host.endGame(game);
		Host.newProcess();
		login = Host.start();
		show("Fast".equals(tap) ? Host.tap(login, c) : Host.loggedIn(), "returning");
	}

	private static void show(Activity a, String name) throws Exception {
		System.out.println("== " + a.getClass().getName() + " ==\n" + Host.screen(a));
		Host.png(a, "target/start-" + name + ".png");
		System.out.println("(picture: target/start-" + name + ".png)");
	}
}
