/* Stand-in for the GCM client's com.google.android.gcm.GCMBaseIntentService (push delivery). */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Hands registration intents to onRegistered, onUnregistered or onError, and message intents to
 * onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	/**
	 * Sender ids are ignored here; the GCM library keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// Every message reaches onMessage; the library sends deleted-messages notices to
		// onDeletedMessages.
		if (ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(this, intent);
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra(EXTRA_ERROR)) {
				onError(this, intent.getStringExtra(EXTRA_ERROR));
			} else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
				onUnregistered(this, intent.getStringExtra(EXTRA_UNREGISTERED));
			} else {
				onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);
}
