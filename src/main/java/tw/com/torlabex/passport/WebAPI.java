/*
 * Builds signed query URLs for the passport web API and, for the openid and count requests,
 * fetches them on a worker thread and reports the outcome through a Handler. Each request method
 * sets API_TYPE, then SetApiURL adds parameters chosen by that type plus verify_key, time, client
 * id, access token and a client_secret that KeySet computes over the map. getLOGINWEB,
 * getServiceURL, getEvenlSignURL and SetNotfifURL only return URLs. ConnectWEB downloads the
 * reply, checks it with checkclientkey, records a status in the static RetMessage and posts to
 * MessageHandler, which either retries openid or passes RetMessage and the type to
 * Passport.OpenApiReturn.
 */
package tw.com.torlabex.passport;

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

/*
 * WebAPI call 
 */
public class WebAPI {
	public static final String TAG = "WebAPI";
	/**
	 * API_TYPE is this request's type. Each request method sets it before SetApiURL, which picks
	 * query parameters by it. The worker thread checks the reply by it and hands it to
	 * MessageHandler, which reports the result under it.
	 */
	public String API_TYPE;
	/**
	 * Filled by getAPIData with the reply value stored under the current API_TYPE key; being
	 * static, it is shared by every instance.
	 */
	public static String API_DATA;
	public static String URLString;
	/**
	 * Set from RunupAgent.context on every construction.
	 */
	public static Context context;
	/**
	 * Status handed to Passport.OpenApiReturn: "OK", "KeyError", "DataError" or "SysError". It is
	 * static, so it holds whatever the most recent check wrote.
	 */
	private static String RetMessage;
	/**
	 * Last started worker thread; MessageHandler interrupts it after reporting.
	 */
	private static Thread thread;
	/**
	 * Copies RunupAgent.context, so RunupAgent.init should have run before any WebAPI is created.
	 */
	public WebAPI() {
		context = RunupAgent.context;
	}

	/**
	 * Clears loginOPENID first, so it stays null unless getopenID accepts the reply. Unlike the
	 * count requests, no network check is made before connecting.
	 */
	public void getOPENID(String sid) {
		String dir = "/game/get_openid?";
		API_TYPE = "openid";
		RunupService.loginOPENID = null;
		String uRL = SetApiURL(dir, sid);
		ConnectWEB(uRL);
	}
	

	/**
	 * The URL is built even when BasicClass.checkNetwork fails, but then nothing is sent and no
	 * result reaches MessageHandler.
	 */
	public void SendLogoutCount() {
		String dir = "/game/get_count?";
		API_TYPE = "logout";
		String uRL = SetApiURL(dir, null);
		if(BasicClass.checkNetwork(TAG))
		{
			ConnectWEB(uRL);
		}
		
	}

	/**
	 * Same as SendLogoutCount but with type=login in the query.
	 */
	public void SendLoginCount() {
		String dir = "/game/get_count?";
		API_TYPE = "login";
		String uRL = SetApiURL(dir, null);
		if(BasicClass.checkNetwork(TAG))
		{
			ConnectWEB(uRL);
		}
		
	}

	/**
	 * Returns the login page URL carrying openid and the stored sid; no request is made here.
	 */
	public String getLOGINWEB() {
		String dir = "/web/login?";
		API_TYPE = "LoginWeb";
		String sid = RunupService.sid;
		return SetApiURL(dir, sid);
	}

	/**
	 * Returns the service page URL carrying user_id and the stored sid; no request is made.
	 */
	public String getServiceURL() {
		String dir = "/web/service?";
		API_TYPE = "serviceurl";
		String sid = RunupService.sid;
		return SetApiURL(dir, sid);
	}
	   /**
	    * Static, so it leaves API_TYPE alone. It signs the map the same way SetApiURL does, adds
	    * device MAC, IMEI and UUID, and joins the query to RunupService.url_evenlsign with a "?"
	    * because that base has none.
	    */
	   public static  String getEvenlSignURL()
	   {
		      String uRL= RunupService.url_evenlsign;
		      HashMap<String, String> Loginformation;
		      Loginformation = new HashMap<String, String>();
		      String u_time = BasicClass.getUnixTime();
		      String vkey= RunupUserKey.getclientkey(u_time);
		      Loginformation.put("verify_key",vkey);
		      Loginformation.put("time",u_time);
		      // The app key is in the map while KeySet.getClientKey runs, then the entry is
		      // replaced by the computed value.
		      Loginformation.put("client_secret",RunupService.CLIENTKEY);
		      Loginformation.put("client_id", RunupService.APPID);
		      Loginformation.put("access_token", RunupService.ACCESS_TOKEN);
			  Loginformation.put("device_mac", RunupService.DEVICE_MAC);
			  Loginformation.put("device_imei", RunupService.DEVICE_IMEI);
			  Loginformation.put("device_uuid", RunupService.xUUID);
			  String client_secret = null;
			try {
				client_secret = KeySet.getClientKey(Loginformation);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    // If KeySet throws, the exception is only printed and client_secret is stored as null.
		    Loginformation.put("client_secret", client_secret);
		    
			  ArrayList<String> listurl = BasicClass.getArrayURL(Loginformation);
		      String stringKey = BasicClass.listToString(listurl);
		      Loginformation.clone();
			  BasicClass.ShowLog(TAG,"API  uRL = "+ uRL , 1);
		      return uRL+ "?" +stringKey;
	   }

	/**
	 * dir already ends with "?", so the joined query is appended with no separator.
	 */
	protected String SetApiURL(String dir, String sid) {
		String uRL = RunupService.openapiUrl + dir;
		HashMap<String, String> Loginformation;
		Loginformation = new HashMap<String, String>();
		// Per-type parameters: LoginWeb and both counts send openid, the counts also send type,
		// serviceurl sends user_id, and openid adds nothing beyond sid.
		if (API_TYPE == "LoginWeb") {
			Loginformation.put("openid", RunupService.loginOPENID);
		} else if (API_TYPE == "logout") {
			Loginformation.put("type", "logout");
			Loginformation.put("openid", RunupService.loginOPENID);
		} else if (API_TYPE == "login") {
			Loginformation.put("type", "login");
			Loginformation.put("openid", RunupService.loginOPENID);
		} else if (API_TYPE == "serviceurl") {
			Loginformation.put("user_id", RunupService.UID);
		}

		// The count requests pass a null sid, so their query has no sid entry.
		if (sid != null) {
			Loginformation.put("sid", sid);
		}

		String u_timeS = BasicClass.getUnixTime();
		String vkey = RunupUserKey.getclientkey(u_timeS);

		Loginformation.put("verify_key", vkey);
		Loginformation.put("time", u_timeS);
		// The app key is part of the map passed to KeySet.getClientKey, then overwritten by its
		// result.
		Loginformation.put("client_secret", RunupService.CLIENTKEY);
		Loginformation.put("client_id", RunupService.APPID);
		Loginformation.put("access_token", RunupService.ACCESS_TOKEN);
		String client_secret = null;
		try {
			client_secret = KeySet.getClientKey(Loginformation);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Loginformation.put("client_secret", client_secret);

		// getArrayURL and listToString turn the map entries into the query string.
		ArrayList<String> listurl = BasicClass.getArrayURL(Loginformation);
		String stringKey = BasicClass.listToString(listurl);
		Loginformation.clone();
		BasicClass.ShowLog(TAG, "API  uRL = " + uRL, 1);
		return uRL + stringKey;

	}

	/**
	 * Count replies are accepted without inspecting them. An openid reply must pass
	 * getopenidMessage and then getopenID. Any other type, or an openid reply failing the key
	 * check, yields false with KeyError.
	 */
	protected boolean checkclientkey(String req) throws UnsupportedEncodingException,
			JSONException {
		boolean connect = false;
		System.out.println(req);
		if(API_TYPE.equals("logout"))
		{
			connect = true;
			BasicClass.ShowLog(TAG, "logout count  IS OK " , 1);
		}else if(API_TYPE.equals("login"))
		{
			connect = true;
			BasicClass.ShowLog(TAG, "login count  IS OK " , 1);
		}else if(API_TYPE.equals("openid") && getopenidMessage(req))
		{
			connect = getopenID(req);
		}else{
			connect = false;
			RetMessage = "KeyError";
		}
		return connect;
	}
	/**
	 * An invalid-access-token reply increments RunupService.retconnect, which makes MessageHandler
	 * retry openid while the count is 1 to 3. The return value is KeySet's check of the whole
	 * reply.
	 */
	public boolean getopenidMessage(String req)throws UnsupportedEncodingException, JSONException {
		HashMap<String, String> api_return;
		api_return = BasicClass.getHASH(req);
		String error_description_ = BasicClass.getStringToJson(api_return, "error_description");
		if(error_description_.equals("The access token provided is invalid."))
		{
			System.out.println(" error_description "+error_description_);
			RunupService.retconnect++;
		}
		return KeySet.CheckClientKey(req);
	}

	/**
	 * Accepts the reply only if verify_key checks out, openid is at least 16 characters, and sid
	 * is non-empty. Neither may be "Error". Only then are loginOPENID and sid stored, and the
	 * openid retry count is reset.
	 */
	public boolean getopenID(String req) throws UnsupportedEncodingException,
			JSONException {
		HashMap<String, String> api_return;
		boolean connect = false;
		api_return = BasicClass.getHASH(req);
		String vkey = BasicClass
				.getStringToJson(api_return, "verify_key");
		String u_time = BasicClass.getStringToJson(api_return, "time");
		// The reply's verify_key is checked against the time value from the same reply.
		if (RunupUserKey.checkUserKey(vkey,u_time)) {
			String openid = BasicClass.getStringToJson(api_return,
					"openid");
			String sid = BasicClass.getStringToJson(api_return,
					"sid");
		
			// Example: an openid of 15 characters fails here with DataError; one of 16 or more
			// moves on to the sid test.
			if (openid.length() >= 16 && !openid.equals("Error")) {
				if(sid.length()>= 1 && !sid.equals("Error"))
				{
				RunupService.loginOPENID = openid;
				RunupService.sid = sid;
				RunupService.retconnect = 0;
				connect = true;
				api_return.clone();
				}else
				{
					BasicClass.ShowLog(TAG,"sid ERROR = "+sid, 2);
					RetMessage = "DataError";
					
				}
			} else {
				BasicClass.ShowLog(TAG,"openid ERROR = "+openid, 2);
				RetMessage = "DataError";
			}
		} else {
			BasicClass.ShowLog(TAG, " Vkey error = "+vkey,2);
			RetMessage = "KeyError";
		}
		return connect;
	}

	/**
	 * Copies the reply value found under the key named by API_TYPE into API_DATA. Values shorter
	 * than 13 characters or equal to "Error" show a toast and give DataError; any exception, parse
	 * errors included, also gives DataError.
	 */
	protected boolean getAPIData(String req){
		boolean connect = false;
		HashMap<String, String> api_return;
		try {
		api_return = BasicClass.getHASH(req);
		String vkey = BasicClass
				.getStringToJson(api_return, "verify_key");
		String u_time = BasicClass.getStringToJson(api_return, "time");
		if (RunupUserKey.checkUserKey(vkey,u_time)) {
			String _data = BasicClass.getStringToJson(api_return,API_TYPE);
			if (_data.length() >= 13 && !_data.equals("Error")) {
				API_DATA = _data;
				api_return.clear();
				connect = true;
			} else {
				System.out.println("API GET DATA ERROR = " + _data);
				RunupAgent.toask("API GET DATA ERROR");
				RetMessage = "DataError";
			}
		} else {
			System.out.println("v key error = " + vkey);
			RetMessage = "KeyError";
		}
		}catch(Exception e)
		{
			RetMessage = "DataError";
		}
		return connect;
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * first loads WebAPI. While retconnect is 1 to 3 it calls BasicClass.retgetopenid instead of
	 * reporting; at 0 or above 3 it reports, so retconnect 4 delivers the stored RetMessage.
	 */
	static Handler MessageHandler = new Handler() {
		public void handleMessage(Message msg)
		{ 
		
		if (RunupService.retconnect >= 1 && RunupService.retconnect <= 3) {
			System.out.println("retconnect =  "+RunupService.retconnect );
			BasicClass.retgetopenid();
		} else {
			Passport.OpenApiReturn(RetMessage, msg.getData().getString("API_TYPE"));
		}
		// [ Release CPU Resource ] 
		thread.interrupt();
	};
	};
	// [ Connect to Web API ]
	protected void ConnectWEB(String URL) {
		// The worker thread reads the parameter, not this static field.
		URLString = URL; // [Set url to URL]

		// [ Get Web Connect Thread ]
		thread = new Thread() {
			// Every exit path sends the message. Success sets OK. A failed check leaves the
			// RetMessage that checkclientkey or getopenID wrote, and any exception becomes
			// SysError.
			public void run() {
				// msg.obj is only a label; the handler reports RetMessage and this request's API_TYPE.
				Message msg = new Message();
				// API_TYPE is read when the thread runs and put in the bundle, and the handler
				// reports under that value.
				msg.getData().putString("API_TYPE", API_TYPE);

				try {
					Httpconn hc = new Httpconn();
					String req = hc.get_url_contents(URL, null); // [ Connect WEB and get return message ]				
					if (checkclientkey(req)) { // [ Check clinet key ]
						RetMessage = "OK";
						msg.obj = "WebAPI";
					} else {
						msg.obj = "API Error";
					}

				} catch (Exception e) {
					e.printStackTrace();
					RetMessage = "SysError";
					msg.obj = "API Error";
				}
				MessageHandler.sendMessage(msg);
			}
		};
		// [ Start Void Thread ]
		thread.start();

	}
	   
	   /**
	    * Builds the polling message URL with user, device, channel and app version details, signed
	    * like SetApiURL. dir ends with "?", so the query follows directly; no request is made.
	    */
	   public String SetNotfifURL(){
		    String dir = "/polling/message?";
			String uRL = RunupService.openapiUrl + dir;
			HashMap<String, String> Loginformation;
			Loginformation = new HashMap<String, String>();
			String u_timeS = BasicClass.getUnixTime();
			String vkey= RunupUserKey.getclientkey(u_timeS);
			Loginformation.put("verify_key",vkey);
			Loginformation.put("client_secret",RunupService.CLIENTKEY);
			Loginformation.put("user_id",RunupService.UID);
			Loginformation.put("device_mac", RunupService.DEVICE_MAC);
			Loginformation.put("device_imei", RunupService.DEVICE_IMEI);
			Loginformation.put("device_uuid", RunupService.xUUID);
			Loginformation.put("channel_id", RunupService.CHANNELID);
			Loginformation.put("app_version", RunupService.APPVERSION);
			Loginformation.put("client_id", RunupService.APPID);
			Loginformation.put("time",u_timeS);
			Loginformation.put("device_model","android");
			String client_secret = null;
			try {
				client_secret = KeySet.getClientKey(Loginformation);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    Loginformation.put("client_secret", client_secret);
			  ArrayList<String> listurl = BasicClass.getArrayURL(Loginformation);
			  String stringKey=BasicClass.listToString(listurl);
			  Loginformation.clone();
			  BasicClass.ShowLog(TAG,"API  uRL = "+ uRL , 1);
			  System.out.println(uRL);
		   return uRL+stringKey;
	   }

	

}
