/*
 * Returns the logged-in OpenID from RunupService as a one-element array; get only stores a context
 * statically.
 */
package jp.co.obranix.framework;

import android.content.Context;

import tw.com.torlabex.tools.RunupService;

public class GetAccount {
	public static Context context;

	public void get(Context con) {
		context = con;
	}

	// ログイン中のOpenIDを返す
	public static String[] getAccountsByType() {

		return new String[] { RunupService.loginOPENID };
	}
}
