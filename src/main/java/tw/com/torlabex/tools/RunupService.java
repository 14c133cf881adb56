/*
 * A started service that, while running, checks for notifications on a repeating timer, plus the
 * static state and helpers the rest of the SDK shares. The timer loop runs checkWEB every
 * check_time milliseconds (at least five minutes) and creates a Notif only when an activity is
 * registered and the network is reachable. The static fields hold configuration, device
 * identifiers, session values and server URLs. Static helpers count logins and logouts by
 * foreground state, test session expiry, detect the Play Store and create the persisted device
 * UUID. SetAppInfo needs RunupAgent.context and APPVERSION set first.
 */
package tw.com.torlabex.tools;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import tw.com.torlabex.passport.WebAPI;
import tw.com.torlabex.publicClass.RunupAgent;

public class RunupService extends Service{
	public static final String _CN_PKName = "cn.com.runup.brave";
	public final static String KeyError = "KeyError";
	public final static String IsBlockAccount ="IsBlock";
	public final static String NetWorkError = "NetWorkError";
	public final static String DataError = "DataError";
	public final static String TimeOut = "TimeOut";
	public final static String OK = "OK";
	public final static String RootError = "RootError";
	public final static String SysError = "SysError";
	public final static String TAG = "RunupService";
	public final static int SDK_VERSION_ = 5;
	public final static String FILE_NAME_UUID = "GRunupUUID.reg";
	public final static String Mode = "android";
	public final static String FILE_NAME_USERCODE = "_GRunupUSERCODE.reg";
	public final static String FILE_NAME_VERSION = "GRunupVersion.reg";
	public final static String BasicURL = "http://sdk.example/";
	final public static String scope = "basic";
	final public static String grantType = "authorization_code";
	public static String sid = null;
	public static int FirstOpen = 0;
	public static String xUUID = null;
	public static String xMAC = null;
	public static int check_time = 0;
	public static String loginOPENID = null;
	public static String LoginURL = null;
	public static String logintime = null;
	public static String loginEX = null;
	/**
	 * Toggles between counting logins and logouts. It starts at 0, so the first report can only be
	 * a logout, and each report then arms the opposite one.
	 */
	private static int loginstat;
	public static String SMSID = null;
	public static String googlevalue = null;
	public static String googleid = null;
	public static String googlelabel = null;  
	public static int googlelabelset = 0;
	public static int googleautoreport = 0;
	public static boolean googleplayis_setup;
	public static String pkName = null;
	public static String googleplayurl = null;
	public static String googleplaycheckURL = null;
	public static String url_game = null;
	public static String reuploadpic = null;
	public static int _ServerTime = 0;
	public static int _ClientTime;
	public static int MainIcon_Sizc = RunupAgent.MainIcon_Sizc;
	public static String Serial_Number = null;
	public static String rootstatus = "0";
	public static String RootError_message  = null;
	public static String updatemessage = null;
	public static String url_dialog_exit = null;
	public static int boshare = 0;
	public static String LoginMod = "";
	public static String isblockmessage = null;
	public static int retconnect;
	public static int Versioncheck = 0;
	public static String UID = null;
	public static int CLIENT_TYPE;
	public static String CHANNELID = null;
	public static String APPID = null;
	public static String APPTAR = null;
	public static String APPVERSION = null;
	public static String CLIENTKEY = null;
	public static String apk_key;
	public static String DEVICE_UUID = null;
	public static String DEVICE_MAC = null;
	public static String DEVICE_MODE = null;
	public static String DEVICE_IMEI = null;
	public static String BUILDVERSION = null;
	public static String DEVICE_ANDROID = null;
	public static String ACCESS_TOKEN = null;
	public static String uploadpic = null;
	public static String uploadservicepicURL = null;
	public static String reuploadservicepicURL = null;
	public static String rechargecapURL = null;
	public static int FIRST_LOGIN = 0;
	public static String FBAppID = null;
	public static String FBAccessToken = null;
	public static String fbadid = null;
	public static String updateSDKmessage = null;
	public static String logoutbutton = null;
	public static String openapiUrl = null;
	/**
	 * 80 * 1000 is 80,000 ms, or 80 seconds.
	 */
	public static final int startup_waittime = 80 * 1000;
	public static final int hideLayout_time = 1000;
	  
	/** URL **/
	public static String url_service = null;
	public static String url_notice = null;
	public static String url_recharge = null;
	public static String url_reward = null;
	public static String url_more = null;
	public static String url_evenlsign = null;
	public static String url_evenlsignsdk = null;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	 
	@Override
	public void onDestroy() {
		super.onDestroy();
		BasicClass.ShowLog(TAG, "onDestroy",1);
		// Removes the pending run so the self-rescheduling loop stops with the service.
		handler.removeCallbacks(checkWEB);
	}
	  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BasicClass.ShowLog(TAG, "onStartCommand",1);
		// Enforces a floor of 300,000 ms. A configured 60,000 ms, for example, is raised to
		// 300,000 ms.
		if(check_time < 5*60*1000){
			check_time = 5*60*1000;
		}
		// The first check runs half a second after start, and checkWEB then reschedules itself
		// every check_time. A further start restarts the one loop.
		handler.removeCallbacks(checkWEB);
		handler.postDelayed(checkWEB, 500);
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Created with no Looper argument, so runnables run on the thread that constructed the
	 * service.
	 */
	private Handler handler = new Handler();
	private Runnable checkWEB = new Runnable() {  
	    public void run() { 
	        callnotif();
	        // Rescheduled after each run, and check_time is read each time, so a changed interval
	        // applies from the next run.
	        handler.postDelayed(this, check_time);
	    }
	};
	
	/**
	 * Does nothing, with no retry before the next tick, when no activity is registered or the
	 * network check fails.
	 */
	private void callnotif(){
		if(RunupAgent.activity != null){
			if(BasicClass.checkNetwork("Notif")){
				Notif notif = new Notif();
				if(!notif.isruning){
					notif.checknotifi();
				}
			}
		}
	}

	/**
	 * Sends a login count only when this app's package owns the top task and a logout was sent
	 * before, which keeps each login paired with a logout.
	 */
	public static void logincount(){
		if(isTopActivity()){
			if(loginstat == 1){
				BasicClass.ShowLog(TAG, "login count",1);
				WebAPI wp = new WebAPI();
				wp.SendLoginCount();
				loginstat = 0;
			}
		}
		
	}
	
	/**
	 * Sends a logout count when the app has left the foreground, once per absence, and only while
	 * BasicClass.LoginCheck reports a login.
	 */
	public static void logoutcount(){
		if(isTopActivity() == false){
			if(loginstat == 0){
				if(BasicClass.LoginCheck()){
					BasicClass.ShowLog(TAG, "logout count",1);
					WebAPI wp = new WebAPI();
					wp.SendLogoutCount();
					loginstat = 1;
				}
			}
		}
	}
	
	/**
	 * True when the time elapsed since logintime is below loginEX and LoginCheck passes. For
	 * example, logintime 1000, now 4000 and loginEX 3600 give 3000 < 3600, so true. Either value
	 * null gives false, and a non-numeric string makes Integer.valueOf throw.
	 */
	public static boolean login(){
		int i = 0,j = 0,k = 0;
		boolean z = false;
		if(logintime != null && loginEX != null){
			i = Integer.valueOf(logintime);
			j = Integer.valueOf(BasicClass.getUnixTime());
			k = Integer.valueOf(loginEX);
			long x = j - i;
			if(x < k){
				if(BasicClass.LoginCheck()){
					z = true;
				}
			}
		}
		return z;
	}
	
	/**
	 * Also stores the app's package in pkName. Any exception gives false, such as a null activity
	 * or an empty task list.
	 */
	private static boolean isTopActivity(){
		try {
			pkName = RunupAgent.context.getPackageName();
			// getRunningTasks(1) returns at most the top task, whose package is compared with this
			// app's.
			ComponentName cn=((ActivityManager)RunupAgent.activity.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity;
			if(pkName.equals(cn.getPackageName())){
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Looks for the Play Store package among installed packages and records the answer in
	 * googleplayis_setup before returning it.
	 */
	public static boolean getgoogleplay(){
		PackageManager pManager = RunupAgent.context.getPackageManager();
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for(int i=0;i<paklist.size();i++){
			PackageInfo pak = paklist.get(i);
	        if(pak.packageName.equals("com.android.vending")){
	        	RunupService.googleplayis_setup = true;
	            return true;
	        }else{
	        	// Each non-matching package name is printed to standard output.
	        	System.out.println(pak.packageName);
	        }
	    }
		RunupService.googleplayis_setup = false;
		return false;
	}
	
	/**
	 * Tries sources in order: BasicClass.getUUID, then the Android ID, then a random 48-character
	 * string. A source is skipped when it is empty or "Error". The chosen value is written to the
	 * UUID file.
	 */
	public static String setUUID(){
		String uuString = BasicClass.getUUID();
		uuString = uuString.trim();
		if (uuString == null || uuString.length() == 0 || uuString.equals("") || uuString.equals("Error")) {
			uuString = BasicClass.getAndroidID().trim();
		}
		if (uuString == null || uuString.length() == 0 || uuString.equals("") || uuString.equals("Error")) {
			uuString = BasicClass.getRandomString(48).trim();
		}
		new FileOperating(RunupAgent.context, FILE_NAME_UUID).FileWrite(FILE_NAME_UUID,uuString);
		return uuString;
	}
	
	/**
	 * Writes APPVERSION only when nothing is stored, so the first recorded version is kept across
	 * upgrades.
	 */
	public static void SetVersion() {
		FileOperating FOperating = new FileOperating(RunupAgent.context, FILE_NAME_VERSION);
		String storedVersion = FOperating.FileRead(FILE_NAME_VERSION);
		if (storedVersion == null || storedVersion.length() <= 0 || storedVersion.equals("") || storedVersion.equals("Error")) {
			FOperating.FileWrite(FILE_NAME_VERSION,APPVERSION);
		}
	}
	
	/**
	 * Fills the device fields and resolves the UUID. If the file holds a UUID, that value is
	 * reused and FirstOpen is 1. Otherwise a new UUID is created and saved, and FirstOpen is 0.
	 */
	public static void SetAppInfo(){
		SetVersion();
		xUUID = new FileOperating(RunupAgent.context, FILE_NAME_UUID).FileRead(FILE_NAME_UUID);
		// Blanks are removed before the emptiness test, so a file holding only whitespace counts
		// as no UUID.
		xUUID = BasicClass.replaceBlank(xUUID);
		xUUID = xUUID.trim();
		DEVICE_MAC = BasicClass.getMacAddress();
		DEVICE_MODE = BasicClass.getDeviceMode();
		DEVICE_IMEI = BasicClass.getImei();
		BUILDVERSION = BasicClass.getBuildVersion();
		DEVICE_ANDROID  = BasicClass.getAndroidID();
		System.out.println("-" + DEVICE_ANDROID);
		if (xUUID == null || xUUID.length() == 0 ||xUUID.equals("") || xUUID.equals("Error")) {
			FirstOpen = 0;
			DEVICE_UUID = setUUID();
			// Held as the stored UUID from the first run on, as later runs read it back.
			xUUID = DEVICE_UUID;
		}else{
			FirstOpen = 1;
			DEVICE_UUID = xUUID;
		}
		// Only ever raises rootstatus to "1". Nothing here sets it back to "0".
		if(BasicClass.isRoot()){
			rootstatus = "1";
		}
		if(RunupAgent.debug){
			// Keys are only reported as present or not, never printed
			Log.d(TAG, "APP Key set = " + (apk_key != null));
			Log.d(TAG, "APP ID = " + APPID);
			Log.d(TAG, "APP TAR = " + APPTAR);
			Log.d(TAG, "CLIENTKEY set = " + (CLIENTKEY != null));
			Log.d(TAG, "APP VERSION = " + APPVERSION);
			Log.d(TAG, "CHANNEL ID = " + CHANNELID);
			Log.d(TAG, "IMEI = " + DEVICE_IMEI);
			Log.d(TAG, "MAC ADDRESS = " + DEVICE_MAC);
			Log.d(TAG, "ANDROID ID = " + DEVICE_ANDROID);
			Log.d(TAG, "BUILD VERSION = " + BUILDVERSION);
			Log.d(TAG, "Main Icon Sizc = " + MainIcon_Sizc);
			Log.d(TAG, "UUID = "+DEVICE_UUID);
		}
	
	}
	
}
