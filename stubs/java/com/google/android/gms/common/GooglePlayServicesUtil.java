// Stand-in for Google Play services GooglePlayServicesUtil: the error dialog, whose button opens the services' store page for a result.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayServicesUtil {
	public static Dialog getErrorDialog(final int errorCode, final Activity activity, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services is not available (error " + errorCode + ").")
				.setPositiveButton("Get Google Play services", (dialog, which) -> activity.startActivityForResult(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), requestCode))
				.create();
	}
}
