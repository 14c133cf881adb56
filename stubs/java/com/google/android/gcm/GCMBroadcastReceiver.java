/* Stand-in for the GCM client's com.google.android.gcm.GCMBroadcastReceiver (push delivery). */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the GCM broadcasts (registration and message) on to the app's GCMIntentService. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context, GCMRegistrar.serviceName(context)));
	}
}
