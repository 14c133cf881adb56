/*
 * Checks the game's offerwall entry points after a Fast login and a Google account choice that
 * makes the player id "G_hero". The test first starts the Track SDK, then opens the offerwall view
 * twice and taps one button each time. It checks the view intent and the CARMIntent extras that
 * each tap starts, built from system properties and that id. back() then returns to the game
 * through pause, surface loss and resume. It waits for onOfferwallEndNDK and checks that the
 * offerwall view has been detached.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.test.platform.app.InstrumentationRegistry;

import host.Host;
import it.partytrack.sdk.Track;
import jp.co.CAReward_Media.CARMIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;
import tw.com.torlabex.Button.FastUserLoginButton;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

	/** PartyTrack starts; the engine's offerwall view opens AppDriver and CAReward with the player's id; a return ends the offerwall. */
	@Test
	public void offerwalls() throws Exception {
		// These properties supply the m_id and m_owner_id extras checked below.
		System.setProperty("CAReward:mId", "11");
		System.setProperty("CAReward:ownerId", "22");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("hero@gmail.com", "com.google"));
		GameActivity game = Host.login(FastUserLoginButton.class);
		GameActivity.chooseAccount();
		Host.await("the account", () -> "G_hero".equals(Utils.getUIDNDK()));

		GameActivity.initPartyTrack(77, "pt-key");
		assertEquals("[77 pt-key]", Track.starts.toString());

		// The site id 55 becomes the site_id query parameter of the view URL, and the player id
		// becomes its identifier.
		GameActivity.initAppDriver(false, "", 55, "ad-key");
		Intent i = choose(game, "AppDriver");
		Uri u = i.getData();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("55", u.getQueryParameter("site_id"));
		assertEquals("1000", u.getQueryParameter("media_id"));
		assertEquals("G_hero", u.getQueryParameter("identifier"));
		back(game);

		i = choose(game, "CAReward");
		assertEquals(CARMIntent.class.getName(), i.getComponent().getClassName());
		assertEquals("11", i.getStringExtra("m_id"));
		assertEquals("22", i.getStringExtra("m_owner_id"));
		assertEquals("G_hero", i.getStringExtra("user_id"));
		assertEquals("http://car.sdkvendor.example/", i.getStringExtra("url"));
		assertEquals("standin-ca-api-key", i.getStringExtra("api_key"));
		assertEquals("standin-ca-app-key", i.getStringExtra("app_key"));
		assertEquals("Loading...", i.getStringExtra("loading_msg"));
		assertNotNull(i.getStringExtra("dpid"));
		back(game);
	}

	/** The engine opens the offerwall view; the player taps an offerwall; returns what that starts. */
	private static Intent choose(GameActivity game, String name) {
		GameActivity.startOfferwall();
		OfferwallView wall = ReflectionHelpers.getField(game, "offerwall_");
		// The view is shown asynchronously, so the test waits until it has a parent before tapping
		// the named button.
		Host.await("the offerwall view", () -> wall.getParent() != null);
		Host.find(wall, Button.class, name).performClick();
		Intent[] started = new Intent[1];
		// The intent is captured inside the wait because getNextStartedActivity consumes it.
		Host.await(name, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The player comes back to the game (its GL surface made again): the offerwall ends in the engine and its view goes. */
	private static void back(GameActivity game) {
		// Clearing the calls lets the wait below see only this return's onOfferwallEndNDK.
		Engine.calls.clear();
		GLView gl = ReflectionHelpers.getField(game, "gl_");
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
		gl.surfaceDestroyed(gl.getHolder());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
		Host.await("the GL view back", () -> gl.getParent() != null);
		Host.surface(game);
		Host.await("the offerwall's end", () -> Engine.calls.contains("onOfferwallEndNDK"));
		assertNull(((View) ReflectionHelpers.getField(game, "offerwall_")).getParent());
	}
}
