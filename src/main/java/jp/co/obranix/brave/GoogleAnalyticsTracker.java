/*
 * Reports an activity start to EasyTracker only when RunupService.googleautoreport is 2 or 3; any
 * other value, a null current activity or a null tracker makes the call do nothing.
 */
package jp.co.obranix.brave;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

import jp.co.obranix.framework.Utils;

import tw.com.torlabex.tools.RunupService;

public class GoogleAnalyticsTracker {
	// アクティビティ開始
	public static void onStartActivity() {
		//トラッキングモードチェック
		if( (RunupService.googleautoreport == 2) || (RunupService.googleautoreport == 3) ){
			//アクティビティ参照
			Activity activity = Utils.getActivity();
			if (activity != null) {
				//トラッカー参照
				EasyTracker tracker = EasyTracker.getInstance(activity);
				if (tracker != null) {
					//アクティビティ開始通知
					tracker.activityStart(activity);
				}
			}
		}
	}
}
