/*
 * Test screen for a reward SDK. onCreate sends a launch notice through CARController and fills the
 * form fields with fixed sample values. It then runs a series of blocking network and storage
 * checks through CARMCommon on the main thread and writes every result into textLog as one
 * accumulated string. Clicking btnContent copies the current field texts into intent extras and
 * starts CARMIntent, so edits made after startup only affect that click.
 */
package com.example.content_sdk_test;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import jp.co.CAReward_Ack.CARController;
import jp.co.CAReward_Common.CARCheck;
import jp.co.CAReward_Media.CARMCommon;
import jp.co.CAReward_Media.CARMIntent;

import tw.com.torlabex.R;

public class MainActivity extends Activity {

	/**
	 * These widgets are bound in onCreate and read again by the click listener, so they must be
	 * assigned before the button can be pressed.
	 */
	public EditText edtMid, edtPlatformId, edtOwnerId, edtUrl, edtUserId, edtApiKey, edtAppKey, edtLoadingMsg, edtTimeout;
	public Button btnContent;
	public TextView textLog;


	/**
	 * Matches the SDK_INT >= GINGERBREAD_MR1 guard around the StrictMode call below.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ソフトキーボードを隠す
		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activitymessage);

		//★ACA連携 REW起動通知
		CARController.appkey = "ack_appkey";
		CARController.cid = "cid"; //自由設定
		CARController.pid = "1";
		CARController.mcwait = false;
		CARController.nor = 1;
		CARController.cpi = "1";
		CARController.analytics = false;
		// The static settings above are assigned first so they are already in place when
		// notifyAppLaunch is called with the launch intent.
		CARController.notifyAppLaunch(getApplicationContext(), getIntent());

		// メインスレッドでの通信を許可する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// permitAll lifts the thread policy, which lets the blocking HTTP calls below run on
			// the main thread instead of raising NetworkOnMainThreadException on newer platform
			// levels.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		edtPlatformId = (EditText)findViewById(R.id.edtPlatformId);
		edtOwnerId = (EditText)findViewById(R.id.edtOwnerId);
		edtMid = (EditText)findViewById(R.id.edtMid);
		edtUserId = (EditText)findViewById(R.id.edtUserId);
		edtUrl = (EditText)findViewById(R.id.edtUrl);
		edtApiKey = (EditText)findViewById(R.id.edtApiKey);
		edtAppKey = (EditText)findViewById(R.id.edtAppKey);
		edtLoadingMsg = (EditText)findViewById(R.id.edtLoadingMsg);
		edtTimeout = (EditText)findViewById(R.id.edtTimeout);
		btnContent = (Button)findViewById(R.id.btnContent);
		textLog = (TextView)findViewById(R.id.textLog);

		// Later setText calls overwrite earlier ones on the same field, so the final values are
		// owner 51, mid 282, user CAR and the last URL set below; the repeated app key, message
		// and timeout sets change nothing.
		edtPlatformId.setText("0");
		edtOwnerId.setText("10");
		edtOwnerId.setText("328");
		edtMid.setText("1805");
		edtUserId.setText("CAR20130118001");
		edtApiKey.setText("YOUR_API_KEY");
		edtUrl.setText("http://ad.example/spg/sp/328/1805/index.php");

		edtOwnerId.setText("51");
		edtMid.setText("282");
		edtUserId.setText("CAR");
		edtApiKey.setText("YOUR_API_KEY");
		edtUrl.setText("http://app.example/apl/android/sample/index.php");

		edtUrl.setText("http://ad.example:8001/spg/sp/ad/_test/sample/index.php");


		edtAppKey.setText("YOUR_APP_KEY");
		edtLoadingMsg.setText("Now Loading...");
		edtTimeout.setText("30000");
		edtAppKey.setText("YOUR_APP_KEY");
		edtLoadingMsg.setText("Now Loading...");
		edtTimeout.setText("30000");


		// nmsg collects every section: a header line, then result lines ending in the ¥n marker,
		// and it is shown once at the end.
		String nmsg = "";
		String domain_name = "http://app.example";
		String url = "";

		CARCheck cc = new CARCheck(getApplicationContext());

		if(cc.isSuperUserCustomized() == true){
			nmsg = nmsg + "Root化:true¥n";
		}
		else{
			nmsg = nmsg + "Root化:false¥n";
		}



		nmsg = nmsg + "--- サーバ日時 -----¥n";
		// parseInt throws NumberFormatException on non-numeric text; the field was just set to
		// "30000", so every startup call gets 30000 as its timeout.
		int int_timeout = Integer.parseInt(edtTimeout.getText().toString());
		CARMCommon mcomm = new CARMCommon();

		// 日時取得テスト
		String http_date = mcomm.getHttpDate(int_timeout);
		nmsg = nmsg + http_date + "¥n";


		// 接続テスト
		url = domain_name + ":8001/apl/android/sample_test/aaa.html";
		nmsg = nmsg + "--- appテスト接続 -----¥n";
		String a_result = mcomm.getHttpResult(url, int_timeout);
		nmsg = nmsg + a_result + "¥n";

		// uuid 作成
		nmsg = nmsg + "--- new uuid -----¥n";
		String[] new_uuid = mcomm.getUuid(edtAppKey.getText().toString(), int_timeout);
		// Each slot is printed only when the array is long enough, so a length-2 result prints
		// just new_uuid and new_uuid_dec, and a null result prints one null line; the same pattern
		// repeats for the HTTP and SharedPreferences lookups.
		if((new_uuid != null) && (new_uuid.length > 0)){
			nmsg = nmsg + "new_uuid:" + new_uuid[0] + "¥n";
		}
		if((new_uuid != null) && (new_uuid.length > 1)){
			nmsg = nmsg + "new_uuid_dec:" + new_uuid[1] + "¥n";
		}
		if((new_uuid != null) && (new_uuid.length > 2)){
			nmsg = nmsg + "new_uuid_uuid:" + new_uuid[2] + "¥n";
		}
		if((new_uuid != null) && (new_uuid.length > 3)){
			nmsg = nmsg + "new_uuid_date:" + new_uuid[3] + "¥n";
		}
		if(new_uuid == null){
			nmsg = nmsg + "new_uuid:null¥n";
		}

		// HTTP 経由で uuid 取得 / 保存
		nmsg = nmsg + "--- HTTP uuid -----¥n";
		// The arguments are owner, user, platform and app key, in that order, then the timeout,
		// all read from the field values set above.
		String[] http_uuid = mcomm.getUuidHttp(edtOwnerId.getText().toString(),
				edtUserId.getText().toString(),
				edtPlatformId.getText().toString(),
				edtAppKey.getText().toString(), int_timeout);
		if((http_uuid != null) && (http_uuid.length > 0)){
			nmsg = nmsg + "http_uuid:" + http_uuid[0] + "¥n";
		}
		if((http_uuid != null) && (http_uuid.length > 1)){
			nmsg = nmsg + "http_uuid_dec:" + http_uuid[1] + "¥n";
		}
		if((http_uuid != null) && (http_uuid.length > 2)){
			nmsg = nmsg + "http_uuid_uuid:" + http_uuid[2] + "¥n";
		}
		if((http_uuid != null) && (http_uuid.length > 3)){
			nmsg = nmsg + "http_uuid_date:" + http_uuid[3] + "¥n";
		}
		if(http_uuid == null){
			nmsg = nmsg + "http_uuid:null¥n";
		}


		//////////////////////////////////////////////
		// SHARED PREFERENCES 経由で uuid 取得 / 保存
		nmsg = nmsg + "--- SharedPreferences uuid -----¥n";
		// This lookup takes a Context and no timeout, unlike the two above.
		String[] spf_uuid = mcomm.getUuidSpf(getApplicationContext(), edtAppKey.getText().toString());
		if((spf_uuid != null) && (spf_uuid.length > 0)){
			nmsg = nmsg + "spf_uuid:" + spf_uuid[0] + "¥n";
		}
		if((spf_uuid != null) && (spf_uuid.length > 1)){
			nmsg = nmsg + "spf_uuid_dec:" + spf_uuid[1] + "¥n";
		}
		if((spf_uuid != null) && (spf_uuid.length > 2)){
			nmsg = nmsg + "spf_uuid_uuid:" + spf_uuid[2] + "¥n";
		}
		if((spf_uuid != null) && (spf_uuid.length > 3)){
			nmsg = nmsg + "spf_uuid_date:" + spf_uuid[3] + "¥n";
		}
		if(spf_uuid == null){
			nmsg = nmsg + "spf_uuid:null¥n";
		}

		//////////////////////////////////////////////
		// インストール済みパッケージリスト
		nmsg = nmsg + "--- インストール済パッケージ -----¥n";
		final PackageManager pm = getPackageManager();
		// The list is copied to an array and each package name is appended on its own line; an
		// empty list leaves only the header.
		List<ApplicationInfo> alist = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		ApplicationInfo[] apps = alist.toArray(new ApplicationInfo[0]);
		for (int cnt = 0; cnt < apps.length; cnt++) {
			nmsg = nmsg + apps[cnt].packageName + "¥n";
		}

		textLog.setText(nmsg);


		// The field texts are read at click time. Every extra is a string, including timeout,
		// except show_button (boolean), bk_color (an int colour) and button_gravity (int).
		btnContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, CARMIntent.class);
				intent.putExtra("m_id", edtMid.getText().toString());
				intent.putExtra("m_owner_id", edtOwnerId.getText().toString());
				intent.putExtra("user_id", edtUserId.getText().toString());
				intent.putExtra("platform_id", edtPlatformId.getText().toString());
		   		intent.putExtra("url", edtUrl.getText().toString());
				intent.putExtra("api_key", edtApiKey.getText().toString());
		   		intent.putExtra("app_key", edtAppKey.getText().toString());
		   		intent.putExtra("loading_msg", edtLoadingMsg.getText().toString());
		   		intent.putExtra("timeout", edtTimeout.getText().toString());
				// 終了ボタン表示させる場合はtrue
				intent.putExtra("show_button", true);

				intent.putExtra("button_string", "もどるボタン");
				intent.putExtra("bk_color", Color.BLUE);
				intent.putExtra("button_gravity",5);
				startActivity(intent);
			}
		});
	}

}
