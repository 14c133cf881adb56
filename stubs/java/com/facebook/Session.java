// Stand-in for the Facebook SDK 3.x Session: opening signs in the one account of the settings (system properties facebook.id and facebook.name).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Opening succeeds at once with a random token and calls back before returning, without the login
 * screen the Facebook SDK can show.
 */
public class Session {
	private static Session active;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.state = SessionState.OPENED;
		session.accessToken = "EAA" + UUID.randomUUID().toString().replace("-", "");
		callback.call(session, session.state, null);
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return isOpened();
	}

	public static String userId() {
		return System.getProperty("facebook.id", "100000000000001");
	}

	static String userName() {
		return System.getProperty("facebook.name", "Stand-in User");
	}
}
