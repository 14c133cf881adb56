/*
 * Turns each incoming push message into a tray notification that opens the URI given in the
 * "launcher" extra. onMessage first wakes the screen, then disables the keyguard while it builds
 * and posts the notification. It restores the keyguard in finally, whether or not the build
 * succeeds. The registration and error callbacks do nothing.
 */
package jp.co.obranix.brave;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.google.android.gcm.GCMBaseIntentService;

import tw.com.runup.brave.ob.R;

public class GCMIntentService extends GCMBaseIntentService {
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	/**
	 * コンストラクタ
	 */
	public GCMIntentService() {
		// SENDER_ID is handed to the base class, which registers under it.
		super(SENDER_ID);
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		KeyguardManager.KeyguardLock kl = null;
		try{
			// スクリーン解除+スリープを解除
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK |
			PowerManager.ACQUIRE_CAUSES_WAKEUP |
			PowerManager.ON_AFTER_RELEASE),
			"Your App Tag");
			// The lock is released right after it is acquired: ACQUIRE_CAUSES_WAKEUP turns the
			// screen on during acquire, and ON_AFTER_RELEASE keeps it on briefly afterwards.
			wl.acquire();
			wl.release();

			// ロック画面の表示の解除を試みる
			KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
			// kl lives outside the try so finally can re-enable it; if anything before this line
			// throws, it stays null and nothing is re-enabled.
			kl = km.newKeyguardLock("");
			kl.disableKeyguard();

			// メッセージを受け取る
			String launcher = intent.getStringExtra("launcher");
			// A missing "launcher" extra makes Uri.parse throw below. The Throwable catch logs
			// that, and no notification is shown.
			String tickerText = intent.getStringExtra("tickerText");
			String contentTitle = intent.getStringExtra("contentTitle");
			String contentText = intent.getStringExtra("contentText");

			// トレイに発信
			NotificationManager manager;
			Notification notification;
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// トレイに表示する通知情報を作成する.
			notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());

			// クリック時に起動するインテントを構築する.
			Uri uri = Uri.parse(launcher);
			Intent i = new Intent(Intent.ACTION_VIEW,uri);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);

			// 通知から起動するインテントをセットする
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			// FLAG_AUTO_CANCEL removes the notification once it is tapped; plain assignment
			// replaces any other flag bits.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			// トレイに通知を表示する.
			manager.notify(R.string.app_name, notification);

		}catch(Throwable e){
			e.printStackTrace();
		}finally{
			// ロック画面の表示の解除を戻す
			if(kl != null){
				kl.reenableKeyguard();
			}
		}
	}
}
