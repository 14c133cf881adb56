/*
 * Saves a Context statically and returns the current login OPENID as a one-element account array.
 */
package tw.com.torlabex.tools;

import android.content.Context;

public class AccountGet {
	public static Context context;
	public void get(Context con){
		context = con;
	}
	public static String[] getAccountsByType(String account_type){
		String uid = RunupService.loginOPENID;
		return new String[]{uid};
	}
}
