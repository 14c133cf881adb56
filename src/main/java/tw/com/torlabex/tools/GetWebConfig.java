/*
 * Fetches the app's remote configuration on a background thread and copies its fields into static
 * RunupService settings. callCheck records the caller's name and starts a thread running getURL.
 * The result returns through a Handler, which for the RunupStart caller checks the app info and
 * then either hides the start layout or reports an error. getURL adds device and version
 * parameters only on first open or after the stored version changes. It then issues a GET and
 * hands the body to savedata, which parses it into RunupService and fills defaults for numbers
 * that fail to parse.
 */
package tw.com.torlabex.tools;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import tw.com.torlabex.passport.RunupUserKey;
import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.publicClass.RunupStart;

public class GetWebConfig {
	/**
	 * Name passed to the latest callCheck; being static, a second call before the handler runs
	 * replaces it.
	 */
	private static String Classname;
	private static Thread thread;
	private static int step;
	/**
	 * Set to 1 by getURL when the HTTP helper returns its "TimeOut" sentinel, so the handler can
	 * log a network message on failure.
	 */
	private static int TimeOut = 0;
	private static final String TAG = "GetWebConfig";

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * first loads this class.
	 */
	static Handler MessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The worker assigns the TAG constant itself only on success, so this identity check
			// separates success from the error string or a null obj.
			if (msg.obj == TAG) {
				// Other caller names do nothing on success; for RunupStart the layout is hidden
				// only if BasicClass.checkAppinfo passes.
				if (Classname == "RunupStart") {
					if (BasicClass.checkAppinfo()) {
						RunupStart.hideLayout();
					} else {
						RunupAgent.OnError("appinfo error (check the sdk values/strings.xml)");
					}
				}
			} else {
				// On failure only a timeout is logged; a 404 page or a parse failure passes
				// silently.
				if (TimeOut == 1) {
					BasicClass.ShowLog(TAG, "網絡出問題了！", 2);
				}
			}
			// sendMessage is the worker's last statement, so this only flags a thread that is
			// already finishing.
			thread.interrupt();
		}
	};

	public static void callCheck(String classname) {
		Classname = classname;
		
		thread = new Thread() {
			@Override
			public void run() {
				// obj stays null when getURL returns false, which the handler treats as failure.
				Message msg = new Message();
				try {
					if (getURL()) {
						msg.obj = TAG;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = "Get Web Config Error";
				}
				MessageHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	public static boolean savedata(String req) {
		boolean saved = false;
		try {
			HashMap<String, String> userinfo = BasicClass.getHASH(req);
			RunupService.logoutbutton = BasicClass.getStringToJson(userinfo,"logoutbutton");
			RunupService.url_more = BasicClass.getStringToJson(userinfo,"url_more");
			RunupService.url_notice = BasicClass.getStringToJson(userinfo,"url_notice");
			RunupService.url_recharge = BasicClass.getStringToJson(userinfo,"url_recharge");
			RunupService.LoginURL = BasicClass.getStringToJson(userinfo,"LoginURL");
			RunupService.url_game = BasicClass.getStringToJson(userinfo,"url_game");
			RunupService.url_dialog_exit = BasicClass.getStringToJson(userinfo,"url_dialog_exit");
			RunupService.openapiUrl = BasicClass.getStringToJson(userinfo,"openapiUrl");
			String googlecheckURL = BasicClass.getStringToJson(userinfo,"googleplaycheckURL");
			RunupService.googleplaycheckURL = googlecheckURL;
			String uploadpic = BasicClass.getStringToJson(userinfo,"uploadpic");
			String reuploadservicepicURL = BasicClass.getStringToJson(userinfo,"reuploadservicepicURL");
			RunupService.uploadpic = uploadpic;
			RunupService.reuploadservicepicURL = reuploadservicepicURL;
			RunupService.reuploadpic = BasicClass.getStringToJson(userinfo,"reuploadpic");
			RunupService.uploadservicepicURL = BasicClass.getStringToJson(userinfo,"uploadservicepicURL");
			String check_web_time = BasicClass.getStringToJson(userinfo,"check_web_time");
			String rechargecapURL = BasicClass.getStringToJson(userinfo,"rechargecapURL");
			RunupService.rechargecapURL = rechargecapURL;
			String googleid = BasicClass.getStringToJson(userinfo,"googleid");
			String googlelabel = BasicClass.getStringToJson(userinfo,"googlelabel");
			String googlevalue = BasicClass.getStringToJson(userinfo,"googlevalue");
			RunupService.googleid = googleid;
			RunupService.googlelabel = googlelabel;
			RunupService.googlevalue = googlevalue;
			String LoginMod = BasicClass.getStringToJson(userinfo,"loginmod");
			RunupService.LoginMod = LoginMod;
//			 查分析用的自動回報時間
			String googleautoreport = BasicClass.getStringToJson(userinfo,"googleautoreport");
			String googleplayurl = BasicClass.getStringToJson(userinfo, "googleplayurl");
			String url_service = BasicClass.getStringToJson(userinfo, "url_service");
			
			String fbadid = BasicClass.getStringToJson(userinfo, "fbadid");
			String updatemessage = BasicClass.getStringToJson(userinfo, "updatemessage");
			String url_evenlsignsdk = BasicClass.getStringToJson(userinfo, "url_evenlsignsdk");
			String url_evenlsign= BasicClass.getStringToJson(userinfo, "url_evenlsign");
			String updateSDKmessage = BasicClass.getStringToJson(userinfo, "updateSDKmessage");
			String ServerTime = BasicClass.getStringToJson(userinfo, "stime");
			
			
			
			RunupService.googleplayurl = googleplayurl;
			RunupService.url_service = url_service;
			RunupService.fbadid = fbadid;
			
			RunupService.updatemessage=updatemessage;
			RunupService.url_evenlsignsdk=url_evenlsignsdk;
			RunupService.url_evenlsign=url_evenlsign;
			RunupService.updateSDKmessage=updateSDKmessage;
			try {
				// boshare falls back to 10000 when the value is missing or not an integer.
				RunupService.boshare = Integer.valueOf(BasicClass.getStringToJson(userinfo,"boshare"));
			} catch (Exception e) {
				RunupService.boshare = 10000;
			}
			try {
				// A bad googleautoreport value also skips the analytics setup, because both share
				// this try block.
				RunupService.googleautoreport = Integer.valueOf(googleautoreport);
				// Google Analytics Manual Open
				String googleanalytics = BasicClass.getStringToJson(userinfo,"googleanalytics");
				String googleanalyticsCategory = BasicClass.getStringToJson(userinfo,"googleanalyticsCategory");
				String googleanalyticsAction = BasicClass.getStringToJson(userinfo,"googleanalyticsAction");
				RunupAgent.GoogelAnalytics(googleanalytics,googleanalyticsCategory,googleanalyticsAction,RunupService.googleautoreport);
			} catch (Exception e) {
				System.out.println("googleautoreport error");
			}
			//ServerTime服務器時間 _ServerTime  //ClientTime客戶端時間 _ClientTime
			try {
				// Server time and the client's current Unix time are stored as a pair; if a parse
				// throws, the assignments after it are skipped and earlier values remain.
				RunupService._ServerTime = Integer.valueOf(ServerTime);
				RunupService._ClientTime=Integer.valueOf(BasicClass.getThisUnixTime());

			} catch (Exception e) {

			}
			// check_time defaults to 500000 when the key is null or not an integer.
			if (check_web_time != null) {
				try {
					RunupService.check_time = Integer.valueOf(check_web_time);
				} catch (Exception e) {
					RunupService.check_time = 500000;
				}
			} else {
				RunupService.check_time = 500000;
			}
			// Reached only if no step outside the inner try blocks threw; such an exception makes
			// savedata return false.
			saved = true;
		} catch (Exception e) {
			saved = false;
		}
		return saved;
	}

	public static boolean getVersion() {
		boolean versionChanged = false;
		// A missing version file or a stored value different from APPVERSION rewrites the file and
		// returns true, so only the first check after an update reports a change.
		FileOperating FOperating = new FileOperating(RunupAgent.context,
				"GRunupVersion.reg");
		String storedVersion = FOperating.FileRead("GRunupVersion.reg");
		if (storedVersion == null || !storedVersion.equals(RunupService.APPVERSION)) {
			// 進行更新
			FOperating.FileWrite("GRunupVersion.reg", RunupService.APPVERSION);
			versionChanged = true;
		} else {
			versionChanged = false;
		}
		return versionChanged;
	}

	public static boolean getURL() {
		boolean loaded = false;
		if (BasicClass.checkNetwork(TAG)) {
			Httpconn hc = new Httpconn();
			String req = "";
			String FirstString = "";
			// Short-circuit evaluation means that with FirstOpen equal to 0, getVersion and its
			// file write are not called at all.
			if (RunupService.FirstOpen == 0 || getVersion()) {
				// 以上兩種條件符合時在進行後台詢問
				String imei = BasicClass.getImei();
				String mac = BasicClass.getMacAddress();
				String app_version = RunupService.APPVERSION;
				String pkName = RunupAgent.activity.getPackageName();
				String u_time = BasicClass.getUnixTime();
				String vkey = RunupUserKey.getclientkey(u_time);
				FirstString = "&pkname=" + pkName + "&app_version="
						+ app_version + "&time=" + u_time + "&verify_key="
						+ vkey + "&imei=" + imei + "&mac=" + mac
						+"&uuid="+RunupService.DEVICE_UUID;
			}
			
			// The endpoint can be overridden with the runup.appinfo.url system property.
			String appinfoURL = System.getProperty("runup.appinfo.url", "https://appinfo.sdkvendor.example/index.php");
			// FirstString starts with "&", so it appends after client_id; it is empty when neither
			// condition held.
			req = hc.get_url_contents(appinfoURL + "?client_id=" + RunupService.APPID + FirstString, null);
			System.out.println(appinfoURL + "?client_id=" + RunupService.APPID);
			// Httpconn returns "TimeOut" for any exception or missing entity, not only for actual
			// timeouts.
			if(req.equals("TimeOut")){
				TimeOut=1;
				loaded=false;
			}else{
				System.out.println(req);
				// A body containing "404 Not Found" is treated as failure rather than parsed.
				int notFoundIndex = req.indexOf("404 Not Found");
				if (notFoundIndex >= 0) {
					loaded = false;
				} else {
					loaded = savedata(req);
				}
			}
		} else {
			RunupAgent.toask("Network is Down");
			loaded = false;
		}

		return loaded;
	}
}
