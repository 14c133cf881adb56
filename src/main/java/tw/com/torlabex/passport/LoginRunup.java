/*
 * Runs the device login request. GoLogin builds parameters (the account id under the caller's key,
 * device identifiers, app ids, time and a verify_key), signs them with KeySet.getClientKey and
 * builds a GET URL; ConnectWEB fetches it on a new thread. isSpecialCheck screens the reply for a
 * special flag, then checkclientkey verifies its signature and verify_key, validates fields and
 * copies them into RunupService. The result is a RetMessage code, which the Handler passes to
 * Passport.LoginReturn. URLString, RetMessage and thread are statics shared between these steps.
 */
package tw.com.torlabex.passport;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.Httpconn;
import tw.com.torlabex.tools.RunupService;

public class LoginRunup {

	public static final String TAG = "LoginRunup";
	public static Context context;
	/**
	 * Holds the "specialtype" value of the last reply.
	 */
	public static String _type; // specialtype
	/**
	 * First word of error_description from a reply that failed the signature check.
	 */
	public static String errorString;
	public static String URLString;
	public ProgressDialog pDialog;
	private static Thread thread;
	private static String RetMessage;

	public LoginRunup() {
		LoginRunup.context = RunupAgent.context;
	}

	// 會員登入
	public void GoLogin(String smsid, String smstype) {

		// The same Unix time feeds both the verify_key and the "time" parameter.
		String u_time = BasicClass.getUnixTime();
		String vkey = RunupUserKey.getclientkey(u_time);
		BasicClass.ShowLog(TAG, "Login 開始", 1);
		String uRL = RunupService.LoginURL;

		HashMap<String, String> Loginformation = new HashMap<String, String>();
		// smstype is used as the parameter name; "fb_id" also adds the Facebook token and app id.
		Loginformation.put(smstype, smsid);
		if (smstype.equals("fb_id")) {
			Loginformation.put("fb_access_token", RunupService.FBAccessToken);
			Loginformation.put("fb_app_id", RunupService.FBAppID);
		}
		Loginformation.put("time", u_time);
		Loginformation.put("build_version", RunupService.BUILDVERSION);

		// Falls back to DEVICE_ANDROID when xUUID is null, empty or "Error".
		if (RunupService.xUUID != null && !RunupService.xUUID.equals("Error")
				&& RunupService.xUUID.length() != 0
				&& !RunupService.xUUID.equals("")) {
			Loginformation.put("device_uuid", RunupService.xUUID);
		} else {
			Loginformation.put("device_uuid", RunupService.DEVICE_ANDROID);
		}

		Loginformation.put("root_status", RunupService.rootstatus);
		Loginformation.put("device_mac", RunupService.DEVICE_MAC);
		Loginformation.put("device_imei", RunupService.DEVICE_IMEI);
		Loginformation.put("app_version", RunupService.APPVERSION);
		Loginformation.put("client_id", RunupService.APPID);
		Loginformation.put("app_tag", RunupService.APPTAR);
		Loginformation.put("channel_id", RunupService.CHANNELID);
		Loginformation.put("grant_type", "device");
		Loginformation.put("scope", "basic");
		Loginformation.put("device_model", "android");
		Loginformation.put("client_secret", RunupService.CLIENTKEY);
		Loginformation.put("verify_key", vkey);
		Loginformation.put("mode", "device");

		// 取用回傳資料 myclientkey
		String client_s = null;
		try {
			client_s = KeySet.getClientKey(Loginformation);
			System.out.println("client_s = " + client_s);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The signature replaces the plain client key; if signing throws, client_s stays null and
		// null is stored.
		Loginformation.put("client_secret", client_s);

		ArrayList<String> listurl = BasicClass.getArrayURL(Loginformation);
		// 字串拼接換URL接給服務器
		String stringKey = BasicClass.listToString(listurl);

		@SuppressWarnings("unused")
		HashMap<String, String> stringKeyX = (HashMap<String, String>) Loginformation
				.clone();

		// LoginURL plus "&" plus the parameters joined by the BasicClass helpers.
		URLString = uRL + "&" + stringKey;

		BasicClass.ShowLog(TAG, URLString, 1);

		// 送出到 webservice
		ConnectWEB();
	}

	public void ConnectWEB() {
		thread = new Thread() {
			public void run() {
				Message msg = new Message();
				try {

					Httpconn hc = new Httpconn();
					String req = hc.get_url_contents(URLString, null);

					// Every false path in the check methods sets RetMessage first. Any exception,
					// including a NumberFormatException from a bad numeric field, becomes
					// "SysError".
					boolean checkStatus = isSpecialCheck(req);

					if (checkStatus) {
						RetMessage = "OK";
						msg.obj = TAG;
					} else {
						msg.obj = "LoginError";
					}

				} catch (Exception e) {
					e.printStackTrace();
					// 例外错误 RetMessage
					RetMessage = "SysError";
					msg.obj = "Exception Error";
				}
				// 把 msg 傳給主畫面的 msgHandler
				MessageHandler.sendMessage(msg);
			}

		};
		thread.start();

	}

	/**
	 * Ignores msg.obj and reports only the static RetMessage.
	 */
	Handler MessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			    Passport.LoginReturn(RetMessage);

			thread.interrupt();
		}
	};

	/**
	 * Any non-empty specialtype other than "Error" stores specialmessage and reports RootError
	 * without checking the signature.
	 */
	public boolean isSpecialCheck(String req) throws UnsupportedEncodingException, JSONException {
		boolean z;
		HashMap<String, String> webreq = BasicClass.getHASH(req);

		_type = BasicClass.getStringToJson(webreq, "specialtype");
		
		if( _type!= null && !_type.equals("") && !_type.equals("Error") &&
				_type.length() != 0  ){
			RunupService.RootError_message =  BasicClass.getStringToJson(webreq, "specialmessage");
			RetMessage = "RootError";
			z = false;
		}
		else{
			z = checkclientkey(req);
		}
		
		return z;
	}

	public boolean checkclientkey(String req)
			throws UnsupportedEncodingException, JSONException {
		BasicClass.ShowLog(TAG, req, 1);
		// A "TimeOut" reply string is checked before any JSON parsing.
		if (req.equals("TimeOut")) {
			RetMessage = "TimeOut";
			return false;
		}

		boolean a = KeySet.CheckClientKey(req);

		if (a == true) {
			HashMap<String, String> userinfo = BasicClass.getHASH(req);

			String vkey = BasicClass.getStringToJson(userinfo, "verify_key");
			String u_time = BasicClass.getStringToJson(userinfo, "time");
			// The reply's verify_key must match its own time according to
			// RunupUserKey.checkUserKey.
			if (RunupUserKey.checkUserKey(vkey, u_time) == false) {
                System.out.println("v key error = "+vkey);
				RetMessage = "DataError";
				return false;
			}

			String access_token = BasicClass.getStringToJson(userinfo,
					"access_token");

			String uid = BasicClass.getStringToJson(userinfo, "user_id");

			String first_login = BasicClass.getStringToJson(userinfo,
					"first_login");

			String client_type = BasicClass.getStringToJson(userinfo, "client_type");
			String expires_in = BasicClass.getStringToJson(userinfo, "expires_in");
			
			String logintime = BasicClass.getStringToJson(userinfo, "time");
			
			String googlelabelset = BasicClass.getStringToJson(userinfo, "googlelabel");
			
			String version_check = BasicClass.getStringToJson(userinfo, "version_check");

			// Tokens shorter than 16 characters are rejected; a 10-character token gives
			// DataError.
			if (access_token.length() < 16 || access_token.equals("Error")) {
				if(RunupAgent.debug)
				System.out.println("ACCESS TOKEN ERROR = " + access_token);
				RetMessage = "DataError";
				return false;
			}

			if (uid.length() < 1 || uid.equals("Error")) {
				BasicClass.ShowLog(TAG, "UID ERROR = " + uid, 2);
				RetMessage = "DataError";
				return false;
			}

			// A missing first_login counts as 0. This and Versioncheck are stored before the later
			// checks, so they change even if those checks then fail.
			if (first_login.length() < 1 || first_login.equals("Error")) {
				RunupService.FIRST_LOGIN = 0;
			} else {
				RunupService.FIRST_LOGIN = Integer.valueOf(first_login);
			}

			if (client_type.length() < 1 || client_type.equals("Error")) {
				BasicClass.ShowLog(TAG, "CLIENT TYPE ERROR = " + client_type, 2);
				RetMessage = "DataError";
				return false;
			}

			// version_check is required; a non-numeric value throws and ends as SysError.
			if(version_check == null || version_check.equals("null") || version_check.equals("Error")) {
				BasicClass.ShowLog(TAG, "Version Check ERROR = " + version_check, 2);
				RetMessage = "DataError";
				return false;				
			}
			else{
				RunupService.Versioncheck = Integer.valueOf(version_check);
			}
			
			// Stored only after all field checks pass, but before the block check below.
			RunupService.ACCESS_TOKEN = access_token;
			RunupService.UID = uid;
			RunupService.CLIENT_TYPE = Integer.valueOf(client_type);
			RunupService.loginEX = expires_in;
			RunupService.logintime = logintime;
			RunupService.SMSID = Passport.SMSID;
			
			// googlelabel is optional; if it doesn't parse, the previous value is kept.
			try{
				RunupService.googlelabelset = Integer.valueOf(googlelabelset);
			}catch(Exception e){
				System.out.println("googlelabelset error");
			}
		
			
			String isblock = BasicClass.getStringToJson(userinfo, "blocked");
			String blockmes = BasicClass.getStringToJson(userinfo, "blocked_msg");
			// A blocked account has its session values already stored but reports IsBlock with
			// blocked_msg.
			if(isblock != null && !isblock.equals("Error") && isblock.equals("1")){
				RunupService.isblockmessage = blockmes;
				RetMessage = "IsBlock";
				return false;
			}

			HashMap<String, String> returnMap = (HashMap<String, String>) userinfo
					.clone();

			// 比對正確
			return true;
		} else {

			HashMap<String, String> userinfo = BasicClass.getHASH(req);
			errorString = null;
			errorString = BasicClass.getStringToJson(userinfo,
					"error_description");
			// Keeps the text before the first space, so "invalid_client bad key" becomes
			// "invalid_client".
			errorString = errorString.split(" ")[0];

			RetMessage = "KeyError";
			return false;
		}

	}

}
