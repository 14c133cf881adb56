/*
 * Login entry activity: it starts the login SDK once per process and reacts to the SDK through
 * listener. A successful login opens GameActivity and closes this screen, a logout clears the
 * running flag and opens a fresh RootActivity, and exit finishes and ends the process. Activity
 * results go to Passport before the usual handling.
 */
package jp.co.obranix.framework;

import android.content.Intent;
import android.os.Bundle;

import java.util.TreeMap;

import tw.com.torlabex.passport.Passport;
import tw.com.torlabex.publicClass.PlatformActivity;
import tw.com.torlabex.publicClass.PlatformListener;
import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.publicClass.RunupStart;
import tw.com.torlabex.tools.MResource;

//SDKログイン用のルートアクティビティ
public class RootActivity extends PlatformActivity {

	/**
	 * A second RootActivity in the same process finishes at once, so the SDK is started only once.
	 * A logout clears the flag for the login screen that it starts; System.exit in onExit ends the
	 * process.
	 */
	static boolean isRunning = false;
	/**
	 * 管理登入相關的監聽器，可以透過這裡得到登入相關資訊
	 */
	PlatformListener listener = new PlatformListener() {

		@Override
		public void onUserLogin(String openid, int sid) {
			// Login success moves to the game, and finish removes this screen from the back stack.
			Intent i = new Intent(RootActivity.this, GameActivity.class);
			startActivity(i);
			finish();
		}

		@Override
		public void onLogOut() {
			isRunning = false;
			Intent intent = new Intent();
			intent.setClass(RootActivity.this, RootActivity.class);
			startActivity(intent);
			finish();
		}

		@Override
		public void onExit() {
			RootActivity.this.finish();
			// 停止正在跑的app process
			System.exit(1);
		}

		@Override
		public void onError(String errorMsg) {
		}

		@Override
		public void onLoadingComplete() {
		}

		@Override
		public void onStartup() {
		}

		@Override
		public void onRecharge(String result) {
		}

		@Override
		public void SendServerList(TreeMap<String, String> SERVERLIST,
				int FIRST_LOGIN) {
		}
	};

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One package name gets its own login layout; the layout id is looked up by name at run
		// time.
		if (getPackageName().equals("cn.com.runup.brave")) {
			this.setContentView(MResource.getIdByName(getApplication(),
					"layout", "cnloginactivity"));
		} else {
			this.setContentView(MResource.getIdByName(getApplication(),
					"layout", "loginactivity"));
		}

		// isRunning is set before StartSDK, so it stays true even when the start fails and this
		// activity finishes.
		try {
			if (isRunning) {
				finish();
			} else {
				isRunning = true;
				StartSDK();
			}
		} catch (Throwable ex) {
			finish();
		}
	}

	public void StartSDK() {

		RunupAgent.MainIcon_Sizc = 0;

		String fbappid = "YOUR_FACEBOOK_APP_ID";
		String AppID = "YOUR_APP_ID";

		String AppKey = "YOUR_APP_KEY";
		String Android_APP_Key = "xxxx";
		String AppVersion = "1.0.0";
		String ChannelID = "1000";
		// 伺服器別

		String app_tag = "boonline";
		// Identity values are passed first, then the orientation and debug flags are set, and only
		// then does init bind listener to this activity and start begin notifications.
		try {
			RunupAgent.GetAppInfo(app_tag, fbappid, AppID, AppKey,
					Android_APP_Key, AppVersion, ChannelID);

			// 設定通知圖標為水平方向或垂直方向
			RunupAgent.ScreedOrientationLandscape = true;// 為水平
			RunupAgent.debug = true;
			// 初始化SDK
			RunupAgent.init(this, listener);
			// 啟動通知
			RunupStart.start();
		} catch (Exception e) {
			// A failed start closes the login screen.
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Overridden without calling super, so nothing here handles a new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Passport.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
