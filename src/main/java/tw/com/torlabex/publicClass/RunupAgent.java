/*
 * Static bridge between the hosting game and the SDK. init stores the context, activity and
 * listener that the other methods use, so it must come first. GetAppInfo copies app credentials
 * into RunupService fields that WebAPI reads when signing requests. GetServerLIST checks the
 * game's sid and starts the openid request, and results return through onUserLogin, onLogOut,
 * OnError and the other methods that forward to the registered PlatformListener. The remaining
 * helpers look up resources by name through MResource, save and read the login type for AutoLogin,
 * and send Google Analytics hits.
 */
package tw.com.torlabex.publicClass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeMap;

import tw.com.torlabex.Button.MainButton;
import tw.com.torlabex.passport.Passport;
import tw.com.torlabex.passport.WebAPI;
import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.FileOperating;
import tw.com.torlabex.tools.MResource;
import tw.com.torlabex.tools.RunupService;

public class RunupAgent {
	public static Context context;
	/**
	 * While non-empty, this value overrides the channel passed to GetAppInfo; see setChannl_ID.
	 */
	public static String _ChannelID="100001";  // [Runup channel id ]
	public static final String TAG = "GRunup_SDK_Launcher";
	public static Activity activity;
	public static int MainIcon_Sizc;
	/**
	 * Read by PlatformActivity.onResume to choose landscape or portrait.
	 */
	public static boolean ScreedOrientationLandscape;
	public static  PlatformListener listener;
	public static boolean debug = false ;
	/**
	 * Uses the stored context, so init must have run first.
	 */
	public static void toask(String Ret){
		Toast.makeText(context,Ret,Toast.LENGTH_LONG).show();
	}
	public static void registerListener(PlatformListener mListener) {
		
		listener = mListener;
		
	}
	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	public static void init(Context m_context,PlatformListener mListener)throws Exception {
		context = m_context;
		activity = (Activity)context; //[ cast Context as activity ]
		registerListener(mListener);	//[ Runup Run platform Listener	]
	
	}
	
	/**
	 * Logs the Base64 SHA digest of each signing certificate of this package; nothing is returned
	 * or stored.
	 */
	public static void gethashkey()
    {
      String KeyResult;
      String pkName = context.getPackageName();
        try {
                PackageInfo info = context.getPackageManager().getPackageInfo(pkName, PackageManager.GET_SIGNATURES);
                for(Signature signature:info.signatures){
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        KeyResult = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                        Log.e("hash key", KeyResult);
                }
        } catch (PackageManager.NameNotFoundException e) {
                Log.e("name not found", e.toString());
        }  catch (NoSuchAlgorithmException e) {
                Log.e("no such an algorithm", e.toString());
        } catch (Exception e){
                Log.e("exception", e.toString());
        }
       
    }
		
	/**
	 * APPVERSION is set to "3" whatever AppVersion is passed.
	 */
	public static void GetAppInfo(  // [ Send to SDK APP infomation  ]
			String app_tag,
			String fBAppID,
			String AppID,
			String AppKey,
			String Android_APP_Key,
			String AppVersion,
			String ChannelID){
		
		 RunupService.APPVERSION = "3";
		 RunupService.APPID = AppID;
		 RunupService.APPTAR = app_tag;
		 RunupService.CLIENTKEY = AppKey;
		 RunupService.apk_key =Android_APP_Key;
		 RunupService.FBAppID = fBAppID;
		 setChannl_ID(ChannelID);
	}
	/**
	 * With the default _ChannelID "100001" the argument is ignored; only an empty _ChannelID lets
	 * ChannelID through.
	 */
	public static void setChannl_ID(String ChannelID){
		
		if(RunupAgent._ChannelID.length()==0){
			RunupService.CHANNELID = ChannelID;
		}else{
			RunupService.CHANNELID = _ChannelID;
		}
	}
	public static void onService()
	   {
		             Intent intent = new Intent(activity, RunupService.class);
		             activity.startService(intent);
		          
	   }
	/**
	 * Resolves a resource id of the given resource class and name at run time through MResource.
	 */
	public static int Rr(String className, String name) {
		return MResource.getIdByName(context, className, name);
	}
	public static void LoadingComplete()
	{
		listener.onLoadingComplete();
	}
	
	/**
	 * Dismisses any progress dialog and logs before forwarding the message to the listener.
	 */
	public static void OnError(String message)
	{
		BasicClass.progDiaDis();
		BasicClass.ShowLog(TAG, message, 1);
		listener.onError(message);
	}
	public static void onExit(){
		listener.onExit();
		
	}
	
	/**
	 * Saves the login type for AutoLogin, then passes sid as an int; Integer.parseInt throws
	 * NumberFormatException if RunupService.sid is not a decimal integer, for example "12a".
	 */
	public static void onUserLogin(String message)
	{	
		
		SaveUserType(Passport.user_type);
		int sid = Integer.parseInt(RunupService.sid);
		listener.onUserLogin(message,sid);
		System.gc();
	}
	public static void SaveUserType(String usertype)
	{	
		FileOperating.SaveLoginType(context , "_GRunupUSERCODE.reg", usertype);
	}
	/**
	 * Acts only in "auto" login mode and only for a saved type of facebook or google. The strings
	 * "null" and "Error" count as no saved type, and onLogOut writes "null".
	 */
	public static void AutoLogin()
    {
    if(RunupService.LoginMod.equals("auto"))
     {
	 String usertype = FileOperating.ReadLoginType(context, "_GRunupUSERCODE.reg");
	 if(usertype != null && !usertype.equals("null") && !usertype.equals("Error"))
	     {
	     if(usertype.equals("facebook") || usertype.equals("google"))
	     {
		 System.out.println("User type =  " + usertype );
		 Passport ps = new Passport(activity ,usertype);
		 ps.login(); //[ Login ]
		 }
		 }else
	     {
	     System.out.println("user type null  =  " + usertype );
	     }
	     }
    }
	
	public static void sendServerList(TreeMap<String, String> SERVER_LIST) {
		
		listener.SendServerList(SERVER_LIST,RunupService.FIRST_LOGIN);
	}
	
	/**
	 * A facebook session is logged out first. Then token, user id, openid and login times are
	 * cleared and the saved type becomes "null", so AutoLogin skips it, before the listener is
	 * told.
	 */
	public static void onLogOut()
    {
    if(Passport.user_type.equals("facebook"))
    {
	Passport ps = new Passport(context ,Passport.user_type);
	ps.callFacebookLogout(context);}
	
	RunupService.ACCESS_TOKEN = null;
	RunupService.UID = null;
	RunupService.loginOPENID = null;
	RunupService.loginEX = null;
	RunupService.logintime = null;
	SaveUserType("null");
	System.gc();
	listener.onLogOut();
    }
	public static void onLoadingComplete()
	{
		listener.onLoadingComplete();
	}
	
	/**
	 * A sid that is empty or "0" is reported through OnError and stops here. Otherwise WebAPI
	 * requests the openid, and its result arrives later through WebAPI's handler.
	 */
	public static void GetServerLIST(String sid )
	{
		try{
		 RunupService.sid = String.valueOf(sid);
		}catch(Exception E)
		{
		OnError("you send sid error");
		return ;
		}
		if(RunupService.sid.length()==0  || RunupService.sid ==null  || RunupService.sid.equals("0"))
		{
			OnError("you send sid error="+RunupService.sid);
			return;
		}else{
			BasicClass.ShowLog(TAG, "SID="+ sid, 1);
			WebAPI wApi = new WebAPI();
			wApi.getOPENID(sid); 
		}
	}
	//[ Create big game icon ]
	public static void ShowMainIcon(Activity act)
	{	
			MainButton.showBarIcon(act);
		}
	
	public static Context getInstance() {
		return context;
	}
	
	public static Activity getactivity()
	{
		return activity;
	}
	
	
	
	public static int getId(String name) {
		return Rr("id", name);
	}

	/**
	 * When the lookup fails, the name itself is returned; an unknown name "abc" yields "abc".
	 */
	public static String getString(String name) {
		
		String text;
		try{
			text = context.getString(Rr("string", name));
		}catch(Exception E)
		{
			text = name;
		}
		
		return text;
	}

	
	/**
	 * Same fallback as getString, but looks in the "appvalue" resource class.
	 */
	public static String getValue(String name) {
		
		String text;
		try{
			text = context.getString(Rr("appvalue", name));
		}catch(Exception E)
		{
			text = name;
		}
		
		return text;
	}
	

	/**
	 * Returns null when the array lookup fails.
	 */
	public static String[] getStringArray(String name) {
		String[] array = null;
		try{
		array =  context.getResources().getStringArray(Rr("array", name));
		}catch(Exception e)
		{
			array = null;
		}
		return array;
	}
	
	public static Drawable getDrawable(String name) {
		
		return context.getResources().getDrawable(Rr("drawable", name));
	}
	
	public static int getColor(String name)
	{
		return context.getResources().getColor(Rr("color", name));
	}

	/**
	 * _Seting picks the action: 1 starts EasyTracker activity tracking for the stored activity, 2
	 * sends an event that starts a session, 3 sends an app view with a screen name and custom
	 * dimension 1. Any other value does nothing.
	 */
	public static void GoogelAnalytics(String _PROPERTY_ID,String _Category,String _Action,int _Seting)
	{
		if(_Seting==1)
		{
			if(activity!= null)
			{	EasyTracker easyTracker = EasyTracker.getInstance(activity);
				if (easyTracker != null){
					easyTracker.activityStart(activity);}
			}//[Enable auto activity measurement. ]
		}else if(_Seting==2)
		{
			Tracker mTracker = GoogleAnalytics.getInstance(activity).getTracker(_PROPERTY_ID);
			mTracker.send(MapBuilder.createEvent(_Category,  _Action,null,  null).set("&sc", "start").build());
		}else if(_Seting==3)
		{
			Tracker mTracker2 = GoogleAnalytics.getInstance(activity).getTracker(_PROPERTY_ID);
			mTracker2.set("&cd", "Home Screen");
			mTracker2.send(
					MapBuilder.createAppView().set(Fields.customDimension(1),"Premium").build()
					);
		}
		
	
	}
	
	/**
	 * Only when the package name matches the checked one, it overlays a full-screen layer with a
	 * red "DEV" label at the bottom, sized to the main icon size.
	 */
	public static void showDevIcon()
	{
	  if(context.getPackageName().equals("dev.tw.com.runup.brave"))
	  {
	    Activity mActivity = activity;
	    FrameLayout mFrameLayout = new FrameLayout(mActivity);
	    mFrameLayout.setBackgroundColor(RunupAgent.getColor("gamemily_transparent"));
	    FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	    mActivity.addContentView(mFrameLayout, flparams);
		TextView btn_bar = new TextView(mActivity);
		btn_bar.setBackgroundColor(RunupAgent.getColor("gamemily_transparent"));
		btn_bar.setPadding(0, 0, 0, 0);
		btn_bar.setText("DEV");
		btn_bar.setTextColor(Color.RED);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		int iconsize = BasicClass.getMainIconsize();
		params.height = iconsize;
		params.width = iconsize;
		mFrameLayout.addView(btn_bar,params);
	  }
   }
	
}
