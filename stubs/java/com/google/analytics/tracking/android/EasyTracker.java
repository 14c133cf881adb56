// Stand-in for Google Analytics v3 EasyTracker: the tracker of the app's ga_trackingId string; activityStart sends an app view of the activity.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	private EasyTracker(String trackingId) {
		super(trackingId);
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			int id = context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName());
			instance = new EasyTracker(id == 0 ? "" : context.getString(id));
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		send(MapBuilder.createAppView().set("&cd", activity.getClass().getName()).build());
	}
}
