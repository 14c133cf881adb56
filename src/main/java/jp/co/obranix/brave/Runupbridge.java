package jp.co.obranix.brave;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import jp.co.obranix.framework.GameActivity;

import tw.com.torlabex.activity.WebViewActivity;
import tw.com.torlabex.passport.WebAPI;
import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.RunupService;

public class  Runupbridge {

	/**
	 * getUUID
	 * RUNUP UUID as bytes
	 */
	public static byte[] RunupGetUUID() {
          // getBytes uses the platform default charset, UTF-8 on Android.
          return BasicClass.getUUID().getBytes();
    }
	


	/**
	 * getRunupUID
	 * RUNUP UID as bytes
	 */
	public static byte[] getRunupUID() {
		String valuestr = RunupService.UID;
		System.out.println(" RUNUP UID  " + valuestr );
		// Throws NullPointerException when RunupService.UID is null. The value is also printed to
		// stdout.
		return valuestr.getBytes();
    }
	
	/**
	 * GetVersionCheck
	 * RUNUP GetVersionCheck
	 */
	public static int GetVersionCheck() {
          return BasicClass.getVersionCheck();
    }
	
	/**
	 * getboshare
	 * RUNUP getboshare
	 */
	public static int getboshare() {
          return BasicClass.getboshare();
    }
	
	/**
	 * getLOGINWEB
	 * RUNUP getLOGINWEB
	 */
	public static String getLOGINWEB() {
		WebAPI loginWeb = new WebAPI();
		return loginWeb.getLOGINWEB();
    }
	
	/**
	 * CS_View
	 * RUNUP WEB_VIEW: opens the web view activity
	 */
	public static void CS_View() throws Exception {
		System.out.println(" WEB VIEW ");
		Intent i = new Intent();
		// GameActivity.getActivity() must return a live activity. It serves as both the intent's
		// context and the starter.
		i.setClass(GameActivity.getActivity(), WebViewActivity.class);
		GameActivity.getActivity().startActivity(i);
	}
	
	/**
	 * getRootView
	 * Returns the first child of the activity's content view.
	 */
	
	public static View getRootView(Activity context)
	{
	    // Returns null when the content view has no child.
	    return ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);
	}
	
public static void LogoutSCR(){
		System.out.println(" logout out  ");
		// Prints to stdout first, then hands the logout to RunupAgent.
		RunupAgent.onLogOut();
}
	

}
