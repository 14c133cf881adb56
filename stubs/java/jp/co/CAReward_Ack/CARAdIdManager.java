/* Stand-in for CAReward's jp.co.CAReward_Ack.CARAdIdManager (advertising id). */
package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import jp.co.cyberagent.adteck.SDK;

/**
 * start reads the ad id kept in the preferences (making one the first time) and then calls
 * onSDKReady on the main looper.
 */
public class CARAdIdManager {
	private final Context context;
	private final SDK.Listener listener;
	private String adId;

	private CARAdIdManager(Context context, SDK.Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static CARAdIdManager getInstance(Context context, SDK.Listener listener) {
		return new CARAdIdManager(context, listener);
	}

	public void start() {
		SharedPreferences prefs = context.getSharedPreferences("CARAdIdManager", Context.MODE_PRIVATE);
		adId = prefs.getString("adId", null);
		if (adId == null) {
			adId = UUID.randomUUID().toString();
			prefs.edit().putString("adId", adId).commit();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSDKReady();
			}
		});
	}

	// 1: the ad id is known.
	public int getStatus() {
		return adId != null ? 1 : 0;
	}

	public String getAdId() {
		return adId;
	}

	public boolean getLimitAdTrackingEnabled() {
		return false;
	}
}
