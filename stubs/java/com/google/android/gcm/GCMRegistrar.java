/* Stand-in for the GCM client's com.google.android.gcm.GCMRegistrar (push registration). */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps the registration id in the app's preferences. register makes one at once and hands it to
 * the app's GCMIntentService in a registration intent.
 */
public final class GCMRegistrar {
	private static final String SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	// The stand-in has no device requirement to check.
	public static void checkDevice(Context context) {
	}

	/**
	 * Throws IllegalStateException unless the manifest declares and uses
	 * <package>.permission.C2D_MESSAGE and has a receiver, guarded by SEND_PERMISSION, for the
	 * registration and message broadcasts.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, 0);
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission)) {
				throw new IllegalStateException("Application does not use permission " + permission);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		for (String action : new String[] { GCMBaseIntentService.ACTION_REGISTRATION, GCMBaseIntentService.ACTION_MESSAGE }) {
			Intent broadcast = new Intent(action).setPackage(context.getPackageName()).addCategory(context.getPackageName());
			boolean found = false;
			for (ResolveInfo ri : pm.queryBroadcastReceivers(broadcast, 0)) {
				found |= SEND_PERMISSION.equals(ri.activityInfo.permission);
			}
			if (!found) {
				throw new IllegalStateException("No receiver for " + action + " with permission " + SEND_PERMISSION);
			}
		}
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		prefs(context).edit().putString("regId", regId).commit();
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		context.startService(intent.setClassName(context, serviceName(context)));
	}

	/** The app's service whose simple name is GCMIntentService. */
	static String serviceName(Context context) {
		try {
			for (ServiceInfo si : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
				if (si.name.endsWith(".GCMIntentService")) {
					return si.name;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No GCMIntentService in the manifest");
	}
}
